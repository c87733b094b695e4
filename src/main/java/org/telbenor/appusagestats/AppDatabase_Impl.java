/*
 * Opens the SQLite file behind AppDatabase and hands out its one DAO. On first creation the open
 * helper's callback makes usage_totals and Room's bookkeeping table, and dropAllTables removes
 * usage_totals again. Each open stores the database handle and starts the invalidation tracker on
 * usage_totals, so observers of that table learn of changes. clearAllTables empties the table in
 * one transaction, and usageDao lazily builds one UsageDao_Impl that every caller then shares.
 */
package org.telbenor.appusagestats;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room implementation of AppDatabase, written in the form that Room's annotation processor
 * generates: it creates usage_totals and hands out one UsageDao_Impl.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile UsageDao _usageDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // The columns must match HistoricalUsageEntry's fields; packageName is the primary
                // key, so each package has at most one row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `usage_totals` (`packageName` TEXT NOT NULL, `appLabel` TEXT, `totalForegroundTime` INTEGER NOT NULL, `totalBackgroundTime` INTEGER NOT NULL, `totalMobileRx` INTEGER NOT NULL, `totalMobileTx` INTEGER NOT NULL, `totalWifiRx` INTEGER NOT NULL, `totalWifiTx` INTEGER NOT NULL, PRIMARY KEY(`packageName`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored identity hash must equal the one passed to RoomOpenHelper below,
                // because Room compares the two on open.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5a1e3c0d9b7f4e2a8c6d1b0f3e9a7c52')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `usage_totals`");
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                mDatabase = db;
                // Lets getAllStoredTotalsLive see every change to usage_totals.
                internalInitInvalidationTracker(db);
            }
        }, "5a1e3c0d9b7f4e2a8c6d1b0f3e9a7c52");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "usage_totals");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, so clearing must be done from a background thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `usage_totals`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public UsageDao usageDao() {
        if (_usageDao != null) {
            return _usageDao;
        }
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second null check stops two threads that both saw null from building two DAOs.
        synchronized (this) {
            if (_usageDao == null) {
                _usageDao = new UsageDao_Impl(this);
            }
            return _usageDao;
        }
    }
}

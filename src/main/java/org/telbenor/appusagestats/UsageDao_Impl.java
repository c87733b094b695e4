/*
 * Implements the usage DAO on a Room database handle by running hand-bound SQL against the
 * usage_totals table. Writes go through a reusable insertion adapter or a shared delete statement.
 * Each write is wrapped in a transaction that is ended in a finally block, so a thrown exception
 * rolls it back. Reads acquire a pooled query, map each cursor row into a HistoricalUsageEntry
 * field by field, and close the cursor in a finally block. The LiveData read instead keeps its
 * query for repeated runs and releases it on finalization. Every blocking method first asserts it
 * is not inside a suspending transaction.
 */
package org.telbenor.appusagestats;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class UsageDao_Impl implements UsageDao {
    /**
     * Database handle shared by every method; it supplies transactions, query execution and the
     * invalidation tracker.
     */
    private final RoomDatabase __db;
    /**
     * Binds one entry to the eight-column INSERT OR REPLACE; both the single and the list insert
     * use it.
     */
    private final EntityInsertionAdapter<HistoricalUsageEntry> __insertionAdapterOfHistoricalUsageEntry;
    /**
     * Shared DELETE statement; each user must acquire it and release it afterwards so it can be
     * reused.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Builds the insert adapter and the delete statement up front; both are tied to this database
     * and reused by every later call.
     */
    public UsageDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoricalUsageEntry = new EntityInsertionAdapter<HistoricalUsageEntry>(__db) {
            @Override
            protected String createQuery() {
                // When a row collides with an existing row's unique key, SQLite deletes the old
                // row and inserts this one. Inserting an entry whose key is already stored
                // therefore overwrites every column rather than adding to the stored totals.
                return "INSERT OR REPLACE INTO `usage_totals` (`packageName`,`appLabel`,`totalForegroundTime`,`totalBackgroundTime`,`totalMobileRx`,`totalMobileTx`,`totalWifiRx`,`totalWifiTx`) VALUES (?,?,?,?,?,?,?,?)";
            }

            // Placeholder numbers are 1-based and follow the column list in the query: packageName
            // is 1, appLabel 2, then the six totals 3 through 8 in the same order. Changing the
            // order on one side without the other stores values in the wrong columns.
            @Override
            protected void bind(SupportSQLiteStatement stmt, HistoricalUsageEntry value) {
                // A missing name or label is written as SQL NULL through bindNull instead of being
                // passed to bindString.
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                if (value.appLabel == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.appLabel);
                }
                // The totals are primitive longs, which cannot be null, so they are bound directly
                // without a null check.
                stmt.bindLong(3, value.totalForegroundTime);
                stmt.bindLong(4, value.totalBackgroundTime);
                stmt.bindLong(5, value.totalMobileRx);
                stmt.bindLong(6, value.totalMobileTx);
                stmt.bindLong(7, value.totalWifiRx);
                stmt.bindLong(8, value.totalWifiTx);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM usage_totals";
            }
        };
    }

    @Override
    public void insertOrUpdate(final HistoricalUsageEntry usageEntry) {
        // Rejects a blocking call made from within a suspending transaction before any work
        // starts.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfHistoricalUsageEntry.insert(usageEntry);
            // Marks the transaction for commit; if insert throws, this line is skipped and
            // endTransaction rolls the insert back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<HistoricalUsageEntry> usageEntries) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The whole list goes in one transaction, so an exception on any element also undoes
            // the elements already written; an empty list commits an empty transaction.
            this.__insertionAdapterOfHistoricalUsageEntry.insert(usageEntries);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // Acquired outside the transaction and released in the outer finally, so the statement is
        // returned even if beginTransaction or the delete throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        try {
            this.__db.beginTransaction();
            try {
                // Removes every row; on an already empty table it simply changes zero rows.
                _stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            } finally {
                this.__db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<HistoricalUsageEntry> getAll() {
        // Pooled query with zero bind arguments; it must be released after the cursor is closed,
        // as the finally block does.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM usage_totals", 0);
        this.__db.assertNotSuspendingTransaction();
        // The false and null arguments request no in-memory copy of the cursor and no cancellation
        // signal.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column positions are looked up by name once before the loop; a missing column throws
            // instead of reading the wrong field.
            int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            int _cursorIndexOfAppLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "appLabel");
            int _cursorIndexOfTotalForegroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalForegroundTime");
            int _cursorIndexOfTotalBackgroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBackgroundTime");
            int _cursorIndexOfTotalMobileRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileRx");
            int _cursorIndexOfTotalMobileTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileTx");
            int _cursorIndexOfTotalWifiRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiRx");
            int _cursorIndexOfTotalWifiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiTx");
            // Presized to the row count; an empty table yields an empty list, never null.
            List<HistoricalUsageEntry> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                HistoricalUsageEntry _item = new HistoricalUsageEntry();
                // Text columns are checked for NULL first so that a stored NULL comes back as a
                // Java null.
                if (_cursor.isNull(_cursorIndexOfPackageName)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
                }
                if (_cursor.isNull(_cursorIndexOfAppLabel)) {
                    _item.appLabel = null;
                } else {
                    _item.appLabel = _cursor.getString(_cursorIndexOfAppLabel);
                }
                _item.totalForegroundTime = _cursor.getLong(_cursorIndexOfTotalForegroundTime);
                _item.totalBackgroundTime = _cursor.getLong(_cursorIndexOfTotalBackgroundTime);
                _item.totalMobileRx = _cursor.getLong(_cursorIndexOfTotalMobileRx);
                _item.totalMobileTx = _cursor.getLong(_cursorIndexOfTotalMobileTx);
                _item.totalWifiRx = _cursor.getLong(_cursorIndexOfTotalWifiRx);
                _item.totalWifiTx = _cursor.getLong(_cursorIndexOfTotalWifiTx);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query is returned to the pool, on a normal return
            // and on an exception alike.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public HistoricalUsageEntry getByPackageName(final String pkgName) {
        HistoricalUsageEntry _result;
        // One bind argument, for the package name placeholder.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM usage_totals WHERE packageName = ? LIMIT 1", 1);
        // A null name binds SQL NULL; because packageName = NULL is never true in SQL, the lookup
        // then finds no row and returns null.
        if (pkgName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, pkgName);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            int _cursorIndexOfAppLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "appLabel");
            int _cursorIndexOfTotalForegroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalForegroundTime");
            int _cursorIndexOfTotalBackgroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBackgroundTime");
            int _cursorIndexOfTotalMobileRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileRx");
            int _cursorIndexOfTotalMobileTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileTx");
            int _cursorIndexOfTotalWifiRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiRx");
            int _cursorIndexOfTotalWifiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiTx");
            // moveToFirst is false when nothing matched. With LIMIT 1 at most one row is mapped,
            // so if two rows share a package name only one of them is returned.
            if (_cursor.moveToFirst()) {
                _result = new HistoricalUsageEntry();
                if (_cursor.isNull(_cursorIndexOfPackageName)) {
                    _result.packageName = null;
                } else {
                    _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
                }
                if (_cursor.isNull(_cursorIndexOfAppLabel)) {
                    _result.appLabel = null;
                } else {
                    _result.appLabel = _cursor.getString(_cursorIndexOfAppLabel);
                }
                _result.totalForegroundTime = _cursor.getLong(_cursorIndexOfTotalForegroundTime);
                _result.totalBackgroundTime = _cursor.getLong(_cursorIndexOfTotalBackgroundTime);
                _result.totalMobileRx = _cursor.getLong(_cursorIndexOfTotalMobileRx);
                _result.totalMobileTx = _cursor.getLong(_cursorIndexOfTotalMobileTx);
                _result.totalWifiRx = _cursor.getLong(_cursorIndexOfTotalWifiRx);
                _result.totalWifiTx = _cursor.getLong(_cursorIndexOfTotalWifiTx);
            } else {
                // No matching row yields null rather than an empty entry, so callers must check
                // for null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs the same query and the same row mapping as getAll, so for the same table contents both
     * return equal lists.
     */
    @Override
    public List<HistoricalUsageEntry> getAllStoredTotals() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM usage_totals", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            int _cursorIndexOfAppLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "appLabel");
            int _cursorIndexOfTotalForegroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalForegroundTime");
            int _cursorIndexOfTotalBackgroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBackgroundTime");
            int _cursorIndexOfTotalMobileRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileRx");
            int _cursorIndexOfTotalMobileTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileTx");
            int _cursorIndexOfTotalWifiRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiRx");
            int _cursorIndexOfTotalWifiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiTx");
            List<HistoricalUsageEntry> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                HistoricalUsageEntry _item = new HistoricalUsageEntry();
                if (_cursor.isNull(_cursorIndexOfPackageName)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
                }
                if (_cursor.isNull(_cursorIndexOfAppLabel)) {
                    _item.appLabel = null;
                } else {
                    _item.appLabel = _cursor.getString(_cursorIndexOfAppLabel);
                }
                _item.totalForegroundTime = _cursor.getLong(_cursorIndexOfTotalForegroundTime);
                _item.totalBackgroundTime = _cursor.getLong(_cursorIndexOfTotalBackgroundTime);
                _item.totalMobileRx = _cursor.getLong(_cursorIndexOfTotalMobileRx);
                _item.totalMobileTx = _cursor.getLong(_cursorIndexOfTotalMobileTx);
                _item.totalWifiRx = _cursor.getLong(_cursorIndexOfTotalWifiRx);
                _item.totalWifiTx = _cursor.getLong(_cursorIndexOfTotalWifiTx);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<HistoricalUsageEntry>> getAllStoredTotalsLive() {
        // Acquired once and held for the life of the LiveData, because the callable runs this same
        // query again on each refresh.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM usage_totals", 0);
        // Room runs the callable again when usage_totals is reported as changed while the LiveData
        // is observed; false means the query is not run inside a transaction.
        return this.__db.getInvalidationTracker().createLiveData(new String[]{"usage_totals"}, false, new Callable<List<HistoricalUsageEntry>>() {
            @Override
            protected void finalize() {
                // The pooled query is released only when the callable is garbage-collected, not
                // after each run.
                _statement.release();
            }

            @Override
            public List<HistoricalUsageEntry> call() throws Exception {
                // Each refresh opens a new cursor over the held query and closes it in finally,
                // but leaves the query acquired for the next run.
                Cursor _cursor = DBUtil.query(UsageDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
                    int _cursorIndexOfAppLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "appLabel");
                    int _cursorIndexOfTotalForegroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalForegroundTime");
                    int _cursorIndexOfTotalBackgroundTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBackgroundTime");
                    int _cursorIndexOfTotalMobileRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileRx");
                    int _cursorIndexOfTotalMobileTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMobileTx");
                    int _cursorIndexOfTotalWifiRx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiRx");
                    int _cursorIndexOfTotalWifiTx = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWifiTx");
                    List<HistoricalUsageEntry> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        HistoricalUsageEntry _item = new HistoricalUsageEntry();
                        if (_cursor.isNull(_cursorIndexOfPackageName)) {
                            _item.packageName = null;
                        } else {
                            _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
                        }
                        if (_cursor.isNull(_cursorIndexOfAppLabel)) {
                            _item.appLabel = null;
                        } else {
                            _item.appLabel = _cursor.getString(_cursorIndexOfAppLabel);
                        }
                        _item.totalForegroundTime = _cursor.getLong(_cursorIndexOfTotalForegroundTime);
                        _item.totalBackgroundTime = _cursor.getLong(_cursorIndexOfTotalBackgroundTime);
                        _item.totalMobileRx = _cursor.getLong(_cursorIndexOfTotalMobileRx);
                        _item.totalMobileTx = _cursor.getLong(_cursorIndexOfTotalMobileTx);
                        _item.totalWifiRx = _cursor.getLong(_cursorIndexOfTotalWifiRx);
                        _item.totalWifiTx = _cursor.getLong(_cursorIndexOfTotalWifiTx);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Tells Room that this DAO needs no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

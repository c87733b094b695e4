/*
 * Holds the single Room database of per-app usage totals: getInstance builds it on the first call
 * from the application context, then returns that same object on every later call, and usageDao
 * gives its queries.
 */
package org.telbenor.appusagestats;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Room database of the stored usage totals. One instance serves the whole process.
 */
@Database(entities = {HistoricalUsageEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract UsageDao usageDao();

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_usage_stats.db").build();
        }
        return instance;
    }
}

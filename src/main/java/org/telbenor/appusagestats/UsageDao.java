/*
 * Declares the Room queries over the usage_totals table: replace-on-conflict inserts of one or
 * many entries, a full delete, whole-table reads as a list or as LiveData, and a single-row
 * lookup.
 */
package org.telbenor.appusagestats;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UsageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrUpdate(HistoricalUsageEntry usageEntry);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<HistoricalUsageEntry> usageEntries);

    @Query("DELETE FROM usage_totals")
    void deleteAll();

    @Query("SELECT * FROM usage_totals")
    List<HistoricalUsageEntry> getAll();

    /**
     * Returns null when no row matches; at most one row is read.
     */
    @Query("SELECT * FROM usage_totals WHERE packageName = :pkgName LIMIT 1")
    HistoricalUsageEntry getByPackageName(String pkgName);

    @Query("SELECT * FROM usage_totals")
    List<HistoricalUsageEntry> getAllStoredTotals();

    @Query("SELECT * FROM usage_totals")
    LiveData<List<HistoricalUsageEntry>> getAllStoredTotalsLive();
}

package org.telbenor.appusagestats;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Stored row of usage_totals: one app's usage added up over every day that the nightly job ran.
 * The package name is the key, so a REPLACE insert overwrites that app's row.
 */
@Entity(tableName = "usage_totals")
public class HistoricalUsageEntry {
    /**
     * The empty default keeps the non-null key from ever being null before a package name is set.
     */
    @PrimaryKey
    @NonNull
    public String packageName = "";
    /**
     * May be null. It is the only column without NOT NULL.
     */
    public String appLabel;
    public long totalForegroundTime;
    public long totalBackgroundTime;
    public long totalMobileRx;
    public long totalMobileTx;
    public long totalWifiRx;
    public long totalWifiTx;
}

/*
 * Holds one app's display row: its name and icon, foreground and background times, and mobile and
 * Wi-Fi received and transmitted byte counts, all set by the constructor and open to change
 * through public fields.
 */
package org.telbenor.appusagestats;

import android.graphics.drawable.Drawable;

public class UsageEntry {
    public Drawable icon;
    public String name;
    /**
     * No unit is enforced here; the constructor stores whatever the caller passes.
     */
    public long timeInForegroundState;
    public long timeInBackgroundState;
    public long mobileRxBytes;
    public long mobileTxBytes;
    public long wifiRxBytes;
    public long wifiTxBytes;

    public UsageEntry(String name, Drawable icon,
                      long timeInForegroundState,
                      long timeInBackgroundState,
                      long mobileRxBytes,
                      long mobileTxBytes,
                      long wifiRxBytes,
                      long wifiTxBytes) {
        this.name = name;
        this.icon = icon;
        this.timeInForegroundState = timeInForegroundState;
        this.timeInBackgroundState = timeInBackgroundState;
        this.mobileRxBytes = mobileRxBytes;
        this.mobileTxBytes = mobileTxBytes;
        this.wifiRxBytes = wifiRxBytes;
        this.wifiTxBytes = wifiTxBytes;
    }
}

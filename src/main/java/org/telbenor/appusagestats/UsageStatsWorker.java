/*
 * Adds each app's usage over the 24 hours before the run to its row in usage_totals, then raises
 * the daysCount preference by one. scheduleDailyWork enqueues the job as unique periodic work that
 * is first due at the next local midnight. doWork takes the package list from UsageStatsManager,
 * times from MainActivity.getUsageTimes and per-uid bytes from MainActivity.getNetworkBytes. It
 * then reads each stored entry through UsageDao, adds to it and writes it back. The history view
 * divides these totals by daysCount, so the totals and the count must advance together.
 */
package org.telbenor.appusagestats;

import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The overnight job: adds the last 24 hours' usage of each app to its stored totals and counts
 * one more day for the daily average.
 */
public class UsageStatsWorker extends Worker {

    public UsageStatsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs the job every 24 hours from the next midnight; a schedule already made is kept.
     */
    public static void scheduleDailyWork(Context context) {
        // Gives tomorrow's date at 00:00:00.000 in the default time zone; for example, a call at
        // 22:30 gives an initial delay of 1.5 hours.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UsageStatsWorker.class, 24, TimeUnit.HOURS)
                .setInitialDelay(midnight.getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .build();
        // KEEP leaves an existing schedule and its timing as they are, so repeated calls don't
        // push the next run back.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("UsageStatsWorker", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        long endTime = System.currentTimeMillis();
        // 1000 * 3600 * 24 = 86,400,000 fits in an int, so the int product doesn't overflow before
        // it is widened to long.
        long startTime = endTime - 1000 * 3600 * 24;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        NetworkStatsManager nsm = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(startTime, endTime);
        if (stats == null) return Result.success();
        Map<String, long[]> times = MainActivity.getUsageTimes(usm, startTime, endTime);
        PackageManager pm = context.getPackageManager();
        UsageDao usageDao = AppDatabase.getInstance(context).usageDao();
        for (UsageStats usageStats : stats.values()) {
            String packageName = usageStats.getPackageName();
            // A package the PackageManager can't find keeps this label and uid -1, which skips the
            // byte queries below.
            String label = "Unknown app";
            int uid = -1;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                label = pm.getApplicationLabel(ai).toString();
                uid = ai.uid;
            } catch (PackageManager.NameNotFoundException e) {}
            NetworkBytes mobileData = new NetworkBytes(), wifiData = new NetworkBytes();
            if (uid > 0) {
                mobileData = MainActivity.getNetworkBytes(nsm, uid, startTime, endTime, ConnectivityManager.TYPE_MOBILE);
                wifiData = MainActivity.getNetworkBytes(nsm, uid, startTime, endTime, ConnectivityManager.TYPE_WIFI);
            }
            // time[0] is foreground ms. On Q and later time[1] is the total, so foreground 60,000
            // and total 90,000 give background 30,000. Before Q the total equals foreground and
            // background is 0, and a total below foreground is clamped to 0.
            long[] time = times.containsKey(packageName) ? times.get(packageName) : new long[2];
            long foreground = time[0];
            long total = foreground;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                total = time[1];
            long background = Math.max(0, total - foreground);
            // An app with no time and no bytes in the window gets no row.
            if (total <= 0 && !mobileData.hasBytes() && !wifiData.hasBytes()) continue;
            HistoricalUsageEntry entry = usageDao.getByPackageName(packageName);
            if (entry == null) {
                entry = new HistoricalUsageEntry();
                entry.packageName = packageName;
            }
            entry.appLabel = label;
            entry.totalForegroundTime += foreground;
            entry.totalBackgroundTime += background;
            entry.totalMobileRx += mobileData.rxBytes;
            entry.totalMobileTx += mobileData.txBytes;
            entry.totalWifiRx += wifiData.rxBytes;
            entry.totalWifiTx += wifiData.txBytes;
            usageDao.insertOrUpdate(entry);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes at once, before the worker returns; the count rises even when no app was
        // stored.
        prefs.edit().putInt("daysCount", prefs.getInt("daysCount", 0) + 1).commit();
        return Result.success();
    }
}

package org.telbenor.appusagestats;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Plays the device's part for the start and the tests: the apps, their usage and bytes, the grants. */
final class Device {
    static final String PACKAGE = "org.telbenor.appusagestats";
    static final long HOUR = 3600 * 1000L;

    private Device() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Network statistics, usage access, the battery-optimisation exemption and WorkManager, as at the app's start. */
    static void setUp() {
        NetworkStatsServiceStandIn.install();
        AppOpsManager appOps = (AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ALLOWED);
        PowerManager powerManager = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(PACKAGE, true);
        // Starting androidx.startup's provider runs the app's initializers, WorkManager among
        // them, as on a real start.
        Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
    }

    /** Clears what Robolectric keeps between tests: the database, WorkManager and androidx.startup. */
    static void tearDown() throws Exception {
        // The old instance is taken before the field is cleared, so it can still be closed. The
        // next test then builds a fresh database.
        AppDatabase db = (AppDatabase) clearStatic(AppDatabase.class, "instance");
        if (db != null) db.close();
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
    }

    /**
     * Returns the previous value and leaves the static field null.
     */
    private static Object clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /** A device file line: package;label;uid;foreground ms;visible ms;Wi-Fi rx;Wi-Fi tx;mobile rx;mobile tx */
    static void installApps(String path) throws Exception {
        for (String line : Files.readAllLines(Paths.get(path))) {
            // Blank lines and lines starting with "#" are skipped. Every other line must have all
            // nine fields, or parsing throws.
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            installApp(f[0], f[1], Integer.parseInt(f[2]));
            // Each app's usage began two hours before now.
            addUsage(f[0], Long.parseLong(f[3]), Long.parseLong(f[4]), 2 * HOUR);
            // The uid field feeds both the Wi-Fi and the mobile counts.
            NetworkStatsServiceStandIn.feed(Integer.parseInt(f[2]), NetworkStatsServiceStandIn.MATCH_WIFI, Long.parseLong(f[5]), Long.parseLong(f[6]));
            NetworkStatsServiceStandIn.feed(Integer.parseInt(f[2]), NetworkStatsServiceStandIn.MATCH_MOBILE, Long.parseLong(f[7]), Long.parseLong(f[8]));
        }
    }

    static void installApp(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /**
     * Usage of an app that began the given time ago: the activity's resume, pause and stop
     * events, and the device's usage bucket, which runs from then up to now. Returns when it began.
     */
    static long addUsage(String packageName, long foregroundMs, long visibleMs, long ago) {
        long now = System.currentTimeMillis();
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(now - ago).setLastTimeStamp(now).setTotalTimeInForeground(foregroundMs).build();
        // Set directly because this builder only takes foreground time.
        stats.mTotalTimeVisible = visibleMs;
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE));
        usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
        // Events are resume at the start, pause after foregroundMs and stop after visibleMs. For
        // example, 60,000 and 90,000 put the pause at 1 minute and the stop at 1.5 minutes.
        usm.addEvent(packageName, now - ago, UsageEvents.Event.ACTIVITY_RESUMED);
        usm.addEvent(packageName, now - ago + foregroundMs, UsageEvents.Event.ACTIVITY_PAUSED);
        usm.addEvent(packageName, now - ago + visibleMs, UsageEvents.Event.ACTIVITY_STOPPED);
        return now - ago;
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, so the wait gives up after about 10 seconds plus the
        // looper work.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the device waited in vain");
    }

    /** Waits until the activity's worker thread has put its list on screen. */
    static RecyclerView waitForList(MainActivity activity) throws InterruptedException {
        // The list view must exist and the activity must have finished calculating, or rows would
        // show an earlier result.
        waitUntil(() -> activity.findViewById(R.id.recycler_view) != null && !activity.isCalculatingStats);
        return activity.findViewById(R.id.recycler_view);
    }

    /** Runs database work off the main thread, as Room requires. */
    static void inBackground(Runnable work) throws Exception {
        FutureTask<Void> task = new FutureTask<>(work, null);
        new Thread(task).start();
        try {
            task.get();
        } catch (ExecutionException e) {
            // An assertion failing inside the work is rethrown as itself, not wrapped in
            // ExecutionException.
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw e;
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Each row on screen as its name and data column. */
    static List<String> rows(RecyclerView list) {
        // An exact 1080 x 4000 layout is needed for the RecyclerView to create children. Only rows
        // that fit in 4000 px are listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + " " + ((TextView) row.findViewById(R.id.app_data)).getText());
        }
        return rows;
    }
}

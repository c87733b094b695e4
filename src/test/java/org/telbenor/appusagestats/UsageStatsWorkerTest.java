/*
 * Tests the daily usage job of UsageStatsWorker through WorkManager under Robolectric. Each test
 * calls scheduleDailyWork and reads back the single unique work named "UsageStatsWorker". Where a
 * test needs the job to run, it forces the run and then waits until the run's effect shows and the
 * work is enqueued again. Usage comes from Device.addUsage and bytes from
 * NetworkStatsServiceStandIn.feed, while results are read from the DAO and the "daysCount"
 * preference. A shadow whose usage query returns null covers the failing query.
 */
package org.telbenor.appusagestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsWorkerTest {
    /** A device whose usage query gives null. */
    @Implements(UsageStatsManager.class)
    public static class NullUsageStatsManager extends ShadowUsageStatsManager {
        /**
         * Counts calls to the usage query. It is volatile because the worker increments it on its
         * own thread while the test thread polls it.
         */
        static volatile int queries;

        @Implementation
        protected Map<String, UsageStats> queryAndAggregateUsageStats(long beginTime, long endTime) {
            queries++;
            return null;
        }
    }

    @Before
    public void setUp() {
        Device.setUp();
    }

    @After
    public void tearDown() throws Exception {
        Device.tearDown();
    }

    /**
     * Fails unless exactly one work item exists under the unique name, so scheduling twice must
     * not add a second one.
     */
    private static WorkInfo scheduledWork() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(Device.context()).getWorkInfosForUniqueWork("UsageStatsWorker").get();
        assertEquals(1, work.size());
        return work.get(0);
    }

    /**
     * Reads the stored WorkSpec straight from WorkManager's database and computes its next run
     * time; the callers do this inside Device.inBackground.
     */
    private static long nextRun(UUID id) {
        return WorkManagerImpl.getInstance(Device.context()).getWorkDatabase().workSpecDao().getWorkSpec(id.toString()).calculateNextRunTime();
    }

    /**
     * Moves WorkManager's clock past the job's delay: Robolectric's clock does not move
     * System.currentTimeMillis, so the stored schedule is set back until the run is due, and
     * WorkManager reschedules its work as after a restart.
     */
    private static void runTheJob(UUID id) throws Exception {
        Device.inBackground(() -> {
            WorkManagerImpl workManager = WorkManagerImpl.getInstance(Device.context());
            // Shifts the period start back by the time left until the next run. If that run is 5
            // hours away, the start moves back 5 hours and the computed next run becomes now.
            workManager.getWorkDatabase().getOpenHelper().getWritableDatabase().execSQL(
                    "UPDATE workspec SET period_start_time = period_start_time - ? WHERE id = ?",
                    new Object[]{nextRun(id) - System.currentTimeMillis(), id.toString()});
            workManager.rescheduleEligibleWork();
        });
    }

    /** Waits until the run has done its part and WorkManager has enqueued the next one. */
    private static void waitUntilDone(BooleanSupplier ran) throws Exception {
        Device.waitUntil(() -> {
            try {
                // Both conditions are needed: the run's own effect, and the next periodic run
                // enqueued. A checked exception from the work query becomes an AssertionError,
                // since a BooleanSupplier cannot throw one.
                return ran.getAsBoolean() && scheduledWork().getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void schedulesOneDailyJobFromTheNextMidnight() throws Exception {
        UsageStatsWorker.scheduleDailyWork(Device.context());
        UUID id = scheduledWork().getId();
        // A second call keeps the existing work, so its id is unchanged.
        UsageStatsWorker.scheduleDailyWork(Device.context());
        assertEquals(id, scheduledWork().getId());
        assertEquals(WorkInfo.State.ENQUEUED, scheduledWork().getState());

        Calendar run = Calendar.getInstance();
        Device.inBackground(() -> run.setTimeInMillis(nextRun(id)));
        // The next run lies within a day and falls at 00:00 local time.
        assertTrue(run.getTimeInMillis() - System.currentTimeMillis() <= 24 * Device.HOUR);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(run.get(Calendar.HOUR_OF_DAY), run.get(Calendar.MINUTE)));
    }

    @Test
    public void eachRunAddsTheDaysUsageToTheStoredTotals() throws Exception {
        // Uid 10101 matches the bytes fed for mail below. No bytes are fed for 10102, so maps
        // keeps its stored Wi-Fi count.
        Device.installApp("com.example.mail", "Mail", 10101);
        Device.installApp("com.example.maps", "Maps", 10102);
        HistoricalUsageEntry stored = new HistoricalUsageEntry();
        stored.packageName = "com.example.maps";
        stored.appLabel = "Old Maps";
        stored.totalForegroundTime = 1_000;
        stored.totalWifiRx = 7;
        Device.inBackground(() -> AppDatabase.getInstance(Device.context()).usageDao().insertOrUpdate(stored));
        UsageStatsWorker.scheduleDailyWork(Device.context());
        UUID id = scheduledWork().getId();

        // The device reports the same day twice: each run adds it again.
        Device.addUsage("com.example.mail", 60_000, 90_000, Device.HOUR);
        Device.addUsage("com.example.maps", 120_000, 100_000, Device.HOUR);
        // An app with no foreground or background time; the assertions expect no row for it.
        Device.addUsage("com.example.idle", 0, 0, Device.HOUR);
        // Used only before the last 24 hours, in a usage bucket that runs on into them.
        Device.addUsage("com.example.old", 60_000, 60_000, 26 * Device.HOUR);
        NetworkStatsServiceStandIn.feed(10101, NetworkStatsServiceStandIn.MATCH_WIFI, 5_000, 1_000);
        NetworkStatsServiceStandIn.feed(10101, NetworkStatsServiceStandIn.MATCH_MOBILE, 300, 20);
        // Two runs. After each, daysCount should equal the run number, which is copied to days
        // because the lambda needs an effectively final value.
        for (int day = 1; day <= 2; day++) {
            runTheJob(id);
            int days = day;
            waitUntilDone(() -> Device.prefs().getInt("daysCount", 0) == days);
        }
        Device.inBackground(() -> {
            UsageDao usageDao = AppDatabase.getInstance(Device.context()).usageDao();
            HistoricalUsageEntry mail = usageDao.getByPackageName("com.example.mail");
            // Each figure is twice one run's: foreground 2 × 60_000, background 2 × 30_000, Wi-Fi
            // 2 × 5_000 and 2 × 1_000, mobile 2 × 300 and 2 × 20. The label comes from the
            // installed app.
            assertEquals(Arrays.asList("Mail", 120_000L, 60_000L, 10_000L, 2_000L, 600L, 40L),
                    Arrays.asList(mail.appLabel, mail.totalForegroundTime, mail.totalBackgroundTime, mail.totalWifiRx, mail.totalWifiTx, mail.totalMobileRx, mail.totalMobileTx));
            HistoricalUsageEntry maps = usageDao.getByPackageName("com.example.maps");
            // Runs add to the stored row: 1_000 + 2 × 120_000 = 241_000. The label "Old Maps" is
            // replaced by "Maps", background stays 0 and Wi-Fi received stays 7.
            assertEquals(Arrays.asList("Maps", 241_000L, 0L, 7L), Arrays.asList(maps.appLabel, maps.totalForegroundTime, maps.totalBackgroundTime, maps.totalWifiRx));
            assertNull(usageDao.getByPackageName("com.example.idle"));
            assertNull(usageDao.getByPackageName("com.example.old"));
        });
    }

    @Test
    @Config(shadows = NullUsageStatsManager.class)
    public void aNullUsageQueryStoresNothingAndCountsNoDay() throws Exception {
        Device.addUsage("com.example.mail", 60_000, 90_000, Device.HOUR);
        NullUsageStatsManager.queries = 0;
        UsageStatsWorker.scheduleDailyWork(Device.context());
        runTheJob(scheduledWork().getId());
        // Usage is present, but the shadow answers null. After that one query, no day is counted
        // and no row is stored.
        waitUntilDone(() -> NullUsageStatsManager.queries == 1);
        assertEquals(0, Device.prefs().getInt("daysCount", 0));
        Device.inBackground(() -> assertEquals(0, AppDatabase.getInstance(Device.context()).usageDao().getAll().size()));
    }
}

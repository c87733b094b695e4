/*
 * Drives MainActivity under Robolectric against the simulated device in Device. Each test installs
 * apps with usage events and byte counts, starts the activity and waits for the list that its
 * worker thread builds. It then checks rows, dialogs, toasts, saved preferences and launched
 * intents. Before each test, setUp grants usage access and the battery exemption and starts
 * WorkManager. After each test, tearDown clears the database and WorkManager singletons, so no
 * test sees another's data. Room work runs through Device.inBackground because Room's queries
 * refuse the main thread.
 */
package org.telbenor.appusagestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Device.setUp();
    }

    @After
    public void tearDown() throws Exception {
        Device.tearDown();
    }

    /**
     * setup() runs create, start and resume, so the activity's start logic has begun before the
     * test looks at it.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Mail: 1 minute in front, 30 s more visible, Wi-Fi and mobile bytes; Maps: more time, fewer bytes. */
    private static void installMailAndMaps() {
        Device.installApp("com.example.mail", "Mail", 10101);
        Device.installApp("com.example.maps", "Maps", 10102);
        // Mail is in front for 60,000 ms and visible for 90,000 ms, so its row shows 00:01:30 and
        // its detail splits this into 00:01:00 and 00:00:30. Its Wi-Fi adds up to 6,000 bytes and
        // its mobile to 2,000, while Maps has only 100 Wi-Fi bytes.
        Device.addUsage("com.example.mail", 60_000, 90_000, Device.HOUR);
        Device.addUsage("com.example.maps", 600_000, 500_000, Device.HOUR);
        NetworkStatsServiceStandIn.feed(10101, NetworkStatsServiceStandIn.MATCH_WIFI, 5_000, 1_000);
        NetworkStatsServiceStandIn.feed(10101, NetworkStatsServiceStandIn.MATCH_MOBILE, 2_000, 0);
        NetworkStatsServiceStandIn.feed(10102, NetworkStatsServiceStandIn.MATCH_WIFI, 100, 0);
    }

    /**
     * Clicks the icon of the given on-screen child, not adapter position, and returns the message
     * of the dialog it opens.
     */
    private static String detailMessage(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.app_icon).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Writes the rows on a background thread and waits until they are stored.
     */
    private static void store(HistoricalUsageEntry... entries) throws Exception {
        Device.inBackground(() -> AppDatabase.getInstance(Device.context()).usageDao().insertAll(Arrays.asList(entries)));
    }

    private static HistoricalUsageEntry entry(String packageName, String label, long foreground, long wifiRx) {
        HistoricalUsageEntry entry = new HistoricalUsageEntry();
        entry.packageName = packageName;
        entry.appLabel = label;
        entry.totalForegroundTime = foreground;
        entry.totalWifiRx = wifiRx;
        return entry;
    }

    @Test
    public void withoutUsageAccessShowsTheStartupScreenWhoseOkOpensSettings() throws Exception {
        AppOpsManager appOps = (AppOpsManager) Device.context().getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED withdraws usage access, so the start shows the startup screen instead of
        // the list.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Device.PACKAGE, AppOpsManager.MODE_IGNORED);
        installMailAndMaps();
        MainActivity activity = start();
        assertEquals("Missing permission", ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) activity.findViewById(R.id.startupScreenTextView)).getText().toString().startsWith("Please Read"));

        activity.findViewById(R.id.okButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.getAction());
        assertEquals("package:" + Device.PACKAGE, intent.getDataString());

        // Once access is granted, OK no longer opens settings and builds the list with both apps
        // instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Device.PACKAGE, AppOpsManager.MODE_ALLOWED);
        activity.findViewById(R.id.okButton).performClick();
        assertEquals("Permission already granted on this device", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Device.rows(Device.waitForList(activity)).size());
    }

    @Test
    public void withoutTheBatteryExemptionAsksOnceAndComputesNoList() throws Exception {
        PowerManager powerManager = (PowerManager) Device.context().getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(Device.PACKAGE, false);
        installMailAndMaps();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and resuming runs the resume check a second time; the single shown dialog proves
        // the request isn't repeated.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // No list view exists, because without the exemption the list is never computed.
        assertNull(controller.get().findViewById(R.id.recycler_view));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App needs permission not to deep sleep", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:org.telbenor.appusagestats", intent.getDataString());
    }

    @Test
    public void listsAppsOfTheLastThreeHoursByUsageTime() throws Exception {
        installMailAndMaps();
        Device.installApp("com.example.idle", "Idle", 10103);
        // Idle has zero time and no bytes, so it gets no row. "gone" has no installed package, so
        // it shows as Unknown app with 3,723,000 ms, which is 01:02:03.
        Device.addUsage("com.example.idle", 0, 0, Device.HOUR);
        Device.addUsage("com.example.gone", 3_000_000, 3_723_000, 2 * Device.HOUR);
        // The device's usage buckets cover whole days: only the part of each use within the
        // three hours counts, so News is left out and Radio's last hour counts.
        Device.installApp("com.example.news", "News", 10104);
        Device.addUsage("com.example.news", 7_200_000, 7_200_000, 20 * Device.HOUR);
        Device.installApp("com.example.radio", "Radio", 10105);
        // Radio began four hours ago and ran for two, so only the part after startTime counts: its
        // end minus startTime, about one hour.
        long radio = Device.addUsage("com.example.radio", 2 * Device.HOUR, 2 * Device.HOUR, 4 * Device.HOUR);
        MainActivity activity = start();
        RecyclerView list = Device.waitForList(activity);
        // Visible time is the row's total; Maps' visible time is shorter than its foreground time.
        assertEquals(Arrays.asList("Unknown app 01:02:03", "Radio " + MainActivity.timeConverter(radio + 2 * Device.HOUR - activity.startTime),
                "Maps 00:10:00", "Mail 00:01:30"), Device.rows(list));
        // Child 1 is Radio; its detail footer names the three-hour window.
        assertTrue(detailMessage(list, 1).endsWith("\n\nStats duration: 03:00:00"));
    }

    @Test
    public void listsTheLastTwentyFourHoursInTheSavedOrdering() throws Exception {
        // statsDuration 1 selects 24 hours and currentMode 2 selects mobile bytes, so the rows
        // sort by mobile received plus sent: News 9,000 + 1,000 = 10,000, then Mail 2,000.
        Device.prefs().edit().putInt("statsDuration", 1).putInt("currentMode", 2).commit();
        installMailAndMaps();
        Device.installApp("com.example.news", "News", 10104);
        Device.addUsage("com.example.news", 0, 0, 20 * Device.HOUR);
        NetworkStatsServiceStandIn.feed(10104, NetworkStatsServiceStandIn.MATCH_MOBILE, 9_000, 1_000);
        // "gone" has one second of use and no bytes, and it still gets a row as Unknown app with
        // 0.
        Device.addUsage("com.example.gone", 1_000, 1_000, Device.HOUR);
        RecyclerView list = Device.waitForList(start());
        List<String> rows = Device.rows(list);
        assertEquals(Arrays.asList("News 10,000", "Mail 2,000"), rows.subList(0, 2));
        // The two zero rows tie, so their order isn't fixed and they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Maps 0", "Unknown app 0")), new HashSet<>(rows.subList(2, 4)));
        assertTrue(detailMessage(list, 0).endsWith("\n\nStats duration: 24:00:00"));
    }

    @Test
    public void tappingTheDataColumnCyclesTheOrderingAndSavesIt() throws Exception {
        installMailAndMaps();
        RecyclerView list = Device.waitForList(start());
        // Each tap on the data column moves on to the next mode, 0 to 1 to 2 and back to 0,
        // announces it by toast, re-sorts the rows in descending order and saves the mode.
        String[][] expected = {
                {"Wifi bytes", "Mail 6,000", "Maps 100"},
                {"Mobile bytes", "Mail 2,000", "Maps 0"},
                {"Usage time", "Maps 00:10:00", "Mail 00:01:30"}};
        for (int mode = 0; mode < 3; mode++) {
            // Child 0 is tapped each time, whichever app sorts first.
            list.getChildAt(0).findViewById(R.id.app_data).performClick();
            assertEquals(expected[mode][0], ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList(expected[mode][1], expected[mode][2]), Device.rows(list));
            assertEquals((mode + 1) % 3, Device.prefs().getInt("currentMode", -1));
        }
    }

    @Test
    public void tappingAnIconOrNameShowsOnlyTheNonZeroDetails() throws Exception {
        installMailAndMaps();
        RecyclerView list = Device.waitForList(start());
        // Lines whose value is zero are left out. Mail sends no mobile bytes, and Maps' visible
        // 500,000 ms is below its foreground 600,000 ms, so its background clamps to 0 and that
        // line is omitted too.
        assertEquals("\nforeground time: 00:01:00\nbackground (visible) time: 00:00:30\n"
                + "\nmobile bytes received: 2,000\n"
                + "\nwifi bytes received: 5,000\nwifi bytes sent: 1,000"
                + "\n\nStats duration: 03:00:00", detailMessage(list, 1));
        list.getChildAt(0).findViewById(R.id.app_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maps", shadowOf(dialog).getTitle().toString());
        assertEquals("\nforeground time: 00:10:00\n\nwifi bytes received: 100\n\nStats duration: 03:00:00", shadowOf(dialog).getMessage().toString());
        // The positive button dismisses the dialog once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionsSwitchesActAsOneChoiceAndOkRecalculates() throws Exception {
        installMailAndMaps();
        MainActivity activity = start();
        // A long press on a row opens the options screen.
        Device.waitForList(activity).getChildAt(0).performLongClick();
        Switch three = activity.findViewById(R.id.threeHoursSwitch);
        Switch twentyFour = activity.findViewById(R.id.twentyFourHoursSwitch);
        Switch aggregated = activity.findViewById(R.id.aggregatedSwitch);
        assertTrue(three.isChecked());
        // Checking one switch clears the others and saves its duration: aggregated saves 2 and 24
        // hours saves 1.
        aggregated.setChecked(true);
        assertEquals(2, Device.prefs().getInt("statsDuration", -1));
        twentyFour.setChecked(true);
        assertFalse(three.isChecked() || aggregated.isChecked());
        assertEquals(1, Device.prefs().getInt("statsDuration", -1));
        // OK recomputes the list with the new duration, which the detail footer then shows.
        activity.findViewById(R.id.okButton).performClick();
        assertTrue(detailMessage(Device.waitForList(activity), 0).endsWith("Stats duration: 24:00:00"));

        // Reopening the options shows the saved choice checked.
        shadowOf(activity).clickMenuItem(R.id.options);
        assertTrue(((Switch) activity.findViewById(R.id.twentyFourHoursSwitch)).isChecked());
    }

    @Test
    public void resetEmptiesTheHistory() throws Exception {
        // A stored row and three recorded days give reset something to clear.
        store(entry("com.example.mail", "Mail", 1_000, 0));
        Device.prefs().edit().putInt("daysCount", 3).putInt("statsDuration", 2).commit();
        MainActivity activity = start();
        Device.waitForList(activity);
        shadowOf(activity).clickMenuItem(R.id.options);
        activity.findViewById(R.id.resetButton).performClick();
        // Reset does its database work off the main thread, so the test waits for its toast before
        // checking.
        Device.waitUntil(() -> "Statistics reset".equals(ShadowToast.getTextOfLatestToast()));
        // Reset zeroes the day count and returns the duration to three hours, both in the
        // preferences and in the activity's field.
        assertEquals(0, Device.prefs().getInt("daysCount", -1));
        assertEquals(0, Device.prefs().getInt("statsDuration", -1));
        assertEquals(0, activity.statsDuration);
        Device.inBackground(() -> assertTrue(AppDatabase.getInstance(activity).usageDao().getAll().isEmpty()));
    }

    @Test
    public void historyShowsTheStoredTotalsPerDay() throws Exception {
        Device.installApp("com.example.mail", "Mail", 10101);
        // Averages divide by daysCount: 10,802,000 ms / 3 = 3,600,666 ms, which shows as 01:00:00,
        // and 7,000 bytes / 3 = 2,333. The all-zero, uninstalled "None" entry is absent from the
        // list.
        store(entry("com.example.mail", "Mail", 10_802_000, 7_000), entry("com.example.none", "None", 0, 0));
        Device.prefs().edit().putInt("daysCount", 3).putInt("statsDuration", 2).commit();
        RecyclerView list = Device.waitForList(start());
        assertEquals(Arrays.asList("Mail 01:00:00"), Device.rows(list));
        assertEquals("\nforeground time: 01:00:00\n\nwifi bytes received: 2,333\n\nStats duration: average of 3 days", detailMessage(list, 0));
    }

    @Test
    public void historyWithNoRecordedDayShowsTheLastThreeHours() throws Exception {
        installMailAndMaps();
        store(entry("com.example.old", "Old", 1_000, 0));
        // Aggregated mode with daysCount unset, so 0, has no day to divide by. The activity
        // therefore falls back to three hours and says so by toast, and the stored Old row is not
        // shown.
        Device.prefs().edit().putInt("statsDuration", 2).commit();
        RecyclerView list = Device.waitForList(start());
        assertEquals("No history: showing last 3 hours", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Maps 00:10:00", "Mail 00:01:30"), Device.rows(list));
    }

    @Test
    public void menuItemsShowTheSetupVideosAndAbout() throws Exception {
        MainActivity activity = start();
        // The setup item reopens the startup screen with its setup text.
        shadowOf(activity).clickMenuItem(R.id.setup);
        assertTrue(((TextView) activity.findViewById(R.id.startupScreenTextView)).getText().toString().contains("Check the videos"));
        // Each video item starts an ACTION_VIEW intent for its web link.
        shadowOf(activity).clickMenuItem(R.id.video_install);
        assertEquals("https://youtu.be/HePt9IAgM0Q", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.video_use);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://youtu.be/Z_mxQ03252I", intent.getDataString());

        // The About message has three lines: the project's Toast shows it as a dialog that its timer closes.
        shadowOf(activity).clickMenuItem(R.id.about);
        androidx.appcompat.app.AlertDialog about = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("App Usage Stats version 1.00\n(c) Sam Sample & Example Apps 2026\ncontact@exampleapps.example",
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        // Sleeps 2.1 s of real time, then runs the main looper until the dialog has closed itself.
        Thread.sleep(2_100);
        Device.waitUntil(() -> !about.isShowing());
    }

    @Test
    public void edgeToEdgePadsTheContentAndColoursTheBars() {
        MainActivity activity = start();
        View content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        int children = root.getChildCount();
        // Sets system bars of 60 px at the top and 40 px at the bottom, which the content should
        // take as padding.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40)).build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(Arrays.asList(0, 60, 0, 40), Arrays.asList(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
        // Two coloured views are added to the root: the first child is the 60 px status-bar
        // backdrop and the last is the 40 px navigation-bar backdrop.
        assertEquals(children + 2, root.getChildCount());
        assertEquals(activity.getColor(R.color.colorPrimaryDark), ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
        assertEquals(60, root.getChildAt(0).getLayoutParams().height);
        assertEquals(activity.getColor(R.color.black), ((ColorDrawable) root.getChildAt(children + 1).getBackground()).getColor());
        assertEquals(40, root.getChildAt(children + 1).getLayoutParams().height);
    }
}

package org.telbenor.appusagestats;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would, with Robolectric as the device and the apps of a device file
 * (-Ddevice=path, stubs/device.txt by default), then prints what the screen shows. Run by the
 * README's start command; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.setUp();
        // Apps go in before the activity is built, so its first load already lists them.
        Device.installApps(System.getProperty("device", "stubs/device.txt"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = Device.waitForList(activity);
        String[] modes = {"usage time", "Wi-Fi bytes", "mobile bytes"};
        String[] durations = {"last 3 hours", "last 24 hours", "daily average"};
        for (int mode = 0; mode < 3; mode++) {
            // The labels come from the activity's own mode and duration fields, not the loop
            // counter, so each header shows what the last tap selected.
            System.out.println("== " + modes[activity.currentMode] + ", " + durations[activity.statsDuration] + " ==");
            Device.rows(list).forEach(System.out::println);
            // Tapping a row's data column shows the next ordering, as a person would.
            if (mode < 2) list.getChildAt(0).findViewById(R.id.app_data).performClick();
        }
    }

    @After
    public void tearDown() throws Exception {
        Device.tearDown();
    }
}

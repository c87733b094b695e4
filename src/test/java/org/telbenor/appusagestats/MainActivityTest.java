package org.telbenor.appusagestats;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsAppsOfTheLastThreeHoursByUsageTime() throws Exception {
        Device.installApp("com.example.mail", "Mail", 10101);
        Device.installApp("com.example.idle", "Idle", 10102);
        Device.addUsage("com.example.mail", 60_000, 90_000, Device.HOUR);
        Device.addUsage("com.example.idle", 0, 0, Device.HOUR);
        Device.addUsage("com.example.gone", 3_000_000, 3_723_000, Device.HOUR);
        RecyclerView list = Device.waitForList(start());
        assertEquals(Arrays.asList("Unknown app 01:02:03", "Mail 00:01:30"), Device.rows(list));
    }
}

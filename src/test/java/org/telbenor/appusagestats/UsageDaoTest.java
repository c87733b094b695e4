/*
 * Checks the usage DAO from AppDatabase under Robolectric. The first test runs its queries inside
 * Device.inBackground and checks four things: a second insert of one package replaces its row, an
 * absent package gives null, insertAll adds rows and deleteAll empties the table. The second test
 * observes the LiveData of stored totals and waits for the emission that follows an insert.
 * Device.tearDown runs after each test.
 */
package org.telbenor.appusagestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LiveData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageDaoTest {
    @After
    public void tearDown() throws Exception {
        Device.tearDown();
    }

    /**
     * Builds an entry whose label is the package name after its first 12 characters, so
     * "com.example.mail" gives "mail". Its mobile bytes sent are twice the foreground time. Names
     * shorter than 12 characters make substring throw.
     */
    private static HistoricalUsageEntry entry(String packageName, long foreground) {
        HistoricalUsageEntry entry = new HistoricalUsageEntry();
        entry.packageName = packageName;
        entry.appLabel = packageName.substring(12);
        entry.totalForegroundTime = foreground;
        entry.totalMobileTx = 2 * foreground;
        return entry;
    }

    @Test
    public void replacesAPackagesRowFindsAndDeletesRows() throws Exception {
        Device.inBackground(() -> {
            UsageDao usageDao = AppDatabase.getInstance(Device.context()).usageDao();
            usageDao.insertOrUpdate(entry("com.example.mail", 1_000));
            // The same package again: the assertions expect one row holding the later values,
            // 5_000 and 2 × 5_000 = 10_000, rather than a second row or a sum.
            usageDao.insertOrUpdate(entry("com.example.mail", 5_000));
            HistoricalUsageEntry mail = usageDao.getByPackageName("com.example.mail");
            assertEquals(Arrays.asList("mail", 5_000L, 10_000L), Arrays.asList(mail.appLabel, mail.totalForegroundTime, mail.totalMobileTx));
            assertEquals(1, usageDao.getAll().size());
            assertNull(usageDao.getByPackageName("com.example.none"));

            // The mail row stays, so two more rows give three in all.
            usageDao.insertAll(Arrays.asList(entry("com.example.maps", 1), entry("com.example.news", 2)));
            assertEquals(3, usageDao.getAllStoredTotals().size());
            usageDao.deleteAll();
            assertTrue(usageDao.getAll().isEmpty());
        });
    }

    @Test
    public void liveTotalsFollowEachChange() throws Exception {
        LiveData<List<HistoricalUsageEntry>> live = AppDatabase.getInstance(Device.context()).usageDao().getAllStoredTotalsLive();
        List<List<HistoricalUsageEntry>> seen = new ArrayList<>();
        live.observeForever(seen::add);
        // The first emission is the empty table; the insert below must produce a second one
        // carrying the new row.
        Device.waitUntil(() -> seen.size() == 1);
        assertTrue(seen.get(0).isEmpty());
        Device.inBackground(() -> AppDatabase.getInstance(Device.context()).usageDao().insertOrUpdate(entry("com.example.mail", 1_000)));
        Device.waitUntil(() -> seen.size() == 2);
        assertEquals("com.example.mail", seen.get(1).get(0).packageName);
    }
}

/*
 * Restores backed-up data through TransportHost, after setUp has initialized the device on a fresh
 * host for each test. The tests check several things: the listed restore sets, a round trip of
 * pieced values that ignores an unfinished pass, the blacklist and the order in which packages
 * come back, and a restore whose pieces don't fit together, which is expected to end in
 * TRANSPORT_ERROR.
 */
package com.google.android.backup;

import static android.app.backup.BackupTransport.TRANSPORT_ERROR;
import static android.app.backup.BackupTransport.TRANSPORT_OK;
import static com.google.android.backup.TransportHost.ANDROID_ID;
import static com.google.android.backup.TransportHost.data;
import static com.google.android.backup.TransportHost.get;
import static com.google.android.backup.TransportHost.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.RestoreSet;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private TransportHost host;

    @Before
    public void setUp() throws Exception {
        host = new TransportHost(1 << 20);
        assertEquals(TRANSPORT_OK, host.initialize());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void restoreSetsListTheDevicesAndThisOne() throws Exception {
        // Only this device is expected, with ANDROID_ID as the token and "generic" as the name,
        // and it is also the current restore set.
        List<RestoreSet> sets = get(host.transport::getAvailableRestoreSets);
        assertEquals(1, sets.size());
        assertEquals(ANDROID_ID, sets.get(0).token);
        assertEquals("generic", sets.get(0).name);
        assertEquals(Long.valueOf(ANDROID_ID), get(host.transport::getCurrentRestoreSet));
    }

    @Test
    public void restorePutsBackWhatAPassStored() throws Exception {
        PackageInfo small = host.install("com.example.small", "key");
        PackageInfo large = host.install("com.example.large", "key");
        // Half 7s and half zeros, so pieces put back in the wrong order or left out fail
        // assertArrayEquals.
        byte[] big = new byte[70 * 1024];
        Arrays.fill(big, 0, 35 * 1024, (byte) 7);
        host.backup(small, data("a", "1", "b", "2"));
        host.backup(large, data("big", big, "z", "last"));
        assertEquals(TRANSPORT_OK, host.finishBackup());
        // A pass that never finishes leaves only in-flight keys behind
        host.backup(large, data("big", new byte[60 * 1024], "new", "x"));

        // The packages are passed as large, then small, and the map keeps that order. large holds
        // only the two finished values, with neither the 60 KiB "big" nor "new" from the
        // unfinished pass.
        Map<String, Map<String, byte[]>> restored = host.restore(ANDROID_ID, large, small);
        assertEquals(Arrays.asList("com.example.large", "com.example.small"),
                Arrays.asList(restored.keySet().toArray()));
        Map<String, byte[]> largeData = restored.get("com.example.large");
        assertEquals(2, largeData.size());
        assertArrayEquals(big, largeData.get("big"));
        assertArrayEquals("last".getBytes(), largeData.get("z"));
        assertEquals(2, restored.get("com.example.small").size());
        assertArrayEquals("2".getBytes(), restored.get("com.example.small").get("b"));
    }

    @Test
    public void blacklistedPackagesAreSkippedAndSettingsComeLast() throws Exception {
        PackageInfo settings = host.install("com.android.providers.settings", "key");
        PackageInfo a = host.install("com.example.a", "key");
        PackageInfo skipped = host.install("com.example.skipped", "key");
        PackageInfo b = host.install("com.example.b", "key");
        for (PackageInfo info : new PackageInfo[] { settings, a, skipped, b }) {
            host.backup(info, data("k", info.packageName));
        }
        assertEquals(TRANSPORT_OK, host.finishBackup());
        // A comma-separated list; a blacklisted name that isn't installed, com.example.other, is
        // allowed.
        Settings.Secure.putString(host.context.getContentResolver(), "backup_restore_blacklist",
                "com.example.other,com.example.skipped");

        Map<String, Map<String, byte[]>> restored =
                host.restore(ANDROID_ID, settings, a, skipped, b);
        // The skipped package is missing, the rest come back in reverse of the order given, and
        // the settings provider comes last.
        assertEquals(Arrays.asList("com.example.b", "com.example.a",
                "com.android.providers.settings"), Arrays.asList(restored.keySet().toArray()));
    }

    @Test
    public void piecesThatDoNotFitFailTheRestore() throws Exception {
        PackageInfo app = host.install("com.example.app", "key");
        String separator = BackupDataFragmenter.PIECE_SEPARATOR;
        // The keys carry piece separators themselves and are small enough to be stored as they
        // are. On restore, whichever of the two pieces comes first sizes the array for "v", and
        // the other's count differs, so the pieces don't fit.
        host.backup(app, data("v" + separator + "0/2", "x", "v" + separator + "1/3", "y"));
        assertEquals(TRANSPORT_OK, host.finishBackup());

        assertEquals(TRANSPORT_OK, status(callback -> host.transport.startRestore(ANDROID_ID,
                new PackageInfo[] { app }, callback)));
        assertNotNull(get(host.transport::nextRestorePackage));
        // restoreData reports its status through this one-element array; an empty map with
        // TRANSPORT_ERROR is expected.
        int[] status = new int[1];
        assertTrue(host.restoreData(status).isEmpty());
        assertEquals(TRANSPORT_ERROR, status[0]);
    }
}

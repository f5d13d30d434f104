/*
 * Drives whole backup passes through TransportHost and then reads what the server stored for the
 * device's ANDROID_ID and each package. Each test calls start to build a fresh host and two
 * packages, and tearDown closes that host. The tests check several things: a pass's values land
 * only once finishBackup sends the final request, large values are stored as numbered pieces, and
 * later passes replace values and delete them. They also check how a missing API key, an
 * uninitialized device, a refused token, a 503 reply and a quota refusal show up as transport
 * statuses and as the next backup delay.
 */
package com.google.android.backup;

import static android.app.backup.BackupTransport.TRANSPORT_ERROR;
import static android.app.backup.BackupTransport.TRANSPORT_NOT_INITIALIZED;
import static android.app.backup.BackupTransport.TRANSPORT_OK;
import static com.google.android.backup.TransportHost.ANDROID_ID;
import static com.google.android.backup.TransportHost.data;
import static com.google.android.backup.TransportHost.get;
import static com.google.android.backup.TransportHost.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.SortedMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupPassTest {
    private static final String SEPARATOR = BackupDataFragmenter.PIECE_SEPARATOR;
    /**
     * One hour in milliseconds, for the delays that requestBackupTime returns.
     */
    private static final long HOUR = 3600 * 1000;

    private TransportHost host;
    private PackageInfo small;
    private PackageInfo large;

    /**
     * Must run before a test touches host, small or large; the quota goes straight to the
     * TransportHost constructor.
     */
    private void start(long quota) throws Exception {
        host = new TransportHost(quota);
        small = host.install("com.example.small", "key-small");
        large = host.install("com.example.large", "key-large");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Sorted by key, so the tests can compare key order directly. The keyless test expects null
     * for a package with nothing stored, and the cleared-app test expects an empty map.
     */
    private SortedMap<String, byte[]> stored(PackageInfo info) {
        return host.server.getSettings(ANDROID_ID, info.packageName);
    }

    /**
     * A fixed non-constant pattern, so a piece in the wrong place changes the bytes; for example,
     * i = 7 gives 7 * 31 / 7 = 31.
     */
    private static byte[] bytes(int size) {
        byte[] value = new byte[size];
        for (int i = 0; i < size; i++) {
            value[i] = (byte) (i * 31 / 7);
        }
        return value;
    }

    @Test
    public void passStoresDataAndNextPassUpdatesAndDeletes() throws Exception {
        start(1 << 20);
        assertEquals(TRANSPORT_OK, host.initialize());
        byte[] big = bytes(70 * 1024);
        assertEquals(TRANSPORT_OK, host.backup(small, data("a", "1", "b", "2")));
        assertEquals(TRANSPORT_OK, host.backup(large, data("big", big, "c", "3")));
        // Past MAX_REQUEST_SIZE a partial request went out, under in-flight keys only
        assertTrue(stored(large).keySet().stream().allMatch(k -> k.startsWith("_tmp_")));
        // finishBackup sends the final request, which moves the in-flight keys into place.
        assertEquals(TRANSPORT_OK, host.finishBackup());

        assertEquals(Arrays.asList("a", "b"), Arrays.asList(stored(small).keySet().toArray()));
        assertArrayEquals("2".getBytes(), stored(small).get("b"));
        // The assertions imply 20 KiB steps: 71680 bytes need ceil(71680 / 20480) = 4 pieces, and
        // the last piece holds bytes 61440 to 71680. The pieces sort before "c" because "big"
        // does.
        assertEquals(Arrays.asList("big" + SEPARATOR + "0/4", "big" + SEPARATOR + "1/4",
                "big" + SEPARATOR + "2/4", "big" + SEPARATOR + "3/4", "c"),
                Arrays.asList(stored(large).keySet().toArray()));
        assertArrayEquals(Arrays.copyOfRange(big, 60 * 1024, 70 * 1024),
                stored(large).get("big" + SEPARATOR + "3/4"));

        // "b" is given a null value and is expected to be gone after this pass, while "a" changes.
        assertEquals(TRANSPORT_OK, host.backup(small, data("a", "one", "b", null)));
        // "big" now fits in one setting. The deletion of "big" removes every stored "big" piece by
        // prefix, and "c", which is not sent in this pass, is expected to stay.
        assertEquals(TRANSPORT_OK, host.backup(large, data("big", "small now")));
        assertEquals(TRANSPORT_OK, host.finishBackup());
        assertEquals(Arrays.asList("a"), Arrays.asList(stored(small).keySet().toArray()));
        assertArrayEquals("one".getBytes(), stored(small).get("a"));
        assertEquals(Arrays.asList("big", "c"), Arrays.asList(stored(large).keySet().toArray()));
    }

    @Test
    public void appWithoutApiKeyIsLeftOut() throws Exception {
        start(1 << 20);
        assertEquals(TRANSPORT_OK, host.initialize());
        // A null API key: the backup call still returns OK, but nothing for this package reaches
        // the server.
        PackageInfo keyless = host.install("com.example.keyless", null);
        assertEquals(TRANSPORT_OK, host.backup(keyless, data("a", "1")));
        assertEquals(TRANSPORT_OK, host.backup(small, data("a", "1")));
        assertEquals(TRANSPORT_OK, host.finishBackup());
        assertNull(stored(keyless));
        assertEquals(1, stored(small).size());
    }

    @Test
    public void clearBackupDataWipesOneApp() throws Exception {
        start(1 << 20);
        assertEquals(TRANSPORT_OK, host.initialize());
        host.backup(small, data("a", "1"));
        host.backup(large, data("a", "1"));
        assertEquals(TRANSPORT_OK, host.finishBackup());
        // The clear is checked only after a later finishBackup. small is then empty, while large
        // keeps its one setting.
        assertEquals(TRANSPORT_OK, status(callback -> host.transport.clearBackupData(small,
                callback)));
        assertEquals(TRANSPORT_OK, host.finishBackup());
        assertTrue(stored(small).isEmpty());
        assertEquals(1, stored(large).size());
    }

    /**
     * With no initialize call, the single backup call still returns OK, and the missing
     * initialization shows up only at finishBackup as TRANSPORT_NOT_INITIALIZED; after initialize,
     * the same data is stored.
     */
    @Test
    public void uninitializedDeviceAsksForInitialization() throws Exception {
        start(1 << 20);
        assertEquals(TRANSPORT_OK, host.backup(small, data("a", "1")));
        assertEquals(TRANSPORT_NOT_INITIALIZED, host.finishBackup());
        assertEquals(TRANSPORT_OK, host.initialize());
        assertEquals(TRANSPORT_OK, host.backup(small, data("a", "1")));
        assertEquals(TRANSPORT_OK, host.finishBackup());
        assertEquals(1, stored(small).size());
    }

    @Test
    public void authRefusalInvalidatesTokenAndWaitsTwelveHours() throws Exception {
        start(1 << 20);
        AccountManager accounts = AccountManager.get(host.context);
        // A stale token is cached for TransportHost.ACCOUNT and token type "android". After the
        // refusal, the test expects that token gone and the next backup between 11 and 12 hours
        // away.
        accounts.setAuthToken(TransportHost.ACCOUNT, "android", "stale-token");
        host.backup(small, data("a", "1"));
        assertEquals(TRANSPORT_ERROR, host.finishBackup());
        assertNull(accounts.peekAuthToken(TransportHost.ACCOUNT, "android"));
        long delay = get(host.transport::requestBackupTime);
        assertTrue(delay > 11 * HOUR && delay <= 12 * HOUR);
    }

    @Test
    public void unavailableServerSetsRetryAfterMoratorium() throws Exception {
        start(1 << 20);
        // A loopback server on a port the system picks. It answers every request with 503 and no
        // body (length -1), and it asks for a retry after 600 seconds.
        HttpServer unavailable = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unavailable.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Retry-After", "600");
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        try {
            // The "url:" secure setting points the transport at the local server instead of the
            // backup URL.
            Settings.Secure.putString(host.context.getContentResolver(),
                    "url:" + TransportHost.BACKUP_URL,
                    "http://127.0.0.1:" + unavailable.getAddress().getPort() + "/backup");
            host.backup(small, data("a", "1"));
            assertEquals(TRANSPORT_ERROR, host.finishBackup());
        } finally {
            unavailable.stop(0);
        }
        long delay = get(host.transport::requestBackupTime);
        // The delay starts at 600 seconds and counts down while the test runs, so 10 seconds of
        // slack are allowed.
        assertTrue(delay > 590 * 1000 && delay <= 600 * 1000);
    }

    @Test
    public void quotaRefusalAbortsThePassAndKeepsStoredData() throws Exception {
        // A 40 KiB quota lets the first small pass through. The second pass's 70 KiB value goes
        // over it, yet finishBackup still returns OK; large keeps "1", and small's update from
        // that same pass is not stored either.
        start(40 * 1024);
        assertEquals(TRANSPORT_OK, host.initialize());
        assertEquals(TRANSPORT_OK, host.backup(large, data("a", "1")));
        assertEquals(TRANSPORT_OK, host.finishBackup());

        assertEquals(TRANSPORT_OK, host.backup(small, data("a", "2")));
        assertEquals(TRANSPORT_OK, host.backup(large, data("a", bytes(70 * 1024))));
        assertEquals(TRANSPORT_OK, host.finishBackup());
        assertEquals(Arrays.asList("a"), Arrays.asList(stored(large).keySet().toArray()));
        assertArrayEquals("1".getBytes(), stored(large).get("a"));
        assertTrue(stored(small).isEmpty());
    }
}

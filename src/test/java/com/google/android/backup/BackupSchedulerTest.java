/*
 * Feeds BackupScheduler network, error, Retry-After, account and success events and checks the
 * delay it reports after each one, with no Android host needed.
 */
package com.google.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;
import org.junit.Test;

public class BackupSchedulerTest {
    /**
     * 48 hours in milliseconds: 48 * 3600000 = 172800000.
     */
    private static final long MAX = 172800000;

    /**
     * The delay counts down from when its event came, so up to 2 seconds of slack are allowed
     * below the expected value.
     */
    private static void assertDelay(BackupScheduler scheduler, long expected) {
        long delay = scheduler.getDelayMillis();
        assertTrue("delay " + delay, delay > expected - 2000 && delay <= expected);
        assertTrue(scheduler.wasDelayed());
    }

    @Test
    public void delayFollowsTheReportedEvents() {
        BackupScheduler scheduler = new BackupScheduler();
        assertEquals(MAX, scheduler.getDelayMillis());
        scheduler.onNetworkStatus(true);
        assertEquals(0, scheduler.getDelayMillis());
        assertFalse(scheduler.wasDelayed());

        scheduler.onNetworkError();
        scheduler.onNetworkError();
        assertDelay(scheduler, 10000);
        // Retry-After is accepted as seconds or as an HTTP date; an unparseable value returns
        // false and leaves the hour's delay in place.
        assertTrue(scheduler.onRetryAfter("120"));
        assertDelay(scheduler, 120000);
        assertTrue(scheduler.onRetryAfter(
                DateUtils.formatDate(new Date(System.currentTimeMillis() + 3600 * 1000))));
        assertDelay(scheduler, 3600 * 1000);
        assertFalse(scheduler.onRetryAfter("soon"));
        assertDelay(scheduler, 3600 * 1000);

        // After an auth error the delay is MAX until the accounts change, and then the earlier
        // delay comes back.
        scheduler.onAuthError();
        assertEquals(MAX, scheduler.getDelayMillis());
        scheduler.onAccountsChanged();
        assertDelay(scheduler, 3600 * 1000);
        scheduler.onSuccess();
        assertEquals(0, scheduler.getDelayMillis());

        scheduler.onNetworkError();
        // Losing the network forces MAX, and getting it back gives 0, which also drops the earlier
        // network error.
        scheduler.onNetworkStatus(false);
        assertEquals(MAX, scheduler.getDelayMillis());
        scheduler.onNetworkStatus(true);
        assertEquals(0, scheduler.getDelayMillis());
    }
}

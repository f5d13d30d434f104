/*
 * Tests how the bound transport service reacts to changes in the account, in connectivity and in
 * sync settings around it. Each test starts from a TransportHost whose service was given ACCOUNT.
 * A test makes a change by editing Robolectric's AccountManager shadow, by resending the
 * SetBackupAccount command, by sending a broadcast and draining the main looper, or by calling the
 * sync status listener the service registered. It then reads the outcome back through transport
 * calls made with TransportHost.get, through the shadow NotificationManager, or through the
 * scheduler SharedPreferences files named "BackupTransport." plus a name.
 */
package com.google.android.backup;

import static com.google.android.backup.TransportHost.ACCOUNT;
import static com.google.android.backup.TransportHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.common.OperationScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000, kept as a long so that 1000 *
     * WEEK below stays in long arithmetic.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;
    /**
     * The destination text the transport is expected to report while it has no usable account;
     * tests compare it exactly.
     */
    private static final String NO_ACCOUNT = "Touch to choose a backup account";

    private TransportHost host;
    private AccountManager accounts;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // 1 << 20 is the per-application quota, 1,048,576 bytes; no test here sends backup data.
        host = new TransportHost(1 << 20);
        accounts = AccountManager.get(host.context);
        notifications = shadowOf((NotificationManager)
                host.context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void setAccount() {
        // Resends the command the host constructor sent, with start id 2 where the constructor
        // used 1; the tests call it to make the service choose ACCOUNT again.
        host.controller.withIntent(new Intent("com.google.android.backup.SetBackupAccount")
                .putExtra("backupAccount", ACCOUNT)).startCommand(0, 2);
    }

    private void broadcast(String action) {
        host.context.sendBroadcast(new Intent(action));
        // Idling the main looper runs the receivers before this returns, so a test can assert
        // straight after broadcasting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBackupsDisabled() throws Exception {
        // A delay of more than 1000 weeks (604,800,000,000 ms) is what these tests take to mean
        // that backups are disabled.
        long delay = get(host.transport::requestBackupTime);
        assertTrue(delay > 1000 * WEEK);
    }

    @Test
    public void storedAccountThatLeftTheDeviceIsForgotten() throws Exception {
        accounts.removeAccountExplicitly(ACCOUNT);
        assertEquals(NO_ACCOUNT, get(host.transport::currentDestinationString));
        // Putting the account back is not enough: the test expects the service to have forgotten
        // it, so the destination stays unset until setAccount picks it again.
        shadowOf(accounts).addAccount(ACCOUNT);
        assertEquals(NO_ACCOUNT, get(host.transport::currentDestinationString));
        setAccount();
        assertEquals("Backing up to user@example.com",
                get(host.transport::currentDestinationString));
    }

    @Test
    public void missingAccountNotificationIsPostedOnceAndWithdrawn() throws Exception {
        accounts.removeAccountExplicitly(ACCOUNT);
        get(host.transport::currentDestinationString);
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals("Choose a backup account",
                notifications.getAllNotifications().get(0).tickerText.toString());
        // After the test clears the notification, a second query must not post it again, so the
        // notification is posted once per missing account and not once per query.
        host.context.getSystemService(NotificationManager.class).cancelAll();
        get(host.transport::currentDestinationString);
        assertEquals(0, notifications.getAllNotifications().size());

        setAccount();
        accounts.removeAccountExplicitly(ACCOUNT);
        get(host.transport::currentDestinationString);
        assertEquals(1, notifications.getAllNotifications().size());
        // Choosing the account again withdraws the notification, with no transport call in
        // between.
        shadowOf(accounts).addAccount(ACCOUNT);
        setAccount();
        assertEquals(0, notifications.getAllNotifications().size());

        // With backups switched off on the host's backup service, a missing account must post
        // nothing.
        host.services.backup.backupEnabled = false;
        accounts.removeAccountExplicitly(ACCOUNT);
        get(host.transport::currentDestinationString);
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void requestBackupTimeFollowsAccountAndScheduler() throws Exception {
        // 0 means back up now, because the account is present and the host constructor turned on
        // background data and master sync.
        assertEquals(Long.valueOf(0), get(host.transport::requestBackupTime));
        accounts.removeAccountExplicitly(ACCOUNT);
        // Without an account the expected answer is a one-week wait, not the disabled value.
        assertEquals(Long.valueOf(WEEK), get(host.transport::requestBackupTime));
        shadowOf(accounts).addAccount(ACCOUNT);
        setAccount();
        ContentResolver.setMasterSyncAutomatically(false);
        // The broadcast makes the service check its conditions again, and it now finds master sync
        // off.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertBackupsDisabled();
    }

    @Test
    public void readyBroadcastCallsBackupNowOnceUntilTheTransportIsAsked() throws Exception {
        // The service's own check after onCreate found backups ready
        assertEquals(1, host.services.backup.backupNowCalls.get());
        // A second ready check, made before the transport has been asked for a backup time, must
        // not call backupNow again.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(1, host.services.backup.backupNowCalls.get());
        get(host.transport::requestBackupTime);
        // Once requestBackupTime has been called, the next ready check calls backupNow again,
        // bringing the count to 2.
        broadcast(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        assertEquals(2, host.services.backup.backupNowCalls.get());
    }

    @Test
    public void backupsNeedBackgroundDataMasterSyncAndNetwork() throws Exception {
        ConnectivityManager connectivity = host.context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setBackgroundDataSetting(false);
        broadcast(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        assertBackupsDisabled();

        shadowOf(connectivity).setBackgroundDataSetting(true);
        ContentResolver.setMasterSyncAutomatically(false);
        // A sync-setting change reaches the service through its sync status listener
        host.services.content.listeners.get(0).onStatusChanged(1);
        assertBackupsDisabled();

        ContentResolver.setMasterSyncAutomatically(true);
        // A null active network means the device has no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertBackupsDisabled();
        // None of these checks found backups ready, so the count is still the single call made
        // after onCreate.
        assertEquals(1, host.services.backup.backupNowCalls.get());
    }

    @Test
    public void accountChangeLiftsBackupAndRestoreMoratoriumsOnly() throws Exception {
        // Default options: backoffMillis only matters after transient errors, and none are
        // recorded here.
        OperationScheduler.Options options = new OperationScheduler.Options();
        OperationScheduler[] schedulers = new OperationScheduler[3];
        String[] names = { "backupScheduler", "restoreScheduler", "abortScheduler" };
        long later = System.currentTimeMillis() + 3600 * 1000;
        for (int i = 0; i < 3; i++) {
            // Opens the preference files the test expects the service to keep its schedulers in,
            // so moratoriums set here one hour ahead are the ones the service sees.
            schedulers[i] = new OperationScheduler(host.context.getSharedPreferences(
                    "BackupTransport." + names[i], Context.MODE_PRIVATE));
            schedulers[i].setMoratoriumTimeMillis(later);
        }
        broadcast(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        // After an account change, backups are expected to be allowed at once and the restore
        // moratorium to be lifted, while the abort moratorium keeps its exact time.
        assertEquals(Long.valueOf(0), get(host.transport::requestBackupTime));
        assertTrue(schedulers[1].getNextTimeMillis(options) <= System.currentTimeMillis());
        assertEquals(later, schedulers[2].getNextTimeMillis(options));
    }
}

/*
 * Checks what a freshly created, account-configured and bound service exposes: its answers to the
 * transport's identity calls, and the three broadcast receivers and the single sync status
 * listener it registers, which destroying the service removes.
 */
package com.google.android.backup;

import static com.google.android.backup.TransportHost.get;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private TransportHost host;

    @Before
    public void setUp() throws Exception {
        host = new TransportHost(1 << 20);
    }

    @After
    public void tearDown() {
        // host is null only when listensForChangesUntilDestroyed has already closed it, so the
        // service is not destroyed twice.
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void boundTransportAnswersItsIdentity() throws Exception {
        Intent intent = get(host.transport::configurationIntent);
        assertEquals("com.google.android.backup.SetBackupAccountActivity", intent.getAction());
        // The transport's directory name is expected to be the service's class name.
        assertEquals(BackupTransportService.class.getName(), get(host.transport::transportDirName));
        assertEquals("Backing up to user@example.com",
                get(host.transport::currentDestinationString));
    }

    @Test
    public void listensForChangesUntilDestroyed() {
        for (String action : new String[] { ConnectivityManager.CONNECTIVITY_ACTION,
                ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED,
                AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION }) {
            // Exactly one receiver per action, so no action is registered twice.
            assertEquals(1, shadowOf(host.context).getReceiversForIntent(new Intent(action)).size());
        }
        assertEquals(1, host.services.content.listeners.size());
        host.close();
        assertEquals(0, host.services.content.listeners.size());
        host = null;
    }
}

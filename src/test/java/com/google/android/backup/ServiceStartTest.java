package com.google.android.backup;

import static com.google.android.backup.TransportHost.get;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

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
        host.close();
    }

    @Test
    public void boundTransportAnswersItsIdentity() throws Exception {
        Intent intent = get(host.transport::configurationIntent);
        assertEquals("com.google.android.backup.SetBackupAccountActivity", intent.getAction());
        assertEquals(BackupTransportService.class.getName(), get(host.transport::transportDirName));
        assertEquals("Backing up to user@example.com",
                get(host.transport::currentDestinationString));
    }
}

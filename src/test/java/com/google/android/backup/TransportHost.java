/*
 * Builds a Robolectric environment in which a BackupTransportService runs against a local
 * BackupServer, and drives the service's IBackupTransport binder as the platform's backup manager
 * would. The constructor writes android_id and the backup URL setting, adds the account with its
 * token, and turns on background data and master sync. Only after that does it create the service,
 * send it SetBackupAccount and bind, so the service sees the full host from onCreate onwards.
 * Every transport call answers through a future or a status callback, and get and status block on
 * these for up to 60 seconds. backup, initialize and restore are built on those two and move
 * entity data through temporary files in the backup data format; close destroys the service and
 * stops the server.
 */
package com.google.android.backup;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.RestoreDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.internal.backup.IBackupTransport;
import com.android.internal.backup.ITransportStatusCallback;
import com.android.internal.infra.AndroidFuture;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.BackupServer;
import standin.HostServices;

/**
 * Plays the host around the transport as the system's backup manager does: the backup server
 * stand-in on loopback, the host's services, an account with a token, and the service created,
 * given its backup account and bound.
 */
public class TransportHost {
    /**
     * The same token is given to the server and stored for ACCOUNT under the "android" token type,
     * so the two match.
     */
    public static final String AUTH_TOKEN = "auth-token";
    public static final long ANDROID_ID = 4242L;
    public static final Account ACCOUNT = new Account("user@example.com", "com.google");
    /**
     * The URL the service is expected to call; the setting "url:" plus this URL sends it to the
     * local server, since GoogleHttpClient looks that setting up for each request.
     */
    public static final String BACKUP_URL = "https://android.clients.google.com/backup";

    /**
     * A transport method that answers through an AndroidFuture; get runs it and waits.
     */
    public interface Call<T> {
        void run(AndroidFuture<T> future) throws RemoteException;
    }

    /**
     * A transport method that answers through a status callback; status runs it and waits.
     */
    public interface StatusCall {
        void run(ITransportStatusCallback callback) throws RemoteException;
    }

    public final Application context = RuntimeEnvironment.getApplication();
    public final HostServices services = HostServices.install();
    public final BackupServer server;
    public final ServiceController<BackupTransportService> controller;
    public final IBackupTransport transport;
    /** Where the host reports each call's result, if anywhere. */
    public PrintStream log;

    public TransportHost(long quotaBytesPerApplication) throws IOException {
        server = new BackupServer(0, AUTH_TOKEN, quotaBytesPerApplication);
        ContentResolver resolver = context.getContentResolver();
        // These settings are written before the service is created, so they are already in place
        // when onCreate runs.
        Settings.Secure.putString(resolver, "android_id", Long.toString(ANDROID_ID));
        Settings.Secure.putString(resolver, "url:" + BACKUP_URL, server.getUrl());
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAccount(ACCOUNT);
        accounts.setAuthToken(ACCOUNT, "android", AUTH_TOKEN);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
        ContentResolver.setMasterSyncAutomatically(true);

        // create() runs onCreate before any start command, so the account must be set up before
        // this line.
        controller = Robolectric.buildService(BackupTransportService.class).create();
        controller.withIntent(new Intent("com.google.android.backup.SetBackupAccount")
                .putExtra("backupAccount", ACCOUNT)).startCommand(0, 1);
        transport = IBackupTransport.Stub.asInterface(controller.get().onBind(new Intent()));
        // Runs work the service posted to the main looper; ServiceJobsTest counts on the ready
        // check made after onCreate having run by this point.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T get(Call<T> call) throws Exception {
        AndroidFuture<T> future = new AndroidFuture<T>();
        call.run(future);
        // Blocks for up to 60 seconds and throws TimeoutException if the transport never completes
        // the future.
        return future.get(60, TimeUnit.SECONDS);
    }

    public static int status(StatusCall call) throws Exception {
        AndroidFuture<Integer> future = new AndroidFuture<Integer>();
        // Either callback method completes the future, and a completion that carries no status
        // counts as 0.
        call.run(new ITransportStatusCallback.Stub() {
            @Override
            public void onOperationCompleteWithStatus(int status) {
                future.complete(status);
            }

            @Override
            public void onOperationComplete() {
                future.complete(0);
            }
        });
        return future.get(60, TimeUnit.SECONDS);
    }

    /** Installs a package, with an API key when one is given. */
    public PackageInfo install(String packageName, String apiKey) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // With a null key the package still gets an empty metaData bundle.
        if (apiKey != null) {
            info.applicationInfo.metaData.putString("com.google.android.backup.api_key", apiKey);
        }
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    /** Keys and values, a null value standing for a deletion. */
    public static Map<String, byte[]> data(Object... keysAndValues) {
        Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
        // Arguments are read in pairs, keys in the order given: data("a", "hi", "b", null) gives
        // a=[104, 105] and b=null. A String value becomes UTF-8 bytes, and an odd argument count
        // ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            data.put((String) keysAndValues[i], value instanceof String
                    ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value);
        }
        return data;
    }

    private <T> T report(String call, T result) {
        // With no log set, results are only returned.
        if (log != null) {
            log.println(call + ": " + result);
        }
        return result;
    }

    public int backup(PackageInfo info, Map<String, byte[]> data) throws Exception {
        // The descriptor is closed once performBackup has answered, and the call passes 0 as its
        // flags.
        try (ParcelFileDescriptor fd = backupData(data)) {
            return report("performBackup " + info.packageName,
                    status(callback -> transport.performBackup(info, fd, 0, callback)));
        }
    }

    public int finishBackup() throws Exception {
        return report("finishBackup", status(transport::finishBackup));
    }

    /** Initializes this device on the server, as the host does on TRANSPORT_NOT_INITIALIZED. */
    public int initialize() throws Exception {
        int status = report("initializeDevice", status(transport::initializeDevice));
        // The initialization is committed with finishBackup only when initializeDevice returned 0;
        // otherwise its status is returned as it is.
        return status != 0 ? status : finishBackup();
    }

    /** Restores the packages from the restore set: each package's data, in the order given. */
    public Map<String, Map<String, byte[]>> restore(long token, PackageInfo... packages)
            throws Exception {
        Map<String, Map<String, byte[]>> restored = new LinkedHashMap<String, Map<String, byte[]>>();
        // The status sits in a one-element array so that restoreData can write getRestoreData's
        // status back into it, which ends the loop on failure.
        int[] status = { report("startRestore", status(callback -> transport.startRestore(token,
                packages, callback))) };
        while (status[0] == 0) {
            RestoreDescription next = report("nextRestorePackage",
                    get(transport::nextRestorePackage));
            // A null description is treated the same as NO_MORE_PACKAGES.
            if (next == null || next == RestoreDescription.NO_MORE_PACKAGES) {
                break;
            }
            // The package's data is recorded even when getRestoreData fails; the loop stops on the
            // next check.
            restored.put(next.getPackageName(), restoreData(status));
            report("getRestoreData", status[0]);
        }
        // finishRestore is always called, even after a failure, before the failure is thrown.
        report("finishRestore", status(transport::finishRestore));
        if (status[0] != 0) {
            throw new IOException("Restore failed with status " + status[0]);
        }
        return restored;
    }

    /** Writes backup data, a null value standing for a deletion, as an app's agent would. */
    public ParcelFileDescriptor backupData(Map<String, byte[]> data) throws IOException {
        File file = File.createTempFile("backup", ".data");
        try (ParcelFileDescriptor fd = open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            BackupDataOutput out = new BackupDataOutput(fd.getFileDescriptor());
            for (Map.Entry<String, byte[]> entity : data.entrySet()) {
                byte[] value = entity.getValue();
                // A size of -1 in the header marks a deletion, and no data follows it.
                out.writeEntityHeader(entity.getKey(), value == null ? -1 : value.length);
                if (value != null) {
                    out.writeEntityData(value, value.length);
                }
            }
        }
        // A new read-only descriptor starts at offset 0, so the transport reads the entities from
        // the beginning.
        return open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Has the transport write the current restore package's data, and reads it back. */
    public Map<String, byte[]> restoreData(int[] status) throws Exception {
        File file = File.createTempFile("restore", ".data");
        try (ParcelFileDescriptor fd = open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // The write descriptor is closed once the transport has answered, before the file is
            // opened again for reading.
            status[0] = status(callback -> transport.getRestoreData(fd, callback));
        }
        Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
        try (ParcelFileDescriptor fd = open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            BackupDataInput in = new BackupDataInput(fd.getFileDescriptor());
            while (in.readNextHeader()) {
                // A negative data size is read back as a deletion and kept as a null value, as
                // backupData writes it.
                byte[] value = in.getDataSize() < 0 ? null : new byte[in.getDataSize()];
                if (value != null) {
                    in.readEntityData(value, 0, value.length);
                }
                data.put(in.getKey(), value);
            }
        }
        return data;
    }

    private static ParcelFileDescriptor open(File file, int mode) throws IOException {
        // MODE_CREATE is added to every mode, so the same helper opens the temporary file for both
        // writing and reading.
        return ParcelFileDescriptor.open(file, mode | ParcelFileDescriptor.MODE_CREATE);
    }

    public void close() {
        // The service is destroyed before the server stops, which unregisters its receivers and
        // listener.
        controller.destroy();
        server.stop();
    }
}

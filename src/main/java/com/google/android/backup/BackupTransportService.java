/*
 * Runs a key/value backup transport for the system backup manager, which sends app backup data to
 * a remote server and fetches restore data from it as protocol-buffer POST requests. The anonymous
 * BackupTransport in mBinderInterface is the entry point. Backups go into a BackupRequestGenerator
 * that lives for one pass and is sent in chunks. Restores go through a RestoreRequestProcessor
 * that is fed one server response at a time. Every network call goes through sendRequestLocked,
 * which needs that transport object's lock. Three OperationSchedulers, stored in shared
 * preferences, decide when backup, restore and abort requests may go online. A broadcast receiver
 * turns backups on or off from network and sync state, and a notification asks for a backup
 * account when the stored one is missing.
 */
package com.google.android.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupTransport;
import android.app.backup.IBackupManager;
import android.app.backup.RestoreDescription;
import android.app.backup.RestoreSet;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.common.OperationScheduler;
import com.google.android.backup.proto.BackupRequest;
import com.google.android.collect.Sets;
import com.google.android.common.http.GoogleHttpClient;
import com.google.android.gsf.Gservices;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * A service that does the real work of a BackupTransport.
 */
public class BackupTransportService extends Service {
    /**
     * Keeps a missing backup account apart from other account failures. sendRequestLocked catches
     * it before AccountsException, so it gets the one-week moratorium instead of the 12-hour
     * credential backoff. Its constructors only pass their arguments on to AccountsException.
     */
    private static class MissingAccountsException extends AccountsException {
        public MissingAccountsException() {
            super();
        }

        public MissingAccountsException(String s) {
            super(s);
        }

        public MissingAccountsException(String s, Throwable cause) {
            super(s, cause);
        }

        public MissingAccountsException(Throwable cause) {
            super(cause);
        }
    }

    // Backoff used when no backup account is available
    private static final long MINIMUM_PERIOD = 7L * 24 * 3600 * 1000; // one week
    // Amount of time to postpone trying again after an auth error
    private static final long AUTH_FAILURE_PERIOD = 12 * 3600 * 1000; // 12 hours
    // Maximum size hint to send in a single request
    private static final int MAX_REQUEST_SIZE = 50 * 1024;
    // Amount of backup data read from the input per step
    private static final int RECORD_READ_SIZE = 20 * 1024;

    // Traffic stats tag for backup transfers
    private static final int TRAFFIC_STATS_TAG = TrafficStats.TAG_SYSTEM_BACKUP;

    // Protocol buffer field tags of the request
    private static final int TAG_ANDROID_ID = BackupRequest.ANDROID_ID;
    /**
     * sendRequestLocked fills both tags only when they are absent. A request retried after an auth
     * error keeps its android ID but gets a fresh token, because only the token tag is removed.
     */
    private static final int TAG_AUTH_TOKEN = BackupRequest.AUTH_TOKEN;

    /**
     * The notification tag and this ID together name the single missing-account notification.
     * Posting and cancelling must use the same pair.
     */
    private static final int NOTIFICATION_ID     = 1;
    private static final String BACKUP_ACCOUNT_NOTIFICATION_TAG =
            "com.google.android.backup.notification.tag";
    /**
     * The PendingIntent is created with FLAG_UPDATE_CURRENT, so each new notification updates the
     * same PendingIntent for this request code instead of making another one.
     */
    private static final int EXTRA_BACKUP_ACCOUNT_REQUEST_CODE = 0; 

    private static final String TAG = "BackupTransportService";
    /**
     * Prefix for the names of the shared-preferences files, for example
     * "BackupTransport.backupScheduler" for the backup scheduler's stored state.
     */
    private static final String PREF_NS = "BackupTransport.";
    private static final String KEY_API_KEY = "com.google.android.backup.api_key";
    private static final String KEY_BACKUP_ACCOUNT_NAME = "accountName";
    private static final String KEY_BACKUP_ACCOUNT_TYPE = "accountType";
    /**
     * Set to true by saveBackupAccount and not cleared anywhere in this class. Once an account has
     * been chosen, the missing-account notification may fire even after the stored name and type
     * are removed.
     */
    private static final String KEY_BACKUP_ACCOUNT_EXPECTED = "accountExpected";
    /**
     * Posting the notification sets this flag, and only saveBackupAccount clears it. So the
     * notification is posted at most once per chosen account.
     */
    private static final String KEY_BACKUP_ACCOUNT_MISSING_NOTIFIED = "backupAccountMissingNotified";

    /**
     * Set to the newest instance in onCreate and not cleared in onDestroy. getTransportInstance
     * returns null only until the first onCreate.
     */
    private static BackupTransportService sTransportService;
    static BackupTransportService getTransportInstance() { return sTransportService; }

    private GoogleHttpClient mHttpClient;
    private OperationScheduler.Options mSchedulerOptions;
    /**
     * mBackupScheduler gates backup sends, and the broadcast receiver also turns it on or off.
     * mRestoreScheduler gates restore-set and restore-data requests. mAbortScheduler is used only
     * for abort requests after a server policy rejection.
     */
    private OperationScheduler mBackupScheduler;
    private OperationScheduler mRestoreScheduler;
    private OperationScheduler mAbortScheduler;
    /**
     * Handle returned by addStatusChangeListener. It is kept so onDestroy can remove the
     * sync-settings listener.
     */
    private Object mObserverHandle;
    private IBackupManager mBackupManager;
    private NotificationManager mNotificationManager;
    private SharedPreferences mBackupAccountPreferences;

    // The UID to tag backup data transactions with
    private int mActiveUid = -1;

    {
        // Instantiate these lazily so they have the benefit of an initialized
        // ApplicationContext in the onCreate() method
        mHttpClient = null;
        mSchedulerOptions = null;
        mBackupScheduler = mRestoreScheduler = mAbortScheduler = null;
        mObserverHandle = null;
        mBackupManager = null;
        mNotificationManager = null;
        mBackupAccountPreferences = null;
    }

    /**
     * Every transport method is synchronized on this anonymous object, and sendRequestLocked
     * checks for the same lock. So only one backup or restore step runs at a time, including its
     * network waits. validateAndGetBackupAccount and saveBackupAccount lock the service instance
     * instead, which is a different monitor.
     */
    private final BackupTransport mBinderInterface = new BackupTransport() {
        /*
         * Calls from IBackupManager
         */
        private BackupRequestGenerator mRequestGen = null;
        // mRestoreProc is null when no restore is active or after a failed step.
        // nextRestorePackage treats null as an aborted restore.
        private RestoreRequestProcessor mRestoreProc = null;
        // mRestoreApp is the package whose records are in mRestoreData, or null once the processor
        // has none left. mLastRestoreApp is the package last handed out by nextRestorePackage.
        // When the two are equal, the buffered data still belongs to the package already handed
        // out.
        private String mRestoreApp = null;
        private String mLastRestoreApp = null;
        // Filled by mRestoreProc.getApplicationData with one chunk of mRestoreApp's records. It is
        // cleared before every refill so entries from one chunk never carry into the next.
        private HashMap<String, byte[]> mRestoreData = new HashMap<String, byte[]>();
        // Built in startRestore from a comma-separated setting. Packages named in it are left out
        // of the restore list.
        private Set<String> mRestoreBlacklist = null;

        @Override
        public Intent configurationIntent() {
            // The settings UI starts this activity to choose a backup account.
            // newBackupAccountNotification also uses it as the notification's target.
            return new Intent("com.google.android.backup.SetBackupAccountActivity");
        }
    
        @Override
        public String currentDestinationString() {
            String backupAccountName = null;
            // As a side effect, validateAndGetBackupAccount may post or cancel the missing-account
            // notification and remove a stored account that no longer exists.
            Account backupAccount = validateAndGetBackupAccount();
            if (backupAccount != null) {
                backupAccountName = backupAccount.name;
            }
            if (backupAccountName != null) {
                return getResources().getString(R.string.settings_backup_account_description,
                        backupAccountName);
            } else {
                return getResources().getString(
                        R.string.notification_content_text_set_backup_account);
            }
        }
    
        @Override
        public String transportDirName() {
            // The directory name is the fully qualified class name, so it changes if the class is
            // renamed or moved.
            return BackupTransportService.class.getName();
        }

        // Returns the delay in milliseconds before the next backup. Setting the trigger to 0
        // removes any trigger delay, so only the scheduler's own backoff, moratorium and enabled
        // state can push the next time out. Without a valid account the answer is one week,
        // 604,800,000 ms. If the next allowed time is 5 s away, the answer is 5000. A time already
        // past is clamped to 0, which means back up now.
        @Override
        public synchronized long requestBackupTime() {
            // If we can currently run a backup immediately, say so
            mBackupScheduler.setTriggerTimeMillis(0); // "now"
            long delay = MINIMUM_PERIOD;
            Account backupAccount = validateAndGetBackupAccount();
            if (backupAccount != null) {
                long nextBackup = mBackupScheduler.getNextTimeMillis(mSchedulerOptions);
                delay = Math.max(0, nextBackup - System.currentTimeMillis());
            }
            return delay;
        }
        
        // Gives TRANSPORT_ERROR if no generator can be created because the backup scheduler is not
        // ready. Otherwise it records the initialization in the generator, which stays in place
        // until finishBackup sends its final request and drops it. It then returns OK if backup is
        // turned off, since no account is needed then, or if a valid account exists.
        @Override
        public synchronized int initializeDevice() {
            int statusCode = TRANSPORT_ERROR;
            if (initRequestGeneratorLocked()) {
                mRequestGen.initializeDevice();
                boolean backupEnabled = false;
                try {
                    backupEnabled = getBackupManager().isBackupEnabled();
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot get BackupManager isBackupEnabled");
                    // The generator has already recorded the initialization, and it stays in place
                    // even though this returns an error.
                    return statusCode;
                }
                // If explicit backuping is disabled the backup account is not needed
                if (!backupEnabled) {
                    cancelSetBackupAccountNotification();
                    statusCode = TRANSPORT_OK;
                }
                else if (validateAndGetBackupAccount() != null) {
                    statusCode = TRANSPORT_OK;
                }
            }
            return statusCode;
        }
    
        // Non-system packages must declare a non-empty API key in their manifest meta-data.
        // Without one, this returns TRANSPORT_OK without reading fd, so the pass goes on as if the
        // package had been backed up.
        @Override
        public synchronized int performBackup(PackageInfo packageInfo, ParcelFileDescriptor fd) {
            // Require an API key to back up data, or the system package's signature
            String app = packageInfo.packageName;
            String apiKey = null;
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app,
                        PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    apiKey = appInfo.metaData.getString(KEY_API_KEY);
                }

                final boolean isSystemPackage = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!isSystemPackage && (apiKey == null || apiKey.length() == 0)) {
                    Log.e(TAG, "IGNORING BACKUP DATA without API key: " + app);
                    return TRANSPORT_OK;
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                // An unknown package is only logged. apiKey stays null and the backup goes ahead.
                Log.w(TAG, "Unknown package in backup request: " + app);
            }
            
            // The UID is stored in mActiveUid so finishBackup can tag its final send with the same
            // UID. The thread tags set here apply only to this thread until the finally block
            // clears them.
            if (packageInfo.applicationInfo != null) {
                mActiveUid = packageInfo.applicationInfo.uid;
            } else {
                // Without application info, tag backup traffic as coming from the system
                mActiveUid = android.os.Process.SYSTEM_UID;
            }
            TrafficStats.setThreadStatsTag(TRAFFIC_STATS_TAG);
            TrafficStats.setThreadStatsUid(mActiveUid);

            try {
                // Get or create the request generator
                if (!initRequestGeneratorLocked()) {
                    return TRANSPORT_ERROR;
                }

                // Send relatively-small requests along as we consume the fd content
                BackupDataFragmenter frag = new BackupDataFragmenter(
                        new BackupDataInput(fd.getFileDescriptor()),
                        mRequestGen.getApplication(app, apiKey));
                try {
                    while (frag.readSomeData(RECORD_READ_SIZE)) {
                        if (mRequestGen.approximateSize() >= MAX_REQUEST_SIZE) {
                            sendRequestLocked(mRequestGen.makePartialRequest(), mBackupScheduler);
                            // Sets the trigger back to now after each partial send. This keeps the
                            // scheduler ready for the next partial or final request whatever the
                            // send did to its stored state.
                            mBackupScheduler.setTriggerTimeMillis(0);
                        }
                    }
                } catch (BackupRequestGenerator.PolicyException pe) {
                    // After a policy rejection, an abort request goes through the abort scheduler,
                    // which is forced ready first. If that send throws an IOException, the outer
                    // handler returns TRANSPORT_ERROR. Otherwise the method returns OK and the
                    // generator stays until finishBackup.
                    Log.e(TAG, "Server policy rejection: " + pe);
                    mAbortScheduler.setTriggerTimeMillis(0); // "now"
                    sendRequestLocked(mRequestGen.makeAbortRequest(), mAbortScheduler);
                }
            } catch (BackupRequestGenerator.UninitializedDeviceException e) {
                Log.w(TAG, "Uninitialized device: " + e);
                // TRANSPORT_NOT_INITIALIZED tells the backup manager that the transport must be
                // initialized before backups can succeed.
                return TRANSPORT_NOT_INITIALIZED;
            } catch (IOException e) {
                Log.w(TAG, "Error sending partial backup to server: " + e);
                return TRANSPORT_ERROR;
            } finally {
                // The tags are cleared on every exit, so later work on this thread is not counted
                // as backup traffic. mActiveUid is kept for finishBackup.
                TrafficStats.clearThreadStatsTag();
                TrafficStats.clearThreadStatsUid();
            }
            
            return TRANSPORT_OK;
        }
    
        @Override
        public synchronized int clearBackupData(PackageInfo packageInfo) {
            if (!initRequestGeneratorLocked()) {
                return TRANSPORT_ERROR;
            }
            
            String app = packageInfo.packageName;
            String apiKey = null;
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(app,
                        PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    apiKey = appInfo.metaData.getString(KEY_API_KEY);
                }

                final boolean isSystemPackage = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!isSystemPackage && (apiKey == null || apiKey.length() == 0)) {
                    Log.e(TAG, "IGNORING WIPE without API key: " + app);
                    return TRANSPORT_OK;
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.w(TAG, "Unknown package in wipe request: " + app);
            }

            mRequestGen.getApplication(app, apiKey).deleteAll("");
            return TRANSPORT_OK;
        }
    
        @Override
        public synchronized int finishBackup() {
            // The UID tag is applied again only if a performBackup in this pass set mActiveUid.
            if (mActiveUid != -1) {
                TrafficStats.setThreadStatsTag(TRAFFIC_STATS_TAG);
                TrafficStats.setThreadStatsUid(mActiveUid);
            }
            try {
                // Send along whatever we have left
                try {
                    // If no generator exists, for example when nothing was backed up in this pass,
                    // this returns OK without sending anything.
                    if (mRequestGen != null) {
                        sendRequestLocked(mRequestGen.makeFinalRequest(), mBackupScheduler);
                    }
                } catch (BackupRequestGenerator.PolicyException pe) {
                    Log.e(TAG, "Server policy rejection: " + pe);
                    mAbortScheduler.setTriggerTimeMillis(0); // "now"
                    sendRequestLocked(mRequestGen.makeAbortRequest(), mAbortScheduler);
                }
    
                // Okay, we're done
                return TRANSPORT_OK;
            } catch (BackupRequestGenerator.UninitializedDeviceException e) {
                Log.w(TAG, "Backup server requires initialization: " + e);
                return TRANSPORT_NOT_INITIALIZED;
            } catch (IOException e) {
                Log.w(TAG, "Error sending final backup to server: " + e);
                return TRANSPORT_ERROR;
            } finally {
                TrafficStats.clearThreadStatsTag();
                TrafficStats.clearThreadStatsUid();
                mActiveUid = -1;

                // Do away with the request generator
                mRequestGen = null;
            }
        }
    
        /*
         * Calls from IRestoreTransport
         */
    
        @Override
        public synchronized RestoreSet[] getAvailableRestoreSets() {
            // Returns null on any IOException, including the one sendRequestLocked throws when the
            // restore scheduler is under a moratorium.
            RestoreSet[] set = null;
            try {
                mRestoreScheduler.setTriggerTimeMillis(0); // "now"
                set = RestoreRequestProcessor.processDeviceResponse(
                        sendRequestLocked(RestoreRequestProcessor.makeDeviceRequest(),
                                mRestoreScheduler));
            } catch (IOException e) {
                Log.w(TAG, "Error getting device list from server: " + e);
            }
            return set;
        }
    
        @Override
        public synchronized long getCurrentRestoreSet() {
            // The restore set of this device is identified by its android_id
            return Gservices.getLong(getContentResolver(), "android_id", 0);
        }
    
        @Override
        public synchronized int startRestore(long token, PackageInfo[] packages) {
            // Clears everything left from any earlier restore. mLastRestoreApp is reset here but
            // not in finishRestore.
            mRestoreProc = null;
            mRestoreApp = null;
            mRestoreData.clear();
            mLastRestoreApp = null;
            String blacklistPackages = Gservices.getString(getContentResolver(),
                    "backup_restore_blacklist", null);
            if (blacklistPackages != null) {
                mRestoreBlacklist = Sets.newHashSet(blacklistPackages.split(","));
            }

            try {
                ArrayList<String> appList = new ArrayList<String>(packages.length);
                // If the settings package is in the list, move it to the end so
                // it is restored last.
                int settingsApp = -1;
                for (int i = 0; i < packages.length; i++) {
                    String appName = packages[i].packageName;
                    if (mRestoreBlacklist == null ||
                            !mRestoreBlacklist.contains(appName)) {
                        appList.add(appName);
                        if ("com.android.providers.settings".equals(appName)) {
                            // The index points into the filtered appList, not into packages, so it
                            // lines up with appNames.
                            settingsApp = appList.size() - 1;
                        }
                    }
                }

                String[] appNames = appList.toArray(new String[appList.size()]);
                // Swaps the settings package with the last entry, which changes the order of the
                // other entries too. For example, [a, settings, b, c] becomes [a, c, b, settings].
                if (settingsApp > -1) {
                    String settingsName = appNames[settingsApp];
                    appNames[settingsApp] = appNames[appNames.length - 1];
                    appNames[appNames.length - 1] = settingsName;
                }
                
                mRestoreProc = new RestoreRequestProcessor(token, appNames, MAX_REQUEST_SIZE);
                // Loads the first package's data now so nextRestorePackage can return it without
                // another request.
                getRestoreDataLocked();
            } catch (IOException e) {
                Log.e(TAG, "Error getting restore data from server: " + e);
                return TRANSPORT_ERROR;
            }
            return TRANSPORT_OK;
        }
    
        @Override
        public synchronized RestoreDescription nextRestorePackage() {
            if (mRestoreProc == null) {
                Log.w(TAG, "Restore processing aborted, no more packages");
                return null;
            }     
            
            try {
                // Skip any remaining data of the package already handed out
                while (mRestoreApp != null && mRestoreApp.equals(mLastRestoreApp)) {
                    getRestoreDataLocked();
                }
                if (mRestoreApp == null) {
                    // NO_MORE_PACKAGES means the restore finished normally. Null means it failed or
                    // was never started.
                    return RestoreDescription.NO_MORE_PACKAGES;
                }
                // Recording the package here tells getRestoreData which package's chunks belong in
                // its output.
                mLastRestoreApp = mRestoreApp;
                return new RestoreDescription(mRestoreApp, RestoreDescription.TYPE_KEY_VALUE);
            } catch (IOException e) {
                Log.w(TAG, "Error getting restore data from server: " + e);
                mRestoreProc = null;
                return null;
            } 
        }
    
        @Override
        public synchronized int getRestoreData(ParcelFileDescriptor fd) {
            // This is valid only after nextRestorePackage has returned a package.
            if (mRestoreApp == null) {
                // Without a current package there is no data to write, so the call is rejected.
                throw new IllegalStateException("no package to restore");
            }
            
            // Write this block of app data, advancing to the next record if required
            try {
                BackupDataOutput out = new BackupDataOutput(fd.getFileDescriptor());
                BackupDataReassembler reassembler = new BackupDataReassembler(out);
                // Writes each chunk and then fetches the next, until the processor moves on to
                // another package or runs out. A package whose records span several server
                // responses ends up in one output. The next package's first chunk stays in
                // mRestoreData for nextRestorePackage.
                while (mRestoreApp != null && mRestoreApp.equals(mLastRestoreApp)) {
                    reassembler.writeSomeData(mRestoreData);
                    getRestoreDataLocked();
                }
            } catch (IOException ioe) {
                Log.w(TAG, "Error getting restore data from server: " + ioe);
                // Dropping the processor makes the next nextRestorePackage call return null, which
                // reports the restore as failed.
                mRestoreProc = null;
                return TRANSPORT_ERROR;
            } catch (BackupDataReassembler.InvalidDataException e) {
                Log.e(TAG, "Error in restore data from server", e);
                mRestoreProc = null;
                return TRANSPORT_ERROR;
            }
            return TRANSPORT_OK;
        }
    
        @Override
        public synchronized void finishRestore() {
            // mLastRestoreApp is left as it is here; startRestore resets it.
            mRestoreProc = null;
            mRestoreApp = null;
            mRestoreData.clear();
            mRestoreBlacklist = null;
        }
    
        /*
         * Lock must be held when calling these methods
         */
    
        /**
         * Get or create the request generator for the current operation.  The current
         * operation is ready if the mBackupScheduler has no earlier trigger time 
         * than the current time, so getNextTime() <= now.
         */
        private boolean initRequestGeneratorLocked() {
            // Inside this anonymous class, this is mBinderInterface. That is the same monitor as
            // the synchronized transport methods and the one sendRequestLocked checks.
            if (!Thread.holdsLock(this)) {
                throw new IllegalStateException("lock not held");
            }
    
            boolean success = true;
            if (mRequestGen == null) {
                // First, check the backup scheduler to see if we're allowed to run
                // right now.  If not, bail out entirely.
                final long now = System.currentTimeMillis();
                // Setting the trigger to 0 means only the scheduler's backoff, moratorium or
                // enabled state can delay the backup.
                mBackupScheduler.setTriggerTimeMillis(0);   // no other delay acceptable
                if (mBackupScheduler.getNextTimeMillis(mSchedulerOptions) > now) {
                    // No backups right now
                    Log.w(TAG, "Not ready for backup request right now: " + mBackupScheduler);
                    success = false;
                } else {
                    // Backups are currently allowed.  Set up a generator ready
                    // to handle the work.
                    mRequestGen = new BackupRequestGenerator(System.currentTimeMillis());
                }
            }
            return success;
        }
    
        /**
         * Advance to the next application record to be restored, if necessary.
         * If this bumps up the next request block, get the next block and prepare
         * to process its response.
         */
        private void getRestoreDataLocked() throws IOException {
            if (!Thread.holdsLock(this)) {
                throw new IllegalStateException("lock not held");
            }

            if (mRestoreProc == null) {
                throw new IllegalStateException("restore was never started");
            }
            mRestoreData.clear();
            mRestoreApp = mRestoreProc.getApplicationData(mRestoreData);

            // Until the processor hands us the next package name, or tells
            // us there are no more, advance through the app data on offer.
            while (mRestoreApp == null) {
                ProtoBuf nextRequest = mRestoreProc.nextRequest();
                if (nextRequest == null) break; // no more... bail

                // Send the request
                mRestoreScheduler.setTriggerTimeMillis(0); // send right away
                mRestoreProc.handleResponse(sendRequestLocked(nextRequest, mRestoreScheduler));

                // Okay, we may have a winner
                mRestoreApp = mRestoreProc.getApplicationData(mRestoreData);
            }
        }
    };

    /**
     * Also called directly with an empty Intent when sync settings change, and once at startup
     * with an accounts-changed Intent, so the action can be null. The backup scheduler ends up
     * enabled only when background data is on, master sync is on and the active network is
     * connected.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Deal with changes to the destination account
            String action = intent.getAction();
            if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
                // Clear backup moratorium to allow backups immediately to the new account.
                clearMoratoriums();

                // Validate the current backup account and issue a notification if it's missing
                validateAndGetBackupAccount();
            }

            // Enable/disable the backup service to track network state
            ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null && connManager.getBackgroundDataSetting()) {
                // Respect the master sync setting as well
                if (!ContentResolver.getMasterSyncAutomatically()) {
                    mBackupScheduler.setEnabledState(false);
                } else {
                    // Backups are enabled; configure appropriately based on the
                    // state of the network connection
                    NetworkInfo info = connManager.getActiveNetworkInfo();
                    if (info == null || !info.isConnected()) {
                        // No network means no backups, period
                        mBackupScheduler.setEnabledState(false);
                    } else {
                        mBackupScheduler.setEnabledState(true);
                    }
                }
            } else {
                mBackupScheduler.setEnabledState(false);
            }

            // Trigger a backup cycle if conditions now warrant it
            long now = System.currentTimeMillis();
            // Runs whenever the backup scheduler is due, even if this broadcast did not change
            // anything.
            if (mBackupScheduler.getNextTimeMillis(mSchedulerOptions) <= now) {
                try {
                    // asInterface returns null when no "backup" service is registered.
                    if (getBackupManager() == null) {
                        Log.e(TAG, "No BackupManager service available");
                    }
                    else {
                        // Setting the trigger to Long.MAX_VALUE stops later broadcasts from
                        // calling backupNow again until requestBackupTime or
                        // initRequestGeneratorLocked sets it back to 0.
                        mBackupScheduler.setTriggerTimeMillis(Long.MAX_VALUE);
                        getBackupManager().backupNow();
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Error triggering backup", e);
                }
            }
        }
    };

    /**
     * Issue the given request, gathering the response data.
     *
     * Precondition:  the caller must hold the lock on the mBinderInterface instance
     */
    private ProtoBuf sendRequestLocked(ProtoBuf request, OperationScheduler scheduler)
            throws IOException {
        // The check is on mBinderInterface, not on the service. Callers inside the transport hold
        // that lock through their synchronized methods.
        if (!Thread.holdsLock(mBinderInterface)) {
            throw new IllegalStateException("lock not held");
        }

        final AccountManager accountManager = AccountManager.get(this);

        // We currently allow one auth error before backing off for a long time
        boolean hadOneAuthError = false;
        // The loop repeats only after a first auth error or a short network wait. Every other path
        // returns or throws.
        while (true) {
            // Make sure we're allowed to be online right now
            Account backupAccount = validateAndGetBackupAccount();
            long now = System.currentTimeMillis();
            if (scheduler.getNextTimeMillis(mSchedulerOptions) > now) {
                throw new IOException("Not ready to send network request: " + scheduler);
            }

            try {
                if (backupAccount == null) {
                    // Thrown inside the try so the handler below sets the one-week moratorium.
                    throw new MissingAccountsException("Backup account is not defined");
                }
                // Set up the fields in the request that go beyond what the
                // request generator knows about
                if (!request.has(TAG_AUTH_TOKEN)) {
                    // With notifyAuthFailures true, AccountManager posts its own notification when
                    // the user must act and returns null. Its OperationCanceledException and
                    // AuthenticatorException are AccountsExceptions and lead to the 12-hour
                    // backoff. Its IOException goes to the network-retry handler.
                    String ticket = accountManager.blockingGetAuthToken(
                            backupAccount, "android", true /* notifyAuthFailures */);
                    if (ticket == null) {
                        throw new AccountsException("No auth token available");
                    }
                    request.setString(TAG_AUTH_TOKEN, ticket);
                }
                if (!request.has(TAG_ANDROID_ID)) {
                    // Get the device ID the server uses to track us
                    long androidId = Gservices.getLong(getContentResolver(), "android_id", 0);
                    // An android_id of 0 means no device ID is available. The request is refused
                    // with an AccountsException, which sets the 12-hour backoff.
                    if (androidId != 0) {
                        request.setLong(TAG_ANDROID_ID, androidId);
                    }
                    else {
                        // Without the android_id we cannot perform any backup operation
                        throw new AccountsException("No Android ID available");
                    }
                }

                // Pack up the current request
                byte[] postBody = request.toByteArray();

                // Set up the POST
                HttpPost post = new HttpPost("https://android.clients.google.com/backup");
                post.setEntity(new ByteArrayEntity(postBody));

                // Send the request, read the response and parse it back
                HttpResponse resp = mHttpClient.execute(post);
                HttpEntity entity = resp.getEntity();

                // Look for a backoff header on a 503 response
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    Header retryAfter = resp.getFirstHeader("Retry-After");
                    if (retryAfter != null) {
                        if (!scheduler.setMoratoriumTimeHttp(retryAfter.getValue())) {
                            Log.e(TAG, "Invalid Retry-After date: " + retryAfter.getValue());
                        }
                    }
                }

                // If it's not a "200 OK" response, report it as a failure by failing
                if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    if (entity != null) {
                        // Consuming the body releases the connection before the failure is thrown.
                        entity.consumeContent();
                    }
                    throw new IOException("Server rejected backup: " + resp.getStatusLine());
                } else if (entity == null) {
                    throw new IOException("Missing response body");
                }

                // Ahh, successful response... parse it and return
                ProtoBuf response = BackupRequestGenerator.parseResponse(entity.getContent());
                // Success clears the scheduler's error backoff, but only after the response has
                // been parsed.
                scheduler.onSuccess();
                return response;
            } catch (MissingAccountsException ae) {
                // Backup account missing; set a moratorium to avoid busy-waiting on backup
                now = System.currentTimeMillis();
                // The moratorium is one week: now plus 604,800,000 ms.
                long later = now + MINIMUM_PERIOD;
                scheduler.setMoratoriumTimeMillis(later);
                Log.w(TAG, "Backup account missing, trying again later");
                IOException ioe = new IOException("Can't get Backup account");
                ioe.initCause(ae);
                throw ioe;
            } catch (AccountsException ae) {
                // No credentials available; back off for a long retry interval
                now = System.currentTimeMillis();
                // Missing credentials or android ID block this scheduler for 12 hours (43,200,000
                // ms).
                long backoff = now + AUTH_FAILURE_PERIOD;
                scheduler.setMoratoriumTimeMillis(backoff);
                IOException ioe = new IOException("Can't get credentials");
                ioe.initCause(ae);
                throw ioe;
            } catch (BackupRequestGenerator.AuthException autherr) {
                // Force a new auth token just in case, and then try again --
                // but only hit a retry loop of this depth once.
                if (request.has(TAG_AUTH_TOKEN)) {
                    String ticket = request.getString(TAG_AUTH_TOKEN);
                    accountManager.invalidateAuthToken("com.google", ticket);
                    request.remove(TAG_AUTH_TOKEN, 0);
                }
                if (hadOneAuthError) {
                    // One retry is all we're willing to do
                    now = System.currentTimeMillis();
                    long backoff = now + AUTH_FAILURE_PERIOD;
                    scheduler.setMoratoriumTimeMillis(backoff);
                    IOException ioe = new IOException("Repeated authentication failure");
                    ioe.initCause(autherr);
                    throw ioe;
                }
                hadOneAuthError = true;
                Log.w(TAG, "Authentication error, trying again after invalidating auth token");
                // Loop.  If something should stop us, we throw an exception to echo through.
            } catch (BackupRequestGenerator.UninitializedDeviceException uie) {
                // Done retrying; let the caller know
                throw uie;
            } catch (BackupRequestGenerator.PolicyException pe) {
                // Done retrying; just bail out
                throw pe;
            } catch (IOException ie) {
                // onTransientError raises the scheduler's backoff, and the wait is read back from
                // the scheduler. For example, a next time 10 s away sleeps 10,000 ms and then
                // retries. One 45 s away is over the 30 s limit, so the error is rethrown. The
                // sleep happens while the transport lock is held, so other transport calls wait.
                // An interrupt ends the call with an IllegalStateException.
                scheduler.onTransientError();
                now = System.currentTimeMillis();
                long nextTime = scheduler.getNextTimeMillis(mSchedulerOptions);
                long delay = nextTime - now;
                if (delay > 30 * 1000) {
                    // We would wait too long to be useful, just give up
                    throw ie;
                }
                Log.w(TAG, "Network error - waiting " + delay + "ms to retry: " + ie);
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the binder of the single transport object, whose methods run
        // synchronized on that object.
        return mBinderInterface.getBinder();
    }
    
    @Override
    public void onCreate() {
        // A second onCreate only logs. The static reference then points to the new instance.
        if (sTransportService != null) {
            Log.e(TAG, "Service instance recreated!");
        }
        sTransportService = this;

        // Initialize the services that we use
        mHttpClient = new GoogleHttpClient(this, "Android-Backup/1.0", false);
        mSchedulerOptions = new OperationScheduler.Options();

        // Initialize all our shared preferences
        String prefsName = PREF_NS + "backupScheduler";
        // Each scheduler keeps its backoff and moratorium state in its own preferences file, so
        // that state survives a restart of the service.
        mBackupScheduler = new OperationScheduler(getSharedPreferences(prefsName,
                Context.MODE_PRIVATE));
        prefsName = PREF_NS + "restoreScheduler";
        mRestoreScheduler = new OperationScheduler(getSharedPreferences(prefsName,
                Context.MODE_PRIVATE));
        prefsName = PREF_NS + "abortScheduler";
        mAbortScheduler = new OperationScheduler(getSharedPreferences(prefsName,
                Context.MODE_PRIVATE));

        // Set up listeners for all network changes that we need to know about.
        registerReceiver(mBroadcastReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mBroadcastReceiver,
            new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        registerReceiver(mBroadcastReceiver,
            new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));

        mObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,
                new SyncStatusObserver() {
                    @Override
                    public void onStatusChanged(int which) {
                        // The empty Intent has no action, so only the network and sync part of the
                        // receiver runs. Moratoriums are not cleared and the account is not
                        // checked.
                        mBroadcastReceiver.onReceive(BackupTransportService.this, new Intent());
                    }
        });
        // Evaluate the account and network state once the main looper runs
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                // Because it is posted, this first check runs after onCreate has set
                // mNotificationManager and mBackupAccountPreferences, which
                // validateAndGetBackupAccount needs. It also clears the moratoriums at startup.
                mBroadcastReceiver.onReceive(BackupTransportService.this,
                        new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            }
        });

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mBackupAccountPreferences = getSharedPreferences(
                PREF_NS + "backupAccount", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the account-setting action saves an account, and only when the extra is present.
        if ("com.google.android.backup.SetBackupAccount".equals(intent.getAction())) {
            Account backupAccount = intent.getParcelableExtra("backupAccount");
            if (backupAccount != null) {
                saveBackupAccount(backupAccount);
            }
        }
        // Stop only for this start request
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static instance reference is left in place here.
        unregisterReceiver(mBroadcastReceiver);
        if (mObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mObserverHandle);
        }
    }

    private void setBackupAccountMissingNotified(boolean notified) {
        // apply writes in the background, and the next read in this process already sees the new
        // value.
        SharedPreferences.Editor ed = mBackupAccountPreferences.edit();
        ed.putBoolean(KEY_BACKUP_ACCOUNT_MISSING_NOTIFIED, notified);
        ed.apply();
    }

    private boolean isBackupAccountMissingNotified() {
        return mBackupAccountPreferences.getBoolean(KEY_BACKUP_ACCOUNT_MISSING_NOTIFIED, false);
    }

    private Account[] getAccounts() {
        AccountManager manager = AccountManager.get(this);
        // Only accounts of the one type passed here can be the backup account.
        return manager.getAccountsByType("com.google");
    }
 
    /**
     * Returns the stored account only if an account with the same name and type still exists, and
     * cancels the notification in that case. If the stored account is gone, its name and type are
     * removed but the expected flag stays, so later calls take the else branch and may notify.
     * Synchronized on the service, not on the transport.
     */
    private synchronized Account validateAndGetBackupAccount() {
        String name = mBackupAccountPreferences.getString(KEY_BACKUP_ACCOUNT_NAME, null);
        String type = mBackupAccountPreferences.getString(KEY_BACKUP_ACCOUNT_TYPE, null);
        if (name != null && type != null) {
            Account[] accounts = getAccounts();
            for (Account account : accounts) {
                if (type.equals(account.type) && name.equals(account.name)) {
                    cancelSetBackupAccountNotification();
                    return account;
                }
            }
            SharedPreferences.Editor ed = mBackupAccountPreferences.edit();
            ed.remove(KEY_BACKUP_ACCOUNT_NAME);
            ed.remove(KEY_BACKUP_ACCOUNT_TYPE);
            ed.apply();
            sendSetBackupAccountNotificationIfNeeded();
            return null;
        } else {
            sendSetBackupAccountNotificationIfNeeded();
            return null;
        }
    }

    private synchronized void saveBackupAccount(Account account) {
        if (account == null) {
            throw new IllegalArgumentException("Backup account should be not null");
        }
        // Resetting the notified flag lets a later disappearance of this account post the
        // notification again. Setting the expected flag turns that notification on at all.
        SharedPreferences.Editor ed = mBackupAccountPreferences.edit();
        ed.putString(KEY_BACKUP_ACCOUNT_NAME, account.name);
        ed.putString(KEY_BACKUP_ACCOUNT_TYPE, account.type);
        ed.putBoolean(KEY_BACKUP_ACCOUNT_EXPECTED, true);
        ed.putBoolean(KEY_BACKUP_ACCOUNT_MISSING_NOTIFIED, false);
        ed.apply();
        cancelSetBackupAccountNotification();
    }

    /**
     * The interface is cached once found. While the service lookup gives null, the cache stays
     * null and the next call looks it up again.
     */
    private synchronized IBackupManager getBackupManager() {
        if (mBackupManager == null) {
            IBinder backupManagerBinder = ServiceManager.getService("backup");
            mBackupManager = IBackupManager.Stub.asInterface(backupManagerBinder);
        }
        return mBackupManager;
    }

    private Notification newBackupAccountNotification() throws RemoteException {
        Intent intent = mBinderInterface.configurationIntent();
        // The notification opens the configuration activity. With FLAG_UPDATE_CURRENT, repeated
        // posts replace the extras of the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                EXTRA_BACKUP_ACCOUNT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification();
        notification.flags |= Notification.FLAG_HIGH_PRIORITY;
        notification.icon = android.R.drawable.stat_sys_warning;
        notification.when = System.currentTimeMillis();
        notification.tickerText = getResources().getString(
                R.string.notification_ticker_set_backup_account);
        notification.setLatestEventInfo(this,
                getResources().getString(R.string.notification_content_title_set_backup_account),
                getResources().getString(R.string.notification_content_text_set_backup_account),
                pendingIntent);
        return notification;
    }

    /**
     * Posts only when backup is on, an account was chosen at some point, and no post has been made
     * since the last save. For example, with backup on, expected true and notified false, it posts
     * and sets notified. Backup off or expected false cancels the notification instead. A failed
     * isBackupEnabled call counts as backup off.
     */
    private void sendSetBackupAccountNotificationIfNeeded() {
        boolean backupEnabled = false;
        try {
            backupEnabled = getBackupManager().isBackupEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot get BackupManager isBackupEnabled");
        }
        boolean accountExpected = mBackupAccountPreferences.getBoolean(KEY_BACKUP_ACCOUNT_EXPECTED, false);
        if (!backupEnabled || !accountExpected) {
            cancelSetBackupAccountNotification();
            return;
        }
        if (!isBackupAccountMissingNotified()) {
            try {
                Notification notification = newBackupAccountNotification();
                mNotificationManager.notify(BACKUP_ACCOUNT_NOTIFICATION_TAG, NOTIFICATION_ID, notification);
                setBackupAccountMissingNotified(true);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot send notification for setting Backup Account due to RemoteException", e);
            }
            return;
        }
    }

    private void cancelSetBackupAccountNotification() {
        // Uses the same tag and ID as notify, so it removes exactly the missing-account
        // notification.
        mNotificationManager.cancel(BACKUP_ACCOUNT_NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    /**
     * Called when accounts change so backups and restores can run at once with the new account.
     * The abort scheduler's moratorium is left as it is.
     */
    void clearMoratoriums() {
        mBackupScheduler.setMoratoriumTimeMillis(0);
        mRestoreScheduler.setMoratoriumTimeMillis(0);
    }
}

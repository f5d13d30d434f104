package com.google.android.backup;

import android.app.backup.RestoreSet;

import com.google.android.backup.proto.BackupMessageTypes;
import com.google.android.backup.proto.BackupRequest;
import com.google.android.backup.proto.BackupResponse;
import com.google.android.backup.proto.BackupSetting;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for dealing with the process of restoring one or more apps from 
 * a restore dataset.
 */ 
public class RestoreRequestProcessor {
    /**
     * Keeps, for each package, the fingerprint from the first response that carried one; every
     * later one for the same package must match it.
     */
    private HashMap<String,Long> mFingerprints;
    /**
     * The next request to send, or null once nothing more needs to be asked.
     */
    private ProtoBuf mRequest;
    private ProtoBuf mResponse;
    /**
     * Index of the next application in mResponse to hand out; reset to 0 by each response.
     */
    private int mNextApplication;

    /**
     * Generate a device restore-list request
     */
    public static ProtoBuf makeDeviceRequest() {
        ProtoBuf req = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
        req.addNewProtoBuf(BackupRequest.GET_DEVICES);
        return req;
    }

    /**
     * Parse a response message and generate a list of Android RestoreSet objects
     * @param resp The proto buffer containing the server's device response message
     * @return An array of RestoreSet objects, one per device in the response
     */
    public static RestoreSet[] processDeviceResponse(ProtoBuf resp) {
        // One RestoreSet per device entry; an empty response gives an empty array. A device
        // without a name is shown as "generic".
        RestoreSet[] available = new RestoreSet[resp.getCount(BackupResponse.DEVICE)];
        for (int i = 0; i < available.length; i++) {
            ProtoBuf dev = resp.getProtoBuf(BackupResponse.DEVICE, i);
            String name = dev.has(BackupResponse.DEVICE_DEVICE_NAME)
                    ? dev.getString(BackupResponse.DEVICE_DEVICE_NAME) : "generic";
            available[i] = new RestoreSet(name, "device",
                    dev.getLong(BackupResponse.DEVICE_ANDROID_ID));
        }
        return available;
    }

    /**
     * Create a restore-list processor.
     * @param androidId The device's ANDROID_ID value
     * @param applications List of application packages that are available to restore
     * @param responseSize The maximum buffer size the server can return in a single
     *   response message; used for deciding how to paginate when requesting data
     */
    /* package */ RestoreRequestProcessor(long androidId, String[] applications,
            int responseSize) {
        // With no applications, nextRequest() is null immediately and no data is ever returned.
        if (applications.length == 0) {
            mRequest = null;            // There's no work we can do here
        } else {
            mRequest = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
            mRequest.setLong(BackupRequest.ANDROID_ID, androidId);
            mRequest.setInt(BackupRequest.MAX_RESPONSE_SIZE, responseSize);

            for (int i = 0; i < applications.length; i++) {
                ProtoBuf application = mRequest.addNewProtoBuf(BackupRequest.APPLICATION);
                application.setString(BackupRequest.APPLICATION_ID, applications[i]);
                application.addNewProtoBuf(BackupRequest.APPLICATION_GET_SETTINGS);
            }
        }
        mResponse = null;
        mNextApplication = -1;
        mFingerprints = new HashMap<String,Long>();
    }

    /**
     * Get the next request to be sent to the server to fill the caller's
     * specification.
     * @return null if no further requests need to be issued, otherwise the
     *   ProtoBuf to be sent to the server
     */
    public ProtoBuf nextRequest() {
        // Returns the same request until handleResponse() replaces it.
        return mRequest;
    }

    /**
     * Receive the server's next response to this restore request
     * @param resp The data returned by the server
     */
    public void handleResponse(ProtoBuf resp) throws IOException {
        // The new response replaces the previous one, which must already be fully consumed through
        // getApplicationData().
        mResponse = resp;
        mNextApplication = 0;

        // Build a follow-up request for every application whose response
        // indicates that more data is available.
        ProtoBuf newRequest = null;
        int count = mResponse.getCount(BackupResponse.APPLICATION);
        for (int i = 0; i < count; i++) {
            ProtoBuf application = mResponse.getProtoBuf(BackupResponse.APPLICATION, i);
            String packageName = application.getString(BackupResponse.APPLICATION_ID);

            // Make sure that the application's data has not been changed out
            // from under us -- it hasn't if the fingerprints remain the same.
            if (application.has(BackupResponse.APPLICATION_FINGERPRINT)) {
                long fingerprint = application.getLong(BackupResponse.APPLICATION_FINGERPRINT);
                Long previous = mFingerprints.get(packageName);
                if (previous == null) {
                    // First time for this package
                    mFingerprints.put(packageName, fingerprint);
                } else if (!previous.equals(fingerprint)) {
                    // Fingerprint of the next dataset didn't match the first.
                    throw new IOException("Application " + packageName +
                            ": Fingerprint changed from " + previous + " to " + fingerprint);
                }
            }

            int status = application.getInt(BackupResponse.APPLICATION_CODE);

            // Status 3: more data is available for this application
            if (status == BackupResponse.RESPONSE_CODE_RESPONSE_SIZE_EXCEEDED) {
                // Ongoing app dataset; start a new request if we haven't already built one
                if (newRequest == null) {
                    newRequest = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
                    // Follow-ups reuse the ID and response size of the request just answered.
                    newRequest.setLong(BackupRequest.ANDROID_ID,
                                   mRequest.getLong(BackupRequest.ANDROID_ID));
                    newRequest.setInt(BackupRequest.MAX_RESPONSE_SIZE,
                                   mRequest.getInt(BackupRequest.MAX_RESPONSE_SIZE));
                }

                // Generate the request to get the next window of data
                ProtoBuf newApplication = newRequest.addNewProtoBuf(BackupRequest.APPLICATION);
                newApplication.setString(BackupRequest.APPLICATION_ID, packageName);
                ProtoBuf nextSetting = newApplication.addNewProtoBuf(
                        BackupRequest.APPLICATION_GET_SETTINGS);

                // Ask for the keys after the last one received: the pattern is
                // the last key followed by a space.
                int keyCount = application.getCount(BackupResponse.APPLICATION_VALUES);
                if (keyCount > 0) {
                    ProtoBuf lastKeyBuf = application.getProtoBuf(BackupResponse.APPLICATION_VALUES,
                            keyCount - 1);
                    String lastKey = lastKeyBuf.getString(BackupSetting.KEY);
                    // For example, a last key of "pref_b" gives the pattern "pref_b ".
                    String startKey = lastKey + " ";
                    nextSetting.setString(BackupRequest.APPLICATION_GET_SETTINGS_START_KEY,
                            startKey);
                }
            }
        }

        // Null when no application reported more data, which ends the request loop in the
        // transport.
        mRequest = newRequest;
    }

    /**
     * Get the key/value restore data for the next application in the restore batch,
     * if any.
     * @param outBuffer A map of String keys to byte array values, to be filled in with said
     *   values.
     * @return The name of the application for whom values are being passed, or null if no
     *   application data remains to be processed.
     */
    public String getApplicationData(Map<String,byte[]> outBuffer) {
        // If mResponse == null there is nothing to do here
        if (mResponse != null) {
            ProtoBuf application;
            int settingCount;
            // Applications without any settings are skipped. Null is returned once the response is
            // exhausted.
            do {
                if (mNextApplication >= mResponse.getCount(BackupResponse.APPLICATION)) {
                    return null;
                }
                application = mResponse.getProtoBuf(BackupResponse.APPLICATION, mNextApplication++);

                // We only return applications with some data content
                settingCount = application.getCount(BackupResponse.APPLICATION_VALUES);
            } while (settingCount == 0);

            for (int i = 0; i < settingCount; i++) {
                ProtoBuf setting = application.getProtoBuf(BackupResponse.APPLICATION_VALUES, i);
                String key = setting.getString(BackupSetting.KEY);

                // Discard any keys starting "_tmp_", which are in-flight
                // data writes in the middle of a current transaction.
                if (key.startsWith("_tmp_")) continue;
                if (setting.has(BackupSetting.VALUE)) {
                    byte[] value = setting.getBytes(BackupSetting.VALUE);
                    outBuffer.put(key, value);
                } else {
                    // Deletions are presented as keys without any value
                    outBuffer.put(key, null);
                }
            }
            return application.getString(BackupResponse.APPLICATION_ID);
        }

        return null;
    }
}

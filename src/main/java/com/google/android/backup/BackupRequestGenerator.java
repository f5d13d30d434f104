package com.google.android.backup;

import android.util.Log;

import com.google.android.backup.proto.BackupMessageTypes;
import com.google.android.backup.proto.BackupRequest;
import com.google.android.backup.proto.BackupResponse;
import com.google.android.backup.proto.BackupSetting;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Builds the requests of one backup pass. Values go out as updates of in-flight "_tmp_" keys in
 * the partial requests, and the final request moves them into place together with the deletions,
 * so a pass that fails midway leaves the stored data as it was.
 */
public class BackupRequestGenerator {
    private static final String TAG = "BackupRequestGenerator";

    /** The server refused the auth token. */
    public static class AuthException extends IOException {
        public AuthException(String s) {
            super(s);
        }
    }

    /** The server holds no initialized data for this device. */
    public static class UninitializedDeviceException extends IOException {
        public UninitializedDeviceException(String s) {
            super(s);
        }
    }

    /** The server's policy, such as its quota, rejected the data. */
    public static class PolicyException extends IOException {
        public PolicyException(String s) {
            super(s);
        }
    }

    /** The settings of one application in this pass. */
    public class Application {
        private final String mPackageName;
        // The application's part of mRequest, made again for each new request
        private ProtoBuf mGroup;
        private ProtoBuf mGroupRequest;
        // Keys written under in-flight keys, and keys whose stored value goes, at the end
        private final ArrayList<String> mWritten = new ArrayList<String>();
        private final ArrayList<String> mDeleted = new ArrayList<String>();

        private Application(String packageName) {
            mPackageName = packageName;
        }

        /** Stores the value under the key when the pass finishes. */
        public void updateSetting(String key, byte[] value) {
            ProtoBuf setting = group().addNewProtoBuf(BackupRequest.APPLICATION_UPDATE_SETTING);
            setting.setString(BackupSetting.KEY, mTmpPrefix + key);
            setting.setBytes(BackupSetting.VALUE, value);
            mSize += key.length() + value.length;
            mWritten.add(key);
        }

        /** Deletes the key's stored value, whole or in pieces, when the pass finishes. */
        public void deleteSetting(String key) {
            mDeleted.add(key);
        }

        /** Deletes every setting whose key starts with the prefix, with the next request. */
        public void deleteAll(String prefix) {
            group().addNewProtoBuf(BackupRequest.APPLICATION_DELETE_SETTING)
                    .setString(BackupRequest.APPLICATION_DELETE_SETTING_PREFIX_KEY, prefix);
        }

        private ProtoBuf group() {
            if (mGroupRequest != mRequest) {
                mGroupRequest = mRequest;
                mGroup = mRequest.addNewProtoBuf(BackupRequest.APPLICATION);
                mGroup.setString(BackupRequest.APPLICATION_ID, mPackageName);
            }
            return mGroup;
        }

        // The server deletes before it updates, and updates before it moves.
        private void finish() {
            for (String key : mDeleted) {
                deleteAll(key + BackupDataFragmenter.PIECE_SEPARATOR);
                // An update without a value deletes the key
                group().addNewProtoBuf(BackupRequest.APPLICATION_UPDATE_SETTING)
                        .setString(BackupSetting.KEY, key);
            }
            for (String key : mWritten) {
                ProtoBuf move = group().addNewProtoBuf(BackupRequest.APPLICATION_MOVE_SETTING);
                move.setString(BackupRequest.APPLICATION_MOVE_SETTING_SOURCE_KEY, mTmpPrefix + key);
                move.setString(BackupRequest.APPLICATION_MOVE_SETTING_DESTINATION_KEY, key);
            }
            mDeleted.clear();
            mWritten.clear();
        }
    }

    private final String mTmpPrefix;
    private final LinkedHashMap<String, Application> mApplications =
            new LinkedHashMap<String, Application>();
    private ProtoBuf mRequest;
    private int mSize;
    private boolean mInitializeDevice;

    /** The pass's start time names its in-flight keys. */
    public BackupRequestGenerator(long passTimeMillis) {
        mTmpPrefix = "_tmp_" + passTimeMillis + "_";
        mRequest = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
    }

    /** Makes the next request clear this device's data and mark it initialized. */
    public void initializeDevice() {
        mInitializeDevice = true;
    }

    /** The application's settings in this pass; the protocol carries no API key. */
    public Application getApplication(String packageName, String apiKey) {
        Application application = mApplications.get(packageName);
        if (application == null) {
            application = new Application(packageName);
            mApplications.put(packageName, application);
        }
        return application;
    }

    /** Bytes of keys and values in the request being built. */
    public int approximateSize() {
        return mSize;
    }

    public ProtoBuf makePartialRequest() {
        ProtoBuf request = mRequest;
        if (mInitializeDevice) {
            request.addNewProtoBuf(BackupRequest.CLEAR_DEVICE)
                    .setBool(BackupRequest.CLEAR_DEVICE_INITIALIZE, true);
            mInitializeDevice = false;
        }
        mRequest = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
        mSize = 0;
        return request;
    }

    public ProtoBuf makeFinalRequest() {
        for (Application application : mApplications.values()) {
            application.finish();
        }
        return makePartialRequest();
    }

    /** Deletes the in-flight keys of the pass and drops all that it still meant to send. */
    public ProtoBuf makeAbortRequest() {
        mRequest = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
        for (Application application : mApplications.values()) {
            application.mWritten.clear();
            application.mDeleted.clear();
            application.deleteAll(mTmpPrefix);
        }
        return makePartialRequest();
    }

    public static ProtoBuf parseResponse(InputStream in) throws IOException {
        ProtoBuf response = new ProtoBuf(BackupMessageTypes.BACKUP_RESPONSE).parse(in);
        if (response.has(BackupResponse.AUTH_CODE)) {
            int code = response.getInt(BackupResponse.AUTH_CODE);
            if (code == BackupResponse.RESPONSE_CODE_AUTH_TOKEN_EXPIRED
                    || code == BackupResponse.RESPONSE_CODE_AUTH_TOKEN_INVALID) {
                throw new AuthException("Auth token refused, code " + code);
            }
        }
        for (int i = 0; i < response.getCount(BackupResponse.APPLICATION); i++) {
            ProtoBuf application = response.getProtoBuf(BackupResponse.APPLICATION, i);
            if (!application.has(BackupResponse.APPLICATION_CODE)) {
                continue;
            }
            int code = application.getInt(BackupResponse.APPLICATION_CODE);
            String message = application.getString(BackupResponse.APPLICATION_ID) + ": code " + code;
            if (code == BackupResponse.RESPONSE_CODE_DATA_NOT_INITIALIZED) {
                throw new UninitializedDeviceException(message);
            } else if (code == BackupResponse.RESPONSE_CODE_SIZE_QUOTA_EXCEEDED) {
                throw new PolicyException(message);
            } else if (code == BackupResponse.RESPONSE_CODE_MOVE_SOURCE_MISSING) {
                Log.w(TAG, "In-flight data missing on the server: " + message);
            }
        }
        return response;
    }
}

/*
 * Names the integer identifiers for a backup response. The first group gives response codes from 0
 * for success through 6, then identifiers 7 to 13 for device entries, an auth code and an
 * application fingerprint.
 */
package com.google.android.backup.proto;

public interface BackupResponse {
    public static final int RESPONSE_CODE_SUCCESS = 0;
    public static final int RESPONSE_CODE_SIZE_QUOTA_EXCEEDED = 1;
    public static final int RESPONSE_CODE_MOVE_SOURCE_MISSING = 2;
    public static final int RESPONSE_CODE_RESPONSE_SIZE_EXCEEDED = 3;
    public static final int RESPONSE_CODE_AUTH_TOKEN_EXPIRED = 4;
    public static final int RESPONSE_CODE_AUTH_TOKEN_INVALID = 5;
    public static final int RESPONSE_CODE_DATA_NOT_INITIALIZED = 6;
    public static final int DEVICE = 7;
    public static final int DEVICE_ANDROID_ID = 8;
    public static final int DEVICE_LAST_UPDATE_EPOCH = 9;
    public static final int DEVICE_REGISTRATION_EPOCH = 10;
    public static final int AUTH_CODE = 11;
    public static final int APPLICATION_FINGERPRINT = 12;
    public static final int DEVICE_DEVICE_NAME = 13;

    /**
     * This group restarts at 1, so its values coincide with the first group's; it covers backoff
     * seconds and an application's id, values, code and error message.
     */
    public static final int BACKOFF_SEC = 1;
    public static final int APPLICATION = 2;
    public static final int APPLICATION_ID = 3;
    public static final int APPLICATION_VALUES = 4;
    public static final int APPLICATION_CODE = 5;
    public static final int APPLICATION_ERROR_MESSAGE = 6;
}

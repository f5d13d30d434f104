/*
 * Names the integer identifiers 1 to 19 for the parts of a backup request. They cover device and
 * application ids, setting operations (get from a start key, update, move between source and
 * destination keys, and delete with an except or prefix key), device listing, the auth token, the
 * response size limit, logging, device clearing and protocol version.
 */
package com.google.android.backup.proto;

public interface BackupRequest {
    public static final int ANDROID_ID = 1;
    public static final int APPLICATION = 2;
    public static final int APPLICATION_ID = 3;
    public static final int APPLICATION_GET_SETTINGS = 4;
    public static final int APPLICATION_GET_SETTINGS_START_KEY = 5;
    public static final int APPLICATION_UPDATE_SETTING = 6;
    public static final int APPLICATION_MOVE_SETTING = 7;
    public static final int APPLICATION_MOVE_SETTING_SOURCE_KEY = 8;
    public static final int APPLICATION_MOVE_SETTING_DESTINATION_KEY = 9;
    public static final int APPLICATION_DELETE_SETTING = 10;
    public static final int APPLICATION_DELETE_SETTING_EXCEPT_KEY = 11;
    public static final int APPLICATION_DELETE_SETTING_PREFIX_KEY = 12;
    public static final int GET_DEVICES = 13;
    public static final int AUTH_TOKEN = 14;
    public static final int MAX_RESPONSE_SIZE = 15;
    public static final int LOGGING_ID = 16;
    public static final int CLEAR_DEVICE = 17;
    public static final int CLEAR_DEVICE_INITIALIZE = 18;
    public static final int PROTOCOL_VERSION = 19;
}

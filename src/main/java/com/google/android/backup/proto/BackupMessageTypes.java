/*
 * The protocol buffer message types of the backup requests and responses and of their parts,
 * declared with the field tags of BackupRequest, BackupResponse and BackupSetting. The parts of a
 * request or response are groups, except for the settings, which are BackupSetting messages.
 */
package com.google.android.backup.proto;

import com.google.common.io.protocol.ProtoBufType;

/**
 * Static fields are initialized in textual order, so each message type that a later one nests
 * (BACKUP_SETTING, APPLICATION_REQUEST, APPLICATION_RESPONSE) is declared above the type that uses
 * it.
 */
public class BackupMessageTypes {
    /**
     * Short aliases for the ProtoBufType element kinds, so that each addElement call below reads
     * as kind, tag, nested type; the nested type is null for plain values.
     */
    private static final int INT = ProtoBufType.TYPE_INT;
    private static final int DATA = ProtoBufType.TYPE_DATA;
    private static final int GROUP = ProtoBufType.TYPE_GROUP;
    private static final int MESSAGE = ProtoBufType.TYPE_MESSAGE;

    /**
     * A setting is a key and a value, both raw bytes; the same type carries the updates in a
     * request and the values in a response.
     */
    public static final ProtoBufType BACKUP_SETTING = new ProtoBufType()
            .addElement(DATA, BackupSetting.KEY, null)
            .addElement(DATA, BackupSetting.VALUE, null);

    /**
     * One application's part of a request. BackupRequestGenerator fills in the ID, the settings
     * updates (an update with no value deletes its key), the moves from source to destination key
     * and the prefix deletions; the listing from a start key and the delete-all-except-a-key form
     * are also declared.
     */
    public static final ProtoBufType APPLICATION_REQUEST = new ProtoBufType()
            .addElement(DATA, BackupRequest.APPLICATION_ID, null)
            .addElement(GROUP, BackupRequest.APPLICATION_GET_SETTINGS, new ProtoBufType()
                    .addElement(DATA, BackupRequest.APPLICATION_GET_SETTINGS_START_KEY, null))
            .addElement(MESSAGE, BackupRequest.APPLICATION_UPDATE_SETTING, BACKUP_SETTING)
            .addElement(GROUP, BackupRequest.APPLICATION_MOVE_SETTING, new ProtoBufType()
                    .addElement(DATA, BackupRequest.APPLICATION_MOVE_SETTING_SOURCE_KEY, null)
                    .addElement(DATA, BackupRequest.APPLICATION_MOVE_SETTING_DESTINATION_KEY, null))
            .addElement(GROUP, BackupRequest.APPLICATION_DELETE_SETTING, new ProtoBufType()
                    .addElement(DATA, BackupRequest.APPLICATION_DELETE_SETTING_EXCEPT_KEY, null)
                    .addElement(DATA, BackupRequest.APPLICATION_DELETE_SETTING_PREFIX_KEY, null));

    /**
     * The top-level request. Applications may repeat, one group each; makePartialRequest adds
     * CLEAR_DEVICE with its initialize flag when the device is to be initialized.
     */
    public static final ProtoBufType BACKUP_REQUEST = new ProtoBufType()
            .addElement(INT, BackupRequest.ANDROID_ID, null)
            .addElement(GROUP, BackupRequest.APPLICATION, APPLICATION_REQUEST)
            .addElement(GROUP, BackupRequest.GET_DEVICES, new ProtoBufType())
            .addElement(DATA, BackupRequest.AUTH_TOKEN, null)
            .addElement(INT, BackupRequest.MAX_RESPONSE_SIZE, null)
            .addElement(GROUP, BackupRequest.CLEAR_DEVICE, new ProtoBufType()
                    .addElement(INT, BackupRequest.CLEAR_DEVICE_INITIALIZE, null))
            .addElement(INT, BackupRequest.PROTOCOL_VERSION, null);

    /**
     * One application's part of a response: its ID, the stored values as settings, and a result
     * code with an error message. parseResponse reads the code and ID to choose the exception it
     * throws.
     */
    public static final ProtoBufType APPLICATION_RESPONSE = new ProtoBufType()
            .addElement(DATA, BackupResponse.APPLICATION_ID, null)
            .addElement(MESSAGE, BackupResponse.APPLICATION_VALUES, BACKUP_SETTING)
            .addElement(INT, BackupResponse.APPLICATION_CODE, null)
            .addElement(DATA, BackupResponse.APPLICATION_ERROR_MESSAGE, null)
            .addElement(INT, BackupResponse.APPLICATION_FINGERPRINT, null);

    /**
     * The top-level response. parseResponse checks AUTH_CODE for an expired or invalid token
     * before it looks at any application group; the device groups describe this account's devices.
     */
    public static final ProtoBufType BACKUP_RESPONSE = new ProtoBufType()
            .addElement(INT, BackupResponse.BACKOFF_SEC, null)
            .addElement(GROUP, BackupResponse.APPLICATION, APPLICATION_RESPONSE)
            .addElement(GROUP, BackupResponse.DEVICE, new ProtoBufType()
                    .addElement(INT, BackupResponse.DEVICE_ANDROID_ID, null)
                    .addElement(INT, BackupResponse.DEVICE_LAST_UPDATE_EPOCH, null)
                    .addElement(INT, BackupResponse.DEVICE_REGISTRATION_EPOCH, null)
                    .addElement(DATA, BackupResponse.DEVICE_DEVICE_NAME, null))
            .addElement(INT, BackupResponse.AUTH_CODE, null);
}

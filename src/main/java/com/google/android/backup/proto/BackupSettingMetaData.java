/*
 * Identifiers 1 and 2 for a setting's size and fingerprint.
 */
package com.google.android.backup.proto;

public interface BackupSettingMetaData {
    public static final int SIZE = 1;
    public static final int FINGERPRINT = 2;
}

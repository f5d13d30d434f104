/*
 * Identifiers 1 and 2 for a backup setting's key and value.
 */
package com.google.android.backup.proto;

public interface BackupSetting {
    public static final int KEY = 1;
    public static final int VALUE = 2;
}

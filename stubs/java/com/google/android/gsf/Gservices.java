/*
 * Stand-in for the outside Gservices settings store: each setting is read by name from
 * Settings.Secure through the given ContentResolver.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.provider.Settings;

public class Gservices {
    public static String getString(ContentResolver resolver, String key, String defValue) {
        String value = Settings.Secure.getString(resolver, key);
        return value == null ? defValue : value;
    }

    public static long getLong(ContentResolver resolver, String key, long defValue) {
        String value = getString(resolver, key, null);
        try {
            return value == null ? defValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}

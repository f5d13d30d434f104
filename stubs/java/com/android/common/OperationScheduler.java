/*
 * Stand-in for the outside OperationScheduler: works out when an operation may next run from a
 * trigger time, a moratorium, a backoff that doubles with each transient error since the last
 * success, and the enabled state (disabled means never). All of it is kept in the given
 * SharedPreferences, so it outlives a restart.
 */
package com.android.common;

import android.content.SharedPreferences;
import android.webkit.HttpDateTime;

public class OperationScheduler {
    private static final String KEY_TRIGGER = "triggerTimeMillis";
    private static final String KEY_MORATORIUM = "moratoriumTimeMillis";
    private static final String KEY_ERRORS = "errorCount";
    private static final String KEY_LAST_ERROR = "lastErrorTimeMillis";
    private static final String KEY_ENABLED = "enabledState";

    public static class Options {
        /** Wait after the first transient error; it doubles with each further one. */
        public long backoffMillis = 5000;
    }

    private final SharedPreferences mStorage;

    public OperationScheduler(SharedPreferences storage) {
        mStorage = storage;
    }

    /** The earliest time the operation may run; Long.MAX_VALUE while disabled. */
    public long getNextTimeMillis(Options options) {
        if (!mStorage.getBoolean(KEY_ENABLED, true)) {
            return Long.MAX_VALUE;
        }
        long time = Math.max(mStorage.getLong(KEY_TRIGGER, 0), mStorage.getLong(KEY_MORATORIUM, 0));
        int errors = mStorage.getInt(KEY_ERRORS, 0);
        if (errors > 0) {
            long backoff = options.backoffMillis << Math.min(errors - 1, 24);
            time = Math.max(time, mStorage.getLong(KEY_LAST_ERROR, 0) + backoff);
        }
        return time;
    }

    public void setTriggerTimeMillis(long millis) {
        mStorage.edit().putLong(KEY_TRIGGER, millis).apply();
    }

    public void setMoratoriumTimeMillis(long millis) {
        mStorage.edit().putLong(KEY_MORATORIUM, millis).apply();
    }

    /** Takes a Retry-After value, seconds or an HTTP date; false where it can't be read. */
    public boolean setMoratoriumTimeHttp(String retryAfter) {
        try {
            setMoratoriumTimeMillis(System.currentTimeMillis()
                    + Long.parseLong(retryAfter.trim()) * 1000);
        } catch (NumberFormatException e) {
            try {
                setMoratoriumTimeMillis(HttpDateTime.parse(retryAfter));
            } catch (IllegalArgumentException e2) {
                return false;
            }
        }
        return true;
    }

    public void setEnabledState(boolean enabled) {
        mStorage.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public void onSuccess() {
        mStorage.edit().remove(KEY_ERRORS).remove(KEY_LAST_ERROR).remove(KEY_MORATORIUM).apply();
    }

    public void onTransientError() {
        mStorage.edit().putInt(KEY_ERRORS, mStorage.getInt(KEY_ERRORS, 0) + 1)
                .putLong(KEY_LAST_ERROR, System.currentTimeMillis()).apply();
    }

    @Override
    public String toString() {
        return "OperationScheduler" + new java.util.TreeMap<String, Object>(mStorage.getAll());
    }
}

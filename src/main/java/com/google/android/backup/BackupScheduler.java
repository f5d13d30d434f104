/*
 * Works out how long a backup attempt should wait, from events reported to it. Callers report
 * network errors, server retry-after values, auth errors, success, connectivity changes and
 * account changes. getDelayMillis combines that recorded state into one delay and remembers
 * whether it was positive for wasDelayed. Every method is synchronized on the instance, so threads
 * see consistent state.
 */
package com.google.android.backup;

import android.webkit.HttpDateTime;

public class BackupScheduler {
    /**
     * Network backoff time.
     */
    private static final long NETWORK_BACKOFF_MILLIS = 5000;

    /**
     * Maximum backoff time, even if server tells us to wait longer.
     */
    private static final long MAX_BACKOFF_MILLIS = 172800000;

    /**
     * Starts false, so getDelayMillis returns the maximum delay until onNetworkStatus(true) is
     * called.
     */
    private boolean mNetworkConnected = false;
    private boolean mAuthErrorCondition = false;
    private boolean mWasDelayed = false;
    /**
     * Absolute wall-clock time in milliseconds before which the server asked not to retry; 0 means
     * no such request.
     */
    private long mRetryAfterMillis = 0;
    private long mLastErrorMillis = 0;
    /**
     * Errors counted since the last reset; each one adds five seconds of linear backoff.
     */
    private long mNetworkErrors = 0;

    public synchronized long getDelayMillis() {
        long result;
        if (mAuthErrorCondition || !mNetworkConnected) {
            result = MAX_BACKOFF_MILLIS;
        } else {
            long now = System.currentTimeMillis();
            // With 3 errors, the last at time T, this gives T + 15000; with no errors both terms
            // are 0, so the delay clamps to 0.
            long networkRetry = mLastErrorMillis + mNetworkErrors * NETWORK_BACKOFF_MILLIS;
            long serverRetry = mRetryAfterMillis;
            // The later of the two deadlines minus now, which is negative once both have passed.
            result = Math.max(networkRetry, serverRetry) - now;
            if (result < 0) {
                result = 0;
            }
            if (result > MAX_BACKOFF_MILLIS) {
                result = MAX_BACKOFF_MILLIS;
            }
        }
        // Set on every call, so wasDelayed reflects only the most recent computation.
        mWasDelayed = result > 0;
        return result;
    }

    public synchronized boolean wasDelayed() {
        return mWasDelayed;
    }

    public synchronized void onNetworkError() {
        mNetworkErrors++;
        mLastErrorMillis = System.currentTimeMillis();
    }

    public synchronized boolean onRetryAfter(String value) {
        try {
            // A numeric value counts as seconds from now: "120" gives now + 120000.
            mRetryAfterMillis = System.currentTimeMillis() + Integer.valueOf(value) * 1000L;
        } catch (NumberFormatException ex) {
            try {
                // Otherwise it is read as an HTTP date giving absolute milliseconds; if that fails
                // too, false is returned and all state stays as it was.
                mRetryAfterMillis = HttpDateTime.parse(value);
            } catch (IllegalArgumentException ex2) {
                return false;
            }
        }
        // The server's deadline replaces the accumulated network backoff.
        mNetworkErrors = 0;
        mLastErrorMillis = 0;
        return true;
    }

    public synchronized void onAuthError() {
        // Forces the maximum delay until onSuccess or onAccountsChanged clears it.
        mAuthErrorCondition = true;
    }

    public synchronized void onSuccess() {
        mAuthErrorCondition = false;
        mRetryAfterMillis = 0;
        mNetworkErrors = 0;
        mLastErrorMillis = 0;
    }

    public synchronized void onNetworkStatus(boolean connected) {
        // Only a real change of status resets the error backoff; repeated reports of the same
        // status keep it.
        if (mNetworkConnected != connected) {
            mNetworkConnected = connected;
            mNetworkErrors = 0;
            mLastErrorMillis = 0;
        }
    }

    public synchronized void onAccountsChanged() {
        mAuthErrorCondition = false;
    }
}

/*
 * Stand-in for Android's hidden android.webkit.HttpDateTime, which android-all lacks: reads an
 * HTTP date, handing on to httpclient's DateUtils.
 */
package android.webkit;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;

public final class HttpDateTime {
    /** The HTTP date in milliseconds; IllegalArgumentException where it can't be read. */
    public static long parse(String timeString) throws IllegalArgumentException {
        Date date = timeString == null ? null : DateUtils.parseDate(timeString.trim());
        if (date == null) {
            throw new IllegalArgumentException("Not an HTTP date: " + timeString);
        }
        return date.getTime();
    }
}

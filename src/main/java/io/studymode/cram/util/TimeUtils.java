package io.studymode.cram.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.studymode.cram.prefs.SharedPrefs;

public class TimeUtils {

    /**
     * Format of every last_modified string, the server's and the ones written on the device, in US
     * Pacific time, e.g. "2024-03-01 09:30:00".
     */
    private static final String LAST_MODIFIED_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String PST_TIME_ZONE = "America/Los_Angeles";

    public static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;
    public static final long REFRESH_TOKEN_LIFETIME = 14 * DAY_IN_MILLIS;

    private static long lastSystemTime;

    /**
     * The clock in milliseconds. A call within the same millisecond as the previous one gets the
     * next value, so ids made from it in a loop stay distinct.
     */
    public static synchronized String getSystemTimeInString() {
        lastSystemTime = Math.max(System.currentTimeMillis(), lastSystemTime + 1);
        return String.valueOf(lastSystemTime);
    }

    public static String getDeviceTimeStampAsStringInPST() {
        return getPstFormat().format(new Date());
    }

    /**
     * expiresIn is in seconds, as the token reply gives it.
     */
    public static long getAccessTokenExpiredTimeStamp(long expiresIn) {
        return System.currentTimeMillis() + expiresIn * 1000L;
    }

    public static long getRefreshTokenExpiredTimeStamp() {
        return System.currentTimeMillis() + REFRESH_TOKEN_LIFETIME;
    }

    /**
     * True when the server's time is later than the stored one. Times in another format are
     * compared as text: any difference counts as an update.
     */
    public static boolean isNeededUpdate(String serverTime, String localTime) {
        SimpleDateFormat format = getPstFormat();
        try {
            return format.parse(serverTime).after(format.parse(localTime));
        } catch (ParseException e) {
            return !serverTime.equals(localTime);
        }
    }

    /**
     * True once a day has passed since the last member type check (never checked counts too).
     */
    public static boolean isNeededCheckMemberType() {
        long lastCheck = SharedPrefs.getInstance().getLong(SharedPrefs.LAST_TIME_CHECK_MEMBER_TYPE, 0);
        return System.currentTimeMillis() - lastCheck > DAY_IN_MILLIS;
    }

    private static SimpleDateFormat getPstFormat() {
        SimpleDateFormat format = new SimpleDateFormat(LAST_MODIFIED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(PST_TIME_ZONE));
        return format;
    }
}

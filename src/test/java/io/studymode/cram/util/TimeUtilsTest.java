/*
 * Tests the time checks that read SharedPrefs: the Pacific-time device stamp, whether a server
 * modified time is newer than the local one, when the access token needs a refresh, and the
 * once-a-day member-type check. setUp resets the prefs first, so no earlier check or login is
 * seen.
 */
package io.studymode.cram.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import io.studymode.cram.TestState;
import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.prefs.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void lastModifiedIsPacificTimeAndLaterServerTimeMeansUpdate() throws Exception {
        SimpleDateFormat pst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        pst.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        String device = TimeUtils.getDeviceTimeStampAsStringInPST();
        // Parsing the stamp in the Los Angeles zone lands within 5 seconds of now, so the stamp
        // uses that zone and this pattern.
        assertTrue(Math.abs(pst.parse(device).getTime() - System.currentTimeMillis()) < 5000);

        // A server time one second later than the local time asks for an update. An equal or
        // earlier server time does not.
        assertTrue(TimeUtils.isNeededUpdate("2024-03-01 09:30:01", "2024-03-01 09:30:00"));
        assertFalse(TimeUtils.isNeededUpdate("2024-03-01 09:30:00", "2024-03-01 09:30:00"));
        assertFalse(TimeUtils.isNeededUpdate("2024-02-29 23:59:59", "2024-03-01 09:30:00"));
        // another format is compared as text
        assertTrue(TimeUtils.isNeededUpdate("v2", "v1"));
        // Equal text does not ask for an update.
        assertFalse(TimeUtils.isNeededUpdate("v1", "v1"));
    }

    @Test
    public void tokenExpiryDecidesTheRefresh() {
        AuthLoginResponse login = new AuthLoginResponse();
        login.access_token = "a";
        login.refresh_token = "r";
        login.user_id = "1";
        login.expires_in = 3600; // seconds
        SharedPrefs.getInstance().setAuthLoginResponse(login);
        // With an hour left the token is well outside the refresh margin.
        assertFalse(HttpConnection.isNewAccessTokenNeeded());

        login.expires_in = 30; // within the minute kept in hand
        SharedPrefs.getInstance().setAuthLoginResponse(login);
        assertTrue(HttpConnection.isNewAccessTokenNeeded());

        // The refresh-token expiry is stored by setAuthLoginResponse and lies more than 13 days
        // ahead.
        long refreshExpiry = SharedPrefs.getInstance().getLong(SharedPrefs.REFRESH_TOKEN_EXPIRED_TIME, 0);
        assertTrue(refreshExpiry > System.currentTimeMillis() + 13 * TimeUtils.DAY_IN_MILLIS);
    }

    @Test
    public void memberTypeIsCheckedOncePerDay() {
        // After the reset no check time is stored, so the check is due.
        assertTrue(TimeUtils.isNeededCheckMemberType());
        SharedPrefs.getInstance().putLong(SharedPrefs.LAST_TIME_CHECK_MEMBER_TYPE, System.currentTimeMillis());
        assertFalse(TimeUtils.isNeededCheckMemberType());
        // A stamp one day and one second old makes the check due again.
        SharedPrefs.getInstance().putLong(SharedPrefs.LAST_TIME_CHECK_MEMBER_TYPE,
                System.currentTimeMillis() - TimeUtils.DAY_IN_MILLIS - 1000);
        assertTrue(TimeUtils.isNeededCheckMemberType());
        SharedPrefs.getInstance().putLong(SharedPrefs.LAST_TIME_CHECK_MEMBER_TYPE, System.currentTimeMillis());
        // Logging out makes the check due again even though it was just stamped.
        SharedPrefs.getInstance().handleUserLogOut(false);
        assertTrue(TimeUtils.isNeededCheckMemberType());
    }
}

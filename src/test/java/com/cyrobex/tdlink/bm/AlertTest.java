/*
 * Pairs a simulated meter, sets a 30-minute alert interval, goes live, and sends a 39.0 reading
 * while the app is in the background. It then expects the high-temperature notification, the alert
 * dialog once the app returns, and AlertService's countdown set to the full interval. The waits
 * poll AlertService's static fields, so the reading is sent only after no other alert is pending
 * and the countdown is running.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * Job 12: Settings > alert interval, and the fever alert: a live reading above the target range from the paired meter,
 * while the app is in the background, posts AlertService's notification and its dialog, shown when the user comes back;
 * the next alert then waits the chosen interval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlertTest {

    @Test
    public void highReadingInBackgroundRaisesNotificationAndDialogThenWaitsTheInterval() throws Exception {
        Host host = new Host();
        UserFlows.standInMeter(host);
        MainActivity a = UserFlows.firstStart(host);
        UserFlows.helpAway(host, a);
        UserFlows.pairScannedMeter(host, a);

        // Settings > alert: every 30 minutes, saved.
        View alert = UserFlows.openSetting(host, a, R.id.rl_alert, "FRAGMENT_SETTING_ALERT");
        UserFlows.tap(host, alert.findViewById(R.id.sw_2));
        UserFlows.saveSetting(host, a, alert);

        // The meter comes in range and is imported; the help shown after the first import is tapped away.
        UserFlows.firstConnection(host, a);
        UserFlows.liveLink(host, a);
        // AlertService's thread counts down: no alert ringing (its 10 s pause ends by reloading the interval, which
        // would undo a reading's zeroed countdown) or due, no meter error waiting to take the range alert's place.
        host.until("the alert countdown running", 30000, () -> AlertService.mBatteryEndTime < 0
                && AlertService.mDisconnectEndTime < 0 && AlertService.mPlaceEndTime < 0
                && AlertService.mMeterDisconnect != 1 && endTime() > 0 && !AlertService.mThreadPaused);

        host.toBackground();
        // The reading is sent only after the app is in the background, so the alert has to arrive
        // as a notification.
        SimulatedThermometer.sendReading(new Date(), 39.0);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String high = a.getString(R.string.alert_tm_high);
        // Any posted notification whose content text equals the alert_tm_high string is accepted.
        host.until("alert notification", 20000, () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> high.equals(String.valueOf(shadowOf(n).getContentText()))));

        host.toForeground();
        // The dialog is read straight from the service held by the activity's alert handler.
        AlertDialog shown = a.mAlertHandler.service.mAlertDialog;
        assertTrue(shown != null && shown.isShowing());
        assertTrue(shadowOf(shown).getMessage().toString().endsWith(high));
        // 30 × 60000 = 1,800,000 ms, the interval chosen with sw_2, so the next alert waits the
        // full interval.
        assertEquals(30 * 60000L, endTime());
    }

    /** AlertService's countdown length in milliseconds. */
    private static long endTime() {
        try {
            // mEndTime is private and static, so it is read by reflection with a null receiver.
            java.lang.reflect.Field f = AlertService.class.getDeclaredField("mEndTime");
            f.setAccessible(true);
            return f.getLong(null);
        } catch (ReflectiveOperationException e) {
            // A missing field is turned into an unchecked exception, so the test fails instead of
            // reading a wrong value.
            throw new RuntimeException(e);
        }
    }
}

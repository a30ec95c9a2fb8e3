package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/**
 * Job 12: Settings > alert interval, and the fever alert: a live reading above the target range from the paired meter,
 * while the app is in the background, posts AlertService's notification and its dialog, shown when the user comes back;
 * the next alert then waits the chosen interval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlertTest {

    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void highReadingInBackgroundRaisesNotificationAndDialogThenWaitsTheInterval() throws Exception {
        Host host = new Host();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SimulatedThermometer.setUp(MAC, "TD1035", "1035000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("TD1035");
        MainActivity a = host.launch();
        host.agreeToLicence();
        host.grantPermissions();
        host.enableBluetooth();
        // First-run flow: help overlay tapped away, the meter's barcode scanned, the pairing screen and settings closed.
        tap(host, dialog(a, "FRAGMENT_HELP_DIALOG").findViewById(R.id.help_root));
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_OK,
                new Intent(BarcodeHandler.SCAN_ACTION).putExtra("SCAN_RESULT", "001122334455"));
        Fragment settings = a.getRecordFrag().getSettingDlg();
        tap(host, settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").getView().findViewById(R.id.btn_back));
        host.settle(2000);
        tap(host, settings.getView().findViewById(R.id.btn_back));

        // Settings > alert: every 30 minutes, saved.
        tap(host, a.findViewById(R.id.ib_setting));
        settings = a.getRecordFrag().getSettingDlg();
        tap(host, settings.getView().findViewById(R.id.rl_alert));
        View alert = settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_ALERT").getView();
        tap(host, alert.findViewById(R.id.sw_2));
        tap(host, alert.findViewById(R.id.btn_back));
        tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        host.settle(2000);
        tap(host, settings.getView().findViewById(R.id.btn_back));

        // The meter comes in range and is imported; the help shown after the first import is tapped away.
        SimulatedThermometer.comeInRange();
        host.until("help after import", 20000, () -> a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") != null);
        tap(host, dialog(a, "FRAGMENT_HELP_DIALOG").findViewById(R.id.rl_root));
        host.until("live link to the meter", 10000, a.mBtHandler::isMeasure);
        // An alert that is ringing (e.g. the link's first notices) holds the countdown for its 10 s.
        host.until("alert countdown running", 20000, () -> !AlertService.mThreadPaused);

        host.toBackground();
        SimulatedThermometer.sendReading(new Date(), 39.0);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String high = a.getString(R.string.alert_tm_high);
        host.until("alert notification", 20000, () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> high.equals(String.valueOf(shadowOf(n).getContentText()))));

        host.toForeground();
        AlertDialog shown = a.mAlertHandler.service.mAlertDialog;
        assertTrue(shown != null && shown.isShowing());
        assertTrue(shadowOf(shown).getMessage().toString().endsWith(high));
        java.lang.reflect.Field interval = AlertService.class.getDeclaredField("mEndTime");
        interval.setAccessible(true);
        assertEquals(30 * 60000L, interval.getLong(null));
    }

    private static View dialog(MainActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void tap(Host host, View v) {
        assertTrue(v + " enabled", v.isEnabled());
        v.performClick();
        host.settle(300);
    }
}

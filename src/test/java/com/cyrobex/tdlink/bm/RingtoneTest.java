package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 13: Settings > alert sound: the ringtone picker's answer is kept and is the sound AlertService's alert plays,
 * also after the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RingtoneTest {

    @Test
    public void pickedRingtoneIsKeptAndLoadedByTheAlert() throws Exception {
        Host host = new Host();
        // A ringtone the device has.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/21");
        DataSource sound = DataSource.toDataSource(host.app, ringtone);
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity a = host.launch();
        host.agreeToLicence();
        host.grantPermissions();
        host.enableBluetooth();
        // First-run flow: the help overlay is tapped away, the barcode scanner it opens is left with Back.
        tap(host, ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"))
                .getView().findViewById(R.id.help_root));
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_CANCELED, null);
        tap(host, a.getRecordFrag().getSettingDlg().getView().findViewById(R.id.btn_back));

        tap(host, a.findViewById(R.id.ib_setting));
        Fragment settings = a.getRecordFrag().getSettingDlg();
        tap(host, settings.getView().findViewById(R.id.rl_voice));
        View voice = settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_VOICE").getView();
        tap(host, voice.findViewById(R.id.btn_voice));
        Intent picker = host.takeHostRequest(RingtoneManager.ACTION_RINGTONE_PICKER);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        host.settle(300);
        tap(host, voice.findViewById(R.id.btn_back));
        tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)); // save
        host.settle(2000);
        tap(host, settings.getView().findViewById(R.id.btn_back));
        assertEquals(sound, shadowOf(alertSound(a)).getDataSource());

        MainActivity again = host.restart();
        host.until("alert sound loaded", 5000, () -> alertSound(again) != null);
        assertEquals(sound, shadowOf(alertSound(again)).getDataSource());
    }

    private static MediaPlayer alertSound(MainActivity a) {
        try {
            java.lang.reflect.Field f = AlertService.class.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(a.mAlertHandler.service);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void tap(Host host, View v) {
        assertTrue(v + " enabled", v.isEnabled());
        v.performClick();
        host.settle(300);
    }
}

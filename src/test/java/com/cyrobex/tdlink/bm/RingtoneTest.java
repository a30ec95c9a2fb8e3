/*
 * Picks an alert sound through the voice setting and checks that it reaches the alert service's
 * media player. The ringtone URI is registered with ShadowMediaPlayer, and the picker request the
 * app sends is answered with that URI. After the setting is saved, alertSound reads AlertService's
 * private player by reflection to compare its data source, once now and once after a restart.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
        // Gives the data source a duration of 3000 ms and no preparation delay, so the player can
        // load the URI.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity a = UserFlows.firstStart(host);
        UserFlows.skipPairing(host, a);

        View voice = UserFlows.openSetting(host, a, R.id.rl_voice, "FRAGMENT_SETTING_VOICE");
        UserFlows.tap(host, voice.findViewById(R.id.btn_voice));
        Intent picker = host.takeHostRequest(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Delivered as the picker's result to the activity that started the request.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        host.settle(300);
        UserFlows.saveSetting(host, a, voice);
        // The player is loaded with the picked URI as soon as the setting is saved.
        assertEquals(sound, shadowOf(alertSound(a)).getDataSource());

        MainActivity again = host.restart();
        // Polls until the restarted activity's alert service has a player, then compares its
        // source.
        host.until("alert sound loaded", 5000, () -> alertSound(again) != null);
        assertEquals(sound, shadowOf(alertSound(again)).getDataSource());
    }

    /**
     * Reads the private mMediaPlayer of the service held by the activity's mAlertHandler.
     * Reflection failures are rethrown unchecked.
     */
    private static MediaPlayer alertSound(MainActivity a) {
        try {
            java.lang.reflect.Field f = AlertService.class.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(a.mAlertHandler.service);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.SearchMeterDialog;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    private final Host host = new Host();

    @Test
    public void hiddenButtonsResetAllDataAndActOnTheConnectedMeter() throws Exception {
        // First run: the scanned meter is paired and, in range, linked and imported.
        UserFlows.standInMeter(host);
        MainActivity a = UserFlows.linkedMeter(host);
        // One reading at the current time; the counts below expect it to be the only record.
        SimulatedThermometer.sendReading(new Date(), 37.5);
        host.settle(500);
        View main = a.getRecordFrag().getView();
        main.findViewById(R.id.ib_note).performClick();
        host.settle(300);
        View note = a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG).getView();
        EditText text = note.findViewById(R.id.et_note);
        text.requestFocus();
        text.setText("cough");
        // Saves the note; findMedicalRecordNoteCount below counts it over the whole time range.
        note.findViewById(R.id.btn_save).performClick();
        host.settle(300);
        pickPhoto(a, main);
        assertEquals(1, dataService(a).findMedicalRecordCount(false));
        assertEquals(1, dataService(a).findMedicalRecordNoteCount(0L, Long.MAX_VALUE, false));
        assertNotEquals("", SharePreferencesUtils.getValueFromSharedPreferences(a, "USER_PHOTO", ""));

        main.findViewById(R.id.ib_setting).performClick();
        host.settle(300);
        View setting = a.getRecordFrag().getSettingDlg().getView();
        // One tap on the copyright shows the hidden buttons.
        setting.findViewById(R.id.tv_copyright).performClick();
        // 2.1 s of settling, as after each meter command below, before the row's visibility is
        // checked.
        host.settle(2100);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.ll_reset).getVisibility());

        setting.findViewById(R.id.btn_fmode).performClick();
        host.settle(2100);
        // After this button, the simulated meter holds no stored readings and its interval reads
        // 5.
        assertEquals("successful", answer());
        assertEquals(0, SimulatedThermometer.getStoredCount(a.mBtHandler.getMeterCon()));
        assertEquals(5, SimulatedThermometer.getInterval());

        // A new reading gives the meter one stored record again, so the clear reports "1->0": one
        // record before and none after.
        SimulatedThermometer.sendReading(new Date(), 37.6);
        host.settle(500);
        setting.findViewById(R.id.btn_clear_meter).performClick();
        host.settle(2100);
        assertEquals("successful(1->0)", answer());
        assertEquals(0, SimulatedThermometer.getStoredCount(a.mBtHandler.getMeterCon()));

        setting.findViewById(R.id.btn_reset).performClick();
        host.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog's positive button runs the reset. Each check then reads through a
        // fresh DataService.
        host.settle(500);
        assertEquals(0, dataService(a).findMedicalRecordCount(false));
        assertEquals(0, dataService(a).findMedicalRecordNoteCount(0L, Long.MAX_VALUE, false));
        assertEquals("", SharePreferencesUtils.getValueFromSharedPreferences(a, "USER_PHOTO", ""));
        assertEquals(0, MeterPreferenceDialog.getPairedDeviceCount(a));
    }

    /** The meter's answer dialog: its message, then OK. */
    private static String answer() {
        // The latest dialog is the meter's answer. Its message is read before OK closes it, so the
        // next command's dialog becomes the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
        dialog.findViewById(R.id.btn_confirm).performClick();
        return message;
    }

    /** Taps the baby photo and picks a picture in the gallery. */
    private void pickPhoto(MainActivity a, View main) throws Exception {
        // Any 40x40 picture will do. It is written to the app's files folder and served by
        // UserFlows.Gallery.
        File png = new File(a.getFilesDir(), "baby.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserFlows.Gallery.picture = png;
        Robolectric.setupContentProvider(UserFlows.Gallery.class, MediaStore.AUTHORITY);
        main.findViewById(R.id.iv_photo).performClick();
        host.settle(300);
        host.answerFromOtherApp(host.takeHostRequest(Intent.ACTION_PICK), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Waits up to 5 s for USER_PHOTO to become non-empty, so the reset below has a photo to
        // clear.
        host.until("the photo stored", 5000, () -> !"".equals(
                SharePreferencesUtils.getValueFromSharedPreferences(a, "USER_PHOTO", "")));
    }

    /**
     * Builds a new DataService on the app's database on each call, so every count reads what is
     * stored at that moment.
     */
    private static DataService dataService(MainActivity a) {
        return new DataService(DbHelper.getDbHelper(a).openDb(), false);
    }
}

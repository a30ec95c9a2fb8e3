package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.bm.fragment.EditNoteFragment2;
import com.cyrobex.tdlink.bm.model.MedicalRecordNote;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.view.SearchMeterDialog;
import com.cyrobex.tdlink.bm.view.TMChart;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Job 6: a note added, edited and deleted from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    static final String MAC = "00:11:22:33:44:55";
    static final long MINUTE = 60000L;

    private final Host host = new Host();

    @Test
    public void noteAddedEditedAndDeletedFromMainScreen() {
        MainActivity a = firstStart(host);
        startMeasuring(host, a, new long[]{60, 30}, new double[]{37.2, 38.1});
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis() - 45 * MINUTE);

        EditNoteFragment2 editor = openEditor(a, at);
        type(editor, "Fever after bath");
        assertEquals(Arrays.asList("0;;;Fever after bath"), stored(a));
        assertEquals(Arrays.asList("0;;;Fever after bath"), charted(a));

        // The editor opened at the same minute holds the note.
        editor = openEditor(a, at);
        assertEquals("Fever after bath", ((TextView) editor.getView().findViewById(R.id.et_note)).getText().toString());
        editor.getView().findViewById(R.id.type2).performClick();
        type(editor, "Gave medicine");
        assertEquals(Arrays.asList("1;;;Gave medicine"), stored(a));
        assertEquals(Arrays.asList("1;;;Gave medicine"), charted(a));

        editor = openEditor(a, at);
        editor.getView().findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertEquals(Collections.emptyList(), stored(a));
        assertEquals(Collections.emptyList(), charted(a));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG));
    }

    /** The note button, then the date and time of the note picked in the editor. */
    private EditNoteFragment2 openEditor(MainActivity a, Calendar at) {
        tap(a.findViewById(R.id.ib_note));
        EditNoteFragment2 editor = (EditNoteFragment2) a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
        pickDateAndTime(host, editor, at);
        return editor;
    }

    static void pickDateAndTime(Host host, DialogFragment editor, Calendar at) {
        editor.getView().findViewById(R.id.tv_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        editor.getView().findViewById(R.id.tv_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
    }

    /** Types the text into the note and taps Save. */
    private void type(EditNoteFragment2 editor, String text) {
        TextView note = editor.getView().findViewById(R.id.et_note);
        note.requestFocus();
        note.setText(text);
        editor.getView().findViewById(R.id.btn_save).performClick();
        host.settle(300);
    }

    private void tap(View v) {
        assertTrue(v.isEnabled());
        v.performClick();
        host.settle(300);
    }

    static List<String> stored(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (MedicalRecordNote n : new MedicalRecordNoteDao(DbHelper.getDbHelper(a).openDb()).findMedicalRecordNoteByTime(null, null, false)) {
            out.add(n.getContent());
        }
        return out;
    }

    private static List<String> charted(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (MedicalRecordNoteVO n : ((TMChart) a.findViewById(R.id.temperatureChart)).getNotes()) {
            out.add(n.getContent());
        }
        return out;
    }

    /** First start with the stand-in meter out of range: licence, Bluetooth on, permissions allowed. */
    static MainActivity firstStart(Host host) {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SimulatedThermometer.setUp(MAC, "TD1035", "1035000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("TD1035");
        MainActivity a = host.launch();
        host.agreeToLicence();
        host.enableBluetooth();
        host.grantPermissions();
        return a;
    }

    /**
     * The first-run help tapped away and the meter paired by its barcode. Its first connection clears the newly paired
     * meter; away from the phone it then takes readings (minutes ago, degrees Celsius), which the next connection imports.
     */
    static void startMeasuring(Host host, MainActivity a, long[] minutesAgo, double[] celsius) {
        a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG").getView().findViewById(R.id.help_root).performClick();
        host.settle(300);
        pairScannedMeter(host, a);
        firstConnection(host, a);
        a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG").getView().findViewById(R.id.rl_root).performClick();
        SimulatedThermometer.leaveRange();
        long now = System.currentTimeMillis();
        for (int i = 0; i < minutesAgo.length; i++) {
            SimulatedThermometer.addStoredReading(new Date(now - minutesAgo[i] * MINUTE), celsius[i]);
        }
        host.settle(300);
        SimulatedThermometer.comeInRange();
        host.until("the readings imported", 20000, () -> host.top() == a && a.getRecordFrag().mIsMeasure
                && new DataService(DbHelper.getDbHelper(a).openDb(), false).findMedicalRecordCount(false) == minutesAgo.length);
        host.settle(1500);
    }

    /** The scanner reads the meter's barcode; the pairing screen and the settings are closed. */
    static void pairScannedMeter(Host host, MainActivity a) {
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_OK,
                new Intent(BarcodeHandler.SCAN_ACTION).putExtra("SCAN_RESULT", MAC.replace(":", "")));
        a.getRecordFrag().getSettingDlg().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER")
                .getView().findViewById(R.id.btn_back).performClick();
        host.settle(2500);
        a.getRecordFrag().getSettingDlg().getView().findViewById(R.id.btn_back).performClick();
        host.settle(1000);
    }

    /** The paired meter comes in range for the first time: the import, then the help over the main screen. */
    static void firstConnection(Host host, MainActivity a) {
        SimulatedThermometer.comeInRange();
        host.until("the first import", 20000, () -> host.top() == a
                && a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") != null);
    }
}

/*
 * The helpers are composed into the user flows that the job tests start from: first launch,
 * pairing a simulated meter by barcode, its first connection and import, later imports of readings
 * taken out of range, and saving a setting. Each step ends by settling the main looper or by
 * waiting with host.until on the app's own state. That state is the import thread's static flag,
 * the top activity, the Bluetooth handler's link, and the stored record count. importedMeter
 * chains them in order: standInMeter, firstStart, helpAway, pairScannedMeter, firstConnection,
 * liveLink and meterBrings. Gallery gives a picked image a file path through MediaStore's DATA
 * column.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.view.TMChart;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The user's flows that the job tests share: the first start, pairing the stand-in meter by its barcode, its first
 * connection and the imports of the readings it took away from the phone, a setting changed and saved. Each step
 * waits for what the app's worker threads do before the next one starts.
 */
final class UserFlows {

    static final String MAC = "00:11:22:33:44:55";
    static final long MINUTE = 60000L;

    private UserFlows() {
    }

    /** The stand-in thermometer, out of range: an LE meter known by its name, the Bluetooth permission granted. */
    static void standInMeter(Host host) {
        // The app needs the LE feature and the connect permission before it will scan; the device
        // name is set on the adapter's shadow so the scan finds the meter by name.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SimulatedThermometer.setUp(MAC, "TD1035", "1035000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("TD1035");
    }

    /** First start: the licence agreed, Bluetooth switched on at the prompt, the runtime permissions allowed. */
    static MainActivity firstStart(Host host) {
        MainActivity a = host.launch();
        host.agreeToLicence();
        host.enableBluetooth();
        host.grantPermissions();
        return a;
    }

    /** The first-run help over the pairing screen tapped away; the scan starts. */
    static void helpAway(Host host, MainActivity a) {
        tap(host, dialog(a, "FRAGMENT_HELP_DIALOG").findViewById(R.id.help_root));
    }

    /** The scanner returns this code. */
    static void scan(Host host, String code) {
        // Takes the scan request the app started and answers it as the scanner app would, with the
        // code in the SCAN_RESULT extra.
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_OK,
                new Intent(BarcodeHandler.SCAN_ACTION).putExtra("SCAN_RESULT", code));
    }

    /** The user leaves the scanner with Back. */
    static void cancelScan(Host host) {
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_CANCELED, null);
    }

    /** First run without a meter: the help tapped away, the scanner left with Back, the settings closed. */
    static void skipPairing(Host host, MainActivity a) {
        helpAway(host, a);
        cancelScan(host);
        // Cancelling the scan leaves the settings open, so they are closed here with their back
        // button.
        a.getRecordFrag().getSettingDlg().getView().findViewById(R.id.btn_back).performClick();
        host.settle(1000);
    }

    static Fragment pairingScreen(MainActivity a) {
        return a.getRecordFrag().getSettingDlg().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
    }

    /** The scanner reads the meter's barcode; the pairing screen and the settings are closed. */
    static void pairScannedMeter(Host host, MainActivity a) {
        // The scanned code is the MAC without colons: 001122334455.
        scan(host, MAC.replace(":", ""));
        closePairing(host, a);
    }

    /** The pairing screen, then the settings, left with their back buttons. */
    static void closePairing(Host host, MainActivity a) {
        pairingScreen(a).getView().findViewById(R.id.btn_back).performClick();
        // The long settle gives the pairing work time to finish before the settings are closed.
        host.settle(2500);
        a.getRecordFrag().getSettingDlg().getView().findViewById(R.id.btn_back).performClick();
        host.settle(1000);
    }

    /**
     * The paired meter comes in range for the first time: its import (a newly paired meter is cleared first), then
     * the help over the main screen.
     */
    static void firstConnection(Host host, MainActivity a) {
        SimulatedThermometer.comeInRange();
        // The first import counts as done only when the import thread has ended, the main screen
        // is back on top, and the help dialog is showing.
        host.until("the first import", 20000, () -> imported(host, a)
                && a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") != null);
    }

    /** The help after the first import tapped away; the meter stays linked, its readings reach the main screen. */
    static void liveLink(Host host, MainActivity a) {
        tap(host, dialog(a, "FRAGMENT_HELP_DIALOG").findViewById(R.id.rl_root));
        host.until("the live link to the meter", 10000, () -> linked(a));
    }

    /** First start pairing the stand-in meter (set up before) by its barcode; its first connection links it. */
    static MainActivity linkedMeter(Host host) {
        MainActivity a = firstStart(host);
        helpAway(host, a);
        pairScannedMeter(host, a);
        firstConnection(host, a);
        liveLink(host, a);
        return a;
    }

    /**
     * The meter linked on the first start; away from the phone it then takes readings (minutes ago, degrees
     * Celsius), which the next connection imports.
     */
    static MainActivity startMeasuring(Host host, long[] minutesAgo, double[] celsius) {
        MainActivity a = linkedMeter(host);
        meterBrings(host, a, minutesAgo, celsius);
        return a;
    }

    /** The meter leaves, takes these readings (minutes ago, degrees Celsius), comes back and is imported and linked. */
    static void meterBrings(Host host, MainActivity a, long[] minutesAgo, double[] celsius) {
        // The expected count is taken before the meter leaves range, so readings already stored
        // are not counted twice.
        int expected = storedCount(a) + minutesAgo.length;
        SimulatedThermometer.leaveRange();
        long now = System.currentTimeMillis();
        for (int i = 0; i < minutesAgo.length; i++) {
            // Each reading is dated relative to one shared "now"; for 20 and 10 minutes that gives
            // now − 1,200,000 ms and now − 600,000 ms.
            SimulatedThermometer.addStoredReading(new Date(now - minutesAgo[i] * MINUTE), celsius[i]);
        }
        // The short settle lets the app see the meter leave before it comes back, so the return
        // starts a new import.
        host.settle(300);
        SimulatedThermometer.comeInRange();
        // The wait needs four things: the import is over, the record fragment is measuring, the
        // link is up, and exactly the new readings have been added.
        host.until("the readings imported", 20000, () -> imported(host, a) && a.getRecordFrag().mIsMeasure
                && linked(a) && storedCount(a) == expected);
        host.settle(1500);
    }

    /**
     * Jobs 2 to 5 start here: the meter held a reading before it was paired, which its first connection clears; it
     * then brings two readings, 20 and 10 minutes old. Returns the main screen.
     */
    static View importedMeter(Host host) {
        standInMeter(host);
        // The reading is 90 minutes old and is stored on the meter before pairing.
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 90 * MINUTE), 36.9);
        return startMeasuring(host, new long[]{20, 10}, new double[]{37.4, 38.6}).getRecordFrag().getView();
    }

    /**
     * An import is over: its thread has finished (until then the app takes a dropped link for part of the import)
     * and the main screen is back on top.
     */
    private static boolean imported(Host host, MainActivity a) {
        // sImportThreadStarted is a static flag on ImportMeterRecordService.
        return !ImportMeterRecordService.sImportThreadStarted && host.top() == a;
    }

    /** The meter is connected and the main screen handles its notifications. */
    static boolean linked(MainActivity a) {
        return a.mBtHandler.isMeasure() && a.mBtHandler.mMonitorMeterConnectionService.isConnected();
    }

    static int storedCount(Activity a) {
        // Opens the database through DbHelper and counts the stored records on every call, so
        // host.until sees new rows as they are written.
        return new DataService(DbHelper.getDbHelper(a).openDb(), false).findMedicalRecordCount(false);
    }

    /** Settings opened from the main screen and one of its rows tapped; returns the screen it opens. */
    static View openSetting(Host host, MainActivity a, int row, String tag) {
        tap(host, a.findViewById(R.id.ib_setting));
        Fragment settings = a.getRecordFrag().getSettingDlg();
        tap(host, settings.getView().findViewById(row));
        // The tapped row's screen is found by its tag under the settings fragment's child manager,
        // so the tag must match the one that row uses.
        return settings.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The setting's screen left with Back and Yes to saving; the settings closed. */
    static void saveSetting(Host host, MainActivity a, View screen) {
        tap(host, screen.findViewById(R.id.btn_back));
        // Takes the most recent dialog to be the save prompt and confirms it; the 2 s settle
        // covers the save before the settings are closed.
        tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        host.settle(2000);
        tap(host, a.getRecordFrag().getSettingDlg().getView().findViewById(R.id.btn_back));
    }

    /** The date and the time of the note picked in the editor's pickers. */
    static void pickDateAndTime(Host host, DialogFragment editor, Calendar at) {
        editor.getView().findViewById(R.id.tv_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so the value is passed on
        // unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        editor.getView().findViewById(R.id.tv_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
    }

    static View dialog(MainActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    static void tap(Host host, View v) {
        // performClick still runs the listener on a disabled view, so the assertion makes the test
        // fail wherever a real user could not tap.
        assertTrue(v + " enabled", v.isEnabled());
        v.performClick();
        host.settle(300);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The stored readings, newest first. */
    static List<Double> records(Host host) {
        List<Double> out = new ArrayList<>();
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(host.app).openDb());
        for (MedicalRecord r : dao.findMedicalRecordByMeasureType("", false)) {
            // Rounds to two decimals: 37.4000001 × 100 = 3740.00001, rounded to 3740, divided by
            // 100 gives 37.4.
            out.add(Math.round(r.getValue1() * 100) / 100.0);
        }
        return out;
    }

    /** The main chart's points under this view, newest first. */
    static List<Double> points(View v) {
        List<Double> out = new ArrayList<>();
        // The loop runs over a copy of the chart's list, not over the list itself.
        for (TMTrendChartVO vo : new ArrayList<>(((TMChart) v.findViewById(R.id.temperatureChart)).getRecords())) {
            out.add(Math.round(vo.getTMRecordVO().getTemperature() * 100) / 100.0);
        }
        return out;
    }

    /** The gallery's media provider (register it for MediaStore.AUTHORITY): a picked image's row gives its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so a test sets the picked file before the pick and every instance of the
         * provider sees it.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets a single DATA column, whatever the URI or selection; it has one row
            // with the file's path, or no rows while picture is null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picture != null) {
                cursor.addRow(new Object[]{picture.getPath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG image; insert, delete and update do nothing.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

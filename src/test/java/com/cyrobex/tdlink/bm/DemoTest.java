package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyrobex.tdlink.bm.view.TMChart;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Job 14: Settings > demo mode on shows the sample data on the main chart instead of the paired meter's reading;
 * off shows the real reading again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DemoTest {

    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void demoModeShowsSampleDataAndOffShowsRealReadingsAgain() {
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
        // The meter comes in range, is imported, and measures once.
        SimulatedThermometer.comeInRange();
        host.until("help after import", 20000, () -> a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") != null);
        tap(host, dialog(a, "FRAGMENT_HELP_DIALOG").findViewById(R.id.rl_root));
        host.until("live link to the meter", 10000, a.mBtHandler::isMeasure);
        SimulatedThermometer.sendReading(new Date(), 36.9);
        TMChart chart = a.findViewById(R.id.temperatureChart);
        host.until("the reading on the chart", 5000, () -> chartValues(chart).contains(36.9));

        setDemo(host, a, R.id.sw_1); // on
        host.until("sample data on the chart", 20000, () -> chartValues(chart).size() > 1);
        assertFalse(chartValues(chart).contains(36.9));

        setDemo(host, a, R.id.sw_2); // off
        host.until("the real reading again", 20000, () -> chartValues(chart).size() == 1);
        assertEquals(36.9, chartValues(chart).get(0), 0.001);
    }

    private static void setDemo(Host host, MainActivity a, int switchId) {
        tap(host, a.findViewById(R.id.ib_setting));
        Fragment settings = a.getRecordFrag().getSettingDlg();
        tap(host, settings.getView().findViewById(R.id.rl_demo));
        View demo = settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_DEMO").getView();
        tap(host, demo.findViewById(switchId));
        tap(host, demo.findViewById(R.id.btn_back));
        tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        host.settle(2000);
        tap(host, settings.getView().findViewById(R.id.btn_back));
    }

    private static List<Double> chartValues(TMChart chart) {
        List<Double> values = new ArrayList<>();
        for (TMTrendChartVO vo : new ArrayList<>(chart.getRecords())) {
            values.add(Math.round(vo.getTMRecordVO().getTemperature() * 100) / 100.0);
        }
        return values;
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

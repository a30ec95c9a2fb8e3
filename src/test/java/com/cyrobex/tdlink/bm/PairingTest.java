package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private static final String MAC = "00:11:22:33:44:55";

    private final Host host = new Host();

    @Test
    public void scannedAddressPairsTheMeterAndOtherCodesPairNothing() {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SimulatedThermometer.setUp(MAC, "TD1035", "1035000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("TD1035");
        MainActivity a = host.launch();
        host.agreeToLicence();
        host.enableBluetooth();
        host.grantPermissions();
        // The first-run help over the pairing screen; once it is tapped away the scan starts.
        a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG").getView()
                .findViewById(R.id.help_root).performClick();
        host.settle(300);
        scan("keycode_back");
        assertEquals(0, MeterPreferenceDialog.getPairedDeviceCount(a));

        pairingScreen(a).getView().findViewById(R.id.btn_scan).performClick();
        host.settle(300);
        scan(MAC.replace(":", ""));
        assertEquals(MAC, SharePreferencesUtils.getValueFromSharedPreferences(a, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals(1, MeterPreferenceDialog.getPairedDeviceCount(a));

        pairingScreen(a).getView().findViewById(R.id.btn_back).performClick();
        host.settle(2100);
        a.getRecordFrag().getSettingDlg().getView().findViewById(R.id.btn_back).performClick();
        host.settle(500);
        // The connection listens for it now: the meter in range is reported, named and, as a newly paired meter,
        // imported with its memory cleared first.
        SimulatedThermometer.comeInRange();
        host.until("the paired meter reported and imported", 20000, () -> "1".equals(
                SharePreferencesUtils.getValueFromSharedPreferences(a, "BLE_PAIRED_METER_INIT_0", "")));
        assertEquals("TD1035", SharePreferencesUtils.getValueFromSharedPreferences(a, "BLE_PAIRED_METER_NAME_0", ""));
    }

    /** The scanner returns this code; the pairing screen opens again with it. */
    private void scan(String code) {
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_OK,
                new Intent(BarcodeHandler.SCAN_ACTION).putExtra("SCAN_RESULT", code));
    }

    private static Fragment pairingScreen(MainActivity a) {
        return a.getRecordFrag().getSettingDlg().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
    }
}

package com.cyrobex.tdlink.bm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ManualImportTest {

    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void readingsOfAChosenPhonePairedMeterAreImported() {
        Host host = new Host();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SimulatedThermometer.setUp(MAC, "TD1035", "1035000001");
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 3600000), 37.2);
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 1800000), 38.1);
        SimulatedThermometer.comeInRange();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice meter = adapter.getRemoteDevice(MAC);
        shadowOf(meter).setName("TD1035");
        BluetoothDevice headset = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(headset).setName("Headset");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(meter);
        bonded.add(headset);
        shadowOf(adapter).setBondedDevices(bonded);

        MainActivity a = host.launch();
        host.agreeToLicence();
        host.enableBluetooth();
        host.grantPermissions();
        a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG").getView()
                .findViewById(R.id.help_root).performClick();
        host.settle(300);
        // The user backs out of the scanner; the pairing screen opens again.
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_OK,
                new Intent(BarcodeHandler.SCAN_ACTION).putExtra("SCAN_RESULT", "keycode_back"));
        a.getRecordFrag().getSettingDlg().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER")
                .getView().findViewById(R.id.btn_manual_import).performClick();
        host.settle(500);

        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.lv_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.ctv_item);
            if ("TD1035".equals(row.getText().toString())) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        host.settle(300);
        host.until("the meter's readings imported", 20000, () -> host.top() == a
                && new DataService(DbHelper.getDbHelper(a).openDb(), false).findMedicalRecordCount(false) == 2);
    }
}

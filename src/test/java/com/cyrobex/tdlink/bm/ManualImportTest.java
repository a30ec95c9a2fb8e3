/*
 * Checks importing from a meter the user picks among the phone's bonded devices. After the scanner
 * is dismissed, the pairing screen's manual import lists those devices. Choosing the meter's row
 * brings its two stored readings into the database, and MainActivity returns to the front.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.MAC;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.TextView;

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

    @Test
    public void readingsOfAChosenPhonePairedMeterAreImported() {
        Host host = new Host();
        UserFlows.standInMeter(host);
        // The meter holds two readings, an hour and half an hour old, and the import must bring
        // both.
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 3600000), 37.2);
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 1800000), 38.1);
        SimulatedThermometer.comeInRange();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second bonded device puts more than the meter in the list, so the row has to be chosen
        // by its text.
        BluetoothDevice headset = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(headset).setName("Headset");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(adapter.getRemoteDevice(MAC));
        bonded.add(headset);
        shadowOf(adapter).setBondedDevices(bonded);

        MainActivity a = UserFlows.firstStart(host);
        UserFlows.helpAway(host, a);
        // The user backs out of the scanner; the pairing screen opens again.
        UserFlows.scan(host, "keycode_back");
        UserFlows.pairingScreen(a).getView().findViewById(R.id.btn_manual_import).performClick();
        host.settle(500);

        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.lv_content);
        // Only rows currently laid out are children. The row whose text matches is clicked, with
        // its position also given as the id.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.ctv_item);
            if ("TD1035".equals(row.getText().toString())) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        host.settle(300);
        // Polls for up to 20 s of wall time until the import has stored both readings and
        // MainActivity is back on top.
        host.until("the meter's readings imported", 20000, () -> host.top() == a && UserFlows.storedCount(a) == 2);
    }
}

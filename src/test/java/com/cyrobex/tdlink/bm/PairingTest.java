/*
 * Runs the first-run pairing flow through UserFlows against a simulated meter. A scanned code that
 * is not an address leaves the paired count at zero. A scanned address is stored under the _0 keys
 * and the count becomes 1. Once the pairing screen is closed, the meter coming into range leads
 * the app to fill in that entry's name and init flag.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.MAC;
import static org.junit.Assert.assertEquals;

import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final Host host = new Host();

    @Test
    public void scannedAddressPairsTheMeterAndOtherCodesPairNothing() {
        UserFlows.standInMeter(host);
        MainActivity a = UserFlows.firstStart(host);
        // The first-run help over the pairing screen; once it is tapped away the scan starts.
        UserFlows.helpAway(host, a);
        // The scanner returns a code; the pairing screen opens again with it.
        UserFlows.scan(host, "keycode_back");
        assertEquals(0, MeterPreferenceDialog.getPairedDeviceCount(a));

        UserFlows.tap(host, UserFlows.pairingScreen(a).getView().findViewById(R.id.btn_scan));
        // The scanned form carries no colons. The stored address in the assertion below has them,
        // so the app puts them back before storing.
        UserFlows.scan(host, MAC.replace(":", ""));
        assertEquals(MAC, SharePreferencesUtils.getValueFromSharedPreferences(a, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals(1, MeterPreferenceDialog.getPairedDeviceCount(a));

        UserFlows.closePairing(host, a);
        // The connection listens for it now: the meter in range is reported, named and, as a newly paired meter,
        // imported with its memory cleared first.
        SimulatedThermometer.comeInRange();
        // Polls for up to 20 s rather than asserting at once, because the report and import happen
        // after comeInRange returns. The name is checked only once the init flag reads "1".
        host.until("the paired meter reported and imported", 20000, () -> "1".equals(
                SharePreferencesUtils.getValueFromSharedPreferences(a, "BLE_PAIRED_METER_INIT_0", "")));
        assertEquals("TD1035", SharePreferencesUtils.getValueFromSharedPreferences(a, "BLE_PAIRED_METER_NAME_0", ""));
    }
}

/*
 * A single test toggles the temperature unit from the main screen header. It checks both the value
 * shown and the unit the linked meter reports back. It starts from UserFlows.importedMeter, whose
 * newest reading is 38.6 °C, switches to °F through tv_unit and back to °C through tv_unit2.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 5: the unit switched from the main screen's header converts the shown value and sets the linked meter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UnitSwitchTest {

    private final Host host = new Host();

    @Test
    public void unitSwitchFromTheHeaderConvertsTheValue() {
        View v = UserFlows.importedMeter(host);
        UserFlows.tap(host, v.findViewById(R.id.tv_unit));
        // 38.6 × 1.8 + 32 = 69.48 + 32 = 101.48.
        assertEquals("101.48", text(v, R.id.tv_record));
        assertEquals("°F", text(v, R.id.tv_unit));
        // The meter is set asynchronously over the link, so the test waits until its reported unit
        // becomes 2; after switching back it waits for 1.
        host.until("meter set to °F", 10_000, () -> SimulatedThermometer.getUnit() == 2);
        UserFlows.tap(host, v.findViewById(R.id.tv_unit2));
        assertEquals("38.60", text(v, R.id.tv_record));
        assertEquals("°C", text(v, R.id.tv_unit));
        host.until("meter set to °C", 10_000, () -> SimulatedThermometer.getUnit() == 1);
    }
}

/*
 * Checks that switching demo mode on in settings replaces the meter's single charted reading with
 * sample data, and that switching it off brings that reading back. points(v) reads the values on
 * the main chart, and each switch is given up to 20 s to show.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * Job 14: Settings > demo mode on shows the sample data on the main chart instead of the paired meter's reading;
 * off shows the real reading again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DemoTest {

    @Test
    public void demoModeShowsSampleDataAndOffShowsRealReadingsAgain() {
        Host host = new Host();
        UserFlows.standInMeter(host);
        // The meter comes in range, is imported, and measures once.
        MainActivity a = UserFlows.linkedMeter(host);
        SimulatedThermometer.sendReading(new Date(), 36.9);
        View v = a.getRecordFrag().getView();
        // Before demo mode, the one reading sent must already be on the chart.
        host.until("the reading on the chart", 5000, () -> points(v).contains(36.9));

        setDemo(host, a, R.id.sw_1); // on
        // The meter sent only one reading, so more than one point means sample data is shown.
        host.until("sample data on the chart", 20000, () -> points(v).size() > 1);
        assertFalse(points(v).contains(36.9));

        setDemo(host, a, R.id.sw_2); // off
        // Exactly one point means only the real reading is charted again.
        host.until("the real reading again", 20000, () -> points(v).size() == 1);
        assertEquals(36.9, points(v).get(0), 0.001);
    }

    /**
     * The demo dialog is opened afresh and saved each time, so the setting is stored before the
     * chart is checked.
     */
    private static void setDemo(Host host, MainActivity a, int switchId) {
        View demo = UserFlows.openSetting(host, a, R.id.rl_demo, "FRAGMENT_SETTING_DEMO");
        UserFlows.tap(host, demo.findViewById(switchId));
        UserFlows.saveSetting(host, a, demo);
    }
}

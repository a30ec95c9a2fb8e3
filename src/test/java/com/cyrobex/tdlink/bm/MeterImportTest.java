/*
 * Checks the paired thermometer's import through UserFlows. After the first connection, the
 * database and the chart hold the same readings newest first, with the newest shown in the header
 * to two decimals. A later connection adds only the reading taken since.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.points;
import static com.cyrobex.tdlink.bm.UserFlows.records;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 2: the paired thermometer in range imports its readings to the main screen's chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeterImportTest {

    private final Host host = new Host();

    @Test
    public void meterInRangeImportsItsReadingsToTheChart() {
        View v = UserFlows.importedMeter(host);
        assertEquals(MainActivity.class, host.top().getClass());
        // The reading the meter held before it was paired went with the first connection's clearing.
        assertEquals("[38.6, 37.4]", records(host).toString());
        assertEquals("[38.6, 37.4]", points(v).toString());
        assertEquals("38.60", UserFlows.text(v, R.id.tv_record));

        // The meter keeps what it sent; the next connection brings only the reading taken since.
        UserFlows.meterBrings(host, host.main(), new long[]{5}, new double[]{37.1});
        assertEquals("[37.1, 38.6, 37.4]", records(host).toString());
        assertEquals("[37.1, 38.6, 37.4]", points(v).toString());
    }
}

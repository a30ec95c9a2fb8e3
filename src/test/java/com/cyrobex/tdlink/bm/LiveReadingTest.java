/*
 * Drives a simulated thermometer that is already paired and imported, then checks what each live
 * message changes. A reading in a new minute is stored and charted; a second one in the same
 * minute only updates the header and the fast view. A battery level shows the battery icon, and a
 * later notification from the linked meter leaves MainActivity in front. Private fields of the
 * chart and the service are read by reflection to reach state the views do not expose.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.points;
import static com.cyrobex.tdlink.bm.UserFlows.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.view.TMRightChart;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** Job 3: the linked thermometer's live readings and battery level on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveReadingTest {

    private final Host host = new Host();

    @Test
    public void liveReadingsAreStoredAndShown() throws Exception {
        View v = UserFlows.importedMeter(host);
        TextView value = v.findViewById(R.id.tv_record);
        ImageView battery = v.findViewById(R.id.iv_battery);
        // Rounds now down to a whole minute, e.g. 125000 ms becomes 120000, so the reading sent at
        // +20000 ms falls in the same minute.
        Date minute = new Date(System.currentTimeMillis() / 60000 * 60000);

        SimulatedThermometer.sendReading(minute, 36.8);
        host.settle(500);
        // Both lists are newest first: the new 36.8 comes before the two readings the import left.
        assertEquals("[36.8, 38.6, 37.4]", records(host).toString());
        assertEquals("[36.8, 38.6, 37.4]", points(v).toString());
        assertEquals("36.80", value.getText().toString());
        assertEquals(Color.WHITE, value.getCurrentTextColor());

        // A second reading within the same minute is shown in the header and the fast view, not stored.
        SimulatedThermometer.sendReading(new Date(minute.getTime() + 20000), 38.9);
        host.settle(1500);
        assertEquals(3, records(host).size());
        assertEquals("38.90", value.getText().toString());
        assertEquals(v.getResources().getColor(R.color.record_over_color), value.getCurrentTextColor());
        assertEquals(View.VISIBLE, v.findViewById(R.id.rl_fastview).getVisibility());
        assertEquals(38.9f, ((TMRightChart) v.findViewById(R.id.v_fastview)).getLastRecord(), 0.001f);
        // Shown, the fast view places its newest point on its own width.
        ViewGroup fast = v.findViewById(R.id.v_fastview);
        float x = newestPointX(fast);
        assertTrue(x + " in " + fast.getChildAt(0).getWidth(), x > 0 && x < fast.getChildAt(0).getWidth());

        // The icon is hidden until the meter reports a battery level.
        assertNotEquals(View.VISIBLE, battery.getVisibility());
        SimulatedThermometer.sendBattery(10);
        host.settle(300);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // A level of 10 shows the drawable at index 0 of the battery array.
        assertEquals(v.getResources().obtainTypedArray(R.array.battery).getResourceId(0, -1),
                shadowOf(battery.getDrawable()).getCreatedFromResId());

        // A further first-notification from the linked meter, with its bring cycle long over, changes nothing.
        android.bluetooth.BluetoothGatt gatt = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(UserFlows.MAC).connectGatt(host.app, false, new android.bluetooth.BluetoothGattCallback() {
                });
        // The GATT object comes from connectGatt with an empty callback and serves only as the
        // argument. The listener is called directly, as if the meter had notified on that
        // characteristic.
        leListener(host).onCharacteristicChanged_Notify(gatt, new android.bluetooth.BluetoothGattCharacteristic(
                java.util.UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), 0, 0));
        host.settle(300);
        // No other screen has been opened over the main screen.
        assertEquals(MainActivity.class, host.top().getClass());
    }

    /**
     * Reads the service's private listener field, and throws a reflective exception if the field
     * is not there.
     */
    private static com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection.LeConnectedListener leListener(Host host)
            throws ReflectiveOperationException {
        java.lang.reflect.Field f = MonitorMeterConnectionService.class.getDeclaredField("mLeConnectedListener");
        f.setAccessible(true);
        return (com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection.LeConnectedListener)
                f.get(host.main().mBtHandler.mMonitorMeterConnectionService);
    }

    /**
     * Index 0 of the chart's private point list is taken as its newest point.
     */
    private static float newestPointX(ViewGroup fast) throws Exception {
        java.lang.reflect.Field f = TMRightChart.class.getDeclaredField("mMeasurePoints");
        f.setAccessible(true);
        return ((java.util.List<android.graphics.PointF>) f.get(fast)).get(0).x;
    }
}

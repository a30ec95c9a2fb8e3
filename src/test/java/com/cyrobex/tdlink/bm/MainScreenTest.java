package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.view.TMChart;
import com.cyrobex.tdlink.bm.view.TMRightChart;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 2 to 5: the main screen with the stand-in thermometer paired and its readings imported. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private static final String MAC = "00:11:22:33:44:55";

    private Host host;
    private MainActivity a;

    /**
     * Each test starts the app as a new process would: the static state an earlier test in this JVM left behind
     * is set back to its initial values (as Host does for DbHelper and SettingService).
     */
    /**
     * A first start that pairs the meter by its barcode (the first-run pairing screen), then the meter comes in
     * range twice: on its first connection a newly paired meter is cleared; the second time it brings the two
     * readings it took away from the phone.
     */
    private View importedMeter() {
        host = new Host();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SimulatedThermometer.setUp(MAC, "TD1035", "1035000001");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("TD1035");
        SimulatedThermometer.addStoredReading(minutesAgo(90), 36.9);
        a = host.launch();
        host.agreeToLicence();
        host.grantPermissions();
        host.enableBluetooth();
        tap(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"), R.id.help_root);
        host.answerFromOtherApp(host.takeHostRequest(BarcodeHandler.SCAN_ACTION), Activity.RESULT_OK,
                new Intent(BarcodeHandler.SCAN_ACTION).putExtra("SCAN_RESULT", "001122334455"));
        Fragment setting = a.getRecordFrag().getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        tap(setting.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER"), R.id.btn_back);
        host.settle(2000);
        tap(setting, R.id.btn_back);

        SimulatedThermometer.comeInRange();
        host.until("the first import", 10000, () -> a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") != null);
        tap(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"), R.id.rl_root);
        SimulatedThermometer.leaveRange();
        SimulatedThermometer.addStoredReading(minutesAgo(20), 37.4);
        SimulatedThermometer.addStoredReading(minutesAgo(10), 38.6);
        host.settle(300);
        SimulatedThermometer.comeInRange();
        host.until("the second import", 10000, () -> records().size() == 2);
        host.settle(1500);
        return a.getRecordFrag().getView();
    }

    @Test
    public void meterInRangeImportsItsReadingsToTheChart() {
        View v = importedMeter();
        assertEquals(MainActivity.class, host.top().getClass());
        // The reading the meter held before it was paired went with the first connection's clearing.
        assertEquals("[38.6, 37.4]", records().toString());
        assertEquals("[38.6, 37.4]", points(v).toString());
        assertEquals("38.60", text(v, R.id.tv_record));

        // The meter keeps what it sent; the next connection brings only the reading taken since.
        SimulatedThermometer.leaveRange();
        SimulatedThermometer.addStoredReading(minutesAgo(5), 37.1);
        host.settle(300);
        SimulatedThermometer.comeInRange();
        host.until("the third import", 10000, () -> records().size() > 2);
        host.settle(1500);
        assertEquals("[37.1, 38.6, 37.4]", records().toString());
        assertEquals("[37.1, 38.6, 37.4]", points(v).toString());
    }

    @Test
    public void liveReadingsAreStoredAndShown() {
        View v = importedMeter();
        TextView value = v.findViewById(R.id.tv_record);
        ImageView battery = v.findViewById(R.id.iv_battery);
        Date minute = new Date(System.currentTimeMillis() / 60000 * 60000);

        SimulatedThermometer.sendReading(minute, 36.8);
        host.settle(500);
        assertEquals("[36.8, 38.6, 37.4]", records().toString());
        assertEquals("[36.8, 38.6, 37.4]", points(v).toString());
        assertEquals("36.80", value.getText().toString());
        assertEquals(Color.WHITE, value.getCurrentTextColor());

        // A second reading within the same minute is shown in the header and the fast view, not stored.
        SimulatedThermometer.sendReading(new Date(minute.getTime() + 20000), 38.9);
        host.settle(1500);
        assertEquals(3, records().size());
        assertEquals("38.90", value.getText().toString());
        assertEquals(a.getResources().getColor(R.color.record_over_color), value.getCurrentTextColor());
        assertEquals(View.VISIBLE, v.findViewById(R.id.rl_fastview).getVisibility());
        assertEquals(38.9f, ((TMRightChart) v.findViewById(R.id.v_fastview)).getLastRecord(), 0.001f);

        assertNotEquals(View.VISIBLE, battery.getVisibility());
        SimulatedThermometer.sendBattery(10);
        host.settle(300);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(a.getResources().obtainTypedArray(R.array.battery).getResourceId(0, -1),
                shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trendChartScalesAndReadsOut() throws InterruptedException {
        View v = importedMeter();
        TMChart chart = v.findViewById(R.id.temperatureChart);
        float gap12 = gap(chart);
        tap(v, R.id.rb_hour4);
        assertEquals(TDLinkEnum.ScaleTime.Hour4, chart.getScaleTime());
        assertEquals(3 * gap12, gap(chart), 1);
        tap(v, R.id.rb_hour1);
        assertEquals(12 * gap12, gap(chart), 1);

        // The Y range toggles between 32-41 and 14-41 °C; the point drops as the range widens upwards.
        float y = chart.getRecords().get(0).getYPosition();
        tap(v, R.id.ib_changeYAxis);
        assertEquals(TDLinkEnum.TemperatureRangeType.Celsius14To41, TMChart.mTemperatureRangeType);
        assertTrue(chart.getRecords().get(0).getYPosition() < y);
        tap(v, R.id.ib_changeYAxis);
        assertEquals(y, chart.getRecords().get(0).getYPosition(), 0.5f);

        // Long press on the newest point shows the read-out line; moved to the older point, the header reads it.
        host.settle(1000);
        View scroll = v.findViewById(R.id.hsv_tm);
        long down = SystemClock.uptimeMillis();
        touch(scroll, down, MotionEvent.ACTION_DOWN, chart.getRecords().get(0).getXPosition() - scroll.getScrollX());
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TMChart.ViewLineState.Moving, chart.getViewLineState());
        float older = chart.getRecords().get(1).getXPosition() - scroll.getScrollX();
        touch(scroll, down, MotionEvent.ACTION_MOVE, older);
        assertEquals("37.40", text(v, R.id.tv_record));
        touch(scroll, down, MotionEvent.ACTION_UP, older);
        host.settle(300);
        assertEquals(TMChart.ViewLineState.Normal, chart.getViewLineState());
        // Elapsed time of the session: 10 minutes from the first to the last reading.
        assertEquals("00:10", text(v, R.id.textViewSpendTimeHour) + ":" + text(v, R.id.textViewSpendTimeMin));
    }

    @Test
    public void unitSwitchFromTheHeaderConvertsTheValue() {
        View v = importedMeter();
        tap(v, R.id.tv_unit);
        assertEquals("101.48", text(v, R.id.tv_record));
        assertEquals("°F", text(v, R.id.tv_unit));
        host.until("meter set to °F", 10_000, () -> SimulatedThermometer.getUnit() == 2);
        tap(v, R.id.tv_unit2);
        assertEquals("38.60", text(v, R.id.tv_record));
        assertEquals("°C", text(v, R.id.tv_unit));
        host.until("meter set to °C", 10_000, () -> SimulatedThermometer.getUnit() == 1);
    }

    private void tap(Fragment f, int id) {
        tap(f.getView(), id);
    }

    private void tap(View root, int id) {
        root.findViewById(id).performClick();
        host.settle(300);
    }

    private static void touch(View view, long downTime, int action, float x) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /** Horizontal distance between the two newest points. */
    private static float gap(TMChart chart) {
        return chart.getRecords().get(0).getXPosition() - chart.getRecords().get(1).getXPosition();
    }

    /** The chart's points, newest first. */
    private static List<Double> points(View v) {
        List<Double> out = new ArrayList<>();
        for (TMTrendChartVO vo : ((TMChart) v.findViewById(R.id.temperatureChart)).getRecords()) {
            out.add(Math.round(vo.getTMRecordVO().getTemperature() * 100) / 100.0);
        }
        return out;
    }

    /** The stored readings, newest first. */
    private List<Double> records() {
        List<Double> out = new ArrayList<>();
        for (MedicalRecord r : new MedicalRecordDao(DbHelper.getDbHelper(host.app).openDb()).findMedicalRecordByMeasureType("", false)) {
            out.add(Math.round(r.getValue1() * 100) / 100.0);
        }
        return out;
    }
}

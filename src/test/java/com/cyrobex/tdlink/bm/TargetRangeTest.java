/*
 * Sets the target range with the wheel picker in settings and checks where the values land. drag
 * sends synthetic touches that scroll a WheelView by whole rows, and row finds a visible row by
 * its text. assertRange reads the low and high limits by reflection from the chart, its y axis and
 * the alert service. It does so once after saving and once after a restart.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11: Settings > target range, picked on the wheels, moves the chart's band and AlertService's limits, and is still
 * in force after the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TargetRangeTest {

    @Test
    public void pickedRangeMovesChartBandAndAlertLimitsAndSurvivesRestart() throws Exception {
        Host host = new Host();
        MainActivity a = UserFlows.firstStart(host);
        UserFlows.skipPairing(host, a);

        View target = UserFlows.openSetting(host, a, R.id.rl_target, "FRAGMENT_SETTING_TARGET");
        TextView min = target.findViewById(R.id.wb_tm_min), max = target.findViewById(R.id.wb_tm_max);
        // The fields start at 34.7 and 37.3.
        assertEquals("34.7", min.getText().toString());
        assertEquals("37.3", max.getText().toString());

        // The wheels: min 34.7 -> 34.5 (two rows down), max 37.3 -> 38.0 (seven rows up), then the 38.0 row is tapped.
        UserFlows.tap(host, max);
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet opened from max holds both wheels. -2 moves the min wheel two rows toward
        // earlier items, so 34.7 becomes 34.5.
        drag(host, sheet.findViewById(R.id.wv_1), -2);
        WheelView maxWheel = sheet.findViewById(R.id.wv_2);
        drag(host, maxWheel, 7);
        // Tapping the 38.0 row after the drag updates both fields, as the asserts below show.
        UserFlows.tap(host, row(maxWheel, "38.0"));
        assertEquals("34.5", min.getText().toString());
        assertEquals("38.0", max.getText().toString());

        UserFlows.saveSetting(host, a, target);
        // The chart, the y axis and the alert service all take the saved values.
        assertRange(a, 34.5f, 38.0f);

        assertRange(host.restart(), 34.5f, 38.0f);
    }

    private static void assertRange(MainActivity a, float low, float high) throws Exception {
        View chart = a.findViewById(R.id.temperatureChart), yAxis = a.findViewById(R.id.tmchart_y);
        assertEquals(low, field(chart, "mTargetLow"), 0.001f);
        assertEquals(high, field(chart, "mTargetHigh"), 0.001f);
        assertEquals(low, field(yAxis, "targetLow"), 0.001f);
        assertEquals(high, field(yAxis, "targetHigh"), 0.001f);
        assertEquals(low, field(a.mAlertHandler.service, "mTargetLow"), 0.001f);
        assertEquals(high, field(a.mAlertHandler.service, "mTargetHigh"), 0.001f);
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so each name must be declared
     * on that exact class and hold a float.
     */
    private static float field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(o);
    }

    /** A finger drag on the wheel by the given number of rows (positive: upwards, to later items). */
    private static void drag(Host host, WheelView wheel, int rows) {
        // Every row is taken to have the first child's height.
        int rowHeight = wheel.getChildAt(0).getHeight();
        // One pixel past the touch slop, so the first move counts as a drag rather than a tap.
        int slop = ViewConfiguration.get(wheel.getContext()).getScaledTouchSlop() + 1;
        // A positive row count moves the finger up: dir is -1, so y decreases.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, dir = rows > 0 ? -1 : 1;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        y += dir * slop;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        // Four moves per row, each a quarter row high. For rows = 7 that is 28 moves and 7 row
        // heights beyond the slop step.
        for (int i = 1; i <= Math.abs(rows) * 4; i++) {
            y += dir * rowHeight / 4f;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts 500 ms after it went down, at its last position.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the wheel settle after the finger is lifted.
        host.settle(300);
    }

    /**
     * Searches only the wheel's current children, so the row must be on screen. If it is not, the
     * error lists the texts that were seen.
     */
    private static View row(WheelView wheel, String text) {
        for (int i = 0; i < wheel.getChildCount(); i++) {
            if (Host.texts(wheel.getChildAt(i)).contains(text)) {
                return wheel.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + Host.texts(wheel));
    }
}

/*
 * A single test drives the main temperature chart after UserFlows.importedMeter has imported two
 * readings, 20 and 10 minutes old. It checks three things in turn. First, the spacing between the
 * two newest points scales with the chosen time span. Second, the Y-range toggle moves the newest
 * point and a second toggle puts it back. Third, a long press followed by a drag moves the
 * read-out line and updates the header's value and elapsed time.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4: the main chart's time scales, its Y range and the read-out of a point. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrendChartTest {

    private final Host host = new Host();

    @Test
    public void trendChartScalesAndReadsOut() throws InterruptedException {
        View v = UserFlows.importedMeter(host);
        TMChart chart = v.findViewById(R.id.temperatureChart);
        // This spacing is taken at the chart's starting scale and is the baseline for the ratios
        // below.
        float gap12 = gap(chart);
        UserFlows.tap(host, v.findViewById(R.id.rb_hour4));
        assertEquals(TDLinkEnum.ScaleTime.Hour4, chart.getScaleTime());
        // Going from 12 hours to 4 hours across the same width triples the pixels per minute, so
        // the gap is three times the baseline, within 1 px; at 1 hour it is twelve times the
        // baseline.
        assertEquals(3 * gap12, gap(chart), 1);
        UserFlows.tap(host, v.findViewById(R.id.rb_hour1));
        assertEquals(12 * gap12, gap(chart), 1);

        // The Y range toggles between 32-41 and 14-41 °C; the point drops as the range widens upwards.
        float y = chart.getRecords().get(0).getYPosition();
        UserFlows.tap(host, v.findViewById(R.id.ib_changeYAxis));
        // The range type is a static field on TMChart, so it is read from the class, not from this
        // chart.
        assertEquals(TDLinkEnum.TemperatureRangeType.Celsius14To41, TMChart.mTemperatureRangeType);
        assertTrue(chart.getRecords().get(0).getYPosition() < y);
        UserFlows.tap(host, v.findViewById(R.id.ib_changeYAxis));
        // A second tap must restore the original range; the point returns to its first Y position
        // within 0.5 px.
        assertEquals(y, chart.getRecords().get(0).getYPosition(), 0.5f);

        // Long press on the newest point shows the read-out line; moved to the older point, the header reads it.
        host.settle(1000);
        View scroll = v.findViewById(R.id.hsv_tm);
        long down = SystemClock.uptimeMillis();
        // Chart coordinates are converted to the scroll view's own by subtracting its scroll
        // offset. All events of the gesture share the down time.
        touch(scroll, down, MotionEvent.ACTION_DOWN, chart.getRecords().get(0).getXPosition() - scroll.getScrollX());
        // A real pause followed by idling the main looper lets the long-press detection run before
        // the line state is checked.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TMChart.ViewLineState.Moving, chart.getViewLineState());
        float older = chart.getRecords().get(1).getXPosition() - scroll.getScrollX();
        touch(scroll, down, MotionEvent.ACTION_MOVE, older);
        // Record 1 is the older reading, 37.4 °C taken 20 minutes ago, so the header shows it with
        // two decimals.
        assertEquals("37.40", text(v, R.id.tv_record));
        touch(scroll, down, MotionEvent.ACTION_UP, older);
        host.settle(300);
        assertEquals(TMChart.ViewLineState.Normal, chart.getViewLineState());
        // Elapsed time of the session: 10 minutes from the first to the last reading.
        assertEquals("00:10", text(v, R.id.textViewSpendTimeHour) + ":" + text(v, R.id.textViewSpendTimeMin));
    }

    private static void touch(View view, long downTime, int action, float x) {
        // The event is placed at mid-height of the view with no meta state, and is recycled once
        // it has been dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Horizontal distance between the two newest points. */
    private static float gap(TMChart chart) {
        // Index 0 is the newest point, so the difference is positive when newer points lie to the
        // right.
        return chart.getRecords().get(0).getXPosition() - chart.getRecords().get(1).getXPosition();
    }
}

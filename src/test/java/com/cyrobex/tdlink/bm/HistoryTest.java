/*
 * Builds history from eight readings taken set numbers of minutes ago, then checks the history
 * screen. It verifies which sessions get buttons, which session is charted first, each session's
 * highest reading, and that the chart's top row lines up with the y-axis labels. It also checks
 * that a note written for a time inside a session joins that session's chart and note list, and
 * reopens in the editor. All times are in minutes; DAY is the number of minutes in a day.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.fragment.EditNoteFragment2;
import com.cyrobex.tdlink.bm.fragment.HistoryFragment;
import com.cyrobex.tdlink.bm.view.SearchMeterDialog;
import com.cyrobex.tdlink.bm.view.TMChart2;
import com.cyrobex.tdlink.bm.view.TMChartYAxis;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Job 7: the history screen, its sessions of the last 180 days, their chart and the note list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTest {

    /**
     * 1440 minutes. Multiplying by UserFlows.MINUTE turns these counts into milliseconds.
     */
    private static final long DAY = 24 * 60;

    private final Host host = new Host();

    @Test
    public void sessionsOfTheLast180DaysWithChartAndNotes() throws Exception {
        UserFlows.standInMeter(host);
        // Runs of readings the meter took away from the phone (minutes ago): 200 days ago, two days ago, three hours
        // ago, and a lone reading ten minutes ago, more than 120 minutes after the run before it.
        MainActivity a = UserFlows.startMeasuring(host,
                new long[]{200 * DAY + 10, 200 * DAY, 2 * DAY + 20, 2 * DAY + 10, 2 * DAY, 190, 180, 10},
                new double[]{36.5, 36.6, 37.0, 38.2, 37.4, 36.9, 37.2, 36.7});

        a.findViewById(R.id.ib_history).performClick();
        host.settle(300);
        HistoryFragment history = (HistoryFragment) a.getRecordFrag().getChildFragmentManager().findFragmentByTag("HistoryFragment");
        LinearLayout sessions = history.getView().findViewById(R.id.tm_toprange_linearlayout);
        host.until("the session buttons", 5000, () -> sessions.getChildCount() > 0);
        // The two buttons are the two-day run and the three-hour run, as the highest-reading
        // checks below show; the 200-day run lies outside the last 180 days.
        assertEquals(2, sessions.getChildCount());
        // The newest session of more than one reading is chosen at first.
        assertEquals(Arrays.asList("37.2", "36.9"), charted(history.mHistoryChart));
        // Each session's highest reading is its own: 38.2, then 37.2 (not the 37.4 that ended the session before).
        assertEquals(38.2, highest(sessions.getChildAt(0)), 0.001);
        // The second button's highest is 37.2, from the readings at 190 and 180 minutes ago.
        assertEquals(37.2, highest(sessions.getChildAt(1)), 0.001);
        // On screen the chart's top row (41) lies level with the top row of TMChartYAxis's labels.
        TMChartYAxis axis = history.getView().findViewById(R.id.yaxis_view);
        View labels = axis.mYAxisView;
        // Drawing the labels fills TMChartYAxis.storeYAxisData with their points, so the draw must
        // come before the loop below.
        labels.draw(new Canvas(Bitmap.createBitmap(labels.getWidth(), labels.getHeight(), Bitmap.Config.ARGB_8888)));
        int labelsTop = Integer.MAX_VALUE;
        for (Point p : TMChartYAxis.storeYAxisData) {
            // The smallest y is the topmost label.
            labelsTop = Math.min(labelsTop, p.y);
        }
        int[] chartAt = new int[2];
        int[] labelsAt = new int[2];
        history.mHistoryChart.getLocationOnScreen(chartAt);
        labels.getLocationOnScreen(labelsAt);
        // Both sides are screen y positions; the check allows 3 px of difference.
        assertEquals(labelsAt[1] + labelsTop, chartAt[1] + history.mHistoryChart.getYAxisMax(), 3);
        sessions.getChildAt(0).performClick();
        // Readings are charted newest first: 2 DAY gives 37.4, 2 DAY + 10 gives 38.2, 2 DAY + 20
        // gives 37.0.
        assertEquals(Arrays.asList("37.4", "38.2", "37.0"), charted(history.mHistoryChart));

        // A note written from the history screen for a time in the chosen session joins its chart and note list.
        history.getView().findViewById(R.id.ib_note).performClick();
        host.settle(300);
        EditNoteFragment2 editor = (EditNoteFragment2) a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
        Calendar at = Calendar.getInstance();
        // 2 DAY + 15 minutes ago falls between the session's readings at 2 DAY + 10 and 2 DAY +
        // 20, inside the session just chosen.
        at.setTimeInMillis(System.currentTimeMillis() - (2 * DAY + 15) * UserFlows.MINUTE);
        UserFlows.pickDateAndTime(host, editor, at);
        TextView text = editor.getView().findViewById(R.id.et_note);
        text.requestFocus();
        text.setText("Cough at night");
        editor.getView().findViewById(R.id.btn_save).performClick();
        host.settle(300);
        List<String> notes = new ArrayList<>();
        for (MedicalRecordNoteVO note : history.mHistoryChart.getNotes()) {
            notes.add(note.getContent());
        }
        // The stored content is a type number, the ";;;" separator, then the typed text.
        assertEquals(Arrays.asList("0;;;Cough at night"), notes);
        ListView list = history.getView().findViewById(R.id.lv_note);
        // The row is built straight from the list's adapter instead of being found on screen.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cough at night", ((TextView) row.findViewById(R.id.tv_result)).getText().toString());

        // Tapping the note in the list opens it in the editor.
        row.performClick();
        host.settle(300);
        editor = (EditNoteFragment2) a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
        assertEquals("Cough at night", ((TextView) editor.getView().findViewById(R.id.et_note)).getText().toString());
    }

    private static double highest(View session) throws ReflectiveOperationException {
        // getField finds public fields only, so highestTemperature must be public on the button's
        // class or a superclass.
        java.lang.reflect.Field f = session.getClass().getField("highestTemperature");
        f.setAccessible(true);
        return f.getDouble(session);
    }

    private static List<String> charted(TMChart2 chart) {
        List<String> out = new ArrayList<>();
        for (TMTrendChartVO vo : chart.getRecords()) {
            // Locale.US keeps a "." as the decimal mark whatever the default locale is, with one
            // decimal place.
            out.add(String.format(Locale.US, "%.1f", vo.getTMRecordVO().getTemperature()));
        }
        return out;
    }
}

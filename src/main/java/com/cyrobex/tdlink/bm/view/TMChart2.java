/*
 * Shows a chosen span of stored temperature readings and notes through TMChart's drawing.
 * refreshRecords turns the two calendars into dates and queries the analysis service for records
 * and notes. It trims them to the exact bounds and hands them to TMChart. The range-type and
 * Y-axis hooks are overridden so this chart keeps its own scale apart from the main one. Notes can
 * then be tested against the range, or searched by horizontal position when scrolling.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.service.AnalysisService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.TMRecordVO;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * History chart: the records and notes from mStartCalendar to mEndCalendar (all of them while
 * either is null), drawn as TMChart draws its own.
 */
public class TMChart2 extends TMChart {

    /**
     * The caller's own Calendar objects, so later changes to them move the range too.
     */
    public Calendar mStartCalendar,
            mEndCalendar;

    /**
     * Apart from TMChart's static one, so the history range does not flip the main chart.
     */
    public TDLinkEnum.TemperatureRangeType mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius32To41;

    public TMChart2(Context context) {
        super(context);
    }

    public TMChart2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMChart2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected TDLinkEnum.TemperatureRangeType getRangeType() {
        return mTemperatureRangeType;
    }

    /**
     * TMChart.storeYAxisData stays the main chart's.
     */
    @Override
    protected void onYAxisChanged(List<Point> points) {
    }

    /**
     * A new service is built on every call, so refreshRecords builds two of them, the second
     * through getNotesByDateRange.
     */
    private AnalysisService getAnalysisService() {
        return AnalysisService.newInstance(DbHelper.getDbHelper(getContext()).openDb(), isDemo());
    }

    /**
     * The stored value, false when unset, is turned into text and parsed, so only "true" in any
     * letter case gives true.
     */
    private boolean isDemo() {
        return Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
    }

    /**
     * Loads the records and notes of the range.
     */
    public void refreshRecords() {
        // A null calendar leaves that bound null, which both the query and the filter below treat
        // as open.
        Date start = mStartCalendar != null ? mStartCalendar.getTime() : null;
        Date end = mEndCalendar != null ? mEndCalendar.getTime() : null;
        List<TMTrendChartVO> records = new ArrayList<TMTrendChartVO>();
        // The query takes whole days, so the range is cut to the millisecond here.
        for (TMRecordVO recordVO : getAnalysisService().findTemperatureRecords(start, end, isDemo())) {
            long millis = recordVO.getMeasureDate().getTime();
            // Both bounds are inclusive: with end at 10:00:00.000, a reading at that instant is
            // kept and one at 10:00:00.001 is dropped.
            if ((start == null || millis >= start.getTime()) && (end == null || millis <= end.getTime())) {
                TMTrendChartVO vo = new TMTrendChartVO();
                vo.setTMRecordVO(recordVO);
                records.add(vo);
            }
        }
        setMeasureRecords(records, null);
        // Notes use the same bounds as the records, so the two match.
        setNotes(getNotesByDateRange(start, end));
    }

    /**
     * Notes from start to end, newest first; a null bound is open.
     */
    public List<MedicalRecordNoteVO> getNotesByDateRange(Date start, Date end) {
        List<MedicalRecordNoteVO> notes = new ArrayList<MedicalRecordNoteVO>();
        // The query ends at the end of end's day, so the end is cut to the millisecond here.
        for (MedicalRecordNoteVO note : getAnalysisService().findNotes(start, end, isDemo())) {
            // Only the end is checked here, inclusively, and the notes that pass keep the order
            // the query returned.
            if (end == null || note.getMeasureDateTime() <= end.getTime()) {
                notes.add(note);
            }
        }
        return notes;
    }

    /**
     * Whether a note at millis falls in the chart's range.
     */
    public boolean canDrawNote(long millis) {
        // Unlike refreshRecords, a null calendar here makes every note undrawable rather than
        // opening the range, and both ends are inclusive.
        return mStartCalendar != null && mEndCalendar != null
                && millis >= mStartCalendar.getTimeInMillis() && millis <= mEndCalendar.getTimeInMillis();
    }

    /**
     * Index of the note nearest to the point 60% across the page scrolled to scrollX (where
     * HistoryFragment scrolls a chosen note), -1 without notes.
     */
    public int indexOfNoteByDate(int scrollX) {
        // The target x is the scroll offset plus 60% of one page: scrollX 1000 with a page 500
        // wide gives 1300.
        float x = scrollX + getWidthInOnePage() * 0.6f;
        List<MedicalRecordNoteVO> notes = getNotes();
        int index = -1;
        for (int i = 0; i < notes.size(); i++) {
            // The strict less-than keeps the earlier note on a tie: notes at 1200 and 1400 are
            // both 100 from 1300, so index 0 wins.
            if (index == -1 || Math.abs(notes.get(i).getXPosition() - x) < Math.abs(notes.get(index).getXPosition() - x)) {
                index = i;
            }
        }
        return index;
    }

    public void invalidateTrendChartViews() {
        updatePointAndInvalidateUI();
    }
}

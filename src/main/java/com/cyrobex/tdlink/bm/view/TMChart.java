/*
 * Custom view group that draws a wide temperature trend: a target band, dashed label rows, time
 * gridlines, joined record points, note icons and a long-press view line. setMeasureData turns
 * each record's time and temperature, and each note's time, into x and y. It stores these on the
 * value objects themselves, and onDraw and the hit tests read them back. Every data setter goes
 * through refresh, which recomputes positions and requests a layout; onMeasure then sets the width
 * from the page count and the newest point. Callers drive the long-press timer and the view line
 * through startDelayThread, setViewLineState and setViewLineXAxis.
 */
package com.cyrobex.tdlink.bm.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.TMRecordVO;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Trend chart of the temperature records, newest first in the lists. The x of a point grows with
 * its measure time from the oldest record or note, one page (the scroll view's width) per scale
 * period, so the chart is wider than the screen. Setters may run on a worker thread: they only
 * store, and the positions and drawing are done on the UI thread.
 */
public class TMChart extends ViewGroup {

    /**
     * Changed only by callers through setViewLineState and initViewLine; onDraw draws the line in
     * the Visible and Moving states.
     */
    public enum ViewLineState {
        Normal, Visible, Moving, MouseUp
    }

    public interface DelayThreadListener {
        void onFinished();
    }

    public interface TMChartListener {
        void onInitialized();
    }

    /**
     * Key into the map returned by GuiUtils.getScreenResolution.
     */
    private static final String SCREEN_WIDTH = "SCREEN_WIDTH";
    // Time a finger must rest before the view line shows.
    private static final int DELAY_MILLIS = 500;
    // The Y axis strip (TMChartY) lies over the chart's left edge, so the points start right of it.
    private static final int POINT_VIEW_PADDING_LEFT = 56;

    /**
     * Static, so every chart shares one range, read through getRangeType. Changing it only moves
     * the points after a refresh.
     */
    public static TDLinkEnum.TemperatureRangeType mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius32To41;

    /**
     * y of each Y label of the main chart, from the lowest label up. TMRightChart draws its grid
     * lines on them.
     */
    public static List<Point> storeYAxisData = new Vector<Point>();

    /**
     * Top and bottom of the plot area, set in setMeasureData. The bottom leaves mPaddingBottom
     * free for the time labels.
     */
    public int mTrendPointViewTop,
            mTrendPointViewBottom;

    private int mGridLineColor,
            mLabelColor,
            mTemperaturePointColor,
            mRangeColor;
    private float mGridLineWidth,
            mPaddingBottom,
            mTemperaturePointRadius,
            mTextSize;
    private Paint mGridLinePaint,
            mRangePaint,
            mLowestPaint,
            mTextPaint,
            mTrendPointPaint,
            mViewLinePaint;

    /**
     * Volatile references that worker threads replace. Readers copy the reference into a local
     * first, so one pass always sees a single list.
     */
    private volatile List<TMTrendChartVO> mRecords = new ArrayList<TMTrendChartVO>();
    private volatile List<MedicalRecordNoteVO> mNotes = new ArrayList<MedicalRecordNoteVO>();
    /**
     * Zero until it is set, or until getWidthInOnePage fills it on first use.
     */
    private volatile int mWidthInOnePage;
    private TDLinkEnum.ScaleTime mScaleTime = TDLinkEnum.ScaleTime.Hour1;
    private TDLinkEnum.TemperatureUnit mTmUnit = TDLinkEnum.TemperatureUnit.Celsius;
    /**
     * Extra width in px that virtualResizeViewGroup adds to the measured width.
     */
    private int mVirtualRight;
    /**
     * Bounds of the target band, in the label unit, read from preferences by updateRangeUI.
     */
    private float mTargetLow,
            mTargetHigh;
    private boolean mShowLowestView;
    /**
     * Screen y of the lowest and the highest label row. Screen y grows downward, so mYAxisMin is
     * the larger number.
     */
    private float mYAxisMin,
            mYAxisMax;
    private List<Point> mYAxisPoints = new ArrayList<Point>();
    /**
     * Time that maps to x = getYAxisViewRight: the oldest record's or note's time, or the current
     * time when there are neither.
     */
    private long mStartMillis;

    /**
     * Highlighted record, drawn with a ring in onDraw.
     */
    private TMTrendChartVO mSelVO;
    private MedicalRecordNoteVO mSelNoteVO;
    private ViewLineState mViewLineState = ViewLineState.Normal;
    /**
     * x of the view line, in the chart's own coordinates.
     */
    private float mViewLineX;
    /**
     * Note icon, loaded on first draw and freed by onDestroyImg.
     */
    private Bitmap mBmpNoteIcon;

    private ScaleGestureDetector mScaleDetector;
    /**
     * The current timer. startDelayThread replaces it, and firing or stopDelayThread clears it, so
     * an older thread finds it changed and stays silent.
     */
    private volatile DelayThread mDelayThread;
    private DelayThreadListener mDelayThreadListener;
    /**
     * Main-looper handler that posts position updates and the timer callback to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public TMChart(Context context) {
        super(context);
        init();
    }

    public TMChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init, which falls back to defaults for any zero values.
        initAttrs(context, attrs);
        init();
    }

    public TMChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // The same attributes of R.styleable.TMChart as TMRightChart reads.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TMChart, 0, 0);
        try {
            mGridLineColor = typeArray.getColor(R.styleable.TMChart_tmcGridLineColor, Color.WHITE);
            mGridLineWidth = typeArray.getDimension(R.styleable.TMChart_tmcGridLineWidth, 2f);
            mLabelColor = typeArray.getColor(R.styleable.TMChart_tmcLabelColor, Color.WHITE);
            mPaddingBottom = typeArray.getDimension(R.styleable.TMChart_tmcPaddingBottom, 0f);
            mTemperaturePointColor = typeArray.getColor(R.styleable.TMChart_tmcPointColor, Color.RED);
            mTemperaturePointRadius = typeArray.getDimension(R.styleable.TMChart_tmcPointRadius, 8f);
            mRangeColor = typeArray.getColor(R.styleable.TMChart_tmcRangeColor, Color.RED);
            mTextSize = typeArray.getDimension(R.styleable.TMChart_tmcTextSize, 0f);
        } finally {
            typeArray.recycle();
        }
    }

    private void init() {
        // A ViewGroup skips onDraw by default; this line enables it.
        setWillNotDraw(false);
        // A missing or zero attribute falls back to a 24 dp strip for the time labels.
        if (mPaddingBottom <= 0) {
            mPaddingBottom = GuiUtils.convertTypeValueToPixel(getContext(), 24, TypedValue.COMPLEX_UNIT_DIP);
        }
        if (mTemperaturePointRadius <= 0) {
            mTemperaturePointRadius = 8f;
        }

        mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint.setStyle(Paint.Style.STROKE);
        mGridLinePaint.setColor(mGridLineColor);
        mGridLinePaint.setStrokeWidth(mGridLineWidth > 0 ? mGridLineWidth
                : GuiUtils.convertTypeValueToPixel(getContext(), 0.2f, TypedValue.COMPLEX_UNIT_DIP));
        mGridLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 1));

        mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangePaint.setStyle(Paint.Style.FILL);
        mRangePaint.setColor(mRangeColor);

        mLowestPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLowestPaint.setStyle(Paint.Style.FILL);
        mLowestPaint.setColor(Color.LTGRAY);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mLabelColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize > 0 ? mTextSize
                : GuiUtils.convertTypeValueToPixel(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));

        mTrendPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrendPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrendPointPaint.setColor(mTemperaturePointColor);
        mTrendPointPaint.setStrokeWidth(2);

        mViewLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mViewLinePaint.setStyle(Paint.Style.STROKE);
        mViewLinePaint.setColor(mLabelColor);
        mViewLinePaint.setStrokeWidth(2);

        // Used only to cancel the long-press timer when a second finger lands; it does not zoom
        // the chart.
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Two fingers are no long press.
                stopDelayThread();
                // Returning false ends the scale gesture, so no onScale follows and a pinch never
                // rescales the chart.
                return false;
            }
        });

        // Skipped in the layout editor preview, which has no app preferences.
        if (!isInEditMode()) {
            mTmUnit = MedicalRecordUtils.getTMUnitSetting(getContext());
            updateRangeUI();
        }
    }

    /* static helpers used by the other charts */

    private static String[] getLabels(TDLinkEnum.TemperatureRangeType rangeType) {
        // Celsius14To41 uses the second label table; every other range uses the first.
        return rangeType == TDLinkEnum.TemperatureRangeType.Celsius14To41
                ? TDLinkConst.CelsiusChartYaxisTempType2 : TDLinkConst.CelsiusChartYaxisTempType1;
    }

    /**
     * Height in px of value above the lowest label, where yAxisMin is the lowest label's y and
     * yAxisMax the highest's. The screen y is yAxisMin minus the result.
     */
    public static float getYAxis(float yAxisMin, float yAxisMax, float value, TDLinkEnum.TemperatureRangeType rangeType) {
        String[] labels = getLabels(rangeType);
        float low = Float.valueOf(labels[0]);
        float high = Float.valueOf(labels[labels.length - 1]);
        // Linear between the first and last label; values outside that range land beyond the rows,
        // which is why setMeasureData clamps first. Example: if the labels run from 32 to 41 with
        // yAxisMin 500 and yAxisMax 50, a value of 36.5 gives 4.5 / 9 * 450 = 225, so the screen y
        // is 275.
        return (value - low) / (high - low) * (yAxisMin - yAxisMax);
    }

    /**
     * Bounds of the widest Y label of the unit.
     */
    public static Rect getBoundsByUnit(TDLinkEnum.TemperatureUnit unit, Paint paint) {
        // Only the height of these bounds is used by setMeasureData, to place the label rows.
        String sample = unit == TDLinkEnum.TemperatureUnit.Fahrenheit ? "105.8°F" : "41.0°C";
        Rect bounds = new Rect();
        paint.getTextBounds(sample, 0, sample.length(), bounds);
        return bounds;
    }

    /**
     * The dp value in px.
     */
    public static float getPointViewPaddingLeft(Context context, int dp) {
        return GuiUtils.convertTypeValueToPixel(context, dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Widens the chart by extraRight px, so its right end can scroll out from under a panel of that
     * width.
     */
    public static void virtualResizeViewGroup(TMChart chart, int extraRight) {
        // Sets the field on the given chart and requests a new measure, so the width includes it.
        chart.mVirtualRight = extraRight;
        chart.requestNewTrendChartLayout();
    }

    /**
     * [hours, minutes] from the oldest to the newest of the records (newest first), or an empty list
     * without records.
     */
    public static List<Integer> getSpendTime(TDLinkEnum.ScaleTime scaleTime, List<TMTrendChartVO> records) {
        List<Integer> times = new ArrayList<Integer>();
        if (records != null && records.size() > 0) {
            // The oldest record is the last element and the newest the first. Example: 125 minutes
            // apart gives [2, 5].
            long minutes = DateUtils.calculateDifferenceInMinutes(
                    records.get(records.size() - 1).getTMRecordVO().getMeasureDate().getTime(),
                    records.get(0).getTMRecordVO().getMeasureDate().getTime());
            times.add((int) (minutes / 60));
            times.add((int) (minutes % 60));
        }
        return times;
    }

    /* data */

    public void setWidthInOnePage(int width) {
        mWidthInOnePage = width;
    }

    /**
     * Before setWidthInOnePage, the screen width less 38dp.
     */
    public int getWidthInOnePage() {
        // Computed once and then cached; the editor preview uses 423 px. Example: a 1080 px screen
        // at density 3 gives 1080 - 114 = 966.
        if (mWidthInOnePage == 0) {
            if (isInEditMode()) {
                return 423;
            }
            Map<String, Integer> screenResolution = GuiUtils.getScreenResolution(getContext());
            float paddingRight = Math.round(GuiUtils.convertTypeValueToPixel(getContext(), 38, TypedValue.COMPLEX_UNIT_DIP));
            mWidthInOnePage = screenResolution.get(SCREEN_WIDTH) - (int) paddingRight;
        }
        return mWidthInOnePage;
    }

    /**
     * Holds the caller's list itself: RecordFragment refills that same list on a reload, and the
     * live readings updateMeasureRecord adds are in it too. isImportedRecords is not read: the
     * callers do not fill it.
     */
    public void setMeasureRecords(List<TMTrendChartVO> records, List<Boolean> isImportedRecords) {
        // null becomes an empty list, so later size checks never meet null.
        mRecords = records != null ? records : new ArrayList<TMTrendChartVO>();
        refresh();
    }

    public void setNotes(List<MedicalRecordNoteVO> notes) {
        // Notes are copied, unlike records, so addNote and removeNote change only the chart's own
        // list.
        mNotes = notes != null ? new ArrayList<MedicalRecordNoteVO>(notes) : new ArrayList<MedicalRecordNoteVO>();
        refresh();
    }

    /**
     * The chart's own list, newest first; index i matches IndexOfRecordPoint.
     */
    public List<TMTrendChartVO> getRecords() {
        return mRecords;
    }

    public List<MedicalRecordNoteVO> getNotes() {
        return mNotes;
    }

    public void addNote(MedicalRecordNoteVO note) {
        // Appended at the end; order does not matter, since each note is placed by its own time.
        mNotes.add(note);
        refresh();
    }

    public void updateNote(MedicalRecordNoteVO note, int index) {
        // An index out of range is ignored, with no refresh.
        if (index >= 0 && index < mNotes.size()) {
            mNotes.set(index, note);
            refresh();
        }
    }

    /**
     * Removes the first note with the same id.
     */
    public void removeNote(MedicalRecordNoteVO note) {
        for (int i = 0; i < mNotes.size(); i++) {
            // Matched by getMedicalRecordNoteId rather than by object; with no match, only the
            // refresh happens.
            if (mNotes.get(i).getMedicalRecordNoteId() == note.getMedicalRecordNoteId()) {
                mNotes.remove(i);
                break;
            }
        }
        refresh();
    }

    /**
     * Adds a live reading as the newest record and returns it.
     */
    public TMTrendChartVO updateMeasureRecord(float temperature, Date measureDate) {
        TMRecordVO recordVO = new TMRecordVO();
        recordVO.setTemperature(temperature);
        recordVO.setMeasureDate(measureDate);
        recordVO.setStartDate(measureDate);
        TMTrendChartVO vo = new TMTrendChartVO();
        vo.setTMRecordVO(recordVO);
        // Inserted at index 0 to keep the list newest first.
        mRecords.add(0, vo);
        refresh();
        return vo;
    }

    public TMTrendChartVO updateMeasureRecord(float temperature, Date measureDate, TemperatureRecord record) {
        return updateMeasureRecord(temperature, measureDate);
    }

    public boolean isMeterLo(TMTrendChartVO vo) {
        // Compares after the float cast. A match is drawn on the lowest label by setMeasureData.
        return vo != null && vo.getTMRecordVO() != null
                && (float) vo.getTMRecordVO().getTemperature() == TDLinkConst.TM_METER_LOW;
    }

    public void setScaleTime(TDLinkEnum.ScaleTime scaleTime) {
        mScaleTime = scaleTime;
        refresh();
    }

    public TDLinkEnum.ScaleTime getScaleTime() {
        return mScaleTime;
    }

    public void updateRangeUI() {
        // The stored value may be a string or a number; toString followed by Float.valueOf accepts
        // either.
        mTargetLow = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString());
        mTargetHigh = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());
        // postInvalidate allows a call from any thread. The band is drawn from these values in
        // onDraw, so no point positions change and no refresh is needed.
        postInvalidate();
    }

    public void updateUnit() {
        // The unit changes the label bounds and therefore the Y axis, so every position is
        // recomputed.
        mTmUnit = MedicalRecordUtils.getTMUnitSetting(getContext());
        refresh();
    }

    /**
     * Shows a grey band over the lowest Y row, where readings below the chart's range are drawn.
     */
    public void showLowestView(boolean show) {
        mShowLowestView = show;
        postInvalidate();
    }

    /* layout */

    /**
     * The positions are computed on the UI thread; from a worker thread this is posted.
     */
    private void refresh() {
        // Positions depend on getHeight and are written into the objects onDraw reads, so they are
        // computed only on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updatePointAndInvalidateUI();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updatePointAndInvalidateUI();
                }
            });
        }
    }

    public void updatePointAndInvalidateUI() {
        setMeasureData();
        // Positions first, so the width measured next already sees the newest point's x.
        requestNewTrendChartLayout();
    }

    public void requestNewTrendChartLayout() {
        // requestLayout measures the width again from the new data; invalidate redraws even when
        // the size stays the same.
        requestLayout();
        invalidate();
    }

    protected TDLinkEnum.TemperatureRangeType getRangeType() {
        return mTemperatureRangeType;
    }

    /**
     * The main chart publishes its label rows for TMRightChart.
     */
    protected void onYAxisChanged(List<Point> points) {
        // Cleared and refilled in place, so anyone holding the list sees the update.
        storeYAxisData.clear();
        storeYAxisData.addAll(points);
    }

    /**
     * Computes the Y axis (as TMChartY does for its labels) and the position of every record and
     * note.
     */
    public void setMeasureData() {
        String[] labels = getLabels(getRangeType());
        Rect bounds = getBoundsByUnit(mTmUnit, mTextPaint);
        mTrendPointViewTop = 0;
        // getHeight is 0 before the first layout; onSizeChanged runs this method again once the
        // real height is known.
        mTrendPointViewBottom = (int) (getHeight() - mPaddingBottom);
        // Example: height 624 and padding 24 give a bottom of 600; with, say, 10 labels, offset is
        // 60. A text height of 20 then gives mYAxisMax = 60 - 20 - 10 = 30 and mYAxisMin = 600 -
        // 30 = 570.
        int offset = (mTrendPointViewBottom - mTrendPointViewTop) / labels.length;
        mYAxisMax = mTrendPointViewTop + offset - bounds.height() - bounds.height() / 2;
        mYAxisMin = mTrendPointViewTop + offset * labels.length - bounds.height() - bounds.height() / 2;

        List<Point> points = new ArrayList<Point>();
        for (String label : labels) {
            points.add(new Point(0, (int) toY(Float.valueOf(label))));
        }
        mYAxisPoints = points;
        // Overridable, so another chart class can choose not to publish its rows.
        onYAxisChanged(points);

        List<TMTrendChartVO> records = mRecords;
        List<MedicalRecordNoteVO> notes = mNotes;
        // The oldest record is the last one; a note that is older still moves the start back.
        mStartMillis = records.size() > 0
                ? records.get(records.size() - 1).getTMRecordVO().getMeasureDate().getTime() : System.currentTimeMillis();
        for (MedicalRecordNoteVO note : notes) {
            mStartMillis = Math.min(mStartMillis, note.getMeasureDateTime());
        }

        float low = Float.valueOf(labels[0]);
        float high = Float.valueOf(labels[labels.length - 1]);
        for (TMTrendChartVO vo : records) {
            // Clamped into the label range; a meter-low record goes straight to the lowest label.
            float value = isMeterLo(vo) ? low : Math.max(low, Math.min(high, (float) vo.getTMRecordVO().getTemperature()));
            // Readings under the range sit on the lowest row, as TMRightChart draws them.
            if (getRangeType() == TDLinkEnum.TemperatureRangeType.Celsius32To41 && value < 33) {
                // Example: in Celsius32To41, a clamped 32.6 is drawn at 32, while 33.0 keeps its
                // own place.
                value = 32;
            } else if (getRangeType() == TDLinkEnum.TemperatureRangeType.Celsius14To41 && value < 20) {
                value = 17;
            }
            vo.setPosition(toX(vo.getTMRecordVO().getMeasureDate().getTime()), toY(value));
        }
        for (MedicalRecordNoteVO note : notes) {
            // Notes sit along the top edge, pushed down by one point radius.
            note.setPosition(toX(note.getMeasureDateTime()), mTrendPointViewTop + mTemperaturePointRadius);
        }
    }

    private float getPixelsPerMillis() {
        // One page width per scale period, with at least one hour. Example: a scale value of 1 and
        // 966 px per page give 966 / 3,600,000 px per ms, so 30 minutes spans 483 px.
        return getWidthInOnePage() / (Math.max(1, mScaleTime.getValue()) * (float) DateUtils.HOUR_IN_MILLIS);
    }

    private float toX(long millis) {
        // mStartMillis maps to the right edge of the Y axis strip, so the oldest point sits just
        // right of the labels.
        return getYAxisViewRight() + (millis - mStartMillis) * getPixelsPerMillis();
    }

    private float toY(float value) {
        // Screen y grows downward, so the height above the lowest row is subtracted from that
        // row's y.
        return mYAxisMin - getYAxis(mYAxisMin, mYAxisMax, value, getRangeType());
    }

    /**
     * x of the newest record, 0 without records.
     */
    public float getScrollToX() {
        List<TMTrendChartVO> records = mRecords;
        // The newest record is first in the list, so its x is the right end of the trend.
        return records.size() > 0 ? records.get(0).getXPosition() : 0;
    }

    public float getYAxisMin() {
        return mYAxisMin;
    }

    public float getYAxisMax() {
        return mYAxisMax;
    }

    /**
     * Right edge of the Y axis strip over the chart's left side.
     */
    public float getYAxisViewRight() {
        // The same px offset is the x of mStartMillis.
        return getPointViewPaddingLeft(getContext(), POINT_VIEW_PADDING_LEFT);
    }

    /**
     * The scale decides the pages as in TMChartXAxis: one per 20 records, at least 4 (12 h), 6 (4 h)
     * or 13 (1 h); and the newest point can scroll to 60% of a page.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        int pageWidth = getWidthInOnePage();
        // Example: 100 records give max(4, 5) = 5 pages; at Hour4 that rises to 6.
        int pointCount = Math.max(4, mRecords.size() / 20);
        int pages;
        switch (mScaleTime) {
            case Hour4:
                pages = Math.max(pointCount, 6);
                break;
            case Hour1:
                pages = Math.max(pointCount, 13);
                break;
            default:
                pages = pointCount;
                break;
        }
        // Example: 6 pages of 966 px give 5796; a newest point at x 6000 raises this to 6000 + 386
        // = 6386, and then mVirtualRight is added.
        return Math.max(pages * pageWidth, (int) (getScrollToX() + pageWidth * 0.4f)) + mVirtualRight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width only ever raises the width; the height takes the spec's size whatever
        // its mode.
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec)),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * No children are placed; everything is drawn in onDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes positions for the new height; the point y values depend on it.
        setMeasureData();
    }

    /* drawing */

    public void onInitImg() {
        // Decoded at most once, until onDestroyImg recycles it.
        if (mBmpNoteIcon == null) {
            mBmpNoteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.history_point2);
        }
    }

    public void onDestroyImg() {
        if (mBmpNoteIcon != null) {
            // After recycle, the next onDraw decodes the icon again through onInitImg.
            mBmpNoteIcon.recycle();
            mBmpNoteIcon = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        String[] labels = getLabels(getRangeType());

        // The band runs between the high and low target rows; toY puts the higher value nearer the
        // top.
        canvas.drawRect(0, toY(mTargetHigh), width, toY(mTargetLow), mRangePaint);
        if (mShowLowestView) {
            // From the second label row down to the lowest row.
            canvas.drawRect(0, toY(Float.valueOf(labels[1])), width, mYAxisMin, mLowestPaint);
        }
        for (Point p : mYAxisPoints) {
            canvas.drawLine(0, p.y, width, p.y, mGridLinePaint);
        }

        // A time label every quarter of the scale: 15 min, 1 h or 3 h, from the left edge's time.
        long step = Math.max(1, mScaleTime.getValue()) * 15 * DateUtils.MINUTE_IN_MILLIS;
        // Time at x = 0, which lies left of mStartMillis by the width of the Y strip.
        long start = mStartMillis - (long) (getYAxisViewRight() / getPixelsPerMillis());
        // The first gridline is the next whole step after start in local time: adding the zone
        // offset aligns steps to local clock marks, and the offset is then removed again. Example:
        // a 1 h step in UTC+8 with start at 09:40 local puts the first line at 10:00.
        long zoneOffset = TimeZone.getDefault().getOffset(start);
        // Formats in the default time zone, matching the local alignment above.
        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");
        // Centres the labels vertically in the bottom padding strip.
        float textY = mTrendPointViewBottom + (mPaddingBottom + mTextPaint.getTextSize()) / 2;
        // The getPixelsPerMillis check avoids an endless loop: with a page width of 0, toX stays
        // constant and never reaches width.
        for (long t = ((start + zoneOffset) / step + 1) * step - zoneOffset; getPixelsPerMillis() > 0 && toX(t) < width; t += step) {
            float x = toX(t);
            canvas.drawLine(x, mTrendPointViewTop, x, mTrendPointViewBottom, mGridLinePaint);
            canvas.drawText(timeSdf.format(new Date(t)), x, textY, mTextPaint);
        }

        List<TMTrendChartVO> records = mRecords;
        for (int i = 0; i < records.size(); i++) {
            TMTrendChartVO vo = records.get(i);
            if (i > 0) {
                // Each point is joined to the previous, newer one, so the list order sets the
                // line.
                canvas.drawLine(records.get(i - 1).getXPosition(), records.get(i - 1).getYPosition(),
                        vo.getXPosition(), vo.getYPosition(), mTrendPointPaint);
            }
            canvas.drawCircle(vo.getXPosition(), vo.getYPosition(), mTemperaturePointRadius, mTrendPointPaint);
        }
        if (mSelVO != null) {
            // Selection ring at twice the point radius, drawn with the view line paint.
            canvas.drawCircle(mSelVO.getXPosition(), mSelVO.getYPosition(), mTemperaturePointRadius * 2, mViewLinePaint);
        }

        // Decodes the icon on the first draw if it is not loaded yet.
        onInitImg();
        if (mBmpNoteIcon != null) {
            for (MedicalRecordNoteVO note : mNotes) {
                // The icon is centred on the note's x and hangs down from its y.
                canvas.drawBitmap(mBmpNoteIcon, note.getXPosition() - mBmpNoteIcon.getWidth() / 2f, note.getYPosition(), null);
            }
            if (mSelNoteVO != null) {
                // Ring around the icon's centre, with the icon's width as radius.
                canvas.drawCircle(mSelNoteVO.getXPosition(), mSelNoteVO.getYPosition() + mBmpNoteIcon.getHeight() / 2f,
                        mBmpNoteIcon.getWidth(), mViewLinePaint);
            }
        }

        if (mViewLineState == ViewLineState.Visible || mViewLineState == ViewLineState.Moving) {
            canvas.drawLine(mViewLineX, mTrendPointViewTop, mViewLineX, mTrendPointViewBottom, mViewLinePaint);
        }
    }

    /* long press view line; x is in the chart's own coordinates (those of view_line_view over it) */

    public ScaleGestureDetector getScaleDetector() {
        return mScaleDetector;
    }

    public void setOnDelayThreadListener(DelayThreadListener listener) {
        mDelayThreadListener = listener;
    }

    /**
     * True from startDelayThread until the listener has been told or stopDelayThread ran.
     */
    public boolean isAliveDelayThread() {
        return mDelayThread != null;
    }

    public void startDelayThread() {
        // A running timer is not interrupted here; replacing the reference makes it silent when it
        // fires, since only the current one calls back.
        mDelayThread = new DelayThread();
        mDelayThread.start();
    }

    public void stopDelayThread() {
        DelayThread thread = mDelayThread;
        // Cleared before the interrupt, so a callback already posted also finds itself stale.
        mDelayThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Sleeps DELAY_MILLIS, then calls DelayThreadListener.onFinished on the UI thread unless stopped.
     */
    private class DelayThread extends Thread {
        @Override
        public void run() {
            try {
                // The interrupt from stopDelayThread ends the sleep and the thread, with no
                // callback.
                Thread.sleep(DELAY_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread, so a timer stopped or replaced after its sleep
                    // ended calls back nothing.
                    if (mDelayThread == DelayThread.this) {
                        mDelayThread = null;
                        if (mDelayThreadListener != null) {
                            mDelayThreadListener.onFinished();
                        }
                    }
                }
            });
        }
    }

    public ViewLineState getViewLineState() {
        return mViewLineState;
    }

    public void setViewLineState(ViewLineState state) {
        // Redraws at once; only Visible and Moving show the line.
        mViewLineState = state;
        invalidate();
    }

    public void initViewLine() {
        mViewLineState = ViewLineState.Normal;
        mViewLineX = 0;
        invalidate();
    }

    /**
     * Puts the line at x, or on the record at recordIndex when it is not -1.
     */
    public void setViewLineXAxis(float x, float prevX, int recordIndex) {
        List<TMTrendChartVO> records = mRecords;
        // A valid index snaps the line to that record's point; -1 or any index out of range keeps
        // the raw x.
        mViewLineX = recordIndex >= 0 && recordIndex < records.size() ? records.get(recordIndex).getXPosition() : x;
        invalidate();
    }

    /**
     * Fades the line in.
     */
    public void startViewLineAnim() {
        // Alpha rises from 0 to 255 over 300 ms. The selection rings share mViewLinePaint, so they
        // fade in with the line.
        ValueAnimator anim = ValueAnimator.ofInt(0, 255);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mViewLinePaint.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });
        anim.start();
    }

    private float getTouchRange() {
        // 16 dp in px, the tolerance for every touch on the line, the records and the notes.
        return GuiUtils.convertTypeValueToPixel(getContext(), 16, TypedValue.COMPLEX_UNIT_DIP);
    }

    public boolean isTouchViewLineXAxis(float x) {
        return Math.abs(x - mViewLineX) <= getTouchRange();
    }

    /**
     * Index of the record nearest to x while x is over the drawn trend (from the oldest point to the
     * newest, give or take the touch range), else -1.
     */
    public int IndexOfRecordPoint(float x) {
        List<TMTrendChartVO> records = mRecords;
        // Example: points from x 100 (oldest) to 900 (newest) with a 48 px range accept x from 52
        // to 948.
        if (records.size() == 0 || x < records.get(records.size() - 1).getXPosition() - getTouchRange()
                || x > records.get(0).getXPosition() + getTouchRange()) {
            return -1;
        }
        int index = 0;
        for (int i = 1; i < records.size(); i++) {
            // Strictly less keeps the lower, newer index on a tie.
            if (Math.abs(records.get(i).getXPosition() - x) < Math.abs(records.get(index).getXPosition() - x)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Index of the note nearest to x within the touch range, else -1.
     */
    public int IndexOfNotePoint(float x) {
        List<MedicalRecordNoteVO> notes = mNotes;
        int index = -1;
        for (int i = 0; i < notes.size(); i++) {
            float distance = Math.abs(notes.get(i).getXPosition() - x);
            // Only notes within range count; of those the nearest wins, and a tie keeps the
            // earlier index.
            if (distance <= getTouchRange() && (index == -1 || distance < Math.abs(notes.get(index).getXPosition() - x))) {
                index = i;
            }
        }
        return index;
    }

    public void setSelVO(TMTrendChartVO vo) {
        // Null clears the highlight ring.
        mSelVO = vo;
        invalidate();
    }

    public void setSelNoteVO(MedicalRecordNoteVO vo) {
        mSelNoteVO = vo;
        invalidate();
    }
}

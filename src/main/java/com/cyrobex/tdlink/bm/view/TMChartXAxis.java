/*
 * Lays out an x-axis strip whose width grows with the number of measurement records and the chosen
 * time scale. Callers pass records through setMeasureRecords or updateMeasureRecord. Each call
 * copies or prepends records, updates the parallel date and time label lists, recomputes the width
 * through requestNewTrendChartLayout and invalidates the single child label view.
 * getSuggestedMinimumWidth turns the record count and scale into a whole number of page widths,
 * and the page width is cached in a static field shared by every instance. The child view is
 * placed in onSizeChanged, not onLayout, and covers the whole strip.
 */
package com.cyrobex.tdlink.bm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMChartXAxis extends ViewGroup {
    private XAxisLabelView mXAxisLabelView;
    private static final String TAG = TMChartXAxis.class.getSimpleName();

    /**
     * Public values set together through setInterval and readable directly by callers.
     */
    public float mXInterval,
            mLastLabelXAxis;

    private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
    private static final String SCREEN_WIDTH = "SCREEN_WIDTH";

    private Context mContext;

    private List<TMTrendChartVO> mRecords;      //used for TrendView
    /**
     * Index-aligned with mRecords: both are cleared, filled and prepended together, so entry i of
     * one always belongs to entry i of the other.
     */
    private List<Boolean> mIsImportedRecords;
    /**
     * One "MM/dd" and one "HH:mm" string per record at the same index; setMeasureRecords builds
     * them as new lists each time.
     */
    private List<String> mDateStrs,
            mTimeStrs;

    private TDLinkEnum.ScaleTime mScaleTime;

    private int mLabelColor;

    private float mTextSize,
                  mTextSize2;
    private Paint mTextPaint, mTextPaint2;

    /**
     * Static, so one value is shared by every instance; it is computed from the screen width on
     * the first width query and then reused until setWidthInOnePage replaces it.
     */
    private static int mWidthInOnePage;
    
    public TMChartXAxis(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TMChartXAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAttrs(context, attrs);
        init();
    }

    public TMChartXAxis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initAttrs(context, attrs);
        init();
    }

    /**
     * Re-calculate the layout. It should be called after updating the chart UI.
     */
    public void requestNewTrendChartLayout() {
        // Setting new FrameLayout params replaces any params from XML. The width is recomputed
        // from the current records and scale. The height keeps the current params' height (the
        // XML one at first), or getHeight() when there are no params yet.
        requestLayout();

        //Fixed the width issue of TrendChartView display. Resize layout will solve this
        int layoutWidth = getSuggestedMinimumWidth(),
                layoutHeight = getLayoutParams() != null ? getLayoutParams().height : getHeight();
        // The width comes from getSuggestedMinimumWidth, so it reflects the records and scale set
        // just before this call.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
        this.setLayoutParams(params);
    }

    /**
     * Reads the label colour and both text sizes from the TMChartXAxis styleable; a missing colour
     * gives white and a missing size gives 2 px, which is above 0 and so is used as is instead of
     * the 10sp fallback.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TMChartXAxis,
                0,
                0
        );
        try {
            // The single-argument constructor skips this step, leaving both text sizes at 0, so
            // the paints fall back to 10sp.
            mLabelColor = a.getColor(R.styleable.TMChartXAxis_xaxLabelColor, Color.WHITE);
            mTextSize = a.getDimension(R.styleable.TMChartXAxis_xaxTextSize, 2);
            mTextSize2 = a.getDimension(R.styleable.TMChartXAxis_xaxTextSize2, 2);
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Returns the strip width as whole pages: one page per 20 records, at least 4, then raised to
     * a per-scale floor. With 100 records, 100 / 20 = 5, so Hour12 gives 5 pages, Hour4 its floor
     * of 6 and Hour1 its floor of 13; Hour1 passes its floor only from 280 records (14 pages).
     * Because the count is never below 4, Hour12 always takes the count itself.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        int minimumPointCount = 20;     //Minimum point count
        int pointCount = (mRecords != null?mRecords.size():0) / minimumPointCount;

        if (pointCount <= 4) {
            pointCount = 4;
        }

        //get the width of page only one time.
        if (mWidthInOnePage == 0) {
            if (isInEditMode()) {
                // A fixed width lets the layout editor measure the view without reading a real
                // screen.
                mWidthInOnePage = 423;
            } else {
                Map<String,Integer> screenResolution = GuiUtils.getScreenResolution(getContext());
                // The page is the screen width less 38dp, rounded to whole pixels; e.g. 1080 px at
                // density 3 gives 1080 - 114 = 966.
                float paddingRight = Math.round(GuiUtils.convertTypeValueToPixel(getContext(), 38, TypedValue.COMPLEX_UNIT_DIP));
                mWidthInOnePage = screenResolution.get(SCREEN_WIDTH) - (int)paddingRight;
            }
        }

        // mScaleTime must not be null, since switching on a null enum throws. In edit mode the
        // three scales return a fixed 1, 2 or 4 pages whatever the records; any other scale
        // returns 0.
        switch (mScaleTime) {
            case Hour12: {
                if (isInEditMode()) {
                    return mWidthInOnePage;
                }
                return (pointCount > 3?pointCount * mWidthInOnePage:mWidthInOnePage*3);
            }
            case Hour4: {
                if (isInEditMode()) {
                    return mWidthInOnePage*2;
                }
                return (pointCount > 6?pointCount * mWidthInOnePage:mWidthInOnePage*6);
            }
            case Hour1: {
                if (isInEditMode()) {
                    return mWidthInOnePage*4;
                }
                return (pointCount > 13?pointCount * mWidthInOnePage:mWidthInOnePage*13);
            }
            default: {
                return 0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is never less than the page-multiple width, even when the parent offers less;
        // the height is the spec size whatever its mode.
        int desiredWidth = getSuggestedMinimumWidth();
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec),
                specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int finalWidth = Math.max(desiredWidth, specWidthSize),
                finalHeight = specHeightSize;

        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Children are not placed here; the label view is laid out in onSizeChanged, so it moves only
     * when this view's size changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTrendChartSubViewLayout(w, h);
    }

    /**
     * Stretches the label view over the full width and height of this view.
     */
    private void setTrendChartSubViewLayout(float trendChartWidth, float trendChartHeight) {
        RectF trendRect = new RectF(0, 0, trendChartWidth, trendChartHeight);

        //Set mXAxisLabelView layout
        mXAxisLabelView.layout((int) trendRect.left, (int) trendRect.top, (int) trendRect.right, (int) trendRect.bottom);
    }

    /**
     * Text is centred horizontally on the x given to drawText; a size of 0 or less, as after the
     * one-argument constructor, falls back to 10sp.
     */
    private void initTextPaint() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setColor(mLabelColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        if (mTextSize > 0)
            mTextPaint.setTextSize(mTextSize);
        else
            mTextPaint.setTextSize(convertTypeValueToPixel(10, TypedValue.COMPLEX_UNIT_SP));
    }
    
    /**
     * Same setup as initTextPaint but sized from mTextSize2.
     */
    private void initTextPaint2() {
        mTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint2.setColor(mLabelColor);
        mTextPaint2.setTextAlign(Paint.Align.CENTER);
        if (mTextSize2 > 0)
            mTextPaint2.setTextSize(mTextSize2);
        else
            mTextPaint2.setTextSize(convertTypeValueToPixel(10, TypedValue.COMPLEX_UNIT_SP));
    }
    
    /**
     * Add the corresponding views into this layout
     */
    private void initTrendChartViews() {
        // The label view is the only child, and setTrendChartSubViewLayout needs it to exist
        // before the first size change.
        mXAxisLabelView = new XAxisLabelView(getContext());
        addView(mXAxisLabelView);
    }
    
    /**
     * Runs from every constructor, after initAttrs where attributes are read, so the paints pick
     * up the attribute colour and sizes; the scale starts at Hour1. Each call adds a new label
     * view as a further child.
     */
    public void init() {
        mScaleTime = TDLinkEnum.ScaleTime.Hour1;
        initTextPaint();
        initTextPaint2();
        initTrendChartViews();
    }

    /**
     * Replaces the shared page width for every instance; a value of 0 makes the next width query
     * compute it again from the screen.
     */
    public void setWidthInOnePage(int width) {
        mWidthInOnePage = width;
    }

    /**
     * Returns the record count, never below 6; with no records it returns 6.
     */
    private int getPointCount() {
        int maxPointCount = 6;
        int pointCount = (mRecords != null)?mRecords.size():0;
        pointCount = (pointCount < maxPointCount)?maxPointCount:pointCount;
        return pointCount;
    }

    public TDLinkEnum.ScaleTime getScaleTime() {
        return mScaleTime;
    }

    /**
     * The width is recomputed for the new scale before the label view is invalidated.
     */
    public void setScaleTime(TDLinkEnum.ScaleTime scaleTime) {
        mScaleTime = scaleTime;
        requestNewTrendChartLayout();
        mXAxisLabelView.invalidate();
    }

    public void setInterval(float xInterval, float lastLabelX) {
        mXInterval = xInterval;
        mLastLabelXAxis = lastLabelX;
    }

    /**
     * use called to show the point in chart
     * @param records
     */
    public void setMeasureRecords(List<TMTrendChartVO> records, List<Boolean> isImportedRecords) {
        // In edit mode the call does nothing and the lists stay null. isImportedRecords must have
        // at least as many entries as records, since it is read at the same index; a null records
        // list leaves both lists empty.
        if (!isInEditMode()) {
            if (mRecords == null) {
                mRecords = new ArrayList<TMTrendChartVO>();
                mIsImportedRecords = new ArrayList<Boolean>();
            } else {
                mRecords.clear();
                mIsImportedRecords.clear();
            }

            if (records != null) {
                for (int i = 0;i < records.size();i++) {
                    // Each entry becomes a new TMTrendChartVO with note count 0 that takes the
                    // caller's x and y position and record data.
                    TMTrendChartVO record = new TMTrendChartVO();
                    record.setNoteCount(0);
                    record.setPosition(records.get(i).getXPosition(), records.get(i).getYPosition());
                    record.setTMRecordVO(records.get(i).getTMRecordVO());
                    mRecords.add(record);
                    // A null entry in isImportedRecords throws when it is unboxed here.
                    mIsImportedRecords.add(new Boolean(isImportedRecords.get(i)));
                }
            }
            TMTrendChartVO record = null;
            String dateStr, timeStr;
            // Formatting uses the default locale and time zone; each record's measure date must be
            // set, or format throws.
            mDateStrs = new ArrayList<String>();
            mTimeStrs = new ArrayList<String>();
            for (int i = 0;i < mRecords.size();i++) {
                record = mRecords.get(i);
                SimpleDateFormat dateSdf = new SimpleDateFormat("MM/dd");
                SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");
                dateStr = dateSdf.format(record.getTMRecordVO().getMeasureDate());
                timeStr = timeSdf.format(record.getTMRecordVO().getMeasureDate());
                mDateStrs.add(dateStr);
                mTimeStrs.add(timeStr);
            }

            // The relayout runs after the strings are built, so the width matches the new record
            // count.
            requestNewTrendChartLayout();

            mXAxisLabelView.invalidate();
        }
    }

    /**
     * used to add new point to chart
     * @param newRecord
     */
    public void updateMeasureRecord(TMTrendChartVO newRecord, Boolean isImported) {
        // setMeasureRecords must have run outside edit mode first, because the four lists are
        // created there; otherwise the insert throws.
        if (!isInEditMode()) {
            // The new record goes to index 0 in all four lists, keeping them aligned; unlike
            // setMeasureRecords, it is stored as given, not copied.
            mRecords.add(0, newRecord);
            mIsImportedRecords.add(0, new Boolean(isImported));

            SimpleDateFormat dateSdf = new SimpleDateFormat("MM/dd");
            SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm");
            String dateStr = dateSdf.format(newRecord.getTMRecordVO().getMeasureDate());
            String timeStr = timeSdf.format(newRecord.getTMRecordVO().getMeasureDate());
            mDateStrs.add(0, dateStr);
            mTimeStrs.add(0, timeStr);

            requestNewTrendChartLayout();

            mXAxisLabelView.invalidate();
        }
    }

    /**
     * The child covering the strip; its onDraw adds nothing to the default View drawing.
     */
    private class XAxisLabelView extends View {
        public XAxisLabelView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }
    
    /**
     * Converts a value in the given TypedValue unit to pixels with this view's display metrics;
     * e.g. 10sp at a scaled density of 2 gives 20 px.
     */
    private float convertTypeValueToPixel(float typeValue, int toPixelType) {
        return TypedValue.applyDimension(toPixelType, typeValue, getResources().getDisplayMetrics());
    }

    /*
     * Get the screen width and height in pixels
     */
    @SuppressLint("NewApi")
    private HashMap<String, Integer> getScreenResolution() {
        // Returns the default display size in pixels under SCREEN_HEIGHT and SCREEN_WIDTH; API 13
        // and later use Display.getSize, older versions the older getWidth and getHeight.
        int screenHeight = 0, screenWidth = 0;
        Point size = new Point();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { //API 13
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;

        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put(SCREEN_HEIGHT, screenHeight);
        map.put(SCREEN_WIDTH, screenWidth);

        return map;
    }
}

/*
 * Draws the temperature scale beside a trend chart: a view group that keeps an empty strip at the
 * top and bottom and paints temperature labels in a column between them. Construction reads styled
 * sizes and colours, builds the paints, then adds three child views. onSizeChanged positions those
 * children, and all drawing happens in the inner axis view's onDraw. Each draw picks one of two
 * label arrays by the shared static range type, spaces the labels from the parent chart's
 * point-area bounds when a parent is set, and refills the public static storeYAxisData list with
 * one point per label.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.widget.actionsheet.TMWheelButton;

import java.util.List;
import java.util.Vector;

public class TMChartYAxis extends ViewGroup {

    private Context mContext;
    private Bitmap mBmpNoteIcon;

    private DateView mDateView;
    private HourView mHourView;
    public YAxisView mYAxisView;

    /**
     * Pixel y values, so mYAxisMin is the lower edge on screen and holds the larger number. Both
     * are rewritten on every YAxisView draw.
     */
    private float mYAxisMin;
    private float mYAxisMax;

    private int mGridLineColor;
    private float mGridLineWidth;
    private int mTextColor;
    private float mTextSize;

    //*** public value
    public int mParentPointViewTop = 0;
    public int mParentPointViewBottom = 0;


    private Paint mGridLinePaint;
    private Paint mGridLinePaint2;
    private Paint mTextPaint;

    /**
     * parent
     */
    public TMChart2 parentTMChart;

    /**
     * 紀錄存放y軸座標
     */
    public static List<Point> storeYAxisData = new Vector<>();
    public TDLinkEnum.TemperatureUnit mTmUnit;
    /**
     * Static, so changing it affects every axis. It selects the label array and the "32"/"89"
     * special labels, and defaults to Celsius32To41.
     */
    public static TDLinkEnum.TemperatureRangeType mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius32To41;

    /**
     * This constructor skips initAttrs, so mTextSize and mGridLineWidth stay 0 and the paints fall
     * back to 10sp text and 0.2dp lines. It also leaves storeYAxisData as it is.
     */
    public TMChartYAxis(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TMChartYAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        storeYAxisData = new Vector<>();
        // Attributes must be read before init(), because the paint setup there reads
        // mGridLineWidth and mTextSize.
        initAttrs(context, attrs);
        init();
    }

    public TMChartYAxis(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAttrs(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Intentionally empty: children are positioned only in onSizeChanged, so a layout pass without
     * a size change keeps their existing bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect textRect = new Rect();
        mTextPaint.getTextBounds("000°C",0,5,textRect);
        // Width is 1.2 times the width of a three-digit Celsius label, matching the YAxisView
        // width set in setTrendChartSubViewLayout. For example, a 100 px text width gives a 120 px
        // wide column, while the height is taken from the spec as given.
        setMeasuredDimension((int) (textRect.width() * 1.2f),MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTrendChartSubViewLayout(w, h);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.YAxis,
                0,
                0);

        try {
            // yaxLabelPadding is not read. Fallbacks are 2 px for line width and 40 px for text
            // size.
            mGridLineColor = ta.getColor(R.styleable.YAxis_yaxGridLineColor, Color.WHITE);
            mGridLineWidth = ta.getDimension(R.styleable.YAxis_yaxGridLineWidth, 2);

            mTextColor = ta.getColor(R.styleable.YAxis_yaxTextColor, Color.WHITE);
            mTextSize = ta.getDimension(R.styleable.YAxis_yaxTextSize, 40);


        } finally {
            ta.recycle();
        }
    }


    /**
     * Children are laid out in order because YAxisView's top and bottom come from
     * mDateView.getBottom() and mHourView.getTop(). Laying it out first would use stale bounds.
     */
    private void setTrendChartSubViewLayout(float w, float h) {

        RectF bounds = new RectF(0, 0, w, h);
        Rect textRect = new Rect();

        mTextPaint.getTextBounds("00/00", 0, 5, textRect);
        // The top strip is 1.5 times the height of "00/00", for example 30 px for 20 px text.
        mDateView.layout((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) (textRect.height() * 1.5f));

        mTextPaint.getTextBounds("00", 0, 2, textRect);
        mHourView.layout((int) bounds.left, (int) (bounds.bottom - 1.5f * textRect.height()), (int) bounds.right, (int) bounds.bottom);

        mTextPaint.getTextBounds("000°C", 0,  5, textRect);
        // Because the measured width uses the same 1.2 factor, left normally lands at or near 0,
        // and the axis spans the whole width.
        mYAxisView.layout (
                (int) (bounds.right - 1.2f * textRect.width()),   //left
                (int) (mDateView.getBottom()),                  //top
                (int) bounds.right,                               //right
                (int) (mHourView.getTop()));                    //bottom
    }

    private void initGridLinePaint() {
        mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mGridLinePaint.setColor(Color.DKGRAY);

        // A width that is not positive falls back to 0.2dp. The styled fallback is 2 px, so this
        // branch is only reached without attributes or with a non-positive value.
        if (mGridLineWidth > 0) {
            mGridLinePaint.setStrokeWidth(mGridLineWidth);
        } else {
            float defaultLineWidth = GuiUtils.convertTypeValueToPixel(getContext(), 0.2f,
                    TypedValue.COMPLEX_UNIT_DIP);
            mGridLinePaint.setStrokeWidth(defaultLineWidth);
        }
    }

    private void initGridLinePaint2() {
        mGridLinePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        mGridLinePaint2.setColor(mGridLineColor);

        if (mGridLineWidth > 0) {
            mGridLinePaint2.setStrokeWidth(mGridLineWidth);
        } else {
            float defaultLineWidth = GuiUtils.convertTypeValueToPixel(getContext(), 0.2f,
                    TypedValue.COMPLEX_UNIT_DIP);
            mGridLinePaint2.setStrokeWidth(defaultLineWidth);
        }
    }

    private void initTextPaint() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // A size that is not positive falls back to 10sp converted to pixels.
        if (mTextSize > 0) {
            mTextPaint.setTextSize(mTextSize);
        } else {
            float defaultTextSize = GuiUtils.convertTypeValueToPixel(getContext(), 10.0f,
                    TypedValue.COMPLEX_UNIT_SP);
            mTextPaint.setTextSize(defaultTextSize);
        }
    }

    /**
     * In the layout editor the unit is fixed to Celsius instead of being read from settings. The
     * paints must exist before any measure or size change, since onMeasure and the layout code use
     * mTextPaint.
     */
    public void init() {
        if (isInEditMode()) {
            mTmUnit = TDLinkEnum.TemperatureUnit.Celsius;
        } else {

            mTmUnit = MedicalRecordUtils.getTMUnitSetting(mContext);



        }
        initImg();
        initGridLinePaint();
        initGridLinePaint2();
        initTextPaint();
        initTrendChartViews();
    }

    /**
     * Recycles any earlier bitmap before decoding again, so calling init() twice does not keep two
     * bitmaps.
     */
    private void initImg() {
        if (mBmpNoteIcon != null) {
            this.onDestroy();
        }
        mBmpNoteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.history_point2);
    }

    public void onDestroy() {
        if (mBmpNoteIcon != null) {
            mBmpNoteIcon.recycle();
            mBmpNoteIcon = null;
        }
    }

    private void initTrendChartViews() {
        mDateView = new DateView(getContext());
        addView(mDateView);

        mHourView = new HourView(getContext());
        addView(mHourView);

        mYAxisView = new YAxisView(getContext());
        addView(mYAxisView);
    }

    /**
     * Compares the displayed number string, which is already unit-converted, against fixed values.
     * "17" becomes "<20" and "62" becomes "<70". "14" and "57" produce an empty label. "32" and
     * "89" become "<33" and "<91" only under Celsius32To41; under other ranges they fall through
     * and get the unit appended, for example "32" plus the unit string.
     */
    private String getSpecialShowStringAndAddUnit(String celsiusValue, String unit) {
        if (celsiusValue.equals("17")) {
            return "<20";
        } else if (celsiusValue.equals("14")) {
            return "";
        } else if (mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius32To41
                && celsiusValue.equals("32")) {
            return "<33";
        } else if (celsiusValue.equals("62")) {
            return "<70";
        }
        else if(celsiusValue.equals("57")){
            return "";
        }
        else if(mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius32To41
                && celsiusValue.equals("89")){
                    return "<91";
        }
        else {
            return celsiusValue + unit;
        }
    }

    /**
     * Only the axis view is redrawn, which recomputes positions from the current mTmUnit and
     * static range type and refills storeYAxisData.
     */
    public void invalidateTrendChartViews() {
        mYAxisView.invalidate();
    }

    private class DateView extends View {
        public DateView(Context context) {
            super(context);
        }
    }

    private class HourView extends View {
        public HourView(Context context) {
            super(context);
        }
    }

    private class YAxisView extends View {
        public YAxisView(Context context) {
            super(context);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect textRect = TMChart.getBoundsByUnit(mTmUnit, mTextPaint);
            // Maps the static range type through values() by its getValue(), so that value must
            // equal the constant's ordinal.
            TDLinkEnum.TemperatureRangeType temRangeType = TDLinkEnum.TemperatureRangeType.values()[TMChartYAxis.mTemperatureRangeType.getValue()];

            String[] arrayTemperatureDatas = TDLinkConst.CelsiusChartYaxisTempType1;
            //如果溫度顯示範圍為14~41代表要開放顯示低溫等級【14℃以下】
            if (temRangeType == TDLinkEnum.TemperatureRangeType.Celsius14To41) {
                arrayTemperatureDatas = TDLinkConst.CelsiusChartYaxisTempType2;
            } else {
                arrayTemperatureDatas = TDLinkConst.CelsiusChartYaxisTempType1;
            }

                // When a parent chart is set, labels are spread over its point-area height rather
                // than this view's own height, so the two scales line up.
                int height;
                if(parentTMChart != null){
                    height = parentTMChart.mTrendPointViewBottom - parentTMChart.mTrendPointViewTop;
                }else{
                    height = getHeight();
                }
            // Integer division. For example, a height of 400 with 10 labels gives an offset of 40,
            // and any remainder is dropped.
            int offset = height / arrayTemperatureDatas.length;
            String showUnit = "";
            if (mTmUnit == TDLinkEnum.TemperatureUnit.Celsius) {
                showUnit = mContext.getString(R.string.tm_unit);
            } else {
                showUnit = mContext.getString(R.string.tm_unit2);
            }

            if (parentTMChart != null) {
                // Top label baseline area: one offset down, minus one and a half text heights
                // (with the half computed in integer division). With offset 40 and text height 20
                // this is top + 40 - 20 - 10 = top + 10.
                mYAxisMax = parentTMChart.mTrendPointViewTop + (offset - textRect.height()) - textRect.height() / 2;
                // Bottom edge: the full offset span minus the same 1.5 text heights. With 10
                // labels that is top + 400 - 20 - 10 = top + 370.
                mYAxisMin = parentTMChart.mTrendPointViewTop + offset * (arrayTemperatureDatas.length) - textRect.height() - textRect.height() / 2;

            } else {
                mYAxisMax = (offset - textRect.height()) - textRect.height() / 2;
                mYAxisMin = offset * (arrayTemperatureDatas.length) - textRect.height() - textRect.height() / 2;
            }

            //ArrayTemperatureDatas为一数组，存放要在y轴上显示的数值区间。

            float targetLow = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "TM_TARGET_LOW",
                    PreferenceDefaultValue.TM_TARGET_LOW).toString());
            float targetHigh = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "TM_TARGET_HIGH",
                    PreferenceDefaultValue.TM_TARGET_HIGH).toString());
            TMChart.getYAxis(mYAxisMin, mYAxisMax, targetLow, mTemperatureRangeType);
            TMChart.getYAxis(mYAxisMin, mYAxisMax, targetHigh, mTemperatureRangeType);
            float maxTemp = Float.valueOf(arrayTemperatureDatas[arrayTemperatureDatas.length-1]);
            float minTemp = Float.valueOf(arrayTemperatureDatas[0]);
            TMWheelButton.convertValueToString(maxTemp,mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit);
            TMWheelButton.convertValueToString(minTemp,mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit);
            TMWheelButton.convertValueToString(targetLow,mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit);
            TMWheelButton.convertValueToString(targetHigh,mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit);

            float yAxisMax = mYAxisMax;
            float yAxisMin = mYAxisMin;
            float tempLastTemperaturePosition = 0;
            // Per-label step over the usable span, plus a fixed 2.9 px. In the example (370 - 10)
            // / 10 = 36, so labels are 38.9 px apart.
            float dy = (yAxisMin - yAxisMax) / arrayTemperatureDatas.length;
            tempLastTemperaturePosition = 2.9f + dy;
            storeYAxisData.clear();
            // Walks from the last array entry to the first and draws the last entry at the top.
            // Label row (length - i - 1) goes down by one step each time, and its baseline is
            // shifted down by one text height.
            for (int i = arrayTemperatureDatas.length - 1; i >= 0; i--) {
                int length = arrayTemperatureDatas.length;
                String display = arrayTemperatureDatas[i];
                //如果是华氏模式，则在第一层做转换
                display = TMWheelButton.convertValueToString(Float.valueOf(display),mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit);
                canvas.drawText(getSpecialShowStringAndAddUnit(display, showUnit), 0, yAxisMax + (length - i - 1) * tempLastTemperaturePosition + textRect.height(), mTextPaint);
                Point tempPoint = new Point();
                // Stored points use index i rather than the drawn row, with x always 0, and they
                // are added in descending index order.
                tempPoint.set(0, (int) (yAxisMax + i * tempLastTemperaturePosition));
                /** 增加存放檢查點虛線 */
                storeYAxisData.add(tempPoint);
            }

        }

    }

}

/*
 * Draws the vertical temperature axis of the trend chart as two child views side by side: a narrow
 * marker showing the target range and a column of temperature labels. The label view takes its
 * label set from the range type held in TMChart and converts each label to the current unit. On
 * each draw it sets mYAxisMax and mYAxisMin, the pixel y values of the upper and lower label
 * bounds, which the marker view reads to place its circles. Each label draw also refills the
 * static storeYAxisData with one point per label. Children are placed in onSizeChanged, and
 * targets arrive through updateRangeUI.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.content.res.TypedArray;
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
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.widget.actionsheet.TMWheelButton;

import java.util.List;
import java.util.Vector;

public class TMChartY extends ViewGroup {
    private YAxisView mYAxisView;
    private YAxisIconView mYAxisIconView;

    private Context mContext;

    private TDLinkEnum.TemperatureUnit mTmUnit;        //Temperature unit (Celsius and Fahrenheit)

    private int mTmPaddingBottom;   //Padding bottom above the temperature axis value

    /**
     * Pixel y values written by the label view on each draw; mYAxisMax is the upper bound and so
     * is smaller than mYAxisMin.
     */
    private float mYAxisMax,
            mYAxisMin;

    private float mTextSize;

    private float mYAxisIconWidth;

    //Goal Setting Range
    private float targetLow,
                  targetHigh;

    private int mLabelColor;
    private Paint mTextPaint;

    /**
     * This list is static and exists from the start. Each two-argument construction replaces it
     * for every instance.
     */
    public static List<Point> storeYAxisData = new Vector<Point>();

    /**
     * Icon colours and sizes; the one line width is used as the stroke width of all three icon
     * paints.
     */
    private int mYAxisIconLineColor,
            mYAxisIconCircleColor;
    private float mYAxisIconLineWidth,
            mYAxisIconRadius;
    private Paint mYaxisIconLinePaint,
                  mYaxisIconPaint,
                  mYaxisIconCirclePaint;

    public TMChartY(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TMChartY(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        storeYAxisData = new Vector<Point>();
        initAttrs(context, attrs);
        init();
    }

    public TMChartY(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initAttrs(context, attrs);
        init();
    }

    /**
     * Missing dimensions default to 2 px, missing colours to white for labels and black for the
     * icon, and the bottom padding to 0.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TMChartY,
                0,
                0
        );
        try {
            // The bottom padding is read as a plain int and treated as dp when laying out.
            mLabelColor = a.getColor(R.styleable.TMChartY_tmyAxisLabelColor, Color.WHITE);
            mTextSize = a.getDimension(R.styleable.TMChartY_tmyFontSize, 2);
            mYAxisIconWidth = a.getDimension(R.styleable.TMChartY_tmyIconWidth, 2);
            mTmPaddingBottom = a.getInt(R.styleable.TMChartY_tmyBottomPadding, 0);

            mYAxisIconLineColor = a.getColor(R.styleable.TMChartY_tmyIconLineColor, Color.BLACK);
            mYAxisIconLineWidth = a.getDimension(R.styleable.TMChartY_tmyIconLineWidth, 2);
            mYAxisIconCircleColor = a.getColor(R.styleable.TMChartY_tmyIconCircleColor, Color.BLACK);
            mYAxisIconRadius = a.getDimension(R.styleable.TMChartY_tmyIconRadius, 2);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTrendChartSubViewLayout(w, h);
    }

    /**
     * The icon view spans x 0 to mYAxisIconWidth, and the label view sits to its right, as wide as
     * "00000" in the label paint. Both stop mTmPaddingBottom dp above the bottom; e.g. a height of
     * 300 px with padding 20 at density 2 gives a bottom of 260.
     */
    private void setTrendChartSubViewLayout(float trendChartWidth, float trendChartHeight) {
        float paddingBottom = GuiUtils.convertTypeValueToPixel(getContext(), mTmPaddingBottom, TypedValue.COMPLEX_UNIT_DIP);
        RectF trendRect = new RectF(0, 0, trendChartWidth, trendChartHeight);

        //Set mYAxisIconView layout
        mYAxisIconView.layout((int) trendRect.left, (int) trendRect.top,
                (int) mYAxisIconWidth, (int) (trendRect.bottom-paddingBottom));

        //Set mYAxisView layout
        Rect rect = new Rect();
        mTextPaint.getTextBounds("00000", 0, 5, rect);
        mYAxisView.layout(mYAxisIconView.getRight(), (int) trendRect.top,
                mYAxisIconView.getRight() + rect.width(), (int) (trendRect.bottom-paddingBottom));
    }

    /**
     * The line paint draws the stems outside the range, the icon paint the segment between the
     * circles, and the circle paint outlines the two circles.
     */
    private void initYaxisIconLinePaint() {
        mYaxisIconLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYaxisIconLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mYaxisIconLinePaint.setColor(mYAxisIconLineColor);
        mYaxisIconLinePaint.setStrokeWidth(mYAxisIconLineWidth);
    }
    private void initYaxisIconPaint() {
        mYaxisIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYaxisIconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mYaxisIconPaint.setColor(mYAxisIconCircleColor);
        mYaxisIconPaint.setStrokeWidth(mYAxisIconLineWidth);
    }
    private void initYaxisIconCirclePaint() {
        mYaxisIconCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYaxisIconCirclePaint.setStyle(Paint.Style.STROKE);
        mYaxisIconCirclePaint.setColor(mYAxisIconCircleColor);
        mYaxisIconCirclePaint.setStrokeWidth(mYAxisIconLineWidth);
    }

    /**
     * Left-aligned so each label starts at x 0 of the label view; a size of 0 or less falls back
     * to 10sp.
     */
    private void initTextPaint() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setColor(mLabelColor);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        if (mTextSize > 0)
          mTextPaint.setTextSize(mTextSize);
        else
          mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10, TypedValue.COMPLEX_UNIT_SP));
    }
    
    /**
     * Add the corresponding views into this layout
     */
    private void initTrendChartViews() {
        // Both children must exist before the first size change, because
        // setTrendChartSubViewLayout lays them out.
        mYAxisIconView = new YAxisIconView(getContext());
        addView(mYAxisIconView);

        mYAxisView = new YAxisView(getContext());
        addView(mYAxisView);
    }
    
    /**
     * The unit comes from the stored setting, or Celsius in the layout editor. The one-argument
     * constructor skips initAttrs, so there the colours start at 0 (fully transparent), the icon
     * width at 0 and the text falls back to 10sp.
     */
    public void init() {

        if (isInEditMode()) {
            mTmUnit = TDLinkEnum.TemperatureUnit.Celsius;
        }else {
            mTmUnit = MedicalRecordUtils.getTMUnitSetting(mContext);
        }

        initYaxisIconLinePaint();
        initYaxisIconPaint();
        initYaxisIconCirclePaint();
        initTextPaint();
        initTrendChartViews();
    }

    /**
     * The targets are temperature values, and only the marker view is redrawn; passing 0 for both
     * hides the marker.
     */
    public void updateRangeUI(float lowValue, float highValue) {
        this.targetLow = lowValue;
        this.targetHigh = highValue;

        mYAxisIconView.invalidate();
    }

    /**
     * Only reloads the unit setting; the labels change on the label view's next draw.
     */
    public void updateUnit() {
        mTmUnit = MedicalRecordUtils.getTMUnitSetting(mContext);
    }

    private class YAxisView extends View {

        public YAxisView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The text bounds for the current unit set the vertical offsets of every label below.
            Rect bounds = TMChart.getBoundsByUnit(mTmUnit,mTextPaint);

            String units = "";
            // getValue() of the range type is used as an index into the enum's values;
            // Celsius14To41 takes the second label set, and every other type takes the first.
            final TDLinkEnum.TemperatureRangeType rangeType = TDLinkEnum.TemperatureRangeType.values()[TMChart.mTemperatureRangeType.getValue()];
            String[] labelArray = null;
            switch (rangeType) {
                case Celsius14To41: {
                    labelArray = TDLinkConst.CelsiusChartYaxisTempType2;
                    break;
                }
                case Celsius32To41:
                default:
                    labelArray = TDLinkConst.CelsiusChartYaxisTempType1;
                    break;
            }
            // Integer division: e.g. a height of 300 with 6 labels gives 50 px per slot.
            int labelSize = getHeight() / labelArray.length; //the height of each label,only draw labels for label square

            if (mTmUnit == TDLinkEnum.TemperatureUnit.Celsius) {
                units = mContext.getString(R.string.tm_unit);
            } else {
                units = mContext.getString(R.string.tm_unit2);
            }

            float oldMax = mYAxisMax, oldMin = mYAxisMin;
            // Worked example: a slot of 50 and a text height of 20 give mYAxisMax = 50 - 20 - 10 =
            // 20 and mYAxisMin = 300 - 20 - 10 = 270.
            mYAxisMax = labelSize- bounds.height()-bounds.height()/2;
            mYAxisMin = labelSize*labelArray.length - bounds.height() - bounds.height()/2;
            // The range marker was drawn with the old bounds, so it draws again with these.
            if (oldMax != mYAxisMax || oldMin != mYAxisMin) {
                mYAxisIconView.invalidate();
            }

            // Step between labels; with the example, (270 - 20) / 6 ≈ 41.67 px.
            float midHeight = (mYAxisMin - mYAxisMax)/labelArray.length;


            float realXAxis, realYAxis;
            storeYAxisData.clear();
            // Each step adds a fixed 2.9 px. Text y starts at the top with the last array entry,
            // while the stored point y uses i itself. In the example the last entry's baseline is
            // at 20 + 20 = 40, and its stored point is at 20 + 5 × 44.57 + 10 ≈ 252.
            for (int i = labelArray.length-1;i >=0 ;i--) {
                String value = labelArray[i];
                realYAxis = mYAxisMax + (labelArray.length - i - 1)*(midHeight+2.9f) + bounds.height();

                // Asks for a Fahrenheit string only when that unit is set.
                String showTemp = TMWheelButton.convertValueToString(Float.valueOf(value), mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit);

                canvas.drawText(getSpecialShowStringAndAddUnit(showTemp, units), 0, realYAxis, mTextPaint);
                Point newPoint = new Point();
                realXAxis = 0;
                newPoint.set((int)realXAxis, (int) (mYAxisMax+i*(midHeight + 2.9f) + bounds.height()/2));
                storeYAxisData.add(newPoint);
            }
        }

        /**
         * Turns a few exact display strings into a "<" label or a blank, without the unit; two of
         * these apply only to the Celsius32To41 range. Any other string gets the unit appended.
         */
        private String getSpecialShowStringAndAddUnit(String specialString, String units) {
            if (specialString.equals("17")) {
                return "<20";
            } else if(specialString.equals("14")) {
                return "";
            } else if(TMChart.mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius32To41
                   && specialString.equals("32")) {
                return "<33";
            } else if(specialString.equals("62")) {
                return "<70";
            } else if(specialString.equals("57")) {
                return "";
            } else if(TMChart.mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius32To41
                    && specialString.equals("89")) {
                return "<91";
            }
            return specialString+units;
        }
    }


    private class YAxisIconView extends View {

        public YAxisIconView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);


            // Both targets still at their initial 0 means no range has been set, so nothing is
            // drawn.
            if(targetLow == 0 && targetHigh == 0){
              return;
            }


            Rect rect = new Rect();
            mTextPaint.getTextBounds("0000", 0, 4, rect);
            // The marker is centred two radii from the left edge.
            float xAxis = mYAxisIconRadius*2;
                  // This view is added before the label view, so in one pass it draws with the
                  // bounds left by the label view's previous draw; when they change, the label
                  // view draws this view again.
                  float yAxisLow = mYAxisMin - TMChart.getYAxis(mYAxisMin, mYAxisMax, targetLow, TMChart.mTemperatureRangeType);
                  float yAxisHigh = mYAxisMin - TMChart.getYAxis(mYAxisMin, mYAxisMax, targetHigh, TMChart.mTemperatureRangeType);

            // The segment between the circles uses the icon paint and is trimmed by one radius at
            // each end, so it ends at the circle outlines.
            canvas.drawLine(xAxis, yAxisLow-mYAxisIconRadius, xAxis, yAxisHigh+mYAxisIconRadius, mYaxisIconPaint);

            canvas.drawCircle(xAxis, yAxisLow, mYAxisIconRadius, mYaxisIconCirclePaint);
            canvas.drawCircle(xAxis, yAxisHigh, mYAxisIconRadius, mYaxisIconCirclePaint);


            // The stems run from the view's bottom to the lower circle and from its top to the
            // upper one in the line paint, so the part inside the range has the circle colour and
            // the parts outside the line colour.
            canvas.drawLine(xAxis, getBottom(), xAxis, yAxisLow+mYAxisIconRadius, mYaxisIconLinePaint);
            canvas.drawLine(xAxis, getTop(), xAxis, yAxisHigh - mYAxisIconRadius, mYaxisIconLinePaint);
        }


    }
}

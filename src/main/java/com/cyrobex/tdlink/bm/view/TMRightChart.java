/*
 * Draws a small temperature trend panel. A single child TrendPointView fills the group, inset 4 dp
 * at each side, and paints a target-range band, a dashed grid, four centred text rows and up to 12
 * measurement circles. Callers push readings through updateMeasureRecord, which keeps the newest
 * reading first, recomputes pixel positions in setMeasureData and starts a highlight sweep on a
 * worker thread that asks a Handler to redraw every 200 ms. A second worker ticks once a second to
 * cycle strProg through zero to five dots; it starts in the constructor, is interrupted on detach
 * and restarted on attach.
 */
package com.cyrobex.tdlink.bm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TMRightChart extends ViewGroup {

	private static final String TAG = TMRightChart.class.getSimpleName();
	private static final String SCREEN_WIDTH = "SCREEN_WIDTH";
	private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
	private Paint mGridLinePaint;
	private int mGridLineColor;
	private float mGridLineWidth;
	private Paint mTextPaint;
	private int mLabelColor;
	private float mTextSize;
	private Paint mTrendPointPaint;
	private Paint mTrendLastPointPaint;
	private int mTemperaturePointColor;
	private Paint mLowestBottomPaint;
	private TrendPointView mTrendPointView;
	private float mTemperaturePointRadius;
	private int mRangeColor;
	/**
	 * Pixel y is computed as mYAxisMin minus TMChart.getYAxis(mYAxisMin, mYAxisMax, value, type),
	 * so both bounds must be set through updateYAxis before the band or points land where
	 * expected; until then they are 0.
	 */
	private float mYAxisMin;
	private float mYAxisMax;
	/**
	 * Newest reading at index 0, at most getPointCount() entries; stays null until the first
	 * reading, and clearMeasureRecords empties it without nulling it.
	 */
	private List<Float> mMeasureRecords;
	/**
	 * Index-aligned with mMeasureRecords and always the same length, because setMeasureData writes
	 * each index with set(i).
	 */
	private List<PointF> mMeasurePoints;
	private Paint mRangePaint;
	private Paint mInnerGridLinePaint;
	private final int MESSAGE_ANIM_UPDATE = 0;
	private final int MESSAGE_ANIM_FINISH = 2;
	private AnimThread mAnimThread;
	private AnimHandler mAnimHandler;
	/**
	 * At -1 no point is highlighted or hidden; a sweep sets it to the point count and counts it
	 * down to 0, where it stays afterwards.
	 */
	private int animIdx = -1;

	private AnimHandlerFiveMinute mAnimHandlerFiveMinute;
	private AnimThreadFiveMinute mAnimThreadFiveMinute;
	private final int MESSAGE_ANIM_UPDATE_FIVEMINUTES = 4;
	private final int MESSAGE_ANIM_FINISH_FIVEMINUTES = 6;
	public String strProg="";
	/**
	 * Number of dots the next tick writes into strProg; updateMeasureRecord resets it to 0 so the
	 * dots restart with each reading.
	 */
	private int iFiveMinutesCount=0;

	/**
	 * Static, so every instance shares it; it picks the clamping rules in setMeasureData and the
	 * band position in TrendPointView.
	 */
	public static TDLinkEnum.TemperatureRangeType mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius32To41;

	/**
	 * initAttrs is skipped here, so colours stay 0 (fully transparent), the point radius stays 0
	 * and text size and grid width take the fallbacks in the paint initialisers.
	 */
	public TMRightChart(Context context) {
		super(context);
		init();
		startAnimfiveMinutes();
	}

	public TMRightChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		init();
		startAnimfiveMinutes();
	}

	public TMRightChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		init();
		startAnimfiveMinutes();
	}

	/**
	 * Each getter returns the given default only when the attribute is absent from the layout or
	 * style.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TMChart, 0, 0);

		try {
			mLabelColor = typeArray.getColor(R.styleable.TMChart_tmcLabelColor, Color.WHITE);
			mTemperaturePointColor = typeArray.getColor(R.styleable.TMChart_tmcPointColor, Color.RED);

			mGridLineColor = typeArray.getColor(R.styleable.TMChart_tmcGridLineColor, Color.WHITE);

			mGridLineWidth = typeArray.getDimension(R.styleable.TMChart_tmcGridLineWidth, 2f);

			mTextSize = typeArray.getDimension(R.styleable.TMChart_tmcTextSize, 2f);

			mTemperaturePointRadius = typeArray.getDimension(R.styleable.TMChart_tmcPointRadius, 8f);

			mRangeColor = typeArray.getColor(R.styleable.TMChart_tmcRangeColor, Color.RED);

		} finally {
			// In finally so the TypedArray is recycled even if a getter throws.
			typeArray.recycle();
		}
	}

	/**
	 * Left empty: the only child is positioned by setTrendChartSubViewLayout, called from
	 * onSizeChanged and updateYAxis.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return super.getSuggestedMinimumWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is at least the suggested minimum; height takes the spec size whatever its mode.
		int desiredMeasureWidth = Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
		int desiredMeasureHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(desiredMeasureWidth, desiredMeasureHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The child is laid out first, so the points are placed on its new width.
		setTrendChartSubViewLayout(w, h);
		setMeasureData();
	}
	
    /**
     * Gives the child the full height and the width minus 4 dp on each side; with 3 px per dp and
     * width 300, the child spans x 12 to 288.
     */
    private void setTrendChartSubViewLayout(float desiredWidthPx, float desiredHeightPx)
    {
        float paddingRight = GuiUtils.convertTypeValueToPixel(getContext(), 4f, TypedValue.COMPLEX_UNIT_DIP);
        float paddingLeft = GuiUtils.convertTypeValueToPixel(getContext(), 4f, TypedValue.COMPLEX_UNIT_DIP);
        RectF trendPointViewRectF = new RectF(0, 0, desiredWidthPx, desiredHeightPx);
        mTrendPointView.layout((int)trendPointViewRectF.left + (int)paddingLeft, (int)(trendPointViewRectF.top + 0), 
                (int)trendPointViewRectF.right - (int)paddingRight, (int)(trendPointViewRectF.bottom - 0)); 
        setBackgroundResource(R.color.history_yaxis_label_color);
    }
	
	/**
	 * A grid width of 0 or less, as with the one-argument constructor, falls back to 0.2 dp.
	 */
	private void initGridLinePaint() {
		mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGridLinePaint.setColor(mGridLineColor);
		if (mGridLineWidth > 0) {
			mGridLinePaint.setStrokeWidth(mGridLineWidth);
		} else {
			mGridLinePaint.setStrokeWidth(convertTypeValueToPixel(0.2f, TypedValue.COMPLEX_UNIT_DIP));
		}
		mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRangePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mRangePaint.setColor(mRangeColor);
		
		mLowestBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLowestBottomPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mLowestBottomPaint.setColor(Color.LTGRAY);
		
		mInnerGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerGridLinePaint.setStyle(Paint.Style.STROKE);
        // 10 px dashes separated by 10 px gaps, starting 1 px into the pattern.
        PathEffect effects = new DashPathEffect(new float[]{10,10,10,10},1);
        mInnerGridLinePaint.setPathEffect(effects);
        mInnerGridLinePaint.setColor(Color.LTGRAY);
	}

	private void initTextPaint() {
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(mLabelColor);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		// A text size of 0 or less falls back to 10 sp.
		if (mTextSize > 0) {
			mTextPaint.setTextSize(mTextSize);
		} else {
			mTextPaint.setTextSize(convertTypeValueToPixel(10f, TypedValue.COMPLEX_UNIT_SP));
		}
	}

	private void initTrendPointPaint() {
		mTrendPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendPointPaint.setStyle(Paint.Style.STROKE);
		mTrendPointPaint.setColor(mTemperaturePointColor);
		mTrendPointPaint.setStrokeWidth(2);
	}

	private void initTrendLastPointPaint() {
		mTrendLastPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrendLastPointPaint.setStyle(Paint.Style.STROKE);
		mTrendLastPointPaint.setColor(mTemperaturePointColor);
		mTrendLastPointPaint.setStrokeWidth(2);
	}

	private void initTrendChartViews() {
		mTrendPointView = new TrendPointView(getContext());
		addView(mTrendPointView);
	}

	/**
	 * Reads the outer view's fields directly, so it draws whatever points, animIdx and strProg
	 * hold at the moment it is invalidated.
	 */
	private class TrendPointView extends View {
		public TrendPointView(Context context) {
			super(context);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int maxWidth = getWidth();
			int maxHeight = getHeight();
			// Targets are re-read from shared preferences on every draw; the stored value's
			// toString must parse as a float or Float.valueOf throws NumberFormatException.
			float targetLow = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString()).floatValue();
			float targetHigh = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "TM_TARGET_HIGH",PreferenceDefaultValue.TM_TARGET_HIGH).toString()).floatValue();
			
			float rangeLowY = (mYAxisMin - TMChart.getYAxis(mYAxisMin,mYAxisMax,targetLow, mTemperatureRangeType));
			float rangeHighY = (mYAxisMin - TMChart.getYAxis(mYAxisMin,mYAxisMax,targetHigh, mTemperatureRangeType));
			
			// draw range
			canvas.drawRect(new Rect(0, (int)rangeHighY, maxWidth, (int)rangeLowY), mRangePaint);
			
			// Dashed verticals every 15 px plus one on the right edge; width 100 gives lines at
			// 15, 30, 45, 60, 75, 90 and 100.
			int start = 15;
			for(int i=start;i<maxWidth;i=i+ start) {
				canvas.drawLine(i, 0, i, maxHeight, mInnerGridLinePaint);
			}
				canvas.drawLine(maxWidth, 0, maxWidth, maxHeight, mInnerGridLinePaint);
				
				// Horizontal grid lines reuse the y values in TMChart's static storeYAxisData, so
				// they line up only when that list is filled for the same height.
				for(int i=0;i<TMChart.storeYAxisData.size();i++) {
					Point p = TMChart.storeYAxisData.get(i);
					canvas.drawLine(0, p.y, maxWidth, p.y, mInnerGridLinePaint);
				}
			
			
			// Every row is spaced by the height of sampleMinText plus 10 px, not by each string's
			// own height.
			int showHeight = 4;
			Rect rectFirstStr = new Rect();
			Rect rectSecondStr = new Rect();
			Rect rectThirdStr = new Rect();
			Rect rectFourthStr = new Rect();
			String sampleMinText = getContext().getString(R.string.sample_min);
			String sampleMinDataText = getContext().getString(R.string.sample_min_data);
			String measuringText = getContext().getString(R.string.sample_Measuring);
			String progressDotsText = ".....";
			mTextPaint.getTextBounds(sampleMinText,0,sampleMinText.length(),rectFirstStr);
			mTextPaint.getTextBounds(sampleMinDataText,0,sampleMinDataText.length(),rectSecondStr);
			mTextPaint.getTextBounds(measuringText,0,measuringText.length(),rectThirdStr);
			// Measured on a full five-dot string rather than strProg, so the dots row keeps a
			// fixed left edge and grows rightward as dots are added.
			mTextPaint.getTextBounds(progressDotsText,0,progressDotsText.length(),rectFourthStr);
			
			// Centres four text rows, each the height of sampleMinText plus 10 px. For example,
			// height 200 and row height 20 give marginTop (200 - 120) / 2 = 40 and baselines at 70,
			// 100, 130 and 160.
			int marginTop = (int) (getHeight() - (rectFirstStr.height() * showHeight + 10 * showHeight)) / 2;

			canvas.drawText(sampleMinText, (maxWidth - rectFirstStr.width()) / 2f, rectFirstStr.height() + marginTop + 10, mTextPaint);	
			canvas.drawText(sampleMinDataText, (maxWidth - rectSecondStr.width()) / 2f, rectFirstStr.height() * 2 + marginTop + 10 * 2, mTextPaint);
			canvas.drawText(measuringText, (maxWidth - rectThirdStr.width()) / 2f, rectFirstStr.height() * 3 + marginTop + 10 * 3, mTextPaint);
			canvas.drawText(strProg, (maxWidth - rectFourthStr.width()) / 2f, rectFirstStr.height() * 4 + marginTop + 10 * 4, mTextPaint);
			

			// With more than one point and a sweep under way (animIdx above 0), the newest point
			// at index 0 stays hidden until the sweep reaches it.
			boolean isSkip = mMeasurePoints == null ? false : mMeasurePoints.size() > 1 && animIdx > 0 ? true : false;
			if (mMeasurePoints != null) {
				for (int i = 0; i < mMeasurePoints.size(); i++) {
					if (!(i == 0 && isSkip)) {
						PointF curPoint = mMeasurePoints.get(i);
						float x = curPoint.x;
						float y = curPoint.y;
						// The point at animIdx uses mTrendLastPointPaint; after a sweep that is
						// the newest point, index 0.
						if (i == animIdx) {
							canvas.drawCircle(x, y, mTemperaturePointRadius,
									mTrendLastPointPaint);
						} else {
							canvas.drawCircle(x, y, mTemperaturePointRadius,
									mTrendPointPaint);
						}

					}
				}
			}
		}
	}

	/**
	 * Must run before onSizeChanged, setMeasureData or clearMeasureRecords, since they all use
	 * mTrendPointView.
	 */
	public void init() {
		initGridLinePaint();
		initTextPaint();
		initTrendPointPaint();
		initTrendLastPointPaint();
		initTrendChartViews();
	}

	/**
	 * Re-lays out the child at the current size but does not recompute points; placed points keep
	 * their y until setMeasureData runs on the next reading or size change.
	 */
	public void updateYAxis(float min, float max) {
		mYAxisMin = min;
		mYAxisMax = max;
		getWidth();
		setTrendChartSubViewLayout(getWidth(), getHeight());
	}

	/**
	 * Lists are emptied, not nulled, so the next reading takes the trimming branch of
	 * updateMeasureRecord with nothing to trim.
	 */
	public void clearMeasureRecords() {
		if (mMeasureRecords != null && mMeasureRecords.size() > 0) {
			mMeasureRecords.clear();
		}
		if (mMeasurePoints != null && mMeasurePoints.size() > 0) {
			mMeasurePoints.clear();
		}
		mTrendPointView.invalidate();
	}

	/**
	 * Adds the newest reading at the front, trims to getPointCount() entries, places every point
	 * and starts the highlight sweep.
	 */
	public void updateMeasureRecord(float temperatureValue) {
		iFiveMinutesCount=0;
		if (mMeasureRecords == null) {
			mMeasureRecords = new ArrayList<Float>(
					);
			mMeasurePoints = new ArrayList<PointF>(
					);
		} else {
			int pointCount = getPointCount();
			if (mMeasureRecords.size() >= pointCount) {
				// One more than the excess so the list holds pointCount after the add; with 12
				// stored, 1 is removed and the add brings it back to 12.
				int clearCount = mMeasureRecords.size() - pointCount + 1;
				for (int i = 0; i < clearCount; i++) {
					mMeasureRecords.remove(mMeasureRecords.size() - 1);
					// Which point slot is removed does not matter because setMeasureData rewrites
					// every slot.
					mMeasurePoints.remove(mMeasurePoints.size() - 1);
				}
			}
		}
		mMeasureRecords.add(0, temperatureValue);
		// Placeholder only, keeping both lists the same length; setMeasureData overwrites it at
		// once.
		mMeasurePoints.add(new PointF(0, 0));
		setMeasureData();
		startAnim();
	}

	/**
	 * Returns the newest reading, or 0 when there are none, so a real 0 reading and no data look
	 * the same.
	 */
	public float getLastRecord() {
		if (mMeasureRecords != null && mMeasureRecords.size() > 0) {
			return mMeasureRecords.get(0);
		} else
			return 0;
	}

	/**
	 * Newest reading sits rightmost, older ones step left by a fixed interval.
	 */
	private void setMeasureData() {
		if (mMeasureRecords != null) {
			int pointCount = getPointCount();
			// Width 300 and radius 8 give an interval of 292 / 12 = 24.33, so index 0 sits at x
			// 275.67 and index 11 at x 8, one radius from the left.
			float xAxisInterval = (mTrendPointView.getWidth() - mTemperaturePointRadius) / pointCount;
			float curXAxis = mTrendPointView.getWidth() - xAxisInterval * 1;
			String[] tempValues;

			// Looks up the constant whose position in values() equals getValue(), so both must
			// agree.
			TDLinkEnum.TemperatureRangeType rangeType = TDLinkEnum.TemperatureRangeType.values()[mTemperatureRangeType.getValue()];
			switch (rangeType) {
			case Celsius14To41:
				tempValues = TDLinkConst.CelsiusChartYaxisTempType2;
				break;
			case Celsius32To41:
			default:
				tempValues = TDLinkConst.CelsiusChartYaxisTempType1;
				break;
			}

			// The first and last entries of the label array are the lowest and highest plottable
			// values.
			float minYAxisValue = Float.valueOf(tempValues[0]).floatValue();
			float maxYAxisValue = Float.valueOf(tempValues[tempValues.length - 1]).floatValue();

			if (mMeasureRecords != null) {
				for (int i = 0; i < mMeasureRecords.size(); i++) {
					float value = mMeasureRecords.get(i);
					if (value > maxYAxisValue) {
						value = maxYAxisValue;
					} else if (value < minYAxisValue) {
						value = minYAxisValue;
					}
					
					// After clamping, low readings are pinned to a floor: below 33 becomes 32 in
					// the 32 to 41 range, below 20 becomes 17 in the 14 to 41 range.
					if (mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius32To41) {
						if (value < 33) {
							value = 32;
						}
					} else if(mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius14To41) {
						if (value < 20)
							value = 17;
					}

					float yAxis = mYAxisMin - TMChart.getYAxis(mYAxisMin, mYAxisMax, value, TMChart.mTemperatureRangeType);
					float x = curXAxis - i * xAxisInterval;
					float y = 0;
					// keep the whole point circle inside the view
					if (yAxis + mTemperaturePointRadius > mTrendPointView.getHeight()) {
						y = mTrendPointView.getHeight() - mTemperaturePointRadius;
					} else if (yAxis - mTemperaturePointRadius < 0) {
						y = mTemperaturePointRadius;
					} else {
						y = yAxis;
					}
					mMeasurePoints.set(i, new PointF(x, y));
				}
			}
		}
	}

	private float convertTypeValueToPixel(float dp, int unit) {
		return TypedValue.applyDimension(unit, dp, getResources().getDisplayMetrics());
	}

	/**
	 * The cast assumes the platform's time format is a SimpleDateFormat.
	 */
	private SimpleDateFormat getSystemTimeFormat() {
		return (SimpleDateFormat) DateFormat.getTimeFormat(getContext());
	}

	/**
	 * Uses Display.getSize from API 13 on and the older getWidth and getHeight before it, keyed by
	 * SCREEN_WIDTH and SCREEN_HEIGHT.
	 */
	private HashMap<String, Integer> getScreenResolution() {
		int width = 0;
		int height = 0;
		Point outPoint = new Point();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			wm.getDefaultDisplay().getSize(outPoint);
			width = outPoint.x;
			height = outPoint.y;
		} else {
			Display display = wm.getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
		}

		HashMap<String, Integer> resolutionMap = new HashMap<String, Integer>();
		resolutionMap.put(SCREEN_HEIGHT, height);
		resolutionMap.put(SCREEN_WIDTH, width);

		return resolutionMap;
	}

	/**
	 * Moves the highlight from the oldest point to the newest: with 3 points animIdx goes 2, 1, 0,
	 * one redraw per step 200 ms apart, then a finish message.
	 */
	private class AnimThread extends Thread {
		public void run() {
			if (mMeasurePoints != null && mMeasurePoints.size() > 0) {
				while (animIdx > 0) {
					animIdx--;
					mAnimHandler.sendEmptyMessage(MESSAGE_ANIM_UPDATE);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
			mAnimHandler.sendEmptyMessage(MESSAGE_ANIM_FINISH);
		}
	}

	/**
	 * Created by the no-argument Handler constructor, so it handles messages on the looper of the
	 * thread that called startAnim, and invalidate runs there.
	 */
	private final class AnimHandler extends Handler {
		public AnimHandler() {
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ANIM_UPDATE:
				mTrendPointView.invalidate();
				break;
			case MESSAGE_ANIM_FINISH:
				// Clearing both lets the next startAnim begin a new sweep.
				mAnimThread = null;
				mAnimHandler = null;
				break;
			}
		}
	}

	/**
	 * Ignored while a sweep is running, so a reading that arrives mid-sweep is placed but gets no
	 * sweep of its own.
	 */
	private void startAnim() {
		if (mAnimThread == null) {
			animIdx = mMeasurePoints.size();
			mAnimThread = new AnimThread();
			mAnimHandler = new AnimHandler();
			mAnimThread.start();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimfiveMinutes();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Interrupting wakes the ticking thread from its sleep so it returns; nulling it lets
		// onAttachedToWindow start a new one.
		mAnimThreadFiveMinute.interrupt();
		mAnimThreadFiveMinute = null;
	}

	/**
	 * Called from every constructor and from onAttachedToWindow; the null check keeps a single
	 * ticking thread, so attach after construction starts none.
	 */
	private void startAnimfiveMinutes() {
		if (mAnimThreadFiveMinute == null) {
			mAnimThreadFiveMinute = new AnimThreadFiveMinute();
			mAnimHandlerFiveMinute = new AnimHandlerFiveMinute();
			mAnimThreadFiveMinute.start();
		}
	}

	// ticks once per second to update the progress dots
	private class AnimThreadFiveMinute extends Thread {
		public void run() {
			while (iFiveMinutesCount != 99 ) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// interrupted when the view leaves its window
					return;
				}
				mAnimHandlerFiveMinute.sendEmptyMessage(MESSAGE_ANIM_UPDATE_FIVEMINUTES);
			}
		}
	}

	/**
	 * Cycles strProg through 0 to 5 dots: after ".....", the count is 6 and the next tick resets
	 * it to 0, giving an empty string.
	 */
	private final class AnimHandlerFiveMinute extends Handler {
		public AnimHandlerFiveMinute() {
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ANIM_UPDATE_FIVEMINUTES:
				if(iFiveMinutesCount>5)
					iFiveMinutesCount=0;
				// Only the string is updated here; it appears when TrendPointView next redraws.
				strProg = "";
				for (int i = 0; i < iFiveMinutesCount; i++)
					strProg += ".";
				iFiveMinutesCount++;
				break;
			}
		}
	}

	/**
	 * Fixed number of slots, used both for trimming records and for the x spacing in
	 * setMeasureData.
	 */
	private int getPointCount() {
		return 12;
	}
}

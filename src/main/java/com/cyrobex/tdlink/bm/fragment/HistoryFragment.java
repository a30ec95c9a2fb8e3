/*
 * Shows a full-screen dialog with the temperature history: a scrollable chart with its own Y axis,
 * a list of notes, and a top row of buttons, one per measuring session. The first layout pass that
 * finds the chart with a height sizes the chart, loads it, fills the note list and builds the
 * session buttons. It then clicks the newest session button, which narrows the chart and the note
 * list to that session's time range. Touch listeners on the chart run a press-and-hold view line
 * that picks single readings and shows their value. Scrolling the chart keeps the note list
 * centred on the nearest note, and back, note and note-open actions go to the OnResultListener
 * given to newInstance.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.ScrollViewListener;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.adapter.EditNoteAdapter;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum.TemperatureRangeType;
import com.cyrobex.tdlink.bm.service.AnalysisService;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.HScrollView;
import com.cyrobex.tdlink.bm.view.TMChart;
import com.cyrobex.tdlink.bm.view.TMChart.ViewLineState;
import com.cyrobex.tdlink.bm.view.TMChart2;
import com.cyrobex.tdlink.bm.view.TMChartYAxis;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.TMRecordVO;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Built through newInstance, which attaches the result listener used by the back, note and
 * note-tap actions.
 */
public class HistoryFragment extends FullScreenDialogFragmentBase {
	public static final String TAG = "HistoryFragment";

	//最新按下的button
	public HistoryRangeButton lastClickedHistoryRangeButton;

    //查詢到的溫度記錄
    private List<TMRecordVO>records = null;
    //中間隔了多長的時間就區隔，預設是120分鐘
    private long rangeSectionMillis = 60 * 120 * 1000;

	
	/**
	 * Static, so the Y-axis range chosen with the toggle button outlives this dialog; onStart
	 * copies it into the chart and the axis view each time the dialog starts.
	 */
	public static TDLinkEnum.TemperatureRangeType mTemperatureRangeType = TemperatureRangeType.Celsius32To41;
	
	/**
	 * One session in the top row: it draws its start time, duration, highest temperature and "(k/
	 * n)" position over a background image, and on click narrows the chart and the note list to
	 * its own start and end.
	 */
	class HistoryRangeButton extends Button{
        /**
         * Refreshed from the view size on every draw and used to centre the text.
         */
        public int realWidth;
        public int realHeight;
        //最高溫
        public double highestTemperature = 0.0;
        //記錄開始時間
        public Calendar calendarStart = Calendar.getInstance();
        //記錄結束時間
        public Calendar calendarEnd = Calendar.getInstance();
        //記錄Index
        public int iIndex;
        /**
         * Count of buttons in the row, filled in with iIndex after the row is built.
         */
        public int iTotalIndex;

        /**
         * One paint per button, reused across draws; its colour, alignment and size are reset
         * inside onDraw before each use.
         */
        private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            realWidth = getWidth();
            realHeight = getHeight();
            //新增文字
            {
                mTextPaint.setColor(Color.BLACK);
                //1st line
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String startText = sdf.format(calendarStart.getTime());
                //2rd line
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String endText = sdf.format(calendarEnd.getTime());
                //3rd line
                int iMinute = (int) Math.abs(DateUtils.calculateDifferenceInMinutes(calendarStart.getTimeInMillis(), calendarEnd.getTimeInMillis()));
                // The absolute minute difference is split into hours and minutes; for example 135
                // minutes gives "2 hr 15 min".
                String durationText = String.format("%s hr %s min", iMinute/60, iMinute%60);
                //4rd line
                String sTmUnit = (mTmUnit == TDLinkEnum.TemperatureUnit.Celsius)?getString(R.string.tm_unit):getString(R.string.tm_unit2);
                // highestTemperature starts at 0.0 and only rises while records are assigned, so
                // it holds the session maximum once the row is built.
                String highText = String.format("High %s %s", MedicalRecordUtils.getTemperatureValue(getActivity(), highestTemperature, mTmUnit, true), sTmUnit);
                //5th Line
                String indexText = String.format("(%s/ %s)", iIndex, iTotalIndex);
                //畫第二行
                startText = new SimpleDateFormat().format(calendarStart.getTime());
                // Each line is centred at x = (realWidth + 10 - 20) / 2; for a 360 px button that
                // is 175 px, five pixels left of the middle.
                mTextPaint.setColor(Color.WHITE);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                Rect bounds = new Rect();
                mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 10f, TypedValue.COMPLEX_UNIT_SP)); //字体大小
                // The height of startText at 10sp is measured once and reused for the lower lines,
                // even after the size rises to 12sp and 16sp; only highText gets its own bounds.
                mTextPaint.getTextBounds(startText, 0, startText.length(), bounds);
                canvas.drawText(startText, ((realWidth+10f)-20)/2f, 10f + bounds.height()*1f, mTextPaint);
                //畫第四行
                canvas.drawText(durationText, ((realWidth+10f)-20)/2f, 10f + bounds.height()*0.6f*4, mTextPaint);
                //畫第五/六行
                mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 12f, TypedValue.COMPLEX_UNIT_SP)); //字体大小
                // The index line sits one startText height plus 10 px above the bottom edge.
                canvas.drawText(indexText, ((realWidth+10f)-20)/2f, realHeight - bounds.height()/1f - 10, mTextPaint);
                Rect bounds2 = new Rect();
                mTextPaint.setTextSize(GuiUtils.convertTypeValueToPixel(getContext(), 16f, TypedValue.COMPLEX_UNIT_SP)); //字体大小
                mTextPaint.getTextBounds(highText, 0, highText.length(), bounds2);
                // highText sits 10 px below the duration line, measured from its own 16sp bounds
                // so the large text does not overlap it.
                canvas.drawText(highText, ((realWidth+10f)-20)/2f, 10f + bounds.height()*0.6f*4+ bounds2.height()+10f, mTextPaint);
            }
        }

        public HistoryRangeButton(Context context) {
            super(context);
            // Every button starts with the unselected background; the click listener swaps in the
            // selected image.
            setBackgroundResource(R.mipmap.history_block2);
        }

        /**
         * Each button owns its listener, so HistoryRangeButton.this and the clicked view are the
         * same button.
         */
        public View.OnClickListener mOnHistoryRangeClickListener = new View.OnClickListener (){

            @Override
            public void onClick(View view) {
                // Kept so reclickLastClickedHistoryRangeButton can replay the same selection.
                lastClickedHistoryRangeButton = (HistoryRangeButton)view;
                // Resets every button in the row to the unselected image, so only the clicked one
                // shows as selected afterwards.
                int iTotalChildCount = mTm_toprange_linearlayout.getChildCount();
                for(int iIndex = 0; iIndex < iTotalChildCount; iIndex++){
                    HistoryRangeButton tempButton = (HistoryRangeButton)mTm_toprange_linearlayout.getChildAt(iIndex);
                    tempButton.setBackgroundResource(R.mipmap.history_block2);
                    realWidth = tempButton.getWidth();
                }
                HistoryRangeButton.this.setBackgroundResource(R.mipmap.history_block2_selected);

                int iMinIndex = HistoryRangeButton.this.iIndex;
                int iMaxIndex = ((HistoryRangeButton)view).iIndex;
                // The chart gets the button's own Calendar objects, not copies, so the millisecond
                // changes made below also change the chart's range.
                mHistoryChart.mStartCalendar = HistoryRangeButton.this.calendarStart;
                mHistoryChart.mEndCalendar = HistoryRangeButton.this.calendarEnd;
                long scrollToX = HistoryRangeButton.this.calendarEnd.getTimeInMillis();
                // Start is floored and end is raised to the edges of their seconds so the note
                // query covers the whole first and last second; an end at 10:15:30.200 becomes
                // 10:15:30.999. Done before the chart loads, so the chart's notes and the list's
                // are the same and a tapped row's position finds its note in the chart.
                calendarStart.set(Calendar.MILLISECOND, 0);
                calendarEnd.set(Calendar.MILLISECOND, 999);
                // The chart reloads for the new range before its notes are read for the list, so
                // both use the same range.
                mHistoryChart.refreshRecords();
                mHistoryChart.invalidate();
                mHistoryChart.invalidateTrendChartViews();
                // A new adapter is built on every click and gets the last tapped note position,
                // mSelectedNotePosition.
                mAdapter = new EditNoteAdapter(HistoryFragment.this,
                        mDataService, mHistoryChart.getNotesByDateRange(calendarStart.getTime(),  calendarEnd.getTime()), mAdapterOnResultListener, mSelectedNotePosition);
                mLvNote.setAdapter(mAdapter);
            }
        };
    }
	
	private ImageButton mIbBack, mIbNote;
	private HScrollView mHsvHistory;
    public TMChart2 mHistoryChart;
    private TMChartYAxis mYaxisView;
    private ImageButton mChangeYAxisButton;
	private View mViewLineView;
	private ListView mLvNote;
	public EditNoteAdapter mAdapter;
	private RelativeLayout mRoot;
	private TextView mTvValue;
    private LinearLayout mTm_toprange_linearlayout;
    private HorizontalScrollView mTm_toprange_scrollview;
	
	private MainActivity mActivity;
	private DbHelper mDbHelper;
	private DataService mDataService;
	private AnalysisService mAnalysisService;
	private SQLiteDatabase mDb;
	private OnResultListener mHandler;
	
	private TDLinkEnum.TemperatureUnit mTmUnit;
	
	/**
	 * Position of the last down or move event on the chart; move events use it as the starting
	 * point for drag deltas and auto-scroll amounts.
	 */
	private float mHistoryClickX;
	private float mHistoryClickY;
	
	/**
	 * The trend point currently picked by the view line; compared by reference so the value text
	 * is only rewritten when the pick changes.
	 */
	private TMTrendChartVO mHistorySelVO;
	private MedicalRecordNoteVO mHistorySelNoteVO;
	
	/**
	 * Every path that reports back calls mHandler with no null check, so the handler passed here
	 * must not be null.
	 */
	public static HistoryFragment newInstance(OnResultListener handler) {
		HistoryFragment f = new HistoryFragment();
		f.mHandler = handler;
		return f;
	}
	
	/**
	 * setInstance runs first because it sets mActivity, which the unit lookup below needs. Views
	 * must be found before setListeners attaches to them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View root = inflater.inflate(R.layout.history, container, false);
		setInstance();
		findViews(root);
		setListeners();
		mTmUnit = MedicalRecordUtils.getTMUnitSetting(mActivity);
		setCancelable(false);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The back key is acted on only for the event that is not ACTION_DOWN, so one
				// press triggers the back button once; returning true stops the dialog handling
				// the key again.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						mIbBack.performClick();
						return true;
					}
				}
				return false;
			}
		});
		
		Date dateTemp = new Date(1480392180743l);
		Date dateTemp2 = new Date(1480392000882l);
		return root;
	}
	
	@Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }
	
	/**
	 * Cancelling is routed through the back button so it reports onBack like a normal close.
	 */
	@Override 
    public void onCancel(DialogInterface dialog) {
       mIbBack.performClick();
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// onInitImg here and onDestroyImg in onStop are paired, so chart images exist only while
		// the dialog is started.
		if (mHistoryChart != null) {
			mHistoryChart.onInitImg();
			mHistoryChart.mTemperatureRangeType = mTemperatureRangeType;
			mYaxisView.mTemperatureRangeType = mTemperatureRangeType;
		}
	}
	
	@Override
	public void onStop() {
		mHistoryChart.onDestroyImg();
		super.onStop();
	}

	private void findViews(View root) {
		mRoot = (RelativeLayout) root.findViewById(R.id.root);
		mIbBack = (ImageButton) root.findViewById(R.id.ib_back);
		mIbNote = (ImageButton) root.findViewById(R.id.ib_note);
		mHsvHistory = (HScrollView) root.findViewById(R.id.hsv_history);
        mHistoryChart = (TMChart2) root.findViewById(R.id.tm_history);
        mYaxisView = (TMChartYAxis) root.findViewById(R.id.yaxis_view);
		mViewLineView = root.findViewById(R.id.view_line_view);
		mLvNote = (ListView) root.findViewById(R.id.lv_note);
		mTvValue = (TextView) root.findViewById(R.id.tv_value);
        mTm_toprange_linearlayout = (LinearLayout) root.findViewById(R.id.tm_toprange_linearlayout);
        mTm_toprange_scrollview = (HorizontalScrollView) root.findViewById(R.id.tm_toprange_scrollview);
        mChangeYAxisButton = (ImageButton) root.findViewById(R.id.ib_changeYAxisHistory);

        // The Y-axis view gets a reference to the chart it labels.
        mYaxisView.parentTMChart  = mHistoryChart;
	}
	
	private void setListeners() {
		// The layout listener does the first load; it waits for a real layout because chart sizing
		// needs the scroll view's width.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		mIbBack.setOnClickListener(mOnClickListener);
		mIbNote.setOnClickListener(mOnClickListener);
		mHistoryChart.setOnDelayThreadListener(mDelayThreadListener);
		// The scroll view and the view-line overlay share one touch listener, so a press on either
		// drives the same view-line state.
		mHsvHistory.setOnTouchListener(mPointsOnTouchListener);
		mViewLineView.setOnTouchListener(mPointsOnTouchListener);
		mViewLineView.setOnClickListener(mPointsOnClickListener);
		mHsvHistory.setScrollViewListener(mScrollViewListener);
        mChangeYAxisButton.setOnClickListener(mOnClickListener);
	}
	
	private void setInstance() {
		mActivity = (MainActivity) getActivity();
		mDbHelper = DbHelper.getDbHelper(mActivity);
		mDb = mDbHelper.openDb();
		// Demo mode is read from shared preferences with false as the default, turned into a
		// string and parsed back to a boolean. The same flag goes to both services.
		boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", false).toString());
		mDataService = DataService.newInstance(mDb, isDemoMode);
		mAnalysisService = AnalysisService.newInstance(mDb, isDemoMode);
	}
	
	/**
	 * After a 500 ms delay, scrolls so the chart's target x sits 60% of a page from the left. For
	 * example, target 5000 with a 1000 px page gives scrollTo(4400). The range row is scrolled to
	 * its full width, which the scroll view clamps to its right end.
	 */
	private void smoothHistoryChart() {
		mHsvHistory.postDelayed(new Runnable() {
			@Override
			public void run() {
				// canScrollChanged is cleared around the programmatic scroll and set true again
				// afterwards.
				canScrollChanged = false;
				mHsvHistory.scrollTo(Math.round(mHistoryChart.getScrollToX()) - (int) (mHistoryChart.getWidthInOnePage()*0.6), 0);
                mTm_toprange_scrollview.scrollTo(mTm_toprange_linearlayout.getWidth(), 0);
				canScrollChanged = true;
			}
		}, 500);
	}
	
	private void setDateValueText(float temp, long date) {
        // A temperature of 0 means "nothing selected" and clears the text; otherwise it shows the
        // value, the unit string and the measure time in parentheses.
        if (temp == 0) {
            mTvValue.setText("");
        }else {
            String tm = MedicalRecordUtils.getTemperatureValue(getActivity(), temp, mTmUnit, true);
            String sTmUnit = (mTmUnit == TDLinkEnum.TemperatureUnit.Celsius)?getString(R.string.tm_unit):getString(R.string.tm_unit2);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
            String sDate = DateUtils.getTimeString(mActivity, cal.getTime());
            mTvValue.setText(String.format("%s%s (%s)", tm, sTmUnit, sDate));
        }
    }

    //點選最上次的一次按鈕
    public void reclickLastClickedHistoryRangeButton(){
        if(lastClickedHistoryRangeButton != null)
        {
            lastClickedHistoryRangeButton.performClick();
        }
    }

    /**
     * The query window ends one day after the date from DateUtils and starts 180 days before that
     * end. The result replaces the list reference, so clearing the old list first only affects
     * callers that still hold it.
     */
    private void getRecords(){
        if(records != null && records.size() != 0){
            records.clear();
        }
        boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getContext(), "DEMO_MODE", false).toString());
        Calendar cEnd = Calendar.getInstance();
        Calendar cStart = Calendar.getInstance();
        cEnd.setTime(DateUtils.getCurrentDateToDateObj());
        cEnd.add(Calendar.DATE, 1);
        cStart.setTime(cEnd.getTime());
        cStart.add(Calendar.DATE, -180);
        records = mAnalysisService.findTemperatureRecords(cStart.getTime(), cEnd.getTime(), isDemoMode);
    }

    /**
     * For example, a density of 2.0 turns 10 dp into 20 px; convertPixelToDp divides by the same
     * factor.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * GuiUtils.getDensity(context);
    }

    //此方法将px值转换为dp值
    public static float convertPixelToDp(float px, Context context){
        return px / GuiUtils.getDensity(context);
    }

    /**
     * Runs from the first layout pass and returns at once if the row already has buttons, so the
     * sessions are built only once.
     */
    public void initHistoryTopRangeScreen(){
        if (mTm_toprange_linearlayout.getChildCount() > 0){
            return;
        }
        int iParentWidth = mRoot.getWidth();
        // Falls back to 720 px when the root is not yet measured; each button is a third of the
        // width, so three fit on screen, for example 360 px each at 1080 px.
        iParentWidth = (iParentWidth == 0)?720:iParentWidth;
        int iWidth = iParentWidth/3;
        int iHeight = mTm_toprange_linearlayout.getHeight();
        getRecords();
        //產生第1個Button
        HistoryRangeButton historyRangeButton = new HistoryRangeButton(getContext());
        boolean bCreateNew = true;
        // The walk goes from the last index to the first and splits only where the record at
        // iIndex-1 is more than rangeSectionMillis later than the one at iIndex. Newest-first
        // records, for example 12:00, 11:30, 08:00, 07:30, are therefore walked forward in time.
        // Here they give one button for 07:30–08:00 (split at the 210 min gap), then one for
        // 11:30–12:00.
        for(int iIndex = records.size()-1 ; iIndex >= 0; iIndex--) {

            //對最後一筆資料做特例判斷
            if(iIndex == records.size() -1)
            {
                Date measureDate = records.get(iIndex).getMeasureDate();
                historyRangeButton.calendarStart.setTime(records.get(iIndex).getMeasureDate());
                SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm");
                String text = timeFormat.format(historyRangeButton.calendarStart.getTime());
            }
            //判斷此一記錄是否與上一筆記錄差離很大
            if(iIndex-1 >= 0){
                Date d1 = records.get(iIndex-1).getMeasureDate();
                Date d2 = records.get(iIndex).getMeasureDate();
                long diff = d1.getTime() - d2.getTime();

                //判斷是否要換一個新的Button
                if(diff > rangeSectionMillis){

                    //設定後一筆的Date
                    historyRangeButton.calendarEnd.setTime(records.get(iIndex).getMeasureDate());
                    //新增
                    //取得Temperature
                    if(historyRangeButton.highestTemperature < records.get(iIndex).getTemperature())
                    {
                        historyRangeButton.highestTemperature = records.get(iIndex).getTemperature();
                    }
                    //新增第1個Button到UI
                    if(historyRangeButton.calendarEnd.getTimeInMillis() - historyRangeButton.calendarStart.getTimeInMillis() != 0)
                    {
                        mTm_toprange_linearlayout.addView(historyRangeButton);
                        historyRangeButton.getLayoutParams().width = iWidth;
                        historyRangeButton.getLayoutParams().height = iHeight;
                        historyRangeButton.setOnClickListener(historyRangeButton.mOnHistoryRangeClickListener);
                        bCreateNew = false;
                    }

                    //產生第2個Button
                    historyRangeButton = new HistoryRangeButton(getContext());

                    historyRangeButton.calendarStart.setTime(records.get(iIndex-1).getMeasureDate());
                    SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm");
                    String text = timeFormat.format(historyRangeButton.calendarStart.getTime());
                    // The record at iIndex closed the previous button; the new one starts with
                    // iIndex-1 on the next pass.
                    continue;
                }
            }

            //取得Temperature，這一筆不一定是最高
            if(historyRangeButton.highestTemperature < records.get(iIndex).getTemperature()){
                historyRangeButton.highestTemperature = records.get(iIndex).getTemperature();
            }

            //設定後一筆的時間
            historyRangeButton.calendarEnd.setTime(records.get(iIndex).getMeasureDate());
            SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm");
            String text = timeFormat.format(historyRangeButton.calendarEnd.getTime());
            // Index 0 is the newest record, so it closes the session still open and adds it if it
            // has a duration.
            if(iIndex == 0)
            {
                //新增第1個Button到UI
                if(historyRangeButton.calendarEnd.getTimeInMillis() - historyRangeButton.calendarStart.getTimeInMillis() != 0)
                {
                    mTm_toprange_linearlayout.addView(historyRangeButton);
                    historyRangeButton.getLayoutParams().width = iWidth;
                    historyRangeButton.getLayoutParams().height = iHeight;
                    historyRangeButton.setOnClickListener(historyRangeButton.mOnHistoryRangeClickListener);
                }
                bCreateNew = false;
            }
        }
        if(bCreateNew == true && (records.size() != 0))
        {
            if(historyRangeButton.calendarEnd.getTimeInMillis() - historyRangeButton.calendarStart.getTimeInMillis() != 0)
            {
                mTm_toprange_linearlayout.addView(historyRangeButton);
                historyRangeButton.getLayoutParams().width = iWidth;
                historyRangeButton.getLayoutParams().height = iHeight;
                historyRangeButton.setOnClickListener(historyRangeButton.mOnHistoryRangeClickListener);
            }
        }
        // Buttons are numbered 1..n in row order, which gives the "(k/ n)" label drawn by each
        // button.
        for(int iIndex = 0 , iTotalIndex = mTm_toprange_linearlayout.getChildCount(); iIndex < iTotalIndex; iIndex++){
            ((HistoryRangeButton)mTm_toprange_linearlayout.getChildAt(iIndex)).iIndex = iIndex + 1;
            ((HistoryRangeButton)mTm_toprange_linearlayout.getChildAt(iIndex)).iTotalIndex = iTotalIndex;
        }

        //立馬點選最上一個BUTTON
        {
            // Clicking the last child selects the newest session and replaces the adapter that the
            // layout listener set up.
            if(mTm_toprange_linearlayout.getChildCount() > 0){
                ((HistoryRangeButton)mTm_toprange_linearlayout.getChildAt(mTm_toprange_linearlayout.getChildCount()-1)).performClick();
            }
        }
    }
	
	/**
	 * Called when the chart's delay thread finishes, which is when a press was held without
	 * moving. It shows the view line at the press x and starts its animation. If the press is on
	 * the line, the parent is told not to intercept touches so the drag moves the line instead of
	 * scrolling.
	 */
	private TMChart.DelayThreadListener mDelayThreadListener = new TMChart.DelayThreadListener() {
		@Override
		public void onFinished() {
			if (mHistoryChart.getViewLineState() == ViewLineState.Normal) {
				mHistoryChart.setViewLineState(ViewLineState.Visible);
				mHistoryChart.setViewLineXAxis(mHistoryClickX, mHistoryClickX, -1);
				mHistoryChart.startViewLineAnim();
				if (mHistoryChart.getViewLineState() != ViewLineState.Normal && mHistoryChart.isTouchViewLineXAxis(mHistoryClickX)) {
					mViewLineView.getParent().requestDisallowInterceptTouchEvent(true);
					mHistoryChart.setViewLineState(ViewLineState.Moving);
				}
			}
		}
	};
	
	/**
	 * Scrolls the chart so the tapped note sits 60% of a page from the left, then reports the
	 * note's id. The position indexes getNotes, so the list and the chart must hold the same notes
	 * in the same order.
	 */
	private EditNoteAdapter.OnResultListener mAdapterOnResultListener = new EditNoteAdapter.OnResultListener() {

		@Override
		public void OnResult(int position) {
			mSelectedNotePosition = position;
			mHsvHistory.scrollTo((int)(mHistoryChart.getNotes().get(position).getXPosition() -  (mHistoryChart.getWidthInOnePage()*0.6)), 0);
			canScrollChanged = true;
			mHandler.onNote(mHistoryChart.getNotes().get(position).getMedicalRecordNoteId());
		}
	};
	/**
	 * Public flag: smoothHistoryChart clears it during its programmatic scroll, and both that
	 * method and a note tap set it true.
	 */
	public boolean canScrollChanged;
	/**
	 * -1 means no note tapped yet; the value is handed to every new EditNoteAdapter.
	 */
	public int mSelectedNotePosition = -1;
	/**
	 * Last note index the list was scrolled to, so the list only moves when the chart scrolls onto
	 * a different note.
	 */
	private int mScrollNotePos = -1;
	
	private ScrollViewListener mScrollViewListener = new ScrollViewListener() {
		
		@Override
		public void onScrollChanged(View scrollView, int x, int y,
				int oldx, int oldy) {
				// Looks up the note for the new scroll x and centres that row in the list. For
				// example, a 600 px list with 80 px rows gives a top offset of 600/2 - 80/2 = 260.
				// The first visible row's height stands in for all rows, and nothing moves while
				// the list shows no rows.
				int notePos = mHistoryChart.indexOfNoteByDate(x);
				if (notePos != -1 && mScrollNotePos != notePos) {
					mScrollNotePos = notePos;
					MedicalRecordNoteVO noteVO = mHistoryChart.getNotes().get(notePos);
					// indexOf returns the first note equal to noteVO, which is notePos unless an
					// earlier note is equal to it.
					int pos = mHistoryChart.getNotes().indexOf(noteVO);
					
					if (pos != -1) {
						int listHeight = mLvNote.getHeight();
						if (mLvNote.getChildAt(0) != null) {
							int rowHeight = mLvNote.getChildAt(0).getHeight();
							mLvNote.setSelectionFromTop(pos, listHeight/2 - rowHeight/2);
						}
					}
				}
		}

		@Override
		public boolean onTouch(View scrollView, MotionEvent event) {
			return false;
		}
	};
	
	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Waits for a layout where the chart has a height, then removes itself so the load
			// runs once. The chart width must be set before refreshRecords. The range row is built
			// last because its automatic click replaces the adapter set here.
			if (mHistoryChart != null && mHistoryChart.getHeight() > 0) {
				mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				mHistoryChart.setWidthInOnePage(mHsvHistory.getWidth());
				mHistoryChart.refreshRecords();
				mHistoryChart.requestNewTrendChartLayout();
				smoothHistoryChart();
				mAdapter = new EditNoteAdapter(HistoryFragment.this,
						mDataService, mHistoryChart.getNotes(), mAdapterOnResultListener, mSelectedNotePosition);
				mLvNote.setAdapter(mAdapter);

				initHistoryTopRangeScreen();
			}
		}
	};
	
	/**
	 * Drives the view line. DOWN clears any line still shown, stores the press point and starts
	 * the delay thread as a hold timer. UP stops the timer and moves a shown line to MouseUp for
	 * the click listener. Returning false lets the scroll view still scroll.
	 */
	private View.OnTouchListener mPointsOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			switch(e.getAction()){
			case MotionEvent.ACTION_DOWN: 
				{
					if (mHistoryChart.getViewLineState() != ViewLineState.Normal) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						mHistoryChart.setViewLineState(ViewLineState.Normal);
						mHistoryChart.setViewLineXAxis(0, 0, -1);
						mHistoryChart.invalidate();
						mHistoryClickX = e.getX();
					}
					 
					mHistoryClickX = e.getX();
					mHistoryClickY = e.getY();
					
					if (!mHistoryChart.isAliveDelayThread()) {
						mHistoryChart.startDelayThread();
					}
				}
				break;
			case MotionEvent.ACTION_UP: 
				{
					if (mHistoryChart.isAliveDelayThread()) {
						mHistoryChart.stopDelayThread();
					}
					
					if (mHistoryChart.getViewLineState() != ViewLineState.Normal) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						mHistoryChart.setViewLineState(ViewLineState.MouseUp);
						mHistoryChart.setViewLineXAxis(0, 0, -1);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				{
					// Moving more than 10 px in either axis before the timer fires cancels it, so
					// the gesture stays a normal scroll.
					if ((Math.abs(mHistoryClickX - e.getX()) > 10 || Math.abs(mHistoryClickY - e.getY()) > 10)
							&& mHistoryChart.isAliveDelayThread()) {
						mHistoryChart.stopDelayThread();
					} else if (mHistoryChart.getViewLineState() == ViewLineState.Moving) {
						int selIndex = mHistoryChart.IndexOfRecordPoint(e.getX());
						int noteSelIndex = mHistoryChart.IndexOfNotePoint(e.getX());
						mHistoryChart.setViewLineXAxis(e.getX(), mHistoryClickX, selIndex);
						// While the line is dragged within rangeWidth of either edge of the scroll
						// view, the chart scrolls by the finger's movement since the last event in
						// the drag direction.
						int rangeWidth = mActivity.getResources().getInteger(R.integer.trend_chart_auto_scroll_width);
						if (e.getX() > mHistoryClickX) {
							if (e.getRawX() > mHsvHistory.getRight() - rangeWidth) {
								mHsvHistory.smoothScrollBy((int)Math.abs(e.getX() - mHistoryClickX), 0);
							}
						} else {
							if ((e.getRawX() - mHsvHistory.getLeft()) < rangeWidth) {
								mHsvHistory.smoothScrollBy(-(int)Math.abs(e.getX() - mHistoryClickX), 0);
							}
						}
						// Updated each move so the next scroll amount is a delta, not the distance
						// from the original press.
						mHistoryClickX = e.getX();
						if (selIndex != -1) {
							TMTrendChartVO tmVo = mHistoryChart.getRecords().get(selIndex);
							// The chart selection and value text change only when the picked
							// record changes; leaving every record clears both once.
							if (mHistorySelVO != tmVo) {
								mHistorySelVO = tmVo;
                                mHistoryChart.setSelVO(tmVo);
                                setDateValueText((float)tmVo.getTMRecordVO().getTemperature(), tmVo.getTMRecordVO().getMeasureDate().getTime());
                            }
                        } else {
                            if (mHistorySelVO != null) {
                                mHistorySelVO = null;
                                mHistoryChart.setSelVO(null);
                                setDateValueText(0f, 0);
                            }
                        }
					}
				}	
				break;
			}
			return false;
		}
	};
	
	private View.OnClickListener mPointsOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Acts only on the click that follows a view-line release. It opens the selected note,
			// if any, then clears both selections, resets the line and empties the value text.
			if (mHistoryChart.getViewLineState() == ViewLineState.MouseUp) {
				mHistoryChart.setViewLineState(ViewLineState.Normal);
				if (mHistorySelNoteVO != null) {
					mHandler.onNote(mHistorySelNoteVO.getMedicalRecordNoteId());
				}
				mHistorySelVO = null;
				mHistorySelNoteVO = null;
				mHistoryChart.setSelVO(null);
				mHistoryChart.setSelNoteVO(null);
				mHistoryChart.initViewLine();
				mHistoryChart.invalidate();
				setDateValueText(0f, 0);
			}
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_back:
				mHandler.onBack();
				break;
			case R.id.ib_note:
				int h1 = mTm_toprange_linearlayout.getHeight();
				// Passes -1 instead of the id of a stored note.
				mHandler.onNote(-1);
				break;
            case R.id.ib_changeYAxisHistory:
                // Toggles between the two Y-axis ranges, writing the choice to the static field
                // and both views. setMeasureData recomputes the chart data before both views
                // redraw.
                if(mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius14To41){
                    mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius32To41;
                    mHistoryChart.mTemperatureRangeType = TemperatureRangeType.Celsius32To41;
                    mYaxisView.mTemperatureRangeType = TemperatureRangeType.Celsius32To41;
                }else{
                    mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius14To41;
                    mHistoryChart.mTemperatureRangeType = TemperatureRangeType.Celsius14To41;
                    mYaxisView.mTemperatureRangeType = TemperatureRangeType.Celsius14To41;
                }
                mHistoryChart.setMeasureData();
                mHistoryChart.invalidateTrendChartViews();
                mYaxisView.invalidateTrendChartViews();
                break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Implemented by the host: onBack closes the dialog and onNote receives a note id, or -1 from
	 * the note button.
	 */
	public interface OnResultListener {
		public void onBack();
		public void onNote(int id);
		public void onCreateNote(long time);
	}
}

/*
 * Shows a temperature reading with its date, time, unit labels, warning image and a ball animated
 * along a dial, above a scrollable trend chart of stored readings and notes and a side panel for
 * live readings. After the first layout in which the chart has a height, the global layout
 * listener prepares the chart and then shows the loading dialog or lets the demo handler push
 * data. Stored data is loaded when the finish message from the record worker reaches its
 * main-thread handler: setMeasureRecords refills mRecords and mNotes, and
 * mTMChartListener.onInitialized then draws the chart and the top display. Live readings come in
 * through addRecord and addRightViewRecord. Every change to the top display goes through updateTM,
 * which also caches its arguments so a unit switch can repaint them. The lists are handed to the
 * chart in preInit and are refilled in place afterwards, and init and setSpendTimeView read
 * mRecords, so setMeasureRecords must run before them.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.OnEditNoteFragmentListener;
import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.tdlink.bm.AlertService;
import com.cyrobex.tdlink.bm.ImportMeterRecordService;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.adapter.EditNoteAdapter;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.model.MedicalRecordNote;
import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.service.AnalysisService;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.AlongCircleImage;
import com.cyrobex.tdlink.bm.view.HScrollView;
import com.cyrobex.tdlink.bm.view.SearchMeterDialog;
import com.cyrobex.tdlink.bm.view.TMChart;
import com.cyrobex.tdlink.bm.view.TMChart.ViewLineState;
import com.cyrobex.tdlink.bm.view.TMChartY;
import com.cyrobex.tdlink.bm.view.TMRightChart;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.TMRecordVO;
import com.cyrobex.tdlink.bm.vo.TMTrendChartVO;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecordFragment extends Fragment {

	public static final String TAG = "RecordFragment";
	/**
	 * Both worker handlers use these codes: CreateRecordHandler acts only on FINISH, while
	 * DecodeImageHandler shows the loading dialog on START and puts the photo in place on FINISH.
	 */
	public static final int MESSAGE_DECODE_START = 0;
	public static final int MESSAGE_DECODE_FINISH = 1;

    /**
     * Holds the open settings dialog, or null. showSettingdlg creates one only while this is null,
     * and onResult and meterDlgFinished set it back to null, so taps made while the dialog is open
     * do not stack a second one.
     */
    private SettingFragment settingDialog;
    private RelativeLayout mRoot;
    private ImageView mIvPhoto;
    private ImageView  mIvTopBlock;
    private ImageView  mIvBall;
    private TextView mTvDate;
    private TextView mTvTime;
    private ImageView mIvBattery;
    private TextView mTvRecord;
    private TextView mTvUnit;
    private TextView mTvUnit2;
    private TextView mTvRange;
    private TextView mTvRangeUnit;
    private ImageView mIvWarning;
    private RadioGroup mRgHour;
    private ImageButton mIbSetting;
    private ImageButton mIbHistory;
    private ImageButton mIbNote;

    private HScrollView mTmScrollView;
    private TMChart mTmChart;
    private TMChartY mTmChartY;
    
    private RelativeLayout mRlFastView;
    private TMRightChart mFastView;
    private View mViewLineView;

    private ImageButton mChangeYAxisButton;
    private ImageButton mFAQButton;
    private TextView mTextViewSpendTimeHour;
    private TextView mTextViewSpendTimeMin;

    
    private MedicalRecordNoteVO mSelNoteVO;
    
    
    /**
     * The database opened in setInstance; the three services below are all built on it, using the
     * demo flag as it was read at that moment.
     */
    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;
    private DataService mDataService;
    private AnalysisService mAnalysisService;
    private SettingService mSettingService;
    
    /**
     * Null until setUnit first runs. The ternaries in changeUnitUI and updateTM test only for
     * Celsius, so null takes the Fahrenheit-side branch.
     */
    public  TDLinkEnum.TemperatureUnit mTMUnit;
    /**
     * True while a live measurement is running. addMeasureRecord sets it and removeMeasureRecord
     * clears it. updateTM uses it to decide whether a value may show without a chart selection and
     * whether the note button is enabled.
     */
    public boolean mIsMeasure;
    /**
     * Static, so these dates outlive the fragment instance; removeMeasureRecord sets both to null
     * when a measurement ends.
     */
    public  static Date mPrevMeasureDate;
    public  static Date mMeasureStartDate;

	/**
	 * The six lists are created together on the first setMeasureRecords call and cleared together
	 * after that; only mRecords and mNotes are filled in this class.
	 */
	private List<Float> mMeasureRecords;
	private List<Date> mDates;
	private List<PointF> mMeasurePoints;
	private List<Boolean> mIsImportedRecords;
	private List<TMTrendChartVO> mRecords;
	private List<MedicalRecordNoteVO> mNotes;
	/**
	 * The chart record under the view line. While it is non-null, updateTM shows that record even
	 * when no measurement is running.
	 */
	private TMTrendChartVO mSelVO;

	private AlongCircleImage mAnim;
	public TDLinkEnum.ScaleTime mPrevScaleTime;

	/**
	 * Duration in milliseconds for both the ball animation and the side panel slide.
	 */
	private final int animDelay = 1000;
	/**
	 * Radius of the ball's path, cached by updateBall from the top block's width; while it is 0
	 * the ball is not shown and the radius is computed again on the next call.
	 */
	private int mTopBlockRadius;
	/**
	 * Read from preferences by getTargetRange. These bounds choose the warning image and text
	 * colour in updateTM, while the range label uses the preference defaults instead.
	 */
	private float targetLow;
	private float targetHigh;

	/* editNote Fragment */
	private EditNoteFragment2 mNoteFrag;
    
    /**
     * Each worker thread field is non-null only while its job runs. The start methods treat a null
     * thread as idle, so a request made while a job is running is dropped.
     */
    private CreateRecordHandler mCreateRecordHandler;
	private CreateRecordThread mCreateRecordThread;

	private DecodeImageThread mDecodeImageThread;
	private DecodeImageHandler mDecodeImageHandler;
	
	/**
	 * onResult applies a unit change from settings only while this connection is non-null.
	 */
	public AndroidBluetoothConnection mMeterConnection;

	/**
	 * Non-null while the history dialog is open; onBack dismisses it and clears the field.
	 */
	private HistoryFragment mHistoryFragment;
	private MainActivity mActivity;

	
	/**
	 * With no paired meter this opens settings, moving the help flag from 0 to 1 and leaving any
	 * other value as it is. The forward below then reaches the dialog that was just created.
	 */
	public void requestedPermission() 
	{
		// Only a zero paired-device count opens the settings dialog here; with one or more meters
		// the call only forwards to an already open dialog.
		if(MeterPreferenceDialog.getPairedDeviceCount(mActivity) == 0)
		{
			if(SettingFragment.needShowHelp == 0)
				SettingFragment.needShowHelp = 1;
			
			showSettingdlg();	
		}
			

		if(settingDialog != null)
			settingDialog.requestedPermission();
	}
	
	public void requestedCameraPermission() 
	{
		// The camera request is forwarded only to an open settings dialog; with none open it is
		// ignored.
		if(settingDialog != null)
			settingDialog.requestedCameraPermission();
	}

	public void meterDlgFinished()
	{
			// The field is dereferenced without a null check, so this may only be called while the
			// settings dialog is open.
			settingDialog.dismiss();
			settingDialog = null;
	}

	public void preInit() {
		// Runs only once the chart has a positive height, meaning it has been laid out. Before
		// that it does nothing, and the same lists are passed again after loading finishes.
		if(mTmChart != null && mTmChart.getHeight() > 0) {
	        mTmChart.setWidthInOnePage(mTmScrollView.getWidth());
	        mTmChart.setMeasureRecords(mRecords, mIsImportedRecords);
	        mTmChart.setNotes(mNotes);
		}
	}

	public SettingFragment getSettingDlg()
	{
		return settingDialog;
	}

	/**
	 * Position of the last press. Moves of more than 10 px from it cancel the long-press delay,
	 * and while the line is dragged mClickX is moved along with each move event.
	 */
	private float mClickX;
	private float mClickY;

    /**
     * Sets the scale, relays out the chart, shrinks its width by the side panel's width when that
     * panel is visible, and then scrolls. Unit changes, axis changes and the end of the panel
     * animation all come through here.
     */
    private void setScaleTime(TDLinkEnum.ScaleTime time) {

		mTmChart.setScaleTime(time);
		mTmChart.requestNewTrendChartLayout();
		TMChart.virtualResizeViewGroup(mTmChart, mRlFastView.getVisibility() == View.VISIBLE ? mRlFastView.getWidth() : 0);
		smoothScrollTrendChart();
    }
	

	/**
	 * The main unit label shows the active unit and the second label shows the other one; a tap on
	 * either label toggles the unit in mOnClickListener.
	 */
	private void changeUnitUI() {
		mTvUnit.setText(mTMUnit == TDLinkEnum.TemperatureUnit.Celsius ? R.string.tm_unit : R.string.tm_unit2);
		mTvUnit2.setText(mTMUnit == TDLinkEnum.TemperatureUnit.Celsius ? R.string.tm_unit2 : R.string.tm_unit);
		List<String> normalRangeStr = getNormalRangeStr();
		// Builds "low~high" from the two-element list returned by getNormalRangeStr, with index 0
		// as low and index 1 as high.
		mTvRange.setText(normalRangeStr.get(0) + "~" + normalRangeStr.get(1));
		mTvRangeUnit.setText(mTvUnit.getText());
	}

	private void getTargetRange() {
		// Preferences hold objects, so each value is turned into a string and parsed. A stored
		// value that is not numeric would throw NumberFormatException here.
		targetLow = Float.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(mActivity, "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString());
		targetHigh = Float.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(mActivity, "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());
	}

	private List<String> getNormalRangeStr() {
		String normalLowStr = MedicalRecordUtils.getTemperatureValue(mActivity, PreferenceDefaultValue.TM_TARGET_LOW.floatValue(), mTMUnit, false);
		String normalHighStr = MedicalRecordUtils.getTemperatureValue(mActivity, PreferenceDefaultValue.TM_TARGET_HIGH.floatValue(), mTMUnit, false);
		List<String> normalRangeStr = new ArrayList<String>();
		normalRangeStr.add(normalLowStr);
		normalRangeStr.add(normalHighStr);
		return normalRangeStr;
	}

	/**
	 * Matches by note id and removes only the first match. Stopping right after the removal avoids
	 * walking indices that have just shifted. Returns whether a note was found.
	 */
	private boolean removeNote(MedicalRecordNote note) {
		boolean removed = false;
		for (int i = 0; i < mNotes.size(); i++) {
			MedicalRecordNoteVO vo = mNotes.get(i);
			if (vo.getMedicalRecordNoteId() == note.getId()) {
				mNotes.remove(i);
				removed = true;
				break;
			}
		}
		return removed;
	}

	private void showSettingdlg() {
        if(settingDialog == null)
        {
        	settingDialog = SettingFragment.newInstance(mOnSettingListener, this);
            // Shown on the child fragment manager, so the dialog is tied to this fragment rather
            // than to the activity.
            settingDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING");
        }
	}
	
	/**
	 * -1 asks for a new note. Any other id is looked up, and a lookup that does not return exactly
	 * one note also passes null. The dialog cannot be cancelled, so it closes only through the
	 * listener callbacks, which clear mNoteFrag; the guard keeps a second editor from opening.
	 */
	public void showEditNoteFragment(int medicalRecordNoteId) {
		if(mNoteFrag == null) {
			MedicalRecordNote medicalRecordNote = null;
			if(medicalRecordNoteId != -1) {
				boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());
				List<MedicalRecordNote> notes = mDataService.findMedicalRecordNoteByNoteId(medicalRecordNoteId, isDemo);
				if(notes.size() == 1) {
					medicalRecordNote = notes.get(0);
				}
			}
			mNoteFrag = EditNoteFragment2.newInstance(medicalRecordNote, 0L, mOnEditNoteFragmentListener);
			mNoteFrag.setCancelable(false);
			mNoteFrag.show(getFragmentManager(), SearchMeterDialog.TAG);
		}
	}

	/**
	 * Opens the note editor preset to the given time, with the same one-at-a-time guard as
	 * showEditNoteFragment.
	 */
	public void showCreateNoteFragment(long dateTime) {
		if(mNoteFrag == null) {
			mNoteFrag = EditNoteFragment2.newInstance(null, dateTime, mOnEditNoteFragmentListener);
			mNoteFrag.setCancelable(false);
			mNoteFrag.show(getFragmentManager(), SearchMeterDialog.TAG);
		}
	}

	private boolean canAddNoteByRecordStartTime(long noteDateTime) {
		// The first entry of mRecords is the reference time for the note window; with no records
		// no note qualifies.
		if(mRecords.size() <= 0)
			return false;

		TMTrendChartVO vo = mRecords.get(0);
		return canAddNoteByRecordStartTime(noteDateTime, vo.getTMRecordVO().getMeasureDate().getTime());
	}

	/**
	 * A note is accepted only if it is not later than the record time and less than 720 minutes
	 * earlier. For example, with the record at 20:00 a note at 08:30 is 690 minutes earlier and
	 * accepted, one at 08:00 is 720 and rejected, and one at 20:01 is rejected. Integer division
	 * truncates, so 719 min 59 s counts as 719.
	 */
	private boolean canAddNoteByRecordStartTime(long noteDateTime, long recordDateTime) {
		if(mRecords.size() <= 0)
			return false;

		if(noteDateTime > recordDateTime)
			return false;

		// 相差秒數
		long diffSecond = (recordDateTime - noteDateTime) / 1000;

		// 換算成分鐘
		long diffMin = diffSecond / 60;

		// 12小時(720分)內的Note
		return diffMin < 720;
	}

    /* public new instance method */
	public static RecordFragment newInstance() {
		return new RecordFragment();
	}

	/* Lifecycle Method */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setInstance needs the host activity, so it runs here, and the services are ready before
		// onCreateView wires the views.
		super.onCreate(savedInstanceState);

		setInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.record, container, false);

		findViews(view);
		setListeners();

		// Starts the background decode of the stored photo. It runs before the view is returned,
		// and the finish handler sets the image later.
		loadPhoto();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// On API 11 and later the whole inflated layout is drawn in a software layer.
        	view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Gives the chart a chance to release its images before the fragment stops.
		if(mTmChart != null)
			mTmChart.onDestroyImg();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results that carry data are routed here; every other result falls to the
		// end and goes to the settings dialog when one is open.
		if(resultCode == Activity.RESULT_OK && data != null) {
			// The ringtone pick goes to the settings dialog and returns whether or not a dialog is
			// open.
			if(requestCode == TDLinkConst.RESULT_FOR_AUDIO) {
				Uri pickedUri = data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
				if(settingDialog != null)
					settingDialog.updateRingTonePath(pickedUri);
				return;
			}

			// While settings are open, every other successful result is handed to the dialog, so a
			// gallery pick made from there never reaches the photo branch below.
			if(settingDialog != null) {
				settingDialog.onActivityResult(requestCode, resultCode, data);
				return;
			}

			if(requestCode == TDLinkConst.RESULT_FOR_GALLERY) {
				// resolve the picked gallery image to a file path
				Uri selectedImage = data.getData();
				String[] filePathColumn = { "_data" };
				Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// A provider may give no cursor, no row or no such column; the path stays null
				// then and the decode finds no picture.
				String picturePath = null;
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) != -1)
					picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				if (cursor != null)
					cursor.close();
				// A path with a null key makes the worker decode the file and then save it as the
				// user's photo.
				startDecodeImage(picturePath, null);
				return;
			}
		}

		if(settingDialog != null)
			settingDialog.onActivityResult(requestCode, resultCode, data);
	}

	public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
		mMeterConnection = meterConnection;
	}
	
	/* From SettingFragment */

    public void resetData()
    {
    	// Deletes all stored data, reloads the now empty lists, and hands them to the chart again.
    	// Measurement state is cleared only when the connection is not measuring, and init then
    	// shows the no-value display.
    	mDataService.deleteAll();
    	
		setMeasureRecords(); // update TM list
		preInit();

		if(!mActivity.mBtHandler.isMeasure())
			removeMeasureRecord();

		init(); // update TM UI
    	setSpendTimeView();
    }
    
    public void UpdatedData() 
    { 
    	Log.e(TAG, "+++ 979 Record fragment  UpdatedData " + mActivity.mBtHandler.isMeasure());
    	// A non-null import list means an import has finished. A non-empty list is cleared and the
    	// records are reloaded. Setting the list to null makes the next call take the else branch
    	// unless a new import sets it again.
    	if(ImportMeterRecordService.medicalRecords != null)
    	{
    		if(ImportMeterRecordService.medicalRecords.size() > 0)
    		{
    			ImportMeterRecordService.medicalRecords.clear();
    			setMeasureRecords(); // update TM list
    			mTmChart.updatePointAndInvalidateUI();
			}
    		
    		ImportMeterRecordService.medicalRecords = null;
			// The import path marks a measurement as running and restores the default interval if
			// the connection is measuring.
			addMeasureRecord();
    		mTmChart.showLowestView(true);
			if(mActivity.mBtHandler.isMeasure())
				mActivity.mBtHandler.setDefaultInterval();
    	}
    	else
    	{
        	Log.e(TAG, "+++ 998 Record fragment " + mActivity.mBtHandler.isMeasure());
			// Without an import, a measurement stops only when the connection reports that it is
			// not measuring.
			if(!mActivity.mBtHandler.isMeasure())
			{
				removeMeasureRecord();
	    		mTmChart.showLowestView(false);
			}
    	}
		init(); // update TM UI 
		mActivity.mBtHandler.switchToListenMode();
    }
    
    public void afterUpdatedDemoData() {
    	// The flag is cleared before the worker starts, so repeated calls start loading only once
    	// per demo change.
    	if(mActivity.mDemoHandler.afterProcessDemo) {
	    	mActivity.mDemoHandler.afterProcessDemo = false;
	    	startCreateRecord();
    	}
    }

	/* init Method */
	private void findViews(View view) {
		mRoot = (RelativeLayout) view.findViewById(R.id.root);
		mIvPhoto = (ImageView) view.findViewById(R.id.iv_photo);
		mIvTopBlock = (ImageView) view.findViewById(R.id.iv_top_block);
		mIvBall = (ImageView) view.findViewById(R.id.iv_ball);
		mTvDate = (TextView) view.findViewById(R.id.tv_date);
		mTvTime = (TextView) view.findViewById(R.id.tv_time);
		mIvBattery = (ImageView) view.findViewById(R.id.iv_battery);
		mTvRecord = (TextView) view.findViewById(R.id.tv_record);
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
		mTvUnit2 = (TextView) view.findViewById(R.id.tv_unit2);
		mTvRange = (TextView) view.findViewById(R.id.tv_range);
		mTvRangeUnit = (TextView) view.findViewById(R.id.tv_range_unit);
		mIvWarning = (ImageView) view.findViewById(R.id.iv_warning);
		mRgHour = (RadioGroup) view.findViewById(R.id.rg_hour);
		mIbSetting = (ImageButton) view.findViewById(R.id.ib_setting);
		mIbHistory = (ImageButton) view.findViewById(R.id.ib_history);
		mIbNote = (ImageButton) view.findViewById(R.id.ib_note);
		mTmScrollView = (HScrollView) view.findViewById(R.id.hsv_tm);
		mTmChart = (TMChart) view.findViewById(R.id.temperatureChart);
		mTmChartY = (TMChartY) view.findViewById(R.id.tmchart_y);
		mViewLineView = view.findViewById(R.id.view_line_view);

		// The side panel's tag holds "0" for hidden or "1" for shown; equals is called on it
		// directly, so the layout must give the panel a tag.
		mRlFastView = (RelativeLayout) view.findViewById(R.id.rl_fastview);
		mFastView = (TMRightChart) view.findViewById(R.id.v_fastview);

		mChangeYAxisButton = (ImageButton) view.findViewById(R.id.ib_changeYAxis);

		mFAQButton = (ImageButton) view.findViewById(R.id.mainFaqButton);

		mTextViewSpendTimeHour = (TextView) view.findViewById(R.id.textViewSpendTimeHour);
		mTextViewSpendTimeMin = (TextView) view.findViewById(R.id.textViewSpendTimeMin);


	}
	
	/* Handler instance method */
	private void setInstance() {
		// The cast needs the host to be MainActivity; any other host throws ClassCastException
		// here.
		mActivity = (MainActivity) getActivity();
		
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());

		mDbHelper = DbHelper.getDbHelper(mActivity);
		mDb = mDbHelper.openDb();

		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
		mDataService = DataService.newInstance(mDb, isDemo);
		mSettingService = SettingService.newInstance(mDb, isDemo);
		
	}

	/* Listener instance method */
	private void setListeners() {
		// The listener waits for a layout in which the chart has a height, then removes itself.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		
		mIvPhoto.setOnClickListener(mOnClickListener);

		mIbSetting.setOnClickListener(mOnClickListener);
		mIbHistory.setOnClickListener(mOnClickListener);
		mIbNote.setOnClickListener(mOnClickListener);
		mRgHour.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mChangeYAxisButton.setOnClickListener(mOnClickListener);
		mFAQButton.setOnClickListener(mOnClickListener);
		mTvUnit.setOnClickListener(mOnClickListener);
		mTvUnit2.setOnClickListener(mOnClickListener);
		// Both the scroll view and the line overlay share one touch listener, so long press and
		// line drag work over either; only the overlay gets the click listener that finishes a
		// drag.
		mTmChart.setOnDelayThreadListener(mDelayListener);
		mTmScrollView.setOnTouchListener(mPointsOnTouchListener);
		mViewLineView.setOnTouchListener(mPointsOnTouchListener);
		mViewLineView.setOnClickListener(mPointsOnClickListener);
	}

	/* View.Listener instance method */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.iv_photo:
				GuiUtils.getImageFromGallery(mActivity);
				break;

			case R.id.ib_setting:
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mIbHistory.getLayoutParams();
				int setLeft = param.leftMargin;
				int setTop = param.topMargin;
				mIbHistory.setLayoutParams(param);

				showSettingdlg();
				break;

			case R.id.ib_history:

				// Only one history dialog at a time; onBack clears the field again.
				if (mHistoryFragment == null) {
					mHistoryFragment = HistoryFragment.newInstance(mOnHistoryResultListener);
					mHistoryFragment.show(getChildFragmentManager(), "HistoryFragment");
				}

				break;

			case R.id.ib_note:
				showEditNoteFragment(-1);
				break;
			case R.id.mainFaqButton:
				// The FAQ dialog is shown on the activity's fragment manager and its finish
				// callback does nothing.
				RecordFaqDialogFragment dialogFragment = RecordFaqDialogFragment.newInstance(new RecordFaqDialogFragment.onFinishListener() {
					@Override
					public void onFinished() {
						
					}
				});
				dialogFragment.show(mActivity.getSupportFragmentManager(), "FRAGMENT_RECORD_FAQ_DIALOG");
				break;
			case R.id.tv_unit:
			case R.id.tv_unit2:
				// Toggles and saves the unit, then returns the chart to the 12-hour scale; the
				// radio group's checked button is not changed.
				setUnit(mTMUnit == TDLinkEnum.TemperatureUnit.Celsius ? TDLinkEnum.TemperatureUnit.Fahrenheit : TDLinkEnum.TemperatureUnit.Celsius);
				setScaleTime(TDLinkEnum.ScaleTime.Hour12);
				break;

			case R.id.ib_changeYAxis:
				// Switches between the two Y ranges. Both static fields are set together so the
				// main chart and the side panel use the same range, and the rescale redraws the
				// chart.
				if (TMChart.mTemperatureRangeType == TDLinkEnum.TemperatureRangeType.Celsius14To41) {
					TMChart.mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius32To41;
					TMRightChart.mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius32To41;
				} else {
					TMChart.mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius14To41;
					TMRightChart.mTemperatureRangeType = TDLinkEnum.TemperatureRangeType.Celsius14To41;
				}
				setScaleTime(TDLinkEnum.ScaleTime.Hour12);
				break;
			}
		}
	};

    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// Returns early on layouts where the chart still has no height; the listener stays
			// registered until one arrives.
			if(mTmChart == null || mTmChart.getHeight() <= 0)
				return;

			mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
	        mTmChart.initViewLine();
	        // Outside the demo flow the loading dialog is shown here and is hidden in
	        // onInitialized; during the demo flow the demo handler pushes its data instead.
	        if(!mActivity.mDemoHandler.afterProcessDemo) {
	        	mActivity.showLoadingDlg();
	        }
	        else
	        	mActivity.mDemoHandler.updateDemoDataToRecordFrag();
	        
	        // Target bounds are read before the two range redraws that use them.
	        getTargetRange();
			mTmChart.updateRangeUI();
			mTmChartY.updateRangeUI(targetLow, targetHigh);
			
	        // From Android M on, permissions are checked at run time and requested only when
	        // missing. Below M there is nothing to request, so the permission callbacks run
	        // directly and the flag is set to 2.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        {
				// 1: permissions still have to be requested, 2: nothing to request
				mActivity.mPermissionHandler.needRequestPermission = !mActivity.mPermissionHandler.checkPermissions() ? 1 : 2;
				if(mActivity.mPermissionHandler.needRequestPermission == 1)
					mActivity.mPermissionHandler.requestPermissions();
	        }
	        else
	        {
	        	requestedPermission();
	        	requestedCameraPermission();
	        	mActivity.mPermissionHandler.needRequestPermission = 2;
	        }
		}
    };

	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_hour1:
				setScaleTime(TDLinkEnum.ScaleTime.Hour1);
				break;

			case R.id.rb_hour4:
				setScaleTime(TDLinkEnum.ScaleTime.Hour4);
				break;

			case R.id.rb_hour12:
				setScaleTime(TDLinkEnum.ScaleTime.Hour12);
				break;

			}
		}

	};

	private View.OnTouchListener mPointsOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event first goes to the chart's scale detector, so a pinch is seen whatever
			// the branch below does.
			mTmChart.getScaleDetector().onTouchEvent(event);

			int action = event.getAction();
			float x = event.getX();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// A press while the line is showing hides it and resets it before a new long
					// press can begin.
					if (mTmChart.getViewLineState() != ViewLineState.Normal) {
						mTmScrollView.requestDisallowInterceptTouchEvent(false);
						mTmChart.setViewLineState(ViewLineState.Normal);
						mTmChart.setViewLineXAxis(0, 0, -1);

						mTmChart.invalidate();
						setSpendTimeView();
						mClickX = x;
					}

					// The long-press delay starts only outside the side panel's width while the
					// panel is visible, and, on the scroll view, only to the right of the chart's
					// Y-axis.
					if(!(mRlFastView.getVisibility() == View.VISIBLE && x <= mRlFastView.getWidth())) {
						if(!(v.getId() == mTmScrollView.getId() && x <= mTmChart.getYAxisViewRight())) {
							mClickX = x;
							mClickY = event.getY();

							if (!mTmChart.isAliveDelayThread()) {
								mTmChart.startDelayThread();
							}
						}
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// Moving more than 10 px on either axis while the delay is pending cancels it,
					// so a scroll does not become a long press. For example, a press at x=100
					// followed by a move to x=108 keeps the press, and a move to x=112 cancels it.
					// When no delay thread is alive, large moves also fall to the else branch.
					if ((Math.abs(mClickX - x) > 10 || Math.abs(mClickY - event.getY()) > 10) && mTmChart.isAliveDelayThread()) {
						mTmChart.stopDelayThread();
					} else {
						if (mTmChart.getViewLineState() == ViewLineState.Moving) {
							// Both lookups return -1 when no record or note lies under x.
							int indexOfRecord = mTmChart.IndexOfRecordPoint(x);
							int indexOfNote = mTmChart.IndexOfNotePoint(x);

							mTmChart.setViewLineXAxis(x, mClickX, indexOfRecord);
							mClickX = x;

							if (indexOfRecord != -1) {
								TMTrendChartVO vo = mTmChart.getRecords().get(indexOfRecord);
								// The comparison is by reference, so updateTM runs only when the
								// record under the line changes, not on every move event.
								if (mSelVO != vo) {
									mSelVO = vo;
									mTmChart.setSelVO(vo);

									boolean isMeterLo = mTmChart.isMeterLo(vo);
									updateTM((float) mSelVO.getTMRecordVO().getTemperature(), mSelVO.getTMRecordVO().getMeasureDate(), isMeterLo);
								}
							} else {
								// Leaving all records clears the selection once and blanks the top
								// display.
								if (mSelVO != null) {
									mSelVO = null;
									mTmChart.setSelVO(mSelVO);
									updateTM(0, null, false);
								}
							}

							if (indexOfNote != -1) {
								MedicalRecordNoteVO vo = mTmChart.getNotes().get(indexOfNote);
								if (mSelNoteVO != vo) {
									mSelNoteVO = vo;
									mTmChart.setSelNoteVO(vo);
								}
							} else {
								if (mSelNoteVO != null) {
									mSelNoteVO = null;
									mTmChart.setSelNoteVO(mSelNoteVO);
								}
							}
						}
					}

					break;

				case MotionEvent.ACTION_UP:
					// Stopping a pending delay here means a short tap never shows the view line.
					if (mTmChart.isAliveDelayThread()) {
						mTmChart.stopDelayThread();
					}

					// A visible line moves to MouseUp, and the click listener then consumes that
					// state.
					if (mTmChart.getViewLineState() != ViewLineState.Normal) {
						mTmScrollView.requestDisallowInterceptTouchEvent(false);
						mTmChart.setViewLineState(ViewLineState.MouseUp);
						mTmChart.setViewLineXAxis(0, 0, -1);
					}
					break;
			}

			// Returning false lets the scroll view keep scrolling and lets the overlay's click
			// listener still fire.
			return false;
		}
	};

    private View.OnClickListener mPointsOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {

    		// Acts only after a drag has ended in MouseUp. It opens the editor for a note that was
    		// under the line, then clears both selections and the line, and the top display goes
    		// back to no value unless a measurement is running.
    		if(mTmChart.getViewLineState() == ViewLineState.MouseUp) {
    			mTmChart.setViewLineState(ViewLineState.Normal);

		        if(mSelNoteVO != null)
		        	showEditNoteFragment(mSelNoteVO.getMedicalRecordNoteId());

    			mSelVO = null;
    			mSelNoteVO = null;
    			mTmChart.setSelVO(mSelVO);
    			mTmChart.setSelNoteVO(mSelNoteVO);
            	mTmChart.initViewLine();
                mTmChart.invalidate();
                setSpendTimeView();
                updateTM(0, null, false);
    		}
    	}
    };
    
	/* other instance method */
	private void smoothScrollTrendChart() {
		
		// Runs 500 ms later on the scroll view's queue. The target is the chart's scroll point
		// minus 60% of a page width: a page of 1000 px and a point at 3000 px scrolls to 2400,
		// which leaves the point 600 px into the visible page.
		mTmScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The flag is false only while this scroll runs.
				canScrollChanged = false;
				int scrollToX = Math.round(mTmChart.getScrollToX());
				mTmScrollView.scrollTo(scrollToX - (int) (mTmChart.getWidthInOnePage() * 0.6f), 0);
				canScrollChanged = true;
			}
		}, 500);
	}

    public boolean canScrollChanged;
	private void init() {
		// Empty or not yet loaded records blank the display without calling updateTM, so the
		// cached last values stay as they were.
		if(mRecords == null || mRecords.size() <= 0) {
	        mTvDate.setText("");
	        mTvTime.setText("");
	        mTvRecord.setText(R.string.no_value);
	        mIvBattery.setVisibility(View.GONE);
		} else {
			// The first entry of mRecords is shown as the current reading.
			TMTrendChartVO vo = mRecords.get(0);
			boolean isMeterLo = mTmChart.isMeterLo(vo);

			updateTM((float) vo.getTMRecordVO().getTemperature(), vo.getTMRecordVO().getMeasureDate(), isMeterLo);
		}
	}
	
	public void addRecord(TemperatureRecord record, boolean isMyEar) {
		float tm = (float) record.getObjectTemperatureValue();
		Date recordDate = record.getMeasureTime();
		record.getStartTime();
		// The isMyEar overload also passes the full record to the chart. Both overloads return the
		// chart entry, which is then tested for the meter-low flag.
		TMTrendChartVO vo = isMyEar ? mTmChart.updateMeasureRecord(tm, recordDate, record) : mTmChart.updateMeasureRecord(tm, recordDate);
		boolean isMeterLo = mTmChart.isMeterLo(vo);
		updateTM(tm, recordDate, isMeterLo);
		// Both selections are cleared so the new reading is not hidden behind an earlier
		// selection.
		mTmChart.setSelVO(null);
		mTmChart.setSelNoteVO(null);
		smoothScrollTrendChart();
		
		mActivity.mAlertHandler.updateLastRecord(tm, -1.0f);
	}
	
	public void addRightViewRecord(TemperatureRecord record) {
		float tm = (float) record.getObjectTemperatureValue();
		Date recordDate = record.getMeasureTime();
		
		mSelVO = null;
		mTmChart.setSelVO(mSelVO);
		mTmChart.setSelNoteVO(null);
        mTmChart.invalidate();
        setSpendTimeView();
		// Here the low state comes only from an exact match with the meter-low constant, not from
		// the chart's flag.
		updateTM(tm, recordDate, tm == TDLinkConst.TM_METER_LOW);

		// The first live reading slides in the hidden panel, and its Y axis is set to the main
		// chart's bounds before the reading is added.
		if(mRlFastView.getTag().equals("0")) {
			showRecordViewAnim(true);
			mFastView.updateYAxis(mTmChart.getYAxisMin(), mTmChart.getYAxisMax());
		}
		mFastView.updateMeasureRecord(tm);
	}

	public void clearPhoto() {
		// The key is per user: a user name "x" gives "USER_PHOTO_x", and an empty name gives
		// "USER_PHOTO". The settings entry is cleared as well, and the default image is shown.
		String userName = SharePreferencesUtils
				.getValueFromSharedPreferences(mActivity, "TEMP_USERNAME", "").toString();
		String prefKey;
		if (!TextUtils.isEmpty(userName)) {
			prefKey = String.format("%s_%s", "USER_PHOTO", userName);
		} else {
			prefKey = "USER_PHOTO";
		}
		SharePreferencesUtils.setValueToSharedPreferences(mActivity, prefKey, "");

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("USER_PHOTO", "");
		mSettingService.updateSettingConfig(map);

		mIvPhoto.setImageResource(R.mipmap.record_button_babyphoto);
	}

	private void loadPhoto() {
		// Builds the same per-user key from the stored user name and decodes the Base64 photo
		// saved under it; if a decode is already running, this request is dropped.
		String userName = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USERNAME", "").toString();
		String prefKey;
		if(!TextUtils.isEmpty(userName)) {
			prefKey = String.format("%s_%s", "USER_PHOTO", userName);
		} else {
			prefKey = "USER_PHOTO";
		}
		startDecodeImage(null, prefKey);
	}

    public void updateBatteryStatus(int type) {
    	// Only type 10 is handled, and it acts on the static battery state: -1 shows the first
    	// battery icon and moves to 0, 1 hides the icon and moves to -2, and any other value
    	// leaves everything as it is.
    	if(type == 10) {
            if(AlertService.mBatteryEndTime == -1) {
            	mIvBattery.setVisibility(View.VISIBLE);
                // The icon is the first entry of the battery array resource, with -1 as the
                // fallback id.
                TypedArray array = getResources().obtainTypedArray(R.array.battery);
                mIvBattery.setImageResource(array.getResourceId(0, -1));
	                AlertService.mBatteryEndTime = 0;
            }
            else if(AlertService.mBatteryEndTime == 1) {
            	mIvBattery.setVisibility(View.GONE);
                AlertService.mBatteryEndTime = -2;
            }
    	}
    }
    
    /**
     * Cache of the last updateTM arguments, so updateMainScreenTM can repaint after a unit change.
     */
    private float lastTM = 0;
    private boolean lastIsMeterLo = false;
    private Date lastMeasureDate = null;
    
    public void updateMainScreenTM() {
    	updateTM(lastTM, lastMeasureDate, lastIsMeterLo);
    }
    
	/**
	 * Every call resets the colour and warning image first, so an earlier warning never lingers.
	 */
	public void updateTM(float tm, Date date, boolean isMeterLo) {
		
		lastTM = tm;
		lastIsMeterLo = isMeterLo;
		lastMeasureDate = date;
		
		changeUnitUI();

		mTvRecord.setTextColor(Color.WHITE);
        mIvWarning.setImageResource(R.mipmap.record_block1_baby1);

        // Notes can be added from the button only while a measurement runs.
        mIbNote.setEnabled(mIsMeasure);
        String output = null;
		boolean unsetTime = false;
        // Without a measurement or a selection the display is blanked and the ball is hidden.
        if(!mIsMeasure && mSelVO == null) {

	        unsetTime = true;
	        mTvRecord.setText(R.string.no_value);
	        updateBall(0, false);
	        
	        mIvBattery.setVisibility(View.GONE);
        }
		else
		{
	        unsetTime = (mSelVO != null ? false : true);
	        output = getString(R.string.no_value);
	        
        	// Values of 0 or less keep "no value". For positive values, the meter-low flag or a
        	// value below the chart low shows Lo, the meter-high constant or a value above the
        	// chart high shows Hi, and anything else is formatted in the current unit.
        	if(tm > 0) 
        	{
        		if(isMeterLo || tm < TDLinkConst.TM_CHART_LOW)
        		{
    				output = getString(R.string.record_lo);
        		}
        		else if (tm == TDLinkConst.TM_METER_HIGH || tm > TDLinkConst.TM_CHART_HIGH)
        		{
        			output = getString(R.string.record_hi);
        		}
        		else
        		{
        			output = MedicalRecordUtils.getTemperatureValue(mActivity, tm, mTMUnit, true);
        		}
        		
        		// The warning is judged apart from the text, against the user's targets. With
        		// targetHigh at 37.5, a reading of 38.2 inside the chart bounds prints as a number
        		// but still gets the high warning image and colour.
        		if(isMeterLo || tm < targetLow)
        		{
		            mIvWarning.setImageResource(R.mipmap.record_block1_baby2);
		            mTvRecord.setTextColor(getResources().getColor(R.color.record_over_color));
        		}
        		else if( tm == TDLinkConst.TM_METER_HIGH || tm > targetHigh)
        		{
		            mIvWarning.setImageResource(R.mipmap.record_block1_baby3);
		            mTvRecord.setTextColor(getResources().getColor(R.color.record_over_color));
        		}
	        }
			mTvRecord.setText(output);
    		
	        updateBall(tm, isMeterLo);
		}
        
        // The date and time show whenever a date is given; a null date hides both labels.
        Locale currentLocale = getResources().getConfiguration().locale;
        if (date != null) {
        	mTvDate.setText(DateUtils.getDateString(mActivity, currentLocale, date, false, false));
        	mTvTime.setText(DateUtils.getTimeString(mActivity, date));

        	mTvDate.setVisibility(View.VISIBLE);
        	mTvTime.setVisibility(View.VISIBLE);
        } else {
        	mTvDate.setVisibility(View.INVISIBLE);
        	mTvTime.setVisibility(View.INVISIBLE);
        }

        // Both conditions are true only in the branch with no measurement and no selection,
        // because in the else branch a missing selection means a measurement is running.
        if(unsetTime && !mIsMeasure)
        {
	        mTvDate.setText("");
	        mTvTime.setText("");
        }

        // Any unit other than Celsius, including null, picks the Fahrenheit block image.
        mIvTopBlock.setImageResource(mTMUnit == TDLinkEnum.TemperatureUnit.Celsius ? R.mipmap.record_block1_c : R.mipmap.record_block1_f);
	}

	

	private void updateBall(float tm, boolean isMeterLo) {
        // The radius is computed once from the block width minus this padding, halved. Before
        // layout the width is 0, so the radius stays 0 and no ball is drawn.
        int pos315Degree = (int) TMChart.getPointViewPaddingLeft(mActivity, 120);
        if(mTopBlockRadius == 0)
        	mTopBlockRadius = (mIvTopBlock.getWidth() - pos315Degree)/2;

        // Any running animation is stopped first, so each update starts the ball again from its
        // new value.
        mIvBall.setVisibility(View.INVISIBLE);
        mIvBall.clearAnimation();
        if(mAnim != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	mIvBall.animate().cancel();
        }

        if(mTopBlockRadius > 0 && mTvRecord.getVisibility() == View.VISIBLE && tm > 0) {
            mIvBall.setVisibility(View.VISIBLE);
            
            float lowTemp = Float.valueOf(TDLinkConst.Celsius3[0]);
            float highTemp = Float.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length - 1]);
            // The value is clamped to the first and last Celsius3 labels, so Lo and Hi readings
            // put the ball at the ends of the dial.
            if(isMeterLo || tm < lowTemp) {
            	tm = lowTemp;
            } else if(tm == TDLinkConst.TM_METER_HIGH || tm > highTemp) {
            	tm = highTemp;
            }

            // The position is counted in units from the first label; for example, a reading 2.5
            // above the first label gives 2.5. Readings of 41.0 and up are fixed at 8.2, and 41.5
            // and up at 8.4.
            double deg315To0UnitNum = tm - Float.valueOf(TDLinkConst.Celsius3[0]);
            if(tm >= 41.0) {
            	deg315To0UnitNum = 8.2;
            }
            if(tm >= 41.5) {
				deg315To0UnitNum = 8.4;
			}

            // The animation is created once with the span of the dial (last label minus first
            // minus 3) and a 315-degree start; later calls only change its current unit.
            if(mAnim == null)
	            mAnim = new AlongCircleImage(mIvBall,
	            							mTopBlockRadius,
	            							Integer.valueOf(TDLinkConst.Celsius3[TDLinkConst.Celsius3.length - 1]) - Integer.valueOf(TDLinkConst.Celsius3[0]) - 3,
	            							deg315To0UnitNum, 
	            							315,
	            							pos315Degree);
            else
            	mAnim.setCurrentUnit(deg315To0UnitNum);

            mAnim.setDuration(animDelay);
            mAnim.setFillAfter(true);
            mIvBall.startAnimation(mAnim);
        }
	}

	public void addMeasureRecord() {
    	// Only sets the flag, and only once records have been loaded; before the first load the
    	// call does nothing.
    	if(mIsMeasure == false && mRecords != null)
    	{
    		mIsMeasure = true;
    	}
	}
	
	public void removeMeasureRecord() {
    	// Measurement state and the side panel's points are cleared only if a measurement was
    	// running, but a shown panel is hidden either way.
    	if(mIsMeasure == true)
    	{
    		mIsMeasure = false;
    		mPrevMeasureDate = null;
    		mMeasureStartDate = null;
    		mFastView.clearMeasureRecords();
    	}

		if(mRlFastView.getTag().equals("1")) {
			mFastView.updateYAxis(mTmChart.getYAxisMin(), mTmChart.getYAxisMax());
			showRecordViewAnim(false);
		}
	}
	
	private void setMeasureRecords() {
		// After the first call the lists are cleared in place, keeping the same list objects that
		// preInit passed to the chart.
		if(mMeasureRecords == null) {
			mMeasureRecords = new ArrayList<Float>();
			mDates = new ArrayList<Date>();
			mMeasurePoints = new ArrayList<PointF>();
			mIsImportedRecords = new ArrayList<Boolean>();
			mRecords = new ArrayList<TMTrendChartVO>();
			mNotes = new ArrayList<MedicalRecordNoteVO>();
		} else {
			mMeasureRecords.clear();
			mDates.clear();
	        mMeasurePoints.clear();
	        mIsImportedRecords.clear();
			mRecords.clear();
			mNotes.clear();
		}

		findTrendChartDataSource(mRecords, mNotes);
		preInit();
	}

	private void findTrendChartDataSource(List<TMTrendChartVO> trendChartVOs, List<MedicalRecordNoteVO> noteVOs) {

		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());
		/** Find TM record list **/
		List<TMRecordVO> tmRecordVOs = mAnalysisService.findTemperatureRecords(null, null, isDemo);
		List<MedicalRecordNoteVO> medicalRecordNoteVOs = mAnalysisService.findNotes(null, null, isDemo);
		List<TMTrendChartVO> chartVOList = new ArrayList<TMTrendChartVO>();
		List<MedicalRecordNoteVO> noteVOList = new ArrayList<MedicalRecordNoteVO>();

		// With no records both output lists stay empty.
		if(tmRecordVOs.size() > 0) {

			// 先拿第一筆TMRecord當作開始時間
			TMRecordVO startRecordVO = tmRecordVOs.get(0);
			// 取出開始時間
			Date startDate = startRecordVO.getMeasureDate();
			TMTrendChartVO chartVO = new TMTrendChartVO();
			chartVO.setTMRecordVO(startRecordVO);
			chartVOList.add(chartVO);

			// for loop 拿第二筆TMRecord開始作資料篩選
			for (int i = 1; i < tmRecordVOs.size(); i++) {
				// 將符合條件的TMRecord加入List
				TMRecordVO recordVO = tmRecordVOs.get(i);
				Date recordDate = recordVO.getMeasureDate();

				Calendar startCalendar = Calendar.getInstance();
				Calendar recordCalendar = Calendar.getInstance();
				startCalendar.setTimeInMillis(startDate.getTime());
				recordCalendar.setTime(recordDate);

				// The start is set to second 1 and the record to second 0 before any comparison.
				startCalendar.set(Calendar.SECOND, 1);
				recordCalendar.set(Calendar.SECOND, 0);

				// 取得開始時間跟每筆TMRecord時間相差有幾個小時
				int differenceHour = (int) Math.abs(DateUtils.calculateDifferenceHours(startCalendar.getTime(), recordCalendar.getTime()));

				// The scan stops at the first record more than 12 hours from the start, so later
				// records are never checked, even ones back inside the window.
				if(differenceHour > 12)
					break;

				// 取得開始時間跟每筆TMRecord時間相差有幾分鐘
				int differenceMin = (int) Math.abs(DateUtils.calculateDifferenceInMinutes(startCalendar.getTimeInMillis(), recordCalendar.getTimeInMillis()));

				if (differenceMin >= 0) {

					// A record is kept when its hour of day differs from the start's or when
					// isDiffMin reports a difference; each record is compared with the first
					// record, not with the last one kept.
					if (startCalendar.get(Calendar.HOUR_OF_DAY) != recordCalendar.get(Calendar.HOUR_OF_DAY) ||
						DateUtils.isDiffMin(startCalendar, recordCalendar)) {
						chartVO = new TMTrendChartVO();
						chartVO.setTMRecordVO(recordVO);
						chartVOList.add(chartVO);
					}
				}
			}

			// trendChartVOs pass by Reference
			trendChartVOs.addAll(chartVOList);

			// In the call from setMeasureRecords the target list is mRecords, and it was filled
			// just above; this order matters because canAddNoteByRecordStartTime rejects every
			// note while mRecords is empty.
			long noteCheckStartTime = chartVOList.get(0).getTMRecordVO().getMeasureDate().getTime();
			for (int i = 0; i < medicalRecordNoteVOs.size(); i++) {
				// 將符合條件的NoteVO加入List
				MedicalRecordNoteVO noteVO = medicalRecordNoteVOs.get(i);

				if(canAddNoteByRecordStartTime(noteVO.getMeasureDateTime(), noteCheckStartTime)) {
					noteVOList.add(noteVO);
				}
			}

			// noteVOs pass by Reference
			noteVOs.addAll(noteVOList);

		} else {
			// trendChartVOs pass by Reference
			trendChartVOs.addAll(chartVOList);

			// noteVOs pass by Reference
			noteVOs.addAll(noteVOList);
		}

	}

	private void showRecordViewAnim(boolean isShow) {
		// The tag is set before the animation, so checks elsewhere see the target state at once,
		// while the visibility changes only when the animation ends.
		if(isShow) {
			mRlFastView.setTag("1");
			int targetWidth = mRlFastView.getWidth();
			// Shown: slides in from its own width to 0 while fading in. Hidden: slides from 0 out
			// to its width while fading out.
			mRlFastView.startAnimation(getHorizontalSlideAnimation(
					mRlFastView,
					0, 1f,
					targetWidth, 0,
					animDelay,
					0)
			);
		} else {
			mRlFastView.setTag("0");
			int targetWidth = mRlFastView.getWidth();
			mRlFastView.startAnimation(getHorizontalSlideAnimation(
					mRlFastView,
					1f, 0,
					0, targetWidth,
					animDelay,
					0)
			);
		}
	}

	private AnimationSet getHorizontalSlideAnimation(final View view, float fromAlpha, float toAlpha, int fromX, int toX, int animTime, int startOffset) {
		// Offsets are in pixels and the Y axis does not move; a fade is added only when the two
		// alpha values differ.
		TranslateAnimation slide = new TranslateAnimation(fromX, toX, 0, 0);

		// Passing true makes the slide and the fade share the accelerate interpolator set below.
		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(slide);
		if (fromAlpha != toAlpha) {
			AlphaAnimation fade = new AlphaAnimation(fromAlpha, toAlpha);
			animation.addAnimation(fade);
		}
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setStartOffset(startOffset);
		animation.setDuration(animTime);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The visibility follows the tag set when the animation started, and the rescale
				// that follows fits the chart to the panel's new state.
				if(view.getId() == mRlFastView.getId()) {
					if(view.getTag().equals("0")) {
						view.setVisibility(View.GONE);
					} else if(view.getTag().equals("1")) {
						view.setVisibility(View.VISIBLE);
					}
				}

				setScaleTime(TDLinkEnum.ScaleTime.Hour12);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		return animation;
	}
	
	/* HandlerThread Method*/
	private void startCreateRecord() {
	     // The handler is created on the calling thread, so this must run on the main thread for
	     // the finish message to load records there. The handler exists before start because run()
	     // uses it.
	     if(mCreateRecordThread == null) {
	    	mCreateRecordThread = new CreateRecordThread();
	         mCreateRecordHandler = new CreateRecordHandler();
	    	mCreateRecordThread.start();
	     }
	}
	
	private void startDecodeImage(String path, String prefKey) {
		if(mDecodeImageThread == null) {
			// The handler is created before the thread, because run() sends START through it
			// straight away.
			mDecodeImageHandler = new DecodeImageHandler();
			mDecodeImageThread = new DecodeImageThread(path, prefKey);
			mDecodeImageThread.start();
		}
	}

	/* TMChart Listener instance method */
	public TMChart.TMChartListener mTMChartListener = new TMChart.TMChartListener() {
		@Override
		public void onInitialized() {
			mTmChart.getRecords();
			mTmChart.getNotes();

			mTmChart.updatePointAndInvalidateUI();
			mOnCheckedChangeListener.onCheckedChanged(mRgHour, R.id.rb_hour12);
			setUnit(null); // 初始化趨勢圖要重畫

			setSpendTimeView();
			init();
			smoothScrollTrendChart();

			mActivity.hideLoadingDlg();
			// With no paired meter and no sync, the settings dialog opens with the help flag and
			// the rest is skipped.
			if( MeterPreferenceDialog.getPairedDeviceCount(mActivity) == 0 && MainActivity.canSync(mActivity) == false )
			{
				if(SettingFragment.needShowHelp == 0)
					SettingFragment.needShowHelp = 1;
				
				showSettingdlg();
				return;
			}

			// With no measurement running the connection goes back to listening and the side panel
			// is hidden.
			if( mIsMeasure == false )
			{
				mActivity.mBtHandler.switchToListenMode();
				showRecordViewAnim(false);
			}
		}
	};

	/* Hander Listener instance method */
	private class CreateRecordThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare lets this worker own a looper before Looper.loop. The record lists
            // the chart reads are refilled on the main thread when the finish message is handled.
            Looper.prepare();

        	mCreateRecordHandler.sendEmptyMessage(MESSAGE_DECODE_FINISH);
            // The work is done; the loop returns at once and the thread ends.
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    private class CreateRecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(msg != null) {
            	// Both fields are cleared first, so startCreateRecord can start a new worker from
            	// here on.
            	mCreateRecordThread = null;
            	mCreateRecordHandler = null;
            	
            	if(msg.what == MESSAGE_DECODE_FINISH) {
            		setMeasureRecords();
            		mTMChartListener.onInitialized();
				}
            }
        }
    }

    /**
     * Works in one of two modes: a non-null prefKey decodes the Base64 photo stored under that
     * key, and a null prefKey decodes the file at path and saves it.
     */
    private class DecodeImageThread extends Thread {
        private Bitmap bmp = null;
        private String path;
        private String prefKey;

        public DecodeImageThread(String path, String prefKey) {
            this.path = path;
            this.prefKey = prefKey;
		}

        public Bitmap getBmp() {
            return bmp;
        }

		/**
		 * Returns a power of two, doubling while a third of both sides stays above the target. A
		 * 4000 x 3000 image with a 256 target gives thirds of 1333 and 1000, then 666 and 500,
		 * then 333 and 250; 250 is not above 256, so the result is 4 and the image decodes at 1000
		 * x 750. Bounds of 0 give 1.
		 */
		public int calculateInSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	        final int height = options.outHeight;
	        final int width = options.outWidth;

	        int inSampleSize = 1;

	        if (height > reqHeight || width > reqWidth) {
	            int halfHeight = height / 3;
	            int halfWidth = width / 3;
	            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
	                inSampleSize *= 2;
	            }
	        }

	        return inSampleSize;
	    }

        @Override
        public void run() {
            Looper.prepare();
        	mDecodeImageHandler.sendEmptyMessage(MESSAGE_DECODE_START);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode returns no bitmap but fills outWidth and outHeight for the
            // sample size below; with no path those stay 0.
            options.inJustDecodeBounds = true;

            if(path != null) {
            	bmp = BitmapFactory.decodeFile(path, options);
            }

            options.inSampleSize = calculateInSize(options, 256, 256);
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;

            byte[] imgData = null;
	        if(prefKey != null) {
				String photoString = String.valueOf(SharePreferencesUtils
						.getValueFromSharedPreferences(mActivity, prefKey, ""));
				// An empty decode leaves bmp null, and the photo is then neither stored nor shown.
				imgData = Base64.decode(photoString, Base64.DEFAULT);
				if(imgData != null && imgData.length > 0) {
					bmp = GuiUtils.BytesToBitmap(imgData);
				}
			} else {
				// Decodes the file with the sample size, then turns the bitmap into bytes for
				// storage.
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				bmp = bitmap;
				if(bitmap != null) {
					imgData = GuiUtils.BitmapToBytes(bitmap);
				}
			}

			// A decoded photo is written back to the settings config; in file mode it is also
			// saved under the per-user key and copied to preferences, so the next loadPhoto finds
			// it.
			if(bmp != null) {
				String encodedImage = Base64.encodeToString(imgData, Base64.DEFAULT);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("USER_PHOTO", encodedImage);
				mSettingService.updateSettingConfig(map);

				if(prefKey == null) {
					String userName = SharePreferencesUtils
							.getValueFromSharedPreferences(mActivity, "USERNAME", "").toString();
					if (!TextUtils.isEmpty(userName)) {
						prefKey = String.format("%s_%s", "USER_PHOTO", userName);
					} else {
						prefKey = "USER_PHOTO";
					}
					SharePreferencesUtils.setValueToSharedPreferences(mActivity, prefKey, encodedImage);
					mSettingService.updateSettingConfigToPreference(mActivity);
				}
			}

        	mDecodeImageHandler.sendEmptyMessage(MESSAGE_DECODE_FINISH);
            // The work is done; the loop returns at once and the thread ends.
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    private class DecodeImageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DECODE_START:
                	mActivity.showLoadingDlg();
                    break;
                case MESSAGE_DECODE_FINISH:
                	// The bitmap is read from the thread before the fields are cleared.
                	Bitmap bmp = mDecodeImageThread.getBmp();
                    if(bmp != null)
                    	mIvPhoto.setImageBitmap(bmp);

                	// Clearing both fields lets the next startDecodeImage run.
                	mDecodeImageHandler = null;
                	mDecodeImageThread = null;
                	mActivity.hideLoadingDlg();
                    break;
            }
        }
    }


	/* EditNote onResultListener method */
	private OnEditNoteFragmentListener mOnEditNoteFragmentListener = new OnEditNoteFragmentListener() {
		@Override
		public void onResult(Fragment f) {
			// Each callback dismisses the editor and clears mNoteFrag first, so a new editor can
			// open later.
			if(mNoteFrag != null) {
				mNoteFrag.dismiss();
				mNoteFrag = null;
			}
		}

		@Override
		public void onAddNote(Fragment f, MedicalRecordNote note) {
			if(mNoteFrag != null) {
				mNoteFrag.dismiss();
				mNoteFrag = null;
			}

			// The note's id, time and content are copied into a chart entry with the Other
			// category.
			MedicalRecordNoteVO noteVO = new MedicalRecordNoteVO();
			noteVO.setMedicalRecordNoteId(note.getId());
			noteVO.setMeasureDateTime(note.getMeasureDateTime());
			noteVO.setContent(note.getContent());
			noteVO.setNoteCategory(TDLinkEnum.NoteCategory.Other);

			// add note to chart data display
			if(canAddNoteByRecordStartTime(note.getMeasureDateTime())) {
				mNotes.add(noteVO);
				mTmChart.addNote(noteVO);
			}

			// An open history view is updated when its chart accepts the time, and its last range
			// button is clicked again to refresh it.
			if(mHistoryFragment != null && mHistoryFragment.isVisible()) {
				if(mHistoryFragment.mHistoryChart.canDrawNote(note.getMeasureDateTime())) {
					mHistoryFragment.mHistoryChart.addNote(noteVO);
					mHistoryFragment.mAdapter.addNote(noteVO);
				}

				if(mHistoryFragment.lastClickedHistoryRangeButton != null)
					mHistoryFragment.reclickLastClickedHistoryRangeButton();
			}
		}

		@Override
		public void onUpdateNote(Fragment f, MedicalRecordNote note) {
			if(mNoteFrag != null) {
				mNoteFrag.dismiss();
				mNoteFrag = null;
			}

			MedicalRecordNoteVO noteVO = new MedicalRecordNoteVO();
			noteVO.setMedicalRecordNoteId(note.getId());
			noteVO.setMeasureDateTime(note.getMeasureDateTime());
			noteVO.setContent(note.getContent());
			noteVO.setNoteCategory(TDLinkEnum.NoteCategory.Other);

			// update note in chart data display
			if(canAddNoteByRecordStartTime(note.getMeasureDateTime())) {
				// The note to replace is found by measure time, not by id; if none is found, the
				// main chart is left as it is.
				int indexOfNote = EditNoteAdapter.indexOfNoteList(mNotes, noteVO.getMeasureDateTime());
				if(indexOfNote != -1) {
					mNotes.set(indexOfNote, noteVO);
					mTmChart.updateNote(noteVO, indexOfNote);
				}
			}

			if(mHistoryFragment != null && mHistoryFragment.isVisible()) {
				if(mHistoryFragment.mHistoryChart.canDrawNote(note.getMeasureDateTime())) {
					int indexOfNote = EditNoteAdapter.indexOfNoteList(mHistoryFragment.mHistoryChart.getNotes(), noteVO.getMeasureDateTime());
					if(indexOfNote != -1) {
						mHistoryFragment.mHistoryChart.updateNote(noteVO, indexOfNote);
						mHistoryFragment.mAdapter.updateNote(noteVO, indexOfNote);
					}
				}

				if(mHistoryFragment.lastClickedHistoryRangeButton != null)
					mHistoryFragment.reclickLastClickedHistoryRangeButton();
			}
		}

		@Override
		public void onRemoveNote(Fragment f, MedicalRecordNote note) {
			if(mNoteFrag != null) {
				mNoteFrag.dismiss();
				mNoteFrag = null;
			}

			MedicalRecordNoteVO noteVO = new MedicalRecordNoteVO();
			noteVO.setMedicalRecordNoteId(note.getId());
			noteVO.setMeasureDateTime(note.getMeasureDateTime());
			noteVO.setContent(note.getContent());
			noteVO.setNoteCategory(TDLinkEnum.NoteCategory.Other);

			// remove note from chart data display
			if(canAddNoteByRecordStartTime(note.getMeasureDateTime())) {
				// Removal is by id, and the chart is told only if the local list actually held the
				// note.
				if(removeNote(note)) {
					mTmChart.removeNote(noteVO);
				}
			}

			if(mHistoryFragment != null && mHistoryFragment.isVisible()) {
				if(mHistoryFragment.mHistoryChart.canDrawNote(note.getMeasureDateTime())) {
					mHistoryFragment.mHistoryChart.removeNote(noteVO);
					mHistoryFragment.mAdapter.removeNote(noteVO);
				}
			}

			// The history range is refreshed whenever the dialog exists and has a last clicked
			// button, even when it is not visible.
			if(mHistoryFragment != null && mHistoryFragment.lastClickedHistoryRangeButton != null)
				mHistoryFragment.reclickLastClickedHistoryRangeButton();
		}
	};

	/* TMChartVIew onDelayThreadListener method */
	private TMChart.DelayThreadListener mDelayListener = new TMChart.DelayThreadListener() {

		@Override
		public void onFinished() {
			// Fires after the long-press delay. Only from Normal does it show the line at the
			// press point, and if the press lies on the line it moves to Moving and stops the
			// scroll view from taking the drag.
			if (mTmChart.getViewLineState() == ViewLineState.Normal) {
				mTmChart.setViewLineState(ViewLineState.Visible);
				mTmChart.setViewLineXAxis(mClickX, mClickX, -1);
				mTmChart.startViewLineAnim();

				if (mTmChart.getViewLineState() != ViewLineState.Normal && mTmChart.isTouchViewLineXAxis(mClickX)) {
					mTmScrollView.requestDisallowInterceptTouchEvent(true);
					mTmChart.setViewLineState(ViewLineState.Moving);
				}

			}
		}
	};
	
	private HistoryFragment.OnResultListener mOnHistoryResultListener = new HistoryFragment.OnResultListener() {
		
		@Override
		public void onNote(int medicalRecordNoteId) {
			// Note requests from the history dialog go to the same one-at-a-time editor methods.
			showEditNoteFragment(medicalRecordNoteId);
		}
		
		@Override
		public void onCreateNote(long dateTime) {
			showCreateNoteFragment(dateTime);
		}
		
		@Override
		public void onBack() {
			if(mHistoryFragment != null) {
				mHistoryFragment.dismiss();
				mHistoryFragment = null;
			}
		}
	};
	
	public OnSettingFragmentListener mOnSettingListener = new OnSettingFragmentListener() {
		
		@Override
		public void onResult(DialogFragment df) {
			// Reads the dialog's change flags after dismissing it and clears each one it handles.
			// settingDialog is set to null only after every flag has been read.
			if (settingDialog != null) {
				settingDialog.dismiss();
				// The photo may have changed in settings, so it is decoded again.
				loadPhoto();

				if(mMeterConnection != null && settingDialog.modifyUnit)
				{
					settingDialog.modifyUnit = false;
					TDLinkEnum.TemperatureUnit unit = MedicalRecordUtils.getTMUnitSetting(mActivity);
					setUnit(unit);
				}
						
				if(settingDialog.mChangedTarget)
				{
					settingDialog.mChangedTarget = false;
					getTargetRange();
					mTmChart.updateRangeUI();
					mTmChartY.updateRangeUI(targetLow, targetHigh);
					mActivity.mAlertHandler.service.updateTarget();
				}
				
				// A demo change disconnects, shows the loading dialog, and reloads everything
				// through the record worker.
				if(settingDialog.modifyDemoMode)
				{
					settingDialog.modifyDemoMode = false;
			        mActivity.mBtHandler.disconnectCon();
			        mActivity.showLoadingDlg();

		        	mActivity.mDemoHandler.afterProcessDemo = true;
		        	afterUpdatedDemoData();
				}
				else
				{
					mActivity.mAlertHandler.updateRingtone();

					smoothScrollTrendChart();
					boolean needRefresh = false;

					// Otherwise any selection is cleared, and only in that case is the chart
					// redrawn and the top display reset.
					if (mSelVO != null) {
						mSelVO = null;
						mTmChart.setSelVO(mSelVO);
						mTmChart.setSelNoteVO(null);
	                    needRefresh = true;
					}
					
					if(needRefresh)
					{
	                    mTmChart.invalidate();
	                    setSpendTimeView();
	            		init();					
					}
				}
				settingDialog = null;

				if( mIsMeasure == false )
				{
					mActivity.mBtHandler.switchToListenMode();
					showRecordViewAnim(false);
				}							
			}
		}
	};

    private void setSpendTimeView() {
		// Expects a two-element list of hours and minutes: [3, 7] shows "03" and "07", and any
		// other size shows 00:00.
		List<Integer> times = TMChart.getSpendTime(mTmChart.getScaleTime(), mRecords);
		if (times.size() == 2) {
			mTextViewSpendTimeHour.setText(String.format("%02d", times.get(0)));
			mTextViewSpendTimeMin.setText(String.format("%02d", times.get(1)));
		} else {
			mTextViewSpendTimeHour.setText("00");
			mTextViewSpendTimeMin.setText("00");
		}
    }

	private void setUnit(TDLinkEnum.TemperatureUnit unit) {
        // A null unit is read from preferences, where "0" means Celsius and anything else
        // Fahrenheit, and nothing is written back; a given unit is saved.
        if(unit == null)
        {
			String unitStr = SharePreferencesUtils
					.getValueFromSharedPreferences(mActivity, "TM_UNIT", "0").toString();
			if (unitStr.equals("0")) {
				unit = TDLinkEnum.TemperatureUnit.Celsius;
			} else {
				unit = TDLinkEnum.TemperatureUnit.Fahrenheit;
			}
        }
		else
		{
			SharePreferencesUtils.setValueToSharedPreferences(mActivity, "TM_UNIT", unit == TDLinkEnum.TemperatureUnit.Celsius ? "0" : "1");
		}
        
        // mTMUnit is set before the repaint because updateTM reads it; then both charts and the
        // connection get the new unit.
        mTMUnit = unit;
        updateMainScreenTM();

		mTmChart.updateUnit();
		mTmChartY.updateUnit();

		mActivity.mBtHandler.setUnit(mTMUnit);
    }
}

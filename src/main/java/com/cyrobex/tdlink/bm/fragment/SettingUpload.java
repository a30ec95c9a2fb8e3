/*
 * A full-screen settings dialog for a telehealth upload service: the user picks a server from a
 * wheel or types a custom URL, logs in, creates an account, recovers a password, logs out, turns
 * automatic upload on or off and starts an upload. Saved settings are read from shared preferences
 * into map, and backupData copies them into backupMap. Listeners edit map, isModify compares it
 * with backupMap when the user leaves, and saveValue writes the changes back and takes a new
 * snapshot. Login and account creation go through handler objects that call back into login or
 * afterCaregiver. The static upload2, queryRecords and afterQueryRecord can be used without the
 * dialog: one checks the inputs and starts UploadActivity, the others rebuild temperature records
 * from comma-separated lists on a worker thread and report them to a static listener.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrobex.interfaces.CustomAlertOnClickListener;
import com.cyrobex.interfaces.DownloadRecordListener;
import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.interfaces.TextWatcherExtendedListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.ImportMeterRecordService;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.UploadActivity;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.model.MeterProfile;
import com.cyrobex.tdlink.bm.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.bm.register.CreateNewHandler;
import com.cyrobex.tdlink.bm.register.ForgetPassHandler;
import com.cyrobex.tdlink.bm.register.QueryPatientHandler;
import com.cyrobex.tdlink.bm.register.QueryRecordHandler;
import com.cyrobex.tdlink.bm.service.AnalysisService;
import com.cyrobex.tdlink.bm.service.ImportService;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.InternetUtils;
import com.cyrobex.tdlink.bm.util.MathUtils;
import com.cyrobex.tdlink.bm.util.ProgUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.bm.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.bm.widget.edittext.AEditText;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances should come from newInstance, the only place that sets mHandler; afterShowAlertDialog
 * calls mHandler each time the dialog closes.
 */
public class SettingUpload extends FullScreenDialogFragmentBase {
	// Variables
	public boolean mAfterShowAlertDialogFlag;
	/**
	 * Set to true by the non-post login path right after demo data is cleared; nothing in this
	 * class sets it back, so other code reading this public field sees it stay true.
	 */
	public boolean changeUser;
	/**
	 * Drives loginChanged: true when a stored username and password are both non-empty at init or
	 * after login, false after logout.
	 */
	private boolean isLogin;
	/**
	 * True only during the programmatic login click in initValue, so queryPatient can tell an
	 * automatic login from one the user started.
	 */
	private boolean loginByInit;
	private OnSettingFragmentListener mHandler;
	/**
	 * Working copy of the settings, keyed by the shared-preference names; booleans are held as "1"
	 * or "0" strings.
	 */
	private HashMap<String, String> map;
	/**
	 * Snapshot of the four keys that saveValue persists; isModify reports a change when map
	 * differs from it.
	 */
	private HashMap<String, String> backupMap;
	/**
	 * Server list from SettingService, used to translate between a URL and its site name in both
	 * directions.
	 */
	private List<TeleHealthSystemUrl> mTeleHealthSystemUrls;
	/**
	 * Kept so onStop can dismiss the save-confirmation alert.
	 */
	private AlertDialog alertDialog;
	// Services
	private SettingService mSettingService;
	private ForgetPassHandler mForgetPassHandler;
	private QueryPatientHandler mQueryPatientHandler;
	private QueryRecordHandler mQueryRecordHandler;
	private CreateNewHandler mCreateNewHandler;
	/**
	 * Static so afterQueryRecord can reach it from a worker thread; each queryRecords call
	 * overwrites it, and null means an on-screen query that shows a loading dialog instead of
	 * reporting back.
	 */
	private static DownloadRecordListener downloadHandler;
	//Database
	private DbHelper mDbHelper;
	/**
	 * Opened once in setInstance and shared by SettingService and MedicalRecordDao.
	 */
	private SQLiteDatabase mDb;
	private MedicalRecordDao mMedicalRecordDao;
	// Control
	private KeyboardAwareRelativeLayout mRlRoot;
	private ImageButton mIbBack;
	private TextView mTvTitle;
	//--------- information ---------
	private Switch mSwSync;
	private Button mBtnSync;
	private TextView mTvStatus;
	private Button mBtnCreateNew;
	private Button mBtnNewAccount2;
	private Button mBtnLogout;
	//---------- login -------------
	private LinearLayout mLlAccount;
	private LinearLayout mLlAccount2;
	private AEditText mEtAccount;
	private AEditText mEtPass;
	private TeleHealthWheelButton mWbServer;
	private Button mBtnLogin;
	private Button mBtnInfo2;
	private TextView mTvAccount;
	private TextView mTvPass;
	private TextView mTvServer;
	private TextView mTvForget;
	private LinearLayout mLlAccount2_1;
	private TextView mTvAccount2;

	private Boolean mInfo2flag = false;
	// Flags
	private boolean mIsDemo;
	/**
	 * Builds the fragment and keeps the listener that is told when the dialog should close.
	 */
	public static SettingUpload newInstance(OnSettingFragmentListener onSettingListener) {
		SettingUpload fragment = new SettingUpload();
		fragment.mHandler = onSettingListener;
		return fragment;
	}

	/**
	 * The order matters: setInstance opens the database the services need, findViews must run
	 * before setListeners, the server list must be loaded before initValue looks up site names,
	 * and backupData must follow initValue so the snapshot holds the values as first loaded.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_upload, container, false);

		this.setInstance();
		this.findViews(view);
		this.setListeners();
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key release is acted on, and it goes through the back button so the
				// same unsaved-change check runs; returning true stops the dialog from handling
				// that event itself.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
					mIbBack.performClick();
					return true;
				}
				return false;
			}
		});

		// Replace a stored URL that differs from a default URL only by protocol (http/https) with the default URL
		String strUrl = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TELEHEALTH_URL", "").toString();
		if (!TextUtils.isEmpty(strUrl)) {
			try {
				String urlProtocol = new URL(strUrl).getProtocol();
				String defaultUrlProtocol;
				String urlStrExceptProtocol = new URL(strUrl).getHost() + new URL(strUrl).getPath();
				for (String defaultUrl : DbConst.TELE_HEALTH_URLS) {
					defaultUrlProtocol = new URL(defaultUrl).getProtocol();
					String defaultUrlStrExceptProtocol = new URL(defaultUrl).getHost() + new URL(defaultUrl).getPath();
					if (urlStrExceptProtocol.equals(defaultUrlStrExceptProtocol) && (!urlProtocol.equals(defaultUrlProtocol))) {
						SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_URL", defaultUrl);
						break;
					}
				}
			} catch(MalformedURLException ex) {
			}
		}

		// Loaded before initValue, which searches this list when no site name is stored.
		this.mTeleHealthSystemUrls = mSettingService.findCyroBexTeleHealthServiceList(getActivity());
		this.initValue();
		this.backupData();
		this.updateLastUploadedTime();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;  //set DialogFragment animation
	}

	/**
	 * Results go only to the create-new handler, which initValue creates, so it is null only if a
	 * result arrives before that.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mCreateNewHandler != null) {
			mCreateNewHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The server wheel's picker is always dismissed; the save alert is dismissed only while
	 * ImportActivity reports itself resumed, and then the flag is cleared as well.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mWbServer.DismissDialog();
		if (ImportActivity.sOnResume) {
			if (this.alertDialog != null) {
				this.alertDialog.dismiss();
				this.alertDialog = null;
				mAfterShowAlertDialogFlag = false;
			}
		}
	}

	/**
	 * Called when the dialog is cancelled, for example by touching outside it.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog is handled like the back button
		this.mIbBack.performClick();
	}

	public void onBackPressed() {
		// With unsaved changes the user is asked whether to save; otherwise the dialog closes at
		// once by notifying mHandler.
		if (this.isModify()) {
			this.showAlertDialog(this.getString(R.string.saveandleave));
		} else {
			this.afterShowAlertDialog(R.string.no);
		}
	}

	private void setInstance() {
		this.mDbHelper = DbHelper.getDbHelper(getActivity());
		this.mDb = this.mDbHelper.openDb();
		// The demo flag is stored as a Boolean preference and read back through toString.
		this.mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getActivity(), "DEMO_MODE", false).toString());
		this.mSettingService = SettingService.newInstance(this.mDb, this.mIsDemo);
		this.mMedicalRecordDao = new MedicalRecordDao(this.mDb);
	}

	private void findViews(View view) {
		this.mRlRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.rl_root);
		this.mTvTitle = (TextView) view.findViewById(R.id.tv_title);
		this.mIbBack = (ImageButton) view.findViewById(R.id.ib_back);
		//----------- information ---------
		mSwSync = (Switch) view.findViewById(R.id.sw_sync);
		mBtnSync = (Button) view.findViewById(R.id.btn_sync);
		mBtnCreateNew = (Button) view.findViewById(R.id.btn_create_new);
		//-------------- login -----------
		mEtAccount = (AEditText) view.findViewById(R.id.et_account);
		mEtPass = (AEditText) view.findViewById(R.id.et_pass);
		mWbServer = (TeleHealthWheelButton) view.findViewById(R.id.wb_server);
		mTvStatus = (TextView) view.findViewById(R.id.tv_status);
		mBtnLogin = (Button) view.findViewById(R.id.btn_login);
		//-------------- information --------
		mTvForget = (TextView) view.findViewById(R.id.tv_forget);
		mLlAccount = (LinearLayout) view.findViewById(R.id.ll_account);
		mLlAccount2 = (LinearLayout) view.findViewById(R.id.ll_account2);
		mLlAccount2_1 = (LinearLayout) view.findViewById(R.id.ll_account2_1);
		mTvAccount = (TextView) view.findViewById(R.id.tv_account2);
		mTvAccount2 = (TextView) view.findViewById(R.id.tv_account2_1);
		mTvPass = (TextView) view.findViewById(R.id.tv_pass2);
		mBtnLogout = (Button) view.findViewById(R.id.btn_logout);
		mTvServer = (TextView) view.findViewById(R.id.tv_server);
		mBtnInfo2 = (Button) view.findViewById(R.id.btn_info2);
		mBtnNewAccount2 = (Button) view.findViewById(R.id.btn_create_new2);
	}

	private void setListeners() {
		this.mRlRoot.setOnKeyboardStateChangedListener(this.mRootOnKeyboardStateChangedListener);
		this.mIbBack.setOnClickListener(this.mOnClickListener);
		//---------- information -------------
		mSwSync.setOnCheckedChangeListener(this.mOnCheckedChangeListener);
		mBtnSync.setOnClickListener(this.mOnClickListener);
		mBtnCreateNew.setOnClickListener(this.mOnClickListener);
		//----------- login -----------
		mWbServer.setOnResultListener(this.mResultListener);
		mWbServer.setOnEditTextImeBackListener(this.mAEditTextListener);
		mBtnLogin.setOnClickListener(this.mOnClickListener);
		//----------- information -----------
		mTvForget.setOnClickListener(this.mOnClickListener);
		mBtnLogout.setOnClickListener(this.mOnClickListener);
		mBtnInfo2.setOnClickListener(this.mOnClickListener);
		mBtnNewAccount2.setOnClickListener(this.mOnClickListener);
		mEtAccount.setOnEditTextImeBackListener(this.mAEditTextListener);
		mEtAccount.setTextWatcherExtendedListener(this.mTextWatcherExtendedListener);
		mEtAccount.setOnFocusChangeListener(this.mOnFocusChangeListener);
		mEtPass.setOnEditTextImeBackListener(this.mAEditTextListener);
		mEtPass.setTextWatcherExtendedListener(this.mTextWatcherExtendedListener);
		mEtPass.setOnFocusChangeListener(this.mOnFocusChangeListener);
	}

	private void initValue() {
		mTvTitle.setText(R.string.telehealth_service);
		map = new HashMap<String, String>();
		// The cast means this fragment must be hosted by MainActivity; initValue also calls
		// stopSync on it.
		Activity activity = (MainActivity)getActivity();
		// The handlers are created again each time the view is built, so they refer to the current
		// fragment and activity.
		this.mCreateNewHandler = new CreateNewHandler(this);
		this.mForgetPassHandler = new ForgetPassHandler(activity);
		this.mQueryPatientHandler = new QueryPatientHandler(this);
		this.mQueryRecordHandler = new QueryRecordHandler(this);

		String account = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "USERNAME", ""));
		String pass = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "PASSWORD", ""));
		String teleHealthURL = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TELEHEALTH_URL", "").toString();
		String teleHealthSiteName = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TELEHEALTH_SITE_NAME", "").toString();
		boolean isCustomTeleHealthURL = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "IS_CUSTOM_TELEHEALTH_URL", false).toString());
		boolean syncAutomatically = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "AUTO_UPLOAD", false).toString());

		// When no URL was ever saved and none is custom, the first default server is chosen and
		// saved at once, so it is a saved value rather than a pending change.
		if ((!isCustomTeleHealthURL) && (TextUtils.isEmpty(teleHealthURL))) {
			teleHealthURL = DbConst.TELE_HEALTH_URLS[0];
			teleHealthSiteName = DbConst.TELE_HEALTH_SITE_NAMES[0];
			SharePreferencesUtils.setValueToSharedPreferences(activity, "TELEHEALTH_URL", teleHealthURL);
			SharePreferencesUtils.setValueToSharedPreferences(activity, "TELEHEALTH_SITE_NAME", teleHealthSiteName);
		}

		map.put("USERNAME", teleHealthURL);
		map.put("PASSWORD", teleHealthURL);
		map.put("TELEHEALTH_URL", teleHealthURL);
		map.put("TELEHEALTH_SITE_NAME", teleHealthSiteName);
		// Booleans are stored in map as "1"/"0" so that isModify and saveValue can compare and
		// convert them the same way.
		map.put("IS_CUSTOM_TELEHEALTH_URL", isCustomTeleHealthURL ? "1" : "0");
		map.put("AUTO_UPLOAD", syncAutomatically ? "1" : "0");

		// A custom URL is shown as typed; a listed server is shown by its site name, found by a
		// case-insensitive URL match when no site name was stored.
		if (isCustomTeleHealthURL) {
			if (!TextUtils.isEmpty(teleHealthURL)) {
				mWbServer.setText(teleHealthURL);
				mTvServer.setText(teleHealthURL);
			}
		} else {
			if (TextUtils.isEmpty(teleHealthSiteName)) {
				for (TeleHealthSystemUrl teleHealthSystemUrl : this.mTeleHealthSystemUrls) {
                    if (teleHealthURL.toLowerCase(Locale.US).equals(teleHealthSystemUrl.getUrl().toLowerCase(Locale.US))) {
                        mWbServer.setText(teleHealthSystemUrl.getSiteName());
						mTvServer.setText(teleHealthSystemUrl.getSiteName());
                        break;
                    }
                }
			} else {
				mWbServer.setText(teleHealthSiteName);
				mTvServer.setText(teleHealthSiteName);
			}

		}
		// Automatic upload can be enabled only once the server field has text.
		mSwSync.setEnabled(mWbServer.getText().length() > 0);

		// Both stored credentials must be non-empty to show the logged-in panel.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pass)) {
			isLogin = true;
			mEtAccount.setText(account);
			mEtPass.setText(pass);
			mTvAccount.setText(account);
			mTvAccount2.setText(account);
			mTvPass.setText(pass);
			this.loginChanged();
		}

		mSwSync.setChecked(syncAutomatically);
		// With automatic upload on, MainActivity's sync is stopped and a login is simulated;
		// performClick runs the listener synchronously, so loginByInit is true only for that call.
		if (syncAutomatically) {
			((MainActivity)activity).stopSync();
			loginByInit = true;
			mBtnLogin.performClick();
			loginByInit = false;
		}


	}

	/**
	 * LAST_UPLOAD_TIME is kept as epoch milliseconds, and 0 means nothing has been uploaded yet;
	 * the method is public so other code can refresh the status line, and it does nothing once the
	 * fragment is detached.
	 */
	@SuppressWarnings("WeakerAccess")
	public void updateLastUploadedTime() {
		if (getActivity() != null) {
			String lastUploadTime = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L).toString();
			if (!TextUtils.isEmpty(lastUploadTime)) {
				long lastUpload = Long.valueOf(lastUploadTime);
				Calendar calendar = Calendar.getInstance();
				if (lastUpload != 0) {
					calendar.setTimeInMillis(lastUpload);
					mTvStatus.setText(getActivity().getResources().getString(R.string.setting_last_sync) + " " + DateUtils.getDateString(getActivity(), getActivity().getResources().getConfiguration().locale, calendar.getTime(), true, false));
				} else {
					mTvStatus.setText(getActivity().getResources().getString(R.string.setting_no_sync_record));
				}
			}
		}
	}

	private void backupData() {
		// Only the keys saveValue persists are copied, so typing in the account or password fields
		// never counts as an unsaved change.
		if (map != null) {
			backupMap = new HashMap<String, String>();
			backupMap.put("TELEHEALTH_URL", map.get("TELEHEALTH_URL"));
			backupMap.put("TELEHEALTH_SITE_NAME", map.get("TELEHEALTH_SITE_NAME"));
			backupMap.put("AUTO_UPLOAD", map.get("AUTO_UPLOAD"));
			backupMap.put("IS_CUSTOM_TELEHEALTH_URL", map.get("IS_CUSTOM_TELEHEALTH_URL"));
		} else {
			backupMap = null;
		}
	}

	/**
	 * Returns true if any of the URL, site name, auto-upload or custom flag differs from
	 * backupMap; it also brings map up to date with the widgets first.
	 */
	public boolean isModify() {
		// 比對當前資訊與儲存資訊，若有修改內容則回傳true
		if ((mWbServer != null) && mWbServer.isFocused()) {
			// A server field still being edited is committed through the IME-back handler, so
			// typed text reaches map before the comparison.
			mAEditTextListener.onImeBack(mWbServer, mWbServer.getText().toString());
		}
		// For a custom URL the field text is what gets saved, so it replaces the map value.
		if (map.get("IS_CUSTOM_TELEHEALTH_URL").equals("1")) {
			if (!map.get("TELEHEALTH_URL").equals(mWbServer.getText().toString())) {
				map.put("TELEHEALTH_URL", mWbServer.getText().toString());
			}
		}
		map.put("AUTO_UPLOAD", mSwSync.isChecked() ? "1" : "0");
		if (map != null) {
			if (!TextUtils.equals(backupMap.get("TELEHEALTH_URL"), map.get("TELEHEALTH_URL"))) {
				return true;
			}
			if (!TextUtils.equals(backupMap.get("TELEHEALTH_SITE_NAME"), map.get("TELEHEALTH_SITE_NAME"))) {
				return true;
			}
			map.put("AUTO_UPLOAD", mSwSync.isChecked() ? "1" : "0");
			if (backupMap.get("AUTO_UPLOAD") != map.get("AUTO_UPLOAD")) {
				return true;
			}
			if (this.backupMap.get("IS_CUSTOM_TELEHEALTH_URL") != map.get("IS_CUSTOM_TELEHEALTH_URL")) {
				return true;
			}
		} else {
			if (backupMap != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The entered credentials and server are kept under TEMP_ keys; the login path called back
	 * after the server query or account creation reads them from there.
	 */
	private void saveTempValue() {
		Activity activity = getActivity();
		SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_USERNAME", mEtAccount.getText().toString());
		SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_PASSWORD", mEtPass.getText().toString());
		SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "TEMP_TELEHEALTH_URL", map.get("TELEHEALTH_URL"));
		SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "TEMP_TELEHEALTH_SITE_NAME", map.get("TELEHEALTH_SITE_NAME"));
	}	

	/**
	 * Changing the URL or site name resets LAST_UPLOAD_TIME to 0, so the status line reports no
	 * sync for the new server; the flags are always written, and the snapshot is then rebased on
	 * map so isModify turns false.
	 */
	private void saveValue() {
		if (!map.get("TELEHEALTH_URL").toString().equals(backupMap.get("TELEHEALTH_URL").toString())) {
			SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "LAST_UPLOAD_TIME", Long.valueOf(0));
			SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "TELEHEALTH_URL", map.get("TELEHEALTH_URL").toString());
		}
		if (!map.get("TELEHEALTH_SITE_NAME").toString().equals(backupMap.get("TELEHEALTH_SITE_NAME").toString())) {
			SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "LAST_UPLOAD_TIME", Long.valueOf(0));
			SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "TELEHEALTH_SITE_NAME", map.get("TELEHEALTH_SITE_NAME").toString());
		}
		SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "AUTO_UPLOAD", map.get("AUTO_UPLOAD").equals("1"));
		SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "IS_CUSTOM_TELEHEALTH_URL", map.get("IS_CUSTOM_TELEHEALTH_URL").toString().equals("1"));
		this.backupData();
	}

	/**
	 * At most one field is released, checked in the order account, password, server, and its
	 * keypad is hidden.
	 */
	private void releaseFocus() {
		EditText etTmp = null;
		if (mEtAccount.isFocusable() && mEtAccount.isFocused()) {
			etTmp = mEtAccount;
		} else if (mEtPass.isFocusable() && mEtPass.isFocused()) {
			etTmp = mEtPass;
		} else if (mWbServer.isFocusable() && mWbServer.isFocused()) {
			etTmp = mWbServer;
		}
		if (etTmp != null) {
			etTmp.clearFocus();
			GuiUtils.setKeypadVisibility(getActivity(), etTmp, View.GONE);
		}
	}

	/**
	 * Lets closing the keyboard end editing in the same way as clearing the focus.
	 */
	private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener  = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
		@Override
		public void onKeyboardStateChanged(int keyboardState) {
			// -2: keyboard hidden
			if (keyboardState == -2) {
				releaseFocus();
			}
		}
	};

	/**
	 * Only the account and password fields hide their keypad when they lose focus.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				switch (v.getId()) {
					case R.id.et_account:
					case R.id.et_pass:
						GuiUtils.setKeypadVisibility(getActivity(), (EditText)v, View.INVISIBLE);
						break;
				}
			}
		}
	};

	private AEditText.AEditTextListener mAEditTextListener = new AEditText.AEditTextListener() {
		// For the account fields the IME back key just clears focus; for the server field it
		// commits the typed text as a custom URL.
		@Override
		public void onImeBack(AEditText ctrl, String text) {
			switch (ctrl.getId()) {
				case R.id.et_account:
				case R.id.et_pass:
					ctrl.clearFocus();
					break;
				case R.id.wb_server:
					// The server field stops being editable until "Other" is chosen again in the
					// wheel, which makes it focusable once more.
					ctrl.setFocusable(false);
					ctrl.setFocusableInTouchMode(false);
					GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.INVISIBLE);
					String strUrl = ctrl.getText().toString();
					map.put("TELEHEALTH_URL", strUrl);
					map.put("IS_CUSTOM_TELEHEALTH_URL", "1");
					// The site name is first looked for as an exact site name the user may have
					// typed, then as one of the known URLs; if neither matches it stays empty.
					String siteName = getSiteShortName(strUrl);
					if (TextUtils.isEmpty(siteName)) {
						siteName = getSiteName(strUrl);
					}
					map.put("TELEHEALTH_SITE_NAME", siteName);
					if (strUrl.length() > 0) {
						mSwSync.setEnabled(true);
					} else {
						// An empty URL turns automatic upload off in map and leaves the switch
						// unchecked and disabled.
						map.put("AUTO_UPLOAD", "0");
						mSwSync.setEnabled(true);
						mSwSync.setChecked(false);
						mSwSync.setEnabled(false);
					}
					break;
			}
		}
	};

	/**
	 * Uses the platform's web-URL pattern and needs the whole string to match; null or empty input
	 * is rejected before matching.
	 */
	public static boolean isValidURL(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(url);
        if (!matcher.matches()) {
        	return false;
        }
        return true;
    }

	private boolean verifyURL(Activity activity) {
		// A field with only whitespace counts as empty, and the user is told in a dialog.
		if (TextUtils.isEmpty(mWbServer.getText().toString().trim())) {
			GuiUtils.showLoginConfirmDlg(activity, getString(R.string.tele_url_empty));
			return false;
		}
		return true;
	}

	private boolean verifyAccount(Activity activity) {
		// The lengths are not trimmed, so a space alone passes this check.
		if ((mEtAccount.getText().length() == 0) || (mEtPass.getText().length() == 0)) {
			GuiUtils.showLoginConfirmDlg(activity, getString(R.string.callwebservice_fill_field_error));
			return false;
		}
		return true;
	}

	/**
	 * Returns the canonical spelling of a site name matched without regard to case, or "" for no
	 * match or empty input.
	 */
	private String getSiteShortName(String siteUrl) {
		if (!TextUtils.isEmpty(siteUrl)) {
			for (int index = 0; index < DbConst.TELE_HEALTH_SITE_NAMES.length; index++) {
				if (siteUrl.equalsIgnoreCase(DbConst.TELE_HEALTH_SITE_NAMES[index])) {
					siteUrl = DbConst.TELE_HEALTH_SITE_NAMES[index];
					return siteUrl;
                }
			}
		}
		return "";
	}

	/**
	 * TELE_HEALTH_URLS and TELE_HEALTH_SITE_NAMES are read as parallel arrays: the URL at index i
	 * is given the site name at index i.
	 */
	private String getSiteName(String siteUrl) {
		if (!TextUtils.isEmpty(siteUrl)) {
			for (int index = 0; index < DbConst.TELE_HEALTH_URLS.length; index++) {
				if (siteUrl.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[index])) {
					siteUrl = DbConst.TELE_HEALTH_SITE_NAMES[index];
					return siteUrl;
				}
			}
		}
		return "";
	}

	/**
	 * Compares the site name of the saved URL with the name now shown; if the saved URL is not in
	 * the server list, or the names differ ignoring case, a non-zero upload time is reset to 0.
	 * Example: a saved URL listed as "A" with "a" on screen keeps the time.
	 */
	private void updateTimeWhenUrlChanged() {
		// backupMap still holds the saved values here, because upload calls this before saveValue
		// rebases it.
		String strOrgUrl = backupMap.get("TELEHEALTH_URL");
		String strTmpSiteName = ""; // Site name of the saved URL
		String strNewSiteName = ""; // Site name currently shown
		for (TeleHealthSystemUrl teleHealthSystemUrl : this.mTeleHealthSystemUrls) {
			if (strOrgUrl.equalsIgnoreCase(teleHealthSystemUrl.getUrl())) {
				strTmpSiteName = teleHealthSystemUrl.getSiteName();
				break;
			}
		}
		strNewSiteName = mWbServer.getText().toString();
		Activity activity = getActivity();
		long lastUpload = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "LAST_UPLOAD_TIME", 0L).toString());
		// Reset the last upload time when the site name of the saved URL is unknown or differs from the shown one
		if (((strTmpSiteName.length() == 0) || (!strTmpSiteName.equalsIgnoreCase(strNewSiteName))) && (lastUpload != 0)) {
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", Long.valueOf(0));
		}
	}
	
	/**
	 * Finishes account creation with the profile that was entered, through the non-post login
	 * path, which stores every profile field.
	 */
	public void afterCaregiver(String photoPath, String displayName, String password, String email, String caregiverName, String caregiverRelation, int year, int month, int day, boolean isMale) {
		login(false, photoPath, displayName, password, email, caregiverName, caregiverRelation, year, month, day, isMale);
	}

	/**
	 * With empty profile arguments the credentials come from the TEMP_ keys; the success message
	 * is shown only for a non-post login.
	 */
	public void login(boolean post) {
		login(post, "", "", "", "", "", "", 0, 0, 0, true);
        	if(!post) GuiUtils.showLoginConfirmDlg(getActivity(), getString(R.string.setting_login_success));
	}

	/**
	 * A non-post login clears demo data first; both paths then turn on automatic upload, show the
	 * logged-in panel and persist the settings through saveValue.
	 */
	private void login(boolean post, String userPhotoPath, String displayName, String password, String email, String caregiverName, String caregiverRelation, int birthdayYear, int birthdayMonth, int birthdayDay, boolean isMale) {
		Activity activity = getActivity();
		if (!post) {
			mSettingService.clearDemoData(activity, false);
			changeUser = true;
		}
		if (displayName.length() == 0) {
			// Take the account entered before logging in
            displayName = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_USERNAME", "").toString();
            // The TEMP_ server URL is written straight into TELEHEALTH_URL, outside the map and
            // backupMap comparison that saveValue does afterwards.
            password = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_PASSWORD", "").toString();
            String tempTeleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_TELEHEALTH_URL", "").toString();
    		SharePreferencesUtils.setValueToSharedPreferences(activity, "USERNAME", displayName);
    		SharePreferencesUtils.setValueToSharedPreferences(activity, "PASSWORD", password);
    		SharePreferencesUtils.setValueToSharedPreferences(activity, "TELEHEALTH_URL", tempTeleHealthUrl);
        } else {
            // The photo path is stored per user, under a key such as "USER_PHOTO_name".
            SharePreferencesUtils.setValueToSharedPreferences(activity, String.format("%s_%s", "USER_PHOTO", displayName), userPhotoPath);
    		SharePreferencesUtils.setValueToSharedPreferences(activity, "USERNAME", displayName);
            SharePreferencesUtils.setValueToSharedPreferences(activity, "PASSWORD", password);
            SharePreferencesUtils.setValueToSharedPreferences(activity, "EMAIL", email);
            SharePreferencesUtils.setValueToSharedPreferences(activity, "BIRTHDAY_YEAR", birthdayYear);
            SharePreferencesUtils.setValueToSharedPreferences(activity, "BIRTHDAY_MONTH", birthdayMonth);
            SharePreferencesUtils.setValueToSharedPreferences(activity, "BIRTHDAY_DAY", birthdayDay);
            SharePreferencesUtils.setValueToSharedPreferences(activity, "GENDER_TYPE", isMale ? "0" : "1");
            
            HashMap<String, String> saveMap = new HashMap<String, String>();
            saveMap.put("USER_PHOTO", userPhotoPath);
            mSettingService.updateSettingConfig(saveMap);
            // Closes the account-creation dialog once the profile is saved.
            mCreateNewHandler.onBack();
        }
		SharePreferencesUtils.setValueToSharedPreferences(activity, "AUTO_UPLOAD", true);

		mEtAccount.setText(displayName);
		mEtPass.setText(password);
		mTvAccount.setText(displayName);
		mTvAccount2.setText(displayName);
		mTvPass.setText(password);
		mSwSync.setChecked(true);
		isLogin = true;
		this.loginChanged();
		this.saveValue();
	}

	public boolean getIsLogin() {
		return isLogin;
	}

	public SettingService getSettingService() {
		return mSettingService;
	}

	/**
	 * Static so it can run without this fragment: it clears credentials and profile fields and
	 * turns automatic upload off, but keeps the server settings.
	 */
	public static void preLogout(Context context) {
		Context activity = context;
		SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_USERNAME", "");
		SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_PASSWORD", "");
		SharePreferencesUtils.setValueToSharedPreferences(activity, "AUTO_UPLOAD", false);
		SharePreferencesUtils.setValueToSharedPreferences(activity, "USERNAME", "");
		SharePreferencesUtils.setValueToSharedPreferences(activity, "PASSWORD", "");
		SharePreferencesUtils.setValueToSharedPreferences(activity, "EMAIL", "");
		SharePreferencesUtils.setValueToSharedPreferences(activity, "BIRTHDAY_YEAR", 0);
		SharePreferencesUtils.setValueToSharedPreferences(activity, "BIRTHDAY_MONTH", 0);
		SharePreferencesUtils.setValueToSharedPreferences(activity, "BIRTHDAY_DAY", 0);
		SharePreferencesUtils.setValueToSharedPreferences(activity, "GENDER_TYPE", "0");
	}

	public void logout() {
		// Clear the stored account, password and email
		Activity activity = getActivity();
		// Unchecking the switch below fires its listener, which puts "0" into map, so saveValue
		// writes the same auto-upload value that preLogout just stored.
		preLogout(activity);

		isLogin = false;
		mSwSync.setChecked(false);
		mEtAccount.setText("");
		mEtPass.setText("");
		mTvAccount.setText("");
		mTvAccount2.setText("");
		mTvPass.setText("");
		this.loginChanged();
		this.saveValue();
	}

	/**
	 * Swaps between the login form and the account panel, and allows account creation only while
	 * logged out.
	 */
	private void loginChanged() {
		mLlAccount.setVisibility(isLogin ? View.GONE : View.VISIBLE);
		mLlAccount2.setVisibility(isLogin ? View.VISIBLE : View.GONE);
		mBtnInfo2.setEnabled(isLogin);
		mBtnCreateNew.setEnabled(!isLogin);
		mBtnNewAccount2.setEnabled(!isLogin);
	}

	private void pressInfo2() {
		// The second line reads the visibility just set, so the account text is always the
		// opposite of the details row: one shows while the other is hidden.
		mLlAccount2_1.setVisibility((mLlAccount2_1.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
	    mTvAccount2.setVisibility((mLlAccount2_1.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * The order matters: the upload time must be checked against backupMap before saveValue
	 * rebases the snapshot.
	 */
	public void upload() {
		// 於儲存前判斷URL是否更動，若有則將上傳時間重置
		// Before saving, reset the last upload time if the server was changed
		this.updateTimeWhenUrlChanged();
		this.saveValue();
		upload2((MainActivity)getActivity(), map.get("TELEHEALTH_URL"), this.mMedicalRecordDao, true);
	}

	/**
	 * Static so it can run without this dialog. The checks run in order: offline, empty URL, no
	 * records left to upload, bad URL format, and the first failure wins. url must not be null.
	 * The result is true only when UploadActivity was started, and post decides whether a failure
	 * message is shown.
	 */
	public static boolean upload2(MainActivity activity, String url, MedicalRecordDao medicalRecordDao, boolean post) {
		String verifyMessage = "";
		// Generate the error messages
		TDLinkEnum.UploadParamErrorCode uploadParamErrorCode = TDLinkEnum.UploadParamErrorCode.NoError;
		// Case 0, Detect the network status
		if (!InternetUtils.isOnLine(activity)) {
			uploadParamErrorCode = TDLinkEnum.UploadParamErrorCode.NoInternet;
		} else {
			// Demo mode decides which set of records counts as not yet uploaded.
			boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_MODE", false).toString());
			// Case 1, TeleHealth Service URL is empty
			if (TextUtils.isEmpty(url.trim())) {
				uploadParamErrorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
				// Case 2, No records to upload
			} else if (medicalRecordDao.findNotUploadedMedicalRecord(isDemo).size() == 0) {
				uploadParamErrorCode = TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
				// Case 3, Invalid URL format
			} else if (!isValidURL(url)) {
				uploadParamErrorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
			}
		}
		switch (uploadParamErrorCode) {
			case UnknownURL:
				verifyMessage = activity.getString(R.string.upload_message_url_is_empty);
				break;
			case InvalidURL:
				verifyMessage = activity.getString(R.string.upload_message_url_error);
				break;
			case NoInternet:
				verifyMessage = activity.getString(R.string.connet_to_internet);
				break;
			case NoUploadRecord:
				verifyMessage = activity.getString(R.string.setting_no_record_to_sync);
				break;
			case NoError:
				break;
		}
		// An empty message means every check passed (NoError).
		if (TextUtils.isEmpty(verifyMessage)) {
			Intent uploadIntent = new Intent(activity, UploadActivity.class);
			uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			activity.startActivity(uploadIntent);
			return true; // 驗證成功
		} else {
			if (post) {
				GuiUtils.showLoginConfirmDlg(activity, verifyMessage);
			}
			return false; // 驗證不成功
		}
	}

	public void queryRecords() {
		// Passing no listener makes the query on-screen: afterQueryRecord shows a loading dialog
		// and reports to no one.
		queryRecords(this.mQueryRecordHandler, null);
	}

	public static void queryRecords(QueryRecordHandler queryRecordHandler, DownloadRecordListener downloadRecordListener) {
		// The listener is stored before the query starts because afterQueryRecord reads it later
		// from the static field.
		SettingUpload.downloadHandler = downloadRecordListener;
		queryRecordHandler.queryRecord();
	}

	// SAVE
	private void showAlertDialog(String msg) {
		// Yes saves and closes, No re-snapshots map so nothing counts as changed and then closes,
		// and Cancel leaves the dialog open; mAfterShowAlertDialogFlag stays true from showing
		// until any button is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.setting_title)
				.setMessage(msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveValue();
						backupData();
						afterShowAlertDialog(R.string.yes);
						mAfterShowAlertDialogFlag = false;
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAfterShowAlertDialogFlag = false;
			}
		});

		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// backupData copies the current map, so the discarded edits no longer show as
				// changes; they are not written to preferences.
				backupData();
				afterShowAlertDialog(R.string.no);
				mAfterShowAlertDialogFlag = false;
			}
		});

		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	/**
	 * Rebuilds temperature records from parallel comma-separated lists, where index i of each list
	 * describes one record, imports them on a background thread and updates the meter profile. An
	 * empty device list reports null to the listener, if there is one.
	 */
	public static void afterQueryRecord(final MainActivity activity, final ImportService importService, final AnalysisService analysisService, String deviceNumber, String dateTimeList, String recTypeList, String tempSlotList, String tempList) {
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_MODE", false).toString());
		if (deviceNumber.length() == 0) {
			// An on-screen query (no listener) has nothing to report.
			if (downloadHandler != null)
				downloadHandler.onDownloadFinish(null);
		} else {
			// Each list needs at least as many entries as deviceNumber, because every index is
			// read from all five arrays.
			final String[] mac_array = deviceNumber.split(",");
			final String[] dateTime_array = dateTimeList.split(",");
			final String[] recType_array = recTypeList.split(",");
			final String[] tempSlot_array = tempSlotList.split(",");
			final String[] temp_array = tempList.split(",");

			// These two arrays are reused for every record: the loop overwrites the changing bytes
			// before building each command.
			final int[] rx25Header = new int[]{
					0x51, //0
					0x25, //1 command
					0x00, //2 month (low bits) and day
					0x00, //3 month (high bit) and year
					0x00, //4 minute and object type
					PCLinkLibraryEnum.User.CurrentUser.getValue(), //5 user, replaced by the hour
					0xA5 //6
			};
			final int[] rx26Header = new int[]{
					0x51, //0
					0x26, //1 command
					0x00, //2 temperature value low byte
					0x00, //3 temperature value high byte
					0x00, //4
					PCLinkLibraryEnum.User.CurrentUser.getValue(), //5 user
					0xA5 //6
			};

			if (mac_array.length > 0) {
				final ProgUtils progUtil = new ProgUtils(activity.getSupportFragmentManager());
				// A loading dialog is shown only for on-screen queries while MainActivity is
				// resumed, and hidden under the same conditions at the end.
				if (MainActivity.sOnResume && downloadHandler == null) {
					progUtil.showLoadingDlg();
				}
				new Thread(new Runnable() {
					public void run() {
						// Prepares a Looper for this worker thread, since the code it calls may
						// need one.
						Looper.prepare();
						List<AbstractRecord> recordList = new ArrayList<AbstractRecord>();
						// A date string that fails to parse leaves the time at 0, so that record
						// is dated at the epoch.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						Calendar cal = Calendar.getInstance();
						String user = SharePreferencesUtils.getValueFromSharedPreferences(activity, "USERNAME", "").toString();
						for (int index = 0; index < mac_array.length; index++) {
							String recMac = mac_array[index];
							long tsLong = 0L;
							try {
								tsLong = sdf.parse(dateTime_array[index]).getTime();
							} catch (ParseException ex) {
							}
							cal.setTimeInMillis(tsLong);
							// Non-numeric record types or slots throw NumberFormatException, which
							// ends the thread.
							int recType =Integer.valueOf(recType_array[index]);
							int tempSlot = Integer.valueOf(tempSlot_array[index]);
							int temp = new BigDecimal(temp_array[index].trim()).movePointRight(2).intValue();
							
							// Month is 1-based and split across two bytes. For month 9 and day 14,
							// byte 2 = (9 & 7) << 5 + 14 = 46 and byte 3 starts at 9 >> 3 = 1; a
							// year 23 after 2000 then adds 23 << 1 = 46, giving 47.
							rx25Header[2] = ((cal.get(Calendar.MONTH) + 1) & 0x07) << 5; // low bits of month
							rx25Header[2] += cal.get(Calendar.DAY_OF_MONTH); // day
							rx25Header[3] = (cal.get(Calendar.MONTH) + 1) >> 3; // high bit of month
							rx25Header[3] += (cal.get(Calendar.YEAR) - 2000) << 1; // year since 2000
							rx25Header[4] = cal.get(Calendar.MINUTE); // minute
							rx25Header[4] += PCLinkLibraryEnum.ObjectType.ForeHead.getValue() << 6; // temperature object type
							rx25Header[5] = cal.get(Calendar.HOUR_OF_DAY) ; // hour

							rx26Header[2] = temp & 0x00ff;
							rx26Header[3] = temp >> 8;
							
							// A one-byte checksum is appended to each header before the pair is
							// parsed into a single temperature record.
							int[] mixRx25Cmd = MeterCmdService.appendOneByteCheckSumToCmd(rx25Header);
							int[] mixRx26Cmd = MeterCmdService.appendOneByteCheckSumToCmd(rx26Header);							
							AbstractRecord abstractRecord = MeterCmdService.parseRx25CmdAndRx26CmdToTemperatureRecFor1035(PCLinkLibraryEnum.User.CurrentUser, mixRx25Cmd, mixRx26Cmd);

							// Inserting at the front reverses the order, so the last entry in the
							// lists is imported first.
							recordList.add(0, abstractRecord);
						}

						// The static list collects what processImport accepts, so it is emptied
						// before this import.
						if (ImportMeterRecordService.medicalRecords == null) {
							ImportMeterRecordService.medicalRecords = new ArrayList<>();
						} else {
							ImportMeterRecordService.medicalRecords.clear();
						}
						ImportMeterRecordService.updateLastRecord(activity, analysisService);
						// The device type for a new meter profile comes from the first entry's
						// record type.
						String device_type = recType_array[0];
						// A meter profile is created for the user on first import, so the lookup
						// below finds one.
						if (importService.findMeterProfileCount(user) == 0) {
							importService.insertMeterProfile(user, device_type, "");
						}
						RecordFragment.mPrevMeasureDate = null;
						RecordFragment.mMeasureStartDate = null;
						// When an earlier record exists, the start and previous measure dates are
						// seeded from it before importing.
						if (ImportMeterRecordService.mFirstRecord != null) {
							Calendar calTmp = Calendar.getInstance();
							calTmp.setTimeInMillis(ImportMeterRecordService.mLastRecord.getStartDateTime());
							RecordFragment.mMeasureStartDate = calTmp.getTime();
							calTmp = Calendar.getInstance();
							calTmp.setTimeInMillis(ImportMeterRecordService.mLastRecord.getMeasureDateTime());
							RecordFragment.mPrevMeasureDate = calTmp.getTime();
						}
						MeterProfile meterProfile = (MeterProfile) importService.findImportMeterProfile(user, -1).get(0);
						String rawData = null;
						// Records are processed until processImport returns false; the raw data of
						// the first processed record becomes the profile's last import.
						for (int index = 0; index < recordList.size(); index++) {
							if (!ImportMeterRecordService.processImport(recordList.get(index), false, meterProfile)) {
								break;
							}
							if (rawData == null) {
								rawData = recordList.get(index).trimTaidocBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035();
							}
						}

						if ((ImportMeterRecordService.medicalRecords != null) && (ImportMeterRecordService.medicalRecords.size() > 0)) {
							Date prevMeasureDate = null;
							if (ImportMeterRecordService.mLastRecord != null) {
								Calendar calTmp = Calendar.getInstance();
								calTmp.setTimeInMillis(ImportMeterRecordService.mLastRecord.getMeasureDateTime());
								prevMeasureDate = calTmp.getTime();
							}
							List<Date> dateList = new ArrayList<Date>();
							dateList.add(RecordFragment.mMeasureStartDate);
							dateList.add(prevMeasureDate);
							// dateList is passed in and read back afterwards: on success its two
							// entries replace RecordFragment's start and previous dates.
							TDLinkEnum.ImportStatus importStatus = importService.importMedicalRecords(ImportMeterRecordService.medicalRecords, meterProfile, isDemo, dateList, true);
							if (importStatus == TDLinkEnum.ImportStatus.ImportSuccess) {
								RecordFragment.mMeasureStartDate = dateList.get(0);
								RecordFragment.mPrevMeasureDate = dateList.get(1);
								meterProfile.setLastImport(MathUtils.convertStrToBytes(rawData));
								meterProfile.setIsDemo(isDemo ? 1 : 0);
								importService.updateMeterProfile(meterProfile);
							}
						}

						// An on-screen query only hides its dialog; a listener is told only while
						// the activity reports data syncing, and an empty result is sent as null.
						if (downloadHandler == null) {
							if (MainActivity.sOnResume) {
								progUtil.hideLoadingDlg();
							}
						} else if (activity.dataSyncing()) {
							if (ImportMeterRecordService.medicalRecords.size() == 0) {
								ImportMeterRecordService.medicalRecords = null;
							}
							downloadHandler.onDownloadFinish(ImportMeterRecordService.medicalRecords);
						}
						// The work is done; the loop returns at once and the thread ends.
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}
		}
	}
	
	private void afterShowAlertDialog(int flag) {
		// The pressed button is ignored here: every path closes by notifying mHandler.
		this.mHandler.onResult(this);
	}

	/**
	 * 按鈕點擊監聽
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 隱藏鍵盤與清除焦點
			// Hide the keyboard and clear the focus
			releaseFocus();
			MainActivity activity = (MainActivity)getActivity();
			switch (v.getId()) {
				//----------- information ----------
				case R.id.btn_sync:
					// Sync needs a connection, a server and both credentials before it saves the
					// settings and uploads.
					if (!InternetUtils.isOnLine(getActivity())) {
						GuiUtils.showLoginConfirmDlg(getActivity(), getString(R.string.connet_to_internet));
						return;
					}

					if (!verifyURL(getActivity())) {
						return;
					}
					if (!verifyAccount(getActivity())) {
						return;
					}

					upload();
					break;
				case R.id.btn_info2:
					pressInfo2();
					break;
				case R.id.btn_logout:
					// Logout needs confirmation, and only the OK button acts.
					GuiUtils.showAlertDialog(getActivity(), false, getString(R.string.registeration), getString(R.string.setting_logout_confirm), new CustomAlertOnClickListener() {
						@Override
						public void onClick(Dialog alert, View dialogBtn) {
							alert.dismiss();
							if (dialogBtn.getId() == R.id.btn_ok) {
								logout();
							}
						}
					});
					break;
				case R.id.ib_back:
					onBackPressed();
					break;
				//----------- end information ----------

				//------------ login --------------------
				case R.id.btn_create_new:
				// Creating an account needs only a server, since the account and password are
				// entered in the handler's dialog; the current values are kept under the TEMP_
				// keys first.
				case R.id.btn_create_new2:
					if (!verifyURL(getActivity())) return;
					saveTempValue();
					mCreateNewHandler.showDlg();
					break;
				case R.id.btn_login:
					// Login checks the connection, server and credentials, keeps them under the
					// TEMP_ keys, and queries the patient; the handler then completes through
					// login.
					if (!InternetUtils.isOnLine(getActivity())) {
						GuiUtils.showLoginConfirmDlg(getActivity(), getString(R.string.connet_to_internet));
						return;
					}
					if (!verifyURL(getActivity())) return;
					if (!verifyAccount(getActivity())) return;
					saveTempValue();
					mQueryPatientHandler.queryPatient(loginByInit);
					break;
				case R.id.tv_forget:
					// Password recovery needs only a server URL.
					if (!verifyURL(getActivity())) return;
					saveTempValue();
					mForgetPassHandler.showDlg();
					break;
				//--------- end login -------------------
			}
		}
	};

	/**
	 * The only place where toggling the switch updates map; it also fires on programmatic
	 * setChecked calls made by login, logout and init.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.sw_sync:
					map.put("AUTO_UPLOAD", isChecked ? "1" : "0");
				break;
			}
		}
	};

	private TeleHealthWheelButton.ResultListener mResultListener = new TeleHealthWheelButton.ResultListener() {
		// Keeps the wheel's selection in step with the text shown in the field.
		@Override
		public void onUpdateCurrentValue(TeleHealthWheelButton ctrl) {
			mWbServer.setValue(mWbServer.getText().toString());
		}

		// A chosen site name is mapped to its URL and stored as a listed (non-custom) server;
		// choosing "Other" turns the field into a text box for a custom URL.
		@Override
		public void onResult(TeleHealthWheelButton ctrl, String text) {
			if (ctrl == null || text == null) return;
			boolean isOtherServerURL = text.equals(getActivity().getResources().getString(R.string.other));
			if (!isOtherServerURL) {
				mWbServer.setText(text);
				mTvServer.setText(text);
				// Map the chosen site name to its URL
				for (TeleHealthSystemUrl teleHealthSystemUrl : SettingUpload.this.mTeleHealthSystemUrls) {
					// Names are compared in lower case with Locale.US, so the match does not
					// depend on the device language.
					text = text.toLowerCase(Locale.US);
					if (text.equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US))) {
						text = teleHealthSystemUrl.getUrl();
						break;
					}
				}
				map.put("TELEHEALTH_URL", text);
				map.put("IS_CUSTOM_TELEHEALTH_URL", "0");
				// The site name comes first from the shown text, and otherwise from the resolved
				// URL.
				String siteName = getSiteShortName(ctrl.getText().toString());
				if (TextUtils.isEmpty(siteName)) {
					siteName = getSiteName(text);
				}
				map.put("TELEHEALTH_SITE_NAME", siteName);
				mSwSync.setEnabled(mWbServer.getText().length() > 0);
			} else {
				// Automatic upload stays disabled until the typed URL is committed through IME
				// back.
				mSwSync.setEnabled(false);
				ctrl.setFocusable(true);
				ctrl.setFocusableInTouchMode(true);
				// The field is cleared only when a listed server was in use, so choosing "Other"
				// again keeps a custom URL already typed.
				if(map.get("IS_CUSTOM_TELEHEALTH_URL") == "0") {
					ctrl.setText("");
				}

				// After 200 ms a synthetic tap (down then up at 0,0) is sent to the field, so it
				// takes focus as if the user had touched it.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mWbServer.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN, 0, 0, 0));
						mWbServer.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_UP, 0, 0, 0));
					}
				}, 200);
			}
		}

	};

	/**
	 * Only afterTextChanged does work: it copies the typed account or password into map.
	 */
	private TextWatcherExtendedListener mTextWatcherExtendedListener = new TextWatcherExtendedListener() {
		@Override
		public void onTextChanged(View v, CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(View v, CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(View v, Editable s) {
			switch (v.getId()) {
				case R.id.et_account:
					map.put("USERNAME", s.toString());
					break;
				case R.id.et_pass:
					map.put("PASSWORD", s.toString());
					break;
			}
		}
	};
}

/*
 * Runs a full-screen sign-up dialog that collects username, password twice, email, birthday,
 * gender and a photo, and sends a new-account request. Field values are mirrored into map, which
 * is seeded from TEMP_* shared preferences; backupMap is a snapshot of it, and isModify compares
 * the two to decide whether sign-up must first write map back to preferences. The request itself
 * is built from the preferences, so that save must come first. Birthday edits go through
 * DatePickerFragment, which writes into the same map and messages ChangeBirthDayHandler. Picked
 * gallery images are decoded on DecodeImageThread, stored as Base64 and shown through
 * DecodeImageHandler. Instances must come from newInstance so the back handler and web service are
 * set.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrobex.interfaces.CustomAlertOnClickListener;
import com.cyrobex.interfaces.TextWatcherExtendedListener;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.register.CreateNewHandler;
import com.cyrobex.tdlink.bm.service.TeleHealthService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.InternetUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.bm.webservice.WebServiceFunc;
import com.cyrobex.tdlink.bm.webservice.WebServiceIDataNewAccount;
import com.cyrobex.tdlink.bm.webservice.WebServiceRegister;
import com.cyrobex.tdlink.bm.widget.actionsheet.WBGender;
import com.cyrobex.tdlink.bm.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreateNew extends FullScreenDialogFragmentBase {

	public static final String TAG = "ForgetPass";

	/**
	 * Sent by DatePickerFragment once it has written the new date into map; ChangeBirthDayHandler
	 * then refreshes the birthday text.
	 */
	private static final int MESSAGE_CHANGE_BIRTHDAY = 1;
	/**
	 * Message codes DecodeImageThread sends to DecodeImageHandler around a decode: START shows the
	 * loading dialog, FINISH shows the image and hides it.
	 */
	public static final int MESSAGE_DECODE_START = 0;
	public static final int MESSAGE_DECODE_FINISH = 1;
	private KeyboardAwareRelativeLayout mRlRoot;
	private TextView mTvTitle;
	private ImageButton mIbBack;
	private ImageView mIvPhoto;
	private AEditText mEtAccount;
	private AEditText mEtPass;
	private AEditText mEtPassAgain;
	private AEditText mEtEmail;
	private AEditText mEtBirth;
	private WBGender mWbGender;
	private Button mBtnSignup;

	private CreateNewHandler mHandler;
	private WebServiceFunc mWebServiceFunc;
	private WebServiceRegister mWebServiceNewAccount;
	private Locale mLocale;
	private ChangeBirthDayHandler mChangeBirthDayHandler;
	private DecodeImageHandler mDecodeImageHandler;
	private DecodeImageThread mDecodeImageThread;

	/**
	 * Live form values, all strings, under the keys USERNAME, PASSWORD, EMAIL, GENDER_TYPE ("0"
	 * male, "1" otherwise), BIRTHDAY_YEAR, BIRTHDAY_MONTH (zero-based, as in Calendar) and
	 * BIRTHDAY_DAY; the same instance is handed to DatePickerFragment.
	 */
	private HashMap<String, String> map;
	/**
	 * Copy of the same seven keys taken by backupData; isModify compares map against it.
	 */
	private HashMap<String, String> backupMap;

	/**
	 * Dropping focus on keyboard close means no edit field stays active once the soft keyboard is
	 * gone.
	 */
	private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {

		@Override
		public void onKeyboardStateChanged(int state) {
			// -2: keyboard closed
			if (state == -2)
				releaseFocus();
		}
	};

	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only the losing side matters: when one of the four text fields gives up focus, its
			// soft keypad is hidden.
			if (!hasFocus) {
				int id = v.getId();
				switch (id) {
				case R.id.et_email:
				case R.id.et_account:
				case R.id.et_pass:
				case R.id.et_pass_again:
					GuiUtils.setKeypadVisibility(getActivity(), (EditText) v,
							View.INVISIBLE);
					break;
				}
			}
		}
	};

	private WBGender.ResultListener mResultListener = new WBGender.ResultListener() {
		@Override
		public void onResult(WBGender wheel, String item) {
			// A null wheel or empty selection leaves both the label and map unchanged.
			if (wheel == null || TextUtils.isEmpty(item))
				return;
			mWbGender.setText(item);
			// Only the exact male string maps to "0"; any other item is stored as "1".
			map.put("GENDER_TYPE",
					item.equals(getString(R.string.male)) ? "0" : "1");
		}

		@Override
		public void onUpdateCurrentValue(WBGender wheel) {
			// Keeps the wheel's selected entry in step with whatever label is currently shown.
			mWbGender.setCurrentValues(mWbGender.getText().toString());
		}
	};

	private AEditText.AEditTextListener mAEditTextListener = new AEditText.AEditTextListener() {
		@Override
		public void onImeBack(final AEditText ctrl, String text) {
			// Clearing focus before hiding the keypad stops the field from reopening it straight
			// away.
			ctrl.clearFocus();
			GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
		}
	};

	private TextWatcherExtendedListener mTextWatcherExtendedListener = new TextWatcherExtendedListener() {
		@Override
		public void afterTextChanged(View v, Editable e) {
			// The repeated password is not mirrored; verifyAccount reads it from its view to
			// compare with the first one.
			switch (v.getId()) {
			case R.id.et_account:
				map.put("USERNAME", e.toString());
				break;
			case R.id.et_pass:
				map.put("PASSWORD", e.toString());
				break;
			case R.id.et_email:
				map.put("EMAIL", e.toString());
				break;
			}
		}

		@Override
		public void beforeTextChanged(View v, CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(View v, CharSequence s, int start,
				int before, int count) {
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every click first drops focus and hides the keyboard, so dialogs and the gallery
			// open without it.
			releaseFocus();
			final FragmentActivity activity;
			switch (v.getId()) {
			case R.id.ib_back:
				mHandler.onBack();
				break;
			case R.id.iv_photo:
				GuiUtils.getImageFromGallery(getActivity());
				break;
			case R.id.et_birth:
				// The picker gets the shared map, so the chosen date lands there before the
				// handler redraws the text.
				DatePickerFragment picker = DatePickerFragment.newInstance(
						mChangeBirthDayHandler, map);
				picker.show(getChildFragmentManager(),
						"FRAGMENT_DATE_PICKER_DIALOG");
				break;
			case R.id.btn_signup:
				activity = getActivity();
				// Offline, the dialog's button closes this screen through the same back path
				// instead of retrying.
				if (!InternetUtils.isOnLine(activity))
					GuiUtils.showLoginConfirmDlg(activity,
							getString(R.string.connet_to_internet),
							new CustomAlertOnClickListener() {
								@Override
								public void onClick(Dialog dialog, View view) {
									mHandler.onBack();
								}
							});
				else {
					// verifyAccount shows its own error dialog, so a false result just ends the
					// click.
					if (verifyAccount(activity)) {
						// Saving only when something changed is enough: otherwise the preferences
						// already hold the last saved values, and the request below reads them
						// from there.
						if (isModify()) {
							saveValue();
							backupData();
						}

						String username = SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_USERNAME", "").toString();
						String password = SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_PASSWORD", "").toString();
						String email = SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_EMAIL", "").toString();
						// The Integer cast relies on saveValue storing the birthday parts as
						// Integer.
						int birthday_year = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_BIRTHDAY_YEAR",
										PreferenceDefaultValue.BIRTHDAY_YEAR);
						int birthday_month = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_BIRTHDAY_MONTH",
										PreferenceDefaultValue.BIRTHDAY_MONTH);
						int birthday_day = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_BIRTHDAY_DAY",
										PreferenceDefaultValue.BIRTHDAY_DAY);

						Calendar calendar = Calendar.getInstance();
						// A year that is not positive leaves the calendar at the current date.
						if (birthday_year > 0) {
							calendar.set(Calendar.YEAR, birthday_year);
							calendar.set(Calendar.MONTH, birthday_month);
							calendar.set(Calendar.DATE, birthday_day);
						}

						// A missing gender defaults to "0", so it is sent as male.
						boolean gender_type = (SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_GENDER_TYPE", "0").toString()
								.equals("0")) ? true : false;
						String gender = gender_type ? "0" : "1";
						// Calendar months are zero-based but the pattern prints them one-based:
						// stored year 1980, month 4, day 9 gives "1980/05/09".
						String birthday = new SimpleDateFormat("yyyy/MM/dd")
								.format(calendar.getTime());
						// Supplies the GET_UP, BREAKFAST, LUNCH, DINNER and SLEEP times passed
						// into the account data below.
						Map<String, String> timeMap = TeleHealthService
								.getTimeMap(activity);
						String org = SharePreferencesUtils
								.getValueFromSharedPreferences(activity,
										"TEMP_TELEHEALTH_URL", "")
								.toString();
						// With no stored telehealth URL nothing is sent and no message is shown.
						if (!TextUtils.isEmpty(org)) {
							// service credentials depend on the selected telehealth server
							String account = "SERVICE_ACCOUNT_A";
							String svCode = "E23";
							String password_nAcc = "SERVICE_PASSWORD_A";
							String password_iftw = "IDATA_PASSWORD_A";
							String userName_iftw = "IDATA_ACCOUNT_A";
							String org_nAcc = "A0001";
							// The first entry of DbConst.TELE_HEALTH_URLS keeps the first
							// credential set and service code; any other URL switches to the
							// second set, while org_nAcc stays the same.
							if (!org.equals(DbConst.TELE_HEALTH_URLS[0])) {
								account = "SERVICE_ACCOUNT_B";
								svCode = "E51";
								password_nAcc = "SERVICE_PASSWORD_B";
								userName_iftw = "IDATA_ACCOUNT_B";
								password_iftw = "IDATA_PASSWORD_B";
							}
							// The username fills two consecutive parameters of the account data.
							WebServiceIDataNewAccount iData = new WebServiceIDataNewAccount(
									userName_iftw, password_iftw, username,
									username, password, svCode, birthday,
									gender, email,
									timeMap.get("GET_UP_TIME"),
									timeMap.get("BREAKFAST_TIME"),
									timeMap.get("LUNCH_TIME"),
									timeMap.get("DINNER_TIME"),
									timeMap.get("SLEEP_TIME"));

							// The account data's content becomes the payload of the register
							// request, which carries the service account, password and org.
							mWebServiceNewAccount = new WebServiceRegister(
									account, password_nAcc, org_nAcc,
									iData.getContent());
							String content = mWebServiceNewAccount.getContent();
							// The request is only handed off here; its outcome is not handled in
							// this method.
							mWebServiceFunc.newAccountFunc(content);
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Only this factory sets the back handler and web service; both are used by the back button
	 * and sign-up.
	 */
	public static CreateNew newInstance(CreateNewHandler handler,
			WebServiceFunc webServiceFunc) {
		CreateNew createNew = new CreateNew();
		createNew.mHandler = handler;
		createNew.mWebServiceFunc = webServiceFunc;
		return createNew;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.create_new, container, false);

		// findViews must run before setListeners, which uses the fields it fills.
		findViews(v);
		setListeners();
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Acting on the key release and returning true consumes the back key, so it runs
				// the back button's path instead of the dialog's default handling; the down event
				// is passed on.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& (event.getAction() != KeyEvent.ACTION_DOWN)) {
					mIbBack.performClick();
					return true;
				} else
					return false;
			}
		});
		// The snapshot is taken right after seeding, so isModify starts out false.
		initValue();
		backupData();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The animation is set here because the dialog's window is available by this point.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful gallery pick that carries data is handled; other results are ignored.
		if (resultCode == Activity.RESULT_OK && data != null
				&& requestCode == TDLinkConst.RESULT_FOR_GALLERY) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getActivity().getContentResolver().query(
					selectedImage, filePathColumn, null, null, null);
			// A provider may give no cursor, no row or no such column; the path stays null then
			// and the decode finds no picture.
			String filePath = null;
			if (cursor != null && cursor.moveToFirst()
					&& cursor.getColumnIndex(filePathColumn[0]) != -1)
				filePath = cursor.getString(cursor
						.getColumnIndex(filePathColumn[0]));
			if (cursor != null)
				cursor.close();
			// Called even with a null path, so the loading dialog still opens and closes and the
			// decode state is reset.
			startDecodeImage(filePath);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the gender wheel's dialog so it does not outlive the stopped screen.
		mWbGender.DismissDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog goes through the same back path as the back button.
		mIbBack.performClick();
	}

	private void findViews(View v) {
		mRlRoot = (KeyboardAwareRelativeLayout) v.findViewById(R.id.rl_root);
		mTvTitle = (TextView) v.findViewById(R.id.tv_title);
		mIbBack = (ImageButton) v.findViewById(R.id.ib_back);
		mIvPhoto = (ImageView) v.findViewById(R.id.iv_photo);
		mEtAccount = (AEditText) v.findViewById(R.id.et_account);
		mEtPass = (AEditText) v.findViewById(R.id.et_pass);
		mEtPassAgain = (AEditText) v.findViewById(R.id.et_pass_again);
		mEtEmail = (AEditText) v.findViewById(R.id.et_email);
		mEtBirth = (AEditText) v.findViewById(R.id.et_birth);
		mWbGender = (WBGender) v.findViewById(R.id.wb_gender);
		mBtnSignup = (Button) v.findViewById(R.id.btn_signup);
		// The account and password hints append the character-limit text to their labels.
		mEtAccount.setHint(getString(R.string.account)
				+ getString(R.string.setting_char_limit));
		mEtPass.setHint(getString(R.string.password)
				+ getString(R.string.setting_char_limit));
	}

	private void setListeners() {
		mRlRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
		mIbBack.setOnClickListener(mOnClickListener);
		mIvPhoto.setOnClickListener(mOnClickListener);
		mEtBirth.setOnClickListener(mOnClickListener);
		mBtnSignup.setOnClickListener(mOnClickListener);
		mWbGender.setOnResultListener(mResultListener);
		mEtAccount.setOnEditTextImeBackListener(mAEditTextListener);
		mEtAccount.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEtAccount.setOnFocusChangeListener(mOnFocusChangeListener);
		mEtPass.setOnEditTextImeBackListener(mAEditTextListener);
		mEtPass.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEtPass.setOnFocusChangeListener(mOnFocusChangeListener);
		mEtPassAgain.setOnEditTextImeBackListener(mAEditTextListener);
		mEtPassAgain.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEtPassAgain.setOnFocusChangeListener(mOnFocusChangeListener);
		mEtEmail.setOnEditTextImeBackListener(mAEditTextListener);
		mEtEmail.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEtEmail.setOnFocusChangeListener(mOnFocusChangeListener);

	}

	private void initValue() {
		// The locale is kept for formatting the birthday text here and in ChangeBirthDayHandler.
		mLocale = getResources().getConfiguration().locale;
		// Created on the main thread, so the date picker's message is handled there.
		mChangeBirthDayHandler = new ChangeBirthDayHandler(CreateNew.this);
		mTvTitle.setText(R.string.telehealth_service);
		map = new HashMap<String, String>();
		// Preference values are turned into strings with "" as the default, so these map entries
		// are never null.
		String username = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "TEMP_USERNAME", "").toString();
		String password = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "TEMP_PASSWORD", "").toString();
		String email = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "TEMP_EMAIL", "").toString();
		map.put("USERNAME", username);
		map.put("PASSWORD", password);
		map.put("EMAIL", email);
		initGenderType();
		// After initGenderType the wheel is set to the generic gender label in grey, while map
		// keeps the stored type.
		mWbGender.setText(getString(R.string.gender));
		mWbGender.setTextColor(Color.rgb(128, 128, 128));
		initBirthday();
	}

	/**
	 * A stored "0", or no stored value, means male; anything else is shown as female and stored as
	 * "1".
	 */
	private void initGenderType() {
		boolean gender_type = (SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_GENDER_TYPE", "0").toString().equals("0")) ? true
				: false;

		String genderString;
		if (gender_type) {
			genderString = getString(R.string.male);
			mWbGender.setText(genderString);
		} else {
			genderString = getString(R.string.female);
			mWbGender.setText(genderString);
		}
		map.put("GENDER_TYPE", gender_type ? "0" : "1");
	}

	private void initBirthday() {
		int birthdayYear = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_BIRTHDAY_YEAR",
						PreferenceDefaultValue.BIRTHDAY_YEAR);
		int birthdayMonth = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_BIRTHDAY_MONTH",
						PreferenceDefaultValue.BIRTHDAY_MONTH);
		int birthdayDay = (Integer) SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(),
						"TEMP_BIRTHDAY_DAY",
						PreferenceDefaultValue.BIRTHDAY_DAY);
		Calendar calendar = Calendar.getInstance();
		if (birthdayYear > 0) {
			calendar.set(Calendar.YEAR, birthdayYear);
			calendar.set(Calendar.MONTH, birthdayMonth);
			calendar.set(Calendar.DATE, birthdayDay);
		}
		// The date text is filled only when some part differs from the preference defaults; map
		// always gets the calendar's values so the picker has a starting date.
		if (birthdayYear != PreferenceDefaultValue.BIRTHDAY_YEAR
				|| birthdayMonth != PreferenceDefaultValue.BIRTHDAY_MONTH
				|| birthdayDay != PreferenceDefaultValue.BIRTHDAY_DAY)
			mEtBirth.setText(DateUtils.getDateString(getActivity(), mLocale,
					calendar.getTime(), false, false));
		map.put("BIRTHDAY_YEAR", String.valueOf(calendar
				.get(Calendar.YEAR)));
		map.put("BIRTHDAY_MONTH", String.valueOf(calendar
				.get(Calendar.MONTH)));
		map.put("BIRTHDAY_DAY", String.valueOf(calendar
				.get(Calendar.DATE)));
	}

	/**
	 * Copies values into a new map rather than keeping a reference, so later edits to map show up
	 * as differences.
	 */
	private void backupData() {
		if (map != null) {
			backupMap = new HashMap<String, String>();
			backupMap.put("GENDER_TYPE", map.get("GENDER_TYPE"));
			backupMap.put("BIRTHDAY_YEAR", map.get("BIRTHDAY_YEAR"));
			backupMap.put("BIRTHDAY_MONTH", map.get("BIRTHDAY_MONTH"));
			backupMap.put("BIRTHDAY_DAY", map.get("BIRTHDAY_DAY"));
			backupMap.put("USERNAME", map.get("USERNAME"));
			backupMap.put("PASSWORD", map.get("PASSWORD"));
			backupMap.put("EMAIL", map.get("EMAIL"));
		} else
			backupMap = null;
	}

	/**
	 * whether data has been modified
	 * 
	 * @return true if data has been modified
	 */
	public boolean isModify() {
		boolean isModify = false;
		// After onCreateView both maps exist and every key holds a non-null string, so the get
		// calls here can be compared directly.
		if (map != null) {
			if (!backupMap.get("GENDER_TYPE").equals(map.get("GENDER_TYPE")))
				isModify = true;
			else if (!backupMap.get("BIRTHDAY_YEAR").equals(
					map.get("BIRTHDAY_YEAR")))
				isModify = true;
			else if (!backupMap.get("BIRTHDAY_MONTH").equals(
					map.get("BIRTHDAY_MONTH")))
				isModify = true;
			else if (!backupMap.get("BIRTHDAY_DAY").equals(
					map.get("BIRTHDAY_DAY")))
				isModify = true;
			else if (!backupMap.get("USERNAME").equals(map.get("USERNAME")))
				isModify = true;
			else if (!backupMap.get("PASSWORD").equals(map.get("PASSWORD")))
				isModify = true;
			else if (!backupMap.get("EMAIL").equals(map.get("EMAIL")))
				isModify = true;
		} else if (backupMap != null)
			isModify = true;

		return isModify;
	}

	/**
	 * save personal data
	 */
	private void saveValue() {
		// Gender and text fields are stored as strings; birthday parts are parsed back to Integer,
		// which works because map only holds String.valueOf results for them.
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_GENDER_TYPE", map.get("GENDER_TYPE"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_BIRTHDAY_YEAR", Integer.valueOf(map.get("BIRTHDAY_YEAR")));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_BIRTHDAY_MONTH",
				Integer.valueOf(map.get("BIRTHDAY_MONTH")));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_BIRTHDAY_DAY", Integer.valueOf(map.get("BIRTHDAY_DAY")));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_USERNAME", map.get("USERNAME"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_PASSWORD", map.get("PASSWORD"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TEMP_EMAIL", map.get("EMAIL"));
		// Re-snapshotting makes isModify false again until the next edit.
		backupData();
	}

	private void releaseFocus() {
		final EditText ctrl;
		// Takes the first of the four fields that reports itself focusable and clears only that
		// one.
		if (mEtAccount.isFocusable())
			ctrl = mEtAccount;
		else if (mEtPass.isFocusable())
			ctrl = mEtPass;
		else if (mEtPassAgain.isFocusable())
			ctrl = mEtPassAgain;
		else if (mEtEmail.isFocusable())
			ctrl = mEtEmail;
		else
			ctrl = null;

		if (ctrl != null) {
			ctrl.clearFocus();
			GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
		}
	}

	/**
	 * Email no value(return -1) , email regular expression is not similar(-2)
	 */
	private int isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return -1;
		} else {
			// The address must match Patterns.EMAIL_ADDRESS over the whole text, not just a part
			// of it.
			if (!Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
				return -2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Check whether the data format is correct
	 */
	private boolean verifyAccount(Activity activity) {
		boolean isCorrectFormat = false;
		int message = 0;
		int ifEmailCorrect = isValidEmail(mEtEmail.getText());
		// Checks run in a fixed order and only the first failure is reported: with passwords "abc"
		// and "abd" and email "x", the mismatch message appears, not the format error.
		if (mEtPass.getText().length() == 0
				|| mEtPassAgain.getText().length() == 0
				|| mEtAccount.getText().length() == 0
				|| ifEmailCorrect == -1)
			message = R.string.callwebservice_fill_field_error;
		else if (!mEtPass.getText().toString()
				.equals(mEtPassAgain.getText().toString()))
			message = R.string.setting_incorrect_pass;
		else if (ifEmailCorrect == -2)
			message = R.string.setting_format_err;
		else
			isCorrectFormat = true;
		if (message != 0) {
			String messageStr = activity.getString(message);
			GuiUtils.showLoginConfirmDlg(activity, messageStr);
		}

		return isCorrectFormat;
	}

	private void startDecodeImage(String path) {
		// A non-null thread means a decode is running; a new pick made meanwhile is dropped, and
		// the fields are cleared again on MESSAGE_DECODE_FINISH.
		if (this.mDecodeImageThread == null) {
			// The handler is built on the calling main thread, so its messages run there and may
			// touch views.
			this.mDecodeImageHandler = new DecodeImageHandler();
			this.mDecodeImageThread = new DecodeImageThread(path);
			this.mDecodeImageThread.start();
		}
	}

	/**
	 * Setting the text fires the text watcher, so map picks up the account and password; the
	 * repeat field is filled too so verifyAccount finds them equal.
	 */
	public void afterCreateNew(String name, String password) {
		mEtAccount.setText(name);
		mEtPass.setText(password);
		mEtPassAgain.setText(password);
	}

	public String getMapValue(String str) {
		return map.get("USERNAME");
	}

	private class DecodeImageThread extends Thread {
		/**
		 * Written on the worker thread and read by DecodeImageHandler only after the FINISH
		 * message, which orders the two.
		 */
		private Bitmap bmp;
		private String path;

		public DecodeImageThread(String path) {
			this.path = path;
		}

		public Bitmap getBmp() {
			return this.bmp;
		}

		/**
		 * Divides the dimensions by 3, then doubles the sample size while both still exceed the
		 * limits: 3000x2000 against 256x256 gives 1000x666, then 2 (500x333), then 4 (250 fits),
		 * so 4 is returned. Sizes within both limits give 1.
		 */
		public int calculateInSize(BitmapFactory.Options options, int reqWidth,
				int reqHeight) {
			int height = options.outHeight;
			int width = options.outWidth;
			int inSampleSize = 1;
			if ((height > reqHeight) || (width > reqWidth)) {
				height /= 3;
				width /= 3;

				while (width / inSampleSize > reqWidth
						&& height / inSampleSize > reqHeight) {
					inSampleSize *= 2;
				}
			}
			return inSampleSize;
		}

		@Override
		public void run() {
			Looper.prepare();
			mDecodeImageHandler.sendEmptyMessage(CreateNew.MESSAGE_DECODE_START);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight in options; no pixels are decoded.
			options.inJustDecodeBounds = true;
			bmp = BitmapFactory.decodeFile(path, options);

			final int REQ_WIDTH = 256;
			final int REQ_HEIGHT = 256;
			options.inSampleSize = calculateInSize(options, REQ_WIDTH,
					REQ_HEIGHT);

			options.inJustDecodeBounds = false;
			// RGB_565 with dithering takes two bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			bmp = BitmapFactory.decodeFile(path, options);
			// On a failed decode nothing is stored, but the finish message is still sent below.
			if (bmp != null) {
				String imgString = Base64.encodeToString(
						GuiUtils.BitmapToBytes(bmp), Base64.DEFAULT);
				SharePreferencesUtils.setValueToSharedPreferences(
						getActivity(), "TEMP_USER_PHOTO", imgString);
			}
			mDecodeImageHandler
					.sendEmptyMessage(CreateNew.MESSAGE_DECODE_FINISH);
			// The work is done; the loop returns at once and the thread ends.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	private class DecodeImageHandler extends Handler {
		/**
		 * Set from the host activity, which must be a MainActivity for the cast in the constructor
		 * to succeed.
		 */
		private MainActivity activity;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CreateNew.MESSAGE_DECODE_START:
				this.activity.showLoadingDlg();
				break;
			case CreateNew.MESSAGE_DECODE_FINISH:
				Bitmap bmp = mDecodeImageThread.getBmp();
				if (bmp != null)
					mIvPhoto.setImageBitmap(bmp);
				// Clearing both fields lets startDecodeImage run again on the next pick.
				mDecodeImageHandler = null;
				mDecodeImageThread = null;
				this.activity.hideLoadingDlg();
				break;
			}
		}

		public DecodeImageHandler() {
			this.activity = ((MainActivity) CreateNew.this.getActivity());
		}
	}

	private static class ChangeBirthDayHandler extends Handler {
		/**
		 * The weak reference keeps a queued message from holding the fragment; once it is gone the
		 * message is dropped.
		 */
		private final WeakReference<CreateNew> mFrag;

		public ChangeBirthDayHandler(CreateNew frag) {
			this.mFrag = new WeakReference<CreateNew>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			CreateNew frag = this.mFrag.get();
			if (frag == null)
				return;
			switch (msg.what) {
			case MESSAGE_CHANGE_BIRTHDAY:
				// The date comes from map, already updated by DatePickerFragment, rather than from
				// the message.
				int year_i = Integer.valueOf(frag.map.get("BIRTHDAY_YEAR"))
						.intValue();
				int month_i = Integer.valueOf(frag.map.get("BIRTHDAY_MONTH"))
						.intValue();
				int day_i = Integer.valueOf(frag.map.get("BIRTHDAY_DAY"))
						.intValue();
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year_i);
				calendar.set(Calendar.MONTH, month_i);
				calendar.set(Calendar.DATE, day_i);
				frag.mEtBirth.setText(DateUtils.getDateString(
						frag.getActivity(), frag.mLocale, calendar.getTime(),
						false, false));
				break;
			}
		}
	}

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		/**
		 * Both are set only by newInstance; the map is the caller's own instance, not a copy.
		 */
		private Handler mChangeDateHandler;
		private HashMap<String, String> mProfileMap;

		public static DatePickerFragment newInstance(
				Handler changeBirthdayHandler,
				HashMap<String, String> mapSendout) {
			DatePickerFragment fragment = new DatePickerFragment();

			fragment.mChangeDateHandler = changeBirthdayHandler;
			fragment.mProfileMap = mapSendout;
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The map's month is zero-based, the same as DatePickerDialog expects, so the values
			// pass through unchanged.
			int year_i = Integer.valueOf(mProfileMap.get("BIRTHDAY_YEAR"))
					.intValue();
			int month_i = Integer.valueOf(mProfileMap.get("BIRTHDAY_MONTH"))
					.intValue();
			int day_i = Integer.valueOf(mProfileMap.get("BIRTHDAY_DAY"))
					.intValue();

			return new DatePickerDialog(getActivity(), this, year_i, month_i,
					day_i);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writes straight into the shared map before messaging, so the handler reads the new
			// date.
			mProfileMap.put("BIRTHDAY_YEAR", String.valueOf(year));
			mProfileMap.put("BIRTHDAY_MONTH", String.valueOf(monthOfYear));
			mProfileMap.put("BIRTHDAY_DAY", String.valueOf(dayOfMonth));

			mChangeDateHandler.sendEmptyMessage(MESSAGE_CHANGE_BIRTHDAY);
		}
	}
}

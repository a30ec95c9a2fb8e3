/*
 * Full-screen settings page whose three mutually exclusive switches choose TM_ALERT_MIN as "0",
 * "1" or "2". onCreateView opens the database and setting service, loads the stored value into map
 * and copies it into backupMap, and switch changes edit only map. Leaving by the back button, the
 * back key or a cancel compares the two maps. With no change it reports straight to the listener;
 * otherwise a Yes/No/Cancel prompt asks whether to save. Yes writes the value both to shared
 * preferences and, through SettingService, to the database before the listener's onResult receives
 * this fragment.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.util.HashMap;

public class SettingAlert extends FullScreenDialogFragmentBase {
	private ImageButton mBack;
	private Switch mSw1;
	private Switch mSw2;
	private Switch mSw3;
	private SettingService mSettingService;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private HashMap<String, String> map;
	private HashMap<String, String> backupMap;
	/**
	 * Kept so onStop can dismiss the save prompt; it is null when no prompt has been shown or
	 * after onStop cleared it.
	 */
	private AlertDialog alertDialog;
	private OnSettingFragmentListener mHandler;
	/**
	 * True while the save prompt is open; every prompt button, and onStop when it dismisses the
	 * prompt, set it back to false.
	 */
	public boolean mAfterShowAlertDialogFlag;
	private boolean mIsDemo;

	public static SettingAlert newInstance(OnSettingFragmentListener handler) {

		SettingAlert setting = new SettingAlert();
		setting.mHandler = handler;
		return setting;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system after a restore, the handler newInstance set is gone;
		// the dialog is closed instead of crashing on its first callback.
		if (mHandler == null) {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.setting_alert, container, false);
		// initValue runs after setListeners, so checking the stored switch fires the listener,
		// which makes that switch unclickable; map already exists by then, so the listener's put
		// succeeds.
		setInstance();
		findViews(root);
		setListeners();
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Reacts on the key-up (any action other than down), so one press runs
				// onBackPressed once; returning true stops the dialog's default back handling,
				// which would cancel it.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() != KeyEvent.ACTION_DOWN)) {
					mBackOnClickListener.onClick(mBack);
					return true;
				}
				return false;
			}
		});
		// backupData must follow initValue: the backup copies map as loaded, so isModify reports
		// no change until a switch alters map.
		initValue();
		backupData();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		WindowManager.LayoutParams wmlp = getDialog().getWindow()
				.getAttributes();
		// Set here because the dialog window exists by onActivityCreated.
		wmlp.windowAnimations = R.style.SettingDialogAnimation;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The open prompt is dismissed and forgotten only while ImportActivity.sOnResume is true;
		// otherwise it stays across the stop.
		if (ImportActivity.sOnResume) {
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
				mAfterShowAlertDialogFlag = false;
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling is sent through the back button, so it follows the same save-or-report path
		// as a back press.
		mBack.performClick();
	}

	public void onBackPressed() {
		// when setting value modified, ask whether to save; otherwise,
		// return to previous page;
		if (isModify()) {
			showAlertDialog(getString(R.string.saveandleave));
		} else {
			afterShowAlertDialog(R.string.no);
		}
	}

	private void setInstance() {
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		// DEMO_MODE defaults to false and passes through its string form; Boolean.valueOf gives
		// true only for "true", ignoring case.
		String demo = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString();
		mIsDemo = Boolean.valueOf(demo);
		mSettingService = SettingService.newInstance(mDb, mIsDemo);
	}

	private void findViews(View v) {
		mBack = (ImageButton) v.findViewById(R.id.btn_back);
		mSw1 = (Switch) v.findViewById(R.id.sw_1);
		mSw2 = (Switch) v.findViewById(R.id.sw_2);
		mSw3 = (Switch) v.findViewById(R.id.sw_3);
	}

	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	/**
	 * Behaves like a radio group. Only a switch turning on is handled: it becomes unclickable so
	 * it cannot be tapped off, and the other two are unchecked and made clickable. Their
	 * unchecking calls back here with isChecked false, which is ignored. Example: tapping sw_3
	 * while sw_1 is on puts "2" in map, turns sw_1 off and locks sw_3.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				switch (buttonView.getId()) {
				case R.id.sw_1:
					mSw1.setClickable(false);
					mSw1.setChecked(true);
					mSw2.setClickable(true);
					mSw2.setChecked(false);
					mSw3.setClickable(true);
					mSw3.setChecked(false);
					// Only the pending map changes here; nothing is stored until saveValue.
					map.put("TM_ALERT_MIN", "0");
					break;
				case R.id.sw_2:
					mSw2.setClickable(false);
					mSw2.setChecked(true);
					mSw1.setClickable(true);
					mSw1.setChecked(false);
					mSw3.setClickable(true);
					mSw3.setChecked(false);
					map.put("TM_ALERT_MIN", "1");
					break;
				case R.id.sw_3:
					mSw3.setClickable(false);
					mSw3.setChecked(true);
					mSw1.setClickable(true);
					mSw1.setChecked(false);
					mSw2.setClickable(true);
					mSw2.setChecked(false);
					map.put("TM_ALERT_MIN", "2");
					break;
				default:
					break;
				}
			}
		}
	};

	private void setListeners() {
		mBack.setOnClickListener(mBackOnClickListener);
		mSw1.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mSw2.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mSw3.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	private void initValue() {

		map = new HashMap<String, String>();
		// A missing preference defaults to "0"; the value is kept as a string so it compares
		// directly with backupMap.
		map.put("TM_ALERT_MIN", String.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "TM_ALERT_MIN",
						"0")));
		// A non-numeric stored value makes Integer.valueOf throw; a number outside 0–2 checks no
		// switch while map still holds it.
		switch (Integer.valueOf(map.get("TM_ALERT_MIN"))) {
		case 0:
			mSw1.setChecked(true);
			break;
		case 1:
			mSw2.setChecked(true);
			break;
		case 2:
			mSw3.setChecked(true);
			break;
		}
	}

	private void backupData() {
		if (map != null) {
			// A fresh map, so later puts into map leave the backup unchanged.
			backupMap = new HashMap<String, String>();
			backupMap.put("TM_ALERT_MIN", map.get("TM_ALERT_MIN"));
		} else
			backupMap = null;
	}

	public boolean isModify() {
		if (map != null) {
			// Needs backupData to have run after map was built; when map is null, a non-null
			// backup alone counts as a change.
			if (!(backupMap.get("TM_ALERT_MIN").equals(map.get("TM_ALERT_MIN"))))
				return true;
		} else {
			if (backupMap != null)
				return true;
		}
		return false;
	}

	private void saveValue() {
		// save into sharePreference
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"TM_ALERT_MIN", map.get("TM_ALERT_MIN"));
		// Refreshes the backup so a later isModify treats the saved value as unchanged.
		backupData();
		// save into db
		HashMap<String, String> settingMap = new HashMap<String, String>();
		// Sent to the database under the same key as the preference.
		settingMap.put("TM_ALERT_MIN", this.map.get("TM_ALERT_MIN").toString());
		mSettingService.updateSettingConfig(settingMap);

	}

	// ask for action change but weren't saved
	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.setting_title)
				.setMessage(message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// saveValue already refreshes the backup, so the backupData that
								// follows repeats that copy.
								saveValue();
								backupData();
								afterShowAlertDialog(R.string.yes);
								mAfterShowAlertDialogFlag = false;
							}
						});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the prompt; the page stays open with the pending
						// choice in map.
						mAfterShowAlertDialogFlag = false;
					}
				});
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No stores nothing but copies the pending value into the backup, making it the
				// new baseline before reporting.
				backupData();
				afterShowAlertDialog(R.string.no);
				mAfterShowAlertDialogFlag = false;
			}
		});
		// Set before show, which builds and displays the prompt and returns it for onStop to
		// dismiss.
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	private void afterShowAlertDialog(int mode) {
		// mode is not read: yes and no produce the same onResult call. mHandler is set through
		// newInstance; onCreate closes an instance recreated without it.
		mHandler.onResult(this);
	}

}

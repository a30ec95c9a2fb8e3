/*
 * Reuses the setting_alert layout as a two-switch on/off page for demo mode, hiding the third row
 * and relabelling the first two. The DEMO_MODE preference is read into map as "1" or "0" and
 * copied into backupMap, and switch changes edit only map. Leaving by back, the back key or a
 * cancel reports to the listener when nothing changed, and otherwise opens a Yes/No/Cancel prompt.
 * Yes writes the choice back to preferences as a boolean. modifyDemoMode is set when isModify
 * finds a change and is cleared only by the No answer.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.util.HashMap;

public class SettingDemo extends FullScreenDialogFragmentBase {
	private ImageButton mBack;
	private TextView mTvTitle;
	private Switch mSw1;
	private Switch mSw2;
	private TextView mTv1;
	private TextView mTv2;
	private RelativeLayout mRl3;
	private HashMap<String, String> map;
	private HashMap<String, String> backupMap;
	private AlertDialog alertDialog;
	private OnSettingFragmentListener mHandler;
	public boolean mAfterShowAlertDialogFlag;
	/**
	 * Public flag: isModify sets it to true on a change, and only the No button sets it back, so
	 * Yes leaves it true.
	 */
	public boolean modifyDemoMode;
	private boolean mIsDemo;

	public static SettingDemo newInstance(OnSettingFragmentListener handler) {

		SettingDemo setting = new SettingDemo();
		setting.mHandler = handler;
		return setting;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.setting_alert, container, false);
		setInstance();
		findViews(root);
		setListeners();
		// Hides the third row so only the on and off switches remain.
		mRl3.setVisibility(View.GONE);
		// sw_1 stands for on ("1") and sw_2 for off ("0").
		mTv1.setText(R.string.on);
		mTv2.setText(R.string.off);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() != KeyEvent.ACTION_DOWN)) {
					mBackOnClickListener.onClick(mBack);
					return true;
				}
				return false;
			}
		});
		// initValue runs after setListeners, so the initial check fires the listener and locks the
		// checked switch; backupData then records the loaded value as the baseline.
		initValue();
		backupData();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		WindowManager.LayoutParams wmlp = getDialog().getWindow()
				.getAttributes();
		wmlp.windowAnimations = R.style.SettingDialogAnimation;
	}

	@Override
	public void onStop() {
		super.onStop();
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
		String demo = SharePreferencesUtils.getValueFromSharedPreferences(
				getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString();
		mIsDemo = Boolean.valueOf(demo);
	}

	private void findViews(View v) {
		mTvTitle = (TextView) v.findViewById(R.id.tv_title);
		mBack = (ImageButton) v.findViewById(R.id.btn_back);
		mSw1 = (Switch) v.findViewById(R.id.sw_1);
		mSw2 = (Switch) v.findViewById(R.id.sw_2);
		mTv1 = (TextView) v.findViewById(R.id.tv_1);
		mTv2 = (TextView) v.findViewById(R.id.tv_2);
		mRl3 = (RelativeLayout) v.findViewById(R.id.rl_3);
	}

	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	/**
	 * Only a switch turning on is handled. Example: tapping sw_2 while sw_1 is on puts "0" in map,
	 * unchecks sw_1 and makes sw_2 unclickable, and the resulting unchecked callback is ignored.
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
					map.put("DEMO_MODE", "1");
					break;
				case R.id.sw_2:
					mSw2.setClickable(false);
					mSw2.setChecked(true);
					mSw1.setClickable(true);
					mSw1.setChecked(false);
					map.put("DEMO_MODE", "0");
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
	}

	private void initValue() {
		mTvTitle.setText(R.string.demo_mode);
		map = new HashMap<String, String>();
		// map holds the string "1" or "0" while the preference holds a boolean; saveValue converts
		// it back.
		map.put("DEMO_MODE", mIsDemo ? "1" : "0");
		if (mIsDemo) {
			mSw1.setChecked(true);
		} else {
			mSw2.setChecked(true);
		}

	}

	private void backupData() {
		if (map != null) {
			backupMap = new HashMap<String, String>();
			backupMap.put("DEMO_MODE", map.get("DEMO_MODE"));
		} else
			backupMap = null;
	}

	public boolean isModify() {
		if (map != null) {
			// Besides answering, this records the change in modifyDemoMode; a call that finds no
			// change leaves the flag as it was.
			if (!(backupMap.get("DEMO_MODE").equals(map.get("DEMO_MODE")))) {
				modifyDemoMode = true;
				return true;
			}
		} else {
			if (backupMap != null)
				return true;
		}
		return false;
	}

	private void saveValue() {
		// save into sharePreference
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
				"DEMO_MODE", map.get("DEMO_MODE").equals("1"));
		backupData();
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
						mAfterShowAlertDialogFlag = false;
					}
				});
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No discards nothing from map but copies it into the backup without saving, and
				// it is the one place that clears modifyDemoMode.
				modifyDemoMode = false;
				backupData();
				afterShowAlertDialog(R.string.no);
				mAfterShowAlertDialogFlag = false;
			}
		});
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	private void afterShowAlertDialog(int mode) {
		// mode is not read; Yes and No end in the same onResult call and differ only in what they
		// did beforehand.
		mHandler.onResult(this);
	}

}

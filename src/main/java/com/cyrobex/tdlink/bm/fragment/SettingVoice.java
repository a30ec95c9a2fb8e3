/*
 * Shows a full-screen settings dialog for choosing a notification sound, stored under the
 * RINGTONE_URL key. When the view is built it opens the database, reads the demo flag and the
 * saved sound into map, shows that sound's title on the button, and copies map into backupMap.
 * Tapping either sound button calls GuiUtils.getRingtone, and updateRingTonePath changes map and
 * the button text only. Leaving through the back button, the back key or a cancel compares map
 * with backupMap. On a difference it asks whether to save: Yes writes shared preferences and the
 * database through SettingService, No drops the change, and Cancel keeps the dialog open; either
 * way out ends in mHandler.onResult.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.util.HashMap;

public class SettingVoice extends FullScreenDialogFragmentBase {
	private OnSettingFragmentListener mHandler;
	// db
	private DbHelper mDbHelper;
	/**
	 * Opened by setInstance and handed to SettingService, which does the database writes in
	 * saveValue.
	 */
	private SQLiteDatabase mDb;
	// View
	private ImageButton mBack;
	private Button mBtnVoice;
	private Button mBtnVoice2;
	/**
	 * Read from the DEMO_MODE preference and passed to SettingService.newInstance.
	 */
	private boolean mIsDemo;
	// Backup Data
	private HashMap<String, String> map;
	/**
	 * Holds the value as last loaded or saved; map holds the value being edited, and isModify
	 * compares the two.
	 */
	private HashMap<String, String> backupMap;
	// DB
	private SettingService mSettingService;

	// Alertdialog
	private AlertDialog alertDialog;
	/**
	 * Set true just before the save alert is shown and set back to false by each of its three
	 * buttons and by onStop when it closes the alert.
	 */
	public boolean mAfterShowAlertDialogFlag;

	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * The handler is kept only in a field, not in the arguments Bundle, which is why onCreate
	 * checks for it.
	 */
	public static SettingVoice newInstance(OnSettingFragmentListener handler) {
		SettingVoice myFragment = new SettingVoice();
		myFragment.mHandler = handler;
		return myFragment;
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
		View view = inflater.inflate(R.layout.setting_voice, container, false);
		// findViews must run before initValue, which writes to mBtnVoice. backupData runs after
		// initValue, so backupMap starts equal to map and isModify is false until the user picks a
		// sound.
		setInstance();
		findViews(view);
		setListeners();
		// Control Back Key
		getDialog().setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    // Reacts on the key-up event only, so one press runs the back handling once; the
			    // down event returns false and is not consumed.
			    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
			        mBackOnClickListener.onClick(mBack);
			        return true;
			    }
			    return false;
			}
		});

		initValue();
		backupData();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		// The animation style is set on the dialog window here, once the dialog exists.
		dialog.getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes a save alert that is still open and clears its flag, so no stale alert is left
		// when the dialog is stopped.
		if (ImportActivity.sOnResume && alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
			mAfterShowAlertDialogFlag =  false;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// treat cancel like the back button
		mBack.performClick();
	}

	public void onBackPressed() {
		// Example: the saved value is "" and the user picks a sound, so map differs from backupMap
		// and the alert appears. With no change, the handler is notified straight away, as if No
		// were chosen.
		if (isModify()) {
			showAlertDialog(getString(R.string.saveandleave));
		} else {
			afterShowAlertDialog(R.string.no);
		}
	}



	// Set instances
	private void setInstance() {
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		// The stored value comes back as an object; toString and Boolean.valueOf turn it into a
		// boolean, and the default false gives "false".
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		mSettingService = SettingService.newInstance(mDb, mIsDemo);
	}

	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mBtnVoice = (Button) view.findViewById(R.id.btn_voice);
		mBtnVoice2 = (Button) view.findViewById(R.id.btn_voice2);
	}

	private void setListeners() {
		mBack.setOnClickListener(mBackOnClickListener);
		mBtnVoice.setOnClickListener(mOnClickListener);
		mBtnVoice2.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_voice:
			case R.id.btn_voice2:
				// Both buttons start the same picker; only mBtnVoice shows the chosen title.
				GuiUtils.getRingtone(getActivity());
				break;
			}
		}
	};

	// for shared preferences manager
	private void initValue() {


	 	// 1. Ringtone
		String path = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "RINGTONE_URL", "").toString();
		// A new map is built on each call, holding the sound path, or "" when none was saved.
		map = new HashMap<String, String>();
		map.put("RINGTONE_URL", path);
		// An empty path means no sound, and the button keeps its layout text.
		if(!TextUtils.isEmpty(path)){
			Uri uri = Uri.parse(path);
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
			// A sound that can no longer be loaded gives no ringtone; the button keeps its text.
			if (ringtone != null)
				mBtnVoice.setText(ringtone.getTitle(getActivity()));
		}
	}

	// Backup the data when saved
	private void backupData() {
		// Copies the string value, not the map, so later map.put calls leave the backup unchanged.
		if(map != null){
			backupMap = new HashMap<String, String>();
			backupMap.put("RINGTONE_URL", map.get("RINGTONE_URL"));
		}else{
			backupMap = null;
		}

	}

	// is modified?
	public boolean isModify() {
		if (map != null) {
			// Compared with equals, so "" against "" counts as unchanged, and reselecting the
			// saved sound counts as unchanged too.
			if (!backupMap.get("RINGTONE_URL").equals(map.get("RINGTONE_URL"))) {
				return true;
			}

		} else  {
			// A null map with a non-null backup counts as modified; both null counts as unchanged.
			if (backupMap != null) {
				return true;
			}
		}
		return false;
	}

	// save
	private void saveValue() {
		// shared preferneces
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "RINGTONE_URL", map.get("RINGTONE_URL"));

		// backup data
		backupData();

		// Save to the DB
		HashMap<String, String> map_trans = new HashMap<String, String>();
		// Only RINGTONE_URL goes into the map given to updateSettingConfig.
		map_trans.put("RINGTONE_URL", map.get("RINGTONE_URL"));

		mSettingService.updateSettingConfig(map_trans);
	}


	/**
	 * Update the path of new ringtone.
	 * Only save in UI and fragment.
	 * Should call saveValue() to save in local
	 * 		sharepreference and DB
	 *
	 * @param uri the chosen ringtone, or null for none
	 */
	public void updateRingTonePath(Uri uri){

		// Clearing stores "", which initValue reads as no sound the next time the dialog opens.
		if(uri == null){
			mBtnVoice.setText("");
			map.put("RINGTONE_URL", "");
		}else{
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
			String title = ringtone.getTitle(getActivity());
			mBtnVoice.setText(title);
			// The Uri is stored as its string form, and initValue turns it back with Uri.parse.
			map.put("RINGTONE_URL", uri.toString());
		}


	}

	/**
	 * Yes saves and leaves, No resets the backup and leaves without saving, and Cancel only clears
	 * the flag, so the settings dialog stays open.
	 */
	private void showAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAfterShowAlertDialogFlag = false;
			}
		});
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				backupData();
				afterShowAlertDialog(R.string.no);
				mAfterShowAlertDialogFlag = false;
			}
		});
		// The flag is raised before show, so it is already true while the alert is on screen.
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}


	/**
	 * @param nChosen
	 *            string resource of the chosen answer; the handler is
	 *            notified either way
	 */
	private void afterShowAlertDialog(int nChosen) {

		// mHandler must be non-null here; onCreate dismisses instances recreated without one.
		mHandler.onResult(this);
	}
}

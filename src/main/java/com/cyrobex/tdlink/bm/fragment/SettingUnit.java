/*
 * Full-screen dialog that picks the temperature unit with two switches acting as a radio pair,
 * reusing the alert settings layout with its third row hidden. The stored TM_UNIT preference ("0"
 * or "1") is loaded into map and copied into backupMap. Switch changes rewrite map, and on back or
 * cancel isModify decides whether to ask about saving or hand the fragment straight to the
 * listener. Saving writes the preference and the SettingService config, and modifyUnit tells the
 * listener the unit differed from the baseline.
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.util.HashMap;

public class SettingUnit extends FullScreenDialogFragmentBase {

    private OnSettingFragmentListener mHandler;

    private SettingService mSettingService;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Working TM_UNIT value: "0" when the first switch is on, "1" when the second is.
     */
    private HashMap<String, String> map;
    /**
     * Baseline TM_UNIT taken when the view is built and after each save.
     */
    private HashMap<String, String> backupMap;

    // 定義元件
    private ImageButton mBack;
    private TextView mTvTitle, mTv1, mTv2;
    private RelativeLayout mRl3;
    private Switch mSw1, mSw2;

    // 宣告變數
    private boolean mIsDemo;
    /**
     * Set by isModify when TM_UNIT differs from the baseline and cleared when the user discards;
     * the listener can read it after the dialog closes.
     */
    public boolean modifyUnit;
    private AlertDialog alertDialog;
    public boolean mAfterShowAlertDialogFlag;

    public static SettingUnit newInstance(OnSettingFragmentListener handler) {
        SettingUnit fragment = new SettingUnit();
        fragment.mHandler = handler;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.setting_alert, container, false);

        setInstance();
        findViews(root);
        setListeners();

        // The shared layout has three rows; only the first two are used here, labelled as the two
        // unit choices.
        mRl3.setVisibility(View.GONE);
        mTv1.setText(R.string.tm_unit);
        mTv2.setText(R.string.tm_unit2);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of the back key runs the back flow; the down event returns
                // false and passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    mBackOnClickListener.onClick(mBack);
                    return true;
                } else {
                    return false; // pass on to be processed as defined
                }
            }
        });

        // initValue must run after setListeners, because checking a switch fires the listener that
        // writes TM_UNIT and sets clickability.
        initValue();
        backupData();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the fragment resumes with ImportActivity.sOnResume set, a pending save prompt is
        // dropped and its flag cleared.
        if (ImportActivity.sOnResume) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
                mAfterShowAlertDialogFlag = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The same dismissal runs on stop, so the prompt does not survive either transition while
        // that flag is set.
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
        // Cancelling routes through the back button, so a changed unit still gets the save prompt.
        mBack.performClick();
    }

    // setBackButton
    private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    public void onBackPressed() {

        // A changed unit asks save, leave or cancel; an unchanged one closes through the listener
        // at once.
        if (isModify()) {
            showAlertDialog(getString(R.string.saveandleave));
        } else {
            afterShowAlertDialog(R.string.no);
        }
    }

    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper((this.getActivity()));
        mDb = mDbHelper.openDb();

        // Any preference value other than "true" (ignoring case) means not demo.
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getActivity(), "DEMO_MODE", Boolean.FALSE).toString());

        mSettingService = SettingService.newInstance(mDb, mIsDemo);
    }

    private void findViews(View view) {
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mBack = (ImageButton) view.findViewById(R.id.btn_back);
        mSw1 = (Switch) view.findViewById(R.id.sw_1);
        mSw2 = (Switch) view.findViewById(R.id.sw_2);
        mTv1 = (TextView) view.findViewById(R.id.tv_1);
        mTv2 = (TextView) view.findViewById(R.id.tv_2);
        mRl3 = (RelativeLayout) view.findViewById(R.id.rl_3);
    }

    private void setListeners() {
        mBack.setOnClickListener(mBackOnClickListener);

        mSw1.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSw2.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking events are ignored; the switch being checked locks itself and unlocks and
            // clears the other. That uncheck fires this listener again with false and does
            // nothing, so exactly one switch stays on.
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.sw_1:
                        mSw1.setClickable(false);
                        // The checked switch is made unclickable, so tapping it cannot turn it off
                        // and leave no unit selected.
                        mSw1.setChecked(true);

                        mSw2.setClickable(true);
                        mSw2.setChecked(false);

                        map.put("TM_UNIT", "0");
                        break;

                    case R.id.sw_2:
                        mSw2.setClickable(false);
                        mSw2.setChecked(true);

                        mSw1.setClickable(true);
                        mSw1.setChecked(false);

                        map.put("TM_UNIT", "1");
                        break;

                }
            }
        }
    };

    private void initValue() {
        mTvTitle.setText(R.string.setting_unit);

        map = new HashMap<String, String>();
        // Defaults to "0" when the preference is absent.
        map.put("TM_UNIT", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getActivity(), "TM_UNIT", "0")));

        // Any stored value other than "1", including unexpected ones, selects the first switch.
        // map must already exist here because checking a switch writes to it.
        if (!map.get("TM_UNIT").equals("1")) {
            mSw1.setChecked(true);
        } else {
            mSw2.setChecked(true);
        }
    }

    private void backupData() {
        if (map != null) {
            backupMap = new HashMap<String, String>();
            backupMap.put("TM_UNIT", map.get("TM_UNIT"));
        } else {
            backupMap = null;
        }
    }

    public boolean isModify() {
        if (map != null) {
            // backupMap is non-null here, because backupData copies it after initValue creates
            // map.
            if (!backupMap.get("TM_UNIT").equals(map.get("TM_UNIT"))) {
                modifyUnit = true;
                return true;
            }
        } else {
            if (backupMap != null) {
                return true;
            }
        }
        return false;
    }

    private void saveValue() {

        // The preference stores TM_UNIT as a string, and backupData then makes it the new
        // baseline.
        SharePreferencesUtils.setValueToSharedPreferences(this.getActivity(), "TM_UNIT", map.get("TM_UNIT"));

        backupData();

        HashMap settings = new HashMap<>();
        // The service receives the unit string under the same key as the preference.
        settings.put("TM_UNIT", map.get("TM_UNIT").toString());
        mSettingService.updateSettingConfig(settings);
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.setting_title).setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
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
            public void onClick(DialogInterface dialog, int id) {
                modifyUnit = false;

                backupData();

                afterShowAlertDialog(R.string.no);
                mAfterShowAlertDialogFlag = false;
            }
        });
        // The flag is raised and the dialog kept, so onResume and onStop can dismiss it and reset
        // the flag.
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    private void afterShowAlertDialog(int buttonId) {
        // The listener receives this fragment and can read modifyUnit to decide whether the unit
        // changed.
        mHandler.onResult(this);
    }
}

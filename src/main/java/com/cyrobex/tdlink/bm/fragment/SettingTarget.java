/*
 * Full-screen dialog for editing a low/high temperature target pair. Stored targets are read from
 * shared preferences into map, shown on two wheel buttons (converted to Fahrenheit when that unit
 * is set) and copied into backupMap as the baseline. Each picker result rewrites both map entries.
 * On back, cancel or the back key, isModify compares map with backupMap and either asks whether to
 * save or hands the fragment straight to the listener. Saving writes the preferences, refreshes
 * the baseline and pushes the values through SettingService.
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
import android.widget.ImageButton;

import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.MathUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.widget.actionsheet.TMWheelButton;

import java.util.HashMap;

public class SettingTarget extends FullScreenDialogFragmentBase {

    private MainActivity mActivity;
    private OnSettingFragmentListener mHandler;

    private SettingService mSettingService;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Working values for TM_TARGET_LOW and TM_TARGET_HIGH as strings, kept on the same scale as
     * the stored preferences, never in displayed Fahrenheit.
     */
    private HashMap<String, String> map;
    /**
     * Baseline copy of map taken when the view is built and after each save; isModify compares
     * against it.
     */
    private HashMap<String, String> backupMap;

    // 定義元件
    private ImageButton mBack;
    private TMWheelButton mWbTmMin, mWbTmMax;

    // 宣告變數
    private boolean mIsDemo;
    private TDLinkEnum.TemperatureUnit mTmUnit;
    /**
     * Set only by saveValue when a saved target differs numerically from the baseline; it is not
     * reset here, so the listener can read it after the dialog closes.
     */
    public boolean mChangedTarget;
    private AlertDialog alertDialog;
    /**
     * True while the save prompt is showing; every prompt button and the dismissal in onStop clear
     * it.
     */
    public boolean mAfterShowAlertDialogFlag;

    /**
     * The listener is kept in a field, and afterShowAlertDialog hands this fragment to it when the
     * dialog closes.
     */
    public static SettingTarget newInstance(OnSettingFragmentListener handler) {
        SettingTarget fragment = new SettingTarget();
        fragment.mHandler = handler;
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.setting_target, container, false);

        // setInstance must run before initValue, because it sets mActivity and mTmUnit, which
        // initValue reads; views must exist before setListeners attaches to them.
        setInstance();
        findViews(root);
        setListeners();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the non-down (release) event of the back key runs the back flow and is
                // consumed; the down event returns false and passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    mBackOnClickListener.onClick(mBack);
                    return true;
                } else {
                    return false; // pass on to be processed as defined
                }
            }
        });

        // The baseline is copied right after loading, so map and backupMap match and isModify
        // starts out false.
        initValue();
        backupData();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applied here, after the dialog window exists, so the open and close animation uses the
        // settings style.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any picker dialog still open from either wheel button is closed when the fragment stops.
        if (mWbTmMin != null && mWbTmMin.isShown()) {
            mWbTmMin.DismissDialog();
        }
        if (mWbTmMax != null && mWbTmMax.isShown()) {
            mWbTmMax.DismissDialog();
        }

        // The pending save prompt is dropped only when ImportActivity.sOnResume is set; otherwise
        // it stays up across the stop.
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
        // Cancelling the dialog goes through the back button, so unsaved changes still get the
        // save prompt.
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

        // Changed values ask save, leave or cancel; unchanged values close at once through the
        // listener.
        if (isModify()) {
            showAlertDialog(getString(R.string.saveandleave));
        } else {
            afterShowAlertDialog(R.string.no);
        }
    }

    private void setInstance() {
        mActivity = ((MainActivity) this.getActivity());
        mDbHelper = DbHelper.getDbHelper(mActivity);
        mDb = mDbHelper.openDb();

        // The preference value is read as an object, turned to text and parsed, so anything other
        // than "true" (ignoring case) means not demo.
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.FALSE).toString());

        mSettingService = SettingService.newInstance(mDb, mIsDemo);

        // Read once per view creation; display formats and conversions below all follow this
        // value.
        mTmUnit = MedicalRecordUtils.getTMUnitSetting(mActivity);
    }

    private void findViews(View view) {
        mBack = (ImageButton) view.findViewById(R.id.btn_back);
        mWbTmMin = (TMWheelButton) view.findViewById(R.id.wb_tm_min);
        mWbTmMax = (TMWheelButton) view.findViewById(R.id.wb_tm_max);
    }

    private void setListeners() {
        mBack.setOnClickListener(mBackOnClickListener);

        mWbTmMin.setOnResultListener(mTmResultListener);
        mWbTmMax.setOnResultListener(mTmResultListener);
    }

    /**
     * Shared by both wheel buttons; each handler treats the two as one pair.
     */
    private TMWheelButton.ResultListener mTmResultListener = new TMWheelButton.ResultListener() {
        @Override
        public void onUpdateCurrentValue(TMWheelButton sender) {
            float min = 0;
            float max = 0;

            // Both ids fall into one branch, so opening either picker seeds it with the current
            // low and high texts together.
            switch (sender.getId()) {
                case R.id.wb_tm_max:
                case R.id.wb_tm_min:
                    min = (float) MathUtils.convertStringToValue(mWbTmMin.getText().toString());
                    max = (float) MathUtils.convertStringToValue(mWbTmMax.getText().toString());
                    break;
            }
            // If either text parses to zero or less, setCurrentValues is skipped, so the picker is
            // not seeded with an invalid pair.
            if (min > 0 && max > 0) {
                sender.setCurrentValues(min, max, (mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit) ? true : false);
            }
        }

        @Override
        public void onResult(TMWheelButton sender, float min, float max, int minFahrenheit, int maxFahrenheit) {
            // The result is ignored unless all four values are positive, leaving map and the texts
            // unchanged.
            if (sender != null && min > 0 && max > 0 && minFahrenheit > 0 && maxFahrenheit > 0) {

                String minText = MathUtils.convertValueToString(min, "#0.0");
                String maxText = MathUtils.convertValueToString(max, "#0.0");

                // Fahrenheit shows whole numbers from the integer values, while Celsius keeps one
                // decimal, for example 36.5 gives "36.5" and 98 gives "98".
                if (mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit) {
                    minText = MathUtils.convertValueToString(minFahrenheit, "###");
                    maxText = MathUtils.convertValueToString(maxFahrenheit, "###");
                }

                String key_tm1 = "";
                String key_tm2 = "";
                // Either sender writes both keys and both texts, so low and high always change as
                // a pair.
                switch (sender.getId()) {
                    case R.id.wb_tm_max:
                    case R.id.wb_tm_min:
                        key_tm1 = "TM_TARGET_LOW";
                        key_tm2 = "TM_TARGET_HIGH";
                        mWbTmMin.setText(minText);
                        mWbTmMax.setText(maxText);
                        break;
                }

                // The float min and max are stored, not the Fahrenheit integers, so map stays on
                // the scale that initValue reads and saveValue writes.
                map.put(key_tm1, String.valueOf(min));
                map.put(key_tm2, String.valueOf(max));
            }
        }
    };

    private void initValue() {
        map = new HashMap<String, String>();
        map.put("TM_TARGET_LOW", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW)));
        map.put("TM_TARGET_HIGH", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH)));

        // Float.valueOf throws NumberFormatException if a stored value does not parse as a number.
        float temperatureMin = Float.valueOf(map.get("TM_TARGET_LOW"));
        float temperatureMax = Float.valueOf(map.get("TM_TARGET_HIGH"));

        // Stored targets are treated as Celsius and converted for display only; map keeps the
        // unconverted strings.
        if (mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit) {
            temperatureMin = MedicalRecordUtils.convertCelsiusToFahrenheit(temperatureMin);
            temperatureMax = MedicalRecordUtils.convertCelsiusToFahrenheit(temperatureMax);
        }

        // Fahrenheit targets show as whole numbers and Celsius with one decimal.
        String formatMin = (mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit) ? "###" : "#0.0";
        String formatMax = (mTmUnit == TDLinkEnum.TemperatureUnit.Fahrenheit) ? "###" : "#0.0";

        mWbTmMin.setText(MathUtils.convertValueToString(temperatureMin, formatMin));
        mWbTmMax.setText(MathUtils.convertValueToString(temperatureMax, formatMax));
    }

    private void backupData() {
        if (map != null) {
            backupMap = new HashMap<String, String>();
            backupMap.put("TM_TARGET_HIGH", map.get("TM_TARGET_HIGH"));
            backupMap.put("TM_TARGET_LOW", map.get("TM_TARGET_LOW"));
        } else {
            backupMap = null;
        }
    }

    /**
     * The comparison is textual, so "36" and "36.0" count as a change; backupMap is non-null
     * whenever map is, because backupData copies it after initValue.
     */
    public boolean isModify() {
        if (map != null) {
            if (!backupMap.get("TM_TARGET_HIGH").equals(map.get("TM_TARGET_HIGH"))) {
                return true;
            }

            if (!backupMap.get("TM_TARGET_LOW").equals(map.get("TM_TARGET_LOW"))) {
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
        Float targetLow = Float.valueOf(map.get("TM_TARGET_LOW"));
        Float targetHigh = Float.valueOf(map.get("TM_TARGET_HIGH"));
        Float targetLowBackup = Float.valueOf(backupMap.get("TM_TARGET_LOW"));
        Float targetHighBackup = Float.valueOf(backupMap.get("TM_TARGET_HIGH"));

        // Numeric comparison, so a change in text format alone does not set mChangedTarget.
        if (targetLow.floatValue() != targetLowBackup.floatValue() || targetHigh.floatValue() != targetHighBackup.floatValue()) {
            mChangedTarget = true;
        }

        // Preferences get the parsed floats, and backupData then makes the saved values the new
        // baseline.
        SharePreferencesUtils.setValueToSharedPreferences(mActivity, "TM_TARGET_HIGH", Float.valueOf(map.get("TM_TARGET_HIGH")));
        SharePreferencesUtils.setValueToSharedPreferences(mActivity, "TM_TARGET_LOW", Float.valueOf(map.get("TM_TARGET_LOW")));

        backupData();

        // Raw map of Float values for both targets, handed to SettingService to update its stored
        // configuration.
        HashMap settings = new HashMap<>();
        settings.put("TM_TARGET_HIGH", Float.valueOf(map.get("TM_TARGET_HIGH")));
        settings.put("TM_TARGET_LOW", Float.valueOf(map.get("TM_TARGET_LOW").toString()));
        mSettingService.updateSettingConfig(settings);
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Yes saves and closes, No discards and closes, and Cancel only closes the prompt and
        // keeps this dialog open for more edits.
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
                backupData();

                afterShowAlertDialog(R.string.no);
                mAfterShowAlertDialogFlag = false;
            }
        });
        // The flag is raised before show and the dialog kept, so onStop can dismiss it and reset
        // the flag.
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    private void afterShowAlertDialog(int buttonId) {
        // The listener receives this fragment and can read its public fields, such as
        // mChangedTarget, to act on the result.
        mHandler.onResult(this);
    }
}

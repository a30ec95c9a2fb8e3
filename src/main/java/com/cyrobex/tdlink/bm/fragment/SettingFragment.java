/*
 * Shows the full-screen settings dialog. It is a column of rows and buttons, and every click on
 * them goes through one shared listener. That listener highlights the tapped row, disables all
 * controls for two seconds, and then opens a child dialog or runs a meter, export, log or reset
 * action. Child dialogs report back through a private listener, which copies their change flags
 * into the public modify fields and dismisses them. Closing the screen hands this fragment to the
 * handler given at creation, which can then read those flags. The back key goes to whichever child
 * dialog is visible, or else to the exit button, and a static counter coordinates the first-run
 * help dialog with the meter pairing dialog.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.CustomAlertOnClickListener;
import com.cyrobex.interfaces.OnSettingFragmentListener;
import com.cyrobex.tdlink.bm.AlertService;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.model.Setting;
import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.util.ShareUtils;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.util.Calendar;
import java.util.Locale;

public class SettingFragment extends FullScreenDialogFragmentBase {

    public static final String TAG = Setting.class.getSimpleName();
    /**
     * Shared by all instances. onCreateView shows help only when the value is 1 and moves it to 2,
     * the help finish callback sets it to 3, and a full reset returns it to 0, so help appears
     * once each time it is armed with 1.
     */
    public static int needShowHelp = 0;

    /**
     * Change flags for whoever receives this fragment through onResult on exit. Child dialog
     * results set them, and a full reset also sets modifyDemoMode.
     */
    public boolean modifyUnit, modifyDemoMode, mChangedTarget;
    private MainActivity activity;
    private OnSettingFragmentListener mHandler;
    /**
     * The last shown instance of each child dialog is kept, so the back key, onActivityResult and
     * the public forwarding methods can reach it. Each reference is replaced when a new dialog of
     * that kind is shown and is never set back to null.
     */
    private MeterPreferenceDialog meterDialog;
    private SettingUnit settingUnitDialog;
    private SettingTarget settingTargetDialog;
    private SettingAlert settingAlertDialog;
    private SettingVoice settingVoiceDialog;
    private SettingDemo settingDemoDialog;
    private SettingUpload settingUploadDialog;
    private DialogFragment helpDialog;
    private AlertDialog alertDialog;

    private ImageButton mIbExit;
    private RelativeLayout mRlPair, mRlUnit, mRlTarget, mRlAlert, mRlVoice, mRlExport, mRlUpload, mRlDemo;
    private TextView mTvCopyright,mTvNotice,mTvPrivacyPolicy;
    private LinearLayout mLlReset;
    private Button mBtnReset, mBtnLog, mBtnClearMeter, mBtnFMode;
    /**
     * The row currently drawn with the selected background, or null; it is cleared again right
     * after the click that set it.
     */
    private View mSelectedRl;
    public RecordFragment mParent;


    /**
     * Listener and parent are stored directly on the instance, not in arguments; a recreated
     * instance without them closes in onCreate.
     */
    public static SettingFragment newInstance(OnSettingFragmentListener listener, RecordFragment parent) {
        SettingFragment f = new SettingFragment();
        f.mHandler = listener;
        f.mParent = parent;
        return f;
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

    /**
     * Receives results from child dialogs. The exact-class checks mean a subclass of these dialogs
     * only gets dismissed, and a null fragment is ignored rather than dismissed.
     */
    private OnSettingFragmentListener mOnSettingListener = new OnSettingFragmentListener() {

        @Override
        public void onResult(DialogFragment fragment) {
            if (fragment != null) {
                if (fragment.getClass().equals(SettingUnit.class)) {

                    modifyUnit = ((SettingUnit) fragment).modifyUnit;
                } else if (fragment.getClass().equals(SettingTarget.class)) {

                    mChangedTarget = ((SettingTarget) fragment).mChangedTarget;
                } else if (fragment.getClass().equals(SettingDemo.class)) {

                    modifyDemoMode = ((SettingDemo) fragment).modifyDemoMode;
                } else if (fragment.getClass().equals(SettingUpload.class)) {


                    SettingUpload uploadFrag = (SettingUpload) fragment;


                    // The preference comes back as an Object and is parsed through toString, so
                    // any stored value other than "true" in any letter case counts as upload off.
                    boolean uploadEnable = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "AUTO_UPLOAD", false).toString());

                    if (uploadEnable) {

                        // A user change empties local records, reloads the paired meters, and
                        // clears the upload time, group, patient and ringtone preferences before
                        // sync starts below, so sync begins from empty state.
                        if (uploadFrag.changeUser) {

                            // Cleared first, so a later result from the same dialog instance does
                            // not wipe the data a second time.
                            uploadFrag.changeUser = false;

                            activity.resetRecord();

                            activity.initPairedMeter();

                            resetData();
                        }


                        activity.startSync();
                    } else {

                        activity.stopSync();
                    }
                }


                // Every non-null result is dismissed here, including one from a type none of the
                // checks above matched.
                fragment.dismiss();
            }
        }
    };

    /**
     * Despite the name, this changes only the enabled state, not visibility. The reset container
     * itself is left alone; only the buttons inside it are toggled.
     */
    private void setSubViewsVisible(boolean visible) {
        mIbExit.setEnabled(visible);
        mRlPair.setEnabled(visible);
        mRlUnit.setEnabled(visible);
        mRlTarget.setEnabled(visible);
        mRlAlert.setEnabled(visible);
        mRlVoice.setEnabled(visible);
        mRlExport.setEnabled(visible);
        mRlDemo.setEnabled(visible);
        mRlUpload.setEnabled(visible);
        mTvCopyright.setEnabled(visible);
        mTvNotice.setEnabled(visible);
        mTvPrivacyPolicy.setEnabled(visible);
        mBtnReset.setEnabled(visible);
        mBtnLog.setEnabled(visible);
        mBtnClearMeter.setEnabled(visible);
        mBtnFMode.setEnabled(visible);
    }

    /**
     * One handler serves every clickable view, and the view id picks the action. The highlight,
     * the lock-out and the re-enable steps around the switch apply to every click.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            // Only views whose exact class is RelativeLayout get highlighted, so the settings rows
            // do and the back button, texts and buttons do not. A previously selected row with a
            // different id is reset first.
            if (v.getClass().equals(RelativeLayout.class)) {
                if (mSelectedRl != null && mSelectedRl.getId() != v.getId())
                    mSelectedRl.setBackgroundResource(R.mipmap.sitting_block2);

                v.setBackgroundResource(R.mipmap.sitting_block2_selected);

                mSelectedRl = v;
            }


            // Every control is disabled before the action runs, so a quick second tap cannot start
            // a second dialog or meter command. The delayed post at the end enables them again
            // after 2000 ms, whatever the action did.
            setSubViewsVisible(false);

            switch (v.getId()) {
                case R.id.btn_back:
                    // Exit passes this fragment to the listener from newInstance, which is left to
                    // read the modify flags and close the dialog.
                    mHandler.onResult(SettingFragment.this);
                    break;
                case R.id.rl_pair:
                    ShowSettingMeterDialog("");
                    break;
                case R.id.rl_unit:
                    ShowSettingUnitDialog();
                    break;
                case R.id.rl_target:
                    ShowSettingTargetDialog();
                    break;
                case R.id.rl_alert:
                    ShowSettingAlertDialog();
                    break;
                case R.id.rl_voice:
                    ShowSettingVoiceDialog();
                    break;
                case R.id.rl_demo:
                    ShowSettingDemoDialog();
                    break;
                case R.id.rl_upload:
                    ShowSettingUploadDialog();
                    break;
                case R.id.rl_export:
                    // Export and log use the parent fragment's child manager, so this dialog must
                    // be shown as a child of another fragment; otherwise getParentFragment returns
                    // null and this line throws.
                    ShareUtils.ExportToCSV(activity, getParentFragment().getChildFragmentManager());
                    break;
                case R.id.btn_reset:
                    showAlertDialog(v, getString(R.string.setting_reset), true);
                    break;
                case R.id.btn_log:
                    ShareUtils.ExportLog(activity, getParentFragment().getChildFragmentManager());
                    break;
                case R.id.btn_clear_meter:
                    // Reports success only when a meter is measuring, the clear call returns true,
                    // and a recount reads zero. Any exception leaves ret false. For example, 42
                    // records cleared down to 0 shows "successful(42->0)", while a recount of 3
                    // shows "failed".
                    boolean ret = false;
                    int countBefore = 0, countAfter = 0;
                    try {
                        if (activity.mBtHandler.isMeasure()) {
                            AndroidBluetoothConnection con = activity.mBtHandler.getMeterCon();
                            countBefore = MeterManager.getMeterCount(con, PCLinkLibraryEnum.User.CurrentUser);

                            if (MeterManager.clearMeterData(con, PCLinkLibraryEnum.User.CurrentUser)) {
                                countAfter = MeterManager.getMeterCount(con, PCLinkLibraryEnum.User.CurrentUser);
                                ret = countAfter == 0;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    GuiUtils.showConfirmDialog(activity, true, getString(R.string.setting_title),
                            ret ? String.format("successful(%d->%d)", countBefore, countAfter) : "failed",
                            new CustomAlertOnClickListener() {
                                @Override
                                public void onClick(Dialog dialog, View w) {
                                    dialog.dismiss();
                                }
                            });
                    break;

                case R.id.btn_fmode:
                    // ret is the variable declared in the clear-meter case, since all switch cases
                    // share one scope; it is reset to false here.
                    ret = false;
                    try {
                        if (activity.mBtHandler.isMeasure()) {

                            AndroidBluetoothConnection con = activity.mBtHandler.getMeterCon();

                            // A result of -1 skips the factory reset, so ret stays false and
                            // "failed" is shown.
                            int intervalTime = activity.mBtHandler.setDefaultInterval();
                            if (intervalTime != -1) {
                                ret = MeterManager.factoryReset(con, intervalTime);
                            }
                        }
                    } catch (Exception e) {
                    }
                    GuiUtils.showConfirmDialog(activity, true, getString(R.string.setting_title), ret ? "successful" : "failed", new CustomAlertOnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View w) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.tv_copyright:
                    if (mLlReset.getVisibility() == View.VISIBLE)
                        mLlReset.setVisibility(View.INVISIBLE);
                    else {
                        mLlReset.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.tv_notice:
                    activity.mTmHelpHandler.showDialog(true);
                    break;
                case R.id.tv_privacy_policy:
                    // Opens the policy address in whatever activity handles VIEW for it;
                    // startActivity throws ActivityNotFoundException when no such activity exists.
                    Intent privacy = new Intent();
                    privacy.setAction("android.intent.action.VIEW");
                    Uri privacyPolicy = Uri.parse("https://app-vendor.example/privacy-policy-2/");
                    privacy.setData(privacyPolicy);
                    startActivity(privacy);
                    break;
            }

            // Posted to run after the current message, so the row stays highlighted only while
            // this click is handled and is reset as soon as the handler returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if ( mSelectedRl != null ) {
                        mSelectedRl.setBackgroundResource(R.mipmap.sitting_block2);
                        mSelectedRl = null;
                    }
                }
            });

            // Re-enables every control, including the pairing row that onCreateView may have
            // disabled when Bluetooth LE is missing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSubViewsVisible(true);
                }
            }, 2000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View myView = inflater.inflate(R.layout.setting, container, false);

        findViews(myView);

        setListeners();

        // With cancel turned off, neither back nor an outside touch closes the dialog by itself;
        // the key listener below supplies back handling instead.
        setCancelable(false);

        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {

                    // react on key release only
                    if ((event.getAction() != KeyEvent.ACTION_DOWN)) {

                        // The meter dialog is simply dismissed, while each settings dialog gets
                        // its own onBackPressed. When no child dialog is visible, the exit button
                        // is clicked, which takes the normal click path, lock-out included.
                        if (meterDialog != null && meterDialog.isVisible()) {

                            meterDialog.dismiss();
                            return true;
                        } else if (settingUnitDialog != null && settingUnitDialog.isVisible()) {

                            settingUnitDialog.onBackPressed();
                            return true;
                        } else if (settingTargetDialog != null && settingTargetDialog.isVisible()) {

                            settingTargetDialog.onBackPressed();
                            return true;
                        } else if (settingAlertDialog != null && settingAlertDialog.isVisible()) {

                            settingAlertDialog.onBackPressed();
                            return true;
                        } else if (settingVoiceDialog != null && settingVoiceDialog.isVisible()) {

                            settingVoiceDialog.onBackPressed();
                            return true;
                        } else if (settingDemoDialog != null && settingDemoDialog.isVisible()) {

                            settingDemoDialog.onBackPressed();
                            return true;
                        } else if (settingUploadDialog != null && settingUploadDialog.isVisible()) {

                            settingUploadDialog.onBackPressed();
                            return true;
                        } else {

                            mIbExit.performClick();
                            return true;
                        }
                    }
                }

                // Other keys and the back-key press itself are not consumed.
                return false;
            }
        });

        activity = (MainActivity) getActivity();

        mTvCopyright.setText(getCopyRightInformation());

        // Moving the counter to 2 before showing help means a later view creation will not show
        // help again.
        if (needShowHelp == 1) {
            needShowHelp = 2;
            showHelpDialog(activity, false);
        }

        // Without Bluetooth LE support the pairing row starts disabled.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mRlPair.setEnabled(false);
        }

        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Applies the SettingDialogAnimation style to this dialog window's enter and exit
        // animations.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }

    /**
     * Only the upload dialog receives activity results, and only once it has been shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (settingUploadDialog != null) {
            settingUploadDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A confirmation left open is closed when the fragment stops. The field is then cleared,
        // so a later stop does not dismiss it again.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (ImportActivity.sOnResume && meterDialog == null && settingUnitDialog == null && settingTargetDialog == null && settingAlertDialog == null && settingVoiceDialog == null) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();


        // Publishes the current paired meter count in a static field of AlertService each time the
        // screen pauses.
        AlertService.sMeterCount = MeterPreferenceDialog.getPairedDeviceCount(getContext());
    }

    private void findViews(View v) {
        mIbExit = v.findViewById(R.id.btn_back);
        mRlPair = v.findViewById(R.id.rl_pair);
        mRlUnit = v.findViewById(R.id.rl_unit);
        mRlTarget = v.findViewById(R.id.rl_target);
        mRlAlert = v.findViewById(R.id.rl_alert);
        mRlVoice = v.findViewById(R.id.rl_voice);
        mRlExport = v.findViewById(R.id.rl_export);
        mRlDemo = v.findViewById(R.id.rl_demo);
        mRlUpload = v.findViewById(R.id.rl_upload);
        mTvCopyright = v.findViewById(R.id.tv_copyright);
        mTvNotice = v.findViewById(R.id.tv_notice);
        mTvPrivacyPolicy = v.findViewById(R.id.tv_privacy_policy);
        mLlReset = v.findViewById(R.id.ll_reset);
        mBtnReset = v.findViewById(R.id.btn_reset);
        mBtnLog = v.findViewById(R.id.btn_log);
        mBtnClearMeter = v.findViewById(R.id.btn_clear_meter);
        mBtnFMode = v.findViewById(R.id.btn_fmode);
    }

    private void setListeners() {
        mIbExit.setOnClickListener(mOnClickListener);
        mRlPair.setOnClickListener(mOnClickListener);
        mRlUnit.setOnClickListener(mOnClickListener);
        mRlTarget.setOnClickListener(mOnClickListener);
        mRlAlert.setOnClickListener(mOnClickListener);
        mRlVoice.setOnClickListener(mOnClickListener);
        mRlExport.setOnClickListener(mOnClickListener);
        mRlDemo.setOnClickListener(mOnClickListener);
        mRlUpload.setOnClickListener(mOnClickListener);
        mTvCopyright.setOnClickListener(mOnClickListener);
        mTvNotice.setOnClickListener(mOnClickListener);
        mTvPrivacyPolicy.setOnClickListener(mOnClickListener);
        mLlReset.setOnClickListener(mOnClickListener);
        mBtnReset.setOnClickListener(mOnClickListener);
        mBtnLog.setOnClickListener(mOnClickListener);
        mBtnClearMeter.setOnClickListener(mOnClickListener);
        mBtnFMode.setOnClickListener(mOnClickListener);
    }

    /**
     * The ringtone picked elsewhere is passed on only when the voice dialog is visible; otherwise
     * it is dropped. The row highlight is cleared either way.
     */
    public void updateRingTonePath(Uri uri) {
        if (mSelectedRl != null) {
            mSelectedRl.setBackgroundResource(R.mipmap.sitting_block2);
            mSelectedRl = null;
        }

        if (settingVoiceDialog != null && settingVoiceDialog.isVisible()) {

            settingVoiceDialog.updateRingTonePath(uri);
        }
    }

    /**
     * Does nothing when the upload dialog has never been opened.
     */
    public void queryRecords() {

        if (settingUploadDialog != null) {
            settingUploadDialog.queryRecords();
        }
    }

    /**
     * Shown on this fragment's child manager, with this fragment passed as its owner along with
     * the given address.
     */
    public void ShowSettingMeterDialog(String addr) {
        meterDialog = MeterPreferenceDialog.newInstance(this, true, addr);
        meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
    }

    /**
     * Does nothing when the upload dialog has never been opened.
     */
    public void updateLastUploadedTime() {

        if (settingUploadDialog != null) {

            settingUploadDialog.updateLastUploadedTime();
        }
    }

    /**
     * Each call creates a new dialog and replaces the stored reference, so the back key and
     * forwarding always target the newest instance.
     */
    private void ShowSettingUnitDialog() {
        settingUnitDialog = SettingUnit.newInstance(mOnSettingListener);
        settingUnitDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_UNIT");
    }

    private void ShowSettingTargetDialog() {
        settingTargetDialog = SettingTarget.newInstance(mOnSettingListener);
        settingTargetDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_TARGET");
    }

    private void ShowSettingAlertDialog() {
        settingAlertDialog = SettingAlert.newInstance(mOnSettingListener);
        settingAlertDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_ALERT");
    }

    private void ShowSettingVoiceDialog() {
        settingVoiceDialog = SettingVoice.newInstance(mOnSettingListener);
        settingVoiceDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_VOICE");
    }

    private void ShowSettingDemoDialog() {
        settingDemoDialog = SettingDemo.newInstance(mOnSettingListener);
        settingDemoDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_DEMO");
    }

    private void ShowSettingUploadDialog() {
        settingUploadDialog = SettingUpload.newInstance(mOnSettingListener);
        settingUploadDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_UPLOAD");
    }

    /**
     * Always true when asked from the settings tab; otherwise true only while no meter is paired.
     * For example, two paired meters with bySettingTab false gives false, and zero gives true.
     */
    public static boolean needShowHelpDialog(MainActivity a, boolean bySettingTab) {
        boolean needed = true;

        if (!bySettingTab) {
            int count = MeterPreferenceDialog.getPairedDeviceCount(a);
            if (count > 0) {
                needed = false;
            }
        }

        return needed;
    }

    public void showHelpDialog(MainActivity a, boolean bySettingTab) {

        if (needShowHelpDialog(a, bySettingTab)) {
            // The confirmed flag is stored before either dialog is shown.
            SharePreferencesUtils.setValueToSharedPreferences(a, "HELP_DIALOG_CONFIRMED", true);
            // Outside the settings tab, the pairing dialog is opened on the activity's manager
            // together with the help dialog. The finish callback then calls afterOnStart on it, so
            // pairing continues once help closes.
            if (!bySettingTab) {
                meterDialog = MeterPreferenceDialog.newInstance(this, false, "");
                meterDialog.show(a.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
            }

            helpDialog = HelpDialogFragment.newInstance(new HelpDialogFragment.onFinishListener() {
                @Override
                public void onFinished() {
                    needShowHelp = 3;
                    if (meterDialog != null) {
                        meterDialog.afterOnStart();
                    }
                }
            }, R.layout.help_meter);

            // Shown on the activity's fragment manager, not this fragment's child manager, so it
            // does not depend on this dialog being attached.
            helpDialog.show(a.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    }


    /**
     * Permission results are forwarded to the pairing dialog if one has been created.
     */
    public void requestedPermission() {
        if (meterDialog != null) {
            meterDialog.requestedPermission();
        }
    }


    public void requestedCameraPermission() {
        if (meterDialog != null) {
            meterDialog.requestedCameraPermission();
        }
    }


    private String getCopyRightInformation() {

        Locale locale = activity.getResources().getConfiguration().locale;
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String copyRightInfo = String.format(getActivity().getString(R.string.copyright), year, getCurrentVersionName(), getCurrentVersionCode());

        return Html.fromHtml(copyRightInfo).toString();
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getCurrentVersionName() {

        PackageManager pm = activity.getPackageManager();

        String packageName = activity.getPackageName();

        String versionName = "";

        try {

            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * Returns -1 if the package lookup fails.
     */
    public int getCurrentVersionCode() {

        PackageManager pm = activity.getPackageManager();

        String packageName = activity.getPackageName();

        int code = -1;

        try {

            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return code;
    }

    /**
     * Clears the last upload time, group, patient and ringtone preferences. Both the reset action
     * and a user change in the upload dialog call this.
     */
    private void resetData() {

        SharePreferencesUtils.setValueToSharedPreferences(activity, "LAST_UPLOAD_TIME", 0L);
        SharePreferencesUtils.setValueToSharedPreferences(activity, "GROUP_ID", "");
        SharePreferencesUtils.setValueToSharedPreferences(activity, "PATIENT_ID", "");
        SharePreferencesUtils.setValueToSharedPreferences(activity, "RINGTONE_URL", "");
    }

    /**
     * The Yes action only works for the reset button; for any other view, confirming just closes
     * the dialog. When withCancel is true, a No button is added that only dismisses.
     */
    private void showAlertDialog(final View view, String content, boolean withCancel) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm)
                .setMessage(content)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (view.getId() == mBtnReset.getId()) {

                            // The reset runs in this order: photos, upload logout, records, paired
                            // meters, preferences, help counter and demo data.
                            activity.clearPhoto();

                            SettingUpload.preLogout(activity);

                            activity.resetRecord();

                            activity.clearPairedList();

                            resetData();

                            needShowHelp = 0;

                            activity.mDemoHandler.getProcessDemo().clearDemoData(activity);

                            // Setting this flag makes the host, which receives this fragment
                            // through the exit click below, see the demo mode as changed.
                            modifyDemoMode = true;

                            mIbExit.performClick();
                        }
                    }
                });
        if (withCancel) {
            builder.setNeutralButton(R.string.no, null);
        }

        // Kept in a field so onStop can dismiss it if it is still showing.
        alertDialog = builder.create();
        alertDialog.show();
    }
}

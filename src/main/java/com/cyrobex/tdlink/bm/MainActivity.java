/*
 * Main screen of the meter app, which builds a set of helper handlers (barcode, demo, alert, EULA,
 * permission, BLE notify, help, sync, Bluetooth) and passes lifecycle events, permission results
 * and activity results to them. On each resume it reads BACK_FROM_* flags that returning
 * activities leave in the intent and takes the import, alert or upload path, in that order. When
 * none of those flags is set, the barcode handler runs, and if it does not handle the resume the
 * alert handler shows its alert. Sync starts lazily through startSync, which creates a SyncHandler
 * only when credentials and auto-upload are set, and stopSync tears it down. Static fields such as
 * sOnResume, mFirstOnResume, locale and mRealtimeMeterConnection are state that other classes can
 * read.
 */
package com.cyrobex.tdlink.bm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.interfaces.OnManualImportClickListener;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.fragment.RecordFragment;
import com.cyrobex.tdlink.bm.handlers.AlertHandler;
import com.cyrobex.tdlink.bm.handlers.BleNotifyHandler;
import com.cyrobex.tdlink.bm.handlers.BtHandler;
import com.cyrobex.tdlink.bm.handlers.DemoHandler;
import com.cyrobex.tdlink.bm.handlers.EulaHandler;
import com.cyrobex.tdlink.bm.handlers.PermissionHandler;
import com.cyrobex.tdlink.bm.handlers.SyncHandler;
import com.cyrobex.tdlink.bm.handlers.TmHelpHandler;
import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.Loading;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnManualImportClickListener so the manual import dialog can report the chosen meter
 * address back here.
 */
public class MainActivity extends FragmentActivity implements OnManualImportClickListener {
    private static final String TAG = "MainActivity";
    /**
     * At most one loading dialog exists at a time, and null means none is shown; showLoadingDlg
     * checks it and hideLoadingDlg resets it.
     */
    private Loading mLoadingDialog;

    /**
     * Captured in onCreate from the resource configuration and kept static so it can be read
     * without an activity instance.
     */
    public static Locale locale;

    /**
     * Tag of the fragment last committed by changeFragment, so the next change can remove it
     * first.
     */
    private String currentFragmentTag;
    /**
     * This class only ever sets the flag to true, in navigationOrRefresh.
     */
    public static boolean mFirstOnResume;
    /**
     * REQUEST_ENABLE_BT is the request code onActivityResult matches before handing the result to
     * the Bluetooth handler.
     */
    public final static int REQUEST_ENABLE_BT = 1;
    public final static int REQUEST_ACTION_SEND = 2;

    public static boolean sStartImport = false;

    /**
     * Bluetooth-not-supported dialog; onStop dismisses it and clears the field.
     */
    private Dialog mAlertDlg;

    public MonitorMeterConnectionService mMonitorMeterConnectionService;
    /**
     * Static meter connection that navigationOrRefresh passes to the monitor service only when it
     * is non-null.
     */
    public static AndroidBluetoothConnection mRealtimeMeterConnection;

    private BarcodeHandler mBarcodeHandler;
    public BtHandler mBtHandler;
    public DemoHandler mDemoHandler;
    public AlertHandler mAlertHandler;
    public EulaHandler mEulaHandler;
    public PermissionHandler mPermissionHandler;
    public BleNotifyHandler mBleNotifyHandler;
    public TmHelpHandler mTmHelpHandler;
    public SyncHandler mSyncHandler;

    /**
     * True from onResume until onStop (onPause does not clear it), so the loading dialog can still
     * appear while the activity is paused but visible.
     */
    public static boolean sOnResume = false;

    /**
     * Runs procSyncIntent before the layout is set, then copies stored settings into preferences
     * before any handler is built, binds the alert service, shows the EULA and schedules the first
     * sync attempt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        procSyncIntent();

        setContentView(R.layout.activity_main);
        try {
            updatePreference();

            mBarcodeHandler = new BarcodeHandler(this);
            mDemoHandler = new DemoHandler(this);
            mAlertHandler = new AlertHandler(this);
            mEulaHandler = new EulaHandler(this);
            mPermissionHandler = new PermissionHandler(this);
            mBleNotifyHandler = new BleNotifyHandler(this);
            mTmHelpHandler = new TmHelpHandler(this);

            locale = this.getResources().getConfiguration().locale;
            mAlertHandler.bindService();
            mEulaHandler.showEulaDialog();

            // The no-argument Handler binds to the main looper here, so startSync runs on the UI
            // thread about 1000 ms later, and only does work if canSync passes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSync();
                }
            },1000);

            // Made last: on a phone without Bluetooth its adapter lookup throws, after the other
            // handlers and the EULA are set up.
            mBtHandler = new BtHandler(this);
        }
        catch (NotSupportBluetoothException e) {

            mBtHandler.supportBT = false;
            // The null check keeps a second dialog from being created while one is still
            // referenced.
            if(mAlertDlg == null)
                mAlertDlg = GuiUtils.showBtConfirmDlg
                        (this, R.string.android_device_not_support_bluetooth);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // All permission results go to PermissionHandler, with no filtering by request code.
        mPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without setIntent, the onResumeFrom* checks and navigationOrRefresh would keep reading
        // the BACK_FROM_* extras of the intent that first started the activity.
        setIntent(intent);
    }

    @Override
    public void onPause() {

        super.onPause();
        Log.i(TAG, "XXX: onPause");
    }

    /**
     * Refreshes the paired meter count and cancels the upload notification, then tries the return
     * paths in order. Because of the && short-circuit, only the first matching path runs.
     * mBtHandler.onStart is called on every resume, whatever path ran.
     */
    @Override
    protected synchronized void onResume() {

        super.onResume();
        sOnResume = true;
        Log.i(TAG, "XXX: OnResume");

        AlertService.sMeterCount = MeterPreferenceDialog.getPairedDeviceCount(getApplicationContext());
        UploadActivity.cancelNotification(this);

        // Example: with BACK_FROM_ALERT true and BACK_FROM_IMPORT_ACTIVITY false, the import check
        // returns false and the alert check runs navigationOrRefresh and returns true, so the
        // upload check and the barcode branch are skipped.
        if (!onResumeFromImport() && !onResumeFromAlert() && !onResumeFromUpload()) {
            // A true result means the barcode handler took over this resume, so no alert is shown.
            if (mBarcodeHandler.onResume()) {

            } else {
                mAlertHandler.showAlert();
            }
        }

        mBtHandler.onStart();
    }

    /**
     * Mirrors onResume: it refreshes the meter count again, clears sOnResume, closes dialogs,
     * stops the demo and stops the Bluetooth handler.
     */
    @Override
    public void onStop() {

        super.onStop();
        AlertService.sMeterCount = MeterPreferenceDialog.getPairedDeviceCount(getApplicationContext());

        sOnResume = false;

        // Dismisses the manual import dialog fragment by the tag it is expected to be shown under.
        GuiUtils.dismissDialogFragment
                (getSupportFragmentManager(), "FRAGMENT_MANUAL_IMPORT_DIALOG");

        if (mAlertDlg != null){
            mAlertDlg.dismiss();
            mAlertDlg = null;
        }
        mDemoHandler.stopDemo();
        mBtHandler.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        mAlertHandler.unbindService();

        // mSyncHandler is null if canSync never passed or if stopSync already ran.
        if (mSyncHandler != null)
            mSyncHandler.unbindService();

        mBtHandler.onDestroy();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }


    /**
     * The barcode handler gets the first look and returns true when it consumed the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(!mBarcodeHandler.onActivityResult(resultCode, data)) {

            // Gallery or audio picks go to RecordFragment only when they succeed and carry data. A
            // cancelled pick falls through, but its request code does not match REQUEST_ENABLE_BT,
            // so nothing else happens.
            if ((requestCode == TDLinkConst.RESULT_FOR_GALLERY || requestCode == TDLinkConst.RESULT_FOR_AUDIO)
                    && resultCode == Activity.RESULT_OK && data != null) {

                RecordFragment recordFragment = getRecordFrag();
                if (recordFragment != null)
                    recordFragment.onActivityResult(requestCode, resultCode, data);
                return;
            }

            if(requestCode == REQUEST_ENABLE_BT)
                mBtHandler.onActivityResult(resultCode);
        }
    }

    /**
     * Shows the dialog only while resumed and when none is already shown, so repeated calls add no
     * dialogs.
     */
    public void showLoadingDlg(){

        if(sOnResume && mLoadingDialog == null) {
            mLoadingDialog = Loading.newInstance();
            mLoadingDialog.show(getSupportFragmentManager(), "FRAGMENT_LOADING");
        }
    }

    /**
     * Errors from dismiss are ignored, and the field is reset only when dismiss returns normally.
     */
    public void hideLoadingDlg(){

        Log.i(TAG, "dismiss 1");
        try {
            if (mLoadingDialog != null)
                mLoadingDialog.dismiss();
            mLoadingDialog = null;
        } catch (Exception e) {

        }
    }

    private void updatePreference() {

        // The stored value is turned to text and parsed, so a stored Boolean and a stored "true"
        // string both work; any other text gives false.
        boolean demoMode = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(this, "DEMO_MODE", Boolean.valueOf(false)).toString());
        SettingService service = SettingService.newInstance(DbHelper.getDbHelper(this).openDb(), demoMode);
        service.updateSettingConfigToPreference(this);
    }

    /**
     * Reads four return flags. The measure/alert block is a separate if, so an alert return also
     * reaches the import/upload/else chain below. Example: with only fromAlert set, the data page
     * is refreshed, sync starts and the alert shows. The final else then opens UploadActivity if
     * an upload is running and no import is.
     */
    public void navigationOrRefresh() {

        boolean fromImport
                = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        boolean fromAlert
                = getIntent().getBooleanExtra("BACK_FROM_ALERT", false);
        boolean fromUpload
                = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        boolean fromMeasure
                = getIntent().getBooleanExtra("BACK_FROM_MEASUREMENT_ACTIVITY", false);

        mFirstOnResume = true;

        if (fromMeasure || fromAlert){

            if(mRealtimeMeterConnection != null) {

                mMonitorMeterConnectionService.setMeterConnection(mRealtimeMeterConnection);
                mMonitorMeterConnectionService.updatePairedList();
            }

            refreshToDataPage();

            startSync();

            mAlertHandler.showAlert();
        }

        if (fromImport){

            if (mRealtimeMeterConnection != null)
                mMonitorMeterConnectionService.setMeterConnection(mRealtimeMeterConnection);

            mTmHelpHandler.showDialog(false);

            startSync();

            refreshToDataPage();
        }
        else if(fromUpload) {

            startSync();
            refreshToUpload();
        }
        else{

            // Opens UploadActivity only when UploadActivity.sStartUpload is true and
            // ImportActivity.sStartImport is false.
            if(ImportActivity.sStartImport || !UploadActivity.sStartUpload)
                return;

            goToUploadActivity();
        }
    }

    /**
     * Looks up the fragment by the same "RecordFragment" tag that refreshToDataPage commits it
     * under; returns null if it is not added.
     */
    public RecordFragment getRecordFrag() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("RecordFragment");
        if (f != null) {
            return (RecordFragment) f;
        }
        return null;
    }

    /**
     * Updates the existing record fragment in place. Otherwise it creates one and replaces the
     * content area without adding a back stack entry.
     */
    public void refreshToDataPage() {

        RecordFragment recordFragment = getRecordFrag();
        if (recordFragment != null) {
            recordFragment.UpdatedData();
        } else {
            changeFragment(RecordFragment.newInstance(), "RecordFragment", null, false);
        }
    }

    /**
     * Does nothing unless the record fragment exists and its settings dialog is open.
     */
    private void refreshToUpload(){

        RecordFragment recordFragment = getRecordFrag();
        if (recordFragment != null && recordFragment.getSettingDlg() != null) {
            recordFragment.getSettingDlg().updateLastUploadedTime();
        }
    }

    /**
     * All three conditions must hold. Example: USERNAME "a", PASSWORD "b" and AUTO_UPLOAD false
     * give false, and an empty password also gives false.
     */
    public static boolean canSync(Activity activity){
        String user = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences
                (activity, "USERNAME", ""));
        String pwd = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences
                (activity, "PASSWORD", ""));
        boolean auto = Boolean.valueOf((SharePreferencesUtils.getValueFromSharedPreferences
                (activity, "AUTO_UPLOAD", Boolean.valueOf(false)).toString()));

        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd) && auto)
            return true;

        return false;
    }

    public void resetRecord() {
        RecordFragment recordFragment = getRecordFrag();
        if (recordFragment != null) {
            recordFragment.resetData();
        }
    }

    public void clearPhoto() {
        RecordFragment recordFragment = getRecordFrag();
        if (recordFragment != null) {
            recordFragment.clearPhoto();
        }
    }

    public void updateRecord() {

        RecordFragment recordFragment = getRecordFrag();
        if (recordFragment != null) {
            recordFragment.UpdatedData();
        }
    }

    /**
     * Calls bindService on the alert handler before asking the sync service; returns false when no
     * sync handler exists.
     */
    public boolean dataSyncing(){

        if (mSyncHandler != null) {
            mAlertHandler.bindService();
            return mSyncHandler.service.dataSyncing();
        }

        return false;
    }

    /**
     * Returns -1 when sync has not been started.
     */
    public int getQueryStep(){

        if (mSyncHandler != null)
            return mSyncHandler.service.getQueryStep();

        return -1;
    }

    public boolean notifyingRecords(){

        if (mBleNotifyHandler != null)
            return mBleNotifyHandler.addingRecords;

        return false;
    }

    /**
     * Blanks all ten slots (0 to 9) of name, address and init keys no matter how many meters are
     * paired, then gives the meter connection an empty map with a count of 0.
     */
    public void clearPairedList() {

        for (int i = 0; i < 10; i++) {
            String nameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String addrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            String initKey = "BLE_PAIRED_METER_INIT_" + String.valueOf(i);

            SharePreferencesUtils.setValueToSharedPreferences(this, nameKey, "");
            SharePreferencesUtils.setValueToSharedPreferences(this, addrKey, "");
            SharePreferencesUtils.setValueToSharedPreferences(this, initKey, "");
        }

        mBtHandler.mMonitorMeterConnectionService.getMeterConnection()
                .updatePairedList(new HashMap<>(), 0);
    }

    public void initPairedMeter() {

        // Example: with a count of 2 and only slot 1 having a name key, only
        // BLE_PAIRED_METER_INIT_1 is reset to "0".
        int meterNum = MeterPreferenceDialog.getPairedDeviceCount(this);
        for (int i = 0; i < meterNum; i++) {
            String nameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String initKey =  "BLE_PAIRED_METER_INIT_" + String.valueOf(i);

            if (SharePreferencesUtils.checkSharedPreferencesKey(this, nameKey))
                SharePreferencesUtils.setValueToSharedPreferences(this, initKey, "0");
        }
    }

    /**
     * A meter picked in ListViewDialog: its stored readings are imported over LE, not in listen
     * mode, without clearing the meter.
     */
    @Override
    public void OnManualImportClicked(String btAddress) {

        Intent i = new Intent(this, ImportActivity.class);
        i.putExtra("METER_MAC_ADDRESS", btAddress);
        i.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
        i.putExtra("BLE_MODE", true);
        i.putExtra("NEED_DELETE", false);
        i.putExtra("METER_POS", -1);
        i.putExtra("BLUETOOTH_STACK_FAIL", false);
        startActivity(i);
    }

    /**
     * The first call that passes canSync creates and binds the SyncHandler, and later calls reuse
     * it and reset its syncing state. When canSync fails, nothing changes, and an existing handler
     * keeps running.
     */
    public void startSync(){

        if(canSync(this)) {

            if (mSyncHandler == null) {

                mSyncHandler = new SyncHandler(this);
                mSyncHandler.bindService();
            }
            else
                mSyncHandler.service.resetSyncing();
        }
    }

    /**
     * The field is nulled so the next startSync builds and binds a fresh handler.
     */
    public void stopSync(){

        if(mSyncHandler != null) {

            mSyncHandler.unbindService();
            mSyncHandler = null;

            // The fragment is touched only on the main thread: inline when already there,
            // otherwise posted through runOnUiThread.
            if(isUIThread()){

                RecordFragment recordFragment = getRecordFrag();
                if (recordFragment != null)
                    recordFragment.removeMeasureRecord();
            }
            else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    RecordFragment recordFragment = getRecordFrag();
                    if (recordFragment != null)
                        recordFragment.removeMeasureRecord();
                }
            });
        }
    }

    /**
     * Compares the calling thread with the main looper's thread.
     */
    public boolean isUIThread(){
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public void procSyncIntent() {

        // Cancels the sync notification each time the activity is created, before the intent is
        // examined.
        SyncHandler.cancelNotify(this);

        Bundle data = getIntent().getExtras();
        if (data != null) {

            boolean start = data.getBoolean("START_BY_SYNC_SERVICE", false);
            if (start) {

                data.getInt("STATE", 0);
            }
        }
    }

    /**
     * Always reports true when the import flag is set. navigationOrRefresh runs before the flags
     * are cleared because it reads the same extras. The alert flag is cleared too, so the next
     * resume does not run the alert path as well.
     */
    private boolean onResumeFromImport(){

        boolean fromImport
                = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        if (fromImport) {

            // The interval is reset before navigationOrRefresh so sync and refresh run with the
            // default setting.
            mBtHandler.setDefaultInterval();

            navigationOrRefresh();
            getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
            getIntent().putExtra("BACK_FROM_ALERT", false);

            // When no measurement is in progress, the BLE notify state is reset: the place
            // confirmation is cleared, the record list is created or emptied, and the
            // characteristic-changed handler is registered again.
            if (!mBtHandler.isMeasure()) {

                mBleNotifyHandler.confirmMeterPlace = false;
                if (mBleNotifyHandler.mRecords == null)
                    mBleNotifyHandler.mRecords = new ArrayList<>();
                else
                    mBleNotifyHandler.mRecords.clear();

                mBtHandler.setCharacteristicChangedHandler();
            }
        }
        else
            return false;

        return true;
    }

    /**
     * Clears both the import and alert flags after navigating, so a later resume with the same
     * intent falls through to the barcode/alert path.
     */
    private boolean onResumeFromAlert(){

        boolean fromAlert
                = getIntent().getBooleanExtra("BACK_FROM_ALERT", false);
        if (fromAlert) {

            navigationOrRefresh();
            getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
            getIntent().putExtra("BACK_FROM_ALERT", false);
        }
        else
            return false;

        return true;
    }

    /**
     * Clears only the upload flag; the import and alert flags are left as they are.
     */
    private boolean onResumeFromUpload(){

        boolean fromUpload
                = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        if (fromUpload) {

            navigationOrRefresh();
            getIntent().putExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        }
        else
            return false;

        return true;
    }

    /**
     * Removes the previously tagged fragment, then replaces the content area. commit schedules the
     * transaction, so currentFragmentTag changes at once even though the new fragment may not be
     * found by tag until the transaction runs.
     */
    private void changeFragment(Fragment targetFragment, String tag, Bundle bundle, boolean addToBack){

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (currentFragmentTag != null) {
            Fragment current = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            if (current != null) {
                transaction.remove(current);
            }
        }
        transaction.replace(R.id.fragment_content, targetFragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (addToBack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        currentFragmentTag = tag;
    }

    private void goToUploadActivity(){

        Intent i = new Intent(this, UploadActivity.class);
        // NEW_TASK together with BROUGHT_TO_FRONT is the flag set this call uses to start
        // UploadActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        startActivity(i);
    }

    /**
     * Maps a registration error code to text using the parallel resource arrays register_err_id
     * and register_err.
     */
    public String getErrString(int code){

        int []id = getResources().getIntArray(R.array.register_err_id);
        String []err = getResources().getStringArray(R.array.register_err);

        return findErrString(code, id, err);
    }

    /**
     * Same lookup as getErrString, using the forget_err_id and forget_err arrays.
     */
    public String getForgetErrString(int code){

        int []id = getResources().getIntArray(R.array.forget_err_id);
        String []err = getResources().getStringArray(R.array.forget_err);

        return findErrString(code, id, err);
    }

    /**
     * Linear search where the first matching id wins. Example: id {1, 5} and err {"A", "B"} give
     * "B" for code 5 and "" for code 7.
     */
    private String findErrString(int code, int[] id, String[] err){

        String str = "";
        for(int i = 0; i < id.length; i++){

            if(code == id[i]){

                str = err[i];
                break;
            }
        }

        return str;
    }
}

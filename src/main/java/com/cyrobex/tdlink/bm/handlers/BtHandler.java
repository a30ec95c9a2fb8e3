/*
 * Keeps Bluetooth turned on for the main activity and connects it to the meter-monitoring service.
 * The constructor starts the service and looks up the adapter. onStart binds to the service, and
 * the connection callback sets up the meter connection. While the activity is resumed, a
 * background thread polls the adapter once a second. It posts messages to a Handler that either
 * shows the system enable-Bluetooth prompt or switches the service to listen mode once the adapter
 * is on. onActivityResult records the user's answer in flags that the thread and Handler read.
 * Interval and unit changes reach the meter only while the service reports a connection.
 */
package com.cyrobex.tdlink.bm.handlers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.cyrobex.tdlink.bm.ImportMeterRecordService;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.ServiceUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.lang.ref.WeakReference;

public class BtHandler {
    private final String TAG = BtHandler.class.getSimpleName();

    public static AndroidBluetoothConnection mRealtimeMeterConnection;

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; every call into the
     * service first checks it for null or goes through getMeterCon.
     */
    public MonitorMeterConnectionService mMonitorMeterConnectionService;
    private MainActivity activity;
    private BluetoothAdapter adapter;
    /**
     * Public static flag that, like btRequest, lets the polling thread raise the enable prompt; if
     * it is still set when an OK result arrives, the result handler only clears it and skips
     * connection setup and listen mode.
     */
    public static boolean sCallFromManualImportEnabledBtRequest = false;

    /**
     * Becomes true when the user declines the enable prompt; onStart reads it to decide whether
     * btRequest allows another prompt.
     */
    private boolean mRequestCancel;
    /**
     * When true, the polling thread may raise the enable prompt while the adapter is off.
     */
    private boolean btRequest;
    /**
     * True from the moment the prompt is shown until onActivityResult, so the once-a-second poll
     * does not stack prompts.
     */
    private boolean shownEnableBTRequest;
    private EnabledBluetoothThread btThread;
    private BluetoothEnabledHandler btHandler;
    /**
     * Set on every poll that finds the adapter off; only initEnableBTFlags resets it, so once the
     * adapter is on the thread posts MESSAGE_ENABLE_BT_MANUAL on every poll while the flag stays
     * true.
     */
    private boolean switchToListenMode;

    private final int MESSAGE_ENABLE_BT_REQUEST = 1;
    private final int MESSAGE_ENABLE_BT_MANUAL = 2;

    /**
     * Set as soon as bindService is called, before the connection callback arrives; cleared on
     * unbind or disconnect.
     */
    private boolean bound = false;

    /**
     * Becomes true only after the adapter lookup returns; the polling loop runs only while it is
     * true.
     */
    public boolean supportBT = false;

    public BtHandler(MainActivity activity){
        this.activity = activity;
        // Set before the adapter lookup, which throws NotSupportBluetoothException on a phone
        // without Bluetooth; MainActivity then clears supportBT on this handler.
        activity.mBtHandler = this;

        // The service is started as well as bound, so it keeps running between bindings until
        // onDestroy stops it.
        ServiceUtils.startService(activity, MonitorMeterConnectionService.class);
        adapter = BluetoothUtil.getBluetoothAdapter();
        supportBT = true;

        // Handler() uses the looper of the thread that builds this object; the polling thread
        // posts to it rather than touching the activity itself.
        btHandler = new BluetoothEnabledHandler(activity);
    }

    /**
     * Also resets the prompt flags through initEnableBTFlags, so btRequest is true and no prompt
     * is marked as shown after each bind.
     */
    private void bindService() {
        Intent intent = new Intent(activity, MonitorMeterConnectionService.class);
        activity.bindService(intent, mMonitorMeterConnectionServiceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        initEnableBTFlags();
    }

    /**
     * Unbinds only after the service object has arrived; the flags are reset either way.
     */
    private void unbindService() {
        if (bound && mMonitorMeterConnectionService != null) {
            activity.unbindService(mMonitorMeterConnectionServiceConnection);
            bound = false;
        }
        initEnableBTFlags();
    }

    private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            mMonitorMeterConnectionService = binder.getService();
            bound = true;

            // While the activity is not resumed, the service gets the activity and the meter
            // connection is set up right away.
            if (!MainActivity.sOnResume) {
                mMonitorMeterConnectionService.setActivity(activity);
                setupAndroidBluetoothConnection();
            }

            // startDemo returns true only when no demo exists yet, so this path runs once per
            // DemoHandler; the loading dialog is skipped while the EULA still has to be shown.
            if (activity.mDemoHandler.startDemo()) {
                if (!activity.mEulaHandler.needShowEula())
                    activity.showLoadingDlg();
                mMonitorMeterConnectionService.setActivity(activity);
                setupAndroidBluetoothConnection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMonitorMeterConnectionService = null;
            bound = false;
        }
    };

    /**
     * Binding is asynchronous, so right after bindService the service is normally still null and
     * the setup is skipped; onServiceConnected calls this again once the binder arrives.
     */
    private void setupAndroidBluetoothConnection() {
        if (mMonitorMeterConnectionService == null)
            bindService();
        if (bound && mMonitorMeterConnectionService != null)
            mMonitorMeterConnectionService.setupAndroidBluetoothConnection();
    }

    /**
     * btRequest starts true so that the first poll with the adapter off raises the prompt.
     */
    private void initEnableBTFlags() {
        btRequest = true;
        sCallFromManualImportEnabledBtRequest = false;
        shownEnableBTRequest = false;
        switchToListenMode = false;
        mRequestCancel = false;
    }

    /**
     * Only clears the reference; the running thread ends by itself when sOnResume or supportBT
     * becomes false.
     */
    private void stopEnableBluetoothThread(){
        if(btThread != null)
            btThread = null;
    }

    // Lets the screen turn off automatically again
    private void clearKeepScreenOnFlag() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Handles the answer to the enable prompt. On OK, it sets up the connection and listen mode
     * unless the manual-import flag was set. Any other answer blocks further prompts by clearing
     * btRequest and setting mRequestCancel. If the adapter is on anyway, the connection and listen
     * mode are still set up.
     */
    public void onActivityResult(int resultCode) {
        shownEnableBTRequest = false;

        if (resultCode == Activity.RESULT_OK) {
            mRequestCancel = false;

            if (!sCallFromManualImportEnabledBtRequest) {
                setupAndroidBluetoothConnection();
                switchToListenMode();
            }
            else
                sCallFromManualImportEnabledBtRequest = false;
        } else {
            Log.d(TAG,"BT not enabled");

            mRequestCancel = true;
            btRequest = false;
            sCallFromManualImportEnabledBtRequest = false;

            if (adapter.isEnabled()) {
                setupAndroidBluetoothConnection();
                switchToListenMode();
            }
        }
    }

    public void onStart(){
        bindService();

        if (!mRequestCancel)
            btRequest = true;
        else
            btRequest = false;

        stopEnableBluetoothThread();
        // stopEnableBluetoothThread has just nulled btThread, so each onStart starts a new polling
        // thread.
        if (btThread == null) {
            btThread = new EnabledBluetoothThread();
            btThread.start();
        }

        // isMeasure is true only when the meter connection has a characteristic-changed handler;
        // the foreground interval and the stored temperature unit are then sent to the meter.
        if (isMeasure()) {
            setDefaultInterval();
            setUnit(MedicalRecordUtils.getTMUnitSetting(activity));
        }
    }

    public void onStop(){
        if (isMeasure()) {
            // Switches the meter to the background interval while the activity is stopped; onStart
            // restores the default.
            setInterval(Integer.valueOf(PreferenceDefaultValue.INTERVAL_FOR_BACKGROUND));
        }

        clearKeepScreenOnFlag();
    }

    // Polls the adapter state while the activity is resumed and asks to enable Bluetooth when it is off
    private class EnabledBluetoothThread extends Thread {
        @Override
        public void run() {
            try {
                // Polling continues only while the activity is resumed and Bluetooth is supported,
                // checked once per pass.
                while (MainActivity.sOnResume && supportBT) {
                    if (!adapter.isEnabled()) {
                        // Posts a prompt request only when a prompt is allowed and none is
                        // showing; the Handler checks shownEnableBTRequest again because several
                        // requests can be queued before it sets the flag.
                        if ( (btRequest || sCallFromManualImportEnabledBtRequest) && !shownEnableBTRequest ) {
                            btHandler.sendEmptyMessage(MESSAGE_ENABLE_BT_REQUEST);
                        }

                        switchToListenMode = true;
                    } else if (switchToListenMode) {
                        btHandler.sendEmptyMessage(MESSAGE_ENABLE_BT_MANUAL);
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Log.d(TAG,"EnabledBluetoothThread sleep fail");
            }
        }
    }

    /**
     * Runs on the looper that built it, so the prompt and the listen-mode switch happen on that
     * thread rather than on the polling thread.
     */
    private class BluetoothEnabledHandler extends Handler {
        /**
         * Weak so that queued messages do not keep the activity alive; a message that arrives
         * after the activity is gone is dropped.
         */
        private final WeakReference<MainActivity> activity;

        public BluetoothEnabledHandler(MainActivity activity) {
            this.activity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity act = this.activity.get();

            if (act != null) {
                switch (msg.what) {

                    case MESSAGE_ENABLE_BT_REQUEST:
                        if (!shownEnableBTRequest) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            act.startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
                            shownEnableBTRequest = true;
                        }
                        break;

                    case MESSAGE_ENABLE_BT_MANUAL:
                        switchToListenMode();
                        break;
                }
            }
        }
    }

    public void switchToListenMode() {
        if (bound && mMonitorMeterConnectionService != null)
            mMonitorMeterConnectionService.switchToListenMode();
    }

    public void pauseListenMode() {
        if (bound && mMonitorMeterConnectionService != null)
            mMonitorMeterConnectionService.pauseListenMode();
    }

    /**
     * Listening is force-paused while the service reference is still held; then the handler
     * unbinds and stops the started service.
     */
    public void onDestroy() {
        if (mMonitorMeterConnectionService != null)
            mMonitorMeterConnectionService.forcePauseListenMode();
        unbindService();

        stopEnableBluetoothThread();
        ServiceUtils.stopService(activity, MonitorMeterConnectionService.class);
    }

    public int setDefaultInterval() {
        return setInterval(Integer.valueOf(PreferenceDefaultValue.INTERVAL));
    }

    /**
     * Saves the interval under INTERVAL and sends it to the meter only while connected. It returns
     * the interval on success. It returns -1 when not connected, or when the meter call exceeds
     * its retries, though the preference has already been saved in that case.
     */
    public int setInterval(int interval) {
        if (mMonitorMeterConnectionService != null && mMonitorMeterConnectionService.isConnected()) {
            SharePreferencesUtils.setValueToSharedPreferences(activity, "INTERVAL", interval);
            try {
                MeterManager.setMeterInterval(getMeterCon(), interval);
                return interval;
            } catch (ExceedRetryTimesException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Celsius is sent as meter code 1 and any other unit as 2; returns false when not connected or
     * when the retries run out.
     */
    public boolean setUnit(TDLinkEnum.TemperatureUnit unit) {
        if (mMonitorMeterConnectionService != null && mMonitorMeterConnectionService.isConnected()) {
            try {
                MeterManager.setMeterUnit(getMeterCon(),
                        unit == TDLinkEnum.TemperatureUnit.Celsius ? 1 : 2);
                return true;
            } catch (ExceedRetryTimesException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isMeasure() {
        AndroidBluetoothConnection con = getMeterCon();
        return con != null && con.getCharacteristicChangedHandler()!= null;
    }

    /**
     * The extra is read and then reset to 0, so a state passed to the activity affects only one
     * call.
     */
    public void setCharacteristicChangedHandler(){
        // Import state 18 keeps the current characteristic-changed handler in place
        int importState = activity.getIntent().getIntExtra("IMPORT_LAST_STATE", 0);
        activity.getIntent().putExtra("IMPORT_LAST_STATE", 0);

        if(importState != ImportMeterRecordService.MESSAGE_STATE_TURN_OFF_METER){
            AndroidBluetoothConnection con = getMeterCon();
            if (con != null)
                con.setCharacteristicChangedHandler(activity.mBleNotifyHandler.mCharacteristicChanged);
        }
    }

    /**
     * Starts both classic and LE listening and refreshes the service's paired list; the service is
     * non-null here because a connection is only obtained through it.
     */
    public void connectCon() {
        AndroidBluetoothConnection con = getMeterCon();
        if (con != null && !con.isConnected()) {
            con.listen();
            con.LeListen();
            mMonitorMeterConnectionService.updatePairedList();
        }
    }

    public void disconnectCon() {
        AndroidBluetoothConnection con = getMeterCon();
        if (con != null) {
            con.disconnect();
            con.LeDisconnect();
        }
    }

    /**
     * Returns null whenever the service is not bound yet, so callers must handle null.
     */
    public AndroidBluetoothConnection getMeterCon() {
        return mMonitorMeterConnectionService != null? mMonitorMeterConnectionService.getMeterConnection() : null;
    }
}

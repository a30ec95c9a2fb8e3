/*
 * Runs a background service that puts the meter's Bluetooth connection into listen mode and opens
 * the import screen when a meter connects. onStartCommand posts a start message to a background
 * looper. ServiceHandler, like the Bluetooth-on and screen-on receivers, calls
 * setupAndroidBluetoothConnection before switchToListenMode, because listening needs the
 * connection object that setup creates. Connection events come back through MeterConnectionHandler
 * and the LE listener. A handler message with arg1 6 starts a bring thread that waits for the
 * activity's sync and reconnects over LE; a later LE callback ends that cycle through
 * v4BringHandler. Paired meters are read from shared-preference slots 0 to 9, and state shared
 * with the activity and other services goes through static flags.
 */
package com.cyrobex.tdlink.bm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.handlers.BtHandler;
import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.util.ShareUtils;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.util.ConnectionManager;
import com.taidoc.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Started with START_STICKY and also bound through LocalBinder. setActivity must have been called
 * before a bring thread reaches its sync wait, because that wait calls methods on mActivity.
 */
public class MonitorMeterConnectionService  extends Service {
    private static final String TAG = "MonitorMeterConnectionService";

    public static final int MESSAGE_START_MONITOR = 0;
    /**
     * These are the two outcome codes handled by v4BringHandler: DEVICE_NORMAL opens the import
     * screen, and FAIL only ends the running bring cycle.
     */
    private static final int MESSAGE_STATE_DEVICE_NORMAL = 2;
    private static final int MESSAGE_STATE_FAIL = 3;
    /**
     * This is the looper of the HandlerThread built in onCreate; onDestroy quits it.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private MeterConnectionHandler mMeterConnectionHandler;
    private AndroidBluetoothConnection mMeterConnection;
    private BluetoothAdapter mLocalBluetoothAdapter;

    /**
     * These are volatile because they are written on the main thread and read from the bring
     * thread and the LE callbacks. startV4BringThread sets both, and v4BringHandler and the
     * ACL-disconnect branch clear both, so they are null between cycles.
     */
    private volatile v4BringHandler mV4BringHandler;
    private volatile v4BringThread mV4BringThread;
    /**
     * Each state callback ends a pending bring cycle by messaging mV4BringHandler: a timeout or
     * disconnect sends FAIL, and a named notification sends DEVICE_NORMAL.
     */
    private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {

        @Override
        public void onConnectionTimeout() {
            // Drops the LE link and returns to LE listening so the meter can connect again, unless
            // an import thread is running.
            mMeterConnection.LeDisconnect();
            if (!ImportMeterRecordService.sImportThreadStarted) {
                mMeterConnection.LeListen();
            }
            if (mV4BringHandler != null){
                mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
            }
        }

        @Override
        public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {

            mMeterConnection.LeDisconnect();
            if (!ImportMeterRecordService.sImportThreadStarted) {
                mMeterConnection.LeListen();
            }else{
                // While an import thread runs, the disconnect clears the import service's
                // medicalRecords instead of relistening.
                ImportMeterRecordService.medicalRecords = null;
            }
            if (mV4BringHandler != null){
                mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
            }

        }

        @Override
        public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification from a device without a name returns here, so it neither resets the
            // alert counter nor ends a bring cycle.
            if (gatt != null && gatt.getDevice()!= null && gatt.getDevice().getName() != null){
                AlertService.mMeterDisconnect=0;
            }else {
                return;
            }
            // Marks the notifying device as LE-connected on the library connection before the
            // import screen is requested.
            mMeterConnection.LeConnected(gatt.getDevice());

            // No bring cycle is pending after its handler ran or an ACL disconnect cleared it.
            if (mV4BringHandler != null){
                mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_DEVICE_NORMAL);
            }
            // Only a value other than -1 is replaced with -2; the ACL-disconnect branch sets it to
            // 0.
            if (AlertService.mDisconnectEndTime != -1L){
                AlertService.mDisconnectEndTime = -2L;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ImportMeterRecordService.sBound) {
            }
        }

        @Override
        public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };
    /**
     * This is false when the adapter lookup in onCreate throws NotSupportBluetoothException. The
     * connection methods test it first, so none of them reaches a missing adapter.
     */
    private boolean mSupportBT;
    /**
     * Returns null until setupAndroidBluetoothConnection has created the connection.
     */
    public AndroidBluetoothConnection getMeterConnection() {
        return mMeterConnection;
    }

    /**
     * setupAndroidBluetoothConnection creates a connection only while this field is null, so a
     * connection set here never gets the LE listener or paired list from setup.
     */
    public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
        this.mMeterConnection = meterConnection;
    }

    /**
     * Set by setActivity; the bring thread polls it for the sync state.
     */
    private MainActivity mActivity;

    /**
     * Runs on the background HandlerThread. The weak reference lets a queued message outlive a
     * destroyed service without keeping it alive.
     */
    private final static class ServiceHandler extends Handler {

        private final WeakReference<MonitorMeterConnectionService> mService;

        public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
            super(looper);
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorMeterConnectionService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    case MESSAGE_START_MONITOR:
                        // Acts only while MainActivity is resumed; otherwise the start message
                        // does nothing, and monitoring waits for a Bluetooth-on or screen-on
                        // event.
                        if (MainActivity.sOnResume) {
                            service.setupAndroidBluetoothConnection();
                            service.switchToListenMode();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Callers bound in the same process get the service instance directly and can call its public
     * methods.
     */
    public class LocalBinder extends Binder {
        public MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void writeLog(String info) {
    }


    /**
     * Handles connection state messages from the meter connection
     */
    private static class MeterConnectionHandler extends Handler {
        private final WeakReference<MonitorMeterConnectionService> mService;

        /**
         * The no-argument Handler constructor binds to the looper of the creating thread; onCreate
         * runs on the main thread, so connection messages are handled there.
         */
        public MeterConnectionHandler(MonitorMeterConnectionService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorMeterConnectionService service = mService.get();
            if (service == null) {
                return;
            }
            // Only what 1 is acted on, and arg1 picks the path. 5 and 4 open the import screen in
            // classic listen mode with the stack-fail flag true and false. 6 starts the LE bring
            // cycle. Other values are dropped.
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case 5:
                            service.writeLog("get bluetooth stack null exception");
                            service.bringAppToForeground(true);
                            break;
                        case 4:
                            service.writeLog("get connection by listen mode");
                            service.bringAppToForeground(false);
                            break;
                        case 6:
                            service.bringAppToForegroundV4(false);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Inner class so it can reach the service's connection, adapter and bring-cycle fields.
     */
    public class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String logString = "";
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Runs once while BtHandler's flag stays set. It requires the adapter to
                        // really report disabled, then raises the flag and detaches the
                        // connection's characteristic handler.
                        if (mLocalBluetoothAdapter != null && !mLocalBluetoothAdapter.isEnabled()
                                && !BtHandler.sCallFromManualImportEnabledBtRequest) {
                            BtHandler.sCallFromManualImportEnabledBtRequest = true;
                            if (mMeterConnection != null) {
                                mMeterConnection.setCharacteristicChangedHandler(null);
                            }
                        }
                        logString = "Turning Bluetooth off...";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Recreates the connection only if it is null, then relistens, and only
                        // while MainActivity is resumed.
                        if (MainActivity.sOnResume) {
                            setupAndroidBluetoothConnection();
                            switchToListenMode();
                        }
                        logString =  "Bluetooth on";
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logString =  "Turning Bluetooth on...";
                        break;
                }
                writeLog(logString);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                ShareUtils.addLog(getApplicationContext(), String.format("%s-%s",TAG,"ACTION_ACL_DISCONNECTED"));
                // The bring thread's looper is quit and the references are dropped. Clearing them
                // lets the next startV4BringThread create a fresh pair.
                if (mV4BringThread != null){
                    // This happens for any device's ACL disconnect, before the address check
                    // below, as does the alert status change.
                    mV4BringThread.quitLooper();
                    mV4BringThread = null;
                    mV4BringHandler = null;
                }
                AlertService.mAlertStatus = TDLinkEnum.AlertKind.Immediately;
                if(mMeterConnection != null) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Disconnects of devices other than the connected meter stop here.
                    if (!device.getAddress().equals(mMeterConnection.getConnectedDeviceAddress())) {
                        return;
                    }

                    if (!ImportMeterRecordService.sImportThreadStarted) {
                        // Set to 0 here; the notification callback turns any value except -1 into
                        // -2.
                        AlertService.mDisconnectEndTime = 0;
                        // The teardown is posted to the main looper, so it runs after onReceive
                        // returns rather than inside it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mMeterConnection != null && mMeterConnection.isConnected()){
                                    mMeterConnection.disconnect();
                                    // LeDisconnect is called only on devices that report the BLE
                                    // feature, the same check the pause methods use.
                                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                        mMeterConnection.LeDisconnect();
                                    }
                                }

                                if (mLocalBluetoothAdapter.isEnabled()) {

                                    mMeterConnection.setCharacteristicChangedHandler(null);
                                    // With the activity resumed, MainActivity is started again
                                    // with brought-to-front flags; otherwise the service returns
                                    // to listen mode itself.
                                    if (MainActivity.sOnResume) {
                                        if (mLocalBluetoothAdapter.isEnabled()) {
                                            Intent reInitialIntent = new Intent(context, MainActivity.class);
                                            reInitialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                            startActivity(reInitialIntent);
                                        }
                                    } else {
                                        switchToListenMode();
                                    }
                                }

                            }
                        });
                    }

                }
            }
        }
    }

    private BroadcastReceiver mBluetoothStateReceiver;
    private BroadcastReceiver mScreenStateReceiver;

    /**
     * Unlike the start message and the Bluetooth-on case, screen-on recreates and relistens
     * without checking whether MainActivity is resumed.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String logString = "";
            boolean status = false;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                status = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                status = true;
                setupAndroidBluetoothConnection();
                switchToListenMode();
            }

            if (status) {
                logString = "screen on";
            } else {
                logString = "screen off";
            }
            writeLog(logString);
        }
    }

    @Override
    public void onCreate() {
        try {
            // A background thread carries ServiceHandler, so start messages are not handled on the
            // main thread.
            HandlerThread thread = new HandlerThread("MonitorMeterConnectionServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper, this);
            mMeterConnectionHandler = new MeterConnectionHandler(this);
            // This lookup is the call that can throw. If it does, mSupportBT stays false and
            // neither receiver is registered, and onDestroy depends on that when it unregisters
            // them.
            mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
            mSupportBT = true;

            /**
             * Receive Bluetooth state
             */
            mBluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(mBluetoothStateReceiver, filter);

            /**
             * Receive Screen state
             */
            mScreenStateReceiver = new ScreenStateReceiver();
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_SCREEN_ON);
            iFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenStateReceiver, iFilter);
        } catch (NotSupportBluetoothException e) {
            mSupportBT = false;
            writeLog("not support bt");
        }
    }

    @Override
    public void onDestroy() {
        writeLog("service done");
        // The background looper made in onCreate ends with the service.
        mServiceLooper.quit();
        // The receivers are registered only when the adapter lookup in onCreate succeeded.
        if (mSupportBT) {
            unregisterReceiver(mBluetoothStateReceiver);
            unregisterReceiver(mScreenStateReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        writeLog("service starting");
        // Each start request posts one start message, and START_STICKY asks the system to recreate
        // the service after it is killed.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = MESSAGE_START_MONITOR;
        mServiceHandler.sendMessage(msg);
        return START_STICKY;
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Whether Bluetooth is enabled and the meter connection is connected
     * @return True: connected
     */
    public boolean isConnected() {
        // The checks short-circuit in order, so the adapter is queried only when Bluetooth is
        // supported and a connection exists.
        return mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled() && mMeterConnection.getState() == 3;
    }

    /**
     * Disconnect the meter connection when it is in listen state
     */
    public void pauseListenMode() {
        // Acts only when the connection state is 1; forcePauseListenMode skips this state test.
        if (mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled() && mMeterConnection.getState() == 1) {
            mMeterConnection.disconnect();
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                mMeterConnection.LeDisconnect();
            }
            writeLog("pause listen mode");
        }
    }

    /**
     * Disconnect the meter connection regardless of its state
     */
    public void forcePauseListenMode() {
        // Same teardown as pauseListenMode, without the state test.
        if (mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled()) {
            mMeterConnection.disconnect();
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                mMeterConnection.LeDisconnect();
            }
            writeLog("pause listen mode");
        }
    }
    /**
     * Creates and configures the connection only once. While mMeterConnection is non-null, later
     * calls do nothing. The paired list is pushed last because updatePairedList works on
     * mMeterConnection.
     */
    public void setupAndroidBluetoothConnection() {
        if (mSupportBT && mMeterConnection == null) {
            try {
                // Classic connection results arrive as messages on mMeterConnectionHandler.
                mMeterConnection = ConnectionManager.createAndroidBluetoothConnection(mMeterConnectionHandler);
                mMeterConnection.canScanV3KNV(false);
                mMeterConnection.setNotifyForOtherService(true);
                mMeterConnection.setLeConnectedListener(mLeConnectedListener);
                updatePairedList();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Get the stored init flag of the paired meter at the given position
     * @param pos the paired position, or -1
     * @return the stored flag, or an empty string
     */
    private String needDeleteRecord(int pos){
        // For pos 2 it reads BLE_PAIRED_METER_INIT_2; for pos -1 it skips the lookup and returns
        // an empty string.
        String deleteRecord = "";
        String initKey = "";

        if(pos != -1){
            initKey = "BLE_PAIRED_METER_INIT_" + String.valueOf(pos);
            deleteRecord = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), initKey, "").toString();
        }
        return deleteRecord;
    }

    /**
     * Get the meter position that store in the shared preferences
     * @param meterAddr the meter address
     * @return the position, or -1 if not found
     */
    private int getPairedPos(String meterAddr){
        boolean paired;
        String pairedKey = "";
        String pairedName = "";
        int pos = -1;
        // Slots are treated as contiguous from 0: the first missing or empty address key stops the
        // scan. Example: slots 0 and 1 hold A and B, and slot 2 is missing; B returns 1, and C
        // stops at slot 2 and returns -1. A match after a gap is never reached.
        for(int i = 0; i < 10; i++){
            pairedKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            paired = SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), pairedKey);
            if(paired == true){
                pairedName = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), pairedKey, "").toString();
                if(!TextUtils.isEmpty(pairedName)){
                    if(meterAddr.equals(pairedName)){//find out the position
                        pos = i;
                        break;
                    }
                }
                else{//the address is empty
                    break;
                }
            }
            else{//the address isn't stored
                break;
            }
        }
        return pos;
    }

    /**
     * Update paired device name while it still equals the stored address
     * @param meterAddr the meter address
     * @param meterName the meter name
     * @return true if the name was updated
     */
    public boolean updatePairedListName(String meterAddr, String meterName){
        // A name is written only while the stored name still equals the stored address. Example:
        // slot 1 holds ADDR_1 = X and NAME_1 = X; the first call stores the new name and returns
        // true, and a later call sees NAME_1 differ from X and returns false.
        int pos = getPairedPos(meterAddr);
        String pairedName = "";
        String pairedKey = "";
        boolean rtn = false;

        if(pos != -1){
            pairedKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(pos);
            pairedName = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), pairedKey, "").toString();
            String savedAddr = "";
            String savedAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(pos);
            savedAddr = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), savedAddrKey, "").toString();
            if(pairedName.equals(savedAddr)){
                SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), pairedKey, meterName);
                rtn = true;
            }
        }

        return rtn;
    }

    /**
     * Update paired device list
     */
    public void updatePairedList(){
        boolean paired;
        String pairedKey = "";
        String pairedAddr = "";
        Map<String, String> meterAddrMap = new HashMap<String, String>();
        int count = 0;

        // Uses the same contiguous-slot rule as getPairedPos. The map is keyed by preference key
        // with the address as value, so count equals the map size.
        for(int i = 0; i < 10; i++){
            pairedKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            paired = SharePreferencesUtils.checkSharedPreferencesKey(getApplicationContext(), pairedKey);
            if(paired == true){
                pairedAddr = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), pairedKey, "").toString();
                if(!TextUtils.isEmpty(pairedAddr)){
                    meterAddrMap.put(pairedKey, pairedAddr);
                    count++;
                }
                else{//the address is empty
                    break;
                }
            }
            else{//the address isn't stored
                break;
            }
        }
        // mMeterConnection must already be set; setupAndroidBluetoothConnection calls this right
        // after creating it.
        mMeterConnection.updatePairedList(meterAddrMap, count);
    }

    /**
     * Bring the APP to foreground
     */
    private void bringAppToForeground(boolean bluetoothStackFail) {
        // Nothing opens without a connected device name. The import screen gets the classic
        // listen-mode extras, with no delete request and METER_POS -1.
        if (mMeterConnection != null && mMeterConnection.getConnectedDeviceName() != null) {
            Intent forAppIntent = new Intent(this, ImportActivity.class);
            forAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            forAppIntent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
            forAppIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
            forAppIntent.putExtra("BLE_MODE", false);
            forAppIntent.putExtra("NEED_DELETE", false);
            forAppIntent.putExtra("METER_POS", -1);
            forAppIntent.putExtra("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
            startActivity(forAppIntent);
        }
    }

    private void bringAppToForegroundV4(boolean bluetoothStackFail) {
        startV4BringThread();
    }

    /**
     * Runs off the main thread because it blocks while the activity finishes syncing.
     */
    private class v4BringThread extends Thread{

        private volatile Looper mLooper;

        /** Ends Looper.loop once the bring cycle is over. */
        void quitLooper() {
            // Before run has stored the looper, this call has no effect.
            if (mLooper != null) {
                mLooper.quit();
            }
        }

        @Override
        public void run() {
            // The thread has its own looper because LeConnect is called from it. Looper.loop at
            // the end keeps the thread alive until the bring cycle ends and quits it.
            Looper.prepare();
            mLooper = Looper.myLooper();
            if (mMeterConnection != null) {
                String lastSyncMeterName = mMeterConnection.getConnectedDeviceName();
                if (lastSyncMeterName != null) {
                    // A name containing this substring gets no reconnection. The thread relistens,
                    // sends FAIL and returns before Looper.loop, so it ends at once.
                    if (lastSyncMeterName.toLowerCase(Locale.US).contains("taidoc")){
                        mMeterConnection.LeDisconnect();
                        mMeterConnection.LeListen();
                        // Read once: the main thread may clear the field at any time.
                        v4BringHandler handler = mV4BringHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(MESSAGE_STATE_FAIL);
                        }
                        return;
                    }else {
                        // wait until the activity finishes syncing
                        while(mActivity.dataSyncing()){
                            try{
                                sleep(100);
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        mActivity.stopSync();


                        // Stores the meter's name in its paired slot only while that slot's name
                        // still equals its address.
                        updatePairedListName(mMeterConnection.getConnectedDeviceAddress(), lastSyncMeterName);

                        // Reconnects over LE to the paired device with the connected address. The
                        // outcome reaches the LE listener, whose callbacks message v4BringHandler
                        // to end this cycle.
                        BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterConnection.getConnectedDeviceAddress());
                        mMeterConnection.LeConnect(getApplicationContext(),device);
                    }
                }
            }

            Looper.loop();
        }
    }

    /**
     * Created in startV4BringThread, which runs from MeterConnectionHandler on the main thread, so
     * the no-argument constructor binds it to the main looper. Messages from the bring thread and
     * the LE callbacks are therefore handled there.
     */
    private class v4BringHandler extends Handler {

        private final WeakReference<MonitorMeterConnectionService> mService;
        public v4BringHandler(MonitorMeterConnectionService service) {
            mService = new WeakReference<>(service);

        }

        @Override
        public void handleMessage(Message message) {
            // Any message ends the current bring cycle: its thread's looper is quit, and the
            // references are cleared first so the next connection can start a new thread.
            if (mV4BringThread != null) {
                mV4BringThread.quitLooper();
            }
            mV4BringThread = null;
            mV4BringHandler = null;
            if (message == null || mService == null || mService.get() == null) {
                return;
            }
            switch (message.what) {
                // NEED_DELETE is true only when the slot's init flag is exactly "0". Example: slot
                // 3 with INIT_3 = "0" gives METER_POS 3 and NEED_DELETE true, while an unknown
                // address gives pos -1, an empty flag and false.
                case MESSAGE_STATE_DEVICE_NORMAL:
                    int pos;
                    String deleteRecord = "";

                    Intent forAppIntent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                    forAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    forAppIntent.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
                    forAppIntent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                    forAppIntent.putExtra("BLE_MODE", true);
                    forAppIntent.putExtra("BLUETOOTH_STACK_FAIL", false);
                    pos = getPairedPos(mMeterConnection.getConnectedDeviceAddress());
                    deleteRecord = needDeleteRecord(pos);


                    forAppIntent.putExtra("NEED_DELETE", !TextUtils.isEmpty(deleteRecord) && deleteRecord.equals("0"));
                    forAppIntent.putExtra("METER_POS", pos);
                    startActivity(forAppIntent);
                    break;
                // FAIL needs only the cleanup done above.
                case MESSAGE_STATE_FAIL:
                    break;
            }
        }
    }

    private void startV4BringThread(){
        // A request during a running cycle starts no second thread. It drops the LE link,
        // relistens, and sends FAIL to end the running cycle.
        if (mV4BringThread != null){
            mMeterConnection.LeDisconnect();
            mMeterConnection.LeListen();
            if (mV4BringHandler != null) {
                mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
            }
        }else {

            if (mV4BringThread == null){
                mV4BringThread = new v4BringThread();
                // The handler is assigned before the thread starts, so run and the LE callbacks
                // find it when they send their outcome.
                mV4BringHandler = new v4BringHandler(this);
                mV4BringThread.start();
            }
        }

    }
    /**
     * Switch to listen mode and wait for the meter to connect
     */
    public void switchToListenMode() {
        // Acts only when the meter preference dialog is not resumed and the connection reports
        // state 0. Classic listening starts first, and LE listening starts only on devices with
        // the BLE feature.
        if (MeterPreferenceDialog.sOnResume == false && mSupportBT && mMeterConnection != null && mLocalBluetoothAdapter.isEnabled() && mMeterConnection.getState() == 0) {
            mMeterConnection.listen();
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                mMeterConnection.LeListen();
            }
            writeLog("start monitor and listen bt connection");
        }
    }
}

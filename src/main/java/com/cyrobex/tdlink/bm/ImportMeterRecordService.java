/*
 * Runs a bound Android service that reads temperature records from a Bluetooth meter and saves the
 * ones not yet imported through ImportService. A client binds, passes the connection, MAC address
 * and mode flags through the setters, then calls startImport, which runs ImportThread. That thread
 * connects if needed, detects the meter, sets its clock and unit, reads records in burst mode with
 * a second pass for mismatched ones, filters each through processImport and saves the kept ones in
 * one call. Each step posts a state code to ImportHandler on the main thread, which turns it into
 * notification text, stores it in the static sLastState and sLastMessage, and broadcasts it with a
 * matching action. Static fields such as medicalRecords, mLastRecord and RecordFragment's dates
 * carry values between runs and to other classes.
 */
package com.cyrobex.tdlink.bm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.exception.BluetoothNotEnabledException;
import com.cyrobex.tdlink.bm.exception.ConnectedDeviceNotCorrectException;
import com.cyrobex.tdlink.bm.exception.NeedSelectMeterException;
import com.cyrobex.tdlink.bm.exception.NoPairMeterException;
import com.cyrobex.tdlink.bm.fragment.RecordFragment;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.model.MeterProfile;
import com.cyrobex.tdlink.bm.service.AnalysisService;
import com.cyrobex.tdlink.bm.service.ImportService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.MathUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.util.ShareUtils;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.taidoc.pclinklibrary.exceptions.MeterCmdWrongException;
import com.taidoc.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.taidoc.pclinklibrary.exceptions.NotSupportMeterException;
import com.taidoc.pclinklibrary.interfaces.CharacteristicChangedInterface;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.TD1035;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Also receives GATT characteristic changes through CharacteristicChangedInterface, but only once
 * setIsKNV has registered it in BLE mode.
 */
public class ImportMeterRecordService extends Service implements CharacteristicChangedInterface {

    /**
     * Used for Log and as the prefix of ShareUtils log entries, e.g. "ImportMeterService-finally".
     */
    private static final String TAG = "ImportMeterService";
    /**
     * Handler running on the service's background thread.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Looper of the service's background thread.
     */
    private Looper mServiceLooper;

    /**
     * Receives every state code sent by ImportThread; the thread never touches the UI or the
     * notification itself.
     */
    private ImportHandler mImportHandler;
    private BluetoothAdapter mLocalBluetoothAdapter;
    /**
     * Set by meter detection in ImportThread and set back to null in its finally block;
     * stopBurstMode casts it to TD1035, so it must be non-null when that runs.
     */
    private AbstractMeter mMeter;
    /**
     * Supplied by the client before startImport; with a null connection the import thread does no
     * work and sends no state.
     */
    private AndroidBluetoothConnection mMeterConnection;
    /**
     * startImport creates a thread only while this is null, and only stopImportThread sets it back
     * to null, so one binding runs at most one import thread.
     */
    private ImportThread mImportThread;

    private ImportService mImportService;
    private AnalysisService mAnalysisService;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * When true, bytes from characteristic changes are collected into mKNVData.
     */
    private boolean mIsKNV;
    /**
     * Created only by setIsKNV when both BLE and KNV are set, and grows by every notified byte.
     */
    private List<Byte> mKNVData;
    /**
     * Used to connect when a connect is needed and as the meter-profile key when the USERNAME
     * preference is empty; an empty value raises NeedSelectMeterException only on the connect
     * path.
     */
    private String mMeterMACAddress;

    /**
     * In listen mode without BLE the thread makes no connect call and uses the connection as it
     * is.
     */
    private boolean mStartByListenMode;
    /**
     * Selects the LeConnect, LeDisconnect and LeListen calls instead of the classic ones; must be
     * set before setIsKNV.
     */
    private boolean mBLEMode;
    /**
     * When true, the meter's current-user records are cleared right after detection and the
     * BLE_PAIRED_METER_INIT_ preference for mMeterPos is set to "1".
     */
    private boolean mNeedDelete;
    /**
     * Checked after each kept record; false ends the current pass.
     */
    private boolean mNeedImport = true;

    /**
     * Suffix of the BLE_PAIRED_METER_INIT_ preference key written when records are deleted.
     */
    private int mMeterPos;
    /**
     * Set when a notification is posted because ImportActivity is not resumed; reset by the
     * ImportHandler constructor and by a finish that arrives while bound.
     */
    public static boolean isShowNotify = false;
    /**
     * Only checked for null by ImportHandler.unBindService.
     */
    private ServiceConnection mImportMeterRecordServiceConnection;

    /**
     * Set true at the start of ImportThread.run and false at the end of its finally block;
     * startImport starts nothing while it is true.
     */
    public static boolean sImportThreadStarted;
    /**
     * Read by ImportHandler.unBindService as one condition for clearing isShowNotify on a finish.
     */
    public static boolean sBound;

    /**
     * Code 0 goes to ServiceHandler; codes 1 to 18 are import states sent to ImportHandler, which
     * maps each to a broadcast action.
     */
    public static final int MESSAGE_BIND_SERVICE = 0;
    public static final int MESSAGE_STATE_READY_START_IMPORT = 1;
    public static final int MESSAGE_STATE_NEED_TO_PAIR_DEVICE = 2;
    public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 3;
    public static final int MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
    public static final int MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT = 5;
    public static final int MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
    public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 7;
    public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 8;
    public static final int MESSAGE_STATE_CONNECTING_METER = 9;
    public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 10;
    public static final int MESSAGE_STATE_IMPORTING = 11;
    public static final int MESSAGE_STATE_IMPORT_SUCCESSFUL = 12;
    public static final int MESSAGE_STATE_NO_RECORD_TO_IMPORT = 13;
    public static final int MESSAGE_STATE_COMMUNICATION_TIMEOUT = 14;
    public static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 15;
    public static final int MESSAGE_STATE_FINISH_IMPORT = 16;
    public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 17;
    public static final int MESSAGE_STATE_TURN_OFF_METER = 18;
    /**
     * Extra key carrying the computed notification text in every state broadcast.
     */
    public static final String IMPORT_MESSAGE = "IMPORT_MESSAGE";
    /**
     * Extra key for the state code in the intent the notification opens.
     */
    public static final String STATE = "STATE";
    /**
     * Boolean extra set to true on the intent the notification opens.
     */
    public static final String START_BY_IMPORT_SERVICE = "START_BY_IMPORT_SERVICE";
    /**
     * Bundle key for the running count of kept records sent with MESSAGE_STATE_IMPORTING.
     */
    public static final String IMPORT_RECORDS = "IMPORT_RECORDS";

    /**
     * Text of the last handled state; MESSAGE_STATE_TURN_OFF_METER reuses it as its own text.
     */
    public static String sLastMessage = "";
    /**
     * Written for each handled state on the main thread; the import thread's finally block reads
     * it to decide whether to send MESSAGE_STATE_FINISH_IMPORT.
     */
    public static int sLastState;

    /**
     * Records kept by processImport during a run; emptied at the start of each run and set to null
     * when a run ends with turnOffFlag set. processImport needs it non-null.
     */
    public static List<AbstractRecord> medicalRecords;
    /**
     * Set by updateLastRecord; its start and measure times seed RecordFragment's dates at the
     * start of each run.
     */
    public static MedicalRecord mLastRecord;
    public static MedicalRecord mFirstRecord;

    /**
     * Rebuilt on each showNotification call.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Written by ImportHandler.showNotification before sendBroadcast reads it, and reused as the
     * text of the finish notification.
     */
    private String mNotificationContent;


    /**
     * Binder of this Service.
     */
    private final IBinder mBinder = new ImportBinder();

    /**
     * IBinder implement of this Service.
     */
    public class ImportBinder extends Binder {
        /**
         * Lets a local client reach the setters and startImport directly.
         */
        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    @Override
    public IBinder onBind( final Intent intent) {
        // The bind code only makes ServiceHandler log; the binder is returned without waiting for
        // it.
        final Message handlerMsg = mServiceHandler.obtainMessage();
        handlerMsg.what = MESSAGE_BIND_SERVICE;
        mServiceHandler.sendMessage(handlerMsg);
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Background looper used only by ServiceHandler for the bind message.
        final HandlerThread serviceThread = new HandlerThread(
                "ImportMeterRecordServiceArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();

        // Opens the database and creates both services before any import can run, and loads
        // today's first and last records.
        setInstance();

        mServiceLooper = serviceThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, this);
        mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
        // Built with no looper argument inside onCreate, which runs on the main thread, so state
        // messages are handled on the main thread.
        mImportHandler = new ImportHandler(this);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        writeLog("unbind import service");
        // Drops the thread reference so a later startImport can create a new thread; a thread
        // already running is not interrupted.
        stopImportThread();
        writeLog("import service done");
        return super.onUnbind(intent);
    }

    public void setImportMeterRecordServiceConnection(
            final ServiceConnection serviceConnection) {
        // Stored only so unBindService can check that a connection was set.
        mImportMeterRecordServiceConnection = serviceConnection;
    }

    public void setMeterConnection(final AndroidBluetoothConnection connection) {
        mMeterConnection = connection;
    }

    public void setMeterMACAddress(final String address) {
        mMeterMACAddress = address;
    }

    public void setStartByListenMode(final boolean isStart) {
        mStartByListenMode = isStart;
    }

    public void setBLEMode(final boolean isBLEMode) {
        mBLEMode = isBLEMode;
    }

    public void setNeedDelete(final boolean isNeed) {
        mNeedDelete = isNeed;
    }

    public void setMeterPos(final int meterPos) {
        mMeterPos = meterPos;
    }

    public void setIsKNV(final boolean isKNV) {
        // Registers this service and starts a new byte list only when BLE mode is already set;
        // call it after setMeterConnection and setBLEMode.
        mIsKNV = isKNV;
        if (mBLEMode && mIsKNV) {
            mMeterConnection.setCharacteristicChangedHandler(this);
            mKNVData = new ArrayList<Byte>();
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic) {

        // Appends each byte of the changed value to mKNVData in arrival order, e.g. a 3-byte value
        // grows the list by 3; a null value adds nothing.
        byte[] data = characteristic.getValue();
        if (data != null) {
            if (mIsKNV) {
                for (byte datum : data) {
                    mKNVData.add(datum);
                }
            }
        }
    }

    public void startImport() {
        // A second call while the first thread is referenced or still marked started creates
        // nothing.
        if (mImportThread == null && !sImportThreadStarted) {
            mImportThread = new ImportThread();
            mImportThread.start();
            writeLog("start import thread");
        }
    }

    private void setInstance() {
        // The DEMO_MODE preference is read as a string and parsed, so any value other than "true",
        // ignoring case, counts as false.
        boolean isDemo =
                Boolean.valueOf(SharePreferencesUtils
                        .getValueFromSharedPreferences(getApplicationContext(),
                                "DEMO_MODE", false)
                        .toString());
        mDbHelper = DbHelper.getDbHelper(getApplicationContext());
        mDb = mDbHelper.openDb();
        mImportService = new ImportService(mDb, isDemo, getApplicationContext());
        mAnalysisService = AnalysisService.newInstance(mDb, isDemo);

        updateLastRecord(getApplicationContext(), mAnalysisService);
    }

    /**
     * Refreshes the static mLastRecord and mFirstRecord from today's Ear records: element 0
     * becomes mLastRecord and the final element mFirstRecord, e.g. with three records, indexes 0
     * and 2. An empty list leaves both at their earlier values.
     */
    public static void updateLastRecord(final Context context, final AnalysisService analysisService) {
        boolean isDemo =
                Boolean.valueOf(SharePreferencesUtils
                        .getValueFromSharedPreferences(context,
                                "DEMO_MODE", false)
                        .toString());
        List<MedicalRecord> medicalRecords =
        analysisService.findTodayMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType.Ear, isDemo);
        if (medicalRecords.size() > 0) {
            mLastRecord = medicalRecords.get(0);
            mFirstRecord = medicalRecords.get(medicalRecords.size() - 1);
        }
    }

    /**
     * Shows the import progress notification that opens the import screen.
     */
    private void showNotification(final String title,
            final String content, final Message msg) {
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_notification_launcher);
        mBuilder.setAutoCancel(true);

        // A fixed id, so each state replaces the same notification instead of adding another.
        final int id = 1387;
        final Intent resultIntent = new Intent(this, ImportActivity.class);
        resultIntent.putExtra(START_BY_IMPORT_SERVICE, true);
        // The opened screen receives the state code of the message that posted this notification.
        resultIntent.putExtra(STATE, msg.what);
        resultIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // The parent stack declared for ImportActivity is placed under it, so Back from the opened
        // screen follows that stack.
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ImportActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes the one pending intent carry the extras of
        // the latest state.
        final PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        
        // Every state except the finish shows an indeterminate progress bar; the finish shows only
        // its text.
        if (msg.what != MESSAGE_STATE_FINISH_IMPORT) {
            mBuilder.setProgress(0, 0, true);
        }
        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Handles messages on the service's background thread.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<ImportMeterRecordService> mService;

        public ServiceHandler(final Looper looper,
                final ImportMeterRecordService service) {
            super(looper);
            mService = new WeakReference<ImportMeterRecordService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {

            // The weak reference lets the service be collected while messages are still queued; a
            // collected service makes the message a no-op.
            ImportMeterRecordService service = mService.get();

            if (service == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_BIND_SERVICE:
                    Log.i(ImportMeterRecordService.TAG,
                            "bind import service");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns each import state into notification text, static last state and a broadcast, in that
     * order.
     */
    private static class ImportHandler extends Handler {
        private final WeakReference<ImportMeterRecordService> mService;

        public ImportHandler(final ImportMeterRecordService service) {
            mService = new WeakReference<ImportMeterRecordService>(service);
            isShowNotify = false;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg == null || mService == null) {
                return;
            }
            ImportMeterRecordService service = mService.get();
            if (service == null) {
                return;
            }
            // A finish that comes after the import screen has already closed on the import's last
            // state is dropped, so it leaves no state 16 behind to refuse the next import.
            if (msg.what == MESSAGE_STATE_FINISH_IMPORT && !ImportActivity.sStartImport) {
                return;
            }
            // Order matters: showNotification writes mNotificationContent, which sendBroadcast
            // then sends as IMPORT_MESSAGE.
            showNotification(msg, service);
            sendBroadcast(msg, service);
            unBindService(msg, service);
        }

        private void sendBroadcast(final Message msg, final ImportMeterRecordService service) {
            final Intent intent = new Intent();
            // States without a case are broadcast with no action.
            String content = service.mNotificationContent;
            switch (msg.what) {
                case MESSAGE_STATE_READY_START_IMPORT:
                    intent.setAction("com.cyrobex.tdlink.bm.READY_START_IMPORT");
                    break;
                case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
                    intent.setAction("com.cyrobex.tdlink.bm.NEED_TO_PAIR_DEVICE");
                    break;
                case MESSAGE_STATE_UNKNOWN_EXCEPTION:
                    intent.setAction("com.cyrobex.tdlink.bm.UNKNOWN_EXCEPTION");
                    break;
                case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
                    intent.setAction("com.cyrobex.tdlink.bm.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
                    break;
                case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
                    intent.setAction("com.cyrobex.tdlink.bm.CONNECTED_METER_NOT_CORRECT");
                    break;
                case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
                    intent.setAction("com.cyrobex.tdlink.bm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
                    break;
                case MESSAGE_STATE_EXCEED_RETRY_TIMES:
                    intent.setAction("com.cyrobex.tdlink.bm.EXCEED_RETRY_TIMES");
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_METER:
                    intent.setAction("com.cyrobex.tdlink.bm.NOT_SUPPORT_METER");
                    break;
                case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
                    intent.setAction("com.cyrobex.tdlink.bm.BT_NOT_ENABLED_EXCEPTION");
                    break;
                case MESSAGE_STATE_CONNECTING_METER:
                    intent.setAction("com.cyrobex.tdlink.bm.CONNECTING_METER");
                    break;
                case MESSAGE_STATE_CONNECT_METER_SUCCESS:
                    intent.setAction("com.cyrobex.tdlink.bm.CONNECT_METER_SUCCESS");
                    break;
                case MESSAGE_STATE_IMPORTING:
                    intent.setAction("com.cyrobex.tdlink.bm.IMPORTING");
                    break;
                case MESSAGE_STATE_IMPORT_SUCCESSFUL:
                    intent.setAction("com.cyrobex.tdlink.bm.IMPORT_SUCCESSFUL");
                    break;
                case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
                    intent.setAction("com.cyrobex.tdlink.bm.NO_RECORD_TO_IMPORT");
                    break;
                case MESSAGE_STATE_COMMUNICATION_TIMEOUT:
                    intent.setAction("com.cyrobex.tdlink.bm.COMMUICATION_TIMEOUT");
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                    intent.setAction("com.cyrobex.tdlink.bm.NOT_SUPPORT_BLUETOOTH");
                    break;
                case MESSAGE_STATE_FINISH_IMPORT:
                    intent.setAction("com.cyrobex.tdlink.bm.FINISH_IMPORT");
                    break;
                case MESSAGE_STATE_TURN_OFF_METER:
                    intent.setAction("com.cyrobex.tdlink.bm.INTENT_TURN_OFF_METER");
                    break;
            }
            // Every broadcast carries the text just computed, e.g. the pluralised record count
            // while importing.
            intent.putExtra(IMPORT_MESSAGE, content);

            service.getApplicationContext().sendBroadcast(intent);
        }

        /**
         * Computes the message text and the static state, and posts the notification while
         * ImportActivity is not resumed.
         */
        private void showNotification(final Message msg, final ImportMeterRecordService service) {
            String title = service.getString(R.string.title_import);
            // Only MESSAGE_STATE_TURN_OFF_METER keeps the previous state's text; every other state
            // starts from empty, so a state with no case below, such as
            // MESSAGE_STATE_CONNECT_METER_SUCCESS, gets empty text.
            String content = sLastMessage;
            if (msg.what != MESSAGE_STATE_TURN_OFF_METER) {
                content = "";
            }
            switch (msg.what) {
                case MESSAGE_STATE_FINISH_IMPORT:
                    // The finish repeats the text of the state handled before it, e.g. the
                    // import-successful message.
                    content = service.mNotificationContent;
                    break;
                case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
                case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
                case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
                case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
                    content = service.getString(R.string.confirm_pairing_and_selected_list);
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                    content = service.getString(R.string.android_device_not_support_bluetooth);
                    break;
                case MESSAGE_STATE_READY_START_IMPORT:
                    content = service.getString(R.string.import_process_ready_to_import);
                    break;
                case MESSAGE_STATE_CONNECTING_METER:
                    content = service.getString(R.string.import_process_connecting_meter);
                    break;
                case MESSAGE_STATE_IMPORTING:
                    // The count sent by the import thread is both the plural selector and the
                    // format argument, e.g. 3 picks the form for 3 and fills in "3".
                    int records = msg.getData().getInt(IMPORT_RECORDS);
                    content = service.getResources().getQuantityString(R.plurals.importing, records, records);
                    break;
                case MESSAGE_STATE_IMPORT_SUCCESSFUL:
                    content = service.getString(R.string.import_successful);
                    break;
                case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
                    content = service.getString(R.string.import_successful_no_record_to_import);
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_METER:
                    content = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
                    break;
                case MESSAGE_STATE_COMMUNICATION_TIMEOUT:
                // These four failures share one text.
                case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
                case MESSAGE_STATE_EXCEED_RETRY_TIMES:
                case MESSAGE_STATE_UNKNOWN_EXCEPTION:
                    content = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
                    break;
            }

            // A notification is posted only while ImportActivity is not resumed; the text and
            // static state below are updated either way.
            if (!ImportActivity.sOnResume) {
                isShowNotify = true;
                service.showNotification(title, content, msg);
            }
            service.mNotificationContent = content;
            sLastState = msg.what;
            sLastMessage = content;
        }

        private void unBindService(final Message msg, final ImportMeterRecordService service) {
            // Clears isShowNotify when a finish arrives while bound and a connection has been set;
            // other states leave it unchanged.
            if (msg.what == MESSAGE_STATE_FINISH_IMPORT && sBound
                    && service.mImportMeterRecordServiceConnection != null) {
                isShowNotify = false;
            }
        }

    }

    /**
     * Runs one import from connect to disconnect; its progress leaves the thread only as state
     * messages to mImportHandler.
     */
    private class ImportThread extends Thread {

        /**
         * Project code of the detected meter; it stays empty when detection never succeeds, so the
         * "1035" checks in finally do not match then.
         */
        private String mProjCode;
        /**
         * 0 normally; 2 after a retry or timeout failure, which makes finally disconnect even a
         * BLE 1035, drop medicalRecords and send MESSAGE_STATE_TURN_OFF_METER instead of a finish.
         */
        private int turnOffFlag = 0;

        @Override
        public void run() {
            // The thread gets a message queue so that Handlers can be created on it during the
            // import. Its looper is quit once the import is over, so Looper.loop at the end
            // returns and the thread ends.
            Looper.prepare();
            boolean isDemo =
                    Boolean.valueOf(SharePreferencesUtils
                            .getValueFromSharedPreferences(getApplicationContext(),
                                    "DEMO_MODE", false).toString());
            // Reset to empty rather than null, so equals("1035") in finally meets a non-null value
            // even when the run fails before detection.
            mProjCode = "";
            sImportThreadStarted = true;
            // With no connection the whole import, including the finally cleanup, is skipped and
            // no state message is sent.
            if (mMeterConnection != null) {
                try {
                    // A missing adapter passes this check; only an adapter that reports disabled
                    // throws.
                    if (mLocalBluetoothAdapter != null
                            && !mLocalBluetoothAdapter.isEnabled()) {
                        throw new BluetoothNotEnabledException();
                    }
                    // Both states are queued before any connect work, so ready is handled before
                    // connecting.
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_READY_START_IMPORT);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING_METER);
                    boolean needConnect;

                    // No connect when running in classic listen mode or when getState() already
                    // returns 3 or 4; otherwise a connect by MAC address is made.
                    if ((mStartByListenMode && !mBLEMode)
                            || (mMeterConnection.getState() == 4
                            || mMeterConnection.getState() == 3)) {
                        needConnect = false;
                    } else {
                        needConnect = true;
                    }

                    if (needConnect) {
                        if (TextUtils.isEmpty(mMeterMACAddress)) {
                            throw new NeedSelectMeterException();
                        }
                        BluetoothDevice device = BluetoothUtil
                                .getPairedDevice(mMeterMACAddress);
                        // BLE uses LeConnect with the application context; classic mode uses
                        // connect.
                        if (mBLEMode) {
                            mMeterConnection.LeConnect(
                                    getApplicationContext(), device);
                        } else {
                            mMeterConnection.connect(device);
                        }
                        // Busy-waits without sleeping until getState() returns 3; once more than
                        // 10000 ms have passed, e.g. 10001 ms, CommunicationTimeoutException is
                        // thrown and its catch sets turnOffFlag to 2.
                        Long nowTime = System.currentTimeMillis();
                        while (mMeterConnection.getState() != 3) {
                            if (System.currentTimeMillis()
                                    - nowTime > 10000) {
                                throw new CommunicationTimeoutException();
                            }
                        }
                        // In BLE mode LeConnected is called only after the wait has seen state 3.
                        if (mBLEMode) {
                            mMeterConnection.LeConnected(device);
                        }
                    }
                    // A null detection result becomes NotSupportMeterException, so mMeter is
                    // non-null from here on.
                    mMeter = MeterManager
                            .detectConnectedMeterSkipCmd22(mMeterConnection);
                    if (mMeter == null) {
                        throw new NotSupportMeterException();
                    } else {
                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_METER_SUCCESS);
                    }
                    mProjCode = mMeter.getDeviceModel().getProjectCode();
                    if (mNeedDelete) {
                        mMeter.clearMeasureRecords(PCLinkLibraryEnum.User.CurrentUser);
                        SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(),
                                "BLE_PAIRED_METER_INIT_" + mMeterPos, "1");
                    }
                    // The meter clock is set to the phone's current time on every run, before any
                    // record is read.
                    mMeter.setSystemClock(new Date());
                    // Celsius is sent as 1 and any other unit as 2.
                    TDLinkEnum.TemperatureUnit unit = MedicalRecordUtils.getTMUnitSetting(getApplicationContext());
                    ((TD1035)mMeter).setMeterUnit(unit == TDLinkEnum.TemperatureUnit.Celsius ? 1 : 2);

                    // Number of stored records for the current user; it bounds the pass-0 loop.
                    int recordCount = mMeter.getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.CurrentUser)
                            .getStorageNumber();
                    // The static list is reused across runs, so an existing one is emptied rather
                    // than replaced.
                    if (medicalRecords == null) {
                        medicalRecords = new ArrayList<AbstractRecord>();
                    } else {
                        medicalRecords.clear();
                    }

                    String meterType = mProjCode;
                    String userSerial = mMeter.getSerialNumberRecord().getSerialNumber();
                    boolean isNewMeter = false;
                    // The profile key is the USERNAME preference when set, otherwise the MAC
                    // address; the meter counts as new when no profile exists under that key.
                    String deviceId = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
                            "USERNAME", "").toString();
                    if (!TextUtils.isEmpty(deviceId)) {
                        if (mImportService.findMeterProfileCount(deviceId) == 0) {
                            isNewMeter = true;
                        }
                    } else {
                        if (mImportService.findMeterProfileCount(mMeterMACAddress) == 0) {
                            isNewMeter = true;
                        }
                    }

                    MeterProfile currentMeterProfile;
                    if (isNewMeter) {
                        if (!TextUtils.isEmpty(deviceId)) {
                            // With a username key, the first profile found under this MAC address
                            // is removed before a profile is inserted under the username.
                            if (mImportService.findImportMeterProfile(mMeterMACAddress, -1).size() > 0) {
                                mImportService.removeMeterProfile(mImportService.findImportMeterProfile(mMeterMACAddress, -1).get(0));
                            }
                            mImportService.insertMeterProfile(deviceId, meterType, userSerial);
                        } else {
                            mImportService.insertMeterProfile(mMeterMACAddress, meterType, userSerial);
                        }
                    }

                    // The shared dates are cleared, then seeded from today's last record when one
                    // is loaded: its start time and its measure time. processImport compares each
                    // record with mPrevMeasureDate.
                    RecordFragment.mPrevMeasureDate = null;
                    RecordFragment.mMeasureStartDate = null;
                    if (mFirstRecord != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(mLastRecord.getStartDateTime());
                        RecordFragment.mMeasureStartDate = cal.getTime();
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTimeInMillis(mLastRecord.getMeasureDateTime());
                        RecordFragment.mPrevMeasureDate = cal2.getTime();
                    }
                    // Pass-0 indexes whose embedded number did not equal the loop index.
                    List<Integer> mismatchedIndexes = new ArrayList<Integer>();
                    // With no stored records nothing is read, burst mode is not started and the
                    // run reports MESSAGE_STATE_NO_RECORD_TO_IMPORT.
                    if (recordCount > 0) {
                        ((TD1035) mMeter).startBurstMode();

                        if (!TextUtils.isEmpty(deviceId)) {
                            // Looks up the profile just inserted or found; get(0) needs at least
                            // one match. A profile with no device id gets the meter's serial
                            // number and project code and is saved.
                            currentMeterProfile = mImportService.findImportMeterProfile(deviceId, -1).get(0);

                            if (TextUtils.isEmpty(currentMeterProfile.getDeviceId())) {
                                currentMeterProfile.setDeviceId(userSerial);
                                currentMeterProfile.setDeviceType(meterType);
                                mImportService.updateMeterProfile(currentMeterProfile);
                            }
                        } else {
                            currentMeterProfile = mImportService.findImportMeterProfile(mMeterMACAddress, -1).get(0);
                        }

                        int[] cmds8;

                        // Filled from the record at meter index 0, read first on pass 0 and again
                        // on pass 1 if index 0 mismatched; it is later saved as the profile's
                        // last-import marker.
                        String headerStr = null;
                        // A break inside only ends the current pass, so pass 1 still runs and
                        // stopBurstMode is called on every run that read records, even with no
                        // mismatches.
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                // On pass 1, recordCount becomes the number of mismatches
                                // collected on pass 0. Burst mode is stopped first, and those
                                // records are then read again with getStorageDataRecord.
                                recordCount = mismatchedIndexes.size();
                                stopBurstMode();
                            }
                            for (int i = 0; i < recordCount; i++) {
                                // The meter's record index: the loop index on pass 0, a collected
                                // mismatch on pass 1.
                                int index = pass == 0 ? i : mismatchedIndexes.get(i);
                                AbstractRecord medicalRecord;
                                if (pass == 0) {
                                    // Each burst record is 16 ints: the first and last eight go
                                    // separately to convertCmdsToRecord, and ints 12 and 13 form a
                                    // number low part first, e.g. 5 and 1 give 5 + 256 = 261. A
                                    // mismatched record is still converted and processed here; its
                                    // index is only noted for a second read.
                                    int[] cmds16 = mMeterConnection.receive(16);
                                    int currentSN = cmds16[12] + (cmds16[13] << 8);
                                    if (currentSN != i) {
                                        mismatchedIndexes.add(i);
                                    }
                                    cmds8 = Arrays.copyOf(cmds16, 8);
                                    int[] cmds8End = Arrays.copyOfRange(cmds16, 8, 16);
                                    medicalRecord = ((TD1035) mMeter).convertCmdsToRecord(cmds8, cmds8End);
                                } else {
                                    medicalRecord = mMeter.getStorageDataRecord(index);
                                }
                                if (index == 0) {
                                    headerStr = medicalRecord.trimTaidocBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035();
                                }

                                // Stop reading at the first record that is not imported
                                if (processImport(medicalRecord, isNewMeter, currentMeterProfile)) {
                                    // Each kept record reports the size of medicalRecords, not the
                                    // loop index, so records processImport skipped do not raise
                                    // the count.
                                    Message msg = mImportHandler.obtainMessage(MESSAGE_STATE_IMPORTING);
                                    Bundle data = new Bundle();
                                    data.putInt(IMPORT_RECORDS, medicalRecords.size());
                                    msg.setData(data);
                                    mImportHandler.sendMessage(msg);
                                } else {
                                    break;
                                }
                                if (!mNeedImport) {
                                    break;
                                }
                            }
                        }
                        // Records are saved in one call after both passes; mLastRecord's measure
                        // time, if loaded, becomes the end date passed in.
                        if (medicalRecords != null && medicalRecords.size() > 0) {
                            Date measureEndTime = null;
                            if (mLastRecord != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(mLastRecord.getMeasureDateTime());
                                measureEndTime = cal.getTime();
                            }

                            // dates holds start then end and is read back after
                            // importMedicalRecords, so entries the import service leaves in it
                            // become RecordFragment's start and previous-measure dates.
                            List<Date> dates = new ArrayList<Date>();
                            dates.add(RecordFragment.mMeasureStartDate);
                            dates.add(measureEndTime);

                            TDLinkEnum.ImportStatus importStatus =
                                    mImportService.importMedicalRecords(medicalRecords, currentMeterProfile, isDemo, dates);

                            RecordFragment.mMeasureStartDate = dates.get(0);
                            RecordFragment.mPrevMeasureDate = dates.get(1);

                            // The profile and the TEMP_ preferences are updated only on
                            // ImportSuccess; the success or no-record state sent below depends
                            // only on whether records were kept.
                            if (importStatus.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {

                                //record imported serial number
                                SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(),
                                        "TEMP_METER", userSerial);

                                //record imported register extension
                                SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(),
                                        "TEMP_REGISTER_EXTENSION", "0");

                                // The header string of record 0 is stored as bytes; processImport
                                // later reads its first eight bytes with bytesToLong.
                                currentMeterProfile.setLastImport(MathUtils.convertStrToBytes(headerStr));
                                currentMeterProfile.setIsDemo(isDemo ? 1 : 0);
                                mImportService.updateMeterProfile(currentMeterProfile);
                            }
                        }
                    }

                    if (medicalRecords != null && medicalRecords.size() > 0) {
                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_IMPORT_SUCCESSFUL);
                    } else {
                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_NO_RECORD_TO_IMPORT);
                    }
                } catch (final NoPairMeterException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, NoPairMeterException.class.getSimpleName()));
                    Log.e(TAG, "NoPairMeterException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_PAIR_DEVICE);
                } catch (final NeedSelectMeterException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, NeedSelectMeterException.class.getSimpleName()));
                    Log.e(TAG, "NeedSelectMeterException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
                } catch (final ConnectedDeviceNotCorrectException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, ConnectedDeviceNotCorrectException.class.getSimpleName()));
                    Log.e(TAG, "ConnectedDeviceNotCorrectException",
                            e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT);
                } catch (final AndroidDeviceBluetoothUtilException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, AndroidDeviceBluetoothUtilException.class.getSimpleName()));
                    Log.e(TAG, "AndroidDeviceBluetoothUtilException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
                } catch (final ExceedRetryTimesException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, ExceedRetryTimesException.class.getSimpleName()));
                    Log.e(TAG, "ExceedRetryTimesException", e);
                    turnOffFlag = 2;
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_EXCEED_RETRY_TIMES);
                } catch (final NotSupportMeterException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, NotSupportMeterException.class.getSimpleName()));
                    Log.e(TAG, "NotSupportMeterException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                } catch (final CommunicationTimeoutException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, CommunicationTimeoutException.class.getSimpleName()));
                    Log.e(TAG, "CommunicationTimeoutException", e);
                    // Keeps a flag already set and otherwise sets 2; both ways the value is 2.
                    turnOffFlag = turnOffFlag == 0 ? 2 : turnOffFlag;
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_COMMUNICATION_TIMEOUT);
                } catch (final NotSupportBluetoothException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, NotSupportBluetoothException.class.getSimpleName()));
                    Log.e(TAG, "NotSupportBluetoothException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
                } catch (final MeterCmdWrongException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, MeterCmdWrongException.class.getSimpleName()));
                    Log.e(TAG, "MeterCmdWrongException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
                } catch (final BluetoothNotEnabledException e) {
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, BluetoothNotEnabledException.class.getSimpleName()));
                    Log.e(TAG, "BluetoothNotEnabledException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION);
                } catch (
                        final Exception e
                        ) {
                    // Any other exception, including runtime ones such as an empty profile lookup,
                    // is reported as MESSAGE_STATE_UNKNOWN_EXCEPTION.
                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, Exception.class.getSimpleName()));
                    Log.e(TAG, "unknown exception", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
                } finally {
                    // 1035 meters are not turned off here
                    if (!mProjCode.equals("1035")
                            && mMeterConnection != null && mMeter != null
                            && (mMeterConnection.getState() == 3
                            || mMeterConnection.getState() == 4)) {
                        mMeter.turnOffMeterOrBluetooth(0);
                    }
                    // Disconnecting and listening again happen only with an enabled adapter; with
                    // Bluetooth off this block is skipped.
                    if (mMeterConnection != null
                            && mLocalBluetoothAdapter != null
                            && mLocalBluetoothAdapter.isEnabled()) {
                        // In BLE mode a 1035 stays connected unless turnOffFlag is 2; classic mode
                        // always disconnects and, on devices with the BLE feature, also calls
                        // LeDisconnect.
                        if (mBLEMode) {
                            if (!mProjCode.equals("1035")) {
                                mMeterConnection.LeDisconnect();
                            } else if (turnOffFlag == 2) {
                                mMeterConnection.LeDisconnect();
                            }
                        } else {
                            mMeterConnection.disconnect();
                            if (getPackageManager().hasSystemFeature(
                                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                                mMeterConnection.LeDisconnect();
                            }
                        }

                        // Listening restarts only when the disconnect left state 0; a BLE 1035
                        // with flag 2 gets another LeDisconnect instead of LeListen, and a BLE
                        // 1035 with flag 0 gets neither.
                        if (mMeterConnection.getState() == 0) {
                            if (mBLEMode) {
                                if (!mProjCode.equals("1035")) {
                                    mMeterConnection.LeListen();
                                } else if (turnOffFlag == 2) {
                                    mMeterConnection.LeDisconnect();
                                }
                            } else {
                                mMeterConnection.listen();
                                if (getPackageManager().hasSystemFeature(
                                        PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    mMeterConnection.LeListen();
                                }
                            }
                        }
                    }

                    // Cleared on every exit path of the try block.
                    mMeter = null;
                    try {
                        // A 200 ms pause before the end-state choice below, which reads sLastState
                        // as last written by ImportHandler on the main thread.
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                    // A set turnOffFlag wins: medicalRecords is dropped and
                    // MESSAGE_STATE_TURN_OFF_METER repeats the last text. Otherwise a finish is
                    // sent only if ImportHandler has already handled a success or no-record state;
                    // after other failures no finish is sent.
                    if (turnOffFlag != 0) {
                        medicalRecords = null;
                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_TURN_OFF_METER);
                    } else if (sLastState == MESSAGE_STATE_IMPORT_SUCCESSFUL || sLastState == MESSAGE_STATE_NO_RECORD_TO_IMPORT) {
                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_IMPORT);
                    }

                    // The static AlertService end times are reset to -1 after every run, whatever
                    // its result.
                    if (AlertService.mBatteryEndTime != -1L) {
                        AlertService.mBatteryEndTime = -1L;
                    }
                    if (AlertService.mPlaceEndTime != -1L) {
                        AlertService.mPlaceEndTime = -1L;
                    }

                    ShareUtils.addLog(getApplicationContext(), String.format("%s-%s", TAG, "finally"));
                    // Cleared last, so startImport cannot create a new thread until all the
                    // cleanup above has run.
                    sImportThreadStarted = false;
                }
            }
            Looper.myLooper().quit();
            Looper.loop();
        }

    }

    /**
     * Sends the stop command, then reads 8-int chunks until receive returns null or any non-empty
     * array, sleeping 50 ms on the 1st, 11th, 21st empty read and so on, since i % 10 is 0 there.
     */
    private void stopBurstMode() {
        ((TD1035) mMeter).stopBurstMode();
        int i = 0;
        while (true) {
            int[] rx_cmds8 = mMeterConnection.receive(8);
            if (rx_cmds8 == null || rx_cmds8.length > 0) {
                return;
            }
            int condi = i++ % 10;
            if (condi == 0) {
                try {
                    Thread.sleep(50);
                } catch (final Exception e) {
                    ;
                }
            }
        }
    }

    /**
     * Reads the first eight bytes as a big-endian long, e.g. 00 00 00 00 00 00 01 00 gives 256.
     * After the flip the limit is the input length, so fewer than eight bytes throw
     * BufferUnderflowException, more than 64 throw BufferOverflowException, and bytes past the
     * eighth are ignored.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(bytes);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    private void stopImportThread() {
        // Only clears the reference; a running thread continues to the end of run, and
        // sImportThreadStarted still blocks startImport meanwhile.
        if (mImportThread != null) {
            mImportThread = null;
            writeLog("stop import thread");
        }
    }

    /**
     * Returns false to stop the import loop and true to let it go on; true does not mean the
     * record was added, since a record in the same hour with no minute difference from
     * mPrevMeasureDate is skipped yet returns true. Kept records go into the static
     * medicalRecords, which must be non-null.
     */
    public static boolean processImport(final AbstractRecord record, final boolean isNew, MeterProfile profile) {
        boolean importable = false;
        // A new meter, no profile or no last-import marker lets every record pass this first
        // check.
        if (isNew || profile == null || profile.getLastImport() == null) {
            importable = true;
        } else {
            // The marker is decoded with bytesToLong; its time gets second 0 and the record's time
            // second 1 before the minute difference is taken.
            long lastImport = ImportMeterRecordService.bytesToLong(profile.getLastImport());
            long recTimeInMillis = ((TemperatureRecord) record).getMeasureTime().getTime();

            Calendar importDate = Calendar.getInstance();
            Calendar recordDate = Calendar.getInstance();
            importDate.setTimeInMillis(lastImport);
            recordDate.setTimeInMillis(recTimeInMillis);

            importDate.set(Calendar.SECOND, 0);
            recordDate.set(Calendar.SECOND, 1);

            // Math.abs makes the difference non-negative before the int cast.
            int minutesDiff = (int) Math.abs(
                    DateUtils.calculateDifferenceInMinutes(
                            importDate.getTimeInMillis(),
                            recordDate.getTimeInMillis()));
            if (minutesDiff < 0) {
                importable = false;
            } else {
                // Only the hour of day and, through DateUtils.isDiffMin, the minute are compared,
                // not the date; a record in the marker's hour that isDiffMin reports as not
                // differing returns false and ends the import.
                if (importDate.get(Calendar.HOUR_OF_DAY) == recordDate.get(Calendar.HOUR_OF_DAY) &&
                        !DateUtils.isDiffMin(importDate, recordDate)) {
                    return false;
                }
                importable = true;
            }
        }

        if (importable && record instanceof TemperatureRecord) {
            TemperatureRecord temperatureRecord = (TemperatureRecord) record;

            Date measureTime = temperatureRecord.getMeasureTime();
            // Date.getYear counts from 1900, e.g. 110 for 2010; records dated before 2010 return
            // false and so end the import loop at that record.
            if ((measureTime.getYear() + 1900) < 2010) {
                return false;
            }

            // Each added record becomes the new mPrevMeasureDate, so later records are compared
            // with the last kept one, not the last read one.
            if (RecordFragment.mPrevMeasureDate != null) {
                Calendar prevCalendarTime = Calendar.getInstance();
                Calendar currCalendarTime = Calendar.getInstance();
                prevCalendarTime.setTimeInMillis(RecordFragment.mPrevMeasureDate.getTime());
                currCalendarTime.setTimeInMillis(measureTime.getTime());
                prevCalendarTime.set(Calendar.SECOND, 0);
                currCalendarTime.set(Calendar.SECOND, 1);
                int minutesDiff = (int) Math.abs(DateUtils.calculateDifferenceInMinutes(prevCalendarTime.getTimeInMillis(),
                        currCalendarTime.getTimeInMillis()));
                // Only keep records that differ from the previous one by hour or minute
                if (minutesDiff >= 0
                        && (prevCalendarTime.get(Calendar.HOUR_OF_DAY) != currCalendarTime.get(Calendar.HOUR_OF_DAY)
                        || DateUtils.isDiffMin(prevCalendarTime, currCalendarTime))) {
                    medicalRecords.add(record);
                    RecordFragment.mPrevMeasureDate = temperatureRecord.getMeasureTime();
                }
            } else {
                // With no previous date the record is always added and becomes the first reference
                // point.
                medicalRecords.add(record);
                if (RecordFragment.mPrevMeasureDate == null) {
                    RecordFragment.mPrevMeasureDate = temperatureRecord.getMeasureTime();
                }
            }
            return true;
        }

        // Records failing the first check and records that are not TemperatureRecord return false.
        return false;
    }

    /**
     * The body is empty, so every writeLog call produces no output.
     */
    private void writeLog(final String log) {
    }

}

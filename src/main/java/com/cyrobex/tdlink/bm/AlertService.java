/*
 * Runs a bound background service that times repeated alerts for meter readings and meter faults.
 * When an alert fires, the service rings, vibrates, posts a notification and shows a dialog in
 * MainActivity. Binding posts a message to a background HandlerThread, which starts AlertThread.
 * That thread ticks once a second and compares the elapsed time with the static countdown
 * mEndTime. On expiry it pauses and sends a timeout to AlertHandler on the main thread, which
 * checks the fault states first and the last reading against the target range second, then
 * broadcasts the current notification text. Other code steers the cycle through shared static
 * fields: the fault end times, mThreadPaused, mMeterDisconnect and the countdown, which
 * setEndTime(0) or updateLastRecord can cut so it fires on the next tick.
 */
package com.cyrobex.tdlink.bm;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class AlertService extends Service {

    private static final String TAG = "AlertService";

    /**
     * Intent extra key for the notification text in the broadcast AlertHandler sends after each
     * message it handles.
     */
    public static final String ALERT_MESSAGE = "ALERT_MESSAGE";
    /**
     * Bundle key for the reading, stored as a double, attached to range alert messages.
     */
    public static final String ALERT_RECORD = "ALERT_RECORD";
    /**
     * Countdown length in milliseconds, which setEndTime stores as given. A
     * value of 0 makes the next unpaused tick report a timeout.
     */
    private static long mEndTime;
    /**
     * Milliseconds the paused AlertThread keeps the alert sounding: 10,000 after a timeout, 0 when
     * the dialog's OK or the -2 clearing ends it early.
     */
    private static long mRingtoneEndTime;
    /**
     * MESSAGE_BIND_SERVICE goes to ServiceHandler; the MESSAGE_STATE_* codes go to AlertHandler or
     * label notifications, where showNotification maps each one to its string.
     */
    public static final int MESSAGE_BIND_SERVICE = 0;
    public static final int MESSAGE_STATE_TIMEOUT = 1;
    public static final int MESSAGE_STATE_DISCONNECT = 3;
    public static final int MESSAGE_STATE_BATTERY_TIMEOUT = 2;
    public static final int MESSAGE_STATE_METER_PLACE_ERROR = 9;
    /**
     * showNotification and showAlertDialog set this to 1 when the alert was raised with
     * mDisconnectEndTime at 1; AlertHandler skips its timeout checks while it is 1.
     */
    public static int mMeterDisconnect = 0;
    /**
     * Paired meter count, read when AlertThread starts; with 0 the timeout checks are skipped.
     */
    public static int sMeterCount = 0;
    public static final int MESSAGE_STATE_FINISH = 4;
    public static final int MESSAGE_STATE_TM_HIGH = 7;
    public static final int MESSAGE_STATE_TM_LOW = 8;
    public static final String STATE = "STATE";
    public static final String START_BY_ALERT_SERVICE = "START_BY_ALERT_SERVICE";
    /**
     * Checked and cleared by unBindService, which unbinds only while this is true.
     */
    public static boolean sBound = false;
    /**
     * Starts at 0, so unless it is changed first, AlertThread's first tick marks a disconnect and
     * fires the countdown.
     */
    public static long mDisconnectEndTime = 0;
    /**
     * Created in onCreate on the main thread, so its messages, and the dialogs they open, run
     * there.
     */
    private AlertHandler mAlertHandler;
    public AlertDialog mAlertDialog;
    public AlertDialog.Builder mAlertDialogBuilder;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DataService mDataService;
    /**
     * Last reading; 0 means none, and checkRecordRange then raises nothing.
     */
    private float mRecordValue;
    private float mTargetLow, mTargetHigh;
    private AlertThread mAlertThread;
    private final IBinder mBinder = new AlertBinder();
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * True while AlertThread holds a fired alert before resuming its countdown; cleared by the
     * thread and by updateLastRecord.
     */
    public static boolean mThreadPaused = false;
    private MediaPlayer mMediaPlayer;
    /**
     * updateLastRecord re-arms the countdown for a low reading only while this is Immediately,
     * TooHigh or Normally, and for a high one only while it is Immediately, TooLow or Normally.
     */
    public static TDLinkEnum.AlertKind mAlertStatus = TDLinkEnum.AlertKind.Immediately;
    /**
     * Connection a client hands over through setServiceConnection; unBindService unbinds it on
     * MESSAGE_STATE_FINISH.
     */
    private ServiceConnection mServiceConnection;
    private MainActivity mActivity;
    private Vibrator mVibrator;

    private NotificationCompat.Builder mBuilder;
    /**
     * Large notification icon, decoded in onBind, recycled in onUnbind and decoded again by
     * showNotification when null.
     */
    private Bitmap mBmpNotify;
    /**
     * Text of the last mapped message, set by showNotification(Message, AlertService) even when
     * nothing is posted.
     */
    private String mNotificationContent;
    public static long mPlaceEndTime = -1;
    public static long mBatteryEndTime = -1;
    public static boolean sThreadStarted = false;
    public static String sLastMessage = "";
    public static int sLastState = 0;

    /**
     * Returned by onBind so a local client can reach this instance through getService.
     */
    public class AlertBinder extends Binder {
        public AlertService getService() {
            return AlertService.this;
        }
    }

    /**
     * Runs on the background HandlerThread; the weak reference lets the service be collected while
     * messages are still queued.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<AlertService> mService;

        public ServiceHandler(Looper looper, AlertService service) {
            super(looper);

            mService = new WeakReference<AlertService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the service is gone, and the message is then dropped.
            AlertService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    case MESSAGE_BIND_SERVICE: {
                        service.startAlert();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Main-thread handler that turns AlertThread's timeout and finish messages into alerts and a
     * broadcast.
     */
    private static class AlertHandler extends Handler {
        private UploadRecordService mUploadRecordService;
        private final WeakReference<AlertService> mService;

        public AlertHandler(AlertService service) {
            mService = new WeakReference<AlertService>(service);
        }

        @Override
        public void handleMessage(Message message) {
            Log.e(TAG,  "+++ 742 handleMessage AlertService ");
            if (message != null && mService != null) {
                AlertService service = mService.get();
                if (service != null) {
                    sendBroadcast(message, service);
                }
            }
        }

        /**
         * Handles the message, then always broadcasts an Intent with no action that carries the
         * notification text.
         */
        private void sendBroadcast(Message message, AlertService service) {
            Intent intent = new Intent();
            // Read before the switch runs, so the broadcast carries the text as it stood when the
            // message arrived.
            String msg = service.mNotificationContent;

            switch (message.what) {
                case MESSAGE_STATE_TIMEOUT:
                    // The checks run only with at least one paired meter, no disconnect already
                    // alerted, and MainActivity's mFirstOnResume set; a fault alert takes
                    // precedence over a range alert.
                    if (sMeterCount > 0 && mMeterDisconnect != 1 && MainActivity.mFirstOnResume) {
                        if (!service.checkOtherError()) {
                            service.checkRecordRange();
                        }
                    }
                    break;
                case MESSAGE_STATE_FINISH:
                    unBindService(message, service);
                    break;
            }

            // Codes without a case, such as MESSAGE_STATE_METER_PLACE_ERROR, reach here and only
            // broadcast.
            intent.putExtra(ALERT_MESSAGE, msg);
            service.getApplicationContext().sendBroadcast(intent);
        }

        /**
         * Ends the binding and silences the alert once AlertThread finishes; without a bound
         * connection it does nothing.
         */
        private void unBindService(Message message, AlertService service) {

            if (message.what == MESSAGE_STATE_FINISH) {
                if (sBound && service.mServiceConnection != null) {
                    service.getApplicationContext().unbindService(service.mServiceConnection);
                    sBound = false;
                    if (service.mMediaPlayer != null) {
                        service.mMediaPlayer.stop();
                        service.mMediaPlayer.release();
                        service.mMediaPlayer = null;
                    }
                    service.mVibrator.cancel();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting the thread is posted to the background handler so onBind returns at once;
        // startAlert ignores repeat binds.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = MESSAGE_BIND_SERVICE;
        mServiceHandler.sendMessage(msg);
        // Decoded here for the notification's large icon; onUnbind recycles it again.
        mBmpNotify = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);

        return mBinder;
    }

    @Override
    public void onCreate() {

        // Background looper for ServiceHandler, so startAlert runs off the main thread.
        HandlerThread thread = new HandlerThread("AlertServiceArguments",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Opens the database before any handler exists, since AlertThread reads records through
        // mDataService.
        setInstance();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, this);
        mAlertHandler = new AlertHandler(this);
    }

    @Override
    public void onDestroy() {

        // Only clears the flag; AlertThread leaves its loop at its next check and then sends
        // MESSAGE_STATE_FINISH.
        stopAlertThread();
        writeLog("alert service done");
    }

    @Override
    public boolean onUnbind(Intent intent) {

        writeLog("unbind alert service");

        // Stops sound and vibration when clients unbind; the player is kept, not released, and
        // AlertThread keeps running.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }

        if(mBmpNotify != null) {
            mBmpNotify.recycle();
            mBmpNotify = null;
        }
        return super.onUnbind(intent);
    }

    private void setInstance() {

        // The preference is parsed from its string form, so anything but "true", ignoring case,
        // counts as false.
        boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                getApplicationContext(), "DEMO_MODE",
                Boolean.valueOf(false)).toString());
        mDbHelper = DbHelper.getDbHelper(getApplicationContext());
        mDb = mDbHelper.openDb();
        mDataService = DataService.newInstance(mDb, demoMode);
    }

    /**
     * Countdown loop: each one-second tick either waits out a fired alert or checks the elapsed
     * time and the fault states.
     */
    private class AlertThread extends Thread {
        @Override
        public void run() {
            long lastRecordMillis;

            // Gives the thread a looper, which it enters only after the loop ends.
            Looper.prepare();
            // Loads the ringtone, targets, last reading and countdown before the first tick.
            initRingtone();
            updateTarget();
            updateLastRecord();
            updateAlertMinute();
            sMeterCount = MeterPreferenceDialog.getPairedDeviceCount(getApplicationContext());
            sThreadStarted = true;
            mThreadPaused = false;
            // The countdown is measured from here and restarted after each alert.
            lastRecordMillis = System.currentTimeMillis();
            mRingtoneEndTime = 0;

            while (sThreadStarted) {
                try {
                    if (mThreadPaused) {
                        // Keep the alert ringing for mRingtoneEndTime before resuming the countdown
                        long pausedMillis = System.currentTimeMillis();
                        long recordMillis;
                        recordMillis = System.currentTimeMillis() - pausedMillis;

                        // Checked once a second, so mRingtoneEndTime dropping to 0 ends the wait
                        // within a second; with 10,000 the alert sounds for about 10 to 11
                        // seconds.
                        while (recordMillis <= mRingtoneEndTime) {
                            Thread.sleep(1000);
                            recordMillis = System.currentTimeMillis() - pausedMillis;
                        }

                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop();
                        }
                        mVibrator.cancel();
                        // Reloads the interval from preferences and restarts the countdown from
                        // now.
                        updateAlertMinute();
                        lastRecordMillis = System.currentTimeMillis();
                        mThreadPaused = false;
                    } else {
                        long diff = System.currentTimeMillis() - lastRecordMillis;

                        // Example: with TM_ALERT_MIN at 1, mEndTime is 1,800,000, so the timeout
                        // fires on the first tick more than 30 minutes after lastRecordMillis.
                        if (mEndTime < diff) {
                            // Paused before the message is sent, so the next tick holds the alert
                            // instead of timing out again.
                            mThreadPaused = true;
                            mAlertHandler.sendEmptyMessage(MESSAGE_STATE_TIMEOUT);
                            // Holds the ringtone and vibration for 10 s unless the dialog's OK
                            // resets this.
                            mRingtoneEndTime = 10 * 1000;
                        } else {
                            // Error end times: 0 = just reported, 1 = alerting, -2 = cleared, -1 = idle
                            if (mBatteryEndTime == 0) {
                                // Only one fault advances per tick, battery first; the value 1 is
                                // what checkOtherError looks for when setEndTime(0) fires the next
                                // tick.
                                mBatteryEndTime = 1;
                                setEndTime(0);
                            } else if (mDisconnectEndTime == 0) {
                                mDisconnectEndTime = 1;
                                setEndTime(0);
                            } else if (mPlaceEndTime == 0) {
                                mPlaceEndTime = 1;
                                setEndTime(0);
                            } else if (mDisconnectEndTime == -2 || mBatteryEndTime == -2 || mPlaceEndTime == -2) {
                                // The states return to -1 only when a shown dialog is dismissed;
                                // otherwise -2 stays and is checked again on each tick.
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                    mRingtoneEndTime = 0;
                                    mAlertDialog = null;
                                    mAlertDialogBuilder = null;
                                    mDisconnectEndTime = -1;
                                    mBatteryEndTime = -1;
                                    mPlaceEndTime = -1;
                                }
                            }
                        }
                    }
                    // Exceptions in a tick, including interruption of the sleep, are caught and
                    // the loop continues.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
            // Reached after sThreadStarted is cleared; AlertHandler then unbinds and releases the
            // player.
            mAlertHandler.sendEmptyMessage(MESSAGE_STATE_FINISH);
            Looper.loop();
        }
    }

    private void startAlert() {

        // Guards against a second thread; sThreadStarted is static and is set by the thread itself
        // once run begins.
        if (mAlertThread == null && !sThreadStarted) {
            mAlertThread = new AlertService.AlertThread();
            mAlertThread.start();
            writeLog("start import thread");
        }
    }

    private void stopAlertThread() {

        if (mAlertThread != null && sThreadStarted) {

            sThreadStarted = false;
            mThreadPaused = false;
            mAlertThread = null;


            writeLog("stop alert thread");
        }
    }

    /**
     * The client's connection must be given here for MESSAGE_STATE_FINISH to unbind it.
     */
    public void setServiceConnection(ServiceConnection serviceConnection) {
        this.mServiceConnection = serviceConnection;
    }

    public void meterPlaceError() {
        // AlertHandler has no case for this code, so it only broadcasts the current notification
        // text.
        mAlertHandler.sendEmptyMessage(MESSAGE_STATE_METER_PLACE_ERROR);
    }

    /**
     * Sets up the vibrator and, only when RINGTONE_URL is non-empty, a looping player on the ring
     * stream; with an empty preference, alerts vibrate without sound. The player is not prepared
     * here; each alert calls prepare before start.
     */
    private void initRingtone() {
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mVibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
        try {
            String strUri = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
                    "RINGTONE_URL", "").toString();

            if (!TextUtils.isEmpty(strUri)) {
                mMediaPlayer = new MediaPlayer();
                Uri url = Uri.parse(strUri);
                if (TextUtils.isEmpty(strUri)) {
                    mMediaPlayer.setDataSource(AlertService.this, defaultRingtone);
                } else {
                    mMediaPlayer.setDataSource(AlertService.this, url);
                }
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the player after the ringtone preference changes; stopping first silences an alert
     * in progress, and an empty preference leaves no player.
     */
    public void updateRingtone() {
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if(mVibrator != null){
            mVibrator.cancel();
        }

        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            String strUri = SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
                    "RINGTONE_URL", "").toString();

            if (!TextUtils.isEmpty(strUri)) {
                mMediaPlayer = new MediaPlayer();
                Uri url = Uri.parse(strUri);
                if (TextUtils.isEmpty(strUri)) {
                    mMediaPlayer.setDataSource(AlertService.this, defaultRingtone);
                } else {
                    mMediaPlayer.setDataSource(AlertService.this, url);
                }
                AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alerts build their dialogs and read strings and dates from this activity, so it must be set
     * before the first timeout.
     */
    public void setContext(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Stores the value as milliseconds. Callers pass 0 to fire at the next tick.
     */
    public void setEndTime(long timeInMillis) {
        mEndTime = timeInMillis;
    }

    /**
     * Converts TM_ALERT_MIN to the countdown: 0, 1 and 2 select 5, 30 and 60 minutes, and any
     * other number is taken as minutes. Example: "2" gives 60 * 60000 = 3,600,000 ms; "15" gives
     * 900,000 ms.
     */
    public void updateAlertMinute() {
        Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                getApplicationContext(), "DEMO_MODE",
                Boolean.valueOf(false)).toString());
        int minute = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                getApplicationContext(), "TM_ALERT_MIN",
                "0").toString());
        int alertMinute;
        switch (minute) {
            case 0:
                alertMinute = 5;
                break;
            case 1:
                alertMinute = 30;
                break;
            case 2:
                alertMinute = 60;
                break;
            default:
                alertMinute = minute;
                break;
        }
        // Multiplying by a long literal keeps the product in long arithmetic.
        mEndTime = alertMinute * 60000L;
    }

    /**
     * Target limits are read as strings with defaults from PreferenceDefaultValue and used by both
     * range checks.
     */
    public void updateTarget() {
        mTargetLow = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
                "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW).toString());
        mTargetHigh = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
                "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());
    }

    /**
     * Seeds mRecordValue from the first record that findMedicalRecord returns; an empty list
     * leaves it unchanged.
     */
    private void updateLastRecord() {
        boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                getApplicationContext(), "DEMO_MODE",
                Boolean.valueOf(false)).toString());
        List<MedicalRecord> list = mDataService.findMedicalRecord(demoMode);
        if (list.size() > 0) {
            mRecordValue = (float) list.get(0).getValue1();
        }
    }

    /**
     * Stores a new reading and, if it is outside the targets or equals a meter limit constant,
     * switches mAlertStatus and fires the countdown on the next tick. Example: with targets 70 and
     * 180, 65 sets TooLow, 200 sets TooHigh, and 120 returns with the status unchanged.
     */
    public void updateLastRecord(float record, float tmType) {
        this.mRecordValue = record;
        // A zero reading is stored but raises nothing; checkRecordRange also ignores 0.
        if (record != 0) {
            // Low is tested first, so a reading below the low target alerts as low whatever the
            // high target is.
            if (record != TDLinkConst.TM_METER_LOW && !(mRecordValue < mTargetLow)) {
                if (record != TDLinkConst.TM_METER_HIGH && !(mRecordValue > mTargetHigh)) {
                    return;
                }
                // A repeated high reading while already TooHigh does not re-arm the countdown.
                if (mAlertStatus == TDLinkEnum.AlertKind.Immediately || mAlertStatus == TDLinkEnum.AlertKind.TooLow || mAlertStatus == TDLinkEnum.AlertKind.Normally) {
                    mAlertStatus = TDLinkEnum.AlertKind.TooHigh;
                    mThreadPaused = false;
                    setEndTime(0);
                }
                return;
            }
            if (mAlertStatus == TDLinkEnum.AlertKind.Immediately || mAlertStatus == TDLinkEnum.AlertKind.TooHigh || mAlertStatus == TDLinkEnum.AlertKind.Normally) {
                mAlertStatus = TDLinkEnum.AlertKind.TooLow;
                mThreadPaused = false;
                setEndTime(0);
            }
        }
    }

    /**
     * Set by checkRecordRange when the reading equals TM_METER_LOW or TM_METER_HIGH.
     */
    boolean maxLow = false, maxHigh = false;

    /**
     * Alerts for the first fault in state 1, checked in the order disconnect, battery, placement,
     * and returns true so the range check is skipped. Any exception is printed and yields false.
     */
    public boolean checkOtherError() {
        try {
            int resultId = -1;
            int state = -1;

            if (mDisconnectEndTime == 1) {
                resultId = R.string.meter_disconnect;
                state = MESSAGE_STATE_DISCONNECT;
            } else if (mBatteryEndTime == 1) {
                resultId = R.string.meter_battery_low_error;
                state = MESSAGE_STATE_BATTERY_TIMEOUT;
            } else if (mPlaceEndTime == 1) {
                resultId = R.string.meter_place_error;
                state = MESSAGE_STATE_METER_PLACE_ERROR;
            }

            if (resultId != -1) {
                if (mMediaPlayer != null) {
                    // A stopped MediaPlayer must be prepared again before start, and AlertThread
                    // stops it after each alert.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                }
                // The notification is posted only while MainActivity is not resumed; the dialog
                // call is made either way.
                if (!MainActivity.sOnResume) {
                    showNotification(mAlertHandler.obtainMessage(state), this);
                }
                Log.e(TAG, "+++ checkOtherError mDisconnectEndTime " + mDisconnectEndTime);
                Log.e(TAG, "+++ checkOtherError res_id " + mActivity.getResources().getString(resultId));
                showAlertDialog(String.format("%s\n%s", DateUtils.getDateString(mActivity, MainActivity.locale, new Date(System.currentTimeMillis()), true, true), mActivity.getResources().getString(resultId)));

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Raises a low or high alert for the last reading, then reloads the countdown in every case,
     * including a zero or in-range reading.
     */
    public void checkRecordRange() {
        if (mRecordValue != 0) {
            // Equality with a meter limit constant counts as out of range even when the targets
            // would include the value.
            maxLow = (mRecordValue == TDLinkConst.TM_METER_LOW);
            maxHigh = (mRecordValue == TDLinkConst.TM_METER_HIGH);
            if (maxLow || maxHigh || mRecordValue < mTargetLow || mRecordValue > mTargetHigh) {
                try {
                    int resultId = -1;
                    int state = -1;

                    // Low is chosen whenever it holds, even if the high test would hold too.
                    if (maxLow || mRecordValue < mTargetLow) {
                        resultId = R.string.alert_tm_low;
                        state = MESSAGE_STATE_TM_LOW;
                    } else {
                        resultId = R.string.alert_tm_high;
                        state = MESSAGE_STATE_TM_HIGH;
                    }

                    if (resultId != -1) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        }
                        // A disconnected meter replaces the message and state, though the ringtone
                        // has already started.
                        if (mMeterDisconnect == 1) {
                            resultId = R.string.meter_disconnect;
                            state = MESSAGE_STATE_DISCONNECT;
                        }

                        if (!MainActivity.sOnResume) {
                            Message message = mAlertHandler.obtainMessage(state);
                            Bundle bundle = new Bundle();
                            // The reading travels with the message; the notification text itself
                            // depends only on message.what.
                            bundle.putDouble(ALERT_RECORD, mRecordValue);
                            message.setData(bundle);
                            showNotification(message, this);
                        }
                        showAlertDialog(String.format("%s\n%s", DateUtils.getDateString(mActivity, MainActivity.locale, new Date(System.currentTimeMillis()), true, true), mActivity.getResources().getString(resultId)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        updateAlertMinute();
    }

    /**
     * Vibrates with {0, 100, 1000} repeating from index 0: 100 ms on, 1 s off, until cancel is
     * called. Both branches post the same notification; tapping it opens ImportActivity with
     * START_BY_ALERT_SERVICE and the state code.
     */
    private void showNotification(String title, String text, Message message) {
        long[] vibrate = new long[]{0, 100, 1000};
        mVibrator.vibrate(vibrate, 0);
        if (mBmpNotify == null) {
            mBmpNotify = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification must name a channel; creating a channel with the same
            // id again does not add a second one.
            String CHANNEL_ID = "Alert_channel_id";
            CharSequence channelName = getResources().getString(R.string.alert_notify);

            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.mipmap.ic_notification_launcher);

            mBuilder.setLargeIcon(mBmpNotify);
            mBuilder.setAutoCancel(true);
            mBuilder.setChannelId(CHANNEL_ID);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);
            mBuilder.setGroup(CHANNEL_ID);

            Intent intent = new Intent(this, ImportActivity.class);
            intent.putExtra(START_BY_ALERT_SERVICE, true);
            intent.putExtra(STATE, message.what);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ImportActivity.class);
            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap carries the newest state.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            mNM.createNotificationChannel(channel);
            // Fixed id 1388, so each alert replaces the previous notification.
            mNM.notify(1388, mBuilder.build());
        } else {
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.mipmap.ic_notification_launcher);

            mBuilder.setLargeIcon(mBmpNotify);
            mBuilder.setAutoCancel(true);

            Intent intent = new Intent(this, ImportActivity.class);
            intent.putExtra(START_BY_ALERT_SERVICE, true);
            intent.putExtra(STATE, message.what);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ImportActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);

            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNM.notify(1388, mBuilder.build());
        }

        // Records whether this alert was a disconnect, which gates AlertHandler's next checks.
        mMeterDisconnect = (mDisconnectEndTime == 1) ? 1 : 0;
    }

    /**
     * Maps a state code to its text, posts the notification only while MainActivity is not
     * resumed, and always keeps the text for the next broadcast. Unknown codes give an empty text.
     */
    private void showNotification(Message message, AlertService service) {
        String title, msg;
        title = service.getString(R.string.alert_notify);

        switch (message.what) {
            case MESSAGE_STATE_TM_HIGH:
                msg = service.getString(R.string.alert_tm_high);
                break;
            case MESSAGE_STATE_TM_LOW:
                msg = service.getString(R.string.alert_tm_low);
                break;
            case MESSAGE_STATE_BATTERY_TIMEOUT:
                msg = service.getString(R.string.meter_battery_low_error);
                break;
            case MESSAGE_STATE_DISCONNECT:
                msg = service.getString(R.string.meter_disconnect);
                break;
            case MESSAGE_STATE_METER_PLACE_ERROR:
                msg = service.getString(R.string.meter_place_error);
                break;
            default:
                msg = "";
                break;
        }

        if (!MainActivity.sOnResume) {
            service.showNotification(title, msg, message);
            // Keeps an existing dialog's text in step with the notification.
            if (mAlertDialog != null) {
                mAlertDialogBuilder.setMessage(msg);
                mAlertDialog.setMessage(msg);
            }
        }

        service.mNotificationContent = msg;
    }

    /**
     * Vibrates unless the activity is finishing. The first call builds the dialog and shows it
     * only if MainActivity is resumed. Later calls update the text, and show the dialog if it was
     * not shown yet and MainActivity is resumed, until OK clears both references.
     */
    private void showAlertDialog(String msg) {
        if (!mActivity.isFinishing()) {
            long[] vibrate = new long[] { 0, 100, 1000 };
            mVibrator.vibrate(vibrate, 0);
        }
        if (mAlertDialogBuilder == null) {
            mAlertDialogBuilder = new AlertDialog.Builder(mActivity, R.style.CustomDialog);
            mAlertDialogBuilder.setTitle(R.string.setting_title).setMessage(msg)
                    .setNegativeButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Ends AlertThread's paused wait early, which stops the sound
                                    // and vibration; clearing both references lets the next alert
                                    // build a new dialog.
                                    mRingtoneEndTime = 0;
                                    mAlertDialog = null;
                                    mAlertDialogBuilder = null;
                                    mActivity.updateRecord();
                                }
                            });
            // Not cancelable, so only OK clears the dialog state.
            mAlertDialogBuilder.setCancelable(false);
            if (MainActivity.sOnResume)
                mAlertDialog = mAlertDialogBuilder.show();
        } else {
            Log.e(TAG, "+++ showAlertDialog " + msg);
            mAlertDialogBuilder.setMessage(msg);
            // The builder may exist without a shown dialog when created in the background
            if (mAlertDialog != null) {
                mAlertDialog.setMessage(msg);
            } else if (MainActivity.sOnResume) {
                mAlertDialog = mAlertDialogBuilder.show();
            }
        }

        // Same disconnect bookkeeping as after a notification.
        mMeterDisconnect = (mDisconnectEndTime == 1) ? 1 : 0;
    }

    private void writeLog(String message) {
    }
}

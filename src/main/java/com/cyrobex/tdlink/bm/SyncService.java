/*
 * Runs a bound background service that sends sync ticks to MainActivity about once a minute,
 * starts record and meter queries, and posts a notification built from the first downloaded
 * temperature record. Binding posts a message to a handler on a background HandlerThread, which
 * starts SyncThread. SyncThread sends MESSAGE_TIME_ARRIVE to a main-thread handler, whose
 * sendBroadcast step decides whether to sync and then broadcasts an intent. Results come back
 * through onDownloadFinish and afterQueryMeter, which move queryStep from 0 up to 3 while a
 * measurement runs and clear the syncing flag when a pass ends. SyncThread sends no tick until
 * setActivity has supplied the activity, and onDestroy stops the thread, quits the background
 * looper and releases the wake lock.
 */
package com.cyrobex.tdlink.bm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Log;

import com.cyrobex.interfaces.DownloadRecordListener;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.fragment.SettingUpload;
import com.cyrobex.tdlink.bm.register.QueryMeterHandler;
import com.cyrobex.tdlink.bm.register.QueryRecordHandler;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.InternetUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.util.WakelockUtils;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SyncService extends Service implements DownloadRecordListener {

    private final String TAG = SyncService.class.getSimpleName();
    // message handler for bind/unBind service
    private final int MESSAGE_BIND_SERVICE = 0;
    /**
     * Message codes shared by both handlers: MESSAGE_TIME_ARRIVE is a sync tick, or the carrier of
     * notification text built in onDownloadFinish, and MESSAGE_STATE_FINISH ends the run and
     * unbinds.
     */
    public static final int MESSAGE_TIME_ARRIVE = 1;
    public static final int MESSAGE_STATE_FINISH = 2;

    /**
     * Intent extra keys that MainActivity reads when it is opened from the sync notification;
     * STATE holds the what code of the message that raised the notification.
     */
    public static final String START_BY_SYNC_SERVICE = "START_BY_SYNC_SERVICE";
    public static final String STATE = "STATE";

    /**
     * Key of the notification text in the message bundle, and also the boolean extra set on every
     * broadcast intent.
     */
    private final String SYNC_MESSAGE = "SYNC_MESSAGE";
    /**
     * A fixed id, so each new sync notification replaces the previous one instead of stacking.
     */
    public static final int SYNC_NOTIFY_ID = 1389;
    // time
    private final int SYNC_TIME = 1 * 60 * 1000; // total 1 minute

    /**
     * Returned from every onBind call so that a local client can get the service instance.
     */
    public IBinder binder = new SyncBinder();

    // MainActivity context
    private MainActivity activity;
    /**
     * Connection handed in by the client; it is used only to unbind when the thread finishes.
     */
    private ServiceConnection mServiceConnection;

    /**
     * Looper of the background HandlerThread created in onCreate; it is quit in onDestroy.
     */
    private Looper looper;
    private ServiceHandler serviceHandler;
    /**
     * Created in onCreate, so it runs on the main thread; SyncThread posts its ticks here.
     */
    private SyncMessageHandler handler;
    /**
     * Null until the first bind starts it, and set back to null in unBindService so that
     * startThread can create another.
     */
    private SyncThread thread;
    private NotificationCompat.Builder mBuilder;

    private android.database.sqlite.SQLiteDatabase db;
    private DbHelper helper;
    private MedicalRecordDao dao;
    private SettingService settingService;

    // service 繫結狀態
    private boolean bound;
    /**
     * Text of the last notification built by showNotification, stored whether or not it was
     * posted.
     */
    private String mNotificationContent;
    // 是否正在同步資料
    private boolean syncing;
    // query step
    private int queryStep = 0;

    /** WakelockUtils */
    private WakelockUtils wakeUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        // 開一條背景優先權執行緒, 進行服務動作
        HandlerThread thread = new HandlerThread("SyncServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // 取得執行緒 loop
        looper = thread.getLooper();
        // ServiceHandler runs on the background looper, so startThread is called off the main
        // thread; SyncMessageHandler has no looper argument and binds to the thread running
        // onCreate.
        serviceHandler = new ServiceHandler(looper, this);
        handler = new SyncMessageHandler(this);
    }

    /** 下載資料完後執行 */
    @Override
    public void onDownloadFinish(List<AbstractRecord> list) {
        // Only a non-empty list produces notification text; the offline branch of sendBroadcast
        // passes null.
        if(list != null && list.size() > 0) {
            // 取得第一筆
            TemperatureRecord first = (TemperatureRecord)list.get(0);
            // 設定顯示語言
            Locale locale = activity.getResources().getConfiguration().locale;
            String dateString = DateUtils.getDateString(activity, locale, first.getMeasureTime(), true, false);
            // 取得設定單位
            TDLinkEnum.TemperatureUnit unit = MedicalRecordUtils.getTMUnitSetting(activity);
            String temperatureValue = MedicalRecordUtils.getTemperatureValue(activity, first.getObjectTemperatureValue(), unit, false);
            // 設定訊息
            Message msg = handler.obtainMessage(MESSAGE_TIME_ARRIVE);
            Bundle bundle = new Bundle();
            // The text is the first record's measure time, one space, then its temperature
            // formatted in the unit chosen in settings.
            bundle.putString(SYNC_MESSAGE, dateString + " " + temperatureValue);
            msg.setData(bundle);
            // notification
            showNotification(msg, this);
        }

        // update records on ui thread
        Runnable queryRecord = new Runnable() {

            @Override
            public void run() {
                // update ui
                activity.updateRecord();
            }
        };

        // updateRecord changes views, so it is posted to the UI thread whichever thread calls back
        // here.
        activity.runOnUiThread(queryRecord);

        // 未在量測中則結束同步
        if(!activity.mBtHandler.isMeasure()) {
            // 更新同步中狀態
            setSyncing(false);
            // The measuring session is over, so the next one queries again from step 0.
            queryStep = 0;
        } else if(queryStep == 1) {
            // 查詢計讀器紀錄
            queryStep = 2;
            // Step 1 means the record query started by sendBroadcast during a measurement has
            // finished, so the meter is queried next and the step becomes 2.
            new QueryMeterHandler(this).queryMeter();
        }
    }

    /**
     * Main-thread handler: every tick and finish message from SyncThread ends up in sendBroadcast,
     * and a cleared reference drops the message.
     */
    private class SyncMessageHandler extends Handler {

        private final WeakReference<SyncService> service;

        SyncMessageHandler(SyncService service) {
            this.service = new WeakReference<SyncService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SyncService s = service.get();
            // send broadcast to main activity
            if(s != null)
                sendBroadcast(msg, s);
        }
    }

    /**
     * Background handler that reacts only to the bind message, by starting the sync thread.
     */
    private class ServiceHandler extends Handler {

        private final WeakReference<SyncService> service;

        ServiceHandler(Looper looper, SyncService service) {
            super(looper);
            this.service = new WeakReference<SyncService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SyncService s = service.get();
            // start timing thread
            if(s != null && msg.what == MESSAGE_BIND_SERVICE) {
                Log.i(TAG, "bind alert service");
                // startThread does nothing while a thread already exists, so repeated binds start
                // only one thread.
                s.startThread();
            }
        }
    }

    /**
     * stopThread only sets a flag; the thread notices it after its current sleep, up to SYNC_TIME
     * later, then sends the finish message and exits.
     */
    @Override
    public void onDestroy() {
        // stop thread
        stopThread();
        // The background looper made in onCreate ends with the service.
        looper.quit();

        // release wakelock
        if(wakeUtils != null && wakeUtils.isHeld()) {
            // Releases the wake lock taken by the first setActivity call.
            wakeUtils.release();
        }

        super.onDestroy();
    }

    /**
     * Each bind posts a start request to the background handler instead of starting the thread on
     * the caller's thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // service handler
        Message msg = serviceHandler.obtainMessage();
        msg.what = MESSAGE_BIND_SERVICE;
        serviceHandler.sendMessage(msg);

        return binder;
    }

    public class SyncBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    /**
     * Acts only on the finish message, and only while bound with a connection set; clearing thread
     * lets startThread create a new one later.
     */
    private void unBindService(Message msg, SyncService s) {
        // unBindService
        if(msg.what == MESSAGE_STATE_FINISH && bound && s.mServiceConnection != null) {
            Context app = s.getApplicationContext();
            app.unbindService(s.mServiceConnection);
            bound = false;
            thread = null;
            handler = null;
        }
    }

    private void startThread() {
        // SyncThread
        if(thread == null) {
            thread = new SyncThread();
            thread.start();
        }
    }

    /**
     * Takes effect only when the thread next checks the flag, after its sleep.
     */
    private void stopThread() {
        if(thread != null)
            thread.interrupt = true;
    }

    /**
     * Timing loop that sends a tick once at least SYNC_TIME has passed since the last one, and
     * pauses while the activity is notifying records.
     */
    private class SyncThread extends Thread {

        // time interrupt
        public boolean interrupt = false;
        // the time start to calculate
        private long startTime = 0;

        @Override
        public void run() {
            super.run();
            Looper.prepare();

            while(true) {

                if(!interrupt) {
                    // No tick is sent until setActivity has supplied the activity.
                    if(activity == null)
                        continue;

                    // 正在通知紀錄時不進行資料同步
                    if(activity.notifyingRecords()) {
                        try {
                            // Polls every 100 ms while records are being notified; an interrupt
                            // falls through to the time check instead.
                            sleep(100);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // 時間條件未到, 不進行資料同步
                    long timer = System.currentTimeMillis();
                    // startTime 0 means no tick has been sent yet, so the first pass sends at
                    // once. Example: tick at t=0, sleep 60000 ms, wake at t=60005; 60005 - 0 >
                    // 60000, so the next tick goes out.
                    if(startTime != 0 && timer - startTime <= SYNC_TIME)
                        continue;

                    // send message
                    handler.sendEmptyMessage(MESSAGE_TIME_ARRIVE);
                    // 重置時間計算起點
                    startTime = System.currentTimeMillis();
                }

                try {
                    // Sleeps a full SYNC_TIME after each pass, so a stop request waits for this
                    // sleep to end.
                    sleep(SYNC_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 中斷, 離開執行
                if(interrupt) {
                    // 設定結束訊息給 Handler
                    handler.sendEmptyMessage(MESSAGE_STATE_FINISH);
                    // After the finish message the looper is quit, so Looper.loop returns at once
                    // and the thread ends.
                    Looper.myLooper().quit();
                    Looper.loop();
                    return;
                }
            }
        }
    }

    /**
     * Builds a notification that reopens MainActivity with START_BY_SYNC_SERVICE set and the
     * message's what code under STATE.
     */
    private void showNotification(String title, String text, Message msg) {
        Resources res = getApplicationContext().getResources();
        Bitmap img = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_notification_launcher);
        mBuilder.setLargeIcon(img);
        mBuilder.setAutoCancel(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(START_BY_SYNC_SERVICE, true);
        intent.putExtra(STATE, msg.what);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        taskStackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        taskStackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
        // pending intent, so STATE always reflects the latest message.
        PendingIntent resultPendingIntent =
                taskStackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        // notify
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        notifyManager.notify(SYNC_NOTIFY_ID, mBuilder.build());
        img.recycle();
    }

    /** show Notification */
    private void showNotification(Message msg, SyncService s) {
        // message
        String text = "";
        // Only a tick carries text; for the finish code the text stays empty.
        String title = s.getString(R.string.sync_notify);

        switch (msg.what) {
            case SyncService.MESSAGE_STATE_FINISH:
                break;
            case SyncService.MESSAGE_TIME_ARRIVE:
                text = msg.getData().getString(SYNC_MESSAGE);
                break;
        }

        // check activity resume status
        if(!MainActivity.sOnResume) {
            // Posted only while MainActivity is not in the foreground.
            s.showNotification(title, text, msg);
        }

        s.mNotificationContent = text;
    }

    /** Send Broadcast to MainActivity */
    private void sendBroadcast(Message msg, SyncService s) {
        // message
        Intent intent = new Intent();
        // notification content
        String text = s.mNotificationContent;

        // The finish code only unbinds; the tick code runs the sync decision below.
        switch (msg.what) {
            case SyncService.MESSAGE_STATE_FINISH:
                // unBindService service
                unBindService(msg, s);
                break;
            // A tick syncs only when the activity allows it and the device is online; offline,
            // onDownloadFinish(null) still refreshes the UI and may end the pass.
            case SyncService.MESSAGE_TIME_ARRIVE:
                // data sync
                if(activity == null || MainActivity.canSync(activity)) {
                    // check network status
                    if(!InternetUtils.isOnLine(activity)) {
                        // offline, finish without downloaded records
                        onDownloadFinish(null);
                    } else {
                        // syncing is set here and cleared by onDownloadFinish outside a
                        // measurement, by afterQueryMeter or by resetSyncing, so ticks during a
                        // running pass are ignored.
                        if(!syncing) {
                            // 標示同步狀態
                            setSyncing(true);
                            // not measuring
                            if(!activity.mBtHandler.isMeasure()) {
                                // Outside a measurement, records are queried without touching
                                // queryStep.
                                SettingUpload.queryRecords(new QueryRecordHandler(this), this);
                            } else {
                                if(!MainActivity.sOnResume) {
                                    // send notification
                                    showNotification(msg, this);
                                }
                                // check query step
                                if(queryStep == 0) {
                                    // During a measurement, step 0 queries records and moves to 1;
                                    // onDownloadFinish then queries the meter (2), afterQueryMeter
                                    // raises it to 3, and a tick at step 3 only uploads again.
                                    // Steps 1 and 2 do nothing here.
                                    queryStep = 1;
                                    SettingUpload.queryRecords(new QueryRecordHandler(this), this);
                                } else if(queryStep == 3){
                                    // onFinish
                                    afterQueryMeter(true);
                                }
                            }
                        }
                    }
                }

                break;
        }

        // The intent has no action or component; it carries only the SYNC_MESSAGE flag and is sent
        // for both message codes.
        intent.putExtra(SYNC_MESSAGE, true);
        // send message
        s.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Step 2 becomes 3 only here; a call from a step-3 tick leaves it at 3. Uploads through the
     * activity's sync handler when MainActivity is not resumed, otherwise directly with the saved
     * URL, then ends the pass.
     */
    public void afterQueryMeter(boolean isFromService) {
        if(queryStep == 2)
            queryStep = 3;

        // Put to upload task
        if(!MainActivity.sOnResume) {
            activity.mSyncHandler.onStartUpload();
        } else {
            // upload record without UI
            // With no saved URL, the empty default is passed on as is.
            String url = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TELEHEALTH_URL", "").toString();
            SettingUpload.upload2(activity, url, dao, false);
        }
        // 重置同步狀態
        setSyncing(false);
    }

    /**
     * Clears syncing only once a measurement sequence has started (queryStep not 0), and keeps the
     * step itself.
     */
    public void resetSyncing() {
        if(queryStep != 0 && syncing) {
            setSyncing(false);
        }
    }

    // setter
    public void setServiceConnection(ServiceConnection serviceConnection) {
        this.mServiceConnection = serviceConnection;
    }

    /**
     * Supplies the activity and opens the database objects used by the upload path, passing the
     * DEMO_MODE preference (default false) to SettingService.
     */
    public void setActivity(MainActivity activity) {
        // check is in demo mode
        boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity,
                "DEMO_MODE", Boolean.valueOf(false)).toString());

        this.activity = activity;
        // resume db
        helper = DbHelper.getDbHelper(activity);
        db = helper.openDb();
        dao = new MedicalRecordDao(db);
        settingService = SettingService.newInstance(db, isDemoMode);

        // wakeUp
        if(wakeUtils == null) {
            // The wake lock is taken only on the first call and held until onDestroy.
            wakeUtils = new WakelockUtils(activity);
            wakeUtils.acquire();
        }
    }

    // getter
    public boolean dataSyncing() {
        return syncing;
    }

    public int getQueryStep() {
        return queryStep;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public SettingService getSettingService() {
        return settingService;
    }

    private void setSyncing(boolean sync) {
        syncing = sync;
    }

}

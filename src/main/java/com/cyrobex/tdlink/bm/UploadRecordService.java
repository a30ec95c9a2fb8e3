/*
 * Runs medical-record uploads to a tele-health system on a background thread and reports each
 * stage to the rest of the app. Clients bind, get the service through UploadBinder and call
 * startUpload, which builds an UploadThread from saved preferences and the TeleHealthService. The
 * thread posts stage codes to UploadHandler, which runs on the thread that created it. For each
 * code the handler updates a single status notification, records the latest state in static fields
 * and, unless sAutoUpload is set, re-sends it as an app broadcast. The static flags are shared by
 * the upload thread, the main thread and other classes.
 */
package com.cyrobex.tdlink.bm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.exception.NoInternetException;
import com.cyrobex.tdlink.bm.exception.UploadException;
import com.cyrobex.tdlink.bm.exception.UploadParamsException;
import com.cyrobex.tdlink.bm.service.TeleHealthService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.InternetUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A bound service, so clients reach it through the binder returned by onBind.
 */
public class UploadRecordService extends Service {
    private final static String TAG = "UploadRecordService";
    /**
     * Hands out this exact service instance, so callers invoke its public methods directly.
     */
    private final IBinder mBinder = new UploadBinder();
    public static final int MESSAGE_BIND_SERVICE = 0;
    public static final int MESSAGE_STATE_UPLOADING = 1;
    public static final int MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE = 2;
    public static final int MESSAGE_STATE_UPLOAD_DONE = 3;
    public static final int MESSAGE_STATE_UPLOAD_FAIL = 4;
    public static final int MESSAGE_STATE_NO_RECORD_TO_UPLOAD = 5;
    public static final int MESSAGE_STATE_NO_INTERNET = 6;
    public static final int MESSAGE_STATE_UPLOAD_PARAMS_ERROR = 7;
    public static final int MESSAGE_STATE_UPLOAD_EXCEPTION = 8;
    public static final int MESSAGE_STATE_KEEP_SCREEN_ON = 9;
    public static final int MESSAGE_STATE_FINISH_UPLOAD = 10;
    public static final int MESSAGE_STATE_CONNECT_FAIL = 11;
    public static final int UPLOAD_NOTIFY_ID = 78312013;
    public static final String STATE = "STATE";
    public static final String UPLOAD_MESSAGE = "UPLOAD_MESSAGE";
    public static final String START_BY_UPLOAD_SERVICE = "START_BY_UPLOAD_SERVICE";
    private NotificationCompat.Builder mBuilder;
    /**
     * Set true at the start of UploadThread.run and false in its finally block; startUpload and
     * stopUploadThread both check it.
     */
    public static boolean sUploadThreadStarted;
    /**
     * The last text shown for the upload status; KEEP_SCREEN_ON and FINISH_UPLOAD reuse it, and
     * sendBroadcast sends it as the message extra.
     */
    private String mNotificationContent;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private TeleHealthService mTeleHealthService;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private ServiceConnection mUploadRecordServiceConnection;
    /**
     * Receives the stage codes posted by the upload thread and by TeleHealthService, which is
     * handed this handler.
     */
    private UploadHandler mUploadHandler;
    /**
     * The latest handled stage code and its text, stored statically so other classes can read the
     * current upload status.
     */
    public static int sLastState;
    public static String sLastMessage = "";
    private UploadThread mUploadThread;
    /**
     * When true, stage changes only update the notification and no broadcasts are sent.
     */
    public static boolean sAutoUpload;
    public static boolean sBound;

    @Override
    public IBinder onBind(Intent intent) {
        // The bind message goes to the background handler, which only logs it, so binding never
        // waits on it.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = MESSAGE_BIND_SERVICE;
        mServiceHandler.sendMessage(msg);
        return mBinder;
    }

    @Override
    public void onCreate() {
        // A dedicated background looper for ServiceHandler; the upload itself runs on the separate
        // UploadThread.
        HandlerThread thread = new HandlerThread("UploadRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Must come before any upload, because both the UploadThread constructor and run use
        // mTeleHealthService.
        setInstance();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, this);
        // Created without a looper argument in onCreate, so it binds to the main thread's looper
        // and stage updates are handled there.
        mUploadHandler = new UploadHandler(this);
    }

    /**
     * Bound clients cast the IBinder to this type and call getService to reach the running
     * service.
     */
    public class UploadBinder extends Binder {
        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }


    /**
     * Holds the service weakly so queued messages cannot keep a destroyed service alive.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<UploadRecordService> mService;

        public ServiceHandler(Looper serviceLooper, UploadRecordService service) {
            super(serviceLooper);
            mService = new WeakReference<UploadRecordService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Drops the message if the service has already been collected.
            final UploadRecordService uploadRecordService = mService.get();
            if (uploadRecordService == null)
                return;
            switch (msg.what) {
            case MESSAGE_BIND_SERVICE:
                Log.i(TAG, "bind upload service");
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only clears the thread reference; a thread that is still running is left to finish.
        stopUploadThread();
        writeLog("upload service done");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        writeLog("unbind upload service");
        return super.onUnbind(intent);
    }

    /**
     * One upload run. The parameter map is filled when the thread is constructed, so it reflects
     * the settings at the moment startUpload is called.
     */
    private class UploadThread extends Thread {
        private HashMap<String, Object> mTeleHealthUploadParamMap = new HashMap<String, Object>();

        public UploadThread() {
            // Stored as a string; with no saved value, the empty default is used and
            // checkUploadParams decides whether that is acceptable.
            mTeleHealthUploadParamMap.put("TELEHEALTH_URL", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "TELEHEALTH_URL", "")));
            mTeleHealthUploadParamMap.put("GATEWAY_ID", "1122334455667788");
            mTeleHealthUploadParamMap.put("GATEWAY_TYPE", "TDLink");
            mTeleHealthUploadParamMap.put("TELE_HEALTH_SYSTEM_URL", mTeleHealthService.findTeleHealthUrlInfo());
        }

        @Override
        public void run() {
            try {
                // The preference value is converted through toString and Boolean.valueOf, so only
                // the text "true" (any case) turns demo mode on.
                boolean demoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                        getApplicationContext(), "DEMO_MODE", false).toString());
                // Set before any check, so a second startUpload made while this run is checking
                // the connection is already refused.
                sUploadThreadStarted = true;
                // Sent first, so the UI hears that an upload is running before any error or
                // progress message.
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_KEEP_SCREEN_ON);
                if (!InternetUtils.isOnLine(getApplicationContext()))
                    throw new NoInternetException();
                // Any result other than NoError aborts the run, and the error code goes to the
                // handler in msg.obj.
                TDLinkEnum.UploadParamErrorCode value = mTeleHealthService.checkUploadParams(mTeleHealthUploadParamMap);
                if (!value.equals(TDLinkEnum.UploadParamErrorCode.NoError))
                    throw new UploadParamsException(value);
                // Runs the upload on this thread; progress and done messages are posted to
                // mUploadHandler while it works.
                mTeleHealthService.uploadMedicalRecordToTeleHealthSystem(mTeleHealthUploadParamMap, mUploadHandler, demoMode, getApplicationContext());
                // A non-empty m2002DevIds list after an upload that did not throw is still
                // reported as an upload exception.
                if (mTeleHealthService.m2002DevIds != null && mTeleHealthService.m2002DevIds.size() > 0 )
                    mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION).sendToTarget();
            } catch (NoInternetException e) {
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_NO_INTERNET);
            } catch (UploadParamsException e) {
                // The enum error code rides in msg.obj; showNotification shows a generic URL error
                // for it.
                mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_PARAMS_ERROR, 0, 0, e.getErrorCode()).sendToTarget();
            } catch (UploadException e) {
                // arg1 carries the HTTP status. obj holds the exception message when m2002DevIds
                // is non-empty, and otherwise the response result code that defineErrMsgResId
                // compares.
                if (mTeleHealthService.m2002DevIds != null && mTeleHealthService.m2002DevIds.size() > 0 )
                    mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION, e.getHttpResponseStatusCode(), 0, e.getMessage()).sendToTarget();
                else
                    mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION, e.getHttpResponseStatusCode(), 0, e.getResponseResultCode()).sendToTarget();
             } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the upload is reported as a connection failure,
                // not as a general upload failure.
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
                Log.e(TAG, "connect web stie fail", e);
            } catch (Exception e) {
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_FAIL);
                Log.e(TAG, "upload fail", e);
            } finally {
                // Queued after any error message, so FINISH_UPLOAD is always the last stage the
                // handler sees for a run, whatever the outcome.
                mUploadHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_UPLOAD);
                // Cleared only after FINISH_UPLOAD is queued, which lets stopUploadThread drop the
                // reference from then on.
                sUploadThreadStarted = false;
            }
        }
    }

    public void setUploadRecordServiceConnection(ServiceConnection connection) {
        mUploadRecordServiceConnection = connection;
    }

    public void startUpload() {
        // Needs both a null reference and the static flag false. Because mUploadThread is only
        // cleared in stopUploadThread, a finished run still blocks new starts on this instance
        // until it is cleared.
        if (mUploadThread == null && !sUploadThreadStarted) {
            mUploadThread = new UploadThread();
            mUploadThread.start();
            writeLog("start upload thread");
        }
    }

    /**
     * Opens the database once per service and shares it with the TeleHealthService it builds.
     */
    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper(getApplicationContext());
        mDb = mDbHelper.openDb();
        mTeleHealthService = new TeleHealthService(mDb);
    }

    /**
     * Turns each stage code into user-visible output: first the notification, then an optional
     * broadcast.
     */
    private static class UploadHandler extends Handler {
        private final WeakReference<UploadRecordService> mService;
        public UploadHandler(UploadRecordService service) {
            mService = new WeakReference<UploadRecordService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // mService is assigned in the constructor, so the null check only guards the message
            // itself.
            if (msg == null || mService == null)
                return ;
            UploadRecordService uploadRecordService = mService.get();
            if (uploadRecordService == null)
                return;

            // Must run before sendBroadcast, because it stores the new text in
            // mNotificationContent, which the broadcast sends.
            showNotification(msg, uploadRecordService);

            // Automatic uploads update the notification silently, and only manual uploads notify
            // the UI by broadcast.
            if (!sAutoUpload)
                sendBroadcast(msg, uploadRecordService);
        }

        /**
         * Maps an upload exception to a string resource. For example, status 500 gives
         * setting_sync_fail. Status 200 gives no_mapping_result when msg matches
         * NoMappingAccount's value, and url_error otherwise.
         */
        private int defineErrMsgResId(int errCode, String msg) {
            if (errCode != 200) {
                return R.string.setting_sync_fail;
            } else {
                if (msg.equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())) {
                    return R.string.upload_message_no_mapping_result;
                } else {
                    return R.string.upload_message_url_error;
                }
            }
        }


        /**
         * Each stage code has its own action string under the app package; any other code sends an
         * intent with no action.
         */
        private void sendBroadcast(Message msg, UploadRecordService uploadRecordService) {
            Intent intent = new Intent();
            // Already updated by showNotification for this message, so this is the text for the
            // current stage.
            String message = uploadRecordService.mNotificationContent;
            switch (msg.what) {
            case MESSAGE_STATE_UPLOADING:
                intent.setAction("com.cyrobex.tdlink.bm.UPLOADING");
                break;
            case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
                intent.setAction("com.cyrobex.tdlink.bm.ONE_RECORD_UPLOAD_DONE");
                break;
            case MESSAGE_STATE_UPLOAD_DONE:
                intent.setAction("com.cyrobex.tdlink.bm.UPLOAD_DONE");
                break;
            case MESSAGE_STATE_UPLOAD_FAIL:
                intent.setAction("com.cyrobex.tdlink.bm.UPLOAD_FAIL");
                break;
            case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
                intent.setAction("com.cyrobex.tdlink.bm.NO_RECORD_TO_UPLOAD");
                break;
            case MESSAGE_STATE_NO_INTERNET:
                intent.setAction("com.cyrobex.tdlink.bm.NO_INTERNET");
                break;
            case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
                intent.setAction("com.cyrobex.tdlink.bm.UPLOAD_PARAMS_ERROR");
                break;
            case MESSAGE_STATE_UPLOAD_EXCEPTION:
                intent.setAction("com.cyrobex.tdlink.bm.UPLOAD_EXCEPTION");
                break;
            case MESSAGE_STATE_KEEP_SCREEN_ON:
                intent.setAction("com.cyrobex.tdlink.bm.KEEP_SCREEN_ON");
                break;
            case MESSAGE_STATE_FINISH_UPLOAD:
                intent.setAction("com.cyrobex.tdlink.bm.FINISH_UPLOAD");
                break;
            case MESSAGE_STATE_CONNECT_FAIL:
                intent.setAction("com.cyrobex.tdlink.bm.CONNECT_FAIL");
                break;
            }
            // Receivers get only the text here; the stage is carried by the action.
            intent.putExtra(UPLOAD_MESSAGE, message);
            uploadRecordService.getApplicationContext().sendBroadcast(intent);
        }

        /**
         * Picks the status text for each stage and keeps a timestamp of the last upload: the
         * current time on success and 0 on failure.
         */
        private void showNotification(Message msg, UploadRecordService uploadRecordService) {
            String message = "";
            String title = uploadRecordService.getString(R.string.sync);
            switch (msg.what) {
            case MESSAGE_STATE_UPLOADING:
                message = uploadRecordService.getString(R.string.setting_syncing);
                break;
            case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
                // The number of records uploaded so far, used both as the plural count and as the
                // number shown in the text.
                int records = msg.getData().getInt("UPLOAD_RECORDS");
                message = uploadRecordService.getResources().getQuantityString(R.plurals.upload_message_upload_records, records, records);
                break;
            case MESSAGE_STATE_UPLOAD_DONE:
                message = uploadRecordService.getString(R.string.setting_sync_success);
                // A successful run stores the current time as the last upload time.
                mService.get().saveUploadTime(false);
                break;
            case MESSAGE_STATE_UPLOAD_FAIL:
                message = uploadRecordService.getString(R.string.setting_sync_fail);
                // A failed run resets the last upload time to 0.
                mService.get().saveUploadTime(true);
                break;
            case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
                message = uploadRecordService.getString(R.string.setting_no_record_to_sync);
                break;
            case MESSAGE_STATE_NO_INTERNET:
                message = uploadRecordService.getString(R.string.connet_to_internet);
                break;
            case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
                message = uploadRecordService.getString(R.string.upload_message_url_error);
                break;
            case MESSAGE_STATE_UPLOAD_EXCEPTION:
                // With pending device IDs, the raw text from msg.obj is shown and the upload still
                // counts as done for the timestamp; otherwise the text comes from the HTTP status
                // and result code.
                if (uploadRecordService.mTeleHealthService.m2002DevIds != null && uploadRecordService.mTeleHealthService.m2002DevIds.size() > 0 ) {
                    message = String.valueOf(msg.obj);
                    mService.get().saveUploadTime(false);
                } else {
                    message = uploadRecordService.getString(defineErrMsgResId(msg.arg1, String.valueOf(msg.obj)));
                }
                break;
            case MESSAGE_STATE_KEEP_SCREEN_ON:
            // These two stages have no text of their own, so the previous status text stays in the
            // notification.
            case MESSAGE_STATE_FINISH_UPLOAD:
                message = uploadRecordService.mNotificationContent;
                break;
            case MESSAGE_STATE_CONNECT_FAIL:
                message = uploadRecordService.getString(R.string.upload_message_connection_fail);
                break;
            }
            // While UploadActivity is in the foreground no notification is posted, but the state
            // is still recorded below.
            if (!UploadActivity.sOnResume)
                uploadRecordService.showNotification(title, message, msg);
            uploadRecordService.mNotificationContent = message;
            sLastState = msg.what;
            sLastMessage = message;
        }

    }

    private void showNotification(String title, String contentText, Message msg) {
        // A new builder each call, so settings from an earlier stage, such as a progress bar,
        // never carry over.
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_notification_launcher);
        mBuilder.setAutoCancel(true);
        Intent intent = new Intent(this, UploadActivity.class);
        // Lets UploadActivity see that it was opened from this notification and which stage was
        // showing.
        intent.putExtra(START_BY_UPLOAD_SERVICE, true);
        intent.putExtra(STATE, msg.what);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(UploadActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always carries the latest STATE.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(contentText);
        // A determinate bar from the message data. For example, UPLOAD_RECORD_SIZE 10 and
        // UPLOAD_RECORDS 3 draw 3 of 10.
        if (msg.what == MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE) {
            int total = msg.getData().getInt("UPLOAD_RECORD_SIZE");
            int progress = msg.getData().getInt("UPLOAD_RECORDS");
            mBuilder.setProgress(total, progress, false);
        } else if (msg.what != MESSAGE_STATE_FINISH_UPLOAD) {
            mBuilder.setProgress(0, 0, true);
        }
        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed ID makes each call replace the same notification instead of adding a new one.
        notifyManager.notify(UPLOAD_NOTIFY_ID, mBuilder.build());
    }

    /**
     * Drops the reference only when no upload is running, so a live thread's reference is kept.
     */
    private void stopUploadThread() {
        if (mUploadThread != null && !sUploadThreadStarted) {
            mUploadThread = null;
            writeLog("stop upload thread");
        }
    }

    // Logging is disabled in this build.
    private void writeLog(String str) {
    }

    /**
     * Stores epoch milliseconds under LAST_UPLOAD_TIME, with 0 standing for a failed run.
     */
    private void saveUploadTime(boolean reset) {
        if (reset) {
            SharePreferencesUtils.setValueToSharedPreferences(this.getApplicationContext(), "LAST_UPLOAD_TIME", 0L);
        } else {
            Calendar cal = Calendar.getInstance();
            SharePreferencesUtils.setValueToSharedPreferences(this.getApplicationContext(), "LAST_UPLOAD_TIME", cal.getTimeInMillis());
        }
    }

}

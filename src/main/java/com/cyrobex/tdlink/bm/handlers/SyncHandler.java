/*
 * Links the main activity to two services: a sync service and an upload service. The sync service
 * is bound and handed the activity and its own connection object. For the upload service,
 * onStartUpload registers a receiver, then binds when no upload state is pending (state 0 or
 * finished), or otherwise unbinds and resets. Binding starts the upload from the connection
 * callback. Upload status is held in static fields of the upload service and upload activity,
 * which this class sets and clears. Broadcasts then drive the ending: a finish action unbinds, and
 * failure actions reset the state through onStopUpload.
 */
package com.cyrobex.tdlink.bm.handlers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.SyncService;
import com.cyrobex.tdlink.bm.UploadActivity;
import com.cyrobex.tdlink.bm.UploadRecordService;

public class SyncHandler {
    public SyncService service;
    public MainActivity activity;
    /**
     * Set as soon as bindService is called; unbindService also requires the service object before
     * it unbinds.
     */
    private boolean bound = false;

    public SyncHandler(MainActivity activity){
        this.activity = activity;
    }

    public void bindService() {
        Intent intent = new Intent(activity, SyncService.class);
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void unbindService() {
        if (bound && service != null) {
            activity.unbindService(serviceConnection);
            bound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            SyncService.SyncBinder binder = (SyncService.SyncBinder) b;
            service = binder.getService();
            bound = true;

            // The service receives this connection object as well as the activity.
            service.setServiceConnection(this);
            service.setActivity(activity);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }
    };

    /**
     * Static, so any activity can clear the sync notification identified by SYNC_NOTIFY_ID.
     */
    public static void cancelNotify(Activity act) {
        NotificationManager manager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(SyncService.SYNC_NOTIFY_ID);
    }

    public void onStartUpload() {
        registerUploadReceiver();
        // A state of 0 means nothing is pending and FINISH_UPLOAD means the last upload ended, so
        // only those two start a new bind; any other leftover state is cleared instead.
        if (UploadRecordService.sLastState == 0 ||
                UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
            bindUploadService();
        } else {
            unbindUploadService();
            // onStopUpload may already have run inside unbindUploadService. The null check in
            // unregisterUploadReceiver makes the second unregister a no-op.
            onStopUpload();
        }
    }

    /**
     * Clears the receiver, the upload flag, the last state and message, and the notification; with
     * sLastState back at 0, the next onStartUpload binds again.
     */
    private void onStopUpload() {
        unregisterUploadReceiver();
        UploadActivity.sStartUpload = false;
        UploadRecordService.sLastState = 0;
        UploadRecordService.sLastMessage = "";
        UploadActivity.cancelNotification(activity);
    }

    private void bindUploadService() {
        // The static sBound flag blocks a second bind while a connection exists.
        if (!UploadRecordService.sBound) {
            Intent intent = new Intent(activity, UploadRecordService.class);
            activity.bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindUploadService() {
        // Acts only when bound and the service object has arrived; the static flags are cleared
        // before onStopUpload resets the rest.
        if (UploadRecordService.sBound && mUploadRecordService != null) {
            activity.unbindService(mUploadRecordServiceConnection);
            UploadRecordService.sBound = false;
            UploadRecordService.sAutoUpload = false;

            onStopUpload();
        }
    }

    private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
            mUploadRecordService = binder.getService();
            UploadRecordService.sBound = true;
            UploadRecordService.sAutoUpload = false;

            if (UploadRecordService.sBound) {
                // The service gets this connection object before the upload starts, and
                // sStartUpload is set after startUpload returns.
                mUploadRecordService.setUploadRecordServiceConnection(this);
                mUploadRecordService.startUpload();

                UploadActivity.sStartUpload = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the static flags and the receiver but leaves mUploadRecordService and
            // sLastState as they were.
            UploadRecordService.sBound = false;
            UploadActivity.sStartUpload = false;
            UploadRecordService.sAutoUpload = false;

            unregisterUploadReceiver();
        }
    };

    /**
     * Null whenever no receiver is registered; unregisterUploadReceiver depends on that to avoid a
     * second unregister.
     */
    private BroadcastReceiver mUploadReceiver;
    private UploadRecordService mUploadRecordService;

    /**
     * Each call registers a fresh receiver for all eleven upload actions below, after removing any
     * earlier one.
     */
    private void registerUploadReceiver() {
        // A receiver left from an earlier call is removed before its reference is replaced.
        unregisterUploadReceiver();
        mUploadReceiver = new UploadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyrobex.tdlink.bm.UPLOADING");
        filter.addAction("com.cyrobex.tdlink.bm.ONE_RECORD_UPLOAD_DONE");
        filter.addAction("com.cyrobex.tdlink.bm.UPLOAD_DONE");
        filter.addAction("com.cyrobex.tdlink.bm.UPLOAD_FAIL");
        filter.addAction("com.cyrobex.tdlink.bm.NO_RECORD_TO_UPLOAD");
        filter.addAction("com.cyrobex.tdlink.bm.NO_INTERNET");
        filter.addAction("com.cyrobex.tdlink.bm.UPLOAD_PARAMS_ERROR");
        filter.addAction("com.cyrobex.tdlink.bm.UPLOAD_EXCEPTION");
        filter.addAction("com.cyrobex.tdlink.bm.KEEP_SCREEN_ON");
        filter.addAction("com.cyrobex.tdlink.bm.FINISH_UPLOAD");
        filter.addAction("com.cyrobex.tdlink.bm.CONNECT_FAIL");
        activity.registerReceiver(mUploadReceiver, filter);
    }

    private void unregisterUploadReceiver() {
        if (mUploadReceiver != null) {
            activity.unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;
        }
    }

    /**
     * Only six of the registered actions change anything: FINISH_UPLOAD unbinds, and the five
     * failure actions reset through onStopUpload. UPLOADING, ONE_RECORD_UPLOAD_DONE, UPLOAD_DONE,
     * NO_RECORD_TO_UPLOAD and KEEP_SCREEN_ON have no effect here.
     */
    private class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needClose = false;

            if (action.equals("com.cyrobex.tdlink.bm.UPLOAD_FAIL")) {
                needClose = true;
            } else if (action.equals("com.cyrobex.tdlink.bm.UPLOAD_PARAMS_ERROR")) {
                needClose = true;
            } else if (action.equals("com.cyrobex.tdlink.bm.UPLOAD_EXCEPTION")) {
                needClose = true;
            } else if (action.equals("com.cyrobex.tdlink.bm.NO_INTERNET")) {
                needClose = true;
            } else if (action.equals("com.cyrobex.tdlink.bm.FINISH_UPLOAD")) {
                // unbindUploadService calls onStopUpload itself when bound, so needClose stays
                // false for this action.
                unbindUploadService();
            } else if(action.equals(("com.cyrobex.tdlink.bm.CONNECT_FAIL"))){
                needClose = true;
            }

            if (needClose) {
                onStopUpload();
            }
        }
    }
}

/*
 * Connects MainActivity to AlertService and passes alert, ringtone and latest-reading calls
 * through to it. The service reference exists only after the binding callback has delivered it,
 * and the callback hands the service this connection and the activity. Call bindService first:
 * updateRingtone and updateLastRecord use the service without checking for null, and showAlert
 * does nothing until the service is connected.
 */
package com.cyrobex.tdlink.bm.handlers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyrobex.tdlink.bm.AlertService;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.MainActivity;

public class AlertHandler {
    public AlertService service;
    /**
     * Set to true as soon as binding is requested, not when the connection arrives, so
     * unbindService also checks service to unbind only an established connection.
     */
    private boolean bound = false;
    private MainActivity activity;


    public AlertHandler(MainActivity context){
        this.activity = context;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlertService.AlertBinder alertBinder = (AlertService.AlertBinder) binder;
            service = alertBinder.getService();
            bound = true;
            service.setServiceConnection(this);
            service.setContext(activity);
        }
    };

    public void bindService(){
        Intent intent = new Intent(activity, AlertService.class);
        activity.bindService(intent, serviceConnection,  Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void unbindService(){
        if (bound && service != null) {
            activity.unbindService(serviceConnection);
            bound = false;
        }
    }

    public void showAlert(){
        // The alert notification is cancelled even when no dialog can be shown; a dialog appears
        // only if the service has a builder prepared, and the dialog is stored back on the
        // service.
        ImportActivity.cancelAlertNotification(activity);
        if (service != null && service.mAlertDialogBuilder !=null) {
            service.mAlertDialog = service.mAlertDialogBuilder.show();
        }
    }

    /**
     * Precondition: the service must already be connected, or this throws a NullPointerException.
     */
    public void updateRingtone(){
        service.updateRingtone();
    }
    public void updateLastRecord(float celsius, float fahrenheit){
        service.updateLastRecord(celsius, fahrenheit);
    }
}

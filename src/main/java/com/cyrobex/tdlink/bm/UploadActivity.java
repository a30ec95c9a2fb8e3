package com.cyrobex.tdlink.bm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.cyrobex.interfaces.OnUploadListener;
import com.cyrobex.tdlink.bm.fragment.UploadFragment;

/**
 * 上傳進度Activity
 */
public class UploadActivity extends FragmentActivity implements OnUploadListener {

    private static final String TAG = "UploadActivity";
    /** on resume status */
    public static boolean sOnResume;
    // check start upload
    public static boolean sStartUpload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set on resume status
        sOnResume = false;
        // cancel notification
        cancelNotification(this);
        // get arguments
        Bundle bundle = getIntent().getExtras();
        // check if start from notification bar option click
        if(bundle != null) {
            // These extras come from the upload notification. Only start=true with STATE 10 ends
            // the upload here.
            boolean start = bundle.getBoolean("START_BY_UPLOAD_SERVICE", false);
            int lastState = bundle.getInt("STATE", 0);
            // last upload state
            if(start && lastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
                // onUploadFinished calls finish(), but the rest of onCreate still runs.
                onUploadFinished();
            }
        }
        // set content view
        setContentView(R.layout.fragment_stack);
        // add flag keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Check whether we're recreating a previously destroyed instance
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        // Begin the transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // check if fragment exists
        if(fragment == null) {
            // Create and add the fragment
            fragment = new UploadFragment();
            // On recreation, the fragment manager restores the fragment under this tag, so it is
            // reattached rather than added twice.
            transaction.add(R.id.fragment_stack, fragment, "FRAGMENT_UPLOAD_DIALOG");
            // Transition effect
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        } else {
            // 將目前的fragment attach至畫面上
            transaction.attach(fragment);
        }
        // Commit the change
        transaction.commit();
    }

    @Override
    protected void onResume() {
        // sOnResume is true from onResume until onStop, not onPause. Static, so one value is
        // shared app-wide.
        super.onResume();

        // set on resume status
        sOnResume = true;
    }

    @Override
    protected void onStart() {
        // onStop cleared the flag. Set before the fragments start, so an alert they show again
        // can still clear it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    /**
     * Once a dialog is shown, the screen may turn off again.
     */
    @Override
    public void onShowAlertDialog() {
        // clear keep screen on flag
        clearKeepScreenOnFlag();
    }

    @Override
    public void onStop() {
        super.onStop();

        // set on resume status
        sOnResume = false;
        // clear keep screen on flag
        clearKeepScreenOnFlag();
    }

    @Override
    public void onUploadFinished() {
        // Resets UploadRecordService's static state so the next upload starts from state 0 with an
        // empty message.
        sStartUpload = false;
        // refresh static data
        UploadRecordService.sLastState = 0;
        UploadRecordService.sLastMessage = "";
        // cancel notificaiton
        cancelNotification(this);
        // start main
        Intent intent = new Intent(this, com.cyrobex.tdlink.bm.MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        // start activity
        startActivity(intent);
        // finish current activity
        finish();
    }

    @Override
    public void onUploadStarted() {
        sStartUpload = true;
    }

    /**
     * <h1>清除notification</h1>
     * @param context:所屬Activity
     */
    public static void cancelNotification(Activity context) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This id must match the one the upload notification was posted under. SyncService's
        // notification, id 1389, is left alone.
        nManager.cancel(UploadRecordService.UPLOAD_NOTIFY_ID);
    }

    /**
     * clear keep screen on flag
     */
    private void clearKeepScreenOnFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}

/*
 * Hosts the meter import screen and connects it to the monitor connection service. It adds or
 * reattaches the import fragment in onCreate, reads the meter parameters from the intent in
 * onStart, and binds the service. When the binding completes, it tells the fragment to start
 * importing. Launches carrying the finish-import state or the alert flag skip the UI and go
 * straight back to MainActivity. onImportFinished unbinds, resets the import service's static
 * state and returns to MainActivity with the import parameters. The static flags sStartImport and
 * sOnResume expose import and foreground state to other classes.
 */
package com.cyrobex.tdlink.bm;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.cyrobex.interfaces.OnImportListener;
import com.cyrobex.tdlink.bm.fragment.ImportFragment;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public class ImportActivity extends FragmentActivity implements
                OnImportListener
{
    private static final String TAG = "ImportActivity";

    /**
     * Set to true as soon as binding is requested, and again when the connection arrives. It
     * guards getMeterConnection, startImportProcess and unbindService.
     */
    private boolean mBound = false;
    public static boolean sStartImport = false;
    public static boolean sOnResume = false;

    private String mMACAddress;
    private boolean mStartByListenMode;
    private boolean mBLEMode;
    private boolean mNeedDelete;
    private int mMeterPos;

    private MonitorMeterConnectionService mMonitorMeterConnectionService;

    private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                        IBinder service)
        {
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            mMonitorMeterConnectionService = binder.getService();
            mBound = true;
            // The import starts only here, after the service reference is assigned, because
            // startImportProcess calls through that reference.
            startImportProcess();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mMonitorMeterConnectionService = null;
            mBound = false;
        }
    };

    @Override
    public AndroidBluetoothConnection getMeterConnection()
    {
        // Returns null when no binding is active.
        if (mBound)
        {
            return mMonitorMeterConnectionService.getMeterConnection();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sOnResume = false;

        // Both notifications are cleared on every creation, including the short-circuit launches
        // below.
        ImportActivity.cancelNotification(this);
        ImportActivity.cancelAlertNotification(this);

        Bundle b = null;
        b = getIntent().getExtras();
        if (b != null)
        {
            // The extra keyed by the text "1387" is only logged and has no other effect.
            String stringValue = b.getString(String.valueOf(1387));
            Log.i(TAG, "+++ Extra:" + stringValue);
        }

        b = getIntent().getExtras();
        if (b != null)
        {
            if (b.getBoolean("START_BY_IMPORT_SERVICE", false))
            {
                Log.i(TAG, "+++ 110 StartByImportervice");
                int state = b.getInt("STATE", 0);
                // A launch from the import service in the finish state returns to MainActivity
                // before any layout is inflated.
                if (state == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT)
                {
                    onImportFinished();
                    return;
                }
            }

            if (b.getBoolean("START_BY_ALERT_SERVICE", false))
            {
                onAlertFinished();
                return;
            }
        }

        setContentView(R.layout.fragment_stack);
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Fragment importDialogFragment = getSupportFragmentManager()
                        .findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
        // The fragment is absent on a fresh start. After recreation the fragment manager still has
        // it, so it is reattached instead of being built again.
        if (importDialogFragment == null)
        {
            Log.i(TAG, "+++ 137 StartByImportervice");
            // These reads assume the intent carries extras, as the launches that reach this point
            // are expected to.
            final boolean bluetoothStackFailed = getIntent().getExtras().getBoolean("BLUETOOTH_STACK_FAIL");
            mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
            mNeedDelete = getIntent().getExtras().getBoolean("NEED_DELETE");
            mMeterPos = getIntent().getExtras().getInt("METER_POS");

            ImportFragment importFragment = ImportFragment.newInstance(mMACAddress, mStartByListenMode, mBLEMode, mNeedDelete, mMeterPos, bluetoothStackFailed);
            fragmentTransaction.add(R.id.fragment_stack, importFragment,
                            "FRAGMENT_IMPORT_DIALOG");
            fragmentTransaction
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }
        else
        {
            fragmentTransaction.attach(importDialogFragment);
        }
        // Commit the transaction
        fragmentTransaction.commit();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onImportFinished()
    {
        sStartImport = false;
        // The last state is captured before the static fields are reset, so it can still be
        // forwarded to MainActivity.
        int lastState = ImportMeterRecordService.sLastState;
        ImportMeterRecordService.sLastState = 0;
        ImportMeterRecordService.sLastMessage = "";

        // The service is unbound before finishing so the connection does not outlive the activity.
        unbindService();

        ImportActivity.cancelNotification(ImportActivity.this);

        Intent i = new Intent(ImportActivity.this, MainActivity.class);
        // NEW_TASK together with BROUGHT_TO_FRONT brings an existing MainActivity forward if there
        // is one, instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
        i.putExtra("IMPORT_LAST_STATE", lastState);
        i.putExtra("START_IMPORT_BY_LISTEN_MODE", mStartByListenMode);
        i.putExtra("BLE_MODE", mBLEMode);
        i.putExtra("NEED_DELETE", mNeedDelete);
        i.putExtra("METER_POS", mMeterPos);
        startActivity(i);
        finish();
    }

    public void onAlertFinished()
    {
        ImportActivity.cancelAlertNotification(ImportActivity.this);

        Intent i = new Intent(ImportActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.putExtra("BACK_FROM_ALERT", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onImportStarted()
    {
        sStartImport = true;
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();
    }

    @Override
    public void onShowAlertDialog()
    {
        // Showing an alert drops the keep-screen-on flag so the device can sleep while the dialog
        // waits.
        clearKeepScreenOnFlag();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        sOnResume = false;
        clearKeepScreenOnFlag();
        // onStop unbinds and onStart binds again, so each return to the foreground reconnects and
        // calls startImportProcess once more.
        unbindService();
    }

    private void bindService()
    {
        Intent intent = new Intent(this,
                        MonitorMeterConnectionService.class);
        bindService(intent, mMonitorMeterConnectionServiceConnection,
                        Context.BIND_AUTO_CREATE);
        // mBound becomes true before onServiceConnected runs, so the service reference can still
        // be null while this flag is set.
        mBound = true;
    }

    public static void cancelNotification(Context ctx)
    {
        NotificationManager nMgr = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 1387 from this app.
        nMgr.cancel(1387);
    }

    public static void cancelAlertNotification(Context ctx)
    {
        NotificationManager nMgr = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 1388 from this app.
        nMgr.cancel(1388);
    }

    private void clearKeepScreenOnFlag()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startImportProcess()
    {
        if (mBound)
        {
            // If the service has no meter connection, no import is started and nothing is retried
            // here.
            if (mMonitorMeterConnectionService.getMeterConnection() != null)
            {
                Log.i(TAG, "mac:" + mMACAddress);
                Fragment importFragment = getSupportFragmentManager()
                                .findFragmentByTag(
                                                "FRAGMENT_IMPORT_DIALOG");
                if (importFragment != null)
                {
                    ((ImportFragment) importFragment).startImport(mMACAddress, mStartByListenMode, mBLEMode, mNeedDelete, mMeterPos);
                }
            }
        }
    }

    private void unbindService()
    {
        // Unbinding happens only once the service reference exists, so a bind that has not
        // connected yet is left alone.
        if (mBound)
        {
            if (mMonitorMeterConnectionService != null)
            {
                // Detach our existing connection.
                unbindService(mMonitorMeterConnectionServiceConnection);
                mBound = false;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        sOnResume = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binding is requested only when the intent carries extras, and the meter parameters are
        // refreshed from them first.
        if (getIntent().getExtras() != null)
        {
            mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
            mStartByListenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
            mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
            mNeedDelete = getIntent().getExtras().getBoolean("NEED_DELETE");
            mMeterPos = getIntent().getExtras().getInt("METER_POS");
            bindService();
        }
    }
}

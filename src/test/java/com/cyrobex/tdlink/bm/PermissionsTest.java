/*
 * Checks the start-up permission and Bluetooth paths of an activity driven by Host. After the
 * licence is agreed, the activity asks for location, camera and storage in one request. The
 * pairing scan is held back until that request is granted, and the meter connection starts
 * listening only once the Bluetooth enable prompt is answered. Denying the request finishes the
 * activity. On a device reporting no Bluetooth support, a message dialog is shown, the record
 * screen still loads and no enable prompt is sent.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Job 10: runtime permissions at the first layout, the Bluetooth prompt, and a phone without Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private Host host;

    /**
     * A fresh Host for each test, so one test's host requests and shadow settings do not carry
     * into the next.
     */
    @Before
    public void newProcess() {
        host = new Host();
    }

    @Test
    public void permissionsAskedAtFirstLayoutAndBluetoothPromptAllowed() {
        // Declares BLE support on the shadow package manager; the other tests here leave it unset.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity a = host.launch();
        host.agreeToLicence();
        // Read after the licence is agreed, because the request is made at the first layout that
        // follows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));

        // With the first-run help tapped away, the pairing scan waits for location; allowed, the scan starts.
        UserFlows.helpAway(host, a);
        // No scan intent has left the app yet, because location has not been granted at this
        // point.
        assertFalse(host.hostRequests.stream().anyMatch(i -> BarcodeHandler.SCAN_ACTION.equals(i.getAction())));
        host.grantPermissions();
        // Dismisses the scan that the grant just started.
        UserFlows.cancelScan(host);

        // Bluetooth is off: the monitor does not listen until the prompt is answered with Allow.
        assertEquals(0, a.mBtHandler.getMeterCon().getState());
        // The meter connection's state reads 0 before Allow and 1 after it.
        host.enableBluetooth();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(1, a.mBtHandler.getMeterCon().getState());
    }

    @Test
    public void refusingStorageClosesTheApp() {
        MainActivity a = host.launch();
        host.agreeToLicence();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Denies every permission of the last request under its own request code, the same shape
        // as the system's callback.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Any refusal in the request closes the activity, storage included.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(a.isFinishing());
    }

    @Test
    public void phoneWithoutBluetoothShowsTheMessage() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity a = host.launch();
        // The first dialog shown is the no-Bluetooth message. Its texts are the title, the message
        // and the OK label, in that order.
        Dialog message = ShadowDialog.getShownDialogs().get(0);
        assertEquals(Arrays.asList(a.getString(R.string.confirm), a.getString(R.string.android_device_not_support_bluetooth),
                a.getString(R.string.ok)), Host.texts(message.getWindow().getDecorView()));
        message.findViewById(R.id.btn_confirm).performClick();
        assertFalse(message.isShowing());

        host.agreeToLicence();
        // Lets queued work run for 2.5 s before the record fragment and the host requests are
        // checked.
        host.settle(2500);
        assertNotNull(a.getRecordFrag());
        // With no adapter, no enable prompt is ever sent.
        assertTrue(host.hostRequests.stream().noneMatch(i -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())));
        // The meter monitor found no adapter and registered nothing, so it also stops without a crash.
        org.robolectric.Robolectric.buildService(MonitorMeterConnectionService.class).create().destroy();
    }
}

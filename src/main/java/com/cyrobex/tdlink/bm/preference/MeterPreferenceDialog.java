/*
 * Pairing screen for up to ten meters. When its view is created, it writes a given MAC into the
 * next free preference slot and then lists every paired meter. The scan runs in another activity,
 * so starting it closes this dialog. An instance created without an address starts that scan by
 * itself, at most once, from whichever of onStart, afterOnStart or requestedPermission first finds
 * its conditions met. Cancelling is routed through the back button, so both ways out run the same
 * code.
 */
package com.cyrobex.tdlink.bm.preference;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.BarcodeHandler;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.fragment.FullScreenDialogFragmentBase;
import com.cyrobex.tdlink.bm.fragment.SettingFragment;
import com.cyrobex.tdlink.bm.handlers.BtHandler;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.ListViewDialog;

import java.util.Locale;

/**
 * The pairing screen. Paired meters live in the slots BLE_PAIRED_METER_ADDR_n, BLE_PAIRED_METER_NAME_n
 * and BLE_PAIRED_METER_INIT_n, n from 0 and contiguous, as MonitorMeterConnectionService reads them.
 * A meter is paired from a barcode scan: the result reaches MainActivity.onActivityResult, BarcodeHandler
 * keeps it, and on the next resume SettingFragment.ShowSettingMeterDialog(addr) opens this dialog again
 * with the address.
 */
public class MeterPreferenceDialog extends FullScreenDialogFragmentBase {

    /**
     * The scan action BarcodeHandler matches; the scanner returns its result with the same action.
     */

    /**
     * True while the dialog is resumed, so MonitorMeterConnectionService does not start listening
     * meanwhile.
     */
    public static boolean sOnResume = false;

    /**
     * Settings fragment that opened the dialog; its mParent is told through meterDlgFinished when
     * the first-run flow is left by back.
     */
    private SettingFragment mParent;
    /**
     * False in the first-run help flow. The automatic scan then also waits until
     * SettingFragment.needShowHelp is no longer 2, and back also closes the settings.
     */
    private boolean mBySettingTab;
    /**
     * Used once, in onCreateView. It must not be null, because pairMeter calls toUpperCase on it.
     */
    private String mAddr;
    /**
     * Opened without an address, the dialog starts the scan once the help overlay is finished and
     * location is granted. Cleared then, so one dialog starts the scan at most once by itself.
     */
    private boolean mWaitScan;

    private ImageButton mBack;
    private TextView mTvPaired;
    private Button mBtnScan, mBtnManualImport;

    /**
     * Parent and flags are stored directly on the instance, not in arguments. addr is "" (pair row,
     * first-run help flow) or the scan result: a MAC "xx:xx:xx:xx:xx:xx", "keycode_back" or another
     * code, which pairs nothing.
     */
    public static MeterPreferenceDialog newInstance(SettingFragment parent, boolean bySettingTab, String addr) {
        MeterPreferenceDialog f = new MeterPreferenceDialog();
        f.mParent = parent;
        f.mBySettingTab = bySettingTab;
        f.mAddr = addr;
        // An empty address means nothing was scanned yet, so this instance arms its automatic
        // scan.
        f.mWaitScan = TextUtils.isEmpty(addr);
        return f;
    }

    /**
     * Counts the slots from 0 up to the first missing or empty address, the rule
     * MonitorMeterConnectionService.updatePairedList uses.
     */
    public static int getPairedDeviceCount(Context context) {
        // Stops at ten slots and at the first empty address, so slots after a gap are never
        // counted. Example: addresses in slots 0 and 1, slot 2 empty and slot 3 set gives 2.
        int count = 0;
        while (count < 10 && !TextUtils.isEmpty(SharePreferencesUtils.getValueFromSharedPreferences(
                context, "BLE_PAIRED_METER_ADDR_" + count, "").toString())) {
            count++;
        }
        return count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.meter_preference_dialog, container, false);

        mBack = root.findViewById(R.id.btn_back);
        mTvPaired = root.findViewById(R.id.tv_paired);
        mBtnScan = root.findViewById(R.id.btn_scan);
        mBtnManualImport = root.findViewById(R.id.btn_manual_import);
        mBack.setOnClickListener(mOnClickListener);
        mBtnScan.setOnClickListener(mOnClickListener);
        mBtnManualImport.setOnClickListener(mOnClickListener);

        // Pairing runs before the list is built, so a meter added from this address already
        // appears in it.
        pairMeter(mAddr);
        showPairedMeters();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }

    @Override
    public void onStart() {
        super.onStart();
        // First chance for the automatic scan. From the settings tab with location already
        // granted, the scan starts here; otherwise afterOnStart or requestedPermission tries again
        // later.
        startScanIfWaiting();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static, so it is shared by every instance and can be read without a reference to the
        // dialog.
        sOnResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        sOnResume = false;
    }

    /**
     * A cancel by the back key or an outside touch runs the back button's code, so the first-run
     * host is told as well. mBack is set in onCreateView, which runs before any cancel can happen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Back goes through the back button.
        mBack.performClick();
    }

    /**
     * Called when the help overlay of the first-run flow is finished.
     */
    public void afterOnStart() {
        startScanIfWaiting();
    }

    /**
     * Called when the location permission is granted.
     */
    public void requestedPermission() {
        startScanIfWaiting();
    }

    /**
     * Called when the camera permission is granted: starts the scan and closes this dialog. The
     * result opens it again through BarcodeHandler.
     */
    public void requestedCameraPermission() {
        // After the fragment is detached, getActivity() is null, so a grant that arrives late is
        // ignored.
        if (!isAdded())
            return;

        // Started on the activity, not on this fragment, so MainActivity.onActivityResult receives
        // the result under RESULT_FOR_CAMERA.
        getActivity().startActivityForResult(new Intent(BarcodeHandler.SCAN_ACTION), TDLinkConst.RESULT_FOR_CAMERA);
        // The result opens a new instance that carries the scanned address, so this one closes
        // first and only one dialog is shown.
        dismiss();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    dismiss();
                    // Opened by the first-run help flow, the settings opened for it close as well.
                    if (!mBySettingTab)
                        mParent.mParent.meterDlgFinished();
                    break;
                // A manual scan ignores mWaitScan, so the user can scan any number of times.
                case R.id.btn_scan:
                    scan();
                    break;
                case R.id.btn_manual_import:
                    // The activity implements OnManualImportClickListener and starts the import.
                    new ListViewDialog(getActivity()).show();
                    break;
            }
        }
    };

    private void startScanIfWaiting() {
        // All four conditions must hold: still armed, attached, not held back by the first-run
        // help overlay (needShowHelp 2), and coarse location granted. Example: in the first-run
        // flow with needShowHelp 2, onStart does nothing and the scan waits for afterOnStart.
        if (mWaitScan && isAdded() && (mBySettingTab || SettingFragment.needShowHelp != 2)
                && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Disarmed before scanning. scan may close the dialog or ask for a permission, and the
            // later callbacks would otherwise start it again.
            mWaitScan = false;
            scan();
        }
    }

    /**
     * Without the camera permission it is asked first; PermissionHandler then forwards the grant
     * through RecordFragment and SettingFragment to requestedCameraPermission.
     */
    private void scan() {
        // The host must be MainActivity, since the permission handler is reached through it.
        MainActivity activity = (MainActivity) getActivity();
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            requestedCameraPermission();
        } else {
            activity.mPermissionHandler.needRequestCameraPermission = 1;
            activity.mPermissionHandler.requestCameraPermission();
        }
    }

    /**
     * Writes a MAC into the first free slot, with the name equal to the address (the monitor service
     * replaces it with the device name later) and the init flag "0", so the first import clears the
     * meter as after MainActivity.initPairedMeter. Then the live connection gets the new list. An
     * address that is no MAC, one already paired or a full list pairs nothing.
     */
    private void pairMeter(String addr) {
        // checkBluetoothAddress accepts only upper-case hex digits, so a lower-case scan is
        // upper-cased first. Locale.US keeps this independent of the device language.
        String mac = addr.toUpperCase(Locale.US);
        if (!BluetoothAdapter.checkBluetoothAddress(mac))
            return;

        int pos = 0;
        // Walks the slots in order. The first empty slot becomes pos, and an equal address ends
        // pairing at once. Example: slots 0 and 1 hold other MACs and slot 2 is empty, so pos is
        // 2.
        for (; pos < 10; pos++) {
            String saved = SharePreferencesUtils.getValueFromSharedPreferences(
                    getActivity(), "BLE_PAIRED_METER_ADDR_" + pos, "").toString();
            if (TextUtils.isEmpty(saved))
                break;
            if (saved.equals(mac))
                return;
        }
        // All ten slots are taken, so nothing is written.
        if (pos == 10)
            return;

        // Each write commits on its own, with the address first, so the count never reaches a slot
        // whose address is missing.
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BLE_PAIRED_METER_ADDR_" + pos, mac);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BLE_PAIRED_METER_NAME_" + pos, mac);
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "BLE_PAIRED_METER_INIT_" + pos, "0");

        // Without a live meter connection the list update is skipped; the slots are already saved.
        BtHandler btHandler = ((MainActivity) getActivity()).mBtHandler;
        if (btHandler.getMeterCon() != null)
            btHandler.mMonitorMeterConnectionService.updatePairedList();
    }

    /**
     * Each meter is shown as "name / address", or as the address alone while its name still equals
     * the address. With no meter, the no_paired_meter text is shown.
     */
    private void showPairedMeters() {
        StringBuilder sb = new StringBuilder();
        int count = getPairedDeviceCount(getActivity());
        for (int i = 0; i < count; i++) {
            String addr = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "BLE_PAIRED_METER_ADDR_" + i, "").toString();
            String name = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "BLE_PAIRED_METER_NAME_" + i, "").toString();
            sb.append(name.equals(addr) ? addr : name + " / " + addr).append("\n");
        }
        // trim drops the newline after the last entry.
        mTvPaired.setText(count > 0 ? sb.toString().trim() : getString(R.string.no_paired_meter));
    }
}

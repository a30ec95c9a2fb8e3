/*
 * Owns the demo process for the main activity and passes refreshed demo data to the record screen.
 * startDemo creates and starts the demo only when none exists and reports whether it did. While
 * the activity is resumed, afterUpdatedDemoData marks that a demo has run and gives the record
 * fragment the current meter connection, if any, before telling it to refresh.
 */
package com.cyrobex.tdlink.bm.handlers;

import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.ProcessDemo;
import com.cyrobex.tdlink.bm.fragment.RecordFragment;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public class DemoHandler {
    public ProcessDemo processDemo;
    public boolean afterProcessDemo = false;

    private MainActivity activity;

    public DemoHandler(MainActivity activity){
        this.activity = activity;
    }

    public boolean startDemo() {
        if (processDemo == null) {
            processDemo = new ProcessDemo(activity);
            processDemo.startProcessDemo();

            return true;
        }

        return false;
    }

    /**
     * processDemo stays set after stopping, so a later startDemo returns false and starts nothing.
     */
    public boolean stopDemo() {
        if (processDemo != null) {
            processDemo.stopProcessDemo();
            return true;
        }

        return false;
    }

    public void afterUpdatedDemoData() {
        if (MainActivity.sOnResume) {
            afterProcessDemo = true;
            updateDemoDataToRecordFrag();
        }
    }

    /**
     * Without a record fragment nothing happens; without a meter connection the fragment is still
     * told to refresh.
     */
    public void updateDemoDataToRecordFrag() {
        RecordFragment recordFrag = activity.getRecordFrag();
        if (recordFrag != null) {
            AndroidBluetoothConnection meterCon = activity.mBtHandler.getMeterCon();
            if (meterCon != null)
                recordFrag.setMeterConnection(meterCon);

            recordFrag.afterUpdatedDemoData();
        }
    }

    public ProcessDemo getProcessDemo() {
        return processDemo;
    }
}

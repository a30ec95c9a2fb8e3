/*
 * Takes GATT notifications from the meter library callback: battery-level readings go to the
 * record fragment, and temperature readings are kept as new records or shown as live values. A
 * reading whose hour or minute differs from the previous kept reading is queued in medicalRecords
 * for import; any other reading goes to the fragment's right-hand live view. Queued records are
 * imported at once, or, when MainActivity.canSync allows, by a helper thread that waits for the
 * data sync and then signals a Handler on the UI thread. The previous-reading and start dates are
 * shared with RecordFragment through its static fields, which this code reads and rewrites.
 */
package com.cyrobex.tdlink.bm.handlers;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.fragment.RecordFragment;
import com.cyrobex.tdlink.bm.model.MeterProfile;
import com.cyrobex.tdlink.bm.model.TMMedicalRecord;
import com.cyrobex.tdlink.bm.service.ImportService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.MathUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.interfaces.CharacteristicChangedInterface;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BleNotifyHandler {
    private final String TAG = BleNotifyHandler.class.getSimpleName();
    private final int MESSAGE_NOTIFY_ADD = 1;
    
    private MainActivity activity;
    private FragmentManager fm;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private ImportService mImportService;
    private MeterProfile mMeterProfile;
    private boolean isDemo;
    /**
     * Both are non-null only while a deferred import is pending; the handler clears them when its
     * message arrives.
     */
    private notifyHandler mNotifyHandler;
    private notifyThread mNotifyThread;
    /**
     * True from the moment a helper thread starts until its import has run.
     */
    public boolean addingRecords;
    public boolean confirmMeterPlace;
    /**
     * Readings waiting for import; every add, and the import-copy-clear in addRecord, hold this
     * object's monitor.
     */
    private List<AbstractRecord> medicalRecords;

    public BleNotifyHandler(MainActivity activity) {
        this.activity = activity;
        this.fm = activity.getSupportFragmentManager();
        // The stored value is read as text and parsed, so anything other than "true" (ignoring
        // case) means demo mode is off.
        this.isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity,
                "DEMO_MODE", false).toString());

        medicalRecords = new ArrayList<>();
        mDbHelper = DbHelper.getDbHelper(activity);
        // The database is opened once here and held for the handler's lifetime by the import
        // service.
        mDb = mDbHelper.openDb();
        mImportService = new ImportService(mDb, isDemo, activity);
    }
    public CharacteristicChangedInterface mCharacteristicChanged = new
            CharacteristicChangedInterface() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            // 0x2A19 and 0x2A1C are the standard Bluetooth Battery Level and Temperature
            // Measurement characteristics; notifications from any other characteristic are
            // ignored.
            if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                onCharacteristicChangedForBattery(characteristic);
            } else if (characteristic.getUuid().equals(TEMPERATURE_MEASUREMENT_UUID)) {
                onCharacteristicChangedForTM(gatt, characteristic);
            }
        }
    };

    private final UUID TEMPERATURE_MEASUREMENT_UUID = UUID.fromString
            ("00002a1c-0000-1000-8000-00805f9b34fb");
    private final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public List<AbstractRecord> mRecords;

    private void onCharacteristicChangedForBattery(BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        if (value != null && value.length > 0) {
            // Only the first byte is used as the battery status.
            updateBatteryStatus(value[0]);
        }
    }


    private void onCharacteristicChangedForTM(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {
        final byte[] value = characteristic.getValue();

        if (value != null) {
            final TMMedicalRecord tmRecord = new TMMedicalRecord(value);
            final String address = gatt.getDevice().getAddress();
            // The meter profile is cached and looked up again only when none is cached or the
            // notifying device's MAC differs from the cached one; a saved username is used as the
            // lookup key in place of the MAC, and the first match is taken, so the lookup must
            // return at least one profile.
            if (mMeterProfile == null || !mMeterProfile.getDeviceMac().equals(address)) {
                String username = SharePreferencesUtils.getValueFromSharedPreferences(
                        activity, "USERNAME", "").toString();
                if(!TextUtils.isEmpty(username)){
                    mMeterProfile = mImportService
                            .findImportMeterProfile(username, -1).get(0);
                }
                else{
                    mMeterProfile = mImportService
                            .findImportMeterProfile(address, -1).get(0);
                }
            }

            // Readings are dropped unless a RecordFragment is currently registered under this tag.
            final RecordFragment recordFragment = (RecordFragment) fm.findFragmentByTag("RecordFragment");
            if (recordFragment != null) {
                final AbstractRecord record= MeterCmdService.parseTMRxCmdToTemperatureRec(PCLinkLibraryEnum.User.CurrentUser,tmRecord.getTimeStamp(), tmRecord.getTempInCelsius(), 0, tmRecord.getBuffer());

                boolean addLeftRecord = false;

                // Seconds are forced to 0 and 1, so the seconds of the two times no longer matter.
                // Example: a previous reading at 10:59 and a new one at 11:00 differ in hour, so
                // the new one is kept; for 10:15 and 10:15 the result depends on
                // DateUtils.isDiffMin.
                if (RecordFragment.mPrevMeasureDate != null)//not first record
                {
                    Calendar currCalendar = Calendar.getInstance();
                    Calendar recordCalendar = Calendar.getInstance();
                    currCalendar.setTimeInMillis(RecordFragment.mPrevMeasureDate.getTime());
                    recordCalendar.setTime(((TemperatureRecord) record)
                            .getMeasureTime());
                    currCalendar.set(Calendar.SECOND, 0);
                    recordCalendar.set(Calendar.SECOND, 1);
                    int diffMinutes = (int) Math.abs(DateUtils
                            .calculateDifferenceInMinutes(currCalendar.getTimeInMillis(), recordCalendar
                                    .getTimeInMillis()));

                    if (diffMinutes >= 0) {
                        if (currCalendar.get(Calendar.HOUR_OF_DAY) != recordCalendar
                                .get(Calendar.HOUR_OF_DAY) || DateUtils
                                .isDiffMin(currCalendar, recordCalendar)) {
                            RecordFragment.mPrevMeasureDate = ((TemperatureRecord) record)
                                    .getMeasureTime();
                            addLeftRecord = true;
                        }
                    }
                } else {
                    // The first reading of a session is always kept and becomes the reference
                    // time.
                    RecordFragment.mPrevMeasureDate = ((TemperatureRecord) record)
                            .getMeasureTime();
                    addLeftRecord = true;
                }
                if (addLeftRecord)
                {
                     if (record != null && (record instanceof TemperatureRecord)) {
                            // Same monitor as the synchronized addRecord, so a reading cannot be
                            // added while a batch is being imported and cleared.
                            synchronized (BleNotifyHandler.this) {
                                medicalRecords.add(record);
                            }

                            // Without sync permission the import runs directly on this callback
                            // thread; otherwise a helper thread defers it.
                            if (MainActivity.canSync(activity)) {
                                startNotifyThread();
                            } else {
                                addRecord();
                            }
                     }
                }
                else {

                    // Readings that are not kept are shown only as a live measurement. The
                    // fragment is looked up again inside the runnable because it may have been
                    // removed or replaced before the UI thread runs this.
                    final Activity recordActivity = recordFragment.getActivity();
                    Log.i(TAG," if (activity != null && recordFragment.isAdded())");
                    if (recordActivity != null && recordFragment.isAdded()) {
                        recordActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RecordFragment rf = (RecordFragment)fm.findFragmentByTag("RecordFragment");
                                    TemperatureRecord rec   = (TemperatureRecord)record;

                                    if (rec != null && rf != null) {
                                        rf.mIsMeasure = true;
                                        rf.addRightViewRecord(rec);
                                    }
                                } catch (Exception ex) {
                                    Log.i(TAG, ex.getMessage());
                                    ex.printStackTrace();
                                    Log.i(TAG,"catch exception  addRightViewRecord");
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Imports the pending records and shows them in the record fragment.
     */
    private synchronized boolean addRecord() {
        if (medicalRecords.size() > 0) {
            // The transaction id comes from the last queued record and is saved as the profile's
            // last import only if the import succeeds.
            String lastTransactionId = medicalRecords.get(medicalRecords.size() -
                    1).trimTaidocBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035();
            // The two RecordFragment dates are passed in a list and read back afterwards, whatever
            // the import status, so that the import can change them.
            List<Date> dateList = new ArrayList<>();
            dateList.add(RecordFragment.mMeasureStartDate);
            dateList.add(RecordFragment.mPrevMeasureDate);

            TDLinkEnum.ImportStatus status = mImportService.importMedicalRecords(medicalRecords,
                    mMeterProfile, isDemo, dateList);

            RecordFragment.mMeasureStartDate = dateList.get(0);
            RecordFragment.mPrevMeasureDate = dateList.get(1);

            if (status.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
                mMeterProfile.setLastImport(MathUtils.convertStrToBytes(lastTransactionId));
                mMeterProfile.setIsDemo(isDemo ? 1 : 0);
                mImportService.updateMeterProfile(mMeterProfile);

                // The UI thread gets a snapshot, so clearing medicalRecords and any records added
                // later do not affect it. The method holds the lock that guards every add, so no
                // record can arrive between the import, the copy and the clear. On failure the
                // records stay pending and are imported again with the next batch.
                final List<AbstractRecord> records = new ArrayList<>();
                for (int i = 0; i < medicalRecords.size(); i++) {
                    records.add(medicalRecords.get(i));
                }
                medicalRecords.clear();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecordFragment recordFragment = (RecordFragment) fm.findFragmentByTag("RecordFragment");
                        if(recordFragment != null){
                            for (AbstractRecord record : records) {
                                if (recordFragment.isAdded()) {
                                    recordFragment.addRecord((TemperatureRecord) record, false);
                                }
                                confirmMeterPlace(record);
                            }
                        }
                    }
                });
            }

            // True whenever records were pending, even if the import failed; false only for an
            // empty queue.
            return true;
        }


        return false;
    }

    private void confirmMeterPlace(AbstractRecord record) {
    }

    private void updateBatteryStatus(final int status) {
        // The fragment is looked up once here, and only its update is posted to the UI thread.
        final Fragment frag = fm.findFragmentByTag("RecordFragment");
        if (frag != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((RecordFragment) frag).updateBatteryStatus(status);
                }
            });
        }

    }

    private void startNotifyThread() {
        // Only one helper thread is started at a time; while one is pending, further readings just
        // join the queue and are imported by that thread's single addRecord call. The thread and
        // Handler are built on the UI thread, so the Handler delivers its messages there.
        if (mNotifyThread == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNotifyThread = new notifyThread();
                    mNotifyHandler = new notifyHandler();
                    mNotifyThread.start();
                }
            });
        }
    }



    /**
     * Built on the UI thread with the default constructor, so handleMessage and the addRecord it
     * calls run on the main thread. The references are cleared first so that the next kept reading
     * starts a new thread; addingRecords is reset only when something was imported.
     */
    private class notifyHandler extends Handler {
        public notifyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            mNotifyThread = null;
            mNotifyHandler = null;

            if (msg != null && msg.what == MESSAGE_NOTIFY_ADD) {
                if (medicalRecords.size() > 0) {
                    addRecord();
                    addingRecords = false;
                }
            }
        }
    }

    private class notifyThread extends Thread {
        public void run() {
            Looper.prepare();
            // Set before waiting, so the flag covers the whole time the thread spends blocked on
            // the sync.
            addingRecords = true;
            // Wait until the running data sync reaches query step 3 before importing.
            if (activity.dataSyncing()) {
                // Polls every 500 ms with no time limit; an interrupt is printed and polling
                // continues.
                while (activity.getQueryStep() != 3) {
                    try {
                        sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // mNotifyHandler was assigned on the UI thread before start, so it is set when the
            // message is sent.
            mNotifyHandler.sendEmptyMessage(MESSAGE_NOTIFY_ADD);
            // Nothing runs on this thread's looper; it is quit so the loop returns and the thread
            // ends.
            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}

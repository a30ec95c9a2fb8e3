/*
 * Copies locally stored medical readings into the health data store. The constructor initialises
 * the SDK service and builds a store bound to a connection listener, and connect() starts the
 * link. Once connected, the class checks read and write permission for five data types, asks the
 * user for any that are missing, and reports the outcome through customListener. After that,
 * insertRecords loads records not yet uploaded from MedicalRecordDao and, for ear or forehead
 * temperature readings, either updates a matching store entry's comment or inserts a new entry,
 * reporting each handled record through OnInsertedListener. deleteAllRecords sends one
 * asynchronous delete request per data type.
 */
package com.cyrobex.tdlink.bm.shealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SHealthObj {
    private static final String TAG = SHealthObj.class.getSimpleName();
    /**
     * The same property key is written on insert and on update, so an update overwrites the
     * comment an insert stored.
     */
    private final String COMMENT = "comment";
    private Activity mActivity;
    private HealthDataStore mStore;
    /**
     * Receives the permission outcome and connection errors for the whole lifetime of the object.
     */
    private customListener mHandler;
    /**
     * Replaced on every insertRecords call; updateRecord and insertRecord report through it, so it
     * must be set before either runs.
     */
    private OnInsertedListener mInsertHandler;
    private MedicalRecordDao mMedicalRecordDao;
    /**
     * Holds the number of pending records found by the last insertRecords, including record types
     * the loop does not handle.
     */
    private int mTotalCount;

    /**
     * Drives the permission step, so no data call is made until a connection exists and
     * permissions are settled.
     */
    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "Health data service is connected.");
            // When all ten keys are already granted, the permission UI is skipped and the caller
            // is told straight away.
            if (isPermissionsAcquired()) {
                mHandler.onPermissionsAcquired();
            } else {
                requestPermissions();
            }
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            Log.d(TAG, "Health data service is not available.");
            // The dialog is skipped when the activity is finishing, but unknownError is still
            // reported in that case.
            showConnectionFailureDialog(error);
            mHandler.unknownError();
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Health data service is disconnected.");
            // Reconnects on its own while the screen is open, so a dropped connection recovers
            // without the caller calling connect() again.
            if (!mActivity.isFinishing()) {
                mStore.connectService();
            }
        }
    };

    /**
     * Receives the answer from the permission UI that requestPermissions opens; it runs
     * asynchronously, after that call has returned.
     */
    private HealthResultHolder.ResultListener mResultListener = new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
        @Override
        public void onResult(HealthPermissionManager.PermissionResult result) {
            Log.d(TAG, "Permission callback is received.");
            Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = result.getResultMap();

            // A single refused key counts as a refusal, so granting nine of the ten still leads to
            // onPermissionsDenied.
            if (resultMap.containsValue(false)) {
                showPermissionAlarmDialog();
            } else {
                mHandler.onPermissionsAcquired();
            }
        }
    };

    /**
     * A failure in initialize is only printed and the store is still created, so later failures
     * surface through the connection listener. Nothing connects until connect() is called.
     */
    public SHealthObj(Activity activity, SQLiteDatabase db, customListener handler) {
        mActivity = activity;
        mHandler = handler;
        mMedicalRecordDao = new MedicalRecordDao(db);
        HealthDataService healthDataService = new HealthDataService();
        try {
            healthDataService.initialize(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mStore = new HealthDataStore(mActivity, mConnectionListener);
    }

    public void connect() {
        mStore.connectService();
    }

    public void disconnect() {
        mStore.disconnectService();
    }

    private boolean isPermissionsAcquired() {
        // Needs both write and read access for all five types. && stops at the first key that is
        // missing, and the list must match the set built in requestPermissions.
        return isPermissionAcquired(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE) &&
                isPermissionAcquired(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE) &&
                isPermissionAcquired(HealthConstants.Weight.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE) &&
                isPermissionAcquired(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE) &&
                isPermissionAcquired(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE) &&
                isPermissionAcquired(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ) &&
                isPermissionAcquired(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ) &&
                isPermissionAcquired(HealthConstants.Weight.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ) &&
                isPermissionAcquired(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ) &&
                isPermissionAcquired(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ);
    }

    /**
     * Builds a fresh manager for each key. If the map has no entry for the key, get returns null,
     * unboxing it throws NullPointerException, and the catch turns that into false.
     */
    private boolean isPermissionAcquired(String type, HealthPermissionManager.PermissionType permissionType) {
        HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey(type, permissionType);
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);
        try {
            // Check whether the permissions that this application needs are acquired
            Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = pmsManager.isPermissionAcquired(Collections.singleton(key));
            return resultMap.get(key);
        } catch (Exception e) {
            Log.e(TAG, "Permission request fails.", e);
        }

        return false;
    }

    private void requestPermissions() {
        // Holds the same ten keys that isPermissionsAcquired checks, so granting this set makes
        // that check pass on the next connect.
        Set<HealthPermissionManager.PermissionKey> pmsKeySet = new HashSet<>();
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.Weight.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.Weight.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ));
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);
        try {
            // Show user permission UI for allowing user to change options
            pmsManager.requestPermissions(pmsKeySet, mActivity).setResultListener(mResultListener);
        } catch (Exception e) {
            Log.e(TAG, "Permission setting fails.", e);
        }
    }

    private void showPermissionAlarmDialog() {
        // Denial is reported before the finishing check, so the callback fires even when no dialog
        // can be shown.
        mHandler.onPermissionsDenied();
        if (mActivity.isFinishing()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle(R.string.notice)
                .setMessage(R.string.msg_perm_acquired)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showConnectionFailureDialog(HealthConnectionErrorResult error) {
        if (mActivity.isFinishing()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        // Resolvable errors pick a message by error code: codes 2, 4, 6 and 9 map to the install,
        // upgrade, enable and agree resources, and any other code shows msg_req_available.
        if (error.hasResolution()) {
            switch (error.getErrorCode()) {
                case 2:
                    alert.setMessage(R.string.msg_req_install);
                    break;
                case 4:
                    alert.setMessage(R.string.msg_req_upgrade);
                    break;
                case 6:
                    alert.setMessage(R.string.msg_req_enable);
                    break;
                case 9:
                    alert.setMessage(R.string.msg_req_agree);
                    break;
                default:
                    alert.setMessage(R.string.msg_req_available);
                    break;
            }
        } else {
            alert.setMessage(R.string.msg_conn_not_available);
        }

        // OK hands resolvable errors to the SDK's own resolve flow in the activity; for other
        // errors it only closes the dialog.
        alert.setPositiveButton(R.string.ok, (dialog, id) -> {
            if (error.hasResolution()) {
                error.resolve(mActivity);
            }
        });

        if (error.hasResolution()) {
            // Cancel is offered only when there is something to resolve, so the user can decline
            // it.
            alert.setNegativeButton(R.string.cancel, null);
        }

        alert.show();
    }

    /**
     * onPermissionsAcquired fires after a connect with all keys granted or after the UI grants all
     * of them. onPermissionsDenied fires when any key is refused, and unknownError fires on
     * connection failure.
     */
    public interface customListener {
        void onPermissionsAcquired();

        void onPermissionsDenied();

        void unknownError();
    }

    /**
     * Runs on the calling thread. Every existence check, insert and update inside it uses await(),
     * so the thread blocks until each request finishes.
     */
    public void insertRecords(OnInsertedListener handler) {
        Log.i(TAG, "insertRecords");
        // Demo mode is read from shared preferences, defaults to false, and is handed to the DAO
        // to choose which records are pending.
        boolean demoMode = Boolean.parseBoolean(SharePreferencesUtils
                .getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.FALSE)
                .toString());

        mInsertHandler = handler;
        List records = mMedicalRecordDao.findNotUploadedSHealthMedicalRecord(demoMode);
        // Set before any record is processed, from the full result list.
        mTotalCount = records.size();

        if (records.size() > 0) {
            HealthData healthData = new HealthData();
            for (Object recordObject : records) {
                // Column positions are fixed by the DAO query: 0 id, 1 type, 2 measure time in ms,
                // 4-6 value_1 to value_3, 7-8 value_4 and value_5, 9 slot, 10 model, 11 serial,
                // 12 deleted flag, 13 status, 18 comment.
                Object[] record = (Object[]) recordObject;
                // Each parsed column must hold a numeric value. A null becomes the text "null",
                // and the parse throws an exception that is not caught here, which ends the loop.
                int id = Integer.parseInt(String.valueOf(record[0]));
                int dataType = Integer.parseInt(String.valueOf(record[1]));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(String.valueOf(record[2])));
                float recordValue1 = Float.parseFloat(String.valueOf(record[4]));
                float recordValue2 = Float.parseFloat(String.valueOf(record[5]));
                float recordValue3 = Float.parseFloat(String.valueOf(record[6]));
                int recordValue4 = Integer.parseInt(String.valueOf(record[7]));
                int recordValue5 = Integer.parseInt(String.valueOf(record[8]));
                int recordValue6 = Integer.parseInt(String.valueOf(record[9]));
                String deviceSN = String.valueOf(record[11]);
                String deviceModelNo = String.valueOf(record[10]);
                int isDeleted = Integer.parseInt(String.valueOf(record[12]));
                int shealthStatus = Integer.parseInt(String.valueOf(record[13]));
                // This column may be null; createHealthData and updateRecord treat null the same
                // as an empty comment.
                String comment = (String) record[18];
                // Only ear and forehead readings are handled. Records of any other type get no
                // insert, update or onInserted callback.
                if (dataType == (PCLinkLibraryEnum.MeasurementType.Ear.getValue())
                        || dataType == (PCLinkLibraryEnum.MeasurementType.ForHead.getValue()))//体温
                {
                    // A deleted flag of 2 skips the store lookup because || short-circuits.
                    // Otherwise a store entry with exactly the same start time sends the record to
                    // an update instead of an insert, so processing the same record again does not
                    // add a second entry.
                    if (isDeleted == 2 || recordExisted(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, calendar.getTimeInMillis())) {
                        updateRecord(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, id, calendar.getTimeInMillis(), comment);
                        continue;
                    }
                    // value_1 becomes the temperature, and the measurement type is kept in the
                    // custom JSON so ear and forehead readings stay distinguishable.
                    insertTMRecord(id, calendar.getTimeInMillis(), comment, dataType, recordValue1);
                }
            }
        }
    }

    /**
     * Builds the fields that every record type shares. The offset is taken from the default zone
     * at the current moment, not at the measurement time; for example, a zone eight hours ahead
     * gives 28,800,000 ms.
     */
    private HealthData createHealthData(long time, String comment) {
        //get time zone
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        long offsetTime = tz.getOffset(cal.getTimeInMillis());
        HealthData healthData = new HealthData();
        healthData.putLong(HealthConstants.Common.START_TIME, time);
        healthData.putLong(HealthConstants.Common.TIME_OFFSET, offsetTime);
        // An empty or null comment leaves the comment property out entirely.
        if (!TextUtils.isEmpty(comment)) {
            healthData.putString(COMMENT, TextUtils.isEmpty(comment) ? "" : comment);
        }

        return healthData;
    }

    private void insertRecord(String healthDataType, HealthData healthData, int id) {
        // Each call creates its own resolver on the shared store.
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType(healthDataType).build();
        try {
            HealthDeviceManager deviceManager = new HealthDeviceManager(mStore);
            HealthDevice localDevice = deviceManager.getLocalDevice();
            // If the local device cannot be read, the exception lands in the catch below and the
            // record is reported as failed.
            healthData.setSourceDevice(localDevice.getUuid());
            request.addHealthData(healthData);
            HealthResultHolder.BaseResult result = resolver.insert(request).await();
            // Success means the insert status is STATUS_SUCCESSFUL. Every path through this method
            // calls onInserted exactly once for the id.
            mInsertHandler.onInserted(result.getStatus() == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL, id);
        } catch (Exception e) {
            mInsertHandler.onInserted(false, id);
        }
    }

    /**
     * The measurement type and sample source type are fixed integer codes; only the meal type
     * comes from the caller.
     */
    private void insertBGRecord(int id, long time, String comment, float bgValue, int mealType) {
        Log.i(TAG, "insertBGRecord, id : " + String.valueOf(id));
        HealthData healthData = createHealthData(time, comment);
        healthData.putFloat(HealthConstants.BloodGlucose.GLUCOSE, bgValue);
        healthData.putInt(HealthConstants.BloodGlucose.MEASUREMENT_TYPE, 90001);
        healthData.putInt(HealthConstants.BloodGlucose.MEAL_TYPE, mealType);
        healthData.putInt(HealthConstants.BloodGlucose.SAMPLE_SOURCE_TYPE, 90002);
        insertRecord(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, healthData, id);
    }

    private void insertBPRecord(int id, long time, String comment, int extId, float systolic, float diastolic, int pulse, int avg, int ihb) {
        Log.i(TAG, "insertBPRecord, id : " + String.valueOf(id));
        HealthData healthData = createHealthData(time, comment);
        healthData.putFloat(HealthConstants.BloodPressure.SYSTOLIC, systolic);
        healthData.putFloat(HealthConstants.BloodPressure.DIASTOLIC, diastolic);
        healthData.putFloat(HealthConstants.BloodPressure.MEAN, avg == 0 ? 0 : systolic);
        healthData.putInt(HealthConstants.BloodPressure.PULSE, pulse);
        // The extra values have no standard field, so they go into a custom JSON string. A
        // JSONException is swallowed, which would drop the keys not yet added.
        JSONObject customObject = new JSONObject();
        try {
            customObject.put("Ext ID", extId);
            customObject.put("AVG", avg);
            customObject.put("IHB", ihb);
        } catch (JSONException e) {
        }

        // The serialized JSON is stored with a trailing newline appended.
        healthData.putString(HealthConstants.BloodPressure.CUSTOM, customObject + "\n");
        insertRecord(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, healthData, id);
    }

    /**
     * Weight goes into the standard field, while the external id and BMI are kept only in the
     * custom JSON.
     */
    private void insertWSRecord(int id, long time, String comment, int extId, float weight, float bmi) {
        Log.i(TAG, "insertBPRecord, id : " + String.valueOf(id));
        HealthData healthData = createHealthData(time, comment);
        healthData.putFloat(HealthConstants.Weight.WEIGHT, weight);
        JSONObject customObject = new JSONObject();
        try {
            customObject.put("Ext ID", extId);
            customObject.put("BMI", bmi);
        } catch (JSONException e) {
        }

        healthData.putString(HealthConstants.Weight.CUSTOM, customObject + "\n");
        insertRecord(HealthConstants.Weight.HEALTH_DATA_TYPE, healthData, id);
    }

    private void insertPORecord(int id, long time, String comment, float po, float pulse) {
        Log.i(TAG, "insertPORecord, id : " + String.valueOf(id));
        HealthData healthData = createHealthData(time, comment);
        // Oxygen saturation is stored as an interval, with start and end set to the same instant.
        healthData.putLong(HealthConstants.OxygenSaturation.END_TIME, time);
        healthData.putFloat(HealthConstants.OxygenSaturation.SPO2, po);
        healthData.putFloat(HealthConstants.OxygenSaturation.HEART_RATE, pulse);
        insertRecord(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, healthData, id);
    }

    /**
     * Stores the reading in the temperature field and records the measurement type in the custom
     * JSON.
     */
    private void insertTMRecord(int id, long time, String comment, int dataType, float value) {
        Log.i(TAG, "insertTMRecord, id : " + String.valueOf(id));
        HealthData healthData = createHealthData(time, comment);
        healthData.putFloat(HealthConstants.BodyTemperature.TEMPERATURE, value);
        JSONObject customObject = new JSONObject();
        try {
            customObject.put("DATA TYPE", dataType);
        } catch (JSONException e) {
        }
        healthData.putString(HealthConstants.BodyTemperature.CUSTOM, customObject + "\n");
        insertRecord(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, healthData, id);
    }

    /**
     * startTime is in milliseconds. Any record of this type with exactly that start time counts,
     * whatever its source. The result is true only when rows came back and the status is
     * successful; any other outcome returns false, which sends the caller down the insert path.
     */
    private boolean recordExisted(String healthDataType, long startTime) {
        Log.i(TAG, "recordExisted");
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        // Matches only exact millisecond equality, so a reading one millisecond apart counts as a
        // different record.
        HealthDataResolver.Filter filter = HealthDataResolver.Filter.eq("start_time", startTime);
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(healthDataType)
                .setProperties(new String[]{HealthConstants.Common.START_TIME})
                .setFilter(filter)
                .build();
        try {
            // Any exception while reading falls through to false, which makes the caller insert
            // the record.
            HealthResultHolder.BaseResult result = resolver.read(request).await();
            if (result.getCount() > 0) {
                if (result.getStatus() == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Changes only the comment property on every entry of the type with exactly this start time,
     * so several entries sharing that instant are all updated.
     */
    private void updateRecord(String healthDataType, int id, long time, String comment) {
        Log.i(TAG, "updateRecord, id : " + String.valueOf(id));
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        HealthData data = new HealthData();
        data.putString(COMMENT, TextUtils.isEmpty(comment) ? "" : comment);
        HealthDataResolver.Filter filter = HealthDataResolver.Filter.eq(HealthConstants.Common.START_TIME, time);
        HealthDataResolver.UpdateRequest request = new HealthDataResolver.UpdateRequest.Builder()
                .setDataType(healthDataType)
                .setFilter(filter)
                .setHealthData(data)
                .build();
        try {
            HealthDeviceManager deviceManager = new HealthDeviceManager(mStore);
            HealthDevice localDevice = deviceManager.getLocalDevice();
            // The source device is set on the update data, just as insertRecord sets it on a new
            // entry.
            data.setSourceDevice(localDevice.getUuid());
            HealthResultHolder.BaseResult result = resolver.update(request).await();
            // Reports through the insert listener, so callers count updated and inserted records
            // in the same way.
            mInsertHandler.onInserted(result.getStatus() == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL, id);
        } catch (Exception e) {
            mInsertHandler.onInserted(false, id);
        }
    }

    /**
     * Sends five independent requests, so the handler can be called up to five times, once per
     * type, and asynchronously. A request that fails to build is dropped silently, leaving fewer
     * calls.
     */
    public void deleteAllRecords(HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> handler) {
        deleteRecord(handler, HealthConstants.BloodGlucose.HEALTH_DATA_TYPE);
        deleteRecord(handler, HealthConstants.BloodPressure.HEALTH_DATA_TYPE);
        deleteRecord(handler, HealthConstants.Weight.HEALTH_DATA_TYPE);
        deleteRecord(handler, HealthConstants.BodyTemperature.HEALTH_DATA_TYPE);
        deleteRecord(handler, HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE);
    }

    private void deleteRecord(HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> resultListener, String healthDataType) {
        Log.i(TAG, "deleteRecord");
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        try {
            HealthDataResolver.DeleteRequest request = new HealthDataResolver.DeleteRequest.Builder()
                    .setDataType(healthDataType)
                    .build();
            // No filter is set, so the request covers the whole data type rather than particular
            // records.
            resolver.delete(request).setResultListener(resultListener);
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 until insertRecords has run, and afterwards the count from its most recent run.
     */
    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * result is true only for a STATUS_SUCCESSFUL insert or update. id is the local record's id
     * from the first DAO column.
     */
    public interface OnInsertedListener {
        void onInserted(boolean result, int id);
    }
}

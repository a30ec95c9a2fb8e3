/*
 * Turns records read from a meter into MedicalRecord rows and keeps one meter profile per device
 * MAC. importMedicalRecords walks the list from the end, converts each reading, and assigns it to
 * a measurement session. A session stays open while readings remain under 12 hours from its start
 * and under 30 minutes from the previous reading. The session window is read from and written back
 * into a caller-supplied two-element list. Profile methods look profiles up by MAC and guard
 * inserts, updates and removals.
 */
package com.cyrobex.tdlink.bm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum.ImportStatus;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.dao.MeterProfileDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.model.MeterProfile;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 匯入服務 <br/>
 * <p/>
 */
public class ImportService {

    private MedicalRecordDao mMedicalRecordDao;
    private MeterProfileDao mMeterProfileDao;

    private Context mContext;

    public ImportService(SQLiteDatabase db, boolean isDemo, Context context) {
        // The profile DAO is bound to the demo flag here, while the record DAO gets the flag on
        // each record through setIsDemo.
        mMeterProfileDao = new MeterProfileDao(db, isDemo);
        mMedicalRecordDao = new MedicalRecordDao(db);

        mContext = context;
    }

    /**
     * 取得匯入資訊
     *
     * @param deviceMac
     *            String
     * @param deviceId
     *            int
     * @return List<MeterProfile>
     */
    public List<MeterProfile> findImportMeterProfile(String deviceMac, int deviceId) {
        String deviceIdStr = "";
        // -1 means no device id and is sent to the DAO as an empty string.
        if (deviceId != -1) {
            deviceIdStr = String.valueOf(deviceId);
        }

        List<MeterProfile> meterProfiles = null;

        // A null or empty MAC skips the query and returns null rather than an empty list.
        if (!TextUtils.isEmpty(deviceMac)) {
            meterProfiles = mMeterProfileDao.findMeterProfileByDeviceMac(deviceMac, deviceIdStr);
        }
        return meterProfiles;
    }

    /**
     * 取得符合裝置mac的個數
     *
     * @param deviceMac
     *            String
     * @return int
     */
    public int findMeterProfileCount(String deviceMac) {
        return mMeterProfileDao.findMeterProfileCountByDeviceMac(deviceMac);
    }

    /**
     * 取得最後一個ImportProfile
     *
     * @return MeterProfile
     */
    public MeterProfile getLastMeterProfile() {
        // Queries with an empty MAC and id and takes the first row; the result is null when the
        // DAO returns null or an empty list.
        List<MeterProfile> list = mMeterProfileDao.findMeterProfileByDeviceMac("", "");
        MeterProfile profile = null;
        if (list != null && list.size() > 0) {
            profile = list.get(0);
        }
        return profile;
    }

    /**
     * 匯入量測資料到資料庫
     *
     * @param recordList
     *            List<AbstractRecord>
     * @param currMeterProfile
     *            MeterProfile
     * @param isDemo
     *            boolean
     * @param startEndDate
     *            List<Date>
     * @return ImportStatus
     */
    public ImportStatus importMedicalRecords(List<AbstractRecord> recordList,
            MeterProfile currMeterProfile, boolean isDemo,
            List<Date> startEndDate) {
        // Sets isImportData to false, so records keep the recStatus of 0 given during conversion.
        return importMedicalRecords(recordList, currMeterProfile, isDemo, startEndDate, false);
    }

    /**
     * 匯入量測資料到資料庫
     *
     * @param recordList
     *            List<AbstractRecord>
     * @param currMeterProfile
     *            MeterProfile
     * @param isDemo
     *            boolean
     * @param startEndDate
     *            List<Date>
     * @param isImportData
     *            boolean
     * @return ImportStatus
     */
    public ImportStatus importMedicalRecords(List<AbstractRecord> recordList,
            MeterProfile currMeterProfile, boolean isDemo,
            List<Date> startEndDate, boolean isImportData) {

        ImportStatus importStatus = ImportStatus.NoNeedImport;
        // startEndDate must hold at least two entries: element 0 is the current session start and
        // element 1 is the previous reading's time. Both are written back at the end, so passing
        // the same list to a later call continues the session.
        Date startDate = startEndDate.get(0);
        Date endDate = startEndDate.get(1);
        // 將從量測器匯入的記錄轉存成 MedicalRecord 並寫進資料庫
        for (int position = recordList.size() - 1; position >= 0; position--) {
            // Records are handled from the last index to the first, and null entries are skipped
            // without changing the session.
            AbstractRecord record = recordList.get(position);
            if (record != null) {
                MedicalRecord medicalRecord = convertToMedicalRecord(currMeterProfile, record);
                // 修正 recStatus
                if (isImportData) {
                    // Overrides the recStatus of 0 from conversion, setting both status fields to
                    // 1.
                    medicalRecord.setRecStatus(1);
                    medicalRecord.setRecStatus2(1);
                }

                Calendar curMedCal = Calendar.getInstance();
                curMedCal.setTimeInMillis(medicalRecord.getMeasureDateTime());
                // A null start means there is no session yet, so the first reading handled opens
                // one.
                if (startDate == null) {
                    startDate = curMedCal.getTime();
                    endDate = curMedCal.getTime();
                } else {
                /*
                距離起始時間達 12 小時，或與上一筆相隔達 30 分鐘，重新起算
                 */
                    int differenceHours = (int) DateUtils.calculateDifferenceHours(startDate, curMedCal.getTime());
                    // The gap to the previous reading is measured from the previous time with
                    // seconds set to 0 to the current time with seconds set to 1, and taken as an
                    // absolute number of minutes.
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    start.setTimeInMillis(endDate.getTime());
                    end.setTimeInMillis(curMedCal.getTimeInMillis());
                    start.set(Calendar.SECOND, 0);
                    end.set(Calendar.SECOND, 1);
                    int differenceMinutes = (int) Math.abs(DateUtils.calculateDifferenceInMinutes(start.getTimeInMillis(), end.getTimeInMillis()));
                    // Example: with a start of 08:00, a previous reading at 08:20 and a current
                    // one at 08:40, the gap is about 20 minutes and the span is under 12 hours, so
                    // the session continues. A current reading at 09:00 after 08:20 gives about 40
                    // minutes and opens a new session at 09:00.
                    if (differenceHours >= 12) {
                        startDate = curMedCal.getTime();
                    } else if (differenceMinutes >= 30) {
                        startDate = curMedCal.getTime();
                    }
                }
                // endDate always moves to the current reading, so the next gap is measured from
                // it.
                endDate = curMedCal.getTime();

                medicalRecord.setIsDemo(isDemo ? 1 : 0);
                // Each record stores the start time of the session it belongs to.
                medicalRecord.setStartDateTime(startDate.getTime());
                Calendar startDateCalendar = Calendar.getInstance();
                Calendar medicalRecordCalendar = Calendar.getInstance();
                startDateCalendar.setTime(startDate);
                medicalRecordCalendar.setTimeInMillis(medicalRecord.getMeasureDateTime());
                if (startDateCalendar.get(Calendar.YEAR) <= 2018) {
                    medicalRecordCalendar.get(Calendar.YEAR);
                }
                // Each record is inserted on its own as the loop reaches it.
                mMedicalRecordDao.insertMedicalRecord(medicalRecord);
            }
        }
        // 回傳本次匯入的起訖時間
        startEndDate.set(0, startDate);
        // Writes the window back into the caller's list.
        startEndDate.set(1, endDate);
        // Reports success whenever the loop finishes, even for an empty list; in that case the
        // dates are written back unchanged.
        importStatus = ImportStatus.ImportSuccess;
        return importStatus;
    }

    /**
     * 新增 MeterProfile
     *
     * @param deviceMac
     *            String
     * @param deviceType
     *            String
     * @param deviceId
     *            String
     */
    public void insertMeterProfile(String deviceMac, String deviceType, String deviceId) {
        // Inserts only when no profile has this MAC, so repeated calls for one device add a single
        // row.
        if (mMeterProfileDao.findMeterProfileCountByDeviceMac(deviceMac) == 0) {
            MeterProfile meterProfile = new MeterProfile();
            meterProfile.setDeviceType(deviceType);
            meterProfile.setDeviceId(deviceId);
            meterProfile.setDeviceMac(deviceMac);
            mMeterProfileDao.insertMeterProfile(meterProfile);
        }
    }

    /**
     * 更新 meterProfile（須有最後匯入時間）
     *
     * @param meterProfile
     *            MeterProfile
     */
    public void updateMeterProfile(MeterProfile meterProfile) {
        if (meterProfile != null) {
            // A profile without a last import time is not written.
            if (meterProfile.getLastImport() != null) {
                mMeterProfileDao.updateMeterProfile(meterProfile);
            }
        }
    }

    /**
     * 將量測器的量測記錄轉成 MedicalRecord
     *
     * @param meterProfile
     *            MeterProfile
     * @param record
     *            量測記錄
     * @return MedicalRecord
     */
    private MedicalRecord convertToMedicalRecord(MeterProfile meterProfile, AbstractRecord record) {

        MedicalRecord medicalRecord = new MedicalRecord();
        if (meterProfile == null) {
            // -1 marks a record that has no profile.
            medicalRecord.setMeterProfileId(-1);
        } else {
            medicalRecord.setMeterProfileId(meterProfile.getId());
        }
        medicalRecord.setRawData(record.trimTaidocBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035());
        // Records start with status 0; importMedicalRecords may raise it to 1.
        medicalRecord.setRecStatus(0);

        // Only a TemperatureRecord sets the measure time, type and value. Every temperature record
        // is stored as type Ear, with its object temperature in value1.
        if (record instanceof TemperatureRecord) {
            TemperatureRecord temperatureRecord = (TemperatureRecord) record;
            medicalRecord.setMeasureDateTime(temperatureRecord.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(MeasurementType.Ear.getValue());
            medicalRecord.setValue1(temperatureRecord.getObjectTemperatureValue());
        }
        return medicalRecord;
    }

    /**
     * 刪除 MeterProfile
     *
     * @param meterProfile
     *            MeterProfile
     */
    public void removeMeterProfile(MeterProfile meterProfile) {
        // A null profile is ignored.
        if (meterProfile != null) {
            mMeterProfileDao.removeMeterProfile(meterProfile);
        }
    }

}

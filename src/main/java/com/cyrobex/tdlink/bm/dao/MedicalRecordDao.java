/*
 * Reads and writes rows of the medical_record table, building each SELECT as a string of optional
 * AND clauses plus a parallel list of bound parameters that is handed to the inherited
 * findByRawQuery. Row queries copy each cursor row either into a MedicalRecord, looking every
 * column up by name, or into a positional Object[] that also carries device_type and device_id
 * from a left-joined meter profile table. Every query filters on the isdemo flag, and in the
 * upload finders that same flag also picks which profile table is joined. Upload tracking works in
 * pairs: the not-uploaded finders select rows whose rec_status or rec_status2 is not 1, and the
 * matching update methods set that column to 1, so later calls skip the row.
 */
package com.cyrobex.tdlink.bm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on AbstractDao for mDb, findByRawQuery, convertColumns, insert, update and delete; no
 * method here opens or closes the database, so the caller owns its lifetime.
 */
public class MedicalRecordDao extends AbstractDao {

    public MedicalRecordDao(SQLiteDatabase db) {
        // Hands the table name to the base class; the insert, update and delete calls below name
        // no table themselves, so this is the only place that ties them to medical_record.
        super(db, "medical_record");
    }

    /***
     * @param dataType measurement type, empty for all types
     * @param isDemo   display demo device or real device
     * @return only one record by DESC id
     */
    public List<MedicalRecord> findLatestMedicalRecordByMeasureType(String dataType, boolean isDemo) {
        // Delegates with null bounds; TextUtils.isEmpty treats null as empty, so neither
        // m_datetime clause is added and only the type and demo filters apply.
        return findLatestMedicalRecordByMeasureType(dataType, null, null, isDemo);
    }

    /**
     * Returns a list of zero or one records, picked by highest _id rather than by m_datetime.
     * Example: rows _id 5 with m_datetime 900 and _id 7 with m_datetime 800 both match, and the
     * result is _id 7, even though its measurement time is earlier.
     */
    public List<MedicalRecord> findLatestMedicalRecordByMeasureType(String dataType, String startDateTime, String endDateTime, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        // The always-true condition lets each later filter begin with AND, whichever of the
        // optional clauses end up being added.
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        // Parameters are bound by position, so each add must happen in the same order as its "?"
        // is appended. Example: isDemo false, dataType "1", start "100", end "200" gives ["0",
        // "1", "100", "200"] for four placeholders in that order.
        params.add(isDemo ? "1" : "0");
        if (!TextUtils.isEmpty(dataType)) {
            sb.append(" AND m_type = ? ");
            params.add(dataType);
        }
        if (!TextUtils.isEmpty(startDateTime)) {
            // Both bounds are inclusive and are passed as the strings the caller gave; an empty or
            // null bound simply drops that side, so giving only a start returns everything from
            // that point on.
            sb.append(" AND m_datetime >= ? ");
            params.add(startDateTime);
        }
        if (!TextUtils.isEmpty(endDateTime)) {
            sb.append(" AND m_datetime <= ? ");
            params.add(endDateTime);
        }
        // The value_4 exclusion is tied to the BG type only when dataType equals that type's
        // number as a string; with an empty dataType (all types), BG rows whose value_4 is 3 are
        // still returned.
        if (!TextUtils.isEmpty(dataType) && dataType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            sb.append(" AND value_4 != 3 ");
        }
        // LIMIT is applied after this ordering, so the single row kept is the one with the largest
        // _id among the matches.
        sb.append(" ORDER BY _id DESC ");
        sb.append(" LIMIT 1 ");

        Cursor cursor = findByRawQuery(sb.toString(), params);
        List<MedicalRecord> medicalRecordList = new ArrayList<MedicalRecord>();

        // moveToNext starts from the position before the first row, so the loop visits every row;
        // the getCount check only skips the loop when there are no rows.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MedicalRecord medicalRecord = new MedicalRecord();
                // Each column is looked up by name, so these names must match the list in
                // setAllMedicalRecordColumns; getColumnIndexOrThrow throws
                // IllegalArgumentException if a name is absent from the result.
                medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
                medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
                medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
                medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
                medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
                medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
                medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                medicalRecordList.add(medicalRecord);
            }
        }
        // Closed after all rows are copied; the returned MedicalRecord objects hold plain values
        // and do not depend on the cursor.
        cursor.close();
        return medicalRecordList;
    }

    /**
     * Like findLatestMedicalRecordByMeasureType but with no LIMIT: every match, highest _id
     * first.
     */
    public List<MedicalRecord> findMedicalRecordByMeasureType(String dataType, String startDateTime, String endDateTime, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        // Uses the same column list, filters and row mapping as the latest-record query; only the
        // missing LIMIT differs.
        String columns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");
        if (!TextUtils.isEmpty(dataType)) {
            sb.append(" AND m_type = ? ");
            params.add(dataType);
        }
        if (!TextUtils.isEmpty(startDateTime)) {
            sb.append(" AND m_datetime >= ? ");
            params.add(startDateTime);
        }
        if (!TextUtils.isEmpty(endDateTime)) {
            sb.append(" AND m_datetime <= ? ");
            params.add(endDateTime);
        }
        if (!TextUtils.isEmpty(dataType) && dataType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" ORDER BY _id DESC ");

        Cursor cursor = findByRawQuery(sb.toString(), params);
        List<MedicalRecord> medicalRecordList = new ArrayList<MedicalRecord>();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MedicalRecord medicalRecord = new MedicalRecord();
                medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
                medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
                medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
                medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
                medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
                medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
                medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                medicalRecordList.add(medicalRecord);
            }
        }
        cursor.close();
        return medicalRecordList;
    }

    /**
     * Builds the same SQL as the four-argument overload called with empty date bounds: demo flag,
     * optional type, BG value_4 exclusion, newest _id first, no limit.
     */
    public List<MedicalRecord> findMedicalRecordByMeasureType(String dataType, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");
        if (!TextUtils.isEmpty(dataType)) {
            sb.append(" AND m_type = ? ");
            params.add(dataType);
        }
        // As in the other finders, this clause depends on dataType being non-empty, so an
        // all-types query keeps rows that a BG-only query would drop.
        if (!TextUtils.isEmpty(dataType) && dataType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            sb.append(" AND value_4 != 3 ");
        }
        sb.append(" ORDER BY _id DESC ");

        Cursor cursor = findByRawQuery(sb.toString(), params);
        List<MedicalRecord> medicalRecordList = new ArrayList<MedicalRecord>();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MedicalRecord medicalRecord = new MedicalRecord();
                medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
                medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
                medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
                medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
                medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
                medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
                medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                medicalRecordList.add(medicalRecord);
            }
        }
        cursor.close();
        return medicalRecordList;
    }

    /**
     * Always returns a MedicalRecord object, never null; when nothing matches, it is a freshly
     * constructed record with none of its setters called, so callers cannot tell a miss by a null
     * check.
     */
    public MedicalRecord findMedicalRecordByMedicalRecordId(String medicalRecordId, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");
        // With an empty id the _id filter is dropped, so the query matches every row for the demo
        // flag and, having no ORDER BY, the first row the database returns is the one copied.
        if (!TextUtils.isEmpty(medicalRecordId)) {
            sb.append(" AND _id = ? ");
            params.add(medicalRecordId);
        }
        Cursor cursor = findByRawQuery(sb.toString(), params);
        // Created before the query, so this same object is returned whether or not a row was
        // found.
        MedicalRecord medicalRecord = new MedicalRecord();
        if (cursor.getCount() > 0) {
            // Only the first row is read; any further matching rows are ignored.
            cursor.moveToFirst();
            medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
            medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
        }
        cursor.close();
        return medicalRecord;
    }

    /**
     * Same filters as findMedicalRecordByMeasureType with dates, but sorted by measurement time,
     * newest first, instead of by _id; rows sharing one m_datetime come back in no defined order.
     */
    public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String dataType, String startDateTime, String endDateTime, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");
        if (!TextUtils.isEmpty(dataType)) {
            sb.append(" AND m_type = ? ");
            params.add(dataType);
        }
        if (!TextUtils.isEmpty(startDateTime)) {
            sb.append(" AND m_datetime >= ? ");
            params.add(startDateTime);
        }
        if (!TextUtils.isEmpty(endDateTime)) {
            sb.append(" AND m_datetime <= ? ");
            params.add(endDateTime);
        }
        if (!TextUtils.isEmpty(dataType) && dataType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            sb.append(" AND value_4 != 3 ");
        }

        sb.append(" ORDER BY m_datetime DESC ");

        Cursor cursor = findByRawQuery(sb.toString(), params);
        List<MedicalRecord> medicalRecordList = new ArrayList<MedicalRecord>();

        // No getCount guard is needed here: on an empty cursor the first moveToNext returns false
        // and the list stays empty.
        while (cursor.moveToNext()) {
            MedicalRecord medicalRecord = new MedicalRecord();
            medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
            medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            medicalRecordList.add(medicalRecord);
        }
        cursor.close();
        return medicalRecordList;
    }

    /**
     * Adds _id as a tiebreak to the measurement-time ordering. Example: two rows with m_datetime
     * 500 and _id 3 and 4 always come back as 4 then 3, while the method above may return them
     * either way.
     */
    public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(String dataType, String startDateTime, String endDateTime, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");

        if (!TextUtils.isEmpty(dataType)) {
            sb.append(" AND m_type = ? ");
            params.add(dataType);
        }
        if (!TextUtils.isEmpty(startDateTime)) {
            sb.append(" AND m_datetime >= ? ");
            params.add(startDateTime);
        }
        if (!TextUtils.isEmpty(endDateTime)) {
            sb.append(" AND m_datetime <= ? ");
            params.add(endDateTime);
        }
        if (!TextUtils.isEmpty(dataType) && dataType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            sb.append(" AND value_4 != 3 ");
        }
        // Both keys descend, so the result is newest measurement first and, within equal times,
        // the most recently inserted row first.
        sb.append(" ORDER BY m_datetime DESC ,_id DESC ");

        Cursor cursor = findByRawQuery(sb.toString(), params);
        List<MedicalRecord> medicalRecordList = new ArrayList<MedicalRecord>();

        while (cursor.moveToNext()) {
            MedicalRecord medicalRecord = new MedicalRecord();
            medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
            medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            medicalRecord.setStartDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")));
            medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
            medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
            medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
            medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
            medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
            medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            medicalRecord.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
            medicalRecord.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
            medicalRecord.setGId(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
            medicalRecord.setPId(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            medicalRecord.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
            medicalRecord.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            medicalRecordList.add(medicalRecord);
        }
        cursor.close();
        return medicalRecordList;
    }

    /**
     * Applies exactly the same clauses and parameters as
     * findMedicalRecordByMTypeAndStartDateAndEndDate, so for the same arguments it returns that
     * list's size without loading the rows.
     */
    public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String dataType, String startDateTime, String endDateTime, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        // The alias gives the aggregate a fixed name so it can be read with getColumnIndexOrThrow
        // below.
        sb.append(" SELECT COUNT(*) AS _count");
        sb.append(" FROM medical_record");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");
        if (!TextUtils.isEmpty(dataType)) {
            sb.append(" AND m_type = ? ");
            params.add(dataType);
        }
        if (!TextUtils.isEmpty(startDateTime)) {
            sb.append(" AND m_datetime >= ? ");
            params.add(startDateTime);
        }
        if (!TextUtils.isEmpty(endDateTime)) {
            sb.append(" AND m_datetime <= ? ");
            params.add(endDateTime);
        }
        if (!TextUtils.isEmpty(dataType) && dataType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            sb.append(" AND value_4 != 3 ");
        }
        int count = 0;
        Cursor cursor = findByRawQuery(sb.toString(), params);
        // COUNT(*) yields one row even when no records match, holding 0; the guard keeps the
        // default of 0 if the cursor has no rows at all.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Returns rows not yet marked as uploaded (rec_status other than 1) as positional arrays built
     * by setUploadRecords, optionally limited to one type, oldest _id first.
     */
    public List<Object[]> findNotUploadedMedicalRecord(String dataType, boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setUploadRecordColumns(isDemo));
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        // The demo flag selects which profile table supplies device_type and device_id; the column
        // list from setUploadRecordColumns picks the same table, so both must keep the same
        // choice.
        sb.append(" LEFT JOIN "
                + (isDemo ? "demo_meter_profile"
                : "meter_profile"));
        // A LEFT JOIN keeps records whose meter_profile_id has no matching profile row; for those,
        // device_type and device_id come back as SQL NULL.
        sb.append(" ON medical_record.meter_profile_id = "
                + (isDemo ? "demo_meter_profile"
                : "meter_profile") + "." + "_id");
        sb.append(" WHERE 1 = 1 ");
        // The literal 1 is the value that updateMedicalRecordRecStatus(int, String, String,
        // String) writes, so a row drops out of this result once that method has run for its _id.
        sb.append(" AND medical_record.rec_status != 1 ");
        if (!TextUtils.isEmpty(dataType)) {
            sb.append(" AND medical_record.m_type = ? ");
            params.add(dataType);
        }
        if (!TextUtils.isEmpty(dataType) && dataType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
            sb.append(" AND medical_record.value_4 != 3 ");
        }
        // Here the isdemo placeholder comes after the optional m_type one, and the parameters are
        // added in that same order. Example: dataType "2" and isDemo true bind ["2", "1"].
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");
        // Ascending _id hands rows back in insertion order, oldest first.
        sb.append(" ORDER BY medical_record._id ASC ");
        Cursor cursor = findByRawQuery(sb.toString(), params);
        return setUploadRecords(cursor);
    }

    /**
     * Selects rows whose rec_status2 is not 1, across all types and with no ORDER BY, so their
     * order is whatever the database returns; updateSHealthMedicalRecordRecStatus sets rec_status2
     * to 1 and so removes a row from later results.
     */
    public List<Object[]> findNotUploadedSHealthMedicalRecord(boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setUploadRecordColumns(isDemo));
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        sb.append(" LEFT JOIN "
                + (isDemo ? "demo_meter_profile"
                : "meter_profile"));
        sb.append(" ON medical_record.meter_profile_id = "
                + (isDemo ? "demo_meter_profile"
                : "meter_profile") + "." + "_id");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");

        // Rows whose value_1 is 1000 or more are never returned by this finder, whatever their
        // rec_status2.
        sb.append(" AND value_1 < 1000 ");
        sb.append(" AND medical_record.rec_status2 != 1 ");
        Cursor cursor = findByRawQuery(sb.toString(), params);
        return setUploadRecords(cursor);
    }

    /**
     * Like the typed overload but across every type, with no BG value_4 exclusion and no ORDER BY,
     * so the rows come back in no defined order.
     */
    public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
        List<String> params = new ArrayList<String>();
        String columns = convertColumns(setUploadRecordColumns(isDemo));
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT "
                + columns);
        sb.append(" FROM medical_record");
        sb.append(" LEFT JOIN "
                + (isDemo ? "demo_meter_profile"
                : "meter_profile"));
        sb.append(" ON medical_record.meter_profile_id = "
                + (isDemo ? "demo_meter_profile"
                : "meter_profile") + "." + "_id");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        params.add(isDemo ? "1" : "0");
        sb.append(" AND medical_record.rec_status != 1 ");
        Cursor cursor = findByRawQuery(sb.toString(), params);
        return setUploadRecords(cursor);
    }

    /**
     * Puts 19 columns, leaving out _id, into a name-to-value map and passes it to the inherited
     * insert. Each getter's value goes in as given; nothing is checked or defaulted here.
     */
    public void insertMedicalRecord(MedicalRecord medicalRecord) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("m_type", medicalRecord.getMeasurementType());
        args.put("m_datetime", medicalRecord.getMeasureDateTime());
        args.put("start_datetime", medicalRecord.getStartDateTime());
        args.put("value_1", medicalRecord.getValue1());
        args.put("value_2", medicalRecord.getValue2());
        args.put("value_3", medicalRecord.getValue3());
        args.put("value_4", medicalRecord.getValue4());
        args.put("value_5", medicalRecord.getValue5());
        args.put("measure_slot", medicalRecord.getMeasureSlot());
        args.put("meter_profile_id", medicalRecord.getMeterProfileId());
        args.put("raw_data", medicalRecord.getRawData());
        args.put("rec_status", medicalRecord.getRecStatus());
        args.put("rec_status2", medicalRecord.getRecStatus2());
        args.put("data_sys_id", medicalRecord.getDataSysId());
        args.put("gid", medicalRecord.getGId());
        args.put("pid", medicalRecord.getPId());
        args.put("isdemo", medicalRecord.getIsDemo());
        args.put("extension_id", medicalRecord.getExtensionId());
        args.put("content", medicalRecord.getContent());
        insert(args);
    }

    /**
     * Wraps the inserts in one transaction so the list is stored as a whole or not at all; an
     * empty list opens and commits a transaction with no rows.
     */
    public void insertMedicalRecords(List<MedicalRecord> medicalRecordList) {
        try {
            mDb.beginTransaction();
            for (MedicalRecord medicalRecord : medicalRecordList) {
                insertMedicalRecord(medicalRecord);
            }
            // Reached only if every insert returned normally; endTransaction in the finally block
            // commits when this flag is set and rolls back otherwise, so one failing insert undoes
            // the earlier ones.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Matches on _id alone, with no isdemo condition, and returns whatever the inherited delete
     * reports.
     */
    public int deleteMedicalRecord(int id) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("_id", String.valueOf(id));
        return delete(args);
    }

    /**
     * Marks one row as uploaded by setting rec_status to 1 and storing the three ids passed in;
     * the match is on _id only, regardless of the demo flag.
     */
    public void updateMedicalRecordRecStatus(int id, String dataSysId, String gId, String pId) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("rec_status", 1);
        args.put("data_sys_id", dataSysId);
        args.put("gid", gId);
        args.put("pid", pId);
        Map<String, String> where = new HashMap<String, String>();
        where.put("_id", String.valueOf(id));
        update(args, where);
    }

    /**
     * Sets only rec_status2, leaving rec_status and every other column unchanged, so a row can be
     * marked done for this channel while still being pending for the other.
     */
    public void updateSHealthMedicalRecordRecStatus(int id) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("rec_status2", 1);
        Map<String, String> where = new HashMap<String, String>();
        where.put("_id", String.valueOf(id));
        update(args, where);
    }

    /**
     * Copies both status values from the record; the extra isdemo condition means a record whose
     * stored flag differs from isDemo is not updated.
     */
    public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord, boolean isDemo) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("rec_status", medicalRecord.getRecStatus());
        args.put("rec_status2", medicalRecord.getRecStatus2());
        Map<String, String> where = new HashMap<String, String>();
        where.put("_id", String.valueOf(medicalRecord.getId()));
        where.put("isdemo", isDemo ? "1" : "0");
        update(args, where);
    }

    /**
     * Rewrites only content, again requiring both the _id and the demo flag to match.
     */
    public void updateMedicalRecordContent(MedicalRecord medicalRecord, boolean isDemo) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("content", medicalRecord.getContent());
        Map<String, String> where = new HashMap<String, String>();
        where.put("_id", String.valueOf(medicalRecord.getId()));
        where.put("isdemo", isDemo ? "1" : "0");
        update(args, where);
    }

    /**
     * Writes value_3 together with both statuses, so the caller decides whether the changed row
     * must be uploaded again; the match is on _id only.
     */
    public void updateMedicalRecordValue3(MedicalRecord medicalRecord) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("value_3", medicalRecord.getValue3());
        args.put("rec_status", medicalRecord.getRecStatus());
        args.put("rec_status2", medicalRecord.getRecStatus2());
        Map<String, String> where = new HashMap<String, String>();
        where.put("_id", String.valueOf(medicalRecord.getId()));
        update(args, where);
    }

    /**
     * Every column is qualified with its table because both joined tables have an _id column;
     * setUploadRecords still reads the results by bare name.
     */
    private List<String> setUploadRecordColumns(boolean isDemo) {
        List<String> columns = new ArrayList<String>();
        columns.add("medical_record._id");
        columns.add("medical_record.m_type");
        columns.add("medical_record.m_datetime");
        columns.add("medical_record.start_datetime");
        columns.add("medical_record.value_1");
        columns.add("medical_record.value_2");
        columns.add("medical_record.value_3");
        columns.add("medical_record.value_4");
        columns.add("medical_record.value_5");
        columns.add("medical_record.measure_slot");
        // Picks the same profile table as the join in the three upload finders, so device_type
        // comes from the joined row.
        columns.add((isDemo ? "demo_meter_profile"
                : "meter_profile") + "." + "device_type");
        // The condition is written the other way round from the line above, but both resolve to
        // demo_meter_profile when isDemo is true and to meter_profile otherwise.
        columns.add((!isDemo ? "meter_profile"
                : "demo_meter_profile") + "." + "device_id");
        columns.add("medical_record.rec_status");
        columns.add("medical_record.rec_status2");
        columns.add("medical_record.data_sys_id");
        columns.add("medical_record.gid");
        columns.add("medical_record.pid");
        columns.add("medical_record.extension_id");
        columns.add("medical_record.content");
        return columns;
    }

    /**
     * Lists the 20 columns read by the MedicalRecord mappers; the readers look columns up by name,
     * so order here does not matter, but a column missing from this list makes
     * getColumnIndexOrThrow throw.
     */
    private List<String> setAllMedicalRecordColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("m_type");
        columns.add("m_datetime");
        columns.add("start_datetime");
        columns.add("value_1");
        columns.add("value_2");
        columns.add("value_3");
        columns.add("value_4");
        columns.add("value_5");
        columns.add("measure_slot");
        columns.add("meter_profile_id");
        columns.add("raw_data");
        columns.add("rec_status");
        columns.add("rec_status2");
        columns.add("data_sys_id");
        columns.add("isdemo");
        columns.add("gid");
        columns.add("pid");
        columns.add("extension_id");
        columns.add("content");
        return columns;
    }

    /**
     * Builds one Object[] per row in a fixed order: 0 _id, 1 m_type, 2 m_datetime, 3
     * start_datetime, 4 to 6 value_1 to value_3, 7 value_4, 8 value_5, 9 measure_slot, 10
     * device_type, 11 device_id, 12 rec_status, 13 rec_status2, 14 data_sys_id, 15 gid, 16 pid, 17
     * extension_id, 18 content. Position is the only key a reader of the array has, so reordering
     * changes what each index holds.
     */
    private List<Object[]> setUploadRecords(Cursor cursor) {
        List<Object[]> rows = new ArrayList<Object[]>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // value_4 and value_5 are read with getInt here, while the MedicalRecord mappers
                // read them as doubles; a stored 2.0, for example, arrives as the Integer 2.
                rows.add(new Object[]{
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("m_type")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("start_datetime")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("value_4")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("value_5")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")),
                        cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")),
                        cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("gid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("pid")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("content"))
                });
            }
        }
        // Closes the cursor it was given, which is why the three upload finders return straight
        // from this call without closing it themselves.
        cursor.close();
        return rows;
    }

    /**
     * Has the same effect as deleteAllRecord(true): every row whose isdemo is 1 is removed,
     * whatever its type or upload status.
     */
    public void deleteAllDemoRecord() {
        Map<String, String> args = new HashMap<String, String>();
        args.put("isdemo", "1");
        delete(args);
    }

    /**
     * Removes every row for the chosen flag, so calling it with false clears all real-device
     * records.
     */
    public void deleteAllRecord(boolean isDemo) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("isdemo", isDemo ? "1" : "0");
        delete(args);
    }
}

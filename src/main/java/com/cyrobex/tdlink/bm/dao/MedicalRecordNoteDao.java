package com.cyrobex.tdlink.bm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.bm.model.MedicalRecordNote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Demo and real notes share medical_record_note and are told apart by isdemo, which holds 1 or 0.
 */
public class MedicalRecordNoteDao extends AbstractDao {

    public MedicalRecordNoteDao(SQLiteDatabase db) {
        super(db, "medical_record_note");
    }
    /**
     * Delete one medical record note.
     * @param id - Medical record note identifier, if null or empty, nothing
     * is deleted.
     * @return - Number of records deleted.
     */
    public int deleteMedicalRecordNote(String id) {
        Map<String, String> condition = new HashMap<String, String>();
        // An empty id returns 0 without a query, because an empty filter map would delete every
        // row.
        if (!TextUtils.isEmpty(id)) {
            condition.put("_id", id);
            return delete(condition);
        } else {
            return 0;
        }
    }

    /**
     * Deletes all notes of one medical record. For the same reason, an empty id deletes nothing.
     */
    public void deleteMedicalRecord(String medicalRecordId) {
        Map<String, String> condition = new HashMap<String, String>();
        if (!TextUtils.isEmpty(medicalRecordId)) {
            condition.put("medical_record_id", medicalRecordId);
            delete(condition);
        }
    }
    /**
     * Delete all demonstration medical record notes.
     */
    public void deleteAllDemoRecord() {
        Map<String, String> condition = new HashMap<String, String>();
        // "" + 1 yields the string "1", which is bound as the isdemo argument.
        condition.put("isdemo", "" + 1);
        delete(condition);
    }
    /**
     * Delete all medical record notes. 
     * @param isDemo - true deletes demo records, false deletes non-demo records.
     */
    public void deleteAllRecord(boolean isDemo) {
        Map<String, String> condition = new HashMap<String, String>();
        // true binds "1" and false binds "0".
        condition.put("isdemo", isDemo ? "" + 1 : "" + 0);
        delete(condition);
    }
    /**
     * Find medical record note by identifier.
     * @param noteId - identifier of medical record note, if null or empty, will return all records.
     * @return - List of medical record notes.
     */
    public List<MedicalRecordNote> findMedicalRecordNoteById(String noteId,
            boolean isDemo) {

        // Obtain where query parameters.
        List<String> whereArgs = new ArrayList<String>();

        // select specified columns.
        List<String> columns = new ArrayList<String>();
        // These names must match the getColumnIndexOrThrow calls below, or reading a row throws
        // IllegalArgumentException.
        columns.add("_id");
        columns.add("medical_record_id");
        columns.add("m_datetime");
        columns.add("category");
        columns.add("content");
        columns.add("isdemo");

        // Example: with id "7" and isDemo false, the SQL ends "WHERE 1 = 1  AND _id = ?  AND
        // isdemo = ? " with args ["7", "0"].
        StringBuilder querySql = new StringBuilder();
        querySql.append(" SELECT " + convertColumns(columns));
        querySql.append(" FROM medical_record_note");

        // Add where clause and conditions.
        querySql.append(" WHERE 1 = 1 ");

        // Add where args if it is necessary.
        if (!TextUtils.isEmpty(noteId)) {
            querySql.append(" AND _id = ? ");
            whereArgs.add(noteId);
        }
        querySql.append(" AND isdemo = ? ");
        // The isdemo filter is always applied. An empty id therefore returns every note of that
        // kind only, not every row.
        whereArgs.add(isDemo ? "" + 1 : "" + 0);

        Cursor cursor = findByRawQuery(querySql.toString(), whereArgs);
        List<MedicalRecordNote> medicalRecordNotes = new ArrayList<MedicalRecordNote>();
        while (cursor.moveToNext()) {
            MedicalRecordNote recordNote = new MedicalRecordNote();

            recordNote.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            recordNote.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            recordNote.setMedicalRecordId(cursor.getInt(cursor.getColumnIndexOrThrow("medical_record_id")));
            recordNote.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow("category")));
            recordNote.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            recordNote.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

            medicalRecordNotes.add(recordNote);
        }
        cursor.close();

        return medicalRecordNotes;
    }
    
    /**
     * Counts the notes of one medical record within the demo or real set. An empty id counts the
     * whole set.
     */
    public int findMedicalRecordNoteCountByMedicalRecordId(String medicalRecordId, boolean isDemo) {
        // Obtain where query parameters.
        List<String> whereArgs = new ArrayList<String>();

        StringBuilder querySql = new StringBuilder();
        querySql.append(" SELECT COUNT(*) AS _count");
        querySql.append(" FROM medical_record_note");

        // Add where clause and conditions.
        querySql.append(" WHERE 1 = 1 ");

        // Add where args if it is necessary.
        if (!TextUtils.isEmpty(medicalRecordId)) {
            querySql.append(" AND medical_record_id = ? ");
            whereArgs.add(medicalRecordId);
        }
        querySql.append(" AND isdemo = ? ");
        whereArgs.add(isDemo ? "" + 1 : "" + 0);

        Cursor cursor = findByRawQuery(querySql.toString(), whereArgs);
        // COUNT(*) with no GROUP BY always yields exactly one row, so the moveToFirst result is
        // not checked.
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();

        return count;
    }

    /**
     * Find medical record note by measure date time.
     * @param fromDateTime - From biological data measure date time from.
     * @param toDateTime - To biological data measure date time to.
     * @return - List of medical record notes.
     */
    public List<MedicalRecordNote> findMedicalRecordNoteByTime(String fromDateTime,
                                                               String toDateTime,
                                                               boolean isDemo) {

        // Obtain where query parameters.
        List<String> whereArgs = new ArrayList<String>();

        // select specified columns.
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("medical_record_id");
        columns.add("m_datetime");
        columns.add("category");
        columns.add("content");
        columns.add("isdemo");

        StringBuilder querySql = new StringBuilder();
        querySql.append(" SELECT " + convertColumns(columns));
        querySql.append(" FROM medical_record_note");

        // Add where clause and conditions.
        querySql.append(" WHERE 1 = 1 ");

        // Arguments are added in the order their "?" appear in the SQL. The isdemo argument goes
        // first because its placeholder comes first.
        querySql.append(" AND isdemo = ? ");
        whereArgs.add(isDemo ? "" + 1 : "" + 0);
        // Add where args if it is necessary.
        if (!TextUtils.isEmpty(fromDateTime)) {
            querySql.append(" AND m_datetime >= ? ");
            whereArgs.add(fromDateTime);
        }

        if (!TextUtils.isEmpty(toDateTime)) {
            querySql.append(" AND m_datetime <=? ");
            whereArgs.add(toDateTime);
        }

        // Newest notes first.
        querySql.append(" ORDER BY m_datetime DESC ");
        Cursor cursor = findByRawQuery(querySql.toString(), whereArgs);
        List<MedicalRecordNote> medicalRecordNotes = new ArrayList<MedicalRecordNote>();
        while (cursor.moveToNext()) {
            MedicalRecordNote medicalRecordNote = new MedicalRecordNote();

            medicalRecordNote.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            medicalRecordNote.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            medicalRecordNote.setMedicalRecordId(cursor.getInt(cursor.getColumnIndexOrThrow("medical_record_id")));
            medicalRecordNote.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow("category")));
            medicalRecordNote.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            medicalRecordNote.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

            medicalRecordNotes.add(medicalRecordNote);
        }
        cursor.close();

        return medicalRecordNotes;
    }

    /**
     * Counts notes with fromDateTime <= m_datetime < toDateTime within the demo or real set. An
     * empty bound is not applied.
     */
    public int findMedicalRecordNoteCountByTime(String fromDateTime,
            String toDateTime,
            boolean isDemo) {

        // Obtain where query parameters.
        List<String> whereArgs = new ArrayList<String>();

        StringBuilder querySql = new StringBuilder();
        querySql.append(" SELECT COUNT(*) AS _count");
        querySql.append(" FROM medical_record_note");

        // Add where clause and conditions.
        querySql.append(" WHERE 1 = 1 ");

        querySql.append(" AND isdemo = ? ");
        whereArgs.add(isDemo ? "" + 1 : "" + 0);

        // Add where args if it is necessary.
        if (!TextUtils.isEmpty(fromDateTime)) {
            querySql.append(" AND m_datetime >= ? ");
            whereArgs.add(fromDateTime);
        }

        if (!TextUtils.isEmpty(toDateTime)) {
            querySql.append(" AND m_datetime < ? ");
            whereArgs.add(toDateTime);
        }

        Cursor cursor = findByRawQuery(querySql.toString(), whereArgs);
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();

        return count;
    }

    /**
     * Insert a medical record note.
     * @param medicalRecordNote - Medical record note to be saved.
     * @return - The newly inserted row id.
     */
    public long insertMedicalRecordNote(MedicalRecordNote medicalRecordNote) {
        // _id is left out so the database assigns it. That assigned row id is returned.
        Map<String, Object> fieldsAndValues = new HashMap<String, Object>();
        fieldsAndValues.put("medical_record_id",
                medicalRecordNote.getMedicalRecordId());
        fieldsAndValues.put("m_datetime",
                medicalRecordNote.getMeasureDateTime());
        fieldsAndValues.put("category",
                medicalRecordNote.getCategory());
        fieldsAndValues.put("content",
                medicalRecordNote.getContent());
        fieldsAndValues.put("isdemo",
                medicalRecordNote.getIsDemo());

        //New insert.
        return insert(fieldsAndValues);
    }

    /**
     * Rewrites all five columns of the row whose _id matches. Returns 0 if no row has that id.
     */
    public int updateMedicalRecordNote(MedicalRecordNote medicalRecordNote) {
        Map<String, Object> fieldsAndValues = new HashMap<String, Object>();
        fieldsAndValues.put("medical_record_id",
                medicalRecordNote.getMedicalRecordId());
        fieldsAndValues.put("m_datetime",
                medicalRecordNote.getMeasureDateTime());
        fieldsAndValues.put("category",
                medicalRecordNote.getCategory());
        fieldsAndValues.put("content",
                medicalRecordNote.getContent());
        fieldsAndValues.put("isdemo",
                medicalRecordNote.getIsDemo());

        Map<String, String> filters = new HashMap<String, String>();
        filters.put("_id", String.valueOf(medicalRecordNote.getId()));

        return update(fieldsAndValues, filters);
    }
}

/*
 * Names the columns of the medical_record_note table for SQL and cursor code; each note row points
 * to a medical record through MEDICAL_RECORD_ID, and _ID comes from BaseColumns.
 */
package com.cyrobex.tdlink.bm.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordNoteTable implements BaseColumns {
    private MedicalRecordNoteTable() {
    }

    public static final String TABLE_NAME = "medical_record_note";

    public static final String M_DATETIME = "m_datetime";
    public static final String CATEGORY = "category";
    public static final String CONTENT = "content";
    public static final String ISDEMO = "isdemo";
    public static final String MEDICAL_RECORD_ID = "medical_record_id";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
}

/*
 * Column names and two sort orders for the medical_record table, used when building queries
 * against it; _ID is inherited from BaseColumns, and the private constructor keeps the class from
 * being instantiated.
 */
package com.cyrobex.tdlink.bm.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordTable implements BaseColumns {
    private MedicalRecordTable() {
    }

    public static final String TABLE_NAME = "medical_record";

    public static final String GID = "gid";
    public static final String M_DATETIME = "m_datetime";
    public static final String PID = "pid";
    public static final String M_TYPE = "m_type";
    public static final String START_DATETIME = "start_datetime";
    public static final String MEASURE_SLOT = "measure_slot";
    public static final String VALUE_1 = "value_1";
    public static final String VALUE_2 = "value_2";
    public static final String VALUE_3 = "value_3";
    public static final String VALUE_4 = "value_4";
    public static final String VALUE_5 = "value_5";
    public static final String CONTENT = "content";
    public static final String REC_STATUS = "rec_status";
    public static final String REC_STATUS2 = "rec_status2";
    public static final String EXTENSION_ID = "extension_id";
    public static final String RAW_DATA = "raw_data";
    public static final String METER_PROFILE_ID = "meter_profile_id";
    public static final String ISDEMO = "isdemo";
    public static final String DATA_SYS_ID = "data_sys_id";

    /**
     * Highest _ID first, the reverse of UPLOAD_SORT_ORDER; the trailing space is part of the
     * constant, so text appended to it is already separated.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " DESC ";
    /**
     * Lowest _ID first, so rows read for upload come out in ascending id order.
     */
    public static final String UPLOAD_SORT_ORDER = _ID + " ASC ";
}

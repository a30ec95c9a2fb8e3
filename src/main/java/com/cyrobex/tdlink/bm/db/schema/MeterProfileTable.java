/*
 * Column names for meter profile rows, with two table names sharing one column set, TABLE_NAME and
 * DEMO_TABLE_NAME, so the same query code can target either table.
 */
package com.cyrobex.tdlink.bm.db.schema;

import android.provider.BaseColumns;

public final class MeterProfileTable implements BaseColumns {
    private MeterProfileTable() {
    }

    public static final String TABLE_NAME = "meter_profile";
    /**
     * Uses the same column constants as TABLE_NAME.
     */
    public static final String DEMO_TABLE_NAME = "demo_meter_profile";

    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_MAC = "device_mac";
    public static final String DEVICE_TYPE = "device_type";
    public static final String LAST_IMPORT = "last_import";
    public static final String DEVICE_EXTENSION = "device_extension";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
}

/*
 * Column names for the setting table: each row has a CONF_NAME and a CONF_VALUE_TYPE, plus the
 * value columns CONF_STR_VALUE, CONF_FT_VALUE, CONF_INT_VALUE and CONF_BYTE_VALUE.
 */
package com.cyrobex.tdlink.bm.db.schema;

import android.provider.BaseColumns;

public final class SettingTable implements BaseColumns {
    private SettingTable() {
    }

    public static final String TABLE_NAME = "setting";

    public static final String CONF_NAME = "conf_name";
    public static final String CONF_VALUE_TYPE = "conf_value_type";
    public static final String CONF_STR_VALUE = "conf_str_value";
    public static final String CONF_FT_VALUE = "conf_ft_value";
    public static final String CONF_INT_VALUE = "conf_int_value";
    public static final String CONF_BYTE_VALUE = "conf_byte_value";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
}

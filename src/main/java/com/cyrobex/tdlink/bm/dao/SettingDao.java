/*
 * Stores settings as named rows, each holding a value type and one column per kind of value: blob,
 * float, int and string. All rows are read at once into Setting objects. Writes take a list and
 * run it inside one transaction, so a batch is stored whole or not at all. Updates find rows by
 * conf_name and write only the column that the setting's type selects.
 */
package com.cyrobex.tdlink.bm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingDao extends AbstractDao {

    public SettingDao(SQLiteDatabase db) {
        super(db, "setting");
    }

    /**
     * Read all settings from database.
     * @return A list of setting items.
     */
    public List<Setting> findAllSetting() {
        List<String> cols = new ArrayList<String>();
        cols.add("conf_name");
        cols.add("conf_value_type");
        cols.add("conf_byte_value");
        cols.add("conf_ft_value");
        cols.add("conf_int_value");
        cols.add("conf_str_value");

        String queryCols = convertColumns(cols);
        StringBuilder query = new StringBuilder();
        query.append(" SELECT " + queryCols);
        query.append(" FROM setting");
        query.append(" WHERE 1 = 1 ");

        // No placeholders, so null is passed for the arguments, and WHERE 1 = 1 lets every row
        // through.
        Cursor cursor = findByRawQuery(query.toString(), null);

        List<Setting> settings = new ArrayList<Setting>();
        while (cursor.moveToNext()) {
            Setting setting = new Setting();
            // Every value column is read whatever the type; conf_value_type tells the reader which
            // one holds the value.
            setting.setConfName(cursor.getString(cursor.getColumnIndexOrThrow("conf_name")));
            setting.setConfValueType(cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type")));
            setting.setConfByteValue(cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value")));
            setting.setConfIntValue(cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value")));
            setting.setConfFtValue(cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value")));
            setting.setConfStrValue(cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value")));

            settings.add(setting);
        }
        cursor.close();

        return settings;
    }

    /**
     * Insert setting items into database.
     * @param settings - A list of setting items.
     */
    public void insertSettingRecords(List<Setting> settings) {
        try {
            // If any insert throws, setTransactionSuccessful is skipped, and endTransaction in
            // finally rolls back every row inserted so far; an empty list commits nothing.
            mDb.beginTransaction();
            for (Setting setting : settings) {
                Map<String, Object> fieldsAndValues = new HashMap<String, Object>();
                fieldsAndValues.put("conf_byte_value", setting.getConfByteValue());
                fieldsAndValues.put("conf_ft_value", setting.getConfFtValue());
                fieldsAndValues.put("conf_int_value", setting.getConfIntValue());
                fieldsAndValues.put("conf_name", setting.getConfName());
                fieldsAndValues.put("conf_str_value", setting.getConfStrValue());
                fieldsAndValues.put("conf_value_type", setting.getConfValueType());

                insert(fieldsAndValues);
            }

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Update a batch of setting items in database.
     * @param settings - A list of setting items.
     */
    public void updateSetting(List<Setting> settings) {
        try {
            mDb.beginTransaction();
            for (Setting setting : settings) {
                //New values, only the column matching the value type.
                Map<String, Object> fieldsAndValues = new HashMap<String, Object>();
                // Only the column for this type is written, e.g. an INT setting sets
                // conf_int_value and leaves the other three untouched; a type matching no case
                // leaves the map empty.
                switch (setting.getConfValueType()) {
                    case TDLinkConst.SETTING_CONF_VALUE_TYPE_BYTE:
                        fieldsAndValues.put("conf_byte_value", setting.getConfByteValue());
                        break;
                    case TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING:
                        fieldsAndValues.put("conf_str_value", setting.getConfStrValue());
                        break;
                    case TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT:
                        fieldsAndValues.put("conf_ft_value", setting.getConfFtValue());
                        break;
                    case TDLinkConst.SETTING_CONF_VALUE_TYPE_INT:
                        fieldsAndValues.put("conf_int_value", setting.getConfIntValue());
                        break;
                }

                Map<String, String> filters = new HashMap<String, String>();
                // Rows are matched by name, so a name that is not stored yet updates nothing and
                // is not inserted.
                filters.put("conf_name", setting.getConfName());

                update(fieldsAndValues, filters);
            }

            // Reached only if every update in the loop returned without throwing; otherwise the
            // whole batch is rolled back.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
}

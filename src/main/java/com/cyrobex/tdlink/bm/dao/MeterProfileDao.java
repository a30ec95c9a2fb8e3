/*
 * Reads and writes meter profiles in one of two tables, demo or regular, chosen once in the
 * constructor and remembered in mIsDemo so that the raw SELECTs name the same table the inherited
 * insert, update and delete helpers use. Lookups go by device_mac, either as a prefix match
 * returning full profiles or as an exact match returning only a count. Updates and removals find
 * the row by its _id.
 */
package com.cyrobex.tdlink.bm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.bm.model.MeterProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterProfileDao extends AbstractDao {

    /**
     * Needed because the raw SELECTs below name the table themselves and must agree with
     * mTableName.
     */
    private boolean mIsDemo;

    public MeterProfileDao(SQLiteDatabase db, boolean isDemo) {
        super(db, isDemo ? "demo_meter_profile" : "meter_profile");
        mIsDemo = isDemo;
    }
    /**
     * Delete record of special table. 
     * @param isDemo - A demonstration table or not.
     */
    public void deleteAll(boolean isDemo) {
        // Picks the table from the argument rather than from mIsDemo, so a DAO built for one table
        // can clear the other.
        deleteAll(isDemo ? "demo_meter_profile" : "meter_profile");
    }
    /**
     * Find meter profiles whose mac address starts with the given value.
     * @param deviceMacORsn - Leading part of the device mac address.
     * @param deviceExtension - Device extension.
     * @return - Retrieved list of meter profile.
     */
    public List<MeterProfile> findMeterProfileByDeviceMac(String deviceMacORsn,
                                                          String deviceExtension) {

        // Obtain where query parameters.
        List<String> whereArgs = new ArrayList<String>();

        // select specified columns.
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("device_id");
        columns.add("device_mac");
        columns.add("device_type");
        columns.add("device_extension");
        columns.add("last_import");

        StringBuilder querySql = new StringBuilder();
        querySql.append(" SELECT " + convertColumns(columns));
        querySql.append(" FROM " + (mIsDemo ? "demo_meter_profile" : "meter_profile"));

        // Add where clause and conditions.
        querySql.append(" WHERE 1 = 1 ");

        // The value is bound with a trailing %, so "00:1A" matches any device_mac beginning with
        // "00:1A"; an empty value adds no mac condition.
        if (!TextUtils.isEmpty(deviceMacORsn)) {
            querySql.append(" AND device_mac LIKE ? ");
            whereArgs.add(deviceMacORsn + "%");
        }

        // With both arguments empty, the query returns every profile in the table.
        if (!TextUtils.isEmpty(deviceExtension)) {
            querySql.append(" AND device_extension = ? ");
            whereArgs.add(deviceExtension);
        }

        Cursor cursor = findByRawQuery(querySql.toString(), whereArgs);

        List<MeterProfile> meterProfiles = new ArrayList<MeterProfile>();
        while (cursor.moveToNext()) {
            MeterProfile meterProfile = new MeterProfile();

            meterProfile.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            meterProfile.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
            meterProfile.setDeviceMac(cursor.getString(cursor.getColumnIndexOrThrow("device_mac")));
            meterProfile.setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("device_type")));
            meterProfile.setDeviceExtension(cursor.getInt(cursor.getColumnIndexOrThrow("device_extension")));
            meterProfile.setLastImport(cursor.getBlob(cursor.getColumnIndexOrThrow("last_import")));

            meterProfiles.add(meterProfile);
        }
        cursor.close();

        return meterProfiles;
    }

    public int findMeterProfileCountByDeviceMac(String deviceMac) {
        // Obtain where query parameters.
        List<String> whereArgs = new ArrayList<String>();

        // select specified columns.
        List<String> columns = new ArrayList<String>();
        // A single entry gives convertColumns nothing to join, so the select list is just the
        // COUNT expression.
        columns.add(" COUNT(*) AS _count");

        StringBuilder querySql = new StringBuilder();
        querySql.append(" SELECT " + convertColumns(columns));
        querySql.append(" FROM " + (mIsDemo ? "demo_meter_profile" : "meter_profile"));

        // Add where clause and conditions.
        querySql.append(" WHERE 1 = 1 ");

        // Unlike the lookup above, this compares the whole mac exactly; an empty mac counts every
        // row.
        if (!TextUtils.isEmpty(deviceMac)) {
            querySql.append(" AND device_mac = ? ");
            whereArgs.add(deviceMac);
        }

        Cursor cursor = findByRawQuery(querySql.toString(), whereArgs);

        int count = 0;
        cursor.moveToFirst();
        // COUNT without GROUP BY yields one row, so this only guards against an empty cursor,
        // leaving count at 0.
        if (cursor.getCount() > 0) {
            count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        }
        cursor.close();

        return count;
    }

    /**
     * Insert a meter profile record.
     * @param meterProfile - Meter profile to be saved.
     */
    public void insertMeterProfile(MeterProfile meterProfile) {
        // _id is not set here; insert throws SQLException on failure, and the new row id it
        // returns is dropped.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device_id", meterProfile.getDeviceId());
        params.put("device_mac", meterProfile.getDeviceMac());
        params.put("device_type", meterProfile.getDeviceType());
        params.put("device_extension", meterProfile.getDeviceExtension());
        params.put("last_import", meterProfile.getLastImport());

        //Insert a meter profile.
        insert(params);
    }

    public void updateMeterProfile(MeterProfile meterProfile) {
        //New fields and values.
        Map<String, Object> fieldsAndValues = new HashMap<String, Object>();
        // Only these three columns change; device_mac and device_extension keep their stored
        // values.
        fieldsAndValues.put("last_import", meterProfile.getLastImport());
        fieldsAndValues.put("device_id", meterProfile.getDeviceId());
        fieldsAndValues.put("device_type", meterProfile.getDeviceType());

        // Where clause.
        Map<String, String> filters = new HashMap<String, String>();
        // The id is bound as text; if no row has this _id, nothing is updated.
        filters.put("_id", String.valueOf(meterProfile.getId()));

        update(fieldsAndValues, filters);
    }

    /**
     * Remove a special meter profile.
     * @param meterProfile - Meter profile to be removed.
     */
    public void removeMeterProfile(MeterProfile meterProfile) {
        Map<String, String> filters = new HashMap<String, String>();
        filters.put("_id", String.valueOf(meterProfile.getId()));
        // Removes the rows whose _id equals the profile's id; the count from delete is discarded.
        delete(filters);
    }
}

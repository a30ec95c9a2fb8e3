// Stand-in for the health-data store SDK's data record, written from this app's callers.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;

/** Named values of one record. */
public class HealthData {

    final Map<String, Object> mValues = new HashMap<>();
    private String mSourceDevice;

    public void putLong(String property, long value) {
        mValues.put(property, value);
    }

    public void putString(String property, String value) {
        mValues.put(property, value);
    }

    public void putFloat(String property, float value) {
        mValues.put(property, value);
    }

    public void putInt(String property, int value) {
        mValues.put(property, value);
    }

    public long getLong(String property) {
        return ((Number) mValues.get(property)).longValue();
    }

    public float getFloat(String property) {
        return ((Number) mValues.get(property)).floatValue();
    }

    public String getString(String property) {
        return (String) mValues.get(property);
    }

    /** The uuid of the device the record comes from. */
    public void setSourceDevice(String uuid) {
        mSourceDevice = uuid;
    }
}

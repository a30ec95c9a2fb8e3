/*
 * Static helpers over one private preferences file named after the package. Reads go through
 * getAll, so a value comes back as the boxed type it was written with, and callers either cast it
 * or call toString on it. Writes pick the typed put by the value's runtime class and commit before
 * returning.
 */
package com.cyrobex.tdlink.bm.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's single preferences file. Values keep the type they were stored with.
 */
public class SharePreferencesUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value in the type it was stored with, or defValue when the key is absent.
     */
    public static Object getValueFromSharedPreferences(Context context, String key, Object defValue) {
        // getAll avoids a typed getter, so a type mismatch never fails here; it shows up at the
        // caller's cast instead.
        Object value = getPreferences(context).getAll().get(key);
        return value != null ? value : defValue;
    }

    /**
     * Stores the value by its runtime type. A null value leaves the stored value as it is.
     */
    public static void setValueToSharedPreferences(Context context, String key, Object value) {
        if (value == null) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Double and every other type fall through to the string branch and are stored as their
        // toString.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // commit blocks until the write finishes, so a read right after this call sees the new
        // value.
        editor.commit();
    }

    /**
     * True whatever type the stored value has.
     */
    public static boolean checkSharedPreferencesKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }
}

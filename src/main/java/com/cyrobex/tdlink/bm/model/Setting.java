/*
 * Holds one named configuration entry with separate slots for int, float, byte array and string
 * values plus an int value type. Nothing here checks that the slot in use matches the value type,
 * so callers must keep them consistent.
 */
package com.cyrobex.tdlink.bm.model;

public class Setting {
    private int mId;
    private String mConfName;
    private int mConfIntValue;
    /**
     * Unlike the other fields this one is public, so it can be changed without going through
     * setConfFtValue.
     */
    public float mConfFtValue;
    /**
     * The byte array is stored and returned by reference, not copied.
     */
    private byte[] mConfByteValue;
    private String mConfStrValue;
    private int mConfValueType;

    public byte[] getConfByteValue() {
        return mConfByteValue;
    }

    public float getConfFtValue() {
        return mConfFtValue;
    }

    public int getConfIntValue() {
        return mConfIntValue;
    }

    public String getConfName() {
        return mConfName;
    }

    public String getConfStrValue() {
        return mConfStrValue;
    }

    public int getConfValueType() {
        return mConfValueType;
    }

    public int getId() {
        return mId;
    }

    public void setConfByteValue(byte[] byteValue) {
        mConfByteValue = byteValue;
    }

    public void setConfFtValue(float ftValue) {
        mConfFtValue = ftValue;
    }

    public void setConfIntValue(int intValue) {
        mConfIntValue = intValue;
    }

    public void setConfName(String name) {
        mConfName = name;
    }

    public void setConfStrValue(String strValue) {
        mConfStrValue = strValue;
    }

    public void setConfValueType(int valueType) {
        mConfValueType = valueType;
    }

    public void setId(int id) {
        mId = id;
    }


}

/*
 * Describes one meter device as a mutable bean: id, device identifiers, type, an extension number,
 * a last-import byte array and a demo flag. Accessors store and return values without checking
 * them.
 */
package com.cyrobex.tdlink.bm.model;

public class MeterProfile {
    private int mId;
    private String mDeviceId;
    private String mDeviceMac;
    private String mDeviceType;
    private int mDeviceExtension;
    /**
     * The array is held by reference: getLastImport returns this same instance and setLastImport
     * keeps the caller's array, so changes made outside show up here.
     */
    private byte[] mLastImport;
    private int mIsDemo;

    public int getId() {
        return mId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public int getDeviceExtension() {
        return mDeviceExtension;
    }

    public byte[] getLastImport() {
        return mLastImport;
    }

    public int getIsDemo() {
        return mIsDemo;
    }

    public void setDeviceId(String id) {
        mDeviceId = id;
    }

    public void setDeviceMac(String mac) {
        mDeviceMac = mac;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public void setDeviceExtension(int extension) {
        mDeviceExtension = extension;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setLastImport(byte[] lastImport) {
        mLastImport = lastImport;
    }

    public void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }

}

/*
 * Holds one stored measurement as a mutable bean whose private fields each have a plain getter and
 * setter that do no checking or conversion. Nothing ties the fields together, so callers must fill
 * every one they need themselves; unset numeric fields read back as 0 and unset string fields as
 * null.
 */
package com.cyrobex.tdlink.bm.model;

public class MedicalRecord {
    private int mId;
    /**
     * Both timestamps are kept exactly as passed in; no unit is applied and no order between start
     * and measure time is enforced.
     */
    private long mMeasureDateTime;
    private long mStartDateTime;
    private int mMeasurementType;
    private int mMeasureSlot;
    private int mMeterProfileId;
    /**
     * The raw text is stored next to the five numeric values, and none of them is derived from it
     * in this class.
     */
    private String mRawData;
    /**
     * The two status values are independent: setting one never changes the other.
     */
    private int mRecStatus;
    private int mRecStatus2;
    private String mDataSysId;
    /**
     * The five value slots are interchangeable doubles with no range check, so what each holds
     * depends entirely on the caller.
     */
    private double mValue1;
    private double mValue2;
    private double mValue3;
    private double mValue4;
    private double mValue5;
    private String mGId;
    private String mPId;
    /**
     * Demo marking is an int rather than a boolean, and any int is accepted as given.
     */
    private int mIsDemo;
    private int mExtensionId;
    private String mContent;

    public int getId() {
        return mId;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public long getStartDateTime() {
        return mStartDateTime;
    }


    public int getMeasurementType() {
        return mMeasurementType;
    }

    public int getMeasureSlot() {
        return mMeasureSlot;
    }

    public int getMeterProfileId() {
        return mMeterProfileId;
    }

    public String getRawData() {
        return mRawData;
    }

    public int getRecStatus() {
        return mRecStatus;
    }

    public int getRecStatus2() {
        return mRecStatus2;
    }

    public String getDataSysId() {
        return mDataSysId;
    }

    public double getValue1() {
        return mValue1;
    }

    public double getValue2() {
        return mValue2;
    }

    public double getValue3() {
        return mValue3;
    }

    public double getValue4() {
        return mValue4;
    }

    public double getValue5() {
        return mValue5;
    }

    public String getGId() {
        return mGId;
    }

    public String getPId() {
        return mPId;
    }

    public int getIsDemo() {
        return mIsDemo;
    }

    public int getExtensionId() {
        return mExtensionId;
    }

    public String getContent() {
        return mContent;
    }


    public void setId(int id) {
        mId = id;
    }

    public void setMeasureDateTime(long dateTime) {
        mMeasureDateTime = dateTime;
    }

    public void setStartDateTime(long dateTime) {
        mStartDateTime = dateTime;
    }

    public void setMeasurementType(int measurementType) {
        mMeasurementType = measurementType;
    }

    public void setMeasureSlot(int measureSlot) {
        mMeasureSlot = measureSlot;
    }

    public void setMeterProfileId(int meterProfileId) {
        mMeterProfileId = meterProfileId;
    }


    public void setRawData(String rawData) {
        mRawData = rawData;
    }

    public void setRecStatus(int recStatus) {
        mRecStatus = recStatus;
    }

    public void setRecStatus2(int recStatus2) {
        mRecStatus2 = recStatus2;
    }

    public void setDataSysId(String dataSysId) {
        mDataSysId = dataSysId;
    }

    public void setValue1(double value1) {
        mValue1 = value1;
    }

    public void setValue2(double value2) {
        mValue2 = value2;
    }

    public void setValue3(double value3) {
        mValue3 = value3;
    }

    public void setValue4(double value4) {
        mValue4 = value4;
    }

    public void setValue5(double value5) {
        mValue5 = value5;
    }

    public void setGId(String id) {
        mGId = id;
    }

    public void setPId(String id) {
        mPId = id;
    }

    public void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }

    public void setExtensionId(int id) {
        mExtensionId = id;
    }

    public void setContent(String content) {
        mContent = content;
    }
}

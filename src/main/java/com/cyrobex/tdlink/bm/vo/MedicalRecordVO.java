/*
 * Abstract base holding the fields every shown record type shares: measure and start dates, a
 * record id, a status number and a string id. BGRecordVO, BPRecordVO, TMRecordVO and
 * WeightRecordVO extend it.
 */
package com.cyrobex.tdlink.bm.vo;

import java.util.Date;

public abstract class MedicalRecordVO {

    /**
     * Setters store and getters return the same Date object, so changing that Date elsewhere
     * changes this record too.
     */
    private Date mMeasureDate;
    private Date mStartDate;
    private int mMedicalRecordId;
    private int mRecStatus;
    private String mDataSysId;

    public Date getMeasureDate() {
        return mMeasureDate;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public int getMedicalRecordId() {
        return mMedicalRecordId;
    }

    public int getRecStatus() {
        return mRecStatus;
    }

    public String getDataSysId() {
        return mDataSysId;
    }

    public void setMeasureDate(Date measureDate) {
        this.mMeasureDate = measureDate;
    }

    public void setStartDate(Date startDate) {
        this.mStartDate = startDate;
    }

    public void setMedicalRecordId(int medicalRecordId) {
        this.mMedicalRecordId = medicalRecordId;
    }

    public void setRecStatus(int recStatus) {
        this.mRecStatus = recStatus;
    }

    public void setDataSysId(String dataSysId) {
        this.mDataSysId = dataSysId;
    }

}

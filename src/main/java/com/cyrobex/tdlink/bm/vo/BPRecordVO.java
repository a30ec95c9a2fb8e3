/*
 * Extends the shared record fields of MedicalRecordVO with systolic, diastolic and pulse values,
 * an IHB value from the library enum and a flag read back through getAvg.
 */
package com.cyrobex.tdlink.bm.vo;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

public class BPRecordVO extends MedicalRecordVO {

    /**
     * Defaults to false and is reached only through getAvg and setAvg.
     */
    private boolean mIsAvg;

    /**
     * The three readings default to 0.0 until their setters run.
     */
    private double mDiastolic;
    private double mPulse;
    private double mSystolic;

    /**
     * Null until setIHB is called.
     */
    private PCLinkLibraryEnum.IHB mIHB;

    public double getDiastolic() {
        return mDiastolic;
    }

    public double getPulse() {
        return mPulse;
    }

    public double getSystolic() {
        return mSystolic;
    }

    public PCLinkLibraryEnum.IHB getIHB() {
        return mIHB;
    }

    public boolean getAvg() {
        return mIsAvg;
    }

    public void setDiastolic(double diastolic) {
        this.mDiastolic = diastolic;
    }

    public void setPulse(double pulse) {
        this.mPulse = pulse;
    }

    public void setSystolic(double systolic) {
        this.mSystolic = systolic;
    }

    public void setIHB(PCLinkLibraryEnum.IHB ihb) {
        this.mIHB = ihb;
    }

    public void setAvg(boolean isAvg) {
        this.mIsAvg = isAvg;
    }

}

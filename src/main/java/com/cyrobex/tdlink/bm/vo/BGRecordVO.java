/*
 * Holds one glucose reading and its BloodGlucoseType slot from the library enum, on top of the
 * record fields inherited from MedicalRecordVO.
 */
package com.cyrobex.tdlink.bm.vo;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

public class BGRecordVO extends MedicalRecordVO {

    private double mGlucose;
    /**
     * Null until setSlot is called.
     */
    private PCLinkLibraryEnum.BloodGlucoseType mSlot;

    public double getGlucose() {
        return mGlucose;
    }

    public PCLinkLibraryEnum.BloodGlucoseType getSlot() {
        return mSlot;
    }

    public void setGlucose(double glucose) {
        this.mGlucose = glucose;
    }

    public void setSlot(PCLinkLibraryEnum.BloodGlucoseType slot) {
        this.mSlot = slot;
    }

}

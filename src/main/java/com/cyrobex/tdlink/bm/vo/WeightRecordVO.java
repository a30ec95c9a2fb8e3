/*
 * Adds weight and BMI to the shared MedicalRecordVO fields; BMI is stored as given, never computed
 * from weight.
 */
package com.cyrobex.tdlink.bm.vo;

public class WeightRecordVO extends MedicalRecordVO {

    private double mBMI;
    private double mWeight;

    public double getBMI() {
        return mBMI;
    }

    public double getWeight() {
        return mWeight;
    }

    public void setBMI(double bmi) {
        this.mBMI = bmi;
    }

    public void setWeight(double weight) {
        this.mWeight = weight;
    }

}

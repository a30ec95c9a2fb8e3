/*
 * Adds a single temperature value, defaulting to 0.0, to the shared MedicalRecordVO record fields.
 */
package com.cyrobex.tdlink.bm.vo;

public class TMRecordVO extends MedicalRecordVO {
    private double mTemperature;

    public double getTemperature() {
        return mTemperature;
    }

    public void setTemperature(double temperature) {
        this.mTemperature = temperature;
    }
}

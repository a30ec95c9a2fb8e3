/*
 * Carries summary figures for a chart: separate averages of systolic, diastolic and pulse, plus
 * high, low, normal and total counts. Every field is a double set and read by its own accessor,
 * with no check that high, low and normal add up to total.
 */
package com.cyrobex.tdlink.bm.vo;

public class BPStatisticsChartVO {

    /**
     * All three averages default to 0.0, which cannot be told apart from a computed zero.
     */
    private double mAvgSystolic;
    private double mAvgDiastolic;
    private double mAvgPulse;

    /**
     * Counts are doubles, so a share such as 4 / 16 already gives 0.25 without a cast.
     */
    private double mHighCount;
    private double mLowCount;
    private double mNormalCount;
    private double mTotalCount;

    public double getAvgSystolic() {
        return mAvgSystolic;
    }

    public double getAvgDiastolic() {
        return mAvgDiastolic;
    }

    public double getAvgPulse() {
        return mAvgPulse;
    }

    public double getHighCount() {
        return mHighCount;
    }

    public double getLowCount() {
        return mLowCount;
    }

    public double getNormalCount() {
        return mNormalCount;
    }

    public double getTotalCount() {
        return mTotalCount;
    }

    public void setAvgSystolic(double avgSystolic) {
        this.mAvgSystolic = avgSystolic;
    }

    public void setAvgDiastolic(double avgDiastolic) {
        this.mAvgDiastolic = avgDiastolic;
    }

    public void setAvgPulse(double avgPulse) {
        this.mAvgPulse = avgPulse;
    }

    public void setHighCount(double highCount) {
        this.mHighCount = highCount;
    }

    public void setLowCount(double lowCount) {
        this.mLowCount = lowCount;
    }

    public void setNormalCount(double normalCount) {
        this.mNormalCount = normalCount;
    }

    public void setTotalCount(double totalCount) {
        this.mTotalCount = totalCount;
    }

}

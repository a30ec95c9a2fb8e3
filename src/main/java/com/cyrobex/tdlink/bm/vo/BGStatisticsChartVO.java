/*
 * Carries summary numbers for a chart: an average and high, low, normal and total counts, each set
 * and read through plain accessors, with no check that the counts add up to the total.
 */
package com.cyrobex.tdlink.bm.vo;

public class BGStatisticsChartVO {

    private double mAvg;
    /**
     * Counts are doubles and default to 0.0, so an unset total reads as 0.0.
     */
    private double mHighCount;
    private double mLowCount;
    private double mNormalCount;
    private double mTotalCount;

    public double getAvg() {
        return mAvg;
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

    public void setAvg(double avg) {
        this.mAvg = avg;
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

/*
 * Ties one BPRecordVO to three plotted points, one each for systolic, diastolic and pulse. Each
 * point's x and y are written together by a single setter, so a caller cannot move one coordinate
 * of a point without passing the other.
 */
package com.cyrobex.tdlink.bm.vo;

public class BPTrendChartVO {

    /**
     * Null until setBPRecordVO is called; the position fields default to 0.0f.
     */
    private BPRecordVO mBPRecordVO;
    private float mDiaXPosition;
    private float mDiaYPosition;
    private float mPulseXPosition;
    private float mPulseYPosition;
    private float mSysXPosition;
    private float mSysYPosition;

    public BPRecordVO getBPRecordVO() {
        return mBPRecordVO;
    }

    public float getSysXPosition() {
        return mSysXPosition;
    }

    public float getSysYPosition() {
        return mSysYPosition;
    }

    public float getDiaXPosition() {
        return mDiaXPosition;
    }

    public float getDiaYPosition() {
        return mDiaYPosition;
    }

    public float getPulseXPosition() {
        return mPulseXPosition;
    }

    public float getPulseYPosition() {
        return mPulseYPosition;
    }


    public void setBPRecordVO(BPRecordVO vo) {
        this.mBPRecordVO = vo;
    }

    /**
     * Sets both coordinates of the systolic point at once; the diastolic and pulse setters below
     * follow the same pattern.
     */
    public void setSysPosition(float xPosition, float yPosition) {
        this.mSysXPosition = xPosition;
        this.mSysYPosition = yPosition;
    }

    public void setDiaPosition(float xPosition, float yPosition) {
        this.mDiaXPosition = xPosition;
        this.mDiaYPosition = yPosition;
    }

    public void setPulsePosition(float xPosition, float yPosition) {
        this.mPulseXPosition = xPosition;
        this.mPulseYPosition = yPosition;
    }

}

/*
 * Pairs one WeightRecordVO with the x and y position of its plotted point, both coordinates
 * written together by setPosition.
 */
package com.cyrobex.tdlink.bm.vo;

public class WeightTrendChartVO {

    /**
     * Null until setWeightRecordVO is called; positions default to 0.0f.
     */
    private WeightRecordVO mWeightRecordVO;
    private float mXPosition;
    private float mYPosition;

    public WeightRecordVO getWeightRecordVO() {
        return mWeightRecordVO;
    }

    public float getXPosition() {
        return mXPosition;
    }

    public float getYPosition() {
        return mYPosition;
    }

    public void setWeightRecordVO(WeightRecordVO vo) {
        this.mWeightRecordVO = vo;
    }

    public void setPosition(float xPosition, float yPosition) {
        this.mXPosition = xPosition;
        this.mYPosition = yPosition;
    }

}

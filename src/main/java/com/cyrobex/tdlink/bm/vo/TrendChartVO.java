/*
 * Pairs one BGRecordVO with the x and y position of its plotted point.
 */
package com.cyrobex.tdlink.bm.vo;

public class TrendChartVO {

    private BGRecordVO mBGRecordVO;
    private float mXPosition;
    private float mYPosition;

    public BGRecordVO getBGRecordVO() {
        return mBGRecordVO;
    }

    public float getXPosition() {
        return mXPosition;
    }

    public float getYPosition() {
        return mYPosition;
    }


    public void setBGRecordVO(BGRecordVO vo) {
        this.mBGRecordVO = vo;
    }

    /**
     * Writes both coordinates at once; until called they stay 0.0f, and the record stays null
     * until setBGRecordVO runs.
     */
    public void setPosition(float xPosition, float yPosition) {
        this.mXPosition = xPosition;
        this.mYPosition = yPosition;
    }

}

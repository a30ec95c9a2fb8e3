/*
 * Pairs one TMRecordVO with a plotted x/y position and a note count, plus public fields that
 * callers read and write directly with no accessors.
 */
package com.cyrobex.tdlink.bm.vo;

import java.util.Date;

public class TMTrendChartVO {

    private TMRecordVO mTMRecordVO;
    private int mNoteCount;
    private float mXPosition;
    private float mYPosition;

    /**
     * The four flags start false and are plain public fields, so any caller can set them, with no
     * check that only one item is marked first or highest.
     */
    public boolean isFirstData = false;
    public boolean isLastData = false;
    public boolean isHighestData = false;
    public boolean isLowestData = false;

    public double maxTemperature;
    public double minTemperature;
    public Date startDate;
    public Date endDate;

    public TMRecordVO getTMRecordVO() {
        return mTMRecordVO;
    }

    public int getNoteCount() {
        return mNoteCount;
    }

    public float getXPosition() {
        return mXPosition;
    }

    public float getYPosition() {
        return mYPosition;
    }

    public void setTMRecordVO(TMRecordVO vo) {
        this.mTMRecordVO = vo;
    }

    public void setNoteCount(int noteCount) {
        this.mNoteCount = noteCount;
    }

    public void setPosition(float xPosition, float yPosition) {
        this.mXPosition = xPosition;
        this.mYPosition = yPosition;
    }

}

/*
 * Holds one note: text content, an id, a measure time, a NoteCategory and a position whose x and y
 * are set together.
 */
package com.cyrobex.tdlink.bm.vo;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum.NoteCategory;

public class MedicalRecordNoteVO {

    private String mContent;

    private int mMedicalRecordNoteId;

    private long mMeasureDateTime;

    private NoteCategory mNoteCategory;

    private float mXPosition;
    private float mYPosition;

    public String getContent() {
        return mContent;
    }

    public int getMedicalRecordNoteId() {
        return mMedicalRecordNoteId;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public NoteCategory getNoteCategory() {
        return mNoteCategory;
    }

    public float getXPosition() {
        return mXPosition;
    }

    public float getYPosition() {
        return mYPosition;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public void setMedicalRecordNoteId(int medicalRecordNoteId) {
        this.mMedicalRecordNoteId = medicalRecordNoteId;
    }

    public void setNoteCategory(NoteCategory category) {
        this.mNoteCategory = category;
    }

    public void setMeasureDateTime(long measureDateTime) {
        this.mMeasureDateTime = measureDateTime;
    }

    public void setPosition(float xPosition, float yPosition) {
        this.mXPosition = xPosition;
        this.mYPosition = yPosition;
    }

    /**
     * Returns true only when the content splits on ';;;' into at least two parts and both the
     * first and second are non-empty: 'A;;;B' gives true, ';;;B' gives false, 'A;;;' gives false
     * because split drops trailing empty strings, and 'A' gives false. mContent must be set first,
     * as a null content throws NullPointerException.
     */
    public boolean hasMedication() {
        String[] splitContent = mContent.split(";;;");
        if(splitContent.length > 1 && splitContent[0].length() > 0 && splitContent[1].length() > 0){
            return true;
        }
        return false;
    }

}

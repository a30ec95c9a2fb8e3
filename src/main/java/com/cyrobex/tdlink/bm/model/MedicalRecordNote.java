/*
 * Holds one note attached to a medical record, linked only through the record's int id rather than
 * an object reference. Every field is private with a getter and setter; all but the measure time
 * accessors are final, so only those two can be overridden.
 */
package com.cyrobex.tdlink.bm.model;

public class MedicalRecordNote {
    public final int getId() {
        return mId;
    }

    private int mId;

    private int mCategory;

    private String mContent;

    private long mMeasureDateTime;

    /**
     * Only the id is kept, so deleting or renumbering the record is not reflected here.
     */
    private int mMedicalRecordId;

    private int mIsDemo;

    public final int getCategory() {
        return mCategory;
    }

    public final String getContent() {
        return mContent;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public final int getMedicalRecordId() {
        return mMedicalRecordId;
    }

    public final int getIsDemo() {
        return mIsDemo;
    }

    public final void setCategory(int category) {
        mCategory = category;
    }

    public final void setContent(String content) {
        mContent = content;
    }

    public final void setId(int id) {
        mId = id;
    }

    public void setMeasureDateTime(long dateTime) {
        mMeasureDateTime = dateTime;
    }

    public final void setMedicalRecordId(int recordId) {
        mMedicalRecordId = recordId;
    }

    public final void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }
}

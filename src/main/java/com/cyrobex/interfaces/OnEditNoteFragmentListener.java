/*
 * Callbacks a fragment uses to add, update or remove a medical record note, and to report a
 * result.
 */
package com.cyrobex.interfaces;

import android.support.v4.app.Fragment;

import com.cyrobex.tdlink.bm.model.MedicalRecordNote;

public interface OnEditNoteFragmentListener {
    void onAddNote(Fragment fragment, MedicalRecordNote note);
    void onUpdateNote(Fragment fragment, MedicalRecordNote note);
    void onRemoveNote(Fragment fragment, MedicalRecordNote note);
    void onResult(Fragment fragment);
}

/*
 * Callbacks through which an upload reports its start, its end and the need for an alert.
 */
package com.cyrobex.interfaces;

/**
 * Upload lifecycle callbacks, implemented by the activity hosting the upload screen.
 */
public interface OnUploadListener {
    void onUploadStarted();
    void onUploadFinished();
    void onShowAlertDialog();
}

/*
 * Callbacks an import reports through: its start, its end and the need for an alert; the host also
 * hands over the meter connection.
 */
package com.cyrobex.interfaces;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

/**
 * Import lifecycle callbacks. The host also supplies the meter Bluetooth connection.
 */
public interface OnImportListener {
    void onImportStarted();
    void onImportFinished();
    void onShowAlertDialog();

    AndroidBluetoothConnection getMeterConnection();
}

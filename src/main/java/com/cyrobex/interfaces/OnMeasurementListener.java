/*
 * Callbacks marking a measurement's start, its finish and an alert dialog, plus access to the
 * Bluetooth meter connection.
 */
package com.cyrobex.interfaces;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnMeasurementListener {
    void onMeasurementStarted();
    void onMeasurementFinished();
    void onShowAlertDialog();

    AndroidBluetoothConnection getMeterConnection();
}

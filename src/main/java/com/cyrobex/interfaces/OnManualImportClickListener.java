/*
 * Callback that receives the Bluetooth address of the meter chosen for a manual import.
 */
package com.cyrobex.interfaces;

/**
 * A meter picked for a manual import, given by its Bluetooth address.
 */
public interface OnManualImportClickListener {
    void OnManualImportClicked(String btAddress);
}

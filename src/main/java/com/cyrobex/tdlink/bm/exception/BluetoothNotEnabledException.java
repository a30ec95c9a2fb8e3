/*
 * Unchecked exception whose fixed message says Bluetooth was not enabled.
 */
package com.cyrobex.tdlink.bm.exception;

public class BluetoothNotEnabledException extends RuntimeException {
    private static final long serialVersionUID = 6451619776280639013L;

    public BluetoothNotEnabledException() {
        super("Bluetooth was not enalbed.");
    }
}

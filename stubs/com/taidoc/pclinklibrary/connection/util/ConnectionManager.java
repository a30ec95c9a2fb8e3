// Stand-in for the Bluetooth thermometer SDK's connection factory, written from this app's callers.
package com.taidoc.pclinklibrary.connection.util;

import android.os.Handler;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public final class ConnectionManager {

    private ConnectionManager() {
    }

    /** A new connection in state 0 that sends its state messages to handler. */
    public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
        return new AndroidBluetoothConnection(handler);
    }
}

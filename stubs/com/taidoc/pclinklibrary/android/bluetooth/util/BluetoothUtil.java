// Stand-in for the Bluetooth thermometer SDK's Bluetooth helper, written from this app's callers.
// It uses the phone's own Bluetooth adapter.
package com.taidoc.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.taidoc.pclinklibrary.connection.SimulatedThermometer;
import com.taidoc.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.taidoc.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class BluetoothUtil {

    private BluetoothUtil() {
    }

    /** The phone's adapter; NotSupportBluetoothException when it has none. */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new NotSupportBluetoothException();
        }
        return adapter;
    }

    /** The device of this address; AndroidDeviceBluetoothUtilException when it is no address. */
    public static BluetoothDevice getPairedDevice(String address) {
        try {
            return getBluetoothAdapter().getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            throw new AndroidDeviceBluetoothUtilException();
        }
    }

    /** The phone's bonded devices that have a name, in a list the caller may change. */
    public static List<BluetoothDevice> getPairedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        Set<BluetoothDevice> bonded = getBluetoothAdapter().getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                if (device.getName() != null) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /** Whether a lower-case device name is the meter this stand-in supports: the stand-in device. */
    public static boolean checkMeterSeries(String name) {
        String meterName = SimulatedThermometer.getName();
        return meterName != null && meterName.equalsIgnoreCase(name);
    }
}

// Stand-in for the Bluetooth thermometer SDK's notification callback, written from this app's callers.
package com.taidoc.pclinklibrary.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** Gets every GATT notification of the meter connection it is set on. */
public interface CharacteristicChangedInterface {
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}

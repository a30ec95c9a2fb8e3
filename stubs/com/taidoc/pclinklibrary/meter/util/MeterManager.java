// Stand-in for the Bluetooth thermometer SDK's meter manager, written from this app's callers.
// Its commands act on SimulatedThermometer, the stand-in device, over the given connection.
package com.taidoc.pclinklibrary.meter.util;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.TD1035;

public final class MeterManager {

    private MeterManager() {
    }

    /** The connected meter; the stand-in device is always a TD1035. */
    public static AbstractMeter detectConnectedMeterSkipCmd22(AndroidBluetoothConnection connection) {
        SimulatedThermometer.checkLink(connection);
        return new TD1035(connection);
    }

    public static void setMeterInterval(AndroidBluetoothConnection connection, int seconds) {
        SimulatedThermometer.setInterval(connection, seconds);
    }

    /** 1 Celsius, 2 Fahrenheit. */
    public static void setMeterUnit(AndroidBluetoothConnection connection, int unit) {
        SimulatedThermometer.setUnit(connection, unit);
    }

    public static int getMeterCount(AndroidBluetoothConnection connection, PCLinkLibraryEnum.User user) {
        return SimulatedThermometer.getStoredCount(connection);
    }

    public static boolean clearMeterData(AndroidBluetoothConnection connection, PCLinkLibraryEnum.User user) {
        SimulatedThermometer.clearStoredReadings(connection);
        return true;
    }

    /** Empties the meter's memory and sets its measuring interval. */
    public static boolean factoryReset(AndroidBluetoothConnection connection, int interval) {
        SimulatedThermometer.clearStoredReadings(connection);
        SimulatedThermometer.setInterval(connection, interval);
        return true;
    }
}

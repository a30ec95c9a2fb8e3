// Stand-in device, not part of the Bluetooth thermometer SDK: the thermometer that the SDK's
// stand-in (AndroidBluetoothConnection, MeterManager, the meter classes) finds, links to and reads.
// It has no readings of its own; a test or a run sets it up and makes it measure.
package com.taidoc.pclinklibrary.connection;

import com.taidoc.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Usage: setUp(address, name, serial), addStoredReading(...) for what its memory holds, then
 * comeInRange(). A connection that listens, with the address in its paired list, reports it once;
 * after the app has linked to it, sendReading and sendBattery reach the app as GATT notifications.
 * The settings the app writes to it are read back with getUnit, getInterval and getClock.
 */
public final class SimulatedThermometer {

    private static String sAddress;
    private static String sName;
    private static String sSerial;
    private static final List<TemperatureRecord> sReadings = new ArrayList<>();
    private static boolean sInRange;
    private static boolean sAdvertising;
    private static int sBattery;
    private static int sUnit;
    private static int sInterval;
    private static Date sClock;
    private static AndroidBluetoothConnection sConnection;

    private SimulatedThermometer() {
    }

    /** A meter with this address, name and serial, out of range, with empty memory. */
    public static synchronized void setUp(String address, String name, String serial) {
        sAddress = address;
        sName = name;
        sSerial = serial;
        sReadings.clear();
        sInRange = false;
        sAdvertising = false;
        sBattery = -1;
        sUnit = 0;
        sInterval = 0;
        sClock = null;
        sConnection = null;
    }

    /** A reading kept in the meter's memory. */
    public static synchronized void addStoredReading(Date time, double celsius) {
        sReadings.add(new TemperatureRecord(time, celsius, null));
    }

    /** The meter is switched on near the phone and advertises until a listening connection reports it. */
    public static void comeInRange() {
        AndroidBluetoothConnection connection;
        synchronized (SimulatedThermometer.class) {
            sInRange = true;
            sAdvertising = true;
            connection = sConnection;
        }
        if (connection != null) {
            connection.postMeterCheck();
        }
    }

    /** The meter goes away; an LE link to it drops. */
    public static void leaveRange() {
        AndroidBluetoothConnection connection;
        synchronized (SimulatedThermometer.class) {
            sInRange = false;
            sAdvertising = false;
            connection = sConnection;
        }
        if (connection != null) {
            connection.meterLost();
        }
    }

    /** The meter measures: the reading is kept in memory and notified (0x2A1C) over an LE link. */
    public static void sendReading(Date time, double celsius) {
        AndroidBluetoothConnection connection;
        synchronized (SimulatedThermometer.class) {
            sReadings.add(new TemperatureRecord(time, celsius, null));
            connection = sConnection;
        }
        if (connection == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int mantissa = (int) Math.round(celsius * 100);
        int year = c.get(Calendar.YEAR) - 2000;
        // Flags 0x02: Celsius, time stamp present. Exponent -2.
        connection.notifyMeter(AndroidBluetoothConnection.TEMPERATURE_MEASUREMENT, new byte[]{
                0x02, (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) -2,
                (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), 0});
    }

    /** The meter's battery level in percent, notified (0x2A19) over an LE link. */
    public static void sendBattery(int percent) {
        AndroidBluetoothConnection connection;
        synchronized (SimulatedThermometer.class) {
            sBattery = percent;
            connection = sConnection;
        }
        if (connection != null) {
            connection.notifyMeter(AndroidBluetoothConnection.BATTERY_LEVEL, new byte[]{(byte) percent});
        }
    }

    public static synchronized String getAddress() {
        return sAddress;
    }

    public static synchronized String getName() {
        return sName;
    }

    public static synchronized String getSerial() {
        return sSerial;
    }

    public static synchronized int getBattery() {
        return sBattery;
    }

    /** The unit last set by the app: 1 Celsius, 2 Fahrenheit, 0 never set. */
    public static synchronized int getUnit() {
        return sUnit;
    }

    /** The measuring interval in seconds last set by the app, 0 if never set. */
    public static synchronized int getInterval() {
        return sInterval;
    }

    /** The time the app last wrote to the meter's clock, null if never. */
    public static synchronized Date getClock() {
        return sClock;
    }

    // The meter's side of the SDK stand-in: what its commands reach.

    static synchronized void attach(AndroidBluetoothConnection connection) {
        sConnection = connection;
    }

    static synchronized boolean reachable(String address) {
        return sInRange && address != null && address.equalsIgnoreCase(sAddress);
    }

    /** Whether the advertising meter is one of these (upper-case) addresses; it then stops advertising. */
    static synchronized boolean takeAdvertisement(Set<String> pairedAddresses) {
        if (!sAdvertising || sAddress == null || !pairedAddresses.contains(sAddress.toUpperCase(Locale.US))) {
            return false;
        }
        sAdvertising = false;
        return true;
    }

    /** A command over this connection reaches the meter only while the connection is linked to it. */
    public static synchronized void checkLink(AndroidBluetoothConnection connection) {
        if (!connection.isConnected() || !reachable(connection.getConnectedDeviceAddress())) {
            throw new ExceedRetryTimesException();
        }
    }

    public static synchronized int getStoredCount(AndroidBluetoothConnection connection) {
        checkLink(connection);
        return sReadings.size();
    }

    public static synchronized void clearStoredReadings(AndroidBluetoothConnection connection) {
        checkLink(connection);
        sReadings.clear();
    }

    public static synchronized void setUnit(AndroidBluetoothConnection connection, int unit) {
        checkLink(connection);
        sUnit = unit;
    }

    public static synchronized void setInterval(AndroidBluetoothConnection connection, int seconds) {
        checkLink(connection);
        sInterval = seconds;
    }

    public static synchronized void setClock(AndroidBluetoothConnection connection, Date time) {
        checkLink(connection);
        sClock = time;
    }

    /**
     * Stored reading index (0 = newest) as the meter sends it: two 8-value frames, header 0x51,
     * command, four data values, 0xA5, checksum. 0x25: day + ((month & 7) << 5), (month >> 3) +
     * ((year - 2000) << 1), minute, hour. 0x26: temperature x 100 low and high, index low and high.
     */
    public static synchronized int[] getStoredPacket(AndroidBluetoothConnection connection, int index) {
        checkLink(connection);
        List<TemperatureRecord> newestFirst = new ArrayList<>(sReadings);
        newestFirst.sort((a, b) -> b.getMeasureTime().compareTo(a.getMeasureTime()));
        TemperatureRecord reading = newestFirst.get(index);
        Calendar c = Calendar.getInstance();
        c.setTime(reading.getMeasureTime());
        int month = c.get(Calendar.MONTH) + 1;
        int value = (int) Math.round(reading.getObjectTemperatureValue() * 100);
        int[] rx25 = MeterCmdService.appendOneByteCheckSumToCmd(new int[]{0x51, 0x25,
                ((month & 0x07) << 5) + c.get(Calendar.DAY_OF_MONTH),
                (month >> 3) + ((c.get(Calendar.YEAR) - 2000) << 1),
                c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), 0xA5});
        int[] rx26 = MeterCmdService.appendOneByteCheckSumToCmd(new int[]{0x51, 0x26,
                value & 0xFF, (value >> 8) & 0xFF, index & 0xFF, (index >> 8) & 0xFF, 0xA5});
        int[] packet = new int[16];
        System.arraycopy(rx25, 0, packet, 0, 8);
        System.arraycopy(rx26, 0, packet, 8, 8);
        return packet;
    }

    /** Burst mode: the meter sends every stored reading, newest first. */
    public static void startBurst(AndroidBluetoothConnection connection) {
        int count = getStoredCount(connection);
        for (int i = 0; i < count; i++) {
            connection.deliver(getStoredPacket(connection, i), false);
        }
    }

    /** The meter drops what it has not sent yet and acknowledges with one 8-value frame. */
    public static void stopBurst(AndroidBluetoothConnection connection) {
        checkLink(connection);
        connection.deliver(MeterCmdService.appendOneByteCheckSumToCmd(
                new int[]{0x51, 0x00, 0x00, 0x00, 0x00, 0x00, 0xA5}), true);
    }
}

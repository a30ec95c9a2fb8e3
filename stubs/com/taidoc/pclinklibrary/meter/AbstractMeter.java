// Stand-in for the Bluetooth thermometer SDK's meter base class, written from this app's callers.
// Its commands act on SimulatedThermometer, the stand-in device, over the given connection.
package com.taidoc.pclinklibrary.meter;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.util.Arrays;
import java.util.Date;

public abstract class AbstractMeter {

    public static class DeviceModel {
        private final String mProjectCode;

        DeviceModel(String projectCode) {
            mProjectCode = projectCode;
        }

        public String getProjectCode() {
            return mProjectCode;
        }
    }

    public static class StorageNumber {
        private final int mStorageNumber;

        StorageNumber(int storageNumber) {
            mStorageNumber = storageNumber;
        }

        public int getStorageNumber() {
            return mStorageNumber;
        }
    }

    public static class SerialNumberRecord {
        private final String mSerialNumber;

        SerialNumberRecord(String serialNumber) {
            mSerialNumber = serialNumber;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }
    }

    protected final AndroidBluetoothConnection mConnection;

    protected AbstractMeter(AndroidBluetoothConnection connection) {
        mConnection = connection;
    }

    public abstract DeviceModel getDeviceModel();

    public void clearMeasureRecords(PCLinkLibraryEnum.User user) {
        SimulatedThermometer.clearStoredReadings(mConnection);
    }

    public void setSystemClock(Date time) {
        SimulatedThermometer.setClock(mConnection, time);
    }

    public StorageNumber getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
        return new StorageNumber(SimulatedThermometer.getStoredCount(mConnection));
    }

    public SerialNumberRecord getSerialNumberRecord() {
        SimulatedThermometer.checkLink(mConnection);
        return new SerialNumberRecord(SimulatedThermometer.getSerial());
    }

    /** Stored record index, 0 being the newest. */
    public AbstractRecord getStorageDataRecord(int index) {
        int[] packet = SimulatedThermometer.getStoredPacket(mConnection, index);
        return MeterCmdService.parseRx25CmdAndRx26CmdToTemperatureRecFor1035(PCLinkLibraryEnum.User.CurrentUser,
                Arrays.copyOf(packet, 8), Arrays.copyOfRange(packet, 8, 16));
    }

    /** The meter switches off, so it goes out of range. */
    public void turnOffMeterOrBluetooth(int mode) {
        SimulatedThermometer.checkLink(mConnection);
        SimulatedThermometer.leaveRange();
    }
}

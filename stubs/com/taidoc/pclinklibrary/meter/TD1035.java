// Stand-in for the Bluetooth thermometer SDK's meter model class of this name, written from this
// app's callers. Its commands act on SimulatedThermometer, the stand-in device.
package com.taidoc.pclinklibrary.meter;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

public class TD1035 extends AbstractMeter {

    public TD1035(AndroidBluetoothConnection connection) {
        super(connection);
    }

    @Override
    public DeviceModel getDeviceModel() {
        return new DeviceModel("1035");
    }

    /** 1 Celsius, 2 Fahrenheit. */
    public void setMeterUnit(int unit) {
        SimulatedThermometer.setUnit(mConnection, unit);
    }

    /** The meter then sends every stored record, newest first, as 16 values each. */
    public void startBurstMode() {
        SimulatedThermometer.startBurst(mConnection);
    }

    public void stopBurstMode() {
        SimulatedThermometer.stopBurst(mConnection);
    }

    /** One burst packet: its first and last 8 values. */
    public AbstractRecord convertCmdsToRecord(int[] first, int[] last) {
        return MeterCmdService.parseRx25CmdAndRx26CmdToTemperatureRecFor1035(PCLinkLibraryEnum.User.CurrentUser,
                first, last);
    }
}

// Stand-in for the Bluetooth thermometer SDK's temperature record, written from this app's callers.
package com.taidoc.pclinklibrary.meter.record;

import java.nio.ByteBuffer;
import java.util.Date;

public class TemperatureRecord extends AbstractRecord {

    private final Date mMeasureTime;
    private final double mCelsius;

    /**
     * @param raw the raw bytes; null stands for the 8 big-endian epoch-ms bytes of measureTime
     */
    public TemperatureRecord(Date measureTime, double celsius, byte[] raw) {
        super(raw != null ? raw : ByteBuffer.allocate(8).putLong(measureTime.getTime()).array());
        mMeasureTime = measureTime;
        mCelsius = celsius;
    }

    public Date getMeasureTime() {
        return mMeasureTime;
    }

    /** The temperature in degrees Celsius. */
    public double getObjectTemperatureValue() {
        return mCelsius;
    }

    /** A single reading starts when it is measured. */
    public Date getStartTime() {
        return mMeasureTime;
    }
}

// Stand-in for the Bluetooth thermometer SDK's meter record base class, written from this app's callers.
package com.taidoc.pclinklibrary.meter.record;

/**
 * One record read from a meter, with the raw bytes it came from.
 */
public abstract class AbstractRecord {

    private final byte[] mRaw;

    protected AbstractRecord(byte[] raw) {
        mRaw = raw;
    }

    /**
     * The record's raw bytes as comma-separated unsigned decimals. For a temperature record the
     * first 8 bytes are the big-endian epoch milliseconds of its measure time.
     */
    public String trimTaidocBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mRaw) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(b & 0xff);
        }
        return sb.toString();
    }
}

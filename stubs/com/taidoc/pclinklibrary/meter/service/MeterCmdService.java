// Stand-in for the Bluetooth thermometer SDK's meter command helper, written from this app's callers.
package com.taidoc.pclinklibrary.meter.service;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.exceptions.MeterCmdWrongException;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.TemperatureRecord;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class MeterCmdService {

    private MeterCmdService() {
    }

    /** The 7 values followed by their sum's low byte. */
    public static int[] appendOneByteCheckSumToCmd(int[] cmd) {
        int[] frame = Arrays.copyOf(cmd, 8);
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += cmd[i];
        }
        frame[7] = sum & 0xFF;
        return frame;
    }

    /**
     * A stored temperature record from its two frames (header 0x51, 0xA5 at [6], checksum at [7]).
     * rx25: [2] day + ((month & 7) << 5), [3] (month >> 3) + ((year - 2000) << 1), [4] minute in its
     * low 6 bits, [5] hour. rx26: [2] and [3] the temperature x 100, low byte first.
     */
    public static AbstractRecord parseRx25CmdAndRx26CmdToTemperatureRecFor1035(PCLinkLibraryEnum.User user,
            int[] rx25, int[] rx26) {
        for (int[] frame : new int[][]{rx25, rx26}) {
            if (frame == null || frame.length < 8 || frame[0] != 0x51 || frame[6] != 0xA5
                    || appendOneByteCheckSumToCmd(frame)[7] != frame[7]) {
                throw new MeterCmdWrongException();
            }
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((rx25[3] >> 1) + 2000, (rx25[2] >> 5) + ((rx25[3] & 0x01) << 3) - 1, rx25[2] & 0x1F,
                rx25[5], rx25[4] & 0x3F, 0);
        return new TemperatureRecord(c.getTime(), (rx26[2] + (rx26[3] << 8)) / 100.0, null);
    }

    /** A live reading; raw is the 8 big-endian epoch-ms bytes of its time. */
    public static AbstractRecord parseTMRxCmdToTemperatureRec(PCLinkLibraryEnum.User user, Date time,
            float celsius, int unused, byte[] raw) {
        return new TemperatureRecord(time, celsius, raw);
    }
}

// Stand-in for the camera SDK's missing parsing of the gimbal's event-log pages (outside code no registry serves):
// the layout that the SDK's own PtzGetEtdCFEventRespMsg reads, a uint16 count and then that many equal records,
// each led by its uint16 serial number. The event-log answers below read their pages through it.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

import com.melsatra.fmg.fmgparser.FmgByteUtils;

import java.util.ArrayList;
import java.util.List;

public final class PtzGetEtdEventRecords {

    private PtzGetEtdEventRecords() {
    }

    /** The serial number of each record of a page; none when the page is too short or counts none. */
    static int[] serialNumbers(byte[] data) {
        List<Integer> serials = new ArrayList<>();
        if (data != null && data.length > 2) {
            int count = FmgByteUtils.INSTANCE.uint16BytesToInt(data[0], data[1]);
            int size = count > 0 ? (data.length - 2) / count : 0;
            for (int i = 2; size > 0 && i < data.length; i += size) {
                serials.add(size >= 2 ? FmgByteUtils.INSTANCE.uint16BytesToInt(data[i], data[i + 1]) : 0);
            }
        }
        int[] out = new int[serials.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = serials.get(i);
        }
        return out;
    }

    /** One logged event: its serial number in the gimbal's log. */
    public static class EventParams {
        private int serial_number;

        public final int getSerial_number() {
            return serial_number;
        }

        final EventParams serial(int serialNumber) {
            serial_number = serialNumber;
            return this;
        }
    }
}

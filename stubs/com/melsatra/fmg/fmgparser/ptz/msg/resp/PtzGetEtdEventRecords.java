// Stand-in for the camera SDK's missing parsing of the gimbal's event-log pages (outside code no registry serves):
// the layout that the SDK's own PtzGetEtdCFEventRespMsg reads, a uint16 count and then that many equal records,
// each led by its uint16 serial number. The event-log answers below are pages of one kind of event each.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

import com.melsatra.fmg.fmgparser.FmgByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public abstract class PtzGetEtdEventRecords<P extends PtzGetEtdEventRecords.EventParams> extends PtzDataRespMessage {

    /** One logged event: its serial number in the gimbal's log. */
    public static class EventParams {
        private int serial_number;

        public final int getSerial_number() {
            return serial_number;
        }
    }

    private final String kind;
    private final Supplier<P> make;
    private final IntFunction<P[]> array;
    protected P[] events;

    protected PtzGetEtdEventRecords(String kind, Supplier<P> make, IntFunction<P[]> array) {
        this.kind = kind;
        this.make = make;
        this.array = array;
        this.events = array.apply(0);
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - " + kind;
    }

    /** The events of a page; none when the page is too short or counts none. */
    @Override
    public void unpack(byte[] data) {
        List<P> read = new ArrayList<>();
        if (data != null && data.length > 2) {
            int count = FmgByteUtils.INSTANCE.uint16BytesToInt(data[0], data[1]);
            int size = count > 0 ? (data.length - 2) / count : 0;
            for (int i = 2; size > 0 && i < data.length; i += size) {
                P event = make.get();
                ((EventParams) event).serial_number = size >= 2 ? FmgByteUtils.INSTANCE.uint16BytesToInt(data[i], data[i + 1]) : 0;
                read.add(event);
            }
        }
        events = read.toArray(array.apply(0));
    }
}

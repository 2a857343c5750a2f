/*
 * Turns a response payload into an array of event records, each holding one 16-bit serial number.
 * unpack reads a record count from the first two bytes, divides the remaining bytes evenly among
 * that many records and reads the first two bytes of each record as its serial number. The parsed
 * records are then published through the array accessor, and toString reports only how many there
 * are.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

import com.melsatra.common.Log;
import com.melsatra.fmg.fmgparser.FmgByteUtils;
import com.melsatra.inskmp.insble.BleLogCore;

import java.util.ArrayList;

import kotlin.text.HexExtensionsKt;
import kotlin.text.HexFormat;

public final class PtzGetEtdCFEventRespMsg extends PtzDataRespMessage {

    /**
     * Stays null until unpack runs; each unpack call replaces it, with an empty array when nothing
     * could be parsed.
     */
    private CFEventParams[] cFEventParamsArray;

    public final CFEventParams[] getCFEventParamsArray() {
        return this.cFEventParamsArray;
    }

    public final void setCFEventParamsArray(CFEventParams[] cFEventParamsArray) {

        this.cFEventParamsArray = cFEventParamsArray;
    }

    @Override
    public String name() {
        return "CMD_GET_ETD - PowerOnEvent";
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("cFEventParamsArray length = ");
        CFEventParams[] paramsArray = this.cFEventParamsArray;
        int length = 0;
        if (paramsArray != null) {
            paramsArray.getClass();
            length = paramsArray.length;
        }
        builder.append(length);

        return builder.toString();
    }

    @Override
    public void unpack(byte[] data) {
        ArrayList<CFEventParams> list = new ArrayList<>();
        try {
            if (data != null && data.length > 2) {
                // first two bytes hold the event count, followed by equally sized records
                int eventNum = FmgByteUtils.INSTANCE.uint16BytesToInt(data[0], data[1]);
                if (eventNum > 0) {
                    // Integer division sets the record size, e.g. 8 bytes with a count of 2 gives
                    // (8 - 2) / 2 = 3, so records start at offsets 2 and 5.
                    int everyEventLen = (data.length - 2) / eventNum;
                    int i = 2;
                    // a record length of zero would never advance past the payload
                    while (everyEventLen > 0 && i < data.length) {
                        CFEventParams cFEventParams = new CFEventParams();
                        // Records shorter than two bytes are still added, keeping the default
                        // serial number of 0.
                        if (everyEventLen >= 2) {
                            cFEventParams.setSerial_number(FmgByteUtils.INSTANCE.uint16BytesToInt(data[i], data[i + 1]));
                        }
                        list.add(cFEventParams);
                        i += everyEventLen;
                    }
                }

            } else {
                Log.INSTANCE.d("unpack", "PtzGetEtdCFEventRespMsg data error!!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            BleLogCore logger = BleLogCore.INSTANCE;
            StringBuilder message = new StringBuilder();
            message.append("PtzGetEtdPowerOnEventRespMsg data invalid, throw exception! data = ");
            message.append(data != null ? HexExtensionsKt.toHexString(data, HexFormat.Companion.getDefault()) : null);
            logger.e(message.toString());
        }
        // Runs after both the normal path and the catch, so the field always gets a non-null array
        // here.
        cFEventParamsArray = list.toArray(new CFEventParams[0]);
    }

    /**
     * uint16   serial_number;
     */
    public static final class CFEventParams {

        private int serial_number;

        public final int getSerial_number() {
            return this.serial_number;
        }

        public final void setSerial_number(int serial_number) {

            this.serial_number = serial_number;
        }
    }

}

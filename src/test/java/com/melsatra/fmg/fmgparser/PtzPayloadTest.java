package com.melsatra.fmg.fmgparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melsatra.fmg.fmgparser.ota.ExtraBleUpgradeResultParser;
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzMidcalReqMsg;
import com.melsatra.fmg.fmgparser.ptz.msg.req.PtzShakeHandReqMsg;
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdCFEventRespMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PtzPayloadTest {

    @Test
    public void shakeHandPacksProtocolBrandReservedAndBps() {
        byte[] data = new PtzShakeHandReqMsg((short) 2, (short) 7, 921600L).packData();
        assertArrayEquals(new byte[]{2, 7, 0, 0, 0, 0, 0, 0, 0x00, 0x10, 0x0E, 0x00}, data);
    }

    @Test
    public void midCalPacksThreeDoublesInEightByteSlots() {
        ByteBuffer data = ByteBuffer.wrap(new PtzMidcalReqMsg(new double[]{1.5, -2.0, 90.0}).packData()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(24, data.capacity());
        assertEquals(-2.0, data.getDouble(8), 0);
        assertEquals(90.0, data.getDouble(16), 0);
    }

    @Test
    public void cfEventsAreSplitIntoEqualRecordsAfterTheCount() {
        PtzGetEtdCFEventRespMsg msg = new PtzGetEtdCFEventRespMsg();
        msg.unpack(new byte[]{2, 0, 0x34, 0x12, 0, 9, 0, 0});
        assertEquals(2, msg.getCFEventParamsArray().length);
        assertEquals(0x1234, msg.getCFEventParamsArray()[0].getSerial_number());
        assertEquals(9, msg.getCFEventParamsArray()[1].getSerial_number());
        msg.unpack(new byte[]{1});
        assertEquals(0, msg.getCFEventParamsArray().length);
    }

    @Test
    public void otaResultFrameGivesSuccessFailureOrParseError() {
        StringBuilder seen = new StringBuilder();
        ExtraBleUpgradeResultParser.IOtaParseCallback callback = new ExtraBleUpgradeResultParser.IOtaParseCallback() {
            public void onUpdateSuccess() { seen.append("ok "); }
            public void onUpdateFail(short status) { seen.append("fail").append(status).append(' '); }
            public void onParserError() { seen.append("error "); }
        };
        ExtraBleUpgradeResultParser.INSTANCE.parse(new byte[]{6, (byte) 0xFF, 0}, callback);
        ExtraBleUpgradeResultParser.INSTANCE.parse(new byte[]{6, (byte) 0xFF, 5, 1}, callback);
        ExtraBleUpgradeResultParser.INSTANCE.parse(new byte[]{6, 0, 0}, callback);
        ExtraBleUpgradeResultParser.INSTANCE.parse(new byte[]{6, (byte) 0xFF}, callback);
        assertEquals("ok fail5 error error ", seen.toString());
    }
}

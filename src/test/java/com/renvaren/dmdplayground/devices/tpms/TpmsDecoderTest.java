package com.renvaren.dmdplayground.devices.tpms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.le.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** A TPMS advertisement cut out of the scan record and decoded into pressure and temperature. */
@RunWith(RobolectricTestRunner.class)
public class TpmsDecoderTest {

    private static final byte[] FRAME = {
            0x00, 0x01, (byte) 0x80, (byte) 0xEA, (byte) 0xCA, 0x10, 0x22, 0x33,
            0x10, 0x01, 0x00, (byte) 0x85, 0x50};

    private static ScanRecord record(byte[] bytes) throws Exception {
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        return (ScanRecord) parse.invoke(null, (Object) bytes);
    }

    @Test
    public void frameFromAdvertisementDecodes() throws Exception {
        byte[] adv = new byte[3 + 15];
        adv[0] = 0x02; adv[1] = 0x01; adv[2] = 0x06;          // flags
        adv[3] = 0x0E; adv[4] = (byte) 0xFF;                   // manufacturer data, 13 bytes
        System.arraycopy(FRAME, 0, adv, 5, 13);
        byte[] frame = TpmsScanner.extractFrame(record(adv));
        assertArrayEquals(FRAME, frame);

        TpmsDecoder.TpmsReading r = TpmsDecoder.parseFrame(frame);
        assertEquals("80EACA102233", r.sensorId);
        assertEquals(2.72, r.pressure, 1e-9);
        assertEquals(28, r.temperature);
        assertEquals(8, r.kind);
        assertEquals(0x585, r.status);
    }

    @Test
    public void wrongKindOrLengthIsRejected() throws Exception {
        byte[] other = FRAME.clone();
        other[11] = 0x75;
        assertNull(TpmsDecoder.parseFrame(other));
        assertNull(TpmsDecoder.parseFrame(new byte[12]));
        assertNull(TpmsScanner.extractFrame(record(new byte[]{0x02, 0x01, 0x06, 0x00})));
    }

    @Test
    public void temperatureAndPressureReadUnsigned() {
        byte[] hot = FRAME.clone();
        hot[8] = (byte) 0xFF; hot[9] = (byte) 0xFF; hot[12] = (byte) 0xFF;
        TpmsDecoder.TpmsReading r = TpmsDecoder.parseFrame(hot);
        assertEquals(655.35, r.pressure, 1e-9);
        assertEquals(203, r.temperature);
    }
}

package com.renvaren.dmdplayground.intake.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shared FIT activity becomes one track; a file cut short keeps what was read; other bytes are refused. */
@RunWith(RobolectricTestRunner.class)
public class FitParserTest {

    /** A FIT file: one record definition (lat, lon as sint32) and a record per point. */
    static byte[] fit(double[][] points) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(new byte[]{0x40, 0, 0, 20, 0, 2, 0, 4, (byte) 0x85, 1, 4, (byte) 0x85});
        for (double[] p : points) {
            data.write(0);
            le32(data, (int) Math.round(p[0] * (1L << 31) / 180.0));
            le32(data, (int) Math.round(p[1] * (1L << 31) / 180.0));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[]{12, 0x10, 0, 0});
        le32(file, data.size());
        file.writeBytes(".FIT".getBytes());
        file.writeBytes(data.toByteArray());
        return file.toByteArray();
    }

    static void le32(ByteArrayOutputStream out, int v) {
        out.writeBytes(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    static ConvertResult parse(byte[] bytes) {
        return FitParser.parse(new ByteArrayInputStream(bytes), "morning.fit");
    }

    @Test
    public void activityBecomesOneTrack() {
        ConvertResult r = parse(fit(new double[][]{{45.0, 7.0}, {45.001, 7.001}, {45.002, 7.003}}));
        assertTrue(r.isSuccess());
        GpxFile gpx = r.gpx;
        assertEquals("morning", gpx.getName());
        assertEquals(1, gpx.getTracks().size());
        assertEquals(3, gpx.getTracks().get(0).countPoints());
        assertEquals(45.002, gpx.getTracks().get(0).getSegments().get(0).get(2).getLatitude(), 1e-6);
    }

    @Test
    public void fileCutShortKeepsThePointsReadAndForeignBytesAreRefused() {
        byte[] whole = fit(new double[][]{{45.0, 7.0}, {45.001, 7.001}, {45.002, 7.003}});
        ConvertResult cut = parse(Arrays.copyOf(whole, whole.length - 5));
        assertTrue(cut.isSuccess());
        assertEquals(2, cut.gpx.getTracks().get(0).countPoints());

        ConvertResult foreign = parse("<gpx></gpx>".getBytes());
        assertFalse(foreign.isSuccess());
        assertEquals(ConvertResult.FailureReason.MALFORMED, foreign.failure);
    }
}

package com.renvaren.dmdplayground.map.geopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A GeoPDF's georeference is read from its page viewport (ISO 32000 /Measure /GEO). */
@RunWith(RobolectricTestRunner.class)
public class GeoPdfReaderTest {

    private static ByteBuffer pdf(String pageExtra) {
        String text = "%PDF-1.7\n"
                + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 600 400]" + pageExtra + " >> endobj\n"
                + "4 0 obj << /Title (  Serra map ) >> endobj\n"
                + "trailer << /Root 1 0 R /Info 4 0 R >>\n%%EOF\n";
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void theViewportGivesTheMapCornersAndTheTitle() {
        GeoPdfReader.GeoPdfResult result = GeoPdfReader.parseGeoPdf(pdf(
                " /VP [<< /Type /Viewport /BBox [0 0 600 400] /Measure << /Type /Measure /Subtype /GEO"
                        + " /GPTS [38 -9.5 39 -9.5 39 -8 38 -8] /LPTS [0 0 0 1 1 1 1 0] >> >>]"));

        assertNotNull(result);
        assertEquals("ISO 32000", result.source);
        assertEquals("Serra map", result.title);
        double[] box = result.georef.getLatLonBounds();
        assertEquals(38.0, box[0], 1e-6);
        assertEquals(-9.5, box[1], 1e-6);
        assertEquals(39.0, box[2], 1e-6);
        assertEquals(-8.0, box[3], 1e-6);
    }

    @Test
    public void aPlainPdfHasNoGeoreference() {
        assertNull(GeoPdfReader.parseGeoPdf(pdf("")));
        assertNull(GeoPdfReader.parseGeoPdf(ByteBuffer.wrap("not a pdf".getBytes(StandardCharsets.ISO_8859_1))));
    }
}

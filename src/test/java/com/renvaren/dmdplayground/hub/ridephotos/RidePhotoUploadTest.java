package com.renvaren.dmdplayground.hub.ridephotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import okhttp3.MultipartBody;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RidePhotoUploadTest {

    private static String sent(MultipartBody body) throws Exception {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    /** The value of the form field called name, or null when the form has none. */
    private static String field(String form, String name) {
        int at = form.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = form.indexOf("\r\n\r\n", at) + 4;
        return form.substring(start, form.indexOf("\r\n", start));
    }

    /** A ride photo goes to the hub as a form with its place, time, name and JPEG bytes. */
    @Test
    public void ridePhotoFormCarriesPlaceTimeAndImage() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            sendsForm();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void sendsForm() throws Exception {
        RidePhoto photo = new RidePhoto("p-1", 1_700_000_000_000L, 45.1234567, 10.5);
        MultipartBody body = RidePhotoUpload.buildUpload(photo, new byte[] {(byte) 0xFF, (byte) 0xD8}, "bnd42");
        assertEquals("bnd42", body.boundary());
        assertEquals("multipart/form-data; boundary=bnd42", body.contentType().toString());
        String text = sent(body);
        assertEquals("upload_ride_photo", field(text, "action"));
        assertEquals("45.123457", field(text, "lat"));
        assertEquals("10.500000", field(text, "lon"));
        assertEquals("1700000000000", field(text, "t"));
        assertEquals("Photo 2023-11-14 22.13.20.jpg", field(text, "name"));
        assertTrue(text.contains("name=\"file\"; filename=\"Photo 2023-11-14 22.13.20.jpg\"\r\nContent-Type: image/jpeg"));

        // A photo without a fix (here: latitude out of range) is sent without coordinates.
        String noFix = sent(RidePhotoUpload.buildUpload(new RidePhoto("p-2", 1L, 91.0, 10.0), new byte[1], null));
        assertEquals(null, field(noFix, "lat"));
        assertEquals(null, field(noFix, "lon"));
    }

    /** The outbox keeps a photo for another try unless the hub refused it for good. */
    @Test
    public void onlyPermanentRefusalsLeaveTheOutbox() {
        assertEquals(RidePhotoUpload.UploadResult.DONE, RidePhotoUpload.resultFor(true, 500, true));
        assertEquals(RidePhotoUpload.UploadResult.REFUSED, RidePhotoUpload.resultFor(false, 413, true));
        assertEquals(RidePhotoUpload.UploadResult.REFUSED, RidePhotoUpload.resultFor(false, 403, true));
        assertEquals(RidePhotoUpload.UploadResult.RETRY, RidePhotoUpload.resultFor(false, 403, false));
        assertEquals(RidePhotoUpload.UploadResult.RETRY, RidePhotoUpload.resultFor(false, 401, true));
        assertEquals(RidePhotoUpload.UploadResult.RETRY, RidePhotoUpload.resultFor(false, 429, true));
        assertEquals(RidePhotoUpload.UploadResult.RETRY, RidePhotoUpload.resultFor(false, 503, true));
    }
}

package com.renvaren.dmdplayground.hub.ridephotos;

import com.renvaren.dmdplayground.hub.UploadRefusals;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The request that sends one ride photo to the hub and the rule that turns its answer into an
 * outbox decision.
 */
public abstract class RidePhotoUpload {

    /** The outcome of one send attempt. */
    public enum UploadResult {
        /** Accepted: the photo leaves the queue. */
        DONE,
        /** Permanently refused: the photo can never be sent, it leaves the queue. */
        REFUSED,
        /** May work later: it stays in the queue and is attempted again. */
        RETRY,
    }

    public static final MediaType JPEG = MediaType.parse("image/jpeg");

    public static MultipartBody buildUpload(RidePhoto photo, byte[] jpeg, String hex) {
        MultipartBody.Builder builder = (hex != null
                ? new MultipartBody.Builder(hex)
                : new MultipartBody.Builder()).setType(MultipartBody.FORM);

        builder.addFormDataPart("action", "upload_ride_photo");
        if (photo.hasLocation()) {
            // Locale.US keeps the decimal point whatever the device locale.
            builder.addFormDataPart("lat", String.format(Locale.US, "%.6f", photo.lat));
            builder.addFormDataPart("lon", String.format(Locale.US, "%.6f", photo.lon));
        }
        // Capture time in ms since the epoch, as a decimal string.
        builder.addFormDataPart("t", String.valueOf(photo.takenAt));

        // Named in the device's default time zone, so the same takenAt gives different names on
        // phones set to different zones.
        String name = photo.defaultFileName();
        builder.addFormDataPart("name", name);
        builder.addFormDataPart("file", name, RequestBody.create(jpeg, JPEG));
        return builder.build();
    }

    /** Maps an upload answer (success, code, refusable) to an outbox decision. */
    public static UploadResult resultFor(boolean success, int httpCode, boolean refusable) {
        // Success wins whatever the code.
        if (success) return UploadResult.DONE;
        // A refusable answer with a code that is not a permanent refusal is still retried.
        return refusable && UploadRefusals.isPermanentRefusal(httpCode)
                ? UploadResult.REFUSED
                : UploadResult.RETRY;
    }
}

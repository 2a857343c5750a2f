package com.renvaren.dmdplayground.riderreports;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HTTP layer for the road reports endpoint, on a client from {@link HubHttpClient}. All calls are blocking - invoke
 * from a background thread. Network failures are reported as code 0 instead of being thrown.
 */
final class RiderReportsApi {

    static final String URL = "https://reports.example/api/ios/road_reports.php";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Parsed envelope. {@code body} is null when the server answered something unparseable. */
    static final class Result {
        final int code;
        @Nullable
        final JSONObject body;

        Result(int code, @Nullable JSONObject body) {
            this.code = code;
            this.body = body;
        }

        boolean ok() {
            // Needs HTTP 200, a JSON body and success true; a 200 without the flag is not ok.
            return code == 200 && body != null && body.optBoolean("success", false);
        }

        /** Machine-readable error_code, or empty. */
        String errorCode() {
            return body != null ? body.optString("error_code", "") : "";
        }
    }

    private OkHttpClient client;

    private OkHttpClient client() {
        if (client == null) {
            // callTimeout bounds the whole call at 20 s, across the connect, write and read
            // phases.
            client = HubHttpClient.newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .callTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /** GET the reports of one tile ({@code ?action=tile&x=..&y=..}). */
    @NonNull
    Result tile(int tx, int ty) {
        Request request = new Request.Builder()
                .url(URL + "?action=tile&x=" + tx + "&y=" + ty)
                .header("Accept", "application/json")
                .get()
                .build();
        return run(request);
    }

    /** POST a write ({@code body} carries its {@code action}) with the bearer header when signed in. */
    @NonNull
    Result post(@NonNull JSONObject body, @Nullable String bearer) {
        Request.Builder builder = new Request.Builder()
                .url(URL)
                .header("Accept", "application/json")
                .post(RequestBody.create(body.toString(), JSON));
        // Without a token the request goes out with no Authorization header.
        if (bearer != null && !bearer.isEmpty()) {
            builder.header("Authorization", "Bearer " + bearer);
        }
        return run(builder.build());
    }

    @NonNull
    private Result run(@NonNull Request request) {
        // try-with-resources closes the response and releases its connection.
        try (Response response = client().newCall(request).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            JSONObject body = null;
            try {
                // A non-JSON body leaves body null, so ok() is false and errorCode() is empty.
                body = new JSONObject(text);
            } catch (Exception ignore) {
                // non-JSON body
            }
            return new Result(response.code(), body);
        } catch (IOException e) {
            return new Result(0, null);
        }
    }
}

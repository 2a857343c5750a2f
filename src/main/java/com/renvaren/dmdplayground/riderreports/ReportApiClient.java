/*
 * Sends report posts and tile fetches to one fixed endpoint and returns each reply as a status
 * code plus an optional parsed JSON body. postReport and fetchTile each build a request and pass
 * it to execute. execute blocks until the reply is read, closes it, and turns any IOException into
 * status 0 with no body.
 */
package com.renvaren.dmdplayground.riderreports;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Synchronous report API calls; must be invoked off the main thread. */
public final class ReportApiClient {

    public static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    public OkHttpClient httpClient;

    /**
     * Built on first use with an 8 s connect, 15 s read/write and 20 s whole-call limit; later
     * calls reuse that instance.
     */
    public final OkHttpClient client() {
        if (httpClient == null) {
            httpClient = HttpClientHolder.newClientBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .callTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * POST one report envelope. statusCode 0 means the network failed entirely.
     */
    public ApiResponse postReport(JSONObject body, String token) {
        Request.Builder b = new Request.Builder()
                .url("https://api.example/api/ios/road_reports.php")
                .header("Accept", "application/json")
                .post(RequestBody.create(body.toString(), JSON_TYPE));
        // A null or empty token sends the post without an Authorization header.
        if (token != null && !token.isEmpty()) {
            b.header("Authorization", "Bearer " + token);
        }
        return execute(b.build());
    }

    public final ApiResponse execute(Request request) {
        try {
            Response resp = client().newCall(request).execute();
            try {
                // A missing body is read as "", which the JSON parse below rejects.
                String text = resp.body() != null ? resp.body().string() : "";
                JSONObject json = null;
                // Empty or non-JSON text leaves json null, so the status code survives but
                // isSuccess is false and errorCode is "".
                try { json = new JSONObject(text); } catch (Exception ignored) {}
                return new ApiResponse(resp.code(), json);
            } finally {
                // Closing in finally releases the connection even when reading fails; an
                // IOException from string() still maps to status 0.
                resp.close();
            }
        } catch (IOException e) {
            return new ApiResponse(0, null);
        }
    }

    /** GET the tile envelope; statusCode 0 means the network failed. */
    public ApiResponse fetchTile(int tx, int ty) {
        Request request = new Request.Builder()
                .url("https://api.example/api/ios/road_reports.php" + "?action=tile&x=" + tx + "&y=" + ty)
                .header("Accept", "application/json")
                .get()
                .build();
        return execute(request);
    }

    public static final class ApiResponse {
        public final int statusCode;
        public final JSONObject body;

        public ApiResponse(int statusCode, JSONObject body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public boolean isSuccess() {
            // A 200 carrying {"success":false}, or a missing success field, still counts as
            // failure.
            return statusCode == 200 && body != null && body.optBoolean("success", false);
        }

        public String errorCode() {
            return body != null ? body.optString("error_code", "") : "";
        }
    }
}

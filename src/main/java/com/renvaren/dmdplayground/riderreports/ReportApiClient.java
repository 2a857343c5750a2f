package com.renvaren.dmdplayground.riderreports;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.h81;
import unnamed.m21;
import unnamed.tn1;
import unnamed.ym1;
import unnamed.zm1;

/** Synchronous report API calls; must be invoked off the main thread. */
public final class ReportApiClient {

    public static final m21 JSON_TYPE = m21.g("application/json; charset=utf-8");

    public h81 httpClient;

    /**
     * Built on first use and reused for every later call.
     */
    public final h81 client() {
        if (httpClient == null) {
            httpClient = HttpClientHolder.newClientBuilder()
                    .f(8, TimeUnit.SECONDS)
                    .U(15, TimeUnit.SECONDS)
                    .X(15, TimeUnit.SECONDS)
                    .e(20, TimeUnit.SECONDS)
                    .c();
        }
        return httpClient;
    }

    /**
     * POST one report envelope. statusCode 0 means the network failed entirely.
     */
    public ApiResponse postReport(JSONObject body, String token) {
        ym1.a b = new ym1.a()
                .y("https://api.example/api/ios/road_reports.php")
                .p("Accept", "application/json")
                .s(zm1.e(body.toString(), JSON_TYPE));
        // The token is sent only when non-empty; tile fetches never send one.
        if (token != null && !token.isEmpty()) {
            b.p("Authorization", "Bearer " + token);
        }
        return execute(b.b());
    }

    public final ApiResponse execute(ym1 request) {
        try {
            tn1 resp = client().B(request).f();
            try {
                // An empty or non-JSON body leaves json null. The status code is kept, and
                // isSuccess then reports failure.
                String text = resp.d() != null ? resp.d().n() : "";
                JSONObject json = null;
                try { json = new JSONObject(text); } catch (Exception ignored) {}
                return new ApiResponse(resp.i(), json);
            } finally {
                resp.close();
            }
        } catch (IOException e) {
            return new ApiResponse(0, null);
        }
    }

    /** GET the tile envelope; statusCode 0 means the network failed. */
    public ApiResponse fetchTile(int tx, int ty) {
        ym1 request = new ym1.a()
                .y("https://api.example/api/ios/road_reports.php" + "?action=tile&x=" + tx + "&y=" + ty)
                .p("Accept", "application/json")
                .i()
                .b();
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
            // HTTP 200 alone is not success; the body must also say success:true.
            return statusCode == 200 && body != null && body.optBoolean("success", false);
        }

        public String errorCode() {
            // Returns "" when there is no body or no error_code field.
            return body != null ? body.optString("error_code", "") : "";
        }
    }
}

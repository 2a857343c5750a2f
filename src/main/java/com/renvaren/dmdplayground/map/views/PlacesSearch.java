package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

// Google Places "Text Search" (New) client. Each request carries the API key
// plus the Android package + signing-cert SHA-1 headers. The network work runs
// synchronously, so call these from a background thread. Failures are logged
// and yield an empty list (or null).
public abstract class PlacesSearch {
    /**
     * Requests go to this text-search endpoint; the field mask below controls which fields come
     * back.
     */
    private static final String ENDPOINT = "https://places.googleapis.com/v1/places:searchText";
    private static final String API_KEY = "YOUR_API_KEY";
    // Field mask limits the response to the fields parsed below.
    private static final String FIELD_MASK =
            "places.id,places.displayName,places.formattedAddress,"
                    + "places.location,places.types";
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");

    // Package + signing-cert SHA-1, captured once and attached as headers to
    // every search request.
    public static volatile String packageName;
    public static volatile String certSha1;
    public static volatile boolean initialized;

    // Shared client built lazily on first search, with timeouts so a bad
    // network can't stall the caller.
    public static volatile OkHttpClient httpClient;

    // One resolved place. lat/lon are NaN when the API omitted `location`.
    public static final class PlaceResult {
        public String displayName = "";
        public String formattedAddress = "";
        public String primaryType = "";
        public String placeId;
        public double latitude = Double.NaN;
        public double longitude = Double.NaN;
    }

    // Convenience: run a text search and return the first hit as {lat, lon}, or
    // null if no result / failure.
    public static double[] searchFirstLocation(Context context, String query,
                                        double biasLat, double biasLon) {
        List<PlaceResult> results = searchText(context, query, biasLat, biasLon);
        // parsePlaces only keeps entries with both coordinates set, so a returned pair never holds
        // NaN.
        if (results.isEmpty()) return null;
        PlaceResult first = results.get(0);
        return new double[]{first.latitude, first.longitude};
    }

    // Runs a text search. Pass the map centre as biasLat/biasLon to prefer
    // nearby places; pass 0/0 to skip the bias.
    // Returns an empty list on any failure.
    public static List<PlaceResult> searchText(Context context, String query, double biasLat, double biasLon) {
        // Runs before the blank-query check, so the identity is captured even when no request is
        // sent. context must be non-null until the first capture.
        initAppIdentity(context);
        List<PlaceResult> results = new ArrayList<PlaceResult>();
        if (query == null || query.trim().isEmpty()) return results;

        JSONObject body = new JSONObject();
        try {
            body.put("textQuery", query);
            // Exact 0/0 means "no bias", so a centre at latitude 0, longitude 0 can never be used
            // as a bias point.
            if (biasLat != 0.0 || biasLon != 0.0) {
                JSONObject center = new JSONObject();
                center.put("latitude", biasLat);
                center.put("longitude", biasLon);
                JSONObject circle = new JSONObject();
                circle.put("center", center);
                circle.put("radius", 50000.0); // 50 km bias
                JSONObject locationBias = new JSONObject();
                locationBias.put("circle", circle);
                body.put("locationBias", locationBias);
            }
        } catch (Exception e) {
            Log.e("GooglePlacesSearch", "Failed to build request body", e);
            return results;
        }

        Request.Builder builder = new Request.Builder()
                .url(ENDPOINT)
                .header("Content-Type", "application/json")
                .header("X-Goog-Api-Key", API_KEY)
                .header("X-Goog-FieldMask", FIELD_MASK);
        // Only captured values become headers; a null certificate hash simply omits its header.
        addPackageHeaders(builder);
        Request request = builder.post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE)).build();

        // try-with-resources closes the response on every path, including the early return below.
        try (Response response = getHttpClient().newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // json is taken before the isSuccessful() check so the warning can log it; a null body() becomes an
            // empty string.
            String json = responseBody == null ? "" : responseBody.string();
            if (!response.isSuccessful()) {
                Log.w("GooglePlacesSearch", "searchText HTTP " + response.code() + ": " + json);
                return results;
            }
            parsePlaces(json, results);
        } catch (Exception e) {
            Log.w("GooglePlacesSearch", "searchText failed: " + e.getMessage());
        }
        return results;
    }

    /**
     * Appends to out rather than returning a list. An unparsable body or a missing "places" array
     * adds nothing; the error is logged, not thrown.
     */
    public static void parsePlaces(String json, List<PlaceResult> out) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("places");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                if (p == null) continue;
                PlaceResult r = new PlaceResult();
                // placeId stays null when the entry has no id.
                r.placeId = p.optString("id", null);
                JSONObject name = p.optJSONObject("displayName");
                if (name != null) r.displayName = name.optString("text", "");
                r.formattedAddress = p.optString("formattedAddress", "");
                JSONObject loc = p.optJSONObject("location");
                if (loc != null) {
                    r.latitude = loc.optDouble("latitude", Double.NaN);
                    r.longitude = loc.optDouble("longitude", Double.NaN);
                }
                JSONArray types = p.optJSONArray("types");
                if (types != null && types.length() > 0) {
                    // Only the first listed type is kept as primaryType.
                    r.primaryType = types.optString(0, "");
                }
                // Skip hits without a usable coordinate or name.
                if (r.displayName == null || r.displayName.isEmpty()
                        || Double.isNaN(r.latitude) || Double.isNaN(r.longitude)) continue;
                out.add(r);
            }
        } catch (Exception e) {
            Log.e("GooglePlacesSearch", "parse failed", e);
        }
    }

    /**
     * Returns the same builder so calls can chain.
     */
    public static Request.Builder addPackageHeaders(Request.Builder builder) {
        if (packageName != null) builder.header("X-Android-Package", packageName);
        if (certSha1 != null) builder.header("X-Android-Cert", certSha1);
        return builder;
    }

    /**
     * Synchronized so concurrent first searches capture once. initialized is set last and never
     * reset, so a null certificate hash is not retried later.
     */
    public static synchronized void initAppIdentity(Context context) {
        if (initialized) return;
        Context app = context.getApplicationContext();
        packageName = app.getPackageName();
        certSha1 = getSigningCertSha1(app);
        initialized = true;
    }

    // Returns the SHA-1 of the app's signing certificate as uppercase hex, or
    // null if it can't be read.
    public static String getSigningCertSha1(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
            android.content.pm.Signature[] signatures = null;
            android.content.pm.SigningInfo signingInfo = info.signingInfo;
            if (signingInfo != null) {
                // getApkContentsSigners is used with multiple signers, the signing history
                // otherwise; either way only signatures[0] is hashed.
                signatures = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            }
            if (signatures == null || signatures.length == 0) return null;
            byte[] sha1 = java.security.MessageDigest.getInstance("SHA1")
                    .digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder(sha1.length * 2);
            // %02X on a byte prints its unsigned value, e.g. -1 gives "FF"; the 20 SHA-1 bytes
            // give 40 hex characters with no separators.
            for (byte b : sha1) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            Log.w("GooglePlacesSearch", "Could not compute signing cert SHA1", e);
            return null;
        }
    }

    public static OkHttpClient getHttpClient() {
        // The volatile field is read once into a local so the returned reference is the one
        // checked; the second check inside the lock stops two threads building separate clients.
        OkHttpClient client = httpClient;
        if (client == null) {
            synchronized (PlacesSearch.class) {
                client = httpClient;
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(6L, TimeUnit.SECONDS)
                            .readTimeout(12L, TimeUnit.SECONDS)
                            .writeTimeout(12L, TimeUnit.SECONDS)
                            .callTimeout(20L, TimeUnit.SECONDS)
                            .build();
                    httpClient = client;
                }
            }
        }
        return client;
    }
}

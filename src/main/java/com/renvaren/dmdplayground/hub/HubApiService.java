package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.MediaType2;

// HTTP client for the hub API
public class HubApiService {

    public static final MediaType2 JSON_MEDIA_TYPE = MediaType2.parse("application/json; charset=utf-8");
    public static final MediaType2 GPX_MEDIA_TYPE = MediaType2.parse("application/gpx+xml");

    /**
     * Volatile, because worker threads read the token that other threads set.
     */
    public volatile String authToken;

    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public final ExecutorService liveExecutor;
    public final ExecutorService fileExecutor;
    public final Handler mainHandler;
    public volatile AuthChangeListener listener;
    public static volatile WeakReference<HubApiService> instanceRef;
    public volatile boolean shuttingDown = false;

    public final Context appContext;

    public HubApiService(Context context) {
        this.appContext = context.getApplicationContext();
        // Holds the newest instance weakly, so resetInstance never keeps a discarded service
        // alive. The last instance built wins.
        instanceRef = new WeakReference<>(this);
        java.util.concurrent.BlockingQueue<Runnable> workQueue =
                new java.util.concurrent.LinkedBlockingQueue<>();
        java.util.concurrent.ThreadFactory tf = new java.util.concurrent.ThreadFactory() {
            private final java.util.concurrent.atomic.AtomicInteger counter =
                    new java.util.concurrent.atomic.AtomicInteger(1);
            @Override public Thread newThread(Runnable r) {
                return new Thread(r, "hub-api-" + counter.getAndIncrement());
            }
        };
        java.util.concurrent.RejectedExecutionHandler rejected =
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy();
        // Four fixed threads share one queue, so requests on this executor may run and finish in
        // any order.
        ioExecutor = new java.util.concurrent.ThreadPoolExecutor(
                4, 4, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
                workQueue, tf, rejected);
        LinkedBlockingQueue<Runnable> bgQueue = new LinkedBlockingQueue<>();
        java.util.concurrent.ThreadFactory bgThreadFactory = (Runnable r) -> new Thread(r, "hub-api-bg");
        java.util.concurrent.RejectedExecutionHandler bgRejected =
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy();
        // A single thread runs background tasks one at a time, in submission order. The live and
        // file executors below follow the same rule.
        backgroundExecutor = new java.util.concurrent.ThreadPoolExecutor(
                1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
                bgQueue, bgThreadFactory, bgRejected);
        LinkedBlockingQueue<Runnable> liveQueue = new LinkedBlockingQueue<>();
        java.util.concurrent.ThreadFactory liveTf = (Runnable r) -> new Thread(r, "hub-api-live");
        java.util.concurrent.RejectedExecutionHandler liveRejected =
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy();
        liveExecutor = new java.util.concurrent.ThreadPoolExecutor(
                1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
                liveQueue, liveTf, liveRejected);
        LinkedBlockingQueue<Runnable> fileQueue = new LinkedBlockingQueue<>();
        java.util.concurrent.ThreadFactory fileTf = (Runnable r) -> new Thread(r, "hub-api-file");
        java.util.concurrent.RejectedExecutionHandler fileRejected =
                new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy();
        fileExecutor = new java.util.concurrent.ThreadPoolExecutor(
                1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
                fileQueue, fileTf, fileRejected);
        mainHandler = new Handler(android.os.Looper.getMainLooper());

    }

    // -- Callback interfaces --

    public interface AuthCallback {
        /**
         * Both defaults route to onError, so an implementer only needs onError, onSuccess and, for
         * auth, nothing else.
         */
        default void onMessage(String title, String message) { onError(message); }
        void onSuccess(String token, String refreshToken, HubUser user);
        default void onHttpError(int statusCode, String error) { onError(error); }
        void onError(String error);
    }

    public interface StringCallback {
        void onSuccess(String data);
        default void onHttpError(int statusCode, String error) { onError(error); }
        void onError(String error);
    }

    public interface JsonCallback {
        void onJson(JSONObject json);
        void onError(String error);
    }

    public interface BoolIntCallback {
        void onSuccess(boolean success, int userId);
        void onError(String error);
    }

    public interface CountCallback {
        void onCount(int count);
        void onError(String error);
    }

    public interface GpxPageCallback {
        void onSuccess(List guides, boolean hasMore);
        void onError(String error);
    }

    public interface PhotoListCallback {
        void onSuccess(List items, boolean hasMore);
        void onError(String error);
    }

    /**
     * Callback for folder-based file listing
     */
    public interface FolderListCallback {
        void onSuccess(List folders, List files,
                       List breadcrumb, Integer currentFolder);
        void onError(String error);
    }

    public interface AuthChangeListener {
        void onEventToggled(String eventId, boolean attending);
        void onList(List groups);
    }

    // HTTP failure carrying the status code and the server's error details
    public static final class HttpStatusException extends IOException {
        public final int statusCode;
        public final String body;
        public final boolean structured;
        public final String errorCode;
        public final String challengeToken;

        /**
         * body, errorCode and challengeToken are never null, only empty, so callers test with
         * isEmpty.
         */
        public HttpStatusException(int statusCode, String message, String body, boolean structured,
                                   String errorCode, String challengeToken) {
            super(message);
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
            this.structured = structured;
            this.errorCode = errorCode == null ? "" : errorCode;
            this.challengeToken = challengeToken == null ? "" : challengeToken;
        }
    }

    public static class ShareLink {
        public Long expiresAt;
        public Integer maxUses;
        public String id = "";
        public String token = "";
        public String shareUrl = "";
        public int useCount = 0;
        public String createdAt = "";
    }

    public static class ProximityJoin {
        public String code;
        public Long expiresAt;
        public boolean available = false;
        public int radiusMeters = 0;
        public final List added = new ArrayList<>();

        public static class AddedGroup {
            public String groupId = "";
            public String groupName = "";
        }
    }

    public static class SimpleEntry {
        public String first = "";
        public String second = "";
        public String third = "";
        public int value = 0;
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    // First non-empty image reference among the known keys
    public static String extractImageUrl(JSONObject json, int index) {
        if (json == null) {
            return null;
        }
        // Key order sets priority. With index 2, the third key is "image2_url".
        String[] keys = {"image_path", "image_url", "image" + index + "_url", "url"};
        for (int i = 0; i < 4; i++) {
            String value = json.optString(keys[i], "");
            // A JSON null read through optString comes back as the text "null", so that value is
            // skipped like an empty one.
            if (!value.isEmpty() && !"null".equals(value)) {
                return value;
            }
        }
        return null;
    }

    public static String extractLocationId(JSONObject json) {
        // Checks the top level first, then a "data" object, then a "location" object.
        String id = findId(json);
        if (id != null) {
            return id;
        }
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            String dataId = findId(data);
            if (dataId != null) {
                return dataId;
            }
        }
        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            String locationId = findId(location);
            if (locationId != null) {
                return locationId;
            }
        }
        return null;
    }

    public static ProximityJoin parseProximityJoin(JSONObject json) {
        ProximityJoin join = new ProximityJoin();
        int i = 0;
        join.available = json.optBoolean("available", false);
        // isNull is also true for a missing key, so code and expiresAt are null both when absent
        // and when sent as JSON null.
        join.code = json.isNull("code") ? null : json.optString("code", null);
        join.expiresAt = !json.isNull("expires_at") ? Long.valueOf(json.optLong("expires_at")) : null;
        join.radiusMeters = json.optInt("radius_m", 0);
        JSONArray added = json.optJSONArray("added");
        if (added != null) {
            for (; i < added.length(); i++) {
                // Entries that are not objects are skipped.
                JSONObject item = added.optJSONObject(i);
                if (item != null) {
                    ProximityJoin.AddedGroup group = new ProximityJoin.AddedGroup();
                    group.groupId = item.optString("group_id", "");
                    group.groupName = item.optString("group_name", "");
                    join.added.add(group);
                }
            }
        }
        return join;
    }

    // File name from a Content-Disposition header value
    public static String parseContentDispositionFilename(String header) {
        if (header == null) {
            return null;
        }
        int start = header.toLowerCase(Locale.US).indexOf("filename=");
        if (start < 0) {
            return null;
        }
        // 9 is the length of "filename=". The lowercase copy is only used to find the index, so
        // the returned name keeps the header's case.
        start += 9;
        String rest = header.substring(start).trim();
        // A quoted value such as "a b.gpx" keeps its spaces and semicolons. Without a closing
        // quote, it falls through to the semicolon split with the quote still on.
        if (rest.startsWith("\"")) {
            int quoteEnd = rest.indexOf('"', 1);
            if (quoteEnd > 0) {
                return rest.substring(1, quoteEnd);
            }
        }
        int semicolon = rest.indexOf(';');
        // "x.gpx; size=3" gives "x.gpx". A value starting with ';' is returned whole.
        return semicolon > 0 ? rest.substring(0, semicolon).trim() : rest;
    }

    // Token from a share link (t= query parameter) or a bare token
    public static String extractShareToken(String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // A t= parameter is accepted at any length.
        Matcher matcher = Pattern.compile("[?&]t=([A-Za-z0-9\\-_]+)").matcher(trimmed);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // A bare token must be 16 to 64 characters from the same set. Anything else gives null.
        if (trimmed.matches("[A-Za-z0-9\\-_]{16,64}")) {
            return trimmed;
        }
        return null;
    }

    public static ShareLink parseShareLink(JSONObject json) {
        ShareLink link = new ShareLink();
        link.id = json.optString("id", "");
        link.token = json.optString("token", "");
        link.shareUrl = json.optString("share_url", "");
        // Missing or JSON-null expires_at and max_uses become null rather than 0.
        link.expiresAt = json.isNull("expires_at") ? null : Long.valueOf(json.optLong("expires_at"));
        link.maxUses = !json.isNull("max_uses") ? Integer.valueOf(json.optInt("max_uses")) : null;
        link.useCount = json.optInt("use_count", 0);
        link.createdAt = json.optString("created_at", "");
        return link;
    }

    // Keeps at most four non-empty byte arrays
    public static List limitImages(List images) {
        List result = new ArrayList<>();
        if (images != null) {
            for (byte[] bytes : (List<byte[]>) images) {
                if (bytes != null && bytes.length != 0) {
                    // Null and empty arrays are skipped and do not count toward the four. A null
                    // list gives an empty list.
                    result.add(bytes);
                    if (result.size() == 4) {
                        return result;
                    }
                }
            }
            return result;
        }
        return result;
    }

    public static String buildApiUrl(String path, boolean flag) {
        return UrlBuilder.build("https://app.trailservice.example/api/ios", UrlBuilder.normalizePath(path), flag);
    }

    public static long parseLongOrZero(String value) {
        long result = 0L;
        if (value == null) {
            return 0L;
        }
        try {
            // "  42 " gives 42. Non-numeric text or a value outside the long range gives 0.
            result = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {}
        return result;
    }

    public static String findId(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Checked in order id, _id, location_id. An empty value falls through to the next key.
        String id = json.optString("id", null);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        String underscoreId = json.optString("_id", null);
        if (underscoreId != null && !underscoreId.isEmpty()) {
            return underscoreId;
        }
        String locationId = json.optString("location_id", null);
        if (locationId != null && !locationId.isEmpty()) {
            return locationId;
        }
        return null;
    }

    public static Map toStringMap(JSONObject json) {
        Map map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                if (json.isNull(key)) {
                    value = null;
                } else {
                    value = json.optString(key, "");
                }
                // Null and empty values are dropped. Nested objects and arrays are kept as their
                // JSON text.
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Classifies a ranged download response: 0 resume accepted, 1 full content,
     * 2 already complete, 3 range mismatch, 4 other status.
     */
    public static int classifyRangeResponse(int statusCode, long requestedOffset, long expectedTotal,
                                            long rangeStart, long knownTotal, long rangeTotal) {
        if (statusCode == 200) {
            return 1;
        }
        if (statusCode == 206) {
            if (rangeStart != requestedOffset) {
                return 3;
            }
            // A total mismatch counts only when both totals are known (positive), so a reply
            // without a total can still resume.
            if (knownTotal > 0L && rangeTotal > 0L && rangeTotal != knownTotal) {
                return 3;
            }
            return 0;
        }
        if (statusCode == 416) {
            if (expectedTotal > 0L && requestedOffset == expectedTotal) {
                return 2;
            }
            return 3;
        }
        return 4;
    }

    public static String getGeoPdfMapsUrl() {
        return "https://app.trailservice.example/api/geopdf-maps.php";
    }

    /**
     * Clears the access token of the current instance
     */
    public static void resetInstance() {
        WeakReference<HubApiService> ref = instanceRef;
        HubApiService inst = ref != null ? ref.get() : null;
        // Does nothing when no instance exists or it has been collected.
        if (inst != null) {
            inst.setAccessToken(null);
        }
    }

    public static String getIosBaseUrl() {
        return "https://app.trailservice.example/api/ios";
    }

    // Start offset from a Content-Range header ("bytes start-end/total"), -1 if absent
    public static long parseContentRangeStart(String header) {
        long result = -1L;
        if (header == null) {
            return -1L;
        }
        String trimmed = header.trim();
        if (!trimmed.startsWith("bytes ")) {
            return -1L;
        }
        int dash = trimmed.indexOf('-', 6);
        if (dash < 0) {
            return -1L;
        }
        try {
            result = Long.parseLong(trimmed.substring(6, dash).trim());
        } catch (NumberFormatException e) {}
        return result;
    }

    public static void putDeviceInfo(Context context, JSONObject json) throws JSONException {
        String deviceId = "unknown";
        try {
            // On failure the id stays "unknown", and the version name stays empty.
            deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {}
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {}
        json.put("device_id", deviceId);
        json.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
        json.put("platform", "Android " + Build.VERSION.RELEASE);
        json.put("app_version", versionName);
        json.put("client", "dmd2stable");
    }

    // Challenge token of a 401 "two_factor_required" response, null otherwise
    public static String getTwoFactorToken(Exception e) {
        if (!(e instanceof HttpStatusException)) {
            return null;
        }
        HttpStatusException httpError = (HttpStatusException) e;
        // All three must hold: a structured error body, status 401, and the exact error code. An
        // empty challenge token counts as absent.
        if (httpError.structured && httpError.statusCode == 401 && "two_factor_required".equals(httpError.errorCode)) {
            if (httpError.challengeToken.isEmpty()) {
                return null;
            }
            return httpError.challengeToken;
        }
        return null;
    }

    // Cancellations are logged at debug level, everything else as an error
    public static void logError(String message, Throwable error) {
        if (error == null) {
            Log.e("HubApiService", message);
            return;
        }
        // Walks the cause chain, so an interruption wrapped in another exception still logs as a
        // cancellation. The outer message is the one logged.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof InterruptedIOException || cause instanceof InterruptedException
                    || cause instanceof RejectedExecutionException) {
                Log.d("HubApiService", message + " (cancelled): " + error.getMessage());
                return;
            }
        }
        Log.e("HubApiService", message, error);
    }

    public static boolean isJpeg(File file) {
        try {
            try (InputStream stream = new FileInputStream(file)) {
                // The file must start with the bytes 0xFF 0xD8 0xFF. A shorter file, a missing
                // file or an unreadable file gives false.
                if (stream.read() == 255 && stream.read() == 216 && stream.read() == 255) {
                    return true;
                }
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    // Looks for the PDF marker in the first 1024 bytes
    public static boolean isPdf(File file) {
        try {
            try (InputStream stream = new FileInputStream(file)) {
                byte[] buffer = new byte[1024];
                int total;
                int read;
                // read may return fewer bytes than asked, so this loops until 1024 bytes are read
                // or the stream ends.
                for (total = 0; total < 1024; total += read) {
                    read = stream.read(buffer, total, 1024 - total);
                    if (read < 0) {
                        break;
                    }
                }
                // ISO-8859-1 maps every byte to one char, so binary content cannot break the
                // search. The marker may sit anywhere in the first 1024 bytes, not only at offset
                // 0.
                return new String(buffer, 0, total, StandardCharsets.ISO_8859_1).contains("%PDF");
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static String searchParam(String query) throws UnsupportedEncodingException {
        // A blank query gives "", so callers can append the result unconditionally. A non-blank
        // one carries its own leading '&'.
        if (query != null && !query.trim().isEmpty()) {
            return "&search=" + URLEncoder.encode(query.trim(), "UTF-8");
        }
        return "";
    }

    /**
     * Signature tracks library, paginated.
     * GET /signature-tracks?page=&q=&per_page=&country=&continent=&sort=
     */
    public void getSignatureTracks(int page, int perPage, String country, String continent,
                                    String sort, String query,
                                    GpxPageCallback cb) {
        ioExecutor.execute(() -> {
            try {
                StringBuilder path = new StringBuilder("/signature-tracks?page=");
                path.append(page);
                if (query != null && !query.trim().isEmpty()) {
                    path.append("&q=").append(URLEncoder.encode(query.trim(), "UTF-8"));
                }
                // A perPage of zero or less falls back to 12. The query is trimmed, but country,
                // continent and sort are sent as given.
                path.append("&per_page=").append(perPage > 0 ? perPage : 12);
                if (country != null && !country.isEmpty()) {
                    path.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    path.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }
                if (sort != null && !sort.isEmpty()) {
                    path.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"));
                }

                String response = getRequest(path.toString());
                JSONObject data = new JSONObject(response);
                JSONArray items = data.optJSONArray("items");
                List out = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        out.add(com.renvaren.dmdplayground.hub.navigate.TrailGuide.fromJsonSummary(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = data.optBoolean("has_more", false);
                // Results and errors are always delivered on the main thread, never on the worker.
                mainHandler.post(() -> cb.onSuccess(out, hasMore));
            } catch (Exception e) {
                logError("getSignatureTracks error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public final void handleAuthResponse(String response, AuthCallback callback) throws JSONException {
        JSONObject json = new JSONObject(response);
        // A reply with no "success" field counts as success. Only an explicit false reports an
        // error, using "error", then "message", then the fixed text.
        if (!json.optBoolean("success", true)) {
            postAuthError(callback, json.optString("error", json.optString("message", "Authentication failed")));
            return;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            postAuthError(callback, "Invalid response");
            return;
        }
        // token and refreshToken may be null when absent, and user is null without a "user"
        // object.
        String token = data.optString("token", null);
        String refreshToken = data.optString("refresh_token", null);
        JSONObject userJson = data.optJSONObject("user");
        HubUser user = userJson != null ? parseUser(userJson) : null;
        mainHandler.post(() -> callback.onSuccess(token, refreshToken, user));
    }

    // Follow (POST) or unfollow (DELETE) a user
    public void setFollowing(String userId, boolean follow, JsonCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String path = "/users/" + Uri.encode(userId) + "/follow";
                String response = follow ? postRequest(path, new JSONObject(), true) : deleteRequest(path);
                JSONObject json = new JSONObject(response);
                // Unlike the auth reply, success here needs an explicit true. A missing "error"
                // reaches onError as an empty string.
                if (json.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onJson(json));
                    return;
                }
                String error = json.optString("error", "");
                mainHandler.post(() -> callback.onError(error));
            } catch (Exception e) {
                logError("setFollowing error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getUserContent(String userId, String section, int page, JsonCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // section is inserted unencoded, so it must already be a valid path segment. Only
                // userId is encoded.
                JSONObject json = new JSONObject(getRequest("/users/" + Uri.encode(userId) + "/" + section + "?page=" + page
                        + "&per_page=20&public_only=1"));
                mainHandler.post(() -> callback.onJson(json));
            } catch (Exception e) {
                logError("getUserContent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void setGpxColor(String gpxId, String color, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_color");
                body.put("gpx_id", gpxId);
                body.put("color", color);
                handleSimpleResponse(postRequest("/my-gpx", body, true), callback);
            } catch (Exception e) {
                logError("Set GPX color error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getUserProfile(String userId, JsonCallback callback) {
        fetchJson("/users/" + Uri.encode(userId), "getUserProfile", callback);
    }

    public final void handleFolderListResponse(String response, FolderListCallback callback) throws JSONException {
        JSONObject json = new JSONObject(response);
        List folders = new ArrayList<>();
        JSONArray folderArray = json.optJSONArray("folders");
        if (folderArray != null) {
            for (int i = 0; i < folderArray.length(); i++) {
                // Non-object entries in folders and files are skipped.
                JSONObject item = folderArray.optJSONObject(i);
                if (item != null) {
                    folders.add(HubFolder.fromJson(item));
                }
            }
        }
        List files = new ArrayList<>();
        JSONArray fileArray = json.optJSONArray("files");
        if (fileArray != null) {
            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject item = fileArray.optJSONObject(i);
                if (item != null) {
                    files.add(HubGpxFile.fromJson(item));
                }
            }
        }
        List emptyBreadcrumb = new ArrayList<>();
        JSONArray breadcrumbArray = json.optJSONArray("breadcrumb");
        // A missing breadcrumb gives an empty list, never null.
        List breadcrumb = breadcrumbArray != null ? BreadcrumbItem.listFromJson(breadcrumbArray) : emptyBreadcrumb;
        // currentFolder is null when the key is missing or JSON null.
        Integer currentFolder = json.isNull("currentFolder") ? null : Integer.valueOf(json.optInt("currentFolder", 0));
        mainHandler.post(() -> callback.onSuccess(folders, files, breadcrumb, currentFolder));
    }

    public void setActiveGpx(String groupId, int fileId, StringCallback callback) {
        // The body is built on the caller's thread, and a JSON failure is still reported on the
        // main thread.
        try {
            JSONObject body = new JSONObject();
            body.put("action", "set_active_gpx");
            body.put("file_id", fileId);
            postGroupFiles(groupId, body, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Paginated video feed.
     * @param community optional community filter.
     * @param followingOnly adds the following_only=1 filter.
     */
    public void getVideos(int page, int perPage, String community, boolean followingOnly, PhotoListCallback callback) {
        ioExecutor.execute(() -> {
            try {
                StringBuilder path = new StringBuilder("/videos?page=");
                // perPage is sent as given, with no default, unlike the signature-track listing.
                path.append(page).append("&per_page=").append(perPage);
                if (community != null && !community.isEmpty()) {
                    path.append("&community=").append(Uri.encode(community));
                }
                if (followingOnly) path.append("&following_only=1");

                String response = getRequest(path.toString());
                JSONObject data = new JSONObject(response);
                JSONArray items = data.optJSONArray("items");
                List result = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        result.add(com.renvaren.dmdplayground.hub.social.VideoPost.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = data.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(result, hasMore));
            } catch (Exception e) {
                logError("getVideos error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

}

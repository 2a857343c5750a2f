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
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.util.concurrent.TimeUnit;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import java.util.concurrent.Executor;
import com.renvaren.dmdplayground.hub.groups.GroupInfo;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.hub.groups.Drawing;
import com.renvaren.dmdplayground.hub.social.SocialPost;
import android.os.SystemClock;
import com.renvaren.dmdplayground.hub.groups.GroupFile;
import com.renvaren.dmdplayground.hub.groups.GroupFolder;
import com.renvaren.dmdplayground.utils.TrustedClock;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.hub.groups.GroupShortcut;
import com.renvaren.dmdplayground.utils.DisplayTextCleaner;
import com.renvaren.dmdplayground.hub.groups.ChatMessage;
import com.renvaren.dmdplayground.hub.groups.SharedDrawing;
import com.renvaren.dmdplayground.hub.navigate.Spot;
import java.io.FileOutputStream;
import java.util.Collections;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvaren.dmdplayground.hub.navigate.RouteSummary;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhoto;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoUpload;
import com.renvaren.dmdplayground.hub.social.Article;

// HTTP client for the hub API
public class HubApiService {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType GPX_MEDIA_TYPE = MediaType.parse("application/gpx+xml");

    /**
     * Volatile, because worker threads read the token that other threads set.
     */
    public volatile String authToken;

    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public final ExecutorService liveExecutor;
    public final ExecutorService fileExecutor;
    public final Handler mainHandler;

    /**
     * Volatile and nullable, so readers on any thread see the latest listener or none.
     */
    @Nullable public volatile HubListener listener;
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

    // Callback interfaces

    public interface AuthCallback {
        /**
         * A two-factor challenge; by default the challenge token is dropped and only the message
         * reaches onError.
         */
        default void onMessage(String challenge, String message) {
            onError(message);
        }

        void onSuccess(String token, String refreshToken, HubUser user);

        /**
         * By default, the status code is dropped and only the message reaches onError.
         */
        default void onHttpError(int statusCode, String errorMessage) {
            onError(errorMessage);
        }

        void onError(String error);
    }

    public interface StringCallback {
        void onSuccess(String data);
        default void onHttpError(int statusCode, String error) { onError(error); }
        void onError(String error);
    }

    public interface JsonCallback {
        void onJson(JSONObject response);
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
        /** The server's detail, e.g. the active device of a device conflict. */
        public final String detail;
        /** The error body was a JSON object: the status and codes below come from the server. */
        public final boolean retryable;
        public final String errorCode;
        public final String challengeToken;

        /**
         * detail, errorCode and challengeToken are never null, only empty, so callers test with
         * isEmpty.
         */
        public HttpStatusException(int statusCode, String message, String detail, boolean retryable,
                                   String errorCode, String challengeToken) {
            super(message);
            this.statusCode = statusCode;
            this.detail = detail == null ? "" : detail;
            this.retryable = retryable;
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

    /** The invite-availability reply: the same fields as a proximity join, added groups as items. */
    public static GroupAccess parseGroupAccess(JSONObject json) {
        ProximityJoin join = parseProximityJoin(json);
        GroupAccess access = new GroupAccess();
        access.available = join.available;
        access.code = join.code;
        access.expiresAt = join.expiresAt;
        access.count = join.radiusMeters;
        for (Object o : join.added) {
            ProximityJoin.AddedGroup group = (ProximityJoin.AddedGroup) o;
            GroupAccess.GroupAttribute item = new GroupAccess.GroupAttribute();
            item.groupId = group.groupId;
            item.value = group.groupName;
            access.items.add(item);
        }
        return access;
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
        if (httpError.retryable && httpError.statusCode == 401 && "two_factor_required".equals(httpError.errorCode)) {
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
            reportError(callback, json.optString("error", json.optString("message", "Authentication failed")));
            return;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            reportError(callback, "Invalid response");
            return;
        }
        // token and refreshToken may be null when absent, and user is null without a "user"
        // object.
        String token = data.optString("token", null);
        String refreshToken = data.optString("refresh_token", null);
        JSONObject userJson = data.optJSONObject("user");
        HubUser user = userJson != null ? parseProfile(userJson) : null;
        mainHandler.post(() -> callback.onSuccess(token, refreshToken, user));
    }

    // Follow (POST) or unfollow (DELETE) a user
    public void setFollowing(String userId, boolean follow, JsonCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String path = "/users/" + Uri.encode(userId) + "/follow";
                String response = follow ? postJson(path, new JSONObject(), true) : deleteRequest(path);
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
                handleMessageResponse(postJson("/my-gpx", body, true), callback);
            } catch (Exception e) {
                logError("Set GPX color error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getUserProfile(String userId, JsonCallback callback) {
        fetchJsonData("/users/" + Uri.encode(userId), "getUserProfile", callback);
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
        List breadcrumb = breadcrumbArray != null ? HubGpxBreadcrumb.listFromJson(breadcrumbArray) : emptyBreadcrumb;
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

    private static final String TAG = "HubApiService";

    private static final String USER_AGENT = "DMD-HUB-Android/1.0";

    // =========================================================================
    // Interfaces
    // =========================================================================

    public interface ListCallback {
        void onSuccess(List items);

        void onError(String error);
    }

    public interface ConsentCallback {
        void onResult(boolean consent, int archivedCount);

        void onError(String error);
    }

    public interface IntCallback {
        void onSuccess(int value);

        void onError(String error);
    }

    public interface TagListCallback {
        void onSuccess(List<String> tags);

        void onError(String error);
    }

    /** A group-files payload: bytes plus the server-suggested name/type. */
    public interface DownloadCallback {
        void onSuccess(byte[] data, String fileName, String contentType);

        void onError(String error);
    }

    /** A boolean plus a count. */
    public interface BoolIntResultCallback {
        void onResult(boolean value, int count);

        void onError(String error);
    }

    public interface GroupInfoCallback {
        void onSuccess(GroupAccess access);

        void onError(String error);
    }

    public interface JoinCallback {
        void onSuccess(String groupId, String groupName, boolean alreadyMember);

        void onError(String error);
    }

    public interface GroupCallback2 {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Event event);

        void onError(String error);
    }

    public interface GroupMemberCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.SharedDrawing drawing);

        void onError(String error);
    }

    public interface LocationCallback {
        void onStart();

        void onLocation(String type, double lon, double lat, String name);
    }

    public interface FoldersCallback {
        void onSuccess(List<HubCategory> folders, Map<String, String> placements);

        void onError(String error);
    }

    public interface IntResultCallback {
        void onSuccess(int id);

        void onError(String error);
    }

    public static class GroupAccess {
        public boolean available = false;
        public String code;
        public int count = 0;
        public final List<GroupAttribute> items = new ArrayList<>();
        /**
         * This is a boxed Long so that it can be null.
         */
        public Long expiresAt;

        public static class GroupAttribute {

            public String groupId = "";
            public String value = "";
        }
    }

    /**
     * Pairs an HTTP status with its parsed JSON body.
     */
    public static final class HttpResult {
        public final int statusCode;
        public final JSONObject body;

        public HttpResult(int statusCode, JSONObject body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public boolean isSuccess() {
            int code = statusCode;
            // A missing "success" key counts as success, so a 2xx reply with {} passes while 200
            // with "success": false fails; body must be non-null or this throws.
            return code >= 200 && code < 300 && body.optBoolean("success", true);
        }
    }

    // =========================================================================
    // API methods
    // =========================================================================

    public void setIndexConsent(boolean consent, String scope, ConsentCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_index_consent");
                body.put("consent", consent);
                body.put("platform", "android");
                // Any scope other than "all", including null, is sent as "unset".
                body.put("scope", "all".equals(scope) ? "all" : "unset");
                String respStr = postJson("/my-gpx", body, true);
                JSONObject resp = new JSONObject(respStr);
                if (resp.optBoolean("success", false)) {
                    // The reported consent falls back to the requested value. The count comes from
                    // "updated", and is 0 when that field is absent.
                    boolean finalConsent = resp.optBoolean("consent", consent);
                    int archived = resp.optInt("updated", 0);
                    mainHandler.post(() -> cb.onResult(finalConsent, archived));
                } else {
                    String error = resp.optString("error", resp.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(error));
                }
            } catch (Exception e) {
                logError("Set index consent error", e);
                // e.getMessage() can be null, so onError may receive null from any of these catch
                // blocks.
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void setInviteAvailability(boolean available, Double lat, Double lon,
                                      GroupInfoCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "set_invite_availability");
                body.put("available", available);
                // Coordinates go out only when turning availability on with both values given.
                // Turning it off never sends a position.
                if (available && lat != null && lon != null) {
                    body.put("lat", lat.doubleValue());
                    body.put("lon", lon.doubleValue());
                }
                String respStr = postAuthorized("/groups", body);
                JSONObject resp = new JSONObject(respStr);
                if (resp.optBoolean("success", false)) {
                    GroupAccess access = parseGroupAccess(resp);
                    mainHandler.post(() -> cb.onSuccess(access));
                } else {
                    String error = resp.optString("error", resp.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(error));
                }
            } catch (Exception e) {
                logError("setInviteAvailability error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void fetchTags(TagListCallback cb) {
        ioExecutor.execute(() -> {
            try {
                String respStr = getRequest("/my-gpx?action=get_tags");
                JSONObject resp = new JSONObject(respStr);
                if (resp.optBoolean("success", false)) {
                    org.json.JSONArray arr = resp.optJSONArray("tags");
                    List<String> tags = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            // Entries are trimmed, and blank ones are dropped. A missing "tags"
                            // array gives an empty list rather than an error.
                            String tag = arr.optString(i, "").trim();
                            if (!tag.isEmpty()) tags.add(tag);
                        }
                    }
                    mainHandler.post(() -> cb.onSuccess(tags));
                } else {
                    String error = resp.optString("error", "Failed to fetch tags");
                    mainHandler.post(() -> cb.onError(error));
                }
            } catch (Exception e) {
                logError("Fetch tags error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public boolean hasAuthToken() {
        // A null token and an empty token both count as no token.
        return authToken != null && !authToken.isEmpty();
    }

    /**
     * Unlike the API methods, a missing "success" field counts as success here. A reply that is
     * not JSON throws JSONException on the calling thread instead of reaching cb.
     */
    public final void handleMessageResponse(String responseStr, StringCallback cb) throws org.json.JSONException {
        JSONObject resp = new JSONObject(responseStr);
        boolean success = resp.optBoolean("success", true);
        String message = resp.optString("message", "");
        if (success) {
            mainHandler.post(() -> cb.onSuccess(message));
        } else {
            String error = resp.optString("error", resp.optString("message", "Request failed"));
            mainHandler.post(() -> cb.onError(error));
        }
    }

    public void shareGpx(String groupId, String gpxId, IntResultCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "share_gpx");
                body.put("gpx_id", gpxId);
                body.put("idempotent", 1);
                String respStr = postAuthorized("/groups/" + groupId + "/gpx", body);
                JSONObject resp = new JSONObject(respStr);
                // shared_gpx is looked for at the top level first, then under "data".
                JSONObject sg = resp.optJSONObject("shared_gpx");
                if (sg == null) {
                    JSONObject data = resp.optJSONObject("data");
                    if (data != null) sg = data.optJSONObject("shared_gpx");
                }
                if (sg == null) {
                    String err = resp.optString("error", "Bad response");
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                int sharedId = sg.optInt("id", 0);
                // A missing or non-positive id is reported as an error even when shared_gpx is
                // present.
                if (sharedId <= 0) {
                    mainHandler.post(() -> cb.onError("Missing shared_gpx.id"));
                } else {
                    mainHandler.post(() -> cb.onSuccess(sharedId));
                }
            } catch (Exception e) {
                logError("share_gpx error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * Download a group file's bytes. {@code action} is "download" or "content"; when
     * {@code fallbackToDownload} is set, a failure retries once with "download".
     */
    public final void fetchGroupFile2(String groupId, int fileId, String fallbackName,
                                String action, boolean fallbackToDownload,
                                DownloadCallback cb) {
        // The work runs on ioExecutor, so this method returns at once. cb is always called on
        // mainHandler, once, with either the payload or an error.
        ioExecutor.execute(() -> {
            try {
                String endpoint = "https://portal.backend.example/api/ios"
                        + "/groups/" + groupId + "/files"
                        + "?action=" + action + "&file_id=" + fileId;
                Request httpReq = new Request.Builder()
                        .url(endpoint)
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", USER_AGENT)
                        .get()
                        .build();
                Response httpResp = HubHttpClient.newBuilder()
                        .connectTimeout(15_000, TimeUnit.MILLISECONDS)
                        .readTimeout(60_000, TimeUnit.MILLISECONDS)
                        .callTimeout(180_000, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(httpReq)
                        .execute();
                try {
                    if (!httpResp.isSuccessful() || httpResp.body() == null) {
                        // The error text starts as "HTTP " followed by the value of i(). It is
                        // replaced by a non-empty "error" field when the returned text parses as
                        // JSON. A parse failure is swallowed and keeps the "HTTP " text.
                        String err = "HTTP " + httpResp.code();
                        try {
                            String body = (httpResp.body() != null) ? httpResp.body().string() : null;
                            if (body != null && !body.isEmpty()) {
                                JSONObject e = new JSONObject(body);
                                String msg = e.optString("error", "");
                                if (!msg.isEmpty()) err = msg;
                            }
                        } catch (Exception ignored) {}
                        // The retry passes fallbackToDownload as false, so at most one extra
                        // request is made. The error text built above is then dropped, and only
                        // the retry's outcome reaches cb.
                        if (fallbackToDownload) {
                            // This call only queues a new task. The first response is still closed
                            // by the finally below, before or while the retry runs.
                            fetchGroupFile2(groupId, fileId, fallbackName, "download", false, cb);
                        } else {
                            String finalErr = err;
                            mainHandler.post(() -> cb.onError(finalErr));
                        }
                        return;
                    }
                    byte[] data = httpResp.body().bytes();
                    String contentType = (httpResp.body().contentType() != null)
                            ? httpResp.body().contentType().toString() : "application/octet-stream";

                    // A name from the Content-Disposition header wins. Without one, fallbackName
                    // is used, and when that is null, "file_" plus the id, e.g. "file_42" for
                    // fileId 42. An empty fallbackName is kept as it is.
                    String fileName = parseContentDispositionFilename(httpResp.header("Content-Disposition"));
                    if (fileName == null || fileName.isEmpty()) {
                        fileName = (fallbackName != null) ? fallbackName : ("file_" + fileId);
                    }
                    // These copies exist because the lambda needs effectively final values, and
                    // fileName may be reassigned above.
                    String finalName = fileName;
                    String finalCt = contentType;
                    mainHandler.post(() -> cb.onSuccess(data, finalName, finalCt));
                } finally {
                    httpResp.close();
                }
            } catch (Exception e) {
                logError("fetchGroupFile(" + action + ") error", e);
                // Any exception here gets the same single retry when it is allowed, including one
                // thrown while reading or parsing the payload.
                if (fallbackToDownload) {
                    fetchGroupFile2(groupId, fileId, fallbackName, "download", false, cb);
                } else {
                    mainHandler.post(() -> cb.onError(e.getMessage()));
                }
            }
        });
    }

    // =========================================================================
    // Groups: direct invite by email
    // =========================================================================
    /**
     * Invite a user to a group directly by email.
     */
    public void inviteGroupMember(String groupId, String email, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "invite_member");
                body.put("email", email);
                String respStr = postAuthorized("/groups/" + groupId, body);
                JSONObject resp = new JSONObject(respStr);
                if (resp.optBoolean("success", false)) {
                    String msg = resp.optString("message", "Invite sent");
                    mainHandler.post(() -> cb.onSuccess(msg));
                } else {
                    String err = resp.optString("error", resp.optString("message", "Invite failed"));
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logError("inviteGroupMember error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** Builds a user profile from its JSON representation. */
    public final HubUser parseProfile(JSONObject object) {
        // Missing id, name and email become "". Missing optional text fields stay null, counts
        // become 0 and premium becomes false.
        HubUser profile = new HubUser();
        profile.setId(object.optString("id", ""));
        profile.setName(object.optString("name", ""));
        profile.setEmail(object.optString("email", ""));
        profile.setAvatar(object.optString("avatar", null));
        profile.setCountry(object.optString("country", null));
        profile.setBio(object.optString("bio", null));
        profile.setWebsite(object.optString("website", null));
        profile.setGpxCount(object.optInt("gpx_count", 0));
        profile.setLocationsCount(object.optInt("locations_count", 0));
        profile.setFollowersCount(object.optInt("followers_count", 0));
        profile.setFollowingCount(object.optInt("following_count", 0));
        profile.setCreatedAt(object.optString("created_at", null));
        profile.setPremium(object.optBoolean("is_premium", false));
        return profile;
    }

    // =========================================================================
    // Groups: share an existing library location into a group
    // =========================================================================
    /**
     * Share an existing library location into a group.
     */
    public void shareLocationToGroup(String groupId, String locationId,
                                     GroupMemberCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "share_location");
                body.put("location_id", locationId);
                String respStr = postAuthorized("/groups/" + groupId, body);
                JSONObject resp = new JSONObject(respStr);
                // "success" is not checked here. Without shared_location, onSuccess receives a new
                // SharedDrawing rather than an error.
                JSONObject sl = resp.optJSONObject("shared_location");
                com.renvaren.dmdplayground.hub.groups.SharedDrawing item = sl != null
                        ? com.renvaren.dmdplayground.hub.groups.SharedDrawing.fromJson(sl)
                        : new com.renvaren.dmdplayground.hub.groups.SharedDrawing();
                mainHandler.post(() -> cb.onSuccess(item));
            } catch (Exception e) {
                logError("shareLocationToGroup error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // Group invites - accept
    // =========================================================================
    /**
     * Accept a pending group invite by its invite id.
     */
    public void acceptGroupInvite(String inviteId, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "accept_invite");
                body.put("invite_id", inviteId);
                String respStr = postAuthorized("/groups", body);
                // "success" is not checked. Any JSON reply counts as accepted. Only an unparsable
                // reply or a failed request reaches onError.
                String message = new JSONObject(respStr).optString("message", "Invite accepted");
                mainHandler.post(() -> cb.onSuccess(message));
            } catch (Exception e) {
                logError("acceptGroupInvite error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** Fetch a group file's content, falling back to a plain download on failure. */
    public void fetchGroupContent(String groupId, int fileId, String fallbackName, DownloadCallback cb) {
        fetchGroupFile2(groupId, fileId, fallbackName, "content", true, cb);
    }

    // =========================================================================
    // Form-style actions (simple {success} responses)
    // =========================================================================

    /** Join a group via invitation link token. */
    public void joinGroupInviteLink(String token, JoinCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "join_invite_link");
                body.put("token", token);
                String respStr = postAuthorized("/groups", body);
                JSONObject resp = new JSONObject(respStr);
                if (resp.optBoolean("success", false)) {
                    String gid = resp.optString("group_id", "");
                    String gname = resp.optString("group_name", "");
                    // Being already a member is still reported through onSuccess, with the flag
                    // set.
                    boolean already = resp.optBoolean("already_member", false);
                    mainHandler.post(() -> cb.onSuccess(gid, gname, already));
                } else {
                    String err = resp.optString("error", resp.optString("message", "Could not join"));
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logError("joinGroupInviteLink error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** Posts the given key/value pairs as a JSON body and reports plain success or the error. */
    public final void postFormAction(String url, String logTag, StringCallback cb, String... kv) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // Arguments are read as key, value pairs. An odd trailing key is dropped, so ("a",
                // "1", "b") sends only {"a":"1"}. All values go as strings.
                for (int i = 0; i + 1 < kv.length; i += 2) body.put(kv[i], kv[i + 1]);
                JSONObject resp = new JSONObject(postJson(url, body, true));
                if (resp.optBoolean("success", false)) {
                    // Success always passes an empty message, never the server's text.
                    mainHandler.post(() -> cb.onSuccess(""));
                } else {
                    // The error may be an empty string when the reply has no "error" field.
                    String err = resp.optString("error", "");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logError(logTag + " error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // Roadbook catalogue
    // =========================================================================

    /**
     * Add a catalogue roadbook to the library, either as a live link or as a copy.
     */
    public void addCatalogueRoadbook(String catalogueId, boolean copy, StringFlagCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("mode", copy ? "copy" : "live");
                // Only this path URL-encodes its id segment. URLEncoder turns a space into "+",
                // for example.
                JSONObject resp = new JSONObject(
                        postAuthorized("/roadbook-catalogue/" + URLEncoder.encode(catalogueId, "UTF-8") + "/add", body));
                // The mode falls back to the requested one when the reply omits it.
                String mode = resp.optString("mode", copy ? "copy" : "live");
                boolean already = resp.optBoolean("already", false);
                mainHandler.post(() -> cb.onSuccess(mode, already));
            } catch (Exception e) {
                logError("addCatalogueRoadbook error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // My locations: folders (GET /my-locations?action=folders)
    // =========================================================================
    public void fetchLocationFolders(FoldersCallback cb) {
        // This request runs on backgroundExecutor, not ioExecutor like the other API calls.
        backgroundExecutor.execute(() -> {
            try {
                JSONObject resp = new JSONObject(getRequest("/my-locations?action=folders"));
                // A successful reply without a "folders" key is still treated as an error.
                if (!resp.optBoolean("success", false) || !resp.has("folders")) {
                    String err = resp.optString("error", "No folders");
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                List<HubCategory> folders = HubCategory.fromJsonArray(resp.optJSONArray("folders"));
                Map<String, String> placements = toStringMap(resp.optJSONObject("placements"));
                mainHandler.post(() -> cb.onSuccess(folders, placements));
            } catch (Exception e) {
                logError("fetchLocationFolders error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // Layers: synchronous JSON request returning status code and body
    // =========================================================================
    /**
     * Runs a request with the given method on the calling thread. PUT and POST send
     * {@code body}, or "{}" when it is null. Responses with status 400 or above are logged.
     */
    public HttpResult layersRequest(String method, String path, JSONObject body) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url("https://portal.backend.example/api/ios" + path)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", USER_AGENT);
        RequestBody requestBody;
        if (body != null) {
            requestBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
        } else {
            requestBody = null;
        }
        // PUT and POST always carry a body. Any other method than PUT, POST or DELETE takes the
        // default branch and sends no body, so body is ignored there. A null method throws
        // NullPointerException at this switch.
        switch (method) {
            case "PUT":
                builder.put(requestBody == null ? RequestBody.create("{}", JSON_MEDIA_TYPE) : requestBody);
                break;
            case "POST":
                builder.post(requestBody == null ? RequestBody.create("{}", JSON_MEDIA_TYPE) : requestBody);
                break;
            case "DELETE":
                builder.delete();
                break;
            default:
                builder.get();
                break;
        }
        // Only a null token leaves out the Authorization header. An empty token still sends
        // "Bearer ".
        if (authToken != null) {
            builder.addHeader("Authorization", "Bearer " + authToken);
        }
        // Exceptions from the call are not caught here and reach the caller. Once a response
        // exists, the finally below closes it on every path.
        Response httpResp = HubHttpClient.newBuilder()
                .connectTimeout(15_000, TimeUnit.MILLISECONDS)
                .readTimeout(30_000, TimeUnit.MILLISECONDS)
                .callTimeout(60_000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(builder.build())
                .execute();
        try {
            ResponseBody responseBody = httpResp.body();
            String respStr = responseBody != null ? responseBody.string() : "";
            JSONObject resp;
            try {
                // An empty or non-JSON reply becomes an empty object, so HttpResult.body is never
                // null and isSuccess() can read it.
                resp = respStr.isEmpty() ? new JSONObject() : new JSONObject(respStr);
            } catch (JSONException e) {
                resp = new JSONObject();
            }
            // The query string is cut before logging, e.g. "/layers?id=5" is logged as "/layers".
            if (httpResp.code() >= 400) {
                Log.w(TAG, "layers " + method + " " + path.replaceAll("\\?.*$", "") + " -> "
                        + httpResp.code() + " " + resp.optString("error", ""));
            }
            // The status is returned for every code, not only errors. Callers decide with
            // isSuccess().
            return new HttpResult(httpResp.code(), resp);
        } finally {
            httpResp.close();
        }
    }

    /**
     * {@link #layersRequest} for the syncs that call it on their own worker (the avoid zones'): a
     * failed call ends the sync unchecked, so what waited to be sent stays pending.
     */
    public HttpResult sendRequest(String method, String path, JSONObject body) {
        try {
            return layersRequest(method, path, body);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // =========================================================================
    // Groups: add a nearby member
    // =========================================================================
    /**
     * Add a nearby member to a group, identified by {@code userId} and/or {@code code};
     * each one is sent when it is non-empty.
     */
    public void addNearbyMember(String groupId, String userId, String code,
                                StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "add_nearby_member");
                if (userId != null && !userId.isEmpty()) body.put("user_id", userId);
                if (code != null && !code.isEmpty()) body.put("code", code);
                String respStr = postAuthorized("/groups/" + groupId, body);
                JSONObject resp = new JSONObject(respStr);
                if (resp.optBoolean("success", false)) {
                    String name = resp.optString("name", "");
                    mainHandler.post(() -> cb.onSuccess(name));
                } else {
                    String err = resp.optString("error", resp.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logError("addNearbyMember error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public interface StringFlagCallback {
        void onSuccess(String mode, boolean already);

        void onError(String error);
    }

    public interface ListWithExtrasCallback {
        void onSuccess(List items);

        /**
         * By default only the active items reach onSuccess, and the inactive list is lost.
         */
        default void onDetailedResult(List activeItems, List inactiveItems) {
            onSuccess(activeItems);
        }

        void onError(String error);
    }

    public interface FileCallback {
        void onSuccess(File file);

        void onError(String error);
    }

    public interface ListFlagCallback {
        void onSuccess(List items, boolean flag);

        void onError(String error);
    }

    public interface FlagCountCallback {
        void onSuccess(boolean flag, int count);

        void onError(String error);
    }

    /** listEvents answers through onSuccess, getEventDay through onResult. */
    public interface EventListCallback {
        default void onSuccess(List items, boolean hasMore) { }

        default void onResult(List events) { }

        void onError(String error);
    }

    public interface EventDetailCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.social.Event event);

        void onError(String error);
    }

    public interface ToggleCallback {
        void onSuccess(boolean flag, int count);

        void onError(String error);
    }

    public interface StateCountCallback {
        void onSuccess(boolean flag, int count);

        void onError(String error);
    }

    public interface JsonResultCallback {
        void onSuccess(JSONObject response);

        void onFailure(String message, int httpCode, String errorCode);
    }

    /**
     * Each call must return a fresh builder, because performRequest adds headers to it.
     */
    public interface RequestFactory {
        Request.Builder build();
    }

    public interface LocationSyncCallback {
        void onSuccess(List<Place> locations, List<HubCategory> folders);

        void onError(String error);
    }

    public interface LocationListCallback {
        void onSuccess(List<Place> locations);
        void onError(String error);
    }

    public interface LocationLookupCallback {
        void onNotFound();

        void onFound(String name, double latitude, double longitude, String address);
    }

    public interface CursorCallback {
        void onSuccess(Map<String, Long> cursor);

        void onError(String error);
    }

    public static class RecordInfo {
        public Long timestamp;
        public Integer value;
        public String id = "";
        public String title = "";
        public String description = "";
        public int count = 0;
        public String extra = "";
    }

    public interface GroupCallback {
        void onResult(GroupInfo group);

        void onError(String error);
    }

    public interface LoraKeyCallback {
        void onFailure(int httpCode, String error);

        void onSuccess(JSONObject response);
    }

    /**
     * Posts the given body to the LoRa key endpoint. On failure the callback gets
     * the HTTP status (0 when no response arrived) and the server's error text.
     */
    public void fetchLoraGroupKey(JSONObject request, LoraKeyCallback callback) {
        backgroundExecutor.execute(() -> {
            String error = "network";
            int code = 0;
            try {
                RequestBody requestBody = RequestBody.create(request.toString(),
                        MediaType.get("application/json; charset=utf-8"));
                Request.Builder requestBuilder = new Request.Builder()
                        .url("https://api.trailnet.example/api/lora_key.php")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(requestBody);
                // The header is added only when a token is set; otherwise the request goes out
                // anonymously.
                if (authToken != null) {
                    requestBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                OkHttpClient.Builder builder = HubHttpClient.newBuilder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                try (Response response = builder.connectTimeout(15000L, unit).readTimeout(30000L, unit).callTimeout(20000L, unit).build()
                        .newCall(requestBuilder.build()).execute()) {
                    code = response.code();
                    String body = response.body() != null ? response.body().string() : "";
                    // An empty body becomes an empty object, so it reads as success=false instead
                    // of failing to parse.
                    JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    // Success needs both the response check and a true "success" in the body.
                    // Returning here closes the response before leaving the try block.
                    if (response.isSuccessful() && json.optBoolean("success", false)) {
                        mainHandler.post(() -> callback.onSuccess(json));
                        return;
                    }
                    // Uses the server's "error" text when present, else "http_" plus the status,
                    // e.g. "http_403".
                    error = json.optString("error", "http_" + code);
                }
            } catch (InterruptedIOException e) {
                Log.d("HubApiService", "fetchLoraGroupKey interrupted on shutdown");
            } catch (Exception e) {
                logError("fetchLoraGroupKey error", e);
            }
            final int finalCode = code;
            final String finalError = error;
            mainHandler.post(() -> callback.onFailure(finalCode, finalError));
        });
    }

    public void leaveGroup(String membershipId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "leave_group");
                payload.put("membership_id", membershipId);
                String json = postAuthorized("/groups", payload);
                // The reply is not checked for a success flag. Only an exception from the request
                // or the parse reaches onError.
                String message = new JSONObject(json).optString("message", "Left group");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logError("leaveGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Polls the server for invite availability.
     */
    public void pollInviteAvailability(GroupInfoCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "poll_invite_availability");
                String json = postAuthorized("/groups", payload);
                JSONObject response = new JSONObject(json);

                if (response.optBoolean("success", false)) {
                    GroupAccess info = parseGroupAccess(response);
                    mainHandler.post(() -> callback.onSuccess(info));
                } else {
                    // Prefers "error", then "message", then a fixed text.
                    String message = response.optString("error",
                            response.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                logError("pollInviteAvailability error", e);
                final String errorMsg = e.getMessage();
                mainHandler.post(() -> callback.onError(errorMsg));
            }
        });
    }

    public void syncMyFavoriteLocations(LocationListCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                String json = getRequest("/my-locations?show_favorites=1");
                JSONObject response = new JSONObject(json);
                if (response.optBoolean("success", false)) {
                    JSONArray items = response.optJSONArray("locations");
                    List<Place> list = new ArrayList<>();
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            Place place = Place.fromJson(items.getJSONObject(i));
                            // Every favorite is marked not owned, whatever fromJson produced. A
                            // missing "locations" array gives an empty list.
                            place.setOwned(false);
                            list.add(place);
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(list));
                    return;
                }
                String message = response.optString("error", "Unknown error");
                mainHandler.post(() -> callback.onError(message));
            } catch (Exception e) {
                logError("syncMyFavoriteLocations error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void blockUser(String userId, String reason, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("reason", reason);
                String json = postAuthorized("/users/" + userId + "/block", payload);
                // A missing or non-boolean "success" counts as false. userId is put into the path
                // unescaped.
                boolean success = new JSONObject(json).optBoolean("success");
                if (success) {
                    mainHandler.post(() -> callback.onSuccess("User blocked"));
                    return;
                }
                mainHandler.post(() -> callback.onError("Failed to block user"));
            } catch (Exception e) {
                logError("blockUser error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Fetches the per-key sync cursor. Reports "Not authenticated" without a
     * request when there is no bearer token.
     */
    public void fetchSyncCursor(CursorCallback callback) {
        // The token is checked on the calling thread but read again when the request is built on
        // the executor. A token cleared in between yields a header ending in "null".
        if (authToken != null && !authToken.isEmpty()) {
            backgroundExecutor.execute(() -> {
                try {
                    Request request = new Request.Builder()
                            .url("https://api.trailnet.example/api/ios/sync-cursor")
                            .addHeader("Authorization", "Bearer " + authToken)
                            .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                            .get()
                            .build();
                    OkHttpClient.Builder builder = HubHttpClient.newBuilder();
                    TimeUnit unit = TimeUnit.SECONDS;
                    try (Response response = builder.connectTimeout(5L, unit).readTimeout(5L, unit).callTimeout(10000L, TimeUnit.MILLISECONDS).build()
                            .newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            String json = response.body().string();
                            JSONObject body = new JSONObject(json);
                            if (!body.optBoolean("success", false)) {
                                mainHandler.post(() -> callback.onError("Unsuccessful response"));
                            } else {
                                JSONObject data = body.optJSONObject("data");
                                JSONObject cursor = data != null ? data.optJSONObject("cursor") : null;
                                Map<String, Long> map = new HashMap<>();
                                if (cursor != null) {
                                    Iterator<String> keys = cursor.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // Values that are not numbers become 0, and a missing
                                        // "data" or "cursor" yields an empty map.
                                        map.put(key, cursor.optLong(key, 0L));
                                    }
                                }
                                mainHandler.post(() -> callback.onSuccess(map));
                            }
                        } else {
                            mainHandler.post(() -> callback.onError("HTTP " + response.code()));
                        }
                    }
                } catch (Exception e) {
                    Log.w("HubApiService", "Sync cursor fetch failed: " + e.getMessage());
                    // Substitutes "unknown" so the callback never receives a null message.
                    mainHandler.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : "unknown"));
                }
            });
            return;
        }
        // Posted even when called on the main thread, so onError always arrives asynchronously.
        mainHandler.post(() -> callback.onError("Not authenticated"));
    }

    public void listCollectedGpx(ListCallback callback) {
        listCollectedGpx(false, callback);
    }

    public final String postAuthorized(String path, JSONObject body) throws IOException {
        // Shorthand for an authorized postJson.
        return postJson(path, body, true);
    }

    public void syncMyLocations(LocationSyncCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                String json = getRequest("/my-locations?action=sync");
                JSONObject response = new JSONObject(json);
                if (response.optBoolean("success", false)) {
                    JSONArray items = response.optJSONArray("locations");
                    List<Place> list = new ArrayList<>();
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            list.add(Place.fromJson(items.getJSONObject(i)));
                        }
                    }
                    // folders is null when the reply has no "folders" key, which differs from an
                    // empty list. Callers must handle both.
                    List<HubCategory> folders = response.has("folders")
                            ? HubCategory.fromJsonArray(response.optJSONArray("folders")) : null;
                    mainHandler.post(() -> callback.onSuccess(list, folders));
                    return;
                }
                String message = response.optString("error", "Unknown error");
                mainHandler.post(() -> callback.onError(message));
            } catch (Exception e) {
                logError("syncMyLocations error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Reads the cached group detail and resolves its active GPX URL, or null when
     * nothing usable is cached.
     */
    public String getCachedActiveGpxUrl(String groupId) {
        if (groupId != null && !groupId.isEmpty()) {
            try {
                String json = appContext.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                        .getString("group_detail_json_".concat(groupId), null);
                if (json == null) {
                    return null;
                }
                JSONObject detail = new JSONObject(json);
                return com.renvaren.dmdplayground.hub.groups.ActiveGpxHelper.resolveUrl(
                        detail.isNull("active_gpx_url") ? null : detail.optString("active_gpx_url", null),
                        GroupShortcut.parseShortcuts(
                                detail.optJSONArray("active_gpx")));
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Runs the request built by {@code factory} on the calling thread. A 2xx/3xx
     * response with {@code success} or {@code ok} goes to onSuccess; everything
     * else goes to onFailure, with "transport" as error code when no response
     * arrived.
     */
    public final void performRequest(String label, RequestFactory factory, long callTimeoutMs,
                                     JsonResultCallback callback) {
        int code;
        String body;
        try {
            Request.Builder requestBuilder = factory.build()
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", "DMD-HUB-Android/1.0");
            if (authToken != null) {
                requestBuilder.addHeader("Authorization", "Bearer " + authToken);
            }
            OkHttpClient.Builder builder = HubHttpClient.newBuilder();
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // The second timeout scales with the caller's budget: callTimeoutMs 45000 gives 60000,
            // while 20000 or less gives 30000. All values are in milliseconds.
            try (Response response = builder.connectTimeout(15000L, unit)
                    .readTimeout(callTimeoutMs > 20000L ? 60000L : 30000L, unit)
                    .writeTimeout(60000L, unit)
                    .callTimeout(callTimeoutMs, unit)
                    .build().newCall(requestBuilder.build()).execute()) {
                code = response.code();
                ResponseBody responseBody = response.body();
                body = responseBody != null ? responseBody.string() : "";
            }
        } catch (Exception e) {
            // During shutdown a transport failure is dropped silently, so the callback is never
            // called at all. Callers must not wait on it then.
            if (shuttingDown) {
                return;
            }
            logError(label + " request failed", e);
            // Falls back to the exception's class name so onFailure never gets a null message.
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            mainHandler.post(() -> callback.onFailure(message, 0, "transport"));
            return;
        }

        JSONObject json;
        try {
            // A body that is not JSON, including an empty one, leaves json null. It then takes the
            // failure path with the plain "Request failed (code)" text.
            json = new JSONObject(body);
        } catch (JSONException e) {
            json = null;
        }
        // Any status below 400 can succeed, including 3xx. Either "success" or "ok" set to true is
        // enough.
        if (code < 400 && json != null
                && (json.optBoolean("success", false) || json.optBoolean("ok", false))) {
            JSONObject result = json;
            mainHandler.post(() -> callback.onSuccess(result));
            return;
        }
        String message = json != null
                ? json.optString("error", "Request failed (" + code + ")")
                : "Request failed (" + code + ")";
        String errorCode = "";
        if (json != null) {
            // "rate_limited" is only a default that a server "error_code" overrides. It applies
            // only when the body parsed, so a 429 with a non-JSON body reports an empty error
            // code.
            if (code == 429) {
                errorCode = "rate_limited";
            }
            errorCode = json.optString("error_code", errorCode);
        }
        // Failures below 400, such as a 200 without a success flag, reach the callback without a
        // log line.
        if (code >= 400) {
            Log.w("HubApiService", label + " [" + code + "] " + errorCode + ": " + message);
        }
        // Copies into finals because the lambda below can only capture effectively final locals.
        final String finalMessage = message;
        final int finalCode = code;
        final String finalErrorCode = errorCode;
        mainHandler.post(() -> callback.onFailure(finalMessage, finalCode, finalErrorCode));
    }

    /**
     * Lists the GPX files the user has collected, on the background executor when
     * {@code background} is true and on the IO executor otherwise.
     */
    public void listCollectedGpx(boolean background, ListCallback callback) {
        // The background flag only picks the executor. Request and parsing are the same either
        // way.
        Executor executor = background ? backgroundExecutor : ioExecutor;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_collected");
                String json = postJson("/my-gpx", body, true);
                JSONObject response = new JSONObject(json);
                if (!response.optBoolean("success", false)) {
                    String message = response.optString("error",
                            response.optString("message", "Failed to load shared files"));
                    mainHandler.post(() -> callback.onError(message));
                    return;
                }
                List<HubGpxFile> list = new ArrayList<>();
                JSONArray files = response.optJSONArray("gpx_files");
                if (files != null) {
                    for (int i = 0; i < files.length(); i++) {
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole list.
                        JSONObject item = files.optJSONObject(i);
                        if (item != null) {
                            HubGpxFile share = HubGpxFile.fromJson(item);
                            // The gpx_id is applied only when non-empty, so otherwise the id from
                            // fromJson is kept.
                            String gpxId = item.optString("gpx_id", "");
                            if (!gpxId.isEmpty()) {
                                share.setId(gpxId);
                            }
                            // Each count falls back to the value fromJson already set when the
                            // field is absent.
                            share.setDistanceKm(item.optDouble("gpx_length_km", share.getDistanceKm()));
                            share.setTracksCount(item.optInt("gpx_tracks_count", share.getTracksCount()));
                            share.setRoutesCount(item.optInt("gpx_routes_count", share.getRoutesCount()));
                            share.setWaypointsCount(item.optInt("gpx_waypoints_count", share.getWaypointsCount()));
                            list.add(share);
                        }
                    }
                }
                mainHandler.post(() -> callback.onSuccess(list));
            } catch (Exception e) {
                logError("listCollectedGpx error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /* -----------------------------------------------------------------------
     * Core transport
     * ------------------------------------------------------------------- */

    /**
     * Performs a JSON POST against the iOS API on the calling thread and
     * returns the parsed response body as a String.
     *
     * @param path       path suffix appended to the iOS API base URL
     *                   (e.g. "/auth/forgot-password")
     * @param body       JSON request body
     * @param useAuth    when true, includes "Authorization: Bearer &lt;token&gt;"
     */
    public final String postJson(String path, JSONObject body, boolean useAuth) throws IOException {
        RequestBody requestBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
        Request.Builder requestBuilder = new Request.Builder()
                .url("https://api.trailnet.example/api/ios" + path)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .post(requestBody);

        // With useAuth true but no token, the request is still sent, only without the header.
        if (useAuth && authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient.Builder builder = HubHttpClient.newBuilder();
        builder.connectTimeout(15000, TimeUnit.MILLISECONDS);
        builder.readTimeout(30000, TimeUnit.MILLISECONDS);
        builder.callTimeout(20000, TimeUnit.MILLISECONDS);
        try (Response response = builder.build().newCall(requestBuilder.build()).execute()) {
            return parseResponse(response);
        }
    }

    public void addThreadEntry(String type, String targetId, String content, String parentId, int rating,
                               JsonCallback callback) {
        executeJsonRequest("threadAdd", () -> {
            JSONObject payload = new JSONObject();
            payload.put("action", "add");
            payload.put("type", type);
            payload.put("id", targetId);
            // A null content is sent as an empty string.
            payload.put("content", content == null ? "" : content);
            // parent_id is sent only when non-empty; rating only when positive, so 0 or below
            // omits it.
            if (parentId != null && !parentId.isEmpty()) {
                payload.put("parent_id", parentId);
            }
            if (rating > 0) {
                payload.put("rating", rating);
            }
            return postJson("/threads", payload, true);
        }, callback);
    }

    public void changeGroupMemberRole(String groupId, String membershipId, String role, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "change_role");
                payload.put("membership_id", membershipId);
                payload.put("role", role);
                String json = postAuthorized("/groups/" + groupId, payload);
                // Same as leaveGroup: any parsed reply counts as success, defaulting to "Role
                // updated".
                String message = new JSONObject(json).optString("message", "Role updated");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logError("changeGroupMemberRole error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Asks the backend to send a password-reset message to the given address.
     */
    public void resetPassword(String email, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("email", email);

                // Sent without the bearer token, since a user resetting a password has none.
                String json = postJson("/auth/forgot-password", payload, false);
                JSONObject response = new JSONObject(json);
                boolean success = response.optBoolean("success", false);
                // On success the message defaults to an empty string, so callers may receive "".
                String message = response.optString("message", "");

                if (success) {
                    mainHandler.post(() -> callback.onSuccess(message));
                    return;
                }
                String error = response.optString("error",
                        response.optString("message", "Request failed"));
                mainHandler.post(() -> callback.onError(error));
            } catch (Exception e) {
                logError("Forgot password error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listCollectedEntries(ListWithExtrasCallback callback) {
        listRoadbookPdfs("list_collected", callback);
    }

    /**
     * Always delivers on the main thread and replaces a null message with "Unknown error".
     */
    public final void reportError(AuthCallback callback, String message) {
        mainHandler.post(() -> callback.onError(message == null ? "Unknown error" : message));
    }
    private static final String BASE_URL = "https://api.service.example/api/ios";

    /** The hub API root (the authenticator refreshes tokens against it). */
    public static String getBaseUrl() {
        return BASE_URL;
    }

    /** Result of a GPX access check. */
    public interface AccessCallback {
        void onAccess(HubCopyAccess.Answer access);
        void onError(String message);
    }

    public interface CommentCallback {
        void onMetadata(String description, String link, String author, String time);

        void onError(String message);
    }

    /** Choices for generating a link to share a saved GPX. */
    public static class GpxStats {
        /**
         * This flag decides which of accessExpires and maxDownloadsPerUser is sent. The other one
         * is ignored.
         */
        public boolean downloadMode = false;
        /** 0 = no start bound. */
        public long startedAt = 0;
        /** 0 = no end bound. */
        public long finishedAt = 0;
        /** Access-mode only; 0 = not sent. */
        public long accessExpires = 0;
        /** Download-mode only; 0 = not sent. */
        public int maxDownloadsPerUser = 0;
        /** Sent as max_collections; 0 = not sent. */
        public int done = 0;
    }

    public interface ShareLinkCallback {
        void onShareLink(String url);

        void onError(String message);
    }

    public interface JsonSupplier {
        String run() throws Exception;
    }

    public static final class RateLimitException extends IOException {
        public RateLimitException(String message) {
            super(message);
        }
    }

    public interface ItemListCallback {
        void onSuccess(List<ProfileSettings> items);

        void onError(String error);
    }

    public interface KeywordCheckCallback {
        void onKeywords(List<String> matched, String message);

        void onError(String message);
    }

    public static class DetailRecord {
        public Long expiresAt;
        public Integer maxUses;
        public String id = "";
        public String code = "";
        public String url = "";
        public int useCount = 0;
        public String createdBy = "";
    }

    public interface InviteCallback {
        void onInvite(ShareLink link);

        void onError(String message);
    }

    /**
     * Shared runner for thread actions: runs the request off the main thread, turns
     * {@code success=false} into an error string and otherwise delivers the whole reply.
     */
    public final void executeJsonRequest(String tag, JsonSupplier supplier, JsonCallback listener) {
        ioExecutor.execute(() -> {
            try {
                String responseBody = supplier.run();
                // A body that is not a JSON object throws JSONException here. That lands in the
                // generic branch below, so it is logged and reported as "network".
                JSONObject obj = new JSONObject(responseBody);
                // Only an explicit success=false counts as failure. A reply with no "success" key
                // is treated as success and delivered whole.
                if (obj.has("success") && !obj.optBoolean("success", false)) {
                    String err = obj.optString("error", "error");
                    mainHandler.post(() -> listener.onError(err));
                    return;
                }
                JSONObject data = obj;
                mainHandler.post(() -> listener.onJson(data));
            } catch (Exception e) {
                // The error strings map like this: rate limiting gives "slow_down", HTTP 401 gives
                // "signin", HTTP 404 gives "not_found", and other HTTP errors give their message
                // or "error". Any other exception is logged and gives "network".
                if (e instanceof RateLimitException) {
                    mainHandler.post(() -> listener.onError("slow_down"));
                } else if (e instanceof HttpStatusException) {
                    HttpStatusException httpError = (HttpStatusException) e;
                    // getMessage() can be null, so "error" is the fallback.
                    String err = httpError.getMessage() != null ? httpError.getMessage() : "error";
                    mainHandler.post(() -> {
                        String msg = err;
                        if (httpError.statusCode == 401) msg = "signin";
                        else if (httpError.statusCode == 404) msg = "not_found";
                        listener.onError(msg);
                    });
                } else {
                    logError(tag + " error", e);
                    mainHandler.post(() -> listener.onError("network"));
                }
            }
        });
    }

    public void checkGpxAccess(List<String> gpxIds, AccessCallback cb) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "check_access");
                payload.put("gpx_ids", new JSONArray(gpxIds));
                String raw = postJson("/my-gpx", payload, true);
                HubCopyAccess.Answer access = HubCopyAccess.parse(raw);
                // A null result means the reply could not be interpreted.
                if (access != null) {
                    mainHandler.post(() -> cb.onAccess(access));
                    return;
                }
                mainHandler.post(() -> cb.onError("Unclear check_access answer"));
            } catch (Exception e) {
                logError("Check GPX access error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void generateShareLink(String gpxId, GpxStats stats, ShareLinkCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "generate_share_link");
                payload.put("gpx_id", gpxId);
                payload.put("download_mode", stats.downloadMode);
                // Zero and negative bounds are left out of the payload. download_mode itself is
                // always sent.
                if (stats.startedAt > 0) payload.put("available_from", stats.startedAt);
                if (stats.finishedAt > 0) payload.put("link_expires", stats.finishedAt);
                // Each mode-specific limit is sent only in its own mode. For example, with
                // downloadMode true and accessExpires 500, access_expires is dropped.
                if (!stats.downloadMode && stats.accessExpires > 0)
                    payload.put("access_expires", stats.accessExpires);
                if (stats.downloadMode && stats.maxDownloadsPerUser > 0)
                    payload.put("max_downloads_per_user", stats.maxDownloadsPerUser);
                if (stats.done > 0) payload.put("max_collections", stats.done);
                String resp = postJson("/my-gpx", payload, true);
                JSONObject obj = new JSONObject(resp);
                // Unlike executeJsonRequest, a reply without "success" counts as a failure here.
                if (!obj.optBoolean("success", false)) {
                    // The error text comes from "error", then "message", then a fixed fallback.
                    String err = obj.optString("error", obj.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                String url = obj.optString("share_url", "");
                if (url.isEmpty()) {
                    mainHandler.post(() -> cb.onError("No share link was returned"));
                } else {
                    mainHandler.post(() -> cb.onShareLink(url));
                }
            } catch (Exception e) {
                logError("Generate share link error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * Fetches the metadata of a GPX, or updates it with the given fields when they are non-null.
     */
    public final void getOrUpdateGpxMetadata(String gpxId,
                                             JSONObject patchFields,
                                             CommentCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                // A null patchFields means read. Any non-null object, even an empty one, means
                // update. An empty patch therefore sends an update with only gpx_id.
                payload.put("action", patchFields == null ? "get_gpx_metadata" : "update_gpx_metadata");
                payload.put("gpx_id", gpxId);
                if (patchFields != null) {
                    Iterator<String> keys = patchFields.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Patch keys are copied after action and gpx_id. A patch key named
                        // "action" or "gpx_id" replaces those values.
                        payload.put(key, patchFields.get(key));
                    }
                }
                String resp = postJson("/my-gpx", payload, true);
                JSONObject obj = new JSONObject(resp);
                if (!obj.optBoolean("success", false)) {
                    String err = obj.optString("error", obj.optString("message", "GPX metadata request failed"));
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                String description = obj.optString("description", "");
                String link = obj.optString("link", "");
                String author = obj.optString("author", "");
                String time = obj.optString("time", "");
                mainHandler.post(() -> cb.onMetadata(description, link, author, time));
            } catch (Exception e) {
                logError("GPX metadata error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void fetchGpxList(FolderListCallback listener) {
        loadCommunityCollection(false, listener);
    }

    /**
     * Fetches the roadbooks the user has collected.
     */
    public void fetchCollectedRoadbooks(ListWithExtrasCallback listener) {
        fetchCollectedRoadbooksOn(/*useBackground*/false, listener);
    }

    public void fetchCollectedRoadbooksOn(boolean useBackground,
                                          ListWithExtrasCallback listener) {
        // The caller chooses the queue. Background work does not wait behind requests on
        // ioExecutor.
        Executor executor = useBackground ? backgroundExecutor : ioExecutor;
        executor.execute(() -> {
            try {
                String responseBody = getRequest("/roadbook?action=list_collected");
                JSONObject obj = new JSONObject(responseBody);
                if (obj.optBoolean("success", false)) {
                    JSONArray arr = obj.optJSONArray("roadbooks");
                    List items = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            // Entries that are not objects are skipped, and a missing "roadbooks"
                            // array gives an empty list. Only onSuccess is called, never
                            // onDetailedResult.
                            if (o != null) items.add(Roadbook.fromJson(o));
                        }
                    }
                    mainHandler.post(() -> listener.onSuccess(items));
                } else {
                    String err = obj.optString("error", "Failed to fetch shared roadbooks");
                    mainHandler.post(() -> listener.onError(err));
                }
            } catch (Exception e) {
                logError("listCollectedRoadbooks error", e);
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        });
    }

    public final void postGroupFiles(
            String groupId,
            JSONObject body,
            StringCallback listener) {
        ioExecutor.execute(() -> {
            try {
                String responseBody = postAuthorized("/groups/" + groupId + "/files", body);
                JSONObject obj = new JSONObject(responseBody);
                // The message falls back to "OK" when the reply has none.
                String message = obj.optString("message", "OK");
                mainHandler.post(() -> listener.onSuccess(message));
            } catch (Exception e) {
                logError("group-files action error", e);
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        });
    }

    /**
     * Generates an invite link for a group, optionally limited by expiry time and number of uses.
     */
    public void generateGroupInviteLink(String groupId,
                                        Long expiresAt,
                                        Integer maxUses,
                                        InviteCallback listener) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "generate_invite_link");
                // Null limits are left out of the payload.
                if (expiresAt != null) payload.put("expires_at", expiresAt.longValue());
                if (maxUses != null) payload.put("max_uses", maxUses.intValue());

                String resp = postAuthorized("/groups/" + groupId, payload);
                JSONObject obj = new JSONObject(resp);
                if (obj.optBoolean("success", false)) {
                    JSONObject link = obj.optJSONObject("link");
                    // A reply that reports success but has no "link" object is still an error.
                    if (link == null) {
                        mainHandler.post(() -> listener.onError("Malformed link response"));
                        return;
                    }
                    ShareLink row = parseShareLink(link);
                    mainHandler.post(() -> listener.onInvite(row));
                } else {
                    String err = obj.optString("error", obj.optString("message", "Request failed"));
                    mainHandler.post(() -> listener.onError(err));
                }
            } catch (Exception e) {
                logError("generateGroupInviteLink error", e);
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        });
    }

    /**
     * Checks for locations near the given coordinates.
     */
    public void checkLocationDuplicates(double lat, double lng,
                                        String excludeId,
                                        ItemListCallback2 listener) {
        ioExecutor.execute(() -> {
            try {
                // Locale.US keeps a decimal point whatever the device locale is, and %.6f rounds
                // to six places. For example, 48.1234567 is sent as "48.123457". A null excludeId
                // is sent as an empty exclude value.
                String path = String.format(Locale.US,
                        "/location-duplicate-check?lat=%.6f&lng=%.6f&exclude=%s",
                        lat, lng, URLEncoder.encode(excludeId == null ? "" : excludeId, "UTF-8"));
                String responseBody = getRequest(path);
                JSONObject obj = new JSONObject(responseBody);
                List<String> matches = new ArrayList<>();
                // An unsuccessful reply still ends in onItems, with an empty list rather than
                // onError.
                if (obj.optBoolean("success", false)) {
                    JSONArray arr = obj.optJSONArray("nearby");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.optJSONObject(i);
                            if (item == null) continue;
                            // distance_m is divided by 1000 before formatting. For example, 1500 m
                            // is passed as 1.5. A missing title becomes "Unknown", and a missing
                            // distance becomes 0.
                            String label = item.optString("title", "Unknown")
                                    + " (" + UnitUtils.formatDistance(item.optDouble("distance_m", 0) / 1000.0) + ")";
                            matches.add(label);
                        }
                    }
                }
                mainHandler.post(() -> listener.onSuccess(matches));
            } catch (Exception e) {
                logError("checkLocationDuplicates error", e);
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        });
    }

    /**
     * Asks the server which keywords in {@code title} and {@code description} match.
     */
    public void checkGpxKeywords(String title, String description,
                                 KeywordCheckCallback listener) {
        ioExecutor.execute(() -> {
            try {
                // Null title or description is sent as an empty parameter. Both values are
                // URL-encoded as UTF-8.
                String path = "/gpx-keyword-check?title=" + URLEncoder.encode(title == null ? "" : title, "UTF-8") +
                        "&description=" + URLEncoder.encode(description == null ? "" : description, "UTF-8");
                String responseBody = getRequest(path);
                JSONObject obj = new JSONObject(responseBody);
                List<String> matched = new ArrayList<>();
                String message = "";
                // An unsuccessful reply yields an empty match list and an empty message through
                // onKeywords, not onError.
                if (obj.optBoolean("success", false)) {
                    JSONArray arr = obj.optJSONArray("matched");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            String k = arr.optString(i, "");
                            // Empty and non-string entries are dropped.
                            if (!k.isEmpty()) matched.add(k);
                        }
                    }
                    message = obj.optString("message", "");
                }
                // The lambda needs an effectively final copy, because message is reassigned above.
                final String finalMsg = message;
                mainHandler.post(() -> listener.onKeywords(matched, finalMsg));
            } catch (Exception e) {
                logError("checkGpxKeywords error", e);
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        });
    }

    /**
     * Sends the current location to the hub. A 409 reply is reported as {@code device_conflict},
     * followed by the server's detail when there is one.
     */
    public void postLocationUpdate(String userId, double lat, double lng, float speed,
                                   boolean shareLocation, String activeGroupId, boolean help,
                                   boolean forceClaim, StringCallback listener) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("_id", userId);
                // The location is one "lat,lng" string built with Double.toString, which does not
                // depend on locale. For example, it might be "48.1,11.5".
                data.put("location", lat + "," + lng);
                data.put("speed", speed);
                data.put("share_location", shareLocation);
                // last_update comes from the device clock, in epoch milliseconds.
                data.put("last_update", System.currentTimeMillis());
                data.put("help", help);
                if (activeGroupId != null) {
                    data.put("active_group_id", activeGroupId);
                }
                data.put("device_id", getDeviceId());
                data.put("device_name", getDeviceModel());
                // force_claim is present only when true. active_group_id is omitted when it is
                // null.
                if (forceClaim) {
                    data.put("force_claim", true);
                }
                JSONObject payload = new JSONObject();
                payload.put("data", data);
                postAuthorized("/location-update", payload);
                // The listener is optional. Without one, success is silent.
                if (listener != null) {
                    mainHandler.post(() -> listener.onSuccess("Location updated"));
                }
            } catch (Exception e) {
                // Interrupted I/O, which includes socket timeouts, is handled before the 409 check
                // and returns early. During shutdown it is only logged at debug level. Otherwise
                // it is reported only when a listener was given.
                if (e instanceof InterruptedIOException) {
                    if (shuttingDown) {
                        Log.d("HubApiService", "postLocationUpdate interrupted on shutdown");
                    } else if (listener != null) {
                        logError("postLocationUpdate timed out", e);
                        mainHandler.post(() -> listener.onError(e.getMessage()));
                    }
                    return;
                }
                String message = e.getMessage();
                // A 409 becomes "device_conflict", or "device_conflict|<detail>" when the server
                // sent a detail. For example, detail "other phone" gives "device_conflict|other
                // phone". detail is never null, because the exception constructor turns null into
                // "".
                if (e instanceof HttpStatusException && ((HttpStatusException) e).statusCode == 409) {
                    String detail = ((HttpStatusException) e).detail;
                    if (detail.isEmpty()) {
                        message = "device_conflict";
                    } else {
                        message = "device_conflict|".concat(detail);
                    }
                    Log.d("HubApiService", "postLocationUpdate: device_conflict (" + message + ")");
                } else if (message != null && message.contains("device_conflict")) {
                    Log.d("HubApiService", "postLocationUpdate: device_conflict (" + message + ")");
                } else {
                    logError("postLocationUpdate error", e);
                }
                if (listener != null) {
                    String errorMessage = message;
                    mainHandler.post(() -> listener.onError(errorMessage));
                }
            }
        });
    }

    // ================= Thread comments =================

    /**
     * Edits an existing comment; the rating is sent only when above 0.
     */
    public void editThread(String commentId, String content, int rating,
                           JsonCallback listener) {
        executeJsonRequest("threadEdit", () -> {
            JSONObject payload = new JSONObject();
            payload.put("action", "edit");
            payload.put("comment_id", commentId);
            // Null content is sent as an empty string.
            payload.put("content", content == null ? "" : content);
            // A rating of 0 or less is not sent, so the stored rating is left as the server has
            // it.
            if (rating > 0) payload.put("rating", rating);
            return postJson("/threads", payload, true);
        }, listener);
    }

    /**
     * Deletes a comment.
     */
    public void deleteThread(String commentId, JsonCallback listener) {
        executeJsonRequest("threadDelete", () -> {
            JSONObject payload = new JSONObject();
            payload.put("action", "delete");
            payload.put("comment_id", commentId);
            return postJson("/threads", payload, true);
        }, listener);
    }

    /**
     * Sets or clears the caller's like on a comment.
     */
    public void likeThread(String commentId, boolean liked,
                           JsonCallback listener) {
        executeJsonRequest("threadLike", () -> {
            JSONObject payload = new JSONObject();
            payload.put("action", "like");
            payload.put("comment_id", commentId);
            payload.put("liked", liked);
            return postJson("/threads", payload, true);
        }, listener);
    }

    /**
     * Polls {@code /navigate-to} for a pending navigation target. Calls {@code onLocation} with
     * the destination, otherwise {@code onStart}. Without a token it calls {@code onStart} right away.
     */
    public void checkNavigateDestination(LocationCallback listener) {
        // With no token, no request is made. onStart is still posted, so it arrives through
        // mainHandler like every other callback.
        if (authToken == null || authToken.isEmpty()) {
            mainHandler.post(listener::onStart);
            return;
        }
        backgroundExecutor.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url(BASE_URL + "/navigate-to")
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get()
                        .build();

                OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
                TimeUnit unit = TimeUnit.SECONDS;

                // try-with-resources closes the response on every return and on exceptions.
                try (Response response = clientBuilder.connectTimeout(10L, unit).readTimeout(10L, unit)
                        .callTimeout(10000L, TimeUnit.MILLISECONDS).build().newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        mainHandler.post(listener::onStart);
                        return;
                    }
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    // A missing "success" or "data" is treated as no pending destination.
                    if (!json.optBoolean("success") || !json.has("data")) {
                        mainHandler.post(listener::onStart);
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    if (!data.optBoolean("has_destination")) {
                        mainHandler.post(listener::onStart);
                        return;
                    }
                    // getJSONObject, getString and getDouble throw when a key is missing. The
                    // catch below then turns an incomplete destination into onStart.
                    JSONObject dest = data.getJSONObject("destination");
                    String id = dest.getString("id");
                    double lat = dest.getDouble("lat");
                    double lng = dest.getDouble("lng");
                    String name = dest.optString("name", "Unknown");
                    mainHandler.post(() -> listener.onLocation(id, lat, lng, name));
                }
            } catch (Exception e) {
                // Every failure path ends in onStart, so each call produces exactly one callback.
                Log.e("HubApiService", "Navigate-to check failed: " + e.getMessage());
                mainHandler.post(listener::onStart);
            }
        });
    }

    /** DELETE on a hub path with the token; the reply body, or the HTTP error thrown. */
    public final String deleteRequest(String endpoint) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(BASE_URL + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .delete();
        if (authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        try (Response response = HubHttpClient.newBuilder().build()
                .newCall(requestBuilder.build()).execute()) {
            return parseResponse(response);
        }
    }

    /** A library attachment's content: the stored original, or the sized copy. */
    public static String attachmentUrl(String fileId, boolean original) {
        return BASE_URL + "/my-gpx?action=get_attachment&file_id=" + Uri.encode(fileId)
                + (original ? "&original=1" : "");
    }

    /** Total from a Content-Range header ("bytes start-end/total"), -1 if absent or unknown. */
    public static long parseContentRangeTotal(String header) {
        if (header == null) return -1L;
        int slash = header.lastIndexOf('/');
        if (slash < 0) return -1L;
        try {
            return Long.parseLong(header.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * GETs url and hands the open body to callback on the pool thread, with the reply's content
     * type; the callback closes the stream. Failures go to onError on the main thread.
     */
    public final void requestStream(String url, boolean background, StreamCallback callback) {
        (background ? backgroundExecutor : ioExecutor).execute(() -> {
            try {
                Request.Builder requestBuilder = new Request.Builder().url(url)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0").get();
                if (authToken != null) {
                    requestBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                Response response = HubHttpClient.newBuilder().build()
                        .newCall(requestBuilder.build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(new ResponseBodyStream(response.body()), response.header("Content-Type"));
                } else {
                    int code = response.code();
                    response.close();
                    mainHandler.post(() -> callback.onError("Download failed (" + code + ")"));
                }
            } catch (Exception e) {
                logError("requestStream error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Blocks the calling thread, and exceptions propagate to the caller. Every caller in this
     * class runs it inside an executor task.
     */
    public final String getRequest(String endpoint) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(BASE_URL + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                .get();

        // The Authorization header is added only when a token is set.
        if (authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }

        OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;

        try (Response response = clientBuilder.connectTimeout(15000L, unit).readTimeout(30000L, unit).callTimeout(20000L, unit).build()
                .newCall(requestBuilder.build()).execute()) {
            return parseResponse(response);
        }
    }
    public volatile boolean stopped = false;

    /**
     * The default methods send both onFailure and onHttpError to onError with only the message, so
     * the code is dropped unless they are overridden.
     */
    public interface DetailResultCallback {
        default void onFailure(String code, String message) {
            onError(message);
        }

        void onSuccess(String first, String second, HubUser details);

        default void onHttpError(int code, String message) {
            onError(message);
        }

        void onError(String message);
    }

    public interface FlaggedListCallback { void onSuccess(List attachments, boolean owner); void onError(String message); }

    public interface IdMessageCallback { void onSuccess(int id, String message); void onError(String message); }

    public interface PagedListCallback { void onSuccess(List posts, boolean hasMore); void onError(String message); }

    public interface FeedPostCallback { void onSuccess(SocialPost post); void onError(String message); }

    public interface ObjectCallback { void onError(String message); void onSuccess(Object result); }

    /** Receives event toggles and list updates from the service. */
    public interface HubListener {
        /**
         * Called on mainHandler, after the caller's own callback, once an event attendance toggle
         * succeeds.
         */
        void onEventToggled(String eventId, boolean active);

        void onItemsChanged(List items);
    }

    public interface StringCompletionCallback { void onSuccess(String value); void onComplete(); void onError(String message); }

    public interface ListCallback2 { void onSuccess(List items); void onError(String message); }

    public interface DrawingListCallback { void onSuccess(List<Drawing> drawings, boolean canCreate); void onError(String message); }

    /** InputStream over a response body that also closes the body when closed. */
    public static class ResponseBodyStream extends InputStream {
        public final ResponseBody response;
        public final InputStream stream;

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }

        public ResponseBodyStream(ResponseBody response) {
            this.response = response;
            this.stream = response.byteStream();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        /**
         * The stream is closed first. The response body is closed in finally, so it is released
         * even if closing the stream throws.
         */
        @Override
        public void close() throws IOException {
            try {
                stream.close();
            } finally {
                response.close();
            }
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }
    }

    /**
     * Settings of one share link as parsed by listShareLinks. A null in a nullable field means the
     * server sent null or left the key out.
     */
    public static class ProfileSettings {
        public String id = "";                 // The shareable token
        public String description = "";
        public boolean downloadMode = false;
        public Long accessExpires;      // ms epoch, or null
        public Integer maxCollections;            // null = unlimited ∞
        public Integer level; // null = unlimited
        public Long availableFrom;
        public Long endDate;
        public int collectedCount = 0;
        public Long createdAt;
        public String status = "active";
    }

    public void loadCommunityCollection(boolean useIoExecutor, FolderListCallback callback) {
        // Picks the executor so callers can keep this listing off the queue used by the other
        // background calls.
        Executor executor = useIoExecutor ? ioExecutor : backgroundExecutor;
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "community_collection");

                String resp = postJson("/my-gpx", payload, true);
                // handleFolderListing parses the response and delivers the result to the callback.
                // Only exceptions thrown here are reported through onError.
                handleFolderListResponse(resp, callback);
            } catch (Exception e) {
                logError("List community collection error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public final String uploadGpxMultipart(String path, String boundary, byte[] data, String fileName, Integer folderId) throws IOException {
        MultipartBody.Builder form = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload")
                .addFormDataPart("gpx_file", fileName, RequestBody.create(data, GPX_MEDIA_TYPE));
        // When folderId is null the folder_id part is left out.
        if (folderId != null) {
            form.addFormDataPart("folder_id", String.valueOf(folderId));
        }
        Request.Builder builder = new Request.Builder()
                .url("https://app.backend.example/api/ios" + path)
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .post(form.build());
        if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Connect 15 s, read and write 60 s each, and the whole call is capped at 180 s, so a slow
        // upload is cut off at three minutes even while bytes keep flowing. The response is closed
        // by try-with-resources after parseResponse returns.
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
            return parseResponse(res);
        }
    }

    public void listThreads(String targetType, String targetId, String before, String sort, int limit, JsonCallback callback) {
        StringBuilder builder = new StringBuilder("/threads?action=list&type=");
        builder.append(urlEncode(targetType));
        builder.append("&id=");
        builder.append(urlEncode(targetId));
        builder.append("&sort=");
        // Anything other than exactly "oldest", including null, is sent as "newest".
        builder.append(!"oldest".equals(sort) ? "newest" : "oldest");
        builder.append("&limit=");
        // Clamped to 1..50, e.g. 0 becomes 1 and 200 becomes 50.
        builder.append(Math.max(1, Math.min(50, limit)));
        // A null or empty cursor leaves out the before parameter, which requests the first page.
        if (before != null && !before.isEmpty()) {
            builder.append("&before=");
            builder.append(urlEncode(before));
        }
        executeJsonRequest("threadList", () -> getRequest(builder.toString()), callback);
    }

    /**
     * Fetch the geo PDF maps manifest. Returns the parsed JSON or throws.
     */
    public JSONObject fetchGeopdfMaps() throws IOException {
        Request.Builder b = new Request.Builder()
                .url(getGeoPdfMapsUrl())
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .get();
        if (authToken != null) b.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // callTimeout (20 s) is shorter than readTimeout (30 s), so the whole call ends at 20 s
        // and the read limit never takes effect on its own.
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(30000L, unit).callTimeout(20000L, unit).build().newCall(b.build()).execute()) {
            ResponseBody responseBody = res.body();
            // The body is read before the status check so the response is fully consumed inside
            // the try block; a missing body counts as an empty string.
            String body = responseBody != null ? responseBody.string() : "";
            if (!res.isSuccessful()) throw new IOException("geopdf-maps " + res.message());
            try { return new JSONObject(body); }
            catch (JSONException e) { throw new IOException("geopdf-maps: not JSON"); }
        }
    }

    public final String uploadGpxImage(String path, String boundary, String gpxId, byte[] data, String fileName, String mimeType, int slot) throws IOException {
        // A null mimeType defaults to image/jpeg, and a null fileName to photo.jpg.
        MediaType mediaType = MediaType.parse(mimeType == null ? "image/jpeg" : mimeType);
        MultipartBody body = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_gpx_image")
                .addFormDataPart("gpx_id", gpxId)
                .addFormDataPart("slot", String.valueOf(slot))
                .addFormDataPart("is_primary", slot == 1 ? "1" : "0")
                .addFormDataPart("image", fileName == null ? "photo.jpg" : fileName, RequestBody.create(data, mediaType))
                .build();
        Request.Builder builder = new Request.Builder()
                .url("https://app.backend.example/api/ios" + path)
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
            return parseResponse(res);
        }
    }

    public void toggleEventAttendance(String postId, BoolIntCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle");
                body.put("event_id", postId);

                String resp = postJson("/event-attendance", body, true);
                JSONObject json = new JSONObject(resp);
                // A missing "attending" or "count" key reads as false or 0 and is still reported
                // as success.
                boolean active = json.optBoolean("attending", false);
                int count = json.optInt("count", 0);

                mainHandler.post(() -> {
                    callback.onSuccess(active, count);
                    // The volatile listener is read once into a local, so a removeListener call
                    // between the null check and the call cannot cause a null dereference. The
                    // caller's callback runs before the listener is notified.
                    HubListener current = listener;
                    if (current != null) current.onEventToggled(postId, active);
                });
            } catch (Exception e) {
                logError("toggleEventAttendance error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void removeListener(HubListener hubListener) {
        // The listener is only cleared when it is the same instance, so an old listener
        // unregistering cannot drop a newer one.
        if (listener == hubListener) {
            listener = null;
        }
    }

    public void getCatalogueRoadbook(String id, ObjectCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject entry = new JSONObject(getRequest("/roadbook-catalogue/" + URLEncoder.encode(id, "UTF-8")))
                        .optJSONObject("entry");
                // A response without an "entry" object goes to onError("No data") rather than
                // onSuccess.
                if (entry == null) {
                    mainHandler.post(() -> callback.onError("No data"));
                    return;
                }
                Roadbook roadbook = Roadbook.fromJson(entry);
                mainHandler.post(() -> callback.onSuccess(roadbook));
            } catch (Exception e) {
                logError("getCatalogueRoadbook error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listGpxAttachments(String targetType, String targetId, FlaggedListCallback cb) {
        backgroundExecutor.execute(() -> {
            try {
                String url = "/my-gpx?action=list_attachments"
                        + "&target_type=" + URLEncoder.encode(targetType, "UTF-8")
                        + "&target_id=" + URLEncoder.encode(targetId, "UTF-8");
                String resp = getRequest(url);
                JSONObject json = new JSONObject(resp);
                if (!json.optBoolean("success", false)) {
                    // The error text falls back from "error" to "message" to "Request failed".
                    String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                List list = Attachment.parseList(json.optJSONArray("attachments"));
                boolean owner = json.optBoolean("owner", false);
                mainHandler.post(() -> cb.onSuccess(list, owner));
            } catch (Exception e) {
                logError("listGpxAttachments error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public final String replaceGpxFile(String path, String boundary, byte[] data, String fileName, String gpxId) throws IOException {
        MultipartBody body = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("action", "replace_file")
                .addFormDataPart("gpx_id", gpxId)
                .addFormDataPart("gpx_file", fileName, RequestBody.create(data, GPX_MEDIA_TYPE))
                .build();
        Request.Builder builder = new Request.Builder()
                .url("https://app.backend.example/api/ios" + path)
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
            return parseResponse(res);
        }
    }

    public void toggleGpxCollection(String postId, BoolIntResultCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle");
                body.put("gpx_id", postId);

                String resp = postJson("/gpx-collection", body, true);
                JSONObject json = new JSONObject(resp);
                boolean active = json.optBoolean("in_collection", false);
                int count = json.optInt("count", 0);

                // A missing "in_collection" or "count" key reads as false or 0. No HubListener is
                // notified for this toggle.
                mainHandler.post(() -> callback.onResult(active, count));
            } catch (Exception e) {
                logError("toggleGpxCollection error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getCatalogueRoadbooks(int page, int perPage, String continent, String country, String sort, String query,
                                      Double lat, Double lon, ListFlagCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                StringBuilder builder = new StringBuilder("/roadbook-catalogue?page=");
                builder.append(page);
                builder.append("&per_page=");
                // A perPage of zero or less becomes 20. The page value is sent exactly as given.
                builder.append(perPage <= 0 ? 20 : perPage);
                // The query is trimmed, and a blank query leaves out the q parameter.
                if (query != null && !query.trim().isEmpty()) {
                    builder.append("&q=");
                    builder.append(URLEncoder.encode(query.trim(), "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    builder.append("&continent=");
                    builder.append(URLEncoder.encode(continent, "UTF-8"));
                }
                if (country != null && !country.isEmpty()) {
                    builder.append("&country=");
                    builder.append(URLEncoder.encode(country, "UTF-8"));
                }
                if (sort != null && !sort.isEmpty()) {
                    builder.append("&sort=");
                    builder.append(URLEncoder.encode(sort, "UTF-8"));
                }
                // Coordinates are sent only when both are present. Locale.US keeps a dot as the
                // decimal separator whatever the device locale is, and %.4f rounds, e.g. 48.13749
                // is sent as "48.1375".
                if (lat != null && lon != null) {
                    builder.append("&lat=");
                    Locale locale = Locale.US;
                    builder.append(String.format(locale, "%.4f", lat));
                    builder.append("&lon=");
                    builder.append(String.format(locale, "%.4f", lon));
                }
                JSONObject json = new JSONObject(getRequest(builder.toString()));
                JSONArray items = json.optJSONArray("items");
                List list = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Array entries that are not objects are skipped, so the list can be
                        // shorter than the array.
                        if (item != null) {
                            list.add(Roadbook.fromJson(item));
                        }
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(list, hasMore));
            } catch (Exception e) {
                logError("getCatalogueRoadbooks error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listShareLinks(String gpxId, ItemListCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_share_links");
                body.put("gpx_id", gpxId);

                String resp = postJson("/my-gpx", body, true);
                JSONObject json = new JSONObject(resp);

                if (json.optBoolean("success", false)) {
                    List list = new ArrayList<>();
                    JSONArray links = json.optJSONArray("links");
                    if (links != null) {
                        for (int i = 0; i < links.length(); i++) {

                            JSONObject jsonObject = links.optJSONObject(i);
                            if (jsonObject == null) continue;
                            ProfileSettings settings = new ProfileSettings();
                            settings.id = jsonObject.optString("token", "");
                            // share_url is stored in description, link_expires in endDate and
                            // max_downloads_per_user in level. Code that reads ProfileSettings
                            // depends on this mapping.
                            settings.description = jsonObject.optString("share_url", "");
                            settings.downloadMode = jsonObject.optBoolean("download_mode", false);
                            // isNull is true for both a missing key and an explicit JSON null, so
                            // either one maps to null instead of the 0 that optLong would return.
                            settings.availableFrom = jsonObject.isNull("available_from") ? null : Long.valueOf(jsonObject.optLong("available_from"));
                            settings.endDate = jsonObject.isNull("link_expires") ? null : Long.valueOf(jsonObject.optLong("link_expires"));
                            settings.accessExpires = jsonObject.isNull("access_expires") ? null : Long.valueOf(jsonObject.optLong("access_expires"));
                            settings.maxCollections = jsonObject.isNull("max_collections") ? null : Integer.valueOf(jsonObject.optInt("max_collections"));
                            settings.level = jsonObject.isNull("max_downloads_per_user") ? null : Integer.valueOf(jsonObject.optInt("max_downloads_per_user"));
                            settings.collectedCount = jsonObject.optInt("collected_count", 0);
                            settings.createdAt = jsonObject.isNull("created_at") ? null : Long.valueOf(jsonObject.optLong("created_at"));
                            settings.status = jsonObject.optString("status", "active");
                            list.add(settings);
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(list));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }

            } catch (Exception e) {
                logError("List share links error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void postShareLocationStopped(String userId, String groupId) {
        // With a null or empty userId nothing is sent. There is no callback, so a failure is only
        // logged.
        if (userId != null && !userId.isEmpty()) {
            ioExecutor.execute(() -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("_id", userId);
                    data.put("share_location", false);
                    data.put("last_update", System.currentTimeMillis());
                    // active_group_id is only included when a group id is given.
                    if (groupId != null) {
                        data.put("active_group_id", groupId);
                    }
                    data.put("device_id", getDeviceId());
                    data.put("device_name", getDeviceModel());
                    JSONObject body = new JSONObject();
                    body.put("data", data);
                    postAuthorized("/location-update", body);
                } catch (Exception e) {
                    // An interrupted write during shutdown is logged at debug level instead of as
                    // an error.
                    if (e instanceof InterruptedIOException) {
                        Log.d("HubApiService", "postShareLocationStopped interrupted on shutdown");
                    } else {
                        logError("postShareLocationStopped error", e);
                    }
                }
            });
        }
    }

    public void toggleGroupEventAttendance(String groupId, int eventId, StringCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle_attendance");
                body.put("event_id", eventId);
                String resp = postAuthorized("/groups/" + groupId, body);
                // A response without "message" is reported as "Attendance updated".
                String message = new JSONObject(resp).optString("message", "Attendance updated");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logError("toggleGroupEventAttendance error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void createFeedPost(String content, List imageData, String mimeType,
                               FeedPostCallback callback) {
        // The image list is limited on the calling thread, before the background task starts.
        List imgs = limitImages(imageData);
        backgroundExecutor.execute(() -> {
            try {
                String resp;
                // When no images remain after limiting, the post is sent as plain JSON rather than
                // multipart.
                if (!imgs.isEmpty()) {
                    // Photo post — multipart upload
                    MediaType mt = MediaType.parse(mimeType != null ? mimeType : "image/jpeg");
                    MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("content", content != null ? content : "");
                    // Every image uses the same media type and is named photo1.jpg, photo2.jpg and
                    // so on, whatever the real format is.
                    for (int i = 0; i < imgs.size(); i++) {
                        mb.addFormDataPart("images[]", "photo" + (i + 1) + ".jpg",
                                RequestBody.create((byte[]) imgs.get(i), mt));
                    }
                    MultipartBody multipartBody = mb.build();
                    Request.Builder builder = new Request.Builder()
                            .url("https://app.backend.example/api/ios/feed/create")
                            .header("Accept", "application/json")
                            .header("User-Agent", "DMD-HUB-Android/1.0")
                            .post(multipartBody);
                    if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
                    OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
                        resp = parseResponse(res);
                    }
                } else {
                    // Text-only post
                    JSONObject body = new JSONObject();
                    body.put("content", content != null ? content : "");
                    resp = postJson("/feed/create", body, true);
                }
                JSONObject json = new JSONObject(resp);
                JSONObject postJson = json.optJSONObject("post");
                // Success requires both success=true and a "post" object. Otherwise the error
                // falls back from "error" to "message" to an empty string.
                if (json.optBoolean("success", false) && postJson != null) {
                    SocialPost post = SocialPost.fromJson(postJson);
                    mainHandler.post(() -> callback.onSuccess(post));
                } else {
                    String error = json.optString("error", json.optString("message", ""));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("createFeedPost error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getCommunityCollectionCount(IntCallback callback) {
        backgroundExecutor.execute(() -> {
            String serverError = "Unknown error";
            boolean serverFailed = false;

            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "community_collection_count");

                String resp = postJson("/my-gpx", payload, true);
                JSONObject json = new JSONObject(resp);

                // On success the task returns early, so only the failure paths reach the onError
                // post below.
                if (json.optBoolean("success", false)) {
                    int count = json.optInt("count", 0);
                    mainHandler.post(() -> callback.onSuccess(count));
                    return;
                }

                serverError = json.optString("error", serverError);
                serverFailed = true;
            } catch (Exception e) {
                logError("Community collection count error", e);
                // The exception message can be null, so onError may receive null here.
                serverError = e.getMessage();
                serverFailed = true;
            }

            // serverFailed is true on every path that gets here. The flag only guards the single
            // onError post.
            if (serverFailed) {
                final String errorMessage = serverError;
                mainHandler.post(() -> callback.onError(errorMessage));
            }
        });
    }

    public void listGroupDrawings(String groupId, DrawingListCallback callback) {
        // Runs on ioExecutor rather than backgroundExecutor.
        ioExecutor.execute(() -> {
            try {
                String resp = getRequest("/groups/" + groupId + "/drawings");
                JSONObject json = new JSONObject(resp);
                List drawings = Drawing.listFromJson(json.optJSONArray("drawings"));
                boolean canCreate = json.optBoolean("can_create", false);
                mainHandler.post(() -> callback.onSuccess(drawings, canCreate));
            } catch (Exception e) {
                logError("listGroupDrawings error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface ToggleCountCallback {
        void onResult(boolean enabled, int count);
        void onError(String error);
    }

    public interface ListResultCallback {
        void onResult(List items);

        /**
         * The default drops the extra list and forwards only items to onResult.
         */
        default void onResultPair(List items, List extra) {
            onResult(items);
        }

        void onError(String error);
    }

    public interface StringResultCallback {
        void onSuccess(String result);
        void onFailure(String error, int statusCode, boolean flag);
    }

    public interface LikeCallback {
        void onResult(boolean liked, int likeCount);
        void onError(String error);
    }

    public interface GpxListingCallback {
        void onResult(List files, List folders, List breadcrumbs);
        void onError(String error);
    }

    public interface GroupEventCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Event event);
        void onError(String error);
    }

    /**
     * Only an HttpStatusException whose body was JSON reaches onHttpError with the status. Every
     * other failure, including RateLimitException and non-JSON error bodies, goes to onError. Both
     * paths run on the main thread.
     */
    public final void reportError(UploadCallback callback, Exception exception) {
        if (exception instanceof HttpStatusException) {
            HttpStatusException httpException = (HttpStatusException) exception;
            if (httpException.retryable) {
                int statusCode = httpException.statusCode;
                mainHandler.post(() -> callback.onHttpError(statusCode, exception.getMessage()));
                return;
            }
        }
        mainHandler.post(() -> callback.onError(exception.getMessage()));
    }

    public void toggleLikePost(String postId, LikeCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("post_id", postId);
                String response = postJson("/feed/like", body, true);
                JSONObject json = new JSONObject(response);
                boolean liked = json.optBoolean("liked", false);
                // A reply missing either field is read as not liked with a count of 0, not as an
                // error.
                int likeCount = json.optInt("like_count", 0);
                mainHandler.post(() -> cb.onResult(liked, likeCount));
            } catch (Exception e) {
                logError("toggleLikePost error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void createFolder(String name, Integer parentId, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_folder");
                body.put("name", name);
                if (parentId != null) body.put("parent_id", parentId);
                String response = postJson("/my-gpx", body, true);
                handleMessageResponse(response, cb);
            } catch (Exception e) {
                logError("Create folder error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public final String getDeviceId() {
        try {
            return Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // Any failure to read the setting yields the fixed string "unknown", so callers get a
            // value instead of an exception.
            return "unknown";
        }
    }

    public void listGroupFiles(String groupId, Integer folderId, GpxListingCallback cb) {
        final String gid = groupId;
        final Integer fid = folderId;
        ioExecutor.execute(() -> {
            try {
                String path = "/groups/" + gid + "/files?action=list";
                if (fid != null) path += "&folder_id=" + fid;
                String response = getRequest(path);
                JSONObject json = new JSONObject(response);
                List files = GroupFile.listFromJson(json.optJSONArray("files"));
                List folders = GroupFolder.listFromJson(json.optJSONArray("folders"));
                List breadcrumbs = HubGpxBreadcrumb.listFromJson(json.optJSONArray("breadcrumbs"));
                mainHandler.post(() -> cb.onResult(files, folders, breadcrumbs));
            } catch (Exception e) {
                logError("listGroupFiles error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public interface InvitePreviewCallback {
        void onResult(InviteInfo info);
        void onError(String error);
    }

    public void previewGroupInviteLink(String token, InvitePreviewCallback cb) {
        final String tok = token;
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "preview_invite_link");
                body.put("token", tok);
                String response = postAuthorized("/groups", body);
                JSONObject json = new JSONObject(response);
                // A 2xx reply with "success" false or missing is reported as an error, using
                // "error", then "message", then the fixed text.
                if (!json.optBoolean("success", false)) {
                    String err = json.optString("error", json.optString("message", "Invite unavailable"));
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                JSONObject invite = json.optJSONObject("invite");
                if (invite == null) {
                    mainHandler.post(() -> cb.onError("Malformed invite response"));
                    return;
                }
                InviteInfo info = new InviteInfo();
                info.token = invite.optString("token", tok);
                info.groupId = invite.optString("group_id", "");
                info.groupName = invite.optString("group_name", "");
                info.groupImageUrl = invite.optString("group_image_url", "");
                info.description = invite.optString("description", "");
                info.memberCount = invite.optInt("member_count", 0);
                info.alreadyMember = invite.optBoolean("already_member", false);
                // isNull is true both for a JSON null and for a missing key, so either case leaves
                // expiresAt null instead of 0. maxUses works the same way. This keeps "no limit"
                // distinct from a real 0.
                info.expiresAt = invite.isNull("expires_at") ? null : invite.optLong("expires_at");
                info.maxUses = invite.isNull("max_uses") ? null : invite.optInt("max_uses");
                info.useCount = invite.optInt("use_count", 0);
                mainHandler.post(() -> cb.onResult(info));
            } catch (Exception e) {
                logError("previewGroupInviteLink error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public static class InviteInfo {
        public String token = "";
        public String groupId = "";
        public String groupName = "";
        public String groupImageUrl = "";
        public String description = "";
        public int memberCount = 0;
        public boolean alreadyMember = false;
        public Long expiresAt;
        public Integer maxUses;
        public int useCount = 0;
    }

    public interface BooleanCallback {
        void onSuccess(boolean value);
        void onError(String error);
    }

    public void toggleLocationFavorite(String locationId, boolean remove, BooleanCallback cb) {
        final String lid = locationId;
        final boolean rmv = remove;
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", rmv ? "remove" : "add");
                body.put("location_id", lid);
                String response = postJson("/favorite-locations", body, true);
                JSONObject json = new JSONObject(response);
                // When the server omits "in_favorites", the requested state is assumed: true after
                // add and false after remove.
                boolean inFav = json.optBoolean("in_favorites", !rmv);
                mainHandler.post(() -> cb.onSuccess(inFav));
            } catch (Exception e) {
                logError("toggleLocationFavorite error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void createFolderWithId(String name, Integer parentId, IdMessageCallback cb) {
        final String FolderName = name;
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_folder");
                body.put("name", FolderName);
                if (parentId != null) body.put("parent_id", parentId);
                String response = postJson("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONObject folder = json.optJSONObject("folder");
                    int id = -1;
                    String nm = FolderName;
                    if (folder != null) {
                        id = folder.optInt("id", -1);
                        // The server's name wins. If there is no "folder" object, the name the
                        // caller asked for is reported back.
                        nm = folder.optString("name", FolderName);
                    }
                    // The id comes from "folder.id", then from the top-level "folder_id", and
                    // otherwise stays -1. Callers must treat -1 as an unknown id even though
                    // onSuccess was called.
                    if (id == -1) id = json.optInt("folder_id", -1);
                    final int finalId = id;
                    final String finalNm = nm;
                    mainHandler.post(() -> cb.onSuccess(finalId, finalNm));
                } else {
                    String err = json.optString("error", json.optString("message", "Create folder failed"));
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logError("Create folder with ID error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public final String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public interface InviteLinkListCallback {
        void onResult(List<ShareLink> links);
        void onError(String error);
    }

    public void listGroupInviteLinks(String groupId, InviteLinkListCallback cb) {
        final String gid = groupId;
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_invite_links");
                String response = postAuthorized("/groups/" + gid, body);
                JSONObject json = new JSONObject(response);
                // As in previewGroupInviteLink, a missing "success" counts as failure. Link
                // entries that are not objects are skipped.
                if (!json.optBoolean("success", false)) {
                    String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                List<ShareLink> links = new ArrayList<>();
                JSONArray arr = json.optJSONArray("links");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject linkObj = arr.optJSONObject(i);
                        if (linkObj != null) {
                            links.add(parseShareLink(linkObj));
                        }
                    }
                }
                mainHandler.post(() -> cb.onResult(links));
            } catch (Exception e) {
                logError("listGroupInviteLinks error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void toggleLocationShowOnMap(String locationId, boolean show, StringCallback cb) {
        final String lid = locationId;
        final boolean visible = show;
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle_show_on_map");
                body.put("location_id", lid);
                body.put("show_on_map", visible);
                String response = postJson("/my-locations", body, true);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    mainHandler.post(() -> cb.onSuccess("show_on_map updated"));
                } else {
                    String err = json.optString("error", "toggle_show_on_map failed");
                    mainHandler.post(() -> cb.onError(err));
                }
            } catch (Exception e) {
                logError("toggleLocationShowOnMap error", e);
                // getMessage can be null, for example for some runtime exceptions. "unknown" keeps
                // the callback from receiving null.
                mainHandler.post(() -> cb.onError(e.getMessage() != null ? e.getMessage() : "unknown"));
            }
        });
    }

    public void createGroup(String name, String description, String imageUrl, GroupCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_group");
                body.put("name", name);
                if (description != null) body.put("description", description);
                if (imageUrl != null) body.put("image_url", imageUrl);
                String response = postAuthorized("/groups", body);
                JSONObject json = new JSONObject(response);
                JSONObject group = json.optJSONObject("group");
                // A response without a "group" object still counts as success and yields an empty
                // GroupInfo. Callers cannot tell that case apart from a real group through this
                // callback.
                GroupInfo info = group != null ? GroupInfo.fromJson(group) : new GroupInfo();
                mainHandler.post(() -> cb.onResult(info));
            } catch (Exception e) {
                logError("createGroup error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void getEventAttendanceStatus(String eventId, BoolIntCallback cb) {
        ioExecutor.execute(() -> {
            try {
                // The id is URL-encoded because it is placed in the query string.
                String encoded = URLEncoder.encode(eventId, "UTF-8");
                String response = getRequest("/event-attendance?action=status&event_id=" + encoded);
                JSONObject json = new JSONObject(response);
                boolean going = json.optBoolean("attending", false);
                int count = json.optInt("count", 0);
                mainHandler.post(() -> cb.onSuccess(going, count));
            } catch (Exception e) {
                logError("getEventAttendanceStatus error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void listGpxFiles(Integer folderId, String search, FolderListCallback callback) {
        // This always uses ioExecutor. Only direct calls to fetchGpxList can choose the background
        // executor.
        fetchGpxList(folderId, search, null, false, callback);
    }

    public void appendDeviceInfo(JSONObject body) throws JSONException {
        putDeviceInfo(appContext, body);
    }

    public void setFlag(String locationId, boolean show, StringCallback callback) {
        toggleShowOnMap(ioExecutor, locationId, show, callback);
    }

    public void createGroupEvent(String groupId, String title, String description, String date, String linkUrl, GroupEventCallback cb) {
        final String gid = groupId;
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "create_event");
                body.put("title", title);
                if (description != null) body.put("description", description);
                body.put("date", date);
                if (linkUrl != null) body.put("link_url", linkUrl);
                String response = postAuthorized("/groups/" + gid, body);
                JSONObject json = new JSONObject(response);
                JSONObject event = json.optJSONObject("event");
                // As in createGroup, a missing "event" object gives an empty Event through
                // onSuccess, not an error.
                com.renvaren.dmdplayground.hub.groups.Event eventInfo = event != null ? com.renvaren.dmdplayground.hub.groups.Event.fromJson(event) : new com.renvaren.dmdplayground.hub.groups.Event();
                mainHandler.post(() -> cb.onSuccess(eventInfo));
            } catch (Exception e) {
                logError("createGroupEvent error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void getEventDay(EventListCallback cb) {
        // This runs on backgroundExecutor rather than ioExecutor, like the other background
        // variants.
        backgroundExecutor.execute(() -> {
            try {
                // t0 and t1 bracket only the request, so the round trip passed to TrustedClock
                // does not include JSON parsing of the events.
                long t0 = SystemClock.elapsedRealtime();
                JSONObject json = new JSONObject(getRequest("/event-day?pdf=1"));
                long t1 = SystemClock.elapsedRealtime();
                // The clock is calibrated only after the success check, so a failed response never
                // feeds its time into TrustedClock. A missing "server_time_ms" is passed on as 0.
                if (!json.optBoolean("success", false)) {
                    String err = json.optString("error", "Failed to load events");
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                // Calibrate the clock from the server time and this request's round trip.
                TrustedClock.onServerTime(
                        json.optLong("server_time_ms", 0), t0, t1);
                JSONArray arr = json.optJSONArray("events");
                List events = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        // Array entries that are not objects are skipped, so the list can be
                        // shorter than the "events" array.
                        if (obj != null) events.add(com.renvaren.dmdplayground.hub.eventday.EventDayEvent.fromJson(obj));
                    }
                }
                mainHandler.post(() -> cb.onResult(events));
            } catch (Exception e) {
                logError("getEventDay error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void listGpxFilesWithFilters(Integer folderId, String search, Map<String, String> filters, FolderListCallback callback) {
        fetchGpxList(folderId, search, filters, false, callback);
    }

    public final String parseResponse(Response response) {
        try {
            String bodyStr = "";
            int code = response.code();
            ResponseBody body = response.body();
            if (body != null) {
                // The body can be read only once, so it is kept here and used both for logging and
                // for error parsing.
                bodyStr = body.string();
            }
            // At VERBOSE level every body is logged in full. Otherwise only error responses are
            // logged, with their length, so successful payloads stay out of the log.
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Response [" + code + "]: " + bodyStr);
            } else if (code >= 400) {
                Log.w(TAG, "Response [" + code + "] (" + bodyStr.length() + " bytes): " + bodyStr);
            }

            // This is checked before the general 400-and-above branch, so a 429 always becomes
            // RateLimitException with the localized message. It never becomes HttpStatusException,
            // and onHttpError never sees it.
            if (code == 429) {
                throw new RateLimitException(appContext.getString(ResourceIds2.error_rate_limited));
            }

            if (code >= 400) {
                String msg = "Request failed (" + code + ")";
                boolean parsed = false;
                String errorCode = "";
                String errorDetail = "";
                String activeDeviceName = "";
                try {
                    JSONObject errorJson = new JSONObject(bodyStr);
                    // This is set only after the body parses as a JSON object. For an HTML or
                    // empty error body it stays false, and reportError then sends the error to
                    // onError instead of onHttpError.
                    parsed = true;
                    // The message is taken from "error", then "message", then the generic text.
                    // For example, a 503 with body {"message":"down"} gives "down", and a 503 with
                    // body "<html>" gives "Request failed (503)".
                    msg = errorJson.optString("error", errorJson.optString("message", msg));
                    errorCode = errorJson.optString("error_code", "");
                    errorDetail = errorJson.optString("challenge", "");
                    activeDeviceName = errorJson.optString("active_device_name", "");
                    // The device name is packed into the message after a '|' so that callers that
                    // see only the string can still show it. For example, with
                    // "error":"device_conflict" and "active_device_name":"Tab" the message is
                    // "device_conflict|Tab". Without a name the message stays "device_conflict".
                    if ("device_conflict".equals(msg) && !activeDeviceName.isEmpty()) {
                        msg = "device_conflict|" + activeDeviceName;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "Non-JSON error body for status " + code);
                }
                throw new HttpStatusException(code, msg, activeDeviceName, parsed, errorCode, errorDetail);
            }
            return bodyStr;
        } catch (Throwable thrown) {
            // Any exception from the block leaves here unchanged, including the checked
            // HttpStatusException and RateLimitException, though this method declares none. The
            // signature of sneakyThrow allows that, and the throw keyword lets the compiler treat
            // this path as ending. Callers catching Exception therefore see the original type,
            // which reportError relies on.
            throw sneakyThrow(thrown);
        }
    }

    /** Throws t unchanged; T is inferred unchecked, so callers need not declare it. */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public interface UploadCallback {
        void onSuccess(String result, long fileSize);
        void onError(String error);
        default void onHttpError(int statusCode, String message) { onError(message); }
    }

    /**
     * This matches setFlag except that the request runs on backgroundExecutor instead of
     * ioExecutor.
     */
    public void setFlagInBackground(String locationId, boolean show, StringCallback callback) {
        toggleShowOnMap(backgroundExecutor, locationId, show, callback);
    }

    public void createGroupFolder(String groupId, String name, Integer parentId, StringCallback cb) {
        // The body is built on the caller's thread, and the request itself is started by
        // postGroupFiles. A JSONException here is still reported on the main thread, so the
        // callback never runs synchronously.
        try {
            final String gid = groupId;
            JSONObject body = new JSONObject();
            body.put("action", "create_folder");
            body.put("name", name);
            if (parentId != null) body.put("parent_id", parentId);
            postGroupFiles(gid, body, cb);
        } catch (JSONException e) {
            mainHandler.post(() -> cb.onError(e.getMessage()));
        }
    }

    public void getEventDetail(String eventId, EventDetailCallback cb) {
        ioExecutor.execute(() -> {
            try {
                String response = getRequest("/events/" + eventId);
                JSONObject json = new JSONObject(response);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    mainHandler.post(() -> cb.onSuccess(com.renvaren.dmdplayground.hub.social.Event.fromJson(data)));
                } else {
                    mainHandler.post(() -> cb.onError("No event data"));
                }
            } catch (Exception e) {
                logError("getEventDetail error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void fetchGpxList(Integer folderId, String search, Map<String, String> filters, boolean useBackground, FolderListCallback callback) {
        (useBackground ? backgroundExecutor : ioExecutor).execute(() -> {
            try {
                StringBuilder url = new StringBuilder("/my-gpx");
                // The first query parameter gets '?' and every later one gets '&'. For example,
                // folderId 7 with search "a b" gives "/my-gpx?folder_id=7&search=a+b".
                String separator = "?";
                if (folderId != null) {
                    url.append(separator).append("folder_id=").append(folderId);
                    separator = "&";
                }
                // An empty search string is treated like null and adds no parameter.
                if (search != null && !search.isEmpty()) {
                    url.append(separator).append("search=").append(URLEncoder.encode(search, "UTF-8"));
                    separator = "&";
                }
                if (filters != null) {
                    for (Map.Entry<String, String> entry : filters.entrySet()) {
                        // Null or empty filter values are left out entirely instead of being sent
                        // as "key=". Parameters appear in the map's iteration order.
                        if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                            url.append(separator).append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            separator = "&";
                        }
                    }
                }
                String response = getRequest(url.toString());
                handleFolderListResponse(response, callback);
            } catch (Exception e) {
                logError("List GPX error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * The defaults match the fallbacks used in listNearbyInvitees, so a missing JSON field and a
     * fresh instance look the same.
     */
    public static class NearbyInvitee {
        public String userId = "";
        public String name = "";
        public String avatarUrl = "";
        public int distanceM = 0;
    }

    public interface GroupEventsCallback {
        void onSuccess(List<GroupMember> members, String activeGpxUrl,
                       boolean activeGpxChecked, List<String> activeGpx);

        void onError(String error);

        void onFailure(int httpStatus, boolean retryable, String message);
    }

    public interface JsonArrayCallback {
        void onSuccess(JSONArray likers);

        void onError(String error);
    }

    public interface NearbyCallback {
        void onSuccess(List<NearbyInvitee> invitees);

        void onError(String error);
    }

    public interface ControlCallback {
        void onSuccess(String locationId);

        void onError(String error);

        void onCancel();
    }

    public String getEncodedDeviceName() {
        return DisplayTextCleaner.normalize(getDeviceModel());
    }

    /**
     * Results and errors are always delivered through mainHandler. A perPage of 0 or less becomes
     * 10. For example, page=2 and perPage=0 give "/events?page=2", then the search part, then
     * "&per_page=10". A null or empty country or continent is left out of the URL. An entry in
     * "items" that is not an object throws through getJSONObject, which fails the whole page.
     */
    public void getEvents(final int page, final int perPage, final String country,
                          final String continent, final String search, final EventListCallback callback) {
        ioExecutor.execute(() -> {
            try {
                StringBuilder endpoint = new StringBuilder("/events?page=").append(page)
                        .append(searchParam(search))
                        .append("&per_page=")
                        .append(perPage > 0 ? perPage : 10);
                if (country != null && !country.isEmpty()) {
                    endpoint.append("&country=").append(java.net.URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    endpoint.append("&continent=").append(java.net.URLEncoder.encode(continent, "UTF-8"));
                }
                String response = getRequest(endpoint.toString());
                JSONObject json = new JSONObject(response);
                JSONArray arr = json.optJSONArray("items");
                List<com.renvaren.dmdplayground.hub.social.Event> events = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        events.add(com.renvaren.dmdplayground.hub.social.Event.fromJson(arr.getJSONObject(i)));
                    }
                }
                // An absent "has_more" means there are no further pages.
                final boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(events, hasMore));
            } catch (Exception e) {
                logError("getEvents error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getFeedPost(final String postId, final FeedPostCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String endpoint = "/feed/get?post_id=" + java.net.URLEncoder.encode(postId, "UTF-8");
                String response = getRequest(endpoint);
                JSONObject json = new JSONObject(response);
                JSONObject postJson = json.optJSONObject("post");
                // When the reply has no "post" object, onError receives the server's "error" text.
                // This can be an empty string.
                if (postJson == null) {
                    mainHandler.post(() -> callback.onError(json.optString("error", "")));
                    return;
                }
                final SocialPost post = SocialPost.fromJson(postJson);
                mainHandler.post(() -> callback.onSuccess(post));
            } catch (Exception e) {
                logError("getFeedPost error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteFeedPost(final String postId, final StringCallback callback) {
        postFormAction("/feed/delete", "deleteFeedPost", callback, "post_id", postId);
    }

    public void getFeedPostLikers(final String postId, final JsonArrayCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String endpoint = "/feed/likers?post_id=" + java.net.URLEncoder.encode(postId, "UTF-8");
                String response = getRequest(endpoint);
                JSONObject json = new JSONObject(response);
                JSONArray likers = json.optJSONArray("likers");
                // The callback never receives null; a missing "likers" field becomes an empty
                // array.
                final JSONArray resultArray = likers != null ? likers : new JSONArray();
                mainHandler.post(() -> callback.onSuccess(resultArray));
            } catch (Exception e) {
                logError("getFeedPostLikers error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listEvents(final int page, final int perPage,
                           final String country, final String continent,
                           final EventListCallback callback) {
        getEvents(page, perPage, country, continent, null, callback);
    }

    public void listGpxInFolder(Integer folderId, final String sort,
                                final boolean includeSize, final FolderListCallback callback) {
        fetchGpxList(folderId, sort, null, includeSize, callback);
    }

    public void listGroups(final ListWithExtrasCallback callback) {
        listRoadbookPdfs("list", callback);
    }

    public void listMyLocations(final Map<String, String> extraParams,
                                final LocationListCallback callback) {
        ioExecutor.execute(() -> {
            try {
                StringBuilder endpoint = new StringBuilder("/my-locations");
                // Only the values are URL-encoded, so keys must already be URL-safe. Values must
                // not be null. Parameter order follows the map's iteration order. For example,
                // {q="a b"} gives "/my-locations?q=a+b".
                if (extraParams != null && !extraParams.isEmpty()) {
                    endpoint.append("?");
                    boolean first = true;
                    for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                        if (!first) endpoint.append("&");
                        endpoint.append(entry.getKey()).append("=")
                                .append(java.net.URLEncoder.encode(entry.getValue(), "UTF-8"));
                        first = false;
                    }
                }
                String response = getRequest(endpoint.toString());
                JSONObject json = new JSONObject(response);
                // "success" defaults to false, so a reply without the flag counts as a failure.
                if (json.optBoolean("success", false)) {
                    JSONArray arr = json.optJSONArray("locations");
                    List<Place> list = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(Place.fromJson(arr.getJSONObject(i)));
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(list));
                } else {
                    final String err = json.optString("error", "Unknown error");
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logError("listMyLocations error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listMyRoadbooks(final ListWithExtrasCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String response = getRequest("/roadbook?action=list");
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    JSONArray arr = json.optJSONArray("roadbooks");
                    List<Roadbook> list = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            // Entries that are not objects are skipped here, whereas getEvents
                            // fails on them.
                            JSONObject item = arr.optJSONObject(i);
                            if (item != null) list.add(Roadbook.fromJson(item));
                        }
                    }
                    final List folders = FolderTree.parseFolders(json);
                    mainHandler.post(() -> callback.onDetailedResult(list, folders));
                } else {
                    final String err = json.optString("error", "Failed to fetch roadbooks");
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logError("listMyRoadbooks error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void refreshToken(final String currentToken, final AuthCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("refresh_token", currentToken);
                putDeviceInfo(appContext, params);
                String response = postJson("/auth/refresh", params, false);
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException parseError) {
                    reportError(callback, "Refresh answer unreadable");
                    return;
                }
                // "success" defaults to true here. A reply that lacks both the flag and "data" is
                // therefore reported as unreadable. An explicit success:false still goes on to
                // handleAuthResponse.
                if (json.optBoolean("success", true) && json.optJSONObject("data") == null) {
                    reportError(callback, "Refresh answer unreadable");
                    return;
                }
                handleAuthResponse(response, callback);
            } catch (HttpStatusException e) {
                logError("Refresh token error", e);
                // A 5xx, 408 (Request Timeout) or 425 (Too Early) status gets a generic text such
                // as "Request failed (503)" instead of the server message. Any other status passes
                // its message through unchanged.
                if (e.statusCode >= 500 || e.statusCode == 408 || e.statusCode == 425) {
                    reportError(callback, "Request failed (" + e.statusCode + ")");
                } else {
                    reportError(callback, e.getMessage());
                }
            } catch (Exception e) {
                logError("Refresh token error", e);
                reportError(callback, e.getMessage());
            }
        });
    }

    public String getCurrentDeviceId() {
        return getDeviceId();
    }

    public void createLocation(final JSONObject payload, final ControlCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // This writes into the caller's object, so the payload keeps "action"="create"
                // after the call.
                payload.put("action", "create");
                String responseChunk = postJson("/my-locations", payload, true);
                JSONObject json = new JSONObject(responseChunk);
                if (json.optBoolean("success", false)) {
                    // The row is stored; a reply without a readable id is reported
                    // through onCancel instead of sending the create again.
                    final String id = extractLocationId(json);
                    if (id == null || id.isEmpty()) {
                        android.util.Log.w(TAG, "createLocation: server accepted the row but returned no readable id \u2014 not retrying");
                        mainHandler.post(callback::onCancel);
                        return;
                    }
                    mainHandler.post(() -> callback.onSuccess(id));
                } else {
                    // The error text falls back from "error" to "message" and then to a fixed
                    // text.
                    final String err = json.optString("error", json.optString("message", "Create location failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logError("createLocation error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getTrip(final String query, final JsonResultCallback callback) {
        backgroundExecutor.execute(() -> {
            // The query is appended as given, so the caller must encode it already.
            String url = BASE_URL + "/trip.php?" + query;
            performRequest("trip.php", () -> new Request.Builder().url(url).get(), 10_000L, callback);
        });
    }

    public void postTrip(final JSONObject body, final JsonResultCallback callback) {
        backgroundExecutor.execute(() -> {
            String url = BASE_URL + "/trip.php";
            // postTrip passes twice the value that getTrip passes (20_000 against 10_000).
            performRequest("trip.php", () -> new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE)), 20_000L, callback);
        });
    }

    public void refreshGroupMembers(final String groupId, final GroupEventsCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                // groupId goes into the path without encoding.
                String response = getRequest("/groups/" + groupId);
                JSONObject json = new JSONObject(response);
                final List members = GroupMember.listFromJson(json.optJSONArray("members"));
                // The isNull check is needed because org.json's optString turns a JSON null into
                // the text "null", not into the fallback. This keeps a null field as a Java null.
                final String activeGpxUrl = !json.isNull("active_gpx_url") ? json.optString("active_gpx_url", null) : null;
                // When the field is absent, it counts as checked.
                final boolean activeGpxChecked = json.optBoolean("active_gpx_checked", true);
                final List activeGpx = GroupShortcut.parseShortcuts(json.optJSONArray("active_gpx"));
                mainHandler.post(() -> callback.onSuccess(members, activeGpxUrl, activeGpxChecked, activeGpx));
            } catch (InterruptedIOException e) {
                if (shuttingDown) {
                    Log.d(TAG, "refreshGroupMembers interrupted on shutdown");
                } else {
                    logError("refreshGroupMembers timed out", e);
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            } catch (HttpStatusException e) {
                logError("refreshGroupMembers error", e);
                // HTTP failures go to onFailure with the status and retry flag, not to onError.
                mainHandler.post(() -> callback.onFailure(e.statusCode, e.retryable, e.getMessage()));
            } catch (Exception e) {
                logError("refreshGroupMembers error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * The caller chooses the executor. HTTP errors reach onHttpError with their status, which by
     * default falls back to onError.
     */
    public final void toggleShowOnMap(ExecutorService executor, final String gpxId, final boolean showOnMap,
                                      final StringCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("action", "toggle_show_on_map");
                params.put("gpx_id", gpxId);
                params.put("show_on_map", showOnMap);
                handleMessageResponse(postJson("/my-gpx", params, true), callback);
            } catch (Exception e) {
                logError("Toggle show_on_map error", e);
                if (e instanceof HttpStatusException) {
                    final int status = ((HttpStatusException) e).statusCode;
                    mainHandler.post(() -> callback.onHttpError(status, e.getMessage()));
                } else {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    public void createShortcut(String endpoint, String gpxId, Integer folderId, StringCallback callback) {
        // Building the params runs on the calling thread. Only a JSONException from that step is
        // posted to the callback here.
        try {
            JSONObject params = new JSONObject();
            params.put("action", "create_shortcut");
            params.put("gpx_id", gpxId);
            if (folderId != null) {
                params.put("folder_id", folderId);
            }
            postWithCallback(endpoint, params, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * A true return means a 413 has already been posted to the callback, and the caller must not
     * upload. Null bytes always return false. The log text and the message both spell out the
     * limit (52428800 = 50 × 1024 × 1024), so they must change together with whatever limit
     * isLarge applies.
     */
    public final boolean isGpxTooLarge(byte[] gpxBytes, String fileName, UploadCallback callback) {
        if (gpxBytes != null && LargeFileCheck.isLarge(gpxBytes.length)) {
            Log.w(TAG, "GPX not sent: " + fileName + " is " + gpxBytes.length + " bytes, over the HUB limit of 52428800");
            String message = appContext.getString(ResourceIds2.hub_gpx_too_large, Integer.valueOf(50));
            mainHandler.post(() -> callback.onHttpError(413, message));
            return true;
        }
        return false;
    }

    /**
     * This method is synchronous and blocks on the network. On Android it must not run on the main
     * thread. Each call builds a new client, and try-with-resources closes the response even when
     * reading the body throws.
     */
    public final String executeGet(String endpoint) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(BASE_URL + endpoint)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-HUB-Android/1.0").get();
        if (authToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        }
        OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        try (Response response = clientBuilder.connectTimeout(15000L, unit).readTimeout(30000L, unit).callTimeout(20000L, unit).build()
                .newCall(requestBuilder.build()).execute()) {
            return parseResponse(response);
        }
    }

    public void getFeed(final int page, final int perPage, final boolean followingOnly,
                        final boolean includeActivity, final PagedListCallback callback) {
        ioExecutor.execute(() -> {
            try {
                StringBuilder endpoint = new StringBuilder("/feed?page=" + page + "&per_page=" + perPage);
                // "_t" is the current time in whole seconds, so two calls within the same second
                // send the same value. For example, 12345678 ms gives "&_t=12345".
                endpoint.append("&_t=").append(System.currentTimeMillis() / 1000L);
                if (followingOnly) {
                    endpoint.append("&following_only=1");
                }
                if (includeActivity) {
                    endpoint.append("&include_activity=1");
                }
                String response = getRequest(endpoint.toString());
                JSONObject json = new JSONObject(response);
                JSONArray arr = json.optJSONArray("items");
                List<SocialPost> posts = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        posts.add(SocialPost.fromJson(arr.getJSONObject(i)));
                    }
                }
                // Both key spellings are accepted; "has_more" wins when both are present.
                final boolean hasMore = json.optBoolean("has_more", json.optBoolean("hasMore", false));
                mainHandler.post(() -> callback.onSuccess(posts, hasMore));
            } catch (Exception e) {
                logError("getFeed error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void register(final String name, final String email, final String password,
                         final String confirmPassword, final AuthCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("name", name);
                params.put("email", email);
                params.put("password", password);
                params.put("confirm_password", confirmPassword);
                // The device id and model are sent along with the credentials.
                params.put("device_id", getDeviceId());
                params.put("device_name", getDeviceModel());
                handleAuthResponse(postJson("/auth/register", params, false), callback);
            } catch (Exception e) {
                logError("Register error", e);
                reportError(callback, e.getMessage());
            }
        });
    }

    public void rejectGroupInvite(final String inviteId, final StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("action", "reject_invite");
                params.put("invite_id", inviteId);
                String response = postAuthorized("/groups", params);
                // No success flag is checked. Any reply that parses as JSON is reported as
                // success, with "Invite rejected" when it has no "message".
                final String message = new JSONObject(response).optString("message", "Invite rejected");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logError("rejectGroupInvite error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteFolder(final int folderId, final StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("action", "delete_folder");
                params.put("folder_id", folderId);
                handleMessageResponse(postJson("/my-gpx", params, true), callback);
            } catch (Exception e) {
                logError("Delete folder error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listNearbyInvitees(final String groupId, final double lat, final double lon,
                                   final NearbyCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("action", "list_nearby_invitees");
                params.put("lat", lat);
                params.put("lon", lon);
                // groupId goes into the path without encoding.
                String response = postAuthorized("/groups/" + groupId, params);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    List<NearbyInvitee> list = new ArrayList<>();
                    JSONArray arr = json.optJSONArray("nearby");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.optJSONObject(i);
                            if (item != null) {
                                NearbyInvitee invitee = new NearbyInvitee();
                                invitee.userId = item.optString("user_id", "");
                                invitee.name = item.optString("name", "");
                                invitee.avatarUrl = item.optString("avatar_url", "");
                                invitee.distanceM = item.optInt("distance_m", 0);
                                list.add(invitee);
                            }
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(list));
                } else {
                    final String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                logError("listNearbyInvitees error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void relayLoraUserToServer(final String relayUserId, final double lat, final double lon,
                                      final double speed, final boolean needsHelp, final String groupId,
                                      final long positionEpochMs, final Runnable onRelayed,
                                      final Runnable onForbidden) {
        // A null or empty relay user or group id sends nothing and runs neither runnable.
        if (relayUserId != null && !relayUserId.isEmpty() && groupId != null && !groupId.isEmpty()) {
            backgroundExecutor.execute(() -> {
                try {
                    JSONObject params = new JSONObject();
                    params.put("relay_user_id", relayUserId);
                    params.put("group_id", groupId);
                    params.put("lat", lat);
                    params.put("lon", lon);
                    params.put("speed", speed);
                    params.put("needs_help", needsHelp);
                    // A timestamp of 0 or less is left out, not sent as 0.
                    if (positionEpochMs > 0L) {
                        params.put("position_epoch_ms", positionEpochMs);
                    }
                    RequestBody body = RequestBody.create(params.toString(), MediaType.get("application/json; charset=utf-8"));
                    Request.Builder requestBuilder = new Request.Builder().url("https://app.hub.example/api/lora_relay.php")
                            .addHeader("Accept", "application/json").addHeader("User-Agent", "DMD-HUB-Android/1.0").post(body);
                    if (authToken != null) {
                        requestBuilder.addHeader("Authorization", "Bearer " + authToken);
                    }
                    OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    try (Response response = clientBuilder.connectTimeout(15000L, unit).readTimeout(30000L, unit).callTimeout(20000L, unit).build()
                            .newCall(requestBuilder.build()).execute()) {
                        // Only 403 triggers onForbidden; other failed statuses are just logged.
                        // Either runnable may be null, and neither ever runs for the same request
                        // as the other.
                        if (!response.isSuccessful()) {
                            Log.w(TAG, "relayLoraUserToServer: HTTP " + response.code() + " for " + relayUserId);
                            if (response.code() == 403 && onForbidden != null) {
                                mainHandler.post(onForbidden);
                            }
                        } else if (onRelayed != null) {
                            mainHandler.post(onRelayed);
                        }
                    }
                } catch (InterruptedIOException e) {
                    Log.d(TAG, "relayLoraUserToServer interrupted on shutdown");
                } catch (Exception e) {
                    logError("relayLoraUserToServer error", e);
                }
            });
        }
    }

    /** Sends a request to trip.php with the given timeout. */
    public final void postTrip(RequestFactory form, long timeoutMs, JsonResultCallback cb) {
        performRequest("trip.php", form, timeoutMs, cb);
    }

    public interface PdfListCallback {
        void onSuccess(List items);
        /**
         * By default the extra list is dropped and only the items reach onSuccess.
         */
        default void onSuccessWithExtra(List items, List extra) { onSuccess(items); }
        void onError(String error);
    }

    public interface GroupDetailCallback {
        void onSuccess(GroupInfo group, String role, String membershipId,
                       List members, List invites,
                       List sharedGpxFiles, List sharedLocations,
                       List events, String activeGpxUrl);
        // Variant that also tells whether the active GPX info came from the
        // server rather than from the offline cache.
        default void onSuccessExtended(GroupInfo group, String role, String membershipId,
                                       List members, List invites,
                                       List sharedGpxFiles, List sharedLocations,
                                       List events, String activeGpxUrl,
                                       boolean activeGpxConfirmedByServer,
                                       List activeGpxList) {
            // The default drops activeGpxConfirmedByServer and activeGpxList. Override this method
            // to tell server data from cached data.
            onSuccess(group, role, membershipId, members, invites,
                    sharedGpxFiles, sharedLocations, events, activeGpxUrl);
        }
        void onError(String error);
    }

    public interface ChatCallback {
        void onSuccess(List messages, int totalCount, int unreadCount, boolean hasMore);
        void onError(String error);
    }

    /**
     * Uploads an already-gzipped GPX track to trip.php as a multipart form
     * (trip_id, points, bytes_raw, gpx).
     */
    public void uploadGpx(String tripId, byte[] gzipBody, int points, int bytesRaw,
                          JsonResultCallback cb) {
        // 180_000 ms is a three-minute timeout for the upload. The body is sent as given, so the
        // caller must gzip it first.
        ioExecutor.execute(() -> postTrip(() -> new Request.Builder()
                .url("https://app.service.example/api/ios/trip.php")
                .post(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "upload_gpx")
                        .addFormDataPart("trip_id", tripId)
                        .addFormDataPart("points", String.valueOf(points))
                        .addFormDataPart("bytes_raw", String.valueOf(bytesRaw))
                        .addFormDataPart("gpx", "track.gpx.gz",
                                RequestBody.create(gzipBody,
                                        MediaType.parse("application/gzip")))
                        .build()), 180_000, cb));
    }

    /**
     * Uploads a trip photo to trip.php as a multipart form with the image
     * under the "image" field. Location, client id and item id are only
     * sent when known.
     */
    public void uploadMedia(String tripId, String itemId,
                            long timestampMs, double lat, double lon,
                            String text, String source, String clientId,
                            byte[] imageBytes, JsonResultCallback cb) {
        ioExecutor.execute(() -> postTrip(() -> {
            MultipartBody.Builder b = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "upload_media")
                    .addFormDataPart("trip_id", tripId)
                    .addFormDataPart("t", String.valueOf(timestampMs))
                    .addFormDataPart("text", text != null ? text : "")
                    .addFormDataPart("source", source != null ? source : "unit")
                    .addFormDataPart("image", "photo.jpg",
                            RequestBody.create(imageBytes,
                                    MediaType.parse("image/jpeg")));
            // lat/lon optional — only add when known.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                b.addFormDataPart("lat", String.valueOf(lat));
                b.addFormDataPart("lon", String.valueOf(lon));
            }
            // Null and empty ids are treated the same and the field is left out.
            if (clientId != null && !clientId.isEmpty()) b.addFormDataPart("client_id", clientId);
            if (itemId != null && !itemId.isEmpty()) b.addFormDataPart("item_id", itemId);
            return new Request.Builder()
                    .url("https://app.service.example/api/ios/trip.php")
                    .post(b.build());
        }, 180_000, cb));
    }

    // --- Live events ---

    public void fetchLiveEvent(String query, JsonResultCallback cb) {
        // The query is appended verbatim after "?", so the caller must pass it already encoded.
        // Live calls run on liveExecutor with a 10 s timeout, separate from ioExecutor, where
        // uploads may run for 180 s.
        liveExecutor.execute(() -> performRequest("live_event.php",
                () -> new Request.Builder().url("https://app.service.example/api/ios/live_event.php?" + query).get(),
                10000L, cb));
    }

    public void postLiveEvent(JSONObject body, JsonResultCallback cb) {
        // The whole body object is serialized as the JSON request body. Its action field, if any,
        // comes from the caller.
        liveExecutor.execute(() -> performRequest("live_event.php",
                () -> new Request.Builder().url("https://app.service.example/api/ios/live_event.php")
                        .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE)),
                10000L, cb));
    }

    public void uploadLiveEventPhoto(String eventId, byte[] imageBytes, String text, String clientId,
                                     double lat, double lon, JsonResultCallback cb) {
        // The photo upload runs on ioExecutor, not liveExecutor, and uses the long 180 s timeout
        // like the trip uploads.
        ioExecutor.execute(() -> performRequest("live_event.php", () -> {
            MultipartBody.Builder b = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "photo")
                    .addFormDataPart("event_id", eventId)
                    .addFormDataPart("ph", "1")
                    .addFormDataPart("text", text != null ? text : "")
                    .addFormDataPart("image", "photo.jpg",
                            RequestBody.create(imageBytes,
                                    MediaType.parse("image/jpeg")));
            if (clientId != null && !clientId.isEmpty()) b.addFormDataPart("client_id", clientId);
            // NaN in either coordinate means no location. Both must be real numbers for lat and
            // lon to be sent, so a pair is never sent with only one half.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                b.addFormDataPart("lat", String.valueOf(lat));
                b.addFormDataPart("lon", String.valueOf(lon));
            }
            return new Request.Builder()
                    .url("https://app.service.example/api/ios/live_event.php")
                    .post(b.build());
        }, 180000L, cb));
    }

    public void deleteGpx(String gpxId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "delete");
                body.put("gpx_id", gpxId);
                String json = postJson("/my-gpx", body, true);
                handleMessageResponse(json, callback);
            } catch (Exception e) {
                logError("Delete GPX file error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteGpxAttachment(String gpxId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "delete_attachment");
                body.put("id", Attachment.sanitizeName(gpxId));
                String json = postJson("/my-gpx", body, true);
                org.json.JSONObject resp = new org.json.JSONObject(json);
                // Unlike the other /my-gpx calls, this one checks the success flag itself. On
                // success it reports an empty string, not a server message.
                if (resp.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(""));
                } else {
                    String msg = resp.optString("error", "Delete failed");
                    mainHandler.post(() -> callback.onError(msg));
                }
            } catch (Exception e) {
                if (!shuttingDown) {
                    logError("deleteGpxAttachment error", e);
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    public void removeGpxImage(String gpxId, int index, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "remove_gpx_image");
                body.put("gpx_id", gpxId);
                body.put("slot", index);
                String json = postJson("/my-gpx", body, true);
                handleMessageResponse(json, callback);
            } catch (Exception e) {
                logError("Remove GPX image error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listRidePhotos(FlaggedListCallback cb) {
        ioExecutor.execute(() -> {
            try {
                String result = getRequest("/my-gpx?action=list_ride_photos");
                org.json.JSONObject obj = new org.json.JSONObject(result);
                if (!obj.optBoolean("success", false)) {
                    // The error text falls back from "error" to "message" to a fixed text.
                    String msg = obj.optString("error", obj.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(msg));
                    return;
                }
                List items = Attachment.parseList(obj.optJSONArray("attachments"));
                // The flag passed to onSuccess is always true here.
                mainHandler.post(() -> cb.onSuccess(items, true));
            } catch (Exception e) {
                if (!shuttingDown) {
                    logError("listRidePhotos error", e);
                    mainHandler.post(() -> cb.onError(e.getMessage()));
                }
            }
        });
    }

    public final void listRoadbookPdfs(String action, ListWithExtrasCallback cb) {
        ioExecutor.execute(() -> {
            try {
                String json = getRequest("/roadbook-pdf?action=" + action);
                JSONObject resp = new JSONObject(json);
                // A response without a true success flag is an error even if it has a pdfs array.
                if (resp.optBoolean("success", false)) {
                    JSONArray arr = resp.optJSONArray("pdfs");
                    List pdfs = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.optJSONObject(i);
                            // Entries that are not JSON objects are skipped instead of failing the
                            // whole list. A missing array gives an empty list.
                            if (item != null) {
                                pdfs.add(Roadbook.fromPdfJson(item));
                            }
                        }
                    }
                    // Only onSuccess is called, so an onDetailedResult override is never reached
                    // from here.
                    mainHandler.post(() -> cb.onSuccess(pdfs));
                } else {
                    String msg = resp.optString("error", "Failed to fetch roadbook PDFs");
                    mainHandler.post(() -> cb.onError(msg));
                }
            } catch (Exception e) {
                logError("listRoadbookPdfs " + action + " error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void getGroupInfo(String groupId, CommentCallback callback) {
        getOrUpdateGpxMetadata(groupId, null, callback);
    }

    public void getGroupDetail(String groupId, GroupDetailCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // The raw JSON is parsed here and also written to the
                // SharedPreferences cache used by the error path below.
                String json = getRequest("/groups/" + groupId);
                JSONObject resp = new JSONObject(json);
                GroupInfo group;
                JSONObject groupJson = resp.optJSONObject("group");
                if (groupJson != null) {
                    group = GroupInfo.fromJson(groupJson);
                } else {
                    group = new GroupInfo();
                }
                String userRole = resp.optString("user_role", "member");
                // isNull is checked first because optString turns a JSON null into the text "null"
                // rather than returning the fallback.
                String userMembershipId = resp.isNull("user_membership_id") ? null : resp.optString("user_membership_id", null);
                List members = GroupMember.listFromJson(resp.optJSONArray("members"));
                List invites = GroupMember.listFromJson(resp.optJSONArray("pending_invites"));
                List sharedGpxFiles = GroupFile.listFromJson(resp.optJSONArray("shared_gpx"));
                List sharedLocations = SharedDrawing.listFromJson(resp.optJSONArray("shared_locations"));
                List events = com.renvaren.dmdplayground.hub.groups.Event.listFromJson(resp.optJSONArray("events"));
                // Same null handling as user_membership_id: an explicit JSON null gives a Java
                // null, not "null".
                String activeGpxUrl = resp.isNull("active_gpx_url") ? null : resp.optString("active_gpx_url", null);
                // active_gpx_checked defaults to true when the field is missing.
                boolean activeGpxChecked = resp.optBoolean("active_gpx_checked", true);
                List activeGpx =
                        GroupShortcut.parseShortcuts(resp.optJSONArray("active_gpx"));

                // The cached body is the raw server JSON, so the offline
                // fallback restores every field the server sent.
                try {
                    // The cache is written only after every field above has parsed, so a body that
                    // fails to parse never replaces a good cached copy.
                    appContext.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .edit().putString("group_detail_json_" + groupId, json).apply();
                } catch (Throwable t) {
                    // A failed cache write is only logged. The fresh result is still delivered, so
                    // a storage problem cannot turn a good response into an error.
                    Log.w("HubApiService", "getGroupDetail cache write failed: " + t.getMessage());
                }

                // The argument order must match the offline call below; the only difference is
                // activeGpxChecked in place of false.
                mainHandler.post(() -> callback.onSuccessExtended(group, userRole, userMembershipId, members, invites, sharedGpxFiles, sharedLocations, events, activeGpxUrl, activeGpxChecked, activeGpx));
            } catch (Exception e) {
                // Any failure lands here, from the network or from parsing the fresh body. Both
                // cases try the cache before reporting an error.
                logError("getGroupDetail error", e);
                // Offline fallback: parse the cached raw server JSON back
                // into the same shape. activeGpxChecked=false marks the
                // result as coming from the cache.
                String cachedRaw = null;
                try {
                    cachedRaw = appContext.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                            .getString("group_detail_json_" + groupId, null);
                } catch (Throwable ignored) { cachedRaw = null; }
                // With no cached entry for this group, the original exception message is reported.
                if (cachedRaw != null) {
                    try {
                        JSONObject cachedResp = new JSONObject(cachedRaw);
                        JSONObject cachedGroup = cachedResp.optJSONObject("group");
                        GroupInfo group = cachedGroup != null
                                ? GroupInfo.fromJson(cachedGroup) : new GroupInfo();
                        String userRole = cachedResp.optString("user_role", "member");
                        String membershipId = cachedResp.isNull("user_membership_id")
                                ? null : cachedResp.optString("user_membership_id", null);
                        List members = GroupMember.listFromJson(cachedResp.optJSONArray("members"));
                        List invites = GroupMember.listFromJson(cachedResp.optJSONArray("pending_invites"));
                        List sharedGpxFiles = GroupFile.listFromJson(cachedResp.optJSONArray("shared_gpx"));
                        List sharedLocations = SharedDrawing.listFromJson(cachedResp.optJSONArray("shared_locations"));
                        List events = com.renvaren.dmdplayground.hub.groups.Event.listFromJson(cachedResp.optJSONArray("events"));
                        String activeGpxUrl = cachedResp.isNull("active_gpx_url")
                                ? null : cachedResp.optString("active_gpx_url", null);
                        List activeGpx =
                                GroupShortcut.parseShortcuts(cachedResp.optJSONArray("active_gpx"));
                        Log.d("HubApiService", "getGroupDetail served from offline cache: " + groupId);
                        // The literal false sits in the activeGpxConfirmedByServer slot, so
                        // callers can tell cached data from a confirmed server answer.
                        mainHandler.post(() -> callback.onSuccessExtended(group, userRole, membershipId, members, invites, sharedGpxFiles, sharedLocations, events, activeGpxUrl, false, activeGpx));
                        // Returning here keeps onError from also firing after a cached result has
                        // been delivered.
                        return;
                    } catch (Exception parseErr) {
                        Log.w("HubApiService", "getGroupDetail cache parse failed, dropping: " + parseErr.getMessage());
                        // Corrupted cache — drop it so a future error
                        // doesn't re-encounter it. The next successful GET
                        // writes it again.
                        try {
                            appContext.getSharedPreferences("hub_api_cache", Context.MODE_PRIVATE)
                                    .edit().remove("group_detail_json_" + groupId).apply();
                        } catch (Throwable ignored) {}
                    }
                }
                // Reached when there is no cache entry or the cache was dropped as corrupt. The
                // caller sees the first exception, not the cache parse error.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteGroup(String groupId, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_group");
                body.put("group_id", groupId);
                String json = postAuthorized("/groups", body);
                // The server message is passed on when present, with a fixed text as fallback.
                String msg = new JSONObject(json).optString("message", "Group deleted");
                mainHandler.post(() -> cb.onSuccess(msg));
            } catch (Exception e) {
                logError("deleteGroup error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // --- Group Chat ---

    public void getGroupChat(String groupId, int limit, int beforeId, ChatCallback callback) {
        ioExecutor.execute(() -> {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("/groups/").append(groupId).append("/chat?limit=").append(limit);
                // A beforeId of 0 or below requests the newest page. A positive value pages back
                // from that message id.
                if (beforeId > 0) {
                    sb.append("&before_id=").append(beforeId);
                }
                String json = getRequest(sb.toString());
                org.json.JSONObject resp = new org.json.JSONObject(json);

                List messages = ChatMessage.listFromJson(resp.optJSONArray("messages"));
                // Missing counters default to 0 and has_more defaults to false, so a bare response
                // reads as a single empty page.
                int totalCount = resp.optInt("total_count", 0);
                int unreadCount = resp.optInt("unread_count", 0);
                boolean hasMore = resp.optBoolean("has_more", false);

                mainHandler.post(() -> callback.onSuccess(messages, totalCount, unreadCount, hasMore));
            } catch (Exception e) {
                logError("getGroupChat error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteGroupChatMessage(String groupId, int messageId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "delete_message");
                body.put("message_id", messageId);
                String json = postAuthorized("/groups/" + groupId + "/chat", body);
                JSONObject obj = new JSONObject(json);
                String msg = obj.optString("message", "Message deleted");
                mainHandler.post(() -> callback.onSuccess(msg));
            } catch (Exception e) {
                logError("deleteGroupChatMessage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void removeGroupMember(String groupId, String membershipId, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "remove_member");
                body.put("membership_id", membershipId);
                String json = postAuthorized("/groups/" + groupId, body);
                org.json.JSONObject obj = new org.json.JSONObject(json);
                String msg = obj.optString("message", "Member removed");
                mainHandler.post(() -> cb.onSuccess(msg));
            } catch (Exception e) {
                logError("removeGroupMember error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void removeCollectedGpxShare(String token, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "remove_collected");
                body.put("token", token);
                String json = postJson("/my-gpx", body, true);
                handleMessageResponse(json, cb);
            } catch (Exception e) {
                logError("removeCollectedGpxShare error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void removeCollectedRoadbookShare(String token, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "remove_collected");
                // A null token is sent as an empty string. removeCollectedGpxShare passes its
                // token unchanged, and org.json drops a key that is put with a null value.
                body.put("token", token != null ? token : "");
                String json = postJson("/roadbook", body, true);
                handleMessageResponse(json, cb);
            } catch (Exception e) {
                logError("removeCollectedRoadbookShare error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void removeCollectedRoadbookPdf(String token, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "remove_collected");
                body.put("token", token != null ? token : "");
                String json = postJson("/roadbook-pdf", body, true);
                handleMessageResponse(json, cb);
            } catch (Exception e) {
                logError("removeCollectedRoadbookPdf error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void deleteActiveGpx(String groupId, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "delete_active_gpx");
                // Only the action is sent; the group is chosen by the path.
                String json = postAuthorized("/groups/" + groupId, body);
                String msg = new org.json.JSONObject(json).optString("message", "OK");
                mainHandler.post(() -> cb.onSuccess(msg));
            } catch (Exception e) {
                logError("delete_active_gpx error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void uncollectGpxFile(String gpxId, StringCallback cb) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "remove_from_collection");
                body.put("file_id", gpxId);
                String json = postJson("/my-gpx", body, true);
                handleMessageResponse(json, cb);
            } catch (Exception e) {
                logError("Uncollect GPX file error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void getGpxCollectionStatus(String gpxId, BoolIntResultCallback cb) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("action", "status");
                body.put("gpx_id", gpxId);
                String json = postJson("/gpx-collection", body, true);
                org.json.JSONObject resp = new org.json.JSONObject(json);
                // There is no success check here. A response without these fields reads as not in
                // the collection with a count of 0.
                boolean inFav = resp.optBoolean("in_collection", false);
                int cnt = resp.optInt("count", 0);
                mainHandler.post(() -> cb.onResult(inFav, cnt));
            } catch (Exception e) {
                logError("getGpxCollectionStatus error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void getGpxDetail(String gpxId, ObjectCallback cb) {
        ioExecutor.execute(() -> {
            try {
                String json = getRequest("/gpx/" + gpxId);
                JSONObject resp = new JSONObject(json);
                JSONObject data = resp.optJSONObject("data");
                if (data != null) {
                    HubGpxFile item = HubGpxFile.fromJson(data);
                    mainHandler.post(() -> cb.onSuccess(item));
                } else {
                    // A response without a "data" object is reported as "No data". Failures in
                    // this method are not logged.
                    mainHandler.post(() -> cb.onError("No data"));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }
    private static final String GROUPS_CACHE_FILE = "hub_api_cache";
    private static final String GROUPS_CACHE_KEY = "groups_response_json";

    public interface GroupsCallback {
        void onGroups(List<GroupInfo> ownedGroups, List<GroupInfo> memberGroups, List<GroupInfo> pendingInvites);
        void onError(String message);
    }

    public interface TextCallback {
        void onSuccess(String text);
        void onError(String message);
    }

    public interface GpxUploadCallback {
        void onResult(String token, String appName, HubUser user, int recoveryCodesLeft);
        void onChallengeExpired(String message);
        void onDone(String message);
        void onError(String message);
    }

    public interface ListStatusCallback {
        void onStatus(String message, boolean flag);
        void onList(List list);
    }

    public interface FolderListCallback2 {
        void onSuccess(List list, boolean success);
        void onError(String message);
    }

    public interface ListCountCallback {
        void onSuccess(List list, int count);
        void onError(String message);
    }

    public void unshareGroupLocation(String groupId, int sharedId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("action", "unshare_location");
                action.put("shared_id", sharedId);
                String resp = postAuthorized("/groups/" + groupId, action);
                JSONObject json = new JSONObject(resp);
                // If the server sends no message, a fixed default text is passed to onSuccess.
                String msg = json.optString("message", "Location removed");
                mainHandler.post(() -> callback.onSuccess(msg));
            } catch (Exception e) {
                logError("unshareGroupLocation error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteGroupDrawing(String groupId, int drawingId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("action", "delete");
                action.put("drawing_id", drawingId);
                String resp = postAuthorized("/groups/" + groupId + "/drawings", action);
                JSONObject json = new JSONObject(resp);
                String msg = json.optString("message", "Drawing deleted");
                mainHandler.post(() -> callback.onSuccess(msg));
            } catch (Exception e) {
                logError("deleteGroupDrawing error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getGroupUnreadChatCounts(ListCountCallback callback) {
        // Runs on backgroundExecutor, not ioExecutor, so unread counts do not wait behind other
        // queued work.
        backgroundExecutor.execute(() -> {
            try {
                String resp = getRequest("/groups/unread-chat");
                JSONObject json = new JSONObject(resp);
                // The total is taken from the server as sent and is not recounted from the list.
                // It is 0 when missing.
                int total = json.optInt("total_unread", 0);
                JSONArray arr = json.optJSONArray("groups");
                List<JSONObject> out = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        // Entries that are not JSON objects are skipped.
                        if (item != null) out.add(item);
                    }
                }
                mainHandler.post(() -> callback.onSuccess(out, total));
            } catch (Exception e) {
                logError("getGroupUnreadChatCounts error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void renameFolderWithName(int folderId, String name, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("action", "rename_folder");
                action.put("folder_id", folderId);
                action.put("name", name);
                // This posts to /my-gpx with a "name" key. The group version, renameFolder, sends
                // "new_name" through postGroupFiles.
                String resp = postJson("/my-gpx", action, true);
                handleMessageResponse(resp, callback);
            } catch (Exception e) {
                logError("Rename folder error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void updateGpxDetails(String gpxId, JSONObject details, DetailsCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("action", "update_details");
                action.put("gpx_id", gpxId);
                action.put("explicit_ratings", true);
                action.put("labels_version", 2);
                Iterator<String> keys = details.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Caller keys are copied after the fixed fields, so a key in details with the
                    // same name (action, gpx_id, explicit_ratings, labels_version) replaces the
                    // value set above.
                    action.put(key, details.get(key));
                }
                String resp = postJson("/my-gpx", action, true);
                JSONObject json = new JSONObject(resp);
                // A missing "success" counts as success here, so a reply carrying only a notice
                // still reaches onDetailsUpdated.
                if (json.optBoolean("success", true)) {
                    String notice = json.optString("notice", "");
                    // isApproved is null when the server leaves the field out, which keeps "not
                    // reported" apart from false.
                    Boolean isApproved = json.has("is_approved") ? Boolean.valueOf(json.optBoolean("is_approved", false)) : null;
                    // An empty notice is passed as null.
                    mainHandler.post(() -> callback.onDetailsUpdated(notice.isEmpty() ? null : notice, isApproved));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("Update GPX details error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface DetailsCallback {
        void onDetailsUpdated(String notice, Boolean isApproved);
        void onError(String message);
    }

    public void deleteGroupEvent(String groupId, int eventId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("action", "delete_event");
                action.put("event_id", eventId);
                String resp = postAuthorized("/groups/" + groupId, action);
                JSONObject json = new JSONObject(resp);
                String msg = json.optString("message", "Event deleted");
                mainHandler.post(() -> callback.onSuccess(msg));
            } catch (Exception e) {
                logError("deleteGroupEvent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getGroups(GroupsCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String response = getRequest("/groups");
                JSONObject json = new JSONObject(response);
                List<GroupInfo> ownedGroups = GroupInfo.listFromJson(json.optJSONArray("owned_groups"));
                List<GroupInfo> memberGroups = GroupInfo.listFromJson(json.optJSONArray("member_groups"));
                List<GroupInfo> pendingInvites = GroupInfo.listFromJson(json.optJSONArray("pending_invites"));
                // Cache the raw response on a successful fetch so it can be
                // replayed when the request fails later.
                try {
                    appContext.getSharedPreferences(GROUPS_CACHE_FILE, Context.MODE_PRIVATE)
                            .edit().putString(GROUPS_CACHE_KEY, response).apply();
                } catch (Throwable cacheError) {
                    Log.w(TAG, "getGroups cache write failed: " + cacheError.getMessage());
                }
                mainHandler.post(() -> callback.onGroups(ownedGroups, memberGroups, pendingInvites));
            } catch (Exception e) {
                logError("getGroups error", e);
                // Offline fallback: replay the last successful /groups response
                // from SharedPreferences.
                String cached = null;
                try {
                    cached = appContext.getSharedPreferences(GROUPS_CACHE_FILE, Context.MODE_PRIVATE)
                            .getString(GROUPS_CACHE_KEY, null);
                } catch (Throwable ignored) {}
                if (cached != null) {
                    try {
                        JSONObject json = new JSONObject(cached);
                        List<GroupInfo> ownedGroups = GroupInfo.listFromJson(json.optJSONArray("owned_groups"));
                        List<GroupInfo> memberGroups = GroupInfo.listFromJson(json.optJSONArray("member_groups"));
                        List<GroupInfo> pendingInvites = GroupInfo.listFromJson(json.optJSONArray("pending_invites"));
                        Log.d(TAG, "getGroups served from offline cache");
                        mainHandler.post(() -> callback.onGroups(ownedGroups, memberGroups, pendingInvites));
                        return;
                    } catch (Exception parseError) {
                        Log.w(TAG, "getGroups cache parse failed, dropping: " + parseError.getMessage());
                        // An unreadable cache is removed so later failures skip straight to
                        // onError rather than failing to parse it again.
                        try {
                            appContext.getSharedPreferences(GROUPS_CACHE_FILE, Context.MODE_PRIVATE)
                                    .edit().remove(GROUPS_CACHE_KEY).apply();
                        } catch (Throwable ignored) {}
                    }
                }
                // The message comes from the original request failure, not from any cache read or
                // parse error.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void loginWithPassword(String email, String password, AuthCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                putDeviceInfo(appContext, body);
                body.put("two_factor", true);
                String trust = new HubSessionStore(appContext).getTwoFactorTrust(email);
                // The stored trust value for this email is sent only when non-empty, so a login
                // without it gets a 2FA challenge as normal.
                if (!trust.isEmpty()) body.put("two_factor_trust", trust);
                String response = postJson("/auth/login", body, false);
                handleAuthResponse(response, callback);
            } catch (Exception e) {
                logError("Login error", e);
                // A 2FA challenge is checked before any status mapping, so a challenge response
                // always reaches onMessage and never onHttpError.
                String challenge = getTwoFactorToken(e);
                if (challenge != null) {
                    final String message = e.getMessage();
                    mainHandler.post(() -> callback.onMessage(challenge, message));
                } else {
                    // A status code is passed on only for retryable HttpStatusException, or as 429
                    // for RateLimitException. Everything else, including non-retryable HTTP
                    // errors, goes through reportError with no code.
                    int statusCode = 0;
                    if ((e instanceof HttpStatusException) && ((HttpStatusException) e).retryable) {
                        statusCode = ((HttpStatusException) e).statusCode;
                    } else if (e instanceof RateLimitException) {
                        statusCode = 429;
                    }
                    if (statusCode > 0) {
                        final int finalCode = statusCode;
                        final String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                        mainHandler.post(() -> callback.onHttpError(finalCode, message));
                    } else {
                        reportError(callback, e.getMessage());
                    }
                }
            }
        });
    }

    public void renameGpxFile(String groupId, int fileId, String newName, StringCallback callback) {
        // The request body is built on the calling thread. A JSON build failure is still delivered
        // through mainHandler, not thrown to the caller.
        try {
            JSONObject action = new JSONObject();
            action.put("action", "rename_file");
            action.put("file_id", fileId);
            action.put("new_name", newName);
            postGroupFiles(groupId, action, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    public void updateGpxDetailsWithResult(String gpxId, JSONObject details, StringCallback callback) {
        updateGpxDetails(gpxId, details, new DetailsCallback() {
            @Override
            public void onDetailsUpdated(String notice, Boolean isApproved) {
                // The success value is never null: a missing notice becomes "". isApproved is not
                // passed on.
                callback.onSuccess(notice == null ? "" : notice);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    public void deleteGpxFile(String groupId, int fileId, StringCallback callback) {
        try {
            JSONObject action = new JSONObject();
            action.put("action", "delete_file");
            action.put("file_id", fileId);
            postGroupFiles(groupId, action, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    public interface BoolIntCallback3 {
        void onConsent(Boolean consent, int unsetCount);
        void onError(String message);
    }

    public void getIndexConsent(BoolIntCallback3 callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "get_index_consent");
                String response = postJson("/my-gpx", body, true);
                JSONObject json = new JSONObject(response);
                // Here a missing "success" counts as failure. updateGpxDetails treats it the other
                // way.
                if (json.optBoolean("success", false)) {
                    // Three-way result: null when "consent" is missing or JSON null, otherwise the
                    // boolean value.
                    Boolean consent = json.isNull("consent") || !json.has("consent")
                            ? null
                            : Boolean.valueOf(json.optBoolean("consent", false));
                    int unsetCount = json.optInt("unset_count", 0);
                    mainHandler.post(() -> callback.onConsent(consent, unsetCount));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("Get index consent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void verifyTwoFactor(String email, String challenge, String code, boolean rememberDevice, GpxUploadCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("challenge", challenge);
                body.put("code", code);
                body.put("remember_device", rememberDevice);
                putDeviceInfo(appContext, body);
                String response = postJson("/auth/login-2fa", body, false);
                JSONObject json = new JSONObject(response);
                JSONObject data = json.optJSONObject("data");
                String trust = data != null ? data.optString("two_factor_trust", "") : "";
                // The trust value is stored before the auth response is handled, so it is kept
                // even if handleAuthResponse then reports an error.
                if (!trust.isEmpty()) {
                    new HubSessionStore(appContext).saveTwoFactorTrust(email, trust);
                }
                // -1 means the server sent no count, which keeps it apart from a real count of 0.
                int recoveryCodesLeft = data != null && data.has("recovery_codes_left")
                        ? data.optInt("recovery_codes_left", 0)
                        : -1;
                handleAuthResponse(response, new AuthCallback() {
                    @Override
                    public void onSuccess(String token, String name, HubUser location) {
                        callback.onResult(token, name, location, recoveryCodesLeft);
                    }

                    @Override
                    public void onError(String message) {
                        callback.onError(message);
                    }

                    @Override
                    public void onMessage(String next, String message) {
                        // A further challenge from the 2FA step is reported through onDone, and
                        // the new challenge value is dropped.
                        callback.onDone(message);
                    }
                });
            } catch (Exception e) {
                logError("Two-factor sign-in error", e);
                final String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                HttpStatusException httpError = (e instanceof HttpStatusException && ((HttpStatusException) e).retryable)
                        ? (HttpStatusException) e
                        : null;
                // Order matters: the invalid-code check runs first, so a 403 whose errorCode is
                // "two_factor_invalid" goes to onDone and does not expire the challenge.
                if (httpError != null && "two_factor_invalid".equals(httpError.errorCode)) {
                    mainHandler.post(() -> callback.onDone(message));
                } else if (httpError != null && ("two_factor_challenge_expired".equals(httpError.errorCode)
                        || httpError.statusCode == 403)) {
                    mainHandler.post(() -> callback.onChallengeExpired(message));
                } else {
                    mainHandler.post(() -> callback.onError(message));
                }
            }
        });
    }

    public void renameFolder(String groupId, int folderId, String newName, StringCallback callback) {
        try {
            JSONObject action = new JSONObject();
            action.put("action", "rename_folder");
            action.put("folder_id", folderId);
            action.put("new_name", newName);
            postGroupFiles(groupId, action, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    public void postContentDetails(String gpxId, String description, String link, String author, String time, CommentCallback callback) {
        JSONObject obj = new JSONObject();
        try {
            // Null fields are sent as "" so every key is present in the request.
            obj.put("description", description == null ? "" : description);
            obj.put("link", link == null ? "" : link);
            obj.put("author", author == null ? "" : author);
            obj.put("time", time == null ? "" : time);
        } catch (JSONException ignored) {}
        getOrUpdateGpxMetadata(gpxId, obj, callback);
    }

    public void deleteGpxFolder(String groupId, int folderId, StringCallback callback) {
        try {
            JSONObject action = new JSONObject();
            action.put("action", "delete_folder");
            action.put("folder_id", folderId);
            postGroupFiles(groupId, action, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    public final void fetchJsonData(String url, String tag, JsonCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject json = new JSONObject(getRequest(url));
                JSONObject data = json.optJSONObject("data");
                // Both success=true and a "data" object are needed. Otherwise onError receives the
                // server's "error" text, or "" when there is none.
                if (json.optBoolean("success", false) && data != null) {
                    mainHandler.post(() -> callback.onJson(data));
                } else {
                    String error = json.optString("error", "");
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError(tag + " error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void loginWithCode(String code, String codeVerifier, String app, AuthCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("code", code);
                body.put("code_verifier", codeVerifier);
                // The app field is sent only when non-empty.
                if (app != null && !app.isEmpty()) body.put("app", app);
                putDeviceInfo(appContext, body);
                String response = postJson("/auth/login-code", body, false);
                handleAuthResponse(response, callback);
            } catch (Exception e) {
                logError("Login-code error", e);
                int statusCode = 0;
                if ((e instanceof HttpStatusException) && ((HttpStatusException) e).retryable) {
                    statusCode = ((HttpStatusException) e).statusCode;
                } else if (e instanceof RateLimitException) {
                    statusCode = 429;
                }
                if (statusCode > 0) {
                    final int finalCode = statusCode;
                    final String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                    mainHandler.post(() -> callback.onHttpError(finalCode, message));
                } else {
                    reportError(callback, e.getMessage());
                }
            }
        });
    }

    public void replaceGpx(byte[] data, String filename, String folderId, UploadCallback callback) {
        // The size check runs on the calling thread before any work is queued.
        if (isGpxTooLarge(data, filename, callback)) return;

        ioExecutor.execute(() -> {
            try {
                // The boundary includes the current time in milliseconds, so each request gets its
                // own marker.
                String boundary = "----DMDReplaceBoundary" + System.currentTimeMillis();
                String response = replaceGpxFile("/my-gpx", boundary, data, filename, folderId);
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // gpx_id may be null if the server omits it.
                    String id = json.optString("gpx_id", null);
                    // The server sends seconds. Multiplying by 1000 gives milliseconds, e.g.
                    // 1700000000 becomes 1700000000000. A missing value gives 0.
                    long mod = json.optLong("_modified", 0) * 1000L;
                    mainHandler.post(() -> callback.onSuccess(id, mod));
                } else {
                    String error = json.optString("error", json.optString("message", "Replace failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("Replace GPX error", e);
                reportError(callback, e);
            }
        });
    }

    public void updateGroup(String groupId, String name, String description, String imageUrl, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("action", "update_group");
                action.put("group_id", groupId);
                // Null arguments are left out of the request entirely, not sent as null.
                if (name != null) action.put("name", name);
                if (description != null) action.put("description", description);
                if (imageUrl != null) action.put("image_url", imageUrl);
                String resp = postAuthorized("/groups", action);
                JSONObject json = new JSONObject(resp);
                String msg = json.optString("message", "Group updated");
                mainHandler.post(() -> callback.onSuccess(msg));
            } catch (Exception e) {
                logError("updateGroup error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void deleteLocation(String shareId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("action", "delete");
                action.put("location_id", shareId);
                String resp = postJson("/my-locations", action, true);
                JSONObject json = new JSONObject(resp);
                // A missing "success" counts as failure. On success the server message is ignored
                // and "Deleted" is always reported.
                if (json.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess("Deleted"));
                } else {
                    String error = json.optString("error", "Delete failed");
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("deleteLocation error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getLocation(String locationId, ObjectCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String resp = getRequest("/locations/" + locationId);
                // A missing "data" object is reported as "No data". This method does not log
                // failures.
                JSONObject json = new JSONObject(resp).optJSONObject("data");
                if (json != null) {
                    Spot loc = Spot.fromJson(json);
                    mainHandler.post(() -> callback.onSuccess(loc));
                } else {
                    mainHandler.post(() -> callback.onError("No data"));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void reportContent(String contentType, String contentId, String reason, String details, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject action = new JSONObject();
                action.put("content_type", contentType);
                action.put("content_id", contentId);
                action.put("reason", reason);
                action.put("details", details);
                String resp = postAuthorized("/report", action);
                JSONObject json = new JSONObject(resp);
                // A missing "success" counts as failure.
                if (json.optBoolean("success")) {
                    mainHandler.post(() -> callback.onSuccess(json.optString("message", "Report submitted")));
                } else {
                    mainHandler.post(() -> callback.onError(json.optString("error", "Failed")));
                }
            } catch (Exception e) {
                logError("reportContent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * onFailure and onHttpError fall back to onError. Implementations that override only onError
     * receive the message or body and lose the code.
     */
    public interface RecordCallback {
        default void onFailure(String code, String message) {
            onError(message);
        }

        void onSuccess(String first, String second, HubUser record);

        default void onHttpError(int code, String body) {
            onError(body);
        }

        void onError(String error);
    }

    public interface StreamCallback {
        void onSuccess(InputStream stream, String contentType);

        void onError(String error);
    }

    public interface StatusListener {
        void onMessage(String message);

        void onStatus(String message, int value, boolean flag);
    }

    public interface EventListCallback2 {
        void onSuccess(List events, boolean flag);

        void onError(String error);
    }

    public interface ArticleCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.social.Article article);

        void onError(String error);
    }

    public interface JsonCallback2 {
        void onSuccess(org.json.JSONObject data);

        void onFailure(String message, int code, String body);
    }

    public interface LocationUpdateCallback {
        /**
         * @param isPublic    resolved public flag (server value, else what was sent)
         * @param approved    server's approved flag, or null when the server sent none
         * @param missingOnly true if the only missing requirement is a primary photo
         * @param notice      server free-text notice, or null
         */
        void onSuccess(boolean isPublic, Boolean approved,
                       boolean missingOnly, String notice);

        void onError(String error);
    }

    public interface PlaceListener {
        void onEmpty();

        void onPlace(String name, double latitude, double longitude, String label);
    }

    public interface DrawingCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Drawing drawing);

        void onError(String error);
    }

    /** Update a group drawing. Posts to /groups/{groupId}/drawings. */
    public void updateGroupDrawing(String groupId, org.json.JSONObject payload, DrawingCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String response = postAuthorized("/groups/" + groupId + "/drawings", payload);
                org.json.JSONObject json = new org.json.JSONObject(response);
                org.json.JSONObject drawingObj = json.optJSONObject("drawing");
                // A reply without "drawing" is turned into an error carrying the server's "error"
                // text, or "Update failed" if there is none.
                if (drawingObj == null) {
                    throw new IOException(json.optString("error", "Update failed"));
                }
                com.renvaren.dmdplayground.hub.groups.Drawing drawing =
                        com.renvaren.dmdplayground.hub.groups.Drawing.fromJson(drawingObj);
                mainHandler.post(() -> callback.onSuccess(drawing));
            } catch (Exception e) {
                logError("updateGroupDrawing error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void shutdown() {
        // The flag is set before the executors are stopped so that tasks interrupted by
        // shutdownNow already see it in their catch blocks. After this, methods that submit to
        // these executors are rejected.
        shuttingDown = true;
        ioExecutor.shutdownNow();
        backgroundExecutor.shutdownNow();
        liveExecutor.shutdownNow();
        fileExecutor.shutdownNow();
    }

    /** Check whether a location is in the user's favorites. Posts to /favorite-locations with action=check. */
    public void getLocationFavoriteStatus(String locationId, BooleanCallback callback) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("action", "check");
                payload.put("location_id", locationId);
                String response = postJson("/favorite-locations", payload, true);
                // A missing "in_favorites" reads as false, the same as "not a favorite".
                boolean inFavorites = new org.json.JSONObject(response).optBoolean("in_favorites", false);
                mainHandler.post(() -> callback.onSuccess(inFavorites));
            } catch (Exception e) {
                logError("getLocationFavoriteStatus error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Tell the hub how the user responded to a navigate-to request. Fire-and-forget. */
    public void navigateTo(String spotId, String action) {
        // Without a token or spotId the call does nothing and reports nothing. A null action is
        // dropped from the JSON, since org.json removes a key put with null.
        if (authToken == null || spotId == null) return;
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("action", action);
                payload.put("destination_id", spotId);
                Request request = new Request.Builder()
                        .url("https://app.hub.example/api/ios/navigate-to")
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(RequestBody.create(payload.toString(),
                                MediaType.parse("application/json")))
                        .build();
                OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
                Response response = clientBuilder
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .readTimeout(10L, TimeUnit.SECONDS)
                        .callTimeout(10000L, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request)
                        .execute();
                // The response is closed without reading it; failures are only logged, with no
                // callback.
                if (response != null) response.close();
            } catch (Exception e) {
                Log.e("HubApiService", "Navigate-to respond failed: " + e.getMessage());
            }
        });
    }

    /** Update a group event. Posts to /groups/{groupId} with action=update_event; null fields are left out. */
    public void updateGroupEvent(String groupId, int eventId, String title,
            String description, String date,
            String linkUrl, GroupCallback2 callback) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("action", "update_event");
                payload.put("event_id", eventId);
                // Only non-null fields are sent; eventId is always included.
                if (title != null) payload.put("title", title);
                if (description != null) payload.put("description", description);
                if (date != null) payload.put("date", date);
                if (linkUrl != null) payload.put("link_url", linkUrl);

                String response = postAuthorized("/groups/" + groupId, payload);
                org.json.JSONObject json = new org.json.JSONObject(response);
                org.json.JSONObject data = json.optJSONObject("event");
                // A reply without an "event" object still counts as success and yields an empty
                // Event.
                com.renvaren.dmdplayground.hub.groups.Event event = data != null
                        ? com.renvaren.dmdplayground.hub.groups.Event.fromJson(data)
                        : new com.renvaren.dmdplayground.hub.groups.Event();
                mainHandler.post(() -> callback.onSuccess(event));
            } catch (Exception e) {
                logError("updateGroupEvent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Download a GeoPDF map into [dest], writing to a ".part" file first and
     * renaming it once the body is complete and looks like a PDF.
     */
    public void downloadGeoPdf(String mapId, long maxBytes, File dest) throws IOException {
        // mapId must be exactly 24 lowercase hex characters, or ArgumentFailures.fail is reached
        // and no request is made. The pattern also keeps the id, which is appended to the query
        // unescaped, from adding characters that would change the query string.
        if (mapId.matches("[a-f0-9]{24}")) {
            // The body goes to a sibling ".part" file so dest never holds a partial download. The
            // finally below deletes tmp on every path; after a successful rename tmp no longer
            // exists.
            File tmp = new File(dest.getPath() + ".part");
            File parent = dest.getParentFile();
            if (parent != null && (parent.isDirectory() || parent.mkdirs())) {
                Request.Builder builder = new Request.Builder()
                        .url(getGeoPdfMapsUrl() + "?id=" + mapId + "&content=1")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                if (authToken != null) {
                    builder.addHeader("Authorization", "Bearer " + authToken);
                }
                OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                OkHttpClient client = clientBuilder.connectTimeout(15000L, unit).readTimeout(30000L, unit).callTimeout(900000L, unit).build();
                // This method blocks the calling thread for the whole transfer and reports failure
                // by throwing, unlike the callback methods. Its 900000 ms value (15 minutes)
                // matches the one downloadGpxAttachment uses for PDFs.
                try {
                    try (Response response = client.newCall(builder.build()).execute()) {
                        ResponseBody body = response.body();
                        if (!response.isSuccessful() || body == null) {
                            throw new IOException("geopdf download " + response.code());
                        }
                        try (InputStream in = body.byteStream();
                             FileOutputStream out = new FileOutputStream(tmp, false)) {
                            byte[] buf = new byte[65536];
                            long total = 0L;
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                total += n;
                                // The running total is checked before each write, so a body of
                                // exactly maxBytes is accepted. One byte more throws before that
                                // chunk is written, and the finally removes what was written.
                                if (total > maxBytes) {
                                    throw new IOException("body larger than " + maxBytes);
                                }
                                out.write(buf, 0, n);
                            }
                            out.flush();
                        }
                    }
                    // The type check runs only after the streams above are closed, so it sees the
                    // complete file.
                    if (!isPdf(tmp)) {
                        throw new IOException("not a PDF");
                    }
                    // If the first rename fails, an existing dest is deleted and the rename tried
                    // once more. A second failure throws, and any previous dest has already been
                    // deleted by then.
                    if (!tmp.renameTo(dest)) {
                        dest.delete();
                        if (!tmp.renameTo(dest)) {
                            throw new IOException("rename failed: " + dest);
                        }
                    }
                } finally {
                    tmp.delete();
                }
                return;
            }
            // Reached when dest has no parent path or the folder can neither be found nor created.
            throw new IOException("no folder for " + dest);
        }
        throw new IllegalArgumentException("bad map id");
    }

    public String getForMapData(String id) throws IOException {
        return getRequest("/" + id + "?for_map=1");
    }

    public void markNotificationsRead() {
        notificationPost("/notifications/mark-read?v=3", new JSONObject());
    }

    /** Revoke a GPX share link. Posts to /my-gpx with action=revoke_share_link. */
    public void revokeShareLink(String linkId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("action", "revoke_share_link");
                payload.put("token", linkId);

                String response = postJson("/my-gpx", payload, true);
                org.json.JSONObject json = new org.json.JSONObject(response);

                // Success passes an empty string. On failure, "error" is preferred, then
                // "message", then a fixed text.
                if (json.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(""));
                } else {
                    String msg = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(msg));
                }
            } catch (Exception e) {
                logError("Revoke share link error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Change download/collection permissions of a shared file. */
    public void updateFilePermissions(String path, int fileId, boolean allowDownload,
            boolean allowCollection, StringCallback callback) {
        // The payload is built on the calling thread; a JSONException is still delivered through
        // mainHandler like other errors.
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "update_permissions");
            payload.put("file_id", fileId);
            payload.put("allow_download", allowDownload);
            payload.put("allow_collection", allowCollection);
            postWithCallback(path, payload, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    /**
     * Download an attachment (a photo, or a PDF when [pdf] is set and not
     * [original]) to [dest] via a ".part" file, checking free space and size.
     */
    public void downloadGpxAttachment(String fileId, boolean original, boolean pdf, long expectedSize,
            File dest, FileCallback callback) {
        // The same condition, pdf && !original, picks the executor, the third timeout value
        // (900000 ms instead of 60000 ms) and the PDF-versus-photo check below; keep all three in
        // step.
        Executor executor = pdf && !original ? fileExecutor : ioExecutor;
        executor.execute(() -> {
            File tmp = new File(dest.getPath() + ".part");
            try {
                File parent = dest.getParentFile();
                if (parent == null || !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("no folder for " + dest);
                }
                // The default cap is 104857600 bytes (100 MiB). A positive expectedSize lowers the
                // cap only for non-original files: expectedSize 2,000,000 gives limit 2,000,000.
                // An original download ignores expectedSize and keeps 100 MiB.
                long limit = 104857600L;
                if (expectedSize > 0L && !original) {
                    limit = Math.min(expectedSize, 104857600L);
                }
                // Require the expected size plus a 32 MB margin.
                if (parent.getUsableSpace() < (expectedSize <= 0L ? 0L : expectedSize) + 33554432L) {
                    // With expectedSize 10,000,000 this needs 43,554,432 usable bytes. A size of 0
                    // or less is treated as unknown and needs only the 33,554,432-byte margin.
                    // Nothing has been written yet, so there is no tmp to remove.
                    mainHandler.post(() -> callback.onError("not enough space"));
                    return;
                }
                Request.Builder builder = new Request.Builder()
                        .url(attachmentUrl(fileId, original))
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                if (authToken != null) {
                    builder.addHeader("Authorization", "Bearer " + authToken);
                }
                OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                try (Response response = clientBuilder
                        .connectTimeout(15000L, unit)
                        .readTimeout(30000L, unit)
                        .callTimeout(pdf && !original ? 900000L : 60000L, unit)
                        .build()
                        .newCall(builder.build())
                        .execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        String message = "Download failed (" + response.code() + ")";
                        try {
                            // With no body an empty string is parsed, which throws and is ignored,
                            // leaving the message without a server detail.
                            String serverError = new JSONObject(body != null ? body.string() : "").optString("error", "");
                            if (!serverError.isEmpty()) {
                                message = message + ": " + serverError;
                            }
                        } catch (Exception ignored) {
                            // The error body is optional and need not be JSON.
                        }
                        String finalMessage = message;
                        // This error and the no-space one are posted even while shuttingDown; only
                        // the catch below checks the flag.
                        mainHandler.post(() -> callback.onError(finalMessage));
                        return;
                    }
                    try (InputStream in = body.byteStream();
                         FileOutputStream out = new FileOutputStream(tmp, false)) {
                        byte[] buf = new byte[32768];
                        long total = 0L;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // As in downloadGeoPdf, a body of exactly limit bytes passes and the
                            // first chunk past it throws before being written.
                            if (total > limit) {
                                throw new IOException("body larger than " + limit);
                            }
                            out.write(buf, 0, n);
                        }
                        out.flush();
                    }
                }
                // The streams are closed before this check, so the whole file is on disk.
                if (pdf && !original ? !isPdf(tmp) : !isJpeg(tmp)) {
                    throw new IOException(pdf && !original ? "not a PDF" : "not a photo");
                }
                if (!tmp.renameTo(dest)) {
                    dest.delete();
                    if (!tmp.renameTo(dest)) {
                        throw new IOException("rename failed: " + dest);
                    }
                }
                mainHandler.post(() -> callback.onSuccess(dest));
            } catch (Exception e) {
                // tmp is removed on any failure. On success it was already renamed to dest.
                tmp.delete();
                // After shutdown an interrupted download posts neither onSuccess nor onError, so
                // callers must not wait for a callback.
                if (!shuttingDown) {
                    logError("downloadGpxAttachment error", e);
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    /** Load the user's events and pass them to the callback and the current listener. */
    public void getMyEvents(EventListCallback2 callback) {
        ioExecutor.execute(() -> {
            try {
                JSONArray items = new JSONObject(getRequest("/my-events")).optJSONArray("items");
                List<com.renvaren.dmdplayground.hub.social.Event> events = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        events.add(com.renvaren.dmdplayground.hub.social.Event.fromJson(items.getJSONObject(i)));
                    }
                }
                mainHandler.post(() -> {
                    callback.onSuccess(events, false);
                    // The volatile listener is read once so the null check and the call use the
                    // same instance. The callback runs first and gets the list itself. The
                    // listener gets an unmodifiable view of that same list, so changes the
                    // callback makes are visible to the listener.
                    HubListener current = listener;
                    if (current != null) {
                        current.onItemsChanged(Collections.unmodifiableList(events));
                    }
                });
            } catch (Exception e) {
                logError("getMyEvents error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Mark all feed notifications as read. Posts { action: "mark_read" } to /feed-notifications. */
    public void markFeedNotificationsRead() {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("action", "mark_read");
                postJson("/feed-notifications", payload, true);
            } catch (Exception e) {
                logError("markFeedNotificationsRead error", e);
            }
        });
    }

    /** Revoke a group invite link. Posts to /groups/{groupId} with action=revoke_invite_link. */
    public void revokeGroupInviteLink(String groupId, String token, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("action", "revoke_invite_link");
                payload.put("token", token);
                String response = postAuthorized("/groups/" + groupId, payload);
                org.json.JSONObject json = new org.json.JSONObject(response);
                if (json.optBoolean("success", false)) {
                    // On success the server's "message" is passed to onSuccess, with a fixed text
                    // when it is absent.
                    String msg = json.optString("message", "Invite link revoked");
                    mainHandler.post(() -> callback.onSuccess(msg));
                    return;
                }
                String msg = json.optString("error", json.optString("message", "Request failed"));
                mainHandler.post(() -> callback.onError(msg));
            } catch (Exception e) {
                logError("revokeGroupInviteLink error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Save an edited location via /my-locations. */
    public void updateLocation(JSONObject payload, LocationUpdateCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // payload is read on the executor thread after this method returns, so callers
                // should leave it unchanged afterwards.
                String response = postJson("/my-locations", payload, true);
                JSONObject json = new JSONObject(response);
                if (!json.optBoolean("success", false)) {
                    String msg = json.optString("error", "Update failed");
                    mainHandler.post(() -> callback.onError(msg));
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // If the server sends no "public", the value sent in payload is used, defaulting
                // to false.
                boolean isPublic = payload.optBoolean("public", false);
                if (data != null) {
                    isPublic = data.optBoolean("public", isPublic);
                }
                // approved is null both when data is absent and when it lacks the key, so null
                // means "not reported", not false.
                Boolean approved = data != null && data.has("approved")
                        ? Boolean.valueOf(data.optBoolean("approved", false)) : null;
                String notice = "";
                if (data != null) {
                    notice = data.optString("notice", "");
                }
                JSONArray missing = data != null ? data.optJSONArray("missing") : null;
                // This is true only for a single entry exactly equal to "a primary photo"; any
                // other entry or a second one makes it false.
                boolean missingOnlyPhoto = missing != null && missing.length() == 1
                        && "a primary photo".equals(missing.optString(0));
                // An empty or missing notice is reported as null.
                String noticeOrNull = notice.isEmpty() ? null : notice;
                boolean resolvedPublic = isPublic;
                mainHandler.post(() -> callback.onSuccess(resolvedPublic, approved, missingOnlyPhoto, noticeOrNull));
            } catch (Exception e) {
                logError("updateLocation error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void openStream(String url, StreamCallback callback) {
        requestStream(url, false, callback);
    }

    /** Load a news article from /news/{id}. */
    public void getNewsDetail(String articleId, ArticleCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String response = getRequest("/news/" + articleId);
                JSONObject data = new JSONObject(response).optJSONObject("data");
                // A reply without a "data" object is reported as an error rather than as an empty
                // article.
                if (data != null) {
                    com.renvaren.dmdplayground.hub.social.Article article =
                            com.renvaren.dmdplayground.hub.social.Article.fromJson(data);
                    mainHandler.post(() -> callback.onSuccess(article));
                    return;
                }
                mainHandler.post(() -> callback.onError("No article data"));
            } catch (Exception e) {
                logError("getNewsDetail error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface ProfileCallback {
        void onSuccess(HubUser profile);
        void onError(String error);
    }

    /** Callback for saving prerendered routes: returns the server's modified time in ms, or 0. */
    public interface PrerenderSaveCallback {
        /**
         * This has no default, unlike the other callbacks, so every implementer must handle HTTP
         * errors itself.
         */
        void onHttpError(int httpStatus, String message);
        void onSuccess(long remoteModifiedMs);
        void onError(String error);
    }

    public interface ListPageCallback {
        void onSuccess(List data, boolean hasMore);
        void onError(String error);
    }

    public interface ChatMessageCallback {
        void onSuccess(ChatMessage response);
        void onError(String error);
    }

    /** Callback with both list data and a boolean flag (e.g. has_more). */
    public interface ListBoolCallback {
        void onSuccess(List data, boolean hasMore);
        void onError(String error);
    }

    // ── Group Event callbacks ─────────────────────────────────────────────

    /** Callback returning a single parsed group event. */
    public interface GroupEventGroupCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Event event);
        void onError(String error);
    }

    /** Callback with a boolean flag plus an integer. */
    public interface StatusCountCallback {
        void onSuccess(boolean flag, int count);
        void onError(String error);
    }

    /** Callback with text plus boolean flag. */
    public interface TextBoolCallback {
        void onSuccess(String text, boolean flag);
        void onError(String error);
    }

    // =========================================================================
    // NAVIGATE — public locations / GPX browse (server-side pagination)
    // =========================================================================

    public interface PublicLocationPageCallback {
        void onPage(List<Spot> items, boolean hasMore);
        void onError(String message);
    }

    public interface PublicGpxPageCallback {
        void onPage(List<RouteSummary> items, boolean hasMore);
        void onError(String message);
    }

    public void getPublicLocations(int page, int itemsPerPage,
                                   String country, String continent,
                                   String searchQuery,
                                   PublicLocationPageCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // itemsPerPage of 0 or less falls back to 10. The page number is sent as given.
                // The fragment from searchParam is appended directly after the page number.
                StringBuilder path = new StringBuilder("/locations?page=").append(page)
                        .append(searchParam(searchQuery))
                        .append("&per_page=").append(itemsPerPage > 0 ? itemsPerPage : 10);
                // Null or empty filters are left out of the query. Values are URL-encoded as
                // UTF-8, so "North America" is sent as "North+America".
                if (country != null && !country.isEmpty()) {
                    path.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    path.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }

                String body = getRequest(path.toString());
                JSONObject json = new JSONObject(body);
                JSONArray items = json.optJSONArray("items");
                List<Spot> out = new ArrayList<>();
                // A response without an "items" array gives an empty page, not an error.
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        // getJSONObject throws when an element is not an object. That fails the
                        // whole page through onError.
                        out.add(Spot.fromJson(items.getJSONObject(i)));
                    }
                }
                // A missing has_more flag counts as the last page.
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onPage(out, hasMore));
            } catch (Exception e) {
                logError("getPublicLocations error", e);
                // e.getMessage() can be null, so onError may receive null.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getPublicGpx(int page, int itemsPerPage,
                             String country, String continent,
                             String sortBy, String searchQuery,
                             PublicGpxPageCallback callback) {
        ioExecutor.execute(() -> {
            try {
                StringBuilder path = new StringBuilder("/gpx?page=").append(page)
                        .append(searchParam(searchQuery))
                        .append("&per_page=").append(itemsPerPage > 0 ? itemsPerPage : 10);
                // Same rule as getPublicLocations: null or empty filters are skipped, and values
                // are UTF-8 URL-encoded.
                if (country != null && !country.isEmpty()) {
                    path.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    path.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));
                }
                if (sortBy != null && !sortBy.isEmpty()) {
                    path.append("&sort_by=").append(URLEncoder.encode(sortBy, "UTF-8"));
                }

                String body = getRequest(path.toString());
                JSONObject json = new JSONObject(body);
                JSONArray items = json.optJSONArray("items");
                List<RouteSummary> out = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        out.add(RouteSummary.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onPage(out, hasMore));
            } catch (Exception e) {
                logError("getPublicGpx error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // HTTP UTILITIES
    // =========================================================================

    // =========================================================================
    // NOTIFICATIONS
    // =========================================================================

    public void markNotificationsSeen() {
        // Sends an empty JSON object as the body. No callback is involved.
        notificationPost("/notifications/seen?v=3", new JSONObject());
    }

    public void markNotificationsRead(List ids) {
        // A null or empty id list returns without sending any request.
        if (ids == null || ids.isEmpty()) return;
        JSONObject body = new JSONObject();
        try { body.put("ids", new JSONArray(ids)); } catch (Exception ignored) {}
        notificationPost("/notifications/read?v=3", body);
    }

    // =========================================================================
    // PROFILE
    // =========================================================================

    public void getProfile(ProfileCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String body = getRequest("/user/me");
                JSONObject json = new JSONObject(body);
                // Accepts a profile either wrapped in "data" or as the top-level object.
                JSONObject data = json.has("data") ? json.getJSONObject("data") : json;
                HubUser profile = parseProfile(data);
                mainHandler.post(() -> callback.onSuccess(profile));
            } catch (Exception e) {
                logError("Get profile error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // GPX LIBRARY — UPLOAD
    // =========================================================================

    /**
     * Upload a new GPX file to the library.
     *
     * @param gpxData  The raw bytes of the GPX file.
     * @param filename Filename reported to the server.
     * @param folderId Target folder, or null for root.
     */
    public void uploadGpx(byte[] gpxData, String filename, Integer folderId, UploadCallback callback) {
        // The size check runs on the caller's thread. When it returns true, the call ends without
        // queueing any request.
        if (isGpxTooLarge(gpxData, filename, callback)) return;
        ioExecutor.execute(() -> {
            try {
                // The boundary includes the current time, so each upload gets its own marker
                // string.
                String boundary = "----DMDUploadBoundary" + System.currentTimeMillis();
                String respBody = uploadGpxMultipart("/my-gpx", boundary, gpxData, filename, folderId);
                JSONObject json = new JSONObject(respBody);

                if (json.optBoolean("success", false)) {
                    // gpx_id is read from the top level, falling back to data.gpx_id / data.id.
                    String newId = json.optString("gpx_id", null);
                    if (newId == null) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            newId = data.optString("gpx_id", data.optString("id", null));
                        }
                    }
                    final String finalId = newId;
                    // The server sends _modified in seconds, so 1234 becomes 1234000 ms. A missing
                    // key gives 0, which the callback treats as "no usable timestamp".
                    long remoteModifiedMs = json.optLong("_modified", 0) * 1000L;
                    mainHandler.post(() -> callback.onSuccess(finalId, remoteModifiedMs));
                } else {
                    // The "error" text is preferred over "message", and the fixed text is used
                    // when both are absent.
                    String error = json.optString("error", json.optString("message", "Upload failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("Upload GPX error", e);
                reportError(callback, e);
            }
        });
    }

    // =========================================================================
    // GPX LIBRARY — DOWNLOAD (file cache)
    // =========================================================================

    /**
     * Streaming download of a library GPX file. Body bytes are read directly
     * from the OkHttp response as the caller consumes the stream — no full
     * buffering on the heap.
     * <p>
     * {@code background} selects {@link #backgroundExecutor} instead of
     * {@link #ioExecutor}. On success the callback runs on the worker thread;
     * errors are posted to the main thread.
     */
    public void downloadGpxContent(String gpxId, boolean background, StreamCallback callback) {
        // Selects backgroundExecutor when background is true, otherwise ioExecutor.
        Executor pool = background ? backgroundExecutor : ioExecutor;
        pool.execute(() -> {
            try {
                String fullUrl = "https://api.service.example/api/ios/gpx/" + gpxId + "/content";
                Request.Builder requestBuilder = new Request.Builder()
                        .url(fullUrl)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                // When no token is set, the request goes out without an Authorization header.
                if (authToken != null) {
                    requestBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                // Derived client with timeouts suited to streaming a GPX body.
                OkHttpClient clientWithTimeouts = HubHttpClient.newBuilder()
                        .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                        .readTimeout(30000L, TimeUnit.MILLISECONDS)
                        .callTimeout(60000L, TimeUnit.MILLISECONDS)
                        .build();
                Response response = clientWithTimeouts.newCall(requestBuilder.build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // The suggested name is always the id plus ".gpx".
                    String name = gpxId + ".gpx";
                    // The stream goes to the callback on the pool thread, not the main thread, so
                    // the caller can read the body without blocking the UI. From here on the
                    // callback owns the response and must close the stream, or the connection
                    // stays held open. If onSuccess throws, the catch below also posts onError.
                    callback.onSuccess(new ResponseBodyStream(response.body()), name);
                    // We deliberately do NOT close response.body() here —
                    // ResponseBodyStream.close() owns it.
                } else {
                    // The error body is read before close(), because it cannot be read after the
                    // response is closed. A failure while reading it is ignored, and the message
                    // then carries only the status code.
                    int code = response.code();
                    String errBody = "";
                    try {
                        if (response.body() != null) {
                            errBody = response.body().string();
                        }
                    } catch (Exception ignored) {}
                    // Close only on this failure path. On success, ResponseBodyStream owns the
                    // body.
                    response.close();
                    Log.w("HubApiService", "downloadGpxContent failed: HTTP " + code + " body=" + errBody);
                    final String finalErr = errBody;
                    mainHandler.post(() -> callback.onError(
                            "Download failed (" + code + ")" + (finalErr.isEmpty() ? "" : ": " + finalErr)));
                }
            } catch (Exception e) {
                logError("downloadGpxContent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Defaults to ioExecutor.
     */
    public void downloadRoadbookContent(String roadbookId, StreamCallback callback) {
        downloadRoadbookContent(roadbookId, false, callback);
    }

    /**
     * Streaming download of a roadbook, same flow as
     * {@link #downloadGpxContent(String, boolean, StreamCallback)}.
     */
    public void downloadRoadbookContent(String roadbookId, boolean background, StreamCallback callback) {
        // Same executor choice as downloadGpxContent.
        Executor pool = background ? backgroundExecutor : ioExecutor;
        pool.execute(() -> {
            try {
                String fullUrl = "https://api.service.example/api/ios/roadbook/" + roadbookId + "/content";
                Request.Builder requestBuilder = new Request.Builder()
                        .url(fullUrl)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                if (authToken != null) {
                    requestBuilder.addHeader("Authorization", "Bearer " + authToken);
                }
                OkHttpClient clientWithTimeouts = HubHttpClient.newBuilder()
                        .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                        .readTimeout(30000L, TimeUnit.MILLISECONDS)
                        .callTimeout(60000L, TimeUnit.MILLISECONDS)
                        .build();
                Response response = clientWithTimeouts.newCall(requestBuilder.build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // This uses the ".gpx" extension as well, the same as the GPX download.
                    String name = roadbookId + ".gpx";
                    callback.onSuccess(new ResponseBodyStream(response.body()), name);
                    // ResponseBodyStream.close() owns the response body.
                } else {
                    int code = response.code();
                    String errBody = "";
                    try {
                        if (response.body() != null) {
                            errBody = response.body().string();
                        }
                    } catch (Exception ignored) {}
                    response.close();
                    Log.w("HubApiService", "downloadRoadbookContent failed: HTTP " + code + " body=" + errBody);
                    final String finalErr = errBody;
                    mainHandler.post(() -> callback.onError(
                            "Download failed (" + code + ")" + (finalErr.isEmpty() ? "" : ": " + finalErr)));
                }
            } catch (Exception e) {
                logError("downloadRoadbookContent error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // GPX LIBRARY — IMAGES
    // =========================================================================

    /**
     * Upload a cover or trailmap image to a library GPX.
     * @param imageIndex 1 = cover, 2 = trailmap
     */
    public void uploadGpxImage(String gpxId, byte[] imageData, String filename, String mimeType,
                                int imageIndex, TextCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String boundary = "----DMDImgBoundary" + System.currentTimeMillis();
                String respBody = uploadGpxImage("/my-gpx", boundary, gpxId, imageData, filename, mimeType, imageIndex);
                JSONObject json = new JSONObject(respBody);
                if (json.optBoolean("success", false)) {
                    // Parse the image URL from the correct key based on index
                    String imgUrl = extractImageUrl(json, imageIndex);
                    mainHandler.post(() -> callback.onSuccess(imgUrl));
                } else {
                    String error = json.optString("error", json.optString("message", "Image upload failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("Upload GPX image error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Convenience overload: index 1 for a cover, 2 otherwise. */
    public void uploadGpxImageByFlag(String gpxId, byte[] imageData, String filename, String mimeType,
                                      boolean isCover, TextCallback callback) {
        // Any isCover value other than true maps to index 2.
        uploadGpxImage(gpxId, imageData, filename, mimeType, isCover ? 1 : 2, callback);
    }

    // =========================================================================
    // GPX LIBRARY — PRERENDERED ROUTES / MOVE
    // =========================================================================

    /** Save prerendered routes for a library GPX file. */
    public void savePrerenderedRoutes(String gpxId, JSONArray routes, PrerenderSaveCallback callback) {
        // This check runs on the caller's thread before anything is queued. The rejection is still
        // posted, so the callback always runs on the main thread.
        if (!HubIds.isContentId(gpxId)) {
            mainHandler.post(() -> callback.onError("Not a HUB library file"));
            return;
        }
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "save_prerendered");
                body.put("gpx_id", gpxId);
                body.put("prerendered_routes", routes);

                String respBody = postJson("/my-gpx", body, true);
                JSONObject json = new JSONObject(respBody);
                // Unlike uploadGpx, a response with no success flag counts as success here. Only
                // an explicit false reaches onError.
                if (json.optBoolean("success", true)) {
                    // Falls back to server_modified when _modified is absent. A value of 0 or less
                    // maps to 0 rather than a negative millisecond time.
                    long modified = json.optLong("_modified", json.optLong("server_modified", 0L));
                    long remoteModifiedMs = modified > 0L ? modified * 1000L : 0L;
                    mainHandler.post(() -> callback.onSuccess(remoteModifiedMs));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("Save prerendered error", e);
                // Only retryable HTTP failures go to onHttpError, with their status code. A
                // non-retryable HttpStatusException and all other exceptions go to onError.
                if (e instanceof HttpStatusException) {
                    HttpStatusException httpException = (HttpStatusException) e;
                    if (httpException.retryable) {
                        int statusCode = httpException.statusCode;
                        mainHandler.post(() -> callback.onHttpError(statusCode, e.getMessage()));
                        return;
                    }
                }
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Move a library item to another folder, or to the root when {@code targetFolderId} is null. */
    public void moveItem(String itemType, String itemId, Integer targetFolderId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "move_item");
                body.put("item_type", itemType);
                body.put("item_id", itemId);
                // Moving to the root sends an explicit JSON null, so the key is present rather
                // than left out.
                if (targetFolderId == null) {
                    body.put("target_folder_id", JSONObject.NULL);
                } else {
                    body.put("target_folder_id", targetFolderId.intValue());
                }
                handleMessageResponse(postJson("/my-gpx", body, true), callback);
            } catch (Exception e) {
                logError("Move item error", e);
                // Same split as savePrerenderedRoutes: retryable HTTP failures go to onHttpError,
                // and everything else goes to onError. StringCallback's default onHttpError
                // forwards to onError.
                if (e instanceof HttpStatusException) {
                    HttpStatusException httpException = (HttpStatusException) e;
                    if (httpException.retryable) {
                        int statusCode = httpException.statusCode;
                        mainHandler.post(() -> callback.onHttpError(statusCode, e.getMessage()));
                        return;
                    }
                }
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // FILE DOWNLOAD / GROUP FILES
    // =========================================================================

    public void downloadFile(String filename, int fileId, String fileType, DownloadCallback callback) {
        fetchGroupFile2(filename, fileId, fileType, "download", false, callback);
    }

    /** Move a group file into a folder, or to the root when {@code folderId} is null. */
    public void moveFile(String groupId, int fileId, Integer folderId, StringCallback callback) {
        // The body is built on the caller's thread. A JSONException from it is posted to the main
        // thread like the other errors.
        try {
            JSONObject body = new JSONObject();
            body.put("action", "move_file");
            body.put("file_id", fileId);
            // Same convention as moveItem: a null folderId is sent as an explicit JSON null.
            if (folderId != null) {
                body.put("folder_id", folderId);
            } else {
                body.put("folder_id", JSONObject.NULL);
            }
            postGroupFiles(groupId, body, callback);
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onError(e.getMessage()));
        }
    }

    /** Upload the active GPX of a group as a multipart request. */
    public void uploadActiveGroupGpx(String groupId, byte[] gpxData, String filename, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // The filename check ignores case and uses Locale.ROOT, so the device language
                // cannot change the lowercasing. "Ride.GPX" is kept. Null or "ride.xml" becomes
                // "group.gpx".
                String name = filename == null || !filename.toLowerCase(Locale.ROOT).endsWith(".gpx")
                        ? "group.gpx" : filename;
                MultipartBody multipart = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "upload_active_gpx")
                        .addFormDataPart("gpx_file", name, RequestBody.create(MediaType.parse("application/gpx+xml"), gpxData))
                        .build();
                // This client has longer limits than the download client: 60000, 60000 and 180000
                // ms against 15000, 30000 and 60000 ms.
                OkHttpClient client = HubHttpClient.newBuilder()
                        .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                        .readTimeout(60000L, TimeUnit.MILLISECONDS)
                        .callTimeout(180000L, TimeUnit.MILLISECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.service.example/api/ios/groups/" + groupId)
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .post(multipart)
                        .build();
                String respBody = parseResponse(client.newCall(request).execute());
                JSONObject json = new JSONObject(respBody);
                // A missing success flag counts as success. Only an explicit false is reported as
                // an error.
                if (!json.optBoolean("success", true)) {
                    String error = json.optString("error", json.optString("message", "Upload failed"));
                    mainHandler.post(() -> callback.onError(error));
                    return;
                }
                // When the server returns no message, the callback receives "OK".
                String message = json.optString("message", "OK");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logError("upload_active_gpx error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // GROUP CHAT & DRAWING
    // =========================================================================

    /**
     * Mark a group chat as read up to the given message.
     */
    public void markGroupChatAsRead(String eventId, int lastMessageId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body;
                body = new JSONObject();
                body.put("action", "mark_read");
                body.put("last_message_id", lastMessageId);

                String respBody = postAuthorized("/groups/" + eventId + "/chat", body);
                JSONObject json = new JSONObject(respBody);
                // Only the message text is read here. No success flag is checked, so any parseable
                // JSON body reaches onSuccess.
                String message = json.optString("message", "Marked as read");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logError("markGroupChatAsRead error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Save a drawing to a group.
     *
     * @param eventId         The group ID.
     * @param drawingType     The drawing type.
     * @param drawingDataJson The geometry data as a JSON string.
     * @param color           Color string.
     * @param title           Optional title.
     * @param description     Optional description.
     * @param iconName        Optional icon name.
     */
    public void saveGroupDrawing(String eventId, String drawingType, String drawingDataJson,
                                  String color, String title, String description, String iconName,
                                  DrawingCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body;
                body = new JSONObject();
                body.put("action", "save");
                body.put("drawing_type", drawingType);
                // A null drawingDataJson becomes "". new JSONObject("") throws, so the call ends
                // in onError without sending a request.
                String trimmed = drawingDataJson != null ? drawingDataJson.trim() : "";
                // Leading whitespace is trimmed first, so "  [..]" is still sent as an array.
                // Anything not starting with "[" must parse as a JSON object.
                if (trimmed.startsWith("[")) {
                    body.put("drawing_data", new JSONArray(trimmed));
                } else {
                    body.put("drawing_data", new JSONObject(trimmed));
                }
                body.put("color", color);
                // Optional fields are omitted when null, not sent as JSON null. The icon name goes
                // out under the key "icon".
                if (title != null) body.put("title", title);
                if (description != null) body.put("description", description);
                if (iconName != null) body.put("icon", iconName);

                String respBody = postAuthorized("/groups/" + eventId + "/drawings", body);
                JSONObject json = new JSONObject(respBody);
                JSONObject drawingJson = json.optJSONObject("drawing");
                // When the response has no "drawing" object, an empty Drawing is delivered rather
                // than an error.
                Drawing drawing = drawingJson != null ? Drawing.fromJson(drawingJson) : new Drawing();
                mainHandler.post(() -> callback.onSuccess(drawing));
            } catch (Exception e) {
                logError("saveGroupDrawing error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Send a chat message to a group.
     *
     * @param eventId The group ID.
     * @param message The message text.
     */
    public void sendGroupChatMessage(String eventId, String message, ChatMessageCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body;
                body = new JSONObject();
                body.put("action", "send_message");
                body.put("message", message);

                String respBody = postAuthorized("/groups/" + eventId + "/chat", body);
                JSONObject json = new JSONObject(respBody);
                JSONObject msgJson = json.optJSONObject("message");
                // When the response has no "message" object, an empty ChatMessage is delivered
                // rather than an error.
                ChatMessage sent = msgJson != null ? ChatMessage.fromJson(msgJson) : new ChatMessage();
                mainHandler.post(() -> callback.onSuccess(sent));
            } catch (Exception e) {
                logError("sendGroupChatMessage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // =========================================================================
    // PLANNER SYNC
    // =========================================================================

    public void getPlannerSession(JsonCallback callback) {
        fetchJsonData("/planner-session", "getPlannerSession", callback);
    }

    // =========================================================================
    // TOKEN UPDATE
    // =========================================================================

    public void setAccessToken(String token) {
        // authToken is volatile, so tasks already queued but not yet run use this new value.
        this.authToken = token;
    }

    public void setListener(HubListener l) {
        this.listener = l;
    }

    public interface ItemListCallback2 {
        void onSuccess(List<String> items);
        void onError(String error);
    }

    public interface FileSizeCallback {
        void onSuccess(File file, long fileVersion);
        void onError(String error);
    }

    public interface JsonCallback3 {
        void onSuccess(JSONObject json);
        void onFailure(String error, int statusCode, String rawBody);
    }

    // ==================== GROUPS API ====================

    /** Uploads a file to a group, optionally into a folder, as a multipart form. */
    public void uploadGroupFile(String groupId, byte[] data, String filename,
                                Integer folderId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                MultipartBody.Builder form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "upload");
                if (folderId != null) form.addFormDataPart("folder_id", String.valueOf(folderId));

                MediaType mediaType;
                // The suffix match is case-sensitive: "TRACK.GPX" is sent as
                // application/octet-stream.
                if (filename.endsWith(".gpx")) mediaType = MediaType.parse("application/gpx+xml");
                else if (filename.endsWith(".kml")) mediaType = MediaType.parse("application/vnd.google-earth.kml+xml");
                else if (filename.endsWith(".pdf")) mediaType = MediaType.parse("application/pdf");
                else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) mediaType = MediaType.parse("image/jpeg");
                else if (filename.endsWith(".png")) mediaType = MediaType.parse("image/png");
                else mediaType = MediaType.parse("application/octet-stream");

                form.addFormDataPart("file", filename, RequestBody.create(mediaType, data));
                MultipartBody body = form.build();

                Request request = new Request.Builder()
                    .url("https://app.service.example/api/ios/groups/" + groupId + "/files")
                    .addHeader("Authorization", "Bearer " + authToken)
                    .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                    .post(body).build();

                // A client is built for every upload rather than shared.
                OkHttpClient client = HubHttpClient.newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .callTimeout(180, TimeUnit.SECONDS)
                    .build();

                String bodyString = parseResponse(client.newCall(request).execute());
                JSONObject json = new JSONObject(bodyString);
                // A response without "message" still counts as success, using the default text.
                String msg = json.optString("message", "File uploaded");
                mainHandler.post(() -> callback.onSuccess(msg));
            } catch (Exception e) {
                logError("uploadGroupFile error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== ROADBOOK DOWNLOAD ====================

    /**
     * Downloads a roadbook PDF into partFile (resuming when possible), checks it and
     * moves it to targetFile. Success is reported on the download thread; errors are
     * posted to the main thread unless the service is shutting down.
     */
    public void downloadRoadbookPdf(String roadbookId, long expectedVersion, long expectedSize,
                                    File partFile, File targetFile, FileSizeCallback callback) {
        fileExecutor.execute(() -> {
            try {
                File parentDir = targetFile.getParentFile();
                if (parentDir == null || !parentDir.isDirectory() && !parentDir.mkdirs()) {
                    throw new IOException("no folder for " + targetFile);
                }
                long fileVersion = 0L;
                int attempts = 0;
                boolean complete = false;
                // At most two passes: a restart (outcome 3) or a written body each use one, and
                // outcome 2 leaves at once. Two restarts in a row end the loop with complete still
                // false.
                while (attempts < 2 && !complete) {
                    long have = partFile.isFile() ? partFile.length() : 0L;
                    // A partial file longer than the expected size cannot be resumed, so it is
                    // dropped and the download starts from zero.
                    if (expectedSize > 0L && have > expectedSize) {
                        partFile.delete();
                        have = 0L;
                    }
                    // Remaining bytes plus 32 MiB headroom
                    long needed = (expectedSize > 0L ? expectedSize - have : 0L) + 33554432L;
                    if (parentDir.getUsableSpace() < needed) {
                        Log.w("HubApiService", "downloadRoadbookPdf " + roadbookId + ": not enough space (need "
                            + needed + ", free " + parentDir.getUsableSpace() + ")");
                        mainHandler.post(() -> callback.onError("not enough space"));
                        // This return skips the shuttingDown check in the outer catch, so the
                        // error is posted even during shutdown.
                        return;
                    }

                    Request.Builder rb = new Request.Builder()
                        .url("https://app.service.example/api/ios/roadbook-pdf/" + roadbookId + "/content")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                        .get();
                    if (authToken != null) rb.addHeader("Authorization", "Bearer " + authToken);
                    // Resume only from what is already on disk; the classification below decides
                    // whether the server honoured the range.
                    if (have > 0L) rb.addHeader("Range", "bytes=" + have + "-");

                    OkHttpClient client = HubHttpClient.newBuilder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .callTimeout(900, TimeUnit.SECONDS)
                        .build();

                    try (Response response = client.newCall(rb.build()).execute()) {
                        int code = response.code();
                        long responseVersion = parseLongOrZero(response.header("X-File-Version"));
                        // 0 = resume (append), 1 = full body, 2 = already complete, 3 = restart, 4 = failed
                        int outcome = classifyRangeResponse(code, have, expectedSize,
                            parseContentRangeStart(response.header("Content-Range")), expectedVersion, responseVersion);

                        // The status code is always in the message; a JSON "error" field from the
                        // server is appended when present.
                        if (outcome == 4) {
                            String error = "Download failed (" + code + ")";
                            try {
                                String errorBody = response.body() != null ? response.body().string() : "";
                                String serverError = new JSONObject(errorBody).optString("error", "");
                                if (!serverError.isEmpty()) {
                                    error = error + ": " + serverError;
                                }
                            } catch (Exception ignored) {
                                // an unreadable error body keeps the plain message
                            }
                            Log.w("HubApiService", "downloadRoadbookPdf " + roadbookId + ": " + error);
                            String message = error;
                            mainHandler.post(() -> callback.onError(message));
                            return;
                        }
                        if (outcome == 3) {
                            partFile.delete();
                            attempts++;
                            continue;
                        }
                        if (outcome == 2) {
                            fileVersion = responseVersion;
                            complete = true;
                            break;
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            throw new IOException("empty body (" + code + ")");
                        }
                        boolean append = outcome == 0;
                        // A full body (outcome 1) overwrites the part file, so the byte count
                        // restarts at zero instead of adding to the old length.
                        if (!append) {
                            have = 0L;
                        }
                        boolean tooLarge = false;
                        try (InputStream in = body.byteStream();
                             FileOutputStream out = new FileOutputStream(partFile, append)) {
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                                have += read;
                                // Reading stops as soon as the known size is passed, so a wrong or
                                // endless body cannot fill the disk. The oversized part file is
                                // deleted below.
                                if (expectedSize > 0L && have > expectedSize) {
                                    tooLarge = true;
                                    break;
                                }
                            }
                            out.flush();
                            // The data must reach storage before the rename, so a crash cannot
                            // leave a renamed but truncated PDF.
                            out.getFD().sync();
                        }
                        if (tooLarge) {
                            partFile.delete();
                            throw new IOException("body larger than " + expectedSize);
                        }
                        fileVersion = responseVersion;
                        complete = true;
                        // A written body counts as an attempt; complete ends the loop, and the
                        // size and PDF checks below still apply.
                        attempts++;
                    }
                }

                if (!complete) {
                    throw new IOException("download restarted twice");
                }
                // A short file is kept so the next call can resume it with a Range request; only a
                // file longer than expected is deleted.
                if (expectedSize > 0L && partFile.length() != expectedSize) {
                    if (partFile.length() > expectedSize) {
                        partFile.delete();
                    }
                    throw new IOException("incomplete: " + partFile.length() + " of " + expectedSize);
                }
                if (!isPdf(partFile)) {
                    partFile.delete();
                    throw new IOException("not a PDF");
                }
                // If the rename fails, for example because the target already exists, the target
                // is deleted and the rename is tried once more.
                if (!partFile.renameTo(targetFile)) {
                    targetFile.delete();
                    if (!partFile.renameTo(targetFile)) {
                        throw new IOException("rename failed: " + targetFile);
                    }
                }
                // Called on the download thread, not posted, so the caller must switch threads
                // itself before touching the UI.
                callback.onSuccess(targetFile, fileVersion);
            } catch (Exception e) {
                // During shutdown errors are dropped, so the callback may never be called at all.
                if (!shuttingDown) {
                    logError("downloadRoadbookPdf error", e);
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    // ==================== FEED ====================

    public void editFeedPost(String postId, String content, StringCallback callback) {
        // Extra arguments are key and value pairs in order: post_id, then content.
        postFormAction("/feed/edit", "editFeedPost", callback, "post_id", postId, "content", content);
    }

    // ==================== FAVORITE LOCATIONS API ====================

    /**
     * Checks whether the location is a favourite, then toggles show_on_map (at most
     * twice) until the server's value matches showOnMap. A location that is not a
     * favourite is reported as an error.
     */
    public void setFavoriteLocationShowOnMap(String locationId, boolean showOnMap, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject checkPayload = new JSONObject();
                checkPayload.put("action", "check");
                checkPayload.put("location_id", locationId);

                JSONObject check = new JSONObject(postJson("/favorite-locations", checkPayload, true));
                String favoriteId = check.optString("favorite_id", "");
                boolean inFavorites = check.optBoolean("in_favorites", false);

                // A JSON null favorite_id reaches optString as the text "null", so it is rejected
                // together with an empty id.
                if (!inFavorites || favoriteId.isEmpty() || "null".equals(favoriteId)) {
                    mainHandler.post(() -> callback.onError("not a favourite"));
                    return;
                }

                // Starting from the opposite value makes the loop run at least once. Each toggle
                // flips the server value, so a toggle that lands on the wrong value is followed by
                // one more.
                boolean current = !showOnMap;
                // Stops after two toggles even if the server still disagrees, and success is
                // reported anyway.
                for (int attempt = 0; attempt < 2 && current != showOnMap; attempt++) {
                    JSONObject togglePayload = new JSONObject();
                    togglePayload.put("action", "toggle_show_on_map");
                    togglePayload.put("favorite_id", favoriteId);

                    JSONObject response = new JSONObject(postJson("/favorite-locations", togglePayload, true));
                    if (!response.optBoolean("success", false)) {
                        String error = response.optString("error", "toggle_show_on_map failed");
                        mainHandler.post(() -> callback.onError(error));
                        return;
                    }
                    // A response without show_on_map is taken as matching, which ends the loop.
                    current = response.optBoolean("show_on_map", showOnMap);
                }

                mainHandler.post(() -> callback.onSuccess("show_on_map updated"));
            } catch (Exception e) {
                logError("setFavoriteLocationShowOnMap error", e);
                mainHandler.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : "unknown"));
            }
        });
    }

    /**
     * Uploads an image for a user location into the given slot; the returned URL is
     * taken from the first non-empty of image_url, image{slot}_url, image_path and url.
     */
    public void uploadLocationImage(String locationId, byte[] imageData, int imageNumber, TextCallback callback) {
        // Only slot 1 is sent as primary; any other slot number is sent with is_primary 0.
        final boolean isPrimary = imageNumber == 1;
        ioExecutor.execute(() -> {
            try {
                // The timestamp makes the boundary differ between uploads.
                String boundary = "----DMDLocImgBoundary" + System.currentTimeMillis();
                MediaType mt = MediaType.parse("image/jpeg");
                MultipartBody body = new MultipartBody.Builder(boundary)
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "upload_image")
                    .addFormDataPart("location_id", locationId)
                    .addFormDataPart("is_primary", isPrimary ? "1" : "0")
                    .addFormDataPart("slot", String.valueOf(imageNumber))
                    .addFormDataPart("image", "photo.jpg", RequestBody.create(imageData, mt))
                    .build();

                Request.Builder rb = new Request.Builder()
                    .url("https://app.service.example/api/ios/my-locations")
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                    .post(body);
                if (authToken != null) rb.addHeader("Authorization", "Bearer " + authToken);

                OkHttpClient client = HubHttpClient.newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .callTimeout(180, TimeUnit.SECONDS)
                    .build();

                try (Response response = client.newCall(rb.build()).execute()) {
                    String bodyString = parseResponse(response);
                    JSONObject json = new JSONObject(bodyString);
                    if (json.optBoolean("success", false)) {
                        // Servers may name the URL in different fields; the first non-empty one
                        // wins. If none is present, onSuccess receives null.
                        String url = json.optString("image_url", null);
                        if (url == null || url.isEmpty()) url = json.optString("image" + imageNumber + "_url", null);
                        if (url == null || url.isEmpty()) url = json.optString("image_path", null);
                        if (url == null || url.isEmpty()) url = json.optString("url", null);
                        // Copied into a final local so the lambda can capture it.
                        String imageUrl = url;
                        mainHandler.post(() -> callback.onSuccess(imageUrl));
                    } else {
                        // Prefers "error", then "message", then a fixed text.
                        String err = json.optString("error", json.optString("message", "Image upload failed"));
                        mainHandler.post(() -> callback.onError(err));
                    }
                }
            } catch (Exception e) {
                logError("uploadLocationImage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Primary images go to slot 1, others to slot 2. */
    public void uploadLocationImage(String locationId, byte[] imageData, boolean isPrimary, TextCallback callback) {
        uploadLocationImage(locationId, imageData, isPrimary ? 1 : 2, callback);
    }

    // ==================== PUBLIC SERVICES API ====================

    public void getPublicServices(int page, int perPage, String country, String continent, String search,
                                   FolderListCallback2 callback) {
        ioExecutor.execute(() -> {
            try {
                // A perPage of zero or less falls back to 10; page 2 with perPage 0 gives
                // "/services?page=2…&per_page=10".
                StringBuilder url = new StringBuilder("/services?page=" + page + searchParam(search) + "&per_page=" + (perPage > 0 ? perPage : 10));
                // Country and continent are added only when non-empty, and are URL-encoded.
                if (country != null && !country.isEmpty()) url.append("&country=").append(URLEncoder.encode(country, "UTF-8"));
                if (continent != null && !continent.isEmpty()) url.append("&continent=").append(URLEncoder.encode(continent, "UTF-8"));

                String response = getRequest(url.toString());
                JSONObject json = new JSONObject(response);
                JSONArray items = json.optJSONArray("items");
                List<Object> folders = new ArrayList<>();
                // A response without "items" yields an empty list, not an error.
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        folders.add(com.renvaren.dmdplayground.hub.navigate.Poi.fromJson(items.getJSONObject(i)));
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(folders, hasMore));
            } catch (Exception e) {
                logError("getPublicServices error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getService(String serviceId, ObjectCallback callback) {
        ioExecutor.execute(() -> {
            try {
                String response = getRequest("/services/" + serviceId);
                JSONObject json = new JSONObject(response);
                // The service fields are wrapped in "data".
                JSONObject d = json.optJSONObject("data");
                if (d != null) {
                    com.renvaren.dmdplayground.hub.navigate.Poi poi = com.renvaren.dmdplayground.hub.navigate.Poi.fromJson(d);
                    mainHandler.post(() -> callback.onSuccess(poi));
                } else {
                    mainHandler.post(() -> callback.onError("No data"));
                }
            } catch (Exception e) {
                // Unlike other calls, failures here are not logged.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * Fetches one signature track by slug or id; like {@link #getService}, the
     * guide is wrapped in "data".
     */
    public void getSignatureTrack(String slugOrId, ObjectCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // The slug or id is encoded because it forms one path segment; URLEncoder uses
                // form encoding, so a space becomes "+".
                String response = getRequest("/signature-tracks/" +
                    java.net.URLEncoder.encode(slugOrId, "UTF-8"));
                JSONObject json = new JSONObject(response);
                JSONObject d = json.optJSONObject("data");
                if (d != null) {
                    com.renvaren.dmdplayground.hub.navigate.TrailGuide guide =
                        com.renvaren.dmdplayground.hub.navigate.TrailGuide.fromJson(d);
                    mainHandler.post(() -> callback.onSuccess(guide));
                } else {
                    mainHandler.post(() -> callback.onError("No data"));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== NOTIFICATIONS ====================

    /** Fetches grouped notifications for a lane, optionally only those before a given value. */
    public void getNotificationGroups(String lane, long before, JsonCallback callback) {
        String endpoint = "/notifications?v=3&lane=" + urlEncode(lane)
            + (before > 0 ? "&before=" + before : "");
        executeJsonRequest("notificationGroups", () -> getRequest(endpoint), callback);
    }

    /** POSTs payload with the token; the reply's message or error goes to callback. */
    public final void postWithCallback(String path, JSONObject payload, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                handleMessageResponse(postJson(path, payload, true), callback);
            } catch (Exception e) {
                logError("post " + path + " error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /** Fire-and-forget POST to a notification endpoint; failures are only logged. */
    public final void notificationPost(String path, JSONObject payload) {
        // No callback: the caller never learns whether the post succeeded.
        ioExecutor.execute(() -> {
            try {
                postJson(path, payload, true);
            } catch (Exception e) {
                logError("notificationPost " + path + " error", e);
            }
        });
    }

    public void getUnseenNotificationCount(CountCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // A missing "unseen" field counts as zero.
                int unseen = new JSONObject(getRequest("/notifications/count?v=3")).optInt("unseen", 0);
                mainHandler.post(() -> callback.onCount(unseen));
            } catch (Exception e) {
                logError("notificationsUnseen error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void setCollectedShowOnMap(String token, boolean show, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "set_collected_show_on_map");
                payload.put("token", token);
                payload.put("show_on_map", show);
                // handleMessageResponse decides from the response which callback method to call.
                handleMessageResponse(postJson("/my-gpx", payload, true), callback);
            } catch (Exception e) {
                logError("setCollectedShowOnMap error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ==================== GROUPS CHAT API ====================

    /** Edits a group chat message and returns the updated {@code message}. */
    public void editGroupChatMessage(String groupId, int messageId, String message, ChatMessageCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "edit_message");
                payload.put("message_id", messageId);
                payload.put("message", message);
                String response = postAuthorized("/groups/" + groupId + "/chat", payload);
                JSONObject json = new JSONObject(response);
                JSONObject msg = json.optJSONObject("message");
                // A response without "message" still reports success, with an empty ChatMessage.
                ChatMessage cm = msg != null ? ChatMessage.fromJson(msg) : new ChatMessage();
                mainHandler.post(() -> callback.onSuccess(cm));
            } catch (Exception e) {
                logError("editGroupChatMessage error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }
    public volatile AuthChangeListener authChangeListener;

    /**
     * Uploads a ride photo as a multipart request and reports the server id of the
     * new entry, or null when the response carries none.
     */
    public void uploadRidePhoto(RidePhoto p, byte[] bytes, DownloadCallback2 callback) {
        // All network and parsing work runs on ioExecutor; every result is posted to mainHandler
        // so callbacks run on that handler's thread.
        ioExecutor.execute(() -> {
            try {
                Request.Builder builder = new Request.Builder()
                        .url("https://api.service.example/api/ios/my-gpx")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0");
                Request.Builder request = builder.post(RidePhotoUpload.buildUpload(p, bytes, null));
                // Without a token the request is sent with no Authorization header.
                if (authToken != null) {
                    request.addHeader("Authorization", "Bearer " + authToken);
                }
                // The timeouts set below apply only to the client built for this call: 15 s to
                // connect, 60 s per read or write, 180 s for the whole call.
                OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
                String body;
                // The response is closed by try-with-resources before the body text is parsed, so
                // only the string read by parseResponse outlives it.
                try (Response response = clientBuilder
                        .connectTimeout(15_000L, TimeUnit.MILLISECONDS)
                        .readTimeout(60_000L, TimeUnit.MILLISECONDS)
                        .writeTimeout(60_000L, TimeUnit.MILLISECONDS)
                        .callTimeout(180_000L, TimeUnit.MILLISECONDS)
                        .build().newCall(request.build()).execute()) {
                    body = parseResponse(response);
                }
                // A body that is not JSON throws JSONException, which falls to the generic catch
                // and is reported as status 0 with the flag false.
                JSONObject json = new JSONObject(body);
                // Success must be stated outright: an absent "success" key is treated as failure
                // here, unlike HttpResult.isSuccess.
                if (json.optBoolean("success", false)) {
                    // A missing or empty gpx_id is passed on as null.
                    String serverGpxId = json.isNull("gpx_id")
                            ? null
                            : json.optString("gpx_id", "");
                    if (serverGpxId != null && serverGpxId.isEmpty()) serverGpxId = null;
                    final String finalId = serverGpxId;
                    mainHandler.post(() -> callback.onSuccess(finalId));
                } else {
                    final String err = json.optString("error", "Upload failed");
                    // A server-side refusal carries no HTTP error, so it is reported as status 400
                    // with the third flag true and the server's "error" text, or "Upload failed"
                    // when absent.
                    mainHandler.post(() -> callback.onDetailedResult(err, 400, true));
                }
            } catch (HttpStatusException httpErr) {
                mainHandler.post(() -> callback.onDetailedResult(
                        httpErr.getMessage(),
                        httpErr.statusCode,
                        httpErr.retryable));
            } catch (RateLimitException rl) {
                // A rate limit is always reported as 429 with the third flag true, whatever status
                // the response had.
                mainHandler.post(() -> callback.onDetailedResult(
                        rl.getMessage(), 429, true));
            } catch (Exception e) {
                // During shutdown a failure is dropped without logging and without any callback,
                // so a caller must not wait for a result once shuttingDown is set.
                if (!shuttingDown) {
                    logError("uploadRidePhoto error", e);
                    // Falls back to the exception's simple class name so the callback never
                    // receives a null message.
                    final String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    // Status 0 marks a failure with no HTTP status, such as a timeout, I/O error
                    // or JSON error.
                    mainHandler.post(() -> callback.onDetailedResult(msg, 0, false));
                }
            }
        });
    }

    public interface ByteProgressCallback {
        void onCodeError(int code, String summary);
        void onProgress(long totalBytes);
        void onError(String message);
    }

    /**
     * All fields start disabled or zero until filled from a response.
     */
    public static class UsageInfo {
        public boolean enabled = false;
        public long startedAt = 0L;
        public long endsAt = 0L;
        public long updatedAt = 0L;
        public int count = 0;
        public int limit = 0;
    }

    public interface RouteListCallback { void onResult(List items); void onError(String message); }

    /** Result of {@link #uploadRidePhoto}; {@code gpxId} is null when the server returned no id. */
    public interface DownloadCallback2 {
        void onSuccess(String gpxId);
        void onDetailedResult(String message, int statusCode, boolean limitReached);
    }

    public interface NameFlagCallback { void onResult(String value, boolean flag); void onError(String message); }

    public interface ItemPageCallback { void onResult(List items, boolean hasMore); void onError(String message); }

    public interface BoolIntCallback2 { void onResult(boolean ok, int errorCode); void onError(String message); }

    public interface BoolIntCallback4 { void onResult(boolean ok, int errorCode); void onError(String errorCode); }

    public interface MediaPageCallback { void onResult(List items, boolean hasMore); void onError(String message); }

    public interface SharedDrawingCallback { void onSuccess(SharedDrawing drawing); void onError(String message); }

    public interface ListPairCallback { void onPair(List groups, List invitations); void onError(String message); }

    public interface CompletionCallback {
        void onUpdate(String value);
        void onComplete();
        void onError(String message);
    }

    public interface LinkDetailCallback { void onResult(LinkDetail detail); void onError(String message); }

    public interface ContentListingCallback { void onResult(List files, List groups, List events); void onError(String message); }

    public interface GroupPageCallback { void onResult(List items, boolean hasMore); void onError(String message); }

    public interface ErrorJsonCallback { void onFailure(int code, String message); void onSuccess(JSONObject json); }

    /**
     * expiresAt and maxUses may be null; the string fields default to "" and the counters to 0.
     */
    public static class LinkDetail {
        public Long expiresAt;
        public Integer maxUses;
        public String id = "";
        public String shareUrl = "";
        public String code = "";
        public String name = "";
        public String createdAt = "";
        public int count = 0;
        public boolean active = false;
        public int downloadCount = 0;
    }

    public static class GroupSummary {
        public String id = "";
        public String name = "";
        public String description = "";
        public int memberCount = 0;
    }

    /** Input stream over a response body that also closes the body when closed. */
    public static class ResponseBodyInputStream extends InputStream {
        public final ResponseBody body;
        public final InputStream stream;

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Delegates bulk reads so they do not fall back to InputStream's byte-at-a-time
            // default.
            return stream.read(buffer, offset, length);
        }

        public ResponseBodyInputStream(ResponseBody body) {
            this.body = body;
            stream = body.byteStream();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        /**
         * Closes the wrapped stream first, then the response body.
         */
        @Override
        public void close() throws IOException {
            try {
                stream.close();
            } finally {
                // In finally so the response body is released even when closing the stream throws.
                body.close();
            }
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }
    }

    /**
     * Boxed time and limit fields may be null; status defaults to "active" until set.
     */
    public static class TrackingSession {
        public Long startTime;
        public Long endTime;
        public Long createdAt;
        public Integer maxParticipants;
        public Integer intervalSeconds;
        public Long updatedAt;
        public String id = "";
        public String name = "";
        public boolean isPublic = false;
        public int participantCount = 0;
        public String status = "active";
    }
}

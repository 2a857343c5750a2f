package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.hub.groups.ChatMessage;
import com.renvaren.dmdplayground.hub.groups.Drawing;
import com.renvaren.dmdplayground.hub.groups.Event;
import com.renvaren.dmdplayground.hub.navigate.RouteSummary;
import com.renvaren.dmdplayground.hub.navigate.Spot;
import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaType2;
import unnamed.MultipartBody;
import unnamed.OkHttpClient;
import unnamed.Request2;
import unnamed.RequestBody;
import unnamed.Response;
import unnamed.ResponseBody;

/**
 * Requests run on ioExecutor, or on backgroundExecutor for background downloads. Results and
 * errors are posted through mainHandler. The one exception is streaming download success, which is
 * delivered on the worker thread.
 */
public class HubApiService {

    // =========================================================================
    // CALLBACKS
    // =========================================================================

    public interface AuthCallback {
        void onSuccess(String token, String userId, HubLocation data);
        void onError(String message);
        /**
         * By default this forwards to onError, so implementers that only handle onError still see
         * status messages and HTTP failures.
         */
        default void onMessage(String status, String message) { onError(message); }
        default void onHttpError(int httpStatus, String message) { onError(message); }
    }

    // =========================================================================
    // ASYNC CALLBACKS
    // =========================================================================

    public interface StringCallback {
        void onSuccess(String message);
        void onError(String error);
        default void onHttpError(int httpStatus, String message) { onError(message); }
    }

    public interface ListCallback {
        void onSuccess(List data);
        void onError(String error);
    }

    public interface JsonCallback {
        void onJson(JSONObject json);
        void onError(String error);
    }

    public interface ProfileCallback {
        void onSuccess(HubLocation profile);
        void onError(String error);
    }

    /**
     * @param remoteModifiedMs  Server's {@code _modified} on this row, in
     *   milliseconds since the Unix epoch. May be 0 if the response didn't
     *   carry a usable timestamp.
     */
    public interface UploadCallback {
        void onSuccess(String gpxId, long remoteModifiedMs);
        void onError(String error);
        default void onHttpError(int httpStatus, String message) { onError(message); }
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

    public interface FileCallback {
        void onSuccess(File file);
        void onError(String error);
    }

    public interface StreamCallback {
        /**
         * @param suggestedName  File name built from the id ("&lt;id&gt;.gpx").
         */
        void onSuccess(InputStream stream, String suggestedName);
        void onError(String error);
    }

    public interface DownloadCallback {
        void onSuccess(byte[] data, String fileName, String mimeType);
        void onError(String error);
    }

    public interface ListFlagCallback {
        void onSuccess(List data, boolean hasMore);
        void onError(String error);
    }

    public interface ListPageCallback {
        void onSuccess(List data, boolean hasMore);
        void onError(String error);
    }

    public interface IntCallback {
        void onSuccess(int count);
        void onError(String error);
    }

    public interface CountCallback {
        void onSuccess(int count);
        void onError(String error);
    }

    public interface ItemListCallback {
        void onSuccess(List items);
        void onError(String error);
    }

    // ── Group Chat & Drawing callbacks ────────────────────────────────────

    public interface TextCallback {
        void onSuccess(String text);
        void onError(String error);
    }

    public interface ChatMessageCallback {
        void onSuccess(ChatMessage response);
        void onError(String error);
    }

    public interface DrawingCallback {
        void onSuccess(Drawing drawing);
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
        void onSuccess(Event event);
        void onError(String error);
    }

    /** Callback with a boolean flag plus an integer. */
    public interface BoolIntCallback {
        void onSuccess(boolean flag, int count);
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
                // The fragment from buildSearchParam is appended directly after the page number.
                StringBuilder path = new StringBuilder("/locations?page=").append(page)
                        .append(buildSearchParam(searchQuery))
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
                        .append(buildSearchParam(searchQuery))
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
    // STATE
    // =========================================================================

    public final ExecutorService ioExecutor;
    /**
     * Used instead of ioExecutor when a download is requested with background set to true.
     */
    public final ExecutorService backgroundExecutor; // used for background downloads
    public final Handler mainHandler;

    /** Volatile so worker threads see auth-token changes from login/logout. */
    public volatile String authToken;
    public volatile boolean shuttingDown = false;

    /**
     * Volatile and nullable, so readers on any thread see the latest listener or none.
     */
    @Nullable public volatile AuthChangeListener listener;

    // =========================================================================
    // HTTP UTILITIES
    // =========================================================================

    // ── Typed exception for HTTP errors ─────────────────────────────────

    /**
     * Failed HTTP response carrying its status code, body, retry flag and the
     * server's error code and detail.
     */
    public static final class HttpStatusException2 extends java.io.IOException {
        public final int statusCode;
        public final String responseBody;
        public final boolean retryable;

        /** Machine-readable error code from the server. Empty if absent. */
        @NonNull public final String errorCode;
        /** Human-readable error detail from the server. Empty if absent. */
        @NonNull public final String errorDetail;

        public HttpStatusException2(int statusCode, String message, String responseBody, boolean retryable,
                                    @Nullable String errorCode, @Nullable String errorDetail) {
            super(message);
            this.statusCode = statusCode;
            // Null strings become "", so responseBody, errorCode and errorDetail are never null.
            // The message passed to super can still be null.
            this.responseBody = responseBody != null ? responseBody : "";
            this.retryable = retryable;
            this.errorCode = errorCode != null ? errorCode : "";
            this.errorDetail = errorDetail != null ? errorDetail : "";
        }
    }

    // ── Streaming InputStream that holds the OkHttp response body open ──────

    /**
     * Thin InputStream wrapper over an OkHttp {@link ResponseBody}. Closing
     * this stream also closes the underlying response body.
     */
    public static class ResponseBodyStream extends InputStream {
        public final ResponseBody body;
        public final InputStream stream;

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Bulk reads go straight to the body stream. Without this override, InputStream's
            // default would call read() once per byte.
            return stream.read(buffer, offset, length);
        }

        public ResponseBodyStream(ResponseBody body) {
            this.body = body;
            stream = body.b();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void close() throws IOException {
            // The finally block closes the response body even when closing the inner stream
            // throws.
            try {
                stream.close();
            } finally {
                body.close();
            }
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }
    }

    // =========================================================================
    // NOTIFICATIONS
    // =========================================================================

    public void markNotificationsSeen() {
        // Sends an empty JSON object as the body. No callback is involved.
        postSilently("/notifications/seen?v=3", new JSONObject());
    }

    public void markNotificationsRead(List ids) {
        // A null or empty id list returns without sending any request.
        if (ids == null || ids.isEmpty()) return;
        JSONObject body = new JSONObject();
        try { body.put("ids", new JSONArray(ids)); } catch (Exception ignored) {}
        postSilently("/notifications/read?v=3", body);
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
                HubLocation profile = parseProfile(data);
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
        if (rejectOversizedGpx(gpxData, filename, callback)) return;
        ioExecutor.execute(() -> {
            try {
                // The boundary includes the current time, so each upload gets its own marker
                // string.
                String boundary = "----DMDUploadBoundary" + System.currentTimeMillis();
                String respBody = uploadGpxFile("/my-gpx", boundary, gpxData, filename, folderId);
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
                Request2.a requestBuilder = new Request2.a()
                        .y(fullUrl)
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .i();
                // When no token is set, the request goes out without an Authorization header.
                if (authToken != null) {
                    requestBuilder.a("Authorization", "Bearer " + authToken);
                }
                // Derived client with timeouts suited to streaming a GPX body.
                OkHttpClient clientWithTimeouts = HttpClientHolder.newClientBuilder()
                        .f(15000L, TimeUnit.MILLISECONDS)
                        .U(30000L, TimeUnit.MILLISECONDS)
                        .e(60000L, TimeUnit.MILLISECONDS)
                        .c();
                Response response = clientWithTimeouts.B(requestBuilder.b()).f();
                if (response.E() && response.d() != null) {
                    // The suggested name is always the id plus ".gpx".
                    String name = gpxId + ".gpx";
                    // The stream goes to the callback on the pool thread, not the main thread, so
                    // the caller can read the body without blocking the UI. From here on the
                    // callback owns the response and must close the stream, or the connection
                    // stays held open. If onSuccess throws, the catch below also posts onError.
                    callback.onSuccess(new ResponseBodyStream(response.d()), name);
                    // We deliberately do NOT close response.body() here —
                    // ResponseBodyStream.close() owns it.
                } else {
                    // The error body is read before close(), because it cannot be read after the
                    // response is closed. A failure while reading it is ignored, and the message
                    // then carries only the status code.
                    int code = response.i();
                    String errBody = "";
                    try {
                        if (response.d() != null) {
                            errBody = response.d().n();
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
                Request2.a requestBuilder = new Request2.a()
                        .y(fullUrl)
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .i();
                if (authToken != null) {
                    requestBuilder.a("Authorization", "Bearer " + authToken);
                }
                OkHttpClient clientWithTimeouts = HttpClientHolder.newClientBuilder()
                        .f(15000L, TimeUnit.MILLISECONDS)
                        .U(30000L, TimeUnit.MILLISECONDS)
                        .e(60000L, TimeUnit.MILLISECONDS)
                        .c();
                Response response = clientWithTimeouts.B(requestBuilder.b()).f();
                if (response.E() && response.d() != null) {
                    // This uses the ".gpx" extension as well, the same as the GPX download.
                    String name = roadbookId + ".gpx";
                    callback.onSuccess(new ResponseBodyStream(response.d()), name);
                    // ResponseBodyStream.close() owns the response body.
                } else {
                    int code = response.i();
                    String errBody = "";
                    try {
                        if (response.d() != null) {
                            errBody = response.d().n();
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
                String respBody = postGpxImage("/my-gpx", boundary, gpxId, imageData, filename, mimeType, imageIndex);
                JSONObject json = new JSONObject(respBody);
                if (json.optBoolean("success", false)) {
                    // Parse the image URL from the correct key based on index
                    String imgUrl = pickImageUrl(json, imageIndex);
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
        if (!LibraryIds.isLibraryId(gpxId)) {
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
                // non-retryable HttpStatusException2 and all other exceptions go to onError.
                if (e instanceof HttpStatusException2) {
                    HttpStatusException2 httpException = (HttpStatusException2) e;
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
                if (e instanceof HttpStatusException2) {
                    HttpStatusException2 httpException = (HttpStatusException2) e;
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
                MultipartBody multipart = new MultipartBody.a()
                        .e(MultipartBody.m)
                        .a("action", "upload_active_gpx")
                        .b("gpx_file", name, RequestBody.d(MediaType2.g("application/gpx+xml"), gpxData))
                        .d();
                // This client has longer limits than the download client: 60000, 60000 and 180000
                // ms against 15000, 30000 and 60000 ms.
                OkHttpClient client = HttpClientHolder.newClientBuilder()
                        .f(60000L, TimeUnit.MILLISECONDS)
                        .U(60000L, TimeUnit.MILLISECONDS)
                        .e(180000L, TimeUnit.MILLISECONDS)
                        .c();
                Request2 request = new Request2.a()
                        .y("https://api.service.example/api/ios/groups/" + groupId)
                        .a("Authorization", "Bearer " + authToken)
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .s(multipart)
                        .b();
                String respBody = parseResponse(client.B(request).f());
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

}

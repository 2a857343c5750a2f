package com.renvaren.dmdplayground.hub;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.ChatMessage;
import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.OkHttpClient;
import unnamed.MediaType2;
import unnamed.MultipartBody;
import unnamed.Response;
import unnamed.ResponseBody;
import unnamed.Request2;
import unnamed.RequestBody;

public class HubApiService {

    public static volatile WeakReference instanceRef;

    /**
     * Read each time a request is built, so a token change affects only later requests.
     */
    public volatile String authToken;
    public final Handler mainHandler;
    public final ExecutorService ioExecutor;
    /** Separate pool for large file downloads. */
    public final ExecutorService fileExecutor;
    /**
     * Read by the roadbook download to stay silent about errors caused by shutdown.
     */
    public volatile boolean shuttingDown = false;

    // ==================== CALLBACK INTERFACES ====================

    public interface AuthChangeListener {
        void onEventToggled(String eventId, boolean active);
        void onList(List<JSONObject> events);
    }

    public volatile AuthChangeListener listener;

    public void setListener(AuthChangeListener l) {
        this.listener = l;
    }

    public interface StringCallback {
        void onSuccess(String msg);
        void onError(String error);

        /**
         * By default only the server message reaches onError and the status code is dropped.
         */
        default void onHttpError(int code, String serverMessage) { onError(serverMessage); }
    }

    public interface AuthCallback {
        void onSuccess(String token, String userId, HubLocation location);
        void onError(String error);

        /**
         * By default the title is dropped and only the message goes to onError.
         */
        default void onMessage(String title, String message) { onError(message); }

        /**
         * By default only the server message reaches onError and the status code is dropped.
         */
        default void onHttpError(int code, String serverMessage) { onError(serverMessage); }
    }

    public interface ListCallback {
        void onSuccess(List<JSONObject> items);
        void onError(String error);
    }

    public interface PagedListCallback {
        void onSuccess(List<JSONObject> items, boolean hasMore);
        void onError(String error);
    }

    public interface ListFlagCallback {
        void onSuccess(List<JSONObject> items, boolean flag);
        void onError(String error);
    }

    public interface StringFlagCallback {
        void onSuccess(String value, boolean flag);
        void onError(String error);
    }

    public interface CountCallback {
        void onCount(int unseen);
        void onError(String error);
    }

    public interface ObjectCallback {
        void onSuccess(Object item);
        void onError(String error);
    }

    public interface FolderListCallback2 {
        void onSuccess(List items, boolean hasMore);
        void onError(String error);
    }

    public interface ItemListCallback2 {
        void onSuccess(List<Object> items);
        void onError(String error);
    }

    public interface FileCallback {
        void onSuccess(File file);
        void onError(String error);
    }

    public interface GpxPageCallback {
        void onSuccess(List<JSONObject> files, boolean hasMore);
        void onError(String error);
    }

    public interface TextCallback {
        void onSuccess(String text);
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

    public interface IntCallback {
        void onSuccess(int value);
        void onError(String error);
    }

    public interface IntResultCallback {
        void onSuccess(int value);
        void onError(String error);
    }

    public interface BoolIntCallback {
        void onSuccess(boolean flag, int value);
        void onError(String error);
    }

    public interface BoolIntResultCallback {
        void onSuccess(boolean flag, int value);
        void onError(String error);
    }

    public interface JsonCallback2 {
        void onJson(JSONObject json);
        void onError(String error);
    }

    public interface LocationCallback {
        void onStart();
        void onLocation(String height, double latitude, double longitude, String speed);
    }

    // ==================== GROUPS API ====================

    /** Uploads a file to a group, optionally into a folder, as a multipart form. */
    public void uploadGroupFile(String groupId, byte[] data, String filename,
                                Integer folderId, StringCallback callback) {
        ioExecutor.execute(() -> {
            try {
                MultipartBody.Builder form = new MultipartBody.Builder()
                    .e(MultipartBody.m)
                    .a("action", "upload");
                if (folderId != null) form.a("folder_id", String.valueOf(folderId));

                MediaType2 mediaType;
                // The suffix match is case-sensitive: "TRACK.GPX" is sent as
                // application/octet-stream.
                if (filename.endsWith(".gpx")) mediaType = MediaType2.g("application/gpx+xml");
                else if (filename.endsWith(".kml")) mediaType = MediaType2.g("application/vnd.google-earth.kml+xml");
                else if (filename.endsWith(".pdf")) mediaType = MediaType2.g("application/pdf");
                else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) mediaType = MediaType2.g("image/jpeg");
                else if (filename.endsWith(".png")) mediaType = MediaType2.g("image/png");
                else mediaType = MediaType2.g("application/octet-stream");

                form.b("file", filename, RequestBody.d(mediaType, data));
                MultipartBody body = form.d();

                Request2 request = new Request2.RequestBuilder()
                    .y("https://app.service.example/api/ios/groups/" + groupId + "/files")
                    .a("Authorization", "Bearer " + authToken)
                    .a("User-Agent", "DMD-HUB-Android/1.0")
                    .s(body).b();

                // A client is built for every upload rather than shared.
                OkHttpClient client = HttpClientHolder.newClientBuilder()
                    .f(60, TimeUnit.SECONDS)
                    .U(60, TimeUnit.SECONDS)
                    .e(180, TimeUnit.SECONDS)
                    .c();

                String bodyString = parseResponse(client.B(request).f());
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

                    Request2.RequestBuilder rb = new Request2.RequestBuilder()
                        .y("https://app.service.example/api/ios/roadbook-pdf/" + roadbookId + "/content")
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .i();
                    if (authToken != null) rb.a("Authorization", "Bearer " + authToken);
                    // Resume only from what is already on disk; the classification below decides
                    // whether the server honoured the range.
                    if (have > 0L) rb.a("Range", "bytes=" + have + "-");

                    OkHttpClient client = HttpClientHolder.newClientBuilder()
                        .f(15, TimeUnit.SECONDS)
                        .U(30, TimeUnit.SECONDS)
                        .e(900, TimeUnit.SECONDS)
                        .c();

                    try (Response response = client.B(rb.b()).f()) {
                        int code = response.i();
                        long responseVersion = parseFileVersion(response.n("X-File-Version"));
                        // 0 = resume (append), 1 = full body, 2 = already complete, 3 = restart, 4 = failed
                        int outcome = classifyDownloadResponse(code, have, expectedSize,
                            parseContentRangeTotal(response.n("Content-Range")), expectedVersion, responseVersion);

                        // The status code is always in the message; a JSON "error" field from the
                        // server is appended when present.
                        if (outcome == 4) {
                            String error = "Download failed (" + code + ")";
                            try {
                                String errorBody = response.d() != null ? response.d().n() : "";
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

                        ResponseBody body = response.d();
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
                        try (InputStream in = body.b();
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
                if (!isPdfFile(partFile)) {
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
        postAction("/feed/edit", "editFeedPost", callback, "post_id", postId, "content", content);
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
                MediaType2 mt = MediaType2.g("image/jpeg");
                MultipartBody body = new MultipartBody.Builder(boundary)
                    .e(MultipartBody.m)
                    .a("action", "upload_image")
                    .a("location_id", locationId)
                    .a("is_primary", isPrimary ? "1" : "0")
                    .a("slot", String.valueOf(imageNumber))
                    .b("image", "photo.jpg", RequestBody.f(imageData, mt))
                    .d();

                Request2.RequestBuilder rb = new Request2.RequestBuilder()
                    .y("https://app.service.example/api/ios/my-locations")
                    .a("Accept", "application/json")
                    .a("User-Agent", "DMD-HUB-Android/1.0")
                    .s(body);
                if (authToken != null) rb.a("Authorization", "Bearer " + authToken);

                OkHttpClient client = HttpClientHolder.newClientBuilder()
                    .f(15, TimeUnit.SECONDS)
                    .U(60, TimeUnit.SECONDS)
                    .X(60, TimeUnit.SECONDS)
                    .e(180, TimeUnit.SECONDS)
                    .c();

                try (Response response = client.B(rb.b()).f()) {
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
                StringBuilder url = new StringBuilder("/services?page=" + page + buildSearchParam(search) + "&per_page=" + (perPage > 0 ? perPage : 10));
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
    public void getNotificationGroups(String lane, long before, JsonCallback2 callback) {
        String endpoint = "/notifications?v=3&lane=" + urlEncode(lane)
            + (before > 0 ? "&before=" + before : "");
        executeJsonRequest("notificationGroups", () -> getRequest(endpoint), callback);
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

    public interface ChatMessageCallback {
        void onSuccess(ChatMessage message);
        void onError(String error);
    }

    // ==================== GROUPS MANAGEMENT ====================

    public interface GroupCallback2 {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Event group);
        void onError(String error);
    }

}

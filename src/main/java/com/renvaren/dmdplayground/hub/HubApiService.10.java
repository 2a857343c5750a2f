package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArgumentFailures;
import unnamed.IoFailures;
import unnamed.h81;
import unnamed.m21;
import unnamed.tn1;
import unnamed.un1;
import unnamed.ym1;
import unnamed.zm1;

/**
 * HTTP client for the hub API. Results are delivered through {@link #mainHandler}.
 */
public class HubApiService {
    /**
     * Written and read across threads; each task reads it when it builds its request.
     */
    public volatile String authToken;
    public volatile AuthChangeListener listener;
    // Set by shutdown(); suppresses error callbacks from downloads interrupted by shutdownNow().
    public volatile boolean shuttingDown = false;
    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public final ExecutorService liveExecutor;
    public final ExecutorService fileExecutor;
    public final Handler mainHandler;

    /**
     * onFailure and onHttpError fall back to onError. Implementations that override only onError
     * receive the message or body and lose the code.
     */
    public interface RecordCallback {
        default void onFailure(String code, String message) {
            onError(message);
        }

        void onSuccess(String first, String second, HubRecord record);

        default void onHttpError(int code, String body) {
            onError(body);
        }

        void onError(String error);
    }

    /**
     * onHttpError falls back to onError, which passes the body and drops the status code.
     */
    public interface StringCallback {
        void onSuccess(String data);

        default void onHttpError(int code, String body) {
            onError(body);
        }

        void onError(String error);
    }

    public interface IntCallback {
        void onSuccess(int code);

        void onError(String error);
    }

    public interface ListCallback {
        void onSuccess(List items);

        void onError(String error);
    }

    public interface StreamCallback {
        void onSuccess(InputStream stream, String contentType);

        void onError(String error);
    }

    public interface FileCallback {
        void onSuccess(File file);

        void onError(String error);
    }

    public interface StatusListener {
        void onMessage(String message);

        void onStatus(String message, int value, boolean flag);
    }

    public interface ListFlagCallback {
        void onSuccess(List items, boolean flag);

        void onError(String error);
    }

    public interface ItemListCallback {
        void onSuccess(List items, boolean flag);

        void onError(String error);
    }

    public interface StringFlagCallback {
        void onSuccess(String url, boolean flag);

        void onError(String error);
    }

    public interface EventListCallback2 {
        void onSuccess(List events, boolean flag);

        void onError(String error);
    }

    public interface AuthChangeListener {
        void onEventToggled(String eventId, boolean favorite);

        void onList(List events);
    }

    public interface BoolIntCallback {
        void onSuccess(boolean success, int count);

        void onError(String error);
    }

    public interface BoolIntResultCallback {
        void onSuccess(boolean alreadyExisted, int requestCode);

        void onError(String error);
    }

    public interface BooleanCallback {
        void onSuccess(boolean result);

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

    public interface IntResultCallback {
        void onSuccess(int requestCode);

        void onError(String error);
    }

    public interface GroupCallback2 {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Event event);

        void onError(String error);
    }

    public interface DrawingCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Drawing drawing);

        void onError(String error);
    }

    /**
     * Blocking stream over an HTTP response body. Closing it also closes
     * the parent response body.
     */
    public static class ResponseBodyStream extends java.io.InputStream {
        public final un1 response;
        public final java.io.InputStream stream;

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }

        public ResponseBodyStream(un1 response) {
            this.response = response;
            // The body stream is taken once here; every read and available() call goes to it.
            this.stream = response.b();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void close() throws IOException {
            // The response is closed in finally, so it is released even when closing the stream
            // throws.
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
                ym1 request = new ym1.a()
                        .y("https://app.hub.example/api/ios/navigate-to")
                        .a("Authorization", "Bearer " + authToken)
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .s(zm1.e(payload.toString(),
                                m21.g("application/json")))
                        .b();
                h81.a clientBuilder = HttpClientHolder.newClientBuilder();
                tn1 response = clientBuilder
                        .f(10L, TimeUnit.SECONDS)
                        .U(10L, TimeUnit.SECONDS)
                        .e(10000L, TimeUnit.MILLISECONDS)
                        .c()
                        .B(request)
                        .f();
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
                ym1.a builder = new ym1.a()
                        .y(geoPdfEndpoint() + "?id=" + mapId + "&content=1")
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .i();
                if (authToken != null) {
                    builder.a("Authorization", "Bearer " + authToken);
                }
                h81.a clientBuilder = HttpClientHolder.newClientBuilder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                h81 client = clientBuilder.f(15000L, unit).U(30000L, unit).e(900000L, unit).c();
                // This method blocks the calling thread for the whole transfer and reports failure
                // by throwing, unlike the callback methods. Its 900000 ms value (15 minutes)
                // matches the one downloadGpxAttachment uses for PDFs.
                try {
                    try (tn1 response = client.B(builder.b()).f()) {
                        un1 body = response.d();
                        if (!response.E() || body == null) {
                            throw new IOException("geopdf download " + response.i());
                        }
                        try (InputStream in = body.b();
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
                    if (!isPdfFile(tmp)) {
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
            IoFailures.fail("no folder for ", dest);
            return;
        }
        ArgumentFailures.fail("bad map id");
    }

    public String fetchForMap(String id) {
        return getRequest("/" + id + "?for_map=1");
    }

    public void markNotificationsRead() {
        postJsonAction("/notifications/mark-read?v=3", new JSONObject());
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
                ym1.a builder = new ym1.a()
                        .y(attachmentUrl(fileId, original))
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .i();
                if (authToken != null) {
                    builder.a("Authorization", "Bearer " + authToken);
                }
                h81.a clientBuilder = HttpClientHolder.newClientBuilder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                try (tn1 response = clientBuilder
                        .f(15000L, unit)
                        .U(30000L, unit)
                        .e(pdf && !original ? 900000L : 60000L, unit)
                        .c()
                        .B(builder.b())
                        .f()) {
                    un1 body = response.d();
                    if (!response.E() || body == null) {
                        String message = "Download failed (" + response.i() + ")";
                        try {
                            // With no body an empty string is parsed, which throws and is ignored,
                            // leaving the message without a server detail.
                            String serverError = new JSONObject(body != null ? body.n() : "").optString("error", "");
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
                    try (InputStream in = body.b();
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
                if (pdf && !original ? !isPdfFile(tmp) : !isPhotoFile(tmp)) {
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
                    AuthChangeListener current = listener;
                    if (current != null) {
                        current.onList(Collections.unmodifiableList(events));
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
}

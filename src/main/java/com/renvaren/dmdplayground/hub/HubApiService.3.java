package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaType;
import unnamed.OkHttpClient;
import unnamed.Request;
import unnamed.RequestBody;
import unnamed.Response;
import unnamed.ResponseBody;

/**
 * Centralizes the app's direct network calls to the backend.
 */
public class HubApiService {

    /**
     * Shared by postJson. fetchLoraGroupKey builds an equal media type of its own.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.e("application/json; charset=utf-8");

    /**
     * Volatile because worker threads read these fields while other threads may write them.
     */
    public volatile String authToken;
    public volatile StatusListener listener;
    /**
     * Checked only in performRequest, where it silences transport failures.
     */
    public volatile boolean shuttingDown = false;

    public final Context appContext;
    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public final Handler mainHandler;

    // --- Callback interfaces ---

    public interface AuthCallback {
        /**
         * By default the title is dropped and only the message reaches onError.
         */
        default void onMessage(String title, String message) {
            onError(message);
        }

        void onSuccess(String token, String info, RouteInfo user);

        /**
         * By default the status code is dropped and only the text reaches onError.
         */
        default void onHttpError(int statusCode, String error) {
            onError(error);
        }

        void onError(String error);
    }

    public interface StringCallback {
        void onSuccess(String message);

        default void onHttpError(int statusCode, String error) {
            onError(error);
        }

        void onError(String error);
    }

    public interface IntCallback {
        void onSuccess(int value);

        void onError(String error);
    }

    public interface ListCallback {
        void onSuccess(List items);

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

    public interface EventListCallback {
        void onSuccess(List items, boolean hasMore);

        void onError(String error);
    }

    public interface StringFlagCallback {
        void onSuccess(String message, boolean flag);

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

    public interface JsonCallback {
        void onSuccess(JSONObject response);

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
        void onSuccess(List locations, List folders);

        void onError(String error);
    }

    public interface LocationListCallback {
        void onSuccess(List items);

        void onError(String error);
    }

    public interface LocationLookupCallback {
        void onNotFound();

        void onFound(String name, double latitude, double longitude, String address);
    }

    public interface CursorCallback {
        void onSuccess(Map cursor);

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

    public static class GroupAccess {
        public String code;
        public Long createdAt;
        public boolean available = false;
        public int count = 0;
        public final List entries = new ArrayList<>();

        public static class Entry {
            public String id = "";
            public String name = "";
        }
    }

    public interface GroupInfoCallback {
        void onSuccess(GroupAccess access);

        void onError(String error);
    }

    public interface IntResultCallback {
        void onSuccess(int result);

        void onError(String error);
    }

    public interface GroupCallback {
        void onSuccess(com.renvaren.dmdplayground.hub.groups.Event group);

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
                RequestBody requestBody = RequestBody.e(request.toString(),
                        MediaType.e("application/json; charset=utf-8"));
                Request.Builder requestBuilder = new Request.Builder()
                        .y("https://api.trailnet.example/api/lora_key.php")
                        .a("Accept", "application/json")
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .s(requestBody);
                // The header is added only when a token is set; otherwise the request goes out
                // anonymously.
                if (authToken != null) {
                    requestBuilder.a("Authorization", "Bearer " + authToken);
                }
                OkHttpClient.Builder builder = HttpClientHolder.newBuilder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                try (Response response = builder.f(15000L, unit).U(30000L, unit).e(20000L, unit).c()
                        .B(requestBuilder.b()).f()) {
                    code = response.i();
                    String body = response.d() != null ? response.d().n() : "";
                    // An empty body becomes an empty object, so it reads as success=false instead
                    // of failing to parse.
                    JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    // Success needs both the response check and a true "success" in the body.
                    // Returning here closes the response before leaving the try block.
                    if (response.E() && json.optBoolean("success", false)) {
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
                            .y("https://api.trailnet.example/api/ios/sync-cursor")
                            .a("Authorization", "Bearer " + authToken)
                            .a("User-Agent", "DMD-HUB-Android/1.0")
                            .i()
                            .b();
                    OkHttpClient.Builder builder = HttpClientHolder.newBuilder();
                    TimeUnit unit = TimeUnit.SECONDS;
                    try (Response response = builder.f(5L, unit).U(5L, unit).e(10000L, TimeUnit.MILLISECONDS).c()
                            .B(request).f()) {
                        if (response.E() && response.d() != null) {
                            String json = response.d().n();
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
                            mainHandler.post(() -> callback.onError("HTTP " + response.i()));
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
                    List<?> folders = response.has("folders")
                            ? LocationFolder.listFromJson(response.optJSONArray("folders")) : null;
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
                        com.renvaren.dmdplayground.hub.groups.ActiveGpxHelper.parseList(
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
                    .a("Accept", "application/json")
                    .a("User-Agent", "DMD-HUB-Android/1.0");
            if (authToken != null) {
                requestBuilder.a("Authorization", "Bearer " + authToken);
            }
            OkHttpClient.Builder builder = HttpClientHolder.newBuilder();
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // The second timeout scales with the caller's budget: callTimeoutMs 45000 gives 60000,
            // while 20000 or less gives 30000. All values are in milliseconds.
            try (Response response = builder.f(15000L, unit)
                    .U(callTimeoutMs > 20000L ? 60000L : 30000L, unit)
                    .X(60000L, unit)
                    .e(callTimeoutMs, unit)
                    .c().B(requestBuilder.b()).f()) {
                code = response.i();
                ResponseBody responseBody = response.d();
                body = responseBody != null ? responseBody.n() : "";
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
                List<GPXShare> list = new ArrayList<>();
                JSONArray files = response.optJSONArray("gpx_files");
                if (files != null) {
                    for (int i = 0; i < files.length(); i++) {
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole list.
                        JSONObject item = files.optJSONObject(i);
                        if (item != null) {
                            GPXShare share = GPXShare.fromJson(item);
                            // The gpx_id is applied only when non-empty, so otherwise the id from
                            // fromJson is kept.
                            String gpxId = item.optString("gpx_id", "");
                            if (!gpxId.isEmpty()) {
                                share.setGpxId(gpxId);
                            }
                            // Each count falls back to the value fromJson already set when the
                            // field is absent.
                            share.setRouteLengthKM(item.optDouble("gpx_length_km", share.getRouteLengthKM()));
                            share.setNumTracks(item.optInt("gpx_tracks_count", share.getNumTracks()));
                            share.setNumRoutes(item.optInt("gpx_routes_count", share.getNumRoutes()));
                            share.setNumWaypoints(item.optInt("gpx_waypoints_count", share.getNumWaypoints()));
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
        RequestBody requestBody = RequestBody.e(body.toString(), JSON_MEDIA_TYPE);
        Request.Builder requestBuilder = new Request.Builder()
                .y("https://api.trailnet.example/api/ios" + path)
                .a("Accept", "application/json")
                .a("User-Agent", "DMD-HUB-Android/1.0")
                .s(requestBody);

        // With useAuth true but no token, the request is still sent, only without the header.
        if (useAuth && authToken != null) {
            requestBuilder.a("Authorization", "Bearer " + authToken);
        }
        OkHttpClient.Builder builder = HttpClientHolder.newBuilder();
        builder.f(15000, TimeUnit.MILLISECONDS);
        builder.U(30000, TimeUnit.MILLISECONDS);
        builder.e(20000, TimeUnit.MILLISECONDS);
        try (Response response = builder.c().B(requestBuilder.b()).f()) {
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
        listByAction("list_collected", callback);
    }

    /**
     * Always delivers on the main thread and replaces a null message with "Unknown error".
     */
    public final void reportError(AuthCallback callback, String message) {
        mainHandler.post(() -> callback.onError(message == null ? "Unknown error" : message));
    }
}

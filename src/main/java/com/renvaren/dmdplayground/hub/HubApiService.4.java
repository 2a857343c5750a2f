package com.renvaren.dmdplayground.hub;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.GroupInfo;
import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.utils.UnitUtils;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.h81;
import unnamed.tn1;
import unnamed.ym1;

/**
 * Service for HUB API communication
 */
public class HubApiService {
    private static final String BASE_URL = "https://api.service.example/api/ios";
    /**
     * Every callback in this class is posted through this handler and never invoked on an executor
     * thread.
     */
    public final Handler mainHandler;
    /**
     * Bearer token sent with requests when set. Volatile because worker threads read it.
     */
    public volatile String authToken;
    public volatile AuthChangeListener listener;
    /**
     * Executor for most API requests.
     */
    public final ExecutorService ioExecutor;
    /**
     * Executor for background requests such as location updates and access checks.
     */
    public final ExecutorService backgroundExecutor;

    /**
     * Set while the service shuts down; interrupted requests then end quietly instead of
     * reporting an error.
     */
    public volatile boolean shuttingDown = false;

    // Callback interfaces

    public interface AuthCallback {
        /**
         * By default, id and link are dropped and only item reaches onError.
         */
        default void onMessage(String id, String link,
                               String item) {
            onError(item);
        }

        void onSuccess(String token, String email,
                       HubLocation location);

        /**
         * By default, the status code is dropped and only the message reaches onError.
         */
        default void onHttpError(int statusCode, String errorMessage) {
            onError(errorMessage);
        }

        void onError(String error);
    }

    /** HTTP error reply with its status code and extra details. */
    public static final class HttpStatusException extends IOException {
        public final int statusCode;
        public final String detail;
        public final boolean retryable;
        public final String errorHint;
        public final String errorBody;

        public HttpStatusException(int statusCode, String message, String detail, boolean retryable,
                                   String errorHint, String errorBody) {
            super(message);
            this.statusCode = statusCode;
            // Null detail, errorHint and errorBody become "". Callers can then call isEmpty() on
            // them without null checks.
            this.detail = detail == null ? "" : detail;
            this.retryable = retryable;
            this.errorHint = errorHint == null ? "" : errorHint;
            this.errorBody = errorBody == null ? "" : errorBody;
        }
    }

    public interface StringCallback {
        void onSuccess(String message);

        /**
         * By default, the status code is dropped and only the message reaches onError.
         */
        default void onHttpError(int statusCode, String errorMessage) {
            onError(errorMessage);
        }

        void onError(String message);
    }

    public interface FolderListCallback {
        void onLoaded(List items, List folders, List crumbs, Integer downloadCount);

        void onError(String message);
    }

    /** Result of a GPX access check. */
    public interface AccessCallback {
        void onAccess(GpxAccessCheck.AccessInfo access);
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

    public interface CountCallback {
        void onCount(int count);

        void onError(String message);
    }

    public interface ListCallback {
        void onList(List items);

        void onError(String message);
    }

    public interface ListWithExtrasCallback {
        void onList(List items);

        /**
         * By default, extras are ignored and only the main list is delivered.
         */
        default void onListWithExtras(List list, List extras) {
            onList(list);
        }

        void onError(String message);
    }

    public interface ListFlagCallback {
        void onResult(List items, boolean flag);

        void onError(String message);
    }

    public interface StringFlagCallback {
        void onResult(String value, boolean flag);

        void onError(String message);
    }

    public interface ToggleCallback {
        void onToggled(boolean enabled, int count);

        void onError(String message);
    }

    public interface FlagCountCallback {
        void onResult(boolean flag, int count);

        void onError(String message);
    }

    public interface JsonSupplier {
        String run() throws JSONException;
    }

    public interface JsonCallback {
        void onJson(JSONObject json);

        void onError(String message);
    }

    public interface JsonResultCallback {
        void onJson(JSONObject json);

        void onFailure(String message, int statusCode, String detail);
    }

    public static final class RateLimitException extends IOException {
        public RateLimitException(String message) {
            super(message);
        }
    }

    /** Result of the navigate-destination check. */
    public interface LocationCallback {
        void onStart();
        void onLocation(String id, double lat, double lng, String name);
    }

    public interface ItemListCallback {
        void onItems(List items);

        void onError(String message);
    }

    public interface KeywordCheckCallback {
        void onKeywords(List matched, String message);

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
        void onInvite(DetailRecord link);

        void onError(String message);
    }

    public interface IntResultCallback {
        void onResult(int value);

        void onError(String message);
    }

    public interface GroupCallback {
        void onGroup(GroupInfo group);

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
                GpxAccessCheck.AccessInfo access = GpxAccessCheck.parseAccess(raw);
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
                            // array gives an empty list. Only onList is called, never
                            // onListWithExtras.
                            if (o != null) items.add(RoadbookParser.fromJson(o));
                        }
                    }
                    mainHandler.post(() -> listener.onList(items));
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
                    DetailRecord row = parseShareLink(link);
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
                                        ItemListCallback listener) {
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
                mainHandler.post(() -> listener.onItems(matches));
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
                data.put("device_name", getDeviceName());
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
                ym1 request = new ym1.a()
                        .y(BASE_URL + "/navigate-to")
                        .a("Authorization", "Bearer " + authToken)
                        .a("User-Agent", "DMD-HUB-Android/1.0")
                        .i()
                        .b();

                h81.a clientBuilder = HttpClientHolder.newClientBuilder();
                TimeUnit unit = TimeUnit.SECONDS;

                // try-with-resources closes the response on every return and on exceptions.
                try (tn1 response = clientBuilder.f(10L, unit).U(10L, unit)
                        .e(10000L, TimeUnit.MILLISECONDS).c().B(request).f()) {
                    if (!response.E() || response.d() == null) {
                        mainHandler.post(listener::onStart);
                        return;
                    }
                    String body = response.d().n();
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

    /**
     * Blocks the calling thread, and exceptions propagate to the caller. Every caller in this
     * class runs it inside an executor task.
     */
    public final String getRequest(String endpoint) {
        ym1.a requestBuilder = new ym1.a()
                .y(BASE_URL + endpoint)
                .a("Accept", "application/json")
                .a("User-Agent", "DMD-HUB-Android/1.0")
                .i();

        // The Authorization header is added only when a token is set.
        if (authToken != null) {
            requestBuilder.a("Authorization", "Bearer " + authToken);
        }

        h81.a clientBuilder = HttpClientHolder.newClientBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;

        try (tn1 response = clientBuilder.f(15000L, unit).U(30000L, unit).e(20000L, unit).c()
                .B(requestBuilder.b()).f()) {
            return parseResponse(response);
        }
    }

}

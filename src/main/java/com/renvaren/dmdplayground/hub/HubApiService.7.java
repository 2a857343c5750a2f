package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.hub.groups.GroupShortcut;
import com.renvaren.dmdplayground.hub.social.Event;
import com.renvaren.dmdplayground.hub.social.SocialPost;
import com.renvaren.dmdplayground.utils.DisplayTextCleaner;
import com.renvaren.dmdplayground.utils.HttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

public class HubApiService {

    private static final String TAG = "HubApiService";

    /**
     * Every endpoint string is appended straight onto this base, so each path passed to the
     * request helpers must start with "/". The relay call in relayLoraUserToServer builds its own
     * absolute URL and does not use this base.
     */
    static final String BASE_URL = "https://app.hub.example/api/ios";

    public static final MediaType JSON_MEDIA_TYPE = MediaType.e("application/json; charset=utf-8");
    public static final MediaType GPX_MEDIA_TYPE = MediaType.e("application/gpx+xml");

    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public final Handler mainHandler;
    public final Context appContext;

    /**
     * Volatile so that a token set on one thread is seen by the executor threads that build the
     * Authorization header. When it is null, requests go out with no Authorization header at all.
     */
    public volatile String authToken;

    public volatile StatusListener listener;

    /**
     * When set, an InterruptedIOException in refreshGroupMembers is only logged at debug level and
     * no callback runs.
     */
    public volatile boolean shuttingDown = false;

    /**
     * The default methods route onMessage and onHttpError into onError, so an implementer that
     * only overrides onError still hears about every failure. onMessage drops the title on that
     * path.
     */
    public interface AuthCallback {
        void onSuccess(String token, String userId, HubLocation user);

        void onError(String error);

        default void onMessage(String title, String message) {
            onError(message);
        }

        default void onHttpError(int httpStatus, String message) {
            onError(message);
        }
    }

    public interface FoldersCallback {
        void onSuccess(List folders, Map response);

        void onError(String error);
    }

    public interface IntCallback {
        void onSuccess(int value);

        void onError(String error);
    }

    /**
     * This extends IOException, so any catch of IOException or Exception also takes it. Catch
     * blocks that treat it specially must come before those broader ones, as in refreshToken and
     * refreshGroupMembers.
     */
    public static final class HttpStatusException extends IOException {
        public final int statusCode;
        public final String responseBody;
        public final boolean retryable;
        public final String errorCode;
        public final String errorDetail;

        public HttpStatusException(int statusCode, String message, String responseBody, boolean retryable, String errorCode, String errorDetail) {
            super(message);
            this.statusCode = statusCode;
            // Null body, code and detail become "", so readers of these fields never need a null
            // check.
            this.responseBody = responseBody == null ? "" : responseBody;
            this.retryable = retryable;
            this.errorCode = errorCode == null ? "" : errorCode;
            this.errorDetail = errorDetail == null ? "" : errorDetail;
        }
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

    public interface EventListCallback {
        void onSuccess(List<Event> events, boolean hasMore);

        void onError(String error);
    }

    public interface FeedPostCallback {
        void onSuccess(SocialPost post);

        void onError(String error);
    }

    public interface ListCallback {
        void onSuccess(List items);

        void onError(String error);
    }

    public interface PagedListCallback {
        void onSuccess(List<SocialPost> posts, boolean hasMore);

        void onError(String error);
    }

    public interface BoolIntCallback {
        void onSuccess(boolean liked, int likesCount);

        void onError(String error);
    }

    public interface BoolIntResultCallback {
        void onSuccess(boolean success, int count);

        void onError(String error);
    }

    public interface ListFlagCallback {
        void onSuccess(List comments, boolean hasNext);

        void onError(String error);
    }

    public interface ItemListCallback {
        void onSuccess(List items);

        void onError(String error);
    }

    public interface LocationListCallback {
        void onSuccess(List<Place> locations);

        void onError(String error);
    }

    public interface FileCallback {
        void onSuccess(File localFile);

        void onError(String error);
    }

    public interface UploadCallback {
        void onSuccess(String gpxUrl, long gpxId);

        void onError(String error);

        default void onHttpError(int httpStatus, String message) {
            onError(message);
        }
    }

    public interface GroupEventsCallback {
        void onSuccess(List members, String activeGpxUrl,
                       boolean activeGpxChecked, List activeGpx);

        void onError(String error);

        void onFailure(int httpStatus, boolean retryable, String message);
    }

    public interface JsonArrayCallback {
        void onSuccess(JSONArray likers);

        void onError(String error);
    }

    public interface JsonCallback {
        void onSuccess(JSONObject data);

        void onFailure(String publicMessage, int httpStatus, String detail);
    }

    public interface ListWithExtrasCallback {
        void onSuccess(List<Roadbook> roadbooks);

        void onError(String error);

        /**
         * By default the folder list is dropped and only the roadbooks reach onSuccess.
         * listMyRoadbooks always calls this method, so an implementer that needs folders must
         * override it.
         */
        default void onDetailedResult(List<Roadbook> roadbooks, List folders) {
            onSuccess(roadbooks);
        }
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

    public interface StringCallback {
        void onSuccess(String message);

        void onError(String error);

        default void onHttpError(int httpStatus, String message) {
            onError(message);
        }
    }

    public interface IntResultCallback {
        void onSuccess(int value);

        void onError(String error);
    }

    public interface FolderListCallback {
        void onSuccess(List folders, List files, List communityGpx, Integer parentId);

        void onError(String error);
    }

    public interface StringFlagCallback {
        void onSuccess(String token, boolean suspended);

        void onError(String error);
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
                        .append(HubApiService.buildSearchParam(search))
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
                List<Event> events = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        events.add(Event.fromJson(arr.getJSONObject(i)));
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
                putDeviceInfo(params);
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
                    final String id = readIdFromResponse(json);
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

    public void getTrip(final String query, final JsonCallback callback) {
        backgroundExecutor.execute(() -> {
            // The query is appended as given, so the caller must encode it already.
            String url = BASE_URL + "/trip.php?" + query;
            executeTripRequest(() -> new Request.a().y(url).i(), 10_000L, callback);
        });
    }

    public void postTrip(final JSONObject body, final JsonCallback callback) {
        backgroundExecutor.execute(() -> {
            String url = BASE_URL + "/trip.php";
            // postTrip passes twice the value that getTrip passes (20_000 against 10_000).
            executeTripRequest(() -> new Request.a()
                    .y(url)
                    .s(RequestBody.e(body.toString(), JSON_MEDIA_TYPE)), 20_000L, callback);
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
                handleActionResponse(postJson("/my-gpx", params, true), callback);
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
            postAction(endpoint, params, callback);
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
    public final String executeGet(String endpoint) {
        Request.a requestBuilder = new Request.a().y(BASE_URL + endpoint)
                .a("Accept", "application/json")
                .a("User-Agent", "DMD-HUB-Android/1.0").f();
        if (authToken != null) {
            requestBuilder.a("Authorization", "Bearer " + authToken);
        }
        OkHttpClient.a clientBuilder = HttpClientFactory.newClientBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        try (Response response = clientBuilder.f(15000L, unit).U(30000L, unit).e(20000L, unit).c()
                .B(requestBuilder.b()).f()) {
            return readResponseBody(response);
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
                String response = postAuthenticated("/groups", params);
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
                handleActionResponse(postJson("/my-gpx", params, true), callback);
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
                String response = postAuthenticated("/groups/" + groupId, params);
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
                    RequestBody body = RequestBody.e(params.toString(), MediaType.e("application/json; charset=utf-8"));
                    Request.a requestBuilder = new Request.a().y("https://app.hub.example/api/lora_relay.php")
                            .a("Accept", "application/json").a("User-Agent", "DMD-HUB-Android/1.0").s(body);
                    if (authToken != null) {
                        requestBuilder.a("Authorization", "Bearer " + authToken);
                    }
                    OkHttpClient.a clientBuilder = HttpClientFactory.newClientBuilder();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    try (Response response = clientBuilder.f(15000L, unit).U(30000L, unit).e(20000L, unit).c()
                            .B(requestBuilder.b()).f()) {
                        // Only 403 triggers onForbidden; other failed statuses are just logged.
                        // Either runnable may be null, and neither ever runs for the same request
                        // as the other.
                        if (!response.E()) {
                            Log.w(TAG, "relayLoraUserToServer: HTTP " + response.i() + " for " + relayUserId);
                            if (response.i() == 403 && onForbidden != null) {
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
}

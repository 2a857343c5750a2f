package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.renvaren.dmdplayground.StringResources;
import com.renvaren.dmdplayground.hub.eventday.EventDayEntry;
import com.renvaren.dmdplayground.hub.groups.GroupEvent;
import com.renvaren.dmdplayground.hub.groups.GroupFile;
import com.renvaren.dmdplayground.hub.groups.GroupFolder;
import com.renvaren.dmdplayground.hub.groups.GroupInfo;
import com.renvaren.dmdplayground.hub.social.Event;
import com.renvaren.dmdplayground.utils.TrustedClock;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.HttpResponse;
import unnamed.HttpResponseBody;

// Part of the HubApiService class: its callback interfaces, the HTTP error and response handling,
// and the async calls for folders, groups, events and locations. Members it uses that are declared
// in the other parts:
//   public static InviteLink parseShareLink(JSONObject object)
//   public static void addDeviceInfo(Context context, JSONObject object) throws JSONException
//   public static void logError(String message, Throwable error)
//   public final void handleFolderListing(String response, FolderListCallback callback) throws JSONException
//   public final void handleMessageResponse(String response, StringCallback callback) throws JSONException
//   public final String postAuthorized(String path, JSONObject body)
//   public final String postJson(String path, JSONObject body, boolean flag)
//   public final void postGroupFiles(String groupId, JSONObject body, StringCallback callback)
//   public final String getRequest(String path)
//   public final void toggleShowOnMap(ExecutorService executor, String locationId, boolean show, StringCallback callback)
//   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
//   public interface StatusListener
public class HubApiService {

    private static final String TAG = "HubApiService";

    public interface AuthCallback {
        void onSuccess(String token, String email, HubLocation location);
        void onError(String error);
        /**
         * Both defaults fall back to onError, so an implementation that handles only onError still
         * receives HTTP and typed-message failures.
         */
        default void onHttpError(int statusCode, String message) { onError(message); }

        default void onMessage(String type, String message) { onError(message); }
    }

    /** Thrown for HTTP error responses (status 400 and above). */
    /**
     * @param activeDeviceName the "active_device_name" the server sent with the error, or empty.
     * @param hasJsonBody whether the error body could be parsed as JSON.
     * @param errorCode the "error_code" the server attached, or empty.
     * @param errorDetail the "challenge" text the server attached, or empty.
     */
    public static final class HttpStatusException extends IOException {
        public final int statusCode;
        public final String activeDeviceName;
        public final boolean hasJsonBody;
        public final String errorCode;
        public final String errorDetail;

        public HttpStatusException(int code, String message, String activeDeviceName, boolean hasJsonBody,
                            String errorCode, String errorDetail) {
            super(message);

            this.statusCode = code;
            // A null argument is stored as "", so readers of these fields never need a null check.
            this.activeDeviceName = activeDeviceName == null ? "" : activeDeviceName;
            this.hasJsonBody = hasJsonBody;
            this.errorCode = errorCode == null ? "" : errorCode;
            this.errorDetail = errorDetail == null ? "" : errorDetail;
        }
    }

    /**
     * Thrown when the server returns HTTP 429.
     */
    public static final class RateLimitException extends IOException {
        public RateLimitException(String message) { super(message); }
    }

    public interface StringCallback {
        void onSuccess(String message);
        void onError(String error);
        default void onHttpError(int statusCode, String message) { onError(message); }
    }

    public interface JsonCallback {
        void onSuccess(JSONObject response);
        void onFailure(String error, int statusCode, String message);
    }

    public interface FolderListCallback {
        void onSuccess(List folders, List files,
                       List breadcrumbs, Integer parentId);
        void onError(String error);
    }

    public interface ToggleCountCallback {
        void onResult(boolean enabled, int count);
        void onError(String error);
    }

    public interface IntCallback {
        void onResult(int value);
        void onError(String error);
    }

    public interface ItemListCallback {
        void onResult(List items);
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

    public interface ListFlagCallback {
        void onResult(List items, boolean flag);
        void onError(String error);
    }

    public interface StringFlagCallback {
        void onResult(String value, boolean flag);
        void onError(String error);
    }

    public interface GroupCallback {
        void onResult(GroupInfo group);
        void onError(String error);
    }

    public interface GpxListingCallback {
        void onResult(List files, List folders, List breadcrumbs);
        void onError(String error);
    }

    public interface GroupEventCallback {
        void onSuccess(GroupEvent event);
        void onError(String error);
    }

    public volatile boolean shuttingDown = false;

    public final Context appContext;
    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public final Handler mainHandler;

    /**
     * This is volatile because it is written on one thread and read by requests running on the
     * executors.
     */
    public volatile String authToken;
    public volatile StatusListener listener;

    /**
     * This is a weak reference, so it does not by itself keep the service or its Context alive.
     */
    public static volatile WeakReference instanceRef;

    /**
     * Only an HttpStatusException whose body was JSON reaches onHttpError with the status. Every
     * other failure, including RateLimitException and non-JSON error bodies, goes to onError. Both
     * paths run on the main thread.
     */
    public final void reportError(UploadCallback callback, Exception exception) {
        if (exception instanceof HttpStatusException) {
            HttpStatusException httpException = (HttpStatusException) exception;
            if (httpException.hasJsonBody) {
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

    public interface IdMessageCallback {
        void onSuccess(int id, String name);
        void onError(String error);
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
                List breadcrumbs = Breadcrumb.fromJsonArray(json.optJSONArray("breadcrumbs"));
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
        void onResult(List<InviteLink> links);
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
                List<InviteLink> links = new ArrayList<>();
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

    public interface LocationCallback {
        void onStart();
        void onLocation(String text, double lat, double lon, String timezone);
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

    public interface BoolIntCallback {
        void onSuccess(boolean attending, int attendeesCount);
        void onError(String error);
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

    public interface CountCallback {
        void onCount(int count);
        void onError(String error);
    }

    public void appendDeviceInfo(JSONObject body) throws JSONException {
        addDeviceInfo(appContext, body);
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
                // As in createGroup, a missing "event" object gives an empty GroupEvent through
                // onSuccess, not an error.
                GroupEvent eventInfo = event != null ? GroupEvent.fromJson(event) : new GroupEvent();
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
                TrustedClock.recordServerTime(
                        json.optLong("server_time_ms", 0), t0, t1);
                JSONArray arr = json.optJSONArray("events");
                List events = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        // Array entries that are not objects are skipped, so the list can be
                        // shorter than the "events" array.
                        if (obj != null) events.add(EventDayEntry.fromJson(obj));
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

    public interface EventListCallback {
        void onResult(List events);
        void onError(String error);
    }

    public final String parseResponse(HttpResponse response) {
        try {
            String bodyStr = "";
            int code = response.code();
            HttpResponseBody body = response.body();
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
                throw new RateLimitException(appContext.getString(StringResources.rate_limit_exceeded));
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

    public interface LocationListCallback {
        void onResult(List locations, boolean readOnly);
        void onError(String error);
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
                    mainHandler.post(() -> cb.onSuccess(Event.fromJson(data)));
                } else {
                    mainHandler.post(() -> cb.onError("No event data"));
                }
            } catch (Exception e) {
                logError("getEventDetail error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public interface EventDetailCallback {
        void onSuccess(Event event);
        void onError(String error);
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
                        if (entry.getValue() != null && !((String)entry.getValue()).isEmpty()) {
                            url.append(separator).append(entry.getKey()).append("=").append(URLEncoder.encode((String)entry.getValue(), "UTF-8"));
                            separator = "&";
                        }
                    }
                }
                String response = getRequest(url.toString());
                handleFolderListing(response, callback);
            } catch (Exception e) {
                logError("List GPX error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

}

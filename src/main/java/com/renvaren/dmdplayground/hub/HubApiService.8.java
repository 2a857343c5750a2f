package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.ChatMessage;
import com.renvaren.dmdplayground.hub.groups.Event;
import com.renvaren.dmdplayground.hub.groups.GroupGpxInfo;
import com.renvaren.dmdplayground.hub.groups.GroupInfo;
import com.renvaren.dmdplayground.hub.groups.GroupInvite;
import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.hub.groups.GroupShortcut;
import com.renvaren.dmdplayground.hub.groups.SharedDrawing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.m21;
import unnamed.t41;
import unnamed.ym1;
import unnamed.zm1;

/**
 * HTTP client for the hub API.
 */
public class HubApiService {

    public static final m21 JSON_MEDIA_TYPE = m21.e("application/json; charset=utf-8");

    /**
     * Volatile because worker threads on both executors read it. Only deleteGpxAttachment and
     * listRidePhotos check it: once it is set, their failures are neither logged nor reported, so
     * their callbacks never fire. Every other method still logs and calls onError.
     */
    public volatile boolean shuttingDown = false;
    public final ExecutorService ioExecutor;
    public final ExecutorService liveExecutor;
    public final Handler mainHandler;
    public final Context appContext;

    /** Sends a request to trip.php with the given timeout. */
    public final void postTrip(RequestFactory form, long timeoutMs, JsonResponseCallback cb) {
        requestWithTimeout("trip.php", form, timeoutMs, cb);
    }

    // --- Callback interfaces ---

    public interface StringCallback {
        void onSuccess(String message);
        void onError(String error);
        /**
         * By default the status code is dropped and only the message reaches onError.
         */
        default void onHttpError(int statusCode, String message) { onError(message); }
    }

    public interface FolderListCallback {
        void onSuccess(List folders, boolean canCreateFolder);
        void onError(String error);
    }

    public interface PagedListCallback {
        void onSuccess(List items, boolean canAdd);
        void onError(String error);
    }

    public interface ListFlagCallback {
        void onSuccess(List items, boolean flag);
        void onError(String error);
    }

    public interface GpxPageCallback {
        void onSuccess(List files, boolean canAdd);
        void onError(String error);
    }

    public interface StringFlagCallback {
        void onSuccess(String value, boolean flag);
        void onError(String error);
    }

    public interface BoolIntResultCallback {
        void onSuccess(boolean inCollection, int count);
        void onError(String error);
    }

    public interface FlaggedListCallback {
        void onSuccess(List items, boolean flag);
        void onError(String error);
    }

    public interface BoolIntCallback {
        void onSuccess(boolean flag, int count);
        void onError(String error);
    }

    public interface ListCallback {
        void onSuccess(List list);
        void onError(String error);
    }

    public interface ObjectCallback {
        void onError(String error);
        void onSuccess(Object item);
    }

    public interface FoldersCallback {
        void onSuccess(List folders, Map fileHashes);
        void onError(String error);
    }

    /** Receives the parsed JSON response of a request, or the failure details. */
    public interface JsonResponseCallback {
        void onSuccess(JSONObject payload);
        void onFailure(String message, int statusCode, String errorCode);
    }

    /** Builds the request sent by {@link #requestWithTimeout}. */
    public interface RequestFactory {
        /**
         * Called to build the request that requestWithTimeout sends.
         */
        ym1.a build();
    }

    public interface DownloadCallback {
        void onSuccess(String fileUrl);
        void onDetailedResult(String deviceFilename, int sizeBytes, boolean cached);
    }

    public interface IntCallback {
        void onSuccess(int value);
        void onError(String error);
    }

    public interface IntResultCallback {
        void onSuccess(int id);
        void onError(String error);
    }

    public interface ItemListCallback {
        void onSuccess(List files);
        void onError(String error);
    }

    public interface PdfListCallback {
        void onSuccess(List items);
        /**
         * By default the extra list is dropped and only the items reach onSuccess.
         */
        default void onSuccessWithExtra(List items, List extra) { onSuccess(items); }
        void onError(String error);
    }

    public interface GroupCallback {
        void onSuccess(Event group);
        void onError(String error);
    }

    public interface GroupMemberCallback {
        void onSuccess(SharedDrawing member);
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

    public interface FileCallback {
        void onSuccess(File file);
        void onError(String error);
    }

    public interface AuthCallback {
        void onSuccess(String sessionToken, String apiKey, HubLocation user);
        void onError(String error);
        /**
         * By default the title is dropped and the message is reported through onError.
         */
        default void onMessage(String title, String message) { onError(message); }
        /**
         * By default the status code is dropped and only the message reaches onError.
         */
        default void onHttpError(int statusCode, String message) { onError(message); }
    }

    public interface LocationCallback {
        void onLocation(String description, double lat, double lng, String sessionName);
        void onStart();
    }

    /**
     * Volatile so a listener set on one thread is seen by the worker threads.
     */
    public volatile StatusListener listener;

    /**
     * Every field starts at zero or false until it is filled in.
     */
    public static class GpxStats {
        public boolean downloadMode = false;
        public long startedAt = 0;
        public long finishedAt = 0;
        public long accessExpires = 0;
        public int maxDownloadsPerUser = 0;
        public int done = 0;
    }

    public interface CommentCallback {
        void onSuccess(String name, String county, String comment, String images);
        void onError(String error);
    }

    /**
     * Uploads an already-gzipped GPX track to trip.php as a multipart form
     * (trip_id, points, bytes_raw, gpx).
     */
    public void uploadGpx(String tripId, byte[] gzipBody, int points, int bytesRaw,
                          JsonResponseCallback cb) {
        // 180_000 ms is a three-minute timeout for the upload. The body is sent as given, so the
        // caller must gzip it first.
        ioExecutor.execute(() -> postTrip(() -> new ym1.a()
                .y("https://app.service.example/api/ios/trip.php")
                .s(new t41.a()
                        .e(t41.m)
                        .a("action", "upload_gpx")
                        .a("trip_id", tripId)
                        .a("points", String.valueOf(points))
                        .a("bytes_raw", String.valueOf(bytesRaw))
                        .b("gpx", "track.gpx.gz",
                                zm1.f(gzipBody,
                                        m21.g("application/gzip")))
                        .d()), 180_000, cb));
    }

    /**
     * Uploads a trip photo to trip.php as a multipart form with the image
     * under the "image" field. Location, client id and item id are only
     * sent when known.
     */
    public void uploadMedia(String tripId, String itemId,
                            long timestampMs, double lat, double lon,
                            String text, String source, String clientId,
                            byte[] imageBytes, JsonResponseCallback cb) {
        ioExecutor.execute(() -> postTrip(() -> {
            t41.a b = new t41.a()
                    .e(t41.m)
                    .a("action", "upload_media")
                    .a("trip_id", tripId)
                    .a("t", String.valueOf(timestampMs))
                    .a("text", text != null ? text : "")
                    .a("source", source != null ? source : "unit")
                    .b("image", "photo.jpg",
                            zm1.f(imageBytes,
                                    m21.g("image/jpeg")));
            // lat/lon optional — only add when known.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                b.a("lat", String.valueOf(lat));
                b.a("lon", String.valueOf(lon));
            }
            // Null and empty ids are treated the same and the field is left out.
            if (clientId != null && !clientId.isEmpty()) b.a("client_id", clientId);
            if (itemId != null && !itemId.isEmpty()) b.a("item_id", itemId);
            return new ym1.a()
                    .y("https://app.service.example/api/ios/trip.php")
                    .s(b.d());
        }, 180_000, cb));
    }

    // --- Live events ---

    public void fetchLiveEvent(String query, JsonResponseCallback cb) {
        // The query is appended verbatim after "?", so the caller must pass it already encoded.
        // Live calls run on liveExecutor with a 10 s timeout, separate from ioExecutor, where
        // uploads may run for 180 s.
        liveExecutor.execute(() -> requestWithTimeout("live_event.php",
                () -> new ym1.a().y("https://app.service.example/api/ios/live_event.php?" + query).i(),
                10000L, cb));
    }

    public void postLiveEvent(JSONObject body, JsonResponseCallback cb) {
        // The whole body object is serialized as the JSON request body. Its action field, if any,
        // comes from the caller.
        liveExecutor.execute(() -> requestWithTimeout("live_event.php",
                () -> new ym1.a().y("https://app.service.example/api/ios/live_event.php")
                        .s(zm1.e(body.toString(), JSON_MEDIA_TYPE)),
                10000L, cb));
    }

    public void uploadLiveEventPhoto(String eventId, byte[] imageBytes, String text, String clientId,
                                     double lat, double lon, JsonResponseCallback cb) {
        // The photo upload runs on ioExecutor, not liveExecutor, and uses the long 180 s timeout
        // like the trip uploads.
        ioExecutor.execute(() -> requestWithTimeout("live_event.php", () -> {
            t41.a b = new t41.a()
                    .e(t41.m)
                    .a("action", "photo")
                    .a("event_id", eventId)
                    .a("ph", "1")
                    .a("text", text != null ? text : "")
                    .b("image", "photo.jpg",
                            zm1.f(imageBytes,
                                    m21.g("image/jpeg")));
            if (clientId != null && !clientId.isEmpty()) b.a("client_id", clientId);
            // NaN in either coordinate means no location. Both must be real numbers for lat and
            // lon to be sent, so a pair is never sent with only one half.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                b.a("lat", String.valueOf(lat));
                b.a("lon", String.valueOf(lon));
            }
            return new ym1.a()
                    .y("https://app.service.example/api/ios/live_event.php")
                    .s(b.d());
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

    public final void listRoadbookPdfs(String action, PdfListCallback cb) {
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
                                pdfs.add(RoadbookPdf.fromJson(item));
                            }
                        }
                    }
                    // Only onSuccess is called, so an onSuccessWithExtra override is never reached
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
                List invites = GroupInvite.listFromJson(resp.optJSONArray("pending_invites"));
                List sharedGpxFiles = GroupGpxInfo.listFromJson(resp.optJSONArray("shared_gpx"));
                List sharedLocations = SharedDrawing.listFromJson(resp.optJSONArray("shared_locations"));
                List events = Event.listFromJson(resp.optJSONArray("events"));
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
                        List invites = GroupInvite.listFromJson(cachedResp.optJSONArray("pending_invites"));
                        List sharedGpxFiles = GroupGpxInfo.listFromJson(cachedResp.optJSONArray("shared_gpx"));
                        List sharedLocations = SharedDrawing.listFromJson(cachedResp.optJSONArray("shared_locations"));
                        List events = Event.listFromJson(cachedResp.optJSONArray("events"));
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
                mainHandler.post(() -> cb.onSuccess(inFav, cnt));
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
                    com.renvaren.dmdplayground.hub.navigate.GpxRoute item = com.renvaren.dmdplayground.hub.navigate.GpxRoute.fromJson(data);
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

}

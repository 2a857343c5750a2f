package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaType;
import unnamed.Request;
import unnamed.RequestBody;
import unnamed.Response;
import unnamed.ResponseBody;

public class HubApiService {

    private static final String TAG = "HubApiService";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.e("application/json; charset=utf-8");

    private static final String USER_AGENT = "DMD-HUB-Android/1.0";

    public final Handler mainHandler;
    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;

    /**
     * It is volatile so that a token set on one thread is seen by executor tasks and by
     * layersRequest callers. Each request reads it when the request is built.
     */
    public volatile String authToken;
    public volatile StatusListener listener;

    // =========================================================================
    // Interfaces
    // =========================================================================

    public interface ListCallback {
        void onSuccess(List items);

        void onError(String error);
    }

    public interface StringCallback {
        void onSuccess(String message);

        /**
         * The default drops the status code and hands only the message to onError.
         */
        default void onHttpError(int statusCode, String message) {
            onError(message);
        }

        void onError(String error);
    }

    public interface BoolIntCallback {
        void onResult(boolean value, int count);

        void onError(String error);
    }

    public interface ConsentCallback {
        void onResult(boolean consent, int archivedCount);

        void onError(String error);
    }

    public interface AuthCallback {
        void onSuccess(String name, String accountType, HubLocation profile);

        void onError(String error);

        /**
         * The default drops the title and shows the message as an error.
         */
        default void onMessage(String title, String message) {
            onError(message);
        }

        default void onHttpError(int statusCode, String message) {
            onError(message);
        }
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

    // =========================================================================
    // Types
    // =========================================================================

    public static final class HttpResult {
        public final int statusCode;
        public final JSONObject body;

        public HttpResult(int statusCode, JSONObject body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public boolean isSuccess() {
            // Success needs a 2xx status and a body whose "success" is not false. A body without
            // that field counts as success: 204 with {} is true, while 200 with {"success":false}
            // is false. body must not be null. layersRequest always passes an object.
            return statusCode >= 200 && statusCode < 300 && body.optBoolean("success", true);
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
                        .y(endpoint)
                        .a("Authorization", "Bearer " + authToken)
                        .a("User-Agent", USER_AGENT)
                        .i()
                        .b();
                Response httpResp = com.renvaren.dmdplayground.utils.HttpClientHolder.newClientBuilder()
                        .f(15_000, TimeUnit.MILLISECONDS)
                        .U(60_000, TimeUnit.MILLISECONDS)
                        .e(180_000, TimeUnit.MILLISECONDS)
                        .c()
                        .B(httpReq)
                        .f();
                try {
                    if (!httpResp.E() || httpResp.d() == null) {
                        // The error text starts as "HTTP " followed by the value of i(). It is
                        // replaced by a non-empty "error" field when the returned text parses as
                        // JSON. A parse failure is swallowed and keeps the "HTTP " text.
                        String err = "HTTP " + httpResp.i();
                        try {
                            String body = (httpResp.d() != null) ? httpResp.d().n() : null;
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
                    byte[] data = httpResp.d().d();
                    String contentType = (httpResp.d().h() != null)
                            ? httpResp.d().h().toString() : "application/octet-stream";

                    // A name from the Content-Disposition header wins. Without one, fallbackName
                    // is used, and when that is null, "file_" plus the id, e.g. "file_42" for
                    // fileId 42. An empty fallbackName is kept as it is.
                    String fileName = parseFilename(httpResp.n("Content-Disposition"));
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
    public final HubLocation parseProfile(JSONObject object) {
        // Missing id, name and email become "". Missing optional text fields stay null, counts
        // become 0 and premium becomes false.
        HubLocation profile = new HubLocation();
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
    public HttpResult layersRequest(String method, String path, JSONObject body) {
        Request.Builder builder = new Request.Builder()
                .y("https://portal.backend.example/api/ios" + path)
                .a("Accept", "application/json")
                .a("User-Agent", USER_AGENT);
        RequestBody requestBody;
        if (body != null) {
            requestBody = RequestBody.e(body.toString(), JSON_MEDIA_TYPE);
        } else {
            requestBody = null;
        }
        // PUT and POST always carry a body. Any other method than PUT, POST or DELETE takes the
        // default branch and sends no body, so body is ignored there. A null method throws
        // NullPointerException at this switch.
        switch (method) {
            case "PUT":
                builder.t(requestBody == null ? RequestBody.e("{}", JSON_MEDIA_TYPE) : requestBody);
                break;
            case "POST":
                builder.s(requestBody == null ? RequestBody.e("{}", JSON_MEDIA_TYPE) : requestBody);
                break;
            case "DELETE":
                builder.f();
                break;
            default:
                builder.i();
                break;
        }
        // Only a null token leaves out the Authorization header. An empty token still sends
        // "Bearer ".
        if (authToken != null) {
            builder.a("Authorization", "Bearer " + authToken);
        }
        // Exceptions from the call are not caught here and reach the caller. Once a response
        // exists, the finally below closes it on every path.
        Response httpResp = com.renvaren.dmdplayground.utils.HttpClientHolder.newClientBuilder()
                .f(15_000, TimeUnit.MILLISECONDS)
                .U(30_000, TimeUnit.MILLISECONDS)
                .e(60_000, TimeUnit.MILLISECONDS)
                .c()
                .B(builder.b())
                .f();
        try {
            ResponseBody responseBody = httpResp.d();
            String respStr = responseBody != null ? responseBody.n() : "";
            JSONObject resp;
            try {
                // An empty or non-JSON reply becomes an empty object, so HttpResult.body is never
                // null and isSuccess() can read it.
                resp = respStr.isEmpty() ? new JSONObject() : new JSONObject(respStr);
            } catch (JSONException e) {
                resp = new JSONObject();
            }
            // The query string is cut before logging, e.g. "/layers?id=5" is logged as "/layers".
            if (httpResp.i() >= 400) {
                Log.w(TAG, "layers " + method + " " + path.replaceAll("\\?.*$", "") + " -> "
                        + httpResp.i() + " " + resp.optString("error", ""));
            }
            // The status is returned for every code, not only errors. Callers decide with
            // isSuccess().
            return new HttpResult(httpResp.i(), resp);
        } finally {
            httpResp.close();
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

}

package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.GroupInfo;
import com.renvaren.dmdplayground.hub.groups.HubGroup;
import com.renvaren.dmdplayground.hub.navigate.Spot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network work runs on the executors, and every callback is posted to mainHandler. In many error
 * paths the passed message is e.getMessage(), which can be null.
 */
public class HubApiService {

    private static final String TAG = "HubApiService";
    private static final String GROUPS_CACHE_FILE = "hub_api_cache";
    private static final String GROUPS_CACHE_KEY = "groups_response_json";

    public interface StringCallback {
        void onSuccess(String message);
        void onError(String message);

        /**
         * By default an HTTP error is passed to onError with its message and the status code is
         * dropped.
         */
        default void onHttpError(int statusCode, String message) {
            onError(message);
        }
    }

    public interface GroupsCallback {
        void onGroups(List<GroupInfo> ownedGroups, List<GroupInfo> memberGroups, List<HubGroup> pendingInvites);
        void onError(String message);
    }

    public interface ObjectCallback {
        void onSuccess(Object result);
        void onError(String message);
    }
    
    public interface ListCallback {
        void onSuccess(List list);
        void onError(String message);
    }

    public interface TextCallback {
        void onSuccess(String text);
        void onError(String message);
    }

    public interface FileCallback {
        void onFile(File file);
        void onError(String message);
    }

    public interface UploadCallback {
        void onSuccess(String gpxId, long modifiedMillis);

        default void onHttpError(int statusCode, String message) {
            onError(message);
        }

        void onError(String message);
    }

    public interface CommentCallback {
        void onSuccess(String description, String link, String author, String time);
        void onError(String message);
    }

    public interface GpxUploadCallback {
        void onResult(String token, String appName, HubLocation user, int recoveryCodesLeft);
        void onChallengeExpired(String message);
        void onDone(String message);
        void onError(String message);
    }

    public interface ListStatusCallback {
        void onStatus(String message, boolean flag);
        void onList(List list);
    }

    /**
     * Kept as its own type so login paths can map it to status 429 without reading a status code.
     */
    public static final class RateLimitException extends IOException {

        public RateLimitException(String message) {
            super(message);
        }
    }

    public static final class HttpStatusException extends IOException {
        public final int statusCode;
        public final String responseBody;
        public final boolean retryable;
        public final String errorCode;
        public final String errorDetail;

        public HttpStatusException(int statusCode, String message, String responseBody, boolean retryable, String errorCode, String errorDetail) {
            super(message);
            this.statusCode = statusCode;
            // Null body and error fields are stored as "", so readers can compare them without
            // null checks.
            this.responseBody = responseBody == null ? "" : responseBody;
            this.retryable = retryable;
            this.errorCode = errorCode == null ? "" : errorCode;
            this.errorDetail = errorDetail == null ? "" : errorDetail;
        }
    }

    public interface AuthCallback {
        void onSuccess(String token, String appName, HubLocation user);
        void onError(String message);

        /**
         * By default a 2FA challenge becomes a plain error, so a caller that does not override
         * this shows the message and loses the challenge.
         */
        default void onMessage(String challenge, String message) {
            onError(message);
        }

        default void onHttpError(int statusCode, String message) {
            onError(message);
        }
    }


    public interface LocationCallback {
        void onStart();
        void onLocation(String websiteBaseUrl, double lat, double lon, String label);
    }

    public interface ListFlagCallback {
        void onSuccess(List list, boolean flag);
        void onError(String message);
    }

    public interface BoolIntCallback {
        void onSuccess(boolean success, int deletedCount);
        void onError(String message);
    }

    public interface FolderListCallback2 {
        void onSuccess(List list, boolean success);
        void onError(String message);
    }

    public interface ListCountCallback {
        void onSuccess(List list, int count);
        void onError(String message);
    }

    public final Context appContext;
    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public final Handler mainHandler;
    /**
     * Volatile so a token set on one thread is seen by requests running on executor threads.
     */
    public volatile String authToken;
    public volatile boolean shuttingDown = false;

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
                List<HubGroup> pendingInvites = HubGroup.listFromJson(json.optJSONArray("pending_invites"));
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
                        List<HubGroup> pendingInvites = HubGroup.listFromJson(json.optJSONArray("pending_invites"));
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
                applyResponse(body);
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
                applyResponse(body);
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
                    public void onSuccess(String token, String name, HubLocation location) {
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

    public interface JsonCallback {
        void onJson(JSONObject data);
        void onError(String message);
    }

    public void loginWithCode(String code, String codeVerifier, String app, AuthCallback callback) {
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("code", code);
                body.put("code_verifier", codeVerifier);
                // The app field is sent only when non-empty.
                if (app != null && !app.isEmpty()) body.put("app", app);
                applyResponse(body);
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
        if (rejectOversizedGpx(data, filename, callback)) return;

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
                reportUploadError(callback, e);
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
}

package com.renvaren.dmdplayground.hub;

import android.os.Handler;

import com.renvaren.dmdplayground.hub.groups.ChatMessage;
import com.renvaren.dmdplayground.hub.groups.Drawing;
import com.renvaren.dmdplayground.hub.groups.Event;
import com.renvaren.dmdplayground.hub.groups.GroupActivity;
import com.renvaren.dmdplayground.hub.groups.GroupInfo;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhoto;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoUpload;
import com.renvaren.dmdplayground.hub.social.Article;
import com.renvaren.dmdplayground.hub.groups.SharedDrawing;
import com.renvaren.dmdplayground.hub.social.SocialPost;
import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaType2;
import unnamed.OkHttpClient;
import unnamed.Request2;
import unnamed.Response;
import unnamed.ResponseBody;

/**
 * Client for the hub API; holds the bearer token and runs requests off the main thread, delivering
 * callbacks through mainHandler.
 */
public class HubApiService {
    public static volatile WeakReference instanceRef;
    public static final MediaType2 GPX_MEDIA_TYPE = MediaType2.get("application/gpx+xml");
    /**
     * Volatile because it is read on ioExecutor threads while it may be replaced elsewhere.
     */
    public volatile String authToken;
    public volatile AuthChangeListener authChangeListener;
    /**
     * Volatile so a worker thread sees the flag as soon as it is set.
     */
    public volatile boolean shuttingDown = false;
    public final ExecutorService ioExecutor;
    public final Handler mainHandler;

    /**
     * Uploads a ride photo as a multipart request and reports the server id of the
     * new entry, or null when the response carries none.
     */
    public void uploadRidePhoto(RidePhoto p, byte[] bytes, DownloadCallback2 callback) {
        // All network and parsing work runs on ioExecutor; every result is posted to mainHandler
        // so callbacks run on that handler's thread.
        ioExecutor.execute(() -> {
            try {
                Request2.Builder builder = new Request2.Builder()
                        .url("https://api.service.example/api/ios/my-gpx")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-HUB-Android/1.0");
                Request2.Builder request = builder.post(RidePhotoUpload.buildUpload(p, bytes, null));
                // Without a token the request is sent with no Authorization header.
                if (authToken != null) {
                    request.addHeader("Authorization", "Bearer " + authToken);
                }
                // The timeouts set below apply only to the client built for this call: 15 s to
                // connect, 60 s per read or write, 180 s for the whole call.
                OkHttpClient.Builder clientBuilder = HttpClientHolder.newClientBuilder();
                String body;
                // The response is closed by try-with-resources before the body text is parsed, so
                // only the string read by parseResponse outlives it.
                try (Response response = clientBuilder
                        .connectTimeout(15_000L, TimeUnit.MILLISECONDS)
                        .readTimeout(60_000L, TimeUnit.MILLISECONDS)
                        .writeTimeout(60_000L, TimeUnit.MILLISECONDS)
                        .callTimeout(180_000L, TimeUnit.MILLISECONDS)
                        .build().newCall(request.build()).execute()) {
                    body = parseResponse(response);
                }
                // A body that is not JSON throws JSONException, which falls to the generic catch
                // and is reported as status 0 with the flag false.
                JSONObject json = new JSONObject(body);
                // Success must be stated outright: an absent "success" key is treated as failure
                // here, unlike HttpResult.isSuccess.
                if (json.optBoolean("success", false)) {
                    // A missing or empty gpx_id is passed on as null.
                    String serverGpxId = json.isNull("gpx_id")
                            ? null
                            : json.optString("gpx_id", "");
                    if (serverGpxId != null && serverGpxId.isEmpty()) serverGpxId = null;
                    final String finalId = serverGpxId;
                    mainHandler.post(() -> callback.onSuccess(finalId));
                } else {
                    final String err = json.optString("error", "Upload failed");
                    // A server-side refusal carries no HTTP error, so it is reported as status 400
                    // with the third flag true and the server's "error" text, or "Upload failed"
                    // when absent.
                    mainHandler.post(() -> callback.onDetailedResult(err, 400, true));
                }
            } catch (HttpStatusException2 httpErr) {
                mainHandler.post(() -> callback.onDetailedResult(
                        httpErr.getMessage(),
                        httpErr.statusCode,
                        httpErr.retryable));
            } catch (RateLimitException rl) {
                // A rate limit is always reported as 429 with the third flag true, whatever status
                // the response had.
                mainHandler.post(() -> callback.onDetailedResult(
                        rl.getMessage(), 429, true));
            } catch (Exception e) {
                // During shutdown a failure is dropped without logging and without any callback,
                // so a caller must not wait for a result once shuttingDown is set.
                if (!shuttingDown) {
                    logError("uploadRidePhoto error", e);
                    // Falls back to the exception's simple class name so the callback never
                    // receives a null message.
                    final String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    // Status 0 marks a failure with no HTTP status, such as a timeout, I/O error
                    // or JSON error.
                    mainHandler.post(() -> callback.onDetailedResult(msg, 0, false));
                }
            }
        });
    }

    // Callback interfaces

    public interface AuthCallback {
        /**
         * Default routes the message to onError and drops the code, so implementers need only
         * onSuccess and onError.
         */
        default void onMessage(String code, String message) { onError(message); }
        void onSuccess(String token, String userId, HubLocation hubLocation);
        default void onHttpError(int code, String body) { onError(body); }
        void onError(String message);
    }

    public interface GpxUploadCallback {
        void onResult(String gpxId, String gpxName, HubLocation location, int consentTimeout);
        void onChallengeExpired(String message);
        void onDone(String message);
        void onError(String message);
    }

    /**
     * IOException subtype carrying the HTTP status and whether a retry may help; errorCode, detail
     * and hint are never null.
     */
    public static final class HttpStatusException2 extends IOException {
        public final int statusCode;
        public final String errorCode;
        public final boolean retryable;
        public final String detail;
        public final String hint;

        public HttpStatusException2(int statusCode, String message, String errorCode, boolean retryable,
                String detail, String hint) {
            super(message);
            this.statusCode = statusCode;
            // Null text fields become "" so readers can skip null checks.
            this.errorCode = errorCode == null ? "" : errorCode;
            this.retryable = retryable;
            this.detail = detail == null ? "" : detail;
            this.hint = hint == null ? "" : hint;
        }
    }

    public interface StringCallback {
        void onSuccess(String filename);
        /**
         * Default passes the body to onError; the status code is lost unless overridden.
         */
        default void onHttpError(int code, String body) { onError(body); }
        void onError(String message);
    }

    public interface ProfileCallback { void onSuccess(HubLocation location); void onError(String message); }

    public interface FolderListCallback {
        void onSuccess(List items, List accessCodes, List userIds, Integer totalTime);
        void onError(String message);
    }

    public interface ByteProgressCallback {
        void onCodeError(int code, String summary);
        void onProgress(long totalBytes);
        void onError(String message);
    }

    public interface AccessCallback { void onAccess(HubAccess.AccessInfo info); void onError(String message); }

    public interface CommentCallback {
        void onSuccess(String total, String rating, String averageRating, String message);
        void onError(String message);
    }

    public interface StringFlagCallback { void onResult(String value, Boolean flag); void onError(String message); }

    public interface BoolIntCallback3 { void onConsent(Boolean ok, int status); void onError(String body); }

    public interface BoolIntCallback { void onResult(boolean value, int consentTimeout); void onError(String message); }

    /**
     * All fields start disabled or zero until filled from a response.
     */
    public static class UsageInfo {
        public boolean enabled = false;
        public long startedAt = 0L;
        public long endsAt = 0L;
        public long updatedAt = 0L;
        public int count = 0;
        public int limit = 0;
    }

    public interface TextCallback { void onSuccess(String text); void onError(String message); }

    public interface NearbyCallback { void onResult(List items); void onError(String message); }

    public interface CountCallback { void onCount(int count); void onError(String message); }

    public interface LocationListCallback { void onResult(List items); void onError(String message); }

    public interface RouteListCallback { void onResult(List items); void onError(String message); }

    public interface ListWithExtrasCallback {
        void onResult(List items);
        /**
         * Default drops the cursors and forwards only the items.
         */
        default void onDetailedResult(List items, List cursors) {
            onResult(items);
        }
        void onError(String message);
    }

    public interface StreamCallback { void onStream(InputStream stream, String contentType); void onError(String message); }

    public interface FileSizeCallback { void onFile(File file, long totalSize); void onError(String message); }

    public interface ListFlagCallback { void onResult(List keys, boolean downloadMode); void onError(String message); }

    public interface FileCallback { void onFile(File file); void onError(String message); }

    /** Result of {@link #uploadRidePhoto}; {@code gpxId} is null when the server returned no id. */
    public interface DownloadCallback2 {
        void onSuccess(String gpxId);
        void onDetailedResult(String message, int statusCode, boolean limitReached);
    }

    public interface UploadCallback {
        void onSuccess(String filename, long size);
        /**
         * Default passes the body to onError; the status code is lost unless overridden.
         */
        default void onHttpError(int code, String body) { onError(body); }
        void onError(String message);
    }

    public interface ShareLinkCallback { void onShareLink(String url); void onError(String message); }

    public interface IdMessageCallback { void onFailure(int statusCode, String error); void onError(String message); }

    public interface FlaggedListCallback { void onResult(List items, boolean consent); void onError(String message); }

    public interface BoolIntResultCallback {
        void onResult(boolean allowed, int errorCode);
        void onError(String errorCode);
    }

    public interface FeedPostCallback { void onSuccess(SocialPost post); void onError(String message); }

    public interface JsonArrayCallback { void onSuccess(JSONArray array); void onError(String message); }

    public interface IntCallback { void onResult(int value); void onError(String message); }

    public interface JsonCallback { void onJson(JSONObject json); void onError(String message); }

    public interface GpxPageCallback { void onResult(List items, boolean isProfile); void onError(String message); }

    public interface PhotoListCallback { void onResult(List items, boolean isAdmin); void onError(String message); }

    public interface ObjectCallback { void onSuccess(Object result); void onError(String message); }

    public interface EventListCallback2 { void onResult(List events, boolean thereAreMore); void onError(String message); }

    public interface PagedListCallback { void onResult(List items, boolean isProfile); void onError(String message); }

    public interface NameFlagCallback { void onResult(String value, boolean flag); void onError(String message); }

    public interface DrawingListCallback { void onDrawings(List groupDrawings, boolean isAdmin); void onError(String message); }

    public interface ItemPageCallback { void onResult(List items, boolean hasMore); void onError(String message); }

    public interface AuthChangeListener { void onEventToggled(String eventId, boolean allowed); void onList(List groups); }

    public interface EventListCallback { void onResult(List events); void onError(String message); }

    public interface ArticleCallback { void onSuccess(Article article); void onError(String message); }

    public interface BoolIntCallback2 { void onResult(boolean ok, int errorCode); void onError(String message); }

    public interface BoolIntCallback4 { void onResult(boolean ok, int errorCode); void onError(String errorCode); }

    public interface BooleanCallback { void onResult(boolean allowed); void onError(String message); }

    public interface MediaPageCallback { void onResult(List items, boolean hasMore); void onError(String message); }

    public interface SharedDrawingCallback { void onSuccess(SharedDrawing drawing); void onError(String message); }

    /**
     * Lets a JSON-building step throw JSONException to its caller.
     */
    public interface JsonSupplier { String run() throws JSONException; }

    public interface JsonCallback2 { void onJson(JSONObject json); void onError(String message); }

    public interface JsonCallback3 { void onSuccess(JSONObject json); void onFailure(String url, int code, String body); }

    public interface RequestFactory { Request2.Builder build(); }

    /**
     * IOException subtype for rate-limited responses; uploadRidePhoto maps it to status 429.
     */
    public static final class RateLimitException extends IOException {
        public RateLimitException(String message) {
            super(message);
        }
    }

    public interface ListPairCallback { void onPair(List groups, List invitations); void onError(String message); }

    public interface FoldersCallback { void onResult(List items, Map body); void onError(String message); }

    public interface ItemListCallback2 { void onResult(List items); void onError(String message); }

    public interface CompletionCallback {
        void onUpdate(String value);
        void onComplete();
        void onError(String message);
    }

    public interface LocationUpdateCallback {
        void onResult(boolean success, Boolean creatorMatchOrNull, boolean error, String message);
        void onError(String message);
    }

    public interface LocationCallback { void onStart(); void onLocation(String donorId, double lat, double lon, String json); }

    public interface CursorCallback { void onResult(Map cursorMap); void onError(String message); }

    public interface ItemListCallback { void onResult(List items); void onError(String message); }

    public interface KeywordCheckCallback { void onKeywords(List keywords, String creatorId); void onError(String message); }

    public interface GpxListingCallback { void onResult(List files, List groups, List trackingEvents); void onError(String message); }

    public interface GroupDetailCallback {
        void onSuccess(GroupInfo group, String accessCode, String role,
                       List members, List files,
                       List chat, List drawings,
                       List activity, String lastTs);
        /**
         * Default drops hasAdminChat and adminChat and forwards the rest to onSuccess.
         */
        default void onSuccessExtended(GroupInfo group, String accessCode, String role,
                                        List members, List files,
                                        List chat, List drawings,
                                        List activity, String lastTs,
                                        boolean hasAdminChat, List adminChat) {
            onSuccess(group, accessCode, role, members, files, chat, drawings, activity, lastTs);
        }
        void onError(String message);
    }

    public interface GroupEventsCallback {
        void onSuccess(List events, String lastTs, boolean hasMore, List drivers);
        void onFailure(int statusCode, boolean isAuthError, String errorCode);
        void onError(String message);
    }

    public interface GroupCallback { void onResult(GroupInfo group); void onError(String message); }

    /**
     * expiresAt and maxUses are boxed so they can be null; the string fields default to "" and
     * count to 0.
     */
    public static class DetailRecord {
        public Long expiresAt;
        public Integer maxUses;
        public String id = "";
        public String shareUrl = "";
        public String code = "";
        public int count = 0;
        public String createdAt = "";
    }

    public interface InviteCallback { void onInvite(DetailRecord detail); void onError(String message); }

    public interface InviteLinkListCallback { void onResult(List records); void onError(String message); }

    /**
     * items is final and starts empty; entries are added to it, never replaced.
     */
    public static class GroupAccess {
        public String code;
        public Long expiresAt;
        public boolean available = false;
        public int count = 0;
        public final List items = new ArrayList<>();

        public static class GroupAttribute {
            public String groupId = "";
            public String value = "";
        }
    }

    public interface GroupInfoCallback { void onResult(GroupAccess access); void onError(String message); }

    public interface ListCallback { void onResult(List items); void onError(String message); }

    public interface LinkDetailCallback { void onResult(LinkDetail detail); void onError(String message); }

    public interface JoinCallback { void onResult(String status, String groupId, boolean success); void onError(String message); }

    public interface ChatCallback { void onMessages(List messages, int unread, int total, boolean hasMore); void onError(String message); }

    public interface EventDetailCallback { void onResult(Event event); void onError(String message); }

    public interface PublicGpxPageCallback { void onPage(List items, int total); void onError(String message); }

    public interface ContentListingCallback { void onResult(List files, List groups, List events); void onError(String message); }

    public interface IntResultCallback { void onResult(int count); void onError(String errorCode); }

    public interface DownloadCallback { void onResult(byte[] data, String filename, String contentType); void onError(String message); }

    public interface ChatMessageCallback { void onResult(ChatMessage message); void onError(String message); }

    public interface DrawingCallback { void onResult(Drawing drawing); void onError(String message); }

    public interface GroupPageCallback { void onResult(List items, boolean hasMore); void onError(String message); }

    public interface GroupCallback2 { void onResult(GroupActivity activity); void onError(String message); }

    public interface ErrorJsonCallback { void onFailure(int code, String message); void onSuccess(JSONObject json); }

    /**
     * Pairs an HTTP status with its parsed JSON body.
     */
    public static final class HttpResult {
        public final int statusCode;
        public final JSONObject body;

        public HttpResult(int statusCode, JSONObject body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public boolean isSuccess() {
            int code = statusCode;
            // A missing "success" key counts as success, so a 2xx reply with {} passes while 200
            // with "success": false fails; body must be non-null or this throws.
            return code >= 200 && code < 300 && body.optBoolean("success", true);
        }
    }

    /**
     * expiresAt and maxUses may be null; the string fields default to "" and the counters to 0.
     */
    public static class LinkDetail {
        public Long expiresAt;
        public Integer maxUses;
        public String id = "";
        public String shareUrl = "";
        public String code = "";
        public String name = "";
        public String createdAt = "";
        public int count = 0;
        public boolean active = false;
        public int downloadCount = 0;
    }

    public static class GroupSummary {
        public String id = "";
        public String name = "";
        public String description = "";
        public int memberCount = 0;
    }

    /** Input stream over a response body that also closes the body when closed. */
    public static class ResponseBodyInputStream extends InputStream {
        public final ResponseBody body;
        public final InputStream stream;

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Delegates bulk reads so they do not fall back to InputStream's byte-at-a-time
            // default.
            return stream.read(buffer, offset, length);
        }

        public ResponseBodyInputStream(ResponseBody body) {
            this.body = body;
            stream = body.byteStream();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        /**
         * Closes the wrapped stream first, then the response body.
         */
        @Override
        public void close() throws IOException {
            try {
                stream.close();
            } finally {
                // In finally so the response body is released even when closing the stream throws.
                body.close();
            }
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }
    }

    /**
     * Boxed time and limit fields may be null; status defaults to "active" until set.
     */
    public static class TrackingSession {
        public Long startTime;
        public Long endTime;
        public Long createdAt;
        public Integer maxParticipants;
        public Integer intervalSeconds;
        public Long updatedAt;
        public String id = "";
        public String name = "";
        public boolean isPublic = false;
        public int participantCount = 0;
        public String status = "active";
    }
}

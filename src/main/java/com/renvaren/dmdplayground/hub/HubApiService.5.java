package com.renvaren.dmdplayground.hub;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.Drawing;
import com.renvaren.dmdplayground.hub.groups.Group;
import com.renvaren.dmdplayground.hub.social.SocialPost;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaType2;
import unnamed.MultipartBody;
import unnamed.OkHttpClient;
import unnamed.Request2;
import unnamed.RequestBody;
import unnamed.Response;
import unnamed.ResponseBody;

public class HubApiService {
    public static volatile WeakReference instanceRef;
    public static final MediaType2 GPX_MEDIA_TYPE = MediaType2.get("application/gpx+xml");
    public volatile String authToken;
    public volatile HubListener listener;
    public volatile boolean stopped = false;
    public final ExecutorService backgroundExecutor;
    public final ExecutorService ioExecutor;
    public final Handler mainHandler;

    /**
     * The default methods send both onFailure and onHttpError to onError with only the message, so
     * the code is dropped unless they are overridden.
     */
    public interface DetailResultCallback {
        default void onFailure(String code, String message) {
            onError(message);
        }

        void onSuccess(String first, String second, ResultDetails details);

        default void onHttpError(int code, String message) {
            onError(message);
        }

        void onError(String message);
    }

    /**
     * onHttpError defaults to onError with the raw response body as its message.
     */
    public interface StringCallback { void onSuccess(String value); default void onHttpError(int code, String body) { onError(body); } void onError(String message); }

    public interface FolderListCallback { void onSuccess(List folders, List files,
                                                         List bought, Integer maxFolders); void onError(String message); }

    public interface ItemListCallback { void onSuccess(List items); void onError(String message); }

    public interface IntCallback { void onSuccess(int count); void onError(String message); }

    public interface ListCallback { void onSuccess(List posts); void onError(String message); }

    public interface FlaggedListCallback { void onSuccess(List attachments, boolean owner); void onError(String message); }

    public interface IdMessageCallback { void onSuccess(int id, String message); void onError(String message); }

    public interface PagedListCallback { void onSuccess(List posts, boolean hasMore); void onError(String message); }

    public interface FeedPostCallback { void onSuccess(SocialPost post); void onError(String message); }

    public interface CountCallback { void onCount(int count); void onError(String message); }

    public interface ObjectCallback { void onError(String message); void onSuccess(Object result); }

    public interface ListFlagCallback { void onSuccess(List items, boolean hasMore); void onError(String message); }

    public interface StringFlagCallback { void onSuccess(String value, boolean flag); void onError(String message); }

    /** Receives event toggles and list updates from the service. */
    public interface HubListener {
        /**
         * Called on mainHandler, after the caller's own callback, once an event attendance toggle
         * succeeds.
         */
        void onEventToggled(String eventId, boolean active);

        void onItemsChanged(List items);
    }

    /**
     * Result type for toggle endpoints: the new state flag plus the
     * server-authoritative {@code count}.
     */
    public interface BoolIntCallback { void onSuccess(boolean flag, int count); void onError(String message); }

    public interface BoolIntResultCallback { void onSuccess(boolean active, int count); void onError(String message); }

    public interface JsonCallback { void onJson(JSONObject json); void onError(String message); }

    public interface StringCompletionCallback { void onSuccess(String value); void onComplete(); void onError(String message); }

    public interface ListCallback2 { void onSuccess(List items); void onError(String message); }

    public interface IntResultCallback { void onSuccess(int count); void onError(String message); }

    public interface GroupCallback { void onSuccess(Group group); void onError(String message); }

    public interface DrawingListCallback { void onSuccess(List drawings, boolean canCreate); void onError(String message); }

    /** InputStream over a response body that also closes the body when closed. */
    public static class ResponseBodyStream extends InputStream {
        public final ResponseBody response;
        public final InputStream stream;

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }

        public ResponseBodyStream(ResponseBody response) {
            this.response = response;
            this.stream = response.byteStream();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        /**
         * The stream is closed first. The response body is closed in finally, so it is released
         * even if closing the stream throws.
         */
        @Override
        public void close() throws IOException {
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

    /**
     * Settings of one share link as parsed by listShareLinks. A null in a nullable field means the
     * server sent null or left the key out.
     */
    public static class ProfileSettings {
        public String id = "";                 // The shareable token
        public String description = "";
        public boolean downloadMode = false;
        public Long accessExpires;      // ms epoch, or null
        public Integer maxCollections;            // null = unlimited ∞
        public Integer level; // null = unlimited
        public Long availableFrom;
        public Long endDate;
        public int collectedCount = 0;
        public Long createdAt;
        public String status = "active";
    }

    public void loadCommunityCollection(boolean useIoExecutor, FolderListCallback callback) {
        // Picks the executor so callers can keep this listing off the queue used by the other
        // background calls.
        Executor executor = useIoExecutor ? ioExecutor : backgroundExecutor;
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "community_collection");

                String resp = postJson("/my-gpx", payload, true);
                // handleFolderListing parses the response and delivers the result to the callback.
                // Only exceptions thrown here are reported through onError.
                handleFolderListing(resp, callback);
            } catch (Exception e) {
                logError("List community collection error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public final String uploadGpxMultipart(String path, String boundary, byte[] data, String fileName, Integer folderId) {
        MultipartBody.Builder form = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload")
                .addFormDataFilePart("gpx_file", fileName, RequestBody.create(data, GPX_MEDIA_TYPE));
        // When folderId is null the folder_id part is left out.
        if (folderId != null) {
            form.addFormDataPart("folder_id", String.valueOf(folderId));
        }
        Request2.Builder builder = new Request2.Builder()
                .url("https://app.backend.example/api/ios" + path)
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .post(form.build());
        if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = com.renvaren.dmdplayground.utils.HttpClientHolder.newClientBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Connect 15 s, read and write 60 s each, and the whole call is capped at 180 s, so a slow
        // upload is cut off at three minutes even while bytes keep flowing. The response is closed
        // by try-with-resources after parseResponse returns.
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
            return parseResponse(res);
        }
    }

    public void listThreads(String targetType, String targetId, String before, String sort, int limit, JsonCallback callback) {
        StringBuilder builder = new StringBuilder("/threads?action=list&type=");
        builder.append(urlEncode(targetType));
        builder.append("&id=");
        builder.append(urlEncode(targetId));
        builder.append("&sort=");
        // Anything other than exactly "oldest", including null, is sent as "newest".
        builder.append(!"oldest".equals(sort) ? "newest" : "oldest");
        builder.append("&limit=");
        // Clamped to 1..50, e.g. 0 becomes 1 and 200 becomes 50.
        builder.append(Math.max(1, Math.min(50, limit)));
        // A null or empty cursor leaves out the before parameter, which requests the first page.
        if (before != null && !before.isEmpty()) {
            builder.append("&before=");
            builder.append(urlEncode(before));
        }
        runJsonCall("threadList", () -> getRequest(builder.toString()), callback);
    }

    /**
     * Fetch the geo PDF maps manifest. Returns the parsed JSON or throws.
     */
    public JSONObject fetchGeopdfMaps() throws IOException {
        Request2.Builder b = new Request2.Builder()
                .url(getGeoPdfMapsUrl())
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .get();
        if (authToken != null) b.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = com.renvaren.dmdplayground.utils.HttpClientHolder.newClientBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // callTimeout (20 s) is shorter than readTimeout (30 s), so the whole call ends at 20 s
        // and the read limit never takes effect on its own.
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(30000L, unit).callTimeout(20000L, unit).build().newCall(b.build()).execute()) {
            ResponseBody responseBody = res.body();
            // The body is read before the status check so the response is fully consumed inside
            // the try block; a missing body counts as an empty string.
            String body = responseBody != null ? responseBody.string() : "";
            if (!res.isSuccessful()) throw new IOException("geopdf-maps " + res.message());
            try { return new JSONObject(body); }
            catch (JSONException e) { throw new IOException("geopdf-maps: not JSON"); }
        }
    }

    public final String uploadGpxImage(String path, String boundary, String gpxId, byte[] data, String fileName, String mimeType, int slot) {
        // A null mimeType defaults to image/jpeg, and a null fileName to photo.jpg.
        MediaType2 mediaType = MediaType2.parse(mimeType == null ? "image/jpeg" : mimeType);
        MultipartBody body = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_gpx_image")
                .addFormDataPart("gpx_id", gpxId)
                .addFormDataPart("slot", String.valueOf(slot))
                .addFormDataPart("is_primary", slot == 1 ? "1" : "0")
                .addFormDataFilePart("image", fileName == null ? "photo.jpg" : fileName, RequestBody.create(data, mediaType))
                .build();
        Request2.Builder builder = new Request2.Builder()
                .url("https://app.backend.example/api/ios" + path)
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = com.renvaren.dmdplayground.utils.HttpClientHolder.newClientBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
            return parseResponse(res);
        }
    }

    public void toggleEventAttendance(String postId, BoolIntCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle");
                body.put("event_id", postId);

                String resp = postJson("/event-attendance", body, true);
                JSONObject json = new JSONObject(resp);
                // A missing "attending" or "count" key reads as false or 0 and is still reported
                // as success.
                boolean active = json.optBoolean("attending", false);
                int count = json.optInt("count", 0);

                mainHandler.post(() -> {
                    callback.onSuccess(active, count);
                    // The volatile listener is read once into a local, so a removeListener call
                    // between the null check and the call cannot cause a null dereference. The
                    // caller's callback runs before the listener is notified.
                    HubListener current = listener;
                    if (current != null) current.onEventToggled(postId, active);
                });
            } catch (Exception e) {
                logError("toggleEventAttendance error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void removeListener(HubListener hubListener) {
        // The listener is only cleared when it is the same instance, so an old listener
        // unregistering cannot drop a newer one.
        if (listener == hubListener) {
            listener = null;
        }
    }

    public void getCatalogueRoadbook(String id, ObjectCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject entry = new JSONObject(getRequest("/roadbook-catalogue/" + URLEncoder.encode(id, "UTF-8")))
                        .optJSONObject("entry");
                // A response without an "entry" object goes to onError("No data") rather than
                // onSuccess.
                if (entry == null) {
                    mainHandler.post(() -> callback.onError("No data"));
                    return;
                }
                RoadbookInfo roadbook = RoadbookInfo.fromJson(entry);
                mainHandler.post(() -> callback.onSuccess(roadbook));
            } catch (Exception e) {
                logError("getCatalogueRoadbook error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listGpxAttachments(String targetType, String targetId, FlaggedListCallback cb) {
        backgroundExecutor.execute(() -> {
            try {
                String url = "/my-gpx?action=list_attachments"
                        + "&target_type=" + URLEncoder.encode(targetType, "UTF-8")
                        + "&target_id=" + URLEncoder.encode(targetId, "UTF-8");
                String resp = getRequest(url);
                JSONObject json = new JSONObject(resp);
                if (!json.optBoolean("success", false)) {
                    // The error text falls back from "error" to "message" to "Request failed".
                    String err = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> cb.onError(err));
                    return;
                }
                List list = Attachment.parseList(json.optJSONArray("attachments"));
                boolean owner = json.optBoolean("owner", false);
                mainHandler.post(() -> cb.onSuccess(list, owner));
            } catch (Exception e) {
                logError("listGpxAttachments error", e);
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public final String replaceGpxFile(String path, String boundary, byte[] data, String fileName, String gpxId) {
        MultipartBody body = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("action", "replace_file")
                .addFormDataPart("gpx_id", gpxId)
                .addFormDataFilePart("gpx_file", fileName, RequestBody.create(data, GPX_MEDIA_TYPE))
                .build();
        Request2.Builder builder = new Request2.Builder()
                .url("https://app.backend.example/api/ios" + path)
                .header("Accept", "application/json")
                .header("User-Agent", "DMD-HUB-Android/1.0")
                .post(body);
        if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
        OkHttpClient.Builder clientBuilder = com.renvaren.dmdplayground.utils.HttpClientHolder.newClientBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
            return parseResponse(res);
        }
    }

    public void toggleGpxCollection(String postId, BoolIntResultCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle");
                body.put("gpx_id", postId);

                String resp = postJson("/gpx-collection", body, true);
                JSONObject json = new JSONObject(resp);
                boolean active = json.optBoolean("in_collection", false);
                int count = json.optInt("count", 0);

                // A missing "in_collection" or "count" key reads as false or 0. No HubListener is
                // notified for this toggle.
                mainHandler.post(() -> callback.onSuccess(active, count));
            } catch (Exception e) {
                logError("toggleGpxCollection error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getCatalogueRoadbooks(int page, int perPage, String continent, String country, String sort, String query,
                                      Double lat, Double lon, ListFlagCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                StringBuilder builder = new StringBuilder("/roadbook-catalogue?page=");
                builder.append(page);
                builder.append("&per_page=");
                // A perPage of zero or less becomes 20. The page value is sent exactly as given.
                builder.append(perPage <= 0 ? 20 : perPage);
                // The query is trimmed, and a blank query leaves out the q parameter.
                if (query != null && !query.trim().isEmpty()) {
                    builder.append("&q=");
                    builder.append(URLEncoder.encode(query.trim(), "UTF-8"));
                }
                if (continent != null && !continent.isEmpty()) {
                    builder.append("&continent=");
                    builder.append(URLEncoder.encode(continent, "UTF-8"));
                }
                if (country != null && !country.isEmpty()) {
                    builder.append("&country=");
                    builder.append(URLEncoder.encode(country, "UTF-8"));
                }
                if (sort != null && !sort.isEmpty()) {
                    builder.append("&sort=");
                    builder.append(URLEncoder.encode(sort, "UTF-8"));
                }
                // Coordinates are sent only when both are present. Locale.US keeps a dot as the
                // decimal separator whatever the device locale is, and %.4f rounds, e.g. 48.13749
                // is sent as "48.1375".
                if (lat != null && lon != null) {
                    builder.append("&lat=");
                    Locale locale = Locale.US;
                    builder.append(String.format(locale, "%.4f", lat));
                    builder.append("&lon=");
                    builder.append(String.format(locale, "%.4f", lon));
                }
                JSONObject json = new JSONObject(getRequest(builder.toString()));
                JSONArray items = json.optJSONArray("items");
                List list = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Array entries that are not objects are skipped, so the list can be
                        // shorter than the array.
                        if (item != null) {
                            list.add(RoadbookInfo.fromJson(item));
                        }
                    }
                }
                boolean hasMore = json.optBoolean("has_more", false);
                mainHandler.post(() -> callback.onSuccess(list, hasMore));
            } catch (Exception e) {
                logError("getCatalogueRoadbooks error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void listShareLinks(String gpxId, ItemListCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list_share_links");
                body.put("gpx_id", gpxId);

                String resp = postJson("/my-gpx", body, true);
                JSONObject json = new JSONObject(resp);

                if (json.optBoolean("success", false)) {
                    List list = new ArrayList<>();
                    JSONArray links = json.optJSONArray("links");
                    if (links != null) {
                        for (int i = 0; i < links.length(); i++) {

                            JSONObject jsonObject = links.optJSONObject(i);
                            if (jsonObject == null) continue;
                            ProfileSettings settings = new ProfileSettings();
                            settings.id = jsonObject.optString("token", "");
                            // share_url is stored in description, link_expires in endDate and
                            // max_downloads_per_user in level. Code that reads ProfileSettings
                            // depends on this mapping.
                            settings.description = jsonObject.optString("share_url", "");
                            settings.downloadMode = jsonObject.optBoolean("download_mode", false);
                            // isNull is true for both a missing key and an explicit JSON null, so
                            // either one maps to null instead of the 0 that optLong would return.
                            settings.availableFrom = jsonObject.isNull("available_from") ? null : Long.valueOf(jsonObject.optLong("available_from"));
                            settings.endDate = jsonObject.isNull("link_expires") ? null : Long.valueOf(jsonObject.optLong("link_expires"));
                            settings.accessExpires = jsonObject.isNull("access_expires") ? null : Long.valueOf(jsonObject.optLong("access_expires"));
                            settings.maxCollections = jsonObject.isNull("max_collections") ? null : Integer.valueOf(jsonObject.optInt("max_collections"));
                            settings.level = jsonObject.isNull("max_downloads_per_user") ? null : Integer.valueOf(jsonObject.optInt("max_downloads_per_user"));
                            settings.collectedCount = jsonObject.optInt("collected_count", 0);
                            settings.createdAt = jsonObject.isNull("created_at") ? null : Long.valueOf(jsonObject.optLong("created_at"));
                            settings.status = jsonObject.optString("status", "active");
                            list.add(settings);
                        }
                    }
                    mainHandler.post(() -> callback.onSuccess(list));
                } else {
                    String error = json.optString("error", json.optString("message", "Request failed"));
                    mainHandler.post(() -> callback.onError(error));
                }

            } catch (Exception e) {
                logError("List share links error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void postShareLocationStopped(String userId, String groupId) {
        // With a null or empty userId nothing is sent. There is no callback, so a failure is only
        // logged.
        if (userId != null && !userId.isEmpty()) {
            ioExecutor.execute(() -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("_id", userId);
                    data.put("share_location", false);
                    data.put("last_update", System.currentTimeMillis());
                    // active_group_id is only included when a group id is given.
                    if (groupId != null) {
                        data.put("active_group_id", groupId);
                    }
                    data.put("device_id", getDeviceId());
                    data.put("device_name", getDeviceName());
                    JSONObject body = new JSONObject();
                    body.put("data", data);
                    postRequest("/location-update", body);
                } catch (Exception e) {
                    // An interrupted write during shutdown is logged at debug level instead of as
                    // an error.
                    if (e instanceof InterruptedIOException) {
                        Log.d("HubApiService", "postShareLocationStopped interrupted on shutdown");
                    } else {
                        logError("postShareLocationStopped error", e);
                    }
                }
            });
        }
    }

    public void toggleGroupEventAttendance(String groupId, int eventId, StringCallback callback) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle_attendance");
                body.put("event_id", eventId);
                String resp = postRequest("/groups/" + groupId, body);
                // A response without "message" is reported as "Attendance updated".
                String message = new JSONObject(resp).optString("message", "Attendance updated");
                mainHandler.post(() -> callback.onSuccess(message));
            } catch (Exception e) {
                logError("toggleGroupEventAttendance error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void createFeedPost(String content, List imageData, String mimeType,
                               FeedPostCallback callback) {
        // The image list is limited on the calling thread, before the background task starts.
        List imgs = limitImages(imageData);
        backgroundExecutor.execute(() -> {
            try {
                String resp;
                // When no images remain after limiting, the post is sent as plain JSON rather than
                // multipart.
                if (!imgs.isEmpty()) {
                    // Photo post — multipart upload
                    MediaType2 mt = MediaType2.parse(mimeType != null ? mimeType : "image/jpeg");
                    MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("content", content != null ? content : "");
                    // Every image uses the same media type and is named photo1.jpg, photo2.jpg and
                    // so on, whatever the real format is.
                    for (int i = 0; i < imgs.size(); i++) {
                        mb.addFormDataFilePart("images[]", "photo" + (i + 1) + ".jpg",
                                RequestBody.create((byte[]) imgs.get(i), mt));
                    }
                    MultipartBody multipartBody = mb.build();
                    Request2.Builder builder = new Request2.Builder()
                            .url("https://app.backend.example/api/ios/feed/create")
                            .header("Accept", "application/json")
                            .header("User-Agent", "DMD-HUB-Android/1.0")
                            .post(multipartBody);
                    if (authToken != null) builder.header("Authorization", "Bearer " + authToken);
                    OkHttpClient.Builder clientBuilder = com.renvaren.dmdplayground.utils.HttpClientHolder.newClientBuilder();
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    try (Response res = clientBuilder.connectTimeout(15000L, unit).readTimeout(60000L, unit).writeTimeout(60000L, unit).callTimeout(180000L, unit).build().newCall(builder.build()).execute()) {
                        resp = parseResponse(res);
                    }
                } else {
                    // Text-only post
                    JSONObject body = new JSONObject();
                    body.put("content", content != null ? content : "");
                    resp = postJson("/feed/create", body, true);
                }
                JSONObject json = new JSONObject(resp);
                JSONObject postJson = json.optJSONObject("post");
                // Success requires both success=true and a "post" object. Otherwise the error
                // falls back from "error" to "message" to an empty string.
                if (json.optBoolean("success", false) && postJson != null) {
                    SocialPost post = SocialPost.fromJson(postJson);
                    mainHandler.post(() -> callback.onSuccess(post));
                } else {
                    String error = json.optString("error", json.optString("message", ""));
                    mainHandler.post(() -> callback.onError(error));
                }
            } catch (Exception e) {
                logError("createFeedPost error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void getCommunityCollectionCount(IntCallback callback) {
        backgroundExecutor.execute(() -> {
            String serverError = "Unknown error";
            boolean serverFailed = false;

            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "community_collection_count");

                String resp = postJson("/my-gpx", payload, true);
                JSONObject json = new JSONObject(resp);

                // On success the task returns early, so only the failure paths reach the onError
                // post below.
                if (json.optBoolean("success", false)) {
                    int count = json.optInt("count", 0);
                    mainHandler.post(() -> callback.onSuccess(count));
                    return;
                }

                serverError = json.optString("error", serverError);
                serverFailed = true;
            } catch (Exception e) {
                logError("Community collection count error", e);
                // The exception message can be null, so onError may receive null here.
                serverError = e.getMessage();
                serverFailed = true;
            }

            // serverFailed is true on every path that gets here. The flag only guards the single
            // onError post.
            if (serverFailed) {
                final String errorMessage = serverError;
                mainHandler.post(() -> callback.onError(errorMessage));
            }
        });
    }

    public void listGroupDrawings(String groupId, DrawingListCallback callback) {
        // Runs on ioExecutor rather than backgroundExecutor.
        ioExecutor.execute(() -> {
            try {
                String resp = getRequest("/groups/" + groupId + "/drawings");
                JSONObject json = new JSONObject(resp);
                List drawings = Drawing.listFromJson(json.optJSONArray("drawings"));
                boolean canCreate = json.optBoolean("can_create", false);
                mainHandler.post(() -> callback.onSuccess(drawings, canCreate));
            } catch (Exception e) {
                logError("listGroupDrawings error", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }
}

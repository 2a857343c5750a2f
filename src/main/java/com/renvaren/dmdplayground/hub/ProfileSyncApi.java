/*
 * Sends profile-sync requests over HTTP and hands each outcome back through a callback. Every
 * public request method queues its work on one shared single-thread executor, so requests run one
 * at a time in submission order. Each queued task first reads the auth token from the session
 * store, then builds a request and a fresh client with its own timeouts. It passes the HTTP status
 * to LegacyAuthMonitor and then parses the reply. Results and errors are posted to the main thread
 * through one shared handler. The one exception is uploadPhoto's missing-file check, which reports
 * on the caller's thread.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;


public class ProfileSyncApi {

    /**
     * Immutable outcome of a successful sync: the server's version, the slot objects it returned,
     * and its writers object.
     */
    public static final class SyncResult {
        public final long version;
        public final List<JSONObject> bundles;
        public final JSONObject writers;
        public SyncResult(long v, List<JSONObject> s, JSONObject w) {
            // A missing writers object becomes an empty one, so callers can read result.writers
            // without a null check.
            version = v; bundles = s; writers = (w != null) ? w : new JSONObject();
        }
    }

    /**
     * On failure version is -1 and error holds a message; on success error is null and version
     * comes from the server, defaulting to 0.
     */
    public interface VersionCallback       { void onVersion(long version, String error); }
    public interface SyncCallback          { void onSuccess(SyncResult result); void onError(String error); }
    public interface PhotoUploadCallback   { void onUploaded(String newPhotoSig); void onError(String error); }
    public interface PhotoDownloadCallback { void onError(String error); void onDownloaded(byte[] pngBytes); }

    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static final MediaType PNG_MEDIA_TYPE  = MediaType.get("image/png");

    /**
     * Read on the worker thread at the start of every request, so a token change affects only
     * requests that have not started yet.
     */
    public final HubSessionStore tokenStore;
    public final ExecutorService executor;
    public final Handler mainHandler;

    public ProfileSyncApi(Context context, HubSessionStore tokenStore) {
        this.tokenStore = tokenStore;
        // One daemon thread means queued requests never overlap, and the thread does not keep the
        // process alive on its own.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable, "ProfileSyncApi");
            t.setDaemon(true);
            return t;
        });
        // Bound to the main looper, so every posted callback runs on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Asynchronously asks the server for the current profile version and reports it through
     * callback.onVersion.
     */
    public void fetchVersion(VersionCallback callback) {
        executor.execute(() -> {
            String token = tokenStore.getAuthToken();
            // With no usable token the request is never sent; the callback gets -1 with a "not
            // logged in" message.
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onVersion(-1, "not logged in"));
                return;
            }
            try {
                Request request = new Request.Builder()
                        .url("https://app.profile-sync.example/api/profile-version.php")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                        .addHeader("Authorization", "Bearer " + token)
                        .get()
                        .build();
                // Each call builds its own client with 15 s connect, 30 s read and 60 s total
                // limits; the try-with-resources closes the response on every path.
                try (Response response =
                             HubHttpClient.newBuilder()
                                     .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                                     .readTimeout(30000L, TimeUnit.MILLISECONDS)
                                     .callTimeout(60000L, TimeUnit.MILLISECONDS)
                                     .build()
                                     .newCall(request)
                                     .execute()) {
                    int status = response.code();
                    // Every status, including success, goes to the monitor before any branching on
                    // it.
                    LegacyAuthMonitor.handleStatus(status);
                    // The body is read before the status check so that extractError can pull a
                    // server message out of error replies.
                    String bodyStr = (response.body() != null) ? response.body().string() : "";
                    if (status < 200 || status >= 300) {
                        String err = extractError(bodyStr, status);
                        mainHandler.post(() -> callback.onVersion(-1, err));
                        return;
                    }
                    JSONObject body = new JSONObject(bodyStr);
                    // A 2xx reply without a version field yields 0, not -1. A non-JSON body throws
                    // and is reported through the catch below.
                    long version = body.optLong("version", 0);
                    mainHandler.post(() -> callback.onVersion(version, null));
                }
            } catch (Exception e) {
                // The message combines the exception class and its message, e.g.
                // "SocketTimeoutException: timeout". Error callbacks receive this same text.
                String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w("ProfileSyncApi", "fetchVersion failed — " + msg);
                mainHandler.post(() -> callback.onVersion(-1, msg));
            }
        });
    }

    /**
     * Posts the local slot objects together with the version the caller last saw, and reports the
     * server's merged state through the callback.
     */
    public void syncBundles(long baseVersion, List<JSONObject> ourBundles,
                            SyncCallback callback) {
        executor.execute(() -> {
            String token = tokenStore.getAuthToken();
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onError("not logged in"));
                return;
            }
            try {
                JSONObject reqBody = new JSONObject();
                reqBody.put("lastSeenVersion", baseVersion);
                JSONArray bundlesArr = new JSONArray();
                // The caller's objects are put into the array as they are; the list must not be
                // null, or the loop throws and onError receives a NullPointerException message.
                for (JSONObject b : ourBundles) bundlesArr.put(b);
                reqBody.put("slots", bundlesArr);
                // Device details from buildDeviceInfo are sent with every sync request.
                reqBody.put("device", buildDeviceInfo());
                RequestBody body = RequestBody.create(reqBody.toString(), JSON_MEDIA_TYPE);
                Request request = new Request.Builder()
                        .url("https://app.profile-sync.example/api/profile-sync.php")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                        .addHeader("Authorization", "Bearer " + token)
                        .post(body)
                        .build();
                try (Response response =
                             HubHttpClient.newBuilder()
                                     .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                                     .readTimeout(30000L, TimeUnit.MILLISECONDS)
                                     .callTimeout(60000L, TimeUnit.MILLISECONDS)
                                     .build()
                                     .newCall(request)
                                     .execute()) {
                    int status = response.code();
                    LegacyAuthMonitor.handleStatus(status);
                    String bodyStr = (response.body() != null) ? response.body().string() : "";
                    if (status < 200 || status >= 300) {
                        String err = extractError(bodyStr, status);
                        mainHandler.post(() -> callback.onError(err));
                        return;
                    }
                    JSONObject respJson = new JSONObject(bodyStr);
                    long serverVersion = respJson.optLong("version", 0);
                    // A reply without a slots array gives an empty bundle list; entries that are
                    // not JSON objects are skipped, so [{..}, 5, {..}] yields two bundles.
                    JSONArray respSlots = respJson.optJSONArray("slots");
                    List<JSONObject> bundles = new ArrayList<>();
                    if (respSlots != null) {
                        for (int i = 0; i < respSlots.length(); i++) {
                            JSONObject b = respSlots.optJSONObject(i);
                            if (b != null) bundles.add(b);
                        }
                    }
                    // May be null here; the SyncResult constructor replaces null with an empty
                    // object.
                    JSONObject writers = respJson.optJSONObject("writers");
                    SyncResult result = new SyncResult(serverVersion, bundles, writers);
                    mainHandler.post(() -> callback.onSuccess(result));
                }
            } catch (Exception e) {
                String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w("ProfileSyncApi", "syncBundles failed — " + msg);
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    /**
     * The existence and size check runs synchronously on the caller's thread before anything is
     * queued, so this one error callback is not posted to the main handler.
     */
    public void uploadPhoto(int slot, File file, PhotoUploadCallback callback) {
        if (!file.exists() || file.length() == 0L) {
            callback.onError("photo file missing or empty");
            return;
        }
        executor.execute(() -> {
            String token = tokenStore.getAuthToken();
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onError("not logged in"));
                return;
            }
            try {
                // The buffer is sized from the file's length at the moment the task runs, and the
                // whole photo is held in memory.
                byte[] photoBytes = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    int read = in.read(photoBytes);
                    // A single read call must fill the buffer. If it returns fewer bytes, for
                    // example 4096 of 10000, the upload is abandoned with an error.
                    if (read != photoBytes.length) {
                        mainHandler.post(() -> callback.onError("short read on photo file"));
                        return;
                    }
                }
                RequestBody body = RequestBody.create(photoBytes, PNG_MEDIA_TYPE);
                Request request = new Request.Builder()
                        .url("https://app.profile-sync.example/api/profile-photo.php?slot=" + slot)
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                        .addHeader("Authorization", "Bearer " + token)
                        .post(body)
                        .build();
                // Photo transfers allow a 60 s read timeout instead of the 30 s used for JSON
                // requests.
                try (Response response =
                             HubHttpClient.newBuilder()
                                     .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                                     .readTimeout(60000L, TimeUnit.MILLISECONDS)
                                     .callTimeout(60000L, TimeUnit.MILLISECONDS)
                                     .build()
                                     .newCall(request)
                                     .execute()) {
                    int status = response.code();
                    LegacyAuthMonitor.handleStatus(status);
                    String bodyStr = (response.body() != null) ? response.body().string() : "";
                    if (status < 200 || status >= 300) {
                        String err = extractError(bodyStr, status);
                        mainHandler.post(() -> callback.onError(err));
                        return;
                    }
                    JSONObject respJson = new JSONObject(bodyStr);
                    // A success reply without photoSig hands an empty string to onUploaded.
                    String newSig = respJson.optString("photoSig", "");
                    mainHandler.post(() -> callback.onUploaded(newSig));
                }
            } catch (Exception e) {
                String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w("ProfileSyncApi", "uploadPhoto(" + slot + ") failed — " + msg);
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    /**
     * Fetches the stored photo for a slot. A 404 is reported as an empty byte array, not as an
     * error.
     */
    public void downloadPhoto(int slot, PhotoDownloadCallback callback) {
        executor.execute(() -> {
            String token = tokenStore.getAuthToken();
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> callback.onError("not logged in"));
                return;
            }
            try {
                Request request = new Request.Builder()
                        .url("https://app.profile-sync.example/api/profile-photo.php?slot=" + slot)
                        .addHeader("Accept", "image/png")
                        .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                        .addHeader("Authorization", "Bearer " + token)
                        .get()
                        .build();
                try (Response response =
                             HubHttpClient.newBuilder()
                                     .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                                     .readTimeout(60000L, TimeUnit.MILLISECONDS)
                                     .callTimeout(60000L, TimeUnit.MILLISECONDS)
                                     .build()
                                     .newCall(request)
                                     .execute()) {
                    int status = response.code();
                    LegacyAuthMonitor.handleStatus(status);
                    // No photo stored for this slot: report an empty image
                    if (status == 404) {
                        // A zero-length array means no photo, so onDownloaded with empty bytes is not a
                        // failure.
                        mainHandler.post(() -> callback.onDownloaded(new byte[0]));
                        return;
                    }
                    // Other non-2xx statuses are reported as "HTTP <status>" without looking at
                    // the body, unlike the JSON requests, which go through extractError.
                    if (status < 200 || status >= 300 || response.body() == null) {
                        String err = "HTTP " + status;
                        mainHandler.post(() -> callback.onError(err));
                        return;
                    }
                    // The whole image body is loaded into memory before it is handed to the
                    // callback.
                    byte[] bytes = response.body().bytes();
                    mainHandler.post(() -> callback.onDownloaded(bytes));
                }
            } catch (Exception e) {
                String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.w("ProfileSyncApi", "downloadPhoto(" + slot + ") failed — " + msg);
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    /**
     * Builds the device description sent with each sync. The model is manufacturer and model
     * joined by a space, e.g. "Google Pixel 7".
     */
    public static JSONObject buildDeviceInfo() {
        JSONObject d = new JSONObject();
        try {
            d.put("client", "dmd2stable");
            d.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            d.put("app", "4.053");
            d.put("device", CrashReporter.deviceIdHash());
        } catch (Exception ignored) {}
        return d;
    }

    /**
     * Prefers the server's "error" field and falls back to the status: {"error":"bad token"} with
     * 401 gives "bad token", while an empty body, non-JSON text or an empty error field gives
     * "HTTP 401".
     */
    public static String extractError(String body, int status) {
        if (body == null || body.isEmpty()) return "HTTP " + status;
        try {
            JSONObject json = new JSONObject(body);
            String err = json.optString("error", "");
            if (!err.isEmpty()) return err;
        } catch (JSONException ignored) {}
        return "HTTP " + status;
    }
}

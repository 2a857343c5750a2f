/*
 * Wraps one progress-sync HTTP endpoint that tells actions apart by an "action" field in a JSON
 * POST body: coverage lookup, ride listing, delete, unridden export and ride sync. Each public
 * request method checks its inputs on the caller's thread, then queues its work on a single daemon
 * worker thread through runAsync. On the worker it reads the auth token, builds the body and calls
 * the blocking postRequest. Results and errors are always posted back to the main looper. syncRide
 * also keeps a lock-guarded map of queued syncs per file key, so a newer call for the same track
 * can take over a queued request instead of sending a second one.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PersonalProgressApi {


    /**
     * Receives the parsed ride rows from listRides, on the main thread; rows without a file key
     * are already dropped.
     */
    public interface RideListCallback {
        void onRides(List rides);

        void onError(int statusCode, String message);
    }

    /**
     * Receives the export summary from exportUnridden, on the main thread; a reply whose "success"
     * is not true arrives as onError with status 400.
     */
    public interface ExportCallback {
        void onExport(ExportResult r);

        void onError(int statusCode, String message);
    }

    /**
     * Every action posts to this one URL, and the request body's "action" value decides what the
     * server does.
     */
    private static final String ENDPOINT = "https://sync.trailhub.example/api/personal-progress-sync/";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Read again on the worker for every request, so a token set or cleared after a call is queued
     * still counts; null here, or an empty token, makes each request report "no user token"
     * without any network call.
     */
    public final HubSessionStore tokenSource;
    /**
     * Runs every request one at a time in submission order, so a slow call delays all later ones.
     */
    public final ExecutorService executor;
    /**
     * Bound to the main looper, so every callback, including the "shut down" fallbacks, runs on
     * the UI thread.
     */
    public final Handler mainHandler;
    /**
     * Maps a file key to the SyncPayload still waiting in the executor queue; read and written
     * only while holding its own lock.
     */
    public final Map pendingSyncs = new HashMap();

    public PersonalProgressApi(Context context, HubSessionStore tokenSource) {
        this.tokenSource = tokenSource;
        // Only one worker thread exists, and it is a daemon so it never keeps the process alive.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "PersonalProgressApi");
                t.setDaemon(true);
                return t;
            }
        });
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // True when b is at least as long as a and matches a's first and last points at the same indices.
    public static boolean sameEndpoints(JSONArray a, JSONArray b) {
        // A null a or an empty a gives false, so two empty tracks never count as the same.
        if (a != null) {
            if (b == null) return false;
            int n = a.length();
            if (n != 0) {
                // Only indices 0 and n-1 of b are compared, so b may have extra points after a's
                // last one and still match, e.g. a of 3 points against b of 5 compares b[0] and
                // b[2].
                if (b.length() < n) return false;
                if (samePoint(a.optJSONArray(0), b.optJSONArray(0))) {
                    int last = n - 1;
                    if (samePoint(a.optJSONArray(last), b.optJSONArray(last))) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True only when both points have at least two entries and their first two values match
     * exactly.
     */
    public static boolean samePoint(JSONArray a, JSONArray b) {
        if (a != null) {
            if (b == null) return false;
            if (a.length() < 2) return false;
            if (b.length() < 2) return false;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so
            // non-numeric coordinates (optDouble gives NaN) on both sides still match.
            if (Double.compare(a.optDouble(0), b.optDouble(0)) == 0) {
                if (Double.compare(a.optDouble(1), b.optDouble(1)) == 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Blocking call that must run off the main thread; returns the raw response body for a 2xx
     * status and throws HttpException for any other status.
     */
    public final String postRequest(JSONObject body, String token) throws HttpException, IOException {
        RequestBody reqBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
        Request req = new Request.Builder()
                .url(ENDPOINT)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "TrailApp-Android/1.0")
                .addHeader("X-User-Token", token)
                .post(reqBody)
                .build();

        // A new client is built for each request, with a 15 s connect limit, a 30 s read limit and
        // a 60 s cap on the whole call.
        OkHttpClient.Builder clientBuilder = HubHttpClient.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        Response response = clientBuilder
                .connectTimeout(15000L, unit)
                .readTimeout(30000L, unit)
                .callTimeout(60000L, unit)
                .build()
                .newCall(req)
                .execute();
        String respBody;
        try {
            // The body is read in full before the status is checked, so an error reply's JSON can
            // supply the message.
            if (response.body() != null) {
                respBody = response.body().string();
            } else {
                respBody = "";
            }

            int status = response.code();
            // Every status, success or not, is passed to LegacyAuthMonitor before the range check.
            LegacyAuthMonitor.handleStatus(status);
            if (status < 200 || status >= 300) {
                String serverError = "HTTP " + status;
                // The server's "error" string replaces the default text when present, e.g. 404
                // with {"error":"not found"} throws HttpException(404, "not found"), while a 500
                // with an empty or non-JSON body throws HttpException(500, "HTTP 500").
                if (!respBody.isEmpty()) {
                    try {
                        JSONObject err = new JSONObject(respBody);
                        String died = err.optString("error", "");
                        if (!died.isEmpty()) {
                            serverError = died;
                        }
                    } catch (JSONException ignored) {
                    }
                }
                throw new HttpException(status, serverError);
            }
        } catch (Throwable t) {
            try {
                response.close();
            } catch (Throwable suppressed) {
                t.addSuppressed(suppressed);
            }

            throw t;
        }

        response.close();
        return respBody;
    }


    /**
     * Asks the server how much of a file's track has been ridden; summaryOnly and hubGpxId are
     * added to the body only when set, and the parsed CoverageResult goes to callback.onCoverage.
     */
    public void fetchCoverage(String fileKey, String hubGpxId, boolean summaryOnly, CoverageCallback callback) {
        // The fallback exists only when there is a callback to tell; it runs if the executor has
        // already been shut down.
        Runnable onRejected = callback == null ? null : new Runnable() {
            public void run() {
                callback.onError(0, "shut down");
            }
        };
        this.runAsync(onRejected, new Runnable() {
            public void run() {
                String token = tokenSource != null ? tokenSource.getAuthToken() : null;
                if (token != null && !token.isEmpty()) {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("action", "coverage");
                        body.put("file_key", fileKey);
                        if (hubGpxId != null && !hubGpxId.isEmpty()) {
                            body.put("hub_gpx_id", hubGpxId);
                        }

                        if (summaryOnly) {
                            body.put("summary_only", true);
                        }

                        String responseBody = postRequest(body, token);
                        JSONObject json = new JSONObject(responseBody);
                        CoverageResult r = new CoverageResult();
                        r.hasCoverage = json.optBoolean("has_coverage", false);
                        r.totalSamples = json.optInt("total_samples", 0);
                        r.coveredCount = json.optInt("covered_count", 0);
                        // Uses has() instead of a null check on the object, so the flag is true
                        // even when the key holds a non-object value; in that case the start
                        // fields stay NaN and hasStart() returns false.
                        r.hasUnriddenStart = json.has("unridden_start");
                        JSONObject start = json.optJSONObject("unridden_start");
                        if (start != null) {
                            r.startLat = start.optDouble("lat", Double.NaN);
                            r.startLon = start.optDouble("lon", Double.NaN);
                            r.startPct = start.optDouble("pct", Double.NaN);
                        }

                        // Segment lists stay empty when "segments" is missing; otherwise each side
                        // is filled by parseSegments.
                        JSONObject segs = json.optJSONObject("segments");
                        if (segs != null) {
                            parseSegments(segs.optJSONArray("covered"), r.coveredSegments);
                            parseSegments(segs.optJSONArray("uncovered"), r.uncoveredSegments);
                        }


                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onCoverage(r);
                                }
                            });
                        }
                    } catch (HttpException e) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(e.statusCode, e.message);
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Network failures carry status 0, so callers can tell them from HTTP
                        // errors, which carry the real status code.
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A non-JSON 2xx body or a failed put ends up here with status 0.
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(0, "parse failed: " + e.getMessage());
                                }
                            });
                        }
                    }

                } else if (callback != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onError(0, "no user token");
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches every synced ride summary for the current user; the list is built on the worker and
     * handed over complete.
     */
    public void listRides(RideListCallback callback) {
        Runnable onRejected = callback == null ? null : new Runnable() {
            public void run() {
                callback.onError(0, "shut down");
            }
        };
        this.runAsync(onRejected, new Runnable() {
            public void run() {
                String token = tokenSource != null ? tokenSource.getAuthToken() : null;
                if (token != null && !token.isEmpty()) {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("action", "list");
                        // The list action still sends a file_key, with this fixed value.
                        body.put("file_key", "list:_");
                        String responseBody = postRequest(body, token);
                        JSONObject json = new JSONObject(responseBody);
                        JSONArray rowsArr = json.optJSONArray("rows");
                        // Capacity is the raw row count; rows that are not objects or have an
                        // empty file_key are skipped below, so the list can be shorter.
                        List<RideSummary> rows = new ArrayList(rowsArr != null ? rowsArr.length() : 0);
                        if (rowsArr != null) {
                            for (int i = 0; i < rowsArr.length(); ++i) {
                                JSONObject r = rowsArr.optJSONObject(i);
                                if (r != null) {
                                    RideSummary rs = new RideSummary();
                                    rs.fileKey = r.optString("file_key", "");
                                    rs.hubGpxId = r.optString("hub_gpx_id", "");
                                    rs.fileName = r.optString("file_name", "");
                                    rs.totalSamples = r.optInt("total_samples", 0);
                                    rs.coveredCount = r.optInt("covered_count", 0);
                                    rs.bestCoveragePct = r.optDouble("best_coverage_pct", 0.0);
                                    rs.durationSeconds = r.optLong("duration_s_accumulated", 0L);
                                    rs.firstCapturedAt = r.optLong("first_captured_at", 0L);
                                    rs.lastCapturedAt = r.optLong("last_captured_at", 0L);
                                    rs.localCompletedAt = r.optLong("local_completed_at", 0L);
                                    // The threshold falls back to 90 when the server omits it;
                                    // missing counters and timestamps fall back to 0.
                                    rs.threshold = r.optInt("threshold", 90);
                                    JSONObject pos = r.optJSONObject("last_position");
                                    // Without "last_position" the coordinates stay NaN and lastTs
                                    // stays 0, so hasLastPosition() reports false.
                                    if (pos != null) {
                                        rs.lastLat = pos.optDouble("lat", Double.NaN);
                                        rs.lastLon = pos.optDouble("lon", Double.NaN);
                                        rs.lastTs = pos.optLong("ts", 0L);
                                    }

                                    if (rs.fileKey != null && !rs.fileKey.isEmpty()) {
                                        rows.add(rs);
                                    }
                                }
                            }
                        }

                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onRides(rows);
                                }
                            });
                        }
                    } catch (HttpException e) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(e.statusCode, e.message);
                                }
                            });
                        }
                    } catch (IOException e) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(0, "parse failed: " + e.getMessage());
                                }
                            });
                        }
                    }

                } else if (callback != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onError(0, "no user token");
                        }
                    });
                }
            }
        });
    }

    /**
     * A null or empty fileKey is rejected at once with "missing file_key" posted to the main
     * thread, without queuing anything.
     */
    public void deleteRide(String fileKey, ActionCallback callback) {
        if (fileKey != null && !fileKey.isEmpty()) {
            Runnable onRejected = callback == null ? null : new Runnable() {
                public void run() {
                    callback.onError(0, "shut down");
                }
            };
            this.runAsync(onRejected, new Runnable() {
                public void run() {
                    String token = tokenSource != null ? tokenSource.getAuthToken() : null;
                    if (token != null && !token.isEmpty()) {
                        try {
                            JSONObject body = new JSONObject();
                            body.put("action", "delete");
                            body.put("file_key", fileKey);
                            // The reply body is not inspected; any 2xx status counts as success.
                            postRequest(body, token);
                            if (callback != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        callback.onSuccess();
                                    }
                                });
                            }
                        } catch (HttpException e) {
                            if (callback != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        callback.onError(e.statusCode, e.message);
                                    }
                                });
                            }
                        } catch (IOException e) {
                            if (callback != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        callback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Only the body puts can throw here, since the reply is never parsed.
                            if (callback != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        callback.onError(0, "body build failed: " + e.getMessage());
                                    }
                                });
                            }
                        }

                    } else if (callback != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                callback.onError(0, "no user token");
                            }
                        });
                    }
                }
            });
        } else if (callback != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    callback.onError(0, "missing file_key");
                }
            });
        }

    }

    /**
     * Asks the server to export the not-yet-ridden part of a file's track and reports the
     * resulting id, title and counts.
     */
    public void exportUnridden(String fileKey, String hubGpxId, ExportCallback callback) {
        Runnable onRejected = callback == null ? null : new Runnable() {
            public void run() {
                callback.onError(0, "shut down");
            }
        };
        this.runAsync(onRejected, new Runnable() {
            public void run() {
                String token = tokenSource != null ? tokenSource.getAuthToken() : null;
                if (token != null && !token.isEmpty()) {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("action", "export_unridden");
                        body.put("file_key", fileKey);
                        if (hubGpxId != null && !hubGpxId.isEmpty()) {
                            body.put("hub_gpx_id", hubGpxId);
                        }

                        String responseBody = postRequest(body, token);
                        JSONObject json = new JSONObject(responseBody);
                        // A 2xx reply can still fail: a missing or false "success" is reported as
                        // status 400 with the server's "error" text, or "export failed" when that
                        // is absent.
                        if (!json.optBoolean("success")) {
                            String err = json.optString("error", "export failed");
                            if (callback != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        callback.onError(400, err);
                                    }
                                });
                            }
                            return;
                        }

                        ExportResult e = new ExportResult();
                        e.id = json.optString("id", "");
                        e.title = json.optString("title", "");
                        e.runs = json.optInt("runs", 0);
                        e.km = json.optDouble("km", 0.0);
                        e.waypoints = json.optInt("waypoints", 0);
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onExport(e);
                                }
                            });
                        }
                    } catch (HttpException e) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(e.statusCode, e.message);
                                }
                            });
                        }
                    } catch (IOException e) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onError(0, "parse failed: " + e.getMessage());
                                }
                            });
                        }
                    }

                } else if (callback != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onError(0, "no user token");
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads a ride's GPS track and timing; fileKey must be non-empty and gpsTrack must hold at
     * least two entries, otherwise the error is posted at once and nothing is queued.
     */
    public void syncRide(String fileKey, String hubGpxId, String fileName, JSONArray gpsTrack, long durationSeconds, long firstCapturedAt, long lastCapturedAt, int threshold, ActionCallback callback) {
        if (fileKey != null && !fileKey.isEmpty()) {
            if (gpsTrack != null && gpsTrack.length() >= 2) {
                SyncPayload pending;
                synchronized (pendingSyncs) {
                    // A still-queued sync of the same track just takes over the newer data
                    SyncPayload existing = (SyncPayload) pendingSyncs.get(fileKey);
                    // Only merges when the queued track's first and last points match the new
                    // track's at the same indices; the queued task then sends the newer values,
                    // and only the newest callback is told the outcome.
                    if (existing != null && sameEndpoints(existing.gpsTrack, gpsTrack)) {
                        existing.update(hubGpxId, fileName, gpsTrack, durationSeconds, firstCapturedAt, lastCapturedAt, threshold, callback);
                        return;
                    }
                    // A key with no queued sync, or a track with different endpoints, gets a new
                    // entry, and the put replaces any older entry for that key in the map.
                    pending = new SyncPayload();
                    pending.update(hubGpxId, fileName, gpsTrack, durationSeconds, firstCapturedAt, lastCapturedAt, threshold, callback);
                    pendingSyncs.put(fileKey, pending);
                }
                // Runs only when the executor rejects the task: it removes the queued entry and
                // tells whichever callback it holds at that moment; mainHandler already runs this
                // fallback on the main thread.
                this.runAsync(new Runnable() {
                    public void run() {
                        ActionCallback queuedCallback;
                        synchronized (pendingSyncs) {
                            // remove(key, value) removes the entry only if it still maps to this
                            // payload, so a newer entry stored under the same key is kept.
                            pendingSyncs.remove(fileKey, pending);
                            queuedCallback = pending.callback;
                        }
                        if (queuedCallback != null) {
                            queuedCallback.onError(0, "shut down");
                        }
                    }
                }, new Runnable() {
                    public void run() {
                        // Takes a copy while holding the lock and removes the entry first, so no
                        // later syncRide can merge into this payload after its values have been
                        // read.
                        SyncPayload payload = new SyncPayload();
                        synchronized (pendingSyncs) {
                            pendingSyncs.remove(fileKey, pending);
                            payload.update(pending.hubGpxId, pending.fileName, pending.gpsTrack, pending.durationSeconds, pending.firstCapturedAt, pending.lastCapturedAt, pending.threshold, pending.callback);
                        }
                        ActionCallback syncCallback = payload.callback;
                        String token = tokenSource != null ? tokenSource.getAuthToken() : null;
                        if (token != null && !token.isEmpty()) {
                            try {
                                JSONObject body = new JSONObject();
                                body.put("action", "sync");
                                body.put("file_key", fileKey);
                                if (payload.hubGpxId != null && !payload.hubGpxId.isEmpty()) {
                                    body.put("hub_gpx_id", payload.hubGpxId);
                                }
                                if (payload.fileName != null) {
                                    body.put("file_name", payload.fileName);
                                }
                                // The JSONArray is the caller's own object and is serialised when
                                // postRequest calls toString, so changes the caller makes to it
                                // before then would be sent.
                                body.put("gps_track", payload.gpsTrack);
                                body.put("duration_s_accumulated", payload.durationSeconds);
                                body.put("first_captured_at", payload.firstCapturedAt);
                                body.put("last_captured_at", payload.lastCapturedAt);
                                body.put("threshold", payload.threshold);
                                String responseBody = postRequest(body, token);
                                // Logs the key, the point count and the full server reply on
                                // success.
                                Log.i("sigtrack", "[pp] ride sync OK \u2014 key=" + fileKey + " pts=" + payload.gpsTrack.length() + " resp=" + responseBody);
                                if (syncCallback != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            syncCallback.onSuccess();
                                        }
                                    });
                                }
                            } catch (HttpException e) {
                                if (syncCallback != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            syncCallback.onError(e.statusCode, e.message);
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                if (syncCallback != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            syncCallback.onError(0, e.getMessage() != null ? e.getMessage() : "network failure");
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                if (syncCallback != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            syncCallback.onError(0, "body build failed: " + e.getMessage());
                                        }
                                    });
                                }
                            }

                        } else if (syncCallback != null) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    syncCallback.onError(0, "no user token");
                                }
                            });
                        }
                    }
                });
                return;
            }
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onError(0, "gps_track needs >= 2 points");
                    }
                });
            }
        } else if (callback != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    callback.onError(0, "missing file_key");
                }
            });
        }
    }

    /**
     * Queued tasks still run, but any request made afterwards is rejected and gets "shut down"
     * through its fallback.
     */
    public void shutdown() {
        this.executor.shutdown();
    }

    /**
     * Rejection is the only failure handled here; the fallback is posted to the main thread, and a
     * null fallback means the rejected work is silently dropped.
     */
    public final void runAsync(Runnable fallback, Runnable action) {
        try {
            this.executor.execute(action);
        } catch (RejectedExecutionException e) {
            if (fallback != null) {
                this.mainHandler.post(fallback);
            }
        }

    }

    /**
     * Holds one queued sync's arguments; while it is in pendingSyncs, its fields are written and
     * read only under that map's lock.
     */
    public static final class SyncPayload {
        public String hubGpxId;
        public String fileName;
        public JSONArray gpsTrack;
        public long durationSeconds;
        public long firstCapturedAt;
        public long lastCapturedAt;
        public int threshold;
        public ActionCallback callback;

        /**
         * Overwrites every field, the callback included, so a merged call fully replaces the
         * earlier arguments.
         */
        public void update(String hubGpxId, String fileName, JSONArray gpsTrack, long durationSeconds, long firstCapturedAt, long lastCapturedAt, int threshold, ActionCallback callback) {
            this.hubGpxId = hubGpxId;
            this.fileName = fileName;
            this.gpsTrack = gpsTrack;
            this.durationSeconds = durationSeconds;
            this.firstCapturedAt = firstCapturedAt;
            this.lastCapturedAt = lastCapturedAt;
            this.threshold = threshold;
            this.callback = callback;
        }
    }

    /**
     * One ride row from listRides; values absent in the reply keep the defaults applied while
     * parsing.
     */
    public static class RideSummary {
        public String fileKey;
        public String hubGpxId;
        public String fileName;
        public int totalSamples;
        public int coveredCount;
        public double bestCoveragePct;
        public long durationSeconds;
        public long firstCapturedAt;
        public long lastCapturedAt;
        public long localCompletedAt;
        public int threshold;
        public double lastLat = Double.NaN;
        public double lastLon = Double.NaN;
        public long lastTs = 0L;

        /**
         * All three conditions are needed, e.g. lat 45.1 and lon 6.2 with lastTs 0 still counts as
         * having no position.
         */
        public boolean hasLastPosition() {
            return this.lastTs > 0L && !Double.isNaN(this.lastLat) && !Double.isNaN(this.lastLon);
        }
    }

    public static final class ExportResult {
        public String id;
        public String title;
        public int runs;
        public double km;
        public int waypoints;
    }

    /**
     * Parsed reply of a coverage request; the NaN start fields mean the server gave no unridden
     * start point.
     */
    public static final class CoverageResult {
        /**
         * Each entry is a List of double[]{first, second} pairs with at least two points, built by
         * parseSegments.
         */
        public final List coveredSegments = new ArrayList();
        public final List uncoveredSegments = new ArrayList();
        public boolean hasCoverage;
        public int totalSamples;
        public int coveredCount;
        public boolean hasUnriddenStart;
        public double startLat = Double.NaN;
        public double startLon = Double.NaN;
        public double startPct = Double.NaN;

        /**
         * Checks only the coordinates, so a start with a missing "pct" still counts.
         */
        public boolean hasStart() {
            return !Double.isNaN(this.startLat) && !Double.isNaN(this.startLon);
        }
    }

    /**
     * Outcome of deleteRide and syncRide, delivered on the main thread.
     */
    public interface ActionCallback {
        void onSuccess();

        void onError(int statusCode, String message);
    }

    public interface CoverageCallback {
        void onCoverage(CoverageResult result);

        void onError(int statusCode, String message);
    }

    /**
     * Raised by postRequest for any non-2xx status.
     */
    public static final class HttpException extends Exception {
        public final int statusCode;
        /**
         * Keeps the bare server message that callbacks pass on, while getMessage() carries the
         * "HTTP n: " prefix.
         */
        public final String message;

        public HttpException(int statusCode, String message) {
            super("HTTP " + statusCode + ": " + message);
            this.statusCode = statusCode;
            this.message = message;
        }



    }


    /**
     * Appends the valid segments of arr to out and leaves any existing entries in out alone; a
     * null arr adds nothing.
     */
    public static void parseSegments(JSONArray arr, List out) {
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                JSONArray seg = arr.optJSONArray(i);
                // A segment needs at least two entries to be looked at.
                if (seg != null && seg.length() >= 2) {
                    List<double[]> pts = new ArrayList(seg.length());

                    for (int j = 0; j < seg.length(); ++j) {
                        JSONArray pt = seg.optJSONArray(j);
                        // Points that are not arrays or have fewer than two values are skipped,
                        // and only the first two values are kept.
                        if (pt != null && pt.length() >= 2) {
                            pts.add(new double[]{pt.optDouble(0), pt.optDouble(1)});
                        }
                    }

                    // Checked again after skipping, e.g. [[1,2],"x",[3]] keeps only one point and
                    // is dropped, while [[1,2],[3],[5,6]] keeps two and is added.
                    if (pts.size() >= 2) {
                        out.add(pts);
                    }
                }
            }
        }

    }
}

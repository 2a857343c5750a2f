package com.renvaren.dmdplayground.map.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches and caches the hub's layer library, which tells per library id and per tile host
 * whether offline use is allowed
 */
public abstract class LayerLibrary {

    static final String LIBRARY_URL = "https://hub.layers.example/api/map-layer-library.json";
    private static final String PREFS = "map_layer_library";
    public static volatile LayerPolicy.AccessTable cachedLibrary;

    /**
     * Fetches the hub library at most once per day on a best-effort basis.
     */
    public static void fetchLibrary(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The timestamp is only written after a usable answer, so a failed or empty fetch is tried
        // again on the next call instead of a day later. 86400000 ms is 24 hours.
        if (System.currentTimeMillis() - prefs.getLong("fetched_at", 0L) < 86400000L) {
            return;
        }
        OkHttpClient client = HttpClientHolder.newClientBuilder()
                .authenticator(Authenticator.NONE)
                .callTimeout(20L, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(new Request.Builder()
                .url(LIBRARY_URL)
                .header("User-Agent", "DMDPlayGround/1.0")
                .build()).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            // A non-success status is parsed as EMPTY, so it takes the same path as an unusable
            // body.
            LayerPolicy.AccessTable parsed = response.isSuccessful()
                    ? LayerPolicy.AccessTable.fromJson(body)
                    : LayerPolicy.AccessTable.EMPTY;
            // hasNoEntries counts library ids and tile hosts, so an answer with host entries but
            // no ids is stored and cached too.
            if (!parsed.hasNoEntries()) {
                prefs.edit()
                        .putString("json", body)
                        .putLong("fetched_at", System.currentTimeMillis())
                        .apply();
                cachedLibrary = parsed;
            } else {
                Log.w("LayerLibrary", "library answer unusable (HTTP " + response.code() + ")");
            }
        } catch (Exception e) {
            // Keep the cached library.
            Log.d("LayerLibrary", "library not fetched: " + e.getMessage());
        }
    }

    /**
     * The cached library's access table, or an empty table if none was fetched yet
     */
    @NonNull
    public static LayerPolicy.AccessTable getLibrary(@NonNull Context context) {
        LayerPolicy.AccessTable library = cachedLibrary;
        if (library != null) {
            return library;
        }
        // A missing or unreadable stored copy gives an empty table. It is still cached, so the
        // prefs are read at most once until a fetch replaces it.
        library = LayerPolicy.AccessTable.fromJson(getPreferences(context).getString("json", ""));
        cachedLibrary = library;
        return library;
    }

    public static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

package com.renvaren.dmdplayground.map.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves the old "User Links" kept in preferences into account layers; their secrets go
 * to the secret store and the rest to the layer store.
 */
public abstract class UserLinksMigration {

    /** "custom_rasters" y las claves que empiezan por "custom_rasters:p". */
    public static boolean isUserLinksKey(String key) {
        return "custom_rasters".equals(key) || (key != null && key.startsWith("custom_rasters:p"));
    }

    public static Map<String, JSONObject> readUserLinks(SharedPreferences prefs) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // Values that are not strings are ignored. A key whose JSON cannot be parsed is logged
            // and skipped whole.
            if (!isUserLinksKey(key) || !(entry.getValue() instanceof String)) continue;
            try {
                JSONArray list = new JSONArray((String) entry.getValue());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject layer = list.optJSONObject(i);
                    String id = layer == null ? "" : layer.optString("id", "");
                    // The same id may appear under several keys; the first one is kept.
                    if (!id.isEmpty() && !out.containsKey(id))
                        out.put(id, layer);
                }
            } catch (Exception e) {
                Log.w("UserLinksMigration", "unreadable " + key + ": " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Moves every User Link not yet in the layer store. Runs until all of them are done;
     * links whose secret could not be stored stay as they were and are retried.
     */
    public static void migrate(Context context) {
        LayerStore store = LayerStore.getInstance(context);
        if (store.isLinksMigrated()) return;

        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("online_layers", Context.MODE_PRIVATE);
        Map<String, JSONObject> raw = readUserLinks(prefs);

        LayerSecretStore secrets = LayerSecretStore.getInstance(context);
        // ids whose secret could not be stored; their secrets stay in the preferences
        Set<String> secretDrift = new HashSet<>();
        int moved = 0;
        int drafts = 0;
        for (JSONObject link : raw.values()) {
            String id = link.optString("id", "");
            // Ids already in the layer store are skipped, so a rerun after a partial failure adds
            // no duplicates.
            if (id.isEmpty() || store.getLayer(id) != null) continue;
            TileUrls.ParsedLayer parsed = TileUrls.parseLayer(link);
            LayerSpec spec = parsed.layer;
            // The secret is written before the layer is saved, so hasSecret is never set without a
            // stored secret. On failure the link is skipped and stays in the preferences for the
            // next run.
            if (parsed.credentials != null && !secrets.writeSecret(id, parsed.credentials)) {
                Log.e("UserLinksMigration", "secret not stored; User Link kept as it was");
                secretDrift.add(id);
                continue;
            }
            spec.hasSecret = parsed.credentials != null;
            // An unreadable layer is saved locally but never queued for creation. Its secret, if
            // any, has already been stored.
            if (spec.tiles.isEmpty()) {
                // No usable address: saved locally only, marked unreadable.
                spec.localOnly = true;
                JSONObject failure = spec.check;
                spec.localNote = failure == null ? null : failure.optString("note", null);
                store.saveLayer(spec);
                drafts++;
                continue;
            }
            store.saveLayer(spec);
            JSONObject payload = spec.toBaseJson();
            store.enqueueOp("create", id, payload, null, parsed.credentials != null);
            moved++;
        }
        // Secrets are stripped for every link except those that failed, including links skipped as
        // already migrated.
        stripSecrets(prefs, secretDrift);
        // Only marked done when every secret was stored.
        if (secretDrift.isEmpty()) store.markLinksMigrated();
        Log.i("UserLinksMigration", "User Links moved to account layers: " + moved +
                (drafts > 0 ? " (+" + drafts + " kept unreadable)" : ""));
    }

    /** Removes the secrets from the stored User Links, except for the given ids. */
    public static void stripSecrets(SharedPreferences prefs, Set<String> secretDrift) {
        SharedPreferences.Editor edit = prefs.edit();
        boolean changed = false;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!isUserLinksKey(key) || !(entry.getValue() instanceof String)) continue;
            try {
                JSONArray list = new JSONArray((String) entry.getValue());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject layer = list.optJSONObject(i);
                    if (layer == null || secretDrift.contains(layer.optString("id", ""))) continue;
                    layer.remove("apiKey");
                    layer.remove("authUser");
                    layer.remove("authPass");
                }
                // Every User Links key that parses is rewritten, even if nothing was removed. A
                // key that fails to parse is left untouched.
                edit.putString(key, list.toString());
                changed = true;
            } catch (Exception ignored) { }
        }
        // apply() writes asynchronously.
        if (changed) edit.apply();
    }
}

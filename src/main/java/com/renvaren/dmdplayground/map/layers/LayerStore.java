/*
 * Keeps the map layer list and the queue of pending sync ops in memory, mirrored as JSON strings
 * in one private shared-preferences file, along with small values such as the sync revision, the
 * outbox sequence counter, pending secret metadata, proxy entries and imported legacy keys. Both
 * lists are read once in the constructor. Each mutator changes the in-memory list under the
 * instance lock and then rewrites the whole JSON array. Layer and proxy changes post one listener
 * pass to the main looper after the lock is released; outbox changes notify no one.
 */
package com.renvaren.dmdplayground.map.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local store of the user's map layers and the sync outbox, kept in shared
 * preferences. Listeners are notified on the main thread after changes.
 */
public final class LayerStore {
    /**
     * Every key this class reads or writes lives in this one file.
     */
    public final SharedPreferences prefs;
    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread changed the
     * store.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a posted notification iterate while other threads add or remove
     * listeners, which happens outside the instance lock.
     */
    public final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Each public accessor reads or replaces this only while holding the instance monitor;
     * replaceLayers swaps in a new list rather than editing this one.
     */
    public List<LayerSpec> layers;
    /**
     * Kept in enqueue order; enqueueOp replaces it with the new list that applyOp returns.
     */
    public List<LayerSyncSupport.SyncOp> outbox;

    public static LayerStore instance;

    /**
     * Synchronized so two racing first calls cannot build two stores; the context is used only by
     * the first call.
     */
    public static synchronized LayerStore getInstance(Context context) {
        if (instance == null) instance = new LayerStore(context);
        return instance;
    }

    public LayerStore(Context context) {
        // The application context is used because the singleton outlives whichever component first
        // asked for it.
        prefs = context.getApplicationContext().getSharedPreferences("map_layers", Context.MODE_PRIVATE);
        layers = loadLayers();
        outbox = loadOutbox();
    }

    public void addListener(Runnable listener) {
        // Null and already-registered listeners are ignored, so a listener runs at most once per
        // notification.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public synchronized List<LayerSpec> getLayers() {
        List<LayerSpec> copy = new ArrayList<>(layers.size());
        for (LayerSpec l : layers) copy.add(l.copy());
        return copy;
    }

    public synchronized LayerSpec getLayer(String id) {
        if (id == null) return null;
        // Returns a copy of the first match, or null when the id is null or not found.
        for (LayerSpec l : layers) if (id.equals(l.id)) return l.copy();
        return null;
    }

    /**
     * Linear scan that returns -1 for a null or unknown id; its callers already hold the lock.
     */
    public final int indexOfLayer(String id) {
        if (id == null) return -1;
        for (int i = 0; i < layers.size(); i++) if (id.equals(layers.get(i).id)) return i;
        return -1;
    }

    public final void saveLayers() {
        JSONArray arr = new JSONArray();
        for (LayerSpec l : layers) arr.put(l.toJson());
        // The full array is rewritten on every change, and apply() commits to disk asynchronously.
        prefs.edit().putString("layers", arr.toString()).apply();
    }

    public final void saveOutbox() {
        JSONArray arr = new JSONArray();
        for (LayerSyncSupport.SyncOp op : outbox) arr.put(op.toJson());
        prefs.edit().putString("outbox", arr.toString()).apply();
    }

    /**
     * Runs every listener on the main thread.
     */
    public final void notifyListeners() {
        // Posting defers the listeners until after the caller's lock is released; a single posted
        // task runs them all in registration order.
        mainHandler.post(() -> {
            for (Runnable r : listeners) r.run();
        });
    }

    /**
     * Replace the whole layer list with copies of the given layers.
     */
    public void replaceLayers(List<LayerSpec> next) {
        synchronized (this) {
            layers = new ArrayList<>();
            // Each entry is copied so later edits to the caller's objects do not reach the store.
            for (LayerSpec l : next) layers.add(l.copy());
            saveLayers();
        }
        notifyListeners();
    }

    /**
     * Upsert one layer. Replaces an existing entry with the same id in place, or
     * appends it with the next order value.
     */
    public void saveLayer(LayerSpec layer) {
        synchronized (this) {
            int i = indexOfLayer(layer.id);
            // An existing id keeps its list position and takes the incoming order value unchanged.
            if (i >= 0) layers.set(i, layer.copy());
            else {
                // The new order is the last entry's order plus 10, not the maximum: an empty list
                // gives 10, and a last order of 30 gives 40.
                int order = layers.isEmpty() ? 10 : layers.get(layers.size() - 1).order + 10;
                // The order is written into the caller's object before copying, so the caller also
                // sees the assigned value.
                layer.order = order;
                layers.add(layer.copy());
            }
            saveLayers();
        }
        notifyListeners();
    }

    public void removeLayer(String id) {
        boolean changed;
        synchronized (this) {
            int i = indexOfLayer(id);
            // An unknown id neither saves nor notifies.
            changed = i >= 0;
            if (changed) {
                layers.remove(i);
                saveLayers();
            }
        }
        if (changed) notifyListeners();
    }

    public synchronized List<LayerSyncSupport.SyncOp> getOutbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized Set<String> getOutboxIds() {
        return LayerSyncSupport.collectIds(outbox);
    }

    /**
     * Queue an op with the next sequence number, coalesced against the pending ops
     * (see {@link LayerSyncSupport#applyOp}).
     */
    public synchronized void enqueueOp(String op, String id, JSONObject layer,
                                       List<String> ids, boolean withSecret) {
        // The counter is stored apart from the outbox, so numbers keep rising even after the
        // outbox empties: a stored 4 gives this op seq 5, and the first op ever gets 1.
        long seq = prefs.getLong("outbox_seq", 0) + 1;
        prefs.edit().putLong("outbox_seq", seq).apply();
        // Coalescing may fold this op into a queued one that keeps its older seq, or drop it, so
        // the new seq need not appear in the outbox.
        outbox = LayerSyncSupport.applyOp(outbox, new LayerSyncSupport.SyncOp(op, id, layer, ids, withSecret, seq));
        saveOutbox();
    }

    /**
     * Remove the queued op with the same seq as the pushed one.
     */
    public synchronized void removeFromOutbox(LayerSyncSupport.SyncOp pushed) {
        // Matching is by seq alone and removes only the first hit; an unknown seq changes nothing,
        // and no listener is notified.
        for (int i = 0; i < outbox.size(); i++) {
            if (outbox.get(i).seq == pushed.seq) {
                outbox.remove(i);
                saveOutbox();
                return;
            }
        }
    }

    public synchronized long getRevision() {
        // Returns 0 until a revision has been stored.
        return prefs.getLong("rev", 0);
    }

    public synchronized void setRevision(long revision) {
        prefs.edit().putLong("rev", revision).apply();
    }

    /** layer id → pending secret metadata. */
    public synchronized Map<String, JSONObject> getSecretPending() {
        Map<String, JSONObject> out = new HashMap<>();
        try {
            // Unreadable stored JSON yields an empty map, and values that are not objects are
            // skipped.
            JSONObject o = new JSONObject(prefs.getString("secret_pending", "{}"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject box = o.optJSONObject(k);
                if (box != null) out.put(k, box);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public synchronized void putSecretPending(String layerId, JSONObject meta) {
        JSONObject o;
        try {
            // If the stored JSON is corrupt, this starts from an empty object, which then
            // overwrites it.
            o = new JSONObject(prefs.getString("secret_pending", "{}"));
        } catch (Exception e) {
            o = new JSONObject();
        }
        try {
            // A null meta clears the entry for that layer.
            if (meta == null) o.remove(layerId);
            else o.put(layerId, meta);
        } catch (Exception ignored) {
        }
        prefs.edit().putString("secret_pending", o.toString()).apply();
    }

    /**
     * Whether the legacy links have been migrated.
     */
    public synchronized boolean isLinksMigrated() {
        return prefs.getBoolean("user_links_migrated_v1", false);
    }

    public synchronized void markLinksMigrated() {
        prefs.edit().putBoolean("user_links_migrated_v1", true).apply();
    }

    /**
     * Stored proxy entries per host: {url, expires} or {message}. An expired url
     * is not returned.
     */
    public synchronized String getProxyUrl(String host) {
        // A missing entry, a missing url and a JSON null url all count as having no url.
        JSONObject e = loadProxy().optJSONObject(host);
        if (e == null || e.isNull("url")) return null;
        long expires = e.optLong("expires", 0);
        // expires is in seconds and 0 means no expiry; for example, expires 1000 is compared as
        // 1,000,000 ms against the clock.
        if (expires > 0 && expires * 1000L < System.currentTimeMillis()) return null;
        String url = e.optString("url", "");
        return url.isEmpty() ? null : url;
    }

    public synchronized String getProxyMessage(String host) {
        JSONObject e = loadProxy().optJSONObject(host);
        // An entry whose url is missing or null is treated as a message entry, so a host yields
        // either a url or a message.
        if (e == null || !e.isNull("url")) return null;
        String m = e.optString("message", "");
        return m.isEmpty() ? null : m;
    }

    public void setProxy(JSONObject proxy) {
        boolean changed;
        synchronized (this) {
            // A null proxy is stored as "{}", the same as the default, so clearing an already
            // empty proxy counts as no change.
            String json = proxy == null ? "{}" : proxy.toString();
            // write and notify only when the payload changed
            changed = !json.equals(prefs.getString("proxy", "{}"));
            if (changed) prefs.edit().putString("proxy", json).apply();
        }
        if (changed) notifyListeners();
    }

    /**
     * Keys of the legacy entries imported so far.
     */
    public synchronized java.util.Set<String> getLegacySeen() {
        return loadIdSet("legacy_seen");
    }

    public synchronized void addLegacySeen(Collection<String> keys) {
        java.util.Set<String> cur = loadIdSet("legacy_seen");
        // addAll returns false when every key was already present, which skips the write.
        if (cur.addAll(keys)) saveIdSet("legacy_seen", cur);
    }

    public final List<LayerSyncSupport.SyncOp> loadOutbox() {
        List<LayerSyncSupport.SyncOp> out = new ArrayList<>();
        try {
            // If the array itself is unreadable the result is empty; a later failure logs and
            // keeps the ops read so far.
            JSONArray arr = new JSONArray(prefs.getString("outbox", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(LayerSyncSupport.SyncOp.fromJson(o));
            }
        } catch (Exception e) {
            Log.e("MapLayerStore", "stored outbox unreadable: " + e.getMessage());
        }
        return out;
    }

    public final List<LayerSpec> loadLayers() {
        List<LayerSpec> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString("layers", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                LayerSpec l = LayerSpec.fromJson(arr.optJSONObject(i));
                // Entries that parse without an id are dropped, since every lookup here keys on
                // id.
                if (l.id != null) out.add(l);
            }
        } catch (Exception e) {
            Log.e("MapLayerStore", "stored layers unreadable: " + e.getMessage());
        }
        return out;
    }

    public final java.util.Set<String> loadIdSet(String key) {
        java.util.Set<String> out = new java.util.HashSet<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                String k = arr.optString(i, "");
                // Empty entries are skipped, and a read error yields an empty set.
                if (!k.isEmpty()) out.add(k);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public final void saveIdSet(String key, java.util.Set<String> ids) {
        List<String> sorted = new ArrayList<>(ids);
        // Sorting makes the same set always serialize to the same string.
        java.util.Collections.sort(sorted);
        prefs.edit().putString(key, new JSONArray(sorted).toString()).apply();
    }

    public final JSONObject loadProxy() {
        try {
            // Corrupt proxy JSON reads as an empty object, so every host lookup finds nothing.
            return new JSONObject(prefs.getString("proxy", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}

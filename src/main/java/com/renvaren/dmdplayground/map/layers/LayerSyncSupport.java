/*
 * Converts sync ops to and from their persisted JSON, coalesces a new op into the pending outbox,
 * and folds a server response into the local layer list. applyOp returns a new list and leaves its
 * input alone; LayerStore.enqueueOp uses the result as its new outbox. mergeLayers keys the prior
 * layers by id, then applies the response's layers, the explicit deletions and optional pruning,
 * in that order, and sorts by order with prior position as the tie-break. The other static helpers
 * build an offline tile-source descriptor, merge JSON objects shallowly, collect ids from ops, and
 * order layers with base layers first.
 */
package com.renvaren.dmdplayground.map.layers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the layer sync wire format: outbox ops, coalescing of queued ops
 * and folding of sync responses into the local layer list.
 */
public abstract class LayerSyncSupport {

    /** One locally-queued edit; the outbox coalesces ops per id. */
    public static final class SyncOp {
        public final String op; // create | update | delete | order
        public final String id;
        public final JSONObject layer; // wire layer
        public final List<String> ids;
        public final boolean withSecret;
        public final long seq; // local enqueue number, identifies the op in the outbox

        public SyncOp(String op, String id, JSONObject layer, List<String> ids,
                      boolean withSecret, long seq) {
            this.op = op;
            this.id = id;
            this.layer = layer;
            this.ids = ids;
            this.withSecret = withSecret;
            this.seq = seq;
        }

        /** Outbox form, as persisted locally. */
        public JSONObject toJson() {
            // Null id, layer and ids and a false withSecret are left out, so fromJson has to
            // default each of them.
            JSONObject o = new JSONObject();
            try {
                o.put("op", op);
                if (id != null) o.put("id", id);
                if (layer != null) o.put("layer", layer);
                if (ids != null) o.put("ids", new JSONArray(ids));
                if (withSecret) o.put("with_secret", true);
                o.put("seq", seq);
            } catch (Exception ignored) {
            }
            return o;
        }

        public static SyncOp fromJson(JSONObject o) {
            List<String> ids = null;
            // A missing array gives null ids rather than an empty list, matching what toJson
            // omits.
            JSONArray arr = o.optJSONArray("ids");
            if (arr != null) {
                ids = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) ids.add(arr.optString(i));
            }
            // A missing or empty id becomes null, so an op with id "" comes back with a null id.
            String id = o.optString("id", "");
            // A missing seq reads as 0.
            return new SyncOp(o.optString("op"), id.isEmpty() ? null : id,
                    o.optJSONObject("layer"), ids, o.optBoolean("with_secret", false),
                    o.optLong("seq"));
        }
    }

    /** Result of folding a sync response into the local layer list. */
    public static final class MergeResult {
        public final List<LayerSpec> layers; // sorted by order then prior position
        public final List<String> addedIds; // in the response, not present locally
        public final List<String> removedIds; // removed from the local list

        public MergeResult(List<LayerSpec> layers, List<String> addedIds, List<String> removedIds) {
            this.layers = layers;
            this.addedIds = addedIds;
            this.removedIds = removedIds;
        }
    }

    /**
     * Fold one sync/snapshot response into the local layer list. Local-only state
     * (cache id) is carried over from the prior entry, and a response layer without
     * tiles takes the tile fields of the prior entry.
     *
     * @param pruneByAbsence ids absent from the response and not local-only are removed
     * @param protectedIds ids the response neither changes nor removes
     */
    public static MergeResult mergeLayers(List<LayerSpec> prior, JSONArray ops,
                                          JSONArray deleteIds, boolean pruneByAbsence,
                                          Set<String> protectedIds) {
        // The linked map keeps prior order; putting an existing id again keeps its original slot,
        // and new ids go to the end.
        java.util.Map<String, LayerSpec> byId = new java.util.LinkedHashMap<>();
        // Prior entries without an id are dropped from the result.
        for (LayerSpec l : prior) if (l.id != null) byId.put(l.id, l);
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        Set<String> responseIds = new HashSet<>();
        if (ops != null) {
            for (int i = 0; i < ops.length(); i++) {
                JSONObject o = ops.optJSONObject(i);
                if (o == null) continue;
                LayerSpec server = LayerSpec.fromJson(o);
                if (server.id == null) continue;
                // The id is recorded before the protected check, so a protected id in the response
                // still counts as present when pruning.
                responseIds.add(server.id);
                if (protectedIds.contains(server.id)) continue;
                LayerSpec existing = byId.get(server.id);
                if (existing == null) added.add(server.id);
                else server.cacheId = existing.cacheId;
                // Every layer taken from the response is marked not local-only with no note;
                // copyLayerFields may set the note again just below.
                server.localOnly = false;
                server.localNote = null;
                // When the response layer has no tiles but the prior one does, the prior tile
                // fields are kept.
                if (server.tiles.isEmpty() && existing != null && !existing.tiles.isEmpty()) {
                    copyLayerFields(server, existing);
                }
                byId.put(server.id, server);
            }
        }
        if (deleteIds != null) {
            for (int i = 0; i < deleteIds.length(); i++) {
                String id = deleteIds.optString(i, "");
                // Empty and protected ids are skipped, and only ids actually present are reported
                // as removed.
                if (id.isEmpty() || protectedIds.contains(id)) continue;
                if (byId.remove(id) != null) removed.add(id);
            }
        }
        // Example: with prior A, B (local-only) and C and a response holding only A, C is removed
        // and B stays.
        if (pruneByAbsence) {
            java.util.Iterator<java.util.Map.Entry<String, LayerSpec>> it = byId.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<String, LayerSpec> e = it.next();
                LayerSpec l = e.getValue();
                if (!responseIds.contains(e.getKey()) && !protectedIds.contains(e.getKey())
                        && !l.localOnly) {
                    it.remove();
                    removed.add(e.getKey());
                }
            }
        }
        List<LayerSpec> merged = new ArrayList<>(byId.values());
        // New ids sit after prior ones until this sort places them by order.
        sortLayers(merged);
        return new MergeResult(merged, added, removed);
    }

    public static Set<String> collectDeletedIds(List<SyncOp> ops) {
        Set<String> ids = new HashSet<>();
        // Only delete ops that carry an id contribute.
        for (SyncOp op : ops) if ("delete".equals(op.op) && op.id != null) ids.add(op.id);
        return ids;
    }

    /**
     * Queue an op against the pending ones: a new order op replaces any queued
     * order op, updates merge into a queued create or update, a delete drops a
     * queued create or replaces a queued update, and nothing follows a queued delete.
     */
    public static List<SyncOp> applyOp(List<SyncOp> outbox, SyncOp op) {
        // Works on a copy, so the caller's list is never changed.
        List<SyncOp> out = new ArrayList<>(outbox);
        // Order ops are not matched by id: every queued order op is dropped and the new one goes
        // to the end.
        if ("order".equals(op.op)) {
            Iterator<SyncOp> it = out.iterator();
            while (it.hasNext()) {
                if ("order".equals(it.next().op)) it.remove();
            }
            out.add(op);
            return out;
        }
        // Only the first queued op with the same id decides the outcome; an op with a null id
        // never matches and is appended.
        for (int i = 0; i < out.size(); i++) {
            SyncOp queued = out.get(i);
            if (op.id != null && op.id.equals(queued.id)) {
                if ("create".equals(queued.op)) {
                    if ("update".equals(op.op)) {
                        // A create followed by an update stays a create in its old slot with its
                        // old seq; the layer fields are merged with the update's values winning,
                        // withSecret is ORed and ids becomes null. For example, [create X seq 3]
                        // plus an update of X with seq 5 stays [create X seq 3].
                        out.set(i, new SyncOp("create", queued.id, mergeJson(queued.layer, op.layer), null,
                                queued.withSecret || op.withSecret, queued.seq));
                        return out;
                    }
                    if ("delete".equals(op.op)) {
                        // A create followed by a delete removes both, so nothing for that id is
                        // sent.
                        out.remove(i);
                        return out;
                    }
                } else if ("update".equals(queued.op)) {
                    if ("update".equals(op.op)) {
                        out.set(i, new SyncOp("update", queued.id, mergeJson(queued.layer, op.layer), null,
                                queued.withSecret || op.withSecret, queued.seq));
                        return out;
                    }
                    if ("delete".equals(op.op)) {
                        // An update followed by a delete is replaced by the delete, which moves to
                        // the end with its own seq.
                        out.remove(i);
                        out.add(op);
                        return out;
                    }
                } else if ("delete".equals(queued.op)) {
                    // Once a delete is queued for an id, any later op for it is discarded.
                    return out;
                }
            }
        }
        // Reached when no queued op matched, or when only unhandled pairs (such as two creates)
        // were found.
        out.add(op);
        return out;
    }

    public static void copyLayerFields(LayerSpec to, LayerSpec from) {
        // The tiles list is copied into a new list.
        to.tiles = new ArrayList<>(from.tiles);
        to.scheme = from.scheme;
        to.tileSize = from.tileSize;
        to.tokenMap = from.tokenMap;
        to.bounds = from.bounds;
        // needs is overwritten only when the prior entry has some.
        if (!from.needs.isEmpty()) to.needs = new ArrayList<>(from.needs);
        // Auth settings come from the prior entry only when the response says "none".
        if ("none".equals(to.authMode)) {
            to.authMode = from.authMode;
            to.authParam = from.authParam;
            to.hasSecret = from.hasSecret;
        }
        // The note is read from check's "note" and is null when there is no check or no note.
        to.localNote = to.check != null ? to.check.optString("note", null) : null;
    }

    /** A user layer as an offline-cache tile source descriptor. */
    public static JSONObject toTileJson(LayerSpec layer, Credentials auth) {
        JSONObject d = new JSONObject();
        try {
            String url = "";
            // Uses the first tile template, falling back to the source's "input".
            if (layer.tiles != null && !layer.tiles.isEmpty()) url = layer.tiles.get(0);
            else if (layer.source != null) url = layer.source.optString("input", "");
            // "{bbox-epsg-3857}" is rewritten to "{bbox}", and the isWms test below relies on that
            // placeholder.
            url = url.replace("{bbox-epsg-3857}", "{bbox}");
            // For the tms scheme, "{y}" becomes "{-y}".
            if ("tms".equals(layer.scheme)) url = url.replace("{y}", "{-y}");
            boolean isWms = url.contains("{bbox");
            d.put("id", layer.id == null ? "" : layer.id);
            d.put("name", layer.name == null ? "" : layer.name);
            d.put("url", url);
            d.put("tilePath", "");
            d.put("keyName", "");
            d.put("apiKey", "");
            d.put("isWms", isWms);
            d.put("wmsLayer", layer.source != null ? layer.source.optString("layer", "") : "");
            String ver = layer.source != null ? layer.source.optString("version", "") : "";
            // A missing or empty version defaults to "1.1.1".
            d.put("wmsVersion", ver.isEmpty() ? "1.1.1" : ver);
            // The layer is enabled when either flag is set.
            d.put("enabled", layer.plannerEnabled || layer.dmd2Enabled);
            d.put("maxZoom", layer.maxZoom);
            // query auth is passed on as the key name and value
            if ("query".equals(layer.authMode) && auth != null && auth.value != null && layer.authParam != null) {
                d.put("keyName", layer.authParam);
                d.put("apiKey", auth.value);
            }
        } catch (Exception ignored) {
        }
        return d;
    }

    public static JSONObject mergeJson(JSONObject base, JSONObject over) {
        // Shallow merge with null inputs treated as empty: base {a:1,b:2} and over {b:3} give
        // {a:1,b:3}, and nested objects are replaced, not merged.
        JSONObject out = new JSONObject();
        try {
            if (base != null) {
                java.util.Iterator<String> it = base.keys();
                while (it.hasNext()) { String k = it.next(); out.put(k, base.get(k)); }
            }
            if (over != null) {
                java.util.Iterator<String> it = over.keys();
                while (it.hasNext()) { String k = it.next(); out.put(k, over.get(k)); }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static Set<String> collectIds(List<SyncOp> ops) {
        Set<String> ids = new HashSet<>();
        // Ops without an id add nothing.
        for (SyncOp op : ops) if (op.id != null) ids.add(op.id);
        return ids;
    }

    public static void sortLayers(List<LayerSpec> layers) {
        java.util.Map<LayerSpec, Integer> pos = new java.util.HashMap<>();
        // Each entry's incoming index is recorded before sorting, so entries with equal order keep
        // their incoming sequence.
        for (int i = 0; i < layers.size(); i++) pos.put(layers.get(i), i);
        // Example: orders [20, 10, 20] sort to the second entry, then the first, then the third.
        layers.sort(java.util.Comparator.comparingInt((LayerSpec l) -> l.order)
                .thenComparingInt(pos::get));
    }

    /**
     * The layers in reverse order, base layers first, then the others.
     */
    public static List<LayerSpec> orderBaseFirst(List<LayerSpec> layers) {
        List<LayerSpec> out = new ArrayList<>();
        // Example: [A base, B, C base] becomes C, A, B.
        for (int i = layers.size() - 1; i >= 0; i--) {
            if ("base".equals(layers.get(i).role)) out.add(layers.get(i));
        }
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (!"base".equals(layers.get(i).role)) out.add(layers.get(i));
        }
        return out;
    }
}

package com.renvaren.dmdplayground.map.layers;

import android.content.Context;

import com.renvaren.dmdplayground.hub.LayerSync;
import com.renvaren.dmdplayground.map.OnlineLayerManager;

import java.util.List;

import org.json.JSONException;

/**
 * The layer store's side of the hub's layer sync: the rider's own tile layers of the map (the online
 * layers' custom rasters) are kept in the store as account layers, each with its raster's id as its
 * cache key, and queued for the hub; layers the hub sends to this device are put on the map.
 */
public final class StoreSyncHost implements LayerSync.SyncHost {

    private final LayerStore store;
    private final LayerSecretStore secrets;
    private final OnlineLayerManager layers;
    private final Runnable changed;

    public StoreSyncHost(Context context, OnlineLayerManager layers, Runnable changed) {
        this.store = LayerStore.getInstance(context);
        this.secrets = LayerSecretStore.getInstance(context);
        this.layers = layers;
        this.changed = changed;
    }

    /** A tile layer the rider added on the map: kept and queued for the hub as the User Links migration does. */
    public void layerAdded(OnlineLayerManager.CustomRasterEntry entry) throws JSONException {
        TileUrls.ParsedLayer parsed = TileUrls.parseLayer(entry.toJson());
        LayerSpec spec = parsed.layer;
        spec.id = entry.id;
        spec.cacheId = entry.id;
        spec.hasSecret = parsed.credentials != null && secrets.writeSecret(entry.id, parsed.credentials);
        store.saveLayer(spec);
        if (!spec.tiles.isEmpty()) store.enqueueOp("create", spec.id, spec.toBaseJson(), null, spec.hasSecret);
    }

    /** A tile layer the rider deleted on the map: the account layer whose cache key it is goes too. */
    public void layerDeleted(String rasterId) {
        for (LayerSpec spec : store.getLayers()) {
            if (!rasterId.equals(spec.cacheKey())) continue;
            store.removeLayer(spec.id);
            store.enqueueOp("delete", spec.id, null, null, false);
        }
    }

    @Override
    public void onMapped(String localKey, String layerId) {
        changed.run();
    }

    @Override
    public void onPush(List<String> addedIds) {
        for (String id : addedIds) {
            LayerSpec spec = store.getLayer(id);
            OnlineLayerManager.CustomRasterEntry entry = spec != null ? layers.addAccountLayer(spec, secrets.readSecret(id)) : null;
            if (entry == null) continue;
            spec.cacheId = entry.id;
            store.saveLayer(spec);
            layers.setCustomRasterEnabled(entry.id, true);
        }
        changed.run();
    }

    @Override
    public boolean isReady() {
        return layers != null;
    }
}

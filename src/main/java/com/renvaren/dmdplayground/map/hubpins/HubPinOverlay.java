/*
 * Shows one category's hub pins on the map and keeps that display in step with the user's
 * position, the layer settings and the viewport. Loaded pins go to refreshFilter, which snapshots
 * the filter inputs and filters and projects the pins on the background executor. It then hands
 * the result, with a PointClusterer, back to applyPins on the main thread, where a generation
 * counter drops stale results. applyPins makes one MarkerItem per pin and creates the
 * ItemizedLayer on first use. refreshClusters then installs the item list for the current
 * half-zoom bucket, building and caching it through buildClusters. Viewport events debounce bucket
 * changes and, in photo style, schedule refreshPhotos, which swaps visible pins' symbols for
 * cached thumbnails.
 */
package com.renvaren.dmdplayground.map.hubpins;

import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.map.marker.PointClusterer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import androidx.core.content.ContextCompat;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * Shows one category's hub pins as an ItemLayer of MarkerItems.
 *
 * The item list is rebuilt on zoom bucket changes - at low zoom the items collapse
 * into numbered cluster markers (buildClusters), at high zoom every pin is its own
 * type icon. Photo style swaps the symbols of visible pins to their thumbnails.
 */
public final class HubPinOverlay {

    /**
     * Called from the layer's single-tap handler with the HubPin payload of an unclustered pin
     * item; tapping a cluster marker zooms instead and never reaches this listener.
     */
    public interface PinClickListener {
        void onPinClicked(HubPin pin);
    }

    /**
     * Each bucket change cancels the pending refreshRunnable and posts it again, so a fast pinch
     * applies only the last bucket, once 180 ms pass with no further bucket change.
     */
    private static final long REFRESH_DELAY_MS = 180L;       // debounce for zoom bucket changes
    /**
     * Used twice: scaled to pixels, it is the distance passed to the clusterer and also the
     * minimum diameter of a cluster bubble.
     */
    private static final int CLUSTER_TARGET_DP = 34;         // target on-screen cluster spacing

    public final Context appContext;
    public final HubPinCategory category;
    public final Map mapView;
    public final HubPinStore store;
    public final Runnable onReady;
    public final HubPinLayerStore layerStore;
    public final PinClickListener pinClickListener;
    public final HubPinPhotos photoCache;
    /**
     * Kept as fields so destroy() can remove and unbind the very same instances that the
     * constructor registered.
     */
    public final HubPinLayerStore.Listener layerListener = this::onLayerChanged;
    public final Map.UpdateListener eventListener = this::onViewportChanged;
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Full, unfiltered list from the last store callback; each callback replaces it, and
     * refreshFilter reads it as its source.
     */
    public java.util.List<HubPin> pins = java.util.Collections.emptyList();
    // The pins that match the active filter - the renderer works only from these.
    public java.util.List<HubPin> filteredPins = java.util.Collections.emptyList();

    /**
     * Position used by the last refreshFilter (NaN when there was no fix); onLocationChanged
     * measures movement from here to decide whether to refilter.
     */
    public double anchorLat = Double.NaN;
    public double anchorLon = Double.NaN;

    public double userLat;
    public double userLon;
    public boolean hasLocation;
    public boolean destroyed;
    public boolean pinsLoaded;
    /**
     * Country from the last successful reverse geocode; lastLookupLat/Lon hold the point it was
     * looked up for, which feeds the 25 km skip in geocodeUserPosition.
     */
    public String lastCountry;
    public double lastLookupLat = Double.NaN;
    public double lastLookupLon = Double.NaN;
    /**
     * Set while a reverse geocode runs so location updates do not start overlapping lookups.
     */
    public boolean geocodeInFlight;

    // Bumped on every filter refresh (and when the layer is cleared) so an in-flight
    // background build from an older state cannot overwrite a newer list.
    public int generation;
    // Marker-type filter of the active context - read in refreshFilter.
    public java.util.Set<String> subtypeFilter = java.util.Collections.emptySet();

    /**
     * Null until the first non-empty applyPins, and null again after clearItems; most methods
     * return early while it is null.
     */
    public ItemizedLayer itemLayer;
    /**
     * Built from the same list as filteredPins and renderedItems, so index i in its groups refers
     * to renderedItems.get(i).
     */
    public PointClusterer clusterer;
    public java.util.List<MarkerInterface> renderedItems = java.util.Collections.emptyList(); // one marker item per filtered pin
    /**
     * Item lists per zoom bucket for the current filtered set; they stay valid only until
     * applyPins or clearItems clears them.
     */
    public final java.util.HashMap<Integer, java.util.List<MarkerInterface>> itemsByZoom = new java.util.HashMap<>();
    public int cachedZoom = Integer.MIN_VALUE;                   // bucket currently applied to the layer
    public boolean photoLoadScheduled;
    /**
     * Keyed by the icon's drawable id as a string, so every pin with the same icon shares one
     * MarkerSymbol and bitmap.
     */
    public final java.util.HashMap<String, MarkerSymbol> symbolCache = new java.util.HashMap<>();
    public final java.util.HashMap<Integer, MarkerSymbol> clusterSymbolCache = new java.util.HashMap<>();
    public final Runnable refreshRunnable = this::refreshClusters;
    public final Runnable photoLoadRunnable = this::refreshPhotos;
    /**
     * The url and symbol are ignored: any finished thumbnail schedules a refreshPhotos pass 80 ms
     * later, and bursts collapse into one through photoLoadScheduled.
     */
    public final HubPinPhotos.Callback photoCallback =
        (url, symbol) -> schedulePhotoLoad(80L);

    /**
     * Buckets are half zoom levels: floor(2·log2(scale)). For example, scale 8 gives 6, and scale
     * 2^3.5 ≈ 11.31 gives 7. The epsilon keeps an exact power of two from falling one bucket low
     * through rounding. Zero, negative and NaN scales fail the check and map to Integer.MIN_VALUE.
     */
    public static int zoomBucket(double scale) {
        if (!(scale > 0)) return Integer.MIN_VALUE;
        return (int) Math.floor((Math.log(scale) * 2.0) / Math.log(2.0) + 1.0E-9);
    }

    public HubPinOverlay(Context appContext, HubPinCategory category, Map mapView,
                         HubPinStore store, Runnable onReady,
                         PinClickListener pinClickListener) {
        this.appContext = appContext;
        this.category = category;
        this.mapView = mapView;
        this.store = store;
        this.onReady = onReady;
        this.pinClickListener = pinClickListener;
        this.layerStore = HubPinLayerStore.getInstance(appContext);
        this.photoCache = HubPinPhotos.getInstance(appContext);

        // Listeners are registered before the first load, so layer toggles and map events are seen
        // from the start; nothing loads while the category is disabled.
        layerStore.addListener(layerListener);
        mapView.events.bind(eventListener);

        if (layerStore.isEnabled(category)) loadPins(true);
    }

    // --- Viewport-driven item list rebuild ---

    public final void schedulePhotoLoad(long delayMs) {
        // Photo loads need an existing layer; without one, or after destroy, the request is
        // dropped instead of queued.
        if (destroyed || itemLayer == null) return;
        if (photoLoadScheduled) return;                                            // one pending burst is enough
        if (layerStore.getStyle(category) != HubPinLayerStore.Style.PHOTO) return; // photos are PHOTO-style only
        photoLoadScheduled = true;
        handler.postDelayed(photoLoadRunnable, delayMs);
    }

    /**
     * Sets the marker-type filter: a set of hub types to show, empty when none is
     * set. Rebuilds the filtered list right away when pins are loaded and the layer
     * is enabled.
     */
    public void setSubtypeFilter(java.util.Set<String> subtypes) {
        // A null argument counts as an empty filter. Equality is by content, so passing an equal
        // set does not trigger a rebuild.
        java.util.Set<String> next = subtypes != null ? subtypes : java.util.Collections.emptySet();
        if (destroyed || next.equals(subtypeFilter)) return;
        subtypeFilter = next;
        // When pins are not loaded or the layer is off, the new filter is only stored; the next
        // refreshFilter picks it up from subtypeFilter.
        if (pinsLoaded && layerStore.isEnabled(category)) refreshFilter();
    }

    /**
     * Runs on the main thread with the result of a refreshFilter. The bucket cache and cachedZoom
     * are reset because the clusterer indices now refer to a new list, and the reset guarantees
     * that the refreshClusters at the end re-applies items.
     */
    public final void applyPins(java.util.List<HubPin> built, PointClusterer clusterer) {
        this.filteredPins = built;
        this.clusterer = clusterer;
        itemsByZoom.clear();
        cachedZoom = Integer.MIN_VALUE;

        // An empty result removes the layer entirely instead of leaving an empty one; the next
        // non-empty result creates it again.
        if (built.isEmpty()) {
            clearItems();
            return;
        }

        ArrayList<MarkerInterface> list = new ArrayList<>(built.size());
        for (HubPin pin : built) {
            // The HubPin is stored as the item's uid, and the tap handler and refreshPhotos read
            // it back from there.
            MarkerItem item = new MarkerItem(pin, pin.title, "", new GeoPoint(pin.latitude, pin.longitude));
            item.setMarker(symbolFor(pin));
            list.add(item);
        }
        renderedItems = list;

        if (itemLayer == null) {
            // The layer starts with no items; refreshClusters fills it. The first pin's icon only
            // serves as the layer's default symbol.
            itemLayer = new ItemizedLayer(mapView, new ArrayList<MarkerInterface>(), symbolFor(built.get(0)),
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                        // The uid is a HubPin for single pins and a Cluster for grouped markers;
                        // anything else is ignored but still consumes the tap.
                        Object data = (item instanceof MarkerItem) ? ((MarkerItem) item).getUid() : null;
                        if (data instanceof HubPin) {
                            if (pinClickListener != null) pinClickListener.onPinClicked((HubPin) data);
                        } else if (data instanceof Cluster) {
                            zoomToCluster((Cluster) data);
                        }
                        return true;
                    }
                    @Override
                    public boolean onItemLongPress(int index, MarkerInterface item) {
                        // Long presses are not handled and return false, so they are not consumed.
                        return false;
                    }
                });
            // onReady runs every time the layer is created, including after clearItems has dropped
            // it and a later non-empty result recreates it.
            mapView.layers().add(itemLayer);
            if (onReady != null) onReady.run();
        }

        refreshClusters();
    }

    public final MarkerSymbol symbolFor(HubPin pin) {
        int typeId = typeIdFor(pin);
        String key = String.valueOf(typeId);
        MarkerSymbol cached = symbolCache.get(key);
        if (cached != null) return cached;

        // Location icons are drawn at 30 dp and service icons at 34 dp, both square.
        int sizePx = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(
            category == HubPinCategory.LOCATIONS ? 30 : 34);

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
            sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.drawable.Drawable icon =
            ContextCompat.getDrawable(appContext, typeId);
        // A missing drawable still produces a symbol: a transparent bitmap of the same size, which
        // is then cached.
        if (icon != null) {
            icon.setBounds(0, 0, sizePx, sizePx);
            icon.draw(new android.graphics.Canvas(bitmap));
        }

        MarkerSymbol symbol = new MarkerSymbol(
            new AndroidBitmap(bitmap),
            MarkerSymbol.HotspotPlace.CENTER);
        symbolCache.put(key, symbol);
        return symbol;
    }

    /**
     * Zooms so the cluster's bounds fill about 60% of the view. The bounds are in projected 0..1
     * map units, so multiplying by Tile.SIZE gives their pixel span at scale 1. The scale is then
     * capped at 2^14 but raised to at least twice the current scale, so a tap always zooms in by
     * at least one level. The 1e-12 floor avoids a division by zero when all members share one
     * coordinate; such a cluster hits the 2^14 cap.
     */
    public final void zoomToCluster(Cluster cluster) {
        MapPosition bounds = new MapPosition();
        mapView.getMapPosition(bounds);
        double spanX = Math.max(cluster.maxX - cluster.minX, 1e-12) * Tile.SIZE;
        double spanY = Math.max(cluster.maxY - cluster.minY, 1e-12) * Tile.SIZE;
        double targetScale = Math.min(
            (mapView.getWidth() * 0.6) / spanX, (mapView.getHeight() * 0.6) / spanY);
        targetScale = Math.min(targetScale, Math.pow(2.0, 14.0));
        targetScale = Math.max(targetScale, bounds.scale * 2.0);
        // The target is the centre of the bounds, converted back from projected units to latitude
        // and longitude.
        bounds.setPosition(
            MercatorProjection.toLatitude((cluster.minY + cluster.maxY) / 2.0),
            MercatorProjection.toLongitude((cluster.minX + cluster.maxX) / 2.0));
        bounds.setScale(targetScale);
        mapView.animator().animateTo(500, bounds);
    }

    /**
     * Matching trims the category and lowercases it in the root locale; a null, empty or unknown
     * category gets the generic "other" icon.
     */
    public static int serviceIcon(String mainCategory) {
        String c = (mainCategory != null) ? mainCategory.trim().toLowerCase(java.util.Locale.ROOT) : "";
        switch (c) {
            case "event organization":           return ResourceIds.serviceEventOrganization;
            case "vehicle tuning service":       return ResourceIds.serviceVehicleTuning;
            case "off-road driving school":      return ResourceIds.serviceDrivingSchool;
            case "specialized product shop":     return ResourceIds.serviceProductShop;
            case "rural accommodation":          return ResourceIds.serviceRuralAccommodation;
            case "guided tours":                 return ResourceIds.serviceGuidedTours;
            case "vehicle transportation":       return ResourceIds.serviceVehicleTransportation;
            case "renting service":              return ResourceIds.serviceRenting;
            case "repair & maintenance service": return ResourceIds.serviceRepair;
            default:                             return ResourceIds.serviceOther;
        }
    }

    /** Icon for a location's main category. */
    public static int poiIcon(String mainCategory) {
        // Uses the same normalisation as serviceIcon. Several categories share an icon (camping,
        // parking, historic), and anything unmatched falls back to poiOther.
        String c = (mainCategory != null) ? mainCategory.trim().toLowerCase(java.util.Locale.ROOT) : "";
        switch (c) {
            case "fuel station":        return ResourceIds.poiFuelStation;
            case "hospital / medical":  return ResourceIds.poiHospital;
            case "pharmacy":            return ResourceIds.poiPharmacy;
            case "toll / barrier":      return ResourceIds.poiTollBarrier;
            case "bridge":              return ResourceIds.poiBridge;
            case "ferry":               return ResourceIds.poiFerry;
            case "mountain pass":       return ResourceIds.poiMountainPass;
            case "peak":                return ResourceIds.poiPeak;
            case "cave":
            case "view point":          return ResourceIds.poiViewPoint;
            case "information":         return ResourceIds.poiInformation;
            case "water crossing":      return ResourceIds.poiWaterCrossing;
            case "campground":
            case "wild camping spot":   return ResourceIds.poiCamping;
            case "rv parking":
            case "motorcycle & car parking":  return ResourceIds.poiParking;
            case "water source":        return ResourceIds.poiWaterSource;
            case "repair shop":         return ResourceIds.poiRepairShop;
            case "bank / atm":          return ResourceIds.poiBank;
            case "restaurant":          return ResourceIds.poiRestaurant;
            case "coffee / bar":        return ResourceIds.poiCoffeeBar;
            case "picnic area":         return ResourceIds.poiPicnicArea;
            case "accommodation":       return ResourceIds.poiAccommodation;
            case "restrooms / wc":      return ResourceIds.poiRestrooms;
            case "shopping / store":    return ResourceIds.poiShopping;
            case "police":              return ResourceIds.poiPolice;
            case "museum / tourist attraction": return ResourceIds.poiMuseum;
            case "church":              return ResourceIds.poiChurch;
            case "historic / ruins":
            case "monument":            return ResourceIds.poiHistoric;
            case "cemetery":            return ResourceIds.poiCemetery;
            case "dam":                 return ResourceIds.poiDam;
            case "natural highlight":   return ResourceIds.poiNaturalHighlight;
            case "fishing spot":        return ResourceIds.poiFishingSpot;
            case "river or lake side":  return ResourceIds.poiRiverLakeSide;
            case "swim (lake / river / beach)": return ResourceIds.poiSwim;
            case "airport":             return ResourceIds.poiAirport;
            case "off-road area":       return ResourceIds.poiOffRoadArea;
            case "amusement park":      return ResourceIds.poiAmusementPark;
            case "start of a good trail": return ResourceIds.poiTrailStart;
            default:                    return ResourceIds.poiOther;
        }
    }

    // --- Public control API ---

    public HubPinCategory getCategory() { return category; }

    /**
     * The store may call back twice, first with the disk cache and then with server data, and each
     * call replaces pins and refilters. Results are dropped once the overlay is destroyed or the
     * category is disabled.
     */
    public final void loadPins(boolean force) {
        store.refresh(category, force, (cat, list, fromServer) -> {
            if (destroyed || !layerStore.isEnabled(category)) return;
            pins = list;
            pinsLoaded = true;
            refreshFilter();
        });
    }

    public final void geocodeUserPosition() {
        if (!hasLocation || geocodeInFlight) return;
        // Skips the lookup when a country is already known and the user is within 25 km of where
        // it was looked up.
        if (lastCountry != null && !Double.isNaN(lastLookupLat)
            && HubPinFilter.haversineKm(lastLookupLat, lastLookupLon, userLat, userLon) < 25.0) return;
        geocodeInFlight = true;
        // The position is captured so the stored lookup point is the one actually geocoded, even
        // if more fixes arrive during the call.
        final double lat = userLat, lon = userLon;
        com.renvaren.dmdplayground.hub.ReverseGeocoder.reverseGeocodeAsync(lat, lon, result -> {
            geocodeInFlight = false;
            // The in-flight flag is cleared before the checks, so after a failed or empty result
            // the next fix can retry; the old country stays in place.
            if (destroyed || result == null || result.country.isEmpty()) return;
            lastLookupLat = lat;
            lastLookupLon = lon;
            // The first result compares against "" and so always counts as a change.
            boolean countryChanged = !result.country.equalsIgnoreCase(lastCountry != null ? lastCountry : "");
            lastCountry = result.country;
            if (countryChanged && pinsLoaded && layerStore.isEnabled(category)
                && layerStore.getRange(category) == HubPinFilter.DistanceRange.COUNTRY) {
                refreshFilter();
            }
        });
    }

    /**
     * The position is stored even while the category is disabled, so a later enable filters with
     * the current location.
     */
    public void onLocationChanged(double lat, double lon) {
        if (destroyed) return;
        boolean hadLocation = hasLocation;

        userLat = lat;
        userLon = lon;
        hasLocation = true;

        if (!layerStore.isEnabled(category)) return;

        HubPinFilter.DistanceRange range = layerStore.getRange(category);

        // Geocode when working in COUNTRY mode
        if (range == HubPinFilter.DistanceRange.COUNTRY) geocodeUserPosition();

        // Without a distance limit the position only matters once: the first fix arriving after
        // pins are loaded rebuilds, and later fixes do not.
        if (!pinsLoaded || range == HubPinFilter.DistanceRange.ALL) {
            // Pins not loaded yet or no distance limit: only the first fix with loaded pins rebuilds.
            if (!hadLocation && pinsLoaded) refreshFilter();
            return;
        }

        // Manual range: only refresh when moved outside the hysteresis buffer
        boolean moved = !hadLocation
            || Double.isNaN(anchorLat)
            || HubPinFilter.haversineKm(anchorLat, anchorLon, lat, lon)
                > HubPinFilter.bufferKm(range);
        if (moved) refreshFilter();
    }

    public final void onViewportChanged(Event event, MapPosition bounds) {
        if (itemLayer == null || destroyed) return;
        // Scrolling or zooming loads the photos of the newly visible pins.
        if (event == Map.MOVE_EVENT || event == Map.SCALE_EVENT) {
            schedulePhotoLoad(300L);
        }
        // The bucket is computed from the event's position, while refreshClusters later re-reads
        // the live position, so the debounced run applies whatever bucket the map has settled on.
        int zoom = zoomBucket(bounds.scale);
        if (zoom == cachedZoom) return; // move within one zoom level: item list is the same
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
    }

    /**
     * Swaps the symbols of the pins inside the visible area to their photo thumbnails,
     * requesting missing thumbnails from the photo cache (at most 40 per pass).
     */
    public final void refreshPhotos() {
        boolean changed = false;
        // Cleared first so that photo callbacks arriving during or after this pass can schedule
        // the next one.
        photoLoadScheduled = false;
        if (destroyed || itemLayer == null || layerStore.getStyle(category) != HubPinLayerStore.Style.PHOTO) return;
        // Only items in the currently applied bucket list count as visible, so pins hidden inside
        // a cluster marker never get a photo.
        List<MarkerInterface> items = itemsByZoom.get(cachedZoom);
        if (items == null) return;

        // An identity set, so membership means this exact item object from the applied list.
        Set<MarkerInterface> visible = Collections.newSetFromMap(new IdentityHashMap<>());
        // The box is requested with the thumbnail size as its argument; a null box means no item
        // counts as visible.
        BoundingBox box = mapView.getBoundingBox(HubPinPhotos.thumbSize());
        for (MarkerInterface item : items) {
            if (box != null && box.contains(item.getPoint())) {
                visible.add(item);
            }
        }

        boolean isLocations = category == HubPinCategory.LOCATIONS;
        int requested = 0;
        // Walks every pin item, not only visible ones, so pins that scrolled off screen or into a
        // cluster revert to their type icon.
        for (MarkerInterface item : renderedItems) {
            if (!(item instanceof MarkerItem)) continue;
            MarkerItem marker = (MarkerItem) item;
            Object data = marker.getUid();
            if (!(data instanceof HubPin)) continue;
            HubPin pin = (HubPin) data;
            MarkerSymbol symbol = symbolFor(pin);
            if (pin.thumbnailUrl != null && visible.contains(item)) {
                int typeId = typeIdFor(pin);
                MarkerSymbol photo = photoCache.getCached(pin.thumbnailUrl, typeId);
                if (photo != null) {
                    symbol = photo;
                } else if (requested < 40 && !photoCache.isPending(pin.thumbnailUrl, typeId)) {
                    requested++;
                    photoCache.load(pin.thumbnailUrl, typeId, isLocations, photoCallback);
                }
            }
            // Compared by reference: cached symbols are shared instances, so the layer is updated
            // and the map redrawn only when some item really changed.
            if (marker.getMarker() != symbol) {
                marker.setMarker(symbol);
                changed = true;
            }
        }
        if (changed) {
            itemLayer.update();
            mapView.updateMap(true);
        }
    }

    /**
     * Applies the item list for the current zoom bucket, building and caching it
     * per bucket on first use.
     */
    public final void refreshClusters() {
        if (itemLayer == null || clusterer == null) return;
        MapPosition bounds = new MapPosition();
        mapView.getMapPosition(bounds);
        int zoom = zoomBucket(bounds.scale);
        // Leaves the layer alone when the bucket has not changed; applyPins and clearItems reset
        // cachedZoom to force the next call through.
        if (zoom == cachedZoom) return;
        cachedZoom = zoom;

        java.util.List<MarkerInterface> items = itemsByZoom.get(zoom);
        if (items == null) {
            items = buildClusters(zoom);
            itemsByZoom.put(zoom, items);
        }
        // Make sure the layer is not suspended before it gets the new items.
        itemLayer.setEnabled(true);
        itemLayer.removeAllItems(false);
        itemLayer.addItems(items);
        mapView.updateMap(true);
        // Load photos for the new layout.
        schedulePhotoLoad(0);
    }

    /**
     * With fewer than 40 pins, or at bucket 28 and above (scale ≥ 2^14, the same cap zoomToCluster
     * uses), every pin is shown as its own item. The copy keeps the cached bucket list separate
     * from renderedItems.
     */
    public final java.util.List<MarkerInterface> buildClusters(int zoom) {
        if (renderedItems.size() < 40 || zoom >= 28) {
            return new ArrayList<>(renderedItems);
        }
        // Tile.SIZE·2^(bucket/2) with floating division, so odd buckets give half steps; bucket
        // 20, for example, gives Tile.SIZE·2^10.
        double clusterDiameter = Tile.SIZE * Math.pow(2, zoom / 2.0);
        int dist = Math.max(1, com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(CLUSTER_TARGET_DP));
        // Each group is an array of indices into renderedItems, because the clusterer was built
        // from the same filtered list.
        int[][] groups = clusterer.cluster(clusterDiameter, dist);

        java.util.List<MarkerInterface> result = new ArrayList<>(groups.length);
        for (int[] g : groups) {
            // A single-member group reuses the pin's own item, so its current symbol (possibly a
            // photo) carries over.
            if (g.length == 1) {
                result.add(renderedItems.get(g[0]));
            } else {
                // Bounds are kept in projected map units so zoomToCluster can fit them directly.
                double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                for (int index : g) {
                    minX = Math.min(minX, clusterer.getX(index));
                    minY = Math.min(minY, clusterer.getY(index));
                    maxX = Math.max(maxX, clusterer.getX(index));
                    maxY = Math.max(maxY, clusterer.getY(index));
                }
                Cluster cluster = new Cluster(g.length, minX, minY, maxX, maxY);
                // The marker sits at the first member's point, not at the centre of the bounds;
                // its title is the member count and its uid the Cluster.
                MarkerItem marker = new MarkerItem(cluster, String.valueOf(g.length), "", renderedItems.get(g[0]).getPoint());
                marker.setMarker(clusterSymbol(g.length));
                result.add(marker);
            }
        }
        return result;
    }

    public final MarkerSymbol clusterSymbol(int count) {
        MarkerSymbol cached = clusterSymbolCache.get(count);
        if (cached != null) return cached;

        // Counts above 999 share the "999+" label, but the cache is keyed by the exact count, so
        // each count still gets its own bitmap.
        String label = count > 999 ? "999+" : String.valueOf(count);
        android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        text.setColor(android.graphics.Color.WHITE);
        text.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(14));
        text.setTypeface(com.renvaren.dmdplayground.utils.FontLoader.getDefaultTypeface(appContext));
        text.setTextAlign(android.graphics.Paint.Align.CENTER);

        int stroke = Math.max(2, com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(2));
        // The bubble is at least CLUSTER_TARGET_DP wide and grows with the label: its side is the
        // text width plus 14 dp when that is larger.
        int size = Math.max(
            com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(CLUSTER_TARGET_DP),
            (int) text.measureText(label) + com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(14));

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size,
            android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        int fill = (category == HubPinCategory.LOCATIONS) ? 0xFF4255A6 : 0xFF2854A5;
        // The radius is inset by half the stroke width so the white ring is drawn fully inside the
        // bitmap.
        float radius = (size / 2.0f) - (stroke / 2.0f);

        paint.setColor(fill);
        canvas.drawCircle(size / 2.0f, size / 2.0f, radius, paint);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(android.graphics.Color.WHITE);
        canvas.drawCircle(size / 2.0f, size / 2.0f, radius, paint);
        
        // Services get a second white ring 4 dp inside the first, drawn with the same stroke
        // paint.
        if(category == HubPinCategory.SERVICES){
            canvas.drawCircle(size / 2.0f, size / 2.0f,  radius - (com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(4)), paint);
        }

        // Centres the text vertically: ascent is negative, so with ascent −14 and descent 4 the
        // baseline sits 5 px below the centre.
        float baseline = (size / 2.0f) - ((text.descent() + text.ascent()) / 2.0f);
        canvas.drawText(label, size / 2.0f, baseline, text);

        MarkerSymbol symbol = new MarkerSymbol(
            new AndroidBitmap(bitmap),
            MarkerSymbol.HotspotPlace.CENTER, true);
        clusterSymbolCache.put(count, symbol);
        return symbol;
    }

    /** Stops all listeners and removes the layer. */
    public void destroy() {
        // The flag is set first so callbacks that are already posted (store, geocoder, background
        // build) bail out.
        destroyed = true;
        generation++; // invalidates any in-flight background build
        layerStore.removeListener(layerListener);
        mapView.events.unbind(eventListener);
        handler.removeCallbacks(refreshRunnable);
        handler.removeCallbacks(photoLoadRunnable);
        photoLoadScheduled = false;
        clearItems();
    }

    /**
     * Returns a drawable resource id, which also serves as the symbolCache key and is passed to
     * the photo cache with each thumbnail URL.
     */
    public final int typeIdFor(HubPin pin) {
        if (category == HubPinCategory.LOCATIONS) return poiIcon(pin.mainCategory);
        return serviceIcon(pin.mainCategory);
    }
    public final void onLayerChanged(HubPinCategory changed) {
        // The layer store notifies about every category; only changes to this overlay's own
        // category are handled.
        if (destroyed || changed != category) return;
        if (!layerStore.isEnabled(category)) {
            generation++; // invalidates any in-flight background build so it can't overwrite the cleared state (mirrors destroy())
            filteredPins = java.util.Collections.emptyList();
            clearItems();
            return;
        }
        // When pins are not loaded yet, loading them is enough, because its callback runs
        // refreshFilter.
        if (!pinsLoaded) { loadPins(true); return; }
        // The filter below runs with the country known now; if the geocode later finds a different
        // country, it triggers a second rebuild.
        if (layerStore.getRange(category) == HubPinFilter.DistanceRange.COUNTRY) geocodeUserPosition();
        refreshFilter();
    }

    /**
     * Rebuilds the filtered pin list and its clustering index on the background
     * executor, then applies them on the main thread unless a newer rebuild or
     * destroy() came in between.
     */
    public final void refreshFilter() {
        if (destroyed) return;
        // All inputs are read here on the main thread and captured, so the background filter never
        // reads fields that may change while it runs.
        final int gen = ++generation;
        final java.util.List<HubPin> source = pins;
        final HubPinFilter.DistanceRange range = layerStore.getRange(category);
        final java.util.Set<String> offValues = layerStore.getOffValues(category);
        final boolean hasLoc = hasLocation;
        final double lat = userLat, lon = userLon;
        final String country = lastCountry;
        final java.util.Set<String> subtypes = subtypeFilter;

        // The anchor is recorded when the rebuild is requested, not when it is applied, so
        // onLocationChanged measures from the position that was filtered with.
        anchorLat = hasLoc ? lat : Double.NaN;
        anchorLon = hasLoc ? lon : Double.NaN;

        // HubPinStore's executor has one thread, so queued builds run one after another in order;
        // the generation check then discards all but the newest.
        HubPinStore.runInBackground(() -> {
            final java.util.List<HubPin> filtered = HubPinFilter.filterPins(source, range, hasLoc, lat, lon, country, offValues, subtypes);
            final double[] xs = new double[filtered.size()];
            final double[] ys = new double[filtered.size()];
            for (int i = 0; i < filtered.size(); i++) {
                // Projected x and y in 0..1 map units, stored at the same index as the pin in
                // filtered.
                xs[i] = MercatorProjection.longitudeToX(filtered.get(i).longitude);
                ys[i] = MercatorProjection.latitudeToY(filtered.get(i).latitude);
            }
            final PointClusterer built = new PointClusterer(xs, ys);
            HubPinStore.runOnMain(() -> {
                // A newer refreshFilter, a disable or a destroy bumps generation, and any of them
                // makes this result stale.
                if (gen != generation || destroyed) return;
                applyPins(filtered, built);
            });
        });
    }

    /**
     * Leaves filteredPins untouched. Dropping the layer and setting it to null makes the next
     * non-empty applyPins create a fresh one and run onReady again.
     */
    public final void clearItems() {
        renderedItems = java.util.Collections.emptyList();
        clusterer = null;
        itemsByZoom.clear();
        cachedZoom = Integer.MIN_VALUE;
        if (itemLayer == null) return;
        mapView.layers().remove(itemLayer);
        itemLayer = null;
        mapView.updateMap(true);
    }

    /** Cluster marker payload: member count plus its bounds in map coordinates. */
    public static final class Cluster {
        /**
         * count equals the group length; the bounds are the min and max projected coordinates of
         * the members.
         */
        public final int count;
        public final double minX, minY, maxX, maxY;
        public Cluster(int count, double minX, double minY, double maxX, double maxY) {
            this.count = count;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }
}

package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.TrackLine;
import com.renvaren.dmdplayground.map.offline.SqliteHeaderChecker;
import com.renvaren.dmdplayground.map.places.MyPlacesManager;
import com.renvaren.dmdplayground.map.places.PlaceMatcher;
import com.renvaren.dmdplayground.osm.PoiCategories;
import com.renvaren.dmdplayground.osm.SurveyRecord;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.views.PoiFilterForm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.ExactMatchPoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;

/**
 * Centralized POI manager for the map screen. Searches OSM databases for
 * 4 configurable slots (e.g. Fuel, Charging, Restaurants). Supports three
 * search modes based on GPS state: along-track, ahead-of-bearing,
 * and around-user.
 */
public class PoiManager {

    // =========================================================================
    // Search modes
    // =========================================================================

    public enum SearchMode {
        /** Track points ahead are available — search along the route */
        ALONG_TRACK,
        /** Moving with a bearing and no track — search ahead of bearing */
        AHEAD_OF_BEARING,
        /** No track, no bearing or too slow — search around current location */
        AROUND_USER
    }

    // =========================================================================
    // Result listener
    // =========================================================================

    public interface ResultListener {
        void onResults(List<SlotGroup> slotGroups, List<PoiResult> rawResults, SearchMode mode);
    }

    // =========================================================================
    // Slot group — first + optionally second result for one category
    // =========================================================================

    public static class SlotGroup {
        public final String slot;
        public final PoiResult first;
        public final PoiResult next; // null if no other result lies at least 300m beyond the first

        public SlotGroup(String slot, PoiResult first, PoiResult next) {
            this.slot = slot;
            this.first = first;
            this.next = next;
        }
    }

    public static class PoiResult {
        public final String slot;
        public final String name;
        public final double lat;
        public final double lon;
        public final double distance; // meters from current position (along the track in ALONG_TRACK mode)
        public final String phone;    // null if not available
        public final String website;  // null if not available
        public final String address;  // null if not available
        public final Map<String, String> tags; // selected OSM tags (null-safe)
        /** Where on the current track this POI sits, metres from the track start;
         *  negative when not available. */
        public final double lineDistance;

        public PoiResult(String slot, String name, double lat, double lon, double distance,
                          String phone, String website, String address, Map<String, String> tags,
                          double lineDistance) {
            this.slot = slot;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.distance = distance;
            this.phone = phone;
            this.website = website;
            this.address = address;
            // A null tag map becomes an empty map, so readers never need a null check.
            this.tags = tags != null ? tags : Collections.<String, String>emptyMap();
            this.lineDistance = lineDistance;
        }
    }

    // =========================================================================
    // Category subtypes
    // =========================================================================

    /** Maps slot names to the POI database category titles that stand for them.
     *  Each value is a list of categories that are alternatives to each other —
     *  a POI matching ANY of them is accepted for that slot. */
    public static final Map<String, List<String>> CATEGORY_SUBTYPES = new HashMap<>();
    static {
        CATEGORY_SUBTYPES.put("Fuel",         Arrays.asList("Fuel stations"));
        CATEGORY_SUBTYPES.put("Accommodation", Arrays.asList("Hotels", "Hostels", "Guest houses",
                "Chalets", "Motels", "Alpine huts"));
        CATEGORY_SUBTYPES.put("Restaurant",   Arrays.asList("Restaurants", "Fast food restaurants"));
        CATEGORY_SUBTYPES.put("Cafe & Bar",   Arrays.asList("Cafes", "Pubs", "Bars", "Beer gardens"));
        CATEGORY_SUBTYPES.put("Shop",         Arrays.asList("Supermarkets", "Convenience", "Hardware",
                "Bakeries", "Tobacco", "Mobile phones", "Optician shops", "Department stores"));
        CATEGORY_SUBTYPES.put("Moto Repair",  Arrays.asList("Motorcycles"));
        CATEGORY_SUBTYPES.put("Car Repair",   Arrays.asList("Car repairs"));
        CATEGORY_SUBTYPES.put("Parking",      Arrays.asList("Car parking places",
                "Motorcycle parking places"));
        CATEGORY_SUBTYPES.put("Rental & Wash", Arrays.asList("Car rental stations",
                "Car washing stations"));
        CATEGORY_SUBTYPES.put("EV Charging",  Arrays.asList("Electric vehicle charging facilities"));
        CATEGORY_SUBTYPES.put("Bank & ATM",   Arrays.asList("Banks", "ATMs and cash points"));
        CATEGORY_SUBTYPES.put("WC & Water",   Arrays.asList("Public toilets", "Drinking water sources"));
        CATEGORY_SUBTYPES.put("Camping",      Arrays.asList("Camp sites", "Caravan sites",
                "Public grills"));
        CATEGORY_SUBTYPES.put("Recreation",   Arrays.asList("Parks", "Gardens", "Rest areas",
                "Playgrounds", "Swimming pools"));
        CATEGORY_SUBTYPES.put("Picnic Sites", Arrays.asList("Picnic sites"));
        CATEGORY_SUBTYPES.put("Nature",       Arrays.asList("Nature reserves", "Spring", "Volcano",
                "Mountain pass", "Waterfalls", "Geyser"));
        CATEGORY_SUBTYPES.put("Hospital",     Arrays.asList("Hospitals"));
        CATEGORY_SUBTYPES.put("Pharmacy",     Arrays.asList("Pharmacies"));
        CATEGORY_SUBTYPES.put("Tourism",      Arrays.asList("Attractions", "Museums", "Zoos",
                "Artworks", "Marinas", "Churches, mosques, temples"));
        CATEGORY_SUBTYPES.put("Viewpoints",   Arrays.asList("Viewpoints"));
        CATEGORY_SUBTYPES.put("Historic",     Arrays.asList("Ruins", "Forts", "Castles",
                "Monuments", "Battlefields", "Memorials", "Archaeological sites",
                "Lighthouses", "Wrecks", "Wayside crosses", "Wayside shrines"));
        CATEGORY_SUBTYPES.put("Transport",    Arrays.asList("Bus stops", "Taxi stands", "Airports",
                "Helipads", "Ferry terminals", "Stations"));
        CATEGORY_SUBTYPES.put("Entertainment", Arrays.asList("Theatres and operas", "Stadiums",
                "Nightclubs (Dancing)", "Dancing places", "Cinemas"));
        CATEGORY_SUBTYPES.put("Government",   Arrays.asList("Border controls",
                "Town halls", "Police stations", "Community centers"));
    }

    // =========================================================================
    // Constants
    // =========================================================================

    public static final String[] DEFAULT_SLOT_NAMES = new String[]{"Fuel", "Viewpoints", "Nature", null};

    /**
     * Distances (meters) to probe when a slot's bounded search comes up empty
     * AND {@link #extendIfNone} is enabled. Only rings above whatever
     * {@code searchRadius} the user has set are tried, walking outward until
     * something shows up. Only fires on slots that came up empty — populated
     * slots never trigger an extended probe.
     */
    public static final int[] EXTEND_RADII_M = {
            10_000, 25_000, 50_000, 100_000
    };

    // =========================================================================
    // Fields
    // =========================================================================

    public final Context context;
    public final SharedPreferences prefs;
    /** Latest GPS fix, read on {@link #workerThread}. */
    public volatile Location lastLocation;

    public GpxProgressTracker trackProvider;
    public volatile List<File> poiFiles = Collections.emptyList();

    public boolean enabled;
    /**
     * A null entry means the slot is empty and is not searched.
     */
    public final String[] slots = new String[4];

    /** Last computed results kept for listeners and `getResults()`. */
    public volatile List<PoiResult> results = Collections.emptyList();

    // Search context — what we last searched for
    public Map<String, List<Candidate>> resultsBySlot = new HashMap<>();
    public SearchMode lastMode;
    public Location lastSearchLocation;
    public float lastBearing;
    public long lastSearchTime;

    // Dry-stretch memory. When an along-track scan for a slot finds nothing, the slot is marked
    // empty on that line from the current point onward, so later fixes skip the scan. Cleared
    // when the POI files or the search settings change.
    public final Map<String, DryMark> dryMarks = new HashMap<>();

    public int searchRadius;
    public boolean extendIfNone;
    public ResultListener listener;

    public HandlerThread workerThread;
    public Handler workerHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile boolean searchScheduled = false;

    /**
     * The task reposts itself every second while enabled, so a single loop drives all searches.
     * searchScheduled stays true for the whole loop, which makes scheduleSearch a no-op. It is
     * cleared only when the loop ends, either because the manager is disabled or because the
     * worker handler was dropped by shutdown.
     */
    public final Runnable searchTask = () -> {
        runSearch();
        if (enabled) {
            Handler handler = workerHandler;
            if (handler != null) {
                handler.postDelayed(this.searchTask, 1000);
                return;
            }
        }
        searchScheduled = false;
    };

    // Size/modification-time signatures of POI files found damaged, so they are skipped
    // without re-checking until they change.
    public final Map<String, String> fileSignatures = new HashMap<>();
    public int searchCounter = 0;

    // =========================================================================
    // Constructor & lifecycle
    // =========================================================================

    public PoiManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("auto_poi", Context.MODE_PRIVATE);
        loadSettings();
        startWorker();
    }

    public final void startWorker() {
        workerThread = new HandlerThread("AutoPoiManager");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public void shutdown() {
        if (workerHandler != null) {
            // Pending search loops are removed before the thread quits. quitSafely still lets a
            // search that is already running finish.
            workerHandler.removeCallbacksAndMessages(null);
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
            workerHandler = null;
        }
        listener = null;
        trackProvider = null;
    }

    // =========================================================================
    // Public API — state updates
    // =========================================================================

    public void onLocationChanged(Location loc) {
        // A fix failing either check is dropped. lastLocation keeps the previous fix and no search
        // is scheduled.
        if (!LocationValidator.hasValidCoords(loc) || !LocationAccuracyValidator.isLocationUsable(loc)) {
            return;
        }
        lastLocation = loc;
        scheduleSearch();
    }

    public void setTrackProvider(GpxProgressTracker provider) {
        trackProvider = provider;
    }

    public void setPoiFiles(List<File> files) {
        poiFiles = files != null ? files : Collections.<File>emptyList();
        // A new file set can bring new places, so any "dry stretch" mark is now
        // stale — clear it so the next search re-scans fully.
        if (workerHandler != null) workerHandler.post(dryMarks::clear);
    }

    public void setListener(ResultListener l) {
        listener = l;
    }

    // =========================================================================
    // Public API — settings
    // =========================================================================

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        SharedPreferences.Editor ed = prefs.edit();
        writeSettings(ed);
        ed.apply();
        if (enabled) {
            scheduleSearch();
        } else {
            // Drop cached results so re-enabling lands on a clean slate
            // and so the panel doesn't keep showing stale markers.
            resetState();
            List<PoiResult> empty = Collections.emptyList();
            List<SlotGroup> noGroups = Collections.emptyList();
            notifyListener(noGroups, empty, SearchMode.AROUND_USER);
        }
    }

    public String[] getSlots() {
        return slots.clone();
    }

    public String getSlot(int index) {
        return index >= 0 && index < 4 ? slots[index] : null;
    }

    public void setSlot(int index, String category) {
        if (index < 0 || index >= 4) return;
        // Normalize: treat empty string the same as null (no search)
        slots[index] = ("".equals(category)) ? null : category;
        SharedPreferences.Editor ed = prefs.edit();
        writeSettings(ed);
        ed.apply();
        // Force immediate re-search with new slot
        resetState();
        if (workerHandler != null) {
            // Forget the cache again on the worker, after any search already running there.
            workerHandler.post(this::resetState);
            // This is a one-off run posted directly, in addition to any running loop, so a new
            // slot shows results without waiting for a new fix.
            if (enabled) workerHandler.post(this::runSearch);
        }
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    /** Search radius in metres; also the corridor width around a track. */
    public void setSearchRadius(int radiusMeters) {
        this.searchRadius = clampRadius(radiusMeters);
        prefs.edit().putInt(prefKey("search_radius_m"), this.searchRadius).apply();
        resetAndRefresh();
    }

    /**
     * Fallback behaviour for empty slots. When on AND a slot's
     * bounded search (within {@link #searchRadius}) returns nothing,
     * the search is widened through {@link #EXTEND_RADII_M} around the user.
     * Defaults ON.
     */
    public boolean isExtendIfNone() {
        return extendIfNone;
    }

    public void setExtendIfNone(boolean enabled) {
        this.extendIfNone = enabled;
        prefs.edit().putBoolean(prefKey("extend_if_none"), enabled).apply();
        resetAndRefresh();
    }

    /** Re-reads the settings (e.g. after a profile switch) and re-runs the search. */
    public void reloadSettings() {
        loadSettings();
        resetState();
        if (enabled) {
            Handler handler = workerHandler;
            if (handler != null) {
                handler.post(this::runSearch);
            }
        }
    }

    /**
     * Loads the settings of the active profile. The retired "only_on_line" flag is migrated:
     * when it was on, the search radius is forced to 500 m.
     */
    public final void loadSettings() {
        // No stored "enabled" flag and no stored slot means first run: the default slots apply.
        Boolean en = hasPref("enabled") ? getBooleanPref("enabled", false) : null;
        String[] rawSlots = new String[4];
        for (int i = 0; i < 4; i++) {
            rawSlots[i] = hasPref("slot_" + i) ? getStringPref("slot_" + i, "") : null;
        }

        enabled = resolveEnabled(en, rawSlots);
        System.arraycopy(resolveSlots(en, rawSlots), 0, slots, 0, 4);

        searchRadius = clampRadius(getIntPref("search_radius_m", 500));
        extendIfNone = getBooleanPref("extend_if_none", true);

        // Migrate the retired "only_on_line" flag — profile-scoped like every other setting.
        // The default profile also used to read the legacy un-scoped flag, so adopt it there too.
        if (prefs.contains(prefKey("only_on_line")) ||
                (isDefaultProfile() && prefs.contains("only_on_line"))) {
            SharedPreferences.Editor ed = prefs.edit();
            // The migration writes the radius to the scoped key and deletes the old flag, so it
            // runs at most once per profile.
            if (getBooleanPref("only_on_line", false)) {
                searchRadius = 500;
                ed.putInt(prefKey("search_radius_m"), searchRadius);
            }
            ed.remove(prefKey("only_on_line"));
            if (isDefaultProfile()) ed.remove("only_on_line");
            ed.apply();
        }
    }

    public final void writeSettings(SharedPreferences.Editor ed) {
        ed.putBoolean(prefKey("enabled"), enabled);
        for (int i = 0; i < 4; i++) {
            String key = prefKey("slot_" + i);
            String slot = slots[i];
            // Cleared slots are written as "" rather than removed. The keys stay present, so
            // hasPref sees them and loadSettings does not bring back the default slots.
            if (slot == null) {
                slot = "";
            }
            ed.putString(key, slot);
        }
    }

    /** Preference key scoped to the active profile. */
    public final String prefKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    public final boolean hasPref(String key) {
        // && binds tighter than ||. The legacy un-scoped key counts only in the default profile.
        return prefs.contains(prefKey(key)) || isDefaultProfile() && prefs.contains(key);
    }

    // The getters below read the profile-scoped key, falling back to the legacy
    // un-scoped key in the default profile.
    public final boolean getBooleanPref(String key, boolean def) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getBoolean(scoped, def);
        }
        if (isDefaultProfile()) {
            return prefs.getBoolean(key, def);
        }
        return def;
    }

    public final int getIntPref(String key, int def) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getInt(scoped, def);
        }
        if (isDefaultProfile()) {
            return prefs.getInt(key, def);
        }
        return def;
    }

    public final String getStringPref(String key, String def) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getString(scoped, def);
        }
        if (isDefaultProfile()) {
            return prefs.getString(key, def);
        }
        return def;
    }

    /**
     * Reset search state and re-run. Used by setters that change a knob
     * which influences the result set (radius, extend)
     * but not the per-slot category. Without this, a "radius 500 → 3000"
     * change wouldn't actually produce any new results because
     * {@link #needsNewSearch} short-circuits when the location hasn't
     * moved enough.
     */
    public final void resetAndRefresh() {
        resetState();
        if (workerHandler != null) {
            // The corridor width feeds the dry marks, so a radius or extend change invalidates
            // them just as a new file set does.
            workerHandler.post(dryMarks::clear); // corridor changed — re-scan the line
            // Forget the cache again on the worker, after any search already running there.
            workerHandler.post(this::resetState);
            if (enabled) workerHandler.post(this::runSearch);
        }
    }

    /** Forgets the cached search so the next run does a full search. */
    public final void resetState() {
        resultsBySlot = new HashMap<>();
        lastMode = null;
        lastSearchLocation = null;
        lastSearchTime = 0L;
    }

    // =========================================================================
    // Search orchestration
    // =========================================================================

    public final void scheduleSearch() {
        if (!enabled || searchScheduled) return;
        if (workerHandler == null) return;
        searchScheduled = true;
        workerHandler.post(searchTask);
    }

    public final void runSearch() {
        Location loc = lastLocation;
        if (loc == null || !enabled) return;

        // Collect active slot categories (null = empty, skip)
        List<String> activeSlots = new ArrayList<>();
        for (String s : slots) {
            if (s != null && !s.isEmpty()) activeSlots.add(s);
        }
        if (activeSlots.isEmpty()) {
            resetState();
            List<PoiResult> empty = Collections.emptyList();
            List<SlotGroup> noGroups = Collections.emptyList();
            notifyListener(noGroups, empty, SearchMode.AROUND_USER);
            return;
        }

        // Determine search mode
        GpxProgressTracker provider = trackProvider;
        // Only 20 km of points are fetched here, because they are needed just to choose the mode.
        // fullSearch fetches the whole remaining track.
        List<double[]> alongTrack = provider != null
                ? provider.getPointsAhead(20000, 500) : null;
        SearchMode mode = chooseMode(loc, alongTrack, lastMode);

        // Smart cache: skip re-search if nothing meaningfully changed
        long now = System.currentTimeMillis();
        // The cache is used only when the mode is unchanged, every active slot has an entry, and
        // needsNewSearch sees no reason to search again.
        if (!resultsBySlot.isEmpty() && lastMode == mode && lastSearchLocation != null
                && !hasMissingSlot(activeSlots)
                && !needsNewSearch(mode, loc, now, activeSlots)) {
            updateFromCache(loc, mode, activeSlots);
            return;
        }

        fullSearch(loc, mode, activeSlots, now);
    }

    public final void fullSearch(Location loc, SearchMode mode, List<String> activeSlots, long now) {
        searchCounter = 0; // reset counter so the next cache update runs
        log("fullSearch mode=" + mode + " slots=" + activeSlots
                + " radius=" + searchRadius + " extend=" + extendIfNone
                + " @" + loc.getLatitude() + "," + loc.getLongitude());
        GpxProgressTracker provider = trackProvider;
        List<double[]> trackPoints = mode == SearchMode.ALONG_TRACK && provider != null
                ? provider.getPointsAhead(Double.MAX_VALUE, 500) : null;

        // POI database files are opened and closed on this worker thread only.
        List<PoiPersistenceManager> dataSources = loadPoiFiles();
        try {

        Map<String, List<Candidate>> newBySlot = new HashMap<>();
        List<SlotGroup> groups = new ArrayList<>();
        List<PoiResult> all = new ArrayList<>();

        for (String slot : activeSlots) {
            // Slots are searched only when they have an entry here. A name added to
            // getSlotCategories needs a matching entry in this map.
            List<String> searchTerms = CATEGORY_SUBTYPES.get(slot);
            if (searchTerms == null || searchTerms.isEmpty()) continue;
            List<Candidate> slotCandidates = searchSlot(slot, searchTerms, trackPoints, loc, dataSources, mode);
            // Map each hit onto the track so it can be placed by position along the line.
            GpxProgressTracker tp = trackProvider;
            if (tp != null) {
                for (Candidate c : slotCandidates) {
                    // Extended hits are mapped too, so every result carries a track position
                    // whenever a track is set.
                    double[] snap = GpxProgressTracker.projectOntoLine(tp.getActiveTrackLine(), c.lat, c.lon);
                    c.trackOffset = snap != null ? snap[1] : -1;
                }
            }
            // An empty result list is still stored, so the slot counts as searched. It is not
            // reported as missing, and cache refreshes skip it until the next full search.
            newBySlot.put(slot, slotCandidates);
            List<PoiResult> slotResults = new ArrayList<>(slotCandidates.size());
            for (Candidate c : slotCandidates) {
                slotResults.add(new PoiResult(slot, c.name, c.lat, c.lon, c.distance, c.phone, c.website, c.address, c.tags, c.trackOffset));
            }
            log("result " + slot + ": raw=" + slotCandidates.size() + " afterFilter=" + slotResults.size()
                    + (slotResults.isEmpty() ? " (EMPTY SLOT)"
                       : " first='" + slotResults.get(0).name + "' " + Math.round(slotResults.get(0).distance) + "m line=" + Math.round(slotResults.get(0).lineDistance) + "m"));
            all.addAll(slotResults);
            SlotGroup group = buildSlotGroup(slot, slotResults);
            if (group != null) groups.add(group);
        }

        resultsBySlot = newBySlot;
        lastMode = mode;
        lastSearchLocation = loc;
        // A fix without a bearing stores 0, which later bearing changes are measured against.
        lastBearing = loc.hasBearing() ? loc.getBearing() : 0;
        lastSearchTime = now;
        results = all;

        notifyListener(groups, all, mode);

        } finally {
            // Every source from loadPoiFiles is closed on the worker thread when the search ends.
            // fileSignatures and dryMarks are likewise only touched on that thread.
            closeAll(dataSources); // always released on this thread
        }
    }

    public final void updateFromCache(Location loc, SearchMode mode, List<String> activeSlots) {
        // Refresh from the cache only on every second call; the other calls do nothing.
        if ((searchCounter++ & 1) == 1) {
            return; // skip this update
        }

        LatLong currentPos = new LatLong(loc.getLatitude(), loc.getLongitude());

        // Straight-line distance moved since the last full search.
        double deltaMoved = lastSearchLocation != null ? lastSearchLocation.distanceTo(loc) : 0;

        // Recompute distances from cached positions.
        List<PoiResult> all = new ArrayList<>();
        List<SlotGroup> groups = new ArrayList<>();

        for (String slot : activeSlots) {
            List<Candidate> cached = resultsBySlot.get(slot);
            if (cached == null || cached.isEmpty()) continue;

            List<Candidate> updated = new ArrayList<>(cached.size());
            for (Candidate c : cached) {
                Candidate u = new Candidate();
                u.name = c.name; u.lat = c.lat; u.lon = c.lon;
                u.phone = c.phone; u.website = c.website; u.address = c.address; u.tags = c.tags;
                u.trackOffset = c.trackOffset; u.lineDistance = c.lineDistance;
                u.fromExtendedSearch = c.fromExtendedSearch;
                if (mode == SearchMode.ALONG_TRACK) {
                    // Shrink the cached distance by the distance moved, but not below 0.
                    u.distance = Math.max(0, c.distance - deltaMoved);
                } else {
                    // Distance from current position to cached POI
                    LatLong poiPos = new LatLong(c.lat, c.lon);
                    u.distance = currentPos.sphericalDistance(poiPos);
                }
                updated.add(u);
            }

            // Re-sort by updated distance
            Collections.sort(updated, new Comparator<Candidate>() {
                @Override public int compare(Candidate a, Candidate b) {
                    return Double.compare(a.distance, b.distance);
                }
            });

            // Rebuild slot results + group with updated distances
            List<PoiResult> slotResults = new ArrayList<>();
            for (Candidate c : updated) {
                slotResults.add(new PoiResult(slot, c.name, c.lat, c.lon, c.distance, c.phone, c.website, c.address, c.tags, c.trackOffset));
            }
            all.addAll(slotResults);
            SlotGroup group = buildSlotGroup(slot, slotResults);
            if (group != null) groups.add(group);
        }

        results = all;
        notifyListener(groups, all, mode);
    }

    public final void notifyListener(List<SlotGroup> groups, List<PoiResult> allRaw, SearchMode mode) {
        if (listener == null) return;
        final List<SlotGroup> fg = groups;
        final List<PoiResult> fr = allRaw;
        final SearchMode fm = mode;
        // The listener is read again on the main thread, so a listener cleared by shutdown before
        // delivery receives nothing. Each call passes freshly built lists.
        mainHandler.post(() -> {
            ResultListener l = listener;
            if (l != null) l.onResults(fg, fr, fm);
        });
    }

    /** First result of a slot plus the next one lying at least 300 m further away. */
    public final SlotGroup buildSlotGroup(String slot, List<PoiResult> slotResults) {
        if (slotResults.isEmpty()) {
            return null;
        }
        PoiResult first = slotResults.get(0);
        PoiResult next = null;
        for (int i = 1; i < slotResults.size(); i++) {
            PoiResult candidate = slotResults.get(i);
            // Relies on slotResults being sorted by ascending distance. With a first result at
            // 1200 m and later ones at 1350 m and 1600 m, next is the one at 1600 m.
            if (candidate.distance - first.distance >= 300.0) {
                next = candidate;
                break;
            }
        }
        return new SlotGroup(slot, first, next);
    }

    /** True when an active slot has no cached results yet. */
    public final boolean hasMissingSlot(List<String> activeSlots) {
        for (String slot : activeSlots) {
            if (!resultsBySlot.containsKey(slot)) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // Search modes
    // =========================================================================

    /**
     * Choose the search mode from current state.
     *
     * ALONG_TRACK whenever there are track points ahead.
     *
     * Speed-hysteresis for AROUND_USER vs AHEAD_OF_BEARING on bearing-only fixes:
     *   - Currently in AHEAD_OF_BEARING → exit only when speed < 1.5 m/s (~5.4 km/h)
     *   - Otherwise → enter only when speed > 2.5 m/s (~9 km/h)
     */
    public final SearchMode chooseMode(Location loc, List<double[]> trackPoints, SearchMode prevMode) {
        // A track with points ahead always wins, whatever the speed. A missing speed counts as 0.
        if (trackPoints != null && !trackPoints.isEmpty()) return SearchMode.ALONG_TRACK;
        if (!loc.hasBearing()) return SearchMode.AROUND_USER;
        float speed = loc.hasSpeed() ? loc.getSpeed() : 0f;
        // Between 1.5 and 2.5 m/s the previous mode is kept, so small speed changes do not make
        // the mode flip back and forth.
        if (prevMode == SearchMode.AHEAD_OF_BEARING) {
            return speed < 1.5f ? SearchMode.AROUND_USER : SearchMode.AHEAD_OF_BEARING;
        }
        return speed > 2.5f ? SearchMode.AHEAD_OF_BEARING : SearchMode.AROUND_USER;
    }

    /** Determines if a new search is worth doing based on how much things changed. */
    public final boolean needsNewSearch(SearchMode newMode, Location newLoc, long now, List<String> activeSlots) {
        if (resultsBySlot.isEmpty()) return true;
        if (lastSearchLocation == null) return true;
        if (lastMode != newMode) return true;
        // A full search is forced after 60 s. Beyond that, the movement thresholds are 500 m along
        // a track, 500 m or a heading change above 45 degrees when searching ahead, and 1000 m
        // around the user.
        if (now - lastSearchTime > 60_000) return true;

        double moved = lastSearchLocation.distanceTo(newLoc);
        switch (newMode) {
            case ALONG_TRACK:
                // Re-search when moved > 500m
                return moved > 500;
            case AHEAD_OF_BEARING:
                if (moved > 500) return true;
                if (newLoc.hasBearing()) {
                    double bearingDelta = Math.abs(normalizeAngle(newLoc.getBearing() - lastBearing));
                    if (bearingDelta > 45) return true;
                }
                return false;
            default:
                return moved > 1000;
        }
    }

    /** Records that a slot has nothing on a line from {@code distance} onward in
     *  {@code direction}. Only matches tracks on the same line. */
    public static final class DryMark {
        public final Object target;      // identity of the line
        public final double distance;    // cumulative metres along the line where the mark starts
        public final int direction;      // +1 ahead, -1 reversed
        public DryMark(Object target, double distance, int direction) {
            this.target = target; this.distance = distance; this.direction = direction;
        }
        public boolean matchesTrack(TrackLine track) {
            int td = track.direction < 0 ? -1 : 1;
            // Matches only the same points list object (identity, not equal content) in the same
            // direction, and only at or past the mark. A forward mark at 12000 m matches at 15000
            // m but not at 11000 m. A reversed mark at 12000 m matches at 9000 m, because (9000 -
            // 12000) * -1 >= 0.
            return target == track.points && direction == td && (track.position - distance) * direction >= 0;
        }
    }

    public final boolean isKnownDry(String slot, TrackLine track) {
        if (track == null) return false;
        DryMark m = dryMarks.get(slot);
        return m != null && m.matchesTrack(track);
    }

    // The default profile also falls back to the legacy un-scoped preference keys.
    public final boolean isDefaultProfile() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    // =========================================================================
    // Core search — along-track probing, bearing, or around the user
    // =========================================================================

    public final List<Candidate> searchSlot(String slot, List<String> categoryTerms, List<double[]> trackPoints,
                                        Location loc, List<PoiPersistenceManager> dbManagers,
                                        SearchMode mode) {
        LatLong origin = new LatLong(loc.getLatitude(), loc.getLongitude());
        List<Candidate> found = new ArrayList<>();

        if (mode == SearchMode.ALONG_TRACK && trackPoints != null) {
            GpxProgressTracker tp = trackProvider;
            TrackLine track = tp != null ? tp.getActiveTrackLine() : null;
            boolean knownDry = isKnownDry(slot, track);
            // The corridor is the search radius. Each probe queries a wider circle, and probes
            // are spaced at about two thirds of that circle's radius so neighbouring probes overlap.
            double corridor = corridorWidth();
            int qRadius = (int) Math.max(3000, corridor * 1.2);
            // The probe step is counted in track points, which are 500 m apart, and is never less
            // than 4 points (2 km). With a 500 m corridor, qRadius is 3000, step is round(3000 *
            // 0.67 / 500) = 4 points (2 km) and probeLimit is 10. With a 10 km corridor, qRadius
            // is 12000, step is 16 points (8 km) and probeLimit is 40.
            int step = Math.max(4, (int) Math.round(qRadius * 0.67 / 500.0));
            // Per-probe result cap, between 10 and 40.
            int probeLimit = Math.min(40, Math.max(10, step * 10 / 4));
            log("scan " + slot + ": trackPts=" + trackPoints.size() + " (" + Math.round(trackPoints.size() * 500.0 / 1000.0) + "km)"
                    + " snap=" + (track != null) + " knownDry=" + knownDry
                    + " managers=" + dbManagers.size() + " corridor=" + Math.round(corridor) + "m qRadius=" + qRadius
                    + "m step=" + Math.round(step * 500.0) + "m limit=" + probeLimit + " extend=" + extendIfNone);

            // Probe the track points ahead. Beyond 20 km keep going only while nothing was
            // found and the slot isn't known to be dry.
            for (int i = 0; i < trackPoints.size()
                    && (i * 500.0 <= 20000.0 || !knownDry && found.isEmpty()); i += step) {
                double[] p = trackPoints.get(i);
                LatLong probePos = new LatLong(p[0], p[1]);
                // The probe point is passed both as the query centre and as the distance
                // reference. That distance is replaced below by the snapped along-track value.
                List<Candidate> probePois = queryPois(categoryTerms, probePos, qRadius, probeLimit, probePos, dbManagers, slot);
                for (Candidate c : probePois) {
                    double[] snap = GpxProgressTracker.projectOntoLine(track, c.lat, c.lon);
                    if (snap == null) continue; // does not project onto the track
                    double perp = snap[0];
                    double ah = GpxProgressTracker.relativeDistance(track, snap[1]);
                    // A hit is kept only if it lies within the corridor sideways and no more than
                    // 50 m behind the current point along the line. Its distance is the distance
                    // ahead plus the sideways offset: 1200 m ahead and 300 m off the line gives
                    // 1500 m.
                    if (perp > corridor || ah < -50) {
                        // Only log off-corridor rejects within 4× the corridor.
                        if (perp <= corridor * 4) {
                            log(slot + " REJECT '" + c.name + "' perp=" + Math.round(perp) + "m ahead="
                                    + Math.round(ah) + "m @" + c.lat + "," + c.lon);
                        }
                        continue;
                    }
                    c.distance = Math.max(0, ah) + perp;
                    c.lineDistance = Math.max(0, ah);
                    log(slot + " ACCEPT '" + c.name + "' perp=" + Math.round(perp) + "m ahead="
                            + Math.round(ah) + "m @" + c.lat + "," + c.lon);
                    found.add(c);
                }
            }
            // The scan found NOTHING → mark the line dry from here so later fixes skip re-scanning it.
            if (found.isEmpty() && !knownDry && track != null && !dbManagers.isEmpty()) {
                dryMarks.put(slot, new DryMark(track.points, track.position, track.direction < 0 ? -1 : 1));
                log(slot + " DRY-MARK whole remaining line empty (cum=" + Math.round(track.position) + "m)");
            }
        } else if (mode == SearchMode.AHEAD_OF_BEARING && loc.hasBearing()) {
            float bearing = loc.getBearing();
            List<Candidate> candidates = queryPois(categoryTerms, origin, searchRadius, 20, origin, dbManagers, slot);
            for (Candidate c : candidates) {
                double poiBearing = bearingBetween(loc.getLatitude(), loc.getLongitude(),
                        c.lat, c.lon);
                double delta = Math.abs(normalizeAngle(poiBearing - bearing));
                if (delta <= 45) found.add(c);
            }
            // If nothing lies within the 45 degree cone, the nearest hit of any direction is kept.
            // queryPois returns its list sorted by distance, so get(0) is the nearest.
            if (found.isEmpty() && !candidates.isEmpty()) found.add(candidates.get(0));
        } else {
            // This branch also handles ALONG_TRACK with no track points, and AHEAD_OF_BEARING when
            // the fix has no bearing.
            List<Candidate> candidates = queryPois(categoryTerms, origin, searchRadius, 10, origin, dbManagers, slot);
            found.addAll(candidates);
        }

        // Widen search only if BOTH happen: slot is empty AND user enabled
        // extend_if_none. Walk the EXTEND_RADII_M ladder and stop at the
        // first ring that yields anything — keeps POIs proportional to
        // available data instead of always pinning the 100 km cap.
        if (found.isEmpty() && extendIfNone && !dbManagers.isEmpty()) {
            for (int r : EXTEND_RADII_M) {
                if (r <= searchRadius) continue;
                List<Candidate> ext = queryPois(categoryTerms, origin, r, 10, origin, dbManagers, slot);
                if (!ext.isEmpty()) {
                    // Mark candidates that came from the extended search.
                    for (Candidate c : ext) c.fromExtendedSearch = true;
                    found.addAll(ext);
                    log(slot + " EXTEND fired at " + (r / 1000) + "km: " + ext.size() + " hits");
                    break;
                }
            }
        }

        // Deduplicate by name + position
        Map<String, Candidate> deduped = new LinkedHashMap<>();
        for (Candidate c : found) {
            // Coordinates are rounded to 1e-4 degrees, roughly 11 m of latitude. This lets the
            // same POI returned by overlapping probes or by two databases collapse into one entry,
            // keeping the copy with the smaller distance.
            String key = c.name + "|" + Math.round(c.lat * 1e4) + "|" + Math.round(c.lon * 1e4);
            Candidate existing = deduped.get(key);
            if (existing == null || c.distance < existing.distance) {
                deduped.put(key, c);
            }
        }

        List<Candidate> ranked = new ArrayList<>(deduped.values());

        // Along the track, spread the picks over the route instead of taking the nearest ones.
        if (mode == SearchMode.ALONG_TRACK) {
            return selectSpread(ranked, 10);
        }
        Collections.sort(ranked, (a, b) -> Double.compare(a.distance, b.distance));
        return ranked.size() > 10 ? new ArrayList<>(ranked.subList(0, 10)) : ranked;
    }

    /** Adds saved places of the slot's category near {@code origin} that no candidate
     *  already in {@code into} covers. */
    public final void addPlaces(List<Candidate> into, String fallbackName,
                           LatLong origin, int radiusM, LatLong ref) {
        List<SurveyRecord> mines = MyPlacesManager.getInstance(context).getMinePlaces();
        if (mines.isEmpty() || fallbackName == null) return;

        for (SurveyRecord rec :
                PlaceMatcher.findNearbyByCategory(mines, fallbackName, origin.latitude, origin.longitude, radiusM)) {
            double placeRadius = PlaceMatcher.getSearchRadius(rec);
            boolean closeOsm = false;
            // A saved place is suppressed when any remaining candidate lies within that place's
            // own search radius. Added places carry no phone, website or address.
            for (Candidate c : into) {
                if (PlaceMatcher.distanceMeters(c.lat, c.lon, rec.latitude, rec.longitude) <= placeRadius) {
                    closeOsm = true;
                    break;
                }
            }
            if (closeOsm) continue;

            Candidate c = new Candidate();
            c.name = PlaceMatcher.getNameOrDefault(rec, PoiFilterForm.categoryLabel(context, rec.category));
            c.lat = rec.latitude;
            c.lon = rec.longitude;
            c.distance = ref.sphericalDistance(new LatLong(rec.latitude, rec.longitude));
            c.tags = PoiCategories.parseTagText(rec.tagText);
            into.add(c);
        }
    }

    /**
     * Pick up to `target` POIs from a pool, distributing them across the
     * route as much as possible. Avoids the failure mode where 10 fuel
     * stations all cluster at one urban stretch and the far end of the
     * corridor goes dark.
     *
     * Algorithm — bucket candidates into 2 km zones by their distance along the
     * track, keep the nearest one per zone in zone order, then backfill with
     * the nearest remaining candidates.
     *
     * If the pool already fits, returns it untouched in distance order.
     */
    public static List<Candidate> selectSpread(List<Candidate> pool, int target) {
        // A pool that fits is sorted in place and returned as the same list object.
        if (pool.size() <= target) {
            // Sort by distance so the panel reads near→far.
            Collections.sort(pool, (a, b) -> Double.compare(a.distance, b.distance));
            return pool;
        }
        // 2 km zones along the track
        final double ZONE_M = 2000.0;
        TreeMap<Long, Candidate> zones = new TreeMap<>();
        for (Candidate c : pool) {
            double order = c.lineDistance;
            if (order < 0) continue; // not placed on the track
            // Candidates are grouped into buckets by lineDistance divided by 2000 m: 4100 m falls
            // in bucket 2. Candidates with a negative lineDistance get no bucket, but they can
            // still be picked in the backfill. The TreeMap walks buckets in ascending order, so
            // when there are more zones than the target, the nearer stretches of the line win.
            long bucket = (long) (order / ZONE_M);
            Candidate existing = zones.get(bucket);
            if (existing == null || c.distance < existing.distance) {
                zones.put(bucket, c);
            }
        }
        List<Candidate> picks = new ArrayList<>(target);
        // The picked set uses identity, so two distinct candidates with equal fields are never
        // mistaken for each other.
        Set<Candidate> picked = Collections.newSetFromMap(new IdentityHashMap<Candidate, Boolean>());
        for (Candidate z : zones.values()) {
            if (picks.size() >= target) break;
            picks.add(z);
            picked.add(z);
        }
        // Backfill from the pool when fewer zones than `target` exist
        // — picks the closest unused candidates.
        if (picks.size() < target) {
            List<Candidate> leftover = new ArrayList<>();
            for (Candidate c : pool) if (!picked.contains(c)) leftover.add(c);
            Collections.sort(leftover, (a, b) -> Double.compare(a.distance, b.distance));
            for (Candidate c : leftover) {
                if (picks.size() >= target) break;
                picks.add(c);
            }
        }
        // Final display order: nearest first so the panel reads top→bottom.
        Collections.sort(picks, (a, b) -> Double.compare(a.distance, b.distance));
        return picks;
    }

    public static class Candidate {
        public String name;
        public double lat, lon;
        public double distance;     // metres; recomputed on cache refreshes
        public String phone;        // null if not available
        public String website;      // null if not available
        public String address;      // null if not available
        public Map<String, String> tags; // selected OSM tags of this POI
        public double trackOffset = -1;  // position on the track; negative when no track
        public double lineDistance = -1; // metres ahead along the track; negative when not set
        /** True when this candidate came from the extended search. */
        public boolean fromExtendedSearch = false;
    }

    /**
     * Query the POI databases for matching POIs around {@code o}.
     * Returns a list of {@link Candidate} sorted by distance from {@code ref},
     * capped at {@code maxResults}.
     *
     * @param categoryTerms categories whose ALTERNATIVES cover the slot. Each
     *                     database is restricted to the terms it actually has
     *                     and skipped when it has none of them.
     */
    public final List<Candidate> queryPois(List<String> categoryTerms, LatLong o,
                                       int searchRadius, int maxResults, LatLong ref,
                                       List<PoiPersistenceManager> dbManagers,
                                       String fallbackName) {
        List<Candidate> found = new ArrayList<>();
        for (PoiPersistenceManager odb : dbManagers) {
            try {
                BoundingBox bbox = odb.getPoiFileInfo().bounds;
                // A database whose bounding box does not contain the query centre is not queried
                // at all.
                if (bbox != null && !bbox.contains(o)) continue;

                // Restrict to terms this database actually has, and skip it when it has none.
                ExactMatchPoiCategoryFilter restriction = null;
                if (categoryTerms != null && !categoryTerms.isEmpty()) {
                    PoiCategoryManager ix = odb.getCategoryManager();
                    restriction = new ExactMatchPoiCategoryFilter();
                    int matches = 0;
                    for (String term : categoryTerms) {
                        try {
                            PoiCategory match = ix.getPoiCategoryByTitle(term);
                            if (match != null) { restriction.addCategory(match); matches++; }
                        } catch (Exception ignored) {
                            // a failed lookup just skips this term
                        }
                    }
                    // The restriction filter is never passed empty. A database that has none of
                    // the terms is skipped, so it never runs an unrestricted query. A null or
                    // empty term list leaves the restriction null, which means no category limit.
                    if (matches == 0) {
                        log("skip '" + new java.io.File(odb.getPoiFile()).getName() + "': none of "
                                + categoryTerms + " in its category tree");
                        continue;
                    }
                }

                Collection<PointOfInterest> result = odb.findNearPosition(o, searchRadius, restriction,
                        null, ref, maxResults, true);
                if (result == null) continue;
                for (PointOfInterest entry : result) {
                    Set<Tag> tags = entry.getTags();
                    String name = entry.getName();
                    if (name == null || name.isEmpty()) name = entry.getName("en");
                    // A name made only of two or more capitals, a hyphen and digits, such as
                    // "AB-123", is treated as no name. The entry then falls back to its brand, its
                    // operator, and finally the slot name.
                    if (name != null && name.matches("^[A-Z]{2,}-\\d+$")) name = null;
                    if (name == null || name.isEmpty()) {
                        if (tags != null) {
                            String brand = null, operator = null;
                            for (Tag p : tags) {
                                if (p.key == null || p.value == null || p.value.isEmpty()) continue;
                                if ("brand".equals(p.key)) brand = p.value;
                                else if ("operator".equals(p.key)) operator = p.value;
                            }
                            name = brand != null ? brand : operator;
                        }
                    }
                    // Because the slot name is the last fallback, an entry is dropped for lacking
                    // a name only when fallbackName is null.
                    if ((name == null || name.isEmpty()) && fallbackName != null) {
                        name = fallbackName;
                    }
                    if (name != null && !name.isEmpty()) {
                        Candidate c = new Candidate();
                        c.name = name;
                        c.lat = entry.getLatitude();
                        c.lon = entry.getLongitude();
                        // The distance is measured from ref, which may differ from the query
                        // centre o.
                        c.distance = ref.sphericalDistance(new LatLong(c.lat, c.lon));
                        // Extract phone, website, address from OSM tags
                        if (tags != null) {
                            String street = null, housenumber = null;
                            Map<String, String> selectedTags = null;
                            for (Tag p : tags) {
                                if (p.key == null || p.value == null) continue;
                                switch (p.key) {
                                    case "phone": c.phone = p.value; break;
                                    case "contact:phone": c.phone = p.value; break;
                                    case "website": c.website = p.value; break;
                                    case "contact:website": c.website = p.value; break;
                                    case "url": c.website = p.value; break;
                                    case "brand:website": c.website = p.value; break;
                                    case "addr:street": street = p.value; break;
                                    case "addr:housenumber": housenumber = p.value; break;
                                    default:
                                        if (OSM_TAG_KEYS.contains(p.key)) {
                                            if (selectedTags == null) selectedTags = new HashMap<>();
                                            selectedTags.put(p.key, p.value);
                                        }
                                }
                            }
                            if (street != null && housenumber != null) {
                                c.address = street + " " + housenumber;
                            } else if (street != null) {
                                c.address = street;
                            }
                            c.tags = selectedTags;
                        }
                        found.add(c);
                    }
                }
            } catch (Exception ex) {
                Log.e("AutoPoiManager", "Error querying POI database: " + ex.getMessage());
            }
        }
        // Drop candidates that a nearby entry of the places list matches.
        List<SurveyRecord> markers = MyPlacesManager.getInstance(context).getClosedPlaces();
        if (!markers.isEmpty()) {
            for (Iterator<Candidate> it = found.iterator(); it.hasNext(); ) {
                Candidate c = it.next();
                if (PlaceMatcher.hasNearbyLabel(markers, c.lat, c.lon, fallbackName, c.name)) it.remove();
            }
        }
        addPlaces(found, fallbackName, o, searchRadius, ref);
        Collections.sort(found, (a, b) -> Double.compare(a.distance, b.distance));
        // subList returns a view backed by found, not a copy.
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }

    /** Opens the usable POI files; damaged files are skipped until they change. */
    public final List<PoiPersistenceManager> loadPoiFiles() {
        List<PoiPersistenceManager> sources = new ArrayList<>();
        for (File file : poiFiles) {
            if (!file.exists()) {
                continue;
            }
            String path = file.getAbsolutePath();
            String signature = file.length() + ":" + file.lastModified();
            // A damaged file is skipped while its size and modification time are unchanged. Any
            // change to either brings it back for a fresh header check. Open failures are not
            // recorded, so those files are retried on every full search.
            if (signature.equals(fileSignatures.get(path))) {
                continue; // known damaged and unchanged
            }
            String problem = SqliteHeaderChecker.checkHeader(file);
            if (problem != null) {
                fileSignatures.put(path, signature);
                Log.e("AutoPoiManager", "Skipping damaged POI file " + file.getName() + ": " + problem);
                continue;
            }
            fileSignatures.remove(path);
            PoiPersistenceManager source;
            try {
                source = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                if (source.isValidDataBase()) {
                    sources.add(source);
                    continue;
                }
            } catch (Exception e) {
                Log.e("AutoPoiManager", "Error opening " + file.getName() + ": " + e.getMessage());
                continue;
            }
            // A source that opened but reported itself invalid is closed here and not returned.
            try {
                source.close();
            } catch (Exception ignored) {
            }
        }
        return sources;
    }

    public final void closeAll(List<PoiPersistenceManager> sources) {
        for (PoiPersistenceManager source : sources) {
            try {
                source.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Corridor width around the track in metres. */
    public final double corridorWidth() {
        return clampRadius(searchRadius);
    }

    // =========================================================================
    // Utilities
    // =========================================================================

    /** Diagnostic trace hook; currently a no-op. */
    public static void log(String msg) {
    }

    public static final Set<String> OSM_TAG_KEYS = new HashSet<>(Arrays.asList(
            "amenity", "shop", "tourism", "leisure", "historic", "cuisine",
            "opening_hours", "operator", "brand", "wheelchair", "internet_access",
            "addr:housenumber", "addr:city", "addr:postcode", "addr:country",
            "ele", "fee", "stars", "denomination", "religion"
    ));

    public static int clampRadius(int radiusMeters) {
        // The radius is clamped to 500 m to 10 km: 200 becomes 500 and 25000 becomes 10000.
        return Math.max(500, Math.min(10000, radiusMeters));
    }

    public static double normalizeAngle(double deg) {
        // Java's % keeps the sign of the dividend. The result lies in [-180, 180]: 350 becomes -10
        // and -350 becomes 10.
        double a = deg % 360.0;
        if (a > 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    /**
     * Initial great-circle bearing from point A to point B in degrees (0-360, 0=north).
     */
    public static double bearingBetween(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);
        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);
        double y = Math.sin(dLon) * Math.cos(rlat2);
        double x = Math.cos(rlat1) * Math.sin(rlat2)
                - Math.sin(rlat1) * Math.cos(rlat2) * Math.cos(dLon);
        // atan2 yields -180 to 180. Adding 360 and taking the remainder maps this to 0 to 360, so
        // -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** All slot names that can be picked, in display order. */
    public static List<String> getSlotCategories() {
        return Arrays.asList("Fuel", "Accommodation", "Restaurant", "Cafe & Bar", "Shop", "Moto Repair",
                "Car Repair", "Parking", "Rental & Wash", "EV Charging", "Bank & ATM", "WC & Water", "Camping",
                "Recreation", "Picnic Sites", "Nature", "Hospital", "Pharmacy", "Tourism", "Viewpoints", "Historic",
                "Transport", "Entertainment", "Government");
    }

    /** Icon resource for a slot name. */
    public static int getSlotIcon(String slot) {
        // A null or unknown slot name falls back to the tourism icon.
        if (slot == null) {
            return ResourceIds.ic_poi_tourism;
        }
        switch (slot) {
            case "Camping":
                return ResourceIds.ic_poi_camping;
            case "Nature":
                return ResourceIds.ic_poi_nature;
            case "Car Repair":
                return ResourceIds.ic_poi_car_repair;
            case "Government":
                return ResourceIds.ic_poi_government;
            case "Cafe & Bar":
                return ResourceIds.ic_poi_cafe_bar;
            case "Pharmacy":
                return ResourceIds.ic_poi_pharmacy;
            case "Historic":
                return ResourceIds.ic_poi_historic;
            case "Transport":
                return ResourceIds.ic_poi_transport;
            case "WC & Water":
                return ResourceIds.ic_poi_wc_water;
            case "Hospital":
                return ResourceIds.ic_poi_hospital;
            case "Picnic Sites":
                return ResourceIds.ic_poi_picnic;
            case "Rental & Wash":
                return ResourceIds.ic_poi_rental_wash;
            case "Fuel":
                return ResourceIds.ic_poi_fuel;
            case "Shop":
                return ResourceIds.ic_poi_shop;
            case "Accommodation":
                return ResourceIds.ic_poi_accommodation;
            case "Restaurant":
                return ResourceIds.ic_poi_restaurant;
            case "EV Charging":
                return ResourceIds.ic_poi_ev_charging;
            case "Moto Repair":
                return ResourceIds.ic_poi_moto_repair;
            case "Tourism":
                return ResourceIds.ic_poi_tourism;
            case "Bank & ATM":
                return ResourceIds.ic_poi_bank_atm;
            case "Recreation":
                return ResourceIds.ic_poi_recreation;
            case "Parking":
                return ResourceIds.ic_poi_parking;
            case "Viewpoints":
                return ResourceIds.ic_poi_viewpoints;
            case "Entertainment":
                return ResourceIds.ic_poi_entertainment;
            default:
                return ResourceIds.ic_poi_tourism;
        }
    }

    // =========================================================================
    // Results snapshot (for UI re-renders, e.g. theme change)
    // =========================================================================

    /** @return the last computed PoiResults, or empty list. */
    public List<PoiResult> getResults() {
        return results;
    }

    // =========================================================================
    // Settings resolution helpers
    // =========================================================================

    public static boolean resolveEnabled(Boolean enabledPref, String[] slots) {
        // With no stored enabled flag, the manager is enabled only on a first run, when no slot
        // key exists either. A stored slot without a flag leaves it disabled.
        return enabledPref != null ? enabledPref : isEmptySlots(null, slots);
    }

    public static String[] resolveSlots(Boolean enabledPref, String[] slots) {
        // Defaults replace the stored slots only on a first run. A stored flag with no slot keys
        // yields four empty slots.
        boolean setup = isEmptySlots(enabledPref, slots);
        String[] chosenSlots = new String[4];
        for (int e = 0; e < 4; e++) {
            String slot = setup
                    ? DEFAULT_SLOT_NAMES[e]
                    : (e < slots.length ? slots[e] : null);
            chosenSlots[e] = (slot == null || slot.isEmpty()) ? null : slot;
        }
        return chosenSlots;
    }

    public static boolean isEmptySlots(Boolean enabledPref, String[] slots) {
        if (enabledPref != null) return false;
        for (String s : slots) if (s != null) return false;
        return true;
    }
}

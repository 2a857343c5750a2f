/*
 * Keeps two filtered lists of the user's places, own recent edits and recently closed places, and
 * tells registered listeners when they change. reload takes a generation number, asks
 * ImproveMapController for tracks, runs both filters on one daemon worker thread, and posts the
 * result to the main thread, where it is published only if no later reload has begun. Both filters
 * can compare records more than a day old against .poi files from an optional supplier; records
 * settled that way are remembered by id in SharedPreferences, so later passes leave them out
 * without reopening files. The single instance reloads whenever the controller reports a map
 * change.
 */
package com.renvaren.dmdplayground.map.places;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.offline.SqliteHeaderChecker;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.SurveyRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;

/**
 * The single owner of the user's own places ("My Places"). A reload pulls the records, filters
 * them off the UI thread and then notifies {@link PlacesChangeListener}s so the layer only
 * draws; a generation counter drops stale results if a newer reload started meanwhile.
 */
public final class MyPlacesManager implements ImproveMapController.MapListener {

    /**
     * Results are published on the main thread, so listeners are called there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread: filter passes run one at a time in submit order, and the thread does not
     * keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "my-places");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * breaking the loop.
     */
    private final List<PlacesChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Guarded by this; each reload takes the next value, and its result is kept only if it still
     * equals the current one.
     */
    private int generation;
    /**
     * Replaced wholesale with unmodifiable lists on the main thread; volatile so readers on any
     * thread see the latest complete list.
     */
    private volatile List<SurveyRecord> minePlaces = Collections.emptyList();
    private volatile List<SurveyRecord> closedPlaces = Collections.emptyList();

    /**
     * Supplies the .poi files used to check whether places are already on the map.
     * Null = nothing wired = no such check. The owner that wires this must clear it
     * (see {@link #clearFileSupplier}). Volatile: read on the worker thread.
     */
    private volatile Supplier<List<File>> fileSupplier;

    private static volatile MyPlacesManager instance;

    public interface PlacesChangeListener {
        void onPlacesChanged();
    }

    private MyPlacesManager(Context appContext) {
        this.context = appContext;
        this.prefs = appContext.getSharedPreferences("improve_my_places", Context.MODE_PRIVATE);
        // Every later map change reloads through onMapChanged; the first reload starts right here.
        ImproveMapController.getInstance(appContext).addMapListener(this);
        reload();
    }

    /**
     * Double-checked lazy creation on the volatile field; the application context is kept, so the
     * caller's own context is not held.
     */
    public static MyPlacesManager getInstance(Context context) {
        MyPlacesManager local = instance;
        if (local == null) {
            synchronized (MyPlacesManager.class) {
                if (instance == null) {
                    instance = new MyPlacesManager(context.getApplicationContext());
                }
                local = instance;
            }
        }
        return local;
    }

    /** Wires the .poi file supplier and reloads. */
    public void setFileSupplier(Supplier<List<File>> supplier) {
        // Reloads at once so the catch-up checks run against the new files.
        fileSupplier = supplier;
        reload();
    }

    /** Clears the supplier only if it is the given one. */
    public synchronized void clearFileSupplier(Supplier<List<File>> supplier) {
        // Identity match: an owner that has since been replaced can't clear its successor's
        // supplier, and a null argument never clears.
        if (supplier != null && fileSupplier == supplier) {
            fileSupplier = null;
        }
    }

    public void addListener(PlacesChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlacesChangeListener listener) {
        listeners.remove(listener);
    }

    /** Filtered own places. */
    public List<SurveyRecord> getMinePlaces() {
        return minePlaces;
    }

    public List<SurveyRecord> getClosedPlaces() {
        return closedPlaces;
    }

    /** Reloads and filters the places; every listener is then notified. */
    public void reload() {
        final int gen;
        // Taken before the async load starts, so a reload begun later always holds a larger value.
        synchronized (this) {
            gen = ++generation;
        }
        final android.content.Context appContext = context;
        ImproveMapController.getInstance(appContext).loadTracks((trackList, err) -> {
            // A failed load publishes nothing and notifies no one; the previous lists stay.
            if (trackList == null) {
                return;
            }
            // Copied into a list owned by this pass before it crosses to the worker.
            List<SurveyRecord> tracks = new ArrayList<>((List<SurveyRecord>) trackList);
            // Filtering may open .poi files: keep it off the UI thread.
            worker.execute(() -> {
                long now = System.currentTimeMillis();
                List<SurveyRecord> filteredMine = filterMinePlaces(tracks, now);
                // The closed filter reads getAllTracks at run time instead of the loaded list.
                List<SurveyRecord> filteredClosed =
                        filterClosedPlaces(ImproveMapController.getInstance(context).getAllTracks(), now);
                mainHandler.post(() -> {
                    // Checked on the main thread just before publishing: if gen 3 arrives after
                    // another reload made generation 4, this result is dropped.
                    synchronized (this) {
                        if (gen != generation) {
                            return; // a newer reload started meanwhile; it owns the result
                        }
                    }
                    minePlaces = Collections.unmodifiableList(filteredMine);
                    closedPlaces = Collections.unmodifiableList(filteredClosed);
                    for (PlacesChangeListener listener : listeners) {
                        listener.onPlacesChanged();
                    }
                });
            });
        });
    }

    /** Recent own records, minus confirmed nodes that the .poi files already show. */
    private List<SurveyRecord> filterMinePlaces(List<SurveyRecord> trackList, long now) {
        // A copy, because the set SharedPreferences returns must not be changed in place; new ids
        // go here and are written back at the end.
        Set<String> carriedIds = new HashSet<>(prefs.getStringSet("carried_ids", Collections.emptySet()));
        List<SurveyRecord> visible = new ArrayList<>();
        List<SurveyRecord> caughtUp = new ArrayList<>();
        String server = ImproveMapController.getInstance(context).getServer().name();
        for (SurveyRecord track : trackList) {
            // A record is dropped when it is not a recent edit for the current server, or when it
            // is confirmed on OSM and its pointCount is already in carriedIds.
            if (!PlaceMatcher.isRecentEditFor(track, now, server) || (PlaceMatcher.isConfirmedOnOsm(track)
                    && carriedIds.contains(Long.toString(track.pointCount)))) {
                continue;
            }
            visible.add(track);
            // Confirmed nodes older than a day are checked against the .poi files.
            if (PlaceMatcher.isConfirmedOnOsm(track) && now - track.endTime > 86400000L) {
                caughtUp.add(track);
            }
        }
        boolean liveChecked = false;
        if (!caughtUp.isEmpty()) {
            // Read once into a local, since another thread can clear the volatile field mid-pass.
            var supplier = fileSupplier;
            List<File> poi = supplier == null ? null : supplier.get();
            if (poi != null && !poi.isEmpty()) {
                // The finally block below closes every opened source, even if a check throws.
                List<PoiPersistenceManager> sources = openPoiFiles(poi);
                try {
                    for (SurveyRecord record : caughtUp) {
                        if (isOnDmdMap(record, sources)) {
                            // Remembered so later passes drop the record at the first test without
                            // opening any file.
                            carriedIds.add(Long.toString(record.pointCount));
                            visible.remove(record);
                            liveChecked = true;
                            Log.i("MyPlaces", "Place node " + record.pointCount
                                    + " is on DMD's map now: off the mine layer");
                        }
                    }
                } finally {
                    for (PoiPersistenceManager source : sources) {
                        try {
                            source.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        // Preferences are written only when a new id was added.
        if (liveChecked) prefs.edit().putStringSet("carried_ids", carriedIds).apply();
        return visible;
    }

    /** True when one of the .poi sources has a matching place near the record. */
    public static boolean isOnDmdMap(SurveyRecord record, List<PoiPersistenceManager> fresh) {
        // Sources are tried in order and the first with a nearby candidate ends the search. A
        // source is skipped when it has no file info, its bounds don't contain the record, or
        // needsRetry rejects its date for this record; an exception inside one source's check is
        // logged and the next source tried.
        LatLong at = new LatLong(record.latitude, record.longitude);
        for (PoiPersistenceManager source : fresh) {
            try {
                PoiFileInfo features = source.getPoiFileInfo();
                if (features == null) continue;
                if (features.bounds != null && !features.bounds.contains(at)) continue;
                if (!PlaceMatcher.needsRetry(record, features.date)) continue;
                // At most 50 hits within PlaceMatcher's search radius for this record, rounded up
                // to a whole number.
                Collection<PointOfInterest> hits = source.findNearPosition(at, (int) Math.ceil(
                        PlaceMatcher.getSearchRadius(record)), null, null, at, 50, true);
                if (hits == null) continue;
                List<PlaceMatcher.Candidate> candidates = new ArrayList<>();
                for (PointOfInterest hit : hits) {
                    // Tags with a null key or value are left out of the candidate's map.
                    Map<String, String> tags = new HashMap<>();
                    Set<Tag> rawTags = hit.getTags();
                    if (rawTags != null) {
                        for (Tag tag : rawTags) {
                            if (tag.key != null && tag.value != null) {
                                tags.put(tag.key, tag.value);
                            }
                        }
                    }
                    candidates.add(new PlaceMatcher.Candidate(
                            hit.getLatitude(), hit.getLongitude(), hit.getCategory() != null ? hit.getCategory().getTitle() : null, tags));
                }
                if (PlaceMatcher.hasNearbyCandidate(record, candidates)) return true;
            } catch (Exception e) {
                Log.w("MyPlaces", "Catch-up check failed: " + e.getMessage());
            }
        }
        return false;
    }

    /** Recent closed places not cleared yet; those the .poi files no longer show get cleared. */
    private List<SurveyRecord> filterClosedPlaces(List<SurveyRecord> trackList, long now) {
        // Copied for the same reason as carriedIds; holds noteIds of closed places that were
        // cleared, and those are left out below.
        Set<String> undone = new HashSet<>(prefs.getStringSet("cleared_closed_ids", Collections.emptySet()));
        List<SurveyRecord> visible = new ArrayList<>();
        List<SurveyRecord> caughtUp = new ArrayList<>();
        for (SurveyRecord track : trackList) {
            // Shown when recently added and not yet cleared; pending-verification records that
            // ended over a day ago are also queued for the .poi check.
            if (PlaceMatcher.isRecentlyAdded(track, now) && !undone.contains(Long.toString(track.noteId))) {
                visible.add(track);
                if (PlaceMatcher.isPendingVerification(track) && now - track.endTime > 86400000L) caughtUp.add(track);
            }
        }
        boolean cleared = false;
        if (!caughtUp.isEmpty()) {
            var supplier = fileSupplier;
            List<File> poi = supplier == null ? null : supplier.get();
            if (poi != null && !poi.isEmpty()) {
                List<PoiPersistenceManager> sources = openPoiFiles(poi);
                try {
                    for (SurveyRecord record : caughtUp) {
                        if (isClosedOnDmdMap(record, sources)) {
                            // Closed places are keyed by noteId, while the own-edit filter keys by
                            // pointCount.
                            undone.add(Long.toString(record.noteId));
                            visible.remove(record);
                            Log.i("MyPlaces", "Closed place of answer " + record.noteId + " is off DMD's map now: no longer hidden");
                            cleared = true;
                        }
                    }
                } finally {
                    for (PoiPersistenceManager source : sources) {
                        try {
                            source.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        if (cleared) prefs.edit().putStringSet("cleared_closed_ids", undone).apply();
        return visible;
    }

    /**
     * True when a .poi source built more than a day after the record no longer has a matching
     * place near it: the closed-place counterpart of {@link #isOnDmdMap}.
     */
    public static boolean isClosedOnDmdMap(SurveyRecord record, List<PoiPersistenceManager> fresh) {
        // Position comes from PlaceMatcher's accessors, not straight from the record's fields as
        // in isOnDmdMap.
        LatLong at = new LatLong(PlaceMatcher.getLat(record), PlaceMatcher.getLon(record));
        for (PoiPersistenceManager source : fresh) {
            try {
                PoiFileInfo features = source.getPoiFileInfo();
                if (features == null) continue;
                if (features.bounds != null && !features.bounds.contains(at)) continue;
                // With that margin, a feed built before or just after the record ended can't count
                // as the place being gone; only a later feed's lack of a match clears it.
                if (features.date <= record.endTime + 86_400_000L) continue; // feed not newer than a day after the record
                // A fixed radius of 30 instead of the matcher's per-record radius, with at most 50
                // hits.
                Collection<PointOfInterest> hits = source.findNearPosition(at, (int) Math.ceil(30.0), null, null, at, 50, true);
                // toPlaceList turns a null hit list into an empty one, so hasNearbyMatch always
                // gets a list.
                if (!PlaceMatcher.hasNearbyMatch(record, toPlaceList(hits))) return true;
            } catch (Exception e) {
                Log.w("MyPlaces", "Closed catch-up check failed: " + e.getMessage());
            }
        }
        return false;
    }

    /** Converts raw query hits into matcher candidates. */
    private static List<PlaceMatcher.Candidate> toPlaceList(Collection<PointOfInterest> hits) {
        List<PlaceMatcher.Candidate> candidates = new ArrayList<>();
        if (hits != null) {
            for (PointOfInterest hit : hits) {
                Map<String, String> tags = new HashMap<>();
                Set<Tag> rawTags = hit.getTags();
                if (rawTags != null) {
                    for (Tag tag : rawTags) {
                        if (tag.key != null && tag.value != null) tags.put(tag.key, tag.value);
                    }
                }
                candidates.add(new PlaceMatcher.Candidate(hit.getLatitude(), hit.getLongitude(), hit.getCategory() != null ? hit.getCategory().getTitle() : null, tags));
            }
        }
        return candidates;
    }

    /** Opens the given .poi files; missing, failing-header or invalid files are skipped. */
    private static List<PoiPersistenceManager> openPoiFiles(List<File> files) {
        List<PoiPersistenceManager> opened = new ArrayList<>();
        for (File file : files) {
            // A file is skipped when it is null, absent, or the header check returns anything
            // non-null.
            if (file == null || !file.exists() || SqliteHeaderChecker.checkHeader(file) != null) continue;
            try {
                PoiPersistenceManager source = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                // Invalid databases are closed at once, so each returned manager is open and the
                // caller must close it.
                if (source.isValidDataBase()) opened.add(source);
                else source.close();
            } catch (Exception e) {
                Log.w("MyPlaces", "No .poi " + file.getName() + ": " + e.getMessage());
            }
        }
        return opened;
    }

    @Override
    public void onMapChanged() {
        // Any map change reloads both lists.
        reload();
    }
}

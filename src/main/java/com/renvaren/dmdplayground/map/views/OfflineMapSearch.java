package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.RouteGeometry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.ExactMatchPoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;

/**
 * Holds the search inputs shared by all queries: the two file lists and the reference location.
 * The setters replace whole values, so a search reads whatever lists and coordinates are current
 * when it reaches them.
 */
public class OfflineMapSearch {
    public final Context context;

    /**
     * Raw lists whose elements must be java.io.File; every search casts each element to File, and
     * in queryPoiFiles that cast sits outside the per-file try, so a non-File element ends the
     * whole search with an exception.
     */
    public volatile List poiFiles = new ArrayList();
    public volatile List geocodeFiles = new ArrayList();
    /**
     * Current position in degrees; hasLocation treats exactly 0.0 for both as unset, and distances
     * are then measured from 0,0.
     */
    public volatile double latitude;
    public volatile double longitude;

    public OfflineMapSearch(Context context) {
        this.context = context;
    }

    /**
     * A null argument becomes an empty list, so searches can iterate without null checks; a
     * non-null list is stored as given, not copied.
     */
    public void setPoiFiles(List files) {
        this.poiFiles = files != null ? files : new ArrayList();
    }

    /**
     * Same null rule as setPoiFiles; this list feeds findRegion and is the pool that
     * filterInstalledFiles narrows to a region.
     */
    public void setGeocodeFiles(List files) {
        this.geocodeFiles = files != null ? files : new ArrayList();
    }

    /**
     * Latitude and longitude are written as two separate volatile fields, one after the other.
     */
    public void setLocation(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }

    // =====================================================================
    // POI Search
    // =====================================================================

    public List searchPois(List categories, List tags, int radiusMeters, int limit) {
        // A null centre makes queryPoiFiles search around the current location and sort by plain
        // user distance, and only when hasLocation is true.
        return searchPoiFiles(categories, tags, radiusMeters, limit, null);
    }

    public List searchPoiFiles(List categories, List tags, int radiusMeters, int limit, LatLong searchCenter) {
        // Searches the configured poiFiles; a non-null searchCenter replaces the user location as
        // the query point and as the sort key.
        return queryPoiFiles(categories, tags, radiusMeters, limit, searchCenter, poiFiles);
    }

    public List queryPoiFiles(List categories, List tags, int radiusMeters, int limit,
                              LatLong searchCenter, List files) {
        // Results from all files go into one list; limit is passed to each file separately, so the
        // total can exceed limit before the final cap of 100.
        List<SearchResult> results = new ArrayList<>();
        // Built even without a location; each result's distance field is always measured from this
        // point, while only an explicit centre changes the query point.
        LatLong userLocation = new LatLong(latitude, longitude);
        LatLong center = searchCenter != null ? searchCenter : userLocation;

        // files must not be null: size() is called here before any check.
        Log.d("MapSearch", "queryPoiFiles: poiFiles=" + files.size() + " radius=" + radiusMeters + "m limit=" + limit);

        for (Object fileObj : files) {
            File file = (File) fileObj;
            if (!file.exists()) {
                Log.d("MapSearch", "  SKIP (not found): " + file.getName());
                continue;
            }

            // Declared outside the try so the finally block can close it; the continue statements
            // inside the try still run that finally, so every manager opened here is closed.
            PoiPersistenceManager dataSource = null;

            try {
                dataSource = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                if (!dataSource.isValidDataBase()) {
                    Log.w("MapSearch", "  INVALID DB: " + file.getName());
                    continue;
                }

                PoiFileInfo features = dataSource.getPoiFileInfo();

                // The file's bounds are widened by the radius before the containment test, so a
                // centre just outside the data area but within radiusMeters of it still queries
                // the file. Files that report no bounds are always queried.
                if (features.bounds != null && !features.bounds.extendMeters(radiusMeters).contains(center)) {
                    Log.d("MapSearch", "  OUT OF RANGE: " + file.getName());
                    continue;
                }

                Log.d("MapSearch", "  QUERYING: " + file.getName());

                PoiCategoryFilter categorySelector = null;
                // When categories were asked for but none exists in this file, buildCategoryFilter
                // returns null and the file is skipped, rather than searched without a category
                // filter.
                if (categories != null && !categories.isEmpty()) {
                    categorySelector = buildCategoryFilter(dataSource, categories);
                    if (categorySelector == null) {
                        Log.w("MapSearch", "  SKIP (no category matched): " + file.getName());
                        continue;
                    }
                }

                List tagFilter;
                // folded collects the normalized non-empty value of every requested tag; it is
                // handed to toPoiResult, which with two or more words requires each of them to
                // appear in the POI's text.
                List folded = new ArrayList();
                if (tags != null && !tags.isEmpty()) {
                    for (Object tagObj : tags) {
                        Tag param = (Tag) tagObj;
                        if (param != null && param.value != null && !param.value.isEmpty()) {
                            // tag values are compared in normalized form
                            folded.add(normalizeName(param.value));
                        }
                    }
                    // Only the first tag drives the database filter. A "*" key means a free-text
                    // search whose form depends on the file's rank (plain term or FTS prefix
                    // query); any other key is searched as that key with its value normalized.
                    Tag firstTag = (Tag) tags.get(0);
                    if (firstTag != null && "*".equals(firstTag.key)) {
                        // wildcard key: search the folded terms across all tags
                        int rank = getRank(features);
                        tagFilter = buildTagFilters(folded, rank);
                    } else {
                        tagFilter = new ArrayList();
                        if (firstTag != null && firstTag.value != null) {
                            firstTag = new Tag(firstTag.key, normalizeName(firstTag.value));
                        }
                        tagFilter.add(firstTag);
                    }
                } else {
                    // A null or empty tag list reaches findNearPosition unchanged, so no tag
                    // filtering is applied in the database.
                    tagFilter = tags;
                }

                // The centre serves both as the search origin and as the ordering reference, and
                // limit caps the hits returned from this one file.
                Collection indexHolders = dataSource.findNearPosition(center, radiusMeters,
                        categorySelector, tagFilter,
                        center, limit, true);

                Log.d("MapSearch", "    Results: " + (indexHolders != null ? indexHolders.size() : 0));

                if (indexHolders != null) {
                    for (Object holderObj : indexHolders) {
                        PointOfInterest holder = (PointOfInterest) holderObj;
                        // toPoiResult returns null for unnamed POIs, for names shaped like letter
                        // codes with a number, and for multi-word queries whose words are not all
                        // found; such hits are dropped.
                        SearchResult result = toPoiResult(holder, userLocation, folded);
                        if (result != null) {
                            // Only an explicit centre sets sortDistance here; the final sort below
                            // then orders by it instead of by distance from the user.
                            if (searchCenter != null) {
                                result.sortDistance = center.sphericalDistance(new LatLong(holder.getLatitude(), holder.getLongitude()));
                            }
                            results.add(result);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MapSearch", "  ERROR querying " + file.getName() + ": " + e.getMessage(), e);
            } finally {
                if (dataSource != null) {
                    try { dataSource.close(); } catch (Exception ignored) {}
                }
            }
        }

        // Without an explicit centre and without a location, results stay in file order and,
        // within a file, in the order the database returned them.
        if (searchCenter != null) {
            Collections.sort(results, (a, b) -> Double.compare(a.sortDistance, b.sortDistance));
        } else if (hasLocation()) {
            Collections.sort(results, (a, b) -> Double.compare(a.distance, b.distance));
        }

        Log.d("MapSearch", "Total results: " + results.size());
        // The cap of 100 is separate from limit; subList returns a view backed by results, not a
        // copy.
        return results.size() > 100 ? results.subList(0, 100) : results;
    }

    /**
     * Finds POIs near a route. All usable files are opened once and kept open while the route is
     * walked window by window; each hit is snapped to the route, de-duplicated and tagged with its
     * distance along the route. The walk stops on cancellation (returning an empty list) or once
     * limit hits lie within the part of the route covered so far. The result is sorted by
     * routeDistance and cut to limit.
     */
    public List searchAlongRoute(RouteGeometry.RouteProfile routeProfile,
                                 List categories, List tags, int searchPadding, int limit,
                                 BooleanSupplier cancellationGuard) {
        List<SearchResult> results = new ArrayList<>();
        LatLong userLocation = new LatLong(latitude, longitude);

        // query terms are compared in normalized form
        List normalizedTags = new ArrayList();
        if (tags != null) {
            for (Object t : tags) {
                // Here tags are plain strings, unlike queryPoiFiles, where they are Tag objects.
                normalizedTags.add(normalizeName((String) t));
            }
        }

        // Four parallel lists indexed by source: entry s in each belongs to the same open file.
        // They are appended together only after a file passes every check, which keeps the indices
        // aligned.
        List openSources = new ArrayList();
        List categorySelectors = new ArrayList();
        List sourceBounds = new ArrayList();       // null entry = always query
        List sourceTagFilters = new ArrayList();   // prebuilt tag filter per source

        try {
            for (Object fileObj : poiFiles) {
                File file = (File) fileObj;
                if (!file.exists()) continue;

                PoiPersistenceManager ds = null;
                try {
                    ds = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                    // A file that is rejected here is closed at once, because only files in
                    // openSources are closed by the outer finally.
                    if (!ds.isValidDataBase()) {
                        ds.close();
                        continue;
                    }

                    PoiCategoryFilter categorySelector = null;
                    if (categories != null && !categories.isEmpty()) {
                        categorySelector = buildCategoryFilter(ds, categories);
                        // Same rule as in queryPoiFiles: a category request that matches nothing
                        // in this file drops the file, and it is closed before moving on.
                        if (categorySelector == null) {
                            Log.w("MapSearch", "  SKIP (no category matched): " + file.getName());
                            ds.close();
                            continue;
                        }
                    }

                    PoiFileInfo features = ds.getPoiFileInfo();
                    // features may be null here, in which case the source gets null bounds and is
                    // queried for every window; getRank then treats the file as rank 3.
                    BoundingBox bounds = features != null ? features.bounds : null;

                    int rank = getRank(features);
                    // The tag filter is built once per source from the shared normalized terms;
                    // buildTagFilters returns null when no term is usable, and that null is passed
                    // on as "no tag filter".
                    List tagFilter = buildTagFilters(normalizedTags, rank);

                    openSources.add(ds);
                    categorySelectors.add(categorySelector);
                    sourceBounds.add(bounds);
                    sourceTagFilters.add(tagFilter);
                } catch (Exception e) {
                    Log.e("MapSearch", "  ERROR opening " + file.getName() + ": " + e.getMessage(), e);
                    if (ds != null) {
                        try { ds.close(); } catch (Exception ignored) {}
                    }
                }
            }

            // With no usable source there is nothing to query; the finally block still runs but
            // finds nothing to close.
            if (openSources.isEmpty()) {
                return results;
            }

            // seen holds name-and-cell keys so the same POI found in two files or two overlapping
            // windows is kept once.
            HashSet seen = new HashSet();
            double paddingMeters = searchPadding;
            double searchIntervalMeters = 10000.0;
            // searchPadding is used both to widen the windows and as the maximum snapping distance
            // below; the 10,000 m value is passed to buildBoundingBoxes as its interval. Windows
            // are then processed in the order returned.
            List boxes = RouteGeometry.buildBoundingBoxes(
                    routeProfile, paddingMeters, searchIntervalMeters);

            for (Object boxObj : boxes) {
                RouteGeometry.BoundingBox box = (RouteGeometry.BoundingBox) boxObj;
                // Cancellation is checked once per window, before any query; it returns a fresh
                // empty list, discarding partial results, and the finally block closes all
                // sources.
                if (cancellationGuard != null && cancellationGuard.getAsBoolean()) {
                    return new ArrayList();
                }

                // The window is clamped to latitudes between -85 and 85 and longitudes between
                // -180 and 180 before a mapsforge BoundingBox is built; for example a window whose
                // maxLat is 86.2 is queried up to 85.0.
                BoundingBox queryBox = new BoundingBox(
                        Math.max(-85.0, box.minLat), Math.max(-180.0, box.minLon),
                        Math.min(85.0, box.maxLat), Math.min(180.0, box.maxLon));
                LatLong queryCenter = queryBox.getCenterPoint();

                for (int s = 0; s < openSources.size(); s++) {
                    BoundingBox sb = (BoundingBox) sourceBounds.get(s);
                    // Sources whose known bounds do not overlap this window are skipped; a source
                    // with null bounds is always queried.
                    if (sb != null && !sb.intersects(queryBox)) continue;

                    Collection indexHolders;
                    try {
                        // Up to 300 hits are taken from each source per window, with the window
                        // centre as the ordering reference; an exception here only skips this
                        // source for this window.
                        indexHolders = ((PoiPersistenceManager) openSources.get(s)).findInRect(
                                queryBox,
                                (PoiCategoryFilter) categorySelectors.get(s),
                                (List) sourceTagFilters.get(s),
                                queryCenter,
                                300,
                                true);
                    } catch (Exception e) {
                        Log.e("MapSearch", "  ERROR querying window: " + e.getMessage(), e);
                        continue;
                    }
                    if (indexHolders == null) continue;
                    // A full batch of 300 is only logged; the hits that did come back are still
                    // used.
                    if (indexHolders.size() >= 300) {
                        Log.w("MapSearch", "  window at " + Math.round(box.startMeters) +
                                "m hit the query cap; farther hits in it may be missing");
                    }

                    for (Object holderObj : indexHolders) {
                        PointOfInterest holder = (PointOfInterest) holderObj;

                        // A null snap drops the hit; otherwise snap[0] is stored as routeOffset
                        // and snap[1] as both sortDistance and routeDistance.
                        double[] snap = RouteGeometry.snapToRoute(
                                routeProfile, holder.getLatitude(), holder.getLongitude(), paddingMeters);
                        if (snap == null) continue;

                        // The same normalized terms used for the database filter also drive
                        // toPoiResult's multi-word check.
                        SearchResult result = toPoiResult(holder, userLocation, normalizedTags);
                        if (result == null) continue;

                        // The key is the lower-cased name plus latitude and longitude rounded to
                        // 1/2000 of a degree; for example 52.52031 × 2000 = 105040.62 rounds to
                        // 105041. Two hits with the same name in one such cell are kept once,
                        // while the same name in neighbouring cells is kept twice.
                        String key = result.name.toLowerCase(Locale.ROOT)
                                + "|" + Math.round(result.latitude * 2000)
                                + "|" + Math.round(result.longitude * 2000);
                        // The key is checked before routeOffset and distances are assigned, so the
                        // first window or source to produce a POI decides its route values.
                        if (!seen.add(key)) continue;

                        result.routeOffset = snap[0];
                        result.sortDistance = snap[1];
                        result.routeDistance = snap[1];

                        results.add(result);
                    }
                }

                // stop once enough hits lie within the route covered so far
                int withinWindow = 0;
                // Hits counted here are all those found so far whose position along the route is
                // not past this window's end, including hits from earlier windows. With limit 0 or
                // less the walk stops after the first window.
                for (SearchResult r : results) {
                    if (r.routeDistance <= box.endMeters) {
                        withinWindow++;
                    }
                }
                if (withinWindow >= limit) break;
            }
        } finally {
            // Runs on every exit from the try, including the cancellation return and exceptions,
            // closing each source that was opened successfully.
            for (Object dsObj : openSources) {
                try { ((PoiPersistenceManager) dsObj).close(); } catch (Exception ignored) {}
            }
        }

        // Sorted only after all windows, so hits are ordered by their distance along the route,
        // not by window or source.
        Collections.sort(results, (a, b) -> Double.compare(a.routeDistance, b.routeDistance));

        Log.d("MapSearch", "Along-route results: " + results.size());
        // The trimmed result is copied into a new list, so the caller does not receive a view over
        // the longer list.
        return results.size() > limit
                ? new ArrayList(results.subList(0, limit))
                : results;
    }

    /**
     * Files without a PoiFileInfo count as rank 3, so they get the plain term rather than an FTS
     * query.
     */
    public static int getRank(PoiFileInfo features) {
        // Any other file reports its PoiFileInfo version, which buildTagFilters compares with 3 to
        // choose between a plain term and an FTS query.
        return features != null ? features.version : 3;
    }

    // One wildcard-key filter from the first usable term: the plain term up to rank 3,
    // otherwise a prefix FTS query.
    public static List buildTagFilters(List<String> terms, int rank) {
        // Null terms give a null filter, meaning no tag filtering. Only the first usable term is
        // used: for terms ["", "cafe"] at rank 4 the result is a single Tag("*", "\"cafe\"*").
        if (terms == null) return null;
        for (String w : terms) {
            if (w == null || w.isEmpty()) continue;
            if (rank <= 3) {
                List filter = new ArrayList(1);
                filter.add(new Tag("*", w));
                return filter;
            }
            // A term without letters or digits, such as "--", gives no FTS query and the next term
            // is tried; at rank 3 or lower the term would have been returned plain.
            String fts = toFtsQuery(w);
            if (fts != null) {
                List filter = new ArrayList(1);
                filter.add(new Tag("*", fts));
                return filter;
            }
        }
        return null;
    }

    // Joins the letter/digit runs of the text into a quoted FTS prefix query.
    public static String toFtsQuery(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(s.length() + 3);
        int i = 0;
        boolean pendingSpace = false;
        // Walks by code point so characters outside the basic plane stay whole. Each run of other
        // characters becomes one space, and never a leading one: "St. Mary's" gives St, a pending
        // space, Mary, a pending space, s, so the result is "\"St Mary s\"*".
        while (i < s.length()) {
            int codePoint = s.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.isLetterOrDigit(codePoint)) {
                if (pendingSpace && builder.length() > 0) {
                    builder.append(' ');
                }
                builder.appendCodePoint(codePoint);
                pendingSpace = false;
                continue;
            }
            pendingSpace = true;
        }
        if (builder.length() == 0) {
            return null;
        }
        // The text is wrapped in double quotes as one phrase, and the trailing asterisk asks FTS
        // for a prefix match on it.
        return "\"" + builder + "\"*";
    }

    // =====================================================================
    // Geocoding (locality + street + address)
    // =====================================================================

    public Locality findAddress(AddressParser.ParsedAddress parsed, List dbFiles) {
        // parsed and dbFiles must be non-null; an empty file list or an empty normalized query
        // yields null at once.
        if (dbFiles.isEmpty() || parsed.normalized.isEmpty()) return null;

        boolean hasLoc = hasLocation();
        // Without a location refLat is NaN, which makes sortFilesByDistance keep the given file
        // order; refLon is then not used for ordering.
        double refLat = hasLoc ? latitude : Double.NaN;
        double refLon = longitude;
        List candidates = new ArrayList();
        if (parsed.hasCommaSplit) {
            // With a comma split, every trailing part is tried as the city against the part before
            // the first comma, starting with the last part: for parts [A, B] the pairs are
            // (street, B) and then (street, A).
            for (int i = parsed.trailingPart.size() - 1; i >= 0; i--) {
                candidates.add(new String[]{ parsed.street, parsed.trailingPart.get(i) });
            }
        } else {
            candidates.addAll(parsed.splitStreetCandidates());
        }
        // A postcode can anchor the locality when no city matches.
        String postcodeFallback = null;
        // With a comma split the postcode fallback is the locality text only when it looks like a
        // postcode; without a split it is the postcode found by the parser, which may be null.
        if (parsed.hasCommaSplit && isPostcodeLike(parsed.locality)) {
            postcodeFallback = parsed.locality;
        } else if (!parsed.hasCommaSplit) {
            postcodeFallback = parsed.postcode;
        }
        if (candidates.isEmpty() && postcodeFallback == null) return null;

        Locality best = null;
        // All files are scanned even after a match, so a better-ranked place in a farther file can
        // still win.
        for (Object dbFileObj : sortFilesByDistance(dbFiles, refLat, refLon).files) {
            File dbFile = (File) dbFileObj;
            if (!dbFile.exists()) continue;

            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                // Files whose addresses table lacks name_norm or place cannot answer locality
                // lookups; continue still runs the finally that closes the database.
                if (!hasColumn(db, "addresses", "name_norm") || !hasColumn(db, "addresses", "place")) continue;

                for (Object candidateObj : candidates) {
                    String[] pair = (String[]) candidateObj;
                    Locality found = findCityLocality(db, dbFile, pair[0], pair[1]);
                    // Without a comma split only ranks 0 to 3 (city, town, borough, village) are
                    // accepted; a comma-split query accepts any place rank.
                    if (found != null && (parsed.hasCommaSplit || found.rank <= 3)) {
                        if (best == null || found.rank < best.rank
                                || (found.rank == best.rank && found.distance < best.distance)) {
                            best = found;
                        }
                    }
                }
                // The postcode centre is tried only while nothing has been found, so once a file
                // yields a locality later files never fall back to the postcode.
                if (best == null && postcodeFallback != null) {
                    best = findPostcodeCentre(db, dbFile, parsed, postcodeFallback);
                }
            } catch (Exception e) {
                // A failure in one file is logged and the scan continues; a best found in earlier
                // files is kept.
                Log.w("MapSearch", "  resolveWhere failed for " + dbFile.getName() + ": " + e.getMessage());
            } finally {
                if (db != null) try { db.close(); } catch (Exception ignored) {}
            }
        }
        return best;
    }

    /**
     * Turns text naming an installed region into a Region: its matching geocode files, its
     * matching POI files and the union of the geocode files' bounds. Returns null when the text
     * names no region or no matching geocode file is installed.
     */
    public Region findRegion(String text) {
        Distances region = Distances.parse(text);
        if (region == null) return null;

        List dbs = filterInstalledFiles(region, geocodeFiles);
        if (dbs.isEmpty()) {
            Log.d("MapSearch", "REGION " + region.name + " named but not installed \u2014 ignored");
            return null;
        }
        double south = Double.NaN, west = Double.NaN, north = Double.NaN, east = Double.NaN;
        for (Object dbObj : dbs) {
            File dbFile = (File) dbObj;
            org.oscim.core.BoundingBox bounds = com.renvaren.dmdplayground.map.offline.Distances.getBounds(dbFile);
            if (bounds == null) continue;
            // NaN in south marks that no bounds have been seen yet, so the first file with bounds
            // sets all four edges and later ones only widen them; if no file has bounds all four
            // stay NaN and Region.hasBounds is false.
            boolean first = Double.isNaN(south);
            south = first ? bounds.getMinLatitude() : Math.min(south, bounds.getMinLatitude());
            west = first ? bounds.getMinLongitude() : Math.min(west, bounds.getMinLongitude());
            north = first ? bounds.getMaxLatitude() : Math.max(north, bounds.getMaxLatitude());
            east = first ? bounds.getMaxLongitude() : Math.max(east, bounds.getMaxLongitude());
        }

        // POI files are filtered with the same region matcher, so a region can have geocode files
        // but no POI files.
        Region result = new Region(region, dbs, filterInstalledFiles(region, poiFiles), south, west, north, east);
        Log.d("MapSearch", "REGION " + region.name + (region.matchedByName ? " (by name)" : "")
                + ": " + dbs.size() + " DB(s), " + result.poiFiles.size() + " POI file(s)"
                + "; searching \"" + region.text + "\"");
        return result;
    }

    /**
     * Keeps files whose name matches the region and that exist, except those whose known bounds
     * have a west edge east of longitude -50; files without readable bounds are kept.
     */
    public static List filterInstalledFiles(Distances region, List files) {
        List installed = new ArrayList();
        for (Object fileObj : files) {
            File file = (File) fileObj;
            if (region.matchesFileName(file.getName()) && file.exists()) {
                org.oscim.core.BoundingBox bounds = com.renvaren.dmdplayground.map.offline.Distances.getBounds(file);
                if (bounds != null && bounds.getMinLongitude() > -50.0) {
                    continue;
                }
                installed.add(file);
            }
        }
        return installed;
    }

    /**
     * Looks up the region's own name as a city in each region database, with the whole raw query
     * as the remaining text. Only a city (rank 0) or town (rank 1) is accepted, a later file
     * replaces the best only with a strictly lower rank, and errors in one file are logged and
     * skipped.
     */
    public Locality findRegionCity(Region region, AddressParser.ParsedAddress parsed) {
        Locality best = null;
        for (Object dbObj : region.geocodeFiles) {
            File dbFile = (File) dbObj;
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                if (!hasColumn(db, "addresses", "name_norm") || !hasColumn(db, "addresses", "place")) continue;
                Locality found = findCityLocality(db, dbFile, parsed.raw, region.matcher.name);
                if (found != null && found.rank <= 1
                        && (best == null || found.rank < best.rank)) {
                    best = found;
                }
            } catch (Exception e) {
                Log.w("MapSearch", "  region city lookup failed for " + dbFile.getName() + ": " + e.getMessage());
            } finally {
                if (db != null) try { db.close(); } catch (Exception ignored) {}
            }
        }
        return best;
    }

    /**
     * Searches addresses in two passes over the files, nearest first. Pass 0 runs a places query,
     * street-prefix queries and name-prefix queries on each file; pass 1 runs the schema-specific
     * address query. After each file its new candidates are ranked and appended to outResults
     * until 30 results are published. Cancellation stops everything; the early-stop rule only ends
     * the current pass.
     */
    public void searchGeocode(AddressParser.ParsedAddress parsed, Locality locality,
                              List dbFiles, List outResults, CancellationSignal signal) {
        // candidates collects ScoredResult entries across both passes and all files; resultsBefore
        // marks where each file's own entries begin.
        List candidates = new ArrayList();
        if (dbFiles.isEmpty()) {
            Log.d("MapSearch", "searchGeocodeFiles: no geocode files");
            return;
        }

        // A resolved locality supplies the street text, spellings, house number and postcode
        // parsed from what remained after the city; otherwise they come from the parsed query
        // itself.
        String what = locality != null ? locality.what : (parsed.hasCommaSplit ? parsed.street : parsed.normalized);
        List spellingStreet = locality != null ? locality.streetSpellings : parsed.parts;
        String housenumber = locality != null ? locality.houseNumber : parsed.houseNumber;
        String postcode = locality != null ? locality.postcode : parsed.postcode;

        // Street words are the query tokens minus the house number and postcode; if that leaves
        // nothing, as for a query holding only a postcode, all tokens are used.
        List streetWords = new ArrayList();
        for (Object tokObj : parsed.tokens) {
            String tok = (String) tokObj;
            if (housenumber != null && tok.equals(housenumber)) continue;
            if (postcode != null && tok.equals(postcode)) continue;
            streetWords.add(tok);
        }
        if (streetWords.isEmpty()) streetWords.addAll(parsed.tokens);
        // localityBBox is only used by queries that set boxFilter, and those are only built when a
        // locality exists and the file is in range.
        String[] localityBBox = locality != null ? locality.getBounds() : null;

        // For house number "12" the patterns are "12" and "12[^0-9]*", which match 12, 12A and 12
        // B but not 123.
        String[] housePatterns = housenumber != null ? buildPrefixPatterns(housenumber) : null;
        // The postcode filter is the compacted postcode followed by %, used as a prefix LIKE
        // against the stored postcode with spaces removed and upper-cased.
        String postcodeFilter = postcode != null ? AddressParser.stripSpacesUpper(postcode) + "%" : null;
        // Without a house number the search is street-level: street queries use the larger row
        // limit and matching streets are de-duplicated.
        boolean anyStreet = housenumber == null;

        LatLong userLocation = new LatLong(latitude, longitude);
        // refPoint is a separate LatLong only when a locality exists; collectLocalitiesBoosted
        // compares references to detect that case.
        LatLong refPoint = locality != null ? locality.getPoint() : userLocation;
        // These decide whether a row whose postcode starts with the query's compacted form gets
        // the best possible score of 0.
        boolean isPostcodeQuery = isPostcodeLike(what);
        String wherePc = normalizePostcode(what);

        Set seen = new HashSet();
        boolean limitReached = false;
        boolean strongHitFound = false;
        int streetHitsSoFar = 0;

        // With a locality, files are ordered by distance to it; otherwise by distance to the user,
        // or kept as given when there is no location, in which case dbDistances is null and early
        // stopping never happens.
        NearestFiles nearest = locality != null
                ? sortFilesByDistance(dbFiles, locality.latitude, locality.longitude)
                : sortFilesByDistance(dbFiles, hasLocation() ? latitude : Double.NaN, longitude);
        List orderedDbs = nearest.files;
        double[] dbDistances = nearest.distances;
        Log.d("MapSearch", "Geocode order: " + orderedDbs.size() + " DB(s)"
                + (dbDistances != null && dbDistances.length > 0
                ? ", nearest " + Math.round(dbDistances[0] / 1000.0) + " km" : "")
                + "; WHAT=\"" + what + "\"" + (locality != null ? " in " + locality.name : "")
                + (housenumber != null ? " #" + housenumber : "")
                + (postcode != null ? " pc " + postcode : ""));

        // pass 0: places, street-prefix and name-prefix queries; pass 1: schema-specific address query
        for (int pass = 0; pass < 2 && !limitReached; pass++) {
            for (int fileIdx = 0; fileIdx < orderedDbs.size(); fileIdx++) {
                File dbFile = (File) orderedDbs.get(fileIdx);
                if (!dbFile.exists()) continue;
                // A cancellation seen between files stops both loops without opening the next
                // file.
                if (signal != null && signal.isCanceled()) { limitReached = true; break; }

                int resultsBefore = candidates.size();
                SQLiteDatabase db = null;
                boolean dbCanceled = false;
                try {
                    db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

                    // inRange means a locality exists and this file is its source, has no bounds,
                    // or lies within the locality's radius; box filters also need
                    // streets.name_norm, since they are only built in that layout.
                    boolean inRange = locality != null && isFileInRange(dbFile, locality);
                    boolean streetNameIsNorm = hasColumn(db, "streets", "name_norm");
                    boolean boxed = inRange && streetNameIsNorm;

                    List queryWords = null;
                    SqlQuery schema = null;
                    if (pass == 1) {
                        // A boxed query searches the street spellings left after the city was
                        // removed; if there are none, the full street words are used.
                        queryWords = boxed ? spellingStreet : streetWords;
                        if (queryWords.isEmpty()) {
                            queryWords = streetWords;
                        }
                        // House and postcode filters are requested only when streets.name_norm
                        // exists, because selectAddressSchema adds them only in that layout.
                        schema = selectAddressSchema(db, queryWords.size(), boxed,
                                streetNameIsNorm && housenumber != null, streetNameIsNorm && postcode != null);
                        if (schema == null) {
                            Log.w("MapSearch", "  Cannot determine geocode schema for " + dbFile.getName());
                            // Skipping here also skips publishing and the early-stop check, which
                            // is harmless because this pass added nothing for the file.
                            continue;
                        }
                        Log.d("MapSearch", "  Query: " + schema.sql.substring(0, Math.min(schema.sql.length(), 120)) + "...");
                    }

                    SqlQuery sq = null;
                    if (pass == 0) {
                        sq = buildCityAddressQuery(db);
                    }
                    if (sq != null) {
                        // The same pattern fills every placeholder: a normalized GLOB prefix with
                        // wildcards escaped, or a plain LIKE prefix; at least one argument is
                        // always passed.
                        String cityText = sq.normalizedArgs ? normalizeName(what.trim()) : what.trim();
                        String cityMatch = sq.globArgs ? escapeGlob(cityText) + "*" : cityText + "%";
                        String[] args = new String[Math.max(1, sq.argCount)];
                        Arrays.fill(args, cityMatch);
                        try {
                            Cursor cursor = db.rawQuery(sq.sql, args, signal);
                            try {
                                Log.d("MapSearch", "  Places " + dbFile.getName() + ": "
                                        + cursor.getCount() + " localities");
                                // fuzzyPlaceMatch is true here, so every place row ranks as a
                                // place even when its name is far from the query text.
                                collectLocalitiesSimple(cursor, what, isPostcodeQuery, wherePc,
                                        userLocation, refPoint, candidates, seen, true, false);
                            } finally {
                                if (cursor != null) cursor.close();
                            }
                        } catch (OperationCanceledException e) {
                            throw e;
                        } catch (Exception e) {
                            Log.w("MapSearch", "  Places query failed for " + dbFile.getName()
                                    + ": " + e.getMessage());
                        }
                    }

                    if (pass == 0) {
                        // The boxed variant, when possible, runs before the unboxed one, so
                        // locality-limited rows reach seen first and win duplicates.
                        List boxVariants = new ArrayList();
                        if (boxed) {
                            boxVariants.add(Boolean.TRUE);
                        }
                        boxVariants.add(Boolean.FALSE);
                        int streetRows = 0;
                        for (int phase = 0; phase < 2; phase++) {
                            boolean withHouse = housenumber != null && phase == 0;
                            boolean houseFallback = housenumber != null && phase == 1;
                            // the fallback without house number only runs when the first phase found nothing
                            if (phase == 1 && (housenumber == null || streetRows > 0)) break;
                            for (Object variantObj : boxVariants) {
                                boolean box = (Boolean) variantObj;
                                SqlQuery streetQuery = buildStreetQuery(db, box, streetNameIsNorm && withHouse,
                                        streetNameIsNorm && (anyStreet || houseFallback),
                                        streetNameIsNorm && postcode != null);
                                // Without a streets or addresses table no street query can be
                                // built, so neither variant is tried.
                                if (streetQuery == null) break;

                                String streetMatch;
                                // GLOB queries match the street spellings (or street words) as a
                                // pattern; LIKE queries use the text as a prefix, normalized when
                                // the query compares against name_norm.
                                if (streetQuery.globArgs) {
                                    streetMatch = AddressParser.toLikePattern(spellingStreet.isEmpty() ? streetWords : spellingStreet);
                                } else {
                                    streetMatch = (streetQuery.normalizedArgs ? normalizeName(what.trim()) : what.trim()) + "%";
                                }
                                List streetArgs = new ArrayList();
                                streetArgs.add(streetMatch);
                                // Arguments must follow the order in which buildStreetQuery
                                // appends placeholders: name pattern, then box (minLat, maxLat,
                                // minLon, maxLon), then house (exact, pattern), then postcode.
                                if (streetQuery.boxFilter) streetArgs.addAll(Arrays.asList(localityBBox));
                                if (streetQuery.houseFilter) streetArgs.addAll(Arrays.asList(housePatterns));
                                if (streetQuery.postcodeFilter) streetArgs.add(postcodeFilter);

                                try {
                                    Cursor cursor = db.rawQuery(streetQuery.sql,
                                            (String[]) streetArgs.toArray(new String[0]), signal);
                                    try {
                                        Log.d("MapSearch", "  Street-prefix" + (box ? " [box]" : "")
                                                + (houseFallback ? " [no-house fallback] " : " ")
                                                + dbFile.getName() + ": " + cursor.getCount() + " rows");
                                        // When a box variant exists, only boxed rows count toward
                                        // skipping the no-house fallback; unboxed rows count only
                                        // when no box was possible.
                                        if (box || !inRange || !streetNameIsNorm) {
                                            streetRows += cursor.getCount();
                                        }
                                        // Each weakening adds 15: the fallback without a house
                                        // number, and an unboxed query where a box was possible. A
                                        // street match of 55 from an unboxed fallback becomes 85.
                                        int boost = (houseFallback ? 15 : 0) + (!box && inRange && streetNameIsNorm ? 15 : 0);
                                        // Boxed rows without a city get the locality name; streets
                                        // are de-duplicated only in street-level or fallback GLOB
                                        // searches.
                                        collectLocalitiesBoosted(cursor, what, isPostcodeQuery, wherePc,
                                                userLocation, refPoint, box ? locality.name : null, candidates, seen,
                                                false, (anyStreet || houseFallback) && streetQuery.globArgs, boost);
                                    } finally {
                                        if (cursor != null) cursor.close();
                                    }
                                } catch (OperationCanceledException e) {
                                    throw e;
                                } catch (Exception e) {
                                    Log.w("MapSearch", "  Street-prefix query failed for " + dbFile.getName()
                                            + ": " + e.getMessage());
                                }
                            }
                        }

                        for (Object variantObj : boxVariants) {
                            boolean box = (Boolean) variantObj;
                            SqlQuery nameQuery = buildNameGlobQuery(db, box, streetNameIsNorm && postcode != null);
                            // Without addresses.name_norm no name query can be built, so neither
                            // variant runs.
                            if (nameQuery == null) break;

                            List nameArgs = new ArrayList();
                            nameArgs.add(AddressParser.toLikePattern(spellingStreet.isEmpty() ? streetWords : spellingStreet));
                            if (nameQuery.boxFilter) nameArgs.addAll(Arrays.asList(localityBBox));
                            if (nameQuery.postcodeFilter) nameArgs.add(postcodeFilter);

                            try {
                                Cursor cursor = db.rawQuery(nameQuery.sql,
                                        (String[]) nameArgs.toArray(new String[0]), signal);
                                try {
                                    Log.d("MapSearch", "  Name-prefix" + (box ? " [box] " : " ")
                                            + dbFile.getName() + ": " + cursor.getCount() + " rows");
                                    // Unboxed name matches are pushed down by 15 when a boxed
                                    // search was possible, so rows inside the locality sort first.
                                    int boost = !box && inRange && streetNameIsNorm ? 15 : 0;
                                    collectLocalitiesBoosted(cursor, what, isPostcodeQuery, wherePc,
                                            userLocation, refPoint, box ? locality.name : null, candidates, seen,
                                            false, false, boost);
                                } finally {
                                    if (cursor != null) cursor.close();
                                }
                            } catch (OperationCanceledException e) {
                                throw e;
                            } catch (Exception e) {
                                Log.w("MapSearch", "  Name-prefix query failed for " + dbFile.getName()
                                        + ": " + e.getMessage());
                            }
                        }
                    }

                    if (schema != null) {
                        List addressArgs = new ArrayList();
                        // LIKE layouts get one OR group per word with one argument per column: two
                        // words against four columns give eight arguments, each "%word%".
                        if (schema.argCount >= 0) {
                            for (Object wordObj : queryWords) {
                                String word = (String) wordObj;
                                if (schema.normalizedArgs) {
                                    word = normalizeName(word);
                                }
                                String like = "%" + word + "%";
                                for (int k = 0; k < schema.argCount; k++) {
                                    addressArgs.add(like);
                                }
                            }
                        } else {
                            // FTS match: every word as a quoted phrase
                            StringBuilder match = new StringBuilder();
                            for (Object wordObj : queryWords) {
                                String word = (String) wordObj;
                                if (match.length() > 0) {
                                    match.append(' ');
                                }
                                match.append('"');
                                match.append(word.replace("\"", "\"\""));
                                match.append('"');
                            }
                            addressArgs.add(match.toString());
                        }
                        // Extra arguments follow the same fixed order as the placeholders appended
                        // by selectAddressSchema; only the name_norm layout sets these flags.
                        if (schema.boxFilter) addressArgs.addAll(Arrays.asList(localityBBox));
                        if (schema.houseFilter) addressArgs.addAll(Arrays.asList(housePatterns));
                        if (schema.postcodeFilter) addressArgs.add(postcodeFilter);

                        // This query has no local catch: a failure ends the file at the outer
                        // handler, keeping whatever the file had already collected.
                        Cursor cursor = db.rawQuery(schema.sql, (String[]) addressArgs.toArray(new String[0]), signal);
                        try {
                            Log.d("MapSearch", "  Geocode" + (schema.boxFilter ? " [box] " : " ")
                                    + dbFile.getName() + ": " + cursor.getCount() + " matches");
                            // Streets are de-duplicated here only for a street-level search in a
                            // layout with normalized street names.
                            collectLocalities(cursor, what, isPostcodeQuery, wherePc, userLocation, refPoint,
                                    schema.boxFilter ? locality.name : null, candidates, seen, false,
                                    anyStreet && streetNameIsNorm);
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    }
                } catch (OperationCanceledException e) {
                    Log.d("MapSearch", "  Geocode canceled at " + dbFile.getName());
                    dbCanceled = true;
                } catch (Exception e) {
                    Log.e("MapSearch", "  Geocode error for " + dbFile.getName() + ": " + e.getMessage());
                } finally {
                    if (db != null) try { db.close(); } catch (Exception ignored) {}
                }

                // Only this file's new candidates are ranked and published, up to 30 results in
                // total across all files and both passes.
                streetHitsSoFar += collectTopHits(candidates, resultsBefore, outResults, streetHitsSoFar);

                if (dbCanceled) {
                    limitReached = true;
                    break;
                }

                // A strong hit is any candidate scoring below 100, that is, any match better than
                // the worst fallback rank; once seen it stays set for later files and passes.
                if (!strongHitFound) {
                    for (int r = resultsBefore; r < candidates.size(); r++) {
                        if (((ScoredResult) candidates.get(r)).score < 100) {
                            strongHitFound = true;
                            break;
                        }
                    }
                }

                // Files are ordered by distance: stop once enough strong hits exist and the next file is far away.
                if (dbDistances != null && strongHitFound
                        && candidates.size() >= 30
                        && fileIdx + 1 < orderedDbs.size()
                        && dbDistances[fileIdx + 1] > 150000.0) {
                    Log.d("MapSearch", "  Early stop (pass " + pass + ") after " + (fileIdx + 1)
                            + " DB(s), " + candidates.size() + " hits, next region "
                            + Math.round(dbDistances[fileIdx + 1] / 1000.0) + " km away");
                    break;
                }
            }
        }

        Log.d("MapSearch", "Address results: " + streetHitsSoFar + " published, " + candidates.size() + " scored");
    }

    // =====================================================================
    // Shared query / scoring / selection helpers
    // =====================================================================

    public static final class SqlQuery {
        public final String sql;
        public final int argCount;
        public final boolean normalizedArgs;
        public final boolean globArgs;
        public final boolean boxFilter;
        public final boolean houseFilter;
        public final boolean postcodeFilter;

        public SqlQuery(String sql, int argCount) {
            this(sql, argCount, false, false);
        }

        public SqlQuery(String sql, int argCount, boolean normalizedArgs, boolean globArgs) {
            this(sql, argCount, normalizedArgs, globArgs, false, false, false);
        }

        public SqlQuery(String sql, int argCount, boolean normalizedArgs, boolean globArgs,
                        boolean boxFilter, boolean houseFilter, boolean postcodeFilter) {
            this.sql = sql;
            this.argCount = argCount;
            this.normalizedArgs = normalizedArgs;
            this.globArgs = globArgs;
            this.boxFilter = boxFilter;
            this.houseFilter = houseFilter;
            this.postcodeFilter = postcodeFilter;
        }
    }

    public final void collectLocalities(Cursor cursor, String query, boolean isPostcodeQuery,
                                        String wherePc, LatLong userLocation, LatLong refPoint,
                                        String fallbackCity, List outResults, Set seen,
                                        boolean fuzzyPlaceMatch, boolean dedupeStreets) {
        // Same as the boosted variant with no boost, so scores stay as computeLocalityRank returns
        // them.
        collectLocalitiesBoosted(cursor, query, isPostcodeQuery, wherePc, userLocation,
                refPoint, fallbackCity, outResults, seen, fuzzyPlaceMatch, dedupeStreets, 0);
    }

    // Reads rows (street, housenumber, city, postcode, name, lat, lon, place) into scored results;
    // a positive boost raises weaker scores, capped at 99.
    public final void collectLocalitiesBoosted(Cursor cursor, String query,
                                               boolean isPostcodeQuery, String wherePc,
                                               LatLong userLocation, LatLong refPoint,
                                               String fallbackCity, List outResults, Set seen,
                                               boolean fuzzyPlaceMatch, boolean dedupeStreets, int boost) {
        // True only when the caller passed a different LatLong object than userLocation, as
        // searchGeocode does when a locality exists; the comparison is by reference, not by value.
        boolean isCustomRadius = refPoint != userLocation;
        // Every query builder here selects these eight columns in this order, which these fixed
        // indices rely on.
        int idxStreet = 0, idxHousenumber = 1, idxCity = 2, idxPostcode = 3;
        int idxName = 4, idxLat = 5, idxLon = 6, idxPlace = 7;

        while (cursor.moveToNext()) {
            // Rows without coordinates cannot be placed or measured, so they are skipped before
            // any de-duplication key is recorded.
            if (cursor.isNull(idxLat) || cursor.isNull(idxLon)) continue;

            String street = cursor.isNull(idxStreet) ? null : cursor.getString(idxStreet);
            String housenumber = cursor.isNull(idxHousenumber) ? null : cursor.getString(idxHousenumber);
            String city = cursor.isNull(idxCity) ? null : cursor.getString(idxCity);
            String postcode = cursor.isNull(idxPostcode) ? null : cursor.getString(idxPostcode);
            String rawName = cursor.isNull(idxName) ? null : cursor.getString(idxName);
            double lat = cursor.getDouble(idxLat);
            double lon = cursor.getDouble(idxLon);
            String place = cursor.isNull(idxPlace) ? null : cursor.getString(idxPlace);

            // a street matching the query is listed once (per coarse cell without a reference point)
            if (dedupeStreets && street != null && !street.isEmpty() && nameDistance(street, query) <= 2) {
                String partitionKey = isCustomRadius ? "" : "|" + Math.round(lat * 20.0) + "," + Math.round(20.0 * lon);
                if (!seen.add("S:" + normalizeName(street) + partitionKey)) continue;
                housenumber = null;
            }

            // Boxed queries pass the locality name, which fills in a missing city only when a
            // locality reference exists.
            if (city == null && isCustomRadius && fallbackCity != null) {
                city = fallbackCity;
            }

            StringBuilder nameBuf = new StringBuilder();
            if (street != null && !street.isEmpty()) {
                nameBuf.append(street);
                if (housenumber != null && !housenumber.isEmpty()) {
                    nameBuf.append(" ").append(housenumber);
                }
            } else if (rawName != null && !rawName.isEmpty()) {
                nameBuf.append(rawName);
            }

            // Rows without street or name are dropped, and the same coordinates with the same
            // display text count once across all files, queries and passes sharing this seen set.
            if (nameBuf.length() == 0 || !seen.add(lat + "," + lon + "|" + nameBuf)) continue;
            String streetName = nameBuf.toString();

            // a place row whose city equals its own name does not repeat the city
            boolean cityIsName = placeTypeRank(place) >= 0 && city != null && city.equalsIgnoreCase(streetName);
            StringBuilder localityPart = new StringBuilder();
            if (city != null && !city.isEmpty() && !cityIsName) {
                localityPart.append(city);
            }
            if (postcode != null && !postcode.isEmpty()) {
                if (localityPart.length() > 0) {
                    localityPart.append(", ");
                }
                localityPart.append(postcode);
            }

            LatLong geo = new LatLong(lat, lon);
            double driveDistance = userLocation.sphericalDistance(geo);

            int rankStreetName = computeLocalityRank(query, isPostcodeQuery, wherePc, rawName,
                    street, place, postcode, fuzzyPlaceMatch);

            // The boost only touches name and street matches (50 and above), never postcode or
            // place ranks, and the cap of 99 keeps a boosted row below 100, where it still counts
            // as a strong hit: 95 + 15 becomes 99.
            if (boost > 0 && rankStreetName >= 50) {
                rankStreetName = Math.min(99, rankStreetName + boost);
            }

            SearchResult result = new SearchResult(
                    streetName,
                    localityPart.length() > 0 ? "\uD83D\uDCCD " + localityPart : context.getString(ResourceIds2.no_locality_label),
                    driveDistance,
                    lat, lon,
                    null, null,
                    street != null ? street.concat(housenumber != null ? " ".concat(housenumber) : "") : null,
                    null, null, null,
                    0
            );
            result.rank = rankStreetName;
            double sortDistance = driveDistance;
            // With a locality reference, results are later ordered by distance to the locality,
            // while distance still shows the distance from the user.
            if (refPoint != userLocation) {
                sortDistance = refPoint.sphericalDistance(geo);
            }
            result.sortDistance = sortDistance;
            outResults.add(new ScoredResult(result, rankStreetName));
        }
    }

    public final void collectLocalitiesSimple(Cursor cursor, String query, boolean isPostcodeQuery,
                                              String wherePc, LatLong userLocation, LatLong refPoint,
                                              List outResults, Set seen, boolean fuzzyPlaceMatch,
                                              boolean dedupeStreets) {
        // Passes no fallback city, so rows without a city keep no city text.
        collectLocalities(cursor, query, isPostcodeQuery, wherePc, userLocation, refPoint,
                null,
                outResults, seen, fuzzyPlaceMatch, dedupeStreets);
    }

    // Lower is better: postcode prefix 0, typed places 10..41, name/street matches 50..100.
    public static int computeLocalityRank(String query, boolean isPostcodeQuery, String wherePc,
                                          String name, String street, String place, String postcode,
                                          boolean fuzzyPlaceMatch) {
        // Scores are chosen in this order; for example a city row whose name is 1 edit from the
        // query scores 0 × 4 + 10 + 1 = 11, and a hamlet 2 edits away scores 6 × 4 + 10 + 2 = 36.
        if (isPostcodeQuery && !wherePc.isEmpty()) {
            String rowPostcode = normalizePostcode(postcode);
            if (!rowPostcode.isEmpty() && rowPostcode.startsWith(wherePc)) {
                return 0;
            }
        }
        int placeRank = placeTypeRank(place);
        if (placeRank >= 0) {
            int dist = nameDistance(name, query);
            // In fuzzy mode a place row far from the query is treated as distance 1, so places
            // found by the places query always stay in the place range.
            if (dist >= 3 && fuzzyPlaceMatch) {
                dist = 1;
            }
            if (dist < 3) {
                return placeRank * 4 + 10 + dist;
            }
        }
        int nameDist = nameDistance(name, query);
        if (nameDist == 0) {
            return 50;
        }
        if (nameDist == 1) {
            return 60;
        }
        // Street distance is checked before a name distance of 2: a row whose name is 2 edits away
        // but whose street matches exactly scores 55, not 95.
        int streetDist = nameDistance(street, query);
        if (streetDist == 0) {
            return 55;
        }
        if (streetDist == 1) {
            return 65;
        }
        if (nameDist == 2) {
            return 95;
        }
        return 100;
    }

    public final SqlQuery selectAddressSchema(SQLiteDatabase db, int wordCount, boolean spatial,
                                              boolean housenumber, boolean postcodeLike) {
        // One LIKE group per query word, with at least one group even when there are no words.
        int groups = 1;
        if (wordCount >= 1) {
            groups = wordCount;
        }
        // Layouts are tried in a fixed order: name_norm tables, addresses_view, joined streets and
        // cities, flat table with FTS, flat table with LIKE; null when none fits.
        boolean hasView = tableExists(db, "addresses_view", "view");
        boolean hasStreets = tableExists(db, "streets", "table");
        boolean hasAddresses = tableExists(db, "addresses", "table");
        String placeColumn = "a.place ";
        // Only this layout honours the spatial, house and postcode flags; the other layouts ignore
        // them and report those filters as false, so callers append no extra arguments for them.
        if (hasAddresses && hasStreets && (hasColumn(db, "cities", "name_norm") && hasColumn(db, "streets", "name_norm")
                && hasColumn(db, "addresses", "name_norm"))) {
            Log.d("MapSearch", "  Schema: V3 folded (name_norm)");
            boolean hasPlace = hasColumn(db, "addresses", "place");
            String where = buildLikeWhere(new String[]{"s.name_norm", "c.name_norm", "a.name_norm", "REPLACE(a.postcode,' ','')"}, groups);
            // Coordinates in the joined layouts are stored as micro-degree integers and converted
            // to degrees here; arguments must be normalized to match the name_norm columns.
            return new SqlQuery(new StringBuilder("SELECT s.name AS street, a.housenumber, c.name AS city, a.postcode, a.name, CAST(a.lat AS REAL) / 1000000.0 AS lat, CAST(a.lon AS REAL) / 1000000.0 AS lon, ")
                    .append(!hasPlace ? "NULL AS place " : placeColumn)
                    .append("FROM addresses a LEFT JOIN streets s ON a.street_id = s.id LEFT JOIN cities c ON a.city_id = c.id ")
                    .append(where).append(spatial ? " AND a.lat BETWEEN ? AND ? AND a.lon BETWEEN ? AND ?" : "")
                    .append(housenumber ? " AND (upper(a.housenumber) = ? OR upper(a.housenumber) GLOB ?)" : "")
                    .append(postcodeLike ? " AND upper(REPLACE(a.postcode,' ','')) LIKE ?" : "").append(" LIMIT 30").toString(),
                    4, true, false, spatial, housenumber, postcodeLike);
        }
        if (hasView) {
            Log.d("MapSearch", "  Schema: addresses_view");
            boolean hasPlace = hasColumn(db, "addresses_view", "place");
            String where = buildLikeWhere(new String[]{"street", "city", "name", "REPLACE(postcode,' ','')"}, groups);
            return new SqlQuery(new StringBuilder("SELECT street, housenumber, city, postcode, name, lat, lon, ")
                    .append(hasPlace ? "place " : "NULL AS place ").append("FROM addresses_view ").append(where)
                    .append(" LIMIT 30").toString(), 4);
        }
        if (hasAddresses && hasStreets) {
            Log.d("MapSearch", "  Schema: V2 normalized (streets + cities)");
            boolean hasPlace = hasColumn(db, "addresses", "place");
            String where = buildLikeWhere(new String[]{"s.name", "c.name", "a.name", "REPLACE(a.postcode,' ','')"}, groups);
            return new SqlQuery(new StringBuilder("SELECT s.name AS street, a.housenumber, c.name AS city, a.postcode, a.name, CAST(a.lat AS REAL) / 1000000.0 AS lat, CAST(a.lon AS REAL) / 1000000.0 AS lon, ")
                    .append(hasPlace ? "a.place " : "NULL AS place ")
                    .append("FROM addresses a LEFT JOIN streets s ON a.street_id = s.id LEFT JOIN cities c ON a.city_id = c.id ")
                    .append(where).append(" LIMIT 30").toString(), 4);
        }
        if (hasAddresses) {
            boolean hasStreetColumn = hasColumn(db, "addresses", "street");
            boolean hasCityColumn = hasColumn(db, "addresses", "city");
            boolean hasFts = tableExists(db, "addresses_fts", "table");
            boolean hasPlace = hasColumn(db, "addresses", "place");
            boolean hasPostcode = hasColumn(db, "addresses", "postcode");
            if (hasStreetColumn && hasCityColumn) {
                // With an FTS table the flat layout matches through it instead of LIKE, and
                // argCount -1 tells searchGeocode to build a single MATCH argument.
                if (hasFts) {
                    Log.d("MapSearch", "  Schema: flat + FTS5");
                    // Flat tables may store degrees or micro-degrees. A value whose magnitude is
                    // above 1000 is divided by 1,000,000, and smaller values are used as they are.
                    return new SqlQuery(new StringBuilder("SELECT a.street, a.housenumber, a.city, a.postcode, a.name, CAST(a.lat AS REAL) / CASE WHEN ABS(a.lat) > 1000 THEN 1000000.0 ELSE 1.0 END AS lat, CAST(a.lon AS REAL) / CASE WHEN ABS(a.lon) > 1000 THEN 1000000.0 ELSE 1.0 END AS lon, ")
                            .append(hasPlace ? "a.place " : "NULL AS place ")
                            .append("FROM addresses a INNER JOIN addresses_fts fts ON a.rowid = fts.rowid WHERE addresses_fts MATCH ? || '*' LIMIT 30")
                            .toString(), -1);
                }
                Log.d("MapSearch", "  Schema: flat (LIKE search)");
                List columns = new ArrayList();
                columns.add("street");
                columns.add("city");
                columns.add("name");
                // The postcode column is searched only when present, so argCount is 3 or 4 to
                // match the number of LIKE columns per word.
                if (hasPostcode) {
                    columns.add("REPLACE(postcode,' ','')");
                }
                String[] columnArray = (String[]) columns.toArray(new String[0]);
                String where = buildLikeWhere(columnArray, groups);
                return new SqlQuery(new StringBuilder("SELECT street, housenumber, city, postcode, name, CAST(lat AS REAL) / CASE WHEN ABS(lat) > 1000 THEN 1000000.0 ELSE 1.0 END AS lat, CAST(lon AS REAL) / CASE WHEN ABS(lon) > 1000 THEN 1000000.0 ELSE 1.0 END AS lon, ")
                        .append(hasPlace ? "place " : "NULL AS place ").append("FROM addresses ").append(where)
                        .append(" LIMIT 30").toString(), columnArray.length);
            }
        }
        return null;
    }

    // "WHERE (c1 LIKE ? OR c2 LIKE ? ...) AND (...)", one group per query word.
    public static String buildLikeWhere(String[] columns, int groups) {
        // For columns [a, b] and 2 groups the result is "WHERE (a LIKE ? OR b LIKE ?) AND (a LIKE
        // ? OR b LIKE ?)", with four placeholders filled word by word.
        StringBuilder builder = new StringBuilder("WHERE ");
        for (int group = 0; group < groups; group++) {
            if (group > 0) {
                builder.append(" AND ");
            }
            builder.append('(');
            for (int col = 0; col < columns.length; col++) {
                if (col > 0) {
                    builder.append(" OR ");
                }
                builder.append(columns[col]);
                builder.append(" LIKE ?");
            }
            builder.append(')');
        }
        return builder.toString();
    }

    /**
     * Builds a street-name query on streets joined to their addresses. With streets.name_norm it
     * is a GLOB on the normalized name plus optional box, house and postcode filters in that
     * order, limited to 150 rows for a street-level search and 30 otherwise. Without name_norm it
     * is a plain LIKE limited to 30, with none of the filters. Returns null when either table is
     * missing.
     */
    public final SqlQuery buildStreetQuery(SQLiteDatabase db, boolean spatial,
                                           boolean housenumber, boolean streetSearch,
                                           boolean postcodeGlob) {
        if (!tableExists(db, "streets", "table") || !tableExists(db, "addresses", "table")) {
            return null;
        }
        boolean hasPlace = hasColumn(db, "addresses", "place");
        String selectCols = "SELECT s.name AS street, a.housenumber, c.name AS city, a.postcode, a.name, "
                + "CAST(a.lat AS REAL) / 1000000.0 AS lat, CAST(a.lon AS REAL) / 1000000.0 AS lon, "
                + (hasPlace ? "a.place " : "NULL AS place ");
        String selectJoins = "FROM streets s JOIN addresses a ON a.street_id = s.id LEFT JOIN cities c ON a.city_id = c.id ";

        if (hasColumn(db, "streets", "name_norm")) {
            StringBuilder query = new StringBuilder(selectCols).append(selectJoins).append("WHERE s.name_norm GLOB ?");
            if (spatial) query.append(" AND a.lat BETWEEN ? AND ? AND a.lon BETWEEN ? AND ?");
            if (housenumber) query.append(" AND (upper(a.housenumber) = ? OR upper(a.housenumber) GLOB ?)");
            if (postcodeGlob) query.append(" AND upper(REPLACE(a.postcode,' ','')) LIKE ?");
            query.append(streetSearch ? " LIMIT 150" : " LIMIT 30");
            return new SqlQuery(query.toString(), 1, true, true, spatial, housenumber, postcodeGlob);
        }
        return new SqlQuery(selectCols + selectJoins + "WHERE s.name LIKE ? LIMIT 30", 1);
    }

    /**
     * Matches addresses by their own normalized name, with NULL as street so rows display their
     * name; it never filters by house number, and returns null without addresses.name_norm.
     */
    public final SqlQuery buildNameGlobQuery(SQLiteDatabase db, boolean spatial, boolean postcodeAsLike) {
        if (!tableExists(db, "addresses", "table") || !hasColumn(db, "addresses", "name_norm")) {
            return null;
        }
        boolean hasPlace = hasColumn(db, "addresses", "place");
        StringBuilder query = new StringBuilder()
                .append("SELECT NULL AS street, a.housenumber, c.name AS city, a.postcode, a.name, ")
                .append("CAST(a.lat AS REAL) / 1000000.0 AS lat, CAST(a.lon AS REAL) / 1000000.0 AS lon, ")
                .append(hasPlace ? "a.place " : "NULL AS place ")
                .append("FROM addresses a LEFT JOIN cities c ON a.city_id = c.id WHERE a.name_norm GLOB ?");
        if (spatial) query.append(" AND a.lat BETWEEN ? AND ? AND a.lon BETWEEN ? AND ?");
        if (postcodeAsLike) query.append(" AND upper(REPLACE(a.postcode,' ','')) LIKE ?");
        query.append(" LIMIT 30");
        return new SqlQuery(query.toString(), 1, true, true, spatial, false, postcodeAsLike);
    }

    /**
     * Finds place rows by name, each with a city, postcode and coordinates. Needs addresses,
     * cities and addresses.place, otherwise returns null.
     */
    public final SqlQuery buildCityAddressQuery(SQLiteDatabase db) {
        if (!tableExists(db, "addresses", "table") || !tableExists(db, "cities", "table")) {
            return null;
        }
        if (!hasColumn(db, "addresses", "place")) {
            return null;
        }
        String hierarchicalOrder = "ORDER BY " + CASE_HIERARCHICAL_PLACE_ORDER;
        // With alternate city names, two groups of up to 15 rows are joined: places whose own name
        // matches, and cities whose alternate name matches, each resolved to its best-ranked place
        // row; both placeholders take the same pattern.
        if (tableExists(db, "city_alt", "table") && hasColumn(db, "addresses", "name_norm")) {
            String query = "SELECT * FROM (SELECT s.name AS street, a.housenumber, c.name AS city, a.postcode, a.name, "
                    + "CAST(a.lat AS REAL) / 1000000.0 AS lat, CAST(a.lon AS REAL) / 1000000.0 AS lon, a.place "
                    + "FROM addresses a LEFT JOIN cities c ON a.city_id = c.id "
                    + "LEFT JOIN streets s ON a.street_id = s.id "
                    + "WHERE a.name_norm GLOB ? AND a.place IS NOT NULL AND a.lat IS NOT NULL LIMIT 15) "
                    + "UNION ALL SELECT * FROM (SELECT s.name AS street, a.housenumber, c.name AS city, a.postcode, a.name, "
                    + "CAST(a.lat AS REAL) / 1000000.0 AS lat, CAST(a.lon AS REAL) / 1000000.0 AS lon, a.place "
                    + "FROM city_alt ca JOIN cities c ON c.id = ca.city_id "
                    + "JOIN addresses a ON a.id = (SELECT a2.id FROM addresses a2 "
                    + "WHERE a2.name_norm = c.name_norm AND a2.place IS NOT NULL AND a2.lat IS NOT NULL "
                    + hierarchicalOrder + " LIMIT 1) "
                    + "LEFT JOIN streets s ON a.street_id = s.id "
                    + "WHERE ca.name_norm GLOB ? LIMIT 15)";
            return new SqlQuery(query, 2, true, true);
        }
        // Without alternate names, cities are matched by LIKE on their name and each is resolved
        // to its best-ranked place row of the same name.
        String query = "SELECT s.name AS street, a.housenumber, c.name AS city, a.postcode, a.name, "
                + "CAST(a.lat AS REAL) / 1000000.0 AS lat, CAST(a.lon AS REAL) / 1000000.0 AS lon, a.place "
                + "FROM cities c JOIN addresses a ON a.id = (SELECT a2.id FROM addresses a2 "
                + "WHERE a2.name = c.name AND a2.place IS NOT NULL AND a2.lat IS NOT NULL "
                + hierarchicalOrder + " LIMIT 1) "
                + "LEFT JOIN streets s ON a.street_id = s.id "
                + "WHERE c.name LIKE ? LIMIT 15";
        return new SqlQuery(query, 1);
    }

    // Publishes the best new results of one file (by score, then distance) up to 30 in total.
    public static int collectTopHits(List results, int from, List out, int published) {
        // A null output list, nothing new from this file, or 30 results already published all
        // publish nothing.
        if (out == null || from >= results.size() || published >= 30) return 0;

        // Sorts a copy, so candidates keeps its insertion order and later files still find their
        // own entries after resultsBefore. With 25 already published and 8 new entries, only the 5
        // best are added.
        List<ScoredResult> subList = new ArrayList<>((List<ScoredResult>) results.subList(from, results.size()));
        Collections.sort(subList, (a, b) -> {
            if (a.score != b.score) return Integer.compare(a.score, b.score);
            return Double.compare(a.result.sortDistance, b.result.sortDistance);
        });
        int cap = 30 - published;
        List added = new ArrayList(Math.min(cap, subList.size()));
        for (int i = 0; i < subList.size() && i < cap; i++) {
            added.add(subList.get(i).result);
        }
        out.addAll(added);
        return added.size();
    }


    // =====================================================================
    // Locality resolution helpers
    // =====================================================================

    public final Locality findCityLocality(SQLiteDatabase db, File dbFile, String whatText, String cityText) {
        String normalizedCity = normalizeName(cityText.trim());
        if (normalizedCity.isEmpty()) return null;

        // The current location is bound in micro-degrees to match the stored integers; the five
        // arguments are the name, latitude twice and longitude twice, for the squared-distance
        // ordering.
        String refLat = String.valueOf(Math.round(latitude * 1_000_000));
        String refLon = String.valueOf(Math.round(longitude * 1_000_000));
        String[] bindArgs5 = {normalizedCity, refLat, refLat, refLon, refLon};

        String direct = "SELECT a2.name, a2.place, a2.lat, a2.lon FROM addresses a2 "
                + "WHERE a2.name_norm = ? AND a2.place IS NOT NULL AND a2.lat IS NOT NULL "
                + "ORDER BY " + CASE_HIERARCHICAL_PLACE_ORDER + ", "
                + "(a2.lat - ?) * (a2.lat - ?) + (a2.lon - ?) * (a2.lon - ?) LIMIT 1";
        Locality exact = queryLocality(db, dbFile, whatText, direct, bindArgs5);

        Locality alternate = null;
        if (tableExists(db, "city_alt", "table")) {
            String altQuery = "SELECT a2.name, a2.place, a2.lat, a2.lon FROM city_alt ca "
                    + "JOIN cities c ON c.id = ca.city_id "
                    + "JOIN addresses a2 ON a2.name_norm = c.name_norm AND a2.place IS NOT NULL AND a2.lat IS NOT NULL "
                    + "WHERE ca.name_norm = ? "
                    + "ORDER BY " + CASE_HIERARCHICAL_PLACE_ORDER + ", "
                    + "(a2.lat - ?) * (a2.lat - ?) + (a2.lon - ?) * (a2.lon - ?) LIMIT 1";
            alternate = queryLocality(db, dbFile, whatText, altQuery, bindArgs5);
        }

        // an alternate spelling wins only with a strictly better place type
        if (exact == null) return alternate;
        if (alternate != null && alternate.rank < exact.rank) return alternate;
        return exact;
    }

    public final Locality queryLocality(SQLiteDatabase db, File dbFile, String whatText, String sql, String[] args) {
        // Reads only the first row, converting stored micro-degree coordinates to degrees; a place
        // type that placeTypeRank does not know yields null.
        try (Cursor c = db.rawQuery(sql, args)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                String place = c.getString(1);
                double lat = c.getLong(2) / 1_000_000.0;
                double lon = c.getLong(3) / 1_000_000.0;
                int rank = placeTypeRank(place);
                if (rank < 0) return null;
                // Without a location the distance is 0, so tie-breaks in findAddress then fall
                // back to which candidate came first.
                double driveDistance = hasLocation()
                        ? haversineMeters(latitude, longitude, lat, lon) : 0;
                // The remaining query text is parsed again so the Locality carries the street
                // words, house number and postcode for searchGeocode.
                AddressParser.ParsedAddress streetParsed = AddressParser.parseAddress(whatText);
                return new Locality(name, place, rank, lat, lon, searchRadiusFor(rank), streetParsed, driveDistance, dbFile);
            }
        } catch (Exception e) {
            Log.w("MapSearch", "  locality lookup failed: " + e.getMessage());
        }
        return null;
    }

    // Resolves a postcode to the address nearest to the current location that carries it.
    public final Locality findPostcodeCentre(SQLiteDatabase db, File dbFile,
                                             AddressParser.ParsedAddress parsed, String postcodeText) {
        String compact = AddressParser.stripSpacesUpper(postcodeText);
        // Compact postcodes shorter than 3 characters are rejected as too vague to place.
        if (compact.length() < 3) {
            return null;
        }
        String refLat = String.valueOf(Math.round(latitude * 1_000_000));
        String refLon = String.valueOf(Math.round(longitude * 1_000_000));
        try (Cursor c = db.rawQuery("SELECT a.lat, a.lon FROM addresses a WHERE upper(REPLACE(a.postcode,' ','')) LIKE ? ORDER BY (a.lat - ?) * (a.lat - ?) + (a.lon - ?) * (a.lon - ?) LIMIT 1",
                new String[]{compact + "%", refLat, refLat, refLon, refLon})) {
            if (c != null && c.moveToFirst()) {
                double lat = c.getLong(0) / 1_000_000.0;
                double lon = c.getLong(1) / 1_000_000.0;
                double driveDistance = hasLocation() ? haversineMeters(latitude, longitude, lat, lon) : 0.0;
                // Rebuilds the non-postcode part of the query (the street text, or the parts plus
                // house number) so the postcode Locality carries the street to search for.
                AddressParser.ParsedAddress rest = AddressParser.parseAddress(parsed.hasCommaSplit ? parsed.street
                        : AddressParser.joinWords(parsed.parts)
                        + (parsed.houseNumber != null ? " " + parsed.houseNumber : ""));
                // Postcode centres get rank 5 and a radius of 2000 m for compact codes of 6 or
                // more characters, 6000 m for shorter ones.
                return new Locality(postcodeText.trim(), "postcode", 5, lat, lon,
                        compact.length() >= 6 ? 2000 : 6000, rest, driveDistance, dbFile);
            }
        } catch (Exception e) {
            Log.w("MapSearch", "  postcode centre lookup failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * A resolved search area: display name, place type and rank, centre in degrees, search radius,
     * the street text to look for inside it, and the source file used by isFileInRange.
     */
    public static final class Locality {
        public final String name;
        public final String place;
        public final int rank;
        public final double latitude;
        public final double longitude;
        public final int radiusMeters;
        public final String what;
        public final List streetSpellings;
        public final String houseNumber;
        public final String postcode;
        public final double distance;
        public final File file;

        public Locality(String display, String place, int rank, double lat, double lon, int radiusMeters,
                        AddressParser.ParsedAddress parsed, double driveDistance, File dbFile) {
            name = display;
            this.place = place;
            this.rank = rank;
            latitude = lat;
            longitude = lon;
            this.radiusMeters = radiusMeters;
            // When the parser found no parts, the whole normalized text becomes the street text.
            what = parsed.joinParts().isEmpty() ? parsed.normalized : parsed.joinParts();
            streetSpellings = parsed.parts;
            houseNumber = parsed.houseNumber;
            postcode = parsed.postcode;
            distance = driveDistance;
            file = dbFile;
        }

        // Box around the locality in micro-degrees: minLat, maxLat, minLon, maxLon.
        public String[] getBounds() {
            // For radius 4000 at latitude 60 the half-height is 4000 / 111320 ≈ 0.0359° and the
            // half-width twice that, since cos 60° = 0.5; the 0.2 floor limits widening to five
            // times near the poles. The order matches "lat BETWEEN ? AND ? AND lon BETWEEN ? AND
            // ?".
            double latRadiusDegrees = radiusMeters / 111320.0;
            double lonRadiusDegrees = radiusMeters / (Math.max(0.2, Math.cos(Math.toRadians(latitude))) * 111320.0);
            return new String[]{
                    String.valueOf(Math.round((latitude - latRadiusDegrees) * 1_000_000)),
                    String.valueOf(Math.round((latitude + latRadiusDegrees) * 1_000_000)),
                    String.valueOf(Math.round((longitude - lonRadiusDegrees) * 1_000_000)),
                    String.valueOf(Math.round((longitude + lonRadiusDegrees) * 1_000_000))
            };
        }

        public LatLong getPoint() {
            return new LatLong(latitude, longitude);
        }
    }

    /**
     * A named region with its installed geocode and POI files and the union of their bounds in
     * degrees; NaN edges mean no bounds are known.
     */
    public static final class Region {
        public final Distances matcher;
        public final List geocodeFiles;
        public final List poiFiles;
        public final double south, west, north, east;

        public Region(Distances matcher, List geocodeFiles, List poiFiles,
                      double south, double west, double north, double east) {
            this.matcher = matcher; this.geocodeFiles = geocodeFiles; this.poiFiles = poiFiles;
            this.south = south; this.west = west; this.north = north; this.east = east;
        }

        public final boolean hasBounds() { return !Double.isNaN(south); }

        public boolean containsPoint(double lat, double lng) {
            // A region without bounds contains every point.
            if (!hasBounds()) return true;
            if (lat < south || lat > north) return false;
            // longitude is not checked for a box spanning more than 180 degrees
            if (crossesAntimeridian()) return true;
            return lng >= west && lng <= east;
        }

        public LatLong getCentre() {
            // No centre exists for a region without bounds or one spanning more than 180 degrees
            // of longitude.
            if (!hasBounds() || crossesAntimeridian()) return null;
            return new LatLong((south + north) / 2.0, (west + east) / 2.0);
        }

        public int getRadius() {
            if (!hasBounds()) return 0;
            // Half the great-circle distance between the south-west and north-east corners,
            // rounded up to whole metres; 0 without bounds.
            return (int) Math.ceil(haversineMeters(south, west, north, east) / 2.0);
        }

        public final boolean crossesAntimeridian() {
            // For example west -179 and east 179 span 358 degrees, which is taken as wrapping
            // across ±180.
            return east - west > 180.0;
        }
    }

    /**
     * Pairs a result with its computeLocalityRank score; lower scores are better and sort first in
     * collectTopHits.
     */
    public static final class ScoredResult {
        public final SearchResult result;
        public final int score;

        public ScoredResult(SearchResult result, int score) {
            this.result = result;
            this.score = score;
        }
    }

    /**
     * Orders files by distance from a point to each file's bounds, 0 when the point lies inside. A
     * NaN latitude returns a copy in the given order with null distances. Files without bounds get
     * Double.MAX_VALUE and sort last; Collections.sort is stable, so equal distances keep their
     * input order.
     */
    public final NearestFiles sortFilesByDistance(List files, double refLat, double refLon) {
        if (Double.isNaN(refLat)) {
            return new NearestFiles(new ArrayList(files), null);
        }
        List ordered = new ArrayList(files);
        // Distances are keyed by File, so a file listed twice shares one entry.
        Map distances = new HashMap();
        for (Object fileObj : files) {
            File file = (File) fileObj;
            org.oscim.core.BoundingBox bounds = com.renvaren.dmdplayground.map.offline.Distances.getBounds(file);
            double distance = (bounds != null)
                    ? distanceToBox(refLat, refLon, bounds.getMinLatitude(), bounds.getMinLongitude(),
                    bounds.getMaxLatitude(), bounds.getMaxLongitude())
                    : Double.MAX_VALUE;
            distances.put(file, distance);
        }
        Collections.sort(ordered, (a, b) -> Double.compare((Double) distances.get(a), (Double) distances.get(b)));

        double[] sortedDistances = new double[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) {
            sortedDistances[i] = (Double) distances.get(ordered.get(i));
        }

        return new NearestFiles(ordered, sortedDistances);
    }

    public static double distanceToBox(double pointLat, double pointLon,
                                       double minLat, double minLon, double maxLat, double maxLon) {
        // Clamps the point into the box to find its nearest box point; for point 50,10 and a box
        // spanning latitudes 51 to 52 and longitudes 9 to 11, the nearest point is 51,10, about
        // 111 km away.
        double closestLat = Math.max(minLat, Math.min(maxLat, pointLat));
        double closestLon = Math.max(minLon, Math.min(maxLon, pointLon));
        return (closestLat == pointLat && closestLon == pointLon)
                ? 0 : haversineMeters(pointLat, pointLon, closestLat, closestLon);
    }


    /**
     * distances runs parallel to files, entry i belonging to file i; it is null when no reference
     * point was given.
     */
    public static final class NearestFiles {
        public final List files;
        public final double[] distances;

        public NearestFiles(List paths, double[] distances) {
            files = paths;
            this.distances = distances;
        }
    }

    // Exact upper-case token plus a GLOB pattern allowing a non-digit suffix.
    public static String[] buildPrefixPatterns(String token) {
        String upper = token.toUpperCase(Locale.ROOT);
        // The GLOB pattern allows one non-digit after the number and anything after that: for "12"
        // it matches "12A" and "12 B" but not "123".
        return new String[]{ upper, escapeGlob(upper) + "[^0-9]*" };
    }

    /**
     * Radius in metres used to box street searches around a resolved place; ranks not listed get
     * 3000.
     */
    public static int searchRadiusFor(int placeRank) {
        switch (placeRank) {
            case 0:     // city
                return 15000;
            case 1:     // town
            case 2:     // borough
                return 8000;
            case 3:     // village
                return 4000;
            case 6:     // hamlet
                return 2000;
            default:    // all other places
                return 3000;
        }
    }

    /**
     * Mirrors placeTypeRank for ORDER BY so the highest-ranking place type comes first; locality,
     * isolated_dwelling and any other type share 7. It refers to the alias a2, so it only works
     * inside queries that alias addresses as a2.
     */
    private static final String CASE_HIERARCHICAL_PLACE_ORDER = "CASE a2.place WHEN 'city' THEN 0 WHEN 'town' THEN 1 "
            + "WHEN 'borough' THEN 2 WHEN 'village' THEN 3 WHEN 'suburb' THEN 4 "
            + "WHEN 'quarter' THEN 5 WHEN 'neighbourhood' THEN 5 WHEN 'hamlet' THEN 6 ELSE 7 END";

    // 2-8 letters/digits with at least one digit and at most one space or hyphen run.
    public static boolean isPostcodeLike(String s) {
        if (s == null) return false;
        String trimmed = s.trim();
        if (trimmed.isEmpty()) return false;
        // "SW1A 1AA" compacts to "SW1A1AA": 7 characters, letters and digits only, with a digit,
        // so it passes this part; "AB" fails for lack of a digit.
        String alnum = trimmed.replaceAll("[\\s-]", "");
        if (alnum.length() < 2 || alnum.length() > 8) return false;
        boolean hasDigit = false;
        for (int i = 0; i < alnum.length(); i++) {
            char c = alnum.charAt(i);
            if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (!Character.isLetter(c)) {
                return false;
            }
        }
        if (!hasDigit) return false;
        // Counts runs of spaces or hyphens, so "12 - 34" has one run and passes while "1 2 3" has
        // two and fails.
        int words = 0;
        boolean prevSep = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            boolean sep = c == ' ' || c == '-';
            if (sep && !prevSep) words++;
            prevSep = sep;
        }
        return words <= 1;
    }

    public static int placeTypeRank(String placeType) {
        // Matching is case-insensitive; null and unknown types give -1, which callers treat as not
        // a place.
        if (placeType == null) return -1;
        switch (placeType.toLowerCase(Locale.ROOT)) {
            case "city": return 0;
            case "town": return 1;
            case "borough": return 2;
            case "village": return 3;
            case "suburb": return 4;
            case "quarter":
            case "neighbourhood": return 5;
            case "hamlet": return 6;
            case "locality":
            case "isolated_dwelling": return 7;
            default: return -1;
        }
    }

    public static int nameMatchScore(String name, String query) {
        // Same steps as the name arm of computeLocalityRank, except a distance of 3 or more gives
        // 98 rather than 100.
        int dist = nameDistance(name, query);
        if (dist == 0) return 50;
        if (dist == 1) return 60;
        if (dist == 2) return 95;
        return 98;
    }

    public static int nameDistance(String name, String query) {
        // Callers treat 0 as an exact match and 1 or 2 as near matches; larger values do not
        // count.
        return NameMatcher.distance(name, query);
    }

    public static String normalizeName(String s) {
        return AddressParser.normalizeForMatch(s);
    }

    public static String escapeGlob(String s) {
        return AddressParser.escapeWildcards(s);
    }

    /**
     * Only exactly 0.0 in both coordinates counts as no location.
     */
    public final boolean hasLocation() { return latitude != 0.0 || longitude != 0.0; }

    public static String normalizePostcode(String postcode) {
        // Null becomes "", so callers can test isEmpty; "ab-12 3" becomes "AB123".
        if (postcode == null) return "";
        return postcode.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
    }

    public static boolean isFileInRange(File dbFile, Locality locality) {
        // The locality's own source file and files without readable bounds always count as in
        // range; others must lie within the locality's radius of its centre.
        if (dbFile.equals(locality.file)) return true;
        org.oscim.core.BoundingBox bounds = com.renvaren.dmdplayground.map.offline.Distances.getBounds(dbFile);
        if (bounds == null) return true;
        return distanceToBox(locality.latitude, locality.longitude,
                bounds.getMinLatitude(), bounds.getMinLongitude(),
                bounds.getMaxLatitude(), bounds.getMaxLongitude()) <= locality.radiusMeters;
    }

    public final boolean tableExists(SQLiteDatabase db, String tableName, String type) {
        // type separates tables from views, so a view named like a table is not mistaken for one.
        try (Cursor c = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type=? AND name=?",
                new String[]{ type, tableName })) {
            return c != null && c.moveToFirst();
        }
    }

    public final boolean hasColumn(SQLiteDatabase db, String table, String col) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c != null && c.moveToNext()) {
                if (col.equals(c.getString(1))) return true;
            }
        }
        return false;
    }

    public final SearchResult toPoiResult(PointOfInterest holder, LatLong userLocation, List queryWords) {
        String name = holder.getName();
        // Falls back to the English name, then drops unnamed POIs and names made of two or more
        // capital letters, a hyphen and digits, such as "AB-12".
        if (name == null || name.isEmpty()) name = holder.getName("en");
        if (name == null || name.isEmpty() || name.matches("^[A-Z]{2,}-\\d+$")) return null;

        double lat = holder.getLatitude();
        double lon = holder.getLongitude();
        double distance = userLocation.sphericalDistance(new LatLong(lat, lon));
        String category = holder.getCategory() != null ? holder.getCategory().getTitle() : "";
        Set params = holder.getTags();

        String phone = null, website = null, street = null, openingHours = null, cuisine = null, brand = null;
        if (params != null) {
            // When both a plain and a prefixed key are present, such as phone and contact:phone,
            // the one met last in the tag set's iteration order wins.
            for (Object o : params) {
                Tag param = (Tag) o;
                if (param.key == null || param.value == null) continue;
                switch (param.key) {
                    case "phone": case "contact:phone": phone = param.value; break;
                    case "website": case "url": case "contact:website": case "brand:website": website = param.value; break;
                    case "addr:street": street = param.value; break;
                    case "opening_hours": openingHours = param.value; break;
                    case "cuisine": cuisine = param.value; break;
                    case "brand": brand = param.value; break;
                }
            }
        }

        // multi-word query: require every word to appear somewhere in the POI's searchable fields
        if (queryWords.size() > 1) {
            StringBuilder all = new StringBuilder();
            all.append(normalizeName(name)).append(' ');
            if (category != null) all.append(normalizeName(category)).append(' ');
            if (params != null) {
                for (Object o : params) {
                    Tag param = (Tag) o;
                    if (param.value != null) all.append(normalizeName(param.value)).append(' ');
                }
            }
            String haystack = all.toString();
            for (Object w : queryWords) {
                if (!haystack.contains((String) w)) return null;
            }
        }

        return new SearchResult(name, category, distance, lat, lon,
                phone, website, street, openingHours, cuisine, brand, 1);
    }

    public final PoiCategoryFilter buildCategoryFilter(PoiPersistenceManager dbSource, List categories) {
        PoiCategoryManager indexSource = dbSource.getCategoryManager();
        // Builds an exact-match filter from the category titles found in this file; missing titles
        // and lookup errors are logged and skipped.
        ExactMatchPoiCategoryFilter categorySelector = new ExactMatchPoiCategoryFilter();

        int matched = 0;
        for (Object catName : categories) {
            try {
                PoiCategory node = indexSource.getPoiCategoryByTitle((String) catName);
                if (node != null) {
                    categorySelector.addCategory(node);
                    matched++;
                } else {
                    Log.w("MapSearch", "    Category not found: " + catName);
                }
            } catch (Exception e) {
                Log.w("MapSearch", "    Category error for '" + catName + "': " + e.getMessage());
            }
        }

        Log.d("MapSearch", "    Filter: " + matched + "/" + categories.size() + " categories matched");
        // Null when no title matched, which the POI searches treat as a reason to skip the file
        // instead of searching unfiltered.
        return matched == 0 ? null : categorySelector;
    }

    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
        // The haversine formula: atan2(√a, √(1−a)) is half the central angle, so multiplying by
        // 12,742,000 m, twice the mean Earth radius of 6,371 km, gives metres.
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 1.2742E07;
    }
}

/*
 * Holds one GPX file in memory: its tracks, routes and waypoints, plus display, hub-sync and
 * catalog metadata. It converts the file to and from a JSON object, and fromJson reads back, key
 * by key, what toJson writes. Flags and optional values are written only when set, so both sides
 * must agree on the defaults. makeDormant can drop the track and route lists, after caching
 * counts, bounds, name and summary, and keeps a loader. getTracks, getRoutes and toJson call
 * wakeUp, which puts the lists back through that loader, while count, bounds, name and path
 * queries answer from the cache. Waypoints and all metadata stay in memory the whole time.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubGpxFile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpxFile {
    /**
     * Not final because setId can replace it; copy keeps the same id, and fromJson requires it as
     * a string.
     */
    private String id;
    /**
     * Written to JSON only when true, so fromJson's false default covers the unset case.
     */
    public volatile boolean hubEditUnsynced = false;
    public volatile boolean hubRenamePending = false;
    /**
     * Stored name, written under "name" and required by fromJson. getDisplayName does not consult
     * it; it looks at metadataName and track or route names instead.
     */
    public String name;
    /**
     * fromJson substitutes an empty string when the key is absent.
     */
    public final String uri;
    /** GPX name from the file's metadata; preferred as the display name when set. */
    public String metadataName;
    /** GPX creator, or null when none was stored. */
    public String creator;
    /**
     * When false, getDistanceKm returns 0 for the whole file, whatever the tracks' own visibility.
     */
    public boolean visible;
    public boolean hideLabels;
    /**
     * The two-argument constructor takes the current wall-clock millis; fromJson uses 0 when the
     * key is missing.
     */
    public final long importedAt;

    /**
     * Volatile because makeDormant and wakeUp replace these lists wholesale under the object lock,
     * while the fast path in wakeUp and the getters read them without it. Reading the field
     * directly on a dormant file gives an empty list, not the points.
     */
    public volatile List<GpxTrack> tracks;
    public volatile List<GpxRoute> routes;
    /**
     * Final and never evicted, so code that reads waypoints (describeContents, getBounds when
     * awake, toJson) has no need to wake the file for them.
     */
    public final List<TrackWaypoint> waypoints;

    /**
     * File-level lock flag persisted as "progress_locked"; separate from hasLockedProgress, which
     * summarizes the tracks and routes at sleep.
     */
    public boolean progressLocked;

    /**
     * Reads the volatile flag below; it changes only inside the synchronized makeDormant and
     * wakeUp.
     */
    public boolean isDormant() {
        return dormant;
    }

    /**
     * True while the file's points are not in memory; the header counts below then hold the
     * summary. Touch geometry only through the getters, which wake the file.
     */
    public volatile boolean dormant = false;

    /** When the points were last read, in uptimeMillis. */
    public volatile long lastAccess = 0L;

    /**
     * Set only by makeDormant and read only while dormant; the awake getters count the live lists
     * instead.
     */
    public int trackCount;
    public int routeCount;
    public int pointCount;
    // Cached at sleep, like the counts above.
    public boolean hasPath;
    /**
     * Snapshot of hasFailedRouteCalc taken by makeDormant; hasFailedRouteCalc returns it while
     * dormant.
     */
    public boolean hasFailedRoute;
    /**
     * Recomputed by makeDormant from every track's isLocked and every route's isProgressLocked;
     * canSave lets a dormant file save only when it is true.
     */
    public boolean hasLockedProgress;
    /**
     * Display name captured at sleep; getDisplayName returns it while dormant unless metadataName
     * is set.
     */
    public String cachedName;
    /**
     * Bounds captured at sleep as [minLat, minLon, maxLat, maxLon], or null when the file had no
     * points; getBounds hands out a clone so callers cannot change the cache.
     */
    public double[] cachedBounds;
    /** Elevation statistics kept with the cached metadata; carried over when a file is replaced. */
    public double[] elevationStats;
    /**
     * getSummary's string captured at sleep and returned unchanged while dormant.
     */
    public String cachedSummary;
    /**
     * Set by makeDormant and used by wakeUp. With no loader, wakeUp cannot read the points and the
     * file stays dormant.
     */
    public volatile GpxFileLoader loader;

    /** Fetches a dormant file's points by id, or null when they can't be read. */
    public interface GpxFileLoader {
        /**
         * Only the returned file's tracks and routes are adopted by wakeUp; its other fields are
         * ignored, and null leaves the caller dormant.
         */
        GpxFile load(String id);
    }

    /**
     * Written as "hub_gpx_id" when non-null; fromJson turns an empty value back into null.
     */
    public String hubGpxId;
    /**
     * Persisted only when non-empty; hasSignatureTrackId applies the same test.
     */
    public String signatureTrackId;
    /** Account id the file was synced under, or null. */
    public String syncedAccountId;

    /** Owning folder id, or null. */
    public String folderId;

    /**
     * Persisted only when true, like the two flags after it; copy carries the navigation and
     * return-to-route flags but not this one.
     */
    public boolean isRecording;
    public boolean isNavigation;
    public boolean isReturnToRoute;
    /**
     * Persisted only when true and restored with a false default.
     */
    public boolean inverted;
    // File-wide line width and opacity; -1 = no override.
    public float lineWidth = -1f;
    public int lineOpacity = -1;

    /**
     * These four hub flags go to JSON only when true. groupActive and preview below are never
     * written by toJson.
     */
    public boolean hubSyncDeclined = false;
    public boolean hubCommunity = false;
    public boolean hubGroupCopy = false;
    public boolean hubCollectionCopy = false;
    public boolean groupActive = false;
    public boolean preview = false;

    /**
     * Written only when positive; fromJson passes the stored value, or 0 when absent, through
     * HubGpxFile.repairFutureMillis.
     */
    public volatile long serverModifiedAt = 0L;

    /** Runtime-only flag; not persisted. */
    public transient boolean dirty;

    /**
     * Persisted as "name_chosen_by_rider" only when true.
     */
    public boolean nameChosenByRider;

    /**
     * These string fields are written only when non-null and non-empty and come back through
     * optNonEmptyString, so an empty string does not survive a round trip: it returns as null.
     */
    public String description;
    public String warnings;
    public String tags;
    public String difficulty;
    public boolean isPublic;
    /**
     * -1 means unset. toJson writes it for any value of 0 or above, so 0 survives a round trip,
     * while fromJson restores -1 when the key is absent.
     */
    public int offRoadPercentage = -1;
    /**
     * Written only when above 0; fromJson defaults it to 0.
     */
    public int labelsVersion;
    public String continent;
    public String country;
    public String region;
    public String youtube;
    /**
     * Final list filled in place by readStringArray, which appends and drops null or empty
     * entries; toJson omits the key when the list is empty.
     */
    public final List<String> vehicles = new ArrayList<>();
    public String vehicleRidden;
    public String vehicleMax;
    /**
     * Persisted under the singular key "best_time", in both toJson and fromJson.
     */
    public final List<String> bestTimes = new ArrayList<>();

    /**
     * Stores the given lists as they are, without copying; fromJson passes its freshly built raw
     * lists here. Fields outside the parameter list keep their declared defaults.
     */
    public GpxFile(String id, String name, String uri, boolean visible,
                   long importedAt, List tracks,
                   List routes, List waypoints,
                   String hubGpxId) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.visible = visible;
        this.importedAt = importedAt;
        this.tracks = tracks;
        this.routes = routes;
        this.waypoints = waypoints;
        this.hubGpxId = hubGpxId;
    }

    /**
     * A new file gets a random UUID, starts visible with empty lists and no hub id, and takes the
     * current wall-clock time as its import time.
     */
    public GpxFile(String name, String uri) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.uri = uri;
        this.visible = true;
        this.importedAt = System.currentTimeMillis();
        this.tracks = new ArrayList<>();
        this.routes = new ArrayList<>();
        this.waypoints = new ArrayList<>();
    }

    /**
     * The new lists hold the same track, route and waypoint objects, so edits to an element show
     * in both files. Only four flags carry over; folder, hub, catalog and lock fields start at
     * their defaults. The lists are read directly and not through getTracks, so copying a dormant
     * file yields empty tracks and routes.
     */
    public GpxFile copy() {
        GpxFile copy = new GpxFile(
                this.id, this.name, this.uri, this.visible,
                this.importedAt,
                new ArrayList<>(this.tracks),
                new ArrayList<>(this.routes),
                new ArrayList<>(this.waypoints),
                this.hubGpxId
        );
        copy.isNavigation = this.isNavigation;
        copy.isReturnToRoute = this.isReturnToRoute;
        copy.lineWidth = this.lineWidth;
        copy.lineOpacity = this.lineOpacity;
        return copy;
    }

    /**
     * Builds the whole stored form in one pass: file fields, then tracks, routes and waypoints.
     * Each optional key here matches a default in fromJson. For example, is_public appears only
     * when true, and a missing key reads back as false.
     */
    public JSONObject toJson() throws JSONException {
        // A dormant file that could not be woken would serialize without its points; refuse instead.
        wakeUp();
        // wakeUp returns quietly on failure, so the flag has to be checked again here.
        if (dormant) {
            throw new JSONException("dormant file could not be woken: " + this.id);
        }
        JSONObject obj = new JSONObject();
        // id and name are the only file keys fromJson reads with getString; the rest are optional
        // there.
        obj.put("id", this.id);
        obj.put("name", this.name);
        // A blank metadataName is left out. getDisplayName would ignore it anyway, since it trims
        // and skips blank values.
        if (this.metadataName != null && !this.metadataName.trim().isEmpty()) {
            obj.put("metadata_name", this.metadataName);
        }
        // An empty creator is still written, and fromJson keeps it as an empty string because it
        // tests only for the key's presence.
        if (this.creator != null) {
            obj.put("creator", this.creator);
        }
        obj.put("uri", this.uri);
        obj.put("visible", this.visible);
        obj.put("importedAt", this.importedAt);
        if (this.hubGpxId != null) {
            obj.put("hub_gpx_id", this.hubGpxId);
        }
        if (this.signatureTrackId != null && !this.signatureTrackId.isEmpty()) {
            obj.put("signature_track_id", this.signatureTrackId);
        }
        if (this.syncedAccountId != null) {
            obj.put("synced_account_id", this.syncedAccountId);
        }
        if (this.folderId != null) {
            obj.put("folder_id", this.folderId);
        }
        if (this.description != null && !this.description.isEmpty()) obj.put("description", this.description);
        if (this.warnings != null && !this.warnings.isEmpty()) obj.put("warnings", this.warnings);
        if (this.tags != null && !this.tags.isEmpty()) obj.put("tags", this.tags);
        if (this.difficulty != null && !this.difficulty.isEmpty()) obj.put("difficulty", this.difficulty);
        if (this.isPublic) obj.put("is_public", true);
        if (this.offRoadPercentage >= 0) obj.put("off_road_percentage", this.offRoadPercentage);
        if (this.labelsVersion > 0) obj.put("labels_version", this.labelsVersion);
        if (this.continent != null && !this.continent.isEmpty()) obj.put("continent", this.continent);
        if (this.country != null && !this.country.isEmpty()) obj.put("country", this.country);
        if (this.region != null && !this.region.isEmpty()) obj.put("region", this.region);
        if (this.youtube != null && !this.youtube.isEmpty()) obj.put("youtube", this.youtube);
        // Both string lists go out as JSON arrays, and readStringArray reads them back.
        if (!this.vehicles.isEmpty()) obj.put("vehicles", new JSONArray(this.vehicles));
        if (this.vehicleRidden != null) obj.put("vehicle_ridden", this.vehicleRidden);
        if (this.vehicleMax != null) obj.put("vehicle_max", this.vehicleMax);
        if (!this.bestTimes.isEmpty()) obj.put("best_time", new JSONArray(this.bestTimes));
        
        if (this.isRecording) {
            obj.put("is_recording", true);
        }
        if (this.isNavigation) {
            obj.put("is_navigation", true);
        }
        if (this.isReturnToRoute) {
            obj.put("is_return_to_route", true);
        }
        if (this.hubSyncDeclined) obj.put("hub_sync_declined", true);
        if (this.hubCommunity) obj.put("hub_community", true);
        if (this.hubGroupCopy) obj.put("hub_group_copy", true);
        if (this.hubCollectionCopy) obj.put("hub_collection_copy", true);
        if (this.inverted) obj.put("inverted", true);
        // Widened to double for the JSON value; fromJson reads it with optDouble and narrows it
        // back to float through setLineWidth.
        if (this.lineWidth > 0f) obj.put("line_width", (double) this.lineWidth);
        if (this.lineOpacity > 0) obj.put("line_opacity", this.lineOpacity);
        if (this.progressLocked) obj.put("progress_locked", true);
        if (this.serverModifiedAt > 0L) {
            obj.put("server_modified_at", this.serverModifiedAt);
        }
        if (this.hubEditUnsynced) obj.put("hub_edit_unsynced", true);
        if (this.hubRenamePending) obj.put("hub_rename_pending", true);
        if (this.nameChosenByRider) obj.put("name_chosen_by_rider", true);
        // tracks
        JSONArray tracksArr = new JSONArray();
        for (GpxTrack track : this.tracks) {
            JSONObject trackObj = new JSONObject();
            // A null track name is written as "", and fromJson keeps it as "" rather than null.
            trackObj.put("name", track.getName() != null ? track.getName() : "");
            // getCreator goes under "color". On read, an empty color is passed as null to the
            // GpxTrack constructor's third argument.
            trackObj.put("color", track.getCreator() != null ? track.getCreator() : "");
            trackObj.put("visible", track.isVisible());
            if (track.getTitle() != null) {
                trackObj.put("userColor", track.getTitle());
            }
            // The key names differ from the getters: isHighlighted is stored as "reversed",
            // isLocked as "progressLocked", isClosed as "autoConverted", isPinned as
            // "straightLines". fromJson uses the same pairs in reverse.
            trackObj.put("reversed", track.isHighlighted());
            if (track.isLocked()) trackObj.put("progressLocked", true);
            if (track.isClosed()) trackObj.put("autoConverted", true);
            if (track.isPinned()) trackObj.put("straightLines", true);
            // anchorMode is written only together with anchorIdx. fromJson reads anchorMode only
            // when anchorIdx is non-empty, so an empty ranges array comes back as no ranges and no
            // label.
            if (track.getRanges() != null) {
                JSONArray anchorArr = new JSONArray();
                for (int a : track.getRanges()) anchorArr.put(a);
                trackObj.put("anchorIdx", anchorArr);
                if (track.getLabel() != null) trackObj.put("anchorMode", track.getLabel());
            }
            JSONArray segmentsArr = new JSONArray();
            // Segment boundaries are kept as nested arrays, so a track with two segments of 3 and
            // 5 points round-trips as [[p,p,p],[p,p,p,p,p]].
            for (List<GpxPoint> segment : track.getSegments()) {
                JSONArray segArr = new JSONArray();
                for (GpxPoint point : segment) {
                    JSONArray ptArr = new JSONArray();
                    ptArr.put(point.getLatitude());
                    ptArr.put(point.getLongitude());
                    ptArr.put(point.getElevation());
                    ptArr.put(point.getTime());
                    segArr.put(ptArr);
                }
                segmentsArr.put(segArr);
            }
            trackObj.put("segments", segmentsArr);
            tracksArr.put(trackObj);
        }
        obj.put("tracks", tracksArr);

        // routes
        JSONArray routesArr = new JSONArray();
        for (GpxRoute route : this.routes) {
            JSONObject routeObj = new JSONObject();
            // A null name or color becomes ""; fromJson turns an empty color into null but keeps
            // the name as "".
            routeObj.put("name", route.getName() != null ? route.getName() : "");
            routeObj.put("color", route.getColor() != null ? route.getColor() : "");
            routeObj.put("visible", route.isVisible());
            if (route.getUserColor() != null) {
                routeObj.put("userColor", route.getUserColor());
            }
            routeObj.put("reversed", route.isReversed());
            if (route.getDescription() != null) {
                routeObj.put("description", route.getDescription());
            }
            if (route.isProgressLocked()) {
                routeObj.put("progressLocked", true);
            }
            if (route.isStaleLine()) {
                routeObj.put("staleLine", true);
            }
            // calcFailReason is written only inside the failed case, but fromJson reads it on its
            // own, whatever calcFailed says.
            if (route.isCalcFailed()) {
                routeObj.put("calcFailed", true);
                if (route.getCalcFailReason() != null && !route.getCalcFailReason().isEmpty()) {
                    routeObj.put("calcFailReason", route.getCalcFailReason());
                }
            }
            JSONArray ptsArr = new JSONArray();
            for (GpxPoint point : route.getPoints()) {
                // A point takes the object form if it carries any extra state. For example,
                // originalIndex 0 counts (0 >= 0), so that point is written as {lat, lon, ele,
                // time, originalIndex: 0}. A plain enabled, unnamed point with originalIndex -1
                // becomes a bare four-element array. fromJson tells the two forms apart by type.
                if (point.getName() != null || !point.isEnabled() || point.isUserAdded() || point.getOriginalIndex() >= 0) {
                    // rich format, names, hidden state, custom markers, or source mapping
                    JSONObject ptObj = new JSONObject();
                    ptObj.put("lat", point.getLatitude());
                    ptObj.put("lon", point.getLongitude());
                    ptObj.put("ele", point.getElevation());
                    // Time and elevation are written in the object form even when zero; fromJson
                    // gives 0 for them only when the keys are missing.
                    ptObj.put("time", point.getTime());
                    if (point.getName() != null) ptObj.put("name", point.getName());
                    if (!point.isEnabled()) ptObj.put("enabled", false);
                    if (point.isUserAdded()) ptObj.put("userAdded", true);
                    if (point.getOriginalIndex() >= 0) ptObj.put("originalIndex", point.getOriginalIndex());
                    ptsArr.put(ptObj);
                } else {
                    // compact format: [lat, lon, ele, time]
                    JSONArray ptArr = new JSONArray();
                    ptArr.put(point.getLatitude());
                    ptArr.put(point.getLongitude());
                    ptArr.put(point.getElevation());
                    ptArr.put(point.getTime());
                    ptsArr.put(ptArr);
                }
            }
            routeObj.put("points", ptsArr);
            // Full routed geometry.
            JSONArray calcArr = new JSONArray();
            for (GpxPoint point : route.getCalculatedPoints()) {
                JSONArray ptArr = new JSONArray();
                ptArr.put(point.getLatitude());
                ptArr.put(point.getLongitude());
                ptArr.put(point.getElevation());
                ptArr.put(point.getTime());
                calcArr.put(ptArr);
            }
            routeObj.put("calculatedPoints", calcArr);
            // The three profile strings are written only when non-empty; fromJson passes
            // routingProfile to the GpxRoute constructor and the other two to setters.
            if (route.getRoutingProfile() != null && !route.getRoutingProfile().isEmpty()) {
                routeObj.put("routingProfile", route.getRoutingProfile());
            }
            if (route.getOriginalRoutingProfile() != null && !route.getOriginalRoutingProfile().isEmpty()) {
                routeObj.put("originalRoutingProfile", route.getOriginalRoutingProfile());
            }
            if (route.getForeignRoutingProfile() != null && !route.getForeignRoutingProfile().isEmpty()) {
                routeObj.put("foreignRoutingProfile", route.getForeignRoutingProfile());
            }
            if (route.getAdventureSettings() != null && !route.getAdventureSettings().isEmpty()) {
                routeObj.put("adventureSettings", route.getAdventureSettings());
            }
            if (route.isStraightLines()) {
                routeObj.put("straightLines", true);
            }
            // The time model goes out only alongside a positive total, and fromJson reads the
            // model only when the total is positive, so the two stay paired.
            if (route.getRouterTotalTimeSec() > 0) {
                routeObj.put("routerTotalTimeSec", route.getRouterTotalTimeSec());
                routeObj.put("routerTimeModel", route.getRouterTimeModel());
            }
            // serverBakedHash is written only when the route has one.
            if (route.hasServerBakedBlock()) {
                routeObj.put("serverBakedHash", route.getServerBakedHash());
            }

            // Each instruction becomes an object. getStartOffset and getEndOffset go under "lat"
            // and "lon", which fromJson passes to the InstructionPoint constructor; the remaining
            // getters map one-to-one onto the keys that fromJson hands to the matching setters.
            JSONArray instrArr = new JSONArray();
            for (RouteInstruction instr : route.getInstructionPoints()) {
                JSONObject instrObj = new JSONObject();
                instrObj.put("lat", instr.getStartOffset());
                instrObj.put("lon", instr.getEndOffset());
                instrObj.put("instruction", instr.getInstruction());
                if (instr.getName() != null) instrObj.put("roadName", instr.getName());
                if (instr.getRef() != null) instrObj.put("roadRef", instr.getRef());
                if (instr.getDestination() != null) instrObj.put("destination", instr.getDestination());
                if (instr.getTowards() != null) instrObj.put("destinationRef", instr.getTowards());
                if (instr.getNote() != null) instrObj.put("junctionRef", instr.getNote());
                if (instr.getExitNumber() != null) instrObj.put("surface", instr.getExitNumber());
                if (instr.getExitInfo() != null) instrObj.put("tracktype", instr.getExitInfo());
                if (instr.isHighlighted()) instrObj.put("unpaved", true);
                if (instr.isFerry()) instrObj.put("stopSign", true);
                if (instr.isHighwayRamp()) instrObj.put("giveWay", true);
                if (instr.isWaypoint()) instrObj.put("passthrough", true);
                if (instr.hasAlternate()) instrObj.put("slightTurnNoise", true);
                if (instr.isFinal()) instrObj.put("clusteredNoise", true);
                // Written whenever hasLegIndex is true, but fromJson restores it only when above
                // 0, so a leg index of 0 does not survive a round trip.
                if (instr.hasLegIndex()) instrObj.put("maxSpeed", instr.getLegIndex());
                // fromJson treats a missing key as NaN and restores the value only when it is a
                // number.
                if (instr.hasDistance()) instrObj.put("roundaboutAngleDeg", instr.getDistance());
                if (instr.hasSubSteps()) instrObj.put("laneTurns", new JSONArray(instr.getSubSteps()));
                // Each approach point is written as a latitude and longitude pair; fromJson
                // restores a pair only when both halves are present.
                if (instr.hasLocation()) {
                    instrObj.put("approachLat", instr.getLatitude());
                    instrObj.put("approachLon", instr.getLongitude());
                }
                if (instr.hasFromLocation()) {
                    instrObj.put("farApproachLat", instr.getFromLatitude());
                    instrObj.put("farApproachLon", instr.getFromLongitude());
                }
                instrArr.put(instrObj);
            }
            // With no instructions the key is left out, and fromJson then skips
            // setInstructionPoints entirely.
            if (instrArr.length() > 0) {
                routeObj.put("instructions", instrArr);
            }
            routesArr.put(routeObj);
        }
        obj.put("routes", routesArr);

        // waypoints
        JSONArray waypointsArr = new JSONArray();
        for (TrackWaypoint wp : this.waypoints) {
            JSONObject wpObj = new JSONObject();
            // getCategory is stored as "desc" and getDescription as "sym". On read, an empty sym
            // becomes null, while name and desc stay as "".
            wpObj.put("name", wp.getName() != null ? wp.getName() : "");
            wpObj.put("desc", wp.getCategory() != null ? wp.getCategory() : "");
            wpObj.put("lat", wp.getLatitude());
            wpObj.put("lon", wp.getLongitude());
            wpObj.put("ele", wp.getElevation());
            wpObj.put("sym", wp.getDescription() != null ? wp.getDescription() : "");
            // Each of these keys appears only when it differs from the default fromJson applies:
            // visible true, priority false, no planned arrival (-1), 0 stop minutes, nav card off.
            if (!wp.isEnabled()) wpObj.put("visible", false);
            if (wp.isSelected()) wpObj.put("priority", true);
            if (wp.hasTimeOfDay()) wpObj.put("plannedArrival", wp.getTimeOfDay());
            if (wp.hasDuration())  wpObj.put("stopMinutes", wp.getDurationMinutes());
            if (wp.isHighlighted()) wpObj.put("show_nav_card", true);
            // Warning radius is omitted at its 1000 m default, which fromJson restores; then the warning message.
            if (wp.getThreshold() != 1000) wpObj.put("warning_distance_m", wp.getThreshold());
            // getLabel holds the warning message; empty or null writes nothing and reads back as
            // null.
            String msg = wp.getLabel();
            if (msg != null && !msg.isEmpty()) wpObj.put("warning_message", msg);
            waypointsArr.put(wpObj);
        }
        obj.put("waypoints", waypointsArr);
        return obj;
    }

    /**
     * Rebuilds a file from toJson's output, applying a default to each missing optional key. A
     * missing id or name, a missing lat or lon in an object point, instruction or waypoint, or a
     * compact point array with fewer than four entries throws JSONException. The file is built
     * only after the tracks, routes and waypoints are parsed.
     */
    public static GpxFile fromJson(JSONObject obj) throws JSONException {
        String id = obj.getString("id");
        String name = obj.getString("name");
        String uri = obj.optString("uri", "");
        boolean visible = obj.optBoolean("visible", true);
        long importedAt = obj.optLong("importedAt", 0);
        
        String hubGpxId = null;
        // The key is present but empty: the file is treated as not linked to the hub.
        if (obj.has("hub_gpx_id")) {
            hubGpxId = obj.optString("hub_gpx_id", "");
            if (hubGpxId.isEmpty()) hubGpxId = null;
        }

        // Raw lists, handed straight to the constructor, which keeps them without copying.
        List tracks = new ArrayList();
        List routes = new ArrayList();
        List waypoints = new ArrayList();

        // tracks
        JSONArray tracksArr = obj.optJSONArray("tracks");
        if (tracksArr != null) {
            for (int i = 0; i < tracksArr.length(); i++) {
                JSONObject trackObj = tracksArr.getJSONObject(i);
                String trackName = trackObj.optString("name", "");
                List segments = new ArrayList();
                JSONArray segmentsArr = trackObj.optJSONArray("segments");
                if (segmentsArr != null) {
                    for (int s = 0; s < segmentsArr.length(); s++) {
                        JSONArray segArr = segmentsArr.getJSONArray(s);
                        List segment = new ArrayList();
                        for (int p = 0; p < segArr.length(); p++) {
                            // Track points are read only in the compact array form; an object here
                            // makes getJSONArray throw.
                            JSONArray ptArr = segArr.getJSONArray(p);
                            segment.add(new GpxPoint(
                                    ptArr.getDouble(0),
                                    ptArr.getDouble(1),
                                    ptArr.getDouble(2),
                                    ptArr.getLong(3)
                            ));
                        }
                        segments.add(segment);
                    }
                }
                String color = trackObj.optString("color", "");
                GpxTrack track = new GpxTrack(trackName, segments, color.isEmpty() ? null : color);
                track.setVisible(trackObj.optBoolean("visible", true));
                String userColor = trackObj.optString("userColor", "");
                if (!userColor.isEmpty()) {
                    track.setTitle(userColor);
                }
                track.setHighlighted(trackObj.optBoolean("reversed", false));
                track.setLocked(trackObj.optBoolean("progressLocked", false));
                track.setClosed(trackObj.optBoolean("autoConverted", false));
                track.setPinned(trackObj.optBoolean("straightLines", false));
                JSONArray anchorArr = trackObj.optJSONArray("anchorIdx");
                if (anchorArr != null && anchorArr.length() > 0) {
                    int[] ranges = new int[anchorArr.length()];
                    // Entries that are not integers become -1 rather than failing the whole file.
                    for (int ai = 0; ai < ranges.length; ai++) ranges[ai] = anchorArr.optInt(ai, -1);
                    track.setRanges(ranges);
                    // Null when the key is absent, matching toJson, which writes it only when the
                    // label is non-null.
                    track.setLabel(trackObj.optString("anchorMode", null));
                }
                tracks.add(track);
            }
        }

        // routes
        JSONArray routesArr = obj.optJSONArray("routes");
        if (routesArr != null) {
            for (int i = 0; i < routesArr.length(); i++) {
                JSONObject routeObj = routesArr.getJSONObject(i);
                String key = routeObj.optString("name", "");
                List points = new ArrayList();
                JSONArray ptsArr = routeObj.optJSONArray("points");
                if (ptsArr != null) {
                    for (int p = 0; p < ptsArr.length(); p++) {
                        // The rich and compact forms written by toJson are told apart by the
                        // element's JSON type.
                        Object ptObj = ptsArr.get(p);
                        GpxPoint point;
                        if (ptObj instanceof JSONObject) {
                            JSONObject pt = (JSONObject) ptObj;
                            // The object form needs lat and lon; elevation and time fall back to 0
                            // and the name to null.
                            point = new GpxPoint(
                                    pt.getDouble("lat"),
                                    pt.getDouble("lon"),
                                    pt.optDouble("ele", 0.0),
                                    pt.optLong("time", 0),
                                    pt.optString("name", null)
                            );
                            // empty names are stored as null
                            if (point.getName() != null && point.getName().isEmpty()) {
                                point.setName(null);
                            }
                            point.setEnabled(pt.optBoolean("enabled", true));
                            point.setUserAdded(pt.optBoolean("userAdded", false));
                            // -1 is the same "no source index" value that makes toJson pick the
                            // compact form, so such a point is written compact again next time.
                            point.setOriginalIndex(pt.optInt("originalIndex", -1));
                        } else {
                            JSONArray pt = ptsArr.getJSONArray(p);
                            point = new GpxPoint(
                                    pt.getDouble(0),
                                    pt.getDouble(1),
                                    pt.getDouble(2),
                                    pt.getLong(3)
                            );
                        }
                        points.add(point);
                    }
                }
                String color = routeObj.optString("color", "");
                String routingProfileFileName = routeObj.optString("routingProfile", "");
                // Empty color and routing profile strings are passed as null.
                GpxRoute route = new GpxRoute(key, points, color.isEmpty() ? null : color, routingProfileFileName.isEmpty() ? null : routingProfileFileName);
                route.setVisible(routeObj.optBoolean("visible", true));
                String originalRoutingProfile = routeObj.optString("originalRoutingProfile", "");
                if (!originalRoutingProfile.isEmpty()) {
                    route.setOriginalRoutingProfile(originalRoutingProfile);
                }
                String foreignRoutingProfile = routeObj.optString("foreignRoutingProfile", "");
                if (!foreignRoutingProfile.isEmpty()) {
                    route.setForeignRoutingProfile(foreignRoutingProfile);
                }
                String note = routeObj.optString("userColor", "");
                if (!note.isEmpty()) {
                    route.setUserColor(note);
                }
                route.setReversed(routeObj.optBoolean("reversed", false));
                String displayName = routeObj.optString("description", "");
                if (!displayName.isEmpty()) {
                    route.setDescription(displayName);
                }
                route.setProgressLocked(routeObj.optBoolean("progressLocked", false));
                route.setStraightLines(routeObj.optBoolean("straightLines", false));
                route.setCalcFailed(routeObj.optBoolean("calcFailed", false));
                String failReason = routeObj.optString("calcFailReason", "");
                if (!failReason.isEmpty()) {
                    route.setCalcFailReason(failReason);
                }

                String adventureSettings = routeObj.optString("adventureSettings", "");
                if (!adventureSettings.isEmpty()) {
                    route.setAdventureSettings(adventureSettings);
                }

                // -1 stands in for a missing key; only a positive total sets the time and its
                // model, so a stored 0 leaves both untouched.
                double firstTotal = routeObj.optDouble("routerTotalTimeSec", -1.0);
                if (firstTotal > 0.0) {
                    int firstUnit = routeObj.optInt("routerTimeModel", 0);
                    route.setRouterTotalTimeSec(firstTotal, firstUnit);
                }
                // serverBakedHash — an empty value means none.
                String bakedHash = routeObj.optString("serverBakedHash", "");
                if (!bakedHash.isEmpty()) route.setServerBakedHash(bakedHash);

                // When the key is absent, setCalculatedPoints is not called and the route keeps
                // whatever the constructor gave it.
                JSONArray calcArr = routeObj.optJSONArray("calculatedPoints");
                if (calcArr != null) {
                    List calcPoints = new ArrayList();
                    for (int cp = 0; cp < calcArr.length(); cp++) {
                        JSONArray pt = calcArr.getJSONArray(cp);
                        calcPoints.add(new GpxPoint(
                                pt.getDouble(0),
                                pt.getDouble(1),
                                pt.getDouble(2),
                                pt.getLong(3)
                        ));
                    }
                    route.setCalculatedPoints(calcPoints);
                }

                JSONArray instrArr = routeObj.optJSONArray("instructions");
                if (instrArr != null) {
                    List instrList = new ArrayList();
                    for (int ins = 0; ins < instrArr.length(); ins++) {
                        JSONObject instrObj = instrArr.getJSONObject(ins);
                        InstructionPoint instr = new InstructionPoint(
                                instrObj.getDouble("lat"),
                                instrObj.getDouble("lon"),
                                instrObj.optString("instruction", "")
                        );
                        // optString with a null fallback returns null for missing keys, so only
                        // keys toJson actually wrote reach the setters.
                        String vName = instrObj.optString("roadName", null);
                        String vRef = instrObj.optString("roadRef", null);
                        String vDest = instrObj.optString("destination", null);
                        String vDestRef = instrObj.optString("destinationRef", null);
                        String vJunction = instrObj.optString("junctionRef", null);
                        String vSurface = instrObj.optString("surface", null);
                        String vTrackType = instrObj.optString("tracktype", null);
                        if (vName != null) instr.setName(vName);
                        if (vRef != null) instr.setRef(vRef);
                        if (vDest != null) instr.setDestination(vDest);
                        if (vDestRef != null) instr.setTowards(vDestRef);
                        if (vJunction != null) instr.setNote(vJunction);
                        if (vSurface != null) instr.setExitNumber(vSurface);
                        if (vTrackType != null) instr.setExitInfo(vTrackType);
                        if (instrObj.optBoolean("unpaved", false)) instr.setHighlighted(true);
                        if (instrObj.optBoolean("stopSign", false)) instr.setFerry(true);
                        if (instrObj.optBoolean("giveWay", false)) instr.setHighwayRamp(true);
                        if (instrObj.optBoolean("passthrough", false)) instr.setWaypoint(true);
                        if (instrObj.optBoolean("slightTurnNoise", false)) instr.setAlternate(true);
                        if (instrObj.optBoolean("clusteredNoise", false)) instr.setFinal(true);
                        // A missing key reads as -1, so values of zero or below never reach
                        // setLegIndex.
                        int maxSpeed = instrObj.optInt("maxSpeed", -1);
                        if (maxSpeed > 0) instr.setLegIndex(maxSpeed);

                        // Roundabout turning angle; NaN means absent.
                        double angle = instrObj.optDouble("roundaboutAngleDeg", Double.NaN);
                        if (!Double.isNaN(angle)) instr.setDistance(angle);
                        JSONArray laneArr = instrObj.optJSONArray("laneTurns");
                        if (laneArr != null && laneArr.length() > 0) {
                            // Non-string entries are converted by optString; a missing entry
                            // becomes "".
                            List lanes = new ArrayList(laneArr.length());
                            for (int li = 0; li < laneArr.length(); li++) {
                                lanes.add(laneArr.optString(li, ""));
                            }
                            instr.setSubSteps(lanes);
                        }
                        // Approach points; NaN means absent.
                        double aLat = instrObj.optDouble("approachLat", Double.NaN);
                        double aLon = instrObj.optDouble("approachLon", Double.NaN);
                        if (!Double.isNaN(aLat) && !Double.isNaN(aLon)) {
                            instr.setLocation(aLat, aLon);
                        }
                        double fLat = instrObj.optDouble("farApproachLat", Double.NaN);
                        double fLon = instrObj.optDouble("farApproachLon", Double.NaN);
                        if (!Double.isNaN(fLat) && !Double.isNaN(fLon)) {
                            instr.setFromLocation(fLat, fLon);
                        }
                        instrList.add(instr);
                    }
                    route.setInstructionPoints(instrList);
                }

                // staleLine only counts if the route actually has points.
                boolean wasCalculated = routeObj.optBoolean("staleLine", false);
                route.setStaleLine(wasCalculated && route.hasCalculatedRoute());


                routes.add(route);
            }
        }

        // waypoints
        JSONArray waypointsArr = obj.optJSONArray("waypoints");
        if (waypointsArr != null) {
            for (int i = 0; i < waypointsArr.length(); i++) {
                JSONObject wpObj = waypointsArr.getJSONObject(i);
                // An empty symbol becomes null in the constructor's last argument.
                String sym = wpObj.optString("sym", "");
                TrackWaypoint wp = new TrackWaypoint(
                        wpObj.optString("name", ""),
                        wpObj.optString("desc", ""),
                        wpObj.getDouble("lat"),
                        wpObj.getDouble("lon"),
                        wpObj.optDouble("ele", 0.0),
                        sym.isEmpty() ? null : sym
                );
                wp.setEnabled(wpObj.optBoolean("visible", true));
                wp.setSelected(wpObj.optBoolean("priority", false));
                wp.setTimeOfDay(wpObj.optInt("plannedArrival", -1));
                wp.setDurationMinutes(wpObj.optInt("stopMinutes", 0));
                wp.setHighlighted(wpObj.optBoolean("show_nav_card", false));
                // 1000 m is the default here, so a waypoint saved at that radius, with the key
                // left out by toJson, returns to 1000.
                wp.setThreshold(wpObj.optInt("warning_distance_m", 1000));
                String warnMsg = wpObj.optString("warning_message", "");
                wp.setLabel(warnMsg.isEmpty() ? null : warnMsg);
                waypoints.add(wp);
            }
        }

        // Scalar fields are assigned after construction; the constructor takes only the identity,
        // the lists and the hub id.
        GpxFile file = new GpxFile(id, name, uri, visible, importedAt,
                tracks, routes, waypoints, hubGpxId);
        file.isRecording = obj.optBoolean("is_recording", false);
        file.isNavigation = obj.optBoolean("is_navigation", false);
        file.isReturnToRoute = obj.optBoolean("is_return_to_route", false);

        // Server time goes through HubGpxFile.repairFutureMillis before it is stored.
        file.serverModifiedAt = HubGpxFile.repairFutureMillis(obj.optLong("server_modified_at", 0L));
        file.metadataName = obj.optString("metadata_name", null);
        // Absent gives null, while present-but-empty stays "", matching toJson, which writes
        // creator whenever it is non-null.
        file.creator = obj.has("creator") ? obj.optString("creator", "") : null;
        file.hubEditUnsynced = obj.optBoolean("hub_edit_unsynced", false);
        file.hubRenamePending = obj.optBoolean("hub_rename_pending", false);
        file.nameChosenByRider = obj.optBoolean("name_chosen_by_rider", false);
        file.hubSyncDeclined = obj.optBoolean("hub_sync_declined", false);
        file.hubCommunity = obj.optBoolean("hub_community", false);
        file.hubGroupCopy = obj.optBoolean("hub_group_copy", false);
        file.hubCollectionCopy = obj.optBoolean("hub_collection_copy", false);
        // Empty and absent both leave the field null; the synced account and folder blocks below
        // follow the same rule.
        String sigId = obj.has("signature_track_id") ? obj.optString("signature_track_id", "") : null;
        if (sigId != null && !sigId.isEmpty()) file.signatureTrackId = sigId;
        file.inverted = obj.optBoolean("inverted", false);
        // Going through the setters turns the -1 defaults, and any zero or negative stored value,
        // into the -1 "no override" marker.
        file.setLineWidth((float) obj.optDouble("line_width", -1.0));
        file.setLineOpacity(obj.optInt("line_opacity", -1));
        file.progressLocked = obj.optBoolean("progress_locked", false);
        {
            String syncedId = obj.has("synced_account_id") ? obj.optString("synced_account_id", "") : null;
            if (syncedId != null && !syncedId.isEmpty()) file.syncedAccountId = syncedId;
        }
        {
            String folderId = obj.has("folder_id") ? obj.optString("folder_id", "") : null;
            if (folderId != null && !folderId.isEmpty()) file.folderId = folderId;
        }
        file.description = optNonEmptyString(obj, "description");
        file.warnings = optNonEmptyString(obj, "warnings");
        file.tags = optNonEmptyString(obj, "tags");
        file.difficulty = optNonEmptyString(obj, "difficulty");
        file.isPublic = obj.optBoolean("is_public", false);
        file.offRoadPercentage = obj.optInt("off_road_percentage", -1);
        file.labelsVersion = obj.optInt("labels_version", 0);
        file.continent = optNonEmptyString(obj, "continent");
        file.country = optNonEmptyString(obj, "country");
        file.region = optNonEmptyString(obj, "region");
        file.youtube = optNonEmptyString(obj, "youtube");
        // Appends into the file's final lists, which are empty on a freshly constructed file.
        readStringArray(obj, "vehicles", file.vehicles);
        file.vehicleRidden = optNonEmptyString(obj, "vehicle_ridden");
        file.vehicleMax = optNonEmptyString(obj, "vehicle_max");
        readStringArray(obj, "best_time", file.bestTimes);
        return file;
    }

    /**
     * Returns null for an absent key or an empty value, and otherwise the value as optString
     * renders it: "" gives null, "Alps" gives "Alps".
     */
    public static String optNonEmptyString(JSONObject obj, String key) {
        if (!obj.has(key)) return null;
        String v = obj.optString(key, "");
        return v.isEmpty() ? null : v;
    }

    /**
     * Appends to out without clearing it, skipping null and empty entries. An absent key, or a key
     * that is not an array, adds nothing.
     */
    public static void readStringArray(JSONObject obj, String key, List out) {
        JSONArray arr = obj.optJSONArray(key);
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, null);
            if (s != null && !s.isEmpty()) out.add(s);
        }
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public String getMetadataName() {
        return this.metadataName;
    }

    public void setMetadataName(String metadataName) {
        this.metadataName = metadataName;
    }

    /** GPX creator, or null when unknown. */
    public String getCreator() {
        return this.creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return this.uri;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Read the points back in if they're sleeping. Idempotent, cheap when already awake.
     */
    public final void wakeUp() {
        if (!dormant) {
            lastAccess = android.os.SystemClock.uptimeMillis();
            return;
        }
        // Re-checked under the lock so that concurrent callers read the file only once.
        synchronized (this) {
            if (!dormant) return;

            // The start time feeds only the duration shown in the log line.
            long start = android.os.SystemClock.uptimeMillis();
            GpxFile full = loader != null ? loader.load(id) : null;
            if (full == null) {
                // Staying dormant is the safe answer: a dormant file refuses to be saved.
                Log.e("GpxFile", "DORMANT file could not be read back: " + name + " (" + id + ")"
                        + ". It stays dormant and will refuse to be saved.");
                return;
            }

            // The lists are assigned before dormant is cleared. Both fields are volatile, so a
            // thread that sees dormant false in the unlocked check also sees the loaded lists.
            tracks = full.tracks;
            routes = full.routes;
            dormant = false;
            lastAccess = android.os.SystemClock.uptimeMillis();
            android.os.Looper main = android.os.Looper.getMainLooper();
            boolean onMain = main != null && android.os.Looper.myLooper() == main;
            // pointCount is the count cached at sleep; it is not recomputed from the loaded lists.
            String line = "woke " + name + ": " + pointCount + " points in "
                    + (lastAccess - start) + " ms on " + Thread.currentThread().getName();
            // A main-thread wake is logged as a warning with a Throwable, so the calling stack
            // appears in the log.
            if (onMain) {
                // Waking on the main thread is logged with a stack trace.
                Log.w("GpxFile", line, new Throwable("woken on the main thread"));
            } else {
                Log.i("GpxFile", line);
            }
        }
    }

    /**
     * Evict the points, keeping the same object. Returns false without a loader or an id.
     */
    public synchronized boolean makeDormant(GpxFileLoader loader) {
        if (dormant) return true;
        if (loader == null || id == null) return false;

        // Every cache below must be filled while dormant is still false: countPoints,
        // hasNavigablePath, getDisplayName, getBounds and getSummary all answer from these caches
        // once it is true, so setting it earlier would store stale values.
        trackCount = tracks.size();
        routeCount = routes.size();
        pointCount = countPoints();
        // Cached before the points go: afterwards both would walk empty lists.
        hasPath = hasNavigablePath();
        hasFailedRoute = hasFailedRouteCalc();
        // Reset before the loops so a lock seen at an earlier sleep does not carry over.
        hasLockedProgress = false;
        for (GpxTrack track : tracks) {
            if (track != null && track.isLocked()) hasLockedProgress = true;
        }
        for (GpxRoute route : routes) {
            if (route != null && route.isProgressLocked()) hasLockedProgress = true;
        }
        // Taken through getDisplayName, so it holds the trimmed metadata name when that is set,
        // otherwise the first named track or route, or null.
        cachedName = getDisplayName();
        cachedBounds = getBounds();
        cachedSummary = getSummary();

        this.loader = loader;
        // Fresh empty lists, not null, so loops over tracks and routes still run safely while the
        // file sleeps.
        tracks = new ArrayList<>();
        routes = new ArrayList<>();
        dormant = true;
        return true;
    }

    /** True when awake, or while dormant when a track or route had locked progress. */
    public boolean canSave() {
        return !dormant || hasLockedProgress;
    }

    public long getImportedAt() {
        return this.importedAt;
    }

    /**
     * Returns the live list. If waking failed, that is the empty list left by makeDormant.
     */
    public List<GpxTrack> getTracks() {
        wakeUp();
        return this.tracks;
    }

    public List<GpxRoute> getRoutes() {
        wakeUp();
        return this.routes;
    }

    public List<TrackWaypoint> getWaypoints() {
        return this.waypoints;
    }

    public boolean isProgressLocked() {
        return progressLocked;
    }

    public void setProgressLocked(boolean progressLocked) {
        this.progressLocked = progressLocked;
    }

    /**
     * Counts track segment points plus each route's raw points; calculated points are not included
     * here, unlike countAllPoints.
     */
    public int countPoints() {
        // A dormant file answers from the count cached at sleep.
        if (dormant) return pointCount;
        int n = 0;
        for (GpxTrack t : tracks) {
            for (List seg : t.getSegments()) n += seg.size();
        }
        for (GpxRoute r : routes) {
            n += r.getPoints().size();
        }
        return n;
    }

    public int getTrackCount() {
        if (dormant) return trackCount;
        return tracks.size();
    }

    public int getRouteCount() {
        if (dormant) return routeCount;
        return routes.size();
    }

    /**
     * Adds calculated route points to the raw ones and skips null entries. While dormant it
     * returns 0, not the cached pointCount.
     */
    public long countAllPoints() {
        // Dormant, the points are gone and are not read back for this.
        if (dormant) return 0;
        long n = 0;
        for (GpxTrack t : tracks) {
            if (t == null || t.getSegments() == null) continue;
            for (List seg : t.getSegments()) if (seg != null) n += seg.size();
        }
        for (GpxRoute r : routes) {
            if (r == null) continue;
            if (r.getPoints() != null) n += r.getPoints().size();
            if (r.getCalculatedPoints() != null) n += r.getCalculatedPoints().size();
        }
        return n;
    }

    /**
     * Counts only visible tracks and routes, using a route's calculated points when there are any,
     * otherwise its raw points. For example, a visible route with 120 calculated and 5 raw points
     * adds 120; with no calculated points it adds 5.
     */
    public long countEnabledPoints() {
        // Dormant, the points are gone and are not read back for this.
        if (dormant) return 0;
        long n = 0;
        for (GpxTrack t : tracks) {
            if (t == null || !t.isVisible() || t.getSegments() == null) continue;
            for (List seg : t.getSegments()) if (seg != null) n += seg.size();
        }
        for (GpxRoute r : routes) {
            if (r == null || !r.isVisible()) continue;
            List pts = r.getCalculatedPoints();
            if (pts == null || pts.isEmpty()) pts = r.getPoints();
            if (pts != null) n += pts.size();
        }
        return n;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWarnings() {
        return this.warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public String getTags() {
        return this.tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getDifficulty() {
        return this.difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public boolean isPublic() {
        return this.isPublic;
    }

    public void setPublic(boolean aPublic) {
        this.isPublic = aPublic;
    }

    public int getOffRoadPercentage() {
        return this.offRoadPercentage;
    }

    public void setOffRoadPercentage(int offRoadPercentage) {
        this.offRoadPercentage = offRoadPercentage;
    }

    public int getLabelsVersion() {
        return this.labelsVersion;
    }

    public void setLabelsVersion(int labelsVersion) {
        this.labelsVersion = labelsVersion;
    }

    public String getContinent() {
        return this.continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getYoutube() {
        return this.youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public List getVehicles() {
        return this.vehicles;
    }

    public String getVehicleRidden() {
        return this.vehicleRidden;
    }

    public void setVehicleRidden(String vehicleRidden) {
        // Empty strings are stored as null, matching fromJson's optNonEmptyString; setVehicleMax
        // does the same.
        this.vehicleRidden = vehicleRidden == null || vehicleRidden.isEmpty() ? null : vehicleRidden;
    }

    public String getVehicleMax() {
        return this.vehicleMax;
    }

    public void setVehicleMax(String vehicleMax) {
        this.vehicleMax = vehicleMax == null || vehicleMax.isEmpty() ? null : vehicleMax;
    }

    public List getBestTimes() {
        return this.bestTimes;
    }

    public String getHubGpxId() {
        return this.hubGpxId;
    }

    public void setHubGpxId(String hubGpxId) {
        this.hubGpxId = hubGpxId;
    }

    public String getSignatureTrackId() {
        return this.signatureTrackId;
    }

    public boolean hasSignatureTrackId() {
        return this.signatureTrackId != null && !this.signatureTrackId.isEmpty();
    }

    public void setSignatureTrackId(String signatureTrackId) {
        this.signatureTrackId = signatureTrackId;
    }

    public String getSyncedAccountId() {
        return this.syncedAccountId;
    }

    public void setSyncedAccountId(String syncedAccountId) {
        this.syncedAccountId = syncedAccountId;
    }

    public String getFolderId() {
        return this.folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public boolean isRecording() {
        return this.isRecording;
    }

    public void setRecording(boolean recording) {
        this.isRecording = recording;
    }

    public boolean isNavigation() {
        return this.isNavigation;
    }

    public void setNavigation(boolean navigation) {
        this.isNavigation = navigation;
    }

    public boolean isReturnToRoute() {
        return this.isReturnToRoute;
    }

    public void setReturnToRoute(boolean returnToRoute) {
        this.isReturnToRoute = returnToRoute;
    }

    public boolean isInverted() {
        return this.inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public float getLineWidth() {
        return this.lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        // 0 or a negative width becomes -1, for example 0 becomes -1 and 2.5 stays 2.5;
        // hasLineWidth then tests for a positive value.
        this.lineWidth = lineWidth > 0f ? lineWidth : -1f;
    }

    public int getLineOpacity() {
        return this.lineOpacity;
    }

    public void setLineOpacity(int lineOpacity) {
        this.lineOpacity = lineOpacity > 0 ? lineOpacity : -1;
    }

    public boolean hasLineWidth() {
        return lineWidth > 0f;
    }

    public boolean hasLineOpacity() {
        return lineOpacity > 0;
    }

    /** True if any visible track or enabled route has at least two points to draw. */
    public boolean hasNavigablePath() {
        // A dormant file answers from the flag cached at sleep.
        if (dormant) return hasPath;
        if (tracks != null) {
            for (GpxTrack track : tracks) {
                if (track != null && track.isVisible() && track.getSegments() != null) {
                    for (List segment : track.getSegments()) {
                        if (segment != null && segment.size() >= 2) return true;
                    }
                }
            }
        }
        if (routes != null) {
            for (GpxRoute route : routes) {
                if (route == null || !route.isVisible()) continue;
                // Prefer the calculated geometry; navigation files never fall back on the raw points.
                List points = route.hasCalculatedRoute() ? route.getCalculatedPoints() : (isNavigation ? null : route.getPoints());
                if (points != null && points.size() >= 2) return true;
            }
        }
        return false;
    }

    /** True when one of the routes' calculation failed. */
    public boolean hasFailedRouteCalc() {
        if (dormant) return hasFailedRoute;
        if (routes == null) return false;
        for (GpxRoute route : routes) {
            if (route != null && route.isCalcFailed()) return true;
        }
        return false;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public long getServerModifiedAt() {
        return this.serverModifiedAt;
    }

    public void setServerModifiedAt(long serverModifiedAt) {
        this.serverModifiedAt = serverModifiedAt;
    }

    public boolean isHubEditUnsynced() {
        return this.hubEditUnsynced;
    }

    public void setHubEditUnsynced(boolean hubEditUnsynced) {
        this.hubEditUnsynced = hubEditUnsynced;
    }

    public boolean isHubRenamePending() {
        return this.hubRenamePending;
    }

    public void setHubRenamePending(boolean hubRenamePending) {
        this.hubRenamePending = hubRenamePending;
    }

    public boolean isNameChosenByRider() {
        return this.nameChosenByRider;
    }

    public void setNameChosenByRider(boolean nameChosenByRider) {
        this.nameChosenByRider = nameChosenByRider;
    }

    public boolean isHubSyncDeclined() {
        return this.hubSyncDeclined;
    }

    public void setHubSyncDeclined(boolean hubSyncDeclined) {
        this.hubSyncDeclined = hubSyncDeclined;
    }

    public boolean isHubCommunity() {
        return this.hubCommunity;
    }

    public void setHubCommunity(boolean hubCommunity) {
        this.hubCommunity = hubCommunity;
    }

    public boolean isHubGroupCopy() {
        return this.hubGroupCopy;
    }

    public void setHubGroupCopy(boolean hubGroupCopy) {
        this.hubGroupCopy = hubGroupCopy;
    }

    /** The group's active track, loaded for the ride (GpxMapLayerManager); runtime only. */
    public boolean isGroupActive() {
        return this.groupActive;
    }

    public void setGroupActive(boolean groupActive) {
        this.groupActive = groupActive;
    }

    /** A file shown only as a preview; runtime only. */
    public boolean isPreview() {
        return this.preview;
    }

    public boolean isHubCollectionCopy() {
        return this.hubCollectionCopy;
    }

    public void setHubCollectionCopy(boolean hubCollectionCopy) {
        this.hubCollectionCopy = hubCollectionCopy;
    }

    /** "42 tracks, 3 routes, 2 waypoints" or "Empty file". */
    public String describeContents() {
        StringBuilder sb = new StringBuilder();
        int tc = getTrackCount();
        int rc = getRouteCount();
        if (tc > 0) {
            sb.append(tc).append(tc == 1 ? " track" : " tracks");
        }
        if (rc > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(rc).append(rc == 1 ? " route" : " routes");
        }
        if (!waypoints.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(waypoints.size()).append(waypoints.size() == 1 ? " waypoint" : " waypoints");
        }
        if (sb.length() == 0) sb.append("Empty file");
        return sb.toString();
    }

    /**
     * A non-blank metadataName wins even while dormant. After it come the cached name, then the
     * first non-blank track name, then the first non-blank route name, each trimmed. The name
     * field is never used, and null means nothing qualified.
     */
    public String getDisplayName() {
        // A dormant file answers from the name cached when it went to sleep.
        if (metadataName != null && !metadataName.trim().isEmpty()) return metadataName.trim();
        if (dormant) return cachedName;
        for (GpxTrack t : tracks) {
            if (t != null && t.getName() != null && !t.getName().trim().isEmpty())
                return t.getName().trim();
        }
        for (GpxRoute r : routes) {
            if (r != null && r.getName() != null && !r.getName().trim().isEmpty())
                return r.getName().trim();
        }
        return null;
    }

    /**
     * Packs the counts and bounds into one string. For example, 1 track, 0 routes, 2 waypoints and
     * 350 points give "T1R0W2P350B" followed by four comma-separated values with five decimals, or
     * "null" when there are no points. Locale.US keeps the decimal separator a dot whatever the
     * device locale.
     */
    public String getSummary() {
        if (dormant) return cachedSummary;
        int totalPoints = countPoints();
        double[] bounds = getBounds();
        String bStr = bounds != null
                ? String.format(java.util.Locale.US, "%.5f,%.5f,%.5f,%.5f", bounds[0], bounds[1], bounds[2], bounds[3])
                : "null";

        return "T" + tracks.size() + "R" + routes.size() + "W" + waypoints.size() + "P" + totalPoints + "B" + bStr;
    }

    /**
     * Sums visible tracks through getTotalDistance and visible routes through
     * ResourceMath.trackLength, using calculated points when present. The route length is in
     * meters and is divided by 1000, so a 2500 m route adds 2.5.
     */
    public double getDistanceKm() {
        // A dormant file counts as zero; it is not woken for this.
        if (dormant || !visible) return 0.0;
        double sum = 0.0;
        for (GpxTrack t : tracks) {
            if (t == null || !t.isVisible()) continue;
            sum += t.getTotalDistance(); // in km
        }
        for (GpxRoute r : routes) {
            if (r == null || !r.isVisible()) continue;
            List pts = r.getCalculatedPoints();
            if (pts == null || pts.isEmpty()) pts = r.getPoints();
            sum += ResourceMath.trackLength(pts) / 1000.0; // meters to km
        }
        return sum;
    }

    /**
     * Returns [minLat, minLon, maxLat, maxLon] over track points, route geometry and waypoints.
     * The extremes start at ±Double.MAX_VALUE, and the has flag keeps those starting values from
     * being returned when nothing was seen: a file with no points and no waypoints gives null.
     */
    public double[] getBounds() {
        if (dormant) return cachedBounds != null ? cachedBounds.clone() : null;
        double minLat = Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        boolean has = false;

        for (GpxTrack t : tracks) {
            for (List<GpxPoint> s : t.getSegments()) {
                for (GpxPoint p : s) {
                    minLat = Math.min(minLat, p.getLatitude());
                    minLon = Math.min(minLon, p.getLongitude());
                    maxLat = Math.max(maxLat, p.getLatitude());
                    maxLon = Math.max(maxLon, p.getLongitude());
                    has = true;
                }
            }
        }
        for (GpxRoute r : routes) {
            // Routes use the calculated geometry when hasCalculatedRoute() is true, otherwise the raw
            // points.
            List<GpxPoint> pts = r.hasCalculatedRoute() ? r.getCalculatedPoints() : r.getPoints();
            for (GpxPoint p : pts) {
                minLat = Math.min(minLat, p.getLatitude());
                minLon = Math.min(minLon, p.getLongitude());
                maxLat = Math.max(maxLat, p.getLatitude());
                maxLon = Math.max(maxLon, p.getLongitude());
                has = true;
            }
        }
        for (TrackWaypoint wp : waypoints) {
            minLat = Math.min(minLat, wp.getLatitude());
            minLon = Math.min(minLon, wp.getLongitude());
            maxLat = Math.max(maxLat, wp.getLatitude());
            maxLon = Math.max(maxLon, wp.getLongitude());
            has = true;
        }

        if (!has) return null;
        return new double[]{minLat, minLon, maxLat, maxLon};
    }

    /**
     * Not written by toJson, so it starts false on a file read by fromJson.
     */
    public boolean hideLabels() {
        return this.hideLabels;
    }

    public void setHideLabels(boolean hideLabels) {
        this.hideLabels = hideLabels;
    }

    /**
     * uptimeMillis from the last wakeUp call, awake or not; 0 until the first one.
     */
    public long getLastAccess() {
        return lastAccess;
    }
}

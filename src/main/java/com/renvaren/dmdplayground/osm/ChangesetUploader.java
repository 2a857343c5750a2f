/*
 * Uploads queued survey records to the map server through the OsmApi interface, and can later take
 * sent records back. processChanges is the entry point. It filters the records, asks once for
 * trace permission, and tries each point report as a direct edit before falling back to a note.
 * Road answers are then snapped to ways, decided per way and committed in clusters, with
 * partial-road answers going last through a way split. Every outcome is written back onto the
 * SurveyRecord itself (status, reason, ids, versions) and tallied in one shared UploadResult.
 * Edits hitting a 409 or 412 conflict are retried once against freshly downloaded data, and
 * undoSentChanges only reverts what the map still holds unchanged.
 */
package com.renvaren.dmdplayground.osm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Only static methods and nested types live here; being abstract, the class itself is never
 * instantiated.
 */
public abstract class ChangesetUploader {

    /**
     * Uploads the queued survey records. Point reports (crossings, POIs, places, warnings) go
     * first, one by one. Road answers are then snapped to their way, reconciled per way and sent
     * in clusters of nearby ways; answers that need the road split go last.
     */
    public static UploadResult processChanges(List<SurveyRecord> input, OsmApi api,
            RideTrackSource rideTracks, TraceSource traces, UploadOptions opts) {
        // Shared by every stage. When a call fails, the run returns early with apiError or ioError
        // set, and records already handled keep the statuses written onto them.
        UploadResult result = new UploadResult();

        // Simulated rides only reach the map in the DEV environment.
        List<SurveyRecord> changes;
        // Any mode other than DEV's name, including the LIVE default of UploadOptions, filters out
        // "sim" sessions and counts each of them as dropped with reason SIMULATED.
        if (!OsmEnvironment.DEV.name().equals(opts.mode)) {
            changes = new ArrayList<>();
            for (SurveyRecord change : input) {
                if ("sim".equals(change.sessionType)) {
                    markResult(change, "dropped", ImproveRules.Reason.SIMULATED, result);
                    continue;
                }
                changes.add(change);
            }
        } else {
            // In DEV the caller's list is used directly, so simulated records take the same path
            // as real ones.
            changes = input;
        }

        // Ask once whether GPS traces may be uploaded, and only when some record needs one.
        if (opts.gpxEnabled && traces != null && opts.gpxAllowed == null
                && hasTrackNeedingPermission(changes)) {
            // gpxAllowed is tri-state, and null means not asked yet, so this query runs at most
            // once per options object. uploadNote later refuses to upload a trace unless it is
            // exactly TRUE, and gpxWritable mirrors the answer for the caller.
            try {
                opts.gpxAllowed = api.getPermissions().contains("allow_write_gpx");
                result.gpxWritable = opts.gpxAllowed;
            } catch (OsmApiClient.ApiException e) {
                // A failure here stops the run before any record has been touched.
                result.apiError = e;
                return result;
            } catch (IOException e) {
                result.ioError = e;
                return result;
            }
        }

        // Point reports try a direct edit first and fall back to a note.
        List<SurveyRecord> unmatched = new ArrayList<>();
        for (SurveyRecord change : changes) {
            // Non-note records are the road answers; they are set aside for the snapping stage
            // below.
            if (!change.isNote()) {
                unmatched.add(change);
                continue;
            }
            try {
                // Each is...Note() test selects the single direct-edit path for that record kind.
                // The edit methods return true when they settled the record themselves (sent,
                // held, already or dropped) and false when it should become a note. Because the ||
                // chain stops at the first true, a record that gets false simply falls through to
                // uploadNote.
                if ((change.isPendingNote() && trySnapCrossing(change, api, opts, result))
                        || (change.isOpenWarningNote() && uploadNearbyNode(change, api, opts, result))
                        || (change.isOpenSurveyNote() && uploadPlaceChange(change, api, opts, result))
                        || (change.isOpenFeatureNote() && uploadNearbyArea(change, api, opts, result))) {
                    continue;
                }
                // uploadNote dispatches on the record kind again and picks the matching note
                // builder.
                uploadNote(change, api, traces, opts, result);
            } catch (OsmApiClient.ApiException e) {
                result.apiError = e;
                return result;
            } catch (IOException e) {
                result.ioError = e;
                return result;
            }
        }

        // One map download per group of nearby road answers, then each answer is snapped to a way.
        Map<Long, OsmStore.Way> snapped = new LinkedHashMap<>();
        // storeByWay remembers which downloaded area each way came from, so its node coordinates
        // can be read later. snapped keeps the Way object itself, and byWay groups records by way
        // id in first-seen order.
        Map<Long, OsmStore> storeByWay = new HashMap<>();
        Map<Long, List<SurveyRecord>> byWay = new LinkedHashMap<>();
        // One fetchMap call per cluster: groupNearby puts records within 250 m of a cluster's
        // first record together.
        for (List<SurveyRecord> cluster : groupNearby(unmatched)) {
            OsmStore store;
            try {
                // Only ApiException needs catching here, since fetchAreaAround declares no
                // IOException.
                store = fetchAreaAround(api, cluster);
            } catch (OsmApiClient.ApiException e) {
                result.apiError = e;
                return result;
            }
            for (SurveyRecord change : cluster) {
                // The match uses the record's position, its bearing and its mapHighway value
                // together to pick one way.
                OsmGeoMath.WayMatch match = OsmGeoMath.matchWay(
                        store, change.latitude, change.longitude, change.bearingDeg, change.mapHighway);
                if (match == null) {
                    // No candidate way near the point means the answer cannot be placed, so it is
                    // dropped as NO_ROAD.
                    markResult(change, "dropped", ImproveRules.Reason.NO_ROAD, result);
                    continue;
                }
                // applyWayInfo runs before the ambiguity test, so even held records carry the way
                // id, version, road name and length.
                applyWayInfo(change, store, match.way, opts);
                // An ambiguous match is uploaded only when the record is pinned; otherwise it
                // waits as AMBIGUOUS.
                if (match.ambiguous && !change.pinned) {
                    markResult(change, "held", ImproveRules.Reason.AMBIGUOUS, result);
                    continue;
                }
                // If the same way turns up in two clusters, storeByWay keeps the later cluster's
                // store, and byWay keeps collecting records under the one id.
                snapped.put(match.way.id, match.way);
                storeByWay.put(match.way.id, store);
                byWay.computeIfAbsent(match.way.id, id -> new ArrayList<>()).add(change);
            }
        }

        // Decide every answer of every way before anything is written.
        Map<Long, Map<String, String>> modifiedTags = new LinkedHashMap<>();
        // affectedByWay lists, per way, the records whose answer will be written, in step with
        // modifiedTags, which holds key to value for that way. Both are filled in the same branch,
        // so their key sets match.
        Map<Long, List<SurveyRecord>> affectedByWay = new LinkedHashMap<>();
        // Answers that only hold for the ridden part of the way, which then has to be split.
        Map<Long, List<SurveyRecord>> splitOnReupload = new LinkedHashMap<>();
        // Each way's answers are decided together so that rules can see sibling answers from the
        // same group.
        for (Map.Entry<Long, List<SurveyRecord>> entry : byWay.entrySet()) {
            OsmStore.Way way = snapped.get(entry.getKey());
            List<SurveyRecord> group = entry.getValue();
            // collectTags keeps the last answer per key, and conflictingKeys finds keys that were
            // answered with different values in the group.
            Map<String, String> tags = collectTags(group);
            Set<String> mixedKeys = conflictingKeys(group);
            // The track is null without a source or without ride records. matchedLength then stays
            // NaN and matchEnds stays null, so no split ends can be recorded.
            List track = rideTrack(group, rideTracks);
            // Node coordinates are read from the store the way was downloaded with, since only
            // that store is sure to hold its nodes.
            List<double[]> coords = storeByWay.get(way.id).nodeCoords(way);
            double matchedLength = track == null
                    ? Double.NaN
                    : OsmGeoMath.projectedSpan(coords, track, 20.0);
            double[][] matchEnds = track == null
                    ? null
                    : OsmGeoMath.projectedEndpoints(coords, track, 20.0);
            for (SurveyRecord change : group) {
                // Every record of the group gets the same matched length, including those that end
                // up held or dropped below.
                change.matchedLength = matchedLength;
                // A key answered differently within the group is held as MIXED_ANSWERS unless this
                // record is pinned.
                if (mixedKeys.contains(change.kind) && !change.pinned) {
                    markResult(change, "held", ImproveRules.Reason.MIXED_ANSWERS, result);
                    continue;
                }
                // Gives decide the answers to every other key of the group. For example, a group
                // with surface=gravel and maxspeed=50 passes {maxspeed=50} while deciding surface.
                Map<String, String> others = new HashMap<>(tags);
                others.remove(change.kind);
                // decide returns a verdict, a reason and the current map value for the key.
                ImproveRules.Decision decision = ImproveRules.decide(
                        way.tags, change.kind, change.issue, change.speedKmh, others);
                // A pin only holds for the value it was made against.
                if (change.pinned && decision.reason == ImproveRules.Reason.CHANGES_EXISTING
                        && !Objects.equals(change.previousValue, decision.current)) {
                    // For example, a record pinned when previousValue was "asphalt", whose way now
                    // reads "paved", loses its pin. A NEEDS_LOOK verdict then holds it again.
                    change.pinned = false;
                }
                // This is overwritten after the pin check, so the comparison above uses the value
                // stored when the record was pinned. undoSentChanges later restores this value.
                change.previousValue = decision.current;
                // Branch order matters: ALREADY and DROP apply whether or not the record is
                // pinned, while NEEDS_LOOK holds only unpinned records and lets pinned ones fall
                // through.
                if (decision.verdict == ImproveRules.Verdict.ALREADY) {
                    markResult(change, "already", ImproveRules.Reason.NONE, result);
                } else if (decision.verdict == ImproveRules.Verdict.DROP) {
                    markResult(change, "dropped", decision.reason, result);
                } else if (decision.verdict == ImproveRules.Verdict.NEEDS_LOOK && !change.pinned) {
                    markResult(change, "held", decision.reason, result);
                } else if (change.pinned && change.splitRequested && change.hasSplitEnds()
                        && !ImproveRules.coversEnough(change.wayLength, matchedLength)) {
                    splitOnReupload.computeIfAbsent(way.id, id -> new ArrayList<>()).add(change);
                } else if (!ImproveRules.coversEnough(change.wayLength, matchedLength) && !change.pinned) {
                    // The ride covered only part of the way: remember which part for a later split.
                    if (matchEnds != null) {
                        // matchEnds[0] is the start as {lat, lon} and matchEnds[1] is the end.
                        double[] start = matchEnds[0];
                        change.splitStartLat = start[0];
                        change.splitStartLon = start[1];
                        double[] end = matchEnds[1];
                        change.splitEndLat = end[0];
                        change.splitEndLon = end[1];
                    }
                    markResult(change, "held", ImproveRules.Reason.PART_OF_LONG_ROAD, result);
                } else {
                    // Everything that reaches here is written. Since it is keyed by change.kind,
                    // two pinned records with the same key leave the later record's value.
                    modifiedTags.computeIfAbsent(way.id, id -> new LinkedHashMap<>())
                            .put(change.kind, change.issue);
                    affectedByWay.computeIfAbsent(way.id, id -> new ArrayList<>()).add(change);
                }
            }
        }

        // One SurveyPoint per way that has answers. The first affected record's position stands
        // for the way, and the highway tag comes from the snapped way.
        List<ChangesetTags.SurveyPoint> surveyPoints = new ArrayList<>();
        for (Map.Entry<Long, Map<String, String>> entry : modifiedTags.entrySet()) {
            // get(0) always finds a record, because affectedByWay gains an entry exactly when
            // modifiedTags does.
            SurveyRecord first = affectedByWay.get(entry.getKey()).get(0);
            surveyPoints.add(new ChangesetTags.SurveyPoint(entry.getKey(),
                    snapped.get(entry.getKey()).getTag("highway"), entry.getValue().keySet(),
                    first.latitude, first.longitude));
        }

        // One changeset per cluster of nearby ways.
        for (List<ChangesetTags.SurveyPoint> cluster : (List<List<ChangesetTags.SurveyPoint>>) ChangesetTags.clusterByDistance(surveyPoints)) {
            // allRide stays true only when every affected record of every way in the cluster is a
            // "ride" session. It is passed on to the changeset description.
            boolean allRide = true;
            for (ChangesetTags.SurveyPoint sp : cluster) {
                for (SurveyRecord change : affectedByWay.get(sp.sampleId)) {
                    if (!"ride".equals(change.sessionType)) {
                        allRide = false;
                    }
                }
            }
            try {
                // uploadWayGroups may remove keys from modifiedTags in place after a conflict, and
                // it writes status, changeset id and way version onto the affected records.
                uploadWayGroups(api, cluster, snapped, modifiedTags, affectedByWay, allRide, opts, result);
            } catch (OsmApiClient.ApiException e) {
                result.apiError = e;
                return result;
            } catch (IOException e) {
                result.ioError = e;
                return result;
            }
        }

        // Answers for the ridden part of a way: split the way and tag that part only.
        for (Map.Entry<Long, List<SurveyRecord>> entry : splitOnReupload.entrySet()) {
            // Split work runs last and in its own changesets. reconcileWay reads each way again,
            // so it sees the versions the cluster uploads above just produced.
            try {
                reconcileWay(api, snapped.get(entry.getKey()), entry.getValue(), opts, result);
            } catch (OsmApiClient.ApiException e) {
                result.apiError = e;
                return result;
            } catch (IOException e) {
                result.ioError = e;
                return result;
            }
        }

        return result;
    }

    /**
     * Sends a point report as a note, unless an open note nearby already says the same. Missing
     * road reports may carry the ride's trace, uploaded as a GPS trace and linked from the note.
     */
    public static void uploadNote(SurveyRecord change, OsmApi api, TraceSource traces,
            UploadOptions opts, UploadResult result) throws OsmApiClient.ApiException {
        // Warnings, survey notes and feature notes each have their own note builder; only the
        // remaining kinds reach the missing-road and warning path below.
        if (change.isWarning()) {
            uploadPoiNote(change, api, opts, result);
            return;
        }
        if (change.isSurveyNote()) {
            uploadPlaceFix(change, api, opts, result);
            return;
        }
        if (change.isFeatureNote()) {
            uploadPlaceGone(change, api, opts, result);
            return;
        }
        // No warning text for this issue means no note can be worded, so the record is dropped as
        // NOT_ALLOWED.
        if (NoteTextBuilder.warningText(change.issue) == null) {
            markResult(change, "dropped", ImproveRules.Reason.NOT_ALLOWED, result);
            return;
        }
        // The note goes at the record's position unless a missing-road trace moves it to the start
        // of the uncovered stretch.
        double lat = change.latitude;
        double lon = change.longitude;
        // points stays an empty list unless the trace source returns a trace, so the size checks
        // below never see null.
        List<TrackUtils.TrackPoint> points = Collections.emptyList();
        String trackNote;
        if (change.isMissingTrack()) {
            // traces may be null when the caller passed no source.
            List<TrackUtils.TrackPoint> trace = traces != null ? traces.of(change.id) : null;
            if (trace != null) {
                points = trace;
            }
            // Without a usable trace, the length and the end coordinates come from the record's
            // distance, elevationGain and elevationLoss fields, taken as they stand.
            double length = change.distance;
            double endLat = change.elevationGain;
            double endLon = change.elevationLoss;
            // With at least two points, the map is downloaded along the trace and the covered part
            // is measured, replacing the record's own values.
            if (points.size() >= 2) {
                TrackUtils.TrackCoverage coverage =
                        TrackUtils.measureCoverage(points, fetchTrackArea(api, points));
                // A sparse coverage result marks the record already mapped, and no note is sent.
                if (coverage.isSparse()) {
                    markResult(change, "already", ImproveRules.Reason.ALREADY_MAPPED, result);
                    return;
                }
                // startIndex and endIndex index into points and bound the stretch the note will
                // describe.
                TrackUtils.TrackPoint start = points.get(coverage.startIndex);
                TrackUtils.TrackPoint end = points.get(coverage.endIndex);
                lat = start.lat;
                lon = start.lon;
                length = coverage.matchedLength;
                endLat = end.lat;
                endLon = end.lon;
            }
            // A NaN length leaves the note without a track description.
            if (!Double.isNaN(length)) {
                trackNote = TrackUtils.describeTrack(length, endLat, endLon);
            } else {
                trackNote = null;
            }
        } else {
            trackNote = null;
        }

        // About 50 m around the point.
        double degLon = 0.0004491555874955084 / Math.max(0.01, Math.cos(Math.toRadians(lat)));
        // The box query is coarse; the 50 m distance test below cuts off its corners. The existing
        // note's date value is what hasMatchingWarning compares against the issue.
        for (OsmXml.Note existing : api.fetchNotesInBox(
                lat - 0.0004491555874955084, lon - degLon, lat + 0.0004491555874955084, degLon + lon)) {
            if (existing.open && NoteTextBuilder.hasMatchingWarning(existing.date, change.issue)
                    && OsmGeoMath.distanceMeters(existing.lat, existing.lon, lat, lon) <= 50.0) {
                // The status "already" keeps undoSentChanges from closing this other note later,
                // since only "sent" notes are closed there.
                change.noteId = existing.id;
                markResult(change, "already", ImproveRules.Reason.ALREADY_REPORTED, result);
                return;
            }
        }

        String traceUrl;
        // A trace is attached only to missing-road reports with traces enabled and at least two
        // points.
        if (change.isMissingTrack() && opts.gpxEnabled && points.size() >= 2) {
            // A positive traceId means an earlier run already uploaded the trace; it is reused
            // rather than uploaded twice.
            if (change.traceId <= 0L) {
                if (!Boolean.TRUE.equals(opts.gpxAllowed)) {
                    // Status and counts are left unchanged, so the record stays queued. needsTrace
                    // tells the caller that permission is missing.
                    change.statusDetail = "trace_permission";
                    result.needsTrace = true;
                    return;
                }
                // traceId is stored on the record before createNote runs. If the note then fails,
                // the next run sees traceId > 0 and skips the upload.
                change.traceId = api.uploadTrace(
                        TrackUtils.toGpx(points, opts.generator),
                        TrackUtils.gpxFileName(points.get(0).timeMillis),
                        TrackUtils.buildShareText(TrackUtils.trackLength(points), opts.rideType, change.flagged),
                        "DMD2, missing track", "identifiable");
            }
            // The link is built from the configured web base, the user name and the trace id.
            traceUrl = TrackUtils.traceUrl(opts.trackUrl, opts.userName, change.traceId);
        } else {
            traceUrl = null;
        }

        // Only this path marks the record "sent" and counts it. The reason and detail are cleared
        // so no earlier held or dropped state lingers.
        change.noteId = api.createNote(lat, lon, NoteTextBuilder.buildWarningNote(
                change.issue, change.mapName, trackNote, traceUrl, opts.rideType, change.flagged));
        change.status = "sent";
        change.reason = null;
        change.statusDetail = null;
        change.endTime = opts.timestamp;
        change.author = opts.mode;
        result.sentCount++;
    }

    /**
     * Adds a surveyed POI to the map when nothing matching is there yet. Returns false when the
     * record should be sent as a note instead.
     */
    public static boolean uploadNearbyNode(SurveyRecord change, OsmApi api,
            UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        // A skip reason sends the record straight to the note path without downloading anything.
        if (EditDecider.skipReason(change, opts.placeMatchOptions) != null) return false;

        // The category's search radius divided by 111320.0 gives the latitude half-span. The
        // longitude span is widened by 1/cos(lat), with the divisor floored at 0.2.
        double degLat = EditDecider.searchRadius(change.category) / 111320.0;
        double degLon = degLat / Math.max(0.2, Math.cos(Math.toRadians(change.latitude)));
        // The loop ends only by return or throw. continue is allowed only on attempt 0, so there
        // are at most two downloads and two decisions.
        for (int attempt = 0; ; attempt++) {
            OsmStore store = api.fetchMap(
                    change.latitude - degLat, change.longitude - degLon,
                    change.latitude + degLat, change.longitude + degLon);
            // No map data means no decision can be made, so the record falls back to a note.
            if (store == null) return false;

            // After a retry the fresh data may produce NOTE or ALREADY instead of a new node.
            EditDecider.EditDecision decision = EditDecider.decideEdit(store, change, opts.placeMatchOptions);
            if (decision.action == EditDecider.EditAction.NOTE) {
                // For the note path, editDetail carries the decider's reason.
                change.editDetail = decision.reason;
                return false;
            }
            // From here on the record is settled by this path, so the author is stamped for
            // already, held and sent alike.
            change.author = opts.mode;
            if (decision.action == EditDecider.EditAction.ALREADY) {
                // editDetail then names the map object that already matches.
                change.editDetail = decision.osmRef;
                markResult(change, "already", ImproveRules.Reason.ALREADY_ON_MAP, result);
                return true;
            }
            change.editDetail = "new";

            // editDetail keeps "new" while the record waits. Only pinned records are uploaded.
            if (!change.pinned) {
                markResult(change, "held", ImproveRules.Reason.ADD_TO_MAP, result);
                return true;
            }
            try {
                uploadNewNode(change, decision, api, opts, result);
                return true;
            } catch (OsmApiClient.ApiException e) {
                // One retry against fresh data after a version conflict.
                if ((e.statusCode == 412 || e.statusCode == 409) && attempt == 0) continue;
                throw e;
            }
        }
    }

    /**
     * Retags an existing place from the rider's report. Returns false when the record should be
     * sent as a note instead.
     */
    public static boolean uploadNearbyArea(SurveyRecord change, OsmApi api,
            UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        // A skip reason falls back to a note before any download.
        if (PlaceRetagger.getSkipReason(change, opts.placeMatchOptions) != null) return false;

        // The report position comes from PlaceRetagger, so it may differ from the record's raw
        // latitude and longitude.
        double lat = PlaceRetagger.getReportLat(change);
        double lon = PlaceRetagger.getReportLon(change);
        // About 150 m around the place.
        double degLon = 0.0013474667624865254 / Math.max(0.2, Math.cos(Math.toRadians(lat)));
        for (int attempt = 0; ; attempt++) {
            OsmStore store = api.fetchMap(lat - 0.0013474667624865254, lon - degLon,
                    lat + 0.0013474667624865254, lon + degLon);
            if (store == null) return false;

            // The user name goes into the match as well as the store and the options.
            PlaceRetagger.RetagResult decision =
                    PlaceRetagger.matchReport(store, change, opts.placeMatchOptions, opts.userName);
            if (decision.action == PlaceRetagger.RetagAction.NOTE) return false;
            change.author = opts.mode;
            if (decision.action == PlaceRetagger.RetagAction.ALREADY) {
                markResult(change, "already", ImproveRules.Reason.ALREADY_ON_MAP, result);
                return true;
            }
            // Both values are encoded with PlaceEdits. undoTagEdit parses them back to know what
            // was set and what it replaced.
            change.editDetail = PlaceEdits.encodeTags(decision.changes);
            change.previousValue = PlaceEdits.encodeTags(decision.changeValues);

            // Unpinned retags wait as PLACE_CLOSE with their planned tags already stored.
            if (!change.pinned) {
                markResult(change, "held", ImproveRules.Reason.PLACE_CLOSE, result);
                return true;
            }
            try {
                // The changeset comment comes from PlaceRetagger, with the store passed along so
                // the element's current version is written.
                uploadElementUpdate(change, decision.osmType, decision.osmId,
                        decision.version, decision.originalTags, decision.changes,
                        PlaceRetagger.buildChangesetComment(change, opts.rideType), store, api, opts, result);
                return true;
            } catch (OsmApiClient.ApiException e) {
                // A first 409 or 412 re-downloads and re-matches; any other failure, or a second
                // conflict, is rethrown.
                if ((e.statusCode == 412 || e.statusCode == 409) && attempt == 0) continue;
                throw e;
            }
        }
    }

    /**
     * Reports a place as closed or gone with a note, unless an open note nearby already starts
     * with the same text.
     */
    public static void uploadPlaceGone(SurveyRecord change, OsmApi api,
            UploadOptions opts, UploadResult result) throws OsmApiClient.ApiException {
        // Only the issue "place_gone" sets gone; any other issue gets the closed wording.
        boolean gone = "place_gone".equals(change.issue);
        // A null intro means no wording exists for this category, so the record is dropped.
        String intro = NoteTextBuilder.buildClosedIntro(change.category, gone);
        if (intro == null) {
            markResult(change, "dropped", ImproveRules.Reason.NOT_ALLOWED, result);
            return;
        }
        double lat = PlaceRetagger.getReportLat(change);
        double lon = PlaceRetagger.getReportLon(change);
        // This is the same 50 m note search as uploadNote, centred on the place's report position.
        double degLon = 0.0004491555874955084 / Math.max(0.01, Math.cos(Math.toRadians(lat)));
        for (OsmXml.Note existing : api.fetchNotesInBox(
                lat - 0.0004491555874955084, lon - degLon, lat + 0.0004491555874955084, lon + degLon)) {
            if (existing.open) {
                // The existing note's date value is compared as text. It must start with the same
                // intro once trimmed, and the note must lie within 50 m.
                String text = existing.date;
                if (text != null && text.trim().startsWith(intro)
                        && OsmGeoMath.distanceMeters(existing.lat, existing.lon, lat, lon) <= 50.0) {
                    change.noteId = existing.id;
                    markResult(change, "already", ImproveRules.Reason.ALREADY_REPORTED, result);
                    return;
                }
            }
        }
        // onSpot is true for both ride and sim sessions, and changes the note's wording.
        boolean onSpot = "ride".equals(change.sessionType) || "sim".equals(change.sessionType);
        change.noteId = api.createNote(lat, lon, NoteTextBuilder.buildClosedNote(
                change.category, gone, change.mapName, onSpot,
                PlaceEdits.rideLabel(change.rideId), opts.rideType, change.flagged));
        change.status = "sent";
        change.reason = null;
        change.statusDetail = null;
        change.endTime = opts.timestamp;
        change.author = opts.mode;
        result.sentCount++;
    }

    /**
     * Applies a rider's change to an existing place. Returns false when the record should be sent
     * as a note instead.
     */
    public static boolean uploadPlaceChange(SurveyRecord change, OsmApi api,
            UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        // Unlike the other place paths, a skip reason goes through dropPlaceNotCertain. That drops
        // the record and returns true only for uncertain places; otherwise false sends it to a
        // note.
        if (PlaceEdits.skipReason(change, opts.placeMatchOptions) != null) return dropPlaceNotCertain(change, result);

        // degLon uses the same report latitude that is read into lat on the next line.
        double degLon = 0.0013474667624865254 / Math.max(0.2, Math.cos(Math.toRadians(PlaceRetagger.getReportLat(change))));
        double lat = PlaceRetagger.getReportLat(change);
        double lon = PlaceRetagger.getReportLon(change);
        for (int attempt = 0; ; attempt++) {
            OsmStore store = api.fetchMap(lat - 0.0013474667624865254, lon - degLon,
                    lat + 0.0013474667624865254, lon + degLon);
            // Missing map data gets the same treatment as a skip reason.
            if (store == null) return dropPlaceNotCertain(change, result);

            PlaceEdits.PlaceMatch decision = PlaceEdits.matchPlace(store, change, opts.placeMatchOptions);
            // NOTE falls back to a note, while DROP settles the record here as dropped.
            if (decision.action == PlaceEdits.PlaceAction.NOTE) return false;
            if (decision.action == PlaceEdits.PlaceAction.DROP) {
                markResult(change, "dropped", ImproveRules.Reason.PLACE_NOT_CERTAIN, result);
                return true;
            }
            change.author = opts.mode;
            if (decision.action == PlaceEdits.PlaceAction.ALREADY) {
                markResult(change, "already", ImproveRules.Reason.ALREADY_ON_MAP, result);
                return true;
            }
            // The planned tags and the values they replace are stored encoded, for undoTagEdit.
            change.editDetail = PlaceEdits.encodeTags(decision.changes);
            change.previousValue = PlaceEdits.encodeTags(decision.changeValues);

            // Unpinned changes wait as PLACE_CHANGE.
            if (!change.pinned) {
                markResult(change, "held", ImproveRules.Reason.PLACE_CHANGE, result);
                return true;
            }
            try {
                // uploadSurveyedPlace builds its own comment and then writes through
                // uploadElementUpdate.
                uploadSurveyedPlace(change, decision, store, api, opts, result);
                return true;
            } catch (OsmApiClient.ApiException e) {
                if ((e.statusCode == 412 || e.statusCode == 409) && attempt == 0) continue;
                throw e;
            }
        }
    }

    /**
     * Sends a fix, fuel or opening hours report for a place as a note, unless an open note nearby
     * already starts with the same text.
     */
    public static void uploadPlaceFix(SurveyRecord change, OsmApi api, UploadOptions opts,
            UploadResult result) throws OsmApiClient.ApiException {
        // rideLabel is computed once from rideId and shared by all three note kinds.
        String rideLabel = PlaceEdits.rideLabel(change.rideId);
        String intro;
        String text;
        // Each of the three issue kinds sets both intro and text; text stays null when there is
        // nothing to report.
        if ("place_fix".equals(change.issue)) {
            intro = NoteTextBuilder.buildNameIntro(change.category);
            Map<String, String> fixes = PlaceEdits.fixTags(change);
            // A name fix needs both an intro for the category and at least one fix tag.
            if (intro != null && !fixes.isEmpty()) {
                text = NoteTextBuilder.buildNameNote(change.category, change.mapName, fixes, rideLabel,
                        opts.rideType, change.flagged);
            } else {
                text = null;
            }
        } else if ("place_fuel".equals(change.issue)) {
            intro = NoteTextBuilder.buildFuelIntro();
            Map<String, String> fuels = PlaceEdits.fuelTags(change);
            // The fuel intro is built whatever the category, but the text exists only for category
            // "fuel" with fuel tags.
            if ("fuel".equals(change.category) && !fuels.isEmpty()) {
                text = NoteTextBuilder.buildFuelNote(change.mapName, fuels, rideLabel, opts.rideType,
                        change.flagged);
            } else {
                text = null;
            }
        } else if (!"place_hours".equals(change.issue)) {
            intro = null;
            text = null;
        } else {
            intro = NoteTextBuilder.buildHoursIntro(change.category);
            String answer = PlaceEdits.hoursAnswer(change);
            String hours;
            // A "differs" answer uses the hours the rider gave, "24/7" is taken literally, and any
            // other answer produces no note.
            if ("differs".equals(answer)) {
                hours = PlaceEdits.hoursText(change);
            } else if ("24/7".equals(answer)) {
                hours = "24/7";
            } else {
                hours = null;
            }
            if (intro != null && hours != null) {
                text = NoteTextBuilder.buildHoursNote(change.category, change.mapName,
                        PlaceEdits.currentHours(change), hours, rideLabel, opts.rideType, change.flagged);
            } else {
                text = null;
            }
        }
        // Both intro and text must exist. The intro is also the prefix used to spot an existing
        // open note saying the same.
        if (intro != null && text != null) {
            double lat = PlaceRetagger.getReportLat(change);
            double lon = PlaceRetagger.getReportLon(change);
            double degLon = 0.0004491555874955084 / Math.max(0.01, Math.cos(Math.toRadians(lat)));
            for (OsmXml.Note existing : api.fetchNotesInBox(
                    lat - 0.0004491555874955084, lon - degLon, lat + 0.0004491555874955084, lon + degLon)) {
                if (existing.open) {
                    String existingText = existing.date;
                    if (existingText != null && existingText.trim().startsWith(intro)
                            && OsmGeoMath.distanceMeters(existing.lat, existing.lon, lat, lon) <= 50.0) {
                        change.noteId = existing.id;
                        markResult(change, "already", ImproveRules.Reason.ALREADY_REPORTED, result);
                        return;
                    }
                }
            }
            change.noteId = api.createNote(lat, lon, text);
            change.status = "sent";
            change.reason = null;
            change.statusDetail = null;
            change.endTime = opts.timestamp;
            change.author = opts.mode;
            result.sentCount++;
            return;
        }
        // Reached whenever intro or text is null, so unknown or empty reports are dropped.
        markResult(change, "dropped", ImproveRules.Reason.NOT_ALLOWED, result);
    }

    /**
     * Sends a POI report as a note, unless an open note nearby already starts with the same text.
     */
    public static void uploadPoiNote(SurveyRecord change, OsmApi api, UploadOptions opts,
            UploadResult result) throws OsmApiClient.ApiException {
        // The stored tag text is parsed into tags, which together with the category word the
        // intro.
        Map<String, String> tags = PoiCategories.parseTagText(change.tagText);
        String intro = NoteTextBuilder.buildNotFoundText(change.category, tags);
        // Without an intro the report cannot be worded or deduplicated, so it is dropped.
        if (intro == null) {
            markResult(change, "dropped", ImproveRules.Reason.NOT_ALLOWED, result);
            return;
        }
        // The note search uses the record's own position, not a report position.
        double degLon = 0.0004491555874955084 / Math.max(0.01, Math.cos(Math.toRadians(change.latitude)));
        double lat = change.latitude;
        double lon = change.longitude;
        for (OsmXml.Note existing : api.fetchNotesInBox(
                lat - 0.0004491555874955084, lon - degLon, lat + 0.0004491555874955084, lon + degLon)) {
            if (existing.open) {
                String text = existing.date;
                // An open note within 50 m whose date value starts with the same intro counts as
                // already reported.
                if (text != null && text.trim().startsWith(intro)
                        && OsmGeoMath.distanceMeters(existing.lat, existing.lon,
                                change.latitude, change.longitude) <= 50.0) {
                    change.noteId = existing.id;
                    markResult(change, "already", ImproveRules.Reason.ALREADY_REPORTED, result);
                    return;
                }
            }
        }
        // The note text comes from buildServiceNote, with the same category and tags as the intro.
        change.noteId = api.createNote(change.latitude, change.longitude,
                NoteTextBuilder.buildServiceNote(change.category, tags, opts.rideType, change.flagged));
        change.status = "sent";
        change.reason = null;
        change.statusDetail = null;
        change.endTime = opts.timestamp;
        change.author = opts.mode;
        result.sentCount++;
    }

    /**
     * Puts a surveyed gate or ford onto the road it was found on. Returns false when the record
     * should be sent as a note instead.
     */
    public static boolean trySnapCrossing(SurveyRecord change, OsmApi api, UploadOptions opts,
            UploadResult result) throws OsmApiClient.ApiException, IOException {
        // The box is 0.001 degrees of latitude each way, with longitude widened by 1/cos(lat)
        // floored at 0.2. It is computed once because the record's position does not change
        // between attempts.
        double degLon = 0.001 / Math.max(0.2, Math.cos(Math.toRadians(change.latitude)));
        for (int attempt = 0; ; attempt++) {
            double lat = change.latitude;
            double lon = change.longitude;
            OsmStore store = api.fetchMap(lat - 0.001, lon - degLon, lat + 0.001, lon + degLon);
            // No map data sends the report to the note path.
            if (store == null) return false;

            PointSnapper.SnapResult snap = PointSnapper.snap(store, change);
            if (snap.kind == PointSnapper.ResultKind.NOTE) return false;
            // Way info is copied before the ALREADY check, so the record names its road even when
            // nothing is uploaded. This relies on snap.way being set for every kind except NOTE.
            applyWayInfo(change, store, snap.way, opts);
            if (snap.kind == PointSnapper.ResultKind.ALREADY) {
                markResult(change, "already", ImproveRules.Reason.ALREADY_ON_MAP, result);
                return true;
            }
            // A pin only holds for the edit it was made for.
            if (change.pinned) {
                // editDetail still holds the action the record was pinned for. A different action
                // now clears the pin, so the record is held again; a null previous value keeps the
                // pin.
                String previous = change.editDetail;
                if (previous != null && !previous.equals(snap.action)) {
                    change.pinned = false;
                }
            }
            // The current action replaces the stored one, and later pins are checked against it.
            change.editDetail = snap.action;
            if (!change.pinned) {
                markResult(change, "held", ImproveRules.Reason.ADD_TO_MAP, result);
                return true;
            }
            try {
                // A first 409 or 412 re-downloads and snaps again before the upload is retried.
                uploadCrossing(change, snap, api, opts, result);
                return true;
            } catch (OsmApiClient.ApiException e) {
                if ((e.statusCode == 412 || e.statusCode == 409) && attempt == 0) continue;
                throw e;
            }
        }
    }

    /**
     * Creates the decided POI node in its own changeset.
     */
    public static void uploadNewNode(SurveyRecord change, EditDecider.EditDecision matched,
            OsmApi api, UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        // The node gets placeholder id -1 and version 0. The server reports its real id in the
        // diff result, and its tags are copied into a fresh map.
        List<OsmStore.Node> newNodes = Collections.singletonList(
                new OsmStore.Node(-1L, 0, matched.latitude, matched.longitude,
                        new LinkedHashMap<>(matched.tags)));

        // The changeset tags carry the survey description, generator, app version, review request
        // and the record's flag.
        long id = api.openChangeset(ChangesetTags.buildTagsWithOptions(
                ChangesetTags.describeRideSurvey(change.category, matched.tags, opts.rideType),
                opts.generator, opts.appVersion, opts.reviewRequested, change.flagged));
        try {
            // The four lists of buildChangeXml are created nodes, modified nodes, modified ways
            // and deleted nodes; here only the first is used.
            List<OsmXml.ElementChange> assigned = api.uploadChangeset(
                    id, OsmXml.buildChangeXml(id, opts.generator, newNodes,
                            Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
            // Defaults of id 0 and version 1 stay when the response has no entry for the
            // placeholder.
            long realId = 0L;
            int realVersion = 1;
            for (OsmXml.ElementChange change2 : assigned) {
                // The entry for the placeholder -1 node carries the id the server assigned.
                if ("node".equals(change2.type) && change2.oldId == -1L) {
                    if (change2.newId != 0L) realId = change2.newId;
                    if (change2.newVersion != 0) realVersion = change2.newVersion;
                }
            }
            // The record moves to the position the decider chose, so an undo note later points at
            // the node.
            change.latitude = matched.latitude;
            change.longitude = matched.longitude;
            // Math.max turns any negative id into 0.
            change.nodeId = Math.max(0L, realId);
            change.elementVersion = realVersion;
            // createdNode together with elementVersion 1 is what undoAddedPoi checks before it
            // deletes the node again.
            change.createdNode = true;
            change.wayIds = null;
            change.changesetId = id;
            change.status = "sent";
            change.reason = null;
            change.statusDetail = null;
            change.endTime = opts.timestamp;
            change.author = opts.mode;
            result.sentCount++;
            // The changeset id is kept for the caller only after the upload succeeded.
            result.changesetIds.add(id);
        } finally {
            // A failed close is ignored, so it cannot hide the upload's own result or exception.
            closeChangesetQuietly(api, id);
        }
    }

    /**
     * Builds the changeset comment from PlaceEdits.describeChange plus ", surveyed on a <rideType>
     * ride", using "motorcycle" when rideType is null or empty, then writes through
     * uploadElementUpdate. For example, rideType "scooter" ends the comment with ", surveyed on a
     * scooter ride".
     */
    public static void uploadSurveyedPlace(SurveyRecord change, PlaceEdits.PlaceMatch matched,
            OsmStore store, OsmApi api, UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        String rideType = opts.rideType;
        String comment = PlaceEdits.describeChange(change, matched.changes)
                + ", surveyed on a "
                + (rideType != null && !rideType.isEmpty() ? opts.rideType : "motorcycle")
                + " ride";
        uploadElementUpdate(change, matched.osmType, matched.osmId, matched.version,
                matched.originalTags, matched.changes, comment, store, api, opts, result);
    }

    /**
     * Writes the merged tags onto one existing node or way in its own changeset.
     */
    public static void uploadElementUpdate(SurveyRecord change, String kind, long id,
            int version, Map<String, String> originalTags, Map<String, String> changes,
            String comment, OsmStore store, OsmApi api, UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        // The merged tags are what the element will carry, built from its original tags and the
        // changes.
        Map<String, String> merged = PlaceEdits.mergeTags(originalTags, changes);

        List<OsmStore.Node> nodes = Collections.emptyList();
        List<OsmStore.Way> ways = Collections.emptyList();
        // kind "node" edits a node, and any other kind is treated as a way. The element must be in
        // the given store. Its version there is what gets uploaded; the version argument only
        // seeds the fallback new version below.
        if ("node".equals(kind)) {
            OsmStore.Node node = store.nodes.get(id);
            nodes = Collections.singletonList(
                    new OsmStore.Node(node.id, node.version, node.lat, node.lon, merged));
        } else {
            OsmStore.Way way = store.ways.get(id);
            ways = Collections.singletonList(
                    new OsmStore.Way(way.id, way.version, way.nodeIds, merged));
        }

        // The comment is truncated by ChangesetTags before it becomes a changeset tag.
        long changeset = api.openChangeset(ChangesetTags.buildTagsWithOptions(
                ChangesetTags.truncate(comment), opts.generator, opts.appVersion, opts.reviewRequested,
                change.flagged));
        try {
            List<OsmXml.ElementChange> resolved = api.uploadChangeset(
                    changeset, OsmXml.buildChangeXml(changeset, opts.generator,
                            Collections.emptyList(), nodes, ways, Collections.emptyList()));
            // version + 1 is used unless the diff result reports the new version for this element.
            int newVersion = version + 1;
            for (OsmXml.ElementChange change2 : resolved) {
                if (kind.equals(change2.type) && change2.oldId == id) {
                    if (change2.newVersion != 0) newVersion = change2.newVersion;
                }
            }
            // Exactly one of nodeId and wayId is set, and the other is zeroed. undoTagEdit reads
            // nodeId > 0 to choose a node.
            change.nodeId = "node".equals(kind) ? id : 0L;
            change.wayId = "way".equals(kind) ? id : 0L;
            change.elementVersion = newVersion;
            change.createdNode = false;
            change.wayIds = null;
            change.changesetId = changeset;
            change.status = "sent";
            change.reason = null;
            change.statusDetail = null;
            change.endTime = opts.timestamp;
            change.author = opts.mode;
            result.sentCount++;
            result.changesetIds.add(changeset);
        } finally {
            closeChangesetQuietly(api, changeset);
        }
    }

    /**
     * Uploads a snapped crossing as one changeset: a new node is created and inserted into the
     * ways, or an existing node only gets the crossing tag.
     */
    public static void uploadCrossing(SurveyRecord change, PointSnapper.SnapResult snap,
            OsmApi api, UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        List<OsmStore.Node> created = new ArrayList<>();
        List<OsmStore.Node> modified = new ArrayList<>();
        List<OsmStore.Way> ways = new ArrayList<>();

        // An existing node only gains the tag. Otherwise a new node with placeholder id -1 is
        // created at the snapped point.
        OsmStore.Node existing = snap.node;
        long nodeId;
        if (existing != null) {
            nodeId = existing.id;
            modified.add(existing.withTag(snap.tagKey, snap.tagValue));
        } else {
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put(snap.tagKey, snap.tagValue);
            nodeId = -1L;
            created.add(new OsmStore.Node(-1L, 0, snap.lat, snap.lon, tags));
        }
        StringBuilder waysList = new StringBuilder();
        // addTags maps each way to the index where the node is inserted. waysList collects their
        // ids, such as "101,205", which undoChange parses to remove the node again.
        for (Map.Entry<OsmStore.Way, Integer> entry : snap.addTags.entrySet()) {
            ways.add(entry.getKey().insertNode(entry.getValue(), nodeId));
            if (waysList.length() > 0) waysList.append(',');
            waysList.append(entry.getKey().id);
        }

        // The description depends on whether the session was a ride and on the way's highway tag.
        long id = api.openChangeset(ChangesetTags.buildTagsWithOptions(
                ChangesetTags.describeCrossing(change.issue, snap.action, snap.way.getTag("highway"),
                        "ride".equals(change.sessionType), opts.rideType),
                opts.generator, opts.appVersion, opts.reviewRequested, change.flagged));
        try {
            List<OsmXml.ElementChange> assigned = api.uploadChangeset(
                    id, OsmXml.buildChangeXml(id, opts.generator, created, modified, ways,
                            Collections.emptyList()));
            // The defaults are the existing node's id and version + 1, or 0 and 1 for a new node,
            // when the response has no matching entry.
            OsmStore.Node snappedNode = snap.node;
            long realId = snappedNode != null ? snappedNode.id : 0L;
            int realVersion = snappedNode != null ? snappedNode.version + 1 : 1;
            for (OsmXml.ElementChange change2 : assigned) {
                // nodeId is the existing id or the placeholder -1, and it matches the diff entry
                // in either case.
                if ("node".equals(change2.type) && change2.oldId == nodeId) {
                    if (change2.newId != 0L) realId = change2.newId;
                    if (change2.newVersion != 0) realVersion = change2.newVersion;
                }
            }
            change.nodeId = Math.max(0L, realId);
            change.elementVersion = realVersion;
            // createdNode decides on undo whether the node is deleted or only loses its tag.
            change.createdNode = snap.node == null;
            change.wayIds = waysList.toString();
            change.changesetId = id;
            change.status = "sent";
            change.reason = null;
            change.statusDetail = null;
            change.endTime = opts.timestamp;
            change.author = opts.mode;
            result.sentCount++;
            result.changesetIds.add(id);
        } finally {
            closeChangesetQuietly(api, id);
        }
    }

    /**
     * Keys that got different answers within the same group.
     */
    public static Set<String> conflictingKeys(List<SurveyRecord> changes) {
        // putIfAbsent keeps the first answer per key, and a later different answer marks the key.
        // For example, surface=gravel, surface=asphalt, maxspeed=50 gives {surface}; a repeated
        // equal answer is not a conflict.
        Map<String, String> seen = new HashMap<>();
        Set<String> conflicts = new HashSet<>();
        for (SurveyRecord change : changes) {
            String previous = seen.putIfAbsent(change.kind, change.issue);
            if (previous != null && !previous.equals(change.issue)) conflicts.add(change.kind);
        }
        return conflicts;
    }

    /**
     * Maps each key to its answer, and a repeated key keeps the later record's value;
     * surface=gravel then surface=asphalt yields asphalt. processChanges pairs it with
     * conflictingKeys so such keys are held unless pinned.
     */
    public static Map<String, String> collectTags(List<SurveyRecord> changes) {
        Map<String, String> tags = new LinkedHashMap<>();
        for (SurveyRecord change : changes) tags.put(change.kind, change.issue);
        return tags;
    }

    /**
     * The ride's track around the time of the group's ride records, padded by 15 minutes on
     * each side; null without a source or without ride records.
     */
    public static List rideTrack(List<SurveyRecord> changes, RideTrackSource source) {
        // Without a source there is no track, and processChanges then leaves the matched length as
        // NaN.
        if (source == null) return null;
        // rideId values of ride records serve as the time bounds handed to pointsBetween.
        long max = Long.MIN_VALUE;
        long min = Long.MAX_VALUE;
        for (SurveyRecord change : changes) {
            if (!"ride".equals(change.sessionType)) continue;
            min = Math.min(min, change.rideId);
            max = Math.max(max, change.rideId);
        }
        // min is still at its start value only when no record was a ride session.
        if (min == Long.MAX_VALUE) return null;
        // 900000 ms is the 15-minute pad. For example, rideIds 1,000,000 and 2,000,000 request
        // 100,000 to 2,900,000.
        return source.pointsBetween(min - 900000L, max + 900000L);
    }

    /**
     * True when any record is flagged. A null list counts as none, which covers ways missing from
     * the affected map in anyFlaggedIn.
     */
    public static boolean anyFlagged(List<SurveyRecord> changes) {
        if (changes != null) {
            for (SurveyRecord change : changes) {
                if (change.flagged) return true;
            }
        }
        return false;
    }

    /**
     * Closes the changeset and swallows any exception, so a failed close never replaces the
     * upload's own outcome.
     */
    public static void closeChangesetQuietly(OsmApi api, long id) {
        try {
            api.closeChangeset(id);
        } catch (Exception ignored) {
        }
    }

    /** Groups records lying within 250 m of a group's first record. */
    public static List<List<SurveyRecord>> groupNearby(List<SurveyRecord> changes) {
        // Greedy and order-dependent: a record joins the first group whose first record is within
        // 250 m. For example, A, B 200 m from A, and C 400 m from A give groups {A, B} and {C},
        // although C is 200 m from B.
        List<List<SurveyRecord>> groups = new ArrayList<>();
        for (SurveyRecord change : changes) {
            List<SurveyRecord> target = null;
            for (List<SurveyRecord> group : groups) {
                SurveyRecord anchor = group.get(0);
                if (OsmGeoMath.distanceMeters(anchor.latitude, anchor.longitude,
                        change.latitude, change.longitude) <= 250.0) {
                    target = group;
                    break;
                }
            }
            if (target == null) {
                target = new ArrayList<>();
                groups.add(target);
            }
            // Every group gets at least one record, so group.get(0) and the callers' bounding
            // boxes always have a record to use.
            target.add(change);
        }
        return groups;
    }

    /**
     * Copies the way's id, version, highway tag, name (or ref when there is no name) and polyline
     * length onto the record, and stamps the author. wayLength later feeds coversEnough in
     * processChanges.
     */
    public static void applyWayInfo(SurveyRecord change, OsmStore store, OsmStore.Way way, UploadOptions opts) {
        change.wayId = way.id;
        change.wayVersion = way.version;
        change.highway = way.getTag("highway");
        String name = way.getTag("name");
        change.roadName = name == null ? way.getTag("ref") : name;
        change.wayLength = OsmGeoMath.polylineLength(store.nodeCoords(way));
        change.author = opts.mode;
    }

    /**
     * Downloads the map around all records of a group, padded by 0.0015 degrees of latitude.
     */
    public static OsmStore fetchAreaAround(OsmApi api, List<SurveyRecord> changes)
            throws OsmApiClient.ApiException {
        // The extremes start inverted, so the first record sets all four. Callers pass non-empty
        // groups from groupNearby.
        double minLat = 90.0, maxLat = -90.0, minLon = 180.0, maxLon = -180.0;
        for (SurveyRecord change : changes) {
            minLat = Math.min(minLat, change.latitude);
            maxLat = Math.max(maxLat, change.latitude);
            minLon = Math.min(minLon, change.longitude);
            maxLon = Math.max(maxLon, change.longitude);
        }
        // The longitude padding uses the box's middle latitude, with the divisor floored at 0.2.
        double degLon = 0.0015 / Math.max(0.2, Math.cos(Math.toRadians((minLat + maxLat) / 2.0)));
        return api.fetchMap(minLat - 0.0015, minLon - degLon, maxLat + 0.0015, maxLon + degLon);
    }

    /**
     * Downloads the map along a track, box by box. More than 40 boxes yields an empty store;
     * boxes the server refuses (400) or returns nothing for are skipped.
     */
    public static OsmStore fetchTrackArea(OsmApi api, List<TrackUtils.TrackPoint> points)
            throws OsmApiClient.ApiException {
        // The store stays empty when the trace needs more than 40 boxes.
        OsmStore store = new OsmStore();
        List<double[]> boxes = TrackUtils.clusterBoxes(points);
        if (boxes.size() <= 40) {
            for (double[] box : boxes) {
                OsmStore part;
                try {
                    part = api.fetchMap(box[0], box[1], box[2], box[3]);
                } catch (OsmApiClient.ApiException e) {
                    // Status 400 skips only that box; any other error ends the download.
                    if (e.statusCode != 400) throw e;
                    continue;
                }
                if (part == null) continue;
                // The parts are merged into one store, and elements shared between boxes are
                // simply put again.
                for (OsmStore.Node node : part.nodes.values()) store.putNode(node);
                for (OsmStore.Way candidate : part.ways.values()) store.putWay(candidate);
            }
        }
        return store;
    }

    /**
     * Returns true and marks the record dropped only for an uncertain place. false tells the
     * caller to send a note instead.
     */
    public static boolean dropPlaceNotCertain(SurveyRecord change, UploadResult result) {
        if (!PlaceEdits.isUncertainPlace(change)) return false;
        markResult(change, "dropped", ImproveRules.Reason.PLACE_NOT_CERTAIN, result);
        return true;
    }

    /**
     * Sets the status and the reason, with NONE stored as null, and counts already, held and
     * dropped. Any other status, such as "sent", is stored uncounted because the sent paths count
     * themselves.
     */
    public static void markResult(SurveyRecord change, String status, ImproveRules.Reason reason, UploadResult result) {
        change.status = status;
        change.reason = reason == ImproveRules.Reason.NONE ? null : reason.name();
        switch (status) {
            case "already":
                result.alreadyCount++;
                return;
            case "held":
                result.heldCount++;
                return;
            case "dropped":
                result.droppedCount++;
                return;
            default:
                return;
        }
    }

    /**
     * True when any record on any of the cluster's ways is flagged; this sets the changeset's
     * flag.
     */
    public static boolean anyFlaggedIn(List<ChangesetTags.SurveyPoint> points, Map<Long, List<SurveyRecord>> affected) {
        for (ChangesetTags.SurveyPoint point : points) {
            if (anyFlagged(affected.get(point.sampleId))) return true;
        }
        return false;
    }

    /**
     * Whether some missing road report still needs its trace uploaded.
     */
    public static boolean hasTrackNeedingPermission(List<SurveyRecord> changes) {
        // A traceId of zero or less means the trace has not been uploaded yet, so permission would
        // be needed.
        for (SurveyRecord change : changes) {
            if (change.isMissingTrack() && change.traceId <= 0L) return true;
        }
        return false;
    }

    /**
     * Takes back sent records: map edits are reverted, notes are closed (deleting an uploaded
     * trace first), and way answers are restored to their previous values, one changeset for all.
     * Anything changed by others since is left alone and marked "changed_since". Returns the id
     * of the last changeset or note used, or 0.
     */
    public static long undoSentChanges(List<SurveyRecord> changes, OsmApi api, UploadOptions opts)
            throws OsmApiClient.ApiException, IOException {
        // last keeps the most recent positive changeset id from the map-edit pass.
        long last = 0L;
        for (SurveyRecord change : changes) {
            // tagEdit marks survey or feature records that made no note but carry a node or way
            // id, which is what uploadElementUpdate leaves.
            boolean tagEdit = change.isSurveyOrFeature()
                    && change.noteId <= 0L && (change.nodeId > 0L || change.wayId > 0L);
            if ((!change.isMapEdit() && !tagEdit) || !"sent".equals(change.status)) continue;
            // Tag edits go to undoTagEdit; everything else goes to undoChange, which routes
            // warnings and survey or feature records itself.
            long undoChangeset = tagEdit ? undoTagEdit(change, api, opts) : undoChange(change, api, opts);
            if (undoChangeset > 0L) last = undoChangeset;
        }
        long lastNote = 0L;
        // This pass runs after the first, which marks its records "undone", so only notes still
        // "sent" with an id are closed.
        for (SurveyRecord change : changes) {
            if (change.isNote() && "sent".equals(change.status) && change.noteId > 0L) {
                boolean traceDeleted;
                // The trace is deleted before the note is closed. 404 and 410 mean it is already
                // gone and count as deleted.
                if (change.traceId > 0L) {
                    try {
                        api.deleteTrace(change.traceId);
                    } catch (OsmApiClient.ApiException e) {
                        if (e.statusCode != 404 && e.statusCode != 410) throw e;
                    }
                    traceDeleted = true;
                } else {
                    traceDeleted = false;
                }
                try {
                    // A 409 means the note is no longer open; anything else is rethrown.
                    api.closeNote(change.noteId, "Closed by the rider who opened it: reported by mistake (DMD2).");
                } catch (OsmApiClient.ApiException e) {
                    if (e.statusCode != 409) throw e;
                    // Already closed by someone else: only settled if the trace was taken back.
                    if (!traceDeleted) {
                        change.statusDetail = "changed_since";
                        continue;
                    }
                }
                // statusDetail keeps the closed note's id, and the returned value falls back to it
                // when no changeset is made.
                change.status = "undone";
                change.statusDetail = String.valueOf(change.noteId);
                lastNote = change.noteId;
            }
        }
        // Way answers, grouped by way.
        Map<Long, List<SurveyRecord>> byWay = new LinkedHashMap<>();
        // The TreeSet gives sorted, unique changeset ids for the undo comment.
        Set<Long> originals = new TreeSet<>();
        for (SurveyRecord change : changes) {
            // Records undone or closed above are no longer "sent", so only answers still marked
            // sent with a way id are gathered here.
            if (!change.isNote() && "sent".equals(change.status)) {
                long wayId = change.wayId;
                if (wayId != 0L) {
                    byWay.computeIfAbsent(wayId, k -> new ArrayList<>()).add(change);
                    originals.add(change.changesetId);
                }
            }
        }
        List<OsmStore.Way> patches = new ArrayList<>();
        List<SurveyRecord> reverting = new ArrayList<>();
        for (Map.Entry<Long, List<SurveyRecord>> group : byWay.entrySet()) {
            OsmStore.Way way;
            try {
                // A deleted way (404 or 410) is skipped, and its records keep their status.
                way = api.fetchWayData(group.getKey()).ways.get(group.getKey());
            } catch (OsmApiClient.ApiException e) {
                if (e.statusCode != 404 && e.statusCode != 410) throw e;
                way = null;
            }
            if (way == null) continue;
            boolean touched = false;
            for (SurveyRecord change : group.getValue()) {
                // Only answers the way still carries are reverted. Several answers on one way
                // stack onto the same copy, giving one patch per way.
                if (change.issue.equals(way.getTag(change.kind))) {
                    // Restore the value the way had before the answer.
                    way = way.withTag(change.kind, change.previousValue);
                    reverting.add(change);
                    touched = true;
                    continue;
                }
                // The value changed after upload, so the record stays "sent" and is marked
                // changed_since.
                change.statusDetail = "changed_since";
            }
            if (touched) patches.add(way);
        }
        // With nothing to patch, the last map-edit changeset is returned, or else the last closed
        // note id.
        if (patches.isEmpty()) return last > 0L ? last : lastNote;
        // The ids are joined with ", ", such as "12, 15", into the undo comment.
        StringBuilder ids = new StringBuilder();
        for (Long id : originals) {
            if (ids.length() > 0) ids.append(", ");
            ids.append(id);
        }
        Map<String, String> tags = ChangesetTags.buildTags(
                ChangesetTags.truncate("Undo of changeset " + ids + " (the rider took these answers back in DMD2)"),
                opts.generator, opts.appVersion, false);
        // The "source" entry that buildTags produced is removed before the changeset opens.
        tags.remove("source");
        long id = api.openChangeset(tags);
        try {
            // All patches go into one changeset. If the upload throws, the records below stay
            // "sent".
            api.uploadChangeset(id, OsmXml.buildWayModifyXml(id, opts.generator, patches));
        } finally {
            closeChangesetQuietly(api, id);
        }
        for (SurveyRecord change : reverting) {
            change.status = "undone";
            change.statusDetail = String.valueOf(id);
        }
        // The id returned here is the undo changeset.
        return id;
    }

    /**
     * Deletes a POI the rider added, but only while it is exactly as it was uploaded and no way
     * uses it; otherwise a note asks others to check it.
     */
    public static long undoAddedPoi(SurveyRecord change, OsmApi api, UploadOptions opts)
            throws OsmApiClient.ApiException, IOException {
        // The tags as uploaded are parsed from the record's tag text, so they can be compared with
        // the node now.
        Map<String, String> uploadedTags = PoiCategories.parseTagText(change.tagText);
        OsmStore.Node node;
        try {
            // 404 or 410 means the node is gone, handled as changed_since below.
            node = api.fetchNode(change.nodeId).nodes.get(change.nodeId);
        } catch (OsmApiClient.ApiException e) {
            if (e.statusCode != 404 && e.statusCode != 410) throw e;
            node = null;
        }
        if (node == null) {
            change.statusDetail = "changed_since";
            return 0L;
        }
        // The tests run left to right, so fetchNodeWays is only called once the version and tag
        // tests pass. Any later edit, a tag difference or a way using the node blocks the delete.
        boolean exactlyAsWeLeftIt = change.createdNode && change.elementVersion == 1 && node.version == 1
                && uploadedTags.equals(node.tags)
                && api.fetchNodeWays(change.nodeId).ways.isEmpty();
        // The label is lowercased with Locale.ROOT so the wording is the same on every device
        // locale.
        String what = PoiCategories.getPoiLabel(change.category, uploadedTags).toLowerCase(Locale.ROOT);
        if (!exactlyAsWeLeftIt) {
            // Instead of deleting, a note at the node asks others to check. The record still
            // becomes "undone", and the returned id is a note id, not a changeset.
            long noteId = api.createNote(node.lat, node.lon, "The DMD2 rider who added this " + what
                    + " (node " + change.nodeId + ") says it was added by mistake."
                    + " It has been edited since, so it was left as it is: please check whether it is here."
                    + "\n\nReported with DMD2 #DMD2");
            change.status = "undone";
            change.noteId = noteId;
            change.statusDetail = "note:" + noteId;
            return noteId;
        }
        Map<String, String> tags = ChangesetTags.buildTags(
                ChangesetTags.truncate("Undo of changeset " + change.changesetId
                        + " (the rider took this " + what + " back in DMD2)"),
                opts.generator, opts.appVersion, false);
        tags.remove("source");
        long id = api.openChangeset(tags);
        try {
            // The node travels in the deleted-nodes list, the last list of buildChangeXml.
            api.uploadChangeset(id, OsmXml.buildChangeXml(
                    id, opts.generator, Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.singletonList(node)));
        } finally {
            closeChangesetQuietly(api, id);
        }
        change.status = "undone";
        change.statusDetail = String.valueOf(id);
        return id;
    }

    /**
     * Reverts the tags a place edit set on a node or way, but only while the element still has
     * the uploaded version and values.
     */
    public static long undoTagEdit(SurveyRecord change, OsmApi api, UploadOptions opts)
            throws OsmApiClient.ApiException, IOException {
        // editDetail and previousValue hold the encoded tags the place paths stored when
        // uploading.
        Map<String, String> applied = PlaceEdits.parseTags(change.editDetail);
        Map<String, String> previous = PlaceEdits.parseTags(change.previousValue);
        // A positive nodeId means a node edit; otherwise the way id is used.
        long id = change.nodeId;
        boolean isNode = id > 0L;
        if (!isNode) id = change.wayId;
        OsmStore.Node node = null;
        OsmStore.Way way = null;
        try {
            if (isNode) {
                node = api.fetchNode(id).nodes.get(id);
            } else {
                way = api.fetchWayData(id).ways.get(id);
            }
        } catch (OsmApiClient.ApiException e) {
            // Missing elements leave current null, so the edit counts as changed since.
            if (e.statusCode != 404 && e.statusCode != 410) throw e;
        }
        Map<String, String> current = node != null ? node.tags : (way != null ? way.tags : null);
        int version = node != null ? node.version : (way != null ? way.version : -1);
        // The element must still be at the version recorded after the upload, and there must be
        // something to revert.
        boolean intact = current != null && version == change.elementVersion && !applied.isEmpty();
        if (intact) {
            for (Map.Entry<String, String> entry : applied.entrySet()) {
                String now = current.get(entry.getKey());
                // Every applied key must still hold exactly the applied value, with null matching
                // only null.
                if (!(entry.getValue() == null ? now == null : entry.getValue().equals(now))) {
                    intact = false;
                    break;
                }
            }
        }
        if (!intact) {
            change.statusDetail = "changed_since";
            return 0L;
        }
        // Each applied key gets back its previous value. For example, applied opening_hours=Mo-Fr
        // 08-18 over a previous Mo-Fr 09-17 is written back as Mo-Fr 09-17.
        Map<String, String> reverted = new LinkedHashMap<>();
        for (String key : applied.keySet()) reverted.put(key, previous.get(key));
        Map<String, String> merged = PlaceEdits.mergeTags(current, reverted);
        Map<String, String> tags = ChangesetTags.buildTags(
                ChangesetTags.truncate("Undo of changeset " + change.changesetId + " (the rider took this back in DMD2)"),
                opts.generator, opts.appVersion, false);
        tags.remove("source");
        long undoChangeset = api.openChangeset(tags);
        try {
            // The node or way is rebuilt with its current version and the merged tags.
            List<OsmStore.Node> nodes = isNode
                    ? Collections.singletonList(new OsmStore.Node(node.id, node.version, node.lat, node.lon, merged))
                    : Collections.emptyList();
            List<OsmStore.Way> ways = isNode
                    ? Collections.emptyList()
                    : Collections.singletonList(new OsmStore.Way(way.id, way.version, way.nodeIds, merged));
            api.uploadChangeset(undoChangeset, OsmXml.buildChangeXml(
                    undoChangeset, opts.generator, Collections.emptyList(), nodes, ways,
                    Collections.emptyList()));
        } finally {
            closeChangesetQuietly(api, undoChangeset);
        }
        change.status = "undone";
        change.statusDetail = String.valueOf(undoChangeset);
        return undoChangeset;
    }

    /**
     * Takes back a map edit. A crossing node is deleted (when it was created) or loses its tag,
     * and the ways it was inserted into drop it again; anything changed since is left alone.
     */
    public static long undoChange(SurveyRecord change, OsmApi api, UploadOptions opts)
            throws OsmApiClient.ApiException, IOException {
        // POIs and place tag edits have their own undo; the rest are crossings.
        if (change.isWarning()) return undoAddedPoi(change, api, opts);
        if (change.isSurveyOrFeature()) return undoTagEdit(change, api, opts);
        // tag[0] is the key and tag[1] the value that the crossing set.
        String[] tag = PointSnapper.tagKeysFor(change.issue);
        OsmStore.Node knownNode;
        try {
            knownNode = api.fetchNode(change.nodeId).nodes.get(change.nodeId);
        } catch (OsmApiClient.ApiException e) {
            if (e.statusCode != 404 && e.statusCode != 410) throw e;
            knownNode = null;
        }
        // The undo goes ahead only while the node is at the recorded version and still carries the
        // crossing value.
        if (knownNode != null && knownNode.version == change.elementVersion
                && tag[1].equals(knownNode.tags.get(tag[0]))) {
            Set<Long> affected = new HashSet<>();
            String wayIds = change.wayIds;
            if (wayIds != null) {
                // Bad tokens in the stored list are skipped rather than failing the undo.
                for (String token : wayIds.split(",")) {
                    try {
                        affected.add(Long.parseLong(token.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            List<OsmStore.Way> modifiedWays = new ArrayList<>();
            // Listed ways lose the node. Any other way now using a created node stops the undo,
            // while an existing node may stay in unlisted ways.
            for (OsmStore.Way way : api.fetchNodeWays(change.nodeId).ways.values()) {
                if (affected.contains(way.id)) {
                    modifiedWays.add(way.removeNode(change.nodeId));
                    continue;
                }
                // A created node now used by another way cannot be deleted.
                if (change.createdNode) {
                    change.statusDetail = "changed_since";
                    return 0L;
                }
            }
            List<OsmStore.Node> modifiedNodes = new ArrayList<>();
            List<OsmStore.Node> deletedNodes = new ArrayList<>();
            // A created node is deleted outright; an existing node only loses the crossing key.
            if (change.createdNode) {
                deletedNodes.add(knownNode);
            } else {
                modifiedNodes.add(knownNode.withTag(tag[0], null));
            }

            // The comment says "gate" only for issue "gate" and "ford" for every other issue.
            String comment = "Undo of changeset " + change.changesetId + " (the rider took this "
                    + (!"gate".equals(change.issue) ? "ford" : "gate") + " back in DMD2)";
            Map<String, String> tags = ChangesetTags.buildTags(ChangesetTags.truncate(comment),
                    opts.generator, opts.appVersion, false);
            tags.remove("source");
            long id = api.openChangeset(tags);
            try {
                api.uploadChangeset(id, OsmXml.buildChangeXml(id, opts.generator, Collections.emptyList(),
                        modifiedNodes, modifiedWays, deletedNodes));
            } finally {
                closeChangesetQuietly(api, id);
            }
            change.status = "undone";
            change.statusDetail = String.valueOf(id);
            return id;
        }
        // A missing or changed node leaves the map untouched.
        change.statusDetail = "changed_since";
        return 0L;
    }

    /**
     * Applies answers that only hold for the ridden part of a way: the way is split there (or
     * tagged whole when the plan says so) in one changeset. On a version conflict the plan is
     * rebuilt once against the current data; when no split is possible the answers are held.
     */
    public static void reconcileWay(OsmApi api, OsmStore.Way knownWay,
            List<SurveyRecord> questions, UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        // attempt counts conflicts; asked lives outside the loop because the REFUSE path uses it
        // after the break.
        int attempt = 0;
        List<SurveyRecord> asked;
        while (true) {
            // The way is read again on each pass, so a retry sees the version that caused the
            // conflict.
            OsmStore area = api.fetchWayData(knownWay.id);
            OsmStore.Way way = area.ways.get(knownWay.id);
            if (way == null) {
                // A way that is gone drops every question as CONFLICT.
                for (SurveyRecord question : questions) {
                    markResult(question, "dropped", ImproveRules.Reason.CONFLICT, result);
                }
                return;
            }
            Map<String, String> changes = new LinkedHashMap<>();
            asked = new ArrayList<>();
            for (SurveyRecord question : questions) {
                // Only questions still held or saved are considered, so records settled elsewhere
                // are skipped.
                if (!"held".equals(question.status) && !"saved".equals(question.status)) continue;
                // The check is against knownWay's value from processChanges, so edits others made
                // since then show up as ALREADY or CONFLICT.
                ImproveRules.Recheck merge = ImproveRules.recheck(
                        way.tags, question.kind, knownWay.getTag(question.kind), question.issue);
                if (merge == ImproveRules.Recheck.ALREADY) {
                    markResult(question, "already", ImproveRules.Reason.NONE, result);
                    continue;
                }
                if (merge == ImproveRules.Recheck.CONFLICT) {
                    markResult(question, "dropped", ImproveRules.Reason.CONFLICT, result);
                    continue;
                }
                changes.put(question.kind, question.issue);
                asked.add(question);
            }
            // Nothing left to write, so no changeset is opened.
            if (asked.isEmpty()) return;

            // The ridden stretch, as distances along the way.
            List<double[]> geometry = area.nodeCoords(way);
            // The stretch runs from the smallest to the largest along-route distance over all
            // split ends. For example, ends at 120 and 340 m plus ends at 90 and 200 m give 90 to
            // 340 m.
            double walkedFrom = Double.MAX_VALUE;
            double walkedTo = -1.0;
            for (SurveyRecord question : asked) {
                double[][] ends = { {question.splitStartLat, question.splitStartLon},
                        {question.splitEndLat, question.splitEndLon} };
                for (double[] end : ends) {
                    double along = OsmGeoMath.projectOntoPolyline(geometry, end[0], end[1]).alongRoute;
                    walkedFrom = Math.min(walkedFrom, along);
                    walkedTo = Math.max(walkedTo, along);
                }
            }
            double[] fromPoint = OsmGeoMath.pointAtDistance(geometry, walkedFrom);
            double[] toPoint = OsmGeoMath.pointAtDistance(geometry, walkedTo);

            // Ways next to this one in its relations.
            OsmStore context = api.fetchWayRelations(knownWay.id);
            // Neighbours are ways directly before or after this way in a relation's member list.
            // For example, members [w1, this way, n5, w3] add only w1.
            Set<Long> neighbours = new LinkedHashSet<>();
            for (OsmStore.Relation relation : context.relations.values()) {
                for (int i = 0; i < relation.members.size(); i++) {
                    OsmStore.Member member = relation.members.get(i);
                    if ("way".equals(member.type) && member.ref == knownWay.id) {
                        int[] nearIndices = {i - 1, i + 1};
                        for (int near : nearIndices) {
                            if (near >= 0 && near < relation.members.size()) {
                                OsmStore.Member around = relation.members.get(near);
                                if ("way".equals(around.type)) {
                                    long ref = around.ref;
                                    if (ref != knownWay.id) {
                                        neighbours.add(ref);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The planner receives each neighbour's node ids, keyed by way id.
            Map<Long, long[]> neighbourNodes = new HashMap<>();
            if (!neighbours.isEmpty()) {
                for (OsmStore.Way near : api.fetchWays(neighbours).ways.values()) {
                    neighbourNodes.put(near.id, near.nodeIds);
                }
            }

            SplitPlanner.SplitPlan plan = SplitPlanner.plan(
                    area, way, fromPoint, toPoint, context.relations.values(), neighbourNodes);
            // REFUSE leaves the loop, and the questions are held as no_split below.
            if (plan.mode == SplitPlanner.SplitMode.REFUSE) {
                break;
            }

            OsmStore.Way edited;
            String comment;
            String kind;
            // WHOLE tags the entire way and uploads a single modify.
            if (plan.mode == SplitPlanner.SplitMode.WHOLE) {
                edited = way;
                for (Map.Entry<String, String> answer : changes.entrySet()) {
                    edited = edited.withTag(answer.getKey(), answer.getValue());
                }
                comment = ChangesetTags.describeSurvey(Collections.singletonList(
                        new ChangesetTags.SurveyPoint(way.id, way.getTag("highway"),
                                changes.keySet(), asked.get(0).latitude, asked.get(0).longitude)),
                        true, opts.rideType);
                kind = null;
            } else {
                // Only the kept segment gets the answers; the other segments carry the way's
                // current tags.
                edited = plan.keptWay();
                for (Map.Entry<String, String> answer : changes.entrySet()) {
                    edited = edited.withTag(answer.getKey(), answer.getValue());
                }
                comment = ChangesetTags.describeSplitTrack(changes.keySet(), way.getTag("highway"), opts.rideType);
                kind = "split";
            }
            long changesetId = api.openChangeset(ChangesetTags.buildTagsWithOptions(
                    comment, opts.generator, opts.appVersion, opts.reviewRequested, anyFlagged(asked)));
            try {
                List<OsmXml.ElementChange> assigned;
                if (kind != null) {
                    List<OsmStore.Way> createdWays = new ArrayList<>();
                    List<OsmStore.Way> modifiedWays = new ArrayList<>();
                    for (OsmStore.Way part : plan.segments) {
                        // The kept segment is swapped for its tagged copy. Negative ids are new
                        // ways and the rest are modifications.
                        OsmStore.Way saved = part.id == edited.id ? edited : part;
                        if (saved.id < 0L) {
                            createdWays.add(saved);
                        } else {
                            modifiedWays.add(saved);
                        }
                    }
                    // The split change also carries the plan's new nodes and its updated
                    // relations.
                    assigned = api.uploadChangeset(changesetId, OsmXml.buildOsmChangeXml(
                            changesetId, opts.generator, plan.nodes, createdWays,
                            Collections.emptyList(), Collections.emptyList(), modifiedWays,
                            plan.relations, Collections.emptyList()));
                } else {
                    assigned = api.uploadChangeset(changesetId, OsmXml.buildWayModifyXml(
                            changesetId, opts.generator, Collections.singletonList(edited)));
                }

                // In split mode the server's mapping may give the kept segment a new id; in whole
                // mode it keeps the way's id.
                long resultId = edited.id;
                int version = edited.version + 1;
                for (OsmXml.ElementChange resolved : assigned) {
                    if ("way".equals(resolved.type) && resolved.oldId == edited.id) {
                        if (resolved.newId != 0L) resultId = resolved.newId;
                        if (resolved.newVersion != 0) version = resolved.newVersion;
                    }
                }
                for (SurveyRecord question : asked) {
                    question.status = "sent";
                    question.reason = null;
                    question.statusDetail = null;
                    question.wayId = resultId;
                    question.wayVersion = version;
                    question.changesetId = changesetId;
                    question.endTime = opts.timestamp;
                    question.author = opts.mode;
                    result.sentCount++;
                }
                result.changesetIds.add(changesetId);
                return;
            } catch (OsmApiClient.ApiException e) {
                // && binds tighter than ||: a non-conflict error, or any error after the first
                // retry, is rethrown. A first 409 or 412 runs the loop again.
                if (e.statusCode != 409 && e.statusCode != 412 || attempt > 0) throw e;
                attempt++;
            } finally {
                // Each attempt's changeset is closed, whether it succeeded or failed.
                closeChangesetQuietly(api, changesetId);
            }
        }
        // Reached only after REFUSE. The pin and split request are cleared so the questions go
        // back to waiting.
        for (SurveyRecord question : asked) {
            question.splitRequested = false;
            question.pinned = false;
            markResult(question, "held", ImproveRules.Reason.PART_OF_LONG_ROAD, result);
            question.statusDetail = "no_split";
        }
    }

    /**
     * Commits the answers of one cluster of nearby ways in one changeset. On a version conflict
     * the ways are read again, answers that are now settled or contradicted are dropped, and the
     * rest is sent once more.
     */
    public static void uploadWayGroups(OsmApi api, List<ChangesetTags.SurveyPoint> points,
            Map<Long, OsmStore.Way> current, Map<Long, Map<String, String>> changesByWay,
            Map<Long, List<SurveyRecord>> affectedByWay, boolean allRide,
            UploadOptions opts, UploadResult result)
            throws OsmApiClient.ApiException, IOException {
        // pending holds the version of each way to build on. It starts with the snapped ways and
        // is replaced by fresh reads after a conflict.
        Map<Long, OsmStore.Way> pending = new LinkedHashMap<>();
        for (ChangesetTags.SurveyPoint sp : points) pending.put(sp.sampleId, current.get(sp.sampleId));

        for (int attempt = 0; attempt < 2; attempt++) {
            List<OsmStore.Way> modifiedWays = new ArrayList<>();
            List<ChangesetTags.SurveyPoint> pendingPoints = new ArrayList<>();
            for (ChangesetTags.SurveyPoint sp : points) {
                OsmStore.Way way = pending.get(sp.sampleId);
                // A way that disappeared in the re-read is skipped.
                if (way == null) continue;
                Map<String, String> tags = changesByWay.get(sp.sampleId);
                // A recheck may have removed every key for the way.
                if (tags.isEmpty()) continue;
                for (Map.Entry<String, String> tag : tags.entrySet()) way = way.withTag(tag.getKey(), tag.getValue());
                modifiedWays.add(way);
                // The description lists only the keys actually sent.
                pendingPoints.add(new ChangesetTags.SurveyPoint(sp.sampleId, sp.trackType, tags.keySet(), sp.lat, sp.lon));
            }
            // Nothing left to write, so no changeset is opened.
            if (modifiedWays.isEmpty()) return;

            long id = api.openChangeset(ChangesetTags.buildTagsWithOptions(
                    ChangesetTags.describeSurvey(pendingPoints, allRide, opts.rideType),
                    opts.generator, opts.appVersion, opts.reviewRequested, anyFlaggedIn(points, affectedByWay)));
            try {
                List<OsmXml.ElementChange> assigned = api.uploadChangeset(
                        id, OsmXml.buildWayModifyXml(id, opts.generator, modifiedWays));
                // The new versions are keyed by the way ids that were sent.
                Map<Long, Integer> versions = new HashMap<>();
                for (OsmXml.ElementChange change : assigned) {
                    if ("way".equals(change.type)) versions.put(change.oldId, change.newVersion);
                }
                for (OsmStore.Way way : modifiedWays) {
                    for (SurveyRecord change : affectedByWay.get(way.id)) {
                        // Records whose key was removed after a recheck were already marked there
                        // and are not counted again.
                        if (changesByWay.get(way.id).containsKey(change.kind)) {
                            change.status = "sent";
                            change.reason = null;
                            change.changesetId = id;
                            change.endTime = opts.timestamp;
                            change.author = opts.mode;
                            Integer version = versions.get(way.id);
                            if (version != null) change.wayVersion = version;
                            result.sentCount++;
                        }
                    }
                }
                result.changesetIds.add(id);
                // The changeset is closed right after a successful upload.
                closeChangesetQuietly(api, id);
                return;
            } catch (OsmApiClient.ApiException e) {
                // The failed changeset is closed before deciding whether to retry.
                closeChangesetQuietly(api, id);
                if (e.statusCode != 409 && e.statusCode != 412 || attempt > 0) throw e;
                for (ChangesetTags.SurveyPoint sp : points) {
                    OsmStore.Way before = current.get(sp.sampleId);
                    // before is the snapshot from processChanges and fresh is the current way; the
                    // recheck compares the two with the answer.
                    OsmStore.Way fresh = api.fetchWayData(sp.sampleId).ways.get(sp.sampleId);
                    Map<String, String> tags = changesByWay.get(sp.sampleId);
                    // The list is copied before it is iterated, which keeps the caller's list
                    // intact while records are marked.
                    List<SurveyRecord> affected = new ArrayList<>(affectedByWay.get(sp.sampleId));
                    for (SurveyRecord change : affected) {
                        if (!tags.containsKey(change.kind)) continue;
                        // A deleted way counts as a conflict for all of its answers.
                        ImproveRules.Recheck merge = fresh == null
                                ? ImproveRules.Recheck.CONFLICT
                                : ImproveRules.recheck(fresh.tags, change.kind, before.getTag(change.kind), change.issue);
                        if (merge == ImproveRules.Recheck.ALREADY) {
                            tags.remove(change.kind);
                            markResult(change, "already", ImproveRules.Reason.NONE, result);
                        } else if (merge == ImproveRules.Recheck.CONFLICT) {
                            tags.remove(change.kind);
                            markResult(change, "dropped", ImproveRules.Reason.CONFLICT, result);
                        }
                    }
                    // A null fresh way is skipped on the next attempt.
                    pending.put(sp.sampleId, fresh);
                }
            } catch (IOException e) {
                // IO failures close the changeset and are rethrown without a retry.
                closeChangesetQuietly(api, id);
                throw e;
            }
        }
    }

    /**
     * These are the map server calls this code needs. Errors arrive as ApiException with a
     * statusCode, and callers treat a null store from fetchMap as no data.
     */
    public interface OsmApi {
        OsmStore fetchNodeWays(long nodeId) throws OsmApiClient.ApiException;

        OsmStore fetchWays(Collection<Long> ids) throws OsmApiClient.ApiException;

        void closeNote(long noteId, String comment) throws OsmApiClient.ApiException;

        long uploadTrace(String gpx, String filename, String description, String tags, String visibility)
                throws OsmApiClient.ApiException;

        OsmStore fetchMap(double south, double west, double north, double east) throws OsmApiClient.ApiException;

        OsmStore fetchWayRelations(long wayId) throws OsmApiClient.ApiException;

        long createNote(double lat, double lon, String text) throws OsmApiClient.ApiException;

        void closeChangeset(long changesetId) throws OsmApiClient.ApiException;

        void deleteTrace(long traceId) throws OsmApiClient.ApiException;

        long openChangeset(Map<String, String> tags) throws OsmApiClient.ApiException;

        /**
         * The returned entries map each element's old id to its new id and version, and the upload
         * methods read these.
         */
        List<OsmXml.ElementChange> uploadChangeset(long changesetId, String osmChange)
                throws OsmApiClient.ApiException, IOException;

        List<OsmXml.Note> fetchNotesInBox(double south, double west, double north, double east)
                throws OsmApiClient.ApiException;

        OsmStore fetchNode(long id) throws OsmApiClient.ApiException;

        Set<String> getPermissions() throws OsmApiClient.ApiException, IOException;

        OsmStore fetchWayData(long id) throws OsmApiClient.ApiException;
    }

    public interface RideTrackSource {
        /**
         * Returns a raw list of track points between two times in milliseconds.
         */
        List pointsBetween(long fromMillis, long toMillis);
    }

    public interface TraceSource {
        /**
         * Returns the trace for a record id; uploadNote handles a null result.
         */
        List<TrackUtils.TrackPoint> of(long id);
    }

    /**
     * Mutable; processChanges writes gpxAllowed once the permission answer arrives.
     */
    public static final class UploadOptions {
        public boolean reviewRequested;
        public boolean gpxEnabled;
        /**
         * null means the permission has not been asked yet.
         */
        public Boolean gpxAllowed;
        public EditDecider.TrackingState placeMatchOptions;
        public String generator = "DMD2";
        public String appVersion = "";
        /**
         * mode is compared with DEV's name for the sim filter and stored as the author on handled
         * records.
         */
        public String mode = OsmEnvironment.LIVE.name();
        /**
         * Set when the options are created, so all records of one run share the same endTime.
         */
        public long timestamp = System.currentTimeMillis();
        public String rideType = "motorcycle";
        public String trackUrl = OsmEnvironment.LIVE.webBase;
        public String userName = "";
    }

    /**
     * Counts per outcome for one run.
     */
    public static final class UploadResult {
        public int sentCount;
        public int alreadyCount;
        public int heldCount;
        public int droppedCount;
        /**
         * At most one of apiError and ioError is set by processChanges, and the run stops right
         * after setting it.
         */
        public OsmApiClient.ApiException apiError;
        public IOException ioError;
        /**
         * True when a missing-road trace could not be uploaded for lack of permission.
         */
        public boolean needsTrace;
        public Boolean gpxWritable;
        /**
         * Changeset ids in upload order, added only after a successful upload.
         */
        public final List<Long> changesetIds = new ArrayList<>();
    }
}

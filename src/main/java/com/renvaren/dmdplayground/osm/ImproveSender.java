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
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sends reviewed improve fixes to OpenStreetMap as tag edits, map points and
 * notes, and takes them back again on undo.
 */
public final class ImproveSender {

    /** Padding around the ride fixes' times when cutting out the recorded trail. */
    static final long TRAIL_WINDOW_MS = 15 * 60 * 1000L;

    /** Tolerance for matching the recorded trail to a way (m). */
    static final double TRAIL_TOLERANCE_M = 20.0;

    /**
     * That is 12 hours, or 43,200,000 ms.
     */
    public static final long UNDO_WINDOW_MS = 12L * 60 * 60 * 1000L;

    /** Message on a note that waits for the trace upload permission. */
    public static final String MESSAGE_TRACE_PERMISSION = "trace_permission";

    /** Message on a fix whose way could not be split. */
    public static final String MESSAGE_NO_SPLIT = "no_split";

    /** Fixes within this distance of a cluster's first fix share one download (m). */
    static final double CLUSTER_RADIUS_M = 250;

    /** Margin around a cluster's download box, in degrees of latitude. */
    static final double BOX_MARGIN_DEG = 0.0015;

    /** Half-size of the download box around a point report, in degrees of latitude. */
    static final double POINT_BOX_DEG = 0.001;

    private ImproveSender() {}

    /** Calls the sender needs against the OSM API. */
    public interface Gateway {
        OsmData map(double s, double w, double n, double e) throws IOException, OsmApi.OsmApiException;
        OsmData ways(Collection<Long> wayIds) throws IOException, OsmApi.OsmApiException;
        OsmData wayFull(long wayId) throws IOException, OsmApi.OsmApiException;
        OsmData wayRelations(long wayId) throws IOException, OsmApi.OsmApiException;
        long createChangeset(Map<String, String> tags) throws IOException, OsmApi.OsmApiException;
        List<OsmXml.DiffEntry> upload(long changesetId, String changeXml) throws IOException, OsmApi.OsmApiException;
        void closeChangeset(long changesetId) throws IOException, OsmApi.OsmApiException;
        /** The account's granted scopes; OSM does not allow a GPX upload without allow_write_gpx. */
        Set<String> permissions() throws IOException, OsmApi.OsmApiException;
        /** A GPX track for a note to point at. Returns id. */
        long uploadTrace(String gpxXml, String fileName, String description,
                         String tags, String visibility) throws IOException, OsmApi.OsmApiException;
        void deleteTrace(long traceId) throws IOException, OsmApi.OsmApiException;
        /** Open notes inside the box, for the already-reported check. */
        List<OsmXml.Note> openNotes(double s, double w, double n, double e) throws IOException, OsmApi.OsmApiException;
        /** A node by id, tags included, for a point undo. */
        OsmData node(long nodeId) throws IOException, OsmApi.OsmApiException;
        /** Ways that still hold a node, so a point undo can take it back off. */
        OsmData nodeWays(long nodeId) throws IOException, OsmApi.OsmApiException;
        void closeNote(long noteId, String text) throws IOException, OsmApi.OsmApiException;
        long createNote(double lat, double lon, String text) throws IOException, OsmApi.OsmApiException;
    }

    public static final class Options {
        public String createdBy = "DMD2";
        public String locale = "";
        /** Name of the OsmServer the edits go to. */
        public String serverName = OsmServer.LIVE.name();
        public long nowMs = System.currentTimeMillis();
        /** The word for the vehicle, used in comments and notes. */
        public String vehicleWord = "motorcycle";
        public String webBase = OsmServer.LIVE.webBase;
        /** The user's OSM display name, for trace links. */
        public String displayName = "";
        /**
         * The per-set trace consent. When true and the permission allows it,
         * each missing-track report uploads its recording as a GPX trace and
         * the note links to it.
         */
        public boolean sendTraces = false;
        /**
         * The account's allow_write_gpx permission, checked once per batch.
         * Null until the first missing-track report needs it.
         */
        public Boolean canUploadTraces = null;
        /** Passed to the changeset tags as a review request. */
        public boolean reviewRequested = false;
    }

    public static final class Result {
        public int sent;
        public int already;
        public int dropped; // did not pass ImproveRules (conflict, no road, simulated)
        public int held;    // ambiguous, mixed, part of a long road, needs a look
        public final List<Long> changesets = new ArrayList<>();
        /** The I/O failure that stopped the send. */
        public IOException stopIo;
        public OsmApi.OsmApiException stopError;
        /**
         * A missing-track report needs a GPX trace and the account has no
         * allow_write_gpx grant; that note was not sent.
         */
        public boolean needsTracePermission;
        /** The permission answer fetched during this send, if any. */
        public Boolean tracePermission;

        public boolean stoppedEarly() { return stopIo != null || stopError != null; }
    }

    public static Result send(List<ImproveFix> reviewed, Gateway gateway,
                              Trail trail, Options options) {
        // Without segments, missing-track reports use the fix's own position and length and upload
        // no trace.
        return send(reviewed, gateway, trail, null, options);
    }

    /**
     * Sends what survives review. {@code trail} is the recorded trail, used to
     * check how much of a way was ridden; {@code segments} gives the recorded
     * track of a missing-track report.
     */
    public static Result send(List<ImproveFix> reviewed, Gateway gateway, Trail trail,
                              Segments segments, Options options) {
        Result result = new Result();

        // Simulated fixes only go to the dev server.
        List<ImproveFix> input;
        // Outside the dev server, simulated fixes are dropped. On the dev server the reviewed list
        // itself is used, without a copy.
        if (!OsmServer.DEV.name().equals(options.serverName)) {
            input = new ArrayList<>();
            for (ImproveFix fix : reviewed) {
                if ("sim".equals(fix.source)) {
                    finish(fix, "dropped", ImproveRules.Reason.SIMULATED, result);
                } else {
                    input.add(fix);
                }
            }
        } else {
            input = reviewed;
        }

        // A trace upload needs the account's allow_write_gpx grant; ask OSM
        // once, before any map work.
        if (options.sendTraces && segments != null
                && options.canUploadTraces == null && traceToUpload(input)) {
            // A failure here returns before any note or map work, so nothing is sent.
            // canUploadTraces stays null, and the next send asks again.
            try {
                // This is written back into the options, so later batches using the same options
                // skip the question.
                options.canUploadTraces = gateway.permissions().contains("allow_write_gpx");
                result.tracePermission = options.canUploadTraces;
            } catch (OsmApi.OsmApiException e) {
                result.stopError = e;
                return result;
            } catch (IOException e) {
                result.stopIo = e;
                return result;
            }
        }

        // Notes travel on their own; everything else is matched to ways below.
        List<ImproveFix> answered = new ArrayList<>();
        // Notes and point reports go out one by one in input order; an error stops the rest, and
        // those already sent stay sent.
        for (ImproveFix fix : input) {
            if (!fix.isNote()) {
                answered.add(fix);
                continue;
            }
            try {
                // A point report goes on the map as a node when it can,
                // otherwise out as a note.
                if (fix.isPointReport() && sendPoint(fix, gateway, options, result)) continue;
                sendNote(fix, gateway, segments, options, result);
            } catch (OsmApi.OsmApiException e) {
                result.stopError = e;
                return result;
            } catch (IOException e) {
                result.stopIo = e;
                return result;
            }
        }

        // The way and area are stored per way id; if two clusters match the same way, the later
        // cluster's download replaces the earlier one. Insertion order sets the upload order.
        Map<Long, OsmData.Way> ways = new LinkedHashMap<>();
        Map<Long, OsmData> areas = new HashMap<>();
        Map<Long, List<ImproveFix>> byWay = new LinkedHashMap<>();

        // Each fix resolves to the way it rode, or is held; uploads happen
        // afterwards.
        for (List<ImproveFix> cluster : clusters(answered)) {
            OsmData area;
            try {
                area = download(gateway, cluster);
            } catch (OsmApi.OsmApiException e) {
                result.stopError = e;
                return result;
            } catch (IOException e) {
                result.stopIo = e;
                return result;
            }
            for (ImproveFix fix : cluster) {
                OsmWayMatcher.Match match = OsmWayMatcher.match(
                        area, fix.lat, fix.lon, fix.bearingDeg, fix.mapHighway);
                if (match == null) {
                    finish(fix, "dropped", ImproveRules.Reason.NO_ROAD, result);
                    continue;
                }
                describe(fix, area, match.way, options);
                // An ambiguous match waits for the rider to confirm it.
                if (match.ambiguous && !fix.confirmed) {
                    finish(fix, "held", ImproveRules.Reason.AMBIGUOUS, result);
                    continue;
                }
                // Fixes get here only when the match is unambiguous, or ambiguous but confirmed.
                ways.put(match.way.id, match.way);
                areas.put(match.way.id, area);
                byWay.computeIfAbsent(match.way.id, k -> new ArrayList<>()).add(fix);
            }
        }

        // Every fix decides; the tags that go up are collected per way, and
        // fixes confirmed for only the ridden part of a way go to a split.
        Map<Long, Map<String, String>> pending = new LinkedHashMap<>();
        Map<Long, List<ImproveFix>> riding = new LinkedHashMap<>();
        Map<Long, List<ImproveFix>> splitting = new LinkedHashMap<>();
        for (Map.Entry<Long, List<ImproveFix>> e : byWay.entrySet()) {
            OsmData.Way fresh = ways.get(e.getKey());
            List<ImproveFix> list = e.getValue();
            Map<String, String> answers = answersByKey(list);
            Set<String> mixed = mixedKeys(list);
            List<double[]> ridden = riddenTrail(list, trail);
            // The geometry comes from the area in which this way was matched.
            List<double[]> geometry = areas.get(fresh.id).geometry(fresh);
            // Coverage is NaN when there is no trail or no ride fix on this way; span is then
            // null, and no ridden stretch can be stored.
            double covered = ridden == null ? Double.NaN
                    : OsmWayMatcher.coveredM(geometry, ridden, TRAIL_TOLERANCE_M);
            double[][] span = ridden == null ? null
                    : OsmWayMatcher.coveredSpan(geometry, ridden, TRAIL_TOLERANCE_M);
            for (ImproveFix fix : list) {
                fix.coveredM = covered;
                // Every fix of a mixed key is held unless it was confirmed.
                if (mixed.contains(fix.key) && !fix.confirmed) {
                    finish(fix, "held", ImproveRules.Reason.MIXED_ANSWERS, result);
                    continue;
                }
                // The rules see the other keys' answers on this way, without the fix's own key.
                Map<String, String> others = new HashMap<>(answers);
                others.remove(fix.key);
                ImproveRules.Decision d = ImproveRules.decide(
                        fresh.tags, fix.key, fix.value, fix.speedKmh, others);
                // A confirmation given against another existing value does not
                // carry over to the value found now.
                if (fix.confirmed
                        && d.reason == ImproveRules.Reason.CHANGES_EXISTING
                        && !Objects.equals(fix.osmValueBefore, d.current)) {
                    fix.confirmed = false;
                }
                fix.osmValueBefore = d.current; // what the undo restores
                if (d.verdict == ImproveRules.Verdict.ALREADY) {
                    finish(fix, "already", ImproveRules.Reason.NONE, result);
                } else if (d.verdict == ImproveRules.Verdict.DROP) {
                    finish(fix, "dropped", d.reason, result);
                } else if (d.verdict == ImproveRules.Verdict.NEEDS_LOOK && !fix.confirmed) {
                    finish(fix, "held", d.reason, result);
                } else if (fix.confirmed && fix.onlyRidden && fix.hasSpan()
                        && !ImproveRules.coversEnough(fix.wayLengthM, covered)) {
                    // Confirmed for only the ridden part: split the way.
                    splitting.computeIfAbsent(fresh.id, k -> new ArrayList<>()).add(fix);
                } else if (!ImproveRules.coversEnough(fix.wayLengthM, covered)
                        && !fix.confirmed) {
                    // Only part of a long road was ridden: held, with the
                    // ridden stretch kept for a later split.
                    if (span != null) {
                        // span[0] is where the ridden stretch starts and span[1] where it ends;
                        // they are kept so a later confirmed send can cut the way there.
                        fix.spanFromLat = span[0][0]; fix.spanFromLon = span[0][1];
                        fix.spanToLat = span[1][0]; fix.spanToLon = span[1][1];
                    }
                    finish(fix, "held", ImproveRules.Reason.PART_OF_LONG_ROAD, result);
                } else {
                    // When two fixes on a way share a key, the later value overwrites the earlier
                    // one in pending.
                    pending.computeIfAbsent(fresh.id, k -> new LinkedHashMap<>())
                            .put(fix.key, fix.value);
                    riding.computeIfAbsent(fresh.id, k -> new ArrayList<>()).add(fix);
                }
            }
        }

        List<ChangesetComposer.Change> changes = new ArrayList<>();
        for (Map.Entry<Long, Map<String, String>> e : pending.entrySet()) {
            // The position of the first fix on the way places the change for area grouping. riding
            // always has an entry for every key of pending, because both are filled together.
            ImproveFix first = riding.get(e.getKey()).get(0);
            changes.add(new ChangesetComposer.Change(
                    e.getKey(), ways.get(e.getKey()).tag("highway"),
                    e.getValue().keySet(), first.lat, first.lon));
        }
        for (List<ChangesetComposer.Change> group : ChangesetComposer.groupByArea(changes)) {
            // The group is marked ride-only only when every fix uploaded in it came from a ride.
            boolean ridOnly = true;
            for (ChangesetComposer.Change c : group) {
                for (ImproveFix fix : riding.get(c.wayId)) {
                    if (!"ride".equals(fix.source)) ridOnly = false;
                }
            }
            // An error stops all later groups; groups that were already uploaded keep their sent
            // fixes.
            try {
                uploadGroup(gateway, group, ways, pending, riding, ridOnly, options, result);
            } catch (OsmApi.OsmApiException e) {
                result.stopError = e;
                return result;
            } catch (IOException e) {
                result.stopIo = e;
                return result;
            }
        }

        // Splits run after all plain tag uploads, each way in its own changeset.
        for (Map.Entry<Long, List<ImproveFix>> e : splitting.entrySet()) {
            try {
                splitAndSet(gateway, ways.get(e.getKey()), e.getValue(), options, result);
            } catch (OsmApi.OsmApiException err) {
                result.stopError = err;
                // An API error stops the remaining splits and the result is returned with it, as
                // for an I/O error.
                break;
            } catch (IOException err) {
                result.stopIo = err;
                return result;
            }
        }

        return result;
    }

    /** The recorded trail around the ride fixes' times, padded by {@link #TRAIL_WINDOW_MS}. */
    private static List<double[]> riddenTrail(List<ImproveFix> list, Trail trail) {
        if (trail == null) return null;
        long from = Long.MAX_VALUE, to = Long.MIN_VALUE;
        for (ImproveFix fix : list) {
            if (!"ride".equals(fix.source)) continue;
            from = Math.min(from, fix.createdMs);
            to = Math.max(to, fix.createdMs);
        }
        // Still MAX_VALUE means the list has no ride fix, so there is no ridden trail.
        if (from == Long.MAX_VALUE) return null;
        return trail.between(from - TRAIL_WINDOW_MS, to + TRAIL_WINDOW_MS);
    }

    /** Source of the recorded trail between two times, when one still exists. */
    public interface Trail {
        List<double[]> between(long fromMs, long toMs);
    }

    /** Source of the recorded track of a single report; null when there is none. */
    public interface Segments {
        List<MissingTrack.Point> of(long fixId);
    }

    /**
     * Sends a report as an OSM note, unless it is already mapped or an open
     * note nearby already says the same. A missing-track report can link to
     * its recording uploaded as a GPX trace.
     */
    private static void sendNote(ImproveFix fix, Gateway gateway, Segments segments,
                                 Options options, Result result)
            throws IOException, OsmApi.OsmApiException {
        if (ImproveNotes.sentence(fix.value) == null) {
            finish(fix, "dropped", ImproveRules.Reason.NOT_ALLOWED, result);
            return;
        }

        // With a recording, the note goes at its first off-road point and
        // describes the off-road stretch.
        double lat = fix.lat;
        double lng = fix.lon;
        String detail = null;
        List<MissingTrack.Point> track = Collections.emptyList();
        if (fix.isMissingTrack()) {
            if (segments != null) {
                List<MissingTrack.Point> recorded = segments.of(fix.id);
                if (recorded != null) track = recorded;
            }
            // These defaults are the fix's own length and end; they are used when there is no
            // recording of at least two points.
            double length = fix.lengthM;
            double endLat = fix.endLat;
            double endLon = fix.endLon;
            if (track.size() >= 2) {
                // firstOff and lastOff are indices into the track; the note moves to the first
                // off-road point.
                MissingTrack.Coverage from = MissingTrack.coverage(track, downloadAlong(gateway, track));
                if (from.alreadyMapped()) {
                    finish(fix, "already", ImproveRules.Reason.ALREADY_MAPPED, result);
                    return;
                }
                MissingTrack.Point first = track.get(from.firstOff);
                MissingTrack.Point last = track.get(from.lastOff);
                lat = first.lat;
                lng = first.lon;
                length = from.offRoadM;
                endLat = last.lat;
                endLon = last.lon;
            }
            // A NaN length leaves the note without a detail line.
            if (!Double.isNaN(length)) detail = MissingTrack.noteDetail(length, endLat, endLon);
        }

        // An open note within 50 m carrying the same report means it is
        // already reported.
        double latDelta = 0.0004491555874955084; // about 50 m of latitude
        // The longitude half-width grows as 1/cos(latitude): at 60 degrees, cos is 0.5, so
        // lngDelta is twice latDelta. The 0.01 floor caps the factor at 100 near the poles.
        double lngDelta = latDelta / Math.max(0.01, Math.cos(Math.toRadians(lat)));
        for (OsmXml.Note open : gateway.openNotes(lat - latDelta, lng - lngDelta,
                lat + latDelta, lng + lngDelta)) {
            // The query box is rectangular, so the distance check trims it to a 50 m radius; only
            // open notes count.
            if (open.open && ImproveNotes.sameReport(open.text, fix.value)
                    && OsmWayMatcher.distanceM(open.lat, open.lon, lat, lng) <= 50.0) {
                fix.noteId = open.id;
                finish(fix, "already", ImproveRules.Reason.ALREADY_REPORTED, result);
                return;
            }
        }

        // A resend of a half-finished report must not upload the same trace twice.
        String traceUrl = null;
        // A trace goes up only for a recording of at least two points, which is also when the note
        // is placed from the recording.
        if (fix.isMissingTrack() && options.sendTraces && track.size() >= 2) {
            // A positive trace id means the trace went up on an earlier attempt; its URL is
            // reused.
            if (fix.traceId <= 0) {
                // Both an unknown permission (null) and a refusal wait; the fix is not counted in
                // any result total and keeps its status.
                if (!Boolean.TRUE.equals(options.canUploadTraces)) {
                    // Waits until the user grants trace uploads.
                    fix.message = MESSAGE_TRACE_PERMISSION;
                    result.needsTracePermission = true;
                    return;
                }
                // The trace id is stored before the note is created, so if note creation fails, a
                // later resend reuses this trace instead of uploading it again.
                fix.traceId = gateway.uploadTrace(
                        MissingTrack.gpx(track, options.createdBy),
                        MissingTrack.traceFileName(track.get(0).t),
                        MissingTrack.traceDescription(
                                MissingTrack.lengthM(track), options.vehicleWord, fix.suggested),
                        "DMD2, missing track",
                        "identifiable");
            }
            traceUrl = MissingTrack.traceUrl(options.webBase, options.displayName, fix.traceId);
        }

        fix.noteId = gateway.createNote(lat, lng,
                ImproveNotes.text(fix.value, fix.mapName, detail, traceUrl,
                        options.vehicleWord, fix.suggested));
        fix.status = "sent";
        fix.reason = null;
        fix.message = null;
        fix.sentMs = options.nowMs;
        fix.server = options.serverName;
        result.sent++;
    }

    /**
     * Returns true when the fix is handled here (placed, already there, or
     * held). False when it should go out as a note instead.
     */
    private static boolean sendPoint(ImproveFix fix, Gateway gateway, Options o,
                                     Result result) throws IOException, OsmApi.OsmApiException {
        // Downloaded again after a 409/412 so the plan sees fresh data.
        double s = fix.lat - POINT_BOX_DEG;
        // At 60 degrees latitude the box is 0.001 degrees tall each way and 0.002 wide each way.
        // The 0.2 floor caps the widening at 5 times.
        double n = fix.lat + POINT_BOX_DEG;
        double w = fix.lon - POINT_BOX_DEG / Math.max(0.2, Math.cos(Math.toRadians(fix.lat)));
        double e = fix.lon + POINT_BOX_DEG / Math.max(0.2, Math.cos(Math.toRadians(fix.lat)));
        for (int attempt = 0; ; attempt++) {
            OsmData area = gateway.map(s, w, n, e);
            // Without map data the report is not placed and goes out as a note.
            if (area == null) {
                return false; // no map data: send as a note instead
            }
            MapPoints.Plan plan = MapPoints.plan(area, fix);
            if (plan.kind == MapPoints.Kind.NOTE) {
                return false; // cannot be placed: send as a note instead
            }
            // The way is described before the ALREADY check, so an already-mapped fix still
            // records its road.
            describe(fix, area, plan.road, o);
            if (plan.kind == MapPoints.Kind.ALREADY) {
                finish(fix, "already", ImproveRules.Reason.ALREADY_ON_MAP, result);
                return true;
            }
            // A confirmation given for another way of placing it goes back to review.
            if (fix.confirmed && fix.pointHow != null && !fix.pointHow.equals(plan.how)) {
                fix.confirmed = false;
            }
            fix.pointHow = plan.how;
            if (!fix.confirmed) {
                finish(fix, "held", ImproveRules.Reason.ADD_TO_MAP, result);
                return true;
            }
            try {
                uploadPoint(fix, plan, gateway, o, result);
                return true;
            } catch (OsmApi.OsmApiException err) {
                // Only the first attempt retries, so the loop runs at most twice; a second
                // conflict, or any other API error, propagates to the caller.
                if ((err.httpCode == 409 || err.httpCode == 412) && attempt == 0) continue; // one re-download, one retry
                throw err;
            }
        }
    }

    private static void uploadPoint(ImproveFix fix, MapPoints.Plan plan, Gateway gateway,
                                    Options o, Result result)
            throws IOException, OsmApi.OsmApiException {
        long pendingId;
        List<OsmData.Node> creates = new ArrayList<>();
        List<OsmData.Node> modifies = new ArrayList<>();
        List<OsmData.Way> ways = new ArrayList<>();
        if (plan.node != null) {
            pendingId = plan.node.id;
            OsmData.Node forecast = plan.node.withTag(plan.key, plan.value);
            modifies.add(forecast);
        } else {
            // A negative id marks the node as a create; the same -1 goes into the joined ways'
            // node lists, so they refer to the new node.
            pendingId = -1;
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put(plan.key, plan.value);
            creates.add(new OsmData.Node(-1, 0, plan.lat, plan.lon, tags));
        }
        StringBuilder joined = new StringBuilder();
        // Each join inserts the node at the given index. The way ids are kept as a comma list, so
        // undo knows which ways to take it back out of.
        for (Map.Entry<OsmData.Way, Integer> j : plan.joins.entrySet()) {
            ways.add(j.getKey().withNodeAt(j.getValue(), pendingId));
            if (joined.length() > 0) joined.append(',');
            joined.append(j.getKey().id);
        }
        // The changeset is opened before the upload, and the finally below closes it whether or
        // not the upload succeeds.
        long changeset = gateway.createChangeset(ChangesetComposer.tags(
                ChangesetComposer.pointComment(fix.value, plan.how,
                        plan.road.tag("highway"), "ride".equals(fix.source),
                        o.vehicleWord),
                o.createdBy, o.locale, o.reviewRequested, fix.suggested));
        try {
            List<OsmXml.DiffEntry> result2 = gateway.upload(changeset,
                    OsmXml.change(changeset, o.createdBy, creates, modifies, ways, Collections.emptyList()));
            // These defaults are used when the diff has no entry for the node: the existing id
            // with the next version, or 0 and version 1 for a created node.
            long nodeId = plan.node != null ? plan.node.id : 0;
            int version = plan.node != null ? plan.node.version + 1 : 1;
            for (OsmXml.DiffEntry entry : result2) {
                if ("node".equals(entry.type) && entry.oldId == pendingId) {
                    if (entry.newId != 0) nodeId = entry.newId;
                    if (entry.newVersion != 0) version = entry.newVersion;
                }
            }
            // The -1 placeholder is never stored as a node id.
            fix.nodeId = Math.max(0, nodeId);
            fix.nodeVersion = version;
            fix.nodeCreated = plan.node == null;
            fix.nodeWays = joined.toString();
            fix.changesetId = changeset;
            fix.status = "sent";
            fix.reason = null;
            fix.message = null;
            fix.sentMs = o.nowMs;
            fix.server = o.serverName;
            result.sent++;
            result.changesets.add(changeset);
        } finally {
            closeQuietly(gateway, changeset);
        }
    }

    /** True when any of the fixes was suggested. */
    private static boolean anySuggested(List<ImproveFix> fixes) {
        // riding may have no entry for a way, which counts as not suggested.
        if (fixes == null) return false;
        for (ImproveFix f : fixes) if (f.suggested) return true;
        return false;
    }

    private static boolean groupSuggested(List<ChangesetComposer.Change> group,
                                          Map<Long, List<ImproveFix>> riding) {
        for (ChangesetComposer.Change c : group) {
            if (anySuggested(riding.get(c.wayId))) return true;
        }
        return false;
    }

    /** True when a missing-track fix still needs its trace uploaded. */
    private static boolean traceToUpload(List<ImproveFix> list) {
        // This decides whether the trace permission is asked for at all.
        for (ImproveFix fix : list) {
            if (fix.isMissingTrack() && fix.traceId <= 0) return true;
        }
        return false;
    }

    /**
     * Downloads the map along a report's recording, box by box, for the
     * already-mapped check. Only nodes and ways are kept.
     */
    private static OsmData downloadAlong(Gateway gateway, List<MissingTrack.Point> track)
            throws IOException, OsmApi.OsmApiException {
        OsmData area = new OsmData();
        List<double[]> boxes = MissingTrack.checkBoxes(track);
        // A track needing more than 40 boxes is not downloaded.
        if (boxes.size() > 40) return area;
        for (double[] box : boxes) {
            try {
                OsmData tile = gateway.map(box[0], box[1], box[2], box[3]);
                if (tile == null) continue;
                // Only nodes and ways are copied from each box.
                for (OsmData.Node n : tile.nodes.values()) area.add(n);
                for (OsmData.Way w : tile.ways.values()) area.add(w);
            } catch (OsmApi.OsmApiException e) {
                // A 400 for one box skips that box.
                if (e.httpCode != 400) throw e;
            }
        }
        return area;
    }

    /**
     * Tags go up for one area group in a single changeset. After a 409 or 412 the group is
     * downloaded again and recomposed once, so there are at most two changesets.
     */
    private static void uploadGroup(Gateway gateway, List<ChangesetComposer.Change> group,
                                    Map<Long, OsmData.Way> current,
                                    Map<Long, Map<String, String>> pending,
                                    Map<Long, List<ImproveFix>> riding,
                                    boolean ridOnly, Options o, Result result)
            throws IOException, OsmApi.OsmApiException {
        // Latest known version of each way; replaced after a conflict.
        Map<Long, OsmData.Way> versions = new LinkedHashMap<>();
        for (ChangesetComposer.Change c : group) versions.put(c.wayId, current.get(c.wayId));

        for (int attempt = 0; attempt < 2; attempt++) {
            List<OsmData.Way> forecast = new ArrayList<>();
            List<ChangesetComposer.Change> live = new ArrayList<>();
            for (ChangesetComposer.Change c : group) {
                OsmData.Way base = versions.get(c.wayId);
                // The base is null when the way disappeared from the server during a conflict
                // retry.
                if (base == null) continue;
                Map<String, String> mine = pending.get(c.wayId);
                // The pending map is empty when every key on the way was settled as already there
                // or dropped by the recheck.
                if (mine.isEmpty()) continue;
                OsmData.Way next = base;
                for (Map.Entry<String, String> tag : mine.entrySet()) {
                    next = next.withTag(tag.getKey(), tag.getValue());
                }
                forecast.add(next);
                // The comment lists only the keys still pending, so the retry's comment matches
                // what it uploads.
                live.add(new ChangesetComposer.Change(c.wayId, c.highway, mine.keySet(), c.lat, c.lon));
            }
            if (forecast.isEmpty()) return;

            // Each attempt opens a fresh changeset.
            long changeset = gateway.createChangeset(ChangesetComposer.tags(
                    ChangesetComposer.comment(live, ridOnly, o.vehicleWord),
                    o.createdBy, o.locale, o.reviewRequested, groupSuggested(group, riding)));
            try {
                List<OsmXml.DiffEntry> diff = gateway.upload(changeset,
                        OsmXml.modifyWays(changeset, o.createdBy, forecast));
                Map<Long, Integer> assigned = new HashMap<>();
                for (OsmXml.DiffEntry entry : diff) {
                    if ("way".equals(entry.type)) assigned.put(entry.oldId, entry.newVersion);
                }
                for (OsmData.Way updated : forecast) {
                    for (ImproveFix fix : riding.get(updated.id)) {
                        // Only fixes whose tag went up are sent.
                        if (!pending.get(updated.id).containsKey(fix.key)) continue;
                        fix.status = "sent";
                        fix.reason = null;
                        fix.changesetId = changeset;
                        fix.sentMs = o.nowMs;
                        fix.server = o.serverName;
                        // Without a diff entry, the fix keeps the way version recorded when it was
                        // matched.
                        Integer v = assigned.get(updated.id);
                        if (v != null) fix.wayVersion = v;
                        result.sent++;
                    }
                }
                result.changesets.add(changeset);
                closeQuietly(gateway, changeset);
                return;
            } catch (OsmApi.OsmApiException e) {
                closeQuietly(gateway, changeset);
                // A way changed on the server: re-download, drop what no
                // longer stands, and recompose once.
                if ((e.httpCode != 409 && e.httpCode != 412) || attempt > 0) throw e;
                // Each way is rechecked against its original base value, so an answer stands only
                // if the server's new tags leave it consistent with what was reviewed.
                for (ChangesetComposer.Change c : group) {
                    OsmData.Way base = current.get(c.wayId);
                    // A way missing from the fresh download makes every pending fix on it a
                    // conflict.
                    OsmData.Way moved = gateway.wayFull(c.wayId).ways.get(c.wayId);
                    Map<String, String> mine = pending.get(c.wayId);
                    for (ImproveFix fix : new ArrayList<>(riding.get(c.wayId))) {
                        if (!mine.containsKey(fix.key)) continue;
                        ImproveRules.Recheck still = moved == null
                                ? ImproveRules.Recheck.CONFLICT
                                : ImproveRules.recheck(moved.tags, fix.key,
                                        base.tag(fix.key), fix.value);
                        // Recheck results other than ALREADY and CONFLICT keep the key in pending
                        // for the second attempt.
                        if (still == ImproveRules.Recheck.ALREADY) {
                            mine.remove(fix.key);
                            finish(fix, "already", ImproveRules.Reason.NONE, result);
                        } else if (still == ImproveRules.Recheck.CONFLICT) {
                            mine.remove(fix.key);
                            finish(fix, "dropped", ImproveRules.Reason.CONFLICT, result);
                        }
                    }
                    // A way that vanished stores null here, and the next attempt skips it because
                    // its base is null.
                    versions.put(c.wayId, moved);
                }
            } catch (IOException e) {
                closeQuietly(gateway, changeset);
                throw e;
            }
        }
    }

    /**
     * Cuts the recorded segment out of a way and applies the fixes to the
     * ridden piece. Tags are re-read fresh first: a fix whose key changed on
     * the way since review is already there or dropped.
     */
    private static void splitAndSet(Gateway gateway, OsmData.Way reviewed,
                                    List<ImproveFix> fixes, Options o, Result result)
            throws IOException, OsmApi.OsmApiException {
        // The loop runs at most twice: the second pass rereads the way after a 409 or 412.
        for (int attempt = 0; ; attempt++) {
            OsmData area = gateway.wayFull(reviewed.id);
            OsmData.Way current = area.ways.get(reviewed.id);
            // The way is gone from the server, so every fix on it is dropped.
            if (current == null) {
                for (ImproveFix fix : fixes) {
                    finish(fix, "dropped", ImproveRules.Reason.CONFLICT, result);
                }
                return;
            }
            Map<String, String> apply = new LinkedHashMap<>();
            List<ImproveFix> live = new ArrayList<>();
            for (ImproveFix fix : fixes) {
                // On the retry pass, fixes already finished as already or dropped in the first
                // pass no longer have held or saved status and are skipped here; only fixes still
                // waiting are rechecked.
                if (!"held".equals(fix.status) && !"saved".equals(fix.status)) continue;
                ImproveRules.Recheck still = ImproveRules.recheck(
                        current.tags, fix.key, reviewed.tag(fix.key), fix.value);
                if (still == ImproveRules.Recheck.ALREADY) {
                    finish(fix, "already", ImproveRules.Reason.NONE, result);
                    continue;
                }
                if (still == ImproveRules.Recheck.CONFLICT) {
                    finish(fix, "dropped", ImproveRules.Reason.CONFLICT, result);
                    continue;
                }
                apply.put(fix.key, fix.value);
                live.add(fix);
            }
            if (live.isEmpty()) return;

            // The cut spans the extremes of the fixes' recorded spans along the way.
            List<double[]> line = area.geometry(current);
            // from and to are distances along the way in metres. For example, spans at 120–300 m
            // and 250–480 m give a cut from 120 to 480 m.
            double from = Double.MAX_VALUE;
            // -1 lies below any distance along the line, so the first span end always replaces it.
            double to = -1;
            for (ImproveFix fix : live) {
                for (double[] end : new double[][]{
                        {fix.spanFromLat, fix.spanFromLon},
                        {fix.spanToLat, fix.spanToLon}}) {
                    double along = OsmWayMatcher.nearest(line, end[0], end[1]).alongM;
                    from = Math.min(from, along);
                    to = Math.max(to, along);
                }
            }
            double[] fromPoint = OsmWayMatcher.pointAlong(line, from);
            double[] toPoint = OsmWayMatcher.pointAlong(line, to);

            // Ways next to this one in its relations, for the split plan.
            OsmData relations = gateway.wayRelations(reviewed.id);
            // Neighbours are only the way members directly before and after this way in each
            // relation; the way itself is excluded.
            Set<Long> neighbourIds = new LinkedHashSet<>();
            for (OsmData.Relation relation : relations.relations.values()) {
                for (int i = 0; i < relation.members.size(); i++) {
                    OsmData.Member member = relation.members.get(i);
                    if (!"way".equals(member.type) || member.ref != reviewed.id) continue;
                    int[] both = {i - 1, i + 1};
                    for (int j : both) {
                        if (j < 0 || j >= relation.members.size()) continue;
                        OsmData.Member other = relation.members.get(j);
                        if ("way".equals(other.type) && other.ref != reviewed.id) {
                            neighbourIds.add(other.ref);
                        }
                    }
                }
            }
            Map<Long, long[]> neighbourNodes = new HashMap<>();
            if (!neighbourIds.isEmpty()) {
                for (OsmData.Way n : gateway.ways(neighbourIds).ways.values()) {
                    neighbourNodes.put(n.id, n.nodeIds);
                }
            }

            WaySplit.Plan plan = WaySplit.plan(area, current, fromPoint, toPoint,
                    relations.relations.values(), neighbourNodes);
            // Clearing onlyRidden and confirmed sends the fix back to review as a held fix, so the
            // next send will not try the split again on its own.
            if (plan.kind == WaySplit.Kind.REFUSE) {
                for (ImproveFix fix : live) {
                    fix.onlyRidden = false; // no split fits this way
                    fix.confirmed = false;
                    finish(fix, "held", ImproveRules.Reason.PART_OF_LONG_ROAD, result);
                    fix.message = MESSAGE_NO_SPLIT;
                }
                return;
            }
            // WHOLE: the whole way is tagged, without a split.
            OsmData.Way head;
            List<ChangesetComposer.Change> comment = null;
            String outcome = null;
            // WHOLE tags the way as it stands and uses the ordinary way comment; a real split uses
            // the part comment.
            if (plan.kind == WaySplit.Kind.WHOLE) {
                head = current;
                for (Map.Entry<String, String> e : apply.entrySet()) {
                    head = head.withTag(e.getKey(), e.getValue());
                }
                comment = Collections.singletonList(new ChangesetComposer.Change(
                        current.id, current.tag("highway"), apply.keySet(),
                        live.get(0).lat, live.get(0).lon));
            } else {
                head = plan.riddenPiece();
                for (Map.Entry<String, String> e : apply.entrySet()) {
                    head = head.withTag(e.getKey(), e.getValue());
                }
                outcome = "split";
            }

            long changeset = gateway.createChangeset(ChangesetComposer.tags(
                    comment != null
                            ? ChangesetComposer.comment(comment, true, o.vehicleWord)
                            : ChangesetComposer.partComment(
                                    apply.keySet(), current.tag("highway"),
                                    o.vehicleWord),
                    o.createdBy, o.locale, o.reviewRequested,
                    anySuggested(live)));
            try {
                // The ridden piece may be a new way with a negative id; the diff then supplies its
                // real id and version.
                long resultId = head.id;
                int resultVersion = head.version + 1;
                List<OsmXml.DiffEntry> diff;
                if (outcome != null) {
                    List<OsmData.Way> created = new ArrayList<>();
                    List<OsmData.Way> modified = new ArrayList<>();
                    for (OsmData.Way way : plan.pieces) {
                        // Among the split pieces, the ridden piece is swapped for its tagged copy;
                        // negative ids are created and the rest are modified.
                        OsmData.Way out = way.id == head.id ? head : way;
                        if (out.id < 0) created.add(out); else modified.add(out);
                    }
                    diff = gateway.upload(changeset, OsmXml.change(changeset, o.createdBy,
                            plan.newNodes, created, Collections.emptyList(),
                            Collections.emptyList(), modified, plan.relations,
                            Collections.emptyList()));
                } else {
                    diff = gateway.upload(changeset,
                            OsmXml.modifyWays(changeset, o.createdBy,
                                    Collections.singletonList(head)));
                }
                // Take the server-assigned id and version of the tagged way.
                for (OsmXml.DiffEntry entry : diff) {
                    if ("way".equals(entry.type) && entry.oldId == head.id) {
                        if (entry.newId != 0) resultId = entry.newId;
                        if (entry.newVersion != 0) resultVersion = entry.newVersion;
                    }
                }
                for (ImproveFix fix : live) {
                    fix.status = "sent";
                    fix.reason = null;
                    fix.message = null;
                    fix.wayId = resultId;
                    fix.wayVersion = resultVersion;
                    fix.changesetId = changeset;
                    fix.sentMs = o.nowMs;
                    fix.server = o.serverName;
                    result.sent++;
                }
                result.changesets.add(changeset);
                return;
            } catch (OsmApi.OsmApiException e) {
                // The way changed on the server: the cut is recomposed from a
                // fresh download, once.
                if ((e.httpCode != 409 && e.httpCode != 412) || attempt > 0) throw e;
            } finally {
                // The changeset is closed on success, on retry and on a thrown error; each attempt
                // uses a new one.
                closeQuietly(gateway, changeset);
            }
        }
    }

    /**
     * Takes back what was sent: removes placed points, deletes uploaded traces
     * and closes notes, and restores the tags written on ways. Anything changed
     * since is left alone and marked changed_since. Returns the undo changeset
     * of the ways, else the last point undo changeset, else the last closed
     * note id, or 0.
     */
    public static long undo(List<ImproveFix> sent, Gateway gateway, Options options)
            throws IOException, OsmApi.OsmApiException {
        // Points are undone first, then notes, then way tags. The return value prefers the way
        // changeset, then the last point changeset, then the last note.
        long lastChangeset = 0;

        for (ImproveFix fix : sent) {
            if (!fix.isOnMap() || !"sent".equals(fix.status)) continue;
            long restored = undoPoint(fix, gateway, options);
            if (restored > 0) lastChangeset = restored;
        }

        long lastNote = 0;
        for (ImproveFix fix : sent) {
            if (!fix.isNote() || !"sent".equals(fix.status) || fix.noteId <= 0) continue;
            boolean traceDeleted = false;
            // Delete the uploaded trace first; already gone counts as deleted.
            if (fix.traceId > 0) {
                try {
                    gateway.deleteTrace(fix.traceId);
                    traceDeleted = true;
                } catch (OsmApi.OsmApiException e) {
                    // A 404 or 410 means the trace is already gone, which counts as deleted.
                    if (e.httpCode != 404 && e.httpCode != 410) throw e;
                    traceDeleted = true;
                }
            }
            try {
                gateway.closeNote(fix.noteId,
                        "Closed by the rider who opened it: reported by mistake (DMD2).");
            } catch (OsmApi.OsmApiException e) {
                if (e.httpCode != 409) throw e; // 409: the note is already closed
                // The note was already closed: the fix counts as undone only if its trace was
                // taken back here.
                if (!traceDeleted) {
                    // Closed already and no trace taken back: nothing was undone.
                    fix.message = "changed_since";
                    continue;
                }
            }
            fix.status = "undone";
            // After an undo, message holds the closed note's id.
            fix.message = String.valueOf(fix.noteId);
            lastNote = fix.noteId;
        }

        Map<Long, List<ImproveFix>> byWay = new LinkedHashMap<>();
        // TreeSet lists each changeset id once, in ascending order, in the undo comment.
        Set<Long> wrote = new TreeSet<>();
        for (ImproveFix fix : sent) {
            if (fix.isNote() || !"sent".equals(fix.status) || fix.wayId == 0) continue;
            byWay.computeIfAbsent(fix.wayId, k -> new ArrayList<>()).add(fix);
            wrote.add(fix.changesetId);
        }

        List<OsmData.Way> forecast = new ArrayList<>();
        List<ImproveFix> restored = new ArrayList<>();
        for (Map.Entry<Long, List<ImproveFix>> e : byWay.entrySet()) {
            OsmData.Way current;
            try {
                current = gateway.wayFull(e.getKey()).ways.get(e.getKey());
            } catch (OsmApi.OsmApiException err) {
                if (err.httpCode != 404 && err.httpCode != 410) throw err;
                current = null;
            }
            if (current == null) continue; // way deleted since
            boolean touched = false;
            for (ImproveFix fix : e.getValue()) {
                // A tag is restored only while it still holds the value that was sent.
                if (fix.value.equals(current.tag(fix.key))) {
                    current = current.withTag(fix.key, fix.osmValueBefore);
                    restored.add(fix);
                    touched = true;
                } else {
                    // The tag changed since; it stays as it is.
                    fix.message = "changed_since";
                }
            }
            if (touched) forecast.add(current);
        }
        // No way tag is left to restore, so no way changeset is opened.
        if (forecast.isEmpty()) return lastChangeset <= 0 ? lastNote : lastChangeset;

        StringBuilder ids = new StringBuilder();
        for (long id : wrote) {
            if (ids.length() > 0) ids.append(", ");
            ids.append(id);
        }
        // With changesets 101 and 105 in the set, the comment reads "Undo of changeset 101, 105
        // (...)".
        Map<String, String> tags = ChangesetComposer.tags(ChangesetComposer.clip(
                "Undo of changeset " + ids + " (the rider took these answers back in DMD2)"),
                options.createdBy, options.locale, false);
        tags.remove("source"); // undo changesets carry no source tag
        long changeset = gateway.createChangeset(tags);
        try {
            // If the upload fails, the exception propagates and the restored fixes stay sent.
            gateway.upload(changeset, OsmXml.modifyWays(changeset, options.createdBy, forecast));
        } finally {
            closeQuietly(gateway, changeset);
        }
        for (ImproveFix fix : restored) {
            fix.status = "undone";
            fix.message = String.valueOf(changeset);
        }
        return changeset;
    }

    /**
     * Takes back one placed ford or gate when the node is as this fix left it:
     * the tag is removed (or a created node deleted) and the node is taken out
     * of the ways it was joined to, in one changeset. Returns that changeset,
     * or 0 when the node changed since.
     */
    private static long undoPoint(ImproveFix fix, Gateway gateway, Options options)
            throws IOException, OsmApi.OsmApiException {
        String[] tag = MapPoints.tagFor(fix.value);
        OsmData.Node current;
        try {
            current = gateway.node(fix.nodeId).nodes.get(fix.nodeId);
        } catch (OsmApi.OsmApiException e) {
            if (e.httpCode != 404 && e.httpCode != 410) throw e;
            current = null; // the node is gone from the map
        }
        // The node must still be at exactly the version this fix uploaded and still carry the tag;
        // otherwise it is left alone.
        if (current == null || current.version != fix.nodeVersion
                || !tag[1].equals(current.tags.get(tag[0]))) {
            fix.message = "changed_since";
            return 0;
        }

        Set<Long> sentInto = new HashSet<>();
        if (fix.nodeWays != null) {
            // Entries that are not numbers are skipped, so an empty list joins no ways.
            for (String id : fix.nodeWays.split(",")) {
                try { sentInto.add(Long.parseLong(id.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        List<OsmData.Way> pruned = new ArrayList<>();
        // These are the ways that hold the node now; only the ways it was sent into lose it.
        for (OsmData.Way way : gateway.nodeWays(fix.nodeId).ways.values()) {
            if (sentInto.contains(way.id)) {
                pruned.add(way.withoutNode(fix.nodeId));
            } else if (fix.nodeCreated) {
                // Another way joined the node we created: deleting it would
                // break that way.
                fix.message = "changed_since";
                return 0;
            }
            // Other ways through a node that already existed stay as they are.
        }

        List<OsmData.Node> modifies = new ArrayList<>();
        List<OsmData.Node> deletes = new ArrayList<>();
        // A created node is deleted outright; on an existing node only the tag is removed.
        if (fix.nodeCreated) deletes.add(current);
        else modifies.add(current.withTag(tag[0], null));
        Map<String, String> comment = ChangesetComposer.tags(ChangesetComposer.clip(
                "Undo of changeset " + fix.changesetId + " (the rider took this "
                        + ("gate".equals(fix.value) ? "gate" : "ford")
                        + " back in DMD2)"),
                options.createdBy, options.locale, false);
        comment.remove("source"); // undo changesets carry no source tag
        long changeset = gateway.createChangeset(comment);
        try {
            gateway.upload(changeset, OsmXml.change(changeset, options.createdBy,
                    Collections.emptyList(), modifies, pruned, deletes));
        } finally {
            closeQuietly(gateway, changeset);
        }
        fix.status = "undone";
        fix.message = String.valueOf(changeset);
        return changeset;
    }

    /** Groups fixes by their distance to each cluster's first fix. */
    static List<List<ImproveFix>> clusters(List<ImproveFix> fixes) {
        // Clustering is greedy and depends on order: a fix joins the first cluster whose first fix
        // is within 250 m. Two fixes in one cluster can therefore be up to 500 m apart.
        List<List<ImproveFix>> result = new ArrayList<>();
        for (ImproveFix fix : fixes) {
            List<ImproveFix> home = null;
            for (List<ImproveFix> cluster : result) {
                if (OsmWayMatcher.distanceM(cluster.get(0).lat, cluster.get(0).lon,
                        fix.lat, fix.lon) <= CLUSTER_RADIUS_M) {
                    home = cluster;
                    break;
                }
            }
            if (home == null) {
                home = new ArrayList<>();
                result.add(home);
            }
            home.add(fix);
        }
        return result;
    }

    private static OsmData download(Gateway gateway, List<ImproveFix> cluster)
            throws IOException, OsmApi.OsmApiException {
        // The bounds start inverted, so the first fix sets all four.
        double s = 90, n = -90, w = 180, e = -180;
        for (ImproveFix fix : cluster) {
            s = Math.min(s, fix.lat);
            n = Math.max(n, fix.lat);
            w = Math.min(w, fix.lon);
            e = Math.max(e, fix.lon);
        }
        double midLat = (s + n) / 2;
        // The longitude margin widens with latitude: at 60 degrees it is 0.003 degrees, and the
        // 0.2 floor caps the factor at 5.
        double lonMargin = BOX_MARGIN_DEG / Math.max(0.2, Math.cos(Math.toRadians(midLat)));
        return gateway.map(s - BOX_MARGIN_DEG, w - lonMargin, n + BOX_MARGIN_DEG, e + lonMargin);
    }

    /**
     * This runs before any hold decision, so held fixes also show the way they were matched to.
     */
    private static void describe(ImproveFix fix, OsmData area, OsmData.Way way, Options options) {
        fix.wayId = way.id;
        fix.wayVersion = way.version;
        fix.wayHighway = way.tag("highway");
        String name = way.tag("name");
        fix.wayName = name != null ? name : way.tag("ref");
        fix.wayLengthM = OsmWayMatcher.lengthM(area.geometry(way));
        fix.server = options.serverName;
    }

    /** Each key's last answer. */
    private static Map<String, String> answersByKey(List<ImproveFix> list) {
        Map<String, String> answers = new LinkedHashMap<>();
        // When a key is answered more than once, the last answer wins.
        for (ImproveFix fix : list) answers.put(fix.key, fix.value);
        return answers;
    }

    /** Keys answered with different values. */
    private static Set<String> mixedKeys(List<ImproveFix> list) {
        Map<String, String> first = new HashMap<>();
        Set<String> mixed = new HashSet<>();
        for (ImproveFix fix : list) {
            // putIfAbsent returns the first value seen, so any later differing value marks the key
            // as mixed.
            String seen = first.putIfAbsent(fix.key, fix.value);
            if (seen != null && !seen.equals(fix.value)) mixed.add(fix.key);
        }
        return mixed;
    }

    private static void finish(ImproveFix fix, String status, ImproveRules.Reason reason, Result result) {
        fix.status = status;
        // Reason NONE is stored as no reason.
        fix.reason = reason == ImproveRules.Reason.NONE ? null : reason.name();
        // Only already, dropped and held are counted; any other status leaves the totals
        // unchanged.
        switch (status) {
            case "already": result.already++; break;
            case "dropped": result.dropped++; break;
            case "held":    result.held++; break;
            default: break;
        }
    }

    /**
     * A failed close is ignored, so it never replaces the outcome of the upload.
     */
    private static void closeQuietly(Gateway gateway, long changesetId) {
        try {
            gateway.closeChangeset(changesetId);
        } catch (Exception ignored) {
        }
    }
}

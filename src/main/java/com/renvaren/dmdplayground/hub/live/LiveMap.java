package com.renvaren.dmdplayground.hub.live;

import android.content.Context;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Folds live-stream data into the map's GPS file model — the same one imported GPX files use — so the
 * maps render it with the trail, route and pins they already know.
 *
 * <ul>
 *   <li>{@link #tripFile} — one live rider: trail + planned route + live position + moments.</li>
 *   <li>{@link #ridersFile} — the group picture: every rider's current position.</li>
 * </ul>
 */
public final class LiveMap {

    /** The ridden trail. */
    private static final String TRAIL_COLOUR = "#00A7FF";

    /** The planned route. */
    private static final String ROUTE_COLOUR = "#A78BFA";

    private LiveMap() {}

    /**
     * One live rider as a map file.
     *
     * <p>The trail lands as segments, not as one long line: a new segment id starts a new segment, so no
     * straight chord is drawn across a gap. Segments with fewer than two points are dropped.
     *
     * <p>The planned route is drawn only when its shape is known ({@code routeLine} with at least two
     * points).
     *
     * @param context used for the fallback labels
     * @param moments moments to pin; those without a position are skipped
     */
    public static GpxFile tripFile(Context context, LiveApi.Trip trip, Collection<LiveApi.Item> moments, long nowMillis) {
        String name = trip.title != null ? trip.title : context.getString(R.string.hub_live_trip);
        GpxFile file = new GpxFile(name, "stream://live");

        // The ridden trail, segment by segment.
        List<List<GpxPoint>> segments = new ArrayList<>();
        List<GpxPoint> current = null;
        // Starts as NaN so that no real id matches it; together with current == null, this makes
        // the first row open a segment.
        double segmentId = Double.NaN;
        for (double[] p : trip.trail) {
            // A NaN segment id never equals itself, so rows carrying NaN ids each open their own
            // one-point segment, and all of those are dropped.
            if (current == null || p[3] != segmentId) {
                // Closes the previous segment; a one-point piece is discarded because a single
                // point can't draw a line.
                if (current != null && current.size() >= 2) segments.add(current);
                current = new ArrayList<>();
                segmentId = p[3];
            }
            // trail rows are [t, a, b, segmentId] or [t, a, b, segmentId, elevation].
            // A missing or NaN elevation becomes 0.
            double alt = p.length > 4 && !Double.isNaN(p[4]) ? p[4] : 0;
            // The cast truncates any fractional part of t.
            current.add(new GpxPoint(p[1], p[2], alt, (long) p[0]));
        }
        // Flushes the last open segment under the same two-point rule; an empty trail leaves
        // current null.
        if (current != null && current.size() >= 2) segments.add(current);

        if (!segments.isEmpty()) {
            GpxTrack track = new GpxTrack(name, segments, TRAIL_COLOUR);
            // Leg colours from the trip data; solid colour in "plain" mode or when there are none.
            TrailColour.Result tc = trip.trailColours;
            // A null mode counts as not "plain", so pair colours apply whenever they are present.
            if (tc != null && tc.pairColors != null && !"plain".equals(tc.mode)) {
                track.setPairColors(TrailColour.perSegment(trip.trail, tc.pairColors));
            }
            track.setOwnColorOnly(true);
            file.getTracks().add(track);
        }

        if (trip.routeLine != null && trip.routeLine.size() >= 2) {
            List<GpxPoint> route = new ArrayList<>(trip.routeLine.size());
            // Route rows are read as [a, b] only, so route points carry no elevation or time.
            for (double[] p : trip.routeLine) route.add(new GpxPoint(p[0], p[1]));
            List<List<GpxPoint>> legs = new ArrayList<>();
            legs.add(route);
            String routeName = trip.route != null && trip.route.name != null
                    ? trip.route.name : context.getString(R.string.hub_live_route);
            GpxTrack routeTrack = new GpxTrack(routeName, legs, ROUTE_COLOUR);
            routeTrack.setOwnColorOnly(true);
            file.getTracks().add(routeTrack);
        }

        // Moments — skip the ones without a position.
        for (LiveApi.Item m : moments)
            if (m.hasPosition()) file.getWaypoints().add(new TrackWaypoint(momentTitle(context, m), null, m.lat, m.lon, 0, m.place));

        // The rider now — added last.
        if (trip.isLive() && trip.hasPosition) {
            String riderName = trip.rider != null && trip.rider.name != null
                    ? trip.rider.name : context.getString(R.string.hub_live_rider);
            // A positionT of zero or less means the fix time is unknown, so the pin gets no
            // subtitle.
            String why = trip.positionT > 0 ? context.getString(R.string.hub_live_updated, LiveUi.ago(trip.positionT, nowMillis)) : null;
            file.getWaypoints().add(new TrackWaypoint(riderName, null, trip.lat, trip.lon, 0, why));
        }
        return file;
    }

    /**
     * The group picture: every rider's current position, from the member cards.
     *
     * @param context used for the default title and rider-name fallback
     * @param cards   the member cards; those without a position are skipped
     */
    public static GpxFile ridersFile(Context context, List<LiveApi.Card> cards) {
        GpxFile file = new GpxFile(context.getString(R.string.hub_live_title), "stream://live");
        for (LiveApi.Card c : cards) {
            if (!c.hasPosition) continue;
            String name = c.rider != null && c.rider.name != null ? c.rider.name : context.getString(R.string.hub_live_rider);
            file.getWaypoints().add(new TrackWaypoint(name, null, c.lat, c.lon, 0, c.title));
        }
        return file;
    }

    /** A moment's map label: a named place beats a typed note beats the generic kind. */
    static String momentTitle(Context context, LiveApi.Item m) {
        // A location's place name wins even over a typed note.
        if ("location".equals(m.type) && m.locName != null) return m.locName;
        // Whitespace-only text is ignored, and kept text is trimmed.
        if (m.text != null && !m.text.trim().isEmpty()) return m.text.trim();
        // A null type maps to "" because switching on a null String throws NullPointerException;
        // it falls through to the message label.
        switch (m.type != null ? m.type : "") {
            case "photo":    return context.getString(R.string.hub_live_moment_photo);
            case "video":    return context.getString(R.string.hub_live_moment_video);
            case "location": return context.getString(R.string.hub_live_moment_place);
            default:         return context.getString(R.string.hub_live_moment_message);
        }
    }
}

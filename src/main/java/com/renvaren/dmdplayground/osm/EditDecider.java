/*
 * Decides what to do with one survey record: leave a note only, report the place as already
 * mapped, or propose adding it as a new point. decideEdit first runs the ordered eligibility
 * checks in skipReason, which use the caller's TrackingState and its recent visit history. It then
 * searches the store's nodes, ways and relations within the category's weight radius, using
 * distanceToWay and isPointInPolygon for way geometry. WayMatcher reuses the distance helpers.
 */
package com.renvaren.dmdplayground.osm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class EditDecider {

  public static final String[] PLACE_KEYS = {"shop", "amenity", "tourism", "craft", "office"};
  /**
   * The radius is twice the category weight, with a floor of 100 m. An unknown path falls back to
   * a weight of 75, so it gets 150 m. A weight of 30 gives 100 m and a weight of 80 gives 160 m.
   */
  public static double searchRadius(String gpxPath) {
    PoiCategories.PoiCategory cat = PoiCategories.findCategory(gpxPath);
    return Math.max(100.0, (cat != null ? cat.weight : 75.0) * 2.0);
  }

  /**
   * A ring needs at least three distinct nodes plus the repeated first node, so fewer than four
   * ids can never count as closed.
   */
  public static boolean isClosedWay(OsmStore.Way way) {
    return way.nodeIds.length >= 4 && way.nodeIds[0] == way.nodeIds[way.nodeIds.length - 1];
  }

  /**
   * Returns the distance in metres from the point to the nearest segment of the way. The result is
   * 0 when the point lies inside a closed way whose nodes are all present, and Double.MAX_VALUE
   * when no node coordinates are available.
   */
  public static double distanceToWay(OsmStore store, OsmStore.Way way, double lat, double lon) {
    List<double[]> pts = store.nodeCoords(way);
    if (pts.isEmpty()) {
      return Double.MAX_VALUE;
    }
    if (isClosedWay(way) && store.hasAllNodes(way) && isPointInPolygon(pts, lat, lon)) {
      return 0;
    }
    double minDist = Double.MAX_VALUE;
    double cosLat = Math.cos(Math.toRadians(lat));
    // Local flat projection in meters centred on the query point.
    for (int i = 0; i < pts.size(); i++) {
      double px = (pts.get(i)[1] - lon) * cosLat * 111_320.0;
      double py = (pts.get(i)[0] - lat) * 111_320.0;
      // The last point, or a single-point way, has no following segment, so only its plain
      // distance is taken.
      if (pts.size() == 1 || i + 1 == pts.size()) {
        minDist = Math.min(minDist, Math.hypot(px, py));
        continue;
      }
      double ax = (pts.get(i + 1)[1] - lon) * cosLat * 111_320.0;
      double ay = (pts.get(i + 1)[0] - lat) * 111_320.0;
      double dx = ax - px;
      double dy = ay - py;
      double len2 = dx * dx + dy * dy;
      // t is the clamped position along the segment that is closest to the origin. For a segment
      // from (-10,5) to (10,5): dx=20, dy=0, len2=400, t=200/400=0.5, so the closest point is
      // (0,5) and the distance is 5 m.
      double t = len2 > 0 ? Math.max(0, Math.min(1, (-px * dx - py * dy) / len2)) : 0;
      minDist = Math.min(minDist, Math.hypot(px + dx * t, py + dy * t));
    }
    return minDist;
  }

  /**
   * Even-odd ray casting with latitude as y and longitude as x. Each edge crossed to the east of
   * the point flips the result. j starts at the last vertex so that the closing edge is tested. A
   * repeated closing vertex gives an edge whose ends are on the same side, so it never passes the
   * test and never divides by zero.
   */
  public static boolean isPointInPolygon(List<double[]> ring, double lat, double lon) {
    boolean inside = false;
    for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
      double lat1 = ring.get(i)[0];
      double lon1 = ring.get(i)[1];
      double lat2 = ring.get(j)[0];
      double lon2 = ring.get(j)[1];
      if ((lat1 > lat) != (lat2 > lat)
          && lon < (lon2 - lon1) * (lat - lat1) / (lat2 - lat1) + lon1) {
        inside = !inside;
      }
    }
    return inside;
  }

  /**
   * Mutable per-track context supplied by the caller. Each recentPoints entry holds latitude,
   * longitude and a time in milliseconds, and optionally a note id and a flag at indices 3 and 4.
   */
  public static final class TrackingState {
    public boolean active;
    public String trackId;
    public List<String> allowedTypes;
    public long currentTime;
    public List<double[]> recentPoints = Collections.emptyList();
  }

  public static final class EditDecision {
    public final EditAction action;
    public final String reason;
    public final double latitude;
    public final double longitude;
    public final Map<String, String> tags;
    public final String osmRef;

    public EditDecision(
        EditAction action,
        String reason,
        double latitude,
        double longitude,
        Map<String, String> tags,
        String osmRef) {
      this.action = action;
      this.reason = reason;
      this.latitude = latitude;
      this.longitude = longitude;
      this.tags = tags;
      this.osmRef = osmRef;
    }

    public static EditDecision noteOnly(String reason) {
      return new EditDecision(EditAction.NOTE, reason, Double.NaN, Double.NaN, null, null);
    }

    public static EditDecision alreadyMapped(String osmRef) {
      return new EditDecision(EditAction.ALREADY, "already", Double.NaN, Double.NaN, null, osmRef);
    }
  }

  public static double roundCoordinate(double value) {
    // Keeps seven decimal places, so 52.123456789 becomes 52.1234568.
    return Math.round(value * 10_000_000.0) / 10_000_000.0;
  }

  public static boolean hasPlaceKey(Map<String, String> tags) {
    for (String k : PLACE_KEYS) {
      if (tags.containsKey(k)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first failing check as a short code, or null when the record may be edited. The
   * checks run in order, and the null check on state must come before any use of its fields. A NaN
   * accuracy or speed counts as failing. Exactly 15 m accuracy or 8 km/h still passes.
   */
  public static String skipReason(SurveyRecord row, TrackingState state) {
    PoiCategories.PoiCategory cat = PoiCategories.findCategory(row.category);
    if (cat == null) {
      return "type";
    }
    Map<String, String> tags = PoiCategories.parseTagText(row.tagText);
    if (tags.isEmpty() || !cat.matches(tags)) {
      return "tags";
    }
    if (state == null || !state.active) {
      return "switch_off";
    }
    if (PauseZones.isInPausedZone(state.trackId, row.latitude, row.longitude)) {
      return "paused";
    }
    if (state.allowedTypes != null && !state.allowedTypes.contains(cat.key)) {
      return "type_off";
    }
    if (!"ride".equals(row.sessionType) && !"sim".equals(row.sessionType)) {
      return "remote";
    }
    if (Double.isNaN(row.accuracyM) || row.accuracyM > 15) {
      return "accuracy";
    }
    if (Double.isNaN(row.speedKmh) || row.speedKmh > 8) {
      return "moving";
    }
    if (hasTooManyNearbyVisits(row, state)) {
      return "cap";
    }
    return null;
  }

  public static boolean isPlaceAdd(String gpxPath) {
    return "place_add".equals(gpxPath);
  }

  /**
   * Counts visits in the last 24 hours and those within 1000 m of the record. Ten visits, or three
   * nearby ones, trigger the cap.
   */
  public static boolean hasTooManyNearbyVisits(SurveyRecord row, TrackingState state) {
    final long radiusMeters = 1000L;
    final long windowMillis = 86_400_000L;
    final int maxVisits = 10;
    final int maxNearby = 3;
    long now = state.currentTime;
    int visits = 0;
    int nearby = 0;
    for (double[] point : state.recentPoints) {
      if (now - (long) point[2] >= windowMillis) {
        continue;
      }
      // When both sides carry ids, the entry for this same record is not counted. An entry with a
      // later id and a flag of 0.0 is not counted either.
      if (point.length >= 5 && row.id > 0) {
        long visitNoteId = (long) point[3];
        if (visitNoteId == row.id || (point[4] == 0.0 && visitNoteId > row.id)) {
          continue;
        }
      }
      visits++;
      if (OsmGeoMath.distanceMeters(point[0], point[1], row.latitude, row.longitude) <= radiusMeters) {
        nearby++;
      }
    }
    return visits >= maxVisits || nearby >= maxNearby;
  }

  public static EditDecision decideEdit(OsmStore store, SurveyRecord row, TrackingState state) {
    String skip = skipReason(row, state);
    if (skip != null) {
      return EditDecision.noteOnly(skip);
    }
    // cat is non-null here because skipReason already returned "type" for an unknown category.
    PoiCategories.PoiCategory cat = PoiCategories.findCategory(row.category);
    double radius = cat.weight;
    String reopenRef = null;

    // A live match returns at once. A disused match only records reopenRef, so a live match found
    // later in any loop still wins.
    for (OsmStore.Node node : store.nodes.values()) {
      if (node.tags.isEmpty()) continue;
      if (OsmGeoMath.distanceMeters(node.lat, node.lon, row.latitude, row.longitude) <= radius) {
        if (cat.matches(node.tags)) {
          return EditDecision.alreadyMapped("node/" + node.id);
        }
        if (cat.matchesDisused(node.tags)) {
          reopenRef = "node/" + node.id;
        }
      }
    }

    for (OsmStore.Way way : store.ways.values()) {
      boolean isPoi = cat.matches(way.tags);
      boolean isDisused = !isPoi && cat.matchesDisused(way.tags);
      if (!isPoi && !isDisused) {
        continue;
      }
      double dist = distanceToWay(store, way, row.latitude, row.longitude);
      if (dist <= radius) {
        if (isPoi) {
          return EditDecision.alreadyMapped("way/" + way.id);
        }
        reopenRef = "way/" + way.id;
      }
    }

    for (OsmStore.Relation relation : store.relations.values()) {
      boolean isPoi = cat.matches(relation.tags);
      boolean isDisused = !isPoi && cat.matchesDisused(relation.tags);
      if (!isPoi && !isDisused) {
        continue;
      }

      // Only way members are measured. The first member way within the radius decides for the
      // whole relation.
      for (OsmStore.Member member : relation.members) {
        OsmStore.Way memberWay = null;
        if ("way".equals(member.type)) {
          memberWay = store.ways.get(member.ref);
        }
        if (memberWay != null
            && distanceToWay(store, memberWay, row.latitude, row.longitude) <= radius) {
          if (isPoi) {
            return EditDecision.alreadyMapped("relation/" + relation.id);
          }
          reopenRef = "relation/" + relation.id;
          break;
        }
      }
    }

    // The reopenRef value itself is not returned; any disused match nearby produces the same
    // "reopened" note.
    if (reopenRef != null) {
      return EditDecision.noteOnly("reopened");
    }

    // The record is blocked if it lies inside a building outline that already carries a place key.
    // The building tag must be present and not "no", and the ring must be closed with all nodes
    // known.
    for (OsmStore.Way way : store.ways.values()) {
      if (way.getTag("building") == null || "no".equals(way.getTag("building"))) continue;
      if (!hasPlaceKey(way.tags)) continue;
      if (!isClosedWay(way) || !store.hasAllNodes(way)) continue;
      List<double[]> ring = store.nodeCoords(way);
      if (isPointInPolygon(ring, row.latitude, row.longitude)) {
        return EditDecision.noteOnly("building_other");
      }
    }

    // Reaching this point means no live, disused or enclosing building match was found.
    return new EditDecision(
        EditAction.ADD,
        null,
        roundCoordinate(row.latitude),
        roundCoordinate(row.longitude),
        PoiCategories.parseTagText(row.tagText),
        null);
  }

  public enum EditAction {
    ALREADY,
    NOTE,
    ADD
  }
}

/*
 * Finds the single mapped element of a category within 100 m of a point, preferring elements whose
 * name or brand equals the given name. Nodes, ways and relations become candidates with a distance
 * and a 0/1 score, measured with EditDecider's helpers. The highest score wins, then the shortest
 * distance. A same-score rival near the winner turns the result into UNCLEAR, and no candidate
 * gives NONE.
 */
package com.renvaren.dmdplayground.osm;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class WayMatcher {

  public static final class MatchResult {
    public final MatchStatus status;
    public final String type;
    public final long id;
    public final int version;
    public final Map<String, String> tags;
    public final double distance;
    public final int score;

    public MatchResult(
        MatchStatus status,
        String type,
        long id,
        int version,
        Map<String, String> tags,
        double distance,
        int score) {
      this.status = status;
      this.type = type;
      this.id = id;
      this.version = version;
      this.tags = tags;
      this.distance = distance;
      this.score = score;
    }

    /**
     * Result carrying only a status: no element, id 0, NaN distance.
     */
    public static MatchResult withStatus(MatchStatus status) {
      return new MatchResult(status, null, 0, 0, null, Double.NaN, 0);
    }
  }

  public static MatchResult findBestMatch(
      OsmStore store, String gpxPath, double lat, double lon, String normalizedOsmName) {
    PoiCategories.PoiCategory cat = PoiCategories.findCategory(gpxPath);
    if (cat == null || store == null) {
      return MatchResult.withStatus(MatchStatus.NONE);
    }
    // The name is normalized again so that it compares like the tag values, which pass through
    // normalizeName as well.
    String normalizedOsm = normalizeName(normalizedOsmName);
    List<MatchResult> candidates = new ArrayList<>();

    for (OsmStore.Node node : store.nodes.values()) {
      if (!cat.matches(node.tags)) continue;
      double dist = OsmGeoMath.distanceMeters(node.lat, node.lon, lat, lon);
      if (dist <= 100) {
        candidates.add(
            new MatchResult(
                MatchStatus.FOUND,
                "node",
                node.id,
                node.version,
                node.tags,
                dist,
                matchesNameOrBrand(normalizedOsm, node.tags)));
      }
    }

    for (OsmStore.Way way : store.ways.values()) {
      if (!cat.matches(way.tags)) continue;
      double dist = EditDecider.distanceToWay(store, way, lat, lon);
      if (dist <= 100) {
        candidates.add(
            new MatchResult(
                MatchStatus.FOUND,
                "way",
                way.id,
                way.version,
                way.tags,
                dist,
                matchesNameOrBrand(normalizedOsm, way.tags)));
      }
    }

    for (OsmStore.Relation rel : store.relations.values()) {
      if (!cat.matches(rel.tags)) continue;
      // A relation's distance is its closest member way. A relation with no resolvable way member
      // keeps MAX_VALUE and is never a candidate.
      double rdist = Double.MAX_VALUE;
      for (OsmStore.Member m : rel.members) {
        OsmStore.Way mw = null;
        if ("way".equals(m.type)) mw = store.ways.get(m.ref);
        if (mw != null) {
          rdist = Math.min(rdist, EditDecider.distanceToWay(store, mw, lat, lon));
        }
      }
      if (rdist <= 100) {
        candidates.add(
            new MatchResult(
                MatchStatus.FOUND,
                "relation",
                rel.id,
                rel.version,
                rel.tags,
                rdist,
                matchesNameOrBrand(normalizedOsm, rel.tags)));
      }
    }

    if (candidates.isEmpty()) {
      return MatchResult.withStatus(MatchStatus.NONE);
    }

    MatchResult best = null;
    for (MatchResult c : candidates) {
      if (best == null) {
        best = c;
        continue;
      }
      // Ties on both score and distance keep the earlier candidate.
      if (c.score > best.score || (c.score == best.score && c.distance < best.distance)) {
        best = c;
      }
    }

    // Another candidate with the same score this close to the best one makes the match ambiguous.
    double margin = Math.max(best.distance * 1.5, best.distance + 5);
    for (MatchResult c : candidates) {
      if (c == best) continue;
      if (c.score == best.score && c.distance <= margin) {
        return MatchResult.withStatus(MatchStatus.UNCLEAR);
      }
    }
    return best;
  }

  /**
   * Strips accents by decomposing and dropping combining marks, lower-cases, and collapses every
   * run of non-letters and non-digits into one space. "Café  Zürich!" becomes "cafe zurich". Input
   * that leaves nothing returns null.
   */
  public static String normalizeName(String s) {
    if (s == null) return null;
    String n = Normalizer.normalize(s, Normalizer.Form.NFD);
    n = n.replaceAll("\\p{M}+", "");
    n = n.toLowerCase(Locale.ROOT);
    n = n.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    return n.isEmpty() ? null : n;
  }

  /**
   * Scores 1 when the normalized name equals the normalized name or brand tag, otherwise 0. A null
   * input name, or tags that normalize to null, always score 0.
   */
  public static int matchesNameOrBrand(String normalizedOsm, Map<String, String> tags) {
    if (normalizedOsm == null) return 0;
    String name = normalizeName(tags.get("name"));
    String brand = normalizeName(tags.get("brand"));
    return (normalizedOsm.equals(name) || normalizedOsm.equals(brand)) ? 1 : 0;
  }

  public enum MatchStatus {
    FOUND,
    NONE,
    UNCLEAR
  }
}

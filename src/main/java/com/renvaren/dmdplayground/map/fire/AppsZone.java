/*
 * Holds one zone's properties and polygon geometry, and answers whether a longitude/latitude point
 * lies inside it. fromGeoJson reads a GeoJSON Polygon or MultiPolygon feature into Parts, each
 * made of an outer Ring plus hole Rings. toJson and fromJson write and read a compact form with
 * short keys and flat coordinate arrays. While parts are built, each outer ring widens the zone's
 * bounding box through expandBounds. contains uses that box to reject far points before testing
 * each Part.
 */
package com.renvaren.dmdplayground.map.fire;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsZone {
    public String id;
    public String dico;
    public String municipio;
    public String distrito;
    public String appsName;
    public String hazard;
    public boolean banApplies;
    public double areaHa;
    /**
     * Raw list of Part; the zone contains a point when any one Part does.
     */
    public final List parts = new ArrayList();
    /**
     * The box starts inverted, with each min above its max, so the first expandBounds sets all
     * four values; a zone with no parts keeps the inverted box and contains rejects every point.
     */
    public double minLon = 180.0;
    public double minLat = 90.0;
    public double maxLon = -180.0;
    public double maxLat = -90.0;

    /**
     * A closed vertex list stored as parallel arrays, where xs[i] pairs with ys[i]; its bounding
     * box is computed once in the constructor.
     */
    public static final class Ring {
        public final double[] xs;
        public final double[] ys;
        public final double minX;
        public final double minY;
        public final double maxX;
        public final double maxY;

        public Ring(double[] xs, double[] ys) {
            this.xs = xs;
            this.ys = ys;
            // Same inverted start as the zone box; the loop indexes ys by the length of xs, so
            // both arrays must be the same length.
            double minX = 180.0;
            double minY = 90.0;
            double maxX = -180.0;
            double maxY = -90.0;
            for (int t = 0; t < xs.length; t++) {
                double x = xs[t];
                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
                double y = ys[t];
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        public boolean contains(double x, double y) {
            // The box test is inclusive, so a point exactly on the box edge still goes through the
            // ray cast.
            if (x < this.minX || x > this.maxX || y < this.minY || y > this.maxY) {
                return false;
            }
            // Even-odd ray casting over the ring's edges
            boolean inside = false;
            int n = this.xs.length;
            int j = n - 1;
            for (int i = 0; i < n; i++) {
                double yi = this.ys[i];
                boolean yiAbove = yi > y;
                double yj = this.ys[j];
                boolean yjAbove = yj > y;
                if (yiAbove != yjAbove) {
                    // The edge runs from vertex j to vertex i; because exactly one end is above y,
                    // yj differs from yi and the divisor is never zero. Example: j=(0,0), i=(2,2),
                    // y=1 gives (0-2)*(1-2)/(0-2) = -1, so the crossing is at x = -1+2 = 1, and a
                    // point with x=0.5 toggles inside.
                    double cross = ((this.xs[j] - this.xs[i]) * (y - yi)) / (yj - yi);
                    if (x < cross + this.xs[i]) {
                        inside = !inside;
                    }
                }
                // j trails i, so the first edge tested joins the last vertex to the first, which
                // closes the ring whether or not the input repeats its first point.
                j = i;
            }
            return inside;
        }
    }

    public static final class Part {
        public final Ring outer;
        public final List holes;

        public Part(Ring outer, List holes) {
            this.outer = outer;
            this.holes = holes;
        }

        /**
         * True only when the point is inside the outer ring and outside every hole.
         */
        public boolean contains(double x, double y) {
            if (!this.outer.contains(x, y)) {
                return false;
            }
            for (Ring hole : (List<Ring>) this.holes) {
                if (hole.contains(x, y)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns null when geometry or coordinates are missing, the type is neither Polygon nor
     * MultiPolygon, a coordinate entry is malformed, or no usable part results.
     */
    public static AppsZone fromGeoJson(JSONObject feature) {
        JSONObject geometry = feature.optJSONObject("geometry");
        if (geometry == null) {
            return null;
        }
        String type = geometry.optString("type", "");
        JSONArray coordinates = geometry.optJSONArray("coordinates");
        if (coordinates == null) {
            return null;
        }
        AppsZone zone = new AppsZone();
        JSONObject props = feature.optJSONObject("properties");
        if (props != null) {
            // The property-level id is preferred, then the feature-level id, then "". Without a
            // properties object, every string field stays null, banApplies stays false and areaHa
            // stays 0.
            zone.id = props.optString("id", feature.optString("id", ""));
            zone.dico = props.optString("dico", "");
            zone.municipio = props.optString("municipio", "");
            zone.distrito = props.optString("distrito", "");
            zone.appsName = props.optString("nome_apps", "");
            zone.hazard = props.optString("perigosidade", "");
            zone.areaHa = props.optDouble("area_ha", 0.0);
            zone.banApplies = parseBanFlag(props.optString("art_68c", ""));
        }
        try {
            if ("MultiPolygon".equals(type)) {
                // Each MultiPolygon entry is its own ring array, while Polygon coordinates are
                // already a ring array and go to buildPart directly.
                for (int p = 0; p < coordinates.length(); p++) {
                    Part part = buildPart(coordinates.getJSONArray(p), zone);
                    if (part != null) {
                        zone.parts.add(part);
                    }
                }
            } else {
                if (!"Polygon".equals(type)) {
                    return null;
                }
                Part part2 = buildPart(coordinates, zone);
                if (part2 != null) {
                    zone.parts.add(part2);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        // A feature whose parts all had an empty ring list or an outer ring under three points is
        // dropped here.
        if (zone.parts.isEmpty()) {
            return null;
        }
        return zone;
    }

    public static boolean parseBanFlag(String text) {
        if (text == null) {
            return false;
        }
        // Matching uses the trimmed, lowercased text. "  Aplicam-se ..." gives true, "Não se
        // aplicam ..." gives false, and any other non-empty wording is logged and treated as true.
        String v = text.trim().toLowerCase();
        if (v.isEmpty()) {
            return false;
        }
        if (v.startsWith("não se aplicam") || v.startsWith("nao se aplicam")) {
            return false;
        }
        if (v.startsWith("aplicam-se")) {
            return true;
        }
        Log.w("AppsPolygon", "unrecognised art_68c wording, assuming the ban applies: " + text);
        return true;
    }

    /**
     * The first ring is the outer boundary and the rest are holes. Only the outer ring widens the
     * zone box, and holes with fewer than three points are skipped.
     */
    public static Part buildPart(JSONArray rings, AppsZone zone) throws JSONException {
        if (rings.length() == 0) {
            return null;
        }
        Ring outer = buildRing(rings.getJSONArray(0));
        if (outer == null) {
            return null;
        }
        zone.expandBounds(outer);
        List holes = new ArrayList();
        for (int r = 1; r < rings.length(); r++) {
            Ring hole = buildRing(rings.getJSONArray(r));
            if (hole != null) {
                holes.add(hole);
            }
        }
        return new Part(outer, holes);
    }

    public static Ring buildRing(JSONArray coords) throws JSONException {
        // Fewer than three points cannot enclose an area, so such rings become null.
        int n = coords.length();
        if (n < 3) {
            return null;
        }
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            // Each point reads index 0 as x and index 1 as y, and any further elements are
            // ignored. A malformed point throws JSONException, which fromGeoJson turns into null.
            JSONArray pt = coords.getJSONArray(i);
            xs[i] = pt.getDouble(0);
            ys[i] = pt.getDouble(1);
        }
        return new Ring(xs, ys);
    }

    /**
     * Longitude is passed as x and latitude as y, matching the coordinate order read by buildRing.
     */
    public boolean contains(double lon, double lat) {
        if (lon < this.minLon || lon > this.maxLon || lat < this.minLat || lat > this.maxLat) {
            return false;
        }
        for (Part part : (List<Part>) this.parts) {
            if (part.contains(lon, lat)) {
                return true;
            }
        }
        return false;
    }

    public final void expandBounds(Ring ring) {
        if (ring.minX < this.minLon) {
            this.minLon = ring.minX;
        }
        if (ring.minY < this.minLat) {
            this.minLat = ring.minY;
        }
        if (ring.maxX > this.maxLon) {
            this.maxLon = ring.maxX;
        }
        if (ring.maxY > this.maxLat) {
            this.maxLat = ring.maxY;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // Null strings are written as "". The bounding box is not stored, because fromJson
        // rebuilds it from the outer rings.
        o.put("id", this.id != null ? this.id : "");
        o.put("dico", this.dico != null ? this.dico : "");
        o.put("mun", this.municipio != null ? this.municipio : "");
        o.put("dist", this.distrito != null ? this.distrito : "");
        o.put("nome", this.appsName != null ? this.appsName : "");
        o.put("per", this.hazard != null ? this.hazard : "");
        o.put("a68c", this.banApplies);
        o.put("ha", this.areaHa);
        JSONArray parts = new JSONArray();
        for (Part part : (List<Part>) this.parts) {
            JSONObject jo = new JSONObject();
            jo.put("o", ringToJson(part.outer));
            // The "h" key is written only for parts that have holes; fromJson treats its absence
            // as an empty hole list.
            if (!part.holes.isEmpty()) {
                JSONArray holes = new JSONArray();
                for (Ring hole : (List<Ring>) part.holes) {
                    holes.put(ringToJson(hole));
                }
                jo.put("h", holes);
            }
            parts.put(jo);
        }
        o.put("parts", parts);
        return o;
    }

    /**
     * Unlike fromGeoJson, this applies no minimum ring size and returns the zone even with no
     * parts. A part without "o" throws JSONException.
     */
    public static AppsZone fromJson(JSONObject o) throws JSONException {
        AppsZone zone = new AppsZone();
        zone.id = o.optString("id", "");
        zone.dico = o.optString("dico", "");
        zone.municipio = o.optString("mun", "");
        zone.distrito = o.optString("dist", "");
        zone.appsName = o.optString("nome", "");
        zone.hazard = o.optString("per", "");
        zone.banApplies = o.optBoolean("a68c", false);
        zone.areaHa = o.optDouble("ha", 0.0);
        JSONArray parts = o.optJSONArray("parts");
        if (parts != null) {
            for (int p = 0; p < parts.length(); p++) {
                JSONObject jo = parts.getJSONObject(p);
                Ring outer = flatRing(jo.getJSONArray("o"));
                zone.expandBounds(outer);
                List holes = new ArrayList();
                JSONArray jh = jo.optJSONArray("h");
                if (jh != null) {
                    for (int h = 0; h < jh.length(); h++) {
                        holes.add(flatRing(jh.getJSONArray(h)));
                    }
                }
                zone.parts.add(new Part(outer, holes));
            }
        }
        return zone;
    }

    // Flat array of alternating x, y values
    public static JSONArray ringToJson(Ring ring) throws JSONException {
        // Example: a ring with points (1,2),(3,4) becomes [1,2,3,4], which flatRing turns back
        // into the same ring.
        JSONArray a = new JSONArray();
        for (int i = 0; i < ring.xs.length; i++) {
            a.put(ring.xs[i]);
            a.put(ring.ys[i]);
        }
        return a;
    }

    public static Ring flatRing(JSONArray a) throws JSONException {
        // Integer division drops a trailing odd value; for example, 5 values give 2 points.
        int n = a.length() / 2;
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = a.getDouble(i * 2);
            ys[i] = a.getDouble((i * 2) + 1);
        }
        return new Ring(xs, ys);
    }
}

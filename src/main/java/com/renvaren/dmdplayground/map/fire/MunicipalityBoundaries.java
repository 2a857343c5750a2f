/*
 * Loads municipality boundary polygons from a JSON asset once per process and answers which
 * municipality contains a given point. loadMunicipalities reads the asset, parseMunicipalities
 * turns each entry into a Municipality whose rings also widen its bounding box, and the result
 * stays in a static field. findMunicipality then asks each Municipality in turn, which rejects by
 * box before ray casting each ring with isPointInPolygon. Rings hold lng/lat pairs, while callers
 * pass lat first.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrega (uma vez por processo) os limites dos municípios do assets/cv_municipis.json e
 * responde a "em que município caiu este ponto?".
 */
public abstract class MunicipalityBoundaries {

    /** Um município: anéis do limite, em graus lng/lat planos (achatados). */
    public static final class Municipality {
        public final String district, name;
        public final int fireZoneP, fireZoneM, fireZoneE;
        public final List<double[]> rings = new ArrayList<>();
        /**
         * The box starts inverted so the first vertex sets all four bounds. A municipality that
         * never gets a ring keeps this inverted box, which rejects every point.
         */
        public double minLng = 180, minLat = 90, maxLng = -180, maxLat = -90;

        public Municipality(String district, String name, int fireZoneP, int fireZoneM, int fireZoneE) {
            this.district = district;
            this.name = name;
            this.fireZoneP = fireZoneP;
            this.fireZoneM = fireZoneM;
            this.fireZoneE = fireZoneE;
        }

        public void addRing(double[] ring) {
            rings.add(ring);
            // The i + 1 bound drops a trailing unpaired value when a ring has an odd length.
            for (int i = 0; i + 1 < ring.length; i += 2) {
                double lng = ring[i], lat = ring[i + 1];
                if (lng < minLng) minLng = lng;
                if (lng > maxLng) maxLng = lng;
                if (lat < minLat) minLat = lat;
                if (lat > maxLat) maxLat = lat;
            }
        }

        public boolean containsPoint(double lat, double lng) {
            // The cheap box test runs before ray casting. Rings store x = lng and y = lat, so lng
            // is passed as pointX below.
            if (lng < minLng || lng > maxLng || lat < minLat || lat > maxLat) return false;
            // A point inside any one ring counts as inside the municipality.
            for (double[] ring : rings) {
                if (isPointInPolygon(ring, lng, lat)) return true;
            }
            return false;
        }
    }

    public static List<Municipality> cachedMunicipalities;

    /** Devolve o município que contém o ponto ou {@code null}. */
    public static Municipality findMunicipality(List<Municipality> municipalities,
                                                double lat, double lng) {
        if (municipalities == null) return null;
        // The first match in list order wins, so a point on a border shared by two municipalities
        // goes to the earlier one.
        for (Municipality m : municipalities) {
            if (m.containsPoint(lat, lng)) return m;
        }
        return null;
    }

    /** Carrega e cacheia. Devolve lista vazia (nunca null) se o asset faltar; log de aviso. */
    public static synchronized List<Municipality> loadMunicipalities(Context context) {
        // The cache is set even after a failed load, so an unreadable asset gives the same empty
        // list for the rest of the process.
        if (cachedMunicipalities != null) return cachedMunicipalities;
        List<Municipality> loaded = new ArrayList<>(540);
        long t0 = System.currentTimeMillis();
        try (InputStream in = context.getAssets().open("cv_municipis.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(400 * 1024);
            byte[] chunk = new byte[16 * 1024];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            loaded = parseMunicipalities(new String(buf.toByteArray(), "UTF-8"));
            Log.d("CvMunicipis", "loaded " + loaded.size() + " municipalities in "
                    + (System.currentTimeMillis() - t0) + " ms");
        } catch (Exception e) {
            Log.w("CvMunicipis", "municipality boundaries unavailable: " + e.getMessage());
        }
        cachedMunicipalities = loaded;
        return loaded;
    }

    /** Parser do cv_municipis.json: anéis com menos de 8 valores (4 vértices) são ignorados. */
    public static List<Municipality> parseMunicipalities(String json) throws JSONException {
        List<Municipality> out = new ArrayList<>(540);
        JSONObject root = new JSONObject(json);
        JSONArray array = root.optJSONArray("c");
        // A missing "c" array yields an empty list, but a non-object item makes getJSONObject
        // throw and abandons the whole parse.
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Municipality m = new Municipality(item.optString("d", ""), item.optString("m", ""),
                    item.optInt("zp", 0), item.optInt("zm", 0), item.optInt("ze", 0));
            JSONArray rings = item.optJSONArray("r");
            if (rings == null) continue;
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.getJSONArray(r);
                double[] coords = new double[ring.length()];
                for (int j = 0; j < ring.length(); j++) coords[j] = ring.getDouble(j);
                // Eight values are four lng/lat pairs.
                if (coords.length >= 8) m.addRing(coords);
            }
            // Municipalities with no usable ring are dropped.
            if (!m.rings.isEmpty()) out.add(m);
        }
        return out;
    }

    /** Ray-casting: o ponto está dentro do anel (x/y intercalados)? */
    public static boolean isPointInPolygon(double[] ring, double pointX, double pointY) {
        int nVertices = ring.length / 2;
        boolean result = false;
        // j trails i and starts at the last vertex, so the edge from last to first closes the
        // ring.
        int j = nVertices - 1;
        for (int i = 0; i < nVertices; i++) {
            double xi = ring[i * 2], yi = ring[i * 2 + 1];
            double xj = ring[j * 2], yj = ring[j * 2 + 1];
            // The first test puts yi and yj on opposite sides, so yj - yi is never zero. For the
            // square (0,0),(2,0),(2,2),(0,2) and the point (1,1), only two edges straddle y = 1,
            // at x = 2 and x = 0. Only 1 < 2 holds, giving one toggle, so the result is true.
            boolean intersect = ((yi > pointY) != (yj > pointY))
                    && (pointX < (xj - xi) * (pointY - yi) / (yj - yi) + xi);
            if (intersect) result = !result;
            j = i;
        }
        return result;
    }
}

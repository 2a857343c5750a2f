/*
 * Loads département boundaries once from a bundled JSON asset into a shared static list and finds
 * the département that contains a point. The load method reads the whole asset into memory. It
 * takes each entry under "c", using "d" as the code, "m" as the name and "r" as the list of rings.
 * The findAt method walks the cached list in order, and each Departement checks a lazily computed
 * bounding box before ray casting its rings; a hit on any single ring counts as inside.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * French {@code département} boundaries with an even-odd point-in-polygon test.
 *
 * <p>Boundaries are read from {@code assets/fr_departements.json}; every ring is a flat
 * {@code [lon, lat, lon, lat, ...]} array.
 */
public abstract class DepartementBoundaries
{
    public static final class Departement
    {
        public final String code;
        public final String name;
        /**
         * When filled by load, each ring holds at least 8 values, meaning four lon/lat pairs.
         */
        public final java.util.List<double[]> rings = new ArrayList<>();
        /** {@code [minLon, minLat, maxLon, maxLat]} bounding box, computed lazily. */
        public double[] bounds;

        public Departement(String tile, String name)
        {
            this.code = tile;
            this.name = name;
        }

        /** Ray casting point-in-polygon with {@code lon} as x and {@code lat} as y. */
        public static boolean isInsideRing(double[] ring, double lon, double lat)
        {
            boolean inside = false;
            int n = ring.length / 2;
            // j trails i, so each edge (j, i) is visited once, beginning with the closing edge
            // from the last vertex back to the first.
            for (int i = 0, j = n - 1; i < n; j = i++)
            {
                double xi = ring[i * 2], yi = ring[i * 2 + 1];
                double xj = ring[j * 2], yj = ring[j * 2 + 1];
                // The edge must straddle the horizontal line at lat, which also guarantees yi !=
                // yj for the division. Example: edge (0,0)-(0,2) and point lon -1, lat 1 give a
                // crossing x of 0, and since -1 < 0 the flag toggles.
                if (((yi > lat) != (yj > lat)) && (lon < (xj - xi) * (lat - yi) / (yj - yi) + xi))
                {
                    inside = !inside;
                }
            }
            return inside;
        }

        public final synchronized void computeBounds()
        {
            // Repeat calls return early; synchronized makes concurrent callers compute the box
            // only once.
            if (bounds != null) return;
            // -Double.MAX_VALUE is the lowest finite double. With no rings the box stays inverted,
            // so contains rejects every point.
            double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            for (double[] ring : rings)
            {
                // Stopping at i + 1 < length ignores a trailing unpaired value.
                for (int i = 0; i + 1 < ring.length; i += 2)
                {
                    if (ring[i] < minLon) minLon = ring[i];
                    if (ring[i] > maxLon) maxLon = ring[i];
                    if (ring[i + 1] < minLat) minLat = ring[i + 1];
                    if (ring[i + 1] > maxLat) maxLat = ring[i + 1];
                }
            }
            bounds = new double[]{minLon, minLat, maxLon, maxLat};
        }

        public boolean contains(double lat, double lon)
        {
            // This check runs without the lock; computeBounds rechecks under it.
            if (bounds == null) computeBounds();
            // Parameters here are (lat, lon), the reverse of isInsideRing's (lon, lat).
            if (lon < bounds[0] || lon > bounds[2] || lat < bounds[1] || lat > bounds[3])
                return false;
            for (double[] ring : rings)
            {
                if (isInsideRing(ring, lon, lat)) return true;
            }
            return false;
        }
    }

    public static List<Departement> departements;

    /**
     * Loads the boundaries once and caches them; on a read or parse error the
     * departments read so far are kept.
     */
    public static synchronized java.util.List<Departement> load(Context context)
    {
        // Once set, the list is returned even if it is empty or partial, and the asset is never
        // reread.
        if (departements != null) return departements;
        java.util.List<Departement> list = new ArrayList<>(96);
        long start = System.currentTimeMillis();
        try (InputStream in = context.getAssets().open("fr_departements.json"))
        {
            // These sizes are only starting capacities; the stream grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(288 * 1024);
            byte[] buf = new byte[16 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) baos.write(buf, 0, read);
            JSONObject root = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
            JSONArray array = root.optJSONArray("c");
            if (array != null)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject it = array.getJSONObject(i);
                    Departement departement = new Departement(
                            it.optString("d", ""), it.optString("m", ""));
                    JSONArray rings = it.optJSONArray("r");
                    if (rings != null)
                    {
                        for (int r = 0; r < rings.length(); r++)
                        {
                            JSONArray coords = rings.getJSONArray(r);
                            double[] coordsArray = new double[coords.length()];
                            for (int c = 0; c < coords.length(); c++)
                                coordsArray[c] = coords.getDouble(c);
                            // Rings with fewer than four coordinate pairs are dropped.
                            if (coordsArray.length >= 8)
                                departement.rings.add(coordsArray);
                        }
                        // Entries without "r" or with no kept ring are skipped entirely.
                        if (!departement.rings.isEmpty()) list.add(departement);
                    }
                }
            }
            Log.d("FrDepartements", "loaded " + list.size() + " d\u00e9partements in "
                    + (System.currentTimeMillis() - start) + " ms");
        }
        catch (Exception e)
        {
            // Missing or malformed asset: log and keep what was read.
            Log.w("FrDepartements", "d\u00e9partement boundaries unavailable: " + e.getMessage());
        }
        // This runs after a caught failure too, so a partial list becomes the permanent cache.
        departements = list;
        return list;
    }

    /** First department whose perimeter contains {@code latitude}/{@code longitude}, or null if none. */
    public static Departement findAt(Context context, double latitude, double longitude)
    {
        // Where boundaries overlap, the entry that comes first in the asset wins.
        for (Departement d : load(context))
        {
            if (d.contains(latitude, longitude)) return d;
        }
        return null;
    }
}

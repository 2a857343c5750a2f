package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Outlines of Catalonia's municipalities (assets/cat_municipis.json, the layout of
 * cv_municipis.json: {"c":[{"codi":..., "r":[[lon,lat,...], ...]}]}), loaded once per process;
 * the Pla Alfa levels are keyed by {@link Municipi#codi}.
 */
public abstract class MunicipiBoundaries {

    public static final class Municipi {
        public final String codi;
        public final List<double[]> rings = new ArrayList<>();

        public Municipi(String codi) {
            this.codi = codi;
        }
    }

    private static List<Municipi> cached;

    public static synchronized List<Municipi> getMunicipis(Context context) {
        if (cached != null) return cached;
        List<Municipi> loaded = new ArrayList<>();
        try (InputStream in = context.getAssets().open("cat_municipis.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            loaded = parse(new String(buf.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            Log.w("CatMunicipis", "municipality boundaries unavailable: " + e.getMessage());
        }
        cached = loaded;
        return loaded;
    }

    static List<Municipi> parse(String json) throws JSONException {
        List<Municipi> out = new ArrayList<>();
        JSONArray array = new JSONObject(json).optJSONArray("c");
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Municipi m = new Municipi(item.optString("codi", ""));
            JSONArray rings = item.optJSONArray("r");
            if (rings == null) continue;
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.getJSONArray(r);
                double[] coords = new double[ring.length()];
                for (int j = 0; j < ring.length(); j++) coords[j] = ring.getDouble(j);
                if (coords.length >= 8) m.rings.add(coords);
            }
            if (!m.rings.isEmpty()) out.add(m);
        }
        return out;
    }
}

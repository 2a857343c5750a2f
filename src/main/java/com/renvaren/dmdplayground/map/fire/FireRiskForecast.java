package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Previsão do risco de incêndio (RCM, D+0) por município, da API aberta do IPMA, com cache em
 * disco de 1 h e recurso ao cache antigo quando a rede falha.
 *
 * Também carrega os nomes legíveis do catálogo estático {@code assets/pt_dico_municipio.tsv}.
 */
public class FireRiskForecast {

    /** Devolve a cor AARRGGBB do código IPMA; só 3..5 têm cor, os restantes = sem tinta. */
    public static int levelColor(int rcm) {
        // Codes 1, 2 and any unknown value map to 0, which is fully transparent in AARRGGBB.
        switch (rcm) {
            case 3: return 0xFFFACC15;
            case 4: return 0xFFF2711C;
            case 5: return 0xFFD2352A;
            default: return 0;
        }
    }

    /** IRI ≥ 4 (Muito Elevado ou Máximo). */
    public static boolean isSevere(int rcm) {
        return rcm >= 4;
    }

    /** Pasta do cache IPMA, dentro de filesDir. */
    public static File cacheFile(Context context) {
        return new File(context.getFilesDir(), "pt_fire");
    }

    /** Distância euclidiana aproximada em km (E-W escalada pelo cos(lat)). */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        final double r = 6371.0;
        // One degree of longitude at lat 40 gives 0.01745 rad × cos 40° (0.766) × 6371 ≈ 85 km,
        // against ≈ 111 km at the equator. It is a flat approximation, adequate for the 35 km
        // radius used here.
        double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double dy = Math.toRadians(lat2 - lat1);
        return r * Math.sqrt(dx * dx + dy * dy);
    }

    /** GET simples; qualquer resposta diferente de 200 é erro. */
    public static byte[] fetchBytes(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 throws, including other 2xx codes, and the finally still
            // disconnects.
            if (code != 200) throw new Exception("HTTP " + code);
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /** Lê o stream todo e fecha-o. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toByteArray();
        } finally {
            // The caller's stream is closed even when a read fails.
            in.close();
        }
    }

    public static void writeCache(File file, byte[] body) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(body);
            }
        } catch (Exception e) {
            Log.w("PtFireIpma", "IPMA cache write failed: " + e.getMessage());
        }
    }

    private static final double KILL_RADIUS_KM = 35.0;

    // Centróides (lat, lng) por id dico, vindos da previsão.
    public final Map<String, double[]> centroids = new HashMap<>();

    // Nomes legíveis do dico (TSV idIPMA\tNome), carregados 1x do asset.
    public final Map<String, String> municipalityNames = new HashMap<>();
    public boolean dicoLoaded = false;

    public final Map<String, Integer> rcmLevels = new HashMap<>();
    public String forecastDate = "";           // dataPrev
    public long fetchedAtMillis = 0L;
    /**
     * This is true only when the data came from the old disk cache after a fresh load was not
     * possible.
     */
    public boolean stale = false;
    /**
     * It serialises disk and network loading in refresh. It is separate from the instance monitor,
     * so readers are not held for the length of a fetch.
     */
    public final Object lock = new Object();

    public synchronized boolean isStale() { return stale; }
    public synchronized String getForecastDate() { return forecastDate; }

    public synchronized int levelOf(String name) {
        if (name == null) return -1;
        Integer v = rcmLevels.get(name);
        // -1 means a null id or no valid level, since parsed levels are always 1..5.
        return v != null ? v : -1;
    }

    /** Cópia do mapa id→IRI. */
    public synchronized Map<String, Integer> levelsSnapshot() {
        return new HashMap<>(rcmLevels);
    }

    /** Número de municípios com IRI exatamente igual a {@code level}. */
    public synchronized int countAtLevel(int level) {
        int n = 0;
        for (Integer lvl : rcmLevels.values()) if (lvl != null && lvl == level) n++;
        return n;
    }

    /** Municípios com IRI ≥ {@code minLevel} (ids dico). Cópia segura para o chamador. */
    public synchronized List<String> municipalitiesAtLeast(int minLevel) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : rcmLevels.entrySet()) {
            Integer v = e.getValue();
            if (v != null && v >= minLevel) out.add(e.getKey());
        }
        return out;
    }

    /** Município da previsão mais próximo do ponto, num raio de 35 km. Devolve o id dico ou null. */
    public synchronized String nearestMunicipality(double lat, double lng) {
        String best = null;
        // Starting at the radius means only centroids strictly closer than 35 km qualify, and the
        // result is null when none do.
        double bestD = KILL_RADIUS_KM;
        for (Map.Entry<String, double[]> e : centroids.entrySet()) {
            double[] c = e.getValue();
            double d = distanceKm(lat, lng, c[0], c[1]);
            if (d < bestD) { bestD = d; best = e.getKey(); }
        }
        return best;
    }

    /** Município com IRI ≥ {@code minLevel} mais próximo de (lat,lng), com o IRI e o nome legível;
     *  {@code null} se nenhum tiver centróide conhecido. */
    public static class NearestResult {
        public String name;    // id dico
        public int level;      // 1..5
        public double distanceKm;
        public String label;   // nome legível (pode ser null se o dico não conhece o id)
    }

    public synchronized NearestResult findNearest(Context context, double lat, double lng, int minLevel) {
        NearestResult best = null;
        for (Map.Entry<String, Integer> e : rcmLevels.entrySet()) {
            Integer level = e.getValue();
            if (level == null || level < minLevel) continue;
            double[] c = centroids.get(e.getKey());
            if (c == null) continue;
            double d = distanceKm(lat, lng, c[0], c[1]);
            // Strict less-than keeps the first of equal distances, in HashMap iteration order.
            if (best == null || d < best.distanceKm) {
                best = new NearestResult();
                best.name = e.getKey();
                best.level = level;
                best.distanceKm = d;
            }
        }
        // The label lookup may load the name asset on first use, re-entering the same monitor.
        if (best != null) best.label = nameOf(context, best.name);
        return best;
    }

    /** Nome LEGÍVEL de um município (ids dico). Carrega a tabela do asset no 1.º pedido.
     *  Devolve null se não conhecer. */
    public synchronized String nameOf(Context context, String name) {
        if (name == null || context == null) return null;
        loadDicoNames(context);
        return municipalityNames.get(name);
    }

    public final void loadDicoNames(Context context) {
        // This is reached under the instance monitor when called from nameOf.
        if (dicoLoaded) return;
        dicoLoaded = true;   // também no falhanço: não repetir o erro
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(context.getAssets().open("pt_dico_municipio.tsv"), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Lines with no tab, or starting with one, are skipped, and a repeated id keeps
                // the last name.
                if (tab > 0) municipalityNames.put(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
            }
            android.util.Log.d("PtFireIpma", "dico name table: " + municipalityNames.size() + " municípios");
        } catch (Exception e) {
            android.util.Log.w("PtFireIpma", "dico name table unavailable: " + e.getMessage());
        }
    }

    public final boolean loadCache(File file, boolean asStale) {
        try {
            byte[] body = readAll(new FileInputStream(file));
            return parseForecast(new JSONObject(new String(body, "UTF-8")), asStale);
        } catch (Exception e) {
            Log.w("PtFireIpma", "IPMA cache read failed: " + e.getMessage());
            return false;
        }
    }

    /** Lê {@code local.*.data.rcm} por id dico; só substitui o estado se houver pelo menos um nível válido. */
    public final boolean parseForecast(JSONObject json, boolean fromStaleCache) {
        JSONObject local = json.optJSONObject("local");
        if (local == null) return false;
        Map<String, Integer> levels = new HashMap<>();
        Map<String, double[]> coords = new HashMap<>();
        Iterator<String> keys = local.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = local.optJSONObject(key);
            if (entry == null) continue;
            // The id falls back to the JSON key when "dico" is absent.
            String dico = entry.optString("dico", key);
            JSONObject data = entry.optJSONObject("data");
            int rcm = -1;
            if (data != null) rcm = data.optInt("rcm", -1);
            // A missing or out-of-range level drops the whole entry, coordinates included.
            if (rcm >= 1 && rcm <= 5) {
                levels.put(dico, rcm);
                double lat = entry.optDouble("latitude", Double.NaN);
                double lon = entry.optDouble("longitude", Double.NaN);
                // An entry with a level but no coordinates never appears in nearestMunicipality or
                // findNearest.
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) coords.put(dico, new double[]{lat, lon});
            }
        }
        // An empty parse leaves the previous state untouched and reports failure.
        if (levels.isEmpty()) return false;
        String date = json.optString("dataPrev", "");
        // Everything is built in local maps first and swapped in under one lock, so readers never
        // see a half-replaced forecast.
        synchronized (this) {
            rcmLevels.clear();
            rcmLevels.putAll(levels);
            centroids.clear();
            centroids.putAll(coords);
            forecastDate = date;
            // Freshness counts from this parse, not from the cache file's age.
            fetchedAtMillis = System.currentTimeMillis();
            stale = fromStaleCache;
            return true;
        }
    }

    /**
     * Garante a previsão em memória: reutiliza se ainda fresca (&lt;1 h), senão cache em disco
     * fresco, senão rede; em falha usa o cache antigo (stale). Duas camadas de lock: rápido sem
     * I/O se ainda fresco, e um único fetch de cada vez.
     *
     * @param allowNetwork falso = nunca abre socket.
     * @return true se há previsão em memória. */
    public boolean refresh(Context context, boolean allowNetwork) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // This is the fast path with no I/O. Stale data never counts as fresh, so later calls
            // keep trying disk and network.
            if (!rcmLevels.isEmpty() && (now - fetchedAtMillis) < 3600000L && !stale) return true;
        }
        synchronized (lock) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                // It is checked again because another thread may have refreshed while this one
                // waited on lock.
                if (!rcmLevels.isEmpty() && (now - fetchedAtMillis) < 3600000L && !stale) return true;
            }
            File f = new File(cacheFile(context), "ipma_rcm_d0.json");
            // Cache em disco ainda fresco (<1 h) lê-se directo.
            if (f.exists() && (now - f.lastModified()) < 3600000L && loadCache(f, false)) return true;
            if (allowNetwork) {
                try {
                    byte[] body = fetchBytes("https://api.ipma.pt/open-data/forecast/meteorology/rcm/rcm-d0.json");
                    JSONObject json = new JSONObject(new String(body, "UTF-8"));
                    if (parseForecast(json, false)) {
                        // The raw body is written to disk only after it parsed with at least one
                        // level.
                        writeCache(f, body);
                        Log.d("PtFireIpma", "IPMA RCM loaded: " + rcmLevels.size() + " municípios, dataPrev=" + forecastDate);
                        return true;
                    }
                } catch (Exception e) {
                    Log.w("PtFireIpma", "IPMA RCM fetch failed: " + e.getMessage());
                }
            }
            // This is reached on network failure, when allowNetwork is false, or when the response
            // had no levels. A cache file of any age is accepted here.
            if (f.exists() && loadCache(f, true)) {
                Log.d("PtFireIpma", "IPMA RCM using STALE cache (offline)");
                return true;
            }
            synchronized (this) {
                // This is true only if an earlier forecast is still held in memory.
                return !rcmLevels.isEmpty();
            }
        }
    }
}

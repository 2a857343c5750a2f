package com.renvaren.dmdplayground.map.layers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Tile geometry, tile address templates and the reading of stored User Links.
 */
public abstract class TileUrls {

    /**
     * Resultado de una plantilla: o bien las URLs por subdominio, o bien el motivo
     * legible de por qué no sirve.
     */
    public static final class TemplateResult {
        public final List<String> urls;
        public final String tileType;
        public final int tileSize;
        public final String error; // null si es válida

        public TemplateResult(List<String> urls, String tileType, int tileSize) {
            this.urls = urls;
            this.tileType = tileType;
            this.tileSize = tileSize;
            this.error = null;
        }

        public TemplateResult(String error) {
            // The error form has an immutable empty list and defaults of "xyz" and 256.
            this.urls = Collections.emptyList();
            this.tileType = "xyz";
            this.tileSize = 256;
            this.error = error;
        }

        public boolean isValid() { return error == null; }
    }

    // ---- Template placeholders ----

    // Formas de los marcadores aceptadas en una dirección, sin distinguir mayúsculas
    public static final Pattern TILE_PLACEHOLDER = Pattern.compile(
            "\\{(z|zoom|tilematrix|x|y|-y|col|row|tilecol|tilerow|q|quadkey|bbox(-epsg-3857|-epsg-4326(-yx)?)?)\\}"
            , Pattern.CASE_INSENSITIVE);
    public static final Pattern ZOOM_PLACEHOLDER = Pattern.compile("\\{(z|zoom|tilematrix)\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern X_PLACEHOLDER = Pattern.compile("\\{(x|col|tilecol)\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern Y_PLACEHOLDER = Pattern.compile("\\{(y|row|tilerow)\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern QUADKEY_PLACEHOLDER = Pattern.compile("\\{(q|quadkey)\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern TMS_Y_PLACEHOLDER = Pattern.compile("\\{-y\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern BBOX_PLACEHOLDER = Pattern.compile("\\{bbox(-epsg-3857)?\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern WMS_R_PLACEHOLDER = Pattern.compile("\\{r\\}", Pattern.CASE_INSENSITIVE);
    // Marcadores que no se pueden rellenar a partir de la posición del tile
    public static final Pattern UNRESOLVED_PLACEHOLDER = Pattern.compile(
            "\\{(style|tilematrixset|layer|time)\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern SUBDOMAIN_PATTERN = Pattern.compile(
            "\\{(s|([a-z0-9])-([a-z0-9]))\\}", Pattern.CASE_INSENSITIVE);
    public static final Pattern EPSG4326_PATTERN = Pattern.compile(
            "(EPSG(:|%3A)4326|CRS(:|%3A)84)", Pattern.CASE_INSENSITIVE);
    public static final Pattern WMS13_VERSION_PATTERN = Pattern.compile("[?&]version=1\\.3", Pattern.CASE_INSENSITIVE);
    public static final Pattern EPSG4326_PARAM_PATTERN = Pattern.compile("EPSG(:|%3A)4326", Pattern.CASE_INSENSITIVE);
    public static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\{z\\}.*|\\{quadkey\\}|\\{bbox-epsg-");
    public static final Pattern HTTP_SCHEME_PATTERN = Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE);

    /**
     * Compara versiones numéricas tipo WMS campo a campo, no alfabéticamente:
     * 1.3 es menor que 1.11.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing fields count as 0, so "1.3" equals "1.3.0".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseLeadingInt(pa[i]) : 0;
            int vb = i < pb.length ? parseLeadingInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    /** Decodifica &amp; y las otras entidades HTML más frecuentes. */
    public static String decodeHtmlEntities(String value) {
        if (value.indexOf('&') < 0) return value;
        return value.replace("&amp;", "&").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&#039;", "'")
                .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">");
    }

    /** Escapa un valor para usarlo como parámetro de query (RFC 3986). */
    public static String encodeQueryValue(String value) {
        return percentEncode(value);
    }

    /**
     * Normaliza una dirección de tiles: decodifica entidades HTML, unifica los marcadores
     * ({0}/{1}/{2}, {zoom}, {col}, {-y}, {bbox}…) y devuelve una URL por subdominio
     * si la dirección tiene {s} o un rango como {a-c}.
     */
    public static TemplateResult buildTemplate(String rawUrl) {
        String raw = decodeHtmlEntities(rawUrl == null ? "" : rawUrl).trim();
        if (raw.isEmpty() || raw.length() > 4096)
            return new TemplateResult("The address is empty or too long.");
        if (!HTTP_SCHEME_PATTERN.matcher(raw).find())
            return new TemplateResult("The address must start with https:// or http://.");

        // bbox en EPSG:4326 si la dirección lo pide; WMS 1.3 con EPSG:4326 usa el orden lat/lon.
        boolean epsg4326 = EPSG4326_PATTERN.matcher(raw).find();
        boolean wms13 = WMS13_VERSION_PATTERN.matcher(raw).find() &&
                EPSG4326_PARAM_PATTERN.matcher(raw).find();

        // {0}/{1}/{2} equivalen a {z}/{x}/{y}, salvo si ya hay un marcador de zoom con nombre
        String normalized = raw;
        // Numbered markers are rewritten only when all three are present and no named zoom marker
        // exists. Otherwise a literal {1} next to {z} would turn into {x}.
        if (hasNumberedPlaceholders(raw) && !ZOOM_PLACEHOLDER.matcher(raw).find())
            normalized = raw.replace("{0}", "{z}").replace("{1}", "{x}").replace("{2}", "{y}");
        normalized = ZOOM_PLACEHOLDER.matcher(normalized).replaceAll("{z}");
        normalized = X_PLACEHOLDER.matcher(normalized).replaceAll("{x}");
        normalized = Y_PLACEHOLDER.matcher(normalized).replaceAll("{y}");
        normalized = QUADKEY_PLACEHOLDER.matcher(normalized).replaceAll("{quadkey}");
        String tileType = "xyz";
        // This must run after the {y} step. Y_PLACEHOLDER does not match {-y}, so a TMS marker
        // survives until here, becomes {y} and marks the layer "tms".
        if (TMS_Y_PLACEHOLDER.matcher(normalized).find()) {
            normalized = TMS_Y_PLACEHOLDER.matcher(normalized).replaceAll("{y}");
            tileType = "tms";
        }
        // Only {bbox} and {bbox-epsg-3857} match here; an explicit {bbox-epsg-4326…} is left as
        // written. The CRS is read from the raw address, so a 4326 CRS parameter anywhere in it
        // selects degree bounds.
        if (BBOX_PLACEHOLDER.matcher(normalized).find()) {
            String bbox = !epsg4326 ? "{bbox-epsg-3857}"
                    : wms13 ? "{bbox-epsg-4326-yx}" : "{bbox-epsg-4326}";
            normalized = BBOX_PLACEHOLDER.matcher(normalized).replaceAll(
                    Matcher.quoteReplacement(bbox));
        }
        if (WMS_R_PLACEHOLDER.matcher(normalized).find())
            normalized = WMS_R_PLACEHOLDER.matcher(normalized).replaceAll("");
        // An address with "@2x" in it is treated as 512-pixel tiles.
        int tileSize = normalized.contains("@2x") ? 512 : 256;

        Matcher leftover = UNRESOLVED_PLACEHOLDER.matcher(normalized);
        if (leftover.find())
            return new TemplateResult("The address still holds {" + leftover.group(1) +
                    "}: paste the service's capabilities address instead, or fill it in.");
        // This runs after normalization, so only the lowercase canonical markers need matching. A
        // {z} without both {x} and {y} is rejected.
        if (!TEMPLATE_PATTERN.matcher(normalized).find() ||
                (normalized.contains("{z}") && (!normalized.contains("{x}") || !normalized.contains("{y}"))))
            return new TemplateResult("The address has no complete tile placeholders " +
                    "({z}/{x}/{y}, {bbox} or {quadkey}).");

        List<String> urls = new ArrayList<>();
        Matcher subdomain = SUBDOMAIN_PATTERN.matcher(normalized);
        if (subdomain.find()) {
            List<String> hosts = new ArrayList<>();
            String startTok = subdomain.group(2);
            String endTok = subdomain.group(3);
            if (startTok != null && !startTok.isEmpty() && endTok != null && !endTok.isEmpty()) {
                // A range walks characters from start to end and stops at 10 hosts. Example: {a-c}
                // gives a, b, c; {a-z} gives a through j. {s} has no range groups and falls back
                // to a, b, c.
                for (char ch = startTok.charAt(0); ch <= endTok.charAt(0) && hosts.size() < 10; ch++)
                    hosts.add(String.valueOf(ch));
            } else {
                hosts.add("a");
                hosts.add("b");
                hosts.add("c");
            }
            String token = subdomain.group(0);
            for (String h : hosts) {
                // This replaces every copy of the first subdomain token found. Each host yields
                // one complete template.
                urls.add(normalized.replace(token, h));
            }
        } else {
            urls.add(normalized);
        }
        return new TemplateResult(urls, tileType, tileSize);
    }

    /** true si la dirección tiene marcadores de tile con nombre o los tres {0}/{1}/{2}. */
    public static boolean hasTemplatePlaceholders(String url) {
        return url != null && (TILE_PLACEHOLDER.matcher(url).find() || hasNumberedPlaceholders(url));
    }

    /** true si el texto contiene {0}, {1} y {2}. */
    public static boolean hasNumberedPlaceholders(String value) {
        return value.contains("{0}") && value.contains("{1}") && value.contains("{2}");
    }


    /** Host en minúsculas de un address, sin usuario ni puerto. */
    public static String hostOf(String url) {
        if (url == null) return "";
        int scheme = url.indexOf("://");
        if (scheme < 0) return "";
        int start = scheme + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        String authority = url.substring(start, end);
        // The last '@' is used, so user info that itself contains '@' is dropped entirely. The
        // port is cut at the first ':'.
        int at = authority.lastIndexOf('@');
        if (at >= 0) authority = authority.substring(at + 1);
        int port = authority.indexOf(':');
        if (port >= 0) authority = authority.substring(0, port);
        return authority.toLowerCase(Locale.ROOT);
    }

    /** Esquema y autoridad de una dirección (esquema://host), sin llaves de plantilla. */
    public static String serverRoot(String url) {
        if (url == null) return "";
        int scheme = url.indexOf("://");
        if (scheme < 0) return "";
        int start = scheme + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        String authority = url.substring(0, end);
        // Template braces are stripped, so "{s}" in the host becomes "s".
        return authority.replace("{", "").replace("}", "");
    }

    public static String urlDecode(String value) {
        try {
            // URLDecoder turns '+' into a space. On failure, such as a bad % escape, the input is
            // returned unchanged.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    /** Entero formado por todos los dígitos del texto; 0 si no hay ninguno. */
    public static int parseLeadingInt(String s) {
        try {
            // All digits are joined, so "1a2" gives 12. Text with no digits, or a number too large
            // for int, gives 0.
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- Tile geometry ----

    /** Quadkey del tile (esquema de Bing Maps). */
    public static String quadKey(int zoom, int x, int y) {
        StringBuilder key = new StringBuilder(zoom);
        // One base-4 digit per zoom level, most significant first: x adds 1 and y adds 2. Example:
        // zoom 3, x=3, y=5 gives "213"; zoom 0 gives "".
        for (int bit = zoom; bit > 0; bit--) {
            int digit = 0;
            int mask = 1 << (bit - 1);
            if ((x & mask) != 0) digit += 1;
            if ((y & mask) != 0) digit += 2;
            key.append(digit);
        }
        return key.toString();
    }

    /** Límites del tile en EPSG:3857: oeste, sur, este, norte. */
    public static double[] tileBoundsMercator(int zoom, int x, int y) {
        // originShift is half the Mercator world width, π × 6378137 ≈ 20037508.34 m. Example: zoom
        // 1, x=1, y=0 gives 0, 0, 20037508.34, 20037508.34, since y grows southward.
        double originShift = 2.0 * Math.PI * 6378137.0 / 2.0;
        double resolution = 2.0 * originShift / (1L << zoom);
        return new double[]{
                -originShift + x * resolution,
                originShift - (y + 1) * resolution,
                -originShift + (x + 1) * resolution,
                originShift - y * resolution
        };
    }

    /** Tile bounds in degrees: west, south, east, north. */
    public static double[] tileBoundsWgs84(int zoom, int x, int y) {
        double tiles = 1L << zoom;
        double west = x * 360.0 / tiles - 180.0;
        double east = (x + 1) * 360.0 / tiles - 180.0;
        double north = tileLatitude(y, tiles);
        double south = tileLatitude(y + 1, tiles);
        return new double[]{west, south, east, north};
    }

    public static double tileLatitude(double row, double tiles) {
        // Row 0 maps to about 85.0511°, row tiles/2 to 0°, and row tiles to about -85.0511°.
        double n = (1.0 - row * 2.0 / tiles) * Math.PI;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static String formatCoordinates(double[] values, int decimals) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.append(',');
            // toPlainString avoids exponent notation such as 2.0E7 in the query. HALF_UP rounding
            // applies at the given scale.
            out.append(BigDecimal.valueOf(values[i]).setScale(decimals, RoundingMode.HALF_UP)
                    .toPlainString());
        }
        return out.toString();
    }

    // ---- Construction of the URL of the tile ----

    /** Appends a query with '?' or '&' without doubling the separator. */
    public static String appendQuery(String url, String query) {
        if (query == null || query.isEmpty()) return url;
        if (url.indexOf('?') < 0) return url + "?" + query;
        // This never doubles a separator. Example: "a?" gives "a?k=v" and "a?x=1" gives
        // "a?x=1&k=v".
        String sep = url.endsWith("?") ? "" : (url.endsWith("&") ? "" : "&");
        return url + sep + query;
    }

    /**
     * Fills one of the layer's templates for a tile: {z}/{x}/{y} (y flipped for TMS, zoom
     * replaced by the layer's per-zoom value if it has one), {quadkey} and
     * {bbox-epsg-3857} / {bbox-epsg-4326} / {bbox-epsg-4326-yx}. The subdomain index picks the template.
     */
    public static String tileUrl(LayerSpec layer, int zoom, int x, int y, int subdomainIndex) {
        List<String> templates = layer.tiles;
        if (templates == null || templates.isEmpty()) return "";
        // floorMod keeps any index, including a negative one, inside the list. Example: index -1
        // with 3 templates picks the last.
        String url = templates.get(Math.floorMod(subdomainIndex, templates.size()));
        if (url == null) return "";


        // Only {y} is flipped for TMS; {quadkey} and the bbox always use the XYZ row. Example: TMS
        // at zoom 2 with y=0 gives row 3.
        int row = "tms".equals(layer.scheme) ? (1 << zoom) - 1 - y : y;
        String zoomValue = String.valueOf(zoom);
        // The per-zoom override changes only the {z} text. The bbox and quadkey still use the real
        // zoom.
        if (layer.tokenMap != null) {
            String override = layer.tokenMap.get(zoom);
            if (override != null) zoomValue = override;
        }
        if (url.contains("{bbox-epsg-3857}"))
            url = url.replace("{bbox-epsg-3857}", formatCoordinates(tileBoundsMercator(zoom, x, y), 2));
        // Lat/lon axis order
        if (url.contains("{bbox-epsg-4326-yx}")) {
            double[] b = tileBoundsWgs84(zoom, x, y);
            // This emits south, west, north, east, the lat/lon axis order used by WMS 1.3 with
            // EPSG:4326.
            url = url.replace("{bbox-epsg-4326-yx}", formatCoordinates(
                    new double[]{b[1], b[0], b[3], b[2]}, 8));
        }
        if (url.contains("{bbox-epsg-4326}"))
            url = url.replace("{bbox-epsg-4326}", formatCoordinates(tileBoundsWgs84(zoom, x, y), 8));
        if (url.contains("{quadkey}"))
            url = url.replace("{quadkey}", quadKey(zoom, x, y));
        url = url.replace("{z}", zoomValue).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(row));

        return url;
    }

    public static String appendAuthQuery(String url, LayerSpec layer, Credentials credentials) {
        if (layer == null || credentials == null) return url;
        // The key goes into the query only for "query" auth with a non-empty parameter name and
        // value. Both name and value are percent-encoded.
        if (!"query".equals(layer.authMode) || layer.authParam == null || layer.authParam.isEmpty()) return url;
        if (credentials.value == null || credentials.value.isEmpty()) return url;
        return appendQuery(url, encodeQueryValue(layer.authParam) + "=" + encodeQueryValue(credentials.value));
    }

    // ---- Reading a layer stored ----

    /** Cache id of a layer: SHA-1 of its first address without the scheme, plus its auth mode. */
    public static String cacheKey(LayerSpec layer) {
        List<String> templates = layer == null ? null : layer.tiles;
        if (templates == null || templates.isEmpty()) return "";
        // The whole first template is lowercased, so addresses that differ only in case share an
        // id. With no templates, or an empty first one, the key is "".
        String base = templates.get(0) == null ? "" : templates.get(0).toLowerCase(Locale.ROOT);
        if (base.isEmpty()) return "";
        String auth = layer.authMode == null ? "none" : layer.authMode;
        // The auth mode and key name keep the same address with different auth apart.
        // The secret itself is not part of the id.
        String authTag = "none".equals(auth) ? "" :
                "|" + auth + ":" + (layer.authParam == null ? "" : layer.authParam.toLowerCase(Locale.ROOT));
        // The scheme is stripped so http and https forms of one address share a cache id. The
        // secret value is left out, so changing a key keeps the cache.
        return sha1Hex(base.replaceFirst("^https?://", "") + authTag);
    }

    public static String sha1Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes)
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // If SHA-1 is unavailable, the input itself is returned as the key.
            return value;
        }
    }

    /**
     * Converts a stored User Link into a layer and its credentials. A WMS link without a
     * tile path gets a GetMap address with an EPSG:3857 bbox.
     */
    public static ParsedLayer parseLayer(JSONObject saved) {
        String rawUrl = saved.optString("url", "");
        String tilePathRaw = saved.optString("tilePath", "");
        String combined = rawUrl + tilePathRaw;
        // A GetMap query is built only for a WMS link with no tile path and no tile markers.
        // Listed WMS parameters are dropped first so the generated ones are not duplicated.
        if (saved.optBoolean("isWms", false) && tilePathRaw.isEmpty() && !hasTemplatePlaceholders(rawUrl)) {
            String version = saved.optString("wmsVersion", "");
            if (version.isEmpty()) version = "1.1.1";
            // From 1.3.0 on the CRS parameter is named CRS, before that SRS. Example: "1.3"
            // compares equal to "1.3.0" and gets CRS.
            String srsKey = compareVersions(version, "1.3.0") >= 0 ? "CRS" : "SRS";
            String keep = keepParams(rawUrl, new String[]{
                    "service", "request", "version", "layers", "styles", "crs", "srs",
                    "bbox", "width", "height", "format", "transparent"});
            combined = appendQuery(keep,
                    "SERVICE=WMS&VERSION=" + version + "&REQUEST=GetMap&LAYERS=" +
                            percentEncode(saved.optString("wmsLayer", "")) +
                            "&STYLES=&" + srsKey + "=EPSG:3857&FORMAT=image/png&TRANSPARENT=TRUE&" +
                            "WIDTH=256&HEIGHT=256&BBOX={bbox-epsg-3857}");
        }

        LayerSpec layer = new LayerSpec();
        String storedId = saved.optString("id", "");
        layer.id = storedId.isEmpty() ? null : storedId;
        String name = saved.optString("name", "").trim();
        layer.name = name.isEmpty() ? "Custom layer" : name;
        layer.maxZoom = Math.max(0, Math.min(24,
                saved.optInt("maxZoom", 19)));
        // A missing "enabled" means enabled; a present one takes its stored boolean.
        boolean enabled = !saved.has("enabled") || saved.optBoolean("enabled", false) == true;
        layer.dmd2Enabled = enabled;
        layer.plannerEnabled = enabled;

        Credentials imported = null;

        // On an invalid address the layer gets an empty URL list. That empty list is what the
        // migration uses to mark it unreadable.
        TemplateResult t = buildTemplate(combined);
        if (!t.isValid()) {
            // Unusable address: the layer keeps no URLs and records why.
            layer.tiles = new ArrayList<>();
            JSONObject anywhere = new JSONObject();
            try {
                anywhere.put("ok", false);
                anywhere.put("note", t.error);
            } catch (Exception ignored) { }
            layer.check = anywhere;
        } else {
            layer.tiles = new ArrayList<>(t.urls);
            layer.scheme = t.tileType;
            layer.tileSize = t.tileSize;
        }

        // Where the layer came from
        String importType = saved.optBoolean("isWms", false)
                ? (combined.toLowerCase(Locale.US).contains("/export") ? "arcgis_mapserver" : "wms")
                : "xyz";
        JSONObject source = new JSONObject();
        try {
            source.put("input", combined);
            source.put("type", importType);
            String wmsLayer = saved.optString("wmsLayer", "");
            if (!wmsLayer.isEmpty()) source.put("layer", wmsLayer);
        } catch (Exception ignored) { }
        layer.source = source;

        // The check is case-insensitive on the combined address.
        if (combined.regionMatches(true, 0, "http://", 0, 7)) layer.needs.add("http_only");

        String paramKey = saved.optString("keyName", "").trim();
        String key = saved.optString("apiKey", "");
        // keyName may hold the whole "name=value" pair.
        java.util.regex.Matcher pk = KEY_PARAM_PATTERN.matcher(paramKey);
        // For a "name=value" keyName the pair is split. A non-empty apiKey field still wins over
        // the value in the pair. Example: "apikey=abc" with no apiKey gives param "apikey" and key
        // "abc".
        if (pk.matches()) {
            paramKey = pk.group(1);
            if (key.isEmpty()) key = pk.group(2);
        }
        String authUser = saved.optString("authUser", "");
        String authPass = saved.optString("authPass", "");
        // Query-key auth takes precedence, and basic auth is used only when both user and password
        // are non-empty. If neither is complete, no credentials are returned.
        if (!paramKey.isEmpty() && !key.isEmpty()) {
            layer.authMode = "query";
            layer.authParam = paramKey;
            layer.needs.add("key");
            imported = Credentials.ofValue(key);
        } else if (!authUser.isEmpty() && !authPass.isEmpty()) {
            layer.authMode = "basic";
            imported = Credentials.ofUserPass(authUser, authPass);
        }

        return new ParsedLayer(layer, imported);
    }

    /** Drops the given parameters (case-insensitive) from the address's query and keeps the rest. */
    public static String keepParams(String url, String[] drop) {
        int q = url.indexOf('?');
        if (q < 0) return url;
        List<String> kept = new ArrayList<>();
        for (String pair : url.substring(q + 1).split("&", -1)) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // Keys are compared after URL-decoding, but kept pairs stay as originally encoded.
            // Empty pairs from "&&" are dropped, and the '?' goes too when nothing is left.
            String key = urlDecode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.ROOT);
            boolean listed = false;
            for (String k : drop)
                if (k.equalsIgnoreCase(key)) { listed = true; break; }
            if (!listed) kept.add(pair);
        }
        String rest = kept.isEmpty() ? "" : "?" + String.join("&", kept);
        return url.substring(0, q) + rest;
    }

    public static String percentEncode(String value) {
        StringBuilder out = new StringBuilder();
        // This encodes each UTF-8 byte. Example: "é" becomes "%C3%A9" and a space becomes "%20",
        // never '+'.
        for (byte raw : value.getBytes(StandardCharsets.UTF_8)) {
            int c = raw & 0xff;
            boolean unreserved = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~';
            if (unreserved) {
                out.append((char) c);
            } else {
                out.append('%').append(String.format(Locale.US, "%02X", c));
            }
        }
        return out.toString();
    }

    // ---- Layer bounds ----

    /**
     * true si el tile corta los límites WGS84 de la capa (oeste, sur, este, norte),
     * o si la capa no tiene límites.
     */
    public static boolean isTileInBounds(LayerSpec layer, int z, int x, int y) {
        double[] bbox = layer.bounds;
        if (bbox == null || bbox.length != 4) return true;
        double[] tile = tileBoundsWgs84(z, x, y);
        // Touching edges count as intersecting. Bounds that are missing or not exactly four values
        // admit every tile.
        boolean intersects = tile[2] >= bbox[0] && tile[0] <= bbox[2]
                && tile[3] >= bbox[1] && tile[1] <= bbox[3];
        return intersects;
    }

    /** A parsed layer and its credentials, if any. */
    public static final class ParsedLayer {
        public final LayerSpec layer;
        public final Credentials credentials;

        public ParsedLayer(LayerSpec layer, Credentials credentials) {
            this.layer = layer;
            this.credentials = credentials;
        }
    }

    /** A "name=value" keyName: parameter name and key. */
    public static final Pattern KEY_PARAM_PATTERN = Pattern.compile("^([A-Za-z0-9_.\\-]{1,64})=(.+)$");

}

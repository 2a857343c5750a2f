/*
 * Turns a pasted or shared string into a ResolvedLocation by trying strategies in rising cost:
 * resolve first runs the network-free parseText chain, then walks the first URL's redirect chain
 * by hand over OkHttp, re-parsing each hop's URL and finally scraping the page body, and lastly
 * falls back to the platform Geocoder. Every parser shares the regex patterns, the
 * findUrlParam/getParam query lookup, decodeUrlComponent and isValidCoordinate, so an unparsable
 * or out-of-range pair is dropped and the next strategy is tried. The lazily built httpClient is
 * shared by all calls. resolve and geocodeAddress block, so callers must run them off the main
 * thread.
 */
package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.utils.CoordinateParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolves a raw intake string (URI, URL, address, or coordinates) into a
 * {@link ResolvedLocation}. Blocking; call from a background thread.
 *
 * <p>resolve() order:
 * <ol>
 *   <li>parseText() — synchronous, no network: geo: URIs, google.navigation
 *       deep links, dmdloc: links, map URLs that already carry coordinates,
 *       grid references, Plus Codes and bare coordinate pairs.</li>
 *   <li>Online — follows the first URL found in the text, up to
 *       MAX_REDIRECTS hops, manually. Every hop has to be on one of
 *       {@link #TRUSTED_HOSTS}; each hop's URL is parsed for coordinates
 *       before it is requested, and the final page's HTML is scraped as a
 *       last step.</li>
 *   <li>Fallback — geocode via the system Geocoder: the whole input when it
 *       holds no URL, otherwise the /maps/place/Name path segment of the last
 *       URL reached.</li>
 * </ol>
 */
public abstract class MapLinkResolver {

    private static final String TAG = "Intake";
    /**
     * Bounds the hop loop in resolve: hops runs from 0 to 5 inclusive, so at most six requests are
     * made, the original URL plus five Location targets.
     */
    private static final int MAX_REDIRECTS = 5;

    /** Hosts the manual redirect chain is allowed to land on (and pass through). */
    public static final String[] TRUSTED_HOSTS = {
            "maps.app.goo.gl", "goo.gl", "g.co",
            "maps.google.com", "www.google.com", "google.com",
            "maps.apple.com",
    };

    /**
     * Immutable result value. Most parsers check latitude and longitude with isValidCoordinate
     * before building one; geocoder, grid and short Plus Code results are taken as returned.
     */
    public static final class ResolvedLocation {
        public final double latitude;
        public final double longitude;
        /**
         * Display label, taken from a URL's place segment, a query label or the caller-supplied
         * geocoding name.
         */
        @Nullable public final String name;
        /**
         * Formatted street address; only the Apple Maps parser and the geocoder fill it.
         */
        @Nullable public final String address;
        /** True when the source asked for turn-by-turn navigation, not just a pin drop. */
        public final boolean navigation;
        /**
         * Short tag naming the branch that produced the value, for example "google:ll" or
         * "geocoder".
         */
        public final String source;

        public ResolvedLocation(double latitude, double longitude, @Nullable String name,
                                @Nullable String address, boolean navigation, String source) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.address = address;
            this.navigation = navigation;
            this.source = source;
        }

        @Override
        public String toString() {
            // Leaves out address.
            return "Resolved{" + latitude + "," + longitude
                    + " name=" + name + " nav=" + navigation + " via=" + source + "}";
        }
    }

    /**
     * Returns null for null input and when every strategy fails. A null context only disables the
     * geocoding fallback, so local parsing and the redirect walk still work without one.
     */
    @Nullable
    public static ResolvedLocation resolve(@Nullable Context context, @Nullable String raw) {
        if (raw == null) return null;

        // Local parsing runs first, so geo:, dmdloc: and coordinate-bearing URLs never cause a
        // network request.
        ResolvedLocation direct = parseText(raw);
        if (direct != null) return direct;

        // Only the first URL in the text is followed; any later URLs are ignored.
        String mapUrl = extractUrl(raw);
        // Both the geocoder query and the result name get the trimmed input, so a typed place name
        // comes back as its own label.
        if (mapUrl == null) {
            // No URL at all — treat the whole input as a free-text address/place.
            return geocodeAddress(context, raw.trim(), raw.trim());
        }

        // current is the hop being examined; after the loop it holds the last URL reached, which
        // the place-name fallback below reads.
        String current = mapUrl;
        for (int hops = 0; hops <= MAX_REDIRECTS; hops++) {
            // Every hop, the first one included, has to be on a trusted map
            // host before it is requested.
            String host = extractHost(current);
            // Breaking instead of returning still lets the place-name fallback run on current,
            // without any request to that host.
            if (!isTrustedHost(host)) {
                Log.w(TAG, "Refusing to follow redirect to host: " + host);
                break;
            }

            // A URL already carrying coordinates never needs to touch the network.
            ResolvedLocation local = parseMapUrl(current);
            // Checked on every hop, so a short link redirecting to a URL with !3d!4d or @lat,lon
            // stops before the page itself is fetched.
            if (local != null) return local;

            try {
                // The request carries a desktop browser User-Agent and the device default locale
                // as Accept-Language.
                Request req = new Request.Builder()
                        .url(current)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36")
                        .header("Accept-Language", Locale.getDefault().toLanguageTag())
                        .get()
                        .build();
                // try-with-resources closes the response on every path out of this block, the
                // continue for a redirect included.
                try (Response resp = getHttpClient().newCall(req).execute()) {
                    int code = resp.code();
                    // 3xx responses reach this code because the client is built with redirects
                    // switched off; the hop is taken here so the next iteration can check its host
                    // first.
                    if (code >= 300 && code < 400) {
                        String next = resp.header("Location");
                        if (next == null || next.isEmpty()) break;
                        current = resolveRedirect(current, next);
                        continue;
                    }
                    // A non-2xx status or a missing body ends the walk and leads to the place-name
                    // fallback.
                    if (!resp.isSuccessful() || resp.body() == null) break;
                    // The client follows no redirects, so this is the URL just requested, in
                    // OkHttp's parsed form.
                    String finalUrl = resp.request().url().toString();
                    // Re-run the URL parse on the post-redirect URL, then an
                    // HTML scrape of the start of the page.
                    ResolvedLocation fromFinalUrl = parseMapUrl(finalUrl);
                    if (fromFinalUrl != null) return fromFinalUrl;
                    // peekBody reads at most 262,144 bytes without consuming the body, so the
                    // scrape sees only that prefix of the page.
                    ResolvedLocation byHtml = scrapeHtml(resp.peekBody(256 * 1024L).string(), finalUrl);
                    // A page with no usable coordinates ends the walk rather than going on to
                    // another hop.
                    if (byHtml == null) break;
                    return byHtml;
                }
            } catch (Exception e) {
                // Any failure, such as a timeout, an I/O error or a Location that Request.Builder
                // rejects, ends the walk and leads to the fallback.
                Log.w(TAG, "resolveOnline failed for " + mapUrl + ": " + e.getMessage());
                break;
            }
        }
        // Last resort: geocode the place name from the last URL reached.
        String placeName = parsePlaceName(current);
        // Also reached when all six hops answer with redirects; the place name serves as both
        // query and label.
        return placeName != null ? geocodeAddress(context, placeName, placeName) : null;
    }

    /** True if the first URL in the text points at a trusted map host. */
    public static boolean containsTrustedMapUrl(@Nullable String text) {
        // Uses the same first-URL rule as resolve, so a trusted link later in the text does not
        // count when another URL comes first.
        if (text == null) return false;
        String url = extractUrl(text);
        if (url == null) return false;
        return isTrustedHost(extractHost(url));
    }

    // -----------------------------------------------------------------------------------------
    // Synchronous, network-free parsing

    @Nullable
    public static ResolvedLocation parseText(@Nullable String text) {
        // With no hints, short Plus Codes are never recovered here.
        return parseTextWithHints(text, null);
    }

    /**
     * Same as {@link #parseText(String)} but accepts optional hints that enable
     * short Plus Code recovery.
     *
     * @param hints two values or null, passed on to short Plus Code recovery.
     */
    @Nullable
    public static ResolvedLocation parseTextWithHints(@Nullable String text, @Nullable double[] hints) {
        // Returns null for null, empty or whitespace-only input.
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return null;
        // The lower-case copy is used only for the scheme prefix checks; each parser gets the
        // original casing.
        String lower = trimmed.toLowerCase(Locale.ROOT);

        // A scheme match returns that parser's result even when it is null. For example
        // "geo:0,0?q=Paris" gives null here, and resolve then geocodes the whole string because it
        // holds no http(s) URL.
        if (lower.startsWith("geo:")) return parseGeoUri(trimmed);
        if (lower.startsWith("google.navigation:")) return parseNavigationUri(trimmed);
        if (lower.startsWith("dmdloc:")) return parseDmdLoc(trimmed);

        // A map URL anywhere in the text.
        String embeddedUrl = extractUrl(trimmed);
        // Only coordinates carried by the URL itself are used here; a URL without them falls
        // through to the text parsers.
        if (embeddedUrl != null) {
            ResolvedLocation fromUrl = parseMapUrl(embeddedUrl);
            if (fromUrl != null) return fromUrl;
        }

        // From here on we're looking at plain text: neutralize embedded URLs
        // before running the text parsers.
        String textOnly = URL_PATTERN.matcher(trimmed).replaceAll(" ").trim();
        // Text made up of nothing but a URL ends here with null, so a bare URL never reaches the
        // coordinate-pair parser.
        if (textOnly.isEmpty()) return null;

        // Plus Code or grid ref (pure local parsing, no network).
        LocationCodeParser.Coordinate gridPlusCode =
                LocationCodeParser.parseLocationText(textOnly);
        // The code parser's own label becomes the name.
        if (gridPlusCode != null) {
            return new ResolvedLocation(gridPlusCode.latitude, gridPlusCode.longitude,
                    gridPlusCode.label, null, false, "grid");
        }

        // Short/relative Plus Code: only recoverable when hints are available.
        String shortPlusCode = LocationCodeParser.findShortPlusCode(textOnly);
        // Needs both a short code in the text and at least two hint values; hints[0] and hints[1]
        // go to recoverShortPlusCode in that order.
        if (shortPlusCode != null && hints != null && hints.length >= 2) {
            LocationCodeParser.Coordinate recovered =
                    LocationCodeParser.recoverShortPlusCode(shortPlusCode, hints[0], hints[1]);
            if (recovered != null) {
                return new ResolvedLocation(recovered.latitude, recovered.longitude,
                        recovered.label, null, false, "plus-code-short");
            }
        }

        // Last resort before giving up on text entirely: an inline
        // coordinate pair found by parseCoordinate().
        double[] pairCoord = CoordinateParser.parseCoordinate(textOnly);
        // The pair from CoordinateParser is still range-checked before it is used.
        if (pairCoord != null && isValidCoordinate(pairCoord[0], pairCoord[1])) {
            return new ResolvedLocation(pairCoord[0], pairCoord[1], null, null, false, "text-coords");
        }
        return null;
    }

    /**
     * geo: URI. Form: geo:lat,lon?q=lat,lon(label)  /  geo:0,0?q=address
     */
    @Nullable
    public static ResolvedLocation parseGeoUri(@NonNull String uri) {
        // Precondition: uri starts with "geo:" in any case, since the prefix is cut by length.
        // Example "geo:48.85,2.35;u=10?q=Louvre": query "q=Louvre", coords "48.85,2.35", result
        // 48.85,2.35 labelled Louvre.
        String body = uri.substring("geo:".length());
        String query = null;
        int q = body.indexOf('?');
        if (q >= 0) {
            query = body.substring(q + 1);
            body = body.substring(0, q);
        }
        // Parameters after ';', such as an uncertainty value, are dropped before the coordinates
        // are split.
        int semi = body.indexOf(';');
        String coords = semi >= 0 ? body.substring(0, semi) : body;

        double lat = Double.NaN, lon = Double.NaN;
        String label = null;

        // Fewer than two comma-separated parts leave lat and lon as NaN, so only the q parameter
        // can still give a point.
        String[] parts = coords.split(",");
        if (parts.length >= 2) {
            lat = toDoubleOrNaN(parts[0]);
            lon = toDoubleOrNaN(parts[1]);
        }

        if (query != null) {
            // getParam matches the key without regard to case and returns the raw value, which is
            // decoded on the next line.
            String qv = getParam(query, "q");
            if (qv != null) {
                String decoded = decodeUrlComponent(qv);
                // Coordinates in q win over those in the path: "geo:0,0?q=1.5,2.5(Cafe)" gives
                // 1.5,2.5 named Cafe.
                Matcher labelled = LABELED_PAIR_PATTERN.matcher(decoded);
                if (labelled.matches()) {
                    double qLat = toDoubleOrNaN(labelled.group(1));
                    double qLon = toDoubleOrNaN(labelled.group(2));
                    if (isValidCoordinate(qLat, qLon)) {
                        return new ResolvedLocation(qLat, qLon,
                                trimToNull(labelled.group(3)), null, false, "geo:q-labelled");
                    }
                }
                Matcher pair = PAIR_PATTERN.matcher(decoded);
                if (pair.matches()) {
                    double qLat = toDoubleOrNaN(pair.group(1));
                    double qLon = toDoubleOrNaN(pair.group(2));
                    if (isValidCoordinate(qLat, qLon)) {
                        return new ResolvedLocation(qLat, qLon, null, null, false, "geo:q-pair");
                    }
                }
                // q text that is not a coordinate pair becomes the label for the path coordinates,
                // if those are usable.
                label = trimToNull(decoded);
            }
        }

        // Range-valid path coordinates are still rejected when both are exactly zero.
        if (isValidCoordinate(lat, lon) && !(lat == 0.0 && lon == 0.0)) {
            return new ResolvedLocation(lat, lon, label, null, false, "geo:coords");
        }
        // e.g. geo:0,0?q=<address> — no usable point, rather than returning 0,0.
        return null;
    }

    /** google.navigation:q=lat,lon */
    @Nullable
    public static ResolvedLocation parseNavigationUri(@NonNull String uri) {
        // The remainder is treated as a query string, for example "q=1.5,2.5&mode=d", and split on
        // '&' by getParam.
        String body = uri.substring("google.navigation:".length());
        String q = getParam(body, "q");
        if (q == null) return null;
        String decoded = decodeUrlComponent(q);
        Matcher pair = PAIR_PATTERN.matcher(decoded);
        // A strict pair is tried first; otherwise CoordinateParser gets the decoded value. Both
        // successful paths set navigation to true.
        if (pair.matches()) {
            double lat = toDoubleOrNaN(pair.group(1));
            double lon = toDoubleOrNaN(pair.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, null, null, true, "google.navigation");
            }
        }
        double[] parsed = CoordinateParser.parseCoordinate(decoded);
        if (parsed != null && isValidCoordinate(parsed[0], parsed[1])) {
            return new ResolvedLocation(parsed[0], parsed[1], null, null, true, "google.navigation:coords");
        }
        return null;
    }

    /** Map URL (or any text) — coordinate/parameter patterns only, no network. */
    @Nullable
    public static ResolvedLocation parseMapUrl(@Nullable String url) {
        // A null or host-less input, such as plain text or a geo: URI, returns null before any
        // branch runs.
        String host = extractHost(url);
        if (host == null) return null;
        String h = host.toLowerCase(Locale.ROOT);

        // Branches are chosen by substring tests on the host; when a branch's parser finds nothing
        // the next one is tried, and the generic lat/lon lookup runs last for every host. Example:
        // a maps.google.com URL with ?lat=1&lon=2 finds nothing in parseGoogleMaps and returns 1,2
        // as "generic:latlon".
        if (h.contains("google.") || h.endsWith("goo.gl") || h.equals("g.co")) {
            ResolvedLocation loc = parseGoogleMaps(url);
            if (loc != null) return loc;
        }
        if (h.contains("apple.com")) {
            ResolvedLocation loc = parseAppleMaps(url);
            if (loc != null) return loc;
        }
        if (h.contains("waze.com")) {
            ResolvedLocation loc = parseWazeMaps(url);
            if (loc != null) return loc;
        }
        if (h.contains("openstreetmap.org") || h.contains("osm.org")) {
            ResolvedLocation loc = parseOsmMaps(url);
            if (loc != null) return loc;
        }
        if (h.contains("bing.com")) {
            ResolvedLocation loc = parseBingMaps(url);
            if (loc != null) return loc;
        }
        if (h.contains("here.com")) {
            ResolvedLocation loc = parseHereMaps(url);
            if (loc != null) return loc;
        }
        if (h.contains("osmand.net")) {
            ResolvedLocation loc = parseLatLonParams(url, "osmand");
            if (loc != null) return loc;
        }
        return parseLatLonParams(url, "generic");
    }

    @Nullable
    public static ResolvedLocation parseGoogleMaps(@NonNull String url) {
        // The /maps/place/Name path segment serves as the label for every
        // return path in this method.
        String placeName = parsePlaceName(url);
        // extractQueryName skips q values that are themselves coordinate pairs, so only a textual
        // q becomes the label.
        if (placeName == null) placeName = extractQueryName(url, "q");

        // 1) !3d<lat>!4d<lon> — the real pin location, inside place-page data=.
        Matcher place = PLACE_3D4D_PATTERN.matcher(url);
        // find() searches the whole URL string, query and fragment included, and only its first
        // match is checked.
        if (place.find()) {
            double lat = toDoubleOrNaN(place.group(1));
            double lon = toDoubleOrNaN(place.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, placeName, null, false, "google:!3d!4d");
            }
        }

        // 2) Direction / query parameters.
        String[] queryParams = {"q", "query", "ll", "center", "daddr", "destination", "mlat"};
        // The first parameter in array order holding a valid pair wins. Example "?q=Cafe&ll=1,2":
        // q matches neither pattern, ll gives 1,2 with source "google:ll" and name Cafe.
        for (String p : queryParams) {
            String v = findUrlParam(url, p);
            if (v == null) continue;
            String decoded = decodeUrlComponent(v);

            // A label inside the value, as in "1,2(Cafe)", takes precedence over the place-segment
            // name.
            Matcher labelled = LABELED_PAIR_PATTERN.matcher(decoded);
            if (labelled.matches()) {
                double lat = toDoubleOrNaN(labelled.group(1));
                double lon = toDoubleOrNaN(labelled.group(2));
                if (isValidCoordinate(lat, lon)) {
                    return new ResolvedLocation(lat, lon,
                            firstNonNull(trimToNull(labelled.group(3)), placeName),
                            null, false, "google:" + p);
                }
            }
            Matcher pair = PAIR_PATTERN.matcher(decoded);
            if (pair.matches()) {
                double lat = toDoubleOrNaN(pair.group(1));
                double lon = toDoubleOrNaN(pair.group(2));
                if (isValidCoordinate(lat, lon)) {
                    return new ResolvedLocation(lat, lon, placeName, null, false, "google:" + p);
                }
            }
        }

        // 3) @lat,lon,zoom in the path.
        Matcher at = AT_COORD_PATTERN.matcher(url);
        // Example "/maps/@40.7,-74.0,15z" gives 40.7,-74.0. The pattern needs a fractional part on
        // both numbers, so "@40,-74" does not match.
        if (at.find()) {
            double lat = toDoubleOrNaN(at.group(1));
            double lon = toDoubleOrNaN(at.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, placeName, null, false, "google:@");
            }
        }
        return null;
    }

    @Nullable
    public static ResolvedLocation parseAppleMaps(@NonNull String url) {
        // URLDecoder already turns '+' into a space, so the replace only affects '+' signs that
        // came from %2B or from a value left undecoded because decoding failed.
        String name = trimToNull(decodeUrlComponent(
                nullToEmpty(findUrlParam(url, "name"))).replace('+', ' '));
        String address = trimToNull(decodeUrlComponent(
                nullToEmpty(findUrlParam(url, "address"))).replace('+', ' '));
        if (name == null) name = extractQueryName(url, "q");
        // The first listed parameter with a valid pair wins; the label falls back to the address,
        // which is also kept in its own field.
        String[] params = {"ll", "sll", "coordinate", "q", "daddr"};
        for (String p : params) {
            String v = findUrlParam(url, p);
            if (v == null) continue;
            // Only plain pairs count here; a "lat,lon(label)" value matches nothing.
            Matcher pair = PAIR_PATTERN.matcher(decodeUrlComponent(v));
            if (pair.matches()) {
                double lat = toDoubleOrNaN(pair.group(1));
                double lon = toDoubleOrNaN(pair.group(2));
                if (isValidCoordinate(lat, lon)) {
                    return new ResolvedLocation(lat, lon, firstNonNull(name, address),
                            address, false, "apple:" + p);
                }
            }
        }
        return null;
    }

    @Nullable
    public static ResolvedLocation parseBingMaps(@NonNull String url) {
        // Example "sp=point.47.6_-122.3_Space%20Needle" gives 47.6,-122.3 named Space Needle; the
        // name group is null when absent, which nullToEmpty absorbs.
        Matcher sp = BING_SP_PATTERN.matcher(url);
        if (sp.find()) {
            double lat = toDoubleOrNaN(sp.group(1));
            double lon = toDoubleOrNaN(sp.group(2));
            if (isValidCoordinate(lat, lon)) {
                String name = sp.groupCount() >= 3
                        ? trimToNull(decodeUrlComponent(nullToEmpty(sp.group(3)).replace('+', ' ')))
                        : null;
                return new ResolvedLocation(lat, lon, name, null, false, "bing:sp");
            }
        }
        // Example "cp=47.6~-122.3" gives 47.6,-122.3 with no name.
        Matcher cp = BING_CP_PATTERN.matcher(url);
        if (cp.find()) {
            double lat = toDoubleOrNaN(cp.group(1));
            double lon = toDoubleOrNaN(cp.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, null, null, false, "bing:cp");
            }
        }
        return null;
    }

    @Nullable
    public static ResolvedLocation parseHereMaps(@NonNull String url) {
        Matcher m = HERE_PATTERN.matcher(url);
        // Example "/l/52.5,13.4,Berlin" gives 52.5,13.4 named Berlin, while "map=52.5,13.4,15"
        // leaves the name null because 15 is numeric.
        if (m.find()) {
            double lat = toDoubleOrNaN(m.group(1));
            double lon = toDoubleOrNaN(m.group(2));
            if (isValidCoordinate(lat, lon)) {
                String q = null;
                if (m.groupCount() >= 3) {
                    q = trimToNull(decodeUrlComponent(nullToEmpty(m.group(3)).replace('+', ' ')));
                    // A purely numeric value in the name slot is not a name — drop it.
                    if (q != null && q.matches("[\\d.]+")) q = null;
                }
                return new ResolvedLocation(lat, lon, q, null, false, "here");
            }
        }
        return null;
    }

    @Nullable
    public static ResolvedLocation parseOsmMaps(@NonNull String url) {
        // Explicit marker parameters take precedence over the map= view position.
        String mlat = findUrlParam(url, "mlat");
        String mlon = findUrlParam(url, "mlon");
        if (mlat != null && mlon != null) {
            double lat = toDoubleOrNaN(mlat);
            double lon = toDoubleOrNaN(mlon);
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, null, null, false, "osm:mlat");
            }
        }
        // Matches the "map=zoom/lat/lon" form, for example "#map=15/51.5/-0.12" giving 51.5,-0.12;
        // both coordinates need a fractional part.
        Matcher m = OSM_MAP_PATTERN.matcher(url);
        if (m.find()) {
            double lat = toDoubleOrNaN(m.group(1));
            double lon = toDoubleOrNaN(m.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, null, null, false, "osm:map");
            }
        }
        return null;
    }

    @Nullable
    public static ResolvedLocation parseWazeMaps(@NonNull String url) {
        String[] params = {"ll", "latlng", "q", "to"};
        for (String p : params) {
            String v = findUrlParam(url, p);
            if (v == null) continue;
            String decoded = decodeUrlComponent(v);
            // Strips an "ll." prefix: to=ll.45.5%2C-73.6 decodes to "ll.45.5,-73.6" and then
            // parses as 45.5,-73.6.
            if (decoded.startsWith("ll.")) decoded = decoded.substring(3);
            Matcher pair = PAIR_PATTERN.matcher(decoded);
            if (pair.matches()) {
                double lat = toDoubleOrNaN(pair.group(1));
                double lon = toDoubleOrNaN(pair.group(2));
                if (isValidCoordinate(lat, lon)) {
                    return new ResolvedLocation(lat, lon, null, null, false, "waze:" + p);
                }
            }
        }
        return null;
    }

    /**
     * Latitude comes from lat, else latitude; longitude from lon, then lng, then longitude. Names
     * match without regard to case, and source gets ":latlon" appended.
     */
    public static ResolvedLocation parseLatLonParams(@NonNull String url, @NonNull String source) {
        String lat = firstNonNull(findUrlParam(url, "lat"), findUrlParam(url, "latitude"));
        String lon = firstNonNull(findUrlParam(url, "lon"),
                firstNonNull(findUrlParam(url, "lng"), findUrlParam(url, "longitude")));
        if (lat == null || lon == null) return null;
        double la = toDoubleOrNaN(lat);
        double lo = toDoubleOrNaN(lon);
        if (!isValidCoordinate(la, lo)) return null;
        return new ResolvedLocation(la, lo, null, null, false, source + ":latlon");
    }

    /** /maps/place/<Name>/... path segment, decoded. */
    @Nullable
    public static String parsePlaceName(@Nullable String url) {
        if (url == null) return null;
        // The marker is looked for anywhere in the string, not only in the path. Example
        // ".../maps/place/Eiffel+Tower/@48.85,2.29,17z" gives "Eiffel Tower".
        int idx = url.indexOf("/maps/place/");
        if (idx < 0) return null;
        int start = idx + "/maps/place/".length();
        int end = url.indexOf('/', start);
        String segment = end < 0 ? url.substring(start) : url.substring(start, end);
        if (segment.isEmpty()) return null;
        // Some URLs put a data=... blob immediately after /maps/place/ instead
        // of a name — reject anything that smells like an encoded blob.
        if (segment.startsWith("data=") || segment.startsWith("@")) return null;
        // '+' becomes a space before decoding, so an encoded %2B still comes out as a literal '+'.
        return trimToNull(decodeUrlComponent(segment.replace('+', ' ')));
    }

    /** Minimal raw-HTML coordinate scrape; only used as a post-redirect fallback. */
    public static ResolvedLocation scrapeHtml(@Nullable String html, @NonNull String finalUrl) {
        // The label always comes from finalUrl's place segment, never from the HTML.
        if (html == null || html.isEmpty()) return null;
        String placeName = parsePlaceName(finalUrl);
        // Only the first match of each pattern is checked; if it is out of range the next pattern
        // is tried rather than later matches.
        Matcher m = PLACE_3D4D_PATTERN.matcher(html);
        if (m.find()) {
            double lat = toDoubleOrNaN(m.group(1));
            double lon = toDoubleOrNaN(m.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, placeName, null, false, "scrape:!3d!4d");
            }
        }
        // Example "[null,null,48.8,2.3]" in the page gives 48.8,2.3.
        m = ARRAY_COORD_PATTERN.matcher(html);
        if (m.find()) {
            double lat = toDoubleOrNaN(m.group(1));
            double lon = toDoubleOrNaN(m.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, placeName, null, false, "scrape:array");
            }
        }
        m = AT_COORD_PATTERN.matcher(html);
        if (m.find()) {
            double lat = toDoubleOrNaN(m.group(1));
            double lon = toDoubleOrNaN(m.group(2));
            if (isValidCoordinate(lat, lon)) {
                return new ResolvedLocation(lat, lon, placeName, null, false, "scrape:@");
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------
    // Geocoding fallback (system Geocoder)

    @Nullable
    public static ResolvedLocation geocodeAddress(@Nullable Context context,
                                                  @Nullable String query,
                                                  @Nullable String name) {
        // Null context, null query or a blank query returns null without touching the Geocoder.
        if (context == null || query == null || query.trim().isEmpty()) return null;
        if (!Geocoder.isPresent()) {
            Log.w(TAG, "No geocoder on this device — cannot resolve address");
            return null;
        }
        // Results are requested in the device default locale.
        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // From API 33 the listener-based lookup is used and the calling thread waits on the
            // latch, keeping this method blocking on every API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The first result crosses from the listener's thread to this one through the
                // AtomicReference.
                final AtomicReference<Address> result = new AtomicReference<>();
                final CountDownLatch latch = new CountDownLatch(1);
                geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        if (addresses != null && !addresses.isEmpty()) {
                            result.set(addresses.get(0));
                        }
                        // The latch is released for empty results too, and onError releases it as
                        // well, so the wait does not run to the timeout on a known failure.
                        latch.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.w(TAG, "Geocoder error: " + errorMessage);
                        latch.countDown();
                    }
                });
                // After 10 seconds null is returned; a listener call arriving later only fills the
                // reference, which is no longer read.
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Geocoder timed out for: " + query);
                    return null;
                }
                Address a = result.get();
                // No match returns null, not a zero coordinate.
                if (a == null) return null;
                return new ResolvedLocation(a.getLatitude(), a.getLongitude(), name,
                        formatAddress(a), false, "geocoder");
            }
            // Pre-API-33: synchronous/blocking, but we're already off the main
            // thread by contract (see class doc), so this is acceptable.
            @SuppressWarnings("deprecation")
            List<Address> list = geocoder.getFromLocationName(query, 1);
            // Only the first candidate is used, since one result is requested.
            if (list == null || list.isEmpty()) return null;
            Address a = list.get(0);
            return new ResolvedLocation(a.getLatitude(), a.getLongitude(), name,
                    formatAddress(a), false, "geocoder");
        } catch (Exception e) {
            // Every failure here, an I/O error, a rejected argument or an interrupted wait,
            // becomes null.
            Log.w(TAG, "geocodeAddress failed for '" + query + "': " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static String formatAddress(@NonNull Address a) {
        if (a.getMaxAddressLineIndex() >= 0) {
            return a.getAddressLine(0);
        }
        // Built from street and locality: "Main St" and "Springfield" give "Main St, Springfield",
        // locality alone gives "Springfield", neither gives null.
        StringBuilder sb = new StringBuilder();
        if (a.getThoroughfare() != null) sb.append(a.getThoroughfare());
        if (a.getLocality() != null) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(a.getLocality());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // -----------------------------------------------------------------------------------------
    // Pattern library

    public static final Pattern URL_PATTERN = Pattern.compile(
            "https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);

    /** !3d<lat>!4d<lon> — real pin coordinates inside a place-page data= blob. */
    public static final Pattern PLACE_3D4D_PATTERN =
            Pattern.compile("!3d(-?\\d{1,3}(?:\\.\\d+)?)!4d(-?\\d{1,3}(?:\\.\\d+)?)");

    /** @lat,lon,zoom in the path (e.g. /maps/@lat,lon,15z). */
    public static final Pattern AT_COORD_PATTERN =
            Pattern.compile("[/@](-?\\d{1,3}\\.\\d+),(-?\\d{1,3}\\.\\d+)(?:,[\\d.]+[zmayht])?");

    /** [null,null,lat,lon] — coordinate array in an HTML scrape. */
    public static final Pattern ARRAY_COORD_PATTERN = Pattern.compile(
            "\\[null,null,(-?\\d{1,3}\\.\\d+),(-?\\d{1,3}\\.\\d+)\\]");

    /**
     * Captures the two numbers after the zoom in "map=zoom/lat/lon"; both need a fractional part.
     */
    public static final Pattern OSM_MAP_PATTERN = Pattern.compile(
            "map=\\d+(?:\\.\\d+)?/(-?\\d{1,3}\\.\\d+)/(-?\\d{1,3}\\.\\d+)");

    /**
     * Captures "cp=lat~lon"; fractional parts are optional.
     */
    public static final Pattern BING_CP_PATTERN =
            Pattern.compile("cp=(-?\\d{1,3}(?:\\.\\d+)?)~(-?\\d{1,3}(?:\\.\\d+)?)");

    /**
     * Captures "sp=point.lat_lon" with an optional third group holding everything up to the next
     * '&'.
     */
    public static final Pattern BING_SP_PATTERN = Pattern.compile(
            "sp=point\\.(-?\\d{1,3}(?:\\.\\d+)?)_(-?\\d{1,3}(?:\\.\\d+)?)(?:_([^&]*))?");

    /**
     * Captures a pair after "/l/" or "map=", plus an optional third field ending at ',', '&', '/'
     * or '?'.
     */
    public static final Pattern HERE_PATTERN = Pattern.compile(
            "(?:/l/|map=)(-?\\d{1,3}\\.\\d+),(-?\\d{1,3}\\.\\d+)(?:,([^,&/?]*))?");

    /**
     * Anchored to the whole string with up to three integer digits per number, so "1,2" and " 1.5
     * , 2.5 " match but "1234,5" and "1,2,3" do not.
     */
    public static final Pattern PAIR_PATTERN = Pattern.compile(
            "^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");

    /** "lat,lon(label)". */
    public static final Pattern LABELED_PAIR_PATTERN = Pattern.compile(
            "^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*\\((.*)\\)\\s*$");

    // -----------------------------------------------------------------------------------------
    // Network / string utilities

    public static volatile OkHttpClient httpClient;

    /**
     * Double-checked lazy creation: the volatile field lets later calls skip the lock, and the
     * second read inside the lock stops two threads from each building a client. A client assigned
     * to httpClient before the first call is used as is.
     */
    public static OkHttpClient getHttpClient() {
        // Reading the volatile field once into a local avoids a second read seeing a different
        // value.
        OkHttpClient local = httpClient;
        if (local == null) {
            synchronized (MapLinkResolver.class) {
                local = httpClient;
                // Authenticator.NONE returns a 401 unchanged instead of retrying with credentials.
                // Connect and read time out after 8 seconds each, and a whole call after 20.
                if (local == null) {
                    // Redirects are not followed by the client; resolve() follows them manually.
                    local = HttpClientHolder.newClientBuilder()
                            .authenticator(Authenticator.NONE)
                            .followRedirects(false)
                            .followSslRedirects(false)
                            .connectTimeout(8, TimeUnit.SECONDS)
                            .readTimeout(8, TimeUnit.SECONDS)
                            .callTimeout(20, TimeUnit.SECONDS)
                            .build();
                    // Published only after build() completes, so other threads never see a partly
                    // configured client.
                    httpClient = local;
                }
            }
        }
        return local;
    }

    /**
     * Bounds are inclusive, so 90 and -180 pass; infinities fail the range checks.
     */
    public static boolean isValidCoordinate(double lat, double lon) {
        return !Double.isNaN(lat) && !Double.isNaN(lon)
                && lat >= -90.0 && lat <= 90.0
                && lon >= -180.0 && lon <= 180.0;
    }

    /**
     * Double.parseDouble also accepts forms such as "1e2" or "NaN"; a NaN result is later rejected
     * by isValidCoordinate.
     */
    public static double toDoubleOrNaN(@Nullable String s) {
        if (s == null) return Double.NaN;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    @Nullable
    public static String extractUrl(@Nullable String s) {
        if (s == null) return null;
        Matcher m = URL_PATTERN.matcher(s);
        if (!m.find()) return null;
        String url = m.group();
        // Strip common trailing punctuation from surrounding prose.
        while (!url.isEmpty() && ".,;:!?)]".indexOf(url.charAt(url.length() - 1)) >= 0) {
            url = url.substring(0, url.length() - 1);
        }
        return url.isEmpty() ? null : url;
    }

    @Nullable
    public static String extractHost(@Nullable String url) {
        if (url == null) return null;
        try {
            // Uri.parse yields a null host for strings without an authority part, such as geo:
            // URIs, which makes callers treat them as non-URLs.
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /** True if host is exactly a trusted map domain, or a subdomain of one. */
    public static boolean isTrustedHost(@Nullable String host) {
        if (host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // Reject bare IP-address hosts outright.
        if (h.matches("^[0-9.]+$") || h.contains(":")) return false;
        for (String trusted : TRUSTED_HOSTS) {
            // The suffix test includes the dot, so "x.google.com" passes while "notgoogle.com"
            // does not.
            if (h.equals(trusted) || h.endsWith("." + trusted)) return true;
        }
        return false;
    }

    @NonNull
    public static String resolveRedirect(@NonNull String base, @NonNull String location) {
        try {
            // java.net.URL resolves relative and scheme-relative Location values against the
            // current hop; if that throws, the raw Location is returned and its host is checked on
            // the next iteration.
            return new URL(new URL(base), location).toString();
        } catch (Exception e) {
            return location;
        }
    }

    @Nullable
    public static String findUrlParam(@NonNull String url, @NonNull String key) {
        // The query string before '#' is searched first, then the fragment, so "?z=1#lat=5" still
        // finds lat. The value is returned undecoded.
        int hash = url.indexOf('#');
        String mainPart = hash >= 0 ? url.substring(0, hash) : url;
        String fragment = hash >= 0 ? url.substring(hash + 1) : null;

        int q = mainPart.indexOf('?');
        if (q >= 0) {
            String v = getParam(mainPart.substring(q + 1), key);
            if (v != null) return v;
        }
        if (fragment != null) {
            return getParam(fragment, key);
        }
        return null;
    }

    @Nullable
    public static String getParam(@Nullable String query, @NonNull String key) {
        if (query == null || query.isEmpty()) return null;
        // The first part whose name matches wins. Parts without '=' or with an empty name are
        // skipped, and a present but empty value comes back as "".
        String[] parts = query.split("&");
        for (String part : parts) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String name = part.substring(0, eq);
            if (name.equalsIgnoreCase(key)) {
                return part.substring(eq + 1);
            }
        }
        return null;
    }

    @Nullable
    public static String extractQueryName(@NonNull String url, @NonNull String key) {
        String v = findUrlParam(url, key);
        if (v == null) return null;
        String decoded = decodeUrlComponent(v).replace('+', ' ');
        // Values that are coordinate pairs, labelled or not, are not names and return null.
        if (PAIR_PATTERN.matcher(decoded).matches()) return null;
        if (LABELED_PAIR_PATTERN.matcher(decoded).matches()) return null;
        return trimToNull(decoded);
    }

    @NonNull
    public static String decodeUrlComponent(@Nullable String s) {
        // null becomes ""; input with malformed percent escapes comes back unchanged instead of
        // throwing.
        if (s == null) return "";
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    @Nullable
    public static String trimToNull(@Nullable String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    @NonNull
    public static String nullToEmpty(@Nullable String s) {
        return s == null ? "" : s;
    }

    @Nullable
    public static String firstNonNull(@Nullable String a, @Nullable String b) {
        // Returns b even when b is null.
        return a != null ? a : b;
    }

    public static ResolvedLocation parseDmdLoc(@NonNull String input) {
        String body = input.substring("dmdloc:".length());
        if (body.startsWith("//")) {
            body = body.substring(2);
        }

        String[] parts = body.replace(';', ',').split(",");
        // Parts past the second are ignored; fewer than two parts return null.
        if (parts.length < 2) {
            return null;
        }

        double latitude = toDoubleOrNaN(parts[0]);
        double longitude = toDoubleOrNaN(parts[1]);
        if (!isValidCoordinate(latitude, longitude)) {
            return null;
        }

        return new ResolvedLocation(latitude, longitude, null, null, false, "dmdloc");
    }
}

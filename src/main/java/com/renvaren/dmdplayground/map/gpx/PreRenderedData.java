package com.renvaren.dmdplayground.map.gpx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asset pré-calculé associé à une trace GPX.
 *
 * Tous les champs autres que version/hash sont optionnels.
 * L'asset peut être partiel (ex: seulement calculatedPoints).
 */
public class PreRenderedData {

    // ---- Identifiants ----
    private int version = 1;
    /**
     * Empty means the block has no geometry hash. isGeometryBlock and isValidFor then return
     * false.
     */
    private String hash = "";           // Hash SHA-256 des points et du profil au moment de la génération
    private String profile = "";        // Nom du profil de calcul (ex: "road-fun-medium")

    // ---- Données calculées ----

    /** Points de la route calculée */
    private List<GpxPoint> calculatedPoints;

    /** Instructions de navigation */
    private List<InstructionPoint> instructions;

    /** Segments de surface (asphalt, gravel, etc.) */
    private List<SurfaceSegment> surface;

    /** Segments de timing (vitesse estimée, temps par portion) */
    private List<TimingSegment> timing;

    /** Warning events along the route */
    private List<Warning> warnings;

    /** Safety POIs along the route. */
    private List<Regulation> regulations;

    /** True when the route data was precomputed. */
    private boolean routeDataBaked;

    /** Fingerprint of the line the regulations were measured on. */
    private transient String regulationsLineFingerprint;

    /** Statistiques agrégées (distance, D+, D-, altitude, durée estimée) */
    private Stats stats;

    // ---- Champs transient (non sérialisés) ----

    /** Fingerprint de la ligne pour laquelle la surface a été calculée (cache) */
    private transient String surfaceFingerprint;
    /**
     * Memo for fitsTrackPoints. It is transient, so it is empty again after deserialization.
     */
    private transient List<GpxPoint> fitCheckedPoints;
    private transient boolean fitCheckedResult;

    // =========================================================================
    // STRUCTURES DE DONNÉES
    // =========================================================================

    public static class Stats {
        public double dist;   // Distance totale
        public double gain;   // D+ total
        public double loss;   // D- total
        public double eleMin; // Altitude min
        public double eleMax; // Altitude max
        public double time;   // Estimation temps de parcours
        /**
         * Set through the constructor only. Nothing in this class derives it from the surface
         * segments.
         */
        public int paved;
        public double maxSlope; // Pente maximale
        public double minSlope; // Pente minimale

        public Stats() {}
        public Stats(double dist, double gain, double loss, double eleMin, double eleMax, double time, int paved, double maxSlope, double minSlope) {
            this.dist = dist; this.gain = gain; this.loss = loss;
            this.eleMin = eleMin; this.eleMax = eleMax; this.time = time; this.paved = paved;
            this.maxSlope = maxSlope; this.minSlope = minSlope;
        }
    }

    // =========================================================================
    // GETTERS / SETTERS
    // =========================================================================

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }

    public String getProfile() { return profile; }
    public void setProfile(String profile) { this.profile = profile; }

    public List<GpxPoint> getCalculatedPoints() { return calculatedPoints; }
    public void setCalculatedPoints(List<GpxPoint> calculatedPoints) { this.calculatedPoints = calculatedPoints; }
    /**
     * A line needs at least 2 points. A single point counts as having no calculated route.
     */
    public boolean hasCalculatedPoints() { return calculatedPoints != null && calculatedPoints.size() >= 2; }

    /** Blocks carrying a hash must be matched to their points/profile before reuse. */
    public boolean isGeometryBlock() { return hash != null && !hash.isEmpty(); }

    public List<InstructionPoint> getInstructions() { return instructions; }
    public boolean hasInstructions() { return instructions != null && !instructions.isEmpty(); }
    public void setInstructions(List<InstructionPoint> instructions) { this.instructions = instructions; }

    public List<SurfaceSegment> getSurface() { return surface; }
    public void setSurface(List<SurfaceSegment> surface) { this.surface = surface; }

    public List<TimingSegment> getTiming() { return timing; }
    public void setTiming(List<TimingSegment> timing) { this.timing = timing; }

    public List<Warning> getWarnings() { return warnings; }
    public void setWarnings(List<Warning> warnings) { this.warnings = warnings; }

    public List<Regulation> getRegulations() { return regulations; }
    public void setRegulations(List<Regulation> regulations) { this.regulations = regulations; }
    public boolean hasRegulations() { return regulations != null && !regulations.isEmpty(); }

    /** Records the line the current regulations were measured on. */
    public void setRegulationsMeasuredOn(List<GpxPoint> points) {
        regulationsLineFingerprint = SurfaceCacheStore.lineFingerprint(points);
    }

    /**
     * True if the regulations were measured on this line: by their own fingerprint when set,
     * otherwise by this block's calculated points.
     */
    public boolean regulationsFitLine(List<GpxPoint> points) {
        if (regulations == null || points == null || points.size() < 2) {
            return false;
        }
        // Once set, the regulations' own fingerprint takes precedence over the calculated points.
        // Because it is transient, deserialized data falls back to the calculated points.
        if (regulationsLineFingerprint != null) {
            return regulationsLineFingerprint.equals(SurfaceCacheStore.lineFingerprint(points));
        }
        if (hasCalculatedPoints()) {
            // Checking for the same list instance first skips fingerprinting both lines.
            return calculatedPoints == points || SurfaceCacheStore.lineFingerprint(calculatedPoints)
                    .equals(SurfaceCacheStore.lineFingerprint(points));
        }
        return false;
    }

    /**
     * Like regulationsFitLine(), but when the block has neither a regulation fingerprint nor
     * calculated points, the regulations are accepted if the block's hash matches the track points.
     */
    public boolean regulationsFitTrack(List<GpxPoint> points) {
        if (regulations == null) return false;
        // The hash fallback is used only when the block has neither a regulation fingerprint nor
        // calculated points.
        if (regulationsLineFingerprint != null || hasCalculatedPoints()) {
            return regulationsFitLine(points);
        }
        return fitsTrackPoints(points);
    }

    /**
     * Shallow copy with a new regulation list measured on the given line. Other data is shared
     * with this instance.
     */
    public PreRenderedData withRegulations(List<Regulation> regs, List<GpxPoint> measuredOn) {
        // The fit-check memo is not copied, so the copy hashes again on its first fitsTrackPoints
        // call.
        PreRenderedData out = new PreRenderedData();
        out.version = version;
        out.hash = hash;
        out.profile = profile;
        out.calculatedPoints = calculatedPoints;
        out.instructions = instructions;
        out.surface = surface;
        out.timing = timing;
        out.warnings = warnings;
        out.stats = stats;
        out.surfaceFingerprint = surfaceFingerprint;
        // A null list becomes an empty list, so hasRegulations is false but regulationsFitLine can
        // still return true.
        out.regulations = regs != null ? regs : new ArrayList<Regulation>();
        out.regulationsLineFingerprint = SurfaceCacheStore.lineFingerprint(measuredOn);
        out.routeDataBaked = routeDataBaked;
        return out;
    }

    /** True if the given data already holds regulations measured on this line. */
    public static boolean ownsCameras(PreRenderedData pre, List<GpxPoint> measuredOn) {
        return pre != null && pre.regulationsFitLine(measuredOn);
    }

    /**
     * Attaches freshly scanned cameras only when the scan ran on the current route. Returns null
     * if the data already owns regulations for this route or if the scanned line differs.
     */
    public static PreRenderedData withScannedCameras(PreRenderedData base, List<Regulation> cameras,
            List<GpxPoint> scannedOn, List<GpxPoint> currentRoute) {
        // Checked first so that regulations already measured on this route are never replaced by a
        // new scan.
        if (ownsCameras(base, currentRoute)) return null;
        // A scan done on another line, or a route with fewer than 2 points, is discarded.
        if (scannedOn == null || currentRoute == null || currentRoute.size() < 2
                || !SurfaceCacheStore.lineFingerprint(scannedOn).equals(
                        SurfaceCacheStore.lineFingerprint(currentRoute))) return null;
        if (base != null) return base.withRegulations(cameras, scannedOn);
        // Without base data, the result carries only the regulations and their fingerprint. Its
        // hash stays "", so it is not a geometry block.
        PreRenderedData out = new PreRenderedData();
        out.setRegulations(cameras != null ? cameras : new ArrayList<Regulation>());
        out.setRegulationsMeasuredOn(scannedOn);
        return out;
    }

    /**
     * Shallow copy with a new surface list. The surface fingerprint is not carried over.
     */
    public PreRenderedData withSurface(List<SurfaceSegment> segments) {
        // The surface fingerprint is left null, so surfaceFitsLine then falls back to the
        // calculated points. The regulation fingerprint and the fit memo are kept.
        PreRenderedData out = new PreRenderedData();
        out.version = version;
        out.hash = hash;
        out.profile = profile;
        out.calculatedPoints = calculatedPoints;
        out.instructions = instructions;
        out.surface = segments;
        out.timing = timing;
        out.warnings = warnings;
        out.regulations = regulations;
        out.regulationsLineFingerprint = regulationsLineFingerprint;
        out.stats = stats;
        out.fitCheckedPoints = fitCheckedPoints;
        out.fitCheckedResult = fitCheckedResult;
        out.routeDataBaked = routeDataBaked;
        return out;
    }

    public void setSurfaceFingerprint(String surfaceFingerprint) { this.surfaceFingerprint = surfaceFingerprint; }

    public String getSurfaceFingerprint() { return surfaceFingerprint; }

    /**
     * True if the surface was computed for this line: by its fingerprint when set,
     * otherwise by this block's calculated points.
     */
    public boolean surfaceFitsLine(List<GpxPoint> points) {
        // An empty surface list never fits any line.
        if (surface == null || surface.isEmpty() || points == null || points.size() < 2) return false;
        final String line = SurfaceCacheStore.lineFingerprint(points);
        // A set fingerprint takes precedence. It is never compared with the calculated points.
        if (surfaceFingerprint != null) return surfaceFingerprint.equals(line);
        if (hasCalculatedPoints()) return SurfaceCacheStore.lineFingerprint(calculatedPoints).equals(line);
        return false;
    }

    public boolean isRouteDataBaked() { return routeDataBaked; }

    public void setRouteDataBaked(boolean routeDataBaked) { this.routeDataBaked = routeDataBaked; }

    public boolean ownLineIs(List<GpxPoint> points) {
        if (!hasCalculatedPoints() || points == null || points.size() < 2) return false;
        if (calculatedPoints == points) return true;
        final String baked = SurfaceCacheStore.lineFingerprint(calculatedPoints);
        return baked.equals(SurfaceCacheStore.lineFingerprint(points));
    }

    /**
     * Regulations without their own fingerprint are valid only when this block's own geometry
     * is the given line.
     */
    public boolean bakedRegulationsFitLine(List<GpxPoint> points) {
        // Regulations with their own fingerprint are excluded here. They are matched by
        // regulationsFitLine instead.
        return hasRegulations() && regulationsLineFingerprint == null && ownLineIs(points);
    }

    public Stats getStats() { return stats; }
    public void setStats(Stats stats) { this.stats = stats; }

    // =========================================================================
    // UTILITAIRES
    // =========================================================================

    /**
     * Calcule le hash SHA-256 d'une liste de GpxPoints et du profil.
     * Renvoie "sha256:" suivi des 16 premiers caractères hex.
     */
    public static String computeHash(List<GpxPoint> points, String profile) {
        return hashOf(points, profile, false);
    }

    /** Ancien format de hash (coordonnées formatées avec String.format). */
    static String computeLegacyHash(List<GpxPoint> points, String profile) {
        return hashOf(points, profile, true);
    }

    /** Accepte l'ancien et le nouveau format. */
    public static boolean hashMatches(String expected, List<GpxPoint> points, String profile) {
        // Both formats are tried so that assets written with either format stay valid.
        if (expected == null || expected.isEmpty()) return false;
        return expected.equals(computeHash(points, profile))
                || expected.equals(computeLegacyHash(points, profile));
    }

    private static String hashOf(List<GpxPoint> points, String profile, boolean legacy) {
        // An empty hash is never accepted by hashMatches, so a null or empty point list never
        // matches any stored asset.
        if (points == null || points.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) sb.append(';');
            GpxPoint p = points.get(i);
            // The legacy branch keeps the String.format text so that hashes stored in that format
            // can still be matched. Both branches separate lat and lon with ',' and points with
            // ';'.
            if (legacy) sb.append(String.format(Locale.US, "%.6f,%.6f", p.getLat(), p.getLon()));
            else sb.append(fmt6(p.getLat())).append(',').append(fmt6(p.getLon()));
        }
        // The profile is part of the digest, so the same points under another profile give another
        // hash. A null profile hashes the same as "".
        sb.append(";profile=").append(profile != null ? profile : "");
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            // Only the first 16 hex characters are kept, which is 64 bits of the digest, behind
            // the "sha256:" prefix.
            return "sha256:" + hex.substring(0, 16);
        } catch (Exception e) {
            // On any digest failure the result is "", which hashMatches treats as no match.
            return "";
        }
    }

    /** Exact 6-decimal value, independent of locale. */
    static String fmt6(double v) {
        // NaN and infinities cannot become a BigDecimal, so they use the formatter text instead.
        if (Double.isNaN(v) || Double.isInfinite(v)) return String.format(Locale.US, "%.6f", v);
        // new BigDecimal(v) takes the exact binary value of the double, so rounding to 6 decimals
        // never depends on locale or on an intermediate decimal string.
        BigDecimal bd = new BigDecimal(v).setScale(6, RoundingMode.HALF_UP);
        String s = bd.toPlainString();
        // Rounding a tiny negative value to scale 6 drops the sign (for example -0.0000004 gives
        // "0.000000"), so it is put back to give "-0.000000". A negative zero input is not below 0
        // and stays unsigned.
        if (v < 0 && !s.startsWith("-")) s = "-" + s;
        return s;
    }

    /**
     * Vérifie si l'asset est valide pour les points actuels :
     * famille de profil compatible et hash correspondant.
     */
    public boolean isValidFor(List<GpxPoint> currentPoints, String currentProfile) {
        if (hash == null || hash.isEmpty()) return false;
        // Compare profile families rather than exact strings, but refuse clearly different families.
        final String requestedFamily = baseProfileFamily(currentProfile);
        final String assetFamily = baseProfileFamily(profile);
        // For example, "road-fun-medium" and "road-fun-hard" share the family "road-fun" and pass
        // this check.
        if (requestedFamily != null && assetFamily != null && !requestedFamily.equals(assetFamily)) return false;
        // The hash is rebuilt with the asset's own profile, not the requested one, because that is
        // the profile it was generated with.
        return hashMatches(hash, currentPoints, profile);
    }

    public static String baseProfileFamily(String p) {
        if (p == null || p.isEmpty()) return null;
        if (p.startsWith("road-fast")) return "road-fast";
        if (p.startsWith("road-fun")) return "road-fun";
        // Tests run in order, so an offroad name containing both "easy" and "hard" maps to
        // offroad-easy. An offroad name containing neither maps to offroad-medium.
        if (p.startsWith("offroad")) {
            if (p.contains("easy")) return "offroad-easy";
            if (p.contains("hard")) return "offroad-hard";
            return "offroad-medium";
        }
        if (p.startsWith("adventure")) return "adventure";
        if (p.startsWith("gpx-match-any") || p.startsWith("match-any")) return "match-any";
        return null;
    }

    public boolean fitsTrackPoints(List<GpxPoint> points) {
        if (!isGeometryBlock() || points == null) return false;
        // The cache is keyed on the list instance, not its contents, so the same list object
        // returns the earlier result without rehashing.
        if (fitCheckedPoints == points) return fitCheckedResult;
        boolean ok = hashMatches(hash, points, profile);
        fitCheckedPoints = points;
        fitCheckedResult = ok;
        return ok;
    }

    void markFitsTrackPoints(List<GpxPoint> points) {
        // Records a positive fit for this list instance without computing any hash.
        fitCheckedPoints = points;
        fitCheckedResult = true;
    }

    // =========================================================================
    // STRUCTURES DE PRÉ-CALCUL
    // =========================================================================

    /** Segment de surface (routable) */
    public static class SurfaceSegment {
        public int startIdx;         // Index de début
        public int endIdx;           // Index de fin
        public String surface;       // "asphalt", "gravel", "ground", etc. (OSM surface tag)
        public String highway;       // "motorway", "residential", etc.
        public String tracktype;    // OSM tracktype, null si absent
        public String smoothness;   // OSM smoothness, null si absent
        public boolean isPaved;      // true = revêtu (toujours true si unknown)
        public boolean unknown;      // true = aucune donnée disponible

        public SurfaceSegment(int startIdx, int endIdx, String surface, String highway,
                             boolean isPaved) {
            this(startIdx, endIdx, surface, highway, null, null, isPaved, false);
        }

        public SurfaceSegment(int startIdx, int endIdx, String surface, String highway,
                             String tracktype, String smoothness, boolean isPaved, boolean unknown) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.surface = surface;
            this.highway = highway;
            this.tracktype = tracktype;
            this.smoothness = smoothness;
            // A segment with unknown data is always stored as paved, whatever isPaved says.
            this.isPaved = unknown || isPaved;
            this.unknown = unknown;
        }
    }

    /** Segment de timing/vitesse */
    public static class TimingSegment {
        public int startIdx;         // Index de début
        public int endIdx;           // Index de fin
        public double timeSec;       // Temps estimé pour ce segment (secondes)
        public double speedKmh;      // Vitesse moyenne estimée (km/h)

        public TimingSegment(int startIdx, int endIdx, double timeSec, double speedKmh) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.timeSec = timeSec;
            this.speedKmh = speedKmh;
        }
    }

    /** Safety POI along the route. */
    public static class Regulation {
        public static final String TYPE_CAMERA = "CAMERA";
        public static final String TYPE_GIVE_WAY = "GIVE_WAY";
        public static final String TYPE_STOP = "STOP";
        /** Speed sign; val is its posted limit. */
        public static final String TYPE_MAXSPEED = "MAXSPEED";
        public String type;
        public double lat, lon;
    public double dist; // distance cumulée depuis le début de la track
        public int val; // posted limit for TYPE_MAXSPEED

        public Regulation(String type, double lat, double lon, double dist, int val) {
            this.type = type; this.lat = lat; this.lon = lon; this.dist = dist; this.val = val;
        }
    }

    /** Événement de warning */
    public static class Warning {
        public String type;          // Type d'événement
        public double lat;
        public double lon;
        public double dist;          // Distance depuis le début de la track
        public double val;           // Valeur associée
        public double len;           // Longueur de la zone

        public Warning(String type, double lat, double lon, double dist, double val, double len) {
            this.type = type;
            this.lat = lat;
            this.lon = lon;
            this.dist = dist;
            this.val = val;
            this.len = len;
        }
    }
}

package com.renvaren.dmdplayground.osm;

/**
 * A fix recorded on a ride: a map edit or a note, with what was seen, where, and how far its
 * upload has got.
 */
public final class ImproveFix {

    public static final String SOURCE_RIDE = "ride";
    public static final String SOURCE_ROAD = "road";
    public static final String SOURCE_SIM = "sim";

    public static final String STATUS_HELD = "held";
    public static final String STATUS_SAVED = "saved";
    public static final String STATUS_SENT = "sent";
    public static final String STATUS_RECORDING = "recording";
    public static final String STATUS_DROPPED = "dropped";
    public static final String STATUS_ALREADY = "already";
    public static final String STATUS_UNDONE = "undone";

    public long id;
    public String key;
    public String value;
    /**
     * A new fix starts as saved and so counts as pending.
     */
    public String status = STATUS_SAVED;
    public long noteId;
    public boolean replyClosed;
    public String replyUser;
    public String replyText;
    public long replyMs;
    public long repliesCheckedMs;
    public long createdMs;

    public double lat;
    public double lon;
    /** Metres, or NaN when unknown. */
    public double accuracyM = Double.NaN;
    /**
     * NaN when unknown, like accuracyM.
     */
    public double bearingDeg = Double.NaN;
    public double speedKmh = Double.NaN;

    public String source = SOURCE_RIDE;
    public String wayName;
    public String wayHighway;
    public String mapName;
    public String mapRef;

    // ---- What the map said ------------------------------------------------------------------

    public String mapHighway;
    public String mapTracktype;
    public String mapSurface;
    public String mapSmoothness;
    /** The value being corrected. */
    public String osmValueBefore;
    public String pointHow;
    public boolean asNote;

    public boolean onlyRidden;
    public boolean suggested;
    public String reason;
    public String message;

    public double wayLengthM = Double.NaN;

    // ---- Way identity, and a span within it ---------------------------------------------------

    public long wayId;
    public int wayVersion;

    /** NaN when unknown. */
    public double coveredM = Double.NaN;
    public double lengthM = Double.NaN;

    public double endLat = Double.NaN;
    public double endLon = Double.NaN;

    /** NaN on either end means there is no span. */
    public double spanFromLat = Double.NaN;
    public double spanFromLon = Double.NaN;
    public double spanToLat = Double.NaN;
    public double spanToLon = Double.NaN;

    // ---- The map edit, once written --------------------------------------------------------

    public boolean confirmed;
    public long nodeId;
    public int nodeVersion;
    public boolean nodeCreated;
    public String nodeWays;
    /** When it left the device. */
    public long sentMs;
    public String server;
    public long changesetId;
    public long traceId;

    /**
     * Only the two latitudes are tested; the longitudes are expected to be set along with them.
     */
    public boolean hasSpan() {
        return !Double.isNaN(spanFromLat) && !Double.isNaN(spanToLat);
    }

    /** Whether the note was closed, or a reply is dated or has text. */
    public boolean hasReply() { return replyClosed || replyMs > 0 || (replyText != null && !replyText.isEmpty()); }

    public boolean isNote() { return "note".equals(key); }
    public boolean isMissingTrack() {
        return isNote() && "missing_track".equals(value);
    }
    /**
     * A point report that is posted as a plain note (asNote) is not a point report here.
     */
    public boolean isPointReport() { return isNote() && MapPoints.isPointReport(value) && !asNote; }
    /**
     * nodeId 0 is the unset default, so only a positive id means the note is on the map.
     */
    public boolean isOnMap() { return isNote() && nodeId > 0; }

    /** Saved, or held and confirmed. */
    public boolean isPending() { return STATUS_SAVED.equals(status)
            || (STATUS_HELD.equals(status) && confirmed); }
}

package com.renvaren.dmdplayground.osm;

/**
 * The words a rider's point report is posted under, and the recognition of a report in a note's
 * text.
 */
public final class ImproveNotes {

    /**
     * Static helpers only; never instantiated.
     */
    private ImproveNotes() {}

    /**
     * null for any value without a report sentence.
     */
    public static String sentence(String value) {
        if (value == null) return null;
        switch (value) {
            case "gate":
                return "There is a gate across the road here.";
            case "ford":
                return "The road crosses water here (a ford).";
            case "barrier":
                return "The road is blocked here (a barrier, chain, bollards or boulders).";
            case "washout":
                return "The road is washed out or badly damaged here.";
            case "low_clearance":
                return "Low clearance here (branches, a bridge or a tunnel): tall vehicles may not pass.";
            case "missing_track":
                return "A track that is not in OpenStreetMap passes here.";
            default:
                return null;
        }
    }

    /**
     * These overloads pass null for the parts they omit, and false for suggested.
     */
    public static String text(String value, String road, String vehicle) {
        return text(value, road, null, vehicle);
    }

    public static String text(String value, String road, String note, String vehicle) {
        return text(value, road, note, null, vehicle);
    }

    public static String text(String value, String road, String note, String traceId,
                              String vehicle) {
        return text(value, road, note, traceId, vehicle, false);
    }

    public static String text(String value, String road, String note, String traceId,
                              String vehicle, boolean suggested) {
        // value must be one sentence() knows; new StringBuilder(null) throws NullPointerException.
        StringBuilder text = new StringBuilder(sentence(value));
        if (note != null && !note.trim().isEmpty())
            text.append(' ').append(note.trim());
        if (road != null && !road.trim().isEmpty())
            text.append(" Road: ").append(road.trim()).append('.');
        // The GPS trace id, when there is one.
        if (traceId != null && !traceId.trim().isEmpty())
            text.append("\n\nGPS trace: ").append(traceId.trim());
        String phone = vehicle == null || vehicle.isEmpty() ? "motorcycle" : vehicle;
        // The same hashtags as the changesets, so notes and edits can be found together.
        text.append("\n\nSeen on a ").append(phone).append(" ride and reported with DMD2 ")
                .append(ChangesetComposer.HASHTAG);
        if (suggested) text.append(" ").append(ChangesetComposer.HASHTAG_SUGGESTIONS);
        return text.toString();
    }

    /** Whether a note's text starts with the sentence for this report. */
    public static boolean sameReport(String text, String value) {
        String expect = sentence(value);
        // Only the trimmed opening is compared, so the note, road and trace lines don't matter.
        // Rewording a sentence stops notes posted under the old words from matching.
        return expect != null && text != null && text.trim().startsWith(expect);
    }

    /** Radius within which a report counts as a duplicate. */
    public static final double DUPLICATE_RADIUS_M = 50;

    /** The comment posted when the opener closes their own report. */
    public static final String UNDO_COMMENT =
            "Closed by the rider who opened it: reported by mistake (DMD2).";

}

package com.renvaren.dmdplayground.osm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain rules, free of Android classes, that decide whether a suggested OSM
 * tag change is sent, is already on the map, needs a human look or is dropped.
 *
 * <p>Each {@link Decision} carries a {@link Verdict} and the {@link Reason}
 * behind it. {@link #consistent} is the only rule that checks different keys
 * against each other; every other rule looks at one key.
 */
public final class ImproveRules {

    private ImproveRules() {}

    // keys a suggestion may set
    public static final String KEY_SURFACE = "surface";
    public static final String KEY_SMOOTHNESS = "smoothness";
    public static final String KEY_TRACKTYPE = "tracktype";
    public static final String KEY_WIDTH = "est_width";
    public static final String KEY_4WD_ONLY = "4wd_only";

    /** report key; {@link #decide} never treats it as a tag change */
    public static final String KEY_NOTE = "note";

    /**
     * Roads up to this length always count as covered; longer ones need at
     * least {@link #MIN_COVERED_SHARE} of their length covered
     * (see {@link #coversEnough}).
     */
    public static final double SHORT_ROAD_M = 1000.0;
    public static final double MIN_COVERED_SHARE = 0.5;

    /** allowed values for the {@code note} key */
    public static final List<String> REPORTS = Collections.unmodifiableList(Arrays.asList(
            "gate", "barrier", "ford", "washout", "low_clearance", "missing_track"));

    public static final List<String> SURFACES = Collections.unmodifiableList(Arrays.asList(
            "asphalt", "compacted", "gravel", "dirt", "sand", "rock", "grass"));

    public static final List<String> SMOOTHNESS = Collections.unmodifiableList(Arrays.asList(
            "intermediate", "bad", "very_bad", "horrible", "very_horrible", "impassable"));

    public static final List<String> TRACKTYPES = Collections.unmodifiableList(Arrays.asList(
            "grade1", "grade2", "grade3", "grade4", "grade5"));

    public static final List<String> WIDTHS = Collections.unmodifiableList(Arrays.asList(
            "1", "1.5", "2", "2.5", "3", "5"));

    /** Highway types on which est_width may be suggested. */
    private static final Set<String> WIDTH_HIGHWAYS = new HashSet<>(Arrays.asList(
            "track", "path", "bridleway", "service", "unclassified", "residential"));

    /** [key, value] pairs that describe a sign */
    public static final List<String[]> SIGNS = Collections.unmodifiableList(Arrays.asList(
            new String[]{"4wd_only", "yes"},
            new String[]{"motor_vehicle", "no"},
            new String[]{"motorcycle", "no"},
            new String[]{"motorcar", "no"},
            new String[]{"motorhome", "no"},
            new String[]{"atv", "no"},
            new String[]{"access", "private"}));

    /** Whether key and value form one of the {@link #SIGNS} pairs. */
    public static boolean isSign(final String key, final String value) {
        for (String[] s : SIGNS) {
            if (s[0].equals(key)) {
                // Each key appears once in SIGNS, so the first key match decides; a sign key with
                // any other value is not a sign.
                return s[1].equals(value);
            }
        }
        return false;
    }

    /** Whether key is {@code access} or one of its sub-keys. */
    public static boolean isAccessKey(final String key) {
        return "access".equals(key) || ACCESS_PARENT.containsKey(key);
    }

    /**
     * Ranks an access value by how restrictive it is, from 0 (open) to
     * 4 ({@code no}); -1 for null or an unknown value.
     */
    static int accessRank(final String value) {
        if (value == null) return -1;
        // Claims from SIGNS can only be "no" (4) or "private" (3); the lower ranks serve to read
        // access already mapped.
        switch (value) {
            case "no": return 4;
            case "private": return 3;
            case "agricultural":
            case "forestry":
            case "agricultural;forestry":
            case "forestry;agricultural": return 2;
            case "delivery":
            case "customers":
            case "destination": return 1;
            case "yes":
            case "permissive":
            case "designated":
            case "official": return 0;
            default: return -1;   // unknown: make no claim in either direction
        }
    }

    /**
     * Effective access for one sign key from its own value or its nearest
     * ancestor. {@code null} when no key along the chain has a value.
     */
    static String effectiveAccess(final Map<String, String> tags, final String key) {
        for (String k = key; k != null; k = ACCESS_PARENT.get(k)) {
            String own = tags.get(k);
            if (own != null) return own;
        }
        return null;
    }

    // whether value is one of the offered choices for key
    public static boolean isAllowed(final String key, final String value) {
        if (KEY_SURFACE.equals(key)) return SURFACES.contains(value);
        if (KEY_SMOOTHNESS.equals(key)) return SMOOTHNESS.contains(value);
        if (KEY_TRACKTYPE.equals(key)) return TRACKTYPES.contains(value);
        if (KEY_WIDTH.equals(key)) return WIDTHS.contains(value);
        if (KEY_NOTE.equals(key)) return REPORTS.contains(value);
        // Any other key is allowed only as an exact sign pair, e.g. access=private but not
        // access=no.
        return isSign(key, value);
    }

    /**
     * The verdict for one suggested value. {@code resolvedTags} may be null;
     * when given, its values take precedence over {@code tags} in the
     * consistency check.
     */
    public static Decision decide(final Map<String, String> tags, final String key,
                                  final String value, final double samples,
                                  final Map<String, String> resolvedTags) {
        final String current = tags.get(key);
        // Note values pass isAllowed, but they are reports, not tag changes, so they are dropped
        // here.
        if (!isAllowed(key, value) || KEY_NOTE.equals(key)) {
            return Decision.of(Verdict.DROP, Reason.NOT_ALLOWED, current);
        }
        final String highway = tags.get("highway");
        // Checked before the key-specific rules, so the tracktype and width rules never see a null
        // highway.
        if (highway == null || NOT_EDITABLE_HIGHWAYS.contains(highway)) {
            return Decision.of(Verdict.DROP, Reason.ROAD_NOT_EDITABLE, current);
        }
        if (KEY_TRACKTYPE.equals(key) && !"track".equals(highway)) {
            // tracktype only applies to highway=track
            return Decision.of(Verdict.DROP, Reason.TRACKTYPE_NOT_TRACK, current);
        }
        if (KEY_WIDTH.equals(key)) {
            return decideWidth(tags, highway, value, current);
        }
        if (isSign(key, value)) {
            return decideSign(tags, key, value, current);
        }
        // Value is non-null here, since isAllowed rejects null. Width and sign claims return
        // earlier with their own comparisons. This check comes before the speed and consistency
        // checks, so a value already mapped is ALREADY even if it would count as implausible.
        if (value.equals(current)) {
            return Decision.of(Verdict.ALREADY, Reason.NONE, current);
        }
        // values implausible at this speed are only shown, never sent
        if (!Double.isNaN(samples)) {
            // A NaN samples value skips both thresholds.
            if ("impassable".equals(value) && samples >= 15) {
                return Decision.of(Verdict.NEEDS_LOOK, Reason.IMPLAUSIBLE_SPEED, current);
            }
            if ("very_horrible".equals(value) && samples >= 50) {
                return Decision.of(Verdict.NEEDS_LOOK, Reason.IMPLAUSIBLE_SPEED, current);
            }
        }
        // check the resulting surface, tracktype and smoothness against each other
        final String surface = pick(KEY_SURFACE, key, value, resolvedTags, tags);
        final String tracktype = pick(KEY_TRACKTYPE, key, value, resolvedTags, tags);
        final String smoothness = pick(KEY_SMOOTHNESS, key, value, resolvedTags, tags);
        if (!consistent(surface, tracktype, smoothness)) {
            return Decision.of(Verdict.NEEDS_LOOK, Reason.INCONSISTENT, current);
        }
        // Reached only when the change is consistent, so an inconsistent change to an existing
        // value reports INCONSISTENT rather than CHANGES_EXISTING.
        if (current != null) {
            // changing an existing value needs a look
            return Decision.of(Verdict.NEEDS_LOOK, Reason.CHANGES_EXISTING, current);
        }
        return Decision.of(Verdict.SEND, Reason.NONE, null);
    }

    private static Decision decideWidth(final Map<String, String> tags, final String highway,
                                        final String value, final String current) {
        // Checked before the width tag, so a road type outside the list reports NOT_FOR_THIS_ROAD
        // even when width is set.
        if (!WIDTH_HIGHWAYS.contains(highway)) {
            return Decision.of(Verdict.DROP, Reason.NOT_FOR_THIS_ROAD, current);
        }
        // a measured width wins over an estimate
        if (tags.get("width") != null) {
            return Decision.of(Verdict.DROP, Reason.WIDTH_MEASURED, current);
        }
        if (current == null) {
            return Decision.of(Verdict.SEND, Reason.NONE, null);
        }
        try {
            // Numeric comparison with a tolerance: a stored "2.0" or " 2 " matches a suggested "2"
            // and is ALREADY, while "2.1" needs a look. A stored "NaN" parses but never compares
            // within the tolerance.
            if (Math.abs(Double.parseDouble(current.trim()) - Double.parseDouble(value)) < 0.05) {
                return Decision.of(Verdict.ALREADY, Reason.NONE, current);
            }
        } catch (final NumberFormatException ignored) {
            // a non-numeric est_width is worth a look
        }
        return Decision.of(Verdict.NEEDS_LOOK, Reason.CHANGES_EXISTING, current);
    }

    private static Decision decideSign(final Map<String, String> tags, final String key,
                                       final String value, final String current) {
        if (KEY_4WD_ONLY.equals(key)) {
            if (value.equals(current)) {
                return Decision.of(Verdict.ALREADY, Reason.NONE, current);
            }
            if (current != null) {
                // a different value is already mapped
                return Decision.of(Verdict.NEEDS_LOOK, Reason.CHANGES_EXISTING, current);
            }
            // a new sign is shown for checking, never sent directly
            return Decision.of(Verdict.NEEDS_LOOK, Reason.SIGN_CHECK, null);
        }
        // conditional access anywhere along the chain needs a look
        for (String k = key; k != null; k = ACCESS_PARENT.get(k)) {
            // Checked before the effective comparison, so a conditional restriction on this key or
            // any ancestor is never taken as the plain value already mapped.
            if (tags.get(k + ":conditional") != null) {
                return Decision.of(Verdict.NEEDS_LOOK, Reason.CHANGES_EXISTING, current);
            }
        }
        // compare with the effective access along the parent chain: if it is
        // at least as restrictive as the claim, the map already says so
        final String effective = effectiveAccess(tags, key);
        final int claimed = accessRank(value);
        final int held = accessRank(effective);
        // Example: claiming motorcar=no on a way tagged motor_vehicle=no finds "no" through the
        // chain, rank 4 >= 4, so ALREADY. The Decision then carries the ancestor's value, not this
        // key's own.
        if (effective != null && held >= claimed) {
            return Decision.of(Verdict.ALREADY, Reason.NONE, effective);
        }
        // Example: motorcycle=no under access=private ranks 3 < 4 and has no own value, so
        // SIGN_CHECK. An unknown ancestor value ranks -1 and lands in CHANGES_EXISTING even when
        // this key is empty.
        if (current == null && (effective == null || held >= 0)) {
            // nothing mapped on this key and no unknown access above it
            return Decision.of(Verdict.NEEDS_LOOK, Reason.SIGN_CHECK, null);
        }
        return Decision.of(Verdict.NEEDS_LOOK, Reason.CHANGES_EXISTING, current);
    }

    /**
     * Filled by the static block below before any method can run, because class initialization
     * finishes first. A chain ends at access, whose parent lookup gives null; motorcar walks
     * motorcar, motor_vehicle, vehicle, access.
     */
    private static final Map<String, String> ACCESS_PARENT = new HashMap<>();
    static {
        ACCESS_PARENT.put("vehicle", "access");
        ACCESS_PARENT.put("motor_vehicle", "vehicle");
        ACCESS_PARENT.put("motorcycle", "motor_vehicle");
        ACCESS_PARENT.put("motorcar", "motor_vehicle");
        ACCESS_PARENT.put("motorhome", "motor_vehicle");
        ACCESS_PARENT.put("atv", "motor_vehicle");
    }

    // the changed key takes the new value; other keys come from the resolved
    // tags if present there, otherwise from the stored tags
    private static String pick(final String key, final String changedKey, final String changedVal,
                               final Map<String, String> resolvedTags, final Map<String, String> tags) {
        if (key.equals(changedKey)) return changedVal;
        // A key present in resolvedTags with a null value yields null, hiding the stored tag
        // instead of falling back to it.
        if (resolvedTags != null && resolvedTags.containsKey(key)) return resolvedTags.get(key);
        return tags.get(key);
    }

    private static final Set<String> PAVED = new HashSet<>(Arrays.asList(
            "asphalt", "concrete", "concrete:plates", "concrete:lanes", "paved",
            "paving_stones", "sett", "chipseal", "metal", "wood"));
    private static final Set<String> SOFT_NATURAL = new HashSet<>(Arrays.asList(
            "dirt", "earth", "ground", "grass", "sand", "mud", "soil"));

    /**
     * Cross-key coherence of one set of tags. Inconsistent are:
     *
     * <ul>
     *   <li>{@code tracktype=grade1} on a soft natural surface;</li>
     *   <li>a paved surface with {@code tracktype} grade3 to grade5;</li>
     *   <li>a paved surface with {@code smoothness} horrible or very_horrible.</li>
     * </ul>
     * A null value never makes a rule fail.
     */
    public static boolean consistent(final String surface, final String tracktype,
                                     final String smoothness) {
        if (surface != null && tracktype != null) {
            if ("grade1".equals(tracktype) && SOFT_NATURAL.contains(surface)) {
                return false;
            }
            if (PAVED.contains(surface)
                    && (("grade3".equals(tracktype) || "grade4".equals(tracktype)
                            || "grade5".equals(tracktype)))) {
                return false;
            }
        }
        // Fails only for a paved surface with smoothness horrible or very_horrible; e.g. asphalt
        // with bad passes.
        return surface == null || smoothness == null
                || !PAVED.contains(surface)
                || (!"horrible".equals(smoothness) && !"very_horrible".equals(smoothness));
    }

    /**
     * Whether enough of the whole way was covered. NaN coverage on a long
     * way is treated as uncovered so unmeasured geometry is never claimed.
     */
    public static boolean coversEnough(final double lengthM, final double coveredM) {
        // A zero or negative length counts as short. A NaN length skips this and fails at the
        // share test, since comparisons with NaN are false.
        if (lengthM <= SHORT_ROAD_M) return true;
        if (Double.isNaN(coveredM)) return false;
        // lengthM is above 1000 here, so the division is never by zero. Example: 2400 m with 1200
        // covered gives 0.5 and passes; 1199 covered does not.
        return coveredM / lengthM >= MIN_COVERED_SHARE;
    }

    // compares the tag's current value with the value the change was based on
    // and the value it should end up with
    public static Recheck recheck(final Map<String, String> currentTags, final String key,
                                  final String applied, final String expected) {
        final String current = currentTags.get(key);
        // Expected is tested first, so when applied and expected are equal the result is ALREADY.
        // A missing key compares as null: absent with expected null is ALREADY, absent with
        // applied null is APPLY.
        if (eq(current, expected)) return Recheck.ALREADY;   // already has the new value
        if (eq(current, applied)) return Recheck.APPLY;      // unchanged since the decision
        return Recheck.CONFLICT;                             // changed meanwhile
    }

    private static boolean eq(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    public enum Verdict {
        /** Safe and new: send it. */
        SEND,
        /** Nothing to change: the map already says this. */
        ALREADY,
        /** A human has to look at it; not sent. */
        NEEDS_LOOK,
        /** Not sent at all. */
        DROP
    }

    /** Why a verdict is what it is. */
    public enum Reason {
        NONE,
        /** The suggestion would change a value already on the map. */
        CHANGES_EXISTING,
        PART_OF_LONG_ROAD,
        /** The tags cannot be true together (see {@link #consistent}). */
        INCONSISTENT,
        /** The value does not fit the measured speed. */
        IMPLAUSIBLE_SPEED,
        /** A tracktype suggestion on a road that is not a track. */
        TRACKTYPE_NOT_TRACK,
        /** The road is missing its highway tag or is of a type that is not edited. */
        ROAD_NOT_EDITABLE,
        /** The key or value is not one of the offered choices. */
        NOT_ALLOWED,
        NO_ROAD,
        AMBIGUOUS,
        MIXED_ANSWERS,
        CONFLICT,
        SIMULATED,
        /** A sign claim that has to be checked before it is sent. */
        SIGN_CHECK,
        /** The way already carries a measured width. */
        WIDTH_MEASURED,
        /** An est_width suggestion on a road type it is not offered for. */
        NOT_FOR_THIS_ROAD,
        ALREADY_REPORTED,
        ALREADY_MAPPED,
        ADD_TO_MAP,
        ALREADY_ON_MAP,
        PLACE_CHANGE,
        PLACE_CLOSE,
        PLACE_NOT_CERTAIN
    }

    public enum Recheck { APPLY, ALREADY, CONFLICT }

    /** Highway types that are never edited. */
    private static final Set<String> NOT_EDITABLE_HIGHWAYS = new HashSet<>(Arrays.asList(
            "motorway", "motorway_link", "trunk", "trunk_link", "construction",
            "proposed", "platform", "corridor", "elevator", "steps",
            "bus_stop", "raceway"));

    /** A verdict, the reason behind it and the value currently on the map. */
    public static final class Decision {
        public final Verdict verdict;
        public final Reason reason;
        public final String current;

        Decision(final Verdict v, final Reason r, final String c) {
            verdict = v;
            reason = r;
            current = c;
        }

        static Decision of(final Verdict v, final Reason r, final String c) {
            return new Decision(v, r, c);
        }

        @Override
        public String toString() {
            // Prints like NEEDS_LOOK/SIGN_CHECK(null); a null current shows as "null".
            return verdict + "/" + reason + "(" + current + ")";
        }
    }
}

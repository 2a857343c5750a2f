package com.renvaren.dmdplayground.map.hybrid;

import java.util.Locale;

/**
 * Position prediction for the map dot. Between fixes the position is carried
 * along a navigation, track or road line the fixes fit, capped at the turn
 * the rider is heading into. Without such a line it is predicted with a
 * constant turn rate and velocity model.
 *
 * <p>Fading fixes are withheld, and when fixes stop coming the outage is
 * walked along the carried line or the map's roads until a believable fix
 * arrives (see {@link Tuning#outageWalk}).
 */
public final class SnapToRoadHybrid {

    public enum Mode {
        /** No output yet (or reset). */
        OFF,
        /** CTRV prediction, no line carried. */
        PREDICT,
        /** Carried along a navigation or track line. */
        LINE,
        /** Carried along a map road line. */
        ROAD
    }

    /**
     * Every knob. The no-arg constructor of the hybrid uses the defaults; the
     * public fields may be changed afterwards.
     */
    public static final class Tuning {

        /* -- extrapolation ---------------------------------------------- */

        /** Lead added to every prediction horizon, ms. */
        public long leadMs = 250L;
        /**
         * Longest prediction horizon beyond the last fix, seconds. Reaching
         * it may start an outage walk.
         */
        public double maxPredictS = 1.5;
        /** Smoothing factor of the measured turn rate (0..1). */
        public float turnRateAlpha = 0.65F;
        /** Turn rates below this are treated as driving straight, deg/s. */
        public float turnRateDeadbandDegS = 3.0F;
        /** Cap on the magnitude of a measured turn rate, deg/s. */
        public float turnRateCapDegS = 35F;
        /** Fraction of the gap to the computed along position closed per step, 0..1. */
        public double convergeGain = 0.35;
        /**
         * Look-ahead time of the line heading when {@link #centredHeadingChord}
         * is off, seconds (the distance is kept within 5..25 m).
         */
        public double headingLookaheadS = 0.5;
        /**
         * Weight given to each new line heading per heading call.
         */
        public float headingEma = 0.5F;
        /** Lateral acceleration that sizes the heading chord from the speed (v² / a). */
        public double cornerLatAccelMs2 = 3.0;
        /** Bounds of the heading chord half-length, metres. */
        public double headingChordMinM = 4;
        public double headingChordMaxM = 15.0;
        /** Time the chord centre leads the displayed position, seconds. */
        public double headingLeadS = 0.25;
        /**
         * Take the line heading from a chord centred on the displayed position;
         * off uses the look-ahead heading instead.
         */
        public boolean centredHeadingChord = true;
        /** Let the heading chord end at the turn limit. */
        public boolean headingChordStopsAtLimit = false;

        /** While suspended beside a sensible line, keep heading from that line. */
        public boolean keepLineHeadingWhileSuspended = true;

        /**
         * Heading slew limiter: the displayed heading may turn at most the deg/s
         * this lateral acceleration allows at the current speed (rotation rate =
         * lateral accel / speed), clamped by {@link #headingRateMinDegS} and
         * {@link #headingRateMaxDegS}. 0 disables.
         */
        public double headingRateLatAccelMs2 = 6.0;
        /**
         * Bounds of the heading slew rate, deg/s.
         */
        public float headingRateMinDegS = 30F;
        public float headingRateMaxDegS = 90F;

        /**
         * While predicting, blend each new fix's prediction in from the
         * extrapolated previous output.
         */
        public boolean predictGlide = false;

        /* -- acceleration handling -------------------------------------- */

        /** Propagate with the measured acceleration, not at constant speed. */
        public boolean useAcceleration = true;
        /** Lateral acceleration that decides how far the line may bend ahead before the turn limit. */
        public double latAccelMaxMs2 = 8.0;
        /** Heading difference to the line ahead tolerated before the turn limit, degrees. */
        public float turnToleranceDeg = 25F;
        /** Hold the displayed position at the turn limit instead of falling back to prediction. */
        public boolean holdAtTurnLimit = true;
        /**
         * While keeping a line, check the alignment over a window of this many
         * seconds of travel (bounded by the metres below) and take the best.
         */
        public double alignWindowS = 0.8;
        /**
         * Bounds of the alignment window, metres.
         */
        public double alignWindowMinM = 5.0;
        public double alignWindowMaxM = 12.0;

        /* -- road under the rider ---------------------------------------- */

        public double roadAcquireCrossM = 12.0;
        /**
         * Road keep corridor, metres.
         */
        public double roadKeepCrossM = 18.0;
        /** A road is released once the fixes average this far off it. */
        public double roadMaxMeanOffsetM = 12.0;
        /**
         * Minimum fix speed to acquire a road.
         */
        public float roadMinSpeedMs = 2.5F;
        /**
         * Base along tolerance, metres.
         */
        public double alongTolM = 8.0;
        /** Along tolerance added per metre of expected travel since the last fit. */
        public double alongTolPerMetre = 0.25;

        /* -- line misfit -------------------------------------------------- */

        /** Fixes whose course is averaged by the riding-away check. */
        public int driftFixes = 3;
        /**
         * Mean course away needed for the slow drift release.
         */
        public float driftAngleDeg = 7F;
        /**
         * Offset growth over the drift window needed for release.
         */
        public double driftGrowthM = 2.0;
        /**
         * Smaller offsets never count as riding away.
         */
        public double driftMinOffsetM = 6.0;
        /**
         * Course away that counts as sharp.
         */
        public float driftSharpDeg = 15F;
        /**
         * Bends sharper than this over the drift chord leave the course unjudged.
         */
        public float driftMaxBendDeg = 20F;
        /** Release a line when the fixes ride away from it. */
        public boolean driftRelease = true;

        /* -- signal outage ------------------------------------------------ */

        /** Walk signal outages along the carried line or the map's roads. */
        public boolean outageWalk = true;
        /**
         * Minimum speed for an outage walk; fading fixes are only skipped at or
         * above it.
         */
        public float outageMinSpeedMs = 2.777778F;
        /** During an outage, how far the walked line may leave the shadow road. */
        public double outageLineOffRoadM = 15.0;
        /**
         * How far a fix during an outage may be from the walk to be believed:
         * this plus {@link #outageFixPerMetre} per walked metre plus its own
         * accuracy. A fix beyond it is only believed together with a second one
         * that agrees with it.
         */
        public double outageFixNearM = 25.0;
        /**
         * Per-walked-metre widening of the believed distance.
         */
        public double outageFixPerMetre = 0.1;
        /** Fixes less accurate than this are not believed during an outage. */
        public float outageFixMaxAccuracyM = 20.0F;
        /** Skip fixes whose accuracy is fading. */
        public boolean ignoreFadingFixes = true;
    }

    static final float ACCEL_EMA = 0.5F;
    static final float ACCEL_MAX_MS2 = 3.0F;
    static final float ACCEL_MIN_MS2 = -5.0F;
    static final float ACCURACY_EMA = 0.2F;
    static final float ACQUIRE_ALIGN_DEG = 35.0F;
    static final int ACQUIRE_FIXES = 2;
    static final float ACQUIRE_MAX_ACCURACY_M = 25.0F;
    static final double ALIGN_WINDOW_MAX_CROSS_M = 9.0;
    static final double ALIGN_WINDOW_STEP_M = 2.0;
    static final double BLEND_DECAY_PER_STEP = 0.55;
    static final double CARRY_MAX_CROSS_M = 30.0;
    static final long COAST_DECAY_END_MS = 120000L;
    static final long COAST_DECAY_START_MS = 90000L;
    static final float COAST_TURN_DECAY = 0.75F;
    static final double DIRECTION_CHORD_HALF_M = 5.0;
    static final double DRIFT_CHORD_HALF_M = 15.0;
    private static final int DRIFT_HISTORY = 8;
    static final double DROP_NOW_CROSS_FACTOR = 2.0;
    static final float FADING_FACTOR = 1.4F;
    static final float FADING_MIN_ACCURACY_M = 6.0F;
    static final double GPX_ACQUIRE_CROSS_M = 8.0;
    static final double GPX_KEEP_CROSS_M = 16.0;
    static final double GPX_MAX_MEAN_OFFSET_M = 11.0;
    static final double HEADING_CHORD_HALF_M = 3.0;
    static final double HEADING_LOOKAHEAD_MAX_M = 25.0;
    static final double HEADING_LOOKAHEAD_MIN_M = 5.0;
    static final float HEADING_WEIGHT_STEP = 0.25F;
    static final double HELD_ALONG_WEIGHT = 0.25;
    static final double HINT_ALONG_WEIGHT = 0.05;
    static final double HOLD_BACKWARD_M = 12.0;
    static final float KEEP_ALIGN_DEG = 60.0F;
    static final double LIMIT_SCAN_STEP_M = 2.0;
    static final float LINE_MIN_SPEED_MS = 2.5F;
    static final double LINE_WINDOW_M = 400.0;
    static final double NAV_ACQUIRE_CROSS_M = 10.0;
    static final int NAV_ACQUIRE_FIXES = 1;
    static final double NAV_KEEP_CROSS_M = 20.0;
    static final double NAV_MAX_MEAN_OFFSET_M = 9.0;
    static final double OFFSET_EMA_ALPHA = 0.3;
    static final double OUTAGE_COAST_ROAD_CHECK_M = 50.0;
    static final long OUTAGE_CONFIRM_MS = 2500L;
    static final float OUTAGE_PAIR_COURSE_DEG = 30.0F;
    static final long OUTAGE_PAIR_MS = 2500L;
    static final double OUTAGE_PAIR_TOL_M = 10.0;
    static final double OUTAGE_RELAY_AHEAD_M = 120.0;
    static final double OUTAGE_ROAD_KEEP_M = 14.0;
    static final double OUTAGE_ROAD_NEAR_M = 8.0;
    static final double OUTAGE_STRAY_CHECK_M = 50.0;
    static final double OUTAGE_STRAY_SPAN_M = 200.0;
    static final double OUTAGE_STRAY_STEP_M = 20.0;
    static final double OUTAGE_TURN_ON_ROAD_M = 5.0;
    static final double OUTAGE_TURN_ON_ROAD_SHARE = 0.9;
    static final int RELEASE_FIXES = 2;
    static final double SEAMLESS_RELAY_M = 1.0;
    static final double TELEPORT_M = 60.0;
    /**
     * Distinct objects compared by reference against line identities in step.
     */
    private static final Object SOURCE_PREDICT = new Object();
    private static final Object SOURCE_HELD = new Object();

    private float accel;
    private double alongTolExtraM;
    private double blendEast;
    private double blendNorth;
    private boolean coast;
    private float coastHeading;
    private double coastLat;
    private double coastLon;
    private float coastTurn;
    private int driftN;
    private String event;
    private double expTravelM;
    private boolean failedBadly;
    private String fitFail;
    private float fixAccuracy;
    private float fixBearing;
    private long fixCaptureMs;
    private boolean fixHasBearing;
    private double fixLat;
    private double fixLon;
    private int fixSerial;
    private float fixSpeed;
    private boolean hasFix;
    private boolean hasOut;
    private boolean hasPending;
    private float headingWeight;
    private long lastHeadingStepMs;
    private SnapLine lastLineCand;
    private SnapLine lastRoadCand;
    private Object lastSource;
    private long lastStepMs;
    private SnapLine line;
    private double nextCoastRoadM;
    private double nextRelayM;
    private double nextShadowRelayM;
    private double nextStrayCheckM;
    private double outLat;
    private double outLon;
    private boolean outage;
    private boolean outageConfirmed;
    private float outageSpeed;
    private long outageStartMs;
    private double outageWalkedM;
    private float pendAccuracy;
    private float pendBearing;
    private long pendCaptureMs;
    private boolean pendHasBearing;
    private double pendLat;
    private double pendLon;
    private float pendSpeed;
    private int pendingCount;
    private SnapLine.Kind pendingKind;
    private float prevBearing;
    private long prevCaptureMs;
    private double prevOutLat;
    private double prevOutLon;
    private float prevSpeed;
    private long prevStepDtMs;
    private boolean prevValid;
    private double rawOutLat;
    private double rawOutLon;
    private int releaseCount;
    private RoadLineSource roadSource;
    private long sFixCaptureMs;
    private float sFixSpeed;
    private SnapLine shadowRoad;
    private double shadowS;
    private boolean suspended;
    private float turnRate;
    private String walkFail;
    private int dir = 1;
    /**
     * NaN marks an along position as unset. Code checks it before use.
     */
    private double sFix = Double.NaN;
    private double sDisp = Double.NaN;
    private double sLimit = Double.NaN;
    private double expectedAlong = Double.NaN;
    private double expLat = Double.NaN;
    private double expLon = Double.NaN;
    private double offsetEma = Double.NaN;
    private final double[] driftOff = new double[DRIFT_HISTORY];
    private final float[] driftCourse = new float[DRIFT_HISTORY];
    private final Geo.Projection proj = new Geo.Projection();
    private final Geo.Projection proj2 = new Geo.Projection();
    /**
     * −1 so the first step counts as a new fix.
     */
    private int lastStepFixSerial = -1;
    private Mode mode = Mode.OFF;
    private float headingEma = Float.NaN;
    private float lastHeadingOut = Float.NaN;
    private boolean outageAllowed = true;
    private float accBase = Float.NaN;
    private float prevAccuracy = Float.NaN;

    private final Tuning tuning;

    public SnapToRoadHybrid(Tuning tuning) {
        this.tuning = tuning;
    }

    public SnapToRoadHybrid() {
        this(new Tuning());
    }

    /** Drop the model and the carried line; the next fix starts over. */
    public void reset() {
        hasFix = false;
        accel = 0f;
        turnRate = 0f;
        prevValid = false;
        releaseLine();
        pendingKind = null;
        pendingCount = 0;
        hasOut = false;
        blendNorth = 0;
        blendEast = 0;
        lastSource = null;
        lastStepMs = 0;
        prevStepDtMs = 0;
        mode = Mode.OFF;
        headingEma = Float.NaN;
        headingWeight = 0f;
        lastHeadingOut = Float.NaN;
        endOutageQuietly();
        lastLineCand = null;
        lastRoadCand = null;
        shadowRoad = null;
        accBase = Float.NaN;
        prevAccuracy = Float.NaN;
    }

    /** Set (or clear) where the map roads for outage walks come from. */
    public void setRoadSource(RoadLineSource source) {
        roadSource = source;
    }

    /** Whether outages may be walked at all. */
    public void setOutageAllowed(boolean allowed) {
        outageAllowed = allowed;
    }

    /** Whether this module walks signal outages itself. */
    public boolean ownsOutages() {
        return tuning.outageWalk;
    }

    /** Whether a confirmed outage is being walked. */
    public boolean isInOutage() {
        return outage && outageConfirmed;
    }

    /** The kind of line a confirmed outage walks on, null otherwise. */
    public SnapLine.Kind outageLineKind() { return (outage && outageConfirmed && !coast && line != null) ? line.kind() : null; }

    /**
     * Stationary hold: ends any outage and continues from the position the
     * stop stands on, without the extrapolation state of the ride before.
     */
    public void onStationary(double lat, double lon, long captureMs) {
        endOutageQuietly();
        sDisp = Double.NaN; resetDrift();
        holdAt(lat, lon, captureMs);
        prevOutLat = lat;
        prevOutLon = lon;
        prevStepDtMs = 0;
        headingWeight = 0f; headingEma = Float.NaN; lastHeadingOut = Float.NaN;
    }

    /** Pin the output to a position set from outside (first fix, resume). */
    public void onExternalPosition(double lat, double lon, long captureMs) {
        endOutageQuietly();
        holdAt(lat, lon, captureMs);
        sDisp = Double.NaN;
        headingWeight = 0f; headingEma = Float.NaN; lastHeadingOut = Float.NaN;
    }

    private void holdAt(double lat, double lon, long captureMs) {
        // Keeps the previous output as prevOut, so a later blend extrapolates from where the
        // display was moving.
        if (hasOut) { prevOutLat = outLat; prevOutLon = outLon; prevStepDtMs = lastStepMs > 0 ? (captureMs - lastStepMs) : 0; }
        else { prevOutLat = lat; prevOutLon = lon; prevStepDtMs = 0; }
        outLat = lat; outLon = lon; rawOutLat = lat; rawOutLon = lon; hasOut = true;
        blendNorth = 0; blendEast = 0; lastSource = SOURCE_HELD; lastStepMs = captureMs;
    }

    /** Feed a fresh fix to the model. Call once per provider message. */
    public void onFix(double lat, double lon, float speedMs, float bearingDeg, boolean hasBearing,
                      float accuracyM, long captureMs, boolean faded,
                      SnapLine lineCand, SnapLine roadCand) {
        // Stored even when the fix is rejected, so an outage can fall back to it.
        lastLineCand = lineCand;
        // compared against the previous fix's accuracy, so decide before storing this one
        boolean fade = isFading(accuracyM);
        prevAccuracy = accuracyM;
        if (outage && outageConfirmed) {
            lastRoadCand = roadCand;
            // Fading is only grounds for rejection while a line is walked. When coasting, only the
            // plausibility checks apply.
            String bad = (fade && tuning.ignoreFadingFixes && !coast && line != null)
                    ? String.format(Locale.ROOT, "fading (±%.0f m)", accuracyM)
                    : unbelievable(lat, lon, speedMs, bearingDeg, hasBearing, accuracyM, captureMs);
            if (bad != null) {
                event = "outage: fix not believed, " + bad;
                return;
            }
            event = String.format(Locale.ROOT, "outage over after %.0f m", outageWalkedM);
            // The outage ends before the fix is stored, so endOutage anchors sFix on the walk and
            // widens the along tolerance for the match below.
            endOutage(captureMs, accuracyM);
        } else {
            // fixSpeed is still the previous fix's speed here, because the new fix is stored only
            // further down. A skipped fix leaves the road candidate and all fix state untouched.
            if (fade && tuning.ignoreFadingFixes && fixSpeed >= tuning.outageMinSpeedMs) {
                event = String.format(Locale.ROOT, "fading fix not used (±%.0f m)", accuracyM);
                return;
            }
            if (outage) endOutageQuietly();
            lastRoadCand = roadCand;
        }
        // the accuracy baseline only follows fixes that are not fading
        if (!fade) {
            // Baseline smoothing 0.2: from 5 m, a 10 m fix moves it to 6 m.
            accBase = Float.isNaN(accBase) ? accuracyM : accBase + ACCURACY_EMA * (accuracyM - accBase);
        }
        updateRates(speedMs, bearingDeg, hasBearing, captureMs, faded);
        // where the carried line expects this fix, from the previous fit's position and speed
        expectedAlong = Double.NaN; expLat = Double.NaN; expLon = Double.NaN;
        if (line != null && !Double.isNaN(sFix)) {
            // Lead clamped to 0..5 s. Expected travel uses the mean of the two speeds: 10 and 14
            // m/s over 1 s give 12 m along the line.
            double leadS = Math.max(0.0, Math.min(5.0, (captureMs - sFixCaptureMs) / 1000.0));
            expTravelM = 0.5 * (sFixSpeed + Math.max(0f, speedMs)) * leadS;
            double e = sFix + dir * expTravelM;
            // A position past either end of the line leaves expectedAlong NaN, and the fit falls
            // back to the hint search.
            if (e >= 0 && e <= line.totalLength()) {
                expectedAlong = e;
                double[] ll = Geo.pointAt(line, e); expLat = ll[0]; expLon = ll[1];
            }
        }
        hasFix = true;
        fixLat = lat; fixLon = lon;
        fixSpeed = Math.max(0f, speedMs); fixBearing = bearingDeg; fixHasBearing = hasBearing;
        fixAccuracy = accuracyM; fixCaptureMs = captureMs; fixSerial++;

        match(lineCand, roadCand);

        // The extra tolerance from an outage end applies to exactly one match and is cleared after
        // it.
        alongTolExtraM = 0.0;
        // Computed after match, because match may have replaced the line, direction or sFix.
        sLimit = (line != null && !suspended) ? turnLimit() : Double.NaN;
    }

    /**
     * Compute the output position for {@code nowMs}. Returns false while there
     * has been no fix yet.
     */
    public boolean step(long nowMs) {
        if (!hasFix) return false;
        // Lead is the fix age plus tuning.leadMs. With the defaults, overWindow turns true 1250 ms
        // after the fix's capture time.
        double leadS = (nowMs - fixCaptureMs + tuning.leadMs) / 1000.0;
        boolean overWindow = leadS >= tuning.maxPredictS;
        double tS = Math.max(0.0, Math.min(tuning.maxPredictS, leadS));
        boolean newFix = fixSerial != lastStepFixSerial;
        lastStepFixSerial = fixSerial;

        // no fix within the prediction horizon: start walking an outage
        if (!outage && overWindow && canWalkOutage()) startOutage(nowMs);
        // Confirmation waits 2.5 s after the last fix's capture, whatever time the outage started.
        if (outage && !outageConfirmed && nowMs - fixCaptureMs >= OUTAGE_CONFIRM_MS) confirmOutage(nowMs);

        double[] raw = null;
        boolean walking;
        if (outage) {
            raw = walkOutage(nowMs);
            walking = !coast; // coasting leaves the line
        } else if (line != null && !suspended && !Double.isNaN(sFix)) {
            // straight on along the line, capped at the turn limit
            double along = sFix + dir * alongDistance(tS);
            boolean hitLimit = !Double.isNaN(sLimit) && (along - sLimit) * dir > 0;
            if (hitLimit) along = sLimit;
            // the displayed position advances at the current speed and converges
            // towards the computed one; a large jump is taken at once
            if (Double.isNaN(sDisp)) {
                sDisp = along;
            } else {
                // The step interval is clamped to 0..0.5 s, so a stalled caller does not jump the
                // display. The first step assumes 0.25 s.
                double dtS = lastStepMs > 0 ? Math.max(0.0, Math.min(0.5, (nowMs - lastStepMs) / 1000.0)) : 0.25;
                // The target only advances at the current speed inside the prediction window and
                // short of the turn limit. Otherwise it only converges.
                double target = sDisp + ((!overWindow && !hitLimit) ? dtS * (dir * speedAt(tS)) : 0.0);
                double gap = along - target;
                double next;
                if (Math.abs(gap) > TELEPORT_M) {
                    next = along;
                } else {
                    // With gain 0.35, a 10 m gap is closed by 3.5 m this step and the rest over
                    // the following steps.
                    next = target + tuning.convergeGain * gap;
                }
                // small backward corrections are held rather than shown
                sDisp = (next - sDisp) * dir < 0 && Math.abs(along - sDisp) < HOLD_BACKWARD_M ? sDisp : next;
            }
            // With holdAtTurnLimit off, reaching the limit drops to CTRV prediction for this step.
            if ((!hitLimit || tuning.holdAtTurnLimit) && sDisp >= 0.0 && sDisp <= line.totalLength()) {
                raw = Geo.pointAt(line, sDisp);
                walking = true;
            } else {
                walking = false;
            }
        } else {
            walking = false;
        }
        // Every branch leaves raw set: the outage walk, the line position, or CTRV here.
        if (!walking && !outage) {
            raw = predictCtrv(tS);
        }
        rawOutLat = raw[0];
        rawOutLon = raw[1];
        // Sources are compared by reference. A line identity marks line output, the sentinel
        // objects mark prediction and holds.
        Object src = walking ? line.identity() : SOURCE_PREDICT;
        mode = walking ? (line.kind() == SnapLine.Kind.ROAD ? Mode.ROAD : Mode.LINE) : Mode.PREDICT;
        boolean glide = tuning.predictGlide && !walking && newFix && src == lastSource;
        if (hasOut && (src != lastSource || glide)) {
            // blend from where the previous output was heading, so a source
            // change shows no jump
            double f = prevStepDtMs > 0 && lastStepMs > 0
                    ? Math.max(0.0, Math.min(2.0, (double) (nowMs - lastStepMs) / prevStepDtMs)) : 0;
            double outLatT = outLat + (outLat - prevOutLat) * f;
            double outLonT = outLon + (outLon - prevOutLon) * f;
            // 111 320 m per degree of latitude turns the offset into metres, so the 120 m cap and
            // the decay work in metres.
            blendNorth = (outLatT - raw[0]) * 111_320.0;
            blendEast = (outLonT - raw[1]) * Geo.metersPerDegLon(raw[0]);
            if (Math.hypot(blendEast, blendNorth) > 120.0) {
                blendNorth = 0;
                blendEast = 0;
            }
        }
        lastSource = src;
        if (hasOut) {
            prevOutLat = outLat;
            prevOutLon = outLon;
            // Must be recorded before lastStepMs is overwritten below.
            prevStepDtMs = lastStepMs > 0 ? (nowMs - lastStepMs) : 0;
        }
        outLat = raw[0] + blendNorth / 111_320.0;
        outLon = raw[1] + blendEast / Geo.metersPerDegLon(raw[0]);
        if (!hasOut) {
            prevOutLat = outLat;
            prevOutLon = outLon;
            prevStepDtMs = 0;
        }
        hasOut = true;
        lastStepMs = nowMs;
        // The blend shrinks to 55 % per step: 10 m becomes 5.5, 3.0, 1.7 m. Anything under 1 cm is
        // zeroed.
        blendEast *= BLEND_DECAY_PER_STEP;
        blendNorth *= BLEND_DECAY_PER_STEP;
        if (Math.abs(blendEast) < 0.01) blendEast = 0;
        if (Math.abs(blendNorth) < 0.01) blendNorth = 0;
        return true;
    }

    /* -- outputs ---------------------------------------------------------- */

    /** Latitude of the output, as computed by the last {@link #step}. */
    public double getLat() {
        return outLat;
    }

    public double getLon() {
        return outLon;
    }

    public Mode getMode() {
        return mode;
    }

    /** The currently carried line, or null. */
    public SnapLine getLine() {
        return line;
    }

    /**
     * Heading for the arrow in degrees, blended from {@code fallbackDeg}
     * towards the carried line's direction. While suspended beside a line the
     * heading taken from it is kept.
     */
    public float heading(float fallbackDeg) {
        boolean riding = (mode == Mode.LINE || mode == Mode.ROAD) && line != null && !Double.isNaN(sDisp);

        boolean holdLineHeading = tuning.keepLineHeadingWhileSuspended && !riding && !outage && line != null
                && suspended && !Float.isNaN(headingEma);

        if (!holdLineHeading) {
            if (outage && coast) {
                headingEma = Float.isNaN(headingEma) ? coastHeading : Geo.lerpAngle(headingEma, coastHeading, tuning.headingEma);
                headingWeight = Math.min(1f, headingWeight + HEADING_WEIGHT_STEP);
            } else if (riding) {
                float lh = tuning.centredHeadingChord ? centredLineHeading() : lookaheadLineHeading();
                headingEma = Float.isNaN(headingEma) ? lh : Geo.lerpAngle(headingEma, lh, tuning.headingEma);
                headingWeight = Math.min(1f, headingWeight + HEADING_WEIGHT_STEP);
            } else {
                headingWeight = Math.max(0f, headingWeight - HEADING_WEIGHT_STEP);
            }
        }
        if (headingWeight <= 0f || Float.isNaN(headingEma)) return limitTurnRate(fallbackDeg);
        // Each heading call moves the weight by 0.25, so the line heading takes full effect after
        // four riding calls and fades out over four.
        return limitTurnRate(Geo.lerpAngle(fallbackDeg, headingEma, headingWeight));
    }

    /**
     * Line heading over a chord centred slightly ahead of the displayed
     * position; its length grows with v² / {@link Tuning#cornerLatAccelMs2}
     * within the configured bounds.
     */
    private float centredLineHeading() {
        double v = fixSpeed;
        double window = Math.max(tuning.headingChordMinM,
                Math.min(tuning.headingChordMaxM, (v * v) / tuning.cornerLatAccelMs2));
        // The centre leads the displayed position by v × 0.25 s, 2.5 m at 10 m/s.
        double center = sDisp + dir * v * tuning.headingLeadS;
        double total = line.totalLength();
        double start = center - dir * window;
        double end = center + dir * window;
        if (tuning.headingChordStopsAtLimit && !Double.isNaN(sLimit) && (end - sLimit) * dir > 0.0) {
            end = sLimit;
        }
        start = Math.max(0.0, Math.min(total, start));
        end = Math.max(0.0, Math.min(total, end));
        // A chord under 1 m in the travel direction, at a line end, falls back to the tangent.
        if ((end - start) * dir < 1.0) {
            float t = Geo.tangentAt(line, Math.max(0.0, Math.min(total, sDisp)));
            return dir > 0 ? t : Geo.normalize(t + 180f);
        }
        double[] a = Geo.pointAt(line, start);
        double[] b = Geo.pointAt(line, end);
        return Geo.bearingDeg(a[0], a[1], b[0], b[1]);
    }

    /**
     * Line heading from the displayed position to a point ahead of it; at the
     * line ends the tangent is used.
     */
    private float lookaheadLineHeading() {
        // Look-ahead distance is speed × 0.5 s, kept within 5..25 m: 20 m/s looks 10 m ahead.
        double ahead = Math.max(HEADING_LOOKAHEAD_MIN_M, Math.min(HEADING_LOOKAHEAD_MAX_M, fixSpeed * tuning.headingLookaheadS));
        double t2 = sDisp + dir * ahead;
        if (!(t2 > 0 && t2 < line.totalLength())) {
            // the point ahead is past an end: use the tangent at the clamped position
            float t = Geo.tangentAt(line, Math.max(0.0, Math.min(line.totalLength(), sDisp)));
            return dir > 0 ? t : Geo.normalize(t + 180f);
        }
        double[] a = Geo.pointAt(line, sDisp);
        double[] b = Geo.pointAt(line, t2);
        return Geo.bearingDeg(a[0], a[1], b[0], b[1]);
    }

    /**
     * Limit how fast the displayed heading turns: the rate a constant lateral
     * acceleration allows at the current speed, clamped to the configured
     * bounds. The first heading is taken without a limit.
     */
    private float limitTurnRate(float desired) {
        // Time comes from the last step, so a second call within the same step skips the limit.
        long nowMs = lastStepMs;
        if (tuning.headingRateLatAccelMs2 > 0.0 && !Float.isNaN(lastHeadingOut) && lastHeadingStepMs > 0 && nowMs > lastHeadingStepMs) {
            double dt = Math.min(0.5, (nowMs - lastHeadingStepMs) / 1000.0);
            // The rotation rate allowed is lateral acceleration / speed. 6 m/s² at 10 m/s is 0.6
            // rad/s ≈ 34°/s. 30 m/s gives 11.5°/s, raised to 30. The 0.5 m/s floor avoids division
            // by zero.
            double rate = Math.toDegrees(tuning.headingRateLatAccelMs2 / Math.max(0.5, fixSpeed));
            rate = Math.max((double) tuning.headingRateMinDegS, Math.min((double) tuning.headingRateMaxDegS, rate));
            float maxStep = (float) (rate * dt);
            float diff = Geo.angleDiff(lastHeadingOut, desired);
            if (Math.abs(diff) > maxStep) desired = Geo.normalize(lastHeadingOut + Math.signum(diff) * maxStep);
        }
        lastHeadingOut = desired;
        lastHeadingStepMs = nowMs;
        return desired;
    }

    public String takeEvent() {
        String e = event;
        event = null;
        return e;
    }

    public String describe() {
        return String.format(Locale.ROOT,
                "mode=%s line=%s%s dir=%d sFix=%.1f sDisp=%.1f limit=%.1f v=%.1f a=%.2f w=%.1f°/s blend=%.1fm%s",
                mode, line != null ? line.kind() : "-", suspended ? "(suspended)" : "",
                dir, sFix, sDisp, sLimit, fixSpeed, accel, turnRate, Math.hypot(blendEast, blendNorth),
                outage ? String.format(Locale.ROOT, " outage%s %.0fm@%.1f", coast ? "(coast)" : "", outageWalkedM, outageSpeed) : "");
    }

    /* -- line matching ---------------------------------------------------- */

    private void match(SnapLine lineCand, SnapLine roadCand) {
        if (line != null) {
            // the line to keep: the same navigation/track line, or for roads the
            // current road candidate (else the road itself)
            SnapLine keep = line.kind() == SnapLine.Kind.ROAD ? (roadCand != null ? roadCand : line)
                    : (lineCand != null && lineCand.identity() == line.identity()) ? lineCand : null;
            // Cleared here, because fits sets it only on a gross miss.
            failedBadly = false;
            if (keep != null && fits(keep, true)) {
                // proj still holds the projection from fits(keep). Nothing may project into proj
                // between that call and switchTo.
                offsetEma = Double.isNaN(offsetEma) ? proj.crossM
                        : offsetEma + OFFSET_EMA_ALPHA * (proj.crossM - offsetEma);
                if (offsetEma > maxMeanOffset(line.kind())) {
                    event = String.format(Locale.ROOT,
                            "release %s: fixes average %.1f m off it", line.kind(), offsetEma);
                    releaseLine();
                } else {
                    switchTo(keep, dirFor(keep), proj.alongM);
                    releaseCount = 0;
                }
            } else if (keep != null && !failedBadly && ++releaseCount < RELEASE_FIXES) {
                // a mild misfit only suspends the line for now
                event = "suspend " + line.kind() + ": " + fitFail;
                suspended = true;
            } else {
                event = "release " + line.kind() + ": "
                        + (keep == null ? "no longer tracked" : fitFail);
                releaseLine();
            }
        }

        // Acquiring runs with no line, or while on a road, so a fitting navigation or track line
        // takes over from a road.
        if (line == null || line.kind() == SnapLine.Kind.ROAD) {
            if (lineCand == null || !fits(lineCand, false)) {
                // The road candidate is only tried when no line is carried at all.
                lineCand = (line == null && roadCand != null && fits(roadCand, false)) ? roadCand : null;
            }
            if (lineCand == null) {
                pendingCount = 0;
                pendingKind = null;
            } else {
                if (pendingKind == lineCand.kind()) {
                    pendingCount++;
                } else {
                    pendingKind = lineCand.kind();
                    pendingCount = 1;
                }
                // A navigation line is taken on its first fitting fix. Other kinds need two
                // consecutive fitting fixes of the same kind.
                int need = lineCand.kind() == SnapLine.Kind.NAVIGATION ? NAV_ACQUIRE_FIXES : ACQUIRE_FIXES;
                if (pendingCount >= need) {
                    // proj here comes from the last successful fits call, on whichever candidate
                    // was chosen.
                    event = String.format(Locale.ROOT, "acquire %s: %.1f m off",
                            lineCand.kind(), proj.crossM);
                    switchTo(lineCand, dirFor(lineCand), proj.alongM);
                    offsetEma = proj.crossM;
                    releaseCount = 0;
                    pendingCount = 0;
                    pendingKind = null;
                }
            }
        } else {
            pendingCount = 0;
            pendingKind = null;
        }
    }

    /**
     * Whether {@code line} fits the current fix, strictly (to keep it) or to
     * acquire it. Leaves the fix's projection in {@link #proj}; on failure
     * {@link #fitFail} says why.
     */
    private boolean fits(SnapLine line, boolean strict) {
        if (line == null || line.size() < 2) return false;
        boolean self = this.line != null && line.identity() == this.line.identity();
        double expAlong = Double.NaN;
        // For another line, the carried line's expected point is projected onto it. It only
        // becomes the search centre when that point lies within 5 m of the other line.
        if (strict && !Double.isNaN(expectedAlong)) {
            if (self) {
                expAlong = expectedAlong;
            } else {
                double hint0 = !Double.isNaN(line.hintAlongM()) ? line.hintAlongM() : 0;
                Geo.project(line, expLat, expLon, hint0 - LINE_WINDOW_M, hint0 + LINE_WINDOW_M,
                        hint0, HINT_ALONG_WEIGHT, proj2);
                if (proj2.isValid() && proj2.crossM < 5.0) expAlong = proj2.alongM;
            }
        }
        // search around the expected position, else around the line's hint, else everywhere
        if (!Double.isNaN(expAlong)) {
            Geo.project(line, fixLat, fixLon, expAlong - LINE_WINDOW_M, expAlong + LINE_WINDOW_M,
                    expAlong, HELD_ALONG_WEIGHT, proj);
        } else if (!Double.isNaN(line.hintAlongM())) {
            double a0 = line.hintAlongM();
            Geo.project(line, fixLat, fixLon, a0 - LINE_WINDOW_M, a0 + LINE_WINDOW_M,
                    a0, HINT_ALONG_WEIGHT, proj);
        } else {
            Geo.project(line, fixLat, fixLon, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, proj);
        }
        if (!proj.isValid()) {
            fitFail = "no match";
            if (strict) resetDrift();
            return false;
        }

        SnapLine.Kind kind = line.kind();
        double corridor = strict ? keepCorridor(kind) : acquireCorridor(kind);
        if (proj.crossM > corridor) {
            // far outside the corridor: no suspension, release at once
            if (strict && proj.crossM > DROP_NOW_CROSS_FACTOR * corridor) failedBadly = true;
            fitFail = String.format(Locale.ROOT, "%.1f m off", proj.crossM);
            if (strict) resetDrift();
            return false;
        }

        if (!Double.isNaN(expAlong)) {
            // Example: 12 m of expected travel gives 8 + 3 = 11 m tolerance. A miss beyond 2 × 11
            // + 10 = 32 m is a gross miss.
            double tol = tuning.alongTolM + tuning.alongTolPerMetre * expTravelM + alongTolExtraM;
            double miss = Math.abs(proj.alongM - expAlong);
            if (miss > tol) {
                if (miss > 2.0 * tol + 10.0) failedBadly = true;
                fitFail = String.format(Locale.ROOT, "%.1f m from where expected along it (tol %.1f)", miss, tol);
                if (strict) resetDrift();
                return false;
            }
        }

        if (!strict) {
            float minSpeed = line.kind() == SnapLine.Kind.ROAD ? tuning.roadMinSpeedMs : LINE_MIN_SPEED_MS;
            // acquiring needs an accurate, moving fix with a bearing
            if (fixAccuracy > ACQUIRE_MAX_ACCURACY_M || fixSpeed < minSpeed || !fixHasBearing) {
                fitFail = "fix too poor or too slow to get on";
                return false;
            }
        }
        // Alignment is only judged when the fix bearing is usable: present, and speed at least 2.5
        // m/s.
        boolean reliableMapHeading = fixHasBearing && fixSpeed >= LINE_MIN_SPEED_MS;
        if (reliableMapHeading) {
            float a = strict && proj.crossM <= ALIGN_WINDOW_MAX_CROSS_M
                    ? alignNear(line, proj.alongM)
                    : alignAt(line, proj.alongM);
            float limit = strict ? KEEP_ALIGN_DEG : ACQUIRE_ALIGN_DEG;
            if (a > limit) {
                fitFail = String.format(Locale.ROOT, "heading %.0f° off it", a);
                if (strict) resetDrift();
                return false;
            }
        }
        if (strict && tuning.driftRelease) {
            // the course is only recorded when the fix bearing is usable
            pushDrift(signedOffset(line), reliableMapHeading ? signedCourse(line) : Float.NaN);
            String drift = ridingAway();
            if (drift != null) {
                fitFail = drift;
                return false;
            }
        }
        return true;
    }

    /** Angle between the line direction at {@code along} and the fix bearing. */
    private float alignAt(SnapLine line, double along) {
        float d = lineDirectionAt(line, along);
        float diff = Math.abs(Geo.angleDiff(d, fixBearing));
        // A line without a required direction folds the angle, so riding it backwards at 170°
        // counts as 10°.
        if (line.requiredDirection() <= 0 && diff > 90f) diff = 180f - diff; // traversal either way
        return diff;
    }

    /** Smallest {@link #alignAt} within a speed-dependent window around {@code along}. */
    private float alignNear(SnapLine line, double along) {
        float best = alignAt(line, along);
        if (tuning.alignWindowS <= 0.0) return best;
        double window = Math.max(tuning.alignWindowMinM,
                Math.min(tuning.alignWindowMaxM, fixSpeed * tuning.alignWindowS));
        double total = line.totalLength();
        // The window is speed × 0.8 s within 5..12 m. At 12 m/s that is 9.6 m, checked at 2, 4, 6
        // and 8 m either side.
        for (double d = ALIGN_WINDOW_STEP_M; d <= window + 1e-9; d += ALIGN_WINDOW_STEP_M) {
            double a = along - d;
            if (a >= 0.0) best = Math.min(best, alignAt(line, a));
            a = along + d;
            if (a <= total) best = Math.min(best, alignAt(line, a));
        }
        return best;
    }

    /**
     * Cross offset of the fix from the line, signed by the side of the line
     * relative to the travel direction.
     */
    private double signedOffset(SnapLine line) {
        double[] foot = Geo.pointAt(line, proj.alongM);
        float toRider = Geo.bearingDeg(foot[0], foot[1], fixLat, fixLon);
        float segBrg = proj.segmentBearing;
        float d = Geo.angleDiff(segBrg, toRider);
        // Multiplied by dir so the sign is the side relative to travel, not to digitization.
        return (d > 0f ? 1.0 : (d < 0f ? -1.0 : 0.0)) * dir * proj.crossM;
    }

    /**
     * Angle from the line's local travel direction (over ±DRIFT_CHORD_HALF_M
     * around the foot point) to the fix bearing. NaN where the line is too
     * short there or bends too much.
     */
    private float signedCourse(SnapLine line) {
        double along = proj.alongM;
        double total = line.totalLength();
        double a0 = Math.max(0.0, along - DRIFT_CHORD_HALF_M);
        double a1 = Math.min(total, along + DRIFT_CHORD_HALF_M);
        if (a1 - a0 < 0.5) return Float.NaN;
        double[] p0 = Geo.pointAt(line, a0);
        double[] pm = Geo.pointAt(line, along);
        double[] p1 = Geo.pointAt(line, a1);
        // in a bend the chord direction says nothing about riding away
        if ((along - a0) > 1.0 && (a1 - along) > 1.0
                && Math.abs(Geo.angleDiff(Geo.bearingDeg(p0[0], p0[1], pm[0], pm[1]), Geo.bearingDeg(pm[0], pm[1], p1[0], p1[1]))) > tuning.driftMaxBendDeg) {
            return Float.NaN;
        }
        float brg = Geo.bearingDeg(p0[0], p0[1], p1[0], p1[1]);
        if (dir < 0) brg = Geo.normalize(brg + 180f); // in the travel direction
        return Geo.angleDiff(brg, fixBearing);
    }

    private void pushDrift(double offset, float course) {
        // Keeps the newest 8 entries, oldest first, shifting out the oldest when full.
        if (driftN == DRIFT_HISTORY) {
            System.arraycopy(driftOff, 1, driftOff, 0, DRIFT_HISTORY - 1);
            System.arraycopy(driftCourse, 1, driftCourse, 0, DRIFT_HISTORY - 1);
            driftN--;
        }
        driftOff[driftN] = offset;
        driftCourse[driftN] = course;
        driftN++;
    }

    private void resetDrift() {
        driftN = 0;
    }

    /**
     * Why the fixes are riding away from the carried line, or null. Two
     * patterns count:
     * <ul>
     *   <li>a sharp course away from the line on the side the fix already is,
     *       with the offset growing since the previous fix;</li>
     *   <li>the last {@link Tuning#driftFixes} fixes all on the same side with
     *       courses pointing away, a mean course of at least
     *       {@link Tuning#driftAngleDeg} and an offset grown by at least
     *       {@link Tuning#driftGrowthM}.</li>
     * </ul>
     */
    private String ridingAway() {
        int n = tuning.driftFixes;
        int last = driftN - 1;
        // Empty history: nothing to judge.
        if (last < 0) return null;

        double offNow = driftOff[last];
        if (Math.abs(offNow) < tuning.driftMinOffsetM) return null;
        double side = Math.signum(offNow);
        float courseNow = driftCourse[last];
        // Sharp case: course at least 15° towards the side the fix is on, the previous fix on the
        // same side, and the offset grown since.
        if (last >= 1 && !Float.isNaN(courseNow)
                && Math.signum(courseNow) == side && Math.abs(courseNow) >= tuning.driftSharpDeg
                && Math.signum(driftOff[last - 1]) == side && Math.abs(offNow) > Math.abs(driftOff[last - 1])) {
            return String.format(Locale.ROOT, "riding away from it: %.1f m off, heading %.0f° away",
                    Math.abs(offNow), Math.abs(courseNow));
        }

        if (driftN < n) return null;
        int first = last - n + 1;
        double courseSum = 0;
        for (int i = first; i <= last; i++) {
            float c = driftCourse[i];
            // One NaN course, a course towards the line, or a side change in the window clears the
            // slow drift.
            if (Float.isNaN(c) || Math.signum(c) != side || Math.signum(driftOff[i]) != side) return null;
            courseSum += Math.abs(c);
        }
        double courseMean = courseSum / n;
        double growth = Math.abs(offNow) - Math.abs(driftOff[first]);
        if (courseMean < tuning.driftAngleDeg || growth < tuning.driftGrowthM) return null;
        return String.format(Locale.ROOT, "riding away from it: %.1f m off, heading %.0f° away, +%.1f m",
                Math.abs(offNow), courseMean, growth);
    }

    private int dirFor(SnapLine line) {
        // a required direction wins over the fix bearing
        if (line.requiredDirection() > 0) return 1;
        if (fixHasBearing && fixSpeed >= LINE_MIN_SPEED_MS) {
            float lineBrng = lineDirectionAt(line, proj.alongM);
            // Travel with the digitization when the bearing is within 90° of the line direction,
            // against it otherwise.
            return Math.abs(Geo.angleDiff(lineBrng, fixBearing)) <= 90f ? 1 : -1;
        }
        // Without a bearing, the same line keeps its current direction.
        if (this.line != null && line.identity() == this.line.identity()) return dir;
        // no usable bearing: take the line's hint, else travel with the digitization
        return line.hintDirection() != 0 ? line.hintDirection() : 1;
    }

    /** Line direction at {@code along}, over a chord of ±DIRECTION_CHORD_HALF_M. */
    private static float lineDirectionAt(SnapLine line, double along) {
        double total = line.totalLength();
        double a0 = Math.max(0.0, along - DIRECTION_CHORD_HALF_M);
        double a1 = Math.min(total, along + DIRECTION_CHORD_HALF_M);
        if (a1 - a0 < 0.5) return Geo.tangentAt(line, along);
        double[] p0 = Geo.pointAt(line, a0);
        double[] p1 = Geo.pointAt(line, a1);
        return Geo.bearingDeg(p0[0], p0[1], p1[0], p1[1]);
    }

    /**
     * Carry {@code line} from {@code along} on. A new or resumed line takes its
     * displayed position from the projection of the current output; on the
     * same line only a direction change restarts it.
     */
    private void switchTo(SnapLine line, int newDir, double along) {
        boolean same = this.line != null && line.identity() == this.line.identity();
        if (this.line == null || this.line.kind() != line.kind()) {
            resetDrift();
        }
        if (same && !suspended) {
            // On the same, unsuspended line the displayed position continues, unless the direction
            // flips.
            if (newDir != dir) sDisp = Double.NaN;
        } else {
            sDisp = Double.NaN;
            if (hasOut) {
                // A new or resumed line starts from the current output's projection, if it is
                // within 30 m. Otherwise sDisp stays NaN and step takes the computed position.
                Geo.project(line, outLat, outLon, along - LINE_WINDOW_M, along + LINE_WINDOW_M,
                        along, HINT_ALONG_WEIGHT, proj2);
                if (proj2.isValid() && proj2.crossM <= CARRY_MAX_CROSS_M) {
                    sDisp = proj2.alongM;
                }
                // A road handing over to another road within 1 m keeps lastSource equal, so step
                // starts no blend.
                if (!suspended && this.line != null && this.line.kind() == SnapLine.Kind.ROAD
                        && line.kind() == SnapLine.Kind.ROAD
                        && lastSource == this.line.identity()
                        && proj2.isValid() && proj2.crossM <= SEAMLESS_RELAY_M) {
                    // one road continuing as another at the same spot: no blend
                    lastSource = line.identity();
                }
            }
        }
        this.line = line;
        dir = newDir;
        sFix = along;
        sFixCaptureMs = fixCaptureMs;
        sFixSpeed = fixSpeed;
        suspended = false;
    }

    private void releaseLine() {
        line = null;
        sFix = Double.NaN;
        sDisp = Double.NaN;
        sLimit = Double.NaN;
        suspended = false;
        releaseCount = 0;
        offsetEma = Double.NaN;
        resetDrift();
    }

    /**
     * Acquire corridors: navigation 10 m, road 12 m, others 8 m.
     */
    private double acquireCorridor(SnapLine.Kind kind) {
        switch (kind) {
            case NAVIGATION: return NAV_ACQUIRE_CROSS_M;
            case ROAD: return tuning.roadAcquireCrossM;
            default: return GPX_ACQUIRE_CROSS_M;
        }
    }

    /**
     * Keep corridors are wider: navigation 20 m, road 18 m, others 16 m.
     */
    private double keepCorridor(SnapLine.Kind kind) {
        switch (kind) {
            case NAVIGATION: return NAV_KEEP_CROSS_M;
            case ROAD: return tuning.roadKeepCrossM;
            default: return GPX_KEEP_CROSS_M;
        }
    }

    private double maxMeanOffset(SnapLine.Kind kind) {
        switch (kind) {
            case NAVIGATION: return NAV_MAX_MEAN_OFFSET_M;
            case ROAD: return tuning.roadMaxMeanOffsetM;
            default: return GPX_MAX_MEAN_OFFSET_M;
        }
    }

    /**
     * Along position of the first turn ahead whose direction differs from the
     * fix bearing by more than the tolerance (which grows with distance at the
     * allowed lateral acceleration), or NaN.
     */
    private double turnLimit() {
        // Written as a negated comparison so a NaN speed also gives no limit.
        if (fixHasBearing && !(fixSpeed < LINE_MIN_SPEED_MS)) {
            double v = fixSpeed;
            // The tolerance grows with travel time at the turn rate this lateral acceleration
            // allows. At 10 m/s with 8 m/s², the rate is 0.8 rad/s, about 45.8°/s. At d = 20 m (2
            // s) that gives 25 + 91.7 ≈ 117°. The speed floor of 3 m/s keeps the rate finite when
            // slow.
            double degPerM = Math.toDegrees(tuning.latAccelMaxMs2 / Math.max(3.0, v));
            // Scan span: 1.5 s × 10 m/s + 10 = 25 m, in 2 m steps. The scan stops at either end of
            // the line.
            double span = tuning.maxPredictS * v + 10.0;
            double total = line.totalLength();
            for (double d = LIMIT_SCAN_STEP_M; d <= span; d += LIMIT_SCAN_STEP_M) {
                double s = sFix + dir * d;
                if (s < 0.0 || s > total) break;
                double[] a = Geo.pointAt(line, Math.max(0.0, Math.min(total, s - dir * HEADING_CHORD_HALF_M)));
                double[] b = Geo.pointAt(line, Math.max(0.0, Math.min(total, s + dir * HEADING_CHORD_HALF_M)));
                // A chord clamped to zero length at a line end has no bearing and is skipped.
                if (a[0] != b[0] || a[1] != b[1]) {
                    float brg = Geo.bearingDeg(a[0], a[1], b[0], b[1]);
                    double tol = tuning.turnToleranceDeg + d / v * degPerM;
                    if (Math.abs(Geo.angleDiff(fixBearing, brg)) > tol) {
                        // Returns the last scanned position that still passed, so the cap sits
                        // before the turn, not in it.
                        return sFix + dir * (d - LIMIT_SCAN_STEP_M);
                    }
                }
            }
            return Double.NaN;
        }
        return Double.NaN;
    }

    /* -- outage walking ----------------------------------------------------- */

    private boolean canWalkOutage() {
        if (!tuning.outageWalk || !outageAllowed || !hasOut) return false;
        if (fixSpeed < tuning.outageMinSpeedMs) return false;
        // Either a bearing to coast on or a line position to walk from is needed.
        return fixHasBearing || (line != null && !suspended && !Double.isNaN(sDisp));
    }

    /**
     * Start an outage: walk on along the carried line at the predicted speed,
     * or coast straight on from the last output when no usable line position
     * exists.
     */
    private void startOutage(long nowMs) {
        outage = true;
        outageConfirmed = false;
        outageStartMs = nowMs;
        outageWalkedM = 0;
        nextRelayM = 0;
        // The walk speed is fixed at the predicted speed at the end of the horizon, which includes
        // braking.
        outageSpeed = (float) speedAt(tuning.maxPredictS);
        hasPending = false;
        coast = false;
        shadowRoad = null;
        // Without a line position inside the line and short of the turn limit, the outage coasts
        // from the last raw output.
        if (line == null || suspended || Double.isNaN(sDisp)
                || sDisp < 0.0 || sDisp > line.totalLength()
                || (!Double.isNaN(sLimit) && (sDisp - sLimit) * dir > 0)) {
            startCoast(rawOutLat, rawOutLon, pinHeading(),
                    Math.abs(turnRate) >= tuning.turnRateDeadbandDegS ? turnRate : 0f);
        }
    }

    /**
     * Outage confirmed: keep walking the carried line, or, when coasting, try
     * the last fix's road, the suspended line, the map's road and the last
     * line candidate in turn. Walking a non-road line seeds a shadow road.
     */
    private void confirmOutage(long nowMs) {
        outageConfirmed = true;
        // Tried in order: the last fix's road, the suspended line, the map's road, the last line
        // candidate. The first success wins.
        if (coast || line == null) {
            float h = coastHeading;
            if (walkRidersRoad(nowMs)) {
                event = "outage: walking the road of the last fix";
                return;
            }
            if (line != null && suspended && walkLineAt(line, coastLat, coastLon, h)) {
                event = "outage: back on the " + line.kind();
            } else {
                if (walkRoadAt(coastLat, coastLon, h, OUTAGE_ROAD_KEEP_M)) {
                    event = "outage: walking the map's road";
                    return;
                }
                if (lastLineCand != null && walkLineAt(lastLineCand, coastLat, coastLon, h)) {
                    // walkLineAt has already made lastLineCand the carried line, so this names its
                    // kind.
                    event = "outage: walking the " + line.kind();
                } else {
                    event = "outage: straight on (" + walkFail + ")";
                    return;
                }
            }
            // Only non-road lines get a shadow road. A road walk relays itself.
            if (line.kind() != SnapLine.Kind.ROAD) {
                seedShadow();
                checkLineAgainstShadow();
            }
            return;
        }
        event = "outage: walking the " + line.kind();
        if (line.kind() == SnapLine.Kind.ROAD) return;
        seedShadow();
        checkLineAgainstShadow();
    }

    /** Coast heading entering an outage: the fix bearing turned on over the prediction horizon. */
    private float pinHeading() {
        float turn = Math.abs(turnRate) >= tuning.turnRateDeadbandDegS ? turnRate : 0f;
        // The bearing turned on over the horizon: 10°/s × 1.5 s adds 15°.
        return Geo.normalize(fixBearing + (float) (turn * tuning.maxPredictS));
    }

    /** Advance the walk by the outage speed and return the walked position. */
    private double[] walkOutage(long nowMs) {
        // Same clamping as the line step: 0..0.5 s, 0.25 s on the first step.
        double dt = lastStepMs > 0 ? Math.max(0.0, Math.min(0.5, (nowMs - lastStepMs) / 1000.0)) : 0.25;
        if (!coast) {
            double d = outageSpeed * dt;
            outageWalkedM += d;
            sDisp += dir * d;
            if (line.kind() == SnapLine.Kind.ROAD) {
                // near the end of the road: look for the map's road beyond it
                double remaining = dir > 0 ? line.totalLength() - sDisp : sDisp;
                // Within 120 m of the road's end, the next road is sought every 20 m walked.
                if (remaining < OUTAGE_RELAY_AHEAD_M && outageWalkedM >= nextRelayM) {
                    nextRelayM = outageWalkedM + 20.0;
                    relayRoad();
                }
            } else {
                // the shadow road walks along with the line
                if (shadowRoad != null) {
                    // The shadow road is always walked with its digitization.
                    shadowS += d;
                    if (shadowRoad.totalLength() - shadowS < OUTAGE_RELAY_AHEAD_M
                            && outageWalkedM >= nextShadowRelayM) {
                        nextShadowRelayM = outageWalkedM + 20.0;
                        relayShadow();
                    }
                }
                if (outageConfirmed && outageWalkedM >= nextStrayCheckM) {
                    checkLineAgainstShadow();
                }
            }
            if (sDisp < 0 || sDisp > line.totalLength()) {
                double[] end = Geo.pointAt(line, sDisp); // walked past an end of the line
                float travel = travelHeadingAt(line, Math.max(0.0, Math.min(line.totalLength(), sDisp)), dir);
                if (line.kind() == SnapLine.Kind.NAVIGATION) {
                    // A navigation walk stops at the route's end instead of coasting on.
                    sDisp = Math.max(0.0, Math.min(line.totalLength(), sDisp)); // stay at the end of the route
                } else if (line.kind() == SnapLine.Kind.ROAD || !walkRoadAt(end[0], end[1], travel, 5.0)) {
                    startCoast(end[0], end[1], travel, 0f);
                }
            }
            if (!coast) return Geo.pointAt(line, sDisp);
        }
        // coasting: straight on with a decaying turn rate, slowing down after a long outage
        if (outageConfirmed) {
            // The turn decays to 0.75 per 0.25 s: 20°/s becomes about 6.3°/s after 1 s. It drops
            // to zero below 1°/s.
            coastTurn *= (float) Math.pow(COAST_TURN_DECAY, dt / 0.25);
            if (Math.abs(coastTurn) < 1f) coastTurn = 0f;
        }
        coastHeading = Geo.normalize(coastHeading + (float) (coastTurn * dt));
        // Full speed up to 90 s of outage, half at 105 s, standstill from 120 s.
        double d = outageSpeed * coastSpeedFactor(nowMs - outageStartMs) * dt;
        outageWalkedM += d;
        double[] next = Geo.offset(coastLat, coastLon, coastHeading, d);
        coastLat = next[0];
        coastLon = next[1];
        // While coasting, a map road is looked for every 50 m walked.
        if (outageConfirmed && outageWalkedM >= nextCoastRoadM) {
            nextCoastRoadM = outageWalkedM + OUTAGE_COAST_ROAD_CHECK_M;
            if (walkRoadAt(coastLat, coastLon, coastHeading, OUTAGE_ROAD_KEEP_M)) {
                coast = false;
                event = "outage: walking the map's road";
                return Geo.pointAt(line, sDisp);
            }
        }
        return new double[]{coastLat, coastLon};
    }

    private void startCoast(double lat, double lon, float heading, float turn) {
        coast = true;
        coastLat = lat;
        coastLon = lon;
        coastHeading = heading;
        coastTurn = turn;
        nextCoastRoadM = outageWalkedM + OUTAGE_COAST_ROAD_CHECK_M;
    }

    private void walkOn(SnapLine line, int d, double s) {
        this.line = line;
        dir = d;
        sDisp = s;
        suspended = false;
        sLimit = Double.NaN;
        offsetEma = Double.NaN;
        releaseCount = 0;
        resetDrift();
        coast = false;
    }

    /** Walk the last fix's road candidate if the fix was on it. */
    private boolean walkRidersRoad(long nowMs) {
        SnapLine road = lastRoadCand;
        if (road == null || Double.isNaN(road.hintAlongM())) return false;
        double a = road.hintAlongM();
        double[] foot = Geo.pointAt(road, a);
        if (Geo.distanceM(foot[0], foot[1], fixLat, fixLon) > OUTAGE_ROAD_NEAR_M) return false;
        // Position on the road advanced from the fix's foot point at the outage speed, for the fix
        // age plus lead. The road is walked with its digitization.
        double s = a + outageSpeed * (nowMs - fixCaptureMs + tuning.leadMs) / 1000.0;
        // A position past the road's end does not take the road.
        if (s > road.totalLength()) return false;
        walkOn(road, 1, s);
        return true;
    }

    /** Walk the map's road at the coordinates if it lies within {@code maxOffsetM}. */
    private boolean walkRoadAt(double lat, double lon, float heading, double maxOffsetM) {
        if (roadSource == null) {
            walkFail = "no map";
            return false;
        }
        SnapLine road = roadSource.roadFor(lat, lon, outageSpeed, heading, true);
        if (road == null) {
            walkFail = "no road here";
            return false;
        }
        Geo.project(road, lat, lon, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, proj2);
        if (!proj2.isValid() || proj2.crossM > maxOffsetM) {
            walkFail = String.format(Locale.ROOT, "the road is %.0f m off", proj2.crossM);
            return false;
        }
        walkOn(road, 1, proj2.alongM);
        return true;
    }

    /** Walk the given line if the coordinates sit on it, in the direction that matches {@code heading}. */
    private boolean walkLineAt(SnapLine line, double lat, double lon, float heading) {
        if (line.size() < 2) return false;
        double hint = line.hintAlongM();
        if (!Double.isNaN(hint)) {
            Geo.project(line, lat, lon, hint - LINE_WINDOW_M, hint + LINE_WINDOW_M, hint, HINT_ALONG_WEIGHT, proj2);
        } else {
            Geo.project(line, lat, lon, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, proj2);
        }
        if (!proj2.isValid() || proj2.crossM > keepCorridor(line.kind())) return false;
        float brg = lineDirectionAt(line, proj2.alongM);
        float aligned = Math.abs(Geo.angleDiff(brg, heading));
        int d;
        // Within 45° walks with the digitization. From 135° walks against it, if the line allows
        // that. Anything between is refused.
        if (aligned <= 45f) d = 1;
        else if (line.requiredDirection() <= 0 && aligned >= 135f) d = -1;
        else return false;
        walkOn(line, d, proj2.alongM);
        return true;
    }

    private static float travelHeadingAt(SnapLine line, double along, int dir) {
        float t = lineDirectionAt(line, along);
        return dir > 0 ? t : Geo.normalize(t + 180f);
    }

    /** Take the last fix's road as the shadow road that walks along with a non-road line. */
    private void seedShadow() {
        shadowRoad = null;
        nextShadowRelayM = 0;
        SnapLine road = lastRoadCand;
        if (road == null || roadSource == null || Double.isNaN(road.hintAlongM())) return;
        double a = road.hintAlongM();
        double[] foot = Geo.pointAt(road, a);
        if (Geo.distanceM(foot[0], foot[1], fixLat, fixLon) > OUTAGE_ROAD_NEAR_M) return;
        // The foot point is moved on by how far the walk has carried past the last fit.
        double s = a + (Double.isNaN(sFix) ? 0.0 : Math.max(0.0, (sDisp - sFix) * dir)); // advanced by the walk since the fix
        shadowRoad = road;
        shadowS = s;
    }

    private void relayShadow() {
        if (roadSource == null || shadowRoad == null) return;
        double s = Math.max(0.0, Math.min(shadowRoad.totalLength(), shadowS));
        double[] at = Geo.pointAt(shadowRoad, s);
        SnapLine next = roadSource.roadFor(at[0], at[1], outageSpeed, travelHeadingAt(shadowRoad, s, 1), true);
        if (next == null) return;
        Geo.project(next, at[0], at[1], Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, proj2);
        // only a road that reaches further ahead replaces the shadow
        if (proj2.isValid() && proj2.crossM <= 3.0
                && next.totalLength() - proj2.alongM > (shadowRoad.totalLength() - s) + 1.0) {
            shadowRoad = next;
            // Keeps any overshoot of shadowS beyond the clamped position.
            shadowS = proj2.alongM + (shadowS - s);
        }
    }

    /**
     * Check whether the walked line still follows the shadow road. If it leaves
     * it, follow the line when it runs along other roads, else walk the shadow
     * road. Without a shadow road, seed one from the map's road under the line.
     */
    private void checkLineAgainstShadow() {
        nextStrayCheckM = outageWalkedM + OUTAGE_STRAY_CHECK_M;
        if (roadSource == null || line == null || line.kind() == SnapLine.Kind.ROAD) {
            return;
        }
        if (shadowRoad != null) {
            Geo.Projection p = new Geo.Projection();
            // first distance ahead where the line leaves the shadow road, NaN if none
            double stray = Double.NaN;
            // Samples every 20 m up to 200 m ahead. Each projection is limited to 60 m behind
            // through 120 m past the sample.
            for (double off = 0; off <= OUTAGE_STRAY_SPAN_M; off += OUTAGE_STRAY_STEP_M) {
                double s = sDisp + dir * off;
                if (s < 0 || s > line.totalLength()) break;
                if (shadowS + off > shadowRoad.totalLength()) break;
                double[] at = Geo.pointAt(line, s);
                Geo.project(shadowRoad, at[0], at[1], shadowS - 60.0, shadowS + off + 120.0, p);
                if (!p.isValid()) break;
                if (p.crossM > tuning.outageLineOffRoadM) { stray = off; break; }
            }
            if (Double.isNaN(stray)) return;
            if (lineRunsAlongRoads(stray)) {
                // the line turns onto other roads: keep following it
                event = "outage: the " + line.kind() + " turns off the road — following it";
                shadowRoad = null;
                // Makes the next step check again, which seeds a shadow from the road under the
                // line.
                nextStrayCheckM = outageWalkedM;
            } else {
                event = "outage: the " + line.kind() + " leaves the road \u2014 walking the road";
                walkOn(shadowRoad, 1, Math.max(0.0, Math.min(shadowRoad.totalLength(), shadowS)));
                shadowRoad = null;
            }
            return;
        }
        double[] foot = Geo.pointAt(line, sDisp);
        SnapLine ownRoad = roadSource.roadFor(foot[0], foot[1], outageSpeed, travelHeadingAt(line, sDisp, dir), true);
        if (ownRoad == null) return;
        Geo.project(ownRoad, foot[0], foot[1], Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, proj2);
        if (proj2.isValid() && proj2.crossM <= OUTAGE_ROAD_NEAR_M) {
            shadowRoad = ownRoad;
            shadowS = proj2.alongM;
            nextShadowRelayM = 0;
        }
    }

    /**
     * Whether the line ahead, from {@code firstOffM} on, mostly runs near some
     * map road. Without map knowledge it is assumed to.
     */
    private boolean lineRunsAlongRoads(double firstOffM) {
        int samples = 0;
        int hits = 0;
        for (double off = firstOffM; off <= firstOffM + OUTAGE_STRAY_SPAN_M; off += OUTAGE_STRAY_STEP_M) {
            double s = sDisp + dir * off;
            if (s < 0 || s > line.totalLength()) break;
            double[] at = Geo.pointAt(line, s);
            double d = roadSource.distanceToRoad(at[0], at[1],
                    travelHeadingAt(line, s, dir), 10.0);
            // Unknown distance means no map knowledge: assume the line follows roads.
            if (Double.isNaN(d)) return true;
            samples++;
            if (d <= OUTAGE_TURN_ON_ROAD_M) hits++;
        }
        // 90 % of samples must lie within 5 m of a road: 9 of 10, or all of 1.
        return samples == 0 || hits >= samples * OUTAGE_TURN_ON_ROAD_SHARE;
    }

    private void relayRoad() {
        if (roadSource == null) return;
        double s = Math.max(0.0, Math.min(line.totalLength(), sDisp));
        double[] at = Geo.pointAt(line, s);
        SnapLine next = roadSource.roadFor(at[0], at[1], outageSpeed, travelHeadingAt(line, s, dir), true);
        if (next == null) return;
        Geo.project(next, at[0], at[1], Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, proj2);
        // only a road that reaches further ahead than the remaining one is taken
        double room = dir > 0 ? line.totalLength() - sDisp : sDisp;
        if (proj2.isValid() && proj2.crossM <= 3.0 && next.totalLength() - proj2.alongM > room + 1.0) {
            // Keeps the part walked past the clamped end, in the new road's direction.
            walkOn(next, 1, proj2.alongM + (sDisp - s) * dir);
        }
    }

    /** Why the fix cannot be believed during an outage, or null when it is plausible. */
    private String unbelievable(double lat, double lon, float speedMs, float bearingDeg,
                                boolean hasBearing, float accuracyM, long captureMs) {
        if (accuracyM > tuning.outageFixMaxAccuracyM) {
            return String.format(Locale.ROOT, "±%.0f m", accuracyM);
        }
        // While coasting, any fix accurate enough is believed.
        if (coast || line == null) return null;
        // Example: 25 m + 0.1 × 300 m walked + 8 m accuracy = 63 m allowed along the line.
        double tol = tuning.outageFixNearM + tuning.outageFixPerMetre * outageWalkedM + accuracyM;
        double expected = walkAlongAt(captureMs);
        // The search reaches 50 m past the tolerance on each side, so the rejection reason can
        // report how far off the fix was.
        Geo.project(line, lat, lon, expected - tol - 50.0, expected + tol + 50.0, expected, HELD_ALONG_WEIGHT, proj2);
        if (proj2.isValid() && proj2.crossM <= keepCorridor(line.kind())
                && Math.abs(proj2.alongM - expected) <= tol) {
            return null;
        }
        String reason = proj2.isValid()
                ? String.format(Locale.ROOT, "%.0f m off the %s, %.0f m along from the walk",
                proj2.crossM, line.kind(), (proj2.alongM - expected) * dir)
                : "nowhere near the walk";
        // a fix off the walk is believed when it agrees with the pending one before it
        if (hasPending && captureMs - pendCaptureMs > 0 && captureMs - pendCaptureMs <= OUTAGE_PAIR_MS
                && pairAgrees(lat, lon, speedMs, bearingDeg, hasBearing, accuracyM, captureMs)) {
            return null;
        }
        hasPending = true;
        pendLat = lat;
        pendLon = lon;
        pendSpeed = Math.max(0f, speedMs);
        pendBearing = bearingDeg;
        pendHasBearing = hasBearing;
        pendAccuracy = accuracyM;
        pendCaptureMs = captureMs;
        return reason;
    }

    /**
     * Whether this fix agrees with the pending one: the distance between them
     * matches their speeds, and with usable bearings their courses agree.
     */
    private boolean pairAgrees(double lat, double lon, float speedMs, float bearingDeg,
                               boolean hasBearing, float accuracyM, long captureMs) {
        double dt = (captureMs - pendCaptureMs) / 1000.0;
        // Accuracies 8 and 12 m give 10 + 10 = 20 m. Speeds 15 and 17 m/s over 1 s expect a 16 m
        // gap.
        double tol = (pendAccuracy + accuracyM) * 0.5 + OUTAGE_PAIR_TOL_M;
        double gap = Geo.distanceM(pendLat, pendLon, lat, lon);
        if (Math.abs(gap - (pendSpeed + Math.max(0f, speedMs)) * 0.5 * dt) > tol) return false;
        if (pendHasBearing && hasBearing && Math.min(pendSpeed, speedMs) >= LINE_MIN_SPEED_MS) {
            if (Math.abs(Geo.angleDiff(pendBearing, bearingDeg)) > OUTAGE_PAIR_COURSE_DEG) return false;
            // Under 5 m, the displacement is too short for its bearing to be compared.
            if (gap >= 5.0 && Math.abs(Geo.angleDiff(
                    Geo.bearingDeg(pendLat, pendLon, lat, lon), bearingDeg)) > OUTAGE_PAIR_COURSE_DEG) return false;
        }
        return true;
    }

    /** The walked along position at {@code captureMs}, clamped to the line. */
    private double walkAlongAt(long captureMs) {
        // Steps back from the last displayed position by outage speed × (last step + lead −
        // capture). Example: 200 ms + 250 ms at 20 m/s is 9 m behind.
        double delay = (lastStepMs + tuning.leadMs - captureMs) / 1000.0;
        double s = sDisp - dir * outageSpeed * delay;
        return Math.max(0.0, Math.min(line.totalLength(), s));
    }

    /** End the outage; the next fit starts from the walk with a widened along tolerance. */
    private void endOutage(long captureMs, float accuracyM) {
        if (!coast && line != null) {
            sFix = walkAlongAt(captureMs);
            sFixCaptureMs = captureMs;
            sFixSpeed = outageSpeed;
            // Next fit's along tolerance is widened by the same amount a fix was allowed to miss
            // the walk.
            alongTolExtraM = tuning.outageFixNearM + tuning.outageFixPerMetre * outageWalkedM + accuracyM;
        }
        endOutageQuietly();
        resetDrift();
    }

    private void endOutageQuietly() {
        outage = false;
        outageConfirmed = false;
        coast = false;
        hasPending = false;
    }

    /* -- private ----------------------------------------------------------- */

    private boolean isFading(float accuracyM) {
        // clearly worse than the baseline and worse than the previous fix
        return accuracyM >= FADING_MIN_ACCURACY_M
                && !Float.isNaN(accBase)
                && accuracyM > accBase * FADING_FACTOR
                && (Float.isNaN(prevAccuracy) || accuracyM > prevAccuracy);
    }

    private void updateRates(float speedMs, float bearingDeg, boolean hasBearing, long captureMs,
                             boolean fading) {
        // A fading fix, a missing bearing, or no previous bearing fix zeroes both rates.
        if (fading || !prevValid || !hasBearing) {
            // no usable pair of fixes: nothing measured
            accel = 0f;
            turnRate = 0f;
        } else {
            float dt = (captureMs - prevCaptureMs) / 1000f;
            if (dt <= 0.05f) {
                // near-duplicate fix: let the rates fade
                accel *= 0.5f;
                turnRate *= 0.5f;
            } else if (dt > 3f) {
                // too long since the previous fix to measure rates
                accel *= 0.5f;
                turnRate *= 0.5f;
            } else {
                // Rate capped at ±35°/s, then smoothed with 0.65.
                float rate = Geo.angleDiff(prevBearing, bearingDeg) / dt;
                if (rate > tuning.turnRateCapDegS) rate = tuning.turnRateCapDegS;
                if (rate < -tuning.turnRateCapDegS) rate = -tuning.turnRateCapDegS;
                turnRate += tuning.turnRateAlpha * (rate - turnRate);
                float accelRate = (speedMs - prevSpeed) / dt;
                if (accelRate > ACCEL_MAX_MS2) {
                    accelRate = ACCEL_MAX_MS2;
                }
                if (accelRate < ACCEL_MIN_MS2) {
                    accelRate = ACCEL_MIN_MS2;
                }
                // Measured acceleration clamped to −5..3 m/s² before smoothing with 0.5.
                accel += ACCEL_EMA * (accelRate - accel);
            }
        }
        // Only bearing fixes become the reference, so rates are measured between bearing fixes.
        prevValid = hasBearing;
        if (hasBearing) {
            prevCaptureMs = captureMs;
            prevBearing = bearingDeg;
            prevSpeed = speedMs;
        }
    }

    /** Distance travelled in {@code t} seconds; braking stops at standstill. */
    private double alongDistance(double t) {
        double v = fixSpeed;
        double a = tuning.useAcceleration ? accel : 0;
        // Example: v = 10, a = −4, t = 1.5 still moves, giving 15 − 4.5 = 10.5 m. With t = 3 the
        // rider stops at 2.5 s, after 12.5 m.
        if (a >= 0 || a * t + v >= 0) {
            return v * t + 0.5 * a * t * t;
        }
        // stops before t: distance up to the standstill
        double tStop = -v / a;
        return v * tStop + 0.5 * a * tStop * tStop;
    }

    private double speedAt(double t) {
        double a = tuning.useAcceleration ? accel : 0;
        return Math.max(0.0, fixSpeed + a * t);
    }

    /** CTRV: constant turn rate and velocity, along a circular arc. */
    private double[] predictCtrv(double t) {
        if (!fixHasBearing) return new double[]{fixLat, fixLon};
        double s = alongDistance(t);
        double h0 = Math.toRadians(fixBearing);
        // turn rates inside the deadband count as straight
        float omega = Math.abs(turnRate) < tuning.turnRateDeadbandDegS ? 0f : turnRate;
        double phi = Math.toRadians(omega) * t;
        double de;
        double dn;
        // Zero turn or zero time is a straight line. This also avoids dividing by zero.
        if (phi == 0 || t <= 0) {
            double st = Math.sin(h0);
            double ct = Math.cos(h0);
            de = s * st;
            dn = s * ct;
        } else {
            double hT = h0 + phi;
            // Arc radius s / φ: 20 m over a 0.35 rad turn is about 57 m.
            double radius = s / t / Math.toRadians(omega); // s / phi
            de = radius * (Math.cos(h0) - Math.cos(hT));
            dn = radius * (Math.sin(hT) - Math.sin(h0));
        }
        // Metres to degrees, longitude scaled at the fix latitude.
        return new double[]{fixLat + dn / 111_320.0, fixLon + de / Geo.metersPerDegLon(fixLat)};
    }

    /** Coast speed relative to the outage speed: full at first, then falling linearly to zero. */
    private static double coastSpeedFactor(long elapsedMs) {
        if (elapsedMs <= COAST_DECAY_START_MS) return 1.0;
        if (elapsedMs >= COAST_DECAY_END_MS) return 0.0;
        // Linear between 90 and 120 s: 105 s gives 0.5.
        return 1.0 - (elapsedMs - COAST_DECAY_START_MS)
                / (double) (COAST_DECAY_END_MS - COAST_DECAY_START_MS);
    }
}

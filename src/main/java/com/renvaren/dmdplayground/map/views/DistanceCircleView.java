/*
 * Draws a range-ring overlay on top of a VTM map. It shows five evenly stepped distance rings
 * around either the followed marker or the view centre, with 10° ticks, N/E/S/W labels, distance
 * labels, north and south arrowheads and, while following, a heading readout. A Choreographer
 * frame callback runs while the view is running and attached. Each frame it calls refreshState to
 * compare the current map position and follow data with the last recorded snapshot, and
 * invalidates only when something moved. onDraw turns a pixel budget into metres, rounds it to a
 * readable step, and places every ring point, tick and label by computing a geographic destination
 * point and projecting it back to pixels, so the rings follow map rotation and tilt. Projection
 * results go through shared scratch fields, so each result must be read before the next projection
 * call.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.map.Map;

public class DistanceCircleView extends View {
    /**
     * Label bearings in radians for the even-indexed rings (0, 2, 4); NW_SE_BEARINGS serves the
     * odd-indexed ones, so labels on neighbouring rings do not line up.
     */
    public static final double[] NE_SW_BEARINGS = {
            Math.toRadians(45.0),
            Math.toRadians(225.0)
    };

    public static final double[] NW_SE_BEARINGS = {
            Math.toRadians(135.0),
            Math.toRadians(315.0)
    };

    /**
     * Indexed by i in the cardinal-label loop, where the bearing is i × 90°, so the order must
     * stay N, E, S, W.
     */
    public static final String[] CARDINAL_LABELS = {"N", "E", "S", "W"};

    /**
     * Paints come in pairs drawn back to back: a wider translucent white halo first, then the
     * black or red foreground on top, so lines and text stay readable over any map colour.
     */
    public final Paint ringOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint primaryMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint secondaryMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint headingTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint headingTextStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused by drawBearingArrow and buildCirclePath; each of them resets the path before adding
     * points.
     */
    public final Path arrowPath = new Path();
    public final Path circlePath = new Path();
    /**
     * Held in one field so the same instance can be removed and reposted; a fresh method reference
     * each time would not match in removeFrameCallback.
     */
    public final Choreographer.FrameCallback frameCallback = this::onFrame;

    /**
     * Output of toScreenPoint and of the follow-centre projection in onDraw; every projection
     * overwrites it, so callers copy x and y before projecting again.
     */
    public final Point scratchPoint = new Point();
    /**
     * Output of destinationPoint as {latitude, longitude} in degrees.
     */
    public final double[] scratchLatLon = new double[2];

    public Map vtmMap;
    public MapFollowManager followManager;
    public boolean running = false;

    public DistanceCircleView(Context context) {
        super(context);

        // Makes sure onDraw runs; the non-clickable, non-focusable settings keep the overlay from
        // taking touches or focus.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);

        ringOutlinePaint.setStyle(Paint.Style.STROKE);
        ringOutlinePaint.setColor(0xAAFFFFFF);
        ringOutlinePaint.setStrokeWidth(DisplayUtils.scaleDp(6));
        ringOutlinePaint.setStrokeJoin(Paint.Join.ROUND);

        ringStrokePaint.setStyle(Paint.Style.STROKE);
        ringStrokePaint.setColor(0xFF000000);
        ringStrokePaint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        ringStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        tickHaloPaint.setStyle(Paint.Style.STROKE);
        tickHaloPaint.setColor(0xAAFFFFFF);
        tickHaloPaint.setStrokeWidth(DisplayUtils.scaleDp(4));
        tickHaloPaint.setStrokeCap(Paint.Cap.ROUND);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(0xFF000000);
        tickPaint.setStrokeWidth(DisplayUtils.scaleDp(2));
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        // Text sizes go through dpToPx, which multiplies by display density, while stroke widths
        // use DisplayUtils.scaleDp.
        float labelTextSize = dpToPx(16);
        float headingTextSize = dpToPx(20);
        float labelStroke = DisplayUtils.scaleDp(4);

        labelFillPaint.setStyle(Paint.Style.FILL);
        labelFillPaint.setColor(0xFF000000);
        labelFillPaint.setTextAlign(Paint.Align.CENTER);
        labelFillPaint.setTypeface(FontLoader.getDefaultTypeface(context));
        labelFillPaint.setTextSize(labelTextSize);

        labelStrokePaint.setStyle(Paint.Style.STROKE);
        labelStrokePaint.setColor(0xCCFFFFFF);
        labelStrokePaint.setStrokeWidth(labelStroke);
        labelStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        labelStrokePaint.setTextAlign(Paint.Align.CENTER);
        labelStrokePaint.setTypeface(FontLoader.getDefaultTypeface(context));
        labelStrokePaint.setTextSize(labelTextSize);

        primaryMarkerPaint.setStyle(Paint.Style.FILL);
        primaryMarkerPaint.setColor(0xFFE53935);

        secondaryMarkerPaint.setStyle(Paint.Style.FILL);
        secondaryMarkerPaint.setColor(0x66E53935);

        headingTextPaint.setStyle(Paint.Style.FILL);
        headingTextPaint.setColor(0xFFE53935);
        headingTextPaint.setTextAlign(Paint.Align.RIGHT);
        headingTextPaint.setTypeface(FontLoader.getDefaultTypeface(context));
        headingTextPaint.setTextSize(headingTextSize);

        headingTextStrokePaint.setStyle(Paint.Style.STROKE);
        headingTextStrokePaint.setColor(0xCCFFFFFF);
        headingTextStrokePaint.setStrokeWidth(DisplayUtils.scaleDp(3.5f));
        headingTextStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        headingTextStrokePaint.setTextAlign(Paint.Align.RIGHT);
        headingTextStrokePaint.setTypeface(FontLoader.getDefaultTypeface(context));
        headingTextStrokePaint.setTextSize(headingTextSize);
    }

    public void setVtmMap(Map vtmMap) {
        this.vtmMap = vtmMap;
    }

    public void setFollowManager(MapFollowManager followManager) {
        this.followManager = followManager;
    }

    /**
     * Starts or stops the frame loop; calling it with the current value does nothing.
     */
    public void setRunning(boolean running) {
        if (this.running == running) {
            return;
        }

        this.running = running;

        Log.d("DistanceCircles",
                "setRunning(" + running + ") attached=" + isAttachedToWindow()
                        + " w=" + getWidth() + " h=" + getHeight()
                        + " vtmMap=" + (vtmMap != null)
                        + " followManager=" + (followManager != null));

        if (running) {
            // Raises the overlay above its sibling views so the rings are not hidden beneath them.
            bringToFront();
            invalidate();

            // Removing before posting keeps at most one pending callback, so a repeated start
            // cannot make onFrame run twice per frame.
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            Choreographer.getInstance().postFrameCallback(frameCallback);
        } else {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            // One last invalidate lets onDraw run with running false, which returns early and
            // leaves the canvas empty.
            invalidate();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the loop when the view is reattached while still running, because onFrame stops
        // reposting once detached.
        if (running) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the loop while detached; running stays true so onAttachedToWindow can resume it.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        super.onDetachedFromWindow();
    }

    // -----------------------------------------------------------------
    // Frame loop - drives invalidate() off Choreographer's vsync
    // -----------------------------------------------------------------

    public final void onFrame(long frameTimeNanos) {
        // Returning without reposting ends the loop after setRunning(false).
        if (!running) {
            return;
        }

        if (refreshState()) {
            invalidate();
        }

        // Reposting every frame keeps polling even when nothing changed; detachment breaks the
        // chain until onAttachedToWindow restarts it.
        if (isAttachedToWindow()) {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    // Snapshot of the map and follow state at the last redraw, so the frame
    // callback can skip invalidate() when nothing changed.
    public final MapPosition mapState = new MapPosition();
    /**
     * lastLat and lastLon hold mapState.x and mapState.y (projected coordinates), and lastZoom
     * holds mapState.scale. All start as NaN so the first refreshState call reports a change,
     * because NaN compared with a real value fails approxEqual.
     */
    public double lastLat = Double.NaN;
    public double lastLon = Double.NaN;
    public double lastZoom = Double.NaN;
    public float lastRotation = Float.NaN;
    public float lastTilt = Float.NaN;
    public double lastFollowLat = Double.NaN;
    public double lastFollowLon = Double.NaN;
    public float lastFollowBearing = Float.NaN;
    public boolean lastFollowing = false;

    /**
     * Wall-clock time of the last message that logThrottled actually wrote.
     */
    public long lastLogTime = 0;

    /**
     * Used only by metersPerPixel, so its two projections do not overwrite scratchPoint.
     */
    public final Point scratchPointA = new Point();
    public final Point scratchPointB = new Point();

    // Reads the current map position plus the followed marker's position
    // and heading. Returns true (and records the new state) if anything
    // moved beyond small tolerances since the last recorded state; the
    // tolerances keep sub-pixel jitter from triggering redraws.
    public final boolean refreshState() {
        // Returning true makes onFrame invalidate every frame until the map is set; onDraw then
        // bails with a throttled log.
        if (vtmMap == null) {
            return true; // not yet wired up
        }

        vtmMap.getMapPosition(mapState);

        // Following needs a manager, a mode other than NOT_FOLLOWING and a known position; onDraw
        // repeats the same test.
        boolean following = followManager != null
                && followManager.getFollowMode() != MapFollowManager.FollowMode.NOT_FOLLOWING
                && followManager.hasPosition();

        double followLat = Double.NaN;
        double followLon = Double.NaN;
        float followBearing = Float.NaN;
        // Follow coordinates and bearing are read whenever a manager exists, even while not
        // following, so marker movement alone can still trigger a redraw.
        if (followManager != null) {
            followLat = followManager.getLatitude();
            followLon = followManager.getLongitude();
            followBearing = followManager.getBearing();
        }

        // Example: with mapState.scale × Tile.SIZE equal to 262144 pixels across the world, the
        // tolerance is 0.25 / 262144 ≈ 9.5e-7 projected units.
        double posTolerance = 0.25 / (mapState.scale * Tile.SIZE); // 0.25 pixels' worth of ground
        // Scale uses a relative tolerance of one millionth; while lastZoom is NaN that tolerance
        // is NaN too, which forces a change. Rotation and tilt tolerate 0.05, follow position 1e-7
        // and follow bearing 0.25.
        boolean changed = following != lastFollowing
                || !approxEqual(mapState.x, lastLat, posTolerance)
                || !approxEqual(mapState.y, lastLon, posTolerance)
                || !approxEqual(mapState.scale, lastZoom, lastZoom * 1e-6)
                || !approxEqual(mapState.bearing, lastRotation, 0.05)
                || !approxEqual(mapState.tilt, lastTilt, 0.05)
                || !approxEqual(followLat, lastFollowLat, 1e-7)
                || !approxEqual(followLon, lastFollowLon, 1e-7)
                || !approxEqual(followBearing, lastFollowBearing, 0.25);

        if (!changed) {
            return false;
        }

        // Only a detected change updates the snapshot, so slow drift below each tolerance builds
        // up until it crosses the threshold and triggers a redraw.
        lastFollowing = following;
        lastLat = mapState.x;
        lastLon = mapState.y;
        lastZoom = mapState.scale;
        lastRotation = mapState.bearing;
        lastTilt = mapState.tilt;
        lastFollowLat = followLat;
        lastFollowLon = followLon;
        lastFollowBearing = followBearing;

        return true;
    }

    /**
     * Two NaNs count as equal, so an absent follow position stays unchanged between frames; NaN
     * against a number, or a NaN tolerance, always compares unequal.
     */
    public static boolean approxEqual(double a, double b, double tolerance) {
        if (Double.isNaN(a) && Double.isNaN(b)) {
            return true;
        }
        return Math.abs(a - b) <= tolerance;
    }

    // -----------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------

    public final void logThrottled(String message) {
        long now = System.currentTimeMillis();
        // Messages within one second of the last written one are dropped, not queued, so a bail
        // reason repeated every frame logs about once a second.
        if (now - lastLogTime > 1000) {
            lastLogTime = now;
            Log.d("DistanceCircles", message);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!running) {
            return;
        }

        if (vtmMap == null) {
            logThrottled("onDraw bail: vtmMap is null");
            return;
        }

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            logThrottled("onDraw bail: w=" + width + " h=" + height);
            return;
        }

        // Reuses the mapState instance that refreshState fills; the last* fields, not this object,
        // hold the comparison snapshot, so refilling it here does not affect change detection.
        MapPosition bounds = mapState;
        vtmMap.getMapPosition(bounds);
        float mapBearing = bounds.bearing;
        boolean following = followManager != null
                && followManager.getFollowMode() != MapFollowManager.FollowMode.NOT_FOLLOWING
                && followManager.hasPosition();

        // When following, the circles are centred on the followed marker's
        // screen position; otherwise on the centre of the view.
        double latitude;
        double longitude;
        float cx;
        float cy;
        if (following) {
            latitude = followManager.getLatitude();
            longitude = followManager.getLongitude();
            try {
                double x = MercatorProjection.longitudeToX(longitude);
                double y = MercatorProjection.latitudeToY(latitude);
                // The returned point is treated as relative to the view centre, hence the
                // half-size shift below.
                vtmMap.viewport().toScreenPoint(x, y, scratchPoint);
            } catch (Throwable t) {
                logThrottled("onDraw bail: toScreenPoint threw: " + t.getMessage());
                return;
            }
            cx = (float) scratchPoint.x + width / 2f;
            cy = (float) scratchPoint.y + height / 2f;
            // The centre may sit up to one short side beyond any edge before drawing stops, so
            // rings around a marker just off screen still show. Example: on 1080 × 1920, cx must
            // lie between -1080 and 2160.
            int margin = Math.min(width, height);
            if (cx < -margin || cx > width + margin || cy < -margin || cy > height + margin) {
                logThrottled("onDraw bail: follow centre off-screen cx=" + cx + " cy=" + cy);
                return;
            }
        } else {
            cx = width / 2f;
            cy = height / 2f;
            try {
                // fromScreenPoint is given the view-centre pixel; a null result falls through to
                // 0,0, which the check below rejects.
                GeoPoint centre = vtmMap.viewport().fromScreenPoint(cx, cy);
                if (centre != null) {
                    latitude = centre.getLatitude();
                    longitude = centre.getLongitude();
                } else {
                    latitude = 0;
                    longitude = 0;
                }
            } catch (Throwable t) {
                logThrottled("onDraw bail: fromScreenPoint threw: " + t.getMessage());
                return;
            }
        }
        // Exactly 0,0 in either mode is taken to mean no usable position and skips the frame.
        if (latitude == 0 && longitude == 0) {
            logThrottled("onDraw bail: no usable center coords");
            return;
        }

        // Metres per screen pixel near the centre; every pixel-to-metre conversion below uses this
        // single value.
        double mpp = metersPerPixel(latitude, longitude);
        if (mpp <= 0 || Double.isInfinite(mpp) || Double.isNaN(mpp)) {
            logThrottled("onDraw bail: bad metersPerPixel=" + mpp);
            return;
        }

        int minDim = Math.min(width, height);
        // Example: a short side of 1080 px gives 486 px; at 2 m/px that is 972 m, one fifth is
        // 194.4 m, and niceStep rounds it to 200 m. The rings are then 200 to 1000 m, with the
        // outer one at 500 px, so rounding up can push the outer ring past the 45% budget.
        float maxRadiusPx = minDim * 0.45f;
        double maxRadiusM = maxRadiusPx * mpp;
        double ringStep = niceStep(maxRadiusM / 5.0);
        // niceStep returns 0 for non-positive or non-finite input.
        if (ringStep <= 0) {
            return;
        }

        double[] ringRingRadii = new double[5];

        for (int i = 0; i < ringRingRadii.length; i++) {
            ringRingRadii[i] = ringStep * (i + 1);
        }

        double outerRadiusMeters = ringRingRadii[ringRingRadii.length - 1];
        float outerRadiusPx = (float) (outerRadiusMeters / mpp);

        // Draw rings: white outline under a black stroke.
        for (double ringRadiusMeters : ringRingRadii) {
            float ringRadiusPx = (float) (ringRadiusMeters / mpp);
            // Rings under 20 scaled pixels are not drawn, but they still count in ringRingRadii
            // for labels and the outer radius.
            if (ringRadiusPx < DisplayUtils.getScaledPx(20)) {
                continue;
            }

            // The path is built from projected destination points rather than a canvas circle, so
            // under tilt or projection distortion it takes the shape the map actually shows.
            if (buildCirclePath(circlePath, latitude, longitude, ringRadiusMeters, width, height)) {
                canvas.drawPath(circlePath, ringOutlinePaint);
                canvas.drawPath(circlePath, ringStrokePaint);
            }
        }

        // Tick marks every 10° just inside the outer ring, longer at the cardinal points.
        double tickLengthMinor = mpp * DisplayUtils.scaleDp(6);
        double tickLengthMajor = mpp * DisplayUtils.scaleDp(12);
        for (int i = 0; i < 360; i += 10) {
            double bearing = Math.toRadians(i);
            double tickLength = (i % 90 == 0) ? tickLengthMajor : tickLengthMinor;

            destinationPoint(latitude, longitude, outerRadiusMeters, bearing, scratchLatLon);
            // If either end fails to project, the tick is skipped instead of being drawn from a
            // stale scratchPoint.
            if (!toScreenPoint(scratchLatLon[0], scratchLatLon[1], width, height)) {
                continue;
            }

            // Copied before the second projection, which overwrites scratchPoint.
            float outerX = (float) scratchPoint.x;
            float outerY = (float) scratchPoint.y;

            destinationPoint(latitude, longitude, outerRadiusMeters - tickLength, bearing, scratchLatLon);
            if (!toScreenPoint(scratchLatLon[0], scratchLatLon[1], width, height)) {
                continue;
            }

            float innerX = (float) scratchPoint.x;
            float innerY = (float) scratchPoint.y;

            canvas.drawLine(outerX, outerY, innerX, innerY, tickHaloPaint);
            canvas.drawLine(outerX, outerY, innerX, innerY, tickPaint);
        }

        // Cardinal labels just outside the outer ring.
        if (outerRadiusPx > DisplayUtils.getScaledPx(60)) {
            double compassRadiusMeters = outerRadiusMeters * 1.08;
            for (int i = 0; i < 4; i++) {
                double bearing = Math.toRadians(i * 90);
                destinationPoint(latitude, longitude, compassRadiusMeters, bearing, scratchLatLon);
                if (!toScreenPoint(scratchLatLon[0], scratchLatLon[1], width, height)) {
                    continue;
                }

                float x = (float) scratchPoint.x;
                // With centre-aligned text the point marks the baseline, so shifting it down 6 px
                // brings the glyphs closer to centred on the computed spot.
                float y = (float) scratchPoint.y + DisplayUtils.getScaledPx(6);
                drawLabel(canvas, CARDINAL_LABELS[i], x, y);
            }

        }

        // Distance labels - two per ring, at 45°/225° on even-indexed rings
        // and at 135°/315° on odd-indexed ones.
        float labelOffsetPx = DisplayUtils.scaleDp(6);
        float labelInsetPx = DisplayUtils.scaleDp(14);
        // Rings smaller than this get no distance labels.
        float smallRingPx = DisplayUtils.getScaledPx(50);

        for (int i = 0; i < ringRingRadii.length; i++) {
            double ringRadiusMeters = ringRingRadii[i];
            float ringPx = (float) (ringRadiusMeters / mpp);
            if (ringPx < smallRingPx) {
                continue;
            }

            // formatDistance receives kilometres.
            String distanceText = UnitUtils.formatDistance(ringRadiusMeters / 1000.0);

            double[] bearings = (i % 2 == 0) ? NE_SW_BEARINGS : NW_SE_BEARINGS;
            for (double bearing : bearings) {
                destinationPoint(latitude, longitude, ringRadiusMeters, bearing, scratchLatLon);
                if (!toScreenPoint(scratchLatLon[0], scratchLatLon[1], width, height)) {
                    continue;
                }

                float labelX = (float) scratchPoint.x;
                float labelY = (float) scratchPoint.y;

                // Push the label a few pixels inward along the radial so it
                // sits over the gap rather than straddling the ring line.
                float dx = labelX - cx;
                float dy = labelY - cy;
                float dist = (float) Math.hypot(dx, dy);
                // Example: a label 300 px from the centre gets pullIn 14 / 300 ≈ 0.047 and moves
                // exactly 14 px toward the centre, whatever its distance; the dist > 1 check
                // avoids dividing by nearly zero.
                if (dist > 1f) {
                    float pullIn = labelInsetPx / dist;
                    labelX -= dx * pullIn;
                    labelY -= dy * pullIn;
                }

                // labelOffsetPx lowers the baseline so the text sits roughly centred on the
                // pulled-in point.
                drawLabel(canvas, distanceText, labelX, labelY + labelOffsetPx);
            }
        }

        // North/south markers on the outer ring.
        if (outerRadiusPx > DisplayUtils.getScaledPx(40)) {
            drawBearingArrow(canvas, latitude, longitude, outerRadiusMeters, 0f, width, height, cx, cy, primaryMarkerPaint);
            drawBearingArrow(canvas, latitude, longitude, outerRadiusMeters, 180f, width, height, cx, cy, secondaryMarkerPaint);
        }

        // Heading readout next to the followed marker.
        if (following) {
            float followBearing = followManager.getBearing();
            // Example: a bearing of 7.6 rounds to 8 and prints as 008° N; 359.6 rounds to 360 and
            // prints as 360° N, since toCompassPoint gets the unrounded value.
            String headingText = String.format(
                    Locale.US,
                    "%03d° %s",
                    Math.round(followBearing),
                    toCompassPoint(followBearing)
            );
            // Both heading paints are right-aligned, so the text ends 14 px left of the marker and
            // sits 8 px below its centre.
            float textX = cx - DisplayUtils.getScaledPx(14);
            float textY = cy + DisplayUtils.getScaledPx(8);
            canvas.drawText(headingText, textX, textY, headingTextStrokePaint);
            canvas.drawText(headingText, textX, textY, headingTextPaint);
        }
    }

    /**
     * Stroke first, then fill, so the white outline surrounds the black glyphs instead of covering
     * them.
     */
    public final void drawLabel(Canvas canvas, String text, float x, float y) {
        canvas.drawText(text, x, y, labelStrokePaint);
        canvas.drawText(text, x, y, labelFillPaint);
    }

    /**
     * Draws a triangle whose tip sits on the ring at the given bearing and whose base lies tail
     * pixels further out along the line from (cx, cy), with half-width also tail. The direction
     * comes from screen positions, so it follows map rotation.
     */
    public final void drawBearingArrow(
            Canvas canvas,
            double latitude,
            double longitude,
            double radiusMeters,
            float bearingDegrees,
            int width,
            int height,
            float cx,
            float cy,
            Paint paint
    ) {
        destinationPoint(latitude, longitude, radiusMeters, Math.toRadians(bearingDegrees), scratchLatLon);
        if (!toScreenPoint(scratchLatLon[0], scratchLatLon[1], width, height)) {
            return;
        }

        float x = (float) scratchPoint.x;
        float y = (float) scratchPoint.y;
        float dx = x - cx;
        float dy = y - cy;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A tip within a pixel of the centre has no usable direction, and dividing by that length
        // would blow up.
        if (length < 1f) {
            return;
        }

        float ux = dx / length;
        float uy = dy / length;
        float tail = DisplayUtils.getScaledPx(7);

        // Tip on the ring, base further out along the radial.
        float baseX = x + ux * tail;
        float baseY = y + uy * tail;
        // (-uy, ux) is the radial direction turned 90°, which gives the two base corners.
        float perpX = -uy * tail;
        float perpY = ux * tail;

        arrowPath.reset();
        arrowPath.moveTo(x, y);
        arrowPath.lineTo(baseX + perpX, baseY + perpY);
        arrowPath.lineTo(baseX - perpX, baseY - perpY);
        arrowPath.close();

        canvas.drawPath(arrowPath, paint);
    }

    // -----------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------

    public final boolean buildCirclePath(Path path, double latitude, double longitude, double radiusMeters, int width, int height) {
        // Traces the ring as 72 projected points, one every 5°, and closes the path. Points that
        // fail to project are left out and their neighbours are joined directly. Returns false
        // when none projected, leaving an empty path that the caller does not draw.
        path.reset();
        boolean started = false;
        for (int i = 0; i < 72; i++) {
            double bearing = 2.0 * Math.PI * i / 72.0;
            destinationPoint(latitude, longitude, radiusMeters, bearing, scratchLatLon);

            if (!toScreenPoint(scratchLatLon[0], scratchLatLon[1], width, height)) {
                continue;
            }

            float sx = (float) scratchPoint.x;
            float sy = (float) scratchPoint.y;

            if (!started) {
                path.moveTo(sx, sy);
                started = true;
            } else {
                path.lineTo(sx, sy);
            }
        }

        if (started) {
            path.close();
        }

        return started;
    }

    // Measures the screen distance of 0.001° of latitude (about 111.32 m).
    public final double metersPerPixel(double latitude, double longitude) {
        // Only latitude changes, so the scale comes from a vertical ground step. Example: if the
        // 0.001° step spans 50 px, the result is 111.32 / 50 ≈ 2.23 m per pixel. Returns -1 when
        // the step is under 1e-4 px or projection throws, and onDraw rejects that value.
        try {
            double x = MercatorProjection.longitudeToX(longitude);
            double y = MercatorProjection.latitudeToY(latitude);
            double y2 = MercatorProjection.latitudeToY(latitude + 0.001);

            vtmMap.viewport().toScreenPoint(x, y, scratchPointA);
            vtmMap.viewport().toScreenPoint(x, y2, scratchPointB);

            double dx = scratchPointB.x - scratchPointA.x;
            double dy = scratchPointB.y - scratchPointA.y;
            double pixelDistance = Math.sqrt(dx * dx + dy * dy);
            if (pixelDistance <= 1e-4) {
                return -1;
            }
            return 111.32000000000001 / pixelDistance;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Finds the point reached by travelling distanceMeters along a great circle on a sphere of
     * radius 6,371 km, starting at the given bearing (radians, clockwise from north). Example:
     * from 0°, 0° with 111195 m at bearing 0, the angular distance is about 0.01745 rad, giving
     * roughly 1° N, 0° E. Longitude is not wrapped, so it may fall outside ±180°.
     */
    public static void destinationPoint(double latitude, double longitude, double distanceMeters, double bearingRadians, double[] output) {
        double earthRadius = 6_371_000.0;
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double angularDistance = distanceMeters / earthRadius;

        double sinLat1 = Math.sin(lat1);
        double cosLat1 = Math.cos(lat1);
        double sinAd = Math.sin(angularDistance);
        double cosAd = Math.cos(angularDistance);

        double lat2 = Math.asin(sinLat1 * cosAd + cosLat1 * sinAd * Math.cos(bearingRadians));
        double lon2 = lon1 + Math.atan2(
                Math.sin(bearingRadians) * sinAd * cosLat1,
                cosAd - sinLat1 * Math.sin(lat2)
        );

        output[0] = Math.toDegrees(lat2);
        output[1] = Math.toDegrees(lon2);
    }

    /**
     * Projects a point into view pixels in scratchPoint by shifting the centre-relative result by
     * half the view size. Returns false only when projection throws; off-screen points still
     * return true.
     */
    public final boolean toScreenPoint(double latitude, double longitude, int width, int height) {
        try {
            double x = MercatorProjection.longitudeToX(longitude);
            double y = MercatorProjection.latitudeToY(latitude);
            vtmMap.viewport().toScreenPoint(x, y, scratchPoint);
            scratchPoint.x += width / 2.0;
            scratchPoint.y += height / 2.0;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Rounds a raw step to 1, 2, 2.5, 5 or 10 times a power of ten. Example: 194.4 has magnitude 2
     * and normalises to 1.944, which is below 2.2 and yields 200; 0.34 normalises to 3.4 and
     * yields 0.25. Returns 0 for non-positive or non-finite input.
     */
    public static double niceStep(double exactStep) {
        if (exactStep <= 0 || Double.isNaN(exactStep) || Double.isInfinite(exactStep)) {
            return 0;
        }

        double magnitude = Math.floor(Math.log10(exactStep));
        double base = Math.pow(10.0, magnitude);
        double normalized = exactStep / base;

        double niceNormalized;
        if (normalized < 1.5) {
            niceNormalized = 1;
        } else if (normalized < 2.2) {
            niceNormalized = 2;
        } else if (normalized < 3.5) {
            niceNormalized = 2.5;
        } else if (normalized < 7.5) {
            niceNormalized = 5;
        } else {
            niceNormalized = 10;
        }

        return niceNormalized * base;
    }

    /**
     * Maps a bearing in degrees to one of eight 45° sectors centred on N, NE, E and so on. The
     * double modulo turns negatives into [0, 360), so -10 becomes 350 and yields N.
     */
    public static String toCompassPoint(float bearingDegrees) {
        float normalized = ((bearingDegrees % 360f) + 360f) % 360f;
        if (normalized < 22.5f || normalized >= 337.5f) {
            return "N";
        }
        if (normalized < 67.5f) {
            return "NE";
        }
        if (normalized < 112.5f) {
            return "E";
        }
        if (normalized < 157.5f) {
            return "SE";
        }
        if (normalized < 202.5f) {
            return "S";
        }
        if (normalized < 247.5f) {
            return "SW";
        }
        if (normalized < 292.5f) {
            return "W";
        }
        return "NW";
    }

    /**
     * Multiplies the value from DisplayUtils.applyScale by the display density, so a density of 3
     * triples whatever applyScale returns.
     */
    public final float dpToPx(float dp) {
        return DisplayUtils.applyScale(dp) * getContext().getResources().getDisplayMetrics().density;
    }
}

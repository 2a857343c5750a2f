/*
 * Builds the current-position marker for a MapView and keeps it in step with position updates.
 * Four icon bitmaps (dot and arrow, each in a normal and an active grey variant) are drawn at a
 * size derived from iconSize and installed on a LocationOverlay, which is then added to the map's
 * layer list. The arrow's rotation is read back through a bearing provider from the volatile
 * heading and location fields. The overlay stays disabled until userVisible is true and a first
 * position has set hasFix, and methods that touch the overlay check it for null first.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import unnamed.BearingProvider;
import unnamed.BitmapSymbolSource;
import unnamed.LocationOverlay;
import unnamed.MapView;

/**
 * Map layer that draws the current-position marker through a LocationOverlay.
 */
public class LocationLayer {

    private static final String TAG = "MapLocationLayer";

    public final MapView mapView;

    /** Icon size in percent. */
    public int iconSize = 100;

    public LocationOverlay overlay;
    public BitmapSymbolSource dotIcon;
    public BitmapSymbolSource arrowIcon;
    public BitmapSymbolSource dotIconActive;
    public BitmapSymbolSource arrowIconActive;

    /**
     * Read by the bearing provider installed in initLayer; only setLocation, setSyntheticLocation
     * and updateLocationSpeed change it, and onLocationUpdate does not.
     */
    public volatile Location location = null;
    /**
     * NaN means no compass heading, so the bearing provider falls back to the location's own
     * bearing.
     */
    public volatile float heading = Float.NaN;
    public boolean useActiveIcons = false;

    // The overlay is enabled only when the user wants the marker AND a first position has arrived.
    public boolean userVisible = true;
    /**
     * Set by the first onLocationUpdate or setSyntheticLocation and never cleared here, not even
     * by removeLayer.
     */
    public boolean hasFix = false;

    public LocationLayer(Context context, MapView mapView) {
        this.mapView = mapView;
        // iconSize must be set before initLayer, because the icon factories read it.
        this.iconSize = PositionMarkerSettings.getSizePercent(context);
        initLayer(context);
    }

    /** Enabled only when the user wants it AND we have a first position. */
    public final void updateVisibility() {
        if (overlay != null) overlay.setEnabled(userVisible && hasFix);
    }

    /**
     * Re-adds the location overlay layer to the top of the map layer stack,
     * so the location marker is drawn above the other layers.
     */
    public void bringToFront() {
        if (overlay != null) {
            try {
                // Remove followed by add places the overlay at the end of the layer list, so it is
                // drawn after the other layers.
                mapView.layers().remove(overlay);
                mapView.layers().add(overlay);
                Log.d(TAG, "Location layer moved to front");
            } catch (Exception e) {
                Log.e(TAG, "Error bringing location layer to front: " + e.getMessage(), e);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Icon factories
    // ---------------------------------------------------------------------------

    public final BitmapSymbolSource createArrowIcon(boolean active) {
        // Base edge of 60 scaled by the percentage before display scaling, e.g. iconSize 150 gives
        // Math.round(60 * 150 / 100f) = 90.
        int size = DisplayUtils.getScaledPx(Math.round(60 * iconSize / 100f));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        float c = size / 2f;

        // Outer oval
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Grey when active, blue otherwise, both with the same partial alpha.
        bgPaint.setColor(active ? 0xB39E9E9E : 0xB30089CE);
        bgPaint.setStyle(Paint.Style.FILL);
        // Coordinates are fractions of the half-size c, so the shape scales with the bitmap; this
        // oval is slightly taller than it is wide.
        cv.drawOval(new RectF(c * 0.2f, c * 0.16f, c * 1.8f, c * 1.84f), bgPaint);

        // Arrow path
        Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setStyle(Paint.Style.FILL);
        Path arrow = new Path();
        // At bearing zero the tip points up, toward y = 0.
        arrow.moveTo(c, c * 0.24f);              // tip
        arrow.lineTo(c * 1.56f, c * 1.56f);      // bottom right
        arrow.lineTo(c, c * 1.2f);               // notch
        arrow.lineTo(c * 0.44f, c * 1.56f);      // bottom left
        arrow.close();
        cv.drawPath(arrow, arrowPaint);

        return new BitmapSymbolSource(bmp);
    }

    public final BitmapSymbolSource createDotIcon(boolean active) {
        // Same scaling as the arrow but from a base of 48, e.g. iconSize 100 gives 48 before
        // display scaling.
        int size = DisplayUtils.getScaledPx(Math.round(48 * iconSize / 100f));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        float c = size / 2f;

        Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(active ? 0x409E9E9E : 0x400089CE);
        outerPaint.setStyle(Paint.Style.FILL);
        // Three concentric circles with radii 0.96, 0.76 and 0.56 of c: a translucent halo, a
        // white ring and a solid center.
        cv.drawCircle(c, c, c * 0.96f, outerPaint);

        Paint whiteRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteRing.setColor(Color.WHITE);
        whiteRing.setStyle(Paint.Style.FILL);
        cv.drawCircle(c, c, c * 0.76f, whiteRing);

        Paint centerDot = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerDot.setColor(active ? 0xFF9E9E9E : 0xFF0089CE);
        centerDot.setStyle(Paint.Style.FILL);
        cv.drawCircle(c, c, c * 0.56f, centerDot);

        return new BitmapSymbolSource(bmp);
    }

    // ---------------------------------------------------------------------------
    // Layer lifecycle
    // ---------------------------------------------------------------------------

    public final void initLayer(Context context) {
        try {
            // All four variants are built up front so that setActiveIcons only swaps references
            // and never draws.
            dotIcon = createDotIcon(false);
            arrowIcon = createArrowIcon(false);
            dotIconActive = createDotIcon(true);
            arrowIconActive = createArrowIcon(true);

            overlay = new LocationOverlay(mapView);
            overlay.renderer.setIcon(dotIcon);
            overlay.renderer.setDirectionArrow(arrowIcon);
            overlay.renderer.setDrawAccuracyEnabled(true);
            overlay.renderer.setDrawAccuracyCircleAsGroundOverlay(true);
            overlay.renderer.setAccuracyCircleStrokeWidth(16);
            overlay.renderer.setAccuracyCircleColor(0x400089CE);

            // Bearing source for rotating the direction arrow
            overlay.renderer.setBearingProvider(new BearingProvider() {
                @Override
                public boolean hasBearing() {
                    // Reports a bearing only when the location carries one, even if a heading has
                    // been set.
                    return location != null && location.hasBearing();
                }
                @Override
                public float getBearing() {
                    // Copying the volatile field once means the NaN check and the returned value
                    // see the same reading.
                    float h = heading;
                    if (!Float.isNaN(h)) return h;
                    if (location != null && location.hasBearing()) return location.getBearing();
                    // Reached only when there is neither a heading nor a location bearing.
                    return 0f;
                }
            });

            overlay.renderer.setBillboard(false);
            // hasFix is still false at this point, so the overlay starts out disabled.
            updateVisibility();

            mapView.layers().add(overlay);
            Log.d(TAG, "Location layer initialized (billboard=default, DMD2 match, hidden until first position)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize location layer: " + e.getMessage(), e);
        }
    }

    public void removeLayer() {
        if (overlay != null) {
            try {
                // Accuracy drawing is switched off before the overlay leaves the layer list.
                overlay.renderer.setDrawAccuracyCircleAsGroundOverlay(false);
                overlay.renderer.setDrawAccuracyEnabled(false);
                overlay.setEnabled(false);
                mapView.layers().remove(overlay);
            } catch (Exception e) {
                Log.e(TAG, "Error removing location layer: " + e.getMessage(), e);
            }
            // With the overlay null, later overlay calls become no-ops until initLayer runs again.
            overlay = null;
        }
    }

    // ---------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------

    public void setBillboard(boolean enabled) {
        if (overlay != null) {
            overlay.renderer.setBillboard(enabled);
        }
    }

    /** Switches to the active (grey) icons; {@code false} restores the normal icons. */
    public void setActiveIcons(boolean active) {
        // When the overlay is null the flag is not recorded either, so a later call with the same
        // value will still apply it.
        if (useActiveIcons == active || overlay == null) return;
        useActiveIcons = active;
        overlay.renderer.setIcon(active ? dotIconActive : dotIcon);
        overlay.renderer.setDirectionArrow(active ? arrowIconActive : arrowIcon);
    }

    public void setHeading(float deg) {
        heading = deg;
    }

    public void setLocation(Location loc) {
        location = loc;
    }

    public void setIconSize(int percent) {
        // An unchanged size after clamping returns before rebuilding any bitmaps.
        int clamped = PositionMarkerSettings.clampSizePercent(percent);
        if (clamped == iconSize || overlay == null) return;
        iconSize = clamped;
        dotIcon = createDotIcon(false);
        arrowIcon = createArrowIcon(false);
        dotIconActive = createDotIcon(true);
        arrowIconActive = createArrowIcon(true);
        // Re-apply the current icons.
        overlay.renderer.setIcon(useActiveIcons ? dotIconActive : dotIcon);
        overlay.renderer.setDirectionArrow(useActiveIcons ? arrowIconActive : arrowIcon);
        // Forces a redraw so the new bitmaps appear without waiting for the next position update.
        mapView.updateMap(true);
    }

    /**
     * User setting: whether the current-position marker is drawn at all (default true).
     * Combined (via {@code hasFix}) into the overlay's enabled flag.
     */
    public void setUserVisible(boolean visible) {
        userVisible = visible;
        updateVisibility();
        if (mapView != null) mapView.updateMap(true);
    }

    /** Updates the marker position. */
    public void onLocationUpdate(Location loc) {
        if (overlay == null || loc == null) return;
        // With no reported accuracy, 0 is passed as the radius.
        float accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 0f;
        // Only the overlay moves; the location field used for bearing is left to setLocation.
        overlay.setPosition(loc.getLatitude(), loc.getLongitude(), accuracy);

        // Make the marker visible once the first position has arrived. (No-op once already shown.)
        if (!hasFix) {
            hasFix = true;
            updateVisibility();
        }
    }

    /** Keep speed and accuracy in sync without re-setting the position. */
    public void updateLocationSpeed(float speedMps, float accuracy) {
        // Mutates the stored Location in place, so the bearing provider sees the same object with
        // new values.
        if (location == null) return;
        location.setSpeed(speedMps);
        location.setAccuracy(accuracy);
    }

    /** Sets a synthetic location and moves the marker to it. */
    public void setSyntheticLocation(double lat, double lon, float bearingDeg, float speedMps, float accuracyM) {
        Location synth = new Location("synthetic");
        synth.setLatitude(lat);
        synth.setLongitude(lon);
        synth.setBearing(bearingDeg);
        synth.setSpeed(speedMps);
        synth.setAccuracy(accuracyM);
        // The bearing provider now uses bearingDeg whenever heading is NaN.
        this.location = synth;
        // The location is stored even without an overlay; only the marker move and the first-fix
        // switch need one.
        if (overlay != null) {
            overlay.setPosition(lat, lon, accuracyM);
            if (!hasFix) {
                hasFix = true;
                updateVisibility();
            }
        }
    }
}

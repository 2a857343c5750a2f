/*
 * Shows the device position on a VTM map through a LocationTextureLayer with custom bitmaps: a dot
 * and an arrow, each prebuilt in blue and in a grey variant used while the position is estimated.
 * The layer stays disabled until a first position arrives and also while setVisible(false) holds,
 * since applyEnabled requires both conditions. Rotation comes from a callback that reads a stored
 * Location and an optional heading override, and these are updated separately from the drawn
 * position. If setup throws, the error is logged, and methods that need the layer skip it when it
 * is null.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationCallback;

public class MapLocationLayer {
    private static final String TAG = "MapLocationLayer";
    private static final int DOT_SIZE_DP = 48;
    private static final int ARROW_SIZE_DP = 60;
    private static final int COLOR_BLUE = 0xFF0089CE;
    private static final int COLOR_GREY = 0xFF9E9E9E;
    private static final int COLOR_BLUE_GLOW = 0x400089CE;
    private static final int COLOR_GREY_GLOW = 0x409E9E9E;
    private static final int COLOR_BLUE_ARROW_BG = 0xB30089CE;
    private static final int COLOR_GREY_ARROW_BG = 0xB39E9E9E;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private final Map vtmMap;
    private LocationTextureLayer locationLayer;
    /**
     * Both fields are read by the renderer callback; volatile makes writes from other threads
     * visible to it. NaN in headingOverride means no override.
     */
    private volatile Location realLocation = null;
    private volatile float headingOverride = Float.NaN;
    /**
     * Matches the blue bitmaps installed at setup; setEstimated uses it to skip swaps that would
     * change nothing.
     */
    private boolean estimated = false;
    private boolean externallyVisible = true;
    /**
     * Becomes true with the first position and is never reset.
     */
    private boolean hasPosition = false;
    private AndroidBitmap dotBitmap;
    private AndroidBitmap arrowBitmap;
    private AndroidBitmap dotEstimatedBitmap;
    private AndroidBitmap arrowEstimatedBitmap;

    public MapLocationLayer(Context context, Map vtmMap) {
        this.vtmMap = vtmMap;
        initLayer(context);
    }

    private void initLayer(Context context) {
        try {
            dotBitmap = createDotBitmap(false);
            arrowBitmap = createArrowBitmap(false);
            dotEstimatedBitmap = createDotBitmap(true);
            arrowEstimatedBitmap = createArrowBitmap(true);

            locationLayer = new LocationTextureLayer(vtmMap);
            locationLayer.locationRenderer.setBitmapMarker(dotBitmap);
            locationLayer.locationRenderer.setBitmapArrow(arrowBitmap);
            locationLayer.locationRenderer.animate(true);
            locationLayer.locationRenderer.setAnimate(true);
            locationLayer.locationRenderer.setShowAccuracyZoom(16);
            locationLayer.locationRenderer.setColor(COLOR_BLUE_GLOW);
            // hasRotation looks only at the stored location's bearing, so a heading override alone
            // does not report rotation. When rotation is reported, getRotation prefers the
            // override.
            locationLayer.locationRenderer.setCallback(new LocationCallback() {
                @Override
                public boolean hasRotation() {
                    return realLocation != null && realLocation.hasBearing();
                }

                @Override
                public float getRotation() {
                    float override = headingOverride;
                    if (!Float.isNaN(override)) {
                        return override;
                    }
                    return (realLocation != null && realLocation.hasBearing())
                            ? realLocation.getBearing()
                            : 0f;
                }
            });
            locationLayer.locationRenderer.setCenter(false);

            // hasPosition is still false here, so the layer joins the map disabled.
            applyEnabled();
            vtmMap.layers().add(locationLayer);

            Log.d(TAG, "Location layer initialized (billboard=default, DMD2 match, hidden until first position)");

        } catch (Exception e) {
            // The failure is only logged; the layer reference may then be null, or set but not on
            // the map.
            Log.e(TAG, "Failed to initialize location layer: " + e.getMessage(), e);
        }
    }

    /**
     * Draws three concentric fills at 0.48, 0.38 and 0.28 of the size: a translucent glow, a white
     * ring and the coloured core. At 48dp the core radius is about 13.4dp.
     */
    private AndroidBitmap createDotBitmap(boolean estimated) {
        int size = DisplayUtils.getScaledPx(DOT_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = size / 2f;

        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setColor(estimated ? COLOR_GREY_GLOW : COLOR_BLUE_GLOW);
        glowPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, size * 0.48f, glowPaint);

        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(COLOR_WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, size * 0.38f, whitePaint);

        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(estimated ? COLOR_GREY : COLOR_BLUE);
        dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, size * 0.28f, dotPaint);

        return new AndroidBitmap(bitmap);
    }

    /**
     * Draws a translucent oval with alpha 0xB3 behind a white arrowhead pointing to the top of the
     * bitmap. The tip sits at 0.12 of the size, the base corners at 0.78 and the inner notch at
     * 0.60.
     */
    private AndroidBitmap createArrowBitmap(boolean estimated) {
        int size = DisplayUtils.getScaledPx(ARROW_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = size / 2f;

        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setColor(estimated ? COLOR_GREY_ARROW_BG : COLOR_BLUE_ARROW_BG);
        glowPaint.setStyle(Paint.Style.FILL);
        RectF oval = new RectF(size * 0.10f, size * 0.08f, size * 0.90f, size * 0.92f);
        canvas.drawOval(oval, glowPaint);

        Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(COLOR_WHITE);
        arrowPaint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.moveTo(center, size * 0.12f);
        path.lineTo(size * 0.78f, size * 0.78f);
        path.lineTo(center, size * 0.60f);
        path.lineTo(size * 0.22f, size * 0.78f);
        path.close();
        canvas.drawPath(path, arrowPaint);

        return new AndroidBitmap(bitmap);
    }

    public void setRealLocation(Location location) {
        // Stores the caller's Location object itself, and updateMotionState later changes its
        // speed and accuracy in place.
        realLocation = location;
    }

    public void setHeadingOverride(float headingDeg) {
        // Passing Float.NaN falls back to the location's bearing.
        headingOverride = headingDeg;
    }

    public void updateLocation(Location location) {
        if (locationLayer == null || location == null) {
            return;
        }

        // A missing accuracy is passed as 0.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0f;
        locationLayer.setPosition(location.getLatitude(), location.getLongitude(), accuracy);

        // The first position enables the layer, unless it has been hidden through setVisible.
        if (!hasPosition) {
            hasPosition = true;
            applyEnabled();
        }
    }

    public void updatePosition(double lat, double lng, float bearing, float speed, float accuracy) {
        // setBearing marks the bearing as present, so after this call hasRotation reports true.
        // The location is stored even when the layer is null.
        Location loc = new Location("synthetic");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setBearing(bearing);
        loc.setSpeed(speed);
        loc.setAccuracy(accuracy);
        realLocation = loc;

        if (locationLayer != null) {
            locationLayer.setPosition(lat, lng, accuracy);
            if (!hasPosition) {
                hasPosition = true;
                applyEnabled();
            }
        }
    }

    public void updateMotionState(float speed, float accuracy) {
        // Has no effect until a location has been stored.
        if (realLocation != null) {
            realLocation.setSpeed(speed);
            realLocation.setAccuracy(accuracy);
        }
    }

    public void setCenter(boolean center) {
        if (locationLayer != null) {
            locationLayer.locationRenderer.setCenter(center);
        }
    }

    public void setEstimated(boolean estimated) {
        // Returns early when the state is unchanged or there is no layer; otherwise the dot and
        // the arrow switch together.
        if (this.estimated == estimated || locationLayer == null) {
            return;
        }
        this.estimated = estimated;
        locationLayer.locationRenderer.setBitmapMarker(estimated ? dotEstimatedBitmap : dotBitmap);
        locationLayer.locationRenderer.setBitmapArrow(estimated ? arrowEstimatedBitmap : arrowBitmap);
    }

    public void setVisible(boolean visible) {
        // Combines the caller's choice with hasPosition and forces a map redraw so the change
        // shows at once.
        externallyVisible = visible;
        applyEnabled();
        if (vtmMap != null) {
            vtmMap.updateMap(true);
        }
    }

    private void applyEnabled() {
        if (locationLayer != null) {
            locationLayer.setEnabled(externallyVisible && hasPosition);
        }
    }

    public void bringToFront() {
        // Re-adding appends the layer to the end of the map's layer list, after whatever was added
        // since setup.
        if (locationLayer != null) {
            try {
                vtmMap.layers().remove(locationLayer);
                vtmMap.layers().add(locationLayer);
                Log.d(TAG, "Location layer moved to front");
            } catch (Exception e) {
                Log.e(TAG, "Error bringing location layer to front: " + e.getMessage(), e);
            }
        }
    }

    public void onDestroy() {
        // Stops the animation and disables the layer before removing it. The reference is cleared
        // even if removal throws, so later calls leave the layer alone.
        if (locationLayer != null) {
            try {
                locationLayer.locationRenderer.setAnimate(false);
                locationLayer.locationRenderer.animate(false);
                locationLayer.setEnabled(false);
                vtmMap.layers().remove(locationLayer);
            } catch (Exception e) {
                Log.e(TAG, "Error removing location layer: " + e.getMessage(), e);
            }
            locationLayer = null;
        }
    }
}

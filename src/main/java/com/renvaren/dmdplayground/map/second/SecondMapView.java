/*
 * Builds and runs a mapsforge map screen: a FrameLayout stacks a touch-watching container, the
 * MapView, an empty-state text, an offline banner, a status pill and round control buttons. Base
 * tiles come either from MAP files, opened on a shared single-thread executor and handed back to
 * the main thread through a generation check, or from a download layer when the map type equals
 * MapTileLayer.OFFLINE_MAPS and isOfflineMode holds. Callers push data with setData, setTracks and
 * setTarget. These feed the route line, pin and position layers, and decide whether the view fits
 * the route, follows the target with animation, or stays at a fixed position stored in
 * MapViewPrefs. LayerPrefs selects the map type, zoom mode, rotation and pin visibility, and
 * reloadSettings reapplies them. After destroy, the instance ignores further resets, loads and
 * target updates.
 */
package com.renvaren.dmdplayground.map.second;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.NetworkMonitor;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.view.InputListener;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.core.graphics.Style;

/**
 * Secondary map view: renders the configured MAP files as the base map, or an online
 * tile layer when that map type is selected and a connection is available. Draws the
 * route line, the track pins and the current position marker on top.
 */
public class SecondMapView implements Resettable
{
    /**
     * Receives the two header button taps. The click handlers read the listener field into a local
     * before calling it, and destroy clears the field, so taps after destroy do nothing.
     */
    public interface MapListener
    {
        /** The top-right (cross) button was tapped. */
        void onPrimaryAction();
        /** The button beside it was tapped. */
        void onSecondaryAction();
    }

    /** Interval between network reachability re-checks (ms). */
    private static final long NETWORK_CHECK_INTERVAL = 30_000;
    /** Minimum pause between automatic route fits (ms). */
    private static final long FIT_FOLLOW_INTERVAL = 4_000;
    /** Single background lane for blocking map work (file opening, layer teardown). */
    public static final ExecutorService ioExecutor =
        Executors.newSingleThreadExecutor(runnable -> {
            // Every instance shares this one thread, so tasks run strictly in submission order.
            // For example, a layer teardown queued by releaseTileLayer finishes before the cache
            // clear that destroy queues after it.
            Thread thread = new Thread(runnable, "second-map-io");
            // A daemon thread does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Process-wide flag. The constructor creates the mapsforge AndroidGraphicFactory only for the
     * first instance, and the factory must exist before any MapView or layer is built.
     */
    public static boolean mapEngineReady;

    public final Context context;
    /**
     * Main-thread handler. Background map loads post their results through it, and the status and
     * banner timers run on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Persisted camera state: following versus a fixed position, the fixed coordinates and the
     * zoom. It is written back only through explicit save(context) calls.
     */
    public final MapViewPrefs mapSettings;
    /**
     * Returned by getRootView. It keeps its identity across reset; only its children are rebuilt.
     */
    public final FrameLayout rootView;

    /** Display preferences: map type, rotation, zoom mode, pin visibility. */
    public LayerPrefs displaySettings;
    public MapListener listener;
    public boolean darkTheme;
    /**
     * Identity of the payload behind points. isData and setData compare it with ==, so an equal
     * but distinct object counts as new data.
     */
    public Object dataSource;
    /**
     * Downsampled route line of roughly 4000 points, or null when setData got no locations.
     */
    public List<LatLong> points;
    /** Passed to the line visibility check together with the loaded data. */
    public boolean showPoints;
    /**
     * Pins from setTracks: primary from the laps list, secondary from the all list. Zoom modes 2
     * and 3 fit the view to these.
     */
    public List<PathOverlay.ColoredPoint> primaryTracks = new ArrayList<>();
    public List<PathOverlay.ColoredPoint> secondaryTracks = new ArrayList<>();
    /**
     * Created once in initMap and kept across reset; null only after destroy.
     */
    public MapView mapView;
    /**
     * Layer for the opened MAP files. It is null while no store is loaded or while the download
     * layer is in use.
     */
    public MapTileLayer tileLayer;
    public InMemoryTileCache tileCache;
    /**
     * Download tile layer used while isOfflineMode holds. refreshLayers keeps it and tileLayer
     * from being active together.
     */
    public TileDownloadLayer overlayLayer;
    public InMemoryTileCache overlayCache;
    /**
     * Button in the zoom column whose icon, background and description show free, north-up or
     * heading-up mode.
     */
    public ImageButton northLockButton;
    /** Container over the map that tracks touches before passing them on. */
    public FrameLayout touchOverlay;
    /** "No internet connection" banner over the map. */
    public TextView offlineBanner;
    /** Supplies theme color overrides for the given dark-theme flag. */
    public Function themeProvider;
    /**
     * Full-size message that updateEmptyText shows when there is no MAP file and no download
     * layer.
     */
    public TextView emptyText;
    /** Transient mode hint shown over the map after a lock change. */
    public TextView statusText;
    /**
     * Set once by destroy. reset, reloadMaps, reloadTheme, refreshLayers, reloadSettings and
     * setTarget all check it and return early.
     */
    public boolean destroyed;
    /** Generation counter: async MAP-file loads started for an earlier state are dropped. */
    public int loadGeneration;
    /**
     * Posted 2500 ms after each showStatus call to hide the pill again.
     */
    public final Runnable statusHider = () -> {
        if(statusText != null)
            statusText.setVisibility(View.GONE);
    };
    /**
     * Posted 5000 ms after the offline banner appears. Marking it dismissed and re-evaluating
     * hides the banner until hintDismissed is cleared again.
     */
    public final Runnable hintHider = () -> {
        hintDismissed = true;
        updateOfflineBanner();
    };
    /**
     * MAP files stacked over the world map. setMapFiles replaces this with a copy of the caller's
     * list.
     */
    public List<File> mapFiles = new ArrayList<>();
    /**
     * Optional world map file. It is opened restricted to minZoom..maxZoom, while the other files
     * are opened without a zoom limit.
     */
    public File mapFile;
    public int minZoom;
    public int maxZoom;
    /** Position currently shown by the position marker. */
    public double currentLat;
    /**
     * Together with currentLat, this is the start point of the next animateTo. It is updated on
     * every drawn frame and by applyPosition.
     */
    public double currentLon;
    /** Last reported target position. */
    public double targetLat;
    /**
     * Valid only while hasTarget is true.
     */
    public double targetLon;
    /**
     * Heading in degrees from setTarget. It is NaN until a heading arrives, and a later NaN
     * heading leaves it unchanged, so getRotationTarget keeps the last known value.
     */
    public float rotationAngle = Float.NaN;
    /**
     * Becomes true on the first setTarget and is never reset. It controls whether getRoutePoints
     * adds the target and whether the recenter paths move to it.
     */
    public boolean hasTarget;
    /** Last bearing pushed to the position layer; NaN = unknown. */
    public float lastBearing = Float.NaN;
    /** Layer that draws the route line. */
    public Polyline heatLayer;
    /** Layer for the track pins. */
    public PathOverlay markerLayer;
    /** Position marker layer. */
    public PositionMarkerLayer positionLayer;
    /**
     * Running position and rotation animation, or null. Only one runs at a time, because animateTo
     * cancels the previous one.
     */
    public ValueAnimator animator;
    /** Elapsed-realtime of the last target update. */
    public long lastCenterTime;
    /** Elapsed-realtime of the last animation frame, used for frame throttling. */
    public long lastFrameTime;
    /** Elapsed-realtime of the last route fit. */
    public long lastFitTime;
    /**
     * userPanned and userZoomed are set by the MapView input listener during a gesture. They are
     * cleared at touch-down and after applyPending.
     */
    public boolean userPanned;
    public boolean userZoomed;
    /**
     * True between touch-down and up or cancel. While it is true, animateTo keeps the current
     * rotation and setTarget does not move the center.
     */
    public boolean userTouching;
    /**
     * Rotation last applied. It starts at 0 and is set to NaN on a size change, so the 3°
     * threshold in applyRotation cannot skip the next apply.
     */
    public float lastRotation;
    /**
     * Optional gate read by isVisibleAllowed; null allows the download layer and the banner.
     */
    public BooleanSupplier enabledCheck;
    /** Set when the last network check found no internet connection. */
    public boolean offline;
    /**
     * Elapsed-realtime of the last network check. 0 means never checked, which forces an immediate
     * check.
     */
    public long lastNetworkCheck;
    public boolean hintDismissed;
    /**
     * Banner visibility at the previous update. It ensures the 5000 ms auto-dismiss is posted once
     * per appearance.
     */
    public boolean hintShown;

    /** Whether the online tile layer is used: online map type, connection available
     * and allowed by the enabled check. */
    public final boolean isOfflineMode()
    {
        // reloadMaps and refreshLayers branch on this value, and setEnabledCheck compares it
        // before and after changing the gate.
        return displaySettings.mapType == MapTileLayer.OFFLINE_MAPS
            && !offline && isVisibleAllowed();
    }

    /**
     * Loads both preference sets, then builds the whole view tree, map included, right away. The
     * context is kept for resources and later preference saves.
     */
    public SecondMapView(Context context)
    {
        this.context = context;
        this.mapSettings = MapViewPrefs.load(context);
        this.displaySettings = LayerPrefs.load(context);
        // The dark-theme flag comes from ThemeManager.isEdgeToEdge; reset compares it again to
        // detect a theme switch.
        this.darkTheme = ThemeManager.isEdgeToEdge();
        this.rootView = new FrameLayout(context);
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Mapsforge needs its graphic factory before any MapView exists. The static flag makes
        // this happen once per process.
        if(!mapEngineReady)
        {
            AndroidGraphicFactory.createInstance(context.getApplicationContext());
            mapEngineReady = true;
        }
        // Process-wide mapsforge parameter, set before buildViews creates the map and its layers.
        Parameters.NUMBER_OF_THREADS = 2;
        buildViews();
    }

    /**
     * Reads the "bg" entry of the dark or light color table. A value that Color.parseColor cannot
     * parse throws.
     */
    public final int getBackgroundColor()
    {
        return Color.parseColor((darkTheme
            ? SecondMapTheme.darkColors
            : SecondMapTheme.lightColors).get("bg"));
    }

    /**
     * Recreates every view around the map. The z-order follows the addView order: map, empty text,
     * banner, status pill, zoom column, then the two top buttons.
     */
    private void buildViews()
    {
        rootView.removeAllViews();
        rootView.setBackgroundColor(ThemeUtils.getAltAccentColor());
        // Wraps the map's own touch handling. A new gesture clears the pan and zoom flags and
        // stops any rotation animation so it does not fight the finger. After the map has
        // processed the final event, applyPending turns what the listener recorded into saved
        // state.
        touchOverlay = new FrameLayout(context)
        {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event)
            {
                int action = event.getActionMasked();
                if(action == MotionEvent.ACTION_DOWN)
                {
                    userPanned = false;
                    userZoomed = false;
                    userTouching = true;
                    cancelRotationAnimator();
                }
                // The MapView handles the event here, and its input listener may set userPanned or
                // userZoomed.
                boolean handled = super.dispatchTouchEvent(event);
                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                {
                    userTouching = false;
                    applyPending();
                }
                return handled;
            }
        };
        touchOverlay.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(touchOverlay);
        // The map survives view rebuilds; only its view is reparented into the new container.
        if(mapView == null)
            initMap();
        touchOverlay.addView(mapView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        emptyText = new TextView(context);
        emptyText.setText(ResourceIds2.secondMapEmpty);
        emptyText.setTextColor(ThemeUtils.getTextPrimaryColor());
        emptyText.setTextSize(DisplayUtils.applyScale(16f));
        emptyText.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(emptyText);
        emptyText.setGravity(Gravity.CENTER);
        int emptyPadding = DisplayUtils.getScaledPx(24);
        emptyText.setPadding(emptyPadding, emptyPadding, emptyPadding, emptyPadding);
        touchOverlay.addView(emptyText, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        updateEmptyText();

        // No-internet banner: rounded pill below the top buttons, auto-dismissed.
        offlineBanner = new TextView(context);
        offlineBanner.setText(ResourceIds2.secondMapNoInternet);
        offlineBanner.setTextColor(ThemeUtils.getTextPrimaryColor());
        offlineBanner.setTextSize(DisplayUtils.applyScale(15f));
        offlineBanner.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(offlineBanner);
        int pillVertical = DisplayUtils.getScaledPx(8);
        // Horizontal padding is twice the vertical padding, which gives the pill its shape.
        int pillHorizontal = pillVertical * 2;
        offlineBanner.setPadding(pillHorizontal, pillVertical, pillHorizontal, pillVertical);
        GradientDrawable pillBackground = new GradientDrawable();
        pillBackground.setCornerRadius(DisplayUtils.getScaledPx(10));
        pillBackground.setColor(withAlpha(ThemeUtils.getSurfaceColor()));
        offlineBanner.setBackground(pillBackground);
        FrameLayout.LayoutParams bannerLayout = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        int bannerMargin = DisplayUtils.getScaledPx(10);
        // Top margin is 48 + 10 + 8 scaled px. The top buttons are 48 high with a 10 margin, so
        // the banner sits 8 below them.
        bannerLayout.setMargins(bannerMargin,
            DisplayUtils.getScaledPx(48) + bannerMargin + DisplayUtils.getScaledPx(8),
            bannerMargin, pillVertical);
        touchOverlay.addView(offlineBanner, bannerLayout);
        updateOfflineBanner();

        statusText = new TextView(context);
        statusText.setTextColor(ThemeUtils.getTextPrimaryColor());
        statusText.setTextSize(DisplayUtils.applyScale(15f));
        statusText.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(statusText);
        statusText.setPadding(pillHorizontal, pillVertical, pillHorizontal, pillVertical);
        GradientDrawable statusBackground = new GradientDrawable();
        statusBackground.setCornerRadius(DisplayUtils.getScaledPx(10));
        statusBackground.setColor(withAlpha(ThemeUtils.getSurfaceColor()));
        statusText.setBackground(statusBackground);
        statusText.setVisibility(View.GONE);
        // The new status pill starts hidden, so any hide timer left from the previous build is
        // dropped.
        handler.removeCallbacks(statusHider);
        // Copying the banner's layout params puts the status pill at the same spot below the top
        // buttons.
        touchOverlay.addView(statusText, new FrameLayout.LayoutParams(bannerLayout));

        touchOverlay.addView(createZoomControls());
        touchOverlay.addView(createBottomRightButton());
        touchOverlay.addView(createTopRightButton());
        // The rotation button was built without an icon in createZoomControls; this call gives it
        // the look for the current mode.
        updateRotationButton();
    }

    /**
     * Shows the message only when no MAP file or world map is set and the download layer is not in
     * use. For example, with an empty stack, the OFFLINE_MAPS type and no connection, the message
     * shows.
     */
    public final void updateEmptyText()
    {
        if(emptyText == null)
            return;
        boolean empty = mapFiles.isEmpty() && mapFile == null
                        && !isOfflineMode();
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the MapView once and stacks the route line, the pins and the position marker in that
     * order. It then restores the camera from MapViewPrefs and makes the first layer selection.
     */
    public final void initMap()
    {
        mapView = new MapView(context);
        AndroidResourceBitmap.clearResourceBitmaps();
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setBuiltInZoomControls(false);
        // Divides out the display density so that only the app's extra scale reaches mapsforge.
        // For example, if scaleDp(1f) returned 2.5 at density 2.0, the factor would be 1.25.
        mapView.getModel().displayModel.setUserScaleFactor(
            DisplayUtils.scaleDp(1f) / context.getResources().getDisplayMetrics().density);
        mapView.getModel().displayModel.setBackgroundColor(getBackgroundColor());
        mapView.setZoomLevelMin((byte) 5);
        mapView.setZoomLevelMax((byte) 18);
        // The listener only records that a zoom or move happened; applyPending acts on it when the
        // touch ends.
        mapView.addInputListener(new InputListener()
        {
            @Override
            public void onZoomEvent()
            {
                userZoomed = true;
            }

            @Override
            public void onMoveEvent()
            {
                userPanned = true;
            }
        });

        // Layers added here stay above the tile layers, which are inserted later at index 0.
        heatLayer = new Polyline(createPathPaint(), AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(heatLayer);
        markerLayer = new PathOverlay(AndroidGraphicFactory.INSTANCE, DisplayUtils.scaleDp(7f));
        mapView.getLayerManager().getLayers().add(markerLayer);
        positionLayer = new PositionMarkerLayer(AndroidGraphicFactory.INSTANCE, ThemeManager.getPrimaryColor(),
            Color.WHITE, DisplayUtils.scaleDp(26f));
        mapView.getLayerManager().getLayers().add(positionLayer);
        if(hasTarget)
            applyPosition(targetLat, targetLon, Float.NaN);

        // Initial view: the remembered position, else the last target, else only the zoom.
        LatLong initial = mapSettings.hasFixedPosition()
            ? new LatLong(mapSettings.getFixedLat(), mapSettings.getFixedLon())
            : (hasTarget ? new LatLong(targetLat, targetLon) : null);
        if(initial != null)
            mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(
                initial, (byte)mapSettings.getZoom()));
        else
            mapView.getModel().mapViewPosition.setZoomLevel((byte)mapSettings.getZoom());
        // Fills the new layers from data and preferences already held, then selects the tile
        // source.
        updateHeatLayer();
        updateTrackLayer();
        refreshLayers();
        // On a size change, reapply the rotation and re-fit the route in follow mode.
        mapView.addOnLayoutChangeListener((view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only real size changes matter, because the rotation pivot is the view center and the
            // route fit depends on width and height.
            if(right - left != oldRight - oldLeft
                || bottom - top != oldBottom - oldTop)
            {
                // NaN defeats the 3° skip in applyRotation, so the rotation is reapplied around
                // the new center.
                lastRotation = Float.NaN;
                applyRotation();
                if(mapSettings.isFollowing() && getRoutePoints() != null)
                    fitRouteBounds(true);
            }
        });
    }

    /** Converts stored track arrays (lat, lon, color) to colored points. */
    public static List<PathOverlay.ColoredPoint> toTrackPoints(List<double[]> source)
    {
        List<PathOverlay.ColoredPoint> out = new ArrayList<>();
        if(source == null)
            return out;
        // Null input gives an empty list, and entries that are null or shorter than three values
        // are skipped.
        for(double[] location : source)
        {
            // The color goes through long before int so that a value above Integer.MAX_VALUE keeps
            // its low 32 bits. For example, 4294901760.0 becomes -65536 (0xFFFF0000), where a
            // direct int cast would clamp it.
            if(location != null && location.length >= 3)
                out.add(new PathOverlay.ColoredPoint(
                    location[0], location[1], (int)(long)location[2]));
        }
        return out;
    }

    /**
     * Builds a fresh list on each call, with room for one more point, so getRoutePoints can append
     * the target without touching primaryTracks or secondaryTracks.
     */
    public static List<LatLong> toPoints(List<PathOverlay.ColoredPoint> source)
    {
        List<LatLong> out = new ArrayList<>(source.size() + 1);
        for(PathOverlay.ColoredPoint point : source)
            out.add(new LatLong(point.latitude, point.longitude));
        return out;
    }

    /**
     * Thins a point list to about {@code maxPoints} entries, always keeping the last one.
     */
    public static List<LatLong> downsample(List<double[]> source, int maxPoints)
    {
        // Each array must hold the latitude at [0] and the longitude at [1]. An empty source
        // returns an empty list.
        List<LatLong> out = new ArrayList<>(Math.min(source.size(), maxPoints + 1));
        if(source.isEmpty())
            return out;
        // The step is the ceiling of size / maxPoints, at least 1. For example, 10000 points with
        // maxPoints 4000 give step 3 and indices 0, 3, …, 9999, which is 3334 points.
        int step = Math.max(1, (int)Math.ceil(source.size() / (double)maxPoints));
        for(int i = 0; i < source.size(); i += step)
            out.add(new LatLong(source.get(i)[0], source.get(i)[1]));
        // Adds the last sample when the stride missed it. For example, 11 points with maxPoints 4
        // give step 3 and indices 0, 3, 6, 9, then index 10 is appended, so the result can exceed
        // maxPoints.
        if((source.size() - 1) % step != 0) // always keep the newest sample
            out.add(new LatLong(
                source.get(source.size() - 1)[0], source.get(source.size() - 1)[1]));
        return out;
    }

    // Two 10dp margins, four 48dp buttons and three 8dp gaps.
    public static int hintHeight()
    {
        // Adds up to the scaled form of 20 + 192 + 24 = 236 units, with each term scaled
        // separately.
        return DisplayUtils.getScaledPx(10) * 2 + DisplayUtils.getScaledPx(48) * 4
                + DisplayUtils.getScaledPx(8) * 3;
    }

    public static float normalizeAngle(float angle)
    {
        // Maps any angle into [0, 360): -30 gives 330, and 725 gives 5.
        float normalized = angle % 360f;
        return normalized < 0f ? normalized + 360f : normalized;
    }

    /** The shortest signed rotation from {@code from} to {@code to}, within ±180°. */
    public static float angleDelta(float to, float from)
    {
        // Worked examples: to 10, from 350 gives -340, which is shifted to 20. To 350, from 10
        // gives 340, which is shifted to -20.
        float delta = (to - from) % 360f;
        if(delta > 180f)
            delta -= 360f;
        if(delta < -180f)
            delta += 360f;
        return delta;
    }

    /** Stores whether the map rotates with the travel direction. */
    public final void setRotationLocked(boolean enabled)
    {
        // Skips the preference write when nothing changes. Callers refresh the button and the
        // rotation themselves.
        if(displaySettings.rotateToTravel == enabled)
            return;
        displaySettings.rotateToTravel = enabled;
        LayerPrefs.saveRotateToTravel(context, enabled);
    }

    /**
     * Cross-icon button (type 3) in the top end corner with a 10 margin; it reports taps through
     * onPrimaryAction.
     */
    public final ImageButton createTopRightButton()
    {
        ImageButton button = makeButton(createIcon(3, ThemeUtils.getTextPrimaryColor()), ResourceIds2.close, v -> {
            MapListener current = listener;
            if(current != null)
                current.onPrimaryAction();
        });
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            DisplayUtils.getScaledPx(48), DisplayUtils.getScaledPx(48),
            Gravity.TOP | Gravity.END);
        int margin = DisplayUtils.getScaledPx(10);
        layout.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(layout);
        return button;
    }

    /**
     * Bottom end column holding zoom in, zoom out and the rotation mode button, with an 8-px
     * spacer between each pair.
     */
    public final LinearLayout createZoomControls()
    {
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.END);
        int margin = DisplayUtils.getScaledPx(10);
        layout.setMargins(margin, margin, margin, margin);
        controls.setLayoutParams(layout);

        controls.addView(makeButton(createIcon(0, ThemeUtils.getTextPrimaryColor()), ResourceIds2.zoomIn,
            v -> zoomBy(1)));
        controls.addView(createSeparator());
        controls.addView(makeButton(createIcon(1, ThemeUtils.getTextPrimaryColor()), ResourceIds2.zoomOut,
            v -> zoomBy(-1)));
        controls.addView(createSeparator());
        // Built with no icon; updateRotationButton sets its icon, background and description.
        northLockButton = makeButton(null, ResourceIds2.recenter, v -> onRotationToggle());
        controls.addView(northLockButton);
        return controls;
    }

    /**
     * Gear-icon button (type 5) on the top row. Its end margin adds one button width plus an 8
     * gap, so it sits right beside the cross button. Taps go to onSecondaryAction.
     */
    public final ImageButton createBottomRightButton()
    {
        ImageButton button = makeButton(createIcon(5, ThemeUtils.getTextPrimaryColor()), ResourceIds2.mapOptions, v -> {
            MapListener current = listener;
            if(current != null)
                current.onSecondaryAction();
        });
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            DisplayUtils.getScaledPx(48), DisplayUtils.getScaledPx(48),
            Gravity.TOP | Gravity.END);
        int margin = DisplayUtils.getScaledPx(10);
        layout.setMargins(margin, margin, margin + DisplayUtils.getScaledPx(48)
            + DisplayUtils.getScaledPx(8), margin);
        button.setLayoutParams(layout);
        return button;
    }

    /** Zooms by {@code delta} levels and stores the new zoom. */
    public final void zoomBy(int delta)
    {
        if(mapView == null)
            return;
        // The level returned by setZoom is the one the map animates to, so the saved zoom and the
        // shown zoom match.
        byte zoom = (byte)mapSettings.setZoom(mapView.getModel().mapViewPosition.getZoomLevel() + delta);
        mapView.getModel().mapViewPosition.setZoomLevel(zoom, true);
        // While a route is being fitted, a manual zoom stores the center as a fixed position. That
        // is how free mode is entered, as in the last step of onRotationToggle.
        if(hasRoute())
            saveCurrentPosition();
        mapSettings.save(context);
    }

    /**
     * A fully transparent stroke color means no ring; any other color draws a ring 2 scaled px
     * wide.
     */
    public final GradientDrawable makeCircleBackground(int fillColor, int strokeColor)
    {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(fillColor);
        if(strokeColor != Color.TRANSPARENT)
            background.setStroke(DisplayUtils.getScaledPx(2), strokeColor);
        return background;
    }

    public static int withAlpha(int color)
    {
        // Replaces the alpha byte with 0xcc (204 of 255) and keeps the RGB: 0xFF336699 becomes
        // 0xCC336699.
        return (color & 0x00ffffff) | 0xcc000000;
    }

    /** Cycles free position → follow (north up) → follow (heading up) → free position. */
    public final void onRotationToggle()
    {
        // From free mode, heading-up is cleared first so that recenterOnTarget enters north-up
        // follow.
        if(!mapSettings.isFollowing())
        {
            setRotationLocked(false);
            recenterOnTarget();
        }
        else if(!displaySettings.rotateToTravel)
        {
            // North-up follow becomes heading-up; following stays on.
            setRotationLocked(true);
            updateRotationButton();
            applyRotation();
        }
        else
        {
            // Heading-up leaves follow mode by pinning the current center. Without a map nothing
            // changes, but the status still shows.
            if(mapView != null)
            {
                saveCurrentPosition();
                mapSettings.save(context);
            }
        }
        showStatus();
    }

    /** Rebuilds the views and reapplies the theme if it changed. */
    @Override
    public void reset()
    {
        if(destroyed)
            return;
        // A View can have only one parent, so the map is detached from the old container before
        // buildViews adds it to the new one.
        if(mapView != null && mapView.getParent() instanceof ViewGroup)
            ((ViewGroup)mapView.getParent()).removeView(mapView);
        buildViews();

        boolean dark = ThemeManager.isEdgeToEdge();
        // On a theme switch the render theme is reloaded and the cache purged; otherwise cached
        // tiles would keep the old colors. The download layer is not touched.
        if(dark != darkTheme)
        {
            darkTheme = dark;
            mapView.getModel().displayModel.setBackgroundColor(getBackgroundColor());
            TileRendererLayer layer = tileLayer;
            if(layer != null)
            {
                layer.setXmlRenderTheme(loadTheme());
                InMemoryTileCache cache = tileCache;
                if(cache != null)
                    cache.purge();
                mapView.getLayerManager().redrawLayers();
            }
        }
    }

    /**
     * Teardown that runs only once: it stops timers and the animation, saves the camera, releases
     * both tile layers and the MapView, then drops the layer references so later updates become
     * no-ops.
     */
    public void destroy()
    {
        if(destroyed)
            return;
        destroyed = true;
        // Invalidates any MAP-file load still in flight.
        loadGeneration++;
        cancelRotationAnimator();
        // This drops the status and banner timers. A posted MAP-file load result still runs and
        // closes its store.
        handler.removeCallbacks(statusHider);
        handler.removeCallbacks(hintHider);
        if(mapView != null)
        {
            // Remember where a freely positioned map was left.
            if(!mapSettings.isFollowing())
            {
                LatLong center = mapView.getModel().mapViewPosition.getCenter();
                mapSettings.setFixedPosition(center.latitude, center.longitude);
            }
            mapSettings.save(context);
            // Teardown of the file layer is queued on ioExecutor; the download layer is torn down
            // synchronously right after.
            releaseTileLayer();
            releaseOverlay();
            mapView.destroyAll();
            mapView = null;
        }
        // Queued on the same single thread after any teardown task, so resources are cleared only
        // after those tasks have run.
        ioExecutor.execute(AndroidGraphicFactory::clearResourceMemoryCache);
        // Nulling the layers turns updateHeatLayer, updateTrackLayer and applyPosition into
        // no-ops.
        heatLayer = null;
        markerLayer = null;
        positionLayer = null;
        listener = null;
    }

    public MapViewPrefs getSettings()
    {
        return mapSettings;
    }

    public View getRootView()
    {
        return rootView;
    }

    public void setListener(MapListener listener)
    {
        this.listener = listener;
    }

    /** Sets the MAP-file stack, optional world map file, and its zoom bounds. */
    public void setMapFiles(List<File> files, File basemap, int minZoom, int maxZoom)
    {
        // A null list counts as empty. The copy keeps later changes by the caller from reaching
        // mapFiles.
        List<File> next = files != null ? new ArrayList<>(files) : new ArrayList<>();
        // Reloads unless the same files and world map are already shown; a missing tile layer
        // always triggers a reload. Changing only the zoom bounds does not reload, so new bounds
        // apply at the next reload.
        boolean unchanged = next.equals(mapFiles)
            && (basemap == null ? mapFile == null : basemap.equals(mapFile))
            && tileLayer != null;
        mapFiles = next;
        mapFile = basemap;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        if(!unchanged)
            reloadMaps();
    }

    /**
     * Opens the current MAP stack on the background executor, skipping files that fail
     * to open. Loads started for an earlier state are dropped via the generation
     * counter and their store is closed.
     */
    public final void reloadMaps()
    {
        if(destroyed || mapView == null)
            return;
        // Bumped before any early return, so every earlier load is invalidated even when this call
        // loads nothing.
        int generation = ++loadGeneration;
        if(isOfflineMode())
        {
            // With the download layer in use, only the file layer is dropped; refreshLayers
            // handles the download layer.
            releaseTileLayer();
            updateEmptyText();
            return;
        }
        // Fields are copied into locals so the background task sees the state of this call, not
        // later changes.
        List<File> files = new ArrayList<>(mapFiles);
        File basemap = mapFile;
        int min = minZoom;
        int max = maxZoom;
        updateEmptyText();
        if(files.isEmpty() && basemap == null)
        {
            releaseTileLayer();
            return;
        }
        ioExecutor.execute(() -> {
                // Runs on ioExecutor because opening MAP files blocks.
                MultiMapDataStore mapDataStore =
                    new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
                int opened = 0;
                // The world map is added first and limited to the given zoom range. A missing file
                // is skipped silently, and a file that fails to open is logged.
                if((basemap != null) && basemap.exists())
                {
                    try
                    {
                        MapFile source = new MapFile(basemap);
                        source.restrictToZoomRange((byte)min, (byte)max);
                        mapDataStore.addMapDataStore(source, false, false);
                        opened++;
                    }
                    catch (Exception e) { Log.w("SecondMap", "world map: " + e); }
                }
                // Every other file is added without zoom limits, and one file that fails to open
                // does not stop the rest.
                for(File file : files)
                {
                    try
                    {
                        mapDataStore.addMapDataStore(new MapFile(file),
                            false, false);
                        opened++;
                    }
                    catch (Exception e)
                    {
                        Log.w("SecondMap", "cannot open " + file.getName() + ": " + e);
                    }
                }
                int counted = opened;
                // Back on the main thread, the result is applied only if this load is still
                // current; otherwise the store is closed here.
                handler.post(() -> {
                        if(destroyed || generation != loadGeneration
                            || mapView == null || isOfflineMode())
                        {
                            mapDataStore.close();
                            return;
                        }
                        // This also happens when counted is 0, so an empty store replaces the
                        // previous layer.
                        loadMapData(mapDataStore);
                        Log.i("SecondMap", "opened " + counted + " map files");
                    });
            });
    }

    /** Loads the map theme, applying the provider's color overrides if set. */
    public final SecondMapTheme loadTheme()
    {
        try
        {
            // The provider receives the dark flag and its result is cast to a Map of color
            // overrides; without a provider the asset theme is used as is. Any failure becomes an
            // IllegalStateException, which reset, reloadTheme and loadMapData do not catch.
            return SecondMapTheme.fromAssets(context.getAssets(), darkTheme,
                themeProvider != null ? (Map)themeProvider.apply(darkTheme) : null);
        }
        catch(Exception e)
        {
            throw new IllegalStateException("Second Map theme missing: second_map/theme.xml", e);
        }
    }

    /** Reapplies the map theme to the tile layer. */
    public void reloadTheme()
    {
        if(!destroyed)
        {
            TileRendererLayer layer = tileLayer;
            // Purging after setting the theme forces tiles to be rendered again with it. Without a
            // file layer there is nothing to restyle.
            if(layer != null)
            {
                layer.setXmlRenderTheme(loadTheme());
                InMemoryTileCache cache = tileCache;
                if(cache != null)
                    cache.purge();
                mapView.getLayerManager().redrawLayers();
            }
        }
    }

    /**
     * Applies the new overrides at once by reloading the theme.
     */
    public void setThemeProvider(Function provider)
    {
        themeProvider = provider;
        reloadTheme();
    }

    /** Adds the online tile layer below the other layers. */
    public final void createOverlay()
    {
        // Does nothing when the layer already exists, so refreshLayers can call it repeatedly.
        if(overlayLayer != null)
            return;
        // The tile size, together with the frame buffer overdraw, sizes the cache for this screen.
        int zoom = mapView.getModel().displayModel.getTileSize();
        InMemoryTileCache cache = new InMemoryTileCache(AndroidUtil.getMinimumCacheSize(
            context, zoom, mapView.getModel().frameBufferModel.getOverdrawFactor(), 1.0f));
        TileDownloadLayer layer = new TileDownloadLayer(
            cache, mapView.getModel().mapViewPosition, new ArcGisImagerySource(), AndroidGraphicFactory.INSTANCE);
        // Index 0 puts the imagery under the route, the pins and the marker.
        mapView.getLayerManager().getLayers().add(0, layer);
        // start begins downloading; releaseOverlay later pauses and destroys the layer.
        layer.start();
        overlayLayer = layer;
        overlayCache = cache;
    }

    public final void releaseOverlay()
    {
        // Fields are cleared before teardown, so a second call returns early. Pause, removal,
        // destroy and cache release then run in that order on the main thread.
        TileDownloadLayer layer = overlayLayer;
        if(layer == null)
            return;
        InMemoryTileCache cache = overlayCache;
        overlayLayer = null;
        overlayCache = null;
        layer.onPause();
        mapView.getLayerManager().getLayers().remove(layer);
        layer.onDestroy();
        if(cache != null)
            cache.destroy();
    }

    public final void releaseTileLayer()
    {
        // Only clears the references and hands the layer off; the actual teardown happens in
        // MapTileLayer.dispose on ioExecutor.
        MapTileLayer layer = tileLayer;
        if(layer == null)
            return;
        tileLayer = null;
        tileCache = null;
        // If the layer was not attached, it is not torn down by the layer list.
        if(!mapView.getLayerManager().getLayers().remove(layer))
            layer.dispose();
    }

    /**
     * Installs a store as the new file layer: it drops the old layer, builds a cache sized for the
     * screen, applies the theme and inserts the layer at index 0, under the overlays.
     */
    public final void loadMapData(MultiMapDataStore store)
    {
        releaseTileLayer();
        int zoom = mapView.getModel().displayModel.getTileSize();
        InMemoryTileCache cache =
            new InMemoryTileCache(AndroidUtil.getMinimumCacheSize(
                context, zoom, mapView.getModel().frameBufferModel.getOverdrawFactor(), 1.0f));
        tileLayer = new MapTileLayer(cache, store, mapView.getModel().mapViewPosition);
        tileLayer.setXmlRenderTheme(loadTheme());
        mapView.getLayerManager().getLayers().add(0, tileLayer);
        tileCache = cache;
        // Center on the map data's start position unless a target or fixed position exists.
        if(!hasTarget && !mapSettings.hasFixedPosition())
        {
            // Prefers the store's start position and falls back to the center of its bounding box;
            // with neither, the view stays where it is.
            LatLong center = store.startPosition();
            if(center == null && store.boundingBox() != null)
                center = store.boundingBox().getCenterPoint();
            if(center != null)
                mapView.setCenter(center);
        }
        updateEmptyText();
    }

    // ------------------------------------------------------------------
    //  Live model updates
    // ------------------------------------------------------------------

    /** Whether this payload is the one this view is rendering. */
    public boolean isData(Object data)
    {
        return data == dataSource;
    }

    /**
     * Ignores the same payload object, so repeated calls do not redo the downsampling. Locations
     * are thinned to about 4000 points, and null clears the line.
     */
    public void setData(Object data, List<double[]> locations, boolean show)
    {
        if(data == dataSource)
            return;
        dataSource = data;
        showPoints = show;
        points = locations == null ? null : downsample(locations, 4000);
        updateHeatLayer();
        // Zoom mode 1 fits to the route line, so while following, new data refits the view at
        // once.
        if(mapSettings.isFollowing() && displaySettings.zoomMode == 1)
            fitRouteBounds(true);
    }

    /** Fits the view to the active route; without {@code force} at most every few seconds. */
    public final void fitRouteBounds(boolean force)
    {
        if(mapView == null)
            return;
        long now = SystemClock.elapsedRealtime();
        // Unforced fits run at most once every 4000 ms.
        if(!force && now - lastFitTime < FIT_FOLLOW_INTERVAL)
            return;
        List<LatLong> track = getRoutePoints();
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        BoundingBox box = MapBounds.boundsOf(track);
        // With nothing to fit, or a map not yet laid out, the call returns and lastFitTime is not
        // advanced.
        if(box == null || width == 0 || height == 0)
            return;
        lastFitTime = now;
        int tileSize = mapView.getModel().displayModel.getTileSize();
        int zoom = MapBounds.zoomFor(
            box, width, height, tileSize, displaySettings.rotateToTravel);
        // Forced fits jump, while throttled follow fits animate. createMapPosition keeps the
        // current rotation.
        mapView.getModel().mapViewPosition.setMapPosition(
            createMapPosition(box.getCenterPoint(), zoom), !force);
    }

    /** The points the view is fitted to for the active zoom mode, or null when there
     * is nothing to fit. */
    public final List<LatLong> getRoutePoints()
    {
        List<LatLong> track;
        // Mode 1 uses the route line and needs at least two points; it returns the shared points
        // list itself and never adds the target. Modes 2 and 3 use fresh pin lists, to which the
        // target is appended. Any other mode fits nothing.
        switch(displaySettings.zoomMode)
        {
            case 1:
                track = getTrackIfEnabled();
                if(track == null || track.size() < 2)
                    return null;
                return track;
            case 2:
                track = toPoints(primaryTracks);
                break;
            case 3:
                track = toPoints(secondaryTracks);
                break;
            default:
                return null;
        }
        // An empty pin list gives null even when a target exists.
        if(track.isEmpty())
            return null;
        // Include the current target in the fitted area.
        if(hasTarget)
            track.add(new LatLong(targetLat, targetLon));
        return track;
    }

    /** True when following and there is a route to fit. */
    public final boolean hasRoute()
    {
        return mapSettings.isFollowing() && getRoutePoints() != null;
    }

    /** Returns to follow mode and recenters on the route or the target. */
    public final void recenterOnTarget()
    {
        // Turns following on and saves it before updating the button and the rotation, since both
        // read the follow state.
        mapSettings.enableFollow();
        mapSettings.save(context);
        updateRotationButton();
        applyRotation();
        if(mapView != null)
        {
            // A route takes priority; otherwise the map animates to the target at the stored zoom.
            if(getRoutePoints() != null)
                fitRouteBounds(true);
            else if(hasTarget)
                moveTo(targetLat, targetLon, true);
        }
    }

    /**
     * Requires a map. It keeps the current rotation and uses the stored zoom rather than the
     * current one.
     */
    public final void moveTo(double lat, double lon, boolean animate)
    {
        mapView.getModel().mapViewPosition.setMapPosition(
            createMapPosition(new LatLong(lat, lon), mapSettings.getZoom()), animate);
    }

    /** Animates the position marker, and optionally the map center and rotation, to the
     * new position over {@code duration}. Frames are throttled to about 30 per second. */
    public final void animateTo(double lat, double lon, float bearing,
        boolean moveCentered, long duration)
    {
        // Only one animation runs at a time. A new target replaces the old animation mid-flight
        // and starts from wherever the marker was drawn last.
        cancelRotationAnimator();
        final MapViewPosition model = mapView.getModel().mapViewPosition;
        // The center is animated from its present position only when requested; otherwise the map
        // stays where it is.
        final LatLong fixedCenter = moveCentered ? model.getCenter() : null;
        final float currentRotation = model.getRotation() != null ? model.getRotation().degrees : 0f;
        // While the user touches the map, the target equals the current rotation, so the sweep is
        // 0 and rotation is left to the user.
        float targetRotation = userTouching ? currentRotation : getRotationTarget();
        // Shortest signed turn. For example, from 10 to -30 gives -40, so halfway through the map
        // is at -10.
        float sweep = angleDelta(targetRotation, currentRotation);
        // Recorded at the start, so the 3° check in applyRotation compares against where this
        // animation will end.
        lastRotation = targetRotation;
        float fromRotation = currentRotation;
        double fromLat = currentLat;
        double fromLon = currentLon;
        float fromBearing = lastBearing;
        float sweepBearing = 0f;
        // The bearing turns the short way only when both ends are known. With no previous bearing
        // the marker starts at the new one, and a NaN bearing leaves the marker without a
        // direction for the whole animation.
        if(!Float.isNaN(fromBearing) && !Float.isNaN(bearing))
            sweepBearing = angleDelta(bearing, fromBearing);
        float baseBearing = Float.isNaN(fromBearing) ? bearing : fromBearing;
        boolean bearingMissing = Float.isNaN(bearing);
        final float bearingSweep = sweepBearing;
        ValueAnimator current = ValueAnimator.ofFloat(0f, 1f);
        current.setDuration(duration);
        current.setInterpolator(new LinearInterpolator());
        current.addUpdateListener(animation -> {
            if(mapView == null || destroyed)
                return;
            float fraction = (Float)animation.getAnimatedValue();
            long now = SystemClock.elapsedRealtime();
            // Skips frames closer than 33 ms to the last drawn one, about 30 per second, but never
            // skips the final frame at fraction 1.
            if(fraction < 1f && now - lastFrameTime < 33)
                return;
            lastFrameTime = now;
            double latitude = fromLat + (lat - fromLat) * fraction;
            double longitude = fromLon + (lon - fromLon) * fraction;
            // Marker position and bearing are stored on each drawn frame, so a cancelled animation
            // passes its real end point to the next one.
            if(positionLayer != null)
            {
                currentLat = latitude;
                currentLon = longitude;
                float frameBearing = bearingMissing
                    ? Float.NaN : normalizeAngle(baseBearing + bearingSweep * fraction);
                lastBearing = frameBearing;
                positionLayer.setPosition(latitude, longitude, frameBearing);
            }
            if(fixedCenter != null)
                model.setCenter(new LatLong(
                    fixedCenter.latitude + (lat - fixedCenter.latitude) * fraction,
                    fixedCenter.longitude + (lon - fixedCenter.longitude) * fraction));
            if(sweep != 0f)
            {
                // The final frame uses the exact target to avoid drift. A value of 0 becomes
                // NULL_ROTATION; anything else pivots on the view center.
                float value = fraction >= 1f
                    ? targetRotation : fromRotation + fraction * sweep;
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                model.setRotation(value == 0f ? Rotation.NULL_ROTATION
                    : new Rotation(value, width / 2f, height / 2f));
            }
        });
        animator = current;
        // Reset so the first update is never throttled.
        lastFrameTime = 0;
        current.start();
    }

    /**
     * Clears the field first and detaches the update listener before cancelling, so no later frame
     * of the old animation reaches the map.
     */
    public final void cancelRotationAnimator()
    {
        ValueAnimator current = animator;
        if(current == null)
            return;
        animator = null;
        current.removeAllUpdateListeners();
        current.cancel();
    }

    /** Stores the current map center as the fixed position. */
    public final void saveCurrentPosition()
    {
        // Requires a map. Pinning the center is how callers switch to free mode, so the button and
        // rotation are refreshed afterwards.
        LatLong current = mapView.getModel().mapViewPosition.getCenter();
        mapSettings.setFixedPosition(current.latitude, current.longitude);
        updateRotationButton();
        applyRotation();
    }

    /**
     * Three looks: free mode has a translucent surface with an accent ring and an accent arrow.
     * North-up follow has a translucent accent fill with a white arrow. Heading-up has the same
     * fill with the white circular-arrow icon (type 4).
     */
    public final void updateRotationButton()
    {
        if(northLockButton == null)
            return;
        boolean isFollow = mapSettings.isFollowing();
        boolean isHeading = isFollow && displaySettings.rotateToTravel;
        int accentColor = ThemeManager.getPrimaryColor();
        northLockButton.setBackground(isFollow
            ? makeCircleBackground(withAlpha(accentColor), Color.TRANSPARENT)
            : makeCircleBackground(withAlpha(ThemeUtils.getSurfaceColor()), accentColor));
        northLockButton.setImageDrawable(createIcon(isHeading ? 4 : 2,
            isFollow ? Color.WHITE : accentColor));
        // The description uses the recenter label in free mode and the label of the active mode
        // otherwise.
        northLockButton.setContentDescription(context.getString(!isFollow
            ? ResourceIds2.recenter : isHeading ? ResourceIds2.headingUp : ResourceIds2.northUp));
    }

    public final void updateOfflineBanner()
    {
        if(offlineBanner == null)
            return;
        // Shown only for the OFFLINE_MAPS type, while offline, not yet dismissed, and when the
        // enabled check allows it.
        boolean show = displaySettings.mapType == MapTileLayer.OFFLINE_MAPS
            && offline && !hintDismissed && isVisibleAllowed();
        offlineBanner.setVisibility(show ? View.VISIBLE : View.GONE);
        // One auto-dismiss each time the banner appears.
        if(show && !hintShown)
            handler.postDelayed(hintHider, 5000);
        else if(!show)
            handler.removeCallbacks(hintHider);
        // Storing the current visibility means the timer is posted again only after the banner has
        // been hidden in between.
        hintShown = show;
    }

    /**
     * Called on each target update. It only acts for the OFFLINE_MAPS type, and at most once every
     * 30000 ms after the first check.
     */
    public final void checkNetworkState()
    {
        if(displaySettings.mapType != MapTileLayer.OFFLINE_MAPS)
            return;
        long now = SystemClock.elapsedRealtime();
        if(lastNetworkCheck != 0 && now - lastNetworkCheck < NETWORK_CHECK_INTERVAL)
            return;
        boolean online = NetworkMonitor.hasInternetCached(context);
        boolean nowOffline = !online;
        if(nowOffline != offline)
        {
            offline = nowOffline;
            // Going offline re-arms the banner even if it was dismissed before.
            if(!online)
                hintDismissed = false;
            // A change in connectivity switches between the download layer and the file layer.
            refreshLayers();
        }
        // The timestamp advances even when nothing changed, which restarts the 30000 ms window.
        lastNetworkCheck = now;
    }

    /** Switches between the online tile layer and the MAP-file layer as required. */
    public final void refreshLayers()
    {
        if(destroyed || mapView == null)
            return;
        // Initial network check for the online map type.
        if(displaySettings.mapType == MapTileLayer.OFFLINE_MAPS && lastNetworkCheck == 0)
        {
            offline = !NetworkMonitor.hasInternetCached(context);
            lastNetworkCheck = SystemClock.elapsedRealtime();
        }
        if(isOfflineMode())
        {
            // Invalidates any file load still in flight, so it cannot add a file layer over the
            // downloaded imagery.
            loadGeneration++;
            releaseTileLayer();
            createOverlay();
        }
        else
        {
            releaseOverlay();
            // Reloads only when no file layer exists; an existing one is kept.
            if(tileLayer == null)
                reloadMaps();
        }
        updateOfflineBanner();
        updateEmptyText();
    }

    /** Re-evaluates the layers after a connectivity change when the online map type is set. */
    public void onNetworkChanged()
    {
        // refreshLayers checks the network again only when lastNetworkCheck is 0, so here it works
        // from the last stored offline flag.
        if(!destroyed && displaySettings.mapType == MapTileLayer.OFFLINE_MAPS)
            refreshLayers();
    }

    /** Reloads the display preferences and reapplies them. */
    public void reloadSettings()
    {
        if(destroyed)
            return;
        int previousType = displaySettings.mapType;
        displaySettings = LayerPrefs.load(context);
        // A new map type re-arms the banner.
        if(displaySettings.mapType != previousType)
            hintDismissed = false;
        // Forces refreshLayers to check connectivity again.
        lastNetworkCheck = 0;
        refreshLayers();
        updateHeatLayer();
        updateTrackLayer();
        applyRotation();
        updateRotationButton();
        // While following, the view is repositioned: a route is refitted, otherwise the map
        // animates to the target.
        if(mapSettings.isFollowing())
        {
            if(getRoutePoints() != null)
            {
                fitRouteBounds(true);
                return;
            }
            if(hasTarget && mapView != null)
                moveTo(targetLat, targetLon, true);
        }
    }

    /** True when no check is set or the check allows it. */
    public final boolean isVisibleAllowed()
    {
        BooleanSupplier check = enabledCheck;
        return check == null || check.getAsBoolean();
    }

    public void setEnabledCheck(BooleanSupplier check)
    {
        // Layers are refreshed only if the new gate changes whether the download layer should be
        // used.
        boolean wasOffline = isOfflineMode();
        enabledCheck = check;
        if(wasOffline != isOfflineMode())
            refreshLayers();
    }

    /** Sets the two track point lists (lat, lon, color arrays). */
    public void setTracks(List<double[]> laps, List<double[]> all)
    {
        // laps become the primary (group) pins and all becomes the secondary (event) pins;
        // toTrackPoints drops malformed entries. The view is not refitted here.
        primaryTracks = toTrackPoints(laps);
        secondaryTracks = toTrackPoints(all);
        updateTrackLayer();
    }

    public final void updateHeatLayer()
    {
        if(heatLayer == null)
            return;
        // The line shows only when there is data and LayerPrefs allows it for the showPoints flag;
        // otherwise it is cleared. A redraw is requested either way.
        if(points != null && !points.isEmpty() && displaySettings.isLineVisible(showPoints))
            heatLayer.setPoints(points);
        else
            heatLayer.clear();
        heatLayer.requestRedraw();
    }

    /** Passes the visible track pins to the marker layer. */
    public final void updateTrackLayer()
    {
        if(markerLayer == null)
            return;
        // A new list is built on each call, so the layer gets a read-only snapshot that later
        // setTracks calls do not change.
        List<PathOverlay.ColoredPoint> visible = new ArrayList<>();
        if(displaySettings.groupPinsVisible)
            visible.addAll(primaryTracks);
        if(displaySettings.eventPinsVisible)
            visible.addAll(secondaryTracks);
        markerLayer.setPoints(Collections.unmodifiableList(visible));
    }

    /**
     * Draws an icon 24 scaled px square into a bitmap: type 0 is a plus, 1 a minus, 3 a cross, 4 a
     * circular arrow around a small arrow, and 5 a gear. Every other type, 2 included, falls to
     * the default filled arrow, because Java picks default for unmatched values wherever it is
     * placed.
     */
    public final Drawable createIcon(int type, int color)
    {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint path = new Paint(Paint.ANTI_ALIAS_FLAG);
        path.setColor(color);
        path.setStrokeCap(Paint.Cap.ROUND);
        path.setStrokeJoin(Paint.Join.ROUND);
        path.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        float center = size / 2f;
        // The arm is 32% of the size. At 24 px it is 7.68, so the plus and minus strokes span 4.32
        // to 19.68.
        float arm = size * 0.32f;
        switch(type)
        {
            case 0:
                path.setStyle(Paint.Style.STROKE);
                canvas.drawLine(center - arm, center, center + arm, center, path);
                canvas.drawLine(center, center - arm, center, center + arm, path);
                break;
            case 1:
                path.setStyle(Paint.Style.STROKE);
                canvas.drawLine(center - arm, center, center + arm, center, path);
                break;
            default:
                path.setStyle(Paint.Style.FILL);
                Path arrow = new Path();
                // Upward arrow: the tip is 12% from the top, the two base corners are at 86%, and
                // the notch is at 66%.
                arrow.moveTo(center, size * 0.12f);
                arrow.lineTo(size * 0.82f, size * 0.86f);
                arrow.lineTo(center, size * 0.66f);
                arrow.lineTo(size * 0.18f, size * 0.86f);
                arrow.close();
                canvas.drawPath(arrow, path);
                break;
            case 3:
                path.setStyle(Paint.Style.STROKE);
                float lockArm = arm * 0.8f;
                canvas.drawLine(center - lockArm, center - lockArm,
                    center + lockArm, center + lockArm, path);
                canvas.drawLine(center - lockArm, center + lockArm,
                    center + lockArm, center - lockArm, path);
                break;
            case 4:
                // Circular arrow around a small direction arrow.
                path.setStyle(Paint.Style.STROKE);
                path.setStrokeWidth(DisplayUtils.scaleDp(2f));
                float radius = size * 0.42f;
                float left = center - radius;
                float right = center + radius;
                // The arc starts at -60° (upper right, since y points down) and sweeps 300°,
                // leaving a 60° gap; the arrowhead is drawn at that start point.
                canvas.drawArc(left, left, right, right, -60f, 300f, false, path);
                double tip = Math.toRadians(-60d);
                float tipX = center + radius * (float)Math.cos(tip);
                float tipY = center + radius * (float)Math.sin(tip);
                float tipSize = size * 0.13f;
                float tipInside = tipSize * 0.2f;
                canvas.drawLine(tipX, tipY, tipX - tipSize, tipY - tipInside, path);
                canvas.drawLine(tipX, tipY, tipX + tipInside, tipY + tipSize, path);
                path.setStyle(Paint.Style.FILL);
                Path route = new Path();
                route.moveTo(center, size * 0.28f);
                route.lineTo(size * 0.68f, size * 0.7f);
                route.lineTo(center, size * 0.58f);
                route.lineTo(arm, size * 0.7f);
                route.close();
                canvas.drawPath(route, path);
                break;
            case 5:
                // Gear: 32-point outline alternating two radii, with a round hole.
                path.setStyle(Paint.Style.FILL);
                float outerRadius = size * 0.4f;
                float innerRadius = size * 0.29f;
                float holeRadius = size * 0.12f;
                Path gear = new Path();
                for(int i = 0; i < 32; i++)
                {
                    // A start angle of -90° puts point 0 at the top. For phase i % 4, points 1 and
                    // 2 of each group of four use the outer radius, which gives 8 teeth, each two
                    // points wide.
                    double angle = Math.toRadians(i * 360.0 / 32.0 - 90.0);
                    int phase = i % 4;
                    float pointRadius = (phase == 1 || phase == 2) ? outerRadius : innerRadius;
                    float x = (float)Math.cos(angle) * pointRadius + center;
                    float y = pointRadius * (float)Math.sin(angle) + center;
                    if(i == 0)
                        gear.moveTo(x, y);
                    else
                        gear.lineTo(x, y);
                }
                gear.close();
                gear.addCircle(center, center, holeRadius, Path.Direction.CCW);
                // Even-odd filling leaves the inner circle as a hole.
                gear.setFillType(Path.FillType.EVEN_ODD);
                canvas.drawPath(gear, path);
                break;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Round button 48 scaled px wide with a translucent surface background. The icon is centered
     * without scaling, labelId is the string resource for the content description, and press
     * feedback is attached. Callers may replace the layout params.
     */
    public final ImageButton makeButton(Drawable icon, int labelId, View.OnClickListener listener)
    {
        ImageButton button = new ImageButton(context);
        int size = DisplayUtils.getScaledPx(48);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        button.setBackground(makeCircleBackground(
            withAlpha(ThemeUtils.getSurfaceColor()), Color.TRANSPARENT));
        button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(context.getString(labelId));
        button.setOnClickListener(listener);
        DisplayUtils.attachPressFeedback(button);
        return button;
    }

    /**
     * Invisible spacer, 1 px wide and 8 scaled px tall, placed between stacked buttons.
     */
    public final View createSeparator()
    {
        View separator = new View(context);
        separator.setLayoutParams(new LinearLayout.LayoutParams(1, DisplayUtils.getScaledPx(8)));
        return separator;
    }

    /**
     * Main entry point for position updates. It stores the target and heading, then chooses
     * between an immediate jump and an animation timed by the gap since the previous update.
     */
    public void setTarget(double lat, double lon, float headDegOptional)
    {
        if(destroyed)
            return;
        boolean first = !hasTarget;
        hasTarget = true;
        targetLat = lat;
        targetLon = lon;
        // A NaN heading leaves the last rotation angle in place, although the marker itself
        // receives NaN.
        if(!Float.isNaN(headDegOptional))
            rotationAngle = headDegOptional;
        long updateNow = SystemClock.elapsedRealtime();
        // On the first call lastCenterTime is 0, but that path jumps without animating, so the
        // large delta is not used.
        long delta = updateNow - lastCenterTime;
        lastCenterTime = updateNow;

        // Without a map only the stored position is updated.
        if(mapView == null)
        {
            applyPosition(lat, lon, headDegOptional);
            return;
        }
        checkNetworkState();
        // When following with a route, the route fit controls the camera. The first update forces
        // the fit; later ones are throttled.
        boolean routeFit = mapSettings.isFollowing() && getRoutePoints() != null;
        if(routeFit)
            fitRouteBounds(first);
        // On the first update, or while the map has no size, the marker is placed directly.
        if(first || mapView.getWidth() <= 0 || mapView.getHeight() <= 0)
        {
            applyPosition(lat, lon, headDegOptional);
            // The map centers on the target when following without a route fit, or on the very
            // first target when no fixed position was remembered.
            if(!routeFit && (mapSettings.isFollowing()
                || (first && !mapSettings.hasFixedPosition())))
                moveTo(lat, lon, false);
            applyRotation();
            return;
        }

        // Animate over the time since the last update, clamped to 150–1200 ms.
        long duration = Math.max(150L, Math.min(1200L, delta));
        // For example, 2000 ms between updates gives a 1200 ms animation, 500 gives 500, and 40
        // gives 150. The center follows only when following, not fitting a route, and not touched.
        animateTo(lat, lon, headDegOptional, mapSettings.isFollowing()
            && !routeFit && !userTouching, duration);
    }

    /**
     * Sets the marker without animation and records it as the start point for the next animateTo;
     * it still stores the position when there is no marker layer.
     */
    public final void applyPosition(double lat, double lon, float headDegOptional)
    {
        currentLat = lat;
        currentLon = lon;
        lastBearing = headDegOptional;
        if(positionLayer != null)
            positionLayer.setPosition(lat, lon, headDegOptional);
    }

    /** Applies a user zoom or pan after the touch ends. */
    public final void applyPending()
    {
        if(mapView == null)
            return;
        boolean changed = false;
        // Within one gesture, a zoom takes precedence over a pan.
        if(userZoomed)
        {
            boolean routeFit = hasRoute();
            // Stores the gesture's zoom. With a route fit, the view is then pinned in free mode;
            // when following without a route, the map re-centers on the target at the new zoom.
            mapSettings.setZoom(mapView.getModel().mapViewPosition.getZoomLevel());
            changed = true;
            if(routeFit)
                saveCurrentPosition();
            else if(mapSettings.isFollowing() && hasTarget)
                moveTo(targetLat, targetLon, true);
        }
        else if(userPanned)
        {
            // A pan stores the center as the fixed position, which leaves follow mode.
            changed = true;
            LatLong location = mapView.getModel().mapViewPosition.getCenter();
            mapSettings.setFixedPosition(location.latitude, location.longitude);
            updateRotationButton();
            applyRotation();
        }
        // The flags are cleared even when nothing changed, so the next gesture starts fresh.
        userPanned = false;
        userZoomed = false;
        // Preferences are written only when something changed.
        if(changed)
            mapSettings.save(context);
    }

    /**
     * Stroke 4 dp wide for the route line, in a fixed ARGB color.
     */
    public final org.mapsforge.core.graphics.Paint createPathPaint()
    {
        org.mapsforge.core.graphics.Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(4f));
        paint.setColor(-788594433);
        return paint;
    }

    /**
     * Requires a map. It carries the current rotation, so recentering or fitting never resets it.
     */
    public final MapPosition createMapPosition(LatLong center, int zoom)
    {
        return new MapPosition(
            center, (byte)zoom, mapView.getModel().mapViewPosition.getRotation());
    }

    /**
     * Applies getRotationTarget immediately and cancels any animation that would overwrite it.
     */
    public final void applyRotation()
    {
        if(mapView == null)
            return;
        // For example, from -40 a new value of -42 differs by 2° and is skipped, while -44 is
        // applied. A return to 0 is skipped only when 0 is already applied.
        float rotation = getRotationTarget();
        // Skip changes below 3 degrees.
        if(!Float.isNaN(lastRotation)
            && (rotation == 0f ? lastRotation == 0f
                : Math.abs(angleDelta(rotation, lastRotation)) < 3f))
            return;
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        // With no size yet, lastRotation stays unchanged, so the later call from the layout
        // listener applies the rotation.
        if(width != 0 && height != 0)
        {
            cancelRotationAnimator();
            lastRotation = rotation;
            mapView.rotate(rotation == 0f ? Rotation.NULL_ROTATION
                : new Rotation(rotation, width / 2f, height / 2f));
            mapView.getLayerManager().redrawLayers();
        }
    }

    /** Negated heading when following with rotation enabled, else 0. */
    public final float getRotationTarget()
    {
        // A heading of 90° gives -90°. With no heading yet, or unless following in heading-up
        // mode, the map stays north-up.
        boolean active = displaySettings.rotateToTravel && mapSettings.isFollowing();
        return active && !Float.isNaN(rotationAngle) ? -rotationAngle : 0f;
    }

    /** Briefly shows the current map mode. */
    public final void showStatus()
    {
        // Each call restarts the 2500 ms hide timer.
        if(statusText == null)
            return;
        boolean isFollow = mapSettings.isFollowing();
        statusText.setText(!isFollow ? ResourceIds2.freeMode
            : displaySettings.rotateToTravel ? ResourceIds2.headingUp : ResourceIds2.northUp);
        statusText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(statusHider);
        handler.postDelayed(statusHider, 2500);
    }

    /** The route line points, or null when there are none or the line is hidden. */
    public final List<LatLong> getTrackIfEnabled()
    {
        // Returns the shared points list, not a copy, so callers must not modify it.
        List<LatLong> track = points;
        if(track != null && !track.isEmpty() && displaySettings.isLineVisible(showPoints))
            return points;
        return null;
    }

    /**
     * File-backed tile layer whose removal and teardown are moved to ioExecutor and guarded to run
     * only once.
     */
    public static final class MapTileLayer extends TileRendererLayer
    {
        /**
         * Map type value that selects the downloaded-imagery path in isOfflineMode,
         * updateOfflineBanner, checkNetworkState, refreshLayers and onNetworkChanged.
         */
        static final int OFFLINE_MAPS = 1;

        /** Tile cache; destroyed on the background executor on release. */
        public final InMemoryTileCache cache;
        /** Set on the first dispose; later calls do nothing. */
        public boolean disposed;

        public MapTileLayer(InMemoryTileCache cache, MultiMapDataStore store, MapViewPosition model)
        {
            super(cache, store, model, false, true, false,
                AndroidGraphicFactory.INSTANCE);
            this.cache = cache;
        }

        /**
         * The layer list calls this on removal, and it is redirected to the asynchronous dispose.
         */
        @Override
        public void onRemove()
        {
            dispose();
        }

        /** Tears down the layer and its cache on the background executor, once. */
        public void dispose()
        {
            // The flag makes a second call, from onRemove or from releaseTileLayer, return at
            // once.
            if(disposed)
                return;
            disposed = true;
            ioExecutor.execute(() -> {
                    try
                    {
                        // Calls the library's onRemove directly, bypassing the override so the
                        // call does not loop back into dispose. Errors are logged instead of being
                        // thrown on the executor thread.
                        super.onRemove();
                        onDestroy();
                        cache.destroy();
                    }
                    catch (Exception e)
                    {
                        Log.w("SecondMap", "tile layer teardown: " + e);
                    }
                });
        }
    }
}

/*
 * Shows roadbook entries as fixed-height cards in a RecyclerView, followed by one empty trailing
 * row. Binding fills in the distances, a 1-based index, the tulip and notes images and the
 * optional cap, danger, speed and waypoint badges, and colours everything by night mode and by a
 * theme accent that is resolved lazily from the first Context the adapter sees. Bitmaps go through
 * an LRU cache keyed by adapter position, which is filled on the main thread during bind and by a
 * single background thread that loads the rows after each bound one. Row height, accent colours,
 * tint filters and corner radii are computed once and shared by every holder, and release() stops
 * the prefetch thread when the adapter is done.
 */
package com.renvaren.dmd2launcher.Roadbook.OpenRally;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * RecyclerView adapter for the OpenRally roadbook layout.
 *
 * Features:
 *  - Row-based layout: each row-height = parent height / rowsVisible (3L / 4P).
 *  - Colored waypoint-type badges: DSS (green), ASS (red), WPS (blue), FUEL (orange).
 *  - Tulip image shown with an accent colour tone-applied (Color Matrix).
 *  - Notes image displayed alongside the tulip.
 *  - Tap-on-distance callback: the parent provides a listener that receives
 *    the distances of the tapped row.
 *  - Virtual spacer row at the end (one dead row).
 *  - LRU bitmap cache — max 1/8 of available heap.
 *  - Bitmap pre-fetching: the adapter pre-caches the next PREFETCH_AHEAD
 *    entries in a background thread.
 *  - Accent-aware card layout: danger level, cap info, speed limit.
 */
public class OpenRallyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "OpenRallyAdapter";

    /**
     * Positions 0 to entries.size()-1 are entries, and the single position equal to entries.size()
     * is the trailing spacer.
     */
    private static final int VIEW_TYPE_ENTRY  = 0;
    private static final int VIEW_TYPE_SPACER = 1;

    /** Number of entries to pre-cache ahead of the viewport */
    private static final int PREFETCH_AHEAD = 8;

    // 3 rows on landscape, 4 on portrait
    private static final int ROWS_PORTRAIT  = 4;
    /**
     * getRowsVisible uses the portrait count only for ORIENTATION_PORTRAIT and this count for any
     * other orientation value.
     */
    private static final int ROWS_LANDSCAPE = 3;

    /** Accent colors for danger levels */
    private static final int DANGER_COLOR_1 = Color.parseColor("#FFB300"); // Amber
    private static final int DANGER_COLOR_2 = Color.parseColor("#FF6D00"); // Orange
    private static final int DANGER_COLOR_3 = Color.parseColor("#D50000"); // Red

    /** Waypoint-type badge colours */
    private static final int BADGE_COLOR_DSS  = Color.parseColor("#4CAF50");
    private static final int BADGE_COLOR_ASS  = Color.parseColor("#F44336");
    private static final int BADGE_COLOR_WP   = Color.parseColor("#2196F3");
    private static final int BADGE_COLOR_FUEL = Color.parseColor("#FF9800");
    private static final int BADGE_COLOR_DEFAULT = Color.parseColor("#9E9E9E");

    /** Day-mode colours */
    private static final int DAY_TEXT_PRIMARY   = Color.parseColor("#1A1A1A");
    private static final int DAY_TEXT_SECONDARY = Color.parseColor("#555555");
    private static final int DAY_DIVIDER        = Color.parseColor("#22000000");
    private static final int DAY_COL_DIVIDER    = Color.parseColor("#18000000");

    /** Night-mode colours */
    private static final int NIGHT_TEXT_PRIMARY   = Color.parseColor("#F0F0F0");
    private static final int NIGHT_TEXT_SECONDARY = Color.parseColor("#999999");
    private static final int NIGHT_DIVIDER        = Color.parseColor("#22FFFFFF");
    private static final int NIGHT_COL_DIVIDER    = Color.parseColor("#18FFFFFF");
    private static final int NIGHT_BG             = Color.parseColor("#1E1E1E");
    private static final int NIGHT_CARD           = Color.parseColor("#323232");
    private static final int NIGHT_CARD_ALT       = Color.parseColor("#3A3A3A");
    private static final int NIGHT_CARD_STROKE    = Color.parseColor("#4A4A4A");
    private static final int DAY_CARD_ALT         = Color.parseColor("#ECEDF0");
    private static final int DAY_CARD_STROKE      = Color.parseColor("#22000000");

    /**
     * The list is indexed by adapter position both in onBindViewHolder and on the prefetch thread,
     * and those positions are also the cache keys.
     */
    private final List<OpenRallyEntry> entries;

    // ── Bitmap cache (LRU) ──
    private final LruCache<Integer, Bitmap[]> bitmapCache;

    // Night mode flag
    private boolean nightMode = false;

    // Use metric units (km/h)
    private boolean useMetric = true;

    // ── Pre-calculated row height (set from parent in onCreateViewHolder) ──
    private int rowHeight = 0;

    // ── Accent color (from theme attr R.attr.Accent) ──
    private int accentColor = 0;
    /**
     * accentDarkerColor colours the day-mode index badge, the cap badge and the stripe on odd
     * rows. accentResolved is set on both the theme path and the fallback path, so
     * resolveAccentColor runs at most once.
     */
    private int accentDarkerColor = 0;
    private boolean accentResolved = false;

    // ── Tone filters for tulip image ──
    // For night mode: a lighter tint derived from accent
    private ColorMatrixColorFilter accentTulipFilter = null;
    // For day mode: a darker tint derived from accent
    private ColorMatrixColorFilter accentDarkerTulipFilter = null;

    // ── Corner radii (px) for the drawables ──
    private float dpCorner8;
    /**
     * The radii are 0 until buildDrawables runs, and setRoundedBadgeColor checks that case before
     * it uses dpCorner6.
     */
    private float dpCorner10;
    private float dpCorner6;    // for badges
    /**
     * This flag makes buildDrawables run once, from whichever of onCreateViewHolder or
     * onBindViewHolder first reaches it.
     */
    private boolean drawablesBuilt = false;

    /** Distance tap listener — calls back with (cumulative, partial) distance. */
    private OnDistanceTapListener distanceTapListener;

    /** Callback interface for taps on a distance cell */
    public interface OnDistanceTapListener {
        /**
         * Called when the user taps on a distance cell.
         *
         * @param cumulativeDistance the cumulative distance at the tapped row
         * @param partialDistance    the partial distance at the tapped row
         */
        void onDistanceTap(float cumulativeDistance, float partialDistance);
    }

    // ── Background bitmap pre-fetching ──
    private final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the start of the last batch queued, so binding the same row twice in a row does not
     * queue a second identical batch.
     */
    private volatile int lastPrefetchStart = -1;

    // ── ViewHolder ────────────────────────────────────────────────────────
    static class EntryViewHolder extends RecyclerView.ViewHolder {
        /**
         * These are the views of one inflated entry row, looked up once here so that each bind
         * only sets values on them.
         */
        final android.widget.LinearLayout card;
        final View accentStripe;
        final AppCompatTextView cumulativeDistance;
        final AppCompatTextView partialDistance;
        final AppCompatTextView entryNumber;
        final View distDivider;
        final View col1Divider;
        final View col2Divider;
        final AppCompatImageView tulipImage;
        final AppCompatImageView notesImage;
        final AppCompatTextView capValue;
        final AppCompatTextView dangerIndicator;
        final AppCompatTextView speedLimit;
        final AppCompatTextView waypointType;
        final View distanceColumn;

        // Cached drawables
        GradientDrawable cardBg;
        /**
         * Both drawables are created on the first applyCardStyle call for this holder and reused
         * on later binds, where only their colour and stroke change.
         */
        GradientDrawable entryBadgeBg;

        // Applied stroke widths (dp -> px), compute once
        final int strokeHalf;
        final int strokeOne;

        // Whether the row height has already been applied in bind
        boolean heightApplied = false;

        /**
         * Any id missing from the inflated layout leaves its field null. Only distanceColumn is
         * null-checked later.
         */
        EntryViewHolder(@NonNull View v) {
            super(v);
            card              = v.findViewById(R.id.or_card);
            accentStripe      = v.findViewById(R.id.or_accent_stripe);
            cumulativeDistance = v.findViewById(R.id.or_cumulative_distance);
            partialDistance    = v.findViewById(R.id.or_partial_distance);
            entryNumber        = v.findViewById(R.id.or_entry_number);
            distDivider        = v.findViewById(R.id.or_dist_divider);
            col1Divider        = v.findViewById(R.id.or_col1_divider);
            col2Divider        = v.findViewById(R.id.or_col2_divider);
            tulipImage         = v.findViewById(R.id.or_tulip_image);
            notesImage         = v.findViewById(R.id.or_notes_image);
            capValue           = v.findViewById(R.id.or_cap_value);
            dangerIndicator    = v.findViewById(R.id.or_danger_indicator);
            speedLimit         = v.findViewById(R.id.or_speed_limit);
            waypointType       = v.findViewById(R.id.or_waypoint_type);
            distanceColumn     = v.findViewById(R.id.or_distance_column);

            // Pre-compute stroke widths
            float density = v.getResources().getDisplayMetrics().density;
            // Stroke widths are clamped to at least 1 px. For example, density 1.0 gives (int)0.5
            // = 0, so strokeHalf becomes 1; density 2.625 gives strokeHalf 1 and strokeOne 2.
            strokeHalf = Math.max(1, (int)(0.5f * density));
            strokeOne  = Math.max(1, (int)(1f * density));
        }
    }

    /**
     * The spacer is a bare View with no content, sized to one row so the last entry can scroll up
     * and away from the bottom edge.
     */
    static class SpacerViewHolder extends RecyclerView.ViewHolder {
        SpacerViewHolder(@NonNull View v) {
            super(v);
        }
    }

    /**
     * Builds the bitmap cache with a budget of one eighth of the maximum heap, counted in
     * kilobytes.
     */
    public OpenRallyAdapter(List<OpenRallyEntry> entries, boolean useMetric) {
        this.entries = entries;
        this.useMetric = useMetric;
        // For example, a 256 MB maxMemory gives 262144 KB, and dividing by 8 gives a cache budget
        // of 32768 KB.
        int maxMemoryKB = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSizeKB = maxMemoryKB / 8;

        this.bitmapCache = new LruCache<Integer, Bitmap[]>(cacheSizeKB) {
            @Override
            protected int sizeOf(Integer key, Bitmap[] value) {
                // An entry costs its two bitmaps' byte counts in KB, with a minimum of 1. For
                // example, a 400x300 ARGB_8888 tulip is 480000 bytes, or 468 KB, and a pair with
                // no images still counts as 1.
                int size = 0;
                if (value[0] != null) size += value[0].getByteCount() / 1024;
                if (value[1] != null) size += value[1].getByteCount() / 1024;
                return Math.max(size, 1);
            }
        };

        // getItemId returns the position, so each id stays tied to a slot in the list rather than
        // to an entry's content.
        setHasStableIds(true);
        Log.i(TAG, "OpenRallyAdapter created — totalRows=" + entries.size()
                + ", useMetric=" + useMetric + ", bitmapCacheMaxKB=" + cacheSizeKB);
    }

    // ── View types ────────────────────────────────────────────────────────

    @Override
    public int getItemViewType(int position) {
        // For example, with 10 entries, positions 0 to 9 are entries and position 10 is the
        // spacer.
        return (position < entries.size()) ? VIEW_TYPE_ENTRY : VIEW_TYPE_SPACER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row height is taken once, from the first parent that has already been laid out. For
        // example, a 1200 px tall parent in portrait gives 1200/4 = 300 px per row.
        if (rowHeight == 0 && parent.getHeight() > 0) {
            int rowsVisible = getRowsVisible(parent.getContext());
            rowHeight = parent.getHeight() / rowsVisible;
            Log.d(TAG, "onCreateViewHolder() parentH=" + parent.getHeight()
                    + " → rowHeight=" + rowHeight);
        }

        // Resolve accent color (late-bound, here we have a Context)
        if (!accentResolved) {
            // Resolving the accent needs a themed Context, which the constructor does not receive,
            // so it happens on first use here or in bind.
            resolveAccentColor(parent.getContext());
        }

        if (!drawablesBuilt) {
            buildDrawables(parent.getContext());
        }

        if (viewType == VIEW_TYPE_SPACER) {
            View view = new View(parent.getContext());
            // If the parent was not yet measured, the spacer starts 1 px tall and onBindViewHolder
            // resizes it once rowHeight is known.
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    rowHeight > 0 ? rowHeight : 1));
            return new SpacerViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.openrally_entry_row, parent, false);
            // This only takes effect when rowHeight is already known. Otherwise the bind path
            // applies the height later.
            applyRowHeight(view);
            return new EntryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The spacer only gets its height corrected and its background matched to night mode,
        // which blends it with the night card rows.
        if (holder instanceof SpacerViewHolder) {
            if (rowHeight > 0) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                if (lp != null && lp.height != rowHeight) {
                    lp.height = rowHeight;
                    holder.itemView.setLayoutParams(lp);
                }
            }
            holder.itemView.setBackgroundColor(nightMode ? NIGHT_BG : Color.TRANSPARENT);
            return;
        }

        EntryViewHolder h = (EntryViewHolder) holder;

        // This retries the row-height calculation with the RecyclerView the holder is attached to,
        // for holders that were created before the parent had a height.
        if (rowHeight == 0) {
            ViewGroup vh = (ViewGroup) h.itemView.getParent();
            if (vh != null && vh.getHeight() > 0) {
                int rowsVisible = getRowsVisible(vh.getContext());
                rowHeight = vh.getHeight() / rowsVisible;
            }
        }

        // The height is set once per holder, through heightApplied, so later binds skip the
        // LayoutParams work.
        applyRowHeight(h.itemView, h);

        // Lazy-resolve accent color & drawables
        if (!accentResolved) {
            resolveAccentColor(h.itemView.getContext());
        }
        if (!drawablesBuilt) {
            buildDrawables(h.itemView.getContext());
        }

        OpenRallyEntry entry = entries.get(position);

        // Alternating card background
        boolean alternate = (position % 2 == 1);
        applyCardStyle(h, alternate);

        // Distances
        h.cumulativeDistance.setText(formatDistance(entry.getCumulativeDistance()));
        h.partialDistance.setText(formatDistance(entry.getPartialDistance()));

        // Entry number (1-based)
        h.entryNumber.setText(String.valueOf(position + 1));

        // Tap on distance column
        if (distanceTapListener != null && h.distanceColumn != null) {
            // The lambda captures this bind's entry, so a tap reports the distances of the row the
            // holder currently shows. The listener is attached only when one was set before this
            // bind.
            h.distanceColumn.setOnClickListener(v -> {
                distanceTapListener.onDistanceTap(
                        entry.getCumulativeDistance(),
                        entry.getPartialDistance());
            });
        }

        // Bitmaps from cache
        Bitmap[] bitmaps = getCachedBitmaps(position, entry);

        // Tulip
        if (bitmaps[0] != null && !bitmaps[0].isRecycled()) {
            h.tulipImage.setImageBitmap(bitmaps[0]);
            h.tulipImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the tulip's space in the layout, so rows without a tulip keep the
            // same column widths.
            h.tulipImage.setImageBitmap(null);
            h.tulipImage.setVisibility(View.INVISIBLE);
        }

        // Notes
        if (bitmaps[1] != null && !bitmaps[1].isRecycled()) {
            h.notesImage.setImageBitmap(bitmaps[1]);
            h.notesImage.setVisibility(View.VISIBLE);
        } else {
            // GONE collapses the notes view, so the space it used is given to the other views in
            // the row.
            h.notesImage.setImageBitmap(null);
            h.notesImage.setVisibility(View.GONE);
        }

        // ── Optional indicators ──

        // Cap value — use accent color for background
        if (entry.getCap() > 0) {
            // For example, cap 45 is shown as "45°". A cap of 0 or less hides the badge.
            h.capValue.setText(String.format(Locale.US, "%d°", entry.getCap()));
            setRoundedBadgeColor(h.capValue, accentResolved ? accentDarkerColor : BADGE_COLOR_DEFAULT);
            h.capValue.setTextColor(Color.WHITE);
            h.capValue.setVisibility(View.VISIBLE);
        } else {
            h.capValue.setVisibility(View.GONE);
        }

        // Danger level — exclamation marks in a level-specific text color
        if (entry.getDangerLevel() > 0) {
            StringBuilder dangerText = new StringBuilder();
            int dangerColor;
            // Level 1 shows "!" in amber and level 2 shows "!!" in orange. Any other positive
            // level, such as 3 or 7, shows "!!!" in red.
            switch (entry.getDangerLevel()) {
                case 1: dangerText.append("!"); dangerColor = DANGER_COLOR_1; break;
                case 2: dangerText.append("!!"); dangerColor = DANGER_COLOR_2; break;
                default: dangerText.append("!!!"); dangerColor = DANGER_COLOR_3; break;
            }
            h.dangerIndicator.setText(dangerText.toString());
            h.dangerIndicator.setTextColor(dangerColor);
            h.dangerIndicator.setVisibility(View.VISIBLE);
        } else {
            h.dangerIndicator.setVisibility(View.GONE);
        }

        // Speed limit
        if (entry.getSpeedLimit() > 0) {
            // The number is shown as stored and only the unit label changes. For example, 50
            // becomes "50 km/h", or "50 mph" when useMetric is false.
            String unit = useMetric ? "km/h" : "mph";
            h.speedLimit.setText(String.format(Locale.US, "%d %s", entry.getSpeedLimit(), unit));
            h.speedLimit.setVisibility(View.VISIBLE);
        } else {
            h.speedLimit.setVisibility(View.GONE);
        }

        // Waypoint type — colored badge
        String typeLabel = entry.getWaypointTypeLabel();
        // A waypoint label takes precedence, and the FUEL badge appears only for entries with no
        // label that report fuel.
        if (typeLabel != null) {
            h.waypointType.setText(typeLabel);
            int badgeColor = getBadgeColor(entry.getWaypointType());
            setRoundedBadgeColor(h.waypointType, badgeColor);
            h.waypointType.setTextColor(Color.WHITE);
            h.waypointType.setVisibility(View.VISIBLE);
        } else if (entry.hasFuel()) {
            // Show FUEL badge if has fuel but no specific waypoint type
            h.waypointType.setText("FUEL");
            setRoundedBadgeColor(h.waypointType, BADGE_COLOR_FUEL);
            h.waypointType.setTextColor(Color.WHITE);
            h.waypointType.setVisibility(View.VISIBLE);
        } else {
            h.waypointType.setVisibility(View.GONE);
        }

        // Apply accent-based tone filter on tulips
        // In night mode use a lighter tint, in day mode a darker tint
        ColorMatrixColorFilter tulipFilter = nightMode ? accentTulipFilter : accentDarkerTulipFilter;
        // The same tint is applied to the notes image as well. The filter stays null only until
        // resolveAccentColor has run.
        if (tulipFilter != null) {
            h.tulipImage.setColorFilter(tulipFilter);
            h.notesImage.setColorFilter(tulipFilter);
        } else {
            h.tulipImage.setColorFilter(null);
            h.notesImage.setColorFilter(null);
        }

        // Pre-fetch
        prefetchBitmaps(position + 1);
    }

    @Override
    public int getItemCount() {
        // The extra item is the spacer, so an empty list still yields one row.
        return entries.size() + 1; // +1 spacer row
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, which matches the cache key and the index shown on the card.
        return position;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Clearing the images and filters drops the view's references to the cached bitmaps, while
        // the LRU cache keeps its own references until eviction.
        super.onViewRecycled(holder);
        if (holder instanceof EntryViewHolder) {
            EntryViewHolder h = (EntryViewHolder) holder;
            h.tulipImage.setImageBitmap(null);
            h.notesImage.setImageBitmap(null);
            h.tulipImage.setColorFilter(null);
            h.notesImage.setColorFilter(null);
        }
    }

    // ── Public API ────────────────────────────────────────────────────────

    public void setNightMode(boolean night) {
        // A rebind happens only when the mode actually changes, and it then repaints every visible
        // row with the new colours and tint.
        if (this.nightMode != night) {
            this.nightMode = night;
            notifyDataSetChanged();
        }
    }

    public boolean isNightMode() {
        return nightMode;
    }

    /**
     * Set a listener that is called when the user taps on a distance cell.
     */
    public void setOnDistanceTapListener(OnDistanceTapListener listener) {
        // The listener is attached to rows at bind time, so rows that are already bound pick it up
        // only when they are bound again.
        this.distanceTapListener = listener;
    }

    /**
     * Pre-fetch bitmaps for entries starting at the given position.
     * Called on bind to pre-cache the rows that follow.
     */
    public void prefetchBitmaps(int startPos) {
        // For example, binding position 5 calls this with startPos 6. With 10 entries, endPos is
        // min(14, 10) = 10, so rows 6 to 9 are loaded, and a startPos at or past the list size
        // queues nothing.
        int endPos = Math.min(startPos + PREFETCH_AHEAD, entries.size());
        if (startPos >= endPos || startPos == lastPrefetchStart) return;

        lastPrefetchStart = startPos;

        // The batch runs on the single prefetch thread, so batches run one after another, and rows
        // already in the cache are skipped.
        prefetchExecutor.execute(() -> {
            for (int i = startPos; i < endPos; i++) {
                Bitmap[] cached = bitmapCache.get(i);
                if (cached == null) {
                    OpenRallyEntry entry = entries.get(i);
                    Bitmap tulip = entry.hasTulip() ? entry.getTulipBitmap() : null;
                    Bitmap notes = entry.hasNotes() ? entry.getNotesBitmap() : null;
                    bitmapCache.put(i, new Bitmap[]{ tulip, notes });
                }
            }
            Log.d(TAG, "Prefetched bitmaps " + startPos + ".." + (endPos - 1));
        });
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private static int getRowsVisible(android.content.Context context) {
        // The orientation comes from the Context's current configuration, so the rows-per-screen
        // count follows the device's orientation at the moment the height is computed.
        int orientation = context.getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT) ? ROWS_PORTRAIT : ROWS_LANDSCAPE;
    }

    /**
     * Resolve the accent color from the theme attribute R.attr.Accent.
     * Falls back to a neutral blue if resolving fails.
     */
    private void resolveAccentColor(android.content.Context context) {
        // Both attributes are resolved against the theme of the given Context, with resolveRefs
        // true so that references resolve to the final value.
        try {
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.Accent, tv, true);
            accentColor = tv.data;

            // The same TypedValue is reused, because accentColor has already copied the first
            // result out of it.
            context.getTheme().resolveAttribute(R.attr.AccentDarker, tv, true);
            accentDarkerColor = tv.data;

            accentResolved = true;
        } catch (Exception e) {
            // These fallback colours are used only when resolution throws, and the adapter still
            // counts as resolved so the attempt is not repeated.
            accentColor = Color.parseColor("#2196F3");
            accentDarkerColor = Color.parseColor("#1976D2");
            accentResolved = true;
        }

        // Build tone filters for tulip images based on accent color
        accentTulipFilter = buildAccentTulipFilter(accentColor);
        // Both tint filters are built once, here, and reused for every row: the lighter one for
        // night mode and the darker one for day mode.
        accentDarkerTulipFilter = buildAccentTulipFilter(accentDarkerColor);
    }

    /**
     * Build a ColorMatrixColorFilter that tints tulip images towards the
     * accent color.
     */
    private static ColorMatrixColorFilter buildAccentTulipFilter(int accentColor) {
        // The accent channels are scaled to the range 0 to 1 so they can act as weights in the
        // matrix.
        float r = Color.red(accentColor) / 255f;
        float g = Color.green(accentColor) / 255f;
        float b = Color.blue(accentColor) / 255f;

        // Each output channel c is (1-c)*0.5*(R+G) + (c-0.3137255)*B + 80, with input and output
        // channels in the 0-255 range, and alpha passes through unchanged. For example, a pure
        // blue accent gives R' = 0.5R + 0.5G - 0.3137255B + 80 and B' = 0.6862745B + 80.
        float[] matrix = new float[]{
                // Row 0: R output
                (1f - r) * 0.5f, (1f - r) * 0.5f, r - 0.3137255f, 0, 20 * 4f,
                // Row 1: G output
                (1f - g) * 0.5f, (1f - g) * 0.5f, g - 0.3137255f, 0, 20 * 4f,
                // Row 2: B output
                (1f - b) * 0.5f, (1f - b) * 0.5f, b - 0.3137255f, 0, 20 * 4f,
                // Row 3: Alpha
                0, 0, 0, 1, 0
        };

        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Only the corner radii are computed here. The drawables themselves are created per holder in
     * applyCardStyle and setRoundedBadgeColor.
     */
    private void buildDrawables(android.content.Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        dpCorner8  = 8f * density;
        dpCorner10 = 10f * density;
        dpCorner6  = 6f * density;
        drawablesBuilt = true;
    }

    /**
     * This overload is used during bind and is guarded by heightApplied. The single-argument
     * version below runs at creation time and has no per-holder flag.
     */
    private void applyRowHeight(View view, EntryViewHolder h) {
        if (rowHeight > 0 && !h.heightApplied) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null && lp.height != rowHeight) {
                lp.height = rowHeight;
                view.setLayoutParams(lp);
            }
            h.heightApplied = true;
        }
    }

    private void applyRowHeight(View view) {
        if (rowHeight > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null && lp.height != rowHeight) {
                lp.height = rowHeight;
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Get cached bitmaps or cache new ones for the given entry.
     */
    private Bitmap[] getCachedBitmaps(int position, OpenRallyEntry entry) {
        // A cached pair is reused only if neither bitmap has been recycled. A null slot counts as
        // valid, because it means the entry has no image of that kind.
        Bitmap[] cached = bitmapCache.get(position);
        if (cached != null) {
            boolean tulipOk = cached[0] == null || !cached[0].isRecycled();
            boolean notesOk = cached[1] == null || !cached[1].isRecycled();
            if (tulipOk && notesOk) return cached;
        }

        // On a cache miss the bitmaps are loaded on the main thread, and put replaces any stale
        // pair stored under the same position.
        Bitmap tulip = entry.hasTulip() ? entry.getTulipBitmap() : null;
        Bitmap notes = entry.hasNotes() ? entry.getNotesBitmap() : null;
        Bitmap[] pair = new Bitmap[]{ tulip, notes };
        bitmapCache.put(position, pair);
        return pair;
    }

    /**
     * Apply card style using accent color for the accent stripe.
     */
    private void applyCardStyle(EntryViewHolder h, boolean alternate) {
        // The card background is set on the view once per holder and then only recoloured, since
        // GradientDrawable changes show on the view it is attached to.
        if (h.cardBg == null) {
            h.cardBg = new GradientDrawable();
            h.cardBg.setShape(GradientDrawable.RECTANGLE);
            h.cardBg.setCornerRadius(dpCorner8);
            h.card.setBackground(h.cardBg);
        }

        if (nightMode) {
            h.cardBg.setColor(alternate ? NIGHT_CARD_ALT : NIGHT_CARD);
            h.cardBg.setStroke(h.strokeHalf, NIGHT_CARD_STROKE);
            h.itemView.setBackgroundColor(NIGHT_BG);
        } else {
            h.cardBg.setColor(alternate ? DAY_CARD_ALT : Color.WHITE);
            h.cardBg.setStroke(h.strokeOne, DAY_CARD_STROKE);
            h.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Accent stripe — use accent color for the stripe background
        if (accentResolved) {
            // The stripe is left at its layout colour until the accent has been resolved.
            h.accentStripe.setBackgroundColor(alternate ? accentDarkerColor : accentColor);
        }

        // Text colors
        if (nightMode) {
            h.cumulativeDistance.setTextColor(NIGHT_TEXT_PRIMARY);
            h.partialDistance.setTextColor(NIGHT_TEXT_SECONDARY);
        } else {
            h.cumulativeDistance.setTextColor(DAY_TEXT_PRIMARY);
            h.partialDistance.setTextColor(DAY_TEXT_SECONDARY);
        }

        // Entry number badge — use accent color
        if (h.entryBadgeBg == null) {
            h.entryBadgeBg = new GradientDrawable();
            h.entryBadgeBg.setShape(GradientDrawable.RECTANGLE);
            h.entryBadgeBg.setCornerRadius(dpCorner10);
            h.entryNumber.setBackground(h.entryBadgeBg);
        }
        if (nightMode) {
            // The fallbacks are a translucent white badge in night mode and a translucent black
            // one in day mode, with text colours that contrast with each.
            h.entryBadgeBg.setColor(accentResolved ? accentColor : Color.parseColor("#DDFFFFFF"));
            h.entryNumber.setTextColor(Color.BLACK);
        } else {
            h.entryBadgeBg.setColor(accentResolved ? accentDarkerColor : Color.parseColor("#DD000000"));
            h.entryNumber.setTextColor(Color.WHITE);
        }

        // Dividers
        if (nightMode) {
            h.distDivider.setBackgroundColor(NIGHT_DIVIDER);
            h.col1Divider.setBackgroundColor(NIGHT_COL_DIVIDER);
            h.col2Divider.setBackgroundColor(NIGHT_COL_DIVIDER);
        } else {
            h.distDivider.setBackgroundColor(DAY_DIVIDER);
            h.col1Divider.setBackgroundColor(DAY_COL_DIVIDER);
            h.col2Divider.setBackgroundColor(DAY_COL_DIVIDER);
        }
    }

    /**
     * Set a rounded background with a solid color for badge TextViews.
     */
    private void setRoundedBadgeColor(AppCompatTextView view, int color) {
        // The view's existing GradientDrawable, from an earlier bind or from the layout, is
        // recoloured in place instead of being replaced.
        Drawable bg = view.getBackground();
        if (bg instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) bg;
            gd.setColor(color);
        } else {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            // Before buildDrawables has run, dpCorner6 is 0, so the radius is computed from the
            // view's own display density.
            gd.setCornerRadius(dpCorner6 > 0 ? dpCorner6 : view.getResources().getDisplayMetrics().density * 6f);
            gd.setColor(color);
            view.setBackground(gd);
        }
    }

    /**
     * Get badge color for a waypoint type.
     */
    private int getBadgeColor(OpenRallyWaypointType type) {
        // Start types share green, finish types share red, all WP variants share blue, and
        // CHECKPOINT or any unlisted type falls to grey.
        switch (type) {
            case DSS:
            case DZ:
                return BADGE_COLOR_DSS;
            case ASS:
            case FZ:
                return BADGE_COLOR_ASS;
            case WPS:
            case WPN:
            case WPC:
            case WPV:
            case WPP:
            case WPE:
            case WPM:
                return BADGE_COLOR_WP;
            case FUEL:
                return BADGE_COLOR_FUEL;
            case CHECKPOINT:
                return BADGE_COLOR_DEFAULT;
            default:
                return BADGE_COLOR_DEFAULT;
        }
    }

    /** Format distance value for display */
    private String formatDistance(float value) {
        // Values of 100 or more keep one decimal and smaller values keep two. For example, 123.456
        // becomes "123.5" and 12.3 becomes "12.30".
        if (value >= 100f) {
            return String.format(Locale.US, "%.1f", value);
        } else {
            return String.format(Locale.US, "%.2f", value);
        }
    }

    /** Release the prefetch executor */
    public void release() {
        try {
            // shutdownNow interrupts a running batch and drops queued ones, so no row should be
            // bound after this, because execute on a shut-down executor throws
            // RejectedExecutionException.
            prefetchExecutor.shutdownNow();
        } catch (Exception ignored) {}
    }
}

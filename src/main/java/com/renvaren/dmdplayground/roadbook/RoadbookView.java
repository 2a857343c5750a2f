/*
 * Shows a route's waypoints as a vertical list of fixed-height cards, sized so that three or four
 * cards fill the view's height. RoadbookView wires a LinearLayoutManager and a RoadbookAdapter
 * together, derives the row height from its own height, and turns row-based scroll requests into
 * pixel distances on the assumption that every row has the same height. When a route is set, the
 * adapter precomputes per-waypoint arrays: danger-zone membership, zone edge bits, checkpoint
 * numbers, carried speed limits and short-leg flags. bindCard then hands these to CardViewHolder
 * in a fixed order, because later steps read visibilities set by earlier ones. CardViewHolder
 * builds each card in code, finds its parts by tag, and posts size-dependent work (distance text
 * size, connector arrow, underline) to run after layout.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.roadbook.openrally.Route;
import com.renvaren.dmdplayground.roadbook.openrally.Waypoint;
import com.renvaren.dmdplayground.roadbook.openrally.WaypointType;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.List;
import java.util.Locale;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;

/**
 * Scrolling roadbook: one card per waypoint, a fixed number of cards per screen height.
 */
public class RoadbookView extends RecyclerView {

    /**
     * Created once in the constructor; the scroll helpers read its item count and selection, and
     * the setters below forward to it.
     */
    public final RoadbookAdapter adapter;
    public final LinearLayoutManager layoutManager;

    public int rowHeight = 0;         // cached card height
    public int targetIndex = -1;      // target row of the running smooth scroll (-1 when none)
    public boolean forcePortrait = false; // when set, portrait uses the landscape row count

    /**
     * Returns {first column width, fifth child width} in pixels, or null when nothing is left
     * after the fixed columns or the height is unknown. For example, availableWidth 1002,
     * fixedColumnsWidth 2 and height 300 give a content width of 1000, a first column of
     * round(260.0) = 260, and a fifth child of min(300, 370) = 300. The weighted map column then
     * takes the remaining 440.
     */
    public static int[] computeColumnWidths(int availableWidth, int height, int fixedColumnsWidth) {
        int widthContent = availableWidth - fixedColumnsWidth;
        // Null makes WeightedRowLayout fall back to plain 26/37 weights, so callers must check for
        // it rather than index into the result.
        if (widthContent <= 0 || height <= 0) return null;

        int col1 = Math.round(widthContent * 0.26f);

        // Third column: 37% of the content width, at most the row height.
        int col5 = Math.min(height, Math.round(widthContent * 0.37f));

        return new int[] { col1, col5 };
    }

    /**
     * The layout manager and adapter are final and created here, so the public setters can use
     * them at any time after construction. The night background is set later by setNightMode.
     */
    public RoadbookView(Context context) {
        super(context);
        setBackgroundColor(0xFF2B2D33);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);

        adapter = new RoadbookAdapter(context);
        setAdapter(adapter);
        setOverScrollMode(OVER_SCROLL_NEVER);

        // Forget the scroll target as soon as the list is no longer settling (state 2).
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Any state other than settling (idle or dragging) ends the smooth scroll started
                // by scrollByRows. Clearing the target here makes the next scrollByRows count from
                // the visible top row instead of a finished target.
                if (newState != 2) {
                    targetIndex = -1;
                }
            }
        });
    }

    /**
     * Reads only the device orientation; forcePortrait is applied separately through columnCount.
     */
    public final boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Adapter binding the waypoints of a roadbook to cards. */
    public static class RoadbookAdapter extends RecyclerView.Adapter {
        /**
         * Null until setRoadbook2 is called, and getItemCount reports 0 while it is null, so
         * bindCard is never reached without a route.
         */
        public Route roadbook;
        /**
         * Optional; when absent, bindCard treats every row as state NONE and valid.
         */
        public ValidationProvider validationProvider;
        public AdjustTripListener adjustListener;
        /**
         * These five arrays hold one entry per waypoint and are rebuilt together by setRoadbook2.
         * They start empty, and bindCard checks each index against the array length, falling back
         * to false or 0.
         */
        public boolean[] dangerZoneFlags = new boolean[0];
        public int[] zoneEdgeMasks = new int[0]; // bit0 = top edge, bit1 = bottom edge
        public int[] validatedCounts = new int[0];
        public int[] distanceLimits = new int[0];
        public boolean[] shortRangeFlags = new boolean[0];
        /**
         * Copied into each holder's enableNearHighlight, which turns on the pink fill behind short
         * leg distances.
         */
        public boolean showCumulative = true;
        /**
         * -1 means no row is selected; setRoadbook2 resets it to 0.
         */
        public int selectedIndex = -1;
        public int cardHeight = 0; // Cached card height for consistent sizing
        public boolean forcePortrait = false;
        public boolean showOffsets = false;
        public boolean showSecondary = false;
        /**
         * Changing this triggers a full rebind, because every colour in bind depends on it.
         */
        public boolean nightMode = false;
        /**
         * In bind, 2 hides the type badge entirely. In updateSizes, 1 selects the compact badge
         * size and any other value the scaled default.
         */
        public int badgeSize = 0;
        public final Context context;

        public RoadbookAdapter(Context ctx) {
            this.context = ctx;
            // Stable ids are the positions themselves (see getItemId), so an id only identifies a
            // row slot, not a particular waypoint.
            setHasStableIds(true);
        }

        /**
         * Numbers checkpoints in route order and leaves 0 at every other waypoint. For example,
         * [checkpoint, other, checkpoint] gives [1, 0, 2]. A null route gives an empty array.
         */
        public static int[] computeValidatedCounts(Route rb) {
            int count = rb == null ? 0 : rb.getWaypointCount();
            int[] counts = new int[count];
            int validated = 0;
            for (int i = 0; i < count; i++) {
                if (rb.getWaypoints().get(i).isCheckpoint()) {
                    validated++;
                    counts[i] = validated;
                }
            }
            return counts;
        }

        /**
         * Marks each waypoint that lies inside a danger zone. A DZ waypoint opens the zone, and an
         * FZ waypoint closes it but is itself still marked if a zone was open. For example, [WPS,
         * DZ, WPS, FZ, WPS] gives [false, true, true, true, false]. An FZ with no open zone stays
         * false, and a zone that is never closed runs to the end of the route.
         */
        public static boolean[] computeDangerFlags(Route rb) {
            int count = rb == null ? 0 : rb.getWaypointCount();
            boolean[] flags = new boolean[count];
            boolean inDanger = false;
            for (int i = 0; i < count; i++) {
                WaypointType type = rb.getWaypoints().get(i).getType();
                if (type == WaypointType.DZ) {
                    flags[i] = true;
                    inDanger = true;
                } else if (type == WaypointType.FZ) {
                    flags[i] = inDanger;
                    inDanger = false;
                } else {
                    flags[i] = inDanger;
                }
            }
            return flags;
        }

        /**
         * Static variant used by the adapter, which has no view of its own; it reads the
         * orientation from the context it is given.
         */
        public static boolean isPortrait(Context context) {
            return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }

        /**
         * Sets bit 0 on the first card of each run of flagged waypoints and bit 1 on the last
         * card. The DZ and FZ waypoints themselves always get these bits. With the flags from the
         * DZ example above, the result is [0, 1, 0, 2, 0]. rb must be the route the flags were
         * computed from, because it is only read at flagged indexes.
         */
        public static int[] computeZoneMasks(Route rb, boolean[] inDangerZone) {
            int count = inDangerZone.length;
            int[] masks = new int[count];
            for (int i = 0; i < count; i++) {
                if (!inDangerZone[i]) continue;
                WaypointType type = rb.getWaypoints().get(i).getType();
                // The i == 0 test comes first so that inDangerZone[i - 1] is never read at index
                // 0.
                if (type == WaypointType.DZ || i == 0 || !inDangerZone[i - 1]) masks[i] |= 1;
                // The i == count - 1 test short-circuits the read of inDangerZone[i + 1] on the
                // last element.
                if (type == WaypointType.FZ || i == count - 1 || !inDangerZone[i + 1]) masks[i] |= 2;
            }
            return masks;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebinds only the previously selected row and the new one instead of the whole list. A
         * negative value clears the selection without notifying any new row.
         */
        public void setSelectedIndex(int index) {
            int old = selectedIndex;
            selectedIndex = index;
            if (old >= 0) {
                notifyItemChanged(old);
            }
            if (index >= 0) {
                notifyItemChanged(index);
            }
        }

        /**
         * Both flags only change the number of decimals in the distance texts (see
         * formatTimeValue), but every row shows them, hence the full refresh.
         */
        public void setHighlightFlags(boolean showOffsets, boolean showSecondary) {
            this.showOffsets = showOffsets;
            this.showSecondary = showSecondary;
            notifyDataSetChanged();
        }

        /**
         * Resetting cardHeight to 0 makes the next bind or create recompute it from the parent
         * height with the new row count. Repeated calls with the same value do nothing.
         */
        public void setForcePortrait2(boolean forcePortrait) {
            if (this.forcePortrait == forcePortrait) return;
            this.forcePortrait = forcePortrait;
            this.cardHeight = 0;
            notifyDataSetChanged();
        }

        public void setNightMode2(boolean nightMode) {
            if (this.nightMode == nightMode) return;
            this.nightMode = nightMode;
            notifyDataSetChanged();
        }

        /**
         * Call this on every route change. All the derived arrays are recomputed from the same
         * route here, so their lengths always match getItemCount. A null route yields empty arrays
         * and no rows.
         */
        public void setRoadbook2(Route rb) {
            this.roadbook = rb;
            this.selectedIndex = 0; // Select first item by default
            this.dangerZoneFlags = computeDangerFlags(rb);
            this.zoneEdgeMasks = computeZoneMasks(rb, this.dangerZoneFlags);
            this.validatedCounts = computeValidatedCounts(rb);
            this.distanceLimits = RoadbookView.computeSectionLimits(rb == null ? null : rb.getWaypoints());
            this.shortRangeFlags = RoadbookView.computeShortRangeFlags(rb == null ? null : rb.getWaypoints());
            // Without a route or rules the near-highlight stays enabled; otherwise the rules
            // object decides.
            this.showCumulative = rb == null || rb.getRules() == null || rb.getRules().isShortPinkOrFia();
            notifyDataSetChanged();
        }

        /**
         * Ignores zero, negative and unchanged heights, so repeated size callbacks with the same
         * height cause no rebind.
         */
        public void setCardHeight(int height) {
            if (height > 0 && height != cardHeight) {
                this.cardHeight = height;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return roadbook == null ? 0 : roadbook.getWaypointCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindCard((CardViewHolder) viewHolder, position);
        }

        /**
         * Binding order matters. bind sets the visibilities of fiaBox, dangerFrame and speed, and
         * setZoneVisibility, setCheckpointNumber and setSpeedBadge read them afterwards.
         * bindConnectorState may also overwrite the first-column background chosen in bind.
         */
        public void bindCard(CardViewHolder holder, int position) {
            // Ensure we have a valid card height - calculate if not cached
            if (cardHeight == 0) {
                // The parent is null until the card is attached, so the height fallback only works
                // once the list is laid out; otherwise the height stays unset until setCardHeight
                // supplies one.
                ViewGroup parent = (ViewGroup) holder.itemView.getParent();
                if (parent != null && parent.getHeight() > 0) {
                    // columnCount returns rows per screen. For example, a parent 1200 px high in
                    // portrait gives 1200 / 4 = 300 px per card.
                    int columns = columnCount(forcePortrait, isPortrait(parent.getContext()));
                    cardHeight = parent.getHeight() / columns;
                }
            }

            // Set explicit height on the card view
            if (cardHeight > 0) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                // Only writes the params when the height differs, avoiding a relayout request on
                // every bind.
                if (lp != null && lp.height != cardHeight) {
                    lp.height = cardHeight;
                    holder.itemView.setLayoutParams(lp);
                }
            }

            Waypoint waypoint = roadbook.getWaypoints().get(position);
            // The listener captures this row's waypoint. It is replaced on each bind, so a
            // recycled card never reports the distances of its previous waypoint.
            holder.cum.setOnClickListener(v -> {
                if (adjustListener != null) {
                    adjustListener.onTripAdjusted(waypoint.getDistance(), waypoint.getLegDistance());
                }
            });
            boolean odd = (position % 2) == 1;
            boolean selected = position == selectedIndex;
            // Without a provider every row is state NONE and counts as valid, so the masked-map
            // view in bind never appears.
            RoadbookTracker.WaypointState state = validationProvider != null ? validationProvider.getValidationState(position) : RoadbookTracker.WaypointState.NONE;
            boolean isValid = validationProvider == null || validationProvider.isValid(position);
            // Must be set before bind, which reads it when deciding on the pink short-leg fill.
            holder.enableNearHighlight = showCumulative;
            holder.bind(waypoint, position, odd, selected, showOffsets, showSecondary, nightMode, state, isValid, cardHeight, badgeSize);
            // shortRangeFlags[position] says the leg to the next waypoint is short; it turns on
            // the connector arrow pointing down towards the next card.
            boolean prevShort = position < shortRangeFlags.length && shortRangeFlags[position];
            // The previous entry says this waypoint's own leg is short; it selects the green tint
            // in bindConnectorState.
            boolean currShort = position > 0 && position - 1 < shortRangeFlags.length && shortRangeFlags[position - 1];
            holder.bindConnectorState(prevShort, currShort, waypoint, nightMode);
            boolean inDangerZone = position < dangerZoneFlags.length && dangerZoneFlags[position];
            int edgeMask = position < zoneEdgeMasks.length ? zoneEdgeMasks[position] : 0;
            holder.setZoneVisibility(inDangerZone, edgeMask);
            // Must run after bind, because the CP label only shows when bind made the checkpoint
            // border visible.
            holder.setCheckpointNumber(position < validatedCounts.length ? validatedCounts[position] : 0);
            // Must run after bind: a carried zone limit is drawn only when bind left the
            // waypoint's own speed badge hidden.
            holder.setSpeedBadge(position < distanceLimits.length ? distanceLimits[position] : 0, nightMode);
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Calculate card height if not cached
            if (cardHeight == 0) {
                // Get parent height for calculation
                if (parent.getHeight() > 0) {
                    int columns = columnCount(forcePortrait, isPortrait(parent.getContext()));
                    cardHeight = parent.getHeight() / columns;
                }
            }

            View cardView = CardViewHolder.createCardView(parent.getContext());

            // Set default layout params using cached height if available
            int height = cardHeight > 0 ? cardHeight : ViewGroup.LayoutParams.WRAP_CONTENT;

            RecyclerView.LayoutParams params =
                    new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            cardView.setLayoutParams(params);

            return new CardViewHolder(cardView);
        }

        /**
         * Forwards the display mode from setBadgeSize; an unchanged value causes no rebind.
         */
        public void setBadge(int size) {
            if (badgeSize == size) return;
            badgeSize = size;
            notifyDataSetChanged();
        }

    }

    /**
     * Supplies per-row tracking results. getValidationState picks the validated or missed
     * background, and isValid == false on a WPM waypoint hides its tulip behind the
     * masked-distance label.
     */
    public interface ValidationProvider {
        RoadbookTracker.WaypointState getValidationState(int index);

        boolean isValid(int index);
    }

    /**
     * Holds the views of one card, found by tag, and the lazily built drawables reused across
     * binds. The bind methods set content and colours. updateSizes scales badges and notes padding
     * to the card height, and three posted runnables adjust the parts that need measured sizes.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Method references created once so removeCallbacks can cancel an earlier post of the same
         * runnable before posting again. Several triggers in one frame then collapse into a single
         * run.
         */
        public final Runnable updateCumHighlightRunnable = this::updateCumHighlightBounds;
        public final LinearLayout card;
        public final AppCompatTextView cum;
        public final AppCompatTextView par;
        public final View parBox;
        public final AppCompatTextView num;
        public final View col1Divider;
        public final View col2Divider;
        public final AppCompatImageView tulip;
        public final AppCompatTextView maskedLabel;
        public final AppCompatImageView notes;
        public final AppCompatTextView notesText;
        public final TextBoundsView cap;
        public final AppCompatTextView danger;
        public final AppCompatTextView speed;
        public final AppCompatTextView wpType;
        public final AppCompatTextView coords;
        public final View fiaBox;

        public final AppCompatTextView cpNo;
        public final View zoneLeft;
        public final View zoneRight;
        public final View zoneTop;
        public final View zoneBottom;
        /**
         * Red underline overlay on the cumulative distance; its bounds stay empty unless
         * updateCumHighlightBounds finds a level-2 danger.
         */
        public final ColorDrawable cumHighlight = new ColorDrawable(0xFFE23B3B);
        public final View col1;
        public final View dangerFrame;
        public boolean enableNearHighlight = true;
        /**
         * These drawables are created on first need and then only recoloured, so rebinding a
         * recycled card allocates nothing new.
         */
        public GradientDrawable cardBackground;
        public GradientDrawable dangerFrameBorder;
        public GradientDrawable numberBackground;
        public GradientDrawable speedBackground;
        public GradientDrawable wpTypeBackground;
        public LayerDrawable wpTypeLayer;
        public GradientDrawable capBackground;
        public GradientDrawable alertBorder;
        /**
         * Added to col1's overlay in the constructor; updateConnectorBounds positions it, and
         * empty bounds hide it.
         */
        public final PointerDrawable connectorDrawable = new PointerDrawable();
        public final Runnable updateConnectorRunnable = this::updateConnectorBounds;
        public final Runnable updateDistanceRunnable = this::updateDistanceTextSize;
        /**
         * Both are set during binding and read later by the posted runnables, so the runnables
         * always see the most recent bind.
         */
        public boolean isDoubleWarning;
        public boolean showConnector;

        /**
         * Every lookup relies on the tags set in createCardView; a renamed tag leaves the field
         * null, and most fields are used later without a null check.
         */
        public CardViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewWithTag("card");
            cum = itemView.findViewWithTag("cum");
            par = itemView.findViewWithTag("par");
            parBox = itemView.findViewWithTag("parBox");
            num = itemView.findViewWithTag("num");
            col1Divider = itemView.findViewWithTag("col1Div");
            col2Divider = itemView.findViewWithTag("col2Div");
            tulip = itemView.findViewWithTag("tulip");
            maskedLabel = itemView.findViewWithTag("maskedLabel");
            notes = itemView.findViewWithTag("notes");
            notesText = itemView.findViewWithTag("notesText");
            cap = itemView.findViewWithTag("cap");
            danger = itemView.findViewWithTag("danger");
            speed = itemView.findViewWithTag("speed");
            wpType = itemView.findViewWithTag("wpType");
            coords = itemView.findViewWithTag("coords");
            fiaBox = itemView.findViewWithTag("fiaBox");
            cpNo = itemView.findViewWithTag("cpNo");
            zoneLeft = itemView.findViewWithTag("zoneL");
            zoneRight = itemView.findViewWithTag("zoneR");
            zoneTop = itemView.findViewWithTag("zoneT");
            zoneBottom = itemView.findViewWithTag("zoneB");
            col1 = itemView.findViewWithTag("col1");
            dangerFrame = itemView.findViewWithTag("dangerFrame");
            if (col1 != null) {
                col1.getOverlay().add(connectorDrawable);
                // Any relayout of col1 can move the distance box, so the connector is repositioned
                // after each layout pass.
                col1.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    col1.removeCallbacks(updateConnectorRunnable);
                    col1.post(updateConnectorRunnable);
                });
                if (parBox != null) {
                    parBox.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        // Layout listeners fire on every pass; this one only reposts when the box
                        // actually moved or resized.
                        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop
                                || left != oldLeft || top != oldTop) {
                            col1.removeCallbacks(updateConnectorRunnable);
                            col1.post(updateConnectorRunnable);
                        }
                    });
                }
            }
            if (cum != null) {
                cum.getOverlay().add(cumHighlight);
                cum.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    cum.removeCallbacks(updateCumHighlightRunnable);
                    cum.post(updateCumHighlightRunnable);
                });
            }
            if (cum != null && par != null) {
                // The distance text is sized from the autosized cumulative text, so each relayout
                // of the cumulative text re-runs the sizing.
                cum.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    par.removeCallbacks(updateDistanceRunnable);
                    par.post(updateDistanceRunnable);
                });
            }
        }

        /**
         * Requires MarginLayoutParams on the target; it only calls setLayoutParams when a margin
         * changes, so unchanged binds request no layout.
         */
        public static void setMarginsIfChanged(View target, int horizontal, int top, int bottom) {
            if (target == null) return;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
            if (lp.leftMargin != horizontal || lp.rightMargin != horizontal
                    || lp.topMargin != top || lp.bottomMargin != bottom) {
                lp.setMargins(horizontal, top, horizontal, bottom);
                target.setLayoutParams(lp);
            }
        }

        /**
         * Builds the whole card. The root FrameLayout holds the card row, then the red danger
         * frame and four zone stripes added after it, so they draw on top. The row holds col1
         * (26), a divider, the map column (37), a divider and the notes column (37). Its children
         * are found by index in WeightedRowLayout, so their order must not change.
         */
        public static View createCardView(Context context) {
            FrameLayout wrapper = new FrameLayout(context);
            wrapper.setTag("wrapper");
            wrapper.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            WeightedRowLayout card = new WeightedRowLayout(context);
            card.setTag("card");
            card.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // These 1 dp margins let the wrapper's background show around the card as a thin
            // frame; setZoneVisibility enlarges them inside danger zones.
            cardLp.setMargins(dp(1), dp(1), dp(1), dp(1));
            card.setLayoutParams(cardLp);
            wrapper.addView(card);

            LinearLayout col1 = new LinearLayout(context);
            col1.setTag("col1");
            col1.setOrientation(LinearLayout.VERTICAL);
            col1.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 26));
            // The 7 dp left padding is cancelled for the distance box by its -7 dp margin below.
            col1.setPadding(dp(7), dp(5), 0, 0);
            card.addView(col1);

            AppCompatTextView cum = new AppCompatTextView(context);
            cum.setTag("cum");
            // Placeholder text only; bind overwrites it.
            cum.setText("0,00");
            cum.setMaxLines(1);
            cum.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(cum);
            cum.setGravity(Gravity.START | Gravity.TOP);
            cum.setTextColor(0xFF111111);
            cum.setIncludeFontPadding(false);
            // Weights 3 and 2 split col1 vertically between the cumulative text and the distance
            // row.
            LinearLayout.LayoutParams cumLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f);
            cumLp.setMarginEnd(dp(6));
            cum.setLayoutParams(cumLp);
            // The last argument 2 is TypedValue.COMPLEX_UNIT_SP, so the cumulative text autosizes
            // between 20 and 68 sp in 1 sp steps.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(cum, 20, 68, 1, 2);
            col1.addView(cum);

            FrameLayout distWrap = new FrameLayout(context);
            distWrap.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f));
            // Clipping is turned off so the box pulled left by its negative margin is not cut at
            // col1's padding.
            distWrap.setClipChildren(false);
            col1.setClipChildren(false);
            col1.setClipToPadding(false);
            col1.addView(distWrap);

            AppCompatTextView par = new AppCompatTextView(context);
            par.setTag("par");
            par.setText("0,00");
            par.setMaxLines(1);
            par.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(par);
            par.setGravity(Gravity.START | Gravity.BOTTOM);
            par.setTextColor(0xFF333333);
            par.setIncludeFontPadding(false);
            par.setTextSize(DisplayUtils.applyScale(34f));
            // The left padding of 7 dp keeps the distance text aligned with the cumulative text
            // while its box starts at col1's edge.
            par.setPadding(dp(7), dp(5), dp(6), dp(5));
            FrameLayout.LayoutParams parLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parLp.gravity = Gravity.START | Gravity.BOTTOM;
            par.setLayoutParams(parLp);

            FrameLayout parBox = new FrameLayout(context);
            parBox.setTag("parBox");
            FrameLayout.LayoutParams parBoxLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parBoxLp.gravity = Gravity.START | Gravity.BOTTOM;
            // Cancels col1's 7 dp left padding, so the box's border starts flush with the column's
            // edge.
            parBoxLp.leftMargin = -dp(7);
            parBox.setLayoutParams(parBoxLp);
            parBox.addView(par);
            // Draws only the top and right border lines, plus the optional fill used for short
            // legs.
            parBox.setBackground(new BorderDrawable(dp(1)));
            distWrap.addView(parBox);

            // Bottom-right corner of the distance row, holding the type badge;
            // updateDistanceTextSize subtracts its width from the space the distance text may use.
            LinearLayout marks = new LinearLayout(context);
            marks.setTag("marks");
            marks.setOrientation(LinearLayout.HORIZONTAL);
            marks.setGravity(Gravity.BOTTOM);
            marks.setBaselineAligned(false);
            FrameLayout.LayoutParams marksLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marksLp.gravity = Gravity.END | Gravity.BOTTOM;
            marks.setLayoutParams(marksLp);
            distWrap.addView(marks);

            AppCompatTextView wpType = new AppCompatTextView(context);
            wpType.setTag("wpType");
            wpType.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(wpType);
            wpType.setGravity(Gravity.CENTER);
            wpType.setMaxLines(1);
            wpType.setIncludeFontPadding(false);
            wpType.setTextColor(0xFFFFFFFF);
            wpType.setTextSize(DisplayUtils.applyScale(23f));
            wpType.setPadding(0, 0, 0, 0);
            // Starting size only; updateSizes replaces it on every bind.
            int wpTypeSizePx = dp(44);
            LinearLayout.LayoutParams wpTypeLp =
                    new LinearLayout.LayoutParams(wpTypeSizePx, wpTypeSizePx);
            wpTypeLp.setMarginEnd(dp(5));
            wpTypeLp.bottomMargin = dp(4);
            wpType.setLayoutParams(wpTypeLp);
            wpType.setVisibility(View.GONE);
            marks.addView(wpType);

            card.addView(createDivider(context, "col1Div"));

            FrameLayout mapWrap = new FrameLayout(context);
            // A fixed weight that WeightedRowLayout never changes, so the map column absorbs
            // whatever width the other two columns leave.
            mapWrap.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 37));
            mapWrap.setPadding(dp(3), dp(3), dp(3), dp(3));
            card.addView(mapWrap);

            AppCompatImageView tulip = new AppCompatImageView(context);
            tulip.setTag("tulip");
            tulip.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tulip.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            mapWrap.addView(tulip);

            AppCompatTextView maskedLabel = new AppCompatTextView(context);
            maskedLabel.setTag("maskedLabel");
            maskedLabel.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(maskedLabel);
            maskedLabel.setTextSize(DisplayUtils.applyScale(15f));
            maskedLabel.setTextColor(0xFFCBD5E1);
            maskedLabel.setGravity(Gravity.CENTER);
            maskedLabel.setMaxLines(3);
            maskedLabel.setEllipsize(TextUtils.TruncateAt.END);
            maskedLabel.setPadding(dp(4), dp(2), dp(4), dp(2));
            maskedLabel.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            maskedLabel.setVisibility(View.GONE);
            mapWrap.addView(maskedLabel);

            // Holds the checkpoint border; shown by bind and shifted away from the danger frame by
            // setZoneVisibility.
            View fiaBox = new View(context);
            fiaBox.setTag("fiaBox");
            fiaBox.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fiaBox.setVisibility(View.GONE);
            mapWrap.addView(fiaBox);

            // CP No label at bottom-left of map (CP waypoints only)
            AppCompatTextView cpNo = new AppCompatTextView(context);
            cpNo.setTag("cpNo");
            cpNo.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(cpNo);
            cpNo.setIncludeFontPadding(false);
            cpNo.setMaxLines(1);
            cpNo.setTextColor(0xFFFF00FF);
            cpNo.setTextSize(DisplayUtils.applyScale(26f));
            FrameLayout.LayoutParams cpNoLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            cpNoLp.leftMargin = dp(14);
            cpNoLp.bottomMargin = dp(12);
            cpNo.setLayoutParams(cpNoLp);
            cpNo.setVisibility(View.GONE);
            mapWrap.addView(cpNo);

            AppCompatTextView danger = new AppCompatTextView(context);
            danger.setTag("danger");
            danger.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(danger);
            danger.setGravity(Gravity.CENTER);
            danger.setMaxLines(1);
            danger.setTextColor(0xFFE23B3B);
            danger.setTextSize(DisplayUtils.applyScale(44f));
            FrameLayout.LayoutParams dangerLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dangerLp.gravity = Gravity.END | Gravity.TOP;
            dangerLp.setMargins(0, dp(2), dp(5), 0);
            danger.setLayoutParams(dangerLp);
            danger.setVisibility(View.GONE);
            mapWrap.addView(danger);

            card.addView(createDivider(context, "col2Div"));

            // The fifth child of the row; WeightedRowLayout gives it an exact width when the
            // height is known.
            FrameLayout bodyWrapper = new FrameLayout(context);
            bodyWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 37));
            bodyWrapper.setPadding(dp(4), dp(4), dp(4), dp(4));
            card.addView(bodyWrapper);

            AppCompatTextView notesText = new AppCompatTextView(context);
            notesText.setTag("notesText");
            notesText.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(notesText);
            notesText.setGravity(Gravity.CENTER);
            notesText.setMaxLines(4);
            notesText.setEllipsize(TextUtils.TruncateAt.END);
            notesText.setTextColor(0xFF111111);
            FrameLayout.LayoutParams notesTextLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            notesTextLp.gravity = Gravity.CENTER;
            notesText.setLayoutParams(notesTextLp);
            // Initial padding only; updateSizes replaces it on each bind to keep the text clear of
            // the corner badges.
            notesText.setPadding(dp(4), dp(44), dp(4), dp(48));
            // Autosizes the notes between 14 and 44 sp, with maxLines later limited by
            // updateSizes.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(notesText, 14, 44, 1, 2);
            bodyWrapper.addView(notesText);

            AppCompatImageView notes = new AppCompatImageView(context);
            notes.setTag("notes");
            notes.setAdjustViewBounds(true);
            notes.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams notesLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            notesLp.gravity = Gravity.CENTER;
            notesLp.setMargins(dp(2), dp(16), dp(2), dp(16));
            notes.setLayoutParams(notesLp);
            bodyWrapper.addView(notes);

            AppCompatTextView speed = new AppCompatTextView(context);
            speed.setTag("speed");
            speed.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(speed);
            speed.setGravity(Gravity.CENTER);
            speed.setMaxLines(1);
            speed.setTextColor(0xFF111111);
            speed.setTextSize(DisplayUtils.applyScale(30f));
            // Starting size; updateSizes rescales it from the card height.
            int speedSizePx = dp(69);
            FrameLayout.LayoutParams speedLp =
                    new FrameLayout.LayoutParams(speedSizePx, speedSizePx);
            speedLp.gravity = Gravity.END | Gravity.TOP;
            speed.setLayoutParams(speedLp);
            speed.setVisibility(View.GONE);
            bodyWrapper.addView(speed);

            // A TextView subclass whose getTextWidth and getTextHeight are used by updateSizes to
            // reserve room next to and under the notes.
            TextBoundsView cap = new TextBoundsView(context);
            cap.setTag("cap");
            cap.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(cap);
            cap.setGravity(Gravity.CENTER);
            cap.setMaxLines(1);
            cap.setTextColor(0xFF111111);
            cap.setTextSize(DisplayUtils.applyScale(34f));
            cap.setIncludeFontPadding(false);
            cap.setPadding(dp(2), dp(2), dp(2), dp(2));
            FrameLayout.LayoutParams capLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            capLp.gravity = Gravity.START | Gravity.BOTTOM;
            cap.setLayoutParams(capLp);
            cap.setVisibility(View.GONE);
            bodyWrapper.addView(cap);

            // Bottom-right stack of coordinates and the row number; its height is reserved by
            // updateSizes as bottom padding for the notes.
            LinearLayout brStack = new LinearLayout(context);
            brStack.setTag("brStack");
            brStack.setOrientation(LinearLayout.HORIZONTAL);
            brStack.setGravity(Gravity.END | Gravity.BOTTOM);
            brStack.setBaselineAligned(false);
            FrameLayout.LayoutParams brStackLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            brStackLp.gravity = Gravity.END | Gravity.BOTTOM;
            brStackLp.setMargins(0, 0, dp(3), dp(3));
            brStack.setLayoutParams(brStackLp);
            bodyWrapper.addView(brStack);

            AppCompatTextView coords = new AppCompatTextView(context);
            coords.setTag("coords");
            coords.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(coords);
            coords.setGravity(Gravity.CENTER);
            coords.setMaxLines(1);
            coords.setTextColor(0xFF333333);
            coords.setTextSize(DisplayUtils.applyScale(15f));
            LinearLayout.LayoutParams coordsLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            coordsLp.setMarginEnd(dp(4));
            coords.setLayoutParams(coordsLp);
            coords.setVisibility(View.GONE);
            brStack.addView(coords);

            AppCompatTextView num = new AppCompatTextView(context);
            num.setTag("num");
            num.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(num);
            num.setGravity(Gravity.CENTER);
            num.setMaxLines(1);
            num.setIncludeFontPadding(false);
            num.setTextColor(0xFF111111);
            num.setTextSize(DisplayUtils.applyScale(20f));
            num.setPadding(0, 0, 0, 0);
            int numSizePx = dp(44);
            num.setLayoutParams(new LinearLayout.LayoutParams(numSizePx, numSizePx));
            brStack.addView(num);

            // Added to the wrapper rather than the card, so its red stroke covers the whole card,
            // including the columns.
            View dangerFrame = new View(context);
            dangerFrame.setTag("dangerFrame");
            dangerFrame.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dangerFrame.setVisibility(View.GONE);
            wrapper.addView(dangerFrame);

            // Stripes sit in the wrapper's margin area around the card. setZoneVisibility widens
            // the card margins to this same thickness, so the stripes do not overlap content.
            int zoneThick = dp(8);
            for (String tag : new String[]{"zoneL", "zoneR", "zoneT", "zoneB"}) {
                View zone = new View(context);
                zone.setTag(tag);
                zone.setBackgroundColor(0xFFF97316); // danger-zone stripe
                boolean horiz = "zoneT".equals(tag) || "zoneB".equals(tag);
                int gravity = "zoneL".equals(tag) ? Gravity.START
                        : "zoneR".equals(tag) ? Gravity.END
                        : "zoneT".equals(tag) ? Gravity.TOP : Gravity.BOTTOM;
                FrameLayout.LayoutParams lp = horiz
                        ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, zoneThick, gravity)
                        : new FrameLayout.LayoutParams(zoneThick, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
                zone.setLayoutParams(lp);
                zone.setVisibility(View.GONE);
                wrapper.addView(zone);
            }

            return wrapper;
        }

        /**
         * A 1 dp vertical line whose colour bind sets to match the frame colour.
         */
        public static View createDivider(Context context, String tag) {
            View divider = new View(context);
            divider.setTag(tag);
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                    dp(1), ViewGroup.LayoutParams.MATCH_PARENT));
            return divider;
        }

        /**
         * Converts through DisplayUtils.getScaledPx; every fixed size in this class goes through
         * it.
         */
        private static int dp(int dp) {
            return DisplayUtils.getScaledPx(dp);
        }

        /**
         * Short badge text per type. Any unlisted type returns null, which hides the badge unless
         * the waypoint is a fuel point.
         */
        public static String typeLabel(WaypointType type) {
            if (type == null) return null;
            switch (type) {
                case WPS:
                    return "S";
                case WPN:
                    return "N";
                case WPC:
                    return "C";
                case WPM:
                    return "M";
                case WPV:
                    return "V";
                case WPP:
                    return "P";
                case WPE:
                    return "E";
                case DSS:
                    return "DSS";
                case DZ:
                    return "DZ";
                case FZ:
                    return "FZ";
                case ASS:
                    return "ASS";
            }
            return null;
        }

        /**
         * Badge fill per type. Three types share one blue, and null or unlisted types get grey.
         */
        public static int typeColor(WaypointType type) {
            if (type == null) return 0xFF9E9E9E;
            switch (type) {
                case WPS:
                    return 0xFFE23B3B;
                case WPN:
                    return 0xFFFFFFFF;
                case WPC:
                    return 0xFFFFE14D;
                case WPM:
                    return 0xFF22C3E6;
                case WPV:
                case WPP:
                case WPE:
                    return 0xFF2196F3;
                case DZ:
                    return 0xFFFBA821;
                case FZ:
                    return 0xFF22C55E;
                case DSS:
                    return 0xFF4CAF50;
                case ASS:
                    return 0xFFF44336;
            }
            return 0xFF9E9E9E;
        }

        /**
         * Background tint of the first column for some waypoint types, 0 for none.
         */
        public static int typeBackgroundColor(WaypointType type) {
            if (type == null) return 0x00000000;
            switch (type) {
                case WPS:
                    return 0xFFFDDADA;
                case WPN:
                    return 0xFFFCE1EE;
                case WPC:
                    return 0xFFFFF6C2;
                case WPM:
                    return 0xFFC8F1FB;
                default:
                    return 0x00000000;
            }
        }

        // Keyed by the declaration position of the waypoint type.
        public static int typeTextColor(WaypointType type) {
            if (type == null) return 0xFFFFFFFF;
            // Reordering the WaypointType constants silently changes which types get these
            // colours; every unmatched ordinal gets white text.
            int ordinal = type.ordinal();
            switch (ordinal) {
                case 4:
                    return 0xFF1E5BD8;
                case 5:
                case 9:
                case 10:
                case 11:
                    return 0xFF111111;
                default:
                    return 0xFFFFFFFF;
            }
        }

        // Checkpoint border colour, 0 when the waypoint has none
        public static int alertColor(Waypoint node) {
            if (node.isCheckpoint()) return 0xFFFF00FF;
            return 0;
        }

        /**
         * Height of one line plus the vertical padding, used to reserve the coordinates' room
         * under the notes.
         */
        public static int textHeight(AppCompatTextView view) {
            return view.getLineHeight() + view.getPaddingTop() + view.getPaddingBottom();
        }

        /**
         * Prefers the trimmed description, falls back to the trimmed name, and returns null when
         * both are null or blank, which hides the notes text.
         */
        public static String noteText(Waypoint node) {
            String desc = node.getDesc();
            if (desc != null && !desc.trim().isEmpty()) {
                return desc.trim();
            }
            String name = node.getName();
            return name != null && !name.trim().isEmpty() ? name.trim() : null;
        }

        /**
         * Converts to the user's distance unit via UnitUtils, then formats with two decimals, or
         * one decimal when detailed is set or the value is 100 or more. For example, 3.456 becomes
         * "3,46" and 123.44 becomes "123,4".
         */
        public static String formatTimeValue(float valueMeters, boolean detailed) {
            float displayValue = (float) UnitUtils.getInstance().toDistanceUnit(valueMeters);
            String formatted = detailed || displayValue >= 100f
                    ? String.format(Locale.US, "%.1f", displayValue)
                    : String.format(Locale.US, "%.2f", displayValue);
            // Formatting with Locale.US guarantees a dot, which is then replaced with a comma as
            // the decimal mark.
            return formatted.replace('.', ',');
        }

        /**
         * Row with the first and third columns sized from the measured height when it is exact.
         */
        public static final class WeightedRowLayout extends LinearLayout {

            public WeightedRowLayout(Context context) {
                super(context);
            }

            /**
             * Changes the params without requestLayout because it is only called from onMeasure,
             * just before the parent measures with them.
             */
            public static void setColumnWeight(View column, int width, float weight) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) column.getLayoutParams();
                if (lp.width == width && lp.weight == weight) return;
                lp.width = width;
                lp.weight = weight;
            }

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Relies on createCardView's order: child 0 is col1 and child 4 is the notes
                // column. Rows with fewer children skip the adjustment.
                View col1 = getChildCount() > 4 ? getChildAt(0) : null;
                View col5 = getChildCount() > 4 ? getChildAt(4) : null;
                if (col1 != null && col5 != null) {
                    int packed = 0;
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                        // Sums the fixed widths of the dividers. The map column has a non-zero
                        // weight, so it is not counted.
                        if (child != col1 && child != col5 && lp.weight == 0f) {
                            packed += lp.width;
                        }
                    }

                    int[] widths = null;
                    // Exact sizing only happens once the card has a fixed height. With
                    // WRAP_CONTENT the weights below are restored instead.
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                        widths = computeColumnWidths(MeasureSpec.getSize(widthMeasureSpec),
                                MeasureSpec.getSize(heightMeasureSpec), packed);
                    }

                    // With widths, the weight drops to 0 so the exact width applies; without them,
                    // width 0 and weight 26 or 37 bring back proportional sizing.
                    setColumnWeight(col1, widths == null ? 0 : widths[0], widths == null ? 26 : 0);
                    setColumnWeight(col5, widths == null ? 0 : widths[1], widths == null ? 37 : 0);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        public int lastCardHeight;
        public int lastBadgeSize;

        /**
         * Sets everything that depends on the waypoint and display flags, then calls updateSizes
         * and posts the distance sizing. The zone, connector, checkpoint and carried-speed parts
         * are applied by separate calls that bindCard makes afterwards.
         */
        public void bind(Waypoint node, int position, boolean odd, boolean selected, boolean showOffsets,
                  boolean showSecondary, boolean nightMode, RoadbookTracker.WaypointState state, boolean isValid, int cardHeight, int badgeSize) {
            // editBackground is the frame and divider colour; the two text colours are used for
            // primary and secondary texts.
            int editBackground = nightMode ? 0xFF5A5F6A : 0xFF111111;
            int editPrimaryText = nightMode ? 0xFFF0F0F0 : 0xFF111111;
            int editSecondaryText = nightMode ? 0xFFB0B4BC : 0xFF333333;

            // Priority: validated, then missed, then selected, then the plain day or night
            // background.
            int backgroundColor = nightMode ? 0xFF000000 : 0xFFFFFFFF;
            if (state == RoadbookTracker.WaypointState.VALIDATED) {
                backgroundColor = nightMode ? 0xFF2E5A2E : 0xFFB7E6A6;
            } else if (state == RoadbookTracker.WaypointState.MISSED) {
                backgroundColor = nightMode ? 0xFF5A2E2E : 0xFFF6C9C9;
            } else if (selected) {
                backgroundColor = nightMode ? 0xFF2E4A2E : 0xFFD0EFB8;
            }
            // Shows through the card's margins as the frame around each card.
            itemView.setBackgroundColor(editBackground);
            if (cardBackground == null) {
                cardBackground = new GradientDrawable();
                cardBackground.setShape(GradientDrawable.RECTANGLE);
                card.setBackground(cardBackground);
            }
            cardBackground.setColor(backgroundColor);
            // The selected card also gets a green 2 dp outline. Clearing the stroke on other cards
            // matters because the drawable is reused when a card is recycled.
            if (selected) {
                cardBackground.setStroke(dp(2), nightMode ? 0xFF5FD07E : 0xFF1B8A3A);
            } else {
                cardBackground.setStroke(0, 0);
            }

            col1Divider.setBackgroundColor(editBackground);
            col2Divider.setBackgroundColor(editBackground);

            cum.setTextColor(editPrimaryText);
            cum.setText(formatTimeValue(node.getDistance(), showOffsets));
            float legDistance = node.getLegDistance();
            par.setText(formatTimeValue(legDistance, showSecondary));
            // With the near-highlight enabled, a leg distance strictly between 0 and 0.4 gets a
            // pink fill and dark text; a zero distance never does.
            boolean shortRange = enableNearHighlight && legDistance > 0f && legDistance < 0.4f;
            ((BorderDrawable) parBox.getBackground()).setColors(
                    shortRange ? 0xFFFF8FC8 : 0x00000000, editBackground);
            par.setTextColor(shortRange ? 0xFF111111 : editSecondaryText);

            // Row numbers shown to the user are 1-based.
            num.setText(String.valueOf(position + 1));
            if (numberBackground == null) {
                numberBackground = new GradientDrawable();
                numberBackground.setShape(GradientDrawable.OVAL);
                num.setBackground(numberBackground);
            }
            int numberContent = nightMode ? 0xFFE6E6E6 : 0xFF111111;
            numberBackground.setColor(backgroundColor);
            numberBackground.setStroke(dp(2), numberContent);
            num.setTextColor(numberContent);

            // An invalid WPM waypoint hides its tulip behind a slate box with the masked-distance
            // label, and also suppresses its notes.
            boolean mapOn = !isValid && node.getType() == WaypointType.WPM;
            Bitmap tulipBitmap = node.getTulipBitmap(nightMode);
            if (mapOn) {
                tulip.setImageBitmap(null);
                tulip.setBackgroundColor(0xFF334155);
                tulip.setVisibility(View.VISIBLE);
            } else if (tulipBitmap != null) {
                tulip.setBackground(null);
                tulip.setImageBitmap(tulipBitmap);
                tulip.clearColorFilter();
                tulip.setVisibility(View.VISIBLE);
            } else {
                tulip.setBackground(null);
                tulip.setImageBitmap(null);
                // INVISIBLE rather than GONE, so the map column keeps its place in the
                // FrameLayout.
                tulip.setVisibility(View.INVISIBLE);
            }

            // Masked distance label (text-only, no icon)
            if (maskedLabel != null) {
                if (mapOn) {
                    maskedLabel.setText(RoadbookView.buildDistanceLabel(itemView.getContext(), node));
                    maskedLabel.setVisibility(View.VISIBLE);
                } else {
                    maskedLabel.setVisibility(View.GONE);
                }
            }
            Bitmap notesBitmap = node.getNotesBitmap(nightMode);
            if (!mapOn && notesBitmap != null) {
                notes.setImageBitmap(notesBitmap);
                notes.clearColorFilter();
                notes.setVisibility(View.VISIBLE);
                notesText.setVisibility(View.GONE);
            } else {
                notes.setImageBitmap(null);
                notes.setVisibility(View.GONE);
                // Masked waypoints show no note text even when they have one.
                String note = mapOn ? null : noteText(node);
                if (note != null && !note.isEmpty()) {
                    notesText.setText(note);
                    notesText.setTextColor(editPrimaryText);
                    notesText.setVisibility(View.VISIBLE);
                } else {
                    notesText.setVisibility(View.GONE);
                }
            }

            // The cap value is shown in the yellow box at the bottom-left of the notes column; its
            // size is set in updateSizes.
            if (node.isCapped()) {
                cap.setText(String.format(Locale.US, "%d", node.getCap()));
                if (capBackground == null) {
                    capBackground = new GradientDrawable();
                    capBackground.setShape(GradientDrawable.RECTANGLE);
                    capBackground.setCornerRadius(dp(2));
                    capBackground.setColor(0xFFFFE14D);
                    cap.setBackground(capBackground);
                }
                cap.setVisibility(View.VISIBLE);
            } else {
                cap.setVisibility(View.GONE);
            }

            // Checkpoint border box
            int alertCol = alertColor(node);
            // Only checkpoints get the 8 dp magenta border; alertColor returns 0 for all others.
            if (alertCol != 0) {
                if (alertBorder == null) {
                    alertBorder = new GradientDrawable();
                    alertBorder.setShape(GradientDrawable.RECTANGLE);
                    alertBorder.setColor(0x00000000);
                }
                alertBorder.setStroke(dp(8), alertCol);
                fiaBox.setBackground(alertBorder);
                fiaBox.setVisibility(View.VISIBLE);
            } else {
                fiaBox.setVisibility(View.GONE);
            }

            // Move the danger mark and the tulip inside the checkpoint border
            int bd = alertCol != 0 ? dp(8) : 0;
            ViewGroup.MarginLayoutParams dangerLp =
                    (ViewGroup.MarginLayoutParams) danger.getLayoutParams();
            // Only the top margin is compared, but all three margins change together with bd, so
            // checking one is enough to detect a change.
            if (dangerLp.topMargin != dp(2) + bd) {
                dangerLp.setMargins(0, dp(2) + bd, dp(5) + bd, 0);
                danger.setLayoutParams(dangerLp);
            }
            ViewGroup.MarginLayoutParams tulipLp =
                    (ViewGroup.MarginLayoutParams) tulip.getLayoutParams();
            if (tulipLp.leftMargin != bd) {
                tulipLp.setMargins(bd, bd, bd, bd);
                tulip.setLayoutParams(tulipLp);
            }

            // Only level exactly 2 gets the red underline under the cumulative distance. It is
            // drawn after layout through the posted runnable.
            isDoubleWarning = node.getDanger() == 2;
            cum.removeCallbacks(updateCumHighlightRunnable);
            cum.post(updateCumHighlightRunnable);

            if (node.getDanger() >= 3) {
                // Red warning border on the whole card
                if (dangerFrameBorder == null) {
                    dangerFrameBorder = new GradientDrawable();
                    dangerFrameBorder.setShape(GradientDrawable.RECTANGLE);
                    dangerFrameBorder.setColor(0x00000000);
                    dangerFrameBorder.setStroke(dp(6), 0xFFE23B3B);
                    dangerFrame.setBackground(dangerFrameBorder);
                }
                dangerFrame.setVisibility(View.VISIBLE);

                // Level 3 and above tints col1 red. This also blocks the green short-leg tint,
                // which bindConnectorState skips for these levels.
                col1.setBackgroundColor(nightMode ? 0xFF5A1F1F : 0xFFFFC4C4);
            } else {
                dangerFrame.setVisibility(View.GONE);

                // Otherwise, four types tint col1; at night the tint is mixed 28% towards the type
                // colour over black to stay dark.
                int typeBackground = typeBackgroundColor(node.getType());
                if (typeBackground != 0) {
                    col1.setBackgroundColor(
                            nightMode ? ColorUtils.blendARGB(0xFF000000, typeBackground, 0.28f)
                                    : typeBackground);
                } else {
                    col1.setBackground(null);
                }
            }

            // Danger indicator: one '!' per level, three for level 3 and above.
            if (node.getDanger() > 0) {
                int level = node.getDanger();
                String text;
                int textColor;
                // Levels 1 and 2 get their own text and colour; every higher level falls through
                // to the default of three marks in red.
                switch (level) {
                    case 1:
                        text = "!";
                        textColor = 0xFFE6A000;
                        break;
                    case 2:
                        text = "!!";
                        textColor = 0xFFFF6D00;
                        break;
                    default:
                        text = "!!!";
                        textColor = 0xFFE23B3B;
                        break;
                }
                danger.setText(text);
                danger.setTextColor(textColor);
                danger.setVisibility(View.VISIBLE);
            } else {
                danger.setVisibility(View.GONE);
            }

            // Speed limit
            if (node.getSpeed() > 0) {
                speed.setText(formatSpeed(node.getSpeed()));
                speed.setTextColor(editPrimaryText);
                if (speedBackground == null) {
                    speedBackground = new GradientDrawable();
                    speedBackground.setShape(GradientDrawable.OVAL);
                    speedBackground.setStroke(dp(3), 0xFFE2841F);
                }
                // The badge interior matches the card background, so only the orange ring stands
                // out.
                speedBackground.setColor(backgroundColor);
                speed.setBackground(speedBackground);
                speed.setVisibility(View.VISIBLE);
            } else {
                speed.setVisibility(View.GONE);
            }

            String label;
            int circleFill;
            int circleTextColor;
            boolean fuelGlyph;
            // The default outline; checkpoints and WPN waypoints override it below.
            int circleBorder = nightMode ? 0xFFE6E6E6 : 0xFF111111;
            // Badge mode 2 leaves label null, which hides the badge regardless of type.
            if (badgeSize == 2) {
                label = null;
                circleFill = 0;
                circleTextColor = 0xFFFFFFFF;
                fuelGlyph = false;
            } else {
                label = typeLabel(node.getType());
                // Checkpoints take precedence over their type. They get an empty label so the
                // badge still shows, with the glyph layered on top.
                fuelGlyph = node.isCheckpoint();
                if (node.isCheckpoint()) {
                    circleFill = 0xFFFFFFFF;
                    circleBorder = 0xFFFF00FF;
                    circleTextColor = 0xFFFFFFFF;
                    label = "";
                } else if (label != null) {
                    circleFill = typeColor(node.getType());
                    circleTextColor = typeTextColor(node.getType());
                    if (node.getType() == WaypointType.WPN) circleBorder = 0xFF1E5BD8;
                } else if (node.isFuel()) {
                    circleFill = 0xFFFF9800;
                    label = "FUEL";
                    circleTextColor = 0xFFFFFFFF;
                } else {
                    circleFill = 0;
                    circleTextColor = 0xFFFFFFFF;
                }
            }

            if (label != null) {
                wpType.setText(label);
                if (wpTypeBackground == null) {
                    wpTypeBackground = new GradientDrawable();
                    wpTypeBackground.setShape(GradientDrawable.OVAL);
                }
                // The layer wraps the same oval drawable, so colouring wpTypeBackground below
                // affects both variants; the glyph is inset 5 dp on each side.
                if (fuelGlyph) {
                    if (wpTypeLayer == null) {
                        wpTypeLayer = new LayerDrawable(new Drawable[]{wpTypeBackground, new FuelIconDrawable()});
                        wpTypeLayer.setLayerInsetRelative(1, dp(5), dp(5), dp(5), dp(5));
                    }
                    // Only replaces the background when a different drawable is needed, avoiding a
                    // redundant background change on rebinds.
                    if (wpType.getBackground() != wpTypeLayer) {
                        wpType.setBackground(wpTypeLayer);
                    }
                } else if (wpType.getBackground() != wpTypeBackground) {
                    wpType.setBackground(wpTypeBackground);
                }
                wpTypeBackground.setColor(circleFill);
                wpTypeBackground.setStroke(dp(fuelGlyph ? 3 : 2), circleBorder);
                wpType.setTextColor(circleTextColor);
                wpType.setVisibility(View.VISIBLE);
            } else {
                wpType.setVisibility(View.GONE);
            }

            // Coordinates
            if (node.isShowCoordinates()) {
                // Five decimals, formatted with Locale.US so the separator is always a dot.
                coords.setText(String.format(Locale.US, "%.5f, %.5f",
                        node.getLat(), node.getLon()));
                coords.setTextColor(editSecondaryText);
                coords.setVisibility(View.VISIBLE);
            } else {
                coords.setVisibility(View.GONE);
            }

            // Saved so setSpeedBadge, called after bind, can rerun updateSizes with the same
            // values.
            lastCardHeight = cardHeight;
            lastBadgeSize = badgeSize;
            // Runs after all visibilities are known, because updateSizes reserves padding only for
            // the badges that are shown.
            updateSizes(cardHeight, badgeSize);
            par.removeCallbacks(updateDistanceRunnable);
            par.post(updateDistanceRunnable);
        }

        /**
         * Both side stripes show on every card in a zone; the top and bottom stripes only show on
         * cards whose edge bits are set. A run of zone cards therefore forms one closed frame.
         * This must run after bind, because it reads the danger frame's visibility.
         */
        public void setZoneVisibility(boolean inZone, int edgeMask) {
            int zv = inZone ? View.VISIBLE : View.GONE;
            if (zoneLeft != null) zoneLeft.setVisibility(zv);
            if (zoneRight != null) zoneRight.setVisibility(zv);
            if (zoneTop != null) {
                zoneTop.setVisibility(inZone && (edgeMask & 1) != 0 ? View.VISIBLE : View.GONE);
            }
            if (zoneBottom != null) {
                zoneBottom.setVisibility(inZone && (edgeMask & 2) != 0 ? View.VISIBLE : View.GONE);
            }

            int gap = dp(1);        // card margin outside a zone
            int thick = dp(8);      // zone stripe thickness
            int sideMargin = inZone ? thick : gap;
            int topMargin = inZone && (edgeMask & 1) != 0 ? thick : gap;
            int bottomMargin = inZone && (edgeMask & 2) != 0 ? thick : gap;
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) card.getLayoutParams();
            // Card margins equal the stripe thickness where stripes show and 1 dp elsewhere, so
            // the card never sits under a stripe.
            if (lp.leftMargin != sideMargin || lp.rightMargin != sideMargin
                    || lp.topMargin != topMargin || lp.bottomMargin != bottomMargin) {
                lp.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
                card.setLayoutParams(lp);
            }

            // Keeps the danger frame inside the stripes; outside a zone it covers the full
            // wrapper.
            int sideInset = inZone ? thick : 0;
            int topInset = inZone ? topMargin : 0;
            int bottomInset = inZone ? bottomMargin : 0;
            setMarginsIfChanged(dangerFrame, sideInset, topInset, bottomInset);
            boolean dangerVisible = dangerFrame != null
                    && dangerFrame.getVisibility() == View.VISIBLE;

            int dangerFrameThick = dp(3);
            int dangerFrameOverlap = dp(6);
            // Pushes the checkpoint box away from an overlapping danger frame. If dp(n) were n px,
            // outside a zone this gives 0 + 6 - 1 - 3 = 2; on a zone edge it gives 8 + 6 - 8 - 3 =
            // 3. Without a danger frame both margins are 0.
            int dangerTop = dangerVisible ? Math.max(0, topInset + dangerFrameOverlap - topMargin - dangerFrameThick) : 0;
            int dangerBottom = dangerVisible ? Math.max(0, bottomInset + dangerFrameOverlap - bottomMargin - dangerFrameThick) : 0;
            if (fiaBox != null) setMarginsIfChanged(fiaBox, 0, dangerTop, dangerBottom);
        }

        /**
         * count 0 shows the plain "CP" label. The label follows the checkpoint border's
         * visibility, so this must run after bind.
         */
        public void setCheckpointNumber(int count) {
            if (cpNo == null) return;
            if (fiaBox.getVisibility() == View.VISIBLE) {
                cpNo.setText(count > 0 ? "CP" + count : "CP");
                cpNo.setVisibility(View.VISIBLE);
            } else {
                cpNo.setVisibility(View.GONE);
            }
        }

        /**
         * show turns on the downward connector. prevOnSegment gives col1 a green tint, unless the
         * danger tint or a type tint from bind already applies.
         */
        public void bindConnectorState(boolean show, boolean prevOnSegment, Waypoint node, boolean nightMode) {
            showConnector = show;

            if (prevOnSegment && node.getDanger() < 3 && typeBackgroundColor(node.getType()) == 0) {
                col1.setBackgroundColor(nightMode ? ColorUtils.blendARGB(0xFF000000, 0xFF9BE7A0, 0.35f)
                        : 0xFF9BE7A0);
            }
            // Both the distance size and the arrow depend on showConnector, so both runnables are
            // reposted after it changes.
            connectorDrawable.setColor(nightMode ? 0xFFE6E6E6 : 0xFF111111);
            par.removeCallbacks(updateDistanceRunnable);
            par.post(updateDistanceRunnable);
            col1.removeCallbacks(updateConnectorRunnable);
            col1.post(updateConnectorRunnable);
        }

        /**
         * Draws the limit carried from a danger zone as an orange circle with a slash. It is
         * skipped for non-positive limits or when the waypoint's own speed badge is showing. A new
         * drawable is created on each call.
         */
        public void setSpeedBadge(int displayedLimit, boolean nightMode) {
            if (speed == null || displayedLimit <= 0) return;
            if (speed.getVisibility() == View.VISIBLE) return; // the waypoint's own speed badge takes precedence
            speed.setText(formatSpeed(displayedLimit));
            speed.setTextColor(nightMode ? 0xFFF0F0F0 : 0xFF111111);
            speed.setBackground(new CircleSlashDrawable(0xFFE2841F, 0xFFE2841F, 0x00000000,
                    dp(3)));
            speed.setVisibility(View.VISIBLE);
            // Re-runs the sizing because the newly visible speed badge changes the notes' top
            // padding.
            updateSizes(lastCardHeight, lastBadgeSize);
        }

        public final int connectorWidth() {
            return dp(12);
        }

        /**
         * Half the arrow width is given up by the distance text only while the connector is shown.
         */
        public final int connectorOffset() {
            return showConnector ? connectorWidth() / 2 : 0;
        }

        /**
         * The badge width plus its 5 dp end margin, or 0 when the badge is hidden.
         */
        public final int wpTypeWidth() {
            if (wpType.getVisibility() != View.VISIBLE) return 0;
            return wpType.getLayoutParams().width + dp(5);
        }

        /**
         * Padding of the notes column, subtracted when working out how many note lines fit.
         */
        public final int parentVerticalPadding() {
            View textParent = (View) notesText.getParent();
            return textParent == null ? 0
                    : textParent.getPaddingTop() + textParent.getPaddingBottom();
        }

        /**
         * Targets 65% of the autosized cumulative text size, then shrinks the distance text to fit
         * the width of its row. For example, with 100 px available and a text that would measure
         * 125 px at the target size, the size becomes 0.8 of the target.
         */
        public final void updateDistanceTextSize() {
            float baseTextSize = cum.getTextSize() * 0.65f;
            float textSize = baseTextSize;
            View row = (View) parBox.getParent();
            if (baseTextSize > 1f && row != null && row.getWidth() > 0) {
                // Starts from the row's inner width, then subtracts the badge, a 4 dp gap, half
                // the connector, the text padding and the 1 dp border. It adds back 7 dp because
                // the box is shifted left by that much.
                int available = row.getWidth()
                        - row.getPaddingLeft() - row.getPaddingRight()
                        - wpTypeWidth() - dp(4)
                        + dp(7)
                        - connectorOffset()
                        - par.getPaddingLeft() - par.getPaddingRight()
                        - dp(1);
                // Measures at the current size and scales linearly to the target size, so no extra
                // paint is needed.
                float measuredWidth = par.getPaint().measureText(par.getText().toString()) * baseTextSize
                        / par.getTextSize();
                if (available > 0 && measuredWidth > available) {
                    textSize *= available / measuredWidth;
                }
            }
            // Changes of half a pixel or less are skipped, so repeated runs after relayout don't
            // keep resetting the size.
            if (textSize > 1f && Math.abs(par.getTextSize() - textSize) > 0.5f) {
                par.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        /**
         * Places a bar just below the first line's baseline, spanning the text width. For example,
         * at a 60 px font the bar starts 3 px below the baseline and is max(dp(3), 5) px high.
         * Without a level-2 danger, layout or text, the bounds are emptied.
         */
        public final void updateCumHighlightBounds() {
            Layout layout = cum.getLayout();
            if (!isDoubleWarning || layout == null || layout.getLineCount() == 0 || cum.length() == 0) {
                cumHighlight.setBounds(0, 0, 0, 0);
                cum.invalidate();
                return;
            }

            float fontSize = cum.getTextSize();
            int lineLeft = cum.getTotalPaddingLeft() + Math.round(layout.getLineLeft(0));
            int lineRight = cum.getTotalPaddingLeft() + Math.round(layout.getLineRight(0));
            int underlineTop = cum.getTotalPaddingTop() + layout.getLineBaseline(0)
                    + Math.round(fontSize * 0.05f);
            int underlineHeight = Math.max(dp(3), Math.round(fontSize * 0.08f));
            // Moves the bar up when needed so it stays inside the view's height and is not
            // clipped.
            int top = Math.min(underlineTop, cum.getHeight() - underlineHeight);
            cumHighlight.setBounds(lineLeft, top, lineRight, top + underlineHeight);
            cum.invalidate();
        }

        /**
         * Converts the distance box's position into col1 coordinates (its parent's offset plus its
         * own) for the overlay. The arrow is centred on the box's right border and runs from the
         * box's top to its bottom.
         */
        public final void updateConnectorBounds() {
            View parBoxView = (View) parBox.getParent();

            if (!showConnector || parBoxView == null || parBox.getWidth() == 0) {
                connectorDrawable.setBounds(0, 0, 0, 0);
            } else {
                int width = connectorWidth();
                int centerX = parBoxView.getLeft() + parBox.getRight() - dp(1) / 2;
                int top = parBoxView.getTop() + parBox.getTop();
                int bottom = parBoxView.getTop() + parBox.getBottom();

                // Too short to draw: hide the connector.
                int minOverlap = dp(10);
                // Boxes under 10 dp tall get no arrow.
                if (bottom - top < minOverlap) {
                    connectorDrawable.setBounds(0, 0, 0, 0);
                } else {
                    int x = centerX - width / 2;
                    connectorDrawable.setBounds(x, top, x + width, bottom);
                }
            }

            // Overlays only redraw when their host is invalidated.
            col1.invalidate();
        }

        /**
         * Scales the badges and text to the card height, then sets the notes padding and line
         * count so the notes stay clear of the corner badges. This must run after the visibilities
         * of cap, speed, coords and wpType are final.
         */
        public final void updateSizes(int cardHeight, int badgeSize) {
            float scale = 1f;
            if (cardHeight > 0) {
                int refHeight = dp(150);
                // The scale is cardHeight / dp(150), clamped to 0.6 to 1. For example, a 300 px
                // card with dp(150) = 450 gives 0.67. A height of 0 keeps 1.
                scale = Math.max(0.6f, Math.min(1f, (float) cardHeight / refHeight));
            }

            cap.setTextSize(DisplayUtils.applyScale(34f * scale));
            cap.setPadding(dp(Math.round(2f * scale)), dp(Math.round(2f * scale)),
                    dp(Math.round(2f * scale)), dp(Math.round(2f * scale)));

            // Mode 1 uses a smaller badge that shrinks no further than 0.8 scale. Other modes
            // scale a 54 dp badge but keep it at least 34 dp.
            int hasContentScaledPx = badgeSize == 1
                    ? dp(Math.round(34f * Math.max(scale, 0.8f)))
                    : Math.max(dp(34), Math.round(dp(54) * scale));
            ViewGroup.LayoutParams hasContentLp = wpType.getLayoutParams();
            if (hasContentLp.width != hasContentScaledPx) {
                hasContentLp.width = hasContentScaledPx;
                hasContentLp.height = hasContentScaledPx;
                wpType.setLayoutParams(hasContentLp);
            }
            float hasContentTextPx = hasContentScaledPx * 0.56f;
            String hasContentText = wpType.getText().toString();
            // Labels longer than one character are shrunk so their width stays within 74% of the
            // circle; the result never goes below the 14 sp minimum.
            if (hasContentText.length() > 1) {
                float textWidth = wpType.getPaint().measureText(hasContentText) * hasContentTextPx
                        / wpType.getTextSize();
                float maxTextWidth = hasContentScaledPx * 0.74f;
                if (textWidth > maxTextWidth) {
                    hasContentTextPx *= maxTextWidth / textWidth;
                }
            }
            float hasContentMinPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    DisplayUtils.applyScale(14f), wpType.getResources().getDisplayMetrics());
            hasContentTextPx = Math.max(hasContentMinPx, hasContentTextPx);
            wpType.setTextSize(TypedValue.COMPLEX_UNIT_PX, hasContentTextPx);

            // The number circle scales between 30 and 44 dp. If the text at 48% of that size is
            // wider than 76% of the circle, the circle grows to fit. For example, 100 px of text
            // needs a circle of ceil(100 / 0.76) = 132 px.
            int numScaledPx = Math.max(dp(30), Math.round(dp(44) * scale));
            float numTextPx = Math.max(hasContentMinPx, 0.48f * numScaledPx);
            float numTextWidth = num.getPaint().measureText(num.getText().toString()) * numTextPx
                    / num.getTextSize();
            float maxNumTextWidth = numScaledPx * 0.76f;
            if (numTextWidth > maxNumTextWidth) {
                numScaledPx = (int) Math.ceil(numTextWidth / 0.76f);
            }
            num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numTextPx);
            ViewGroup.LayoutParams numLp = num.getLayoutParams();
            if (numLp.width != numScaledPx) {
                numLp.width = numScaledPx;
                numLp.height = numScaledPx;
                num.setLayoutParams(numLp);
            }

            // The speed text keeps at least 14 before scaling, and the circle keeps at least 51
            // dp.
            speed.setTextSize(DisplayUtils.applyScale(Math.max(14f, 30f * scale)));
            int speedScaledPx = Math.max(dp(51), Math.round(dp(69) * scale));
            ViewGroup.LayoutParams speedLp = speed.getLayoutParams();
            if (speedLp.width != speedScaledPx) {
                speedLp.width = speedScaledPx;
                speedLp.height = speedScaledPx;
                speed.setLayoutParams(speedLp);
            }

            int gap = dp(3);
            int coordsHeight = coords.getVisibility() == View.VISIBLE
                    ? textHeight(coords) + dp(2) : 0;
            int numHeight = numScaledPx + gap;
            int speedHeight = speed.getVisibility() == View.VISIBLE ? speedScaledPx : 0;
            // The bottom reservation is the tallest of the coordinates, the number circle plus
            // gap, and the cap box.
            int rightReservedHeight = Math.max(coordsHeight, numHeight);
            if (cap.getVisibility() == View.VISIBLE) {
                rightReservedHeight = Math.max(rightReservedHeight, cap.getTextHeight());
            }
            int defaultPadding = dp(4);
            // The top reservation is the speed badge height, or 4 dp when there is no speed badge.
            int topPadding = speedHeight > 0 ? speedHeight + dp(2) : defaultPadding;
            int bottomPadding = rightReservedHeight > 0 ? rightReservedHeight + dp(2)
                    : defaultPadding;
            int startPadding = defaultPadding;
            int endPadding = defaultPadding;
            float baseNotesTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    DisplayUtils.applyScale(14f), notesText.getResources().getDisplayMetrics());
            // When fewer than two 14 sp lines with 1.25 spacing would fit between the
            // reservations, the space is reserved at the sides instead. The left side is kept
            // clear for the cap and the right side for the number and speed badges.
            if (cardHeight > 0) {
                int cardPadding = dp(2);
                int textSpace = cardHeight - cardPadding - parentVerticalPadding() - topPadding - bottomPadding;
                // Less than two lines of notes left: move the badges to the sides instead
                if (textSpace < baseNotesTextSizePx * 1.25f * 2f) {
                    startPadding = cap.getVisibility() == View.VISIBLE
                            ? cap.getTextWidth() + dp(4) : defaultPadding;
                    endPadding = numHeight + dp(4);
                    if (speed.getVisibility() == View.VISIBLE) {
                        endPadding = Math.max(endPadding, speedScaledPx + dp(4));
                    }
                    bottomPadding = coordsHeight > 0 ? coordsHeight : defaultPadding;
                    topPadding = defaultPadding;
                }
            }
            notesText.setPadding(startPadding, topPadding, endPadding, bottomPadding);

            // Allows as many 14 sp lines as fit in the remaining height, at least 1 and at most 4.
            // For example, 90 px of space with a 40 px line gives 2 lines. Without a card height
            // it stays at 4.
            int notesMaxLines = 4;
            if (cardHeight > 0) {
                TextPaint paint = new TextPaint(notesText.getPaint());
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        14f, notesText.getResources().getDisplayMetrics()));
                int notesLineHeight = paint.getFontMetricsInt(null);
                int notesSpace = cardHeight - dp(2) - parentVerticalPadding()
                        - topPadding - bottomPadding;
                if (notesLineHeight > 0) {
                    notesMaxLines = Math.max(1,
                            Math.min(4, notesSpace / notesLineHeight));
                }
            }
            // Avoids calling setMaxLines when nothing changed, which would otherwise request a
            // relayout.
            if (notesText.getMaxLines() != notesMaxLines) {
                notesText.setMaxLines(notesMaxLines);
            }
        }
    }

    /**
     * Circle outline with a diagonal slash, used as speed badge for a limit carried over from a zone.
     */
    public static final class CircleSlashDrawable extends Drawable {

        /**
         * The fill, the ring and the slash use separate paints so their colours and stroke widths
         * stay independent.
         */
        private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint slashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float strokeWidth;

        public CircleSlashDrawable(int circleColor, int slashColor, int fillColor, int strokeWidth) {
            this.strokeWidth = strokeWidth;
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(strokeWidth);
            outlinePaint.setColor(circleColor);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            slashPaint.setStyle(Paint.Style.STROKE);
            slashPaint.setStrokeWidth(strokeWidth * 1.1f);
            slashPaint.setStrokeCap(Paint.Cap.ROUND);
            slashPaint.setColor(slashColor);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // Subtracts half the stroke so the whole ring fits inside the bounds.
            float radius = Math.min(b.width(), b.height()) / 2f - strokeWidth / 2f;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            canvas.drawCircle(cx, cy, radius, outlinePaint);
            // 0.7071 is cos 45°, so the slash ends on the circle's path, running from lower-left
            // to upper-right.
            float d = radius * 0.7071f;
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, slashPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            outlinePaint.setAlpha(alpha);
            fillPaint.setAlpha(alpha);
            slashPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            outlinePaint.setColorFilter(cf);
            slashPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Glyph drawn inside the type badge of checkpoint waypoints.
     */
    public static final class FuelIconDrawable extends Drawable {

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shapePath = new Path();

        public FuelIconDrawable() {
            fillPaint.setColor(0xFF111111);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float size = Math.min(bounds.width(), bounds.height());
            if (size <= 0f) return;

            // The shapes are drawn in a design space where 80 units equal the smaller side of the
            // bounds. The point (50, 48) is centred in the bounds, and everything is turned 20°
            // counter-clockwise about (50, 54).
            float scale = size / 80f;
            canvas.save();
            canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
            canvas.scale(scale, scale);
            canvas.translate(-50f, -48f);
            canvas.rotate(-20f, 50f, 54f);

            canvas.drawCircle(50f, 25f, 12f, fillPaint);
            canvas.drawRoundRect(44f, 33f, 56f, 57f, 2f, 2f, fillPaint);
            shapePath.reset();
            shapePath.moveTo(31f, 57f);
            shapePath.lineTo(69f, 57f);
            shapePath.lineTo(74f, 70f);
            shapePath.lineTo(26f, 70f);
            shapePath.close();
            canvas.drawPath(shapePath, fillPaint);
            canvas.drawRoundRect(24f, 72f, 76f, 79f, 2f, 2f, fillPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            fillPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Optional fill with a border along the top and right edges.
     */
    public static final class BorderDrawable extends Drawable {

        private final Paint paint = new Paint();
        private int fillColor = Color.TRANSPARENT;
        private int borderColor = Color.BLACK;
        private final int borderWidth;

        public BorderDrawable(int borderWidth) {
            // At least 1 px, so the border is never invisible.
            this.borderWidth = Math.max(1, borderWidth);
        }

        public void setColors(int fillColor, int borderColor) {
            // Invalidates only on a real colour change; bind calls this on every rebind.
            if (this.fillColor == fillColor && this.borderColor == borderColor) return;
            this.fillColor = fillColor;
            this.borderColor = borderColor;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // A fully transparent fill is skipped, leaving just the top and right border lines.
            if (Color.alpha(fillColor) != 0) {
                paint.setColor(fillColor);
                canvas.drawRect(b, paint);
            }
            paint.setColor(borderColor);
            canvas.drawRect(b.left, b.top, b.right, b.top + borderWidth, paint);
            canvas.drawRect(b.right - borderWidth, b.top, b.right, b.bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Downward arrow: a stem with a triangular head at the bottom. */
    public static final class PointerDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        public PointerDrawable() {
            paint.setColor(0xFF111111);
        }

        public void setColor(int color) {
            if (paint.getColor() != color) {
                paint.setColor(color);
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            float cx = b.exactCenterX();
            float w = b.width();
            // The head height is the smaller of 42% of the height and 85% of the width. For bounds
            // 12 px wide and 60 px tall, this gives min(25.2, 10.2) = 10.2 px, with a stem max(2,
            // 3.96) px wide.
            float h = Math.min(b.height() * 0.42f, w * 0.85f);
            float stemWidth = Math.max(2f, w * 0.33f);

            paint.setStyle(Paint.Style.FILL);
            // The stem ends 1 px inside the triangle so no gap shows between stem and head.
            canvas.drawRect(cx - stemWidth / 2f, b.top, cx + stemWidth / 2f,
                    b.bottom - h + 1f, paint);

            path.reset();
            path.moveTo(b.left, b.bottom - h);
            path.lineTo(b.right, b.bottom - h);
            path.lineTo(cx, b.bottom);
            path.close();
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Speed text in the unit chosen by the user (km/h when the units are not set up).
     */
    public static String formatSpeed(int speed) {
        // Treats the speed as km/h when UnitUtils has not been initialised yet.
        return formatSpeedValue(
                speed,
                !UnitUtils.isInitialized() || UnitUtils.getInstance().isSpeedMetric());
    }

    /**
     * Rows per screen despite the name: 4 in portrait and 3 in landscape. Forcing the portrait
     * layout also gives 3.
     */
    public static int columnCount(boolean forcePortraitLayout, boolean portraitOrientation) {
        if (forcePortraitLayout) return 3;
        return portraitOrientation ? 4 : 3;
    }

    /**
     * Values are stored in km/h; otherwise they are converted to mph and rounded. For example, 100
     * becomes round(62.14) = 62.
     */
    public static String formatSpeedValue(int speedKph, boolean speedUnitIsKph) {
        if (speedUnitIsKph) {
            return String.valueOf(speedKph);
        }
        return String.valueOf(Math.round(speedKph * 0.621371));
    }

    /**
     * Uses the waypoint's open distance in metres, with 50 m when it is zero, negative or the
     * waypoint is null. It formats the distance in kilometres through UnitUtils and inserts it
     * into the string resource.
     */
    public static String buildDistanceLabel(Context ctx, Waypoint node) {
        float meters = node == null ? 0 : node.getOpen();
        if (meters <= 0) meters = 50f;
        String units = UnitUtils.formatDistance(meters / 1000.0);
        return ctx.getString(ResourceIds2.masked_distance_label, units);
    }

    /**
     * Entry i is true when the leg to waypoint i + 1 is strictly between 0 and 0.3. The last entry
     * is always false, because no waypoint follows it.
     */
    public static boolean[] computeShortRangeFlags(List<Waypoint> waypoints) {
        int count = waypoints == null ? 0 : waypoints.size();
        boolean[] flags = new boolean[count];
        for (int i = 0; i + 1 < count; i++) {
            Waypoint next = waypoints.get(i + 1);
            float legDistance = next.getLegDistance();
            flags[i] = legDistance > 0f && legDistance < 0.3f;
        }
        return flags;
    }

    /**
     * A DZ waypoint's speed becomes the active limit. The limit is recorded only at the closing FZ
     * waypoint, for the carried-speed badge. For example, DZ at 50 followed by FZ with no speed
     * gives 50 at the FZ. If the FZ has its own speed, it gets 0, so that its own badge is shown
     * instead. Every other index stays 0.
     */
    public static int[] computeSectionLimits(List<Waypoint> waypoints) {
        int count = waypoints == null ? 0 : waypoints.size();
        int[] limits = new int[count];
        int activeLimit = 0;
        for (int i = 0; i < count; i++) {
            Waypoint node = waypoints.get(i);
            WaypointType type = node.getType();
            int speed = Math.max(0, node.getSpeed());
            if (type == WaypointType.DZ) {
                activeLimit = speed;
            } else if (type == WaypointType.FZ) {
                if (speed > 0) activeLimit = 0;
                limits[i] = activeLimit;
                activeLimit = 0;
            }
        }
        return limits;
    }

    /**
     * Rebinds every row, for changes that happen outside the adapter, such as new validation
     * results.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Out-of-range indexes are ignored silently. The offset is the distance in pixels of the row's
     * top below the list's top.
     */
    public void scrollToIndexWithOffset(int index, int offset) {
        if (index >= 0 && index < adapter.getItemCount()) {
            layoutManager.scrollToPositionWithOffset(index, offset);
        }
    }

    public void scrollToIndex(int index) {
        if (index >= 0 && index < adapter.getItemCount()) {
            layoutManager.scrollToPositionWithOffset(index, 0);
        }
    }

    public void setHighlightMode(boolean showOffsets, boolean showSecondary) {
        adapter.setHighlightFlags(showOffsets, showSecondary);
    }

    public void setBadgeSize(int mode) {
        adapter.setBadge(mode);
    }

    /**
     * Updates the adapter and, when the view already has a height, recomputes the row height right
     * away. Otherwise rowHeight stays 0, which disables scrollByRows and getContentScrollOffset
     * until onSizeChanged supplies a height.
     */
    public void setForcePortrait(boolean forcePortrait) {
        if (this.forcePortrait == forcePortrait) return;
        this.forcePortrait = forcePortrait;
        adapter.setForcePortrait2(forcePortrait);
        if (getHeight() > 0) {
            rowHeight = getHeight() / columnCount(this.forcePortrait, isPortrait());
            adapter.setCardHeight(rowHeight);
        } else {
            rowHeight = 0;
        }
    }

    /**
     * The list background shows between cards and below the last one.
     */
    public void setNightMode(boolean nightMode) {
        adapter.setNightMode2(nightMode);
        setBackgroundColor(nightMode ? 0xFF15171D : 0xFF2B2D33);
    }

    public void setRoadbook(Route rb) {
        adapter.setRoadbook2(rb);
    }

    /**
     * Takes effect on the next bind; call refresh to apply it to visible rows.
     */
    public void setValidationProvider(ValidationProvider provider) {
        adapter.validationProvider = provider;
    }

    /**
     * Recompute the row height when the view height changes.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            // For example, a height of 1200 in portrait gives 1200 / 4 = 300 px per row, which the
            // adapter applies to every card.
            rowHeight = h / columnCount(forcePortrait, isPortrait());
            adapter.setCardHeight(rowHeight);
        }
    }

    /**
     * Called when the cumulative distance of a card is tapped, with that waypoint's cumulative and
     * leg distances.
     */
    public void setOnAdjustTripListener(AdjustTripListener listener) {
        adapter.adjustListener = listener;
    }

    public void setCurrentIndex(int index) {
        setCurrentIndexInternal(index, true);
    }

    /**
     * Selects the row, and scrolls it to the top only when asked and when the index is in range; a
     * negative index just clears the selection.
     */
    public void setCurrentIndexInternal(int index, boolean scrollToPosition) {
        adapter.setSelectedIndex(index);
        if (scrollToPosition && index >= 0 && index < adapter.getItemCount()) {
            layoutManager.scrollToPositionWithOffset(index, 0);
        }
    }

    /**
     * Assumes every row is rowHeight tall. For example, with the first visible row at 5, rowHeight
     * 200 and that row's top at -50, the offset is 1000 + 50 = 1050. Returns 0 when the row height
     * is unknown or no row is laid out.
     */
    public int getContentScrollOffset() {
        if (rowHeight <= 0) {
            return 0;
        }
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible == android.widget.ListView.INVALID_POSITION) {
            return 0;
        }
        View firstView = layoutManager.findViewByPosition(firstVisible);
        if (firstView == null) {
            return 0;
        }
        return (firstVisible * rowHeight) - firstView.getTop();
    }

    /**
     * -1 when no row is laid out.
     */
    public int getFirstVisibleIndex() {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        return firstVisible == android.widget.ListView.INVALID_POSITION ? -1 : firstVisible;
    }

    /**
     * The top of the first visible row, which is 0 or negative while that row is partly scrolled
     * off.
     */
    public int getFirstVisibleOffset() {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible == android.widget.ListView.INVALID_POSITION) {
            return 0;
        }
        View firstView = layoutManager.findViewByPosition(firstVisible);
        if (firstView == null) {
            return 0;
        }
        return firstView.getTop();
    }

    /**
     * Counts the row that is mostly visible as the top one. For example, with a 200 px row whose
     * bottom is at 80, 160 < 200, so the next row is returned, unless it is the last row.
     */
    public int getTopRowIndex() {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible == android.widget.ListView.INVALID_POSITION) {
            return -1;
        }
        View firstView = layoutManager.findViewByPosition(firstVisible);
        if (firstView != null && firstView.getBottom() * 2 < firstView.getHeight()
                && firstVisible + 1 < adapter.getItemCount()) {
            return firstVisible + 1;
        }
        return firstVisible;
    }

    /**
     * Scroll by specific number of card rows (forward and reverse).
     *
     * @param rows positive forward, negative backward
     * @return true if scroll executed
     */
    public boolean scrollByRows(int rows) {
        int itemCount = adapter.getItemCount();
        if (rowHeight <= 0 || itemCount == 0) return false;

        // While a previous scroll is still settling (state 2), continue from its target
        int base;
        if (targetIndex != -1 && getScrollState() == 2) {
            base = targetIndex;
        } else {
            base = getTopRowIndex();
        }
        // Nothing is laid out, so there is no row to count from.
        if (base < 0) {
            return false;
        }

        // Clamp target within bounds
        int desired = Math.max(0, Math.min(itemCount - 1, base + rows));
        // Recorded before scrolling so a quick second call continues from here while the list is
        // settling.
        targetIndex = desired;

        // Scrolls by the pixel distance between the target row's top and the current offset. For
        // example, target 6 with rowHeight 200 and offset 1050 scrolls 150 px down.
        smoothScrollBy(0, desired * rowHeight - getContentScrollOffset());
        return true;
    }

    /**
     * Receives the tapped waypoint's cumulative and leg distances.
     */
    public interface AdjustTripListener {
        void onTripAdjusted(float distanceMeters, float parMeters);
    }
}

package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.MapPreferenceUtils;
import com.renvaren.dmdplayground.map.PoiManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.List;

/**
 * The POI slots' card on the map panel: one row per slot with a result (slot icon, the nearest
 * place's name and its distance); hidden while no slot has one, while the overlays are hidden
 * (setActive) and while the map does not fill its panel (setAvailable). MapOverlayManager places it
 * among the cards; its spot is kept per orientation and profile ("auto_poi_port_x"...).
 */
public class AutoPoiCard extends LinearLayout implements PoiManager.ResultListener {

    private Runnable onChange;
    private boolean active = true;
    private boolean available = true;
    private boolean refreshing;

    public AutoPoiCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = DisplayUtils.getScaledPx(6);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC1A1A2E);
        bg.setCornerRadius(pad);
        setBackground(bg);
        setVisibility(GONE);
    }

    @Override
    public void onResults(List<PoiManager.SlotGroup> slotGroups, List<PoiManager.PoiResult> rawResults,
                          PoiManager.SearchMode mode) {
        removeAllViews();
        int icon = DisplayUtils.getScaledPx(20);
        for (PoiManager.SlotGroup group : slotGroups) {
            if (group.first == null) continue;
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(getContext());
            image.setImageResource(PoiManager.getSlotIcon(group.slot));
            row.addView(image, new LayoutParams(icon, icon));
            TextView text = new TextView(getContext());
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setPadding(DisplayUtils.getScaledPx(6), 0, 0, 0);
            text.setText(group.first.name + "  " + UnitUtils.formatDistance(group.first.distance / 1000.0));
            row.addView(text);
            addView(row);
        }
        refreshing = false;
        resetCard();
        if (onChange != null) onChange.run();
    }

    public void setOnChangeListener(Runnable listener) {
        this.onChange = listener;
    }

    public static int getBaseSize() {
        return DisplayUtils.getScaledPx(56);
    }

    public void setActive(boolean active) {
        // switched on again: its rows come with the next results
        refreshing = active && !this.active;
        this.active = active;
        resetCard();
    }

    public void setAvailable(boolean available) {
        this.available = available;
        resetCard();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean canShowCard() {
        return active && available && getChildCount() > 0;
    }

    /** Shown or hidden as it may be, at its kept spot if it has one. */
    public void resetCard() {
        setVisibility(canShowCard() ? VISIBLE : GONE);
        PointF spot = getSavedPosition();
        if (spot != null) setSavedPosition(Math.round(spot.x), Math.round(spot.y));
    }

    // ---- its spot ----

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
    }

    private String key(String axis) {
        boolean portrait = getResources().getConfiguration().orientation == 1;
        return "auto_poi_" + (portrait ? "port" : "land") + "_" + axis;
    }

    public boolean hasSavedPosition() {
        return getSavedPosition() != null;
    }

    public PointF getSavedPosition() {
        float x = MapPreferenceUtils.getProfileFloat(getContext(), prefs(), key("x"), -1f);
        float y = MapPreferenceUtils.getProfileFloat(getContext(), prefs(), key("y"), -1f);
        return x >= 0 && y >= 0 ? new PointF(x, y) : null;
    }

    /** Shows the card at this spot (not kept: savePlacedPosition keeps it). */
    public void setSavedPosition(int x, int y) {
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = x;
        lp.topMargin = y;
        setLayoutParams(lp);
    }

    /** Keeps the spot it is shown at; false when it has one already. */
    public boolean savePlacedPosition() {
        if (hasSavedPosition() || !(getLayoutParams() instanceof FrameLayout.LayoutParams)
                || MapPreferenceUtils.isTransientState(getContext())) return false;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        prefs().edit().putFloat(MapPreferenceUtils.getProfileKey(getContext(), key("x")), lp.leftMargin)
                .putFloat(MapPreferenceUtils.getProfileKey(getContext(), key("y")), lp.topMargin).apply();
        return true;
    }

    /** Forgets its spot and width: back to the top left at its own width. */
    public void resetPosition() {
        prefs().edit().remove(MapPreferenceUtils.getProfileKey(getContext(), key("x")))
                .remove(MapPreferenceUtils.getProfileKey(getContext(), key("y"))).apply();
        setSlotWidth(0);
        setSavedPosition(0, 0);
    }

    /** Across the top of the portrait map at the slot's width; 0 gives it back its own width. */
    public void setSlotWidth(int width) {
        if (getLayoutParams() == null) return;
        getLayoutParams().width = width > 0 ? width : LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    /** The wide card (the slot's width) keeps to its own spot along the bottom. */
    public boolean isUseWideDesign() {
        return getLayoutParams() != null && getLayoutParams().width > 0;
    }

    public int[] computeAltPosition(int panelHeight, int height) {
        int margin = DisplayUtils.getScaledPx(8);
        return new int[]{margin, Math.max(margin, panelHeight - height - margin)};
    }

    /** At its own width, for the placement to find it a spot. */
    public void placeSpot() {
        setSlotWidth(0);
    }

    /** Its size on a panel of this size. */
    public int[] searchPoiSize(int panelWidth, int panelHeight) {
        measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.AT_MOST));
        return new int[]{Math.max(getMeasuredWidth(), getBaseSize()), Math.max(getMeasuredHeight(), getBaseSize())};
    }
}

package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * The progress card's frame on the map: where it sits (its saved spot per orientation, or the top
 * left below the strip it is anchored to, moved down in portrait by the shift the placement
 * gives it) and whether it shows (the progress overlay chosen and the map at full size).
 */
public class MapOverlayView extends FrameLayout {

    private View anchor;
    private boolean active;
    private boolean enabled;

    public MapOverlayView(Context context) {
        super(context);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
    }

    private String key(String suffix) {
        boolean portrait = getResources().getConfiguration().orientation == 1;
        return ProfileManager.getInstance(getContext())
                .scopedActiveKey("progress_card_" + (portrait ? "port" : "land") + suffix);
    }

    public boolean hasSavedPosition() {
        return prefs().contains(key("_x"));
    }

    public void resetPosition() {
        prefs().edit().remove(key("_x")).remove(key("_y")).remove(key("_shift")).apply();
        updateState();
    }

    public void savePortShift(int shift) {
        prefs().edit().putInt(key("_shift"), shift).apply();
        updateState();
    }

    /** Where the card sits on a panel of the given size, or null while it does not show. */
    public Rect getCardBounds(int panelWidth, int panelHeight) {
        if (!active || !enabled) return null;
        int w = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int h = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        if (w <= 0 || h <= 0) return null;
        int x, y;
        if (hasSavedPosition()) {
            x = Math.round(prefs().getFloat(key("_x"), 0f));
            y = Math.round(prefs().getFloat(key("_y"), 0f));
        } else {
            x = 0;
            y = (anchor != null ? anchor.getBottom() : 0) + prefs().getInt(key("_shift"), 0);
        }
        x = Math.max(0, Math.min(x, panelWidth - w));
        y = Math.max(0, Math.min(y, panelHeight - h));
        return new Rect(x, y, x + w, y + h);
    }

    public void setAnchorView(View view) {
        this.anchor = view;
        updateState();
    }

    public void setActive2(boolean active) {
        this.active = active;
        updateState();
    }

    public void setMapFullSizeFlag(boolean enabled) {
        this.enabled = enabled;
        updateState();
    }

    public void updateState() {
        setVisibility(active && enabled ? VISIBLE : GONE);
        View parent = getParent() instanceof View ? (View) getParent() : null;
        Rect bounds = parent != null ? getCardBounds(parent.getWidth(), parent.getHeight()) : null;
        if (bounds != null) {
            setX(bounds.left);
            setY(bounds.top);
        }
    }

    /** The placement settled: the card takes its spot again. */
    public void onLayoutSettledHook() {
        updateState();
    }
}

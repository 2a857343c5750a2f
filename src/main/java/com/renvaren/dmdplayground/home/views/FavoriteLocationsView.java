package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.hub.Place;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.MapAppLauncher;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The home list of favourite locations from the local Hub location store. A tap opens the place
 * as a geo link, which the program's own map takes. While refreshing, the list is read again
 * every {@link #REFRESH_MS}.
 */
public class FavoriteLocationsView extends LinearLayout implements Lifecycle {

    public static final long REFRESH_MS = 60_000;
    public static final int MAX_SHOWN = 6;

    public final HubLocationStore store;
    public final List<Place> favorites = new ArrayList<>();
    public boolean highlighted;
    public boolean refreshing;

    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            load();
            if (refreshing) postDelayed(this, REFRESH_MS);
        }
    };

    public FavoriteLocationsView(Context context) {
        super(context);
        store = new HubLocationStore(context);
        setOrientation(VERTICAL);
        build();
    }

    /** Reads the favourites off the main thread and shows them on it. */
    public final void load() {
        store.runInBackground(() -> {
            List<Place> found = new ArrayList<>();
            for (Place place : store.getAllLocations()) {
                if (place.isFavorite()) found.add(place);
                if (found.size() == MAX_SHOWN) break;
            }
            post(() -> {
                favorites.clear();
                favorites.addAll(found);
                build();
            });
        });
    }

    public final void build() {
        removeAllViews();
        int color = highlighted ? ThemeManager.getPrimaryColor() : ThemeManager.getOnSurfaceColor();
        if (favorites.isEmpty()) {
            TextView empty = row(getContext().getString(R.string.home_no_favorites), color);
            empty.setTextColor(ThemeManager.getSecondaryTextColor());
            return;
        }
        for (Place place : favorites) {
            TextView row = row(place.getTitle(), color);
            row.setOnClickListener(v -> MapAppLauncher.launchIntent(getContext(),
                    MapAppLauncher.createGeoIntent(place.getLatitude(), place.getLongitude(), place.getTitle())));
        }
    }

    public final TextView row(String text, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextColor(color);
        int pad = DisplayUtils.getScaledPx(6);
        view.setPadding(pad, pad, pad, pad);
        addView(view, new LayoutParams(-1, -2));
        return view;
    }

    /** Highlighted (landscape) draws the names in the accent colour. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        build();
    }

    public void startRefreshing() {
        refreshing = true;
        removeCallbacks(refreshTask);
        refreshTask.run();
    }

    public void stopRefreshing() {
        refreshing = false;
        removeCallbacks(refreshTask);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        build();
    }

    @Override
    public void reset() {
        load();
    }
}

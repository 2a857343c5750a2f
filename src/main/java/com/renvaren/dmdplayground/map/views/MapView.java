package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.navigate.Poi;
import com.renvaren.dmdplayground.hub.navigate.Spot;
import com.renvaren.dmdplayground.map.RouteGeometry;
import com.renvaren.dmdplayground.utils.CoordinatesParser;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mapsforge.core.model.Tag;

/**
 * The map's search panel: a box for a place name, an address or coordinates, and the rows the
 * offline search finds for it (POIs of the .poi files, addresses of the .geocode.db files). A row's
 * tap selects the place on the map and opens its card through the listener.
 */
public class MapView extends LinearLayout {

    /** What the search panel tells the screen; the members past the first five have defaults. */
    public interface MapSearchListener {
        void addToMyPlaces(double lat, double lon, String name, String category, String phone, String website,
                           String street, String openingHours, String cuisine);
        void setMyPlacesResults(List<SearchRow> rows);
        void selectPlace(double lat, double lon, String name);
        void startNavigationTo(double lat, double lon, String name, String category, String phone, String website,
                               String street, String openingHours, String cuisine);
        void openMoreCategories();
        default void onMapCleared() { }
        default void onClosed() { }
        default void clearSelection() { }
        default void startNavigation() { }
        default void stopNavigation() { }
        default RouteGeometry.RouteProfile currentRoute() { return null; }
        default HubApiService hubSource() { return null; }
        default boolean hasMyPlaces() { return false; }
        default boolean hasRouteBinding() { return false; }
        default boolean isHubPlaceSaved(com.renvaren.dmdplayground.hub.Place place) { return false; }
        default void navigateToSavedPlace(double lat, double lon, String name) { }
        default void openFavorites() { }
        default List loadMyPlacesList() { return Collections.emptyList(); }
        default boolean isAlongRouteAvailable() { return false; }
        default void previewPlace(double lat, double lon, String label) { }
        default boolean isNavigateRowSaved(Poi poi) { return false; }
        default boolean isOfflineSearchAllowed() { return true; }
        default void openDirectionsPicker() { }
        default boolean isHubRowSaved(Spot spot) { return false; }
    }

    /** One result row: a POI, an address or typed coordinates. */
    public static class SearchRow {
        public final double lat;
        public final double lon;
        public final String name;
        public final String category;
        public String phone, website, street, openingHours, cuisine;
        public String description, snippet, extra, hubText, hubTextBold;

        public SearchRow(double lat, double lon, String name, String category) {
            this.lat = lat;
            this.lon = lon;
            this.name = name;
            this.category = category;
        }

        static SearchRow of(SearchResult r) {
            SearchRow row = new SearchRow(r.latitude, r.longitude, r.name, r.subtitle);
            row.phone = r.phone;
            row.website = r.website;
            row.street = r.street;
            row.openingHours = r.openingHours;
            row.cuisine = r.cuisine;
            row.description = r.subtitle;
            return row;
        }
    }

    /** POIs are looked for this far from the rider, this many per file. */
    public static final int POI_RADIUS_M = 50000;
    public static final int POI_LIMIT = 20;

    public final OfflineMapSearch search;
    public final EditText input;
    public final LinearLayout rowsLayout;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public MapSearchListener listener;
    public List<SearchRow> rows = Collections.emptyList();
    public SearchRow selectedRow;
    /** Counts the typed queries: an answer to an older one is dropped. */
    public int generation;

    public MapView(Context context, OfflineMapSearch search) {
        super(context);
        this.search = search;
        setOrientation(VERTICAL);
        int pad = DisplayUtils.getScaledPx(8);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE1A1A2E);
        bg.setCornerRadius(pad);
        setBackground(bg);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(R.string.map_search_hint);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF9E9E9E);
        header.addView(input, new LayoutParams(0, -2, 1f));
        ImageButton close = new ImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackground(null);
        close.setContentDescription(context.getString(R.string.map_search_close));
        close.setOnClickListener(v -> resetAndClose());
        header.addView(close, new LayoutParams(-2, -2));
        addView(header, new LayoutParams(-1, -2));

        rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rowsLayout, new LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, 0, 1f));

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { search(s.toString()); }
        });
    }

    public void setListener(MapSearchListener listener) {
        this.listener = listener;
    }

    /** Looks the text up off the main thread; the rows of the newest text are shown. */
    public void search(String text) {
        final int asked = ++generation;
        final String query = text.trim();
        if (query.isEmpty()) {
            showRows(Collections.emptyList());
            return;
        }
        final boolean offline = listener == null || listener.isOfflineSearchAllowed();
        worker.execute(() -> {
            List<SearchRow> found = find(query, offline);
            mainHandler.post(() -> {
                if (asked == generation) showRows(found);
            });
        });
    }

    /** Coordinates stand for themselves; else the POIs named like the text, then the addresses it names. */
    public List<SearchRow> find(String query, boolean offline) {
        List<SearchRow> found = new ArrayList<>();
        double[] point = CoordinatesParser.tryParse(query);
        if (point != null) {
            found.add(new SearchRow(point[0], point[1], query, null));
            return found;
        }
        if (!offline) return found;
        List<SearchResult> results = new ArrayList<>();
        results.addAll(search.searchPois(null, Collections.singletonList(new Tag("*", query)), POI_RADIUS_M, POI_LIMIT));
        List files = search.geocodeFiles;
        AddressParser.ParsedAddress parsed = AddressParser.parseAddress(query);
        search.searchGeocode(parsed, search.findAddress(parsed, files), files, results, null);
        for (SearchResult r : results) found.add(SearchRow.of(r));
        return found;
    }

    public void showRows(List<SearchRow> found) {
        rows = found;
        rowsLayout.removeAllViews();
        if (found.isEmpty() && input.getText().toString().trim().length() > 0) {
            rowsLayout.addView(rowText(getContext().getString(R.string.map_search_no_results), 0xFF9E9E9E, 14));
        }
        for (SearchRow row : found) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            int pad = DisplayUtils.getScaledPx(6);
            item.setPadding(pad, pad, pad, pad);
            item.addView(rowText(row.name, 0xFFFFFFFF, 16));
            String sub = row.category != null ? row.category : "";
            if (search.hasLocation()) {
                float[] m = new float[1];
                android.location.Location.distanceBetween(search.latitude, search.longitude, row.lat, row.lon, m);
                sub = (sub.isEmpty() ? "" : sub + " · ") + UnitUtils.formatDistance(m[0] / 1000.0);
            }
            if (!sub.isEmpty()) item.addView(rowText(sub, 0xFFB0BEC5, 13));
            item.setOnClickListener(v -> open(row));
            rowsLayout.addView(item, new LayoutParams(-1, -2));
        }
        if (listener != null) listener.setMyPlacesResults(found);
    }

    public final TextView rowText(String text, int color, float sp) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    /** A row's tap: the place is selected on the map and its card opens. */
    public void open(SearchRow row) {
        selectedRow = row;
        if (listener == null) return;
        listener.selectPlace(row.lat, row.lon, row.name);
        listener.startNavigationTo(row.lat, row.lon, row.name, row.category, row.phone, row.website,
                row.street, row.openingHours, row.cuisine);
    }

    public boolean isSelectedRow(SearchRow row) {
        return row != null && row == selectedRow;
    }

    /** The text, the rows and the selection go; the screen closes the panel. */
    public void resetAndClose() {
        generation++;
        input.setText("");
        selectedRow = null;
        if (listener != null) {
            listener.onMapCleared();
            listener.onClosed();
        }
    }
}

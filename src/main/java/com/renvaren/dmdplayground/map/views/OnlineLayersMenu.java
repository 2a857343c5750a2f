package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.LayerSync;
import com.renvaren.dmdplayground.map.OnlineLayerManager;
import com.renvaren.dmdplayground.map.layers.Credentials;
import com.renvaren.dmdplayground.map.layers.LayerSpec;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeToggle;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The online layers menu: the base map, the overlay and weather layers' switches (with the OSM notes
 * and My Places), the user's own tile layers (custom rasters) and the tile cache (the downloaded
 * areas of each layer, each on/off or deleted, and the size of the automatic cache, cleared on demand). Every change is told to the listener, which applies it.
 */
public class OnlineLayersMenu {

    public interface Listener {
        String getCurrentMapId();
        void onRasterLayerSelected(OnlineLayerManager.OnlineLayerId layerId);
        void onTraceOpacityChanged(float opacity);
        void onRoadsOverRasterChanged(boolean enabled);
        void onWeatherLayerToggled(OnlineLayerManager.OnlineLayerId layerId, boolean enabled);
        void onWeatherAlphaChanged(float opacity);
        void onFireDangerToggled(boolean enabled);
        void onAirQualityToggled(boolean enabled);
        void onActiveFiresToggled(boolean enabled);
        void onCustomRasterToggled(String layerId, boolean enabled);
        void onCustomRasterOpacityChanged(String layerId, float opacity);
        void onAccountLayerAdded(LayerSpec spec, Credentials credentials);
        void onAccountLayerDeleted(String layerId);
        void onLayerImported(String imported, String selectedArea, String fileName);
        void onLayersRefreshed();
        void onDownloadedAreaToggled(String layerId, String areaName, boolean enabled);
        void onDownloadedAreaChanged(String layerId, TileCacheManager.DownloadedArea downloadedArea);
        void onDownloadedAreaDeleted(String layerId, String areaName);
        void onLayerCacheDeleted(String layerId);
        void onAutoCacheCleared();
        void onMapStyleChanged();
        void onDismissRequested();
        void onPanelReset();
        void onNotesLayerToggled(boolean enabled);
        void onMyPlacesToggled(boolean enabled);
        void onMapPrefToggled(boolean enabled);
        void onSyncEnabledChanged(boolean enabled);
        void onHillshadingToggled(boolean enabled);
        void onGpsTracesToggled(boolean enabled);
        void onHillshadingAlphaChanged(float opacity);
        void onGpsTracesAlphaChanged(float opacity);
        void onLayersReset();
        void onDetectLayer(String link, JSONObject auth, LayerSync.DetectCallback cb);
    }

    public final Context context;
    public final Listener listener;
    public final ScrollView root;
    public final RadioGroup baseMap;
    public final LinearLayout userLayers;
    public final LinearLayout downloadedAreas;
    public final TextView cacheSize;
    private final Handler main = new Handler(Looper.getMainLooper());

    public OnlineLayersMenu(Context context, OnlineLayerManager layers, Listener listener) {
        this.context = context;
        this.listener = listener;
        root = new ScrollView(context);
        // A page of its own over the map: the map's buttons don't show through its rows.
        root.setBackgroundColor(AppTheme.background());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(8);
        content.setPadding(pad, pad, pad, pad);
        root.addView(content);

        Button close = new Button(context);
        close.setText(R.string.map_layers_close);
        close.setOnClickListener(v -> listener.onDismissRequested());
        content.addView(close);

        content.addView(SettingsRowFactory.createTitleText(context, context.getString(R.string.map_layers_base)));
        baseMap = baseLayers(layers);
        content.addView(baseMap);
        content.addView(alphaRow(R.string.map_layers_base_opacity, layers.getRasterAlpha(), listener::onTraceOpacityChanged));
        content.addView(SettingsRowFactory.createTitleText(context, context.getString(R.string.map_layers_overlays)));
        content.addView(toggleRow(R.string.online_layers_hillshading, layers.isHillshadingEnabled(), listener::onHillshadingToggled));
        content.addView(alphaRow(R.string.map_layers_hillshading_opacity, layers.getHillshadingAlpha(), listener::onHillshadingAlphaChanged));
        content.addView(toggleRow(R.string.online_layers_gps_traces, layers.isGpsTracesEnabled(), listener::onGpsTracesToggled));
        content.addView(alphaRow(R.string.map_layers_gps_traces_opacity, layers.getGpsTracesAlpha(), listener::onGpsTracesAlphaChanged));
        content.addView(toggleRow(R.string.online_layers_fire_danger_toggle, layers.isFireDangerEnabled(), listener::onFireDangerToggled));
        content.addView(toggleRow(R.string.online_layers_active_fires_toggle, layers.isActiveFiresEnabled(), listener::onActiveFiresToggled));
        // The community ways switch as their active-layer badge toggles them (no listener callback names them).
        content.addView(toggleRow(R.string.online_layers_community_ways, layers.isCommunityWaysEnabled(), layers::setCommunityWaysEnabled));
        for (int i = 0; i < WEATHER.length; i++) {
            OnlineLayerManager.OnlineLayerId id = WEATHER[i];
            content.addView(toggleRow(WEATHER_NAMES[i], layers.isWeatherLayerEnabled(id), on -> listener.onWeatherLayerToggled(id, on)));
        }
        content.addView(alphaRow(R.string.map_layers_weather_opacity, layers.getWeatherAlpha(), listener::onWeatherAlphaChanged));
        ImproveMapController osm = ImproveMapController.getInstance(context);
        content.addView(toggleRow(R.string.map_layers_osm_notes, osm.isNotesLayerOn(), listener::onNotesLayerToggled));
        content.addView(toggleRow(R.string.map_layers_my_places, osm.isMyPlacesLayerOn(), listener::onMyPlacesToggled));

        content.addView(SettingsRowFactory.createTitleText(context, context.getString(R.string.map_layers_user)));
        userLayers = new LinearLayout(context);
        userLayers.setOrientation(LinearLayout.VERTICAL);
        content.addView(userLayers);
        for (OnlineLayerManager.CustomRasterEntry entry : layers.getCustomRasters()) {
            addOfflineMap(entry, layers.isCustomRasterEnabled(entry.id));
        }
        content.addView(accountLayerForm());

        content.addView(SettingsRowFactory.createTitleText(context, context.getString(R.string.map_layers_downloaded)));
        downloadedAreas = new LinearLayout(context);
        downloadedAreas.setOrientation(LinearLayout.VERTICAL);
        content.addView(downloadedAreas);
        cacheSize = new TextView(context);
        cacheSize.setTextColor(AppTheme.textSecondary());
        content.addView(cacheSize);
        Button clear = new Button(context);
        clear.setText(R.string.map_layers_clear_cache);
        clear.setOnClickListener(v -> listener.onAutoCacheCleared());
        content.addView(clear);
    }

    private static final OnlineLayerManager.OnlineLayerId[] BASE = {
            OnlineLayerManager.OnlineLayerId.ESRI_SATELLITE, OnlineLayerManager.OnlineLayerId.US_TOPO,
            OnlineLayerManager.OnlineLayerId.SWEDEN_LANTMATERIET, OnlineLayerManager.OnlineLayerId.AUSTRALIA_GEOSCIENCE,
            OnlineLayerManager.OnlineLayerId.NORWAY_KARTVERKET, OnlineLayerManager.OnlineLayerId.CZECH_ZM50,
            OnlineLayerManager.OnlineLayerId.FRANCE_IGN};
    private static final int[] BASE_NAMES = {R.string.online_layers_esri_satellite, R.string.online_layers_us_topo,
            R.string.online_layers_sweden, R.string.online_layers_australia, R.string.online_layers_norway,
            R.string.online_layers_czech, R.string.online_layers_france_ign};
    private static final OnlineLayerManager.OnlineLayerId[] WEATHER = {OnlineLayerManager.OnlineLayerId.WEATHER_PRECIPITATION,
            OnlineLayerManager.OnlineLayerId.WEATHER_WIND, OnlineLayerManager.OnlineLayerId.WEATHER_TEMPERATURE};
    private static final int[] WEATHER_NAMES = {R.string.online_layers_precipitation, R.string.online_layers_wind,
            R.string.online_layers_temperature};

    /** One base map at a time, or none; a choice the layers refuse (no licence) falls back to the one shown. */
    private RadioGroup baseLayers(OnlineLayerManager layers) {
        RadioGroup group = new RadioGroup(context);
        for (int i = -1; i < BASE.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i + 2);
            button.setText(i < 0 ? R.string.map_layers_no_base : BASE_NAMES[i]);
            button.setTextColor(AppTheme.textPrimary());
            group.addView(button);
        }
        group.check(baseButtonId(layers.getActiveRasterLayer()));
        group.setOnCheckedChangeListener((g, checked) -> {
            OnlineLayerManager.OnlineLayerId chosen = checked > 1 ? BASE[checked - 2] : null;
            listener.onRasterLayerSelected(chosen);
            if (layers.getActiveRasterLayer() != chosen) g.check(baseButtonId(layers.getActiveRasterLayer()));
        });
        return group;
    }

    private static int baseButtonId(OnlineLayerManager.OnlineLayerId id) {
        return id == null ? 1 : java.util.Arrays.asList(BASE).indexOf(id) + 2;
    }

    public View getView() {
        return root;
    }

    private View toggleRow(int title, boolean on, ThemeToggle.ToggleListener onChange) {
        ThemeToggle toggle = new ThemeToggle(context, on);
        toggle.setListener(onChange);
        View row = SettingsRowFactory.createActionRow(context, context.getString(title), null, null, toggle);
        row.setTag(title);
        return row;
    }

    /** A new tile layer of the rider's: its name, tile URL and, for a layer behind a login, user and password. */
    private View accountLayerForm() {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText name = field(form, R.string.map_layers_add_name);
        EditText url = field(form, R.string.map_layers_add_url);
        EditText user = field(form, R.string.map_layers_add_user);
        EditText password = field(form, R.string.map_layers_add_password);
        Button add = new Button(context);
        add.setText(R.string.map_layers_add);
        add.setOnClickListener(v -> {
            if (url.getText().toString().trim().isEmpty()) return;
            LayerSpec spec = new LayerSpec();
            spec.name = name.getText().toString().trim();
            spec.tiles.add(url.getText().toString().trim());
            boolean login = !user.getText().toString().isEmpty();
            spec.authMode = login ? "basic" : "none";
            listener.onAccountLayerAdded(spec, login
                    ? Credentials.ofUserPass(user.getText().toString(), password.getText().toString()) : null);
            for (EditText field : new EditText[]{name, url, user, password}) field.setText("");
        });
        form.addView(add);
        form.setTag(R.string.map_layers_add);
        return form;
    }

    private EditText field(LinearLayout form, int hint) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setTextColor(AppTheme.textPrimary());
        field.setHintTextColor(AppTheme.textSecondary());
        field.setSingleLine(true);
        form.addView(field);
        return field;
    }

    /** A layer's opacity, 0 to 100 %, under its title; the rider's moves reach the listener. */
    private View alphaRow(int title, float alpha, java.util.function.Consumer<Float> onChange) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(SettingsRowFactory.createHintText(context, context.getString(title), 0));
        SeekBar bar = new SeekBar(context);
        bar.setMax(100);
        bar.setProgress(Math.round(alpha * 100));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) onChange.accept(value / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        row.addView(bar);
        row.setTag(title);
        return row;
    }

    /** A user layer's row: its switch shows it over the map or hides it; its delete button removes it. */
    public void addOfflineMap(OnlineLayerManager.CustomRasterEntry entry, boolean enabled) {
        ThemeToggle toggle = new ThemeToggle(context, enabled);
        toggle.setListener(on -> listener.onCustomRasterToggled(entry.id, on));
        LinearLayout row = SettingsRowFactory.createActionRow(context, entry.name, entry.url, null, toggle);
        row.setTag(entry.id);
        Button delete = new Button(context);
        delete.setText(R.string.map_layers_delete_layer);
        delete.setOnClickListener(v -> listener.onAccountLayerDeleted(entry.id));
        row.addView(delete);
        userLayers.addView(row);
    }

    public void removeOfflineMap(String layerId) {
        View row = userLayers.findViewWithTag(layerId);
        if (row != null) userLayers.removeView(row);
    }

    /** Lists the downloaded areas of every layer, read off the main thread. */
    public void startOfflineUpdate(TileCacheManager cache) {
        cache.getAllDownloadedAreasAsync(this::showAreas);
    }

    private void showAreas(Map<String, List<TileCacheManager.DownloadedArea>> byLayer) {
        downloadedAreas.removeAllViews();
        if (byLayer.isEmpty()) {
            downloadedAreas.addView(SettingsRowFactory.createHintText(context, context.getString(R.string.map_layers_no_downloads), 0));
        }
        for (Map.Entry<String, List<TileCacheManager.DownloadedArea>> layer : byLayer.entrySet()) {
            String layerId = layer.getKey();
            for (TileCacheManager.DownloadedArea area : layer.getValue()) {
                ThemeToggle toggle = new ThemeToggle(context, area.enabled);
                toggle.setListener(on -> listener.onDownloadedAreaToggled(layerId, area.areaId, on));
                downloadedAreas.addView(SettingsRowFactory.createActionRow(context, area.name,
                        layerId + " \u00b7 " + Formatter.formatShortFileSize(context, area.sizeBytes), null, toggle));
                Button delete = new Button(context);
                delete.setText(R.string.map_layers_delete_area);
                delete.setOnClickListener(v -> listener.onDownloadedAreaDeleted(layerId, area.areaId));
                downloadedAreas.addView(delete);
            }
            Button deleteCache = new Button(context);
            deleteCache.setText(context.getString(R.string.map_layers_delete_layer_cache, layerId));
            deleteCache.setOnClickListener(v -> listener.onLayerCacheDeleted(layerId));
            downloadedAreas.addView(deleteCache);
        }
    }

    /** Shows the size of the automatic cache of all layers, summed off the main thread. */
    public void startSizeUpdate(TileCacheManager cache) {
        new Thread(() -> {
            long bytes = cache.getTotalCacheBytes();
            main.post(() -> cacheSize.setText(context.getString(R.string.map_layers_cache_size,
                    Formatter.formatShortFileSize(context, bytes))));
        }, "layers-cache-size").start();
    }
}

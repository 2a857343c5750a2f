package com.renvaren.dmdplayground.map.views;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.geopdf.GeoPdfLayers;
import com.renvaren.dmdplayground.map.geopdf.GeoPdfStore;
import com.renvaren.dmdplayground.views.DialogManager;

import java.io.File;
import java.util.Arrays;

/**
 * The GeoPDF overlay panel: imports a map PDF as a layer (the import zooms the map to it), then
 * offers the layer's opacity and a zoom-to button over the screen.
 */
public final class GeoPdfPanel {

    private GeoPdfPanel() { }

    /** {@code onClosed} runs when the panel closes, or at once when the PDF could not be added. */
    public static void show(Activity activity, GeoPdfLayers layers, File pdf, String displayName, Runnable onClosed) {
        layers.importAsync(pdf, displayName, false, new GeoPdfLayers.GeoPdfImportCallback() {
            @Override
            public void onImported(GeoPdfStore.CatalogEntry entry) {
                showLayer(activity, layers, entry, onClosed);
            }

            @Override
            public void onNotGeoreferenced() {
                failed(activity, R.string.geopdf_not_georeferenced, onClosed);
            }

            @Override
            public void onReadFailed() {
                failed(activity, R.string.geopdf_read_failed, onClosed);
            }
        });
    }

    private static void failed(Activity activity, int message, Runnable onClosed) {
        DMDApplication.showToast(activity.getString(message));
        if (onClosed != null) onClosed.run();
    }

    private static void showLayer(Activity activity, GeoPdfLayers layers, GeoPdfStore.CatalogEntry entry,
                                  Runnable onClosed) {
        View content = activity.findViewById(android.R.id.content);
        if (activity.isFinishing() || !(content instanceof FrameLayout)) {
            if (onClosed != null) onClosed.run();
            return;
        }
        SeekBar opacity = new SeekBar(activity);
        opacity.setMax(100);
        opacity.setProgress(Math.round(layers.getStore().getOpacity(entry.id) * 100));
        opacity.setContentDescription(activity.getString(R.string.geopdf_opacity));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) layers.setOpacity(entry.id, progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { }
        });
        TextView zoom = new TextView(activity);
        zoom.setText(R.string.geopdf_zoom_to);
        zoom.setPadding(24, 24, 24, 24);
        zoom.setOnClickListener(v -> layers.zoomToLayer(entry.id));
        new DialogManager(activity).showOverlayPanel((FrameLayout) content, entry.name, opacity,
                Arrays.asList(zoom), null, onClosed);
    }
}

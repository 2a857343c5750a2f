package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.offline.MapStorageMigrator;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.io.File;

/**
 * The settings menu's map data page: where the offline maps are kept (internal storage or the SD
 * card). Picking the other place moves the whole maps folder there (MapStorageMigrator) and, once
 * it is moved, makes it the maps root; a failed move leaves the maps and the choice where they were.
 */
public class MapDataPage {

    public final Context context;
    public final LinearLayout root;
    public final TextView location;
    public final TextView status;
    public final RadioGroup place;
    public final MapStorageMigrator migrator = new MapStorageMigrator();
    /** Run once the maps root changed: the map re-reads its files. */
    private final Runnable onMoved;
    private boolean reverting;

    public MapDataPage(Context context, Runnable onMoved, Runnable onBack) {
        this.context = context;
        this.onMoved = onMoved;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(12);
        root.setPadding(pad, pad, pad, pad);
        Button back = new Button(context);
        back.setText(R.string.point_info_back);
        back.setOnClickListener(v -> onBack.run());
        root.addView(back);
        location = new TextView(context);
        location.setTextColor(ThemeUtils.textSecondary());
        root.addView(location);
        place = new RadioGroup(context);
        RadioButton internal = new RadioButton(context);
        internal.setId(1);
        internal.setText(R.string.map_data_internal);
        internal.setTextColor(ThemeUtils.textPrimary());
        RadioButton sd = new RadioButton(context);
        sd.setId(2);
        sd.setText(R.string.map_data_sd);
        sd.setTextColor(ThemeUtils.textPrimary());
        sd.setEnabled(MapStorageLocator.hasSdCard(context));
        place.addView(internal);
        place.addView(sd);
        place.check(MapStorageLocator.isSdMode(context) ? 2 : 1);
        place.setOnCheckedChangeListener((g, checked) -> {
            if (!reverting) move(checked == 2 ? MapStorageLocator.MODE_SD : MapStorageLocator.MODE_INTERNAL);
        });
        root.addView(place);
        status = new TextView(context);
        status.setTextColor(ThemeUtils.textPrimary());
        root.addView(status);
        showLocation();
    }

    public View getView() {
        return root;
    }

    private void showLocation() {
        location.setText(context.getString(R.string.map_data_location, MapStorageLocator.getRoot(context).getAbsolutePath()));
    }

    private void move(String mode) {
        File from = MapStorageLocator.getRoot(context);
        File to = MapStorageLocator.MODE_SD.equals(mode)
                ? MapStorageLocator.getSdMapsDir(context) : MapStorageLocator.getInternalMapsDir(context);
        if (to == null) {
            reverting = true;
            place.check(MapStorageLocator.isSdMode(context) ? 2 : 1);
            reverting = false;
            return;
        }
        // An SD choice whose card is gone already reads the maps from here: only the choice changes.
        if (to.getAbsolutePath().equals(from.getAbsolutePath())) {
            moved(mode);
            return;
        }
        setPlaceEnabled(false);
        migrator.migrateAsync(from, to, new MapStorageMigrator.MigrationListener() {
            @Override public void onProgress(int percent, long copiedBytes, long totalBytes) {
                status.setText(context.getString(R.string.map_data_moving, percent));
            }

            @Override public void onFinished(boolean success, String error) {
                setPlaceEnabled(true);
                if (success) {
                    moved(mode);
                    return;
                }
                status.setText(error);
                reverting = true;
                place.check(MapStorageLocator.isSdMode(context) ? 2 : 1);
                reverting = false;
            }
        });
    }

    private void setPlaceEnabled(boolean enabled) {
        place.setEnabled(enabled);
        place.getChildAt(0).setEnabled(enabled);
        place.getChildAt(1).setEnabled(enabled && MapStorageLocator.hasSdCard(context));
    }

    private void moved(String mode) {
        MapStorageLocator.setStorageMode(context, mode);
        status.setText(R.string.map_data_moved);
        onMoved.run();
        showLocation();
    }
}

package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxFolderGroups;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPX library over the map: its actions (back, import, sort, delete, menu) and the files, those of one folder
 * under the folder's row (GpxFolderGroups' blocks). A file's box shows or hides it, a folder's box all its files;
 * a file's name opens it; a row's up button moves the file, or the folder's files, one place up. Told to the listener.
 */
public class GpxFolderView extends LinearLayout {

    public interface GpxFolderListener {
        void onBack();
        void onTrackToggled(GpxFile file, boolean visible);
        void onSortClick();
        void onImportClick();
        void onItemsMoved(List order);
        void onDeleteClick();
        void onTrackClick(GpxFile file);
        void onTracksChecked(List files, boolean visible);
        void onMenuClick();
    }

    private final GpxFolderListener listener;
    private final LinearLayout rows;
    private List<GpxFile> items = new ArrayList<>();
    private List<GpxFolderGroups.Block<GpxFile>> blocks = new ArrayList<>();

    public GpxFolderView(Context context, GpxFolderListener listener) {
        super(context);
        this.listener = listener;
        ColorPickerPanel.dress(this);
        LinearLayout actions = ColorPickerPanel.actionRow(this);
        ColorPickerPanel.add(actions, R.string.route_toolbar_back, listener::onBack);
        ColorPickerPanel.add(actions, R.string.gpx_folder_import, listener::onImportClick);
        ColorPickerPanel.add(actions, R.string.gpx_folder_sort, listener::onSortClick);
        ColorPickerPanel.add(actions, R.string.route_toolbar_delete, listener::onDeleteClick);
        ColorPickerPanel.add(actions, R.string.gpx_folder_menu, listener::onMenuClick);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        addView(scroll, new LayoutParams(-1, -1));
    }

    /** The library's files, in its order. */
    public void setItems(List<GpxFile> files) {
        items = new ArrayList<>(files);
        rebuild();
    }

    /** The files again in the order of {@code ids} (the library's after a move). */
    public void setItemOrder(List<String> ids) {
        List<GpxFile> ordered = new ArrayList<>();
        for (String id : ids) for (GpxFile f : items) if (id.equals(f.getId())) ordered.add(f);
        setItems(ordered);
    }

    /** The boxes follow the files' shown state. */
    public void updateProgress() {
        rebuild();
    }

    private void rebuild() {
        rows.removeAllViews();
        blocks = GpxFolderGroups.build(items, GpxFile::getFolderId);
        for (int b = 0; b < blocks.size(); b++) {
            GpxFolderGroups.Block<GpxFile> block = blocks.get(b);
            final int at = b;
            if (!block.isGroup()) {
                addRow(block.items.get(0), 0, () -> GpxFolderGroups.moveBlock(blocks, at, at - 1));
                continue;
            }
            boolean allShown = true;
            for (GpxFile f : block.items) allShown &= f.isVisible();
            CheckBox folder = addRow(null, 0, () -> GpxFolderGroups.moveBlock(blocks, at, at - 1));
            folder.setText(getContext().getString(R.string.gpx_folder_title, block.folderKey));
            folder.setChecked(allShown);
            folder.setOnClickListener(v -> listener.onTracksChecked(new ArrayList<>(block.items), folder.isChecked()));
            for (int i = 0; i < block.items.size(); i++) {
                final int in = i;
                addRow(block.items.get(i), 1, () -> GpxFolderGroups.moveWithin(block, in, in - 1));
            }
        }
    }

    /** One row: the box, the file's name ({@code file} null: a folder's row), the up button. */
    private CheckBox addRow(GpxFile file, int depth, Runnable moveUp) {
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(depth * DisplayUtils.getScaledPx(24), 0, 0, 0);
        CheckBox box = new CheckBox(getContext());
        box.setTextColor(0xFFFFFFFF);
        row.addView(box);
        if (file != null) {
            box.setChecked(file.isVisible());
            box.setOnClickListener(v -> listener.onTrackToggled(file, box.isChecked()));
            TextView name = new TextView(getContext());
            name.setText(file.getName());
            name.setTextColor(0xFFFFFFFF);
            name.setOnClickListener(v -> listener.onTrackClick(file));
            row.addView(name, new LayoutParams(0, -2, 1f));
        } else {
            box.setLayoutParams(new LayoutParams(0, -2, 1f));
        }
        Button up = new Button(getContext());
        up.setText(R.string.gpx_folder_up);
        up.setOnClickListener(v -> {
            moveUp.run();
            listener.onItemsMoved(GpxFolderGroups.flatten(blocks));
        });
        row.addView(up);
        rows.addView(row);
        return box;
    }
}

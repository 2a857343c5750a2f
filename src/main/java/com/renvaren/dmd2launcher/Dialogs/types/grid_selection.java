package com.renvaren.dmd2launcher.Dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of items to pick. Tapping toggles an item (in boolean mode only one stays picked); with
 * allowSelectMain a long press marks the main item. The two buttons answer their label with the
 * picked items.
 */
public class grid_selection {

    public static class GridItem {
        private final String id;
        private final String label;
        private final Drawable icon;
        private boolean main;

        public GridItem(String id, String label, Drawable icon) {
            this.id = id;
            this.label = label;
            this.icon = icon;
        }

        public String getId() {
            return id;
        }

        public boolean isMain() {
            return main;
        }
    }

    public interface GridSelectionOutput {
        default void pressedButton(String button, List<GridItem> selectedItems) {
        }

        default void pressedButton(String button, List<GridItem> selectedItems, GridItem mainItem) {
            pressedButton(button, selectedItems);
        }
    }

    public static dialogInput create(LayoutInflater inflater, GridSelectionOutput output, ConstraintLayout view, String button1, String button2,
                                     List<GridItem> items, Set<String> preselectedIds, String preselectedMainId,
                                     boolean allowSelectMain, boolean isBooleanMode, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, null, null, null, darkBackground);
        List<GridItem> selected = new ArrayList<>();
        Map<GridItem, TextView> rows = new HashMap<>();
        GridItem[] main = new GridItem[1];
        for (GridItem item : items) {
            TextView row = d.addRow(item.label, v -> {
                if (selected.contains(item)) {
                    selected.remove(item);
                } else {
                    if (isBooleanMode) selected.clear();
                    selected.add(item);
                }
                for (Map.Entry<GridItem, TextView> e : rows.entrySet()) DialogBase.mark(e.getValue(), selected.contains(e.getKey()));
            });
            if (item.icon != null) row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            rows.put(item, row);
            if (allowSelectMain) {
                row.setOnLongClickListener(v -> {
                    if (main[0] != null) main[0].main = false;
                    item.main = true;
                    main[0] = item;
                    if (!selected.contains(item)) {
                        if (isBooleanMode) selected.clear();
                        selected.add(item);
                    }
                    for (Map.Entry<GridItem, TextView> e : rows.entrySet()) DialogBase.mark(e.getValue(), selected.contains(e.getKey()));
                    return true;
                });
            }
            if (preselectedIds != null && preselectedIds.contains(item.id)) {
                selected.add(item);
                DialogBase.mark(row, true);
            }
            if (allowSelectMain && item.id.equals(preselectedMainId)) {
                item.main = true;
                main[0] = item;
            }
        }
        d.button(1, button1, () -> output.pressedButton(button1, new ArrayList<>(selected), main[0]));
        d.button(2, button2, () -> output.pressedButton(button2, new ArrayList<>(selected), main[0]));
        return d;
    }
}

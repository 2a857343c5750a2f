package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.views.DialogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders for planner menus: entries are created with {@link #item} or
 * {@link #dangerItem} and shown as a choice list with {@link #showMenu}.
 */
public abstract class PlannerMenus {

    /**
     * One resolved menu entry. {@code destructive} flags the item for a red row in the
     * menu — {@link #showMenu} maps it onto a choice tint.
     */
    public static final class MenuItem {
        public final CharSequence label;
        public final boolean destructive;
        public final Runnable action;

        public MenuItem(CharSequence label, boolean destructive, Runnable action) {
            this.label = label;
            this.destructive = destructive;
            this.action = action;
        }
    }

    /** Plain (non-destructive) menu entry. */
    public static MenuItem item(CharSequence label, Runnable action) {
        return new MenuItem(label, false, action);
    }

    /** Destructive menu entry (rendered red). */
    public static MenuItem dangerItem(CharSequence label, Runnable action) {
        return new MenuItem(label, true, action);
    }

    /**
     * Renders {@code items} as a menu titled {@code title} over {@code host}. Picking an
     * entry runs its action. Does nothing when {@code items} is empty or {@code host}
     * is null.
     */
    public static void showMenu(Context context, FrameLayout host, CharSequence title, List<MenuItem> items) {
        if (host == null || items.isEmpty()) return;
        List<String> labels = new ArrayList<>(items.size());
        List<Integer> colors = new ArrayList<>(items.size());
        for (MenuItem it : items) {
            labels.add(it.label.toString());
            // Opaque red for destructive entries, opaque blue otherwise, in ARGB.
            colors.add(it.destructive ? 0xFFE53935 : 0xFF00B4FF);
        }
        // A null title becomes an empty string. The position is bounds-checked, so any
        // out-of-range position runs no action.
        new DialogManager(context).showChoices(host, title == null ? "" : title.toString(),
                labels, colors, -1,
                position -> { if (position >= 0 && position < items.size()) items.get(position).action.run(); });
    }


}

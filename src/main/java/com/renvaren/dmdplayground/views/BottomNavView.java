package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.FontLoader;

import java.util.function.Consumer;

/**
 * The bottom navigation: one button per tab. Selecting a tab marks its button and hands the tab
 * to the listener, which shows its screen.
 */
public class BottomNavView extends LinearLayout {

    public enum Tab { HOME, MAP, ROADBOOK, DEVICES }

    public final Consumer<Tab> listener;
    public final TextView[] buttons = new TextView[Tab.values().length];
    public Tab selected;

    public BottomNavView(Context context, Consumer<Tab> listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);
        setBackgroundColor(AppTheme.bar());
        int[] labels = {R.string.tab_home, R.string.tab_map, R.string.tab_roadbook, R.string.tab_devices};
        for (Tab tab : Tab.values()) {
            TextView button = new TextView(context);
            button.setText(labels[tab.ordinal()]);
            button.setGravity(Gravity.CENTER);
            button.setTypeface(FontLoader.getBoldTypeface(context));
            button.setMinHeight(StandardButton.minHeightPx());
            button.setOnClickListener(v -> selectTab(tab));
            buttons[tab.ordinal()] = button;
            // Each tab keeps its word's width on one line; what is left is shared out evenly.
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        mark(null);
    }

    /** Selects the tab as if its button was tapped. */
    public void selectTab(Tab tab) {
        mark(tab);
        if (listener != null) listener.accept(tab);
    }

    public final void mark(Tab tab) {
        selected = tab;
        for (Tab t : Tab.values()) {
            TextView button = buttons[t.ordinal()];
            boolean on = t == tab;
            button.setSelected(on);
            button.setTextColor(on ? AppTheme.accentText() : AppTheme.textSecondary());
            button.setBackgroundColor(on ? AppTheme.selectedSurface() : 0);
        }
    }
}

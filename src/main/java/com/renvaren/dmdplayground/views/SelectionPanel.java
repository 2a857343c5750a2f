package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.KeyHandler;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker panel drawn from a {@link PanelState}: a title block, a row of group segments, a list
 * of heading and item rows, and a progress line. Taps and remote keys go to the
 * {@link PanelListener}; the owner answers with a new state.
 */
public class SelectionPanel {

    /** What the panel's taps and keys ask of its owner. */
    public interface PanelListener {
        void onClose();
        /** Remote up: the selection moves back. */
        void onStart();
        /** Remote enter: the selection is confirmed. */
        void onStop();
        /** Remote left. */
        void onPause();
        /** Remote down: the selection moves on. */
        void onResume();
        /** The panel was put on screen. */
        void onShow();
        /** Remote right. */
        void onBackPressed();
        /** The action under the count (a countdown's cancel). */
        void onActionPressed();
        void onSegmentSelected(int index);
        void onRowSelected(int index);
    }

    /** How a row or segment marks itself: a named label icon, a glyph, or n of m bars. */
    public static final class IconSpec {
        public final String label;
        public final String variant;
        public final String glyph;
        public final int bars;
        public final int barCount;
        public final int color;

        private IconSpec(String label, String variant, String glyph, int bars, int barCount, int color) {
            this.label = label;
            this.variant = variant;
            this.glyph = glyph;
            this.bars = bars;
            this.barCount = barCount;
            this.color = color;
        }

        public static IconSpec ofLabel(String label, String variant, int color) {
            return new IconSpec(label, variant, null, 0, 0, color);
        }

        public static IconSpec ofGlyph(String glyph, int color) {
            return new IconSpec(null, null, glyph, 0, 0, color);
        }

        public static IconSpec ofBars(int bars, int barCount, int color) {
            return new IconSpec(null, null, null, bars, barCount, color);
        }
    }

    /** One list row: a heading (not pickable) or an item. */
    public static final class RowItem {
        public final boolean heading;
        public final String title;
        public final int color;
        public final IconSpec icon;
        public final String detail;
        public final String tag;
        public final boolean checked;

        private RowItem(boolean heading, String title, int color, IconSpec icon, String detail, String tag, boolean checked) {
            this.heading = heading;
            this.title = title;
            this.color = color;
            this.icon = icon;
            this.detail = detail;
            this.tag = tag;
            this.checked = checked;
        }

        public static RowItem ofRow(String title, int color, IconSpec icon, String detail, String tag, boolean checked) {
            return new RowItem(false, title, color, icon, detail, tag, checked);
        }

        public static RowItem ofHeading(String title, int color, String tag, boolean checked) {
            return new RowItem(true, title, color, null, null, tag, checked);
        }
    }

    /** One segment of the group row. */
    public static final class OptionItem {
        public final IconSpec icon;
        public final int color;
        public final String label;
        public final boolean selected;
        public final boolean disabled;

        public OptionItem(IconSpec icon, int color, String label, boolean selected, boolean disabled) {
            this.icon = icon;
            this.color = color;
            this.label = label;
            this.selected = selected;
            this.disabled = disabled;
        }
    }

    /** Everything the panel shows; unset fields are left out. */
    public static final class PanelState {
        public String title;
        public int titleColor = Color.WHITE;
        public String subtitle;
        public String detail;
        public IconSpec icon;
        public String heading;
        public String note;
        /** A countdown's remaining ticks; 0: none. */
        public int count;
        public List<OptionItem> options;
        public final List<RowItem> rows = new ArrayList<>();
        public int selectedIndex = -1;
        public String progressLabel;
        /** Fraction left of the progress line; NaN: none. */
        public float progress = Float.NaN;
        public int progressColor;
    }

    public final Context context;
    public final PanelListener listener;
    public final KeyHandler keys;
    public final LinearLayout root;
    public final TextView titleView;
    public final TextView detailView;
    public final LinearLayout segments;
    public final ScrollView scroll;
    public final LinearLayout list;
    public PanelState state = new PanelState();
    /** The countdown's button (its tap is the action); null while no count shows. */
    public TextView countView;

    public SelectionPanel(Context context, PanelListener listener, KeyHandler keys) {
        this.context = context;
        this.listener = listener;
        this.keys = keys;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(10);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(DialogManager.createPanelBackground());
        root.setClickable(true);
        root.setFocusable(true);
        root.setOnKeyListener((v, code, event) -> onKey(event));
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { listener.onShow(); }
            @Override public void onViewDetachedFromWindow(View v) { }
        });
        LinearLayout top = new LinearLayout(context);
        titleView = text(null, 20, Color.WHITE);
        top.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(ThemeUtils.createTextButton(context, "\u2715", v -> listener.onClose()));
        // The close button stays clear of the map's full-screen button, which floats over the top right corner.
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-1, -2);
        topParams.setMarginEnd(DisplayUtils.getScaledPx(48));
        root.addView(top, topParams);
        detailView = text(null, 14, ThemeUtils.getTextSecondaryColor());
        segments = new LinearLayout(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(context);
        scroll.addView(list);
    }

    public View getRootView() {
        return root;
    }

    /** Remote keys: the owner's handler first, then up/down/left/right/enter as the listener's moves. */
    public final boolean onKey(KeyEvent event) {
        if (keys != null && keys.onKeyEvent(event)) return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: listener.onStart(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: listener.onResume(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: listener.onPause(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: listener.onBackPressed(); return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: listener.onStop(); return true;
            default: return false;
        }
    }

    /** Redraws the panel from the state. */
    public void setState(PanelState state) {
        this.state = state;
        titleView.setText(state.title);
        titleView.setTextColor(state.titleColor);
        while (root.getChildCount() > 1) root.removeViewAt(1);
        String[] lines = new String[]{state.subtitle, state.detail};
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null) root.addView(i == 1 ? detailView : text(line, 14, ThemeUtils.getTextSecondaryColor()));
        }
        detailView.setText(state.detail);
        if (state.heading != null) root.addView(text(state.heading, 18, Color.WHITE));
        if (state.note != null) root.addView(text(state.note, 14, ThemeUtils.getTextSecondaryColor()));
        countView = state.count > 0
                ? ThemeUtils.createTextButton(context, String.valueOf(state.count), v -> listener.onActionPressed()) : null;
        if (countView != null) root.addView(countView);
        segments.removeAllViews();
        if (state.options != null && !state.options.isEmpty()) {
            for (int i = 0; i < state.options.size(); i++) {
                OptionItem o = state.options.get(i);
                final int index = i;
                TextView segment = ThemeUtils.createTextButton(context, o.label, v -> listener.onSegmentSelected(index));
                segment.setTextColor(o.color);
                segment.setEnabled(!o.disabled);
                segment.setSelected(o.selected);
                segments.addView(segment, new LinearLayout.LayoutParams(-2, -2, 1f));   // each keeps its word
            }
            root.addView(segments);
        }
        list.removeAllViews();
        for (int i = 0; i < state.rows.size(); i++) {
            list.addView(row(i, state.rows.get(i), i == state.selectedIndex));
        }
        if (!state.rows.isEmpty()) root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        if (state.progressLabel != null) root.addView(text(state.progressLabel, 13, state.progressColor));
    }

    private View row(int index, RowItem item, boolean selected) {
        String line = item.tag != null ? item.title + "  " + item.tag : item.title;
        if (item.detail != null) line += "\n" + item.detail;
        TextView row = text(line, item.heading ? 13 : 16, item.color);
        int pad = DisplayUtils.getScaledPx(8);
        row.setPadding(pad, pad, pad, pad);
        if (selected) row.setBackground(ThemeUtils.createRoundedBackground(8));
        if (!item.heading) row.setOnClickListener(v -> listener.onRowSelected(index));
        return row;
    }

    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(DisplayUtils.applyScale(sp));
        t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return t;
    }

    /** Scrolls the list so the selected row shows. */
    public void scrollToSelection() {
        // After layout; by then a new state may hold fewer rows.
        scroll.post(() -> {
            int i = state.selectedIndex;
            if (i >= 0 && i < list.getChildCount()) scroll.scrollTo(0, list.getChildAt(i).getTop());
        });
    }

    /** Room left under the panel (the map's controls). */
    public void setBottomInset(int px) {
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), px);
    }

    public void setDetailText(String text) {
        state.detail = text;
        detailView.setText(text);
    }
}

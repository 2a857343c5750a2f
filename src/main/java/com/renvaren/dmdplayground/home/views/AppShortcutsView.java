package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.MapAppLauncher;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * The home row of app shortcut slots. Each slot holds the package stored in the home settings
 * under the active profile's key "home_shortcut_&lt;index&gt;"; a tap launches that app, a tap on an
 * empty slot or a long press is handed to the listener, and the last button lists all apps.
 */
public class AppShortcutsView implements Lifecycle {

    public interface ShortcutListener {
        void onViewAllClick();

        void onSlotClick(int index);

        void onSlotLongClick(int index);

        void onEmptySlotClick(int index);
    }

    public static final int SLOT_COUNT = 4;
    public static final int EXPANDED_SLOT_COUNT = 8;

    public final Context context;
    public final LinearLayout root;
    public ShortcutListener listener;
    public boolean compact;
    public boolean expanded;
    public boolean hidden;

    public AppShortcutsView(Context context) {
        this.context = context;
        this.root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        build();
    }

    public static String slotKey(Context context, int index) {
        return ProfileManager.getInstance(context).scopedActiveKey("home_shortcut_" + index);
    }

    /** The package of the slot, or null when it is empty or the app is no longer installed. */
    public String packageAt(int index) {
        SharedPreferences prefs = HomeRowStore.prefs(context);
        String pkg = prefs.getString(slotKey(context, index), null);
        if (pkg == null || pkg.isEmpty()) return null;
        return context.getPackageManager().getLaunchIntentForPackage(pkg) == null ? null : pkg;
    }

    public final void build() {
        root.removeAllViews();
        int count = expanded ? EXPANDED_SLOT_COUNT : SLOT_COUNT;
        for (int i = 0; i < count; i++) {
            root.addView(createSlot(i), new LinearLayout.LayoutParams(0, -1, 1f));
        }
        if (!hidden) {
            TextView all = label(context.getString(R.string.home_all_apps));
            all.setOnClickListener(v -> {
                if (listener != null) listener.onViewAllClick();
            });
            root.addView(all, new LinearLayout.LayoutParams(0, -1, 1f));
        }
    }

    public final View createSlot(final int index) {
        LinearLayout slot = new LinearLayout(context);
        slot.setOrientation(LinearLayout.VERTICAL);
        slot.setGravity(Gravity.CENTER);
        final String pkg = packageAt(index);
        PackageManager pm = context.getPackageManager();
        if (pkg == null) {
            slot.addView(label("+"));
            slot.setOnClickListener(v -> {
                if (listener != null) listener.onEmptySlotClick(index);
            });
        } else {
            Drawable icon = null;
            try {
                icon = pm.getApplicationIcon(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
                // shown without an icon
            }
            if (icon != null) {
                ImageView image = new ImageView(context);
                image.setImageDrawable(icon);
                int size = DisplayUtils.getScaledPx(compact ? 32 : 48);
                slot.addView(image, new LinearLayout.LayoutParams(size, size));
            }
            if (!compact) {
                slot.addView(label(MapAppLauncher.loadAppLabel(pm, pkg, null)));
            }
            slot.setOnClickListener(v -> {
                Intent launch = pm.getLaunchIntentForPackage(pkg);
                if (launch != null) MapAppLauncher.launchIntent(context, launch);
                if (listener != null) listener.onSlotClick(index);
            });
        }
        slot.setOnLongClickListener(v -> {
            if (listener == null) return false;
            listener.onSlotLongClick(index);
            return true;
        });
        return slot;
    }

    public final TextView label(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setTextColor(ThemeManager.getOnSurfaceColor());
        return view;
    }

    public void setListener(ShortcutListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return root;
    }

    /** Compact slots show the icon alone, smaller. */
    public void setCompact(boolean compact) {
        if (this.compact == compact) return;
        this.compact = compact;
        build();
    }

    /** Expanded shows the second row of slots in the same row. */
    public void setExpanded(boolean expanded) {
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        build();
    }

    /** Hidden drops the all-apps button. */
    public void setHidden(boolean hidden) {
        if (this.hidden == hidden) return;
        this.hidden = hidden;
        build();
    }

    public void onConfigurationChanged(Configuration configuration) {
        build();
    }

    /** Slots are read again, so a profile switch or an uninstalled app shows. */
    @Override
    public void reset() {
        build();
    }
}

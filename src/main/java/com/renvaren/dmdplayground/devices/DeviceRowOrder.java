package com.renvaren.dmdplayground.devices;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Persists the device-row order as a list of device kinds, per layout and active profile.
 */
public final class DeviceRowOrder {

    public final Context appContext;
    public final SharedPreferences prefs;
    public final Layout2 layout;

    public enum Layout2 {
        ONE_COLUMN("order"),
        TWO_COLUMNS("order_two_col");

        public final String suffix;
        Layout2(String s) { suffix = s; }
        public static Layout2[] allLayouts() {
            return new Layout2[]{ONE_COLUMN, TWO_COLUMNS};
        }
    }

    public enum DeviceKind {
        OBD("obd", ResourceIds2.labelObd),
        CAN_CABLE("can", ResourceIds2.labelCanCable),
        FUEL("fuel", ResourceIds2.labelFuel),
        MAINTENANCE("maintenance", ResourceIds2.labelMaintenance),
        POWER_BOX("powerbox", ResourceIds2.labelPowerBox),
        BMW("bmw", ResourceIds2.labelBmw),
        CAMERAS("cameras", ResourceIds2.labelCameras),
        TPMS("tpms", ResourceIds2.labelTpms),
        OTHER("other", ResourceIds2.labelOther),
        // Column break lives in the same list as the devices and marks where the
        // second column starts.
        COLUMN_BREAK("col2", ResourceIds2.labelColumnBreak);

        /**
         * Keys are what gets stored; a changed key loses that kind's saved position, and
         * insertMissingKinds puts the kind back by enum order.
         */
        public final String key;
        public final int labelRes;

        DeviceKind(String key, int labelRes) {
            this.key = key;
            this.labelRes = labelRes;
        }

        public static DeviceKind fromKey(String key) {
            for (DeviceKind k : values()) {
                if (k.key.equals(key)) return k;
            }
            // Returns null for unknown keys; loadOrder drops them.
            return null;
        }

        public static DeviceKind[] allKinds() {
            return new DeviceKind[]{OBD, CAN_CABLE, FUEL, MAINTENANCE, POWER_BOX, BMW, CAMERAS, TPMS, OTHER, COLUMN_BREAK};
        }
    }

    /** Whether the two-column layout is chosen for the active profile; on by default. */
    public static boolean isTwoColumns(Context ctx) {
        // Same file as the row orders, under its own profile-scoped key.
        return ctx.getSharedPreferences("device_row_order", Context.MODE_PRIVATE)
                .getBoolean(profileKey(ctx, "two_columns"), true);
    }

    public static void setTwoColumns(Context ctx, boolean on) {
        ctx.getSharedPreferences("device_row_order", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(profileKey(ctx, "two_columns"), on)
                .apply();
    }

    /** Scopes a preference key to the active profile. */
    public static String profileKey(Context ctx, String key) {
        return ProfileManager.getInstance(ctx).scopedActiveKey(key);
    }

    public DeviceRowOrder(Context ctx) {
        this(ctx, Layout2.ONE_COLUMN);
    }

    public DeviceRowOrder(Context ctx, Layout2 layout) {
        appContext = ctx.getApplicationContext();
        prefs = appContext.getSharedPreferences("device_row_order", Context.MODE_PRIVATE);
        this.layout = layout;
    }

    public String prefName() {
        return profileKey(appContext, layout.suffix);
    }

    public boolean hasStoredOrder() {
        String stored = prefs.getString(prefName(), null);
        return stored != null && !stored.isEmpty();
    }

    public Layout2 getLayout() {
        return layout;
    }

    public List<DeviceKind> loadOrder() {
        String stored = prefs.getString(prefName(), null);
        if (stored == null || stored.isEmpty()) {
            // With nothing stored, two columns start from the one-column order.
            return layout == Layout2.TWO_COLUMNS
                    ? new DeviceRowOrder(appContext, Layout2.ONE_COLUMN).loadOrder()
                    : defaultOrder();
        }
        List<DeviceKind> result = new ArrayList<>();
        // Unknown keys and repeats are dropped; the first occurrence keeps its place.
        for (String part : stored.split(",")) {
            DeviceKind kind = DeviceKind.fromKey(part.trim());
            if (kind != null && !result.contains(kind)) {
                result.add(kind);
            }
        }
        // Only the two-column layout keeps a column break.
        if (layout == Layout2.ONE_COLUMN) result.remove(DeviceKind.COLUMN_BREAK);
        // Kinds absent from the stored list are added.
        insertMissingKinds(result);
        return result;
    }

    /** Inserts kinds missing from a stored list behind the closest preceding kind that is present. */
    public static void insertMissingKinds(List<DeviceKind> order) {
        // Walks the enum order; each missing kind goes after the nearest earlier kind that is
        // present, or at the top if none is.
        DeviceKind[] all = DeviceKind.values();
        for (int i = 0; i < all.length; i++) {
            if (all[i] == DeviceKind.COLUMN_BREAK) continue;
            if (order.contains(all[i])) continue;
            int pos = 0;
            for (int j = i - 1; j >= 0; j--) {
                int at = order.indexOf(all[j]);
                if (at >= 0) {
                    pos = at + 1;
                    break;
                }
            }
            // Example: a stored list missing only CAN_CABLE gets it right after OBD, wherever OBD
            // sits.
            order.add(pos, all[i]);
        }
    }

    public static List<DeviceKind> defaultOrder() {
        List<DeviceKind> d = new ArrayList<>();
        // Enum order, without a break.
        for (DeviceKind k : DeviceKind.values()) if (k != DeviceKind.COLUMN_BREAK) d.add(k);
        return d;
    }

    public void moveUp(DeviceKind kind) {
        List<DeviceKind> list = loadOrder();
        int pos = list.indexOf(kind);
        // Not found, or already first.
        if (pos <= 0) return;
        list.remove(pos);
        list.add(pos - 1, kind);
        saveOrder(list);
    }

    public void moveDown(DeviceKind kind) {
        List<DeviceKind> list = loadOrder();
        int pos = list.indexOf(kind);
        // Not found, or already last.
        if (pos < 0 || pos >= list.size() - 1) return;
        list.remove(pos);
        list.add(pos + 1, kind);
        saveOrder(list);
    }

    public void clearOrder() {
        prefs.edit().remove(prefName()).apply();
    }
    
    public void saveOrder(List<DeviceKind> order) {
        // An empty order is not saved; loadOrder would treat it as nothing stored anyway.
        if (order == null || order.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (DeviceKind k : order) {
            // Keys contain no commas, so loadOrder's split recovers them.
            if (sb.length() > 0) sb.append(",");
            sb.append(k.key);
        }
        prefs.edit().putString(prefName(), sb.toString()).apply();
    }
    
    /**
     * In the two-column layout, adds a column break to the stored order when it has none.
     * With nothing stored and a break past the top of the given order, that order is saved
     * as it is; otherwise the break goes where the given order has it, or mid-list.
     */
    public void ensureColumnBreak(List<DeviceKind> order) {
        if (layout != Layout2.TWO_COLUMNS) return;
        // With nothing stored for two columns, this is the one-column order, which has no break.
        List<DeviceKind> rows = loadOrder();
        if (rows.contains(DeviceKind.COLUMN_BREAK)) return;
        int drawn = order != null ? order.indexOf(DeviceKind.COLUMN_BREAK) : -1;
        // drawn > 0 means the given order already has a break below the top, so it is taken as it
        // is.
        if (!hasStoredOrder() && drawn > 0) {
            saveOrder(order);
            return;
        }
        // Never at the very top, so the first column is not empty.
        int pos = drawn < 1 ? Math.max(1, (rows.size() + 1) / 2) : drawn;
        // Clamped to 1..size; a drawn position past the end puts the break last.
        rows.add(Math.max(1, Math.min(pos, rows.size())), DeviceKind.COLUMN_BREAK);
        saveOrder(rows);
    }
}

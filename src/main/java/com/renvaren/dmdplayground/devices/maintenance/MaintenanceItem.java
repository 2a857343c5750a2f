package com.renvaren.dmdplayground.devices.maintenance;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked maintenance item — one of the built-in service types below, or a
 * custom one — with a km interval, a month interval, or both.
 */
public final class MaintenanceItem {

    /** Built-in types with their default intervals. */
    public enum ItemType {
        /**
         * Arguments are key, km interval, miles interval, months; 0 means no limit of that kind.
         */
        OIL_CHANGE (
                "oil_change",
                6000, 4000, 12),
        OIL_FILTER (
                "oil_filter",
                12000, 8000, 24),
        CHAIN_LUBE (
                "chain_lube",
                800, 500, 0),
        CHAIN_KIT  (
                "chain_kit",
                20000, 12000, 0),
        TYRE_FRONT (
                "tyre_front",
                12000, 8000, 60),
        TYRE_REAR  (
                "tyre_rear",
                8000, 5000, 60),
        BRAKE_FLUID(
                "brake_fluid",
                0, 0, 24),
        AIR_FILTER (
                "air_filter",
                12000, 8000, 24),
        SERVICE    (
                "service",
                10000, 6000, 12);

        /**
         * Stored as templateId under "tpl"; changing a key stops stored items from matching their
         * type.
         */
        public final String key;

        /** Default interval in km, used with metric units. */
        public final int intervalKm;
        /** Default interval in miles, used otherwise. */
        public final int intervalMiles;

        /** Default month interval; 0 = no date limit. */
        public final int intervalMonths;

        ItemType(String key, int km, int intervalMiles, int months) {
            this.key = key;
            this.intervalKm = km;
            this.intervalMiles = intervalMiles;
            this.intervalMonths = months;
        }

        /**
         * Explicit list separate from values(); a new type must be added here as well.
         */
        public static ItemType[] all() {
            return new ItemType[]{OIL_CHANGE, OIL_FILTER, CHAIN_LUBE, CHAIN_KIT,
                    TYRE_FRONT, TYRE_REAR, BRAKE_FLUID, AIR_FILTER, SERVICE};
        }

        /**
         * Null or unknown keys give null, and such an item is treated as custom.
         */
        public static ItemType fromKey(String key) {
            if (key == null) return null;
            for (ItemType t : values()) if (t.key.equals(key)) return t;
            return null;
        }
    }

    public final String id;

    /** Template key for built-in types, or null for a custom item. */
    public String templateId;

    /** Custom name, or null to use the built-in label. */
    public String name;

    /** Service interval in km; 0 = no distance limit. Always stored in km. */
    public double km;

    /** Service interval in months; 0 = no date limit. */
    public int months;

    /** Odometer reading in km at the last service. */
    public double kmSince;

    /** Epoch ms of the last service. */
    public long lastServiceMillis;

    /** Free-text notes. */
    public String notes;

    public MaintenanceItem(String id) {
        // A null id gets a fresh random UUID.
        this.id = id != null ? id : UUID.randomUUID().toString();
    }

    /**
     * A new item for a built-in type; the km interval is taken from the km or
     * the miles default depending on the unit system.
     */
    public static MaintenanceItem fromType(ItemType type, boolean metric,
                                           double kmSince, long lastServiceMillis) {
        MaintenanceItem item = new MaintenanceItem(null);
        // A null type leaves km and months at 0, so the item has no limit until they are set.
        if (type != null) {
            item.templateId = type.key;
            // The miles default is converted, so km always holds kilometres: 4000 mi becomes
            // 6437.376 km.
            item.km = metric ? type.intervalKm : type.intervalMiles * 1.609344;
            item.months = type.intervalMonths;
        }
        // Negative odometer readings are stored as 0.
        item.kmSince = Math.max(0, kmSince);
        item.lastServiceMillis = lastServiceMillis;
        return item;
    }

    public boolean hasLimit() { return hasKmLimit() || hasMonthLimit(); }
    public boolean hasKmLimit() { return km > 0; }
    public boolean hasMonthLimit() { return months > 0; }

    /**
     * False for custom items, including a null templateId.
     */
    public boolean isOilChange() { return ItemType.OIL_CHANGE.key.equals(templateId); }

    /** @return the built-in type this item tracks, or null for a custom item. */
    public ItemType itemType() { return ItemType.fromKey(templateId); }

    /** A copy with the same id. */
    public MaintenanceItem copy() {
        // The id is kept so replaceItem and removeItem can match the copy to the stored item.
        MaintenanceItem c = new MaintenanceItem(id);
        c.templateId = templateId;
        c.name = name;
        c.km = km;
        c.months = months;
        c.kmSince = kmSince;
        c.lastServiceMillis = lastServiceMillis;
        c.notes = notes;
        return c;
    }

    /**
     * Short keys; "tpl", "name" and "notes" are omitted when null, and the last two also when
     * empty.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        if (templateId != null) o.put("tpl", templateId);
        if (name != null && !name.isEmpty()) o.put("name", name);
        o.put("km", km);
        o.put("mo", months);
        o.put("dkm", kmSince);
        o.put("dt", lastServiceMillis);
        if (notes != null && !notes.isEmpty()) o.put("notes", notes);
        return o;
    }

    public static MaintenanceItem fromJson(JSONObject o) {
        // A stored item without "id" gets a new UUID on every load.
        MaintenanceItem item = new MaintenanceItem(o.optString("id", null));
        item.templateId = o.has("tpl") ? o.optString("tpl", null) : null;
        item.name = o.has("name") ? o.optString("name", null) : null;
        // Missing or negative numbers become 0, which for km and months means no limit.
        item.km = Math.max(0, o.optDouble("km", 0));
        item.months = Math.max(0, o.optInt("mo", 0));
        item.kmSince = Math.max(0, o.optDouble("dkm", 0));
        item.lastServiceMillis = Math.max(0, o.optLong("dt", 0));
        item.notes = o.has("notes") ? o.optString("notes", null) : null;
        return item;
    }
}

/*
 * Reads and writes the home screen layout in the private "HomeSettings" preferences, with every
 * key passed through ProfileManager.scopedActiveKey. load builds an immutable HomeConfig from
 * stored strings and 0/1 ints, applies defaults and filters card lists. Setters write single keys
 * with apply(). setCentre first calls load, so its writes start from the same defaults and repairs
 * that readers see.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Persists the home screen configuration: whether to show the custom add-on cards at all,
 * which cards sit in the left/right columns, and which cards fill the two centre seats.
 *
 * ALTITUDE is the default centre-top seat, while HEADING is the default centre-bottom seat.
 */
public abstract class HomeRowStore {

    /**
     * Add-on cards for the left and right columns, each tied to a resource id from ResourceIds2.
     */
    public enum HomeAddon {
        TRIP(ResourceIds2.res_trip),
        WEATHER(ResourceIds2.res_weather),
        MEDIA(ResourceIds2.res_media),
        TPMS(ResourceIds2.res_tpms),
        FUEL(ResourceIds2.res_fuel),
        OBD(ResourceIds2.res_obd),
        BMW(ResourceIds2.res_bmw),
        CLOCK(ResourceIds2.res_clock),
        ALTITUDE(ResourceIds2.res_altitude),
        MAINTENANCE(ResourceIds2.res_maintenance);

        public final int resId;

        HomeAddon(int resId) {
            this.resId = resId;
        }

        /**
         * ALTITUDE is the only add-on parseList refuses, so it can never be stored in a column
         * even if written there.
         */
        public boolean isSelectable() {
            return this != ALTITUDE;
        }

        /**
         * Returns a new array on each call, so callers may change it without touching the enum.
         */
        public static HomeAddon[] all() {
            return new HomeAddon[]{TRIP, WEATHER, MEDIA, TPMS, FUEL, OBD, BMW, CLOCK, ALTITUDE, MAINTENANCE};
        }
    }

    /** Cards that can fill the two centre seats. */
    public enum CardSlot {
        HEADING(ResourceIds2.res_heading),
        ALTITUDE(ResourceIds2.res_altitude),
        CLOCK(ResourceIds2.res_clock),
        WEATHER(ResourceIds2.res_weather);

        public final int resId;

        CardSlot(int resId) {
            this.resId = resId;
        }

        public static CardSlot[] all() {
            return new CardSlot[]{HEADING, ALTITUDE, CLOCK, WEATHER};
        }

        /**
         * valueOf matches exact, case-sensitive names, so "clock" or an empty string yields the
         * fallback just as null does.
         */
        public static CardSlot parse(String value, CardSlot fallback) {
            if (value == null) return fallback;
            try {
                return CardSlot.valueOf(value);
            } catch (IllegalArgumentException ex) {
                return fallback;
            }
        }
    }

    /**
     * Immutable snapshot returned by load; equal snapshots mean the stored layout has not changed.
     */
    public static final class HomeConfig {
        public final boolean customCards;
        public final List<HomeAddon> leftCards;
        public final List<HomeAddon> rightCards;
        /** Whether the large speed digits are enabled. */
        public final boolean largeDigits;
        /** Whether the speed digits are drawn in white. */
        public final boolean whiteSpeed;
        public final CardSlot centre1;
        public final CardSlot centre2;

        public HomeConfig(boolean customCards, List<HomeAddon> leftCards, List<HomeAddon> rightCards,
                   boolean largeDigits, boolean whiteSpeed, CardSlot centre1, CardSlot centre2) {
            this.customCards = customCards;
            // Both lists are copied before being wrapped, so later edits to the caller's lists
            // never reach this snapshot.
            this.leftCards = Collections.unmodifiableList(new ArrayList<>(leftCards));
            this.rightCards = Collections.unmodifiableList(new ArrayList<>(rightCards));
            this.largeDigits = largeDigits;
            this.whiteSpeed = whiteSpeed;
            this.centre1 = centre1;
            this.centre2 = centre2;
        }

        public boolean usesSlot(CardSlot slot) {
            return centre1 == slot || centre2 == slot;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof HomeConfig)) return false;
            HomeConfig other = (HomeConfig) o;
            // List equality depends on order, so the same cards in another order count as a
            // different config.
            return customCards == other.customCards
                    && leftCards.equals(other.leftCards)
                    && rightCards.equals(other.rightCards)
                    && largeDigits == other.largeDigits
                    && whiteSpeed == other.whiteSpeed
                    && centre1 == other.centre1
                    && centre2 == other.centre2;
        }

        @Override
        public int hashCode() {
            // Uses exactly the fields equals compares, so equal configs get equal hashes; the
            // boolean weights 1, 2 and 4 keep the flags apart.
            return leftCards.hashCode() * 31 + rightCards.hashCode()
                    + centre1.hashCode() * 7 + centre2.hashCode()
                    + (customCards ? 1 : 0) + (largeDigits ? 2 : 0) + (whiteSpeed ? 4 : 0);
        }
    }

    public static final List<HomeAddon> DEFAULT_LEFT = Collections.unmodifiableList(Arrays.asList(
            HomeAddon.TRIP, HomeAddon.WEATHER, HomeAddon.MEDIA));

    public static final List<HomeAddon> DEFAULT_RIGHT = Collections.unmodifiableList(Arrays.asList(
            HomeAddon.TPMS, HomeAddon.FUEL, HomeAddon.OBD, HomeAddon.BMW));

    public static final CardSlot DEFAULT_CENTRE_1 = CardSlot.ALTITUDE;
    public static final CardSlot DEFAULT_CENTRE_2 = CardSlot.HEADING;

    /**
     * MODE_PRIVATE keeps the file readable only by this app; every read and write here goes
     * through this one file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("HomeSettings", Context.MODE_PRIVATE);
    }

    /** Snapshot of the configuration, defaults applied for any missing key. */
    public static HomeConfig load(Context context) {
        SharedPreferences p = prefs(context);
        ProfileManager profileManager = ProfileManager.getInstance(context);
        // Flags are stored as ints and only exactly 1 counts as true, so a missing key or any
        // other number means off.
        boolean custom = p.getInt(profileManager.scopedActiveKey("cluster_custom_cards"), 0) == 1;
        String leftRaw = p.getString(profileManager.scopedActiveKey("cluster_left_cards"), null);
        String rightRaw = p.getString(profileManager.scopedActiveKey("cluster_right_cards"), null);
        // Parse left first so right can exclude any add-on already placed on the left.
        List<HomeAddon> left = leftRaw == null ? new ArrayList<>(DEFAULT_LEFT)
                : parseList(leftRaw, null);
        // A missing key gives the defaults, but a stored empty string gives an empty column;
        // default right cards are used unfiltered against the left list.
        List<HomeAddon> right = rightRaw == null ? new ArrayList<>(DEFAULT_RIGHT)
                : parseList(rightRaw, left);
        boolean largeDigits = p.getInt(profileManager.scopedActiveKey("cluster_large_digits"), 0) == 1;
        boolean whiteSpeed = p.getInt(profileManager.scopedActiveKey("cluster_white_speed"), 0) == 1;
        // Both centre strings go through centreSlots together, since the second seat's value
        // depends on the first.
        CardSlot[] centre = centreSlots(p.getString(profileManager.scopedActiveKey("cluster_centre_1"), null),
                p.getString(profileManager.scopedActiveKey("cluster_centre_2"), null));
        return new HomeConfig(custom, left, right, largeDigits, whiteSpeed, centre[0], centre[1]);
    }

    /**
     * Example: ("CLOCK", "CLOCK") gives CLOCK and HEADING; ("HEADING", null) gives HEADING and
     * ALTITUDE, because HEADING is already taken by the first seat.
     */
    public static CardSlot[] centreSlots(String firstValue, String secondValue) {
        CardSlot first = CardSlot.parse(firstValue, DEFAULT_CENTRE_1);
        CardSlot second = CardSlot.parse(secondValue, DEFAULT_CENTRE_2);
        // Both seats must differ: fall back to a default the first seat does not use.
        if (first == second) {
            // The two defaults differ, so whichever is chosen cannot equal first, and the returned
            // seats always differ.
            second = first != DEFAULT_CENTRE_2 ? DEFAULT_CENTRE_2 : DEFAULT_CENTRE_1;
        }
        return new CardSlot[]{first, second};
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after sees the new value.
     */
    public static void putIntSetting(Context context, String key, int value) {
        prefs(context).edit().putInt(ProfileManager.getInstance(context)
                .scopedActiveKey(key), value).apply();
    }

    /** Parses a comma-separated list, skipping unknown, unselectable, duplicate and excluded add-ons. */
    public static List<HomeAddon> parseList(String raw, List<HomeAddon> exclude) {
        List<HomeAddon> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        // Example: " CLOCK,FOO,ALTITUDE,CLOCK,TRIP" with exclude [TRIP] gives [CLOCK]: spaces are
        // trimmed, FOO is unknown, ALTITUDE is unselectable, the second CLOCK is a duplicate and
        // TRIP is excluded.
        for (String token : raw.split(",")) {
            HomeAddon addon;
            try {
                addon = HomeAddon.valueOf(token.trim());
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (!addon.isSelectable()) continue;
            // The first occurrence wins, so the order of the stored string is kept.
            if (!out.contains(addon) && (exclude == null || !exclude.contains(addon))) {
                out.add(addon);
            }
        }
        return out;
    }

    /**
     * Inverse of parseList: [TRIP, MEDIA] becomes "TRIP,MEDIA", and an empty list becomes "",
     * which load reads back as an empty column rather than the defaults.
     */
    public static String join(List<HomeAddon> list) {
        StringBuilder sb = new StringBuilder();
        for (HomeAddon addon : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(addon.name());
        }
        return sb.toString();
    }

    public static void setCustomCards(Context context, boolean enabled) {
        putIntSetting(context, "cluster_custom_cards", enabled ? 1 : 0);
    }

    public static void setCards(Context context, List<HomeAddon> left, List<HomeAddon> right) {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        // Lists are written without checks; duplicates, ALTITUDE and cards on both sides are
        // dropped only when load parses them.
        prefs(context).edit()
                .putString(profileManager.scopedActiveKey("cluster_left_cards"), join(left))
                .putString(profileManager.scopedActiveKey("cluster_right_cards"), join(right))
                .apply();
    }

    public static void setLargeDigits(Context context, boolean enabled) {
        putIntSetting(context, "cluster_large_digits", enabled ? 1 : 0);
    }

    public static void setWhiteSpeed(Context context, boolean enabled) {
        putIntSetting(context, "cluster_white_speed", enabled ? 1 : 0);
    }

    /** Sets one centre seat; if the other seat held the same card, it takes the card previously in this seat. */
    public static void setCentre(Context context, int seat, CardSlot value) {
        // Starts from the loaded seats, which centreSlots has already made distinct, so swapping
        // in the old value cannot create a new clash.
        HomeConfig current = load(context);
        CardSlot first = current.centre1;
        CardSlot second = current.centre2;
        // Any seat other than 0 is treated as the second seat.
        if (seat == 0) {
            first = value;
            // Example: seats ALTITUDE/HEADING, setting seat 0 to HEADING gives HEADING/ALTITUDE,
            // so the two cards swap.
            if (second == first) second = current.centre1;
        } else {
            second = value;
            // Same swap for the second seat: the first seat takes over the card the second seat
            // held before.
            if (first == second) first = current.centre2;
        }
        ProfileManager profileManager = ProfileManager.getInstance(context);
        prefs(context).edit()
                .putString(profileManager.scopedActiveKey("cluster_centre_1"), first.name())
                .putString(profileManager.scopedActiveKey("cluster_centre_2"), second.name())
                .apply();
    }
}

/*
 * Keeps per-profile settings for each online pin layer in the private "online_layers" shared
 * preferences: whether the layer is on, its rendering style, its distance range and its set of
 * hidden subtypes. Every key comes from prefKey, built from the layer key and a suffix and then
 * scoped to the active profile, so reads after a profile switch see that profile's values. Each
 * setter writes with apply and then synchronously calls every registered Listener with the changed
 * layer. Getters fall back to off, ICON and 250 km when nothing is stored.
 */
package com.renvaren.dmdplayground.map.hubpins;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Persistent configuration of the online pin layers: enabled flag, style, range
 * and subtype exclusions (hidden subtypes), stored as plain booleans and strings
 * in shared preferences.
 */
public final class HubPinLayerStore {

    public static HubPinLayerStore instance;

    /**
     * One shared store per process, created lazily on the first call with the application context
     * so no activity is held.
     */
    public static synchronized HubPinLayerStore getInstance(Context context) {
        if (instance == null) {
            instance = new HubPinLayerStore(context.getApplicationContext());
        }
        return instance;
    }

    public final Context context;
    public final SharedPreferences prefs;

    public HubPinLayerStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("online_layers", Context.MODE_PRIVATE);
    }

    /**
     * For example, LOCATIONS with suffix "on" gives "hub_pins_locations_on" before profile
     * scoping; the key is rebuilt on every call, so it follows whichever profile is currently
     * active.
     */
    public final String prefKey(HubPinCategory category, String suffix) {
        // Online-layer prefs are scoped to the active profile (ProfileManager scoped keys).
        return ProfileManager.getInstance(context).scopedActiveKey("hub_pins_" + category.key + "_" + suffix);
    }

    public boolean isEnabled(HubPinCategory category) {
        return prefs.getBoolean(prefKey(category, "on"), false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * listeners notified right after this already read the new value.
     */
    public void setEnabled(HubPinCategory category, boolean value) {
        prefs.edit().putBoolean(prefKey(category, "on"), value).apply();
        notifyListeners(category);
    }

    public Style getStyle(HubPinCategory category) {
        return Style.fromValue(prefs.getString(prefKey(category, "style"), Style.ICON.value));
    }

    public void setStyle(HubPinCategory category, Style style) {
        prefs.edit().putString(prefKey(category, "style"), style.value).apply();
        notifyListeners(category);
    }

    public HubPinFilter.DistanceRange getRange(HubPinCategory category) {
        // Unknown stored strings also fall back to KM250 through fromValue.
        return HubPinFilter.DistanceRange.fromValue(prefs.getString(prefKey(category, "range"), HubPinFilter.DistanceRange.KM250.value));
    }

    public void setRange(HubPinCategory category, HubPinFilter.DistanceRange range) {
        prefs.edit().putString(prefKey(category, "range"), range.value).apply();
        notifyListeners(category);
    }

    /**
     * Reads a copy of the hidden set, adds or removes the subtype and writes the whole set back;
     * enabling a subtype that was never hidden just rewrites the same set.
     */
    public void setSubtypeEnabled(HubPinCategory category, String subtype, boolean enabled) {
        Set off = getOffValues(category);
        if (enabled) {
            off.remove(subtype);
        } else {
            off.add(subtype);
        }
        prefs.edit().putStringSet(prefKey(category, "off"), off).apply();
        notifyListeners(category);
    }

    /**
     * enabled=true -> all subtypes active; false -> everything inactive
     */
    public void setAllEnabled(HubPinCategory category, boolean enabled) {
        // Disabling stores every subtype, Other included, as hidden, so matchesFilter rejects
        // every pin of the layer, even pins without categories.
        Set off = enabled ? new HashSet() : new HashSet(category.categories);
        prefs.edit().putStringSet(prefKey(category, "off"), off).apply();
        notifyListeners(category);
    }

    /** Hidden subtypes, stored as the "off" list (empty = everything active). */
    public Set getOffValues(HubPinCategory category) {
        // Copies the stored set because the set returned by getStringSet must not be modified, so
        // callers may change the result freely.
        return new HashSet(prefs.getStringSet(prefKey(category, "off"), new HashSet()));
    }

    // ---------------------------------------------------------------------
    // Change listeners
    // ---------------------------------------------------------------------

    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public void addListener(Listener listener) {
        if (listener != null) {
            // addIfAbsent keeps one listener from being registered, and so notified, twice.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public final void notifyListeners(HubPinCategory category) {
        // Iterates a snapshot, so a listener may add or remove listeners during its callback
        // without changing who is notified in this round.
        for (Listener listener : (CopyOnWriteArrayList<Listener>) listeners) {
            listener.onChanged(category);
        }
    }

    /** Pin rendering style of a layer. */
    public enum Style {
        ICON("icon"),
        PHOTO("photo");

        public final String value;

        Style(String value) {
            this.value = value;
        }

        public static Style[] all() {
            return new Style[]{ICON, PHOTO};
        }

        /** PHOTO for its stored value, ICON for anything else. */
        public static Style fromValue(String value) {
            Style photo = PHOTO;
            if (photo.value.equals(value)) {
                return photo;
            }
            return ICON;
        }
    }

    /**
     * Called as soon as enabled/style/range/exclusions change.
     */
    public interface Listener {
        void onChanged(HubPinCategory category);
    }

}

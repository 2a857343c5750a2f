/*
 * Holds one slot's editable profile fields and converts them to and from JSON. A name that is null
 * or only whitespace marks the slot as empty, and hasName, isConfigured and getInitials all follow
 * that rule. The slot number is fixed at construction. toJson does not write the sections set, and
 * fromJson does not read it.
 */
package com.renvaren.dmdplayground.profile;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved profile slot with its name, vehicle and photo.
 */
public final class Profile {

    public String name;
    public final int slot;
    public String vehicle;
    public String photo;
    public java.util.Set<String> sections;

    public Profile(int slot) {
        this.slot = slot;
    }

    public String getName() {
        return name;
    }

    /** Initials of the name, or "P1"-style for a profile that has never been given one. */
    public String getInitials() {
        // Slot 0 with no name gives "P1".
        if (!hasName()) return "P" + (slot + 1);
        String trimmed = name.trim();
        String[] words = trimmed.split("\\s+");
        // "Ada Lovelace" gives "AL". A single word takes its first two letters, so "bike" gives
        // "BI" and "X" stays "X".
        if (words.length >= 2 && !words[0].isEmpty() && !words[1].isEmpty()) {
            return ("" + words[0].charAt(0) + words[1].charAt(0)).toUpperCase(Locale.US);
        }
        return trimmed.substring(0, Math.min(2, trimmed.length())).toUpperCase(Locale.US);
    }

    public int getSlotId() {
        return slot;
    }

    public String getVehicle() {
        return vehicle;
    }

    public String getPhotoPath() {
        return photo;
    }

    /** A slot counts as set up once it has a name. */
    public boolean isConfigured() {
        return hasName();
    }

    public java.util.Set<String> getSections() {
        return sections;
    }

    public void setSections(java.util.Set<String> sections) {
        this.sections = sections;
    }

    /**
     * A name of only spaces counts as no name.
     */
    public boolean hasName() {
        return name != null && !name.trim().isEmpty();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhotoPath(String photo) {
        this.photo = photo;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("slot", slot);
        // Null fields are left out rather than written, so fromJson reads them back as null.
        if (name != null) json.put("name", name);
        if (vehicle != null) json.put("vehicle", vehicle);
        if (photo != null) json.put("photo", photo);
        return json;
    }

    /** Reads a saved profile; empty strings count as missing. */
    public static Profile fromJson(int slot, JSONObject json) {
        Profile profile = new Profile(slot);
        if (json == null) return profile;
        // With null as the fallback, a missing key reads as null. An empty string is also turned
        // into null, but a whitespace-only name is kept as it is.
        profile.name = json.optString("name", null);
        if (profile.name != null && profile.name.isEmpty()) profile.name = null;
        profile.vehicle = json.optString("vehicle", null);
        if (profile.vehicle != null && profile.vehicle.isEmpty()) profile.vehicle = null;
        profile.photo = json.optString("photo", null);
        if (profile.photo != null && profile.photo.isEmpty()) profile.photo = null;
        return profile;
    }
}

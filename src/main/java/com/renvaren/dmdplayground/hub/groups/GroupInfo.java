/*
 * Turns group JSON from single objects or arrays into GroupInfo instances, giving every field a
 * fallback when its key is absent. listFromJson runs each array element through fromJson, so both
 * paths share the same defaults and optional-string handling. After parsing, only id, name and
 * description can be changed, through the setters.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory model of a group parsed from JSON.
 */
public class GroupInfo {
    private String id;
    private String ownerId;
    private String ownerName;
    private String name;
    private String description;
    private String imageUrl;
    private int memberCount;
    private int pendingInvites;
    private int moderatorCount;
    private int adminCount;
    private boolean owner;
    private String role;
    private String membershipId;
    private String createdAt;

    private int gpxCount;
    private int locationCount;
    private int eventCount;

    public GroupInfo() {}

    /**
     * A null json gives an instance whose fields keep Java defaults (null strings, zero counts,
     * null role). An empty object instead gives "" strings and role "member", so callers can't
     * treat the two alike.
     */
    public static GroupInfo fromJson(JSONObject json) {
        if (json == null) {
            return new GroupInfo();
        }
        GroupInfo info = new GroupInfo();
        info.id = json.optString("id", "");
        info.ownerId = json.optString("owner_id", "");
        info.ownerName = json.optString("owner_name", "");
        info.name = json.optString("name", "");
        info.description = json.optString("description", "");
        // imageUrl and membershipId go through optNonEmptyString, so a missing, JSON-null or empty
        // value is stored as null rather than "".
        info.imageUrl = optNonEmptyString(json, "image_url");
        info.memberCount = json.optInt("member_count", 0);
        info.pendingInvites = json.optInt("pending_invites", 0);
        info.moderatorCount = json.optInt("moderator_count", 0);
        info.adminCount = json.optInt("admin_count", 0);
        info.owner = json.optBoolean("is_owner", false);
        info.role = json.optString("role", "member");
        info.membershipId = optNonEmptyString(json, "membership_id");
        info.createdAt = json.optString("created_at", "");
        info.gpxCount = json.optInt("gpx_count", 0);
        info.locationCount = json.optInt("location_count", 0);
        info.eventCount = json.optInt("event_count", 0);
        return info;
    }

    /**
     * Never returns null: a null array gives an empty list. Elements that aren't JSON objects,
     * such as a number or JSON null at some index, are skipped, so [obj, 5, obj] yields two
     * entries.
     */
    public static List<GroupInfo> listFromJson(JSONArray arr) {
        List<GroupInfo> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(fromJson(o));
        }
        return out;
    }

    private static String optNonEmptyString(JSONObject json, String key) {
        // has() and isNull() are checked before optString so an explicit JSON null maps to null
        // instead of a string rendering of it.
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        String v = json.optString(key, null);
        return (v == null || v.isEmpty()) ? null : v;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public int getMemberCount() { return memberCount; }
    public boolean isOwner() { return owner; }
    public String getRole() { return role; }

    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setId(String id) { this.id = id; }
}

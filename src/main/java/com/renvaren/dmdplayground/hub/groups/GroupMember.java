package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One rider of a group ride: who it is, where it was last seen and what it signals
 * (sharing, help, alerts). Filled from the hub's member list or from a LoRa relay packet.
 */
public class GroupMember {

    /** How the member's data reached this device; null for the hub server. */
    public enum ConnectionType { LORA }

    private String id;
    private String userId;
    private String name;
    private String role;
    private String membershipId;
    private String avatar;
    private String borderColor;
    private String joinedAt;
    private String lastPingText;
    private boolean active;
    private Double latitude;
    private Double longitude;
    private String speed;
    private boolean sharingLocation;
    private boolean needsHelp;
    private boolean alerted;
    private boolean notified;
    private boolean visible;
    private boolean pinned;
    private boolean directLink;
    /** Epoch ms of the GPS fix; 0 when unknown. */
    private long positionTimeMs;
    private long lastAlertMs;
    /** Epoch ms at which the member's data was last received. */
    private long lastSeenMillis;
    private ConnectionType mode;

    public GroupMember() {}

    public GroupMember(GroupMember o) {
        id = o.id; userId = o.userId; name = o.name; role = o.role; active = o.active;
        membershipId = o.membershipId; avatar = o.avatar; borderColor = o.borderColor;
        joinedAt = o.joinedAt; lastPingText = o.lastPingText;
        latitude = o.latitude; longitude = o.longitude; speed = o.speed;
        sharingLocation = o.sharingLocation; needsHelp = o.needsHelp; alerted = o.alerted;
        notified = o.notified; visible = o.visible; pinned = o.pinned; directLink = o.directLink;
        positionTimeMs = o.positionTimeMs; lastAlertMs = o.lastAlertMs;
        lastSeenMillis = o.lastSeenMillis; mode = o.mode;
    }

    public String getId() { return id; }
    public String getUserId() { return userId; }
    public String getName() { return name; }
    public String getRole() { return role; }
    public String getMembershipId() { return membershipId; }
    public String getAvatar() { return avatar; }
    public String getBorderColor() { return borderColor; }
    public String getJoinedAt() { return joinedAt; }
    public String getLastPingText() { return lastPingText; }
    public boolean isNeedsHelp() { return needsHelp; }
    public boolean isAlerted() { return alerted; }
    public boolean isNotified() { return notified; }
    public boolean isVisible() { return visible; }
    public boolean isPinned() { return pinned; }
    /** Heard directly over the radio, not through another rider's relay. */
    public boolean isStarred() { return directLink; }
    public long getLastAlertMs() { return lastAlertMs; }
    public long getLastSeenMillis() { return lastSeenMillis; }
    public ConnectionType getMode() { return mode; }
    public boolean isFromLora() { return mode == ConnectionType.LORA; }
    /** Radio-only riders (no hub account behind the id) are never relayed to the hub. */
    public boolean isRelayEligible() { return !com.renvaren.dmdplayground.hub.lora.LoraRiderMerger.isLoraMember(this); }
    public boolean isActive() { return active; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public String getSpeed() { return speed; }
    public boolean isSharingLocation() { return sharingLocation; }
    public long getPositionTimeMs() { return positionTimeMs; }
    public long getLastUpdateMillis() { return lastSeenMillis; }

    public boolean hasLocation() { return latitude != null && longitude != null; }

    public boolean hasLiveLocation() { return sharingLocation && hasLocation(); }

    /** Age of the position fix at {@code nowMs}; -1 when the fix time is unknown. */
    public long getAgeMs(long nowMs) { return positionTimeMs > 0 ? nowMs - positionTimeMs : -1L; }

    /** Neither a position nor a hub ping within the given ages. */
    public boolean isOffline(long nowMs, long maxPositionAgeMs, long maxSeenAgeMs) {
        long age = getAgeMs(nowMs);
        boolean freshFix = age >= 0 && age <= maxPositionAgeMs;
        boolean freshPing = lastSeenMillis > 0 && nowMs - lastSeenMillis <= maxSeenAgeMs;
        return !freshFix && !freshPing;
    }

    public void setId(String id) { this.id = id; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setName(String name) { this.name = name; }
    public void setRole(String role) { this.role = role; }
    public void setActive(boolean active) { this.active = active; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setSpeed(String speed) { this.speed = speed; }
    public void setSharingLocation(boolean sharingLocation) { this.sharingLocation = sharingLocation; }
    public void setNeedsHelp(boolean needsHelp) { this.needsHelp = needsHelp; }
    public void setAlerted(boolean alerted) { this.alerted = alerted; }
    public void setNotified(boolean notified) { this.notified = notified; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
    public void setDirectLink(boolean directLink) { this.directLink = directLink; }
    public void setPositionTimeMs(long positionTimeMs) { this.positionTimeMs = positionTimeMs; }
    public void setLastAlertMs(long lastAlertMs) { this.lastAlertMs = lastAlertMs; }
    public void setLastSeenMillis(long lastSeenMillis) { this.lastSeenMillis = lastSeenMillis; }
    public void setMode(ConnectionType mode) { this.mode = mode; }
    /**
     * A member from the hub's group answer, under the field names the program sends a rider with
     * (lat, lon, speed, needs_help, position_epoch_ms). A missing or JSON-null position stays unknown.
     */
    public static GroupMember fromJson(JSONObject o) {
        GroupMember m = new GroupMember();
        m.id = o.optString("id", "");
        m.userId = o.optString("user_id", "");
        m.name = o.optString("name", "");
        m.role = o.optString("role", "member");
        m.active = o.optBoolean("is_active", true);
        if (!o.isNull("lat") && !o.isNull("lon")) {
            m.latitude = o.optDouble("lat");
            m.longitude = o.optDouble("lon");
        }
        m.speed = o.isNull("speed") ? null : o.optString("speed", null);
        m.sharingLocation = o.optBoolean("sharing_location", false);
        m.needsHelp = o.optBoolean("needs_help", false);
        m.positionTimeMs = o.optLong("position_epoch_ms", 0L);
        m.lastSeenMillis = m.positionTimeMs;
        return m;
    }

    /**
     * Members as GroupSession caches them (its saveCachedMembers keys); entries that are not
     * objects are skipped.
     */
    public static List<GroupMember> fromJsonArray(JSONArray arr) {
        List<GroupMember> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            GroupMember m = new GroupMember();
            m.id = o.optString("id", "");
            m.membershipId = o.isNull("membership_id") ? null : o.optString("membership_id", null);
            m.userId = o.optString("user_id", "");
            m.name = o.optString("name", "");
            m.avatar = o.isNull("avatar") ? null : o.optString("avatar", null);
            m.role = o.optString("role", "member");
            m.joinedAt = o.optString("joined_at", "");
            m.active = o.optBoolean("is_active", true);
            m.sharingLocation = o.optBoolean("is_sharing_location", false);
            m.needsHelp = o.optBoolean("needs_help", false);
            if (o.has("latitude") && o.has("longitude")) {
                m.latitude = o.optDouble("latitude");
                m.longitude = o.optDouble("longitude");
            }
            m.speed = o.isNull("speed") ? null : o.optString("speed", null);
            m.borderColor = o.isNull("border_color") ? null : o.optString("border_color", null);
            m.lastPingText = o.isNull("last_ping_text") ? null : o.optString("last_ping_text", null);
            m.lastSeenMillis = o.optLong("last_update_millis", 0L);
            m.positionTimeMs = o.optLong("position_epoch_ms", 0L);
            out.add(m);
        }
        return out;
    }

    /** Entries that are not objects are skipped; null gives an empty list. */
    public static List<GroupMember> listFromJson(JSONArray arr) {
        List<GroupMember> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(fromJson(o));
        }
        return out;
    }
}

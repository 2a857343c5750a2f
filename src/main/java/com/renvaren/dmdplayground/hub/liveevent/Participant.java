package com.renvaren.dmdplayground.hub.liveevent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One rider of a live event's roster (the poll's riders[] entry). The position comes from the
 * poll's pos overlay (LiveEvent.fromJson), so a rider without one has NaN coordinates.
 */
public class Participant {

    public String id = "";
    public String name = "";
    public String avatar;
    public EventStatus state = EventStatus.ACTIVE;
    public long stateTs;
    public boolean sosFromGroup;
    public String note = "";
    public boolean paused;
    public boolean sharing;
    public boolean organiser;
    public List<String> roles = new ArrayList<>();

    public double lat = Double.NaN;
    public double lng = Double.NaN;
    public long lastSeen;
    public int routeIndex = -1;
    public int routeStep = -1;

    /** The roster entry; the previous snapshot's rider (same event) keeps its position. */
    public static Participant fromJson(JSONObject r, Participant previous) {
        Participant p = new Participant();
        p.id = r.optString("id", "");
        p.name = r.optString("name", "");
        p.avatar = r.isNull("avatar") ? null : r.optString("avatar", null);
        p.state = EventStatus.fromLabel(r.optString("state", "active"));
        p.stateTs = r.optLong("state_ts", 0);
        p.sosFromGroup = r.optBoolean("sos_from_group", false);
        p.note = r.optString("note", "");
        p.paused = r.optBoolean("paused", false);
        p.sharing = r.optBoolean("sharing", false);
        p.organiser = r.optBoolean("organiser", false);
        JSONArray roles = r.optJSONArray("roles");
        if (roles != null) {
            for (int i = 0; i < roles.length(); i++) {
                String role = roles.optString(i, "");
                if (!role.isEmpty()) p.roles.add(role);
            }
        }
        if (previous != null) p.copyPosition(previous);
        return p;
    }

    public boolean hasPosition() {
        return !Double.isNaN(lat) && !Double.isNaN(lng);
    }

    public void clearPosition() {
        lat = Double.NaN;
        lng = Double.NaN;
        lastSeen = 0;
        routeIndex = -1;
        routeStep = -1;
    }

    public void copyPosition(Participant other) {
        lat = other.lat;
        lng = other.lng;
        lastSeen = other.lastSeen;
        routeIndex = other.routeIndex;
        routeStep = other.routeStep;
    }

    /** Leaders head the rider panel (LiveEvent.sortRiders). */
    public boolean isLeader() {
        return roles.contains("leader");
    }
}

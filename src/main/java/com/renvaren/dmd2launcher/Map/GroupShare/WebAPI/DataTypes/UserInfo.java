/*
 * Mutable record for one group member, holding profile fields, the last shared location as a
 * "lat,lon" string, speed and update timestamps. It also holds LoRa link flags, help and ignore
 * flags, and the map marker drawn for the user. The derived checks build on one another. isIdle
 * decides whether the user counts as active, and isTimedOut and getNeedsHelp both report false for
 * an idle user. All times are compared against System.currentTimeMillis, so they are epoch
 * milliseconds.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

public class UserInfo {
    private String email = "";
    private String displayName = "";
    /**
     * "-1" marks a user whose id has not been set yet.
     */
    private String id = "-1";
    private String url = "";
    private String avatarUrl = "";
    private String lastLocation = "";
    private boolean shareLocationState = false;
    private double speed = 0;
    /**
     * -1 means no update has been recorded, and isIdle treats that as idle.
     */
    private long lastUpdate = -1;

    /**
     * Records how the latest position arrived, and starts as NONE.
     */
    public enum UpdateSource {
        NONE,
        INTERNET,
        LORA
    }

    private UpdateSource lastUpdateSource = UpdateSource.NONE;

    private boolean loraHasInternet = true;
    private boolean loraHasLora = false;
    private boolean loraServerRelayed = false;

    private boolean lastTimeOut = false;
    private boolean help;


    /**
     * -1 means no distance has been computed yet.
     */
    private double distanceToMe = -1;

    /**
     * Holds the map marker for this user. resetPinMarker clears it to null, so a later step can
     * build a new one.
     */
    private MarkerItem pinAndTitleMaker = null;

    private boolean lastHelpStatus = false;
    private long lastIconUpdate = 0;
    private boolean ignoreUser = false;

    public void setUserEmail(String email) {
        this.email = email;
    }

    public String getUserEmail() {
        return email;
    }

    public String getUserDisplayName() {
        return displayName;
    }

    public void setUserDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserId() {
        return id;
    }

    public void setUserId(String id) {
        this.id = id;
    }


    public void setUserUrl(String url) {
        this.url = url;
    }

    public String getUserProfileURL() {
        return url;
    }


    /**
     * Falls back to a fixed default image when the stored value is null, empty or the literal text
     * "null".
     */
    public String getAvatarUrl() {
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null")) {
            return avatarUrl;
        } else {
            return "https://app.groupshare.example/assets/img/avatar/default.png";
        }
    }

    public void setUserAvatar(String avatar) {
        avatarUrl = avatar;
    }

    public void setUserLastLocation(String lastLoc) {
        lastLocation = lastLoc;
    }

    public String getUserLastLocation() {
        return lastLocation;
    }

    /**
     * Parses lastLocation as "latitude,longitude". For example, "52.1,4.3" gives the GeoPoint
     * (52.1, 4.3). Any fields after the second are ignored, so "1,2,3" gives (1, 2).
     */
    public GeoPoint getLocation() {
        // Rejects, without parsing, a value that is missing, empty, has no comma or contains "@".
        if (lastLocation == null || lastLocation.isEmpty() || !lastLocation.contains(",") || lastLocation.contains("@")) {
            return null;
        }
        try {
            String[] loc = lastLocation.split(",");
            // A value such as "," splits into no parts at all, so this guard prevents reading
            // loc[0] or loc[1] out of range.
            if (loc.length < 2) {
                return null;
            }
            return new GeoPoint(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public boolean getLocationShared() {
        return shareLocationState;
    }

    public void setUserShareLocationState(boolean shareLoc) {
        shareLocationState = shareLoc;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double s) {
        this.speed = s;
    }


    public void setNeedHelp(boolean help) {
        this.help = help;
    }

    /**
     * An idle user never reports needing help, even if the help flag is still set.
     */
    public boolean getNeedsHelp() {
        if (isIdle()) {
            return false;
        }
        return help;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public UpdateSource getLastUpdateSource() {
        return lastUpdateSource;
    }

    public void setLastUpdateSource(UpdateSource lastUpdateSource) {
        this.lastUpdateSource = lastUpdateSource;
    }


    public boolean getLoraHasInternet() {
        return loraHasInternet;
    }

    public void setLoraHasInternet(boolean loraHasInternet) {
        this.loraHasInternet = loraHasInternet;
    }

    public boolean getLoraHasLora() {
        return loraHasLora;
    }

    public void setLoraHasLora(boolean loraHasLora) {
        this.loraHasLora = loraHasLora;
    }

    public boolean getLoraServerRelayed() {
        return loraServerRelayed;
    }

    public void setLoraServerRelayed(boolean loraServerRelayed) {
        this.loraServerRelayed = loraServerRelayed;
    }

    public boolean getLastTimeOut() {
        return lastTimeOut;
    }

    public void setLastTimeOut(boolean timeOut) {
        this.lastTimeOut = timeOut;
    }

    /**
     * Applies only to active users, since an idle user is never reported as timed out.
     */
    public boolean isTimedOut() {
        if (isIdle()) {
            return false;
        }
        // The limit is 120,000 ms, or two minutes. An update 130 s old gives 130,000 > 120,000,
        // which is true.
        return (System.currentTimeMillis() - lastUpdate) > 1000 * 60 * 2;
    }

    /**
     * A user is idle when not sharing, when the location is missing or empty, when no update has
     * been recorded, or when the last update is too old.
     */
    public boolean isIdle() {
        if (!shareLocationState) {
            return true;
        }
        if (lastLocation == null || lastLocation.isEmpty()) {
            return true;
        }
        if (lastUpdate != -1) {
            // The limit is 14,400,000 ms, or four hours. An update five hours old makes the user
            // idle.
            return (System.currentTimeMillis() - lastUpdate) > 1000 * 60 * 60 * 4;
        }
        return true;
    }

    public void setDistanceToMe(double d) {
        distanceToMe = d;
    }

    public double getDistanceToMe() {
        return distanceToMe;
    }

    public MarkerItem getPinMarker() {
        return pinAndTitleMaker;
    }

    public void setMarkerItem(MarkerItem markerItem) {
        pinAndTitleMaker = markerItem;
    }

    public void resetPinMarker() {
        pinAndTitleMaker = null;
    }

    public boolean getLastHelpStatus() {
        return lastHelpStatus;
    }

    public void setLastHelpStatus(boolean lastHelpStatus) {
        this.lastHelpStatus = lastHelpStatus;
    }

    public void setLastIconUpdate(long lastIconUpdate) {
        this.lastIconUpdate = lastIconUpdate;
    }

    public long getLastIconUpdate() {
        return lastIconUpdate;
    }

    public boolean getIgnoreStatus() {
        return ignoreUser;
    }

    public void setIgnoreStatus(boolean ignoreStatus) {
        this.ignoreUser = ignoreStatus;
    }

}

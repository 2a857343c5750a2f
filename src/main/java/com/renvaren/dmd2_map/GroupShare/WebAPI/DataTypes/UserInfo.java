/*
 * Mutable record of one user's account and live-sharing state: credentials, profile, last reported
 * location, speed, help flag, update time, distance and the map marker drawn for the user. Strings
 * default to empty, lastUpdate and distanceToMe to -1, and the marker to null, so callers can tell
 * when a value has not been set yet. getLocation is the only member that computes anything: it
 * parses lastLocation into a GeoPoint.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

public class UserInfo {
    private String username = "";
    private String password = "";
    private String token = "";
    private String email = "";
    private String displayName = "";
    /**
     * Defaults to 0, not to -1 like the other numeric placeholders.
     */
    private long id;
    private String url = "";
    private String description = "";
    private String avatarUrl = "";
    private String avatarUrlSmall = "";
    /**
     * Read by getLocation as "latitude,longitude" text.
     */
    private String lastLocation = "";
    private boolean shareLocationState = false;
    private boolean help;
    private double speed = 0;
    private long lastUpdate = -1;
    private double distanceToMe = -1;

    /**
     * Marker drawn for this user on the map. resetPinMarker clears it back to null.
     */
    private MarkerItem pinAndTitleMaker = null;
    /**
     * Kept separately from help; nothing in this class links the two.
     */
    private boolean lastHelpStatus=false;

    public void setUserName(String username){
        this.username = username;
    }
    public String getUsername(){
        return username;
    }

    public void setUserPass(String password){
        this.password = password;
    }

    public String getUserToken(){
        return token;
    }
    public void setUserToken(String token){
        this.token = token;
    }

    public void setUserEmail(String email){
        this.email = email;
    }
    public String getUserDisplayName() {
        return displayName;
    }
    public void setUserDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public long getUserId() {
        return id;
    }
    public void setUserId(long id) {
        this.id = id;
    }
    public void setUserUrl(String url) {
        this.url = url;
    }
    public void setUserDescription(String description) {
        this.description = description;
    }
    public String getAvatarUrl() {
        return avatarUrl;
    }
    public void setUserAvatar(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
    public String getAvatarUrlSmall() {
        return avatarUrlSmall;
    }
    public void setUserAvatarSmall(String avatarUrlSmall) {
        this.avatarUrlSmall = avatarUrlSmall;
    }
    public void setUserLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }
    public String getUserLastLocation() {
        return lastLocation;
    }
    /**
     * Returns null when the text is null or empty, has no comma, or contains '@'. Otherwise the
     * first two comma-separated parts become latitude and longitude. Example: "52.5,13.4" gives
     * GeoPoint(52.5, 13.4), and any parts after the second are ignored. A part that is not a
     * number makes Double.parseDouble throw NumberFormatException.
     */
    public GeoPoint getLocation() {
        if (lastLocation != null && !lastLocation.isEmpty() && lastLocation.contains(",") && !lastLocation.contains("@")) {
            return new GeoPoint(Double.parseDouble(lastLocation.split(",")[0]),Double.parseDouble(lastLocation.split(",")[1]));
        }
        return null;
    }
    public boolean getLocationShared() {
        return shareLocationState;
    }
    public void setUserShareLocationState(boolean shareLocationState) {
        this.shareLocationState = shareLocationState;
    }
    public double getSpeed() {
        return speed;
    }
    public void setSpeed(double speed) {
        this.speed = speed;
    }
    public void setNeedHelp(boolean help) {
        this.help = help;
    }
    public boolean getNeedsHelp() {
        return help;
    }
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    public long getLastUpdate() {
        return lastUpdate;
    }
    public void setDistanceToMe(double distanceToMe) {
        this.distanceToMe = distanceToMe;
    }
    public double getDistanceToMe() {
        return distanceToMe;
    }
    public MarkerItem getPinMarker() {
        return pinAndTitleMaker;
    }
    public void setMarkerItem(MarkerItem markerItem) {
        this.pinAndTitleMaker = markerItem;
    }
    public void resetPinMarker() {
        this.pinAndTitleMaker = null;
    }
    public boolean getLastHelpStatus() {
        return lastHelpStatus;
    }
    public void setLastHelpStatus(boolean lastHelpStatus) {
        this.lastHelpStatus = lastHelpStatus;
    }
}

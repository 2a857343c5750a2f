/*
 * Holds optional track extension values (speed, color, route profile and a raw adventure-settings
 * string) in an immutable object that only its nested Builder can create. The getters fill in
 * defaults when a value was never set or is empty. Adventure mode is not a separate flag: it is
 * derived from whether the settings string holds any text.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

public class Extensions {

    private final Double mSpeed;
    private final String mTrackColor;
    private final String mRouteProfile;
    private final String mAdventureSettings;

    /**
     * Private, so build() is the only way to create an instance; calling a setter on the builder
     * after build() does not change an object already built.
     */
    private Extensions(Builder builder) {
        mSpeed = builder.mSpeed;
        mTrackColor = builder.mTrackColor;
        mRouteProfile = builder.mRouteProfile;
        mAdventureSettings = builder.mAdventureSettings;
    }

    public Double getSpeed() {
        // A speed that was never set reads as 0, so callers always get a non-null Double.
        return mSpeed == null ? 0d : mSpeed;
    }

    public String getColor() {
        // Null and empty both fall back to the default color name.
        if(mTrackColor==null||mTrackColor.isEmpty()){
            return "Magenta";
        }
        return mTrackColor;
    }

    public String getRouteProfile() {
        // Null or empty falls back to the "road-fast-all" profile.
        if(mRouteProfile==null||mRouteProfile.isEmpty()){
            return "road-fast-all";
        }
        return mRouteProfile;
    }

    /** Raw JSON string of the AdventureSettings extension. */
    public String getAdventureSettings() {
        return mAdventureSettings;
    }

    public boolean isAdventureMode() {
        // True only for non-null, non-empty text; when this is false, getAdventureSettings() may
        // still return null.
        return mAdventureSettings != null && !mAdventureSettings.isEmpty();
    }

    public static class Builder {

        private Double mSpeed;
        private String mTrackColor;
        private String mRouteProfile;
        private String mAdventureSettings;

        /**
         * Each setter returns the same builder for chaining and accepts null, which the getters
         * later replace with defaults.
         */
        public Builder setSpeed(Double speed) {
            mSpeed = speed;
            return this;
        }

        public Builder setColor(String color) {
            mTrackColor = color;
            return this;
        }

        public Builder setRouteProfile(String routeProfile) {
            mRouteProfile = routeProfile;
            return this;
        }

        public Builder setAdventureSettings(String adventureSettings) {
            mAdventureSettings = adventureSettings;
            return this;
        }

        public Extensions build() {
            return new Extensions(this);
        }
    }
}

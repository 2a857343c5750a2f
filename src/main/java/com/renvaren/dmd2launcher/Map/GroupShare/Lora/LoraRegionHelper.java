package com.renvaren.dmd2launcher.Map.GroupShare.Lora;

import android.location.Location;

/**
 * Lora Region Helper
 *
 * Detects the region based on device's GPS location,
 * and provides the appropriate frequency band and channel settings.
 *
 * Each region has a range of channels, and the channel within that range
 * is selected from a hash of the group ID.
 */
public class LoraRegionHelper {

    private static final String TAG = "DMD2Lora";

    // Region check distance - check for new region every 50km
    private static final float REGION_CHECK_DISTANCE_M = 50000; // 50km

    // Default parameters per region
    private static final int EU868_CHANNEL = 18;
    private static final int EU868_POWER = 0;
    private static final boolean EU868_LBT = false; // Listen before talk off

    private static final int US915_CHANNEL = 65;
    private static final int US915_POWER = 0;
    private static final boolean US915_LBT = false;

    private static final int AU915_CHANNEL = 65;
    private static final int AU915_POWER = 0;
    private static final boolean AU915_LBT = false;

    private static final int KR920_CHANNEL = 70;
    private static final int KR920_POWER = 0;
    private static final boolean KR920_LBT = false;

    private static final int AS923_CHANNEL = 70;
    private static final int AS923_POWER = 0;
    private static final boolean AS923_LBT = false;

    private static final int IN865_CHANNEL = 15;
    private static final int IN865_POWER = 0;
    private static final boolean IN865_LBT = false;

    private static final int RU864_CHANNEL = 18;
    private static final int RU864_POWER = 0;
    private static final boolean RU864_LBT = false;

    private static final int BR915_CHANNEL = 65;
    private static final int BR915_POWER = 0;
    private static final boolean BR915_LBT = false;

    // ========== CHANNEL ALLOCATION PER REGION ==========
    // Each region has a range of channels
    // The channel is selected based on a hash of the group ID for diversity within a region

    // US915/AU915/BR915: channels 53-77
    private static final int US_CHANNEL_MIN = 53;
    private static final int US_CHANNEL_MAX = 77;   // 25 channels

    // KR920/AS923_JP: channels 68-73
    private static final int KR920_CHANNEL_MIN = 68;
    private static final int KR920_CHANNEL_MAX = 73;  // 6 channels

    // EU868: channels 14-22
    private static final int EU868_CHANNEL_MIN = 14;
    private static final int EU868_CHANNEL_MAX = 22;   // 9 channels

    // RU864: channels 14-22 (same range as EU868)
    private static final int RU864_CHANNEL_MIN = 14;
    private static final int RU864_CHANNEL_MAX = 22;

    // IN865: channels 15-18
    private static final int IN865_CHANNEL_MIN = 15;
    private static final int IN865_CHANNEL_MAX = 18;

    // Last known region to avoid unnecessary changes
    private String lastRegion = null;
    private String lastGroupId = null;
    private Location lastCheckedLocation = null;

    /**
     * Immutable result of a region check. `region` can differ from what detectRegion returned,
     * because "DEFAULT" and any unknown region are reported as EU868.
     */
    public static class RegionSettings {
        public final String region;
        public final int channel;
        public final int power;
        public final boolean lbt;
        public final String description;

        public RegionSettings(String region, int channel, int power, boolean lbt, String description) {
            this.region = region;
            this.channel = channel;
            this.power = power;
            this.lbt = lbt;
            this.description = description;
        }
    }

    /**
     * Check if region needs update based on current location.
     * Only triggers update if moved more than REGION_CHECK_DISTANCE_M since last check,
     * OR if the group changed.
     *
     * @param currentLocation Current GPS location
     * @param groupId Current group ID (used for channel allocation)
     * @return RegionSettings if region changed, null otherwise
     */
    public RegionSettings checkAndUpdate(Location currentLocation, String groupId) {
        // A null location returns null and leaves all stored state unchanged.
        if (currentLocation == null) {
            return null;
        }

        // Check if group changed
        boolean groupChanged = (groupId != null && !groupId.equals(lastGroupId));

        // If group didn't change, check distance
        if (!groupChanged && lastCheckedLocation != null) {
            // distanceTo gives metres. On the first call lastCheckedLocation is null, so the
            // distance test is skipped and a region is always detected. A null groupId never
            // counts as a group change.
            float distance = currentLocation.distanceTo(lastCheckedLocation);
            // Returning here does not move lastCheckedLocation. Distance is measured from the last
            // point where a region was detected, so slow movement still adds up to 50 km.
            if (distance < REGION_CHECK_DISTANCE_M) {
                return null; // Not moved enough
            }
        }

        // Detect region
        String newRegion = detectRegion(currentLocation.getLatitude(), currentLocation.getLongitude());

        // Check if region changed OR group changed
        if (newRegion.equals(lastRegion) && !groupChanged) {
            // Same region and group: only the reference point moves, so the next detection happens
            // 50 km from here.
            lastCheckedLocation = currentLocation;
            return null;
        }

        // Region or group changed - return new settings
        lastRegion = newRegion;
        // All three fields update together. A null groupId is stored as well, so later
        // one-argument calls fall back to default channels.
        lastCheckedLocation = currentLocation;
        lastGroupId = groupId;
        return getSettingsForRegion(newRegion, groupId);
    }

    /**
     * Overload that uses the last known group.
     */
    public RegionSettings checkAndUpdate(Location currentLocation) {
        // Passing the stored group means groupChanged is always false, so only distance and region
        // changes can produce settings.
        return checkAndUpdate(currentLocation, lastGroupId);
    }

    /**
     * Force check region update (ignores distance check).
     */
    public RegionSettings forceCheck(Location currentLocation, String groupId) {
        // Unlike checkAndUpdate, this returns settings for any non-null location, even when
        // nothing changed.
        if (currentLocation == null) {
            return null;
        }

        String region = detectRegion(currentLocation.getLatitude(), currentLocation.getLongitude());
        lastRegion = region;
        lastCheckedLocation = currentLocation;
        lastGroupId = groupId;
        return getSettingsForRegion(region, groupId);
    }

    /**
     * Overload that uses the last known group.
     */
    public RegionSettings forceCheck(Location currentLocation) {
        return forceCheck(currentLocation, lastGroupId);
    }

    /**
     * Detect region from GPS coordinates.
     * Boundaries are approximate and may overlap at edges.
     */
    static String detectRegion(double latitude, double longitude) {
        // Korea: 33°N - 39°N, 124°E - 132°E
        if (latitude >= 33 && latitude <= 39 && longitude >= 124 && longitude <= 132) {
            // Tested before Japan because this box lies entirely inside the Japan box. Boxes are
            // inclusive and the first match wins.
            return "KR920";
        }

        // Japan: Various coordinates, therefore approximate: 24°N - 46°N, 122°E - 154°E
        if (latitude >= 24 && latitude <= 46 && longitude >= 122 && longitude <= 154) {
            // Also wins over RU864 for 41°N-46°N, 122°E-154°E, because it is tested first.
            return "AS923_JP"; // AS923 Japan variant
        }

        // India: 6°N - 36°N, 68°E - 98°E
        if (latitude >= 6 && latitude <= 36 && longitude >= 68 && longitude <= 98) {
            return "IN865";
        }

        // Australia/New Zealand: 48°S - 10°S, 110°E - 180°E (approximate)
        if (latitude >= -48 && latitude <= -10 && longitude >= 110 && longitude <= 180) {
            return "AU915";
        }

        // Brazil: 34°S - 6°N, 74°W - 34°W
        if (latitude >= -34 && latitude <= 6 && longitude >= -74 && longitude <= -34) {
            return "BR915";
        }

        // US/Canada: 24°N - 72°N, 170°W - 50°W (roughly)
        if (latitude >= 24 && latitude <= 72 && longitude >= -170 && longitude <= -50) {
            return "US915";
        }

        // Russia: Large area, approximate: 41°N - 82°N, 40°E - 180°E
        if (latitude >= 41 && latitude <= 82 && longitude >= 40 && longitude <= 180) {
            // Tested before Europe, so 41°N-72°N, 40°E-45°E resolves to RU864.
            return "RU864";
        }

        // Europe: Approximate boundaries
        // 35°N - 72°N, 25°W - 45°E
        if (latitude >= 35 && latitude <= 72 && longitude >= -25 && longitude <= 45) {
            return "EU868";
        }

        // Fallback when no region matches
        return "DEFAULT";
    }

    /**
     * Get radio settings for a region with group-based channel allocation.
     *
     * @param region The detected region
     * @param groupId The group ID for channel allocation within the region
     */
    static RegionSettings getSettingsForRegion(String region, String groupId) {
        // A null or empty group gets the region's fixed default channel. Any other group gets a
        // channel hashed from its ID.
        int channel;

        // Get channel based on region and group ID hash
        if (groupId != null && !groupId.isEmpty()) {
            channel = getChannelForGroup(region, groupId);
        } else {
            // Fallback to default channel
            channel = getDefaultChannelForRegion(region);
        }

        switch (region) {
            case "EU868":
                return new RegionSettings("EU868", channel, EU868_POWER, EU868_LBT,
                        "EU 868MHz");
            case "US915":
                return new RegionSettings("US915", channel, US915_POWER, US915_LBT,
                        "US/Canada 915MHz");
            case "AU915":
                return new RegionSettings("AU915", channel, AU915_POWER, AU915_LBT,
                        "Australia 915MHz");
            case "KR920":
                return new RegionSettings("KR920", channel, KR920_POWER, KR920_LBT,
                        "Korea 920MHz");
            case "AS923_JP":
                return new RegionSettings("AS923_JP", channel, AS923_POWER, AS923_LBT,
                        "Japan 920MHz");
            case "IN865":
                return new RegionSettings("IN865", channel, IN865_POWER, IN865_LBT,
                        "India 865MHz");
            case "RU864":
                return new RegionSettings("RU864", channel, RU864_POWER, RU864_LBT,
                        "Russia 868MHz");
            case "BR915":
                return new RegionSettings("BR915", channel, BR915_POWER, BR915_LBT,
                        "Brazil 915MHz");
            default:
                // Unknown regions use EU868
                return new RegionSettings("EU868", channel, EU868_POWER, EU868_LBT,
                        "EU 868MHz");
        }
    }

    /**
     * Get default channel for a region (fallback when no group ID).
     */
    private static int getDefaultChannelForRegion(String region) {
        switch (region) {
            case "EU868":
                return EU868_CHANNEL;
            case "US915":
                return US915_CHANNEL;
            case "AU915":
                return AU915_CHANNEL;
            case "KR920":
                return KR920_CHANNEL;
            case "AS923_JP":
                return AS923_CHANNEL;
            case "IN865":
                return IN865_CHANNEL;
            case "RU864":
                return RU864_CHANNEL;
            case "BR915":
                return BR915_CHANNEL;
            default:
                return EU868_CHANNEL;
        }
    }

    /**
     * Calculate channel for a specific group within a region.
     * Uses hash of group ID to distribute groups across available channels.
     *
     * @param region The LoRa region
     * @param groupId The group ID (string identifier)
     * @return The channel number to use for this group
     */
    static int getChannelForGroup(String region, String groupId) {
        int minChannel;
        int maxChannel;

        // groupId must be non-null because its hashCode is taken below. getSettingsForRegion
        // guards this. KR920/AS923_JP and EU868/RU864 share ranges, so those pairs give a group
        // the same channel.
        switch (region) {
            case "US915":
            case "AU915":
            case "BR915":
                // Channels 53-77
                minChannel = US_CHANNEL_MIN;
                maxChannel = US_CHANNEL_MAX;
                break;

            case "KR920":
            case "AS923_JP":
                // Channels 68-73
                minChannel = KR920_CHANNEL_MIN;
                maxChannel = KR920_CHANNEL_MAX;
                break;

            case "EU868":
                // Channels 14-22
                minChannel = EU868_CHANNEL_MIN;
                maxChannel = EU868_CHANNEL_MAX;
                break;

            case "RU864":
                // Channels 14-22 (same as EU)
                minChannel = RU864_CHANNEL_MIN;
                maxChannel = RU864_CHANNEL_MAX;
                break;

            case "IN865":
                // Channels 15-18
                minChannel = IN865_CHANNEL_MIN;
                maxChannel = IN865_CHANNEL_MAX;
                break;

            default:
                // Fallback to EU868 range
                minChannel = EU868_CHANNEL_MIN;
                maxChannel = EU868_CHANNEL_MAX;
                break;
        }

        // Calculate hash of group ID for diversity
        // Clearing the sign bit of hashCode to ensure positive result
        int hash = 0x7fffffff & groupId.hashCode();

        // Calculate channel offset within the available range
        int channelRange = maxChannel - minChannel + 1;
        // String.hashCode is fixed by the Java language, so every member of a group computes the
        // same channel without coordinating. Masking the sign bit keeps the value non-negative,
        // which Math.abs cannot do for Integer.MIN_VALUE. Example: "A" hashes to 65; EU868 gives
        // 65 % 9 = 2, so channel 16; US915 gives 65 % 25 = 15, so channel 68. Different groups can
        // land on the same channel.
        int offset = hash % channelRange;

        return minChannel + offset;
    }

}

package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static factory of per-OEM PID profiles, mapped by the VIN's WMI prefix.
 * Adding a new OEM means writing a builder + registering it.
 *
 * <p>The {@link #fallbackProfile} is the KTM 690 profile.</p>
 */
public abstract class VehicleProfiles {

    /** Map from WMI prefix (uppercase) to its profile. */
    public static final Map<String, VehicleProfile> profilesByWmi = new LinkedHashMap<String, VehicleProfile>();

    /** Profile returned for KTM 690 / Husqvarna 701 VINs. */
    public static final VehicleProfile fallbackProfile = buildKtm690Profile();

    static {
        // Static initializers run in textual order, so this block runs after profilesByWmi exists.
        // Because registerProfile keeps the first mapping, the order of these calls decides shared
        // WMIs.
        registerProfile(buildBmwProfile(),     "WB1", "WB3", "WB4", "WB9", "ZDM");
        registerProfile(buildHondaProfile(),   "MLH", "VTM", "JH2", "1HG");
        registerProfile(buildTriumphProfile(), "SMT");
        registerProfile(buildKtmProfile(),     "VBK");
        // "ZDM" is already registered for BMW above, so only "ZDU" maps to Ducati here.
        registerProfile(buildDucatiProfile(),  "ZDM", "ZDU");
        registerProfile(buildYamahaProfile(),  "JYA", "JYE");
    }

    // ==================================================================
    // Public API
    // ==================================================================

    /**
     * Finds a matching brand profile based on the VIN's WMI prefix.
     *
     * @param vin 17-character VIN (or any prefix of it), case-insensitive
     * @return the matching profile, or {@code null} when no WMI matches
     */
    public static VehicleProfile findProfileForVin(String vin) {
        // Fewer than 3 characters cannot hold a WMI, so the result is null.
        if (vin == null || vin.length() < 3) return null;

        // Locale.US matches the uppercasing used for the map keys in registerProfile.
        String prefix = vin.toUpperCase(Locale.US);
        // VBK followed by LE or UB selects the KTM 690 profile
        if (isKtmVin(prefix)) return fallbackProfile;

        // Only the first three characters are used; the rest of the VIN is ignored.
        String wmi = prefix.substring(0, 3);
        return profilesByWmi.get(wmi);
    }

    /**
     * Returns the KTM 690 profile.
     *
     * @return the fallback profile
     */
    public static VehicleProfile getFallbackProfile() {
        return fallbackProfile;
    }

    /**
     * Returns all distinct profiles registered against {@link #profilesByWmi}
     * plus the {@link #getFallbackProfile()}.
     *
     * @return a read-only list of the unique profiles
     */
    public static List<VehicleProfile> getAllProfiles() {
        List<VehicleProfile> ordered = new ArrayList<VehicleProfile>();
        for (VehicleProfile profile : profilesByWmi.values()) {
            // VehicleProfile does not override equals, so this removes repeats of the same
            // instance. The order follows the first WMI registered for each profile.
            if (!ordered.contains(profile)) {
                ordered.add(profile);
            }
        }
        // The fallback is appended last and is not checked against the profiles already in the
        // list.
        ordered.add(fallbackProfile);
        return Collections.unmodifiableList(ordered);
    }

    /** Registers a profile for each WMI; the first registration of a WMI wins. */
    public static void registerProfile(VehicleProfile profile, String... wmis) {
        for (String wmi : wmis) {
            if (wmi != null) {
                // Null WMIs are skipped. putIfAbsent keeps the existing profile when a WMI
                // repeats, so later registrations cannot replace it.
                profilesByWmi.putIfAbsent(wmi.toUpperCase(Locale.US), profile);
            }
        }
    }

    /** True when the VIN starts with VBK and positions 3-4 are LE or UB. */
    public static boolean isKtmVin(String vin) {
        if (vin == null || vin.length() < 5) return false;
        // The comparison is case-insensitive, and the offsets are zero-based: "LE"/"UB" are the
        // 4th and 5th characters.
        if (!vin.regionMatches(true, 0, "VBK", 0, 3)) return false;
        return vin.regionMatches(true, 3, "LE", 0, 2)
                || vin.regionMatches(true, 3, "UB", 0, 2);
    }

    // ==================================================================
    // KTM profile
    // ==================================================================

    public static VehicleProfile buildKtmProfile() {
        // Every decoder in this profile returns byte 0 unscaled. 0x2102 is sent to header "7E0";
        // the other PIDs use the default header.
        List<PidDefinition> pids = new ArrayList<PidDefinition>();
        PidDefinition.PollRate fast = PidDefinition.PollRate.FAST;

        // Current gear
        pids.add(createPid("KTM", 0x2007, "ktm_gear", "Current Gear", "Powertrain", "", 1, fast, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));

        // Current gear on 690 / 701 / 700, sent to header 7E0
        pids.add(createPidWithHeader("KTM", 0x2102, "7E0", "ktm_gear_690", "Current Gear (690/701/700)", "Powertrain", "", 1, fast, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));

        // Riding mode
        pids.add(createPid("KTM", 0x2010, "ktm_ride_mode", "Ride Mode", "Powertrain", "", 1, PidDefinition.PollRate.MEDIUM, 0.0f, 5.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));

        return new VehicleProfile("KTM / Husqvarna", pids);
    }

    // ==================================================================
    // Honda profile
    // ==================================================================

    public static VehicleProfile buildHondaProfile() {
        List<PidDefinition> pids = new ArrayList<PidDefinition>();
        PidDefinition.PollRate fast = PidDefinition.PollRate.FAST;

        pids.add(createPid("Honda", 0x1103, "honda_gear", "Current Gear", "Powertrain", "", 1, fast, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        pids.add(createPid("Honda", 0x1120, "honda_dct", "DCT Mode", "Powertrain", "", 1, PidDefinition.PollRate.MEDIUM, 0.0f, 4.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        pids.add(createPid("Honda", 0x1140, "honda_hstc", "Traction Control", "Chassis", "", 1, PidDefinition.PollRate.SLOW, 0.0f, 3.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));

        // The battery PID goes into extraPid, not into pids, so code that iterates pids alone does
        // not see it.
        return new VehicleProfile("Honda", pids, buildHondaBatteryPid());
    }

    /** Honda-specific battery voltage PID (PID 0x0110 mode 0x22, data[29]/10). */
    public static PidDefinition buildHondaBatteryPid() {
        // Length 30 is needed because the decoder reads b[29]. Example: 0x8A = 138 gives 13.8 V;
        // the 25.5 maximum is 255 / 10.
        return createPid("Honda", 0x0110, "honda_battery_voltage", "Battery Voltage (Honda)", "Electrical", "V", 30,
                PidDefinition.PollRate.SLOW, 0.0f, 25.5f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[29] / 10.0f; } });
    }

    // ==================================================================
    // BMW profile
    // ==================================================================

    public static VehicleProfile buildBmwProfile() {
        List<PidDefinition> pids = new ArrayList<PidDefinition>();
        PidDefinition.PollRate fast  = PidDefinition.PollRate.FAST;
        PidDefinition.PollRate med   = PidDefinition.PollRate.MEDIUM;

        pids.add(createPid("BMW", 0x2200, "bmw_gear", "Current Gear", "Powertrain", "", 1, fast, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        pids.add(createPid("BMW", 0x2201, "bmw_ride_mode", "Ride Mode", "Powertrain", "", 1, med, 0.0f, 255.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        // The cast to short makes the 16-bit big-endian value signed. Example: 0xFF38 gives -200,
        // which is -20.0°.
        pids.add(createPid("BMW", 0x250C, "bmw_lean_angle", "Lean Angle", "Chassis", "°", 2, fast, -90.0f, 90.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return (short)((b[0] << 8) | b[1]) / 10.0f; } }));

        return new VehicleProfile("BMW Motorrad", pids);
    }

    // ==================================================================
    // Triumph profile
    // ==================================================================

    public static VehicleProfile buildTriumphProfile() {
        List<PidDefinition> pids = new ArrayList<PidDefinition>();

        pids.add(createPid("Triumph", 0x0105, "triumph_gear", "Current Gear", "Powertrain", "", 1, PidDefinition.PollRate.FAST, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        pids.add(createPid("Triumph", 0x0120, "triumph_mode", "Ride Mode", "Powertrain", "", 1, PidDefinition.PollRate.MEDIUM, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));

        return new VehicleProfile("Triumph", pids);
    }

    // ==================================================================
    // Ducati profile
    // ==================================================================

    public static VehicleProfile buildDucatiProfile() {
        List<PidDefinition> pids = new ArrayList<PidDefinition>();
        PidDefinition.PollRate fast   = PidDefinition.PollRate.FAST;
        PidDefinition.PollRate med    = PidDefinition.PollRate.MEDIUM;
        PidDefinition.PollRate slow   = PidDefinition.PollRate.SLOW;

        pids.add(createPid("Ducati", 0x2105, "ducati_gear", "Current Gear", "Powertrain", "", 1, fast, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        pids.add(createPid("Ducati", 0x2110, "ducati_mode", "Ride Mode", "Powertrain", "", 1, med, 0.0f, 7.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        pids.add(createPid("Ducati", 0x2120, "ducati_dtc", "DTC Level", "Chassis", "", 1, slow, 0.0f, 8.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));

        return new VehicleProfile("Ducati", pids);
    }

    // ==================================================================
    // Yamaha profile
    // ==================================================================

    public static VehicleProfile buildYamahaProfile() {
        List<PidDefinition> pids = new ArrayList<PidDefinition>();

        pids.add(createPid("Yamaha", 0x01A0, "yamaha_gear", "Current Gear", "Powertrain", "", 1, PidDefinition.PollRate.FAST, 0.0f, 6.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));
        pids.add(createPid("Yamaha", 0x01A1, "yamaha_dmode", "Drive Mode", "Powertrain", "", 1, PidDefinition.PollRate.MEDIUM, 0.0f, 3.0f,
                new PidDefinition.ValueDecoder() { public float decode(int[] b) { return b[0]; } }));

        return new VehicleProfile("Yamaha", pids);
    }

    // ==================================================================
    // KTM 690 profile — fallback
    // ==================================================================

    public static VehicleProfile buildKtm690Profile() {
        // This calls buildKtmProfile again and copies its unmodifiable list, so adding to it
        // leaves the registered KTM profile unchanged.
        List<PidDefinition> pids = new ArrayList<PidDefinition>(buildKtmProfile().pids);

        // Gear read from the raw CAN frame 0x129 (8 bytes).
        pids.add(new PidDefinition(
                0x100, 0x129, "ktm_gear_can129",
                "Current Gear (690 CAN)", "Powertrain", "",
                8, new PidDefinition.ValueDecoder() {
            @Override
            public float decode(int[] bytes) { return decodeKtmGear(bytes[0]); }
        },
                0.0f, 6.0f, PidDefinition.PollRate.FAST, "KTM"));

        return new VehicleProfile("KTM 690 / Husqvarna 701", pids);
    }

    /**
     * Decodes byte 0 of CAN frame 0x129 to a gear number.
     * The high nibble is the gear; nibble 5 with bit 1 set reads as 6,
     * values above 6 are invalid.
     */
    public static float decodeKtmGear(int b) {
        // Example: 0x30 gives 3, 0x52 gives 6, 0x50 gives 5, and 0x70 gives NaN. A high nibble of
        // 6 also reads as 6.
        int gear = (b >> 4) & 0xF;
        if (gear == 5 && (b & 0x02) != 0) return 6.0f;
        if (gear > 6) return Float.NaN;
        return (float) gear;
    }

    // ==================================================================
    // Builder helpers
    // ==================================================================

    /** Creates a mode 0x22 {@link PidDefinition} with the OEM tag baked in. */
    public static PidDefinition createPid(String oem, int pid, String key, String label,
                                           String category, String unit, int length,
                                           PidDefinition.PollRate rate,
                                           float min, float max,
                                           PidDefinition.ValueDecoder decoder) {
        // All profile PIDs built here use mode 0x22, so they are requested as "22" + 4 hex digits
        // and answered with "62" + the same 4 digits.
        return new PidDefinition(0x22, pid, key, label, category, unit, length, decoder, min, max, rate, oem);
    }

    /** Like {@link #createPid} but with the given CAN header. */
    public static PidDefinition createPidWithHeader(String oem, int pid, String header, String key,
                                                     String label, String category, String unit,
                                                     int length, PidDefinition.PollRate rate,
                                                     float min, float max,
                                                     PidDefinition.ValueDecoder decoder) {
        return new PidDefinition(0x22, pid, key, label, category, unit, length, decoder,
                min, max, rate, oem, header);
    }

    /** Bundle of an OEM name and the PIDs that belong to it. */
    public static final class VehicleProfile {
        public final String name;
        public final List<PidDefinition> pids;

        /** Optional additional PID, {@code null} when absent. */
        public final PidDefinition extraPid;

        public VehicleProfile(String name, List<PidDefinition> pids) {
            this(name, pids, null);
        }

        public VehicleProfile(String name, List<PidDefinition> pids, PidDefinition extraPid) {
            this.name = name;
            // This is an unmodifiable view of the caller's list, not a copy, so later changes to
            // that list still show through.
            this.pids = Collections.unmodifiableList(pids);
            this.extraPid = extraPid;
        }
    }
}

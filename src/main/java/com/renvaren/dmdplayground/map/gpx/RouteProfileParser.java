/*
 * Translates routing profile keys such as "road-fun-avoid--tolls--river" into RouteProfile objects
 * and back. It also turns a profile into the routing file to load and a map of "1"/"0" request
 * parameters. parseProfile reads motorcycle keys directly; car and truck keys, detected by
 * vehicleTypeOf, go to parseProfileWithVehicle, which drops "--tall", swaps the alias prefix for
 * its motorcycle prefix, parses again and narrows the result to what the vehicle uses.
 * profileString reverses parsing and hands car and truck profiles to vehicleProfileKey, which
 * builds the motorcycle string and swaps the prefix back. toMap, buildRequestParams and
 * getRoutingFile read a RouteProfile's flags, with buildOptions and the three options classes
 * building the parameter maps.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class without creating an instance.
 */
public abstract class RouteProfileParser {

    // Car and truck profile prefixes with the motorcycle profile each one is based on.
    public static final String[][] profileAliases = {
        {"4x4-road", "road-fast"},
        {"4x4-scenic", "road-fun"},
        {"4x4-match-any", "gpx-match-any"},
        {"4x4-easy", "offroad-easy"},
        {"4x4-medium", "offroad-medium"},
        {"4x4-hard", "offroad-hard"},
        {"truck", "road-fast"},
    };


    /**
     * Kind of route chosen from the key prefix in parseProfile; MATCH_TRACK takes no options, and
     * keys that match no prefix fall back to ROAD_FAST.
     */
    public enum ProfileType {
        ROAD_FAST, ROAD_FUN, OFFROAD, MATCH_ANY, MATCH_TRACK
    }


    /**
     * Used only by OFFROAD profiles. A missing difficulty is treated as MEDIUM by buildOptions,
     * the car branch of getRoutingFile and vehicleProfileKey, while the motorcycle branch of
     * getRoutingFile falls back to the generic OFFROAD file.
     */
    public enum Difficulty {EASY, MEDIUM, HARD}


    /**
     * Routing profile files named with the ".brf" extension that parseProfile strips from keys;
     * getRoutingFile and routingFileFor choose among them.
     */
    public enum RoutingFile {
        // Motorcycle
        ROAD_FAST("road-fast.brf"),
        ROAD_FUN("road-fun.brf"),
        OFFROAD("offroad.brf"),
        OFFROAD_EASY("offroad-easy.brf"),
        OFFROAD_MEDIUM("offroad-medium.brf"),
        OFFROAD_HARD("offroad-hard.brf"),
        MATCH_ANY("gpx-match-any.brf"),
        MATCH_TRACK("gpx-match-track.brf"),
        // 4x4
        CAR_ROAD("4x4-road.brf"),
        CAR_SCENIC("4x4-scenic.brf"),
        CAR_MATCH_ANY("4x4-match-any.brf"),
        CAR_EASY("4x4-easy.brf"),
        CAR_MEDIUM("4x4-medium.brf"),
        CAR_HARD("4x4-hard.brf"),
        // Truck
        TRUCK("truck.brf");

        public final String fileName;

        RoutingFile(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }


    /**
     * Decides which key family and routing file apply; RouteProfile starts as MOTORCYCLE and
     * parseProfileWithVehicle overwrites it.
     */
    public enum VehicleType {MOTORCYCLE, CAR, TRUCK}

    // Builds the routing parameter map for a profile type; null for the match types.
    public static Map buildOptions(ProfileType type,
                                   boolean avoidToll, boolean avoidMotorways,
                                   Difficulty difficulty, boolean considerTown, boolean considerForest,
                                   boolean considerRiver, boolean considerNoise,
                                   boolean considerTraffic, boolean avoidPrimary, boolean avoidSecondary,
                                   boolean avoidTertiary, boolean avoidUrban) {
        // Only ROAD_FAST, ROAD_FUN and OFFROAD produce a map; the match types fall out of the
        // switch to the null return. The toll, motorway and consider flags are not read for
        // OFFROAD, and the road class flags are not read for ROAD_FAST.
        switch (type) {
            case ROAD_FAST: {
                // The waypoint catching range is 10 when motorways are avoided and 30 otherwise,
                // so avoidMotorways=false sends waypointCatchingRange "30".
                int range = avoidMotorways ? 10 : 30;
                return new BasicRouteOptions(avoidToll, avoidMotorways, range).toMap();
            }
            case ROAD_FUN:
                // ROAD_FUN always uses range 10, whatever avoidMotorways is.
                return new ExtendedRouteOptions(avoidToll, avoidMotorways, 10, considerTown, considerForest, considerRiver, considerNoise, considerTraffic, avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban).toMap();
            case OFFROAD:
                // Medium and hard always avoid all four road classes.
                Difficulty d = difficulty != null ? difficulty : Difficulty.MEDIUM;
                // A null difficulty becomes MEDIUM here, so it gets the forced avoid-all map. Only
                // EASY passes the caller's four flags through, and the four-argument
                // RoadAvoidOptions constructor leaves the gate, ford and other offroad flags at
                // false.
                switch (d) {
                    case EASY:
                        return new RoadAvoidOptions(avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban).toMap();
                    case MEDIUM:
                    case HARD:
                        return new RoadAvoidOptions(true, true, true, true).toMap();
                    default:
                        break;
                }
        }
        return null;
    }


    /**
     * Parsed form of one profile key. The constructor fixes the type and the road and scenic
     * flags; the offroad extras, match parameters, tall flag and vehicle type are public mutable
     * fields that the parser sets after construction, so a profile is complete only once
     * parseProfile or parseProfileWithVehicle returns it.
     */
    public static class RouteProfile {
        public final ProfileType profileType;
        // ROAD_FAST and ROAD_FUN
        public final boolean avoidTolls;
        public final boolean avoidMotorways;
        // OFFROAD
        public final Difficulty difficulty;
        // ROAD_FUN; the road avoidance flags also apply to OFFROAD
        public final boolean considerTown, considerForest, considerRiver;
        public final boolean considerNoise, considerTraffic;
        public final boolean avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban;
        // OFFROAD
        public boolean avoidGates, avoidFords, fourWheelDrive, onPrivate, noPermit;
        public boolean footbikePaths;
        // MATCH_ANY
        public Map extraParams;


        /**
         * Set by parseProfileWithVehicle: true for every truck, and for cars when the key carried
         * "--tall" and the type is not MATCH_ANY.
         */
        public boolean tallVehicle;

        public VehicleType vehicleType = VehicleType.MOTORCYCLE;

        /**
         * Short form with town and forest considered, river, noise and traffic off, primary and
         * secondary roads allowed, and tertiary and urban roads avoided; these are the same
         * defaults parseProfile starts from for ROAD_FUN.
         */
        public RouteProfile(ProfileType profileType, boolean avoidTolls, boolean avoidMotorways, Difficulty difficulty) {
            this(profileType, avoidTolls, avoidMotorways, difficulty, true, true, false, false, false, false, false, true, true);
        }

        public RouteProfile(ProfileType profileType,
                            boolean avoidTolls, boolean avoidMotorways, Difficulty difficulty,
                            boolean considerTown, boolean considerForest, boolean considerRiver,
                            boolean considerNoise, boolean considerTraffic,
                            boolean avoidPrimary, boolean avoidSecondary,
                            boolean avoidTertiary, boolean avoidUrban) {
            this.profileType = profileType;
            this.avoidTolls = avoidTolls;
            this.avoidMotorways = avoidMotorways;
            this.difficulty = difficulty;
            this.considerTown = considerTown;
            this.considerForest = considerForest;
            this.considerRiver = considerRiver;
            this.considerNoise = considerNoise;
            this.considerTraffic = considerTraffic;
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
        }


        /**
         * OFFROAD yields only its five extra flags, without the road class flags. MATCH_ANY
         * returns the extraParams object itself, so changing the result changes the profile, and a
         * null field gives null. Other types go through buildOptions, and MATCH_TRACK's null is
         * replaced by an empty map so the tall flag can still be added.
         */
        public final Map toMap() {
            Map map;
            switch (profileType) {
                case OFFROAD: {
                    map = new HashMap();
                    map.put("avoid_gates", avoidGates ? "1" : "0");
                    map.put("avoid_fords", avoidFords ? "1" : "0");
                    map.put("fwd_priority", fourWheelDrive ? "1" : "0");
                    map.put("allow_private_road", onPrivate ? "1" : "0");
                    map.put("avoid_permit", noPermit ? "1" : "0");
                    break;
                }
                case MATCH_ANY:
                    return extraParams;
                default:
                    map = buildOptions(profileType, avoidTolls, avoidMotorways, difficulty, considerTown, considerForest, considerRiver, considerNoise, considerTraffic, avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban);
                    if (map == null) {
                        map = new HashMap();
                    }
            }
            // Only CAR adds tall_vehicle; a TRUCK map has no tall key. For example, a tall 4x4
            // road profile yields the ROAD_FAST map plus tall_vehicle "1".
            if (vehicleType == VehicleType.CAR) {
                map.put("tall_vehicle", tallVehicle ? "1" : "0");
            }
            return map;
        }


        /**
         * Trucks use the truck file whatever the type. Cars map ROAD_FUN to scenic, OFFROAD by
         * difficulty with MEDIUM for null, and MATCH_ANY to the car match file; everything else,
         * including MATCH_TRACK, goes to the car road file.
         */
        public RoutingFile getRoutingFile() {
            if (vehicleType == VehicleType.TRUCK) return RoutingFile.TRUCK;
            if (vehicleType == VehicleType.CAR) {
                switch (profileType) {
                    case ROAD_FUN:
                        return RoutingFile.CAR_SCENIC;
                    case OFFROAD:
                        Difficulty difficulty = this.difficulty;
                        if (difficulty != null) {
                            switch (difficulty) {
                                case EASY:
                                    return RoutingFile.CAR_EASY;
                                case MEDIUM:
                                    return RoutingFile.CAR_MEDIUM;
                                case HARD:
                                    return RoutingFile.CAR_HARD;
                            }
                        }
                        return RoutingFile.CAR_MEDIUM;
                    case MATCH_ANY:
                        return RoutingFile.CAR_MATCH_ANY;
                }
                return RoutingFile.CAR_ROAD;
            }
            // A motorcycle OFFROAD profile with a difficulty picks its per-difficulty file. With a
            // null difficulty it drops through to routingFileFor, which returns the generic
            // OFFROAD file rather than OFFROAD_MEDIUM.
            if (this.profileType == ProfileType.OFFROAD) {
                Difficulty difficulty1 = this.difficulty;
                if (difficulty1 != null) {
                    switch (difficulty1) {
                        case EASY:
                            return RoutingFile.OFFROAD_EASY;
                        case MEDIUM:
                            return RoutingFile.OFFROAD_MEDIUM;
                        case HARD:
                            return RoutingFile.OFFROAD_HARD;
                    }
                }
            }

            return routingFileFor(this.profileType);
        }


        /**
         * Car and truck profiles reuse toMap. For motorcycles, OFFROAD sends all ten
         * RoadAvoidOptions flags, including the four road classes and the footbike flag that toMap
         * leaves out. MATCH_ANY returns extraParams as is, and the rest go through buildOptions,
         * which gives null for MATCH_TRACK because no empty-map substitute is made here.
         */
        public Map buildRequestParams() {
            if (vehicleType != VehicleType.MOTORCYCLE) return toMap();

            Map params;
            switch (this.profileType) {
                case OFFROAD:
                    return new RoadAvoidOptions(avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban, avoidGates, avoidFords, fourWheelDrive, onPrivate, noPermit, footbikePaths).toMap();
                case MATCH_ANY:
                    return this.extraParams;
                default:
                    params = buildOptions(this.profileType, this.avoidTolls, this.avoidMotorways, this.difficulty, this.considerTown, this.considerForest, this.considerRiver, this.considerNoise, this.considerTraffic, this.avoidPrimary, this.avoidSecondary, this.avoidTertiary, this.avoidUrban);
                    return params;
            }
        }
    }


    /**
     * ROAD_FAST parameters: the two avoid flags as "1" or "0" and the waypoint range as a decimal
     * string.
     */
    public static class BasicRouteOptions {
        public final boolean avoidToll;
        public final boolean avoidMotorways;
        public final int waypointRange;

        public BasicRouteOptions(boolean avoidToll, boolean avoidMotorways, int waypointRange) {
            this.avoidToll = avoidToll;
            this.avoidMotorways = avoidMotorways;
            this.waypointRange = waypointRange;
        }

        public Map toMap() {
            Map map = new HashMap();
            map.put("avoid_toll", avoidToll ? "1" : "0");
            map.put("avoid_motorways", avoidMotorways ? "1" : "0");
            map.put("waypointCatchingRange", String.valueOf(waypointRange));
            return map;
        }
    }


    /**
     * ROAD_FUN parameters: the BasicRouteOptions keys plus five scenic weights and four road
     * avoidance flags, each sent as "1" or "0".
     */
    public static class ExtendedRouteOptions {
        public final boolean avoidToll;
        public final boolean avoidMotorways;
        public final int waypointRange;
        public final boolean considerTown, considerForest, considerRiver;
        public final boolean considerNoise, considerTraffic;
        public final boolean avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban;

        public ExtendedRouteOptions(boolean avoidToll, boolean avoidMotorways, int waypointRange,
                                    boolean considerTown, boolean considerForest, boolean considerRiver,
                                    boolean considerNoise, boolean considerTraffic,
                                    boolean avoidPrimary, boolean avoidSecondary,
                                    boolean avoidTertiary, boolean avoidUrban) {
            this.avoidToll = avoidToll;
            this.avoidMotorways = avoidMotorways;
            this.waypointRange = waypointRange;
            this.considerTown = considerTown;
            this.considerForest = considerForest;
            this.considerRiver = considerRiver;
            this.considerNoise = considerNoise;
            this.considerTraffic = considerTraffic;
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
        }

        public Map toMap() {
            Map map = new HashMap();
            map.put("avoid_toll", avoidToll ? "1" : "0");
            map.put("avoid_motorways", avoidMotorways ? "1" : "0");
            map.put("waypointCatchingRange", String.valueOf(waypointRange));
            map.put("consider_town", considerTown ? "1" : "0");
            map.put("consider_forest", considerForest ? "1" : "0");
            map.put("consider_river", considerRiver ? "1" : "0");
            map.put("consider_noise", considerNoise ? "1" : "0");
            map.put("consider_traffic", considerTraffic ? "1" : "0");
            map.put("avoid_primary", avoidPrimary ? "1" : "0");
            map.put("avoid_secondary", avoidSecondary ? "1" : "0");
            map.put("avoid_tertiary", avoidTertiary ? "1" : "0");
            map.put("avoid_urban", avoidUrban ? "1" : "0");
            return map;
        }
    }


    /**
     * OFFROAD parameters: four road class flags and six offroad extras, with every key present in
     * the map whatever its value.
     */
    public static class RoadAvoidOptions {
        public final boolean avoidPrimary;
        public final boolean avoidSecondary;
        public final boolean avoidTertiary;
        public final boolean avoidUrban;
        public final boolean avoidGates;
        public final boolean avoidFords;
        public final boolean fwdPriority;
        public final boolean allowPrivateRoad;
        public final boolean avoidPermit;
        public final boolean allowFootbike;

        /**
         * Road class flags only; the six offroad extras default to false.
         */
        public RoadAvoidOptions(boolean avoidPrimary, boolean avoidSecondary,
                                boolean avoidTertiary, boolean avoidUrban) {
            this(avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban,
                    false, false, false, false, false, false);
        }

        public RoadAvoidOptions(boolean avoidPrimary, boolean avoidSecondary,
                                boolean avoidTertiary, boolean avoidUrban,
                                boolean avoidGates, boolean avoidFords,
                                boolean fwdPriority, boolean allowPrivateRoad,
                                boolean avoidPermit, boolean allowFootbike) {
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
            this.avoidGates = avoidGates;
            this.avoidFords = avoidFords;
            this.fwdPriority = fwdPriority;
            this.allowPrivateRoad = allowPrivateRoad;
            this.avoidPermit = avoidPermit;
            this.allowFootbike = allowFootbike;
        }

        public Map toMap() {
            Map map = new HashMap();
            map.put("avoid_primary", avoidPrimary ? "1" : "0");
            map.put("avoid_secondary", avoidSecondary ? "1" : "0");
            map.put("avoid_tertiary", avoidTertiary ? "1" : "0");
            map.put("avoid_urban", avoidUrban ? "1" : "0");
            map.put("avoid_gates", avoidGates ? "1" : "0");
            map.put("avoid_fords", avoidFords ? "1" : "0");
            map.put("fwd_priority", fwdPriority ? "1" : "0");
            map.put("allow_private_road", allowPrivateRoad ? "1" : "0");
            map.put("avoid_permit", avoidPermit ? "1" : "0");
            map.put("allow_footbike", allowFootbike ? "1" : "0");
            return map;
        }
    }


    /**
     * Maps each ProfileType to the appropriate RoutingFile.
     */
    public static RoutingFile routingFileFor(RouteProfileParser.ProfileType profileType) {
        // Looks only at the type and ignores difficulty and vehicle, so OFFROAD always gets the
        // generic file; ROAD_FAST and any other value share the default branch. A null profileType
        // throws NullPointerException at the switch.
        switch (profileType) {
            case OFFROAD:
                return RoutingFile.OFFROAD;
            case ROAD_FUN:
                return RoutingFile.ROAD_FUN;
            case MATCH_ANY:
                return RoutingFile.MATCH_ANY;
            case MATCH_TRACK:
                return RoutingFile.MATCH_TRACK;
            case ROAD_FAST:
            default:
                return RoutingFile.ROAD_FAST;
        }
    }


    /**
     * True for both CAR and TRUCK keys, since it only checks that the key is not MOTORCYCLE; null
     * gives false instead of reaching vehicleTypeOf.
     */
    public static boolean isCarProfile(String profile) {
        return profile != null && vehicleTypeOf(profile) != VehicleType.MOTORCYCLE;
    }


    /**
     * Rewrites a car or truck key into its motorcycle form, parses that, then trims the result to
     * what the vehicle uses. Example: "4x4-medium--4wd--tall" loses "--tall", becomes
     * "offroad-medium--4wd", parses as a MEDIUM OFFROAD profile with four-wheel drive, and comes
     * back as an OFFROAD CAR profile with tallVehicle true.
     */
    public static RouteProfile parseProfileWithVehicle(String profileKey, VehicleType vehicle) {
        // "--tall" is removed wherever it appears before the alias check, so it may sit anywhere
        // in the key; vehicleProfileKey can place it before "--useter".
        boolean tall = profileKey.contains("--tall");
        String stripped = profileKey.replace("--tall", "");

        // Only the first matching alias is applied. The rewritten key starts with a motorcycle
        // prefix, so parseProfile below sees MOTORCYCLE and does not call back here; a key with no
        // alias is parsed unchanged.
        for (String[] a : profileAliases) {
            if (stripped.startsWith(a[0])) {
                stripped = a[1] + stripped.substring(a[0].length());
                break;
            }
        }

        RouteProfile base = parseProfile(stripped);

        RouteProfile profile;

        // For a vehicle, OFFROAD starts again from fixed defaults with tolls, motorways and every
        // road class flag cleared, and copies only the offroad extras. Four-wheel drive is dropped
        // for EASY, and footbike paths are always off.
        if (base.profileType == ProfileType.OFFROAD) {
            profile = new RouteProfile(ProfileType.OFFROAD,
                    false, false, base.difficulty,
                    true, true, false, false, false,
                    false, false, false, false);
            profile.avoidGates = base.avoidGates;
            profile.avoidFords = base.avoidFords;
            profile.fourWheelDrive = base.fourWheelDrive && base.difficulty != Difficulty.EASY;
            profile.onPrivate = base.onPrivate;
            profile.noPermit = base.noPermit;
            profile.footbikePaths = false;
        } else if (vehicle == VehicleType.TRUCK) {
            profile = new RouteProfile(ProfileType.ROAD_FAST,
                    base.avoidTolls, base.avoidMotorways, null);
        } else {
            // Car road, scenic and match profiles keep the parsed object unchanged.
            profile = base;
        }

        profile.vehicleType = vehicle;
        // Trucks are always tall; for cars the key's "--tall" counts except on MATCH_ANY.
        profile.tallVehicle = vehicle == VehicleType.TRUCK ||
                (tall && profile.profileType != ProfileType.MATCH_ANY);
        return profile;
    }


    /**
     * Accepts keys with or without ".brf"; car and truck keys are handed to
     * parseProfileWithVehicle. Motorcycle keys are classified by prefix, then the flags after the
     * known prefix are read with substring checks, so their order does not matter. Unknown keys
     * yield a plain ROAD_FAST profile with every option at its default.
     */
    public static RouteProfile parseProfile(String s) {
        s = s.replace(".brf", "");
        VehicleType vehicle = vehicleTypeOf(s);
        if (vehicle != VehicleType.MOTORCYCLE) {
            return parseProfileWithVehicle(s, vehicle);
        }

        boolean avoidPrimary = false, avoidSecondary = false,
                avoidTertiary = false, avoidUrban = false;
        boolean avoidGates = false, avoidFords = false, fwdPriority = false,
                allowPrivate = false, avoidPermit = false,
                considerNoise = false, considerTraffic = false;
        Difficulty difficulty = null;
        ProfileType type;

        if (s.startsWith("road-fast")) {
            type = ProfileType.ROAD_FAST;
        } else if (s.startsWith("road-fun")) {
            type = ProfileType.ROAD_FUN;
            // ROAD_FUN starts with tertiary and urban roads avoided; "--useter" and "--useurb"
            // later turn them back on.
            avoidUrban = true;
            avoidTertiary = true;
        } else if (s.startsWith("offroad")) {
            type = ProfileType.OFFROAD;
            // Difficulty is searched for in the whole key, not only the prefix:
            // "offroad-hard--avdford" gives HARD, and a bare "offroad" gives MEDIUM.
            difficulty = s.contains("easy") ? Difficulty.EASY :
                    s.contains("hard") ? Difficulty.HARD : Difficulty.MEDIUM;
        } else if (s.equals("gpx-match-track") || s.equals("match-track")) {
            type = ProfileType.MATCH_TRACK;
            return new RouteProfile(type, false, false, null);
        } else if (s.startsWith("gpx-match-any") || s.startsWith("match-any")) {
            type = ProfileType.MATCH_ANY;
            RouteProfile p = new RouteProfile(type, false, false, null);
            java.util.Map m = new java.util.HashMap();
            // Each match-any parameter defaults to "1", and its flag turns it to "0":
            // "gpx-match-any--nogates" gives ignore_barriers "0" with the other three at "1".
            // profileString reverses this by writing a flag for each "0".
            m.put("allow_no_motor", s.contains("--legalmv") ? "0" : "1");
            m.put("ignore_barriers", s.contains("--nogates") ? "0" : "1");
            m.put("allow_permit", s.contains("--nopermit") ? "0" : "1");
            m.put("allow_private", s.contains("--nopriv") ? "0" : "1");
            p.extraParams = m;
            return p;
        } else {
            type = ProfileType.ROAD_FAST; // fallback
            return new RouteProfile(type, false, false, null);
        }

        // Toll and motorway choices are read from the whole key:
        // "road-fast-avoid--tolls--motorways" sets both, and "road-fun-avoid--motorways" sets only
        // motorways.
        boolean avoidToll = s.contains("avoid--tolls");
        boolean avoidMotorways = s.contains("--motorways");

        boolean considerTown = true, considerForest = true,
                considerRiver = false;
        // stripProfilePrefix returns an empty string when the key starts with none of its known
        // prefixes, and every suffix flag below then keeps its default; for example
        // "offroad--avdford" parses with avoidFords false.
        String rest = stripProfilePrefix(s);

        if (rest != null && !rest.isEmpty()) {
            // Town and forest stay considered unless negated, while river, noise and traffic apply
            // only when named; primary and secondary avoidance is read for every type.
            considerTown = !rest.contains("--notown");
            considerForest = !rest.contains("--noforest");
            considerRiver = rest.contains("--river");
            considerNoise = rest.contains("--noise");
            considerTraffic = rest.contains("--traffic");
            avoidPrimary = rest.contains("--avdpri");
            avoidSecondary = rest.contains("--avdsec");
            // Tertiary and urban flags move in opposite directions per type: ROAD_FUN can only
            // clear its true defaults, OFFROAD can only set its false defaults, and ROAD_FAST
            // keeps them false.
            if (type == ProfileType.ROAD_FUN) {
                if (rest.contains("--useter")) avoidTertiary = false;
                if (rest.contains("--useurb")) avoidUrban = false;
            } else if (type == ProfileType.OFFROAD) {
                if (rest.contains("--avdter")) avoidTertiary = true;
                if (rest.contains("--avdurb")) avoidUrban = true;
            }
        }

        // The five offroad extras are read only for OFFROAD; for other types they stay false.
        if (type == ProfileType.OFFROAD && rest != null) {
            avoidGates = rest.contains("--avdgates");
            avoidFords = rest.contains("--avdford");
            fwdPriority = rest.contains("--4wd");
            allowPrivate = rest.contains("--onpriv");
            avoidPermit = rest.contains("--nopermit");
        }

        // Runs after the suffix flags, so MEDIUM and HARD override any road flags read from the
        // key; "offroad-hard" with no suffix still avoids all four classes.
        if (type == ProfileType.OFFROAD &&
                (difficulty == Difficulty.MEDIUM ||
                        difficulty == Difficulty.HARD)) {
            avoidPrimary = true;
            avoidSecondary = true;
            avoidTertiary = true;
            avoidUrban = true;
        }

        RouteProfile profile = new RouteProfile(type, avoidToll, avoidMotorways,
                difficulty,
                considerTown, considerForest,
                considerRiver, considerNoise,
                considerTraffic,
                avoidPrimary, avoidSecondary,
                avoidTertiary, avoidUrban);
        profile.avoidGates = avoidGates;
        profile.avoidFords = avoidFords;
        profile.fourWheelDrive = fwdPriority;
        profile.onPrivate = allowPrivate;
        profile.noPermit = avoidPermit;
        // Footbike paths need both OFFROAD and the "--fbpaths" flag.
        profile.footbikePaths = type == ProfileType.OFFROAD && rest != null && rest.contains("--fbpaths");
        return profile;
    }


    /**
     * Returns the text after the first listed prefix the key starts with, or an empty string.
     * Longer prefixes come before their shorter forms, so "road-fast-avoid--tolls--motorways--x"
     * yields "--x" rather than "--motorways--x"; bare "road-fast" or "offroad" yields "".
     */
    public static String stripProfilePrefix(String s) {
        String[] prefixes = {
                "road-fast-avoid--tolls--motorways", "road-fast-avoid--motorways",
                "road-fast-avoid--tolls", "road-fast-all",
                "road-fun-avoid--tolls--motorways", "road-fun-avoid--motorways",
                "road-fun-avoid--tolls", "road-fun-all",
                "offroad-easy", "offroad-medium", "offroad-hard"
        };
        for (String p : prefixes) {
            if (s.startsWith(p)) return s.substring(p.length());
        }
        return "";
    }


    /**
     * Road-fast profile string carrying only the profile's toll and motorway choices.
     */
    public static String roadFastKey(RouteProfile profile) {
        // The copy has MOTORCYCLE as its vehicle type, so profileString always takes the
        // motorcycle ROAD_FAST branch, giving for example "road-fast-avoid--motorways" even for a
        // car profile.
        return profileString(new RouteProfile(RouteProfileParser.ProfileType.ROAD_FAST, profile.avoidTolls, profile.avoidMotorways, null));
    }

    /**
     * Profile key for car and truck profiles: "truck" or a "4x4-" profile built from the
     * matching motorcycle profile's options, plus "--tall" for tall vehicles.
     */
    public static String vehicleProfileKey(RouteProfile profile) {
        // Each branch builds the motorcycle string from a fresh MOTORCYCLE copy, cuts off the
        // motorcycle prefix and puts the vehicle prefix in front, and parseProfileWithVehicle
        // undoes that. Trucks keep only tolls and motorways: avoiding tolls gives
        // "truck-avoid--tolls", and avoiding neither gives "truck-all".
        if (profile.vehicleType == VehicleType.TRUCK) {
            return "truck" + profileString(new RouteProfile(ProfileType.ROAD_FAST, profile.avoidTolls, profile.avoidMotorways, null)).substring("road-fast".length());
        }
        String core;
        switch (profile.profileType) {
            case ROAD_FUN:
                core = profileString(new RouteProfile(ProfileType.ROAD_FUN, profile.avoidTolls, profile.avoidMotorways, null, profile.considerTown, profile.considerForest, profile.considerRiver, profile.considerNoise, profile.considerTraffic, profile.avoidPrimary, profile.avoidSecondary, profile.avoidTertiary, profile.avoidUrban)).substring("road-fun".length());
                core = "4x4-scenic" + core;
                // "--tall" goes before "--useter" if present, otherwise before "--useurb",
                // otherwise at the end; parsing removes it from any place. Example:
                // "4x4-scenic-all--useter--useurb" becomes "4x4-scenic-all--tall--useter--useurb".
                return profile.tallVehicle ? (core.contains("--useter") ? core.replace("--useter", "--tall--useter") : core.contains("--useurb") ? core.replace("--useurb", "--tall--useurb") : core + "--tall") : core;
            case OFFROAD:
                StringBuilder sb = new StringBuilder();
                // Unlike the motorcycle form, no road class or footbike flags are written, and
                // parseProfileWithVehicle clears those on reading. Four-wheel drive is left out
                // for EASY, as parsing drops it there too.
                Difficulty d = profile.difficulty != null ? profile.difficulty : Difficulty.MEDIUM;
                switch (d) {
                    case EASY:
                        sb.append("4x4-easy");
                        break;
                    case HARD:
                        sb.append("4x4-hard");
                        break;
                    default:
                        sb.append("4x4-medium");
                        break;
                }
                if (profile.fourWheelDrive && d != Difficulty.EASY) sb.append("--4wd");
                if (profile.avoidFords) sb.append("--avdford");
                if (profile.avoidGates) sb.append("--avdgates");
                if (profile.noPermit) sb.append("--nopermit");
                if (profile.onPrivate) sb.append("--onpriv");
                if (profile.tallVehicle) sb.append("--tall");
                return sb.toString();
            case MATCH_TRACK:
            case MATCH_ANY:
                // Both match types become car match-any. A MATCH_TRACK profile from parseProfile
                // has null extraParams and so yields plain "4x4-match-any"; otherwise the shared
                // map decides the flags, and "--tall" is never added.
                RouteProfile mt = new RouteProfile(ProfileType.MATCH_ANY, false, false, null);
                mt.extraParams = profile.extraParams;
                return "4x4-match-any".concat(profileString(mt).substring("gpx-match-any".length()));
            case ROAD_FAST:
            default:
                // Example: a tall car avoiding only motorways gives
                // "4x4-road-avoid--motorways--tall".
                return "4x4-road".concat(roadFastKey(profile).substring("road-fast".length())) + (profile.tallVehicle ? "--tall" : "");
        }
    }


    /**
     * Returns the profile string (without ".brf") for a RouteProfile.
     */
    public static String profileString(RouteProfile profile) {
        // Car and truck profiles go to vehicleProfileKey, and a null vehicleType is treated as
        // motorcycle; a null profileType gives an empty string.
        if (profile.vehicleType != null && profile.vehicleType != VehicleType.MOTORCYCLE) {
            return vehicleProfileKey(profile);
        }
        StringBuilder sb = new StringBuilder();
        if (profile.profileType == null) return sb.toString();
        switch (profile.profileType) {
            case MATCH_TRACK:
                return "gpx-match-track";
            case OFFROAD:
                // A null difficulty is written as "offroad-medium", but because alwaysEmit stays
                // false only the road flags actually set are added; parsing "offroad-medium"
                // forces all four back on.
                if (profile.difficulty == null)
                    sb.append("offroad-medium"); else switch (profile.difficulty) {
                    case EASY:
                        sb.append("offroad-easy");
                        break;
                    case MEDIUM:
                        sb.append("offroad-medium");
                        break;
                    case HARD:
                        sb.append("offroad-hard");
                        break;
                }
                if (profile.fourWheelDrive) sb.append("--4wd");
                if (profile.avoidFords) sb.append("--avdford");
                if (profile.avoidGates) sb.append("--avdgates");
                // Medium and hard always carry all four road avoidance flags; easy only those set.
                boolean alwaysEmit = profile.difficulty == Difficulty.MEDIUM ||
                        profile.difficulty == Difficulty.HARD;
                if (alwaysEmit || profile.avoidPrimary) sb.append("--avdpri");
                if (alwaysEmit || profile.avoidSecondary) sb.append("--avdsec");
                if (alwaysEmit || profile.avoidTertiary) sb.append("--avdter");
                if (alwaysEmit || profile.avoidUrban) sb.append("--avdurb");
                // The flag order differs from vehicleProfileKey, but parseProfile finds each flag
                // by substring, so the order does not affect parsing.
                if (profile.footbikePaths) sb.append("--fbpaths");
                if (profile.noPermit) sb.append("--nopermit");
                if (profile.onPrivate) sb.append("--onpriv");
                break;
            case MATCH_ANY:
                sb.append("gpx-match-any");
                Map map = profile.extraParams;
                if (map != null) {
                    // Only an explicit "0" adds a flag; a missing key or any other value counts as
                    // allowed, which matches parseProfile's "1" default.
                    if ("0".equals(map.get("allow_no_motor"))) sb.append("--legalmv");
                    if ("0".equals(map.get("ignore_barriers"))) sb.append("--nogates");
                    if ("0".equals(map.get("allow_permit"))) sb.append("--nopermit");
                    if ("0".equals(map.get("allow_private"))) sb.append("--nopriv");
                }
                break;
            case ROAD_FAST:
                // Each of the four prefixes is one that stripProfilePrefix knows, and parseProfile
                // reads the toll and motorway choices back from the same text.
                if (profile.avoidTolls && profile.avoidMotorways)
                    sb.append("road-fast-avoid--tolls--motorways");
                else if (profile.avoidTolls)
                    sb.append("road-fast-avoid--tolls");
                else if (profile.avoidMotorways)
                    sb.append("road-fast-avoid--motorways");
                else
                    sb.append("road-fast-all");
                break;
            case ROAD_FUN:
                if (profile.avoidTolls && profile.avoidMotorways)
                    sb.append("road-fun-avoid--tolls--motorways");
                else if (profile.avoidTolls)
                    sb.append("road-fun-avoid--tolls");
                else if (profile.avoidMotorways)
                    sb.append("road-fun-avoid--motorways");
                else
                    sb.append("road-fun-all");
                // Only flags that differ from parseProfile's ROAD_FUN defaults are written: forest
                // and town when not considered, tertiary and urban when used. Example: the short
                // constructor with avoidTolls true gives "road-fun-avoid--tolls".
                if (profile.avoidPrimary) sb.append("--avdpri");
                if (profile.avoidSecondary) sb.append("--avdsec");
                if (!profile.considerForest) sb.append("--noforest");
                if (!profile.considerTown) sb.append("--notown");
                if (profile.considerRiver) sb.append("--river");
                if (profile.considerNoise) sb.append("--noise");
                if (profile.considerTraffic) sb.append("--traffic");
                if (!profile.avoidTertiary) sb.append("--useter");
                if (!profile.avoidUrban) sb.append("--useurb");
                break;
        }
        return sb.toString();
    }

    /**
     * Compares the start of the key with the alias table: "truck" gives TRUCK, any 4x4 prefix
     * gives CAR, and anything else gives MOTORCYCLE. A ".brf" suffix does not matter because only
     * the start is compared; a null key throws NullPointerException.
     */
    public static VehicleType vehicleTypeOf(String profileKey) {
        for (String[] a : profileAliases) {
            if (profileKey.startsWith(a[0]))
                return a[0].equals("truck") ? VehicleType.TRUCK : VehicleType.CAR;
        }
        return VehicleType.MOTORCYCLE;
    }


}

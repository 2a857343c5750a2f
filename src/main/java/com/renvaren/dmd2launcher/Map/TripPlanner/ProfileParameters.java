/*
 * Turns a trip-planner routing profile into the pieces a router needs: a ProfileConfig holding the
 * profile type, the offroad difficulty and the avoid/consider flags. From that config it builds a
 * map of named "1"/"0" or numeric parameters, picks the base ".brf" profile file, and writes a
 * profile string. parseProfileString reads such strings back: a base name such as
 * "road-fun-avoid--tolls" followed by "--" options. toProfileString writes the same format, so a
 * ROAD_FUN config survives a write and a parse. fromEnum builds a config from RoutedPart's
 * routing-profile enum by reading its constant names.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner;

import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;

import java.util.HashMap;
import java.util.Map;

public class ProfileParameters {

    /**
     * MATCH_ANY gets no parameter map from createProfileParameters (null) and has its own base
     * profile file.
     */
    public enum ProfileType {
        ROAD_FAST,
        ROAD_FUN,
        OFFROAD,
        MATCH_ANY
    }

    public enum OffroadDifficulty {
        EASY,
        MEDIUM,
        HARD
    }

    /**
     * Immutable set of routing choices. OFFROAD configs must carry a non-null difficulty, because
     * getParameters and the string writers switch on it and a switch on null throws
     * NullPointerException.
     */
    public static class ProfileConfig {
        public final ProfileType profileType;
        public final boolean avoidTolls;
        public final boolean avoidMotorways;
        public final OffroadDifficulty difficulty; // null if not offroad
        public final boolean considerTown;
        public final boolean considerForest;
        public final boolean considerRiver;
        public final boolean considerNoise;
        public final boolean considerTraffic;
        public final boolean avoidPrimary;
        public final boolean avoidSecondary;
        public final boolean avoidTertiary;
        public final boolean avoidUrban;
        public ProfileConfig(ProfileType profileType, boolean avoidTolls, boolean avoidMotorways, OffroadDifficulty difficulty,
                             boolean considerTown,boolean considerForest,boolean considerRiver,boolean considerNoise,boolean considerTraffic,boolean avoidPrimary,boolean avoidSecondary,boolean avoidTertiary,boolean avoidUrban) {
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
         * Defaults for the unlisted flags: considerTown, avoidTertiary and avoidUrban are true,
         * all other consider/avoid flags are false. These match the four-argument
         * createProfileParameters.
         */
        public ProfileConfig(ProfileType profileType, boolean avoidTolls, boolean avoidMotorways, OffroadDifficulty difficulty) {
            this(profileType, avoidTolls, avoidMotorways, difficulty,true,false,false,false,false,false,false,true,true);
        }
        /**
         * Returns null for MATCH_ANY; see createProfileParameters.
         */
        public Map<String, String> getParameters() {
            return createProfileParameters(profileType, avoidTolls, avoidMotorways, difficulty,
                    considerTown, considerForest, considerRiver, considerNoise, considerTraffic,
                    avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban);
        }

        public BaseProfile getBaseProfile() {
            return getBaseProfileFromType(profileType);
        }
    }

    /**
     * Each profile type maps to exactly one router profile file, whose name getFilename returns.
     */
    public enum BaseProfile {
        ROAD_FAST("road-fast.brf"),
        ROAD_FUN("road-fun.brf"),
        OFFROAD("offroad.brf"),
        MATCH_ANY("gpx-match-any.brf");

        private final String filename;

        BaseProfile(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }

    public static class RoadFastParams {
        public final boolean avoidToll;
        public final boolean avoidMotorways;
        public final int waypointCatchingRange;

        public RoadFastParams(boolean avoidToll, boolean avoidMotorways, int waypointCatchingRange) {
            this.avoidToll = avoidToll;
            this.avoidMotorways = avoidMotorways;
            this.waypointCatchingRange = waypointCatchingRange;
        }

        /**
         * Booleans become "1" or "0". The result is a new HashMap each call, so key order is
         * unspecified.
         */
        public Map<String, String> toKeyValues() {
            Map<String, String> params = new HashMap<>();
            params.put("avoid_toll", avoidToll ? "1" : "0");
            params.put("avoid_motorways", avoidMotorways ? "1" : "0");
            params.put("waypointCatchingRange", String.valueOf(waypointCatchingRange));
            return params;
        }
    }

    /**
     * Carries the ROAD_FAST keys plus nine flags for town, forest, river, noise, traffic and the
     * avoided road classes.
     */
    public static class RoadFunParams {
        public final boolean avoidToll;
        public final boolean avoidMotorways;
        public final int waypointCatchingRange;
        public final boolean considerTown;
        public final boolean considerForest;
        public final boolean considerRiver;
        public final boolean considerNoise;
        public final boolean considerTraffic;
        public final boolean avoidPrimary;
        public final boolean avoidSecondary;
        public final boolean avoidTertiary;
        public final boolean avoidUrban;

        public RoadFunParams(boolean avoidToll, boolean avoidMotorways, int waypointCatchingRange,
                             boolean considerTown, boolean considerForest, boolean considerRiver,
                             boolean considerNoise, boolean considerTraffic, boolean avoidPrimary,
                             boolean avoidSecondary, boolean avoidTertiary, boolean avoidUrban) {
            this.avoidToll = avoidToll;
            this.avoidMotorways = avoidMotorways;
            this.waypointCatchingRange = waypointCatchingRange;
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

        public Map<String, String> toKeyValues() {
            Map<String, String> params = new HashMap<>();
            params.put("avoid_toll", avoidToll ? "1" : "0");
            params.put("avoid_motorways", avoidMotorways ? "1" : "0");
            params.put("waypointCatchingRange", String.valueOf(waypointCatchingRange));
            params.put("consider_town", considerTown ? "1" : "0");
            params.put("consider_forest", considerForest ? "1" : "0");
            params.put("consider_river", considerRiver ? "1" : "0");
            params.put("consider_noise", considerNoise ? "1" : "0");
            params.put("consider_traffic", considerTraffic ? "1" : "0");
            params.put("avoid_primary", avoidPrimary ? "1" : "0");
            params.put("avoid_secondary", avoidSecondary ? "1" : "0");
            params.put("avoid_tertiary", avoidTertiary ? "1" : "0");
            params.put("avoid_urban", avoidUrban ? "1" : "0");
            return params;
        }
    }

    /**
     * Offroad numbers are fixed per difficulty in createProfileParameters. Only the road-class
     * avoid flags come from the caller.
     */
    public static class OffroadParams {
        public final int vmax;
        public final boolean isWet;
        public final int downhillcost;
        public final int uphillcost;
        public final int stepsPenalty;
        public final int privatePenalty;
        public final boolean avoidPrimary;
        public final boolean avoidSecondary;
        public final boolean avoidTertiary;
        public final boolean avoidUrban;

        public OffroadParams(int vmax, boolean isWet, int downhillcost, int uphillcost,
                             int stepsPenalty, int privatePenalty, boolean avoidPrimary,
                             boolean avoidSecondary, boolean avoidTertiary, boolean avoidUrban) {
            this.vmax = vmax;
            this.isWet = isWet;
            this.downhillcost = downhillcost;
            this.uphillcost = uphillcost;
            this.stepsPenalty = stepsPenalty;
            this.privatePenalty = privatePenalty;
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
        }

        public Map<String, String> toKeyValues() {
            Map<String, String> params = new HashMap<>();
            params.put("vmax", String.valueOf(vmax));
            params.put("is_wet", isWet ? "1" : "0");
            params.put("downhillcost", String.valueOf(downhillcost));
            params.put("uphillcost", String.valueOf(uphillcost));
            params.put("steps_penalty", String.valueOf(stepsPenalty));
            params.put("private_penalty", String.valueOf(privatePenalty));
            params.put("avoid_primary", avoidPrimary ? "1" : "0");
            params.put("avoid_secondary", avoidSecondary ? "1" : "0");
            params.put("avoid_tertiary", avoidTertiary ? "1" : "0");
            params.put("avoid_urban", avoidUrban ? "1" : "0");
            return params;
        }
    }

    /**
     * Uses the same flag defaults as the four-argument ProfileConfig constructor.
     */
    public static Map<String, String> createProfileParameters(ProfileType profileType,
                                                             boolean avoidTolls,
                                                             boolean avoidMotorways,
                                                             OffroadDifficulty difficulty) {
        return createProfileParameters(profileType, avoidTolls, avoidMotorways, difficulty,
                true, false, false, false, false, false, false, true, true);
    }
    public static Map<String, String> createProfileParameters(ProfileType profileType,
                                                             boolean avoidTolls,
                                                             boolean avoidMotorways,
                                                             OffroadDifficulty difficulty,
                                                             boolean considerTown,
                                                             boolean considerForest,
                                                             boolean considerRiver,
                                                             boolean considerNoise,
                                                             boolean considerTraffic,
                                                             boolean avoidPrimary,
                                                             boolean avoidSecondary,
                                                             boolean avoidTertiary,
                                                             boolean avoidUrban)
    {
        // Each call builds a new map, so callers may modify the result.
        switch (profileType) {
            case ROAD_FAST:
                // Example: avoidMotorways=true gives waypointCatchingRange "10", false gives "30".
                // ROAD_FUN always uses 10.
                int waypointRange = avoidMotorways ? 10 : 30;
                RoadFastParams fastParams = new RoadFastParams(avoidTolls, avoidMotorways, waypointRange);
                return fastParams.toKeyValues();

            case ROAD_FUN:
                // avoidTolls and avoidMotorways are passed through unchanged, while the waypoint
                // range is fixed.
                RoadFunParams funParams = new RoadFunParams(
                        avoidTolls, avoidMotorways, 10,
                        considerTown, considerForest, considerRiver,
                        considerNoise, considerTraffic,
                        avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban
                );
                return funParams.toKeyValues();

            case OFFROAD:
                // difficulty must be non-null here; the tolls, motorways and consider flags do not
                // reach offroad parameters.
                switch (difficulty) {
                    case EASY:
                        // EASY is the only level that sends is_wet "1"; MEDIUM and HARD differ
                        // only in vmax and steps_penalty.
                        OffroadParams easyParams = new OffroadParams(45, true, 150, 150, 9999, 100,avoidPrimary,avoidSecondary,avoidTertiary,avoidUrban);
                        return easyParams.toKeyValues();

                    case MEDIUM:
                        OffroadParams mediumParams = new OffroadParams(35, false, 1, 1, 9999, 9999,avoidPrimary,avoidSecondary,avoidTertiary,avoidUrban);
                        return mediumParams.toKeyValues();

                    case HARD:
                        OffroadParams hardParams = new OffroadParams(25, false, 1, 1, 1, 9999,avoidPrimary,avoidSecondary,avoidTertiary,avoidUrban);
                        return hardParams.toKeyValues();

                    default:
                        throw new RuntimeException();
                }

            // Callers must handle the null map for MATCH_ANY.
            case MATCH_ANY:
                return null;

            default:
                throw new RuntimeException();
        }
    }
    public static BaseProfile getBaseProfileFromType(ProfileType profileType) {
        switch (profileType) {
            case ROAD_FAST:
                return BaseProfile.ROAD_FAST;
            case ROAD_FUN:
                return BaseProfile.ROAD_FUN;
            case OFFROAD:
                return BaseProfile.OFFROAD;
            case MATCH_ANY:
                return BaseProfile.MATCH_ANY;
            default:
                throw new RuntimeException();
        }
    }
    /**
     * Accepts names with or without ".brf". Any name that matches none of the known bases falls
     * back to a plain ROAD_FAST config with default flags, so parsing never fails on unknown text.
     */
    public static ProfileConfig parseProfileString(String profileName) {
        profileName = profileName.replace(".brf", "");

        ProfileType profileType;
        // These starting values apply when no "--" options follow the base name. considerForest
        // starts as true here, whereas the four-argument ProfileConfig constructor passes false.
        OffroadDifficulty difficulty = null;
        boolean avoidTolls = false;
        boolean avoidMotorways = false;
        boolean avoidPrimary = false;
        boolean avoidSecondary = false;
        boolean avoidTertiary = false;
        boolean avoidUrban = false;
        boolean considerTown=true;
        boolean considerForest=true;
        boolean considerRiver=false;
        boolean considerNoise=false;
        boolean considerTraffic=false;

        if (profileName.startsWith("road-fast")) {
            profileType = ProfileType.ROAD_FAST;
        } else if (profileName.startsWith("road-fun")) {
            // The road-fun checks and the offroad checks are prefix tests, so option text after
            // the base name cannot change the profile type.
            profileType = ProfileType.ROAD_FUN;
            // road-fun avoids tertiary and urban roads unless told otherwise
            avoidTertiary = true;
            avoidUrban = true;
        } else if (profileName.startsWith("offroad")) {
            profileType = ProfileType.OFFROAD;
            // Any offroad name without "easy" or "hard", including plain "offroad", becomes
            // MEDIUM.
            if (profileName.contains("easy")) {
                difficulty = OffroadDifficulty.EASY;
            } else if (profileName.contains("hard")) {
                difficulty = OffroadDifficulty.HARD;
            } else {
                difficulty = OffroadDifficulty.MEDIUM;
            }
        } else if(profileName.equals("gpx-match-any") || profileName.equals("match-any"))
        {
            // Only exact names match here, so "gpx-match-any" with options appended falls into the
            // ROAD_FAST fallback below.
            return new ProfileConfig(ProfileType.MATCH_ANY, false, false, null);
        } else
        {
            return new ProfileConfig(ProfileType.ROAD_FAST, false, false, null);
        }

        // Both flags are read from the whole name. "road-fast-avoid--tolls--motorways" sets both,
        // and "road-fun-avoid--motorways" sets only avoidMotorways.
        avoidTolls = profileName.contains("avoid--tolls");
        avoidMotorways = profileName.contains("--motorways");

        // Example: "road-fun-avoid--tolls--noforest--useter" yields "--noforest--useter", giving
        // considerForest=false and avoidTertiary=false, while considerTown stays true and
        // avoidUrban stays true.
        String customParams = extractExtendedOptions(profileName);

        // With no options at all, the starting values above are kept, including road-fun's
        // avoidTertiary and avoidUrban.
        if (customParams != null && !customParams.isEmpty()) {
            // Options are tested with contains, so their order in the string does not matter.
            considerTown = !customParams.contains("--notown");
            considerForest = !customParams.contains("--noforest");
            considerRiver = customParams.contains("--river");
            considerNoise = customParams.contains("--noise");
            considerTraffic = customParams.contains("--traffic");
            avoidPrimary = customParams.contains("--avdpri");
            avoidSecondary = customParams.contains("--avdsec");

            // Road-fun options switch tertiary and urban roads on ("--useter", "--useurb"),
            // offroad options switch their avoidance on ("--avdter", "--avdurb"). For ROAD_FAST
            // neither pair is read.
            if (profileType == ProfileType.ROAD_FUN) {
                avoidTertiary = !customParams.contains("--useter");
                avoidUrban = !customParams.contains("--useurb");
            }else if(profileType==ProfileType.OFFROAD)
            {
                avoidTertiary = customParams.contains("--avdter");
                avoidUrban = customParams.contains("--avdurb");
            }

        }

        return new ProfileConfig(profileType, avoidTolls, avoidMotorways, difficulty,
                considerTown, considerForest, considerRiver, considerNoise, considerTraffic,
                avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban);
    }

    // returns whatever follows the base profile name; longer names are checked first
    private static String extractExtendedOptions(String profileString) {
        // A longer name is listed before any shorter name it starts with. Otherwise
        // "road-fast-avoid--tolls--motorways" would match "road-fast-avoid--tolls" and leave
        // "--motorways" as the option suffix.
        final String[] prefixes = {
                "road-fast-avoid--tolls--motorways",
                "road-fast-avoid--motorways",
                "road-fast-avoid--tolls",
                "road-fast-all",
                "road-fun-avoid--tolls--motorways",
                "road-fun-avoid--motorways",
                "road-fun-avoid--tolls",
                "road-fun-all",
                "offroad-easy",
                "offroad-medium",
                "offroad-hard"
        };

        for (String prefix : prefixes) {
            if (profileString.startsWith(prefix)) {
                // The suffix keeps its leading "--", which the option tests rely on.
                return profileString.substring(prefix.length());
            }
        }

        // An empty string is returned for names that match no listed base, such as plain
        // "road-fast" or "offroad"; callers then keep the starting flags.
        return "";
    }


    /**
     * Writes the format parseProfileString reads back. Example: ROAD_FUN with avoidTolls,
     * considerForest=false and avoidTertiary=false, other flags at defaults, gives
     * "road-fun-avoid--tolls--noforest--useter".
     */
    public static String toProfileString(ProfileConfig config) {
        StringBuilder sb = new StringBuilder();


        if (config.profileType == ProfileType.MATCH_ANY) {
            return "gpx-match-any";
        }


        // Offroad strings carry only the four road-class avoid options, since those are the only
        // flags the offroad parameters use.
        if (config.profileType == ProfileType.OFFROAD) {
            switch (config.difficulty) {
                case EASY:
                    sb.append("offroad-easy");
                    break;
                case MEDIUM:
                    sb.append("offroad-medium");
                    break;
                case HARD:
                    sb.append("offroad-hard");
                    break;
                default:
                    throw new RuntimeException();
            }

            if(config.avoidPrimary) sb.append("--avdpri");
            if(config.avoidSecondary) sb.append("--avdsec");
            if(config.avoidTertiary) sb.append("--avdter");
            if(config.avoidUrban) sb.append("--avdurb");
            return sb.toString();
        }

        // ROAD_FAST strings get no "--" options, so consider and road-class flags set on a
        // ROAD_FAST config are not written.
        if (config.profileType == ProfileType.ROAD_FAST) {
            if (config.avoidTolls && config.avoidMotorways) {
                sb.append("road-fast-avoid--tolls--motorways");
            } else if (config.avoidTolls) {
                sb.append("road-fast-avoid--tolls");
            } else if (config.avoidMotorways) {
                sb.append("road-fast-avoid--motorways");
            } else {
                sb.append("road-fast-all");
            }
            return sb.toString();
        }

        // The tolls/motorways part uses the same order of checks as ROAD_FAST: both, then tolls,
        // then motorways, then "all".
        if (config.profileType == ProfileType.ROAD_FUN) {
            if (config.avoidTolls && config.avoidMotorways) {
                sb.append("road-fun-avoid--tolls--motorways");
            } else if (config.avoidTolls) {
                sb.append("road-fun-avoid--tolls");
            } else if (config.avoidMotorways) {
                sb.append("road-fun-avoid--motorways");
            } else {
                sb.append("road-fun-all");
            }

            // Options appear only where a flag differs from parseProfileString's starting values,
            // so a default road-fun config writes just its base name.
            if(config.avoidPrimary) sb.append("--avdpri");
            if(config.avoidSecondary) sb.append("--avdsec");
            if(!config.considerForest) sb.append("--noforest");
            if(config.considerNoise) sb.append("--noise");
            if(!config.considerTown) sb.append("--notown");
            if(config.considerRiver) sb.append("--river");
            if(config.considerTraffic) sb.append("--traffic");
            if(!config.avoidTertiary) sb.append("--useter");
            if(!config.avoidUrban) sb.append("--useurb");

            return sb.toString();
        }

        return sb.toString();
    }

    /**
     * Same base names as toProfileString without any "--" options, for example
     * "road-fun-avoid--tolls" for any ROAD_FUN config that avoids tolls but not motorways.
     */
    public static String toBaseProfileString(ProfileConfig config)
    {
        if (config.profileType == ProfileType.MATCH_ANY) {
            return "gpx-match-any";
        }


        if (config.profileType == ProfileType.OFFROAD) {
            switch (config.difficulty) {
                case EASY:
                    return "offroad-easy";
                case MEDIUM:
                    return "offroad-medium";
                case HARD:
                    return "offroad-hard";
                default:
                    throw new RuntimeException();
            }
        }
        if (config.profileType == ProfileType.ROAD_FAST) {
            if (config.avoidTolls && config.avoidMotorways) {
                return "road-fast-avoid--tolls--motorways";
            } else if (config.avoidTolls) {
                return "road-fast-avoid--tolls";
            } else if (config.avoidMotorways) {
                return "road-fast-avoid--motorways";
            } else {
               return "road-fast-all";
            }
        }
        if (config.profileType == ProfileType.ROAD_FUN) {
            if (config.avoidTolls && config.avoidMotorways) {
                return "road-fun-avoid--tolls--motorways";
            } else if (config.avoidTolls) {
                return "road-fun-avoid--tolls";
            } else if (config.avoidMotorways) {
                return "road-fun-avoid--motorways";
            } else {
                return "road-fun-all";
            }
        }
        // Reached only when profileType matches none of the four checks above.
        return "";
    }


    /**
     * Any constant not listed here maps to MATCH_ANY.
     */
    public static ProfileType getProfileTypeFromEnum(RoutedPart.routingProfiles profile) {
        switch (profile) {
            case road_fast_all:
            case road_fast_avoid_tolls:
            case road_fast_avoid_motorways:
            case road_fast_avoid_both:
                return ProfileType.ROAD_FAST;

            case road_fun_all:
            case road_fun_avoid_tolls:
            case road_fun_avoid_motorways:
            case road_fun_avoid_both:
                return ProfileType.ROAD_FUN;

            case off_road_easy:
            case off_road_medium:
            case off_road_hard:
                return ProfileType.OFFROAD;

            default:
                return ProfileType.MATCH_ANY;

        }
    }

    /**
     * Non-offroad constants get MEDIUM, but fromEnum only calls this for OFFROAD profiles and uses
     * null otherwise.
     */
    public static OffroadDifficulty getDifficultyFromEnum(RoutedPart.routingProfiles profile) {
        switch (profile) {
            case off_road_easy:
                return OffroadDifficulty.EASY;
            case off_road_medium:
                return OffroadDifficulty.MEDIUM;
            case off_road_hard:
                return OffroadDifficulty.HARD;
            default:
                return OffroadDifficulty.MEDIUM;
        }
    }

    public static ProfileConfig fromEnum(RoutedPart.routingProfiles profile) {
        ProfileType profileType = getProfileTypeFromEnum(profile);
        // Flags are taken from the constant's name: "avoid_both" sets both. Example:
        // road_fun_avoid_motorways gives avoidTolls=false and avoidMotorways=true.
        boolean avoidTolls = profile.name().contains("avoid_tolls") || profile.name().contains("avoid_both");
        boolean avoidMotorways = profile.name().contains("avoid_motorways") || profile.name().contains("avoid_both");
        OffroadDifficulty difficulty = (profileType == ProfileType.OFFROAD) ?
                getDifficultyFromEnum(profile) : null;

        // The four-argument constructor supplies the default consider and road-class flags,
        // because the enum carries no such options.
        return new ProfileConfig(profileType, avoidTolls, avoidMotorways, difficulty);
    }
}

/*
 * Turns a JSON string of Adventure Mode settings into the text of a BRouter routing profile,
 * writes it to a "profiles" folder under the app's external files directory, and returns the
 * file's base name. The name comes from the first 12 hex characters of an MD5 hash of the raw JSON
 * string, so an existing file with that name is returned without being rebuilt. generate does all
 * the work in one pass: it reads the settings, derives speeds, caps and costs as numbers, and then
 * appends global, way and node sections to one StringBuilder. The small helpers look up values
 * with defaults, and appendMaxspeedSections adds the tag-based speed-limit switches. Any exception
 * along the way is logged, and the caller gets null.
 */
package com.renvaren.dmd2launcher.Map.Router;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates a BRouter BRF profile dynamically from Adventure Mode settings.
 *
 * Each unique settings combination produces a unique profile filename based on
 * an MD5 hash of the settings JSON. Profiles are cached and reused.
 */
public class AdventureProfileGenerator {

    /**
     * Log tag shared by the success message after writing and the error message in generate's
     * outer catch.
     */
    private static final String TAG = "AdventureProfile";

    /**
     * Generate (or load from cache) an adventure BRF profile.
     *
     * @param context Android context for file access
     * @param settingsJson JSON string of adventure settings
     * @return profile name (without extension), or null on failure
     */
    public static String generate(Context context, String settingsJson) {
        // The single try wraps parsing, computing and writing, so malformed JSON, a missing
        // "road", "grade" or "smoothness" key (getString throws) or a write error all end in the
        // outer catch and a null return.
        try {
            JSONObject settings = new JSONObject(settingsJson);

            // Build a unique hash for this configuration
            String hash = md5(settingsJson).substring(0, 12);
            // The hash is taken over the exact input string rather than the parsed object, so the
            // same settings with other key order or whitespace give a different name and a second
            // file.
            String profileName = "adventure-" + hash;

            File profilesDir = getProfilesDir(context);
            File profileFile = new File(profilesDir, profileName + ".brf");

            // Return cached profile if it exists
            if (profileFile.exists()) {
                // Only the file's existence is checked, not its content; this relies on the write
                // step below deleting a file whose write failed, so a half-written profile is not
                // returned later.
                return profileName;
            }

            // Parse settings
            JSONArray roadPriority = settings.optJSONArray("roadPriority");
            // optJSONArray yields null when a key is absent or is not an array; every loop below
            // guards against null, and every later lookup falls back to a default, so missing
            // lists still produce a complete profile.
            JSONArray trackGrades = settings.optJSONArray("trackGrades");
            JSONArray smoothness = settings.optJSONArray("smoothness");

            // Defaults apply when a key is absent: paved preference 50 (neutral), barriers
            // ignored, grade limits 20 percent and curvy level 3. None of these values is
            // range-checked here.
            int pavedPreference = settings.optInt("pavedPreference", 50);
            boolean avoidTolls = settings.optBoolean("avoidTolls", false);
            boolean avoidFerries = settings.optBoolean("avoidFerries", false);
            boolean ignoreBarriers = settings.optBoolean("ignoreBarriers", true);
            boolean avoidPrivateRoads = settings.optBoolean("avoidPrivateRoads", false);
            boolean avoidCities = settings.optBoolean("avoidCities", false);
            boolean preferForests = settings.optBoolean("preferForests", false);
            boolean preferRivers = settings.optBoolean("preferRivers", false);

            boolean maxUphillEnabled = settings.optBoolean("maxUphillEnabled", false);
            int maxUphillGrade = settings.optInt("maxUphillGrade", 20);
            boolean maxDownhillEnabled = settings.optBoolean("maxDownhillEnabled", false);
            int maxDownhillGrade = settings.optInt("maxDownhillGrade", 20);
            boolean preferFlat = settings.optBoolean("preferFlat", false);

            boolean curvyEnabled = settings.optBoolean("curvyEnabled", false);
            int curvyLevel = settings.optInt("curvyLevel", 3);

            // --- Elevation parameters ---
            double uphillCutoff = maxUphillEnabled ? maxUphillGrade / 100.0 : 1.5;
            // With a limit enabled the grade becomes a fraction, for example maxUphillGrade 8
            // gives cutoff 0.08, written later as "0.08". Without it the cutoff is 1.5, the same
            // as a 150 percent grade.
            double downhillCutoff = maxDownhillEnabled ? maxDownhillGrade / 100.0 : 1.5;
            double uphillCostFactor = maxUphillEnabled ? 50000 : 2;
            double downhillCostFactor = maxDownhillEnabled ? 50000 : 2;
            // An enabled limit takes precedence over preferFlat: limit on gives 300, else
            // preferFlat gives 150, else 0. The same rule applies downhill.
            int uphillcost = maxUphillEnabled ? 300 : (preferFlat ? 150 : 0);
            int downhillcost = maxDownhillEnabled ? 300 : (preferFlat ? 150 : 0);
            // The buffer is 5 only when neither grade limit is on; enabling either one sets it to
            // 0.
            int elevationPenaltyBuffer = (!maxUphillEnabled && !maxDownhillEnabled) ? 5 : 0;

            // --- Curvy-road parameters ---
            double pass1coeff = 1.8;
            // These defaults equal the level 3 values, so with curvyEnabled false the output
            // matches balanced curvy except that levels are not consulted at all.
            double pass2coeff = 1.5;
            int turncost = 0;
            int town_penalty_speed = 5;
            int curvyPrimaryCost = 0;    // Penalty cost for primary/motorway curvy preference
            int curvyTertiaryCost = 0;   // Penalty cost for tertiary/unclassified curvy preference
            if (curvyEnabled) {
                // Java picks the case by value, not by position, so listing default before case 3
                // does not change anything: level 3 still reaches case 3, while 0, 6, negative
                // values and level 5 all take default.
                switch (curvyLevel) {
                    case 1:
                        pass1coeff = 1.8; pass2coeff = 1.5; turncost = 200;
                        town_penalty_speed = 5; curvyTertiaryCost = 800; break;
                    case 2:
                        pass1coeff = 1.8; pass2coeff = 1.5; turncost = 100;
                        town_penalty_speed = 5; curvyTertiaryCost = 400; break;
                    case 4:
                        pass1coeff = 3.5; pass2coeff = 3.0; turncost = 0;
                        town_penalty_speed = 3; curvyPrimaryCost = 1500;
                        // Levels 4 and above also force avoidCities and preferForests to true
                        // (level 5 and default add preferRivers). This overrides the user's own
                        // flags, and it matters that it happens here, before those flags are
                        // written as consider_town, consider_forest and consider_river.
                        avoidCities = true; preferForests = true; break;
                    default: // level 5 and any other level
                        pass1coeff = 5.0; pass2coeff = 4.0; turncost = 0;
                        town_penalty_speed = 2; curvyPrimaryCost = 2500;
                        avoidCities = true; preferForests = true; preferRivers = true; break;
                    case 3: // balanced curvy
                        pass1coeff = 1.8; pass2coeff = 1.5; turncost = 0;
                        town_penalty_speed = 5; break;
                }
            }

            // Build lookup maps from settings (for vehicle switch speeds)
            Map<String, Integer> roadSpeeds = new LinkedHashMap<>();
            // All four maps are keyed by the "road" strings exactly as they appear in the JSON.
            // The BRF builder below only queries fixed names such as "motorway" or "residential",
            // so entries with other names are stored but never emitted.
            Map<String, Boolean> roadEnabled = new LinkedHashMap<>();
            Map<String, Integer> roadPriorityCost = new LinkedHashMap<>();  // priority-based cost
            Map<String, Integer> roadPrioritySpeedCap = new LinkedHashMap<>(); // max_speed cap from priority

            // Pre-compute total enabled roads for proportional scaling
            int enabledRoadCount = 0;
            // A separate first pass is needed because rank-based spacing depends on the number of
            // enabled roads before any road is ranked; an entry without "enabled" counts as
            // enabled.
            if (roadPriority != null) {
                for (int i = 0; i < roadPriority.length(); i++) {
                    if (roadPriority.getJSONObject(i).optBoolean("enabled", true)) enabledRoadCount++;
                }
            }
            // 1.0 at a paved preference of 50, falling to 0.0 at either extreme
            double preferenceBalance = 1.0 - Math.abs(pavedPreference - 50) / 50.0;
            // Cost spread between the first and the last enabled road type (800..3000)
            int totalCostSpread = (int) Math.round(2200.0 * preferenceBalance + 800.0);
            // Worked example: pavedPreference 75 gives balance 0.5, spread
            // round(2200*0.5+800)=1900, and with 5 enabled roads costPerRank=1900/4=475. Math.max
            // keeps the divisor at 1 when only one or zero roads are enabled.
            double costPerRank = (double) totalCostSpread / Math.max(1, enabledRoadCount - 1);

            if (roadPriority != null) {
                int rank = 0;
                for (int i = 0; i < roadPriority.length(); i++) {
                    JSONObject item = roadPriority.getJSONObject(i);
                    // The list order is the priority order, top first; rank counts only enabled
                    // entries, so a disabled entry does not leave a gap in the ranking.
                    String road = item.getString("road");
                    boolean enabled = item.optBoolean("enabled", true);
                    // A repeated road name overwrites the earlier entry in every map, but rank
                    // still advances for each enabled occurrence, so later roads move down a rank.
                    roadEnabled.put(road, enabled);
                    if (enabled) {
                        // Vehicle switch speed: highest priority = 60, lowest = 10
                        int speed = Math.max(10, 60 - (rank * 50 / Math.max(1, enabledRoadCount - 1)));
                        roadSpeeds.put(road, speed);

                        // Priority-based routing cost: linear progression
                        // Top road type (rank 0) = 0 cost (free)
                        // Each subsequent rank adds costPerRank
                        int priCost = (int) Math.round(rank * costPerRank);
                        // Continuing the example with costPerRank 475, rank 2 costs round(950)=950
                        // and rank 4 costs 1900, which equals the full spread.
                        roadPriorityCost.put(road, priCost);

                        // Curvy levels 4 and above: all but the two lowest-ranked roads
                        // stay uncapped (999); those two get tight caps (50 down to 5 km/h).
                        if (curvyEnabled && curvyLevel >= 4) {
                            int speedCap;
                            int minCap = 5;
                            // With 5 enabled roads, topCapRank is 3: ranks 0-2 get 999, rank 3
                            // gets capRank 0 and a cap of 50, rank 4 gets capRank 1, where
                            // 50-45=5, which is also the floor. With a single road topCapRank is
                            // 0, so that road is capped at 50.
                            int topCapRank = Math.max(0, enabledRoadCount - 2);
                            if (rank < topCapRank) {
                                speedCap = 999;
                            } else {
                                int capRank = rank - topCapRank;
                                // capRank can only be 0 or 1, because rank never exceeds
                                // enabledRoadCount-1, which is topCapRank+1 whenever two or more
                                // roads are enabled.
                                speedCap = (int) Math.round(50.0 - capRank * 45.0);
                                speedCap = Math.max(minCap, speedCap);
                            }
                            roadPrioritySpeedCap.put(road, speedCap);
                        } else {
                            // Standard mode: caps fall linearly from 200 km/h towards a floor
                            // that rises as the paved preference moves away from 50.
                            int minSpeedCap = (int) Math.round((1.0 - preferenceBalance) * 15.0 + 5.0);
                            int speedCap;
                            if (rank == 0) {
                                // The top-priority road is never capped in standard mode, so the
                                // linear reduction starts from rank 1.
                                speedCap = 999;
                            } else {
                                // At preference 50 with 5 enabled roads the step is
                                // (200-5)/4=48.75, which gives caps of 151, 103, 54 and 5 for
                                // ranks 1 to 4.
                                double perRankReduction = (200.0 - minSpeedCap) / Math.max(1, enabledRoadCount - 1);
                                speedCap = (int) Math.round(200.0 - perRankReduction * rank);
                                speedCap = Math.max(minSpeedCap, speedCap);
                            }
                            roadPrioritySpeedCap.put(road, speedCap);
                        }
                        rank++;
                    } else {
                        // A disabled road gets speed 0 (read as off by the speed>0 checks) and no
                        // priority cost, and it is left uncapped at 999. It is still excluded
                        // through the access switch and maxspeed_implicit.
                        roadSpeeds.put(road, 0);
                        roadPriorityCost.put(road, 0);
                        roadPrioritySpeedCap.put(road, 999);
                    }
                }
            }

            // Track grades lookup
            Map<String, Integer> trackGradeSpeeds = new LinkedHashMap<>();
            if (trackGrades != null) {
                // Track-grade speeds depend on the entry's position in the list; disabled entries
                // still take up an index, so disabling one does not move the others' speeds.
                int gradeCount = trackGrades.length();
                for (int i = 0; i < gradeCount; i++) {
                    JSONObject item = trackGrades.getJSONObject(i);
                    String grade = item.getString("grade");
                    boolean enabled = item.optBoolean("enabled", true);
                    if (!enabled) {
                        trackGradeSpeeds.put(grade, 0);
                    } else if ("unspecified".equals(grade)) {
                        // An enabled "unspecified" entry is always uncapped at 999 wherever it
                        // sits in the list, but it still counts toward gradeCount and the spacing
                        // of the others.
                        trackGradeSpeeds.put(grade, 999);
                    } else {
                        // With 6 entries the step is i*95/5=i*19: indexes 0 to 5 give 100, 81, 62,
                        // 43, 24 and 5. The floor of 5 only takes effect through integer rounding.
                        trackGradeSpeeds.put(grade, Math.max(5, 100 - i * 95 / Math.max(1, gradeCount - 1)));
                    }
                }
            }

            // Smoothness lookup
            Map<String, Integer> smoothnessSpeeds = new LinkedHashMap<>();
            if (smoothness != null) {
                int smoothnessCount = smoothness.length();
                for (int i = 0; i < smoothnessCount; i++) {
                    JSONObject item = smoothness.getJSONObject(i);
                    String s = item.getString("smoothness");
                    boolean enabled = item.optBoolean("enabled", true);
                    if (!enabled) {
                        smoothnessSpeeds.put(s, 0);
                    } else {
                        // With 8 entries the step is i*994/7 in integer arithmetic: index 1 gives
                        // 999-142=857, and index 7 gives 999-994=5. The first entry stays at 999,
                        // which means uncapped.
                        smoothnessSpeeds.put(s, Math.max(5, 999 - i * 994 / Math.max(1, smoothnessCount - 1)));
                    }
                }
            }

            // Surface speeds scale continuously with pavedPreference (0-100):
            // as the value rises, paved surfaces slow down and unpaved surfaces speed up.
            // Both multipliers keep a floor of 0.05, speeds a floor of 3 km/h.
            double pavedFraction = pavedPreference / 100.0;
            // At preference 50 the paved multiplier is 1-0.475=0.525 and the unpaved multiplier is
            // 0.5; at 100 the paved one bottoms out at 0.05, and at 0 the unpaved one does.
            double pavedMultiplier = Math.max(0.05, 1.0 - 0.95 * pavedFraction);
            double unpavedMultiplier = Math.max(0.05, pavedFraction);
            // Each speed blends 120 and 3 by its multiplier. At 50, paved is round(63+1.425)=64
            // and unpaved is round(60+1.5)=62; at 100, paved drops to 9 and unpaved rises to 120;
            // at 0 the reverse holds.
            int pavedSpeed = Math.max(3, (int) Math.round(120 * pavedMultiplier + 3.0 * (1.0 - pavedMultiplier)));
            // Unpaved surfaces use the unpaved multiplier with a floor of 3
            int unpavedSpeed = Math.max(3, (int) Math.round(120 * unpavedMultiplier + 3.0 * (1.0 - unpavedMultiplier)));

            // Surface-specific speeds scaled proportionally to the base paved/unpaved speeds
            int trackSpeed = Math.max(5, (int) Math.round(pavedSpeed * 0.85 + unpavedSpeed * 0.15));
            // Each surface gets a fixed share of its base speed, e.g. at 50 gravel is
            // round(62*0.85)=53 and mud is round(62*0.15)=9; paving stones scale from the paved
            // speed instead.
            int gravelSpeed = Math.max(3, (int) Math.round(unpavedSpeed * 0.85));
            int fineGravelSpeed = Math.max(3, (int) Math.round(unpavedSpeed * 0.9));
            int compactedSpeed = Math.max(3, (int) Math.round(unpavedSpeed * 0.95));
            int pavingSpeed = Math.max(3, (int) Math.round(pavedSpeed * 0.7));
            int grassSpeed = Math.max(3, (int) Math.round(unpavedSpeed * 0.4));
            int sandSpeed = Math.max(3, (int) Math.round(unpavedSpeed * 0.2));
            int mudSpeed = Math.max(3, (int) Math.round(unpavedSpeed * 0.15));
            int pebbleSpeed = Math.max(3, (int) Math.round(unpavedSpeed * 0.6));

            // Surface-preference-based routing cost (up to 1500 at the extremes)
            // Above 50: paved surfaces and untagged non-track ways cost extra
            // Below 50: unpaved surfaces and untagged tracks cost extra
            // At 50: no surface-based routing cost (pure priority routing)
            int trackCost = 0;    // cost for track-like ways without a surface tag
            int untaggedCost = 0; // cost for other ways without a surface tag
            int pavedCost = 0;    // cost for paved surfaces
            int unpavedCost = 0;  // cost for unpaved surfaces
            if (pavedPreference > 50) {
                // At preference 80 the cost is round(30/50*1500)=900, and it applies to paved
                // surfaces and untagged non-track ways; trackCost and unpavedCost stay 0.
                untaggedCost = (int) Math.round(Math.min(1500, ((pavedPreference - 50) / 50.0) * 1500));
                pavedCost = untaggedCost;
            } else if (pavedPreference < 50) {
                // Mirror case: at preference 20 the cost is also 900, now on unpaved surfaces and
                // untagged track-like ways. At exactly 50 both branches are skipped and all four
                // costs remain 0.
                trackCost = (int) Math.round(Math.min(1500, ((50 - pavedPreference) / 50.0) * 1500));
                unpavedCost = trackCost;
            }

            // Surface speed caps follow the same split: the penalised side is capped
            // (down to 10 km/h at the extremes), the other side stays uncapped (999).
            int trackSurfaceCap = 999;    // track-like ways without a surface tag
            int untaggedSurfaceCap = 999; // other ways without a surface tag
            int pavedSurfaceCap = 999;    // paved surfaces
            int gravelSurfaceCap = 999;   // gravel/unpaved surfaces
            if (pavedPreference > 50) {
                // The cap falls with the square of the distance from 50: at 51 it is
                // round(0.9604*60+10)=68, at 80 round(0.16*60+10)=20, and at 100 it is 10.
                untaggedSurfaceCap = Math.max(10, (int) Math.round(Math.pow(1.0 - (pavedPreference - 50) / 50.0, 2.0) * 60 + 10));
                pavedSurfaceCap = untaggedSurfaceCap;
            } else if (pavedPreference < 50) {
                // The same curve applies below 50 to untagged track-like ways and to every unpaved
                // surface group through gravelSurfaceCap.
                trackSurfaceCap = Math.max(10, (int) Math.round(Math.pow(1.0 - (50 - pavedPreference) / 50.0, 2.0) * 60 + 10));
                gravelSurfaceCap = trackSurfaceCap;
            }

            // Road type enabled checks
            boolean motorwayOn = isEnabled(roadEnabled, "motorway");
            boolean trunkOn = isEnabled(roadEnabled, "trunk");
            // Using speed>0 gives the same result as isEnabled, because enabled roads get at least
            // 10 and disabled ones 0; a road missing from the list is off under both checks.
            boolean primaryOn = getRoadSpeed(roadSpeeds, "primary") > 0;
            boolean secondaryOn = getRoadSpeed(roadSpeeds, "secondary") > 0;
            boolean tertiaryOn = getRoadSpeed(roadSpeeds, "tertiary") > 0;
            boolean unclassifiedOn = getRoadSpeed(roadSpeeds, "unclassified") > 0;
            boolean residentialOn = getRoadSpeed(roadSpeeds, "residential") > 0;
            boolean serviceOn = getRoadSpeed(roadSpeeds, "service") > 0;
            boolean pedestrianOn = isEnabled(roadEnabled, "pedestrian");
            boolean footwayOn = isEnabled(roadEnabled, "footway");
            boolean cyclewayOn = isEnabled(roadEnabled, "cycleway");
            boolean bridlewayOn = isEnabled(roadEnabled, "bridleway");
            boolean pathOn = isEnabled(roadEnabled, "path");
            boolean trackOn = isEnabled(roadEnabled, "track");

            // --- Generate BRF content ---
            StringBuilder brf = new StringBuilder();

            // The hash in the header ties the file content to its name, the only link between the
            // two.
            brf.append("#\n");
            brf.append("# Adventure Mode — dynamically generated BRouter profile\n");
            brf.append("# Generated: ").append(hash).append("\n");
            brf.append("#\n");
            brf.append("---model:btools.router.KinematicModel\n\n");

            // Global context
            brf.append("---context:global\n\n");

            // Base parameters
            brf.append("assign validForCars        = true\n");
            brf.append("assign turnInstructionCatchingRange = 20\n");
            brf.append("assign turnInstructionRoundabouts   = true\n");
            brf.append("assign considerTurnRestrictions     = true\n");
            brf.append("assign waypointCatchingRange = 10\n");
            brf.append("assign correctMisplacedViaPoints = true\n");
            brf.append("assign correctMisplacedViaPointsDistance = 20\n");
            brf.append("assign continueStraight = true\n");
            brf.append("assign use_dynamic_range = true\n");
            brf.append("assign useDynamicDistance = true\n");
            brf.append("assign add_beeline         = true\n\n");

            // Feature variables
            brf.append("assign consider_town       = ").append(bool(avoidCities)).append("\n");
            // These three flags may already have been forced on by curvy levels 4 and 5, so the
            // written value can differ from the user's setting.
            brf.append("assign consider_forest     = ").append(bool(preferForests)).append("\n");
            brf.append("assign consider_river      = ").append(bool(preferRivers)).append("\n");
            brf.append("assign consider_noise      = false\n");
            brf.append("assign consider_traffic    = false\n\n");
            brf.append("assign avoid_toll          = ").append(bool(avoidTolls)).append("\n");
            brf.append("assign avoid_unpaved       = false\n");
            brf.append("assign avoid_motorways     = false\n");
            brf.append("assign avoid_ferries       = ").append(bool(avoidFerries)).append("\n");
            brf.append("assign avoid_primary       = false\n");
            brf.append("assign avoid_secondary     = false\n");
            brf.append("assign avoid_tertiary      = false\n");
            brf.append("assign avoid_urban         = false\n");
            // use_tracks follows the enablement of the track road type
            brf.append("assign use_tracks          = ").append(bool(isEnabled(roadEnabled, "track"))).append("\n");
            // use_tracks mirrors the track entry of the priority list, so a track missing from
            // that list is written as false.
            brf.append("assign ignore_barrier      = ").append(bool(ignoreBarriers)).append("\n");
            brf.append("assign avoid_private       = ").append(bool(avoidPrivateRoads)).append("\n");
            brf.append("assign validForMotorcycles = true\n\n");

            // Physics model
            brf.append("assign vmax             = 80\n");
            brf.append("assign recup_efficiency = 0.7\n");
            brf.append("assign totalweight      = 1640\n");
            brf.append("assign f_roll           = 232\n");
            brf.append("assign f_air            = 0.4\n");
            brf.append("assign f_recup          = 400\n");
            brf.append("assign p_standby        = 250\n");
            brf.append("assign turnInstructionMode = 1\n");
            // Locale.ROOT keeps a decimal point in the output on devices whose locale uses a
            // comma, which the profile text format needs.
            brf.append("assign pass1coefficient    = ").append(String.format(Locale.ROOT, "%.1f", pass1coeff)).append("\n");
            brf.append("assign pass2coefficient    = ").append(String.format(Locale.ROOT, "%.1f", pass2coeff)).append("\n");
            // The trailing blank line separates the global context from the way context that
            // follows.
            brf.append("assign elevationpenaltybuffer = ").append(elevationPenaltyBuffer).append("\n\n");

            // Way context — elevation cost parameters
            brf.append("---context:way\n\n");
            brf.append("assign uphillcost          = ").append(uphillcost).append("\n");
            // Two decimals keep percentage cutoffs exact, e.g. 0.08; the factors use one decimal,
            // so 50000 is written as 50000.0.
            brf.append("assign uphillcutoff        = ").append(String.format(Locale.ROOT, "%.2f", uphillCutoff)).append("\n");
            brf.append("assign uphillcostfactor    = ").append(String.format(Locale.ROOT, "%.1f", uphillCostFactor)).append("\n");
            brf.append("assign downhillcost        = ").append(downhillcost).append("\n");
            brf.append("assign downhillcutoff      = ").append(String.format(Locale.ROOT, "%.2f", downhillCutoff)).append("\n");
            brf.append("assign downhillcostfactor  = ").append(String.format(Locale.ROOT, "%.1f", downhillCostFactor)).append("\n");
            brf.append("assign turncost            = ").append(turncost).append("\n\n");

            // Classifiers
            brf.append("assign classifier_none        = 1\n");
            brf.append("assign classifier_ferry       = 2\n\n");
            // These flags only become true when the matching avoid_* switch is on; maxspeed below
            // then limits such ways to 2.
            brf.append("assign is_avoided_toll_road and avoid_toll toll=yes\n");
            brf.append("assign is_avoided_ferry and avoid_ferries route=ferry\n\n");

            // Road type checks
            brf.append("assign isresidentialorliving = or highway=residential|living_street living_street=yes\n\n");

            // Access
            brf.append("assign motorvehicleaccess\n");
            // Nested switches fall through empty tags: if motor_vehicle is unset, vehicle is
            // checked, then access, and only with all three unset does the highway type decide
            // through the enabled-road flags.
            brf.append("              switch motor_vehicle=\n");
            brf.append("                     switch vehicle=\n");
            brf.append("                            switch access=\n");
            // Each 1 or 0 comes from the priority list, so turning a road type off makes it
            // inaccessible rather than merely expensive; ferries are always allowed here and are
            // handled through cost and avoid_ferries.
            brf.append("                                   switch highway=motorway|motorway_link    ").append(motorwayOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=trunk|trunk_link          ").append(trunkOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=primary|primary_link      ").append(primaryOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=secondary|secondary_link  ").append(secondaryOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=tertiary|tertiary_link    ").append(tertiaryOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=unclassified              ").append(unclassifiedOn ? 1 : 0).append("\n");
            brf.append("                                   switch route=ferry                       1\n");
            brf.append("                                   switch isresidentialorliving             ").append(residentialOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=service                   ").append(serviceOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=pedestrian                ").append(pedestrianOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=footway                   ").append(footwayOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=cycleway                  ").append(cyclewayOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=bridleway                 ").append(bridlewayOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=path                      ").append(pathOn ? 1 : 0).append("\n");
            brf.append("                                   switch highway=track                     ").append(trackOn ? 1 : 0).append("\n");
            // Any highway value not listed, and ways without a highway tag, are inaccessible when
            // no explicit access tag exists.
            brf.append("                                   0\n");
            brf.append("                                   access=yes|permissive|designated|destination\n");
            brf.append("                            vehicle=yes|designated|destination\n");
            brf.append("                     motor_vehicle=yes|permissive|designated|destination\n\n");
            brf.append("assign caraccess\n");
            brf.append("       switch motorcar=\n");
            brf.append("              motorvehicleaccess\n");
            brf.append("              motorcar=yes|permissive|designated|destination\n\n");
            // Without avoid_private, ways tagged private, no, destination or customers count as
            // accessible, and maxspeed_private then limits them to 10 instead of blocking them.
            brf.append("assign caraccess_private = if avoid_private then caraccess else or caraccess access=private|no|destination|customers\n");
            // With avoid_private on, such ways get speed 0, which makes costfactor jump to 10000
            // below; without it they are capped at 10, and all other ways stay at 999.
            brf.append("assign maxspeed_private = if avoid_private then if access=private|no|destination|customers then 0 else 999 else if access=private|no|destination|customers then 10 else 999\n\n");
            brf.append("assign motorcycleaccess\n");
            brf.append("       switch motorcycle=\n");
            brf.append("              motorvehicleaccess\n");
            brf.append("              motorcycle=yes|permissive|designated|destination\n\n");
            brf.append("assign motorvehicleaccess_destination\n");
            brf.append("              switch motor_vehicle=\n");
            brf.append("                     switch vehicle=\n");
            brf.append("                            access=destination\n");
            brf.append("                            vehicle=destination\n");
            brf.append("                     motor_vehicle=destination\n\n");
            brf.append("assign caraccess_destination\n");
            brf.append("       switch motorcar=\n");
            brf.append("              motorvehicleaccess_destination\n");
            brf.append("              motorcar=destination\n\n");
            brf.append("assign motorcycleaccess_destination\n");
            brf.append("       switch motorcycle=\n");
            brf.append("              motorvehicleaccess_destination\n");
            brf.append("              motorcycle=destination\n\n");
            brf.append("assign initialclassifier =\n");
            brf.append("     if route=ferry then classifier_ferry\n");
            brf.append("     else classifier_none\n\n");
            // The ferry classifier carries a fixed initial cost of 10000; every other way starts
            // at 0.
            brf.append("assign initialcost =\n");
            brf.append("     if ( equal initialclassifier classifier_ferry ) then 10000\n");
            brf.append("     else 0\n\n");
            // A way is usable if car access (including tolerated private access) or motorcycle
            // access holds; validForMotorcycles is always true in this profile, so motorcycle
            // access alone is enough.
            brf.append("assign accessspeedlimit = if or caraccess_private ( and validForMotorcycles motorcycleaccess ) then 999 else 0\n");
            // Roundabouts are one-way by default unless tagged oneway=-1; for other ways an empty
            // oneway tag means two-way. The result feeds onewayspeedlimit, which sets wrong-way
            // travel to speed 0.
            brf.append("assign isbadoneway = if reversedirection=yes then ( if or junction=roundabout junction=circular then not oneway=-1 else if oneway= then false else oneway=yes|true|1 ) else oneway=-1\n");
            brf.append("assign onewayspeedlimit = if isbadoneway then 0 else 999\n");
            brf.append("assign islinktype = highway=motorway_link|trunk_link|primary_link|secondary_link|tertiary_link\n\n");

            // maxspeed_surface — how fast you can drive on each surface type
            brf.append("assign maxspeed_surface =\n");
            // On ways without a surface tag, track, path, bridleway and footway are left at 999,
            // and every other highway gets trackSpeed; tagged surfaces use the speeds computed
            // above.
            brf.append("  switch surface=\n");
            brf.append("    switch highway=track|path|bridleway|footway 999 ").append(trackSpeed).append("\n");
            brf.append("  switch surface=paved|asphalt|concrete ").append(pavedSpeed).append("\n");
            brf.append("  switch surface=compacted ").append(compactedSpeed).append("\n");
            brf.append("  switch surface=paving_stones|cobblestone|sett ").append(pavingSpeed).append("\n");
            brf.append("  switch surface=fine_gravel ").append(fineGravelSpeed).append("\n");
            brf.append("  switch surface=gravel ").append(gravelSpeed).append("\n");
            brf.append("  switch surface=pebblestone ").append(pebbleSpeed).append("\n");
            brf.append("  switch surface=unpaved|dirt|ground|earth ").append(unpavedSpeed).append("\n");
            brf.append("  switch surface=grass ").append(grassSpeed).append("\n");
            brf.append("  switch surface=sand ").append(sandSpeed).append("\n");
            brf.append("  switch surface=mud ").append(mudSpeed).append("\n");
            // Surface values not listed above get 2, so an unknown surface tag nearly stops a way
            // without blocking it.
            brf.append("  2\n\n");

            // maxspeed_tracktype — speeds from the track-grades list (0 = disabled or not listed)
            int unspeedspec = trackGradeSpeeds.getOrDefault("unspecified", 0);
            // A grade missing from the list, or disabled, gives 0, so tracks of that grade reach
            // maxspeed 0 and costfactor 10000.
            int grade1 = trackGradeSpeeds.getOrDefault("grade1", 0);
            int grade2 = trackGradeSpeeds.getOrDefault("grade2", 0);
            int grade3 = trackGradeSpeeds.getOrDefault("grade3", 0);
            int grade4 = trackGradeSpeeds.getOrDefault("grade4", 0);
            int grade5 = trackGradeSpeeds.getOrDefault("grade5", 0);

            brf.append("assign maxspeed_tracktype =\n");
            // Only track and road ways are checked; any other highway passes with 999. Tracks
            // without a listed grade fall to the unspecified value, which is 0 unless that entry
            // was given and enabled.
            brf.append("  switch highway=track|road\n");
            brf.append("    switch tracktype=grade1 ").append(grade1).append("\n");
            brf.append("    switch tracktype=grade2 ").append(grade2).append("\n");
            brf.append("    switch tracktype=grade3 ").append(grade3).append("\n");
            brf.append("    switch tracktype=grade4 ").append(grade4).append("\n");
            brf.append("    switch tracktype=grade5 ").append(grade5).append("\n");
            brf.append("    ").append(unspeedspec).append("\n");
            brf.append("  999\n\n");

            // maxspeed_smoothness
            brf.append("assign maxspeed_smoothness =\n");
            // Ways without a smoothness tag are uncapped; only tagged values are limited.
            brf.append("  switch smoothness= 999\n");
            brf.append("  switch smoothness=excellent ").append(smoothnessSpeeds.getOrDefault("excellent", 0)).append("\n");
            brf.append("  switch smoothness=good ").append(smoothnessSpeeds.getOrDefault("good", 0)).append("\n");
            brf.append("  switch smoothness=intermediate ").append(smoothnessSpeeds.getOrDefault("intermediate", 0)).append("\n");
            brf.append("  switch smoothness=bad ").append(smoothnessSpeeds.getOrDefault("bad", 0)).append("\n");
            brf.append("  switch smoothness=very_bad ").append(smoothnessSpeeds.getOrDefault("very_bad", 0)).append("\n");
            brf.append("  switch smoothness=horrible ").append(smoothnessSpeeds.getOrDefault("horrible", 0)).append("\n");
            // very_horrible falls back to the horrible speed when the list has no very_horrible
            // entry, and to 0 when neither is listed.
            brf.append("  switch smoothness=very_horrible ").append(smoothnessSpeeds.getOrDefault("very_horrible", smoothnessSpeeds.getOrDefault("horrible", 0))).append("\n");
            // Any other smoothness value, including impassable itself, gets the impassable entry's
            // speed, or 0 when it is not listed.
            brf.append("  ").append(smoothnessSpeeds.getOrDefault("impassable", 0)).append("\n\n");
            // Fords are never limited here; the assignment keeps the maxspeed chain complete.
            brf.append("assign maxspeed_ford = 999\n\n");

            // Implicit speeds based on road types; link roads get a reduced share
            // of their main road's speed (motorway 0.65, trunk 0.5).
            int motorwaySpeed = getRoadSpeed(roadSpeeds, "motorway");
            int trunkSpeed = getRoadSpeed(roadSpeeds, "trunk");

            brf.append("assign maxspeed_implicit =\n");
            brf.append("  switch highway=motorway                  ").append(motorwaySpeed).append("\n");
            // The int cast truncates: a motorway speed of 60 gives a link speed of (int)39.0=39,
            // and a trunk speed of 48 gives 24. A disabled road at 0 keeps its link at 0 as well.
            brf.append("  switch highway=motorway_link             ").append((int) (motorwaySpeed * 0.65)).append("\n");
            brf.append("  switch highway=trunk                     ").append(trunkSpeed).append("\n");
            brf.append("  switch highway=trunk_link                ").append((int) (trunkSpeed * 0.5)).append("\n");
            brf.append("  switch highway=primary|primary_link      ").append(getRoadSpeed(roadSpeeds, "primary")).append("\n");
            brf.append("  switch highway=secondary|secondary_link  ").append(getRoadSpeed(roadSpeeds, "secondary")).append("\n");
            brf.append("  switch highway=tertiary|tertiary_link    ").append(getRoadSpeed(roadSpeeds, "tertiary")).append("\n");
            brf.append("  switch highway=unclassified              ").append(getRoadSpeed(roadSpeeds, "unclassified")).append("\n");
            // Ferries have a fixed speed of 10, independent of the priority list.
            brf.append("  switch route=ferry                       10\n");
            brf.append("  switch highway=bridleway                 ").append(getRoadSpeed(roadSpeeds, "bridleway")).append("\n");
            brf.append("  switch highway=footway                   ").append(getRoadSpeed(roadSpeeds, "footway")).append("\n");
            brf.append("  switch highway=cycleway                  ").append(getRoadSpeed(roadSpeeds, "cycleway")).append("\n");
            brf.append("  switch highway=path                      ").append(getRoadSpeed(roadSpeeds, "path")).append("\n");
            brf.append("  switch highway=pedestrian                ").append(getRoadSpeed(roadSpeeds, "pedestrian")).append("\n");
            brf.append("  switch isresidentialorliving             ").append(getRoadSpeed(roadSpeeds, "residential")).append("\n");
            brf.append("  switch highway=service                   ").append(getRoadSpeed(roadSpeeds, "service")).append("\n");
            brf.append("  switch highway=track|road                ").append(getRoadSpeed(roadSpeeds, "track")).append("\n");
            // Highway types not listed get 0, matching the access switch, which also gives them 0.
            brf.append("  0\n\n");

            // Explicit maxspeed tags, per direction
            appendMaxspeedSections(brf);

            // Penalties
            brf.append("assign traffic_penalty\n");
            // Each penalty is 0 while its consider_* flag is false. When enabled, traffic, noise
            // and town produce 99 only if the estimated class tag is set, while forest and river
            // produce 99 only when the class tag is empty, i.e. outside forest or river areas.
            brf.append("  switch consider_traffic\n");
            brf.append("     switch estimated_traffic_class=  0 99 0\n\n");
            brf.append("assign noise_penalty\n");
            brf.append("  switch consider_noise\n");
            brf.append("    switch estimated_noise_class=  0 99 0\n\n");
            brf.append("assign no_river_penalty\n");
            brf.append("  switch consider_river\n");
            brf.append("    switch estimated_river_class=  99 0 0\n\n");
            brf.append("assign no_forest_penalty\n");
            brf.append("  switch consider_forest\n");
            brf.append("    switch estimated_forest_class=  99 0 0\n\n");
            brf.append("assign town_penalty\n");
            brf.append("  switch consider_town\n");
            brf.append("    switch estimated_town_class=  0 99 0\n\n");

            // road_priority_speed_cap — per-road speed caps derived from the priority ranking
            brf.append("assign road_priority_speed_cap =\n");
            // Roads not in the priority list, and roads not matched here, are uncapped at 999;
            // disabled roads were stored as 999 too and are excluded elsewhere.
            brf.append("  switch highway=motorway|motorway_link    ").append(roadPrioritySpeedCap.getOrDefault("motorway", 999)).append("\n");
            brf.append("  switch highway=trunk|trunk_link          ").append(roadPrioritySpeedCap.getOrDefault("trunk", 999)).append("\n");
            brf.append("  switch highway=primary|primary_link      ").append(roadPrioritySpeedCap.getOrDefault("primary", 999)).append("\n");
            brf.append("  switch highway=secondary|secondary_link  ").append(roadPrioritySpeedCap.getOrDefault("secondary", 999)).append("\n");
            brf.append("  switch highway=tertiary|tertiary_link    ").append(roadPrioritySpeedCap.getOrDefault("tertiary", 999)).append("\n");
            brf.append("  switch highway=unclassified              ").append(roadPrioritySpeedCap.getOrDefault("unclassified", 999)).append("\n");
            brf.append("  switch isresidentialorliving             ").append(roadPrioritySpeedCap.getOrDefault("residential", 999)).append("\n");
            brf.append("  switch highway=service                   ").append(roadPrioritySpeedCap.getOrDefault("service", 999)).append("\n");
            brf.append("  switch highway=track|road                ").append(roadPrioritySpeedCap.getOrDefault("track", 999)).append("\n");
            brf.append("  switch highway=path                      ").append(roadPrioritySpeedCap.getOrDefault("path", 999)).append("\n");
            brf.append("  switch highway=bridleway                 ").append(roadPrioritySpeedCap.getOrDefault("bridleway", 999)).append("\n");
            brf.append("  switch highway=footway                   ").append(roadPrioritySpeedCap.getOrDefault("footway", 999)).append("\n");
            brf.append("  switch highway=cycleway                  ").append(roadPrioritySpeedCap.getOrDefault("cycleway", 999)).append("\n");
            brf.append("  switch highway=pedestrian                ").append(roadPrioritySpeedCap.getOrDefault("pedestrian", 999)).append("\n");
            brf.append("  999\n\n");

            // surface_speed_cap — caps for the surfaces penalised by the paved preference
            brf.append("assign surface_speed_cap =\n");
            brf.append("  switch surface=\n");
            // For ways without a surface tag this uses the track cap on track-like ways and the
            // untagged cap on all others, mirroring maxspeed_surface.
            brf.append("    switch highway=track|path|bridleway|footway ").append(trackSurfaceCap).append(" ").append(untaggedSurfaceCap).append("\n");
            brf.append("  switch surface=paved|asphalt|concrete ").append(pavedSurfaceCap).append("\n");
            brf.append("  switch surface=compacted ").append(gravelSurfaceCap).append("\n");
            brf.append("  switch surface=paving_stones|cobblestone|sett ").append(pavedSurfaceCap).append("\n");
            brf.append("  switch surface=fine_gravel|gravel|pebblestone ").append(gravelSurfaceCap).append("\n");
            brf.append("  switch surface=unpaved|dirt|ground|earth ").append(gravelSurfaceCap).append("\n");
            brf.append("  switch surface=grass|sand|mud ").append(gravelSurfaceCap).append("\n");
            brf.append("  999\n\n");

            // Forest/river/noise/traffic penalties cap slightly above the town penalty speed
            int forest_river_penalty_speed = Math.min(999, town_penalty_speed + 3);

            // The forest/river limit sits 3 above the town limit: 5 gives 8 by default, and level
            // 5 gives 2 and 5. The 999 bound in Math.min only matters for much larger inputs.
            brf.append("assign town_penalty_speed = ").append(town_penalty_speed).append("\n");
            brf.append("assign forest_river_penalty_speed = ").append(forest_river_penalty_speed).append("\n\n");

            // Final maxspeed — the lowest of all caps and speed sources
            brf.append("assign maxspeed =\n");
            // Each min takes the next term and the rest of the chain, so the final maxspeed is the
            // smallest of all listed limits; any single 0 makes the way unusable through
            // costfactor.
            brf.append("  min surface_speed_cap\n");
            brf.append("  min road_priority_speed_cap\n");
            brf.append("  min if greater town_penalty 0 then town_penalty_speed else 999\n");
            brf.append("  min if greater no_forest_penalty 0 then forest_river_penalty_speed else 999\n");
            brf.append("  min if greater no_river_penalty 0 then forest_river_penalty_speed else 999\n");
            brf.append("  min if greater noise_penalty 0 then forest_river_penalty_speed else 999\n");
            brf.append("  min if greater traffic_penalty 0 then forest_river_penalty_speed else 999\n");
            // Avoided toll roads and ferries are slowed to 2 rather than blocked, so they remain a
            // last resort when nothing else connects.
            brf.append("  min if is_avoided_toll_road then 2 else 999\n");
            brf.append("  min if is_avoided_ferry then 2 else 999\n");
            brf.append("  min onewayspeedlimit\n");
            brf.append("  min accessspeedlimit\n");
            brf.append("  min maxspeed_private\n");
            brf.append("  min maxspeed_explicit\n");
            brf.append("  min maxspeed_implicit\n");
            brf.append("  min maxspeed_smoothness\n");
            brf.append("  min maxspeed_ford\n");
            brf.append("  min maxspeed_surface maxspeed_tracktype\n\n");

            // Surface cost — per-surface costs from the paved preference
            brf.append("assign surface_cost =\n");
            brf.append("  switch surface=\n");
            // Untagged ways use the same track-like versus other split as the caps: trackCost for
            // track, path, bridleway and footway, untaggedCost for the rest.
            brf.append("    switch highway=track|path|bridleway|footway ").append(trackCost).append(" ").append(untaggedCost).append("\n");
            brf.append("  switch surface=paved|asphalt|concrete ").append(pavedCost).append("\n");
            brf.append("  switch surface=compacted ").append(unpavedCost).append("\n");
            brf.append("  switch surface=paving_stones|cobblestone|sett ").append(pavedCost).append("\n");
            brf.append("  switch surface=fine_gravel|gravel|pebblestone ").append(unpavedCost).append("\n");
            brf.append("  switch surface=unpaved|dirt|ground|earth ").append(unpavedCost).append("\n");
            brf.append("  switch surface=grass|sand|mud ").append(unpavedCost).append("\n");
            brf.append("  0\n\n");

            // road_priority_cost — linear cost per priority rank, top priority is free
            brf.append("assign road_priority_cost =\n");
            // Roads not in the list add no priority cost; their access and speed are already 0
            // through the switches above.
            brf.append("  switch highway=motorway|motorway_link    ").append(roadPriorityCost.getOrDefault("motorway", 0)).append("\n");
            brf.append("  switch highway=trunk|trunk_link          ").append(roadPriorityCost.getOrDefault("trunk", 0)).append("\n");
            brf.append("  switch highway=primary|primary_link      ").append(roadPriorityCost.getOrDefault("primary", 0)).append("\n");
            brf.append("  switch highway=secondary|secondary_link  ").append(roadPriorityCost.getOrDefault("secondary", 0)).append("\n");
            brf.append("  switch highway=tertiary|tertiary_link    ").append(roadPriorityCost.getOrDefault("tertiary", 0)).append("\n");
            brf.append("  switch highway=unclassified              ").append(roadPriorityCost.getOrDefault("unclassified", 0)).append("\n");
            brf.append("  switch isresidentialorliving             ").append(roadPriorityCost.getOrDefault("residential", 0)).append("\n");
            brf.append("  switch highway=service                   ").append(roadPriorityCost.getOrDefault("service", 0)).append("\n");
            brf.append("  switch highway=track|road                ").append(roadPriorityCost.getOrDefault("track", 0)).append("\n");
            brf.append("  switch highway=path                      ").append(roadPriorityCost.getOrDefault("path", 0)).append("\n");
            brf.append("  switch highway=bridleway                 ").append(roadPriorityCost.getOrDefault("bridleway", 0)).append("\n");
            brf.append("  switch highway=footway                   ").append(roadPriorityCost.getOrDefault("footway", 0)).append("\n");
            brf.append("  switch highway=cycleway                  ").append(roadPriorityCost.getOrDefault("cycleway", 0)).append("\n");
            brf.append("  switch highway=pedestrian                ").append(roadPriorityCost.getOrDefault("pedestrian", 0)).append("\n");
            brf.append("  0\n\n");

            // curvy_road_cost — separate penalty from the curvy level:
            // levels 4+ penalise motorway/trunk/primary, levels 1-2 penalise
            // tertiary/unclassified/track-like roads; secondary roads stay free.
            brf.append("assign curvy_road_cost =\n");
            // Secondary roads are always 0 here, and at level 3 or with curvy off both costs are
            // 0, so the whole switch adds nothing.
            brf.append("  switch highway=motorway|motorway_link|trunk|trunk_link  ").append(curvyPrimaryCost).append("\n");
            brf.append("  switch highway=primary|primary_link                     ").append(curvyPrimaryCost).append("\n");
            brf.append("  switch highway=secondary|secondary_link                 0\n");
            brf.append("  switch highway=tertiary|tertiary_link                   ").append(curvyTertiaryCost).append("\n");
            brf.append("  switch highway=unclassified                             ").append(curvyTertiaryCost).append("\n");
            brf.append("  switch highway=track|road|path|bridleway                ").append(curvyTertiaryCost).append("\n");
            brf.append("  0\n\n");

            // Cost factor
            brf.append("assign costfactor =\n");
            // A maxspeed of 0 from any source gives costfactor 10000; otherwise the three cost
            // terms are summed, and each is 0 in the neutral case.
            brf.append("  if equal maxspeed 0 then 10000\n");
            brf.append("  else add curvy_road_cost add surface_cost road_priority_cost\n\n");

            // minspeed
            brf.append("assign minspeed =\n");
            // Motorways, their links and trunks get a minimum speed of 75; every other way gets 0.
            brf.append("    switch highway=motorway|motorway_link|trunk  75 0\n\n");

            // Priority classifier
            brf.append("assign priorityclassifier =\n");
            // The classifier ranks by road class for the bit mask below and for traffic-signal
            // slowdown at nodes; its values do not depend on the user's priority list.
            brf.append("  if      ( highway=motorway                  ) then  30\n");
            brf.append("  else if ( highway=motorway_link             ) then  29\n");
            brf.append("  else if ( highway=trunk                     ) then  28\n");
            brf.append("  else if ( highway=trunk_link                ) then  27\n");
            brf.append("  else if ( highway=primary                   ) then  26\n");
            brf.append("  else if ( highway=primary_link              ) then  25\n");
            brf.append("  else if ( highway=secondary                 ) then  24\n");
            brf.append("  else if ( highway=secondary_link            ) then  23\n");
            brf.append("  else if ( highway=tertiary                  ) then  22\n");
            brf.append("  else if ( highway=tertiary_link             ) then  21\n");
            brf.append("  else if ( highway=unclassified              ) then  20\n");
            brf.append("  else if ( isresidentialorliving             ) then  6\n");
            brf.append("  else if ( highway=service                   ) then  6\n");
            // Good tracks (grade1-3) rank above all other road types
            brf.append("  else if ( highway=track                     ) then if tracktype=grade1|grade2|grade3 then 35 else 15\n");
            brf.append("  else if ( highway=bridleway|road            ) then  2\n");
            brf.append("  else 0\n\n");

            // One-way, roundabout and car suitability flags
            brf.append("assign isgoodoneway = if reversedirection=yes then oneway=-1\n");
            brf.append("                      else if or junction=roundabout junction=circular then not oneway=-1 else if oneway= then false else oneway=yes|true|1\n");
            brf.append("assign isroundabout = or junction=roundabout junction=circular\n");
            // Anything above 6 counts as good for cars, which includes tracks of grade 1 to 3 at
            // 35; residential and service are added explicitly because they sit at exactly 6.
            brf.append("assign isgoodforcars = if greater priorityclassifier 6 then true\n");
            brf.append("                  else if or isresidentialorliving highway=service then true\n");
            // Good tracks (grade1-3) can be used by cars too
            brf.append("                  else if ( and highway=track tracktype=grade1|grade2|grade3 ) then true\n");
            brf.append("                  else false\n\n");

            // classifiermask
            brf.append("assign classifiermask add          isbadoneway\n");
            // Each flag takes its own bit: bad one-way 1, good one-way 2, roundabout 4, link 8,
            // good for cars 16, residential 32 and destination-only access 64.
            brf.append("                      add multiply isgoodoneway   2\n");
            brf.append("                      add multiply isroundabout   4\n");
            brf.append("                      add multiply islinktype     8\n");
            brf.append("                      add multiply isgoodforcars 16\n");
            brf.append("                      add multiply isresidentialorliving 32\n");
            brf.append("                          multiply ( switch validForMotorcycles motorcycleaccess_destination caraccess_destination ) 64\n\n");

            // Node context
            // Gates, bollards and similar barriers block access unless ignore_barrier is set
            brf.append("---context:node\n\n");
            // Node access uses the same fallback from motor_vehicle to vehicle to access, but with
            // no access tag a node blocks only when it is one of the listed barriers and
            // ignore_barrier is false.
            brf.append("assign motorvehicleaccess\n");
            brf.append("              switch motor_vehicle=\n");
            brf.append("                     switch vehicle=\n");
            brf.append("                            switch access=\n");
            brf.append("                                   or ignore_barrier not barrier=gate|bollard|lift_gate|cycle_barrier\n");
            brf.append("                                   access=yes|permissive|designated|destination\n");
            brf.append("                            vehicle=yes|permissive|designated|destination\n");
            brf.append("                     motor_vehicle=yes|permissive|designated|destination\n\n");
            brf.append("assign caraccess\n");
            brf.append("       switch motorcar=\n");
            brf.append("              motorvehicleaccess\n");
            brf.append("              motorcar=yes|permissive|designated|destination\n\n");
            brf.append("assign motorcycleaccess\n");
            brf.append("       switch motorcycle=\n");
            brf.append("              motorvehicleaccess\n");
            brf.append("              motorcycle=yes|permissive|designated|destination\n\n");
            brf.append("assign initialcost =\n");
            // A toll booth costs 1000000 when avoid_toll is on; otherwise a node costs 0 if cars
            // or motorcycles may pass and 1000000 if they may not.
            brf.append("       switch and avoid_toll barrier=toll_booth 1000000\n");
            brf.append("       switch or caraccess ( and validForMotorcycles motorcycleaccess )\n");
            brf.append("              0\n");
            brf.append("              1000000\n\n");

            // maxspeed (node level) — traffic signals slow down depending on the way's priority
            brf.append("assign maxspeed =\n");
            brf.append("       if or crossing=traffic_signals highway=traffic_signals\n");
            brf.append("       then\n");
            // The first matching switch wins: a way classifier above 24 gives 5, above 22 gives 3,
            // above 20 gives 1, and 0 below that, e.g. 24 (secondary) gives 3 and 20
            // (unclassified) gives 0.
            brf.append("         switch greater way:priorityclassifier 24 5\n");
            brf.append("         switch greater way:priorityclassifier 22 3\n");
            brf.append("         switch greater way:priorityclassifier 20 1\n");
            brf.append("         0\n");
            // Level crossings get 0; all other nodes are unlimited.
            brf.append("       else if railway=level_crossing then 0\n");
            brf.append("       else 999\n");

            // Write file
            if (!profilesDir.exists()) {
                // mkdirs creates the folder on first use; its result is not checked, so a failure
                // surfaces as an exception from FileWriter.
                profilesDir.mkdirs();
            }
            // The file is only created after the whole text is built, so errors in the build step
            // never leave a file behind.
            FileWriter writer = new FileWriter(profileFile);
            try {
                writer.write(brf.toString());
                writer.close();
            } catch (Exception e) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
                // A failed write deletes the partial file, so the existence check at the top will
                // regenerate next time instead of returning a broken profile; the exception is
                // then rethrown to the outer catch.
                profileFile.delete();
                throw e;
            }

            Log.v(TAG, "Generated adventure profile: " + profileName);
            return profileName;

        } catch (Exception e) {
            // The caller only sees null; the cause is logged with its stack trace.
            Log.e(TAG, "Failed to generate adventure profile: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A road missing from the list and a disabled road both read as 0, which the builder treats as
     * off.
     */
    private static int getRoadSpeed(Map<String, Integer> roadSpeeds, String road) {
        return roadSpeeds.getOrDefault(road, 0);
    }

    private static boolean isEnabled(Map<String, Boolean> enabledRoads, String road) {
        // Unlike the JSON default, where a missing "enabled" means true, a road name absent from
        // the list counts as disabled here.
        return enabledRoads.getOrDefault(road, false);
    }

    private static String bool(boolean val) {
        // Produces the lowercase literals the profile format uses.
        return val ? "true" : "false";
    }

    private static File getProfilesDir(Context context) {
        // The caching check in generate and the public getter both resolve to this folder, so
        // cached names always refer to files here.
        return new File(context.getExternalFilesDir(null), "profiles");
    }

    /**
     * Append the explicit maxspeed switch sections to the BRF:
     *   maxspeed_forward reads "maxspeed:forward", maxspeed_backward reads "maxspeed:backward",
     *   maxspeed_explicit reads "maxspeed" and falls back to the direction-specific value.
     */
    private static void appendMaxspeedSections(StringBuilder brf) {
        // Only these exact strings are matched, in this order; a tag such as "45" or "50 mph"
        // matches none and falls through to 999 or to the direction value.
        String[] speedValues = {"50", "30", "10", "20", "40", "60", "70", "80",
                                "90", "100", "110", "120", "130"};

        String[] fbLabels = {"forward", "backward"};
        for (String label : fbLabels) {
            // One section each for maxspeed:forward and maxspeed:backward, with the same values
            // plus urban as 50 and rural as 100.
            brf.append("assign maxspeed_").append(label).append(" =\n");
            for (String sv : speedValues) {
                brf.append("  switch maxspeed:").append(label).append("=").append(sv).append(" ").append(sv).append("\n");
            }
            brf.append("  switch maxspeed:").append(label).append("=urban 50\n");
            brf.append("  switch maxspeed:").append(label).append("=rural 100\n");
            // An unmatched direction tag gives 999, meaning no explicit limit.
            brf.append("  999\n\n");
        }

        // Explicit maxspeed reader
        brf.append("assign maxspeed_explicit =\n");
        for (String sv : speedValues) {
            brf.append("  switch maxspeed=").append(sv).append(" ").append(sv).append("\n");
        }
        brf.append("  switch maxspeed=urban 50\n");
        brf.append("  switch maxspeed=rural 100\n");
        // When the plain maxspeed tag matches nothing, the direction of travel decides:
        // reversedirection=yes reads the backward section, otherwise the forward one.
        brf.append("  if reversedirection=yes then maxspeed_backward else maxspeed_forward\n\n");
    }

    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashing the UTF-8 bytes makes the name independent of the platform's default
            // charset; MD5 yields 16 bytes, i.e. 32 hex characters.
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // For a Byte, %x prints the unsigned value, so -1 becomes "ff", and %02 pads small
                // values, e.g. 10 becomes "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 were unavailable, the name would instead come from the decimal
            // String.hashCode, which can include a minus sign.
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * Get the directory in which generated profiles are stored.
     */
    public static File getProfilesDirectory(Context context) {
        // Public accessor so other code can locate generated profiles in the same folder that
        // generate writes to.
        return getProfilesDir(context);
    }
}

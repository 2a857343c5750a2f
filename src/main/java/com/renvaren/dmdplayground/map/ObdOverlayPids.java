/*
 * Turns OBD parameter names into short overlay labels and keeps the user's enabled names as one
 * comma-joined string in the "DMDPlayground" shared preferences. getLabel tries the fixed table
 * first, then a PidTable definition's label shortened by shortLabel, then the raw name. Changes go
 * read-modify-write: setPidEnabled loads the list with getEnabledPids, edits it, and writes it
 * back with saveEnabledPids.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class ObdOverlayPids {

    /**
     * Keyed by parameter name; fuel_rate and engine_fuel_rate both map to "FRT".
     */
    public static final Map<String, String> SHORT_LABELS = new HashMap<>();

    static {
        SHORT_LABELS.put("rpm", "RPM");
        SHORT_LABELS.put("engine_load", "LOAD");
        SHORT_LABELS.put("throttle_position", "TB");
        SHORT_LABELS.put("rel_throttle_position", "TB%");
        SHORT_LABELS.put("absolute_throttle_position_b", "TB.B");
        SHORT_LABELS.put("absolute_throttle_position_c", "TB.C");
        SHORT_LABELS.put("accelerator_pedal_position_d", "AP.D");
        SHORT_LABELS.put("accelerator_pedal_position_e", "AP.E");
        SHORT_LABELS.put("accelerator_pedal_position_f", "AP.F");
        SHORT_LABELS.put("commanded_throttle_actuator", "TB.CMD");
        SHORT_LABELS.put("timing_advance", "TA");
        SHORT_LABELS.put("run_time", "RT");
        SHORT_LABELS.put("engine_torque", "TQ");
        SHORT_LABELS.put("gear", "G");

        SHORT_LABELS.put("coolant_temp", "CT");
        SHORT_LABELS.put("intake_air_temp", "IAT");
        SHORT_LABELS.put("ambient_temp", "AT");
        SHORT_LABELS.put("oil_temp", "OT");
        SHORT_LABELS.put("cylinder_head_temp", "CHT");
        SHORT_LABELS.put("turbo_temp", "TURBO.T");
        SHORT_LABELS.put("egt_b1s1", "EGT");
        SHORT_LABELS.put("egt_b1s2", "EGT2");
        SHORT_LABELS.put("catalyst_temp_b1s1", "CAT");
        SHORT_LABELS.put("catalyst_temp_b2s1", "CAT2");

        SHORT_LABELS.put("fuel_pressure", "FP");
        SHORT_LABELS.put("fuel_rail_pressure", "FRP");
        SHORT_LABELS.put("fuel_level", "FL");
        SHORT_LABELS.put("fuel_rate", "FRT");
        SHORT_LABELS.put("engine_fuel_rate", "FRT");
        SHORT_LABELS.put("short_fuel_trim_b1", "STFT1");
        SHORT_LABELS.put("short_fuel_trim_b2", "STFT2");
        SHORT_LABELS.put("long_fuel_trim_b1", "LTFT1");
        SHORT_LABELS.put("long_fuel_trim_b2", "LTFT2");
        SHORT_LABELS.put("commanded_equivalence_ratio", "λ");
        SHORT_LABELS.put("ethanol_pct", "E%");
        SHORT_LABELS.put("fuel_type", "FT");
        SHORT_LABELS.put("fuel_system_status", "FSS");

        SHORT_LABELS.put("intake_manifold_pressure", "MAP");
        SHORT_LABELS.put("maf", "MAF");
        SHORT_LABELS.put("barometric_pressure", "BARO");
        SHORT_LABELS.put("boost", "BST");
        SHORT_LABELS.put("turbo_rpm", "TRPM");

        SHORT_LABELS.put("dtc_count", "DTC");
        SHORT_LABELS.put("mil_state", "MIL");
        SHORT_LABELS.put("distance_with_mil", "MIL.D");
        SHORT_LABELS.put("warmups_since_clear", "WUC");
        SHORT_LABELS.put("distance_since_clear", "DSC");
        SHORT_LABELS.put("commanded_egr", "EGR");
        SHORT_LABELS.put("egr_error", "EGR.E");
        SHORT_LABELS.put("evap_purge", "EVAP");
        SHORT_LABELS.put("evap_vapor_pressure", "EVP");

        SHORT_LABELS.put("o2_b1s1", "O2.1.1");
        SHORT_LABELS.put("o2_b1s2", "O2.1.2");
        SHORT_LABELS.put("o2_b2s1", "O2.2.1");
        SHORT_LABELS.put("o2_b2s2", "O2.2.2");
        SHORT_LABELS.put("o2_b3s1", "O2.3.1");
        SHORT_LABELS.put("o2_b3s2", "O2.3.2");
        SHORT_LABELS.put("o2_b4s1", "O2.4.1");
        SHORT_LABELS.put("o2_b4s2", "O2.4.2");

        SHORT_LABELS.put("battery_voltage", "BAT");
        SHORT_LABELS.put("control_module_voltage", "CMV");
        SHORT_LABELS.put("hybrid_battery_soc", "SOC");

        SHORT_LABELS.put("odometer", "ODO");
        SHORT_LABELS.put("vehicle_speed", "SPD");
    }

    /**
     * A multi-word label becomes its uppercased initials, capped at five; a single word becomes
     * its first four letters uppercased. "Engine Coolant Temperature" gives "ECT" and "Voltage"
     * gives "VOLT". A whitespace-only label trims to "", splits into one empty word and returns
     * "".
     */
    public static String shortLabel(String label) {
        if (label == null || label.isEmpty()) {
            return "?";
        }

        String trimmed = label.trim();
        String[] words = trimmed.split("\\s+");
        if (words.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (String word : words) {
                if (!word.isEmpty()) {
                    sb.append(Character.toUpperCase(word.charAt(0)));
                    if (sb.length() >= 5) {
                        break;
                    }
                }
            }
            return sb.toString();
        }

        String upper = trimmed.toUpperCase(Locale.ROOT);
        if (upper.length() <= 4) {
            return upper;
        }
        return upper.substring(0, 4);
    }

    /**
     * Returns a fresh mutable list on each call. Duplicates are dropped keeping first position,
     * and empty segments are removed, so "rpm,,maf,rpm" gives [rpm, maf].
     */
    public static List<String> getEnabledPids(Context context) {
        String saved = context.getSharedPreferences(
                "DMDPlayground",
                Context.MODE_PRIVATE
        ).getString(
                "obd_overlay_enabled_pids",
                ""
        );
        if (saved == null || saved.isEmpty()) {
            return new ArrayList<>();
        }

        Set<String> unique = new LinkedHashSet<>(Arrays.asList(saved.split(",")));
        unique.remove("");
        return new ArrayList<>(unique);
    }

    /**
     * A null or empty name answers false without reading preferences.
     */
    public static boolean isPidEnabled(Context context, String pidName) {
        if (pidName == null || pidName.isEmpty()) {
            return false;
        }
        return getEnabledPids(context).contains(pidName);
    }

    /**
     * A newly enabled name is appended at the end, and enabling one already present keeps its
     * position.
     */
    public static void setPidEnabled(Context context, String pidName, boolean enabled) {
        if (pidName == null || pidName.isEmpty()) {
            return;
        }

        List<String> pids = getEnabledPids(context);
        if (enabled) {
            if (!pids.contains(pidName)) {
                pids.add(pidName);
            }
        } else {
            pids.remove(pidName);
        }
        saveEnabledPids(context, pids);
    }

    /**
     * A null or empty list stores "" rather than removing the key. Null, empty and repeated
     * entries are skipped in order, so [rpm, null, maf, rpm] is stored as "rpm,maf". apply updates
     * the in-memory preferences at once and writes to disk asynchronously.
     */
    public static void saveEnabledPids(Context context, List<String> pids) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "DMDPlayground",
                Context.MODE_PRIVATE
        );

        if (pids == null || pids.isEmpty()) {
            sharedPreferences.edit()
                    .putString("obd_overlay_enabled_pids", "")
                    .apply();
            return;
        }

        StringBuilder sb = new StringBuilder();
        Set<String> seen = new LinkedHashSet<>();
        for (String pid : pids) {
            if (pid == null || pid.isEmpty() || !seen.add(pid)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(pid);
        }

        sharedPreferences.edit()
                .putString("obd_overlay_enabled_pids", sb.toString())
                .apply();
    }

    public static String getLabel(String pidName) {
        if (pidName == null || pidName.isEmpty()) {
            return "?";
        }

        String shortLabel = SHORT_LABELS.get(pidName);
        if (shortLabel != null) {
            return shortLabel;
        }

        // Only reached when the name has no fixed entry; an unknown name is returned unchanged.
        PidDefinition definition = PidTable.findDefinitionByName(pidName);
        if (definition == null) {
            return pidName;
        }

        return shortLabel(definition.label);
    }
}

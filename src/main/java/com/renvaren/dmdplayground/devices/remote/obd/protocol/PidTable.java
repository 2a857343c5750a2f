/*
 * Holds a fixed table of mode 01 OBD parameter definitions, each pairing a key and display text
 * with a category, unit, expected response length, poll rate, value range and a decoder lambda
 * that turns response values into a float. The table is built once when the class initializes and
 * then indexed two ways: by key, and by an integer that packs mode and PID together. Both lookups
 * check these indexes first and only then scan the pids of an optional vehicle profile installed
 * through setExtraDefinitions. That profile reference is volatile and each method reads it once,
 * so a call works against a single profile even if another thread swaps it. In the lookups,
 * built-in entries shadow profile entries with the same key or code, while getAllDefinitions
 * returns both.
 */
package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PidTable {

    /**
     * Static initializers run top to bottom, so this list must stay declared above the two index
     * maps that read it; moving it below would hand them a null list during class initialization.
     */
    public static final List<PidDefinition> definitions = buildDefinitions();
    /**
     * Built once from the built-in list only; profile entries never enter this map and are found
     * by the linear fallback in findDefinitionByName.
     */
    public static final Map<String, PidDefinition> definitionsByName = indexByName(definitions);
    /**
     * Keys are packed as mode in the high byte and PID in the low byte, the same packing
     * findDefinitionByCode uses to query it.
     */
    public static final Map<Integer, PidDefinition> definitionsByCode = indexByCode(definitions);

    /**
     * Null means no vehicle profile is installed; volatile makes a profile set on one thread
     * visible to lookups running on other threads.
     */
    public static volatile VehicleProfiles.VehicleProfile extraDefinitions;

    public static List<PidDefinition> getAllDefinitions() {
        // The volatile field is copied once so the null check and the merge below use the same
        // profile even if setExtraDefinitions runs concurrently.
        VehicleProfiles.VehicleProfile extra = extraDefinitions;
        // With no profile or an empty one, the shared unmodifiable built-in list is returned as
        // is, with no allocation.
        if (extra == null || extra.pids.isEmpty()) {
            return definitions;
        }
        // Sized for both lists up front so the two addAll calls never grow the backing array.
        List<PidDefinition> merged = new ArrayList<>(definitions.size() + extra.pids.size());
        merged.addAll(definitions);
        merged.addAll(extra.pids);
        // Built-ins come first, then profile entries, with no de-duplication, so a profile pid
        // sharing a built-in key appears twice here even though findDefinitionByName only returns
        // the built-in one. A fresh list is built on every call.
        return Collections.unmodifiableList(merged);
    }

    /**
     * Looks in the built-in key map first and only then scans the profile pids in order, returning
     * the first key match; null means neither source has the name.
     */
    public static PidDefinition findDefinitionByName(String name) {
        PidDefinition builtin = definitionsByName.get(name);
        if (builtin != null) return builtin;
        // Read once for the same reason as in getAllDefinitions: the loop must walk one profile's
        // pids.
        VehicleProfiles.VehicleProfile extra = extraDefinitions;
        if (extra == null) return null;
        for (PidDefinition pid : extra.pids) {
            if (pid.key.equals(name)) return pid;
        }
        return null;
    }

    public static PidDefinition findDefinitionByCode(int mode, int pidCode) {
        // Packs mode and PID the same way as indexByCode; mode 0x01 with PID 0x0C gives 0x010C
        // (268), the key for the rpm entry. Only the low 8 bits of pidCode survive the packing.
        int key = (mode << 8) | (pidCode & 0xFF);
        PidDefinition builtin = definitionsByCode.get(key);
        if (builtin != null) return builtin;
        VehicleProfiles.VehicleProfile extra = extraDefinitions;
        if (extra == null) return null;
        for (PidDefinition pid : extra.pids) {
            // Profile entries are matched on exact mode and on the low 16 bits of both codes, so a
            // profile code above 0xFF can match here even though the built-in key keeps only 8
            // bits.
            if (pid.mode == mode && (pid.pid & 0xFFFF) == (pidCode & 0xFFFF)) return pid;
        }
        return null;
    }

    /**
     * Replaces the whole profile in one write and does no locking; passing null removes all extra
     * definitions. Calls already in progress keep using the profile they read.
     */
    public static void setExtraDefinitions(VehicleProfiles.VehicleProfile pids) {
        extraDefinitions = pids;
    }

    /**
     * Returns a new unmodifiable list on each call; the static field keeps the single instance
     * built at class load. Arguments follow createDefinition's order: PID, key, display name,
     * category, unit, expected response length, poll rate, min, max, decoder.
     */
    public static List<PidDefinition> buildDefinitions() {
        List<PidDefinition> out = new ArrayList<>();

        // A first data value of 255 decodes to 100% and 128 to about 50.2%. The same scaling is
        // reused by every 0–100 percentage entry below.
        out.add(createDefinition(0x04, "engine_load", "Engine Load", "Engine", "%", 1, PidDefinition.PollRate.FAST, 0, 100, data -> data[0] * 100f / 255f));
        // Two bytes form a 16-bit count in quarter-rpm steps: 0x1A, 0xF8 gives 6904, divided by 4
        // is 1726 rpm.
        out.add(createDefinition(0x0C, "rpm", "Engine RPM", "Engine", "rpm", 2, PidDefinition.PollRate.FAST, 0, 14000, data -> ((data[0] << 8) | data[1]) / 4f));
        out.add(createDefinition(0x0D, "vehicle_speed", "Vehicle Speed", "Engine", "km/h", 1, PidDefinition.PollRate.FAST, 0, 300, data -> (float) data[0]));
        // Half-degree steps centred on 128: 128 gives 0°, 0 gives -64°, 255 gives 63.5°.
        out.add(createDefinition(0x0E, "timing_advance", "Timing Advance", "Engine", "°", 1, PidDefinition.PollRate.MEDIUM, -64, 64, data -> data[0] / 2f - 64f));
        out.add(createDefinition(0x11, "throttle_pos", "Throttle Position", "Engine", "%", 1, PidDefinition.PollRate.FAST, 0, 100, data -> data[0] * 100f / 255f));
        out.add(createDefinition(0x1F, "runtime", "Engine Runtime", "Engine", "s", 2, PidDefinition.PollRate.SLOW, 0, 65535, data -> (float) ((data[0] << 8) | data[1])));
        out.add(createDefinition(0x43, "absolute_load", "Absolute Load", "Engine", "%", 2, PidDefinition.PollRate.MEDIUM, 0, 400, data -> ((data[0] << 8) | data[1]) * 100f / 255f));
        out.add(createDefinition(0x45, "relative_throttle", "Relative Throttle", "Engine", "%", 1, PidDefinition.PollRate.FAST, 0, 100, data -> data[0] * 100f / 255f));
        out.add(createDefinition(0x4C, "commanded_throttle", "Commanded Throttle", "Engine", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));

        // Offset by 40 so 0 reads as -40 °C and 255 as 215 °C; 130 gives 90 °C. The other
        // single-value temperatures use the same offset.
        out.add(createDefinition(0x05, "coolant_temp", "Coolant Temp", "Temperature", "°C", 1, PidDefinition.PollRate.MEDIUM, -40, 215, data -> (float) (data[0] - 40)));
        out.add(createDefinition(0x0F, "intake_air_temp", "Intake Air Temp", "Temperature", "°C", 1, PidDefinition.PollRate.MEDIUM, -40, 215, data -> (float) (data[0] - 40)));
        out.add(createDefinition(0x46, "ambient_temp", "Ambient Temp", "Temperature", "°C", 1, PidDefinition.PollRate.SLOW, -40, 215, data -> (float) (data[0] - 40)));
        out.add(createDefinition(0x5C, "oil_temp", "Oil Temp", "Temperature", "°C", 1, PidDefinition.PollRate.MEDIUM, -40, 215, data -> (float) (data[0] - 40)));
        // The first of the three response values is skipped; the temperature is read from the
        // second.
        out.add(createDefinition(0x67, "cylinder_head_temp", "Cylinder Head Temp", "Temperature", "°C", 3, PidDefinition.PollRate.MEDIUM, -40, 215, data -> (float) (data[1] - 40)));

        // Centred on 128: 0 gives -100%, 128 gives 0% and 255 about 99.2%. All other fuel trim
        // entries and egr_error decode the same way.
        out.add(createDefinition(0x06, "stft_bank1", "Short-Term Fuel Trim B1", "Fuel", "%", 1, PidDefinition.PollRate.MEDIUM, -100, 100, data -> data[0] * 100f / 128f - 100f));
        out.add(createDefinition(0x07, "ltft_bank1", "Long-Term Fuel Trim B1", "Fuel", "%", 1, PidDefinition.PollRate.SLOW, -100, 100, data -> data[0] * 100f / 128f - 100f));
        out.add(createDefinition(0x08, "stft_bank2", "Short-Term Fuel Trim B2", "Fuel", "%", 1, PidDefinition.PollRate.MEDIUM, -100, 100, data -> data[0] * 100f / 128f - 100f));
        out.add(createDefinition(0x09, "ltft_bank2", "Long-Term Fuel Trim B2", "Fuel", "%", 1, PidDefinition.PollRate.SLOW, -100, 100, data -> data[0] * 100f / 128f - 100f));
        // Steps of 3 kPa, so 255 reaches the 765 kPa maximum.
        out.add(createDefinition(0x0A, "fuel_pressure", "Fuel Pressure", "Fuel", "kPa", 1, PidDefinition.PollRate.MEDIUM, 0, 765, data -> data[0] * 3f));
        // 65535 × 0.079 is about 5177.3, which is where the 5177 kPa maximum comes from.
        out.add(createDefinition(0x22, "fuel_rail_pressure", "Fuel Rail Pressure", "Fuel", "kPa", 2, PidDefinition.PollRate.MEDIUM, 0, 5177, data -> ((data[0] << 8) | data[1]) * 0.079f));
        out.add(createDefinition(0x23, "fuel_rail_gauge", "Fuel Rail Gauge Press.", "Fuel", "kPa", 2, PidDefinition.PollRate.MEDIUM, 0, 655350, data -> ((data[0] << 8) | data[1]) * 10f));
        out.add(createDefinition(0x2F, "fuel_level", "Fuel Level", "Fuel", "%", 1, PidDefinition.PollRate.SLOW, 0, 100, data -> data[0] * 100f / 255f));
        out.add(createDefinition(0x5E, "fuel_rate", "Fuel Rate", "Fuel", "L/h", 2, PidDefinition.PollRate.MEDIUM, 0, 3277, data -> ((data[0] << 8) | data[1]) * 0.05f));
        // Scales the 16-bit value into 0–2: 32768 gives exactly 1.0.
        out.add(createDefinition(0x44, "lambda", "Commanded Lambda", "Fuel", "λ", 2, PidDefinition.PollRate.MEDIUM, 0, 2, data -> ((data[0] << 8) | data[1]) * 2f / 65536f));

        out.add(createDefinition(0x0B, "map", "Intake Manifold Press.", "Air", "kPa", 1, PidDefinition.PollRate.FAST, 0, 255, data -> (float) data[0]));
        out.add(createDefinition(0x10, "maf", "MAF Air Flow", "Air", "g/s", 2, PidDefinition.PollRate.MEDIUM, 0, 655, data -> ((data[0] << 8) | data[1]) / 100f));
        out.add(createDefinition(0x33, "barometric", "Barometric Pressure", "Air", "kPa", 1, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));
        // The first of the five response values is skipped; values two and three form the pressure
        // in 1/32 kPa steps, so 0x0C80 (3200) gives 100 kPa.
        out.add(createDefinition(0x70, "boost_pressure", "Boost Pressure", "Air", "kPa", 5, PidDefinition.PollRate.FAST, 0, 5177, data -> ((data[1] << 8) | data[2]) * 0.03125f));

        // Only the first of the two response values is decoded, in 5 mV steps; 255 gives 1.275 V,
        // the stated maximum. The other O2 voltage entries decode the same way.
        out.add(createDefinition(0x14, "o2_b1s1_voltage", "O2 B1S1 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));
        out.add(createDefinition(0x15, "o2_b1s2_voltage", "O2 B1S2 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));
        // Millivolt count, so 0x3A98 (15000) decodes to 15.0 V; the 65 V maximum matches 65535 mV.
        out.add(createDefinition(0x42, "battery_voltage", "Battery Voltage", "Electrical", "V", 2, PidDefinition.PollRate.SLOW, 0, 65, data -> ((data[0] << 8) | data[1]) / 1000f));
        out.add(createDefinition(0x49, "pedal_d", "Accel Pedal D", "Accelerator", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));
        out.add(createDefinition(0x4A, "pedal_e", "Accel Pedal E", "Accelerator", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));
        out.add(createDefinition(0x4B, "pedal_f", "Accel Pedal F", "Accelerator", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));

        out.add(createDefinition(0x21, "distance_mil_on", "Distance w/ MIL on", "Emissions", "km", 2, PidDefinition.PollRate.SLOW, 0, 65535, data -> (float) ((data[0] << 8) | data[1])));
        out.add(createDefinition(0x30, "warmups_since_clear", "Warm-ups Since Clear", "Emissions", "", 1, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));
        out.add(createDefinition(0x31, "distance_since_clear", "Distance Since Clear", "Emissions", "km", 2, PidDefinition.PollRate.SLOW, 0, 65535, data -> (float) ((data[0] << 8) | data[1])));
        out.add(createDefinition(0x4D, "engine_run_mil", "Engine Run w/ MIL", "Emissions", "min", 2, PidDefinition.PollRate.SLOW, 0, 65535, data -> (float) ((data[0] << 8) | data[1])));
        out.add(createDefinition(0x4E, "time_since_clear", "Time Since Clear", "Emissions", "min", 2, PidDefinition.PollRate.SLOW, 0, 65535, data -> (float) ((data[0] << 8) | data[1])));

        out.add(createDefinition(0x5B, "hybrid_pack_soc", "Hybrid Pack SoC", "Hybrid", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));

        // The top bit is masked off before conversion, so 0x83 gives a count of 3; the other three
        // response values are not read.
        out.add(createDefinition(0x01, "dtc_count", "DTC Count", "Diagnostics", "", 4, PidDefinition.PollRate.SLOW, 0, 127, data -> data[0] & 0x7F));
        out.add(createDefinition(0x03, "fuel_system_b1", "Fuel System Status B1", "Diagnostics", "", 2, PidDefinition.PollRate.MEDIUM, 0, 255, data -> (float) data[0]));
        out.add(createDefinition(0x1C, "obd_standard", "OBD Standard", "Diagnostics", "", 1, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));

        out.add(createDefinition(0x2C, "commanded_egr", "Commanded EGR", "EGR", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));
        out.add(createDefinition(0x2D, "egr_error", "EGR Error", "EGR", "%", 1, PidDefinition.PollRate.MEDIUM, -100, 100, data -> data[0] * 100f / 128f - 100f));
        out.add(createDefinition(0x2E, "commanded_evap", "Commanded Evap Purge", "EGR", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));

        // Tenths of a degree offset by 40: 0x0FA0 (4000) gives 400 − 40 = 360 °C. The three other
        // catalyst temperature entries use the same formula.
        out.add(createDefinition(0x3C, "cat_temp_b1s1", "Catalyst Temp B1S1", "Exhaust", "°C", 2, PidDefinition.PollRate.MEDIUM, -40, 6514, data -> ((data[0] << 8) | data[1]) / 10f - 40f));
        out.add(createDefinition(0x3D, "cat_temp_b2s1", "Catalyst Temp B2S1", "Exhaust", "°C", 2, PidDefinition.PollRate.MEDIUM, -40, 6514, data -> ((data[0] << 8) | data[1]) / 10f - 40f));

        out.add(createDefinition(0x51, "fuel_type", "Fuel Type", "Fuel", "", 1, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));
        out.add(createDefinition(0x52, "ethanol_pct", "Ethanol %", "Fuel", "%", 1, PidDefinition.PollRate.SLOW, 0, 100, data -> data[0] * 100f / 255f));

        out.add(createDefinition(0x5A, "relative_pedal", "Relative Accel Pedal", "Accelerator", "%", 1, PidDefinition.PollRate.FAST, 0, 100, data -> data[0] * 100f / 255f));
        // 1/128-degree steps offset by 210: 0 gives -210° and 65535 about 302°, the two range
        // limits.
        out.add(createDefinition(0x5D, "injection_timing", "Fuel Injection Timing", "Engine", "°", 2, PidDefinition.PollRate.MEDIUM, -210, 302, data -> ((data[0] << 8) | data[1]) / 128f - 210f));
        // Offset by 125 so 125 reads as 0%, 0 as -125% and 250 as 125%; the other torque
        // percentage entries use the same offset.
        out.add(createDefinition(0x61, "demand_torque", "Driver Demand Torque", "Engine", "%", 1, PidDefinition.PollRate.MEDIUM, -125, 125, data -> (float) (data[0] - 125)));
        out.add(createDefinition(0x62, "actual_torque", "Actual Engine Torque", "Engine", "%", 1, PidDefinition.PollRate.MEDIUM, -125, 125, data -> (float) (data[0] - 125)));
        out.add(createDefinition(0x63, "reference_torque", "Engine Reference Torque", "Engine", "Nm", 2, PidDefinition.PollRate.SLOW, 0, 65535, data -> (float) ((data[0] << 8) | data[1])));

        // Of four response values, only the fourth holds the gear number.
        out.add(createDefinition(0xA4, "gear", "Current Gear", "Powertrain", "", 4, PidDefinition.PollRate.FAST, 0, 9, data -> (float) data[3]));
        // Each value is masked to 0–255 and widened to long before shifting, so a top byte of 0x80
        // or more cannot turn the 32-bit total negative. Bytes 00 01 86 A0 give 100000, divided by
        // 10 is 10000 km.
        out.add(createDefinition(0xA6, "odometer", "Odometer", "Powertrain", "km", 4, PidDefinition.PollRate.SLOW, 0, 4.2949674E08f, data -> (((long) (data[0] & 0xFF) << 24) | ((long) (data[1] & 0xFF) << 16) | ((long) (data[2] & 0xFF) << 8) | (data[3] & 0xFF)) / 10f));

        out.add(createDefinition(0x13, "o2_sensors_present_2b", "O2 Sensors Present (2 banks)", "Oxygen", "mask", 1, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));
        out.add(createDefinition(0x1D, "o2_sensors_present_4b", "O2 Sensors Present (4 banks)", "Oxygen", "mask", 1, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));
        out.add(createDefinition(0x16, "o2_b2s1_voltage", "O2 B2S1 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));
        out.add(createDefinition(0x17, "o2_b2s2_voltage", "O2 B2S2 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));
        out.add(createDefinition(0x18, "o2_b3s1_voltage", "O2 B3S1 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));
        out.add(createDefinition(0x19, "o2_b3s2_voltage", "O2 B3S2 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));
        out.add(createDefinition(0x1A, "o2_b4s1_voltage", "O2 B4S1 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));
        out.add(createDefinition(0x1B, "o2_b4s2_voltage", "O2 B4S2 Voltage", "Oxygen", "V", 2, PidDefinition.PollRate.MEDIUM, 0, 1.275f, data -> data[0] / 200f));

        out.add(createDefinition(0x12, "secondary_air", "Commanded Secondary Air", "Emissions", "", 1, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));
        out.add(createDefinition(0x1E, "pto_status", "PTO Status", "Emissions", "", 1, PidDefinition.PollRate.SLOW, 0, 1, data -> (float) (data[0] & 0x01)));

        out.add(createDefinition(0x41, "monitor_this_cycle", "Monitor Status (Drive Cycle)", "Diagnostics", "", 4, PidDefinition.PollRate.SLOW, 0, 255, data -> (float) data[0]));

        // The (short) cast reinterprets the 16-bit value as signed before the quarter-pascal
        // scaling, so 0xFFFC gives -4 / 4 = -1 Pa and 0x8000 gives the -8192 minimum.
        out.add(createDefinition(0x32, "evap_vapor_pressure", "Evap Vapor Pressure", "EGR", "Pa", 2, PidDefinition.PollRate.MEDIUM, -8192, 8192, data -> (short) ((data[0] << 8) | data[1]) / 4f));
        out.add(createDefinition(0x53, "evap_abs_pressure", "Evap Abs. Pressure", "EGR", "kPa", 2, PidDefinition.PollRate.MEDIUM, 0, 327, data -> ((data[0] << 8) | data[1]) / 200f));
        // Same signed reinterpretation but unscaled, so 0xFFFF reads as -1 Pa.
        out.add(createDefinition(0x54, "evap_sys_pressure", "Evap System Pressure", "EGR", "Pa", 2, PidDefinition.PollRate.MEDIUM, -32767, 32767, data -> (float) (short) ((data[0] << 8) | data[1])));

        out.add(createDefinition(0x3E, "cat_temp_b1s2", "Catalyst Temp B1S2", "Exhaust", "°C", 2, PidDefinition.PollRate.MEDIUM, -40, 6514, data -> ((data[0] << 8) | data[1]) / 10f - 40f));
        out.add(createDefinition(0x3F, "cat_temp_b2s2", "Catalyst Temp B2S2", "Exhaust", "°C", 2, PidDefinition.PollRate.MEDIUM, -40, 6514, data -> ((data[0] << 8) | data[1]) / 10f - 40f));

        out.add(createDefinition(0x48, "throttle_pos_c", "Throttle Position C", "Accelerator", "%", 1, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[0] * 100f / 255f));

        // Only the first of four response values is used, in 10 g/s steps, so 255 gives the 2550
        // maximum.
        out.add(createDefinition(0x50, "max_maf_rate", "Max MAF Rate", "Air", "g/s", 4, PidDefinition.PollRate.SLOW, 0, 2550, data -> data[0] * 10f));
        out.add(createDefinition(0x66, "maf_sensor", "MAF Sensor (A/B)", "Air", "g/s", 5, PidDefinition.PollRate.MEDIUM, 0, 655, data -> ((data[1] << 8) | data[2]) / 100f));

        out.add(createDefinition(0x59, "fuel_rail_abs", "Fuel Rail Abs. Pressure", "Fuel", "kPa", 2, PidDefinition.PollRate.MEDIUM, 0, 655350, data -> ((data[0] << 8) | data[1]) * 10f));

        out.add(createDefinition(0x55, "stft_b1_o2", "Short-Term Fuel Trim Bank 1 O2", "Fuel", "%", 2, PidDefinition.PollRate.SLOW, -100, 100, data -> data[0] * 100f / 128f - 100f));
        out.add(createDefinition(0x56, "ltft_b1_o2", "Long-Term Fuel Trim Bank 1 O2", "Fuel", "%", 2, PidDefinition.PollRate.SLOW, -100, 100, data -> data[0] * 100f / 128f - 100f));
        out.add(createDefinition(0x57, "stft_b2_o2", "Short-Term Fuel Trim Bank 2 O2", "Fuel", "%", 2, PidDefinition.PollRate.SLOW, -100, 100, data -> data[0] * 100f / 128f - 100f));
        out.add(createDefinition(0x58, "ltft_b2_o2", "Long-Term Fuel Trim Bank 2 O2", "Fuel", "%", 2, PidDefinition.PollRate.SLOW, -100, 100, data -> data[0] * 100f / 128f - 100f));

        // Both of these seven-value responses decode only the second value.
        out.add(createDefinition(0x68, "intake_air_temp_sensor", "Intake Air Temp Sensor", "Temperature", "°C", 7, PidDefinition.PollRate.MEDIUM, -40, 215, data -> (float) (data[1] - 40)));
        out.add(createDefinition(0x69, "egr_command_sensors", "Commanded EGR + Sensors", "EGR", "%", 7, PidDefinition.PollRate.MEDIUM, 0, 100, data -> data[1] * 100f / 255f));
        out.add(createDefinition(0x6F, "turbo_inlet_press", "Turbo Inlet Pressure", "Air", "kPa", 3, PidDefinition.PollRate.MEDIUM, 0, 255, data -> (float) data[1]));
        out.add(createDefinition(0x71, "boost_control", "Boost Pressure Control", "Air", "kPa", 5, PidDefinition.PollRate.MEDIUM, 0, 9999, data -> ((data[1] << 8) | data[2]) * 0.03125f));
        out.add(createDefinition(0x74, "exhaust_pressure", "Exhaust Pressure", "Exhaust", "kPa", 5, PidDefinition.PollRate.MEDIUM, 0, 9999, data -> ((data[1] << 8) | data[2]) / 128f));
        out.add(createDefinition(0x75, "turbo_rpm", "Turbocharger RPM", "Air", "rpm", 7, PidDefinition.PollRate.MEDIUM, 0, 131070, data -> ((data[1] << 8) | data[2]) * 10f));
        // Averages the second and third values with integer division before removing the offset:
        // 100 and 101 give 201 / 2 = 100, then 60 °C.
        out.add(createDefinition(0x76, "turbo_temp", "Turbocharger Temp", "Temperature", "°C", 7, PidDefinition.PollRate.MEDIUM, -40, 215, data -> ((data[1] + data[2]) / 2) - 40));
        out.add(createDefinition(0x77, "charge_air_temp", "Charge Air Cooler Temp", "Temperature", "°C", 4, PidDefinition.PollRate.MEDIUM, -40, 215, data -> (float) (data[1] - 40)));
        out.add(createDefinition(0x78, "egt_bank1", "Exhaust Gas Temp Bank 1", "Exhaust", "°C", 9, PidDefinition.PollRate.MEDIUM, -40, 6513, data -> ((data[1] << 8) | data[2]) / 10f - 40f));
        out.add(createDefinition(0x79, "egt_bank2", "Exhaust Gas Temp Bank 2", "Exhaust", "°C", 9, PidDefinition.PollRate.MEDIUM, -40, 6513, data -> ((data[1] << 8) | data[2]) / 10f - 40f));
        out.add(createDefinition(0x64, "engine_torque_data", "Engine % Torque Data", "Engine", "%", 5, PidDefinition.PollRate.MEDIUM, -125, 125, data -> (float) (data[0] - 125)));
        out.add(createDefinition(0x8E, "engine_friction", "Engine Friction Torque", "Engine", "%", 1, PidDefinition.PollRate.MEDIUM, -125, 125, data -> (float) (data[0] - 125)));
        // Reads a 32-bit count from values two to five of the thirteen-value response; the first
        // term is widened to long so a top byte of 0x80 or more keeps the total positive.
        out.add(createDefinition(0x7F, "engine_runtime_ext", "Engine Runtime Ext.", "Engine", "s", 13, PidDefinition.PollRate.SLOW, 0, 4294967295f, data -> (((long) (data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF))));
        out.add(createDefinition(0x87, "intake_man_abs", "Intake Manifold Abs. Pressure", "Air", "kPa", 5, PidDefinition.PollRate.MEDIUM, 0, 655, data -> ((data[1] << 8) | data[2]) / 32f));

        // Multiplying by 16/1024 divides by 64: 0x0400 (1024) gives 16 V.
        out.add(createDefinition(0x9A, "hybrid_ev_data", "Hybrid / EV System Data", "Hybrid", "V", 14, PidDefinition.PollRate.MEDIUM, 0, 1023, data -> ((data[1] << 8) | data[2]) * (16f / 1024f)));

        out.add(createDefinition(0x9D, "engine_fuel_rate", "Engine Fuel Rate", "Fuel", "g/s", 4, PidDefinition.PollRate.MEDIUM, 0, 3212, data -> ((data[0] << 8) | data[1]) / 32f));
        out.add(createDefinition(0xA2, "cylinder_fuel_rate", "Cylinder Fuel Rate", "Fuel", "mg/stroke", 2, PidDefinition.PollRate.MEDIUM, 0, 2047, data -> ((data[0] << 8) | data[1]) / 32f));

        out.add(createDefinition(0xA9, "abs_switch_status", "ABS Disable Switch", "Chassis", "", 1, PidDefinition.PollRate.SLOW, 0, 1, data -> (float) (data[0] & 0x01)));
        out.add(createDefinition(0x9F, "fuel_system_pct", "Fuel System % Use", "Fuel", "%", 9, PidDefinition.PollRate.SLOW, 0, 100, data -> data[1] * 100f / 255f));

        // Wrapped so callers, and the two indexes built from it, cannot change the built-in table.
        return Collections.unmodifiableList(out);
    }

    public static Map<String, PidDefinition> indexByName(List<PidDefinition> defs) {
        // Twice the entry count keeps the map below HashMap's default 0.75 load factor, so it
        // never rehashes while being filled.
        Map<String, PidDefinition> map = new HashMap<String, PidDefinition>(defs.size() * 2);
        for (PidDefinition def : defs) {
            // Keys are not checked for uniqueness: if two definitions share a key, the later one
            // in the list replaces the earlier.
            map.put(def.key, def);
        }
        return Collections.unmodifiableMap(map);
    }

    public static Map<Integer, PidDefinition> indexByCode(List<PidDefinition> defs) {
        Map<Integer, PidDefinition> map = new HashMap<Integer, PidDefinition>(defs.size() * 2);
        for (PidDefinition def : defs) {
            // mode in the high byte, PID in the low byte
            int key = (def.mode << 8) | (def.pid & 0xFF);
            // Two definitions with the same mode and low PID byte collide on this key, and the
            // later one replaces the earlier.
            map.put(key, def);
        }
        return Collections.unmodifiableMap(map);
    }

    // built-in definitions are all mode 01 (current data)
    public static PidDefinition createDefinition(int pid, String key, String name, String category, String unit, int responseBytes, PidDefinition.PollRate rate, float min, float max, PidDefinition.ValueDecoder decoder) {
        // The argument order differs from the PidDefinition constructor: the decoder moves ahead
        // of min, max and rate, and the mode is fixed, so only the PID is supplied.
        return new PidDefinition(0x01, pid, key, name, category, unit, responseBytes, decoder, min, max, rate);
    }
}

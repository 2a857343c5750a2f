/*
 * Maps two-digit self-test fault codes to short text descriptions in one shared static table that
 * is filled once when the class loads. Each instance also keeps the ELM327 session handed to its
 * constructor. Keys are autoboxed Integer values, so a lookup must use an int or Integer, and
 * Map.get returns null for any code not listed, such as 27, 36 or 99.
 */
package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Human-readable descriptions for the two-digit self-test fault codes (11..98).
 */
public final class FaultCodeTable {

    /**
     * Set once from the constructor argument; the description table does not depend on it.
     */
    public final Elm327Session link;
    /**
     * A plain mutable HashMap shared by every instance, so a lookup with a String key such as "11"
     * or with a Long key never matches an entry.
     */
    public static final Map descriptions;

    static {
        // Built in the static initializer so the table is complete before any instance exists or
        // any lookup runs; a second put with the same key would replace the earlier text.
        descriptions = new HashMap();
        /* 10s */
        descriptions.put(11, "System pass");
        descriptions.put(12, "Idle control: RPM can't reach upper limit");
        descriptions.put(13, "Idle control: RPM can't reach lower limit");
        descriptions.put(14, "Ignition profile pickup intermittent");
        descriptions.put(15, "PCM read-only / keep-alive memory failure");
        descriptions.put(16, "IDM signal missing (KOER)");
        descriptions.put(17, "RPM below self-test minimum");
        descriptions.put(18, "Tach signal malfunction");
        descriptions.put(19, "PCM internal voltage low");
        /* 20s */
        descriptions.put(21, "Engine coolant temperature out of range");
        descriptions.put(22, "MAP / BARO sensor out of range");
        descriptions.put(23, "Throttle position sensor out of range");
        descriptions.put(24, "Air charge temperature out of range");
        descriptions.put(25, "Knock sensor not detected during dynamic response");
        descriptions.put(26, "Transmission oil temperature out of range");
        descriptions.put(28, "Vehicle speed sensor circuit fault");
        descriptions.put(29, "Insufficient vehicle speed input");
        /* 30s */
        descriptions.put(31, "EGR valve position circuit below minimum");
        descriptions.put(32, "EGR valve position sensor below closed");
        descriptions.put(33, "EGR valve not opening");
        descriptions.put(34, "EGR valve position circuit above max");
        descriptions.put(35, "EGR valve circuit above closed voltage");
        /* 40s */
        descriptions.put(41, "HEGO (O2) sensor indicates system lean");
        descriptions.put(42, "HEGO (O2) sensor indicates system rich");
        descriptions.put(43, "HEGO not switching");
        descriptions.put(44, "Thermactor air system inoperative");
        descriptions.put(45, "Thermactor air upstream during self-test");
        descriptions.put(46, "Thermactor air not bypassed");
        descriptions.put(47, "4x4 switch closed");
        descriptions.put(48, "Loss of IDM input to processor");
        /* 50s */
        descriptions.put(51, "ECT indicates open circuit (−40 °C)");
        descriptions.put(52, "Power-steering pressure switch always open");
        descriptions.put(53, "TPS indicates open circuit");
        descriptions.put(54, "Air charge temperature sensor open");
        descriptions.put(55, "Charging system voltage indicates low");
        descriptions.put(56, "MAF sensor ground circuit open");
        descriptions.put(57, "A/C neutral pressure switch always open");
        descriptions.put(58, "Idle tracking switch open");
        descriptions.put(59, "Low speed fuel pump circuit open");
        /* 60s */
        descriptions.put(61, "ECT indicates short / grounded circuit");
        descriptions.put(62, "4-3 shift switch shorted to ground");
        descriptions.put(63, "TPS sensor circuit below minimum");
        descriptions.put(64, "Air charge temp grounded");
        descriptions.put(65, "Overdrive cancel switch shorted");
        descriptions.put(66, "MAF sensor output grounded");
        descriptions.put(67, "Neutral drive / clutch switch closed");
        descriptions.put(68, "Idle tracking switch closed");
        /* 70s */
        descriptions.put(72, "Insufficient MAP / MAF change (Dynamic response)");
        descriptions.put(73, "Insufficient TPS change (Dynamic response)");
        descriptions.put(74, "Brake On/Off circuit open");
        descriptions.put(75, "Brake On/Off circuit shorted");
        descriptions.put(77, "Operator didn't goose throttle (KOER)");
        descriptions.put(79, "A/C on / defrost on during self-test");
        /* 80s */
        descriptions.put(81, "Thermactor air bypass circuit failure");
        descriptions.put(82, "Thermactor air diverter circuit failure");
        descriptions.put(83, "EGR valve control solenoid failed");
        descriptions.put(84, "EGR vacuum regulator failed");
        descriptions.put(85, "Canister purge solenoid failed");
        descriptions.put(89, "Exhaust heat control solenoid failed");
        /* 90s */
        descriptions.put(91, "HEGO bank 2 system lean");
        descriptions.put(92, "HEGO bank 2 system rich");
        descriptions.put(95, "Fuel pump monitor circuit open");
        descriptions.put(96, "Fuel pump monitor circuit always high");
        descriptions.put(98, "Hard fault present — FMEM or intermittent");
    }

    /**
     * The session is stored without any check, so a null link is kept as given.
     */
    public FaultCodeTable(Elm327Session link) {
        this.link = link;
    }
}

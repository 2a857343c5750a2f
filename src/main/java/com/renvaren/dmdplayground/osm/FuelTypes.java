package com.renvaren.dmdplayground.osm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The place survey: the issues that report a place's details, and the fuels the survey asks about. */
public final class FuelTypes {

    /** The OSM keys the fuel survey asks yes or no about (FuelSurveyView labels each). */
    public static final List<String> SURVEY_KEYS = Collections.unmodifiableList(Arrays.asList(
            "fuel:diesel", "fuel:octane_95", "fuel:octane_98", "fuel:e10", "fuel:adblue", "fuel:lpg",
            "self_service", "automated"));

    private FuelTypes() {}

    /** A report of a place's name, fuels or opening hours. */
    public static boolean isFuelIssue(String issue) {
        return "place_fix".equals(issue) || "place_fuel".equals(issue) || "place_hours".equals(issue);
    }
}

/*
 * Builds a BRouter routing profile (.brf) from an adventure-settings JSON string and stores it in
 * the profiles folder of the app's external files dir. generate hashes the version tag together
 * with the raw settings and returns the name of an existing file with that hash. Otherwise it
 * calls buildProfileText, writes the text and returns the new name; a caught exception gives null
 * instead. buildProfileText completes the settings with defaults and turns the ordered road,
 * track-grade and smoothness lists, the sliders and the flags into realistic speeds, per-metre
 * costs and booleans. It then fills the {$name} placeholders of one fixed template from a string
 * map. Small helpers read JSON values with PHP-like truthiness and print numbers as plain integers
 * or short decimals.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates a BRouter .brf profile file dynamically from adventure settings.
 *
 * The settings JSON is completed with defaults, every derived number is computed,
 * and the values are substituted into the template's {$name} placeholders.
 * Missing list settings read as [] (not null) so they never crash.
 */
public class AdventureProfileGenerator {
    private static final String TAG = "AdventureProfile";
    /**
     * generate reads this only as a prefix of the hashed string; buildProfileText does not depend
     * on it, so two versions with identical settings produce the same text under different names.
     */
    static final String GENERATOR_VERSION = "v11";
    /**
     * The result is rounded to a whole number and clamped at 0. A speed v at or above the
     * realistic speed r therefore costs nothing, and a non-positive v, as given for disabled
     * entries, also returns 0. Example: pen(30, 60) = round(1.26 - 0.63) = 1 and pen(10, 60) =
     * round(3.78 - 0.63) = 3. The literal 37.8 is the same value as KAPPA.
     */
    private static double pen(double v, double r) { if (v <= 0) return 0; return Math.max(0L, Math.round(37.8/v - 37.8/r)); } // per-metre penalty: kappa/v - kappa/r
    /**
     * Realistic riding speed in km/h per highway id. It fills the spd* placeholders that drive the
     * reported ETA and is the reference r in pen for road-priority costs. Ids not listed return 0.
     */
    private static int roadReal(String id) { switch (id) { case "motorway": return 110; case "trunk": return 90; case "primary": return 90; case "secondary": return 80; case "tertiary": return 70; case "unclassified": return 60; case "residential": return 40; case "service": return 30; case "track": return 45; case "bridleway": return 25; case "footway": case "pedestrian": return 15; case "cycleway": return 25; case "path": return 30; default: return 0; } }
    /**
     * Realistic speed per track grade, used as gsGrade* for enabled grades and as the reference r
     * for the gp* costs. Any other id, including unspecified, returns 0.
     */
    private static int gradeReal(String id) { switch (id) { case "grade1": return 55; case "grade2": return 45; case "grade3": return 35; case "grade4": return 25; case "grade5": return 18; default: return 0; } }
    /**
     * Realistic speed per smoothness value. 999 for excellent and good matches the template's
     * pass-through value, so those ways are not slowed. Values not listed return 0, and the
     * template reuses the horrible slot for very_horrible.
     */
    private static int smoothReal(String id) { switch (id) { case "excellent": return 999; case "good": return 999; case "intermediate": return 60; case "bad": return 40; case "very_bad": return 25; case "horrible": return 15; case "impassable": return 10; default: return 0; } }

    // Kappa of the per-metre penalty conversion (see pen).
    private static final double KAPPA = 37.8;
    /**
     * The whole profile as one newline-joined string with global, way and node contexts. fill
     * replaces every {$name} here from the map built in buildProfileText, so a new placeholder
     * needs a matching v.put or generation fails. The maxspeed terms hold realistic km/h and
     * decide the ETA, while preferences are per-metre additions in costfactor; a way whose
     * maxspeed reaches 0 costs 10000 per metre instead. The node part prices a gate from the
     * arriving way's costfactor and maxspeed, so way-level costs also scale gate avoidance.
     */
    private static final String TEMPLATE = String.join("\n",
        "#",
        "# Adventure Mode — dynamically generated BRouter profile",
        "# Generated: {$hash}",
        "#",
        "---model:btools.router.KinematicModel",
        "",
        "---context:global",
        "",
        "assign validForCars        = true",
        "assign turnInstructionCatchingRange = 20",
        "assign turnInstructionRoundabouts   = true",
        "assign considerTurnRestrictions     = true",
        "assign waypointCatchingRange = 10",
        "assign correctMisplacedViaPoints = false",
        "assign correctMisplacedViaPointsDistance = 20",
        "assign continueStraight = true",
        "assign use_dynamic_range = true",
        "assign useDynamicDistance = true",
        "assign add_beeline         = true",
        "",
        "# Adventure options",
        "assign consider_town       = {$boolAvoidCities}",
        "assign consider_forest     = {$boolPreferForests}",
        "assign consider_river      = {$boolPreferRivers}",
        "assign consider_noise      = false",
        "assign consider_traffic    = false",
        "",
        "assign avoid_toll          = {$boolAvoidTolls}",
        "assign avoid_unpaved       = false",
        "assign avoid_motorways     = {$boolAvoidMotorways}",
        "assign avoid_ferries       = {$boolAvoidFerries}",
        "assign avoid_primary       = false",
        "assign avoid_secondary     = false",
        "assign avoid_tertiary      = false",
        "assign avoid_urban         = false",
        "assign use_tracks          = {$boolUseTrack}",
        "assign ignore_barrier      = {$boolIgnoreBarrier}",
        "assign avoid_private       = {$boolAvoidPrivate}",
        "assign avoid_gates         = {$boolAvoidGates}",
        "assign avoid_fords         = {$boolAvoidFords}",
        "assign fwd_priority        = {$boolFwdPriority}",
        "assign allow_private_road  = {$boolRouteOnPrivate}",
        "assign avoid_permit        = {$boolAvoidPermit}",
        "assign allow_footbike      = {$boolRouteFootBike}",
        "assign validForMotorcycles = true",
        "",
        "assign vmax             = 80",
        "assign recup_efficiency = 0.7",
        "assign totalweight      = 1640",
        "assign f_roll           = 232",
        "assign f_air            = 0.4",
        "assign f_recup          = 400",
        "assign p_standby        = 250",
        "assign turnInstructionMode = 1",
        "assign pass1coefficient    = {$pass1}",
        "assign pass2coefficient    = {$pass2}",
        "assign elevationpenaltybuffer = {$elevationBuffer}",
        "",
        "---context:way",
        "",
        "# Terrain controls (MUST be in way context — BRouter reads these from expctxWay)",
        "assign uphillcost          = {$uphillCost}",
        "assign uphillcutoff        = {$uphillCutoff}",
        "assign uphillcostfactor    = {$uphillCostFactor}",
        "assign downhillcost        = {$downhillCost}",
        "assign downhillcutoff      = {$downhillCutoff}",
        "assign downhillcostfactor  = {$downhillCostFactor}",
        "assign turncost            = {$turnCost}",
        "",
        "assign classifier_none        = 1",
        "assign classifier_ferry       = 2",
        "assign classifier_private     = 4",
        "assign classifier_ford        = 5",
        "",
        "assign is_avoided_toll_road and avoid_toll toll=yes",
        "assign is_avoided_motorway and avoid_motorways highway=motorway|motorway_link",
        "assign is_avoided_ferry and avoid_ferries route=ferry",
        "",
        "assign isresidentialorliving = or highway=residential|living_street living_street=yes",
        "",
        "# Access control — adventure mode allows user-selected road types",
        "assign motorvehicleaccess",
        "              switch or motor_vehicle= motor_vehicle=unknown",
        "                     switch or vehicle= vehicle=unknown",
        "                            switch or motorcar= motorcar=no",
        "                                   switch or access= access=unknown",
        "                                          switch highway=motorway|motorway_link    {$accessMotorway}",
        "                                          switch highway=trunk|trunk_link          {$accessTrunk}",
        "                                          switch highway=primary|primary_link      {$accessPrimary}",
        "                                          switch highway=secondary|secondary_link  {$accessSecondary}",
        "                                          switch highway=tertiary|tertiary_link    {$accessTertiary}",
        "                                          switch highway=unclassified              {$accessUnclassified}",
        "                                          switch route=ferry                       1",
        "                                          switch isresidentialorliving             {$accessResidential}",
        "                                          switch highway=service                   {$accessService}",
        "                                          switch highway=pedestrian                {$accessPedestrian}",
        "                                          switch highway=footway                   {$accessFootway}",
        "                                          switch highway=cycleway                  {$accessCycleway}",
        "                                          switch highway=bridleway                 {$accessBridleway}",
        "                                          switch highway=path                      {$accessPath}",
        "                                          switch highway=track                     {$accessTrack}",
        "                                          0",
        "                                          access=yes|permissive|designated|destination|permit",
        "                                   motorcar=yes|permissive|designated|destination|permit",
        "                            vehicle=yes|designated|destination|permit",
        "                     motor_vehicle=yes|permissive|designated|destination|permit",
        "",
        "assign caraccess",
        "       switch motorcar=",
        "              motorvehicleaccess",
        "              motorcar=yes|permissive|designated|destination|permit",
        "",
        "# Deciding-tag access class. OSM hierarchy: the most specific tag that is SET",
        "# wins (motorcycle > motor_vehicle > vehicle > motorcar > access), so a blanket",
        "# access=private with an explicit mode exception stays OPEN, and a mode-level",
        "# ban decides even when the blanket access tag is open. motorcar=no is",
        "# skipped: a \"no cars\" sign lets motorcycles through. One rule with the",
        "# planner's warnings and the app (SurfaceRules.access, 2026-10-13).",
        "# Classes: 0 open/other, 1 private, 2 no, 3 destination/customers, 4 permit",
        "assign access_decided_class =",
        "       switch motorcycle=",
        "              switch or motor_vehicle= motor_vehicle=unknown",
        "                     switch or vehicle= vehicle=unknown",
        "                            switch or motorcar= motorcar=no",
        "                                   switch or access= access=unknown",
        "                                          0",
        "                                          switch access=private 1 switch access=no 2 switch access=destination|customers 3 switch access=permit 4 0",
        "                                   switch motorcar=private 1 switch motorcar=destination 3 switch motorcar=permit 4 0",
        "                            switch vehicle=private 1 switch vehicle=no 2 switch vehicle=destination 3 switch vehicle=permit 4 0",
        "                     switch motor_vehicle=private 1 switch motor_vehicle=no 2 switch motor_vehicle=destination 3 switch motor_vehicle=permit 4 0",
        "              switch motorcycle=private 1 switch motorcycle=no 2 switch motorcycle=destination 3 switch motorcycle=permit 4 0",
        "",
        "assign is_privval_decided   = equal access_decided_class 1",
        "assign is_noval_decided     = equal access_decided_class 2",
        // read from the node context (way:gate_way_private) by the gate block at the
        // bottom of the node part.
        "assign gate_way_private = or is_privval_decided is_noval_decided   # read by the node context (way:gate_way_private)",
        "assign is_destval_decided   = equal access_decided_class 3",
        "assign is_permitval_decided = equal access_decided_class 4",
        "assign access_decided_restricted = or is_privval_decided or is_noval_decided is_destval_decided",
        "",
        "# Legality overrides lift the last-resort treatment for their class",
        "assign restricted_lifted = or ( and allow_private_road is_privval_decided ) ( and allow_footbike is_noval_decided )",
        "",
        "# Hard-restricted subset (private/no): entering one costs 999999 via the",
        "# classifier, the most BRouter still routes (1000000+ forbids the way), so it",
        "# is a last resort, not a shortcut. At 30000 it lost to a few km of per-metre",
        "# penalties (Offroad Easy took the gated, \"Private - Keep out\" Mount Hungerford",
        "# Trail over the legal road, 2026-09-25). The router searches a leg that ENDS",
        "# behind such a way from its end (RoutingEngine sectionEndRestricted).",
        "assign is_private_restricted = or is_privval_decided is_noval_decided",
        "",
        "assign caraccess_private = if avoid_private then caraccess else or caraccess access_decided_restricted",
        "assign maxspeed_private = if avoid_private then if access_decided_restricted then 0 else 999 else if ( and access_decided_restricted not restricted_lifted ) then 10 else 999",
        "",
        "# Avoid special-permission roads (access=permit is otherwise fully allowed)",
        "assign maxspeed_permit = if ( and avoid_permit is_permitval_decided ) then 6 else 999",
        "",
        "# Foot & bike infrastructure — routable with the override on regardless of",
        "# the road-network selection",
        "assign is_footbike_hw = highway=footway|cycleway|path|pedestrian|bridleway",
        "",
        "assign motorcycleaccess",
        "       switch motorcycle=",
        "              motorvehicleaccess",
        "              motorcycle=yes|permissive|designated|destination|permit",
        "",
        "assign motorvehicleaccess_destination",
        "              switch motor_vehicle=",
        "                     switch vehicle=",
        "                            switch or motorcar= motorcar=no",
        "                                   access=destination",
        "                                   motorcar=destination",
        "                            vehicle=destination",
        "                     motor_vehicle=destination",
        "",
        "assign caraccess_destination",
        "       switch motorcar=",
        "              motorvehicleaccess_destination",
        "              motorcar=destination",
        "",
        "assign motorcycleaccess_destination",
        "       switch motorcycle=",
        "              motorvehicleaccess_destination",
        "              motorcycle=destination",
        "",
        "assign initialclassifier =",
        "     if route=ferry then classifier_ferry",
        "     else if ( and is_private_restricted ( and not avoid_private not restricted_lifted ) ) then classifier_private",
        "     else if ( and avoid_fords ford=yes|stepping_stones ) then classifier_ford",
        "     else classifier_none",
        "",
        "assign initialcost =",
        "     if ( equal initialclassifier classifier_ferry ) then 10000",
        "     else if ( equal initialclassifier classifier_private ) then 999999",
        "     else if ( equal initialclassifier classifier_ford ) then 30000",
        "     else 0",
        "",
        "assign accessspeedlimit = if or caraccess_private or ( and validForMotorcycles motorcycleaccess ) ( and allow_footbike is_footbike_hw ) then 999 else 0",
        "assign isbadoneway = if reversedirection=yes then ( if or junction=roundabout junction=circular then not oneway=-1 else if oneway= then false else oneway=yes|true|1 ) else oneway=-1",
        "assign onewayspeedlimit = if isbadoneway then 0 else 999",
        "assign islinktype = highway=motorway_link|trunk_link|primary_link|secondary_link|tertiary_link",
        "",
        "# Surface speeds — REALISTIC riding speeds only (drive the reported ETA).",
        "# The paved/unpaved preference lives in surface_cost (costfactor), NOT here.",
        "# Roads without a surface tag pass through (999): road type / tracktype governs.",
        "assign maxspeed_surface =",
        "  switch surface=",
        "    switch highway=track|path|bridleway|footway 999 999",
        "  switch surface=paved|asphalt|concrete 999",
        "  switch surface=compacted 60",
        "  switch surface=paving_stones|cobblestone|sett 40",
        "  switch surface=fine_gravel 60",
        "  switch surface=gravel 55",
        "  switch surface=pebblestone 40",
        "  switch surface=unpaved|dirt|ground|earth 50",
        "  switch surface=grass 30",
        "  switch surface=sand 25",
        "  switch surface=mud 20",
        "  30",
        "",
        "# Track grade speeds — realistic per grade (ETA); the user's grade priority",
        "# order lives in track_grade_cost (costfactor). Disabled grades stay 0 (blocked).",
        "# Non-track roads (highway != track): tracktype irrelevant → 999 (pass through).",
        "assign maxspeed_tracktype =",
        "  switch highway=track|road",
        "    switch tracktype=grade1 {$gsGrade1}",
        "    switch tracktype=grade2 {$gsGrade2}",
        "    switch tracktype=grade3 {$gsGrade3}",
        "    switch tracktype=grade4 {$gsGrade4}",
        "    switch tracktype=grade5 {$gsGrade5}",
        "    {$gsUnspecified}",
        "  999",
        "",
        "# Smoothness speeds — realistic per tag (ETA); the user's priority order lives",
        "# in smoothness_cost (costfactor). Disabled entries stay 0 (blocked).",
        "assign maxspeed_smoothness =",
        "  switch smoothness= 999",
        "  switch smoothness=excellent {$ssExcellent}",
        "  switch smoothness=good {$ssGood}",
        "  switch smoothness=intermediate {$ssIntermediate}",
        "  switch smoothness=bad {$ssBad}",
        "  switch smoothness=very_bad {$ssVeryBad}",
        "  switch smoothness=horrible {$ssHorrible}",
        "  switch smoothness=very_horrible {$ssHorrible}",
        "  {$ssImpassable}",
        "",
        "# Fords crawl when avoided (entry cost handles short crossings; the crawl",
        "# makes long water passages costly too). Not a hard block.",
        "assign maxspeed_ford = if ( and avoid_fords ford=yes|stepping_stones ) then 6 else 999",
        "",
        "# Road type speeds — realistic per type (drive the ETA); the user's priority",
        "# order lives in road_priority_cost (costfactor). Disabled types stay 0.",
        "assign maxspeed_implicit =",
        "  switch highway=motorway                  {$spdMotorway}",
        "  switch highway=motorway_link             {$spdMotorwayLink}",
        "  switch highway=trunk                     {$spdTrunk}",
        "  switch highway=trunk_link                {$spdTrunkLink}",
        "  switch highway=primary|primary_link      {$spdPrimary}",
        "  switch highway=secondary|secondary_link  {$spdSecondary}",
        "  switch highway=tertiary|tertiary_link    {$spdTertiary}",
        "  switch highway=unclassified              {$spdUnclassified}",
        "  switch route=ferry                       10",
        "  switch highway=bridleway                 {$spdBridleway}",
        "  switch highway=footway                   {$spdFootway}",
        "  switch highway=cycleway                  {$spdCycleway}",
        "  switch highway=path                      {$spdPath}",
        "  switch highway=pedestrian                {$spdPedestrian}",
        "  switch isresidentialorliving             {$spdResidential}",
        "  switch highway=service                   {$spdService}",
        "  switch highway=track|road                {$spdTrack}",
        "  0",
        "",
        "assign maxspeed_forward =",
        "  switch maxspeed:forward=50 50",
        "  switch maxspeed:forward=30 30",
        "  switch maxspeed:forward=10 10",
        "  switch maxspeed:forward=20 20",
        "  switch maxspeed:forward=40 40",
        "  switch maxspeed:forward=60 60",
        "  switch maxspeed:forward=70 70",
        "  switch maxspeed:forward=80 80",
        "  switch maxspeed:forward=90 90",
        "  switch maxspeed:forward=100 100",
        "  switch maxspeed:forward=110 110",
        "  switch maxspeed:forward=120 120",
        "  switch maxspeed:forward=130 130",
        "  switch maxspeed:forward=urban 50",
        "  switch maxspeed:forward=rural 100",
        "  999",
        "",
        "assign maxspeed_backward =",
        "  switch maxspeed:backward=50 50",
        "  switch maxspeed:backward=30 30",
        "  switch maxspeed:backward=10 10",
        "  switch maxspeed:backward=20 20",
        "  switch maxspeed:backward=40 40",
        "  switch maxspeed:backward=60 60",
        "  switch maxspeed:backward=70 70",
        "  switch maxspeed:backward=80 80",
        "  switch maxspeed:backward=90 90",
        "  switch maxspeed:backward=100 100",
        "  switch maxspeed:backward=110 110",
        "  switch maxspeed:backward=120 120",
        "  switch maxspeed:backward=130 130",
        "  switch maxspeed:backward=urban 50",
        "  switch maxspeed:backward=rural 100",
        "  999",
        "",
        "assign maxspeed_explicit =",
        "  switch maxspeed=50 50",
        "  switch maxspeed=30 30",
        "  switch maxspeed=10 10",
        "  switch maxspeed=20 20",
        "  switch maxspeed=40 40",
        "  switch maxspeed=60 60",
        "  switch maxspeed=70 70",
        "  switch maxspeed=80 80",
        "  switch maxspeed=90 90",
        "  switch maxspeed=100 100",
        "  switch maxspeed=110 110",
        "  switch maxspeed=120 120",
        "  switch maxspeed=130 130",
        "  switch maxspeed=urban 50",
        "  switch maxspeed=rural 100",
        "  if reversedirection=yes then maxspeed_backward else maxspeed_forward",
        "",
        "assign traffic_penalty",
        "  switch consider_traffic",
        "     switch estimated_traffic_class=  0 99 0",
        "",
        "assign noise_penalty",
        "  switch consider_noise",
        "    switch estimated_noise_class=  0 99 0",
        "",
        "assign no_river_penalty",
        "  switch consider_river",
        "    switch estimated_river_class=  99 0 0",
        "",
        "assign no_forest_penalty",
        "  switch consider_forest",
        "    switch estimated_forest_class=  99 0 0",
        "",
        "assign town_penalty",
        "  switch consider_town",
        "    switch estimated_town_class=  0 99 0",
        "",
        "# maxspeed = realistic riding speed only. KinematicModel uses it for BOTH",
        "# cost and the reported total-time, so NO preference may be encoded here —",
        "# preferences live in the costfactor chain below. (Punitive speeds used to",
        "# show absurd ETAs: 1100 km at 3 km/h = 15 days.)",
        "assign maxspeed =",
        "  min if is_avoided_toll_road then 0 else 999",
        "  min if is_avoided_motorway then 0 else 999",
        "  min if is_avoided_ferry then 0 else 999",
        "  min onewayspeedlimit",
        "  min accessspeedlimit",
        "  min maxspeed_private",
        "  min maxspeed_permit",
        "  min maxspeed_explicit",
        "  min maxspeed_implicit",
        "  min maxspeed_smoothness",
        "  min maxspeed_ford",
        "  min maxspeed_surface maxspeed_tracktype",
        "",
        "# Surface cost penalty — THE mechanism for the paved/unpaved slider.",
        "# Per-meter additive cost: slider cost (0..1500) + the kappa-equivalent of the",
        "# old punitive surface speed (P = kappa/v_old - kappa/v_realistic, kappa=37.8).",
        "assign surface_cost =",
        "  switch surface=",
        "    switch highway=track|path|bridleway|footway {$surfCostNoTagTrack} {$surfCostNoTag}",
        "  switch surface=paved|asphalt|concrete {$surfCostPaved}",
        "  switch surface=compacted {$surfCostCompacted}",
        "  switch surface=paving_stones|cobblestone|sett {$surfCostCobble}",
        "  switch surface=fine_gravel {$surfCostFineGravel}",
        "  switch surface=gravel {$surfCostGravel}",
        "  switch surface=pebblestone {$surfCostPebble}",
        "  switch surface=unpaved|dirt|ground|earth {$surfCostUnpaved}",
        "  switch surface=grass {$surfCostGrass}",
        "  switch surface=sand {$surfCostSand}",
        "  switch surface=mud {$surfCostMud}",
        "  {$surfCostOther}",
        "",
        "# Road priority cost — per-meter penalty based on road type priority order.",
        "# Higher priority roads (top of list) get 0 cost, lower priority roads get up to 800.",
        "# This makes BRouter strongly prefer higher-priority road types.",
        "assign road_priority_cost =",
        "  switch highway=motorway|motorway_link    {$costMotorway}",
        "  switch highway=trunk|trunk_link          {$costTrunk}",
        "  switch highway=primary|primary_link      {$costPrimaryRoad}",
        "  switch highway=secondary|secondary_link  {$costSecondaryRoad}",
        "  switch highway=tertiary|tertiary_link    {$costTertiaryRoad}",
        "  switch highway=unclassified              {$costUnclassifiedRoad}",
        "  switch isresidentialorliving             {$costResidentialRoad}",
        "  switch highway=service                   {$costServiceRoad}",
        "  switch highway=track|road                {$costTrackRoad}",
        "  switch highway=path                      {$costPathRoad}",
        "  switch highway=bridleway                 {$costBridlewayRoad}",
        "  switch highway=footway                   {$costFootwayRoad}",
        "  switch highway=cycleway                  {$costCyclewayRoad}",
        "  switch highway=pedestrian                {$costPedestrianRoad}",
        "  0",
        "",
        "# Curvy preference cost — penalizes straight major roads (at curvy levels)",
        "# or winding minor roads (at straight levels) to push BRouter onto the desired road character.",
        "assign curvy_road_cost =",
        "  switch highway=motorway|motorway_link|trunk|trunk_link  {$curvyStraightRoadCost}",
        "  switch highway=primary|primary_link                     {$curvyStraightRoadCost}",
        "  switch highway=secondary|secondary_link                 0",
        "  switch highway=tertiary|tertiary_link                   {$curvyWindingRoadCost}",
        "  switch highway=unclassified                             {$curvyWindingRoadCost}",
        "  switch highway=track|road|path|bridleway                {$curvyWindingRoadCost}",
        "  0",
        "",
        "# Track grade cost — the user's grade priority order as per-meter penalties",
        "# (kappa-equivalent of the old order-scaled grade speeds 100..5 km/h).",
        "assign track_grade_cost =",
        "  switch highway=track|road",
        "    switch tracktype=grade1 {$gp1}",
        "    switch tracktype=grade2 {$gp2}",
        "    switch tracktype=grade3 {$gp3}",
        "    switch tracktype=grade4 {$gp4}",
        "    switch tracktype=grade5 {$gp5}",
        "    0",
        "  0",
        "",
        "# Smoothness cost — the user's smoothness priority order as per-meter penalties",
        "# (kappa-equivalent of the old order-scaled smoothness speeds 999..5 km/h).",
        "assign smoothness_cost =",
        "  switch smoothness= 0",
        "  switch smoothness=excellent {$spExcellent}",
        "  switch smoothness=good {$spGood}",
        "  switch smoothness=intermediate {$spIntermediate}",
        "  switch smoothness=bad {$spBad}",
        "  switch smoothness=very_bad {$spVeryBad}",
        "  switch smoothness=horrible {$spHorrible}",
        "  switch smoothness=very_horrible {$spHorrible}",
        "  {$spImpassable}",
        "",
        "# Scenic cost — avoid-cities / prefer-forests / prefer-rivers as per-meter",
        "# penalties (kappa-equivalent of the old scenic penalty speeds 2-8 km/h).",
        "# max-combined: the strongest scenic term wins, like the old min-speed chain.",
        "assign scenic_cost =",
        "  max if greater town_penalty 0 then {$townCost} else 0",
        "  max if greater no_forest_penalty 0 then {$forestRiverCost} else 0",
        "  max if greater no_river_penalty 0 then {$forestRiverCost} else 0",
        "  max if greater noise_penalty 0 then {$forestRiverCost} else 0",
        "      if greater traffic_penalty 0 then {$forestRiverCost} else 0",
        "",
        "# 4WD Priority: nudge routing toward 4wd_only tracks by penalizing tracks",
        "# that are not tagged for 4WD (roads are untouched — this only ranks tracks)",
        "assign fourwd_cost = if ( and fwd_priority ( and highway=track not 4wd_only=yes|recommended ) ) then 2 else 0",
        "",
        "assign costfactor =",
        "  if equal maxspeed 0 then 10000",
        "  else add curvy_road_cost",
        "       add surface_cost",
        "       add road_priority_cost",
        "       add track_grade_cost",
        "       add smoothness_cost",
        "       add fourwd_cost",
        "           scenic_cost",
        "",
        "assign minspeed =",
        "    if is_avoided_motorway then 0 else switch highway=motorway|motorway_link|trunk {$minspeedMotorway} 0",
        "",
        "assign priorityclassifier =",
        "  if      ( highway=motorway                  ) then  30",
        "  else if ( highway=motorway_link             ) then  29",
        "  else if ( highway=trunk                     ) then  28",
        "  else if ( highway=trunk_link                ) then  27",
        "  else if ( highway=primary                   ) then  26",
        "  else if ( highway=primary_link              ) then  25",
        "  else if ( highway=secondary                 ) then  24",
        "  else if ( highway=secondary_link            ) then  23",
        "  else if ( highway=tertiary                  ) then  22",
        "  else if ( highway=tertiary_link             ) then  21",
        "  else if ( highway=unclassified              ) then  20",
        "  else if ( isresidentialorliving             ) then  6",
        "  else if ( highway=service                   ) then  6",
        "  else if ( highway=track                     ) then if tracktype=grade1|grade2|grade3 then 35 else 15",
        "  else if ( highway=bridleway|road            ) then  2",
        "  else 0",
        "",
        "assign isgoodoneway = if reversedirection=yes then oneway=-1",
        "                      else if or junction=roundabout junction=circular then not oneway=-1 else if oneway= then false else oneway=yes|true|1",
        "assign isroundabout = or junction=roundabout junction=circular",
        "assign isgoodforcars = if greater priorityclassifier 6 then true",
        "                  else if or isresidentialorliving highway=service then true",
        "                  else if ( and highway=track tracktype=grade1|grade2|grade3 ) then true",
        "                  else false",
        "",
        "assign classifiermask add          isbadoneway",
        "                      add multiply isgoodoneway   2",
        "                      add multiply isroundabout   4",
        "                      add multiply islinktype     8",
        "                      add multiply isgoodforcars 16",
        "                      add multiply isresidentialorliving 32",
        "                          multiply ( switch validForMotorcycles motorcycleaccess_destination caraccess_destination ) 64",
        "",
        "---context:node",
        "",
        "assign motorvehicleaccess",
        "              switch or motor_vehicle= motor_vehicle=unknown",
        "                     switch or vehicle= vehicle=unknown",
        "                            switch or motorcar= motorcar=no",
        "                                   switch or access= access=unknown",
        "                                          or ignore_barrier not barrier=gate|bollard|lift_gate|cycle_barrier",
        "                                          access=yes|permissive|designated|destination|permit",
        "                                   motorcar=yes|permissive|designated|destination",
        "                            vehicle=yes|permissive|designated|destination",
        "                     motor_vehicle=yes|permissive|designated|destination|permit",
        "",
        "assign caraccess",
        "       switch motorcar=",
        "              motorvehicleaccess",
        "              motorcar=yes|permissive|designated|destination",
        "",
        "assign motorcycleaccess",
        "       switch motorcycle=",
        "              motorvehicleaccess",
        "              motorcycle=yes|permissive|designated|destination",
        "",
        "# Physical stop-and-open obstacles for the Avoid Gates option. Soft avoid:",
        "# each one costs like a long detour, but a via point beyond it still routes.",
        "assign is_gate_node = barrier=gate|bollard|lift_gate|cycle_barrier|swing_gate|kissing_gate|block|chain|bump_gate|hampshire_gate|sliding_gate|motorcycle_barrier|yes",
        "",
        "# What one costs: as much as riding gate_detour_m metres of the way it sits",
        "# on (that way's per-metre penalty + the time part, vmax / its speed), at",
        "# least 60000 and below 1000000 (= forbidden). The flat 60000 alone was",
        "# ~13 km of riding on Easy but ~100 m on Hard and Advanced Adventure, whose",
        "# per-metre costs run into the hundreds, so those two never avoided a gate",
        "# (2026-09-25). These gate lines are the same in every profile with the option.",
        "assign gate_detour_m = 2000",
        "# A gate on a private / no-access way, or tagged private / no itself, is the",
        "# kind most likely to be locked: it counts gate_private_factor times (Robin,",
        "# 2026-09-25). The gate's own tags in the ways' order (motorcycle first); the",
        "# way is the one the route arrives on (gate_way_private in the way context).",
        "assign gate_node_private =",
        "       switch motorcycle=",
        "              switch or motor_vehicle= motor_vehicle=unknown",
        "                     switch or vehicle= vehicle=unknown",
        "                            switch or motorcar= motorcar=no",
        "                                   access=private|no",
        "                                   motorcar=private",
        "                            vehicle=private|no",
        "                     motor_vehicle=private|no",
        "              motorcycle=private|no",
        "assign gate_on_private = or way:gate_way_private gate_node_private",
        "assign gate_private_factor = 3",
        "assign gate_cost = min 999999 multiply ( switch gate_on_private gate_private_factor 1 ) ( max 60000 min 999999 ( multiply gate_detour_m ( add way:costfactor ( divide vmax ( max 5 ( min vmax way:maxspeed ) ) ) ) ) )",
        "",
        "assign initialcost =",
        "       switch and avoid_toll barrier=toll_booth 1000000",
        "       switch and avoid_gates is_gate_node gate_cost",
        "       switch and avoid_fords ford=yes|stepping_stones 30000",
        "       switch or caraccess ( and validForMotorcycles motorcycleaccess )",
        "              0",
        "              60000",
        "",
        "assign maxspeed =",
        "       if or crossing=traffic_signals highway=traffic_signals",
        "       then",
        "         switch greater way:priorityclassifier 24 5",
        "         switch greater way:priorityclassifier 22 3",
        "         switch greater way:priorityclassifier 20 1",
        "         0",
        "       else if railway=level_crossing then 0",
        "       else 999");

    /**
     * Generate an adventure profile from the given settings JSON.
     *
     * @param context      Android context
     * @param settingsJson JSON string of adventure settings
     * @return profile name (without .brf extension), or null on failure
     */
    public static String generate(Context context, String settingsJson) {
        // Every exception below is caught at the end, logged and returned as null. This covers
        // malformed settings JSON, a missing template value from fill and a write failure.
        try {
            // The filename key includes GENERATOR_VERSION, so a version bump
            // regenerates the file under a new name.
            String hash = md5(GENERATOR_VERSION + settingsJson).substring(0, 12);
            // The hash comes from the raw settingsJson text before defaults are applied. Two
            // strings that differ only in spacing or key order therefore get different file names
            // even if they yield the same profile. The name is "adventure-" plus the first 12
            // characters of the MD5 hex string.
            String profileName = "adventure-" + hash;
            File dir = getProfilesDir(context);
            // This is the same folder getProfilesDirectory exposes, so readers of that folder find
            // the file under profileName plus .brf.
            File profileFile = new File(dir, profileName + ".brf");

            // Reuse an existing profile with the same settings+version hash.
            if (profileFile.exists()) {
                // An existing file is reused by name alone; its content is not read or compared.
                return profileName;
            }

            // The text is built before the directory is created or a file opened, so a settings or
            // template error leaves nothing on disk.
            String profileText = buildProfileText(new org.json.JSONObject(settingsJson), hash);

            if (!dir.exists()) {
                // The mkdirs result is not checked. If the folder cannot be made, the FileWriter
                // below throws and the method returns null.
                dir.mkdirs();
            }

            FileWriter writer = new FileWriter(profileFile);
            try {
                writer.write(profileText);
                writer.close();
            } catch (Exception e) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
                // The partial file is removed before rethrowing, so a later call with the same
                // hash does not find a truncated profile and reuse it by name.
                profileFile.delete();
                throw e;
            }

            Log.v(TAG, "Generated adventure profile: " + profileName);
            // The returned name lacks the .brf suffix that the file on disk carries.
            return profileName;

        } catch (Exception e) {
            Log.e(TAG, "Failed to generate adventure profile: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Build the full .brf text. The settings JSON is first completed with the
     * defaults from AdventureSettingsDefaults, then every derived number is
     * computed and substituted into the template.
     */
    static String buildProfileText(JSONObject settings0, String hash) throws JSONException {
        // Re-parse only when completion returned a different string instance.
        JSONObject settings = settings0;
        // Completion works on JSON text, so settings0 is serialised first. The hash passed in was
        // already computed from the caller's raw string, not from this completed form.
        String original = settings0.toString();
        String completed = AdventureSettingsDefaults.complete(original);
        if (completed != original) {
            settings = new JSONObject(completed);
        }

        // --- Parse the settings we can consume (camelCase = the drawer JSON) ---
        final int pavedPreference = intval(settings, "pavedPreference", 50);
        // pavedPreference, read above, is a slider whose formulas treat 50 as the neutral middle
        // and 0 and 100 as the two ends; values outside that range are not clamped here. flag
        // returns false for a missing key, so each of these options is off unless set.
        final boolean maxUphillEnabled = flag(settings, "maxUphillEnabled");
        final int maxUphillGrade = intval(settings, "maxUphillGrade", 20);
        final boolean maxDownhillEnabled = flag(settings, "maxDownhillEnabled");
        final int maxDownhillGrade = intval(settings, "maxDownhillGrade", 20);
        final boolean preferFlatRoads = flag(settings, "preferFlat");
        final boolean curvyRoadsEnabled = flag(settings, "curvyEnabled");
        // Level 3 is the neutral case of the curvy switch below, and the level only matters when
        // curvyEnabled is set.
        final int curvyRoadsLevel = intval(settings, "curvyLevel", 3);

        // Road type priority order (top first). A disabled entry keeps its position
        // but gets no rank.
        final JSONArray roadPriority = list(settings, "roadPriority");
        // These maps are keyed by entry name. A name that appears twice keeps the values of its
        // last occurrence.
        final Map<String, Boolean> roadEnabled = new HashMap<>();
        final Map<String, Double> roadRealSpeed = new HashMap<>();  // rank-graded speed (60 down to 10); 0 = disabled
        final Map<String, Double> roadLimit = new HashMap<>();      // CAP per road (rank-graded to 5): orders + widens the ordering
        final Map<String, Double> roadFlatCost = new HashMap<>();   // per-METER flat cost by rank (added to costfactor)
        // Counting enabled entries first lets the speed, flat-cost and cap gradients span exactly
        // the enabled types, from rank 0 to rank nRoad - 1.
        int nRoad = 0;
        for (int i = 0; i < roadPriority.length(); i++) {
            if (entryEnabled(roadPriority.opt(i))) nRoad++;
        }
        // rank advances only for enabled entries, so disabled ones in between leave no gaps in the
        // gradients.
        int rank = 0;
        for (int i = 0; i < roadPriority.length(); i++) {
            Object entry = roadPriority.opt(i);
            String id = entryName(entry, "road");
            boolean enabled = entryEnabled(entry);
            roadEnabled.put(id, enabled);
            if (enabled) {
                // Example with five enabled types: rank speeds 60, 47.5, 35, 22.5 and 10. With one
                // enabled type the divisor is clamped to 1 and that type gets 60.
                roadRealSpeed.put(id, Math.max(10, 60 - (50 / (double) Math.max(1, nRoad - 1)) * rank));

                // The flat rank cost spreads widest (3000) at the slider middle and narrows to 800 at either end
                final double portav = 1 - Math.abs(pavedPreference - 50) / 50.0;
                // portav is 1 at slider 50 and falls linearly to 0 at 0 or 100; slider 75 gives
                // 0.5, and so fcMax = 800 + 1100 = 1900.
                final int fcMax = (int) Math.round(800 + 2200 * portav);
                final double fcStep = fcMax / (double) Math.max(1, nRoad - 1);
                // Five enabled types at slider 50 give fcMax 3000, step 750 and flat costs 0, 750,
                // 1500, 2250 and 3000. At slider 100 fcMax is 800 and the step is 200.
                roadFlatCost.put(id, (double) Math.round(rank * fcStep));
                if (curvyRoadsEnabled && curvyRoadsLevel >= 4) {
                    // Curvy level 4/5: full cap for all but the last two ranked types, then 50 -> 5.
                    final int base = nRoad - 2;
                    // Five enabled types give base 3: ranks 0 to 2 get 999, rank 3 gets 50 and
                    // rank 4 gets max(5, 5) = 5. With two or fewer enabled types base is 0 or
                    // below, so even rank 0 is capped at 50.
                    roadLimit.put(id, (rank < base) ? 999.0 : Math.max(5, Math.round(50 - (rank - Math.max(0, base)) * 45)));
                } else {
                    final double topCap = Math.round(5 + (1 - portav) * 15); // 5 at the slider middle, 20 at either end
                    // Rank 0 is uncapped, and later ranks fall linearly from 200 to topCap at the
                    // last rank. Five enabled types at slider 50 (topCap 5) give 999, 151, 103, 54
                    // and 5; at slider 100 (topCap 20) they give 999, 155, 110, 65 and 20.
                    roadLimit.put(id, (rank == 0) ? 999.0 : Math.max(topCap, Math.round(200 - rank * ((200 - topCap) / (double) Math.max(1, nRoad - 1)))));
                }
                rank++;
            } else {
                // A disabled type gets speed and flat cost 0 and no roadLimit entry. rs later
                // reports it as 0, which zeroes its cost and closes it through access and speed.
                roadRealSpeed.put(id, 0.0);
                roadFlatCost.put(id, 0.0);
            }
        }

        // Track grades are an ordered list like the road priority, with entries as bare names or
        // objects carrying grade and enabled.
        final JSONArray trackGrades = list(settings, "trackGrades");
        final Map<String, Boolean> gradeEnabled = new HashMap<>();
        final Map<String, Double> gradeSpeed = new HashMap<>();
        final int gn = trackGrades.length();
        // Unlike road ranks, the index i here counts disabled grades too, so a disabled grade
        // still uses up one step of the 100-to-5 gradient. Five listed grades give 100, 76.25,
        // 52.5, 28.75 and 5.
        for (int i = 0; i < gn; i++) {
            Object e = trackGrades.opt(i);
            String id = entryName(e, "grade");
            boolean enabled = entryEnabled(e);
            gradeEnabled.put(id, enabled);
            // Disabled grades get 0. An enabled unspecified entry gets 999, which becomes
            // gsUnspecified and leaves tracks without a tracktype unslowed.
            if (!enabled) gradeSpeed.put(id, 0.0);
            else if (id.equals("unspecified")) gradeSpeed.put(id, 999.0);
            else gradeSpeed.put(id, Math.max(5, 100 - i * (95 / (double) Math.max(1, gn - 1))));
        }

        final JSONArray smoothness = list(settings, "smoothness");
        final Map<String, Boolean> smoothEnabled = new HashMap<>();
        final Map<String, Double> smoothSpeed = new HashMap<>();
        final int sn = smoothness.length();
        for (int i = 0; i < sn; i++) {
            Object e = smoothness.opt(i);
            String id = entryName(e, "smoothness");
            boolean enabled = entryEnabled(e);
            smoothEnabled.put(id, enabled);
            // This uses the same position-based gradient, from 999 down to 5. Seven listed values
            // give 999, 833.3, 667.7, 502, 336.3, 170.7 and 5, and a disabled value gets 0.
            smoothSpeed.put(id, enabled ? Math.max(5, 999 - i * (994 / (double) Math.max(1, sn - 1))) : 0.0);
        }

        // Raw preference flags.
        final boolean rawAvoidTolls = flag(settings, "avoidTolls");
        final boolean rawAvoidFerries = flag(settings, "avoidFerries");
        final boolean rawAvoidCities = flag(settings, "avoidCities");
        final boolean rawPreferForests = flag(settings, "preferForests");
        final boolean rawPreferRivers = flag(settings, "preferRivers");
        // ignoreBarriers, avoidGates and avoidFords default to true when the key is missing or
        // null; the other flags here default to false. A present value follows phpEmpty, so the
        // string "false" reads as true while "0" reads as false.
        final boolean rawIgnoreBarriers = flag(settings, "ignoreBarriers", true);
        final boolean rawAvoidPrivateRoads = flag(settings, "avoidPrivateRoads");
        final boolean rawAvoidGates = flag(settings, "avoidGates", true);
        final boolean rawAvoidFords = flag(settings, "avoidFords", true);
        final boolean rawFwdPriority = flag(settings, "fwdPriority");
        final boolean rawRouteOnPrivate = flag(settings, "routeOnPrivate");
        final boolean rawAvoidPermit = flag(settings, "avoidPermit");
        final boolean rawRouteFootBike = flag(settings, "routeFootBike");

        // These copies pass unchanged into the template map. Only the three scenic options below
        // and avoid_motorways get effective values of their own.
        final boolean boolAvoidTolls = rawAvoidTolls;
        final boolean boolAvoidFerries = rawAvoidFerries;
        final boolean boolIgnoreBarriers = rawIgnoreBarriers;
        final boolean boolAvoidPrivateRoads = rawAvoidPrivateRoads;
        final boolean boolAvoidGates = rawAvoidGates;
        final boolean boolAvoidFords = rawAvoidFords;
        final boolean boolFwdPriority = rawFwdPriority;
        final boolean boolRouteOnPrivate = rawRouteOnPrivate;
        final boolean boolAvoidPermit = rawAvoidPermit;
        final boolean boolRouteFootBike = rawRouteFootBike;

        // Scenic options; the winding curvy levels force some of them on below.
        boolean boolAvoidCitiesEff = rawAvoidCities;
        boolean boolPreferForestsEff = rawPreferForests;
        boolean boolPreferRiversEff = rawPreferRivers;
        // A motorway missing from the priority list counts as enabled, so avoid_motorways stays
        // false. Disabling it in the list sets avoid_motorways and also zeroes its access and
        // speed.
        final boolean boolAvoidMotorways = !enabledOr(roadEnabled, "motorway", true); // avoidMotorways = network minus motorway

        // With a cap enabled, e.g. maxUphillGrade 20, the cutoff is 0.2, the cost factor 50000 and
        // the cost 300. With the cap disabled, the cutoff is 1.5 and the factor 2, and preferFlat
        // alone sets the cost to 150.
        final double capUphill = maxUphillEnabled ? maxUphillGrade / 100.0 : 1.5;
        final double capDownhill = maxDownhillEnabled ? maxDownhillGrade / 100.0 : 1.5;
        final double uphillCap = maxUphillEnabled ? 50000 : 2;
        final double downhillCap = maxDownhillEnabled ? 50000 : 2;
        final int uphillCost = maxUphillEnabled ? 300 : (preferFlatRoads ? 150 : 0);
        final int downhillCost = maxDownhillEnabled ? 300 : (preferFlatRoads ? 150 : 0);
        // The elevation buffer of 5 applies only when neither direction is capped; either cap sets
        // it to 0.
        final int elevBuffer = (!maxUphillEnabled && !maxDownhillEnabled) ? 5 : 0;

        double pass1Coeff, pass2Coeff, curvyStraightPen, curvyWindingPen, maxTownPenSpeed, turnCost;
        boolean forceTownAvoidance, forceForestPref, forceRiverPref;
        // Each level sets the search coefficients, the town penalty speed behind townCost and
        // forestRiverCost, the forced scenic options, the straight or winding road penalties and
        // the turn cost. Any level other than 1 to 4 takes the default branch, not only 5. The
        // rank caps above switch at level 4 or higher.
        if (curvyRoadsEnabled) {
            switch (curvyRoadsLevel) {
                case 1: // Very Straight
                    pass1Coeff = 1.8; pass2Coeff = 1.5; maxTownPenSpeed = 5;
                    forceTownAvoidance = false; forceForestPref = false; forceRiverPref = false;
                    curvyStraightPen = 0; curvyWindingPen = 800;
                    turnCost = 200; break;
                case 2: // Straight
                    pass1Coeff = 1.8; pass2Coeff = 1.5; maxTownPenSpeed = 5;
                    forceTownAvoidance = false; forceForestPref = false; forceRiverPref = false;
                    curvyStraightPen = 0; curvyWindingPen = 400;
                    turnCost = 100; break;
                case 3: // Neutral
                    pass1Coeff = 1.8; pass2Coeff = 1.5; maxTownPenSpeed = 5;
                    forceTownAvoidance = false; forceForestPref = false; forceRiverPref = false;
                    curvyStraightPen = 0; curvyWindingPen = 0;
                    turnCost = 0; break;
                case 4: // Winding
                    pass1Coeff = 3.5; pass2Coeff = 3.0; maxTownPenSpeed = 3;
                    forceTownAvoidance = true; forceForestPref = true; forceRiverPref = false;
                    curvyStraightPen = 1500; curvyWindingPen = 0;
                    turnCost = 0; break;
                default: // 5: Very Winding
                    pass1Coeff = 5.0; pass2Coeff = 4.0; maxTownPenSpeed = 2;
                    forceTownAvoidance = true; forceForestPref = true; forceRiverPref = true;
                    curvyStraightPen = 2500; curvyWindingPen = 0;
                    turnCost = 0; break;
            }
            // Forcing only turns options on; levels 1 to 3 leave the user's scenic choices as they
            // were.
            if (forceTownAvoidance) boolAvoidCitiesEff = true;
            if (forceForestPref) boolPreferForestsEff = true;
            if (forceRiverPref) boolPreferRiversEff = true;
        } else {
            // With curvy mode off, every value matches level 3.
            pass1Coeff = 1.8; pass2Coeff = 1.5; maxTownPenSpeed = 5;
            forceTownAvoidance = false; forceForestPref = false; forceRiverPref = false;
            curvyStraightPen = 0; curvyWindingPen = 0;
            turnCost = 0;
        }

        // Raise pass1/pass2 toward the paved end of the slider; an enabled track
        // leading the road priority raises the floor further.
        final boolean gdiHasTrack = roadPriority.length() > 0
                && entryName(roadPriority.opt(0), "road").equals("track")
                && entryEnabled(roadPriority.opt(0));
        // Example at slider 80: fp = 0.6 and fp^1.2 ≈ 0.542, so p1 ≈ 3.53 and p2 ≈ 2.85. With an
        // enabled track leading the list, the floors 4.0 and 3.2 win. round1 gives 3.5 and 2.9, or
        // 4.0 and 3.2, and the outer max keeps a curvy level's higher value, e.g. 5.0 and 4.0 at
        // level 5.
        if (pavedPreference > 55) {
            final double fp = (pavedPreference - 50) / 50.0;
            final double p1 = 1.8 + 3.2 * Math.pow(fp, 1.2);
            final double p2 = 1.5 + 2.5 * Math.pow(fp, 1.2);
            pass1Coeff = Math.max(pass1Coeff, round1(Math.max(p1, gdiHasTrack ? 2.5 * fp + 2.5 : p1)));
            pass2Coeff = Math.max(pass2Coeff, round1(Math.max(p2, gdiHasTrack ? 2.0 * fp + 2.0 : p2)));
        }

        // This is three km/h above the town speed: 8, 6 or 5 for town speeds 5, 3 or 2.
        final double forestRiverMaxspeed = Math.min(999, maxTownPenSpeed + 3);

        // Paved/unpaved: gradient speeds from pavedPreference, turned into
        // surface costs below.
        final double paveOff = pavedPreference / 100.0;
        // Worked at slider 50: pavedFactor 0.525 and unpavedFactor 0.5 give pavedSpeed
        // round(64.425) = 64 and unpavedSpeed round(61.5) = 62. At slider 0 pavedSpeed is 120 and
        // unpavedSpeed round(8.85) = 9. As the slider rises, pavedSpeed falls and unpavedSpeed
        // rises.
        final double pavedFactor = Math.max(0.05, 1.0 - paveOff * 0.95);
        final double unpavedFactor = Math.max(0.05, paveOff);
        final double pavedSpeed = Math.max(3, spd(120 * pavedFactor + (1 - pavedFactor) * 3));
        final double unpavedSpeed = Math.max(3, spd(120 * unpavedFactor + (1 - unpavedFactor) * 3));
        final double fourWDSpeed = unpavedSpeed * 0.15;
        // At slider 50, fourWDSpeed is 9.3 and surfNoTag is round(54.4 + 9.3) = 64. These derived
        // speeds feed only the surf* costs through pen; the template's surface speeds are fixed
        // values.
        final double surfNoTag = Math.max(5, spd(pavedSpeed * 0.85 + fourWDSpeed));
        final double surfTrack = Math.max(3, spd(unpavedSpeed * 0.85));
        final double surfFineGravel = Math.max(3, spd(unpavedSpeed * 0.9));
        final double surfCompacted = Math.max(3, spd(unpavedSpeed * 0.95));
        final double surfCobble = Math.max(3, spd(pavedSpeed * 0.7));
        final double surfGrass = Math.max(3, spd(unpavedSpeed * 0.4));
        final double surfSand = Math.max(3, spd(unpavedSpeed * 0.2));
        final double surfMud = Math.max(3, spd(fourWDSpeed));
        final double surfPebble = Math.max(3, spd(unpavedSpeed * 0.6));

        // Every placeholder in TEMPLATE needs a key here. Keys the template never names are never
        // read by fill.
        final Map<String, String> v = new HashMap<>();
        v.put("hash", hash);

        // Road type access follows the network selection (enabled state), not the priority order.
        final int accMw = enabledOr(roadEnabled, "motorway", true) ? 1 : 0;
        // Motorway, trunk and track default to open when absent from the list, and the foot and
        // bike types default to closed. Primary through service use rs with default 1, so they are
        // open when absent and closed only when listed as disabled.
        v.put("accessMotorway", num(accMw));
        v.put("accessTrunk", num(enabledOr(roadEnabled, "trunk", true) ? 1 : 0));
        v.put("accessPrimary", num(rs(roadEnabled, roadRealSpeed, "primary", 1) > 0 ? 1 : 0));
        v.put("accessSecondary", num(rs(roadEnabled, roadRealSpeed, "secondary", 1) > 0 ? 1 : 0));
        v.put("accessTertiary", num(rs(roadEnabled, roadRealSpeed, "tertiary", 1) > 0 ? 1 : 0));
        v.put("accessUnclassified", num(rs(roadEnabled, roadRealSpeed, "unclassified", 1) > 0 ? 1 : 0));
        v.put("accessResidential", num(rs(roadEnabled, roadRealSpeed, "residential", 1) > 0 ? 1 : 0));
        v.put("accessService", num(rs(roadEnabled, roadRealSpeed, "service", 1) > 0 ? 1 : 0));
        v.put("accessPedestrian", num(enabledOr(roadEnabled, "pedestrian", false) ? 1 : 0));
        v.put("accessFootway", num(enabledOr(roadEnabled, "footway", false) ? 1 : 0));
        v.put("accessCycleway", num(enabledOr(roadEnabled, "cycleway", false) ? 1 : 0));
        v.put("accessBridleway", num(enabledOr(roadEnabled, "bridleway", false) ? 1 : 0));
        v.put("accessPath", num(enabledOr(roadEnabled, "path", false) ? 1 : 0));
        v.put("accessTrack", num(enabledOr(roadEnabled, "track", true) ? 1 : 0));

        // Preference flags.
        v.put("boolAvoidTolls", bool(boolAvoidTolls));
        v.put("boolAvoidMotorways", bool(boolAvoidMotorways));
        v.put("boolAvoidFerries", bool(boolAvoidFerries));
        // These are the effective scenic values, including options forced on by the winding curvy
        // levels.
        v.put("boolAvoidCities", bool(boolAvoidCitiesEff));
        v.put("boolPreferForests", bool(boolPreferForestsEff));
        v.put("boolPreferRivers", bool(boolPreferRiversEff));

        // Motorway minimum speed drops toward the paved end of the slider; a
        // track-first road priority lowers it further.
        double minspeedMotorway =
                pavedPreference > 60 ? Math.max(0, Math.round(75.0 * (1.0 - (pavedPreference - 50) / 50.0))) : 75.0;
        // At slider 60 or below the motorway minimum speed is 75; at 80 it becomes round(75 × 0.4)
        // = 30. An enabled leading track above 55 caps it at round(40 × (1 - fp)), e.g. 16 at 80
        // and 34 at 58.
        if (gdiHasTrack && pavedPreference > 55) {
            minspeedMotorway = Math.min(minspeedMotorway,
                    Math.max(0, Math.round(40.0 * (1.0 - (pavedPreference - 50) / 50.0))));
        }
        // The template uses this for motorway, motorway_link and trunk only when motorways are not
        // avoided; otherwise minspeed is 0.
        v.put("minspeedMotorway", num(minspeedMotorway));

        // spdReal gives enabled types their fixed realistic speed and disabled or missing types 0.
        // The template turns 0 into maxspeed 0 and so a costfactor of 10000.
        v.put("spdMotorway", num(spdReal(roadEnabled, roadRealSpeed, "motorway")));
        // Links derive from their road's realistic speed: motorway 110 × 0.65 = 71.5 rounds to 72,
        // and trunk 90 × 0.5 = 45.
        v.put("spdMotorwayLink", num(spd(spdReal(roadEnabled, roadRealSpeed, "motorway") * 0.65)));
        v.put("spdTrunk", num(spdReal(roadEnabled, roadRealSpeed, "trunk")));
        v.put("spdTrunkLink", num(spd(spdReal(roadEnabled, roadRealSpeed, "trunk") * 0.5)));
        v.put("spdPrimary", num(spdReal(roadEnabled, roadRealSpeed, "primary")));
        v.put("spdSecondary", num(spdReal(roadEnabled, roadRealSpeed, "secondary")));
        v.put("spdTertiary", num(spdReal(roadEnabled, roadRealSpeed, "tertiary")));
        v.put("spdUnclassified", num(spdReal(roadEnabled, roadRealSpeed, "unclassified")));
        v.put("spdBridleway", num(spdReal(roadEnabled, roadRealSpeed, "bridleway")));
        v.put("spdFootway", num(spdReal(roadEnabled, roadRealSpeed, "footway")));
        v.put("spdCycleway", num(spdReal(roadEnabled, roadRealSpeed, "cycleway")));
        v.put("spdPath", num(spdReal(roadEnabled, roadRealSpeed, "path")));
        v.put("spdPedestrian", num(spdReal(roadEnabled, roadRealSpeed, "pedestrian")));
        v.put("spdResidential", num(spdReal(roadEnabled, roadRealSpeed, "residential")));
        v.put("spdService", num(spdReal(roadEnabled, roadRealSpeed, "service")));
        v.put("spdTrack", num(spdReal(roadEnabled, roadRealSpeed, "track")));

        // Road priority as a per-meter cost: the kappa-equivalent of the capped rank
        // speed plus the rank's flat cost.
        final String[][] costMap = {
                {"costMotorway","motorway"},{"costTrunk","trunk"},{"costPrimaryRoad","primary"},
                {"costSecondaryRoad","secondary"},{"costTertiaryRoad","tertiary"},
                {"costUnclassifiedRoad","unclassified"},{"costResidentialRoad","residential"},
                {"costServiceRoad","service"},{"costTrackRoad","track"},{"costPathRoad","path"},
                {"costBridlewayRoad","bridleway"},{"costFootwayRoad","footway"},
                {"costCyclewayRoad","cycleway"},{"costPedestrianRoad","pedestrian"}
        };
        // Example: primary at rank 1 of five at slider 50 has sp = round(47.5) = 48 and cap 151,
        // so li = 48. pen(48, 90) = round(0.79 - 0.42) = 0, and the cost is the flat 750. A path
        // at rank 4, capped at 5, gets pen(5, 30) = round(6.3) = 6 plus 3000.
        for (String[] m : costMap) {
            final double sp = rs(roadEnabled, roadRealSpeed, m[1], 0);
            final double c;
            if (sp > 0) {
                // A missing roadLimit entry means no cap, hence the 999 default.
                final double li = Math.min(sp, roadLimit.getOrDefault(m[1], 999.0));
                final double fc = roadFlatCost.getOrDefault(m[1], 0.0);
                c = pen(li, roadReal(m[1])) + fc;
            } else {
                c = 0;
            }
            // Disabled or unlisted types get cost 0 here; they are kept off the route by access
            // and speed instead.
            v.put(m[0], num(c));
        }

        // Track grades: gsGrade* = realistic speed, gp* = per-meter cost.
        v.put("gsUnspecified", num(gs(gradeEnabled, gradeSpeed, "unspecified")));
        // An unspecified entry missing from the grade list makes gsUnspecified 0 above, not 999.
        for (int gi = 1; gi <= 5; gi++) {
            final String gk = "grade" + gi;
            final double s = gs(gradeEnabled, gradeSpeed, gk);
            // A grade speed above 0 means enabled. The reported speed is then the realistic one,
            // and the cost compares the position speed with it. Example: grade1 listed last of six
            // gets s = 5 and pen(5, 55) = round(7.56 - 0.69) = 7; listed first it gets s = 100 and
            // cost 0.
            v.put("gsGrade" + gi, num(s > 0 ? gradeReal(gk) : 0));
            v.put("gp" + gi, num(s > 0 ? pen(s, gradeReal(gk)) : 0));
        }

        // Smoothness: ss* = realistic speed, sp* = per-meter cost.
        final String[][] smMap = {
                {"Excellent","excellent"},{"Good","good"},{"Intermediate","intermediate"},
                {"Bad","bad"},{"VeryBad","very_bad"},{"Horrible","horrible"},{"Impassable","impassable"}
        };
        for (String[] m : smMap) {
            final double s = gs(smoothEnabled, smoothSpeed, m[1]);
            // Example with seven entries: impassable in last place has s = 5 and pen(5, 10) =
            // round(7.56 - 3.78) = 4. An entry near the top has a position speed above its
            // realistic one, so its cost is 0.
            v.put("ss" + m[0], num(s > 0 ? smoothReal(m[1]) : 0));
            v.put("sp" + m[0], num(s > 0 ? pen(s, smoothReal(m[1])) : 0));
        }

        // use_tracks follows whether track is enabled and defaults to true when track is not
        // listed.
        v.put("boolUseTrack", bool(enabledOr(roadEnabled, "track", true)));
        v.put("boolIgnoreBarrier", bool(boolIgnoreBarriers));
        v.put("boolAvoidPrivate", bool(boolAvoidPrivateRoads));
        v.put("boolAvoidGates", bool(boolAvoidGates));
        v.put("boolAvoidFords", bool(boolAvoidFords));
        v.put("boolFwdPriority", bool(boolFwdPriority));
        v.put("boolRouteOnPrivate", bool(boolRouteOnPrivate));
        v.put("boolAvoidPermit", bool(boolAvoidPermit));
        v.put("boolRouteFootBike", bool(boolRouteFootBike));

        // Surface cost gradient driven by the paved/unpaved slider: the branch the
        // slider is on gets a per-meter price up to 1500 and a speed cap (999 = none,
        // down to 10 km/h at the extreme) that feeds the kappa-equivalent penalty.
        double paveMax, offMax;
        double paveLift = 0;
        double offLift = 0;
        // Only one branch sets a lift: above 50 it applies to paved surfaces and untagged
        // non-track ways, below 50 to unpaved surfaces and untagged tracks. Slider 100 gives
        // paveLift 1500 and paveMax 10. Slider 75 gives fr 0.5, paveLift 750 and paveMax 10 + 60 ×
        // 0.25 = 25.
        if (pavedPreference > 50) {
            final double fr = (pavedPreference - 50) / 50.0;
            paveLift = Math.round(Math.min(1500.0, fr * 1500.0));
            paveMax = Math.max(10, Math.round(10 + 60 * Math.pow(1 - fr, 2.0)));
            offMax = 999;
        } else if (pavedPreference < 50) {
            final double fr = (50 - pavedPreference) / 50.0;
            offLift = Math.round(Math.min(1500.0, fr * 1500.0));
            paveMax = 999;
            // Mirror of the paved branch: slider 0 gives offLift 1500 and offMax 10, and slider 25
            // gives 750 and 25.
            offMax = Math.max(10, Math.round(10 + 60 * Math.pow(1 - fr, 2.0)));
        } else {
            // At exactly 50 neither lift nor cap applies, so the surface costs come from pen
            // alone.
            paveMax = 999;
            offMax = 999;
        }
        // This keeps at most one lift non-zero, with the paved lift taking precedence; at slider
        // 50 both stay 0.
        offLift = !(paveLift > 0) ? offLift : 0;

        // At slider 100 pavedSpeed is 9, so surfCostPaved = 1500 + pen(9, 999) = 1500 + 4 = 1504.
        // At slider 50 it is pen(64, 999) = 1. Compacted, gravel and the other unpaved entries
        // take offLift and offMax instead.
        v.put("surfCostPaved", num(paveLift + pen(Math.min(pavedSpeed, paveMax), 999)));
        v.put("surfCostCompacted", num(offLift + pen(Math.min(surfCompacted, offMax), 60)));
        v.put("surfCostCobble", num(paveLift + pen(Math.min(surfCobble, paveMax), 40)));
        v.put("surfCostFineGravel", num(offLift + pen(Math.min(surfFineGravel, offMax), 60)));
        // Gravel is priced from surfTrack, 0.85 of unpavedSpeed, against a realistic 55: at slider
        // 50 that is pen(53, 55) = 0.
        v.put("surfCostGravel", num(offLift + pen(Math.min(surfTrack, offMax), 55)));
        v.put("surfCostPebble", num(offLift + pen(Math.min(surfPebble, offMax), 40)));
        v.put("surfCostUnpaved", num(offLift + pen(Math.min(unpavedSpeed, offMax), 50)));
        v.put("surfCostGrass", num(offLift + pen(Math.min(surfGrass, offMax), 30)));
        v.put("surfCostSand", num(offLift + pen(Math.min(surfSand, offMax), 25)));
        // At slider 0 surfMud is 3, so mud costs 1500 + pen(3, 20) = 1500 + round(12.6 - 1.89) =
        // 1511.
        v.put("surfCostMud", num(offLift + pen(Math.min(surfMud, offMax), 20)));
        // Untagged non-track ways follow the paved side: 0 plus pen(64, 999) = 1 at slider 50,
        // with the paved lift and cap above 50.
        v.put("surfCostNoTag", num(pen(Math.min(surfNoTag, paveMax), 999) + paveLift));
        // Untagged tracks price only the unpaved cap: 0 when offMax is 999, and 1500 + pen(10,
        // 999) = 1504 at slider 0.
        v.put("surfCostNoTagTrack", num(offLift + pen(offMax, 999)));
        // Surfaces not listed cost a constant pen(2, 30) = round(18.9 - 1.26) = 18 at any slider
        // value.
        v.put("surfCostOther", num(pen(2, 30)));

        // Scenic costs: kappa-equivalents of the town / forest-river penalty speeds.
        v.put("townCost", num(Math.round(37.8/maxTownPenSpeed)));
        // Town speeds 5, 3 or 2 give townCost 8, 13 or 19, and forest-river speeds 8, 6 or 5 give
        // 5, 6 or 8. The template takes the largest scenic term, not their sum.
        v.put("forestRiverCost", num(Math.round(37.8/forestRiverMaxspeed)));

        // These reach the global context as pass1coefficient and pass2coefficient. num prints them
        // as short decimals such as 1.8 or 3.5.
        v.put("pass1", num(pass1Coeff));
        v.put("pass2", num(pass2Coeff));

        // Elevation caps
        v.put("elevationBuffer", num(elevBuffer));
        // Cutoffs arrive as fractions, e.g. 0.2 for a 20 percent cap, which num prints as 0.2.
        v.put("uphillCost", num(uphillCost));
        v.put("uphillCutoff", num(capUphill));
        v.put("uphillCostFactor", num(uphillCap));
        v.put("downhillCost", num(downhillCost));
        v.put("downhillCutoff", num(capDownhill));
        v.put("downhillCostFactor", num(downhillCap));
        // The turn cost is 200 or 100 only at curvy levels 1 and 2, and 0 otherwise.
        v.put("turnCost", num(turnCost));

        // Straight major roads get 1500 or 2500 per metre at winding levels, and winding minor
        // roads 800 or 400 at straight levels. All other settings give 0 for both.
        v.put("curvyStraightRoadCost", num(curvyStraightPen));
        v.put("curvyWindingRoadCost", num(curvyWindingPen));

        // fill throws IllegalStateException for any placeholder without a value, and generate
        // turns that into a null result.
        return fill(TEMPLATE, v);
    }

    // ---------- PHP semantics helpers ----------

    /** PHP empty(): null, false, 0 (numeric or numeric string), "" or "0", empty array. */
    private static boolean phpEmpty(Object o) {
        // JSONObject.NULL is checked alongside Java null because org.json uses it for an explicit
        // JSON null.
        if (o == null || o == JSONObject.NULL) return true;
        if (o instanceof Boolean) return !(Boolean) o;
        // Any numeric type counts as empty only at zero, e.g. 0, 0.0 or -0.0.
        if (o instanceof Number) return ((Number) o).doubleValue() == 0.0;
        // Only the exact string "0" counts as zero; "0.0", " 0" and "false" are non-empty.
        if (o instanceof String) { String s = (String) o; return s.isEmpty() || s.equals("0"); }
        if (o instanceof JSONArray) return ((JSONArray) o).length() == 0;
        if (o instanceof JSONObject) return ((JSONObject) o).length() == 0;
        // Any other value type reads as set.
        return false;
    }

    /**
     * A missing key reads as false, since opt returns null for it.
     */
    private static boolean flag(JSONObject s, String k) {
        return !phpEmpty(s.opt(k));
    }

    private static boolean flag(JSONObject s, String k, boolean def) {
        Object v = s.opt(k);
        // Unlike the two-argument form, a missing or null key returns def rather than false; an
        // explicit false, 0 or "" still reads as false.
        if (v == null || v == JSONObject.NULL) return def;
        return !phpEmpty(v);
    }

    /** PHP-style (int) cast of a setting value; missing/null -> def. */
    private static int intval(JSONObject s, String k, int def) {
        Object v = s.opt(k);
        if (v == null || v == JSONObject.NULL) return def;
        // Numbers truncate toward zero, so 4.9 gives 4 and -2.5 gives -2. Values beyond the int
        // range saturate at its limits.
        if (v instanceof Number) return (int) ((Number) v).doubleValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof String) {
            java.util.regex.Matcher m = LEADING_NUMBER.matcher((String) v);
            // Only a leading number is read: "12abc" gives 12, " 3.7" gives 3 and "1e3" gives
            // 1000. Text without a leading number gives 0.
            if (m.find()) return (int) Double.parseDouble(m.group().trim());
            return 0;
        }
        // Arrays and objects give 1 when non-empty and 0 when empty.
        return phpEmpty(v) ? 0 : 1;
    }

    /**
     * The pattern is anchored at the start and takes optional spaces and sign, digits with an
     * optional fraction or a bare fraction, and an optional exponent.
     */
    private static final java.util.regex.Pattern LEADING_NUMBER = java.util.regex.Pattern
            .compile("^\\s*[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    /** Named list setting; missing/null -> []. */
    private static JSONArray list(JSONObject s, String k) {
        // optJSONArray returns null both for a missing key and for a value that is not an array,
        // so a string or object in that slot also reads as an empty list.
        JSONArray a = s.optJSONArray(k);
        return a != null ? a : new JSONArray();
    }

    /** Entry name across shapes: bare string or an object carrying the name key. */
    private static String entryName(Object e, String nameKey) {
        if (e instanceof String) return (String) e;
        if (e instanceof JSONObject) {
            Object nm = ((JSONObject) e).opt(nameKey);
            // A non-string name becomes text, e.g. 5 becomes "5".
            if (nm != null && nm != JSONObject.NULL) return String.valueOf(nm);
        }
        // Entries that are neither strings nor objects carrying the key, such as numbers, get the
        // empty name, and all of them share one map slot.
        return "";
    }

    /** Entry enabled: non-object entries are always enabled; objects carry enabled (default true). */
    private static boolean entryEnabled(Object e) {
        // This uses the defaulting flag, so an object without enabled is on, and an enabled of
        // false, 0 or "0" turns it off.
        if (e instanceof JSONObject) return flag((JSONObject) e, "enabled", true);
        return true;
    }

    private static boolean enabledOr(Map<String, Boolean> e, String k, boolean dflt) {
        Boolean b = e.get(k);
        // dflt applies only when the id was never listed; a listed but disabled id returns false.
        return b != null ? b : dflt;
    }

    /**
     * There are three outcomes: a listed disabled id gives 0, a listed enabled id gives its stored
     * speed rounded (47.5 becomes 48), and an id never listed gives dflt. Callers pass 1 to keep
     * unlisted roads open and 0 to give them no speed or cost.
     */
    private static double rs(Map<String, Boolean> e, Map<String, Double> sp, String k, double dflt) {
        Boolean en = e.get(k);
        if (en != null && !en) return 0;
        Double v = sp.get(k);
        return v != null ? Math.round(v) : dflt;
    }

    /** effective road speed mapped onto the REALISTIC riding speed (drives the reported ETA); a disabled road = 0. */
    private static double spdReal(Map<String, Boolean> e, Map<String, Double> ff, String road) { return rs(e, ff, road, 0) > 0 ? roadReal(road) : 0; }

    /**
     * This is rs with the default fixed at 0, so an unlisted grade or smoothness value is treated
     * as disabled.
     */
    private static double gs(Map<String, Boolean> e, Map<String, Double> sp, String k) {
        Boolean en = e.get(k);
        if (en != null && !en) return 0;
        Double v = sp.get(k);
        return v != null ? Math.round(v) : 0;
    }

    /**
     * The value is rounded to a whole km/h and floored at 0.
     */
    private static double spd(double v) {
        return Math.max(0, Math.round(v));
    }

    /**
     * The value is rounded to one decimal, e.g. 3.533 to 3.5 and 2.854 to 2.9.
     */
    private static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }

    /**
     * The output is lower-case true or false, the form the template's assign lines hold.
     */
    private static String bool(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Formats a number for the profile: whole numbers below 1e15 print as an
     * integer, others are rounded to 14 significant digits without trailing zeros.
     */
    static String num(double v) {
        // Whole values such as 3.0 print as "3". The 1e15 bound keeps the long conversion exact.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        // new BigDecimal(double) holds the exact binary value, e.g. 0.2000000000000000111 for 0.2.
        // Rounding to 14 significant digits and stripping zeros prints it as 0.2.
        java.math.BigDecimal bd = new java.math.BigDecimal(v)
                .round(new java.math.MathContext(14, java.math.RoundingMode.HALF_EVEN));
        // toPlainString keeps exponent notation such as 1E+15 out of the output.
        return bd.stripTrailingZeros().toPlainString();
    }

    /** Substitute every {@code {$name}} from the map; an unmapped key is a generator bug. */
    private static String fill(String tpl, Map<String, String> vars) {
        java.util.regex.Matcher m = PLACEHOLDER.matcher(tpl);
        // The extra 1024 characters leave room for values longer than their placeholders.
        StringBuilder sb = new StringBuilder(tpl.length() + 1024);
        int last = 0;
        // Each match appends the literal text since the last match and then the value. The
        // template is scanned once, and inserted values are not searched for placeholders.
        while (m.find()) {
            String key = m.group(1);
            String val = vars.get(key);
            if (val == null) throw new IllegalStateException("no value for {$" + key + "}");
            sb.append(tpl, last, m.start()).append(val);
            last = m.end();
        }
        // The tail after the last placeholder is appended here; with no placeholders the template
        // comes back unchanged.
        sb.append(tpl, last, tpl.length());
        return sb.toString();
    }

    /**
     * Names may hold only letters, digits and underscores; a brace pattern with other characters
     * stays as literal text.
     */
    private static final java.util.regex.Pattern PLACEHOLDER =
            java.util.regex.Pattern.compile("\\{\\$([A-Za-z0-9_]+)\\}");

    /**
     * Both generate and getProfilesDirectory go through here, so the write location and the
     * exposed location match.
     */
    private static File getProfilesDir(Context context) {
        // App-specific external files dir.
        return new File(context.getExternalFilesDir(null), "profiles");
    }

    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The input is encoded as UTF-8 before hashing, so the name does not depend on the
            // platform charset.
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each digest byte prints as two lower-case hex digits, with a negative byte formatted
            // as unsigned, so the 16 bytes give 32 characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the fallback is the decimal String.hashCode of the
            // input.
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * Get the profiles directory path.
     */
    public static File getProfilesDirectory(Context context) {
        // This gives public access to the folder where generate writes its .brf files, named by
        // profile name plus .brf.
        return getProfilesDir(context);
    }
}

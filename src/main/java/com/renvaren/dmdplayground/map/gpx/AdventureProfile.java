/*
 * Turns a JSON string of adventure route options into a BRouter routing profile and caches it as a
 * .brf file named from an MD5 of that string. getOrCreateAdventureProfile derives the file name
 * and returns it at once if the file exists. Otherwise it calls buildProfileText, writes the
 * result, and on any failure deletes a partly written file and returns null. buildProfileText
 * reads the options through lenient JSON helpers in which false, zero, "0" and empty values all
 * read as off, ranks the user's road, track-grade and smoothness orders into speeds, per-metre
 * penalties and speed caps, and collects each result as text in a map. fillTemplate then swaps
 * each {$name} in profileTemplate for its map entry, and the only shared state is static final
 * constants: the template, SCALE and two regex patterns.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Generates BRouter profiles dynamically from the app's adventure route options.
 *
 * One profile file per distinct set of options. The profile text is produced by
 * a single template (profileTemplate) whose {$name} placeholders are filled in
 * from the computed values.
 */
public abstract class AdventureProfile {

    // The BRouter profile template. {$name} placeholders are filled by
    // fillTemplate() from the values map.
    public final static String profileTemplate = String.join("\n",
"#",
"# Adventure Mode \u2014 dynamically generated BRouter profile",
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
"# Terrain controls (MUST be in way context \u2014 BRouter reads these from expctxWay)",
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
"# Access control \u2014 adventure mode allows user-selected road types",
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
"# Foot & bike infrastructure \u2014 routable with the override on regardless of",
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
"# Surface speeds \u2014 REALISTIC riding speeds only (drive the reported ETA).",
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
"# Track grade speeds \u2014 realistic per grade (ETA); the user's grade priority",
"# order lives in track_grade_cost (costfactor). Disabled grades stay 0 (blocked).",
"# Non-track roads (highway != track): tracktype irrelevant \u2192 999 (pass through).",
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
"# Smoothness speeds \u2014 realistic per tag (ETA); the user's priority order lives",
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
"# Road type speeds \u2014 realistic per type (drive the ETA); the user's priority",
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
"# cost and the reported total-time, so NO preference may be encoded here \u2014",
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
"# Surface cost penalty \u2014 THE mechanism for the paved/unpaved slider.",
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
"# Road priority cost \u2014 per-meter penalty based on road type priority order.",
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
"# Curvy preference cost \u2014 penalizes straight major roads (at curvy levels)",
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
"# Track grade cost \u2014 the user's grade priority order as per-meter penalties",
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
"# Smoothness cost \u2014 the user's smoothness priority order as per-meter penalties",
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
"# Scenic cost \u2014 avoid-cities / prefer-forests / prefer-rivers as per-meter",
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
"# that are not tagged for 4WD (roads are untouched \u2014 this only ranks tracks)",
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
"assign classifiermask add multiply route=ferry 128 add          isbadoneway",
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
"# A gate whose own tags let a motorcycle through (the deciding tag, motorcycle >",
"# motor_vehicle > vehicle > motorcar > access, motorcar=no skipped, = yes /",
"# permissive / designated) is open to us: it does not count (DMD Ops #1033).",
"assign gate_node_open =",
"       switch motorcycle=",
"              switch or motor_vehicle= motor_vehicle=unknown",
"                     switch or vehicle= vehicle=unknown",
"                            switch or motorcar= motorcar=no",
"                                   access=yes|permissive|designated",
"                                   motorcar=yes|permissive|designated",
"                            vehicle=yes|permissive|designated",
"                     motor_vehicle=yes|permissive|designated",
"              motorcycle=yes|permissive|designated",
"assign is_gate_node = and barrier=gate|bollard|lift_gate|cycle_barrier|swing_gate|kissing_gate|block|chain|bump_gate|hampshire_gate|sliding_gate|motorcycle_barrier|yes not gate_node_open",
"",
"# What one costs: as much as riding gate_detour_m metres of the way it sits",
"# on (that way's per-metre penalty + the time part, vmax / its speed), at",
"# least 60000 and below 1000000 (= forbidden). The flat 60000 alone was",
"# ~13 km of riding on Easy but ~100 m on Hard and Advanced Adventure, whose",
"# per-metre costs run into the hundreds, so those two never avoided a gate",
"# (2026-09-25). These gate lines are the same in every profile with the option.",
"assign gate_detour_m = 2000",
"# A gate on a private / no-access way, or tagged private / no itself, is the",
"# kind most likely to be locked: it counts gate_private_factor times (Sam,",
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
     * Resolve (creating if needed) the adventure profile for these route options.
     * Returns the profile name (file base name, no .brf), or null on failure.
     */
    public static String getOrCreateAdventureProfile(Context context, String hash) {
        // Every failure inside, from JSON parsing to file I/O, lands in the catch at the end, so
        // callers see null rather than an exception.
        try {
            // The options text is hashed together with the constant prefix "v14", so changing that
            // prefix gives every option set a new name and leaves files already on disk unused.
            // Only the first 12 of the 32 hex digits are kept.
            String engineHash = md5Hex("v14" + hash).substring(0, 12);
            // The name depends on the exact options text, so two JSON strings with the same
            // options but a different key order or spacing produce two separate profile files.
            String profileName = "adventure-" + engineHash;

            // Resolved on every call; the directory itself is created only when a new profile has
            // to be written.
            File profileDir = getProfilesDir(context);
            // The returned name omits the .brf extension; only the file on disk carries it.
            File profileFile = new File(profileDir, profileName + ".brf");

            // Existence alone counts as a cache hit; the file's content is not read or checked,
            // which is why a failed write below must not leave a file behind.
            if (profileFile.exists()) {
                return profileName;
            }

            // The parameter called hash is parsed here as the options JSON; malformed text throws
            // JSONException and ends in the outer catch. The 12-digit engineHash, not the options
            // text, is what the template's {$hash} header line receives.
            String profileText = buildProfileText(new JSONObject(hash), engineHash);

            if (!profileDir.exists()) {
                // The boolean result of mkdirs is not checked; if the directory still cannot be
                // created, the FileWriter below throws and the method returns null.
                profileDir.mkdirs();
            }

            // Opening the writer creates or truncates the file, so from here on a file exists even
            // before any text is written.
            Writer writer = new FileWriter(profileFile);
            try {
                writer.write(profileText);
                // Closing inside the try means an error raised while flushing on close also takes
                // the cleanup path.
                writer.close();
            } catch (Exception e) {
                // This second close only releases the writer; its own errors are dropped so that
                // the original exception is the one rethrown.
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
                // Deleting the partial file keeps the exists() check above from ever treating
                // truncated text as a finished profile. If buildProfileText returned null because
                // a placeholder had no value, writing that null throws a NullPointerException, so
                // that case is cleaned up the same way.
                profileFile.delete();
                // Rethrown so the outer catch logs it and turns it into a null result.
                throw e;
            }

            // Logged only for a newly written file; cache hits return earlier without logging.
            Log.v("AdventureProfile", "Generated adventure profile: " + profileName);
            return profileName;
        } catch (Exception e) {
            Log.e("AdventureProfile", "Failed to generate adventure profile: " + e.getMessage(), e);
            // Null is the single failure signal of this method.
            return null;
        }
    }

    public static File getProfilesDir(Context context) {
        // Profiles live in a "profiles" folder under the app's external files directory; nothing
        // here creates the folder, getOrCreateAdventureProfile makes it on first write.
        return new File(context.getExternalFilesDir(null), "profiles");
    }

    public static File getProfileStorageDir(Context context) {
        // Same directory as getProfilesDir, so files written through either name are found through
        // the other.
        return getProfilesDir(context);
    }

    // ---- profile construction -------------------------------------------------

    public static String buildProfileText(JSONObject optionsJson, String hash) throws JSONException {
        // Apply the default preferences; the JSON is reparsed only when the text changed.
        String originalJson = optionsJson.toString();
        // withDefaultPreferences takes and returns JSON text, so the options are serialized first
        // and the defaults are merged as text.
        String rawJson = RoutePreferenceDefaults.withDefaultPreferences(originalJson);
        // This compares references, not contents: any new String instance, even one with equal
        // text, leads to a reparse, and only the very same instance skips it.
        if (rawJson != originalJson) {
            optionsJson = new JSONObject(rawJson);
        }

        // The paved preference runs 0 to 100 in the formulas below, with 50 as the neutral point;
        // nothing here clamps it. getIntOrDefault truncates fractions, so 62.9 reads as 62.
        int pavedPreference = getIntOrDefault(optionsJson, "pavedPreference", 50);

        // A grade limit only applies when its flag is set; the grade value itself is read either
        // way and defaults to 20 percent.
        boolean maxUphillEnabled = isFlagSet(optionsJson, "maxUphillEnabled");
        int maxUphillGrade = getIntOrDefault(optionsJson, "maxUphillGrade", 20);

        boolean maxDownhillEnabled = isFlagSet(optionsJson, "maxDownhillEnabled");
        int maxDownhillGrade = getIntOrDefault(optionsJson, "maxDownhillGrade", 20);

        boolean preferFlat = isFlagSet(optionsJson, "preferFlat");

        boolean curvyEnabled = isFlagSet(optionsJson, "curvyEnabled");
        // Level 3 is the neutral level: the curvy branch further down changes nothing for it.
        int curvyLevel = getIntOrDefault(optionsJson, "curvyLevel", 3);

        // Entries may be objects with a "road" name and an optional "enabled" flag, or plain
        // strings, which count as enabled.
        JSONArray roadPriorityArray = getArrayOrEmpty(optionsJson, "roadPriority");
        // roadEnabled records every listed road; roadSpeed, roadTypePenalty and
        // roadTypeMaxSpeedLimit hold the rank speed, rank penalty and speed cap. Roads never
        // listed have no entry and fall back to the defaults of the lookups further down.
        Map<String, Boolean> roadEnabled = new HashMap<>();
        Map<String, Double> roadSpeed = new HashMap<>();
        Map<String, Double> roadTypeMaxSpeedLimit = new HashMap<>();
        Map<String, Double> roadTypePenalty = new HashMap<>();

        // Disabled road types stay disabled (speed 0, no penalty ⇒ blocked).
        // Enabled ones are ranked among themselves, highest priority fastest.
        int enabledEntryCount = 0;
        // Enabled entries are counted first because the speed, penalty and cap steps all divide by
        // the enabled count minus one.
        for (int s = 0; s < roadPriorityArray.length(); s++) {
            if (isEnabled(roadPriorityArray.opt(s))) enabledEntryCount++;
        }
        // preferredRank counts enabled entries only, so disabled entries between them leave no
        // gaps in the ranking.
        int preferredRank = 0;
        for (int s = 0; s < roadPriorityArray.length(); s++) {
            Object entry = roadPriorityArray.opt(s);
            // A road listed twice keeps the values of its last entry, while each listing still
            // uses up a rank.
            String road = readStringField(entry, "road");
            boolean enabled = isEnabled(entry);
            roadEnabled.put(road, enabled);
            if (enabled) {
                // Rank speed falls linearly from 60 to 10 over the enabled roads. With 6 enabled
                // roads the step is 50 / 5 = 10, giving 60, 50, 40, 30, 20, 10; a single enabled
                // road gets 60, since the divisor is kept at least 1.
                double speed = Math.max(10, 60.0 - (50.0 / Math.max(1, enabledEntryCount - 1)) * preferredRank);
                roadSpeed.put(road, speed);
                // pavedFactor is 1 at preference 50 and drops to 0 at 0 or 100; at 75 it is 1 -
                // 25/50 = 0.5.
                double pavedFactor = 1.0 - Math.abs(pavedPreference - 50) / 50.0;
                // The rank penalty climbs linearly to a total of 800 + 2200 * pavedFactor at the
                // lowest rank. At preference 50 with 6 enabled roads that total is 3000, so the
                // step is 600 and rank 2 pays 1200; at 75 the total is 1900, the step 380 and rank
                // 2 pays 760.
                double penalty = Math.round((double) Math.round(800 + 2200 * pavedFactor) / Math.max(1, enabledEntryCount - 1) * preferredRank);
                roadTypePenalty.put(road, penalty);
                // At curvy levels 4 and above only the two lowest-ranked enabled roads are capped.
                // With 6 enabled roads, ranks 0 to 3 get 999, rank 4 gets 50 and rank 5 gets
                // max(5, 50 - 45) = 5; a single enabled road gets 50.
                if (curvyEnabled && curvyLevel >= 4) {
                    double maxSpeedLimit = preferredRank < enabledEntryCount - 2 ? 999
                            : Math.max(5, Math.round(50 - (preferredRank - Math.max(0, enabledEntryCount - 2)) * 45));
                    roadTypeMaxSpeedLimit.put(road, maxSpeedLimit);
                } else {
                    // The cap floor rises from 5 at preference 50 to 20 at 0 or 100, as round(5 +
                    // 15 * (1 - pavedFactor)).
                    double floor = Math.round(5 + 15 * (1.0 - pavedFactor));
                    // Here the top rank is uncapped and the others fall linearly from 200 toward
                    // the floor. At preference 50 with 6 enabled roads the step is (200 - 5) / 5 =
                    // 39, giving caps 161, 122, 83, 44 and 5 for ranks 1 to 5.
                    double maxSpeedLimit = preferredRank == 0 ? 999
                            : Math.max(floor, Math.round(200 - (200 - floor) / Math.max(1, enabledEntryCount - 1) * preferredRank));
                    roadTypeMaxSpeedLimit.put(road, maxSpeedLimit);
                }
                preferredRank++;
            } else {
                // Disabled roads get speed 0 and no cap entry; the zero speed is what later sets
                // both their access flag and their road cost to 0.
                roadSpeed.put(road, 0.0);
                roadTypePenalty.put(road, 0.0);
            }
        }

        // When a major road type leads the order, the roads ranked above the first
        // minor road get small steps of 5, and the rest are shifted down to follow.
        List<String> majorRoads = Arrays.asList("motorway", "trunk", "primary");
        // Roads in neither list, such as secondary or path, are never the boundary, but they are
        // still re-stepped by the shift below according to their position.
        List<String> minorRoads = Arrays.asList("tertiary", "unclassified", "residential", "service", "track");
        // orderedRoads repeats the enabled names in rank order, so an index here equals
        // preferredRank from the loop above.
        List<String> orderedRoads = new ArrayList<>();
        for (int s = 0; s < roadPriorityArray.length(); s++) {
            Object entry = roadPriorityArray.opt(s);
            if (isEnabled(entry)) orderedRoads.add(readStringField(entry, "road"));
        }
        int windingRoadBoundary = -1;
        // The boundary search only runs when the top enabled road is motorway, trunk or primary;
        // otherwise windingRoadBoundary stays -1 and the rank penalties are left as they are.
        if (!orderedRoads.isEmpty() && majorRoads.contains(orderedRoads.get(0))) {
            for (int s = 0; s < orderedRoads.size(); s++) {
                if (minorRoads.contains(orderedRoads.get(s))) {
                    // Index of the first minor road; since index 0 is a major road, a found
                    // boundary is always at least 1, so the test below is true exactly when one
                    // was found.
                    windingRoadBoundary = s;
                    break;
                }
            }
        }
        if (windingRoadBoundary > 0) {
            // The boundary road's own rank penalty is subtracted from every road at or after it,
            // so the existing rank steps there are kept but start from 5 * boundary.
            double windingRoadTypePenalty = roadTypePenalty.getOrDefault(orderedRoads.get(windingRoadBoundary), 0.0);
            for (int i = 0; i < orderedRoads.size(); i++) {
                String road = orderedRoads.get(i);
                // Example at preference 50 with 6 enabled roads (step 600) ordered motorway,
                // primary, secondary, tertiary, then two more: the boundary is 3; motorway,
                // primary and secondary get 0, 5 and 10; tertiary gets 15 + (1800 - 1800) = 15;
                // the last two get 615 and 1215.
                double penalty = i < windingRoadBoundary
                        ? 5 * i
                        : 5 * windingRoadBoundary + (roadTypePenalty.getOrDefault(road, 0.0) - windingRoadTypePenalty);
                roadTypePenalty.put(road, penalty);
            }
        }

        // Track grade entries name a "grade" and may be objects or plain strings, like the road
        // list.
        JSONArray trackGradeArray = getArrayOrEmpty(optionsJson, "trackGrades");
        Map<String, Boolean> trackTypeEnabled = new HashMap<>();
        Map<String, Double> trackTypeMaxSpeed = new HashMap<>();

        int trackGradeSize = trackGradeArray.length();
        // Unlike the road ranking, the grade speed uses the raw list position s, so disabled
        // entries and the unspecified entry still take up a step.
        for (int s = 0; s < trackGradeSize; s++) {
            Object entry = trackGradeArray.opt(s);
            String trackType = readStringField(entry, "grade");
            boolean enabled = isEnabled(entry);
            trackTypeEnabled.put(trackType, enabled);
            if (!enabled) {
                trackTypeMaxSpeed.put(trackType, 0.0);
            } else if (trackType.equals("unspecified")) {
                // The unspecified grade is not ranked; it passes through.
                trackTypeMaxSpeed.put(trackType, 999.0);
            } else {
                // Ranked grade speed falls from 100 to 5 over the list length. With 6 entries the
                // step is 95 / 5 = 19, so positions 0 to 5 give 100, 81, 62, 43, 24 and 5.
                trackTypeMaxSpeed.put(trackType, Math.max(5, 100 - s * (95.0 / Math.max(1, trackGradeSize - 1))));
            }
        }

        // Smoothness entries name a "smoothness" value and take the same object-or-string form.
        JSONArray smoothnessArray = getArrayOrEmpty(optionsJson, "smoothness");
        Map<String, Boolean> surfaceSmoothnessEnabled = new HashMap<>();
        Map<String, Double> surfaceSmoothnessMaxSpeed = new HashMap<>();

        int smoothnessSize = smoothnessArray.length();
        for (int s = 0; s < smoothnessSize; s++) {
            Object entry = smoothnessArray.opt(s);
            String smoothnessType = readStringField(entry, "smoothness");
            boolean enabled = isEnabled(entry);
            surfaceSmoothnessEnabled.put(smoothnessType, enabled);
            // Enabled entries get a ranked speed from 999 down to 5 by list position. With 7
            // entries the step is 994 / 6 ≈ 165.7, so position 0 gets 999 and position 6 gets 5;
            // disabled entries get 0.
            surfaceSmoothnessMaxSpeed.put(smoothnessType, enabled
                    ? Math.max(5, 999 - s * (994.0 / Math.max(1, smoothnessSize - 1)))
                    : 0.0);
        }

        // Paved/unpaved weights from the paved preference.
        double unpavedPrefW = Math.max(0.05, 1.0 - 0.95 * (pavedPreference / 100.0));
        double pavedPrefW = Math.max(0.05, pavedPreference / 100.0);

        // Options read with isFlagSet are off when absent, while the three read with
        // getFlagOrDefault(…, true) are on unless explicitly set to a false, zero or empty value.
        boolean avoidTollRoads = isFlagSet(optionsJson, "avoidTolls");
        boolean avoidFerries = isFlagSet(optionsJson, "avoidFerries");
        boolean avoidCities = isFlagSet(optionsJson, "avoidCities");
        boolean preferForests = isFlagSet(optionsJson, "preferForests");
        boolean preferRivers = isFlagSet(optionsJson, "preferRivers");
        boolean ignoreBarriers = getFlagOrDefault(optionsJson, "ignoreBarriers", true);
        boolean avoidPrivateRoads = isFlagSet(optionsJson, "avoidPrivateRoads");
        boolean avoidGates = getFlagOrDefault(optionsJson, "avoidGates", true);
        boolean avoidFords = getFlagOrDefault(optionsJson, "avoidFords", true);
        boolean fwdPriority = isFlagSet(optionsJson, "fwdPriority");
        boolean routeOnPrivate = isFlagSet(optionsJson, "routeOnPrivate");
        boolean avoidPermit = isFlagSet(optionsJson, "avoidPermit");
        boolean routeFootBike = isFlagSet(optionsJson, "routeFootBike");

        // Each climb direction is set as a trio. The cutoff is a fraction of grade, so a limit of
        // 20 becomes 0.2, and it is 1.5 without a limit. The cost factor is 50000 with a limit and
        // 2 without. The cost is 300 with a limit, 150 for preferFlat alone, otherwise 0.
        double uphillCutoff = maxUphillEnabled ? (maxUphillGrade / 100.0) : 1.5;
        double downhillCutoff = maxDownhillEnabled ? (maxDownhillGrade / 100.0) : 1.5;

        double uphillCostFactor = maxUphillEnabled ? 50000 : 2;
        double downhillCostFactor = maxDownhillEnabled ? 50000 : 2;

        int uphillCost = maxUphillEnabled ? 300 : (preferFlat ? 150 : 0);
        int downhillCost = maxDownhillEnabled ? 300 : (preferFlat ? 150 : 0);
        // The elevation penalty buffer of 5 is used only when neither grade limit is on; with
        // either limit it is 0.
        int elevationPenaltyBuffer = (!maxUphillEnabled && !maxDownhillEnabled) ? 5 : 0;
        // Default heuristic coefficients. The curvy levels and a strong paved preference can only
        // raise them from here; levels 1 and 2 set the same values again.
        double pass1 = 1.8, pass2 = 1.5;
        // townSpeed is a scenic speed, not a riding speed: it only feeds townCost and
        // forestRiverSpeed, each turned into a per-metre cost through SCALE.
        double townSpeed = 5.0;

        double curvyStraightRoadCost = 0, curvyWindingRoadCost = 0, turnCost = 0;
        // The effective scenic flags start from the user's choices, and the curvy level only ever
        // switches them on, never off.
        boolean effectiveAvoidCities = avoidCities,
                effectivePreferForests = preferForests,
                effectivePreferRivers = preferRivers;

        if (curvyEnabled) {
            // Levels 1 and 2 add turn costs and charge the roads the template groups as winding
            // (tertiary, unclassified, tracks, paths, bridleways), level 1 twice as much as level
            // 2.
            if (curvyLevel == 1) {
                pass1 = 1.8;
                pass2 = 1.5;
                turnCost = 200;
                curvyWindingRoadCost = 800;
            } else if (curvyLevel == 2) {
                pass1 = 1.8;
                pass2 = 1.5;
                turnCost = 100;
                curvyWindingRoadCost = 400;
            } else if (curvyLevel == 4) {
                pass1 = 3.5;
                pass2 = 3;
                townSpeed = 3.0;
                curvyStraightRoadCost = 1500;
                effectivePreferForests = true;
                effectiveAvoidCities = true;
            } else if (curvyLevel != 3) {
                pass1 = 5;
                pass2 = 4;
                townSpeed = 2.0;
                curvyStraightRoadCost = 2500;
                effectiveAvoidCities = true;
                effectivePreferForests = true;
                effectivePreferRivers = true;
            }
        }

        // Whether the top-ranked road type is an enabled track.
        Object firstRoadEntry = roadPriorityArray.length() > 0 ? roadPriorityArray.opt(0) : null;
        boolean trackRoadPriorityFirst = firstRoadEntry != null
                && readStringField(firstRoadEntry, "road").equals("track")
                && isEnabled(firstRoadEntry);

        // A strong paved preference raises the pass1/pass2 heuristic coefficients;
        // they are only ever increased (max with the curvy-level values).
        if (pavedPreference > 55) {
            // f runs from 0.1 at 55 to 1 at 100. At preference 75, f = 0.5 and f^1.2 ≈ 0.435, so
            // p1 ≈ 1.8 + 3.2 * 0.435 ≈ 3.19 and p2 ≈ 1.5 + 2.5 * 0.435 ≈ 2.59, rounded to 3.2 and
            // 2.6.
            double f = (pavedPreference - 50) / 50.0;
            double p1 = 1.8 + 3.2 * Math.pow(f, 1.2);
            double p2 = 1.5 + 2.5 * Math.pow(f, 1.2);
            if (trackRoadPriorityFirst) {
                // Track-first raises the floor: at preference 75, p1 becomes max(3.19, 3.75) =
                // 3.75, which roundToTenth makes 3.8, and p2 becomes max(2.59, 3.0) = 3.0.
                p1 = Math.max(p1, 2.5 + 2.5 * f);
                p2 = Math.max(p2, 2.0 + 2.0 * f);
            }
            // The max with the values set by the curvy level lets the stronger of the two settings
            // win for each coefficient.
            pass1 = Math.max(pass1, roundToTenth(p1));
            pass2 = Math.max(pass2, roundToTenth(p2));
        }

        // Curvy levels 4 and up switch the scenic options on.
        preferForests = effectivePreferForests || preferForests;
        avoidCities = effectiveAvoidCities || avoidCities;
        preferRivers = effectivePreferRivers || preferRivers;

        // Forest/river scenic speed, used only for the scenic cost.
        double forestRiverSpeed = Math.min(999, townSpeed + 3);

        // Surface speeds: a blend driven by the paved preference.
        double pavedRoadSpeed = Math.max(3, roundNonNegative(120 * unpavedPrefW + (1 - unpavedPrefW) * 3));
        double unpavedRoadSpeed = Math.max(3, roundNonNegative(120 * pavedPrefW + (1 - pavedPrefW) * 3));
        // Untagged surfaces: mostly the paved speed with a share of the unpaved one.
        double noSurfaceRoadSpeed = Math.max(5, roundNonNegative(pavedRoadSpeed * 0.85 + unpavedRoadSpeed * 0.15));
        // The remaining surface speeds are fixed fractions of the unpaved speed, except
        // cobblestone, which scales the paved one. At preference 50 gravel is round(62 * 0.85) =
        // 53 and cobblestone is round(64 * 0.7) = 45.
        double gravelRoadSpeed = Math.max(3, roundNonNegative(unpavedRoadSpeed * 0.85));
        double fineGravelRoadSpeed = Math.max(3, roundNonNegative(unpavedRoadSpeed * 0.90));
        double compactedRoadSpeed = Math.max(3, roundNonNegative(unpavedRoadSpeed * 0.95));
        double cobblestoneRoadSpeed = Math.max(3, roundNonNegative(pavedRoadSpeed * 0.70));
        double grassRoadSpeed = Math.max(3, roundNonNegative(unpavedRoadSpeed * 0.40));
        double sandRoadSpeed = Math.max(3, roundNonNegative(unpavedRoadSpeed * 0.20));
        double mudRoadSpeed = Math.max(3, roundNonNegative(unpavedRoadSpeed * 0.15));
        double pebblestoneRoadSpeed = Math.max(3, roundNonNegative(unpavedRoadSpeed * 0.60));

        // motorway and track count as allowed when absent from the priority list; the motorway
        // access flag and the avoid-motorway flag both follow from this value.
        int accessMotorway = getBooleanOrDefault(roadEnabled, "motorway", true) ? 1 : 0;

        int trackAllowed = getBooleanOrDefault(roadEnabled, "track", true) ? 1 : 0;

        // ---- fill the template ------------------------------------------------
        Map<String, String> v = new HashMap<>();
        // The keys of v are the placeholder names in profileTemplate; every placeholder needs an
        // entry, or fillTemplate returns null.
        v.put("hash", hash);

        v.put("accessMotorway", formatNumber(accessMotorway));
        v.put("accessTrunk", formatNumber(getBooleanOrDefault(roadEnabled, "trunk", true) ? 1 : 0));
        // For primary through service, the default speed 1 makes an unlisted road allowed, while
        // an explicitly disabled one reads 0; an enabled one has a rank speed of at least 10.
        v.put("accessPrimary", formatNumber(getEnabledSpeedOrDefault(roadEnabled, roadSpeed, "primary", 1) > 0 ? 1 : 0));
        v.put("accessSecondary", formatNumber(getEnabledSpeedOrDefault(roadEnabled, roadSpeed, "secondary", 1) > 0 ? 1 : 0));
        v.put("accessTertiary", formatNumber(getEnabledSpeedOrDefault(roadEnabled, roadSpeed, "tertiary", 1) > 0 ? 1 : 0));
        v.put("accessUnclassified", formatNumber(getEnabledSpeedOrDefault(roadEnabled, roadSpeed, "unclassified", 1) > 0 ? 1 : 0));
        v.put("accessResidential", formatNumber(getEnabledSpeedOrDefault(roadEnabled, roadSpeed, "residential", 1) > 0 ? 1 : 0));
        v.put("accessService", formatNumber(getEnabledSpeedOrDefault(roadEnabled, roadSpeed, "service", 1) > 0 ? 1 : 0));
        // Foot and bike road types count as not allowed when unlisted; only an enabled entry opens
        // them.
        v.put("accessPedestrian", formatNumber(getBooleanOrDefault(roadEnabled, "pedestrian", false) ? 1 : 0));
        v.put("accessFootway", formatNumber(getBooleanOrDefault(roadEnabled, "footway", false) ? 1 : 0));
        v.put("accessCycleway", formatNumber(getBooleanOrDefault(roadEnabled, "cycleway", false) ? 1 : 0));
        v.put("accessBridleway", formatNumber(getBooleanOrDefault(roadEnabled, "bridleway", false) ? 1 : 0));
        v.put("accessPath", formatNumber(getBooleanOrDefault(roadEnabled, "path", false) ? 1 : 0));
        v.put("accessTrack", formatNumber(trackAllowed));

        // use_tracks follows the same track setting as accessTrack.
        v.put("boolUseTrack", booleanToString(getBooleanOrDefault(roadEnabled, "track", true)));
        v.put("boolIgnoreBarrier", booleanToString(ignoreBarriers));
        v.put("boolAvoidPrivate", booleanToString(avoidPrivateRoads));
        v.put("boolAvoidGates", booleanToString(avoidGates));
        v.put("boolAvoidFords", booleanToString(avoidFords));
        v.put("boolFwdPriority", booleanToString(fwdPriority));
        v.put("boolRouteOnPrivate", booleanToString(routeOnPrivate));
        v.put("boolAvoidPermit", booleanToString(avoidPermit));
        v.put("boolRouteFootBike", booleanToString(routeFootBike));

        // Motorway minimum speed: 75, lowered as the paved preference rises past 60.
        double minspeedMotorway = 75;
        // Above 60 the minimum falls linearly: at preference 80 it is round(75 * (1 - 0.6)) = 30,
        // and at 100 it is 0. From 55 to 60 it stays 75.
        if (pavedPreference > 60) {
            minspeedMotorway = Math.max(0, Math.round(75 * (1.0 - (pavedPreference - 50) / 50.0)));
        }
        // With track first and a preference above 55, the lower of the two formulas wins; at 80
        // that is min(30, round(40 * 0.4)) = 16.
        if (trackRoadPriorityFirst && pavedPreference > 55) {
            // Track-first: capped lower still.
            minspeedMotorway = Math.min(minspeedMotorway, Math.max(0, Math.round(40 * (1.0 - (pavedPreference - 50) / 50.0))));
        }
        v.put("minspeedMotorway", formatNumber(minspeedMotorway));

        // The spd values are fixed realistic speeds from getRoadTypeSpeed, not the rank speeds;
        // the ranking only decides whether a type is non-zero. Unlisted types get 0 here because
        // the default passed on is 0.
        v.put("spdMotorway", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "motorway")));
        // Links are scaled from their main road: motorway_link gets round(110 * 0.65) =
        // round(71.5) = 72 and trunk_link gets round(90 * 0.5) = 45.
        v.put("spdMotorwayLink", formatNumber(roundNonNegative(getRoadSpeed(roadEnabled, roadSpeed, "motorway") * 0.65)));
        v.put("spdTrunk", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "trunk")));
        v.put("spdTrunkLink", formatNumber(roundNonNegative(getRoadSpeed(roadEnabled, roadSpeed, "trunk") * 0.50)));
        v.put("spdPrimary", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "primary")));
        v.put("spdSecondary", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "secondary")));
        v.put("spdTertiary", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "tertiary")));
        v.put("spdUnclassified", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "unclassified")));
        v.put("spdBridleway", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "bridleway")));
        v.put("spdFootway", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "footway")));
        v.put("spdCycleway", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "cycleway")));
        v.put("spdPath", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "path")));
        v.put("spdPedestrian", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "pedestrian")));
        v.put("spdResidential", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "residential")));
        v.put("spdService", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "service")));
        v.put("spdTrack", formatNumber(getRoadSpeed(roadEnabled, roadSpeed, "track")));

        // road_priority_cost per road: the rank penalty plus the speed penalty of the
        // rank's speed cap against the road type's speed.
        String[][] roadPriorityTypes = {
                {"costMotorway", "motorway"}, {"costTrunk", "trunk"},
                {"costPrimaryRoad", "primary"}, {"costSecondaryRoad", "secondary"},
                {"costTertiaryRoad", "tertiary"}, {"costUnclassifiedRoad", "unclassified"},
                {"costResidentialRoad", "residential"}, {"costServiceRoad", "service"},
                {"costTrackRoad", "track"}, {"costPathRoad", "path"},
                {"costBridlewayRoad", "bridleway"}, {"costFootwayRoad", "footway"},
                {"costCyclewayRoad", "cycleway"}, {"costPedestrianRoad", "pedestrian"}
        };
        // For each type, the variable penalty holds the rounded rank speed, which is 0 when the
        // type is disabled or unlisted; only types with a positive rank speed get a cost.
        for (String[] rp : roadPriorityTypes) {
            String type = rp[1];
            double penalty = getEnabledSpeedOrDefault(roadEnabled, roadSpeed, type, 0);
            double cost = 0;
            if (penalty > 0) {
                // The cap comes from roadTypeMaxSpeedLimit, and a missing cap counts as 999.
                double capSpeed = Math.min(penalty, roadTypeMaxSpeedLimit.getOrDefault(type, 999.0));
                // Cost is the rank penalty plus the per-metre cost of the capped rank speed
                // against the type's realistic speed, which is 0 whenever the capped speed is not
                // lower. At preference 50 with 6 enabled roads, unclassified at rank 5 has rank
                // speed 10 and cap 5, so 3000 + round(37.8/5 - 37.8/60) = 3007; a top-ranked track
                // runs 60 against 45 and costs 0.
                cost = roadTypePenalty.getOrDefault(type, 0.0) + speedPenalty(capSpeed, getRoadTypeSpeed(type));
            }
            v.put(rp[0], formatNumber(cost));
        }

        // Track grades: realistic grade speeds for maxspeed, the ranked speeds as
        // per-meter penalties for track_grade_cost.
        v.put("gsUnspecified", formatNumber(getRoundedEnabledValue(trackTypeEnabled, trackTypeMaxSpeed, "unspecified")));
        for (int i = 1; i <= 5; i++) {
            String grade = "grade" + i;
            // gradeSpeed is the ranked speed; the template gets the realistic grade speed for
            // maxspeed and the gap between the two as a penalty. With 6 grades, grade5 at position
            // 5 runs 5 against 18, so gp5 = round(7.56 - 2.1) = 5; grade1 at position 0 runs 100
            // against 55 and costs 0.
            double gradeSpeed = getRoundedEnabledValue(trackTypeEnabled, trackTypeMaxSpeed, grade);
            v.put("gsGrade" + i, formatNumber(gradeSpeed > 0 ? getGradeSpeed(grade) : 0));
            v.put("gp" + i, formatNumber(gradeSpeed > 0 ? speedPenalty(gradeSpeed, getGradeSpeed(grade)) : 0));
        }

        // Smoothness: realistic per-tag speeds for maxspeed, the priority order
        // rides smoothness_cost.
        String[][] smoothnessTypes = {
                {"Excellent", "excellent"}, {"Good", "good"}, {"Intermediate", "intermediate"},
                {"Bad", "bad"}, {"VeryBad", "very_bad"}, {"Horrible", "horrible"},
                {"Impassable", "impassable"}
        };
        for (String[] st : smoothnessTypes) {
            String type = st[1];
            // The penalty is positive only where the ranked speed falls below the tag's realistic
            // speed. With 7 entries, impassable in last place runs 5 against 10, giving round(7.56
            // - 3.78) = 4, while excellent in first place runs 999 against 999 and costs 0.
            // very_horrible has no entry of its own; the template reuses the Horrible values for
            // it.
            double enabledSpeed = getRoundedEnabledValue(surfaceSmoothnessEnabled, surfaceSmoothnessMaxSpeed, type);
            v.put("ss" + st[0], formatNumber(enabledSpeed > 0 ? getSmoothnessSpeed(type) : 0));
            v.put("sp" + st[0], formatNumber(enabledSpeed > 0 ? speedPenalty(enabledSpeed, getSmoothnessSpeed(type)) : 0));
        }

        v.put("boolAvoidTolls", booleanToString(avoidTollRoads));
        // Motorway avoidance is not a separate option: it is set exactly when motorway access is
        // 0.
        v.put("boolAvoidMotorways", booleanToString(accessMotorway == 0));
        v.put("boolAvoidFerries", booleanToString(avoidFerries));
        // These scenic flags already include what the curvy level switched on.
        v.put("boolAvoidCities", booleanToString(avoidCities));
        v.put("boolPreferForests", booleanToString(preferForests));
        v.put("boolPreferRivers", booleanToString(preferRivers));

        // Surface penalties (per-meter) — the paved/unpaved slider as a smooth cost.
        double SCALE = 37.8; // kappa-equivalence constant of the BRouter cost model
        double surfacePenaltyPaved = 0, surfacePenaltyUnpaved = 0;
        // Only one side carries the slider penalty: the paved-side terms above 50, the
        // unpaved-side terms below 50, rising linearly to 1500 at the ends. At 75
        // surfacePenaltyPaved is round(25 / 50 * 1500) = 750; at exactly 50 both stay 0.
        if (pavedPreference > 50) {
            double wp = Math.round(Math.min(1500, (pavedPreference - 50) / 50.0 * 1500));
            surfacePenaltyPaved = wp;
        } else if (pavedPreference < 50) {
            double wu = Math.round(Math.min(1500, (50 - pavedPreference) / 50.0 * 1500));
            surfacePenaltyUnpaved = wu;
        }

        // Speed caps that tighten as the preference moves away from 50: paved and
        // untagged above 50, unpaved and untagged tracks below.
        double paved50Cap = 999.0, unpaved50Cap = 999.0, noSurface50Cap = 999.0, track50Cap = 999.0;
        // The cap nears 70 just off the neutral point and falls quadratically to 10 at either end.
        // f50 = 0.5 at 75 gives round(10 + 60 * 0.25) = 25, and f50 = 0.4 at 30 gives round(10 +
        // 60 * 0.36) = 32. At 50 all four caps stay 999.
        if (pavedPreference > 50) {
            double f50 = (pavedPreference - 50) / 50.0;
            noSurface50Cap  = Math.max(10, Math.round(10 + 60 * Math.pow(1.0 - f50, 2.0)));
            paved50Cap      = noSurface50Cap;
        } else if (pavedPreference < 50) {
            double f50 = (50 - pavedPreference) / 50.0;
            unpaved50Cap = Math.max(10, Math.round(10 + 60 * Math.pow(1.0 - f50, 2.0)));
            track50Cap  = unpaved50Cap;
        }
        // Each surface cost is its side's slider penalty plus the per-metre cost of the capped
        // blended speed against the realistic speed in maxspeed_surface. Paved, cobblestone and
        // untagged non-track roads take the paved side, and the unpaved surfaces take the other.
        // At preference 50, paved costs round(37.8/64 - 37.8/999) = 1 and unpaved costs 0, since
        // 62 is above 50.
        v.put("surfCostPaved", formatNumber(surfacePenaltyPaved + speedPenalty(Math.min(pavedRoadSpeed, paved50Cap), 999)));
        v.put("surfCostCompacted", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(compactedRoadSpeed, unpaved50Cap), 60)));
        v.put("surfCostCobble", formatNumber(surfacePenaltyPaved + speedPenalty(Math.min(cobblestoneRoadSpeed, paved50Cap), 40)));
        v.put("surfCostFineGravel", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(fineGravelRoadSpeed, unpaved50Cap), 60)));
        v.put("surfCostGravel", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(gravelRoadSpeed, unpaved50Cap), 55)));
        v.put("surfCostPebble", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(pebblestoneRoadSpeed, unpaved50Cap), 40)));
        v.put("surfCostUnpaved", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(unpavedRoadSpeed, unpaved50Cap), 50)));
        v.put("surfCostGrass", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(grassRoadSpeed, unpaved50Cap), 30)));
        v.put("surfCostSand", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(sandRoadSpeed, unpaved50Cap), 25)));
        v.put("surfCostMud", formatNumber(surfacePenaltyUnpaved + speedPenalty(Math.min(mudRoadSpeed, unpaved50Cap), 20)));
        v.put("surfCostNoTag", formatNumber(surfacePenaltyPaved + speedPenalty(Math.min(noSurfaceRoadSpeed, noSurface50Cap), 999)));
        // Untagged tracks use only the track cap against 999. They cost 0 at preference 50 and
        // above; below 50 they cost the unpaved penalty plus the cap term.
        v.put("surfCostNoTagTrack", formatNumber(surfacePenaltyUnpaved + speedPenalty(track50Cap, 999)));
        // Any other surface tag costs a fixed round(37.8/2 - 37.8/30) = round(17.64) = 18.
        v.put("surfCostOther", formatNumber(speedPenalty(2, 30)));

        // scenic_cost (per-meter): the kappa-equivalent of the scenic speeds,
        // as additive costfactor.
        v.put("townCost", formatNumber(Math.round(SCALE / townSpeed)));
        v.put("forestRiverCost", formatNumber(Math.round(SCALE / forestRiverSpeed)));

        // formatNumber writes whole values without a decimal point, so 1.8 stays "1.8" while 3.0
        // becomes "3".
        v.put("pass1", formatNumber(pass1));
        v.put("pass2", formatNumber(pass2));
        v.put("elevationBuffer", formatNumber(elevationPenaltyBuffer));
        v.put("uphillCost", formatNumber(uphillCost));
        v.put("uphillCutoff", formatNumber(uphillCutoff));
        v.put("uphillCostFactor", formatNumber(uphillCostFactor));
        v.put("downhillCost", formatNumber(downhillCost));
        v.put("downhillCutoff", formatNumber(downhillCutoff));
        v.put("downhillCostFactor", formatNumber(downhillCostFactor));
        v.put("turnCost", formatNumber(turnCost));
        v.put("curvyStraightRoadCost", formatNumber(curvyStraightRoadCost));
        v.put("curvyWindingRoadCost", formatNumber(curvyWindingRoadCost));

        // The result is null instead of text if any placeholder lacked a value.
        return fillTemplate(profileTemplate, v);
    }

    // ---- helpers --------------------------------------------------------------

    // Per-metre cost of riding at penalizedSpeed instead of ignoredSpeed
    // (kappa / speed difference, never negative).
    public static double speedPenalty(double penalizedSpeed, double ignoredSpeed) {
        // A zero or negative speed, as for a disabled entry, costs nothing here; blocking such
        // entries is left to the zero speeds in the template.
        if (penalizedSpeed <= 0.0) return 0.0;
        // The gap 37.8/v1 - 37.8/v2 is rounded and clamped at 0, so riding faster than the
        // reference speed never earns a bonus. Example: (5, 60) gives 7.56 - 0.63 = 6.93, rounded
        // to 7.
        return Math.max(0, Math.round(SCALE / penalizedSpeed - SCALE / ignoredSpeed));
    }
    /**
     * This is a compile-time constant, so declaring it after speedPenalty does not change the
     * value that method sees.
     */
    private static final double SCALE = 37.8;

    public static double roundToTenth(double v) {
        // Half-tenths round up: 3.75 gives 3.8 and 3.193 gives 3.2.
        return Math.round(v * 10.0) / 10.0;
    }

    public static double getEnabledSpeedOrDefault(Map<String, Boolean> enabledMap,
                                                  Map<String, Double> speedMap,
                                                  String key,
                                                  double defaultValue) {
        Boolean enabled = enabledMap.get(key);
        // Only an explicit false disables a key; a key missing from enabledMap is judged by
        // speedMap alone.
        if (enabled != null && !enabled) return 0.0;
        Double speed = speedMap.get(key);
        // Stored speeds come back rounded to whole numbers; a missing speed yields the caller's
        // default, which is 1 for the access flags and 0 for the cost lookups.
        return speed != null ? Math.round(speed) : defaultValue;
    }

    public static double getRoundedEnabledValue(Map<String, Boolean> enabledMap, Map<String, Double> valueMap, String key) {
        Boolean enabled = enabledMap.get(key);
        // Same rule as getEnabledSpeedOrDefault, but a missing value always yields 0.
        if (enabled != null && !enabled) return 0.0;
        Double value = valueMap.get(key);
        return value != null ? Math.round(value) : 0.0;
    }

    public static boolean isEnabled(Object entry) {
        // Plain strings and any other non-object entry count as enabled; an object counts as
        // enabled unless its "enabled" field is present and reads as empty (false, 0, "0" or
        // empty).
        return !(entry instanceof JSONObject) || getFlagOrDefault((JSONObject) entry, "enabled", true);
    }

    public static String readStringField(Object entry, String key) {
        // A string entry is its own name. For an object the field is turned into text, and a
        // missing or JSON-null field, like any other entry type, gives "", so all such entries
        // share the one map key "".
        if (entry instanceof String) return (String) entry;
        if (entry instanceof JSONObject) {
            Object value = ((JSONObject) entry).opt(key);
            if (value != null && value != JSONObject.NULL) return String.valueOf(value);
        }
        return "";
    }

    public static boolean getBooleanOrDefault(Map<String, Boolean> map, String key, boolean defaultValue) {
        Boolean value = map.get(key);
        // A stored null Boolean counts as absent too.
        return value != null ? value : defaultValue;
    }

    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    // double-safe text (an integer-valued double renders without a decimal point)
    public static String formatNumber(double value) {
        // Integer-valued numbers below 1e15 in magnitude print as a long, so 64.0 becomes "64" and
        // -0.0 becomes "0".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        // Other values are rounded to 14 significant digits of their exact binary value and
        // stripped of trailing zeros, so 0.2 prints as "0.2" rather than its long binary
        // expansion. NaN and infinities reach new BigDecimal, which throws NumberFormatException.
        return new BigDecimal(value).round(new MathContext(14, RoundingMode.HALF_EVEN)).stripTrailingZeros().toPlainString();
    }

    public static double roundNonNegative(double value) {
        // Math.round rounds halves up, so 61.5 gives 62 and -2.5 gives -2 before the floor at 0.
        return Math.max(0, Math.round(value));
    }

    // The road type's speed, or 0 when the type is disabled or has no speed.
    public static double getRoadSpeed(Map<String, Boolean> enabledMap, Map<String, Double> speedMap, String key) {
        // The result is the realistic type speed only when the rank speed is positive, so disabled
        // and unlisted types both get 0.
        return getEnabledSpeedOrDefault(enabledMap, speedMap, key, 0) > 0 ? getRoadTypeSpeed(key) : 0;
    }

    public static int getRoadTypeSpeed(String roadType) {
        // Realistic riding speeds per road type, the values that maxspeed_implicit receives in the
        // template; unknown types give 0.
        switch (roadType) {
            case "motorway": return 110;
            case "trunk": return 90;
            case "primary": return 90;
            case "secondary": return 80;
            case "tertiary": return 70;
            case "unclassified": return 60;
            case "residential": return 40;
            case "service": return 30;
            case "track": return 45;
            case "path": return 30;
            case "bridleway": return 25;
            case "cycleway": return 25;
            case "footway": return 15;
            case "pedestrian": return 15;
            default: return 0;
        }
    }

    public static int getGradeSpeed(String grade) {
        // Realistic speeds per track grade for maxspeed_tracktype; any other grade name gives 0.
        switch (grade) {
            case "grade1": return 55;
            case "grade2": return 45;
            case "grade3": return 35;
            case "grade4": return 25;
            case "grade5": return 18;
            default: return 0;
        }
    }

    public static int getSmoothnessSpeed(String smoothness) {
        // excellent and good both give 999, which the template uses as the pass-through value;
        // unknown names give 0.
        switch (smoothness) {
            case "excellent": return 999;
            case "good": return 999;
            case "intermediate": return 60;
            case "bad": return 40;
            case "very_bad": return 25;
            case "horrible": return 15;
            case "impassable": return 10;
            default: return 0;
        }
    }

    // Substitute every {$name} in the template with the matching values entry.
    // A placeholder with no value is logged and null is returned.
    public static String fillTemplate(String template, Map<String, String> values) {
        Matcher placeholderMatcher = placeholderPattern.matcher(template);
        // The capacity is the template length plus 1024 as head room for values longer than their
        // placeholders.
        StringBuilder profile = new StringBuilder(template.length() + 1024);
        int copied = 0;

        // Text between matches is copied verbatim. Values are appended as they are and never
        // rescanned, so a value that itself contains {$x} is not expanded.
        while (placeholderMatcher.find()) {
            String value = values.get(placeholderMatcher.group(1));
            if (value == null) {
                Log.w("AdventureProfile", "no value for {$" + placeholderMatcher.group(1) + "}");
                // A single missing value aborts the whole fill, and only the first missing name is
                // logged.
                return null;
            }
            profile.append(template, copied, placeholderMatcher.start()).append(value);
            copied = placeholderMatcher.end();
        }
        // Copies the tail after the last placeholder, or the whole template when it has none.
        profile.append(template, copied, template.length());

        return profile.toString();
    }

    /**
     * Placeholder names are letters, digits and underscores between {$ and }; other braces in the
     * template are left alone.
     */
    public static final Pattern placeholderPattern = Pattern.compile("\\{\\$([A-Za-z0-9_]+)\\}");

    public static boolean isFlagSet(JSONObject json, String key) {
        // An absent key reads as off, because opt returns null and isEmptyValue treats null as
        // empty.
        return !isEmptyValue(json.opt(key));
    }

    public static boolean getFlagOrDefault(JSONObject json, String key, boolean defaultValue) {
        Object value = json.opt(key);
        // An absent key or JSON null falls back to the default; any other value uses the same
        // truthiness as isFlagSet.
        return (value == null || value == JSONObject.NULL) ? defaultValue : !isEmptyValue(value);
    }

    public static int getIntOrDefault(JSONObject json, String key, int defaultValue) {
        Object value = json.opt(key);
        // An absent key or JSON null gives the default.
        if (value == null || value == JSONObject.NULL) return defaultValue;

        // Numbers are truncated toward zero, so 20.9 gives 20 and -1.5 gives -1; doubles beyond
        // int range saturate at the int limits.
        if (value instanceof Number) return (int) ((Number) value).doubleValue();
        if (value instanceof Boolean) return (boolean) value ? 1 : 0;
        if (value instanceof String) {
            Matcher numberMatcher = leadingNumberPattern.matcher((String) value);
            // Strings use only their leading number: " 15%" gives 15 and "2.5e1km" gives 25, while
            // text without a leading number gives 0, not the default.
            return numberMatcher.find() ? (int) Double.parseDouble(numberMatcher.group().trim()) : 0;
        }
        // Any other type, such as an array or object, gives 0 when empty and 1 otherwise.
        return isEmptyValue(value) ? 0 : 1;
    }

    /**
     * Anchored at the start, the pattern allows leading spaces, a sign, a decimal with digits on
     * either side of the point, and an optional exponent.
     */
    public static final Pattern leadingNumberPattern = Pattern.compile("^\\s*[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    public static boolean isEmptyValue(Object value) {
        // Truthiness used by every flag reader: null, JSON null, false, numeric zero, "" and "0",
        // and empty arrays or objects are empty. Any other string, including "false", counts as
        // set.
        if (value == null || value == JSONObject.NULL) return true;
        if (value instanceof Boolean) return !(Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() == 0;
        if (value instanceof String) return ((String) value).isEmpty() || value.equals("0");
        if (value instanceof JSONArray) return ((JSONArray) value).length() == 0;
        if (value instanceof JSONObject) return ((JSONObject) value).length() == 0;
        // Values of any other type count as set.
        return false;
    }

    public static JSONArray getArrayOrEmpty(JSONObject source, String key) {
        // optJSONArray gives null both for a missing key and for a value that is not an array, so
        // either case becomes an empty list and the loops over it do nothing.
        JSONArray array = source.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    public static String md5Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The digest covers the UTF-8 bytes, so the same options text always gives the same
            // hash.
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // %02x prints each byte, negative ones included, as two lowercase hex digits, so an
            // MD5 digest gives 32 characters.
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the result is the decimal String.hashCode instead,
            // which can be negative and is much shorter than 32 characters.
            return String.valueOf(input.hashCode());
        }
    }
}

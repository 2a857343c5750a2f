/*
 * Writes trip-planner data to a GPX XML file, overwriting any file already there, and returns true
 * on success or false after logging any exception. generateFileRoutes writes the user waypoints
 * first. It then adds a "route_point" waypoint at the start of every routed part after the first.
 * Next it groups consecutive parts into tracks (mode 2) or routes (modes 1 and 3), and each route
 * carries a routing-profile string and a display colour. generateFileTracks writes the same
 * waypoints, then one track that joins every part, expanding non-track parts from their path
 * points. The three shorter generateFileRoutes overloads all delegate to the six-argument one.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.util.Log;

import com.renvaren.dmd2launcher.LocationHandling.recorder.GpxRecorderToFile;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Objects;

import org.oscim.core.GeoPoint;

/**
 * Holds no state; each call builds one complete file from its arguments.
 */
public class GpxGenerator {

    /**
     * Escape XML special characters in text content
     */
    private static String escapeXml(String text) {
        // A null field becomes an empty element such as <desc></desc>, so the output stays
        // well-formed.
        if (text == null) return "";
        // '&' must be replaced first, or the '&' added by later entities gets escaped again: "<"
        // would become "&amp;lt;" instead of "&lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
    }
    
    /*
        Color based on Profile
        Routing profile stored in the ADVHUB extension
     */
    public static boolean generateFileRoutes(File file, List<Section> sections, List<WaypointTrip> waypointTrips, boolean isReroute) {
        // The cast selects the overload that takes a TripPlannerManager, because a bare null would
        // match the ProfileConfig overload too. With no manager and no config, each route's
        // profile comes from ProfileParameters.fromEnum.
        return generateFileRoutes(file, sections, waypointTrips, isReroute, (TripPlannerManager) null);
    }
    
    public static boolean generateFileRoutes(File file, List<Section> sections, List<WaypointTrip> waypointTrips, boolean isReroute, ProfileParameters.ProfileConfig profileConfig) {
        // A non-null profileConfig takes priority over any manager, so the null manager here is
        // never consulted.
        return generateFileRoutes(file, sections, waypointTrips, isReroute, null, profileConfig);
    }
    
    public static boolean generateFileRoutes(File file, List<Section> sections, List<WaypointTrip> waypointTrips, boolean isReroute, TripPlannerManager tripPlannerManager) {
        // With a null config, each route's ProfileConfig is built from the part's profile enum
        // plus this manager's current settings.
        return generateFileRoutes(file, sections, waypointTrips, isReroute, tripPlannerManager, null);
    }
    
    /**
     * When isReroute is true, every route gets the LightBlue colour whatever its profile. Tracks
     * always stay Magenta. Sections and waypointTrips may be null or empty; the file then holds
     * only the headers and the closing </gpx>.
     */
    public static boolean generateFileRoutes(File file, List<Section> sections, List<WaypointTrip> waypointTrips, boolean isReroute, TripPlannerManager tripPlannerManager, ProfileParameters.ProfileConfig profileConfig) {
        try {
            // The delete result is ignored. The FileWriter below opens with append=false and
            // truncates anyway.
            if(file.exists()){
                file.delete();
            }
            // The writer is closed on exit, including when an exception escapes; the exception
            // then reaches the outer catch.
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))){
                
                // Shared header constants begin the document, and the body below ends with the
                // </gpx> written at the close.
                writer.append(GpxRecorderToFile.xmlHeader);
                writer.newLine();
                writer.append(GpxRecorderToFile.gpxHeader2);
                writer.flush();

                // Each waypoint needs non-null getLocation() and getType(), or the resulting
                // exception aborts the whole file. Title, description and symbol are escaped; the
                // coordinates are written with the default double-to-string form.
                if(waypointTrips != null && !waypointTrips.isEmpty()){
                    for(WaypointTrip point : waypointTrips){
                        writer.newLine();
                        writer.append("  <wpt lat=\"" + point.getLocation().getLatitude() + "\" lon=\"" + point.getLocation().getLongitude() + "\">");
                        
                        writer.newLine();
                        writer.append("    <name>"+escapeXml(point.getTitle())+"</name>");
                
                        writer.newLine();
                        writer.append("    <desc>"+escapeXml(point.getDescription())+"</desc>");

                        writer.newLine();
                        writer.append("    <sym>"+escapeXml(point.getType().getSymbolText())+"</sym>");

                        writer.newLine();
                        writer.append("  </wpt>");
                    }
                    writer.flush();
                }

                int counter = 0;

                if(sections != null && !sections.isEmpty()){

                    for(Section section : sections){
                        counter += section.getRoutedParts().size();
                    }

                    // From here on, counter numbers the routed parts from 1, running on across
                    // section boundaries.
                    counter = 1;

                    for(Section section : sections){
                        for(RoutedPart part : section.getRoutedParts()){
                            //set route break
                            if(counter != 1){
                                writer.newLine();
                                writer.append("  <wpt lat=\"" + part.getStartPoint().getLocation().getLatitude() + "\" lon=\"" + part.getStartPoint().getLocation().getLongitude() + "\">");

                                writer.newLine();
                                writer.append("    <name>Point # "+counter+"</name>");

                                writer.newLine();
                                writer.append("    <desc>Route Point to Waypoint</desc>");

                                writer.newLine();
                                writer.append("    <sym>route_point</sym>");

                                writer.newLine();
                                writer.append("  </wpt>");
                            }
                            counter++;
                        }
                    }

                    // This is the profile of the route element currently open. A part whose
                    // profile differs from it starts a new numbered route.
                    RoutedPart.routingProfiles currentProfile = RoutedPart.routingProfiles.not_set;

                    // lastSection records which closing tags are owed before the element type
                    // changes and after the loop ends.
                    int lastSection = 0; //0 none, 1 route, 2 track

                    // Tracks and routes are numbered independently, giving names such as "Track
                    // 1", "Route 1", "Route 2".
                    int counterTrack = 0;
                    int counterRoute = 0;

                    // These hold the end point of the previous part inside the open element, so a
                    // part that starts where the last one ended does not repeat that point.
                    Point lastTrack = null;
                    Point lastRoute = null;

                    for(Section section : sections){
                        for(RoutedPart part : section.getRoutedParts()){
                            // Mode 2 parts become track points and modes 1 and 3 become route
                            // points; a part with any other mode writes nothing and leaves the
                            // state unchanged.
                            if(part.getMode() == 2){
                                if(lastSection == 1){
                                    writer.newLine();   
                                    writer.append("  </rte>");
                                }
                                // A new trk opens only after nothing or after a route, so
                                // consecutive mode-2 parts share one trkseg.
                                if(lastSection == 0 || lastSection == 1 ){
                                    counterTrack++;
                                    String trackName = "Track " + counterTrack;

                                    writer.newLine();
                                    writer.append("  <trk>");

                                    writer.newLine();
                                    writer.append("    <name>"+trackName+"</name>");

                                    writer.newLine();
                                    writer.append("    <desc>"+"Created with DMD2 Trip Planner"+"</desc>");

                                    writer.newLine();
                                    // The comment element takes the time of the first part in the
                                    // track only.
                                    writer.append("    <cmt>"+part.getTime()+"</cmt>");

                                    writer.newLine();
                                    writer.append("    <extensions>");
                                    writer.newLine();
                                    writer.append("      <gpxx:TrackExtension>");
                                    writer.newLine();

                                    writer.append("        <gpxx:DisplayColor>"+"Magenta"+"</gpxx:DisplayColor>");

                                    writer.newLine();
                                    writer.append("      </gpxx:TrackExtension>");

                                    writer.newLine();
                                    writer.append("    </extensions>");

                                    writer.newLine();
                                    writer.append("    <trkseg>");

                                    // Clearing lastTrack makes the first part's start point the
                                    // opening trkpt of the new segment.
                                    lastTrack = null;
                                }

                                // Locations are compared by reference, so the start point is
                                // skipped only when it is the same GeoPoint object as the previous
                                // end point; equal coordinates held in separate objects are still
                                // written.
                                if(lastTrack == null || lastTrack.getLocation() != part.getStartPoint().getLocation()){
                                    writer.newLine();
                                    writer.append("      <trkpt lat=\"" + part.getStartPoint().getLocation().getLatitude() + "\" lon=\"" + part.getStartPoint().getLocation().getLongitude() + "\">");
                                    writer.newLine();
                                    writer.append("      </trkpt>");
                                }
                                writer.newLine();
                                writer.append("      <trkpt lat=\"" + part.getEndPoint().getLocation().getLatitude() + "\" lon=\"" + part.getEndPoint().getLocation().getLongitude() + "\">");
                                writer.newLine();
                                writer.append("      </trkpt>");

                                lastTrack = part.getEndPoint();
                                lastSection = 2;
                                // Clearing lastRoute means a route that follows this track begins
                                // with its own start point.
                                lastRoute = null;
                            }
                            if(part.getMode() == 1 || part.getMode() == 3){
                                // Entering a route after a track closes the track's trkseg and trk
                                // here, which is why the rte-closing check below also requires
                                // lastSection == 1.
                                if(lastSection == 2){
                                    writer.newLine();
                                    writer.append("    </trkseg>");

                                    writer.newLine();
                                    writer.append("  </trk>");
                                }

                                // A new rte starts for the first element, after a track, or on a
                                // profile change. For example, parts with profiles A, A, B form
                                // Route 1 (parts 1 and 2) and Route 2 (part 3).
                                if(lastSection == 0 || lastSection == 2 || !part.getProfile().equals(currentProfile)){
                                    //close
                                    counterRoute ++;
                                    // The previous rte is closed only when a route was the element
                                    // just written; a track before it was already closed above.
                                    if(counterRoute > 1 && lastSection == 1){
                                        writer.newLine();
                                        writer.append("  </rte>");
                                    }

                                    currentProfile = part.getProfile();

                                    String routeName = "Route " + counterRoute;
                                    // Profile types other than ROAD_FUN and OFFROAD keep this Blue
                                    // colour.
                                    String colorName = "Blue"; //Default
                                    
                                    // Determine ProfileConfig to use
                                    ProfileParameters.ProfileConfig config;
                                    // The config is chosen in this order: an explicit
                                    // profileConfig first, then one built from the manager's
                                    // settings, then the enum defaults.
                                    if (profileConfig != null) {
                                        // Use provided ProfileConfig directly (highest priority)
                                        config = profileConfig;
                                    } else if (tripPlannerManager != null) {
                                        // Build ProfileConfig from TripPlannerManager settings
                                        ProfileParameters.ProfileType profileType = ProfileParameters.getProfileTypeFromEnum(part.getProfile());
                                        // The toll and motorway flags come from substring matches
                                        // on the enum constant's name; a name containing
                                        // "avoid_both" sets both flags.
                                        boolean avoidTolls = part.getProfile().name().contains("avoid_tolls") || part.getProfile().name().contains("avoid_both");
                                        boolean avoidMotorways = part.getProfile().name().contains("avoid_motorways") || part.getProfile().name().contains("avoid_both");
                                        // Difficulty applies only to the OFFROAD type and is null
                                        // for every other type.
                                        ProfileParameters.OffroadDifficulty difficulty = profileType == ProfileParameters.ProfileType.OFFROAD ? 
                                            ProfileParameters.getDifficultyFromEnum(part.getProfile()) : null;
                                        
                                        // The town, forest, river, noise, traffic and road-class
                                        // flags come from the manager's current settings rather
                                        // than from the part, so every route in the file gets the
                                        // same values.
                                        config = new ProfileParameters.ProfileConfig(
                                            profileType, avoidTolls, avoidMotorways, difficulty,
                                            tripPlannerManager.getProfileConsiderTown(),
                                            tripPlannerManager.getProfileConsiderForest(),
                                            tripPlannerManager.getProfileConsiderRiver(),
                                            tripPlannerManager.getProfileConsiderNoise(),
                                            tripPlannerManager.getProfileConsiderTraffic(),
                                            tripPlannerManager.getProfileAvoidPrimary(),
                                            tripPlannerManager.getProfileAvoidSecondary(),
                                            tripPlannerManager.getProfileAvoidTertiary(),
                                            tripPlannerManager.getProfileAvoidUrban()
                                        );
                                    } else {
                                        // Fallback: Create default ProfileConfig from enum
                                        config = ProfileParameters.fromEnum(part.getProfile());
                                    }
                                    
                                    // Generate profile string from ProfileConfig
                                    String profileString = ProfileParameters.toProfileString(config);

                                    // Determine color based on profile type
                                    if(config.profileType == ProfileParameters.ProfileType.ROAD_FUN){
                                        colorName = "Green"; // Green for Fun
                                    }
                                    if(config.profileType == ProfileParameters.ProfileType.OFFROAD){
                                        colorName = "Red"; // Red for Offroad
                                    }

                                    // This verbose log only records the chosen colour; it has no
                                    // effect on the output.
                                    Log.v("ROutingCheck", "Color should be: " + colorName);


                                    writer.newLine();
                                    writer.append("  <rte>");

                                    writer.newLine();
                                    writer.append("    <name>"+routeName+"</name>");

                                    writer.newLine();
                                    writer.append("    <number>"+counterRoute+"</number>");

                                    writer.newLine();
                                    writer.append("    <desc>"+"Created with DMD2 Trip Planner"+"</desc>");
                                    
                                    writer.newLine();
                                    writer.append("    <cmt>"+part.getTime()+"</cmt>");

                                    writer.newLine();
                                    writer.append("    <extensions>");
                                    writer.newLine();
                                    // The advhub namespace is declared on this element itself, and
                                    // its RoutingProfile holds the toProfileString output without
                                    // XML escaping.
                                    writer.append("      <advhub:RouteExtension xmlns:advhub=\"http://www.advhub.net/xmlschemas/GpxExtensions/v1\">");
                                    writer.newLine();
                                    writer.append("        <advhub:RoutingProfile>"+profileString+"</advhub:RoutingProfile>");
                                    writer.newLine();
                                    writer.append("      </advhub:RouteExtension>");

                                    writer.newLine();
                                    writer.append("      <gpxx:TrackExtension>");
                                    writer.newLine();
                                    // For a reroute, the LightBlue colour replaces the
                                    // profile-based colour.
                                    if(isReroute) {
                                        writer.append("        <gpxx:DisplayColor>LightBlue</gpxx:DisplayColor>");
                                    }else{
                                        writer.append("        <gpxx:DisplayColor>" + colorName + "</gpxx:DisplayColor>");
                                    }
                                    writer.newLine();
                                    writer.append("      </gpxx:TrackExtension>");

                                    writer.newLine();
                                    writer.append("    </extensions>");
                                    writer.flush();
                                    // Clearing lastRoute makes the new route's first rtept the
                                    // start point of this part.
                                    lastRoute = null;
                                }

                                // As with tracks, the start point is skipped only when it is the
                                // same location object as the previous end point.
                                if(lastRoute == null || lastRoute.getLocation() != part.getStartPoint().getLocation()){
                                    writer.newLine();
                                    writer.append("    <rtept lat=\"" + part.getStartPoint().getLocation().getLatitude() + "\" lon=\"" + part.getStartPoint().getLocation().getLongitude() + "\" />");
                                }
                                
                                writer.newLine();
                                writer.append("    <rtept lat=\"" + part.getEndPoint().getLocation().getLatitude() + "\" lon=\"" + part.getEndPoint().getLocation().getLongitude() + "\" />");
                                
                                // The writer is flushed after every route part, so file size grows
                                // as parts are written.
                                writer.flush();

                                // Clearing lastTrack means a track that follows this route begins
                                // with its own start point.
                                lastRoute = part.getEndPoint();
                                lastSection = 1;
                                lastTrack = null;
                            }
                        }
                    }

                    // The element still open is closed here. If no part had mode 1, 2 or 3,
                    // lastSection is still 0 and nothing is written.
                    if(lastSection == 1 || lastSection == 3){
                        writer.newLine();
                        writer.append("  </rte>");
                    }else if(lastSection == 2){

                        writer.newLine();
                        writer.append("    </trkseg>");

                        writer.newLine();
                        writer.append("  </trk>");
                    }
                }
                // </gpx> is written in every successful case, even when there are no sections.
                writer.newLine();

                writer.append("</gpx>");
                writer.flush();
                
            }
            return true;
            
        }catch (Exception ex){
            // Any I/O or data error is logged at verbose level and the method returns false,
            // leaving any partly written file in place.
            Log.v("DMD2", String.valueOf(ex.getMessage()), ex);
        }
        return false;
    }



    /**
     * Writes the waypoints and then a single "Planned Track", with one trkseg, that joins every
     * part of every section. Unlike generateFileRoutes, it adds no route-break waypoints and no
     * rte elements. Mode-2 parts contribute only their start and end points, while other parts
     * contribute their stored path points.
     */
    public static boolean generateFileTracks(File file, List<Section> sections, List<WaypointTrip> waypointTrips) {
        try {
            if(file.exists()){
                file.delete();
            }
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))){

                writer.append(GpxRecorderToFile.xmlHeader);
                writer.newLine();
                writer.append(GpxRecorderToFile.gpxHeader2);
                writer.flush();

                if(waypointTrips != null && !waypointTrips.isEmpty()){
                    for(WaypointTrip point : waypointTrips){
                        writer.newLine();
                        writer.append("  <wpt lat=\"" + point.getLocation().getLatitude() + "\" lon=\"" + point.getLocation().getLongitude() + "\">");

                        writer.newLine();
                        writer.append("    <name>"+escapeXml(point.getTitle())+"</name>");

                        writer.newLine();
                        writer.append("    <desc>"+escapeXml(point.getDescription())+"</desc>");

                        writer.newLine();
                        writer.append("    <sym>"+escapeXml(point.getType().getSymbolText())+"</sym>");

                        writer.newLine();
                        writer.append("  </wpt>");
                    }
                    writer.flush();
                }

                // With null or empty sections, no trk element is written at all.
                if(sections != null && !sections.isEmpty()) {
                    Point previousPoint = null;

                    for (Section section : sections) {
                        // The trk header and trkseg are written once, before the first section.
                        if (section == sections.get(0)) {
                            writer.newLine();
                            writer.append("  <trk>");

                            writer.newLine();
                            writer.append("    <name>" + "Planned Track" + "</name>");

                            writer.newLine();
                            writer.append("    <desc>" + "Created with DMD2 Trip Planner" + "</desc>");

                            writer.newLine();
                            writer.append("    <extensions>");
                            writer.newLine();
                            writer.append("      <gpxx:TrackExtension>");
                            writer.newLine();

                            writer.append("        <gpxx:DisplayColor>" + "Magenta" + "</gpxx:DisplayColor>");

                            writer.newLine();
                            writer.append("      </gpxx:TrackExtension>");

                            writer.newLine();
                            writer.append("    </extensions>");

                            writer.newLine();
                            writer.append("    <trkseg>");
                        }

                        for (RoutedPart part : section.getRoutedParts()) {
                            if (part.getMode() == 2) {
                                // The start point is skipped only when it is the same object as
                                // the previous part's end location.
                                if(previousPoint == null || previousPoint.getLocation() != part.getStartPoint().getLocation()){
                                    writer.newLine();
                                    writer.append("      <trkpt lat=\"" + part.getStartPoint().getLocation().getLatitude() + "\" lon=\"" + part.getStartPoint().getLocation().getLongitude() + "\">");
                                    writer.newLine();
                                    writer.append("      </trkpt>");
                                }
                                writer.newLine();
                                writer.append("      <trkpt lat=\"" + part.getEndPoint().getLocation().getLatitude() + "\" lon=\"" + part.getEndPoint().getLocation().getLongitude() + "\">");
                                writer.newLine();
                                writer.append("      </trkpt>");
                            } else {
                                //extract the track
                                if(part.getPathLayerPoints()!= null && !part.getPathLayerPoints().isEmpty()) {
                                    for (GeoPoint point : part.getPathLayerPoints()) {
                                        // previousPoint does not change inside this loop, so only
                                        // path points that are the same object as the previous
                                        // part's end location are skipped.
                                        if(previousPoint == null || previousPoint.getLocation() != point){
                                            writer.newLine();
                                            writer.append("      <trkpt lat=\"" + point.getLatitude() + "\" lon=\"" + point.getLongitude() + "\">");
                                            writer.newLine();
                                            writer.append("      </trkpt>");
                                        }
                                    }
                                }
                            }
                            // After every part, including the path-based ones, the stored point is
                            // set to that part's end point.
                            previousPoint = part.getEndPoint();
                        }
                    }
                    // The single trkseg and trk opened before the first section are closed once,
                    // after all sections.
                    writer.newLine();
                    writer.append("    </trkseg>");

                    writer.newLine();
                    writer.append("  </trk>");
                }
                writer.newLine();

                writer.append("</gpx>");
                writer.flush();

            }
            return true;

        }catch (Exception ex){
            Log.v("DMD2", String.valueOf(ex.getMessage()), ex);
        }
        return false;
    }
}

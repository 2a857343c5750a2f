/*
 * Writes recorded waypoints and track points to a GPX 1.0 file and reports progress to a listener
 * through a Handler as it goes. saveToFile writes the XML declaration and the gpx root, then each
 * waypoint, then walks the point list in order. It opens a new trk element whenever the track ID
 * changes and reads that track's name, description and color from the database. Text taken from
 * the records goes through escapeXml before it is written. The method returns whether the file
 * exists after writing, or false if any exception is thrown on the way.
 */
package com.renvaren.dmd2launcher.LocationHandling.recorder;

import android.os.Handler;

import com.renvaren.dmd2_location.recorder.database.DbRecorder;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderTrack;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class GpxRecorderToFile {

    /**
     * Opening tag of the root element. Besides the GPX 1.0 default namespace it binds the gpxx
     * prefix that the DisplayColor track extensions below use, so those elements need this
     * declaration.
     */
    public static String gpxHeader2 = "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" creator=\"www.gpx-creator.example\" version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">";
    /**
     * Closes the root element opened by gpxHeader2 and ends the file with a newline.
     */
    public static String gpxend = "</gpx>\n";
    public static String xmlHeader = "<?xml version='1.0' encoding='Utf-8' standalone='yes' ?>";


    /**
     * Escapes the five XML special characters so record text cannot break the markup, and turns
     * null into an empty string, which gives an empty element. The ampersand must be replaced
     * first, or the & inside entities added later would be escaped again: "A<B" would become
     * "A&amp;lt;B" instead of "A&lt;B".
     */
    private static String escapeXml(String str) {
        if (str == null) return "";
        return str.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Every progress update is posted to mainThreadHandler rather than called directly, so the
     * listener runs on that handler's thread. Null or empty waypoint and point lists skip their
     * section, and the file still gets its header and closing tag. Points should arrive grouped by
     * track, because the trk elements follow list order. db is used only to read a track's
     * metadata when the track ID changes.
     */
    public static boolean saveToFile(Handler mainThreadHandler, RecordSavingProgress recordSavingProgress, String filename, List<EntityRecorderWaypoint> waypoints, List<EntityRecorderPoint> points, DbRecorder db) {
        // 5 is reported before the file is opened and 10 after the waypoints. The point loop
        // spreads the rest from 10 to 100.
        mainThreadHandler.post(() -> recordSavingProgress.setProgress(5));

        // Only these characters become underscores. Forward slashes are kept, so "/storage/run
        // 12:30.gpx" becomes "/storage/run 12_30.gpx" and the directories stay intact.
        filename = filename.replace(":", "_").replace("|", "_").replace("?", "_").replace("\\", "_").replace("*", "_").replace("<", "_").replace("\"", "_").replace(">", "_");

        File gpsFile2 = new File(filename);

        // Append is false, so an existing file at this path is truncated. Try-with-resources
        // closes the writer even when an exception ends the method early.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(gpsFile2, false))) {
            // Header
            writer.append(xmlHeader);
            writer.newLine();
            writer.append(gpxHeader2);

            // Waypoints are written before any track because the GPX schema puts wpt elements
            // ahead of trk elements.
            if(waypoints!=null) {
                if (!waypoints.isEmpty()) {
                    for (EntityRecorderWaypoint waypoint : waypoints) {
                        writer.newLine();
                        writer.append("  <wpt lat=\"" + waypoint.getLatitude() + "\" lon=\"" + waypoint.getLongitude() + "\">");
                        writer.newLine();
                        writer.append("    <ele>" + waypoint.getAltitude() + "</ele>");
                        writer.newLine();
                        writer.append("    <name>" + escapeXml(waypoint.getTitle()) + "</name>");
                        writer.newLine();
                        writer.append("    <desc>" + escapeXml(waypoint.getDescription()) + "</desc>");
                        writer.newLine();
                        writer.append("    <sym>" + escapeXml(waypoint.getSymbol()) + "</sym>");
                        writer.newLine();
                        writer.append("  </wpt>");
                    }
                    writer.flush();
                }
            }

            mainThreadHandler.post(() -> recordSavingProgress.setProgress(10));
            // Starts at 10 to match the value just reported. Each point adds one, and the formula
            // below subtracts the 10 back out so the point share runs from 10 to 100.
            int progress = 10;


            if(points!=null) {
                if (points.isEmpty() == false) {
                    // last progress step reported to the listener
                    int lastProgress = 0;
                    // These hold the previous iteration's track and point so a change of track ID
                    // can be detected. previousPoint is null only on the first point.
                    EntityRecorderTrack currentTrack = null;
                    EntityRecorderPoint previousPoint = null;
                    for (EntityRecorderPoint p : points) {


                        progress++;
                        // progress starts at 10 and is incremented first. For 200 points the first
                        // point gives (11-10)*90/200+10 = 10, and the last gives (210-10)*90/200+10 = 100.
                        int calcProgress = (((progress - 10) * 90 / points.size()) + 10);

                        if (calcProgress > 100) {
                            calcProgress = 100;
                        }
                        // calcProgress is reassigned by the cap above, so it is not effectively
                        // final and a lambda cannot capture it; the runnable reads this final copy
                        // instead.
                        final int reportedProgress = calcProgress;

                        // Only the first matching branch runs, and it raises lastProgress by a
                        // single 5-point step while reporting the full calcProgress. Each branch
                        // can fire at most once, so the loop makes at most nineteen posts, and
                        // points that cross no new step post nothing. With 5 points the values are
                        // 28, 46, 64, 82 and 100, each posted, while lastProgress climbs only 10,
                        // 15, 20, 25, 30.
                        if (calcProgress > 10 && lastProgress < 10) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 10;
                        } else if (calcProgress > 15 && lastProgress < 15) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 15;
                        } else if (calcProgress > 20 && lastProgress < 20) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 20;
                        } else if (calcProgress > 25 && lastProgress < 25) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 25;
                        } else if (calcProgress > 30 && lastProgress < 30) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 30;
                        } else if (calcProgress > 35 && lastProgress < 35) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 35;
                        } else if (calcProgress > 40 && lastProgress < 40) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 40;
                        } else if (calcProgress > 45 && lastProgress < 45) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 45;
                        } else if (calcProgress > 50 && lastProgress < 50) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 50;
                        } else if (calcProgress > 55 && lastProgress < 55) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 55;
                        } else if (calcProgress > 60 && lastProgress < 60) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 60;
                        } else if (calcProgress > 65 && lastProgress < 65) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 65;
                        } else if (calcProgress > 70 && lastProgress < 70) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 70;
                        } else if (calcProgress > 75 && lastProgress < 75) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 75;
                        } else if (calcProgress > 80 && lastProgress < 80) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 80;
                        } else if (calcProgress > 85 && lastProgress < 85) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 85;
                        } else if (calcProgress > 90 && lastProgress < 90) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 90;
                        } else if (calcProgress > 95 && lastProgress < 95) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 95;
                        } else if (calcProgress == 100 && lastProgress < 100) {
                            mainThreadHandler.post(() -> recordSavingProgress.setProgress(reportedProgress));
                            lastProgress = 100;
                        }


                        // Points are grouped by track ID in list order. A new trk opens whenever
                        // the ID differs from the previous point's ID, so the list should be sorted
                        // by track. An ID that reappears later produces a second trk.
                        if (previousPoint == null) {
                            // The first point always opens a trk, so the closing tags after the
                            // loop always have an open element to match. Metadata is read using
                            // that point's track ID.
                            currentTrack = db.daoTracks().getTrackById(p.getTrackId());
                            if (currentTrack!=null) {
                                // A null or empty field falls back to a default, so a track titled
                                // "" is written as Unnamed Track.
                                String trackTitle = currentTrack.getTitle() != null && !currentTrack.getTitle().isEmpty() ? currentTrack.getTitle() : "Unnamed Track";
                                String trackDesc = currentTrack.getDescription() != null && !currentTrack.getDescription().isEmpty() ? currentTrack.getDescription() : "Recording by DMD2";
                                String trackColor = currentTrack.getColor() != null && !currentTrack.getColor().isEmpty() ? currentTrack.getColor() : "Red";

                                writer.newLine();
                                writer.append("  <trk>");
                                writer.newLine();
                                writer.append("    <name>" + escapeXml(trackTitle) + "</name>");
                                writer.newLine();
                                writer.append("    <desc>" + escapeXml(trackDesc) + "</desc>");
                                writer.newLine();
                                writer.append("    <extensions>");
                                writer.newLine();
                                writer.append("      <gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("        <gpxx:DisplayColor>" + escapeXml(trackColor) + "</gpxx:DisplayColor>");
                                writer.newLine();
                                writer.append("      </gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("    </extensions>");
                                writer.newLine();
                                writer.append("    <trkseg>");
                            }else{
                                // When no stored track matches, a placeholder trk is still opened
                                // so the points have a parent. Its text differs from the
                                // placeholder used on later track changes.
                                writer.newLine();
                                writer.append("  <trk>");
                                writer.newLine();
                                writer.append("    <name>Track 01</name>");
                                writer.newLine();
                                writer.append("    <desc>Recording 1</desc>");
                                writer.newLine();
                                writer.append("    <extensions>");
                                writer.newLine();
                                writer.append("      <gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("        <gpxx:DisplayColor>Red</gpxx:DisplayColor>");
                                writer.newLine();
                                writer.append("      </gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("    </extensions>");
                                writer.newLine();
                                writer.append("    <trkseg>");
                            }
                        }

                        // Objects.equals treats two null IDs as the same track. On a change, the
                        // open trkseg and trk are closed before the next ones open, so exactly one
                        // trkseg is open at each point.
                        if (previousPoint != null && !Objects.equals(p.getTrackId(), previousPoint.getTrackId())) {
                            // This is one database lookup per change of track, not per point.
                            currentTrack = db.daoTracks().getTrackById(p.getTrackId());
                            if (currentTrack!=null) {
                                String trackTitle = currentTrack.getTitle() != null && !currentTrack.getTitle().isEmpty() ? currentTrack.getTitle() : "Unnamed Track";
                                String trackDesc = currentTrack.getDescription() != null && !currentTrack.getDescription().isEmpty() ? currentTrack.getDescription() : "Recording by DMD2";
                                String trackColor = currentTrack.getColor() != null && !currentTrack.getColor().isEmpty() ? currentTrack.getColor() : "Red";

                                writer.newLine();
                                writer.append("    </trkseg>");
                                writer.newLine();
                                writer.append("  </trk>");


                                writer.newLine();
                                writer.append("  <trk>");
                                writer.newLine();
                                writer.append("    <name>" + escapeXml(trackTitle) + "</name>");
                                writer.newLine();
                                writer.append("    <desc>" + escapeXml(trackDesc) + "</desc>");
                                writer.newLine();
                                writer.append("    <extensions>");
                                writer.newLine();
                                writer.append("      <gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("        <gpxx:DisplayColor>" + escapeXml(trackColor) + "</gpxx:DisplayColor>");
                                writer.newLine();
                                writer.append("      </gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("    </extensions>");
                                writer.newLine();
                                writer.append("    <trkseg>");
                            }else{
                                writer.newLine();
                                writer.append("    </trkseg>");
                                writer.newLine();
                                writer.append("  </trk>");

                                writer.newLine();
                                writer.append("  <trk>");
                                writer.newLine();
                                writer.append("    <name>Unnamed Track</name>");
                                writer.newLine();
                                writer.append("    <desc>Recording by DMD2</desc>");
                                writer.newLine();
                                writer.append("    <extensions>");
                                writer.newLine();
                                writer.append("      <gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("        <gpxx:DisplayColor>Red</gpxx:DisplayColor>");
                                writer.newLine();
                                writer.append("      </gpxx:TrackExtension>");
                                writer.newLine();
                                writer.append("    </extensions>");
                                writer.newLine();
                                writer.append("    <trkseg>");
                            }
                        }

                        writer.newLine();
                        // Coordinates and elevation are built by string concatenation, so their
                        // text is Java's default conversion of the getters' return types.
                        writer.append("      <trkpt lat=\"" + p.getLatitude() + "\" lon=\"" + p.getLongitude() + "\">");
                        writer.newLine();
                        writer.append("        <ele>" + p.getAltitude() + "</ele>");
                        writer.newLine();


                        // The timestamp is read as milliseconds since the epoch and formatted in
                        // UTC, where XXX prints Z, so 0 becomes 1970-01-01T00:00:00.000Z.
                        // Locale.US keeps the output independent of the device locale.
                        final Date date = new Date(p.getTimestamp());
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                        writer.append("        <time>" + sdf.format(date) + "</time>");
                        writer.newLine();
                        writer.append("        <speed>" + (double) p.getSpeed() + "</speed>");
                        writer.newLine();
                        writer.append("      </trkpt>");
                        // Stored after the point is written so the next iteration compares its
                        // track ID with this one.
                        previousPoint = p;
                    }

                    // Closes the trk left open by the last point. This runs only when at least one
                    // point was written, so it always pairs with an opening tag.
                    writer.newLine();
                    writer.append("    </trkseg>");
                    writer.newLine();
                    writer.append("  </trk>");
                }
            }

            writer.newLine();
            writer.append(gpxend);
            writer.flush();

            // Success is judged only by whether the file is present after the final flush.
            return gpsFile2.exists();

        } catch (Exception ignored) {
            // Any failure, from file I/O or from the track lookup, lands here; the exception is
            // dropped and callers see only false.
            return false;
        }
    }
}

/*
 * Writes recorded waypoints and track points to a GPX 1.0 file and reports progress through a
 * callback posted on a handler. saveToFile cleans the file name and writes the XML and gpx
 * headers. It then writes every waypoint, followed by the points grouped into trk/trkseg blocks. A
 * block opens on the first point and reopens whenever a point's track id differs from the current
 * track row. Track headers come from the tracks DAO on the given DbRecorder, with defaults for
 * blank fields. Text fields pass through escapeXml. Any exception inside the write is logged, the
 * writer is closed and false is returned.
 */
package com.renvaren.dmd2_location.recorder;

import android.os.Handler;

import com.renvaren.dmd2_crash_report.SessionLogger;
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
import java.util.TimeZone;

public class GpxRecorderToFile {

    static String xmlHeader="<?xml version='1.0' encoding='Utf-8' standalone='yes' ?>";
    /**
     * Opens the root element. Besides the GPX 1.0 namespace it binds the gpxx prefix, which the
     * DisplayColor extension in every track header uses; without it those elements would have an
     * unbound prefix.
     */
    static String gpxHeader2 = "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" creator=\"www.drivemodedashboard.com\" version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">";
    /**
     * Written after the waypoints and tracks, with its own trailing newline.
     */
    static String gpxend = "</gpx>\n";

    // Escapes user text so it cannot break the GPX markup
    private static String escapeXml(String text){
        // Null becomes empty text.
        if (text==null) return "";
        // & is replaced first so the ampersands of entities added by the later replacements are
        // not escaped again; for example Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Returns true when the file exists after a full write, and false after any exception caught
     * inside the try. Progress goes to 5 before writing, 10 after the waypoints, then up to 100
     * over the points. mDb is used only to look up track rows by id. Null or empty lists are
     * skipped, so with neither list the file holds just the headers and the closing tag.
     */
    public static boolean saveToFile(Handler mainThreadHandler, RecordSavingProgress recordSavingProgress, String fileName, List<EntityRecorderWaypoint> waypointList, List<EntityRecorderPoint> points, DbRecorder mDb, SessionLogger sessionLogger){

        // Progress reaches the listener through the handler's queue, so the listener runs on that
        // handler's thread while this method keeps working.
        mainThreadHandler.post(() -> recordSavingProgress.setProgress(5));

        String fileTitle;

        sessionLogger.logToFile("Location Service: GPX Recorder - Generating GPX file");

        fileTitle = fileName;

        // Swaps eight characters that many file systems reject in names for underscores; for
        // example "Trip 10:30?" becomes "Trip 10_30_". The slash is left alone, so fileName may
        // carry a directory path. These steps run before the try, so a null fileName throws to the
        // caller instead of returning false.
        fileTitle = fileTitle.replace(":", "_");
        fileTitle = fileTitle.replace("|", "_");
        fileTitle = fileTitle.replace("?", "_");
        fileTitle = fileTitle.replace("\\", "_");
        fileTitle = fileTitle.replace("*", "_");
        fileTitle = fileTitle.replace("<", "_");
        fileTitle = fileTitle.replace("\"", "_");
        fileTitle = fileTitle.replace(">", "_");

        File file = new File(fileTitle);
        BufferedWriter buf = null;

        try{

            // false truncates any existing file at this path, so a run that fails midway leaves
            // only what was written so far.
            buf = new BufferedWriter(new FileWriter(file, false));
            buf.append(xmlHeader);
            buf.newLine();
            buf.append(gpxHeader2);

            if (waypointList!=null&&!waypointList.isEmpty()){

                sessionLogger.logToFile("Location Service: GPX Recorder - Generating GPX file -> Adding "+waypointList.size()+" waypoints");

                for (EntityRecorderWaypoint waypoint: waypointList){
                    buf.newLine();
                    // Coordinates and altitude are concatenated as Java number text and need no
                    // escaping; only the text fields go through escapeXml.
                    buf.append("  "+"<wpt lat=\""+waypoint.getLatitude()+"\" lon=\""+waypoint.getLongitude()+"\">");
                    buf.newLine();
                    buf.append("    "+"<ele>"+waypoint.getAltitude()+"</ele>");
                    buf.newLine();
                    buf.append("    "+"<name>"+escapeXml(waypoint.getTitle())+"</name>");
                    buf.newLine();
                    buf.append("    "+"<desc>"+escapeXml(waypoint.getDescription())+"</desc>");
                    buf.newLine();
                    buf.append("    "+"<sym>"+escapeXml(waypoint.getSymbol())+"</sym>");
                    buf.newLine();
                    buf.append("  "+"</wpt>");
                    // Flushing per entry pushes each finished waypoint to the file.
                    buf.flush();
                }
            }

            mainThreadHandler.post(() -> recordSavingProgress.setProgress(10));

            if (points!=null&&!points.isEmpty()){
                // progress starts at 10 and is incremented before use, so progress-10 is the
                // 1-based index of the current point.
                int progress=10;
                // last progress threshold already reported
                int lastReported=0;

                sessionLogger.logToFile("Location Service: GPX Recorder - Generating GPX file -> Adding "+points.size()+" track points");

                EntityRecorderTrack actualTrack=null;
                boolean trackOpened=false;

                for (EntityRecorderPoint point: points){

                    progress++;

                    // Example with 40 points: the first point gives 10+90*1/40 = 12, the last gives
                    // 10+90*40/40 = 100.
                    int newProgress = 10+90*(progress-10)/points.size();

                    if (newProgress>100) newProgress=100;

                    // The else-if chain lets at most one threshold fire per point, and the lowest
                    // unreported one wins. A jump over several thresholds is therefore caught up
                    // over the following points. For example, with 2 points: point 1 gives 55 and
                    // reports 55 through the >10 branch; point 2 gives 100 and reports it through
                    // the >20 branch, so the ==100 branch and its log line are never reached.
                    if (newProgress>10&&lastReported<10){
                        // A lambda needs an effectively final copy, hence one local per branch.
                        int finalNewProgress = newProgress;
                        mainThreadHandler.post(() -> recordSavingProgress.setProgress(finalNewProgress));
                        lastReported=10;
                    }else if (newProgress>20&&lastReported<20){
                        int finalNewProgress1 = newProgress;
                        mainThreadHandler.post(() -> recordSavingProgress.setProgress(finalNewProgress1));
                        lastReported=20;
                    }else if (newProgress>30&&lastReported<30){
                        int finalNewProgress2 = newProgress;
                        mainThreadHandler.post(() -> recordSavingProgress.setProgress(finalNewProgress2));
                        lastReported=30;
                    }else if (newProgress>50&&lastReported<50){
                        int finalNewProgress3 = newProgress;
                        mainThreadHandler.post(() -> recordSavingProgress.setProgress(finalNewProgress3));
                        lastReported=50;
                    }else if (newProgress>70&&lastReported<70){
                        int finalNewProgress4 = newProgress;
                        mainThreadHandler.post(() -> recordSavingProgress.setProgress(finalNewProgress4));
                        lastReported=70;
                    }else if (newProgress>90&&lastReported<90){
                        int finalNewProgress5 = newProgress;
                        mainThreadHandler.post(() -> recordSavingProgress.setProgress(finalNewProgress5));
                        lastReported=90;
                    }else if (newProgress==100&&lastReported<100){
                        sessionLogger.logToFile("Location Service: GPX Recorder - Generating GPX file -> Points added - 100%");
                        int finalNewProgress6 = newProgress;
                        mainThreadHandler.post(() -> recordSavingProgress.setProgress(finalNewProgress6));
                        lastReported=100;
                    }

                    // Runs once, for the first point. It opens a trk and trkseg, with a header
                    // from the track row or fixed defaults when the lookup finds none.
                    if (!trackOpened){
                        trackOpened=true;
                        // The first point's track row becomes the reference that later points are
                        // compared against below.
                        actualTrack = mDb.daoTracks().getTrackById(point.getTrackId());

                        if (actualTrack!=null) {

                            String trackTitle = actualTrack.getTitle();
                            // Null or empty fields fall back to default text, so name, desc and
                            // color are never written empty.
                            if (trackTitle==null||trackTitle.isEmpty()) trackTitle="Unnamed Track";
                            String trackDescription = actualTrack.getDescription();
                            if (trackDescription==null||trackDescription.isEmpty()) trackDescription="Recording by DMD2";
                            String trackColor = actualTrack.getColor();
                            if (trackColor==null||trackColor.isEmpty()) trackColor="Red";

                            buf.newLine();
                            buf.append("  " + "<trk>");
                            buf.newLine();
                            buf.append("    " + "<name>"+escapeXml(trackTitle)+"</name>");
                            buf.newLine();
                            buf.append("    " + "<desc>"+escapeXml(trackDescription)+"</desc>");
                            buf.newLine();
                            buf.append("    " + "<extensions>");
                            buf.newLine();
                            buf.append("      " + "<gpxx:TrackExtension>");
                            buf.newLine();
                            buf.append("        " + "<gpxx:DisplayColor>" + escapeXml(trackColor) + "</gpxx:DisplayColor>");
                            buf.newLine();
                            buf.append("      " + "</gpxx:TrackExtension>");
                            buf.newLine();
                            buf.append("    " + "</extensions>");
                            buf.newLine();
                            buf.append("    " + "<trkseg>");

                        }else{
                            buf.newLine();
                            buf.append("  " + "<trk>");
                            buf.newLine();
                            buf.append("    " + "<name>Track 01</name>");
                            buf.newLine();
                            buf.append("    " + "<desc>Recording 1</desc>");
                            buf.newLine();
                            buf.append("    " + "<extensions>");
                            buf.newLine();
                            buf.append("      " + "<gpxx:TrackExtension>");
                            buf.newLine();
                            buf.append("        " + "<gpxx:DisplayColor>" + "Red" + "</gpxx:DisplayColor>");
                            buf.newLine();
                            buf.append("      " + "</gpxx:TrackExtension>");
                            buf.newLine();
                            buf.append("    " + "</extensions>");
                            buf.newLine();
                            buf.append("    " + "<trkseg>");
                        }

                    }

                    // Runs only while a track row is known. Once a lookup has returned null,
                    // actualTrack stays null, and later points go into the open segment whatever
                    // their track id. For example, ids 1,1,2 with rows for both tracks give two
                    // trk blocks.
                    if (actualTrack!=null) {
                        // The first point already matches the row opened above, so it never
                        // triggers this. Each change closes the open trkseg and trk before
                        // starting a new pair, which keeps the elements balanced.
                        if (point.getTrackId() != actualTrack.getId()) {

                            actualTrack = mDb.daoTracks().getTrackById(point.getTrackId());

                            if (actualTrack != null) {

                                String trackTitle = actualTrack.getTitle();
                                if (trackTitle==null||trackTitle.isEmpty()) trackTitle="Unnamed Track";
                                String trackDescription = actualTrack.getDescription();
                                if (trackDescription==null||trackDescription.isEmpty()) trackDescription="Recording by DMD2";
                                String trackColor = actualTrack.getColor();
                                if (trackColor==null||trackColor.isEmpty()) trackColor="Red";

                                buf.newLine();
                                buf.append("    " + "</trkseg>");
                                buf.newLine();
                                buf.append("  " + "</trk>");

                                buf.newLine();
                                buf.append("  " + "<trk>");
                                buf.newLine();
                                buf.append("    " + "<name>"+escapeXml(trackTitle)+"</name>");
                                buf.newLine();
                                buf.append("    " + "<desc>"+escapeXml(trackDescription)+"</desc>");
                                buf.newLine();
                                buf.append("    " + "<extensions>");
                                buf.newLine();
                                buf.append("      " + "<gpxx:TrackExtension>");
                                buf.newLine();
                                buf.append("        " + "<gpxx:DisplayColor>" + escapeXml(trackColor) + "</gpxx:DisplayColor>");
                                buf.newLine();
                                buf.append("      " + "</gpxx:TrackExtension>");
                                buf.newLine();
                                buf.append("    " + "</extensions>");
                                buf.newLine();
                                buf.append("    " + "<trkseg>");
                            } else {
                                // No row for the new id: the same close and reopen happens, but
                                // with the default name, description and color.
                                buf.newLine();
                                buf.append("    " + "</trkseg>");
                                buf.newLine();
                                buf.append("  " + "</trk>");
                                buf.newLine();
                                buf.append("  " + "<trk>");
                                buf.newLine();
                                buf.append("    " + "<name>Unnamed Track</name>");
                                buf.newLine();
                                buf.append("    " + "<desc>Recording by DMD2</desc>");
                                buf.newLine();
                                buf.append("    " + "<extensions>");
                                buf.newLine();
                                buf.append("      " + "<gpxx:TrackExtension>");
                                buf.newLine();
                                buf.append("        " + "<gpxx:DisplayColor>" + "Red" + "</gpxx:DisplayColor>");
                                buf.newLine();
                                buf.append("      " + "</gpxx:TrackExtension>");
                                buf.newLine();
                                buf.append("    " + "</extensions>");
                                buf.newLine();
                                buf.append("    " + "<trkseg>");
                            }
                        }
                    }

                    buf.newLine();
                    buf.append("      " + "<trkpt lat=\""+point.getLatitude()+"\" lon=\""+point.getLongitude()+"\">");
                    buf.newLine();
                    buf.append("        " + "<ele>"+point.getAltitude()+"</ele>");
                    buf.newLine();

                    // The timestamp is read as epoch milliseconds and printed in UTC, where XXX
                    // yields Z; for example 0 becomes 1970-01-01T00:00:00.000Z.
                    Date date = new Date(point.getTimestamp());
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String time = df.format(date);

                    buf.append("        " + "<time>"+time+"</time>");
                    buf.newLine();
                    buf.append("        " + "<speed>"+(double) point.getSpeed()+"</speed>");
                    buf.newLine();

                    buf.append("      " + "</trkpt>");
                    buf.flush();
                }

                // Closes the last open segment and track. This runs only when points were written,
                // matching the open on the first point.
                buf.newLine();
                buf.append("    " + "</trkseg>");
                buf.newLine();
                buf.append("  " + "</trk>");

            }

            buf.newLine();
            buf.append(gpxend);
            buf.flush();
            buf.close();

            sessionLogger.logToFile("Location Service: GPX Recorder - Generating GPX file -> Finished writing file");

            // Success is judged by whether the file exists after close.
            return file.exists();
        }catch (Exception e){
            // Any failure, whether I/O or a track lookup, is reported with the exception message,
            // and the partly written file stays on disk.
            sessionLogger.reportUnexpectedEvent("Location Service: GPX Recorder - Generating GPX file -> Error: "+e.getMessage());
            if (buf!=null){
                // Closing is attempted quietly so that a second error cannot escape the catch; the
                // method then returns false.
                try { buf.close(); } catch (Exception ignored) {}
            }
        }
        return false;
    }
}

/*
 * Builds the app's GpxFile, GpxTrack and GpxWaypoint objects from a parsed Gpx. convertGpxFile
 * first scans the stored GpxFiles records for the same path to reuse its saved state, saving a new
 * record with state true when none matches. It then builds the GpxFile with tracks from getTracks.
 * Waypoints are converted separately by the public getWaypoints.
 */
package com.renvaren.dmd2_map;

import android.content.SharedPreferences;

import com.renvaren.dmd2_map.DBmodels.GpxFiles;
import com.renvaren.dmd2_map.DataTypes.GpxFile;
import com.renvaren.dmd2_map.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.utils.GpxSettings;
import com.renvaren.dmd2_map.utils.GpxUtils;
import com.renvaren.dmd2_utils.LitePal;
import com.renvaren.gpxparser.domain.Gpx;
import com.renvaren.gpxparser.domain.Track;
import com.renvaren.gpxparser.domain.WayPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.oscim.core.GeoPoint;

public class GpxConverter
{
    public static GpxFile convertGpxFile(MapInstance mapInstance, Gpx gpx, String filePath, String displayName, GpxFile.gpxType type, File parsedFile)
    {
        boolean fileState=true;
        boolean isSet=false;
        List<GpxFiles> all = LitePal.findAll(GpxFiles.class);
        if((all!=null)&&(!all.isEmpty()))
        {
            // The loop does not stop at the first match, so if several records share the path, the
            // state of the last one wins.
            for(GpxFiles a:all)
            {
                if(a.getFilePath().equals(filePath))
                {
                    isSet=true;
                    fileState=a.getState();
                }
            }
        }
        if(!isSet)
        {
            // A new record gets fileState, which is still true here, and is saved at once, so the
            // next load of the same path takes the record branch.
            GpxFiles entry=new GpxFiles();
            entry.setFilePath(filePath);
            entry.setState(fileState);
            entry.setUserFile(type== GpxFile.gpxType.userFile);
            entry.save();
        }
        return new GpxFile(mapInstance,filePath,fileState,getTracks(mapInstance.getPreferences(),gpx.getTracks()),displayName,type,parsedFile);
    }

    private static Collection<GpxTrack> getTracks(SharedPreferences preferences, List<Track> tracks)
    {
        Collection<GpxTrack> gpxTracks=new ArrayList<>();
        // Tracks with no number continue from the last number seen. For example, numbers null, 5,
        // null give 1, 5, 6.
        int realTrackNumber=0;
        for(Track track:tracks)
        {
            // Tracks without segments are skipped and do not advance realTrackNumber.
            if(!track.getTrackSegments().isEmpty())
            {
                int trackNumber;
                if(track.getTrackNumber()!=null)
                {
                    trackNumber= track.getTrackNumber();
                    realTrackNumber=trackNumber;
                }
                else
                {
                    realTrackNumber=realTrackNumber+1;
                    trackNumber=realTrackNumber;
                }
                // The colour int merges the track's own colour with the transparency read from
                // preferences.
                gpxTracks.add(new GpxTrack(track.getTrackName(),track.getTrackDesc(),track.getTrackCmt(), GpxUtils.GetColorInt(track.getTrackColor(),GpxSettings.getTrackTransparency(preferences)),trackNumber,track.getTrackSegments()));
            }
        }
        return gpxTracks;
    }

    public static Collection<GpxWaypoint> getWaypoints(List<WayPoint> points, GpxFile.gpxType type)
    {
        Collection<GpxWaypoint> gpxWaypoints =new ArrayList<>();
        for(WayPoint point:points)
        {
            gpxWaypoints.add(new GpxWaypoint(point.getName(),point.getSym(), point.getDesc(),false,"","",new GeoPoint(point.getLatitude(),point.getLongitude()), type));
        }
        return gpxWaypoints;
    }

}

/*
 * Parses GPX files from disk, turns them into GpxFile objects through GpxConverter, and keeps two
 * lists in step: the File objects already parsed and the GpxFile objects built from them. loadGpx
 * adds to both lists, reorders the map layers and then either animates to the file or refreshes
 * the map. CloseGpxFile removes the file from both lists, from the map and from the database, and
 * deletes it on disk. Database deletions run on a background thread that callers do not wait for.
 */
package com.renvaren.dmd2_map;

import android.util.Log;

import com.renvaren.dmd2_map.DBmodels.GpxFiles;
import com.renvaren.dmd2_map.DataTypes.GpxFile;
import com.renvaren.dmd2_map.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_utils.LitePal;
import com.renvaren.gpxparser.GpxParser;
import com.renvaren.gpxparser.domain.Gpx;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GpxLoader
{
    private final MapInstance mapInstance;
    /**
     * Both lists are created lazily by their getters, so read them through getParsedGpxFiles and
     * getLoadedGpxFiles, not through the fields.
     */
    private List<File> parsedGpxFiles;
    private List<GpxFile> loadedGpxFiles;

    public GpxLoader(MapInstance mapInstance)
    {
        this.mapInstance=mapInstance;
    }

    public List<File> getParsedGpxFiles()
    {
        if(parsedGpxFiles==null)
        {
            parsedGpxFiles=new ArrayList<>();
        }
        return parsedGpxFiles;
    }

    public List<GpxFile> getLoadedGpxFiles()
    {
        if(loadedGpxFiles==null)
        {
            loadedGpxFiles=new ArrayList<>();
        }
        return loadedGpxFiles;
    }

    public boolean loadGpx(File gpxFile, String displayName, GpxFile.gpxType type, boolean focusOnGpx)
    {
        boolean isloaded=false;
        // Loads only a file that exists and is not already in the parsed list. The else branch
        // acts only on a missing user file; one that is already parsed stays as it is.
        if((gpxFile.exists())&&(getParsedGpxFiles().isEmpty()||(getParsedGpxFiles()!=null&&(!getParsedGpxFiles().contains(gpxFile)))))
        {
            if((!getParsedGpxFiles().isEmpty())&&(getParsedGpxFiles().contains(gpxFile)))
            {
                getParsedGpxFiles().remove(gpxFile);
                getLoadedGpxFiles().removeIf(gpxFile1 -> (gpxFile1.getFilePath().equals(gpxFile.getPath()))&&(gpxFile1.removeFromMap()));
            }
            GpxParser gpxParser=new GpxParser();
            Gpx gpx=null;
            // The try-with-resources closes the stream. A read or XML error is only printed, which
            // leaves gpx null, so nothing is added and false is returned.
            try (InputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(gpxFile))))
            {
                gpx= gpxParser.parse(stream);
            }
            catch (IOException | XmlPullParserException e)
            {
                e.printStackTrace();
            }
            if(gpx!=null)
            {
                // The File is recorded before conversion, so a second loadGpx call for the same
                // File fails the contains check above and returns false.
                getParsedGpxFiles().add(gpxFile);
                GpxFile gpxfile = generateGpxFileFromParsed(gpxFile,gpx,gpxFile.getPath(),displayName,type);
                isloaded=true;
                // Waypoints are attached only to user files that actually contain waypoints. Other
                // types get none here.
                if((type==GpxFile.gpxType.userFile)&&((gpx.getWayPoints()!=null)&&(!gpx.getWayPoints().isEmpty())))
                {
                    Collection<GpxWaypoint> gpxWaypointCollection=GpxConverter.getWaypoints(gpx.getWayPoints(), GpxFile.gpxType.userFile);
                    gpxfile.setWaypoints(gpxWaypointCollection);
                }
                getLoadedGpxFiles().add(gpxfile);
                // POI markers go above the new track, and then the scale bar and location marker
                // go above those.
                mapInstance.getPoiLoader().moveLayerToTop();
                mapInstance.getMapLoader().putMyLocationOnTop();
                if(focusOnGpx)
                {
                    mapInstance.getMapAnimator().animateToBoundingBox(gpxfile.getBoundingBox(),false);
                }
                else
                {
                    mapInstance.getMapView().map().updateMap();
                }
            }
        }
        else if((type==GpxFile.gpxType.userFile)&&(!gpxFile.exists()))
        {
            // The call returns at once. The record is deleted later on its own thread.
            removeFileFromDb(gpxFile.getPath());
            isloaded=false;
        }
        return isloaded;
    }

    private void removeFileFromDb(final String name)
    {
        // Only records flagged as user files with an exactly equal path are deleted; every such
        // match is removed.
        Thread thread=new Thread(()->
        {
            List<GpxFiles> all = LitePal.findAll(GpxFiles.class);
            if((all!=null)&&(!all.isEmpty()))
            {
                for(GpxFiles b: all)
                {
                    if(b.getIsUserFile())
                    {
                        if(b.getFilePath().equals(name))
                        {
                            b.delete();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    public void CloseGpxFiles(List<GpxFile> filesToRemove)
    {
        for(GpxFile gpxFile:filesToRemove)
        {
            CloseGpxFile(gpxFile);
        }

    }

    public void CloseGpxFile(GpxFile gpxFile)
    {
        Log.v("DMD2", "Before ParsedGpxFiles Size: " + getParsedGpxFiles().size());
        Log.v("DMD2", "Before LoadedGpxFiles Size: " + getLoadedGpxFiles().size());
        removeFileFromDb(gpxFile.getFilePath());
        gpxFile.removeFromMap();
        // Removal relies on File equality, so getParsedFile must match the File that loadGpx
        // added.
        getParsedGpxFiles().remove(gpxFile.getParsedFile());
        getLoadedGpxFiles().remove(gpxFile);
        // This deletes the file itself from disk, not just its entry. A failure is only logged,
        // and the in-memory removal above has already happened.
        boolean delete=gpxFile.getParsedFile().delete();
        if(!delete)
        {
            Log.v("DMD2", "Failed to delete: " + gpxFile.getParsedFile().getPath());
        }
        Log.v("DMD2", "After ParsedGpxFiles Size: " + getParsedGpxFiles().size());
        Log.v("DMD2", "After LoadedGpxFiles Size: " + getLoadedGpxFiles().size());
    }

    private GpxFile generateGpxFileFromParsed(File gpxFile,Gpx gpx, String path, String displayName, GpxFile.gpxType type)
    {
        return GpxConverter.convertGpxFile(mapInstance,gpx,path,displayName,type,gpxFile);
    }

    public void loadGpxDb()
    {
    }

    public void setAllWaypoints(boolean newState)
    {
        if(getLoadedGpxFiles()!=null)
        {
            for(GpxFile gpxFile: getLoadedGpxFiles())
            {
                // Disabled files keep their current waypoint state.
                if(gpxFile.isEnabled())
                {
                    gpxFile.setWaypointState(newState);
                }
            }
        }
    }

}

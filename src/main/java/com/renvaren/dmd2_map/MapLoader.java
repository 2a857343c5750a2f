/*
 * Builds and maintains the map's layers: a base map joined from offline map files, plus hill
 * shading, buildings, labels, a scale bar and a location marker. Each optional layer is created
 * once on first use and then only toggled with setEnabled. loadInitialMaps must run first: it
 * makes sure the maps directory and the bundled world map exist, installs the base map, applies
 * preferences, adds the location layer and sets mapsAreReady. The state flags record the last
 * value applied, so onResumeChecks re-applies only settings whose preference has changed. Layers
 * added later sit above earlier ones, which is why putMyLocationOnTop removes and re-adds the
 * scale bar and location layer.
 */
package com.renvaren.dmd2_map;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;

import com.renvaren.dmd2_utils.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.bitmap.DefaultSources;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import org.oscim.utils.IOUtils;

public class MapLoader
{
    private final MapInstance mapInstance;
    private VectorTileLayer mainTileLayer=null;
    private MultiMapFileTileSource multiMapFileTileSource=null;
    /**
     * Holds the very collection given to loadInitialMaps, which loadAdditionalMap later changes.
     * That collection must therefore accept add.
     */
    private Collection<File> LoadedMaps;
    public boolean hillShadeState;
    private BitmapTileLayer hillShadeLayer =null;
    private UrlTileSource hillShadeTileSource=null;
    private BuildingLayer mapBuildingLayer=null;
    private LabelLayer labelsLayer=null;
    private MapScaleBar mapScaleBar=null;
    private MapScaleBarLayer mapScaleBarLayer=null;
    private LocationTextureLayer locationLayer=null;
    private Bitmap bitmapArrow=null;
    private Bitmap bitmapMarker=null;
    /**
     * These three flags, together with hillShadeState, are compared with the preferences in
     * onResumeChecks.
     */
    private boolean buildingsState;
    private boolean labelsState;
    private boolean scaleBarState;
    private String mapPath=null;
    /**
     * Set at the end of loadInitialMaps even when the directory or the world map copy failed.
     */
    private boolean mapsAreReady=false;

    public MapLoader(MapInstance mapInstance)
    {
        this.mapInstance=mapInstance;
    }

    public void updateLocationLayer(Location location)
    {
        if(locationLayer!=null)
        {
            if(location!=null)
            {
                // The layer starts out disabled in addLocationIcon and is first turned on here,
                // with the first non-null fix.
                if(!locationLayer.isEnabled())
                {
                    locationLayer.setEnabled(true);
                }
                updateLocationLayerState();
                // In follow_travel mode the position is not pushed from here.
                if(mapInstance.getMapControls().getFollowLocation() != MapControls.followLocationState.follow_travel)
                {
                    locationLayer.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                }
            }
        }
    }

    public void updateLocationLayerState()
    {
        if (locationLayer != null)
        {
            // Centering is turned on only while moving (speed above 0) in follow_travel mode; a
            // stopped or unknown location always turns it off.
            if ((mapInstance.location != null)&&(mapInstance.location.getSpeed() > 0))
            {
                locationLayer.locationRenderer.setCenter(mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel);
            } else
            {
                locationLayer.locationRenderer.setCenter(false);
            }
        }
    }

    public void unCenterLocationLayer()
    {
        if(locationLayer!=null)
        {
            locationLayer.locationRenderer.setCenter(false);
        }
    }

    private String getMapPath()
    {
        if(mapPath==null)
        {
            // The path ends in a slash, so callers append file names directly, for example
            // getMapPath() + "world.map".
            mapPath=mapInstance.getActivity().getFilesDir()+"/Maps/";
        }
        return mapPath;
    }


    public boolean getMapsAreReady()
    {
        return mapsAreReady;
    }

    public void loadInitialMaps(Collection<File> mapList)
    {
        String DirectoryPath = getMapPath();
        File oDirectory = new File(DirectoryPath);
        // Starts as true so that an existing directory counts as success without calling mkdirs.
        boolean directoryResult = true;
        if(!oDirectory.exists())
        {
             directoryResult=oDirectory.mkdirs();
        }
        if(!directoryResult)
        {
            Log.v("MAPDEBUG","Error creating map dir");
        }
        else
        {
            boolean mapSucess=true;
            File map=new File(getMapPath() + "world.map");
            // The bundled world map is copied from assets only when missing; an existing file is
            // used as it is.
            if(!map.exists())
            {
                mapSucess=copyWorldMap();
            }
            if(!mapSucess)
            {
                Log.v("MAPDEBUG","There was an error with the copy of World Map");
            }
            else
            {
                if(mapList==null)
                {
                    mapList=new ArrayList<>();
                }
                // world.map is added after any maps the caller passed, and it is added to the
                // caller's own collection when one is given.
                mapList.add(map);
                // The base map must come first, because setBuildings and setLabelsLayer bind their
                // new layers to mainTileLayer.
                loadMapList(mapList);
                setHillShade(mapInstance.getPreferences().getBoolean("HillShading",false));
                setBuildings(mapInstance.getPreferences().getBoolean("3DBuildings",true));
                setLabelsLayer(mapInstance.getPreferences().getBoolean("Labels",true));
                // In dmd2 UI mode the scale bar is never created, so scaleBarState stays false.
                if(mapInstance.getUiManager().getUiMode()!= UiManager.UiMode.dmd2)
                {
                    setScaleBar(mapInstance.getPreferences().getBoolean("ScaleBar", true));
                }
                setMapTheme(mapInstance.getPreferences().getString("MapTheme","topo"));
            }
        }
        // These run even if the directory or the world map failed, so the location layer exists
        // and onResumeChecks becomes active in every case.
        addLocationIcon();
        mapsAreReady=true;
    }

    private boolean copyWorldMap()
    {
        String worldMapDestination=getMapPath()+"world.map";
        AssetManager assetManager = mapInstance.getActivity().getAssets();
        try (InputStream mapInputStream = assetManager.open("mapsource/world.map"); OutputStream mapOutputStream = new FileOutputStream(worldMapDestination))
        {
            // Copies in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = mapInputStream.read(buffer)) != -1)
            {
                mapOutputStream.write(buffer, 0, read);
            }
            mapOutputStream.flush();
        } catch (Exception e)
        {
            Log.v("DMD2", "Error Copy World Map File " + e.getMessage());
            // Any failure deletes the partial file, so the exists check below reports false
            // instead of leaving a truncated map.
            new File(worldMapDestination).delete();
        }
        File worldMap=new File(getMapPath() + "world.map");
        return worldMap.exists();
    }

    private void loadMapList(Collection<File> mapList)
    {
        LoadedMaps=mapList;
        // Each file gets its own MapFileTileSource, combined into one source. setBaseMap returns
        // the vector layer that buildings and labels bind to.
        multiMapFileTileSource=new MultiMapFileTileSource();
        for(File b:LoadedMaps)
        {
            MapFileTileSource mapFileTileSource =new MapFileTileSource();
            mapFileTileSource.setMapFile(b.getAbsolutePath());
            multiMapFileTileSource.add(mapFileTileSource);
        }
        mainTileLayer = mapInstance.getMapView().map().setBaseMap(multiMapFileTileSource);
    }

    public void loadAdditionalMap(File map)
    {
        // Does nothing until loadInitialMaps has built a non-empty map list and a combined source.
        if((LoadedMaps!=null)&&(!LoadedMaps.isEmpty())&&(multiMapFileTileSource!=null))
        {
            // A new map is added to the existing combined source.
            if(!LoadedMaps.contains(map))
            {
                LoadedMaps.add(map);
                MapFileTileSource mapFileTileSource =new MapFileTileSource();
                mapFileTileSource.setMapFile(map.getAbsolutePath());
                multiMapFileTileSource.add(mapFileTileSource);
            }
            else
            {
                // For a map that is already listed, the old source is closed and the combined
                // source is rebuilt from every listed file.
                multiMapFileTileSource.close();
                multiMapFileTileSource = new MultiMapFileTileSource();
                for (File b : LoadedMaps) {
                    MapFileTileSource mapFileTileSource = new MapFileTileSource();
                    mapFileTileSource.setMapFile(b.getAbsolutePath());
                    multiMapFileTileSource.add(mapFileTileSource);
                }
            }
            // Drops the layer at position 1 of the layer list before setBaseMap installs a fresh
            // base layer.
            mapInstance.getMapView().map().layers().remove(1);
            mainTileLayer = mapInstance.getMapView().map().setBaseMap(multiMapFileTileSource);

            // Buildings and labels are bound to the old mainTileLayer, so they are removed and set
            // to null. The setters then recreate them against the new layer.
            if(mapBuildingLayer!=null)
            {
                mapInstance.getMapView().map().layers().remove(mapBuildingLayer);
                mapBuildingLayer=null;
            }
            setBuildings(mapInstance.getPreferences().getBoolean("3DBuildings",true));

            if(labelsLayer!=null)
            {
                mapInstance.getMapView().map().layers().remove(labelsLayer);
                labelsLayer=null;
            }
            setLabelsLayer(mapInstance.getPreferences().getBoolean("Labels",true));

            // The theme is re-applied for the new tile layer, using the fixed name topo rather
            // than the MapTheme preference.
            setMapTheme("topo");

            // The rebuilt buildings and labels layers were just added on top, so the scale bar and
            // location marker are moved back above them.
            putMyLocationOnTop();

        }
    }

    private void setMapTheme(String themeFileName)
    {
        // Loads themeFileName plus ".xml" from the root of the assets; "topo" becomes topo.xml.
        IRenderTheme theme = ThemeLoader.load(new AssetsRenderTheme(mapInstance.getActivity().getAssets(), "", themeFileName + ".xml"));
        mapInstance.getMapView().map().setTheme(theme,true);
    }

    public void setHillShade(boolean newState)
    {
        hillShadeState=newState;
        // Created once. Later calls only toggle the layer and open or close its tile source.
        if (hillShadeLayer == null)
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            File cacheDirectory = new File(getMapPath() + "/Cache/HillShading/");
            if (!cacheDirectory.exists())
            {
                boolean b = cacheDirectory.mkdirs();
                if (!b)
                {
                    Log.v("DMD2", "Failed to Create HillShading Dir");
                }
            }
            // The HTTP cache for hill-shade tiles is capped at 256 * 1024 * 1024 = 268,435,456
            // bytes.
            builder.cache(new Cache(cacheDirectory, 256 * 1024 * 1024));
            OkHttpEngine.OkHttpFactory factory = new OkHttpEngine.OkHttpFactory(builder);

            hillShadeTileSource = DefaultSources.HIKEBIKE_HILLSHADE.httpFactory(factory).build();
            hillShadeLayer = new BitmapTileLayer(mapInstance.getMapView().map(), hillShadeTileSource);
            mapInstance.getMapView().map().layers().add(hillShadeLayer);
        }
        hillShadeLayer.setEnabled(newState);
        // Closing the source while disabled stops tile fetching; enabling reopens it.
        if(!newState)
        {
            hillShadeTileSource.close();
        }
        else
        {
            hillShadeTileSource.open();
        }
    }

    public void setHillShadeVisibility(boolean visible)
    {
        // hillShadeState is true only after setHillShade has run, and that method creates
        // hillShadeLayer. So the layer is never null here, and when shading is off this call does
        // nothing.
        if(hillShadeState)
        {
            hillShadeLayer.setEnabled(visible);
        }
    }

    /**
     * The layer is created when missing and bound to the mainTileLayer that exists at that time.
     */
    private void setBuildings(boolean newState)
    {
        buildingsState=newState;
        if(mapBuildingLayer==null)
        {
            mapBuildingLayer = new BuildingLayer(mapInstance.getMapView().map(), mainTileLayer,false,false);
            mapInstance.getMapView().map().layers().add(mapBuildingLayer);
        }
        mapBuildingLayer.setEnabled(newState);
    }

    private void setLabelsLayer(boolean newState)
    {
        labelsState=newState;
        if(labelsLayer==null)
        {
            labelsLayer = new LabelLayer(mapInstance.getMapView().map(), mainTileLayer);
            mapInstance.getMapView().map().layers().add(labelsLayer);
        }
        labelsLayer.setEnabled(newState);
    }

    public void setScaleBar(boolean newState)
    {
        scaleBarState=newState;
        if(mapScaleBar==null)
        {
            mapScaleBar = new DefaultMapScaleBar(mapInstance.getMapView().map());
            mapScaleBarLayer = new MapScaleBarLayer(mapInstance.getMapView().map(), mapScaleBar);
            // Customize design
            mapScaleBarLayer.getRenderer().setPosition(GLViewport.Position.BOTTOM_LEFT);
            // The 5-unit offset is scaled by the display scale factor so the gap looks the same on
            // any density.
            mapScaleBarLayer.getRenderer().setOffset(5 * CanvasAdapter.getScale(), 0);
            mapInstance.getMapView().map().layers().add(mapScaleBarLayer);
        }
        mapScaleBarLayer.setEnabled(newState);
    }

    public void addLocationIcon()
    {
        // Square screens and undefined orientation count as portrait, because only landscape is
        // tested.
        boolean isPortrait=mapInstance.getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        int sizeScreen = (Screen.getScreenWidth(mapInstance.getActivity()));
        // Sizes use integer division of the screen width. Landscape uses width/18 for the marker
        // and width/16 for the arrow. Portrait uses width/10 and width/8, so a 1080-pixel width
        // gives 108 and 135.
        int markerSize = sizeScreen / 18;
        int arrowSize = sizeScreen/16;
        if(isPortrait)
        {
            markerSize=sizeScreen/10;
            arrowSize=sizeScreen/8;
        }

        InputStream fisArrow = null;
        try
        {
            fisArrow = mapInstance.getActivity().getResources().openRawResource(R.raw.arrow);
            // If decoding fails, the error is printed and the bitmap keeps its previous value
            // (null on the first call), but the layer is still built.
            bitmapArrow = CanvasAdapter.decodeSvgBitmap(fisArrow, arrowSize, (int) (arrowSize), 100);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            IOUtils.closeQuietly(fisArrow);
        }

        InputStream fisMarker = null;
        try
        {
            fisMarker = mapInstance.getActivity().getResources().openRawResource(R.raw.marker);
            bitmapMarker = CanvasAdapter.decodeSvgBitmap(fisMarker, markerSize, markerSize, 100);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            IOUtils.closeQuietly(fisMarker);
        }

        locationLayer=new LocationTextureLayer(mapInstance.getMapView().map());
        locationLayer.locationRenderer.setBitmapArrow(bitmapArrow);
        locationLayer.locationRenderer.setBitmapMarker(bitmapMarker);
        locationLayer.locationRenderer.animate(true);
        locationLayer.locationRenderer.setAnimate(true);
        locationLayer.locationRenderer.setCallback(mapInstance.getLocationCallBack());
        // The layer stays disabled until a location is known: either here from
        // mapInstance.location or later in updateLocationLayer.
        locationLayer.setEnabled(false);
        if(mapInstance.location!=null)
        {
            locationLayer.locationRenderer.setCenter(false);
            locationLayer.setEnabled(true);
            locationLayer.setPosition(mapInstance.location.getLatitude(),mapInstance.location.getLongitude(),mapInstance.location.getAccuracy());
        }
        // Added last, so the marker sits above every layer added before it.
        mapInstance.getMapView().map().layers().add(locationLayer);
    }

    public void putMyLocationOnTop()
    {
        // The scale bar is moved only while it is enabled. Removing and re-adding a layer places
        // it at the end of the list, above everything else.
        if(scaleBarState)
        {
            if ((mapScaleBarLayer != null) && (mapScaleBarLayer.map() != null))
            {
                mapScaleBarLayer.map().layers().remove(mapScaleBarLayer);
                mapScaleBarLayer.map().layers().add(mapScaleBarLayer);
            }
        }
        if((locationLayer!=null)&&(locationLayer.map()!=null))
        {
            locationLayer.map().layers().remove(locationLayer);
            locationLayer.map().layers().add(locationLayer);
        }
    }

    public void onResumeChecks()
    {
        if(getMapsAreReady())
        {
            // Preference checks and layer changes run on a new thread each time, and only after
            // loadInitialMaps has finished.
            Thread thread=new Thread(()->
            {
                boolean updateMap=false;
                if(mapInstance.getPreferences().getBoolean("HillShading",false)!=hillShadeState)
                {
                    setHillShade(mapInstance.getPreferences().getBoolean("HillShading",false));
                    updateMap=true;
                }
                if(mapInstance.getPreferences().getBoolean("3DBuildings",true)!=buildingsState)
                {
                    setBuildings(mapInstance.getPreferences().getBoolean("3DBuildings",true));
                    updateMap=true;
                }
                if(mapInstance.getPreferences().getBoolean("Labels",true)!=labelsState)
                {
                    setLabelsLayer(mapInstance.getPreferences().getBoolean("Labels",true));
                    updateMap=true;
                }
                if(mapInstance.getPreferences().getBoolean("ScaleBar",true)!=scaleBarState)
                {
                    // In dmd2 mode the setter is skipped, but updateMap is still flagged.
                    if(mapInstance.getUiManager().getUiMode()!= UiManager.UiMode.dmd2)
                    {
                        setScaleBar(mapInstance.getPreferences().getBoolean("ScaleBar", true));
                    }
                    updateMap=true;
                }
                if(updateMap)
                {
                    // The map is refreshed once, and only if at least one setting changed.
                    mapInstance.getMapView().map().updateMap(true);
                }
            });
            thread.start();
        }
    }
}

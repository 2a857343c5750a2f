/*
 * Builds the base map for the app's map view and keeps it up to date. LoadMap picks a maps folder
 * on internal or SD storage, and LoadMapAfterPath makes sure the bundled world map has been copied
 * there. ShowWorldMap then merges the world map, the maps enabled in the database and, through
 * LoadLocationMap, a map matching the current country into one MultiMapFileTileSource. ShowMaps
 * installs that source as the base layer and places the camera, and LoadOtherMapElements adds the
 * building, label, scale bar, location and optional hill shading layers. The fields hold this
 * state between calls, and results such as bad or missing maps, or a need to reorder layers, go
 * back through MapInterface.
 */
package com.renvaren.dmd2launcher.Map.Managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityMapsToLoad;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Classes.Utils;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.DataClasses.OfflineMap;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapPosition;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LocationCallback;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.bitmap.BitmapTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import org.oscim.utils.IOUtils;

public class BaseLayersManager {
    /**
     * Country of the current or last saved position with spaces removed, for example
     * "UnitedKingdom"; map file names and region country lists are matched against it by
     * substring.
     */
    String countryname=null;
    /**
     * Absolute paths of the enabled maps added in ShowWorldMap, so LoadLocationMap does not add
     * the same file a second time.
     */
    List<String> LoadedMaps=null;
    /**
     * Set by ReloadMaps so that the layers are reordered once LoadOtherMapElements has rebuilt
     * them; it is cleared as soon as it is used.
     */
    boolean NeedsOrganize=false;
    /**
     * Combined source handed to the map as its base map; the world map is added to it first and
     * other maps are added on top.
     */
    MultiMapFileTileSource tileSource=null;
    /**
     * Opened once and reused by every new combined source, including the one ReloadMaps builds.
     */
    MapFileTileSource WorldMapTileSource=null;
    /**
     * Layer returned by setBaseMap; the building and label layers are built on it, so they are
     * rebuilt whenever it changes.
     */
    VectorTileLayer tileLayer=null;
    BuildingLayer mapBuildingLayer=null;
    BitmapTileLayer HillShadeLayer=null;
    UrlTileSource shadedTileSource=null;
    LabelLayer LabelsLayer=null;
    public LocationTextureLayer LocationLayer=null;
    Bitmap bitmapArrow=null;
    Bitmap bitmapMarker=null;
    MapScaleBar mapScaleBar=null;
    MapScaleBarLayer mapScaleBarLayer=null;
    /**
     * True once a loaded map is taken to cover the current country; this stops the region search
     * and the folder scan.
     */
    public boolean CurrentCountryLoaded = false;
    /**
     * Only ever set to true in this class, so after one enabled map has loaded, later reloads skip
     * the folder scan and never report that no map was found.
     */
    public boolean ManualSetMapLoaded = false;
    List<EntityMapsToLoad> ManualSetToLoadMaps = null;


    private final MapInterface SendDataInterface;

    public BaseLayersManager(MapInterface SendDataInterface) {
        this.SendDataInterface = SendDataInterface;
    }

    /**
     * Maps folder ending in "/"; every file path and the hill shading cache are built from it, so
     * LoadMap must run before anything else here.
     */
    String MapPath=null;
    /**
     * Uses internal app storage unless the use_sd_for_maps preference is on. If the SD path is not
     * known yet, it asks again after 2000 ms on the main thread and falls back to the internal
     * folder if it is still unknown.
     */
    public void LoadMap(Activity activity){
        MapPath=activity.getExternalFilesDir(null)+"/Maps/";
        if(PreferencesInstance.getInstance().getPreferences(activity).getBoolean("use_sd_for_maps",false)){
            if(MainActivity.SDMapsPath!=null){
                MapPath=MainActivity.SDMapsPath.getAbsolutePath()+"/Maps/";
                LoadMapAfterPath(activity);
            }else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    MainActivity.SDMapsPath=Utils.getSDPath(activity);
                    if(MainActivity.SDMapsPath != null){
                        MapPath = MainActivity.SDMapsPath.getAbsolutePath() + "/Maps/";
                    }
                    LoadMapAfterPath(activity);
                }, 2000);
            }
        }else {
            LoadMapAfterPath(activity);
        }
    }

    /**
     * Creates the folder when it is missing. If the world map is absent, copyWorldMap shows the
     * map itself after a successful copy, so WorldMapStatus stays false here to keep the map from
     * being shown twice.
     */
    private void LoadMapAfterPath(Activity activity){
        File MapDir = new File(MapPath);
        boolean MapDirStatus;
        if(!MapDir.exists()) {
            MapDirStatus = MapDir.mkdirs();
        }else {
            MapDirStatus=true;
        }
        boolean WorldMapStatus;
        File WorldMapFile = new File(MapPath+"world.map");
        if(!WorldMapFile.exists()){
            copyWorldMap(activity);
            WorldMapStatus=false;
        }else{
            WorldMapStatus=true;
        }
        if(MapDirStatus && WorldMapStatus){
            ShowWorldMap(activity);
        }
    }

    /**
     * Streams the asset in 1024-byte chunks and calls ShowWorldMap only after the file has been
     * completely written and closed.
     */
    private void copyWorldMap(Activity activity) {
        InputStream is = null;
        OutputStream out = null;
        String cacheFileName = MapPath+"world.map";
        final AssetManager assetManager =  activity.getAssets();
        boolean copied = false;
        // Copy the bundled world map from the assets into the maps folder
        try {
            is = assetManager.open("mapview/world.map");
            out = new FileOutputStream(cacheFileName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            out.flush();
            out.close();
            copied = true;
            ShowWorldMap(activity);
        } catch (Exception ex){
            Log.v("DMD2","Error Copy World MapFragment File "+ex.getMessage());
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(out);
            // A copy cut short would be taken for the world map on the next start and never
            // copied again.
            if (!copied) new File(cacheFileName).delete();
        }

    }

    /**
     * Resets the per-load state and adds the enabled maps from the database in their listed order.
     * Each one needs its file to exist in MapPath and gets the system locale's language (for
     * example "en") as its preferred label language. If an enabled file name contains the country
     * name (for example "Germany.map" for "Germany"), the country search is skipped.
     */
    private void ShowWorldMap(Activity activity){
        if(activity!=null){
            LoadedMaps = new ArrayList<>();
            CurrentCountryLoaded=false;
            countryname = getCountryName(activity.getApplicationContext());
            countryname=countryname.replace(" ","");
            ManualSetToLoadMaps = (DbInstance.getInstance().getMapsToLoadDb().getEnabledMaps());
            boolean ManualSetEnabled = ManualSetToLoadMaps != null && !ManualSetToLoadMaps.isEmpty();
            // Both sources are created lazily and only once; ReloadMaps replaces tileSource but
            // keeps WorldMapTileSource.
            if (WorldMapTileSource == null) {
                    WorldMapTileSource = new MapFileTileSource();
                    String WorldMapFile = new File(MapPath + "world.map").getAbsolutePath();
                    WorldMapTileSource.setMapFile(WorldMapFile);
            }
            if (tileSource == null) {
                tileSource = new MultiMapFileTileSource();
                tileSource.add(WorldMapTileSource);
            }

            //any selected maps are loaded first
            if (ManualSetEnabled && ManualSetToLoadMaps != null && !ManualSetToLoadMaps.isEmpty()) {
                for(int x=0;x<ManualSetToLoadMaps.size();x++){
                    File Map = new File(MapPath + ManualSetToLoadMaps.get(x).getFilename());
                    if (Map.exists()) {
                        ManualSetMapLoaded=true;
                        MapFileTileSource tileSourceTmp = new MapFileTileSource();
                        String mapFile = new File(MapPath + ManualSetToLoadMaps.get(x).getFilename()).getAbsolutePath();
                        tileSourceTmp.setMapFile(mapFile);
                        String cn = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                        tileSourceTmp.setPreferredLanguage(cn);
                        LoadedMaps.add(mapFile);
                        tileSource.add(tileSourceTmp);
                        String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                        tileSource.setPreferredLanguage(cnm);
                        if(ManualSetToLoadMaps.get(x).getFilename().contains(countryname))CurrentCountryLoaded=true;
                    }
                }

            }
            //Look for a map of the current country only if none of the selected maps covers it
            if(!CurrentCountryLoaded)LoadLocationMap(activity);
            else ShowMaps(activity);
        }

    }

    /**
     * Tries to open the file. On failure it deletes the .map file and the matching .poi file, for
     * example "/Maps/france.map" and "/Maps/france.poi", and returns null so that callers count it
     * as a bad map.
     */
    private MapFileTileSource getMapSource(File MapFile){
        MapFileTileSource Map = new MapFileTileSource();
        Map.setMapFile(MapFile.getAbsolutePath());
        String cn = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        Map.setPreferredLanguage(cn);
        if (Map.open().isSuccess())return Map;
        else{
            boolean deleted = MapFile.delete();
            if(!deleted)Log.v("DMD2","Failed to delete bad map file");
            deleted = new File(MapFile.getAbsolutePath().replace(".map",".poi")).delete();
            if(!deleted)Log.v("DMD2","Failed to delete bad POI file (Probably file does not exist so all is good)");
        }

        return  null;

    }

    /**
     * Searches the region catalogues in a fixed order: Europe, Australia, North America, Africa,
     * Asia, South America. A later region is only checked while no country map has loaded. Inside
     * a region the loop does not stop, so every existing entry whose country list contains the
     * name is added. If a map fails to open, its name is kept, and the last bad name is the one
     * reported.
     */
    private void LoadLocationMap(Activity activity){
        String Filler = "";
        int badMap=0;
        File Map=null;
        OfflineMap offlineMap = new OfflineMap();
        if(!CurrentCountryLoaded){
            OfflineMap[] MapsAvailable = offlineMap.getEurope(activity);
            for (OfflineMap map : MapsAvailable) {
                String filterNamec= map.getCountryNames().replace(" ", "");
                // Spaces are removed from both sides so that multi-word names compare alike. The
                // path check skips files already added as enabled maps.
                if (filterNamec.contains(countryname) && !LoadedMaps.contains(MapPath+map.getFileName())) {
                    Map=new File(MapPath+ map.getFileName());
                    if(Map.exists()) {
                        MapFileTileSource tileSourceTmp = getMapSource(Map);
                        if (tileSourceTmp!=null) {
                            String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSourceTmp.setPreferredLanguage(cnm);
                            tileSource.add(tileSourceTmp);
                            String cnm2 = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSource.setPreferredLanguage(cnm2);
                            CurrentCountryLoaded=true;
                        }
                        else {
                            Filler = map.getName();
                            badMap=1;
                        }
                    }
                }

            }
        }
        if(!CurrentCountryLoaded){
            OfflineMap[] MapsAvailable = offlineMap.getAustralia(activity);
            for (OfflineMap map : MapsAvailable) {
                String filterNamec= map.getCountryNames().replace(" ", "");
                if (filterNamec.contains(countryname) && !LoadedMaps.contains(MapPath+map.getFileName())) {
                    Map=new File(MapPath+ map.getFileName());
                    if(Map.exists()) {
                        MapFileTileSource tileSourceTmp = getMapSource(Map);
                        if (tileSourceTmp!=null) {
                            String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSourceTmp.setPreferredLanguage(cnm);
                            tileSource.add(tileSourceTmp);
                            String cnm2 = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSource.setPreferredLanguage(cnm2);
                            CurrentCountryLoaded=true;
                        } else {
                            Filler = map.getName();
                            badMap=1;
                        }
                    }
                }

            }
        }
        if(!CurrentCountryLoaded){
            OfflineMap[] MapsAvailable = offlineMap.getNorthAmerica(activity);
            for (OfflineMap map : MapsAvailable) {
                String filterNamec= map.getCountryNames().replace(" ", "");
                if (filterNamec.contains(countryname) && !LoadedMaps.contains(MapPath+map.getFileName())) {
                    Map=new File(MapPath+ map.getFileName());
                    if(Map.exists()) {
                        MapFileTileSource tileSourceTmp = getMapSource(Map);
                        if (tileSourceTmp!=null) {

                            String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSourceTmp.setPreferredLanguage(cnm);
                            tileSource.add(tileSourceTmp);
                            String cnm2 = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSource.setPreferredLanguage(cnm2);
                            CurrentCountryLoaded=true;
                        }else {
                            Filler = map.getName();
                            badMap=1;
                        }
                    }
                }

            }
        }
        if(!CurrentCountryLoaded){
            OfflineMap[] MapsAvailable = offlineMap.getAfrica(activity);
            for (OfflineMap map : MapsAvailable) {
                String filterNamec= map.getCountryNames().replace(" ", "");
                if (filterNamec.contains(countryname) && !LoadedMaps.contains(MapPath+map.getFileName())) {
                    Map=new File(MapPath+ map.getFileName());
                    if(Map.exists()) {
                        MapFileTileSource tileSourceTmp = getMapSource(Map);
                        if (tileSourceTmp!=null) {
                            String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSourceTmp.setPreferredLanguage(cnm);
                            tileSource.add(tileSourceTmp);
                            String cnm2 = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSource.setPreferredLanguage(cnm2);
                            CurrentCountryLoaded=true;}
                        else {
                            Filler = map.getName();
                            badMap=1;
                        }
                    }
                }

            }
        }
        if(!CurrentCountryLoaded){
            OfflineMap[] MapsAvailable = offlineMap.getAsia(activity);
            for (OfflineMap map : MapsAvailable) {
                String filterNamec= map.getCountryNames().replace(" ", "");
                if (filterNamec.contains(countryname) && !LoadedMaps.contains(MapPath+map.getFileName())) {
                    Map=new File(MapPath+ map.getFileName());
                    if(Map.exists()) {
                        MapFileTileSource tileSourceTmp = getMapSource(Map);
                        if (tileSourceTmp!=null) {
                            String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSourceTmp.setPreferredLanguage(cnm);
                            tileSource.add(tileSourceTmp);
                            String cnm2 = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSource.setPreferredLanguage(cnm2);
                            CurrentCountryLoaded=true;}
                        else {
                            Filler = map.getName();
                            badMap=1;
                        }
                    }
                }

            }
        }
        if(!CurrentCountryLoaded){
            OfflineMap[] MapsAvailable = offlineMap.getSouthAmerica(activity);
            for (OfflineMap map : MapsAvailable) {
                String filterNamec= map.getCountryNames().replace(" ", "");
                if (filterNamec.contains(countryname) && !LoadedMaps.contains(MapPath+map.getFileName())) {
                    Map=new File(MapPath+ map.getFileName());
                    if(Map.exists()) {
                        MapFileTileSource tileSourceTmp = getMapSource(Map);
                        if (tileSourceTmp!=null) {
                            String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSourceTmp.setPreferredLanguage(cnm);
                            tileSource.add(tileSourceTmp);
                            String cnm2 = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSource.setPreferredLanguage(cnm2);
                            CurrentCountryLoaded=true;
                        }
                        else {
                            Filler = map.getName();
                            badMap=1;
                        }
                    }
                }

            }
        }
        // Last resort when nothing else loaded: open every .map file except the world map. The
        // scan only runs when the folder holds 1 to 6 entries, and the count includes world.map,
        // the Cache folder and .poi files. For example, world.map, Cache and a.map give 3 entries
        // and a.map is tried, while 7 entries skip the scan entirely.
        if(!ManualSetMapLoaded&&!CurrentCountryLoaded){
            MapFileTileSource tileSourceTmp;
            File folder = new File(MapPath);
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null&&listOfFiles.length>0&& listOfFiles.length<7) {
                for (File listOfFile : listOfFiles) {
                    if(listOfFile.getName().contains(".map")&&!listOfFile.getName().contains("world.map")){
                        Map=new File(listOfFile.getAbsolutePath());
                        tileSourceTmp = getMapSource(Map);
                        if (tileSourceTmp!=null) {
                            String cnm = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSourceTmp.setPreferredLanguage(cnm);
                            tileSource.add(tileSourceTmp);
                            String cnm2 = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                            tileSource.setPreferredLanguage(cnm2);
                            CurrentCountryLoaded=true;
                        }
                        else {
                            Filler = listOfFile.getName();
                            badMap=1;
                        }
                    }

                }

            }
        }
        // The map is always shown before reporting. A bad map report takes priority over the
        // no-map report, which is only sent when no enabled, country or scanned map loaded.
        ShowMaps(activity);
        if(badMap==1){
            SendDataInterface.BadMapReport(Filler);
        }else if(!ManualSetMapLoaded&&!CurrentCountryLoaded){
            SendDataInterface.NoMapFound();
        }
    }

    /**
     * Replaces the base layer and places the camera: first the live location, otherwise the saved
     * position when its latitude is non-zero; with neither, the view is left where it was. Any
     * exception is only logged, and the overlay setup is then skipped.
     */
    private void ShowMaps(Activity activity){

        try {
            // Removes the layer at index 1, which this class takes to be the base layer added by
            // the previous setBaseMap call.
            if (tileLayer != null) MapInstance.getInstance().mapView.map().layers().remove(1);
            tileLayer = MapInstance.getInstance().mapView.map().setBaseMap(tileSource);
            if (FusedLocationService.Location != null) {
                // 2 << 17 is 262144 (zoom 18), the scale passed for a fix from the location
                // service; no saved zoom is applied on this path.
                MapInstance.getInstance().mapView.map().setMapPosition(FusedLocationService.Location.getLatitude(), FusedLocationService.Location.getLongitude(), 2 << 17);
            } else {
                if (PreferencesInstance.getInstance().getDouble("MAP-LAST-LAT", 0) != 0) {
                    MapInstance.getInstance().mapView.map().setMapPosition(PreferencesInstance.getInstance().getDouble("MAP-LAST-LAT", 0),
                            PreferencesInstance.getInstance().getDouble("MAP-LAST-LON", 0), 2 << 17);
                    MapPosition mapCurrentPosition = MapInstance.getInstance().mapView.map().getMapPosition();
                    // The saved zoom is used when it is non-zero, otherwise 18, and the move is
                    // animated over 200 ms.
                    if (PreferencesInstance.getInstance().getDouble("MAPZOOM", 0) != 0) {
                        mapCurrentPosition.setZoom(PreferencesInstance.getInstance().getDouble("MAPZOOM", 0));
                    } else {
                        mapCurrentPosition.setZoom(18);
                    }
                    MapInstance.getInstance().mapView.map().animator().animateTo(200, mapCurrentPosition);
                }
            }
            LoadOtherMapElements(activity);

        }catch (Exception ex){
            Log.v("DMD2","BADMAP: "+ex.toString());
        }



    }

    /**
     * Rebuilds the overlays that depend on the current base layer and creates the one-time ones
     * (scale bar, icons, location layer) only on the first call. Hill shading is added without
     * reordering because NeedsOrganize or the caller handles the order.
     */
    private void LoadOtherMapElements(Activity activity){
        boolean HillShade = PreferencesInstance.getInstance().getPreferences(activity).getBoolean("HILLSHADING",false);
        if(HillShadeLayer==null&&HillShade)setMapHillShade(true,false);
        // Building and label layers refer to tileLayer, so the old ones are removed and new ones
        // are built for the new base layer.
        if(mapBuildingLayer!=null)MapInstance.getInstance().mapView.map().layers().remove(mapBuildingLayer);
        mapBuildingLayer = new BuildingLayer(MapInstance.getInstance().mapView.map(), tileLayer, false, false);
        MapInstance.getInstance().mapView.map().layers().add(mapBuildingLayer);
        if(LabelsLayer!=null)MapInstance.getInstance().mapView.map().layers().remove(LabelsLayer);
        LabelsLayer = new LabelLayer(MapInstance.getInstance().mapView.map(), tileLayer);
        MapInstance.getInstance().mapView.map().layers().add(LabelsLayer);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        // Icon sizes scale with screen width: 1080 px gives a 60 px arrow and a 54 px marker in
        // landscape, and 108 px and 90 px in portrait.
        int ArrowWidth = w/18;
        int MarkerWidth = w/20;

        if(MainActivity.PortraitMode){
            ArrowWidth = w/10;
            MarkerWidth = w/12;

        }
        // Pinned bottom left, with an x offset of w/48. When auto_hide_bm is on, the y offset is
        // h/48, for example 40 px on a 1920 px tall screen; otherwise it is h/7, about 274 px, so
        // it sits higher.
        if(mapScaleBar==null||mapScaleBarLayer==null){
            boolean auto_hide_br = PreferencesInstance.getInstance().Preferences.getBoolean("auto_hide_bm",false);
            mapScaleBar = new DefaultMapScaleBar(MapInstance.getInstance().mapView.map());
            mapScaleBarLayer = new MapScaleBarLayer(MapInstance.getInstance().mapView.map(), mapScaleBar);
            mapScaleBarLayer.getRenderer().setPosition(GLViewport.Position.BOTTOM_LEFT);
            if(auto_hide_br){
                mapScaleBarLayer.getRenderer().setOffset(w/48f, h/48f);
            }else{
                mapScaleBarLayer.getRenderer().setOffset(w/48f, h/7f);
            }
            MapInstance.getInstance().mapView.map().layers().add(mapScaleBarLayer);
        }
        // The theme is applied again on every rebuild, from the MAPTYPE preference, which defaults
        // to "STD".
        String MapType = PreferencesInstance.getInstance().getPreferences(activity).getString("MAPTYPE","STD");
        setMapType(MapType,activity);
        // The SVG icons are decoded only once, at the sizes worked out above; a failed decode only
        // prints the stack trace and leaves that bitmap null.
        if(bitmapArrow==null||bitmapMarker==null) {
            InputStream is=null;
            try {
                is = activity.getResources().openRawResource(R.raw.arrow);
                bitmapArrow = CanvasAdapter.decodeSvgBitmap(is, ArrowWidth, ArrowWidth, 100);
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                IOUtils.closeQuietly(is);
            }

            try {
                is = activity.getResources().openRawResource(R.raw.marker);
                bitmapMarker = CanvasAdapter.decodeSvgBitmap(is, MarkerWidth, MarkerWidth, 100);
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                IOUtils.closeQuietly(is);
            }

        }
        // Created once and added disabled; other code turns it on through the public field. The
        // callback reports rotation only when MainActivity.CurrentLocation has a bearing, and
        // otherwise returns 0.
        if(LocationLayer==null){
            LocationLayer = new LocationTextureLayer(MapInstance.getInstance().mapView.map());
            LocationLayer.locationRenderer.setBitmapArrow(bitmapArrow);
            LocationLayer.locationRenderer.setBitmapMarker(bitmapMarker);
            LocationLayer.locationRenderer.animate(true);
            LocationLayer.locationRenderer.setAnimate(true);
            LocationLayer.locationRenderer.setCallback(new LocationCallback() {
                @Override
                public boolean hasRotation() {
                    return MainActivity.CurrentLocation != null && MainActivity.CurrentLocation.hasBearing();
                }

                @Override
                public float getRotation() {
                    return MainActivity.CurrentLocation != null && MainActivity.CurrentLocation.hasBearing() ? MainActivity.CurrentLocation.getBearing() : 0;
                }
            });
            LocationLayer.setEnabled(false);
            MapInstance.getInstance().mapView.map().layers().add(LocationLayer);
        }
        if(NeedsOrganize){
            NeedsOrganize=false;
            OrganizeLayers();
        }
    }

    /**
     * Enabling builds a remote bitmap tile layer (maximum zoom 22, 40% opacity) whose HTTP
     * responses are cached on disk under the maps folder, up to 256 MiB (268435456 bytes).
     * Enabling while a layer exists, or disabling while none exists, does nothing. Disabling
     * removes the layer and closes its source, so the next enable builds new ones.
     */
    public void setMapHillShade(boolean state,boolean Organise){
        if(state) {
            if(HillShadeLayer==null){
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                File TileCacheDir = new File(MapPath+"/Cache/hillshading/");
                if (!TileCacheDir.exists()) {
                    boolean status = TileCacheDir.mkdirs();
                    if (!status) {
                        Log.v("DMD2", "Failed to Create HillShading Dir");
                    }
                }
                builder.cache(new Cache(TileCacheDir, 256 * 1024 * 1024));

                shadedTileSource =
                        BitmapTileSource.builder()
                                .url("https://stamen-tiles.a.ssl.fastly.net/terrain-background")

                                .zoomMax(22)
                                .alpha(0.4f)
                                .httpFactory(new OkHttpEngine.OkHttpFactory(builder))
                                .build();

                HillShadeLayer = new BitmapTileLayer(MapInstance.getInstance().mapView.map(), shadedTileSource);
                MapInstance.getInstance().mapView.map().layers().add(HillShadeLayer);
            }
        }else {
            if(HillShadeLayer!=null){
                MapInstance.getInstance().mapView.map().layers().remove(HillShadeLayer);
                shadedTileSource.close();
                HillShadeLayer=null;
            }

        }
        if(Organise)OrganizeLayers();
    }

    /**
     * Layer ordering is left to the MapInterface implementation, and false is always passed.
     */
    public void OrganizeLayers(){
        SendDataInterface.OrganizeMapLayers(false);
    }

    /**
     * Closes the old combined source and starts again from ShowWorldMap with a new one that reuses
     * the world map. NeedsOrganize makes LoadOtherMapElements reorder the layers at the end of the
     * rebuild.
     */
    public void ReloadMaps(Activity activity){
        NeedsOrganize=true;
        if(tileSource!=null){
            try {
                tileSource.close();
            }catch (Exception ex){
                Log.v("DMD2",ex.toString());
            }
        }
        tileSource = new  MultiMapFileTileSource();
        if(WorldMapTileSource!=null)tileSource.add(WorldMapTileSource);
        ShowWorldMap(activity);
    }


    /**
     * "STD" selects default.xml and any other value selects topo.xml from the app assets; the map
     * is then redrawn. Load errors are only logged, and the previous theme stays in place.
     */
    public void setMapType(String MapType,Activity activity){
        try {
            // THEME rendering style


            if(MapType.equals("STD")){
                MapInstance.getInstance().mapView.map().setTheme(ThemeLoader.load(new AssetsRenderTheme(activity.getApplicationContext().getAssets(), "", "default.xml")), true);

            }else{
                MapInstance.getInstance().mapView.map().setTheme(ThemeLoader.load(new AssetsRenderTheme(activity.getApplicationContext().getAssets(), "", "topo.xml")), true);

            }
            MapInstance.getInstance().mapView.map().updateMap(true);
        }catch (Exception ex){
            Log.v("DMD2",ex.toString());
        }



    }

    /**
     * Reverse geocodes one address in English from the live location or, without one, from the
     * last saved map position. On a geocoder error or an empty result it uses the device locale's
     * country name, which comes in the display language and may not be English. Below Android N,
     * the path without a live location skips geocoding.
     */
    private static String getCountryName(Context activity) {
        if (FusedLocationService.Location != null) {
            Geocoder geocoder = new Geocoder(activity, Locale.ENGLISH);
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(
                        FusedLocationService.Location.getLatitude(),
                        FusedLocationService.Location.getLongitude(),
                        // get just a single address.
                        1);
            } catch (IOException ioException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return activity.getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
                } else {
                    // Below Android N this returns the display name of the locale's country.
                    return activity.getResources().getConfiguration().locale.getDisplayCountry();
                }
            }

            // Handle case where no address was found.
            if (addresses == null || addresses.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return activity.getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
                } else {
                    return activity.getResources().getConfiguration().locale.getDisplayCountry();
                }
            } else {
                Address address = addresses.get(0);
                return address.getCountryName();
            }
        }else{
            // Reads the saved position from the default shared preferences file, named after the
            // package with the _preferences suffix.
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            double lat = Utils.getDouble(prefs,"MAP-LAST-LAT");
            double lon = Utils.getDouble(prefs,"MAP-LAST-LON");
            Geocoder geocoder = new Geocoder(activity, Locale.ENGLISH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                    if(addresses!=null&&!addresses.isEmpty()){
                        return addresses.get(0).getCountryName();
                    }else{
                        return activity.getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
                    }
                } catch (IOException e) {
                    return activity.getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
                }

            } else {
                return activity.getResources().getConfiguration().locale.getDisplayCountry();

            }


        }
    }

}

/*
 * Turns a latitude/longitude into a road name for display. When the device is online and the Play
 * Store check passes, the platform Geocoder is asked first, and its thoroughfare, first address
 * line or locality is cut down to the text before any comma. If that path is skipped, gets null or
 * throws, the offline path runs. It reads label ways from every loaded map file whose bounding box
 * holds the point and keeps the way with the closest vertex across all sources. It uses that way's
 * name or ref tag when the vertex lies closer than 50; otherwise the localized unnamed-road string
 * is returned.
 */
package com.renvaren.dmd2_map.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmd2_utils.Information;

import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.Way;

public class RoadNameReverse {
    public String getRoadName(Context context, List<MapFileTileSource> mapSources, double lat, double lon){
        String roadName;
        // Both checks must pass before any network lookup; otherwise control goes straight to the
        // map-file search below.
        if(CheckInternetStatus.isConnected(context)&& Information.checkPlayStoreAvailable(context))
        {
            Geocoder g1 = new Geocoder(context);
            try {
                // Asks for at most one result; an empty list makes get(0) throw, which the catch
                // absorbs, so the map-file search runs instead.
                List<Address> address_list = g1.getFromLocation(lat, lon, 1);
                // A null result also falls through to the map-file search rather than returning.
                if(address_list != null) {

                    Address loc = address_list.get(0);
                    // Fallback order is thoroughfare, then first address line, then locality, and
                    // the unnamed-road string if all three are null.
                    roadName = context.getString(R.string.reverse_geo_unnamed_road);
                    if (loc.getThoroughfare() != null) {
                        roadName = loc.getThoroughfare();

                    } else if (loc.getAddressLine(0) != null) {
                        roadName = loc.getAddressLine(0);

                    } else {
                        if (loc.getLocality() != null) {
                            roadName = loc.getLocality();

                        }
                    }
                    // Placeholder or blank-looking values are swapped for the locality when one
                    // exists; a null locality leaves the value as it was.
                    if (roadName.equals("Unnamed Road") || roadName.isEmpty() || roadName.equals(" ") || roadName.equals(",") ||roadName.equals(" ,")) {
                        if(loc.getLocality() != null)
                        {
                            roadName = loc.getLocality();
                        }

                    }

                    // Keeps only the text before the first comma, so "Main St, Town" becomes "Main
                    // St". For a bare "," split returns an empty array, hence the length check,
                    // and the value stays ",".
                    if(roadName.contains(","))
                    {
                        String [] roadSplit = roadName.split(",");
                        if(roadSplit.length > 0)
                        {
                            roadName = roadSplit[0];
                        }
                    }
                    return roadName;
                }
            } catch (Exception ex) {
                Log.v("GeoCode", ex.toString());
            }
        }


        // Works at zoom level 19, where the map size from getMapSize sets the pixel scale for the
        // conversions below.
        final long mapSize = MercatorProjection.getMapSize((byte) 19);
        //Convert the position to pixel coordinates at zoom 19
        double mapPositionX = MercatorProjection.longitudeToPixelX(lon, mapSize);
        double mapPositionY = MercatorProjection.latitudeToPixelY(lat, mapSize);

        // Half-width of the search window in zoom-19 pixels. The four tile indices below differ
        // only when the point lies within this distance of a tile edge, so parent and child are
        // usually the same tile.
        float boundary = 0.0001F;

        int tileLeft = MercatorProjection.pixelXToTileX(mapPositionX - boundary, (byte) 19);
        int tileRight = MercatorProjection.pixelXToTileX(mapPositionX + boundary, (byte) 19);
        int tileTop = MercatorProjection.pixelYToTileY(mapPositionY - boundary, (byte) 19);
        int tileBottom = MercatorProjection.pixelYToTileY(mapPositionY + boundary, (byte) 19);

        Tile parent = new Tile(tileLeft, tileTop, (byte) 19);
        Tile child = new Tile(tileRight, tileBottom, (byte) 19);
        // Reset to the default because the online branch may have been skipped, or may have thrown
        // after assigning.
        roadName = context.getString(R.string.reverse_geo_unnamed_road);
        // distance and tempWay persist across all map sources, so the nearest way is chosen over
        // every source, not per file.
        double distance = 0;
        Way tempWay = null;
        if(mapSources != null &&mapSources.isEmpty() == false) {
            for (MapFileTileSource mapSource : mapSources) {
                // A source is searched only while the map is not destroyed, when its map info,
                // bounding box and comment are all present, and when the box contains the point.
                if (MapInstance.DESTROYED == false && mapSource.getMapInfo() != null && mapSource.getMapInfo().boundingBox != null &&
                        mapSource.getMapInfo().comment != null &&
                        mapSource.getMapInfo().boundingBox.contains(new GeoPoint(lat, lon))) {
                    try {

                        // Expects the data source to be an OverzoomTileDataSource wrapping a
                        // MapDatabase; any exception here or in the read is swallowed and the next
                        // source is tried.
                        MapDatabase mapDatabase = (MapDatabase) ((OverzoomTileDataSource) mapSource.getDataSource()).getDataSource();
                        // Reads label ways for the tile range from parent (top-left) to child
                        // (bottom-right).
                        MapReadResult mapReadResult = mapDatabase.readLabels(parent, child);
                        if (mapReadResult.ways.isEmpty() == false) {

                            for (Way tile : mapReadResult.ways) {
                                // Every DESTROYED check breaks out of its loop, so the scan stops
                                // once the map instance is torn down.
                                if (MapInstance.DESTROYED == false) {
                                    // The first way seen sets the baseline; later ways replace it
                                    // only when strictly closer, so on a tie the earlier way wins.
                                    if (tempWay == null) {
                                        Double dist = null;
                                        // A way's distance is the minimum over all its vertices,
                                        // measured with altitude 0 at both ends; points between
                                        // vertices are not considered.
                                        for (int line = 0; line < tile.geoPoints.length; line++) {
                                            if (MapInstance.DESTROYED == false) {
                                                for (int point = 0; point < tile.geoPoints[line].length; point++) {
                                                    if (MapInstance.DESTROYED == false) {
                                                        if (dist == null) {
                                                            dist = GpxUtils.Distance(lat, lon, 0, tile.geoPoints[line][point].getLatitude(), tile.geoPoints[line][point].getLongitude(), 0);
                                                        } else {
                                                            double _dist = GpxUtils.Distance(lat, lon, 0, tile.geoPoints[line][point].getLatitude(), tile.geoPoints[line][point].getLongitude(), 0);
                                                            if (_dist < dist) {
                                                                dist = _dist;
                                                            }
                                                        }
                                                    } else break;
                                                }
                                            } else break;

                                        }
                                        //The first way found is taken as the current nearest one
                                        tempWay = tile;
                                        distance = dist;
                                    }else
                                    {
                                        Double dist=null;
                                        for(int line =0; line < tile.geoPoints.length; line++)
                                        {

                                            if(MapInstance.DESTROYED == false) {
                                                for(int point =0; point < tile.geoPoints[line].length;point++) {
                                                    if(MapInstance.DESTROYED == false) {
                                                        if (dist == null) {
                                                            dist = GpxUtils.Distance(lat, lon, 0, tile.geoPoints[line][point].getLatitude(), tile.geoPoints[line][point].getLongitude(), 0);
                                                        } else {
                                                            double _dist = GpxUtils.Distance(lat, lon, 0, tile.geoPoints[line][point].getLatitude(), tile.geoPoints[line][point].getLongitude(), 0);
                                                            if (_dist < dist) {
                                                                dist = _dist;
                                                            }
                                                        }
                                                    }else break;
                                                }
                                            }else break;
                                        }
                                        // Replaces the current best only on a strictly smaller
                                        // vertex distance.
                                        if (dist < distance) {
                                            distance = dist;
                                            tempWay = tile;

                                        }
                                    }
                                } else break;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        if(tempWay != null)
        {
            // The closest vertex must be nearer than 50, in the units GpxUtils.Distance returns; a
            // farther match leaves the unnamed-road string.
            if(distance < 50)
            {
                String name = null;
                String ref = null;
                for(Tag tag: tempWay.tags)
                {
                    // Any key containing "name" or "ref" matches, and a later matching tag
                    // overwrites an earlier one; ";" separators become " - ", so "A1;A2" reads "A1
                    // - A2".
                    if(tag.key.contains("name"))
                    {
                        name = tag.value.replace(";"," - ");
                    }
                    if(tag.key.contains("ref"))
                    {
                        ref = tag.value.replace(";"," - ");
                    }

                }
                // A name tag is preferred over ref; with neither, the default string stays.
                if(name != null)
                {
                    roadName = name;
                }else if (ref != null)
                {
                    roadName = ref;
                }
            }
        }
        return roadName;
    }
}

/*
 * Describes one map offered by the server, paired with its local download record when one exists.
 * That record drives updateAvailable and the row states in the adapters, and getFileName derives
 * the on-disk name from the URL.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

import com.renvaren.dmd2_map.RoomDB.EntityDownloadedMaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapDownloaderData {
    private final String serverId;
    private final String country;
    private final String continent;
    private final String date;
    private final String calcFiles;
    private final long size;

    /**
     * Null when the map is not downloaded. setEntity and removeEntity change it after
     * construction.
     */
    private EntityDownloadedMaps localEntity;
    private String url;

    public String getServerId() {
        return serverId;
    }

    public String getCountry() {
        return country;
    }

    public String getContinent() {
        return continent;
    }

    public String getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Splits the normalized grid string on commas into a new list on each call, e.g.
     * "E5_N45,E10_N45" gives two names. Null gives an empty list.
     */
    public List<String> getCalcFiles() {
        if (calcFiles == null) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(calcFiles.split(",")));
    }

    public EntityDownloadedMaps getLocalEntity() {
        return localEntity;
    }

    public void setEntity(EntityDownloadedMaps localEntity) {
        this.localEntity = localEntity;
    }

    public void removeEntity(){
        localEntity = null;
    }

    public MapDownloaderData(String serverId, String country, String continent, String date, long size, String url, String calcFiles, EntityDownloadedMaps localEntity) {
        this.serverId = serverId;
        this.country = country;
        this.continent = continent;
        this.date = date;
        this.size = size;
        this.url = url;
        // Drops newlines, removes spaces beside commas, collapses double spaces, then turns the
        // remaining spaces into underscores. For example, "E5 N45 , E10 N45" becomes
        // "E5_N45,E10_N45".
        this.calcFiles = calcFiles.replace("\n","").replace(", ",",").replace(" ,",",").replace("  "," ").replace(" ","_");
        this.localEntity = localEntity;
    }

    /**
     * Takes the trimmed text after the last slash, e.g. .../maps/france.map gives france.map. A
     * URL without a slash is returned whole, and a null URL gives "".
     */
    public String getFileName(){
        String fileName;
        String finalUrl = url;
        if (finalUrl != null && finalUrl.contains("/")) {
            fileName = finalUrl.substring(finalUrl.lastIndexOf('/') + 1).trim();
        }else if (finalUrl!= null) {
            fileName = finalUrl;
        }else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * True only when a local record exists and its date string differs from the server's date. A
     * map that is not downloaded never counts as an update.
     */
    public boolean updateAvailable() {
        if (localEntity!=null) {
            return !date.equals(localEntity.getDate());
        }
        return false;
    }

}

/*
 * Represents one downloadable map from the server list, paired with an optional local database
 * entity. Besides the fixed server fields, it carries mutable download state (progress, message
 * and an abort flag) that is set while a download runs and read by the list adapters. The local
 * entity can be attached, replaced or removed after construction, which changes what
 * updateAvailable returns and which state the country row shows.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MapDownloaderData {
    private final String country;
    private boolean abortDownload = false;
    private int downloadProgress = 0;
    private String downloadMessage="";
    private final String continent;
    private final String date;
    private final long size;
    private final String serverId;
    private final String calcFiles;
    private String url;
    private EntityDownloadedMaps localEntity;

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

    public void setUrl(String url) { this.url = url;}

    /**
     * Returns a new mutable list on each call. An empty string yields one empty element, since
     * String.split keeps a lone empty token.
     */
    public List<String> getCalcFiles() {
        if (calcFiles == null){
            return new ArrayList<>();
        }

        return new ArrayList<String>(Arrays.asList(calcFiles.split(",")));
    }

    public String getGrid(){
        return calcFiles;
    }

    public EntityDownloadedMaps getLocalEntity() {
        return localEntity;
    }

    public void setEntity(EntityDownloadedMaps entity) {
        this.localEntity=entity;
    }

    public void removeEntity(){
        this.localEntity=null;
    }

    /**
     * calcFiles must be non-null because it is normalized right away. Newlines are removed, spaces
     * next to commas are dropped, each pair of spaces becomes one, and the remaining spaces become
     * underscores, so "a b, c" becomes "a_b,c".
     */
    public MapDownloaderData(String serverId, String country, String continent, String date, long size, String url, String calcFiles, EntityDownloadedMaps localEntity) {
        String formatedCalcFiles = calcFiles.replace("\n","").replace(", ",",").replace(" ,",",").replace("  "," ").replace(" ","_");
        this.serverId=serverId;
        this.country= country;
        this.continent=continent;
        this.date=date;
        this.size=size;
        this.url=url;
        this.calcFiles=formatedCalcFiles;
        this.localEntity=localEntity;
    }

    public boolean getAbortDownload(){
        return abortDownload;
    }

    public void setAbortDownload(boolean abort){
        this.abortDownload=abort;
    }

    /**
     * Takes the trimmed text after the last slash, so "maps/de.map" gives "de.map". A url without
     * a slash is returned unchanged, and a null url gives an empty string.
     */
    public String getFileName(){
        if (url != null && url.contains("/")) {
            return url.substring(url.lastIndexOf('/') + 1).trim();
        }
        return Objects.requireNonNullElse(url, "");

    }

    /**
     * Only an attached local entity with a different date counts as an update; with no entity the
     * result is always false.
     */
    public boolean updateAvailable(){
        if (localEntity!=null){
            return !date.equals(localEntity.getDate());
        }
        return false;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getDownloadMessage() {
        return downloadMessage;
    }

    public void setDownloadMessage(String downloadMessage) {
        this.downloadMessage = downloadMessage;
    }
}

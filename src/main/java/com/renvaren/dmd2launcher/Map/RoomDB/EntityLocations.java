package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A saved place (My Locations), with its sync state. */
@Entity(tableName = "locations")
public class EntityLocations {

    @PrimaryKey(autoGenerate = true)
    public long id;

    private String title;
    private String description;
    private String symbol;
    @ColumnInfo(name = "public")
    private boolean isPublic;
    private boolean approved;
    private String continent;
    private String country;
    private String category;
    private String main_category;
    private String tags;
    private String ground;
    private String crowded;
    private String best_time;
    private String vehicle;
    private String address;
    private String website;
    private String phone;
    private String warnings;
    private String image1_url;
    private String image2_url;
    private String youtube;
    private String grid1;
    private String grid2;
    private String grid3;
    private String grid4;
    private String server_id;
    private long local_updated_at;
    private long remote_updated_at;
    private long last_synced_at;
    private boolean is_deleted;
    private long deleted_at;
    private boolean is_dirty;
    private String pending_action;
    private boolean has_conflict;
    private double latitude;
    private double longitude;
    private double altitude;
    private boolean ShowOnMap;
    private boolean ShowLineOnMap;
    private boolean is_favorite;
    private String favorite_id;
    private String favorite_original_id;

    public EntityLocations() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public boolean getPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean getApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMain_category() {
        return main_category;
    }

    public void setMain_category(String main_category) {
        this.main_category = main_category;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getGround() {
        return ground;
    }

    public void setGround(String ground) {
        this.ground = ground;
    }

    public String getCrowded() {
        return crowded;
    }

    public void setCrowded(String crowded) {
        this.crowded = crowded;
    }

    public String getBest_time() {
        return best_time;
    }

    public void setBest_time(String best_time) {
        this.best_time = best_time;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWarnings() {
        return warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public String getImage1_url() {
        return image1_url;
    }

    public void setImage1_url(String image1_url) {
        this.image1_url = image1_url;
    }

    public String getImage2_url() {
        return image2_url;
    }

    public void setImage2_url(String image2_url) {
        this.image2_url = image2_url;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getGrid1() {
        return grid1;
    }

    public void setGrid1(String grid1) {
        this.grid1 = grid1;
    }

    public String getGrid2() {
        return grid2;
    }

    public void setGrid2(String grid2) {
        this.grid2 = grid2;
    }

    public String getGrid3() {
        return grid3;
    }

    public void setGrid3(String grid3) {
        this.grid3 = grid3;
    }

    public String getGrid4() {
        return grid4;
    }

    public void setGrid4(String grid4) {
        this.grid4 = grid4;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public long getLocal_updated_at() {
        return local_updated_at;
    }

    public void setLocal_updated_at(long local_updated_at) {
        this.local_updated_at = local_updated_at;
    }

    public long getRemote_updated_at() {
        return remote_updated_at;
    }

    public void setRemote_updated_at(long remote_updated_at) {
        this.remote_updated_at = remote_updated_at;
    }

    public long getLast_synced_at() {
        return last_synced_at;
    }

    public void setLast_synced_at(long last_synced_at) {
        this.last_synced_at = last_synced_at;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public long getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(long deleted_at) {
        this.deleted_at = deleted_at;
    }

    public boolean getIs_dirty() {
        return is_dirty;
    }

    public void setIs_dirty(boolean is_dirty) {
        this.is_dirty = is_dirty;
    }

    public String getPending_action() {
        return pending_action;
    }

    public void setPending_action(String pending_action) {
        this.pending_action = pending_action;
    }

    public boolean getHas_conflict() {
        return has_conflict;
    }

    public void setHas_conflict(boolean has_conflict) {
        this.has_conflict = has_conflict;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public boolean getShowOnMap() {
        return ShowOnMap;
    }

    public void setShowOnMap(boolean ShowOnMap) {
        this.ShowOnMap = ShowOnMap;
    }

    public boolean getShowLineOnMap() {
        return ShowLineOnMap;
    }

    public void setShowLineOnMap(boolean ShowLineOnMap) {
        this.ShowLineOnMap = ShowLineOnMap;
    }

    public boolean getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public String getFavorite_id() {
        return favorite_id;
    }

    public void setFavorite_id(String favorite_id) {
        this.favorite_id = favorite_id;
    }

    public String getFavorite_original_id() {
        return favorite_original_id;
    }

    public void setFavorite_original_id(String favorite_original_id) {
        this.favorite_original_id = favorite_original_id;
    }
}

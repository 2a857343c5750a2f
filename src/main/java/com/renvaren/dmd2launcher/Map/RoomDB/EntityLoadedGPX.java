/*
 * Holds one row of loaded_gpx, keyed by file path, with display flags, a title, a sort position
 * and a file type number. DaoEntityLoadedGPX_Impl reads and writes the columns through these
 * getters and setters, one column per field.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "loaded_gpx")
public class EntityLoadedGPX {


    /**
     * As the primary key, path allows one row per path; a rename goes through editPath, and
     * inserting the new path instead would leave the old row in place.
     */
    @PrimaryKey
    @NonNull
    private String path;

    /**
     * Every field except path starts at false, 0 or null until it is set, because the constructor
     * takes only the path.
     */
    private boolean show;
    private boolean userType;
    private String title;
    private boolean reverted;
    private boolean trackwpt;
    private boolean routewpt;
    private int sortorder;
    private boolean pointsToLine;
    private int filetype;



    /**
     * The only constructor; the DAO calls it for each row it reads and then fills the remaining
     * fields through the setters.
     */
    public EntityLoadedGPX(String path)
    {
        this.path=path;

    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }


    public boolean getUserType() {
        return userType;
    }

    public void setUserType(boolean userType) {
        this.userType = userType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getReverted() {
        return reverted;
    }

    public void setReverted(boolean reverted) {
        this.reverted = reverted;
    }

    public boolean getTrackwpt() {
        return trackwpt;
    }

    public void setTrackwpt(boolean trackwpt) {
        this.trackwpt = trackwpt;
    }

    public boolean getRoutewpt() {
        return routewpt;
    }

    public void setRoutewpt(boolean routewpt) {
        this.routewpt = routewpt;
    }

    public int getSortorder() {
        return sortorder;
    }

    public void setSortorder(int sortorder) {
        this.sortorder = sortorder;
    }

    public boolean getPointsToLine() {
        return pointsToLine;
    }

    public void setPointsToLine(boolean pointsToLine) {
        this.pointsToLine = pointsToLine;
    }

    public int getFiletype() {
        return filetype;
    }

    public void setFiletype(int filetype) {
        this.filetype = filetype;
    }
}

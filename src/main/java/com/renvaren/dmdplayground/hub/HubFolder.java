/*
 * Holds one folder's id, name, parent, counts, icon and attachment count. fromJson fills these
 * from a JSON object, using a default for each missing key, and plain accessors then read or
 * change them.
 */
package com.renvaren.dmdplayground.hub;

import org.json.JSONObject;

public class HubFolder {

    private int id;
    private String name;
    private Integer parentId;
    private int folderCount;
    private int fileCount;
    private String icon;
    private int attachmentCount;

    public static HubFolder fromJson(JSONObject json) {
        HubFolder f = new HubFolder();
        f.id = json.optInt("id", 0);
        f.name = json.optString("name", "");
        // A parent_id that is missing or JSON null gives a null parent; otherwise optInt reads the
        // value, falling back to 0 when it cannot be read as a number.
        f.parentId = json.isNull("parent_id") ? null : json.optInt("parent_id", 0);
        f.folderCount = json.optInt("folder_count", 0);
        f.fileCount = json.optInt("file_count", 0);
        // A missing icon stays null, unlike name, which defaults to an empty string.
        f.icon = json.optString("icon", null);
        // The count from GpxShare.optCount is floored at 0, the same rule setAttachmentCount
        // applies.
        f.attachmentCount = Math.max(0, GpxShare.optCount(json, "attachment_count"));
        return f;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public void setFolderCount(int folderCount) {
        this.folderCount = folderCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public boolean isTemporary() {
        // Any negative id counts as temporary; 0, the value fromJson gives when id is missing,
        // does not.
        return id < 0;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public void setAttachmentCount(int n) {
        attachmentCount = Math.max(0, n);
    }
}

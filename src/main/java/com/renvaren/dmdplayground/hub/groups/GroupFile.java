/*
 * Models one file entry of the group drive, parsed from hub JSON, and formats its size for
 * display. fromJson reads every key with a fallback, and listFromJson applies it across an array.
 * The public fields and setters let callers update the name, folder and permission flags in place
 * after a change.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A file item in the hub group drive (community groups).
 */
public class GroupFile {

    public int fileId;
    public String groupId;
    public String userId;
    public String originalName;
    public String filename;
    public String filePath;
    public long fileSize;
    public String mimeType;
    public Integer folderId;
    public boolean shortcut;
    public String gpxRefId;
    public boolean allowDownload;
    public boolean allowCollection;
    public String createdAt;
    public String sharedByName;
    public boolean mine;
    public String thumbnail;

    public GroupFile() {
    }

    public static GroupFile fromJson(JSONObject json) {
        if (json == null) {
            // A null object yields a GroupFile with null strings. A parsed object instead gets
            // empty strings for missing text keys.
            return new GroupFile();
        }

        GroupFile file = new GroupFile();
        file.fileId = json.optInt("id", 0);
        file.groupId = json.optString("group_id", "");
        file.userId = json.optString("user_id", "");
        file.originalName = json.optString("original_name", "");
        file.filename = json.optString("filename", "");
        file.filePath = optNullableString(json, "file_path");
        file.fileSize = json.optLong("file_size", 0);
        file.mimeType = optNullableString(json, "mime_type");
        // JSONObject.isNull is true for a missing key as well as for JSON null, so both give a
        // null folderId. A present value that is not numeric falls back to 0.
        file.folderId = json.isNull("folder_id") ? null : json.optInt("folder_id", 0);
        // Accepts either a numeric flag or a boolean. A 1 or true gives true, while 0, false, a
        // missing key or any other number gives false. allow_download and allow_collection follow
        // the same rule.
        file.shortcut = json.optInt("is_shortcut", 0) == 1 || json.optBoolean("is_shortcut", false);
        file.gpxRefId = optNullableString(json, "gpx_ref_id");
        file.allowDownload = json.optInt("allow_download", 0) == 1 || json.optBoolean("allow_download", false);
        file.allowCollection = json.optInt("allow_collection", 0) == 1 || json.optBoolean("allow_collection", false);
        file.createdAt = json.optString("created_at", "");
        file.sharedByName = optNullableString(json, "shared_by_name");
        // is_mine is read only as a boolean, unlike the three flags that also accept 1.
        file.mine = json.optBoolean("is_mine", false);
        file.thumbnail = optNullableString(json, "thumbnail");
        return file;
    }

    public static List<GroupFile> listFromJson(JSONArray json) {
        List<GroupFile> out = new ArrayList<GroupFile>();
        if (json == null) {
            return out;
        }
        // Elements that are not objects are dropped, so indices in the result need not match the
        // array.
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.optJSONObject(i);
            if (obj != null) {
                out.add(fromJson(obj));
            }
        }
        return out;
    }

    public static String optNullableString(JSONObject json, String key) {
        // A missing key, a JSON null and an empty string all map to null.
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Human-readable file size; empty when the size is not positive.
     */
    public String getFormattedSize() {
        // Thresholds are powers of 1024. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and
        // 5242880 gives "5.0 MB".
        if (fileSize <= 0) {
            return "";
        }
        if (fileSize < 1024) {
            return fileSize + " B";
        }
        if (fileSize < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", fileSize / 1024.0);
        }
        if (fileSize < 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", fileSize / (1024.0 * 1024.0));
        }
        // Sizes of 1073741824 bytes and above end here, so 3221225472 gives "3.0 GB". GB is the
        // largest unit used.
        return String.format(Locale.US, "%.1f GB", fileSize / (1024.0 * 1024.0 * 1024.0));
    }

    public int getFileId() {
        return fileId;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public String getGpxRefId() {
        return gpxRefId;
    }

    public boolean isAllowDownload() {
        return allowDownload;
    }

    public void setAllowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
    }

    public boolean isAllowCollection() {
        return allowCollection;
    }

    public void setAllowCollection(boolean allowCollection) {
        this.allowCollection = allowCollection;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getSharedByName() {
        return sharedByName;
    }

    public boolean isMine() {
        return mine;
    }

}

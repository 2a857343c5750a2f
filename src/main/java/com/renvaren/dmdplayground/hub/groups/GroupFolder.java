/*
 * Models a folder of the group drive from hub JSON. fromJson fills the fields from keys with
 * defaults, and listFromJson maps an array of such objects. parentId and the child counts are
 * taken as the server sends them, and nothing here links folders into a tree.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A folder node in the hub group drive (community groups).
 */
public class GroupFolder {

    public int folderId;
    public String groupId;
    public String userId;
    public String name;
    public Integer parentId;
    public int fileCount;
    public int folderCount;
    public String createdAt;

    public GroupFolder() {
    }

    public static GroupFolder fromJson(JSONObject json) {
        if (json == null) {
            // A null object gives an empty folder with id 0 and null strings.
            return new GroupFolder();
        }

        GroupFolder folder = new GroupFolder();
        folder.folderId = json.optInt("id", 0);
        folder.groupId = json.optString("group_id", "");
        folder.userId = json.optString("user_id", "");
        folder.name = json.optString("name", "");
        // isNull covers both a missing key and JSON null, so either one leaves parentId null. A
        // present value that is not numeric becomes 0.
        folder.parentId = json.isNull("parent_id") ? null : json.optInt("parent_id", 0);
        folder.fileCount = json.optInt("file_count", 0);
        folder.folderCount = json.optInt("folder_count", 0);
        folder.createdAt = json.optString("created_at", "");
        return folder;
    }

    public static List<GroupFolder> listFromJson(JSONArray json) {
        List<GroupFolder> out = new ArrayList<GroupFolder>();
        if (json == null) {
            return out;
        }
        // Elements that are not objects are skipped, so the result can be shorter than the array.
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.optJSONObject(i);
            if (obj != null) {
                out.add(fromJson(obj));
            }
        }
        return out;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getName() {
        return name;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getFolderCount() {
        return folderCount;
    }

}

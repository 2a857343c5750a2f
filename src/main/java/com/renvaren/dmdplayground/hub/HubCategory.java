package com.renvaren.dmdplayground.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A folder of the account's hub locations: its id, name and parent folder's id (null at the top). */
public class HubCategory {
    private final String id;
    private final String name;
    private final String parentId;

    public HubCategory(String id, String name, String parentId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getParentId() { return parentId; }

    /** Folders from the hub's "folders" array; entries without an id are skipped, null gives none. */
    public static List<HubCategory> fromJsonArray(JSONArray arr) {
        List<HubCategory> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || o.isNull("id")) continue;
            out.add(new HubCategory(o.optString("id"), o.optString("name", ""),
                    o.isNull("parent_id") ? null : o.optString("parent_id")));
        }
        return out;
    }
}

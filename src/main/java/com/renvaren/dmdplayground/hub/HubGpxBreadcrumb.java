package com.renvaren.dmdplayground.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One step of the folder path a hub folder listing replies with: the folder's id and name. */
public class HubGpxBreadcrumb {

    public int id;
    public String name = "";

    /** Entries that are not objects are skipped; null gives an empty list. */
    public static List<HubGpxBreadcrumb> listFromJson(JSONArray arr) {
        List<HubGpxBreadcrumb> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            HubGpxBreadcrumb b = new HubGpxBreadcrumb();
            b.id = o.optInt("id", 0);
            b.name = o.optString("name", "");
            list.add(b);
        }
        return list;
    }
}

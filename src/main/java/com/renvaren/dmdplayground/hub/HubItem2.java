/*
 * Holds a nullable integer id and a name, and builds a list of these from a JSON array.
 */
package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubItem2 {
    public Integer id;
    public String name;

    public HubItem2() {
    }

    public HubItem2(Integer id, String name) {
        this.id   = id;
        this.name = name;
    }

    public static List<HubItem2> fromJsonArray(JSONArray arr) {
        List<HubItem2> list = new ArrayList<>();
        // A null array gives an empty list rather than null.
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (obj == null) continue;
            HubItem2 item = new HubItem2();
            // A missing or JSON-null id becomes null; a present id that is not numeric falls back
            // to 0.
            item.id   = obj.isNull("id") ? null : obj.optInt("id", 0);
            // A missing name becomes the empty string.
            item.name = obj.optString("name", "");
            list.add(item);
        }
        return list;
    }

    public Integer getId()   { return id; }
    public String  getName() { return name; }

    public void setId(Integer v)    { id   = v; }
    public void setName(String v)   { name = v; }
}

/*
 * Plain data holder for a shared drawing parsed from a JSON object, with fixed defaults for absent
 * keys and a helper that parses an array into a list.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedDrawing {

    public int    drawingId;
    public String locationId;
    public String title;
    public String thumbnailUrl;
    public String country;
    public String category;
    public double latitude;
    public double longitude;
    public String sharedById;
    public String sharedAt;

    public SharedDrawing() {}

    public static SharedDrawing fromJson(JSONObject o) {
        // Null input gives Java defaults, null strings and zero numbers, whereas parsing an object
        // with keys missing gives empty strings.
        if (o == null) return new SharedDrawing();
        SharedDrawing s = new SharedDrawing();
        s.drawingId    = o.optInt("id", 0);
        s.locationId   = o.optString("location_id", "");
        s.title        = o.optString("title", "");
        // The thumbnail alone goes through optNonEmptyString, so an absent, JSON-null or empty
        // value becomes null instead of "".
        s.thumbnailUrl = optNonEmptyString(o, "thumbnail");
        s.country      = o.optString("country", "");
        s.category     = o.optString("category", "");
        // Missing coordinates default to 0.
        s.latitude     = o.optDouble("latitude", 0);
        s.longitude    = o.optDouble("longitude", 0);
        s.sharedById   = o.optString("shared_by_id", "");
        s.sharedAt     = o.optString("shared_at", "");
        return s;
    }

    public static List<SharedDrawing> listFromJson(JSONArray arr) {
        List<SharedDrawing> out = new ArrayList<>();
        // A null array gives an empty list; elements that are not objects are skipped, so the list
        // can be shorter than the array.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(fromJson(o));
        }
        return out;
    }

    public static String optNonEmptyString(JSONObject o, String key) {
        // An absent key or a JSON null returns null before optString is called; an empty string is
        // turned into null afterwards.
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String s = o.optString(key, null);
        return (s != null && !s.isEmpty()) ? s : null;
    }

    public int    getDrawingId()    { return drawingId; }
    public String getLocationId()   { return locationId; }
    public String getTitle()        { return title; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getCountry()      { return country; }
    public String getCategory()     { return category; }
    public double getLatitude()     { return latitude; }
    public double getLongitude()    { return longitude; }
    public String getSharedById()   { return sharedById; }
}

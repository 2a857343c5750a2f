/*
 * Holds one map marker parsed from a poll's places array and maps its type string to an icon and a
 * label resource. parseList is the entry point used by the poll parser. It drops entries without
 * an id or numeric coordinates, converts the timestamp from seconds, and fills due and reminder
 * values only for timed places. typeIcon and typeLabel share one list of known types, and map
 * everything else, including null, to the fallback. displayName uses the label when the title is
 * empty.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One map marker from the poll's "places" array. Unknown types are kept and fall back to the
 * default icon and label.
 */
public final class Place {

    public final String id;
    public final String type;
    public final String title;
    public final String description;
    public final double lat;
    public final double lon;
    /** Epoch ms; 0 = untimed. */
    public final long atMillis;
    /** Server "due" flag; only set for timed places. */
    public final boolean due;
    /**
     * Reminder lead time in minutes from remind_min. It is 0 for untimed places or when the key is
     * missing.
     */
    public final int remindMinutes;

    public Place(String id, String type, String title, String description,
                 double lat, double lon, long atMillis, boolean due, int remindMinutes) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.lat = lat;
        this.lon = lon;
        this.atMillis = atMillis;
        this.due = due;
        this.remindMinutes = remindMinutes;
    }

    /** Type → icon resource; unknown types get the default. */
    public static int typeIcon(String type) {
        // Null is treated as an empty type, because a switch on a null String throws; the default
        // icon then applies.
        if (type == null) type = "";
        switch (type) {
            case "briefing":  return ResourceIds.iconBriefing;
            case "start":     return ResourceIds.iconStart;
            case "finish":    return ResourceIds.iconFinish;
            case "checkpoint":return ResourceIds.iconCheckpoint;
            case "fuel":      return ResourceIds.iconFuel;
            case "break":     return ResourceIds.iconBreak;
            case "lunch":     return ResourceIds.iconLunch;
            case "overnight": return ResourceIds.iconOvernight;
            case "camping":   return ResourceIds.iconCamping;
            case "support":   return ResourceIds.iconSupport;
            case "medical":   return ResourceIds.iconMedical;
            case "hazard":    return ResourceIds.iconHazard;
            case "viewpoint": return ResourceIds.iconViewpoint;
            case "ferry":     return ResourceIds.iconFerry;
            case "regroup":   return ResourceIds.iconRegroup;
            default:          return ResourceIds.iconOther;
        }
    }

    /** Type → label string resource; unknown types get the default. */
    public static int typeLabel(String type) {
        // Handles null the same way as typeIcon. Both switches list the same types, so a type
        // added to one belongs in the other too.
        if (type == null) type = "";
        switch (type) {
            case "briefing":  return ResourceIds2.labelBriefing;
            case "start":     return ResourceIds2.labelStart;
            case "finish":    return ResourceIds2.labelFinish;
            case "checkpoint":return ResourceIds2.labelCheckpoint;
            case "fuel":      return ResourceIds2.labelFuel;
            case "break":     return ResourceIds2.labelBreak;
            case "lunch":     return ResourceIds2.labelLunch;
            case "overnight": return ResourceIds2.labelOvernight;
            case "camping":   return ResourceIds2.labelCamping;
            case "support":   return ResourceIds2.labelSupport;
            case "medical":   return ResourceIds2.labelMedical;
            case "hazard":    return ResourceIds2.labelHazard;
            case "viewpoint": return ResourceIds2.labelViewpoint;
            case "ferry":     return ResourceIds2.labelFerry;
            case "regroup":   return ResourceIds2.labelRegroup;
            default:          return ResourceIds2.labelOther;
        }
    }

    /** The title when set, else the type label. */
    public String displayName(Context context) {
        // Titles are trimmed in parseList, so a whitespace-only title also falls back to the type
        // label.
        if (!title.isEmpty()) return title;
        return context.getString(typeLabel(type));
    }

    public static List parseList(JSONArray arr) {
        // Null or empty input returns the shared immutable empty list. Otherwise the result is an
        // unmodifiable list of the parsed entries.
        if (arr == null || arr.length() == 0) return Collections.emptyList();
        List out = new ArrayList(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            double lat = o.optDouble("lat", Double.NaN);
            double lon = o.optDouble("lon", Double.NaN);
            // Entries without an id or with non-numeric lat/lon are skipped silently, so the
            // result can be shorter than the array.
            if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)) continue;
            // A null or missing at_ts means untimed (0). Seconds are scaled to milliseconds, so
            // 1800 becomes 1,800,000.
            long atTs = o.isNull("at_ts") ? 0 : o.optLong("at_ts", 0);
            // due and remind_min are ignored unless at_ts is positive. A missing type becomes
            // "other", which typeIcon and typeLabel map to their fallback.
            out.add(new Place(
                    id,
                    o.optString("type", "other"),
                    o.optString("title", "").trim(),
                    o.optString("desc", "").trim(),
                    lat, lon,
                    atTs * 1000L,
                    atTs > 0 && o.optBoolean("due", false),
                    atTs > 0 ? o.optInt("remind_min", 0) : 0));
        }
        return Collections.unmodifiableList(out);
    }
}

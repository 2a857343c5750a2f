package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The group's active track files, as the hub lists them under "active_gpx". */
public final class GroupShortcut {
    private GroupShortcut() { }

    /** The array's non-empty strings in order; null gives an empty list. */
    public static List<String> parseShortcuts(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, "");
            if (!s.isEmpty() && !arr.isNull(i)) out.add(s);
        }
        return out;
    }

    /** One string that changes whenever the list of files does. */
    public static String signatureOf(List<String> files) {
        return files == null ? "" : String.join("\n", files);
    }
}

package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONException;
import org.json.JSONObject;

/** What the rider may do with a group drawing, and the hub request that edits one. */
public final class GroupRequests {

    /** Longest title the hub keeps. */
    public static final int MAX_TITLE = 100;

    private GroupRequests() {}

    /** The drawing card's actions: show it on the map, draw it, edit it, delete it. */
    public static final class Permissions {
        /** Show on map: the drawing has a shape to centre on. */
        public final boolean canEdit;
        /** The first row action: draw the shape. */
        public final boolean canAccess;
        /** The second row action: open the editor (the hub's can_edit). */
        public final boolean canLeave;
        /** The hub's can_delete. */
        public final boolean canDelete;

        public Permissions(boolean canEdit, boolean canAccess, boolean canLeave, boolean canDelete) {
            this.canEdit = canEdit;
            this.canAccess = canAccess;
            this.canLeave = canLeave;
            this.canDelete = canDelete;
        }

        /** A drawing the rider may neither edit nor delete shows the read-only note. */
        public boolean hasNotice() {
            return !canLeave && !canDelete;
        }
    }

    public static Permissions buildPermissions(Drawing drawing, boolean hasShape) {
        return new Permissions(hasShape, hasShape, drawing.isCanEdit(), drawing.isCanDelete());
    }

    /** 0 = valid, 1 = a blank or too long title or a colour that is not #rrggbb, 2 = not editable. */
    public static int validationError(Drawing drawing, String title, String color) {
        if (!drawing.isCanEdit()) return 2;
        if (title == null || title.trim().isEmpty() || title.trim().length() > MAX_TITLE) return 1;
        if (color != null && !MarkerStyles.isHexColor(color)) return 1;
        return 0;
    }

    /**
     * The update request, or null when nothing changed. A null colour, icon or geometry leaves
     * that field as the hub has it.
     */
    public static JSONObject buildUpdatePayload(Drawing drawing, String title, String description,
                                                String color, String icon, String drawingData) {
        String t = title == null ? "" : title.trim();
        String d = description == null ? "" : description.trim();
        boolean same = t.equals(drawing.getTitle() == null ? "" : drawing.getTitle())
                && d.equals(drawing.getDescription() == null ? "" : drawing.getDescription())
                && (color == null || color.equalsIgnoreCase(drawing.getColor()))
                && (icon == null || icon.equals(drawing.getIcon()))
                && drawingData == null;
        if (same) return null;
        JSONObject o = new JSONObject();
        try {
            o.put("action", "update");
            o.put("drawing_id", drawing.getNumericId());
            o.put("title", t);
            o.put("description", d);
            if (color != null) o.put("color", color);
            if (icon != null) o.put("icon", icon);
            if (drawingData != null) o.put("drawing_data", drawingData);
        } catch (JSONException e) {
            return null;
        }
        return o;
    }
}

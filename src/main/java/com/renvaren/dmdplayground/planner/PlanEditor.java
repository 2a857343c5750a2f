/*
 * Holds a working copy of a GPX file for the planner and tracks the edits made to it. Waypoint
 * edits go through markChanged, which sets dirty and drops all undo and redo history. Route and
 * track edits stay undoable when the caller runs saveSnapshot first. undo and redo then move
 * Snapshot copies of the working lists between the two stacks. Hover and selection indices are
 * kept exclusive of each other. copyInto writes the result into a target file and carries the name
 * only after renameRoute has been used.
 */
package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The working GPX file being edited by the planner, together with its undo
 * and redo stacks and the interaction state (hover/selection/save).
 */
public final class PlanEditor {

    /**
     * Null for plans made by empty(); hasOriginal tests exactly this.
     */
    public final GpxFile original;

    public final boolean readOnly;

    public final GpxFile working;

    public final ArrayDeque<Snapshot> undoStack = new ArrayDeque<>();

    public final ArrayDeque<Snapshot> redoStack = new ArrayDeque<>();

    public boolean dirty;

    public boolean saved;

    /**
     * Set only by renameRoute. It makes copyInto carry the name across and keeps dirty set after
     * undo or redo.
     */
    public boolean fileNameEdited;

    public int hoverIndex = -1;

    public int selectedIndex = -1;

    /**
     * Set only by clearSelection; setHoverIndex, setSelectedIndex and resetIndices all clear it.
     */
    public boolean resetPending;

    public PlanEditor(GpxFile original, GpxFile working, boolean readOnly) {
        this.original = original;
        this.working = working;
        this.readOnly = readOnly;
    }

    /** Creates an editor around a copy of the given file. */
    public static PlanEditor forEditing(GpxFile source, boolean readOnly) {
        // The copy gets its own route, track and waypoint lists, but the element objects are
        // shared with source. Only list additions, removals and replacements therefore stay local
        // to the working file.
        GpxFile copy = new GpxFile(source.getName2(), "");
        copy.setMetadataName(source.getMetadataName());
        copy.getRoutes().addAll(source.getRoutes());
        copy.getTracks().addAll(source.getTracks());
        copy.getWaypoints().addAll(source.getWaypoints());
        return new PlanEditor(source, copy, readOnly);
    }

    /** Empty editable plan with a newly generated file name. */
    public static PlanEditor empty() {
        return new PlanEditor(null, new GpxFile(PlannerUtils.newPlannedFileName(), ""), false);
    }

    public GpxFile getOriginal() { return original; }

    public GpxFile getWorking() { return working; }

    public boolean isDirty() { return dirty; }

    public boolean isFileNameEdited() { return fileNameEdited; }

    public int getHoverIndex() { return hoverIndex; }

    public int getSelectedIndex() { return selectedIndex; }

    public boolean hasOriginal() { return original != null; }

    public boolean isSaved() { return saved; }

    /**
     * Because history is cleared here, addWaypoint, removeWaypoint and setWaypoint each empty both
     * the undo and redo stacks.
     */
    public void markChanged() { dirty = true; clearHistory(); }

    public void markSaved() { saved = true; }

    public final void clearHistory() { undoStack.clear(); redoStack.clear(); }

    public boolean hasUndo() { return !undoStack.isEmpty(); }

    public boolean hasRedo() { return !redoStack.isEmpty(); }

    /**
     * Counts the working file's tracks, while trackCount counts its routes; hasData adds the two
     * together.
     */
    public int routeCount() { return working.getTracks().size(); }

    public int trackCount() { return working.getRoutes().size(); }

    public int waypointCount() { return working.getWaypoints().size(); }

    public boolean hasData() { return routeCount() + trackCount() > 0; }

    public boolean hasSelection() { return selectedIndex >= 0; }

    /**
     * Hover and selection exclude each other, so setting one resets the other to -1.
     */
    public void setHoverIndex(int index) { hoverIndex = index; selectedIndex = -1; resetPending = false; }

    public void setSelectedIndex(int index) { selectedIndex = index; hoverIndex = -1; resetPending = false; }

    public void clearSelection() { hoverIndex = -1; selectedIndex = -1; resetPending = true; }

    public boolean isResetPending() { return resetPending; }

    public void resetIndices() { hoverIndex = -1; selectedIndex = -1; resetPending = false; }

    /** Snapshots the current state for undo, discarding any redo history. */
    public void saveSnapshot() {
        // push adds at the head and removeLast drops from the tail, so at most 30 snapshots are
        // kept and the oldest go first. A new snapshot empties redo, since the redone states no
        // longer follow from it.
        undoStack.push(new Snapshot(this));
        while (undoStack.size() > 30)
            undoStack.removeLast();
        redoStack.clear();
    }

    public boolean undo() {
        if (undoStack.isEmpty()) return false;
        // The current state is pushed onto redo before restoring, so a later redo can return to
        // it; redo mirrors this onto the undo stack.
        redoStack.push(new Snapshot(this));
        undoStack.pop().restore(this);
        return true;
    }

    public boolean redo() {
        if (redoStack.isEmpty()) return false;
        undoStack.push(new Snapshot(this));
        redoStack.pop().restore(this);
        return true;
    }

    public void addWaypoint(TrackWaypoint tw) {
        working.getWaypoints().add(tw);
        markChanged();
    }

    public void removeWaypoint(int index) {
        // An out-of-range index is ignored silently, leaving dirty and the history untouched.
        if (index < 0 || index >= working.getWaypoints().size()) return;
        working.getWaypoints().remove(index);
        markChanged();
    }

    public void setWaypoint(int index, TrackWaypoint tw) {
        if (index < 0 || index >= working.getWaypoints().size()) return;
        working.getWaypoints().set(index, tw);
        markChanged();
    }

    /**
     * Puts parts[0] in place of the track at index and parts[1] right after it, so later tracks
     * shift up by one; parts needs at least two elements. Unlike markChanged this keeps the
     * history, so a snapshot saved before the call can revert the split.
     */
    public void replaceRouteWithParts(int index, com.renvaren.dmdplayground.map.gpx.GpxTrack[] parts) {
        List<com.renvaren.dmdplayground.map.gpx.GpxTrack> tracks = working.getTracks();
        tracks.set(index, parts[0]);
        tracks.add(index + 1, parts[1]);
        dirty = true;
    }

    /**
     * Same replacement as replaceRouteWithParts, applied to the routes list; history is kept and
     * only dirty is set.
     */
    public void replaceTrackWithParts(int index, GpxRoute[] parts) {
        List<GpxRoute> routes = working.getRoutes();
        routes.set(index, parts[0]);
        routes.add(index + 1, parts[1]);
        dirty = true;
    }

    /**
     * Returns a unique name by appending or incrementing a numeric suffix.
     */
    public String uniqueName(String base) {
        // Worked example: "Ride (3)" matches, giving base "Ride" and suffix 4, while plain "Ride"
        // starts at 2. Route and track names are both checked, so if "Ride (4)" is taken the loop
        // returns "Ride (5)". Only suffixes of one to four digits are recognised. A null base
        // becomes the empty string, giving " (2)".
        String name = base == null ? "" : base.trim();
        Matcher suffixed = Pattern
                .compile("^(.*?)\\s*\\((\\d{1,4})\\)$")
                .matcher(name);
        int suffix = 2;
        if (suffixed.matches()) {
            name = suffixed.group(1).trim();
            suffix = Integer.parseInt(suffixed.group(2)) + 1;
        }
        Set<String> used = new HashSet<>();
        for (GpxRoute route : working.getRoutes())
            if (route.getName() != null) used.add(route.getName());
        for (com.renvaren.dmdplayground.map.gpx.GpxTrack track : working.getTracks())
            if (track.getName() != null) used.add(track.getName());
        while (used.contains(name + " (" + suffix + ")")) suffix++;
        return name + " (" + suffix + ")";
    }

    /** Copies the working content into the target file, including the name if it was edited. */
    public void copyInto(GpxFile target) {
        // Name and metadata name are copied only after a rename; the three content lists are
        // always replaced wholesale.
        if (fileNameEdited) {
            target.setName(working.getName2());
            target.setMetadataName(working.getMetadataName());
        }
        target.getRoutes().clear(); target.getRoutes().addAll(working.getRoutes());
        target.getTracks().clear(); target.getTracks().addAll(working.getTracks());
        target.getWaypoints().clear(); target.getWaypoints().addAll(working.getWaypoints());
    }

    public String getRouteName() {
        // Prefers the trimmed metadata name. Otherwise it uses getName2 with a trailing ".gpx"
        // removed in any letter case, so "Loop.GPX" gives "Loop".
        String name = working.getMetadataName();
        if (name != null && !name.trim().isEmpty())
            return name.trim();
        name = working.getName2() != null ? working.getName2() : "";
        return name.toLowerCase(Locale.ROOT).endsWith(".gpx") ? name.substring(0, name.length() - 4) : name;
    }

    public boolean renameRoute(String requested) {
        String trimmed = requested != null ? requested.trim() : "";
        // Blank input, or a name equal to the current one, returns false and changes nothing.
        if (trimmed.isEmpty() || trimmed.equals(getRouteName())) return false;
        // "Coast" stores the file name "Coast.gpx" and the metadata name "Coast"; input already
        // ending in ".gpx" is stored as it is in both.
        working.setName(trimmed.toLowerCase(Locale.ROOT).endsWith(".gpx") ? trimmed : (trimmed + ".gpx"));
        working.setMetadataName(trimmed);
        fileNameEdited = true;
        dirty = true;
        return true;
    }

    public boolean isReadOnly() { return readOnly; }

    public static boolean dirtyOf(PlanEditor editor) { return editor.dirty; }

    public static void setDirtyOf(PlanEditor editor, boolean value) { editor.dirty = value; }

    public static boolean fileNameEditedOf(PlanEditor editor) { return editor.fileNameEdited; }

    public static GpxFile workingOf(PlanEditor editor) { return editor.working; }

    /** Snapshot of the routes, tracks, waypoints and dirty flag. */
    public static final class Snapshot {
        /**
         * The field names are crossed: tracks holds the routes list and routes holds the tracks
         * list. restore writes each one back to the list it came from. The lists are new, but
         * their elements are the same objects.
         */
        public final List<GpxRoute> tracks;
        public final List<GpxTrack> routes;
        public final List<TrackWaypoint> waypoints;
        public final boolean wasDirty;

        public Snapshot(PlanEditor editor) {
            tracks = new ArrayList<>(workingOf(editor).getRoutes());
            routes = new ArrayList<>(workingOf(editor).getTracks());
            waypoints = new ArrayList<>(workingOf(editor).getWaypoints());
            wasDirty = dirtyOf(editor);
        }

        public void restore(PlanEditor editor) {
            workingOf(editor).getRoutes().clear(); workingOf(editor).getRoutes().addAll(tracks);
            workingOf(editor).getTracks().clear(); workingOf(editor).getTracks().addAll(routes);
            workingOf(editor).getWaypoints().clear(); workingOf(editor).getWaypoints().addAll(waypoints);
            // Renames are not part of a snapshot, so a plan whose name was edited stays dirty even
            // after undoing back to a clean state.
            setDirtyOf(editor, wasDirty || fileNameEditedOf(editor));
        }
    }
}

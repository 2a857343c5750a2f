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
 * Working copy of a plan, with its editing state and undo/redo history.
 */
public final class PlannerDocument {

    private final GpxFile source;
    private final GpxFile working;
    private final boolean canOverwrite;

    /** Index of the leg being edited, or -1. */
    private int editingRoute = -1;
    private int editingTrack = -1;

    /** A new track is being drawn. */
    private boolean newTrack;

    private final ArrayDeque<Snapshot> undo = new ArrayDeque<>();
    private final ArrayDeque<Snapshot> redo = new ArrayDeque<>();
    private static final int HISTORY = 30;

    /** Set once the title changed; commitInto then copies the name across. */
    private boolean renamed;
    private boolean dirty;
    private boolean nameChosenOverWarning;

    /** A blank in-memory plan with a generated filename. */
    public static PlannerDocument newPlan() {
        // There is no source file, so isEditing is false and overwriting is off.
        return new PlannerDocument(null, new GpxFile(PlannerGpxBridge.generateFilename(), ""), false);
    }

    /**
     * Copies the file's lists into a working copy; it never hands out the live one.
     */
    public static PlannerDocument editing(GpxFile file, boolean canOverwrite) {
        GpxFile copy = new GpxFile(file.getName(), "");
        copy.setMetadataName(file.getMetadataName());
        // Only the lists are new. The routes, tracks and waypoints in them are the same objects as
        // in file, so changing a leg in place shows in both.
        copy.getRoutes().addAll(file.getRoutes());
        copy.getTracks().addAll(file.getTracks());
        copy.getWaypoints().addAll(file.getWaypoints());
        return new PlannerDocument(file, copy, canOverwrite);
    }

    private PlannerDocument(GpxFile source, GpxFile working, boolean canOverwrite) {
        this.source = source;
        this.working = working;
        this.canOverwrite = canOverwrite;
    }

    public boolean isEditing() {
        return source != null;
    }

    public GpxFile source() {
        return source;
    }

    public GpxFile working() {
        return working;
    }

    public boolean canOverwrite() {
        return canOverwrite;
    }

    public int editingRoute() {
        return editingRoute;
    }

    /** Editing a route forgets any editing a track. */
    public void setEditingRoute(int index) {
        // At most one of editingRoute, editingTrack and newTrack is set at a time.
        editingRoute = index;
        editingTrack = -1;
        newTrack = false;
    }

    public int editingTrack() {
        return editingTrack;
    }

    public boolean isEditingTrack() {
        return editingTrack >= 0;
    }

    public void setEditingTrack(int index) {
        editingTrack = index;
        editingRoute = -1;
        newTrack = false;
    }

    /** A track being built has no leg yet, so there is no index to point at. */
    public void setEditingNewTrack() {
        editingTrack = -1;
        editingRoute = -1;
        newTrack = true;
    }

    public boolean isEditingNewTrack() {
        return newTrack;
    }

    public void clearEditing() {
        editingRoute = -1;
        editingTrack = -1;
        newTrack = false;
    }

    // ---- dirty and undo -------------------------------------------------------

    public boolean isDirty() {
        return dirty;
    }

    /** Marks the plan changed and drops the undo/redo history. */
    public void markDirty() {
        dirty = true;
        // Every change made through this method ends undo. addWaypoint, replaceWaypoint and
        // removeWaypoint cannot be undone and wipe earlier steps.
        forgetHistory();
    }

    private void forgetHistory() {
        undo.clear();
        redo.clear();
    }

    /** Snapshot BEFORE a mutation. */
    public void pushUndo() {
        undo.push(new Snapshot(this));
        while (undo.size() > HISTORY) {
            // push adds at the head, so removeLast drops the oldest; at most 30 steps are kept
            // here.
            undo.removeLast();
        }
        // A new edit after an undo makes the redo states unreachable.
        redo.clear();
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public boolean undo() {
        if (undo.isEmpty()) {
            return false;
        }
        // The current state goes to redo first, so this undo can itself be redone.
        redo.push(new Snapshot(this));
        undo.pop().restore(this);
        return true;
    }

    public boolean redo() {
        if (redo.isEmpty()) {
            return false;
        }
        undo.push(new Snapshot(this));
        redo.pop().restore(this);
        return true;
    }

    private static final class Snapshot {
        final List<GpxRoute> routes;
        final List<GpxTrack> tracks;
        final List<TrackWaypoint> waypoints;
        final boolean dirty;

        Snapshot(PlannerDocument doc) {
            // Shallow copies of the lists; the legs themselves are shared.
            this.routes = new ArrayList<>(doc.working.getRoutes());
            this.tracks = new ArrayList<>(doc.working.getTracks());
            this.waypoints = new ArrayList<>(doc.working.getWaypoints());
            this.dirty = doc.dirty;
        }

        void restore(PlannerDocument doc) {
            // Editing indexes, names and renamed are not in the snapshot and keep their current
            // values.
            doc.working.getRoutes().clear();
            doc.working.getRoutes().addAll(routes);
            doc.working.getTracks().clear();
            doc.working.getTracks().addAll(tracks);
            doc.working.getWaypoints().clear();
            doc.working.getWaypoints().addAll(waypoints);
            // A renamed plan stays dirty even if this snapshot was clean.
            doc.dirty = this.dirty || doc.renamed;
        }
    }

    // ---- cutting --------------------------------------------------------------

    /**
     * Replaces one leg with the two parts a cut produced; the second part is
     * inserted right after the first.
     */
    public void replaceRouteWithParts(int index, GpxRoute[] parts) {
        List<GpxRoute> routes = working.getRoutes();
        routes.set(index, parts[0]);
        routes.add(index + 1, parts[1]);
        // Sets dirty without touching history. Call pushUndo before this so the cut can be undone.
        dirty = true;
    }

    public void replaceTrackWithParts(int index, GpxTrack[] parts) {
        List<GpxTrack> tracks = working.getTracks();
        tracks.set(index, parts[0]);
        tracks.add(index + 1, parts[1]);
        dirty = true;
    }

    /** "Name (2)", counting past names already present in the plan. */
    public String partName(String base) {
        String clean = base == null ? "" : base.trim();
        int next = 2;
        Matcher m = Pattern
                .compile("^(.*?)\\s*\\((\\d{1,4})\\)$")
                .matcher(clean);
        // A trailing "(n)" of 1–4 digits is stripped, and counting continues after it: "Loop (2)"
        // gives "Loop (3)". "Loop (12345)" is kept whole and gives "Loop (12345) (2)".
        if (m.matches()) {
            clean = m.group(1).trim();
            next = Integer.parseInt(m.group(2)) + 1;
        }
        Set<String> taken = new HashSet<>();
        for (GpxRoute r : working.getRoutes()) {
            if (r.getName() != null) {
                taken.add(r.getName());
            }
        }
        for (GpxTrack t : working.getTracks()) {
            if (t.getName() != null) {
                taken.add(t.getName());
            }
        }
        // Names of both routes and tracks count as taken. With "Loop (2)" and "Loop (3)" present,
        // "Loop" gives "Loop (4)". A null or blank base gives " (2)".
        while (taken.contains(clean + " (" + next + ")")) {
            next++;
        }
        return clean + " (" + next + ")";
    }

    // ---- export ---------------------------------------------------------------

    public int routeCount() {
        return working.getRoutes().size();
    }

    public int trackCount() {
        return working.getTracks().size();
    }

    public int waypointCount() {
        return working.getWaypoints().size();
    }

    public boolean hasSections() {
        return routeCount() + trackCount() > 0;
    }

    // ---- title --------------------------------------------------------------

    /**
     * The metadata name when set, otherwise the filename without ".gpx".
     */
    public String title() {
        String name = working.getMetadataName();
        if (name == null || name.trim().isEmpty()) {
            name = working.getName() == null ? "" : working.getName();
            // The check ignores case, so "Trip.GPX" shows as "Trip".
            if (name.toLowerCase(Locale.ROOT).endsWith(".gpx")) {
                name = name.substring(0, name.length() - 4);
            }
            return name;
        }
        return name.trim();
    }

    /**
     * Renames the plan: both the filename (with ".gpx") and the metadata name.
     * Returns false when the title is empty or unchanged.
     */
    public boolean setTitle(String title) {
        String name = title == null ? "" : title.trim();
        if (name.isEmpty() || name.equals(title())) {
            return false;
        }
        // An existing ".gpx" in any case is kept, not doubled. The metadata name keeps exactly
        // what was typed, extension included.
        working.setName(name.toLowerCase(Locale.ROOT).endsWith(".gpx") ? name : name + ".gpx");
        working.setMetadataName(name);
        // renamed is never cleared. From here on, commitInto copies the names and undo never
        // brings dirty back to false.
        renamed = true;
        dirty = true;
        return true;
    }

    public boolean isRenamed() {
        return renamed;
    }

    /**
     * Writes the working copy's contents into the given file, and its names
     * too when the plan was renamed.
     */
    public void commitInto(GpxFile target) {
        // Names are copied only after a rename. The lists are replaced whole with the working
        // copy's objects.
        if (renamed) {
            target.setName(working.getName());
            target.setMetadataName(working.getMetadataName());
        }
        target.getRoutes().clear();
        target.getRoutes().addAll(working.getRoutes());
        target.getTracks().clear();
        target.getTracks().addAll(working.getTracks());
        target.getWaypoints().clear();
        target.getWaypoints().addAll(working.getWaypoints());
    }

    public void markNameChosenOverWarning() {
        nameChosenOverWarning = true;
    }

    public boolean isNameChosenOverWarning() {
        return nameChosenOverWarning;
    }

    public void addWaypoint(TrackWaypoint waypoint) {
        working.getWaypoints().add(waypoint);
        markDirty();
    }

    public void replaceWaypoint(int index, TrackWaypoint waypoint) {
        // An out-of-range index is ignored, leaving dirty and the history untouched.
        if (index >= 0 && index < working.getWaypoints().size()) {
            working.getWaypoints().set(index, waypoint);
            markDirty();
        }
    }

    public void removeWaypoint(int index) {
        if (index >= 0 && index < working.getWaypoints().size()) {
            working.getWaypoints().remove(index);
            markDirty();
        }
    }
}

package com.renvaren.dmd2launcher.Roadbook.OpenRally;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An OpenRally roadbook read from a GPX file: its waypoint entries in file order, the units and
 * total route distance from the metadata, and the file it came from.
 */
public class OpenRallyRoadbook {
    private final List<OpenRallyEntry> entries = new ArrayList<>();
    private String units;
    private float totalRouteDistance;
    private File sourceFile;

    public void addEntry(OpenRallyEntry entry) {
        entries.add(entry);
    }

    public List<OpenRallyEntry> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public float getTotalRouteDistance() {
        return totalRouteDistance;
    }

    public void setTotalRouteDistance(float totalRouteDistance) {
        this.totalRouteDistance = totalRouteDistance;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }
}

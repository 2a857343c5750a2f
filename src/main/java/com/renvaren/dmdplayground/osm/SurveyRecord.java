package com.renvaren.dmdplayground.osm;

/**
 * A mutable record in which NaN marks an unset coordinate. hasLocation looks only at lat and lon,
 * not at the snapped or start fields.
 */
public final class SurveyRecord {
    public long createdAt;
    public long updatedAt;
    public long rideId;
    public long pointCount;
    public int attempts;
    public boolean flagged;
    public String trackName;
    public String folder;
    public boolean submitted;
    public boolean dirty;
    public boolean uploaded;
    public String uuid;
    public String title;
    public long noteId;
    public String description;
    public String annotationText;
    public String summary;
    public String text;
    public long durationMs;
    public long id;
    public boolean hasRecording;
    public long timestamp;
    public long lastModified;
    public double latitude;
    public double longitude;
    public String gpxPath;
    public String fileName;
    public String label;
    public String category;
    public String tag;
    public String osmTagKey;
    public String kind;
    public String issue;
    public String author;
    public boolean pinned;
    public long startTime;
    public int revision;
    public String mode;
    public String notes;
    public String color;
    public String sessionType = "ride";
    public double accuracy = Double.NaN;
    public double altitude = Double.NaN;
    public double bearing = Double.NaN;
    public String status = "saved";
    public double startLat = Double.NaN;
    public double startLon = Double.NaN;
    public double distance = Double.NaN;
    public double elevationGain = Double.NaN;
    public double elevationLoss = Double.NaN;
    public double lat = Double.NaN;
    public double snappedLat = Double.NaN;
    public double lon = Double.NaN;
    public double snappedLon = Double.NaN;

    // What was measured and what the map said where the record was taken (FixDatabase's columns).
    public double accuracyM = Double.NaN;
    public double bearingDeg = Double.NaN;
    public double speedKmh = Double.NaN;
    public String mapHighway;
    public String mapName;
    public String mapRef;
    public String mapSurface;
    public String mapTracktype;
    public String mapSmoothness;
    /** Place type key and the reported tags as text, of POI and place records. */
    public String tagText;

    // The matched way and how the upload went.
    public String reason;
    public String statusDetail;
    public long wayId;
    public int wayVersion;
    public String highway;
    public String roadName;
    public double wayLength = Double.NaN;
    public double matchedLength = Double.NaN;
    /** The way's value for the answered key, as merged at upload; written back by an undo. */
    public String previousValue;
    public String editDetail;
    public long changesetId;
    /** When the record was sent. */
    public long endTime;
    public long traceId;
    public long nodeId;
    public int elementVersion;
    public boolean createdNode;
    /** Comma-separated ids of the ways a created node was joined to. */
    public String wayIds;
    public boolean splitRequested;
    public double splitStartLat = Double.NaN;
    public double splitStartLon = Double.NaN;
    public double splitEndLat = Double.NaN;
    public double splitEndLon = Double.NaN;

    // The last reply seen on the server to the sent note or changeset.
    public String remoteStatus;
    public String remoteComment;
    public long remoteChangedAt;
    public boolean remoteClosed;
    public long remoteCheckedAt;

    /**
     * Counts as content if there is a recording, a positive duration or non-empty text.
     */
    public boolean hasContent() {
        return this.hasRecording || this.durationMs > 0 || (this.text != null && !this.text.isEmpty());
    }

    public boolean hasLocation() {
        return !Double.isNaN(this.lat) && !Double.isNaN(this.lon);
    }

    public boolean isMissingTrack() {
        return isNote() && "missing_track".equals(this.issue);
    }

    public boolean isNote() {
        return "note".equals(this.kind);
    }

    public boolean hasPoints() {
        return isNote() && this.pointCount > 0;
    }

    /**
     * "held" counts as saved only while pinned.
     */
    public boolean isSaved() {
        return "saved".equals(this.status) || ("held".equals(this.status) && this.pinned);
    }

    /**
     * All the issue predicates below also require kind "note".
     */
    public boolean isWarning() {
        return isNote() && EditDecider.isPlaceAdd(this.issue);
    }

    public boolean isFeatureNote() {
        return isNote() && PlaceRetagger.isPlaceClosed(this.issue);
    }

    public boolean isOpenFeatureNote() {
        return isFeatureNote() && !this.submitted;
    }

    public boolean isSurveyNote() {
        return isNote() && FuelTypes.isFuelIssue(this.issue);
    }

    public boolean isOpenSurveyNote() {
        return isSurveyNote() && !this.submitted;
    }

    public boolean isSurveyOrFeature() {
        return isSurveyNote() || isFeatureNote();
    }

    /**
     * Same test as isWarning, limited to notes not yet submitted.
     */
    public boolean isOpenWarningNote() {
        return isNote() && EditDecider.isPlaceAdd(this.issue) && !this.submitted;
    }

    /** A note whose report was written onto the map as a node. */
    public boolean isMapEdit() {
        return isNote() && this.nodeId > 0;
    }

    /** Only the two latitudes are tested; the longitudes are set along with them. */
    public boolean hasSplitEnds() {
        return !Double.isNaN(this.splitStartLat) && !Double.isNaN(this.splitEndLat);
    }

    /**
     * A gate or ford note that has not been submitted.
     */
    public boolean isPendingNote() {
        return isNote() && PointSnapper.isGateOrFord(this.issue) && !this.submitted;
    }
}

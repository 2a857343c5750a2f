package com.renvaren.dmdplayground.map.gpx;

import java.util.Collections;
import java.util.Map;

/**
 * A point of the map with what is known of it: the road or place tags found there. Only the point
 * record that the map's point card reads is written here; the road matching that
 * InstructionEnricher calls on this class stands nowhere yet.
 */
public class PointTagLookup {

    /** A point, its bearing (NaN: none) and its tags (name, amenity, phone, ...). */
    public static class GpxPointBuilder {
        public final double latitude;
        public final double longitude;
        public final String category;
        public final int index;
        public final double bearing;
        public final Map<String, String> tags;
        public final int segment;
        public final boolean found;
        /** The tags of the road at the point, from the offline maps (null: none); views.RoadInfoView reads them. */
        public Map<String, String> roadTags;

        public GpxPointBuilder(double latitude, double longitude, String category, int index, double bearing,
                               Map<String, String> tags, int segment) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.category = category;
            this.index = index;
            this.bearing = bearing;
            this.tags = tags != null ? tags : Collections.emptyMap();
            this.segment = segment;
            this.found = !this.tags.isEmpty();
        }
    }
}

package com.renvaren.dmdplayground.roadbook;

/** The results panel's content: one row per point with a validation state. */
public final class RoadbookResults {

    private RoadbookResults() {}

    public static final class Row {
        public final String name;
        public final String distance;
        /** 1 validated, 2 missed, 3 another state. */
        public final int kind;

        public Row(String name, String distance, int kind) {
            this.name = name;
            this.distance = distance;
            this.kind = kind;
        }
    }
}

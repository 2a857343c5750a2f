package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

import java.util.ArrayList;
import java.util.List;

public class Track {

    private final String mTrackName;
    private final String mTrackCmt;
    private final String mTrackDesc;
    private final Integer mTrackNumber;
    private final List<TrackSegment> mTrackSegments;
    private final Extensions mExtensions;

    public Track(Builder builder) {
        mTrackName = builder.mTrackName;
        mTrackCmt = builder.mTrackCmt;
        mTrackDesc = builder.mTrackDesc;
        mTrackNumber = builder.mTrackNumber;
        mTrackSegments = builder.mTrackSegments;
        mExtensions = builder.mExtensions;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public String getTrackCmt() {
        return mTrackCmt;
    }

    public String getTrackDesc() {
        return mTrackDesc;
    }

    public Integer getTrackNumber() {
        return mTrackNumber;
    }

    public List<TrackSegment> getTrackSegments() {
        return mTrackSegments;
    }

    public Extensions getExtensions() {
        return mExtensions;
    }

    /** The display colour of the track's extensions, or null when the file gives none. */
    public String getTrackColor() {
        return mExtensions == null ? null : mExtensions.getColor();
    }

    public static class Builder {
        private String mTrackName;
        private String mTrackCmt;
        private String mTrackDesc;
        private Integer mTrackNumber;
        private List<TrackSegment> mTrackSegments = new ArrayList<>();
        private Extensions mExtensions;

        public Builder setTrackName(String trackName) {
            mTrackName = trackName;
            return this;
        }

        public Builder setTrackCmt(String trackCmt) {
            mTrackCmt = trackCmt;
            return this;
        }

        public Builder setTrackDesc(String trackDesc) {
            mTrackDesc = trackDesc;
            return this;
        }

        public Builder setTrackNumber(Integer trackNumber) {
            mTrackNumber = trackNumber;
            return this;
        }

        public Builder setTrackSegments(List<TrackSegment> trackSegments) {
            mTrackSegments = trackSegments;
            return this;
        }

        public Builder setExtensions(Extensions extensions) {
            mExtensions = extensions;
            return this;
        }

        public Track build() {
            return new Track(this);
        }
    }
}

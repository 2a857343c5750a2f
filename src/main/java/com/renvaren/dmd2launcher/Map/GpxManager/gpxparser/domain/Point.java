package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

/** A GPX point (wpt, trkpt or rtept): position and the text fields GPX gives every point. */
public abstract class Point {

    private final Double mLatitude;
    private final Double mLongitude;
    private String mName;
    private String mDesc;
    private final String mCmt;
    private final String mSym;

    Point(Builder<?> builder) {
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mName = builder.mName;
        mDesc = builder.mDesc;
        mCmt = builder.mCmt;
        mSym = builder.mSym;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getCmt() {
        return mCmt;
    }

    public String getSym() {
        return mSym;
    }

    public static abstract class Builder<B extends Builder<B>> {
        private Double mLatitude;
        private Double mLongitude;
        private String mName;
        private String mDesc;
        private String mCmt;
        private String mSym;

        public B setLatitude(Double latitude) {
            mLatitude = latitude;
            return self();
        }

        public B setLongitude(Double longitude) {
            mLongitude = longitude;
            return self();
        }

        public B setName(String name) {
            mName = name;
            return self();
        }

        public B setDesc(String desc) {
            mDesc = desc;
            return self();
        }

        public B setCmt(String cmt) {
            mCmt = cmt;
            return self();
        }

        public B setSym(String sym) {
            mSym = sym;
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public abstract Point build();
    }
}

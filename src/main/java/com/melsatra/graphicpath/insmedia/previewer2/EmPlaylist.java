/*
 * Wraps a list of source segments together with a native object built from their durations, URIs
 * and valid flags. Total duration, mapping in both directions between clip time and segment time,
 * serialization and toString are all computed natively. Each of these first checks that the Java
 * list is non-empty and returns a fallback (0, null, an error code or a text) when it is empty.
 * markValidRange works the other way round: native code computes one flag per segment, and the
 * flags are written back into the Segment objects. The static block loads the render libraries
 * before any native call.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import com.melsatra.graphicpath.insmedia.common.IdxTimed;
import com.melsatra.graphicpath.render.RenderLibsLoader;
import com.melsatra.insbase.arlog.Log;
import com.melsatra.insbase.nativeref.NativeObjectRef;

public class EmPlaylist extends NativeObjectRef {

    static { RenderLibsLoader.load(); }

    public final static int kEmuErrorFileIO  = -10100;
    public final static int kEmuErrorJson    = -10101;
    public final static int kEmuErrorNoSegment = -10102;

    /**
     * One source item with its full duration. It counts as valid until markValidRange or a caller
     * clears the flag.
     */
    public static class Segment {
        public double totalSrcDurationMs = 0.0;
        public String uri;
        public boolean isValid = true;
    }

    /**
     * Wraps a single clip time so that a failed mapping can be returned as null.
     */
    public static class ClipSrcPosition {
        public double clipSrcTimeMs;
    }


    public EmPlaylist(Segment[] segmentList) {
        // Only the segment's durations, URIs and flags go to native code. The array itself is kept
        // by reference, so markValidRange changes the caller's own Segment objects.
        this(createNativeWrap(segmentList));

        mSegmentList = segmentList;
    }

    public int getListSize() {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return 0;
        }

        return mSegmentList.length;
    }

    public Segment getSegment(int listIndex) {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return null;
        }

        // No bounds check is done here; an index outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return mSegmentList[listIndex];
    }

    public double getTotalSrcDurationMs() {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return 0.0;
        }

        // The total comes from the native object, not from summing the Java durations.
        return nativeGetTotalSrcDurationMs();
    }

    /**
     * Converts a time on the joined clip into a segment index and an offset inside that segment.
     * Returns null if the list is empty or native code reports that the mapping failed.
     */
    public IdxTimed mapClipSrcTimeToSegmentSrcTime(
            double clipSrcTimeMs) {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return null;
        }

        int[] segIdx = new int[1];
        double[] segSrcTimeMs = new double[1];

        boolean ret = nativeMapClipSrcTimeToSegmentSrcTime(clipSrcTimeMs,
                segIdx, segSrcTimeMs);
        if (!ret) {
            return null;
        }

        return new IdxTimed(segIdx[0], segSrcTimeMs[0]);
    }

    public ClipSrcPosition mapSegmentSrcTimeToClipSrcTime(IdxTimed segSrcTime) {
        // Unpacks the index and time from the IdxTimed and delegates to the two-argument overload.
        return mapSegmentSrcTimeToClipSrcTime(segSrcTime.index(),
                segSrcTime.timeMs());
    }

    public ClipSrcPosition mapSegmentSrcTimeToClipSrcTime(int segIndex,
                                            double segSrcTimeMs) {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return null;
        }

        double[] clipSrcTimeMs = new double[1];

        // A false result from native code means no clip time was produced, so the method returns
        // null.
        boolean ret = nativeMapSegmentSrcTimeToClipSrcTime(segIndex, segSrcTimeMs,
                clipSrcTimeMs);
        if (!ret) {
            return null;
        }

        ClipSrcPosition clipSteamPos = new ClipSrcPosition();
        clipSteamPos.clipSrcTimeMs = clipSrcTimeMs[0];

        return clipSteamPos;
    }

    /**
     * Native code fills one flag per segment for the given range. The flags are then copied in
     * list order onto the stored Segment objects.
     */
    public void markValidRange(double validBeginMs, double validEndMs) {
        int listSize = mSegmentList.length;

        if (listSize == 0) {
            Log.e("ins", "markValidRange EmPlaylist with empty Segment list!!!!");
            return;
        }

        boolean[] validFlags = new boolean[listSize];
        nativeMarkValidRange(validBeginMs,
                validEndMs,
                validFlags);

        for (int i = 0; i < listSize; i++) {
            mSegmentList[i].isValid = validFlags[i];
        }
    }

    /**
     * @return < 0 if error occured.
     */
    public int serializeToFile(String mEmfFilePath) {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return kEmuErrorNoSegment;
        }

        return nativeSerializeToFile(mEmfFilePath);
    }

    public String serializeToMemory() {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            // An empty list serializes to an empty string, not to null.
            return "";
        }

        return nativeSerializeToMemory();
    }

    @Override
    public String toString() {
        if (mSegmentList == null ||
                mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return "empty EmPlaylist!!!!";
        }

        return nativeToString();
    }

    private EmPlaylist(long mNativeWrap) {
        super(mNativeWrap, "EmPlaylist");
    }

    private static long createNativeWrap(Segment[] segmentList) {
        // Flattens the segments into parallel arrays, where index i describes segment i, because
        // native code takes primitive arrays and not Segment objects.
        int listSize = segmentList.length;

        if (listSize == 0) {
            Log.e("ins", "create EmPlaylist with empty Segment list!!!!");
            // With no segments the handle is 0 and no native object is created. The superclass
            // still receives that 0.
            return 0;
        }

        double[] totalSrcDurationMs = new double[listSize];
        String[] uris = new String[listSize];
        boolean[] validFlags = new boolean[listSize];

        for (int i = 0; i < listSize; i++) {
            totalSrcDurationMs[i] = segmentList[i].totalSrcDurationMs;
            uris[i] = segmentList[i].uri;

            validFlags[i] = segmentList[i].isValid;
        }

        return createNativeWrap(totalSrcDurationMs, uris, validFlags);
    }

    private static native long createNativeWrap(double[] totalSrcDurationMs,
                                                String[] uris,
                                                boolean[] validFlags);

    private native double nativeGetTotalSrcDurationMs();

    private native boolean nativeMapClipSrcTimeToSegmentSrcTime(
            double clipSrcTimeMs, int[] segIdx, double[] segSrcTimeMs);

    private native boolean nativeMapSegmentSrcTimeToClipSrcTime(
            int segIdx, double segSrcTimeMs, double[] clipSrcTimeMs);

    private native void nativeMarkValidRange(double validBeginMs,
                                             double validEndMs,
                                             boolean[] validFlags);

    private native int nativeSerializeToFile(String mEmfFilePath);
    private native String nativeSerializeToMemory();
    private native String nativeToString();

    private Segment[] mSegmentList;
}

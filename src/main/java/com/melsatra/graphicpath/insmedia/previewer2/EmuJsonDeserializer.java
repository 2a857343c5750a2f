/*
 * Parses a playlist string with a native parser and rebuilds it as an EmPlaylist. deserialize
 * first gets the segment count, then fetches per-segment durations, URIs and valid flags into
 * parallel arrays. These become Segment objects, and the EmPlaylist built from them creates its
 * own native object. The static block loads the render libraries first.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import com.melsatra.graphicpath.render.RenderLibsLoader;
import com.melsatra.insbase.nativeref.NativeObjectRef;

public class EmuJsonDeserializer extends NativeObjectRef {

    static { RenderLibsLoader.load(); }

    public final static int kEmuErrorFileIO  = -10100;
    public final static int kEmuErrorJson    = -10101;


    public EmuJsonDeserializer() {
        this(createNativeWrap());
    }

    private EmuJsonDeserializer(long mNativeWrap) {
        super(mNativeWrap, "EmuJsonDeserializer");
    }

    public int deserialize(String emjString) {
        // Reset so that a failed parse leaves getPlaylist returning null.
        mPlaylist = null;

        // Only index 0 is read afterwards, as the number of segments.
        int[] segCount = new int[2];

        int ret = nativeDeserialize(emjString, segCount);
        if (ret != 0) {
            // A non-zero parser code is passed back unchanged, and no segments are fetched.
            return ret;
        }

        int listSize = segCount[0];

        double[] totalSrcDurationMs = new double[listSize];
        String[] uris = new String[listSize];
        boolean[] validFlags = new boolean[listSize];

        // Valid only after a successful nativeDeserialize, which supplied the length used for
        // these arrays.
        nativeGetSegments(totalSrcDurationMs, uris, validFlags);

        EmPlaylist.Segment[] segmentList = new EmPlaylist.Segment[listSize];
        for (int i = 0; i < listSize; i++) {
            segmentList[i] = new EmPlaylist.Segment();
            segmentList[i].totalSrcDurationMs = totalSrcDurationMs[i];
            segmentList[i].uri = uris[i];
            segmentList[i].isValid = validFlags[i];
        }

        // If the parse reports zero segments, this EmPlaylist gets a native handle of 0, and its
        // guarded methods return their empty-list fallbacks.
        mPlaylist = new EmPlaylist(segmentList);

        return 0;
    }

    public EmPlaylist getPlaylist() {
        return mPlaylist;
    }

    private static native long createNativeWrap();
    private native int nativeDeserialize(String emjString, int[] segCount);
    private native void nativeGetSegments(double[] totalSrcDurationMs,
                                          String[] uris,
                                          boolean[] validFlags);

    private EmPlaylist mPlaylist;
}

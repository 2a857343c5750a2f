/*
 * Wraps a native track-list object and converts between timeline (media) time and a clip's source
 * time. The static block loads the native libraries before any native method can run. Callers
 * build the wrapper, pass a PreviewerSource through setSource, then query the duration or map
 * times. Each mapping method hands one-element arrays to native code as out-parameters and returns
 * null when the native call reports failure.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import com.melsatra.graphicpath.insmedia.InsMediaLibsLoader;
import com.melsatra.insbase.nativeref.NativeObjectRef;

public class ProjectTrackList extends NativeObjectRef {
    static {
        // This must run before any native method, including createNativeWrap in the no-argument
        // constructor.
        InsMediaLibsLoader.load();
    }

    private static native long createNativeWrap();

    /**
     * Native Api
     */
    private native boolean nativeSetSource(PreviewerSource previewerSource);

    public native String getBuildErrorDesc();

    private native boolean nativeMapSrcTimeToMediaTime(int srcIndex, double srcTimeMs, double[] mediaTimeMs);

    private native boolean nativeMapMediaTimeToSrcTime(double mediaTimeMs, int[] srcIndex, double[] srcTimeMs, double[] srcDstTimeMs, double[] offSetTimeMs);

    /**
     * Get the clip's end time in milliseconds, excluding end cutscenes.
     */
    public native double getClipEndTimeMsExcludeEndCutscenes(int clipIndex);

    /**
     * Get Timeline duration in milliseconds.
     */
    public native double getDurationMs();


    public ProjectTrackList(long nativeObj) {
        super(nativeObj, ProjectTrackList.class.getSimpleName());
    }

    public ProjectTrackList() {
        // createNativeWrap returns a native handle, which is then passed to the handle-taking
        // constructor.
        this(createNativeWrap());
    }

    // Transfer mediaTimeMs to clip src's timeMs
    public static class SrcPosition {
        public int clipIndex;
        public double clipSrcTimeMs;
        public double repeatMediaTimeOffsetMs;
        public double clipSrcProgressTimeMs;
    }

    public SrcPosition mapMediaTimeToSrcTime(double mediaTimeMs) {
        int[] clipIndex = new int[1];
        double[] clipSrcTimeMs = new double[1];
        double[] clipSrcProgressTimeMs = new double[1];
        double[] repeatMediaTimeOffsetMs = new double[1];
        // Native code fills the arrays by position, so the third slot ends up in
        // clipSrcProgressTimeMs and the fourth in repeatMediaTimeOffsetMs.
        if (!nativeMapMediaTimeToSrcTime(mediaTimeMs, clipIndex, clipSrcTimeMs, clipSrcProgressTimeMs, repeatMediaTimeOffsetMs)) {
            // When the native mapping fails, no SrcPosition is built, so callers must check for
            // null.
            return null;
        }

        SrcPosition srcPosition = new SrcPosition();
        srcPosition.clipIndex = clipIndex[0];
        srcPosition.clipSrcTimeMs = clipSrcTimeMs[0];
        srcPosition.clipSrcProgressTimeMs = clipSrcProgressTimeMs[0];
        srcPosition.repeatMediaTimeOffsetMs = repeatMediaTimeOffsetMs[0];
        return srcPosition;
    }

    // Transfer clip src's timeMs to mediaTimeMs
    public static class MediaPosition {
        public double mediaTimeMs;
    }

    public MediaPosition mapSrcTimeToMediaTime(int clipIndex, double clipSrcTimeMs) {
        double[] mediaTimeMs = new double[1];
        if (!nativeMapSrcTimeToMediaTime(clipIndex, clipSrcTimeMs, mediaTimeMs)) {
            // As with mapMediaTimeToSrcTime, a failed native mapping yields null rather than a
            // zero time.
            return null;
        }

        MediaPosition mediaPosition = new MediaPosition();
        mediaPosition.mediaTimeMs = mediaTimeMs[0];
        return mediaPosition;
    }

    public boolean setSource(PreviewerSource previewerSource) {
        // The native boolean is returned unchanged.
        return nativeSetSource(previewerSource);
    }
}

/*
 * Wraps a native source that takes video sample groups and calls back into Java with updates.
 * Construction creates or adopts a native pointer and then runs nativeSetup, and free releases the
 * base Source before nativeDestroy. Samples go in through putSample and putRefIncSample, and
 * onSourceUpdate hands each update to the registered Listener. Queue capacity, queue mode and
 * aborting are set through native calls.
 */
package com.melsatra.graphicpath.render.source;

import com.melsatra.graphicpath.insmedia.common.VideoSampleGroup;

public class PgaSource extends Source {

    private long mNativeListener;

    /**
     * Holds a single listener: setting a new one replaces the old one, and null makes
     * onSourceUpdate free the samples itself.
     */
    private Listener mListener;

    private static native long createNativeWrap();

    private native void nativeSetup();

    private native void nativeDestroy();

    public PgaSource() {
        this(createNativeWrap());
    }

    public PgaSource(long reference) {
        super(reference);
        // nativeSetup runs only after the Source constructor has received the pointer.
        nativeSetup();
    }

    // 由 native 层回调；没有监听者时直接释放样本
    private void onSourceUpdate(long sample, long refIncSample) {
        // A zero pointer means no sample of that kind and gives null instead of a wrapper.
        VideoSampleGroup videoSampleGroup = sample == 0 ? null : new VideoSampleGroup(sample);
        VideoSampleGroup refIncVideoSampleGroup = refIncSample == 0 ? null : new VideoSampleGroup(refIncSample);
        if (videoSampleGroup != null) {
            // Clears the manual-free requirement on each wrapper before it is handed to the
            // listener or freed.
            videoSampleGroup.setRequireFreeManually(false);
        }
        if (refIncVideoSampleGroup != null) {
            refIncVideoSampleGroup.setRequireFreeManually(false);
        }
        // The listener receives both groups, and either one may be null.
        if (mListener != null) {
            mListener.onPgaSourceUpdate(this, videoSampleGroup, refIncVideoSampleGroup);
        } else {
            if (videoSampleGroup != null) {
                videoSampleGroup.free();
            }
            if (refIncVideoSampleGroup != null) {
                refIncVideoSampleGroup.free();
            }
        }
    }

    @Override
    public void free() {
        // Base free runs before nativeDestroy.
        super.free();
        nativeDestroy();
    }

    public native void putSample(VideoSampleGroup videoSampleGroup);

    public native void putRefIncSample(VideoSampleGroup videoSampleGroup);

    public native void setQueueCapacity(int capacity);

    /**
     * {@link QueueMode}
     */
    public native void setVideoQueueMode(int videoQueueMode);

    public native void abortQueue();

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public static class QueueMode {

        public static final int MAILBOX = 0;

        /**
         * These are the ints passed to setVideoQueueMode, though its Java signature accepts any
         * int.
         */
        public static final int FIFO = 1;


    }

    public interface Listener {

        void onPgaSourceUpdate(PgaSource source, VideoSampleGroup videoSampleGroup, VideoSampleGroup refIncVideoSampleGroup);

    }
}

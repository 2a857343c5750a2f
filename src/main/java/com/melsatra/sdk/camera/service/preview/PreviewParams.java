/*
 * Mutable holder for two candidate preview streams and the index that selectPreviewStream uses to
 * choose between them; the setters let callers change any part after construction.
 */
package com.melsatra.sdk.camera.service.preview;

import com.melsatra.sdk.camera.core.model.photography.StreamResolution;

public final class PreviewParams {

    private StreamResolution firstStream;

    /**
     * 0 selects firstStream; every other value selects secondStream.
     */
    private int previewNum;

    private StreamResolution secondStream;

    /**
     * Arguments are first stream, second stream, then the index, in the order defaultPreviewParams
     * passes them.
     */
    public PreviewParams(StreamResolution streamResolution, StreamResolution streamResolution2,
            int i) {
        this.firstStream = streamResolution;
        this.secondStream = streamResolution2;
        this.previewNum = i;
    }

    public final StreamResolution getFirstStream() {
        return this.firstStream;
    }

    public final int getPreviewNum() {
        return this.previewNum;
    }

    public final StreamResolution getSecondStream() {
        return this.secondStream;
    }

    public final void setFirstStream(StreamResolution streamResolution) {
        this.firstStream = streamResolution;
    }

    public final void setPreviewNum(int i) {
        this.previewNum = i;
    }

    public final void setSecondStream(StreamResolution streamResolution) {
        this.secondStream = streamResolution;
    }
}

/*
 * Bridges the photo picker to the panel. An unusable pick clears the panel's uploading flag,
 * refreshes the send state and shows the pick-failed message along with the caption. A valid pick
 * is compressed off the calling thread and posted back through the handler to handlePhoto. A
 * cancel only clears the flag and refreshes the send state.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import android.os.Handler;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.utils.ImageCompressor;

/** Receives the picked photo, compresses it on a worker thread and hands the result back to
 *  the panel through the handler. */
final class PhotoPickListener implements GpxDetailView.PhotoCallback {
    private final String caption;
    private final Handler handler;
    private final LiveEventPanel panel;

    PhotoPickListener(LiveEventPanel panel, String caption, Handler handler) {
        this.caption = caption;
        this.handler = handler;
        this.panel = panel;
    }

    @Override
    public void onPhotoReceived(GpxDetailView.Photo photo) {
        // A null photo, null data and zero bytes all take the failure path, so only a non-empty
        // pick reaches compression.
        if (photo == null || photo.data == null || photo.data.length == 0) {
            LiveEventPanel.setUploading(panel, false);
            LiveEventPanel.refreshSendState(panel);
            LiveEventPanel.showSendResult(panel, LiveEventPanel.getContext(panel).getString(ResourceIds2.photo_pick_failed), false, caption);
            return;
        }
        final byte[] data = photo.data;
        // Compression runs on a new named thread. The result is posted through the handler, so
        // handlePhoto runs on the handler's thread with the caption passed on unchanged.
        new Thread(() -> {
            final byte[] compressed = ImageCompressor.shrinkForUpload(data);
            handler.post(() -> LiveEventPanel.handlePhoto(panel, compressed, caption));
        }, "live-event-photo").start();
    }

    @Override
    public void onPhotoCancelled() {
        LiveEventPanel.setUploading(panel, false);
        LiveEventPanel.refreshSendState(panel);
    }
}

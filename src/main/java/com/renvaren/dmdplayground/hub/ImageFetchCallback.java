package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.hub.navigate.NavigateDetailView;

/**
 * Adapts {@link NavigateDetailView.ByteConsumer} to a
 * {@link GpxDetailView.PhotoCallback}: the picked photo's bytes, or null
 * when no photo was picked, are passed on.
 */
public class ImageFetchCallback implements GpxDetailView.PhotoCallback {
    public final NavigateDetailView.ByteConsumer callback;
    public final HubController controller;

    public ImageFetchCallback(HubController controller, NavigateDetailView.ByteConsumer callback) {
        this.callback = callback;
        this.controller = controller;
    }

    @Override
    public void onPhotoReceived(GpxDetailView.Photo photo) {
        // A missing photo and a photo without data both reach the consumer as null.
        callback.onBytes(photo != null ? photo.data : null);
    }

    @Override
    public void onPhotoCancelled() {
        // Cancelling also yields null, so the consumer cannot tell a cancel from an empty pick.
        callback.onBytes(null);
    }
}

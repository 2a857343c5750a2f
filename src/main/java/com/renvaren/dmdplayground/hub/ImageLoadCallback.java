/*
 * Puts a picked photo into one slot of the place editor. The photo bytes are decoded with
 * ImageCompressor and set at the index given at construction. Missing data, a failed decode, a
 * missing editor or a cancelled pick all leave the editor unchanged.
 */
package com.renvaren.dmdplayground.hub;

import android.graphics.Bitmap;

import com.renvaren.dmdplayground.utils.ImageCompressor;

public class ImageLoadCallback implements GpxDetailView.PhotoCallback {
    public final int index;
    public final HubEventListener listener;
    public ImageLoadCallback(HubEventListener listener, int index) {
        this.index = index;
        this.listener = listener;
    }

    @Override public void onPhotoReceived(GpxDetailView.Photo photo) {
        if (photo == null || photo.data == null) return;
        Bitmap bmp = ImageCompressor.decodeSampledBitmap(photo.data, 1600);
        if (bmp == null) return;
        // The editor is looked up when the photo arrives, so the photo is dropped if no editor is
        // open then.
        PlaceEditorView editor = HubController.getPlaceEditor(listener.controller);
        if (editor != null) editor.setPhoto(index, bmp);
    }
    @Override public void onPhotoCancelled() {}
}

package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;

/**
 * Ignores the server response, sets the file colour in the local model, and
 * re-renders the file if the map view is present.
 */public class FileSaveCallback implements HubApiService.StringCallback {

    public final HubGpxFile gpx;
    public final String[] colors;
    public final int index;
    public final HubController controller;

    /**
     * index must be a valid position in colors, because onSuccess reads colors[index] without a
     * bounds check.
     */
    public FileSaveCallback(HubController controller, HubGpxFile gpx, String[] colors, int index) {
        this.gpx = gpx;
        this.colors = colors;
        this.index = index;
        this.controller = controller;
    }

    /**
     * The colour changes locally only after the server call succeeds, and the response text is not
     * read.
     */
    @Override
    public void onSuccess(String ignored) {
        // Apply the new color locally
        gpx.setColor(colors[index]);

        // Re-render the file with the new color on the map
        if (HubController.getMapListener(controller) != null) {
            // Without a map view only the model changes.
            HubController.applyTrack(controller, gpx);
        }
    }

    @Override
    public void onError(String error) {
        DMDApplication.showMessage(error);
    }
}

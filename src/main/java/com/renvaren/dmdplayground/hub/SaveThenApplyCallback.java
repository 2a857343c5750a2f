package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;

/**
 * Sets the track colour in the local model once the server accepted it, and
 * then re-renders the track if the navigator is present.
 */
public class SaveThenApplyCallback implements HubApiService.StringCallback {

    public final HubGpxFile gpx;
    public final String[] colors;
    public final int index;
    public final HubController controller;

    /**
     * index must lie within colors, since onSuccess reads colors[index] unchecked.
     */
    public SaveThenApplyCallback(HubController controller, HubGpxFile gpx, String[] colors, int index) {
        this.gpx   = gpx;
        this.colors = colors;
        this.index  = index;
        this.controller = controller;
    }

    /**
     * The colour changes locally only after the server accepts it, and the response is not read.
     */
    @Override
    public void onSuccess(String response) {
        // Update the colour locally.
        gpx.setColor(colors[index]);

        // Re-render the event with the new colour.
        if (HubController.getHubMapListener(controller) != null) {
            // Without the navigator only the model changes.
            HubController.applyEvent(controller, gpx);
        }
    }

    @Override
    public void onError(String error) {
        DMDApplication.showMessage(error);
    }
}

/*
 * Connects a place editor form's events to the controller for one Place. Coordinate, category and
 * save events go to the controller's listener when one is set, and are dropped otherwise. A photo
 * slot click opens the controller's photo source. Submit either saves at once or first runs a
 * duplicate check. Back either clears the content and runs the on-closed callback, or closes the
 * editor.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;

import org.json.JSONObject;

public class HubEventListener implements PlaceEditorView.FormListener {
    /**
     * Place being edited; its public flag from before the edit decides whether submit needs a
     * duplicate check.
     */
    public final Place place;
    public final HubController controller;

    public HubEventListener(HubController controller, Place place) {
        this.place = place;
        this.controller = controller;
    }

    @Override
    public void onCoordinatesPickRequested() {
        if (HubController.getListener(controller) != null) HubController.getListener(controller).onCoordinatesPickRequested();
    }

    @Override
    public void onCoordinatesChanged(double latitude, double longitude) {
        if (HubController.getListener(controller) != null) HubController.getListener(controller).onCoordinatesChanged(latitude, longitude);
    }

    @Override
    public void onMainCategoryChanged(String mainCategory) {
        if (HubController.getListener(controller) != null) HubController.getListener(controller).onMainCategoryChanged(mainCategory);
    }

    @Override
    public void onPhotoSlotClicked(int index) {
        GpxDetailView.PhotoSource source = HubController.getPhotoSource(controller);
        // Without a photo source the user gets a message instead of a picker.
        if (source == null) {
            DMDApplication.showMessage(HubController.getAppContext(controller).getString(ResourceIds2.photoPickerUnavailable));
            return;
        }
        // The slot index travels in the callback, so the decoded photo lands in the slot that was
        // clicked.
        HubController.getPhotoSource(controller).pickPhoto(new ImageLoadCallback(this, index));
    }

    @Override
    public void onSubmit(String title, JSONObject form) {
        boolean wasPublic = place.isPublic();
        // A form without a "public" key counts as not public and so never triggers the check.
        boolean nowPublic = form.optBoolean("public", false);
        // Making a place public first checks for similar existing places.
        if (nowPublic && !wasPublic) {
            // Only the private-to-public change reaches here. PublicCheckCallback then calls
            // submitPlace, either after the user confirms the matches dialog or directly when
            // there are no matches or the check failed.
            HubController.getApiProvider(controller).checkLocationDuplicates(
                    place.getLatitude(),
                    place.getLongitude(),
                    title,
                    new PublicCheckCallback(this, title, form));
        } else {
            // Places that stay private, stay public or become private are saved without a check.
            HubController.submitPlace(controller, title, form, place);
        }
    }

    @Override
    public void onSaveRequested() {
        if (HubController.getListener(controller) != null) HubController.getListener(controller).onSaveRequested();
    }

    @Override public void onBackRequested() {
        if (HubController.getOnPlaceClosed(controller) != null) {
            // The callback is read into a local, the content is cleared, and only then does the
            // callback run.
            Runnable cb = HubController.getOnPlaceClosed(controller);
            HubController.clearContent(controller);
            cb.run();
        } else {
            HubController.closePlaceEditor(controller);
        }
    }
}

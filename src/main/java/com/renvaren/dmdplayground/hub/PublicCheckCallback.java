/*
 * Finishes submitting a place that is being made public, using the names of similar places found
 * by the duplicate check. Every path ends in submitPlace with the same title, form and place. With
 * matches this happens only through the dialog's action; with none, or on failure, it happens at
 * once.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.List;

import org.json.JSONObject;

/**
 * Shows the similar existing places before saving; saves directly when
 * there are none or the check failed.
 */
public class PublicCheckCallback implements HubApiService.ItemListCallback2 {
    public final String title;
    public final JSONObject form;
    public final HubEventListener listener;

    public PublicCheckCallback(HubEventListener listener, String title, JSONObject form) {
        this.title = title;
        this.form  = form;
        this.listener = listener;
    }

    @Override
    public void onSuccess(List<String> existing) {
        if (!existing.isEmpty()) {
            String mainTitle = HubController.getAppContext(listener.controller).getString(ResourceIds2.duplicatePlacesTitle);
            String subTitle  = HubController.getAppContext(listener.controller).getString(ResourceIds2.duplicatePlacesMessage);
            // The return keeps the direct submit below from running when matches exist, so the
            // place is sent only through the dialog.
            HubController.showMatchesDialog(listener.controller, mainTitle, subTitle, existing,  -29696, () -> HubController.submitPlace(listener.controller, title, form, listener.place));return;
        }
        HubController.submitPlace(listener.controller, title, form, listener.place);
    }

    /**
     * A failed duplicate check does not block saving.
     */
    @Override public void onError(String error) { HubController.submitPlace(listener.controller, title, form, listener.place); }
}

/*
 * Opens a TripPopup for a loaded event in the controller's content frame. The popup is registered
 * as the primary navigator while it is open. Its close listener clears that registration and then
 * runs the optional onClose action.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.social.Event;
import com.renvaren.dmdplayground.hub.social.TripPopup;

/**
 * Opens the event popup in the content frame once the event details are
 * loaded; the given action runs when the popup is closed.
 */public class SocialOpenCallback implements HubApiService.EventDetailCallback {
    public final Runnable onClose;
    public final HubController controller;

    public SocialOpenCallback(HubController controller, Runnable onClose) {
        this.onClose = onClose;
        this.controller = controller;

    }

    @Override
    public void onSuccess(Event event) {
        // With no content frame the loaded event is dropped without a message.
        if (HubController.getContentFrame(controller) == null) return;
        TripPopup panel = new TripPopup(HubController.getAppContext(controller), event, HubController.getApiProvider(controller));
        // Set before the popup is shown; the close listener resets it to null so the closed popup
        // is no longer the navigator.
        HubController.setPrimaryNavigator(controller, panel);
        panel.setOnCloseListener(() -> {
            HubController.setPrimaryNavigator(controller, null);
            if (onClose != null) onClose.run();
        });
        HubController.showPostPanel(controller, panel);
        panel.show(HubController.getContentFrame(controller));
    }

    @Override
    public void onError(String error) {
        // The raw error is replaced by a localized load-failed message.
        DMDApplication.showMessage(HubController.getAppContext(controller).getString(ResourceIds2.eventLoadFailed));
    }
}

/*
 * Reports the result of a string-returning server call to the user. On success a localized
 * confirmation is shown and then onDone runs. On error the error text itself is shown and onDone
 * is not run.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;

/**
 * Shows a confirmation message on success, then runs the given action.
 */public class ErrorAwareCallback implements HubApiService.StringCallback {
    public final Runnable onDone;
    public final HubController controller;

    public ErrorAwareCallback(HubController controller, Runnable onDone) {
        this.onDone = onDone;
        this.controller = controller;
    }

    @Override
    public void onSuccess(String response) {
        DMDApplication.showMessage(HubController.getAppContext(controller).getString(ResourceIds2.actionSucceeded));
        onDone.run();
    }

    @Override
    public void onError(String error) {
        // The raw error string is shown as is, with no follow-up action.
        DMDApplication.showMessage(error);
    }
}

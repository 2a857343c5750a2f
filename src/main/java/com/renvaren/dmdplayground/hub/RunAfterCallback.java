/*
 * On a share-link reply, onDone runs before the URL reaches handleShareLink, so its effects are in
 * place when the link is handled. On error only the error text is shown and onDone does not run.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;

/**
 * Runs the given action first, then hands the share link to the controller.
 */public class RunAfterCallback implements HubApiService.ShareLinkCallback {
    public final Runnable onDone;
    public final HubController controller;

    public RunAfterCallback(HubController controller, Runnable onDone) {
        this.onDone = onDone;
        this.controller = controller;
    }

    @Override
    public void onShareLink(String shareUrl) {
        onDone.run();
        HubController.handleShareLink(controller, shareUrl);
    }

    @Override
    public void onError(String error) {
        DMDApplication.showMessage(error);
    }
}

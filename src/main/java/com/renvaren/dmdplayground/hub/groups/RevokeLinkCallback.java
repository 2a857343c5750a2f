/*
 * Handles the reply to revoking an invite link. A failure is logged and shown, then the onDone
 * callback runs. A success shows a revoked notice and redraws the link area with no link, provided
 * the layout still has a parent.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.util.Log;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;

public class RevokeLinkCallback implements HubApiService.StringCallback {
    public final LinearLayout layout;
    public final Runnable onDone;
    public final GroupListController listController;

    public RevokeLinkCallback(GroupListController listController, LinearLayout layout, Runnable onDone) {
        this.layout = layout;
        this.onDone = onDone;
        this.listController = listController;
    }

    @Override
    public void onError(String message) {
        Log.e("HubGroupDetail", "Revoke invite link failed: " + message);
        DMDApplication.showMessage(message);
        this.onDone.run();
    }

    @Override
    public void onSuccess(String response) {
        // The notice is shown even when the layout is gone. Only the redraw depends on the parent
        // check.
        DMDApplication.showMessage(GroupListController.getContext(this.listController).getString(ResourceIds2.inviteLinkRevokedMessage));
        if (this.layout.getParent() == null) {
            return;
        }
        GroupListController.renderInviteLink(this.listController, this.layout, null, null);
    }
}

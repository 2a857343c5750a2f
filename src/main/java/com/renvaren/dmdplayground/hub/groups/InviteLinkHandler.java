/*
 * Receives the result of an invite-link request. A failure is logged and shown as a message. A new
 * link is rendered into the given layout, unless that layout has been removed from the view
 * hierarchy in the meantime.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.util.Log;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.hub.HubApiService;

public class InviteLinkHandler implements HubApiService.InviteCallback {
    public final LinearLayout layout;
    public final GroupListController listController;

    public InviteLinkHandler(GroupListController listController, LinearLayout layout) {
        this.layout = layout;
        this.listController = listController;
    }

    @Override
    public void onError(String message) {
        Log.e("HubGroupDetail", "Generate invite link failed: " + message);
        DMDApplication.showMessage(message);
    }

    @Override
    public void onInvite(HubApiService.ShareLink invite) {
        // A null parent means the layout is no longer shown, so nothing is drawn.
        if (this.layout.getParent() == null) {
            return;
        }
        GroupListController.renderInviteLink(this.listController, this.layout, invite, null);
    }
}

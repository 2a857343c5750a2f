/*
 * Reports the outcome of sending an invite as a user message. On failure it shows the server's
 * error text. On success it shows a fixed sent notice from resources and leaves the response body
 * unused.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;

public class SendInviteCallback implements HubApiService.StringCallback {
    public final GroupListController listController;

    public SendInviteCallback(GroupListController listController) {
        this.listController = listController;
    }

    @Override
    public void onError(String message) {
        // The failure is also logged under the group detail tag.
        Log.e("HubGroupDetail", "Invite failed: " + message);
        DMDApplication.showMessage(message);
    }

    @Override
    public void onSuccess(String response) {
        DMDApplication.showMessage(GroupListController.getContext(this.listController).getString(ResourceIds2.inviteSentMessage));
    }
}

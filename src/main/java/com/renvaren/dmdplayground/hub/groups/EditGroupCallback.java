/*
 * Applies a group edit locally once the hub accepts it. The constructor captures the new title and
 * description. On success both are written into the controller's group model and the title view.
 * On failure the code only logs and shows the server message, so the model keeps its old values.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.hub.HubApiService;

public class EditGroupCallback implements HubApiService.StringCallback {
    public EditGroupCallback(GroupListController listController, String title, String description) {
        this.title = title;
        this.description = description;
        this.listController = listController;
    }

    @Override
    public void onError(String message) {
        Log.e("HubGroupDetail", "Edit group failed: " + message);
        DMDApplication.showMessage(message);
    }

    @Override
    public void onSuccess(String response) {
        // The response body is ignored, because success alone means the server kept the submitted
        // values.
        GroupListController.getGroup(this.listController).setName(this.title);
        GroupListController.getGroup(this.listController).setDescription(this.description);
        GroupListController.getTitleView(this.listController).setText(this.title);
    }

    public final String title;
    public final String description;
    public final GroupListController listController;
}

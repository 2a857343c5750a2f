package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.hub.HubApiService;

/**
 * Callback for a group invite lookup — opens the group when already a
 * member, otherwise hands the invite details to the owner.
 */
public class ImportResultCallback implements HubApiService.InviteCallback2 {

    private final String groupKey;

    private final MapScreen screen;

    public ImportResultCallback(MapScreen screen, String groupKey) {
        this.groupKey = groupKey;
        this.screen = screen;
    }

    @Override public void onResult(HubApiService.InviteInfo result) {
        // An existing member sees a toast with the email and the group opens. Everyone else is
        // handed to the owner's invite handling.
        if (result.alreadyMember) {
            screen.showToast(screen.contextOf(screen).getString(ResourceIds2.groupAlreadyMMMM, result.email));
            screen.openGroupInvite(result.groupId, result.email);
            return;
        }
        screen.handleInviteInfo(screen, groupKey, result);
    }

    @Override public void onError(String error) {
        // The error text is shown as received.
        screen.showToast(error);
    }
}

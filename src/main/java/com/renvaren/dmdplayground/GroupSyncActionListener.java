/*
 * Answers the group-sharing dialog for one groupId: positive shares the group and negative
 * unshares it. Both paths report through a notice titled res_sync_title. Success shows a fixed
 * message, while failure shows the error text. The error notice passes 6000L where success passes
 * 4000L.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import com.renvaren.dmdplayground.views.DialogManager;

public class GroupSyncActionListener implements DialogManager.DialogCallback {
    public final MapScreen mapScreen;
    public final String groupId;

    public GroupSyncActionListener(MapScreen mapScreen, String groupId) {
        this.mapScreen = mapScreen;
        this.groupId = groupId;
    }

    @Override public void onPositive() {
        // Sharing goes through setGroupShared with true, while unsharing uses the separate
        // unshareGroup call rather than passing false.
        groupSync(mapScreen).setGroupShared(groupId, true,
                () -> mapScreen.showNotice(contextOf(mapScreen).getString(R.string.res_sync_title),
                        contextOf(mapScreen).getString(R.string.res_group_shared), 4000L, null),
                err -> mapScreen.showNotice(contextOf(mapScreen).getString(R.string.res_sync_title),
                        err, 6000L, null));
    }

    @Override public void onNegative() {
        groupSync(mapScreen).unshareGroup(groupId,
                () -> mapScreen.showNotice(contextOf(mapScreen).getString(R.string.res_sync_title),
                        contextOf(mapScreen).getString(R.string.res_group_unshared), 4000L, null),
                err -> mapScreen.showNotice(contextOf(mapScreen).getString(R.string.res_sync_title),
                        err, 6000L, null));
    }
}

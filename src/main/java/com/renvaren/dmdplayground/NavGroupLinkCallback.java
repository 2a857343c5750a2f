/*
 * Handles the hub's answer to a nav group link request for the MapScreen in outer. On success it
 * clears the linking flag, saves the group-to-link pairing with the current time, and registers
 * the link with the nav sync. It then refreshes the list, map, message and any open nav panel or
 * roadbook. On failure it clears the flag and shows the error.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

/**
 * Result of a nav group link request.
 */
public class NavGroupLinkCallback implements HubApiService.StringCallback {
    public final String groupId, title, navId, linkId;
    public final boolean asNavGroup;
    public final MapScreen outer;
  public NavGroupLinkCallback(MapScreen outer, String groupId, String linkId, boolean asNavGroup, String title, String navId) { this.groupId = groupId; this.linkId = linkId; this.asNavGroup = asNavGroup; this.title = title; this.navId = navId; this.outer = outer;}
    @Override public void onSuccess(String body) {
        MapScreen.setLinking(outer, false);
        MapScreen.getLinkStore(outer).saveLink(groupId, linkId);
        MapScreen.getLinkedAt(outer).put(groupId, System.currentTimeMillis());
        // asNavGroup selects addLocal with the link id alone. Otherwise the group, title, navId
        // and link id are registered as a remote entry.
        if (asNavGroup) MapScreen.getNavSync(outer).addLocal(linkId);
        else MapScreen.getNavSync(outer).addRemote(groupId, title, navId, linkId);
        Log.i("NavGroupGpx", "linked gid=" + groupId + " nav=" + navId);
        MapScreen.refreshGpxList(outer);
        MapScreen.refreshMap(outer);
        outer.showMessage(MapScreen.getAppContext(outer).getString(Strings.res_nav_group_linked,
                MapScreen.formatNavTitle(outer, title)));
        if (MapScreen.getNavPanel(outer) != null) MapScreen.getNavPanel(outer).refresh();
        if (MapScreen.getRoadbookView(outer) != null) MapScreen.getRoadbookView(outer).notifyLinked(groupId);
    }
    @Override public void onError(String error) {
        MapScreen.setLinking(outer, false);
        MapScreen.showLinkError(outer, error);
    }
}

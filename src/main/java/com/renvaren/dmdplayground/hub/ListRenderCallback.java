/*
 * Rebuilds a container with one row per remote list for a track, or a single message when there
 * are none. Both paths make their view changes inside runOnUi. Each row gets an action that asks
 * the controller to reload the lists for the same track and container.
 */
package com.renvaren.dmdplayground.hub;

import android.widget.LinearLayout;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.List;

/**
 * Updates the container's content from user list.
 */public class ListRenderCallback implements HubApiService.ItemListCallback {
    public final LinearLayout container;
    public final HubGpxFile gpx;
    public final HubController controller;

    public ListRenderCallback(HubController controller, LinearLayout container, HubGpxFile gpx) {
        this.container = container;
        this.gpx = gpx;
        this.controller = controller;
    }

    @Override
    public void onSuccess(List<HubApiService.ProfileSettings> remoteLists) {
        HubController.runOnUi(controller,  () -> {
            // Cleared first, so a reload replaces the old rows instead of appending to them.
            container.removeAllViews();
            // Null and empty results show the same no-lists message as an error does.
            if (remoteLists == null || remoteLists.isEmpty()) {
                container.addView(HubController.createMessageView(controller, HubController.getAppContext(controller).getString(ResourceIds2.noListsMessage)));
                return;
            }
            // One shared action for all rows, bound to this gpx and container.
            Runnable toggleAction = () -> HubController.reloadLists(controller, gpx, container);
            for (int i = 0; i < remoteLists.size(); i++) {
                // Gaps go only between rows; three lists give row, gap, row, gap, row.
                if (i > 0) container.addView(HubController.createGapView(controller, 8));
                container.addView(HubController.createListRow(controller, remoteLists.get(i), toggleAction));
            }
        });
    }

    @Override
    public void onError(String error) {
        HubController.runOnUi(controller,  () -> {
                    container.removeAllViews();
                    container.addView(HubController.createMessageView(controller, HubController.getAppContext(controller).getString(ResourceIds2.noListsMessage)));
                });
    }
}

/*
 * Sits between the API's folder-list callback and a card list page callback. Each page goes
 * through the controller's pruneItems, is stored with storeServicePage when store is set, and is
 * forwarded with the original hasMore flag. Errors pass through unchanged.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.hub.navigate.CardListPanel;
import com.renvaren.dmdplayground.hub.navigate.Poi;

import java.util.List;

/**
 * Prunes a loaded page, optionally stores it, and passes it on.
 */public class FilterAndStoreCallbackAlt implements HubApiService.FolderListCallback2 {
    /**
     * Decides whether the pruned page is also kept in the controller.
     */
    public final boolean store;
    public final CardListPanel.PageCallback callback;
    public final HubController controller;

    public FilterAndStoreCallbackAlt(HubController controller, boolean store, CardListPanel.PageCallback callback) {
        this.store = store;
        this.callback = callback;
        this.controller = controller;
    }

    @Override
    public void onSuccess(List items, boolean hasMore) {
        List<Poi> filtered = HubController.pruneItems(controller, items);

        if (store){
            HubController.storeServicePage(controller, filtered);
        }

        // The list panel receives the pruned list, not the raw page.
        callback.onPage(filtered, hasMore);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}

/*
 * Sits between the API's public GPX page callback and a card list page callback. Each page of
 * RouteSummary items goes through the controller's filterItems, is stored with storeGpxPage when
 * store is set, and is forwarded with the original hasMore flag. Errors pass through unchanged.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.hub.navigate.CardListPanel;
import com.renvaren.dmdplayground.hub.navigate.RouteSummary;

import java.util.List;

/**
 * Filters a loaded page, optionally stores it, and passes it on.
 */public class FilteredListCallback implements HubApiService.PublicGpxPageCallback {
    /**
     * Decides whether the filtered page is also kept in the controller.
     */
    public final boolean store;
    public final CardListPanel.PageCallback callback;
    public final HubController controller;

    public FilteredListCallback(HubController controller, boolean store, CardListPanel.PageCallback callback) {
        this.store = store;
        this.callback = callback;
        this.controller = controller;
    }

    @Override
    public void onPage(List<RouteSummary> items, boolean hasMore) {
        List<RouteSummary> filtered = HubController.filterItems(controller, items);

        if (store){
        HubController.storeGpxPage(controller, filtered);
        }

        // The list panel receives the filtered list, not the raw page.
        callback.onPage(filtered, hasMore);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}

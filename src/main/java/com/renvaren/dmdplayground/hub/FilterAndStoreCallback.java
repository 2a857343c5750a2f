/*
 * Sits between the API's public-location page callback and a card list page callback. Each page of
 * Spot items goes through the controller's sortItems, is stored with storeLocationPage when store
 * is set, and is forwarded with the original hasMore flag. Errors pass through unchanged.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.hub.navigate.CardListPanel;
import com.renvaren.dmdplayground.hub.navigate.Spot;

import java.util.List;

/**
 * Sorts a loaded page, optionally stores it, and passes it on.
 */public class FilterAndStoreCallback implements HubApiService.PublicLocationPageCallback {
    /**
     * Decides whether the page is also kept in the controller, not only shown.
     */
    public final boolean store;
    public final CardListPanel.PageCallback callback;
    public final HubController controller;

    public FilterAndStoreCallback(HubController controller, boolean store, CardListPanel.PageCallback callback) {
        this.store = store;
        this.callback = callback;
        this.controller = controller;
    }

    @Override
    public void onPage(List<Spot> items, boolean hasMore) {
        List<Spot> filtered = HubController.sortItems(controller, items);

        if (store){
            HubController.storeLocationPage(controller, filtered);
        }

        // The list panel receives the sorted list, not the raw page.
        callback.onPage(filtered, hasMore);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}

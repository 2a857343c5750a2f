/*
 * Passes a ListFlagCallback's page and hasMore flag, or its error text, straight to a card list
 * page callback.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.hub.navigate.CardListPanel;

import java.util.List;

public class ForwardingListCallback implements HubApiService.ListFlagCallback {
    public final CardListPanel.PageCallback callback;
    public final HubController controller;
    public ForwardingListCallback(HubController controller, CardListPanel.PageCallback callback) { this.callback = callback; this.controller = controller; }
    /**
     * The raw list is forwarded as is, with no filtering, sorting or storing.
     */
    @Override public void onSuccess(List page, boolean hasMore) { callback.onPage(page, hasMore); }
    @Override public void onError(String e) { callback.onError(e); }
}

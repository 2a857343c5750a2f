/*
 * Hands a GpxPageCallback's page and hasMore flag, or its error text, to a card list page
 * callback.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.hub.navigate.CardListPanel;

import java.util.List;

public class ListCallbackForwarder implements HubApiService.GpxPageCallback {
    public final CardListPanel.PageCallback callback;
    public final HubController controller;
    public ListCallbackForwarder(HubController controller, CardListPanel.PageCallback callback) { this.callback = callback; this.controller = controller; }
    /**
     * The page is forwarded untouched; nothing is filtered or stored.
     */
    @Override public void onSuccess(List page, boolean hasMore) { callback.onPage(page, hasMore); }
    @Override public void onError(String e) { callback.onError(e); }
}

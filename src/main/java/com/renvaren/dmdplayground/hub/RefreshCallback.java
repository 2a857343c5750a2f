/*
 * This is the first step of refreshAsync: a received local list starts the shared-list request,
 * whose callback applies both lists. An error falls back to refreshWith, which rebuilds both lists
 * from disk as unsynced.
 */
package com.renvaren.dmdplayground.hub;

import java.util.List;

/** Outer listener: local list arrived, now ask for the shared one. */
class RefreshCallback implements HubApiService.ListWithExtrasCallback {

    final PdfHubCache cache;

    final PdfHubCache.RefreshListener listener;

    RefreshCallback(PdfHubCache cache, PdfHubCache.RefreshListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public void onSuccess(List locals) {
        cache.getDownloader().listCollectedEntries(new SharedListCallback(this, locals));
    }

    @Override
    public void onError(String error) {
        cache.refreshWith(listener);
    }
}

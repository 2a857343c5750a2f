package com.renvaren.dmdplayground.hub;

import java.util.List;

/** Inner listener: shared list finished (or failed). */
class SharedListCallback implements HubApiService.ListWithExtrasCallback {

    final RefreshCallback outer;

    final List<Roadbook> locals;

    SharedListCallback(RefreshCallback outer, List<Roadbook> locals) {
        this.locals = locals;
        this.outer = outer;
    }

    @Override
    public void onSuccess(List shareds) {
        // Shared entries of an event are dropped; local entries are applied as received.
        outer.cache.applyLists(locals, PdfHubCache.keepErrorFree(shareds), outer.listener);
    }

    @Override
    public void onError(String error) {
        // A shared-list failure also discards the local list and rebuilds both from disk.
        outer.cache.refreshWith(outer.listener);
    }
}

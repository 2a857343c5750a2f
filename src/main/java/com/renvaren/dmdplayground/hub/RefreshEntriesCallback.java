/*
 * Applies an availability poll result to a running countdown. Any new expiry goes into the shared
 * array, and each returned entry is appended to the countdown's container, with a message naming
 * its value.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;

public class RefreshEntriesCallback implements HubApiService.GroupInfoCallback {
    public final CountdownTask countdown;
    public RefreshEntriesCallback(CountdownTask countdown) { this.countdown = countdown; }
    @Override public void onSuccess(HubApiService.GroupAccess r) {
        // A detached screen is left alone: no expiry update and no views added.
        if (countdown.anchor.getParent() == null) return;
        if (r.expiresAt != null) countdown.expiry[0] = r.expiresAt;
        for (HubApiService.GroupAccess.GroupAttribute entry : r.items) {
            countdown.container.addView(HubController.createEntryView(countdown.controller, entry));
            DMDApplication.showMessage(HubController.getAppContext(countdown.controller).getString(ResourceIds2.entryAddedFormat, entry.value));
        }
    }
    /**
     * Errors are ignored; the countdown polls again five ticks later.
     */
    @Override public void onError(String e) {}
}

/*
 * Writes the expiry from an availability update into the countdown's shared array, so the next
 * tick uses it; a null expiry or an error leaves it unchanged.
 */
package com.renvaren.dmdplayground.hub;

public class LocationUpdateCallback implements HubApiService.GroupInfoCallback {
    public final CountdownTask countdown;
    public LocationUpdateCallback(CountdownTask countdown) { this.countdown = countdown; }
    @Override public void onSuccess(HubApiService.GroupAccess r) {
        if (r.expiresAt != null) countdown.expiry[0] = r.expiresAt;
    }
    @Override public void onError(String e) {}
}

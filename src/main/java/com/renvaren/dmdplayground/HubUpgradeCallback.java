package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.HubSessionStore;

/**
 * Callback for the legacy HUB token upgrade. On success it swaps the API
 * token and persists the new tokens on a background thread; on failure it
 * keeps the current session and just logs.
 */
public class HubUpgradeCallback implements HubApiService.AuthCallback {

    @Override
    public void onSuccess(String accessToken, String _rt, HubUser _u) {
        // A null or empty token changes nothing and logs nothing.
        if (accessToken != null && !accessToken.isEmpty()) {
            hubApi.setAccessToken(accessToken);
            // The in-memory token is set first, so requests can use it before the store write
            // finishes. _rt is stored as passed.
            new Thread(() -> { sessionStore.updateTokens(accessToken, _rt); },
                    "HubTokenUpgradeStore").start();
            Log.i("HUB", "Legacy HUB token upgrade: OK");
        }
    }

    @Override
    public void onError(String msg) {
        // Keep the session — only log the failure.
        Log.w("HUB", "Legacy HUB token upgrade failed (keeping session): " + msg);
    }

    private final HubApiService hubApi;
    private final HubSessionStore sessionStore;
    private final MapScreen mapScreen;

    public HubUpgradeCallback(MapScreen mapScreen, HubApiService hubApi, HubSessionStore sessionStore) {
        this.hubApi = hubApi;
        this.sessionStore = sessionStore;
        this.mapScreen = mapScreen;
    }


}

/*
 * Handles the result of a save request for one key. Success records that key's save time, shows a
 * saved message and polls group members; failure shows the error text.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.hub.HubApiService;

public class SaveCallback implements HubApiService.StringCallback {
    private final String key;
    private final MapScreen screen;

    public SaveCallback(MapScreen screen, String key) {
        this.key = key;
        this.screen = screen;
    }

    @Override
    public void onSuccess(String result) {
        // Remember when this key was last saved.
        MapScreen.getLastSaveTimes(screen).put(key, System.currentTimeMillis());
        screen.showMessage(MapScreen.getAppContext(screen).getString(R.string.update_saved));
        if (screen.getGroupManager() != null) {
            screen.getGroupManager().pollMembers();
        }
    }

    @Override
    public void onError(String message) {
        // A null or blank message falls back to the generic error string; any other message is
        // shown trimmed.
        String reason = message != null && !message.trim().isEmpty()
                ? message.trim()
                : MapScreen.getAppContext(screen).getString(R.string.error_generic);
        screen.showMessage(MapScreen.getAppContext(screen).getString(R.string.update_failed, reason));
    }
}

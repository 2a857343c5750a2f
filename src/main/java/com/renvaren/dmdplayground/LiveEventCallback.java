/*
 * Forwards live-event manager events to MapScreen and turns reason codes into localized dialog
 * text. onLiveStateChanged samples isLiveActive before and after refreshing the sharing flag and
 * live UI, and calls MapScreen.onLiveStateChanged only on a transition. Every method calls
 * MapScreen directly on the calling thread except onPlaceAlert, which posts through mainHandler.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.hub.liveevent.LiveEvent;
import com.renvaren.dmdplayground.hub.liveevent.LiveEventManager;
import com.renvaren.dmdplayground.hub.liveevent.PositionTracker;

import java.util.List;

public class LiveEventCallback implements LiveEventManager.LiveEventListener {

    private final MapScreen mapScreen;

    public LiveEventCallback(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onLiveStateChanged(LiveEvent state) {
        // Sampled before the sharing flag and refreshes are updated, so the final comparison
        // detects a flip caused by this event.
        boolean wasActive = mapScreen.isLiveActive();
        // Sharing reads as false when no live-event manager exists.
        mapScreen.liveEventSharing = mapScreen.liveEventManager != null
                && mapScreen.liveEventManager.isSharingLocation();
        mapScreen.refreshHubUnread();
        mapScreen.refreshLiveMembers();
        mapScreen.refreshLiveControls(false);
        // Only notify when the live state actually flips.
        if (wasActive != mapScreen.isLiveActive()) mapScreen.onLiveStateChanged();
    }

    /** Live event ended (live_off) or its window closed; the banner is hidden
     *  and a dialog is shown for these two reasons. */
    @Override
    public void onEnded(String eventId, String message, String reason) {
        mapScreen.endBanner();
        // A null or empty message is replaced with the event-title string before it is formatted
        // into the dialog text.
        if (message == null || message.isEmpty()) {
            message = mapScreen.activity.getString(R.string.live_event_title);
        }
        // Any reason other than these two hides the banner but shows no dialog.
        if ("live_off".equals(reason)) {
            mapScreen.showLiveDialog(mapScreen.activity.getString(R.string.live_event_title),
                    mapScreen.activity.getString(R.string.live_event_ended_message, message));
        } else if ("window_closed".equals(reason)) {
            mapScreen.showLiveDialog(mapScreen.activity.getString(R.string.live_event_title),
                    mapScreen.activity.getString(R.string.live_event_window_closed_message, message));
        }
    }

    /**
     * The title is ignored; only the message is shown.
     */
    public void onLiveEventInfo(String title, String message) {
        mapScreen.showLiveInfo(message);
    }

    @Override
    public void onActionFailed(String action, String message, String reason) {
        // Known reasons take priority over the message. The server message is used only for an
        // unknown, non-transport reason with non-empty text, e.g. reason "transport" with message
        // "timeout" still shows the generic rejected string.
        String text;
        if ("not_going".equals(reason)) text = mapScreen.activity.getString(R.string.live_event_not_going);
        else if ("window_closed".equals(reason)) text = mapScreen.activity.getString(R.string.live_event_window_closed);
        else if ("live_off".equals(reason)) text = mapScreen.activity.getString(R.string.live_event_live_off);
        else if (message == null || message.isEmpty() || "transport".equals(reason))
            text = mapScreen.activity.getString(R.string.live_event_rejected);
        else text = message;
        mapScreen.showLiveDialog(mapScreen.activity.getString(R.string.live_event_title), text);
    }

    public void onParticipantsUpdated(List participants) {
        // The raw participant list is passed through unchanged.
        mapScreen.updateParticipants(participants);
    }

    public void onLiveEventIdChanged(String eventId) {
        // Overwrites the stored id with whatever the manager sends.
        mapScreen.liveEventId = eventId;
    }

    /** Prompt for a live event — 12 s to decide. */
    public void onLiveEventPrompt(String title) {
        // A null or empty title falls back to the event-title string; the prompt gets a 12 000 ms
        // duration and a runnable that calls declineLiveEvent with null arguments.
        String t = (title == null || title.isEmpty()) ? mapScreen.activity.getString(R.string.live_event_title) : title;
        mapScreen.showPrompt(t, mapScreen.activity.getString(R.string.live_event_prompt_message), 12_000L,
                () -> mapScreen.declineLiveEvent(null, null));
    }

    /** Applies a position-tracker alert on the UI thread. */
    @Override
    public void onPlaceAlert(PositionTracker.Alert alert) {
        // The alert is applied inside a mainHandler runnable rather than on the calling thread.
        mapScreen.mainHandler.post(() -> mapScreen.applyLiveAlert(alert));
    }

}

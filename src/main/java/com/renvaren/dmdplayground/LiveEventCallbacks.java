/*
 * Turns live-event store notifications into MapScreen banners that open the hub when tapped: board
 * posts lead to the "board" tab and thread messages to "messages". New board posts are also sent
 * to screen.notifier when one exists, and changed posts refresh the hub unread count.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.hub.liveevent.LiveEvent;
import com.renvaren.dmdplayground.hub.liveevent.LiveEventFeeds;
import com.renvaren.dmdplayground.hub.liveevent.LiveEventStore;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * Callback bridge for MapScreen.
 */
public class LiveEventCallbacks implements LiveEventStore.LiveEventListener {

    private final MapScreen screen;

    public LiveEventCallbacks(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onBoardPostAdded(LiveEventFeeds.Post post) {
        // Banners for new board posts stay for 15,000 ms; tapping one opens the hub on the board
        // tab.
        screen.showBanner(screen.activity.getString(R.string.live_event_new_board, post.name), post.text,
                15_000L, () -> screen.openHubTab(null, null, "board", null));
        if (screen.notifier != null) {
            screen.notifier.show(screen.notifier.format(R.string.live_event_new_board_post, post.name, post.text));
        }
    }

    @Override
    public void onBoardPostChanged(LiveEventFeeds.Post post) {
        // The place name, when set, is used as the heading.
        String head = !post.placeName.isEmpty() ? post.placeName : post.text;
        // A positive atTimestamp is scaled by 1000 before formatDate and shown in the title; zero
        // or less falls back to the generic "updated" title.
        String title = post.atTimestamp > 0
                ? screen.activity.getString(R.string.event_info_board_at,
                UnitUtils.formatDate(post.atTimestamp * 1000L))
                : screen.activity.getString(R.string.live_event_board_updated);
        // When the text is empty or is itself the heading, the body is just the heading; otherwise
        // both appear. Example: place "Camp" with text "Moved" gives the changed string with
        // "Camp" and "Moved".
        String body = !post.text.isEmpty() && !post.text.equals(head)
                ? screen.activity.getString(R.string.event_info_board_changed, head, post.text)
                : head;
        screen.showBanner(title, body, 15_000L,
                () -> screen.openHubTab(null, null, "board", null));
        screen.refreshHubUnread();
    }

    @Override
    public void onThreadMessageAdded(String threadId, LiveEventFeeds.ChatMessage message) {
        // Organizers see the sender and open the thread directly.
        LiveEvent current = screen.liveEventManager != null ? screen.liveEventManager.getLiveState() : null;
        // Organizer status comes from canManage on the current live state; with no manager or no
        // live state the user is treated as not an organizer.
        boolean organizer = current != null && current.canManage();
        String head = organizer
                ? screen.activity.getString(R.string.event_info_message_from, message.name)
                : screen.activity.getString(R.string.event_info_message_new);
        // Message banners last 12,000 ms; only organizers pass the thread id, so others land on
        // the messages tab with no thread selected.
        screen.showBanner(head, message.text, 12_000L,
                () -> screen.openHubTab(null, null, "messages", organizer ? threadId : null));
    }
}

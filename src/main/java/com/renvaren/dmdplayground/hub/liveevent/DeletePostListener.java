/*
 * A dialog callback holding a panel and one board post. Its negative button asks the panel's
 * messenger to delete that post by its seq, with no result callback, and its positive button does
 * nothing.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import com.renvaren.dmdplayground.views.DialogManager;

/** Dialog callback that deletes the given board post. */
final class DeletePostListener implements DialogManager.DialogCallback {
    private final LiveEventFeeds.Post post;
    private final LiveEventPanel panel;

    DeletePostListener(LiveEventPanel panel, LiveEventFeeds.Post post) {
        this.post = post;
        this.panel = panel;
    }

    @Override
    public void onPositive() {
    }

    @Override
    public void onNegative() {
        LiveEventPanel.getMessenger(panel).deleteBoardPost(post.seq, null);
    }
}

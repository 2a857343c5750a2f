/*
 * Forwards live group-session events to a GroupListController through its static accessors. Every
 * handler except onStatusChanged returns early once the controller is no longer attached, so
 * events that arrive after detaching are dropped. Item, loading and member updates refresh the UI
 * directly. A title change instead posts its view update through the controller's main handler.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.List;

public class GroupRealtimeListener implements GroupSession.GroupSessionListener {

    public GroupRealtimeListener(GroupListController listController) {
        this.listController = listController;
    }

    @Override
    public void onItemsChanged(List list) {
        if (!GroupListController.isAttached(this.listController)) {
            return;
        }
        // A null list becomes an empty one, so the controller is never handed null items.
        GroupListController.setItems(this.listController, list == null ? new ArrayList<>() : list);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if (!GroupListController.isAttached(this.listController)) {
            return;
        }
        GroupListController.setLoading(this.listController, loading);
        GroupListController.updateLoadingState(this.listController);
        GroupListController.refreshUi(this.listController);
    }

    @Override
    public void onMessage(String senderId, int messageType, String body, long timestamp) {
        // Messages are dropped when no sink is set, as well as when the controller is detached.
        if (!GroupListController.isAttached(this.listController) || GroupListController.getMessageSink(this.listController) == null) {
            return;
        }
        GroupListController.getMessageSink(this.listController).appendMessage(senderId, messageType, body, timestamp);
    }

    @Override
    public void onReconnected() {
    }

    @Override
    public void onTitleChanged(String title) {
        if (!GroupListController.isAttached(this.listController)) {
            return;
        }
        // Skips the update when both titles are null or both are equal strings. For example,
        // "Crew" against a stored "Crew" returns here, while null against "Crew" falls through and
        // stores null.
        if (title == null == (GroupListController.getGroupTitle(this.listController) == null) && (title == null || title.equals(GroupListController.getGroupTitle(this.listController)))) {
            return;
        }
        GroupListController.setGroupTitle(this.listController, title);
        GroupRealtimeListener listener = this;
        // The title is stored at once, but the view update and content refresh run later on the
        // handler's thread.
        GroupListController.getMainHandler(this.listController).post(() -> {
            GroupListController.updateTitleView(listener.listController);
            GroupListController.refreshContent(listener.listController);
        });
    }

    @Override
    public void onMembersChanged(List memberNames) {
        if (!GroupListController.isAttached(this.listController)) {
            return;
        }
        GroupListController.setMembers(this.listController, memberNames);
        GroupListController.refreshUi(this.listController);
    }

    @Override
    public void onStatusChanged(boolean connected, int onlineCount, String countText) {
        GroupListController.updateConnectionStatus(this.listController, connected, onlineCount, countText);
        // A refresh happens only when the session's key warning state differs from the
        // controller's cached value. It also requires that the controller reports loaded and that
        // a session exists.
        if (GroupListController.isLoaded(this.listController) && GroupListController.getGroupSession(this.listController) != null && GroupListController.getGroupSession(this.listController).getKeyWarningState() != GroupListController.getCachedKeyWarning(this.listController)) {
            GroupListController.refreshUi(this.listController);
        }
    }

    @Override
    public void onNotice(String message) {
    }

    public final GroupListController listController;
}

package com.renvaren.dmdplayground.hub.liveevent;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.views.DialogManager;

import java.util.List;
import java.util.function.Supplier;

/**
 * The live event's screen over the session's {@link LiveEventStore}: the event board, where
 * a photo can be posted and an organiser deletes a post, and the rider's message thread with the
 * crew (an organiser's thread with one rider), with a message box. Opened on a tab by the
 * program's banners.
 */
public final class LiveEventPanel implements LiveEventStore.LiveEventListener {

    public static final String TAB_BOARD = "board";
    public static final String TAB_MESSAGES = "messages";

    private final Context context;
    private final LiveEventManager manager;
    private final LiveEventStore messenger;
    private final DialogManager dialogs;
    private final FrameLayout dialogHost;
    private final GpxDetailView.PhotoSource photos;
    private final Supplier<Location> location;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout view;
    private final ScrollView root;
    private final LinearLayout contentLayout;
    private final Button boardTab;
    private final Button messagesTab;
    private final EditText input;
    private final Button send;
    private final Button photo;
    private final TextView status;
    /** One-shot scroll after the next layout of the content. */
    private final ScrollRestoreListener layoutListener = new ScrollRestoreListener(this);
    private String mode = TAB_BOARD;
    /** The thread shown: the rider's own (account id) or, for an organiser, the rider picked. */
    private String threadKey;
    private boolean uploading;
    private boolean destroyed;
    /** Scroll target pending for the next layout; -1 when none. */
    private int pendingScroll = -1;

    public LiveEventPanel(Context context, LiveEventManager manager, DialogManager dialogs, FrameLayout dialogHost,
                          GpxDetailView.PhotoSource photos, Supplier<Location> location) {
        this.context = context;
        this.manager = manager;
        this.messenger = manager.getStateStore();
        this.dialogs = dialogs;
        this.dialogHost = dialogHost;
        this.photos = photos;
        this.location = location;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(context);
        boardTab = button(R.string.live_event_board, v -> show(TAB_BOARD, null));
        messagesTab = button(R.string.live_event_messages, v -> show(TAB_MESSAGES, threadKey));
        tabs.addView(boardTab);
        tabs.addView(messagesTab);
        view.addView(tabs);
        root = new ScrollView(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(contentLayout);
        view.addView(root, new LinearLayout.LayoutParams(-1, 0, 1f));
        status = new TextView(context);
        status.setVisibility(View.GONE);
        view.addView(status);
        LinearLayout compose = new LinearLayout(context);
        input = new EditText(context);
        input.setHint(R.string.live_event_message_hint);
        compose.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
        send = button(R.string.live_event_send, v -> sendMessage());
        photo = button(R.string.live_event_photo, v -> pickPhoto());
        compose.addView(send);
        compose.addView(photo);
        view.addView(compose);
        messenger.addListener(this);
    }

    private Button button(int text, View.OnClickListener click) {
        Button b = new Button(context);
        b.setText(text);
        b.setOnClickListener(click);
        return b;
    }

    public View getView() { return view; }

    public String getMode() { return mode; }

    /** Shows a tab: the board, or the messages of a thread (null: the rider's own). */
    public void show(String tab, String thread) {
        mode = TAB_MESSAGES.equals(tab) ? TAB_MESSAGES : TAB_BOARD;
        if (TAB_MESSAGES.equals(mode)) {
            threadKey = thread != null ? thread : messengerAccount();
            messenger.refreshThread(threadKey);
        }
        repaint();
    }

    private String messengerAccount() {
        return manager.host.getAccount();
    }

    private boolean organiser() {
        LiveEvent state = manager.getLiveState();
        return state != null && state.canManage();
    }

    /** Draws the tab's posts or messages, marks them seen and scrolls: the board to its top, a thread to its end. */
    void repaint() {
        if (destroyed) return;
        contentLayout.removeAllViews();
        if (TAB_BOARD.equals(mode)) {
            for (LiveEventFeeds.Post post : messenger.getBoardPosts()) {
                TextView row = row(post.name, post.text.isEmpty() && post.isPhoto() ? context.getString(R.string.live_event_photo) : post.text);
                if (organiser()) {
                    row.setOnLongClickListener(v -> {
                        dialogs.showConfirm(dialogHost, context.getString(R.string.live_event_delete_post_title), post.text,
                                context.getString(android.R.string.cancel), context.getString(R.string.live_event_delete),
                                null, new DeletePostListener(this, post));
                        return true;
                    });
                }
                contentLayout.addView(row);
            }
            messenger.markBoardSeen();
        } else if (threadKey != null) {
            for (LiveEventFeeds.ChatMessage m : messenger.getThreadMessageList(threadKey)) {
                contentLayout.addView(row(m.name, m.text));
            }
            messenger.markThreadSeen(threadKey);
        }
        refreshTabs();
        refreshSendState(this);
        pendingScroll = TAB_BOARD.equals(mode) ? 0 : Integer.MAX_VALUE;
        contentLayout.addOnLayoutChangeListener(layoutListener);
    }

    private TextView row(String name, String text) {
        TextView t = new TextView(context);
        t.setText(name == null || name.isEmpty() ? text : name + ": " + text);
        return t;
    }

    /** The tabs' labels with their unread counts. */
    public void refreshTabs() {
        int board = messenger.countUnreadBoard();
        int messages = messenger.countUnreadTotal();
        boardTab.setText(board > 0 ? context.getString(R.string.live_event_board_unread, board) : context.getString(R.string.live_event_board));
        messagesTab.setText(messages > 0 ? context.getString(R.string.live_event_messages_unread, messages) : context.getString(R.string.live_event_messages));
    }

    private void sendMessage() {
        String text = input.getText().toString();
        if (text.trim().isEmpty() || threadKey == null) return;
        send.setEnabled(false);
        // The rider's own thread goes without a rider id (the hub picks it); an organiser answers the rider picked.
        String rider = organiser() ? threadKey : null;
        messenger.sendDm(rider, text, (ok, detail) -> handler.post(() -> {
            if (ok) input.setText("");
            refreshSendState(this);
            showSendResult(this, context.getString(ok ? R.string.live_event_sent : R.string.live_event_send_failed), ok, null);
            if (ok) messenger.refreshThread(threadKey);
        }));
    }

    private void pickPhoto() {
        if (photos == null || uploading) return;
        setUploading(this, true);
        refreshSendState(this);
        photos.pickPhoto(new PhotoPickListener(this, input.getText().toString(), handler));
    }

    public void destroy() {
        destroyed = true;
        messenger.removeListener(this);
        contentLayout.removeOnLayoutChangeListener(layoutListener);
    }

    // ---- the store's changes ----

    @Override public void onBoardChanged() { handler.post(() -> { if (TAB_BOARD.equals(mode)) repaint(); else refreshTabs(); }); }

    @Override public void onThreadChanged(String key) {
        handler.post(() -> { if (TAB_MESSAGES.equals(mode) && key.equals(threadKey)) repaint(); else refreshTabs(); });
    }

    // ---- what the photo pick, the scroll restore and the delete confirm reach ----

    static Context getContext(LiveEventPanel panel) { return panel.context; }

    static LiveEventStore getMessenger(LiveEventPanel panel) { return panel.messenger; }

    static void setUploading(LiveEventPanel panel, boolean uploading) { panel.uploading = uploading; }

    /** Send and photo buttons: no sending while a photo goes up; the photo button only with a photo source. */
    static void refreshSendState(LiveEventPanel panel) {
        boolean busy = panel.uploading || panel.messenger.isUploading();
        panel.send.setEnabled(!busy);
        panel.send.setVisibility(TAB_MESSAGES.equals(panel.mode) ? View.VISIBLE : View.GONE);
        // The box holds a message, or a photo's caption on the board.
        panel.input.setVisibility(TAB_MESSAGES.equals(panel.mode) || panel.photos != null ? View.VISIBLE : View.GONE);
        panel.photo.setEnabled(!busy);
        panel.photo.setVisibility(TAB_BOARD.equals(panel.mode) && panel.photos != null ? View.VISIBLE : View.GONE);
    }

    /** The result line under the list; a failed photo gives its caption back to the box. */
    static void showSendResult(LiveEventPanel panel, String text, boolean ok, String caption) {
        panel.status.setText(text);
        panel.status.setVisibility(View.VISIBLE);
        if (!ok && caption != null) panel.input.setText(caption);
    }

    /** The compressed photo goes on the board at the rider's place (NaN when there is no fix). */
    static void handlePhoto(LiveEventPanel panel, byte[] compressed, String caption) {
        if (compressed == null || compressed.length == 0) {
            setUploading(panel, false);
            refreshSendState(panel);
            showSendResult(panel, panel.context.getString(R.string.live_event_send_failed), false, caption);
            return;
        }
        Location fix = panel.location != null ? panel.location.get() : null;
        panel.messenger.queuePhoto(compressed, caption, fix != null ? fix.getLatitude() : Double.NaN,
                fix != null ? fix.getLongitude() : Double.NaN, (ok, errorCode, status, reason) -> panel.handler.post(() -> {
                    setUploading(panel, false);
                    refreshSendState(panel);
                    if (ok) panel.input.setText("");
                    showSendResult(panel, panel.context.getString(ok ? R.string.live_event_sent : R.string.live_event_send_failed), ok, caption);
                }));
    }

    static View getContentLayout(LiveEventPanel panel) { return panel.contentLayout; }

    static View getRoot(LiveEventPanel panel) { return panel.root; }

    static boolean isDestroyed(LiveEventPanel panel) { return panel.destroyed; }

    static int getPendingScroll(LiveEventPanel panel) { return panel.pendingScroll; }

    static void setPendingScroll(LiveEventPanel panel, int target) { panel.pendingScroll = target; }

    static View.OnLayoutChangeListener getLayoutListener(LiveEventPanel panel) { return panel.layoutListener; }

    /** The board opens at its top, a thread at its newest message. */
    static void scrollForMode(LiveEventPanel panel, int target) {
        panel.root.scrollTo(0, Math.min(target, Math.max(0, panel.contentLayout.getHeight() - panel.root.getHeight())));
    }
}

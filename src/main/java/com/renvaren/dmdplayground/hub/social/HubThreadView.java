/*
 * Builds an Android comment-thread UI over a CommentThread model and HubApiService calls, in
 * either section or page placement. A fetch in loadPage applies a JSON page to the model;
 * renderAll then redraws the sort bar and one block per root comment, buildComposer redraws the
 * input area, countChanged reports the count, and reveal scrolls to any pending focus target. Each
 * mutation calls the API, updates the model and then patches the UI. Likes repaint in place
 * through the rows map, while edits, deletes and sends rebuild one root's block through the blocks
 * map or fall back to a full redraw. Composer state (draft text, reply target, draft rating,
 * picked photos) lives in fields, so buildComposer can run at any time without losing the draft.
 * The nested Note class parses thread-kind notifications from a JSON list and formats their
 * display line.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.HubUi;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared comment thread. Renders a comment thread for any item type, so
 * it is built once and mounted by every surface. It has two shapes, because
 * screens disagree about where the comments sit:
 *
 * <ul>
 *   <li>{@link #section} — a native section of the host screen; height is
 *       shrink-to-content and nothing scrolls by itself. {@link #view()} is a
 *       wrapper holding the sort bar, the composer and the comment list.</li>
 *   <li>{@link #page} — {@link #view()} is the bare content (sort bar, notice
 *       and list), and {@link #composer()} is placed separately by the host.</li>
 * </ul>
 *
 * Theme accessors ({@link HubUi}) and resources resolve at call time, so a
 * light/dark re-skin keeps working. Overlays (menus, forms) anchor on the
 * host's dialog layer.
 *
 * <p>The thread is rebuilt from {@link CommentThread} data on every change; only
 * the composer is rebuilt while keeping its draft text.
 */
public final class HubThreadView {

    /** Photo attachment cap for comments, enforced when adding a photo. */
    private static final int MAX_PHOTOS = 4;

    /** Report reasons for another rider's comment. */
    private static final String[] REPORT_KEYS = {
            "inappropriate", "spam", "harassment", "offensive",
            "misinformation", "copyright", "other"
    };
    /**
     * String resources for the report menu, index-aligned with REPORT_KEYS. The index the choice
     * dialog returns picks both the label shown and the key sent to the server, so both arrays
     * must keep the same order and length.
     */
    private static final int[] REPORT_LABELS = {
            R.string.hub_feed_report_inappropriate, R.string.hub_feed_report_spam,
            R.string.hub_feed_report_harassment, R.string.hub_feed_report_offensive,
            R.string.hub_feed_report_misinformation, R.string.hub_feed_report_copyright,
            R.string.hub_feed_report_other
    };

    /** The host screen's photo picker. */
    public interface PhotoPicker {
        /**
         * The callback adds the picked bytes as a photo; addPhoto ignores null or empty bytes, so
         * a picker may hand either back when nothing is chosen.
         */
        void pick(Consumer<byte[]> onPicked);
    }

    /** Posts the comment text together with the picked photos; the error
     *  callback receives the failure message, and the composer keeps its
     *  draft. */
    public interface PhotoUploader {
        /**
         * Receives a copy of the photo list taken at send time. onDone clears the composer and
         * triggers a reload; onError re-enables sending and shows the message under the input.
         */
        void upload(String text, List<byte[]> photos, Runnable onDone,
                    Consumer<String> onError);
    }

    /** Everything the thread needs from the screen that owns it. */
    public interface Host {
        /** Where overlays (pickers, menus, forms) anchor. */
        FrameLayout dialogHost();

        /** Open a rider's profile. */
        default void openRider(String userId) {}

        /** Open a photo full-view from a comment image. */
        default void openPhoto(String url) {}
    }

    private final Context context;
    private final HubApiService api;
    /**
     * Holds the comments, sort order, rating summary and permissions; every render reads from it
     * and every mutation writes to it before the UI is patched.
     */
    private final CommentThread thread;
    private final Host host;
    /**
     * True for section placement. It decides whether sectionRoot exists and whether input fields
     * use the card color or the well color.
     */
    private final boolean sectionStyle;
    private final DialogManager dialogs;

    /** Sort bar, notice and comment list. */
    private final LinearLayout content;
    /**
     * Rating summary on the left and sort pill on the right; it stays hidden until the first
     * render of a page.
     */
    private final LinearLayout bar;
    /**
     * Dismissible line for errors that arrive while comments are already shown, so a failure does
     * not wipe the list.
     */
    private final TextView notice;
    /**
     * Holds the root blocks plus the load-more button, or a single status line (loading, empty,
     * error) in their place.
     */
    private final LinearLayout list;
    /** The composer region — rebuilt keeping the draft. */
    private final LinearLayout composer;
    /** Null in page style; the section wrapper holding bar + composer + content. */
    private final LinearLayout sectionRoot;

    /** One container per root comment — the per-row rebuild granularity. */
    private final Map<String, LinearLayout> blocks = new HashMap<>();
    /**
     * Maps a comment id to the row widgets built for it. row() fills it and renderAll clears it,
     * so in-place like repaints and flashes only reach rows that are currently built.
     */
    private final Map<String, RowViews> rows = new HashMap<>();

    /**
     * Optional host callback; countChanged invokes it with the thread's comment count.
     */
    private IntConsumer onCount;
    private PhotoPicker photoPicker;
    private PhotoUploader photoUploader;
    /**
     * Comment waiting to be revealed. reveal clears it once the comment is found, or once no
     * further pages remain.
     */
    private String focusId;
    /**
     * Prevents overlapping fetches; it is set before listThreads and cleared in both callbacks.
     */
    private boolean loading;
    /**
     * Starts at -1 so the first applied page always reports its count, even when that count is
     * zero.
     */
    private int lastCount = -1;

    // Composer state. Survives rebuilds; cleared on a successful send.
    private EditText input;
    /**
     * True while a post is in flight; send ignores taps until a callback resets it through
     * setSending.
     */
    private boolean sending;
    /** Rating picked in the composer; offered only on rated threads the
     *  rider has not rated yet. */
    private int draftRating;
    /**
     * Picked photo bytes for the next top-level post, capped at MAX_PHOTOS; cleared only after a
     * successful upload.
     */
    private final List<byte[]> photos = new ArrayList<>();
    private LinearLayout extras;
    private LinearLayout replyChip;
    private TextView replyChipText;
    private TextView photoBtn;
    private TextView sendError;
    private ImageView sendBtn;
    /**
     * When non-null, the composer is in reply mode (chip, reply hint, no rating or photo extras)
     * and send passes this comment's id as the parent.
     */
    private CommentThread.Comment replyingTo;

    /** Per-row widgets the in-place actions patch without a rebuild. */
    private static final class RowViews {
        /**
         * The like/liked action label, which repaintLike re-texts and recolors.
         */
        TextView like;
        TextView likeCount;
        /**
         * The row's outer layout, which flash highlights and scrolls to.
         */
        LinearLayout row;
    }

    /**
     * Builds the fixed view tree once. content holds bar, notice and list in that order, and
     * composer starts as an empty container that buildComposer fills.
     */
    private HubThreadView(Context context, HubApiService api, String type,
                          String itemId, Host host, boolean sectionStyle) {
        this.context = context;
        this.api = api;
        this.thread = new CommentThread(type, itemId);
        this.host = host;
        this.sectionStyle = sectionStyle;
        this.dialogs = new DialogManager(context);

        this.content = vertical();
        this.bar = new LinearLayout(context);
        this.bar.setOrientation(LinearLayout.HORIZONTAL);
        this.bar.setGravity(Gravity.CENTER_VERTICAL);
        this.bar.setVisibility(View.GONE);
        // The bar starts inside content; section style moves it into the wrapper below.
        content.addView(bar, matchWrap());

        this.notice = body("", HubUi.text());
        notice.setVisibility(View.GONE);
        notice.setBackground(HubUi.wellBox(10));
        notice.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams noticeP = matchWrap();
        noticeP.topMargin = dp(6);
        content.addView(notice, noticeP);

        this.list = vertical();
        content.addView(list, matchWrap());

        this.composer = vertical();

        // Section style stacks bar, composer and content in one wrapper. Because bar already has
        // content as its parent, it must be detached before the wrapper adds it, since Android
        // rejects a child that already has a parent.
        if (sectionStyle) {
            sectionRoot = vertical();
            sectionRoot.setPadding(dp(14), dp(4), dp(14), dp(8));
            // The sort bar moves above the composer in section style.
            sectionRoot.addView(bar.getParent() == content ? detach(bar) : bar, matchWrap());
            LinearLayout.LayoutParams cp = matchWrap();
            cp.topMargin = dp(6);
            composer.setBackground(HubUi.wellBox(12));
            composer.setPadding(dp(10), dp(10), dp(10), dp(10));
            sectionRoot.addView(composer, cp);
            sectionRoot.addView(content, matchWrap());
        } else {
            // In page style, view() returns content and the host places composer() itself, so the
            // composer gets no well background or padding here.
            sectionRoot = null;
        }

        // Runs before any fetch, so thread.loaded is still false and the closed-state check is
        // skipped; without an auth token the sign-in prompt shows instead.
        buildComposer();
    }

    /** Section placement — nothing scrolls by itself, height is content. */
    public static HubThreadView section(Context context, HubApiService api, String type,
                                        String itemId, Host host) {
        // Neither factory fetches anything. Callers chain onCount, photos and focus as needed and
        // then call load().
        return new HubThreadView(context, api, type, itemId, host, true);
    }

    /** Page placement — {@link #view()} is the bare content and
     *  {@link #composer()} is placed by the host. */
    public static HubThreadView page(Context context, HubApiService api, String type,
                                     String itemId, Host host) {
        return new HubThreadView(context, api, type, itemId, host, false);
    }

    /** The section wrapper in section style, else the bare content. */
    public View view() {
        return sectionRoot != null ? sectionRoot : content;
    }

    /** The sort bar, notice and comment list, without the section wrapper. */
    public View content() {
        return content;
    }

    /** The composer: the host owns where/how it is placed. Shows a sign-in
     *  prompt, a closed notice, or the input. */
    public View composer() {
        return composer;
    }

    /**
     * Receives the visible comment count. Fired whenever the count changes
     * after a page applies or a mutation.
     */
    public HubThreadView onCount(IntConsumer callback) {
        this.onCount = callback;
        return this;
    }

    /** Wire the host's picker + uploader to enable photo attachments; before
     *  this is called the composer offers none. */
    public HubThreadView photos(PhotoPicker picker, PhotoUploader uploader) {
        // Both must be set for the photo button to appear on top-level posts. The composer is
        // rebuilt at once so the button shows without waiting for a fetch.
        this.photoPicker = picker;
        this.photoUploader = uploader;
        buildComposer();
        return this;
    }

    /**
     * After the data arrives, reveal the comment — auto-expand its root if it
     * is a reply, scroll it into view, and flash its card. If it sits behind
     * {@code load more}, further pages are fetched.
     */
    public HubThreadView focus(String commentId) {
        // Only stores the id; the reveal runs in the next page callback, so call this before
        // load().
        this.focusId = commentId;
        return this;
    }

    /** Fetch the first page. */
    public HubThreadView load() {
        // A fresh load, not an append: it replaces whatever page is shown.
        loadPage(false);
        return this;
    }

    // ------------------------------------------------------------- fetching

    private void loadPage(boolean append) {
        // Without an API nothing is fetched. A fetch already in flight drops this request rather
        // than queueing it.
        if (api == null || loading) return;
        // Appending needs both a further page and the cursor for it; if either is missing, paging
        // ends here.
        if (append && (!thread.hasMore || thread.nextBefore == null)) return;
        loading = true;
        // The loading line replaces the list only on the very first load. Reloads after a sort
        // flip or a post keep the old list visible until the new page arrives.
        if (!append && !thread.loaded) {
            showStatus(context.getString(R.string.hub_social_loading), false);
        }
        // Asks for 20 comments per page. The cursor is sent only when appending, so a fresh load
        // starts from the top in the current sort order.
        api.listThreads(thread.threadId, thread.entityId,
                append ? thread.nextBefore : null, thread.sortOrder,
                20, new HubApiService.JsonCallback() {
                    @Override public void onJson(JSONObject response) {
                        loading = false;
                        // A fresh page replaces every root, so the old block and row entries are
                        // dropped before the model is updated.
                        if (!append) { blocks.clear(); rows.clear(); }
                        thread.applyCommentsPage(response, append);
                        renderAll();
                        // Commenting may have been closed since the last load.
                        buildComposer();
                        countChanged();
                        // If the focus target is not in the loaded pages, reveal fetches the next
                        // page, which returns through this callback and tries again.
                        if (focusId != null) reveal(focusId);
                    }

                    @Override public void onError(String error) {
                        loading = false;
                        // With nothing shown, the error takes the list's place with a retry
                        // button. With comments already shown, the list stays and the error goes
                        // to the dismissible notice instead.
                        if (thread.comments.isEmpty()) {
                            // Moderation copy beats a generic error when it is
                            // the reason.
                            if ("not_found".equals(error) || "forbidden".equals(error)) {
                                showStatus(context.getString(CommentThread.errorStringRes(error)), true);
                            } else {
                                showStatus(context.getString(R.string.hub_thread_load_failed), true);
                            }
                        } else {
                            showNotice(context.getString(CommentThread.errorStringRes(error)));
                        }
                    }
                });
    }

    private void countChanged() {
        // Only a change is reported. For example, once lastCount is 7, a reload that still yields
        // 7 fires nothing.
        if (thread.commentCount == lastCount) return;
        lastCount = thread.commentCount;
        if (onCount != null) onCount.accept(thread.commentCount);
    }

    // --------------------------------------------------------------- render

    private void renderBar() {
        // The bar is rebuilt from scratch and made visible; the check at the end hides it again if
        // it ends up holding nothing.
        bar.removeAllViews();
        bar.setVisibility(View.VISIBLE);

        TextView summary = body("", HubUi.textDim());
        // The summary stays as empty text unless the thread is rated and has at least one rating.
        // In that case it shows stars for getRoundedRating(), the average in bold, then the plural
        // ratings count.
        if (thread.rated && thread.ratingCount > 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            appendStars(sb, thread.getRoundedRating());
            sb.append("  ");
            int avgStart = sb.length();
            // Formats the average with one decimal in the device locale; for example 4.26 becomes
            // "4.3", with the decimal separator that locale uses.
            sb.append(String.format(Locale.getDefault(), "%.1f", thread.averageRating));
            sb.setSpan(new ForegroundColorSpan(HubUi.text()), avgStart, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new TypefaceSpan(FontCache.getBold(context)), avgStart, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  ·  ").append(context.getResources().getQuantityString(
                    R.plurals.hub_thread_ratings, thread.ratingCount, thread.ratingCount));
            summary.setText(sb);
        }
        // Zero width with weight 1 lets the summary take all the space the sort pill leaves.
        bar.addView(summary, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The sort pill only earns its place when there is something to order.
        if (thread.comments.size() > 1 || thread.hasMore) {
            // The label names the current order. It appears only when there are at least two
            // comments or more pages to fetch.
            TextView sort = HubUi.pill(context, context.getString(
                    "oldest".equals(thread.sortOrder) ? R.string.hub_thread_sort_oldest
                            : R.string.hub_thread_sort_newest) + "  ⇅", 0);
            sort.setMinHeight(dp(44));
            sort.setContentDescription(context.getString(R.string.hub_thread_sort));
            sort.setClickable(true);
            DisplayUtils.attachPressFeedback(sort);
            sort.setOnClickListener(v -> {
                // Ignored during a fetch so a flip cannot start a second request. The set of
                // opened reply lists is cleared because the reload rebuilds every block.
                if (loading) return;
                thread.sortOrder = "oldest".equals(thread.sortOrder) ? "newest" : "oldest";
                thread.collapsedIds.clear();
                loadPage(false);
            });
            bar.addView(sort);
        }

        // Hides the bar when its only child is an empty summary, for example on an unrated thread
        // with a single comment and no further pages.
        if (bar.getChildCount() == 1 && ((TextView) bar.getChildAt(0)).length() == 0) {
            bar.setVisibility(View.GONE);
        }
    }

    private void showStatus(String text, boolean withRetry) {
        // Replaces the whole list with one centered line. With a retry button below, the bottom
        // padding shrinks to 8dp, and retry starts a fresh loadPage.
        list.removeAllViews();
        TextView status = body(text, HubUi.textDim());
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(8), dp(14), dp(8), withRetry ? dp(8) : dp(14));
        list.addView(status, matchWrap());
        if (withRetry) {
            TextView retry = HubUi.secondaryButton(context,
                    context.getString(R.string.hub_thread_retry), v -> loadPage(false));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, StandardButton.minHeightPx());
            p.bottomMargin = dp(8);
            list.addView(retry, p);
        }
    }

    /**
     * Full redraw: the bar first, then every root block from the model. The block and row maps are
     * rebuilt here, so entries from earlier renders never survive it.
     */
    private void renderAll() {
        renderBar();
        list.removeAllViews();
        blocks.clear();
        rows.clear();
        if (thread.comments.isEmpty()) {
            // The invitation to start is appended only when the rider is signed in and the thread
            // accepts comments; a signed-out rider sees only the empty line.
            boolean signed = api != null && api.hasAuthToken();
            showStatus(context.getString(R.string.hub_thread_empty)
                    + (signed && thread.canComment ? "\n" + context.getString(R.string.hub_thread_empty_start) : ""), false);
            return;
        }
        for (CommentThread.Comment root : thread.comments) {
            LinearLayout block = vertical();
            // Registered under the root id before filling, so later edits, deletes and replies can
            // find this container again.
            blocks.put(root.id, block);
            fillBlock(block, root);
            list.addView(block, matchWrap());
        }
        // Load more appends the next page. Its callback re-renders everything, including this
        // button, which returns only if still more pages remain.
        if (thread.hasMore) {
            TextView more = HubUi.secondaryButton(context,
                    context.getString(R.string.hub_thread_more), v -> loadPage(true));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, StandardButton.minHeightPx());
            p.topMargin = dp(6);
            p.bottomMargin = dp(6);
            list.addView(more, p);
        }
    }

    /** Rebuild one root's block from data: the root row, its reply toggle, and
     *  the nested replies when expanded. */
    private void fillBlock(LinearLayout block, CommentThread.Comment root) {
        // Cleared and refilled, so the same container can be redrawn after a toggle, an edit or a
        // reply.
        block.removeAllViews();
        block.setPadding(0, dp(8), 0, dp(4));
        block.addView(row(root, false), matchWrap());

        // A root without replies gets no toggle row and no nested list.
        if (root.replies.isEmpty()) return;
        // Replies show exactly when the root id is in collapsedIds. The toggle and reveal add the
        // id to show them, and the toggle removes it to hide them.
        boolean open = thread.collapsedIds.contains(root.id);
        // The toggle label uses countActiveReplies, clamped to at least 1, so the plural string is
        // never built with zero. For example, a count of 0 still produces the one-reply wording.
        int live = root.countActiveReplies();

        LinearLayout toggleRow = new LinearLayout(context);
        toggleRow.setOrientation(LinearLayout.HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER_VERTICAL);
        toggleRow.setMinimumHeight(dp(44));
        toggleRow.setPadding(dp(46), 0, dp(8), 0);
        // The thread line: signals "nested" without any card or box.
        View line = new View(context);
        line.setBackgroundColor(HubUi.controlStroke());
        // A 20dp rule at least one pixel tall, whatever dp(1) returns.
        toggleRow.addView(line, new LinearLayout.LayoutParams(dp(20), Math.max(1, dp(1))));
        TextView toggle = caps(open ? context.getString(R.string.hub_thread_hide_replies)
                : context.getResources().getQuantityString(
                R.plurals.hub_thread_view_replies, Math.max(1, live), Math.max(1, live)), HubUi.textDim());
        toggle.setTypeface(FontCache.getBold(context));
        toggle.setTextSize(DisplayUtils.applyScale(14f));
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.setMarginStart(dp(8));
        toggleRow.addView(toggle, tParams);
        toggleRow.setClickable(true);
        DisplayUtils.attachPressFeedback(toggleRow);
        // Flips the root's membership and refills only this block. row() re-registers these
        // comments in rows, replacing their stale entries, while other roots stay untouched.
        toggleRow.setOnClickListener(v -> {
            if (thread.collapsedIds.contains(root.id)) thread.collapsedIds.remove(root.id);
            else thread.collapsedIds.add(root.id);
            fillBlock(block, root);
        });
        block.addView(toggleRow, matchWrap());

        // Nested rows are indented 46dp, which is a root's 38dp avatar plus its 8dp column margin,
        // so replies line up under the root's bubble.
        if (open) {
            LinearLayout replies = vertical();
            replies.setPadding(dp(46), 0, 0, 0);
            for (CommentThread.Comment r : root.replies) replies.addView(row(r, true), matchWrap());
            block.addView(replies, matchWrap());
        }
    }

    private void rebuildBlockOf(String commentId) {
        // Resolves the root that owns the comment. If no root is found, or the root has no block
        // in the current render, the whole list is redrawn instead.
        CommentThread.Comment root = thread.findParentComment(commentId);
        LinearLayout block = root != null ? blocks.get(root.id) : null;
        if (block == null) {
            // No block for this root: fall back to a full rebuild.
            renderAll();
            return;
        }
        fillBlock(block, root);
    }

    // ---------------------------------------------------------------- rows

    private View row(CommentThread.Comment c, boolean nested) {
        // Builds one comment row and registers its RowViews under the comment id, replacing any
        // earlier entry for that id.
        LinearLayout outer = new LinearLayout(context);
        outer.setOrientation(LinearLayout.HORIZONTAL);
        outer.setPadding(0, dp(4), 0, dp(2));
        RowViews views = new RowViews();
        views.row = outer;
        rows.put(c.id, views);

        // Replies use a 30dp avatar and roots a 38dp one.
        int avatarPx = dp(nested ? 30 : 38);
        ImageView avatar = new ImageView(context);
        LinearLayout.LayoutParams aParams = new LinearLayout.LayoutParams(avatarPx, avatarPx);
        aParams.topMargin = dp(2);
        avatar.setLayoutParams(aParams);
        // Removed comments pass no URL and an empty name, so bindAvatar gets nothing identifying
        // to draw.
        HubFeedView.bindAvatar(avatar, c.isRemoved() ? null : c.avatarUrl,
                c.isRemoved() ? "" : c.userName, avatarPx);
        outer.addView(avatar);

        LinearLayout column = vertical();
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cParams.setMarginStart(dp(8));
        outer.addView(column, cParams);

        // The well bubble. No card, no border.
        LinearLayout bubble = vertical();
        GradientDrawable well = new GradientDrawable();
        well.setCornerRadius(dp(14));
        well.setColor(HubUi.well());
        bubble.setBackground(well);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(9));
        column.addView(bubble, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A removed comment shows only the placeholder, with no name, actions or menu. Its
        // RowViews keep like and likeCount null, which repaintLike and paintLikeCount both check
        // for.
        if (c.isRemoved()) {
            bubble.addView(body(context.getString(R.string.hub_thread_removed), HubUi.textDim()));
            return outer;
        }

        // Name line: bold name, then — on a reply — the quiet "▸ to" line that
        // names the parent explicitly, so flat display can never make a reply
        // read as a top-level answer.
        SpannableStringBuilder line = new SpannableStringBuilder();
        // An empty name falls back to the unknown-rider string. The bold and primary-color spans
        // cover only this name part.
        line.append(c.userName.isEmpty() ? context.getString(R.string.hub_feed_unknown_rider) : c.userName);
        line.setSpan(new TypefaceSpan(FontCache.getBold(context)), 0, line.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new ForegroundColorSpan(HubUi.text()), 0, line.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (c.replyToName != null && !c.replyToName.isEmpty()) {
            // Quiet, secondary, not bold-accent: an explicit pointer that
            // reads as part of this comment's identity line rather than a
            // label competing with the name above it.
            int mark = line.length();
            line.append("  ▸ ").append(c.replyToName);
            line.setSpan(new ForegroundColorSpan(HubUi.textDim()), mark, line.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (c.rating > 0) {
            // The commenter's rating, as stars.
            line.append("  ");
            appendStars(line, c.rating);
        }
        TextView name = new TextView(context);
        name.setText(line);
        name.setTextSize(DisplayUtils.applyScale(15f));
        name.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(name);
        // For screen readers, the star glyph run is replaced by spoken text. For example, "Rider
        // ★★★☆☆" becomes the name followed by the hub_thread_stars string for 3.
        if (c.rating > 0) name.setContentDescription(
                line.toString().replaceAll("[★☆]+", context.getString(R.string.hub_thread_stars, c.rating)));
        // Name and avatar open the profile only when the comment carries a non-empty user id.
        if (c.userId != null && !c.userId.isEmpty()) {
            View.OnClickListener openProfile = v -> host.openRider(c.userId);
            name.setOnClickListener(openProfile);
            avatar.setOnClickListener(openProfile);
        }
        bubble.addView(name);

        if (!c.content.isEmpty()) {
            TextView text = body(c.content, HubUi.text());
            text.setLinkTextColor(HubUi.accent());
            // Web URLs in the text become tappable links in the accent color.
            Linkify.addLinks(text, Linkify.WEB_URLS);
            text.setPadding(0, dp(2), 0, 0);
            bubble.addView(text);
        }

        // Photos sit in a horizontal strip of 88dp squares. Tapping one hands its URL to the host.
        if (!c.images.isEmpty()) {
            android.widget.HorizontalScrollView strip = new android.widget.HorizontalScrollView(context);
            strip.setHorizontalScrollBarEnabled(false);
            LinearLayout photoRow = new LinearLayout(context);
            photoRow.setOrientation(LinearLayout.HORIZONTAL);
            for (String url : c.images) {
                ImageView img = new ImageView(context);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setBackgroundColor(HubUi.control());
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(88), dp(88));
                ip.setMarginEnd(dp(6));
                img.setLayoutParams(ip);
                img.setClipToOutline(true);
                // The outline is computed from the view's current size each time it is needed,
                // clipping each image to 8dp corners.
                img.setOutlineProvider(new android.view.ViewOutlineProvider() {
                    @Override public void getOutline(View v, android.graphics.Outline outline) {
                        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(8));
                    }
                });
                img.setContentDescription(context.getString(R.string.hub_feed_photo));
                img.setOnClickListener(v -> host.openPhoto(url));
                // Asks the loader for dp(176), twice the 88dp cell.
                ImageLoader.getInstance().load(url, img, dp(176));
                photoRow.addView(img);
            }
            strip.addView(photoRow);
            LinearLayout.LayoutParams sp = matchWrap();
            sp.topMargin = dp(6);
            bubble.addView(strip, sp);
        }

        // Action line: time, like, reply, like count, edited mark, menu.
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(4), 0, 0, 0);

        actions.addView(caps(HubFeedView.formatRelativeTime(c.timestamp), HubUi.textDim()));

        // Label and color reflect the liked state at build time; repaintLike updates this same
        // view afterwards.
        views.like = action(context.getString(c.liked ? R.string.hub_thread_liked : R.string.hub_thread_like),
                c.liked ? HubUi.accent() : HubUi.textDim());
        views.like.setOnClickListener(v -> toggleLike(c.id));
        actions.addView(views.like);

        // Reply shows when the comment allows it, or when a signed-in rider is on a thread that
        // accepts comments.
        if (c.canReply || (api != null && api.hasAuthToken() && thread.canComment)) {
            TextView reply = action(context.getString(R.string.hub_thread_reply), HubUi.textDim());
            reply.setOnClickListener(v -> startReply(c));
            actions.addView(reply);
        }

        // The count view is always added and then shown or hidden by paintLikeCount, so a later
        // repaint can reveal it without rebuilding the row.
        views.likeCount = caps("", HubUi.textDim());
        actions.addView(views.likeCount);
        paintLikeCount(views, c);

        if (c.edited) {
            TextView edited = caps(context.getString(R.string.hub_thread_edited), HubUi.textDim());
            edited.setPadding(dp(10), 0, 0, 0);
            actions.addView(edited);
        }

        // A weighted empty view pushes the menu to the end of the row.
        actions.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));

        boolean signed = api != null && api.hasAuthToken();
        // The menu appears if the rider may edit or delete, or is signed in and not the author;
        // menu() uses the same three checks to build its entries, so an empty menu is not offered.
        if (c.canEdit || c.canDelete || (signed && !c.own)) {
            ImageView menu = new ImageView(context);
            menu.setImageDrawable(HubFeedIcons.dots(context, dp(20), HubUi.textDim()));
            menu.setScaleType(ImageView.ScaleType.CENTER);
            menu.setContentDescription(context.getString(R.string.hub_feed_comment_menu));
            menu.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
            DisplayUtils.attachPressFeedback(menu);
            menu.setOnClickListener(v -> menu(c));
            actions.addView(menu);
        }
        column.addView(actions, matchWrap());
        return outer;
    }

    private void paintLikeCount(RowViews views, CommentThread.Comment c) {
        // Does nothing for rows that have no count view, such as removed comments.
        if (views == null || views.likeCount == null) return;
        // Zero likes hides the view and drops its start padding. With 12 likes it shows "♥ " plus
        // formatCount(12), with 10dp before it.
        views.likeCount.setText(c.likeCount > 0 ? "♥ " + HubFeedView.formatCount(c.likeCount) : "");
        views.likeCount.setPadding(c.likeCount > 0 ? dp(10) : 0, 0, 0, 0);
        views.likeCount.setVisibility(c.likeCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void toggleLike(String commentId) {
        CommentThread.Comment c = thread.findComment(commentId);
        if (c == null || api == null) return;
        // Signed-out riders get a toast, and no request is sent.
        if (!api.hasAuthToken()) {
            DMDApplication.popToast(context.getString(R.string.hub_thread_signin_to_like));
            return;
        }
        // Optimistic update: the model and row change before the request. before and next are
        // captured so the callbacks can confirm or undo; for example, not liked with 5 likes shows
        // as liked with 6 at once.
        boolean next = !c.liked;
        int before = c.likeCount;
        int nextCount = before + (next ? 1 : -1);
        thread.setCommentLike(commentId, next, nextCount);
        repaintLike(commentId);
        api.likeThread(commentId, next, new HubApiService.JsonCallback() {
            @Override public void onJson(JSONObject response) {
                // The server's liked flag and count win; if a field is missing, the optimistic
                // value is kept.
                thread.setCommentLike(commentId, response.optBoolean("liked", next),
                        response.optInt("like_count", nextCount));
                repaintLike(commentId);
            }

            @Override public void onError(String error) {
                // On failure, the captured state is restored (in the example, back to not liked
                // with 5) and a toast explains.
                thread.setCommentLike(commentId, !next, before);
                repaintLike(commentId);
                DMDApplication.popToast(context.getString(CommentThread.errorStringRes(error)));
            }
        });
    }

    /**
     * Patches only the like widgets. Comments not built on screen, or rows without a like view,
     * are skipped.
     */
    private void repaintLike(String commentId) {
        CommentThread.Comment c = thread.findComment(commentId);
        RowViews views = rows.get(commentId);
        if (c == null || views == null || views.like == null) return;
        views.like.setText(context.getString(c.liked ? R.string.hub_thread_liked : R.string.hub_thread_like));
        views.like.setTextColor(c.liked ? HubUi.accent() : HubUi.textDim());
        paintLikeCount(views, c);
    }

    // ----------------------------------------------------------- reply edge

    private void startReply(CommentThread.Comment parent) {
        // Replying needs an auth token; signed-out riders get a toast.
        if (api == null || !api.hasAuthToken()) {
            DMDApplication.popToast(context.getString(R.string.hub_thread_error_signin));
            return;
        }
        // Set before the rebuild so buildComposer shows the reply chip and reply hint; the draft
        // text carries over.
        replyingTo = parent;
        buildComposer();
        // input is null when the rebuild ended in the closed state, and then nothing is focused or
        // scrolled.
        if (input != null) {
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            scrollTo(composer);
        }
    }

    // --------------------------------------------------------- comment menu

    private void menu(CommentThread.Comment c) {
        // Three parallel lists: the index the dialog returns selects the label, color and action
        // together.
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (c.canEdit) {
            labels.add(context.getString(R.string.hub_feed_edit_comment));
            colors.add(0xFF00B4FF);
            actions.add(() -> edit(c));
        }
        if (c.canDelete) {
            labels.add(context.getString(c.rating > 0
                    ? R.string.hub_thread_delete_with_stars : R.string.hub_feed_delete_comment));
            colors.add(0xFFE53935);
            actions.add(() -> confirmDelete(c));
        }
        if (api != null && api.hasAuthToken() && !c.own) {
            labels.add(context.getString(R.string.hub_thread_report));
            colors.add(0xFFFFD700);
            actions.add(() -> report(c));
        }
        // Shows nothing when there are no entries or no dialog layer.
        if (labels.isEmpty() || host.dialogHost() == null) return;
        dialogs.showChoices(host.dialogHost(),
                context.getString(R.string.hub_feed_comment_menu), labels, colors, -1, which -> {
                    // Indexes outside the list, such as -1, are ignored.
                    if (which >= 0 && which < actions.size()) actions.get(which).run();
                });
    }

    private void edit(CommentThread.Comment c) {
        if (host.dialogHost() == null) return;
        LinearLayout form = vertical();
        // Only the author's own top-level comment on a rated thread can change its rating while
        // editing.
        boolean reRate = thread.rated && c.isTopLevel() && c.own;
        // A one-element array so the star picker's click handler can write the chosen value where
        // the save handler reads it.
        int[] rating = {c.rating};
        // The picker starts at the comment's current rating.
        if (reRate) form.addView(starPicker(rating, null), matchWrap());

        EditText field = new EditText(context);
        field.setText(c.content);
        styleInput(field);
        field.setMinLines(3);
        field.setGravity(Gravity.TOP | Gravity.START);
        form.addView(field, matchWrap());

        TextView cancel = StandardButton.create(context, context.getString(android.R.string.cancel),
                0xB3FFFFFF, v -> dialogs.dismissCurrent());
        TextView save = StandardButton.create(context, context.getString(R.string.hub_feed_save),
                0xFF00B4FF, v -> {
                    // The text is trimmed, so whitespace alone counts as empty.
                    String text = field.getText() != null ? field.getText().toString().trim() : "";
                    // Empty text is only accepted alongside a rating.
                    if (text.isEmpty() && !(reRate && rating[0] > 0)) return;
                    dialogs.dismissCurrent();
                    // Sends rating 0 when this edit is not a re-rate.
                    api.editThread(c.id, text, reRate ? rating[0] : 0, new HubApiService.JsonCallback() {
                        @Override public void onJson(JSONObject response) {
                            // The server's copy replaces the local comment. Then the block, the
                            // bar (so a changed rating reaches the summary) and the composer are
                            // redrawn.
                            thread.updateComment(CommentThread.Comment.fromJson(response.optJSONObject("comment")));
                            rebuildBlockOf(c.id);
                            renderBar();
                            buildComposer(); // a re-rating changes the composer's offer
                        }

                        @Override public void onError(String error) {
                            // The dialog is already closed, so the error goes to the notice.
                            showNotice(context.getString(CommentThread.errorStringRes(error)));
                        }
                    });
                });
        dialogs.showOverlayPanel(host.dialogHost(),
                context.getString(R.string.hub_feed_edit_comment),
                form,
                Arrays.asList(cancel, save), Arrays.asList(0xB3FFFFFF, 0xFF00B4FF), null);
    }

    private void confirmDelete(CommentThread.Comment c) {
        if (host.dialogHost() == null) return;
        dialogs.showConfirm(host.dialogHost(),
                context.getString(R.string.hub_feed_delete_comment_title),
                context.getString(R.string.hub_feed_delete_comment_message),
                context.getString(c.rating > 0
                        ? R.string.hub_thread_delete_with_stars : R.string.hub_feed_delete_comment),
                context.getString(android.R.string.cancel), null, new DialogManager.DialogCallback() {
            @Override public void onNegative() { }
            // The delete request is sent only from the positive button; the negative button does
            // nothing.
            @Override public void onPositive() { api.deleteThread(c.id, new HubApiService.JsonCallback() {
                    @Override public void onJson(JSONObject response) {
                        // Read the root id before the local delete.
                        String rootId = c.isTopLevel() ? c.id : c.rootId;
                        // A "count" field in the response is passed on as the new total; when the
                        // field is absent, -1 is passed.
                        thread.removeComment(c.id, response.has("count")
                                ? response.optInt("count", -1) : -1);
                        // If findComment no longer finds the root, the whole list is redrawn;
                        // otherwise only that root's block.
                        CommentThread.Comment root = thread.findComment(rootId);
                        if (root == null) renderAll(); else rebuildBlockOf(rootId);
                        renderBar();
                        buildComposer();
                        countChanged();
                    }

                    @Override public void onError(String error) {
                        showNotice(context.getString(CommentThread.errorStringRes(error)));
                    }
                }); }
        });
    }

    private void report(CommentThread.Comment c) {
        List<String> labels = new ArrayList<>();
        // Labels are taken from REPORT_LABELS in order, so the chosen index maps onto REPORT_KEYS.
        for (int reason : REPORT_LABELS) labels.add(context.getString(reason));
        dialogs.showChoices(host.dialogHost(),
                context.getString(R.string.hub_feed_report_title), labels, null, -1, which -> {
                    if (which < 0 || which >= REPORT_KEYS.length) return;
                    // Sends the reason key with an empty detail string; the only feedback is a
                    // toast.
                    api.reportContent("comment", c.id, REPORT_KEYS[which], "", new HubApiService.StringCallback() {
                        @Override public void onSuccess(String response) {
                            DMDApplication.popToast(context.getString(R.string.hub_feed_report_sent));
                        }

                        @Override public void onError(String error) {
                            DMDApplication.popToast(context.getString(R.string.hub_feed_action_failed));
                        }
                    });
                });
    }

    // -------------------------------------------------------------- composer

    /** Rebuilds the composer region while keeping the draft text. */
    private void buildComposer() {
        // The draft is read before the old EditText is discarded, then restored into the new one.
        String draft = input != null && input.getText() != null ? input.getText().toString() : "";
        composer.removeAllViews();
        // Cleared so callers see null when the rebuild ends in the sign-in or closed state.
        input = null;

        if (api == null || !api.hasAuthToken()) {
            composer.addView(body(context.getString(R.string.hub_thread_signin), HubUi.textDim()), matchWrap());
            return;
        }
        // The closed notice needs a loaded page; before the first page arrives, the input is
        // offered.
        if (thread.loaded && !thread.canComment) {
            // An explicit "closed" — never an absent field.
            composer.addView(body(context.getString(R.string.hub_thread_closed), HubUi.textDim()), matchWrap());
            return;
        }

        if (replyingTo != null) {
            replyChip = new LinearLayout(context);
            replyChip.setOrientation(LinearLayout.HORIZONTAL);
            replyChip.setGravity(Gravity.CENTER_VERTICAL);
            // Removed or nameless targets are shown as the unknown rider.
            replyChipText = body(context.getString(R.string.hub_thread_replying_to,
                    replyingTo.isRemoved() || replyingTo.userName.isEmpty()
                            ? context.getString(R.string.hub_feed_unknown_rider) : replyingTo.userName), HubUi.accent());
            replyChipText.setSingleLine(true);
            replyChipText.setEllipsize(TextUtils.TruncateAt.END);
            replyChip.addView(replyChipText, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView cancel = new TextView(context);
            cancel.setText("✕");
            cancel.setTextColor(HubUi.textDim());
            cancel.setTextSize(DisplayUtils.applyScale(18f));
            cancel.setGravity(Gravity.CENTER);
            cancel.setContentDescription(context.getString(R.string.hub_thread_cancel_reply));
            cancel.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
            DisplayUtils.attachPressFeedback(cancel);
            // Cancelling clears only the reply target; the draft text stays.
            cancel.setOnClickListener(v -> { replyingTo = null; buildComposer(); });
            replyChip.addView(cancel);
            composer.addView(replyChip, matchWrap());
        }

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.BOTTOM);
        input = new EditText(context);
        // The hint picks reply wording, rated-thread wording or plain wording, in that order of
        // precedence.
        input.setHint(replyingTo != null ? R.string.hub_thread_hint_reply
                : (thread.rated ? R.string.hub_thread_hint_rated : R.string.hub_thread_hint));
        styleInput(input);
        input.setMaxLines(6);
        input.setText(draft);
        // Puts the cursor at the end of the restored draft.
        input.setSelection(input.getText().length());
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        sendBtn = HubUi.roundAction(context,
                HubFeedIcons.send(context, dp(24), HubUi.text()),
                context.getString(R.string.hub_feed_comment_send));
        sendBtn.setOnClickListener(v -> send());
        inputRow.addView(sendBtn);
        composer.addView(inputRow, matchWrap());

        // Extras row: the rating prompt (top-level, not yet rated), a quiet
        // "you rated x★" notice (top-level, already rated), and photos —
        // top-level only.
        extras = new LinearLayout(context);
        extras.setOrientation(LinearLayout.HORIZONTAL);
        extras.setGravity(Gravity.CENTER_VERTICAL);
        // Reply mode gets no extras, so neither a rating nor photos can go with a reply.
        if (replyingTo == null) {
            // A myRating of zero or less means the rider has not rated yet.
            if (thread.rated && thread.myRating <= 0) {
                TextView prompt = caps(context.getString(R.string.hub_thread_rate_it), HubUi.textDim());
                extras.addView(prompt);
                // The picker edits a copy of draftRating, and its listener writes each pick back,
                // so the choice survives rebuilds.
                int[] rating = {draftRating};
                extras.addView(starPicker(rating, v -> draftRating = rating[0]));
            } else if (thread.rated && thread.myRating > 0) {
                // Quiet confirmation of the rider's own rating.
                TextView note = caps(context.getString(R.string.hub_thread_you_rated), HubUi.textDim());
                extras.addView(note);
                TextView stars = new TextView(context);
                SpannableStringBuilder sb = new SpannableStringBuilder("  ");
                appendStars(sb, thread.myRating);
                stars.setText(sb);
                stars.setTextSize(DisplayUtils.applyScale(15f));
                stars.setContentDescription(context.getString(R.string.hub_thread_stars, thread.myRating));
                extras.addView(stars);
            }
            // The photo button needs both picker and uploader set through photos().
            if (photoPicker != null && photoUploader != null) {
                View spacer = new View(context);
                extras.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
                // Once photos are picked, the label shows their count, for example
                // hub_thread_photos_n with 2.
                photoBtn = HubUi.secondaryButton(context,
                        photos.isEmpty() ? context.getString(R.string.hub_thread_photos_add)
                                : context.getString(R.string.hub_thread_photos_n, photos.size()),
                        v -> addPhoto());
                photoBtn.setPadding(dp(14), 0, dp(14), 0);
                extras.addView(photoBtn, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, StandardButton.minHeightPx()));
            }
        }
        // Extras are added only if something went into them, which avoids an empty 6dp gap.
        if (extras.getChildCount() > 0) {
            LinearLayout.LayoutParams ep = matchWrap();
            ep.topMargin = dp(6);
            composer.addView(extras, ep);
        }

        // Error line under the input, hidden until showSendError; setSending hides it again when a
        // new send starts.
        sendError = body("", 0xFFEF4444);
        sendError.setVisibility(View.GONE);
        composer.addView(sendError, matchWrap());
    }

    private void addPhoto() {
        // The cap is checked before the picker opens, and again when bytes arrive in case the list
        // grew while the picker was open.
        if (photos.size() >= MAX_PHOTOS) {
            DMDApplication.popToast(context.getString(R.string.hub_sig_comment_max_photos));
            return;
        }
        photoPicker.pick(bytes -> {
            if (bytes == null || bytes.length == 0 || photos.size() >= MAX_PHOTOS) return;
            photos.add(bytes);
            // Rebuilds so the button label shows the new count.
            buildComposer();
        });
    }

    private void send() {
        // Ignored while a post is in flight or when the composer has no input.
        if (sending || input == null || api == null) return;
        String text = input.getText() != null ? input.getText().toString().trim() : "";
        // No reply target means a top-level post, the only kind that can carry a rating or photos.
        boolean top = replyingTo == null;
        // A top-level post may be just a rating or photos; a reply needs text.
        if (text.isEmpty() && !(top && (draftRating > 0 || !photos.isEmpty()))) return;

        // Disables the button and hides any previous error before the request.
        setSending(true);
        // Top-level posts with photos go through the host uploader instead of addThreadEntry.
        if (top && !photos.isEmpty() && photoUploader != null) {
            // Captured because the done callback clears draftRating before the rating is posted.
            int ratingAtSend = draftRating;
            // The uploader gets a copy, so clearing photos here cannot change what it holds.
            photoUploader.upload(text, new ArrayList<>(photos), () -> {
                photos.clear();
                draftRating = 0;
                input.setText("");
                setSending(false);
                // The rating goes in a separate post; refresh afterwards.
                if (ratingAtSend > 0) {
                    // Example: text, 2 photos and 4 stars. The uploader posts the text and photos,
                    // this call then posts an empty-text entry with rating 4, and the thread
                    // reloads.
                    api.addThreadEntry(thread.threadId, thread.entityId, "", null, ratingAtSend,
                            new HubApiService.JsonCallback() {
                                // The thread is refetched whether the rating post succeeds or
                                // fails.
                                @Override public void onJson(JSONObject response) { loadPage(false); }
                                @Override public void onError(String error) { loadPage(false); }
                            });
                } else {
                    loadPage(false);
                }
            }, error -> {
                // Photos, rating and text stay in place for a retry; a null or empty message is
                // replaced by the generic error.
                setSending(false);
                showSendError(error != null && !error.isEmpty()
                        ? error : context.getString(R.string.hub_thread_error_generic));
            });
            return;
        }

        // Replies pass the target's id as parent and rating 0; top-level posts pass draftRating.
        api.addThreadEntry(thread.threadId, thread.entityId, text, top ? null : replyingTo.id,
                top ? draftRating : 0, new HubApiService.JsonCallback() {
                    @Override public void onJson(JSONObject response) {
                        setSending(false);
                        CommentThread.Comment added = CommentThread.Comment.fromJson(response.optJSONObject("comment"));
                        // addComment returns the id of the block to rebuild; null means the new
                        // comment has no place in the loaded data.
                        String displayed = thread.addComment(added);
                        replyingTo = null;
                        draftRating = 0;
                        if (input != null) input.setText("");
                        hideKeyboard();
                        // Null from addComment: the comment is not in the loaded page, so the
                        // thread is refetched rather than patched.
                        if (displayed == null) {
                            loadPage(false); // not in the loaded page — refetch
                        } else if (added.isTopLevel()) {
                            // A new root goes through a full redraw of the list, while a reply
                            // rebuilds only the block whose id addComment returned.
                            renderAll();
                        } else {
                            rebuildBlockOf(displayed);
                        }
                        renderBar();
                        buildComposer();
                        countChanged();
                        // Highlights the new row and scrolls to it, but only when it was placed
                        // locally.
                        if (displayed != null) flash(added.id);
                    }

                    @Override public void onError(String error) {
                        setSending(false);
                        showSendError(context.getString(CommentThread.errorStringRes(error)));
                    }
                });
    }

    private void setSending(boolean value) {
        // The button is disabled and drawn at half alpha while a post is in flight.
        sending = value;
        if (sendBtn != null) {
            sendBtn.setEnabled(!value);
            sendBtn.setAlpha(value ? 0.5f : 1f);
        }
        if (value && sendError != null) sendError.setVisibility(View.GONE);
    }

    private void showSendError(String text) {
        // Falls back to the notice when the composer has no error line, for example in its closed
        // state.
        if (sendError == null) { showNotice(text); return; }
        sendError.setText(text);
        sendError.setVisibility(View.VISIBLE);
    }

    private void showNotice(String text) {
        notice.setText(text);
        notice.setVisibility(View.VISIBLE);
        // Tapping the notice hides it; otherwise it stays until the next notice replaces its text.
        notice.setOnClickListener(v -> notice.setVisibility(View.GONE));
    }

    private void hideKeyboard() {
        // Does nothing when the composer has no input.
        if (input == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    // ------------------------------------------------------------------ focus

    /** Scroll to and flash a comment, whether it is a root (already in the
     *  list) or a reply (nested under its root — fetch more until the root
     *  shows, or exhaustion settles it as no longer reachable). */
    private void reveal(String commentId) {
        // If the comment is not loaded yet, fetch the next page when one exists; otherwise drop
        // the target.
        CommentThread.Comment root = thread.findParentComment(commentId);
        if (root == null) {
            if (thread.hasMore) loadPage(true); else focusId = null;
            return;
        }
        focusId = null;
        // For a reply under a hidden list, the root is opened and its block refilled so the reply
        // row exists before flash looks it up.
        if (!commentId.equals(root.id) && !thread.collapsedIds.contains(root.id)) {
            thread.collapsedIds.add(root.id);
            LinearLayout block = blocks.get(root.id);
            if (block != null) fillBlock(block, root);
        }
        flash(commentId);
    }

    private void flash(String commentId) {
        RowViews views = rows.get(commentId);
        if (views == null || views.row == null) return;
        GradientDrawable accentWell = new GradientDrawable();
        accentWell.setCornerRadius(dp(12));
        // Keeps the accent's RGB and sets the alpha byte to 0x26, giving a faint tint of the
        // accent.
        accentWell.setColor((HubUi.accent() & 0x00FFFFFF) | 0x26000000);
        views.row.setBackground(accentWell);
        // Removes the highlight after 2400 ms.
        views.row.postDelayed(() -> views.row.setBackground(null), 2400);
        // Scroll after the rebuild has laid out.
        views.row.post(() -> scrollTo(views.row));
    }

    /** Smooth-scroll so the view's top lands 80dp below the top of the
     *  enclosing ScrollView, which is found by walking the parents. */
    private static void scrollTo(View target) {
        if (target == null) return;
        // y sums each ancestor's top offset on the way up, giving the target's position inside the
        // ScrollView's content.
        int y = 0;
        android.view.ViewParent parent = target.getParent();
        View child = target;
        while (parent instanceof View) {
            y += child.getTop();
            // The first ScrollView ancestor scrolls to y minus dp(80), clamped at 0. For example,
            // y of 50px with dp(80) at 120px scrolls to 0. With no ScrollView ancestor, nothing
            // happens.
            if (parent instanceof android.widget.ScrollView) {
                ((android.widget.ScrollView) parent).smoothScrollTo(0, Math.max(0, y - dp(80)));
                return;
            }
            child = (View) parent;
            parent = child.getParent();
        }
    }

    // ------------------------------------------------------------- primitives

    private LinearLayout starPicker(int[] target, View.OnClickListener onPick) {
        // Builds five 44dp star buttons bound to target[0], which holds 0 (no rating) up to 5.
        LinearLayout picker = new LinearLayout(context);
        picker.setOrientation(LinearLayout.HORIZONTAL);
        picker.setGravity(Gravity.CENTER_VERTICAL);
        TextView[] stars = new TextView[5];
        // Star i gets the STAR color when i < target[0] and the control stroke color otherwise;
        // for example, a target of 3 fills the first three.
        Runnable paint = () -> {
            for (int i = 0; i < 5; i++) {
                stars[i].setTextColor(i < target[0] ? STAR : HubUi.controlStroke());
            }
        };
        for (int i = 0; i < 5; i++) {
            final int value = i + 1;
            TextView star = new TextView(context);
            star.setText("★");
            star.setTextSize(DisplayUtils.applyScale(26f));
            star.setGravity(Gravity.CENTER);
            star.setContentDescription(context.getString(R.string.hub_thread_stars, value));
            star.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
            DisplayUtils.attachPressFeedback(star);
            // Tapping star 3 while the value is 3 resets it to 0; otherwise it sets 3. onPick runs
            // after target[0] has been updated.
            star.setOnClickListener(v -> {
                // Tapping the current value clears it.
                target[0] = target[0] == value ? 0 : value;
                paint.run();
                if (onPick != null) onPick.onClick(v);
            });
            stars[i] = star;
            picker.addView(star);
        }
        // Paints once at build time so a preset rating shows at once.
        paint.run();
        return picker;
    }

    /**
     * Shared color for picker stars and for star runs in text.
     */
    private static final int STAR = 0xFFFBBF24;

    private static void appendStars(SpannableStringBuilder sb, int filled) {
        int start = sb.length();
        // For example, filled 3 appends "★★★☆☆". Values above 5 fill all five, and zero or below
        // fill none. The color span covers only the appended run.
        for (int i = 0; i < 5; i++) sb.append(i < filled ? "★" : "☆");
        sb.setSpan(new ForegroundColorSpan(STAR), start, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void styleInput(EditText field) {
        field.setTextColor(HubUi.text());
        field.setHintTextColor(HubUi.textDim());
        field.setTextSize(DisplayUtils.applyScale(15f));
        field.setTypeface(FontCache.getRegular(context));
        // Multi-line text that starts sentences in capitals, used by both the composer input and
        // the edit form.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // A rounded box with a hairline stroke.
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(20));
        // Well when the thread sits on a page, card when it sits in a section.
        box.setColor(sectionStyle ? HubUi.card() : HubUi.well());
        box.setStroke(Math.max(1, dp(1)), HubUi.hairline());
        field.setBackground(box);
        field.setPadding(dp(14), dp(10), dp(14), dp(10));
        field.setMinHeight(dp(44));
    }

    /**
     * Bold 14sp meta text centered in a 44dp touch target with press feedback, used for like and
     * reply.
     */
    private TextView action(String text, int color) {
        TextView view = caps(text, color);
        view.setTypeface(FontCache.getBold(context));
        view.setTextSize(DisplayUtils.applyScale(14f));
        // Centered text in a 44dp touch target.
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setPadding(dp(12), 0, dp(10), 0);
        view.setClickable(true);
        DisplayUtils.attachPressFeedback(view);
        return view;
    }

    /**
     * Small meta text from HubFeedView's factory in the given color.
     */
    private TextView caps(String text, int color) {
        TextView view = HubFeedView.createMetaText(context);
        view.setText(text);
        view.setTextColor(color);
        return view;
    }

    /**
     * Regular-font 15sp body text, scaled by DisplayUtils.
     */
    private TextView body(String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(DisplayUtils.applyScale(15f));
        view.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(view);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Removes the view from its current parent, if it has one, so it can be added elsewhere;
     * returns the same view.
     */
    private static View detach(View view) {
        if (view.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts through DisplayUtils.getScaledPx; it is static so static helpers such as scrollTo
     * can use it.
     */
    private static int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    // ------------------------------------------------------------ notifications

    /**
     * One row of a comment-kind notification. {@link #articleType}/{@link #articleId}
     * identify the thread, and {@link #commentId}, when present, is the focus
     * target.
     */
    public static final class Note {
        /**
         * String fields start as "" so display code gets non-null text. title, actorAvatar,
         * articleType, articleId and commentId can stay null.
         */
        public String id = "";
        public String kind = "";
        public String actorName = "";
        public String actorAvatar;
        public String preview = "";
        /** Null when the notification carries no title. */
        public String title;
        public String articleType;
        public String articleId;
        public String commentId;
        public long createdAt;
        public boolean read;

        /**
         * The three notification types that belong to comment threads; parseAll drops every other
         * type.
         */
        public static boolean isThreadKind(String kind) {
            return "comment_reply".equals(kind)
                    || "content_comment".equals(kind)
                    || "comment_like".equals(kind);
        }

        /**
         * A null response or a missing items array gives an empty list. Non-thread items, and
         * items lacking an article type or id, are skipped.
         */
        public static List<Note> parseAll(JSONObject response) {
            List<Note> out = new ArrayList<>();
            JSONArray items = response != null ? response.optJSONArray("items") : null;
            if (items == null) return out;
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.optJSONObject(i);
                if (j == null || !isThreadKind(j.optString("type", ""))) continue;
                Note n = new Note();
                n.id = j.optString("id", "");
                n.kind = j.optString("type", "");
                // The isNull checks keep a JSON null from coming back as the text "null" through
                // optString.
                n.actorName = j.isNull("actor_name") ? "" : j.optString("actor_name", "");
                n.actorAvatar = CommentThread.toAbsoluteUrl(j.optString("actor_avatar", ""));
                n.preview = j.isNull("preview") ? "" : j.optString("preview", "");
                n.title = j.isNull("title") ? null : j.optString("title", null);
                n.articleType = j.isNull("article_type") ? null : j.optString("article_type", null);
                n.articleId = j.isNull("article_id") ? null : j.optString("article_id", null);
                n.commentId = j.isNull("comment_id") ? null : j.optString("comment_id", null);
                // A missing read flag counts as read.
                n.read = j.optBoolean("read", true);
                n.createdAt = HubFeedPost.parseIsoDate(j.optString("created_at", ""));
                // No thread to open means nothing to show.
                if (n.articleType == null || n.articleId == null) continue;
                out.add(n);
            }
            return out;
        }

        /**
         * The display line: "{Name} replied to your comment" and its siblings;
         * a plain comment notification names the {@link #title} when present.
         */
        public String text(Context context) {
            // A null or empty actor name falls back to the unknown-rider string.
            String name = actorName != null && !actorName.isEmpty()
                    ? actorName : context.getString(R.string.hub_feed_unknown_rider);
            switch (kind) {
                case "comment_reply":
                    return context.getString(R.string.hub_thread_notif_reply, name);
                case "comment_like":
                    return context.getString(R.string.hub_thread_notif_like, name);
                // content_comment, and any other kind, uses the comment wording, and names the
                // title when one is present.
                default:
                    return title != null && !title.isEmpty()
                            ? context.getString(R.string.hub_thread_notif_comment_on, name, title)
                            : context.getString(R.string.hub_thread_notif_comment, name);
            }
        }
    }
}

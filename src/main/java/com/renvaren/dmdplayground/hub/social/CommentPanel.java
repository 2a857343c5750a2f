/*
 * Builds a full-screen forum panel: a header bar with a title, refresh and add buttons and a
 * pending-count dot, then a divider, then a weighted container holding a HubFeedView. Detail
 * screens are added on top of the content as full-size children of the root FrameLayout. These
 * include post and destination screens, photo viewers, the composer and likers. Each is tracked in
 * viewStack, so popView removes the newest one first. Two adapter objects turn feed and
 * detail-screen callbacks into PanelHost calls or stack pushes. The time of the last refresh and
 * the sign-in state at that moment decide whether refreshIfNeeded reloads the feed or only
 * re-fetches the pending count.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.app.AppIcons;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.DialogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Panel with a header (refresh and new-post buttons, pending badge) above a
 * feed view; detail screens are stacked on top of it.
 */
public class CommentPanel implements Resettable {

    /**
     * Services and navigation the panel hands work to; getAccount and getApi may return null,
     * which isLoggedIn treats as signed out.
     */
    public interface PanelHost {
        HubApiService getApi();
        FrameLayout getContainer();
        HubSessionStore getAccount();
        DialogManager getMediaView();
        void openLink(String url);
        void requestLogin();
        void showItem(SocialPost post);
        void setFilter(boolean enabled, GpxDetailView.PhotoCallback callback);
        void onPendingCountChanged(int count);
        void openCommunity(String communityName);
    }

    /**
     * Converts a dp count to pixels through DisplayUtils' scaled conversion; used for the header's
     * sizes, margins and icon sizes.
     */
    private static int toDp(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    public final Context context;
    public final PanelHost host;
    public final FrameLayout rootLayout;
    public final LinearLayout contentLayout;
    public final FrameLayout containerLayout;
    /**
     * Overlay screens in push order; the last entry is the topmost child of rootLayout and the one
     * popView removes.
     */
    public final List<View> viewStack = new ArrayList<>();
    public final HubFeedView commentsView;

    /**
     * Assigned in createHeader, which the constructor runs before reset, so reset and
     * setPendingCount can rely on them being non-null.
     */
    public LinearLayout headerLayout;
    public TextView titleView;
    public ImageView refreshButton;
    public ImageView addButton;
    public View badgeView;

    /**
     * Kept at zero or more by setPendingCount.
     */
    public int pendingCount = 0;
    /**
     * Epoch milliseconds of the last refresh(); zero means the feed was never loaded, which forces
     * a full refresh.
     */
    public long lastRefreshTime = 0;
    /**
     * Sign-in state captured at the last refresh, compared with the current state to detect a
     * login or logout.
     */
    public boolean signedIn = false;

    public CommentPanel(Context context, PanelHost host) {
        this.context = context;
        this.host = host;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The header is added before the container so it sits above the feed in the vertical
        // column; it also creates the widgets that reset() restyles.
        contentLayout.addView(createHeader());
        contentLayout.addView(UiStyles.createDivider(context));

        containerLayout = new FrameLayout(context);
        // Height 0 with weight 1 lets the container take all space left under the header and
        // divider.
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        ));
        contentLayout.addView(containerLayout);

        // The feed's callbacks go through createThreadHost, so the photo, edit, likers and comment
        // screens it opens land on this panel's stack.
        commentsView = new HubFeedView(context, createThreadHost());
        containerLayout.addView(commentsView.getRootView());

        // Applies the current theme colours and icons once every view exists; reset needs
        // headerLayout, titleView and both buttons to be set.
        reset();
    }

    public View getView() {
        return rootLayout;
    }

    /**
     * Reports whether a back press was used: false with an empty stack so the caller can handle
     * it, otherwise the top screen is removed.
     */
    public boolean popViewIfAny() {
        if (viewStack.isEmpty()) return false;
        popView();
        return true;
    }

    /**
     * Time and sign-in state are recorded before the reload so the next refreshIfNeeded compares
     * against this refresh; the pending count is fetched separately.
     */
    public void refresh() {
        lastRefreshTime = System.currentTimeMillis();
        signedIn = isLoggedIn();
        commentsView.reloadFeed();
        updatePendingCount();
    }

    public void refreshIfNeeded() {
        boolean isLoggedIn = isLoggedIn();
        // A full refresh is needed when nothing was loaded yet, the sign-in state changed, or more
        // than 3 * 60 * 1000 = 180000 ms (three minutes) passed; e.g. a refresh at t=0 followed by
        // a check at t=200000 reloads the feed.
        boolean needsFullRefresh = lastRefreshTime == 0
                || isLoggedIn != signedIn
                || System.currentTimeMillis() - lastRefreshTime > 3 * 60 * 1000L;

        // Inside the window only the pending badge is updated and the feed stays as it is.
        if (!needsFullRefresh) {
            updatePendingCount();
            return;
        }
        // After a login or logout the stacked screens belong to the old session, so all of them
        // are popped before the reload.
        if (isLoggedIn != signedIn) {
            clearStack();
        }
        refresh();
    }

    /**
     * On resume only the feed's column layout is recomputed; nothing is reloaded from the network
     * here.
     */
    public void onResume() {
        commentsView.updateColumns();
    }

    public void openThread(String threadKey) {
        // Removes the post with this key from the feed view; nothing is pushed onto the stack.
        commentsView.removePostByKey(threadKey);
    }

    /**
     * Signed in only when a session exists with a valid token and the API exists and holds an auth
     * token; any missing piece counts as signed out.
     */
    private boolean isLoggedIn() {
        HubSessionStore account = host.getAccount();
        return account != null && account.hasValidToken()
                && host.getApi() != null && host.getApi().hasAuthToken();
    }

    /**
     * Signed-out users get a zero badge without a network call. The count arrives through the
     * callback; on error the count and badge stay as they were.
     */
    public final void updatePendingCount() {
        if (!isLoggedIn()) {
            setPendingCount(0);
            return;
        }
        host.getApi().fetchPendingCount(new HubApiService.CountCallback() {
            @Override
            public void onCount(int count) {
                setPendingCount(count);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    public final void setPendingCount(int pendingCount) {
        // Negative values become 0, so the dot shows only for a positive count and the host always
        // receives a non-negative number.
        this.pendingCount = Math.max(0, pendingCount);
        badgeView.setVisibility(this.pendingCount > 0 ? View.VISIBLE : View.GONE);
        host.onPendingCountChanged(this.pendingCount);
    }

    /**
     * Checks only for a session with a valid token, not the API token that isLoggedIn also needs;
     * without one the host is asked to start a login and nothing is pushed.
     */
    public void openNewPost() {
        HubSessionStore account = host.getAccount();
        if (account == null || !account.hasValidToken()) {
            host.requestLogin();
            return;
        }
        pushView(SocialViews.createFeedScreen(context, createHostCallbacks()));
    }

    public void openDestination(String kind, String id, String path, String highlight) {
        // Ignored when kind or id is null or id is empty.
        if (kind == null || id == null || id.isEmpty()) return;
        // Posts are fetched first and their screen is pushed only when the post arrives, with
        // highlight passed on; a failed load shows a toast and pushes nothing. Other kinds push a
        // destination view at once, which also gets the path.
        if ("posts".equals(kind)) {
            host.getApi().getFeedPost(id, new HubApiService.FeedPostCallback() {
                @Override
                public void onSuccess(SocialPost post) {
                    pushView(SocialViews.createPostScreen(context, createHostCallbacks(), post, highlight));
                }

                @Override
                public void onError(String error) {
                    DMDApplication.showToast(context.getString(ResourceIds2.post_load_failed));
                }
            });
            return;
        }

        pushView(SocialViews.createDestinationView(context, createHostCallbacks(), kind, id, path, highlight));
    }

    /**
     * A new adapter is built for each screen. It forwards to PanelHost, pushes photo viewers whose
     * back action pops the stack, and feeds post changes back into the feed view so the list
     * reflects edits made on a detail screen.
     */
    public final SocialViews.Host createHostCallbacks() {
        return new SocialViews.Host() {
            @Override public HubApiService getSocialApi() { return host.getApi(); }
            @Override public FrameLayout getRoot() { return host.getContainer(); }
            @Override public HubSessionStore getAccount() { return host.getAccount(); }
            @Override public void openProfile(String rawLink) { host.openLink(rawLink); }
            @Override public void openPhoto(String url) {
                pushView(SocialViews.createSinglePhotoViewer(context, () -> popView(), url));
            }
            @Override public void openPhotoAt(List<String> photos, int index) {
                pushView(SocialViews.createPhotoViewer(context, () -> popView(), photos, index));
            }
            @Override public void pickPhoto(boolean pick, GpxDetailView.PhotoCallback cb) {
                host.setFilter(pick, cb);
            }
            @Override public void openItem(SocialPost post) { host.showItem(post); }
            @Override public void onPostChanged(SocialPost post) { commentsView.updatePost(post); }
            @Override public void openLive(String appUrl) { host.openCommunity(appUrl); }
            @Override public void openThreadItem(String kind, String id, String path, String highlight) {
                openDestination(kind, id, path, highlight);
            }
            // A refresh request from a detail screen only clears the pending badge locally; it
            // neither reloads the feed nor calls the server.
            @Override public void refresh() { setPendingCount(0); }
            // The page value is passed to the feed as the post's share count, and openPostThread
            // passes its text to the feed as the post's text.
            @Override public void setPostPage(String threadKey, int page) { commentsView.updateShareCount(threadKey, page); }
            @Override public void openPostThread(String threadKey, String text) { commentsView.updateText(threadKey, text); }
            @Override public void goBack() { popView(); }
        };
    }

    /**
     * Pops one screen at a time so each one gets the keyboard handling in popView; an empty stack
     * ends the loop at once.
     */
    public final void clearStack() {
        while (!viewStack.isEmpty()) popView();
    }

    /**
     * Added to rootLayout after contentLayout, so the screen draws full size above the header and
     * feed and covers them.
     */
    public final void pushView(View view) {
        viewStack.add(view);
        rootLayout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    public final void popView() {
        if (viewStack.isEmpty()) return;
        View removed = viewStack.remove(viewStack.size() - 1);
        // findFocus looks only inside the removed screen; the keyboard is hidden from that view's
        // window token before removeView detaches it, so an open keyboard does not stay up after
        // the screen is gone.
        View focused = removed.findFocus();
        if (focused != null) {
            InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        rootLayout.removeView(removed);
    }

    /**
     * Lays out the bar left to right: app icon, a title that takes leftover width through weight
     * 1, the refresh button, then a 50x48 dp frame stacking the add button and a 10 dp dot in its
     * top-end corner.
     */
    public final View createHeader() {
        headerLayout = new LinearLayout(context);
        UiStyles.styleBar(headerLayout);
        headerLayout.addView(AppIcons.createIconView(context));

        titleView = new TextView(context);
        titleView.setText(ResourceIds2.forum_title);
        titleView.setTextSize(DisplayUtils.applyScale(18));
        titleView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleView);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(toDp(4), 0, 0, 0);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
        ));
        headerLayout.addView(titleView);

        refreshButton = ThemeUtils.createIconButton(context,
                EventIcons.drawRefresh(context, toDp(26), ThemeUtils.getTextPrimaryColor()),
                context.getString(ResourceIds2.forum_refresh_content_description));
        refreshButton.setOnClickListener(v -> refresh());
        headerLayout.addView(refreshButton);

        FrameLayout addContainer = new FrameLayout(context);
        // The frame lets the badge dot overlap the add button instead of taking its own slot in
        // the row.
        addContainer.setLayoutParams(new LinearLayout.LayoutParams(toDp(50), toDp(48)));

        addButton = ThemeUtils.createIconButton(context,
                EventIcons.drawPin(context, toDp(26), ThemeUtils.getTextPrimaryColor()),
                context.getString(ResourceIds2.forum_add_content_description));
        addButton.setLayoutParams(new FrameLayout.LayoutParams(
                toDp(48), toDp(48), Gravity.CENTER
        ));
        addButton.setOnClickListener(v -> openNewPost());
        addContainer.addView(addButton);

        badgeView = new View(context);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setShape(GradientDrawable.OVAL);
        badgeBg.setColor(0xFFe53935);
        badgeView.setBackground(badgeBg);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                toDp(10), toDp(10), Gravity.TOP | Gravity.END
        );
        // The 8 dp top and end margins pull the dot inward onto the corner of the 48 dp button
        // centred in the 50 dp frame.
        badgeLp.setMargins(0, toDp(8), toDp(8), 0);
        badgeView.setLayoutParams(badgeLp);
        // Hidden until setPendingCount sees a positive count.
        badgeView.setVisibility(View.GONE);
        addContainer.addView(badgeView);
        headerLayout.addView(addContainer);
        return headerLayout;
    }

    /**
     * Adapter for the feed view: post opening and login go straight to the host, while photo,
     * edit, likers and comment screens are pushed onto this panel's stack using
     * createHostCallbacks.
     */
    public final HubFeedView.FeedHost createThreadHost() {
        return new HubFeedView.FeedHost() {
            @Override public HubApiService getApi() { return host.getApi(); }
            @Override public FrameLayout getContainer() { return host.getContainer(); }
            @Override public HubSessionStore getSession() { return host.getAccount(); }
            @Override public DialogManager getDialogs() { return host.getMediaView(); }
            @Override public void openProfile(String rawLink) { host.openLink(rawLink); }
            @Override public void openLogin() { host.requestLogin(); }
            @Override public void openPost(SocialPost post) { host.showItem(post); }
            @Override public void openPhotos(List<String> photos, int index) {
                pushView(SocialViews.createPhotoViewer(context, () -> popView(), photos, index));
            }
            @Override public void openEdit(SocialPost post) {
                pushView(SocialViews.createComposer(context, createHostCallbacks(), post));
            }
            @Override public void showLikers(SocialPost post) {
                pushView(SocialViews.createLikesScreen(context, createHostCallbacks(), post));
            }
            @Override public void openComments(SocialPost post) {
                pushView(SocialViews.createPostScreenSimple(context, createHostCallbacks(), post));
            }
        };
    }

    /**
     * Re-reads theme colours and redraws both icons in the current text colour, so views built
     * earlier pick up a theme change; the feed view is reset last.
     */
    @Override
    public void reset() {
        rootLayout.setBackgroundColor(ThemeUtils.getAltAccentColor());
        contentLayout.setBackgroundColor(ThemeUtils.getAltAccentColor());
        containerLayout.setBackgroundColor(ThemeUtils.getAltAccentColor());
        headerLayout.setBackground(UiStyles.createBarBackground());
        titleView.setTextColor(ThemeUtils.getTextPrimaryColor());
        refreshButton.setImageDrawable(EventIcons.drawRefresh(context, toDp(26), ThemeUtils.getTextPrimaryColor()));
        ThemeUtils.styleCircleIcon(refreshButton, false);
        addButton.setImageDrawable(EventIcons.drawPin(context, toDp(26), ThemeUtils.getTextPrimaryColor()));
        ThemeUtils.styleCircleIcon(addButton, false);
        commentsView.reset();
    }

    /**
     * Static pass-through for callers that have no panel instance.
     */
    public static View createSinglePhotoViewer(Context context, Runnable back, String imageUrl) {
        return SocialViews.createSinglePhotoViewer(context, back, imageUrl);
    }

    /**
     * Builds a destination view outside any panel. It has no session, because getAccount returns
     * null. Profile and photo opens go to the optional consumers and are dropped when those are
     * null. Back runs the given Runnable, the other callbacks do nothing, and no highlight is
     * passed.
     */
    public static View createHostedView(Context context, HubApiService api, FrameLayout container,
                                        Runnable back, Consumer<String> openProfile, Consumer<String> openUrl,
                                        String kind, String id, String path) {
        SocialViews.Host host = new SocialViews.Host() {
            @Override public HubApiService getSocialApi() { return api; }
            @Override public FrameLayout getRoot() { return container; }
            @Override public HubSessionStore getAccount() { return null; }
            @Override public void openProfile(String rawLink) {
                if (openProfile != null) openProfile.accept(rawLink);
            }
            @Override public void openPhoto(String url) {
                if (openUrl != null) openUrl.accept(url);
            }
            @Override public void pickPhoto(boolean pick, GpxDetailView.PhotoCallback cb) {}
            @Override public void onPostChanged(SocialPost post) {}
            @Override public void openThreadItem(String kind, String id, String path, String highlight) {}
            @Override public void refresh() {}
            @Override public void setPostPage(String threadKey, int page) {}
            @Override public void openPostThread(String threadKey, String text) {}
            @Override public void goBack() { back.run(); }
        };
        return SocialViews.createDestinationView(context, host, kind, id, path, null);
    }
}

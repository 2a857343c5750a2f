/*
 * Shows a scrollable grid of event cards fetched page by page from HubApiService. It also shows a
 * full-screen loading overlay for the first page, an appended indicator and a load-more button for
 * later pages, and empty and retry states. A host sets the API, and optionally the filter,
 * excluded user, popup parent and listener, before calling loadFirstPage. items, page, hasMore and
 * loading are the shared state that both load methods, renderItems and reset read and write.
 * Tapping a card fetches that event's detail and opens a TripPopup, which is then reported to the
 * listener.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.LayoutHelper;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Feed component that displays a list of event cards with paged loading.
 */
public class FeedView implements Resettable {

    public final Context context;
    public final FrameLayout rootLayout;
    /**
     * Holds every card, indicator and state view; renderItems, showEmptyState and showErrorState
     * clear it before adding their own views.
     */
    public LayoutHelper.GridFlowLayout contentGrid;
    public ScrollView scrollView;
    /**
     * Overlay that is visible only while loadFirstPage waits for its response.
     */
    public View loadingView;

    /**
     * Until this is set, loadFirstPage, loadNextPage and loadTripDetail return without doing
     * anything.
     */
    public HubApiService api;
    /**
     * When null, openPopup falls back to the window's android.R.id.content view.
     */
    public ViewGroup popupParent;
    public PopupListener listener;
    /**
     * Events whose organizerId equals this are dropped from each loaded page; null or empty turns
     * the filtering off.
     */
    public String excludedUserId;

    // State
    public String filterType;
    public String filterValue;
    /**
     * Values of 0 or less request 10 events per page.
     */
    public int pageLimit;
    public String extraFilter;
    /**
     * Raw list of Event objects in load order; next pages are appended, and only loadFirstPage
     * starts it over.
     */
    public final List items = new ArrayList<>();
    /**
     * 1-based number of the last page that loaded successfully; only a successful next-page
     * response advances it.
     */
    public int page = 1;
    /**
     * Starts false, so loadNextPage does nothing until a first page reports that more results
     * exist.
     */
    public boolean hasMore = false;
    /**
     * Set while a request is outstanding; it blocks overlapping next-page loads and stops reset
     * from redrawing mid-load.
     */
    public boolean loading = false;
    public boolean interactive = true;

    // Colors
    public int bgColor, surfaceColor, textPrimary, textSecondary, accentColor;

    public interface PopupListener {
        void onPopup(TripPopup popup);
    }

    public FeedView(Context context) {
        this.context = context;
        // Colors must be loaded before buildLayout, which paints the root and the overlay with
        // bgColor.
        loadColors();
        this.rootLayout = buildLayout();
    }

    /** Returns the root view to add to host layouts. */
    public View getView() {
        return rootLayout;
    }

    /**
     * Sets the API instance. Must be called before any loads.
     */
    public void setApi(HubApiService api) {
        this.api = api;
    }

    /**
     * Sets the parent for the trip detail popup.
     */
    public void setPopupParent(ViewGroup parent) {
        this.popupParent = parent;
    }

    /**
     * Sets the listener notified when a popup is opened.
     */
    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the current user ID to exclude from results.
     */
    public void setExcludedUserId(String userId) {
        this.excludedUserId = userId;
    }

    /**
     * Sets the filter and page limit (0 or less = 10 per page).
     */
    public void setFilter(String filterType, String filterValue, int pageLimit, String extraFilter) {
        this.filterType = filterType;
        this.filterValue = filterValue;
        this.pageLimit = pageLimit;
        this.extraFilter = extraFilter;
    }

    /**
     * Sets whether trip cards are interactive (opens popup on click).
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Loads the first page of events and renders them.
     */
    public void loadFirstPage() {
        if (api == null) return;

        // Old items stay in place until the response arrives, so a failed reload leaves the
        // previous cards on screen.
        page = 1;
        loading = true;
        loadingView.setVisibility(View.VISIBLE);

        int limit = pageLimit > 0 ? pageLimit : 10; // default to 10 if not set
        api.listEvents(page, limit, filterType, filterValue, new HubApiService.EventListCallback() {
            @Override
            public void onSuccess(List events, boolean hasMore2) {
                // Replaces rather than appends, because the first page always restarts the list.
                items.clear();
                items.addAll(excludeUser(events));
                hasMore = hasMore2;
                loading = false;
                loadingView.setVisibility(View.GONE);
                renderItems();
            }

            @Override
            public void onError(String message) {
                loading = false;
                loadingView.setVisibility(View.GONE);
                // Only an empty list switches to the error view with its retry button; otherwise
                // the existing cards remain.
                if (items.isEmpty()) {
                    showErrorState();
                }
            }
        });
    }

    /**
     * Loads the next page and appends cards.
     */
    public void loadNextPage() {
        // The guard ignores a second load-more tap while a request runs, and ignores calls after
        // the last page.
        if (api == null || loading || !hasMore) return;

        loading = true;

        // Add pagination loading indicator
        TextView indicator = new TextView(context);
        indicator.setText(ResourceIds2.loading);
        indicator.setTextColor(textSecondary);
        indicator.setTextSize(DisplayUtils.applyScale(15f));
        indicator.setTypeface(FontLoader.getDefaultRegular(context));
        indicator.setGravity(Gravity.CENTER);
        indicator.setPadding(0, dp(16), 0, dp(24));
        // The tag lets either callback find and remove this indicator, which sits below the
        // load-more button from the last render.
        indicator.setTag("loading_indicator");
        contentGrid.addFullWidthChild(indicator);

        int limit = pageLimit > 0 ? pageLimit : 10;
        // Asks for page + 1 without changing page, so a failure leaves page unchanged and the next
        // tap requests the same page. Example: after page 1 this requests 2, and only success sets
        // page to 2.
        api.listEvents(page + 1, limit, filterType, filterValue, new HubApiService.EventListCallback() {
            @Override
            public void onSuccess(List events, boolean hasMore2) {
                page++;

                // Filtered results are appended, and renderItems then rebuilds the whole grid from
                // items.
                items.addAll(excludeUser(events));
                hasMore = hasMore2;
                loading = false;

                View indicator = contentGrid.findViewWithTag("loading_indicator");
                if (indicator != null) {
                    contentGrid.removeView(indicator);
                }
                renderItems();
            }

            @Override
            public void onError(String message) {
                // No error view is shown; the load-more button from the previous render stays, so
                // the user can retry.
                loading = false;
                View indicator = contentGrid.findViewWithTag("loading_indicator");
                if (indicator != null) {
                    contentGrid.removeView(indicator);
                }
            }
        });
    }

    /**
     * Reloads the theme colors and redraws the current content unless a load is running.
     */
    @Override
    public void reset() {
        loadColors();
        rootLayout.setBackgroundColor(bgColor);
        if (loadingView != null) {
            loadingView.setBackgroundColor(bgColor);
        }
        // While a load runs, its callback redraws with the new colors, so a redraw now is skipped.
        if (!loading) {
            if (!items.isEmpty()) {
                renderItems();
            } else {
                // An empty list shows the empty message even when the last failed load had shown
                // the error view.
                showEmptyState();
            }
        }
    }

    // ── Rendering ────────────────────────────────────────────────────

    public final void renderItems() {
        // Rebuilds from scratch each time: one card is created per item, so the cost grows with
        // the number of loaded items.
        contentGrid.removeAllViews();

        if (items.isEmpty()) {
            showEmptyState();
            return;
        }

        for (Event event : (List<Event>) items) {
            LinearLayout card = buildItemView(event);
            contentGrid.addView(card);
        }

        // The full-width load-more button goes last, and only when the server reported more pages.
        if (hasMore) {
            contentGrid.addFullWidthChild(buildLoadMoreButton());
        }
    }

    private void showEmptyState() {
        contentGrid.removeAllViews();

        LinearLayout emptyLayout = new LinearLayout(context);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        emptyLayout.setGravity(Gravity.CENTER);
        emptyLayout.setPadding(dp(32), dp(60), dp(32), dp(60));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        emptyLayout.setLayoutParams(params);

        TextView emptyText = new TextView(context);
        emptyText.setText(ResourceIds2.feedEmpty);
        emptyText.setTextColor(textPrimary);
        emptyText.setTextSize(DisplayUtils.applyScale(18f));
        emptyText.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(emptyText);
        emptyText.setGravity(Gravity.CENTER);
        emptyLayout.addView(emptyText);

        contentGrid.addFullWidthChild(emptyLayout);
    }

    private void showErrorState() {
        contentGrid.removeAllViews();

        LinearLayout errorLayout = new LinearLayout(context);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setPadding(dp(32), dp(60), dp(32), dp(60));

        TextView errorText = new TextView(context);
        errorText.setText(ResourceIds2.feedLoadFailed);
        errorText.setTextColor(textSecondary);
        errorText.setTextSize(DisplayUtils.applyScale(16f));
        errorText.setGravity(Gravity.CENTER);
        errorLayout.addView(errorText);

        TextView retryBtn = new TextView(context);
        retryBtn.setText(ResourceIds2.retry);
        retryBtn.setTextColor(accentColor);
        retryBtn.setTextSize(DisplayUtils.applyScale(16f));
        retryBtn.setTypeface(FontLoader.getDefaultTypeface(context));
        retryBtn.setGravity(Gravity.CENTER);
        retryBtn.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Retry restarts from the first page.
        retryBtn.setOnClickListener(v -> loadFirstPage());
        DisplayUtils.attachPressFeedback(retryBtn);
        errorLayout.addView(retryBtn);

        contentGrid.addFullWidthChild(errorLayout);
    }

    private TextView buildLoadMoreButton() {
        TextView btn = new TextView(context);
        btn.setText(ResourceIds2.loadMore);
        btn.setTextColor(accentColor);
        btn.setTextSize(DisplayUtils.applyScale(15f));
        btn.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(btn);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), dp(14), dp(16), dp(14));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(12), 0, dp(8));
        btn.setLayoutParams(params);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), accentColor);
        bg.setColor(Color.TRANSPARENT);
        btn.setBackground(bg);
        btn.setClickable(true);

        DisplayUtils.attachPressFeedback(btn);
        // Clicks go through loadNextPage, whose guard ignores taps while a load is running.
        btn.setOnClickListener(v -> loadNextPage());
        return btn;
    }

    private View buildLoadingView() {
        LinearLayout loadingLayout = new LinearLayout(context);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        loadingLayout.setLayoutParams(params);
        loadingLayout.setBackgroundColor(bgColor);
        // Stays hidden until loadFirstPage shows it.
        loadingLayout.setVisibility(View.GONE);

        TextView loadingText = new TextView(context);
        loadingText.setText(ResourceIds2.loading);
        loadingText.setTextColor(textSecondary);
        loadingText.setTextSize(DisplayUtils.applyScale(16f));
        loadingText.setTypeface(FontLoader.getDefaultRegular(context));
        loadingText.setGravity(Gravity.CENTER);
        loadingLayout.addView(loadingText);

        return loadingLayout;
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private FrameLayout buildLayout() {
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        layout.setBackgroundColor(bgColor);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // A height of 0 with weight 1 gives the scroll view all of the body's height, and
        // fillViewport stretches short content to fill it.
        scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1
        ));
        scrollView.setFillViewport(true);

        contentGrid = new LayoutHelper.GridFlowLayout(context);
        contentGrid.setColumnLimits(320, 3);
        contentGrid.setPadding(DisplayUtils.getPadding(), dp(8), DisplayUtils.getPadding(), dp(16));
        scrollView.addView(contentGrid);

        body.addView(scrollView);
        layout.addView(body);

        // Added after body, so the FrameLayout draws it on top of the grid.
        loadingView = buildLoadingView();
        layout.addView(loadingView);

        return layout;
    }

    /**
     * Converts dp to pixels through DisplayUtils, so all spacing here uses one scale.
     */
    private int dp(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    private void loadColors() {
        bgColor = ThemeUtils.getAltAccentColor();
        surfaceColor = ThemeUtils.getSurfaceColor();
        textPrimary = ThemeUtils.getTextPrimaryColor();
        textSecondary = ThemeUtils.getTextSecondaryColor();
        accentColor = ThemeUtils.getAccentColor();
    }

    public final List excludeUser(List events) {
        // With no excluded id or a null list, the input list itself is returned, nulls included.
        // Example: [A by u1, null, B by u2] with u1 excluded gives [B].
        if (excludedUserId == null || excludedUserId.isEmpty() || events == null) return events;
        List filtered = new ArrayList(events.size());
        for (Iterator iterator = events.iterator(); iterator.hasNext();) {
            Event event = (Event) iterator.next();
            if (event != null && !excludedUserId.equals(event.organizerId)) {
                filtered.add(event);
            }
        }
        return filtered;
    }

    public final LinearLayout buildItemView(final Event event) {
        // The click handler captures this card's event and loads its detail; it is passed to
        // EventCards together with the interactive flag.
        return EventCards.createCard(context, event, null, this.interactive, v -> loadTripDetail(event));
    }

    public final void loadTripDetail(final Event event) {
        if (api == null) return;

        // On failure the popup still opens, using the summary event from the list instead of the
        // detailed one.
        api.getEventDetail(event.id, new HubApiService.EventDetailCallback() {
            @Override
            public void onSuccess(Event detailed) {
                openPopup(detailed);
            }

            @Override
            public void onError(String message) {
                openPopup(event);
            }
        });
    }

    public final void openPopup(Event event) {
        // Without a popup parent, the popup attaches to the window's content view; if that is
        // missing too, nothing opens.
        ViewGroup parent = popupParent != null ? popupParent
                : (ViewGroup) rootLayout.getRootView().findViewById(android.R.id.content);
        if (parent == null) return;

        TripPopup popup = new TripPopup(context, event, api);
        popup.show(parent);
        // The listener is told about the popup only after show has run.
        if (listener != null) listener.onPopup(popup);
    }
}

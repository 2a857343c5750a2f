package com.renvaren.dmdplayground.hub.navigate;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A list page of the hub's navigate section (services, routes, spots): its cards come a page at a
 * time from the hub through the page callbacks, with a "more" button while the hub has more; a
 * tapped card is handed to {@code onOpen}.
 */
public class CardListPanel {

    /** One page of cards, or why it could not be loaded. */
    public interface PageCallback {
        void onPage(List<?> items, boolean hasMore);
        void onError(String error);
    }

    /** Asks the hub for a page (1 first) and hands it to the callback. */
    public interface PageLoader {
        void load(int page, PageCallback callback);
    }

    private final Context context;
    private final ScrollView root;
    private final LinearLayout header;
    private final LinearLayout cards;
    private final TextView more;
    private final TextView status;
    private final PageLoader loader;
    private final Function<Object, String> label;
    private final Consumer<Object> onOpen;
    private int page;
    private int generation;

    public CardListPanel(Context context, String title, PageLoader loader, Function<Object, String> label, Consumer<Object> onOpen) {
        this.context = context;
        this.loader = loader;
        this.label = label;
        this.onOpen = onOpen;
        root = new ScrollView(context);
        root.setBackgroundColor(AppTheme.surface());
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column);
        column.addView(text(title));
        header = new LinearLayout(context);
        column.addView(header);
        cards = new LinearLayout(context);
        cards.setOrientation(LinearLayout.VERTICAL);
        column.addView(cards);
        status = text("");
        column.addView(status);
        more = StandardButton.create(context, context.getString(R.string.hub_list_more), 0xFF00B4FF, v -> loadNext());
        more.setVisibility(View.GONE);
        column.addView(more);
    }

    public View getView() { return root; }

    /** A view above the cards (the hub's search box); it leaves any list it was in. */
    public void setHeader(View view) {
        if (view.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) view.getParent()).removeView(view);
        header.removeAllViews();
        header.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    /** The list from its first page again (the search changed). */
    public void restart() {
        cards.removeAllViews();
        page = 0;
        generation++;
        loadNext();
    }

    /** Loads the next page; its cards are added under the ones shown. */
    public void loadNext() {
        more.setVisibility(View.GONE);
        final int requested = generation;
        loader.load(++page, new PageCallback() {
            @Override
            public void onPage(List<?> items, boolean hasMore) {
                if (requested != generation) return;
                status.setText("");
                for (Object item : items) {
                    TextView card = text(label.apply(item));
                    card.setOnClickListener(v -> onOpen.accept(item));
                    cards.addView(card);
                }
                more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String error) {
                // The failed page is asked for again by "more".
                if (requested != generation) return;
                page--;
                status.setText(context.getString(R.string.hub_list_failed, error));
                more.setVisibility(View.VISIBLE);
            }
        });
    }

    private TextView text(String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(AppTheme.textPrimary());
        int pad = DisplayUtils.getScaledPx(12);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }
}

package com.renvaren.dmdplayground.hub.live;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.utils.HubUi;

import java.util.List;
import java.util.function.Consumer;

/**
 * The Live pane: the rides on air and the recent ones. A ride opens on the map (its trail, planned
 * route, moments and the rider now); "all riders" puts every live rider's position on the map.
 */
public final class LivePane {

    private final Context context;
    private final LiveApi api;
    private final Consumer<GpxFile> showOnMap;
    private final LinearLayout list;
    private final ScrollView view;

    public LivePane(Context context, LiveApi api, Consumer<GpxFile> showOnMap) {
        this.context = context;
        this.api = api;
        this.showOnMap = showOnMap;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = LiveUi.dp(16);
        content.setPadding(pad, pad, pad, pad);
        content.addView(LiveUi.title(context, context.getString(R.string.hub_live_title), 1));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);
        view = new ScrollView(context);
        view.addView(content);
    }

    public View getView() { return view; }

    /** Asks the live site for its directory and lists it. */
    public void load() {
        showNote(R.string.hub_live_loading);
        api.directory(null, null, new LiveApi.Callback<LiveApi.Directory>() {
            @Override public void onSuccess(LiveApi.Directory directory) { render(directory); }
            @Override public void onError(int code, String message) { showNote(R.string.hub_live_failed); }
        });
    }

    private void showNote(int text) {
        list.removeAllViews();
        list.addView(LiveUi.body(context, context.getString(text), HubUi.textDim()));
    }

    private void render(LiveApi.Directory directory) {
        if (directory.live.isEmpty() && directory.recent.isEmpty()) {
            showNote(R.string.hub_live_none);
            return;
        }
        list.removeAllViews();
        if (!directory.live.isEmpty()) {
            TextView all = LiveUi.caps(context, context.getString(R.string.hub_live_all_riders), HubUi.accent());
            all.setPadding(0, LiveUi.dp(12), 0, LiveUi.dp(12));
            all.setOnClickListener(v -> showOnMap.accept(LiveMap.ridersFile(context, directory.live)));
            list.addView(all);
        }
        addCards(directory.live, directory.serverNow);
        addCards(directory.recent, directory.serverNow);
    }

    private void addCards(List<LiveApi.Card> cards, long now) {
        for (LiveApi.Card card : cards) {
            boolean onAir = "live".equals(card.state) || card.isPaused();
            int ring = card.isPaused() ? LiveUi.PAUSED : onAir ? LiveUi.LIVE : HubUi.textDim();
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, LiveUi.dp(8), 0, LiveUi.dp(8));
            row.addView(LiveUi.ringedAvatar(context, card.rider.avatar, card.rider.name, 48, ring));
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(LiveUi.dp(12), 0, 0, 0);
            text.addView(LiveUi.title(context, card.title != null ? card.title : context.getString(R.string.hub_live_trip), 2));
            LinearLayout pills = LiveUi.pillRow(context);
            if (onAir) {
                LiveUi.addPill(pills, LiveUi.caps(context, context.getString(card.isPaused() ? R.string.hub_live_paused : R.string.hub_live_on_air), ring));
                if (card.startedAt > 0) LiveUi.addPill(pills, LiveUi.body(context, LiveUi.ridingFor(context, card.startedAt, now), HubUi.textDim()));
            } else if (card.endedAt > 0) {
                LiveUi.addPill(pills, LiveUi.body(context, LiveUi.date(card.endedAt), HubUi.textDim()));
            }
            if (card.distanceM >= 0) LiveUi.addPill(pills, LiveUi.body(context, LiveUi.distance(card.distanceM), HubUi.textDim()));
            text.addView(pills);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.setOnClickListener(v -> open(card));
            list.addView(row);
        }
    }

    /** The ride's snapshot, with its planned route's line when it has one, goes on the map. */
    private void open(LiveApi.Card card) {
        api.trip(card.token, 0, new LiveApi.Callback<LiveApi.Trip>() {
            @Override public void onSuccess(LiveApi.Trip trip) {
                if (trip.route == null) {
                    showOnMap.accept(LiveMap.tripFile(context, trip, trip.items, trip.serverNow));
                    return;
                }
                api.routeLine(card.token, null, new LiveApi.Callback<List<double[]>>() {
                    @Override public void onSuccess(List<double[]> line) {
                        trip.routeLine = line;
                        showOnMap.accept(LiveMap.tripFile(context, trip, trip.items, trip.serverNow));
                    }
                    @Override public void onError(int code, String message) {
                        showOnMap.accept(LiveMap.tripFile(context, trip, trip.items, trip.serverNow));
                    }
                });
            }
            @Override public void onError(int code, String message) {
                DMDApplication.showToast(context.getString(R.string.hub_live_failed));
            }
        });
    }
}

package com.renvaren.dmdplayground.hub.navigate;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubController;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.ImageFetchCallback;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.function.Consumer;

/**
 * A detail page of the hub's navigate section: a service, spot, route or trail guide, its picture and
 * its text, first as the list gave it, then as the hub gives it by id. Services and spots go on the
 * map from it; on the rider's own spot a photo picked on the device is added to the spot.
 */
public class NavigateDetailView {

    /** A picked photo's bytes, or null when none was picked. */
    public interface ByteConsumer {
        void onBytes(byte[] data);
    }

    private final Context context;
    private final HubController controller;
    private final ScrollView root;
    private final ImageView image;
    private final TextView text;

    public NavigateDetailView(HubController controller, Object item, Runnable onBack, Consumer<Object> onShowOnMap) {
        this.controller = controller;
        context = HubController.getAppContext(controller);
        root = new ScrollView(context);
        root.setBackgroundColor(AppTheme.surface());
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column);
        image = new ImageView(context);
        image.setAdjustViewBounds(true);
        column.addView(image, new LinearLayout.LayoutParams(-1, DisplayUtils.getScaledPx(180)));
        text = HubController.createMessageView(controller, "");
        column.addView(text);
        if (item instanceof Poi || item instanceof Spot) {
            column.addView(action(R.string.hub_detail_show_on_map, v -> onShowOnMap.accept(item)));
        }
        if (item instanceof Spot && ((Spot) item).userId != null
                && ((Spot) item).userId.equals(new HubSessionStore(context).getUserId())) {
            column.addView(action(R.string.hub_detail_add_photo, v -> pickPhoto((Spot) item)));
        }
        column.addView(action(android.R.string.ok, v -> onBack.run()));
        show(item);
        HubApiService api = HubController.getApiProvider(controller);
        HubApiService.ObjectCallback fetched = new HubApiService.ObjectCallback() {
            @Override public void onSuccess(Object result) { show(result); }
            // The page keeps what the list gave.
            @Override public void onError(String message) { }
        };
        if (item instanceof Poi) api.getService(((Poi) item).id, fetched);
        else if (item instanceof Spot) api.getLocation(((Spot) item).id, fetched);
        else if (item instanceof TrailGuide) {
            TrailGuide guide = (TrailGuide) item;
            api.getSignatureTrack(guide.slug != null ? guide.slug : guide.id, fetched);
        }
    }

    public View getView() { return root; }

    private void show(Object item) {
        String picture;
        StringBuilder body = new StringBuilder();
        if (item instanceof Poi) {
            Poi poi = (Poi) item;
            picture = poi.image1Url;
            line(body, poi.title);
            line(body, poi.category);
            line(body, poi.getLocation());
            line(body, poi.getDescription());
            line(body, poi.phone);
            line(body, poi.website);
        } else if (item instanceof Spot) {
            Spot spot = (Spot) item;
            picture = !spot.images.isEmpty() ? (String) spot.images.get(0) : spot.thumbnail;
            line(body, spot.title);
            line(body, spot.mainCategory);
            line(body, spot.getAddress());
            line(body, spot.description != null ? spot.description.replaceAll("<[^>]*>", "").trim() : null);
            line(body, spot.warnings);
        } else if (item instanceof TrailGuide) {
            TrailGuide guide = (TrailGuide) item;
            picture = guide.coverImageUrl != null ? guide.coverImageUrl : guide.coverUrl;
            line(body, guide.title);
            line(body, guide.getDistanceText());
            line(body, guide.difficulty);
            line(body, guide.getPlainSummary());
        } else {
            RouteSummary route = (RouteSummary) item;
            picture = route.thumbnail;
            line(body, route.title);
            line(body, route.getDistanceText());
            line(body, route.difficulty);
            line(body, route.getShortDescription());
        }
        text.setText(body.toString().trim());
        image.setVisibility(picture != null ? View.VISIBLE : View.GONE);
        if (picture != null) ImageLoader.getInstance().load(picture, image);
    }

    /** The rider's photo is added to the spot on the hub; the page shows it once the hub has it. */
    private void pickPhoto(Spot spot) {
        HubController.getPhotoSource(controller).pickPhoto(new ImageFetchCallback(controller, data -> {
            if (data == null) return;
            HubController.getApiProvider(controller).uploadLocationImage(spot.id, data, spot.images.isEmpty(),
                    new HubApiService.TextCallback() {
                        @Override public void onSuccess(String url) {
                            DMDApplication.showToast(context.getString(R.string.hub_detail_photo_added));
                            if (url != null) {
                                image.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().load(url, image);
                            }
                        }

                        @Override public void onError(String message) {
                            DMDApplication.showToast(context.getString(R.string.hub_list_failed, message));
                        }
                    });
        }));
    }

    private static void line(StringBuilder body, String value) {
        if (value != null && !value.isEmpty()) body.append(value).append('\n');
    }

    private TextView action(int label, View.OnClickListener click) {
        TextView view = HubController.createMessageView(controller, context.getString(label));
        view.setTextColor(0xFF00B4FF);
        view.setOnClickListener(click);
        return view;
    }
}

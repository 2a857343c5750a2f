package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.views.TintHelper;

/**
 * An event's detail over the hub screen: its card, the full description, the rider's
 * attendance (sent to the hub) and the event's web page. Tapping outside or Close removes it.
 */
public class TripPopup {

    public final Context context;
    public final Event event;
    public final HubApiService api;
    public final FrameLayout root;
    public final TextView goingButton;
    public Runnable onClose;
    public boolean busy;

    public TripPopup(Context context, Event event, HubApiService api) {
        this.context = context;
        this.event = event;
        this.api = api;
        root = new FrameLayout(context);
        root.setBackgroundColor(0x99000000);
        root.setClickable(true);
        root.setOnClickListener(v -> close());

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(ThemeUtils.getSurfaceColor());
        int pad = DisplayUtils.getScaledPx(16);
        body.setPadding(pad, pad, pad, pad);
        body.setClickable(true);
        body.addView(EventCards.createCard(context, event, null, true, null));

        String description = event.getPlainDescription();
        if (description != null && !description.isEmpty()) {
            TextView text = new TextView(context);
            text.setText(description);
            text.setTextColor(ThemeUtils.getTextPrimaryColor());
            text.setPadding(0, pad / 2, 0, pad / 2);
            body.addView(text);
        }

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        goingButton = TintHelper.makeTintButton(context, "", ThemeUtils.getAccentColor(), v -> toggleGoing());
        showGoing();
        actions.addView(goingButton);
        if (event.eventUrl != null || event.website != null) {
            String url = event.eventUrl != null ? event.eventUrl : event.website;
            actions.addView(TintHelper.makeTintButton(context, context.getString(R.string.hub_event_website),
                    ThemeUtils.getAccentColor(), v -> openUrl(url)));
        }
        actions.addView(TintHelper.makeTintButton(context, context.getString(R.string.hub_event_close),
                ThemeUtils.getTextSecondaryColor(), v -> close()));
        body.addView(actions);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(420), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(scroll, lp);
    }

    public void setOnCloseListener(Runnable onClose) {
        this.onClose = onClose;
    }

    public void show(ViewGroup parent) {
        parent.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isShowing() {
        return root.getParent() != null;
    }

    /** Removes the popup; the close listener runs once, when it was showing. */
    public void close() {
        if (!(root.getParent() instanceof ViewGroup)) return;
        ((ViewGroup) root.getParent()).removeView(root);
        if (onClose != null) onClose.run();
    }

    public final void showGoing() {
        goingButton.setText(context.getString(event.going ? R.string.hub_event_going : R.string.hub_event_join));
    }

    /** Sends the rider's attendance to the hub; the hub's answer sets it and the count. */
    public final void toggleGoing() {
        if (api == null || busy || event.id == null) return;
        busy = true;
        api.toggleEventAttendance(event.id, new HubApiService.BoolIntCallback() {
            @Override
            public void onSuccess(boolean attending, int count) {
                busy = false;
                event.going = attending;
                event.attendeeCount = count;
                showGoing();
            }

            @Override
            public void onError(String error) {
                busy = false;
                DMDApplication.showMessage(error != null ? error : context.getString(R.string.hub_event_attend_failed));
            }
        });
    }

    public final void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            DMDApplication.showMessage(url);
        }
    }
}

/*
 * Builds one clickable rounded card for a HubEvent: a 180dp cover image with an optional
 * going-count pill, then the title, date range, tag-stripped description, a wrapping chip row and
 * an optional menu strip. Each optional row is added only when its data is present, so sparse
 * events give shorter cards. The whole card fires the caller's onClick. The "•••" button has its
 * own listener that opens the moderation menu, and because that child consumes its own tap, the
 * card click does not fire from it.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.ContentModerationHelper;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FlowRow;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.HubUi;

import java.util.List;

/**
 * Builds the card view for an event list: cover image on top, title / date /
 * description below.
 */
final class HubEventCard {

    /**
     * Static-only helper; never instantiated.
     */
    private HubEventCard() {}

    /**
     * @param headerChips views placed first at the start of the flow-row;
     *                    may be null/empty.
     * @param showMenu    whether to add a "•••" button that opens the event's
     *                    content menu.
     */
    static LinearLayout create(Context ctx, HubEvent e, List<TextView> headerChips,
                               boolean showMenu, View.OnClickListener onClick) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // All sizes go through dp(), which scales by DisplayUtils.getScaledPx rather than raw
        // pixels.
        clp.setMargins(0, dp(4), 0, dp(4));
        card.setLayoutParams(clp);
        // Rounded card background, clipped to its outline.
        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable();
        cardBg.setCornerRadius(dp(12));
        cardBg.setColor(HubUi.card());
        card.setBackground(cardBg);
        // Clipping needs an outline; the provider below rounds with the same 12dp radius as the
        // background, so the square cover image is cut to the card's corners instead of poking
        // past them.
        card.setClipToOutline(true);
        card.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline outline) {
                // Reads the view's current size each time the outline is queried, so it follows
                // any later resize.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(12));
            }
        });

        // Cover image.
        android.widget.FrameLayout imgFrame = new android.widget.FrameLayout(ctx);
        // -1 is MATCH_PARENT: full card width, fixed 180dp height.
        imgFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(180)));
        ImageView img = new ImageView(ctx);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
        // This colour stays visible as a placeholder while the image loads, or permanently when
        // there is no thumbnail.
        img.setBackgroundColor(HubUi.well());
        if (e.thumbnail != null) {
            ImageLoader.getInstance().load(e.thumbnail, img, dp(500)); // event hero
        }
        imgFrame.addView(img);
        // Going-count pill pinned to the image's top-right.
        if (e.attendeeCount > 0) {
            TextView going = HubUi.captionChip(ctx,
                    ctx.getString(R.string.hub_group_events_going_count, e.attendeeCount));
            android.widget.FrameLayout.LayoutParams glp = new android.widget.FrameLayout.LayoutParams(
                    -2, -2);
            glp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
            glp.setMargins(dp(8), dp(8), dp(8), dp(8));
            going.setLayoutParams(glp);
            imgFrame.addView(going);
        }
        card.addView(imgFrame);

        // Body.
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(10), dp(12), dp(12));

        TextView title = new TextView(ctx);
        title.setText(e.title);
        title.setTextColor(HubUi.text());
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(title);
        // Titles longer than two lines are cut off, keeping card heights bounded.
        title.setMaxLines(2);
        body.addView(title);

        String date = e.getFormattedDateRange();
        // getFormattedDateRange returns "" when startDate is 0, which drops the date row entirely.
        if (!date.isEmpty()) {
            TextView dateTv = new TextView(ctx);
            dateTv.setText(date);
            dateTv.setTextColor(HubUi.textDim());
            dateTv.setTextSize(DisplayUtils.applyScale(15f));
            dateTv.setTypeface(FontCache.getRegular(ctx));
            dateTv.setPadding(0, dp(4), 0, 0);
            body.addView(dateTv);
        }

        String desc = e.getCleanDescription();
        // The empty check matters because stripping tags can leave "" (e.g. a description of only
        // "<br>").
        if (desc != null && !desc.isEmpty()) {
            TextView descTv = new TextView(ctx);
            descTv.setText(desc);
            descTv.setTextColor(HubUi.textDim());
            descTv.setTextSize(DisplayUtils.applyScale(15f));
            descTv.setTypeface(FontCache.getRegular(ctx));
            FontCache.applySharpRendering(descTv);
            descTv.setMaxLines(2);
            descTv.setPadding(0, dp(4), 0, 0);
            body.addView(descTv);
        }

        // Chip row: header chips + community + category + location.
        FlowRow chips = new FlowRow(ctx);
        chips.setGaps(dp(6), dp(6));
        chips.setPadding(0, dp(8), 0, 0);
        // Tracks whether anything was added, so an empty FlowRow with its top padding is never
        // attached.
        boolean hasChips = false;
        if (headerChips != null) {
            for (TextView header : headerChips) {
                // Each caller chip is attached here, and a View can have only one parent, so
                // passing the same TextView to two cards throws IllegalStateException.
                chips.addView(header);
                hasChips = true;
            }
        }
        // Chip order is the header chips, then community, category and location; null fields are
        // skipped.
        if (e.community != null) { chips.addView(HubUi.pill(ctx, e.community, 1)); hasChips = true; }
        if (e.category != null) { chips.addView(HubUi.pill(ctx, e.category, 5)); hasChips = true; }
        if (e.location != null) { chips.addView(HubUi.pill(ctx, e.location, 2)); hasChips = true; }
        if (hasChips) body.addView(chips);

        // Bottom "•••" strip that opens the event's content menu.
        if (showMenu) {
            LinearLayout menuRow = new LinearLayout(ctx);
            menuRow.setOrientation(LinearLayout.HORIZONTAL);
            menuRow.setGravity(android.view.Gravity.END);
            TextView menuBtn = new TextView(ctx);
            menuBtn.setText("•••");
            menuBtn.setTextColor(HubUi.textDim());
            menuBtn.setTextSize(DisplayUtils.applyScale(16f));
            menuBtn.setPadding(dp(12), dp(4), 0, dp(4));
            // Null organizer id and name are replaced with "" and "Organizer" before being handed
            // to the menu.
            menuBtn.setOnClickListener(v -> ContentModerationHelper.showContentMenu(ctx, "event", e.id,
                    e.organizerId != null ? e.organizerId : "",
                    e.organizerName != null ? e.organizerName : "Organizer", false, null));
            menuRow.addView(menuBtn);
            body.addView(menuRow);
        }

        card.addView(body);

        card.setClickable(true);
        card.setOnClickListener(onClick);
        // Adds press feedback on top of the click handling set just above.
        DisplayUtils.attachPressFeedback(card);

        return card;
    }

    private static int dp(int dp) { return DisplayUtils.getScaledPx(dp); }
}

/*
 * Builds one tappable event card in code from an Event, as a vertical LinearLayout. A 180 dp
 * thumbnail frame, with an optional attendee badge, sits above a body. The body holds the title,
 * date range, plain-text description, a wrapping chip row and an optional overflow menu. A section
 * is added only when its source value is present, so the card shrinks for sparse events. Margins,
 * paddings and fixed sizes pass through dp.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.hub.ContentModerationHelper;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FlowLayout;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.List;

/**
 * Builds the event card view.
 */
@SuppressWarnings({"unused", "AccessibilityProblem", "UseCompatLoadingForDrawables", "deprecation"})
public abstract class EventCards {

    // extraBadges come first in the chip row, ahead of community, category and location. Each
    // badge must not already have a parent, because addView throws for a child attached elsewhere.
    // listener receives taps on the card as a whole.
    public static LinearLayout createCard(Context context, Event event, List<TextView> extraBadges, boolean showMenu, View.OnClickListener listener) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(4), 0, dp(4));
        card.setLayoutParams(cardParams);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(dp(12));
        cardBg.setColor(ThemeUtils.getSurfaceColor());
        card.setBackground(cardBg);
        // The rounded background alone does not clip children. Clipping to an outline keeps the
        // thumbnail inside the 12 dp corners. The provider reads the view's current size each
        // time, so the outline follows layout changes.
        card.setClipToOutline(true);
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), scaleDp(12));
            }
        });

        // Thumbnail with image view
        FrameLayout imageContainer = new FrameLayout(context);
        imageContainer.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));

        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The card colour shows while the image loads. It stays when the event has no thumbnail,
        // because the loader is called only for a non-null URL.
        thumb.setBackgroundColor(ThemeUtils.getCardColor());
        if (event.thumbnail != null) {
            ImageLoader.getInstance().load(event.thumbnail, thumb, dp(500));
        }
        imageContainer.addView(thumb);

        // Attendee overlay
        if (event.attendeeCount > 0) {
            // The count badge is overlaid at the top end corner of the image, and only when the
            // count is above zero.
            View attendees = ThemeUtils.createBadge(context,
                    context.getString(R.string.events_attendees, event.attendeeCount));
            FrameLayout.LayoutParams attendeesParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            attendeesParams.gravity = Gravity.TOP | Gravity.END;
            attendeesParams.setMargins(dp(8), dp(8), dp(8), dp(8));
            attendees.setLayoutParams(attendeesParams);
            imageContainer.addView(attendees);
        }
        card.addView(imageContainer);

        // Card body
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(10), dp(12), dp(12));

        // Title
        TextView title = new TextView(context);
        title.setText(event.title);
        title.setTextColor(ThemeUtils.getTextPrimaryColor());
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setMaxLines(2);
        body.addView(title);

        // Date range
        String dateRange = event.getDateRangeText();
        // getDateRangeText returns "" rather than null when there is no start, so an empty check
        // is enough.
        if (!dateRange.isEmpty()) {
            TextView dateLine = new TextView(context);
            dateLine.setText(dateRange);
            dateLine.setTextColor(ThemeUtils.getTextSecondaryColor());
            dateLine.setTextSize(DisplayUtils.applyScale(15f));
            dateLine.setTypeface(FontLoader.getDefaultRegular(context));
            dateLine.setPadding(0, dp(4), 0, 0);
            body.addView(dateLine);
        }

        // Description preview
        String desc = event.getPlainDescription();
        // getPlainDescription can return "" for a description made only of tags, which is why the
        // emptiness check is needed as well as the null check.
        if (desc != null && !desc.isEmpty()) {
            TextView descText = new TextView(context);
            descText.setText(desc);
            descText.setTextColor(ThemeUtils.getTextSecondaryColor());
            descText.setTextSize(DisplayUtils.applyScale(15f));
            descText.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(descText);
            descText.setMaxLines(2);
            descText.setPadding(0, dp(4), 0, 0);
            body.addView(descText);
        }

        // Tags row
        FlowLayout tagsRow = new FlowLayout(context);
        tagsRow.setSpacing(dp(6), dp(6));
        tagsRow.setPadding(0, dp(8), 0, 0);

        // The row is attached only when at least one badge or chip was added. An event with no
        // tags therefore leaves no empty padded row.
        boolean hasTags = false;
        if (extraBadges != null) {
            for (TextView b : extraBadges) {
                tagsRow.addView(b);
                hasTags = true;
            }
        }
        if (event.community != null) {
            // The third argument goes to ThemeUtils and differs for community, category and
            // location.
            tagsRow.addView(ThemeUtils.createStatusChip(context, event.community, 1));
            hasTags = true;
        }
        if (event.category != null) {
            tagsRow.addView(ThemeUtils.createStatusChip(context, event.category, 5));
            hasTags = true;
        }
        if (event.location != null) {
            tagsRow.addView(ThemeUtils.createStatusChip(context, event.location, 2));
            hasTags = true;
        }

        if (hasTags) {
            body.addView(tagsRow);
        }

        if (showMenu) {
            LinearLayout actionRow = new LinearLayout(context);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            actionRow.setGravity(Gravity.END);
            
            TextView menu = new TextView(context);
            menu.setText("•••");
            menu.setTextColor(ThemeUtils.getTextSecondaryColor());
            menu.setTextSize(DisplayUtils.applyScale(16f));
            menu.setPadding(dp(12), dp(4), 0, dp(4));
            // The menu gets its own click listener, so taps on it go here rather than to the card
            // listener. A null organizer id falls back to "" and a null name to "Organizer", so
            // the helper is not passed null for either.
            menu.setOnClickListener(v -> {
                ContentModerationHelper.showContentMenu(context, "event",
                        event.id,
                        event.organizerId != null ? event.organizerId : "",
                        event.organizerName != null ? event.organizerName : "Organizer",
                        false, null);
            });
            actionRow.addView(menu);
            body.addView(actionRow);
        }

        card.addView(body);

        card.setClickable(true);
        card.setOnClickListener(listener);
        DisplayUtils.attachPressFeedback(card);

        return card;
    }

    // Same result as dp. The outline provider calls it for the corner radius.
    public static int scaleDp(int dp) {
        return dp(dp);
    }

    // Converts a dp value to pixels through DisplayUtils.getScaledPx. Text sizes skip this and use
    // DisplayUtils.applyScale instead.
    public static int dp(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }
}

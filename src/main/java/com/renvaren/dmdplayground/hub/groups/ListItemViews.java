/*
 * Builds the card view for one drawing in a list. buildItemView stacks a header row (icon, type
 * label, title and optional subtitle), an optional description, and only the action buttons that
 * the permissions object allows. Every helper is static and keeps no state, so each call makes new
 * views from the given Context. Clicks on the access, leave and delete buttons go to the first,
 * second and third listener callbacks.
 */
package com.renvaren.dmdplayground.hub.groups;

import static com.renvaren.dmdplayground.utils.DisplayUtils.applyScale;
import static com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.gpx.PoiTypeMapper;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.UiFactory;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.Calendar;

/**
 * ListItemViews — builders de View para las cards del listado
 * (buildItemView, buildIcon, buildSubtitle, createCaption, createSpacer,
 * formatDate/getTitle/getShapeLabel).
 */
public abstract class ListItemViews {

    /** Callbacks de las acciones por fila que necesita {@link #buildItemView(Context, Drawing, GroupRequests.Permissions, RowActionListener)}. */
    public interface RowActionListener {
        /**
         * Called when the access button is clicked.
         */
        void onFirstAction();
        /**
         * Called when the leave button is clicked.
         */
        void onSecondAction();
        /**
         * Called when the delete button is clicked.
         */
        void onThirdAction();
    }

    /**
     * Each optional section adds its own spacer right before its content, so a missing section
     * leaves no empty gap. permissions is read on every call and must not be null; listener is
     * only called later, from the button click lambdas.
     */
    public static View buildItemView(Context ctx, Drawing drawing, GroupRequests.Permissions permissions, RowActionListener listener) {
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(getScaledPx(4), getScaledPx(4), getScaledPx(4), getScaledPx(4));

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        int iconSize = getScaledPx(48);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(getScaledPx(12));
        // The icon is a fixed square of 48 scaled units with a 12 unit gap before the text column.
        header.addView(buildIcon(ctx, drawing), iconParams);

        LinearLayout titleWrap = new LinearLayout(ctx);
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        titleWrap.addView(UiFactory.createTypeLabel(ctx, getShapeLabel(ctx, drawing.getDrawingType())));

        TextView title = new TextView(ctx);
        title.setText(getTitle(ctx, drawing));
        title.setTextColor(UiFactory.primaryTextColor());
        title.setTextSize(applyScale(18));
        title.setTypeface(FontLoader.boldTypeface(ctx));
        FontLoader.applyStyle(title);
        titleWrap.addView(title);

        String subtitle = buildSubtitle(ctx, drawing);
        if (subtitle != null) {
            titleWrap.addView(createCaption(ctx, subtitle, UiFactory.secondaryTextColor()));
        }

        // A width of 0 with weight 1 gives the text column all the row width left after the icon,
        // so long titles wrap inside the card instead of widening the row.
        header.addView(titleWrap, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        container.addView(header);

        String description = drawing.getDescription();
        // A description that is only whitespace is skipped, and any shown text is trimmed first.
        if (description != null && !description.trim().isEmpty()) {
            container.addView(createSpacer(ctx, 10));
            container.addView(createCaption(ctx, description.trim(), UiFactory.primaryTextColor()));
        }

        TextView accessButton = null;
        if (permissions.canAccess) {
            accessButton = UiFactory.createActionButton(ctx, ctx.getString(ResourceIds2.action_access), v -> listener.onFirstAction());
        }

        TextView leaveButton = null;
        if (permissions.canLeave) {
            leaveButton = UiFactory.createActionButton(ctx, ctx.getString(ResourceIds2.action_leave), v -> listener.onSecondAction());
        }

        // The spacer and button row are added only if at least one of the two buttons exists, so
        // createButtonRow may get null for the other one.
        if (accessButton != null || leaveButton != null) {
            container.addView(createSpacer(ctx, 14));
            container.addView(UiFactory.createButtonRow(ctx, accessButton, leaveButton));
        }

        if (permissions.canDelete) {
            container.addView(createSpacer(ctx, 10));
            // Delete sits on its own line below the access and leave row and uses a fixed tint
            // color of its own.
            View deleteButton = TintHelper.makeTintButton(ctx, ctx.getString(ResourceIds2.action_delete), 0xFFE53935, v -> listener.onThirdAction());
            container.addView(deleteButton);
        }

        if (permissions.hasNotice()) {
            container.addView(createSpacer(ctx, 12));
            container.addView(createCaption(ctx, ctx.getString(ResourceIds2.note_caption), UiFactory.secondaryTextColor()));
        }

        return container;
    }

    /**
     * Markers show the image mapped from their icon name. Any other drawing gets a plain view
     * whose background draws the shape: an oval for "circle", otherwise a rounded rectangle with
     * radius 24 for "polyline" (a pill) and 8 for all other types.
     */
    public static View buildIcon(Context ctx, Drawing drawing) {
        final boolean isPoi = drawing.isMarker();

        if (isPoi) {
            ImageView iconView = new ImageView(ctx);
            iconView.setImageResource(PoiTypeMapper.getIconId(drawing.getIcon()));
            return iconView;
        }

        // The drawing's color string is turned into an ARGB int that sets both the fill and the
        // outline below.
        int strokeColor = MarkerStyles.parseColor(drawing.getColor());

        View iconView = new View(ctx);
        GradientDrawable drawable = new GradientDrawable();

        boolean isLine = "polyline".equals(drawing.getDrawingType());
        boolean isCircle = "circle".equals(drawing.getDrawingType());

        if (isCircle) {
            drawable.setShape(GradientDrawable.OVAL);
        } else {
            drawable.setCornerRadius(getScaledPx(isLine ? 24 : 8));
        }

        /* Polilínea: relleno con el color del trazo. El resto: color del
         * trazo con alfa fijo 0x4D (~30 %). */
        drawable.setColor(isLine ? strokeColor : ((strokeColor & 0x00FFFFFF) | 0x4D000000));
        // For example, a parsed color of 0xFF112233 on a polygon gives fill 0x4D112233 and an
        // outline of 0xFF112233, three scaled units wide.
        drawable.setStroke(getScaledPx(3), strokeColor);

        iconView.setBackground(drawable);
        return iconView;
    }

    /**
     * Returns a string that has both owner and date, only one of them, or null when neither is
     * there, and the caller skips the caption on null. An owner that is only whitespace counts as
     * missing, and so does a creation time of zero or less.
     */
    public static String buildSubtitle(Context ctx, Drawing drawing) {
        String owner = drawing.getUserName() != null ? drawing.getUserName().trim() : "";
        long createdAt = drawing.getCreatedAtMillis();
        String date = createdAt > 0L ? formatDate(ctx, createdAt) : "";

        if (!owner.isEmpty() && !date.isEmpty()) {
            return ctx.getString(ResourceIds2.subtitle_owner_date, owner, date);
        }

        if (!owner.isEmpty()) {
            return ctx.getString(ResourceIds2.subtitle_owner, owner);
        }

        if (!date.isEmpty()) {
            return ctx.getString(ResourceIds2.subtitle_date, date);
        }

        return null;
    }

    /**
     * The timestamp's year is compared with the current year in the default time zone. A date in
     * the current year is shown as abbreviated month, day and time with no year, while an older
     * one also shows its year.
     */
    public static String formatDate(Context ctx, long timestamp) {
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timestamp);

        int flags = DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_ABBREV_MONTH;

        if (target.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        }

        return DateUtils.formatDateTime(ctx, timestamp, flags);
    }

    /**
     * A blank or null title falls back to the label for the drawing's shape type.
     */
    public static String getTitle(Context ctx, Drawing drawing) {
        String title = drawing.getTitle();
        if (title != null && !title.trim().isEmpty()) {
            return title.trim();
        }
        return getShapeLabel(ctx, drawing.getDrawingType());
    }

    /**
     * Matching is exact and case-sensitive, so null, "Circle" or any unknown type all get the
     * generic label.
     */
    public static String getShapeLabel(Context ctx, String type) {
        if (type == null) return ctx.getString(ResourceIds2.shape_generic);
        switch (type) {
            case "rectangle": return ctx.getString(ResourceIds2.shape_rectangle);
            case "circle": return ctx.getString(ResourceIds2.shape_circle);
            case "polygon": return ctx.getString(ResourceIds2.shape_polygon);
            case "polyline": return ctx.getString(ResourceIds2.shape_polyline);
            default: return ctx.getString(ResourceIds2.shape_generic);
        }
    }

    /**
     * Captions share one style: text size 15 scaled, the regular typeface, and 2 scaled units of
     * padding above and below.
     */
    public static TextView createCaption(Context ctx, String text, int color) {
        TextView caption = new TextView(ctx);
        caption.setText(text);
        caption.setTextColor(color);
        caption.setTextSize(applyScale(15));
        caption.setTypeface(FontLoader.regularTypeface(ctx));
        FontLoader.applyStyle(caption);
        caption.setPadding(0, getScaledPx(2), 0, getScaledPx(2));
        return caption;
    }

    /**
     * The view is 1 px wide, so it only adds height. Its LinearLayout params mean it is meant to
     * go inside a LinearLayout.
     */
    public static View createSpacer(Context ctx, int heightDp) {
        View spacer = new Space(ctx);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                1,
                getScaledPx(heightDp)
        ));
        return spacer;
    }
}

package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvaren.dmdplayground.home.views.NotificationWidget;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.profile.AvatarRenderer;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.Locale;

/**
 * The feed's shared row pieces that the social screens (SocialViews, HubThreadView) draw with:
 * rider avatars, the small meta line, its relative time and compact counts. Written from their
 * calls; the posts list itself (CommentPanel's feed) is another version's and is not here.
 */
public final class HubFeedView {

    private HubFeedView() {
    }

    /** The rider's initial on a circle until (or unless) the avatar photo loads. */
    public static void bindAvatar(ImageView view, String url, String name, int sizePx) {
        String initial = name != null && !name.trim().isEmpty()
                ? name.trim().substring(0, 1).toUpperCase(Locale.getDefault()) : "?";
        int size = Math.max(1, sizePx);
        view.setImageBitmap(AvatarRenderer.createInitialsBitmap(view.getContext(), initial,
                name != null ? name.hashCode() : 0, size, false));
        if (url != null && !url.isEmpty()) ImageLoader.getInstance().loadCircular(url, view);
    }

    /** The small secondary line under a name (time, "edited"). */
    public static TextView createMetaText(Context context) {
        TextView text = new TextView(context);
        text.setTextSize(DisplayUtils.applyScale(12.0f));
        text.setTextColor(ThemeUtils.textSecondary());
        text.setTypeface(FontLoader.getDefaultRegular(context));
        text.setSingleLine(true);
        return text;
    }

    public static String formatRelativeTime(long timestamp) {
        return NotificationWidget.formatRelativeTime(timestamp);
    }

    /** 999 as is, 1200 as "1.2k", 2500000 as "2.5M". */
    public static String formatCount(int count) {
        if (count < 1000) return String.valueOf(count);
        if (count < 999_950) return String.format(Locale.US, "%.1fk", count / 1000.0).replace(".0k", "k");
        return String.format(Locale.US, "%.1fM", count / 1_000_000.0).replace(".0M", "M");
    }
}

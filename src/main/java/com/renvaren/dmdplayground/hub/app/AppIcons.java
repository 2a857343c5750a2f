package com.renvaren.dmdplayground.hub.app;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/** The app's own icon as the hub's headers show it beside their titles. */
public final class AppIcons {

    private AppIcons() {}

    public static View createIconView(Context context) {
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
        int size = DisplayUtils.getScaledPx(28);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginEnd(DisplayUtils.getScaledPx(8));
        icon.setLayoutParams(lp);
        return icon;
    }
}

package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.NotificationAccessHelper;
import com.renvaren.dmdplayground.utils.NotificationFilter;
import com.renvaren.dmdplayground.utils.NotificationMuter;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings page "notification apps" (the menu's notification_apps row): notification access, with the
 * restricted-settings help once Android seems to block it; the mute switch with its call and message
 * exemptions; and one switch per launchable app, on for the apps whose notifications are not captured.
 */
public class NotificationAppsView {

    public final ScrollView rootView;

    public NotificationAppsView(Context context, Runnable onBack) {
        rootView = new ScrollView(context);
        rootView.setBackgroundColor(AppTheme.background());
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(list);
        list.addView(SettingsRowFactory.createNavRow(context, context.getString(R.string.back),
                context.getString(R.string.notification_apps_title), null, v -> onBack.run()));

        list.addView(SettingsRowFactory.createNavRow(context, context.getString(R.string.notification_access_title),
                context.getString(NotificationAccessHelper.needsRestrictedUnlock(context)
                        ? R.string.notification_access_restricted : R.string.notification_access_summary),
                null, v -> NotificationAccessHelper.checkRestrictedSettings(context)));

        list.addView(toggleRow(context, context.getString(R.string.notification_mute_title), null,
                NotificationMuter.isMuted(context), on -> NotificationMuter.setMuted(context, on)));
        // Categories of NotificationMuter.classifyNotification: 2 calls, 3 messages.
        list.addView(toggleRow(context, context.getString(R.string.notification_mute_show_calls), null,
                NotificationMuter.isShown(context, 2), on -> NotificationMuter.setShown(context, 2, on)));
        list.addView(toggleRow(context, context.getString(R.string.notification_mute_show_messages), null,
                NotificationMuter.isShown(context, 3), on -> NotificationMuter.setShown(context, 3, on)));

        list.addView(SettingsRowFactory.createHintText(context, context.getString(R.string.notification_apps_hint), 16));
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo app : launchableApps(context)) {
            String pkg = app.activityInfo.packageName;
            list.addView(toggleRow(context, app.loadLabel(pm).toString(), app.loadIcon(pm),
                    NotificationFilter.isBlocked(context, pkg), on -> NotificationFilter.setBlocked(context, pkg, on)));
        }
    }

    private static LinearLayout toggleRow(Context context, String title, Drawable icon, boolean on,
                                          ThemeToggle.ToggleListener listener) {
        ThemeToggle toggle = new ThemeToggle(context, on);
        toggle.setListener(listener);
        return SettingsRowFactory.createActionRow(context, title, null, icon, toggle);
    }

    /** The apps of the launcher, one each, by label; this app itself is left out. */
    private static List<ResolveInfo> launchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, ResolveInfo> byPackage = new HashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            if (!info.activityInfo.packageName.equals(context.getPackageName())) byPackage.putIfAbsent(info.activityInfo.packageName, info);
        }
        List<ResolveInfo> apps = new ArrayList<>(byPackage.values());
        apps.sort((a, b) -> a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString()));
        return apps;
    }

    public ScrollView getView() {
        return rootView;
    }
}

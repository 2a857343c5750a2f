package com.renvaren.dmd2launcher.Applications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The legacy app list: favourites first in slot order, then the rest by name; this app and Magisk left out. */
@RunWith(RobolectricTestRunner.class)
public class AppsListInstanceTest {

    private static ResolveInfo launcher(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Start";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    @After
    public void tearDown() {
        AppsListInstance.getInstance().Stop();
    }

    @Test
    public void favouritesLeadInSlotOrderThenTheRestByName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : new ResolveInfo[]{launcher("org.zeta", "zeta"), launcher("org.alpha", "Alpha"),
                launcher("org.music", "Music"), launcher("org.maps", "Maps"), launcher("com.topjohnwu.magisk", "Magisk"),
                launcher(context.getPackageName(), "Launcher")}) {
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(main, info);
        }
        SharedPreferences prefs = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        prefs.edit().putString("app_1", "org.music").putString("app_2", "org.maps").commit();

        AppsListInstance.getInstance().UpdateAppListThread(context, prefs, true);
        for (int i = 0; i < 200 && AppsListInstance.getInstance().lastGetAppList == 0; i++) {
            Thread.sleep(10);
        }
        List<String> order = new ArrayList<>();
        for (AppInfo app : AppsListInstance.getInstance().getAppsList(context)) order.add(app.getPackageName());
        assertEquals(List.of("org.music", "org.maps", "org.alpha", "org.zeta"), order);
    }
}

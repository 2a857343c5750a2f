package com.renvaren.dmd2_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

/** What the app knows about the device it runs on: model, DMD2 hardware, launcher and store state. */
public class Information {

    /** Set while the screen touch is locked (auto-lock while riding, or the DMD2 lock button). */
    public static boolean SCREENTOUCH_LOCKED = false;

    public static String getDeviceName() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** The launcher installed as a system app on one of the DMD2 tablets. */
    public static boolean isDMD2Device(Context context) {
        boolean system;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.renvaren.dmd2launcher", 0);
            system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            system = false;
        }
        String name = getDeviceName();
        return system && (name.equals("DMD2-MDT865") || name.equals("DMD-T665") || name.equals("DMD-T865")
                || name.equals("T865") || name.equals("T665"));
    }

    /** Displays built into a motorcycle (no phone notifications there). */
    public static boolean isDMDBikeModel() {
        return getDeviceName().contains("F2R Y1000");
    }

    /** The phone-sized DMD2 device. */
    public static boolean isPhoneSizeDMDdevice() {
        return getDeviceName().contains("T665");
    }

    public static boolean isMyLauncherDefault(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    public static boolean checkPlayStoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

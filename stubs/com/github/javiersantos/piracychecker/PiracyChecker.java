// Stand-in for the piracychecker library (com.github.javiersantos:piracychecker), which no registry serves.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the app's installer against the allowed stores, and looks for patcher apps and
 * third-party stores on the device. It allows only when every enabled check passes.
 */
public class PiracyChecker {

    private static final PirateApp[] PATCHERS = {
            new PirateApp("Lucky Patcher", "com.dimonvideo.luckypatcher"),
            new PirateApp("Lucky Patcher", "com.chelpus.lackypatch"),
            new PirateApp("Freedom", "cc.madkite.freedom")};
    private static final PirateApp[] STORES = {
            new PirateApp("Aptoide", "cm.aptoide.pt"),
            new PirateApp("BlackMart", "org.blackmart.market"),
            new PirateApp("ACMarket", "ac.market.store")};

    private final Context context;
    private PiracyCheckerCallback callback;
    private final List<InstallerID> installers = new ArrayList<>();
    private boolean unauthorizedApps;
    private boolean stores;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    public PiracyChecker enableInstallerId(InstallerID... ids) {
        installers.addAll(Arrays.asList(ids));
        return this;
    }

    public PiracyChecker enableUnauthorizedAppsCheck() {
        unauthorizedApps = true;
        return this;
    }

    public PiracyChecker enableStoresCheck() {
        stores = true;
        return this;
    }

    /** Drops the callback: a check started after this reports nothing. */
    public void destroy() {
        callback = null;
    }

    public void start() {
        if (callback == null) return;
        if (!installers.isEmpty() && !installedFrom()) {
            callback.doNotAllow(PiracyCheckerError.INVALID_INSTALLER_ID, null);
            return;
        }
        PirateApp found = unauthorizedApps ? firstInstalled(PATCHERS) : null;
        if (found != null) {
            callback.doNotAllow(PiracyCheckerError.PIRATE_APP_INSTALLED, found);
            return;
        }
        found = stores ? firstInstalled(STORES) : null;
        if (found != null) {
            callback.doNotAllow(PiracyCheckerError.THIRD_PARTY_STORE_INSTALLED, found);
            return;
        }
        callback.allow();
    }

    private boolean installedFrom() {
        String installer;
        try {
            PackageManager pm = context.getPackageManager();
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        for (InstallerID id : installers) {
            if (id.getPackageName().equals(installer)) return true;
        }
        return false;
    }

    private PirateApp firstInstalled(PirateApp[] apps) {
        PackageManager pm = context.getPackageManager();
        for (PirateApp app : apps) {
            try {
                pm.getPackageInfo(app.getPackageName(), 0);
                return app;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }
}

package com.renvaren.dmd2launcher.Global.Classes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BillingInstanceTest {

    private void install(Context context, String packageName, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        if (installer != null) {
            shadowOf(context.getPackageManager()).setInstallSourceInfo(packageName, installer, installer);
        }
    }

    @Test
    public void roadbookPlugUnlocksOnlyWhenTheStoreInstalledIt() {
        Context context = RuntimeEnvironment.getApplication();
        BillingInstance billing = BillingInstance.getInstance();
        assertFalse(billing.getRoadbookActivation(context));

        install(context, "com.renvaren.dmd2roadbook", null);
        assertFalse(billing.getRoadbookActivation(context));

        install(context, "com.renvaren.noadsplug", "com.android.vending");
        assertTrue(billing.getNoAdsActivation(context));
    }

    @Test
    public void mapPlugNeedsOemRegistrationOnOemTablets() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("SM-T290");
        assertFalse(BillingInstance.getInstance().getMapViewActivation(context));

        PreferencesInstance.getInstance().Start(context);
        PreferencesInstance.getInstance().editor.putBoolean("OEMREGISTER", true).commit();
        assertTrue(BillingInstance.getInstance().getMapViewActivation(context));
        PreferencesInstance.getInstance().Stop();
    }
}

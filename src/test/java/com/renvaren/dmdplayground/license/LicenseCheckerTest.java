package com.renvaren.dmdplayground.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Off a DMD unit the licence stays in force: a stored hardware licence or a month-old cache doesn't unlock. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void storedHardwareLicenceOnAnotherDeviceIsCleared() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("dmd_license", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("is_dmd_device", true).putBoolean("is_licensed", true)
                .putString("purchase_type", "hardware").commit();

        LicenseChecker checker = new LicenseChecker(ctx);
        assertFalse(checker.isHardwareDevice());
        assertFalse(checker.licensed);
        assertFalse(checker.isLicensed());
        assertFalse(prefs.getBoolean("is_licensed", true));
    }

    @Test
    public void cachedServerLicenceOlderThanThirtyDaysNeedsARecheck() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("dmd_license", Context.MODE_PRIVATE).edit()
                .putBoolean("is_licensed", true).putString("purchase_type", "subscription")
                .putLong("last_check_time", System.currentTimeMillis() - 31L * 86_400_000L).commit();

        LicenseChecker checker = new LicenseChecker(ctx);
        assertFalse(checker.licensed);
        assertTrue(checker.needsRecheck);
    }
}

package com.renvaren.dmdplayground.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.renvaren.dmdplayground.license.LicenseChecker.PlayStatus.VerificationState;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What Play reports is weighed by the purchase verification rules. Play itself isn't on this machine,
 * so the purchases are the test's own; the purchase server's stand-in answers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private static Purchase purchase(String product, String token) throws Exception {
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"acknowledged\":true}", "signature");
    }

    @org.junit.After
    public void leaveTheStandIn() {
        standin.server.TestServer.stop();
    }

    @Test
    public void aPurchaseUnlocksOnlyWithinItsGraceWeekAndNotOnceTheServerRefusesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long eightDaysAgo = System.currentTimeMillis() - 8L * 86_400_000L;
        app.getSharedPreferences("play_purchase_reports", 0).edit()
                .putString("first_seen", "{\"" + PurchaseReporter.shortHash("old") + "\":" + eightDaysAgo + "}").apply();
        standin.server.StandIn server = standin.server.TestServer.start();
        {
            LicenseChecker licence = new LicenseChecker(app);
            BillingManager billing = new BillingManager(app, licence);

            // Another app's product is ignored; ours, seen eight days ago and never vouched for, is past the grace week.
            billing.applyPurchases(Arrays.asList(purchase("other", "x"), purchase("mapview", "old")));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(licence.playActive);
            assertEquals(VerificationState.UNCONFIRMED, licence.getPlayStatus().verification);

            // A new purchase unlocks while the server hasn't answered yet.
            billing.applyPurchases(Collections.singletonList(purchase("mapview_12", "new")));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(licence.playActive);
            assertEquals(VerificationState.PENDING, licence.getPlayStatus().verification);

            // The purchase server's answer (it refuses every purchase: "inactive") takes it back.
            standin.server.TestServer.await(() -> licence.getPlayStatus().verification == VerificationState.REFUSED);
            assertFalse(licence.playActive);
            assertTrue(server.requests.stream().anyMatch(r -> r.contains("subscription.php?action=verify")));
        }
    }
}

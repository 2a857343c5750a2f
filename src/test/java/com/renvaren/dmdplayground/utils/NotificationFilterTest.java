package com.renvaren.dmdplayground.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notification capture settings — the per-app block list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFilterTest {

    @Test
    public void blockingAnAppHoldsUntilItIsUnblockedAndNullIsNeverBlocked() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationFilter.setBlocked(context, "com.whatsapp", true);
        assertTrue(NotificationFilter.isBlocked(context, "com.whatsapp"));
        assertFalse(NotificationFilter.isBlocked(context, "org.telegram"));
        assertFalse(NotificationFilter.isBlocked(context, null));
        NotificationFilter.setBlocked(context, "com.whatsapp", false);
        assertFalse(NotificationFilter.isBlocked(context, "com.whatsapp"));
    }
}

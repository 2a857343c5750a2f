package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkMatcherTest {

    /** The program's own links carry its package as scheme; group-join and web links go on to the next checks. */
    @Test
    public void onlyTheAppsOwnSchemeIsADeepLink() {
        String pkg = "com.renvaren.dmd2launcher";
        assertTrue(DeepLinkMatcher.matches(Uri.parse("com.renvaren.dmd2launcher:/osm-oauth?code=1"), pkg));
        assertTrue(DeepLinkMatcher.matches(Uri.parse("COM.Renvaren.DMD2launcher://hub/group/7"), pkg));
        assertFalse(DeepLinkMatcher.matches(Uri.parse("dmdhub://join?t=abc"), pkg));
        assertFalse(DeepLinkMatcher.matches(Uri.parse("https://hub.navapp.example/api/group-join.php?t=abc"), pkg));
        assertFalse(DeepLinkMatcher.matches(null, pkg));
    }
}

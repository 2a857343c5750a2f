package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An offline route on the rider's adventure settings runs on a profile generated from them. */
@RunWith(RobolectricTestRunner.class)
public class AdventureProfileTest {

    private static final String NO_MOTORWAYS = "{\"pavedPreference\":75,\"roadPriority\":["
            + "{\"road\":\"motorway\",\"enabled\":false},{\"road\":\"primary\"},{\"road\":\"track\"}]}";

    @Test
    public void settingsBecomeAReusedProfileFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = AdventureProfile.getOrCreateAdventureProfile(context, NO_MOTORWAYS);
        assertNotNull(name);
        assertTrue(name.startsWith("adventure-"));
        File file = new File(AdventureProfile.getProfileStorageDir(context), name + ".brf");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("assign avoid_motorways     = true"));
        assertFalse(text.contains("{$"));

        // Same settings: the same file is handed back, untouched.
        file.setLastModified(1000L);
        assertEquals(name, AdventureProfile.getOrCreateAdventureProfile(context, NO_MOTORWAYS));
        assertEquals(1000L, file.lastModified());
        // Other settings get their own profile.
        String other = AdventureProfile.getOrCreateAdventureProfile(context, "{\"roadPriority\":[\"motorway\"]}");
        assertFalse(name.equals(other));
        assertTrue(new String(Files.readAllBytes(new File(file.getParentFile(), other + ".brf").toPath()),
                StandardCharsets.UTF_8).contains("assign avoid_motorways     = false"));
    }

    @Test
    public void settingsThatAreNoJsonObjectGiveNoProfile() {
        assertNull(AdventureProfile.getOrCreateAdventureProfile(RuntimeEnvironment.getApplication(), "[1,2]"));
    }
}

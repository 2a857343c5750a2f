package com.renvaren.dmd2launcher.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsApplyTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("startup", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartOnPhoneSetsSecondLeftWidgetAndVersion() {
        SharedPreferences p = prefs();
        DefaultSettingsApply.setDefaultSettings(RuntimeEnvironment.getApplication(), p);
        assertEquals(2, p.getInt("main_left_widget_2", 0));
        assertEquals(300276, p.getInt("previous_app_version", 0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletKeepsItsOwnWidgetSlots() {
        SharedPreferences p = prefs();
        DefaultSettingsApply.setDefaultSettings(RuntimeEnvironment.getApplication(), p);
        assertFalse(p.contains("main_left_widget_2"));
    }

    @Test
    public void upgradeFromCurrentVersionLeavesUserChoice() {
        SharedPreferences p = prefs();
        p.edit().putInt("previous_app_version", 300270).putInt("main_left_widget_2", 5).apply();
        DefaultSettingsApply.setDefaultSettings(RuntimeEnvironment.getApplication(), p);
        assertEquals(5, p.getInt("main_left_widget_2", 0));
    }
}

package com.renvaren.dmdplayground.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The theme setting: the stored mode decides the colours every screen resolves. */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void dark() {
        AppTheme.setMode(context, AppTheme.MODE_DARK);
    }

    @Test
    public void lightModeIsStoredAndScreensTakeTheThemedColour() {
        assertTrue(AppTheme.setMode(context, AppTheme.MODE_LIGHT));
        assertEquals(AppTheme.MODE_LIGHT, ThemeModeStore.getThemeMode(context));
        ThemeManager.init(context);
        assertFalse(ThemeManager.isDark());
        assertEquals(ThemeManager.getOnSurfaceColor(), ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor()));
        assertEquals(0xFF15202B, ThemeManager.getOnSurfaceColor());
    }

    @Test
    public void darkModeKeepsTheScreensOwnColourAndUnknownModesAreDark() {
        AppTheme.setMode(context, 7);
        assertEquals(AppTheme.MODE_DARK, AppTheme.getMode());
        assertTrue(ThemeManager.isDark());
        assertEquals(0xFF123456, ThemeManager.resolveColor(0xFF123456, ThemeManager.getOnSurfaceColor()));
    }

    @Test
    public void onlyChangesThatTouchNoLayoutOrThemeAreMinor() {
        assertTrue(ThemeManager.isMinorChange(ActivityInfo.CONFIG_KEYBOARD_HIDDEN));
        assertFalse(ThemeManager.isMinorChange(ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE));
        assertFalse(ThemeManager.isMinorChange(ActivityInfo.CONFIG_UI_MODE));
        assertFalse(ThemeManager.isMinorChange(-1));
    }
}

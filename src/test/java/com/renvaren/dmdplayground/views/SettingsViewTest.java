package com.renvaren.dmdplayground.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaren.dmdplayground.settingssearch.SearchTextMatcher;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings menu opens on its sections, a tapped row reaches the host, and its search finds a page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

    @Test
    public void menuShowsSectionsAndSearchOpensAPage() {
        Context ctx = RuntimeEnvironment.getApplication();
        // As MainActivity does at start, before any screen is built.
        DisplayUtils.init(ctx);
        SettingsView menu = new SettingsView(ctx, false);
        List<String> picked = new ArrayList<>();
        List<SearchTextMatcher.SearchItem> found = new ArrayList<>();
        menu.setListener(new SettingsView.SettingsListener() {
            @Override public void onBack() {}
            @Override public void onItemSelected(String key) { picked.add(key); }
            @Override public void onResultSelected(SearchTextMatcher.SearchItem item) { found.add(item); }
        });
        assertTrue(menu.rowsByKey.keySet().containsAll(Arrays.asList("root_global", "root_home", "root_map", "root_roadbook")));

        menu.rowsByKey.get("root_global").performClick();
        assertEquals(Arrays.asList("root_global"), picked);
        menu.showDetailPage();
        assertTrue(menu.rowsByKey.keySet().containsAll(Arrays.asList("app_theme", "license", "report_issue")));

        menu.setItemsSupplier(() -> Arrays.asList(
                new SearchTextMatcher.SearchItem("Accent color", "Buttons and highlights", null, "accent_color", "display"),
                new SearchTextMatcher.SearchItem("License", "Subscription and key", null, "license", null)));
        menu.startSearch("accent");
        assertEquals(1, menu.resultsContainer.getChildCount());
        clickFirstClickable(menu.resultsContainer.getChildAt(0));
        assertEquals("accent_color", found.get(0).resultKey);
    }

    @Test
    public void menuFontsLoadFromTheBundledAssets() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A missing asset falls back to the system faces (bold to monospace).
        assertNotSame(FontCache.systemMonospace(), FontCache.get(FontCache.FONT_BOLD, ctx));
        assertNotSame(FontCache.systemRegular(), FontCache.getForFamily(ctx, com.renvaren.dmdplayground.utils.FontPrefs.FAMILY_TEKO, false));
    }

    private static boolean clickFirstClickable(android.view.View v) {
        if (v.hasOnClickListeners()) return v.performClick();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (clickFirstClickable(g.getChildAt(i))) return true;
        }
        return false;
    }
}

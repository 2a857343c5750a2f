package com.renvaren.dmdplayground.settingssearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The settings search index built from SettingsSearchData and ranked by SearchTextMatcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSearchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private List<SearchTextMatcher.SearchItem> index(java.util.function.Predicate<String> gate) {
        return SearchIndex.buildResults(context, gate);
    }

    @Test
    public void searchFindsTheThemeScreenFirstWithItsBreadcrumb() {
        List<SearchTextMatcher.SearchItem> items = index(key -> true);
        List<SearchTextMatcher.SearchItem> hits = SearchTextMatcher.search(items, "theme");
        assertFalse(hits.isEmpty());
        SearchTextMatcher.SearchItem first = hits.get(0);
        assertEquals("Theme", first.title);
        assertEquals("global/theme", first.resultKey);
        assertEquals("General", first.summary);
        // A setting is found by a word of its page: "audio" finds the audio page's navigation voice.
        List<SearchTextMatcher.SearchItem> audio = SearchTextMatcher.search(items, "audio");
        assertTrue(audio.stream().anyMatch(
                i -> "Navigation voice".equals(i.title) && "global/audio".equals(i.resultKey)));
    }

    @Test
    public void closedFeatureGateHidesItsEntries() {
        boolean withGate = false, withoutGate = false;
        for (SearchTextMatcher.SearchItem i : index(key -> true)) withGate |= "Install updates from a file".equals(i.title);
        for (SearchTextMatcher.SearchItem i : index(key -> !"sideload".equals(key))) withoutGate |= "Install updates from a file".equals(i.title);
        assertTrue(withGate);
        assertFalse(withoutGate);
    }

    @Test
    public void aClosedParentGateHidesTheWholeSubtree() {
        // "global/apk_notice" is gated by "apk_notice"; its items go with it.
        for (SearchTextMatcher.SearchItem i : index(key -> !"apk_notice".equals(key))) {
            assertFalse(i.resultKey, i.resultKey.startsWith("global/apk_notice"));
        }
    }
}

/*
 * Turns settings metadata into the flat list of search items. Each entry and each alias is checked
 * against a feature predicate applied up its whole parent chain, given cleaned resource text and a
 * breadcrumb path, and the combined list is then deduplicated. SettingEntry records form a tree
 * linked by parentKey and are looked up through a key map built once per call, while SettingAlias
 * records point at an entry by key and add extra titles for it. Breadcrumbs are memoized in a
 * per-call cache shared by both loops, and every string lookup goes through safeGetString, so
 * missing resources become empty text.
 */
package com.renvaren.dmdplayground.settingssearch;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Settings metadata, hierarchy lookup and runtime visibility checks.
 */
public abstract class SearchIndex {
    /**
     * Matches printf-style placeholders such as %s, %d, %f and positional forms like %1$s;
     * summaries containing one are dropped.
     */
    public static final Pattern FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[sdf]");

    /**
     * One node of the settings tree: parentKey names another entry's key, a nonzero altTitleResId
     * replaces the title when the node appears in a breadcrumb, and a non-null filterKey is tested
     * against the feature predicate.
     */
    public static final class SettingEntry {
        public final String key;
        public final String parentKey;
        public final int titleResId;
        public final int altTitleResId;
        public final int summaryResId;
        public final String filterKey;

        public SettingEntry(String key, String parentKey, int titleResId, int altTitleResId, int summaryResId, String filterKey) {
            this.key = key;
            this.parentKey = parentKey;
            this.titleResId = titleResId;
            this.altTitleResId = altTitleResId;
            this.summaryResId = summaryResId;
            this.filterKey = filterKey;
        }
    }

    /**
     * Extra searchable title for an existing entry, kept only if its target entry passes the
     * filter and its own filterKey, when set, is enabled.
     */
    public static final class SettingAlias {
        public final String targetKey;
        public final int titleResId;
        public final int summaryResId;
        public final String filterKey;
        public final int pathResId;

        public SettingAlias(String targetKey, int titleResId, int summaryResId, String filterKey, int pathResId) {
            this.targetKey = targetKey;
            this.titleResId = titleResId;
            this.summaryResId = summaryResId;
            this.filterKey = filterKey;
            this.pathResId = pathResId;
        }
    }

    public static List buildResults(Context context, Predicate featureEnabled) {
        List<SettingEntry> entries = SettingsSearchData.createSearchGroups();
        List<SettingAlias> aliases = SettingsSearchData.createSearchItems();
        Map<String, SettingEntry> byKey = new HashMap<>();
        for (SettingEntry entry : entries) byKey.put(entry.key, entry);

        List results = new ArrayList(entries.size() + aliases.size());
        // Shared by both loops so each ancestor path is resolved once per call.
        Map breadcrumbCache = new HashMap();

        for (SettingEntry entry : entries) {
            if (!passesFilter(entry, byKey, featureEnabled)) continue;
            String title = getCleanString(context, entry.titleResId);
            // An entry whose title is empty after cleaning, including a missing resource, is left
            // out.
            if (title.isEmpty()) continue;
            // Arguments fill the item as title, breadcrumb in the summary slot, resolved summary
            // in the hint slot, entry key as result key and a null parent key, so isRoot is true
            // for these items.
            results.add(new SearchTextMatcher.SearchItem(title,
                    buildBreadcrumb(entry.parentKey, byKey, context, breadcrumbCache),
                    resolveSummary(context, entry.summaryResId), entry.key, null));
        }

        for (SettingAlias alias : aliases) {
            SettingEntry target = byKey.get(alias.targetKey);
            // Alias metadata alone must not expose hidden or disabled settings.
            if (target == null || !passesFilter(target, byKey, featureEnabled)) continue;
            // The alias's own condition is checked in addition to the target's chain.
            if (alias.filterKey != null && !featureEnabled.test(alias.filterKey)) continue;
            String title = getCleanString(context, alias.titleResId);
            if (title.isEmpty()) continue;
            // With no path resource the alias title itself becomes the related context.
            String relatedContext = (alias.pathResId != 0) ? getCleanString(context, alias.pathResId) : title;
            // Passing target.key rather than its parent makes the target's own title the last
            // segment, e.g. "Display › Theme"; a path resource then appends one more segment.
            String breadcrumb = buildBreadcrumb(target.key, byKey, context, breadcrumbCache);
            if (alias.pathResId != 0) breadcrumb += " › " + relatedContext;
            // relatedContext fills the parent-key slot and is never null here, so alias items
            // never count as root.
            results.add(new SearchTextMatcher.SearchItem(title, breadcrumb,
                    resolveSummary(context, alias.summaryResId), alias.targetKey, relatedContext));
        }
        return removeDuplicates(results);
    }

    /**
     * Keeps the first item for each result key, title and summary triple in input order, so an
     * entry added before an alias with identical text wins; the tab keeps fields from running
     * together.
     */
    public static List removeDuplicates(List results) {
        Set<String> seen = new HashSet<>();
        List unique = new ArrayList(results.size());
        for (Object value : results) {
            SearchTextMatcher.SearchItem item = (SearchTextMatcher.SearchItem) value;
            String identity = item.resultKey + "\t" + item.title + "\t" + item.summary;
            if (seen.add(identity)) unique.add(item);
        }
        return unique;
    }

    /** Returns null for empty summaries and for summaries that contain format placeholders. */
    public static String resolveSummary(Context context, int summaryResId) {
        String summary = safeGetString(context, summaryResId);
        if (summary.isEmpty() || FORMAT_PATTERN.matcher(summary).find()) return null;
        // Runs of whitespace, including newlines, collapse to single spaces.
        return summary.replaceAll("\\s+", " ").trim();
    }

    public static String buildBreadcrumb(String parentKey, Map entries, Context context, Map cache) {
        // A null key ends the recursion at the root; an unknown key below also yields an empty
        // path.
        if (parentKey == null) return "";
        String cached = (String) cache.get(parentKey);
        // A cached empty string is returned too, since only null means a miss.
        if (cached != null) return cached;

        SettingEntry parent = (SettingEntry) entries.get(parentKey);
        if (parent == null) return "";

        // Ancestors are resolved first, so a chain A then B gives "A › B".
        String parentPath = buildBreadcrumb(parent.parentKey, entries, context, cache);
        String title = getCleanString(context, parent.altTitleResId != 0 ? parent.altTitleResId : parent.titleResId);
        String breadcrumb = parentPath.isEmpty() ? title : (parentPath + " › " + title);
        cache.put(parentKey, breadcrumb);
        return breadcrumb;
    }

    /**
     * Resource id 0 skips the lookup; any exception from the lookup also degrades to empty text.
     */
    public static String safeGetString(Context context, int resId) {
        if (resId == 0) return "";
        try {
            return context.getString(resId);
        } catch (Exception e) {
            return "";
        }
    }

    /** Applies the active visibility condition to a setting and each of its ancestors. */
    public static boolean passesFilter(SettingEntry entry, Map entries, Predicate featureEnabled) {
        SettingEntry current = entry;
        while (current != null) {
            if (current.filterKey != null && !featureEnabled.test(current.filterKey)) return false;
            String parentKey = current.parentKey;
            // An unknown parent key ends the walk as if it were the root, so the chain passes.
            current = (parentKey != null) ? (SettingEntry) entries.get(parentKey) : null;
        }
        return true;
    }

    public static String getCleanString(Context context, int resId) {
        // Removes the same placeholders as FORMAT_PATTERN, then collapses whitespace: "Delay  %1$d
        // ms" becomes "Delay ms".
        return safeGetString(context, resId).replaceAll("%(\\d+\\$)?[sdf]", "").replaceAll("\\s+", " ").trim();
    }
}

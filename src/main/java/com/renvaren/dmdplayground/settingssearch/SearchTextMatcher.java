/*
 * Normalizes text and ranks search items against a query without touching any view. normalizeText
 * is the shared canonical form: SearchItem stores normalized and space-free copies of its fields
 * at construction, and search normalizes the raw query the same way before splitting it into
 * words. Each word is scored by scoreTerm, scoreItem rejects an item unless every word matches and
 * adds bonuses for whole-query title matches, and search sorts the survivors and keeps the top
 * ones.
 */
package com.renvaren.dmdplayground.settingssearch;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pure matching and ranking logic, independent from the Android UI.
 */
public abstract class SearchTextMatcher {
    /**
     * Upper bound on the list returned by search; lower-ranked matches beyond it are dropped.
     */
    private static final int MAX_RESULTS = 60;

    /**
     * Normalized setting text used by the search algorithm.
     */
    public static final class SearchItem {
        public final String title;
        public final String summary;
        public final String hint;
        public final String resultKey;
        public final String parentKey;
        public final String normalizedTitle;
        public final String normalizedSummary;
        public final String normalizedHint;
        public final String compactTitle;

        public SearchItem(String title, String summary, String hint, String resultKey, String parentKey) {
            this.title = title != null ? title : "";
            this.summary = summary != null ? summary : "";
            // Hint may stay null, but its normalized form is then empty, so the hint checks in
            // scoreTerm never match it.
            this.hint = hint;
            this.resultKey = resultKey;
            this.parentKey = parentKey;
            this.normalizedTitle = normalizeText(this.title);
            this.normalizedSummary = normalizeText(this.summary);
            this.normalizedHint = normalizeText(hint);
            // Removing spaces lets a query like "wifi" match a title normalized to "wi fi".
            this.compactTitle = normalizedTitle.replace(" ", "");
        }

        public boolean isRoot() {
            return parentKey == null;
        }
    }

    public static final class ScoredItem {
        public final SearchItem item;
        public final int score;

        public ScoredItem(SearchItem item, int score) {
            this.item = item;
            this.score = score;
        }
    }

    /**
     * Lowercases, removes diacritics and collapses punctuation/spacing.
     */
    public static String normalizeText(String text) {
        if (text == null || text.isEmpty()) return "";
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // removes.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(normalized.length());
        // Starting as if after a space drops leading separators; each later run of non-letter,
        // non-digit characters becomes one space, and a trailing one is cut below. Example: "
        // Wi‑Fi & Écran!" gives "wi fi ecran".
        boolean lastSpace = true;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
                lastSpace = false;
            } else if (!lastSpace) {
                sb.append(' ');
                lastSpace = true;
            }
        }
        int len = sb.length();
        if (len > 0 && sb.charAt(len - 1) == ' ') sb.setLength(len - 1);
        return sb.toString();
    }

    /**
     * Every query word must match; weighted contributions produce the final score.
     */
    public static int scoreItem(SearchItem item, String normalizedQuery, String[] queryParts) {
        int total = 0;
        for (String part : queryParts) {
            int score = scoreTerm(item, part);
            // A single unmatched word makes the whole item score 0, which search treats as no
            // match.
            if (score == 0) return 0;
            total += score;
        }
        // Whole-query bonuses are exclusive: exact title 120, title prefix 80, substring 40. For
        // "dark mode" against title "Dark mode" both words score 100 and the exact bonus gives
        // 320, plus 30 more for a root item.
        if (item.normalizedTitle.equals(normalizedQuery)) total += 120;
        else if (item.normalizedTitle.startsWith(normalizedQuery)) total += 80;
        else if (item.normalizedTitle.contains(normalizedQuery)) total += 40;
        if (item.isRoot() && item.normalizedTitle.equals(normalizedQuery)) total += 30;
        return total;
    }

    /**
     * Sorts by descending score and caps the result count.
     */
    public static List search(List availableItems, String rawQuery) {
        String normalizedQuery = normalizeText(rawQuery);
        if (normalizedQuery.isEmpty() || availableItems == null) return Collections.emptyList();
        // The normalized query has single spaces and none at either end, so splitting never yields
        // an empty word.
        String[] queryParts = normalizedQuery.split(" ");
        List<ScoredItem> scored = new ArrayList<>();
        for (Object obj : availableItems) {
            SearchItem item = (SearchItem) obj;
            int score = scoreItem(item, normalizedQuery, queryParts);
            if (score > 0) scored.add(new ScoredItem(item, score));
        }
        // Equal scores go to the shorter title first, then to case-insensitive alphabetical order.
        Collections.sort(scored, (a, b) -> {
            if (a.score != b.score) return Integer.compare(b.score, a.score);
            int titleLength = Integer.compare(a.item.title.length(), b.item.title.length());
            if (titleLength != 0) return titleLength;
            return a.item.title.compareToIgnoreCase(b.item.title);
        });

        List results = new ArrayList(Math.min(scored.size(), MAX_RESULTS));
        for (int i = 0; i < scored.size() && i < MAX_RESULTS; i++) {
            results.add(scored.get(i).item);
        }
        return results;
    }

    public static boolean matchesWordPrefix(String normalizedText, String term) {
        // Empty text or term never matches; otherwise the term must start the text or start a word
        // after a space, so "mo" matches "dark mode" but "ode" does not.
        if (normalizedText.isEmpty() || term.isEmpty()) return false;
        if (normalizedText.startsWith(term)) return true;
        return normalizedText.contains(" " + term);
    }

    /**
     * Title matches rank highest, followed by summary and hint matches.
     */
    public static int scoreTerm(SearchItem item, String term) {
        // Only the first matching tier counts: title word prefix 100, title or compact title
        // substring 60, summary word prefix 35, summary substring 20, hint word prefix 25, hint
        // substring 12. Because the summary is checked first, a term found mid-summary gets 20
        // even when it also starts a hint word.
        if (matchesWordPrefix(item.normalizedTitle, term)) return 100;
        if (item.normalizedTitle.contains(term) || item.compactTitle.contains(term)) return 60;
        if (matchesWordPrefix(item.normalizedSummary, term)) return 35;
        if (item.normalizedSummary.contains(term)) return 20;
        if (matchesWordPrefix(item.normalizedHint, term)) return 25;
        if (item.normalizedHint.contains(term)) return 12;
        return 0;
    }
}

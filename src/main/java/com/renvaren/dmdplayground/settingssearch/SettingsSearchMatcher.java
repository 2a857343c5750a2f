package com.renvaren.dmdplayground.settingssearch;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pure ranking logic for the settings search, without Android dependencies.
 *
 * <p>Matching is word-based: the query is folded (lowercased, diacritic-stripped,
 * punctuation-collapsed) and every whitespace-separated word must match the entry.
 * Title words score higher than breadcrumb words, which score higher than
 * description words.</p>
 */
public final class SettingsSearchMatcher {

    public static final int MAX_RESULTS = 60;

    private SettingsSearchMatcher() {
    }

    /** Lowercase, strip diacritics, replace punctuation with single spaces, trim. */
    public static String normalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        // NFD splits accented letters into a base letter plus a mark, and \p{M} removes the mark,
        // so "Écran" becomes "ecran". Locale.ROOT keeps case folding independent of the device
        // locale.
        String folded = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        // Keep only letters and digits; everything else collapses to single spaces.
        StringBuilder sb = new StringBuilder(folded.length());
        // Starting as true drops leading punctuation. Example: "--Wi-Fi!" becomes "wi fi".
        boolean lastSpace = true;
        for (int i = 0; i < folded.length(); i++) {
            char c = folded.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
                lastSpace = false;
            } else if (!lastSpace) {
                sb.append(' ');
                lastSpace = true;
            }
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /** Best matches first. Empty/garbage queries (no letter or digit) match nothing. */
    public static List<Entry> search(List<Entry> entries, String query) {
        String nq = normalize(query);
        if (nq.isEmpty() || entries == null) {
            return Collections.emptyList();
        }
        // nq has single spaces and no leading or trailing space, so every word here is non-empty.
        String[] words = nq.split(" ");
        List<Scored> scored = new ArrayList<>();
        for (Entry e : entries) {
            int s = score(e, nq, words);
            if (s > 0) {
                scored.add(new Scored(e, s));
            }
        }
        // Sorts by higher score, then shorter title, then case-insensitive title.
        Collections.sort(scored, (a, b) -> {
            if (a.score != b.score) {
                return Integer.compare(b.score, a.score);
            }
            // Equal relevance: shorter titles first, then alphabetical.
            int lenA = a.entry.title.length();
            int lenB = b.entry.title.length();
            if (lenA != lenB) {
                return Integer.compare(lenA, lenB);
            }
            return a.entry.title.compareToIgnoreCase(b.entry.title);
        });
        List<Entry> out = new ArrayList<>(Math.min(scored.size(), MAX_RESULTS));
        // The cap is applied after sorting, so the best 60 are kept.
        for (int i = 0; i < scored.size() && i < MAX_RESULTS; i++) {
            out.add(scored.get(i).entry);
        }
        return out;
    }

    static int score(Entry e, String nq, String[] words) {
        int total = 0;
        for (String w : words) {
            // Each word gets only the first tier it reaches, in the order below. A word found
            // inside the path scores 20 even if it also starts a description word worth 25.
            int part = wordScore(e, w);
            if (part == 0) {
                return 0; // AND semantics: every word must match somewhere
            }
            total += part;
        }
        // Bonus for the whole query matching the title: exact, prefix, or contained.
        if (e.nTitle.equals(nq)) {
            total += 120;
        } else if (e.nTitle.startsWith(nq)) {
            total += 80;
        } else if (e.nTitle.contains(nq)) {
            total += 40;
        }
        // Screens whose title is exactly the query outrank rows with the same title.
        if (e.highlight == null && e.nTitle.equals(nq)) {
            total += 30;
        }
        return total;
    }

    private static int wordScore(Entry e, String w) {
        if (startsWord(e.nTitle, w)) {
            return 100;
        }
        if (e.nTitle.contains(w) || e.nTitleCompact.contains(w)) {
            // Compact covers "wifi" → "Wi-Fi", "usbaudio" → "USB audio".
            return 60;
        }
        if (startsWord(e.nPath, w)) {
            return 35;
        }
        if (e.nPath.contains(w)) {
            return 20;
        }
        if (startsWord(e.nDescription, w)) {
            return 25;
        }
        if (e.nDescription.contains(w)) {
            return 12;
        }
        return 0;
    }

    static boolean startsWord(String hay, String needle) {
        if (hay.isEmpty() || needle.isEmpty()) {
            return false;
        }
        if (hay.startsWith(needle)) {
            return true;
        }
        // A word start is the beginning of hay or any position after a space. Normalized strings
        // contain only single spaces.
        return hay.contains(" " + needle);
    }

    public static final class Entry {
        public final String title;
        /** Breadcrumb leading to the entry, or "" for top-level screens. */
        public final String path;
        /** null when unavailable (e.g. unfilled templates). */
        public final String description;
        /** The route of the screen hosting the entry. */
        public final String route;
        /** null = the entry IS a screen (the whole result opens it); otherwise the
         *  label of the settings row to highlight once the screen is shown. */
        public final String highlight;

        final String nTitle;
        final String nPath;
        final String nDescription;
        final String nTitleCompact;

        public Entry(String title, String path, String description,
                     String route, String highlight) {
            this.title = title != null ? title : "";
            this.path = path != null ? path : "";
            this.description = description;
            this.route = route;
            this.highlight = highlight;
            this.nTitle = normalize(this.title);
            this.nPath = normalize(this.path);
            // A null description normalizes to "", so wordScore never sees null.
            this.nDescription = normalize(this.description);
            // Removing spaces lets a query written as one word match a title split into several.
            this.nTitleCompact = nTitle.replace(" ", "");
        }

        public boolean isScreen() {
            return highlight == null;
        }
    }

    private static final class Scored {
        final Entry entry;
        final int score;

        Scored(Entry entry, int score) {
            this.entry = entry;
            this.score = score;
        }
    }
}

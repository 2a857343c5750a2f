package com.renvaren.dmdplayground.map.views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Ranks text against a search query. Matching is done on
 * {@link AddressParser#normalizeForMatch normalized} text and on word starts.
 */
public abstract class SearchMatcher {

    /** A candidate plus its precomputed normalised forms. */
    public static final class SearchItem {

        /** First field, normalised. */
        public final String text;
        /** All non-empty fields joined and normalised. */
        public final String fullText;

        /**
         * text is trimmed, but the appended parts are not. Null or empty town, postcode and
         * country are skipped. If text is empty, fullText starts with a space, which indexOfWord
         * treats as a word boundary.
         */
        public SearchItem(String street, String town, String postcode, String country) {
            text = AddressParser.normalizeForMatch(street).trim();
            StringBuilder sb = new StringBuilder(text);
            for (String part : new String[]{town, postcode, country}) {
                if (part == null || part.isEmpty()) {
                    continue;
                }
                sb.append(' ').append(AddressParser.normalizeForMatch(part));
            }
            fullText = sb.toString();
        }
    }

    /** The typed query: normalised text plus its tokens. */
    public static final class SearchQuery {

        /** Normalised, trimmed query. */
        public final String text;
        public final List<String> words;

        public SearchQuery(String query) {
            text = AddressParser.normalizeForMatch(query).trim();
            words = AddressParser.tokenize(text);
        }

        public boolean isEmpty() {
            return text.isEmpty();
        }
    }

    /**
     * Level 0 is exact equality. Level 1 is starts-with, or in-order words led by the first. Level
     * 2 is in-order words elsewhere or a plain substring. Level 3 is no match.
     */
    private static final int MATCH_PREFIX = 0;
    private static final int MATCH_WORD = 1;
    private static final int MATCH_CONTAINS = 2;
    private static final int MATCH_NONE = 3;

    private static final int RANK_SUGGESTION = 96;
    private static final int RANK_RECENT = 62;
    private static final int RANK_CONTACTS = 52;

    /**
     * Items of the first list whose rank falls in buckets 0..2, in bucket order,
     * then the whole second list, then the remaining items of the first list.
     */
    public static List sortByPriority(List contacts, List recents, ToIntFunction rankFn) {
        // Each pass keeps list order, so items in the same bucket stay in input order. rankFn runs
        // four times per contact. Only ranks 4, 5 and 6 reach buckets 0..2.
        List merged = new ArrayList(contacts.size() + recents.size());
        for (int bucket = 0; bucket < 3; bucket++) {
            for (Object held : contacts) {
                if (priorityBucket(rankFn.applyAsInt(held)) == bucket) {
                    merged.add(held);
                }
            }
        }
        merged.addAll(recents);
        for (Object held : contacts) {
            if (priorityBucket(rankFn.applyAsInt(held)) == 3) {
                merged.add(held);
            }
        }
        return merged;
    }

    /** Maps the match level of {@code tier} against the query to a rank; 98 for no match. */
    public static int rankOf(String tier, SearchMatcher.SearchQuery sq) {
        // Unlike matchLevel, this normalises tier itself. A null tier gives rank 98.
        int level = tier == null ? SearchMatcher.MATCH_NONE
                : SearchMatcher.matchLevel(AddressParser.normalizeForMatch(tier).trim(), sq);
        switch (level) {
            case SearchMatcher.MATCH_PREFIX:
                return SearchMatcher.RANK_CONTACTS;
            case SearchMatcher.MATCH_WORD:
                return SearchMatcher.RANK_RECENT;
            case SearchMatcher.MATCH_CONTAINS:
                return SearchMatcher.RANK_SUGGESTION;
            default:
                return 98;
        }
    }

    public static int priorityBucket(int rank) {
        switch (rank) {
            case 4:
                return 0;
            case 5:
                return 1;
            case 6:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Score for an item: by the match level of its first field, otherwise by
     * whole-word matches of every query word in the first field, then in all
     * fields. -1 for no match or an empty query.
     */
    public static int scoreItem(SearchItem item, SearchQuery query) {
        if (query.isEmpty()) {
            return -1;
        }
        // When the first field fails every level, all query words must start words somewhere in
        // it, in any order (94). Failing that, they may be found anywhere across all fields (97).
        switch (matchLevel(item.text, query)) {
            case MATCH_PREFIX:
                return 8;
            case MATCH_WORD:
                return 45;
            case MATCH_CONTAINS:
                return 94;
            default:
                return containsAllWords(item.text, query.words) ? 94
                        : containsAllWords(item.fullText, query.words) ? 97 : -1;
        }
    }

    /**
     * Match level 0..3 of {@code text} against {@code query}; 3 when either is
     * null. Normalises {@code text} itself.
     */
    public static int matchQuery(String text, String query) {
        if (text == null || query == null) {
            return 3;
        }
        return matchLevel(
                AddressParser.normalizeForMatch(text).trim(),
                new SearchQuery(query));
    }

    public static int matchLevel(String text, SearchQuery query) {
        if (query.isEmpty()) {
            return MATCH_NONE;
        }
        // Equality is tested first because equal text also passes startsWith.
        if (text.equals(query.text)) {
            return MATCH_PREFIX;
        }
        if (text.startsWith(query.text)) {
            return MATCH_WORD;
        }
        // Multi-word query: every word must start a word of the text, in query order.
        List<String> words = query.words;
        // For example, text "old main street" with query "main st" gives level 2. With query "st
        // main", the word "main" never follows "st", so the result is level 3.
        if (words.size() >= 2) {
            Iterator<String> iterator = words.iterator();
            int from = 0;
            boolean allInOrder = true;
            while (iterator.hasNext()) {
                String word = iterator.next();
                int next = indexOfWord(text, word, from);
                if (next < 0) {
                    allInOrder = false;
                    break;
                }
                // The search resumes past each found word, so query words must appear in order and
                // may not overlap.
                from = next + word.length();
            }
            if (allInOrder) {
                return text.startsWith(words.get(0)) ? MATCH_WORD : MATCH_CONTAINS;
            }
        }
        // Single-word queries, and multi-word queries out of order, end in a plain substring test
        // that ignores word starts.
        return text.contains(query.text) ? MATCH_CONTAINS : MATCH_NONE;
    }

    public static boolean containsAllWords(String text, List words) {
        // An empty word list returns false, so an empty query never matches every text.
        if (text == null || text.isEmpty() || words.isEmpty()) {
            return false;
        }
        for (Object wordObj : words) {
            String word = (String) wordObj;
            if (indexOfWord(text, word, 0) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * indexOf restricted to word starts: the preceding character is absent or not
     * a letter/digit, so hyphens, spaces and punctuation all count as boundaries.
     */
    public static int indexOfWord(String text, String needle, int from) {
        // For example, "reroute" with needle "route" is found at 2 but preceded by 'e', so the
        // result is -1. "co-op" with "op" returns 3.
        int i = text.indexOf(needle, from);
        while (i >= 0) {
            if (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1))) {
                return i;
            }
            i = text.indexOf(needle, i + 1);
        }
        return -1;
    }

}

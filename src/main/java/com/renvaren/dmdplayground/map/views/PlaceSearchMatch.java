package com.renvaren.dmdplayground.map.views;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Orders places into tiers by how well they match the query. Ranks only, no scores:
 * within a tier, places keep the order their list arrived in.
 *
 * <p>Usage: <pre>{@code
 * Query query = new Query(text);
 *    myPlaceRank(place, query)                    -> rank, or NO_MATCH
 *    hubRank(name, query)                         -> rank
 *    listGroup(rank)                              -> dropdown group (0-3)
 *    hubFirst(myHits, hubHits, r -> rank)         -> ordered dropdown suggestions
 * }</pre>
 */
final class PlaceSearchMatch {
    // Ranks; the best match has the lowest value.
    static final int MY_EXACT = 8;
    static final int MY_PREFIX = 45;
    /**
     * Ranks below a title contains match even though it is declared first: 97 > 94.
     */
    static final int MY_OTHER_FIELD = 97;
    static final int MY_CONTAINS = 94;

    static final int HUB_EXACT = 52;
    static final int HUB_PREFIX = 62;
    static final int HUB_CONTAINS = 96;
    static final int HUB_OTHER = 98;

    /**
     * Lies outside the rank scale, so it would sort ahead of every real rank in ascending order.
     * Test for it before sorting.
     */
    static final int NO_MATCH = -1;

    private PlaceSearchMatch() {
    }

    /** My places in groups 0-2, then the hub list, then the rest of my places. */
    static <T> List<T> hubFirst(List<T> mine, List<T> hub, ToIntFunction<T> rank) {
        // rank is called once per item on each of four passes, so it must return the same value
        // every time. Each group keeps the order of mine, and hub goes in unchanged.
        ArrayList<T> out = new ArrayList<>(mine.size() + hub.size());
        for (int group = 0; group < 3; group++) {
            for (T s : mine) {
                if (listGroup(rank.applyAsInt(s)) == group) out.add(s);
            }
        }
        out.addAll(hub);
        for (T s : mine) {
            if (listGroup(rank.applyAsInt(s)) == 3) out.add(s);
        }
        return out;
    }

    static int myPlaceRank(Place p, Query q) {
        // An empty query never matches any of my places.
        if (q.isEmpty()) return NO_MATCH;
        switch (quality(p.title, q)) {
            case 0: return MY_EXACT;
            case 1: return MY_PREFIX;
            case 2: return MY_CONTAINS;
            // No ordered match in the title: every query word anywhere in the title still counts
            // as contains. Words found only once street, city and postcode are included rank
            // lower.
            default: return hasEveryWord(p.title, q.tokens) ? MY_CONTAINS
                    : hasEveryWord(p.all, q.tokens) ? MY_OTHER_FIELD : NO_MATCH;
        }
    }

    static int myPlaceRank(String title, String street, String city, String postcode,
                           String query) {
        return myPlaceRank(new Place(title, street, city, postcode), new Query(query));
    }

    static int hubRank(String name, Query q) {
        // A null name ranks HUB_OTHER, so a hub entry always gets a rank and never NO_MATCH.
        switch (name == null ? 3 : quality(SearchQueryParser.fold(name).trim(), q)) {
            case 0: return HUB_EXACT;
            case 1: return HUB_PREFIX;
            case 2: return HUB_CONTAINS;
            default: return HUB_OTHER;
        }
    }

    static int hubRank(String name, String query) {
        return hubRank(name, new Query(query));
    }

    /** 0 exact, 1 prefix, 2 contains, 3 no match. */
    static int nameMatchQuality(String name, String query) {
        // A null name or null query gives 3.
        return name == null || query == null ? 3
                : quality(SearchQueryParser.fold(name).trim(), new Query(query));
    }

    /** Exact beats prefix beats contains. 3 means not matched at all. */
    private static int quality(String title, Query q) {
        // title must already be folded and trimmed; only the query is folded here.
        if (q.isEmpty()) return 3;
        if (title.equals(q.folded)) return 0;
        if (title.startsWith(q.folded)) return 1;
        // Two or more words found as whole words in order: prefix when the title
        // starts with the first word, otherwise contains.
        List<String> terms = q.tokens;
        // Example: query "rua silva" against title "rua jose silva" finds both words in order, and
        // the title starts with "rua", so 1. Title "nova rua silva" gives 2.
        if (terms.size() >= 2) {
            int from = 0;
            boolean ordered = true;
            for (String t : terms) {
                int at = indexOfWord(title, t, from);
                if (at < 0) { ordered = false; break; }
                // The next word is searched from the end of this one, so a repeated word needs a
                // second occurrence.
                from = at + t.length();
            }
            if (ordered) return title.startsWith(terms.get(0)) ? 1 : 2;
        }
        if (title.contains(q.folded)) return 2;
        return 3;
    }

    /** Every token present, as whole words. */
    private static boolean hasEveryWord(String text, List<String> tokens) {
        // Null or empty text, or no tokens, never matches.
        if (text == null || text.isEmpty() || tokens.isEmpty()) return false;
        for (String t : tokens) {
            if (indexOfWord(text, t, 0) < 0) return false;
        }
        return true;
    }

    /**
     * First occurrence of {@code word} at or after {@code from} that starts a word,
     * or -1.
     */
    static int indexOfWord(String text, String word, int from) {
        int i = text.indexOf(word, from);
        while (i >= 0) {
            // Only the left edge is checked: "jose" is found in "josefa" but not in "ajose".
            if (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1))) return i;
            // Retry from i + 1 so an occurrence overlapping the rejected one is still found.
            i = text.indexOf(word, i + 1);
        }
        return -1;
    }

    /** The query, folded and split into tokens once. */
    static final class Query {
        final String folded;
        final List<String> tokens;

        Query(String raw) {
            // Tokens come from the folded text, so they are folded and never empty.
            folded = SearchQueryParser.fold(raw).trim();
            tokens = SearchQueryParser.tokens(folded);
        }

        boolean isEmpty() {
            return folded.isEmpty();
        }
    }

    /** A place, its title and all its parts folded once. */
    static final class Place {
        final String title;
        final String all;

        Place(String title, String street, String city, String postcode) {
            this.title = SearchQueryParser.fold(title).trim();
            // all starts with the title, so a word found in the title is also found in all.
            StringBuilder b = new StringBuilder(this.title);
            for (String part : new String[]{street, city, postcode}) {
                if (part != null && !part.isEmpty()) {
                    b.append(' ').append(SearchQueryParser.fold(part));
                }
            }
            all = b.toString();
        }
    }

    /** Dropdown group: 0-2 go before the hub list, 3 after it. */
    static int listGroup(int hubRank) {
        switch (hubRank) {
            case MY_EXACT: return 0;
            case MY_PREFIX: return 1;
            case MY_CONTAINS: return 2;
            default: return 3;
        }
    }
}

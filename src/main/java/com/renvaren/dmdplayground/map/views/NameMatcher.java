package com.renvaren.dmdplayground.map.views;

/** How far a stored name is from the typed query: edits between their folded forms. */
public final class NameMatcher {

    private NameMatcher() {}

    /** The edit distance of the folded (lower-case, accent-free) texts; a missing name is far (99). */
    public static int distance(String name, String query) {
        if (name == null || query == null) return 99;
        String a = AddressParser.normalizeForMatch(name.trim());
        String b = AddressParser.normalizeForMatch(query.trim());
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }
}

package com.renvaren.dmdplayground.map;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ListPartitioner {
/**
 * Prioritizes the entries matching the predicate: all matches come first (in
 * their original relative order), everything else follows as rest. Null entries
 * are skipped; a null list gives an empty list.
 */
public static List prioritizeMatches(List entries, Predicate isMatch) {
    List top = new ArrayList();
    List rest = new ArrayList();
    // A null list gives an empty list, and the predicate is never called.
    if (entries == null) return top;
    for (Object e : entries) {
        if (e == null) continue;
        if (isMatch.test(e)) top.add(e);
        else rest.add(e);
    }
    // Order is stable, e.g. matches a1 and a2 with non-match b give [a1, a2, b]; the input list is
    // not changed.
    top.addAll(rest);
    return top;
}
}

package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Sectioned helpers for grouped lists. Pure data shaping — no Android types
 * besides the generic collections, plus move helpers for reordering.
 */
public abstract class GroupedLists {

    /** One display section: a header (or none) plus its flat rows. */
    public static final class Group {
        /** Null for ungrouped items. */
        public final String key;
        /**
         * For a keyed group this is the bucket list built in groupByKey itself, not a copy.
         */
        public final List items;

        public Group(String key, List items) {
            this.key = key;
            this.items = items;
        }

        public boolean hasKey() {
            return key != null;
        }
    }

    /**
     * Buckets {@code source} by {@code keyFn}. Section keys are returned in
     * the order their first member appears, and a section only materialises
     * once it has two or more members — single occurrences stay as
     * ungrouped rows at their original position. Members keep source order
     * within a section.
     *
     * @param source   items in display order; not modified.
     * @param keyFn    section key per item; null means no section.
     * @return groups covering every item exactly once, in display order.
     */
    public static List groupByKey(List source, Function keyFn) {
        List result = new ArrayList<>();
        if (source == null || source.isEmpty()) return result;

        // The first pass calls keyFn once per item and records the key, filling each bucket in
        // source order.
        Map buckets = new HashMap<>();
        List keys = new ArrayList<>(source.size());
        for (Object item : source) {
            // keyFn must return a String or null; anything else fails this cast.
            String key = (String) keyFn.apply(item);
            keys.add(key);
            if (key == null) continue;
            List bucket = (List) buckets.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                buckets.put(key, bucket);
            }
            bucket.add(item);
        }

        // Tracks which keyed groups were already added, so each appears once, at its first
        // member's position. Example: keys A, null, B, A give [A: items 0 and 3], [item 1], [item
        // 2].
        Map emitted = new HashMap<>();
        for (int i = 0; i < source.size(); i++) {
            Object item = source.get(i);
            String key = (String) keys.get(i);
            List bucket = (key != null) ? (List) buckets.get(key) : null;
            if (bucket == null || bucket.size() < 2) {
                List single = new ArrayList<>(1);
                single.add(item);
                result.add(new Group(null, single));
            } else if (emitted.put(key, Boolean.TRUE) == null) {
                result.add(new Group(key, bucket));
            }
        }
        return result;
    }

    /** Concatenated members in display order. */
    public static List flattenGroups(List groups) {
        List out = new ArrayList<>();
        // Groups from groupByKey cover each item once, so the size matches the source, though
        // keyed members move up to their first occurrence.
        for (Group g : (List<Group>) groups) out.addAll(g.items);
        return out;
    }

    /** Moves the element at {@code from} into slot {@code to} of {@code list}. */
    public static void moveItem(List list, int from, int to) {
        // Equal or out-of-range indices are ignored rather than throwing. The target is the final
        // index: [a, b, c] moved 0 to 2 gives [b, c, a].
        if (from == to || from < 0 || to < 0 || from >= list.size() || to >= list.size()) return;
        Object moved = list.remove(from);
        list.add(to, moved);
    }

    /** Same as {@link #moveItem} — alias for call sites moving raw lists. */
    public static void moveListItem(List list, int from, int to) {
        moveItem(list, from, to);
    }

    /** Same as {@link #moveItem} across a group's members. */
    public static void moveGroupItem(Group group, int from, int to) {
        moveItem(group.items, from, to);
    }
}

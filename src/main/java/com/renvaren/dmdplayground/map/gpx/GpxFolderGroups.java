package com.renvaren.dmdplayground.map.gpx;

/**
 * Folder grouping for a flattened waypoint menu. Pure, no Android.
 *
 * <p>The menu is modelled as a list of blocks, so folder awareness becomes ordinary list surgery. A
 * whole block moves with {@link #moveBlock}, and a single item moves inside its block with
 * {@link #moveWithin}.</p>
 *
 * <p>Items are grouped by the folder key that the caller's function returns for each item. All items
 * that share a key occurring at least twice form ONE group block. That block is placed where the key
 * first occurs. Every other item becomes a single-item plain block.</p>
 */
public final class GpxFolderGroups {

    /** One block of waypoints: {@code folderKey != null} = the items of one folder group,
     *  {@code null} = a plain point. */
    public static final class Block<T> {
        public final java.util.List<T> items;
        /** Folder key, or null for a plain point. */
        public final String folderKey;

        Block(String folderKey, java.util.List<T> items) {
            this.folderKey = folderKey;
            this.items = items;
        }

        public boolean isGroup() {
            return folderKey != null;
        }
    }

    private GpxFolderGroups() {
    }

    /** Split {@code items} (menu order) into blocks. {@code folderOf} yields the folder key for an
     *  item, or null for plain points. A folder key occurring exactly once never forms a group, so
     *  there is at most one group block per key. */
    public static <T> java.util.List<Block<T>> build(java.util.List<T> items, java.util.function.Function<T, String> folderOf) {
        java.util.List<Block<T>> out = new java.util.ArrayList<>();
        if (items == null || items.isEmpty()) return out;
        java.util.Map<String, java.util.List<T>> byKey = new java.util.HashMap<>();
        java.util.List<String> keys = new java.util.ArrayList<>(items.size());
        for (T it : items) {
            String key = folderOf.apply(it);
            keys.add(key);
            // Group lists collect their items in menu order.
            if (key != null) byKey.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(it);
        }
        java.util.Map<String, Boolean> done = new java.util.HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            T it = items.get(i);
            String key = keys.get(i);
            java.util.List<T> group = key == null ? null : byKey.get(key);
            // A key that occurs only once, and a null key, both yield a single-item plain block.
            if (group != null && group.size() >= 2) {
                // put returns null only on the first occurrence of the key. The group block is
                // placed there, and later members add nothing. The block shares the list stored in
                // byKey.
                if (done.put(key, Boolean.TRUE) == null) out.add(new Block<>(key, group));
            } else {
                java.util.List<T> one = new java.util.ArrayList<>(1);
                one.add(it);
                out.add(new Block<>(null, one));
            }
        }
        return out;
    }

    /** The flat item order that a block list produces. */
    public static <T> java.util.List<T> flatten(java.util.List<Block<T>> blocks) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (Block<T> b : blocks) out.addAll(b.items);
        return out;
    }

    /** Move a whole block. */
    public static <T> void moveBlock(java.util.List<Block<T>> blocks, int from, int to) {
        move(blocks, from, to);
    }

    /** Move an item inside a block; the block's membership does not change. */
    public static <T> void moveWithin(Block<T> block, int from, int to) {
        move(block.items, from, to);
    }

    private static <E> void move(java.util.List<E> list, int from, int to) {
        // Out-of-range indices and from == to are ignored without error.
        if (from == to || from < 0 || to < 0 || from >= list.size() || to >= list.size()) return;
        // to is a position in the resulting list. For [a,b,c], moving 0 to 2 gives [b,c,a].
        list.add(to, list.remove(from));
    }

    /** Debug-log shape: every block bracketed, groups prefixed with their key, e.g. {@code [key:a,b] [c]}. */
    static <T> String describe(java.util.List<Block<T>> blocks) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (Block<T> b : blocks) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (T it : b.items) names.add(String.valueOf(it));
            parts.add("[" + (b.isGroup() ? b.folderKey + ":" : "") + String.join(",", names) + "]");
        }
        return String.join(" ", parts);
    }
}

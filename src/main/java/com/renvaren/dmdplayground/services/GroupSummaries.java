/*
 * Finds summary entries that would be left without members once a set of keys is dropped. A first
 * pass over the non-summary members records, per group, whether any member was dropped or kept. A
 * second pass returns the keys of undropped summaries whose group lost a member and kept none, in
 * input order.
 */
package com.renvaren.dmdplayground.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GroupSummaries {

    private GroupSummaries() {
    }

    /**
     * Keys of summaries that are not dropped themselves but whose group lost at least one
     * member and has no surviving member left.
     */
    static List<String> orphanedBy(List<Member> members, Set<String> dropped) {
        Set<String> orphaned = new HashSet<>();
        Set<String> kept = new HashSet<>();
        for (Member m : members) {
            // Members with no key or no group key take no part in either pass.
            if (m.summary || m.key == null || m.groupKey == null) continue;
            if (dropped.contains(m.key)) orphaned.add(m.groupKey);
            else kept.add(m.groupKey);
        }
        List<String> out = new ArrayList<>();
        for (Member m : members) {
            if (!m.summary || m.key == null || m.groupKey == null) continue;
            if (dropped.contains(m.key)) continue;
            // For example, if group g has members a and b, both dropped, its summary s is
            // returned; if b survives, s is not.
            if (orphaned.contains(m.groupKey) && !kept.contains(m.groupKey)) {
                out.add(m.key);
            }
        }
        return out;
    }

    static final class Member {
        final String key;
        final String groupKey;
        final boolean summary;

        Member(String key, String groupKey, boolean summary) {
            this.key = key;
            this.groupKey = groupKey;
            this.summary = summary;
        }
    }
}

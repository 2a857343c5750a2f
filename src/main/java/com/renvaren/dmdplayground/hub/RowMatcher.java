/*
 * Reconciles hub share items against local rows and returns a MatchPlan that sorts each item or
 * row into lists. fromRecord turns a GpxFile into a RowEntry, and the caller fills a MatchRequest.
 * buildPlan lowercases every key set, then indexes the visible rows by their lowercased hub id. It
 * walks the items once, and when allowGroups is set it then sweeps the row ids that no item
 * claimed. Every row decision goes through isMatchingRow. Nothing is kept between calls, because
 * each buildPlan call builds its own collections.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure decision logic for the hub row reconciliation.
 */
public abstract class RowMatcher {

    /**
     * Immutable snapshot of one local row; its boolean flags are the gates that isMatchingRow
     * checks.
     */
    public static final class RowEntry {
        public final String row, id, groupName, title;
        public final boolean enabled, sub, pinned, selected, hidden, groupActive;
        public final long timestamp;

        public RowEntry(String row, String id, String groupName, String title, boolean enabled, boolean sub, boolean pinned, boolean selected, boolean hidden, boolean groupActive, long timestamp) {
            this.row = row;
            this.id = id;
            this.groupName = groupName;
            this.title = title;
            this.enabled = enabled;
            this.sub = sub;
            this.pinned = pinned;
            this.selected = selected;
            this.hidden = hidden;
            this.groupActive = groupActive;
            this.timestamp = timestamp;
        }

        /**
         * The record id goes into row, while the hub id goes into id, which is the key used for
         * matching; groupActive is true when the record is dirty, hides labels, or has an id
         * starting with "group_active:".
         */
        public static RowEntry fromRecord(GpxFile r) {
            String recordId = r.getId();
            boolean active = r.isDirty() || r.isHideLabels()
                    || (recordId != null && recordId.startsWith("group_active:"));
            return new RowEntry(recordId, r.getHubGpxId(), r.getSyncedAccountId(),
                    r.getName2(), r.isHubCommunity(), r.isHubCollectionCopy(),
                    r.isHubGroupCopy(), r.isRecording(), r.isNavigation(),
                    active, r.getServerModifiedAt());
        }

        @Override
        public String toString() {
            return "'" + title + "' id=" + id + " row=" + row;
        }
    }

    /**
     * forced is false when the item's timestamp is strictly newer than the row's, and true when
     * the match came only through allowPartial.
     */
    public static final class MatchedRow {
        public final GpxShare item;
        public final RowEntry rowEntry;
        public final boolean forced;

        public MatchedRow(GpxShare item,RowEntry rowEntry, boolean forced) {
            this.item = item;
            this.rowEntry = rowEntry;
            this.forced = forced;
        }
    }

    /**
     * matchedNames is assigned only when allowGroups is set and stays null otherwise.
     */
    public static final class MatchPlan {
        public final List<GpxShare> unmatched = new ArrayList<>();
        public final List<GpxShare> unmatchedFlagged = new ArrayList<>();
        public final List<MatchedRow> matches = new ArrayList<>();
        public final List<RowEntry> skipped = new ArrayList<>();
        public final List<RowEntry> extras = new ArrayList<>();
        public final List<RowEntry> groupRows = new ArrayList<>();
        public Set<String> matchedNames;

        /**
         * Counts only unmatched items and matches; flagged, skipped, extra and group rows are left
         * out.
         */
        public int count() {
            return unmatched.size() + matches.size();
        }

        public boolean isEmpty() {
            return unmatched.isEmpty() && unmatchedFlagged.isEmpty()
                    && matches.isEmpty() && skipped.isEmpty()
                    && extras.isEmpty() && groupRows.isEmpty();
        }
    }

    /**
     * Any collection may be null, since buildPlan treats a null collection as empty; key sets and
     * flag keys are compared without regard to case.
     */
    public static final class MatchRequest {
        public String query;
        public List<GpxShare> items;
        public List<RowEntry> rows;
        public boolean allowGroups;
        public Map<String, Boolean> flags;
        public Set<String> ignoredKeys;
        public Set<String> skipKeys;
        public boolean allowPartial;
        public Set<String> groupKeys;
        public Set<String> singleKeys;
        public Set<String> keepKeys;
        public Set<String> blockedKeys;
    }

    /**
     * ignoredKeys and skipKeys must be non-null and already lowercased, as buildPlan supplies
     * them. The query must equal groupName exactly, with case counting, and an empty query rejects
     * every row.
     */
    public static boolean isMatchingRow(RowEntry row, String q, Set<String> ignoredKeys, Set<String> skipKeys) {
        if (row == null) return false;
        if (!HubIds.isContentId(row.id)) return false;
        if (!row.enabled || row.pinned || row.selected
                || row.hidden || row.groupActive) return false;
        if (q == null || q.isEmpty()) return false;
        if (!q.equals(row.groupName)) return false;
        final String idKey = toLowerKey(row.id);
        if (ignoredKeys.contains(idKey)) return false;
        if (skipKeys.contains(idKey)) return false;
        return true;
    }

    /**
     * Locale.ROOT keeps the lowercasing the same on every device locale; a null id throws
     * NullPointerException.
     */
    public static String toLowerKey(String id) {
        return id.toLowerCase(Locale.ROOT);
    }

    /**
     * Null and empty ids are dropped, and ids that differ only in case collapse, so {"AB","ab"}
     * becomes {"ab"}; null or empty input yields an immutable empty set.
     */
    public static Set<String> toKeySet(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        for (String id : ids) if (id != null && !id.isEmpty()) out.add(toLowerKey(id));
        return out;
    }

    public static MatchPlan buildPlan(MatchRequest req) {
        MatchPlan plan = new MatchPlan();
        if (req == null) return plan;
        final String q = req.query;
        final Set<String> ignored = toKeySet(req.ignoredKeys);
        final Set<String> serverSkip = toKeySet(req.skipKeys);
        final Set<String> overlap = toKeySet(req.groupKeys);
        final Set<String> dismissed = toKeySet(req.singleKeys);
        final Set<String> pinged = toKeySet(req.keepKeys);
        final Set<String> suppressed = toKeySet(req.blockedKeys);

        // Null keys or values are dropped; if two keys lowercase to the same string, the entry
        // iterated later overwrites the earlier one.
        final Map<String, Boolean> toggle = new HashMap<>();
        if (req.flags != null) {
            for (Map.Entry<String, Boolean> f : req.flags.entrySet()) {
                if (f.getKey() != null && f.getValue() != null) {
                    toggle.put(toLowerKey(f.getKey()), f.getValue());
                }
            }
        }

        // Insertion order is kept so the sweep below visits ids in first-seen row order; hidden
        // rows are excluded here and never reach matching.
        final Map<String, List<RowEntry>> byId = new LinkedHashMap<>();
        if (req.rows != null) {
            for (RowEntry r : req.rows) {
                if (r == null || r.id == null || r.id.isEmpty()) continue;
                if (r.hidden) continue;
                byId.computeIfAbsent(toLowerKey(r.id), k -> new ArrayList<>()).add(r);
            }
        }

        // claimed makes the first item for each lowercase key win, and it is filled before the
        // ignored check, so ignored keys are also kept out of the later sweep; holding keeps the
        // original-case ids in order.
        final Set<String> claimed = new HashSet<>();
        final Set<String> holding = new LinkedHashSet<>();
        if (req.items != null) {
            for (GpxShare item : req.items) {
                if (item == null || item.getHubId() == null
                        || item.getHubId().isEmpty()) continue;
                final String idKey = toLowerKey(item.getHubId());
                if (!claimed.add(idKey)) continue;
                if (ignored.contains(idKey)) continue;

                holding.add(item.getHubId());
                boolean show;
                // An explicit flag for the key overrides the item's own show-on-map value.
                if(toggle.containsKey(idKey)){
                    show=toggle.get(idKey);
                }else{
                    show = item.isShowOnMap();
                }
                final List<RowEntry> rows = byId.get(idKey);
                // An item with no rows is listed only if shown and not blocked, going to
                // unmatchedFlagged when its key is in singleKeys and to unmatched otherwise.
                if (rows == null || rows.isEmpty()) {
                    if (show && !suppressed.contains(idKey)) {
                        (dismissed.contains(idKey) ? plan.unmatchedFlagged
                                : plan.unmatched).add(item);
                    }
                    continue;
                }
                final List<RowEntry> group = new ArrayList<>();
                // Sub rows join the group once they match; non-sub rows join only when groups are
                // allowed and the item is shown, and they are also recorded in extras.
                for (RowEntry r : rows) {
                    if (!isMatchingRow(r, q, ignored, serverSkip)) continue;
                    if (!r.sub) {
                        if (!req.allowGroups) continue;
                        if (!show) continue;
                        plan.extras.add(r);
                    }
                    group.add(r);
                }
                if (group.isEmpty()) continue;

                // The anchor is the first matching row. With sv=2000 and rt=1500 the match is
                // unforced; with 1500 on both sides it is a tie, forced only under allowPartial
                // with the key in keepKeys; with sv=0 allowPartial alone forces the match.
                if(show){
                    final RowEntry anchor = group.get(0);
                    final long sv = item.getUpdatedAtMillis();
                    final long rt = anchor.timestamp;
                    final boolean newer = sv > 0 && sv > rt;
                    final boolean tie = sv > 0 && rt > 0 && sv == rt;
                    if (newer) {
                        plan.matches.add(new MatchedRow(item, anchor, false));
                    } else if (req.allowPartial && !(tie && !pinged.contains(idKey))) {
                        // equal timestamps are only re-matched when the key is kept
                        plan.matches.add(new MatchedRow(item, anchor, true));
                    }
                }else{
                    // The item is not shown, so the group here holds only sub rows, because
                    // non-sub rows were skipped above.
                    if (req.allowGroups && !suppressed.contains(idKey)) {
                        plan.groupRows.addAll(group);
                    }
                }
            }
        }

        // Ids that no item claimed but that appear in groupKeys and are not blocked have their
        // matching sub rows moved to skipped, and those row ids are added to holding.
        if (req.allowGroups) {
            for (Map.Entry<String, List<RowEntry>> e : byId.entrySet()) {
                final String idKey = e.getKey();
                if (claimed.contains(idKey)) continue;
                if (!overlap.contains(idKey)) continue;
                if (suppressed.contains(idKey)) continue;
                for (RowEntry r : e.getValue()) {
                    if (!r.sub) continue;
                    if (!isMatchingRow(r, q, ignored, serverSkip)) continue;
                    plan.skipped.add(r);
                    holding.add(r.id);
                }
            }
            // The same set object is assigned, so matchedNames holds every non-ignored item hub
            // id, matched or not, plus the swept row ids.
            plan.matchedNames = holding;
        }
        return plan;
    }
}

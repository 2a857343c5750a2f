package com.renvaren.dmdplayground.hub;

import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for re-checking which locally held copies of hub content the signed-in account can
 * still access: selecting the checkable copies, batching their ids, parsing the server answer
 * and picking the denied ones.
 */
public final class HubCopyAccess {

    /** Maximum number of ids per request. */
    static final int MAX_IDS_PER_ASK = 100;

    /** Minimum interval between re-checks (10 min). */
    static final long MIN_INTERVAL_MS = 10L * 60L * 1000L;

    private HubCopyAccess() {
        // static helpers only
    }

    /** True when {@code status} is a final answer (403 or 404) for a show-on-map request. */
    static boolean isFinalShowOnMapAnswer(int status) {
        return status == 403 || status == 404;
    }

    /**
     * Whether {@code file} is a synced COPY of server content that must therefore be re-checked
     * against the live entitlement endpoint.
     */
    public static boolean isCheckable(@Nullable GpxFile file, @Nullable String accountId,
                                      @Nullable Set<String> localOwnIds) {
        // Every later id comparison is case-insensitive. localOwnIds must already hold lowercased
        // ids, as ownIds produces.
        if (file == null || accountId == null || accountId.isEmpty()) return false;
        String id = file.getHubGpxId();
        if (!HubIds.isContentId(id)) return false;
        if (!file.isHubCommunity()) return false;

        // group copies, active group routes, recordings, navigation and previews are never checked.
        if (file.isHubGroupCopy() || file.isGroupActive() || file.isRecording()
                || file.isNavigation() || file.isPreview()) {
            return false;
        }

        // Local ids with this prefix are excluded even when isGroupActive() is false.
        if (file.getId() != null && file.getId().startsWith("group_active:")) {
            return false;
        }

        // only records synced for this account are checked.
        if (!accountId.equals(file.getSyncedAccountId())) {
            return false;
        }

        // the account's own routes are not checked.
        if (localOwnIds != null && localOwnIds.contains(id.toLowerCase(Locale.ROOT))) {
            return false;
        }
        return true;
    }

    /**
     * Collect the de-duplicated (case-insensitive) {@code gpx_id}s that are checkable. The first
     * observed spelling is kept.
     */
    static List<String> checkableIds(@Nullable Collection<GpxFile> files,
                                     @Nullable String accountId,
                                     @Nullable Set<String> localOwnIds) {
        // Keys are lowercased, so output order is sorted by lowercased id, not input order.
        // putIfAbsent keeps the first spelling seen. For example, "AbC" followed by "abc" yields
        // the single entry "AbC".
        TreeMap<String, String> byLower = new TreeMap<>();
        if (files != null) {
            for (GpxFile f : files) {
                if (!isCheckable(f, accountId, localOwnIds)) continue;
                String id = f.getHubGpxId();
                byLower.putIfAbsent(id.toLowerCase(Locale.ROOT), id);
            }
        }
        return new ArrayList<>(byLower.values());
    }

    /**
     * Lowercased identifiers of the account's own routes. A community row counts only when
     * owned by {@code currentAccountId}.
     */
    static Set<String> ownIds(@Nullable Collection<HubGpxFile> readableFiles,
                              @Nullable String currentAccountId) {
        Set<String> own = new HashSet<>();
        if (readableFiles == null) return own;
        for (HubGpxFile r : readableFiles) {
            if (r == null || r.getId() == null) continue;
            // Non-community rows always count as the account's own. Community rows count only when
            // the owner matches, so a null currentAccountId leaves out every community row.
            if (r.isCommunity() && (currentAccountId == null
                    || !currentAccountId.equals(r.getOwnerId()))) {
                continue;
            }
            own.add(r.getId().toLowerCase(Locale.ROOT));
        }
        return own;
    }

    /** Split {@code source} into consecutive chunks of at most {@code size} entries. */
    static List<List<String>> chunks(@Nullable List<String> source, int size) {
        List<List<String>> out = new ArrayList<>();
        if (source == null || size <= 0) return out;
        for (int i = 0; i < source.size(); i += size) {
            // Each chunk is copied out of the subList view and does not track later changes to
            // source. For example, 250 ids with size 100 give chunks of 100, 100 and 50.
            out.add(new ArrayList<>(source.subList(i, Math.min(source.size(), i + size))));
        }
        return out;
    }

    /** Parsed body. Sets hold the lowercased {@code gpx_id}s the server returned. */
    public static final class Answer {
        public final Set<String> allowed;
        public final Set<String> denied;
        public final Set<String> unknown;

        Answer(Set<String> allowed, Set<String> denied, Set<String> unknown) {
            // These are unmodifiable views over the given sets. parse always passes freshly built
            // sets.
            this.allowed = Collections.unmodifiableSet(allowed);
            this.denied = Collections.unmodifiableSet(denied);
            this.unknown = Collections.unmodifiableSet(unknown);
        }
    }

    /**
     * Parse an access response. Returns null for empty or unparseable bodies, when
     * {@code success} is not true, or when {@code allowed} or {@code denied} is missing.
     */
    @Nullable
    static Answer parse(@Nullable String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(body);
            if (!o.optBoolean("success", false)) return null;
            JSONArray allowed = o.optJSONArray("allowed");
            JSONArray denied = o.optJSONArray("denied");
            if (allowed == null || denied == null) return null;
            Set<String> a = ids(allowed);
            Set<String> d = ids(denied);
            // "unknown" is optional, and when it is missing it becomes an empty set. Only a
            // missing allowed or denied makes the whole answer null.
            Set<String> u = ids(o.optJSONArray("unknown"));
            return new Answer(a, d, u);
        } catch (Exception e) {
            return null;
        }
    }

    private static Set<String> ids(@Nullable JSONArray arr) {
        Set<String> out = new HashSet<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // Empty entries are dropped. Every kept id is lowercased to match the keys used by
            // deniedOf.
            String id = arr.optString(i, "");
            if (!id.isEmpty()) out.add(id.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Ids the server explicitly DENIED, excluding any it also allowed (allowed wins). */
    static List<String> deniedOf(@Nullable Collection<String> batch, @Nullable Answer answer) {
        List<String> out = new ArrayList<>();
        if (batch == null || answer == null) return out;
        for (String id : batch) {
            if (id == null) continue;
            String key = id.toLowerCase(Locale.ROOT);
            // The test uses the lowercased key, but the id is returned with the batch's original
            // spelling.
            if (answer.denied.contains(key) && !answer.allowed.contains(key)) out.add(id);
        }
        return out;
    }

    /** True when a recheck is due given the last run timestamp and the throttle window. */
    static boolean due(long lastRunAtMs, long nowMs) {
        // MIN_INTERVAL_MS is 600,000 ms. A last run at or below 0 (never run), or a clock that
        // moved backwards, counts as due. For example, last = 1,000,000 and now = 1,500,000 is not
        // due, while now = 1,600,000 is.
        return lastRunAtMs <= 0 || nowMs < lastRunAtMs || nowMs - lastRunAtMs >= MIN_INTERVAL_MS;
    }

}

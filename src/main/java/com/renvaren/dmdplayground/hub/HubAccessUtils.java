/*
 * Static helpers for choosing local hub file ids and reading an access response about them.
 * collectNames gathers the eligible ids for one account, partition splits a list into fixed-size
 * batches, parseAccessPolicy turns a response body into allowed, denied and unknown sets, and
 * filterByAccess keeps the names the policy denies without also allowing. All name matching is
 * case-insensitive through lower-casing with Locale.ROOT. isStale and isForbiddenStatus give the
 * timing and HTTP status rules used around these checks.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HubAccessUtils {

    /**
     * Wraps the given sets without copying them, so later changes to those sets show through;
     * filterByAccess never reads unknown.
     */
    public static final class AccessPolicy {
        public final Set<String> allowed;
        public final Set<String> denied;
        public final Set<String> unknown;

        public AccessPolicy(Set<String> a, Set<String> d, Set<String> u) {
            allowed = Collections.unmodifiableSet(a);
            denied = Collections.unmodifiableSet(d);
            unknown = Collections.unmodifiableSet(u);
        }
    }

    /**
     * Both 403 and 404 count as forbidden.
     */
    public static boolean isForbiddenStatus(int httpStatus) {
        return httpStatus == 403 || httpStatus == 404;
    }

    // Stale after 10 minutes, or when the fetch time is unset or in the future.
    public static boolean isStale(long fetchedAtMillis, long nowMillis) {
        if (fetchedAtMillis <= 0 || nowMillis < fetchedAtMillis) return true;
        return (nowMillis - fetchedAtMillis) >= 600000L;
    }

    /**
     * A null array gives an empty set, and empty entries are dropped before lower-casing.
     */
    public static Set<String> toLowerSet(JSONArray arr) {
        Set<String> out = new HashSet<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i, "");
            if (!v.isEmpty()) out.add(v.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * A community share counts only when myId owns it, so a null myId drops every community share
     * while non-community shares are kept; the tokens are lower-cased.
     */
    public static Set<String> collectTokens(Collection<GpxShare> shares, String myId) {
        Set<String> out = new HashSet<>();
        if (shares == null) return out;
        for (GpxShare s : shares) {
            if (s == null || s.getHubId() == null) continue;
            if (s.isCommunity() && (myId == null || !myId.equals(s.getOwnerId()))) continue;
            out.add(s.getHubId().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    public static List<String> collectNames(Collection<GpxFile> files,
                                            String myId, Set<String> excludePairs) {
        // Keying the TreeMap on the lower-cased id merges case variants, keeps the first spelling
        // seen and returns the names sorted by that key.
        Map<String, String> picked = new TreeMap<>();
        if (files != null) {
            for (GpxFile g : files) {
                if (!isEligible(g, myId, excludePairs)) continue;
                String name = g.getHubGpxId();
                picked.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
            }
        }
        return new ArrayList<>(picked.values());
    }

    public static List<String> filterByAccess(Collection<String> candidates, AccessPolicy p) {
        List<String> out = new ArrayList<>();
        if (candidates == null || p == null) return out;
        for (String name : candidates) {
            if (name == null) continue;
            String key = name.toLowerCase(Locale.ROOT);
            // A name is kept only when it is denied and not also allowed; names in neither set, or
            // only in allowed or unknown, are dropped.
            if (p.denied.contains(key) && !p.allowed.contains(key)) out.add(name);
        }
        return out;
    }

    /**
     * Each slice is copied, so five names with size 2 give batches of 2, 2 and 1; a size of zero
     * or less returns an empty list.
     */
    public static List<List<String>> partition(List<String> names, int size) {
        List<List<String>> parts = new ArrayList<>();
        if (names == null || size <= 0) return parts;
        for (int i = 0; i < names.size(); i += size) {
            parts.add(new ArrayList<>(names.subList(i, Math.min(names.size(), i + size))));
        }
        return parts;
    }

    // A valid hub community file synced by the given account, not a group copy,
    // not in a dirty/recording/navigation/hidden-label state and not excluded by name.
    public static boolean isEligible(GpxFile g, String myId, Set<String> excludePairs) {
        if (g == null || myId == null || myId.isEmpty()) return false;
        String name = g.getHubGpxId();
        if (!HubIds.isContentId(name)) return false;
        if (!g.isHubCommunity()) return false;
        if (g.isHubGroupCopy() || g.isDirty() || g.isRecording()
                || g.isNavigation() || g.isHideLabels()) {
            return false;
        }
        // An id starting with group_active: is rejected even when the group-copy flag is off.
        if (g.getId() != null && g.getId().startsWith("group_active:")) return false;
        if (!myId.equals(g.getSyncedAccountId())) return false;
        return excludePairs == null
                || !excludePairs.contains(name.toLowerCase(Locale.ROOT));
    }

    // Returns null unless the response reports success and carries both "allowed" and "denied".
    public static AccessPolicy parseAccessPolicy(String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(body);
            if (!o.optBoolean("success", false)) return null;
            JSONArray allowed = o.optJSONArray("allowed");
            JSONArray denied = o.optJSONArray("denied");
            // A missing unknown array becomes an empty set, while a missing allowed or denied
            // array falls through to null.
            if (allowed != null && denied != null) {
                return new AccessPolicy(toLowerSet(allowed), toLowerSet(denied),
                        toLowerSet(o.optJSONArray("unknown")));
            }
        } catch (Exception e) {
            // Malformed response: no policy.
        }
        return null;
    }
}

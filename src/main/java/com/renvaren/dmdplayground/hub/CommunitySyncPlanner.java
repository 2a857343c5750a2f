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
 * Pure decision logic for the community reconcile: decides which listed routes are downloaded, loaded from cache,
 * replaced, adopted, unloaded or dropped. Callers snapshot what they need into an {@link Input}, call
 * {@link #plan}, then act on the result.
 */
public final class CommunitySyncPlanner {
    private CommunitySyncPlanner() {}

    /** One local copy carrying a Hub id. */
    public static final class LocalRow {
        public final String localId;
        public final String hubId;
        public final String accountId;
        public final String name;
        public final boolean community;
        public final boolean collectionCopy;
        public final boolean groupCopy;
        public final boolean recording;
        public final boolean navigation;
        /** Group-live and preview copies; never part of the community sync. */
        public final boolean transientCopy;
        public final long serverModifiedAt;

        public LocalRow(String localId, String hubId, String accountId, String name, boolean community,
                        boolean collectionCopy, boolean groupCopy, boolean recording,
                        boolean navigation, boolean transientCopy, long serverModifiedAt) {
            this.localId = localId;
            this.hubId = hubId;
            this.accountId = accountId;
            this.name = name;
            this.community = community;
            this.collectionCopy = collectionCopy;
            this.groupCopy = groupCopy;
            this.recording = recording;
            this.navigation = navigation;
            this.transientCopy = transientCopy;
            this.serverModifiedAt = serverModifiedAt;
        }

        public static LocalRow of(GpxFile f) {
            String id = f.getId();
            // Any of these three marks a group-live or preview copy, which eligible() then always
            // rejects.
            boolean transientCopy = f.isGroupActive() || f.isPreview()
                    || (id != null && id.startsWith("group_active:"));
            return new LocalRow(id, f.getHubGpxId(), f.getSyncedAccountId(), f.getName(),
                    f.isHubCommunity(), f.isHubCollectionCopy(), f.isHubGroupCopy(), f.isRecording(), f.isNavigation(),
                    transientCopy, f.getServerModifiedAt());
        }

        @Override public String toString() { return "'" + name + "' id=" + hubId + " row=" + localId; }
    }

    /** A local copy to refresh in place, either because the listing is newer or because a refresh was forced. */
    public static final class Replace {
        public final HubGpxFile file;
        public final LocalRow row;
        public final boolean forced;
        Replace(HubGpxFile file, LocalRow row, boolean forced) {
            this.file = file;
            this.row = row;
            this.forced = forced;
        }
    }

    /** Snapshot of the state one plan is computed from. */
    public static final class Input {
        public List<HubGpxFile> listing;
        public List<LocalRow> local;
        /** Only a complete listing may adopt, unload or drop anything. */
        public boolean listingComplete;
        public boolean force;
        public String riderId;
        /** Owned ids are not handled by this plan. */
        public Set<String> ownedIds;
        public Set<String> protectedIds;
        /** Ids remembered from the previous run; only these are dropped when no longer listed. */
        public Set<String> rememberedIds;
        /** Files present in the community cache (loaded without a download). */
        public Set<String> cachedIds;
        /** Ids without known provenance: equal stamps are not taken as up to date. */
        public Set<String> provenanceUnknownIds;
        /** Ids recently toggled on whose copies may not be rendered yet; neither loaded nor unloaded here. */
        public Set<String> recentlyToggledOnIds;
        /** Pending visibility choices; override the listing's show-on-map flag. */
        public Map<String, Boolean> pendingShow;
    }

    public static final class Plan {
        /** Visible listed routes with no local copy, to download. */
        public final List<HubGpxFile> loadDownloads = new ArrayList<>();
        /** Visible listed routes with no local copy, present in the community cache. */
        public final List<HubGpxFile> loadFromCache = new ArrayList<>();
        /** Copies older than the listing, or forced refreshes not known to be current. */
        public final List<Replace> replaces = new ArrayList<>();
        /** Non-collection copies of a visible listed route, taken over on a complete listing. */
        public final List<LocalRow> adopt = new ArrayList<>();
        /** Copies of listed routes that are hidden. */
        public final List<LocalRow> unloads = new ArrayList<>();
        /** Collection copies on the remember list but gone from a complete listing. */
        public final List<LocalRow> drops = new ArrayList<>();
        /** Listed ids plus dropped ids; set only for a complete listing. */
        public Set<String> remembered;

        /**
         * Replaces count as downloads because each one fetches the file again; cache loads are not
         * counted.
         */
        public int downloadCount() { return loadDownloads.size() + replaces.size(); }
        public boolean isEmpty() {
            return loadDownloads.isEmpty() && loadFromCache.isEmpty() && replaces.isEmpty()
                    && adopt.isEmpty() && unloads.isEmpty() && drops.isEmpty();
        }
    }

    /**
     * Only a community-tagged, non-group, non-recording, non-navigation, non-transient copy owned by THIS account
     * with a real Hub id -- and not owned/protected -- is ever eligible for load/unload handling.
     */
    static boolean eligible(LocalRow r, String riderId, Set<String> owned, Set<String> protected_) {
        // Rows without a content-shaped Hub id or without the community tag never take part.
        if (r == null || !HubIds.isContentId(r.hubId) || !r.community) return false;
        if (r.groupCopy || r.recording || r.navigation || r.transientCopy) return false;
        // With no signed-in rider nothing is eligible, so the plan adopts, replaces, unloads and
        // drops nothing.
        if (riderId == null || riderId.isEmpty() || !riderId.equals(r.accountId)) return false;
        String id = key(r.hubId);
        return !owned.contains(id) && !protected_.contains(id);
    }

    public static Plan plan(Input input) {
        Plan plan = new Plan();
        // A null input yields an empty plan whose remembered set stays null.
        if (input == null) return plan;

        String riderId = input.riderId;
        // Every id set is lowercased, so all matching below ignores case.
        Set<String> owned = keys(input.ownedIds);
        Set<String> protected_ = keys(input.protectedIds);
        Set<String> remembered = keys(input.rememberedIds);
        Set<String> cached = keys(input.cachedIds);
        Set<String> unknownProvenance = keys(input.provenanceUnknownIds);
        Set<String> recentlyToggled = keys(input.recentlyToggledOnIds);

        // Entries with a null key or value are skipped; the listing's own flag then applies.
        Map<String, Boolean> pendingShow = new HashMap<>();
        if (input.pendingShow != null) {
            for (Map.Entry<String, Boolean> pendingShowEntry : input.pendingShow.entrySet()) {
                if (pendingShowEntry.getKey() != null && pendingShowEntry.getValue() != null) {
                    pendingShow.put(key(pendingShowEntry.getKey()), pendingShowEntry.getValue());
                }
            }
        }

        Map<String, List<LocalRow>> localByKeyId = new LinkedHashMap<>();
        if (input.local != null) {
            for (LocalRow r : input.local) {
                // Navigation rows and rows without a Hub id are left out entirely, so they are
                // never adopted, replaced, unloaded or dropped.
                if (r == null || r.hubId == null || r.hubId.isEmpty() || r.navigation) continue;
                localByKeyId.computeIfAbsent(key(r.hubId), k -> new ArrayList<>()).add(r);
            }
        }

        Set<String> listed = new HashSet<>();
        Set<String> loadFile = new LinkedHashSet<>();
        if (input.listing != null) {
            for (HubGpxFile file : input.listing) {
                String hubId = file == null ? null : file.getId();
                if (hubId == null || hubId.isEmpty()) continue;
                String id = key(hubId);
                // Duplicate listing entries, including ones differing only in case, are handled
                // once, first entry wins.
                if (!listed.add(id)) continue;
                // Owned ids are not handled by this plan.
                if (owned.contains(id)) continue;
                // The remember set keeps the listing's original casing.
                loadFile.add(file.getId());

                boolean show = pendingShow.containsKey(id)
                        ? pendingShow.get(id)
                        : file.isShowOnMap();

                List<LocalRow> copies = localByKeyId.get(id);
                if (copies != null && !copies.isEmpty()) {
                    // Collection copies are always handled; other eligible copies are adopted only when the route
                    // is visible and the listing is complete.
                    List<LocalRow> adoptable = new ArrayList<>();
                    // Non-collection copies of a hidden route, or on a partial listing, are left
                    // untouched, not unloaded.
                    for (LocalRow copy : copies) {
                        if (!eligible(copy, riderId, owned, protected_)) continue;
                        if (copy.collectionCopy) {
                            adoptable.add(copy);
                        } else if (input.listingComplete && show) {
                            plan.adopt.add(copy);
                            adoptable.add(copy);
                        }
                    }
                    // Copies that exist but are all ineligible block any download for this id.
                    if (!adoptable.isEmpty()) {
                        if (show) {
                            // Only visible routes are replaced; hidden ones are unloaded instead.
                            LocalRow copy = adoptable.get(0);
                            long serverMs = file.getUpdatedAtMillis();
                            // A listing stamp of 0 or less is never stale. Listing 2000 against
                            // copy 1500 is stale; a copy stamp of 0 against any positive listing
                            // stamp is stale too.
                            boolean stale = serverMs > 0
                                    && serverMs > copy.serverModifiedAt;
                            // A copy with no stamp, or an id of unknown provenance, is never the
                            // same version, so a forced run refreshes it.
                            boolean sameVersion = serverMs > 0 && copy.serverModifiedAt > 0
                                    && serverMs == copy.serverModifiedAt
                                    && !unknownProvenance.contains(id);
                            if (stale) {
                                plan.replaces.add(new Replace(file, copy, false));
                            } else if (input.force && !sameVersion) {
                                // Forced refresh unless the stamps show the same version.
                                plan.replaces.add(new Replace(file, copy, true));
                            }
                        } else if (input.listingComplete && !recentlyToggled.contains(id)) {
                            // Only collection copies reach here, since non-collection copies are
                            // added only for visible routes.
                            plan.unloads.addAll(adoptable);
                        }
                    }
                } else if (show && !recentlyToggled.contains(id)) {
                    // Cached files are loaded without a network fetch.
                    if (cached.contains(id)) {
                        plan.loadFromCache.add(file);
                    } else {
                        plan.loadDownloads.add(file);
                    }
                }
            }
        }

        // A partial listing cannot prove a route is gone, so drops and the new remember set need a
        // complete one.
        if (input.listingComplete) {
            for (Map.Entry<String, List<LocalRow>> entry : localByKeyId.entrySet()) {
                String id = entry.getKey();
                if (listed.contains(id)) continue;
                // Remembered but no longer listed: drop the community collection copy.
                if (remembered.contains(id) && !recentlyToggled.contains(id)) {
                    for (LocalRow copy : entry.getValue()) {
                        if (copy.collectionCopy && eligible(copy, riderId, owned, protected_)) {
                            plan.drops.add(copy);
                            // Dropped ids stay in the remember list for the next run.
                            loadFile.add(copy.hubId);
                        }
                    }
                }
            }
            // This holds the listed non-owned ids plus the dropped ids; it stays null when the
            // listing is incomplete.
            plan.remembered = loadFile;
        }
        return plan;
    }

    /**
     * Locale.ROOT keeps the lowercasing the same on every device locale, for example Turkish.
     */
    private static String key(String id) { return id.toLowerCase(Locale.ROOT); }

    private static Set<String> keys(Collection<String> ids) {
        // An empty result is an immutable shared set; callers only read it.
        if (ids == null || ids.isEmpty()) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        for (String id : ids) if (id != null && !id.isEmpty()) out.add(key(id));
        return out;
    }
}

/*
 * Builds a folder hierarchy from flat folder records and groups roadbooks under a selected folder.
 * parseFolders turns a server payload into Folder objects, and the constructor indexes them by id.
 * It then derives a cleaned parent map in which unknown parents become null and parent loops are
 * cut. groupByFolder, childFolders, ancestorPath and isDescendantOf all walk that cleaned map
 * rather than each Folder's raw parentId, so a folder with a dangling or looping parent simply
 * shows up at the top level.
 */
package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FolderTree {

    /**
     * An empty parent id is turned into null, so "top level" has a single representation; the name
     * is never null, which the case-insensitive sort in childFolders depends on.
     */
    public static final class Folder {
        public final String id;
        public final String name;
        public final String parentId;

        public Folder(String id, String name, String parentId) {
            this.id = id;
            this.name = name != null ? name : "";
            this.parentId = parentId == null || parentId.isEmpty() ? null : parentId;
        }
    }

    /**
     * In groupByFolder, count is the number of roadbooks in this folder plus all of its
     * descendants, not just the ones filed directly in it.
     */
    public static final class FolderCount {
        public final Folder folder;
        public final int count;

        public FolderCount(Folder folder, int count) {
            this.folder = folder;
            this.count = count;
        }
    }

    /**
     * items holds the roadbooks filed directly in the selected folder; with no selection it holds
     * roadbooks whose folder is empty or unknown.
     */
    public static final class FolderGroup {
        public final String selectedId;
        public final boolean hasSelection;
        public final String selectedName;
        public final List childCounts;
        public final List items;

        public FolderGroup(String selectedId, String selectedName, List childCounts, List items) {
            this.selectedId = selectedId;
            this.hasSelection = selectedId != null;
            this.selectedName = selectedName;
            this.childCounts = childCounts;
            this.items = items;
        }
    }

    /**
     * Keeps input order; a repeated id replaces the earlier Folder but stays at the earlier
     * position.
     */
    public final Map foldersById = new LinkedHashMap();
    /**
     * Effective parent per folder id, with null meaning top level; a parent id not present in
     * foldersById is stored as null.
     */
    public final Map parentIds = new HashMap();

    public FolderTree(List folders) {
        if (folders != null) {
            for (Folder folder : (List<Folder>) folders) {
                if (folder != null && folder.id != null && !folder.id.isEmpty()) {
                    foldersById.put(folder.id, folder);
                }
            }
        }

        // Done as a second pass because a parent may appear after its child in the input, so
        // containsKey only gives the right answer once every folder is indexed.
        for (Folder folder : (Collection<Folder>) foldersById.values()) {
            parentIds.put(
                    folder.id,
                    folder.parentId != null && foldersById.containsKey(folder.parentId)
                            ? folder.parentId
                            : null
            );
        }

        // Detach folders whose parent chain loops back on itself
        for (String folderId : (Set<String>) foldersById.keySet()) {
            // Walks up from each folder and cuts its own link if the walk returns to it. For
            // A→B→A, A becomes top level and B stays under A. Cuts never create links, so after
            // this loop every chain ends. ancestorPath and isDescendantOf rely on that.
            Set visited = new HashSet();
            visited.add(folderId);
            String cursor = (String) parentIds.get(folderId);
            while (cursor != null) {
                // A repeat of some other id means this folder hangs below a loop it is not part
                // of; it breaks without cutting, and the loop is cut when one of its own members
                // gets its turn.
                if (!visited.add(cursor)) {
                    if (cursor.equals(folderId)) {
                        parentIds.put(folderId, null);
                    }
                    break;
                }
                cursor = (String) parentIds.get(cursor);
            }
        }
    }

    /**
     * Returns null when the payload has no "folders" key, but an empty list when the key is
     * present and is not an array, so callers can tell the two cases apart; the constructor treats
     * null as an empty tree.
     */
    public static List parseFolders(JSONObject payload) {
        if (payload == null || !payload.has("folders")) {
            return null;
        }

        JSONArray array = payload.optJSONArray("folders");
        List folders = new ArrayList();
        if (array == null) {
            return folders;
        }

        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            // Items that are not objects, or whose id is JSON null or empty, are dropped.
            if (item == null || item.isNull("id")) {
                continue;
            }

            String id = item.optString("id", "");
            if (id.isEmpty()) {
                continue;
            }

            // A JSON null parent_id maps directly to null, and a missing one becomes "", which the
            // Folder constructor also turns into null.
            String parentId = item.isNull("parent_id") ? null : item.optString("parent_id", "");
            folders.add(new Folder(id, item.optString("name", ""), parentId));
        }

        return folders;
    }

    /**
     * An unknown currentFolderId is treated as the root. Example: child X contains subfolder Y,
     * with 2 roadbooks filed in X and 3 in Y, so X's count is 5, because both X and Y walk up to X
     * in isDescendantOf.
     */
    public FolderGroup groupByFolder(List roadbooks, String currentFolderId) {
        String selectedId = hasFolder(currentFolderId) ? currentFolderId : null;
        List rows = new ArrayList();
        Map directCounts = new HashMap();

        if (roadbooks != null) {
            for (Roadbook roadbook : (List<Roadbook>) roadbooks) {
                String folderId = folderIdOf(roadbook);
                // At the root, folderIdOf returns null for roadbooks with an empty or unknown
                // folder id, so they are listed there.
                boolean same = selectedId == null ? folderId == null : selectedId.equals(folderId);
                if (same) {
                    rows.add(roadbook);
                }
                if (folderId != null) {
                    // Only roadbooks in known folders are tallied; each tally is later added to
                    // every ancestor chain it passes through.
                    directCounts.put(folderId, ((Integer) directCounts.getOrDefault(folderId, 0)) + 1);
                }
            }
        }

        List childCounts = new ArrayList();
        for (Folder child : (List<Folder>) childFolders(selectedId)) {
            int count = 0;
            for (Map.Entry entry : (Set<Map.Entry>) directCounts.entrySet()) {
                if (isDescendantOf((String) entry.getKey(), child.id)) {
                    count += (Integer) entry.getValue();
                }
            }
            childCounts.add(new FolderCount(child, count));
        }

        // selectedId is non-null only when hasFolder confirmed it, so this lookup finds a Folder.
        String selectedName = selectedId != null ? ((Folder) foldersById.get(selectedId)).name : null;
        return new FolderGroup(selectedId, selectedName, childCounts, rows);
    }

    /**
     * Uses parentIds, so folders with missing parents, or whose loop link was cut, are listed
     * under null. Names are compared in lowercase, and ties fall back to id, which keeps the order
     * stable.
     */
    public List childFolders(String currentFolderId) {
        List<Folder> children = new ArrayList<>();
        for (Folder folder : (Collection<Folder>) foldersById.values()) {
            String parentId = (String) parentIds.get(folder.id);
            boolean sameParent = currentFolderId == null
                    ? parentId == null
                    : currentFolderId.equals(parentId);
            if (sameParent) {
                children.add(folder);
            }
        }

        Collections.sort(children, (first, second) -> {
            int byName = first.name.toLowerCase(Locale.ROOT)
                    .compareTo(second.name.toLowerCase(Locale.ROOT));
            if (byName != 0) {
                return byName;
            }
            return first.id.compareTo(second.id);
        });
        return children;
    }

    public boolean hasFolder(String folderId) {
        return folderId != null && foldersById.containsKey(folderId);
    }

    public boolean isEmpty() {
        return foldersById.isEmpty();
    }

    /**
     * getFolderId returns "" for unfiled roadbooks, and hasFolder rejects that, so the result is
     * either a known folder id or null.
     */
    public String folderIdOf(Roadbook roadbook) {
        if (roadbook == null) {
            return null;
        }

        String folderId = roadbook.getFolderId();
        return hasFolder(folderId) ? folderId : null;
    }

    public Folder findFolder(String folderId) {
        return folderId == null ? null : (Folder) foldersById.get(folderId);
    }

    /**
     * Root-first path that ends with the folder itself; an unknown or null id gives an empty list.
     */
    public List ancestorPath(String folderId) {
        List path = new ArrayList();
        String cursor = hasFolder(folderId) ? folderId : null;
        while (cursor != null) {
            path.add(0, (Folder) foldersById.get(cursor));
            cursor = (String) parentIds.get(cursor);
        }
        return path;
    }

    /**
     * A folder counts as its own descendant. A null ancestorId never matches, and an unknown owner
     * id is checked only against itself before parentIds yields null.
     */
    public final boolean isDescendantOf(String ownerFolderId, String ancestorId) {
        String cursor = ownerFolderId;
        while (cursor != null) {
            if (cursor.equals(ancestorId)) {
                return true;
            }
            cursor = (String) parentIds.get(cursor);
        }
        return false;
    }
}

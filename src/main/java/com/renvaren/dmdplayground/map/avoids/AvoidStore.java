package com.renvaren.dmdplayground.map.avoids;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device copy of the user's avoid zones, kept in a JSON file.
 *
 * <p>All mutating public methods update memory under the store lock, bump the
 * version, persist and notify the registered {@link ChangeListener}s through
 * the listener executor; the JSON file write itself runs on the
 * {@code writeExecutor}.
 */
public final class AvoidStore {
    private static final String TAG = "MyAvoidStore";
    private static final String DEFAULT_FILE = "my_avoids.json";

    public interface ChangeListener {
        /** Invoked through the listener executor after every change. */
        void onChanged();
    }

    public static volatile AvoidStore instance;

    /** @return the process-global store, created on first use from the application context. */
    @NonNull
    public static AvoidStore getInstance(@NonNull Context context) {
        // Double-checked creation: the volatile field makes a fully built store visible without
        // taking the class lock on every call.
        AvoidStore store = instance;
        if (store != null) return store;
        synchronized (AvoidStore.class) {
            if (instance == null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // One writer thread runs file writes in submission order, so an older snapshot
                // cannot overwrite a newer one; as a daemon it does not keep the process alive.
                ExecutorService writer =
                        Executors.newSingleThreadExecutor(runnable -> {
                            Thread thread = new Thread(runnable, "MyAvoidStoreWrite");
                            thread.setDaemon(true);
                            return thread;
                        });
                instance = new AvoidStore(
                        new File(context.getApplicationContext().getFilesDir(), DEFAULT_FILE),
                        mainHandler::post, writer);
            }
            return instance;
        }
    }

    @NonNull
    public final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    @NonNull public final File file;
    @NonNull public final Executor listenerExecutor;
    @NonNull public final Executor writeExecutor;

    /** Keyed by {@link AvoidZone#id}, in insertion order. */
    @NonNull public final Map<String, AvoidZone> items = new LinkedHashMap<>();

    /** Incremented on every change. */
    public long version;

    /** Sync cursor from the last pull. */
    public long rev;
    /** Time of the last full (replacing) pull. */
    public long fullPullMs;

    /** User whose items the store holds; a pull for a different user clears the items. */
    @Nullable public String owner;

    /** Runs after each local add or delete, outside the store lock; may be null. */
    @Nullable
    public Runnable changeListener;

    /**
     * Reads the file synchronously, so the first getInstance call does disk I/O on the calling
     * thread.
     */
    public AvoidStore(@NonNull File file, @NonNull Executor listenerExecutor, @NonNull Executor writeExecutor) {
        this.file = file;
        this.listenerExecutor = listenerExecutor;
        this.writeExecutor = writeExecutor;
        load();
    }

    public void addListener(@NonNull ChangeListener listener) {
        // A listener registered twice is still notified once per change.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(@NonNull ChangeListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setChangeListener(@Nullable Runnable listener) {
        this.changeListener = listener;
    }

    public synchronized long getRev() { return rev; }

    public synchronized long getFullPullMs() { return fullPullMs; }

    @Nullable
    public synchronized String getOwner() { return owner; }

    /** Local items not synced yet: live edits and deletion tombstones. */
    @NonNull
    public synchronized List<AvoidZone> getPendingItems() {
        List<AvoidZone> result = new ArrayList<>();
        for (AvoidZone item : items.values()) {
            if (item.dirty) result.add(item);
        }
        return result;
    }

    /** Change counter, incremented on every change. */
    public synchronized long getVersion() { return version; }

    @Nullable
    public synchronized AvoidZone getItem(@NonNull String id) {
        AvoidZone item = items.get(id);
        // Deleted tombstones are an implementation detail of the sync protocol.
        return item == null || item.deleted ? null : item;
    }

    /** All non-deleted zones, newest first, as a new list per call. */
    @NonNull
    public synchronized List<AvoidZone> getActiveItems() {
        List<AvoidZone> result = new ArrayList<>(items.size());
        for (AvoidZone item : items.values()) {
            if (!item.deleted) result.add(item);
        }
        // Newest first by updatedAt; the order of the backing map is not used here.
        Collections.sort(result, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        return result;
    }

    /**
     * Applies a pull result: switches to {@code userId} (dropping the previous
     * owner's items), on a full replace drops clean items missing from the pull,
     * applies pulled items unless a newer dirty local copy or an identical clean
     * copy exists, drops clean items listed as deleted, then stores the cursor.
     */
    public void applyRemote(@Nullable String userId, @NonNull Collection<AvoidZone> pulled,
                               @Nullable Collection<String> deleted, long newRev, boolean replace) {
        boolean changed = false;
        synchronized (this) {
            // Compared before the owner is updated; a null userId or a null owner never counts as
            // a switch.
            boolean scopeSwitched = owner != null && userId != null && !owner.equals(userId);
            if (scopeSwitched) {
                // Items of a different owner are discarded.
                items.clear();
                changed = true;
            }
            if (userId != null) owner = userId;
            if (replace) {
                Set<String> pulledIds = new HashSet<>();
                for (AvoidZone i : pulled) pulledIds.add(i.id);
                Iterator<AvoidZone> it = items.values().iterator();
                while (it.hasNext()) {
                    AvoidZone local = it.next();
                    // Dirty items, tombstones included, survive a full replace so unsent local
                    // changes are not lost.
                    if (!pulledIds.contains(local.id) && !local.dirty) {
                        it.remove();
                        changed = true;
                    }
                }
                fullPullMs = System.currentTimeMillis();
            }
            for (AvoidZone remote : pulled) {
                AvoidZone local = items.get(remote.id);
                // A dirty local copy with the same updatedAt as the remote one is overwritten;
                // only a strictly newer local edit wins.
                if (local != null && local.dirty && local.updatedAt > remote.updatedAt) continue;
                // Skipping identical clean copies avoids a version bump and listener calls for a
                // pull that changed nothing.
                if (local != null && !local.dirty && sameContent(local, remote)) continue;
                items.put(remote.id, remote);
                changed = true;
            }
            if (deleted != null) {
                for (String id : deleted) {
                    AvoidZone local = items.get(id);
                    // Clean zones follow the server's deletions; dirty local edits are kept.
                    if (local != null && !local.dirty) {
                        items.remove(id);
                        changed = true;
                    }
                }
            }
            // A negative cursor from the server is stored as 0.
            this.rev = Math.max(0L, newRev);
            if (changed) {
                notifyChanged(); // rev included in the encoded snapshot
            } else {
                // Still written when nothing changed, so the new cursor and full-pull time reach
                // the file.
                persist();
            }
        }
    }

    public void setItem(@NonNull String id, @Nullable AvoidZone item) {
        synchronized (this) {
            if (item == null) items.remove(id); else items.put(id, item);
            notifyChanged();
        }
    }

    /** @return true if added; false when the active (non-tombstoned) count has hit {@link AvoidZone#MAX_AVOIDS}. */
    public boolean addItem(@NonNull AvoidZone item) {
        Runnable onChanged;
        synchronized (this) {
            AvoidZone existing = items.get(item.id);
            // Replacing an active zone does not raise the count, so it is allowed at the limit;
            // replacing a tombstone counts as a new zone.
            boolean replacingActive = existing != null && !existing.deleted;
            if (!replacingActive && countActive() >= AvoidZone.MAX_AVOIDS) return false;
            // The stored copy, not the argument, carries the new timestamp and the dirty flag.
            AvoidZone local = item.withUpdatedAt(nextUpdatedAt(existing));
            items.put(item.id, local);
            notifyChanged();
            onChanged = changeListener;
        }
        // Run after the lock is released, so a slow callback does not block other store callers.
        if (onChanged != null) onChanged.run();
        return true;
    }

    public void deleteItem(@NonNull String id) {
        Runnable onChanged;
        synchronized (this) {
            AvoidZone existing = items.get(id);
            if (existing == null || existing.deleted) return;
            // The tombstone stays dirty until acknowledgeSync sees this same updatedAt.
            items.put(id, existing.markDeleted(nextUpdatedAt(existing)));
            notifyChanged();
            onChanged = changeListener;
        }
        if (onChanged != null) onChanged.run();
    }

    /** Unconditional wipe: drops all items and resets the cursor, full-pull time and owner. */
    public void clearAll() {
        synchronized (this) {
            items.clear();
            rev = 0L;
            fullPullMs = 0L;
            owner = null;
            notifyChanged();
        }
    }

    /**
     * Acknowledges an upsert batch. A concurrent local edit has a newer
     * updatedAt and stays dirty for the next batch; a deletion tombstone row
     * was keyed by this exact updatedAt and may finally disappear.
     */
    public void acknowledgeSync(@NonNull AvoidZone acknowledged) {
        synchronized (this) {
            AvoidZone local = items.get(acknowledged.id);
            // A later local edit has a newer updatedAt, which nextUpdatedAt guarantees, so it
            // fails this match and stays dirty for the next batch.
            if (local == null || local.updatedAt != acknowledged.updatedAt
                    || local.deleted != acknowledged.deleted) {
                return;
            }
            if (local.deleted) {
                items.remove(acknowledged.id);
            } else {
                items.put(acknowledged.id, local.cleanCopy());
            }
            notifyChanged();
        }
    }

    /**
     * Reads the map without locking; callers must hold the store lock.
     */
    public final int countActive() {
        int count = 0;
        for (AvoidZone item : items.values()) if (!item.deleted) count++;
        return count;
    }

    // ---- persistence ----

    public final void load() {
        if (!file.isFile()) return;
        try {
            JSONObject root = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // optString would turn a JSON null into text, so null is checked first.
            owner = root.isNull("owner") ? null : root.optString("owner", null);
            rev = root.optLong("rev", 0L);
            fullPullMs = root.optLong("full_pull_ms", 0L);
            JSONArray array = root.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects or fail to parse are skipped one by one; only
                    // an exception drops the whole file.
                    AvoidZone item = AvoidZone.fromStored(array.optJSONObject(i));
                    if (item != null) items.put(item.id, item);
                }
            }
        } catch (Exception e) {
            // An unreadable file is treated as empty.
            Log.w(TAG, "load failed, starting empty: " + e.getMessage());
            items.clear();
            rev = 0L;
        }
    }

    /**
     * The snapshot is encoded on the caller's thread under the store lock; only the disk write is
     * deferred.
     */
    public final void persist() {
        byte[] bytes;
        try {
            JSONObject root = new JSONObject();
            root.put("owner", owner != null ? owner : JSONObject.NULL);
            root.put("rev", rev);
            root.put("full_pull_ms", fullPullMs);
            JSONArray array = new JSONArray();
            for (AvoidZone item : items.values()) array.put(item.toJson());
            root.put("items", array);
            bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "save failed: " + e.getMessage());
            return;
        }
        writeExecutor.execute(() -> writeFile(bytes));
    }

    /** Writes through a synced temp file, then moves it over the store file. */
    public final void writeFile(byte[] bytes) {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                // Flushed to disk before the move, so a crash leaves either the old file or the
                // complete new one.
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) {
                // renameTo can fail where the target exists; Files.move replaces it instead.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Log.w(TAG, "save failed: " + e.getMessage());
        }
    }

    /**
     * Called under the store lock, which keeps the version increment and the snapshot consistent.
     */
    public final void notifyChanged() {
        ++version;
        persist();
        for (ChangeListener listener : listeners) {
            listenerExecutor.execute(() -> {
                try {
                    listener.onChanged();
                } catch (Throwable t) {
                    Log.w(TAG, "listener failed: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Strictly increasing per zone even if the clock goes back: stored 1000 with now 990 gives
     * 1001.
     */
    public static long nextUpdatedAt(@Nullable AvoidZone current) {
        long now = System.currentTimeMillis();
        return current != null && current.updatedAt >= now ? current.updatedAt + 1L : now;
    }

    public static boolean sameContent(@NonNull AvoidZone one, @NonNull AvoidZone two) {
        return one.updatedAt == two.updatedAt && one.enabled == two.enabled
                && one.mode.equals(two.mode) && one.until == two.until && one.name.equals(two.name);
    }
}

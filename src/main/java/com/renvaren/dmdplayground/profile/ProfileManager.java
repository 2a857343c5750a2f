package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile-slot data layer.
 *
 * <p>Manages a fixed-size array of profiles ({@link #NUM_PROFILE_SLOTS} slots,
 * 0-indexed) persisted to the {@link SharedPreferences} named "profiles".
 * Writes are committed on a single background I/O thread.
 *
 * <p>The active slot is stored separately under "active_slot_id". On first
 * run slot 0 is named "Profile 1" when it is not configured yet.
 *
 * <p>Callers register a {@link Listener} to be told about slot switches and
 * profile edits.
 */
public final class ProfileManager {

    /**
     * Every callback runs on the thread of the call that triggers it, outside the manager's lock.
     * A listener that throws is logged and the rest still run.
     */
    public interface Listener {
        /** Fires AFTER active slot changed. */
        void onActiveProfileChanged(int previousSlot, int newSlot);

        /**
         * Fires BEFORE active slot changes, while the previous slot is
         * still configured. Default no-op.
         */
        default void onBeforeActiveProfileChange(int fromSlot, int toSlot) {}

        /** Fires AFTER a slot's profile was saved, cleared or given a new photo. */
        default void onProfileEdited(int slot) {}

        /**
         * Fires when the given sections of the active slot changed without
         * a slot switch.
         *
         * <p>Default implementation forwards to
         * {@code onActiveProfileChanged(slot, slot)}.
         *
         * @param slot     the currently-active slot id
         * @param sections the section ids that changed
         */
        default void onActiveSectionsChanged(int slot, java.util.Set<String> sections) {
            // Listeners that implement only onActiveProfileChanged therefore treat a section
            // change as a full reload of the same slot.
            onActiveProfileChanged(slot, slot);
        }
    }

    private static final int    NUM_PROFILE_SLOTS      = 6;
    private static final int    DEFAULT_ACTIVE_SLOT    = 0;
    private static final String PREFS_NAME             = "profiles";
    private static final String KEY_ACTIVE_SLOT        = "active_slot_id";
    private static final String KEY_PROFILE_PREFIX     = "profile_";
    private static final String KEY_FIRST_RUN_MIGRATED = "first_run_migrated";

    /**
     * Single-threaded background executor for profile SharedPreferences I/O.
     * Editors are committed with commit() on this thread so the main thread
     * never blocks on the write.
     */
    public static final java.util.concurrent.ExecutorService ioExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ProfileIO");
                return t;
            });

    /**
     * Wait, up to the given timeout, until the work queued on ioExecutor
     * before this call has run.
     */
    public static void awaitIo(long timeoutMs) {
        try {
            java.util.concurrent.CountDownLatch latch =
                    new java.util.concurrent.CountDownLatch(1);
            // The executor has one thread and runs tasks in submission order, so the latch opens
            // only after every task queued before it. A timeout or interrupt returns silently.
            ioExecutor.execute(latch::countDown);
            latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            // Best-effort — callers tolerate timeouts gracefully
        }
    }

    public static void commitAsync(final SharedPreferences.Editor editor) {
        // All writes share the one thread, so they reach disk in call order and a later write to
        // the same key wins. The commit result is discarded.
        ioExecutor.execute(editor::commit);
    }

    public static volatile ProfileManager instance;

    public final Context                       context;
    public final SharedPreferences             prefs;
    public final Profile[]                     slots = new Profile[NUM_PROFILE_SLOTS];
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public final Handler                       handler = new Handler(Looper.getMainLooper());

    public int activeSlot = DEFAULT_ACTIVE_SLOT;

    public static ProfileManager getInstance(Context context) {
        ProfileManager managerRef = instance;
        if (managerRef == null) {
            synchronized (ProfileManager.class) {
                managerRef = instance;
                if (managerRef == null) {
                    // Holds the application context so the singleton never keeps an Activity
                    // alive. The volatile field lets the double-checked lock publish a fully built
                    // manager.
                    instance = managerRef = new ProfileManager(context.getApplicationContext());
                }
            }
        }
        return managerRef;
    }

    public ProfileManager(Context appContext) {
        this.context = appContext;
        this.prefs   = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadSlots();
    }

    // --- Scoped SharedPreferences helpers ----------------------------------

    /**
     * Build the scoped name for a profile-scoped preference, namespaced by
     * the 0-indexed slot ID.
     *
     * <pre>
     *   scopedKey("display",     0) → "display:p0"
     *   scopedKey("team_blu",    3) → "team_blu:p3"
     * </pre>
     */
    public static String scopedKey(String baseName, int slotId) {
        // No range check is done; scopedKey("display", 9) still yields "display:p9".
        return baseName + ":p" + slotId;
    }

    /** Convenience: scope a pref by the CURRENTLY active slot. */
    public String scopedActiveKey(String baseName) {
        return scopedKey(baseName, getActiveSlot());
    }

    // --- Listeners ---------------------------------------------------------

    public void addListener(Listener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    // --- Slot access -------------------------------------------------------

    public synchronized int getActiveSlot() { return activeSlot; }

    /** Returns the ACTIVE slot's Profile object. */
    public synchronized Profile getActiveProfile() { return slots[activeSlot]; }

    /** Returns the Profile for a given slot, or an empty profile if the slot id is invalid. */
    public synchronized Profile getProfile(int slotId) {
        // The empty Profile is new on each call and not held in slots, so changes made to it are
        // lost.
        if (slotId < 0 || slotId >= NUM_PROFILE_SLOTS) return new Profile(0);
        return slots[slotId];
    }

    /**
     * Switch the active slot. No-op if already active, the slot is empty
     * (unconfigured), or the id is out-of-range. Fires listeners on success.
     */
    public void setActiveSlot(int newSlot) {
        int prev;
        boolean allowSnapshot;
        synchronized (this) {
            if (newSlot < 0 || newSlot >= NUM_PROFILE_SLOTS) return;
            if (newSlot == activeSlot)                        return;
            if (!slots[newSlot].isConfigured()) {
                // Never land on an empty slot
                Log.w("ProfileManager", "Refusing to activate unconfigured slot " + newSlot);
                return;
            }
            prev = activeSlot;
            // prev is always in range after loadSlots, so this mainly checks that the slot being
            // left is configured.
            allowSnapshot = prev >= 0 && prev < NUM_PROFILE_SLOTS && slots[prev].isConfigured();
        }
        // Only runs when the slot being left is still configured; a slot cleared just before the
        // switch gets no before-change call.
        if (allowSnapshot) {
            for (Listener l : listeners) {
                try { l.onBeforeActiveProfileChange(prev, newSlot); }
                catch (Throwable t) { Log.w("ProfileManager", "Listener.onBeforeActiveProfileChange threw: " + t.getMessage()); }
            }
        }
        // The before-change listeners ran without the lock, so another thread may have switched
        // slots or cleared the target meanwhile; the switch is dropped if so.
        synchronized (this) {
            // Re-check under lock in case the state changed while listeners ran.
            if (activeSlot != prev || !slots[newSlot].isConfigured()) return;
            activeSlot = newSlot;
            // Queued while holding the lock so persisted active-slot writes keep the order of the
            // switches.
            commitAsync(prefs.edit().putInt(KEY_ACTIVE_SLOT, newSlot));
        }
        Log.d("ProfileManager", "Active profile switched: " + prev + " \u2192 " + newSlot);
        for (Listener l : listeners) {
            try { l.onActiveProfileChanged(prev, newSlot); }
            catch (Throwable t) { Log.w("ProfileManager", "Listener.onActiveProfileChanged threw: " + t.getMessage()); }
        }
    }

    // --- Persistence -------------------------------------------------------

    /**
     * Update a slot's payload. Persists it on the I/O thread and fires
     * {@link Listener#onProfileEdited(int)}.
     */
    public void saveProfile(Profile profile) {
        if (profile == null) return;
        int id = profile.getSlotId();
        if (id < 0 || id >= NUM_PROFILE_SLOTS) return;
        synchronized (this) {
            // The caller's object is stored as is, in the slot named by its own id; later changes
            // to it alter the slot in memory without being persisted.
            slots[id] = profile;
            persistSlot(id);
        }
        for (Listener l : listeners) {
            try { l.onProfileEdited(id); }
            catch (Throwable t) { Log.w("ProfileManager", "Listener.onProfileEdited threw: " + t.getMessage()); }
        }
    }

    /**
     * Clear a slot entirely (name, flags, photo). Returns the slot to an
     * unconfigured state. If it was active, also switches to slot 0 when
     * that slot is configured.
     */
    public void clearSlot(int slotId) {
        if (slotId < 0 || slotId >= NUM_PROFILE_SLOTS) return;
        boolean wasActive;
        synchronized (this) {
            wasActive = (slotId == activeSlot);
            slots[slotId] = new Profile(slotId);
            // Only the profile record is removed here; the slot's scoped prefs are not touched.
            commitAsync(prefs.edit().remove(KEY_PROFILE_PREFIX + slotId));
        }
        File photo = photoFile(slotId);
        if (photo.exists()) photo.delete();
        for (Listener l : listeners) {
            try { l.onProfileEdited(slotId); }
            catch (Throwable t) { Log.w("ProfileManager", "Listener.onProfileEdited threw: " + t.getMessage()); }
        }
        // The cleared slot is unconfigured now, so this switch skips onBeforeActiveProfileChange.
        // If slot 0 is unconfigured, or slot 0 itself was cleared, activeSlot stays on the cleared
        // slot.
        if (wasActive && slotId != 0 && slots[0].isConfigured()) {
            setActiveSlot(0);
        }
    }

    /**
     * Copy the contents of one slot into another. Overwrites the
     * destination's scoped prefs, name, sections and photo. Source slot is
     * untouched. No-op if source is unconfigured.
     */
    public void copyProfile(int fromSlot, int toSlot) {
        if (fromSlot == toSlot) return;
        if (fromSlot < 0 || fromSlot >= NUM_PROFILE_SLOTS) return;
        if (toSlot   < 0 || toSlot   >= NUM_PROFILE_SLOTS) return;
        Profile src;
        synchronized (this) { src = slots[fromSlot]; }
        if (!src.isConfigured()) return;
        ProfileBundle.copySlotPrefs(context, fromSlot, toSlot);
        Profile newDest = new Profile(toSlot);
        newDest.setName(src.getName());
        newDest.setSections(src.getSections());
        // Photo: duplicate the bytes onto the new slot's cache file if the
        // source has one.
        if (src.getPhotoPath() != null) {
            File srcFile = new File(src.getPhotoPath());
            if (srcFile.exists()) {
                File destFile = photoFile(toSlot);
                try (java.io.FileInputStream in  = new java.io.FileInputStream(srcFile);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(destFile)) {
                    byte[] buf = new byte[16 * 1024];
                    int n; while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    newDest.setPhotoPath(destFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.w("ProfileManager", "Photo copy " + fromSlot + " \u2192 " + toSlot + " failed: " + e.getMessage());
                } finally {
                    // Runs in finally, so the scan happens even when the copy failed; newDest then
                    // carries no photo path.
                    MediaScanner.getInstance().invalidate(destFile.getAbsolutePath());
                }
            }
        } else {
            // Source has no photo — if the destination had one, clean it up.
            File destPhoto = photoFile(toSlot);
            // Without this the destination's previous image would stay on disk at its slot's photo
            // path.
            if (destPhoto.exists()) destPhoto.delete();
        }
        saveProfile(newDest);

        // If the destination slot is currently active, have listeners
        // reload it from the newly copied state.
        if (getActiveSlot() == toSlot) {
            // Posted so the reload reaches listeners on the main thread even when this runs on
            // ProfileIO via copyProfileAsync.
            handler.post(this::reloadActiveSlot);
        }
    }

    /**
     * Fire {@link Listener#onActiveProfileChanged(int, int)} with the active
     * slot as both arguments so listeners reload its state.
     */
    public void reloadActiveSlot() {
        int active;
        synchronized (this) { active = activeSlot; }
        for (Listener l : listeners) {
            try { l.onActiveProfileChanged(active, active); }
            catch (Throwable t) { Log.w("ProfileManager", "Listener.forceActiveSlotReload threw: " + t.getMessage()); }
        }
    }

    /**
     * Replace a slot's photo. Writes the bitmap to
     * {@code cacheDir/profile_photos/p<slot>.png}, stamps the path on the
     * profile record and fires onProfileEdited.
     */
    public void savePhoto(int slotId, Bitmap bitmap) {
        if (slotId < 0 || slotId >= NUM_PROFILE_SLOTS || bitmap == null) return;
        File out = photoFile(slotId);
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect. Each save overwrites the
            // same p<slot>.png.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            Log.w("ProfileManager", "saveProfilePhoto(" + slotId + ") failed: " + e.getMessage()); return;
        } finally {
            // Also runs when the write failed; the return in catch then leaves the record
            // unchanged.
            MediaScanner.getInstance().invalidate(out.getAbsolutePath());
        }
        synchronized (this) {
            slots[slotId].setPhotoPath(out.getAbsolutePath());
            persistSlot(slotId);
        }
        for (Listener l : listeners) {
            try { l.onProfileEdited(slotId); }
            catch (Throwable t) { Log.w("ProfileManager", "Listener.onProfileEdited (photo) threw: " + t.getMessage()); }
        }
    }

    /** Decode a slot's photo, or return null when it has none or decoding fails. */
    public Bitmap loadProfilePhoto2(int slotId) {
        // An out-of-range id yields an empty profile with no photo path, so the result is null.
        Profile p = getProfile(slotId);
        if (p.getPhotoPath() == null) return null;
        File f = new File(p.getPhotoPath());
        if (!f.exists()) return null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile also returns null for an unreadable file; catching Throwable covers
            // OutOfMemoryError on large images. Decoding runs on the caller's thread.
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (Throwable t) {
            Log.w("ProfileManager", "loadProfilePhoto(" + slotId + ") failed: " + t.getMessage());
            return null;
        }
    }

    // --- Profile bitmap photo ---------------------------------------------
    //
    // Each profile stores an optional photo. The file lives at
    // {@code cacheDir/profile_photos/p<slot>.png} and is referenced by
    // the profile record via {@link Profile#getPhotoPath()}.

    /** Resolve the photo File for a slot. Directory is auto-created. */
    public File photoFile(int slotId) {
        // The system may remove files under the cache directory, leaving a stored path that points
        // nowhere; readers check exists(). The mkdirs result is not checked.
        File dir = new File(context.getCacheDir(), "profile_photos");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "p" + slotId + ".png");
    }

    // --- Internals ---------------------------------------------------------

    /**
     * Load all 6 slot records from SharedPreferences, falling back to empty
     * {@link Profile} for any slot that hasn't been written or is corrupt.
     * Also runs the first-run migration: if {@code KEY_FIRST_RUN_MIGRATED}
     * is absent, slot 0 is named "Profile 1" when it isn't configured.
     */
    public final void loadSlots() {
        synchronized (this) {
            for (int i = 0; i < NUM_PROFILE_SLOTS; i++) {
                String raw = prefs.getString(KEY_PROFILE_PREFIX + i, null);
                if (raw == null) {
                    slots[i] = new Profile(i);
                    continue;
                }
                try {
                    JSONObject obj = new JSONObject(raw);
                    slots[i] = Profile.fromJson(i, obj);
                } catch (JSONException e) {
                    Log.w("ProfileManager", "Profile " + i + " corrupt \u2014 resetting: " + e.getMessage());
                    slots[i] = new Profile(i);
                }
            }
            // A stored id out of range falls back to slot 0; whether that slot is configured is
            // not checked.
            activeSlot = prefs.getInt(KEY_ACTIVE_SLOT, DEFAULT_ACTIVE_SLOT);
            if (activeSlot < 0 || activeSlot >= NUM_PROFILE_SLOTS) activeSlot = DEFAULT_ACTIVE_SLOT;

            // First-run migration: give slot 0 a default name.
            if (!prefs.getBoolean(KEY_FIRST_RUN_MIGRATED, false)) {
                Profile p0 = slots[0];
                if (p0 == null || !p0.isConfigured()) {
                    slots[0] = new Profile(0);
                    slots[0].setName("Profile 1");
                    persistSlot(0);
                }
                // This flag is written with apply(), not on the I/O thread. It is set even when
                // slot 0 was already configured, so the migration runs once.
                prefs.edit().putBoolean(KEY_FIRST_RUN_MIGRATED, true).apply();
                Log.d("ProfileManager", "First-run profile migration complete \u2014 slot 0 = 'Profile 1'");
            }
        }
    }

    /**
     * Async commit of the given slot's JSON. Serializes the body on the
     * caller's thread and runs the disk-write on the I/O thread
     * via {@link #commitAsync(SharedPreferences.Editor)}.
     */
    public final synchronized void persistSlot(int slotId) {
        // Serialised under the lock on the caller's thread, so the queued write holds the slot as
        // it was at this call. An out-of-range id throws, so callers check bounds first. On
        // JSONException the change lives in memory only.
        try {
            String raw = slots[slotId].toJson().toString();
            commitAsync(prefs.edit().putString(KEY_PROFILE_PREFIX + slotId, raw));
        } catch (JSONException e) {
            Log.e("ProfileManager", "Failed to persist slot " + slotId, e);
        }
    }

    /**
     * Asynchronously wipe a profile slot's scoped state. Runs
     * {@link ProfileBundle#clearSlot(Context, int)} on the ProfileManager
     * I/O thread.
     *
     * @param slotId slot to wipe
     * @param onDone optional runnable posted to the main thread on
     *               completion
     */
    public void wipeSlotAsync(final int slotId, final Runnable onDone) {
        // Runs on ProfileIO after earlier queued commits; slots and the stored record are not
        // touched. onDone is posted even if the wipe threw.
        ioExecutor.execute(() -> {
            try {
                com.renvaren.dmdplayground.profile.ProfileBundle.clearSlot(
                        context, slotId);
            } catch (Throwable t) {
                Log.e("ProfileManager",
                        "wipeSlotAsync " + slotId + " failed", t);
            }
            if (onDone != null) handler.post(onDone);
        });
    }

    /**
     * Asynchronously copy a slot into another via {@link #copyProfile} on
     * the I/O thread; {@code onDone} is posted to the main thread afterwards.
     */
    public void copyProfileAsync(final int fromSlot, final int toSlot,
                                  final Runnable onDone) {
        // copyProfile runs on the ProfileIO thread here, so its onProfileEdited callbacks fire on
        // that thread and the commit it queues runs only after this task ends. onDone is posted
        // even when the copy threw.
        ioExecutor.execute(() -> {
            try {
                copyProfile(fromSlot, toSlot);
            } catch (Throwable t) {
                Log.e("ProfileManager",
                        "copyProfileAsync " + fromSlot + " \u2192 " + toSlot + " failed", t);
            }
            if (onDone != null) handler.post(onDone);
        });
    }

    /**
     * Tell listeners that the given sections of the active slot changed.
     * No-op for a null or empty set.
     *
     * @param sections      the set of section IDs that changed
     */
    public void notifySectionsChanged(java.util.Set<String> sections) {
        if (sections == null || sections.isEmpty()) return;
        int active;
        synchronized (this) { active = activeSlot; }
        for (Listener l : listeners) {
            try { l.onActiveSectionsChanged(active, sections); }
            catch (Throwable t) {
                Log.w("ProfileManager",
                        "Listener.onActiveProfileSectionsChanged threw: " + t.getMessage());
            }
        }
    }
}

package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The portable profile unit: collect, apply, copy, clear and hash ONE slot's
 * settings state.
 *
 * A profile is the sum of {@code :pN}-suffixed SharedPreferences keys plus the
 * {@link Profile} name and vehicle. In a bundle the {@code prefs} member maps
 * each prefs file to its keys (suffix stripped), and each value is stored as a
 * typed pair {@code [tag, value]} with tag one of s, b, i, l, f or S.
 */
public abstract class ProfileBundle {

    private static final String TAG = "ProfileBundle";
    /**
     * applyBundle refuses any bundle whose schemaVersion is higher than this value; collect and
     * tombstoneEnvelope both write it.
     */
    private static final int    SCHEMA_VERSION    = 1;

    /** The fixed prefs files holding slot settings; remote_keymap* files are discovered on disk. */
    public static final String[] SLOT_PREF_FILES = {
        "DMDPlayground", "fuel_warnings", "map_warnings", "gpx_warnings",
        "online_layers", "road_zoom_prefs", "poi_zoom_prefs",
        "label_zoom_prefs", "map_scale_prefs",
        "AdventureSettings", "routing_profile_prefs", "quick_actions",
        "gpx_recording_state", "unit_utils_prefs", "display_utils_prefs",
        "HomeSettings", "TripData", "map_overlays",
        "auto_poi", "DeviceStore", "obd_user_config", "tpms_sensors",
        "camera_prefs", "FuelSimulator", "PowerBoxPrefs", "gpx_rerouting",
        "bmw_sync_box", "road_colour_prefs", "Maintenance", "home_obd_config",
    };

    /**
     * Prefs files that also hold global (non-slot) state. In copySlotPrefs's
     * legacy sweep only the catalog-listed unsuffixed keys of these files are
     * copied.
     */
    public static final Set<String> GLOBAL_PREF_FILES = new HashSet<>(Arrays.asList(
            "DMDPlayground", "unit_utils_prefs", "display_utils_prefs",
            "gpx_recording_state"));

    /** Top-level bundle members covered by the content hash, in the order they are written. */
    public static final String[] BUNDLE_KEYS = {
        "schemaVersion", "slotId", "displayName",
        "vehicleName", "photoSig", "prefs",
    };

    public static final class ApplyResult {
        public final boolean success;        // accepted & applied
        public final Set<String> appliedKeys;// prefs files changed, plus "__identity__" when name/vehicle changed
        public ApplyResult(boolean s, Set<String> k) { success = s; appliedKeys = k; }
    }

    /**
     * Apply a bundle onto local slot {@code slotId}.
     * Value-compare guarded and schemaVersion-gated.
     */
    public static ApplyResult applyBundle(Context ctx, JSONObject bundle) {
        Set<String> applied = new LinkedHashSet<>();
        final int slotId = bundle.optInt("slotId", -1);
        // Slots run 0 to 5; a bundle without slotId reads as -1 and is refused before anything is
        // written.
        if (slotId < 0 || slotId >= 6) {
            Log.w(TAG, "apply: bad slotId " + slotId + " — refusing");
            return new ApplyResult(false, applied);
        }
        int schema = bundle.optInt("schemaVersion", 0);
        // A missing schemaVersion reads as 0, so older or unversioned bundles pass; only a higher
        // version than this app's is refused.
        if (schema > SCHEMA_VERSION) {
            // Bundles written with a newer schema are refused.
            Log.w(TAG, "apply: schemaVersion " + schema + " > app's " + SCHEMA_VERSION + " — refusing");
            return new ApplyResult(false, applied);
        }

        final String sfx = ":p" + slotId;
        ProfileManager pm = ProfileManager.getInstance(ctx);

        // --- 1. profile name / vehicle (guarded by value); the photo is kept ---
        Profile live = pm.getProfile(slotId);
        // optString never yields null here, so a live null name or vehicle always counts as
        // different from the bundle's "" and triggers a save.
        String wantName = bundle.optString("displayName", "");
        String wantVeh  = bundle.optString("vehicleName", "");
        if (!equalsNullable(wantName, live.getName())
            || !equalsNullable(wantVeh, live.getVehicle())) {
            // A fresh Profile carries only name, vehicle and the live photo, so the photo always
            // survives an apply; bundles carry only photoSig.
            Profile np = new Profile(slotId);
            np.setName(wantName);
            np.setVehicle(wantVeh);
            if (live.getPhotoPath() != null) np.setPhotoPath(live.getPhotoPath());
            pm.saveProfile(np);
            applied.add("__identity__");
        }

        // --- 2. prefs ---
        JSONObject prefs = bundle.optJSONObject("prefs");
        // With no prefs member, every fixed slot file is applied as empty, which removes all of
        // this slot's keys in them.
        if (prefs == null) prefs = new JSONObject();

        // File universe = the fixed slot files, the remote_keymap* files on
        // disk and any remote_keymap* files named in the bundle. A file missing
        // from the bundle is applied as empty, which clears that slot's keys in it.
        Set<String> files = new LinkedHashSet<>(allPrefFiles(ctx));
        Iterator<String> nested = prefs.keys();
        while (nested.hasNext()) {
            String prefFile = nested.next();
            // Only remote_keymap* names are taken from the bundle. Other unknown file names are
            // ignored, and remote_keymap* files on disk that the bundle omits are applied as empty.
            if (prefFile.startsWith("remote_keymap")) files.add(prefFile);
        }

        for (String file : files) {
            SharedPreferences sp = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
            JSONObject obj = prefs.optJSONObject(file);
            if (obj == null) obj = new JSONObject();
            if (applyPrefsFile(file, sp, sfx, obj)) applied.add(file);
        }
        return new ApplyResult(true, applied);
    }

    /** Write one prefs file's slot-suffixed values, remove this slot's keys
     *  that the bundle doesn't declare (skipped overlay keys excepted), and
     *  return true if anything changed. */
    public static boolean applyPrefsFile(String prefFile, SharedPreferences sp,
                                          String sfx, JSONObject obj) {
        // One snapshot feeds both the removal pass and the value comparisons, and all edits go
        // through one editor and one commit per file.
        Map<String, ?> current = sp.getAll();
        SharedPreferences.Editor ed = sp.edit();
        boolean changed = false;
        Set<String> declaredSlotKeys = new HashSet<>();
        Iterator<String> deg = obj.keys();
        while (deg.hasNext()) declaredSlotKeys.add(deg.next() + sfx);

        // Removal runs first: any key of this slot the bundle doesn't declare is dropped.
        for (String fullKey : current.keySet()) {
            if (!fullKey.endsWith(sfx)) continue;
            // Local layout keys of map_overlays survive even when the bundle lacks them.
            if (isSkippedPrefKey(prefFile, fullKey)) continue;
            // A declared key whose pair is short, badly typed or has an unknown tag is neither
            // removed nor written, so its local value stays.
            if (declaredSlotKeys.contains(fullKey)) continue;
            ed.remove(fullKey);
            changed = true;
        }

        // Write every declared key whose value actually differs.
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Skipped overlay keys are never written from a bundle, even when declared.
            if (isSkippedOverlayKey(prefFile, key)) continue;
            String fullKey = key + sfx;
            JSONArray pair = obj.optJSONArray(key);
            if (pair == null || pair.length() < 2) continue;
            String type = pair.optString(0, "");
            Object curVal = current.get(fullKey);
            try {
                // A current value of a different runtime type always fails the comparison, so the
                // put replaces both type and value.
                switch (type) {
                    case "s": {
                        String v = pair.getString(1);
                        if (!v.equals(curVal)) { ed.putString(fullKey, v); changed = true; }
                        break;
                    }
                    case "b": {
                        boolean v = pair.getBoolean(1);
                        if (!(curVal instanceof Boolean) || (boolean) curVal != v) {
                            ed.putBoolean(fullKey, v); changed = true;
                        }
                        break;
                    }
                    case "i": {
                        int v = pair.getInt(1);
                        if (!(curVal instanceof Integer) || (int) curVal != v) {
                            ed.putInt(fullKey, v); changed = true;
                        }
                        break;
                    }
                    case "l": {
                        long v = pair.getLong(1);
                        if (!(curVal instanceof Long) || (long) curVal != v) {
                            ed.putLong(fullKey, v); changed = true;
                        }
                        break;
                    }
                    case "f": {
                        // Floats travel as JSON doubles. Float.compare treats NaN as equal to NaN,
                        // so an unchanged NaN is not rewritten each apply.
                        float v = (float) pair.getDouble(1);
                        if (!(curVal instanceof Float)
                            || Float.compare((float) curVal, v) != 0) {
                            ed.putFloat(fullKey, v); changed = true;
                        }
                        break;
                    }
                    case "S": {
                        JSONArray sa = pair.getJSONArray(1);
                        Set<String> next = new HashSet<>();
                        for (int j = 0; j < sa.length(); j++) next.add(sa.getString(j));
                        // Set equality ignores order, and duplicate array items collapse, so
                        // ["a","a"] matches a stored {"a"}.
                        if (!next.equals(curVal)) { ed.putStringSet(fullKey, next); changed = true; }
                        break;
                    }
                    default:
                        Log.w(TAG, "Skipping bundle key '" + key + "' — unknown type tag '" + type + "'");
                        break;
                }
            } catch (JSONException je) {
                Log.w(TAG, "Skipping bundle key '" + key + "' — decode failed: " + je.getMessage());
            }
        }
        // commit() is synchronous; the write must be on disk before the caller sees the result.
        if (changed && !ed.commit()) {
            Log.w(TAG, "applyFile: prefs commit failed — storage full?");
        }
        return changed;
    }

    /** Build the bundle of slot {@code slotId}. */
    public static JSONObject collect(Context ctx, int slotId, long updatedAt, String photoSig) {
        // updatedAt is written but is not in BUNDLE_KEYS, so it never affects the content hash.
        Profile profile = ProfileManager.getInstance(ctx).getProfile(slotId);
        String sfx = ":p" + slotId;
        JSONObject bundle = new JSONObject();
        try {
            bundle.put("schemaVersion", SCHEMA_VERSION);
            bundle.put("slotId", slotId);
            bundle.put("updatedAt", updatedAt);
            bundle.put("displayName", nullToEmpty(profile.getName()));
            bundle.put("vehicleName", nullToEmpty(profile.getVehicle()));
            bundle.put("photoSig", nullToEmpty(photoSig));
            JSONObject prefs = new JSONObject();
            for (String file : allPrefFiles(ctx)) {
                JSONObject values = collectPrefsFile(ctx.getSharedPreferences(file, Context.MODE_PRIVATE), sfx);
                // Files with no keys for this slot are omitted; applyBundle treats an absent fixed
                // or on-disk keymap file as empty, which gives the same result.
                if (values.length() > 0) {
                    prefs.put(file, values);
                }
            }
            bundle.put("prefs", prefs);
            return bundle;
        } catch (JSONException e) {
            Log.e(TAG, "collect(" + slotId + ") JSON build failed", e);
            // On a JSON failure the partly filled bundle is returned, not null.
            return bundle;
        }
    }

    /** The keys of one prefs file ending in {@code sfx}, suffix stripped, as typed pairs. */
    public static JSONObject collectPrefsFile(SharedPreferences sp, String sfx) {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            String fullKey = entry.getKey();
            if (!fullKey.endsWith(sfx)) continue;
            // Example: "zoom:p2" with sfx ":p2" is stored as "zoom".
            String key = fullKey.substring(0, fullKey.length() - sfx.length());
            try {
                JSONArray pair = encodeTypedValue(entry.getValue());
                // Values of unsupported types are dropped from the bundle.
                if (pair != null) out.put(key, pair);
            } catch (JSONException je) {
                Log.w(TAG, "Skipping pref key '" + fullKey + "' — JSON encode failed: " + je.getMessage());
            }
        }
        return out;
    }

    // --- Canonical JSON + hashing ---

    /** The canonical-JSON sink: {@link #writeCanonicalJson} emits into either
     *  a {@link DigestSink} or a {@link LengthCounter}. */
    public interface Sink {
        Sink append(char c);
        Sink appendText(String s);
    }

    /**
     * Number form: integers print as longs, integral doubles up to 2^53 in
     * magnitude print without a fractional part, other values via
     * Double.toString.
     */
    public static String formatNumber(Number n) {
        // Integers and longs print as plain digits, so 3 and 3.0 both hash as "3".
        if (n instanceof Integer || n instanceof Long) return Long.toString(n.longValue());
        double d = n.doubleValue();
        // 2^53 = 9007199254740992 is the largest magnitude below which every integer is exact in a
        // double. Examples: 3.0 gives "3", 2.5 gives "2.5", 1e20 gives "1.0E20", NaN gives "NaN".
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) <= 9007199254740992.0) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    /**
     * Emit canonical JSON (object keys sorted, no whitespace) into a sink.
     * {@link JSONObject#toString()} is not used because it makes no ordering
     * guarantee.
     */
    public static void writeCanonicalJson(Object node, Sink sink) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) keys.add(it.next());
            // Natural String order compares UTF-16 code units; any other hashing side must sort
            // the same way.
            Collections.sort(keys);
            sink.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sink.append(',');
                String k = keys.get(i);
                // quote() escapes the key so quotes or control chars cannot break the framing.
                sink.appendText(JSONObject.quote(k)).append(':');
                writeCanonicalJson(obj.get(k), sink);
            }
            sink.append('}');
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            sink.append('[');
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) sink.append(',');
                writeCanonicalJson(arr.get(i), sink);
            }
            sink.append(']');
        } else if (node instanceof String) {
            sink.appendText(JSONObject.quote((String) node));
        } else if (node == JSONObject.NULL) {
            sink.appendText("null");
        } else if (node instanceof Number) {
            // Numbers go through formatNumber so that a parsed int and a parsed double of equal
            // value print the same.
            sink.appendText(formatNumber((Number) node));
        } else {
            // Boolean or anything else scalar — Java toString is the JSON form.
            sink.appendText(node.toString());
        }
    }

    /**
     * Streams canonical JSON into a SHA-256 digest as UTF-8 in chunks of about
     * 8 KB, so the whole string is never materialised. A trailing high
     * surrogate is held back until its pair arrives. {@code byteCount} counts
     * the chars appended.
     */
    public static final class DigestSink implements Sink {
        public final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        public final StringBuilder buffer = new StringBuilder(8192 + 64);
        /**
         * Counts chars, not UTF-8 bytes; a two-byte char adds 1.
         */
        public long byteCount;

        public DigestSink() throws NoSuchAlgorithmException {}

        @Override
        public DigestSink append(char c) {
            buffer.append(c);
            byteCount += 1;
            // Flushing at 8192 chars keeps the buffer bounded for large bundles.
            if (buffer.length() >= 8192) flushBuffer(false);
            return this;
        }

        @Override
        public DigestSink appendText(String s) {
            int len = s.length();
            byteCount += len;
            int off = 0;
            while (off < len) {
                // Long strings are copied in 8192-char slices so the buffer never holds a whole
                // large value.
                int n = Math.min(len - off, 8192);
                buffer.append(s, off, off + n);
                off += n;
                if (buffer.length() >= 8192) flushBuffer(false);
            }
            return this;
        }

        public byte[] finish() {
            // The final flush passes a trailing lone surrogate through as it is.
            flushBuffer(true);
            return digest.digest();
        }

        public final void flushBuffer(boolean atEnd) {
            int len = buffer.length();
            // A pair split across two flushes would be encoded as two lone halves, giving
            // different bytes than the joined character.
            if (!atEnd && len > 0 && Character.isHighSurrogate(buffer.charAt(len - 1))) {
                len--; // hold the unpaired high surrogate for the next flush
            }
            if (len == 0) return;
            // Only the flushed prefix is encoded; the held surrogate stays in the buffer.
            digest.update(buffer.substring(0, len).getBytes(StandardCharsets.UTF_8));
            buffer.delete(0, len);
        }
    }

    /** Hex SHA-256 of the canonical bundle over {@link #BUNDLE_KEYS}, with
     *  skipped overlay keys stripped from {@code prefs}. */
    public static String computeHash(JSONObject bundle) {
        return computeBundleHash(bundle, false);
    }

    /** As {@link #computeHash} but over the RAW bundle, without the strip. */
    public static String computeRawHash(JSONObject bundle) {
        return computeBundleHash(bundle, true);
    }

    /**
     * raw=true hashes prefs as they are; raw=false first strips map_overlays layout keys, so two
     * devices differing only in layout hash equal.
     */
    public static String computeBundleHash(JSONObject bundle, boolean raw) {
        try {
            // Streamed through the digest rather than built as one string.
            DigestSink canon = new DigestSink();
            canon.append('{');
            boolean first = true;
            // The top level follows BUNDLE_KEYS order and is not sorted; reordering that array
            // changes every hash.
            for (String k : BUNDLE_KEYS) {
                // Absent members are skipped, not written as null, so a bundle without photoSig
                // hashes differently from one with photoSig "".
                if (!bundle.has(k)) continue;
                if (!first) canon.append(',');
                first = false;
                canon.appendText(JSONObject.quote(k)).append(':');
                Object value = bundle.get(k);
                // The strip works on a copy; the bundle itself is not changed.
                if (!raw && "prefs".equals(k) && value instanceof JSONObject) {
                    value = stripOverriddenPrefs((JSONObject) value);
                }
                writeCanonicalJson(value, canon);
            }
            canon.append('}');
            byte[] dig = canon.finish();
            // Diagnostic for bundles of a million chars or more.
            if (canon.byteCount >= 1000000) {
                // The report runs at most once per process because of the latch in
                // reportLargeBundle.
                reportLargeBundle(bundle, canon.byteCount);
            }
            StringBuilder sb = new StringBuilder(dig.length * 2);
            // The result is always 64 lowercase hex chars.
            for (byte b : dig) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "contentHash failed: " + e.getMessage());
            // This string comes from the clock, not the content, so it differs from every real
            // hash and usually from other fallbacks too.
            return "fallback-" + System.currentTimeMillis();
        }
    }

    /** As {@link #computeHash}, but with {@code photoSig} set to "". Returns "" on a JSON failure. */
    public static String computeHashWithoutPhotoSig(JSONObject bundle) {
        try {
            // Only hashed members are copied, so the caller's bundle keeps its photoSig.
            JSONObject copy = new JSONObject();
            for (String k : BUNDLE_KEYS) {
                if (bundle.has(k)) copy.put(k, bundle.get(k));
            }
            // photoSig is set to "" rather than removed, so it still contributes "photoSig":"" to
            // the hash.
            copy.put("photoSig", "");
            return computeBundleHash(copy, false);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Copy every {@code :p<fromSlot>} key to {@code :p<toSlot>}, replacing the
     * target slot's keys. From slot 0 the unsuffixed legacy keys without a
     * {@code :p0} twin are copied too; in the global files only those the
     * catalog lists.
     */
    public static void copySlotPrefs(Context ctx, int fromSlot, int toSlot) {
        // A copy onto itself or with a slot outside 0 to 5 does nothing.
        if (fromSlot == toSlot || fromSlot < 0 || fromSlot >= 6 || toSlot < 0 || toSlot >= 6) return;
        String fromSfx = ":p" + fromSlot;
        String toSfx = ":p" + toSlot;
        Map<String, Set<String>> catalog = null;
        // The catalog is needed only for the slot-0 legacy sweep; if it cannot load, no unsuffixed
        // key of a global file is copied.
        if (fromSlot == 0) {
            try {
                catalog = SettingsCatalog.prefsKeysByFile(ctx);
            } catch (Throwable t) {
                Log.w(TAG, "copySlotPrefs: catalog unavailable — legacy sweep limited to pure profile files: "
                        + t.getMessage());
                catalog = null;
            }
        }
        int copied = 0;
        for (String file : allPrefFiles(ctx)) {
            SharedPreferences sp = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
            Map<String, ?> all = sp.getAll();
            // The snapshot is read once; the clear, copy and legacy passes below all test this
            // same map.
            if (all.isEmpty()) continue;
            SharedPreferences.Editor ed = sp.edit();
            boolean changed = false;
            for (String key : all.keySet()) {
                // Target keys are queued for removal first; a later put of the same key in this
                // editor replaces that removal, so only target keys missing from the source
                // vanish.
                if (key.endsWith(toSfx)) {
                    ed.remove(key);
                    changed = true;
                }
            }
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                if (!key.endsWith(fromSfx)) continue;
                if (putTypedValue(ed, key.substring(0, key.length() - fromSfx.length()).concat(toSfx),
                        entry.getValue())) {
                    copied++;
                    changed = true;
                }
            }
            // Legacy sweep, for example: "zoom" alone is copied as "zoom:p3", but "zoom" with a
            // "zoom:p0" twin is skipped because the suffixed value already won.
            if (fromSlot == 0) {
                boolean global = GLOBAL_PREF_FILES.contains(file);
                Set<String> globalKeys = catalog != null ? catalog.get(file) : null;
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String key = entry.getKey();
                    // Keys for any slot are skipped here, including other slots' keys.
                    if (hasSlotSuffix(key)) continue;
                    if (all.containsKey(key + fromSfx)) continue;
                    // In global files only catalog-listed keys are copied; everything else there
                    // is app-wide state.
                    if (global && (globalKeys == null || !globalKeys.contains(key))) continue;
                    if (putTypedValue(ed, key + toSfx, entry.getValue())) {
                        copied++;
                        changed = true;
                    }
                }
            }
            // Unsupported value types are not counted and do not mark the file as changed.
            if (changed && !ed.commit()) {
                Log.w(TAG, "copySlotPrefs: commit failed for '" + file + "' — storage full?");
            }
        }
        Log.i(TAG, "copySlotPrefs " + fromSlot + " → " + toSlot + ": " + copied + " keys copied");
    }

    /** Names of the remote_keymap* prefs files present on disk. */
    public static List<String> discoverRemoteKeymapFiles(Context ctx) {
        List<String> names = new ArrayList<>();
        try {
            // Only files already on disk are found; a keymap with no file yet is not listed.
            File[] files = new File(ctx.getApplicationInfo().dataDir, "shared_prefs").listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.endsWith(".xml") && name.startsWith("remote_keymap")) {
                        // Drops the 4-char ".xml", so "remote_keymap_a.xml" becomes
                        // "remote_keymap_a".
                        names.add(name.substring(0, name.length() - 4));
                    }
                }
            }
            return names;
        } catch (Exception e) {
            Log.w(TAG, "discoverRemoteKeymapFiles failed: " + e.getMessage());
            // On failure the names gathered so far are returned.
            return names;
        }
    }

    /** A prefs value as a typed pair, or null for an unsupported type. */
    public static JSONArray encodeTypedValue(Object value) throws JSONException {
        JSONArray pair = new JSONArray();
        if (value instanceof String) {
            pair.put("s").put((String) value);
            return pair;
        }
        if (value instanceof Boolean) {
            pair.put("b").put(((Boolean) value).booleanValue());
            return pair;
        }
        if (value instanceof Integer) {
            pair.put("i").put(((Integer) value).intValue());
            return pair;
        }
        if (value instanceof Long) {
            pair.put("l").put(((Long) value).longValue());
            return pair;
        }
        if (value instanceof Float) {
            // Floats are written as doubles; applyPrefsFile narrows them back with a cast.
            pair.put("f").put(((Float) value).doubleValue());
            return pair;
        }
        if (value instanceof Set) {
            JSONArray items = new JSONArray();
            for (Object item : (Set<?>) value) {
                // Non-string set members are dropped.
                if (item instanceof String) items.put((String) item);
            }
            pair.put("S").put(items);
            return pair;
        }
        // A null value also lands here.
        return null;
    }

    public static boolean equalsNullable(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /** True when the key ends in {@code :p} followed by at least one digit. */
    public static boolean hasSlotSuffix(String key) {
        // lastIndexOf means only the final ":p" counts: "a:p3" and "a:p12" are true, while "a:p",
        // "a:px" and "a:p1:pz" are false.
        int pos = key.lastIndexOf(":p");
        if (pos >= 0) {
            pos += 2;
            if (pos < key.length()) {
                for (; pos < key.length(); pos++) {
                    if (!Character.isDigit(key.charAt(pos))) return false;
                }
                return true;
            }
        }
        return false;
    }

    /** map_overlays layout keys (orientation-specific, card position/scale/alignment)
     *  that are neither applied from a bundle nor hashed. */
    public static boolean isSkippedOverlayKey(String prefFile, String key) {
        // Only map_overlays has skipped keys; a null key is never skipped.
        if (key == null || !"map_overlays".equals(prefFile)) return false;
        if (key.contains("_port_") || key.contains("_land_")) return true;
        // Example: "card_speed_x" and "card_speed_align" are skipped, "card_speed_color" is not.
        if (key.startsWith("card_")
                && (key.endsWith("_x") || key.endsWith("_y") || key.endsWith("_scale") || key.endsWith("_align"))) {
            return true;
        }
        return key.equals("progress_card_scale") || key.equals("nav_instruction_align");
    }

    /** {@link #isSkippedOverlayKey} for a key that may carry a {@code :pN} suffix. */
    public static boolean isSkippedPrefKey(String prefFile, String fullKey) {
        if (fullKey == null) return false;
        // Cuts at the last ":p" whether or not digits follow; a key without ":p" is tested whole.
        int pos = fullKey.lastIndexOf(":p");
        return isSkippedOverlayKey(prefFile, pos >= 0 ? fullKey.substring(0, pos) : fullKey);
    }

    /** The fixed slot files plus the remote_keymap* files on disk. */
    public static List<String> allPrefFiles(Context ctx) {
        List<String> files = new ArrayList<>(Arrays.asList(SLOT_PREF_FILES));
        // Fixed files come first in their declared order; a keymap file already listed is not
        // added twice.
        for (String name : discoverRemoteKeymapFiles(ctx)) {
            if (!files.contains(name)) files.add(name);
        }
        return files;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Put a prefs value by its runtime type; false for an unsupported type. */
    public static boolean putTypedValue(SharedPreferences.Editor ed, String key, Object value) {
        if (value instanceof String) {
            ed.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            ed.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            ed.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            ed.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            ed.putFloat(key, (Float) value);
        } else {
            // Non-string set members are dropped, as in encodeTypedValue.
            if (!(value instanceof Set)) return false;
            Set<String> items = new HashSet<>();
            for (Object item : (Set<?>) value) {
                if (item instanceof String) items.add((String) item);
            }
            ed.putStringSet(key, items);
        }
        return true;
    }

    /** Process-lifetime latch: the large-bundle diagnostic fires at most once per process. */
    public static final AtomicBoolean largeBundleReportedThisProcess = new AtomicBoolean();

    /** Diagnostic for an oversized bundle: logs and reports its size and the
     *  five largest prefs values by canonical length. */
    public static void reportLargeBundle(JSONObject bundle, long bytes) {
        // The latch is set before the work, so a failed report is not retried in this process.
        if (!largeBundleReportedThisProcess.compareAndSet(false, true)) return;
        try {
            JSONObject prefs = bundle.optJSONObject("prefs");
            List<Object[]> leaves = new ArrayList<>();
            if (prefs != null) {
                for (Iterator<String> fi = prefs.keys(); fi.hasNext(); ) {
                    String file = fi.next();
                    JSONObject keys = prefs.optJSONObject(file);
                    if (keys == null) continue;
                    for (Iterator<String> ki = keys.keys(); ki.hasNext(); ) {
                        String k = ki.next();
                        // Each value is measured in canonical chars, the same form the hash
                        // consumes.
                        LengthCounter lc = new LengthCounter();
                        writeCanonicalJson(keys.get(k), lc);
                        leaves.add(new Object[]{file + "/" + k, lc.length});
                    }
                }
            }
            // Sorted largest first.
            leaves.sort((a, b) -> Long.compare((long) b[1], (long) a[1]));
            StringBuilder top = new StringBuilder();
            for (int i = 0; i < Math.min(5, leaves.size()); i++) {
                if (i > 0) top.append(';');
                // Integer division: a value under 1024 chars shows as 0KB.
                top.append(leaves.get(i)[0]).append('=').append((long) leaves.get(i)[1] / 1024).append("KB");
            }
            JSONObject report = new JSONObject();
            report.put("slot", bundle.optInt("slotId", -1));
            report.put("bundle_kb", bytes / 1024);
            report.put("big_keys", top.toString());
            Log.w(TAG, "Large profile bundle: " + (bytes / 1024) + " KB, " + top);
            // Any Throwable is caught, so the diagnostic can never fail the hash that triggered
            // it.
            CrashReporter.writeProfileSyncReport("bundle_large", report);
        } catch (Throwable t) {
            Log.w(TAG, "reportLargeBundle failed: " + t.getMessage());
        }
    }

    /** Envelope marking slot {@code slotId} as deleted. */
    public static JSONObject tombstoneEnvelope(int slotId, long updatedAt) {
        // A tombstone has no name or prefs, so computeHash over it covers only schemaVersion and
        // slotId. The slot range is not checked here.
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("schemaVersion", SCHEMA_VERSION);
            envelope.put("slotId", slotId);
            envelope.put("updatedAt", updatedAt);
            envelope.put("deleted", true);
            return envelope;
        } catch (JSONException e) {
            Log.e(TAG, "tombstoneEnvelope(" + slotId + ") JSON build failed", e);
            return envelope;
        }
    }

    /** Remove every {@code :p<slotId>} key from all prefs files, then the profile itself. */
    public static void clearSlot(Context ctx, int slotId) {
        // A slot outside 0 to 5 does nothing, and the profile is left in place.
        if (slotId < 0 || slotId >= 6) return;
        String sfx = ":p" + slotId;
        for (String file : allPrefFiles(ctx)) {
            boolean changed = false;
            SharedPreferences sp = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // Each file is cleared with its own commit; a failure is logged and the loop goes on.
            for (String key : sp.getAll().keySet()) {
                if (key.endsWith(sfx)) {
                    ed.remove(key);
                    changed = true;
                }
            }
            if (changed && !ed.commit()) {
                Log.w(TAG, "clear: prefs commit failed for '" + file + "' — storage full?");
            }
        }
        // The profile is deleted only after all prefs files have been processed.
        ProfileManager.getInstance(ctx).clearSlot(slotId);
    }

    /** Copy of a bundle's prefs without the skipped overlay keys; files left empty are dropped. */
    public static JSONObject stripOverriddenPrefs(JSONObject prefs) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> files = prefs.keys();
        while (files.hasNext()) {
            String file = files.next();
            JSONObject values = prefs.optJSONObject(file);
            // A file member that is not an object is copied unchanged.
            if (values == null) {
                out.put(file, prefs.get(file));
                continue;
            }
            JSONObject kept = new JSONObject();
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!isSkippedOverlayKey(file, key)) kept.put(key, values.get(key));
            }
            // A file holding only skipped keys is dropped, so it hashes the same as an absent
            // file.
            if (kept.length() > 0) out.put(file, kept);
        }
        return out;
    }

    /** Counts canonical-JSON length without allocating the string. */
    public static final class LengthCounter implements Sink {
        /**
         * Counts UTF-16 chars, matching DigestSink.byteCount.
         */
        public long length;
        public LengthCounter() {}
        @Override public LengthCounter append(char c) { length += 1; return this; }
        @Override public LengthCounter appendText(String s) { length += s.length(); return this; }
    }
}

/*
 * Persists the roadbook screen's settings and per-file view state in one private SharedPreferences
 * store, and reads each value with a fixed default when its key is absent. Simple flags and
 * numbers use one key each. Per-instrument, per-action and per-file entries build their key by
 * appending an id, an enum name or a file key to a prefix. Float settings are clamped both when
 * written and when read. Hardware-key bindings support lookup from action to key and from key to
 * action over the same keys.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper around SharedPreferences for all roadbook preferences.
 *
 * Per-action hardware keys are stored under "rb_key_<ACTION_NAME>" with int value.
 * Last loaded file path is stored under "last_file_path".
 */
public class RoadbookPrefs {
    /**
     * Scroll amount range used by clamp in both getScrollAmount and setScrollAmount; the default
     * 0.18 lies inside it.
     */
    public static final float DEFAULT_SCROLL_AMOUNT = 0.18f;
    public static final float MIN_SCROLL_AMOUNT = 0.05f;
    public static final float MAX_SCROLL_AMOUNT = 0.5f;
    /**
     * Correction factor range, also enforced on both read and write; the default 1.0 is also what
     * non-positive stored values are mapped to.
     */
    public static final float DEFAULT_CORRECTION_FACTOR = 1.0f;
    public static final float MIN_CORRECTION_FACTOR = 0.8f;
    public static final float MAX_CORRECTION_FACTOR = 1.2f;

    /**
     * Every key below shares this one file, so the prefixes for per-id entries must stay distinct
     * to keep their keys from colliding.
     */
    private static final String PREFS_NAME = "roadbook_prefs";

    // General
    private static final String KEY_LAST_FILE        = "last_file_path";
    private static final String KEY_LAST_HUB_ID      = "last_hub_id";
    private static final String KEY_LAST_NAME        = "last_file_name";
    private static final String KEY_SHOW_PARTIALS    = "show_partials";
    private static final String KEY_TOTAL_SINGLE_DECIMAL = "total_single_decimal";
    private static final String KEY_PARTIAL_SINGLE_DECIMAL = "partial_single_decimal";
    private static final String KEY_SHOW_ONSCREEN_BUTTONS = "show_onscreen_buttons";
    private static final String KEY_AUTO_FOLLOW = "auto_follow";
    private static final String KEY_SCROLL_AMOUNT = "scroll_amount";
    private static final String KEY_SCROLL_ONE_ROW = "scroll_one_row";
    private static final String KEY_CORRECTION_FACTOR = "correction_factor";
    private static final String KEY_KEY_REPEAT_ENABLED = "key_repeat_enabled";
    private static final String KEY_KEY_REPEAT_INTERVAL = "key_repeat_interval_ms";

    /**
     * Returned by getKeyRepeatIntervalMs until an interval has been stored.
     */
    public static final int DEFAULT_KEY_REPEAT_MS = 250;
    private static final String KEY_HIDE_INSTRUMENTS = "hide_instruments";

    private static final String KEY_INVERT_PAPER = "invert_paper";
    private static final String KEY_COLOR_MATCH_CAP_PARTIAL = "color_match_cap_partial";
    private static final String KEY_AUTO_RESET_PARTIAL_WP = "auto_reset_partial_wp";
    /**
     * Prefixed keys are built by plain concatenation, e.g. instrument id "speed" gives the key
     * "inst_show_speed".
     */
    private static final String KEY_INST_PREFIX = "inst_show_";   // + instrument id
    private static final String KEY_RB_KEY_PREFIX = "rb_key_";    // + action name

    private final SharedPreferences prefs;

    public RoadbookPrefs(Context context) {
        // The application context is used so this wrapper keeps no reference to an Activity;
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isShowPartials() {
        // Defaults to true, as do auto-reset on waypoint, instrument visibility and auto-follow;
        // the remaining flags here default to false.
        return prefs.getBoolean(KEY_SHOW_PARTIALS, true);
    }

    public void setShowPartials(boolean show) {
        // Each setter opens its own editor and commits with apply, which updates memory at once
        // and writes to disk in the background, so a following getter already sees the new value.
        prefs.edit().putBoolean(KEY_SHOW_PARTIALS, show).apply();
    }

    public boolean isTotalSingleDecimal() {
        return prefs.getBoolean(KEY_TOTAL_SINGLE_DECIMAL, false);
    }

    public void setTotalSingleDecimal(boolean singleDecimal) {
        prefs.edit().putBoolean(KEY_TOTAL_SINGLE_DECIMAL, singleDecimal).apply();
    }

    public boolean isPartialSingleDecimal() {
        return prefs.getBoolean(KEY_PARTIAL_SINGLE_DECIMAL, false);
    }

    public void setPartialSingleDecimal(boolean singleDecimal) {
        prefs.edit().putBoolean(KEY_PARTIAL_SINGLE_DECIMAL, singleDecimal).apply();
    }

    public boolean isShowOnScreenButtons() {
        return prefs.getBoolean(KEY_SHOW_ONSCREEN_BUTTONS, false);
    }

    public void setShowOnScreenButtons(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_ONSCREEN_BUTTONS, show).apply();
    }

    public boolean isHideInstruments() {
        return prefs.getBoolean(KEY_HIDE_INSTRUMENTS, false);
    }

    public void setHideInstruments(boolean hide) {
        prefs.edit().putBoolean(KEY_HIDE_INSTRUMENTS, hide).apply();
    }

    public boolean isInvertPaper() {
        return prefs.getBoolean(KEY_INVERT_PAPER, false);
    }

    public void setInvertPaper(boolean invert) {
        prefs.edit().putBoolean(KEY_INVERT_PAPER, invert).apply();
    }

    public boolean isColorMatchCapPartial() {
        return prefs.getBoolean(KEY_COLOR_MATCH_CAP_PARTIAL, false);
    }

    public void setColorMatchCapPartial(boolean enabled) {
        prefs.edit().putBoolean(KEY_COLOR_MATCH_CAP_PARTIAL, enabled).apply();
    }

    private static final String KEY_CAP_CARD_HDG_BIG = "cap_card_hdg_big";

    public boolean isCapCardHdgBig() {
        return prefs.getBoolean(KEY_CAP_CARD_HDG_BIG, false);
    }

    public void setCapCardHdgBig(boolean enabled) {
        prefs.edit().putBoolean(KEY_CAP_CARD_HDG_BIG, enabled).apply();
    }

    public boolean isAutoResetPartialOnWaypoint() {
        return prefs.getBoolean(KEY_AUTO_RESET_PARTIAL_WP, true);
    }

    public void setAutoResetPartialOnWaypoint(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_RESET_PARTIAL_WP, enabled).apply();
    }

    public boolean isInstrumentVisible(String instrumentId) {
        // Defaults to visible, so an instrument id that was never toggled is shown.
        return prefs.getBoolean(KEY_INST_PREFIX + instrumentId, true);
    }

    public void setInstrumentVisible(String instrumentId, boolean visible) {
        prefs.edit().putBoolean(KEY_INST_PREFIX + instrumentId, visible).apply();
    }
    private static final String KEY_AUTO_CHRONO = "auto_chrono";

    public boolean isAutoChrono() {
        return prefs.getBoolean(KEY_AUTO_CHRONO, false);
    }

    public void setAutoChrono(boolean on) {
        prefs.edit().putBoolean(KEY_AUTO_CHRONO, on).apply();
    }

    public boolean isAutoFollowEnabled() {
        return prefs.getBoolean(KEY_AUTO_FOLLOW, true);
    }

    public void setAutoFollowEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_FOLLOW, enabled).apply();
    }

    public float getScrollAmount() {
        float value = prefs.getFloat(KEY_SCROLL_AMOUNT, DEFAULT_SCROLL_AMOUNT);
        // The stored value is clamped again on read, so a stored 0.9 comes back as 0.5 and 0.01 as
        // 0.05.
        return clamp(value, MIN_SCROLL_AMOUNT, MAX_SCROLL_AMOUNT);
    }

    public void setScrollAmount(float value) {
        // Clamped before storing, so what is written already lies within 0.05..0.5.
        prefs.edit().putFloat(KEY_SCROLL_AMOUNT, clamp(value, MIN_SCROLL_AMOUNT, MAX_SCROLL_AMOUNT)).apply();
    }

    public boolean isScrollOneRow() {
        return prefs.getBoolean(KEY_SCROLL_ONE_ROW, false);
    }

    public void setScrollOneRow(boolean enabled) {
        prefs.edit().putBoolean(KEY_SCROLL_ONE_ROW, enabled).apply();
    }

    public float getCorrectionFactor() {
        float value = prefs.getFloat(KEY_CORRECTION_FACTOR, DEFAULT_CORRECTION_FACTOR);
        // A zero or negative value is treated as unset and mapped to 1.0 before clamping; without
        // this step, 0 would clamp up to 0.8. Example: a stored 1.5 reads as 1.2, and a stored -1
        // reads as 1.0.
        if (value <= 0f) value = DEFAULT_CORRECTION_FACTOR;
        return clamp(value, MIN_CORRECTION_FACTOR, MAX_CORRECTION_FACTOR);
    }

    public void setCorrectionFactor(float factor) {
        // The setter has no non-positive special case, so passing 0 stores 0.8, while the getter
        // would have mapped a stored 0 to 1.0.
        prefs.edit().putFloat(KEY_CORRECTION_FACTOR, clamp(factor, MIN_CORRECTION_FACTOR, MAX_CORRECTION_FACTOR)).apply();
    }

    public boolean isKeyRepeatEnabled() {
        return prefs.getBoolean(KEY_KEY_REPEAT_ENABLED, false);
    }

    public void setKeyRepeatEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_KEY_REPEAT_ENABLED, enabled).apply();
    }

    public int getKeyRepeatIntervalMs() {
        return prefs.getInt(KEY_KEY_REPEAT_INTERVAL, DEFAULT_KEY_REPEAT_MS);
    }

    public void setKeyRepeatIntervalMs(int ms) {
        prefs.edit().putInt(KEY_KEY_REPEAT_INTERVAL, ms).apply();
    }

    // ── Auto-restore ─────────────────────────────────────────────────────────

    /** Returns the last loaded file's path, or null if nothing saved. */
    public String getLastFilePath() {
        return prefs.getString(KEY_LAST_FILE, null);
    }

    public void setLastFilePath(String path) {
        // Clearing the path also drops the display name and hub id in one edit, so they never
        // outlive their file. A non-null path only overwrites the path; name and hub id come from
        // their own setters.
        if (path == null) {
            prefs.edit()
                    .remove(KEY_LAST_FILE)
                    .remove(KEY_LAST_NAME)
                    .remove(KEY_LAST_HUB_ID)
                    .apply();
        } else {
            prefs.edit().putString(KEY_LAST_FILE, path).apply();
        }
    }

    /** Returns the hub ID of the last loaded route, or null if nothing saved. */
    public String getLastHubId() {
        return prefs.getString(KEY_LAST_HUB_ID, null);
    }

    public void setLastHubId(String hubId) {
        if (hubId == null) {
            // Removing the key, rather than storing a value, makes getLastHubId fall back to its
            // null default.
            prefs.edit().remove(KEY_LAST_HUB_ID).apply();
        } else {
            prefs.edit().putString(KEY_LAST_HUB_ID, hubId).apply();
        }
    }

    /** Returns the display name of the last loaded file, or null if nothing saved. */
    public String getLastDisplayName() {
        return prefs.getString(KEY_LAST_NAME, null);
    }

    public void setLastDisplayName(String name) {
        if (name == null) {
            prefs.edit().remove(KEY_LAST_NAME).apply();
        } else {
            prefs.edit().putString(KEY_LAST_NAME, name).apply();
        }
    }

    // ── Per-file roadbook scroll position ────────────────────────────────────

    private static final String KEY_SCROLL_IDX_PREFIX = "rb_scroll_idx_";
    private static final String KEY_SCROLL_OFF_PREFIX = "rb_scroll_off_";

    public void setRoadbookScroll(String fileKey, int index, int offset) {
        // A null file key writes nothing; otherwise index and offset go into one editor, so they
        // are applied together.
        if (fileKey == null) return;
        prefs.edit()
                .putInt(KEY_SCROLL_IDX_PREFIX + fileKey, index)
                .putInt(KEY_SCROLL_OFF_PREFIX + fileKey, offset)
                .apply();
    }

    public int getRoadbookScrollIndex(String fileKey) {
        // -1 means no position was saved for this file, which keeps it distinct from a saved index
        // 0.
        if (fileKey == null) return -1;
        return prefs.getInt(KEY_SCROLL_IDX_PREFIX + fileKey, -1);
    }

    public int getRoadbookScrollOffset(String fileKey) {
        if (fileKey == null) return 0;
        return prefs.getInt(KEY_SCROLL_OFF_PREFIX + fileKey, 0);
    }

    // ── Per-file PDF view state (page + zoom + pan + view size) ──────────────

    private static final String KEY_PDF_PREFIX = "rb_pdf_";

    public void setPdfViewState(String fileKey, int pageIndex, float zoom,
                                 float xOff, float yOff, int viewW, int viewH) {
        // All six values are written in one editor and one apply, under keys made of "rb_pdf_", a
        // field tag and the file key.
        if (fileKey == null) return;
        prefs.edit()
                .putInt(KEY_PDF_PREFIX + "page_" + fileKey, pageIndex)
                .putFloat(KEY_PDF_PREFIX + "zoom_" + fileKey, zoom)
                .putFloat(KEY_PDF_PREFIX + "xoff_" + fileKey, xOff)
                .putFloat(KEY_PDF_PREFIX + "yoff_" + fileKey, yOff)
                .putInt(KEY_PDF_PREFIX + "vw_" + fileKey, viewW)
                .putInt(KEY_PDF_PREFIX + "vh_" + fileKey, viewH)
                .apply();
    }

    public boolean hasPdfViewState(String fileKey) {
        // Checks only the zoom key, relying on setPdfViewState always writing all six values
        // together.
        return fileKey != null && prefs.contains(KEY_PDF_PREFIX + "zoom_" + fileKey);
    }

    public int getPdfPage(String fileKey) {
        // The PDF getters fall back to page 0, zoom 1, zero offsets and zero view size when the
        // file key is null or nothing was saved.
        if (fileKey == null) return 0;
        return prefs.getInt(KEY_PDF_PREFIX + "page_" + fileKey, 0);
    }

    public float getPdfZoom(String fileKey) {
        if (fileKey == null) return 1f;
        return prefs.getFloat(KEY_PDF_PREFIX + "zoom_" + fileKey, 1f);
    }

    public float getPdfXOff(String fileKey) {
        if (fileKey == null) return 0f;
        return prefs.getFloat(KEY_PDF_PREFIX + "xoff_" + fileKey, 0f);
    }

    public float getPdfYOff(String fileKey) {
        if (fileKey == null) return 0f;
        return prefs.getFloat(KEY_PDF_PREFIX + "yoff_" + fileKey, 0f);
    }

    public int getPdfViewW(String fileKey) {
        if (fileKey == null) return 0;
        return prefs.getInt(KEY_PDF_PREFIX + "vw_" + fileKey, 0);
    }

    public int getPdfViewH(String fileKey) {
        if (fileKey == null) return 0;
        return prefs.getInt(KEY_PDF_PREFIX + "vh_" + fileKey, 0);
    }

    // ── Per-action hardware-key bindings ────────────────────────────────────

    /** Returns the currently bound keyCode for an action, or 0 if unbound. */
    public int getActionKey(RoadbookCommand action) {
        // The key uses the enum constant's name(), so renaming a RoadbookCommand constant orphans
        // its stored binding.
        return prefs.getInt(KEY_RB_KEY_PREFIX + action.name(), 0);
    }

    /** Bind a hardware keyCode to an action (overwrites any previous binding). */
    public void setActionKey(RoadbookCommand action, int keyCode) {
        // Storing keyCode 0 reads back exactly like an unbound action. Other actions bound to the
        // same keyCode keep it; clearKey removes those.
        prefs.edit().putInt(KEY_RB_KEY_PREFIX + action.name(), keyCode).apply();
    }

    /** Remove the binding for an action (sets it to unbound). */
    public void clearActionKey(RoadbookCommand action) {
        prefs.edit().remove(KEY_RB_KEY_PREFIX + action.name()).apply();
    }

    /** Remove any action binding that currently uses the given keyCode. */
    public void clearKey(int keyCode) {
        // All matches are removed through one editor and applied once; the loop reads committed
        // values, which pending removals do not change.
        SharedPreferences.Editor ed = prefs.edit();
        for (RoadbookCommand a : RoadbookCommand.values()) {
            // With keyCode 0, every unbound action matches its default and its already absent key
            // is removed again; bindings to other codes stay untouched.
            if (prefs.getInt(KEY_RB_KEY_PREFIX + a.name(), 0) == keyCode) {
                ed.remove(KEY_RB_KEY_PREFIX + a.name());
            }
        }
        ed.apply();
    }

    /** Reverse lookup: keyCode → action, or null. */
    public RoadbookCommand lookupAction(int keyCode) {
        // Returns early for 0, because every unbound action reads 0 by default and the first one
        // would otherwise match.
        if (keyCode == 0) return null;
        // If several actions share a keyCode, the first in RoadbookCommand declaration order wins.
        for (RoadbookCommand a : RoadbookCommand.values()) {
            if (prefs.getInt(KEY_RB_KEY_PREFIX + a.name(), 0) == keyCode) {
                return a;
            }
        }
        return null;
    }

    private static final String KEY_CAP_CARD_ON_TOP = "cap_card_on_top";
    private static final String KEY_WP_BADGE_SIZE = "wp_badge_size";
    private static final String KEY_AUTO_FOLLOW_TOP = "auto_follow_top";
    private static final String KEY_TINT_MODE = "tint_mode";
    private static final String KEY_TINT_LEVEL = "tint_level";

    public boolean isCapCardOnTop() {
        return prefs.getBoolean(KEY_CAP_CARD_ON_TOP, false);
    }

    /** The size mode of the waypoint number badges on the cards. */
    public int getWpBadgeSize() {
        return prefs.getInt(KEY_WP_BADGE_SIZE, 0);
    }

    /** The tracker's advance mode: 0 follows the target as it is reached (RoadbookTracker's modes). */
    public int getAutoFollowTop() {
        return prefs.getInt(KEY_AUTO_FOLLOW_TOP, 0);
    }

    /** 1 lays a tint of getTintLevel over the roadbook; 0 shows it plain. */
    public int getTintMode() {
        return prefs.getInt(KEY_TINT_MODE, 0);
    }

    /** Tint strength in percent, 0..100. */
    public int getTintLevel() {
        // Defaults to 30 percent when no level is stored.
        return prefs.getInt(KEY_TINT_LEVEL, 30);
    }

    /** A warm night tint whose alpha follows the level in percent. */
    public static int tintColor(int level) {
        // The level is clamped to 0..100 and scaled to 0..255. For example, level 30 gives 30 *
        // 2.55 = 76.5, rounded to 77, and level 150 clamps to 100 and gives 255.
        int alpha = Math.round(Math.max(0, Math.min(100, level)) * 2.55f);
        // The alpha fills the top byte of an ARGB int, and the fixed colour fills the low 24 bits.
        return (alpha << 24) | 0xFF6A00;
    }

    /**
     * Returns value unchanged when min <= value <= max. A NaN fails both comparisons and is
     * returned as it is.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}

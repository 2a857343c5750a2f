/*
 * Lets the user tag a track in six category slots and shows the choices as rows in a
 * SelectionPanel, driven by panel callbacks and back/escape keys. Each refresh rebuilds the flat
 * items/itemGroups lists from TrackAttributes and pushes a PanelState, recording in rowItemIndex
 * which item each visible row stands for. Confirming a row reports its tag through Callback2. A
 * later selectTrack or startSelection call stores a label in slotSelections and starts a
 * once-a-second countdown on the main-thread Handler. When the countdown ends, focus moves to the
 * next empty slot, or onTimeout fires when none is left. While picking, each user action re-arms a
 * 12-second inactivity timeout.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.StringIds;
import com.renvaren.dmdplayground.StringResources;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.KeyHandler;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.bt;

public class HazardPickerView implements KeyHandler, SelectionPanel.PanelListener {

    /**
     * One slot per category; PROGRESS_COLORS and LABEL_RES_IDS are indexed by the same section
     * number.
     */
    private static final int SLOT_COUNT = 6;
    /**
     * Free-comment slot that startSelection fills; it is also the slot that gains the add-place
     * entry when extraEnabled is set.
     */
    private static final int SLOT_USER = 5;
    /**
     * Idle time in milliseconds before timeoutRunnable reports onTimeout; it is armed only in
     * MODE_PICK.
     */
    private static final int AUTO_DISMISS_MS = 12000;
    /**
     * Ticks are posted 1000 ms apart, so a choice stays undoable for about five seconds.
     */
    private static final int CONFIRM_COUNTDOWN_SECONDS = 5;

    /**
     * One color per section, shared by that section's chip, heading and rows.
     */
    public static final int[] PROGRESS_COLORS = new int[]{
            0xFF9A6B3F,
            0xFFE0671B,
            0xFF5E8C2E,
            0xFF0E8C84,
            0xFF2D6BE6,
            0xFFD2352A
    };

    /**
     * Fill colors for section 0 rows by position; an eighth or later row falls back to the section
     * color.
     */
    public static final int[] ICON_COLORS = new int[]{
            0xFF3C4043,
            0xFFB79B72,
            0xFFA3A39A,
            0xFF7A5537,
            0xFFE2C98F,
            0xFF807A73,
            0xFF6DA544
    };

    public static final int[] LABEL_RES_IDS = new int[]{
            StringResources.categorySurface,
            StringResources.categoryDifficulty,
            StringResources.categoryCondition,
            StringResources.categoryWidth,
            StringResources.categoryAccess,
            StringResources.categoryObstacles
    };

    public final Context context;
    public final Callback2 listener;
    public final SelectionPanel menuView;
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Dismisses the picker when nothing happens for a while
    public final Runnable timeoutRunnable;

    /**
     * Posted once per second while counting down and runs tickCountdown, which re-posts it until
     * the count reaches zero.
     */
    public final Runnable advanceRunnable;

    /**
     * Flat list of every section's tags in section order, with itemGroups holding each entry's
     * section at the same index; selectedIndex points into this order, not into visible rows.
     */
    public final List items = new ArrayList<>();
    public final List itemGroups = new ArrayList<>();
    /**
     * Chosen label per slot, null while empty; findFreeSlot looks for these nulls and refresh
     * shows them with a check mark.
     */
    public final String[] slotSelections = new String[SLOT_COUNT];

    /**
     * Road tags such as "highway" and "width"; with hasTrackInfo true and a null map the panel
     * reports no road data, while hasTrackInfo false means none has arrived yet.
     */
    public Map trackInfo;
    public Drawable iconDrawable;

    public String highwayType;
    public String message;
    public String subtitle;

    public int selectedIndex;
    /**
     * Section of the last confirmed item, used by selectTrack when the returned key maps to no
     * category.
     */
    public int pendingIndex = -1;
    /**
     * Slot filled by the latest choice; cancelSelection clears that slot and findFreeSlot starts
     * searching after it.
     */
    public int lastSlot = -1;
    public int countdown;
    /**
     * Visible row to item index, -1 for heading rows; rebuilt only in the picking branch of
     * refresh.
     */
    public int[] rowItemIndex = new int[0];
    /**
     * Starts at -1 so the constructor's setBadgeCount(0) is not skipped by the equality check.
     */
    public int badgeCount = -1;
    /**
     * Values 1 and 2 change the default focus and the hints in refresh; other values change
     * neither.
     */
    public int connectionState;

    public boolean destroyed;
    public boolean extraEnabled;
    public boolean hasTrackInfo;
    public boolean warningActive;
    /**
     * Distances are in meters; formatDistance divides by 1000 before formatting.
     */
    public double warningDistance;
    public double distance;

    // Picking from the list, or counting down after a choice before moving to the next free slot
    private static final int MODE_PICK = 0;
    private static final int MODE_COUNTDOWN = 1;
    public int mode;

    /**
     * onTimeout is used for inactivity, back/escape, the close button and for running out of free
     * slots alike.
     */
    public interface Callback2 {
        void onTrackChosen(String key, String value);
        void onTimeout();
        void onSelectionCancelled();
        void onBack();
    }

    /**
     * menuView must exist before setBadgeCount, which sets its overlay; refresh and
     * scheduleTimeout then run with mode at MODE_PICK.
     */
    public HazardPickerView(Context context, Callback2 listener) {
        this.context = context;
        this.listener = listener;
        // Checks destroyed and mode so that a callback running after destroy or during a countdown
        // does nothing.
        this.timeoutRunnable = () -> {
            if (!destroyed && mode == MODE_PICK) listener.onTimeout();
        };
        this.advanceRunnable = this::tickCountdown;
        this.menuView = new SelectionPanel(context, this, this);
        setBadgeCount(0);
        refresh();
        scheduleTimeout();
    }

    public View getView() {
        return menuView.getRootView();
    }

    public void setProgress(int progress) {
        menuView.setBottomInset(progress);
    }

    public void setTrackInfo(Map map) {
        // Updates when the map differs (null-safe) or on the first call, so even a first null
        // marks data as received and groupSubtitle switches from nothing to the no-road-data text.
        if ((map == null ? trackInfo != null : !map.equals(trackInfo)) || !hasTrackInfo) {
            trackInfo = map;
            // Cached for isActiveItem and groupSubtitle, which skip the condition section for
            // roads whose type is not "track".
            highwayType = map != null ? (String) map.get("highway") : null;
            hasTrackInfo = true;
            if (!destroyed) refresh();
        }
    }

    /**
     * Returns to the not-yet-received state, so group summaries show nothing again.
     */
    public void clearTrackInfo() {
        if (hasTrackInfo || trackInfo != null) {
            hasTrackInfo = false;
            trackInfo = null;
            highwayType = null;
            if (!destroyed) refresh();
        }
    }

    /**
     * Throttles refreshes by counting as a change only a zero crossing or a move of 10 or more:
     * 120 to 125 is ignored, 120 to 131 refreshes, 0 to 50 refreshes. The value is stored either
     * way, and negatives are stored as 0.
     */
    public void setDistance(double dist) {
        boolean hadDist = distance > 0;
        boolean hasDist = dist > 0;
        boolean changed = hasDist != hadDist || (dist > 0 && Math.abs(dist - distance) >= 10);
        distance = Math.max(0, dist);
        if (!changed || destroyed || mode != MODE_PICK) return;
        // The first positive distance, when no warning is showing, moves focus to the
        // missing-track item.
        if (!hadDist && distance > 0 && !warningActive) {
            selectMissingTrack();
        }
        refresh();
    }

    /**
     * Negative counts are treated as 0; a positive count shows the arrow icon with a plural label,
     * zero shows the report icon.
     */
    public void setBadgeCount(int count) {
        int safeCount = Math.max(0, count);
        if (safeCount == badgeCount) return;
        badgeCount = safeCount;
        if (safeCount > 0) {
            menuView.setOverlay(createArrowIcon(), context.getResources().getQuantityString(StringIds.pendingCount, safeCount, safeCount));
        } else {
            menuView.setOverlay(getIcon(), context.getString(StringResources.overlayLabel));
        }
    }

    public void setExtraEnabled(boolean enabled) {
        if (enabled != extraEnabled) {
            // refresh rebuilds items, which adds or drops the add-place entry in the user slot.
            extraEnabled = enabled;
            if (!destroyed && mode == MODE_PICK) refresh();
        }
    }

    public void setWarning(boolean active, double warnDist) {
        // Same 10-unit threshold, applied only while active; turning the warning off always counts
        // as a change. Values are stored even when no refresh follows.
        boolean changed = active != warningActive || (active && Math.abs(warnDist - warningDistance) >= 10);
        warningActive = active;
        warningDistance = warnDist;
        if (changed && !destroyed && mode == MODE_PICK) refresh();
    }

    public void setConnectionState(int state) {
        if (destroyed || state == connectionState) return;
        connectionState = state;
        // During a countdown the new state is only stored; focus and rows update on the next
        // picking refresh.
        if (mode == MODE_PICK) {
            selectByConnection();
            refresh();
        }
    }

    /**
     * When commentOnly is false, the user slot stays empty, but lastSlot still points at it, so
     * the search for the next slot starts at section 0.
     */
    public void startSelection(String comment, String detail, boolean commentOnly) {
        if (destroyed) return;
        if (commentOnly) slotSelections[SLOT_USER] = comment;
        lastSlot = SLOT_USER;
        message = comment;
        subtitle = detail;
        mode = MODE_COUNTDOWN;
        countdown = CONFIRM_COUNTDOWN_SECONDS;
        // The timeout is cancelled so the countdown is not dismissed, and any pending tick is
        // removed so two ticks never run per second.
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(advanceRunnable);
        handler.postDelayed(advanceRunnable, 1000);
        refresh();
    }

    public void selectTrack(String key, String value) {
        if (destroyed) return;

        // A key with no category falls back to the section of the last confirmed item; if neither
        // is known the call is ignored.
        int slot = TrackAttributes.categoryIndex(key);
        if (slot < 0) slot = pendingIndex;
        if (slot < 0) return;

        String title = buildLabel(key, value);
        slotSelections[slot] = title;
        lastSlot = slot;
        message = title;
        subtitle = null;
        mode = MODE_COUNTDOWN;
        countdown = CONFIRM_COUNTDOWN_SECONDS;
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(advanceRunnable);
        handler.postDelayed(advanceRunnable, 1000);
        refresh();
    }

    public void destroy() {
        destroyed = true;
        // Drops every post on this handler; most entry points also check destroyed, so later
        // events do nothing.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Back and escape are consumed on both down and up, but only the down action reports
        // onTimeout, so one press fires it once.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !destroyed) listener.onTimeout();
            return true;
        }
        return false;
    }

    @Override
    public void onBackClicked() {
        if (!destroyed) listener.onBack();
    }

    @Override
    public void onCloseClicked() {
        if (!destroyed) listener.onTimeout();
    }

    @Override
    public void onPreviousItem() {
        moveSelection(-1);
    }

    @Override
    public void onConfirm() {
        confirmSelection();
    }

    /**
     * Group moves jump between sections rather than stepping through single items.
     */
    @Override
    public void onPreviousGroup() {
        nudgeSelection(-1);
    }

    @Override
    public void onNextItem() {
        moveSelection(1);
    }

    /**
     * Focus resets to the first item, then prefers the missing-track item when a distance or
     * warning is present, else the connection-based choice.
     */
    @Override
    public void onShown() {
        if (mode == MODE_PICK) {
            selectedIndex = 0;
            if (distance > 0 || warningActive) {
                selectMissingTrack();
            } else if (connectionState != 0) {
                selectByConnection();
            }
        }
        refresh();
        menuView.requestFocusSafely();
    }

    @Override
    public void onGroupSelected(int index) {
        if (destroyed || mode != MODE_PICK) return;
        // The item position comes from IndexUtils.indexOf over the section array; a negative
        // result leaves focus unchanged.
        int itemIndex = IndexUtils.indexOf(getItemGroupArray(), index);
        if (itemIndex >= 0) {
            selectedIndex = itemIndex;
            refresh();
            scheduleTimeout();
        }
    }

    @Override
    public void onRowClicked(int index) {
        // Out-of-range rows are ignored, and heading rows map to -1, so only item rows confirm.
        if (destroyed || mode != MODE_PICK || index < 0 || index >= rowItemIndex.length) return;
        int itemIndex = rowItemIndex[index];
        if (itemIndex >= 0) {
            selectedIndex = itemIndex;
            confirmSelection();
        }
    }

    @Override
    public void onUndo() {
        cancelSelection();
    }

    @Override
    public void onNextGroup() {
        nudgeSelection(1);
    }

    private void confirmSelection() {
        if (destroyed) return;
        // Confirming during a countdown acts as undo.
        if (mode == MODE_COUNTDOWN) {
            cancelSelection();
            return;
        }
        if (selectedIndex >= items.size()) return;
        TrackAttributes.Tag tag = (TrackAttributes.Tag) items.get(selectedIndex);
        // The add-place tag is reported without setting pendingIndex or re-arming the timeout.
        if (TrackAttributes.isAddPlace(tag.key, tag.value)) {
            listener.onTrackChosen(tag.key, tag.value);
            return;
        }
        // Remembers the section so selectTrack can place a reply whose key maps to no category.
        pendingIndex = (Integer) itemGroups.get(selectedIndex);
        listener.onTrackChosen(tag.key, tag.value);
        scheduleTimeout();
    }

    public final void cancelSelection() {
        // Only a running countdown can be undone; the slot it filled is emptied and picking
        // resumes.
        if (mode != MODE_COUNTDOWN) return;
        handler.removeCallbacks(advanceRunnable);
        listener.onSelectionCancelled();
        if (lastSlot >= 0) slotSelections[lastSlot] = null;
        mode = MODE_PICK;
        refresh();
        scheduleTimeout();
    }

    public final void tickCountdown() {
        if (destroyed || mode != MODE_COUNTDOWN) return;
        // Starting from 5, the fifth tick, five seconds after the choice, reaches 0 and advances;
        // earlier ticks redraw the count and re-post.
        if (--countdown <= 0) {
            advanceToNextSlot();
            return;
        }
        refresh();
        handler.postDelayed(advanceRunnable, 1000);
    }

    public final void advanceToNextSlot() {
        int next = findFreeSlot(lastSlot);
        // With every slot filled, the view reports onTimeout and stays in countdown mode.
        if (next < 0) {
            listener.onTimeout();
            return;
        }
        mode = MODE_PICK;
        rebuildItems();
        // Falls back to the first item when IndexUtils.indexOf gives a negative result for the
        // free section.
        selectedIndex = Math.max(0, IndexUtils.indexOf(getItemGroupArray(), next));
        refresh();
        scheduleTimeout();
    }

    /**
     * Scans circularly from the slot after s and checks s itself last: s = 2 checks 3, 4, 5, 0, 1,
     * 2; s = -1 checks 0 to 5.
     */
    public final int findFreeSlot(int s) {
        for (int i = 1; i <= SLOT_COUNT; i++) {
            int next = (s + i) % SLOT_COUNT;
            if (slotSelections[next] == null) return next;
        }
        return -1;
    }

    public final void selectMissingTrack() {
        // Rebuilds first so indices match the current list; if no item has that value, focus stays
        // where it was.
        rebuildItems();
        for (int i = 0; i < items.size(); i++) {
            if ("missing_track".equals(((TrackAttributes.Tag) items.get(i)).value)) {
                selectedIndex = i;
                return;
            }
        }
    }

    public final void selectByConnection() {
        // State 1 without a warning focuses the missing-track item; state 2 focuses the first item
        // of section 0; other states leave focus alone.
        if (connectionState == 1 && !warningActive) {
            selectMissingTrack();
        } else if (connectionState == 2) {
            rebuildItems();
            for (int i = 0; i < items.size(); i++) {
                if ((Integer) itemGroups.get(i) == 0) {
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    public final void nudgeSelection(int direction) {
        if (destroyed || mode != MODE_PICK) return;
        selectedIndex = IndexUtils.nextIndex(getItemGroupArray(), selectedIndex, direction);
        refresh();
        scheduleTimeout();
    }

    public final void moveSelection(int direction) {
        if (destroyed || mode != MODE_PICK) return;
        // Steps one item through the whole flat list, using IndexUtils.wrapIndex over the list
        // size.
        selectedIndex = IndexUtils.wrapIndex(items.size(), selectedIndex, direction);
        refresh();
        scheduleTimeout();
    }

    public final void scheduleTimeout() {
        // Restarts the idle delay from now; in countdown mode it only cancels it.
        handler.removeCallbacks(timeoutRunnable);
        if (mode == MODE_PICK) handler.postDelayed(timeoutRunnable, AUTO_DISMISS_MS);
    }

    public final int[] getItemGroupArray() {
        int[] result = new int[itemGroups.size()];
        for (int i = 0; i < result.length; i++) result[i] = (Integer) itemGroups.get(i);
        return result;
    }

    public final void refresh() {
        // Items are rebuilt on every refresh, so toggles such as extraEnabled take effect at once.
        rebuildItems();

        SelectionPanel.PanelState state = new SelectionPanel.PanelState();
        state.title = context.getString(StringResources.pickerTitle);
        state.subtitle = context.getString(StringResources.pickerSubtitle);
        state.detail = hasTrackInfo ? SelectionPanel.describeRoad(context, trackInfo) : context.getString(StringResources.roadInfoPending);

        // The countdown view replaces all rows with the saved label, a note, the next free
        // category and the remaining seconds; rowItemIndex keeps its previous mapping.
        if (mode == MODE_COUNTDOWN && lastSlot >= 0) {
            state.heading = message != null ? message : "";
            state.note = subtitle != null ? subtitle : context.getString(StringResources.savedToCategory, TrackAttributes.getCategoryLabel(context, lastSlot));
            int next = findFreeSlot(lastSlot);
            state.footnote = next >= 0 ? context.getString(StringResources.nextCategory, TrackAttributes.getCategoryLabel(context, next)) : null;
            state.count = countdown;
            menuView.setState(state);
            return;
        }

        // selectedIndex is clamped to the last entry so an index past the end still yields a
        // section.
        int focusedGroup = itemGroups.isEmpty() ? -1 : (Integer) itemGroups.get(Math.min(selectedIndex, itemGroups.size() - 1));
        state.options = new ArrayList<>();

        // Maps each shown row to its index in items, -1 for section headings
        List rowMapping = new ArrayList<>();
        // Each section adds one chip, one heading row and then its item rows, in section order.
        for (int section = 0; section < SLOT_COUNT; section++) {
            boolean hasSelection = slotSelections[section] != null;
            state.options.add(new SelectionPanel.OptionItem(
                    createSlotItem(section),
                    PROGRESS_COLORS[section],
                    context.getString(LABEL_RES_IDS[section]),
                    section == focusedGroup,
                    hasSelection
            ));

            // For the user slot a warning outranks a distance, which outranks connection state 1;
            // section 0 shows its hint only while empty and in state 2.
            String summary = hasSelection ? "\u2713 " + slotSelections[section] : groupSubtitle(section);
            if (section == SLOT_USER && warningActive) {
                summary = context.getString(StringResources.missingTrackWarning, formatDistance(warningDistance));
            } else if (section == SLOT_USER && distance > 0) {
                summary = context.getString(StringResources.missingTrackDistance, formatDistance(distance));
            } else if (section == SLOT_USER && connectionState == 1) {
                summary = context.getString(StringResources.missingTrackHint);
            } else if (section == 0 && !hasSelection && connectionState == 2) {
                summary = context.getString(StringResources.surfaceHint);
            }

            state.rows.add(SelectionPanel.RowItem.ofHeading(
                    TrackAttributes.getCategoryLabel(context, section),
                    PROGRESS_COLORS[section],
                    summary,
                    hasSelection && !warningActive));
            rowMapping.add(-1);

            // Used only for its size, which sets the bar count in createItemEntry.
            List catTags = TrackAttributes.createTags(context, section);
            int position = 0;
            for (int i = 0; i < items.size(); i++) {
                if ((Integer) itemGroups.get(i) != section) continue;

                TrackAttributes.Tag entry = (TrackAttributes.Tag) items.get(i);
                String title = TrackAttributes.labelOf(context, entry);
                // A row counts as chosen when its label text equals the stored label for the
                // section.
                boolean checked = title.equals(slotSelections[section]);
                boolean focused = isActiveItem(section, entry);

                String tag = null;
                if (checked) tag = context.getString(StringResources.selectedTag);
                else if (focused) tag = context.getString(StringResources.currentTag);

                String detail = focused ? context.getString(StringResources.currentDetail) : null;

                // A warning turns the missing-track row into a warning row, never shown as chosen,
                // with the warning distance.
                if (warningActive && "missing_track".equals(entry.value)) {
                    tag = context.getString(StringResources.warningTag);
                    checked = false;
                    title = context.getString(StringResources.missingTrackTitle);
                    detail = context.getString(StringResources.missingTrackDetail, formatDistance(warningDistance));
                } else if (distance > 0 && "missing_track".equals(entry.value)) {
                    detail = context.getString(StringResources.missingTrackDistanceDetail, formatDistance(distance));
                }

                // rows.size() before adding is the new row's position; section 0's heading is row
                // 0, so its first item is row 1.
                if (i == selectedIndex) state.selectedIndex = state.rows.size();
                state.rows.add(SelectionPanel.RowItem.ofRow(
                        title,
                        PROGRESS_COLORS[section],
                        createItemEntry(section, position, catTags.size(), entry),
                        detail,
                        tag,
                        checked));
                rowMapping.add(i);
                position++;
            }
        }

        rowItemIndex = new int[rowMapping.size()];
        for (int i = 0; i < rowItemIndex.length; i++) rowItemIndex[i] = (Integer) rowMapping.get(i);
        menuView.setState(state);
    }

    /**
     * True when the road data holds the tag's value under its key; never for sections 3 and 5, and
     * not for section 2 when a non-track highway type is known.
     */
    public final boolean isActiveItem(int section, TrackAttributes.Tag tag) {
        if (trackInfo == null) return false;
        if (section == 3 || section == SLOT_USER) return false;
        if (section == 2 && highwayType != null && !"track".equals(highwayType)) return false;
        return tag.value.equals(trackInfo.get(tag.key));
    }

    /**
     * Builds a section summary from the current road data, or null while none has arrived.
     */
    public final String groupSubtitle(int section) {
        if (section == SLOT_USER) return context.getString(StringResources.userSlotHint);
        if (!hasTrackInfo) return null;

        if (trackInfo == null) return context.getString(StringResources.noRoadData);

        if (section == 2 && highwayType != null && !"track".equals(highwayType)) {
            return context.getString(StringResources.notATrack);
        }

        if (section == 3) {
            String width = (String) trackInfo.get("width");
            if (width == null) width = (String) trackInfo.get("est_width");
            if (width == null) return context.getString(StringResources.valueUnknown);
            try {
                // A numeric width is divided by 1000 before formatting ("3.5" passes 0.0035); a
                // non-numeric value is shown as it stands.
                width = UnitUtils.formatDistance(Double.parseDouble(width.trim()) / 1000);
            } catch (NumberFormatException ignore) {
            }
            return context.getString(StringResources.currentValue, width);
        }

        if (section == 4) {
            // Shows the label of the first access tag whose value matches the road data.
            List crossingTags = TrackAttributes.createTags(context, section);
            for (int i = 0; i < crossingTags.size(); i++) {
                TrackAttributes.Tag tag = (TrackAttributes.Tag) crossingTags.get(i);
                if (tag.value.equals(trackInfo.get(tag.key))) {
                    return context.getString(StringResources.currentValue, TrackAttributes.labelOf(context, tag));
                }
            }
            return context.getString(StringResources.noneDetected);
        }

        List catTags = TrackAttributes.createTags(context, section);
        // These sections need at least one tag from createTags; only the first tag's key is read.
        TrackAttributes.Tag first = (TrackAttributes.Tag) catTags.get(0);
        String value = (String) trackInfo.get(first.key);
        return value == null ? context.getString(StringResources.valueUnknown) : context.getString(StringResources.currentValue, buildLabel(first.key, value));
    }

    public final void rebuildItems() {
        items.clear();
        itemGroups.clear();
        // Order matters: itemGroups entries must stay aligned with items, and all indices
        // elsewhere assume this section order.
        for (int section = 0; section < SLOT_COUNT; section++) {
            List catTags = TrackAttributes.createTags(context, section);
            for (int i = 0; i < catTags.size(); i++) {
                items.add(catTags.get(i));
                itemGroups.add(section);
            }
            if (section == SLOT_USER && extraEnabled) {
                items.add(TrackAttributes.addPlaceTag());
                itemGroups.add(section);
            }
        }
        // Resets focus to the first item when the list shrank under it, such as after the
        // add-place entry is removed.
        if (selectedIndex >= items.size()) selectedIndex = 0;
    }

    public final Drawable getIcon() {
        if (iconDrawable == null) {
            // Loaded once and cached; a null result is not cached, so the next call tries again.
            Drawable drawable = bt.d(context, ResourceIds.reportIcon);
            if (drawable != null) {
                // Mutating first keeps the tint and bounds off other users of the same drawable
                // resource.
                drawable = drawable.mutate();
                int size = Math.max(1, DisplayUtils.getScaledPx(20));
                drawable.setBounds(0, 0, size, size);
                drawable.setTint(0xFFFFFFFF);
            }
            iconDrawable = drawable;
        }
        return iconDrawable;
    }

    // White arrow pointing up out of an open tray
    public final Drawable createArrowIcon() {
        int size = Math.max(1, DisplayUtils.getScaledPx(20));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        float stroke = size * 0.12f;
        paint.setStrokeWidth(Math.max(2f, stroke));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        canvas.drawLine(cx, stroke, cx, size * 0.62f, paint);

        Path arrowHead = new Path();
        float half = size * 0.24f;
        arrowHead.moveTo(cx - half, size * 0.34f);
        arrowHead.lineTo(cx, stroke);
        arrowHead.lineTo(cx + half, size * 0.34f);
        canvas.drawPath(arrowHead, paint);

        Path tray = new Path();
        tray.moveTo(size * 0.14f, size * 0.6f);
        tray.lineTo(size * 0.14f, size * 0.86f);
        tray.lineTo(size * 0.86f, size * 0.86f);
        tray.lineTo(size * 0.86f, size * 0.6f);
        canvas.drawPath(tray, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Section chip icon: a glyph or a label per section; the user slot and any other index get no
     * glyph.
     */
    public static SelectionPanel.IconSpec createSlotItem(int section) {
        int color = PROGRESS_COLORS[section];
        return switch (section) {
            case 0 -> SelectionPanel.IconSpec.ofGlyph("grain", color);
            case 1 -> SelectionPanel.IconSpec.ofLabel("extra_difficulty", null, color);
            case 2 -> SelectionPanel.IconSpec.ofLabel("washed_out", null, color);
            case 3 -> SelectionPanel.IconSpec.ofGlyph("width", color);
            case 4 -> SelectionPanel.IconSpec.ofLabel("blocked", null, color);
            default -> SelectionPanel.IconSpec.ofLabel(null, null, color);
        };
    }

    /**
     * Row icon by position within the section: fills for section 0, bars for 1 to 3 (third of four
     * shows 3 of 4), and for section 4 the first row is stopped, the last locked, and the rest
     * blocked. A one-row section 4 gets the stopped glyph.
     */
    public static SelectionPanel.IconSpec createItemEntry(int section, int index, int count, TrackAttributes.Tag item) {
        int color = PROGRESS_COLORS[section];
        return switch (section) {
            case 0 -> SelectionPanel.IconSpec.ofFill(index < ICON_COLORS.length ? ICON_COLORS[index] : color, color);
            case 1, 2, 3 -> SelectionPanel.IconSpec.ofBars(index + 1, count, color);
            case 4 -> {
                String glyph = "blocked";
                if (index == 0) glyph = "vehicle_stopped";
                else if (index == count - 1) glyph = "gate_locked";
                yield SelectionPanel.IconSpec.ofLabel(glyph, null, color);
            }
            default -> {
                // User-slot glyph is chosen by tag value; unlisted values get none.
                String glyph = switch (item.value) {
                    case "ford" -> "water";
                    case "gate" -> "gate_locked";
                    case "washout" -> "washed_out";
                    case "barrier" -> "blocked";
                    default -> null;
                };
                yield SelectionPanel.IconSpec.ofLabel(glyph, null, color);
            }
        };
    }

    /**
     * Takes meters and passes kilometers, as groupSubtitle also does for widths.
     */
    public static String formatDistance(double meters) {
        return UnitUtils.formatDistance(meters / 1000);
    }

    public String buildLabel(String key, String value) {
        return TrackAttributes.getTagLabel(context, key, value);
    }
}

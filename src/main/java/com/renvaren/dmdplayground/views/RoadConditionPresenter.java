/*
 * Runs a three-mode road-condition report panel: a grouped condition list, a subtype choice for
 * one condition with an auto-submit countdown, and a thank-you countdown. Panel and key events
 * change mode and selectedIndex through adjustSelection, moveSelection and confirmSelection, and
 * each change ends in refresh, which rebuilds a whole PanelState and hands it to the panel. Three
 * runnables share one main-looper Handler: an idle auto-close for the list, a per-second report
 * tick that submits the default, and a per-second thank-you tick that dismisses. Results leave
 * through PresenterCallback. onDestroy must be called to drop posted tasks, and the destroyed flag
 * then blocks most work.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.riderreports.ReportTypes;
import com.renvaren.dmdplayground.utils.KeyHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Logic for road conditions report.
 *
 * State machine:
 *   MODE_INITIAL   — category list
 *   MODE_REPORT    — severity/type and description selection
 *   MODE_COUNTDOWN — "thanks" confirmation with countdown, cancel on SELECT
 */
public class RoadConditionPresenter implements KeyHandler, SelectionPanel.PanelListener {
    /**
     * selectedIndex means a position in conditionNames in MODE_INITIAL, and a subtype position in
     * MODE_REPORT, where position subtypes.size() is the Skip row.
     */
    private static final int MODE_INITIAL = 0;
    private static final int MODE_REPORT = 1;
    private static final int MODE_COUNTDOWN = 2;

    /**
     * Used by setShowAll when no list item was highlighted before the list was rebuilt.
     */
    private static final int DEFAULT_CONDITION_INDEX = 0;
    /**
     * Ticks before a report auto-submits, and the denominator of its progress bar: after 3 ticks
     * countdownSeconds is 7, so progress is 0.7.
     */
    private static final int REPORT_ITEM_HIGHLIGHT_DURATION = 10;
    /**
     * Milliseconds between ticks, shared by the report timer and the thank-you timer.
     */
    private static final int COUNTDOWN_INTERVAL = 1000;
    /**
     * tickCountdown dismisses when this reaches zero, so the thank-you screen closes after five
     * ticks.
     */
    private static final int COUNTDOWN_SECONDS = 5;

    /**
     * Its length bounds every group loop, so conditionGroups, groupTitleIds, groupDescIds and
     * groupKeys must each have one entry per value. Each value is passed to ReportTypes.getColor
     * for its group's colour.
     */
    public static final int[] levelValues = {0, 1, 2, 3};

    /**
     * Each condition's group is its row index here, and this order is the list order. Entries for
     * which ReportTypes.isCamera is true are dropped unless showAll is set.
     */
    public static final String[][] conditionGroups = {
            {"blocked", "gate_locked"},
            {"washed_out", "water", "mud_snow", "extra_difficulty"},
            {"slippery", "pothole", "obstacle", "accident", "vehicle_stopped", "traffic", "fire", "hunting"},
            {"police", "speed_camera"}
    };

    public static final int[] groupTitleIds = {
            ResourceIds2.reportGroupBlocked,
            ResourceIds2.reportGroupWashedOut,
            ResourceIds2.reportGroupSlippery,
            ResourceIds2.reportGroupPolice,
    };

    public static final int[] groupDescIds = {
            ResourceIds2.reportGroupBlocked,
            ResourceIds2.reportGroupWashedOut,
            ResourceIds2.reportGroupSlippery,
            ResourceIds2.reportGroupPoliceOption,
    };

    public static final String[] groupKeys = {
            "blocked",
            "washed_out",
            "slippery",
            "police",
    };

    public interface PresenterCallback {
        /** Called when the user selects a condition (before opening a report panel). */
        void onItemSelected(String condition);

        /** Called when the panel should be dismissed. */
        void onDismiss();

        /** Called when the "thanks" countdown is cancelled. */
        void onCancel();

        /** Called when a report is completed. type/subtype are null for conditions without subtypes. */
        void onResult(String condition, String type, String subtype);
    }

    public final Context context;
    public final SelectionPanel panel;
    public final PresenterCallback callback;
    /**
     * Passed to every ReportTypes lookup, so categories and subtype values can differ by speed
     * unit.
     */
    public final boolean kmh;

    /**
     * All three runnables are posted here, so removeCallbacksAndMessages(null) in onDestroy clears
     * every pending tick.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public int selectedIndex;

    /**
     * Every tick task checks mode before acting, so a tick still queued after a mode change does
     * nothing.
     */
    public int mode = MODE_INITIAL;
    /**
     * Remaining report ticks. adjustSelection resets it, so any navigation restarts the
     * auto-submit wait.
     */
    public int countdownSeconds;
    public int remainingTicks;
    /**
     * Set by completeSelection and used once by the next startCountdown in place of its text
     * argument.
     */
    public String pendingMessage;
    public String lastNote;
    public String title;

    /**
     * autoAdvance only chooses which note string the countdown screen shows.
     */
    public boolean showAll;
    public boolean autoAdvance = true;
    public boolean compact;

    public boolean destroyed;

    public final Runnable autoCloseTask;
    public final Runnable countdownTask;
    public final Runnable tickTask;

    /**
     * Parallel lists: index j holds a visible condition and its group index.
     */
    public final List<String> conditionNames = new ArrayList<>();
    public final List<Integer> conditionGroupIds = new ArrayList<>();
    /**
     * Maps each panel row to a logical index; heading rows hold -1. refresh rebuilds it only in
     * list and report modes.
     */
    public int[] itemIndices = new int[0];
    /**
     * Maps panel option positions to group indices. Only groups with visible conditions get an
     * option.
     */
    public final List<Integer> groupIds = new ArrayList<>();

    public String reportName;
    public ReportTypes.ReportCategory currentReport;

    public RoadConditionPresenter(Context context, boolean showAll, boolean kmh, PresenterCallback callback) {
        this.context = context;
        this.callback = callback;
        this.showAll = showAll;
        this.kmh = kmh;

        // Only dismisses from the list, so a report or countdown in progress is never cut short by
        // it.
        this.autoCloseTask = () -> {
            if (!destroyed && mode == MODE_INITIAL) {
                callback.onDismiss();
            }
        };
        // countdownTask drives report mode and tickTask drives the thank-you countdown.
        this.countdownTask = this::tickReport;
        this.tickTask = this::tickCountdown;

        this.panel = new SelectionPanel(context, this, this);

        // The panel must exist before this, because refresh calls panel.setState.
        loadConditions();
        refresh();
        scheduleAutoClose();
    }

    public View getView() {
        return panel.getRootView();
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClose() {
        if (!destroyed) {
            callback.onDismiss();
        }
    }

    /**
     * Both down and up events of back and escape are consumed so neither reaches other handlers.
     * Only the down event acts: report mode returns to the list, and any other mode dismisses.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !destroyed) {
                if (mode == MODE_REPORT) {
                    closeReport();
                } else {
                    callback.onDismiss();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        // Steps one condition or subtype backwards and wraps at the ends.
        adjustSelection(-1);
    }

    @Override
    public void onStop() {
        // Acts on the current mode: opens the highlighted condition, submits the highlighted
        // subtype, or cancels the countdown.
        confirmSelection();
    }

    @Override
    public void onPause() {
        // In list mode, passes the per-condition group ids to IndexUtils.nextIndex; other modes
        // ignore it.
        moveSelection(-1);
    }

    @Override
    public void onResume() {
        adjustSelection(1);
    }

    @Override
    public void onShow() {
        // Showing the list always starts from the first condition, while report and countdown keep
        // their state.
        if (mode == MODE_INITIAL) {
            selectedIndex = 0;
        }
        refresh();
        panel.scrollToSelection();
    }

    @Override
    public void onBackPressed() {
        moveSelection(1);
    }

    @Override
    public void onActionPressed() {
        cancelCountdown();
    }

    /**
     * The index is an option position. groupIds turns it into a group index, and
     * IndexUtils.indexOf finds a matching condition position among the per-condition group ids. A
     * negative result leaves the selection unchanged.
     */
    @Override
    public void onSegmentSelected(int index) {
        if (destroyed || mode != MODE_INITIAL) {
            return;
        }
        if (index < 0 || index >= groupIds.size()) {
            return;
        }
        int newIndex = IndexUtils.indexOf(selectionIndices(), groupIds.get(index));
        if (newIndex >= 0) {
            selectedIndex = newIndex;
            refresh();
            scheduleAutoClose();
        }
    }

    /**
     * Heading rows map to -1 and are ignored. In report mode the rows map one-to-one onto subtypes
     * plus Skip, so a tap submits directly.
     */
    @Override
    public void onRowSelected(int index) {
        if (destroyed || index < 0 || index >= itemIndices.length) {
            return;
        }
        int logical = itemIndices[index];
        if (logical < 0) {
            return;
        }
        selectedIndex = logical;
        confirmSelection();
    }

    public void setPanelScroll(int scroll) {
        panel.setBottomInset(scroll);
    }

    /**
     * Updates the header text. Pass null to fall back to the default header.
     */
    public void setHeaderText(String text) {
        // Equal text returns early, and only the detail text is pushed, not a full refresh.
        String newTitle = text;
        if (Objects.equals(newTitle, title)) {
            return;
        }
        title = text;

        if (!destroyed) {
            panel.setDetailText(headerText());
        }
    }

    /**
     * The highlighted condition is remembered by name before loadConditions, because its position
     * moves when camera entries are added or removed.
     */
    public void setShowAll(boolean showAll) {
        if (showAll == this.showAll) {
            return;
        }
        this.showAll = showAll;
        String selectedItem = (mode == MODE_INITIAL && selectedIndex < conditionNames.size())
                ? conditionNames.get(selectedIndex) : null;
        loadConditions();
        // An open camera report is closed when cameras become hidden.
        if (mode == MODE_REPORT && !showAll && ReportTypes.isCamera(reportName)) {
            closeReport();
            return;
        }
        if (mode == MODE_INITIAL) {
            // If the remembered condition is gone, indexOf gives -1 and the highlight falls back
            // to 0.
            selectedIndex = (selectedItem != null)
                    ? Math.max(0, conditionNames.indexOf(selectedItem)) : DEFAULT_CONDITION_INDEX;
        }
        if (!destroyed)
            refresh();
    }

    /**
     * Compact mode: switches the subtitle and hides the default header.
     */
    public void setCompact(boolean compact) {
        if (compact == this.compact)
            return;
        this.compact = compact;
        if (!destroyed)
            refresh();
    }

    /** Starts the 5-second "thanks" countdown. */
    public void startCountdown(String text, boolean autoAdvance) {
        // Drops the idle auto-close and any earlier thank-you tick before posting the first one,
        // so only one tick chain runs.
        if (destroyed)
            return;
        this.autoAdvance = autoAdvance;
        lastNote = pendingMessage != null ? pendingMessage : text;
        pendingMessage = null;
        mode = MODE_COUNTDOWN;
        remainingTicks = COUNTDOWN_SECONDS;
        handler.removeCallbacks(autoCloseTask);
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, COUNTDOWN_INTERVAL);
        refresh();
    }

    /**
     * Rebuilds both parallel lists group by group, so conditions stay ordered by group. An
     * out-of-range highlight resets to 0.
     */
    public final void loadConditions() {
        conditionNames.clear();
        conditionGroupIds.clear();
        for (int g = 0; g < levelValues.length; g++) {
            for (String condition : conditionGroups[g]) {
                if (showAll || !ReportTypes.isCamera(condition)) {
                    conditionNames.add(condition);
                    conditionGroupIds.add(g);
                }
            }
        }
        if (selectedIndex >= conditionNames.size()) {
            selectedIndex = 0;
        }
    }

    /**
     * In report mode the Skip row adds one position: with 3 subtypes, total is 4 and position 3 is
     * Skip.
     */
    private void adjustSelection(int direction) {
        if (destroyed)
            return;
        if (mode == MODE_INITIAL) {
            selectedIndex = IndexUtils.wrapIndex(conditionNames.size(), selectedIndex, direction);
            refresh();
            scheduleAutoClose();
        } else if (mode == MODE_REPORT && currentReport != null) {
            int total = currentReport.subtypes.size() + 1; // options + Skip button
            selectedIndex = IndexUtils.wrapIndex(total, selectedIndex, direction);
            countdownSeconds = REPORT_ITEM_HIGHLIGHT_DURATION;
            refresh();
        }
    }

    /**
     * In report mode a subtype row submits its own name; the Skip row, with selectedIndex at or
     * past subtypes.size(), submits the category default, which may be null.
     */
    private void confirmSelection() {
        if (destroyed)
            return;
        if (mode == MODE_INITIAL) {
            if (selectedIndex < conditionNames.size()) {
                openReport(conditionNames.get(selectedIndex));
            }
        } else if (mode == MODE_REPORT) {
            if (currentReport == null)
                return;
            List<ReportTypes.ReportOption> types = currentReport.subtypes;
            String type = currentReport.type;
            String subtype = selectedIndex < types.size()
                    ? types.get(selectedIndex).name
                    : currentReport.defaultSubtype;
            completeSelection(reportName, type, subtype);
        } else if (mode == MODE_COUNTDOWN) {
            cancelCountdown();
        }
    }

    /**
     * The callback fires before the lookup. A condition with no category completes at once with
     * null type and subtype and never enters report mode.
     */
    public final void openReport(String name) {
        callback.onItemSelected(name);
        ReportTypes.ReportCategory category = ReportTypes.getCategory(name, kmh);
        if (category == null) {
            completeSelection(name, null, null);
            return;
        }
        reportName = name;
        currentReport = category;
        mode = MODE_REPORT;

        // Default highlight = item matching defaultSubtype name
        selectedIndex = 0;
        // The loop does not break, so the last subtype matching the default wins. With no match
        // the highlight stays on the first row.
        for (int i = 0; i < category.subtypes.size(); i++) {
            if (category.subtypes.get(i).name.equals(category.defaultSubtype)) {
                selectedIndex = i;
            }
        }
        countdownSeconds = REPORT_ITEM_HIGHLIGHT_DURATION;
        handler.removeCallbacks(autoCloseTask);
        handler.removeCallbacks(countdownTask);
        handler.postDelayed(countdownTask, COUNTDOWN_INTERVAL);
        refresh();
    }

    /**
     * Returns the highlight to the condition that was open, or to 0 if it is no longer listed.
     */
    public final void closeReport() {
        handler.removeCallbacks(countdownTask);
        String name = reportName;
        reportName = null;
        currentReport = null;
        mode = MODE_INITIAL;
        selectedIndex = Math.max(0, conditionNames.indexOf(name));
        refresh();
        scheduleAutoClose();
    }

    /**
     * Does nothing outside countdown mode, so onActionPressed is harmless in the other modes.
     */
    private void cancelCountdown() {
        if (mode != MODE_COUNTDOWN)
            return;
        handler.removeCallbacks(tickTask);
        callback.onCancel();
        mode = MODE_INITIAL;
        refresh();
        scheduleAutoClose();
    }

    /**
     * Always removes the pending task first, so each interaction restarts the 12-second idle
     * timer. The timer is only armed in list mode.
     */
    private void scheduleAutoClose() {
        handler.removeCallbacks(autoCloseTask);
        if (mode == MODE_INITIAL) {
            handler.postDelayed(autoCloseTask, 12000L);
        }
    }

    /**
     * The description is the condition label, plus " · " and the subtype value when
     * getSubtypeValue returns a non-zero resource.
     */
    public final void completeSelection(String name, String type, String subtype) {
        handler.removeCallbacks(countdownTask);
        String desc = nameOf(name);
        if (subtype != null) {
            int sdRes = ReportTypes.getSubtypeValue(name, type, subtype, kmh);
            if (sdRes != 0)
                desc += " \u00b7 " + context.getString(sdRes);
        }
        pendingMessage = desc;
        reportName = null;
        currentReport = null;
        // The list state is restored and drawn before onResult. If the callback calls
        // startCountdown synchronously, the mode is then COUNTDOWN and the scheduleAutoClose below
        // arms nothing.
        mode = MODE_INITIAL;
        selectedIndex = Math.max(0, conditionNames.indexOf(name));
        refresh();
        // type is passed only together with a subtype.
        callback.onResult(name, subtype != null ? type : null, subtype);
        scheduleAutoClose();
    }

    /**
     * Starting from 10, the tenth tick submits the category default, about ten seconds after the
     * last navigation.
     */
    public final void tickReport() {
        if (destroyed || mode != MODE_REPORT || currentReport == null) {
            return;
        }
        countdownSeconds--;
        if (countdownSeconds <= 0) {
            completeSelection(reportName, currentReport.type, currentReport.defaultSubtype);
        } else {
            refresh();
            handler.postDelayed(countdownTask, COUNTDOWN_INTERVAL);
        }
    }

    /**
     * Reaching zero only calls onDismiss. Mode stays COUNTDOWN, so the caller is expected to tear
     * the panel down.
     */
    private void tickCountdown() {
        if (destroyed || mode != MODE_COUNTDOWN) {
            return;
        }
        remainingTicks--;
        if (remainingTicks <= 0) {
            callback.onDismiss();
        } else {
            refresh();
            handler.postDelayed(tickTask, COUNTDOWN_INTERVAL);
        }
    }

    /**
     * Builds a new PanelState from scratch every time, so no row or option survives from the
     * previous call.
     */
    private void refresh() {
        SelectionPanel.PanelState state = new SelectionPanel.PanelState();
        String header = headerText();

        if (mode == MODE_REPORT && currentReport != null) {
            int color = colorOf(reportName);
            state.title = nameOf(reportName);
            state.titleColor = color;
            state.subtitle = context.getString(currentReport.nameRes);
            state.detail = header;
            state.icon = SelectionPanel.IconSpec.ofLabel(reportName, null, color);
            List<ReportTypes.ReportOption> reportTypes = currentReport.subtypes;

            for (int i = 0; i < reportTypes.size(); i++) {
                ReportTypes.ReportOption st = reportTypes.get(i);
                boolean isDefault = st.name.equals(currentReport.defaultSubtype);
                String note = isDefault ? context.getString(ResourceIds2.reportDefaultMarker) : null;
                state.rows.add(SelectionPanel.RowItem.ofRow(context.getString(st.labelRes), color,
                        buildRowStyle(currentReport, i, st.name, color), null, note, false));
            }
            // The Skip row has a fixed colour. Its detail names the default subtype's label when
            // one exists.
            String defName = findDefaultLabel(currentReport);
            state.rows.add(SelectionPanel.RowItem.ofRow(context.getString(ResourceIds2.reportSkip),
                    -10853001, SelectionPanel.IconSpec.ofGlyph("skip", -10853001),
                    defName != null ? context.getString(ResourceIds2.reportSkipWithDefault, defName) : context.getString(ResourceIds2.reportSkipNoDefault), null,
                    false));
            // Report rows map one-to-one, so row i means subtype i, and the last row means Skip.
            itemIndices = new int[state.rows.size()];
            for (int i = 0; i < itemIndices.length; i++) {
                itemIndices[i] = i;
            }
            // Clamped so a stale index cannot point past the Skip row.
            state.selectedIndex = Math.min(selectedIndex, state.rows.size() - 1);
            state.progressLabel = defName != null ? context.getString(ResourceIds2.reportAutoSubmitWithDefault, defName, countdownSeconds) : context.getString(ResourceIds2.reportAutoSubmit, countdownSeconds);
            state.progress = (float) countdownSeconds / REPORT_ITEM_HIGHLIGHT_DURATION;
            state.progressColor = color;
        } else {
            // Countdown mode does not rebuild itemIndices, so they keep the mapping from the last
            // list or report state.
            if (mode == MODE_COUNTDOWN) {
                state.title = context.getString(ResourceIds2.reportTitle);
                state.subtitle = speedUnitLabel();
                state.detail = header;
                state.heading = lastNote != null ? lastNote : "";
                state.note = context.getString(autoAdvance ? ResourceIds2.reportCountdownNoteAuto : ResourceIds2.reportCountdownNoteManual);
                state.count = remainingTicks;
            } else {
                state.title = context.getString(ResourceIds2.reportTitle);
                state.subtitle = speedUnitLabel();
                state.detail = header;
                int selected;
                if (conditionGroupIds.isEmpty()) {
                    selected = -1;
                } else {
                    // Clamped so the option strip still highlights a group if selectedIndex runs
                    // past the list.
                    selected = conditionGroupIds.get(Math.min(selectedIndex, conditionGroupIds.size() - 1));
                }
                state.options = new ArrayList<>();
                groupIds.clear();
                List<Integer> indices = new ArrayList<>();
                // Each group gets two passes: one counts its visible conditions, the other adds
                // rows. Empty groups are skipped entirely, which is why option positions need
                // groupIds.
                for (int g = 0; g < levelValues.length; g++) {
                    int count = 0;
                    for (int j = 0; j < conditionNames.size(); j++) {
                        if (conditionGroupIds.get(j) == g) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        continue;
                    }
                    int color = ReportTypes.getColor(levelValues[g]);
                    groupIds.add(g);
                    state.options.add(new SelectionPanel.OptionItem(
                            SelectionPanel.IconSpec.ofLabel(groupKeys[g], null, color),
                            color, context.getString(groupDescIds[g]), g == selected, false));
                    state.rows.add(SelectionPanel.RowItem.ofHeading(context.getString(groupTitleIds[g]), color,
                            String.valueOf(count), false));
                    // heading rows map to no condition
                    indices.add(-1);
                    for (int j = 0; j < conditionNames.size(); j++) {
                        if (conditionGroupIds.get(j) == g) {
                            int cId = j;
                            String name = conditionNames.get(j);
                            ReportTypes.ReportCategory category = ReportTypes.getCategory(name, kmh);
                            String note = category != null ? context.getString(ResourceIds2.reportConditionWithCategory, context.getString(category.nameRes))
                                    : context.getString(ResourceIds2.reportConditionNoCategory);
                            // Records the row position, which heading rows push forward. If the
                            // first group shows two conditions, condition 2 lands on row 4 after
                            // heading, c0, c1 and heading.
                            if (cId == selectedIndex) {
                                state.selectedIndex = state.rows.size();
                            }
                            state.rows.add(SelectionPanel.RowItem.ofRow(nameOf(name), color,
                                    SelectionPanel.IconSpec.ofLabel(name, null, color), note, null, false));
                            indices.add(cId);
                        }
                    }
                }
                itemIndices = new int[indices.size()];
                for (int i = 0; i < itemIndices.length; i++) {
                    itemIndices[i] = indices.get(i);
                }
            }
        }
        panel.setState(state);
    }

    public static int colorOf(String name) {
        return ReportTypes.getColor(ReportTypes.getPriority(name));
    }

    /**
     * Returns null when there is no default or no subtype carries that name.
     */
    public final String findDefaultLabel(ReportTypes.ReportCategory category) {
        if (category == null || category.defaultSubtype == null) {
            return null;
        }
        for (ReportTypes.ReportOption st : category.subtypes) {
            if (st.name.equals(category.defaultSubtype)) {
                return context.getString(st.labelRes);
            }
        }
        return null;
    }

    /**
     * Picks the subtitle by compact mode only; kmh plays no part.
     */
    public final String speedUnitLabel() {
        return context.getString(compact ? ResourceIds2.reportSubtitleCompact : ResourceIds2.reportSubtitle);
    }

    /**
     * Order: an explicit title, then nothing in compact mode, then the default header.
     */
    public final String headerText() {
        if (title != null)
            return title;
        if (compact)
            return null;
        return context.getString(ResourceIds2.reportHeaderDefault);
    }

    /**
     * One group index per visible condition, parallel to conditionNames.
     */
    private int[] selectionIndices() {
        int[] indices = new int[conditionGroupIds.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = conditionGroupIds.get(i);
        }
        return indices;
    }

    /**
     * Only the list responds; report and countdown modes ignore these moves.
     */
    private void moveSelection(int direction) {
        if (destroyed || mode != MODE_INITIAL)
            return;
        selectedIndex = IndexUtils.nextIndex(selectionIndices(), selectedIndex, direction);
        refresh();
        scheduleAutoClose();
    }

    public final String nameOf(String name) {
        return context.getString(ReportTypes.getLabelRes(name));
    }

    /**
     * Level categories draw bars, filling index + 1 of the subtype count: the second of four shows
     * 2 of 4. Other subtypes reuse a related condition icon or glyph, and unknown names get an
     * empty label icon.
     */
    public static SelectionPanel.IconSpec buildRowStyle(
            ReportTypes.ReportCategory category, int index, String name, int color) {
        if ("level".equals(category.type)) {
            return SelectionPanel.IconSpec.ofBars(index + 1, category.subtypes.size(), color);
        }
        switch (name) {
            case "hard":
                return SelectionPanel.IconSpec.ofLabel("extra_difficulty", null, color);

            case "oil":
                return SelectionPanel.IconSpec.ofLabel("slippery", null, color);

            case "fallen_tree":
                return SelectionPanel.IconSpec.ofLabel("obstacle", null, color);

            case "gravel":
                return SelectionPanel.IconSpec.ofGlyph("grain", color);

            case "mud":
                return SelectionPanel.IconSpec.ofLabel("mud_snow", "mud", color);

            case "snow":
            case "ice":
                return SelectionPanel.IconSpec.ofLabel("mud_snow", "snow", color);

            case "bridge_out":
                return SelectionPanel.IconSpec.ofLabel("washed_out", null, color);

            case "barrier":
            case "no":
                return SelectionPanel.IconSpec.ofLabel("blocked", null, color);

            case "yes":
                return SelectionPanel.IconSpec.ofGlyph("check", color);

            // Fixed bar levels: below_boot fills 1 of 3 bars and above_boot fills 3 of 3.
            case "below_boot":
                return SelectionPanel.IconSpec.ofBars(1, 3, color);

            case "above_boot":
                return SelectionPanel.IconSpec.ofBars(3, 3, color);

            case "mobile":
            case "fixed":
                return SelectionPanel.IconSpec.ofLabel("speed_camera", null, color);

            case "sign_private":
                return SelectionPanel.IconSpec.ofLabel("gate_locked", null, color);

            default:
                break;
        }
        return SelectionPanel.IconSpec.ofLabel(null, null, color);
    }
}

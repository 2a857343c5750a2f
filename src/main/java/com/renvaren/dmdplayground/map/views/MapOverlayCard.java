package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.MapPreferenceUtils;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * One overlay card on the map (speed, trip time, road name, recorder, media player, a camera...):
 * a label over a value and its unit, with the buttons some cards carry. In placement mode it is
 * dragged by its OverlayCardDragHelper, which keeps the spot per orientation and profile
 * ("card_&lt;id&gt;_port_x"...); a card without one is placed by MapOverlayManager.
 *
 * The map's overlay cards share one placement mode: while it is on, touches move and resize
 * cards and buttons instead of moving the map. A long press on a card or button asks the
 * registered listener to start placement mode, naming itself as the requester.
 */
public class MapOverlayCard extends FrameLayout {

    public interface PlacementModeRequestListener {
        void requestPlacementMode();
    }

    /** Told which button or card was selected while placing. */
    public interface SelectionListener {
        void onSelected(Object placement);
    }

    public interface NavigationListener {
        void onPrevious();

        void onNext();
    }

    public interface RecordingControlListener {
        void onAddWaypoint();

        void onStartRecording();

        void onResumeRecording();

        void onPauseRecording();

        void onStopRecording();
    }

    private final String cardId;
    private final OverlayCardDragHelper dragHelper;
    private final GradientDrawable background = new GradientDrawable();
    private final LinearLayout content;
    private final TextView labelView;
    private final TextView valueView;
    private final TextView unitView;
    private final TextView badgeView;
    private final LinearLayout buttonRow;
    private Runnable defaultPlacementNeeded;
    private Runnable setupAction;
    private boolean placed;
    private boolean truncate;
    private int maxChars;
    private boolean growToFit;
    private boolean alignmentButtons;
    private boolean resizing;
    private RecordingControlListener recordingListener;
    private NavigationListener navigationListener;

    public MapOverlayCard(Context context, String cardId, String label) {
        super(context);
        this.cardId = cardId;
        int pad = DisplayUtils.getScaledPx(6);
        background.setColor(0xCC1A1A2E);
        background.setCornerRadius(pad);
        setBackground(background);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        labelView = text(context, 11, 0xFFB0BEC5);
        labelView.setText(label);
        valueView = text(context, 22, Color.WHITE);
        valueView.setText("\u2014");
        unitView = text(context, 12, 0xFFB0BEC5);
        buttonRow = new LinearLayout(context);
        content.addView(labelView);
        content.addView(valueView);
        content.addView(unitView);
        content.addView(buttonRow);
        addView(content);
        badgeView = text(context, 11, Color.WHITE);
        badgeView.setVisibility(GONE);
        addView(badgeView, new LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setVisibility(GONE);
        dragHelper = new OverlayCardDragHelper(context);
        dragHelper.attachTo(this, background, "card_" + cardId);
        dragHelper.setOnCardMovedListener(() -> placed = true);
        dragHelper.setOnResizeModeChangedListener(active -> {
            resizing = active;
            showButtons();
        });
    }

    private static TextView text(Context context, int sp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    public String getCardId() {
        return cardId;
    }

    // ---- what the card shows ----

    public void setValueAndUnit(String value, String unit) {
        valueView.setSingleLine(true);
        valueView.setText(truncate && value.length() > maxChars ? value.substring(0, maxChars) + "\u2026" : value);
        if (growToFit) valueView.setMinWidth(Math.max(valueView.getMinWidth(), (int) Math.ceil(valueView.getPaint().measureText(value))));
        unitView.setText(unit);
        unitView.setVisibility(TextUtils.isEmpty(unit) ? GONE : VISIBLE);
    }

    public void setValueMultiLine(String text) {
        valueView.setSingleLine(false);
        valueView.setText(text);
        unitView.setVisibility(GONE);
    }

    public void setCardLabel(String label) {
        labelView.setText(label);
    }

    /** The road's name, its number under it, and the label tinted with the road's grade colour. */
    public void setRoadText(String name, String route, int gradeColor) {
        setValueAndUnit(name, route);
        labelView.setTextColor(gradeColor);
    }

    public void setTextTruncation(boolean truncate, int maxChars) {
        this.truncate = truncate;
        this.maxChars = maxChars;
        valueView.setEllipsize(truncate ? TextUtils.TruncateAt.END : null);
    }

    /** The value's width only grows, so the card does not jump as digits change. */
    public void setValueGrowToFit(boolean grow) {
        this.growToFit = grow;
    }

    public void setTrackInfo(String title, String artist, boolean playing) {
        setValueAndUnit(TextUtils.isEmpty(title) ? "\u2014" : title, artist);
        setPlaying(playing);
    }

    /** The title is dimmed while the player is paused. */
    public void setPlaying(boolean playing) {
        valueView.setAlpha(playing ? 1f : 0.6f);
    }

    // ---- its buttons ----

    public void setOnTapAction(Runnable action) {
        dragHelper.setOnTapListener(action == null ? null : action::run);
        setOnClickListener(action == null ? null : v -> action.run());
    }

    public void setSetupAction(Runnable action) {
        this.setupAction = action;
        showButtons();
    }

    public boolean hasSetupAction() {
        return setupAction != null;
    }

    /** The media player's previous / next buttons. */
    public void setNavigationMode(boolean on, NavigationListener listener) {
        this.navigationListener = on ? listener : null;
        buttonRow.removeAllViews();
        if (!on || listener == null) return;
        addButton("\u23ee", listener::onPrevious);
        addButton("\u23ed", listener::onNext);
    }

    /** The recorder's buttons, as its state allows (setRecordingStatus). */
    public void setRecordingMode(boolean on, RecordingControlListener listener) {
        this.recordingListener = on ? listener : null;
        setRecordingStatus("IDLE");
    }

    public void setRecordingStatus(String state) {
        setValueAndUnit(state, null);
        RecordingControlListener l = recordingListener;
        buttonRow.removeAllViews();
        if (l == null) return;
        if ("IDLE".equals(state)) {
            addButton("REC", l::onStartRecording);
            return;
        }
        if ("PAUSED".equals(state)) addButton("\u25b6", l::onResumeRecording);
        else addButton("\u23f8", l::onPauseRecording);
        addButton("\u25a0", l::onStopRecording);
        addButton("WPT", l::onAddWaypoint);
    }

    /** A camera's card: a tap starts or stops its recording. */
    public void setRecordMode(boolean on, Runnable toggle) {
        setOnTapAction(on ? toggle : null);
    }

    /** Red while the camera records, amber while it records the second stream, dark while idle. */
    public void setRecordState(boolean recording, boolean secondary) {
        background.setColor(!recording ? 0xCC1A1A2E : secondary ? 0xCCB26A00 : 0xCCB71C1C);
    }

    /** The camera's number; none below 0. */
    public void setBadgeCount(int count) {
        badgeView.setText(String.valueOf(count));
        badgeView.setVisibility(count < 0 ? GONE : VISIBLE);
    }

    /** Left / centre / right buttons while the card is being resized in placement mode. */
    public void setAlignmentButtonsEnabled(boolean enabled) {
        this.alignmentButtons = enabled;
        showButtons();
    }

    private void showButtons() {
        if (recordingListener != null) return;
        buttonRow.removeAllViews();
        NavigationListener nav = navigationListener;
        if (nav != null) {
            addButton("\u23ee", nav::onPrevious);
            addButton("\u23ed", nav::onNext);
        }
        if (setupAction != null) addButton("SETUP", setupAction);
        if (alignmentButtons && resizing) {
            addButton("\u25c0", () -> setDefaultAnchorAlignment(0));
            addButton("\u25cf", () -> setDefaultAnchorAlignment(1));
            addButton("\u25b6", () -> setDefaultAnchorAlignment(2));
        }
    }

    private void addButton(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(v -> action.run());
        buttonRow.addView(button);
    }

    /** 0 left, 1 centre, 2 right: how the card's lines sit. */
    public void setDefaultAnchorAlignment(int alignment) {
        int gravity = alignment == 1 ? Gravity.CENTER_HORIZONTAL : alignment == 2 ? Gravity.END : Gravity.START;
        content.setGravity(gravity);
    }

    // ---- where it is ----

    /** The cards show while the map fills its panel (the map tab). */
    public void setMapFullSize(boolean fullSize) {
        setVisibility(fullSize ? VISIBLE : GONE);
    }

    public void setOnDefaultPlacementNeeded(Runnable action) {
        this.defaultPlacementNeeded = action;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getPlacementPosition() != null) dragHelper.restorePosition();
        else if (defaultPlacementNeeded != null) defaultPlacementNeeded.run();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
    }

    private String key(boolean portrait, String axis) {
        return "card_" + cardId + "_" + (portrait ? "port" : "land") + "_" + axis;
    }

    private boolean portrait() {
        return getResources().getConfiguration().orientation == 1;
    }

    /** The spot the rider (or a kept default) gave the card in this orientation, or null. */
    public PointF getPlacementPosition() {
        boolean portrait = portrait();
        float x = MapPreferenceUtils.getProfileFloat(getContext(), prefs(), key(portrait, "x"), -1f);
        float y = MapPreferenceUtils.getProfileFloat(getContext(), prefs(), key(portrait, "y"), -1f);
        return x >= 0 && y >= 0 ? new PointF(x, y) : null;
    }

    public boolean hasSavedPositionFor(boolean portrait) {
        return MapPreferenceUtils.getProfileFloat(getContext(), prefs(), key(portrait, "x"), -1f) >= 0;
    }

    /** A card with a spot of its own is left where it is by the default placement. */
    public boolean hasFixedWidth() {
        return getPlacementPosition() != null;
    }

    /** A default spot: shown there, not kept. */
    public void placeAt(float x, float y) {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        if (lp == null) return;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = Math.round(x);
        lp.topMargin = Math.round(y);
        setLayoutParams(lp);
        setTranslationX(0f);
        setTranslationY(0f);
        placed = true;
    }

    /** Moved onto the screen again and kept there. */
    public void moveTo(int x, int y) {
        placeAt(x, y);
        keep(x, y);
    }

    private boolean keep(float x, float y) {
        if (MapPreferenceUtils.isTransientState(getContext())) return false;
        boolean portrait = portrait();
        prefs().edit().putFloat(MapPreferenceUtils.getProfileKey(getContext(), key(portrait, "x")), x)
                .putFloat(MapPreferenceUtils.getProfileKey(getContext(), key(portrait, "y")), y).apply();
        return true;
    }

    /** The default spot it was given is kept as its own; false when it has one already or was never placed. */
    public boolean isPinned() {
        if (!placed || getPlacementPosition() != null) return false;
        LayoutParams lp = (LayoutParams) getLayoutParams();
        return keep(lp.leftMargin, lp.topMargin);
    }

    /** Forgets this orientation's spot: the default placement places it again. */
    public void resetPlacement() {
        boolean portrait = portrait();
        prefs().edit().remove(MapPreferenceUtils.getProfileKey(getContext(), key(portrait, "x")))
                .remove(MapPreferenceUtils.getProfileKey(getContext(), key(portrait, "y"))).apply();
        placed = false;
    }

    /** Forgets its spots in both orientations. */
    public void clearSavedPosition() {
        SharedPreferences.Editor editor = prefs().edit();
        for (boolean portrait : new boolean[]{true, false}) {
            editor.remove(MapPreferenceUtils.getProfileKey(getContext(), key(portrait, "x")))
                    .remove(MapPreferenceUtils.getProfileKey(getContext(), key(portrait, "y")));
        }
        editor.apply();
        placed = false;
    }

    public void relayoutAll() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).forceLayout();
        requestLayout();
    }

    /** The placement settled: a card left in resize mode leaves it. */
    public void detachIdle() {
        dragHelper.exitResizeMode();
    }

    /** The profile (or its spots) changed: its scale and spot are read again. */
    public void requestRefresh() {
        dragHelper.reloadForActiveProfile();
    }

    /** The ride was reset: the value is blank again. */
    public void reset() {
        setValueAndUnit("\u2014", null);
    }

    private static volatile boolean placementMode;
    private static volatile PlacementModeRequestListener placementModeRequestListener;
    private static volatile SelectionListener selectionListener;
    private static volatile PlacementSelectable pendingPlacementRequester;

    public static boolean isPlacementMode() {
        return placementMode;
    }

    public static void setPlacementMode(boolean on) {
        placementMode = on;
        // leaving placement mode forgets the requester that started it
        if (!on) pendingPlacementRequester = null;
    }

    public static PlacementModeRequestListener getPlacementModeRequestListener() {
        return placementModeRequestListener;
    }

    public static void setPlacementModeRequestListener(PlacementModeRequestListener listener) {
        placementModeRequestListener = listener;
    }

    public static void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /** The button or card whose long press asked for placement mode, or null. */
    public static PlacementSelectable getPendingPlacementRequester() {
        return pendingPlacementRequester;
    }

    public static void setPendingPlacementRequester(PlacementSelectable requester) {
        pendingPlacementRequester = requester;
    }

    /** A map button was selected while placing. */
    public static void fireSelection(PlacementSelectable selected) {
        notify(selected);
    }

    /** An overlay was selected while placing. */
    public static void notifySelectionListener(Placement selected) {
        notify(selected);
    }

    private static void notify(Object selected) {
        SelectionListener l = selectionListener;
        if (l != null) l.onSelected(selected);
    }
}

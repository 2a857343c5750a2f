/*
 * Shows a dialog listing TPMS sensors that the hub reports as unpaired, keeps that list live from
 * hub readings while it is open, and lets the user name a sensor through manager.rename. show()
 * builds the view tree and fills the sensors map from getUnpairedSensors. It then registers
 * managerListener and starts scanning. Dismissing the dialog unregisters the listener, and stops
 * scanning if no device is paired. Every change to the map is followed by refreshList, which
 * rebuilds all rows from the map. Tapping a row opens a second dialog; its save path renames the
 * sensor, notifies the listener, drops the entry and closes both dialogs.
 */
package com.renvaren.dmdplayground.devices.tpms.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.tpms.TpmsDecoder;
import com.renvaren.dmdplayground.devices.tpms.TpmsHub;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.FadingScrollView;
import com.renvaren.dmdplayground.views.FocusNavigator;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SensorListDialog {

    /**
     * Called from the save button after manager.rename, with the sensor id and the exact name
     * passed to the hub: the trimmed input, or the numbered default name when the input is blank.
     */
    public interface NameChangeListener {
        void onNameChanged(String sensorId, String name);
    }

    private final Context context;
    private final TpmsHub manager;

    /**
     * Assigned in show() before buildContentView runs, so the close button's lambda and the save
     * path can dismiss through it.
     */
    private Dialog dialog;
    /**
     * Created in buildContentView and read by refreshList, so refreshList must not run before
     * show() has built the views.
     */
    private LinearLayout listContainer;
    private TextView emptyText;
    /**
     * Kept so the rename dialog can hide this card while it is open and restore it when it closes.
     */
    private View cardView;

    private NameChangeListener listener;

    /**
     * Mutable snapshot of one unpaired sensor; the id and name are fixed at creation and each new
     * reading overwrites the other three values. status is printed in the row with an mV suffix.
     */
    private static final class SensorEntry {
        final String sensorId, sensorName;
        double pressure; int temperature, status;
        SensorEntry(String sensorId, String sensorName) {
            this.sensorId = sensorId; this.sensorName = sensorName;
        }
    }

    /**
     * Keyed by sensor id, so repeated readings from one sensor update a single row. LinkedHashMap
     * keeps rows in first-seen order: seeded sensors come first and later arrivals are appended.
     */
    private final Map<String, SensorEntry> sensors = new LinkedHashMap<>();

    public SensorListDialog(Context context, TpmsHub manager) {
        this.context = context; this.manager = manager;
    }
    /**
     * Returns this so it can be chained before show(); a null listener is allowed, and the save
     * path then skips the notification.
     */
    public SensorListDialog setListener(NameChangeListener l) { this.listener = l; return this; }

    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = dialog.getWindow();
        // A transparent window background means only the rounded panel drawn by buildContentView
        // is visible.
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View content = buildContentView();
        dialog.setContentView(content);
        // Detaches the reading listener on any dismiss. Scanning is stopped only when the hub has
        // no paired devices, so it keeps running when at least one is paired.
        dialog.setOnDismissListener(d -> { manager.removeListener(managerListener); if (manager.getPairedDevices().isEmpty()) manager.stopScanning(); });
        dialog.show();
        FocusNavigator.registerDialog(dialog, content, null);
        Window win = dialog.getWindow();
        // The window fills the screen width and wraps its height; the visible card inside is still
        // capped by getCardWidth.
        if (win != null) win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Seeds the map from the hub's current unpaired list so rows appear immediately rather
        // than after the first reading.
        for (TpmsHub.SensorRecord rec : manager.getUnpairedSensors()) {
            SensorEntry e = new SensorEntry(rec.sensorId, rec.sensorName);
            e.pressure = rec.pressure; e.temperature = rec.temperature; e.status = rec.status;
            sensors.put(rec.sensorId, e);
        }
        refreshList();
        // The listener is added after seeding, so later readings for a seeded id overwrite its
        // values instead of adding a duplicate row.
        manager.addListener(managerListener);
        manager.startScanning();
    }

    // Collects readings from sensors that are not paired yet.
    private final TpmsHub.ReadingListener managerListener = new TpmsHub.ReadingListener() {
        // Readings without a sensor id are ignored, and so are ids the hub already counts as
        // paired. An unknown id gets a new entry named from the callback's name argument. A known
        // entry keeps its original name, because sensorName is final. The whole list is rebuilt on
        // every accepted reading.
        @Override public void onReading(TpmsDecoder.TpmsReading rd, String name) {
            if (rd == null || rd.sensorId == null) return;
            if (manager.isPaired(rd.sensorId)) return;
            SensorEntry e = sensors.get(rd.sensorId);
            if (e == null) { e = new SensorEntry(rd.sensorId, name); sensors.put(rd.sensorId, e); }
            e.pressure = rd.pressure; e.temperature = rd.temperature; e.status = rd.status;
            refreshList();
        }
    };

    /**
     * Builds, top to bottom, a padded root and a card holding the title, the description, the
     * scanning hint, a height-capped scrolling list and a close button. It sets the emptyText,
     * listContainer and cardView fields as it goes.
     */
    private View buildContentView() {
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        root.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));
        LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(16));
        card.setBackground(DialogManager.createPanelBackground());
        card.setLayoutParams(new LinearLayout.LayoutParams(getCardWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context); title.setText(R.string.tpms_sensor_manager_title); title.setTextColor(ThemeManager.getSelectedColor());
        title.setTextSize(DisplayUtils.applyScale(21f)); title.setTypeface(FontLoader.getDefaultTypeface(context));
        title.setLetterSpacing(0.05f); title.setGravity(Gravity.CENTER); FontLoader.applyTextFlags(title); card.addView(title);
        TextView desc = new TextView(context); desc.setText(R.string.tpms_rename_description); desc.setTextColor(ThemeManager.getSecondaryTextColor());
        desc.setTextSize(DisplayUtils.applyScale(16f)); desc.setTypeface(FontLoader.getDefaultRegular(context)); desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(DisplayUtils.getScaledPx(2), 1f); FontLoader.applyTextFlags(desc);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(-1, -2); dLp.topMargin = DisplayUtils.getScaledPx(10); desc.setLayoutParams(dLp); card.addView(desc);
        emptyText = new TextView(context); emptyText.setText(R.string.tpms_scanning_hint); emptyText.setTextColor(ThemeManager.getSelectedColor());
        emptyText.setTextSize(DisplayUtils.applyScale(15f)); emptyText.setTypeface(FontLoader.getDefaultTypeface(context)); emptyText.setGravity(Gravity.CENTER);
        FontLoader.applyTextFlags(emptyText);
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(-1, -2); eLp.topMargin = DisplayUtils.getScaledPx(14); emptyText.setLayoutParams(eLp); card.addView(emptyText);
        // The list height cap is the smaller of scaled 260 and 40% of the screen height. For
        // example, on a 500 px tall screen the 40% term is 200 px, and it wins whenever the scaled
        // 260 is larger.
        int maxHeight = Math.min(DisplayUtils.getScaledPx(260), (int)(context.getResources().getDisplayMetrics().heightPixels * 0.40f));
        FadingScrollView scroll = new FadingScrollView(context) {
            @Override protected void onMeasure(int w, int h) {
                // Replacing the parent's height spec with AT_MOST maxHeight lets the list wrap
                // when it has few rows and scroll once the rows exceed the cap.
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, -2); sLp.topMargin = DisplayUtils.getScaledPx(6); scroll.setLayoutParams(sLp);
        listContainer = new LinearLayout(context); listContainer.setOrientation(LinearLayout.VERTICAL); scroll.addView(listContainer); card.addView(scroll);
        TextView close = TintHelper.makeTintButton(context, context.getString(R.string.btn_close), 0xB3FFFFFF, v -> dialog.dismiss());
        close.setTextColor(ThemeManager.getOnSurfaceColor());
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(-1, -2); cLp.topMargin = DisplayUtils.getScaledPx(14); close.setLayoutParams(cLp); card.addView(close);
        root.addView(card); cardView = card; return root;
    }

    /**
     * The card width is the smaller of scaled 460 and the screen width minus scaled 40. If scaling
     * returned its argument, a 400 px wide screen would give min(460, 360) = 360.
     */
    private int getCardWidth() {
        int screenW = context.getResources().getDisplayMetrics().widthPixels;
        return Math.min(DisplayUtils.getScaledPx(460), screenW - DisplayUtils.getScaledPx(40));
    }

    /**
     * Opens a separate naming dialog for one entry, styled like the list card. Saving names the
     * sensor; cancel closes only this dialog.
     */
    private void showRenameDialog(final SensorEntry entry) {
        final Dialog nameDialog = new Dialog(context); nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = nameDialog.getWindow(); if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Hides the list card while the naming dialog is up. The dismiss listener on the next line
        // brings it back on any close, including after save.
        if (cardView != null) cardView.setVisibility(View.INVISIBLE);
        nameDialog.setOnDismissListener(d -> { if (cardView != null) cardView.setVisibility(View.VISIBLE); });
        LinearLayout nameRoot = new LinearLayout(context); nameRoot.setOrientation(LinearLayout.VERTICAL);
        nameRoot.setGravity(Gravity.CENTER); nameRoot.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));
        nameRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout nameCard = new LinearLayout(context); nameCard.setOrientation(LinearLayout.VERTICAL);
        nameCard.setPadding(DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(16));
        nameCard.setBackground(DialogManager.createPanelBackground());
        nameCard.setLayoutParams(new LinearLayout.LayoutParams(getCardWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView nt = new TextView(context); nt.setText(R.string.tpms_name_input_title); nt.setTextColor(ThemeManager.getSelectedColor());
        nt.setTextSize(DisplayUtils.applyScale(21f)); nt.setTypeface(FontLoader.getDefaultTypeface(context));
        nt.setLetterSpacing(0.05f); nt.setGravity(Gravity.CENTER); FontLoader.applyTextFlags(nt); nameCard.addView(nt);
        // Computed once when the dialog opens: the paired count plus one. With two sensors paired,
        // the default name is built from 3. The same number serves as the prefill and as the
        // fallback for blank input.
        final int sensorNumber = manager.getPairedDevices().size() + 1;
        final EditText input = new StyledEditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); input.setHint(R.string.tpms_name_input_hint);
        input.setHintTextColor(ThemeManager.getHintColor()); input.setTextColor(ThemeManager.getOnSurfaceColor());
        input.setTextSize(DisplayUtils.applyScale(17f)); input.setTypeface(FontLoader.getDefaultRegular(context));
        input.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12));
        GradientDrawable iDraw = new GradientDrawable();
        iDraw.setColor(ThemeManager.isDark() ? ThemeManager.getDividerColor() : 0x33000000);
        iDraw.setCornerRadius(DisplayUtils.getScaledPx(12));
        iDraw.setStroke(DisplayUtils.getScaledPx(1), ThemeManager.isDark() ? ThemeManager.getOverlayColor() : 0x33FFFFFF);
        // Prefills the default name and selects it all, so typing replaces it instead of
        // appending.
        input.setBackground(iDraw); input.setText(context.getString(R.string.tpms_sensor_default_name, sensorNumber)); input.selectAll();
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(-1, -2); iLp.topMargin = DisplayUtils.getScaledPx(16); input.setLayoutParams(iLp);
        nameCard.addView(input);
        LinearLayout bR = new LinearLayout(context); bR.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bRLp = new LinearLayout.LayoutParams(-1, -2); bRLp.topMargin = DisplayUtils.getScaledPx(16); bR.setLayoutParams(bRLp);
        TextView cancel = TintHelper.makeTintButton(context, context.getString(R.string.btn_close), 0xB3FFFFFF, v -> nameDialog.dismiss());
        cancel.setTextColor(ThemeManager.getOnSurfaceColor());
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, -2, 1); cLp.rightMargin = DisplayUtils.getScaledPx(6); cancel.setLayoutParams(cLp); bR.addView(cancel);
        TextView save = TintHelper.makeTintButton(context, context.getString(R.string.char_save), 0xFF00B4FF, v -> {
            // Input is trimmed, and a blank or whitespace-only name falls back to the numbered
            // default.
            String name = input.getText().toString().trim(); if (name.isEmpty()) name = context.getString(R.string.tpms_sensor_default_name, sensorNumber);
            manager.rename(entry.sensorId, name); if (listener != null) listener.onNameChanged(entry.sensorId, name);
            // The entry is removed and the list refreshed before either dialog closes. Closing
            // nameDialog restores the card, and then closing the main dialog runs its dismiss
            // listener, which detaches it and may stop scanning.
            sensors.remove(entry.sensorId); refreshList(); nameDialog.dismiss(); if (dialog != null) dialog.dismiss();
        });
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(0, -2, 1); sLp.leftMargin = DisplayUtils.getScaledPx(6); save.setLayoutParams(sLp); bR.addView(save);
        nameCard.addView(bR); nameRoot.addView(nameCard); nameDialog.setContentView(nameRoot); nameDialog.show();
        // Registered for focus navigation after show(), and sized to full width with wrapped
        // height, the same as the main dialog.
        FocusNavigator.registerDialog(nameDialog, nameRoot, null); Window nw = nameDialog.getWindow(); if (nw != null) nw.setLayout(-1, -2);
    }

    /**
     * Rebuilds every row from the map. An empty map shows the scanning hint and returns without
     * adding rows.
     */
    private void refreshList() {
        listContainer.removeAllViews();
        if (sensors.isEmpty()) { emptyText.setText(R.string.tpms_scanning_hint); emptyText.setVisibility(View.VISIBLE); return; }
        emptyText.setVisibility(View.GONE);
        for (SensorEntry e : sensors.values()) listContainer.addView(createSensorRow(e));
    }

    /**
     * Builds one tappable row for an entry: a text column (label and reading summary) that takes
     * the spare width, and a trailing arrow glyph.
     */
    private View createSensorRow(final SensorEntry entry) {
        LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12));
        GradientDrawable rd = new GradientDrawable(); rd.setColor(ThemeManager.isDark() ? ThemeManager.getDividerColor() : 0xFF20202E);
        rd.setCornerRadius(DisplayUtils.getScaledPx(10)); rd.setStroke(DisplayUtils.getScaledPx(1), ThemeManager.isDark() ? ThemeManager.getOverlayColor() : 0xFF2A2F45);
        row.setBackground(rd);
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-1, -2); rLp.topMargin = DisplayUtils.getScaledPx(8); row.setLayoutParams(rLp);
        row.setClickable(true); row.setFocusable(true); DisplayUtils.attachPressFeedback(row);
        LinearLayout text = new LinearLayout(context); text.setOrientation(LinearLayout.VERTICAL);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView nameView = new TextView(context);
        // Keeps the last four characters of the id; shorter ids are used whole because of the
        // max(0, …) guard. For example, "A1B2C3D4" becomes "C3D4" and "AB" stays "AB". The label
        // does not use entry.sensorName.
        String shortId = entry.sensorId.substring(Math.max(0, entry.sensorId.length()-4));
        nameView.setText(String.format(Locale.US, "Sensor %s", shortId));
        nameView.setTextColor(ThemeManager.isDark() ? ThemeManager.getOnSurfaceColor() : 0xFFFFFFFF);
        nameView.setTextSize(DisplayUtils.applyScale(18f)); nameView.setTypeface(FontLoader.getDefaultTypeface(context)); FontLoader.applyTextFlags(nameView); text.addView(nameView);
        TextView info = new TextView(context);
        UnitUtils units = UnitUtils.getInstance();
        // One summary line: scaled pressure with the unit label, formatted temperature, and the
        // status value with an mV suffix.
        info.setText(String.format(Locale.US, "%s \u00b7 %s \u00b7 %d mV",
                units.formatPressureScaled(entry.pressure) + " " + units.getPressureUnitLabel(),
                UnitUtils.formatTemperature(entry.temperature), entry.status));
        info.setTextColor(ThemeManager.isDark() ? ThemeManager.getSecondaryTextColor() : 0xFFCCCCCC);
        info.setTextSize(DisplayUtils.applyScale(15f)); info.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(info);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(-1, -2); iLp.topMargin = DisplayUtils.getScaledPx(2); info.setLayoutParams(iLp); text.addView(info);
        row.addView(text);
        TextView arrow = new TextView(context); arrow.setText("\u203A"); arrow.setTextColor(ThemeManager.getSelectedColor());
        arrow.setTextSize(DisplayUtils.applyScale(28f)); arrow.setTypeface(FontLoader.getDefaultTypeface(context)); FontLoader.applyTextFlags(arrow); row.addView(arrow);
        // The click handler captures the entry object itself, and the naming dialog acts on that
        // entry's sensorId.
        row.setOnClickListener(v -> showRenameDialog(entry));
        return row;
    }
}

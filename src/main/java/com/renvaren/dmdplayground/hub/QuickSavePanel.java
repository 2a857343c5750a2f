package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves the point it was opened on as a hub place: a preset gives the place its name and
 * category (the rider's presets, {@link QuickSavePresets}), the name can be typed over, and the
 * description takes the coordinates, date and time as the presets' options say.
 */
public class QuickSavePanel {

    /** What the panel hands back to the map screen (MapScreen's LocationSaveCallback). */
    public interface PanelListener {
        void onCancel();
        void onDelete();
        void onShare(Place place);
        void onSave(Place place, byte[] photo, byte[] logo);
        void onCategoryChanged(String category);
    }

    private final Context context;
    private final double latitude;
    private final double longitude;
    private final PanelListener listener;
    private final QuickSavePresets presets;
    private final LinearLayout view;
    private final EditText nameField;
    private final TextView categoryLabel;
    private QuickSavePresets.QuickSavePreset preset;
    private String category;

    public QuickSavePanel(Context context, double latitude, double longitude, String category, PanelListener listener) {
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listener = listener;
        this.presets = new QuickSavePresets(context);
        int pad = DisplayUtils.getScaledPx(12);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(AppTheme.surface());
        view.addView(text(context.getString(R.string.quick_save_title)
                + String.format(Locale.US, "  %.5f, %.5f", latitude, longitude)));
        nameField = new EditText(context);
        nameField.setSingleLine(true);
        nameField.setHint(R.string.quick_save_name_hint);
        view.addView(nameField);
        categoryLabel = text("");
        view.addView(categoryLabel);
        LinearLayout presetRow = new LinearLayout(context);
        for (QuickSavePresets.QuickSavePreset p : (List<QuickSavePresets.QuickSavePreset>) presets.getPresets()) {
            presetRow.addView(button(p.name, v -> choosePreset(p)));
        }
        HorizontalScrollView presetScroll = new HorizontalScrollView(context);
        presetScroll.addView(presetRow);
        view.addView(presetScroll);
        LinearLayout actions = new LinearLayout(context);
        actions.addView(button(context.getString(android.R.string.cancel), v -> listener.onCancel()));
        actions.addView(button(context.getString(R.string.quick_save_save), v -> save()));
        actions.addView(button(context.getString(R.string.quick_save_share), v -> listener.onShare(buildPlace())));
        view.addView(actions);
        setCategory(category);
    }

    public View getView() {
        return view;
    }

    /** A preset names the place (unless a name was typed) and picks its category. */
    public void choosePreset(QuickSavePresets.QuickSavePreset chosen) {
        String typed = nameField.getText().toString().trim();
        if (typed.isEmpty() || (preset != null && typed.equals(preset.name))) nameField.setText(chosen.name);
        preset = chosen;
        setCategory(chosen.category);
        listener.onCategoryChanged(chosen.category);
    }

    public void setName(String name) {
        nameField.setText(name);
    }

    private void setCategory(String value) {
        category = value;
        categoryLabel.setText(value != null ? value : "");
    }

    /** The place as chosen: a preset's date/time flags stamp its name, the panel's options fill the description. */
    public Place buildPlace() {
        Date now = new Date();
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) name = context.getString(R.string.quick_save_unnamed);
        if (preset != null && preset.addDate) name += " " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        if (preset != null && preset.addTime) name += " " + new SimpleDateFormat("HH:mm", Locale.US).format(now);
        StringBuilder description = new StringBuilder();
        if (presets.getAddCoordinates()) description.append(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        if (presets.getAddDate()) append(description, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        if (presets.getAddTime()) append(description, new SimpleDateFormat("HH:mm", Locale.US).format(now));
        Place place = new Place();
        place.setTitle(name);
        place.setDescription(description.length() > 0 ? description.toString() : null);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setMainCategory(category);
        return place;
    }

    private void save() {
        listener.onSave(buildPlace(), null, null);
    }

    private static void append(StringBuilder sb, String part) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(part);
    }

    private TextView text(String value) {
        TextView t = new TextView(context);
        t.setText(value);
        t.setTextColor(AppTheme.textPrimary());
        return t;
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(context);
        b.setText(label);
        b.setOnClickListener(click);
        return b;
    }
}

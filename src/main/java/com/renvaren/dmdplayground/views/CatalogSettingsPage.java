package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.SettingsCatalog;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * A settings page of rows, one per setting: a switch as a check box, a choice as its options, a number as a number
 * field. Written for this build: the tree holds the settings (the settings catalog, profile.SettingsCatalog, and the
 * stores that read them) but not these pages. A catalog setting is kept under its key for the active profile, as
 * the stores read it; a row of a store's own setting calls the store.
 */
public class CatalogSettingsPage {

    public final Context context;
    public final LinearLayout rows;
    private final ScrollView root;

    public CatalogSettingsPage(Context context, String title, Runnable onBack) {
        this.context = context;
        root = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        TextView back = ThemeUtils.createTextButton(context, title, v -> onBack.run());
        rows.addView(back);
    }

    public View getView() {
        return root;
    }

    public CheckBox addSwitch(String label, boolean on, Consumer<Boolean> onChange) {
        CheckBox box = new CheckBox(context);
        box.setText(label);
        box.setTextColor(ThemeUtils.textPrimary());
        box.setChecked(on);
        box.setOnCheckedChangeListener((b, checked) -> onChange.accept(checked));
        rows.addView(box);
        return box;
    }

    public EditText addNumber(String label, int value, IntConsumer onChange) {
        TextView title = new TextView(context);
        title.setText(label);
        title.setTextColor(ThemeUtils.textSecondary());
        rows.addView(title);
        EditText field = new EditText(context);
        field.setTextColor(ThemeUtils.textPrimary());
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(String.valueOf(value));
        field.setOnFocusChangeListener((v, focused) -> {
            if (focused) return;
            try {
                onChange.accept(Integer.parseInt(field.getText().toString().trim()));
            } catch (NumberFormatException e) {
                field.setText(String.valueOf(value));
            }
        });
        field.setOnEditorActionListener((v, action, event) -> {
            field.clearFocus();
            return false;
        });
        rows.addView(field);
        return field;
    }

    public RadioGroup addChoice(String label, List<SettingsCatalog.Option> options, String value, Consumer<String> onChange) {
        TextView title = new TextView(context);
        title.setText(label);
        title.setTextColor(ThemeUtils.textSecondary());
        rows.addView(title);
        RadioGroup group = new RadioGroup(context);
        for (SettingsCatalog.Option option : options) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setText(option.label);
            button.setTextColor(ThemeUtils.textPrimary());
            button.setChecked(option.value.equals(value));
            button.setOnClickListener(v -> onChange.accept(option.value));
            group.addView(button);
        }
        rows.addView(group);
        return group;
    }

    /** A row for each switch and choice of the catalog's category, kept under the setting's key for the active profile. */
    public CatalogSettingsPage addCatalog(String category) {
        ProfileManager profiles = ProfileManager.getInstance(context);
        for (SettingsCatalog.Setting setting : SettingsCatalog.buildSettings(context)) {
            if (!category.equals(setting.category)) continue;
            SharedPreferences prefs = context.getSharedPreferences(setting.prefsFile, Context.MODE_PRIVATE);
            String key = profiles.scopedActiveKey(setting.key);
            // The unscoped key still speaks for the first profile, as the stores read it.
            String stored = prefs.contains(key) ? key : profiles.getActiveSlot() == 0 && prefs.contains(setting.key) ? setting.key : null;
            if ("b".equals(setting.type)) {
                boolean on = stored != null ? prefs.getBoolean(stored, false) : Boolean.TRUE.equals(setting.defaultValue);
                addSwitch(setting.label, on, checked -> prefs.edit().putBoolean(key, checked).apply());
            } else if ("s".equals(setting.type) && setting.options != null) {
                String value = stored != null ? prefs.getString(stored, null) : (String) setting.defaultValue;
                addChoice(setting.label, setting.options, value, picked -> prefs.edit().putString(key, picked).apply());
            }
        }
        return this;
    }
}

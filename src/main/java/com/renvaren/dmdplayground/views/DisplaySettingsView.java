package com.renvaren.dmdplayground.views;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.AccentColors;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontPrefs;
import com.renvaren.dmdplayground.utils.OrientationUtils;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * The settings page "display" (the menu's display row): font, accent colour, display scale, menu bar size and
 * orientation lock, each picked from a list. A picked look is saved and handed to onChanged, which builds the
 * screen again; the orientation lock applies itself.
 */
public class DisplaySettingsView {

    /** The stored display scale's range (DisplayUtils clamps to 0.85..1.2) and the menu bar's (1.0..1.5). */
    static final float[] DISPLAY_SCALES = {0.85f, 0.9f, 1.0f, 1.1f, 1.2f};
    static final float[] MENU_BAR_SCALES = {1.0f, 1.25f, 1.5f};
    /** OrientationUtils.parseOrientation's modes. */
    static final String[] ORIENTATIONS = {"sensor", "landscape", "portrait", "reverse_landscape", "reverse_portrait"};

    public final Activity activity;
    public final DialogManager dialogs;
    public final ScrollView rootView;
    private final LinearLayout list;

    public DisplaySettingsView(Activity activity, DialogManager dialogs, Runnable onBack, Runnable onChanged) {
        this.activity = activity;
        this.dialogs = dialogs;
        rootView = new ScrollView(activity);
        rootView.setBackgroundColor(AppTheme.background());
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(list);
        list.addView(SettingsRowFactory.createNavRow(activity, activity.getString(R.string.back),
                activity.getString(R.string.displayTitle), null, v -> onBack.run()));

        String[] fonts = new String[FontPrefs.ALL_FAMILIES.length];
        for (int i = 0; i < fonts.length; i++) fonts[i] = activity.getString(FontPrefs.labelRes(FontPrefs.ALL_FAMILIES[i]));
        addChoice(ResourceIds2.Vc, fonts, Arrays.asList(FontPrefs.ALL_FAMILIES).indexOf(FontPrefs.getCurrentFamily()), i -> {
            FontPrefs.setFamily(activity, FontPrefs.ALL_FAMILIES[i]);
            onChanged.run();
        });

        String[] accents = new String[AccentColors.ACCENTS.length];
        for (int i = 0; i < accents.length; i++) accents[i] = activity.getString(AccentColors.ACCENTS[i].labelRes);
        addChoice(ResourceIds2.a, accents, Arrays.asList(AccentColors.ACCENTS).indexOf(AccentColors.current), i -> {
            activity.getSharedPreferences("display_utils_prefs", 0).edit().putString("accent_color", AccentColors.ACCENTS[i].id).commit();
            AccentColors.load(activity);
            onChanged.run();
        });

        addChoice(ResourceIds2.fa, percents(DISPLAY_SCALES), indexOf(DISPLAY_SCALES, DisplayUtils.getInstance().getUserScaleFactor()), i -> {
            DisplayUtils.getInstance().setUserScaleFactor(DISPLAY_SCALES[i]);
            onChanged.run();
        });
        addChoice(ResourceIds2.re0, percents(MENU_BAR_SCALES), indexOf(MENU_BAR_SCALES, DisplayUtils.getInstance().loadMenuBarScale()), i -> {
            DisplayUtils.getInstance().setMenuBarScale(MENU_BAR_SCALES[i]);
            onChanged.run();
        });

        String[] orientations = activity.getResources().getStringArray(R.array.display_orientation_lock_labels);
        addChoice(ResourceIds2.Zr0, orientations, Arrays.asList(ORIENTATIONS).indexOf(OrientationUtils.getLockMode()),
                i -> OrientationUtils.setLockMode(activity, ORIENTATIONS[i]));
    }

    /** A row showing the current pick; a tap lists the choices, and a pick shows in the row and goes to onPick. */
    private void addChoice(int titleRes, String[] labels, int selected, IntConsumer onPick) {
        String title = activity.getString(titleRes);
        View[] row = new View[1];
        int[] current = {selected};
        row[0] = SettingsRowFactory.createNavRow(activity, title, selected >= 0 ? labels[selected] : null, null,
                v -> dialogs.showChoices(activity.findViewById(android.R.id.content), title, Arrays.asList(labels), null, current[0], p -> {
                    if (p < 0) return;
                    SettingsRowFactory.setRowDescription(row[0], labels[p]);
                    current[0] = p;
                    onPick.accept(p);
                }));
        list.addView(row[0]);
    }

    private static String[] percents(float[] scales) {
        String[] labels = new String[scales.length];
        for (int i = 0; i < scales.length; i++) labels[i] = Math.round(scales[i] * 100) + " %";
        return labels;
    }

    private static int indexOf(float[] values, float value) {
        for (int i = 0; i < values.length; i++) if (Math.abs(values[i] - value) < 0.001f) return i;
        return -1;
    }

    public ScrollView getView() {
        return rootView;
    }
}

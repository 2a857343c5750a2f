/*
 * Builds an options screen in code: a header bar with a back button and title, then a scrollable
 * column holding two rounded cards with three labeled switches, notes and a closing hint. Each
 * switch forwards its new value to the OptionsListener, and the back button calls onBack, but only
 * when a listener is set at that moment. The three boolean fields give the states used when
 * switches are built. setToggleStates updates both those fields and the live switches, while reset
 * rebuilds the whole tree from the fields and freshly resolved theme colors. Flipping a switch
 * does not write back to the fields.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

/**
 * Implements Resettable so that reset can discard and rebuild every child view.
 */
public class MapOptionsView implements Resettable {

    /**
     * Takes the switch's new state. It is the lambda target for addToggleRow and is adapted to
     * ThemeToggle in ToggleRow.setOnToggle.
     */
    public interface ToggleListener {
        void onChanged(boolean enabled);
    }

    /**
     * first, second and third match the rows labeled by the POI layer, auto-follow and traffic
     * resources, in that order.
     */
    public interface OptionsListener {
        void onBack();
        void onThirdChanged(boolean enabled);
        void onFirstChanged(boolean enabled);
        void onSecondChanged(boolean enabled);
    }

    public final FrameLayout rootLayout;
    public final Context context;

    /**
     * May stay null. Each callback reads it at click time, so it can be set before or after the
     * layout is built.
     */
    public OptionsListener listener;

    /**
     * The defaults are off, on and on. These values seed the switches on each build, so a reset
     * after the user flips switches restores these values, not what was on screen.
     */
    public boolean firstState = false;
    public boolean secondState = true;
    public boolean thirdState = true;

    /**
     * Filled by loadColors at the start of every build. Helpers that run later read whichever
     * values were loaded last.
     */
    public int accentColor;
    public int textColor;
    public int subtitleColor;
    public int backgroundColor;
    public int cardColor;

    /**
     * Replaced with new rows on every build. References held from before a reset point at detached
     * views.
     */
    public ToggleRow firstToggle;
    public ToggleRow secondToggle;
    public ToggleRow thirdToggle;

    public MapOptionsView(Context context) {
        this.context = context;

        // Created once. Only its children are replaced, so the view returned by getRootView stays
        // the same across resets.
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        buildLayout();
    }

    private void buildLayout() {
        loadColors();
        // Without this, each reset would stack another full copy of the screen over the old one.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(backgroundColor);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        container.addView(createHeaderRow());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 lets the scroll view take all the height left below the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1));
        // Stretches the content to at least the viewport height when it is shorter.
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(8),
            DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));

        content.addView(createSubtitle(context.getString(ResourceIds2.map_options_section_layers)));

        LinearLayout layersCard = createCardLayout();
        layersCard.addView(createCaption(context.getString(ResourceIds2.map_options_layers_title)));
        // Built inline instead of through addToggleRow, but with the same effect: no icon, the
        // stored state, and the listener wired before the row is added.
        firstToggle = new ToggleRow(context.getString(ResourceIds2.map_options_layer_poi_label),
            null, firstState);
        firstToggle.setOnToggle(enabled -> {
            if (listener != null) listener.onFirstChanged(enabled);
        });
        layersCard.addView(firstToggle.getRowLayout());
        // The traffic row goes in the layers card, right after the POI row and before the layers
        // note.
        thirdToggle = addToggleRow(layersCard, ResourceIds2.map_options_layer_traffic_label,
            thirdState, enabled -> {
                if (listener != null) listener.onThirdChanged(enabled);
            });
        layersCard.addView(createSubtitle(context.getString(ResourceIds2.map_options_layers_note)));
        content.addView(wrapWithMargin(layersCard));

        LinearLayout navCard = createCardLayout();
        navCard.addView(createCaption(context.getString(ResourceIds2.map_options_navigating_title)));
        secondToggle = addToggleRow(navCard, ResourceIds2.map_options_nav_auto_follow_label,
            secondState, enabled -> {
                if (listener != null) listener.onSecondChanged(enabled);
            });
        navCard.addView(createSubtitle(context.getString(ResourceIds2.map_options_nav_auto_follow_note)));
        content.addView(wrapWithMargin(navCard));

        content.addView(createSubtitle(context.getString(ResourceIds2.map_options_tap_hint)));

        scrollView.addView(content);
        container.addView(scrollView);
        rootLayout.addView(container);
    }

    private LinearLayout createHeaderRow() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBack();
        });
        header.addView(backButton);

        TextView titleView = new TextView(context);
        titleView.setText(ResourceIds2.map_options_title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(DisplayUtils.applyScale(18));
        titleView.setTypeface(loadRegularTypeface());
        FontLoader.applyTextFlags(titleView);
        titleView.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // A width of 0 with weight 1 makes the title fill the width left beside the back button.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(titleView);

        return header;
    }

    /**
     * Gives every card 12 scaled px of padding on all sides and its own rounded background.
     */
    public final LinearLayout createCardLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(12),
            DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(12));
        layout.setBackground(createCardBackground());
        return layout;
    }

    /**
     * A new drawable is made for each card, so the cards do not share mutable drawable state. The
     * color is cardColor as of this call.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(cardColor);
        background.setCornerRadius(DisplayUtils.getScaledPx(12));
        return background;
    }

    public final TextView createCaption(String text) {
        TextView caption = new TextView(context);
        caption.setText(text);
        caption.setTextColor(accentColor);
        caption.setTextSize(DisplayUtils.applyScale(15));
        caption.setTypeface(loadRegularTypeface());
        FontLoader.applyTextFlags(caption);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8 scaled px bottom margin separates a caption from the first row below it.
        params.setMargins(0, 0, 0, DisplayUtils.getScaledPx(8));
        caption.setLayoutParams(params);
        SettingsRowFactory.applyHorizontalPadding(caption);
        return caption;
    }

    public final TextView createSubtitle(String text) {
        TextView subtitle = new TextView(context);
        subtitle.setText(text);
        subtitle.setTextColor(subtitleColor);
        subtitle.setTextSize(DisplayUtils.applyScale(15));
        subtitle.setTypeface(loadBoldTypeface());
        FontLoader.applyTextFlags(subtitle);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 6 scaled px top margin gives notes and section headings a gap from what precedes them.
        params.setMargins(0, DisplayUtils.getScaledPx(6), 0, 0);
        subtitle.setLayoutParams(params);
        SettingsRowFactory.applyHorizontalPadding(subtitle);
        return subtitle;
    }

    /**
     * Margins in LinearLayout add rather than collapse, so two cards wrapped this way end up 12
     * scaled px apart.
     */
    public final LinearLayout wrapWithMargin(LinearLayout card) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayUtils.getScaledPx(6), 0, DisplayUtils.getScaledPx(6));
        wrapper.setLayoutParams(params);
        wrapper.addView(card);
        return wrapper;
    }

    /**
     * Resolves the label from a string resource and builds a row with no icon. It wires the
     * listener before adding the row, and returns the row so the caller can keep it for
     * setChecked.
     */
    public final ToggleRow addToggleRow(LinearLayout parent, int labelResId, boolean initialState,
                                        ToggleListener toggleListener) {
        ToggleRow row = new ToggleRow(context.getString(labelResId), null, initialState);
        row.setOnToggle(toggleListener);
        parent.addView(row.getRowLayout());
        return row;
    }

    private void loadColors() {
        // Each call passes a fixed ARGB default together with the theme's color for the same role
        // to ThemeManager.resolveColor.
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        subtitleColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
    }

    private Typeface loadRegularTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    /**
     * Returns FontLoader.getDefaultRegular, and createSubtitle uses it for notes and headings.
     */
    private Typeface loadBoldTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    public View getRootView() {
        return rootLayout;
    }

    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the states so a later reset keeps them, then pushes each one to its current switch.
     * The rows exist after the constructor, because buildLayout runs there.
     */
    public void setToggleStates(boolean firstState, boolean secondState, boolean thirdState) {
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        if (firstToggle != null) {
            firstToggle.setChecked(firstState);
        }
        if (secondToggle != null) {
            secondToggle.setChecked(secondState);
        }
        if (thirdToggle != null) {
            thirdToggle.setChecked(thirdState);
        }
    }

    @Override
    public void reset() {
        buildLayout();
    }

    /**
     * An inner class, so each row reads the outer context, textColor and regular typeface as they
     * are when the row is built.
     */
    public class ToggleRow {
        public final LinearLayout rowLayout;
        public final ThemeToggle toggleSwitch;

        public ToggleRow(String labelText, Drawable icon, boolean initialState) {
            // Created first because the switch needs the initial state. Its container is added
            // after the label so that the switch sits at the row's end.
            toggleSwitch = new ThemeToggle(context, initialState);

            rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2));
            rowLayout.setLayoutParams(rowParams);
            // Keeps each row at least 52 scaled px tall, even for short labels.
            rowLayout.setMinimumHeight(DisplayUtils.getScaledPx(52));
            rowLayout.setPadding(DisplayUtils.getScaledPx(12), 0,
                DisplayUtils.getScaledPx(12), 0);

            // The icon is optional. Every row built in this class passes null, so none shows an
            // icon.
            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(28),
                    DisplayUtils.getScaledPx(28));
                iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(12), 0);
                iconView.setLayoutParams(iconParams);
                rowLayout.addView(iconView);
            }

            TextView textView = new TextView(context);
            textView.setText(labelText);
            textView.setTextColor(textColor);
            textView.setTextSize(DisplayUtils.applyScale(16));
            textView.setTypeface(loadRegularTypeface());
            FontLoader.applyTextFlags(textView);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(textParams);
            rowLayout.addView(textView);

            View container = toggleSwitch.getContainer();
            // Fixes the switch area at 52 by 32 scaled px, no matter what size ThemeToggle would
            // choose.
            LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(52),
                DisplayUtils.getScaledPx(32));
            container.setLayoutParams(toggleParams);
            rowLayout.addView(container);

            rowLayout.setClickable(true);
            // A tap anywhere on the row, not just on the switch, calls toggle on the switch.
            rowLayout.setOnClickListener(v -> toggleSwitch.toggle());
            DisplayUtils.attachPressFeedback(rowLayout);
        }

        public LinearLayout getRowLayout() {
            return rowLayout;
        }

        public void setChecked(boolean checked) {
            toggleSwitch.setOn(checked);
        }

        public void setOnToggle(ToggleListener listener) {
            // Adapts the ToggleListener to ThemeToggle through a method reference. Each call hands
            // a new adapter to setListener.
            toggleSwitch.setListener(listener::onChanged);
        }
    }
}

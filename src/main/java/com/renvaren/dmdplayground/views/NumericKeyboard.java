package com.renvaren.dmdplayground.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

/**
 * Numeric keyboard component for entering numeric values, with decimal support.
 *
 * Usage:
 *   NumericKeyboard keyboard = new NumericKeyboard(context);
 *   keyboard.show(parentLayout, "Enter Value", 48.5f, "km", callback);
 */
public class NumericKeyboard implements Themeable {
    private static final String TAG = "NumericKeyboard";

    // Animation constants
    private static final int ANIMATION_DURATION = 250;

    // Context
    private final Context context;

    // Current state - references to current layout components
    private FrameLayout currentPanel;
    private View currentKeyboardView;

    private TextView displayValue;
    /**
     * The typed text is kept to at most one '.', at most one digit after it, and digits only while
     * under 8 characters.
     */
    private StringBuilder inputValue = new StringBuilder();
    private float initialValue = 0;
    private String title = "Enter Value";
    private String unit = "km";  // Unit to display after the value

    // Callbacks
    private NumericKeyboardCallback currentCallback;

    // Previous state for restoring
    private View previousContent;
    private int previousVisibility = View.GONE;
    private boolean dismissing = false;

    // Theme colors (reloaded each time the keyboard view is built)
    private int COLOR_ACCENT;
    private int COLOR_TEXT;
    private int COLOR_TEXT_DIM;
    private int COLOR_BUTTON_BG;
    
    /**
     * Load colors from the current theme
     */
    private void loadThemeColors() {
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_DIM = AppTheme.dyn(0xAAFFFFFF, AppTheme.textSecondary());
        COLOR_BUTTON_BG = AppTheme.dyn(0x30FFFFFF, AppTheme.surfaceVariant());
    }
    
    // Colors for action buttons (fixed)
    private static final int COLOR_SUCCESS = 0xFF4CAF50;   // Green for confirm
    private static final int COLOR_DANGER = 0xFFF44336;    // Red for cancel

    /**
     * Callback interface for numeric keyboard results.
     */
    public interface NumericKeyboardCallback {
        /**
         * onConfirm and onCancel fire at the tap. onDismiss follows only after the slide-out
         * finishes and the previous content is back.
         */
        void onConfirm(float value);
        void onCancel();

        /**
         * Called when the keyboard is dismissed for any reason (confirm, cancel, or external dismiss).
         * Use this for cleanup that should happen regardless of how dismissal occurred.
         */
        default void onDismiss() {
            // Default no-op
        }
    }

    public NumericKeyboard(Context context) {
        this.context = context;
    }

    /**
     * Show the numeric keyboard in the specified panel.
     *
     * @param panel The FrameLayout panel to show the keyboard in
     * @param title Title to display
     * @param initialValue Initial value to display
     * @param unit Unit to display after the value (e.g., "km")
     * @param callback Callback for results
     */
    public void show(FrameLayout panel, String title, float initialValue,
                    String unit, NumericKeyboardCallback callback) {
        this.currentPanel = panel;
        this.currentCallback = callback;
        this.title = title;
        this.unit = unit;
        this.initialValue = initialValue;

        // Initialize input with current value
        if (initialValue > 0) {
            // The value is seeded with one decimal place, the most the keys allow: 48.56 becomes
            // "48.6" and 3 becomes "3.0". Zero or negative starts empty and shows "0".
            inputValue = new StringBuilder(String.format(Locale.US, "%.1f", initialValue));
        } else {
            inputValue = new StringBuilder();
        }

        // Save previous state from panel
        this.previousVisibility = panel.getVisibility();
        // Only the first child is saved for restoring; any further children are dropped by the
        // removeAllViews below. On an empty panel previousContent keeps whatever was set before.
        if (panel.getChildCount() > 0) {
            this.previousContent = panel.getChildAt(0);
        }

        // Create keyboard view
        this.currentKeyboardView = createKeyboardView();

        // Replace content in panel
        panel.removeAllViews();
        panel.addView(currentKeyboardView);

        // Animate in
        animateIn(panel);
    }

    /**
     * Close the numeric keyboard.
     */
    public void dismiss() {
        // Nothing happens when the keyboard is not showing or is already sliding out.
        if (currentPanel != null && currentKeyboardView != null && !dismissing) {
            dismissing = true;
            // The visibility is captured now, while previousContent and currentCallback are read
            // only when the slide-out ends.
            final FrameLayout panel = currentPanel;
            final int visToRestore = previousVisibility;

            animateOut(panel, () -> {
                // Remove all views
                panel.removeAllViews();

                // Restore previous content if it exists
                if (previousContent != null) {
                    // Re-attach previous content
                    if (previousContent.getParent() != null) {
                        ((FrameLayout)previousContent.getParent()).removeView(previousContent);
                    }
                    // addView throws IllegalStateException if the child still has a parent, hence
                    // the detach above. That detach assumes the parent is a FrameLayout.
                    panel.addView(previousContent);
                }

                // Restore visibility
                panel.setVisibility(visToRestore);

                // Notify dismiss
                if (currentCallback != null) {
                    currentCallback.onDismiss();
                }

                // Clear references
                currentKeyboardView = null;
                previousContent = null;
                currentCallback = null;
                currentPanel = null;
                dismissing = false;
            });
        }
    }

    /**
     * Check if the keyboard is currently showing.
     */
    public boolean isShowing() {
        // This is true from show until the slide-out completes, including while it animates away.
        return currentKeyboardView != null;
    }

    @Override
    public void applyTheme() {
        // Typed input survives the rebuild because it lives in inputValue. The new view appears
        // without a slide-in, and displayValue now points at its TextView.
        if (currentKeyboardView != null && currentPanel != null) {
            View newKeyboard = createKeyboardView();
            currentPanel.removeView(currentKeyboardView);
            currentKeyboardView = newKeyboard;
            currentPanel.addView(currentKeyboardView);
        }
    }

    /**
     * Set the previous content that will be restored when the keyboard is dismissed.
     * This allows external management of the panel state.
     *
     * @param content The original content that was in the panel
     */
    public void setPreviousContent(View content) {
        // show overwrites this when the panel has a child, so call it after show to take effect.
        this.previousContent = content;
    }

    /**
     * Set the previous visibility that will be restored when the keyboard is dismissed.
     *
     * @param visibility The original visibility of the panel (GONE, VISIBLE, INVISIBLE)
     */
    public void setPreviousVisibility(int visibility) {
        // show always overwrites this with the panel's current visibility, so call it after show.
        this.previousVisibility = visibility;
    }

    /**
     * Create the keyboard view based on current theme colors.
     */
    private View createKeyboardView() {
        // Load current theme colors
        loadThemeColors();
        
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        root.setBackground(createBackground());

        // Title bar - use themed title bar color for status bar
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        android.graphics.drawable.GradientDrawable titleBg = new android.graphics.drawable.GradientDrawable();
        titleBg.setColor(AppTheme.dyn(0xFF213D57, AppTheme.titleBar()));
        titleBar.setBackground(titleBg);
        titleBar.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        titleBar.setMinimumHeight(dpToPx(56));

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(18));
        titleText.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(titleText);
        titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        ));

        titleBar.addView(titleText);
        root.addView(titleBar);

        // Main content container
        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        ));

        // Display area with border - larger and more prominent
        LinearLayout displayContainer = new LinearLayout(context);
        displayContainer.setOrientation(LinearLayout.HORIZONTAL);
        displayContainer.setGravity(Gravity.CENTER_VERTICAL);
        displayContainer.setBackground(createDisplayBackground());
        displayContainer.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        displayParams.setMargins(0, 0, 0, dpToPx(12));
        displayContainer.setLayoutParams(displayParams);
        displayContainer.setMinimumHeight(dpToPx(64));

        displayValue = new TextView(context);
        // Empty input is displayed as "0" and also confirms as 0.
        displayValue.setText(inputValue.length() > 0 ? inputValue.toString() : "0");
        displayValue.setTextColor(COLOR_TEXT);
        displayValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(32));
        displayValue.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(displayValue);
        displayValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        displayValue.setIncludeFontPadding(false);
        displayValue.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        ));
        displayContainer.addView(displayValue);

        // Add unit text
        TextView unitText = new TextView(context);
        // The leading space keeps the unit apart from the number, for example "48.5 km".
        unitText.setText(" " + unit);
        unitText.setTextColor(COLOR_TEXT_DIM);
        unitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(20));
        unitText.setTypeface(getDescriptionTypeface());
        FontCache.applySharpRendering(unitText);
        unitText.setGravity(Gravity.CENTER_VERTICAL);
        unitText.setIncludeFontPadding(false);

        displayContainer.addView(unitText);
        contentContainer.addView(displayContainer);

        // Keyboard grid
        LinearLayout keyboardGrid = createKeyboardGrid();
        keyboardGrid.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        ));
        contentContainer.addView(keyboardGrid);

        root.addView(contentContainer);

        return root;
    }

    /**
     * Create the numeric keyboard grid (0-9, decimal, backspace) with action buttons.
     */
    private LinearLayout createKeyboardGrid() {
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER);

        // "<" is the backspace key. createKeyButton shows it as ⌫ and onKeyPress matches on "<",
        // so the key string must stay "<".
        String[][] keys = {
            {"7", "8", "9"},
            {"4", "5", "6"},
            {"1", "2", "3"},
            {".", "0", "<"}
        };

        for (String[] row : keys) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            );
            rowParams.setMargins(0, dpToPx(3), 0, dpToPx(3));
            rowLayout.setLayoutParams(rowParams);

            for (String key : row) {
                View keyView = createKeyButton(key);
                rowLayout.addView(keyView);
            }
            grid.addView(rowLayout);
        }

        // Add action buttons row: CANCEL, CONFIRM
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        );
        buttonRowParams.setMargins(0, dpToPx(6), 0, dpToPx(3));
        buttonRow.setLayoutParams(buttonRowParams);

        // CANCEL button
        TextView cancelButton = StandardButton.create(context, "CANCEL", 0xB3FFFFFF, v -> {
            if (dismissing) return;
            if (currentCallback != null) {
                currentCallback.onCancel();
            }
            dismiss();
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );
        cancelParams.setMargins(0, 0, dpToPx(4), 0);
        cancelButton.setLayoutParams(cancelParams);
        buttonRow.addView(cancelButton);

        // CONFIRM button
        TextView confirmButton = StandardButton.create(context, "CONFIRM", COLOR_SUCCESS, v -> {
            if (dismissing) return;
            // Empty input confirms 0, and so does text that fails to parse, which is only logged.
            // A trailing dot parses: "12." gives 12.0.
            float value = 0;
            try {
                if (inputValue.length() > 0) {
                    value = Float.parseFloat(inputValue.toString());
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid number: " + inputValue.toString());
            }
            if (currentCallback != null) {
                currentCallback.onConfirm(value);
            }
            dismiss();
        });
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );
        confirmParams.setMargins(dpToPx(4), 0, 0, 0);
        confirmButton.setLayoutParams(confirmParams);
        buttonRow.addView(confirmButton);

        grid.addView(buttonRow);

        return grid;
    }

    /**
     * Create a single key button.
     */
    private View createKeyButton(String key) {
        TextView button = new TextView(context);

        // Show backspace icon for the backspace key
        if (key.equals("<")) {
            button.setText("⌫");
        } else {
            button.setText(key);
        }

        button.setTextColor(COLOR_TEXT);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(28));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );
        params.setMargins(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
        button.setLayoutParams(params);

        button.setBackground(createKeyBackground());
        button.setClickable(true);
        button.setFocusable(true);

        // The key is handled before the 50 ms press-and-release scale animation, so input does not
        // wait on the animation.
        button.setOnClickListener(v -> {
            onKeyPress(key);
            // Visual feedback
            v.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(50)
                .withEndAction(() -> {
                    v.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(50);
                });
        });

        return button;
    }

    /**
     * Create an outlined action button that runs {@code action} when tapped.
     */
    private View createActionButton(String text, int color, Runnable action) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(18));
        button.setTypeface(getCustomTypeface());
        FontCache.applySharpRendering(button);
        button.setGravity(Gravity.CENTER);
        button.setLetterSpacing(0.05f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );
        params.setMargins(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
        button.setLayoutParams(params);

        // Action button background - outlined style
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(8));
        bg.setColor(0x20000000);  // Semi-transparent dark
        bg.setStroke(dpToPx(2), color);  // Colored border
        button.setBackground(bg);
        button.setClickable(true);
        button.setFocusable(true);

        button.setOnClickListener(v -> action.run());

        DisplayUtils.attachPressFeedback(button);

        return button;
    }

    /**
     * Handle key press.
     */
    private void onKeyPress(String key) {
        if (key.equals("<")) {
            // Backspace
            if (inputValue.length() > 0) {
                inputValue.deleteCharAt(inputValue.length() - 1);
            }
        } else if (key.equals(".")) {
            // Decimal point - only allow one
            if (!inputValue.toString().contains(".")) {
                // A leading '.' becomes "0." so the text always starts with a digit.
                if (inputValue.length() == 0) {
                    inputValue.append("0");
                }
                inputValue.append(".");
            }
        } else {
            // Number key - limit to 1 decimal place
            int decimalIndex = inputValue.indexOf(".");
            if (decimalIndex >= 0) {
                // Already have decimal, check if we can add more decimals
                if (inputValue.length() - decimalIndex > 1) {
                    return;  // Already have 1 decimal place
                }
            }

            // Limit total length
            if (inputValue.length() < 8) {
                inputValue.append(key);
            }
        }

        updateDisplay();
    }

    /**
     * Update the display with current input value.
     */
    private void updateDisplay() {
        if (displayValue != null) {
            String value = inputValue.length() > 0 ? inputValue.toString() : "0";
            displayValue.setText(value);
        }
    }

    /**
     * Create dialog background.
     */
    private GradientDrawable createBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(AppTheme.dyn(0xF0181824, 0xF0000000 | AppTheme.backgroundRgb()));
        bg.setCornerRadius(dpToPx(16));
        return bg;
    }

    /**
     * Create display background - compact with subtle border, themed.
     */
    private GradientDrawable createDisplayBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(8));
        bg.setColor(AppTheme.dyn(0x40000000, AppTheme.surfaceVariant()));
        bg.setStroke(dpToPx(1), AppTheme.dyn(0x40FFFFFF, AppTheme.border()));
        return bg;
    }

    /**
     * Create key button background - rounded, using themed color.
     */
    private GradientDrawable createKeyBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(8));
        bg.setColor(COLOR_BUTTON_BG);
        return bg;
    }

    /**
     * Animate the panel in (slide from right).
     */
    private void animateIn(FrameLayout panel) {
        // Sliding by the full screen width starts the view entirely off-screen to the right. The
        // panel is made visible before the animation runs.
        float distance = context.getResources().getDisplayMetrics().widthPixels;

        if (currentKeyboardView != null) {
            currentKeyboardView.setTranslationX(distance);
            panel.setVisibility(View.VISIBLE);

            ObjectAnimator anim = ObjectAnimator.ofFloat(currentKeyboardView,
                "translationX", distance, 0f);
            anim.setDuration(ANIMATION_DURATION);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    }

    /**
     * Animate the panel out (slide to right).
     */
    private void animateOut(FrameLayout panel, Runnable onComplete) {
        float distance = context.getResources().getDisplayMetrics().widthPixels;

        if (currentKeyboardView != null) {
            final View animatingView = currentKeyboardView;
            ObjectAnimator anim = ObjectAnimator.ofFloat(animatingView,
                "translationX", 0f, distance);
            anim.setDuration(ANIMATION_DURATION);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view returns to its resting position instead of staying offset by the
                    // screen width.
                    animatingView.setTranslationX(0);
                    // Note: Don't hide the panel - it will be properly managed by restoring previousContent
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
            anim.start();
        } else {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Get custom typeface.
     */
    private Typeface getCustomTypeface() {
        return FontCache.getBold(context);
    }

    private Typeface getDescriptionTypeface() {
        return FontCache.getRegular(context);
    }

    /**
     * Convert dp to pixels.
     */
    private int dpToPx(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }
}

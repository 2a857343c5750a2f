/*
 * Builds and updates a home-screen card that shows the remaining fuel range as a bar, a large
 * value with its unit and a "/ total" line, next to a drawn pump icon and two square icon buttons.
 * All views are created once in the constructor. updateContent is the one place that maps the
 * FuelSimulator state onto them and animates the gradient background; it runs at construction, on
 * each onFuelChanged and after most state setters. The card listens to its fuel source only while
 * root is attached to a window, and setFuelSource and the attach listener share the attached flag
 * to keep that registration balanced. loadColors reads theme colours into fields, and reset
 * applies them again.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.fuel.FuelBarView;
import com.renvaren.dmdplayground.devices.fuel.FuelColors;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.fuel.GaugeIconView;
import com.renvaren.dmdplayground.devices.fuel.GradientBackground;
import com.renvaren.dmdplayground.devices.fuel.SunIconView;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.TintHelper;

/**
 * Home-screen card showing the remaining fuel range with its unit, a fuel
 * gauge, the configured tank range and two action buttons. The
 * {@link GradientBackground} follows the current fuel state.
 */
public class FuelGaugeCard implements FuelSimulator.FuelListener, Resettable {

    /**
     * Receives taps on the two buttons; neither method is called until setListener has supplied an
     * implementation.
     */
    public interface Callbacks {
        void onLeftClick();
        void onRightClick();
    }

    public final Context context;
    /**
     * Null until setListener is called, and taps are ignored while it is null.
     */
    public Callbacks callbacks;
    /**
     * Null until setFuelSource is called. While it is null, or while it has no configured
     * capacity, the card shows its not-set state.
     */
    public FuelSimulator fuelSource;

    public final FrameLayout root;
    public final GradientBackground glowEffect;
    public final LinearLayout contentRow;
    public final ImageView iconView;
    public final TextView titleView;
    public final FuelBarView gaugeView;
    public final TextView statusView;
    public final TextView valueView;
    public final TextView suffixView;
    public final TextView totalView;
    public final LinearLayout buttonRow;
    public final SunIconView leftIcon;
    public final GaugeIconView rightIcon;
    public final FrameLayout leftButton;
    public final FrameLayout rightButton;

    /**
     * loadColors fills these theme-dependent colours before any view is built. Views and the pump
     * bitmap copy them when created, so a theme change only shows after reset pushes the new
     * values.
     */
    public int accentColor;
    public int primaryTextColor;
    public int labelColor;
    public int dimTextColor;
    public int primaryButtonColor;
    public int secondaryButtonColor;
    /**
     * When expanded, the content is centred and the title and buttons stay visible even after the
     * session has ended.
     */
    public boolean expanded = false;
    /**
     * When true and the card is not expanded, the title and buttons are hidden and the not-set
     * status uses its ended text.
     */
    public boolean sessionEnded = false;
    /**
     * Tracks whether root is attached to a window. setFuelSource uses it to decide whether the
     * listener registration must be moved.
     */
    public boolean attached = false;

    public FuelGaugeCard(Context context) {
        this.context = context;

        // Must run before any view is built, because the constructor reads the colour fields
        // directly.
        loadColors();

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Initial colours follow the current fuel state.
        glowEffect = new GradientBackground(root,
                DisplayUtils.getScaledPx(12),
                0,
                0,
                computeGlowColors());

        contentRow = new LinearLayout(context);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setGravity(Gravity.CENTER_VERTICAL);
        contentRow.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Uses the same padding on left and right and a smaller padding on top and bottom; every
        // size goes through DisplayUtils scaling.
        int innerPadding = DisplayUtils.getScaledPx(14);
        contentRow.setPadding(innerPadding, DisplayUtils.getScaledPx(8), innerPadding, DisplayUtils.getScaledPx(8));
        root.addView(contentRow);

        // Fuel pump icon in the accent colour.
        iconView = new ImageView(context);
        iconView.setImageDrawable(createIcon());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(30),
                DisplayUtils.getScaledPx(36)
        );
        iconParams.rightMargin = DisplayUtils.getScaledPx(16);
        iconView.setLayoutParams(iconParams);
        contentRow.addView(iconView);

        LinearLayout middleLayout = new LinearLayout(context);
        middleLayout.setOrientation(LinearLayout.VERTICAL);
        middleLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the title and bar column whatever width the icon, the
        // value column and the buttons leave over.
        middleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));

        titleView = new TextView(context);
        titleView.setText(ResourceIds2.fuelCardTitle);
        titleView.setAllCaps(true);
        titleView.setLetterSpacing(0.08f);
        titleView.setTextColor(labelColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        titleView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(titleView);
        middleLayout.addView(titleView);

        gaugeView = new FuelBarView(context);
        LinearLayout.LayoutParams gaugeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(22)
        );
        gaugeParams.topMargin = DisplayUtils.getScaledPx(9);
        gaugeView.setLayoutParams(gaugeParams);
        middleLayout.addView(gaugeView);

        // Shown instead of the range values when no capacity is configured.
        statusView = new TextView(context);
        statusView.setTextColor(dimTextColor);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        statusView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(statusView);
        statusView.setSingleLine(true);
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        statusParams.topMargin = DisplayUtils.getScaledPx(6);
        statusView.setLayoutParams(statusParams);
        // Starts hidden; updateContent later chooses between this line and the value and total
        // lines.
        statusView.setVisibility(View.GONE);
        middleLayout.addView(statusView);

        contentRow.addView(middleLayout);

        // Layout: [remaining][unit]
        //        [/ total ]
        // Right-aligned column on the right side of the card. Wraps content,
        // anchored to the row's right edge.
        LinearLayout rightCol = new LinearLayout(context);
        rightCol.setOrientation(LinearLayout.VERTICAL);
        rightCol.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rightColParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rightColParams.leftMargin = DisplayUtils.getScaledPx(22);
        rightCol.setLayoutParams(rightColParams);

        LinearLayout topLine = new LinearLayout(context);
        topLine.setOrientation(LinearLayout.HORIZONTAL);
        // Bottom gravity lines up the small unit text with the lower edge of the large value, and
        // the suffix's bottom margin lifts it slightly.
        topLine.setGravity(Gravity.END | Gravity.BOTTOM);

        valueView = new TextView(context);
        valueView.setTextColor(primaryTextColor);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(34));
        valueView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(valueView);
        topLine.addView(valueView);

        suffixView = new TextView(context);
        suffixView.setTextColor(dimTextColor);
        suffixView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        suffixView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(suffixView);
        LinearLayout.LayoutParams suffixParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        suffixParams.leftMargin = DisplayUtils.getScaledPx(3);
        suffixParams.bottomMargin = DisplayUtils.getScaledPx(3);
        suffixView.setLayoutParams(suffixParams);
        topLine.addView(suffixView);

        rightCol.addView(topLine);

        totalView = new TextView(context);
        totalView.setTextColor(dimTextColor);
        totalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        totalView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(totalView);
        totalView.setGravity(Gravity.END);
        totalView.setSingleLine(true);
        rightCol.addView(totalView);

        contentRow.addView(rightCol);

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonRowParams.leftMargin = DisplayUtils.getScaledPx(20);
        buttonRow.setLayoutParams(buttonRowParams);

        leftIcon = new SunIconView(context);
        leftIcon.setIconColor(0xFFFFFFFF);
        leftButton = wrapButton(leftIcon, primaryButtonColor);
        // The null check means a tap before any listener is set does nothing instead of failing.
        leftButton.setOnClickListener(v -> {
            if (callbacks != null) callbacks.onLeftClick();
        });
        buttonRow.addView(leftButton);

        rightIcon = new GaugeIconView(context);
        rightIcon.setIconColor(0xFFFFFFFF);
        rightButton = wrapButton(rightIcon, secondaryButtonColor);
        // This cast works only because wrapButton gives every button LinearLayout params; changing
        // that type there would break this line.
        LinearLayout.LayoutParams rightBtnParams = (LinearLayout.LayoutParams) rightButton.getLayoutParams();
        rightBtnParams.leftMargin = DisplayUtils.getScaledPx(10);
        rightButton.setLayoutParams(rightBtnParams);
        rightButton.setOnClickListener(v -> {
            if (callbacks != null) callbacks.onRightClick();
        });
        buttonRow.addView(rightButton);

        contentRow.addView(buttonRow);

        // Lifecycle handling
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Set first, so any later setFuelSource call knows that a registration is active.
                attached = true;
                if (FuelGaugeCard.this.fuelSource != null) {
                    FuelGaugeCard.this.fuelSource.addListener(FuelGaugeCard.this);
                }
                // Catches up on changes made while detached, because no fuel callbacks arrive
                // during that time.
                updateContent();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                if (FuelGaugeCard.this.fuelSource != null) {
                    FuelGaugeCard.this.fuelSource.removeListener(FuelGaugeCard.this);
                }
                // Stops the colour transition started by updateContent, since the card is no
                // longer on a window.
                glowEffect.cancelAnimation();
            }
        });

        // Fills the views for the initial state. fuelSource is still null here, so this produces
        // the not-set layout.
        updateContent();
    }

    @Override
    public void onFuelChanged() {
        updateContent();
    }

    /**
     * Builds the gradient colours for the current state. Without a source or a capacity, the
     * fraction is forced to 0 and the palette is built for the not-set case; for example, a source
     * with capacity at fraction 0.25 gives createPalette(0.25, true, isDark).
     */
    private int[] computeGlowColors() {
        // Without a configured capacity the palette is built for the not-set state.
        boolean hasCapacity = fuelSource != null && fuelSource.hasCapacity();
        float fraction = hasCapacity ? fuelSource.getRemainingFraction() : 0f;
        return FuelColors.createPalette(fraction, hasCapacity, ThemeManager.isDark());
    }

    /**
     * ThemeManager.resolveColor picks each colour from a fixed value and a theme value; for the
     * two button colours, both arguments are fixed values.
     */
    private void loadColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
        primaryTextColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        dimTextColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
        primaryButtonColor = ThemeManager.resolveColor(0xFF2E6FC6, 0xFF3B82D6);
        secondaryButtonColor = ThemeManager.resolveColor(0xFFB83A2E, 0xFFD64A3C);
    }

    private void updateContent() {
        if (glowEffect != null) {
            // Every update, including repeated fuel ticks, starts a 500 ms animation toward the
            // newly computed palette.
            glowEffect.animateTo(computeGlowColors(), 500L);
        }

        // The not-set branch returns early, so none of the range formatting below runs without a
        // source or a capacity.
        if (fuelSource == null || !fuelSource.hasCapacity()) {
            // No capacity configured: show a placeholder value and the status line.
            gaugeView.setFraction(0f);
            valueView.setText("--");
            valueView.setTextColor(dimTextColor);
            suffixView.setText("");
            totalView.setText("");
            totalView.setVisibility(View.GONE);
            // The ended text appears only when the session has ended and the card is collapsed; an
            // expanded card always shows the plain not-set text.
            statusView.setText(sessionEnded && !expanded
                    ? ResourceIds2.fuelNotSetEndedText
                    : ResourceIds2.fuelNotSetText);
            statusView.setVisibility(View.VISIBLE);
            return;
        }

        // Capacity known: hide the status line and show the range values.
        statusView.setVisibility(View.GONE);
        totalView.setVisibility(View.VISIBLE);

        gaugeView.setFraction(fuelSource.getRemainingFraction());

        // The formatter returns the value and the unit as separate parts. The fallbacks cover a
        // shorter array: "--" replaces a missing value and the current distance unit replaces a
        // missing suffix.
        String[] parts = UnitUtils.formatDistanceOrMilesParts(fuelSource.getRemainingKm());
        valueView.setText(parts.length > 0 ? parts[0] : "--");
        // The colour is set again here because the not-set branch dims this same view.
        valueView.setTextColor(primaryTextColor);
        suffixView.setText(parts.length > 1 ? parts[1] : UnitUtils.getInstance().getDistanceUnit());

        // Configured capacity shown below the remaining range.
        String totalText = "/ " + UnitUtils.formatDistanceText(fuelSource.getCapacityKm());
        // The line reads "/ " followed by the formatted capacity; for example, "/ 500 km" when the
        // formatter returns "500 km".
        totalView.setText(totalText);
    }

    public final FrameLayout wrapButton(android.view.View icon, int backgroundColor) {
        // The square side is the larger of 40 scaled px and TintHelper's button height, so these
        // buttons are never smaller than that shared height.
        int rawSize = Math.max(DisplayUtils.getScaledPx(40), TintHelper.getButtonHeight());
        FrameLayout wrapper = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(10));
        wrapper.setBackground(bg);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        wrapper.addView(icon, iconParams);
        // Uses LinearLayout params because the buttons go into buttonRow; the constructor depends
        // on this type when it adjusts the right button's margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rawSize, rawSize);
        wrapper.setLayoutParams(params);
        wrapper.setClickable(true);
        DisplayUtils.attachPressFeedback(wrapper);
        return wrapper;
    }

    @Override
    public void reset() {
        // Reloads the theme colours, then applies them again to every view that copied one when it
        // was built.
        loadColors();
        // Sets the colours directly so the new theme shows at once; the updateContent call at the
        // end then animates toward the same palette.
        glowEffect.setColors(computeGlowColors());
        // The pump icon has accentColor drawn into its bitmap, so the bitmap must be drawn again.
        iconView.setImageDrawable(createIcon());
        titleView.setTextColor(labelColor);
        suffixView.setTextColor(dimTextColor);
        totalView.setTextColor(dimTextColor);
        statusView.setTextColor(dimTextColor);
        // Each button gets a new background drawable, because the old ones still hold the previous
        // colours.
        setRoundBackground(leftButton, primaryButtonColor);
        setRoundBackground(rightButton, secondaryButtonColor);
        leftIcon.setIconColor(0xFFFFFFFF);
        rightIcon.setIconColor(0xFFFFFFFF);
        gaugeView.reset();
        // Also restores valueView's text colour, which only updateContent sets.
        updateContent();
    }

    /**
     * Uses the same colour and corner radius as wrapButton's background, so buttons look the same
     * after reset.
     */
    public final void setRoundBackground(FrameLayout wrapper, int backgroundColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(10));
        wrapper.setBackground(bg);
    }

    public final BitmapDrawable createIcon() {
        int width = DisplayUtils.getScaledPx(30);
        int height = DisplayUtils.getScaledPx(36);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float bodyRight = DisplayUtils.getScaledPx(20);
        float bodyTop = DisplayUtils.getScaledPx(4);
        // Measured from the bottom, so the body follows the bitmap height.
        float bodyBottom = height - DisplayUtils.getScaledPx(4);
        float bodyLeft = DisplayUtils.getScaledPx(4);
        RectF rect = new RectF(bodyLeft, bodyTop, bodyRight, bodyBottom);
        canvas.drawRoundRect(rect, DisplayUtils.getScaledPx(3), DisplayUtils.getScaledPx(3), paint);
        canvas.drawLine(bodyLeft, bodyTop + DisplayUtils.getScaledPx(7),
                bodyRight, bodyTop + DisplayUtils.getScaledPx(7), paint);
        canvas.drawLine(bodyRight, bodyTop + DisplayUtils.getScaledPx(12),
                bodyRight + DisplayUtils.getScaledPx(5), bodyTop + DisplayUtils.getScaledPx(12), paint);
        canvas.drawLine(bodyRight + DisplayUtils.getScaledPx(5), bodyTop + DisplayUtils.getScaledPx(12),
                bodyRight + DisplayUtils.getScaledPx(5), bodyBottom - DisplayUtils.getScaledPx(6), paint);
        // The arc sweeps 0 to 90 degrees, which is the lower-right quarter of a small oval near
        // the body's bottom-right corner.
        canvas.drawArc(new RectF(bodyRight + DisplayUtils.getScaledPx(2),
                        bodyBottom - DisplayUtils.getScaledPx(10),
                        bodyRight + DisplayUtils.getScaledPx(8),
                        bodyBottom - DisplayUtils.getScaledPx(4)),
                0, 90, false, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public View getRootView() {
        return root;
    }

    /**
     * Forces the views to redraw from the current state when that state changed without a fuel
     * callback.
     */
    public void refresh() {
        updateContent();
    }

    public void setSessionEnded(boolean ended) {
        // Does nothing for an unchanged value, so repeated calls do not restart the glow
        // animation.
        if (sessionEnded == ended) return;
        sessionEnded = ended;
        // While expanded, nothing changes on screen: the title and buttons stay visible and the
        // status ignores sessionEnded. setExpanded(false) applies the stored value later.
        if (!expanded) {
            titleView.setVisibility(ended ? View.GONE : View.VISIBLE);
            buttonRow.setVisibility(ended ? View.GONE : View.VISIBLE);
            updateContent();
        }
    }

    public void setFuelSource(FuelSimulator source) {
        // With the same source there is nothing to do, and returning early avoids removing and
        // adding the listener again.
        if (fuelSource == source) return;

        // Unregisters from the old source only while attached, because only then was the card
        // registered with it.
        if (attached && fuelSource != null) {
            fuelSource.removeListener(this);
        }

        this.fuelSource = source;

        // Registers with the new source right away if the card is on a window; otherwise the
        // attach listener registers it later.
        if (attached && fuelSource != null) {
            fuelSource.addListener(this);
        }

        updateContent();
    }

    public void setListener(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setExpanded(boolean expanded) {
        // Ignores repeated values, which avoids a needless relayout and an extra animation.
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        contentRow.setGravity(expanded ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        DisplayUtils.configureLinearLayout(contentRow, expanded);
        // The title and buttons show unless the card is collapsed and the session has ended. For
        // example, expanded false with sessionEnded true gives GONE, and switching expanded to
        // true then gives VISIBLE.
        titleView.setVisibility(expanded || !sessionEnded ? View.VISIBLE : View.GONE);
        buttonRow.setVisibility(expanded || !sessionEnded ? View.VISIBLE : View.GONE);
        updateContent();
    }
}

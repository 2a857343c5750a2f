/*
 * Builds a full-screen settings panel for a track alert as Android views under one FrameLayout: a
 * header row, an optional message, and rows of on/off toggles whose icons are drawn at run time
 * into bitmaps. The constructor runs buildLayout once, and reset rebuilds the whole tree, carrying
 * over toggle states read from the current widgets plus the away-track state kept in a field. Each
 * toggle forwards its new state to the optional Listener, and the primary toggle also dims or
 * restores the three rows after it. The alert type decides whether the away-track section appears
 * and which figure ends the compass icon.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

public class TrackAlertView implements Resettable {

    public enum AlertType {
        AWAY_FROM_TRACK,
        WRONG_DIRECTION;

        /**
         * Returns a new array on each call, so callers may change it without affecting other
         * callers.
         */
        public static AlertType[] all() {
            return new AlertType[]{AWAY_FROM_TRACK, WRONG_DIRECTION};
        }
    }

    /**
     * Every call site checks the listener for null first, so the panel builds and responds to taps
     * before setListener is called.
     */
    public interface Listener {
        void onHeaderClicked();
        void onPrimaryToggled(boolean enabled);
        void onQuaternaryToggled(boolean enabled);
        void onTertiaryToggled(boolean enabled);
        void onSecondaryToggled(boolean enabled);
        void onAwayTrackToggled(boolean enabled);
    }

    public final Context context;
    /**
     * The one container handed out by getView; buildLayout empties and refills it, so outside
     * references to it remain valid across rebuilds.
     */
    public final FrameLayout root;
    public Listener listener;

    public final String title;
    public final AlertType alertType;
    public final CharSequence message;

    /**
     * Replaced with new instances on every buildLayout, so a reference held from before a reset
     * points at a widget that is no longer displayed.
     */
    public ThemeToggle primaryToggle;
    public ThemeToggle secondaryToggle;
    public ThemeToggle tertiaryToggle;
    public ThemeToggle quaternaryToggle;
    public ThemeToggle awayTrackToggle;
    /**
     * These three rows are the ones setRowsAlpha fades. Each holds the toggle built just before
     * it, so primaryRow contains secondaryToggle, not primaryToggle.
     */
    public LinearLayout primaryRow;
    public LinearLayout secondaryRow;
    public LinearLayout tertiaryRow;
    /**
     * Kept in a field, unlike the other states, because the away-track toggle exists only for
     * AWAY_FROM_TRACK; its listener updates this value, which then seeds the toggle again when
     * reset rebuilds.
     */
    public boolean awayTrackEnabled;

    /**
     * Filled by loadColors at the start of each buildLayout and read by the row and icon builders,
     * so they must never run before loadColors.
     */
    public int accentColor;
    public int primaryTextColor;
    public int arrowColor;
    public int backgroundColor;

    public TrackAlertView(Context context,
                          String title,
                          boolean primaryEnabled,
                          boolean secondaryEnabled,
                          boolean tertiaryEnabled,
                          boolean quaternaryEnabled,
                          AlertType alertType,
                          boolean awayTrackEnabled,
                          CharSequence message) {
        this.context = context;
        this.title = title;
        this.alertType = alertType;
        this.message = message;
        this.awayTrackEnabled = awayTrackEnabled;
        this.root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The listener is still null here, so nothing is reported to callers during the first
        // build.
        buildLayout(primaryEnabled, secondaryEnabled, tertiaryEnabled, quaternaryEnabled);
    }

    private LinearLayout createTitleRow() {
        LinearLayout row = new LinearLayout(context);
        UiStyles.styleBar(row);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        // The back button and the whole row both report onHeaderClicked, so a tap anywhere on the
        // header behaves the same.
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onHeaderClicked();
        });
        row.addView(backButton);

        TextView titleText = new TextView(context);
        titleText.setText(title);
        // Depends on loadColors having run earlier in buildLayout; otherwise the int field is
        // still 0.
        titleText.setTextColor(primaryTextColor);
        titleText.setTextSize(DisplayUtils.applyScale(18.0f));
        titleText.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleText);
        titleText.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        row.addView(titleText);

        row.setClickable(true);
        row.setOnClickListener(v -> {
            if (listener != null) listener.onHeaderClicked();
        });
        DisplayUtils.attachPressFeedback(row);

        return row;
    }

    private TextView createSectionLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(accentColor);
        label.setTextSize(DisplayUtils.applyScale(15.0f));
        label.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(label);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(12));
        label.setLayoutParams(lp);
        SettingsRowFactory.applyHorizontalPadding(label);
        return label;
    }

    private LinearLayout createToggleRow(String title, String subtitle, Drawable icon, ThemeToggle toggle) {
        return SettingsRowFactory.createActionRow(context, title, subtitle, icon, toggle);
    }

    /**
     * Re-read on every build, so a reset after a theme change picks up the new colours.
     */
    private void loadColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        primaryTextColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        arrowColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
    }

    @Override
    public void reset() {
        // The states must be read before buildLayout, because buildLayout replaces these toggle
        // fields with new widgets. A toggle that is still null counts as off.
        boolean primary = primaryToggle != null && primaryToggle.isOn();
        boolean secondary = secondaryToggle != null && secondaryToggle.isOn();
        boolean tertiary = tertiaryToggle != null && tertiaryToggle.isOn();
        boolean quaternary = quaternaryToggle != null && quaternaryToggle.isOn();
        buildLayout(primary, secondary, tertiary, quaternary);
    }

    /**
     * Rows are faded rather than disabled: false gives alpha 0.45 and true gives 1.0. Null rows
     * are skipped, so a call made before the first build does nothing.
     */
    public final void setRowsAlpha(boolean primaryEnabled) {
        float alpha = primaryEnabled ? 1.0f : 0.45f;
        if (primaryRow != null) primaryRow.setAlpha(alpha);
        if (secondaryRow != null) secondaryRow.setAlpha(alpha);
        if (tertiaryRow != null) tertiaryRow.setAlpha(alpha);
    }

    public final void buildLayout(boolean primaryEnabled, boolean secondaryEnabled, boolean tertiaryEnabled, boolean quaternaryEnabled) {
        loadColors();

        // Clearing first keeps a rebuild from stacking a second panel on top of the old one.
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        main.addView(createTitleRow());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 lets the scroll area take all vertical space left under the title
        // row, and fillViewport stretches short content to that height.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));

        // A null message adds no text view, so the first section label comes straight after the
        // padding.
        if (message != null) {
            content.addView(SettingsRowFactory.createTitleText(context, message.toString()));
        }

        if (alertType == AlertType.AWAY_FROM_TRACK) {
            content.addView(createSectionLabel(context.getString(ResourceIds2.Bm)));

            // Seeded from the field, not from a constructor argument, so on reset it shows the
            // last state the user picked.
            awayTrackToggle = new ThemeToggle(context, awayTrackEnabled);
            awayTrackToggle.setListener(isOn -> {
                awayTrackEnabled = isOn;
                if (listener != null) {
                    listener.onAwayTrackToggled(isOn);
                }
            });
            content.addView(createToggleRow(context.getString(ResourceIds2.wm), context.getString(ResourceIds2.tf), createWarningIcon(), awayTrackToggle));
        }

        content.addView(createSectionLabel(context.getString(ResourceIds2.Am)));

        primaryToggle = new ThemeToggle(context, primaryEnabled);
        // After notifying the listener it refreshes the alpha of the three following rows, keeping
        // their look in step with this toggle.
        primaryToggle.setListener(isOn -> {
            if (listener != null) listener.onPrimaryToggled(isOn);
            setRowsAlpha(isOn);
        });
        content.addView(createToggleRow(context.getString(ResourceIds2.um), context.getString(ResourceIds2.vm), createCheckIcon(), primaryToggle));

        secondaryToggle = new ThemeToggle(context, secondaryEnabled);
        secondaryToggle.setListener(isOn -> {
            if (listener != null) listener.onSecondaryToggled(isOn);
        });
        primaryRow = createToggleRow(context.getString(ResourceIds2.sm), context.getString(ResourceIds2.tm), createSettingsIcon(), secondaryToggle);
        content.addView(primaryRow);

        tertiaryToggle = new ThemeToggle(context, tertiaryEnabled);
        tertiaryToggle.setListener(isOn -> {
            // Each toggle reports only through its own callback and keeps no state of its own in
            // this class.
            if (listener != null) listener.onQuaternaryToggled(isOn);
        });
        secondaryRow = createToggleRow(context.getString(ResourceIds2.Em), context.getString(ResourceIds2.Fm), createSpeakerIcon(), tertiaryToggle);
        content.addView(secondaryRow);

        quaternaryToggle = new ThemeToggle(context, quaternaryEnabled);
        quaternaryToggle.setListener(isOn -> {
            if (listener != null) listener.onTertiaryToggled(isOn);
        });
        tertiaryRow = createToggleRow(context.getString(ResourceIds2.Cm), context.getString(ResourceIds2.Dm), createCompassIcon(), quaternaryToggle);
        content.addView(tertiaryRow);

        scrollView.addView(content);
        main.addView(scrollView);

        root.addView(main);
        // Runs only after all three rows exist, because setRowsAlpha skips rows that are still
        // null.
        setRowsAlpha(primaryEnabled);
        ScopedDotUtil.hideDot(root);
    }

    // --- Programmatic icon drawables ---

    public final Drawable createWarningIcon() {
        // Each icon method draws into a new square bitmap of 40 scaled pixels and positions its
        // shapes as fractions of size, so the drawing keeps its proportions at any scale. With
        // size 100, the track line here runs from (14, 78) to (88, 58).
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Track line
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(arrowColor);
        p.setStrokeWidth(DisplayUtils.getScaledPx(3));
        float left = size * 0.14f;
        float right = size * 0.88f;
        float mid = size * 0.58f;
        float bottom = size * 0.78f;
        canvas.drawLine(left, bottom, right, mid, p);

        // Red offset line ending in a position dot
        p.setColor(0xFFE53935);
        p.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        canvas.drawLine(size * 0.34f, size * 0.26f, size * 0.52f, size * 0.7f, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        // The white circle of radius 4.5 dp sits under the accent circle of radius 3 dp, leaving a
        // 1.5 dp white ring around the dot at the end of the offset line.
        canvas.drawCircle(size * 0.34f, size * 0.26f, DisplayUtils.scaleDp(4.5f), p);
        p.setColor(accentColor);
        canvas.drawCircle(size * 0.34f, size * 0.26f, DisplayUtils.scaleDp(3.0f), p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    public final Drawable createCheckIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setColor(accentColor);
        p.setStyle(Paint.Style.FILL);
        // Fill circle of radius 0.32 × size at the centre; with size 100 it spans 18 to 82 on both
        // axes, and the check path from (34, 50) to (46, 62) to (66, 40) sits inside it.
        canvas.drawCircle(size / 2f, size / 2f, size * 0.32f, p);

        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        p.setStrokeCap(Paint.Cap.ROUND);

        Path check = new Path();
        check.moveTo(size * 0.34f, size * 0.50f);
        check.lineTo(size * 0.46f, size * 0.62f);
        check.lineTo(size * 0.66f, size * 0.40f);
        canvas.drawPath(check, p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    public final Drawable createSettingsIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        float cx = size / 2f;
        float cy = size / 2f;
        float teethInner = size * 0.28f;
        float teethOuter = size * 0.42f;

        p.setColor(0xFFFFC107); // Amber rays
        p.setStrokeWidth(DisplayUtils.getScaledPx(2));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);

        // Eight rays 45 degrees apart, each running from 0.28 × size to 0.42 × size out from the
        // centre. With size 100, the ray at angle 0 goes from (78, 50) to (92, 50).
        for (int i = 0; i < 8; i++) {
            double angle = Math.toRadians(i * 45);
            float sx = cx + (float) Math.cos(angle) * teethInner;
            float sy = cy + (float) Math.sin(angle) * teethInner;
            float ex = cx + (float) Math.cos(angle) * teethOuter;
            float ey = cy + (float) Math.sin(angle) * teethOuter;
            canvas.drawLine(sx, sy, ex, ey, p);
        }

        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFF3B30);
        canvas.drawCircle(cx, cy, size * 0.20f, p);
        p.setColor(0x80FFFFFF);
        // The small translucent circle is offset up and left of the centre by 0.04 × size, drawn
        // after the filled disc so it lies on top.
        canvas.drawCircle(cx - size * 0.04f, cy - size * 0.04f, size * 0.06f, p);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    public final Drawable createCompassIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.getScaledPx(2));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xCCFFFFFF);
        // Android measures angles clockwise from three o'clock, so starting at -180 and sweeping
        // 180 traces the upper half of an oval spanning 0.05–0.55 of the width and 0.10–0.90 of
        // the height.
        canvas.drawArc(size * 0.05f, size * 0.10f, size * 0.55f, size * 0.90f, -180, 180, false, p);

        p.setStrokeWidth(DisplayUtils.scaleDp(1.8f));
        p.setColor(accentColor);
        canvas.drawLine(size * 0.30f, size * 0.5f, size * 0.5f, size * 0.30f, p);

        // This branch is the only place the alert type changes an icon: WRONG_DIRECTION adds the
        // U-turn, and any other type adds the dashed route with a dot.
        if (alertType == AlertType.WRONG_DIRECTION) {
            drawUTurnArrow(canvas, size);
        } else {
            drawDashedRoute(canvas, size);
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }

    public final Drawable createSpeakerIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setColor(accentColor);
        p.setStyle(Paint.Style.FILL);
        Path cone = new Path();
        float cone01left = size * 0.12f;
        float cone01mid = size / 2f;
        // The cone is a closed six-point outline: a box from 0.12 to 0.28 of the width,
        // half-height 0.12 × size, widening to a half-height of 0.26 × size at 0.44 of the width.
        cone.moveTo(cone01left, cone01mid - size * 0.12f);
        cone.lineTo(size * 0.28f, cone01mid - size * 0.12f);
        cone.lineTo(size * 0.44f, cone01mid - size * 0.26f);
        cone.lineTo(size * 0.44f, cone01mid + size * 0.26f);
        cone.lineTo(size * 0.28f, cone01mid + size * 0.12f);
        cone.lineTo(cone01left, cone01mid + size * 0.12f);
        cone.close();
        canvas.drawPath(cone, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.getScaledPx(2));
        p.setStrokeCap(Paint.Cap.ROUND);
        // Three right-facing arcs of 90 degrees (from -45 to 45) centred at the middle of the
        // bitmap, with radii 0.12, 0.22 and 0.32 × size; with size 100 that is 12, 22 and 32 px.
        for (int i = 0; i < 3; i++) {
            float radius = size * (0.12f + i * 0.10f);
            canvas.drawArc(size * 0.5f - radius, cone01mid - radius, size * 0.5f + radius, cone01mid + radius, -45, 90, false, p);
        }

        return new BitmapDrawable(context.getResources(), bmp);
    }

    public final void drawDashedRoute(Canvas canvas, int size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.scaleDp(2.2f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFFFF3B30);

        float[] dash = {DisplayUtils.scaleDp(3.5f), DisplayUtils.scaleDp(2.5f)};
        // The dash effect is removed again after the line so the circles below are filled solid,
        // not dashed.
        p.setPathEffect(new DashPathEffect(dash, 0));
        canvas.drawLine(size * 0.62f, size * 0.62f, size * 0.95f, size * 0.62f, p);
        p.setPathEffect(null);

        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFF3B30);
        canvas.drawCircle(size * 0.78f, size * 0.36f, size * 0.075f, p);
        p.setColor(0x99FFFFFF);
        canvas.drawCircle(size * 0.76f, size * 0.34f, size * 0.025f, p);
    }

    public final void drawUTurnArrow(Canvas canvas, int size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(DisplayUtils.scaleDp(2.4f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFFFF3B30);

        float uLeft = size * 0.78f;
        float uTop = size * 0.32f;
        float uBottom = size * 0.66f;
        // With size 100: uTop 32 and uBottom 66 give radius 17 and centre y 49, so the arc spans x
        // 61 to 95. Starting at 180 and sweeping 180 draws the top half, an upside-down U.
        float uRadius = (uBottom - uTop) / 2f;
        float uCenterY = uTop + uRadius;

        canvas.drawArc(uLeft - uRadius, uCenterY - uRadius, uLeft + uRadius, uCenterY + uRadius, 180, 180, false, p);
        // Both legs run from the arc's centre line down to uBottom + 0.08 × size, which is 74 for
        // size 100, where the arrowhead attaches.
        canvas.drawLine(uLeft - uRadius, uCenterY, uLeft - uRadius, uBottom + size * 0.08f, p);
        canvas.drawLine(uLeft + uRadius, uCenterY, uLeft + uRadius, uBottom + size * 0.08f, p);

        p.setStyle(Paint.Style.FILL);
        Path head = new Path();
        float arrowSize = size * 0.10f;
        // The head is a filled triangle on the left leg pointing down: its tip is arrowSize below
        // the leg end and its base is 1.2 × arrowSize wide. With size 100 the tip is at (61, 84)
        // and the base runs from x 55 to 67 at y 74.
        head.moveTo(uLeft - uRadius, uBottom + size * 0.08f + arrowSize);
        head.lineTo(uLeft - uRadius - arrowSize * 0.6f, uBottom + size * 0.08f);
        head.lineTo(uLeft - uRadius + arrowSize * 0.6f, uBottom + size * 0.08f);
        head.close();
        canvas.drawPath(head, p);
    }

    /**
     * Returns the same container for the life of the object, including after reset.
     */
    public View getView() {
        return root;
    }

    /**
     * Only replaces the reference and reports nothing; toggle changes made before this call are
     * not sent to the new listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}

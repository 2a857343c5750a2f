/*
 * Builds a full-screen theme picker entirely in code. It has a title bar with a back button, a
 * scrolling card of four option rows (light, dark, auto, app) and a card holding a switch. build()
 * loads colors, clears root and recreates every view, so reset() redraws the screen from the
 * current selectedTheme and toggleChecked. A row tap goes through selectTheme, which moves the
 * highlight and check mark, hides the switch card for "dark" and calls Listener.onThemeSelected.
 * applyTheme makes the same visual change from outside but does not call onThemeSelected. Icons
 * are painted into bitmaps in the accent color at build time, so a color change shows only after a
 * rebuild.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;

public class ThemeSelectorView implements Resettable {
  /**
   * Callbacks to the host. onThemeSelected fires only when a row tap changes the key,
   * onToggleChanged fires from the switch's listener, and onBackClicked fires from the title bar
   * button.
   */
  public interface Listener {
    void onThemeSelected(String theme);
    void onToggleChanged(boolean useLightMap);
    void onBackClicked();
  }

  /**
   * The four keys the option rows are built with, in the order the rows appear on screen.
   */
  public static final String[] THEME_KEYS = { "light", "dark", "auto", "app" };

  public final Context context;
  public final FrameLayout root;

  /**
   * Key of the highlighted row. A value outside the four keys leaves every row unhighlighted and
   * the switch card visible.
   */
  public String selectedTheme;
  /**
   * Mirrors the switch state and seeds each new ThemeToggle, so a rebuild keeps the user's last
   * choice.
   */
  public boolean toggleChecked;

  /**
   * May be null; every callback site checks it at call time, so a listener set after build() is
   * still used.
   */
  public Listener listener;

  /**
   * Null until createToggleRow runs, and replaced by a new instance on every build.
   */
  public ThemeToggle toggle;

  /**
   * Filled by loadColors at the start of each build, before any background or icon reads them.
   */
  public int accentColor, textColor, subtitleColor, backgroundColor, cardColor, selectedColor;

  /**
   * Replaced on every build; updateRow always works on the rows currently attached to root.
   */
  public LinearLayout lightRow, darkRow, autoRow, appRow, toggleRow;

  public ThemeSelectorView(Context context, String selectedTheme, boolean currentMapIsLight) {
    this.context = context;
    // A null theme falls back to "auto", so that row starts highlighted.
    this.selectedTheme = selectedTheme != null ? selectedTheme : "auto";
    this.toggleChecked = currentMapIsLight;

    root = new FrameLayout(context);
    root.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    // Must run after root exists, because build() clears and fills it.
    build();
  }

  private void build() {
    // Colors come first because every drawable and text color created below reads these fields.
    loadColors();

    // Clearing first lets reset() call build() again without stacking a second copy of the screen.
    root.removeAllViews();
    root.setBackgroundColor(backgroundColor);

    LinearLayout mainLayout = new LinearLayout(context);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout titleBar = createTitleBar();
    mainLayout.addView(titleBar);

    FadingScrollView scrollView = new FadingScrollView(context);
    DisplayUtils.styleScrollbar(scrollView);
    // Zero height with weight 1 makes the scroll area take all space left under the title bar.
    scrollView.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    scrollView.setFillViewport(true);

    LinearLayout contentLayout = new LinearLayout(context);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    int padding = DisplayUtils.getPadding();
    contentLayout.setPadding(padding, DisplayUtils.getScaledPx(8),
            padding, DisplayUtils.getScaledPx(16));

    // ── Theme option card ─────────────────────────────

    LinearLayout optionsCard = new LinearLayout(context);
    optionsCard.setOrientation(LinearLayout.VERTICAL);
    optionsCard.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    optionsCard.setBackground(createCardBackground());
    int cardPad = DisplayUtils.getScaledPx(4);
    optionsCard.setPadding(cardPad, cardPad, cardPad, cardPad);

    // Each row captures its own key for its click handler, and its initial highlight comes from
    // comparing that key with selectedTheme.
    lightRow = createOptionRow(
        context.getString(ResourceIds2.themeLight), createLightIcon(),
        "light", "light".equals(selectedTheme));

    darkRow = createOptionRow(
        context.getString(ResourceIds2.themeDark), createDarkIcon(),
        "dark", "dark".equals(selectedTheme));

    autoRow = createOptionRow(
        context.getString(ResourceIds2.themeAuto), createAutoIcon(),
        "auto", "auto".equals(selectedTheme));

    appRow = createOptionRow(
        context.getString(ResourceIds2.themeApp), createAppIcon(),
        "app", "app".equals(selectedTheme));

    optionsCard.addView(lightRow);
    optionsCard.addView(darkRow);
    optionsCard.addView(autoRow);
    optionsCard.addView(appRow);

    contentLayout.addView(optionsCard);

    // ── Toggle row ────────────────────────────────────

    toggleRow = createToggleRow();
    // Same rule as selectTheme and applyTheme: the light-map switch is hidden only while "dark" is
    // chosen.
    toggleRow.setVisibility("dark".equals(selectedTheme) ? View.GONE : View.VISIBLE);
    contentLayout.addView(toggleRow);

    scrollView.addView(contentLayout);
    mainLayout.addView(scrollView);
    root.addView(mainLayout);

    ScopedDotUtil.hideDot(root);
  }

  /**
   * Draws a rounded rectangle with a ring at its centre whose left half is filled. For a size of
   * 40 px the rectangle spans x 5.6 to 34.4 and y 9.6 to 30.4, and the ring radius is 6.
   */
  public final Drawable createAppIcon() {
    int size = DisplayUtils.getScaledPx(40);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(accentColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(DisplayUtils.scaleDp(1.5f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    float left = size * 0.14f, top = size * 0.24f;
    float right = size * 0.86f, bottom = size * 0.76f;
    float corner = size * 0.09f;
    canvas.drawRoundRect(new RectF(left, top, right, bottom), corner, corner, paint);

    float cx = size / 2f, cy = size / 2f, r = size * 0.15f;
    canvas.drawCircle(cx, cy, r, paint);

    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(accentColor);
    fillPaint.setStyle(Paint.Style.FILL);

    android.graphics.Path half = new android.graphics.Path();
    RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
    // Android measures angles clockwise from three o'clock with y pointing down, so a 180° sweep
    // starting at 90° runs from the bottom over the left side to the top. close() then joins top
    // to bottom along the vertical diameter, which fills the left half.
    half.addArc(oval, 90, 180);
    half.close();
    canvas.drawPath(half, fillPaint);

    return new BitmapDrawable(context.getResources(), bitmap);
  }

  /**
   * Does nothing when the key is unchanged, so repeated taps on the selected row never reach the
   * listener. theme must be non-null; the rows only ever pass one of the four keys.
   */
  public final void selectTheme(String theme) {
    if (!theme.equals(selectedTheme)) {
      selectedTheme = theme;
      // All four rows are updated so that exactly one is highlighted whenever the key is one of
      // the four.
      updateRow(lightRow, "light".equals(theme));
      updateRow(darkRow, "dark".equals(theme));
      updateRow(autoRow, "auto".equals(theme));
      updateRow(appRow, "app".equals(theme));

      // Guards against a call made before the switch card exists.
      if (toggleRow != null) {
        toggleRow.setVisibility("dark".equals(theme) ? View.GONE : View.VISIBLE);
      }

      if (listener != null) {
        listener.onThemeSelected(theme);
      }
    }
  }

  /**
   * Relies on the child order from createOptionRow: icon, then title, then an optional check icon.
   * More than two children means a check is present, and it is removed before a fresh one is added
   * when selected. This keeps each row at no more than one check.
   */
  private void updateRow(LinearLayout row, boolean selected) {
    row.setBackground(createRowBackground(selected));
    int childCount = row.getChildCount();
    if (childCount > 2) {
      View lastChild = row.getChildAt(childCount - 1);
      if (lastChild instanceof ImageView) {
        row.removeViewAt(childCount - 1);
      }
    }
    if (selected) {
      ImageView checkIcon = new ImageView(context);
      checkIcon.setImageDrawable(createCheckIcon());
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
          DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24));
      checkIcon.setLayoutParams(iconParams);
      row.addView(checkIcon);
    }
  }

  /**
   * Returns the same root across rebuilds, so a host that attached it once keeps the current
   * content.
   */
  public View getView() {
    return root;
  }

  @Override
  public void reset() {
    // Rebuilds with fresh colors while keeping selectedTheme and toggleChecked.
    build();
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void applyTheme(String theme, boolean useLightMap) {
    // A null theme changes nothing at all, including the switch state.
    if (theme == null) return;
    toggleChecked = useLightMap;
    // Calls setOn only when the switch state differs, to avoid redundant updates.
    if (toggle != null && toggle.isOn() != useLightMap) {
      toggle.setOn(useLightMap);
    }
    // Same visual update as selectTheme, but onThemeSelected is not called, because the change
    // comes from outside.
    if (!theme.equals(selectedTheme)) {
      selectedTheme = theme;
      updateRow(lightRow, "light".equals(theme));
      updateRow(darkRow, "dark".equals(theme));
      updateRow(autoRow, "auto".equals(theme));
      updateRow(appRow, "app".equals(theme));

      if (toggleRow != null) {
        toggleRow.setVisibility("dark".equals(theme) ? View.GONE : View.VISIBLE);
      }
    }
  }

  // ── Reusable row factory ──────────────────────────────

  public final LinearLayout createOptionRow(String title, Drawable icon,
                                            String themeKey, boolean selected) {
    // Builds one option row with children in a fixed order: icon, title, and a check icon when
    // selected. updateRow depends on the check being last.
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.setMargins(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(2),
            DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(2));
    row.setLayoutParams(rowParams);
    row.setMinimumHeight(DisplayUtils.getScaledPx(64));
    row.setPadding(DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(8),
            DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(8));
    row.setBackground(createRowBackground(selected));
    // Rows are made clickable so the press feedback attached below has a clickable view to act on.
    row.setClickable(true);

    ImageView iconView = new ImageView(context);
    iconView.setImageDrawable(icon);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            DisplayUtils.getScaledPx(40), DisplayUtils.getScaledPx(40));
    iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(16), 0);
    iconView.setLayoutParams(iconParams);
    row.addView(iconView);

    TextView titleView = new TextView(context);
    titleView.setText(title);
    titleView.setTextColor(textColor);
    titleView.setTextSize(DisplayUtils.applyScale(18f));
    titleView.setTypeface(regularFont());
    FontLoader.applyTextFlags(titleView);
    // Zero width with weight 1 lets the title absorb the free space, which pushes the check icon
    // to the right edge.
    titleView.setLayoutParams(new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    row.addView(titleView);

    if (selected) {
      ImageView checkIcon = new ImageView(context);
      checkIcon.setImageDrawable(createCheckIcon());
      LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
              DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24));
      checkIcon.setLayoutParams(checkParams);
      row.addView(checkIcon);
    }

    // Every tap goes through selectTheme, which skips the work when this key is already selected.
    row.setOnClickListener(v -> selectTheme(themeKey));
    DisplayUtils.attachPressFeedback(row);
    return row;
  }

  // ── Title bar ─────────────────────────────────────────

  private LinearLayout createTitleBar() {
    // The title bar holds a back button followed by the title text, which takes the remaining
    // width.
    LinearLayout titleBar = new LinearLayout(context);
    UiStyles.styleBar(titleBar);

    ImageButton backButton = new ImageButton(context);
    backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
    UiStyles.styleIconButton(backButton);
    // The listener is read at click time rather than captured at build time.
    backButton.setOnClickListener(v -> {
      if (listener != null) {
        listener.onBackClicked();
      }
    });
    titleBar.addView(backButton);

    TextView titleText = new TextView(context);
    titleText.setText(ResourceIds2.themeTitle);
    titleText.setTextColor(textColor);
    titleText.setTextSize(DisplayUtils.applyScale(18f));
    titleText.setTypeface(regularFont());
    FontLoader.applyTextFlags(titleText);
    titleText.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
    titleText.setLayoutParams(new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    titleBar.addView(titleText);

    return titleBar;
  }

  // ── Toggle row ────────────────────────────────────────

  public final LinearLayout createToggleRow() {
    // Builds the switch card, with a two-line text column on the left and the ThemeToggle
    // container on the right.
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(createCardBackground());
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.topMargin = DisplayUtils.getScaledPx(12);
    row.setLayoutParams(rowParams);
    row.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
            DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
    row.setClickable(true);
    DisplayUtils.attachPressFeedback(row);

    // Text column.
    LinearLayout textColumn = new LinearLayout(context);
    textColumn.setOrientation(LinearLayout.VERTICAL);
    // Weight 1 lets the text column fill the row and keeps the switch at its fixed 52 by 32 scaled
    // size.
    textColumn.setLayoutParams(new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

    TextView titleView = new TextView(context);
    titleView.setText(ResourceIds2.themeToggleTitle);
    titleView.setTextColor(textColor);
    titleView.setTextSize(DisplayUtils.applyScale(18f));
    titleView.setTypeface(regularFont());
    FontLoader.applyTextFlags(titleView);
    textColumn.addView(titleView);

    TextView descriptionView = new TextView(context);
    descriptionView.setText(ResourceIds2.themeToggleSummary);
    descriptionView.setTextColor(subtitleColor);
    descriptionView.setTextSize(DisplayUtils.applyScale(15f));
    descriptionView.setTypeface(lightFont());
    FontLoader.applyTextFlags(descriptionView);
    LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    descriptionParams.topMargin = DisplayUtils.getScaledPx(2);
    descriptionView.setLayoutParams(descriptionParams);
    textColumn.addView(descriptionView);

    row.addView(textColumn);

    // Toggle switch.
    toggle = new ThemeToggle(context, toggleChecked);
    toggle.setListener(on -> {
      // The field is updated before the listener runs, so a rebuild triggered from the callback
      // sees the new value.
      toggleChecked = on;
      if (listener != null) {
        listener.onToggleChanged(on);
      }
    });

    LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
            DisplayUtils.getScaledPx(52), DisplayUtils.getScaledPx(32));
    toggleParams.leftMargin = DisplayUtils.getScaledPx(12);
    toggle.getContainer().setLayoutParams(toggleParams);
    row.addView(toggle.getContainer());

    // Tap anywhere on row toggles.
    row.setOnClickListener(v -> toggle.toggle());

    return row;
  }

  // ── Colors ────────────────────────────────────────────

  private void loadColors() {
    // Each color passes a built-in ARGB value together with the matching ThemeManager color, and
    // resolveColor returns the value used.
    accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
    textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
    subtitleColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
    backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
    cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
    selectedColor = ThemeManager.resolveColor(0x6000B4FF, ThemeManager.getScrimColor());
  }

  // ── Icon generators ──────────────────────────────────

  public final Drawable createAutoIcon() {
    int size = DisplayUtils.getScaledPx(40);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    // Rays around the letter.
    Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setColor(accentColor);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(DisplayUtils.scaleDp(1.5f));
    ringPaint.setStrokeCap(Paint.Cap.ROUND);
    float center = size / 2f;
    float radius = size * 0.25f;
    float outerRadius = size * 0.38f;
    for (int i = 0; i < 8; i++) {
      double angle = Math.toRadians(i * 45);
      float innerX = center + (float) Math.cos(angle) * radius;
      float innerY = center + (float) Math.sin(angle) * radius;
      float outerX = center + (float) Math.cos(angle) * outerRadius;
      float outerY = center + (float) Math.sin(angle) * outerRadius;
      canvas.drawLine(innerX, innerY, outerX, outerY, ringPaint);
    }

    // "A".
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(accentColor);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextSize(size * 0.36f);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(FontLoader.getBoldSans());
    android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
    // The baseline is set so the glyph's vertical centre lands on the icon centre. For example,
    // with an ascent of -10 and a descent of 3 on a 40 px icon, the baseline is 20 - (-7 / 2) =
    // 23.5.
    float textY = center - (fm.ascent + fm.descent) / 2f;
    canvas.drawText("A", center, textY, textPaint);

    return new BitmapDrawable(context.getResources(), bitmap);
  }

  /**
   * A new drawable each call, so the options card and the switch card never share one mutable
   * background.
   */
  private GradientDrawable createCardBackground() {
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(cardColor);
    bg.setCornerRadius(DisplayUtils.getScaledPx(12));
    return bg;
  }

  /**
   * A stroked tick through three points at fixed fractions of the size. At 24 px these are (4.8,
   * 12), (9.6, 16.8) and (19.2, 7.2).
   */
  private Drawable createCheckIcon() {
    int size = DisplayUtils.getScaledPx(24);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(accentColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    android.graphics.Path check = new android.graphics.Path();
    float startX = size * 0.2f, startY = size * 0.5f;
    float midX = size * 0.4f, midY = size * 0.7f;
    float endX = size * 0.8f, endY = size * 0.3f;
    check.moveTo(startX, startY);
    check.lineTo(midX, midY);
    check.lineTo(endX, endY);
    canvas.drawPath(check, paint);

    return new BitmapDrawable(context.getResources(), bitmap);
  }

  /**
   * Builds a filled crescent from the left half of an outer circle minus the left edge of a
   * narrower oval shifted right.
   */
  public final Drawable createDarkIcon() {
    int size = DisplayUtils.getScaledPx(40);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(accentColor);
    paint.setStyle(Paint.Style.FILL);

    float cx = size * 0.45f;
    float cy = size * 0.5f;
    float r = size * 0.32f;

    android.graphics.Path moon = new android.graphics.Path();
    RectF outerOval = new RectF(cx - r, cy - r, cx + r, cy + r);
    // This traces the outer circle's left half, from the bottom over the left side to the top.
    moon.addArc(outerOval, 90, 180);

    // Inner arc is narrower horizontally but spans the full height of the outer one.
    float innerR = r * 0.75f;
    float innerCx = cx + size * 0.18f;
    RectF innerOval = new RectF(innerCx - innerR, cy - r,
            innerCx + innerR, cy + r);
    // A negative sweep runs counter-clockwise, from the inner oval's top through its left edge to
    // its bottom. arcTo first draws a straight line across from the outer top point. For a size of
    // 40 px, cx is 18, r is 12.8 and the inner left edge is at 25.2 - 9.6 = 15.6, so the crescent
    // is widest at mid-height, from x 5.2 to 15.6.
    moon.arcTo(innerOval, 270, -180);
    moon.close();

    canvas.drawPath(moon, paint);
    return new BitmapDrawable(context.getResources(), bitmap);
  }

  /**
   * Draws a stroked ring with eight rays. For a size of 40 px the ring radius is 6 and each ray
   * runs from 8.8 to 14 px out from the centre, spaced 45° apart.
   */
  public final Drawable createLightIcon() {
    int size = DisplayUtils.getScaledPx(40);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(accentColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(DisplayUtils.scaleDp(1.5f));
    paint.setStrokeCap(Paint.Cap.ROUND);

    float cx = size / 2f, cy = size / 2f;
    float rayInner = size * 0.22f, rayOuter = size * 0.35f;
    canvas.drawCircle(cx, cy, size * 0.15f, paint);
    for (int i = 0; i < 8; i++) {
      double angle = Math.toRadians(i * 45);
      float x1 = cx + (float) Math.cos(angle) * rayInner;
      float y1 = cy + (float) Math.sin(angle) * rayInner;
      float x2 = cx + (float) Math.cos(angle) * rayOuter;
      float y2 = cy + (float) Math.sin(angle) * rayOuter;
      canvas.drawLine(x1, y1, x2, y2, paint);
    }
    return new BitmapDrawable(context.getResources(), bitmap);
  }

  private GradientDrawable createRowBackground(boolean selected) {
    GradientDrawable bg = new GradientDrawable();
    // Unselected rows get color 0, which is fully transparent, but keep the same rounded shape.
    bg.setColor(selected ? selectedColor : 0);
    bg.setCornerRadius(DisplayUtils.getScaledPx(8));
    return bg;
  }

  private Typeface regularFont() { return FontLoader.getDefaultTypeface(context); }
  private Typeface lightFont() { return FontLoader.getDefaultRegular(context); }
}

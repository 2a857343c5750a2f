/*
 * Builds a panel that lists the non-link road types under category headers, and can also show a
 * colour-scheme picker above them. Each row shows a rendered line icon, a name and a zoom label
 * read from the RoadZoomStore. All views are created in rebuild, which runs at construction and on
 * reset. It empties and refills lookup maps keyed by road name or scheme, so the later refresh,
 * update and select calls can restyle existing rows in place. User actions leave through the
 * Listener: row taps, the back button and scheme rows report to it, and the reset work is handed
 * to it or run at once. The selected road key survives rebuilds and is highlighted again.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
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
import com.renvaren.dmdplayground.map.offline.MapStyles;
import com.renvaren.dmdplayground.map.road.RoadTypes;
import com.renvaren.dmdplayground.map.road.RoadZoomStore;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.MapScale;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Side panel that lists road categories with a line icon,
 * name, and current zoom level for each road type.
 */
public class RoadLegendPanel implements Resettable {

  /**
   * Callbacks for user actions; every call site checks for a null listener first, so the panel
   * works without one. onActionRequested receives a Runnable that the panel would otherwise run
   * itself.
   */
  public interface Listener {
    void onBack();

    void onRoadSelected(RoadTypes.RoadType roadType);

    void onReset();

    void onActionRequested(Runnable action);

    void onModeSelected(MapStyles.ColorScheme scheme);
  }

  /**
   * Zoom values that getRoadLabel renders through MapScale.formatScale; any other stored zoom
   * except 99 is shown as its bare number.
   */
  public static final int[] zoomLevels = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

  public final Context context;
  public final FrameLayout rootLayout;
  public Listener listener;

  public final RoadZoomStore classifier;
  /**
   * Lookup maps filled by rebuild: zoom labels, rows and icons keyed by road name, and scheme rows
   * keyed by ColorScheme. They hold only views of the current build and are cleared at the start
   * of each rebuild.
   */
  public final Map roadLabels = new HashMap<>();
  public final Map rowViews = new HashMap<>();
  public final Map iconViews = new HashMap<>();
  public final Map offlineRows = new HashMap<>();

  /**
   * Maps a RoadType to an int array whose index 0 is the line fill and index 1 the casing colour,
   * 0 meaning none; when null, lines are drawn muted without casing.
   */
  public final Function styleResolver;
  /**
   * Supplies the current ColorScheme; it and colorResolver must both be non-null for the scheme
   * section to be built.
   */
  public final Supplier modeSupplier;
  /**
   * Maps a ColorScheme to an int array for createSegmentedBar: index 0 is the background, later
   * indices are the stripe colours.
   */
  public final Function colorResolver;

  /**
   * Theme colours, read again by loadColors at the start of each rebuild so freshly built views
   * follow the current theme.
   */
  public int accentColor;
  public int textColor;
  public int mutedColor;
  public int backgroundColor;
  public int rowBackgroundColor;
  public int selectedRowColor;
  public int warningColor;

  /**
   * Road name of the highlighted row, or null; kept across rebuilds and applied again at their
   * end.
   */
  public String selectedKey;

  public RoadLegendPanel(Context context, RoadZoomStore classifier, Function styleResolver, Supplier modeSupplier, Function colorResolver) {
    this.context = context;
    this.classifier = classifier;
    this.styleResolver = styleResolver;
    this.modeSupplier = modeSupplier;
    this.colorResolver = colorResolver;

    // The root is created once and only its children are replaced, so the view returned by getView
    // stays valid across resets.
    rootLayout = new FrameLayout(context);
    FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    );
    rootLayout.setLayoutParams(rootParams);

    rebuild();
  }

  /**
   * Rebuilds the whole view tree. Colours load first because every create method reads them, and
   * the maps are cleared because their old entries point at views being discarded.
   */
  private void rebuild() {
    loadColors();
    rootLayout.removeAllViews();
    roadLabels.clear();
    rowViews.clear();
    iconViews.clear();
    offlineRows.clear();

    rootLayout.setBackgroundColor(backgroundColor);

    // Build content inside a LinearLayout so title bar stays fixed
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));

    // Title bar: back button and title
    LinearLayout titleBar = createTitleBar();
    content.addView(titleBar);

    FadingScrollView scrollView = new FadingScrollView(context);
    DisplayUtils.styleScrollbar(scrollView);
    // Zero height with weight 1 lets the list take all the space below the title bar, so only the
    // list scrolls.
    LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    scrollView.setLayoutParams(svParams);
    scrollView.setFillViewport(true);

    LinearLayout listLayout = new LinearLayout(context);
    listLayout.setOrientation(LinearLayout.VERTICAL);

    int pad = DisplayUtils.getPadding();
    listLayout.setPadding(pad, DisplayUtils.getScaledPx(4), pad, DisplayUtils.getScaledPx(16));

    // Offline mode section (only if callbacks provided)
    if (modeSupplier != null && colorResolver != null) {
      addOfflineSection(listLayout);
    }

    // A header is added whenever the category differs from the previous row's, so grouping depends
    // on getAllRoads returning roads grouped by category; a category split into two runs gets two
    // headers. Link types get no row, label or icon.
    RoadTypes.RoadCategory lastCategory = null;
    for (RoadTypes.RoadType roadType : (List<RoadTypes.RoadType>) RoadTypes.getAllRoads()) {
      if (roadType.isLink) continue;
      if (roadType.category != lastCategory) {
        listLayout.addView(createSectionHeader(roadType.category));
        lastCategory = roadType.category;
      }
      listLayout.addView(createRoadRow(roadType));
    }

    listLayout.addView(createResetButton());

    scrollView.addView(listLayout);
    content.addView(scrollView);
    rootLayout.addView(content);

    // Highlights the previous selection in the new rows; if that road has no row now, only
    // selectedKey is kept.
    if (selectedKey != null) {
      select(selectedKey);
    }
  }

  private GradientDrawable createDefaultBackground() {
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(rowBackgroundColor);
    bg.setCornerRadius(DisplayUtils.getScaledPx(8));
    return bg;
  }

  private GradientDrawable createSelectedBackground() {
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(selectedRowColor);
    bg.setCornerRadius(DisplayUtils.getScaledPx(8));
    return bg;
  }

  private Typeface getTypeface() {
    return FontLoader.getDefaultTypeface(context);
  }

  private Typeface getBoldTypeface() {
    return FontLoader.getDefaultRegular(context);
  }

  /**
   * Each colour is passed to ThemeManager.resolveColor with a fixed fallback and the theme's
   * value, and that call decides which one is used.
   */
  private void loadColors() {
    accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
    textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
    mutedColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
    backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
    rowBackgroundColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
    selectedRowColor = ThemeManager.resolveColor(0xFF005A80, ThemeManager.getSelectedRowColor());
    warningColor = ThemeManager.resolveColor(0xFFEF4444, ThemeManager.getRedColor());
  }

  /**
   * Draws a right-pointing chevron: for a 16 px bitmap, len is 4 and the path runs from (6,4) to
   * (10,8) to (6,12).
   */
  private Drawable createArrowIcon() {
    int size = DisplayUtils.getScaledPx(16);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(mutedColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(DisplayUtils.scaleDp(1.5f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    float cx = size / 2f;
    float cy = size / 2f;
    float len = size * 0.25f;

    Path path = new Path();
    path.moveTo(cx - len * 0.5f, cy - len);
    path.lineTo(cx + len * 0.5f, cy);
    path.lineTo(cx - len * 0.5f, cy + len);
    canvas.drawPath(path, paint);

    return new BitmapDrawable(context.getResources(), bitmap);
  }

  private LinearLayout createTitleBar() {
    LinearLayout titleBar = new LinearLayout(context);
    UiStyles.styleBar(titleBar);

    ImageButton backButton = new ImageButton(context);
    backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
    UiStyles.styleIconButton(backButton);
    // Back only reports to the listener; the panel does not hide itself.
    backButton.setOnClickListener(v -> {
      if (listener != null) listener.onBack();
    });
    titleBar.addView(backButton);

    TextView titleText = new TextView(context);
    titleText.setText(ResourceIds2.road_legend_title);
    titleText.setTextColor(textColor);
    titleText.setTextSize(DisplayUtils.applyScale(18.0f));
    titleText.setTypeface(getTypeface());
    FontLoader.applyTextFlags(titleText);
    titleText.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
    titleText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    titleBar.addView(titleText);

    return titleBar;
  }

  private LinearLayout createResetButton() {
    LinearLayout container = new LinearLayout(context);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    containerParams.setMargins(0, DisplayUtils.getScaledPx(24), 0, DisplayUtils.getScaledPx(16));
    container.setLayoutParams(containerParams);

    TextView resetButton = new TextView(context);
    resetButton.setText(ResourceIds2.road_legend_reset);
    resetButton.setTextColor(accentColor);
    resetButton.setTextSize(DisplayUtils.applyScale(14.0f));
    resetButton.setTypeface(getTypeface());
    FontLoader.applyTextFlags(resetButton);
    resetButton.setGravity(Gravity.CENTER);
    resetButton.setPadding(
        DisplayUtils.getScaledPx(24),
        DisplayUtils.getScaledPx(10),
        DisplayUtils.getScaledPx(24),
        DisplayUtils.getScaledPx(10));

    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(DisplayUtils.getScaledPx(8));
    bg.setStroke(DisplayUtils.getScaledPx(1), accentColor);
    bg.setColor(Color.TRANSPARENT);
    resetButton.setBackground(bg);
    resetButton.setClickable(true);
    // The reset work is wrapped in a Runnable so a listener can decide whether and when it runs;
    // with no listener it runs at once. It clears the stored zooms, refreshes labels in place,
    // then reports onReset.
    resetButton.setOnClickListener(v -> {
      Runnable reset = () -> {
        classifier.clearZooms();
        refreshLabels();
        if (listener != null) {
          listener.onReset();
        }
      };
      if (listener != null) {
        listener.onActionRequested(reset);
      } else {
        reset.run();
      }
    });
    DisplayUtils.attachPressFeedback(resetButton);

    container.addView(resetButton);

    return container;
  }

  public final LinearLayout createSectionHeader(RoadTypes.RoadCategory category) {
    LinearLayout wrapper = new LinearLayout(context);
    wrapper.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    wp.setMargins(0, DisplayUtils.getScaledPx(12), 0, DisplayUtils.getScaledPx(4));
    wrapper.setLayoutParams(wp);

    TextView header = new TextView(context);
    header.setText(category.colourRes);
    header.setTextColor(accentColor);
    header.setTextSize(DisplayUtils.applyScale(14.0f));
    header.setTypeface(getTypeface());
    FontLoader.applyTextFlags(header);
    header.setPadding(DisplayUtils.getScaledPx(4), 0, 0, 0);
    wrapper.addView(header);

    return wrapper;
  }

  /**
   * Builds one road row of icon, name, zoom label and chevron. It records the row, icon and label
   * in the maps under roadType.name so that refreshes and selection can find them later.
   */
  public final LinearLayout createRoadRow(RoadTypes.RoadType roadType) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        DisplayUtils.getScaledPx(52)
    );
    params.setMargins(0, DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2));
    row.setLayoutParams(params);
    row.setPadding(
        DisplayUtils.getScaledPx(12),
        DisplayUtils.getScaledPx(6),
        DisplayUtils.getScaledPx(12),
        DisplayUtils.getScaledPx(6));
    row.setBackground(createDefaultBackground());

    // Road colour icon
    ImageView iconView = new ImageView(context);
    int iconSize = DisplayUtils.getScaledPx(28);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
    iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(10), 0);
    iconView.setLayoutParams(iconParams);
    iconView.setImageDrawable(createRoadIcon(roadType, iconSize, iconSize));
    row.addView(iconView);
    iconViews.put(roadType.name, iconView);

    // Road display name (weight fills space)
    TextView nameText = new TextView(context);
    nameText.setText(roadType.drawOrder);
    nameText.setTextColor(textColor);
    nameText.setTextSize(DisplayUtils.applyScale(15.0f));
    nameText.setTypeface(getTypeface());
    FontLoader.applyTextFlags(nameText);
    nameText.setSingleLine(true);
    nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    row.addView(nameText);

    // Zoom label (right aligned)
    TextView labelText = new TextView(context);
    labelText.setText(getRoadLabel(roadType));
    labelText.setTextSize(DisplayUtils.applyScale(14.0f));
    labelText.setTypeface(getTypeface());
    FontLoader.applyTextFlags(labelText);
    labelText.setSingleLine(true);
    labelText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    labelParams.setMargins(DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(6), 0);
    labelText.setLayoutParams(labelParams);
    // The label colour reflects the zoom state; see applyRoadTextColor.
    applyRoadTextColor(labelText, roadType);
    row.addView(labelText);
    roadLabels.put(roadType.name, labelText);

    ImageView arrowView = new ImageView(context);
    arrowView.setImageDrawable(createArrowIcon());
    LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
        DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));
    arrowView.setLayoutParams(arrowParams);
    row.addView(arrowView);

    row.setClickable(true);
    // Highlights the row first, then notifies, so the listener sees the new selection already
    // applied.
    row.setOnClickListener(v -> {
      select(roadType.name);
      if (listener != null) {
        listener.onRoadSelected(roadType);
      }
    });
    DisplayUtils.attachPressFeedback(row);

    rowViews.put(roadType.name, row);

    return row;
  }

  /**
   * Renders a horizontal road line across the bitmap, inset by the scaled 2 px padding at each
   * end, using the resolved style colours and getRoadWidth.
   */
  public final Drawable createRoadIcon(RoadTypes.RoadType roadType, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    float strokeWidth = getRoadWidth(roadType);

    int[] style = styleResolver != null ? (int[]) styleResolver.apply(roadType) : null;
    int fillColor = (style != null && style[0] != 0) ? style[0] : mutedColor;
    // A casing of 0 means no casing is drawn; with no style at all the fill also falls back to
    // mutedColor.
    int casingColor = (style != null) ? style[1] : 0;

    float cy = height / 2f;
    float padding = DisplayUtils.getScaledPx(2);

    // Casing drawn beneath, slightly wider
    if (casingColor != 0) {
      Paint casingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      casingPaint.setColor(casingColor);
      casingPaint.setStyle(Paint.Style.STROKE);
      // The casing is 1.5 dp wider than the fill, so 0.75 dp of casing shows on each side of the
      // line.
      casingPaint.setStrokeWidth(strokeWidth + DisplayUtils.scaleDp(1.5f));
      casingPaint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(padding, cy, width - padding, cy, casingPaint);
    }

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(fillColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    // Off-road types are dashed 4 on and 3 off. Butt caps keep each dash its set length, since
    // round caps would extend every dash by half the stroke width into the gaps.
    paint.setStrokeCap(roadType.offRoad ? Paint.Cap.BUTT : Paint.Cap.ROUND);
    if (roadType.offRoad) {
      paint.setPathEffect(new DashPathEffect(
          new float[]{DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(3)}, 0));
    }
    canvas.drawLine(padding, cy, width - padding, cy, paint);

    return new BitmapDrawable(context.getResources(), bitmap);
  }

  /**
   * Stroke width in dp per road name, for example motorway 5 dp against footway 2 dp; construction
   * and any name not listed get 3 dp.
   */
  public final float getRoadWidth(RoadTypes.RoadType roadType) {
    switch (roadType.name) {
      case "motorway":
        return DisplayUtils.scaleDp(5f);
      case "trunk":
      case "primary":
      case "trunk_link":
        return DisplayUtils.scaleDp(4.5f);
      case "secondary":
        return DisplayUtils.scaleDp(4.0f);
      case "tertiary":
        return DisplayUtils.scaleDp(3.5f);
      case "residential":
      case "path":
      case "bridleway":
      case "track":
        return DisplayUtils.scaleDp(3.0f);
      case "service":
      case "byway_pedestrian":
        return DisplayUtils.scaleDp(2.5f);
      case "footway":
      case "cycleway":
      case "steps":
        return DisplayUtils.scaleDp(2.0f);
      case "construction":
        return DisplayUtils.scaleDp(3.0f);
      default:
        return DisplayUtils.scaleDp(3.0f);
    }
  }

  /**
   * A stored zoom of 14 is in zoomLevels and is shown through MapScale.formatScale; 99 shows the
   * off string; 5 or 20 falls through and shows as "5" or "20".
   */
  public final String getRoadLabel(RoadTypes.RoadType roadType) {
    int storedZoom = classifier.getZoom(roadType.name);
    // 99 marks a road type that is switched off
    if (storedZoom == 99) {
      return context.getString(ResourceIds2.road_zoom_off);
    } else {
      for (int scaleZoom : zoomLevels) {
        if (scaleZoom == storedZoom) {
          return MapScale.formatScale(storedZoom);
        }
      }
    }
    return String.valueOf(storedZoom);
  }

  /**
   * Off (99) takes precedence and shows in the warning colour. Otherwise a stored zoom of 0 counts
   * as default and shows in accent, and any other stored value uses the normal text colour. The
   * off test reads getZoom, while the default test reads getStoredZoom.
   */
  public final void applyRoadTextColor(TextView textView, RoadTypes.RoadType roadType) {
    int zoom = classifier.getZoom(roadType.name);
    boolean isDefault = classifier.getStoredZoom(roadType.name) == 0;

    if (zoom == 99) {
      textView.setTextColor(warningColor);
    } else if (isDefault) {
      textView.setTextColor(accentColor);
    } else {
      textView.setTextColor(textColor);
    }
  }

  /**
   * Updates every existing label in place without rebuilding; roads without a row, such as links,
   * are skipped by the null check.
   */
  public void refreshLabels() {
    for (RoadTypes.RoadType roadType : (List<RoadTypes.RoadType>) RoadTypes.getAllRoads()) {
      TextView textView = (TextView) roadLabels.get(roadType.name);
      if (textView != null) {
        textView.setText(getRoadLabel(roadType));
        applyRoadTextColor(textView, roadType);
      }
    }
  }

  /**
   * Redraws every icon with the current styleResolver output, at the same 28 px size used when the
   * rows were built.
   */
  public void refreshIcons() {
    int iconSize = DisplayUtils.getScaledPx(28);
    for (RoadTypes.RoadType roadType : (List<RoadTypes.RoadType>) RoadTypes.getAllRoads()) {
      ImageView icon = (ImageView) iconViews.get(roadType.name);
      if (icon != null) {
        icon.setImageDrawable(createRoadIcon(roadType, iconSize, iconSize));
      }
    }
  }

  /**
   * Unknown names and roads without a row are ignored.
   */
  public void updateLabel(String roadName) {
    RoadTypes.RoadType roadType = RoadTypes.getRoad(roadName);
    if (roadType != null) {
      TextView textView = (TextView) roadLabels.get(roadName);
      if (textView != null) {
        textView.setText(getRoadLabel(roadType));
        applyRoadTextColor(textView, roadType);
      }
    }
  }

  public View getView() {
    return rootLayout;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Restores the previous row's plain background before highlighting the new one, so select leaves
   * at most one road row highlighted; passing null just clears it. Each row gets its own new
   * drawable.
   */
  public void select(String roadName) {
    if (selectedKey != null) {
      LinearLayout prev = (LinearLayout) rowViews.get(selectedKey);
      if (prev != null) {
        prev.setBackground(createDefaultBackground());
      }
    }
    selectedKey = roadName;
    if (roadName != null) {
      LinearLayout row = (LinearLayout) rowViews.get(roadName);
      if (row != null) {
        row.setBackground(createSelectedBackground());
      }
    }
  }

  public void clearSelection() {
    select(null);
  }

  /**
   * Builds the colour-scheme picker: a header, one row per ColorScheme listed below, and a hint.
   * It ends with updateOfflineSelection because the rows are created without radio backgrounds or
   * label colours, and that call gives them their first state.
   */
  public final void addOfflineSection(LinearLayout container) {
    // Section header
    LinearLayout header = new LinearLayout(context);
    header.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hp.setMargins(0, DisplayUtils.getScaledPx(12), 0, DisplayUtils.getScaledPx(4));
    header.setLayoutParams(hp);

    TextView headerText = new TextView(context);
    headerText.setText(ResourceIds2.offline_colors_title);
    headerText.setTextColor(accentColor);
    headerText.setTextSize(DisplayUtils.applyScale(14.0f));
    headerText.setTypeface(getTypeface());
    FontLoader.applyTextFlags(headerText);
    headerText.setPadding(DisplayUtils.getScaledPx(4), 0, 0, 0);
    header.addView(headerText);
    container.addView(header);

    // One row per color scheme
    container.addView(createOfflineOption(MapStyles.ColorScheme.STANDARD, ResourceIds2.color_scheme_standard));
    container.addView(createOfflineOption(MapStyles.ColorScheme.RED_GREEN, ResourceIds2.color_scheme_red_green));
    container.addView(createOfflineOption(MapStyles.ColorScheme.BLUE_YELLOW, ResourceIds2.color_scheme_blue_yellow));

    // Hint text
    TextView hintText = new TextView(context);
    hintText.setText(ResourceIds2.offline_colors_hint);
    hintText.setTextColor(mutedColor);
    hintText.setTextSize(DisplayUtils.applyScale(15.0f));
    hintText.setTypeface(getBoldTypeface());
    FontLoader.applyTextFlags(hintText);
    hintText.setPadding(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(2),
        DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(6));
    SettingsRowFactory.applyHorizontalPadding(hintText);
    container.addView(hintText);

    updateOfflineSelection((MapStyles.ColorScheme) modeSupplier.get());
  }

  /**
   * Child order matters: updateOfflineSelection reads the radio as child 0 and the label as child
   * 1.
   */
  public final LinearLayout createOfflineOption(MapStyles.ColorScheme colorScheme, int labelResId) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.getScaledPx(52));
    rowParams.setMargins(0, DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2));
    row.setLayoutParams(rowParams);
    row.setPadding(DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(6),
        DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(6));

    // Radio circle
    View radio = new View(context);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));
    rp.setMargins(0, 0, DisplayUtils.getScaledPx(14), 0);
    radio.setLayoutParams(rp);
    row.addView(radio);

    // Label — fixed text, fixed position
    TextView label = new TextView(context);
    label.setText(labelResId);
    label.setTextSize(DisplayUtils.applyScale(15.0f));
    label.setTypeface(getTypeface());
    FontLoader.applyTextFlags(label);
    label.setSingleLine(true);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    label.setLayoutParams(labelParams);
    row.addView(label);

    // Preview — fixed at right, same position for all options
    ImageView preview = new ImageView(context);
    int barWidth = DisplayUtils.getScaledPx(72);
    int barHeight = DisplayUtils.getScaledPx(24);
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(barWidth, barHeight);
    ip.setMargins(DisplayUtils.getScaledPx(8), 0, 0, 0);
    preview.setLayoutParams(ip);
    // The preview stripes come from colorResolver for this scheme; see createSegmentedBar for the
    // array layout.
    int[] colors = (int[]) colorResolver.apply(colorScheme);
    preview.setImageDrawable(createSegmentedBar(colors, barWidth, barHeight));
    row.addView(preview);

    row.setClickable(true);
    // Taps on the scheme that is already active are ignored. A tap does not move the highlight
    // itself; that changes only when updateOfflineSelection runs.
    row.setOnClickListener(v -> {
      if (colorScheme != modeSupplier.get()) {
        if (listener != null) listener.onModeSelected(colorScheme);
      }
    });
    DisplayUtils.attachPressFeedback(row);

    offlineRows.put(colorScheme, row);
    return row;
  }

  /**
   * Draws a rounded background from colors[0], then equal-width stripes, one for each key in
   * MapStyles.stripeKeys.
   */
  public final Drawable createSegmentedBar(int[] colors, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Background color is index 0
    float radius = DisplayUtils.getScaledPx(4);
    if (colors != null && colors.length > 0 && colors[0] != 0) {
      paint.setColor(colors[0]);
      canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
    }

    // One segment per stripe key, colors start at index 1
    int count = MapStyles.stripeKeys.size();
    float pad = DisplayUtils.getScaledPx(4);
    float gap = DisplayUtils.getScaledPx(2);
    // The stripes share the width left after outer padding and gaps. With width 72, pad 4, gap 2
    // and three keys, segWidth is (72-8-4)/3 = 20, giving lefts of 4, 26 and 48 and a right edge
    // at 68.
    float segWidth = (width - pad * 2 - gap * (count - 1)) / count;
    float barH = DisplayUtils.getScaledPx(6);
    float barTop = (height - barH) / 2f;

    for (int i = 0; i < count; i++) {
      // A missing or zero colour leaves that stripe's slot empty instead of shifting the others.
      int color = (colors != null && i + 1 < colors.length) ? colors[i + 1] : 0;
      if (color != 0) {
        paint.setColor(color);
        float left = pad + i * (segWidth + gap);
        canvas.drawRect(left, barTop, left + segWidth, barTop + barH, paint);
      }
    }

    return new BitmapDrawable(context.getResources(), bitmap);
  }

  /**
   * Restyles every scheme row. The matching row gets the selected background, a filled accent
   * radio and normal text, and the others get a hollow muted ring and muted text; a null mode
   * leaves all rows unselected.
   */
  public void updateOfflineSelection(MapStyles.ColorScheme mode) {
    for (Map.Entry entry : (Set<Map.Entry>) offlineRows.entrySet()) {
      MapStyles.ColorScheme colorScheme = (MapStyles.ColorScheme) entry.getKey();
      boolean selected = colorScheme == mode;
      LinearLayout row = (LinearLayout) entry.getValue();
      // Update row background
      row.setBackground(selected ? createSelectedBackground() : createDefaultBackground());
      // Update radio circle
      android.view.View radio = row.getChildAt(0);
      GradientDrawable rb = new GradientDrawable();
      rb.setShape(GradientDrawable.OVAL);
      if (selected) {
        rb.setColor(accentColor);
      } else {
        rb.setColor(Color.TRANSPARENT);
        rb.setStroke(DisplayUtils.getScaledPx(2), mutedColor);
      }
      radio.setBackground(rb);
      // Update text color
      TextView label = (TextView) row.getChildAt(1);
      label.setTextColor(selected ? textColor : mutedColor);
    }
  }

  @Override
  public void reset() {
    rebuild();
  }
}

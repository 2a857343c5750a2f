/*
 * Draws a round map button whose icon is a bitmap redrawn on each state change. The icon shows a
 * status-colored ring, a person glyph with signal arcs, the viewer count, and optional badges for
 * waiting, delay and unread chat. updateState stores the new state, skips the redraw when nothing
 * visible changed, and for LIVE starts a repeating animator that redraws with an expanding, fading
 * outer ring. The animator runs only while the button is attached to a window. Dragging, resizing
 * and saved placement are handed to MapButtonDragHelper, and this class answers its
 * PlacementSelectable queries and supplies the orientation-dependent default layout used on reset.
 */
package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.Collections;
import java.util.List;

public class MapTripShareButton implements PlacementSelectable, Themeable {

    /**
     * onTap is called from the button's click listener. onLongPress has an empty default, so
     * implementers may ignore it.
     */
    public interface Listener {
        void onTap();
        default void onLongPress() {}
    }

    /**
     * Each value maps to a ring color in statusColor. Only LIVE also animates a pulse.
     */
    public enum Status {
        NEUTRAL,
        LIVE,
        PAUSED,
        OFFLINE
    }

    public static final String PLACEMENT_ID = "trip_share_shortcut";

    /**
     * Used only in landscape; portrait layout uses a 24 dp left margin and a 240 dp top margin
     * instead.
     */
    private static final int DEFAULT_LEFT_DP = 188;
    private static final int BUTTON_MARGIN_DP = 12;
    private static final int BUTTON_SIZE_DP = 80;
    private static final int BUTTON_SIZE_PORTRAIT_DP = 56;
    /**
     * The icon bitmap is always this size, whatever the button size. CENTER_INSIDE then scales it
     * down into the button minus padding. For example, a 56 dp portrait button leaves 48 dp for
     * the 72 dp bitmap.
     */
    private static final int ICON_CANVAS_DP = 72;
    private static final int ICON_PADDING_DP = 4;

    private static final int COLOR_NEUTRAL = 0xFF9E9E9E;
    private static final int COLOR_LIVE    = 0xFFFF4136;
    private static final int COLOR_PAUSED  = 0xFFFFA726;
    private static final int COLOR_OFFLINE = 0xFF78909C;

    private static final int COLOR_WHITE   = 0xFFFFFFFF;

    /**
     * These are instance fields rather than constants because applyTheme reloads them. They must
     * be loaded before createButton, which paints the background with them.
     */
    private int COLOR_BG_DARK;
    private int COLOR_BORDER;
    private int COLOR_ON_SURFACE;

    private void loadThemeColors() {
        COLOR_BG_DARK  = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);

        COLOR_BORDER = AppTheme.dynMap(0x33FFFFFF, 0x33000000);

        COLOR_ON_SURFACE = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
    }

    // chat unread badge (drawn bottom-right)
    private static final int COLOR_CHAT = 0xFF1E6FE8;

    private final Context context;
    private final ImageButton button;
    private final MapButtonDragHelper dragHelper;
    private GradientDrawable buttonBg;

    private Status status = Status.NEUTRAL;
    private int viewers = 0;
    private boolean delayed = false;
    private boolean waiting = false;
    private int chatUnread = 0;
    private float pulsePhase = 0f;
    private ValueAnimator pulseAnimator;

    private Listener listener;

    private Canvas iconCanvas;
    private Bitmap iconBitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * The null status and the -1 counts can never equal a real state, because the status is
     * defaulted to NEUTRAL and counts are clamped to 0 or more. This makes the first updateState
     * call always render.
     */
    private Status lastStatus = null;
    private int lastViewers = -1;
    private boolean lastDelayed = false;
    private boolean lastWaiting = false;
    private int lastChatUnread = -1;

    /**
     * Order matters here: colors are loaded first, and createButton sets buttonBg before it is
     * handed to the drag helper as its border drawable. The final renderNow draws the initial
     * NEUTRAL icon with 0 viewers.
     */
    public MapTripShareButton(Context context) {
        this.context = context;
        loadThemeColors();
        this.button = createButton();
        this.dragHelper = new MapButtonDragHelper(button, PLACEMENT_ID);
        dragHelper.install();
        dragHelper.setBorderDrawable(buttonBg);
        dragHelper.setPlacementRequester(this);
        dragHelper.setTapFeedbackEnabled(true);

        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // startPulse returns early while the view is detached, so a LIVE state set before
                // attachment starts its pulse here instead.
                if (status == Status.LIVE) {
                    startPulse();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Stopping on detach drops the repeating animator, and with it the redraws, while
                // the view is off screen.
                stopPulse();
            }
        });

        renderNow();
    }

    private boolean isPortraitNow() {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    private int defaultSizeDp() {
        return isPortraitNow() ? BUTTON_SIZE_PORTRAIT_DP : BUTTON_SIZE_DP;
    }

    private int defaultLeftDp() {
        return isPortraitNow() ? 24 : DEFAULT_LEFT_DP;
    }

    private int defaultTopDp() {
        return isPortraitNow() ? 240 : BUTTON_MARGIN_DP;
    }

    private ImageButton createButton() {
        ImageButton btn = new ImageButton(context);
        // The first placement uses the same orientation-dependent size and margins that
        // resetToDefaultLayout restores later.
        int sizePx = dpToPx(defaultSizeDp());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.setMargins(dpToPx(defaultLeftDp()), dpToPx(defaultTopDp()), 0, 0);
        btn.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(COLOR_BG_DARK);
        bg.setStroke(dpToPx(1), COLOR_BORDER);
        btn.setBackground(bg);
        buttonBg = bg;

        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setPadding(dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP),
                dpToPx(ICON_PADDING_DP), dpToPx(ICON_PADDING_DP));

        btn.setOnClickListener(v -> {
            Log.v("TripShare", "map button tap, listener=" + (this.listener != null));
            if (listener != null) listener.onTap();
        });
        // The long press is consumed only when a listener exists. With no listener it returns
        // false, so the event is not handled here.
        btn.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongPress();
                return true;
            }
            return false;
        });

        return btn;
    }

    /**
     * Restores gravity, size and margins for the current orientation and also clears any
     * translation, since both margins and translation can offset the button. It does nothing if
     * the button has no layout params.
     */
    public void resetToDefaultLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (lp == null) return;
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.width = lp.height = dpToPx(defaultSizeDp());
        lp.leftMargin = dpToPx(defaultLeftDp());
        lp.topMargin = dpToPx(defaultTopDp());
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        button.setLayoutParams(lp);
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public void restoreSavedPosition() {
        dragHelper.restoreSavedPosition();
    }

    /**
     * Passes 0 unread, so calling this overload clears any chat badge shown by an earlier call.
     */
    public void updateState(Status newStatus, int viewerCount, boolean isDelayed, boolean isWaiting) {
        updateState(newStatus, viewerCount, isDelayed, isWaiting, 0);
    }

    /**
     * A null status becomes NEUTRAL, and negative unread counts are clamped to 0 before the change
     * check. The viewer count is clamped only when it is stored.
     */
    public void updateState(Status newStatus, int viewerCount, boolean isDelayed, boolean isWaiting, int chatUnreadCount) {
        if (newStatus == null) newStatus = Status.NEUTRAL;
        final int safeUnread = Math.max(0, chatUnreadCount);
        // Skip re-rendering when nothing visible has changed.
        if (newStatus == lastStatus
                && viewerCount == lastViewers
                && isDelayed == lastDelayed
                && isWaiting == lastWaiting
                && safeUnread == lastChatUnread) return;

        this.status = newStatus;
        this.viewers = Math.max(0, viewerCount);
        this.delayed = isDelayed;
        this.waiting = isWaiting;
        this.chatUnread = safeUnread;

        lastStatus = this.status;
        lastViewers = this.viewers;
        lastDelayed = this.delayed;
        lastWaiting = this.waiting;
        lastChatUnread = this.chatUnread;

        // Every non-LIVE status stops the pulse and resets its phase, so the outer ring disappears
        // on the redraw below.
        if (status == Status.LIVE) {
            startPulse();
        } else {
            stopPulse();
        }

        renderNow();
    }

    /**
     * A pulse that is already running is kept, so repeated LIVE updates do not restart its phase.
     * An animator that exists but is not running is torn down and replaced.
     */
    private void startPulse() {
        if (!button.isAttachedToWindow()) return;
        if (pulseAnimator != null) {
            if (pulseAnimator.isRunning()) return;
            stopPulse();
        }
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(1400L);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        // One linear 0 to 1 cycle lasts 1400 ms. A 0.06 threshold allows about 1/0.06 ≈ 16 redraws
        // per cycle, roughly one every 84 ms. At the wrap from about 1 back to 0, the difference
        // is large, so that frame always redraws.
        pulseAnimator.addUpdateListener(a -> {
            float v = (float) a.getAnimatedValue();
            // Skip frames whose phase change is too small to redraw.
            if (Math.abs(v - pulsePhase) < 0.06f) return;
            pulsePhase = v;
            renderNow();
        });
        pulseAnimator.start();
    }

    /**
     * Listeners are removed before cancel so no late update can call renderNow. Nulling the
     * animator also turns off the outer ring in createIcon.
     */
    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        pulsePhase = 0f;
    }

    private void renderNow() {
        button.setImageBitmap(createIcon());
    }

    private int statusColor() {
        switch (status) {
            case LIVE:    return COLOR_LIVE;
            case PAUSED:  return COLOR_PAUSED;
            case OFFLINE: return COLOR_OFFLINE;
            case NEUTRAL:
            default:      return COLOR_NEUTRAL;
        }
    }

    /**
     * Lazily-allocated reusable bitmap + canvas for the icon, reused across
     * frames and reallocated only if the requested size changes.
     * The returned bitmap is overwritten by the next call to {@link #createIcon()}.
     */
    private Canvas beginIcon(int sizePx) {
        // Only the width is compared because the bitmap is always square. Every call returns the
        // same bitmap object until the size changes.
        if (iconBitmap == null || iconBitmap.getWidth() != sizePx) {
            iconBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else {
            // Clear the previous frame to a fully transparent buffer.
            iconBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
        }
        return iconCanvas;
    }

    /**
     * There is one shared Paint for the whole icon. Each shape's local paint variable is this same
     * object, so every property a shape needs must be set again after each call. A value read
     * back, such as the stroke width at 315, must be read before the next call.
     */
    private Paint freshPaint() {
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * All geometry is a fraction of the bitmap side. At an example of 3 px per dp, sizePx is 216,
     * the ring radius is 90.72, and the ring stroke is 18.36 px.
     */
    private Bitmap createIcon() {
        int sizePx = dpToPx(ICON_CANVAS_DP);
        Canvas canvas = beginIcon(sizePx);

        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        float radius = sizePx * 0.42f;
        int state = statusColor();

        // The outer ring needs both LIVE and a live animator. A LIVE button that is detached has
        // no animator, so it draws without the ring.
        if (status == Status.LIVE && pulseAnimator != null) {
            Paint ringPaint = freshPaint();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(dpToPxF(2.5f));
            // Keeps the status RGB and replaces its alpha with (1 - phase) * 110. Phase 0 gives
            // 110, 0.5 gives 55, 1 gives 0, while the radius grows from ring + 2 dp until the
            // stroke reaches the bitmap edge.
            ringPaint.setColor((state & 0x00FFFFFF) | (Math.round((1f - pulsePhase) * 110/*alpha*/) << 24));
            // Using that same example: the stroke is 7.5, pulseStart is 90.72 + 6 = 96.72, and
            // pulseEnd is 108 − 3.75 = 104.25. At phase 0.5 the ring is drawn at radius about
            // 100.49.
            float pulseStart = radius + dpToPxF(2f);
            float pulseEnd = cx - ringPaint.getStrokeWidth() / 2f;
            canvas.drawCircle(cx, cy, pulseStart + pulsePhase * (pulseEnd - pulseStart), ringPaint);
        }

        Paint ring = freshPaint();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(sizePx * 0.085f);
        ring.setColor(state);
        canvas.drawCircle(cx, cy, radius, ring);

        Paint person = freshPaint();
        person.setStyle(Paint.Style.FILL);
        person.setColor(COLOR_ON_SURFACE);
        // The head sits 9% of the side above center, and the signal arcs are centered on it.
        float personCy = cy - sizePx * 0.09f;
        canvas.drawCircle(cx, personCy, sizePx * 0.055f, person);

        Paint wave = freshPaint();
        wave.setStyle(Paint.Style.STROKE);
        wave.setStrokeCap(Paint.Cap.ROUND);
        wave.setStrokeWidth(sizePx * 0.040f);
        wave.setColor(COLOR_ON_SURFACE);
        // The arc radii are 0.145 and 0.21 of the side. Canvas angles run clockwise from the
        // positive x axis, so a 120° sweep starting at 210° is centered on 270°, straight up.
        for (int i = 1; i <= 2; i++) {
            float wr = sizePx * (0.08f + i * 0.065f);
            rect.set(cx - wr, personCy - wr, cx + wr, personCy + wr);
            canvas.drawArc(rect, 210f, 120f, false, wave);
        }

        String viewerText = String.valueOf(viewers);
        Paint text = freshPaint();
        text.setColor(COLOR_ON_SURFACE);
        text.setTypeface(FontCache.systemBold());
        text.setTextAlign(Paint.Align.CENTER);
        // One or two digits use 0.30 of the side. Longer counts such as "125" drop to 0.22 so they
        // fit inside the ring.
        text.setTextSize(sizePx * (viewerText.length() <= 2 ? 0.30f : 0.22f));
        // The ascent is negative, so subtracting half of descent plus ascent moves the baseline
        // down. This centers the glyphs vertically on cy + 0.18 × side.
        float textY = cy + sizePx * 0.18f - ((text.descent() + text.ascent()) / 2f);
        canvas.drawText(viewerText, cx, textY, text);

        // The badges sit in separate corners: waiting top-left, clock top-right, chat
        // bottom-right. Any combination can be drawn at once.
        if (waiting) drawWaitingBadge(canvas, sizePx);
        if (delayed) drawClockBadge(canvas, sizePx);
        if (chatUnread > 0) drawChatBadge(canvas, sizePx, chatUnread);

        return iconBitmap;
    }

    private void drawChatBadge(Canvas canvas, int sizePx, int count) {
        // Counts above 9 show "9+". The two-character label gets a radius of 0.17 instead of 0.15
        // and a smaller text factor so it fits.
        String label = count > 9 ? "9+" : String.valueOf(count);
        float radius = sizePx * (label.length() > 1 ? 0.17f : 0.15f);
        float cxB = sizePx * 0.79f;
        float cyB = sizePx * 0.79f;

        Paint fill = freshPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(COLOR_CHAT);
        canvas.drawCircle(cxB, cyB, radius, fill);

        Paint stroke = freshPaint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dpToPxF(1.5f));
        stroke.setColor(COLOR_WHITE);
        canvas.drawCircle(cxB, cyB, radius, stroke);

        Paint text = freshPaint();
        text.setColor(COLOR_WHITE);
        text.setTypeface(FontCache.systemBold());
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(radius * (label.length() > 1 ? 1.05f : 1.4f));
        float textY = cyB - ((text.descent() + text.ascent()) / 2f);
        canvas.drawText(label, cxB, textY, text);
    }

    private void drawWaitingBadge(Canvas canvas, int sizePx) {
        float radius = sizePx * 0.15f;
        // The waiting badge reuses the paused color and mirrors the clock badge horizontally, at
        // 0.21 instead of 0.79 of the side.
        float cxB = sizePx * 0.21f;
        float cyB = sizePx * 0.20f;

        Paint fill = freshPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(COLOR_PAUSED);
        canvas.drawCircle(cxB, cyB, radius, fill);

        Paint stroke = freshPaint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dpToPxF(1.5f));
        stroke.setColor(COLOR_WHITE);
        canvas.drawCircle(cxB, cyB, radius, stroke);

        Paint text = freshPaint();
        text.setColor(COLOR_WHITE);
        text.setTypeface(FontCache.systemBold());
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(radius * 1.5f);
        float textY = cyB - ((text.descent() + text.ascent()) / 2f);
        canvas.drawText("!", cxB, textY, text);
    }

    /**
     * The hands are drawn before the white rim, so the rim stays on top where they meet.
     */
    private void drawClockBadge(Canvas canvas, int sizePx) {
        float radius = sizePx * 0.15f;
        float cxB = sizePx * 0.79f;
        float cyB = sizePx * 0.20f;

        Paint fill = freshPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(COLOR_ON_SURFACE);
        canvas.drawCircle(cxB, cyB, radius, fill);

        Paint hand = freshPaint();
        hand.setStyle(Paint.Style.STROKE);
        hand.setStrokeCap(Paint.Cap.ROUND);
        hand.setStrokeWidth(dpToPxF(1.6f));
        // COLOR_BG_DARK has partial alpha. Setting the top byte makes the hands fully opaque while
        // keeping that color's RGB.
        hand.setColor(COLOR_BG_DARK | 0xFF000000);
        canvas.drawLine(cxB, cyB, cxB, cyB - radius * 0.6f, hand);
        canvas.drawLine(cxB, cyB, cxB + radius * 0.45f, cyB + radius * 0.2f, hand);

        Paint stroke = freshPaint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dpToPxF(1.2f));
        stroke.setColor(COLOR_WHITE);
        canvas.drawCircle(cxB, cyB, radius, stroke);
    }

    public View getView() {
        return button;
    }

    /**
     * The existing background is re-tinted rather than replaced, so the drawable given to the drag
     * helper in the constructor stays the one being shown.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        if (buttonBg != null) {
            buttonBg.setColor(COLOR_BG_DARK);
            buttonBg.setStroke(dpToPx(1), COLOR_BORDER);
        }
        renderNow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void exitResizeMode() {
        dragHelper.exitResizeMode();
    }

    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    // ── PlacementSelectable ───────────────────────────────────────────────────

    @Override
    public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_title_trip_share_shortcut);
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        // The button offers no extra placement choices, only move, resize and reset.
        return Collections.emptyList();
    }

    @Override
    public void toggleResize() {
        // Flips resize mode according to the helper's current state, so repeated calls alternate
        // between entering and leaving it.
        if (dragHelper.isInResizeMode()) {
            dragHelper.exitResizeMode();
        } else {
            dragHelper.beginResizeMode();
        }
    }

    @Override
    public boolean isResizing() {
        return dragHelper.isInResizeMode();
    }

    @Override
    public String getPlacementId() {
        return PLACEMENT_ID;
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        dragHelper.setPlacementSelected(selected);
    }

    @Override
    public void resetPlacement() {
        // resetToDefaultLayout is passed as a callback, and the helper decides when to apply the
        // default geometry.
        dragHelper.resetPlacement(this::resetToDefaultLayout);
    }

    public void resetPlacementForCurrentOrientation() {
        dragHelper.resetPlacementForCurrentOrientation(this::resetToDefaultLayout);
    }

    private int dpToPx(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    private float dpToPxF(float dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    /**
     * The button cannot be removed from the map, only moved, resized or reset.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isResettable() {
        return true;
    }

}

/*
 * Drives a roadbook screen that shows either a PDF or a GPX route beside a dashboard of trip
 * counters, validation state and heading. Files enter through loadFile, loadRoute or
 * restoreLastFile. A .pdf file goes to openPdf; any other file is parsed in openGpx and passed to
 * openRoute, which wraps the route in a RoadbookTracker. The open roadbook lives in mRoadbook, and
 * its viewer sits inside mFileHost together with a notes overlay stored under mStorageKey. Each
 * location fix goes through onLocation, which feeds the odometer, the off-route check and the
 * tracker, then pushes counts to the dashboard and events to the listeners; the host must forward
 * onPause and onResume so that viewer positions are saved and auto-follow is brought back in step.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.HeadingSensorFusion;
import com.renvaren.dmdplayground.roadbook.openrally.GpxParser;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyDetector;
import com.renvaren.dmdplayground.roadbook.openrally.RallyRules;
import com.renvaren.dmdplayground.roadbook.openrally.Route;
import com.renvaren.dmdplayground.roadbook.openrally.Waypoint;
import com.renvaren.dmdplayground.roadbook.openrally.WaypointType;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.MemoryGuard;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.TintHelper;
import com.renvaren.pdfviewer.PDFView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements Lifecycle so the host can forward onThemeChanged, onPause and onResume. mUiHandler is
 * bound to the main looper, so the resume countdown runs on the UI thread.
 */
public class RoadbookController implements Lifecycle {
    /**
     * applySettings looks up each key through isInstrumentVisible and passes it to the dashboard's
     * setGuardEnabled, so the strings here name both the stored preference and the dashboard
     * guard.
     */
    public static final String[] DISPLAY_KEYS = {"speed", "heading", "waypoint", "hazard", "zone", "next",
            "validation", "penalty", "chrono"};

    /**
     * Hysteresis ratio for checkOffRoute: a fix must come back inside 70% of the corridor before
     * the off-route state clears. With the default 50 m cap, the state sets above 50 m and clears
     * below 35 m, so a fix that hovers near 50 m does not toggle the event on every update.
     */
    private static final double OFF_COURSE_EXIT_FACTOR = 0.7;

    /**
     * Rules of the current route, or null for PDFs, closed files and routes without rules.
     * canValidate and isMapAllowed treat null as everything allowed.
     */
    public RallyRules mRallyConfig;
    public NavToPointListener mNavToPointListener;
    public RoadbookOverlayListener mOverlayListener;
    /**
     * Track of the current route as double[] entries with latitude at index 0 and longitude at
     * index 1, as distanceToRoute reads them. It is null when no route is open, which turns the
     * off-route check off.
     */
    public List mRoutePoints;
    /**
     * The open roadbook: a FileRoadbook for PDFs, a RoadbookTracker for routes, or null when
     * nothing is loaded. Many methods branch on its runtime type with instanceof.
     */
    public RoadbookNavigator mRoadbook;
    public PdfRoadbookView mPdfRoadbookView;
    public RoadbookView mOpenRallyView;
    public RoadbookNotesOverlay mNoteView;
    public RoadbookNotesToolbar mNotesPanel;
    /**
     * Key for notes and viewer positions: "hub_" plus the hub id, or "file_" plus the MD5. When it
     * is null, note changes and list positions are not saved.
     */
    public String mStorageKey;
    public TextView mResumeBtn;
    public String mHubId;
    public String mTitle;
    /**
     * Set true in openRoute only when an overlay listener exists and the track may be shown on the
     * map; resetRoadbook clears it.
     */
    public boolean mValidationEnabled;
    /**
     * Route read by updateOverlayPoints. It is non-null only while its track is allowed on the
     * map, so otherwise an empty point list is sent.
     */
    public Route mRallyRoadbook;
    public int mBgColor;
    /**
     * Title for the load in progress. loadFile(File, String) sets it and titleFor reads it; it is
     * cleared in a finally block so it never carries over into a later load.
     */
    public String mPendingName;
    public int mTextColor;
    public QuickLink.ItemSource mQuickLinks;
    public ScrollView mResultsScroll;
    public LinearLayout mLinksLayout;
    /** Signature of the last rendered link list; see {@link #updateLinks}. */
    public String mLinksSignature;
    public Runnable mOnTripCardTap;
    public int mWarnColor;
    public AdjustTripListener mAdjustTripListener;
    public RoadbookEventListener mEventListener;
    public LoadListener mLoadListener;
    public RestoreListener mRestoreListener;
    public Runnable mOnInvertListener;
    public RoadbookDashboardView mRoadbookView;
    public FrameLayout mFileHost;
    public TextView mPlaceholderText;
    public Runnable mOnResultsListener;
    public boolean mForcePortrait = false;
    // Hides the dashboard when set.
    public boolean mControlLocked = false;
    /**
     * Holds the tracker's validated count from the previous fix. The -1 that openRoute sets means
     * no fix yet and keeps onValidated from firing on the first update.
     */
    public int mLastIdx = -1;
    public int mLastMissed = -1;
    /**
     * Holds the tracker's validation revision from the previous fix, not a penalty value. A change
     * in it makes onLocation resend the map points.
     */
    public int mLastPenalty = -1;
    /**
     * Index of the first DSS waypoint, or 0 when the route has none. The chrono starts once the
     * index moves past it.
     */
    public int mDssIdx = -1;
    /**
     * Index of the last ASS waypoint, or the final waypoint when there is none. Reaching it stops
     * the chrono.
     */
    public int mAssIdx = -1;
    /**
     * Latches that make stage start, chrono stop and the finish results fire once per opened
     * route; openRoute clears them.
     */
    public boolean mDssReached = false;
    public boolean mAssReached = false;
    public boolean mFinishReached = false;
    /**
     * Current off-route state. Only checkOffRoute flips it, so onOffRoute events alternate between
     * true and false.
     */
    public boolean mOffRoute = false;
    /**
     * True while the notes editor is open. Auto-follow scrolling is suppressed so that the list
     * does not move under a stroke.
     */
    public boolean mNotesMode = false;
    /**
     * True while the resume button is showing after manual paging. Auto-follow scrolling is held
     * back until resumeFollow clears it.
     */
    public boolean mResumeVisible = false;
    public final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks can cancel a pending
     * countdown.
     */
    public final Runnable mResumeFollowTask = this::resumeFollow;
    /**
     * First visible list row and its pixel offset at the last save or restore, or -1 when none is
     * known.
     */
    public int mSavedRvIndex = -1;
    public int mSavedRvScroll = 0;
    /**
     * Roadbook index at the moment the list position was saved. onResume compares it with the
     * current index to choose between jumping to the followed row and restoring the saved scroll.
     */
    public int mSavedPdfPage = -1;
    public final Context mContext;
    public final RoadbookPrefs mRoadbookSettings;
    public final TripOdometer mTripOdometer;
    public final RoadbookNotesStore mNoteStore;
    public final KeyRepeater mKeyRepeater;
    public LinearLayout mContentLayout;
    public FrameLayout mRootFrame;
    /**
     * Last file path read from settings at construction. restoreLastFile consumes it once, and
     * every load or close clears it, so a restore cannot replace a newer choice.
     */
    public String mPendingFileName;

    /**
     * Builds the whole view tree up front. refreshColors must run before createContentLayout,
     * which reads the colors, and createContentLayout must run before any mRoadbookView call
     * because it creates the dashboard. No file is opened here.
     */
    public RoadbookController(Context context) {
        this.mContext = context;
        this.mRoadbookSettings = new RoadbookPrefs(context);
        this.mTripOdometer = new TripOdometer(context);
        mNoteStore = new RoadbookNotesStore(context);
        // Key-repeat actions go to handleAction, the same entry point that single presses use.
        this.mKeyRepeater = new KeyRepeater(mRoadbookSettings, (action) -> handleAction(action));
        refreshColors();
        mContentLayout = createContentLayout();
        mRootFrame = new FrameLayout(context);
        mRootFrame.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        mRootFrame.addView(mContentLayout, new FrameLayout.LayoutParams(-1, -1));

        // The +/- odometer taps adjust the trip by the configured step.
        mRoadbookView.setTripAdjustListener(new RoadbookDashboardView.TripAdjustListener() {
            @Override public void adjustPartial(float deltaKm) { mTripOdometer.addPartialKm(deltaKm); }
            @Override public void adjustTotal(float deltaKm)   { mTripOdometer.addTotalKm(deltaKm); }
        });
        mRoadbookView.setOnHdgBigChanged(mRoadbookSettings::setCapCardHdgBig);
        // Runs once the dashboard exists and pushes the stored display flags. mOpenRallyView and
        // mPdfRoadbookView are still null, so only the dashboard and the layout weights change.
        applySettings();

        // Every odometer change is mirrored into the dashboard, total first and partial second.
        mTripOdometer.setListener((t, p) -> mRoadbookView.setOdometerValues(t, p));
        mRoadbookView.setOnTripCardTap(() -> {
            if (mOnTripCardTap != null) mOnTripCardTap.run();
        });
        mRoadbookView.setOnResultsTap(this::notifyResults);
        mRoadbookView.setOnNavToPointListener((lat, lon) -> {
            if (mNavToPointListener != null) mNavToPointListener.onNavToPoint(lat, lon);
        });
        mRoadbookView.setOnAddNotesTap(this::showNotes);
        mRoadbookView.setOnClearNotesTap(this::clearNotes);
        // The last opened file is reopened later by restoreLastFile().
        mPendingFileName = mRoadbookSettings.getLastFilePath();
    }

    /**
     * Squared distance from point (px,py) to the segment (ax,ay)-(bx,by), all in the same
     * planar units. Used by the off-route corridor test.
     */
    public static double pointSegmentDistanceSq(double px, double py,
                                                double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double lenSq = dx * dx + dy * dy;
        double t = 0;
        // Projects p onto the line and clamps t to [0,1] so that the closest point stays on the
        // segment; a zero-length segment keeps t = 0 and measures to a. Example: a=(0,0),
        // b=(10,0), p=(15,3) gives t=1.5, clamped to 1, closest point (10,0), result 5²+3² = 34.
        if (lenSq > 0) {
            t = ((px - ax) * dx + (py - ay) * dy) / lenSq;
            t = t < 0 ? 0 : (t > 1 ? 1 : t);
        }
        double cx = ax + t * dx, cy = ay + t * dy;
        double ex = px - cx, ey = py - cy;
        // Returning the square avoids a square root per segment; distanceToRoute takes a single
        // root of the minimum.
        return ex * ex + ey * ey;
    }

    /**
     * Creates the dashboard and the viewer host, places them with arrangeLayout, then shows the
     * placeholder. mFileHost and mPlaceholderText must exist before showPlaceholder, because it
     * fills the host and reuses the text view.
     */
    private LinearLayout createContentLayout() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // A light theme keeps the default background; onThemeChanged applies the same rule later.
        if (ThemeManager.isDark()) layout.setBackgroundColor(mBgColor);

        mRoadbookView = new RoadbookDashboardView(mContext);

        // Edge taps page the roadbook directly and then start the auto-resume countdown, so
        // following pauses while the user looks ahead or back.
        mRoadbookView.setNavListener(new RoadbookDashboardView.NavListener() {
            @Override public void onEndEdgeTap() {
                if (mRoadbook == null) return;
                mRoadbook.next();
                scheduleFollowResume();
            }
            @Override public void onStartEdgeTap() {
                if (mRoadbook == null) return;
                mRoadbook.previous();
                scheduleFollowResume();
            }
        });

        // The viewer host contains whichever viewer is current.
        mFileHost = new FrameLayout(mContext);

        // Centered "no file" hint body.
        mPlaceholderText = new TextView(mContext);
        mPlaceholderText.setGravity(Gravity.CENTER);
        mPlaceholderText.setTextColor(mTextColor);
        mPlaceholderText.setTextSize(DisplayUtils.applyScale(15.0f));
        mPlaceholderText.setTypeface(FontLoader.getDefaultRegular(mContext));
        FontLoader.applyTextFlags(mPlaceholderText);
        mPlaceholderText.setText(mContext.getString(ResourceIds2.roadbook_no_file) + "\n"
                + mContext.getString(ResourceIds2.roadbook_no_file_hint));

        arrangeLayout(layout);
        showPlaceholder();
        return layout;
    }

    /**
     * Quotes a field only when it contains a comma, a double quote or a newline, and doubles any
     * inner quotes; null becomes an empty field. Example: say "hi" becomes "say ""hi""" inside
     * outer quotes, while abc is returned unchanged.
     */
    public static String csvEscape(String s) {
        if (s == null) {
            return "";
        }
        if (!s.contains(",") && !s.contains("\"") && !s.contains("\n")) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Strips only the last extension, so stage.day1.gpx becomes stage.day1. A leading dot at index
     * 0, as in .gpx, keeps the whole name, and a name without a dot is returned as is.
     */
    public static String fileBaseName(File f) {
        if (f == null) return null;
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private boolean isPortrait() {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Resets to the empty state. clearState drops the note references and the key, the title and
     * the map overlay are cleared, and the host gets the cached placeholder with its quick links
     * rebuilt through force=true.
     */
    private void showPlaceholder() {
        clearState();
        mTitle = null;
        resetRoadbook();
        mFileHost.removeAllViews();
        mFileHost.addView(createPlaceholderView(), new FrameLayout.LayoutParams(-1, -1));
        updateLinks(true);
        mRoadbookView.setEmptyMode();
    }

    /** Re-resolve the placeholder colors for the active theme. */
    private void refreshColors() {
        // These colors are read by createContentLayout, showLoadError, createLabel and
        // onThemeChanged, so this runs in the constructor and at the start of every theme change.
        mBgColor = ThemeManager.getSurfaceVariantColor();
        mTextColor = ThemeManager.resolveColor(0xFFAFC4D4, ThemeManager.getSecondaryTextColor());
        mWarnColor = ThemeManager.resolveColor(0xFFFF5722, ThemeManager.getRedColor());
    }

    /**
     * Streams the file in 8 KiB chunks so the file is never held whole in memory, then hex-encodes
     * the digest two characters per byte, high nibble first. Example: byte 0xA3 yields "a3". The &
     * 0xF after the shift removes sign extension from negative bytes. Any I/O or digest error is
     * logged and returns null.
     */
    public static String computeMd5(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            byte[] dig = md.digest();
            StringBuilder sb = new StringBuilder(dig.length * 2);
            for (byte b : dig) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w("Roadbook", "md5OfFile failed for " + file, e);
            return null;
        }
    }

    /** Push the current trip settings + show flags into the dashboard. */
    public void applySettings() {
        mRoadbookView.setShowPartials(mRoadbookSettings.isShowPartials());
        mRoadbookView.setTotalSingleDecimal(mRoadbookSettings.isTotalSingleDecimal());
        mRoadbookView.setPartialSingleDecimal(mRoadbookSettings.isPartialSingleDecimal());
        mRoadbookView.setShowOnScreenButtons(mRoadbookSettings.isShowOnScreenButtons());
        mRoadbookView.setColorMatchCapPartial(mRoadbookSettings.isColorMatchCapPartial());
        mRoadbookView.setHdgBig(mRoadbookSettings.isCapCardHdgBig());
        mRoadbookView.setCapOnTop(mRoadbookSettings.isCapCardOnTop());
        // Every instrument key in DISPLAY_KEYS is switched on or off from its stored preference.
        for (String key : DISPLAY_KEYS) {
            mRoadbookView.setGuardEnabled(key, mRoadbookSettings.isInstrumentVisible(key));
        }

        // Viewer settings go only to viewers that exist. Viewers opened later apply the same
        // settings in openPdf and openRoute.
        boolean invert = mRoadbookSettings.isInvertPaper();
        if (mOpenRallyView != null) {
            mOpenRallyView.setHighlightMode(mRoadbookSettings.isTotalSingleDecimal(), mRoadbookSettings.isPartialSingleDecimal());
            mOpenRallyView.setNightMode(invert);
            mOpenRallyView.setBadgeSize(mRoadbookSettings.getWpBadgeSize());
            applyForeground(mOpenRallyView);
        }
        if (mPdfRoadbookView != null) {
            mPdfRoadbookView.setNightMode(invert);
            applyForeground(mPdfRoadbookView);
        }
        // Follow mode applies only to route trackers; a PDF roadbook has no mode.
        if (mRoadbook instanceof RoadbookTracker)
            ((RoadbookTracker) mRoadbook).setMode(mRoadbookSettings.getAutoFollowTop());
        // Runs last because the hide-instruments setting may have changed.
        updateLayoutWeights();
    }

    /**
     * Replaces the current roadbook with a PDF; loadFile closes the previous one before calling
     * this. mRoadbook is set first so that the identity checks in the listeners below refer to
     * this load. Route data is cleared so that the off-route check and the map rules no longer
     * apply.
     */
    public final void openPdf(File file) {
        FileRoadbook pdfRoadbook = new FileRoadbook(file);
        mRoadbook = pdfRoadbook;
        mTitle = titleFor(file);
        resetRoadbook();
        mRoutePoints = null;
        mRallyConfig = null;
        mOffRoute = false;
        mPdfRoadbookView = new PdfRoadbookView(mContext);
        // The dashboard counter and the roadbook's count and index are written only if this PDF
        // is still the current roadbook. A stale async callback must not move a newly opened file.
        mPdfRoadbookView.setPageListener((page, count) -> {
            // The PDF parses asynchronously: bail if this load was superseded by another file.
            if (mRoadbook != pdfRoadbook) return;
            mRoadbookView.setWaypoint(page, count);
            pdfRoadbook.setCount(count);
            pdfRoadbook.setIndex(page);
        });
        // When the current file fails to load, the roadbook is closed and the error view replaces
        // the viewer. A failure reported by an older load is ignored.
        mPdfRoadbookView.setLoadErrorListener(cause -> {
            if (mRoadbook != pdfRoadbook) return; // superseded by another file
            Log.w("Roadbook", "PDF failed to open: " + file.getName() + " \u2014 " + String.valueOf(cause));
            pdfRoadbook.close();
            mRoadbook = null;
            showLoadError();
        });
        // Runs when the roadbook's own index moves, for example after next or previous edge taps.
        // The viewer opens the page only if it shows a different one, so a page change that came
        // from the viewer is not applied a second time.
        pdfRoadbook.setListener(page -> {
            mRoadbookView.setWaypoint(page, pdfRoadbook.getCount());
            PdfRoadbookView pdfView = mPdfRoadbookView;
            if (pdfView != null && pdfView.getPdfView().getCurrentPage() != page)
                mPdfRoadbookView.openPage(page);
        });
        // clearState also nulls mStorageKey, so the key has to be computed after it and before
        // createStrokeLayer, which loads the notes under that key.
        clearState();
        mFileHost.removeAllViews();
        mFileHost.addView(mPdfRoadbookView, new FrameLayout.LayoutParams(-1, -1));
        mRoadbookView.setMode(RoadbookDashboardView.Mode.PDF);

        mStorageKey = keyForFile(file);
        createStrokeLayer();
        // When state is saved for this key, the viewer restores page, zoom and offsets along with
        // the view size they were measured in; otherwise it opens at page 0.
        boolean restored = mRoadbookSettings.hasPdfViewState(mStorageKey);

        if (restored) {
            mPdfRoadbookView.restoreDocument(file,
                    mRoadbookSettings.getPdfPage(mStorageKey),
                    mRoadbookSettings.getPdfZoom(mStorageKey),
                    mRoadbookSettings.getPdfXOff(mStorageKey),
                    mRoadbookSettings.getPdfYOff(mStorageKey),
                    mRoadbookSettings.getPdfViewW(mStorageKey),
                    mRoadbookSettings.getPdfViewH(mStorageKey));
        } else {
            mPdfRoadbookView.setDocument(file, 0);
        }

        // Apply current settings to the PDF view.
        mPdfRoadbookView.setNightMode(mRoadbookSettings.isInvertPaper());
        applyForeground(mPdfRoadbookView);
        // Shows page 0 with whatever count the roadbook holds now; the page listener overwrites
        // both once the viewer reports its pages.
        mRoadbookView.setWaypoint(0, pdfRoadbook.getCount());
    }

    /**
     * Gates all automatic scrolling and the resume countdown. The user setting must be on, and
     * when the route has rules they must allow following. PDFs have null rules, so for them only
     * the setting counts.
     */
    public final boolean canValidate() {
        return mRoadbookSettings.isAutoFollowEnabled()
                && (mRallyConfig == null || mRallyConfig.isAllowFollow());
    }

    /**
     * Scrolls whichever viewer is currently inside mFileHost by a fraction of its height for each
     * page step; scrollDown passes +1 and scrollUp passes -1.
     */
    public final void scrollPages(int pages) {
        float fraction = mRoadbookSettings.getScrollAmount();
        if (mPdfRoadbookView != null && mFileHost.indexOfChild(mPdfRoadbookView) >= 0) {
            PDFView pdfView = mPdfRoadbookView.getPdfView();
            float viewH = pdfView.getHeight();
            float total = pdfView.getTotalHeight() - viewH;
            if (total <= 0 || viewH <= 0) return;
            mPdfRoadbookView.releaseRestore();
            // The PDF offset is a 0..1 fraction of the scrollable range, so the pixel step is
            // divided by that range. Example: a 1000 px view over a 5000 px document gives a range
            // of 4000; with fraction 0.5, one page adds 500/4000 = 0.125, and the result is
            // clamped to [0,1].
            float delta = (viewH * fraction / total) * pages;
            float t = pdfView.getPositionOffset() + delta;
            if (t < 0) t = 0;
            if (t > 1) t = 1;
            pdfView.setPositionOffset(t, true);
        } else if (mOpenRallyView != null && mFileHost.indexOfChild(mOpenRallyView) >= 0) {
            // With one-row scrolling on, scrollByRows takes the step when it returns true;
            // otherwise the step falls through to pixel scrolling.
            if (mRoadbookSettings.isScrollOneRow() && mOpenRallyView.scrollByRows(pages)) {
                return; // snapped whole rows
            }
            int viewH = mOpenRallyView.getHeight();
            if (viewH <= 0) return;
            // Rounds before multiplying, so each page step is the same whole pixel count; an 800
            // px view at 0.5 moves 400 px per page.
            int dy = Math.round(viewH * fraction) * pages;
            mOpenRallyView.smoothScrollBy(0, dy);
        }
    }

    /**
     * setResumeVisible creates it on first need and then reuses it. A tap cancels the countdown
     * and returns the list to the followed row.
     */
    public final TextView createResumeButton() {
        TextView tv = new TextView(mContext);
        tv.setText(ResourceIds2.roadbook_resume_follow);
        tv.setTypeface(FontLoader.getDefaultTypeface(mContext));
        FontLoader.applyTextFlags(tv);
        tv.setTextSize(DisplayUtils.applyScale(14.0f));
        tv.setTextColor(0xFFFFFFFF);
        int h = DisplayUtils.getScaledPx(16);
        int v = DisplayUtils.getScaledPx(8);
        tv.setPadding(h, v, h, v);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(DisplayUtils.getScaledPx(22));
        bg.setColor(0xFF1B8A3A);
        tv.setBackground(bg);
        tv.setOnClickListener(v2 -> resumeFollow());
        return tv;
    }

    public void scrollDown() {
        scrollPages(1);
    }

    /** Passive off-route check: emits onOffRoute after the fix leaves the corridor (with hysteresis). */
    public final void checkOffRoute(Location loc) {
        if (mEventListener == null || loc == null) return;
        // Runs only when the route's rules enable off-course checks and the track has at least two
        // points, which distanceToRoute needs.
        if (mRallyConfig == null || !mRallyConfig.isOffCourse()) return;
        List pts = mRoutePoints;
        if (pts == null || pts.size() < 2) return;
        double dist = distanceToRoute(loc.getLatitude(), loc.getLongitude());
        // 0 == not configured → default cap.
        int cap = mRallyConfig.getOffCourseM();
        if (cap <= 0) cap = 50;
        // Enter and exit thresholds differ. With an 80 m cap the event fires above 80 m and clears
        // below 56 m, and distances in between keep the current state.
        if (!mOffRoute && dist > cap) {
            mOffRoute = true;
            mEventListener.onOffRoute(true);
        } else if (mOffRoute && dist < cap * OFF_COURSE_EXIT_FACTOR) {
            mOffRoute = false;
            mEventListener.onOffRoute(false);
        }
    }

    public void scrollUp() {
        scrollPages(-1);
    }

    public void clearNotes() {
        if (mNoteView != null) mNoteView.clear();
    }

    /** (Re)start the auto-resume countdown after manual paging while following. */
    public final void scheduleFollowResume() {
        // Only tracker routes follow automatically, so PDFs never show the resume button.
        if (!(mRoadbook instanceof RoadbookTracker)) return;
        if (!canValidate()) return;
        if (!mResumeVisible) { mResumeVisible = true; setResumeVisible(true); }
        // Removing before posting restarts the 12 second countdown on each manual page instead of
        // stacking callbacks.
        mUiHandler.removeCallbacks(mResumeFollowTask);
        mUiHandler.postDelayed(mResumeFollowTask, 12000L);
    }

    /**
     * Clears the map overlay by sending an empty point list, a reset and validation state true,
     * then turns validation off. It leaves mRoadbook untouched.
     */
    public final void resetRoadbook() {
        mRallyRoadbook = null;
        if (mOverlayListener != null) {
            mOverlayListener.onPointsUpdate(Collections.emptyList());
            mOverlayListener.onReset();
            mOverlayListener.onValidationState(true);
        }
        mValidationEnabled = false;
    }

    /**
     * Maps a command to an odometer or viewer action. Steps follow the display resolution: with a
     * single-decimal total, a tap moves 0.1 display units, otherwise 0.01, and UnitUtils converts
     * that to km so the odometer keeps km. Paging commands start the resume countdown before they
     * scroll.
     */
    public final void handleAction(RoadbookCommand action) {
        UnitUtils units = UnitUtils.getInstance();
        float totalStep = (float) units.toKm(mRoadbookSettings.isTotalSingleDecimal() ? 0.1f : 0.01f);
        float partialStep = (float) units.toKm(mRoadbookSettings.isPartialSingleDecimal() ? 0.1f : 0.01f);
        switch (action) {
            case PAPER_UP:
                scheduleFollowResume();
                scrollUp();
                return;
            case PAPER_DOWN:
                scheduleFollowResume();
                scrollDown();
                return;
            case INCREASE_TOTAL:
                mTripOdometer.addTotalKm(totalStep);
                return;
            case DECREASE_TOTAL:
                mTripOdometer.addTotalKm(-totalStep);
                return;
            case INCREASE_PARTIAL:
                mTripOdometer.addPartialKm(partialStep);
                return;
            case DECREASE_PARTIAL:
                mTripOdometer.addPartialKm(-partialStep);
                return;
            case RESET_TOTAL:
                mTripOdometer.resetTotal();
                return;
            case RESET_PARTIAL:
                mTripOdometer.resetPartial();
                return;
            case ADJUST_TRIP_TO_TOP_ROW:
                adjustTripToTopRow();
                return;
            case INVERT_PAPER:
                toggleInvertPaper();
                return;
            case RESUME_FOLLOW:
                resumeFollow();
                return;
            default:
                return;
        }
    }

    /** Storage key for notes/positions: the hub id if set, else the file's MD5. */
    public final String keyForRoute(Route route) {
        String hubId = mHubId;
        if (hubId != null && !hubId.trim().isEmpty()) {
            return "hub_" + mHubId.trim();
        }
        // Returns null when there is no hub id and the file is missing or its MD5 fails; the notes
        // change handler then skips saving. Two files with identical content share one key.
        String key = null;
        File file = route != null ? route.getFile() : null;
        if (file != null && file.isFile()) {
            String md5 = computeMd5(file);
            if (md5 != null) {
                key = "file_".concat(md5);
            }
        }
        return key;
    }

    /**
     * Same rule as keyForRoute for a plain file: a trimmed hub id wins, otherwise "file_" plus the
     * MD5, otherwise null. Keying by content means a renamed or copied file keeps its notes and
     * view state.
     */
    public final String keyForFile(File file) {
        String hubId = mHubId;
        if (hubId != null && !hubId.trim().isEmpty()) {
            return "hub_" + mHubId.trim();
        }
        if (file != null && file.isFile()) {
            String md5 = computeMd5(file);
            if (md5 != null) {
                return "file_".concat(md5);
            }
        }
        return null;
    }

    /**
     * Sends the map one entry per shown waypoint as {lat, lon, 1-based number}; the third waypoint
     * at 45.1, 6.2 becomes {45.1, 6.2, 3}. Points at exactly 0,0 are skipped. With a tracker its
     * enabled flag decides; without one, WPM waypoints are left out. With no route, the empty list
     * clears the map points.
     */
    public final void updateOverlayPoints() {
        if (mOverlayListener == null) return;
        List list = new ArrayList<>();
        Route route = mRallyRoadbook;
        if (route != null) {
            RoadbookTracker tracker = mRoadbook instanceof RoadbookTracker ? (RoadbookTracker) mRoadbook : null;
            for (int i = 0; i < route.getWaypointCount(); i++) {
                Waypoint wp = route.getWaypoint(i);
                if (wp != null && (wp.getLat() != 0.0 || wp.getLon() != 0.0)
                        && (tracker != null ? tracker.isEnabled(i) : wp.getType() != WaypointType.WPM)) {
                    list.add(new double[]{wp.getLat(), wp.getLon(), i + 1});
                }
            }
        }
        mOverlayListener.onPointsUpdate(list);
    }

    /**
     * Pushes the target, the upcoming point and the counters to the dashboard. A missing point is
     * sent with a false flag, zero coordinates, a null label and zero radii.
     */
    public final void updateValidationInfo(RoadbookTracker tracker) {
        if (tracker == null) return;
        Waypoint target = tracker.getTarget();
        mRoadbookView.setValidationTarget(tracker.getActiveZone(), tracker.currentWaypointDuration(), target != null,
                target != null ? target.getLat() : 0.0, target != null ? target.getLon() : 0.0);
        Waypoint upcoming = tracker.getUpcoming();
        mRoadbookView.setUpcomingPoint(upcoming != null, upcoming != null ? upcoming.getLat() : 0.0,
                upcoming != null ? upcoming.getLon() : 0.0, upcoming != null ? pointLabel(upcoming) : null,
                upcoming != null ? upcoming.getClear() : 0.0f,
                upcoming != null ? upcoming.getOpen() : 0.0f);
        mRoadbookView.setValidationCounts(tracker.countValidated(), tracker.countCheckpoints(), tracker.countMissed());
    }

    /** Re-render the quick links while the placeholder is shown. */
    public void refreshQuickLinks() {
        View scroll = mResultsScroll;
        // Links are re-rendered only when the placeholder is in the host and no roadbook is open;
        // showPlaceholder rebuilds them with force when it comes back.
        if (scroll != null && scroll.getParent() == mFileHost && mRoadbook == null) {
            updateLinks(false);
        }
    }

    /**
     * Forwards row trip adjustments from the list viewer to the host; without a listener nothing
     * happens.
     */
    public final void notifyAdjustTrip(float total, float partial) {
        AdjustTripListener listener = mAdjustTripListener;
        if (listener != null) {
            listener.onAdjustTrip(total, partial);
        }
    }

    /**
     * Builds the placeholder scroll view once and returns the same instance afterwards, so
     * mLinksLayout stays valid for updateLinks. The placeholder text is first detached from any
     * earlier parent, because an Android view can have only one parent.
     */
    public final View createPlaceholderView() {
        if (mResultsScroll == null) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(12),
                    DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(12));
            if (mPlaceholderText.getParent() != null) {
                ((ViewGroup) mPlaceholderText.getParent()).removeView(mPlaceholderText);
            }
            layout.addView(mPlaceholderText, new LinearLayout.LayoutParams(-1, -2));
            mLinksLayout = new LinearLayout(mContext);
            mLinksLayout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(mLinksLayout, new LinearLayout.LayoutParams(-1, -2));
            mResultsScroll = new ScrollView(mContext);
            mResultsScroll.setFillViewport(true);
            mResultsScroll.addView(layout, new FrameLayout.LayoutParams(-1, -2));
        }
        return mResultsScroll;
    }

    public void resetAllTrips() {
        mTripOdometer.resetAll();
    }

    /** Open the notes editor panel docked at the bottom. */
    public void showNotes() {
        // Does nothing when no notes layer exists, as while the placeholder or the error view is
        // shown, since clearState nulls it.
        RoadbookNotesOverlay noteView = mNoteView;
        if (noteView != null) {
            mNotesMode = true;
            // Notes mode uses mode 1 here and mode 0 in hideNotes, and the toolbar is synced to
            // the same value.
            noteView.setMode(1);
            RoadbookNotesToolbar panel = mNotesPanel;
            if (panel != null) {
                panel.syncMode(1);
                mNotesPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    public void resetPartial() {
        mTripOdometer.resetPartial();
    }

    /**
     * Leaves notes mode and hides the toolbar. It is also the toolbar's close listener, so closing
     * from the toolbar ends here.
     */
    public void hideNotes() {
        mNotesMode = false;
        RoadbookNotesOverlay noteView = mNoteView;
        if (noteView != null) {
            noteView.setMode(0);
        }
        View panel = mNotesPanel;
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    public void resetTotal() {
        mTripOdometer.resetTotal();
    }

    /** Writes the validation results as CSV to the cache and offers it through a share chooser. */
    public void exportResults() {
        // Only tracker routes have validation results to export.
        if (!(mRoadbook instanceof RoadbookTracker)) {
            return;
        }
        RoadbookTracker tracker = (RoadbookTracker) mRoadbook;
        try {
            Route route = tracker.getRoute();
            String name;
            if (route != null && route.getFile() != null) {
                name = route.getFile().getName();
            } else {
                name = "roadbook";
            }
            int penalty = tracker.getPenaltySeconds();
            StringBuilder builder = new StringBuilder();
            builder.append("DMD Roadbook results\n");
            builder.append("Roadbook,");
            builder.append(csvEscape(name));
            builder.append("\n");
            builder.append("Validated,");
            builder.append(tracker.countValidated());
            builder.append('/');
            builder.append(tracker.countCheckpoints());
            builder.append("\n");
            builder.append("Missed,");
            builder.append(tracker.countMissed());
            builder.append("\n");
            builder.append("Penalty time,");
            // Penalty seconds are written as m:ss, so 125 s becomes "2:05"; Locale.US keeps the
            // digits ASCII.
            builder.append(String.format(Locale.US, "%d:%02d", penalty / 60, penalty % 60));
            builder.append("\n");
            builder.append("Penalty pulses,");
            builder.append(tracker.getPenaltyCount());
            builder.append("\n\n");
            builder.append("Index,Type,Cumulative km,Name,Validation\n");
            int count = route != null ? route.getWaypointCount() : 0;
            for (int i = 0; i < count; i++) {
                Waypoint wp = route.getWaypoint(i);
                RoadbookTracker.WaypointState state = tracker.getState(i);
                builder.append(i + 1);
                builder.append(',');
                builder.append(wp.getType() != null ? wp.getType().name() : "WAYPOINT");
                builder.append(',');
                // Cumulative distance is written with two decimals and a dot separator whatever
                // the device locale, so the column parses the same everywhere.
                builder.append(String.format(Locale.US, "%.2f", Float.valueOf(wp.getDistance())));
                builder.append(',');
                builder.append(csvEscape(wp.getName()));
                builder.append(',');
                // Points with no validation state get an empty column.
                builder.append(state != RoadbookTracker.WaypointState.NONE ? state.name() : "");
                builder.append('\n');
            }
            File dir = new File(mContext.getCacheDir(), "roadbook_results");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Drops a .gpx suffix in any case and replaces each run of other characters with one
            // underscore, so "Day 1 (final).GPX" becomes "Day_1_final_". Exporting the same route
            // name again overwrites the earlier file.
            String baseName = name.replaceAll("(?i)\\.gpx$", "").replaceAll("[^A-Za-z0-9_\\-]+", "_");
            File out = new File(dir, baseName + "_results.csv");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The cache file is shared as a content URI through the app's FileProvider, and the
            // receiving app is granted read permission.
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", out);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, name + " results");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, mContext.getString(ResourceIds2.roadbook_export_results));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity launch the chooser from a non-Activity
            // context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
        } catch (Exception e) {
            // Any failure while writing or sharing is only logged; the user sees nothing.
            Log.e("Roadbook", "Export results failed", e);
        }
    }

    /** Reopens the file remembered in the settings, once. */
    public void restoreLastFile() {
        String path = mPendingFileName;
        // Cleared before loading so the restore runs at most once.
        mPendingFileName = null;
        if (path != null) {
            File file = new File(path);
            // A missing file clears the stored path so later starts do not try it again.
            if (!file.isFile()) {
                mRoadbookSettings.setLastFilePath(null);
                return;
            }
            // The hub id is set before loading so the storage key and the persisted hub id match
            // the earlier session.
            setHubId(mRoadbookSettings.getLastHubId());
            loadFile(file, mRoadbookSettings.getLastDisplayName());
            // The listener fires only if the load produced a roadbook, so a low-memory refusal or
            // a parse error reports nothing.
            if (mRestoreListener != null && hasRoadbook()) {
                mRestoreListener.onRestored(mHubId);
            }
        }
    }

    /**
     * Rebuilds the link list only when the label and section signature has changed or force is
     * set. Example: "Maps" in section "Tools" followed by "Help" with no section gives
     * "Maps|Tools;Help|null;". A header comes first, each non-empty section appears as a label
     * above its link, and an empty list hides the layout.
     */
    public final void updateLinks(boolean force) {
        if (mLinksLayout == null) return;
        List links = mQuickLinks != null ? mQuickLinks.getItems() : Collections.emptyList();
        StringBuilder signature = new StringBuilder();
        for (QuickLink link : (List<QuickLink>) links) {
            signature.append(link.label);
            signature.append('|');
            signature.append(link.section);
            signature.append(';');
        }
        if (force || !signature.toString().equals(mLinksSignature)) {
            mLinksSignature = signature.toString();
            mLinksLayout.removeAllViews();
            mLinksLayout.setVisibility(links.isEmpty() ? View.GONE : View.VISIBLE);
            if (!links.isEmpty()) {
                TextView header = createLabel(mContext.getString(ResourceIds2.roadbook_quick_links), true);
                header.setPadding(0, DisplayUtils.getScaledPx(20), 0, DisplayUtils.getScaledPx(4));
                mLinksLayout.addView(header);
                for (QuickLink link : (List<QuickLink>) links) {
                    String section = link.section;
                    if (section != null && !section.isEmpty()) {
                        TextView sectionView = createLabel(link.section, false);
                        sectionView.setPadding(0, DisplayUtils.getScaledPx(10), 0, DisplayUtils.getScaledPx(4));
                        mLinksLayout.addView(sectionView);
                    }
                    TextView linkView = TintHelper.createLink(mContext, link.label, 0xFF00B4FF, view -> link.action.run());
                    mLinksLayout.addView(linkView);
                }
            }
        }
    }

    /** Restores the saved list scroll position for the current storage key. */
    public final void restoreListPosition() {
        if (mOpenRallyView == null || mStorageKey == null) return;
        int index = mRoadbookSettings.getRoadbookScrollIndex(mStorageKey);
        // A negative index means no position is saved for this key.
        if (index >= 0) {
            int offset = mRoadbookSettings.getRoadbookScrollOffset(mStorageKey);
            mSavedRvIndex = index;
            mSavedRvScroll = offset;
            // Records the roadbook index with the position so onResume can tell whether following
            // has moved on since.
            mSavedPdfPage = mRoadbook != null ? mRoadbook.getIndex() : 0;
            RoadbookView listView = mOpenRallyView;
            // Posted to the view's queue so the scroll runs after openRoute has finished adding
            // the list, not in the middle of it.
            listView.post(() -> listView.scrollToIndexWithOffset(index, offset));
        }
    }

    /**
     * Called at the start of every load or close, before any checks, so the host hears of it even
     * when the load then fails.
     */
    public final void notifyLoadStart() {
        LoadListener listener = mLoadListener;
        if (listener != null) {
            listener.onLoadStart();
        }
    }

    public final RoadbookTracker getTracker() {
        if (mRoadbook instanceof RoadbookTracker) {
            return (RoadbookTracker) mRoadbook;
        }
        return null;
    }

    public void reloadTrip() {
        mTripOdometer.reload();
    }

    /**
     * Also the task the countdown runs. It cancels the countdown and hides the button; when
     * following is allowed and notes are closed, it resets the list's current row and scrolls to
     * the followed row.
     */
    public void resumeFollow() {
        mUiHandler.removeCallbacks(mResumeFollowTask);
        mResumeVisible = false;
        setResumeVisible(false);
        if (mRoadbook != null && mOpenRallyView != null && !mNotesMode && canValidate()) {
            mOpenRallyView.setCurrentIndexInternal(mRoadbook.getIndex(), false);
            mOpenRallyView.scrollToIndex(getFollowIndex());
        }
    }

    /**
     * Row to scroll to when following: the tracker's display index, else the roadbook index, else
     * 0.
     */
    public final int getFollowIndex() {
        if (mRoadbook instanceof RoadbookTracker) {
            return ((RoadbookTracker) mRoadbook).getDisplayIndex();
        }
        if (mRoadbook != null) {
            return mRoadbook.getIndex();
        }
        return 0;
    }

    /** Persists the PDF view state and the list scroll position. */
    public void saveViewerState() {
        if (mRoadbook instanceof FileRoadbook) {
            PdfRoadbookView pdfView = mPdfRoadbookView;
            if (pdfView != null && mStorageKey != null) {
                // PDF state is saved only while a PDF is the current roadbook and a storage key
                // exists.
                mRoadbookSettings.setPdfViewState(mStorageKey, pdfView.getLastPage(), mPdfRoadbookView.getLastZoom(),
                        mPdfRoadbookView.getLastXOffset(), mPdfRoadbookView.getLastYOffset(),
                        mPdfRoadbookView.getLastViewW(), mPdfRoadbookView.getLastViewH());
            }
        }
        RoadbookView listView = mOpenRallyView;
        if (listView != null) {
            // The list position stays in memory even without a key, so onResume can restore it
            // during the session; only a key makes it persist.
            int firstVisibleIndex = listView.getFirstVisibleIndex();
            if (firstVisibleIndex >= 0) {
                mSavedRvIndex = firstVisibleIndex;
                mSavedRvScroll = mOpenRallyView.getFirstVisibleOffset();
                mSavedPdfPage = mRoadbook != null ? mRoadbook.getIndex() : -1;
                if (mStorageKey != null) {
                    mRoadbookSettings.setRoadbookScroll(mStorageKey, mSavedRvIndex, mSavedRvScroll);
                }
            }
        }
    }

    public KeyRepeater getKeyRepeater() {
        return mKeyRepeater;
    }

    public void setAdjustTripListener(AdjustTripListener listener) {
        this.mAdjustTripListener = listener;
    }

    public RoadbookDashboardView getDashboardView() {
        return mRoadbookView;
    }

    public void setEventListener(RoadbookEventListener listener) {
        this.mEventListener = listener;
    }

    public String getLastFilePath() {
        // Returns the stored path only while a roadbook is open. loadRoute clears that path, so
        // for a route this returns null.
        if (mRoadbook != null) {
            return mRoadbookSettings.getLastFilePath();
        }
        return null;
    }

    public void setHeadingSensor(HeadingSensorFusion sensor) {
        RoadbookDashboardView dashboard = this.mRoadbookView;
        if (dashboard != null) {
            dashboard.setHeadingSensor(sensor);
        }
    }

    public Route getRoute() {
        if (mRoadbook instanceof RoadbookTracker) {
            return ((RoadbookTracker) mRoadbook).getRoute();
        }
        return null;
    }

    public void setControlLocked(boolean locked) {
        // Locking hides the dashboard and widens the viewer through updateLayoutWeights.
        mControlLocked = locked;
        updateLayoutWeights();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setLoadListener(LoadListener listener) {
        this.mLoadListener = listener;
    }

    public int getTintMode() {
        return mRoadbookSettings.getTintMode();
    }

    public void setOverlayListener(RoadbookOverlayListener listener) {
        mOverlayListener = listener;
    }

    /** Rows for the results panel: every point with a validation state. */
    public List getResultRows() {
        List list = new ArrayList<>();
        RoadbookTracker tracker = getTracker();
        if (tracker != null) {
            Route route = tracker.getRoute();
            if (route != null) {
                for (int i = 0; i < route.getWaypointCount(); i++) {
                    RoadbookTracker.WaypointState state = tracker.getState(i);
                    if (state != null && state != RoadbookTracker.WaypointState.NONE) {
                        // Row kind is 1 for validated, 2 for missed and 3 for any other non-NONE
                        // state; rows with NONE or null are left out.
                        int kind = state == RoadbookTracker.WaypointState.VALIDATED ? 1
                                : state == RoadbookTracker.WaypointState.MISSED ? 2 : 3;
                        Waypoint wp = route.getWaypoint(i);
                        list.add(new RoadbookResults.Row(wp.getName(), UnitUtils.formatDistance(wp.getDistance()), kind));
                    }
                }
            }
        }
        return list;
    }

    public void setNavToPointListener(NavToPointListener listener) {
        mNavToPointListener = listener;
    }

    public int getMissedCount() {
        RoadbookTracker tracker = getTracker();
        if (tracker != null) {
            return tracker.countMissed();
        }
        return 0;
    }

    public void setHubId(String hubId) {
        // A blank or whitespace id becomes null so keyForFile falls back to the file hash.
        mHubId = hubId != null && !hubId.trim().isEmpty() ? hubId.trim() : null;
    }

    public int getPenaltyPulses() {
        RoadbookTracker tracker = getTracker();
        if (tracker != null) {
            return tracker.getPenaltyCount();
        }
        return 0;
    }

    public void setQuickLinks(QuickLink.ItemSource source) {
        this.mQuickLinks = source;
        // Re-renders at once if the placeholder is showing.
        refreshQuickLinks();
    }

    public int getPenaltySeconds() {
        RoadbookTracker tracker = getTracker();
        if (tracker != null) {
            return tracker.getPenaltySeconds();
        }
        return 0;
    }

    public void setOnInvertListener(Runnable listener) {
        this.mOnInvertListener = listener;
    }

    public int getTotalCount() {
        RoadbookTracker tracker = getTracker();
        if (tracker != null) {
            return tracker.countCheckpoints();
        }
        return 0;
    }

    public void setRestoreListener(RestoreListener listener) {
        this.mRestoreListener = listener;
    }

    public int getValidatedCount() {
        RoadbookTracker tracker = getTracker();
        if (tracker != null) {
            return tracker.countValidated();
        }
        return 0;
    }

    public void setOnResultsListener(Runnable listener) {
        this.mOnResultsListener = listener;
    }

    public float getTotalKm() {
        return mTripOdometer.getTotalKm();
    }

    public void setScreenLocked(boolean locked) {
        mRoadbookView.setScreenLocked(locked);
    }

    @Override
    public void onThemeChanged() {
        // Re-resolves the colors, reapplies the background rule and the placeholder text color,
        // and clears the link signature so that updateLinks rebuilds the links in the new colors
        // even when the list is unchanged.
        refreshColors();
        if (mContentLayout != null) {
            boolean dark = ThemeManager.isDark();
            View content = mContentLayout;
            if (dark) {
                content.setBackgroundColor(mBgColor);
            } else {
                content.setBackgroundColor(0);
            }
        }
        TextView placeholder = mPlaceholderText;
        if (placeholder != null) {
            placeholder.setTextColor(mTextColor);
        }
        mLinksSignature = null;
        refreshQuickLinks();
    }

    public float getPartialKm() {
        return mTripOdometer.getPartialKm();
    }

    public void setForcePortrait(boolean forcePortrait) {
        // Acts only on a change. The root layout is rebuilt because arrangeLayout picks horizontal
        // or vertical from the orientation and this flag.
        if (this.mForcePortrait != forcePortrait) {
            this.mForcePortrait = forcePortrait;
            mRoadbookView.setForcePortrait(forcePortrait);
            if (mOpenRallyView != null) {
                mOpenRallyView.setForcePortrait(forcePortrait);
            }
            if (mContentLayout != null) {
                arrangeLayout(mContentLayout);
                mRoadbookView.refreshLayout();
                updateLayoutWeights();
            }
        }
    }

    public View getContainer() {
        return mRootFrame;
    }

    public void setOnTripCardTap(Runnable listener) {
        this.mOnTripCardTap = listener;
    }

    public boolean hasRoadbook() {
        return mRoadbook != null;
    }

    public void setPartialKm(float km) {
        mTripOdometer.setPartialKm(km);
    }

    public boolean isMapAllowed() {
        // Maps are allowed when there are no rules, as for PDFs.
        return mRallyConfig == null || mRallyConfig.isAllowMap();
    }

    public void setTotalKm(float km) {
        mTripOdometer.setTotalKm(km);
    }

    public boolean isValidationEnabled() {
        return mValidationEnabled;
    }

    /** Notes layer over the PDF viewer, mapped through its page geometry. */
    public final void createStrokeLayer() {
        // A new layer starts in mode 0, so notes mode is reset to match.
        mNotesMode = false;
        // Held in a local so the page mapper keeps using this PDF view.
        PdfRoadbookView pdfView = mPdfRoadbookView;
        if (pdfView == null) return;
        mNoteView = new RoadbookNotesOverlay(mContext);
        mNoteView.setMode(0);
        mNoteView.setPageMapper(new RoadbookNotesOverlay.PageMapper() {
            @Override
            public int pageAt(float x, float y) {
                return pdfView.getPdfView().pageAt(x, y);
            }

            @Override
            public boolean pageFrame(int page, float[] rect) {
                return pdfView.getPdfView().getPageRect(page, rect);
            }
        });
        // The overlay is added after the PDF view and the toolbar after the overlay, so each
        // stacks above the one before it in the FrameLayout.
        mFileHost.addView(mNoteView, new FrameLayout.LayoutParams(-1, -1));
        mNotesPanel = new RoadbookNotesToolbar(mContext, mNoteView);
        mNotesPanel.setListener(this::hideNotes);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        mNotesPanel.setVisibility(View.GONE);
        mFileHost.addView(mNotesPanel, params);
        // Notes redraw when the PDF moves or zooms so the strokes stay on their page.
        pdfView.setOnViewChanged(mNoteView::invalidate);
        mNoteView.setStrokes(mNoteStore.load(mStorageKey));
        // Each change is saved under the key current at that moment; with a null key nothing is
        // saved.
        mNoteView.setOnChanged(() -> {
            String key = mStorageKey;
            if (key != null) {
                RoadbookNotesOverlay noteView = mNoteView;
                if (noteView != null) {
                    mNoteStore.save(key, noteView.getStrokes());
                }
            }
        });
    }

    /** Notes layer over the open-rally list, following its scroll offset. */
    public final void createListStrokeLayer(Route route) {
        mNotesMode = false;
        mNoteView = new RoadbookNotesOverlay(mContext);
        mNoteView.setMode(0);
        // Relies on openRoute having set mOpenRallyView before this call.
        RoadbookView listView = mOpenRallyView;
        mNoteView.setScrollOffsetProvider(listView::getContentScrollOffset);
        mFileHost.addView(mNoteView, new FrameLayout.LayoutParams(-1, -1));
        mNotesPanel = new RoadbookNotesToolbar(mContext, mNoteView);
        mNotesPanel.setListener(this::hideNotes);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        mNotesPanel.setVisibility(View.GONE);
        mFileHost.addView(mNotesPanel, params);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Manual dragging pauses auto-follow.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !mNotesMode) {
                    scheduleFollowResume();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mNoteView != null) {
                    mNoteView.onListScrolled();
                }
            }
        });
        // The storage key is assigned here, whereas openPdf sets it before createStrokeLayer;
        // restoreListPosition in openRoute reads it afterwards.
        String key = mStorageKey = keyForRoute(route);
        mNoteView.setStrokes(mNoteStore.load(key));
        mNoteView.setOnChanged(() -> {
            String storageKey = mStorageKey;
            if (storageKey != null) {
                RoadbookNotesOverlay noteView = mNoteView;
                if (noteView != null) {
                    mNoteStore.save(storageKey, noteView.getStrokes());
                }
            }
        });
    }

    /**
     * Entry point for opening a file. A missing file or a low-memory refusal shows the
     * placeholder. Otherwise the previous roadbook is closed, and the path, the pending title and
     * the hub id are saved for restoreLastFile. A .pdf name in any case then opens the PDF viewer,
     * and any other file is parsed as GPX.
     */
    public void loadFile(File file) {
        mPendingFileName = null;
        notifyLoadStart();
        if (file != null && file.isFile()) {
            if (!MemoryGuard.guardLoad(mContext)) {
                Log.w("Roadbook", "loadFile refused due to low memory (headroom=" + MemoryGuard.headroomMb()
                        + " MB): " + file.getName());
                showPlaceholder();
                return;
            }
            if (mRoadbook != null) {
                mRoadbook.close();
                mRoadbook = null;
            }
            mRoadbookSettings.setLastFilePath(file.getAbsolutePath());
            mRoadbookSettings.setLastDisplayName(mPendingName);
            mRoadbookSettings.setLastHubId(mHubId);
            if (file.getName().toLowerCase().endsWith(".pdf")) {
                openPdf(file);
                return;
            }
            if (OpenRallyDetector.isOpenRallyFile(file)) {
                openGpx(file);
                return;
            }
            openGpx(file);
            return;
        }
        showPlaceholder();
    }

    public void shareResults() {
        RoadbookTracker tracker = getTracker();
        if (tracker == null) {
            return;
        }
        int penalty = tracker.getPenaltySeconds();
        // Shares a one-line summary, with the penalty split into minutes and seconds as in
        // exportResults.
        shareText(mContext.getString(ResourceIds2.roadbook_results_share_text, tracker.countValidated(),
                tracker.countCheckpoints(), tracker.countMissed(), penalty / 60, penalty % 60,
                tracker.getPenaltyCount()));
    }

    /** Loads a file with a display title that overrides the file name for this load only. */
    public void loadFile(File file, String title) {
        // A blank title is ignored so titleFor falls back to the file base name.
        mPendingName = title != null && !title.trim().isEmpty() ? title.trim() : null;
        try {
            loadFile(file);
        } finally {
            mPendingName = null;
        }
    }

    /**
     * Plain-text share through a chooser; failures are only logged.
     */
    public final void shareText(String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(intent, mContext.getString(ResourceIds2.roadbook_share_results));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
        } catch (Exception e) {
            Log.e("Roadbook", "Share results failed", e);
        }
    }

    /**
     * Opens a route held in memory. A null or empty route shows the error view. Clearing the last
     * path keeps restoreLastFile from bringing back an earlier file after this route.
     */
    public void loadRoute(Route route) {
        mPendingFileName = null;
        notifyLoadStart();
        if (route != null && route.getWaypointCount() != 0) {
            if (mRoadbook != null) {
                mRoadbook.close();
                mRoadbook = null;
            }
            mRoadbookSettings.setLastFilePath(null);
            openRoute(route);
            return;
        }
        showLoadError();
    }

    /**
     * The button is attached to mFileHost on demand, because each open removes all host views. It
     * is first removed from any other parent, then pinned top-centre with a scaled 8 px margin.
     * Hiding only changes its visibility.
     */
    public final void setResumeVisible(boolean visible) {
        View button = mResumeBtn;
        if (visible) {
            if (button == null) {
                mResumeBtn = createResumeButton();
            }
            if (mResumeBtn.getParent() != mFileHost) {
                if (mResumeBtn.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mResumeBtn.getParent()).removeView(mResumeBtn);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                params.topMargin = DisplayUtils.getScaledPx(8);
                mFileHost.addView(mResumeBtn, params);
            }
            mResumeBtn.setVisibility(View.VISIBLE);
            return;
        }
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Same reset as showPlaceholder, but it shows a warning message in the warning color and no
     * quick links.
     */
    public final void showLoadError() {
        clearState();
        mTitle = null;
        resetRoadbook();
        mFileHost.removeAllViews();
        TextView tv = new TextView(mContext);
        tv.setGravity(Gravity.CENTER);
        tv.setText(ResourceIds2.roadbook_load_error);
        tv.setTextColor(mWarnColor);
        tv.setTextSize(DisplayUtils.applyScale(15.0f));
        tv.setTypeface(FontLoader.getDefaultTypeface(mContext));
        FontLoader.applyTextFlags(tv);
        mFileHost.addView(tv, new FrameLayout.LayoutParams(-1, -1));
        mRoadbookView.setEmptyMode();
    }

    /** Nearest distance (meters, equirectangular) from the fix to any leg of the cached route. */
    public final double distanceToRoute(double lat, double lon) {
        // Projects to local metres and uses the fix's latitude for the longitude scale, so at 60°
        // latitude a degree of longitude counts half as much as a degree of latitude. Example: a
        // fix 0.001° north of a leg on the equator is about 111 m away. Needs at least two points,
        // which checkOffRoute ensures.
        double mPerDegLon = Math.cos(Math.toRadians(lat)) * 111320.0;
        double x = lon * mPerDegLon;
        double y = lat * 111320.0;
        double[] first = (double[]) mRoutePoints.get(0);
        double ax = first[1] * mPerDegLon;
        double ay = first[0] * 111320.0;
        double best = Double.MAX_VALUE;
        // Walks consecutive pairs and reuses the previous end as the next start, so n points give
        // n-1 legs.
        for (int i = 1; i < mRoutePoints.size(); i++) {
            double[] point = (double[]) mRoutePoints.get(i);
            double bx = point[1] * mPerDegLon;
            double by = point[0] * 111320.0;
            double d2 = pointSegmentDistanceSq(x, y, ax, ay, bx, by);
            if (d2 < best) best = d2;
            ax = bx;
            ay = by;
        }
        return Math.sqrt(best);
    }

    /**
     * Opens a route with a tracker. It creates the tracker and the list, wires the callbacks,
     * finds the stage bounds, applies the rules and the map overlay, installs the view, the notes
     * layer and the dashboard state, then restores the saved list position. The index listener
     * turns waypoint changes into voice notes, chrono start and stop, and the finish results.
     */
    public final void openRoute(Route route) {
        RoadbookTracker tracker = new RoadbookTracker(route);
        mRoadbook = tracker;
        // A route without a file gets the untitled string.
        mTitle = route.getFile() != null ? titleFor(route.getFile()) : mContext.getString(ResourceIds2.roadbook_untitled);
        mOpenRallyView = new RoadbookView(mContext);
        mOpenRallyView.setForcePortrait(mForcePortrait);
        mOpenRallyView.setHighlightMode(mRoadbookSettings.isTotalSingleDecimal(), mRoadbookSettings.isPartialSingleDecimal());
        mOpenRallyView.setNightMode(mRoadbookSettings.isInvertPaper());
        applyForeground(mOpenRallyView);
        mOpenRallyView.setBadgeSize(mRoadbookSettings.getWpBadgeSize());
        mOpenRallyView.setRoadbook(route);
        mOpenRallyView.setValidationProvider(new RoadbookView.ValidationProvider() {
            @Override
            public RoadbookTracker.WaypointState getValidationState(int index) {
                return tracker.getState(index);
            }

            @Override
            public boolean isValid(int index) {
                return tracker.isEnabled(index);
            }
        });
        mOpenRallyView.setCurrentIndex(0);
        tracker.setMode(mRoadbookSettings.getAutoFollowTop());
        // The tracker listener scrolls only while following is allowed, notes are closed and no
        // resume countdown is running.
        tracker.setTrackerListener(index -> {
            if (mOpenRallyView != null && !mNotesMode && !mResumeVisible && canValidate()) {
                mOpenRallyView.scrollToIndex(index);
            }
        });
        mOpenRallyView.setOnAdjustTripListener((total, partial) -> notifyAdjustTrip(total, partial));
        // Reset for each route, so onLocation treats the first fix as a baseline and the latches
        // can fire again.
        mLastIdx = -1;
        mLastMissed = -1;
        mLastPenalty = -1;
        mFinishReached = false;
        mDssIdx = -1;
        mAssIdx = -1;
        mDssReached = false;
        mAssReached = false;
        // First DSS and last ASS mark the timed stage.
        for (int i = 0; i < route.getWaypointCount(); i++) {
            WaypointType type = route.getWaypoint(i).getType();
            if (type == WaypointType.DSS && mDssIdx < 0) {
                mDssIdx = i;
            }
            if (type == WaypointType.ASS) {
                mAssIdx = i;
            }
        }
        // Example: types [START, DSS, WP, ASS, WP, ASS] give mDssIdx 1 and mAssIdx 5, while a
        // route with neither type uses 0 and the last index.
        if (mDssIdx < 0) {
            mDssIdx = 0;
        }
        if (mAssIdx < 0) {
            mAssIdx = route.getWaypointCount() - 1;
        }
        RallyRules rules = route.getRules();
        mRallyConfig = rules;
        mRoadbookView.setRadiiAllowed(rules == null || rules.isShowRadii());
        mRoadbookView.setNavToPointAllowed(mRallyConfig != null && mRallyConfig.isAllowNavPoint());
        mRoutePoints = route.getTrackPoints();
        mOffRoute = false;
        if (mOverlayListener != null) {
            // The track goes to the map only when the route has one and the rules are absent or
            // allow both map and path. mRallyRoadbook follows the same flag, so otherwise
            // updateOverlayPoints sends an empty list.
            boolean showTrack = route.hasTrack()
                    && (mRallyConfig == null || mRallyConfig.isAllowMap() && mRallyConfig.isShowPath());
            mValidationEnabled = showTrack;
            if (showTrack) {
                mOverlayListener.onRouteUpdate(route.getTrackPoints(), route.getSegmentStarts());
            } else {
                mOverlayListener.onReset();
            }
            mRallyRoadbook = showTrack ? route : null;
            updateOverlayPoints();
            boolean showPoints = mRallyConfig == null || mRallyConfig.isAllowMap() && mRallyConfig.isShowPath();
            mOverlayListener.onValidationState(showPoints);
        }
        // Runs on every tracker index change. It marks the list's current row, scrolls when
        // following, then updates the dashboard entry and the validation info before the voice,
        // chrono and finish steps.
        tracker.setIndexListener(index -> {
            mOpenRallyView.setCurrentIndexInternal(index, false);
            if (!mNotesMode && !mResumeVisible && canValidate()) {
                mOpenRallyView.scrollToIndex(tracker.getDisplayIndex());
            }
            mRoadbookView.setEntry(route.getWaypoint(index));
            mRoadbookView.setEntryIndex(index, route.getWaypointCount());
            updateValidationInfo(tracker);
            if (mEventListener != null) {
                RallyRules noteRules = mRallyConfig;
                // A voice note uses the description, else the name, both trimmed; blank text
                // produces no event.
                if (noteRules != null && noteRules.isVoice()) {
                    Waypoint wp = route.getWaypoint(index);
                    if (wp != null) {
                        String text;
                        if (wp.getDesc() != null && !wp.getDesc().trim().isEmpty()) {
                            text = wp.getDesc().trim();
                        } else if (wp.getName() != null) {
                            text = wp.getName().trim();
                        } else {
                            text = "";
                        }
                        if (!text.isEmpty()) {
                            mEventListener.onNote(text);
                        }
                    }
                }
            }
            RallyRules chronoRules = mRallyConfig;
            // The route's rules decide the chrono when present, otherwise the auto-chrono setting
            // does. It starts once the index passes the DSS (index > mDssIdx) and stops at index
            // >= mAssIdx, each once per route.
            if (chronoRules != null ? chronoRules.isChrono() : mRoadbookSettings.isAutoChrono()) {
                if (!mDssReached && index > mDssIdx) {
                    mDssReached = true;
                    mRoadbookView.startStage();
                    mRoadbookView.startChrono();
                }
                if (!mAssReached && index >= mAssIdx) {
                    mAssReached = true;
                    mRoadbookView.stopChrono();
                }
            }
            // Reaching the last waypoint calls notifyResults once per route.
            if (index >= route.getWaypointCount() - 1 && !mFinishReached) {
                mFinishReached = true;
                notifyResults();
            }
        });
        // Clearing the host removes the previous roadbook's notes layer and resume button, and any
        // pending countdown is cancelled. The list goes in first so the notes layer lies above it.
        mFileHost.removeAllViews();
        mResumeVisible = false;
        mUiHandler.removeCallbacks(mResumeFollowTask);
        mFileHost.addView(mOpenRallyView, new FrameLayout.LayoutParams(-1, -1));
        createListStrokeLayer(route);
        mRoadbookView.setMode(RoadbookDashboardView.Mode.OPEN_RALLY);
        mRoadbookView.setEntry(route.getWaypoint(0));
        mRoadbookView.setEntryIndex(0, route.getWaypointCount());
        updateValidationInfo(tracker);
        // Runs last, after createListStrokeLayer has set mStorageKey.
        restoreListPosition();
    }

    public final String titleFor(File file) {
        String pendingName = this.mPendingName;
        // A pending title from loadFile(File, String) wins over the file base name.
        if (pendingName != null) {
            return pendingName;
        }
        return fileBaseName(file);
    }

    public void notifyResults() {
        // Results exist only for tracker routes.
        if (mRoadbook instanceof RoadbookTracker) {
            Runnable listener = mOnResultsListener;
            if (listener != null) listener.run();
        }
    }

    /** Short label such as "WP 50/200 m" for the upcoming point. */
    public final String pointLabel(Waypoint wp) {
        String type;
        if (wp.getType() == WaypointType.WAYPOINT) {
            type = "WP";
        } else {
            type = wp.getType().name();
        }
        // Radii are rounded. With both above 0 both are shown, as in "WP 50/200 m"; with only the
        // inner one, "WP 50 m"; otherwise the type alone. Types other than WAYPOINT show their
        // enum name, for example "DSS 30 m".
        int radius = Math.round(wp.getClear());
        int outerRadius = Math.round(wp.getOpen());
        if (radius > 0 && outerRadius > 0) {
            return type + " " + radius + "/" + outerRadius + " m";
        }
        return radius > 0 ? type + " " + radius + " m" : type;
    }

    /**
     * Drops the note references and the storage key but does not remove views, so callers also
     * clear mFileHost.
     */
    public final void clearState() {
        mNotesMode = false;
        mNoteView = null;
        mNotesPanel = null;
        mStorageKey = null;
    }

    /**
     * Header labels use the title color, size 16 and the default typeface; others use the
     * placeholder text color, size 15 and the regular typeface.
     */
    public final TextView createLabel(String text, boolean header) {
        TextView tv = new TextView(mContext);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(header ? ThemeManager.getTitleColor() : mTextColor);
        tv.setTextSize(DisplayUtils.applyScale(header ? 16.0f : 15.0f));
        tv.setTypeface(header ? FontLoader.getDefaultTypeface(mContext) : FontLoader.getDefaultRegular(mContext));
        FontLoader.applyTextFlags(tv);
        return tv;
    }

    public void toggleInvertPaper() {
        // The flip is stored first, then applySettings pushes it to the open viewers, and the
        // listener runs last.
        mRoadbookSettings.setInvertPaper(!mRoadbookSettings.isInvertPaper());
        applySettings();
        Runnable listener = this.mOnInvertListener;
        if (listener != null) {
            listener.run();
        }
    }

    /** Sets the trip counters to the values of the top visible row. */
    public final void adjustTripToTopRow() {
        if (mRoadbook instanceof RoadbookTracker) {
            // Works only while the list is the viewer in the host.
            if (mOpenRallyView != null && mFileHost.indexOfChild(mOpenRallyView) >= 0) {
                Route route = ((RoadbookTracker) mRoadbook).getRoute();
                int topRowIndex = mOpenRallyView.getTopRowIndex();
                if (route != null && topRowIndex >= 0 && topRowIndex < route.getWaypointCount()) {
                    Waypoint wp = route.getWaypoint(topRowIndex);
                    // Sets the total to the row's cumulative distance and the partial to its leg
                    // distance; a row at 42.3 km with a 1.8 km leg sets exactly those values.
                    setTrip(wp.getDistance(), wp.getLegDistance());
                }
            }
        }
    }

    public void relayout() {
        // Same steps as setForcePortrait applies on a change, for the host to call after a
        // configuration change.
        arrangeLayout(mContentLayout);
        mRoadbookView.refreshLayout();
        updateLayoutWeights();
    }

    public void closeRoadbook() {
        // Forgets the last file so it will not be restored, closes the roadbook and clears the
        // route data before showing the placeholder.
        mPendingFileName = null;
        mRoadbookSettings.setLastFilePath(null);
        notifyLoadStart();
        if (mRoadbook != null) {
            mRoadbook.close();
            mRoadbook = null;
        }
        mRoutePoints = null;
        mRallyConfig = null;
        mOffRoute = false;
        showPlaceholder();
    }

    public void setTrip(float totalKm, float partialKm) {
        mTripOdometer.setTotalKm(totalKm);
        mTripOdometer.setPartialKm(partialKm);
    }

    /**
     * Passes each fix to the odometer, the dashboard, the off-route check and the roadbook in that
     * order, then pushes the tracker statistics.
     */
    public void onLocation(Location location) {
        mTripOdometer.onLocation(location);
        mRoadbookView.setCurrentLocation(location);
        checkOffRoute(location);
        if (mRoadbook != null) {
            // The index is captured before the update to detect whether this fix advanced the
            // roadbook.
            int before = mRoadbook.getIndex();
            mRoadbook.onLocation(location);
            // When the setting is on, the partial counter resets each time a fix advances the
            // index.
            if (mRoadbookSettings.isAutoResetPartialOnWaypoint() && mRoadbook.getIndex() > before) {
                mTripOdometer.resetPartial();
            }
            if (mRoadbook instanceof RoadbookTracker) {
                RoadbookTracker tracker = (RoadbookTracker) mRoadbook;
                int validated = tracker.countValidated();
                int missed = tracker.countMissed();
                int revision = tracker.getValidationRevision();
                mRoadbookView.setValidationCounts(validated, tracker.countCheckpoints(), missed);
                mRoadbookView.setPenalty(tracker.getPenaltySeconds(), tracker.getPenaltyCount(), tracker.isOnRoute());
                if (mEventListener != null) {
                    if (tracker.isOnRoute()) {
                        // Location speed is in m/s and × 3.6 gives km/h, so 10 m/s becomes 36
                        // km/h; a fix without speed sends 0.
                        float speed = location != null && location.hasSpeed() ? location.getSpeed() * 3.6f : 0.0f;
                        mEventListener.onSpeedZone(speed, tracker.currentWaypointDuration());
                    } else {
                        mEventListener.onSpeedZoneExit();
                    }
                }
                RoadbookEventListener listener = mEventListener;
                // onValidated fires when the validated count rose since the previous fix; the -1
                // baseline suppresses it on the first fix.
                if (listener != null && mLastIdx >= 0 && validated > mLastIdx) {
                    listener.onValidated();
                }
                // The list refreshes only when the counts or the revision changed, and the map
                // points only when the revision changed.
                if (validated != mLastIdx || missed != mLastMissed || revision != mLastPenalty) {
                    boolean revisionChanged = revision != mLastPenalty;
                    mLastIdx = validated;
                    mLastMissed = missed;
                    mLastPenalty = revision;
                    if (mOpenRallyView != null) {
                        mOpenRallyView.refresh();
                    }
                    if (revisionChanged) {
                        updateOverlayPoints();
                    }
                }
            }
        }
    }

    public final void updateLayoutWeights() {
        // Locking or the hide setting hides the dashboard. In portrait the viewer weight stays 1
        // beside a fixed-height dashboard; in landscape it is 3 against the dashboard's 1 (75%
        // width), or 4 when hidden.
        boolean hidden = mControlLocked || mRoadbookSettings.isHideInstruments();
        mRoadbookView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = mFileHost.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            if (isPortrait()) {
                params.weight = 1.0f;
            } else {
                params.weight = hidden ? 4.0f : 3.0f;
            }
            mFileHost.setLayoutParams(params);
        }
    }

    public void onPause() {
        // Stops key repeat and cancels the countdown before saving, so neither runs while paused.
        mKeyRepeater.stop();
        mUiHandler.removeCallbacks(mResumeFollowTask);
        saveViewerState();
    }

    /**
     * Both views are detached from any parent before they are added, because a view can have only
     * one parent. In landscape, unless portrait is forced, dashboard and viewer sit side by side
     * at 1:3. Otherwise the dashboard is 180 scaled px tall and the viewer takes the rest.
     */
    public final void arrangeLayout(LinearLayout rootLayout) {
        rootLayout.removeAllViews();
        if (mRoadbookView.getParent() != null) {
            ((ViewGroup) mRoadbookView.getParent()).removeView(mRoadbookView);
        }
        if (mFileHost.getParent() != null) {
            ((ViewGroup) mFileHost.getParent()).removeView(mFileHost);
        }
        if (!isPortrait() && !mForcePortrait) {
            // Landscape: dashboard column on the left, viewer on the right.
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams dashParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
            mRoadbookView.setLayoutParams(dashParams);
            rootLayout.addView(mRoadbookView);
            LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(0, -1, 3.0f);
            mFileHost.setLayoutParams(fileParams);
            rootLayout.addView(mFileHost);
            return;
        }
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams dashParams = new LinearLayout.LayoutParams(-1, DisplayUtils.getScaledPx(180));
        mRoadbookView.setLayoutParams(dashParams);
        rootLayout.addView(mRoadbookView);
        LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        mFileHost.setLayoutParams(fileParams);
        rootLayout.addView(mFileHost);
    }

    public void onResume() {
        // Hides the resume button and cancels the countdown first, so following resumes without a
        // stale timer.
        mResumeVisible = false;
        setResumeVisible(false);
        mUiHandler.removeCallbacks(mResumeFollowTask);
        if (mRoadbook != null && mOpenRallyView != null) {
            int index = mRoadbook.getIndex();
            int savedIndex = mSavedPdfPage;
            boolean indexChanged = savedIndex >= 0 && index != savedIndex;
            // Jumps to the followed row when following is allowed and the roadbook moved since the
            // save or no list position was saved; otherwise the saved scroll is restored.
            if (!mNotesMode && canValidate() && (indexChanged || mSavedRvIndex < 0)) {
                mOpenRallyView.setCurrentIndexInternal(index, false);
                mOpenRallyView.scrollToIndex(getFollowIndex());
            } else {
                mOpenRallyView.setCurrentIndexInternal(index, false);
                int savedRvIndex = mSavedRvIndex;
                if (savedRvIndex >= 0) {
                    mOpenRallyView.scrollToIndexWithOffset(savedRvIndex, mSavedRvScroll);
                }
            }
            // The dashboard entry is refreshed from the current index, which may have moved while
            // paused.
            if (mRoadbook instanceof RoadbookTracker) {
                Route route = ((RoadbookTracker) mRoadbook).getRoute();
                Waypoint wp;
                if (route != null) {
                    wp = route.getWaypoint(index);
                } else {
                    wp = null;
                }
                if (wp != null) {
                    mRoadbookView.setEntry(wp);
                    mRoadbookView.setEntryIndex(index, route.getWaypointCount());
                }
            }
        }
    }

    public final void applyForeground(View view) {
        if (view == null) {
            return;
        }
        // Tint mode 1 lays a color from the tint level over the viewer; any other mode removes the
        // foreground.
        if (mRoadbookSettings.getTintMode() == 1) {
            view.setForeground(new ColorDrawable(RoadbookPrefs.tintColor(mRoadbookSettings.getTintLevel())));
            return;
        }
        view.setForeground(null);
    }

    /**
     * Parses the file as GPX and attaches the file to the route, so that keyForRoute and titleFor
     * can use it. A parse error or a route without waypoints shows the error view.
     */
    public final void openGpx(File file) {
        Route route;
        try (FileInputStream stream = new FileInputStream(file)) {
            route = GpxParser.parseGpx(stream);
            route.setFile(file);
        } catch (Exception e) {
            showLoadError();
            return;
        }
        if (route.getWaypointCount() == 0) {
            showLoadError();
            return;
        }
        openRoute(route);
    }

    public interface NavToPointListener {
        void onNavToPoint(double latitude, double longitude);
    }

    /**
     * Receives map updates. onPointsUpdate gets the double[] entries built by updateOverlayPoints,
     * and onRouteUpdate gets the same track list that is kept in mRoutePoints.
     */
    public interface RoadbookOverlayListener {
        void onReset();

        void onRouteUpdate(List trackPoints, List segments);

        void onPointsUpdate(List points);

        void onValidationState(boolean validationEnabled);
    }

    public interface RestoreListener {
        void onRestored(String hubId);
    }

    public interface AdjustTripListener {
        void onAdjustTrip(float totalKm, float partialKm);
    }

    /**
     * onSpeedZone receives the speed in km/h and, as the limit, the tracker's
     * currentWaypointDuration value. onSpeedZoneExit is sent on each fix while the tracker is not
     * on route.
     */
    public interface RoadbookEventListener {
        void onSpeedZone(float speedKmh, int limit);

        void onNote(String text);

        void onValidated();

        void onOffRoute(boolean offRoute);

        void onSpeedZoneExit();
    }

    public interface LoadListener {
        void onLoadStart();
    }
}

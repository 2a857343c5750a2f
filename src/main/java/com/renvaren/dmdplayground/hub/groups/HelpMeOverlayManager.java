/*
 * Shows a full-screen pulsing beacon and a movable help button over a container while the
 * GroupSession reports that help is needed, and blinks a camera flash as a torch at the same time.
 * A session listener adds the overlay views when the help state turns true and removes them when
 * it turns false. The host drives start, onPause, onResume and release from its lifecycle. All
 * view changes and torch toggles are posted to a main-looper Handler, and the active flag gates a
 * self-reposting blink runnable. Tapping the button opens a confirmation dialog whose confirm
 * action clears the help state through the session.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.EnabledFlag;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.FocusNavigator;

import java.util.List;

public class HelpMeOverlayManager {

    private static final String TAG = "HelpMeOverlayMgr";
    /** Torch state toggle period. */
    private static final long BLINK_PERIOD_MS = 600L;

    private final Context context;
    private final ViewGroup container;
    private final GroupSession controller;
    private final Handler handler;

    private PulseOverlay beaconView;
    private HelpMeButton helpButton;

    // Torch state.
    private CameraManager cameraManager;
    /** Camera whose flash unit serves as the torch. {@code null} = no flashlight. */
    private String torchCameraId;
    /**
     * Holds the last torch state that setTorchMode accepted. Blinking flips from it, and
     * stopBlinking only switches the torch off when this is true.
     */
    private boolean torchOn = false;
    /**
     * True while a blink loop is scheduled. startBlinking checks it so only one loop posts at a
     * time.
     */
    private boolean active = false;

    /**
     * Each run flips the torch and reposts itself after 600 ms, so one on-off cycle takes 1200 ms.
     * Once active is false it returns without reposting, which ends the loop even if a run was
     * already queued.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override public void run() {
            if (!active) return;
            applyTorch(!torchOn);
            handler.postDelayed(this, BLINK_PERIOD_MS);
        }
    };

    public HelpMeOverlayManager(Context context, ViewGroup container,
                                GroupSession controller) {
        this.context = context;
        this.container = container;
        this.controller = controller;
        // Bound to the main looper, so view adds and removes, dialog-free overlay work and torch
        // toggles run on the UI thread wherever the listener callback arrives from.
        this.handler = new Handler(Looper.getMainLooper());

        // Setup failures are only logged. torchCameraId then stays null, so startBlinking does
        // nothing while the visual overlays still work.
        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            torchCameraId = findFlashCameraId();
        } catch (Throwable t) {
            Log.w(TAG, "torch init failed: " + t.getMessage());
        }
    }

    /**
     * Call once the host activity has made the overlay's container. Registers the listener and
     * adds the overlays if help is currently requested.
     */
    public void start() {
        // With no session, no listener is registered and no overlay can ever appear.
        if (controller == null) return;
        controller.addListener(hubListener);
        if (controller.isNeedsHelp()) {
            // addOverlayViews skips views already attached to container, so a second start is
            // harmless.
            addOverlayViews();
        }
    }

    /**
     * Call when the host activity pauses. Hides the beacon and stops the torch.
     */
    public void onPause() {
        // The views stay attached here. onResume shows the beacon again without re-adding
        // anything.
        if (beaconView != null) {
            beaconView.hide();
        }
        // Removes queued blink runs and switches the torch off if it was left on.
        stopBlinking();
    }

    /** Call when the host activity resumes; resumes beacon and torch if help is requested. */
    public void onResume() {
        if (controller == null || !controller.isNeedsHelp()) {
            return;
        }
        if (beaconView != null) {
            beaconView.show();
        }
        // startBlinking returns early if a loop is already active, so resuming right after
        // addOverlayViews started blinking doesn't start a second loop.
        startBlinking();
    }

    /**
     * Unregisters first so no later help-state change can re-add views. The removal is then
     * posted, so it completes after release returns.
     */
    public void release() {
        if (controller != null) {
            controller.removeListener(hubListener);
        }
        removeOverlayViews();
    }

    // ---- listeners ----------------------------------------------------------

    private final GroupSession.GroupSessionListener hubListener = new GroupSession.GroupSessionListener() {
        @Override public void onDeviceChanging(String connectedDeviceName) {}
        @Override public void onActiveGpxChanged(String gpxId) {}
        @Override public void onDrawingsChanged(List<Drawing> drawings) {}
        @Override public void onMembersChanged(List<GroupMember> members) {}
        @Override public void onSessionStopped() {}
        // This is the only callback acted on; true attaches the overlays and false detaches them
        // and stops the torch.
        @Override public void onNeedsHelpChanged(boolean needsHelp) {
            Log.d(TAG, "self help state changed → " + needsHelp);
            if (needsHelp) addOverlayViews();
            else removeOverlayViews();
        }
    };

    // ---- beacon tap ---------------------------------------------------------

    private void onHelpTapped() {
        // Without a FrameLayout container the dialog can't be layered over the content, so a tap
        // clears the help state at once with no confirmation.
        if (!(container instanceof FrameLayout)) {
            clearHelpMeState();
            return;
        }
        showHelpDialog((FrameLayout) container);
    }

    private void clearHelpMeState() {
        if (controller == null) return;
        Log.i(TAG, "Clearing Help Me state via beacon tap");
        // Views aren't removed here; removal happens in onNeedsHelpChanged when it receives false.
        controller.setNeedsHelp(false);
    }

    // ---- torch --------------------------------------------------------------

    private void startBlinking() {
        if (active) return;
        // With no flash camera or no CameraManager the loop never starts and active stays false.
        if (torchCameraId == null || cameraManager == null) return;
        active = true;
        // Resetting torchOn makes the first run switch the torch on.
        torchOn = false;
        handler.post(blinkRunnable);
    }

    private void stopBlinking() {
        active = false;
        handler.removeCallbacks(blinkRunnable);
        if (torchOn) applyTorch(false);
    }

    private void applyTorch(boolean on) {
        if (cameraManager == null || torchCameraId == null) return;
        try {
            // torchOn is updated only after setTorchMode returns without throwing, so it keeps
            // matching the last applied state.
            cameraManager.setTorchMode(torchCameraId, on);
            torchOn = on;
        } catch (Throwable t) {
            Log.w(TAG, "torch toggle failed: " + t.getMessage());
            // Any failure ends the loop (active cleared, queued runs removed) so a failing torch
            // isn't retried every 600 ms.
            active = false;
            handler.removeCallbacks(blinkRunnable);
        }
    }

    /**
     * Returns the first id from getCameraIdList whose FLASH_INFO_AVAILABLE is true. It returns
     * null when no camera has a flash or enumeration throws. Boolean.TRUE.equals also covers a
     * null characteristic value.
     */
    private String findFlashCameraId() {
        if (cameraManager == null) return null;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                Boolean flash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    // Accept any camera with a flash unit.
                    return id;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.w(TAG, "camera enumeration failed: " + e.getMessage());
        }
        return null;
    }

    // ---- view attachment ----------------------------------------------------

    private void addOverlayViews() {
        // When EnabledFlag.isEnabled() returns true, nothing is attached and the torch doesn't
        // start.
        if (EnabledFlag.isEnabled()) return;
        if (container == null) return;
        // Each step checks existing state, so repeated calls reuse the same two view objects and
        // only attach what isn't already in container.
        handler.post(() -> {
            if (beaconView == null) {
                beaconView = new PulseOverlay(context);
            }
            // A view attached to another parent is detached first, since addView rejects a view
            // that already has a parent.
            if (beaconView.getParent() != container) {
                detachFromParent(beaconView);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                container.addView(beaconView, lp);
            }

            if (helpButton == null) {
                helpButton = new HelpMeButton(context);
                helpButton.setClickListener(this::onHelpTapped);
            }
            if (helpButton.getParent() != container) {
                detachFromParent(helpButton);
                int size = helpButton.getSize();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                // NO_GRAVITY leaves placement to the position passed to restorePosition instead of
                // layout gravity.
                lp.gravity = Gravity.NO_GRAVITY;
                container.addView(helpButton, lp);
                // The default x centres the button: a width of 1080 and a size of 160 give (1080 -
                // 160) / 2 = 460. Before the container is laid out its width is 0, which gives
                // -80.
                int defaultX = (container.getWidth() - size) / 2;
                int defaultY = DisplayUtils.getScaledPx(24);
                helpButton.restorePosition(defaultX, defaultY);
            }
            // Runs even when both views were already attached, keeping the button above the
            // full-screen beacon.
            helpButton.bringToFront();

            startBlinking();
        });
    }

    private void detachFromParent(View v) {
        if (v == null) return;
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) parent.removeView(v);
    }

    private void removeOverlayViews() {
        // Posting keeps removals ordered after any queued addOverlayViews run. Views leave
        // whatever parent they have but stay referenced, so the next add reuses them.
        handler.post(() -> {
            if (beaconView != null && beaconView.getParent() != null) {
                ((ViewGroup) beaconView.getParent()).removeView(beaconView);
            }
            if (helpButton != null && helpButton.getParent() != null) {
                ((ViewGroup) helpButton.getParent()).removeView(helpButton);
            }
            stopBlinking();
        });
    }

    // ---- dialog -------------------------------------------------------------

    private void showHelpDialog(FrameLayout root) {
        // Making the scrim clickable and focusable consumes taps outside the panel instead of
        // passing them to views beneath. Such taps don't dismiss the dialog.
        final FrameLayout scrim = new FrameLayout(context);
        scrim.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrim.setBackgroundColor(DialogManager.scrimColor());
        scrim.setClickable(true);
        scrim.setFocusable(true);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(28);
        panel.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = DialogManager.createPanelBackground();
        bg.setStroke(DisplayUtils.getScaledPx(2), 0xFFE53935);
        panel.setBackground(bg);

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        panel.setMinimumWidth(DisplayUtils.getScaledPx(360));
        panel.setLayoutParams(panelLp);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.help_me_clear_title);
        title.setTextColor(ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor()));
        title.setTextSize(DisplayUtils.applyScale(26.0f));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(title);

        TextView body = new TextView(context);
        body.setText(ResourceIds2.help_me_clear_message);
        body.setTextColor(ThemeManager.resolveColor(0xCCFFFFFF, ThemeManager.getSecondaryTextColor()));
        body.setTextSize(DisplayUtils.applyScale(18.0f));
        body.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(body);
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(DisplayUtils.getScaledPx(4), 1.0f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.setMargins(0, DisplayUtils.getScaledPx(14), 0,
                DisplayUtils.getScaledPx(24));
        body.setLayoutParams(bodyLp);
        panel.addView(body);

        TextView confirm = createLabel(context.getString(ResourceIds2.help_me_clear_confirm), 0xFFE53935, 0xFFFFFFFF, false);
        // Removes the dialog before clearing the help state; cancel only removes the dialog.
        confirm.setOnClickListener(v -> {
            removeFromLayout(root, scrim);
            clearHelpMeState();
        });
        // createLabel already set LinearLayout.LayoutParams, so this cast holds. The bottom margin
        // puts a 12-scaled-px gap above the cancel label.
        LinearLayout.LayoutParams confLp = (LinearLayout.LayoutParams) confirm.getLayoutParams();
        confLp.setMargins(0, 0, 0, DisplayUtils.getScaledPx(12));
        confirm.setLayoutParams(confLp);
        panel.addView(confirm);

        TextView cancel = createLabel(context.getString(ResourceIds2.help_me_clear_cancel),
                Color.TRANSPARENT,
                ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor()),
                true);
        cancel.setOnClickListener(v -> {
            removeFromLayout(root, scrim);
        });
        panel.addView(cancel);

        scrim.addView(panel);
        // Added last to root, so the scrim draws above existing children, including the help
        // button.
        root.addView(scrim);

        // Register the dialog with FocusNavigator, passing its dismiss action.
        FocusNavigator.register(scrim, () -> removeFromLayout(root, scrim));
    }

    private void removeFromLayout(FrameLayout root, View view) {
        // Removes only while the view's parent is still root, so a second dismissal, e.g. via both
        // a button and the FocusNavigator action, does nothing.
        if (view != null && view.getParent() == root) {
            root.removeView(view);
        }
    }

    /**
     * When muted is true, background is ignored: the label is transparent with a 2-scaled-px
     * outline in textColor. Otherwise it is filled with background.
     */
    private TextView createLabel(String text, int background, int textColor, boolean muted) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setAllCaps(true);
        label.setTextColor(textColor);
        label.setTextSize(DisplayUtils.applyScale(22.0f));
        label.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(label);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        label.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(22),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(22));
        label.setMinHeight(DisplayUtils.getScaledPx(72));

        GradientDrawable labelBg = new GradientDrawable();
        if (muted) {
            labelBg.setColor(Color.TRANSPARENT);
            labelBg.setStroke(DisplayUtils.getScaledPx(2), textColor);
        } else {
            labelBg.setColor(background);
        }
        labelBg.setCornerRadius(DisplayUtils.getScaledPx(12));
        label.setBackground(labelBg);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setClickable(true);
        label.setFocusable(true);
        DisplayUtils.attachPressFeedback(label);
        return label;
    }
}

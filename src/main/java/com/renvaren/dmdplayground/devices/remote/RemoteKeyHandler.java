/*
 * Turns raw remote key-down and key-up codes into calls on a MapController, using the current
 * RemoteKeymap to decide what each code means. onKeyDown either dispatches at once (and starts a
 * repeat timer for pan or zoom keys) or, for a key assigned to a long-press action, arms an 800 ms
 * timer. onKeyUp cancels that timer and, if it had not fired, treats the press as a short tap,
 * which may be held back 300 ms to wait for a double tap. All timers run on one main-looper
 * Handler, and the press, tap and repeat fields are the state shared between the key callbacks and
 * those timers. setController must be called first, because both key callbacks ignore input while
 * the controller is null.
 */
package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RemoteKeyHandler {

    /**
     * Receives every action this handler decides on. isMapMode and isMapVisible are asked again on
     * each dispatch and repeat tick, so their answers may change between presses.
     */
    public interface MapController {
        boolean isMapMode();
        boolean isMapVisible();

        // Pan controls
        void panUp();
        void panDown();
        void panLeft();
        void panRight();

        // Zoom controls
        void zoomIn();
        void zoomOut();

        // Map follow toggle
        void toggleFollow();

        // Cancel navigation
        void cancelNavigation();

        // Long-press actions
        void showLocations();
        void showSectionMenu();
        void showMessage(String remoteName);

        /**
         * isLongPress is true only when the long-press timer fires; dispatchKey and
         * handleBackLocationsKey pass false.
         */
        void sendKey(int keyCode, boolean isLongPress);
        void dispatchUnmappedKey(int keyCode);
        /**
         * Receives LP_MENU (1) or LP_CANCEL (2) from the double-tap path in onKeyDown.
         */
        void performLongPress(int longPressKind);
        /**
         * Called with 0 by the reset path in onKeyUp, otherwise with the released code of a key
         * that has no long-press action.
         */
        void releaseKey(int keyCode);
    }

    /**
     * Bound to the main looper, so every long-press, pending-tap and repeat runnable runs on the
     * main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable longPressRunnable;
    /**
     * Code of the key whose press is being tracked for long-press, or -1. onKeyUp treats a release
     * as a short press only when it matches this.
     */
    public int pressedKey = -1;
    /**
     * Set by the long-press timer or by a double tap, so the following release does not also
     * dispatch a short press.
     */
    public boolean longPressFired = false;
    public boolean pressHandled = false;
    /**
     * Replaced through setKeymap; volatile makes a new reference visible to other threads without
     * locking.
     */
    public volatile RemoteKeymap keymap;
    public MapController controller;

    // Repeat timer for continuous pan/zoom while a key is held
    public Runnable repeatRunnable;
    /**
     * -1 means no repeat is active. A queued repeat runnable stops as soon as this no longer
     * equals its own key.
     */
    public int repeatKey = -1;

    // Double-tap detection for keys with an assigned double-tap action
    public long lastTapTime = 0;
    /**
     * Set only by schedulePendingTap when a short release is deferred, and compared by onKeyDown
     * to spot a second tap.
     */
    public int lastTapKey = -1;
    public Runnable pendingTapRunnable;

    /**
     * Starts with the keymap for "Remote 1" (the REMOTE_1 name). The controller stays null until
     * setController is called.
     */
    public RemoteKeyHandler(Context context) {
        this.keymap = new RemoteKeymap(context, "Remote 1");
    }

    /**
     * Drops a deferred single-tap dispatch so it cannot fire after a double tap, a keymap change
     * or a reset.
     */
    public final void cancelPendingTap() {
        if (pendingTapRunnable != null) {
            handler.removeCallbacks(pendingTapRunnable);
            pendingTapRunnable = null;
        }
    }

    /**
     * Used by the touch-lock long-press when it is set to BACK_LOCATIONS. Outside map mode it
     * cancels navigation first, and in both modes it reports the key as a short press.
     */
    public final void handleBackLocationsKey(int keyCode) {
        if (!controller.isMapMode()) {
            controller.cancelNavigation();
        }
        controller.sendKey(keyCode, false);
    }

    // Dispatches a key action to the appropriate controller method
    public final void dispatchKey(int keyCode) {
        // Only GROUP_MAP actions are searched, so a key assigned only to a long-press action gives
        // null here.
        RemoteKeymap.KeyAction mapAction = keymap.findAction(keyCode, RemoteKeymap.KeyAction.GROUP_MAP);
        int mapLeftKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_LEFT);
        int mapRightKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_RIGHT);
        int mapUpKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_UP);
        int mapDownKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_DOWN);
        // True when any of the four pan actions has a key, and this turns off the DPAD fallback in
        // both modes. Example: with only MAP_PAN_UP assigned, DPAD left no longer pans.
        boolean hasMapPanKeys = mapLeftKey > 0 || mapRightKey > 0 || mapUpKey > 0 || mapDownKey > 0;

        // In map mode, keys mapped to pan up/down, follow toggle or cancel-nav have no branch
        // here, so they only reach sendKey.
        if (controller.isMapMode()) {
            // In Map mode only mapped actions are used; D-pad left/right fall back when no pan keys are mapped.
            if (mapAction == RemoteKeymap.KeyAction.MAP_PAN_LEFT) {
                controller.panLeft();
            } else if (mapAction == RemoteKeymap.KeyAction.MAP_PAN_RIGHT) {
                controller.panRight();
            } else if (mapAction == RemoteKeymap.KeyAction.MAP_ZOOM_IN) {
                controller.zoomIn();
            } else if (mapAction == RemoteKeymap.KeyAction.MAP_ZOOM_OUT) {
                controller.zoomOut();
            } else if (!hasMapPanKeys && keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                controller.panLeft();
            } else if (!hasMapPanKeys && keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                controller.panRight();
            }
            // sendKey runs after every branch, including when nothing matched, so the controller
            // still sees the key.
            controller.sendKey(keyCode, false);
            return;
        }

        // Outside Map mode, mapped map actions take priority
        if (mapAction != null) {
            switch (mapAction) {
                case MAP_FOLLOW_TOGGLE: controller.toggleFollow(); break;
                case MAP_CANCEL_NAV: controller.cancelNavigation(); break;
                case MAP_ZOOM_IN: controller.zoomIn(); break;
                case MAP_ZOOM_OUT: controller.zoomOut(); break;
                case MAP_PAN_LEFT: controller.panLeft(); break;
                case MAP_PAN_RIGHT: controller.panRight(); break;
                case MAP_PAN_UP: controller.panUp(); break;
                case MAP_PAN_DOWN: controller.panDown(); break;
                default: controller.dispatchUnmappedKey(keyCode); break;
            }
            controller.sendKey(keyCode, false);
            return;
        }

        // Reached only for keys with no map action. This is where a long-press key's short release
        // lands, coming from onKeyUp or a pending tap. The >0 guards stop an unset (-1) action
        // from matching.
        int longPressMenuKey = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_MENU);
        int longPressCancelKey = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_CANCEL);

        if (keyCode == longPressMenuKey && longPressMenuKey > 0) {
            controller.toggleFollow();
        } else if (keyCode == longPressCancelKey && longPressCancelKey > 0) {
            controller.cancelNavigation();
        } else if (hasMapPanKeys) {
            controller.dispatchUnmappedKey(keyCode);
        } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
            controller.panLeft();
        } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            controller.panRight();
        } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
            controller.panUp();
        } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
            controller.panDown();
        } else {
            controller.dispatchUnmappedKey(keyCode);
        }
        controller.sendKey(keyCode, false);
    }

    /**
     * Delay between key-down and the long-press timer firing.
     */
    private static final long LONG_PRESS_MS = 800;
    /**
     * Window for the second tap, and also the delay before a deferred single tap is dispatched.
     */
    private static final long DOUBLE_TAP_MS = 300;

    // Long press action kinds
    private static final int LP_NONE = 0;
    private static final int LP_MENU = 1;
    private static final int LP_CANCEL = 2;

    // Returns long-press kind for key using actual keymap
    public final int getLongPressKind(int keyCode) {
        // A touch-lock key gives LP_NONE, so it never gets double-tap handling.
        if (keymap == null || keyCode <= 0) return LP_NONE;
        int lpMenu = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_MENU);
        int lpCancel = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_CANCEL);
        if (lpMenu > 0 && keyCode == lpMenu) return LP_MENU;
        if (lpCancel > 0 && keyCode == lpCancel) return LP_CANCEL;
        return LP_NONE;
    }

    public void onKeyDown(int keyCode) {
        if (controller == null) return;

        // Cancel any repeating binding
        cancelRepeat();

        // Double-tap detection
        long now = System.currentTimeMillis();
        // The window runs from the first release, when schedulePendingTap recorded the tap, to
        // this press. Example: release at t=1000 and press again at t=1200 gives 200 < 300, a
        // double tap. By t=1300 the pending runnable has fired and cleared lastTapKey, so a press
        // at t=1350 is a fresh press.
        if (lastTapKey == keyCode && (now - lastTapTime) < DOUBLE_TAP_MS) {
            int lpKind = getLongPressKind(keyCode);
            if (lpKind > LP_NONE && keymap != null) {
                String doubleTapAction = keymap.getDoubleTapAction(lpKind);
                if (doubleTapAction != null) {
                    // Double-tap: cancel pending tap and perform double-tap action
                    cancelPendingTap();
                    // Marking the press as fired and handled makes the coming release skip both
                    // the short-press dispatch and releaseKey. Clearing the tap record makes a
                    // third tap start fresh.
                    pressedKey = keyCode;
                    longPressFired = true;
                    pressHandled = true;
                    lastTapKey = -1;
                    lastTapTime = 0;

                    controller.performLongPress(lpKind);
                    return;
                }
            }
        }

        pressedKey = keyCode;
        longPressFired = false;

        int lpMenu = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_MENU);
        int lpCancel = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_CANCEL);
        int lpTouchLock = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_TOUCH_LOCK);
        // A key assigned to any of the three long-press actions waits for the timer instead of
        // dispatching on key-down.
        pressHandled = (keyCode == lpMenu ||
                keyCode == lpCancel ||
                (lpTouchLock > 0 && keyCode == lpTouchLock));

        // If no keys are mapped, treat all presses as long-press to show menu
        if (!keymap.hasAnyKeyMapped()) {
            pressHandled = true;
        }

        if (pressHandled) {
            // Keeps a single long-press timer pending, so a quick second key-down cannot leave an
            // older timer that would fire as well.
            if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);
            // The key and the codes read above are captured at press time, so the branch taken
            // does not follow a keymap swapped during the hold. The touch-lock action setting is
            // still read when the timer fires.
            final int key = keyCode;
            longPressRunnable = () -> {
                longPressFired = true;
                if (key == lpMenu) {
                    controller.showSectionMenu();
                } else if (lpTouchLock > 0 && key == lpTouchLock) {
                    // This branch returns before sendKey(key, true); handleBackLocationsKey
                    // reports the key as a short press instead.
                    if (keymap != null && keymap.getLongPressTouchLockAction() == RemoteKeymap.LongPressAction.BACK_LOCATIONS) {
                        handleBackLocationsKey(key);
                        return;
                    }
                    controller.showLocations();
                } else {
                    String remoteName = keymap != null ? keymap.getRemoteName() : null;
                    controller.showMessage(remoteName);
                }
                controller.sendKey(key, true);
            };
            handler.postDelayed(longPressRunnable, LONG_PRESS_MS);
        } else {
            dispatchKey(keyCode);

            // Start repeat timer for pan keys and zoom keys (if map visible)
            if (isPanKey(keyCode)) {
                scheduleRepeat(keyCode, 400);
            } else if (isZoomKey(keyCode) && controller.isMapVisible()) {
                scheduleRepeat(keyCode, 500);
            }
        }
    }

    public void onKeyUp(int keyCode) {
        if (controller == null) return;

        // Any release stops repeating, even the release of a different key.
        cancelRepeat();

        // A code of 0 or less acts as a full reset: it clears timers, the tap record and the press
        // flags, then notifies the controller with releaseKey(0).
        if (keyCode <= 0) {
            if (longPressRunnable != null) {
                handler.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
            cancelPendingTap();
            pressedKey = -1;
            longPressFired = false;
            pressHandled = false;
            lastTapKey = -1;
            lastTapTime = 0;
            controller.releaseKey(0);
            return;
        }

        // Determine which keys have long-press behavior
        int lpMenu = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_MENU);
        int lpCancel = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_CANCEL);
        int lpTouchLock = keymap.getKeyCode(RemoteKeymap.KeyAction.LONG_PRESS_TOUCH_LOCK);
        // The same test as onKeyDown, recomputed from the current keymap.
        boolean isLongPressKey = (keyCode == lpMenu ||
                keyCode == lpCancel ||
                (lpTouchLock > 0 && keyCode == lpTouchLock));

        // Only the release of the tracked key counts. A long-press key released while another key
        // is tracked does nothing, because the else branch reports releases of non-long-press keys
        // only.
        if (isLongPressKey && keyCode == pressedKey) {
            if (longPressRunnable != null) {
                handler.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
            // When the timer or a double tap has already acted, the release adds nothing. Only a
            // press that did not fire becomes a short tap.
            if (!longPressFired) {
                // Short press - check for possible double-tap
                int lpKind = getLongPressKind(keyCode);
                String doubleTapAction = (lpKind > LP_NONE && keymap != null) ? keymap.getDoubleTapAction(lpKind) : null;
                if (doubleTapAction != null) {
                    // Double-tap action is assigned for this key - wait to see if a second tap comes
                    schedulePendingTap(keyCode);
                } else {
                    dispatchKey(keyCode);
                }
            }
            pressedKey = -1;
        } else {
            // Non-long-press keys were already dispatched on key-down, so their release is only
            // reported.
            if (!isLongPressKey) {
                controller.releaseKey(keyCode);
            }
        }

        // Cleared on every non-reset release, so the next press starts without stale flags.
        longPressFired = false;
        pressHandled = false;
    }

    /**
     * Delays a short tap by DOUBLE_TAP_MS. If no second press of the same key comes first, the
     * runnable clears the tap record and dispatches the key as a short press. The tap is recorded
     * after posting so onKeyDown can compare against it.
     */
    public final void schedulePendingTap(int keyCode) {
        cancelPendingTap();
        pendingTapRunnable = () -> {
            pendingTapRunnable = null;
            lastTapKey = -1;
            lastTapTime = 0;
            dispatchKey(keyCode);
        };
        handler.postDelayed(pendingTapRunnable, DOUBLE_TAP_MS);
        lastTapKey = keyCode;
        lastTapTime = System.currentTimeMillis();
    }

    /**
     * A null keymap is ignored. The pending tap and tap record are cleared because they were made
     * under the old mapping; the long-press timer and repeat are left running.
     */
    public void setKeymap(RemoteKeymap keymap) {
        if (keymap != null) {
            this.keymap = keymap;
            cancelPendingTap();
            lastTapKey = -1;
            lastTapTime = 0;
        }
    }

    public RemoteKeymap getKeymap() {
        return keymap;
    }

    public void setController(MapController controller) {
        this.controller = controller;
    }

    // -- Key Categories --

    public final boolean isPanKey(int keyCode) {
        if (keymap == null) return false;
        int upKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_UP);
        int downKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_DOWN);
        int leftKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_LEFT);
        int rightKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_PAN_RIGHT);
        if ((upKey > 0 && keyCode == upKey) ||
            (downKey > 0 && keyCode == downKey) ||
            (leftKey > 0 && keyCode == leftKey) ||
            (rightKey > 0 && keyCode == rightKey)) return true;
        // Fall back to dpad if no custom keys are mapped
        if (upKey <= 0 && downKey <= 0 && leftKey <= 0 && rightKey <= 0) {
            return keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                   keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
                   keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
                   keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return false;
    }

    /**
     * Unlike isPanKey, this has no DPAD fallback; an unassigned zoom action matches nothing.
     */
    public final boolean isZoomKey(int keyCode) {
        if (keymap == null) return false;
        int zoomInKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_ZOOM_IN);
        int zoomOutKey = keymap.getKeyCode(RemoteKeymap.KeyAction.MAP_ZOOM_OUT);
        return (zoomInKey > 0 && keyCode == zoomInKey) ||
               (zoomOutKey > 0 && keyCode == zoomOutKey);
    }

    // -- Continuous repeat for pan/zoom while held --

    public final void scheduleRepeat(int keyCode, long intervalMs) {
        repeatKey = keyCode;
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Fails once cancelRepeat has set repeatKey to -1 or a newer repeat has replaced
                // it, which ends the chain without a repost.
                if (repeatKey == keyCode && controller != null) {
                    if (isZoomKey(keyCode) && !controller.isMapVisible()) {
                        cancelRepeat();
                        return;
                    }
                    dispatchKey(keyCode);
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
        handler.postDelayed(repeatRunnable, intervalMs);
    }

    /**
     * Removes the queued tick and resets repeatKey, which also stops any runnable of this chain
     * that reaches its guard later.
     */
    public final void cancelRepeat() {
        if (repeatRunnable != null) {
            handler.removeCallbacks(repeatRunnable);
            repeatRunnable = null;
        }
        repeatKey = -1;
    }
}

/*
 * Turns raw key codes into abstract controllerKeys actions and delivers them to a priority-ordered
 * stack of ControllerListener objects. Key codes arrive either from callers of onKeyDown/onKeyUp
 * or from a BroadcastReceiver that the constructor registers for keypress broadcasts, which also
 * records the sending controller model in ControllerCheck. onKeyDown tracks press flags and
 * timestamps to tell short presses, long presses (over 600 ms) and throttled repeats apart;
 * onKeyUp completes short presses on release. Both dispatch through sendKeyPress, which sends to
 * the menu listener while menuLock is set and otherwise to the last listener in the list. The
 * receiver stays registered until onDestroy is called.
 */
package com.renvaren.dmd2_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.renvaren.dmd2_utils.Controller.ControllerCheck;
import com.renvaren.dmd2_utils.Controller.ControllerListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps a single mutable press state (held key, press flags, timestamps, menu lock) shared by
 * every key source, so all calls are expected on one thread; the debounce Handler runs on the main
 * looper.
 */
@SuppressWarnings("unused")
public class ControllerManager {

    /**
     * Used to register and unregister the receiver, and passed to onKeyDown when joystick reports
     * are turned into D-pad presses.
     */
    private final Context context;
    /**
     * Created and registered once in the constructor; onDestroy is the only place it is
     * unregistered.
     */
    private final BroadcastReceiver remoteListener;

    /**
     * The Handler is assigned before the receiver is registered, because any broadcast reaching
     * onKeyDown posts to it.
     */
    public ControllerManager(Context context, ControllerListener controllerListener) {
        this.context = context;
        mainLooperDebouncer = new android.os.Handler(Looper.getMainLooper());
        // The listeners field has no initializer, so it is still null here and must be created
        // before the first listener is added.
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        addListener(controllerListener);

        // Each broadcast carries one of several extra keys whose value is a decimal key code; the
        // key name picks the controller model and whether the code is a down or an up.
        remoteListener = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Broadcasts without extras or an action are ignored, since every branch reads
                // extras.
                if (intent.getExtras() == null || intent.getAction() == null) return;
                if (!intent.getAction().equals("com.renvaren.wireddevices.keypress")) return;

                // Only the first matching extra in this chain is handled. The model is written
                // before dispatch so the model-dependent branches in onKeyDown and onKeyUp see the
                // sender; blank or non-numeric values are dropped by the empty-string default and
                // the caught NumberFormatException.
                if (intent.hasExtra("down-r1")) {
                    String keyExtra = intent.getExtras().getString("down-r1", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.DMDRemote1;
                            onKeyDown(context, intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                } else if (intent.hasExtra("up-r1")) {
                    String keyExtra = intent.getExtras().getString("up-r1", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.DMDRemote1;
                            onKeyUp( intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                } else if (intent.hasExtra("down-r2")) {
                    String keyExtra = intent.getExtras().getString("down-r2", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.DMDRemote2;
                            onKeyDown(context, intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                } else if (intent.hasExtra("up-r2")) {
                    String keyExtra = intent.getExtras().getString("up-r2", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.DMDRemote2;
                            onKeyUp(intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                }
                // This second chain runs independently of the first, so its final else branch is
                // also reached after an r1 or r2 extra was handled when none of r3, h1 or joy is
                // present.
                if (intent.hasExtra("down-r3")) {
                    String keyExtra = intent.getExtras().getString("down-r3", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.DMDRemote3;
                            onKeyDown(context, intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                } else if (intent.hasExtra("up-r3")) {
                    String keyExtra = intent.getExtras().getString("up-r3", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.DMDRemote3;
                            onKeyUp(intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                } else if (intent.hasExtra("down-h1")) {
                    String keyExtra = intent.getExtras().getString("down-h1", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.H1;
                            onKeyDown(context, intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                } else if (intent.hasExtra("up-h1")) {
                    String keyExtra = intent.getExtras().getString("up-h1", "");
                    if (!keyExtra.isBlank()) {
                        try {
                            int intExtra = Integer.parseInt(keyExtra);
                            ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.H1;
                            onKeyUp(intExtra);
                        } catch (NumberFormatException ignored) {}
                    }
                } else if (intent.hasExtra("joy")) {
                    // Joystick reports are attributed to DMDRemote2 before the listener checks, so
                    // the model changes even when the report is dropped.
                    ControllerCheck.CONTROLLER_MODEL = ControllerCheck.controllerType.DMDRemote2;
                    // Stops when there is no listener or the top entry is null.
                    if (listeners == null || listeners.get(listeners.size()-1) == null) return;
                    if (!listeners.get(listeners.size()-1).isMap || menuLock) {
                        String where = intent.getExtras().getString("joy");
                        if (where != null && !where.isBlank() && (!where.contains("E") && !where.contains("O") && !where.contains("I"))) {
                            processJoyAsRegular(where);
                        }
                    } else {
                        String where = intent.getExtras().getString("joy");
                        if (where != null && !where.isBlank() && (!where.contains("E") && !where.contains("O") && !where.contains("I"))) {
                            listeners.get(listeners.size() - 1).getInterface().onJoystick(intent.getExtras().getString("joy"));
                        }
                    }
                } else {
                    // Fallback for broadcasts with none of the known extras: reads the extra
                    // stored under an empty key and, if its value contains 999, feeds key code 999
                    // into onKeyDown.
                    String keyExtra = intent.getExtras().getString("");
                    if (keyExtra != null && !keyExtra.isBlank() && keyExtra.contains("999")) {
                        onKeyDown(context, 999);
                    }
                }
            }
        };
        // From Android 13 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(remoteListener,new IntentFilter("com.renvaren.wireddevices.keypress"), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(remoteListener,new IntentFilter("com.renvaren.wireddevices.keypress"));
        }
    }

    /**
     * Latch that turns one joystick deflection into a single key down until a release report
     * clears it.
     */
    private boolean waitingJoyRelease = false;
    /**
     * The D-pad code sent on the last deflection, so the release emits the matching key up. Before
     * any deflection it is 0, which onKeyUp does not handle and so returns false.
     */
    private int lastJoyKey = 0;

    /**
     * A report containing any of the digits 2 to 5 counts as deflected; the direction comes from
     * U, D, L or R followed by one of those digits. A report without those digits but containing
     * X0 or Y0 counts as a release. Example: "U3" sends DPAD_UP down once, a following "U4" is
     * ignored, and "X0Y0" sends DPAD_UP up.
     */
    public void processJoyAsRegular(String where) {
        if (where.contains("2") || where.contains("3") || where.contains("4") || where.contains("5")) {
            if (!waitingJoyRelease) {
                // The latch is set before the direction is checked, so a deflected report that
                // matches no direction still blocks further presses until a release report
                // arrives.
                waitingJoyRelease = true;
                if (where.contains("U2") || where.contains("U3") || where.contains("U4") || where.contains("U5")) {
                    lastJoyKey = KeyEvent.KEYCODE_DPAD_UP;
                    onKeyDown(context, KeyEvent.KEYCODE_DPAD_UP);
                } else if (where.contains("D2") || where.contains("D3") || where.contains("D4") || where.contains("D5")) {
                    lastJoyKey = KeyEvent.KEYCODE_DPAD_DOWN;
                    onKeyDown(context, KeyEvent.KEYCODE_DPAD_DOWN);
                } else if (where.contains("L2") || where.contains("L3") || where.contains("L4") || where.contains("L5")) {
                    lastJoyKey = KeyEvent.KEYCODE_DPAD_LEFT;
                    onKeyDown(context, KeyEvent.KEYCODE_DPAD_LEFT);
                } else if (where.contains("R2") || where.contains("R3") || where.contains("R4") || where.contains("R5")) {
                    lastJoyKey = KeyEvent.KEYCODE_DPAD_RIGHT;
                    onKeyDown(context, KeyEvent.KEYCODE_DPAD_RIGHT);
                }
            }
        } else if (where.contains("X0Y0") || where.contains("X0") || where.contains("Y0")) {
            waitingJoyRelease = false;
            onKeyUp(lastJoyKey);
        }
    }

    /**
     * Balances the registration made in the constructor; an unregister failure is only logged, so
     * calling this twice does not throw.
     */
    public void onDestroy() {
        if(remoteListener != null) {
            try {
                context.unregisterReceiver(remoteListener);
            } catch (Exception e) {
                Log.v("DMD2", "Failed to Unregister Adv Ctrl Receiver: " + e);
            }
        }
    }

    // * Permanent listeners and special listeners
    private ControllerListener menuListener;

    /**
     * Removing before adding moves an existing listener to the end, and the stable sort keeps
     * insertion order among equal priorities. Example: [A(1), B(1)] plus A again gives [B, A], so
     * A now receives keys. The list is ascending by getPriority, so the listener with the greatest
     * priority is last.
     */
    public void addListener(ControllerListener l) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.remove(l); // Always remove if exists, so it can be on top
        listeners.add(l);
        if(listeners.size() > 1) {
            listeners.sort(Comparator.comparing(ControllerListener::getPriority));
        }
    }

    /**
     * A null or absent listener leaves the list unchanged.
     */
    public void removeListener(ControllerListener l) {
        if(listeners != null && !listeners.isEmpty() && l != null) {
            listeners.remove(l);
            if(listeners.size() > 1) {
                listeners.sort(Comparator.comparing(ControllerListener::getPriority));
            }
        }
    }

    /**
     * While a menu listener is set, enterLong toggles menuLock instead of reaching the top
     * listener.
     */
    public void setMenuListener(ControllerListener l) {
        menuListener = l;
    }

    public void removeMenuListener() {
        menuListener = null;
    }

    /**
     * Abstract actions delivered to listeners. gotFocus and lostFocus are only produced by the
     * menu-lock logic, and quit only goes to the first listener in the list.
     */
    public enum controllerKeys {
        up,
        down,
        left,
        right,
        right_long,
        left_long,
        zoomIn,
        zoomOut,
        enter,
        enterLong,
        back,
        gotFocus,
        lostFocus,
        quit
    }


    /**
     * When true and a menu listener is set, every key except quit goes to the menu listener. It is
     * toggled by enterLong and cleared by removeBottomMenuFocus or by any key dispatched to the
     * regular stack.
     */
    private boolean menuLock = false;
    /**
     * Enter press state: enterPressed marks the first down, and enterLongPressed makes a held
     * enter emit enterLong only once. Both are cleared on release.
     */
    private boolean enterPressed = false;
    private boolean enterLongPressed = false;
    private long enterPressedTime = 0;
    /**
     * Left-side press state, shared by KEYCODE_A, code 137 and DPAD_LEFT. Overlapping presses of
     * those keys therefore interfere with each other.
     */
    private boolean dPadLeftPressed = false;
    private boolean dPadLeftLongPressed = false;
    private long dPadLeftPressedTime = 0;
    /**
     * Right-side press state, shared by SPACE, ESCAPE, code 156, code 136 and DPAD_RIGHT.
     */
    private boolean dPadRightPressed = false;
    private boolean dPadRightLongPressed = false;
    private long dPadRightPressedTime = 0;

    /**
     * Wall-clock time of the last accepted press. A repeated down is accepted only when the time
     * since this value exceeds the listener's repeat time.
     */
    private long lastKeyPress = 0;
    /**
     * Set by every accepted press, and onKeyUp acts only while it is set. Because a single flag is
     * shared by all keys, releasing any handled key reopens input for every key.
     */
    private boolean waitingOnRelease = false;

    /**
     * Posts checkDebounce on the main thread; onKeyDown clears and reposts it on every down.
     */
    private final Handler mainLooperDebouncer;

    /**
     * Code of the key currently treated as held, or KEYCODE_UNKNOWN when none is held.
     */
    private int lastKeyDown = KeyEvent.KEYCODE_UNKNOWN;

    /**
     * Marks enter as already long-pressed, so the next handled enter release only clears the flags
     * instead of also sending enter. It then dispatches enterLong, which toggles the menu lock
     * when a menu listener is set.
     */
    public void enterLongOverride() {
        enterLongPressed = true;
        enterPressed = true;
        sendKeyPress(controllerKeys.enterLong);
    }

    private void sendKeyPress(controllerKeys key) {
        // Quit bypasses the menu lock and goes to the first, lowest-priority listener.
        if(key == controllerKeys.quit) {
            if(listeners != null && !listeners.isEmpty() && listeners.get(0) != null) {
                listeners.get(0).getInterface().onKeyPress(controllerKeys.quit);
            }
            return;
        }

        // With a menu listener, enterLong only toggles the lock. Gaining the lock sends gotFocus
        // to the menu and lostFocus to the top listener; losing it sends lostFocus to the menu
        // only, and the top listener gets no focus event.
        if(key == controllerKeys.enterLong) {
            if(menuListener != null) {
                menuLock = !menuLock;
                if(menuLock) {
                    menuListener.getInterface().onKeyPress(controllerKeys.gotFocus);
                    if(listeners.get(listeners.size()-1) != null) {
                        listeners.get(listeners.size() - 1).getInterface().onKeyPress(controllerKeys.lostFocus);
                    }
                } else {
                    menuListener.getInterface().onKeyPress(controllerKeys.lostFocus);
                }

            } else {
                // Without a menu listener, enterLong reaches the top listener like any other key.
                if(listeners != null && !listeners.isEmpty()) {
                    if (listeners.get(listeners.size() - 1) != null) {
                        listeners.get(listeners.size() - 1).getInterface().onKeyPress(key);
                    } else {
                        // A null top entry is removed instead of dispatched, so this key is lost
                        // and the next key goes to the new top listener.
                        listeners.remove(listeners.size() - 1);
                    }
                }

            }
        } else {
            if(listeners != null && !listeners.isEmpty()) {
                // While locked, the menu listener consumes every key and the regular stack sees
                // nothing.
                if (menuLock && menuListener != null) {
                    menuListener.getInterface().onKeyPress(key);
                    return;
                }
                // Reaching this point means no lock is in effect. Clearing the flag also drops a
                // lock that outlived its menu listener.
                menuLock = false;
                if (listeners.get(listeners.size() - 1) != null) {
                    listeners.get(listeners.size() - 1).getInterface().onKeyPress(key);
                } else {
                    listeners.remove(listeners.size() - 1);
                }
            }
        }

    }

    /**
     * Releases the menu lock from outside and tells the menu listener it lost focus. The top
     * listener is not sent gotFocus.
     */
    public void removeBottomMenuFocus() {
        menuLock = false;
        if(menuListener != null) {
            menuListener.getInterface().onKeyPress(controllerKeys.lostFocus);
        }
    }

    /**
     * Returns 0 before any press has been accepted.
     */
    public long getLastKeyPressTime() {
        return lastKeyPress;
    }

    /**
     * Kept sorted ascending by priority. The last element receives keys and the first receives
     * quit.
     */
    private List<ControllerListener> listeners;

    /**
     * Each repeat-setting getter reads the menu listener while the lock is active, and otherwise
     * the top listener. They assume a non-empty list, which their callers check first.
     */
    private boolean getJoystickRepeat() {
        if(menuLock && menuListener != null) {
            return menuListener.getJoystickRepeat();
        } else {
            return listeners.get(listeners.size()-1).getJoystickRepeat();
        }
    }

    private long getRepeatTimeJoystick() {
        if(menuLock && menuListener != null) {
            return menuListener.getRepeatTimeJoystick();
        } else {
            return listeners.get(listeners.size()-1).getRepeatTimeJoystick();
        }
    }

    private boolean getSwitchRepeat() {
        if(menuLock && menuListener != null) {
            return menuListener.getSwitchRepeat();
        } else {
            return listeners.get(listeners.size()-1).getSwitchRepeat();
        }
    }

    private long getRepeatTimeSwitch() {
        if(menuLock && menuListener != null) {
            return menuListener.getRepeatTimeSwitch();
        } else {
            return listeners.get(listeners.size()-1).getRepeatTimeSwitch();
        }
    }

    private boolean getButtonRepeat() {
        if(menuLock && menuListener != null) {
            return menuListener.getButtonsRepeat();
        } else {
            return listeners.get(listeners.size()-1).getButtonsRepeat();
        }
    }

    private long getRepeatTimeButtons() {
        if(menuLock && menuListener != null) {
            return menuListener.getRepeatTimeButtons();
        } else {
            return listeners.get(listeners.size()-1).getRepeatTimeButtons();
        }
    }

    /**
     * Unlike the other getters, it ignores whether a menu listener exists. While locked, long
     * left/right is enabled only for the ARN_PRO model.
     */
    private boolean getLeftRightLongPress() {
        if(menuLock) {
            return ControllerCheck.CONTROLLER_MODEL == ControllerCheck.controllerType.ARN_PRO;
        } else {
            return listeners.get(listeners.size()-1).getLeftRightLongPress();
        }
    }

    /**
     * Runs 500 ms after the latest key down and synthesizes the missing key up for the held key,
     * so a short press still completes when no release event arrives.
     */
    private void checkDebounce() {
        if (lastKeyDown != KeyEvent.KEYCODE_UNKNOWN) {
           onKeyUp(lastKeyDown);
           lastKeyDown = KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    public boolean isControllerPresent() {
        return true;
    }

    /**
     * Returns true when the code belongs to a mapped group (consumed) and false when there are no
     * listeners or the code is unmapped. Long presses have no timer of their own: they are
     * detected only when a repeated down arrives more than 600 ms after the first. Those repeats
     * must also come less than 500 ms apart, or the debounce releases the key first and it counts
     * as a short press.
     */
    public boolean onKeyDown(final Context context, int keyCode) {
        // Only one key is tracked as held, so a down for a different code first releases the
        // previous key.
        if (keyCode != lastKeyDown) {
            if (lastKeyDown != KeyEvent.KEYCODE_UNKNOWN) {
                onKeyUp(lastKeyDown);
            }
            lastKeyDown = keyCode;
        }
        // Release the held key if no further key down arrives within 500 ms
        mainLooperDebouncer.removeCallbacksAndMessages(null);
        mainLooperDebouncer.postDelayed(this::checkDebounce, 500);
        if(listeners != null && !listeners.isEmpty()) {

            // With button repeat, each down past the repeat time sends zoomIn at once. Otherwise
            // the left-press fields apply: a release within 600 ms sends zoomIn from onKeyUp, and
            // a repeated down after 600 ms sends right_long once. Example: first down at t=0,
            // repeat at t=650 sends right_long, and the release then only clears the flags.
            if (keyCode == KeyEvent.KEYCODE_A) {
                if (getButtonRepeat()) {
                    if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeButtons()) {
                        lastKeyPress = System.currentTimeMillis();
                        sendKeyPress(controllerKeys.zoomIn);
                    }
                } else {
                    lastKeyPress = System.currentTimeMillis();
                    waitingOnRelease = true;
                    if (!dPadLeftPressed) {
                        dPadLeftPressed = true;
                        dPadLeftPressedTime = System.currentTimeMillis();
                    } else if (!getButtonRepeat() && (System.currentTimeMillis() - dPadLeftPressedTime) > 600 && !dPadLeftLongPressed) {
                        dPadLeftLongPressed = true;
                        sendKeyPress(controllerKeys.right_long);
                    }
                }
                return true;
            }

            // Enter group. ESCAPE belongs here only on six-key controllers; on other controllers
            // it falls to the zoom-out group below.
            if (keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 157 || keyCode == 160
                    || (keyCode == KeyEvent.KEYCODE_ESCAPE && ControllerCheck.CONTROLLER_KEY_NUMBER() == 6)) {
                // Roadbook mode on DMD remotes 1 and 2 sends enter immediately, throttled by the
                // button repeat time, with no long-press handling.
                if ((ControllerCheck.CONTROLLER_MODEL == ControllerCheck.controllerType.DMDRemote1 || ControllerCheck.CONTROLLER_MODEL == ControllerCheck.controllerType.DMDRemote2)
                        && getButtonRepeat()
                        && listeners.get(listeners.size() - 1).isRoadbook
                        && listeners.get(listeners.size() - 1).isLocked) {
                    if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeButtons()) {
                        lastKeyPress = System.currentTimeMillis();
                        sendKeyPress(controllerKeys.enter);
                    }
                    return true;
                }
                lastKeyPress = System.currentTimeMillis();
                waitingOnRelease = true;
                // CiCtrl sends enter on every down with no throttle or long press. Other models
                // defer enter to a short release, or send enterLong on a repeat after 600 ms.
                if(ControllerCheck.CONTROLLER_MODEL != ControllerCheck.controllerType.CiCtrl) {
                    if (!enterPressed) {
                        enterPressed = true;
                        enterPressedTime = System.currentTimeMillis();
                    } else if ((System.currentTimeMillis() - enterPressedTime) > 600 && !enterLongPressed) {
                        enterLongPressed = true;
                        sendKeyPress(controllerKeys.enterLong);
                    }
                } else {
                    sendKeyPress(controllerKeys.enter);
                }
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == 156) {
                // With repeat, DMD remotes 1 and 2 send right_long and other models send zoomOut,
                // throttled. Without repeat, the right-press fields apply: a short release maps
                // the same way in onKeyUp, and a long press sends left_long.
                if (getButtonRepeat()) {
                    if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeButtons()) {
                        lastKeyPress = System.currentTimeMillis();
                        if(ControllerCheck.CONTROLLER_MODEL == ControllerCheck.controllerType.DMDRemote1 || ControllerCheck.CONTROLLER_MODEL == ControllerCheck.controllerType.DMDRemote2) {
                            sendKeyPress(controllerKeys.right_long);
                        } else {
                            sendKeyPress(controllerKeys.zoomOut);
                        }
                    }
                } else {
                    lastKeyPress = System.currentTimeMillis();
                    waitingOnRelease = true;
                    if (!dPadRightPressed) {
                        dPadRightPressed = true;
                        dPadRightPressedTime = System.currentTimeMillis();
                    } else if ((System.currentTimeMillis() - dPadRightPressedTime) > 600 && !dPadRightLongPressed) {
                        dPadRightLongPressed = true;
                        sendKeyPress(controllerKeys.left_long);
                    }
                }
                return true;
            }

            // Quit request, ignored while this app is the default launcher
            if (keyCode == 999) {
                // Returns true whether or not quit was sent, so the code is consumed either way.
                if (!Information.isMyLauncherDefault(context)) {
                    sendKeyPress(controllerKeys.quit);
                }
                return true;
            }

            if (keyCode == 136) {
                // On eight-key controllers this code is a zoom-in switch. With switch repeat it
                // sends zoomIn throttled by the switch time; without repeat it only waits for the
                // release, and onKeyUp sends zoomIn. On other controllers it uses the right-press
                // fields: a short release sends zoomIn and a long press sends left_long.
                if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 8) {
                    if (getSwitchRepeat()) {
                        if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeSwitch()) {
                            lastKeyPress = System.currentTimeMillis();
                            sendKeyPress(controllerKeys.zoomIn);
                        }
                    } else {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;
                    }
                    return true;
                }
                lastKeyPress = System.currentTimeMillis();
                waitingOnRelease = true;
                if (!dPadRightPressed) {
                    dPadRightPressed = true;
                    dPadRightPressedTime = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - dPadRightPressedTime) > 600 && !dPadRightLongPressed) {
                    dPadRightLongPressed = true;
                    sendKeyPress(controllerKeys.left_long);
                }
                return true;
            }

            if (keyCode == 137) {
                // Mirror of code 136 using zoomOut and the left-press fields. On non-eight-key
                // controllers a long press sends back.
                if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 8) {
                    if (getSwitchRepeat()) {
                        if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeSwitch()) {
                            lastKeyPress = System.currentTimeMillis();
                            sendKeyPress(controllerKeys.zoomOut);
                        }
                    } else {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;
                    }
                    return true;
                }
                lastKeyPress = System.currentTimeMillis();
                waitingOnRelease = true;
                if (!dPadLeftPressed) {
                    dPadLeftPressed = true;
                    dPadLeftPressedTime = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - dPadLeftPressedTime) > 600 && !dPadLeftLongPressed) {
                    dPadLeftLongPressed = true;
                    sendKeyPress(controllerKeys.back);
                }
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Five-key controllers: with long press enabled, left and right are press-tracked,
                // so a long left sends back, a long right sends right_long and a short press is
                // sent on release; CiCtrl sends left or right on every down instead.
                if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getLeftRightLongPress()) {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;
                        if(ControllerCheck.CONTROLLER_MODEL != ControllerCheck.controllerType.CiCtrl) {
                            if (!dPadLeftPressed) {
                                dPadLeftPressed = true;
                                dPadLeftPressedTime = System.currentTimeMillis();
                            } else if ((System.currentTimeMillis() - dPadLeftPressedTime) > 600 && !dPadLeftLongPressed) {
                                dPadLeftLongPressed = true;
                                sendKeyPress(controllerKeys.back);
                            }
                        } else {
                            sendKeyPress(controllerKeys.left);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getLeftRightLongPress()) {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;
                        if(ControllerCheck.CONTROLLER_MODEL != ControllerCheck.controllerType.CiCtrl) {
                            if (!dPadRightPressed) {
                                dPadRightPressed = true;
                                dPadRightPressedTime = System.currentTimeMillis();
                            } else if ((System.currentTimeMillis() - dPadRightPressedTime) > 600 && !dPadRightLongPressed) {
                                dPadRightLongPressed = true;
                                sendKeyPress(controllerKeys.right_long);
                            }
                        } else {
                            sendKeyPress(controllerKeys.right);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // The gate allows one action per hold without repeat, or one per repeat
                        // interval with it. Example: with a 300 ms repeat time and downs every 100
                        // ms starting at t=1000, actions fire at 1000 and 1400, since at 1300 only
                        // 300 ms have passed, which is not more than 300.
                        if (getButtonRepeat() || !waitingOnRelease) {
                            if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeButtons()) {
                                lastKeyPress = System.currentTimeMillis();
                                waitingOnRelease = true;
                                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                    sendKeyPress(controllerKeys.left);
                                } else {
                                    sendKeyPress(controllerKeys.right);
                                }
                            }
                        }
                    } else if (getJoystickRepeat() || !waitingOnRelease) {
                        if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeJoystick()) {
                            lastKeyPress = System.currentTimeMillis();
                            waitingOnRelease = true;
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                sendKeyPress(controllerKeys.up);
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                sendKeyPress(controllerKeys.down);
                            }
                        }
                    }

                    return true;
                } else if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;
                        if (!dPadLeftPressed) {
                            dPadLeftPressed = true;
                            dPadLeftPressedTime = System.currentTimeMillis();
                        } else if ((System.currentTimeMillis() - dPadLeftPressedTime) > 600 && !dPadLeftLongPressed) {
                            dPadLeftLongPressed = true;
                            sendKeyPress(controllerKeys.back);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;
                        if (!dPadRightPressed) {
                            dPadRightPressed = true;
                            dPadRightPressedTime = System.currentTimeMillis();
                        } else if ((System.currentTimeMillis() - dPadRightPressedTime) > 600 && !dPadRightLongPressed) {
                            dPadRightLongPressed = true;
                            sendKeyPress(controllerKeys.enter);
                        }
                        return true;
                    } else if (getJoystickRepeat() || !waitingOnRelease) {
                        if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeJoystick()) {
                            lastKeyPress = System.currentTimeMillis();
                            waitingOnRelease = true;
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                sendKeyPress(controllerKeys.up);
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                sendKeyPress(controllerKeys.down);
                            }
                        }
                    }
                    return true;
                }

                // Other controllers send all four directions immediately, throttled by the
                // joystick repeat time. The method returns true even when a down is throttled
                // away.
                if (getJoystickRepeat() || !waitingOnRelease) {
                    if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeJoystick()) {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                sendKeyPress(controllerKeys.up);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                sendKeyPress(controllerKeys.down);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                sendKeyPress(controllerKeys.left);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                sendKeyPress(controllerKeys.right);
                                return true;
                        }
                    }
                }
                return true;
            } else {

                // Remaining keys act on the down itself. The timestamp and waiting flag are set
                // before the switch, so an unmapped code that passes the gate still counts as an
                // accepted press for throttling even though false is returned.
                if (getButtonRepeat() || !waitingOnRelease) {
                    if ((System.currentTimeMillis() - lastKeyPress) > getRepeatTimeButtons()) {
                        lastKeyPress = System.currentTimeMillis();
                        waitingOnRelease = true;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_K:
                            case 135:
                                sendKeyPress(controllerKeys.back);
                                return true;
                            case KeyEvent.KEYCODE_Q:
                            case 161:
                            case KeyEvent.KEYCODE_EQUALS:
                                sendKeyPress(controllerKeys.zoomIn);
                                return true;
                            case KeyEvent.KEYCODE_SYM:
                                sendKeyPress(controllerKeys.right_long);
                                return true;
                            case KeyEvent.KEYCODE_D:
                            case KeyEvent.KEYCODE_E:
                                sendKeyPress(controllerKeys.enterLong);
                                return true;
                            case KeyEvent.KEYCODE_MINUS:
                                sendKeyPress(controllerKeys.zoomOut);
                                return true;
                        }
                        return false;
                    } else {
                        return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_K || keyCode == KeyEvent.KEYCODE_Q || keyCode == KeyEvent.KEYCODE_SYM ||
                                keyCode == 135 || keyCode == 161 || keyCode == KeyEvent.KEYCODE_D ||
                                keyCode == KeyEvent.KEYCODE_E || keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_EQUALS);
                    }
                }
                return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_K || keyCode == KeyEvent.KEYCODE_Q || keyCode == KeyEvent.KEYCODE_SYM ||
                        keyCode == 135 || keyCode == 161 || keyCode == KeyEvent.KEYCODE_D ||
                        keyCode == KeyEvent.KEYCODE_E || keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_EQUALS);
            }
        } else {
            // With no listeners nothing is consumed, so the caller can handle the key itself.
            return false;
        }

    }

    /**
     * Clears the held-key record, then completes the press only while waitingOnRelease is set.
     * Returns true for handled codes; the menu or top-listener routing happens inside
     * sendKeyPress.
     */
    public boolean onKeyUp(int keyCode) {
        if(keyCode == lastKeyDown) {
            lastKeyDown = KeyEvent.KEYCODE_UNKNOWN;
        }
        if(listeners != null && !listeners.isEmpty() && waitingOnRelease) {
            switch (keyCode) {
                // These keys already acted on the down, so their release only reopens input.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_K:
                case KeyEvent.KEYCODE_Q:
                    waitingOnRelease = false;
                    return true;
                // A release within 600 ms of the first down sends zoomIn. After a long press it
                // only resets the left-press flags.
                case KeyEvent.KEYCODE_A:
                    waitingOnRelease = false;
                    if (dPadLeftPressed && !dPadLeftLongPressed) {
                        dPadLeftPressed = false;
                        if ((System.currentTimeMillis() - dPadLeftPressedTime) < 600 && lastKeyPress > getRepeatTimeButtons()) {
                            sendKeyPress(controllerKeys.zoomIn);
                        }
                    } else if (dPadLeftLongPressed) {
                        dPadLeftLongPressed = false;
                        dPadLeftPressed = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_SPACE:
                case 156:
                    // Escape on six-key controllers is released like enter
                    if(!(keyCode == KeyEvent.KEYCODE_ESCAPE && ControllerCheck.CONTROLLER_KEY_NUMBER() == 6)) {
                        // The short-release action mirrors the repeat path in onKeyDown:
                        // right_long for DMD remotes 1 and 2, zoomOut otherwise. After a long
                        // press only the flags are reset.
                        waitingOnRelease = false;
                        if ((dPadRightPressed) && (!dPadRightLongPressed)) {
                            dPadRightPressed = false;
                            if ((System.currentTimeMillis() - dPadRightPressedTime) < 600) {
                                if (lastKeyPress > getRepeatTimeButtons()) {
                                    if(ControllerCheck.CONTROLLER_MODEL == ControllerCheck.controllerType.DMDRemote1 || ControllerCheck.CONTROLLER_MODEL == ControllerCheck.controllerType.DMDRemote2) {
                                        sendKeyPress(controllerKeys.right_long);
                                    } else {
                                        sendKeyPress(controllerKeys.zoomOut);
                                    }
                                }
                            }
                        } else if (dPadRightLongPressed) {
                            dPadRightLongPressed = false;
                            dPadRightPressed = false;
                        }
                        return true;
                    }
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_C:
                case 157:
                case 160:
                    // CiCtrl already sent enter on the down, so its release only clears the
                    // waiting flag. Other models send enter for a release within 600 ms, or only
                    // reset the flags after enterLong.
                    waitingOnRelease = false;
                    if(ControllerCheck.CONTROLLER_MODEL != ControllerCheck.controllerType.CiCtrl) {
                        if ((enterPressed) && (!enterLongPressed)) {
                            enterPressed = false;
                            if ((System.currentTimeMillis() - enterPressedTime) < 600 && lastKeyPress > getRepeatTimeButtons()) {
                                sendKeyPress(controllerKeys.enter);
                            }
                        } else if (enterLongPressed) {
                            enterLongPressed = false;
                            enterPressed = false;
                        }
                    }
                    return true;
                // These keys act on the down, so their release only reopens input.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_SYM:
                case KeyEvent.KEYCODE_MINUS:
                case KeyEvent.KEYCODE_EQUALS:
                case KeyEvent.KEYCODE_D:
                case KeyEvent.KEYCODE_E:
                case 135:
                case 161:
                    waitingOnRelease = false;
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Only presses that went through the press-tracked path set these flags. The
                    // immediate-send paths in onKeyDown leave them false, so their release sends
                    // nothing here.
                    waitingOnRelease = false;
                    if(ControllerCheck.CONTROLLER_MODEL != ControllerCheck.controllerType.CiCtrl) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (dPadLeftPressed && !dPadLeftLongPressed) {
                                dPadLeftPressed = false;
                                if ((System.currentTimeMillis() - dPadLeftPressedTime) < 600) {
                                    // Five- and four-key controllers gate the short release on the
                                    // button repeat time, and other controllers use the joystick
                                    // repeat time.
                                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5 || ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {
                                        if (lastKeyPress > getRepeatTimeButtons()) {
                                            sendKeyPress(controllerKeys.left);
                                        }
                                    } else {
                                        if (lastKeyPress > getRepeatTimeJoystick()) {
                                            sendKeyPress(controllerKeys.left);
                                        }
                                    }
                                }
                            } else if (dPadLeftLongPressed) {
                                dPadLeftLongPressed = false;
                                dPadLeftPressed = false;
                            }
                        } else {
                            if (dPadRightPressed && !dPadRightLongPressed) {
                                dPadRightPressed = false;
                                if ((System.currentTimeMillis() - dPadRightPressedTime) < 600) {
                                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5 || ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {
                                        if (lastKeyPress > getRepeatTimeButtons()) {
                                            sendKeyPress(controllerKeys.right);
                                        }
                                    } else {
                                        if (lastKeyPress > getRepeatTimeJoystick()) {
                                            sendKeyPress(controllerKeys.right);
                                        }
                                    }
                                }
                            } else if (dPadRightLongPressed) {
                                dPadRightLongPressed = false;
                                dPadRightPressed = false;
                            }
                        }
                    }
                    return true;
                case 136:
                    // On eight-key controllers the repeating path already sent zoomIn on each
                    // down, so only the non-repeating switch sends it on release. Other
                    // controllers complete a short right-field press as zoomIn.
                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 8) {
                        waitingOnRelease = false;
                        if (!getSwitchRepeat() && lastKeyPress > getRepeatTimeButtons()) {
                            sendKeyPress(controllerKeys.zoomIn);
                        }
                    } else {
                        waitingOnRelease = false;
                        if (dPadRightPressed && !dPadRightLongPressed) {
                            dPadRightPressed = false;
                            if ((System.currentTimeMillis() - dPadRightPressedTime) < 600) {
                                if (lastKeyPress > getRepeatTimeJoystick()) {
                                    sendKeyPress(controllerKeys.zoomIn);
                                }
                            }
                        } else if (dPadRightLongPressed) {
                            dPadRightLongPressed = false;
                            dPadRightPressed = false;
                        }
                    }
                    return true;
                case 137:
                    // Mirror of code 136 using zoomOut and the left-press fields.
                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 8) {
                        waitingOnRelease = false;
                        if (!getSwitchRepeat() && lastKeyPress > getRepeatTimeButtons()) {
                            sendKeyPress(controllerKeys.zoomOut);
                        }
                    } else {
                        waitingOnRelease = false;
                        if (dPadLeftPressed && !dPadLeftLongPressed) {
                            dPadLeftPressed = false;
                            if ((System.currentTimeMillis() - dPadLeftPressedTime) < 600) {
                                if (lastKeyPress > getRepeatTimeJoystick()) {
                                    sendKeyPress(controllerKeys.zoomOut);
                                }
                            }
                        } else if (dPadLeftLongPressed) {
                            dPadLeftLongPressed = false;
                            dPadLeftPressed = false;
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }
        // Reached when there are no listeners or no press is awaiting release, so the key up is
        // reported as not handled.
        return false;
    }

}

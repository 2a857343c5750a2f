package com.renvaren.dmdplayground.profile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.devices.ui.DeviceDialogs;
import java.util.ArrayList;
import java.util.List;

/**
 * Switches profiles when a Bluetooth device with a saved slot connects or
 * disconnects.
 *
 * The decisions live in {@link ClusterSettings}; Bluetooth, the countdown and
 * the profile manager are handled here.
 */
public final class AutoSwitcher {

    /** Everything the switcher needs from the activity. */
    public interface SwitchHost {
        /** True while a switch may not start. */
        boolean isBusy();

        /** True while switching is locked. */
        boolean isLocked();

        /** True when automatic profile switching may act at all. */
        boolean isAutoSwitchAllowed();

        /** Carry out the switch for this slot. */
        void switchToSlot(int slot);

        /** Show the countdown pill. */
        void showCountdown(int slot, String slotName, String detail);

        void clearCountdown();

        void showNotice(String message);

        /** True for a device that must be ignored. */
        boolean isExcluded(String address);
    }

    public final Context context;
    public final Handler handler;
    public final SwitchHost host;
    public final ProfileStore store;
    /**
     * Holds all switching decisions; every call into it is made from this class.
     */
    public final ClusterSettings settings = new ClusterSettings();

    public boolean switching;
    public boolean countdownActive;
    public boolean stopped;
    public boolean paused;
    public boolean permissionChecked;
    public String pendingDeviceName;

    public AutoSwitcher(Context context, Handler handler, SwitchHost host) {
        this.context = context;
        this.handler = handler;
        this.host = host;
        store = new ProfileStore(context);
        // Field initializers run before this body, so profileListener is already set when
        // registered.
        ProfileManager.getInstance(context).addListener(profileListener);
    }

    public static Handler handlerOf(AutoSwitcher switcher) {
        return switcher.handler;
    }

    public static boolean isSwitching(AutoSwitcher switcher) {
        return switcher.switching;
    }

    public static void applyActive(AutoSwitcher switcher, boolean automatic) {
        switcher.onActiveStateChanged(automatic);
    }

    /** Stops scheduling and releases the listeners. */
    public void stop() {
        stopped = true;
        // Drops the queued tick; scheduleTick also posts nothing once stopped is set.
        handler.removeCallbacks(pollRunnable);
        ProfileManager.getInstance(context).removeListener(profileListener);
        cancelCountdown();
    }

    /**
     * Holds the switcher while the rider is idle: no tick runs and a countdown on screen is
     * dropped, but the pending slot is kept for {@link #resume()}.
     */
    public void pause() {
        if (stopped || paused) return;
        paused = true;
        handler.removeCallbacks(pollRunnable);
        if (countdownActive) {
            cancelCountdown();
            settings.stopCountdown();
        }
    }

    /** Ends a pause: looks again for connected devices and picks up a pending switch. */
    public void resume() {
        if (stopped || !paused) return;
        paused = false;
        scanProfiles();
        scheduleIfActive();
    }

    /**
     * Looks for devices that are already connected, rather than waiting for
     * one to connect.
     */
    public void scanProfiles() {
        // Skips the Bluetooth query when no device has a slot saved.
        if (stopped || !store.hasEntries() || !hasConnectPermission()) return;
        final BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) return;

        // A device on both profiles is reported twice; the second report is a repeat within 120
        // seconds and onConnect ignores it.
        int[] profiles = { BluetoothProfile.A2DP, BluetoothProfile.HEADSET };
        for (final int profile : profiles) {
            try {
                adapter.getProfileProxy(context.getApplicationContext(), new BluetoothProfileListener(this, adapter),
                        profile);
            } catch (Throwable e) {
                // A failure on one profile does not stop the query of the other.
                Log.w("AutoProfileSwitch", "getProfileProxy(" + profile + ") failed: " + e.getMessage());
            }
        }
    }

    // -- Live connections

    /** A device connected or disconnected. */
    public void onDeviceConnected(BluetoothDevice device, boolean connected) {
        if (stopped || device == null || !store.hasEntries()) return;
        onConnection(device.getAddress(), deviceName(device), connected);
    }

    /** Keeps quiet for a short while and clears the countdown. */
    public void onRiderSwitch() {
        // Also clears anything pending, so a rider's own switch wins over a pending automatic one.
        settings.quietAfter(now());
        cancelCountdown();
    }

    /** The rider cancelled the countdown. */
    public void onCountdownCancelled() {
        countdownActive = false;
        // No automatic switch for the next ten minutes
        settings.lockOut(now());
        Log.i("AutoProfileSwitch", "Countdown cancelled by the rider");
    }

    /** Stops the countdown and checks again in a second. */
    public void onCountdownStopped() {
        // Without a running countdown there is nothing to stop and no tick to schedule.
        if (!countdownActive) return;
        countdownActive = false;
        settings.stopCountdown();
        scheduleTick(1000);
    }

    /**
     * The countdown ran out. Switches if it is still allowed, otherwise checks
     * again in a second.
     */
    public void evaluateSwitch() {
        countdownActive = false;
        // On failure canProceed has already cleared the countdown and notice flags, so the tick a
        // second later may start a fresh countdown or show the notice again.
        if (settings.canProceed(now(), host.isBusy(), host.isLocked()))
            switchSlot(settings.getSlot());
        else
            scheduleTick(1000);
    }

    /** Checks again at once if a slot is pending. */
    public void scheduleIfActive() {
        if (settings.hasSlot()) scheduleTick(0);
    }

    /** Switches to the pending slot at once. */
    public void switchToPendingSlot() {
        countdownActive = false;
        // Does not check speed, busy or locked; switchSlot only checks that the slot has a name.
        switchSlot(settings.getSlot());
    }

    /** Speed feeds the stationary requirement and the 10-second stale guard. */
    public void onSpeedSample(float kph) {
        settings.onSpeed(kph, now());
    }

    public void onConnection(String key, String name, boolean connected) {
        if (stopped || key == null || !store.hasEntries()) return;
        // Excluded devices never reach onConnect, so they neither start nor clear a pending
        // switch.
        if (host.isExcluded(key)) return;

        ProfileManager pm = ProfileManager.getInstance(context);
        int slot = store.slotOf(key, connected);
        // A slot whose profile has no name is empty and not a target.
        if (slot >= 0 && !pm.getProfile(slot).hasName()) slot = -1;

        ClusterSettings.CentreGauge outcome =
                settings.onConnect(key, connected, slot, pm.getActiveSlot(), now());
        // Logs only events that changed something or came from a device with a usable slot.
        if (outcome != ClusterSettings.CentreGauge.IGNORED || slot >= 0) {
            Log.i("AutoProfileSwitch", (connected ? "Connected " : "Disconnected ")
                    + key + " \u2192 slot " + slot + ": " + outcome);
        }
        if (outcome == ClusterSettings.CentreGauge.IGNORED) return;

        // Both CLEARED and PENDING drop any countdown already on screen.
        cancelCountdown();
        if (outcome == ClusterSettings.CentreGauge.PENDING) {
            // The name from the event wins; otherwise the one saved with the slot.
            pendingDeviceName = (name != null) ? name : store.nameOf(key);
            scheduleTick(0);
        }
    }

    public final void onActiveStateChanged(boolean automatic) {
        settings.resetAndQuiet(automatic, now());
        cancelCountdown();
    }

    /**
     * Re-posts itself every second while a switch is pending; NONE ends the loop.
     */
    public final void runTick() {
        if (stopped || paused) return;
        ProfileManager pm = ProfileManager.getInstance(context);
        ClusterSettings.CardType action = settings.nextAction(now(), pm.getActiveSlot(),
                                                                   host.isBusy(), host.isLocked(),
                                                                   host.isAutoSwitchAllowed());
        int slot = settings.getSlot();

        switch (action) {
            case NONE:
                return;

            case WAIT:
                break;

            case NOTIFY_WAITING:
                host.showNotice(context.getString(settings.isConnected()
                                ? ResourceIds.autoSwitchWaitingConnected
                                : ResourceIds.autoSwitchWaitingDisconnected,
                        slotLabel(), slotDisplayName(slot)));
                break;

            case COUNTDOWN:
                countdownActive = true;
                Log.i("AutoProfileSwitch", "Countdown for slot " + slot);
                host.showCountdown(slot, slotDisplayName(slot),
                        context.getString(settings.isConnected()
                                ? ResourceIds.autoSwitchCountdownConnected
                                : ResourceIds.autoSwitchCountdownDisconnected, slotLabel()));
                break;
        }
        scheduleTick(1000L);
    }

    public final void cancelCountdown() {
        if (!countdownActive) return;
        countdownActive = false;
        host.clearCountdown();
    }

    /**
     * A single instance, so removeCallbacks in scheduleTick leaves at most one tick queued.
     */
    public final Runnable pollRunnable = this::runTick;

    public final void scheduleTick(long delayMs) {
        handler.removeCallbacks(pollRunnable);
        if (!stopped && !paused) handler.postDelayed(pollRunnable, delayMs);
    }

    public static long now() {
        // Monotonic time since boot, including sleep, so wall clock changes do not move the
        // windows.
        return SystemClock.elapsedRealtime();
    }

    /** The pending device's name, or a generic label when there is none. */
    public final String slotLabel() {
        return (pendingDeviceName != null && !pendingDeviceName.isEmpty()) ? pendingDeviceName
                : context.getString(ResourceIds.autoSwitchDefaultDevice);
    }

    /**
     * Switches to the slot, marking the change as the switcher's own while it
     * runs.
     */
    public final void switchSlot(int slot) {
        ProfileManager pm = ProfileManager.getInstance(context);
        // A profile with no name is an empty slot and not a target
        if (slot < 0 || !pm.getProfile(slot).hasName()) {
            // Nothing to switch to; keep quiet before trying again.
            settings.resetAndQuiet(true, now());
            return;
        }
        Log.i("AutoProfileSwitch", "Switching to slot " + slot);

        // Set only around the call, so a listener callback during it sees the change as automatic.
        switching = true;
        try {
            host.switchToSlot(slot);
        } finally {
            switching = false;
        }

        // The switch did not take; keep quiet before trying again.
        if (pm.getActiveSlot() != slot) {
            // Quiet but no lockout, since the attempt counts as automatic.
            settings.resetAndQuiet(true, now());
        }
    }

    /**
     * Settings › Auto profile: the phone's paired devices, each with the profile its connection
     * switches to; choosing one lists the named profiles.
     */
    public void showSettings(Context ui) {
        BluetoothAdapter adapter = bluetoothAdapter();
        List<BluetoothDevice> bonded = new ArrayList<>();
        if (adapter != null && hasConnectPermission()) bonded.addAll(adapter.getBondedDevices());
        DeviceDialogs.showMenu(ui, ui.getString(R.string.j2_auto_profile), () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            for (BluetoothDevice device : bonded) {
                String name = deviceName(device) != null ? deviceName(device) : device.getAddress();
                int slot = store.slotOf(device.getAddress(), true);
                options.add(DeviceDialogs.ActionOption.secondary(name + ": " + (slot >= 0 ? slotDisplayName(slot)
                        : ui.getString(R.string.j2_auto_profile_none)), () -> chooseSlot(ui, device.getAddress(), name)));
            }
            if (options.isEmpty()) options.add(new DeviceDialogs.TextOption(ui.getString(R.string.j2_none_found), null));
            return options;
        });
    }

    /** The named profiles a device's connection can switch to, or none. */
    public final void chooseSlot(Context ui, String address, String name) {
        DeviceDialogs.showMenu(ui, name, () -> {
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            ProfileManager pm = ProfileManager.getInstance(context);
            for (int slot = 0; slot < pm.slots.length; slot++) {
                if (!pm.getProfile(slot).hasName()) continue;
                int target = slot;
                options.add(DeviceDialogs.ActionOption.primary(slotDisplayName(slot), () -> {
                    store.save(address, true, target, name);
                    scanProfiles();
                }));
            }
            options.add(DeviceDialogs.ActionOption.secondary(ui.getString(R.string.j2_auto_profile_none), () -> store.clear(address, true)));
            return options;
        });
    }

    /** The display name of a slot. */
    public final String slotDisplayName(int slot) {
        return ProfileSlotNames.displayName(context, slot);
    }

    /**
     * The device's alias, else its name, or null without the connect
     * permission.
     */
    public final String deviceName(BluetoothDevice device) {
        if (!hasConnectPermission()) return null;
        try {
            // getAlias needs API 30; below that only the device name is read.
            if (Build.VERSION.SDK_INT >= 30) {
                String alias = device.getAlias();
                if (alias != null) return alias;
            }
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public final BluetoothAdapter bluetoothAdapter() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return (bm != null) ? bm.getAdapter() : null;
    }

    /**
     * A field initializer, so it exists before the constructor registers it.
     */
    public final ProfileManager.Listener profileListener = new SlotChangeListener(this);

    /**
     * Always true below API 31. Sticky once granted, so it is not checked
     * again.
     */
    public final boolean hasConnectPermission() {
        boolean granted = true;
        // Once granted it is not checked again, so a later revocation goes unnoticed here; a
        // denial is checked again on every call.
        if (!permissionChecked && Build.VERSION.SDK_INT >= 31) {
            granted = context.checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            permissionChecked = granted;
        }
        return granted;
    }
}

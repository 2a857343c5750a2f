/*
 * Gate policy linking an activity gate to the map screen. Gate events restart location updates and
 * resume automatic switching and gate actions, while idle arming stops and pauses them. Both do
 * their work on the main handler.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.services.ActivityGate;

public class ServiceLifecycleHandler implements ActivityGate.GatePolicy {
    public final MapScreen screen;

    public ServiceLifecycleHandler(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean allowsActivityRecognition() {
        return this.screen.shouldAllowActivityRecognition();
    }

    @Override
    public void onGateEvent(ActivityGate.GateEvent event) {
        // The provider is started only if it exists and is not already running.
        MapScreen.getMainHandler(this.screen).post(() -> { if (!(MapScreen.getLocationProvider(this.screen) == null || MapScreen.getLocationProvider(this.screen).isRunning())) {
            MapScreen.getLocationProvider(this.screen).start();
        }
        if (MapScreen.getAutoSwitcher(this.screen) != null) {
            // The auto switcher resumes only when automatic switching is allowed.
            if (MapScreen.getAutoSwitcher(this.screen).host.isAutoSwitchAllowed()) {
                MapScreen.getAutoSwitcher(this.screen).resume();
            }
        }
        MapScreen.resumeGateActions(this.screen);
   });
    }

    @Override
    public void onIdleArmed() {
        // Unlike onGateEvent, the auto switcher is paused without checking whether automatic
        // switching is allowed.
        MapScreen.getMainHandler(this.screen).post(() -> { if (MapScreen.getLocationProvider(this.screen) != null) {
            MapScreen.getLocationProvider(this.screen).stop();
        }
        if (MapScreen.getAutoSwitcher(this.screen) != null) {
            MapScreen.getAutoSwitcher(this.screen).pause();
        }
        MapScreen.pauseGateActions(this.screen);
   });
    }

    @Override
    public boolean allowsPause() {
        // Pausing is refused in picture-in-picture mode, during an active navigating session,
        // while a GPX recording runs, while the gate is busy, or while startup is blocked. True is
        // returned only when none of these apply.
        if ((MapScreen.getHostActivity(this.screen) instanceof MainActivity) && MapScreen.getHostActivity(this.screen).isInPictureInPictureMode()) {
            return false;
        }
        if (this.screen.isSessionActive() && this.screen.isNavigating()) {
            return false;
        }
        if (MapScreen.getGpxRecorder(this.screen) != null && MapScreen.getGpxRecorder(this.screen).getState() == GpxRecordingManager.RecordingState.RECORDING) {
            return false;
        }
        if (MapScreen.getActivityGate(this.screen) != null && MapScreen.getActivityGate(this.screen).isBusy()) {
            return false;
        }
        if (MapScreen.isStartupBlocked(this.screen)) {
            return false;
        }
        return true;
    }
}

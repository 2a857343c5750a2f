/*
 * Relays active-profile changes to AutoSwitcher. A change counts as automatic only while the
 * switcher's switching flag is set and the change arrives on the main thread. That flag is read
 * before any posting, so a later post still reflects the flag's state at the moment of the change.
 */
package com.renvaren.dmdplayground.profile;

import android.os.Looper;

public class SlotChangeListener implements ProfileManager.Listener{
    public final AutoSwitcher owner;
    public SlotChangeListener(AutoSwitcher owner){
        this.owner=owner;
    }

    @Override
    public void onActiveProfileChanged(int previousSlot, int newSlot) {
        // An unchanged slot resets nothing.
        if (previousSlot == newSlot) return;
        // True for a switch the switcher itself triggered.
        final boolean automatic = AutoSwitcher.isSwitching(owner)
                && Looper.myLooper() == Looper.getMainLooper();
        Runnable apply = () -> AutoSwitcher.applyActive(owner,automatic);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            AutoSwitcher.handlerOf(owner).post(apply);
        }
    }
}

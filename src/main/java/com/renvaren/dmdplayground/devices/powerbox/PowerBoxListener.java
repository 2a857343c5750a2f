package com.renvaren.dmdplayground.devices.powerbox;

/** What {@link PowerBoxClient} reports about the box; every call comes on the main thread. */
public interface PowerBoxListener {
    void onEnabledChanged(boolean connected);

    /** Output switch n (1 to 6) went on or off. */
    void onSwitchStateChanged(int n, boolean on);

    /** Input n (1 or 2, the box's C1 and C2) went on or off. */
    void onSecondaryChanged(int n, boolean on);

    /** The box's idle (master) state. */
    void onMasterChanged(boolean idle);

    /** The loaded profile: 0 is the user's own state (USR), 1 and 2 the stored profiles. */
    void onProfileChanged(int profile);

    void onSwitchLabelChanged(int n, String label);

    /** The configuration was taken over from another app; everything should be read again. */
    void onReset();
}

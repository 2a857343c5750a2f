package com.renvaren.dmdplayground.devices.powerbox;

/**
 * The pure rules {@link PowerBoxClient} runs on: value ranges, revision stamps, what a C2 input
 * edge does, which switch C2 drives and how a sync message's revisions compare with ours.
 */
public final class PowerBoxRules {

    private PowerBoxRules() {
    }

    /** A C2 function: 0 none, 1 and 2 load that profile, 3 and 4 switch C2's output on or off. */
    public static int clampMode(int value) {
        return Math.max(0, Math.min(4, value));
    }

    /** An output switch number, 1 to 6. */
    public static int clampProfile(int n) {
        return Math.max(1, Math.min(6, n));
    }

    /** A revision stamp newer than the previous one even when the clock stands still or went back. */
    public static long nextTimestamp(long now, long previous) {
        return Math.max(now, previous + 1);
    }

    /**
     * The C2 function to run for a new C2 reading: the on or the off function when the input
     * changed from the stored state; 0 when it did not or when no state was stored yet (-1).
     */
    public static int computeMode(int seen, boolean cts2, int c2OnFunction, int c2OffFunction) {
        if (seen < 0 || seen == (cts2 ? 1 : 0)) return 0;
        return cts2 ? c2OnFunction : c2OffFunction;
    }

    /** The mask bit of the switch that C2 drives when one of its functions switches an output (3, 4); else 0. */
    public static int computeVoltage(int c2OnFunction, int c2OffFunction, int c2Switch) {
        boolean drives = c2OnFunction == 3 || c2OnFunction == 4 || c2OffFunction == 3 || c2OffFunction == 4;
        return drives ? 1 << (clampProfile(c2Switch) - 1) : 0;
    }

    /** The box's switches and idle state equal the profile's, leaving out the switches in the ignore mask. */
    public static boolean matchesMasked(int mask, boolean idle, int profileMask, boolean profileIdle, int ignore) {
        return idle == profileIdle && ((mask ^ profileMask) & ~ignore & 0x3F) == 0;
    }

    /** While C1 is on and the box is not idle, the box itself sets the switches, so no profile mismatch is judged. */
    public static boolean isRisingEdge(boolean cts1, boolean idle) {
        return cts1 && !idle;
    }

    /** Which parts of a sync message to take over, and whether ours is newer and must be sent back. */
    public static final class TransitionFlags {
        /** One of our revisions is newer than the sender's. */
        public final boolean changed;
        /** The sender's configuration (C2 functions, profiles 1 and 2) is newer. */
        public final boolean rising;
        /** The sender's profile selection is newer. */
        public final boolean falling;
        /** The sender's C1/C2 input state is newer. */
        public final boolean increased;

        public TransitionFlags(boolean changed, boolean rising, boolean falling, boolean increased) {
            this.changed = changed;
            this.rising = rising;
            this.falling = falling;
            this.increased = increased;
        }
    }

    /** A message for another rider profile slot changes nothing here. */
    public static TransitionFlags buildTransition(int slot, long cfgRev, long selRev, long c2Rev,
                                                  int senderSlot, long senderCfgRev, long senderSelRev,
                                                  long senderC2Rev) {
        if (slot != senderSlot) return new TransitionFlags(false, false, false, false);
        return new TransitionFlags(
                cfgRev > senderCfgRev || selRev > senderSelRev || c2Rev > senderC2Rev,
                senderCfgRev > cfgRev, senderSelRev > selRev, senderC2Rev > c2Rev);
    }
}

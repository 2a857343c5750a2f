package com.renvaren.dmdplayground;

/**
 * Decides what to do with a slot.
 *
 * Policy:
 *   - SHOW  : not gated
 *   - WAIT  : gated, remainingTtlBeatsFiles > 0 or -1 (unlimited)
 *   - DROP  : gated, remainingTtlBeatsFiles exhausted
 */
public abstract class SlotPolicy {

    public enum SlotAction { SHOW, WAIT, DROP }

    /**
     * Decides the action to take for a slot.
     *
     * @param gated                  false to show the slot right away
     * @param remainingTtlBeatsFiles remaining beats for this slot; -1 = unlimited
     * @return SHOW if not gated; DROP if the count is exhausted; WAIT otherwise
     */
    public static SlotAction resolveAction(boolean gated, int remainingTtlBeatsFiles) {
        if (!gated) return SlotAction.SHOW;
        // -1 is exempt. Any other value at or below zero drops the slot.
        if (remainingTtlBeatsFiles != -1 && remainingTtlBeatsFiles <= 0) return SlotAction.DROP;
        return SlotAction.WAIT;
    }

    /**
     * Returns the remainingTtlBeatsFiles count after one beat.
     * -1 means unlimited and is never decremented.
     */
    public static int decrementIfSet(int remainingTtlBeatsFiles) {
        if (remainingTtlBeatsFiles == -1) return -1;
        // Example: 3 becomes 2. Once the count reaches 0, resolveAction returns DROP.
        return remainingTtlBeatsFiles - 1;
    }
}

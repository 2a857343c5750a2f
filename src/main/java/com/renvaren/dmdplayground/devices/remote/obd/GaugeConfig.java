package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;

/**
 * The home OBD card's gauges: one per slot of the ROW view (its PIDs as the OBD settings assign
 * them, {@link ObdSlotConfig}), each drawn in the style that suits its unit.
 */
public final class GaugeConfig {

    /** How a gauge draws its value (GaugeView). */
    public enum GaugeSlot { NUMERIC, CIRCULAR, VERTICAL_BAR }

    /** ObdGaugePanel holds eight gauges. */
    public static final int MAX_SLOTS = 8;

    public final ObdSlotConfig slots;

    public GaugeConfig(Context context) {
        this.slots = new ObdSlotConfig(context);
    }

    public int getSlotCount() {
        return Math.min(ObdSlotConfig.SlotSize.ROW.count, MAX_SLOTS);
    }

    public PidDefinition getPid(int slot) {
        return slots.getPid(ObdSlotConfig.SlotSize.ROW, slot);
    }

    /** Engine speed on an arc, percentages (throttle, load, fuel) as a bar, the rest as values. */
    public GaugeSlot getSlot(int slot) {
        PidDefinition pid = getPid(slot);
        if (pid == null) return GaugeSlot.NUMERIC;
        if ("rpm".equals(pid.key)) return GaugeSlot.CIRCULAR;
        return "%".equals(pid.unit) ? GaugeSlot.VERTICAL_BAR : GaugeSlot.NUMERIC;
    }

    /** Up to four gauges in one row; more in two, the first row taking the odd one. */
    public static int[] rowLayout(int count) {
        count = Math.max(0, Math.min(count, MAX_SLOTS));
        if (count <= 4) return new int[]{count};
        int first = (count + 1) / 2;
        return new int[]{first, count - first};
    }

    /** One or two gauges fill the card with the large look. */
    public static boolean hasLargeLayout(int count) {
        return count <= 2;
    }
}

/*
 * Computes maintenance status from the odometer and the clock. evaluate turns one MaintenanceItem
 * into km left, due date, days left, a remaining fraction and an urgency. mostUrgent, countUrgent
 * and oilChangeStatus run evaluate over the items that have a km or month limit and only read
 * them. showsKm and showsDate decide which of the two readings a caller displays.
 */
package com.renvaren.dmdplayground.devices.maintenance;

import java.util.Calendar;
import java.util.List;

public final class MaintenanceStatus {

    /**
     * Declaration order is the severity order; comparisons use ordinal(), so reordering the
     * constants changes the ranking.
     */
    public enum Urgency { OK, SOON, DUE; public static Urgency[] all() { return new Urgency[]{OK, SOON, DUE}; } }

    public final MaintenanceItem item;
    /** Km left (negative = overdue); NaN when the item has no km limit. */
    public final double kmLeft;
    /** Due date in epoch ms (0 = no month limit). */
    public final long dueMillis;
    /** Days left until due (negative = overdue); Integer.MAX_VALUE without a date limit. */
    public final int daysLeft;
    /** Remaining share of the interval: 1.0 just serviced, 0.0 due/overdue. */
    public final float fraction;
    public final Urgency urgency;

    public MaintenanceStatus(MaintenanceItem item, double kmLeft, long dueMillis, int daysLeft,
                             float fraction, Urgency urgency) {
        this.item = item;
        this.kmLeft = kmLeft;
        this.dueMillis = dueMillis;
        this.daysLeft = daysLeft;
        this.fraction = fraction;
        this.urgency = urgency;
    }

    public boolean hasKm()   { return !Double.isNaN(kmLeft); }
    public boolean hasDate() { return dueMillis > 0; }

    /** True when the due date has already passed. */
    public final boolean isOverdue() { return hasDate() && daysLeft < 0; }

    /** Whether the date reading is shown for this item. */
    public boolean showsDate() {
        // The date is hidden only when km is at or past zero while the date is not overdue; for
        // example kmLeft -50 with 30 days left shows only the km.
        return hasDate() && (isOverdue() || !hasKm() || kmLeft > 0);
    }

    public boolean showsKm() {
        // The km reading is hidden only when the date is overdue while km is still positive; for
        // example kmLeft 300 with daysLeft -2 shows only the date, and when both are overdue both
        // show.
        return hasKm() && (kmLeft <= 0 || !isOverdue());
    }

    /**
     * Most urgent item with a limit: the highest urgency first, then the
     * smallest fraction left, then the fewest km left or the earliest date.
     */
    public static MaintenanceStatus mostUrgent(List<MaintenanceItem> items, double currentKm, long nowMillis) {
        MaintenanceStatus best = null;
        for (MaintenanceItem item : items) {
            if (!item.hasLimit()) continue;
            MaintenanceStatus s = evaluate(item, currentKm, nowMillis);
            // A strictly higher urgency wins outright and ties go to isMoreUrgent; on a full tie
            // the earlier item in the list is kept.
            if (best == null || s.urgency.ordinal() > best.urgency.ordinal()
                    || (s.urgency == best.urgency && isMoreUrgent(s, best))) {
                best = s;
            }
        }
        return best;
    }

    public static int countUrgent(List<MaintenanceItem> items, double currentKm, long nowMillis,
                                  Urgency threshold) {
        int count = 0;
        for (MaintenanceItem item : items) {
            if (!item.hasLimit()) continue;
            // Counts items at or above the threshold; for example a SOON threshold counts both
            // SOON and DUE.
            if (evaluate(item, currentKm, nowMillis).urgency.ordinal() >= threshold.ordinal()) count++;
        }
        return count;
    }

    /** Status of the first oil-change item that has a limit, or null. */
    public static MaintenanceStatus oilChangeStatus(List<MaintenanceItem> items, double currentKm,
                                                    long nowMillis) {
        for (MaintenanceItem item : items) {
            // Only the first matching item counts; any later oil-change items are ignored.
            if (item.isOilChange() && item.hasLimit()) return evaluate(item, currentKm, nowMillis);
        }
        return null;
    }

    public static boolean isMoreUrgent(MaintenanceStatus a, MaintenanceStatus b) {
        // Fractions within 0.001 count as equal; km left then decides when both have km, otherwise
        // days left when both have dates, and otherwise neither is more urgent.
        if (Math.abs(a.fraction - b.fraction) > 0.001f) return a.fraction < b.fraction;
        if (a.hasKm() && b.hasKm()) return a.kmLeft < b.kmLeft;
        if (a.hasDate() && b.hasDate()) return a.daysLeft < b.daysLeft;
        return false;
    }

    public static MaintenanceStatus evaluate(MaintenanceItem item, double currentKm, long nowMillis) {
        Urgency u = Urgency.OK;

        double kmLeft = Double.NaN;
        float kmFraction = 1f;
        if (item.hasKmLimit()) {
            // An odometer below the service base counts as zero used instead of lengthening the
            // interval.
            double usedSince = Math.max(0, currentKm - item.kmSince);
            kmLeft = item.km - usedSince;
            // Example: interval 6000, base 10000 and current 14500 give 4500 used, 1500 left and a
            // fraction of 0.25.
            kmFraction = clamp01((float) (kmLeft / item.km));
            // The warning band is 20% of the interval capped at 500; an interval of 6000 gives
            // 500, and 800 gives 160.
            double warnZone = Math.min(500.0, item.km * 0.2);
            u = kmLeft <= 0 ? Urgency.DUE : kmLeft <= warnZone ? Urgency.SOON : Urgency.OK;
        }

        long dueMillis = 0;
        int daysLeft = Integer.MAX_VALUE;
        float dateFraction = 1f;
        if (item.hasMonthLimit()) {
            dueMillis = addMonths(item.lastServiceMillis, item.months);
            long msLeft = dueMillis - nowMillis;
            // floor rounds toward negative infinity, so being one hour overdue gives daysLeft -1,
            // and 23 hours left gives 0.
            daysLeft = (int) Math.floor(msLeft / 86_400_000.0);
            long msTotal = dueMillis - item.lastServiceMillis;
            // Guards the division; without a positive span dateFraction stays 1.
            if (msTotal > 0) dateFraction = clamp01((float) (msLeft / (double) msTotal));
            // The date warning band is 20% of the span capped at 14 days; a 12-month span gets 14
            // days, and a one-month span gets about 6 days.
            double warnZone = Math.min(14 * 86_400_000.0, msTotal * 0.2);
            Urgency dateUrgency = msLeft <= 0 ? Urgency.DUE
                    : msLeft <= warnZone ? Urgency.SOON : Urgency.OK;
            // The date can only raise the urgency set by km, never lower it.
            if (dateUrgency.ordinal() > u.ordinal()) u = dateUrgency;
        }

        // Uses the smaller fraction, so the nearer limit drives the gauge; a missing limit
        // contributes 1.
        return new MaintenanceStatus(item, kmLeft, dueMillis, daysLeft, Math.min(kmFraction, dateFraction), u);
    }

    public static long addMonths(long millis, int months) {
        // Uses the default time zone; Calendar clamps a month-end day to the length of the target
        // month.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    public static float clamp01(float f) {
        // NaN and negative values map to 0, and values above 1 map to 1.
        if (Float.isNaN(f) || f < 0f) return 0f;
        return Math.min(1f, f);
    }
}

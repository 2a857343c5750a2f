package com.renvaren.dmdplayground.devices.remote.obd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser.ResponseStatus;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cooperative OBD polling on the {@link Elm327Session} command queue — one
 * outstanding query at a time.
 *
 * The poller owns only the loop: it takes the next entry from its rotation,
 * issues the query, and schedules the next step from the session's callback.
 *
 * The rotation interleaves the FAST set with the slower PIDs (see
 * {@link #interleave}). FAST PIDs that keep answering NO DATA while the bus
 * answers other queries are moved to the low slots; a long run of unanswered
 * queries backs the loop off to one query every {@link #MISS_BACKOFF_MS} ms.
 */
public final class ObdPoller {

    private static final String TAG = "ObdPoller";
    private static final int FAST_BURST = 5;   // Fast entries before each slower entry
    private static final int NO_DATA_DEMOTE_AFTER = 3; // counted NO DATA answers before a FAST PID is demoted
    /**
     * Codes follow codeOf, so mode 0x01 with PID 0x45 gives (0x01 << 8) | 0x45 = 0x145.
     */
    private static final int RELATIVE_THROTTLE_CODE = 0x145; // mode 01, PID 0x45
    private static final int THROTTLE_CODE = 0x111; // mode 01, PID 0x11
    private static final int MISS_BACKOFF_AFTER = 12; // consecutive misses before the slow idle probe kicks in
    private static final long MISS_BACKOFF_MS = 5000; // one query every 5 s on a silent bus

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public final Elm327Session session;
    public final ObdDataHub dataHub;

    public List<PidDefinition> rotation = new ArrayList<>();
    public int cursor = 0;
    public volatile boolean running;
    public final Set<Integer> okPids = ConcurrentHashMap.newKeySet();
    // FAST PIDs demoted to the low-slot tier after repeated NO DATA while the
    // bus answers. A demoted PID comes back the moment it answers.
    public final Set<Integer> lowSlotPids = ConcurrentHashMap.newKeySet();
    // Per-PID count of NO DATA answers, and the answer counter value at the
    // last counted one: a NO DATA only counts if the bus answered something
    // since, which separates a PID the car refuses from a silent bus.
    public final Map<Integer, Integer> noDataCounts = new ConcurrentHashMap<>();
    public final Map<Integer, Long> noDataMarks = new ConcurrentHashMap<>();
    /**
     * markNoData compares this against noDataMarks to tell whether the bus answered anything in
     * between.
     */
    public volatile long answerCounter = 0; // incremented on every answer except dongle-voltage ones
    // Consecutive non-answer outcomes (a real answer or UNSUPPORTED resets).
    // After MISS_BACKOFF_AFTER of them the loop backs off to one query per 5 s.
    public int misses = 0;
    public volatile List<PidDefinition> pollSet = new ArrayList<>();

    /**
     * Puts {@link #FAST_BURST} entries of {@code fast}, cycling through it,
     * before each entry of {@code rest}. If either list is empty, the other
     * is returned as is.
     */
    public static List<PidDefinition> interleave(List<PidDefinition> fast, List<PidDefinition> rest) {
        List<PidDefinition> out = new ArrayList<>();
        // Example with fast [A,B] and rest [X,Y]: A B A B A X B A B A B Y. The fast cycle carries
        // on across rest entries and does not restart at A, and the output holds rest.size() *
        // (FAST_BURST + 1) entries.
        if (fast.isEmpty() && rest.isEmpty()) return out;
        if (rest.isEmpty()) {
            out.addAll(fast);
            return out;
        }
        if (fast.isEmpty()) {
            out.addAll(rest);
            return out;
        }
        int rot = 0;
        for (int r = 0; r < rest.size(); r++) {
            for (int i = 0; i < FAST_BURST; i++) {
                out.add(fast.get(rot % fast.size()));
                rot++;
            }
            out.add(rest.get(r));
        }
        return out;
    }

    public ObdPoller(Elm327Session session, ObdDataHub dataHub) {
        this.session = session;
        this.dataHub = dataHub;
    }

    public void setPollSet(List<PidDefinition> pids) {
        // The list is copied, so later edits by the caller do not reach the rotation. A null list
        // becomes an empty set.
        this.pollSet = pids == null ? new ArrayList<>() : new ArrayList<>(pids);
        rebuildRotation();
    }

    public void start() {
        // A second start is a no-op, so only one loop ever runs.
        if (running) return;
        running = true;
        synchronized (lock) { Log.i(TAG, "Poller start — rotation " + rotation.size() + " entries"); }
        pollNext();
    }

    public void stop() {
        running = false;
        // This cancels a pending backoff post. A query already in flight still calls back, and its
        // listener checks running before it continues.
        handler.removeCallbacksAndMessages(null);
        misses = 0;
        okPids.clear();
        lowSlotPids.clear();
        noDataCounts.clear();
        noDataMarks.clear();
        answerCounter = 0;
        // Rebuild so demoted PIDs return to their normal tier.
        rebuildRotation();
    }

    /**
     * Once the relative throttle PID has answered, drop the plain throttle PID
     * from the poll set — it would only spend bus time.
     */
    public final List<PidDefinition> dropRedundant(List<PidDefinition> raw) {
        if (raw == null || raw.isEmpty()) return new ArrayList<>();
        boolean canonicalPresent = false;
        for (PidDefinition def : raw) {
            if (def != null && codeOf(def) == RELATIVE_THROTTLE_CODE) {
                // This is true only if the relative throttle is in the set and has answered at
                // least once since the last stop.
                canonicalPresent = okPids.contains(RELATIVE_THROTTLE_CODE);
                break;
            }
        }
        if (!canonicalPresent) return new ArrayList<>(raw);
        List<PidDefinition> out = new ArrayList<>(raw.size());
        for (PidDefinition def : raw) {
            if (def != null && codeOf(def) == THROTTLE_CODE) continue;
            out.add(def);
        }
        return out;
    }

    public boolean isRunning() {
        return running;
    }

    /** A fresh answer for {@code def} clears its NO DATA record and undoes a demotion. */
    public void markAnswered(PidDefinition def, boolean dongleVoltage) {
        if (def == null) return;
        // A dongle-voltage answer does not show that the bus is answering, so it does not count
        // toward NO DATA gating.
        if (!dongleVoltage) answerCounter++;
        int code = codeOf(def);
        noDataCounts.remove(code);
        noDataMarks.remove(code);
        if (lowSlotPids.remove(code)) {
            Log.i(TAG, "PID " + def.getCommandHex()
                    + " answered — back to every pass");
            rebuildRotation();
        }
    }

    /**
     * Counts a NO DATA for a FAST PID, at most once per new answer elsewhere
     * on the bus. After {@value #NO_DATA_DEMOTE_AFTER} counts the PID moves
     * to the low slots.
     */
    public void markNoData(PidDefinition def) {
        if (def == null || def.updateRate != PidDefinition.PollRate.FAST) return;
        int code = codeOf(def);
        if (lowSlotPids.contains(code)) return; // already demoted
        Long lastMark = noDataMarks.get(code);
        long answers = answerCounter;
        // With no mark, the first NO DATA at counter 0 is ignored. With a mark of 7, a counter
        // still at 7 ignores the NO DATA, while a counter of 9 counts it and moves the mark to 9.
        if (answers <= (lastMark == null ? 0L : lastMark)) return; // no answer since the last count
        noDataMarks.put(code, answers);
        int count = noDataCounts.merge(code, 1, Integer::sum);
        if (count >= NO_DATA_DEMOTE_AFTER) {
            lowSlotPids.add(code);
            noDataCounts.remove(code);
            Log.i(TAG, "PID " + def.getCommandHex()
                    + " NO DATA " + count + "× while the bus answers — moved to the low slots");
            rebuildRotation();
        }
    }

    public static int codeOf(PidDefinition d) {
        // The PID is masked to its low byte. For example, mode 0x01 with PID 0x0C gives 0x10C.
        return (d.mode << 8) | (d.pid & 0xFF);
    }

    /** A reading worth displaying: valid, and — for service-$01 items — no older than a second. */
    public static boolean isRecent(ObdReading r, long now) {
        if (r == null || r.protocol == null || !r.isValid()) return false;
        if (!r.protocol.isService01()) return true;
        // Service-$01 readings older than 1000 ms count as stale. Readings from other services
        // never age out here.
        return now - r.timestamp <= 1000;
    }

    public final void pollNext() {
        if (!running) return;
        final PidDefinition pid;
        synchronized (lock) {
            if (rotation.isEmpty()) {
                Log.i(TAG, "Rotation empty — poller idles (restarts on next poll-set change)");
                // The loop ends with running false, so only a new start() resumes it.
                running = false;
                return;
            }
            // A rebuild or a removal can leave the cursor at or past the end. It wraps to the
            // first entry.
            if (cursor >= rotation.size()) cursor = 0;
            // The lock covers only picking the entry. The query itself is issued outside it.
            pid = rotation.get(cursor++);
        }
        final PidDefinition current = pid;
        Elm327Session.VoltageListener listener = new Elm327Session.VoltageListener() {
            @Override
            public void onValue(float voltage, int[] raw) {
                // A battery query answered from the dongle's own voltage is not a bus answer.
                boolean voltageQueryPid = isBatteryPid(current) && session.isDongleVoltage();
                if (!voltageQueryPid) misses = 0; // any real answer means a ready bus
                dataHub.recordValue(current, voltage, raw);
                markAnswered(current, voltageQueryPid);
                // okPids.add is true only on the first answer. The rotation is therefore rebuilt
                // once, when the relative throttle first answers, and that rebuild drops the plain
                // throttle.
                if (okPids.add(codeOf(current)) && codeOf(current) == RELATIVE_THROTTLE_CODE
                        && pollSetContains(THROTTLE_CODE)) {
                    rebuildRotation();
                }
                // If stop() ran while this query was in flight, the loop ends here.
                if (!running) return;
                // A dongle-voltage answer does not reset the miss count, so it
                // goes through the backoff check.
                if (voltageQueryPid) scheduleNextCycle();
                else pollNext();
            }

            @Override
            public void onUnsupported(ResponseStatus status) {
                if (status == ResponseStatus.UNSUPPORTED) {
                    // The car refuses this PID: drop it from the rotation.
                    dataHub.storeReading(new ObdReading(
                            current, Float.NaN, null, System.currentTimeMillis(), status));
                    // Removal matches by reference and leaves pollSet unchanged, so any later
                    // rebuild puts the PID back.
                    removeFromRotation(current);
                    misses = 0;
                } else {
                    // The PID stays in the rotation; a recent valid reading
                    // stays visible instead of being overwritten.
                    if (!isRecent(dataHub.getReading(current.key), System.currentTimeMillis())) {
                        dataHub.storeReading(new ObdReading(current, Float.NaN, null,
                                System.currentTimeMillis(), status));
                    }
                    // Any other status counts as a miss and leaves the PID in place.
                    misses++;
                    if (status == ResponseStatus.NO_DATA) markNoData(current);
                }
                if (running) scheduleNextCycle();
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, String.format(Locale.US,
                        "Query %s failed: %s", current.getCommandHex(), message));
                misses++;
                if (running) scheduleNextCycle();
            }
        };
        // The battery PID is read through the session's battery-voltage path.
        if (isBatteryPid(pid)) {
            session.readBatteryVoltage(pid, listener);
        } else {
            session.readPid(pid, listener);
        }
    }

    public final boolean pollSetContains(int code) {
        List<PidDefinition> defs = pollSet;
        if (defs == null) return false;
        for (PidDefinition d : defs) {
            if (d != null && codeOf(d) == code) return true;
        }
        return false;
    }

    public static boolean isFastPid(PidDefinition def) {
        return def != null && def.mode == 0x01
                && (def.pid == 0x0C || def.pid == 0x11 || def.pid == 0x45);
    }

    public static boolean isBatteryPid(PidDefinition def) {
        return def != null && def.mode == 0x01 && def.pid == 0x42;
    }

    public final void scheduleNextCycle() {
        // A silent bus should not be prodded at refresh rate: after
        // MISS_BACKOFF_AFTER straight misses, space the cycles out. A real
        // answer clears the counter and the loop drops back to full rate.
        if (misses >= MISS_BACKOFF_AFTER) {
            // The log fires only on the crossing itself. Every later miss reschedules without
            // logging.
            if (misses == MISS_BACKOFF_AFTER) {
                Log.i(TAG, "Bus not answering (" + misses + " consecutive misses)"
                        + " — backing off " + MISS_BACKOFF_MS + "ms between cycles");
            }
            // Clearing pending posts first keeps at most one delayed poll queued.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> { if (running) pollNext(); }, MISS_BACKOFF_MS);
            return;
        }
        pollNext();
    }

    /**
     * Rebuilds the rotation: slow PIDs first, then the fast PIDs repeated
     * {@link #FAST_BURST} times before each entry of the interleaved
     * other/slow tiers.
     */
    public final void rebuildRotation() {
        // 1. base: the current set without redundant entries.
        List<PidDefinition> base = dropRedundant(pollSet);
        // 2. sort by update rate; demoted FAST PIDs join the middle tier.
        List<PidDefinition> fast = new ArrayList<>(), fastRest = new ArrayList<>();
        List<PidDefinition> mid = new ArrayList<>(), slow = new ArrayList<>();
        for (PidDefinition d : base) {
            if (d == null) continue;
            switch (d.updateRate) {
                case FAST:
                    // Demoted FAST PIDs move to the mid tier. Of the FAST PIDs that remain, RPM,
                    // throttle and relative throttle lead fastAll.
                    if (lowSlotPids.contains(codeOf(d))) mid.add(d); else { if (isFastPid(d)) fast.add(d); else fastRest.add(d); }
                    break;
                case SLOW: slow.add(d); break;
                default: mid.add(d); break;
            }
        }
        List<PidDefinition> fastAll = new ArrayList<>();
        fastAll.addAll(fast);
        fastAll.addAll(fastRest);
        // Five mid entries go before each slow entry. If slow is empty the result is just mid, and
        // if mid is empty it is just slow.
        List<PidDefinition> rest = interleave(mid, slow);
        List<PidDefinition> out = new ArrayList<>();
        // Slow PIDs appear once at the head, ahead of the interleaved copy.
        out.addAll(slow);
        if (rest.isEmpty()) {
            out.addAll(fastAll);
        } else {
            for (PidDefinition restPid : rest) {
                // Example with fastAll [R], mid [M] and slow [S]: the rest list is M M M M M S,
                // and out is S followed by six groups of R×5 plus one rest entry, 37 entries in
                // total.
                for (int i = 0; i < FAST_BURST; i++) out.addAll(fastAll);
                out.add(restPid);
            }
        }
        synchronized (lock) {
            this.rotation = out;
            // Every rebuild restarts the loop at the head of the new rotation.
            cursor = 0;
        }
    }

    public final void removeFromRotation(PidDefinition def) {
        synchronized (lock) {
            List<PidDefinition> copy = new ArrayList<>(rotation.size());
            for (PidDefinition p : rotation) {
                if (p != def) copy.add(p);
            }
            rotation = copy;
            // Reset the cursor if it ran past the shortened rotation.
            if (cursor > copy.size()) cursor = 0;
        }
    }
}

/*
 * Measures main-thread work during a tracing window by installing a Printer on the main looper,
 * which reports the start and end of each dispatched message. Callers can also time their own
 * sections with elapsedSinceStart and recordSection. startTracing resets all counters and lists
 * under the lock and installs the Printer. stopTracing removes the Printer but keeps the collected
 * data for buildReport and logReport. Only messages and sections of 50 ms or more are kept, in two
 * lists that each hold the 12 longest, sorted longest first.
 */
package com.renvaren.dmdplayground.utils;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class StartupTimer {
    /**
     * Guards the counters, the in-flight message and both lists, which the looper thread and
     * report callers share.
     */
    public static final Object lock = new Object();

    public static long startTime;
    public static volatile boolean tracing;

    /**
     * Start time of the message being dispatched; 0 means none is in flight.
     */
    public static long dispatchStart;
    public static String currentMessage;
    public static int mainMessageCount;
    public static long busyTotal;
    private static final int MAX_ENTRIES = 12;
    private static final long SLOW_MAIN_MESSAGE_MS = 50L;

    public static final List<TimingEntry> slowMessages = new ArrayList<>();
    public static final List<TimingEntry> sectionTimings = new ArrayList<>();

    // A Printer invoked around every Handler.dispatchMessage on the main looper,
    // once with ">>>>> Dispatching to ..." and once with "<<<<< Finished to ...".
    public static final Printer messageLogger = message -> {
        // Each line is classified by its first character; null or short lines are ignored.
        if (message == null || message.length() < 5) return;
        long now = SystemClock.elapsedRealtime();
        char kind = message.charAt(0);
        if (kind == '>') {
            synchronized (lock) {
                dispatchStart = now;
                currentMessage = message;
            }
        } else if (kind == '<') {
            synchronized (lock) {
                // A finish with no recorded start, such as a message that began before tracing, is
                // not counted.
                if (dispatchStart == 0) return;
                long duration = now - dispatchStart;
                mainMessageCount++;
                busyTotal += duration;
                // For example, a 70 ms message adds 70 to busyTotal and adds an entry, while a 30
                // ms message is only counted.
                if (duration >= SLOW_MAIN_MESSAGE_MS) {
                    addEntry(slowMessages, new TimingEntry(duration, trimMessage(currentMessage)));
                }
                dispatchStart = 0;
                currentMessage = null;
            }
        }
    };

    /** Start mark for recordSection(); 0 when not tracing. */
    public static long elapsedSinceStart() {
        // Returning 0 when not tracing makes recordSection drop the section, so callers need no
        // tracing check of their own.
        return tracing ? SystemClock.elapsedRealtime() : 0L;
    }

    public static boolean isTracing() {
        return tracing;
    }

    public static void recordSection(String label, long startedAtMs) {
        if (startedAtMs == 0L) return;
        long duration = SystemClock.elapsedRealtime() - startedAtMs;
        // Sections under 50 ms are dropped, using the same threshold as slow messages.
        if (duration < SLOW_MAIN_MESSAGE_MS) return;
        synchronized (lock) {
            addEntry(sectionTimings, new TimingEntry(duration, label));
        }
    }

    public static void startTracing() {
        synchronized (lock) {
            // A second start while tracing keeps the current window and its data.
            if (tracing) return;
            startTime = SystemClock.elapsedRealtime();
            dispatchStart = 0;
            currentMessage = null;
            mainMessageCount = 0;
            busyTotal = 0L;
            slowMessages.clear();
            sectionTimings.clear();
            tracing = true;
        }
        try {
            // Installed after the reset, so the first callback sees cleared state; it replaces any
            // Printer already set on the main looper.
            Looper.getMainLooper().setMessageLogging(messageLogger);
        } catch (Throwable t) {
            Log.w("StartupTimings", "message logging unavailable: " + t.getMessage());
        }
    }

    public static void stopTracing() {
        // Only the flag and the Printer change; counts and lists stay for later reports.
        if (!tracing) return;
        tracing = false;
        try {
            Looper.getMainLooper().setMessageLogging(null);
        } catch (Throwable ignored) {
        }
    }

    public static long getElapsedTime() {
        synchronized (lock) {
            // startTime is not reset on stop, so after stopping this keeps growing from the last
            // start.
            return startTime == 0 ? 0L : SystemClock.elapsedRealtime() - startTime;
        }
    }

    public static void logReport() {
        for (String line : buildReport()) {
            Log.w("StartupTimings", line);
        }
    }

    public static List<String> buildReport() {
        List<String> lines = new ArrayList<>();
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            lines.add(String.format(Locale.US, "window %d ms: %d main messages, %d ms busy",
                    startTime == 0 ? 0L : now - startTime, mainMessageCount, busyTotal));
            // Reports a message still being dispatched, for example when the report is built from
            // inside a main-thread message.
            if (dispatchStart != 0) {
                lines.add(String.format(Locale.US, "running now %d ms: %s",
                        now - dispatchStart, trimMessage(currentMessage)));
            }
            for (TimingEntry entry : slowMessages) {
                lines.add(String.format(Locale.US, "msg %d ms: %s",
                        entry.durationMs, entry.label));
            }
            for (TimingEntry entry : sectionTimings) {
                lines.add(String.format(Locale.US, "section %d ms: %s",
                        entry.durationMs, entry.label));
            }
        }
        return lines;
    }

    // Keeps the text after "Dispatching to ", drops hex ids such as "{1a2b} "
    // and "@1a2b", and caps the result at 200 characters.
    public static String trimMessage(String message) {
        if (message == null) return "?";
        int dispatching = message.indexOf("Dispatching to ");
        // 15 is the length of "Dispatching to "; a line without that text is kept whole.
        String trimmed = dispatching < 0 ? message : message.substring(dispatching + 15);
        // For example, "Handler (X) {1a2b} null: 7" becomes "Handler (X) null: 7"; only lowercase
        // hex is matched.
        trimmed = trimmed.replaceAll("\\{[0-9a-f]+\\} ", "");
        trimmed = trimmed.replaceAll("@[0-9a-f]+", "");
        return trimmed.length() > 200 ? trimmed.substring(0, 200) : trimmed;
    }

    public static void addEntry(List<TimingEntry> entries, TimingEntry entry) {
        entries.add(entry);
        // Sorted longest first and then trimmed to 12, so a new entry shorter than all 12 kept
        // entries is dropped at once.
        Collections.sort(entries, (a, b) -> Long.compare(b.durationMs, a.durationMs));
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
    }

    public static final class TimingEntry {
        public final long durationMs;
        public final String label;

        public TimingEntry(long durationMs, String label) {
            this.durationMs = durationMs;
            this.label = label;
        }
    }
}

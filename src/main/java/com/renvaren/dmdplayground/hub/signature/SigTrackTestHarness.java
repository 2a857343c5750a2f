package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.hub.SignatureTrackApi;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Scriptable self-test for the sig_track pipeline. Walks through every
 * step of the normal path and reports each back as a pass/fail with a
 * short description.
 *
 * <p>Finds the GpxFile whose sig-track id matches the requested
 * sig_track_id, builds the resampled centerline, arms the tracker, feeds
 * synthetic Location objects at each sample, checks coverage, ends the
 * route and waits for the server to confirm completion, then optionally
 * sends a report POST.
 *
 * <p>The harness is single-shot — call run() once per sig_track. Logs to
 * logcat with the {@code sigtrack-test} tag so a single
 * {@code adb logcat -s sigtrack-test} filter shows the results.
 */
public class SigTrackTestHarness {

    public static final class StepResult {
        public final int step;
        public final String name;
        public final boolean passed;
        public final String detail;
        public StepResult(int step, String name, boolean passed, String detail) {
            this.step = step; this.name = name; this.passed = passed; this.detail = detail;
        }
    }

    /** Caller-provided hook passed through the launcher; declares no methods. */
    public interface HarnessCallback {
    }

    public final Context appContext;
    public final MapScreen modules;
    public final String sigTrackId;
    public final boolean submitReport;
    public final HandlerThread thread;
    public final Handler handler;
    public final List<StepResult> results = new ArrayList<>();

    public SigTrackTestHarness(Context ctx, MapScreen modules, String sigTrackId,
                               boolean submitReport, HarnessCallback callback) {
        this.appContext = ctx.getApplicationContext();
        this.modules = modules;
        this.sigTrackId = sigTrackId;
        this.submitReport = submitReport;
        this.thread = new HandlerThread("SigTrackTest");
        this.thread.setDaemon(true);
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /** Convenience launcher. */
    public static void run(Context ctx, MapScreen modules, String sigTrackId,
                           boolean submitReport, HarnessCallback cb) {
        SigTrackTestHarness h = new SigTrackTestHarness(ctx, modules, sigTrackId, submitReport, cb);
        // execute runs on the harness's own thread, so its sleeps and waits never block the
        // caller.
        h.handler.post(h::execute);
    }

    // ── Steps ────────────────────────────────────────────────────────────────

    public final void execute() {
        Log.i("sigtrack-test", "╔═══════════════════════════════════════════");
        Log.i("sigtrack-test", "║ SigTrack test harness — start");
        Log.i("sigtrack-test", "║ target sig_track_id=" + sigTrackId);
        Log.i("sigtrack-test", "║ submitReport=" + submitReport);
        Log.i("sigtrack-test", "╠═══════════════════════════════════════════");

        // 1 ── load the GpxFile by sig id
        GpxFile track = findGpxFile(sigTrackId);
        if (track == null) {
            recordStep(1, "find file in gpxDataStore by sig id", false,
                    "no GpxFile in store has signatureTrackId=" + sigTrackId);
            printSummary();
            return;
        }
        recordStep(1, "find file in gpxDataStore by sig id", true,
                "found '" + track.getName() + "' fileId=" + track.getId());

        // 2 ── sample centerline
        List<double[]> raw = CenterlineSampler.collectPoints(track);
        List<double[]> samples = CenterlineSampler.resample(raw);
        if (samples.isEmpty()) {
            recordStep(2, "centerline sampled", false,
                    "0 samples — file has no usable polyline");
            printSummary();
            return;
        }
        recordStep(2, "centerline sampled", true,
                samples.size() + " samples @ 50.0 m spacing");

        // 3+4 ── arm tracker + feed synthetic GPS samples
        SigTrackTracker tracker = modules != null ? modules.getSignatureTrackTracker() : null;
        if (tracker == null) {
            recordStep(3, "arm tracker", false,
                    "ModulesManager.getSignatureTrackTracker() returned null");
            printSummary();
            return;
        }
        // Arming is posted to the tracker thread and returns at once, so the state file is polled
        // for below.
        tracker.onNavigationStarted(track);
        // Wait for beginTrack() to actually persist state before feeding fixes.
        long deadline = System.currentTimeMillis() + 5_000L;
        SignatureTrackState state = null;
        while (System.currentTimeMillis() < deadline) {
            // Polls every 50 ms for up to 5 s. A state file left by an earlier run also satisfies
            // this at once.
            state = tracker.getStore().load(sigTrackId);
            if (state != null) break;
            sleep(50);
        }
        if (state == null) {
            recordStep(3, "arm tracker", false,
                    "tracker did not persist a state file after onNavigationStarted within 5000ms (centerline sampling stalled?)");
            printSummary();
            return;
        }
        recordStep(3, "arm tracker", true,
                "state file present, " + state.cellCount() + " samples, "
                        + String.format(Locale.US, "%.1f%% pre-existing coverage",
                        state.coveragePercent()));

        // Synthetic GPS feed — one fix per centerline sample. The delay only
        // paces the harness; the tracker doesn't depend on it.
        long interFixDelayMs = 50;
        // setAltitude(0) makes hasAltitude true, but the tracker treats 0.0 as no altitude, so
        // trail points carry no altitude.
        double altitude = 0;
        long tStart = System.currentTimeMillis();
        for (int i = 0; i < samples.size(); i++) {
            double[] s = samples.get(i);
            Location fix = new Location("sigtrack-test");
            fix.setLatitude(s[0]);
            fix.setLongitude(s[1]);
            fix.setAltitude(altitude);
            fix.setAccuracy(5f);
            // Milliseconds; the tracker divides by 1000, so at 50 ms pacing about 20 fixes share
            // each second.
            fix.setTime(System.currentTimeMillis());
            tracker.onLocation(fix);
            // The feed takes at least samples × 50 ms, e.g. 200 samples take 10 s or more.
            sleep(interFixDelayMs);
        }
        long tElapsed = System.currentTimeMillis() - tStart;
        recordStep(4, "synthetic GPS feed", true,
                samples.size() + " samples in " + tElapsed + " ms");

        // 5 ── give the background thread a moment, then check coverage.
        sleep(500);
        // Reads the persisted state, which reflects only saves already run on the tracker thread.
        SignatureTrackState curr = tracker.getStore().load(sigTrackId);
        double coverage = curr != null ? curr.coveragePercent() : 0;
        // With no state, 80 is reported as the threshold.
        int threshold   = curr != null ? curr.serverThreshold : 80;
        // Pass is judged against the threshold value, which is also reported.
        recordStep(5, "coverage crossed threshold", coverage >= threshold,
                String.format(Locale.US, "local coverage=%.1f%%, threshold=%d%%",
                        coverage, threshold));

        // 6 ── end the route, then poll up to 60 s for the server to confirm completion.
        tracker.onNavigationEnded(0);
        long confirmDeadline = System.currentTimeMillis() + 60_000L;
        SignatureTrackState confirmed = null;
        // Sleeps before each poll: 500 ms steps, up to about 120 polls in 60 s.
        while (System.currentTimeMillis() < confirmDeadline) {
            sleep(500);
            confirmed = tracker.getStore().load(sigTrackId);
            if (confirmed != null && confirmed.isServerCompleted()) break;
        }
        boolean serverConfirmed = confirmed != null && confirmed.isServerCompleted();
        recordStep(6, "completion POST + server confirm", serverConfirmed,
                serverConfirmed
                        ? "server_completed_at=" + confirmed.serverCompletedAt + " best_coverage_pct="
                                + String.format(Locale.US, "%.1f", confirmed.bestCoveragePct)
                        : "timeout after 60s waiting for server_completed_at");

        // 7 ── report POST (optional)
        if (submitReport) {
            postReport(track);
        } else {
            Log.i("sigtrack-test", "║ 7. report POST              ── SKIP (submitReport=false)");
        }

        printSummary();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Reflect into the modules object's gpxDataStore field to find a GpxFile
     *  with the requested sig_track_id. */
    public final GpxFile findGpxFile(String sigId) {
        if (modules == null) return null;
        try {
            // Looked up by field name; if the field or a public getAllFiles() isn't found, the
            // catch returns null and step 1 fails.
            Field f = modules.getClass().getDeclaredField("gpxStore");
            f.setAccessible(true);
            Object store = f.get(modules);
            if (store == null) return null;
            java.lang.reflect.Method m = store.getClass().getMethod("getAllFiles");
            @SuppressWarnings("unchecked")
            List<GpxFile> all = (List<GpxFile>) m.invoke(store);
            if (all == null) return null;
            for (GpxFile g : all) {
                if (g == null) continue;
                if (sigId.equals(g.getSignatureTrackId())) return g;
            }
        } catch (Throwable ignored) {
            // Any reflection or cast failure ends in a null result, not an exception.
            Log.w("sigtrack-test", "reflection lookup failed: " + ignored.getMessage());
        }
        return null;
    }

    public final void postReport(GpxFile track) {
        if (modules == null) {
            recordStep(7, "report POST", false, "modules null");
            return;
        }
        SignatureTrackApi api = modules.getSignatureTrackApi();
        if (api == null) {
            recordStep(7, "report POST", false, "SignatureTrackApi null");
            return;
        }
        SignatureTrackApi.ReportPayload p = new SignatureTrackApi.ReportPayload(
                sigTrackId, "other",
                "[automated test] DMD-Next sig-track integration probe. "
                        + "Please disregard / mark solved.");
        // Wait on a monitor (up to 15 s) so the result line lands before the summary.
        final boolean[] done = {false};
        final boolean[] success = {false};
        final String[] msg = {""};
        api.submitReport(p, new SignatureTrackApi.ReportListener() {
            @Override public void onSuccess(SignatureTrackApi.ReportResult r) {
                // Written before the synchronized block; the monitor makes them visible to the
                // waiting thread.
                success[0] = true; msg[0] = "report_id=" + r.reportId;
                synchronized (done) { done[0] = true; done.notifyAll(); }
            }
            @Override public void onError(int code, String m) {
                success[0] = false; msg[0] = "http=" + code + " err=" + m;
                synchronized (done) { done[0] = true; done.notifyAll(); }
            }
        });
        synchronized (done) {
            // If the callback already ran, no wait happens. On a 15 s timeout, success stays false
            // and the message is empty.
            try { if (!done[0]) done.wait(15_000); }
            catch (InterruptedException ignored) {}
        }
        recordStep(7, "report POST", success[0], msg[0]);
    }

    public final void recordStep(int step, String name, boolean passed, String detail) {
        StepResult r = new StepResult(step, name, passed, detail);
        results.add(r);
        String tag = passed ? "── PASS" : "── FAIL";
        // Names are padded to 30 characters so the PASS/FAIL column lines up.
        String line = String.format(Locale.US, "║ %d. %-30s %s   %s", step, name, tag, detail);
        if (passed) Log.i("sigtrack-test", line);
        else        Log.w("sigtrack-test", line);
    }

    public final void sleep(long ms) {
        // An interrupt is swallowed, so the sleep can end early.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    public final void printSummary() {
        int pass = 0;
        for (StepResult r : results) if (r.passed) pass++;
        Log.i("sigtrack-test",
                "╠═══════════════════════════════════════════");
        Log.i("sigtrack-test", String.format(Locale.US,
                "║ SUMMARY: %d/%d passed", pass, results.size()));
        Log.i("sigtrack-test",
                "╚═══════════════════════════════════════════");
        // Every exit path of execute ends here, so this also stops the harness thread.
        thread.quitSafely();
    }
}

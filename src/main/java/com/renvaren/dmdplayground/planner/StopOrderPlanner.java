/*
 * Runs the Reorder Stops panel, from stop picking through street routing to saving a new stop
 * order. startPlanning builds the panel, and refreshUi redraws the rows, toggles, status line and
 * action button from phase, status, selected and result. The action button first calls
 * startRouting: routeLegs serves legs from legCache, and routeNextLeg routes the misses one at a
 * time, each router callback starting the next. advanceRouting re-solves after each batch and may
 * route more legs before showResult compares totals; saveStopOrder then maps the tour to stop IDs.
 * Every asynchronous step checks generation, which closing the panel or starting a new run
 * increments.
 */
package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The "Reorder Stops" planner panel: the user picks the stops to reorder, the street
 * legs between them are routed, and the optimized order can then be saved back.
 * The ordering itself is done by {@link RouteOptimizer}; this class is UI + street
 * legs + glue.
 */
public final class StopOrderPlanner {

    public final Context context;
    public final FrameLayout container;
    public final BRouterClient router;
    /**
     * Supplies the remembered end and metric modes at construction; both are written back whenever
     * a mode button is pressed.
     */
    public final PlannerPrefs prefs;
    public final PlannerHost host;
    public final DialogManager panel;

    /** Stops selected for reordering; cleared every time the panel opens. */
    public final Set<Integer> selected = new HashSet<>();

    /**
     * Set by startPlanning and cleared only by the panel's dismiss callback; it blocks a second
     * open and decides whether dismiss() does anything.
     */
    public boolean open;
    /**
     * The enum ordinals index endButtons and metricButtons in refreshUi, so the button labels must
     * stay in enum declaration order.
     */
    public RouteOptimizer.StartMode stopEnd;
    public RouteOptimizer.CostMode metric;
    /** Bumped on close and on each routing run; callbacks with a stale value are ignored. */
    public int generation;

    /**
     * PICK goes to ROUTING in startRouting and to RESULT in showResult; resetResult, a host that
     * can no longer route, or a run with no routed leg returns it to PICK.
     */
    public enum PlanPhase {PICK, ROUTING, RESULT}

    public PlanPhase phase = PlanPhase.PICK;
    /**
     * When non-null it overrides the status line; null lets refreshUi show the selection summary
     * while picking.
     */
    public String status;
    public TextView statusView, actionButton;
    public LinearLayout stopList;
    /**
     * Problem and result of the last run; saveStopOrder needs both, and resetResult clears them
     * when leaving RESULT.
     */
    public RouteOptimizer.RouteProblem request;
    public Map<String, RouteOptimizer.LegCost> legCosts;
    public RouteOptimizer.RouteResult result;

    /**
     * Routing reuse: (from,to,profile,options) → leg cost. It survives panel
     * close/reopen; failed legs are stored too (as null).
     */
    public final Map<String, RouteOptimizer.LegCost> legCache = new HashMap<>();

    /**
     * Filled by buildModeButtons in label order and cleared on each open, so refreshUi styles only
     * the current panel's buttons.
     */
    public final List<TextView> endButtons = new ArrayList<>();
    public final List<TextView> metricButtons = new ArrayList<>();

    public StopOrderPlanner(Context context, FrameLayout container, BRouterClient router,
                            PlannerPrefs prefs, PlannerHost host) {
        this.context = context;
        this.container = container;
        this.router = router;
        this.prefs = prefs;
        this.host = host;
        // One panel manager is created here and reused for every open.
        this.panel = new DialogManager(context);
        // loadStopEnd falls back to KEEP and loadMetric to DISTANCE when nothing valid is stored.
        this.stopEnd = prefs.loadStopEnd();
        this.metric = prefs.loadMetric();
    }

    /**
     * Point i is stop i as [latitude, longitude], so tour vertices and leg keys can index the
     * host's stop list directly.
     */
    public static List<double[]> toPoints(List<PlannerWaypoint> stops) {
        List<double[]> points = new ArrayList<>(stops.size());
        for (PlannerWaypoint s : stops) {
            points.add(new double[]{s.getPoint().getLatitude(), s.getPoint().getLongitude()});
        }
        return points;
    }

    public void startPlanning() {
        // A second call while the panel is showing is ignored.
        if (open) return;
        // With fewer than three stops there is nothing to reorder; for example two stops only show
        // the error and open nothing.
        if (host.stops().size() < 3) {
            host.showError(context.getString(R.string.planner_stop_order_missing));
            return;
        }
        open = true;
        // The selection starts empty on every open, but legCache is kept, so legs routed earlier
        // are reused.
        selected.clear();
        phase = PlanPhase.PICK;
        status = null;

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(ThemeUtils.createLabel(context, context.getString(R.string.planner_stop_order_instruction)));
        body.addView(makeLabel(context.getString(R.string.stop_order_destination_hint)));
        stopList = new LinearLayout(context);
        stopList.setOrientation(LinearLayout.VERTICAL);
        body.addView(stopList);

        body.addView(spacer(12));
        body.addView(ThemeUtils.createLabel(context, context.getString(R.string.stop_order_end_label)));
        endButtons.clear();
        body.addView(buildModeButtons(endButtons,
                new int[]{R.string.stop_order_mode_keep, R.string.stop_order_mode_open,
                        R.string.stop_order_mode_destination}, mode -> {
                    // Button index i selects StartMode.values()[i]; both modes are saved in one
                    // write, and any shown result is dropped because it was computed under the old
                    // mode.
                    stopEnd = RouteOptimizer.StartMode.values()[mode];
                    prefs.saveStopOrder(stopEnd, metric);
                    resetResult();
                }));

        body.addView(spacer(12));
        body.addView(ThemeUtils.createLabel(context, context.getString(R.string.stop_order_metric_label)));
        metricButtons.clear();
        body.addView(buildModeButtons(metricButtons,
                new int[]{R.string.stop_order_metric_shortest, R.string.stop_order_metric_fastest},
                mode -> {
                    // Button index i selects CostMode.values()[i]; the result is reset because
                    // totals and the chosen tour depend on the metric.
                    metric = RouteOptimizer.CostMode.values()[mode];
                    prefs.saveStopOrder(stopEnd, metric);
                    resetResult();
                }));

        body.addView(spacer(12));
        statusView = new TextView(context);
        statusView.setTextColor(ThemeUtils.getTextPrimaryColor());
        statusView.setTextSize(DisplayUtils.applyScale(15f));
        statusView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(statusView);
        body.addView(statusView);

        // The label and enabled state set here are overwritten by refreshUi according to phase.
        actionButton = TintHelper.makeTintButton(context,
                context.getString(R.string.planner_optimize_order_action), 0xFF00B4FF,
                v -> onActionClicked());
        TextView cancel = TintHelper.makeTintButton(context,
                context.getString(R.string.write_back_cancel), 0xB3FFFFFF,
                v -> panel.dismissCurrent());

        // Runs before the panel is shown so the status line and action button start in a
        // consistent state.
        refreshUi();
        panel.showOverlayPanel(container, context.getString(R.string.stop_order_title), body,
                Arrays.asList(actionButton, cancel),
                Arrays.asList(0xFF00B4FF, 0xB3FFFFFF),
                () -> {
                    // Closing bumps generation, so pending leg callbacks and a pending showResult
                    // see a stale value and stop.
                    open = false;
                    generation++;
                });
    }

    public final void refreshUi() {
        // stopList stays null until startPlanning builds the panel, so earlier calls do nothing.
        if (stopList == null) return;

        List<PlannerWaypoint> stops = host.stops();
        stopList.removeAllViews();
        for (int i = 0; i < stops.size(); i++) {
            stopList.addView(buildStopView(stops.get(i), i, stops.size()));
        }

        for (int i = 0; i < endButtons.size(); i++) {
            styleToggle(endButtons.get(i), stopEnd.ordinal() == i);
        }
        for (int i = 0; i < metricButtons.size(); i++) {
            styleToggle(metricButtons.get(i), metric.ordinal() == i);
        }

        // Status line: an explicit status, else (while picking) the selection summary
        // or the reason the selection can't be routed.
        String text = status;
        // While picking, the problem is rebuilt from the live stops: "too_many" gets its own
        // message, any other non-null status counts as too few, and otherwise the freed-stop count
        // is shown.
        if (text == null && phase == PlanPhase.PICK) {
            RouteOptimizer.RouteProblem p = currentRequest();
            if ("too_many".equals(p.status)) {
                text = context.getString(R.string.stop_order_too_many, 30);
            } else if (p.status != null) {
                text = context.getString(R.string.stop_order_too_few);
            } else {
                text = context.getResources().getQuantityString(
                        R.plurals.stop_order_selected, p.freeCount, p.freeCount);
            }
        }
        statusView.setText(text != null ? text : "");

        // An unchanged result leaves the optimize label on a disabled button; only a changed tour
        // offers saving.
        boolean improved = phase == PlanPhase.RESULT && result != null && result.changed;
        actionButton.setText(context.getString(
                phase == PlanPhase.RESULT && improved
                        ? R.string.planner_optimize_order_save
                        : R.string.planner_optimize_order_action));
        // In ROUTING the button is always disabled, because improved needs phase RESULT.
        boolean enabled = phase == PlanPhase.PICK ? currentRequest().status == null : improved;
        actionButton.setEnabled(enabled);
        actionButton.setAlpha(enabled ? 1f : 0.4f);
    }

    public final void onActionClicked() {
        // If the host cannot route, the click is ignored in every phase.
        if (!host.canRoute()) return;
        if (phase == PlanPhase.PICK) {
            startRouting();
        } else if (phase == PlanPhase.RESULT && result != null && result.changed) {
            saveStopOrder();
        }
    }

    public final void startRouting() {
        RouteOptimizer.RouteProblem problem = currentRequest();
        // A selection that cannot form a problem starts nothing.
        if (problem.status != null) return;
        // Incrementing here invalidates callbacks from any earlier run that is still in flight.
        int gen = ++generation;
        RoutingProfile profile = host.currentProfile();
        // Fresh per run and keyed by edgeKey; filled from legCache hits and from router replies,
        // with failures stored as null.
        Map<String, RouteOptimizer.LegCost> costs = new HashMap<>();
        request = problem;
        legCosts = costs;
        result = null;
        phase = PlanPhase.ROUTING;
        // Shared by every pass, so the routing status keeps counting up while later passes add
        // their misses to the total.
        int[] progress = {0, 0}; // done, total
        int[] rounds = {0};      // refinement passes used
        // The completion callback is re-invoked for the refinement rounds;
        // a Runnable[] lets it reference itself.
        final Runnable[] self = new Runnable[1];
        // The same runnable serves as the completion of the first pass and of each refinement
        // pass.
        final Runnable done = () -> advanceRouting(this, gen, problem, costs, rounds, profile, progress, self);
        self[0] = done;
        // The first pass routes every edge listed in the problem.
        routeLegs(problem, problem.edges, profile, costs, gen, progress, done);
    }

    /**
     * Runs after each batch of routed legs: solves on the costs known so far, routes the
     * provisional tour's still-unrouted legs (at most two extra passes), then routes the
     * remaining legs of a changed tour and shows the result.
     */
    public static void advanceRouting(StopOrderPlanner planner, int gen,
                                      RouteOptimizer.RouteProblem problem,
                                      Map<String, RouteOptimizer.LegCost> costs,
                                      int[] rounds, RoutingProfile profile, int[] progress,
                                      Runnable[] self) {
        if (gen != planner.generation) {
            return;
        }
        // The cost function is rebuilt from the legs known so far, and the current metric is read
        // at each round.
        RouteOptimizer.PairCost cost = RouteOptimizer.makeCostFunction(problem, costs, planner.metric);
        RouteOptimizer.RouteResult provisional = RouteOptimizer.solve(problem, cost);
        // At most two refinement passes: each one routes the provisional tour's unknown legs,
        // increments rounds and re-enters through self; after that the code continues even if legs
        // are still missing.
        if (rounds[0] < 2) {
            List<int[]> unrouted = new ArrayList<>();
            for (int[] e : RouteOptimizer.collectEdges(problem, provisional.tour)) {
                // A leg counts as known in either direction, and a failed leg (null value) also
                // counts, since containsKey is used.
                if (!costs.containsKey(RouteOptimizer.edgeKey(e[0], e[1]))
                        && !costs.containsKey(RouteOptimizer.edgeKey(e[1], e[0]))) {
                    unrouted.add(e);
                }
            }
            if (!unrouted.isEmpty()) {
                rounds[0]++;
                planner.routeLegs(problem, unrouted, profile, costs, gen, progress, self[0]);
                return;
            }
        }
        List<int[]> stillUnrouted = new ArrayList<>();
        // Only a changed tour gets this last pass, and it checks the exact direction, so a leg
        // known only in reverse is routed in its own direction; an unchanged tour passes an empty
        // list, which goes straight to showResult.
        if (provisional.changed) {
            for (int[] e : RouteOptimizer.collectEdges(problem, provisional.tour)) {
                if (!costs.containsKey(RouteOptimizer.edgeKey(e[0], e[1]))) {
                    stillUnrouted.add(e);
                }
            }
        }
        // The result shown is the provisional tour from this final solve, not a re-solve with the
        // last legs.
        planner.routeLegs(problem, stillUnrouted, profile, costs, gen, progress,
                () -> planner.showResult(problem, costs, provisional));
    }

    public final void routeLegs(RouteOptimizer.RouteProblem problem, List<int[]> pairs,
                                RoutingProfile profile, Map<String, RouteOptimizer.LegCost> costs,
                                int gen, int[] progress, Runnable done) {
        // Cached legs skip the routing loop; progress[1] grows by the misses only.
        List<int[]> misses = new ArrayList<>();
        for (int[] e : pairs) {
            String ck = legKey(problem, e[0], e[1], profile);
            if (legCache.containsKey(ck)) {
                // A cache hit copies the stored value, which can be null for a leg that failed
                // earlier, so failed legs are not retried while legCache holds them.
                costs.put(RouteOptimizer.edgeKey(e[0], e[1]), legCache.get(ck));
            } else {
                misses.add(e);
            }
        }
        // The total grows only by misses; for example 6 pairs with 2 cached add 4.
        progress[1] += misses.size();
        routeNextLeg(problem, misses, 0, profile, costs, gen, progress, done);
    }

    /** Content-derived leg identity: endpoints, profile and options. */
    public static String legKey(RouteOptimizer.RouteProblem problem, int a, int b,
                                RoutingProfile profile) {
        // The key is directional (a to b differs from b to a) and combines both coordinates at six
        // decimals, the profile name, and the options' hashCode, with 0 for null options.
        double[] pa = problem.points.get(a);
        double[] pb = problem.points.get(b);
        String opt = profile.getOptions();
        return String.format(Locale.US, "%.6f,%.6f>%.6f,%.6f|%s|%d",
                pa[0], pa[1], pb[0], pb[1], profile.getProfile(),
                opt == null ? 0 : opt.hashCode());
    }

    public final void routeNextLeg(RouteOptimizer.RouteProblem problem, List<int[]> pairs, int index,
                                   RoutingProfile profile, Map<String, RouteOptimizer.LegCost> costs,
                                   int gen, int[] progress, Runnable done) {
        // A closed panel or a newer run has bumped generation, so this chain stops. A host that
        // can no longer route also ends it here and returns the panel to picking; done is never
        // called.
        if (gen != generation) return;
        // Costs gathered so far remain in legCache, so a later run reuses them.
        if (!host.canRoute()) {
            phase = PlanPhase.PICK;
            status = null;
            refreshUi();
            return;
        }
        // All legs of this batch are done; done either re-enters advanceRouting or shows the
        // result.
        if (index >= pairs.size()) {
            done.run();
            return;
        }
        // Shows the 1-based number of the leg being routed and the total; for progress {2, 5} the
        // arguments are 3 and 5.
        status = context.getString(R.string.stop_order_routing, progress[0] + 1, progress[1]);
        refreshUi();
        int ai = pairs.get(index)[0];
        int bi = pairs.get(index)[1];
        double[] pa = problem.points.get(ai);
        double[] pb = problem.points.get(bi);
        String ck = legKey(problem, ai, bi, profile);
        BRouterClient.RouteCallback callback = new BRouterClient.RouteCallback() {
            // Stays -1 until onDistance reports; only a positive value is passed to estimateCost,
            // otherwise 0.
            private double brouterDistance = -1;

            @Override
            public void onRoute(List geometry, List waypoints) {
                // The leg length comes from the returned geometry; a zero length is stored as a
                // failed leg.
                double distance = Route.pathLength(geometry);
                double seconds = profile.estimateCost(brouterDistance > 0 ? brouterDistance : 0, distance);
                // If the estimate is not positive, time falls back to distance / 15.0; for example
                // 3000 m gives 200 s.
                complete(distance > 0
                        ? new RouteOptimizer.LegCost(distance, seconds > 0 ? seconds : distance / 15.0)
                        : null);
            }

            @Override
            public void onDistance(double distanceMeters) {
                brouterDistance = distanceMeters;
            }

            @Override
            public void onError(String error) {
                // The failure is logged and stored as null, so the chain still moves on to the
                // next leg.
                Log.w("PlannerStopOrder", "Leg " + ai + ">" + bi + " not routed: " + error);
                complete(null);
            }

            /** Records the outcome (failures as null) and moves on to the next leg. */
            private void complete(RouteOptimizer.LegCost cost) {
                // Each leg is started only after the previous one finishes, from inside its
                // callback, so the router handles one request at a time.
                legCache.put(ck, cost);
                costs.put(RouteOptimizer.edgeKey(ai, bi), cost);
                progress[0]++;
                routeNextLeg(problem, pairs, index + 1, profile, costs, gen, progress, done);
            }
        };
        // A two-point request; altitude and time are set to zero.
        List<GpxPoint> pair = Arrays.asList(new GpxPoint(pa[0], pa[1], 0.0, 0L),
                new GpxPoint(pb[0], pb[1], 0.0, 0L));
        String options = profile.getOptions();
        // Non-empty options use the adventure call; null or empty options use the plain route
        // call.
        if (options != null && !options.isEmpty()) {
            router.calculateAdventureRoute(pair, profile.getProfile(), options, callback);
        } else {
            router.calculateRoute(pair, profile.getProfile(), callback);
        }
    }

    /** Drops any shown result and status and returns to stop picking. */
    public final void resetResult() {
        // Outside RESULT only the status is cleared; request and result are kept.
        if (phase == PlanPhase.RESULT) {
            phase = PlanPhase.PICK;
            result = null;
            request = null;
        }
        status = null;
        refreshUi();
    }

    public final RouteOptimizer.RouteProblem currentRequest() {
        // Rebuilt on each call from the live stops, the selection and stopEnd, so refreshUi and
        // startRouting always see the current state.
        return RouteOptimizer.buildProblem(toPoints(host.stops()), selected, stopEnd);
    }

    public void dismiss() {
        if (open) {
            // Dismissing triggers the panel's close callback, which resets open and bumps
            // generation.
            panel.dismissCurrent();
        }
    }

    public boolean isOpen() {
        return open;
    }

    // ── Result + persist ──────────────────────────────────────────────────

    public final void showResult(RouteOptimizer.RouteProblem problem,
                                 Map<String, RouteOptimizer.LegCost> costs,
                                 RouteOptimizer.RouteResult chosen) {
        // Without a single routed leg there is nothing to compare.
        boolean anyRouted = false;
        // Null entries are failed legs; only a non-null cost counts as routed.
        for (RouteOptimizer.LegCost cost : costs.values()) {
            anyRouted |= cost != null;
        }
        if (!anyRouted) {
            phase = PlanPhase.PICK;
            status = context.getString(R.string.planner_legs_incomplete);
            refreshUi();
            return;
        }

        // problem.tour is taken as the current order, and chosen.tour as the proposal; each total
        // is {distance, seconds}.
        double[] oldTotals = routeTotals(problem, costs, problem.tour);
        double[] newTotals = routeTotals(problem, costs, chosen.tour);
        // A changed tour that isn't at least one unit better in the chosen metric
        // falls back to the current order.
        boolean notBetter = metric == RouteOptimizer.CostMode.TIME
                ? newTotals[1] >= oldTotals[1] - 1.0
                : newTotals[0] >= oldTotals[0] - 1.0;
        // For example, an old distance of 12000 and a new one of 11999.5 is not better, since
        // 11999.5 >= 11999.0, so the fallback below is used.
        RouteOptimizer.RouteResult shown = chosen;
        if (chosen.changed && notBetter) {
            // Solves again with a zero cost for every pair and recomputes the proposed totals for
            // that tour.
            shown = RouteOptimizer.solve(problem, (pa, pb) -> 0.0);
            newTotals = routeTotals(problem, costs, shown.tour);
        }
        result = shown;
        phase = PlanPhase.RESULT;
        StringBuilder message = new StringBuilder();
        // With an unchanged tour, only the old totals are reported.
        if (!shown.changed) {
            message.append(context.getString(metric == RouteOptimizer.CostMode.TIME
                            ? R.string.stop_order_already_fastest
                            : R.string.stop_order_already_shortest,
                    formatKm(oldTotals[0]), RouteEditorView.formatDuration(oldTotals[1])));
        } else {
            message.append(context.getString(R.string.stop_order_current,
                    formatKm(oldTotals[0]), RouteEditorView.formatDuration(oldTotals[1])));
            message.append('\n');
            message.append(context.getString(R.string.stop_order_proposed,
                    formatKm(newTotals[0]), RouteEditorView.formatDuration(newTotals[1])));
            // Signed deltas: savings and extra costs in distance and time.
            List<String> deltas = new ArrayList<>();
            // The differences are in metres, as formatKm divides by 1000; so 50 means 50 m. For
            // example, 12400 old and 12000 new gives 400, a saving; a difference under 60 s is not
            // reported.
            double km = oldTotals[0] - newTotals[0];
            double seconds = oldTotals[1] - newTotals[1];
            if (km > 50) deltas.add(context.getString(R.string.stop_order_saves_km, formatKm(km)));
            if (seconds >= 60) deltas.add(context.getString(R.string.stop_order_saves_time,
                    RouteEditorView.formatDuration(seconds)));
            if (km < -50) deltas.add(context.getString(R.string.stop_order_costs_km, formatKm(-km)));
            if (seconds <= -60) deltas.add(context.getString(R.string.stop_order_costs_time,
                    RouteEditorView.formatDuration(-seconds)));
            if (!deltas.isEmpty()) {
                message.append('\n').append(TextUtils.join(", ", deltas));
            }
            message.append('\n').append(describeStops(problem, shown.tour));
            if (!shown.exact) {
                message.append('\n').append(context.getString(R.string.stop_order_heuristic_note));
            }
        }
        // Added whenever the metric is TIME and the costs pass isUniformRatio, whether or not the
        // tour changed.
        if (metric == RouteOptimizer.CostMode.TIME
                && RouteOptimizer.isUniformRatio(costs)) {
            message.append('\n').append(context.getString(R.string.stop_order_time_proxy_note));
        }
        int unrouted = 0;
        // For each tour edge, the direction present in costs is chosen, else the reversed one; a
        // null value there means the leg failed or was never routed, and it sets the flag.
        for (int[] e : RouteOptimizer.collectEdges(problem, shown.tour)) {
            int lo = costs.containsKey(RouteOptimizer.edgeKey(e[0], e[1])) ? e[0] : e[1];
            int hi = lo == e[0] ? e[1] : e[0];
            if (costs.get(RouteOptimizer.edgeKey(lo, hi)) == null) {
                unrouted = 1;
            }
        }
        if (unrouted != 0) {
            message.append('\n').append(context.getString(R.string.stop_order_unrouted_note));
        }
        // Takes precedence over the selection summary in refreshUi, so this text stays until a
        // reset.
        status = message.toString();
        refreshUi();
    }

    /**
     * Sums both cost functions over the tour's edges and returns {distance, seconds}, whatever
     * metric is active.
     */
    public static double[] routeTotals(RouteOptimizer.RouteProblem problem,
                                       Map<String, RouteOptimizer.LegCost> costs, int[] tour) {
        RouteOptimizer.PairCost distance = RouteOptimizer.makeCostFunction(problem, costs,
                RouteOptimizer.CostMode.DISTANCE);
        RouteOptimizer.PairCost time = RouteOptimizer.makeCostFunction(problem, costs,
                RouteOptimizer.CostMode.TIME);
        double km = 0;
        double seconds = 0;
        for (int[] e : RouteOptimizer.collectEdges(problem, tour)) {
            km += distance.cost(e[0], e[1]);
            seconds += time.cost(e[0], e[1]);
        }
        return new double[]{km, seconds};
    }

    /**
     * Describes the proposed order over the freed span plus one neighbour on each side,
     * with ellipses where the tour is clipped.
     */
    public final String describeStops(RouteOptimizer.RouteProblem problem, int[] tour) {
        // The window runs from one position before the first freed index to one after the last,
        // clamped to the tour; for freeIndices {2, 4} and a tour of length 7 it shows positions 1
        // to 5, with an ellipsis on each side.
        int first = Math.max(0, problem.freeIndices[0] - 1);
        int last = Math.min(tour.length - 1, problem.freeIndices[problem.freeIndices.length - 1] + 1);
        StringBuilder label = new StringBuilder();
        if (first > 0) label.append("… ");
        for (int p = first; p <= last; p++) {
            if (p > first) label.append(" → ");
            int v = tour[p];
            // Stops print as 1-based numbers like the list rows; any vertex at or above pointCount
            // gets the handling-start label.
            label.append(v < problem.pointCount
                    ? String.valueOf(v + 1)
                    : context.getString(R.string.stop_order_handling_start));
        }
        if (last < tour.length - 1) label.append(" …");
        return context.getString(R.string.stop_order_reads, label.toString());
    }

    public final void saveStopOrder() {
        RouteOptimizer.RouteProblem problem = this.request;
        RouteOptimizer.RouteResult chosen = this.result;
        // Nothing is saved unless a run has left both a problem and a result.
        if (problem == null || chosen == null) return;
        List<PlannerWaypoint> stops = host.stops();
        if (stops.size() != problem.pointCount) {
            // The stop list changed since routing; the tour's indices no longer apply.
            resetResult();
            return;
        }
        List<String> newOrder = new ArrayList<>(problem.pointCount);
        boolean destinationInside = false;
        // Tour vertices below pointCount become stop IDs in tour order; the vertex equal to
        // pointCount adds no ID and only sets destinationInside.
        for (int vertex : chosen.tour) {
            if (vertex == problem.pointCount) {
                destinationInside = true;
            } else {
                newOrder.add(stops.get(vertex).getId());
            }
        }
        host.saveOrder(newOrder, destinationInside);
        // The success message also goes through showError.
        host.showError(context.getString(R.string.planner_pin_done));
        panel.dismissCurrent();
    }

    // ── UI helpers ────────────────────────────────────────────────────────

    public final View buildStopView(PlannerWaypoint stop, int index, int stopCount) {
        // Row 0 is fixed: it gets the secondary color, a fixed marker and no click listener, so it
        // can never be selected.
        boolean fixedMarker = index == 0;
        boolean selectedStop = selected.contains(index);
        TextView item = new TextView(context);
        // An empty or null name falls back to the start label for row 0, the destination label for
        // the last row, and a numbered label otherwise.
        String name = stop.getName() != null && !stop.getName().isEmpty()
                ? stop.getName()
                : (index == 0 ? context.getString(R.string.stop_order_handling_start)
                : index == stopCount - 1
                ? context.getString(R.string.stop_order_destination)
                : context.getString(R.string.stop_order_stop_fallback, index + 1));
        String text = String.format(Locale.US, "%d  %s", index + 1, name);
        if (fixedMarker) {
            text += " · " + context.getString(R.string.stop_order_fixed);
        }
        item.setText(text);
        item.setTextSize(DisplayUtils.applyScale(15f));
        item.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(item);
        item.setTextColor(fixedMarker ? ThemeUtils.getTextSecondaryColor()
                : (selectedStop ? ThemeUtils.getAccentColor() : ThemeUtils.getTextPrimaryColor()));
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinHeight(TintHelper.getButtonHeight());
        item.setPadding(DisplayUtils.getScaledPx(12), 0, DisplayUtils.getScaledPx(12), 0);
        // One line, ellipsized, so every row keeps the same height.
        item.setMaxLines(1);
        item.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(10));
        // A selected row uses the accent color at alpha 0x26 of 0xFF, about 15 percent.
        bg.setColor(selectedStop
                ? (ThemeUtils.getAccentColor() & 0x00FFFFFF) | 0x26000000
                : ThemeUtils.getCardColor());
        // The stroke is at least 1 px even if scaling rounds it to zero.
        bg.setStroke(Math.max(1, DisplayUtils.getScaledPx(selectedStop ? 2 : 1)),
                selectedStop ? ThemeUtils.getAccentColor() : ThemeUtils.getTrackColor());
        item.setBackground(bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayUtils.getScaledPx(6);
        item.setLayoutParams(params);
        if (!fixedMarker) {
            item.setClickable(true);
            DisplayUtils.attachPressFeedback(item);
            item.setOnClickListener(v -> toggleStop(index));
        }
        return item;
    }

    public final void toggleStop(int index) {
        // Ignored while routing and for index 0; the set toggles, since remove returns false when
        // the index was not selected.
        if (phase == PlanPhase.ROUTING || index <= 0) return;
        if (!selected.remove(index)) {
            selected.add(index);
        }
        // A changed selection invalidates any shown result.
        resetResult();
    }

    public interface StopIndexListener {
        void onSelect(int index);
    }

    /**
     * stops() is read live on every refresh, request and save; canRoute is checked before each
     * action and each leg.
     */
    public interface PlannerHost {
        void showError(String message);

        boolean canRoute();

        RoutingProfile currentProfile();

        void saveOrder(List<String> order, boolean destinationInside);

        List<PlannerWaypoint> stops();
    }

    /**
     * Buttons are registered in label order, and clicks during ROUTING are ignored, so modes
     * cannot change mid-run.
     */
    public final LinearLayout buildModeButtons(List<TextView> registry, int[] labelIds,
                                               StopIndexListener onSelect) {
        TextView[] buttons = new TextView[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            final int position = i;
            buttons[i] = ThemeUtils.createOutlinedButton(context,
                    context.getString(labelIds[i]), v -> {
                        if (phase == PlanPhase.ROUTING) return;
                        onSelect.onSelect(position);
                    });
            registry.add(buttons[i]);
        }
        // Equal-weight row of the option buttons.
        return ThemeUtils.createEqualRow(context, buttons);
    }

    public final void styleToggle(TextView button, boolean selectedState) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(10));
        // A selected toggle uses the accent color at alpha 0x33 of 0xFF, about 20 percent.
        bg.setColor(selectedState
                ? (ThemeUtils.getAccentColor() & 0x00FFFFFF) | 0x33000000
                : ThemeUtils.getBackgroundColor());
        bg.setStroke(Math.max(1, DisplayUtils.getScaledPx(selectedState ? 2 : 1)),
                selectedState ? ThemeUtils.getAccentColor() : ThemeUtils.getStrokeColor());
        button.setBackground(bg);
        button.setTextColor(selectedState
                ? ThemeUtils.getAccentColor() : ThemeUtils.getTextPrimaryColor());
    }

    /** Formats a distance in metres through the shared distance formatter. */
    public static String formatKm(double km) {
        // The value is in metres; for example 12400 is passed as 12.4.
        return UnitUtils.formatDistanceWithUnit(km / 1000);
    }

    public final TextView makeLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(ThemeUtils.getTextSecondaryColor());
        label.setTextSize(DisplayUtils.applyScale(15f));
        label.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(label);
        label.setPadding(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(4));
        return label;
    }

    public final View spacer(int heightDp) {
        View view = new View(context);
        // One pixel wide; only the scaled height matters in the vertical body.
        view.setLayoutParams(new LinearLayout.LayoutParams(1, DisplayUtils.getScaledPx(heightDp)));
        return view;
    }
}

/*
 * Finds a cheaper visiting order for movable stops. buildProblem turns lat/lon points and a set of
 * movable point indices into a RouteProblem: a base tour, the tour positions that may change, and
 * the point pairs whose real leg costs are worth fetching. makeCostFunction turns fetched directed
 * legs, keyed by edgeKey, into a PairCost with calibrated straight-line fallbacks. solve searches
 * through a TourCost that sums only legs touching movable positions, then writes the chosen order
 * into a copy of the tour. It expects a problem whose status buildProblem left null.
 */
package com.renvaren.dmdplayground.planner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reorders the free waypoints of a route so that the total cost of the
 * affected legs gets lower.
 *
 * <p>A consecutive run of up to twelve free waypoints is solved exactly with
 * Held-Karp, up to eight scattered ones by trying every permutation, and
 * larger sets by a swap/reversal/move local search from several
 * deterministic starting orders. The original order is kept unless the new
 * one is cheaper.</p>
 */
public abstract class RouteOptimizer {

    /**
     * Fixed seed for the shuffled starting orders in solve, so the same problem always yields the
     * same result.
     */
    private static final long SEED = 899L;
    /**
     * In START mode, a last point within this many meters of the first counts as already back at
     * the start, so no return stop is added.
     */
    private static final double START_RANGE_METERS = 50.0;

    /**
     * Selects whether a PairCost returns a leg's time or its distance, and whether straight-line
     * estimates are converted to time.
     */
    public enum CostMode { DISTANCE, TIME }
    /**
     * KEEP fixes the last stop and FREE lets it move. START ends at the first point, adding a copy
     * of it as a return stop when the last point is over 50 m away.
     */
    public enum StartMode { KEEP, FREE, START }

    /**
     * Arguments are indices into RouteProblem.points, not tour positions.
     */
    public interface PairCost {
        double cost(int aPointIndex, int bPointIndex);
    }

    /**
     * The array holds one point index per entry of freeIndices, in that order. The result covers
     * only legs that touch a free position.
     */
    public interface TourCost {
        double cost(int[] tour);
    }

    /**
     * One measured directed leg. makeCostFunction compares its distance with straight-line meters
     * and divides it by time to get a speed.
     */
    public static final class LegCost {
        public final double distance;
        public final double time;
        public LegCost(double distance, double time) {
            this.distance = distance;
            this.time = time;
        }
    }

    public static final class RouteProblem {
        /**
         * Lat/lon pairs copied from the input, plus a copy of the first point at index pointCount
         * when the route is closed.
         */
        public final List<double[]> points = new ArrayList<>();
        /**
         * Input point count; it excludes the return stop, so it is also that stop's point index.
         */
        public int pointCount;
        /** Point indices in visit order, plus the return to the start when closed. */
        public int[] tour = new int[0];
        /** Positions in tour that the optimizer may reorder. */
        public int[] freeIndices = new int[0];
        /** Point-index pairs whose leg costs the optimizer may ask for. */
        public final List edges = new ArrayList();
        /**
         * True only when START mode appended the return stop.
         */
        public boolean closed;
        public StartMode startMode;
        public int freeCount;
        /**
         * Set to too_few or too_many when buildProblem stops early; left null when the problem is
         * ready to solve.
         */
        public String status;

        public RouteProblem() {}
    }

    /**
     * startCost and endCost sum only legs touching free positions. exact is true for Held-Karp and
     * full permutation, false for local search.
     */
    public static final class RouteResult {
        public final int[] tour;
        public final double startCost;
        public final double endCost;
        public final boolean exact;
        public final boolean changed;
        public RouteResult(int[] tour, double startCost, double endCost, boolean exact, boolean changed) {
            this.tour = tour;
            this.startCost = startCost;
            this.endCost = endCost;
            this.exact = exact;
            this.changed = changed;
        }
    }

    /**
     * The in-range members of pinned become the only movable stops; if none qualify, every
     * eligible stop moves. Position 0 never moves, and neither does the last real position when
     * the end is anchored. For example, five points in KEEP mode with pinned empty give tour
     * [0,1,2,3,4] and free positions 1, 2 and 3.
     */
    public static RouteProblem buildProblem(List points,
                                             Set pinned,
                                             StartMode startMode) {
        RouteProblem problem = new RouteProblem();
        problem.pointCount = points == null ? 0 : points.size();
        problem.startMode = startMode == null ? StartMode.KEEP : startMode;
        // With under three points at most one stop could move, so nothing is reordered and points
        // and tour stay empty.
        if (problem.pointCount < 3) {
            problem.status = "too_few";
            return problem;
        }
        for (Object o : points) {
            double[] p = (double[]) o;
            // Only the first two entries, latitude and longitude, are kept, in fresh arrays.
            problem.points.add(new double[]{p[0], p[1]});
        }
        int end = problem.pointCount;
        List base = new ArrayList();
        for (int i = 0; i < problem.pointCount; i++) base.add(Integer.valueOf(i));

        // Returning to the start only needs an extra stop when the route does not already end there.
        if (problem.startMode == StartMode.START
                && distance((double[]) points.get(0), (double[]) points.get(end - 1))
                        > START_RANGE_METERS) {
            problem.closed = true;
            problem.points.add(new double[]{
                    ((double[]) points.get(0))[0], ((double[]) points.get(0))[1]
            });
            // The return stop takes point index end, so the tour becomes pointCount + 1 long.
            base.add(Integer.valueOf(end));
        }

        problem.tour = toIntArray(base);
        // FREE mode and a closed START route leave the last real stop movable. In the closed case
        // the final tour slot is the return stop, which is skipped below.
        boolean anchorEnd = problem.startMode == StartMode.KEEP
                || (problem.startMode == StartMode.START && !problem.closed);
        Set free = new HashSet();
        if (pinned != null) {
            for (Integer i : (Set<Integer>) pinned) {
                // Indices outside 0..end-1 are dropped. Index 0 may be kept but is never a
                // candidate, since the loop below starts at position 1.
                if (i.intValue() >= 0 && i.intValue() < end) free.add(i);
            }
        }
        boolean allFree = free.isEmpty();
        List candidates = new ArrayList();
        for (int pos = 1; pos < problem.tour.length; pos++) {
            int idx = problem.tour[pos];
            if (idx == end) continue;
            if (pos == problem.tour.length - 1 && anchorEnd) continue;
            if (allFree || free.contains(idx)) candidates.add(Integer.valueOf(pos));
        }
        problem.freeIndices = toIntArray(candidates);
        problem.freeCount = candidates.size();

        // Fewer than two free positions leave no order to change.
        if (problem.freeCount < 2) {
            problem.status = "too_few";
            return problem;
        }
        if (problem.freeCount > 30) {
            problem.status = "too_many";
            return problem;
        }

        boolean[] isFree = new boolean[problem.tour.length];
        for (int pos : problem.freeIndices) isFree[pos] = true;
        // Fixed positions directly beside a free one, each listed once. Their stops can become
        // neighbours of any free stop after reordering.
        List neighbours = new ArrayList();
        boolean[] neighbourSeen = new boolean[problem.tour.length];
        for (int pos : problem.freeIndices) {
            int[] around = new int[] {pos - 1, pos + 1};
            for (int nb : around) {
                if (nb < 0 || nb >= problem.tour.length || isFree[nb] || neighbourSeen[nb]) continue;
                neighbourSeen[nb] = true;
                neighbours.add(Integer.valueOf(nb));
            }
        }

        Set edgeSeen = new HashSet();
        // First add every leg of the current tour that touches a free position, so the starting
        // cost can use real legs.
        for (int pos = 0; pos < problem.tour.length - 1; pos++) {
            if (!isFree[pos] && !isFree[pos + 1]) continue;
            addEdge(problem, edgeSeen, pos, pos + 1);
        }
        List all = new ArrayList(candidates);
        all.addAll(neighbours);
        // With at most 12 free stops, link each to every other free stop and every neighbour.
        // addEdge removes duplicate pairs and skips self-pairs.
        if (problem.freeCount <= 12) {
            for (int pos : problem.freeIndices) {
                for (Object other : all) addEdge(problem, edgeSeen, pos, ((Integer) other).intValue());
            }
        } else {
            // Too many pairs: only link each free stop to its five nearest candidates.
            for (int pos : problem.freeIndices) {
                double[] from = problem.points.get(problem.tour[pos]);
                List nearest = new ArrayList();
                for (Object other : all) {
                    int otherPos = ((Integer) other).intValue();
                    if (otherPos == pos) continue;
                    // The position is stored as a double next to its distance and cast back to int
                    // when the edge is added.
                    nearest.add(new double[] {
                            otherPos,
                            distance(from, problem.points.get(problem.tour[otherPos]))
                    });
                }
                Collections.sort(nearest, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return Double.compare(((double[]) a)[1], ((double[]) b)[1]);
                    }
                });
                for (int i = 0; i < Math.min(5, nearest.size()); i++) {
                    addEdge(problem, edgeSeen, pos, (int) ((double[]) nearest.get(i))[0]);
                }
            }
        }
        return problem;
    }

    /**
     * Learns the median road-to-straight distance ratio from legs whose straight line exceeds 200
     * m, clamped to 1.05..3.0, with 1.35 when no sample exists. It also learns the median distance
     * per time from legs over 200 long, with 15 when none exists. An unknown pair costs the
     * straight line times the ratio, and a key present with a null leg costs four times that. For
     * a 1000 m straight line at the default ratio that is 1350 m, or 90 in TIME mode; with a null
     * leg it is 5400 m.
     */
    public static PairCost makeCostFunction(final RouteProblem problem,
                                            final Map directedLegs,
                                            final CostMode mode) {
        final List distanceRatios = new ArrayList();
        final List timeRatios = new ArrayList();
        for (Object o : directedLegs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            LegCost leg = (LegCost) entry.getValue();
            if (leg == null) continue;
            // Keys must be two point indices joined by '>', as edgeKey builds them; any other form
            // fails in parseInt.
            String[] parts = ((String) entry.getKey()).split(">");
            double[] a = problem.points.get(Integer.parseInt(parts[0]));
            double[] b = problem.points.get(Integer.parseInt(parts[1]));
            double estimate = distance(a, b);
            if (estimate > 200.0 && leg.distance > 0.0) {
                distanceRatios.add(Double.valueOf(leg.distance / estimate));
            }
            if (leg.distance > 200.0 && leg.time > 0.0) {
                timeRatios.add(Double.valueOf(leg.distance / leg.time));
            }
        }
        final double distanceMultiplier = Math.min(3.0,
                Math.max(1.05, median(distanceRatios, 1.35)));
        final double metersPerSecond = median(timeRatios, 15.0);
        final boolean useTime = mode == CostMode.TIME;

        return new PairCost() {
            @Override
            public double cost(int a, int b) {
                if (a == b) return 0.0;
                String forward = edgeKey(a, b);
                String reverse = edgeKey(b, a);
                boolean known = directedLegs.containsKey(forward)
                        || directedLegs.containsKey(reverse);
                // A forward key wins even when it maps to null. In that case the reverse leg is
                // not consulted and the penalty applies.
                LegCost leg = (LegCost) (directedLegs.containsKey(forward)
                        ? directedLegs.get(forward)
                        : directedLegs.get(reverse));
                if (known && leg != null) {
                    return useTime ? leg.time : leg.distance;
                }
                // Estimate from the straight line; a known but missing leg is heavily penalised.
                double meters = distance(problem.points.get(a),
                        problem.points.get(b)) * distanceMultiplier
                        * (known ? 4 : 1);
                return useTime ? meters / metersPerSecond : meters;
            }
        };
    }

    /**
     * Needs at least one free position, since the exact path reads freeIndices[0]. The found order
     * is kept only if it beats the current order by more than 1e-6; otherwise the original order
     * and startCost are returned.
     */
    public static RouteResult solve(final RouteProblem problem,
                                     PairCost cost) {
        TourCost tourCost = makeTourCost(problem, cost);
        int[] current = selectedIndices(problem);
        double startCost = tourCost.cost(current);
        int[] best;
        boolean exact;

        // A consecutive run of up to 12 free stops starts right after a fixed stop, which
        // Held-Karp needs. Scattered sets of up to 8 try all orders, at most 40,320.
        if (isConsecutive(problem.freeIndices) && current.length <= 12) {
            best = solveExact(problem, cost);
            exact = true;
        }
        else if (current.length <= 8) {
            best = permutationSearch(problem, tourCost);
            exact = true;
        }
        else {
            List starts = new ArrayList();
            starts.add(current);
            // Nearest-neighbour starts from the fixed stop before the run, so it is only added for
            // a consecutive run.
            if (isConsecutive(problem.freeIndices))
                starts.add(nearestNeighbor(problem, cost));
            // Deterministic shuffles from a fixed linear congruential sequence.
            long state = SEED;
            for (int attempt = 0; attempt < 8; attempt++) {
                int[] random = current.clone();
                for (int i = random.length - 1; i > 0; i--) {
                    // Linear congruential step kept to 31 bits. state/2147483647 lies in [0,1], so
                    // j can reach i+1 when state hits its maximum and is then clamped to i.
                    state = (state * 1103515245L + 12345L) & 0x7fffffffL;
                    int j = (int) Math.floor(((double) state / 2147483647.0) * (i + 1));
                    if (j > i) j = i;
                    int swap = random[i];
                    random[i] = random[j];
                    random[j] = swap;
                }
                starts.add(random);
            }
            best = current;
            double bestCost = Double.POSITIVE_INFINITY;
            for (Object start : starts) {
                int[][] result = new int[1][];
                double tourScore = improveTour((int[]) start, tourCost, result);
                // The strict comparison keeps the earliest start on ties, so the current order
                // wins an equal score.
                if (tourScore < bestCost) {
                    best = result[0];
                    bestCost = tourScore;
                }
            }
            exact = false;
        }

        double newCost = tourCost.cost(best);
        if (newCost < startCost - 1e-6) {
            current = best;
        } else {
            current = selectedIndices(problem);
            newCost = startCost;
        }

        int[] tour = problem.tour.clone();
        for (int i = 0; i < problem.freeIndices.length; i++)
            tour[problem.freeIndices[i]] = current[i];
        // A closed route always counts as changed, because its tour gained the return stop even if
        // the order is the same.
        boolean changed = problem.closed || !Arrays.equals(tour, problem.tour);
        return new RouteResult(tour, startCost, newCost, exact, changed);
    }

    /** Whether all usable legs share (within 1%) the same speed. */
    public static boolean isUniformRatio(Map directedLegs) {
        double low = Double.POSITIVE_INFINITY;
        double high = 0.0;
        int count = 0;
        for (Object o : directedLegs.values()) {
            LegCost leg = (LegCost) o;
            if (leg == null || !(leg.distance > 200.0) || !(leg.time > 0.0)) continue;
            double ratio = leg.distance / leg.time;
            if (ratio < low) low = ratio;
            if (ratio > high) high = ratio;
            count++;
        }
        return count >= 2 && high <= low * 1.01;
    }

    /**
     * Precomputes the tour positions whose leg touches a free position. Each call writes the
     * candidate into one shared scratch copy of the tour and sums only those legs. For tour
     * [0,1,2,3,4] with free positions 1..3 that is all four legs; with only position 2 free, it is
     * the legs from positions 1 and 2.
     */
    public static TourCost makeTourCost(final RouteProblem problem,
                                         final PairCost cost) {
        final int n = problem.tour.length;
        final int[] full = problem.tour.clone();
        final boolean[] free = new boolean[n];
        for (int pos : problem.freeIndices) free[pos] = true;
        List active = new ArrayList();
        for (int pos = 0; pos < n - 1; pos++) {
            if (free[pos] || free[pos + 1]) active.add(Integer.valueOf(pos));
        }
        final int[] legs = toIntArray(active);
        final int[] freeIndices = problem.freeIndices;
        return new TourCost() {
            @Override
            public double cost(int[] candidate) {
                for (int i = 0; i < freeIndices.length; i++)
                    full[freeIndices[i]] = candidate[i];
                double total = 0.0;
                for (int pos : legs)
                    total += cost.cost(full[pos], full[pos + 1]);
                return total;
            }
        };
    }

    /**
     * Point indices now at the free positions, in freeIndices order: the shape every candidate
     * array takes.
     */
    public static int[] selectedIndices(RouteProblem problem) {
        int[] values = new int[problem.freeIndices.length];
        for (int i = 0; i < values.length; i++)
            values[i] = problem.tour[problem.freeIndices[i]];
        return values;
    }

    /** Tries every order of the free stops (Heap's algorithm). */
    public static int[] permutationSearch(RouteProblem problem,
                                           TourCost cost) {
        // Evaluates all n! orders by single swaps, mutating current in place. It clones current
        // only on an improvement of more than 1e-9, so the first best order found is kept.
        int[] current = selectedIndices(problem);
        int[] best = current.clone();
        double bestCost = cost.cost(current);
        int[] stack = new int[current.length];
        int index = 0;
        while (index < current.length) {
            // stack[index] counts the swaps done at this level. Even levels swap with slot 0, odd
            // levels with slot stack[index].
            if (stack[index] < index) {
                int swap = index % 2 == 0 ? 0 : stack[index];
                int value = current[swap];
                current[swap] = current[index];
                current[index] = value;
                double newCost = cost.cost(current);
                if (newCost < bestCost - 1e-9) {
                    bestCost = newCost;
                    best = current.clone();
                }
                stack[index]++;
                index = 0;
            } else {
                stack[index] = 0;
                index++;
            }
        }
        return best;
    }

    /** Held-Karp over a consecutive run of free stops between fixed neighbours. */
    public static int[] solveExact(final RouteProblem problem,
                                     final PairCost cost) {
        // dp[mask*count + last] is the cheapest path from the fixed stop before the run, through
        // the stops in mask, ending at stop last. parent records the previous stop and fits in a
        // byte since count is at most 12. The leg to the fixed stop after the run is added only at
        // the end, and left out when the run reaches the tour's last position (after is -1).
        int count = problem.freeIndices.length;
        int[] places = selectedIndices(problem);
        int before = problem.freeIndices[0];
        int finish = problem.freeIndices[count - 1];
        int start = problem.tour[before - 1];
        int after = finish + 1 < problem.tour.length ? problem.tour[finish + 1] : -1;

        int full = 1 << count;
        double[] dp = new double[full * count];
        byte[] parent = new byte[full * count];
        Arrays.fill(dp, Double.POSITIVE_INFINITY);
        Arrays.fill(parent, (byte) -1);
        for (int i = 0; i < count; i++) {
            // Base cases: a path of one stop costs the leg from the fixed stop to it.
            dp[(1 << i) * count + i] = cost.cost(start, places[i]);
        }
        // Masks grow with every transition, so ascending order finalizes each state before it is
        // extended.
        for (int mask = 1; mask < full; mask++) {
            for (int last = 0; last < count; last++) {
                if ((mask & (1 << last)) == 0) continue;
                double oldCost = dp[mask * count + last];
                if (oldCost == Double.POSITIVE_INFINITY) continue;
                for (int next = 0; next < count; next++) {
                    int bit = 1 << next;
                    if ((mask & bit) != 0) continue;
                    double newCost = oldCost + cost.cost(places[last], places[next]);
                    int slot = (mask | bit) * count + next;
                    if (newCost < dp[slot]) {
                        dp[slot] = newCost;
                        parent[slot] = (byte) last;
                    }
                }
            }
        }
        double best = Double.POSITIVE_INFINITY;
        int last = 0;
        for (int i = 0; i < count; i++) {
            double value = dp[(full - 1) * count + i]
                    + (after >= 0 ? cost.cost(places[i], after) : 0.0);
            if (value < best) {
                best = value;
                last = i;
            }
        }
        int[] ordered = new int[count];
        int mask = full - 1;
        int position = count - 1;
        int current = last;
        // Walks parents back from the best final stop. A single-stop state has parent -1, which
        // ends the walk with the array filled.
        while (current != -1 && position >= 0) {
            ordered[position--] = places[current];
            int previous = parent[mask * count + current];
            mask ^= 1 << current;
            current = previous;
        }
        return ordered;
    }

    public static int[] nearestNeighbor(RouteProblem problem,
                                         PairCost cost) {
        List left = new ArrayList();
        for (int idx : selectedIndices(problem)) left.add(Integer.valueOf(idx));
        // Greedy from the fixed stop before the first free position; ties go to the earliest
        // remaining stop.
        int current = problem.tour[problem.freeIndices[0] - 1];
        int[] out = new int[left.size()];
        int n = 0;
        while (!left.isEmpty()) {
            double best = Double.POSITIVE_INFINITY;
            int bestIndex = 0;
            for (int i = 0; i < left.size(); i++) {
                int next = ((Integer) left.get(i)).intValue();
                double value = cost.cost(current, next);
                if (value < best) {
                    best = value;
                    bestIndex = i;
                }
            }
            current = ((Integer) left.remove(bestIndex)).intValue();
            out[n++] = current;
        }
        return out;
    }

    /** Local search with swaps, reversals and single moves; at most 200 rounds. */
    public static double improveTour(int[] start,
                                      TourCost cost,
                                      int[][] result) {
        // First-improvement search: any cheaper candidate is adopted at once. For each pair i<j it
        // tries a swap and, if that fails, reversing the span i..j; then it moves every single
        // stop to every other slot. Rounds repeat until one brings no gain or 200 are done, and
        // the best order is returned through result[0] beside its cost.
        int[] best = start.clone();
        int n = best.length;
        double bestCost = cost.cost(best);
        boolean improved = true;
        int rounds = 0;
        while (improved && rounds++ < 200) {
            improved = false;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    int[] candidate = best.clone();
                    int swap = candidate[i];
                    candidate[i] = candidate[j];
                    candidate[j] = swap;
                    double value = cost.cost(candidate);
                    if (value < bestCost - 1e-9) {
                        best = candidate;
                        bestCost = value;
                        improved = true;
                        // After an accepted swap the reversal for this pair is skipped.
                        continue;
                    }
                    candidate = best.clone();
                    for (int a = i, b = j; a < b; a++, b--) {
                        int swap2 = candidate[a];
                        candidate[a] = candidate[b];
                        candidate[b] = swap2;
                    }
                    value = cost.cost(candidate);
                    if (value < bestCost - 1e-9) {
                        best = candidate;
                        bestCost = value;
                        improved = true;
                    }
                }
            }
            for (int from = 0; from < n; from++) {
                for (int to = 0; to < n; to++) {
                    if (from == to) continue;
                    List shifted = new ArrayList(n);
                    for (int value : best) shifted.add(Integer.valueOf(value));
                    int moved = ((Integer) shifted.remove(from)).intValue();
                    shifted.add(to, Integer.valueOf(moved));
                    int[] candidate = toIntArray(shifted);
                    double value = cost.cost(candidate);
                    if (value < bestCost - 1e-9) {
                        best = candidate;
                        bestCost = value;
                        improved = true;
                    }
                }
            }
        }
        result[0] = best;
        return bestCost;
    }

    public static List<int[]> collectEdges(RouteProblem problem, int[] tour) {
        // Returns, as point-index pairs, the same legs that makeTourCost sums, read from the given
        // tour.
        boolean[] isFree = new boolean[tour.length];
        for (int pos : problem.freeIndices) isFree[pos] = true;
        List<int[]> out = new ArrayList<>();
        for (int pos = 0; pos < tour.length - 1; pos++) {
            if (isFree[pos] || isFree[pos + 1]) {
                out.add(new int[] {tour[pos], tour[pos + 1]});
            }
        }
        return out;
    }

    public static boolean isConsecutive(int[] values) {
        // Empty and single-element arrays count as consecutive.
        for (int i = 1; i < values.length; i++)
            if (values[i] != values[i - 1] + 1) return false;
        return true;
    }

    public static void addEdge(RouteProblem problem,
                                Set seen,
                                int aPosition,
                                int bPosition) {
        // Positions are ordered so the key follows tour order. The stored pair holds point
        // indices, not positions.
        if (aPosition == bPosition) return;
        int a = Math.min(aPosition, bPosition);
        int b = Math.max(aPosition, bPosition);
        if (seen.add(edgeKey(problem.tour[a], problem.tour[b])))
            problem.edges.add(new int[] {problem.tour[a], problem.tour[b]});
    }

    public static String edgeKey(int from, int to) {
        // Directed key: edgeKey(3, 7) is "3>7", which differs from "7>3".
        return from + ">" + to;
    }

    public static double median(List values, double fallback) {
        // Returns the upper middle element for even sizes: [1.0,2.0,3.0,4.0] gives 3.0. Elements
        // must be Doubles.
        if (values.isEmpty()) return fallback;
        List sorted = new ArrayList(values);
        Collections.sort(sorted);
        return ((Double) sorted.get(sorted.size() / 2)).doubleValue();
    }

    public static double distance(double[] a, double[] b) {
        // Entries 0 and 1 are latitude and longitude in degrees; the result is in meters.
        return haversine(a[0], a[1], b[0], b[1]);
    }

    public static int[] toIntArray(List values) {
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = ((Integer) values.get(i)).intValue();
        return out;
    }

    public static double haversine(double lat1,
                                    double lon1,
                                    double lat2,
                                    double lon2) {
        double earth = 6371000.0;
        double dLat = (lat2 - lat1) * (Math.PI / 180.0);
        double dLon = (lon2 - lon1) * (Math.PI / 180.0);
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(lat1 * (Math.PI / 180.0))
                * Math.cos(lat2 * (Math.PI / 180.0))
                * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
        // The min clamp keeps rounding from pushing sqrt(a) past 1, where asin would return NaN.
        return 2.0 * earth * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}

package com.renvaren.dmdplayground.map;

public final class DistanceTracker {
    public double forwardDistance;
    public double reverseDistance;
    public double forwardAccum;
    public double reverseAccum;
    // Elapsed amount collected since the last booked sample; cleared on every re-baseline.
    public double pendingElapsed;
    /**
     * NaN means no baseline yet; the next real value only sets a baseline and books nothing.
     */
    public double lastValue = Double.NaN;
    // Previous raw value, kept apart from lastValue so the non-bridged path can shift the
    // baseline by the raw change.
    public double lastRaw = Double.NaN;
    /**
     * The sentinel makes the first segment id differ from the stored one, forcing a baseline.
     */
    public int segmentId = Integer.MIN_VALUE;

    public synchronized double getForwardDistance() {
        return forwardDistance;
    }

    public synchronized double getReverseDistance() {
        return reverseDistance;
    }

    public synchronized double getForwardAccum() {
        return forwardAccum;
    }

    public synchronized double getReverseAccum() {
        return reverseAccum;
    }

    public final void setBaseline(double value) {
        lastValue = value;
        lastRaw = value;
        pendingElapsed = 0.0;
    }

    public synchronized void reset() {
        setTotals(0.0, 0.0, 0.0, 0.0);
    }

    public synchronized void setTotals(double forwardDistance, double reverseDistance, double forwardAccum, double reverseAccum) {
        this.forwardDistance = forwardDistance;
        this.reverseDistance = reverseDistance;
        this.forwardAccum = forwardAccum;
        this.reverseAccum = reverseAccum;
        lastValue = Double.NaN;
        lastRaw = Double.NaN;
        pendingElapsed = 0.0;
    }

    public synchronized void update(double displacement, double alphaThreshold, int segmentId, double dt, boolean bridged) {
        if (Double.isNaN(displacement)) {
            // No value: only collect the elapsed amount when bridged.
            if (bridged && dt > 0) pendingElapsed += dt;
            return;
        }
        // First value or a different segment: re-baseline.
        if (Double.isNaN(lastValue) || segmentId != this.segmentId) {
            setBaseline(displacement);
            this.segmentId = segmentId;
            return;
        }
        if (!bridged) {
            // Shift the baseline by the raw change without booking any distance.
            double drift = displacement - lastRaw;
            lastRaw = displacement;
            lastValue += drift;
            return;
        }
        lastRaw = displacement;
        if (dt > 0) pendingElapsed += dt;
        double delta = displacement - lastValue;
        double absDelta = Math.abs(delta);
        // Small changes leave lastValue and pendingElapsed in place, so slow movement adds up
        // until it crosses the threshold.
        if (absDelta < alphaThreshold) return;
        // A jump beyond the threshold plus 0.4 per elapsed unit re-baselines instead of counting.
        if (absDelta > alphaThreshold + 0.4 * pendingElapsed) {
            setBaseline(displacement);
            return;
        }
        // The elapsed amount is booked only when the average rate reaches 0.02.
        boolean genuine = pendingElapsed > 0.0 && (absDelta / pendingElapsed) >= 0.02;
        if (delta > 0) {
            forwardDistance += delta;
            if (genuine) forwardAccum += pendingElapsed;
        } else {
            reverseDistance += absDelta;
            if (genuine) reverseAccum += pendingElapsed;
        }
        lastValue = displacement;
        // Pending is cleared only once a sample is booked.
        pendingElapsed = 0.0;
    }
}

/*
 * Smooths a stream of float samples with an adaptive low-pass filter whose cutoff rises with the
 * smoothed rate of change, so slow drift is damped heavily while fast motion lags less. Each
 * filter call updates the fields in place, so one instance serves a single signal and must be fed
 * in time order with the elapsed period. The first call, or any non-positive period, reinitialises
 * the state to the input. In angle mode inputs are degrees and smoothing runs on sine and cosine,
 * with output wrapped into 0 to 360.
 */
package com.renvaren.dmdplayground.utils;

public class OneEuroFilter {
    /**
     * While false, the next filter call seeds every state field from its input instead of
     * smoothing.
     */
    public boolean started = false;
    public float previousInput = 0;
    public float previousDerivative = 0;
    /**
     * filteredInput and filteredOutput are two exponential stages in series; the output stage
     * smooths the first stage's result.
     */
    public float filteredInput = 0;
    public float filteredOutput = 0;
    /**
     * Angle mode keeps the same two stages separately for sine and cosine.
     */
    public float filteredSin = 0;
    public float filteredCos = 0;
    public float filteredSinOut = 0;
    public float filteredCosOut = 0;

    public final float minCutoff;
    public final float beta;
    public final float derivativeCutoff;
    public final boolean isAngle;

    public OneEuroFilter(float minCutoff, float beta, boolean isAngle) {
        this(minCutoff, beta, isAngle, 1.0f);
    }

    public OneEuroFilter(float minCutoff, float beta) {
        this(minCutoff, beta, false, 1.0f);
    }

    public OneEuroFilter(float minCutoff, float beta, boolean isAngle, float derivativeCutoff) {
        this.minCutoff = minCutoff;
        this.beta = beta;
        this.isAngle = isAngle;
        this.derivativeCutoff = derivativeCutoff;
    }

    /**
     * Despite its name, sampleRate receives the sample period. For cutoff 1 and period 0.01,
     * timeConstant is about 0.159 and alpha about 1 / (1 + 15.9), roughly 0.059; a longer period
     * or higher cutoff pushes alpha toward 1.
     */
    public final float computeAlpha(float cutoff, float sampleRate) {
        float timeConstant = 1.0f / (2.0f * (float) Math.PI * cutoff);
        return 1.0f / (1.0f + timeConstant / sampleRate);
    }

    public float filter(float input, float samplePeriod) {
        // A non-positive period would divide by zero below, so it restarts the filter instead.
        if (!started || samplePeriod <= 0) {
            started = true;
            previousInput = input;
            previousDerivative = 0;
            filteredInput = input;
            filteredOutput = input;
            if (isAngle) {
                double rad = Math.toRadians(input);
                filteredSin = (float) Math.sin(rad);
                filteredCos = (float) Math.cos(rad);
                filteredSinOut = filteredSin;
                filteredCosOut = filteredCos;
            }
            return wrapAngle(input);
        }

        float rawDerivative = input - previousInput;
        // Takes the short way round the circle: 350 to 10 gives -340, corrected to +20.
        if (isAngle) {
            if (rawDerivative > 180) rawDerivative -= 360;
            if (rawDerivative < -180) rawDerivative += 360;
        }
        rawDerivative /= samplePeriod;

        float derivativeAlpha = computeAlpha(derivativeCutoff, samplePeriod);
        float filteredDerivative = previousDerivative + derivativeAlpha * (rawDerivative - previousDerivative);

        // For example, minCutoff 1, beta 0.5 and a smoothed speed of 20 per time unit give cutoff
        // 11, so alpha grows and the output follows faster.
        float cutoff = minCutoff + beta * Math.abs(filteredDerivative);
        float alpha = computeAlpha(cutoff, samplePeriod);

        previousInput = input;
        previousDerivative = filteredDerivative;

        if (isAngle) {
            // Angles are smoothed through sine and cosine so the 0/360 wrap does not jump.
            double rad = Math.toRadians(input);
            float sinIn = (float) Math.sin(rad);
            float cosIn = (float) Math.cos(rad);

            filteredSin += alpha * (sinIn - filteredSin);
            filteredCos += alpha * (cosIn - filteredCos);

            filteredSinOut += alpha * (filteredSin - filteredSinOut);
            filteredCosOut += alpha * (filteredCos - filteredCosOut);

            // atan2 yields -180 to 180 degrees; wrapAngle shifts negatives up, so -30 becomes 330.
            return wrapAngle((float) Math.toDegrees(Math.atan2(filteredSinOut, filteredCosOut)));
        }

        filteredInput += alpha * (input - filteredInput);
        filteredOutput += alpha * (filteredInput - filteredOutput);
        return filteredOutput;
    }

    /**
     * Java's % keeps the dividend's sign, so -30 % 360 is -30, which is then raised to 330. Inputs
     * are returned unchanged when not in angle mode.
     */
    public final float wrapAngle(float angle) {
        if (!isAngle) return angle;
        float wrappedAngle = angle % 360.0f;
        return wrappedAngle < 0 ? wrappedAngle + 360 : wrappedAngle;
    }

    /**
     * Clearing started is enough to reinitialise everything on the next filter call; the other
     * fields keep stale values until then.
     */
    public void reset() {
        started = false;
        previousDerivative = 0;
    }
}

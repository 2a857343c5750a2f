package com.renvaren.dmd2launcher.Map.KalmanLocation;

import org.ejml.simple.SimpleMatrix;

/**
 * Shapes: x is n×1, P, F and Q are n×n, H is m×n, R is m×m, and z is m×1.
 */
public class KalmanFilter {
    public SimpleMatrix x;  // Estado
    public SimpleMatrix P;  // Matriz de covarianza del estado
    public SimpleMatrix F;  // Matriz de transición de estado
    public SimpleMatrix Q;  // Matriz de covarianza del ruido del proceso
    public SimpleMatrix H;  // Matriz de medición
    public SimpleMatrix R;  // Matriz de covarianza del ruido de la medición

    public KalmanFilter(SimpleMatrix x, SimpleMatrix P, SimpleMatrix F, SimpleMatrix Q, SimpleMatrix H, SimpleMatrix R) {
        this.x = x;
        this.P = P;
        this.F = F;
        this.Q = Q;
        this.H = H;
        this.R = R;
    }

    /**
     * x = F·x, then P = F·P·Fᵀ + Q. Each step assigns a new matrix in place of the old one.
     */
    public void predict() {
        x = F.mult(x);
        P = F.mult(P).mult(F.transpose()).plus(Q);
    }

    public void update(SimpleMatrix z) {
        // The residual must use the predicted x, before the gain changes it.
        SimpleMatrix y = z.minus(H.mult(x)); //Innovation
        SimpleMatrix S = H.mult(P).mult(H.transpose()).plus(R);
        try {
            // K = P·Hᵀ·S⁻¹. If S cannot be inverted, x and P keep their predicted values.
            SimpleMatrix K = P.mult(H.transpose()).mult(S.invert());

            x = x.plus(K.mult(y));
            // This uses the same predicted P as the gain, so it must stay after K is computed.
            P = P.minus(K.mult(H).mult(P));
        }catch (Exception e){

        }
    }

    /**
     * Returns the live matrix, which predict and update replace with a new object.
     */
    public SimpleMatrix getState() {
        return x;
    }
}

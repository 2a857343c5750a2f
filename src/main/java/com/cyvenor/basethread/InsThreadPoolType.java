/*
 * Fixed set of pool kinds. The private constructor means only the nested CpuIntensive and
 * IoIntensive classes can extend it, and each exposes one INSTANCE that carries its display name.
 */
package com.cyvenor.basethread;

public abstract class InsThreadPoolType {

    private final String displayName;

    private InsThreadPoolType(String displayName) {
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public static final class CpuIntensive extends InsThreadPoolType {

        public static final CpuIntensive INSTANCE = new CpuIntensive();

        private CpuIntensive() {
            super("CpuIntensive");
        }

        @Override
        public boolean equals(Object obj) {
            // Any instance of the same class counts as equal, which matches the constant hash
            // code, so map and set lookups keyed by pool type agree.
            if (this == obj) return true;
            if (!(obj instanceof CpuIntensive)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Constant, so equal instances hash alike; the two kinds use different values.
            return -1344361255;
        }

        @Override
        public String toString() {
            return "CpuIntensive";
        }

    }

    public static final class IoIntensive extends InsThreadPoolType {

        public static final IoIntensive INSTANCE = new IoIntensive();

        private IoIntensive() {
            super("IoIntensive");
        }

        @Override
        public boolean equals(Object obj) {
            // Same rule as CpuIntensive: class identity alone decides equality.
            if (this == obj) return true;
            if (!(obj instanceof IoIntensive)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 155763731;
        }

        @Override
        public String toString() {
            return "IoIntensive";
        }

    }

}

package com.renvaren.dmdplayground.map.fire;

import java.util.ArrayList;
import java.util.List;

/**
 * Outlines of Portugal's concelhos; the IPMA fire danger levels are keyed by {@link Concelho#dico}.
 */
public abstract class ConcelhoBoundaries {

    public static final class Concelho {
        public final String dico;
        /** Each ring flat [lon,lat,...]. */
        public final List<double[]> rings = new ArrayList<>();

        public Concelho(String dico) {
            this.dico = dico;
        }
    }
}

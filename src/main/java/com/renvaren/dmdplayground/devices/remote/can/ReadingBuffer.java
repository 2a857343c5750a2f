package com.renvaren.dmdplayground.devices.remote.can;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapa de lecturas pendientes por PID: el último valor de cada PID pisa al
 * anterior, y el drain entrega la ristra completa de golpe.
 */
public final class ReadingBuffer {

    /** Lote de lecturas drenadas de una tacada. */
    public static final class ReadingBatch {
        public final int[] pids;
        public final double[] values;

        public ReadingBatch(int[] pids, double[] values) {
            this.pids = pids;
            this.values = values;
        }
    }

    public final LinkedHashMap<Integer, Double> readings = new LinkedHashMap<>();

    /**
     * Añade una pareja al lote actual (el último valor de cada PID pisa al anterior).
     *
     * @return true si era la primera pendiente y toca arrancar el timer de flush
     */
    public boolean addReading(int pid, double value) {
        boolean wasEmpty = readings.isEmpty();
        readings.put(pid, value);
        return wasEmpty;
    }

    /** Tira el lote. */
    public void clear() {
        readings.clear();
    }

    /**
     * Vacía el lote y lo entrega. En orden de llegada del primer
     * valor de cada PID.
     *
     * @return el lote, o null si no había nada pendiente
     */
    public ReadingBatch drain() {
        if (readings.isEmpty()) return null;
        int[] pids = new int[readings.size()];
        double[] values = new double[pids.length];
        int i = 0;
        for (Map.Entry<Integer, Double> e : readings.entrySet()) {
            pids[i] = e.getKey();
            values[i++] = e.getValue();
        }
        readings.clear();
        return new ReadingBatch(pids, values);
    }
}

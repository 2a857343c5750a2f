package com.renvaren.dmdplayground.roadbook;

import android.location.Location;

import com.renvaren.dmdplayground.roadbook.openrally.RallyRules;
import com.renvaren.dmdplayground.roadbook.openrally.Route;
import com.renvaren.dmdplayground.roadbook.openrally.Waypoint;
import com.renvaren.dmdplayground.roadbook.openrally.WaypointType;

import java.util.ArrayDeque;

/**
 * Navegador GPS del roadbook (modelo Open Rally): avanza el objetivo según la posición,
 * valida los WP al pasar dentro de su radio y acumula penalizaciones por exceso de velocidad
 * dentro de las zonas DZ/FZ.
 *
 * Estado de cada WP validable (para pintarlo en el paper del DMD): PENDING (aún no alcanzado),
 * MISSED (ya quedó atrás sin validar), VALIDATED (se pasó dentro de su radio).
 */
public class RoadbookTracker implements RoadbookNavigator {

    /** Radio por defecto (m) cuando el WP no define clear/open. */
    private static final float VALIDATION_RADIUS_METERS = 50f;

    /** Modo play: no hay avance diferido. */
    private static final int MODE_PLAY = 0;
    /** Modo de avance al salir del radio del objetivo. */
    private static final int MODE_EXAM_AWAY = 2;

    /** Estado de cada WP validable (para pintarlo en el paper del DMD). */
    public enum WaypointState {
        NONE, PENDING, VALIDATED, MISSED;
        public static WaypointState[] all() { return new WaypointState[]{NONE, PENDING, VALIDATED, MISSED}; }
    }

    public final Route route;
    public int currentIndex;
    // Índice al que se ha avanzado en modo examen; se muestra si es mayor que currentIndex.
    public int lastIndex;
    // Modo de detección de avance (MODE_*), cambiable en caliente.
    public int mode = 0;

    public float legDistance;
    public boolean reached;
    public boolean started;
    public double lastLatitude, lastLongitude;
    public long lastTime;
    public IndexListener indexListener;
    public TrackerIndexListener trackerListener;

    /** Listener del índice mostrado por el tracker. */
    public interface TrackerIndexListener {
        /** Llamado al cambiar el objetivo mostrado/avanzado en el tracker. */
        void onTargetChanged(int newIndex);
    }

    // === Grafo DZ->FZ ===
    // startIndexes[i]: índice del DZ más interno abierto en el WP i. -1 si el WP i no está en una DZ.
    // finishIndexes[i]: índice del FZ que cierra esa misma DZ. -1 si no está en una DZ o no se cierra.
    public int[] startIndexes;
    public int[] finishIndexes;

    // === Validación de WP ===
    /** true si el tipo del WP i es validable (DSS, ASS y WPx). */
    public boolean[] isCheckpoint;
    /** true si ya se ha pasado dentro del radio de validación del WP. */
    public boolean[] validated;
    /** true si el WP está revelado: los WPM se revelan al pasar dentro de su radio open (o desde
     *  el inicio si las reglas lo indican); el resto lo está siempre. */
    public boolean[] enabled;
    public int validationRevision;

    /** true si las reglas del roadbook aplican penalizaciones de velocidad. */
    public boolean speedEnabled = true;
    /** true si las reglas revelan los WPM desde el inicio. */
    public boolean speedRequired = false;

    // === Penalizaciones de velocidad ===
    /** Penalización acumulada en segundos. */
    public double penaltyTime = 0;
    /** Número de bloques de 10 s penalizados acumulados. */
    public int penaltyCount = 0;
    /** Timestamp (ms) del último fix procesado, para el acumulador de penalización. */
    public long lastTimestamp = 0;
    /** Tiempo (s) acumulado por encima de la velocidad límite en el bloque de 10 s actual. */
    public double speedBlockTime = 0;
    /** Máximo exceso de velocidad (km/h) en el bloque de 10 s actual. */
    public double speedBlockMaxKmh = 0;
    /** true si en el último fix se superaba la velocidad límite de la zona. */
    public boolean speeding = false;


    /**
     * Rules missing means penalties on and WPM hidden. With a null route getCount() is 0, so both
     * builders below make empty arrays and never read a waypoint.
     */
    public RoadbookTracker(Route roadbook) {
        this.route = roadbook;
        RallyRules rules = roadbook != null ? roadbook.getRules() : null;
        this.speedEnabled = rules == null || rules.isPenalties();
        this.speedRequired = rules != null && rules.isRevealWpm();

        // Zone links are built before the flags. Both size their arrays from getCount(), so every
        // per-WP array has the same length.
        buildLinks();
        initWaypointFlags();
    }

    @Override
    public int getIndex() {
        return currentIndex;
    }

    @Override
    public void close() {
        indexListener = null;
    }

    public void setIndexListener(IndexListener listener) {
        this.indexListener = listener;
    }

    public void setTrackerListener(TrackerIndexListener listener) {
        this.trackerListener = listener;
    }

    // ==================== API de consulta (HUD, paper del DMD) ====================

    /** Nº de WP validables. */
    public int countCheckpoints() {
        int n = 0;
        if (isCheckpoint != null) for (boolean c : isCheckpoint) if (c) n++;
        return n;
    }

    /** Nº de WP revelados. */
    public int countEnabled() {
        int n = 0;
        if (enabled != null) for (boolean e : enabled) if (e) n++;
        return n;
    }

    /** Nº de WP validados. */
    public int countValidated() {
        int n = 0;
        if (validated != null) for (int i = 0; i < validated.length; i++) if (validated[i]) n++;
        return n;
    }

    /** @return true si en el último fix se superaba la velocidad límite de la zona. */
    public boolean isSpeeding() { return speeding; }

    /** Número de penalizaciones (1 por bloque de 10 s completado por encima de la velocidad límite). */
    public int getPenaltyCount() { return penaltyCount; }

    public Route getRoute() { return route; }

    /**
     * Returns null at the last waypoint or when there is no route.
     */
    public Waypoint nextWaypoint() {
        int ni = currentIndex + 1;
        return (route != null && ni < getCount()) ? route.getWaypoint(ni) : null;
    }

    /** FZ que cierra la zona en la que está el objetivo actual, o null si no está en una zona. */
    public Waypoint currentWaypoint() {
        if (!isOnRoute()) return null;
        return route.getWaypoint(finishIndexes[currentIndex]);
    }

    /** ¿Está revelado el WP i? Un índice fuera de rango cuenta como revelado. */
    public boolean isEnabled(int i) {
        return enabled == null || i < 0 || i >= enabled.length || enabled[i];
    }

    /**
     * Estado de un WP en esta vuelta (para pintarlo en el paper): VALIDATED si ya se alcanzó,
     * MISSED si quedó atrás (i < currentIndex sin validar), PENDING si aún no. NONE si el WP no es
     * de un tipo validable.
     */
    public WaypointState getState(int i) {
        if (isCheckpoint == null || i < 0 || i >= isCheckpoint.length || !isCheckpoint[i]) {
            return WaypointState.NONE;
        }
        if (validated[i]) {
            return WaypointState.VALIDATED;
        } else if (i < currentIndex) {
            return WaypointState.MISSED;
        }
        return WaypointState.PENDING;
    }

    /** Nº de WP fallados (dejados atrás sin validar). */
    public int countMissed() {
        int n = 0;
        if (isCheckpoint != null) {
            for (int i = 0; i < isCheckpoint.length; i++) {
                if (getState(i) == WaypointState.MISSED) n++;
            }
        }
        return n;
    }

    /** Penalización total hasta ahora, en segundos. */
    public int getPenaltySeconds() {
        return (int) Math.round(penaltyTime);
    }

    /** ¿Está el objetivo actual dentro de una zona DZ? */
    public boolean isOnRoute() {
        return startIndexes != null && currentIndex >= 0 && currentIndex < startIndexes.length && startIndexes[currentIndex] >= 0;
    }

    /** Velocidad límite (km/h) del DZ que contiene el objetivo actual; 0 si no hay. */
    public int currentWaypointDuration() {
        if (!isOnRoute()) return 0;
        Waypoint sp = route.getWaypoint(startIndexes[currentIndex]);
        return sp != null ? sp.getSpeed() : 0;
    }

    /** Índice a mostrar: el mayor entre el avanzado y el actual. */
    public int getDisplayIndex() {
        return Math.max(lastIndex, currentIndex);
    }

    /** The current target, or null without a route. */
    public Waypoint getTarget() {
        return route != null && currentIndex >= 0 && currentIndex < getCount() ? route.getWaypoint(currentIndex) : null;
    }

    /** The DZ opening the zone the target lies in, or null outside a zone. */
    public Waypoint getActiveZone() {
        return isOnRoute() ? route.getWaypoint(startIndexes[currentIndex]) : null;
    }

    /** The first revealed checkpoint from the target on that is not validated yet. */
    public Waypoint getUpcoming() {
        for (int i = Math.max(0, currentIndex); i < getCount() && isCheckpoint != null && i < isCheckpoint.length; i++) {
            if (isCheckpoint[i] && !validated[i] && isEnabled(i)) return route.getWaypoint(i);
        }
        return null;
    }

    /** Grows each time a waypoint is validated or revealed. */
    public int getValidationRevision() {
        return validationRevision;
    }

    /** Número de waypoints del roadbook, o 0 si no hay ruta. */
    public int getCount() {
        return route != null ? route.getWaypointCount() : 0;
    }


    // ==================== API de movimiento (target del menú) ====================

    @Override
    public boolean next() {
        int count = getCount();
        if (currentIndex + 1 >= count) return false;
        currentIndex++;
        resetLeg();
        notifyIndexChanged();
        return true;
    }

    @Override
    public boolean previous() {
        if (currentIndex <= 0) return false;
        currentIndex--;
        resetLeg();
        notifyIndexChanged();
        return true;
    }

    /**
     * Only the switch back to MODE_PLAY notifies, because play shows currentIndex. Switching into
     * an exam mode changes nothing until the next fix.
     */
    public void setMode(int code) {
        if (code == mode) return;
        this.mode = code;
        if (code == MODE_PLAY && lastIndex != currentIndex) {
            // Volver a play: el índice mostrado vuelve al objetivo actual.
            lastIndex = currentIndex;
            notifyTrackerChanged();
        }
    }

    public final void resetLeg() {
        lastIndex = currentIndex;
        legDistance = 0f;
        reached = false;
    }

    // ==================== GPS ====================

    @Override
    public void onLocation(Location location) {
        if (location == null) return;
        onGpsUpdate(location.getLatitude(), location.getLongitude(), location.getTime(),
                location.hasSpeed(), location.getSpeed());
    }

    /**
     * Order matters. Validation and penalty run before the target moves, so the penalty uses the
     * zone of the old target. The leg distance is added before the advance, which may overwrite
     * it.
     */
    public void onGpsUpdate(double lat, double lng, long timestamp, boolean hasSpeed, float speedMps) {
        if (route == null) return;

        // La validación de los WP no depende del objetivo actual (solo del radio).
        validateWaypoints(lat, lng);

        // Penalización: acumula el tiempo en una zona con velocidad por encima de su límite.
        updateSpeedPenalty(timestamp, hasSpeed, speedMps);

        // Distancia del tramo. Solo acumula pasos realistas (ver TripOdometer.isPlausibleStep).
        if (started) {
            float gpsDistance = distanceMeters(lastLatitude, lastLongitude, lat, lng);
            long timeDiffMs = timestamp - lastTime;
            if (TripOdometer.isPlausibleStep(gpsDistance, timeDiffMs)) legDistance += gpsDistance;
        }
        started = true;
        lastLatitude = lat;
        lastLongitude = lng;
        lastTime = timestamp;

        // Avance del objetivo
        int count = getCount();
        int newIndex = currentIndex;
        // Avanza si estás cerca del siguiente o si el posterior está más cerca que el siguiente.
        for (int steps = 0; newIndex + 1 < count && steps < count; steps++) {
            Waypoint nextWp = route.getWaypoint(newIndex + 1);
            if (nextWp == null) break;
            float distanceToNext = distanceMeters(lat, lng, nextWp.getLat(), nextWp.getLon());
            boolean closeToNext = distanceToNext <= waypointRadius(nextWp);
            boolean farFromCurrent = false;
            int afterIndex = newIndex + 2;
            if (!closeToNext && afterIndex < count) {
                Waypoint afterWp = route.getWaypoint(afterIndex);
                if (afterWp != null) {
                    float distanceToAfter = distanceMeters(lat, lng, afterWp.getLat(), afterWp.getLon());
                    // Skips a waypoint that was passed without entering its radius, because the
                    // one after it is already nearer.
                    farFromCurrent = distanceToAfter < distanceToNext;
                }
            }
            if (!closeToNext && !farFromCurrent) break;
            newIndex++;
        }
        boolean advanced = newIndex > currentIndex;
        if (advanced) {
            currentIndex = newIndex;
            resetLeg();
            // Distancia de tramo inicial según la posición respecto al WP actual
            legDistance = calculateLegDistance(lat, lng);
        }

        // tryAdvance runs even after a GPS advance. In that case only onIndexChanged fires, and
        // the tracker listener does not.
        boolean deferred = tryAdvance(lat, lng);
        if (advanced){
            notifyIndexChanged();
        } else if (deferred){
            notifyTrackerChanged();
        }
    }

    /**
     * Nunca se pisa un WP que ya esté validado: el primer paso dentro del radio gana.
     */
    public final void validateWaypoints(double lat, double lng) {
        if (route == null || isCheckpoint == null) return;
        for (int i = 0; i < isCheckpoint.length; i++) {
            if (!isCheckpoint[i]) {
                continue;
            }
            // Ya validado y revelado: nada que hacer.
            if (validated[i] && enabled[i]) {
                continue;
            }
            Waypoint wp = route.getWaypoint(i);
            if (wp == null) continue;
            float d = distanceMeters(lat, lng, wp.getLat(), wp.getLon());

            // Validación al entrar en el radio de validación.
            if (!validated[i] && d <= validationRadius(wp)) {
                validated[i] = true;
                validationRevision++;

            }
            // Un WPM se revela al entrar en su radio open.
            if (!enabled[i] && wp.getType() == WaypointType.WPM && d <= speedCheckRadius(wp)) {
                enabled[i] = true;
                validationRevision++;
            }
        }
    }

    // ==================== Distancias ====================

    public float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }

    /**
     * Signed. It is negative while the point is still short of the current WP: farther from the
     * next WP than the current one is. Example: legs of 1000 m, standing 20 m before the current
     * WP gives distToNext 1020 > 1000, which returns -20.
     */
    public final float calculateLegDistance(double currentLat, double currentLng) {
        Waypoint currentWp = route.getWaypoint(currentIndex);
        Waypoint nextWp = (currentIndex + 1 < getCount()) ? route.getWaypoint(currentIndex + 1) : null;
        if (currentWp == null || nextWp == null) return 0f;

        float distFromCurrent = distanceMeters(currentLat, currentLng, currentWp.getLat(), currentWp.getLon());
        float distToNext = distanceMeters(currentLat, currentLng, nextWp.getLat(), nextWp.getLon());
        float currentToNext = distanceMeters(currentWp.getLat(), currentWp.getLon(), nextWp.getLat(), nextWp.getLon());
        return distToNext > currentToNext ? -distFromCurrent : distFromCurrent;
    }

    /**
     * Deferred advance. It only moves lastIndex (the shown index) one step past currentIndex, and
     * returns true only on the fix that does so.
     */
    public final boolean tryAdvance(double currentLat, double currentLng) {
        if (mode == MODE_PLAY) return false;

        // Once deferred (lastIndex > currentIndex), nothing more happens until currentIndex
        // catches up. The last waypoint never defers.
        if (lastIndex > currentIndex || currentIndex + 1 >= getCount()) return false;

        Waypoint currentWp = route.getWaypoint(currentIndex);
        Waypoint nextWp = route.getWaypoint(currentIndex + 1);
        if (currentWp == null || nextWp == null) return false;

        float distanceToTarget = distanceMeters(currentLat, currentLng, currentWp.getLat(), currentWp.getLon());
        float waypointRadius = waypointRadius(currentWp);

        if (distanceToTarget <= waypointRadius) {
            // reached is sticky until resetLeg, so EXAM_AWAY can fire on leaving the radius at any
            // later fix.
            reached = true;
        }

        boolean canAdvance;
        if (mode == MODE_EXAM_AWAY) {
            // Avanza al salir del radio tras haber estado dentro o tras recorrer al menos el radio.
            canAdvance = distanceToTarget > waypointRadius && (reached || legDistance >= waypointRadius);
        } else {
            // getLegDistance is in km. For example, a 1.2 km leg defers after 600 m of
            // legDistance.
            float nextLegMeters = nextWp.getLegDistance() * 1000f;
            if (nextLegMeters > 0f) {
                // Con distancia de tramo conocida: avanza al recorrer la mitad.
                canAdvance = legDistance >= nextLegMeters / 2f;
            } else {
                // Sin distancia de tramo: avanza si se ha recorrido algo y el siguiente está más cerca.
                canAdvance = legDistance > 0f && distanceMeters(currentLat, currentLng, nextWp.getLat(), nextWp.getLon()) <= distanceToTarget;
            }
        }
        if (!canAdvance) return false;

        lastIndex = currentIndex + 1;
        return true;
    }

    /**
     * Penalización por velocidad. Por cada 10 s enteros que el coche circule en una zona con
     * velocidad (km/h) por encima de su límite se añade una penalización según el mayor exceso
     * del bloque (ver penaltyForSpeed).
     */
    public final void updateSpeedPenalty(long timestamp, boolean hasSpeed, float speedMps) {
        // Solo se penaliza si las reglas lo aplican.
        if (!speedEnabled) {
            return;
        }

        double dt = 0;
        // The first fix, or a timestamp that goes backwards, adds no time.
        if (lastTimestamp > 0 && timestamp > lastTimestamp) {
            dt = (timestamp - lastTimestamp) / 1000.0;
        }
        if (dt > 5) dt = 5; // cap por huecos largos en el fix
        // The timestamp is updated before the zone check, so time spent outside a zone is not
        // carried into the next zone.
        lastTimestamp = timestamp;
        speeding = false;

        int refKmh = currentWaypointDuration();
        if (!isOnRoute() || refKmh <= 0) {
            // Fuera de zona o sin límite: se reinicia el bloque.
            speedBlockTime = 0;
            speedBlockMaxKmh = 0;
            return;
        }

        // A fix without speed counts as 0 km/h, so it never adds to the block.
        double curKmh = hasSpeed && speedMps >= 0 ? speedMps * 3.6 : 0;
        double excess = curKmh - refKmh;
        if (excess > 0) {
            speeding = true;
            speedBlockTime += dt;
            if (excess > speedBlockMaxKmh) speedBlockMaxKmh = excess;
            // dt is capped at 5 s and the block is below 10 s before adding, so it stays under 15
            // s. This loop therefore runs at most once per fix.
            while (speedBlockTime >= 10d) {
                penaltyTime += penaltyForSpeed(speedBlockMaxKmh);
                penaltyCount++;
                speedBlockTime -= 10d;
                // The next block starts with the excess of this fix, not 0. The leftover time over
                // 10 s carries over.
                speedBlockMaxKmh = excess;
            }
        }
    }

    public final void notifyIndexChanged() {
        if (indexListener != null) {
            indexListener.onIndexChanged(currentIndex);
        }
    }

    public final void notifyTrackerChanged() {
        if (trackerListener != null) {
            trackerListener.onTargetChanged(getDisplayIndex());
        }
    }

    /** Penalización (s) por cada bloque de 10 s según el exceso (km/h). */
    public static double penaltyForSpeed(double excessKmh) {
        if (excessKmh <= 5) return 10;
        if (excessKmh <= 15) return 60;
        if (excessKmh <= 30) return 120;
        return 360;
    }

    // ==================== Validación de WP ====================

    /** Marca qué WP son validables y cuáles están revelados de inicio. */
    public final void initWaypointFlags() {
        int n = getCount();
        isCheckpoint = new boolean[n];
        validated = new boolean[n];
        enabled = new boolean[n];

        for (int i = 0; i < n; i++) {
            Waypoint wp = route.getWaypoint(i);
            // A null waypoint is not a checkpoint and counts as revealed.
            isCheckpoint[i] = wp != null && isCheckpointType(wp.getType());
            // Los WPM empiezan ocultos salvo que las reglas los revelen.
            enabled[i] = speedRequired || wp == null || wp.getType() != WaypointType.WPM;
        }
    }

    /**
     * Enlaza cada WP con su zona:
     *  - startIndexes[i]: el DZ más interno abierto en el WP i.
     *  - finishIndexes[i]: el FZ que cierra ese DZ.
     */
    public final void buildLinks() {
        int n = getCount();
        startIndexes = new int[n];
        finishIndexes = new int[n];
        for (int i = 0; i < n; i++) startIndexes[i] = finishIndexes[i] = -1;

        // 1) DZ abierto en cada WP (los DZ se anidan y cada FZ cierra el último).
        ArrayDeque<Integer> azonStack = new ArrayDeque<>();
        for (int i = 0; i < n; i++) {
            Waypoint wp = route.getWaypoint(i);
            WaypointType t = wp != null ? wp.getType() : null;
            if (t == WaypointType.DZ) azonStack.push(i);
            else if (t == WaypointType.FZ && !azonStack.isEmpty()) azonStack.pop();
            if (!azonStack.isEmpty()) startIndexes[i] = azonStack.peek();
        }

        // 2) FZ que cierra cada DZ.
        int[] finishOf = new int[n];
        for (int i = 0; i < n; i++) finishOf[i] = -1;
        ArrayDeque<Integer> finishStack = new ArrayDeque<>();
        // Repeats the same stack walk to map each DZ to the FZ that pops it. A DZ that is never
        // closed keeps -1.
        for (int i = 0; i < n; i++) {
            Waypoint wp = route.getWaypoint(i);
            WaypointType t = wp != null ? wp.getType() : null;
            if (t == WaypointType.DZ) finishStack.push(i);
            else if (t == WaypointType.FZ && !finishStack.isEmpty()) finishOf[finishStack.pop()] = i;
        }
        for (int i = 0; i < n; i++) {
            if (startIndexes[i] >= 0) finishIndexes[i] = finishOf[startIndexes[i]];
        }
    }

    /** Tipos de WP que se validan al pasar. */
    public static boolean isCheckpointType(WaypointType t) {
        switch (t) {
            case DSS: case ASS:
            case WPS: case WPN: case WPC: case WPV: case WPP: case WPE:
            case WPM:
                return true;
            default:
                return false;
        }
    }

    /** Radio de avance del WP: clear, o open (como mucho 50 m), o 50 m. */
    public static float waypointRadius(Waypoint wp) {
        float r = wp.getClear();
        if (r > 0) return r;
        float open = wp.getOpen();
        if (open > 0) return Math.min(open, VALIDATION_RADIUS_METERS);
        return VALIDATION_RADIUS_METERS;
    }

    /** Radio para revelar un WPM: open, o 50 m. */
    public static float speedCheckRadius(Waypoint wp) {
        float r = wp.getOpen();
        return r > 0 ? r : VALIDATION_RADIUS_METERS;
    }

    /** Radio de validación: clear, o open, o 50 m. */
    public static float validationRadius(Waypoint wp) {
        float r = wp.getClear();
        if (r <= 0) r = wp.getOpen();
        return r > 0 ? r : VALIDATION_RADIUS_METERS;
    }
}

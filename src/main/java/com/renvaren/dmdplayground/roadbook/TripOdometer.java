package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

/**
 * Cuentakilómetros del roadbook: un contador total y uno parcial. Acumula la distancia
 * recorrida por GPS, dividida por el factor de corrección de los ajustes.
 *
 * Ambos contadores se guardan en SharedPreferences (persisten entre sesiones) y son
 * reseteables por separado. Los pasos implausibles se filtran por distancia, velocidad
 * implícita e intervalo entre fixes.
 */
public class TripOdometer {

    private static final String KEY_TOTAL = "total_km";
    private static final String KEY_PARTIAL = "partial_km";
    /** Guardado como mucho 1 vez cada 10 s. */
    private static final long SAVE_THROTTLE_MS = 10_000L;
    /** Pasos menores a 2 m no se acumulan (ruido GPS con el vehículo parado). */
    private static final float MIN_STEP_METERS = 2f;
    /** < 5 km/h = parado: el paso no se acumula. */
    private static final float MIN_STEP_SPEED_MPS = 1.388889f;
    /** Pasos de hasta esta distancia se aceptan siempre. */
    private static final float ALWAYS_PLAUSIBLE_METERS = 500f;
    /** Velocidad máxima aceptada entre fixes consecutivos (≈200 km/h). */
    private static final float MAX_PLAUSIBLE_SPEED_MPS = 55f;
    /** Intervalo máximo (10 min) entre fixes para aceptar un paso largo. */
    private static final long MAX_PLAUSIBLE_INTERVAL_MS = 600_000L;
    /** Fix con accuracy mayor se ignora (no actualiza ancla ni acumula). */
    private static final float MAX_ACCURACY_METERS = 25f;

    public final SharedPreferences prefs;
    public final RoadbookPrefs settings;

    public float totalKm;
    public float partialKm;
    public Location lastLocation;
    public long lastSaveTime = 0L;
    public boolean savePending = false;

    public OdometerListener listener;

    /** Listener llamado cada vez que cambia alguno de los dos contadores. */
    public interface OdometerListener {
        void onOdometerChanged(float totalKm, float partialKm);
    }

    public TripOdometer(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("roadbook_trip", Context.MODE_PRIVATE);
        settings = new RoadbookPrefs(context);
        reload();
    }

    /** Reads the stored counters again (another screen may have changed them) and tells the listener. */
    public void reload() {
        totalKm = prefs.getFloat(KEY_TOTAL, 0f);
        partialKm = prefs.getFloat(KEY_PARTIAL, 0f);
        if (listener != null) listener.onOdometerChanged(totalKm, partialKm);
    }

    /**
     * Criterio de paso plausible: los pasos cortos se aceptan siempre; los largos solo si el
     * intervalo es válido y la velocidad implícita no es absurda.
     */
    public static boolean isPlausibleStep(float deltaMeters, long deltaMs) {
        if (deltaMeters <= ALWAYS_PLAUSIBLE_METERS) return true;
        if (deltaMs <= 0 || deltaMs > MAX_PLAUSIBLE_INTERVAL_MS) return false;
        float impliedMps = deltaMeters / (deltaMs / 1000f);
        return impliedMps <= MAX_PLAUSIBLE_SPEED_MPS;
    }

    /** Tiempo transcurrido entre dos fixes: por reloj de arranque si ambos lo tienen, si no por hora del fix. */
    public static long elapsedMillis(Location previous, Location current) {
        long previousNanos = previous.getElapsedRealtimeNanos();
        long currentNanos = current.getElapsedRealtimeNanos();
        if (previousNanos > 0 && currentNanos > 0) {
            // Nanoseconds to ms. The boot clock is preferred because it does not jump when the
            // wall clock is changed.
            return (currentNanos - previousNanos) / 1_000_000L;
        }
        return current.getTime() - previous.getTime();
    }

    /** Registra la siguiente ubicación, acumula la distancia y notifica al listener. */
    public void onLocation(Location location) {
        if (location == null) return;
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_METERS) {
            // An inaccurate fix only seeds the anchor when there is none yet, so the first
            // accurate fix has something to measure from.
            if (lastLocation == null) lastLocation = location;
            return;
        }
        float speedMps = location.hasSpeed() ? location.getSpeed() : 0f;
        // A fix without speed reads as 0 and is treated as stopped. The anchor moves, so slow
        // creeping is never added up.
        if (speedMps < MIN_STEP_SPEED_MPS) {
            // Parado: se actualiza el ancla pero no se acumula.
            lastLocation = location;
            return;
        }
        if (lastLocation != null) {
            float meters = lastLocation.distanceTo(location);
            if (meters >= MIN_STEP_METERS && isPlausibleStep(meters, elapsedMillis(lastLocation, location))) {
                // La distancia GPS se divide entre el factor de corrección.
                float km = (meters / settings.getCorrectionFactor()) / 1000f;
                totalKm += km;
                partialKm += km;
                saveThrottled();
                notifyListener();
            }
        }
        // lastLocation avanza en todo caso.
        lastLocation = location;
    }

    /** Pone los dos contadores a cero. */
    public void resetAll() {
        totalKm = 0f;
        partialKm = 0f;
        save();
        notifyListener();
    }

    public void resetPartial() {
        partialKm = 0f;
        save();
        notifyListener();
    }

    public void resetTotal() {
        totalKm = 0f;
        save();
        notifyListener();
    }

    public float getPartialKm() {
        return partialKm;
    }

    /** Ajuste manual del parcial. */
    public void addPartialKm(float delta) {
        // Clamped at 0 so repeated decrements cannot go negative.
        partialKm = Math.max(0f, partialKm + delta);
        save();
        notifyListener();
    }

    /** Ajuste manual del total. */
    public void addTotalKm(float delta) {
        totalKm = Math.max(0f, totalKm + delta);
        save();
        notifyListener();
    }

    /** Fija el parcial directamente. */
    public void setPartialKm(float km) {
        partialKm = Math.max(0f, km);
        save();
        notifyListener();
    }

    /** Fija el total directamente. */
    public void setTotalKm(float km) {
        totalKm = Math.max(0f, km);
        save();
        notifyListener();
    }

    public float getTotalKm() {
        return totalKm;
    }

    /** Suscribe a cambios y empuja el valor actual de inmediato. */
    public void setListener(OdometerListener listener) {
        // Also fires at once with the current values, so a new listener does not wait for
        // movement.
        this.listener = listener;
        notifyListener();
    }

    public final void notifyListener() {
        if (listener != null) listener.onOdometerChanged(totalKm, partialKm);
    }

    /** Vuelca a disco si quedaron cambios sin guardar por el throttle. */
    public void flushIfPending() {
        if (savePending) save();
    }

    /** Guarda como mucho una vez cada SAVE_THROTTLE_MS; el resto queda pendiente. */
    public final void saveThrottled() {
        long now = SystemClock.elapsedRealtime();
        // lastSaveTime 0 means no save yet in this instance, so the first step saves at once.
        if (lastSaveTime == 0L || now - lastSaveTime >= SAVE_THROTTLE_MS) {
            save();
        } else {
            savePending = true;
        }
    }

    public final void save() {
        // apply() writes asynchronously. The throttle window restarts from this save.
        lastSaveTime = SystemClock.elapsedRealtime();
        savePending = false;
        prefs.edit().putFloat(KEY_TOTAL, totalKm).putFloat(KEY_PARTIAL, partialKm).apply();
    }
}

package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Estimates remaining range in km from odometer readings. State is stored per profile slot in
 * shared preferences, and listeners are notified on the main thread.
 */
public class FuelSimulator {

    private static final String TAG = "FuelSimulator";

    private static final String PREF_CAPACITY_KM = "capacity_km";
    private static final String PREF_REMAINING_KM = "remaining_km";
    private static final String PREF_LAST_TOTAL_KM = "last_total_km";

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove listeners while being notified.
     */
    public final CopyOnWriteArrayList<FuelListener> listeners = new CopyOnWriteArrayList<>();

    public double capacityKm;
    public double remainingKm;

    // Last accepted odometer reading (NaN = no reference yet).
    public double lastTotalKm = Double.NaN;
    // Key of the session the last reading belonged to; Long.MIN_VALUE = unknown.
    public long lastSessionKey = Long.MIN_VALUE;
    // SystemClock.elapsedRealtime() of the last accepted reading (-1 = none).
    public long lastAnchorTime = -1L;

    public interface FuelListener {
        void onFuelChanged();
    }

    public FuelSimulator(Context context) {
        this.context = context.getApplicationContext();
        // Values are stored as floats, so doubles lose precision. Near 100,000 km a float step is
        // about 0.008 km.
        this.prefs = context.getApplicationContext().getSharedPreferences("FuelSimulator", Context.MODE_PRIVATE);
        this.capacityKm = readFloat(PREF_CAPACITY_KM, 0f);
        this.remainingKm = readFloat(PREF_REMAINING_KM, 0f);
        // The NaN default means the first odometer reading only anchors.
        this.lastTotalKm = readFloat(PREF_LAST_TOTAL_KM, Float.NaN);
    }

    public void addListener(FuelListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FuelListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public double getCapacityKm() {
        return capacityKm;
    }

    public double getRemainingKm() {
        return remainingKm;
    }

    public float getRemainingFraction() {
        if (capacityKm <= 0) {
            return 0f;
        }

        // Remaining 150 km of a 300 km capacity gives 0.5.
        float fraction = (float) (remainingKm / capacityKm);
        if (fraction < 0f) {
            fraction = 0f;
        }
        if (fraction > 1f) {
            fraction = 1f;
        }
        return fraction;
    }

    public boolean hasCapacity() {
        return capacityKm > 0;
    }

    /**
     * Pick up the stored configuration for the now-active profile slot.
     */
    public void reload() {
        capacityKm = readFloat(PREF_CAPACITY_KM, 0f);
        remainingKm = readFloat(PREF_REMAINING_KM, 0f);
        // Forget the anchor so the next odometer reading re-anchors
        // instead of subtracting from an unrelated total.
        lastTotalKm = Double.NaN;
        notifyListeners();
    }

    public void setCapacityKm(double capacityKm) {
        if (capacityKm < 0) {
            capacityKm = 0;
        }
        this.capacityKm = capacityKm;
        // A new capacity also counts as a full tank.
        this.remainingKm = capacityKm;
        // Reset the anchor so drains computed on the new scale are clean
        this.lastTotalKm = Double.NaN;
        save();
        notifyListeners();
    }

    public void setRemainingKm(double remainingKm) {
        // Ignored while no capacity is set, so there is never a level without one.
        if (capacityKm <= 0) {
            return;
        }

        if (remainingKm < 0) {
            remainingKm = 0;
        }

        if (remainingKm > capacityKm) {
            remainingKm = capacityKm;
        }

        this.remainingKm = remainingKm;
        save();
        notifyListeners();
    }

    public void refill() {
        remainingKm = capacityKm;
        save();
        notifyListeners();
    }

    /**
     * Wipe the fuel configuration (capacity and level) for the active profile.
     * An unconfigured simulator does nothing until the user sets a capacity again.
     */
    public void reset() {
        capacityKm = 0;
        remainingKm = 0;
        // Float.NaN widens to a double NaN, which means no anchor.
        lastTotalKm = Float.NaN;

        SharedPreferences.Editor editor = prefs.edit()
                .remove(scopedKey(PREF_CAPACITY_KM))
                .remove(scopedKey(PREF_REMAINING_KM))
                .remove(scopedKey(PREF_LAST_TOTAL_KM));
        if (isDefaultProfile()) {
            // Drop the unscoped legacy keys too; readFloat falls back to them
            // for the default profile.
            editor.remove(PREF_CAPACITY_KM)
                    .remove(PREF_REMAINING_KM)
                    .remove(PREF_LAST_TOTAL_KM);
        }
        editor.apply();
        notifyListeners();
    }

    /**
     * Consume fuel based on a total-odometer reading from the bike.
     * Subtracts the distance traveled since the last call. Without an anchor,
     * after a session change, or on a backward or implausible jump, re-anchors
     * without subtracting.
     */
    public void onOdometerUpdate(double totalKm, long sessionKey) {
        // While unconfigured, even the anchor is left alone. setCapacityKm clears it, so the first
        // reading afterwards re-anchors.
        if (capacityKm <= 0) {
            return;
        }

        // The first key seen is only recorded and never counts as a change.
        boolean sessionChanged = lastSessionKey != Long.MIN_VALUE && sessionKey != lastSessionKey;
        lastSessionKey = sessionKey;
        if (Double.isNaN(lastTotalKm) || sessionChanged) {
            reanchor(totalKm, sessionChanged ? "odometer set" : "no anchor");
            return;
        }

        double delta = totalKm - lastTotalKm;
        // An unchanged reading keeps the old anchor time. Elapsed time keeps growing, which widens
        // the allowed jump.
        if (delta == 0) return;

        long now = SystemClock.elapsedRealtime();
        // -1 when there is no anchor time yet; the plausibility check then caps the jump at 1 km.
        long elapsedMs = lastAnchorTime >= 0 ? now - lastAnchorTime : -1;

        if (!PlausibilityCheck.isPlausibleJump(delta, elapsedMs)) {
            // Implausible jump: re-anchor without changing the level.
            reanchor(totalKm, String.format(Locale.US,
                    "jump of %.3f km in %d ms", delta, elapsedMs));
            return;
        }

        // The anchor advances only on accepted readings.
        lastTotalKm = totalKm;
        lastAnchorTime = now;

        remainingKm -= delta;
        // The level bottoms out at 0; distance beyond that is not carried over.
        if (remainingKm < 0) {
            remainingKm = 0;
        }

        save();
        notifyListeners();
    }

    public final void reanchor(double totalKm, String reason) {
        // Logged only when replacing an existing anchor, not on the first one.
        if (!Double.isNaN(lastTotalKm)) {
            Log.i(TAG, "Re-anchored at " + totalKm + " km (" + reason + "), was " + lastTotalKm);
        }
        lastTotalKm = totalKm;
        lastAnchorTime = SystemClock.elapsedRealtime();
        // The anchor is persisted, but listeners are not notified because the level is unchanged.
        save();
    }

    public final void notifyListeners() {
        // Posted to the main looper so listeners can touch views whatever thread reported the
        // change.
        handler.post(() -> {
            for (FuelListener listener : listeners) {
                listener.onFuelChanged();
            }
        });
    }

    public final void save() {
        // A NaN anchor is stored as a float NaN, and reading it back restores "no anchor".
        prefs.edit()
                .putFloat(scopedKey(PREF_CAPACITY_KM), (float) capacityKm)
                .putFloat(scopedKey(PREF_REMAINING_KM), (float) remainingKm)
                .putFloat(scopedKey(PREF_LAST_TOTAL_KM), (float) lastTotalKm)
                .apply();
    }

    public final String scopedKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    public final float readFloat(String key, float fallback) {
        String scoped = scopedKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getFloat(scoped, fallback);
        }
        // Unscoped legacy keys are honoured only for slot 0.
        if (isDefaultProfile() && prefs.contains(key)) {
            return prefs.getFloat(key, fallback);
        }
        return fallback;
    }

    public final boolean isDefaultProfile() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }
}

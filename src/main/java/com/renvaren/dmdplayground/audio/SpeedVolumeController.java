package com.renvaren.dmdplayground.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import androidx.core.content.ContextCompat;

/**
 * Raises the music stream as the rider goes faster, on top of the level the rider set,
 * and hands that level back when they slow down or the feature is turned off.
 *
 * The rider's level is the floor: any volume change this controller did not write is taken
 * as the rider's, and the boost re-applies on top of it.
 */
public final class SpeedVolumeController {

    private static final String TAG = "SpeedVolume";
    private static final long TICK_MS = 1_000;

    /** Speed readings older than this count as standing still. */
    private static final long STALE_SPEED_MS = 60_000;

    /** Notified after a boosted level has been written. */
    public interface BoostListener {
        void onBoostChanged();
    }

    public final Context context;
    public final AudioManager audioManager;
    public final Handler handler;

    /**
     * Placeholder curve matching the settings defaults; refreshEnabled reconfigures it from the
     * stored settings before anything boosts.
     */
    public final BoostCalculator booster = new BoostCalculator(50f, 120f, 3);
    /**
     * Replaced on each activation, so a base from an earlier session is never reused.
     */
    public RiderVolumeTracker riderLevel = new RiderVolumeTracker();

    public float speedKmh;
    /**
     * Halved so now - lastSpeedTime cannot overflow; until the first reading the speed counts as
     * stale, which means zero.
     */
    public long lastSpeedTime = Long.MIN_VALUE / 2;
    public boolean active;
    public boolean tickPending;
    public boolean receiverRegistered;
    public boolean stopped;
    public BoostListener listener;

    public final Runnable tickRunnable = this::onTick;

    /** Re-reads the rider's level whenever the music stream's volume changes. */
    public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            // Volume changes on other streams are ignored; only the music stream moves the rider's
            // level.
            if (intent != null && intent.getIntExtra(
                    "android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                syncIfActive();
            }
        }
    };

    public final ProfileManager.Listener profileListener = new ProfileManager.Listener() {
        @Override public void onActiveProfileChanged(int previous, int next) {
            // Runs inline when already on the main thread, otherwise it is posted to the handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                refreshEnabled();
            } else {
                handler.post(SpeedVolumeController.this::refreshEnabled);
            }
        }
    };

    public SpeedVolumeController(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.audioManager =
                (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        // A leftover boost is undone before the first sync, or the boosted level would be read as
        // the rider's own and become the new base.
        restoreAfterKill();
        ProfileManager.getInstance(this.context).addListener(profileListener);
        refreshEnabled();
    }

    public void setListener(BoostListener listener) {
        this.listener = listener;
    }

    /** Re-reads the settings and turns the boost on or off accordingly. */
    public void refreshEnabled() {
        if (stopped) return;

        SpeedVolumePrefs.SpeedVolumeSettings settings =
                SpeedVolumePrefs.loadSettings(context);

        // Active only when enabled and the music stream's volume can be set.
        boolean shouldBeActive = settings.enabled && canControlVolume();

        // Configure before activating so the steps below use the current curve.
        int before = booster.getBoostLevel();
        booster.configure(settings.startKmh, settings.fullKmh, settings.maxRaise);

        if (shouldBeActive && !active) {
            active = true;

            // A fresh tracker has no last level, so this first sync takes the stream's current
            // level as the rider's base.
            riderLevel = new RiderVolumeTracker();
            syncRiderLevel();
            registerVolumeReceiver();
            Log.i(TAG, "On: from " + settings.startKmh + " to " + settings.fullKmh
                    + " km/h, up to +" + settings.maxRaise + " steps, rider level "
                    + riderLevel.getBaseLevel());
        } else if (!shouldBeActive && active) {
            Log.i(TAG, "Off: back to the rider's level");
            deactivate();
            return;
        }

        if (!active) return;

        // Re-apply a boost clamped by the new curve now, not on the next speed sample.
        if (booster.getBoostLevel() != before) applyBoost(booster.getBoostLevel());
        updateBoost();
    }

    /** Feeds a new speed reading. */
    public void onSpeedChanged(float kmh) {
        if (stopped) return;

        // Negative readings count as zero.
        speedKmh = Math.max(0, kmh);
        lastSpeedTime = SystemClock.elapsedRealtime();
        if (active) updateBoost();
    }

    /** Picks up a volume change made outside this controller. */
    public void syncIfActive() {
        if (active && !stopped) syncRiderLevel();
    }

    public void onTick() {
        tickPending = false;
        if (!active || stopped) return;
        updateBoost();   // speed has not moved, but the hold timer has, and keeps re-arming below
    }

    /** Step toward the curve if it has held long enough; re-arm the tick while that can still happen. */
    public void updateBoost() {
        long now = SystemClock.elapsedRealtime();
        // A reading older than STALE_SPEED_MS counts as standing still.
        float speed = now - lastSpeedTime > STALE_SPEED_MS ? 0 : speedKmh;

        int before = booster.getBoostLevel();
        int after = booster.advance(speed, now);
        if (after != before) {
            Log.i(TAG, "Boost " + before + " → " + after + " at "
                    + Math.round(speed) + " km/h");
            applyBoost(after);
        }

        // Keep ticking while a step is pending or a boost is held.
        if (booster.hasPendingStep() || after > 0) scheduleTick();
        else cancelTick();
    }

    /**
     * Reads the stream level; a level this controller did not write is the rider's and moves
     * the base. Returns whether the level changed.
     */
    public boolean syncRiderLevel() {
        if (audioManager == null) return false;
        int now;
        try {
            now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (RuntimeException e) {
            return false;
        }

        // Compared against the last level written: equal means our own write echoing back, and
        // anything else rebases.
        boolean changed = riderLevel.update(now, booster.getBoostLevel());
        if (changed && riderLevel.getCurrentLevel() >= 0) {
            Log.i(TAG, "Rider level " + now + " (base " + riderLevel.getBaseLevel()
                    + ", boost " + booster.getBoostLevel() + ")");
            persistLevels();
        }
        return changed;
    }

    public void applyBoost(int level) {
        if (audioManager == null) return;

        // A rider change just observed takes precedence over this write.
        if (syncRiderLevel()) return;

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int target = riderLevel.boostedTarget(level, max);
        // A negative target means there is no base yet or the stream is muted; an equal target
        // needs no write.
        if (target < 0 || target == riderLevel.getCurrentLevel()) return;

        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "setStreamVolume failed", e);
            return;
        }
        // The volume broadcast for this write then matches the last level and is not taken as a
        // rider change.
        riderLevel.setCurrentLevel(target);
        persistLevels();
        if (listener != null) listener.onBoostChanged();
    }

    /**
     * Recovery anchor: saved while a real raise above the base is held, cleared otherwise.
     */
    public void persistLevels() {
        // There is nothing to undo unless the stream sits above a known base with a boost held, so
        // in every other case the file is cleared.
        if (!riderLevel.hasBaseLevel()
                || riderLevel.getCurrentLevel() <= riderLevel.getBaseLevel()
                || booster.getBoostLevel() <= 0) {
            SpeedVolumePrefs.clearSettings(context);
            return;
        }
        SpeedVolumePrefs.saveBaseAndSet(context,
                riderLevel.getBaseLevel(), riderLevel.getCurrentLevel());
    }

    public void deactivate() {
        cancelTick();
        unregisterVolumeReceiver();

        if (active) {
            // Reset first, so applyBoost(0) writes the base level (at least 1) and persistLevels
            // sees no boost and clears the file.
            booster.reset();
            applyBoost(0);          // hand the level straight back at the moment of stopping
            active = false;
        }
        // Cleared even when inactive, so no recovery anchor survives deactivation.
        SpeedVolumePrefs.clearSettings(context);
    }

    /**
     * Drop a boost left behind by a process that died without stop() running. This runs
     * in the constructor, before anything can boost.
     */
    public void restoreAfterKill() {
        int[] saved = SpeedVolumePrefs.loadBaseAndSet(context);
        if (saved == null) return;
        // Consume first: whatever happens below, this must not be retried on the next start.
        SpeedVolumePrefs.clearSettings(context);

        if (audioManager == null) return;
        try {
            int now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Exactly what we set: nothing changed since. Anything else is the rider.
            if (now != saved[1] || saved[0] >= now) return;
            // Never restores to 0, which would mute the stream.
            int target = Math.max(1, saved[0]);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
            Log.i(TAG, "Recovered after a kill: " + now + " → " + target);
        } catch (RuntimeException e) {
            Log.w(TAG, "Recovery failed", e);
        }
    }

    public void registerVolumeReceiver() {
        if (receiverRegistered) return;
        try {
            ContextCompat.registerReceiver(context, volumeReceiver,
                    new IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                    ContextCompat.RECEIVER_EXPORTED);
            receiverRegistered = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Volume receiver not registered", e);
        }
    }

    public void unregisterVolumeReceiver() {
        if (!receiverRegistered) return;
        // The flag is cleared first, so a failed unregister is not retried.
        receiverRegistered = false;
        try {
            context.unregisterReceiver(volumeReceiver);
        } catch (RuntimeException ignored) {
        }
    }

    public void scheduleTick() {
        // Only one tick is pending at a time; reusing the same Runnable instance lets cancelTick
        // remove it.
        if (tickPending) return;
        tickPending = true;
        handler.postDelayed(tickRunnable, TICK_MS);
    }

    public void cancelTick() {
        tickPending = false;
        handler.removeCallbacks(tickRunnable);
    }

    public boolean canControlVolume() {
        if (audioManager == null) return false;
        // A device with fixed volume, or a music stream with no range, cannot be boosted.
        if (audioManager.isVolumeFixed()) return false;
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0;
    }

    /** After this the controller no longer touches the stream. */
    public void stop() {
        if (stopped) return;
        // refreshEnabled, onSpeedChanged, syncIfActive and onTick all return once stopped is set,
        // so the controller cannot be reactivated.
        deactivate();
        stopped = true;
        ProfileManager.getInstance(context).removeListener(profileListener);
        listener = null;
    }
}

package com.renvaren.dmdplayground.devices.remote.can;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.R;

import java.util.Date;

/**
 * Wired Devices extras for the Tenere 700 ABS: the commands sent to Wired Devices and the
 * presentation of its {@code type=tenere} state broadcast.
 */
public final class TenereAbs {

    static final String MANAGE_PACKAGE = "com.renvaren.wireddevices";
    static final String ACTION_CMD = MANAGE_PACKAGE + ".can.TENERE_CMD";

    /** ABS modes, as sent with the {@code mode} command. */
    public static final String MODE_STOCK = "stock";
    public static final String MODE_REMEMBER = "remember";
    public static final String MODE_ALWAYS_OFF = "always_off";

    /** ABS state string from the broadcast. */
    public static final String ABS_ON = "on";
    public static final String ABS_OFF = "off";
    public static final String ABS_STARTING = "starting";
    public static final String ABS_SWITCHING = "switching";

    private TenereAbs() {}

    /**
     * Whether this app may send ABS commands: Android 14 or later, and signed with the
     * same key as Wired Devices.
     */
    public static boolean canControl(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < 34) return false;
        try {
            return context.getPackageManager().checkSignatures(context.getPackageName(), MANAGE_PACKAGE)
                    == PackageManager.SIGNATURE_MATCH;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void sendMode(@NonNull Context context, @NonNull String mode) {
        send(context, new Intent(ACTION_CMD).putExtra("cmd", "mode").putExtra("mode", mode));
    }

    public static void sendAbs(@NonNull Context context, boolean on) {
        send(context, new Intent(ACTION_CMD).putExtra("cmd", on ? "abs_on" : "abs_off"));
    }

    /** Asks Wired Devices to rebroadcast the current Tenere state. */
    public static void requestStatus(@NonNull Context context) {
        send(context, new Intent(ACTION_CMD).putExtra("cmd", "status"));
    }

    private static void send(@NonNull Context context, @NonNull Intent intent) {
        // Only Wired Devices receives the command.
        intent.setPackage(MANAGE_PACKAGE);
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // Share our identity so the receiver can check who sent the command.
                final BroadcastOptions opts = BroadcastOptions.makeBasic();
                opts.setShareIdentityEnabled(true);
                context.sendBroadcast(intent, null, opts.toBundle());
            } else {
                context.sendBroadcast(intent);
            }
        } catch (Throwable ignored) {}
    }

    // ── presentation ──────────────────────────────────────────────────────────────────

    /** Human name of the ABS state, or "Ignition off" when the bike isn't present. */
    @NonNull
    public static String stateText(@NonNull Context context, @NonNull State s) {
        if (!s.present) return context.getString(R.string.tenere_state_ignition_off);
        switch (s.abs) {
            case ABS_ON:        return context.getString(R.string.tenere_state_on);
            case ABS_OFF:       return context.getString(R.string.tenere_state_off);
            case ABS_STARTING:  return context.getString(R.string.tenere_state_starting);
            case ABS_SWITCHING: return context.getString(R.string.tenere_state_switching);
            default:            return context.getString(R.string.tenere_state_unknown);
        }
    }

    @NonNull
    public static String modeName(@NonNull Context context, @NonNull String mode) {
        switch (mode) {
            case MODE_REMEMBER: return context.getString(R.string.tenere_mode_remember);
            case MODE_ALWAYS_OFF: return context.getString(R.string.tenere_mode_always_off);
            default: return context.getString(R.string.tenere_mode_stock);
        }
    }

    /** One-sentence description of a mode; "remember" names the remembered ABS state. */
    @NonNull
    public static String modeDescription(@NonNull Context context,
                                         @Nullable State s, @NonNull String mode) {
        switch (mode) {
            case MODE_ALWAYS_OFF: return context.getString(R.string.tenere_mode_always_off_desc);
            case MODE_REMEMBER:
                final boolean off = s != null && s.rememberedOff;
                return context.getString(R.string.tenere_mode_remember_desc,
                        context.getString(off ? R.string.tenere_state_off : R.string.tenere_state_on));
            default: return context.getString(R.string.tenere_mode_stock_desc);
        }
    }

    /**
     * The last action result with its time, or empty if there is none, it has no time,
     * or it is not a known result.
     */
    @NonNull
    public static String resultText(@NonNull Context context, @NonNull State s) {
        if (s.result.isEmpty() || s.resultMs <= 0L) return "";
        final int fmt;
        switch (s.result) {
            case "restored":       fmt = R.string.tenere_result_restored; break;
            case "manual_on":      fmt = R.string.tenere_result_manual_on; break;
            case "manual_off":     fmt = R.string.tenere_result_manual_off; break;
            case "busy":           fmt = R.string.tenere_result_busy; break;
            case "not_standing":   fmt = R.string.tenere_result_not_standing; break;
            case "no_bike":        fmt = R.string.tenere_state_ignition_off; break;
            case "manual_failed":  fmt = R.string.tenere_result_manual_failed; break;
            case "restore_failed": fmt = R.string.tenere_result_restore_failed; break;
            default: return "";
        }
        // Time of day in the user's format.
        final String at = DateFormat.getTimeFormat(context)
                .format(new Date(s.resultMs));
        return context.getString(R.string.tenere_result_at, context.getString(fmt), at);
    }

    /**
     * One {@code type=tenere} broadcast. Parsed once so every reader sees the same fields.
     */
    public static final class State {
        /** The bike is present; only ever true when {@link #seen} is. */
        public final boolean present;
        /** The {@code seen} extra; a state without it is treated as no state. */
        public final boolean seen;
        public final String abs;
        public final String mode;
        public final boolean rememberedOff;
        public final boolean busy;
        public final boolean canSwitchOff;
        /** Last action result, e.g. {@code restored} or {@code busy}; empty if none. */
        public final String result;
        /** {@code System.currentTimeMillis()} of that result; 0 if unknown. */
        public final long resultMs;

        State(@NonNull Intent i) {
            seen = i.getBooleanExtra("seen", false);
            present = seen && i.getBooleanExtra("present", false);
            String a = i.getStringExtra("abs");
            abs = a != null ? a : "unknown";
            String m = i.getStringExtra("mode");
            mode = m != null ? m : MODE_STOCK;
            rememberedOff = i.getBooleanExtra("remembered_off", false);
            busy = i.getBooleanExtra("busy", false);
            canSwitchOff = i.getBooleanExtra("can_switch_off", false);
            String r = i.getStringExtra("result");
            result = r != null ? r : "";
            resultMs = i.getLongExtra("result_ms", 0L);
        }

        /** ABS can be switched on: bike present, ABS off, nothing in progress. */
        public boolean canSwitchOn() {
            return present && ABS_OFF.equals(abs) && !busy;
        }
    }
}

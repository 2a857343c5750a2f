/*
 * Defines the broadcast actions and helpers for exchanging Tenere ABS commands and status with the
 * wireddevices package. Commands go out as TENERE_CMD broadcasts limited to that package. Replies
 * arrive on ACTION_CAN_RX with type "tenere", where CanCableReceiver parses them into
 * TenereStatus. The remaining helpers map status and mode strings to localized text through string
 * resources; unknown values fall back to an "unknown" or "stock" label or an empty string.
 */
package com.renvaren.dmdplayground.devices.remote.can;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import com.renvaren.dmdplayground.R;

import java.util.Date;

/**
 * Host → interfaz: extra "cmd" (status / abs_on / abs_off / mode) + "mode".
 */
public abstract class TenereCommands {

    /**
     * The action CanCableReceiver registers for, carrying reading, tenere and status messages.
     */
    public static final String ACTION_CAN_RX = "com.renvaren.wireddevices.can";
    public static final String ACTION_TENERE_CMD = "com.renvaren.wireddevices.can.TENERE_CMD";

    /** True si el paquete wireddevices tiene la misma firma (solo API 34+). */
    public static boolean isSupported(Context ctx) {
        // Below API 34 the result is false regardless of signatures. Otherwise checkSignatures
        // compares the signing certificates of the two packages, and any thrown error yields
        // false.
        if (Build.VERSION.SDK_INT < 34) return false;
        try {
            return ctx.getPackageManager().checkSignatures(ctx.getPackageName(),
                    "com.renvaren.wireddevices") == PackageManager.SIGNATURE_MATCH;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Datos del último mensaje "tenere" recibido.
     */
    public static final class TenereStatus {
        /**
         * false means the message carries no Tenere information, and CanCableReceiver then clears
         * its status.
         */
        public final boolean seen;
        public final boolean present;
        public final boolean rememberedOff;
        public final boolean busy;
        public final boolean canSwitchOff;
        // Último desenlace ("" si no hay).
        public final String result;
        /**
         * Epoch milliseconds of the result; 0 when the extra is missing, in which case statusText
         * returns "".
         */
        public final long resultMs;

        public TenereStatus(Intent i) {
            this.seen = i.getBooleanExtra("seen", false);
            // present is forced false whenever seen is false.
            this.present = seen && i.getBooleanExtra("present", false);
            String a = i.getStringExtra("abs");
            // Defaults replace missing strings, so abs and mode are never null; a Java switch on a
            // null String would throw.
            this.abs = a == null ? "unknown" : a;
            String m = i.getStringExtra("mode");
            this.mode = m == null ? "stock" : m;
            this.rememberedOff = i.getBooleanExtra("remembered_off", false);
            this.busy = i.getBooleanExtra("busy", false);
            this.canSwitchOff = i.getBooleanExtra("can_switch_off", false);
            String r = i.getStringExtra("result");
            // Never null, so statusText can call isEmpty directly.
            this.result = r != null ? r : "";
            this.resultMs = i.getLongExtra("result_ms", 0L);
        }

        public final String abs;
        public final String mode;  // stock / remember / always_off

        /** ABS apagado, presente y sin secuencia en curso. */
        public boolean isOff() {
            // busy excludes the case where a switching sequence is still running.
            return present && "off".equals(abs) && !busy;
        }

    }

    /** Pide a la interfaz que reporte el estado del Tenere. */
    public static void requestStatus(Context ctx) {
        // The reply is not returned here; it arrives later as a tenere broadcast on ACTION_CAN_RX.
        sendCommand(ctx, new Intent(ACTION_TENERE_CMD).putExtra("cmd", "status"));
    }

    public static void sendAbs(Context ctx, boolean on) {
        sendCommand(ctx, new Intent(ACTION_TENERE_CMD).putExtra("cmd", on ? "abs_on" : "abs_off"));
    }

    public static void sendMode(Context ctx, String mode) {
        sendCommand(ctx, new Intent(ACTION_TENERE_CMD).putExtra("cmd", "mode").putExtra("mode", mode));
    }

    /**
     * setPackage limits delivery to the wireddevices package. On API 34 and later the sender's
     * identity is shared with the receiver. Any error is swallowed, so the caller gets no
     * confirmation of delivery.
     */
    public static void sendCommand(Context ctx, Intent intent) {
        intent.setPackage("com.renvaren.wireddevices");
        try {
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                android.app.BroadcastOptions opts = android.app.BroadcastOptions.makeBasic();
                opts.setShareIdentityEnabled(true);
                ctx.sendBroadcast(intent, null, opts.toBundle());
            } else {
                ctx.sendBroadcast(intent);
            }
        } catch (Throwable ignored) {}
    }

    /** Texto del estado ABS. */
    public static String stateText(Context ctx, TenereStatus s) {
        // When absent, the absent text is returned whatever the abs value is.
        if (!s.present) return ctx.getString(R.string.tenere_state_absent);
        switch (s.abs) {
            case "on": return ctx.getString(R.string.tenere_state_on);
            case "off": return ctx.getString(R.string.tenere_state_off);
            case "switching": return ctx.getString(R.string.tenere_state_switching);
            case "starting": return ctx.getString(R.string.tenere_state_starting);
            default: return ctx.getString(R.string.tenere_state_unknown);
        }
    }

    /** Texto del último desenlace con su hora ("" si no hay). */
    public static String statusText(Context ctx, TenereStatus st) {
        // For a "restored" result with a nonzero time, the restored text and the time, formatted
        // to the device's 12 or 24 hour setting, fill the two arguments of tenere_status_at.
        if (st.result.isEmpty() || st.resultMs <= 0) return "";
        int res;
        switch (st.result) {
            case "manual_on": res = R.string.tenere_status_manual_on; break;
            case "manual_off": res = R.string.tenere_status_manual_off; break;
            case "manual_failed": res = R.string.tenere_status_manual_failed; break;
            case "restored": res = R.string.tenere_status_restored; break;
            case "restore_failed": res = R.string.tenere_status_restore_failed; break;
            case "busy": res = R.string.tenere_status_busy; break;
            case "not_standing": res = R.string.tenere_status_not_standing; break;
            // no_bike reuses the absent state text instead of a result string of its own.
            case "no_bike": res = R.string.tenere_state_absent; break;
            // An unrecognised result gives "" just like a missing one, so no time is shown.
            default: return "";
        }
        String hora = DateFormat.getTimeFormat(ctx).format(new Date(st.resultMs));
        return ctx.getString(R.string.tenere_status_at, ctx.getString(res), hora);
    }

    // --- etiquetas de la UI ---

    public static String modeLabel(Context ctx, String mode) {
        // Any value other than always_off or remember, including "stock", gets the stock label.
        switch (mode) {
            case "always_off": return ctx.getString(R.string.tenere_mode_always_off);
            case "remember": return ctx.getString(R.string.tenere_mode_remember);
            default: return ctx.getString(R.string.tenere_mode_stock);
        }
    }

    /** Texto del modo recordar según la bandera remembered_off. */
    public static String rememberLabel(Context ctx, TenereStatus st, String mode) {
        // Only remember mode looks at the status: a null status or rememberedOff=false shows the
        // "on" text inside tenere_mode_remember_calc, and rememberedOff=true shows the "off" text.
        switch (mode) {
            case "remember":
                String s = st != null && st.rememberedOff
                        ? ctx.getString(R.string.tenere_state_off)
                        : ctx.getString(R.string.tenere_state_on);
                return ctx.getString(R.string.tenere_mode_remember_calc, s);
            case "always_off":
                return ctx.getString(R.string.tenere_remember_forced);
            default:
                return ctx.getString(R.string.tenere_remember_configurable);
        }
    }

}

package com.renvaren.dmdplayground.license;

import org.json.JSONObject;

/**
 * One Play entitlement verdict.
 *
 * <p>The server's {@code verify_state} + {@code definitive} is carried as-is: this class
 * only stores the server's answer and does not re-derive it.</p>
 */
final class PlayVerdict {

    /**
     * Names are persisted by toJson and read back with valueOf, so renaming a constant makes
     * stored verdicts load as null.
     */
    enum State { ACTIVE, INACTIVE, UNKNOWN }

    /** Ownership tokens, mirroring the server's {@code owner} field. */
    static final String OWNER_YOU = "you";
    static final String OWNER_OTHER = "other";
    static final String OWNER_NONE = "none";
    static final String OWNER_SIGNED_OUT = "signed_out";

    final State state;
    /** Whether Play gave a real answer, as reported by the server's {@code definitive}. */
    final boolean definitive;

    /** The server's {@code is_active} flag. */
    final boolean serverActive;

    /** One of the {@code OWNER_*} tokens above. */
    final String owner;

    /** Server verdict's masked account hint. */
    final String ownerHint;

    /** Renewal/expiry time as given by the server, or {@code ""} when absent. Shown, never computed. */
    final String expiryTime;

    /**
     * The account this was fetched for, {@code ""} when signed out. A verdict is only
     * honored for this account.
     */
    final String account;

    /** {@code System.currentTimeMillis()} when fetched. */
    final long checkedAtMs;

    PlayVerdict(State state, boolean definitive, boolean serverActive,
                String owner, String ownerHint, String expiryTime,
                String account, long checkedAtMs) {
        this.state = state;
        this.definitive = definitive;
        this.serverActive = serverActive;
        // Nulls become "" so callers can compare these fields, account especially, with equals
        // without a null check.
        this.owner = owner != null ? owner : "";
        this.ownerHint = ownerHint != null ? ownerHint : "";
        this.expiryTime = expiryTime != null ? expiryTime : "";
        this.account = account != null ? account : "";
        this.checkedAtMs = checkedAtMs;
    }

    /** Does this verdict vouch for the lab right now? */
    boolean vouches() {
        // UNKNOWN vouches only when the server says is_active; INACTIVE never vouches, whatever
        // is_active says.
        return state == State.ACTIVE
            || (state == State.UNKNOWN && serverActive);
    }

    /** A definitive refusal. An inconclusive reply neither grants nor revokes access. */
    boolean refuses() {
        // A non-definitive INACTIVE verdict neither vouches nor refuses, so the grace window
        // decides the state.
        return state == State.INACTIVE && definitive;
    }

    // --- wire form ---------------------------------------------------------------

    static PlayVerdict parse(String body, String account, long checkedAtMs) {
        // This returns null for a malformed body, for missing or false "success", or for an
        // unrecognised verify_state. An explicit JSON null expiry_time is mapped to "", because
        // optString would return the text "null".
        try {
            JSONObject root = new JSONObject(body);
            if (!root.optBoolean("success", false)) return null;
            String raw = root.optString("verify_state", "");
            State s;
            switch (raw) {
                case "ACTIVE": s = State.ACTIVE; break;
                case "INACTIVE": s = State.INACTIVE; break;
                case "UNKNOWN": s = State.UNKNOWN; break;
                default: return null;
            }
            // Without a `definitive` field, everything but UNKNOWN counts as definitive.
            return new PlayVerdict(s,
                root.optBoolean("definitive", s != State.UNKNOWN),
                root.optBoolean("is_active", false),
                root.optString("owner", ""),
                root.optString("owner_hint", ""),
                root.isNull("expiry_time") ? "" : root.optString("expiry_time", ""),
                account, checkedAtMs);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored form uses its own keys (state, server_active, checked_at) and is read back only
     * by fromJson, never by parse.
     */
    JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state.name());
            o.put("definitive", definitive);
            o.put("server_active", serverActive);
            o.put("owner", owner);
            o.put("owner_hint", ownerHint);
            o.put("expiry_time", expiryTime);
            o.put("account", account);
            o.put("checked_at", checkedAtMs);
        } catch (Exception ignored) { }
        return o;
    }

    /**
     * A missing or unknown state gives null. Unlike parse, definitive defaults to false here, and
     * a missing checked_at of 0 makes verifyDue treat the verdict as old.
     */
    static PlayVerdict fromJson(JSONObject o) {
        if (o == null) return null;
        try {
            return new PlayVerdict(
                State.valueOf(o.getString("state")),
                o.optBoolean("definitive", false),
                o.optBoolean("server_active", false),
                o.optString("owner", ""),
                o.optString("owner_hint", ""),
                o.optString("expiry_time", ""),
                o.optString("account", ""),
                o.optLong("checked_at", 0));
        } catch (Exception e) {
            return null;
        }
    }
}

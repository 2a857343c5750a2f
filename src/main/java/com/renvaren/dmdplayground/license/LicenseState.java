package com.renvaren.dmdplayground.license;

import org.json.JSONObject;

/**
 * Immutable snapshot of one license verification — the policy-relevant slice
 * of the server response.
 *
 * Only ACTIVE and INACTIVE unlock/lock; UNKNOWN means the server could not
 * decide: an UNKNOWN carrying {@code is_active:true} counts as active, and a
 * definitive INACTIVE means "decided no".
 */
public final class LicenseState {
    /**
     * parse accepts only these exact uppercase names; anything else makes it return null.
     */
    public enum VerifyState { ACTIVE, INACTIVE, UNKNOWN }

    public final VerifyState state;
    /** Whether the verdict is final; defaults to true unless the state is UNKNOWN. */
    public final boolean definitive;
    /** Server is_active — consulted by {@code isActive()} only for UNKNOWN. */
    public final boolean serverActive;
    public final String owner;
    public final String ownerHint;
    /** Expiry time from the server; "" when unknown. */
    public final String expiryTime;
    public final String account;
    public final long checkedAt;

    /**
     * Null strings become "", so account comparisons and toJson never meet null.
     */
    public LicenseState(VerifyState state, boolean definitive, boolean serverActive,
                        String owner, String ownerHint, String expiryTime, String account, long checkedAt) {
        this.state = state;
        this.definitive = definitive;
        this.serverActive = serverActive;
        this.owner = owner != null ? owner : "";
        this.ownerHint = ownerHint != null ? ownerHint : "";
        this.expiryTime = expiryTime != null ? expiryTime : "";
        this.account = account != null ? account : "";
        this.checkedAt = checkedAt;
    }

    /** Parse the server JSON. Null when the body is not a usable success response. */
    public static LicenseState parse(String body, String account, long checkedAt) {
        try {
            JSONObject j = new JSONObject(body);
            // If success is absent or false, the result is null regardless of verify_state.
            if (!j.optBoolean("success", false)) return null;
            VerifyState state;
            switch (j.optString("verify_state", "")) {
                case "ACTIVE": state = VerifyState.ACTIVE; break;
                case "INACTIVE": state = VerifyState.INACTIVE; break;
                case "UNKNOWN": state = VerifyState.UNKNOWN; break;
                default: return null;
            }
            return new LicenseState(
                    state,
                    j.optBoolean("definitive", state != VerifyState.UNKNOWN),
                    j.optBoolean("is_active", false),
                    j.optString("owner", ""),
                    j.optString("owner_hint", ""),
                    j.isNull("expiry_time") ? "" : j.optString("expiry_time", ""),
                    account,
                    checkedAt);
        } catch (Exception ignored) {
            // A malformed body yields null, the same as an unsuccessful one.
            return null;
        }
    }

    /** Rebuild a state serialized by {@link #toJson}. */
    public static LicenseState fromJson(JSONObject j) {
        if (j == null) return null;
        try {
            // state is required: if it is missing or not an enum name, the result is null. Unlike
            // parse, definitive defaults to false here.
            return new LicenseState(
                    VerifyState.valueOf(j.getString("state")),
                    j.optBoolean("definitive", false),
                    j.optBoolean("server_active", false),
                    j.optString("owner", ""),
                    j.optString("owner_hint", ""),
                    j.optString("expiry_time", ""),
                    j.optString("account", ""),
                    j.optLong("checked_at", 0L));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Serialize for caching; read back by {@link #fromJson}. */
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("state", state.name());
            j.put("definitive", definitive);
            j.put("server_active", serverActive);
            j.put("owner", owner);
            j.put("owner_hint", ownerHint);
            j.put("expiry_time", expiryTime);
            j.put("account", account);
            j.put("checked_at", checkedAt);
        } catch (Exception ignored) {
        }
        return j;
    }

    public boolean isActive() {
        // serverActive matters only for UNKNOWN. ACTIVE and INACTIVE ignore it.
        return state == VerifyState.ACTIVE || (state == VerifyState.UNKNOWN && serverActive);
    }

    /** Definitively no. */
    public boolean isInactiveDefinitive() {
        // A non-definitive INACTIVE is neither active nor definitive, so the policy treats it as
        // undecided.
        return state == VerifyState.INACTIVE && definitive;
    }
}

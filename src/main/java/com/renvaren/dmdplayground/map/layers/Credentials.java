/*
 * Holds a layer's secret as either one value or a user/password pair, and converts it to and from
 * a small JSON object. The factories fill only one form. toJson writes the user pair when a user
 * is present and otherwise the value, and fromJson reads them back in the same order, so a round
 * trip keeps whichever form won.
 */
package com.renvaren.dmdplayground.map.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The secret of a layer: either a single value (an API key or token) or a user/password pair.
 * {@link #isEmpty} covers both
 */
public final class Credentials {

    @Nullable public final String value;
    @Nullable public final String user;
    @Nullable public final String pass;

    public Credentials(@Nullable String value, @Nullable String user, @Nullable String pass) {
        this.value = value;
        this.user = user;
        this.pass = pass;
    }

    public static Credentials ofValue(@NonNull String value) {
        return new Credentials(value, null, null);
    }

    public static Credentials ofUserPass(@NonNull String user, @NonNull String pass) {
        return new Credentials(null, user, pass);
    }

    /** Null-safe string equality */
    public static boolean equalNullable(@Nullable String a, @Nullable String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public boolean isEmpty() {
        // Only a null or empty value with no non-empty user counts as empty. A user with an empty
        // password is not empty.
        return (value == null || value.isEmpty()) && !hasUser();
    }

    public boolean hasUser() {
        return user != null && !user.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Credentials)) {
            return false;
        }
        Credentials o = (Credentials) other;
        return equalNullable(value, o.value) && equalNullable(user, o.user) && equalNullable(pass, o.pass);
    }

    @Override
    public int hashCode() {
        // pass is left out of the hash; equal objects still share a hash because equals also
        // compares value and user.
        int result = value == null ? 0 : value.hashCode();
        result = 31 * result + (user == null ? 0 : user.hashCode());
        return result;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (hasUser()) {
                json.put("user", user);
                // A missing password is written as an empty string, which fromJson reads back as
                // an empty pass.
                json.put("pass", pass != null ? pass : "");
            } else if (value != null) {
                json.put("value", value);
            }
        } catch (Exception ignored) {
            // string keys and non-null values - cannot happen
        }
        return json;
    }

    /** null when the object holds neither a user nor a value */
    @Nullable
    public static Credentials fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return null;
        }
        // A non-empty user wins over a value, matching toJson: {"user":"a","value":"k"} gives a
        // user/pass pair with an empty pass.
        String user = json.optString("user", "");
        if (!user.isEmpty()) {
            return ofUserPass(user, json.optString("pass", ""));
        }
        String value = json.optString("value", "");
        return value.isEmpty() ? null : ofValue(value);
    }
}

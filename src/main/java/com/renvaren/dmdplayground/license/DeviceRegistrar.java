package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Supplier;

/**
 * The device registry as the registration prompt asks it: the registry client with the signed-in
 * account's token at hand, and the serial the rider last removed from the account (the prompt does
 * not offer that one again).
 */
public class DeviceRegistrar extends DeviceRegistrationManager {

    public final Supplier<String> bearerToken;
    public final SharedPreferences removed;

    public DeviceRegistrar(Context context, Supplier<String> bearerToken) {
        super(context);
        this.bearerToken = bearerToken;
        this.removed = context.getApplicationContext().getSharedPreferences("dmd_device_registration", Context.MODE_PRIVATE);
    }

    public String getRemovedSerial() {
        return removed.getString("removed_serial", null);
    }

    /** The account's registry status for this serial (the subscription is checked by the caller). */
    public void refreshStatus(String subscriptionAppId, String accountName, StatusCallback callback) {
        refresh(bearerToken.get(), accountName, callback);
    }

    /** A released serial is remembered as removed. */
    @Override
    public void release(String token, String accountEmail, ResultCallback callback) {
        String serial = getSerial();
        super.release(token, accountEmail, new ResultCallback() {
            @Override public void onSuccess() {
                removed.edit().putString("removed_serial", serial).apply();
                callback.onSuccess();
            }
            @Override public void onRefused(String error) { callback.onRefused(error); }
            @Override public void onError(String internalError) { callback.onError(internalError); }
        });
    }
}

package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Decides whether to offer this device for registration, and remembers when the
 * offer was made.
 */
public abstract class DeviceRegistration {

    /** How long after an offer the prompt may be offered again for the same account. */
    private static final long RE_OFFER_INTERVAL_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Whether the prompt should be offered right now.
     *
     * Every input is a plain value. All of these have to hold:
     *
     *  - the status is NOT_REGISTERED;
     *  - there is a serial to register;
     *  - the serial is not the one the rider removed;
     *  - the rider has not been asked recently, or the attempt is stale enough
     *    (or from the future, meaning the clock moved) to ask again.
     */
    public static boolean shouldOfferPrompt(DeviceRegistrar.Status status,
                                            String serial, String removedSerial,
                                            long offeredAt, long now) {
        if (status != DeviceRegistrar.Status.NOT_REGISTERED) return false;
        if (serial == null || serial.isEmpty()) return false;
        // A null removedSerial never matches, so it blocks nothing.
        if (serial.equals(removedSerial)) return false;
        // A value of 0 or less means the rider was never asked for this account.
        return offeredAt <= 0 || now - offeredAt >= RE_OFFER_INTERVAL_MS || now < offeredAt;
    }

    public interface PromptListener {
        void onPromptOffered(String accountName);
    }

    /**
     * Checks whether to offer, and offers if so.
     *
     * The status is fetched from the registrar, and the rule is checked again with
     * fresh values when the answer arrives.
     */
    public static void maybePromptRegistration(Context context, DeviceRegistrar registrar,
                                               String subscriptionAppId, String accountName,
                                               PromptListener listener) {
        if (registrar == null || !registrar.isSupported()) return;
        if (subscriptionAppId == null || subscriptionAppId.isEmpty()) return;
        if (accountName == null || accountName.isEmpty()) return;
        String serial = registrar.getSerial();
        // An empty serial passes here but is rejected by shouldOfferPrompt.
        if (serial == null) return;

        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long offeredAt = promptOfferedAt(prefs, accountName);

        // Cheap local checks first, so the common case never touches the network.
        if (!shouldOfferPrompt(DeviceRegistrar.Status.NOT_REGISTERED,
                serial, registrar.getRemovedSerial(), offeredAt, now)) return;

        // Only a confirmed "not registered" opens a dialog.
        registrar.refreshStatus(subscriptionAppId, accountName, status -> {
            long firedAt = System.currentTimeMillis();
            // The removed serial and the offer time are read again because either may have changed
            // while the status was fetched.
            if (!shouldOfferPrompt(status, serial, registrar.getRemovedSerial(),
                    promptOfferedAt(prefs, accountName), firedAt)) {
                Log.d("DeviceRegistration", "prompt not offered: " + status);
                return;
            }
            Log.i("DeviceRegistration", "prompt offered for "
                    + DeviceSerial.maskSerial(serial));
            // The offer is not recorded here; markPromptOffered does that.
            listener.onPromptOffered(accountName);
        });
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("dmd_device_registration", Context.MODE_PRIVATE);
    }

    /**
     * Records that the rider was asked for this account now.
     *
     * The account is stored beside the time so the interval only applies to the
     * same account.
     */
    public static void markPromptOffered(Context context, String accountName) {
        // There is one slot, so marking one account resets the interval for any other account.
        prefs(context).edit()
                .putLong("prompt_offered_at", System.currentTimeMillis())
                .putString("prompt_offered_account",
                        accountName == null ? "" : accountName)
                .apply();
    }

    /** The epoch-ms the rider was last asked while using this account. */
    public static long promptOfferedAt(SharedPreferences prefs, String accountName) {
        String stored = prefs.getString("prompt_offered_account", "");
        // Matching ignores case. A null accountName throws.
        if (!accountName.equalsIgnoreCase(stored)) return 0L;
        return prefs.getLong("prompt_offered_at", 0L);
    }
}

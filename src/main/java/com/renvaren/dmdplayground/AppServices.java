package com.renvaren.dmdplayground;

import android.content.Context;

import com.renvaren.dmdplayground.hub.signature.PersonalTracker;

/**
 * Services that live as long as the process rather than a screen, handed out by
 * {@link DMDApplication#getServices()}: the personal signature-track tracker, made on first use.
 */
public class AppServices {

    private final Context context;
    private PersonalTracker personalTracker;

    AppServices(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized PersonalTracker getPersonalTracker() {
        if (personalTracker == null) personalTracker = new PersonalTracker(context);
        return personalTracker;
    }
}

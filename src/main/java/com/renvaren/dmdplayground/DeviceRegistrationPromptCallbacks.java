/*
 * Handles the device registration prompt. A positive answer registers the device through the
 * screen with the serial and API key given at construction. A negative answer only writes a log
 * line. Dismissal lets the screen tear down the prompt.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.license.DeviceRegistrar;
import com.renvaren.dmdplayground.views.DialogManager;

public class DeviceRegistrationPromptCallbacks implements DialogManager.DialogCallback
{
    public final DeviceRegistrar registrar;
    public final String serial;
    public final String apiKey;
    public final MapScreen screen;
    public DeviceRegistrationPromptCallbacks(MapScreen screen, DeviceRegistrar registrar, String serial, String apiKey) {
        this.registrar = registrar;
        this.serial    = serial;
        this.apiKey    = apiKey;
        this.screen    = screen;
    }

    @Override
    public void onPositive() {
        MapScreen.registerDevice(screen, registrar, serial, apiKey);
    }

    @Override
    public void onNegative() {
        // Declining changes no registration state.
        Log.i("DeviceRegistration", "prompt: not now");
    }

    @Override
    public void onDismiss(){ MapScreen.dismissRegistrationPrompt(screen); }
}

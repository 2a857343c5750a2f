package com.renvaren.dmdplayground.alerts;

import android.content.Context;

/**
 * The OBD settings page's battery and coolant switches: the rider-alert settings of
 * {@link MapWarningSettings} under the page's names (the alert is the warn switch, the warning
 * its flash, the sound its voice), so the alert manager hears what the page sets.
 */
public class ObdAlertSettings extends MapWarningSettings {

    public ObdAlertSettings(Context context) {
        super(context);
    }

    public boolean isBatteryAlertEnabled() { return isBatteryWarn(); }
    public void setBatteryAlertEnabled(boolean on) { setBatteryWarn(on); }
    public boolean isBatteryWarningEnabled() { return isBatteryFlash(); }
    public void setBatteryWarningEnabled(boolean on) { setBatteryFlash(on); }
    public boolean isBatterySoundEnabled() { return isBatteryVoice(); }
    public void setBatterySoundEnabled(boolean on) { setBatteryVoice(on); }

    public boolean isCoolantAlertEnabled() { return isCoolantWarn(); }
    public void setCoolantAlertEnabled(boolean on) { setCoolantWarn(on); }
    public boolean isCoolantWarningEnabled() { return isCoolantFlash(); }
    public void setCoolantWarningEnabled(boolean on) { setCoolantFlash(on); }
    public boolean isCoolantSoundEnabled() { return isCoolantVoice(); }
    public void setCoolantSoundEnabled(boolean on) { setCoolantVoice(on); }
}

/*
 * Holds one tire sensor's latest temperature, pressure and battery values, plus its slot, device
 * address, unit choice and low-pressure threshold. It formats pressure for display: stored
 * pressure is shown as is in Bar mode and multiplied by 14.5038 in PSI mode. checkLeak compares a
 * new reading with the stored one and moves a counter that gotLeak tests.
 */
package com.renvaren.dmd2launcher.Libs.TPMS;

import java.util.Locale;

public class TpmsSensor {
    private final String UniqID;

    public String getUniqID(){
         return UniqID;
    }

    private final int ModelCode;

    public int getModelCode(){
        return ModelCode;
    }

    public String getModelName(){
        // Model code 8 is the only one with a name; every other code yields "Unknown".
        if(getModelCode()== 8){
            return "DMD TPMS 1";
        }
        return "Unknown";
    }


    private final int  sensorIconId;

    public int getSensorIcon(){
        return sensorIconId;
    }

    private int Temp;

    public int getTemp() {
        return Temp;
    }

    public void setTemp(int temp) {
        Temp = temp;
    }

    private double Pressure;

    private boolean usePsi;

    public void setUsePsi(boolean usePsi){
        this.usePsi = usePsi;
    }

    public double getPressure(){
        return Pressure;
    }

    /**
     * Changed only by checkLeak and may go negative; gotLeak reports a leak once it reaches 3.
     */
    int leakCounts = 0;

    public boolean gotLeak(){
        return leakCounts >= 3;
    }

    public TpmsSensor(int iconId, String id, int temp, double pressure, int model, int battery, String slot, boolean usePsi, double minPressure, String deviceAddress) {
        this.sensorIconId = iconId;
        UniqID = id;
        Temp = temp;
        Pressure = pressure;
        ModelCode = model;
        Battery = battery;
        this.slot = slot;
        this.usePsi = usePsi;
        this.minPressure = minPressure;
        this.deviceAddress = deviceAddress;
    }

    /**
     * Counts only when the new temperature is not below the stored one. Example: stored 30, new 21
     * gives 30 - 21 = 9 > 8, so the counter rises; new 37 gives a rise of 7 > 6, so it falls.
     * Stored values are not updated here, so callers must call setPressure and setTemp themselves.
     */
    public void checkLeak(int temp,double pressure){
        if(temp >= Temp){
             if(Pressure - pressure> 8) {
                 leakCounts++;
             }else if(pressure - Pressure > 6){
                 leakCounts--;
             }
        }
    }

    public String getPressureTextNoUnit(){
        // A stored pressure of -1, or one within 0.01 of 5.1, is shown as "-".
        if(Pressure == -1 || Math.abs(Pressure - 5.1) < 0.01){
            return "-";
        }

        // PSI output is truncated to an int: 2.2 becomes 31.9, shown as "31"; a pressure of zero
        // or less shows "0". Bar output has one decimal in the US locale, so 2.2 shows as "2.2".
        if(usePsi){
            if(Pressure <= 0) return "0";
            // bar to PSI
            return String.valueOf((int) (Pressure * 14.5038));
        }

        return String.format(Locale.US,"%.1f",Pressure);
    }

    public String getUnit(){
        if(usePsi){
            return "PSI";
        }
        return "Bar";
    }

    public void setPressure(double candidate) {
        this.Pressure = candidate;
    }
    private double minPressure;

    /**
     * The threshold is compared in the display unit, so minPressure must be set in PSI when usePsi
     * is true. Example: 2.0 becomes 29.0 PSI, which is below a threshold of 30, so this returns
     * true.
     */
    public boolean isPressureLow(){
        double value;
        if(usePsi){
            value = Pressure <=0 ? 0 : 14.5038* Pressure ;
        }else{
            value = Pressure;
        }

        return value < minPressure;
    }

    public void setMinPressure(double value) {
        this.minPressure = value;
    }

    private int Battery;

    public int getBattery() {
        return Battery;
    }

    public void setBattery(int battery) {
        Battery = battery;
    }

    private String slot;

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    private String deviceAddress;
    public void setDeviceAddress(String deviceAddress){
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress(){
        return this.deviceAddress;
    }

}

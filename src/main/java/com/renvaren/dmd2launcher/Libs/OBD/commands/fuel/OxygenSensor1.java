/*
 * Sends OBD request 01 14 and turns the first data byte of the reply into a voltage, which
 * getCalculatedResult returns as text.
 */
package com.renvaren.dmd2launcher.Libs.OBD.commands.fuel;

import com.github.pires.obd.commands.ObdCommand;

public class OxygenSensor1 extends ObdCommand {
    private float OxygenVoltage = 0;
    private float OxygenTrim = 0;


    public OxygenSensor1() {

        super("01 14");
    }

    @Override
    protected void performCalculations() {

        OxygenVoltage = ((float) buffer.get(2));
        // The second data byte is read but not stored
        buffer.get(3).intValue();

        // Scales the raw byte to volts, so a byte of 180 gives 180 / 200 = 0.9.
        OxygenVoltage = OxygenVoltage / 200;
    }

    @Override
    public String getFormattedResult() {
        return String.valueOf(OxygenTrim);
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(OxygenVoltage);
    }

    @Override
    public String getName() {
        return "Oxygen Sensor 1";
    }
}

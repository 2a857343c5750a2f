package com.renvaren.dmd2launcher.Libs.OBD.commands.control;

import com.github.pires.obd.commands.ObdCommand;

/**
 * Reads the battery voltage with the OBDLink (STN chip) command STVR, which answers in plain
 * text volts, for example "12.345".
 */
public class OBDLinkVoltage extends ObdCommand {
    private double voltage = 0;

    public OBDLinkVoltage() {
        super("STVR");
    }

    @Override
    protected void fillBuffer() {
        // The answer is text, not hex bytes.
    }

    @Override
    protected void performCalculations() {
        String value = getResult().replaceAll("[^0-9.]", "");
        voltage = value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    public double getVoltage() {
        return voltage;
    }

    @Override
    public String getFormattedResult() {
        return String.format("%.1f%s", voltage, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(voltage);
    }

    @Override
    public String getResultUnit() {
        return "V";
    }

    @Override
    public String getName() {
        return "OBDLINK-VOLTAGE";
    }
}

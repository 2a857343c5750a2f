package com.renvaren.dmd2launcher.Libs.OBD.commands.control;

/**
 * Timing advance (mode 01 PID 0E) in degrees before top dead centre: A / 2 - 64.
 */
public class TimingAdvanceCommand extends com.github.pires.obd.commands.control.TimingAdvanceCommand {

    public double getTimingAdvanceDouble() {
        return buffer.get(2) / 2.0 - 64;
    }
}

package com.renvaren.dmd2launcher.Libs.OBD.commands.pressure;

import com.github.pires.obd.commands.pressure.PressureCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

/**
 * <p>FuelPressureCommand class.</p>
 *
 */
public class FuelPressureCommand extends PressureCommand {

    /**
     * <p>
     * Constructor for FuelPressureCommand.
     * </p>
     */
    public FuelPressureCommand() {
        super("01 0A");
    }

    /**
     * <p>
     * Constructor for FuelPressureCommand.
     * </p>
     *
     * @param other a {@link com.renvaren.dmd2launcher.Libs.OBD.commands.pressure.FuelPressureCommand} object.
     */
    public FuelPressureCommand(FuelPressureCommand other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int preparePressureValue() {
        // Uses one data byte at 3 kPa per count, so the range is 0 to 765. For example, 100 gives
        // 300.
        return buffer.get(2) * 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return AvailableCommandNames.FUEL_PRESSURE.getValue();
    }


}

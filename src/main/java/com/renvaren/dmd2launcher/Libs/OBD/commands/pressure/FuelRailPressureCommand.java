package com.renvaren.dmd2launcher.Libs.OBD.commands.pressure;

import com.github.pires.obd.commands.pressure.PressureCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

/**
 * <p>
 * FuelRailPressureCommand class.
 * </p>
 *
 */
public class FuelRailPressureCommand extends PressureCommand {


    /**
     * <p>
     * Constructor for FuelRailPressureCommand.
     * </p>
     */
    public FuelRailPressureCommand() {
        super("01 23");
    }

    /**
     * <p>
     * Constructor for FuelRailPressureCommand.
     * </p>
     *
     * @param other a {@link com.renvaren.dmd2launcher.Libs.OBD.commands.pressure.FuelRailPressureCommand} object.
     */
    public FuelRailPressureCommand(FuelRailPressureCommand other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int preparePressureValue() {
        // Uses two data bytes, high byte first, at 10 kPa per count. For example, 1 and 44 give
        // 300, so 3000. The maximum is 655350, which fits an int.
        return (buffer.get(2) * 256 + buffer.get(3)) * 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return AvailableCommandNames.FUEL_RAIL_PRESSURE.getValue();
    }

}

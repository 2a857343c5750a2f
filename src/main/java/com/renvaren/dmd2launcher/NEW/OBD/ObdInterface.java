/*
 * Callback contract for receiving live vehicle readings one value per method, along with the
 * current gear and the number of stored trouble codes. Whole-number readings arrive as int and
 * fractional ones as double.
 */
package com.renvaren.dmd2launcher.NEW.OBD;

public interface ObdInterface {
    void updateThrottlePosition(int throttlePosition);
    void updateRPM(int rpm);
    void updateSpeed(int speed);
    void updateMAF(double maf);
    void updateTimingAdvance(double timingAdvance);
    void updateIntakePressure(double intakePressure);
    void updateIntakeTemperature(double intakeTemperature);
    void updateVoltage(double voltage);
    void updateLiquidTemperature(double liquidTemperature);
    void updateLambda(double lambda);
    void updateEngineLoad(int engineLoad);
    void updateOilTemperature(double oilTemperature);
    void updateFuelRailPressure(int fuelRailPressure );
    void updateFuel(int fuel);
    void updateGear(int gear);
    /**
     * Receives only a count, not the codes themselves.
     */
    void updateTroubleCodeAmount(int amount);
}

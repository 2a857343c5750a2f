/*
 * Callback contract for OBD readings, with one method per value. Implementations are registered
 * through OBDServiceManager.addOBDSensorInterface and passed on to the bound service. Some values
 * arrive as whole numbers and some as doubles, so an implementation must accept exactly the types
 * declared here.
 */
package com.renvaren.dmd2launcher.OBD.service;

public interface OBDSensorInterface {
    void updateRPM(int RPM);
    void updateSpeed(int speed);
    void updateIntakePressure(double intakePressure);
    void updateIntakeTemperature(double intakeTemperature);
    void updateEngineLoad(int engineLoad);
    void updateMAF(double MAF);
    void updateFuelRailPressure(int fuelRailPressure);
    void updateFuel(int fuel);
    void updateTimingAdvance(double timingAdvance);
    void updateThrottlePosition(int throttlePosition);
    void updateVoltage(double voltage);
    void updateLiquidTemperature(double liquidTemperature);
    void updateOilTemperature(double oilTemperature);
    void updateLambda(double lambda);
    /**
     * Receives a count of trouble codes. The code strings themselves are fetched separately,
     * through OBDServiceManager.getTroubleCodes.
     */
    void updateTroubleCodeAmount(int troubleCodeAmount);
}

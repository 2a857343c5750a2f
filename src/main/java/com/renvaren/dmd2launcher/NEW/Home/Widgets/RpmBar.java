package com.renvaren.dmd2launcher.NEW.Home.Widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;
import com.skydoves.progressview.ProgressView;

/**
 * The OBD engine-speed bar of the home panels: value and bar follow the OBD service's readings
 * while the widget is shown.
 */
public class RpmBar implements OBDSensorInterface {

    private static final int MAX_RPM = 10000;

    private final ModulesController modulesController;
    private final View container;
    private final View inflatedLayoutView;
    private final ProgressView rpmBar;
    private final TextView rpmVal;

    public RpmBar(ModulesController modulesController, LayoutInflater inflater, View container) {
        this.modulesController = modulesController;
        this.container = container;
        inflatedLayoutView = inflater.inflate(R.layout.home_widgets_obd_rpm, (ViewGroup) container, false);
        rpmBar = inflatedLayoutView.findViewById(R.id.rpmBar);
        rpmVal = inflatedLayoutView.findViewById(R.id.rpmVal);
        ((TextView) inflatedLayoutView.findViewById(R.id.rpmUnit)).setText("RPM");
        rpmBar.setMax(MAX_RPM);
    }

    public void loadView() {
        if (inflatedLayoutView.getParent() == null) {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        modulesController.getObdServiceManager().addOBDSensorInterface(this);
    }

    public void removeView() {
        modulesController.getObdServiceManager().removeOBDSensorInterface(this);
        ((ViewGroup) container).removeView(inflatedLayoutView);
    }

    @Override
    public void updateRPM(int rpm) {
        inflatedLayoutView.post(() -> {
            rpmVal.setText(String.valueOf(rpm));
            rpmBar.setProgress(Math.min(rpm, MAX_RPM));
        });
    }

    @Override public void updateSpeed(int speed) {}
    @Override public void updateIntakePressure(double intakePressure) {}
    @Override public void updateIntakeTemperature(double intakeTemperature) {}
    @Override public void updateEngineLoad(int engineLoad) {}
    @Override public void updateMAF(double MAF) {}
    @Override public void updateFuelRailPressure(int fuelRailPressure) {}
    @Override public void updateFuel(int fuel) {}
    @Override public void updateTimingAdvance(double timingAdvance) {}
    @Override public void updateThrottlePosition(int throttlePosition) {}
    @Override public void updateVoltage(double voltage) {}
    @Override public void updateLiquidTemperature(double liquidTemperature) {}
    @Override public void updateOilTemperature(double oilTemperature) {}
    @Override public void updateLambda(double lambda) {}
    @Override public void updateTroubleCodeAmount(int troubleCodeAmount) {}
}

package com.renvaren.dmd2launcher.Home.Widgets;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Libs.TPMS.TpmsSensor;
import com.renvaren.dmd2launcher.Libs.TPMS.tpmsListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

/**
 * Tyre pressures on the home screen (layout home_widgets_tpms): front and rear for a bike, or
 * the four wheels of a car, each in red when its pressure is low. A tap opens the TPMS settings.
 */
public class TPMS extends Widget implements tpmsListener {

    private final ModulesController modulesController;
    private final View container;
    private final View inflatedLayoutView;
    private final AppCompatTextView frontLeft, frontRight, rearLeft, rearRight, unit;
    private final int defaultTextColor;

    public TPMS(ModulesController modulesController, View container, WidgetData.WidgetPanels panel) {
        this.modulesController = modulesController;
        this.container = container;
        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_tpms, (ViewGroup) container, false);
        frontLeft = inflatedLayoutView.findViewById(R.id.tpms_front_left);
        frontRight = inflatedLayoutView.findViewById(R.id.tpms_front_right);
        rearLeft = inflatedLayoutView.findViewById(R.id.tpms_rear_left);
        rearRight = inflatedLayoutView.findViewById(R.id.tpms_rear_right);
        unit = inflatedLayoutView.findViewById(R.id.tpms_unit);
        defaultTextColor = frontLeft.getCurrentTextColor();
        inflatedLayoutView.setOnClickListener(v -> modulesController.getTpmSmanager().toggleSettings(null));
        resetAll();
    }

    @Override
    public void updateSensor(TpmsSensor sensor) {
        AppCompatTextView target;
        switch (sensor.getSlot()) {
            case "bike_front":
            case "car_front_left":
                target = frontLeft;
                break;
            case "car_front_right":
                target = frontRight;
                break;
            case "bike_rear":
            case "car_rear_left":
                target = rearLeft;
                break;
            case "car_rear_right":
                target = rearRight;
                break;
            default:
                return;
        }
        String text = sensor.getPressureTextNoUnit();
        int color = sensor.isPressureLow() ? Color.RED : defaultTextColor;
        String unitText = sensor.getUnit();
        modulesController.getMainThreadHandler().post(() -> {
            target.setText(text);
            target.setTextColor(color);
            unit.setText(unitText);
        });
    }

    @Override
    public void resetAll() {
        modulesController.getMainThreadHandler().post(() -> {
            for (AppCompatTextView v : new AppCompatTextView[]{frontLeft, frontRight, rearLeft, rearRight}) {
                v.setText("--");
                v.setTextColor(defaultTextColor);
            }
        });
    }

    @Override
    public void loadView() {
        if (inflatedLayoutView.getParent() == null) {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        onResume();
    }

    @Override
    public void destroyView() {
        removeView();
    }

    @Override
    public void removeView() {
        if (inflatedLayoutView.getParent() instanceof ViewGroup) {
            ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            modulesController.getTpmSmanager().removeListener(this);
        }
    }

    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            modulesController.getTpmSmanager().addListener(this);
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_tpms_title);
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes keyType) {
    }

    @Override
    public void enterControllerLockedMode() {
    }

    @Override
    public void exitControllerLockedMode() {
    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }
}

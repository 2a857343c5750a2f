package com.renvaren.dmd2launcher.Home.Widgets;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorRPM;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

/**
 * The OBD engine-speed bar of the home screen (layout home_widgets_obd_rpm). The bar's maximum
 * and red line come from the OBD settings obd_rpm_max and obd_redline, clamped as the OBD view
 * does; past the red line the bar turns red.
 */
public class RpmBar extends Widget implements OBDSensorRPM {

    private final ModulesController modulesController;
    private final View container;
    private final View inflatedLayoutView;
    private final ProgressView rpmBar;
    private final AppCompatTextView rpmVal;
    private int redLineStart;
    private boolean onRedLine = false;

    public RpmBar(final ModulesController modulesController, final View container) {
        this.modulesController = modulesController;
        this.container = container;
        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_obd_rpm, (ViewGroup) container, false);
        rpmBar = inflatedLayoutView.findViewById(R.id.rpmBar);
        rpmVal = inflatedLayoutView.findViewById(R.id.rpmVal);
        AppCompatTextView rpmUnit = inflatedLayoutView.findViewById(R.id.rpmUnit);
        rpmUnit.setText("RPM");
        int maxRpm = readInt("obd_rpm_max", 10000);
        if (maxRpm < 0) maxRpm = 10000;
        redLineStart = readInt("obd_redline", 8500);
        if (redLineStart >= maxRpm) redLineStart = maxRpm - 2000;
        if (redLineStart < 0) redLineStart = maxRpm - (maxRpm / 4);
        rpmBar.setMax(maxRpm);
    }

    private int readInt(String key, int fallback) {
        try {
            return Integer.parseInt(modulesController.getPreferencesHelper().getPreferencesProfile().getString(key, String.valueOf(fallback)));
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    public void sendRPM(int value) {
        modulesController.getMainThreadHandler().post(() -> {
            rpmVal.setText(String.valueOf(value));
            rpmBar.setProgress(Math.min(value, rpmBar.getMax()));
            boolean red = value >= redLineStart;
            if (red != onRedLine) {
                onRedLine = red;
                int color;
                if (red) {
                    color = ContextCompat.getColor(modulesController.getContext(), R.color.accent_red);
                } else {
                    TypedValue typedValue = new TypedValue();
                    modulesController.getContext().getTheme().resolveAttribute(R.attr.Accent, typedValue, true);
                    color = typedValue.data;
                }
                rpmBar.getHighlightView().setColorGradientEnd(color);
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
            modulesController.getObdServiceManager().removeRPMListener(this);
        }
    }

    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            modulesController.getObdServiceManager().addRPMListener(this);
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_obd_rpm_title);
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

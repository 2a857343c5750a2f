package com.renvaren.dmd2launcher.Dialogs.types;

import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;

/**
 * The trip planner's automatic planning options: hours of riding, loop, apply mode and the
 * road/avoid flags. Each button answers its label with the edited config; two rows ask to change
 * the routing profile or the POI favourites.
 */
public class auto_planner {

    public enum ApplyMode { APPEND, USE_POINTS }

    public interface AutoPlannerOutput {
        void pressedButton(String button, AutoPlanConfig config);
        void changeProfileRequested(AutoPlanConfig config);
        void changePoiRequested(AutoPlanConfig config);
    }

    public static class AutoPlanConfig {
        private int timeHours;
        private boolean loop;
        private final int fuelIntervalKm;
        private final int roadOffroadPreference;
        private ApplyMode applyMode;
        private boolean avoidTolls;
        private boolean avoidMotorways;
        private final int pointRadiusKm;
        private final int directionIndex;
        private final boolean considerTown, considerForest, considerRiver, considerNoise, considerTraffic;
        private final boolean avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban;

        public AutoPlanConfig(int timeHours, boolean loop, int fuelIntervalKm, int roadOffroadPreference, ApplyMode applyMode,
                              boolean avoidTolls, boolean avoidMotorways, int pointRadiusKm, int directionIndex) {
            this(timeHours, loop, fuelIntervalKm, roadOffroadPreference, applyMode, avoidTolls, avoidMotorways, pointRadiusKm, directionIndex,
                    false, false, false, false, false, false, false, false, false);
        }

        public AutoPlanConfig(int timeHours, boolean loop, int fuelIntervalKm, int roadOffroadPreference, ApplyMode applyMode,
                              boolean avoidTolls, boolean avoidMotorways, int pointRadiusKm, int directionIndex,
                              boolean considerTown, boolean considerForest, boolean considerRiver, boolean considerNoise, boolean considerTraffic,
                              boolean avoidPrimary, boolean avoidSecondary, boolean avoidTertiary, boolean avoidUrban) {
            this.timeHours = timeHours;
            this.loop = loop;
            this.fuelIntervalKm = fuelIntervalKm;
            this.roadOffroadPreference = roadOffroadPreference;
            this.applyMode = applyMode;
            this.avoidTolls = avoidTolls;
            this.avoidMotorways = avoidMotorways;
            this.pointRadiusKm = pointRadiusKm;
            this.directionIndex = directionIndex;
            this.considerTown = considerTown;
            this.considerForest = considerForest;
            this.considerRiver = considerRiver;
            this.considerNoise = considerNoise;
            this.considerTraffic = considerTraffic;
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
        }

        public int getTimeHours() { return timeHours; }
        public boolean isLoop() { return loop; }
        public int getFuelIntervalKm() { return fuelIntervalKm; }
        public int getRoadOffroadPreference() { return roadOffroadPreference; }
        public ApplyMode getApplyMode() { return applyMode; }
        public boolean isAvoidTolls() { return avoidTolls; }
        public boolean isAvoidMotorways() { return avoidMotorways; }
        public int getPointRadiusKm() { return pointRadiusKm; }
        public int getDirectionIndex() { return directionIndex; }
        public boolean isConsiderTown() { return considerTown; }
        public boolean isConsiderForest() { return considerForest; }
        public boolean isConsiderRiver() { return considerRiver; }
        public boolean isConsiderNoise() { return considerNoise; }
        public boolean isConsiderTraffic() { return considerTraffic; }
        public boolean isAvoidPrimary() { return avoidPrimary; }
        public boolean isAvoidSecondary() { return avoidSecondary; }
        public boolean isAvoidTertiary() { return avoidTertiary; }
        public boolean isAvoidUrban() { return avoidUrban; }
    }

    public static dialogInput create(LayoutInflater inflater, AutoPlannerOutput output, ConstraintLayout view, String title,
                                     String button1, String button2, String button3, AutoPlanConfig config, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, null, null, darkBackground);
        EditText hours = d.input(1, "h", String.valueOf(config.timeHours), true, false);
        TextView loop = d.addRow("Loop", null);
        DialogBase.mark(loop, config.loop);
        loop.setOnClickListener(v -> DialogBase.mark(loop, config.loop = !config.loop));
        TextView append = d.addRow(ApplyMode.APPEND.name(), null);
        DialogBase.mark(append, config.applyMode == ApplyMode.APPEND);
        append.setOnClickListener(v -> {
            config.applyMode = config.applyMode == ApplyMode.APPEND ? ApplyMode.USE_POINTS : ApplyMode.APPEND;
            DialogBase.mark(append, config.applyMode == ApplyMode.APPEND);
        });
        TextView tolls = d.addRow("Tolls", null);
        DialogBase.mark(tolls, config.avoidTolls);
        tolls.setOnClickListener(v -> DialogBase.mark(tolls, config.avoidTolls = !config.avoidTolls));
        TextView motorways = d.addRow("Motorways", null);
        DialogBase.mark(motorways, config.avoidMotorways);
        motorways.setOnClickListener(v -> DialogBase.mark(motorways, config.avoidMotorways = !config.avoidMotorways));
        d.addRow("Profile", v -> output.changeProfileRequested(read(config, hours)));
        d.addRow("POI", v -> output.changePoiRequested(read(config, hours)));
        d.button(1, button1, () -> output.pressedButton(button1, read(config, hours)));
        d.button(2, button2, () -> output.pressedButton(button2, read(config, hours)));
        d.button(3, button3, () -> output.pressedButton(button3, read(config, hours)));
        return d;
    }

    private static AutoPlanConfig read(AutoPlanConfig config, EditText hours) {
        try {
            config.timeHours = Integer.parseInt(DialogBase.text(hours).trim());
        } catch (NumberFormatException ignored) {
        }
        return config;
    }
}

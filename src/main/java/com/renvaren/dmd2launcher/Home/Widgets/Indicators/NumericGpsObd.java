/*
 * Shows a panel of up to six numeric readouts, where each slot holds an IndicatorSensor built from
 * an integer stored in the profile preferences. The constructor picks a layout from the panel kind
 * and the screen shape, then binds each slot's box, title, icon and container. Clicks on a box
 * open a sensor selection dialog, and long presses go to the sensor or, for slot 1 of a roadbook,
 * to the roadbook view. The getSensorN accessors create sensors lazily through
 * getSensorFromSavedValue. onResume and onPause are guarded by the inherited isResumed flag, and
 * they start or stop only the slots that the current panel kind uses.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.IndicatorSensor;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorAdvCtrlVoltage;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorAltitude;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorAmbBaro;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorAmbTemp;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorBMWBoxGear;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorClock;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorEmpty;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorHeading;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDCoolant;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDFuel;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDFuelInstant;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDFuelRatio;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDIntakeFlow;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDIntakeTemp;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDMap;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDOilTemp;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDRpm;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDSpark;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDSpeed;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDThrottleP;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOBDVoltage;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorOdo;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorSpeed;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTPMS;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTextCompass;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTripAvgSpeed;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTripDistance;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTripMaxSpeed;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTripStopTime;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTripTotalTime;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors.SensorTripTravelTime;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.concurrent.Future;

/**
 * isResumed is not declared in this class; it is the lifecycle flag that onResume, onPause,
 * selectSensorDialog and the background task in checkTitleLabelVisibility all read or write.
 */
public class NumericGpsObd extends Widget {

    /**
     * Parent view that loadView adds inflatedLayoutView to and removeView takes it out of; both
     * cast it to ViewGroup, as the constructor's inflate calls also do.
     */
    private final View container;
    /**
     * The inflated layout is set exactly once in the constructor's switch, whose default branch
     * ensures the final field is always assigned; the inflate calls pass false for attachToRoot,
     * so nothing is shown until loadView runs.
     */
    private final View inflatedLayoutView;
    /**
     * Source of the inflater, context, preferences, main-thread handler, single-thread executor
     * and roadbook view used throughout the widget.
     */
    private final ModulesController modulesController;
    /**
     * Panel kind. It chooses the layout and decides which slots onPause, postStartActions and
     * removeAllSensors touch; it also forms part of every preference key and is passed to every
     * sensor.
     */
    private final WidgetData.WidgetPanels panel;
    /**
     * Position of this widget within its panel. It is the second part of each preference key, it
     * is given to the selection dialog, and it is the instrument index sent to the roadbook on
     * long press.
     */
    private final int panelPosition;

    /**
     * Label views for the six slots. Depending on the panel and on whether the slot is empty,
     * their visibility moves between VISIBLE, INVISIBLE (space kept) and GONE (space collapsed).
     */
    private final AppCompatTextView sensor1_title;
    private final AppCompatTextView sensor2_title;
    private final AppCompatTextView sensor3_title;
    private final AppCompatTextView sensor4_title;
    private final AppCompatTextView sensor5_title;
    private final AppCompatTextView sensor6_title;

    /**
     * Placeholder icons. The getters show an icon only when the stored value for its slot is 0,
     * and they hide it for every other value.
     */
    private final AppCompatImageView sensor1_image;
    private final AppCompatImageView sensor2_image;
    private final AppCompatImageView sensor3_image;
    private final AppCompatImageView sensor4_image;
    private final AppCompatImageView sensor5_image;
    private final AppCompatImageView sensor6_image;

    /**
     * Clickable frame of each slot. A click opens the selection dialog for that slot, and a long
     * press goes to the sensor. In the map_widgets panel the box is also hidden as a whole when
     * its sensor shows nothing.
     */
    private final ConstraintLayout sensor1_box;
    private final ConstraintLayout sensor2_box;
    private final ConstraintLayout sensor3_box;
    private final ConstraintLayout sensor4_box;
    private final ConstraintLayout sensor5_box;
    private final ConstraintLayout sensor6_box;

    /**
     * View passed as dest to each sensor constructor, into which the sensor draws its readout.
     */
    private final ConstraintLayout sensor1_container;
    private final ConstraintLayout sensor2_container;
    private final ConstraintLayout sensor3_container;
    private final ConstraintLayout sensor4_container;
    private final ConstraintLayout sensor5_container;
    private final ConstraintLayout sensor6_container;

    /**
     * Lazily built sensors. A null field means either that the getter has not run yet or that the
     * stored value produced no sensor (0 or an unmapped number), in which case every getter call
     * reads the preference again.
     */
    private IndicatorSensor sensor1;
    private IndicatorSensor sensor2;
    private IndicatorSensor sensor3;
    private IndicatorSensor sensor4;
    private IndicatorSensor sensor5;
    private IndicatorSensor sensor6;

    /**
     * Handle of the latest task submitted by checkTitleLabelVisibility. It is kept so that the
     * next call can cancel that task if it has not started or finished yet.
     */
    private Future<?> checkTitle = null;

    /**
     * Starts true, but onResume sets it to false on every call. Apart from that, only
     * isShowHiddenWidgets reads it and setHideEmptyWidgets writes it.
     */
    private boolean showHiddenWidgets = true;

    /**
     * Builds the view tree and wires the listeners, but creates no sensors; they appear on first
     * access through the getters, normally from onResume via postStartActions.
     */
    public NumericGpsObd(ModulesController modulesController, View container, WidgetData.WidgetPanels panel, int panelPosition) {
        this.modulesController = modulesController;
        this.panelPosition = panelPosition;
        this.container = container;
        this.panel = panel;

        // Choosing the layout: center_top switches on the is_landscape resource boolean.
        // left_panel, right_panel and any other value use the automotive layout on ultra-wide
        // landscape screens and the plain panels layout everywhere else.
        switch (panel) {
            case center_top:
                if (container.getResources().getBoolean(R.bool.is_landscape)) {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_center_top, (ViewGroup) container, false);
                } else {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_center_top_portrait, (ViewGroup) container, false);
                }
                break;
            case center_bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_center_bottom, (ViewGroup) container, false);
                break;
            case bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_bottom, (ViewGroup) container, false);
                break;
            case roadbook:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_roadbook, (ViewGroup) container, false);
                break;
            case map_widgets:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_map, (ViewGroup) container, false);
                break;
            case left_panel:
            case right_panel:
            // The default shares the left and right panel branch, so any enum value not listed
            // above also gets a layout and the final field is always set.
            default:
                if (Screen.isUltraWideLandscape(modulesController.getContext())) {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_panels_automotive, (ViewGroup) container, false);
                } else {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_panels, (ViewGroup) container, false);
                }
                break;
        }

        // findViewById returns null when the chosen layout has no view with that id, which is why
        // several later paths check a title for null before using it.
        sensor1_box = inflatedLayoutView.findViewById(R.id.sensor1_box);
        sensor2_box = inflatedLayoutView.findViewById(R.id.sensor2_box);
        sensor3_box = inflatedLayoutView.findViewById(R.id.sensor3_box);
        sensor4_box = inflatedLayoutView.findViewById(R.id.sensor4_box);
        sensor5_box = inflatedLayoutView.findViewById(R.id.sensor5_box);
        sensor6_box = inflatedLayoutView.findViewById(R.id.sensor6_box);

        sensor1_title = inflatedLayoutView.findViewById(R.id.sensor1_name);
        sensor2_title = inflatedLayoutView.findViewById(R.id.sensor2_name);
        sensor3_title = inflatedLayoutView.findViewById(R.id.sensor3_name);
        sensor4_title = inflatedLayoutView.findViewById(R.id.sensor4_name);
        sensor5_title = inflatedLayoutView.findViewById(R.id.sensor5_name);
        sensor6_title = inflatedLayoutView.findViewById(R.id.sensor6_name);

        sensor1_image = inflatedLayoutView.findViewById(R.id.sensor1_icon);
        sensor2_image = inflatedLayoutView.findViewById(R.id.sensor2_icon);
        sensor3_image = inflatedLayoutView.findViewById(R.id.sensor3_icon);
        sensor4_image = inflatedLayoutView.findViewById(R.id.sensor4_icon);
        sensor5_image = inflatedLayoutView.findViewById(R.id.sensor5_icon);
        sensor6_image = inflatedLayoutView.findViewById(R.id.sensor6_icon);

        sensor1_container = inflatedLayoutView.findViewById(R.id.sensor1_container);
        sensor2_container = inflatedLayoutView.findViewById(R.id.sensor2_container);
        sensor3_container = inflatedLayoutView.findViewById(R.id.sensor3_container);
        sensor4_container = inflatedLayoutView.findViewById(R.id.sensor4_container);
        sensor5_container = inflatedLayoutView.findViewById(R.id.sensor5_container);
        sensor6_container = inflatedLayoutView.findViewById(R.id.sensor6_container);

        // For slot 1 in a roadbook, a click does nothing unless the roadbook view currently allows
        // click actions. Otherwise the press animation plays, and its callback opens the dialog
        // for slot 1 directly instead of posting it as slots 2 to 6 do.
        sensor1_box.setOnClickListener(view -> {
            if (panel == WidgetData.WidgetPanels.roadbook && !this.modulesController.getRoadbookView().allowClickAction()) {
                return;
            }
            Animate.buttonPressCallback(() -> selectSensorDialog(1), sensor1_box);
        });

        // Long-press handling for slot 1 depends on the panel. In a roadbook it asks the roadbook
        // view to select the instrument at panelPosition, if clicks are allowed. In every other
        // panel it goes to the sensor, as for the other slots.
        if (panel == WidgetData.WidgetPanels.roadbook) {
            sensor1_box.setOnLongClickListener(view -> {
                if (this.modulesController.getRoadbookView().allowClickAction()) {
                    this.modulesController.getRoadbookView().selectInstrument(panelPosition);
                }
                // Returning true consumes the long press, so the click listener is not also fired
                // for the same touch.
                return true;
            });
        } else {
            sensor1_box.setOnLongClickListener(view -> {
                // The check reads the field itself, so getSensor1() here only returns the existing
                // sensor and never reads preferences or builds a new one during a long press.
                if (sensor1 != null) {
                    getSensor1().onLongPress();
                }
                return true;
            });
        }

        // Slots 2 to 6 always delegate long presses to their sensor, even inside a roadbook; an
        // empty slot with a null field ignores the press.
        sensor2_box.setOnLongClickListener(view -> {
            if (sensor2 != null) {
                getSensor2().onLongPress();
            }
            return true;
        });

        sensor3_box.setOnLongClickListener(view -> {
            if (sensor3 != null) {
                getSensor3().onLongPress();
            }
            return true;
        });

        sensor4_box.setOnLongClickListener(view -> {
            if (sensor4 != null) {
                getSensor4().onLongPress();
            }
            return true;
        });

        sensor5_box.setOnLongClickListener(view -> {
            if (sensor5 != null) {
                getSensor5().onLongPress();
            }
            return true;
        });

        sensor6_box.setOnLongClickListener(view -> {
            if (sensor6 != null) {
                getSensor6().onLongPress();
            }
            return true;
        });

        // For slots 2 to 6, the animation callback posts the dialog to the main-thread handler, so
        // the dialog opens on the main thread as a separate message after the callback returns.
        sensor2_box.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> selectSensorDialog(2)), sensor2_box));
        sensor3_box.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> selectSensorDialog(3)), sensor3_box));
        sensor4_box.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> selectSensorDialog(4)), sensor4_box));
        sensor5_box.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> selectSensorDialog(5)), sensor5_box));
        sensor6_box.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> selectSensorDialog(6)), sensor6_box));
    }

    @Override
    public void loadView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        onResume();
    }

    @Override
    public void removeView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            // Slots covered per panel: center_top 1 to 4, center_bottom 1 and 2, bottom, left and
            // right 1 to 6, roadbook 1 only, and map_widgets 1, 2, 3 and 5. An enum value not
            // listed here pauses nothing.
            switch (panel) {
                case center_top:
                    if (getSensor1() != null) {
                        getSensor1().onPause();
                    }
                    if (getSensor2() != null) {
                        getSensor2().onPause();
                    }
                    if (getSensor3() != null) {
                        getSensor3().onPause();
                    }
                    if (getSensor4() != null) {
                        getSensor4().onPause();
                    }
                    break;
                case center_bottom:

                    if (getSensor1() != null) {
                        getSensor1().onPause();
                    }
                    if (getSensor2() != null) {
                        getSensor2().onPause();
                    }
                    break;
                case bottom:
                case right_panel:
                case left_panel:

                    if (getSensor1() != null) {
                        getSensor1().onPause();
                    }
                    if (getSensor2() != null) {
                        getSensor2().onPause();
                    }
                    if (getSensor3() != null) {
                        getSensor3().onPause();
                    }
                    if (getSensor4() != null) {
                        getSensor4().onPause();
                    }
                    if (getSensor5() != null) {
                        getSensor5().onPause();
                    }
                    if (getSensor6() != null) {
                        getSensor6().onPause();
                    }
                    break;
                case roadbook:
                    if (getSensor1() != null) {
                        getSensor1().onPause();
                    }
                    break;
                case map_widgets:
                    if (getSensor1() != null) {
                        getSensor1().onPause();
                    }
                    if (getSensor2() != null) {
                        getSensor2().onPause();
                    }
                    if (getSensor3() != null) {
                        getSensor3().onPause();
                    }
                    if (getSensor5() != null) {
                        getSensor5().onPause();
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        showHiddenWidgets = false;
        if (!isResumed) {
            isResumed = true;

            postStartActions();
        }
    }

    /**
     * Sets up each slot used by the panel. The sensor is fetched or built, its title is shown or
     * hidden depending on whether the label is one of the two 'none' strings, the sensor is
     * resumed, and the title text is copied from the label. Each visibility or text write happens
     * only when the new value differs from the current one.
     */
    private void postStartActions() {
        // If the layout has no sensor1_name view, the method skips every slot, including the other
        // five.
        if (sensor1_title != null) {
            switch (panel) {
                case center_top:
                    if (getSensor1() != null) {
                        // A label equal to either widget_info_obd_none_title or
                        // widget_info_obd_none_reset marks the slot as showing nothing. Its title
                        // becomes INVISIBLE, which keeps the box size, and in all other cases the
                        // title is made VISIBLE.
                        if (!(getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor1_title.getVisibility()!=VISIBLE) {
                                this.sensor1_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor1_title.getVisibility()!=INVISIBLE) {
                                this.sensor1_title.setVisibility(INVISIBLE);
                            }
                        }
                        // For slot 1 the text is copied after onResume, so a label set while the
                        // sensor resumes is shown. For slot 2 below, the text is copied before
                        // onResume.
                        getSensor1().onResume();

                        if (!sensor1_title.getText().equals(getSensor1().getLabel())) {
                            sensor1_title.setText(getSensor1().getLabel());
                        }
                    }

                    // Slot 2 in center_top also requires sensor2_title to exist, so a layout
                    // without sensor2_name skips this slot entirely, including onResume.
                    if (getSensor2() != null && sensor2_title != null) {
                        if (!(getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor2_title.getVisibility()!=VISIBLE) {
                                this.sensor2_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor2_title.getVisibility()!=INVISIBLE) {
                                this.sensor2_title.setVisibility(INVISIBLE);
                            }
                        }
                        if (!sensor2_title.getText().equals(getSensor2().getLabel())) {
                            sensor2_title.setText(getSensor2().getLabel());
                        }
                        getSensor2().onResume();
                    }

                    if (getSensor3() != null) {
                        if (!(getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor3_title.getVisibility()!=VISIBLE) {
                                // For slot 3 the change to VISIBLE is posted to the main-thread
                                // handler and applies later, while the INVISIBLE branch below
                                // takes effect at once.
                                this.modulesController.getMainThreadHandler().post(() -> this.sensor3_title.setVisibility(VISIBLE));
                            }
                        }else {
                            if (this.sensor3_title.getVisibility()!=INVISIBLE) {
                                this.sensor3_title.setVisibility(INVISIBLE);
                            }
                        }

                        getSensor3().onResume();
                        if (!sensor3_title.getText().equals(getSensor3().getLabel())) {
                            // The posted task calls getSensor3() again when it runs, so it shows
                            // the label of whatever sensor holds slot 3 at that moment, possibly
                            // one rebuilt after removeAllSensors.
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor3_title.setText(getSensor3().getLabel()));
                        }
                    }
                    if (getSensor4() != null) {
                        if (!(getSensor4().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor4().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor4_title.getVisibility()!=VISIBLE) {
                                this.sensor4_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor4_title.getVisibility()!=INVISIBLE) {
                                this.sensor4_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor4().onResume();
                        if (!sensor4_title.getText().equals(getSensor4().getLabel())) {
                            sensor4_title.setText(getSensor4().getLabel());
                        }
                    }
                    break;
                // center_bottom handles only slots 1 and 2, using the same rule: hide the title
                // for a 'none' label, resume, then sync the text.
                case center_bottom:
                    if (getSensor1() != null) {
                        if (!(getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor1_title.getVisibility()!=VISIBLE) {
                                this.sensor1_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor1_title.getVisibility()!=INVISIBLE) {
                                this.sensor1_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor1().onResume();
                        if (!sensor1_title.getText().equals(getSensor1().getLabel())) {
                            sensor1_title.setText(getSensor1().getLabel());
                        }
                    }
                    if (getSensor2() != null) {
                        if (!(getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor2_title.getVisibility()!=VISIBLE) {
                                this.sensor2_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor2_title.getVisibility()!=INVISIBLE) {
                                this.sensor2_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor2().onResume();
                        if (!sensor2_title.getText().equals(getSensor2().getLabel())) {
                            sensor2_title.setText(getSensor2().getLabel());
                        }
                    }
                    break;
                // bottom, right_panel and left_panel share this branch, which applies the same
                // label rule to all six slots in order.
                case bottom:
                case right_panel:
                case left_panel:
                    if (getSensor1() != null) {
                        if (!(getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                                getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))) {
                            if (this.sensor1_title.getVisibility() != VISIBLE) {
                                this.sensor1_title.setVisibility(VISIBLE);
                            }
                        } else {
                            if (this.sensor1_title.getVisibility() != INVISIBLE) {
                                this.sensor1_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor1().onResume();
                        if (!sensor1_title.getText().equals(getSensor1().getLabel())) {
                            sensor1_title.setText(getSensor1().getLabel());
                        }
                    }

                    if (getSensor2() != null) {
                        if (!(getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor2_title.getVisibility()!=VISIBLE) {
                                this.sensor2_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor2_title.getVisibility()!=INVISIBLE) {
                                this.sensor2_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor2().onResume();
                        if (!sensor2_title.getText().equals(getSensor2().getLabel())) {
                            sensor2_title.setText(getSensor2().getLabel());
                        }
                    }

                    if (getSensor3() != null) {
                        if (!(getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor3_title.getVisibility()!=VISIBLE) {
                                this.sensor3_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor3_title.getVisibility()!=INVISIBLE) {
                                this.sensor3_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor3().onResume();
                        if (!sensor3_title.getText().equals(getSensor3().getLabel())) {
                            sensor3_title.setText(getSensor3().getLabel());
                        }
                    }

                    if (getSensor4() != null) {
                        if (!(getSensor4().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                                getSensor4().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))) {
                            if (this.sensor4_title.getVisibility() != VISIBLE) {
                                this.sensor4_title.setVisibility(VISIBLE);
                            }
                        } else {
                            if (this.sensor4_title.getVisibility() != INVISIBLE) {
                                this.sensor4_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor4().onResume();
                        if (!sensor4_title.getText().equals(getSensor4().getLabel())) {
                            sensor4_title.setText(getSensor4().getLabel());
                        }
                    }

                    if (getSensor5() != null) {
                        if (!(getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            if (this.sensor5_title.getVisibility()!=VISIBLE) {
                                this.sensor5_title.setVisibility(VISIBLE);
                            }
                        }else {
                            if (this.sensor5_title.getVisibility()!=INVISIBLE) {
                                this.sensor5_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor5().onResume();
                        if (!sensor5_title.getText().equals(getSensor5().getLabel())) {
                            sensor5_title.setText(getSensor5().getLabel());
                        }
                    }

                    if (getSensor6() != null) {
                        if (!(getSensor6().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                                getSensor6().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))) {
                            if (this.sensor6_title.getVisibility() != VISIBLE) {
                                this.sensor6_title.setVisibility(VISIBLE);
                            }
                        } else {
                            if (this.sensor6_title.getVisibility() != INVISIBLE) {
                                this.sensor6_title.setVisibility(INVISIBLE);
                            }
                        }
                        getSensor6().onResume();
                        if (!sensor6_title.getText().equals(getSensor6().getLabel())) {
                            sensor6_title.setText(getSensor6().getLabel());
                        }
                    }
                    break;
                // A roadbook uses slot 1 only. It resumes the sensor without checking the label
                // and always collapses the title with GONE; getSensor1 already does the same when
                // it builds a roadbook sensor.
                case roadbook:
                    if (getSensor1() != null) {
                        getSensor1().onResume();
                        if (this.sensor1_title.getVisibility()!=GONE) {
                            this.sensor1_title.setVisibility(GONE);
                        }
                    }
                    break;
                // map_widgets follows its own rule. A sensor with a 'none' label is not resumed,
                // and its whole box is hidden instead of just the title. Other sensors are
                // resumed, and their title is GONE or VISIBLE depending on the hide_widget_labels
                // preference, which defaults to false, meaning visible.
                case map_widgets:
                    if (getSensor1() != null) {
                        if (!(getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            getSensor1().onResume();
                            if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                                if (this.sensor1_title.getVisibility()!=GONE) {
                                    this.sensor1_title.setVisibility(GONE);
                                }
                            } else {
                                if (this.sensor1_title.getVisibility()!=VISIBLE) {
                                    this.sensor1_title.setVisibility(VISIBLE);
                                }
                            }
                            if (!sensor1_title.getText().equals(getSensor1().getLabel())) {
                                sensor1_title.setText(getSensor1().getLabel());
                            }
                        }else{
                            // A slot showing nothing hides its whole box: INVISIBLE in landscape
                            // keeps the space, and GONE in portrait lets the neighbouring boxes
                            // take it. For example, slot 1 with a 'none' label in portrait ends up
                            // GONE.
                            if (this.sensor1_box.getVisibility()!=INVISIBLE) {
                                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                                    this.sensor1_box.setVisibility(View.INVISIBLE);
                                } else {
                                    this.sensor1_box.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // Slot 2 follows the same map_widgets rule as slot 1, including the landscape
                    // INVISIBLE and portrait GONE choice for an empty box.
                    if (getSensor2() != null) {
                        if (!(getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            getSensor2().onResume();
                            if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                                if (this.sensor2_title.getVisibility()!=GONE) {
                                    this.sensor2_title.setVisibility(GONE);
                                }
                            } else {
                                if (this.sensor2_title.getVisibility()!=VISIBLE) {
                                    this.sensor2_title.setVisibility(VISIBLE);
                                }
                            }
                            if (!sensor2_title.getText().equals(getSensor2().getLabel())) {
                                sensor2_title.setText(getSensor2().getLabel());
                            }
                        }else{
                            if (this.sensor2_box.getVisibility()!=INVISIBLE) {
                                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                                    this.sensor2_box.setVisibility(View.INVISIBLE);
                                } else {
                                    this.sensor2_box.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // Slot 3 follows the same rule for resuming and for titles.
                    if (getSensor3() != null) {
                        if (!(getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            getSensor3().onResume();
                            if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                                if (this.sensor3_title.getVisibility()!=GONE) {
                                    this.sensor3_title.setVisibility(GONE);
                                }
                            } else {
                                if (this.sensor3_title.getVisibility()!=VISIBLE) {
                                    this.sensor3_title.setVisibility(VISIBLE);
                                }
                            }
                            if (!sensor3_title.getText().equals(getSensor3().getLabel())) {
                                sensor3_title.setText(getSensor3().getLabel());
                            }
                        }else{
                            // For slot 3, unlike slots 1, 2 and 5, the orientation choice is
                            // reversed: GONE in landscape and INVISIBLE in portrait.
                            if (this.sensor3_box.getVisibility()!=INVISIBLE) {
                                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                                    this.sensor3_box.setVisibility(View.GONE);
                                } else {
                                    this.sensor3_box.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }

                    // map_widgets skips slot 4 and continues with slot 5, the same set that
                    // onPause, removeAllSensors, showHidden, hideHidden and
                    // checkTitleLabelVisibility use for this panel.
                    if (getSensor5() != null) {
                        if (!(getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title))||getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset)))){
                            getSensor5().onResume();
                            if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                                if (this.sensor5_title.getVisibility()!=GONE) {
                                    this.sensor5_title.setVisibility(GONE);
                                }
                            } else {
                                if (this.sensor5_title.getVisibility()!=VISIBLE) {
                                    this.sensor5_title.setVisibility(VISIBLE);
                                }
                            }
                            if(!sensor5_title.getText().equals(getSensor5().getLabel())){
                                sensor5_title.setText(getSensor5().getLabel());
                            }
                        }else{
                            if (this.sensor5_box.getVisibility()!=INVISIBLE) {
                                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                                    this.sensor5_box.setVisibility(INVISIBLE);
                                } else {
                                    this.sensor5_box.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Re-applies the hide_widget_labels preference to titles 1, 2, 3 and 5 on the single-thread
     * executor. Each change is posted to the main-thread handler and only when it differs from the
     * current visibility. The sensor labels are not consulted, so with the preference off every
     * existing title among these four becomes VISIBLE, whether or not its slot is empty.
     */
    public void checkTitleLabelVisibility() {
        // A task that is still pending is cancelled with mayInterruptIfRunning false, so a task
        // already running is allowed to finish rather than being interrupted.
        if (checkTitle != null && !checkTitle.isCancelled() && !checkTitle.isDone()) {
            checkTitle.cancel(false);

        }

        // The new Future replaces the old handle, so only the latest request can be cancelled by
        // the next call.
        checkTitle = modulesController.runSingleThread(() -> {
            // The flag is read when the task runs, not when it is submitted, so a widget paused in
            // between makes no changes.
            if (isResumed) {
                if (sensor1_title != null) {
                    if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                        if (this.sensor1_title.getVisibility() != GONE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor1_title.setVisibility(GONE));
                        }
                    } else {
                        if (this.sensor1_title.getVisibility() != VISIBLE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor1_title.setVisibility(VISIBLE));
                        }
                    }
                }

                if (sensor2_title != null) {
                    if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                        if (this.sensor2_title.getVisibility() != GONE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor2_title.setVisibility(GONE));
                        }
                    } else {
                        if (this.sensor2_title.getVisibility() != VISIBLE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor2_title.setVisibility(VISIBLE));
                        }
                    }
                }

                if (sensor3_title != null) {
                    if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                        if (this.sensor3_title.getVisibility() != GONE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor3_title.setVisibility(GONE));
                        }
                    } else {
                        if (this.sensor3_title.getVisibility() != VISIBLE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor3_title.setVisibility(VISIBLE));
                        }
                    }
                }

                if (sensor5_title != null) {
                    if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("hide_widget_labels", false)) {
                        if (this.sensor5_title.getVisibility() != GONE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor5_title.setVisibility(GONE));
                        }
                    } else {
                        if (this.sensor5_title.getVisibility() != VISIBLE) {
                            this.modulesController.getMainThreadHandler().post(() -> this.sensor5_title.setVisibility(VISIBLE));
                        }
                    }
                }
            }
        });
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_numeric_values_title);
    }

    @Override
    public void destroyView() {

    }

    /**
     * Tears down the sensors of the slots used by the panel: each one is paused, its view is
     * removed, and its field is cleared. A cleared field makes the next getter call read the
     * preference again and build a fresh sensor.
     */
    private void removeAllSensors() {
        switch (panel) {
            case center_top:
                if (sensor1 != null) {
                    getSensor1().onPause();
                    getSensor1().removeView();
                    sensor1 = null;
                }

                if (sensor2 != null) {
                    getSensor2().onPause();
                    getSensor2().removeView();
                    sensor2 = null;
                }
                if (sensor3 != null) {
                    getSensor3().onPause();
                    getSensor3().removeView();
                    sensor3 = null;
                }
                if (sensor4 != null) {
                    getSensor4().onPause();
                    getSensor4().removeView();
                    sensor4 = null;
                }

                break;
            // In center_bottom, slot 2 is checked through getSensor2(), so a slot that was not
            // built yet gets built from preferences and then immediately torn down.
            case center_bottom:
                if (sensor1 != null) {
                    getSensor1().onPause();
                    getSensor1().removeView();
                    sensor1 = null;
                }
                if (getSensor2() != null) {
                    getSensor2().onPause();
                    getSensor2().removeView();
                    sensor2 = null;
                }
                break;
            case bottom:
            case right_panel:
            case left_panel:
                if (sensor1 != null) {
                    getSensor1().onPause();
                    getSensor1().removeView();
                    sensor1 = null;
                }
                if (sensor2 != null) {
                    getSensor2().onPause();
                    getSensor2().removeView();
                    sensor2 = null;
                }
                if (sensor3 != null) {
                    getSensor3().onPause();
                    getSensor3().removeView();
                    sensor3 = null;
                }
                if (sensor4 != null) {
                    getSensor4().onPause();
                    getSensor4().removeView();
                    sensor4 = null;
                }
                if (sensor5 != null) {
                    getSensor5().onPause();
                    getSensor5().removeView();
                    sensor5 = null;
                }
                if (sensor6 != null) {
                    getSensor6().onPause();
                    getSensor6().removeView();
                    sensor6 = null;
                }
                break;
            // The roadbook check also goes through the getter, with the same build-then-remove
            // effect for a slot 1 that was not yet created.
            case roadbook:
                if (getSensor1() != null) {
                    getSensor1().onPause();
                    getSensor1().removeView();
                    sensor1 = null;
                }
                break;
            // Here too map_widgets clears slots 1, 2, 3 and 5 and leaves slot 4 alone.
            case map_widgets:
                if (sensor1 != null) {
                    getSensor1().onPause();
                    getSensor1().removeView();
                    sensor1 = null;
                }
                if (sensor2 != null) {
                    getSensor2().onPause();
                    getSensor2().removeView();
                    sensor2= null;
                }
                if (sensor3 != null) {
                    getSensor3().onPause();
                    getSensor3().removeView();
                    sensor3 = null;
                }
                if (sensor5 != null) {
                    getSensor5().onPause();
                    getSensor5().removeView();
                    sensor5 = null;
                }
                break;
        }
    }

    /**
     * Opens the selection dialog for the 1-based slot number. The callback ignores result: it
     * drops every sensor, clears isResumed so that onResume reruns postStartActions, and lets the
     * getters rebuild all slots from whatever values are stored in preferences by then.
     */
    private void selectSensorDialog(int selection) {
        SensorSelectDialogInterface ssdi = result -> {
            removeAllSensors();
            isResumed = false;
            onResume();
        };
        // The dialog gets the same panel and panelPosition that the getters combine into their
        // info_widget keys, along with localized title, save and cancel strings.
        new SensorSelectDialog(modulesController, modulesController.getContext().getResources().getString(R.string.widget_info_selector_dialog_title),
                modulesController.getContext().getResources().getString(R.string.save),
                modulesController.getContext().getResources().getString(R.string.cancel), selection, panel, panelPosition, ssdi);
    }

    /**
     * Builds slot 1 on first access. The key is info_widget_<panel>_<position>_1, so panel bottom
     * at position 0 reads info_widget_bottom_0_1. The default is 4 (trip maximum speed) for a
     * roadbook at position 2, 1 (speed) for a roadbook at position 3, and 0 (empty) everywhere
     * else.
     */
    public IndicatorSensor getSensor1() {
        if (sensor1 == null) {
            // Verbose log lines that record which panel and position are asking for slot 1.
            Log.v("PanelName","Panel call for sensor 1: "+panel.name());
            Log.v("PanelName","Panel position for sensor 1: "+panelPosition);
            int saved;
            if(panel.name().equals("roadbook") && panelPosition ==2){
                saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_1", 4);
            }else if(panel.name().equals("roadbook") && panelPosition ==3){
                saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_1", 1);
            }else{
                saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_1", 0);
            }
            // A stored 0 yields null, so the field stays null and this whole block runs again on
            // the next call.
            sensor1 = getSensorFromSavedValue(saved, sensor1_container);
            // Any nonzero value hides the placeholder icon, even one that getSensorFromSavedValue
            // does not map. A stored value of 29 therefore leaves the slot without a sensor and
            // without an icon.
            if (saved != 0) {
                sensor1_image.setVisibility(View.INVISIBLE);
            } else {
                sensor1_image.setVisibility(View.VISIBLE);
                sensor1_title.setVisibility(INVISIBLE);
            }
            // Roadbook titles are always collapsed, overriding the INVISIBLE setting made just
            // above for an empty slot.
            if (panel == WidgetData.WidgetPanels.roadbook) {
                sensor1_title.setVisibility(View.GONE);
            }
        }
        return sensor1;
    }

    /**
     * Slot 2 reads key suffix _2 with default 2, so a slot never configured shows altitude; it
     * uses the same icon and title rule as slot 1.
     */
    public IndicatorSensor getSensor2() {
        if (sensor2 == null) {
            Log.v("PanelName","Panel call for sensor 2: "+panel.name());
            int saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_2", 2);
            sensor2 = getSensorFromSavedValue(saved, sensor2_container);
            if (saved != 0) {
                sensor2_image.setVisibility(View.INVISIBLE);
            } else {
                sensor2_image.setVisibility(View.VISIBLE);
                sensor2_title.setVisibility(INVISIBLE);
            }
        }
        return sensor2;
    }

    /**
     * Slot 3 reads key suffix _3 with default 3, so a slot never configured shows heading.
     */
    public IndicatorSensor getSensor3() {
        if (sensor3 == null) {
            int saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_3", 3);
            sensor3 = getSensorFromSavedValue(saved, sensor3_container);
            if (saved != 0) {
                sensor3_image.setVisibility(View.INVISIBLE);
            } else {
                sensor3_image.setVisibility(View.VISIBLE);
                sensor3_title.setVisibility(INVISIBLE);
            }

        }
        return sensor3;
    }

    /**
     * Slot 4 reads key suffix _4 with default 0, so until a value is saved it stays empty and
     * shows its icon.
     */
    public IndicatorSensor getSensor4() {
        if (sensor4 == null) {
            int saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_4", 0);
            sensor4 = getSensorFromSavedValue(saved, sensor4_container);
            if (saved != 0) {
                sensor4_image.setVisibility(View.INVISIBLE);
            } else {
                sensor4_image.setVisibility(View.VISIBLE);
                sensor4_title.setVisibility(INVISIBLE);
            }
        }
        return sensor4;
    }

    /**
     * Slot 5 reads key suffix _5 with default 0, which leaves it empty until a value is chosen.
     */
    public IndicatorSensor getSensor5() {
        if (sensor5 == null) {
            int saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_5", 0);
            sensor5 = getSensorFromSavedValue(saved, sensor5_container);
            if (saved != 0) {
                sensor5_image.setVisibility(View.INVISIBLE);
            } else {
                sensor5_image.setVisibility(View.VISIBLE);
                sensor5_title.setVisibility(INVISIBLE);
            }
        }
        return sensor5;
    }

    /**
     * Slot 6 reads key suffix _6 with default 0, and it is used only by the bottom, left and right
     * panel layouts.
     */
    public IndicatorSensor getSensor6() {
        if (sensor6 == null) {
            int saved = modulesController.getPreferencesHelper().getPreferencesProfile().getInt("info_widget_" + panel.name() + "_" + panelPosition + "_6", 0);
            sensor6 = getSensorFromSavedValue(saved, sensor6_container);
            if (saved != 0) {
                sensor6_image.setVisibility(View.INVISIBLE);
            } else {
                sensor6_image.setVisibility(View.VISIBLE);
                sensor6_title.setVisibility(INVISIBLE);
            }
        }
        return sensor6;
    }

    /**
     * Maps a stored number to a new sensor bound to dest and, except for SensorEmpty, to the
     * panel. 0 returns null, and so do 29, negatives and anything above 32, through the
     * fall-through return. Every call creates a new instance, so the getters cache the result in
     * their field.
     */
    private IndicatorSensor getSensorFromSavedValue(int val, View dest) {
        switch (val) {
            case 0:
                return null;
            case 1:
                return new SensorSpeed(modulesController, dest, panel);
            case 2:
                return new SensorAltitude(modulesController, dest, panel);
            case 3:
                return new SensorHeading(modulesController, dest, panel);
            case 4:
                return new SensorTripMaxSpeed(modulesController, dest, panel);
            case 5:
                return new SensorTripDistance(modulesController, dest, panel);
            case 6:
                return new SensorTripTotalTime(modulesController, dest, panel);
            case 7:
                return new SensorTripTravelTime(modulesController, dest, panel);
            case 8:
                return new SensorTripStopTime(modulesController, dest, panel);
            case 9:
                return new SensorTripAvgSpeed(modulesController, dest, panel);
            case 10:
                return new SensorOBDSpeed(modulesController, dest, panel);
            case 11:
                return new SensorOBDRpm(modulesController, dest, panel);
            case 12:
                return new SensorOBDCoolant(modulesController, dest, panel);
            case 13:
                return new SensorOBDVoltage(modulesController, dest, panel);
            case 14:
                return new SensorOBDFuel(modulesController, dest, panel);
            case 15:
                return new SensorOBDThrottleP(modulesController, dest, panel);
            case 16:
                return new SensorOBDSpark(modulesController, dest, panel);
            case 17:
                return new SensorOBDMap(modulesController, dest, panel);
            case 18:
                return new SensorOBDIntakeTemp(modulesController, dest, panel);
            case 19:
                return new SensorOBDIntakeFlow(modulesController, dest, panel);
            // Value 20 is a sensor object that takes no panel, unlike 0, which leaves the slot
            // null with its icon shown.
            case 20:
                return new SensorEmpty(modulesController,dest);
            case 21:
                return new SensorAdvCtrlVoltage(modulesController, dest, panel);
            case 22:
                return new SensorClock(modulesController, dest, panel);
            case 23:
                return new SensorOdo(modulesController, dest, panel);
            case 24:
                return new SensorTextCompass(modulesController, dest, panel);
            case 25:
                return new SensorTPMS(modulesController,dest,panel);
            case 26:
                return new SensorOBDOilTemp(modulesController,dest,panel);
            case 27:
                return new SensorOBDFuelRatio(modulesController,dest,panel);
            case 28:
                return new SensorOBDFuelInstant(modulesController,dest,panel);
            case 30:
                return new SensorAmbBaro(modulesController,dest,panel);
            case 31:
                return new SensorAmbTemp(modulesController,dest,panel);
            case 32:
                return new SensorBMWBoxGear(modulesController,dest,panel);
        }
        return null;
    }

    /**
     * Returns the flag that onResume resets to false and setHideEmptyWidgets assigns.
     */
    public boolean isShowHiddenWidgets() {
        return showHiddenWidgets;
    }

    /**
     * Writes its argument straight into showHiddenWidgets; the next onResume overwrites it with
     * false.
     */
    public void setHideEmptyWidgets(boolean showHiddenWidgets) {
        this.showHiddenWidgets = showHiddenWidgets;
    }

    /**
     * For slots 1, 2, 3 and 5 whose label is one of the two 'none' strings, makes the box and icon
     * visible and keeps the title invisible, so empty slots show their placeholder. Slots with a
     * real label are not touched.
     */
    public void showHidden() {
        // The label checks run on the main thread. Each visibility change is posted to the
        // main-thread handler, and only when it differs from the current state.
        modulesController.getMainThreadHandler().post(() -> {
            // Calling the getters inside the posted task can build a sensor from preferences, so
            // this runs the preference read and sensor construction on the main thread as well.
            if (getSensor1() != null) {
                if (getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor1_box.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor1_box.setVisibility(VISIBLE));
                    }
                    if(this.sensor1_image.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor1_image.setVisibility(VISIBLE));
                    }
                    if(this.sensor1_title.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor1_title.setVisibility(INVISIBLE));
                    }
                }
            }
            if (getSensor2() != null) {
                if (getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor2_box.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor2_box.setVisibility(VISIBLE));
                    }
                    if(this.sensor2_image.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor2_image.setVisibility(VISIBLE));
                    }
                    if(this.sensor2_title.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor2_title.setVisibility(INVISIBLE));
                    }
                }
            }
            if (getSensor3() != null) {
                if (getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor3_box.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor3_box.setVisibility(VISIBLE));
                    }
                    if(this.sensor3_image.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor3_image.setVisibility(VISIBLE));
                    }
                    if(this.sensor3_title.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor3_title.setVisibility(INVISIBLE));
                    }
                }
            }
            if (getSensor5() != null) {
                if (getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor5_box.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor5_box.setVisibility(VISIBLE));
                    }
                    if(this.sensor5_image.getVisibility() != VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor5_image.setVisibility(VISIBLE));
                    }
                    if(this.sensor5_title.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor5_title.setVisibility(INVISIBLE));
                    }
                }
            }
        });
    }

    /**
     * Counterpart of showHidden: on the main thread, slots 1, 2, 3 and 5 whose label is null or
     * one of the 'none' strings get their box set to INVISIBLE, keeping its space. Boxes with a
     * real label, and their titles and icons, are left as they are.
     */
    public void hideHidden() {
        modulesController.getMainThreadHandler().post(() -> {
            if (getSensor1() != null) {
                // The null check comes first, so a sensor without a label is treated as empty and
                // equals is never called on null.
                if (getSensor1().getLabel() == null || getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor1().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor1_box.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor1_box.setVisibility(INVISIBLE));
                    }
                }
            }
            if (getSensor2() != null) {
                if (getSensor2().getLabel() == null || getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor2().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor2_box.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor2_box.setVisibility(INVISIBLE));
                    }
                }
            }
            if (getSensor3() != null) {
                if (getSensor3().getLabel() == null || getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor3().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor3_box.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor3_box.setVisibility(INVISIBLE));
                    }
                }
            }
            if (getSensor5() != null) {
                if (getSensor5().getLabel() == null || getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_title)) ||
                        getSensor5().getLabel().equals(modulesController.getContext().getString(R.string.widget_info_obd_none_reset))) {
                    if(this.sensor5_box.getVisibility() != INVISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> this.sensor5_box.setVisibility(INVISIBLE));
                    }
                }
            }
        });
    }

    /**
     * Nothing to do here: this widget neither enters nor leaves controller locked mode.
     */
    @Override
    public void enterControllerLockedMode() {

    }

    /**
     * Intentionally empty, matching enterControllerLockedMode.
     */
    @Override
    public void exitControllerLockedMode() {

    }

    /**
     * Always false, and onKeyPress below ignores every key, so remote controller input has no
     * effect on this widget.
     */
    @Override
    public boolean getGotControllerActions(){return false;}

    /**
     * Every controller key is ignored.
     */
    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {
    }
}

/*
 * Builds and runs a dashboard screen that shows engine RPM on a progress bar, speed from GPS or
 * OBD, four user-chosen OBD sensor readouts, a trouble-code indicator, and front and rear tyre
 * pressure and temperature. loadView inflates the layout once, wires its click and long-click
 * handlers, then calls onResume. onResume connects the OBD service when a device or WonderLinq
 * mode is set, registers this object as connection, RPM, DTC and TPMS listener, and loads settings
 * and sensors. onPause and unloadView undo that registration, and onDestroy tears everything down.
 * Most data callbacks compare the new text or tag with what a view already shows and post only
 * changes to the main thread handler. Throttle calibration, fuel level, sensor selection and DTC
 * dialogs are opened from here; any open throttle or fuel dialog is closed before another replaces
 * it.
 */
package com.renvaren.dmd2launcher.OBD;

import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.Libs.TPMS.TpmsSensor;
import com.renvaren.dmd2launcher.Libs.TPMS.tpmsListener;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.SpeedInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.DTC.DtcDialog;
import com.renvaren.dmd2launcher.OBD.Interfaces.ConnectionStatus;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorDTC;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorRPM;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorSpeed;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTBPosition;
import com.renvaren.dmd2launcher.OBD.SensorSelector.SensorSelectorDialog;
import com.renvaren.dmd2launcher.OBD.SensorSelector.SensorSelectorInterface;
import com.renvaren.dmd2launcher.OBD.Sensors.ObdSensor;
import com.renvaren.dmd2launcher.OBD.Sensors.SensorInterface;
import com.renvaren.dmd2launcher.OBD.Settings.ObdSettingsInterface;
import com.renvaren.dmd2launcher.OBD.Settings.ObdSettingsView;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Settings.RoadbookSettingsInterface;
import com.renvaren.dmd2launcher.RoomDB.EntityIgnoredDTC;
import com.renvaren.dmd2launcher.Utils.Animate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements each listener interface itself, so this same instance is what gets added to and
 * removed from the OBD service manager, the TPMS manager and the location source. closeSettings
 * comes from the settings interface and is called back when the settings view closes.
 */
public class ObdView implements ObdSettingsInterface, ConnectionStatus, OBDSensorRPM, SpeedInterface, OBDSensorSpeed, OBDSensorDTC,
		tpmsListener {
	private final ModulesController modulesController;
	/**
	 * Holds the slot sensor ids and the device and WonderLinq choices; built once in the
	 * constructor from the preference profile returned at that moment.
	 */
	private final ObdPreferences obdPreferences;
	/**
	 * Inflated layout, kept across unloadView and loadView so inflation and handler wiring run
	 * only once; null again after onDestroy, so the next loadView inflates afresh.
	 */
	private View layoutView;

	private AppCompatImageView main_settings_icon;
	private AppCompatImageView obd_connections_icon;
	private ObdSettingsView settingsView;

	//RPM INDICATOR
	private AppCompatTextView indicatorRPM_value;
	/**
	 * Its maximum is set from obd_rpm_max in loadSettings, and sendRPM caps progress at that
	 * maximum.
	 */
	private ProgressView rpmBar;
	/**
	 * Set once the BMW logo is shown in the connection icon; while true, isConnected returns early
	 * and onResume leaves the icon's visibility as it is.
	 */
	private boolean bmwLogoIsSet = false;
	/**
	 * True between onResume and onPause; onDestroy uses it to decide whether to pause first, and
	 * updateSensor drops tyre readings while it is false.
	 */
	private boolean isResumed = false;
	//OBD TB Calib
	private int currentTbPosition = 0;
	/**
	 * Open throttle calibration dialog, if any; each stage closes it before showing the next. The
	 * current position field above holds the latest throttle percentage from the calibration
	 * listener, and it is what the set buttons store.
	 */
	private DMDDialog throttleDialog = null;

	//SPEED
	private AppCompatTextView indicator1_value;
	private AppCompatTextView indicator1_unit;
	/**
	 * RPM at which the bar highlight turns red; loadSettings replaces this start value with the
	 * obd_redline preference or its 8500 default.
	 */
	private int redLineStart = 8000;
	/**
	 * Chooses the speed source: true listens to the location module, false to the OBD speed
	 * listener. unLoadSensors reads it to remove the same source that loadSettings added.
	 */
	private boolean useGpsSpeed = true;

	//Extra Info
	private AppCompatTextView indicator2_value;
	private AppCompatTextView indicator2_name;
	private AppCompatTextView indicator2_unit;
	private AppCompatTextView indicator3_value;
	private AppCompatImageView indicator3_icon;
	private AppCompatImageView indicator3_bar_1;
	private AppCompatImageView indicator3_bar_2;
	private AppCompatImageView indicator3_bar_3;
	private AppCompatImageView indicator3_bar_4;
	private AppCompatImageView indicator3_bar_5;
	private AppCompatTextView indicator4_value;
	private AppCompatImageView indicator4_icon;
	private AppCompatImageView indicator4_bar_1;
	private AppCompatImageView indicator4_bar_2;
	private AppCompatImageView indicator4_bar_3;
	private AppCompatImageView indicator4_bar_4;
	private AppCompatImageView indicator4_bar_5;
	private AppCompatTextView indicator5_value;

	/**
	 * Open fuel dialog (choice or edit); every fuel method closes the previous one first, so only
	 * one is ever tracked.
	 */
	private DMDDialog fuelLevelDialog = null;
	/**
	 * True after the accent colour was posted to the RPM bar highlight, false after red was
	 * posted; sendRPM posts a colour only when this flag changes.
	 */
	private boolean onRedLine = false;

	//DTC ERROR INDICATOR
	private List<String> dtcCodesCurrent = null;
	/**
	 * The icon's tag holds the drawable id last set, so setDtcErrors posts an image change only
	 * when the on/off state differs. The list above is this view's own copy of the latest reported
	 * codes.
	 */
	private AppCompatImageView obd_errors_icon;
	/**
	 * Codes left out of the error count in setDtcErrors; null until the background load in
	 * setIgnoredDTCList posts its result, then edited in place by addIgnoreError and
	 * removeIgnoreError.
	 */
	private List<String> ignoredDTCList;

	/**
	 * Every selectable sensor, filled on first use by getAllObdSensor and reused for each selector
	 * dialog.
	 */
	private List<ObdSensor> allObdSensor;

	/**
	 * Tyre block for two wheels; onResume adds the TPMS listener only when it exists, and
	 * updateSensor returns early when it is null.
	 */
	private ConstraintLayout tpms_motorcycle_layout;
	private AppCompatImageView icon_tpms_front_wheel, icon_tpms_rear_wheel;
	private AppCompatTextView front_temperature, front_pressure, front_pressure_unit, rear_temperature, rear_pressure, rear_pressure_unit;

	/**
	 * Sensors shown in slots 2 to 5. A null slot is rebuilt from its stored id on the next
	 * loadSensors, which is how a new selection takes effect.
	 */
	private ObdSensor sensor2, sensor3, sensor4, sensor5;
	/**
	 * Throttle position listener for the calibration stage now running; each stage replaces it,
	 * and it is removed by that stage's dialog callback or by onDestroy.
	 */
	private OBDSensorTBPosition obdSensorTBPositionCalibration;

	/**
	 * Only stores the controller and builds the preference wrapper; nothing is inflated or
	 * registered until loadView.
	 */
	public ObdView(ModulesController modulesController) {
		this.modulesController=modulesController;
		obdPreferences = new ObdPreferences(modulesController.getPreferencesHelper().getPreferencesProfile());
	}

	/**
	 * Inflates and wires the layout on the first call only, then on every call resumes and adds it
	 * to the views container. A view can have only one parent, so a second loadView without
	 * unloadView in between would make addView throw.
	 */
	public void loadView() {
		if (layoutView == null) {
			layoutView = modulesController.getInflater().inflate(R.layout.obd, (ViewGroup) modulesController.getViewsContainer(), false);
			// Theme value 1 swaps in the light background drawables; the two upper panels change
			// only when the landscape resource flag is true.
			if (modulesController.getPreferencesHelper().getTheme()==1) {
				if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
					layoutView.findViewById(R.id.contentent_over_rpm).setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_background_light));
					layoutView.findViewById(R.id.top).setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_background_top_light));
				}
				layoutView.findViewById(R.id.left_back_layer).setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_background_left_back_layer_light));
				layoutView.findViewById(R.id.left_top_layer).setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_background_left_top_layer_light));
			}

			main_settings_icon = layoutView.findViewById(R.id.main_settings_icon);
			obd_connections_icon = layoutView.findViewById(R.id.obd_connections_icon);
			indicatorRPM_value = layoutView.findViewById(R.id.indicatorRPM_value);
			rpmBar = layoutView.findViewById(R.id.rpmBar);

			//SPEED
			indicator1_value = layoutView.findViewById(R.id.indicator1_value);
			indicator1_unit = layoutView.findViewById(R.id.indicator1_unit);
			//Extra Info
			indicator2_value = layoutView.findViewById(R.id.indicator2_value);
			indicator2_name = layoutView.findViewById(R.id.indicator2_name);
			indicator2_unit = layoutView.findViewById(R.id.indicator2_unit);
			indicator3_value = layoutView.findViewById(R.id.indicator3_value);
			indicator3_icon = layoutView.findViewById(R.id.indicator3_icon);
			indicator3_bar_1 = layoutView.findViewById(R.id.indicator3_bar_1);
			indicator3_bar_2 = layoutView.findViewById(R.id.indicator3_bar_2);
			indicator3_bar_3 = layoutView.findViewById(R.id.indicator3_bar_3);
			indicator3_bar_4 = layoutView.findViewById(R.id.indicator3_bar_4);
			indicator3_bar_5 = layoutView.findViewById(R.id.indicator3_bar_5);
			indicator4_value =  layoutView.findViewById(R.id.indicator4_value);
			indicator4_icon = layoutView.findViewById(R.id.indicator4_icon);
			indicator4_bar_1 = layoutView.findViewById(R.id.indicator4_bar_1);
			indicator4_bar_2 = layoutView.findViewById(R.id.indicator4_bar_2);
			indicator4_bar_3 = layoutView.findViewById(R.id.indicator4_bar_3);
			indicator4_bar_4 = layoutView.findViewById(R.id.indicator4_bar_4);
			indicator4_bar_5 = layoutView.findViewById(R.id.indicator4_bar_5);
			indicator5_value = layoutView.findViewById(R.id.indicator5_value);

			obd_errors_icon = layoutView.findViewById(R.id.obd_errors_icon);
			// A tap opens the DTC dialog when the last reported list holds any code, ignored ones
			// included, and otherwise shows a short toast. The work is posted to the main handler
			// from the press animation callback.
			obd_errors_icon.setOnClickListener(view->Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(()->{
				if(dtcCodesCurrent!=null&&!dtcCodesCurrent.isEmpty()){
					startDTCDialog();
				}else {
					Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.obd_dtc_no_error),Toast.LENGTH_SHORT).show();
				}
			}),obd_errors_icon));

			// Opening settings disconnects OBD first, and closeSettings reconnects it. The
			// settings view is created once and reused until unloadView or onDestroy clears it.
			main_settings_icon.setOnClickListener(view -> Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(() -> {
				modulesController.getViewsContainer().setVisibility(View.VISIBLE);
				if(modulesController.obdServiceManager!=null){
					modulesController.getObdServiceManager().disconnectOBD();
				}
				if (settingsView == null) {
					settingsView = new ObdSettingsView(modulesController, this);
				}
				settingsView.loadView();
			}),main_settings_icon));

			//OPEN EXTRA SELECTION INDICATORS
			indicator2_value.setOnClickListener(view -> {if(sensor2!=null&&sensor2.gotClickAction())Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(()->sensorOnClick(sensor2)),indicator2_value);});
			indicator2_value.setOnLongClickListener(view -> {
				if(sensor2!=null)startSensorSelectionDialog(2,sensor2.getId());
				else startSensorSelectionDialog(2,0);
				return true;});

			// Slot 3 takes taps on the value but animates the icon, and it calls sensorOnClick
			// inside the press callback without posting it to the main handler. Long presses on
			// either the value or the icon open the selector.
			indicator3_value.setOnClickListener(view -> {if(sensor3!=null&&sensor3.gotClickAction())Animate.buttonPressCallback(()->sensorOnClick(sensor3),indicator3_icon);});
			indicator3_value.setOnLongClickListener(view -> {
				if(sensor3!=null)startSensorSelectionDialog(3,sensor3.getId());
				else startSensorSelectionDialog(3,0);
				return true;});
			indicator3_icon.setOnLongClickListener(view -> {
				if(sensor3!=null)startSensorSelectionDialog(3,sensor3.getId());
				else startSensorSelectionDialog(3,0);
				return true;});

			// Slot 4 has the same value-and-icon layout as slot 3, but posts its tap action
			// through the main handler like slots 2 and 5.
			indicator4_value.setOnClickListener(view -> {if(sensor4!=null&&sensor4.gotClickAction())Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(()->sensorOnClick(sensor4)),indicator4_icon);});
			indicator4_value.setOnLongClickListener(view -> {
				if(sensor4!=null)startSensorSelectionDialog(4,sensor4.getId());
				else startSensorSelectionDialog(4,0);
				return true;});
			indicator4_icon.setOnLongClickListener(view -> {
				if(sensor4!=null)startSensorSelectionDialog(4,sensor4.getId());
				else startSensorSelectionDialog(4,0);
				return true;});

			indicator5_value.setOnClickListener(view -> {if(sensor5!=null&&sensor5.gotClickAction())Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(()->sensorOnClick(sensor5)),indicator5_value);});
			indicator5_value.setOnLongClickListener(view -> {
				if(sensor5!=null)startSensorSelectionDialog(5,sensor5.getId());
				else startSensorSelectionDialog(5,0);
				return true;});

			// Starts the background load of ignored codes once per inflation; until it finishes,
			// setDtcErrors counts every code.
			setIgnoredDTCList();

			tpms_motorcycle_layout = layoutView.findViewById(R.id.tpms_motorcycle_layout);
			// Passed to the TPMS settings toggle as its callback. When run, it re-reads
			// tpms_sensor_mode and hides the two-wheel block in four_wheels mode, showing it
			// otherwise (two_wheels is the default).
			RoadbookSettingsInterface rsi = ()->{
				if(modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_mode","two_wheels").equals("four_wheels")){
					tpms_motorcycle_layout.setVisibility(View.GONE);
				}else {
					tpms_motorcycle_layout.setVisibility(View.VISIBLE);
				}
			};

			icon_tpms_front_wheel = layoutView.findViewById(R.id.icon_tpms_front_wheel);
			front_temperature = layoutView.findViewById(R.id.front_temperature);
			front_pressure = layoutView.findViewById(R.id.front_pressure);
			// The tyre views are null-checked because the inflated layout may not contain them.
			// Tapping the front pressure asks the TPMS manager to select the bike's front sensor
			// with the stored front id and enlarges the text 1.5 times, the same scale
			// updateSensor applies when a reading arrives.
			if(front_pressure !=null){
				front_pressure.setOnClickListener(view->Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(()->{
					modulesController.getTpmSmanager().SelectSensor("bike","front","",modulesController.getTpmSmanager().getSensorBikeFrontId());
					front_pressure.setScaleX(1.5f);
					front_pressure.setScaleY(1.5f);
				}), front_pressure));
			}
			front_pressure_unit = layoutView.findViewById(R.id.front_pressure_unit);
			// Both wheel icons open the same TPMS settings toggle with the visibility callback
			// above.
			if(icon_tpms_front_wheel!=null){
				icon_tpms_front_wheel.setOnClickListener(view->Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(()->{
					modulesController.getTpmSmanager().toggleSettings(rsi);
				}), icon_tpms_front_wheel));
			}

			icon_tpms_rear_wheel = layoutView.findViewById(R.id.icon_tpms_rear_wheel);
			if(icon_tpms_rear_wheel!=null) {
				icon_tpms_rear_wheel.setOnClickListener(view->Animate.buttonPressCallback(()->modulesController.getMainThreadHandler().post(()-> {
					modulesController.getTpmSmanager().toggleSettings(rsi);
				}), icon_tpms_rear_wheel));
			}
			rear_temperature = layoutView.findViewById(R.id.rear_temperature);
			rear_pressure = layoutView.findViewById(R.id.rear_pressure);
			// Rear counterpart of the front pressure tap, using the stored rear id.
			if(rear_pressure !=null) {
				rear_pressure.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
					modulesController.getTpmSmanager().SelectSensor("bike", "rear", "", modulesController.getTpmSmanager().getSensorBikeRearId());
					rear_pressure.setScaleX(1.5f);
					rear_pressure.setScaleY(1.5f);
				}), rear_pressure));
			}
			rear_pressure_unit = layoutView.findViewById(R.id.rear_pressure_unit);
		}
		// Resumes before attaching, so listeners, sensors and the connection attempt are set up on
		// every load, not just the first.
		onResume();
		((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);
	}
	/**
	 * Closes settings, pauses and detaches the layout, but keeps the layout and its handlers for
	 * the next loadView. Pausing first removes the listeners before the view leaves the container.
	 */
	public void unloadView() {
		if (settingsView != null) {
			settingsView.unloadView();
			settingsView = null;
		}
		onPause();
		if(layoutView !=null) ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
	}

	/**
	 * Full teardown: pauses if still resumed, ends any calibration, removes every listener this
	 * object registers, clears click handlers and drawables, and drops all view and sensor
	 * references. Each step has its own try block so one failure does not skip the rest, and the
	 * outer try stops the method from throwing.
	 */
	public void onDestroy() {
		try {
			if(getIsResume())onPause();

			if (settingsView != null) {
				try {
					settingsView.unloadView();
				}catch (Exception e){}
				settingsView = null;
			}
			try {
				if(obdSensorTBPositionCalibration !=null){
					modulesController.getObdServiceManager().removeTbPositionListener(obdSensorTBPositionCalibration);
					obdSensorTBPositionCalibration = null;
				}
				// Calibration mode is switched off whether or not a calibration listener was held.
				modulesController.getObdServiceManager().setThrottleCalibrating(false);
			}catch (Exception e){}
			if (throttleDialog != null) {
				try {
					throttleDialog.close();
				} catch (Exception e) { }
				throttleDialog = null;
			}

			//CLEAR LISTENERS
			try {
				// These removals run whether or not onPause ran above. Both speed providers are
				// removed, whichever one useGpsSpeed currently names.
				modulesController.getObdServiceManager().removeConnectionListener(this);
			}catch (Exception e){}
			try {
				modulesController.getObdServiceManager().removeRPMListener(this);
			}catch (Exception e){}
			try {
				modulesController.getObdServiceManager().removeDTCListener(this);
			}catch (Exception e){}
			try {
				modulesController.getObdServiceManager().removeSpeedListener(this);
			}catch (Exception e){}
			try {
				modulesController.getTpmSmanager().removeListener(this);
			}catch (Exception e){}

			try {
				modulesController.getLocationDMD().interfaceRemoveSpeed(this);
			}catch (Exception e){}

			//REMOVE CLICK LISTENERS
			try {
				if (main_settings_icon != null) {
					main_settings_icon.setOnClickListener(null);
				}
				if (obd_connections_icon != null) {
					obd_connections_icon.setOnClickListener(null);
				}
				if (indicator2_value != null) {
					indicator2_value.setOnClickListener(null);
					indicator2_value.setOnLongClickListener(null);
				}
				if (indicator3_value != null) {
					indicator3_value.setOnClickListener(null);
					indicator3_value.setOnLongClickListener(null);
				}
				if (indicator3_icon != null) {
					indicator3_icon.setOnLongClickListener(null);
				}
				if (indicator4_value != null) {
					indicator4_value.setOnClickListener(null);
					indicator4_value.setOnLongClickListener(null);
				}
				if (indicator4_icon != null) {
					indicator4_icon.setOnLongClickListener(null);
				}
				if (indicator5_value != null) {
					indicator5_value.setOnClickListener(null);
					indicator5_value.setOnLongClickListener(null);
				}
				if (obd_errors_icon != null) {
					obd_errors_icon.setOnClickListener(null);
				}
				if (icon_tpms_front_wheel != null) {
					icon_tpms_front_wheel.setOnClickListener(null);
				}
				if (icon_tpms_rear_wheel != null) {
					icon_tpms_rear_wheel.setOnClickListener(null);
				}
				if (front_pressure !=  null){
					front_pressure.setOnClickListener(null);
				}
				if (rear_pressure != null){
					rear_pressure.setOnClickListener(null);
				}
			}catch (Exception e) {

			}

			if (layoutView != null) {
				try {
					// Detaches the layout from whatever parent holds it, not only the views
					// container.
					if (layoutView.getParent() instanceof ViewGroup) ((ViewGroup) layoutView.getParent()).removeView(layoutView);
				} catch (Exception e) { }
			}
			try {
				// Clears the image views' references to their drawables before the views
				// themselves are dropped.
				if(indicator3_icon !=null) indicator3_icon.setImageDrawable(null);
				if(indicator4_icon != null) indicator4_icon.setImageDrawable(null);

				if(indicator3_bar_1 != null) indicator3_bar_1.setImageDrawable(null);
				if(indicator3_bar_2 != null) indicator3_bar_2.setImageDrawable(null);
				if(indicator3_bar_3 != null) indicator3_bar_3.setImageDrawable(null);
				if(indicator3_bar_4 != null) indicator3_bar_4.setImageDrawable(null);
				if(indicator3_bar_5 != null) indicator3_bar_5.setImageDrawable(null);

				if(indicator4_bar_1 != null) indicator4_bar_1.setImageDrawable(null);
				if(indicator4_bar_2 != null) indicator4_bar_2.setImageDrawable(null);
				if(indicator4_bar_3 != null) indicator4_bar_3.setImageDrawable(null);
				if(indicator4_bar_4 != null) indicator4_bar_4.setImageDrawable(null);
				if(indicator4_bar_5 != null) indicator4_bar_5.setImageDrawable(null);

				if(obd_errors_icon != null) obd_errors_icon.setImageDrawable(null);

				if(icon_tpms_front_wheel !=null) icon_tpms_front_wheel.setImageDrawable(null);
				if(icon_tpms_rear_wheel !=null) icon_tpms_rear_wheel.setImageDrawable(null);
			}catch (Exception e){

			}
			// After this, loadView would inflate a new layout, and most callbacks that arrive
			// later find null views and skip their update.
			layoutView = null;
			main_settings_icon = null;
			obd_connections_icon = null;

			settingsView = null;
			indicatorRPM_value = null;
			rpmBar = null;


			indicator1_value = null;
			indicator1_unit = null;
			indicator2_value = null;
			indicator2_name = null;
			indicator2_unit = null;
			indicator3_value = null;
			indicator3_icon = null;
			indicator3_bar_1 = null;
			indicator3_bar_2= null;
			indicator3_bar_3= null;
			indicator3_bar_4 = null;
			indicator3_bar_5 = null;
			indicator4_value = null;
			indicator4_icon = null;
			indicator4_bar_1= null;
			indicator4_bar_2= null;
			indicator4_bar_3= null;
			indicator4_bar_4= null;
			indicator4_bar_5= null;
			indicator5_value = null;


			tpms_motorcycle_layout = null;
			icon_tpms_front_wheel = null;
			front_temperature = null;
			front_pressure = null;
			front_pressure_unit = null;
			icon_tpms_rear_wheel = null;
			rear_temperature = null;
			rear_pressure= null;
			rear_pressure_unit = null;

			obd_errors_icon = null;

			sensor2=null;
			sensor3=null;
			sensor4=null;
			sensor5=null;
		}catch (Exception e){

		}
	}

	/**
	 * Swaps the connection icon for the BMW logo, at most once. It skips when the controller is
	 * not resumed, the flag is set, or the icon is missing or already tagged with the logo. Once
	 * the posted task runs, isConnected stops changing the icon.
	 */
	public void setBMWLogo(){
		if(modulesController!=null&&modulesController.isResumed()&&!bmwLogoIsSet) {
			if (obd_connections_icon == null || (obd_connections_icon.getTag() != null && obd_connections_icon.getTag().equals(R.drawable.bmw_sync_box_logo))) return;
			modulesController.getMainThreadHandler().post(() -> {
				bmwLogoIsSet = true;
				obd_connections_icon.setImageDrawable(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.bmw_sync_box_logo));
				obd_connections_icon.setTag(R.drawable.bmw_sync_box_logo);
			});
		}
	}


	public boolean getIsResume(){
		return isResumed;
	}

	/**
	 * Marks the view resumed, sets the connection icon's visibility, and connects OBD when there
	 * is a target. It registers the connection, RPM and DTC listeners, adds the TPMS listener when
	 * the tyre block exists, and finally loads settings, which adds the speed source and sensors.
	 */
	public void onResume() {
		isResumed = true;
		// With use_wonderlinq on, the connection icon is hidden but keeps its space (INVISIBLE).
		if(!bmwLogoIsSet) {
			if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq", false)) {
				if (obd_connections_icon != null)
					obd_connections_icon.setVisibility(View.INVISIBLE);
			} else {
				if (obd_connections_icon != null) obd_connections_icon.setVisibility(View.VISIBLE);
			}
		}
		// Connects only when there is something to connect to: a non-empty stored device or
		// WonderLinq mode.
		if(!obdPreferences.getDeviceToConnect().isEmpty()||obdPreferences.getWonderLinqMode())modulesController.getObdServiceManager().connectOBD();

		modulesController.getObdServiceManager().addConnectionListener(this);
		modulesController.getObdServiceManager().addRPMListener(this);
		modulesController.getObdServiceManager().addDTCListener(this);

		//TPMS
		if(tpms_motorcycle_layout != null){
			// Only four_wheels hides the block here. Other modes keep the layout's own visibility,
			// and updateSensor shows the block when a bike reading arrives.
			modulesController.getTpmSmanager().addListener(this);
			if(modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_mode", "two_wheels").equals("four_wheels")){
				tpms_motorcycle_layout.setVisibility(View.GONE);
			}
		}

		loadSettings();
	}

	/**
	 * Undoes onResume's registrations. unLoadSensors runs while useGpsSpeed still names the source
	 * that was added, and the TPMS listener is removed under the same null check used when adding
	 * it.
	 */
	public void onPause() {
		isResumed = false;

		unLoadSensors();

		if(tpms_motorcycle_layout != null) modulesController.getTpmSmanager().removeListener(this);

		//Remove services
		modulesController.getObdServiceManager().removeConnectionListener(this);
		modulesController.getObdServiceManager().removeRPMListener(this);
		modulesController.getObdServiceManager().removeDTCListener(this);
	}

	/**
	 * Sensors are unloaded before loadSettings, so the old speed source is removed before the
	 * preference is read again. The OBD connection dropped when settings opened is then restarted
	 * if a device or WonderLinq mode is set. Sensor objects are kept, so slot choices are not
	 * re-read here.
	 */
	@Override
	public void closeSettings() {
		if (settingsView != null)  settingsView = null;
		unLoadSensors();
		loadSettings();
		if(!obdPreferences.getDeviceToConnect().isEmpty()||obdPreferences.getWonderLinqMode()) modulesController.getObdServiceManager().connectOBD();
	}


	/**
	 * First stage of throttle calibration: it closes settings, puts the service in calibrating
	 * mode, and shows a two-button dialog whose message is refreshed with each throttle
	 * percentage. Pressing set-minimum stores the last percentage as obd_tb_min and moves on to
	 * the maximum stage; any other result ends calibration.
	 */
	public void startThrottleDialog() {
		if(settingsView != null) settingsView.unloadView();
		modulesController.getObdServiceManager().setThrottleCalibrating(true);
		if (throttleDialog != null) {
			throttleDialog.close();
			throttleDialog = null;
		}
		// The dialog reports the pressed button's label, so the result is matched against the same
		// string resources used to build the buttons.
		dialogOutput output = s -> {
			// Removed before startThrottleDialogMax runs, because that method overwrites the field
			// with its own listener and this one could no longer be reached.
			modulesController.getObdServiceManager().removeTbPositionListener(obdSensorTBPositionCalibration);
			if (throttleDialog != null) {
				throttleDialog.close();
				throttleDialog = null;
			}
			if (s.equals(modulesController.getContext().getString(R.string.obd_throttle_calib_set_minimum))) {
				// Example: if the last update was 12, obd_tb_min is saved as 12 and the service
				// gets the same value. With no update during this stage, the earlier
				// currentTbPosition is stored.
				modulesController.getPreferencesHelper().getPreferencesProfile().edit().putInt("obd_tb_min", currentTbPosition).apply();
				modulesController.getObdServiceManager().setMinTbValue(currentTbPosition);
				startThrottleDialogMax();
			} else {
				modulesController.getObdServiceManager().setThrottleCalibrating(false);
			}
		};
		throttleDialog = modulesController.getDialogManager().twoButtonDialog(output,
						modulesController.getContext().getResources().getString(R.string.obd_min_throttle_calib_dialog_title),
						modulesController.getContext().getResources().getString(R.string.obd_min_throttle_calib_dialog_message),
						modulesController.getContext().getResources().getString(R.string.obd_throttle_calib_set_minimum),
						modulesController.getContext().getResources().getString(R.string.cancel),
						AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_throttle),
						true);
		// Each update stores the percent and appends it to the message; 37 adds a new line
		// followed by "> 37%".
		obdSensorTBPositionCalibration = percent -> {
			currentTbPosition = percent;
			if (throttleDialog != null)
				throttleDialog.setMessage(modulesController.getContext().getResources().getString(R.string.obd_min_throttle_calib_dialog_message) + "\n> " + percent + "%");
		};
		modulesController.getObdServiceManager().addTbPositionListener(obdSensorTBPositionCalibration);
	}

	/**
	 * Second stage, the same dialog pattern for obd_tb_max. The maximum is saved only when
	 * set-maximum is pressed, but the listener is removed and calibration ends whichever button is
	 * pressed.
	 */
	public void startThrottleDialogMax() {
		if (throttleDialog != null) {
			throttleDialog.close();
			throttleDialog = null;
		}
		dialogOutput output = s -> {
			if (throttleDialog != null) {
				throttleDialog.close();
				throttleDialog = null;
			}
			if (s.equals(modulesController.getContext().getString(R.string.obd_throttle_calib_set_maximum))) {
				modulesController.getPreferencesHelper().getPreferencesProfile().edit().putInt("obd_tb_max", currentTbPosition).apply();
				modulesController.getObdServiceManager().setMaxTbValue(currentTbPosition);
			}
			modulesController.getObdServiceManager().removeTbPositionListener(obdSensorTBPositionCalibration);
			modulesController.getObdServiceManager().setThrottleCalibrating(false);
		};
		throttleDialog = modulesController.getDialogManager().twoButtonDialog(output,
						modulesController.getContext().getResources().getString(R.string.obd_max_throttle_calib_dialog_title),
						modulesController.getContext().getResources().getString(R.string.obd_max_throttle_calib_dialog_message),
						modulesController.getContext().getResources().getString(R.string.obd_throttle_calib_set_maximum),
						modulesController.getContext().getResources().getString(R.string.cancel),
						AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_throttle),
						true);
		obdSensorTBPositionCalibration = percent -> {
			currentTbPosition = percent;
			if (throttleDialog != null)
				throttleDialog.setMessage(modulesController.getContext().getResources().getString(R.string.obd_max_throttle_calib_dialog_message) + "\n> " + percent + "%");
		};
		modulesController.getObdServiceManager().addTbPositionListener(obdSensorTBPositionCalibration);
	}

	//SETTINGS

	private void loadSettings() {
		// With the default of true, speed comes from the location module unless ignore_obd_speed
		// is explicitly false; only the chosen source gets this object as listener.
		useGpsSpeed=modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("ignore_obd_speed",true);
		if(!useGpsSpeed){
			modulesController.getObdServiceManager().addSpeedListener(this);
		}else {
			modulesController.getLocationDMD().interfaceAddSpeed(this);
		}

		if(indicator1_unit != null) {
			if (modulesController.getPreferencesHelper().getUseMiles()) indicator1_unit.setText("MPH");
			else indicator1_unit.setText("KM/H");
		}
		// Max RPM comes from a string preference. Text that fails to parse keeps 10000, a negative
		// value is reset to 10000, and 0 is accepted.
		int maxRpm = 10000;
		try {
			maxRpm = Integer.parseInt(modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_rpm_max", "10000"));
		}catch (Exception e){

		}
		if(maxRpm<0)maxRpm = 10000;

		redLineStart = 8500;
		try {
			redLineStart = Integer.parseInt(modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_redline", "8500"));
		}catch (Exception e){

		}

		// Keeps the red line below the maximum. Example: max 6000 with redline 8500 gives 4000.
		// With max 1000, the first rule gives -1000 and the second then gives 1000 - 250 = 750.
		if(redLineStart>=maxRpm) redLineStart = maxRpm-2000;
		if(redLineStart<0) redLineStart = maxRpm-(maxRpm/4);
		// Requires the layout to be inflated, which holds because loadView inflates before calling
		// onResume.
		rpmBar.setMax(maxRpm);
		loadSensors();
	}
	/**
	 * For each slot from 2 to 5, builds the sensor from its stored id only when the slot is empty,
	 * showing 0 and its label or icon. It then attaches the sensor to the service on every call,
	 * which is how onResume re-attaches sensors that unLoadSensors detached.
	 */
	private void loadSensors() {
		if(sensor2==null){
			SensorInterface sensorInterface = new SensorInterface() {
				@Override
				public void sendSensorValue(double value) {
					// Slot 2 shows doubles with one decimal and a dot separator from Locale.US, so
					// 12.345 becomes "12.3"; the unit sits in its own view, set once at creation.
					String s = String.format(Locale.US,"%.1f",value);
					if(indicator2_value !=null&&!indicator2_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> indicator2_value.setText(s));
					}
				}

				@Override
				public void sendSensorValue(int value) {
					if(indicator2_value !=null&&!indicator2_value.getText().equals(""+value)){
						modulesController.getMainThreadHandler().post(()-> indicator2_value.setText(""+value));
					}
				}

				@Override
				public void sendSensorValue(String value) {
					if(indicator2_value !=null&&!indicator2_value.getText().equals(value)){
						modulesController.getMainThreadHandler().post(()-> indicator2_value.setText(value));
					}
				}
			};
			sensor2 = ObdSensor.getSensorType(modulesController,sensorInterface,obdPreferences.getSensor2Id());
			indicator2_value.setText("0");
			indicator2_name.setText(sensor2.getShortLabel());
			indicator2_unit.setText(sensor2.getUnit());
		}
		sensor2.addInterFaceToService(modulesController);

		// Slot 3 appends the sensor's unit to the value and redraws its five bars from the value's
		// integer part; string values are ignored for this slot.
		if(sensor3==null){
			SensorInterface sensorInterface = new SensorInterface() {
				@Override
				public void sendSensorValue(double value) {
					String s = String.format(Locale.US,"%.1f",value)+sensor3.getUnit();
					if(indicator3_value !=null&&!indicator3_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> {
							indicator3_value.setText(s);
							setSensor3Bars((int) value,sensor3.getValueGood());
						});
					}
				}

				@Override
				public void sendSensorValue(int value) {
					String s = value+sensor3.getUnit();
					if(indicator3_value !=null&&!indicator3_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> {
							indicator3_value.setText(s);
							setSensor3Bars(value,sensor3.getValueGood());
						});
					}
				}

				@Override
				public void sendSensorValue(String value) {

				}
			};
			sensor3 = ObdSensor.getSensorType(modulesController,sensorInterface,obdPreferences.getSensor3Id());
			indicator3_value.setText("0");
			indicator3_icon.setImageDrawable(sensor3.getIcon());
		}
		sensor3.addInterFaceToService(modulesController);

		if(sensor4==null){
			SensorInterface sensorInterface = new SensorInterface() {
				@Override
				public void sendSensorValue(double value) {
					// Slot 4 formats doubles with the UK locale and otherwise follows slot 3,
					// using its own bar layout.
					String s = String.format(Locale.UK,"%.1f",value)+sensor4.getUnit();
					if(indicator4_value !=null&&!indicator4_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> {
							indicator4_value.setText(s);
							setSensor4Bars((int)value,sensor4.getValueGood());
						});
					}
				}

				@Override
				public void sendSensorValue(int value) {
					String s = (""+value)+sensor4.getUnit();
					if(indicator4_value !=null&&!indicator4_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> {
							indicator4_value.setText(s);
							setSensor4Bars(value,sensor4.getValueGood());
						});
					}
				}

				@Override
				public void sendSensorValue(String value) {

				}
			};
			sensor4 = ObdSensor.getSensorType(modulesController,sensorInterface,obdPreferences.getSensor4Id());
			indicator4_value.setText("0");
			indicator4_icon.setImageDrawable(sensor4.getIcon());
		}
		sensor4.addInterFaceToService(modulesController);

		// Slot 5 shows text only, with the unit appended, and accepts double, int and string
		// values; no label or icon is set here.
		if(sensor5==null){
			SensorInterface sensorInterface = new SensorInterface() {
				@Override
				public void sendSensorValue(double value) {
					String s = String.format(Locale.US,"%.1f",value)+sensor5.getUnit();
					if(indicator5_value !=null&&!indicator5_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> indicator5_value.setText(s));
					}
				}

				@Override
				public void sendSensorValue(int value) {
					String s = (""+value)+sensor5.getUnit();
					if(indicator5_value !=null&&!indicator5_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> indicator5_value.setText(s));
					}
				}

				@Override
				public void sendSensorValue(String value) {
					String s = value+sensor5.getUnit();
					if(indicator5_value !=null&&!indicator5_value.getText().equals(s)){
						modulesController.getMainThreadHandler().post(()-> indicator5_value.setText(s));
					}
				}
			};
			sensor5 = ObdSensor.getSensorType(modulesController,sensorInterface,obdPreferences.getSensor5Id());
			indicator5_value.setText("0");
		}
		sensor5.addInterFaceToService(modulesController);
	}

	/**
	 * Lights bars from bar 5 upward in steps of 20, in red when the sensor says the value is not
	 * good. For a sensor whose max is over 100, the value is first scaled to percent: with max
	 * 8000, 3000 gives 300000/8000 = 37, which lights bars 4 and 5. Zero clears all bars, and a
	 * negative value falls into the first step and lights bar 5.
	 */
	private void setSensor3Bars(int value, boolean valueGood) {
		if(indicator3_bar_1!=null){
			if(sensor3!=null&&sensor3.getMaxValue()>100) value =(100*value)/sensor3.getMaxValue();
			int drawable = R.drawable.obd_bar_filled_square;
			if(!valueGood) {
				drawable = R.drawable.obd_bar_filled_square_red;
			}
			if (value==0){
				indicator3_bar_1.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_2.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_3.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_4.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_5.setImageResource(R.drawable.obd_bar_empty_square);
			}else if(value<21){
				indicator3_bar_1.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_2.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_3.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_4.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_5.setImageResource(drawable);
			}else if(value<41){
				indicator3_bar_1.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_2.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_3.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_4.setImageResource(drawable);
				indicator3_bar_5.setImageResource(drawable);
			}else if(value<61){
				indicator3_bar_1.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_2.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_3.setImageResource(drawable);
				indicator3_bar_4.setImageResource(drawable);
				indicator3_bar_5.setImageResource(drawable);
			}else if(value<81){
				indicator3_bar_1.setImageResource(R.drawable.obd_bar_empty_square);
				indicator3_bar_2.setImageResource(drawable);
				indicator3_bar_3.setImageResource(drawable);
				indicator3_bar_4.setImageResource(drawable);
				indicator3_bar_5.setImageResource(drawable);
			}else{
				indicator3_bar_1.setImageResource(drawable);
				indicator3_bar_2.setImageResource(drawable);
				indicator3_bar_3.setImageResource(drawable);
				indicator3_bar_4.setImageResource(drawable);
				indicator3_bar_5.setImageResource(drawable);
			}
		}
	}

	/**
	 * Uses the same scaling as setSensor3Bars, but bars fill from bar 1 upward and the steps break
	 * at 20, 40, 60 and 80 instead of 21, 41, 61 and 81. So 20 lights two bars here and one bar in
	 * slot 3.
	 */
	private void setSensor4Bars(int value, boolean valueGood) {
		if(indicator4_bar_1!=null){
			if(sensor4!=null&&sensor4.getMaxValue()>100) value =(100*value)/sensor4.getMaxValue();
			int drawable = R.drawable.obd_bar_filled_square;
			if(!valueGood) {
				drawable = R.drawable.obd_bar_filled_square_red;
			}
			if (value==0){
				indicator4_bar_1.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_2.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_3.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_4.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_5.setImageResource(R.drawable.obd_bar_empty_square);
			}else if(value<20){
				indicator4_bar_1.setImageResource(drawable);
				indicator4_bar_2.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_3.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_4.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_5.setImageResource(R.drawable.obd_bar_empty_square);
			}else if(value<40){
				indicator4_bar_1.setImageResource(drawable);
				indicator4_bar_2.setImageResource(drawable);
				indicator4_bar_3.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_4.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_5.setImageResource(R.drawable.obd_bar_empty_square);
			}else if(value<60){
				indicator4_bar_1.setImageResource(drawable);
				indicator4_bar_2.setImageResource(drawable);
				indicator4_bar_3.setImageResource(drawable);
				indicator4_bar_4.setImageResource(R.drawable.obd_bar_empty_square);
				indicator4_bar_5.setImageResource(R.drawable.obd_bar_empty_square);
			}else if(value<80){
				indicator4_bar_1.setImageResource(drawable);
				indicator4_bar_2.setImageResource(drawable);
				indicator4_bar_3.setImageResource(drawable);
				indicator4_bar_4.setImageResource(drawable);
				indicator4_bar_5.setImageResource(R.drawable.obd_bar_empty_square);
			}else{
				indicator4_bar_1.setImageResource(drawable);
				indicator4_bar_2.setImageResource(drawable);
				indicator4_bar_3.setImageResource(drawable);
				indicator4_bar_4.setImageResource(drawable);
				indicator4_bar_5.setImageResource(drawable);
			}
		}
	}

	/**
	 * Only the fuel sensor has a tap action, found by comparing its short label with the fuel
	 * label string. It opens a dialog with reset, edit and cancel; for any other sensor, closing
	 * the previous fuel dialog is all that happens.
	 */
	private void sensorOnClick(ObdSensor sensor) {
		if (fuelLevelDialog != null) {
			fuelLevelDialog.close();
			fuelLevelDialog = null;
		}

		if (sensor.getShortLabel().equals(modulesController.getContext().getString(R.string.obd_sensors_fuel_short_label))) {
			dialogOutput output = s -> {
				if (fuelLevelDialog != null) {
					fuelLevelDialog.close();
					fuelLevelDialog = null;
				}
				if (s.equals(modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_reset))) {
					modulesController.getLocationDMD().FuelReset();
				} else if (s.equals(modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_edit))) {
					setFuelLevelEdit();
				}
			};
			fuelLevelDialog = modulesController.getDialogManager().threeButtonDialog(output,
							modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_title),
							modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_message),
							modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_reset),
							modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_edit),
							modulesController.getContext().getResources().getString(R.string.cancel),
							AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_fuel),
							true);
		}
	}
	/**
	 * The same fuel dialog as a fuel sensor tap, callable without a sensor.
	 */
	public void showFuelResetDialog() {
		if (fuelLevelDialog != null) {
			fuelLevelDialog.close();
			fuelLevelDialog = null;
		}
		dialogOutput output = s -> {
			if (fuelLevelDialog != null) {
				fuelLevelDialog.close();
				fuelLevelDialog = null;
			}
			if (s.equals(modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_reset))) {
				modulesController.getLocationDMD().FuelReset();
			} else if (s.equals(modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_edit))) {
				setFuelLevelEdit();
			}
		};
		fuelLevelDialog = modulesController.getDialogManager().threeButtonDialog(output,
						modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_title),
						modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_message),
						modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_reset),
						modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_edit),
						modulesController.getContext().getResources().getString(R.string.cancel),
						AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_fuel),
						true);
	}


	/**
	 * Opens an input dialog prefilled with the mileage preference minus getRemainingFuel scaled
	 * per mile or per kilometre. Example in kilometres: mileage 300 and 100000 give 300 - 100 =
	 * 200. Saving 200 becomes 300*1000 - 200*1000 = 100000 again, so the prefilled value
	 * round-trips.
	 */
	public void setFuelLevelEdit() {
		if (fuelLevelDialog != null) {
			fuelLevelDialog.close();
			fuelLevelDialog = null;
		}
		int remainingFuelML = (int) modulesController.getLocationDMD().getRemainingFuel();
		int mileage = 300;
		try {
			// The mileage text is stripped of spaces, commas, dots and then any other non-digit,
			// so "1,200" and "1.200" both become 1200 and "12.5" becomes 125.
			String mmm = modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_mileage", "300");
			mmm = mmm.replace(" ", "");
			mmm = mmm.replace(" ", "");
			mmm = mmm.replace(",", "");
			mmm = mmm.replace(".", "");
			mmm = mmm.replaceAll("\\D", "");
			// A zero or empty result rewrites the preference to "300" and uses 300. A parse
			// failure, such as a number too large for int, also rewrites it and keeps the default
			// 300.
			if (mmm.equals("0") || mmm.equals("")) {
				modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
				mmm = "300";
			}
			mileage = Integer.parseInt(mmm);
		} catch (Exception e) {
			modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
		}
		double scale;
		if (modulesController.getPreferencesHelper().getUseMiles()) {
			scale = 0.000621371192d;
		} else {
			scale = 0.001d;
		}
		int remainingLParsed = (int) (((double) mileage) - (((double) remainingFuelML) * scale));
		// Floored at zero when the scaled value exceeds the mileage.
		if (remainingLParsed < 0) remainingLParsed = 0;
		final int remainingLMax = mileage;
		dialogOutput output = s -> {
			if (fuelLevelDialog != null) {
				fuelLevelDialog.close();
				fuelLevelDialog = null;
			}
			// Any result other than the cancel label is parsed as a number; text that does not
			// parse shows the second error toast.
			if (!s.equals(modulesController.getContext().getResources().getString(R.string.cancel))) {
				try {
					double fuelRemaining = Double.parseDouble(s);
					if (!modulesController.getPreferencesHelper().getUseMiles()) {
						// Kilometres: the maximum is mileage*1000, and the stored value is that
						// minus the entry times 1000, floored at zero. An entry above the mileage
						// stores 0, while a negative entry exceeds the maximum and shows the first
						// error toast.
						float fuelLMax = remainingLMax * 1000;
						float fuelLToSet = fuelLMax - (((float) fuelRemaining) * 1000.0f);
						if (fuelLToSet < 0.0f) fuelLToSet = 0.0f;
						if (fuelLToSet <= fuelLMax) {
							modulesController.getLocationDMD().setRemainingFuel(fuelLToSet);
						} else {
							Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.obd_fuel_dialog_edit_error), Toast.LENGTH_SHORT).show();
						}
						return;
					}
					// Miles use 1609.344 per unit, the inverse of the 0.000621371192 scale above;
					// mileage 200 with entry 50 stores (200 - 50) * 1609.344 = 241401.6.
					float fuelLMax2 = (float) (remainingLMax * 1609.344);
					float fuelLToSet2 = fuelLMax2 - (((float) fuelRemaining) * 1609.344f);
					if (fuelLToSet2 < 0.0f) fuelLToSet2 = 0.0f;
					if (fuelLToSet2 <= fuelLMax2) {
						modulesController.getLocationDMD().setRemainingFuel(fuelLToSet2);
					} else {
						Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.obd_fuel_dialog_edit_error), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e2) {
					Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.obd_fuel_dialog_edit_error2), Toast.LENGTH_SHORT).show();
				}
			}
		};
		fuelLevelDialog = modulesController.getDialogManager().inputTwoButtonDialog(output,
						modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_edit_title),
						modulesController.getContext().getResources().getString(R.string.obd_fuel_dialog_message),
						modulesController.getContext().getResources().getString(R.string.save),
						modulesController.getContext().getResources().getString(R.string.cancel),
						"" + remainingLParsed,
						AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_fuel),
						true, true, true);
	}

	private List<ObdSensor> getAllObdSensor() {
		if(allObdSensor==null){
			allObdSensor = new ArrayList<>();
			allObdSensor.addAll(ObdSensor.getAllObdSensor(modulesController));
		}
		return allObdSensor;
	}
	/**
	 * Opens the sensor selector for one slot. A result id of 0 changes nothing. Any other id is
	 * saved for the slot, the old sensor is detached and dropped, and loadSensors builds and
	 * attaches the new one. The dialog is constructed with the cached full list and is not kept.
	 */
	private void startSensorSelectionDialog(int sensorToModify, int currentSensorId){
		SensorSelectorInterface sensorSelectorInterface = (sensorToModify1, sensorId) -> {
			if(sensorId!=0){
				switch (sensorToModify1){
					case 2:
						obdPreferences.setSensor2Id(sensorId);
						if(sensor2 !=null){
							sensor2.removeInterFaceFromService(modulesController);
							sensor2=null;
						}
						break;
					case 3:
						obdPreferences.setSensor3Id(sensorId);
						if(sensor3 !=null){
							sensor3.removeInterFaceFromService(modulesController);
							sensor3=null;
						}
						break;
					case 4:
						obdPreferences.setSensor4Id(sensorId);
						if(sensor4 !=null){
							sensor4.removeInterFaceFromService(modulesController);
							sensor4=null;
						}
						break;
					case 5:
						obdPreferences.setSensor5Id(sensorId);
						if(sensor5 !=null){
							sensor5.removeInterFaceFromService(modulesController);
							sensor5=null;
						}
						break;
				}
				loadSensors();
			}

		};

		SensorSelectorDialog sd = new SensorSelectorDialog(sensorSelectorInterface,
				modulesController,
				modulesController.getContext().getResources().getString(R.string.obd_sensors_select_dialog_title),
				modulesController.getContext().getResources().getString(R.string.save),
				modulesController.getContext().getResources().getString(R.string.cancel),
						sensorToModify,
						currentSensorId,
						getAllObdSensor());
	}

	/**
	 * Detaches the speed source named by useGpsSpeed and every slot sensor, and shows 0 in their
	 * values. The sensor objects stay in their fields, so loadSensors re-attaches them without
	 * rebuilding.
	 */
	private void unLoadSensors(){
		if(useGpsSpeed) modulesController.getLocationDMD().interfaceRemoveSpeed(this);
		else modulesController.getObdServiceManager().removeSpeedListener(this);

		if(sensor2 !=null) {
			sensor2.removeInterFaceFromService(modulesController);
			indicator2_value.setText("0");
		}
		if(sensor3 !=null) {
			sensor3.removeInterFaceFromService(modulesController);
			indicator3_value.setText("0");
		}
		if(sensor4 !=null) {
			sensor4.removeInterFaceFromService(modulesController);
			indicator4_value.setText("0");
		}
		if(sensor5 !=null) {
			sensor5.removeInterFaceFromService(modulesController);
			indicator5_value.setText("0");
		}
	}

	/**
	 * Shows the connected or disconnected Bluetooth icon, using the tag to skip the post when the
	 * icon already matches; returns at once after the BMW logo has replaced it.
	 */
	@Override
	public void isConnected(boolean connected) {
		if (bmwLogoIsSet) return;
		if (obd_connections_icon != null) {
			if (connected) {
				if (obd_connections_icon.getTag() == null||!obd_connections_icon.getTag().equals(R.drawable.obd_bluetooth_connected_icon)) {
					modulesController.getMainThreadHandler().post(() -> {
						obd_connections_icon.setImageDrawable(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_bluetooth_connected_icon));
						obd_connections_icon.setTag(R.drawable.obd_bluetooth_connected_icon);
					});
				}
			} else {
				if (obd_connections_icon.getTag() == null||!obd_connections_icon.getTag().equals(R.drawable.obd_bluetooth_disconnected_icon)) {
					modulesController.getMainThreadHandler().post(() -> {
						obd_connections_icon.setImageDrawable(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.obd_bluetooth_disconnected_icon));
						obd_connections_icon.setTag(R.drawable.obd_bluetooth_disconnected_icon);
					});
				}
			}
		}
	}

	/**
	 * Updates text, bar and highlight colour, posting each only when it changes. A reading above
	 * the bar maximum pins the bar at the maximum: 11000 with max 10000 sets 10000, while the text
	 * still shows 11000.
	 */
	@Override
	public void sendRPM(int sensorValue) {
		if (indicatorRPM_value != null && rpmBar != null) {
			if(!indicatorRPM_value.getText().equals(""+sensorValue)){
				modulesController.getMainThreadHandler().post(()->indicatorRPM_value.setText(""+sensorValue));
			}
			if (sensorValue > rpmBar.getMax()) {
				if (rpmBar.getProgress() != rpmBar.getMax()){
					modulesController.getMainThreadHandler().post(()->rpmBar.setProgress(rpmBar.getMax()));
				}

			} else if (rpmBar.getProgress() != sensorValue) {
				modulesController.getMainThreadHandler().post(()-> rpmBar.setProgress(sensorValue));
			}
			// The colour changes only on a crossing. Reaching redLineStart while the flag is true
			// posts red and clears the flag; dropping below while it is false posts the accent
			// colour and sets it. Because the test is >=, exactly redLineStart counts as red.
			if (sensorValue >= redLineStart) {
				if (onRedLine) {
					modulesController.getMainThreadHandler().post(()->rpmBar.getHighlightView().setColorGradientEnd(ContextCompat.getColor(modulesController.getContext(),R.color.accent_red)));
					onRedLine = false;
				}
			} else {
				if (!onRedLine) {
					onRedLine = true;

					// The accent colour is resolved from the context theme's Accent attribute each
					// time a reading falls below the red line.
					final TypedValue typedValue = new TypedValue();
					modulesController.getContext().getTheme().resolveAttribute(R.attr.Accent, typedValue, true);

					int color = typedValue.data;
					modulesController.getMainThreadHandler().post(()->rpmBar.getHighlightView().setColorGradientEnd(color));
				}
			}
		}
	}

	/**
	 * Receives speed already as text and shows it; sendSpeed routes OBD readings through here.
	 */
	@Override
	public void notifySpeed(String speed) {
		if (indicator1_value != null&&!indicator1_value.getText().equals(speed))modulesController.getMainThreadHandler().post(()->indicator1_value.setText(speed));
	}

	@Override
	public void sendSpeed(int sensorValue) {
		// With miles on, the OBD value is converted and truncated, so 100 becomes 62.
		if(modulesController.getPreferencesHelper().getUseMiles()) notifySpeed(""+(int)(sensorValue*0.6213711922d));
		else notifySpeed(""+sensorValue);
	}

	/**
	 * Copies the reported codes, then counts the ones not on the ignore list to choose the error
	 * icon. Example: codes [A, B] with B ignored count 1, so the on icon is set; with both ignored
	 * the count is 0 and the none icon is set.
	 */
	@Override
	public void setDtcErrors(List<String> errors) {
		if(dtcCodesCurrent==null) dtcCodesCurrent = new ArrayList<>();
		// the current list may be passed in again after the ignore list changed
		if(dtcCodesCurrent!=errors){
			// When both references point to the same list, clearing it would empty the source
			// before the copy.
			dtcCodesCurrent.clear();
			dtcCodesCurrent.addAll(errors);
		}
		// The count starts from the argument's size and drops once for each entry of the copy
		// found in the ignore list. Both hold the same codes, so a duplicated code is counted and
		// subtracted once per occurrence.
		int errorsSize = errors.size();
		if(!dtcCodesCurrent.isEmpty()){
			for (String errorTemp : dtcCodesCurrent) {
				if (ignoredDTCList != null && !ignoredDTCList.isEmpty() && ignoredDTCList.contains(errorTemp))errorsSize--;
			}
		}

		if (obd_errors_icon != null) {
			if(errorsSize>0) {
				if (obd_errors_icon.getTag() == null||!obd_errors_icon.getTag().equals(R.drawable.obd_dtc_error_on)) {
					modulesController.getMainThreadHandler().post(() -> {
						obd_errors_icon.setImageResource(R.drawable.obd_dtc_error_on);
						obd_errors_icon.setTag(R.drawable.obd_dtc_error_on);
					});
				}
			}else{
				if (obd_errors_icon.getTag() == null||!obd_errors_icon.getTag().equals(R.drawable.obd_dtc_error_none)) {
					modulesController.getMainThreadHandler().post(() -> {
						obd_errors_icon.setImageResource(R.drawable.obd_dtc_error_none);
						obd_errors_icon.setTag(R.drawable.obd_dtc_error_none);
					});
				}
			}
		}
	}

	public List<String> getIgnoredDTCList() {
		if(ignoredDTCList==null){
			ignoredDTCList=new ArrayList<>();
		}
		return ignoredDTCList;
	}

	/**
	 * Runs the Room query on its own thread and posts the assignment to the main looper, so the
	 * field is replaced there. The new list replaces the whole field, including anything
	 * addIgnoreError added in the meantime.
	 */
	public void setIgnoredDTCList() {
		Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			Thread.currentThread().setName("OBD setIgnoredDTCList");
			List<String> list = new ArrayList<>();
			List<EntityIgnoredDTC> ignoredDTCS = modulesController.getDatabase().daoIgnoredDTC().getIgnoredErrors();
			if(ignoredDTCS!=null&&!ignoredDTCS.isEmpty()){
				for (EntityIgnoredDTC ignoredDTC:ignoredDTCS) {
					list.add(ignoredDTC.getErrorName());
				}
			}
			handler.post(() -> ignoredDTCList=list);
		}).start();
	}
	/**
	 * Adds a code only once and re-evaluates the icon with the current codes, so ignoring the only
	 * active code switches the icon to none at once.
	 */
	public void addIgnoreError(String error){
		if(ignoredDTCList==null) ignoredDTCList=new ArrayList<>();
		if(!ignoredDTCList.contains(error))	ignoredDTCList.add(error);
		setDtcErrors(dtcCodesCurrent);
	}
	/**
	 * Does nothing when the list is null or empty; otherwise removes the code and re-evaluates the
	 * icon.
	 */
	public void removeIgnoreError(String error){
		if(ignoredDTCList!=null&&!ignoredDTCList.isEmpty()){
			ignoredDTCList.remove(error);
			setDtcErrors(dtcCodesCurrent);
		}
	}

	/**
	 * Reset in the dialog asks the OBD service to clear its codes. The dialog gets the
	 * dtcCodesCurrent reference, the same list that setDtcErrors clears and refills in place.
	 */
	private void startDTCDialog() {
		WidgetDialogInterface widgetDialogInterface = reset -> modulesController.getObdServiceManager().resetDTCErrors();
		DtcDialog dtcDialog = new DtcDialog(widgetDialogInterface,
				modulesController,
				modulesController.getContext().getString(R.string.obd_dtc_dialog_title),
				modulesController.getContext().getString(R.string.obd_dtc_dialog_reset_errors),
				modulesController.getContext().getString(R.string.back),
				dtcCodesCurrent
		);

	}

	/**
	 * Checks resumed state before and again inside the background task, since a pause can happen
	 * in between; a null reading is dropped. A reading is matched to a wheel by the stored rear or
	 * front id, or by the fixed bmw_rear and bmw_front ids, and anything else is ignored. View
	 * text is read on the task and each change is posted to the main handler.
	 */
	@Override
	public void updateSensor(TpmsSensor temp) {
		if(!isResumed||tpms_motorcycle_layout == null) return;

		modulesController.runMultiThread(()->{
			if(!isResumed||temp==null) return;
			if(temp.getUniqID().equals(modulesController.getTpmSmanager().getSensorBikeRearId())||temp.getUniqID().equals("bmw_rear")){
				if(rear_temperature==null) return;
				// Any rear or front reading shows the two-wheel block again unless four_wheels
				// mode is set.
				if(!modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_mode", "two_wheels").equals("four_wheels")){
					if(tpms_motorcycle_layout.getVisibility() !=View.VISIBLE) modulesController.getMainThreadHandler().post(()-> tpms_motorcycle_layout.setVisibility(View.VISIBLE));
				}
				String text;
				if(modulesController.getPreferencesHelper().isUseFahrenheit()){
					// Fahrenheit is truncated, so 20 °C gives 68 °F. Celsius uses the value's
					// default string form with no rounding.
					text = (int)(temp.getTemp()*1.8f+32)+" °F";
					if(!rear_temperature.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> rear_temperature.setText(finalText));
					}
				}else{
					text = temp.getTemp() + " °C";
					if(!rear_temperature.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> rear_temperature.setText(finalText));
					}
				}
				if(modulesController.getPreferencesHelper().isUsePsi()){
					// For PSI, pressure is multiplied by 14.5038 and truncated, so 2.5 gives 36;
					// bar shows one decimal with a dot. Readings of -1 or 5.1 show "-" in either
					// unit.
					text = ""+(int)(temp.getPressure()*14.5038);
					if(temp.getPressure()==-1||temp.getPressure()==5.1f) {
						text = "-";
					}
					if(!rear_pressure.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> rear_pressure.setText(finalText));
					}
					if(!rear_pressure_unit.getText().equals("PSI")){
						modulesController.getMainThreadHandler().post(()-> rear_pressure_unit.setText("PSI"));
					}
				}else{
					text = String.format(Locale.US,"%.1f",temp.getPressure());
					if(temp.getPressure()==-1||temp.getPressure()==5.1f) {
						text = "-";
					}
					if(!rear_pressure.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> rear_pressure.setText(finalText));
					}
					if(!rear_pressure_unit.getText().equals("Bar")){
						modulesController.getMainThreadHandler().post(()-> rear_pressure_unit.setText("Bar"));
					}
				}
				// Keeps the rear pressure at 1.5 times scale and visible whenever a reading
				// arrives.
				if(rear_pressure.getScaleX()!=1.5f){
					modulesController.getMainThreadHandler().post(()-> {
						rear_pressure.setScaleX(1.5f);
						rear_pressure.setScaleY(1.5f);
					});
				}
				if(rear_pressure.getVisibility() !=View.VISIBLE){
					modulesController.getMainThreadHandler().post(()-> rear_pressure.setVisibility(View.VISIBLE));
				}
			}
			else if(temp.getUniqID().equals(modulesController.getTpmSmanager().getSensorBikeFrontId())||temp.getUniqID().equals("bmw_front")){
				// Front wheel: the same formatting, scale and visibility rules as the rear branch,
				// applied to the front views.
				if(front_temperature==null) return;
				if(!modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_mode", "two_wheels").equals("four_wheels")){
					if(tpms_motorcycle_layout.getVisibility() !=View.VISIBLE) modulesController.getMainThreadHandler().post(()-> tpms_motorcycle_layout.setVisibility(View.VISIBLE));
				}
				String text;
				if(modulesController.getPreferencesHelper().isUseFahrenheit()){
					text = (int)(temp.getTemp()*1.8f+32)+" °F";
					if(!front_temperature.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> front_temperature.setText(finalText));
					}
				}else{
					text = temp.getTemp() + " °C";
					if(!front_temperature.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> front_temperature.setText(finalText));
					}
				}
				if(modulesController.getPreferencesHelper().isUsePsi()){
					text = ""+(int)(temp.getPressure()*14.5038);
					if(temp.getPressure()==-1||temp.getPressure()==5.1f) {
						text = "-";
					}
					if(!front_pressure.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> front_pressure.setText(finalText));
					}
					if(!front_pressure_unit.getText().equals("PSI")){
						modulesController.getMainThreadHandler().post(()-> front_pressure_unit.setText("PSI"));
					}
				}else{
					text = String.format(Locale.US,"%.1f",temp.getPressure());
					if(temp.getPressure()==-1||temp.getPressure()==5.1f) {
						text = "-";
					}
					if(!front_pressure.getText().equals(text)){
						final String finalText = text;
						modulesController.getMainThreadHandler().post(()-> front_pressure.setText(finalText));
					}
					if(!front_pressure_unit.getText().equals("Bar")){
						modulesController.getMainThreadHandler().post(()-> front_pressure_unit.setText("Bar"));
					}
				}
				if(front_pressure.getScaleX()!=1.5f){
					modulesController.getMainThreadHandler().post(()-> {
						front_pressure.setScaleX(1.5f);
						front_pressure.setScaleY(1.5f);
					});
				}
				if(front_pressure.getVisibility() !=View.VISIBLE){
					modulesController.getMainThreadHandler().post(()-> front_pressure.setVisibility(View.VISIBLE));
				}
			}
		});
	}

	/**
	 * Empty, so a resetAll callback leaves the shown tyre values unchanged.
	 */
	@Override
	public void resetAll() {

	}
}

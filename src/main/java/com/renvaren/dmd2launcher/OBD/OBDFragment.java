/*
 * Drives an OBD dashboard screen. It inflates the layout once and lets the user map any of
 * thirteen sensor entries onto six display slots. It registers two things with an OBD service
 * manager: the command list those slots need, and this fragment as the receiver of decoded
 * readings. Each update callback finds the first slot whose stored ID matches its sensor and
 * writes text there, plus a progress bar for slots 3 and 4. onResume reloads preferences, rebuilds
 * the commands, optionally hooks GPS speed and starts a one-second loop for trip, record values,
 * connection icon and distance-based fuel; onPause removes those hooks and stops the loop. Gear is
 * inferred by matching the speed-to-RPM ratio against six stored ratios, which a guided assist
 * overlay can measure and save.
 */
package com.renvaren.dmd2launcher.OBD;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shashank.sony.fancytoastlib.FancyToast;
import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Dialogs.DialogConfirmTextOnly;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.LocationInterface;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.TimingAdvanceCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.fuel.OxygenSensor1;
import com.renvaren.dmd2launcher.Libs.OBD.commands.pressure.FuelRailPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.protocol.ResetTroubleCodesCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.OBD.Activities.OBDOptions;
import com.renvaren.dmd2launcher.OBD.DTCView.errors_adapter;
import com.renvaren.dmd2launcher.OBD.SensorSelectorTypes.uiTypes;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The slot fields sensor1 to sensor6 hold sensor IDs that are also indexes into sensorsList. Every
 * update callback, setObdCommands and the selector handlers rely on that equality.
 */
public class OBDFragment extends Fragment implements OBDSensorInterface
{

    /**
     * Built in onCreateView. onResume and onPause call it without a null check, so they rely on
     * the view having been created first, as the fragment lifecycle orders it.
     */
    private LeftMenuGenerator leftMenu = null;
    /**
     * Cached root view. Once set, onCreateView skips inflation, view lookups and listener wiring
     * and returns this same view, so slot selections and listeners survive the view being
     * requested again.
     */
    private View layoutView=null;
    private ProgressView rpmBar,sensor3_bar,sensor4_bar,fuelBar;
    private TextView speed_val,speed_val_unit,rpmTextCurrVal;
    private ImageView rpm_overlay;
    private TextView sensor1CurrVal,sensor3CurrVal,sensor2CurrVal,sensor4CurrVal,fuelValue;
    private ImageView sensor1icon,sensor3icon,sensor2icon,sensor4icon,obd_icon,dtc_icon;
    private TextView trip_val;
    private ConstraintLayout dialog_overlay;
    /**
     * Read from the "mph" preference in onResume. It switches speed, trip and computed fuel
     * between km and miles, using 0.621371192 (or dividing by 1.609344 on the GPS path) as the
     * km-to-mile factor.
     */
    private boolean useMiles=false;

    /**
     * Read from the "fahrenheit" preference in onResume. Temperature callbacks and the coolant
     * record then convert with 1.8 × value + 32 and use wider bar ranges.
     */
    boolean useFahrenheit=false;
    /**
     * When true, speed comes from FusedLocationService through locationInterface and gear is
     * evaluated on location updates. When false, SpeedCommand is polled, and gear is evaluated on
     * every RPM update using speedKmH.
     */
    boolean speedFromGPS=false;
    /**
     * These defaults are replaced in onResume by the max_rpm_value, redline_value and shift_value
     * preferences, whose own fallbacks are 10000, 8000 and 7000.
     */
    private int maxRPM=9500;
    private int redLine=8500;
    private int shiftLine=6500;
    /**
     * 0 means normal, 1 the shift band and 2 the red line. processRPM compares against it, so the
     * overlay image and its flash sequence change only when the band changes, not on every
     * reading.
     */
    private int currRPMMode=0;

    /**
     * Last throttle reading clamped to 0–100 by updateThrottlePosition. Action hands it to the
     * service as the minimum or maximum calibration point.
     */
    int currentTB=0;


    private ControllerListener controllerListener=null;

    /**
     * The one-second loop: OneSecActions re-posts oneSecTimer after each run unless stopTimersFlag
     * is set. onPause sets the flag and also removes any pending post, so the loop ends even with
     * a run already queued.
     */
    private final Handler oneSecHandler=new Handler(Looper.getMainLooper());
    private final Runnable oneSecTimer = this::OneSecActions;
    private boolean stopTimersFlag=false;

    private LocationInterface locationInterface=null;
    private List<ObdCommand> obdCommands=null;

    private DialogConfirmTextOnly dialog=null;

    /**
     * Distance in km that the computed fuel gauge treats as a full tank. It is parsed from
     * obd_mileage in onResume and falls back to 350 when the text is not a number.
     */
    private int mileage =350;
    /**
     * When true, fuel is derived every second from mileage minus
     * FusedLocationService.mileage_done. The Fuel Level command is then left out of the polling
     * list, and updateFuel ignores OBD fuel readings.
     */
    private boolean calcFuel=false;

    /**
     * Latest speed in km/h from whichever source is active. processGear receives it, so the stored
     * gear ratios are km/h per RPM.
     */
    private int speedKmH=0;

    /**
     * Caps the sixth-gear check, scales the gear progress bar and decides when the gear assist
     * finishes. It comes from number_of_gears in onResume.
     */
    private int numberOfGears=6;


    private ConstraintLayout dtc_overlay;
    private ConstraintLayout reset_dtc_button,close_error_list_button;
    /**
     * Loaded from the database at view creation and again whenever the error list is closed.
     * updateTroubleCodeAmount leaves out codes found here when choosing the DTC icon.
     */
    private List<EntityObdErrors> ignoredDtcErrors;

    private ConstraintLayout sensorsSelection;
    private GridView sensorsGrid;
    /**
     * Each slot holds a sensor ID (0–12) that is also that sensor's index in sensorsList. Slots 3
     * and 4 own progress bars, slot 5 writes into gear_val and slot 6 into sensor6CurrVal. These
     * starting values are overwritten in onCreateView by the stored or default IDs.
     */
    private int sensor1=1;
    private int sensor2=2;
    private int sensor3=3;
    private int sensor4=4;
    private TextView gear_val;
    private TextView gear_unit;
    private TextView sensor6_unit;
    private TextView sensor6CurrVal;
    private ConstraintLayout gear_round_container,sensor6_container;

    private int sensor5=5;
    private int sensor6=6;
    /**
     * Filled once in onCreateView with thirteen entries. The slot selector grid shows it, and
     * setObdCommands reads each slot's command from it.
     */
    private List<SensorSelectorTypes> sensorsList=null;

    /**
     * RPM seen by the previous gear evaluation. It stays -1 until processGear first runs with
     * positive speed and RPM above the threshold, and that first run only records it.
     */
    private int previousRotation=-1;

    /**
     * Two stable RPM samples collected before a gear calculation, with -1 marking an empty sample.
     * A rise of 200 or more, a drop of more than 200, or a finished calculation empties both.
     */
    private double prevRpmSample1=-1;
    private double prevRpmSample2=-1;

    private ConstraintLayout records_overlay;
    private TextView records_rpm_value;
    private TextView records_throttle_value;
    private TextView records_coolant_value;
    private TextView records_voltage_value;
    private ConstraintLayout records_close_button,records_reset_button;

    /**
     * Public static requests consumed by the next onResume. Each is cleared there and acted on
     * only while the OBD link is connected; otherwise a toast reports that calibration cannot run.
     */
    public static boolean calibrateTB=false;
    public static boolean calibrateGear=false;

    // Gear calculation
    private ConstraintLayout gear_calculator_overlay;
    private TextView gear_assist_gear_title;
    private TextView gear_assist_gear_ratio;
    private ConstraintLayout gear_calculator_close_button;
    private ConstraintLayout gear_calculator_reset_button;
    private TextView gear_calculator_reset_button_text;
    /**
     * Original caption of the assist button, taken from the layout. It is restored when an assist
     * run starts, because the last step replaces it with the finish text.
     */
    private CharSequence gearAssistNextLabel;


    /**
     * While true, processGear also feeds processGearAssist. currentAssistGear counts from 1 up to
     * numberOfGears as ratios are saved.
     */
    private boolean gearRatioAssist=false;
    private int currentAssistGear=1;

/**
 * Latest speed/RPM ratio seen by the assist. It persists between steps, so pressing next without a
 * fresh reading saves the same value for the following gear. processGear declares a local of the
 * same name, which leaves this field to the assist alone.
 */
private double currentRatio=0;



    /**
     * Builds the screen on the first call only; later calls return the cached view with its
     * listeners and slot choices intact. It wires the left menu, the thirteen-entry sensor list,
     * the six slots from preferences, and the tap and long-press handlers.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    )
    {
        if(layoutView==null)
        {
            layoutView = inflater.inflate(R.layout.obd_2022, container, false);
            dialog_overlay=layoutView.findViewById(R.id.dialog_overlay);

            speed_val= layoutView.findViewById(R.id.speed_val);
            speed_val_unit=layoutView.findViewById(R.id.speed_val_unit);






            rpmBar=layoutView.findViewById(R.id.rpmBar);
            rpmTextCurrVal=layoutView.findViewById(R.id.rpmTextCurrVal);
            rpm_overlay=layoutView.findViewById(R.id.rpm_overlay);

            sensor1CurrVal=layoutView.findViewById(R.id.sensor1CurrVal);
            sensor3_bar=layoutView.findViewById(R.id.sensor3_bar);
            sensor3CurrVal=layoutView.findViewById(R.id.sensor3CurrVal);
            sensor2CurrVal=layoutView.findViewById(R.id.sensor2CurrVal);
            sensor4_bar=layoutView.findViewById(R.id.sensor4_bar);
            sensor4CurrVal=layoutView.findViewById(R.id.sensor4CurrVal);

            dtc_icon=layoutView.findViewById(R.id.dtc_icon);
            obd_icon=layoutView.findViewById(R.id.obd_icon);
            trip_val=layoutView.findViewById(R.id.trip_val);

            gear_val=layoutView.findViewById(R.id.gear_val);




            dtc_overlay=layoutView.findViewById(R.id.dtc_overlay);

            reset_dtc_button=layoutView.findViewById(R.id.reset_dtc_button);
            close_error_list_button=layoutView.findViewById(R.id.close_error_list_button);

            sensorsSelection=layoutView.findViewById(R.id.sensor_selection);
            sensorsGrid=layoutView.findViewById(R.id.sensor_selection_grid);


            sensor1icon=layoutView.findViewById(R.id.sensor1icon);
            sensor2icon=layoutView.findViewById(R.id.sensor2icon);
            sensor3icon=layoutView.findViewById(R.id.sensor3icon);
            sensor4icon=layoutView.findViewById(R.id.sensor4icon);

            gear_round_container=layoutView.findViewById(R.id.gear_round_container);
            gear_unit=layoutView.findViewById(R.id.gear_unit);

            sensor6_container=layoutView.findViewById(R.id.sensor6_container);
            sensor6_unit=layoutView.findViewById(R.id.sensor6_unit);
            sensor6CurrVal=layoutView.findViewById(R.id.sensor6_val);

            //Max records
            records_overlay=layoutView.findViewById(R.id.records_overlay);
            records_rpm_value=layoutView.findViewById(R.id.records_rpm_value);
            records_throttle_value=layoutView.findViewById(R.id.records_throttle_value);
            records_coolant_value=layoutView.findViewById(R.id.records_coolant_value);
            records_voltage_value=layoutView.findViewById(R.id.records_voltage_value);
            records_close_button=layoutView.findViewById(R.id.records_close_button);
            records_reset_button=layoutView.findViewById(R.id.records_reset_button);

            //Gear calculations
            gear_calculator_overlay=layoutView.findViewById(R.id.gear_calculator_overlay);
            gear_assist_gear_title=layoutView.findViewById(R.id.gear_assist_gear_title);
            gear_assist_gear_ratio=layoutView.findViewById(R.id.gear_assist_gear_ratio);
            gear_calculator_close_button=layoutView.findViewById(R.id.gear_calculator_close_button);
            gear_calculator_reset_button=layoutView.findViewById(R.id.gear_calculator_reset_button);
            gear_calculator_reset_button_text=layoutView.findViewById(R.id.gear_calculator_reset_button_text);
            // Captured before any assist run can change the button text, so onResume can put the
            // original caption back.
            gearAssistNextLabel=gear_calculator_reset_button_text.getText();


            // Menu titles double as action keys: LeftMenuSetVal compares the chosen string with
            // these same resources. The text added here and the branches there must stay in step,
            // and titles without a branch do nothing.
            leftMenu=new LeftMenuGenerator(this::LeftMenuSetVal);
            ArrayList<Drawable> Icons=new ArrayList<>();
            ArrayList<String> Titles=new ArrayList<>();
            Icons.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_map_options));
            Titles.add(requireActivity().getResources().getString(R.string.obd_setup));

            Icons.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.obd_bluetooth_connect));
            Titles.add(requireActivity().getResources().getString(R.string.bt_dongle_connect));

            Icons.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.obd_menu_record_values));
            Titles.add(requireActivity().getResources().getString(R.string.obd_record_values_title));

            Icons.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_reset));
            Titles.add(requireActivity().getResources().getString(R.string.reset_record_values));

            Icons.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.main_menu_icon_obd));
            Titles.add(requireActivity().getResources().getString(R.string.dtc_errors_title));

            Icons.add(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_close_menu));
            Titles.add(requireActivity().getResources().getString(R.string.hide_menu));

            leftMenu.StartLayout(requireActivity(),inflater,layoutView.findViewById(R.id.dialog_overlay),Icons,Titles);

            // Entries are added with IDs 0–12 in this order, so each entry's position equals its
            // ID. sensorsList.get(id) throughout the class depends on this; inserting or
            // reordering entries would break every slot lookup.
            sensorsList=new ArrayList<>();

            SensorSelectorTypes coolant =new SensorSelectorTypes(0,new EngineCoolantTemperatureCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_coolant_temperature),getString(R.string.obd_sensor_coolant_temperature),getString(R.string.obd_sensor_coolant_temperature_short),uiTypes.both);
            sensorsList.add(coolant);

            SensorSelectorTypes battery =new SensorSelectorTypes(1,new ModuleVoltageCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_battery_voltage),getString(R.string.obd_sensor_voltage),getString(R.string.obd_sensor_voltage_short),uiTypes.both);
            sensorsList.add(battery);

            SensorSelectorTypes throttle =new SensorSelectorTypes(2,new ThrottlePositionCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_throttle_position),getString(R.string.obd_sensor_throttle_position),getString(R.string.obd_sensor_throttle_position_short),uiTypes.both);
            sensorsList.add(throttle);

            SensorSelectorTypes fuel =new SensorSelectorTypes(3,new FuelLevelCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_fuel),getString(R.string.obd_sensor_fuel_level),getString(R.string.obd_sensor_fuel_level_short),uiTypes.both);
            sensorsList.add(fuel);

            // Gear has no OBD command. setObdCommands skips null commands, and the displayed value
            // comes from processGear instead.
            SensorSelectorTypes gear =new SensorSelectorTypes(4,null,AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_gear_indicator),getString(R.string.obd_sensor_gear_indicator)+ "Experimental",getString(R.string.obd_sensor_gear_indicator_short),uiTypes.both);
            sensorsList.add(gear);

            SensorSelectorTypes o2 =new SensorSelectorTypes(5,new OxygenSensor1(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_o2_afr),getString(R.string.obd_sensor_o2_afr),getString(R.string.obd_sensor_o2_afr_short),uiTypes.both);
            sensorsList.add(o2);

            // Timing advance, manifold pressure and MAF are built with uiTypes.numeric. Their
            // update methods look only at slots 1, 2, 5 and 6, which are the slots whose selector
            // is opened with uiTypes.numeric.
            SensorSelectorTypes timing =new SensorSelectorTypes(6,new TimingAdvanceCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_spark_advance),getString(R.string.obd_sensor_timming_advance),getString(R.string.obd_sensor_timming_advance_short),uiTypes.numeric);
            sensorsList.add(timing);

            SensorSelectorTypes load =new SensorSelectorTypes(7,new LoadCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_engine_load),getString(R.string.obd_sensor_engine_load),getString(R.string.obd_sensor_engine_load_short),uiTypes.both);
            sensorsList.add(load);

            SensorSelectorTypes fuelRail =new SensorSelectorTypes(8,new FuelRailPressureCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_fuel_pressure_load),getString(R.string.obd_sensor_fuel_rail_load),getString(R.string.obd_sensor_fuel_rail_load_short),uiTypes.both);
            sensorsList.add(fuelRail);

            SensorSelectorTypes oil =new SensorSelectorTypes(9,new OilTempCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_engine_oil_temperature),getString(R.string.obd_sensor_oil_temperature),getString(R.string.obd_sensor_oil_temperature_short),uiTypes.both);
            sensorsList.add(oil);

            SensorSelectorTypes intakeTemp =new SensorSelectorTypes(10,new AirIntakeTemperatureCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_intake_air_temperature),getString(R.string.obd_sensor_intake_air_temperature),getString(R.string.obd_sensor_intake_air_temperature_short),uiTypes.both);
            sensorsList.add(intakeTemp);

            SensorSelectorTypes intakePressure =new SensorSelectorTypes(11,new IntakeManifoldPressureCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_manifold_air_pressure),getString(R.string.obd_sensor_manifold_pressure),getString(R.string.obd_sensor_manifold_pressure_short),uiTypes.numeric);
            sensorsList.add(intakePressure);

            SensorSelectorTypes maf =new SensorSelectorTypes(12,new MassAirFlowCommand(),AppCompatResources.getDrawable(requireContext(),R.drawable.obd_icon_manifold_air_flow),getString(R.string.obd_sensor_mass_air_flow),getString(R.string.obd_sensor_mass_air_flow_short),uiTypes.numeric);
            sensorsList.add(maf);



            // Stored IDs index sensorsList directly, so a stored value outside 0–12 would make get
            // throw. The defaults give coolant, voltage, throttle, fuel, O2 and timing for slots 1
            // to 6.
            sensor1=PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("OBDViewSensor1",0);
            sensor1icon.setImageDrawable(sensorsList.get(sensor1).getIcon());

            // ID 3 is fuel level. Its slot gets a tap handler that offers to restart the distance
            // counter behind the computed gauge.
            if(sensor1==3)
            {
                setFuelLevelOnClick(sensor1icon);
            }

            sensor2=PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("OBDViewSensor2",1);
            sensor2icon.setImageDrawable(sensorsList.get(sensor2).getIcon());
            if(sensor2==3)
            {
                setFuelLevelOnClick(sensor2icon);
            }

            sensor3=PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("OBDViewSensor3",2);
            sensor3icon.setImageDrawable(sensorsList.get(sensor3).getIcon());
            if(sensor3==3)
            {
                setFuelLevelOnClick(sensor3icon);
            }

            sensor4=PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("OBDViewSensor4",3);
            sensor4icon.setImageDrawable(sensorsList.get(sensor4).getIcon());
            if(sensor4==3)
            {
                setFuelLevelOnClick(sensor4icon);
            }

            sensor5=PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("OBDViewSensor5",5);
            // Slots 5 and 6 show the sensor's short name as a unit label instead of an icon.
            gear_unit.setText(sensorsList.get(sensor5).getShortName());
            if(sensor5==3)
            {
                setFuelLevelOnClick(gear_round_container);
            }

            sensor6=PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("OBDViewSensor6",6);
            sensor6_unit.setText(sensorsList.get(sensor6).getShortName());
            if(sensor6==3)
            {
                setFuelLevelOnClick(sensor6_container);
            }

            // Every button action runs through Animate.buttonPressCallback, which takes the action
            // and the pressed view. Tapping the OBD icon asks the service manager to connect.
            obd_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> MainActivity.getModules().getOBDServiceManager(requireContext()).connectOBD(),obd_icon));
            dtc_icon.setOnClickListener(view -> Animate.buttonPressCallback(this::viewDtcErrors, dtc_icon));
            reset_dtc_button.setOnClickListener(view -> Animate.buttonPressCallback(this::ResetDTC,reset_dtc_button));
            close_error_list_button.setOnClickListener(view -> Animate.buttonPressCallback(this::closeDtcErrorBox,close_error_list_button));


            // A tap anywhere on the records overlay closes it, the same as its close button.
            records_overlay.setOnClickListener(view -> closeRecordValues());
            records_close_button.setOnClickListener(view -> Animate.buttonPressCallback(this::closeRecordValues,records_close_button));
            records_reset_button.setOnClickListener(view -> Animate.buttonPressCallback(this::resetRecordValues,records_reset_button));
            // Closing the assist abandons the gear being measured; ratios already saved stay in
            // preferences and fields. The caption is not restored here but at the next start in
            // onResume.
            gear_calculator_close_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {

                currentAssistGear=1;
                gearRatioAssist=false;
                gear_calculator_overlay.setVisibility(View.GONE);

            },gear_calculator_close_button));

            gear_calculator_reset_button.setOnClickListener(view ->
            {
            Animate.buttonPressCallback(this::gearAssistNextGear, gear_calculator_reset_button);

            });

            // A long press opens the shared selection grid. The adapter receives the filter type,
            // the slot number and the current ID, and the grid's click listener is replaced so the
            // next pick goes to this slot.
            sensor1icon.setOnLongClickListener(view -> {
                sensorsSelection.setVisibility(View.VISIBLE);
                sensorsGrid.setAdapter(new SensorSelectAdapter(requireContext(),R.layout.obd_sensor_selector_button,sensorsList,uiTypes.numeric, 1,sensor1));
                sensorsGrid.setOnItemClickListener(this::onSensor1SelectorClick);
                return true;
            });

            sensor2icon.setOnLongClickListener(view -> {
                sensorsSelection.setVisibility(View.VISIBLE);
                sensorsGrid.setAdapter(new SensorSelectAdapter(requireContext(),R.layout.obd_sensor_selector_button,sensorsList,uiTypes.numeric, 2,sensor2));
                sensorsGrid.setOnItemClickListener(this::onSensor2SelectorClick);
                return true;

            });

            sensor3icon.setOnLongClickListener(view -> {
                sensorsSelection.setVisibility(View.VISIBLE);
                // Slots 3 and 4 open the grid with uiTypes.bars because they own the progress
                // bars.
                sensorsGrid.setAdapter(new SensorSelectAdapter(requireContext(),R.layout.obd_sensor_selector_button,sensorsList,uiTypes.bars,3,sensor3));
                sensorsGrid.setOnItemClickListener(this::onSensor3SelectorClick);
                return true;
            });


            sensor4icon.setOnLongClickListener(view -> {

                sensorsSelection.setVisibility(View.VISIBLE);
                sensorsGrid.setAdapter(new SensorSelectAdapter(requireContext(),R.layout.obd_sensor_selector_button,sensorsList,uiTypes.bars,4,sensor4));
                sensorsGrid.setOnItemClickListener(this::onSensor4SelectorClick);
                return true;
            });

            gear_round_container.setOnLongClickListener(view -> {
                sensorsSelection.setVisibility(View.VISIBLE);
                sensorsGrid.setAdapter(new SensorSelectAdapter(requireContext(),R.layout.obd_sensor_selector_button,sensorsList,uiTypes.numeric,5,sensor5));
                sensorsGrid.setOnItemClickListener(this::onSensor5SelectorClick);
                return true;
            });

            sensor6_container.setOnLongClickListener(view -> {
                sensorsSelection.setVisibility(View.VISIBLE);
                sensorsGrid.setAdapter(new SensorSelectAdapter(requireContext(),R.layout.obd_sensor_selector_button,sensorsList,uiTypes.numeric,6,sensor6));
                sensorsGrid.setOnItemClickListener(this::onSensor6SelectorClick);
                return true;
            });

            // The empty list is immediately replaced by the database result. closeDtcErrorBox
            // reloads it later so newly ignored codes take effect.
            ignoredDtcErrors=new ArrayList<>();
            ignoredDtcErrors= DbInstance.getInstance().getObdErrorsDb().getAllErrors();


        }
        return layoutView;
    }

    /**
     * Applies a grid pick to slot 1. pos indexes sensorsList, and the entry's ID is stored in the
     * slot and persisted as OBDViewSensor1. The value text resets to "-" until the new sensor
     * reports, the fuel-reset tap is attached or removed, and setObdCommands rebuilds polling for
     * the new mix.
     */
    private void onSensor1SelectorClick(AdapterView<?> adapterView, View view, int pos, long l)
    {

        // A null item view means there is nothing to animate or apply, so the selection stays
        // unchanged.
        if(view!=null)
        {
            Animate.buttonPressCallback(() -> {
                sensor1 =sensorsList.get(pos).getID();

                sensor1icon.setImageDrawable(sensorsList.get(pos).getIcon());
                PreferencesInstance.getInstance().getPreferences(requireContext()).edit().putInt("OBDViewSensor1",sensorsList.get(pos).getID()).apply();
                sensorsSelection.setVisibility(View.GONE);
                sensor1CurrVal.setText("-");
                if(sensorsList.get(pos).getID()==3)
                {
                    setFuelLevelOnClick(sensor1icon);
                }
                else
                {
                    sensor1icon.setOnClickListener(null);
                }
                setObdCommands();

            },view);
        }




    }

    /**
     * Same flow as slot 1 for slot 2, persisted under OBDViewSensor2.
     */
    private void onSensor2SelectorClick(AdapterView<?> adapterView, View view, int pos, long l)
    {

        if(view!=null)
        {
            Animate.buttonPressCallback(() -> {
                sensor2 =sensorsList.get(pos).getID();
                sensor2icon.setImageDrawable(sensorsList.get(pos).getIcon());
                PreferencesInstance.getInstance().getPreferences(requireContext()).edit().putInt("OBDViewSensor2",sensorsList.get(pos).getID()).apply();
                sensorsSelection.setVisibility(View.GONE);
                sensor2CurrVal.setText("-");
                if(sensorsList.get(pos).getID()==3)
                {
                    setFuelLevelOnClick(sensor2icon);
                }
                else
                {
                    sensor2icon.setOnClickListener(null);
                }

                setObdCommands();
            },view);
        }




    }

    /**
     * Same flow for slot 3, persisted under OBDViewSensor3. Its bar keeps its last progress until
     * the new sensor's callback sets it.
     */
    private void onSensor3SelectorClick(AdapterView<?> adapterView, View view, int pos, long l)
    {

        if(view!=null)
        {
            Animate.buttonPressCallback(() -> {
                sensor3 =sensorsList.get(pos).getID();
                sensor3icon.setImageDrawable(sensorsList.get(pos).getIcon());
                PreferencesInstance.getInstance().getPreferences(requireContext()).edit().putInt("OBDViewSensor3",sensorsList.get(pos).getID()).apply();
                sensorsSelection.setVisibility(View.GONE);
                sensor3CurrVal.setText("-");
                if(sensorsList.get(pos).getID()==3)
                {
                    setFuelLevelOnClick(sensor3icon);
                }
                else
                {
                    sensor3icon.setOnClickListener(null);
                }
                setObdCommands();
            },view);
        }
    }

    /**
     * Same flow for slot 4, persisted under OBDViewSensor4.
     */
    private void onSensor4SelectorClick(AdapterView<?> adapterView, View view, int pos, long l)
    {

        if(view!=null)
        {
            Animate.buttonPressCallback(() -> {
                sensor4 =sensorsList.get(pos).getID();
                sensor4icon.setImageDrawable(sensorsList.get(pos).getIcon());
                PreferencesInstance.getInstance().getPreferences(requireContext()).edit().putInt("OBDViewSensor4",sensorsList.get(pos).getID()).apply();
                sensorsSelection.setVisibility(View.GONE);
                sensor4CurrVal.setText("-");
                if(sensorsList.get(pos).getID()==3)
                {
                    setFuelLevelOnClick(sensor4icon);
                }
                else
                {
                    sensor4icon.setOnClickListener(null);
                }
                setObdCommands();

            },view);
        }
    }


    /**
     * Slot 5 has no icon, so the pick updates the gear_unit label with the short name and persists
     * OBDViewSensor5. The fuel tap goes on the round container.
     */
    private void onSensor5SelectorClick(AdapterView<?> adapterView, View view, int pos, long l)
    {

        if(view!=null)
        {
            Animate.buttonPressCallback(() -> {
                sensor5 =sensorsList.get(pos).getID();
                PreferencesInstance.getInstance().getPreferences(requireContext()).edit().putInt("OBDViewSensor5",sensorsList.get(pos).getID()).apply();
                sensorsSelection.setVisibility(View.GONE);
                gear_unit.setText(sensorsList.get(pos).getShortName());
                gear_val.setText("-");
                if(sensorsList.get(pos).getID()==3)
                {
                    setFuelLevelOnClick(gear_round_container);
                }
                else
                {
                    gear_round_container.setOnClickListener(null);
                }
                setObdCommands();

            },view);
        }
    }

    /**
     * Slot 6 mirrors slot 5, using sensor6_unit, sensor6_container and OBDViewSensor6.
     */
    private void onSensor6SelectorClick(AdapterView<?> adapterView, View view, int pos, long l)
    {

        if(view!=null)
        {
            Animate.buttonPressCallback(() -> {
                sensor6 =sensorsList.get(pos).getID();
                PreferencesInstance.getInstance().getPreferences(requireContext()).edit().putInt("OBDViewSensor6",sensorsList.get(pos).getID()).apply();
                sensorsSelection.setVisibility(View.GONE);
                sensor6_unit.setText(sensorsList.get(pos).getShortName());
                sensor6CurrVal.setText("-");
                if(sensorsList.get(pos).getID()==3)
                {
                    setFuelLevelOnClick(sensor6_container);
                }
                else
                {
                    sensor6_container.setOnClickListener(null);
                }
                setObdCommands();

            },view);
        }
    }


    /**
     * Attaches a tap that asks whether to restart the distance count. Yes sets
     * FusedLocationService.resetMileageDone and zeroes mileage_done, which OneSecActions then
     * shows as a full computed gauge (the whole mileage left, bar at 100). No does nothing.
     */
    private void setFuelLevelOnClick(@NonNull View button)
    {
        button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
AlertDialog.Builder dialog=new AlertDialog.Builder(requireContext());
            dialog.setTitle(R.string.obd_fuel_reset);
            dialog.setPositiveButton(R.string.yes, (dialogInterface, i) ->
            {
                FusedLocationService.resetMileageDone=true;
                FusedLocationService.mileage_done=0;
            });
            dialog.setNegativeButton(R.string.no, (dialog1, which) -> {

            });

            AlertDialog ad=        dialog.create();
            // Flags go on the window after create() and before show(). FLAG_NOT_FOCUSABLE keeps
            // the dialog window from taking input focus.
            ad.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            ad.show();

        },button));
    }


    /**
     * Rebuilds the command list this screen asks the service to poll. Everything registered last
     * time is removed and the list emptied. Then RPM, throttle, coolant and voltage are added,
     * followed by each slot's command, speed unless GPS supplies it, and trouble codes last.
     * Example: slots 0,1,2,3,5,6 with calcFuel false and GPS speed give 4 + 6 + 1 = 11 commands.
     */
    private void setObdCommands()
    {
        if(obdCommands!=null&&!obdCommands.isEmpty())
        {
            for(ObdCommand obdCommand:obdCommands)
            {
                MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDCommand(obdCommand);
            }
            obdCommands.clear();
        }

        // Null only on the first call. Later calls reuse the emptied list, so obdCommands always
        // holds exactly what is registered with the service.
        if(obdCommands==null)
        {
            obdCommands=new ArrayList<>();
        }
        RPMCommand rpm;
        rpm = new RPMCommand();
        obdCommands.add(rpm);
        ThrottlePositionCommand tp;
        tp = new ThrottlePositionCommand();
        obdCommands.add(tp);

        EngineCoolantTemperatureCommand engTemp;
        engTemp = new EngineCoolantTemperatureCommand();
        obdCommands.add(engTemp);

        ModuleVoltageCommand voltage;
        voltage =new ModuleVoltageCommand();
        obdCommands.add(voltage);




        // Slot IDs in slot order; the loop looks each one up in sensorsList.
        List<Integer> sensors=new ArrayList<>();
        sensors.add ((sensor1));
        sensors.add ((sensor2));
        sensors.add ((sensor3));
        sensors.add ((sensor4));
        sensors.add ((sensor5));
        sensors.add ((sensor6));

        for (int i=0;i<6;i++)
        {
            // Gear (ID 4) has a null command and adds nothing. Slot commands are the shared
            // instances held by sensorsList, so two slots showing the same sensor add the same
            // object twice. A slot showing coolant, voltage or throttle adds a second command of a
            // kind already listed above.
            if(sensorsList.get(sensors.get(i)).getObdCommand()!=null)
            {
                // Fuel level is recognised by the command's name. With calcFuel the gauge is
                // distance-based, so that command is left out.
                if(sensorsList.get(sensors.get(i)).getObdCommand().getName().contains("Fuel Level"))
                {
                    if(!calcFuel)
                    {
                        obdCommands.add(sensorsList.get(sensors.get(i)).getObdCommand());
                    }
                }else
                {
                    obdCommands.add(sensorsList.get(sensors.get(i)).getObdCommand());
                }

            }

        }

        // Speed is polled only when GPS is not the source; updateSpeed also ignores values while
        // speedFromGPS is true.
        if(!speedFromGPS)
        {
            SpeedCommand speed;
            speed =new SpeedCommand();
            obdCommands.add(speed);
        }

        TroubleCodesCommand ter;
        ter =new TroubleCodesCommand();
        obdCommands.add(ter);



        if(obdCommands!=null&&!obdCommands.isEmpty())
        {
            for(ObdCommand obdCommand:obdCommands)
            {
                MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDCommand(obdCommand);
            }
        }

    }



    /**
     * Dispatches a left-menu choice by comparing the chosen title with the resource strings used
     * to build the menu. Titles with no branch, such as the hide entry, do nothing here.
     */
    public void LeftMenuSetVal(String string)
    {
        if(string.equals(requireActivity().getResources().getString(R.string.obd_setup)))
        {
            Intent contactSelector_intent= new Intent(getActivity(), OBDOptions.class);
            startActivity(contactSelector_intent);
        }

        else if(string.equals(requireActivity().getResources().getString(R.string.reset_record_values)))
        {
            resetRecordValues();
        }
        else if(string.equals(requireActivity().getResources().getString(R.string.bt_dongle_connect)))
        {
            // Connecting needs a configured dongle. A missing or empty bluetooth_list_preference
            // shows an error and opens the options screen instead of connecting.
            String btList=PreferencesInstance.getInstance().getPreferences(requireContext()).getString("bluetooth_list_preference",null);

            if(btList==null||"".equals(btList))
            {
                FancyToast.makeText(requireActivity(), getString(R.string.error_dongle_not_configurable), FancyToast.LENGTH_SHORT, FancyToast.ERROR,false).show();
                Intent contactSelector_intent= new Intent(getActivity(), OBDOptions.class);
                startActivity(contactSelector_intent);
            }
            else
            {
                MainActivity.getModules().getOBDServiceManager(requireContext()).connectOBD();
            }

        }

        else if(string.equals(requireActivity().getResources().getString(R.string.dtc_errors_title)))
        {
            viewDtcErrors();
        }
        else if(string.equals(requireActivity().getResources().getString(R.string.obd_record_values_title)))
        {
            viewRecordValues();
        }

    }

    /**
     * Creates the controller listener once per fragment instance and routes its key events to
     * ReportKeyPress. onResume starts it and onPause stops it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if(controllerListener==null)
        {
            controllerListener=new ControllerListener();
            controllerListener.setListener(this::ReportKeyPress);
        }
        super.onCreate(savedInstanceState);
    }



    /**
     * Reloads every preference-driven setting, then registers with the services. Order matters:
     * setObdCommands runs after speedFromGPS and calcFuel are read, because both decide which
     * commands it adds. OneSecActions runs last, to paint at once and start the one-second loop.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        leftMenu.ResumeMenu();
        // Cleared before OneSecActions runs; otherwise the loop would paint once and not
        // reschedule.
        stopTimersFlag=false;
        useMiles=PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("mph",false);
        if(useMiles)
        {
            speed_val_unit.setText("MPH");
        }
        else
        {
            speed_val_unit.setText("KM/H");
        }
        useFahrenheit=PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("fahrenheit",false);

        // Defaults to true, so speed comes from GPS unless the user turns this preference off.
        speedFromGPS=PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("ignore_obd_speed",true);
        calcFuel=PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("calculated_fuel_level",false);

        // A non-numeric obd_mileage falls back to 350 and the preference is rewritten, so the next
        // resume parses cleanly.
        try {
            mileage =Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("obd_mileage","350"));

        }catch (Exception s)
        {
            mileage =350;
            PreferencesInstance.getInstance().getPreferences(requireActivity()).edit().putString("obd_mileage","350").apply();
            Log.v("OBDSERVICE","calculated_fuel_level: "+s.getMessage());
        }


        maxRPM=Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("max_rpm_value","10000"));
        redLine=Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("redline_value","8000"));
        shiftLine=Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("shift_value","7000"));

        // The bar's maximum follows max_rpm_value, which keeps it in step with the clamp in
        // processRPM.
        if(rpmBar!=null)
        {
            rpmBar.setMax(maxRPM);
        }


        numberOfGears=Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("number_of_gears","6"));

        // Gear detection is skipped at or below this RPM. The preference fallback is 1800, while
        // the field itself starts at 1950.
        minRPMToCalculate=Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("start_calculation_min_rpm","1800"));

        // Each gear ratio is km/h per RPM; for example 0.0065 means 6500 RPM gives about 42 km/h.
        // An unparsable entry reverts to its default and is written back.
        try {
            firstRatio=Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_one_ratio","0.0065"));
        }catch (Exception s)
        {
            firstRatio=0.0065;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_one_ratio",""+firstRatio).apply();
            Log.v("OBDSERVICE","firstRatio: "+s.getMessage());
        }

        try {
            secondRatio=Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_two_ratio","0.0094"));
        }catch (Exception s)
        {
            secondRatio=0.0094;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_two_ratio",""+secondRatio).apply();
            Log.v("OBDSERVICE","secondRatio: "+s.getMessage());
        }

        try {
            thirdRatio=Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_three_ratio","0.0126"));
        }catch (Exception s)
        {
            thirdRatio=0.0126;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_three_ratio",""+thirdRatio).apply();
            Log.v("OBDSERVICE","thirdRatio: "+s.getMessage());
        }


        try {
            fourthRatio=Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_four_ratio","0.0156"));
        }catch (Exception s)
        {
            fourthRatio=0.0156;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_four_ratio",""+fourthRatio).apply();
            Log.v("OBDSERVICE","fourthRatio: "+s.getMessage());
        }


        try {
            fifthRatio=Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_five_ratio","0.0179"));
        }catch (Exception s)
        {
            fifthRatio=0.0179;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_five_ratio",""+fifthRatio).apply();
            Log.v("OBDSERVICE","fifthRatio: "+s.getMessage());
        }



        try {
            sixthRatio=Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_six_ratio","0.0194"));
        }catch (Exception s)
        {
            sixthRatio=0.0194;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_six_ratio",""+sixthRatio).apply();
            Log.v("OBDSERVICE","sixthRatio: "+s.getMessage());
        }


        // Trip is painted here once and then refreshed every second by processTrip, using the same
        // conversion.
        String trip_string;
        if(useMiles)
        {
            trip_string= String.format(Locale.US, "%.1f",FusedLocationService.travel_distance *0.621371192);
        }
        else
        {
            trip_string= String.format(Locale.US, "%.1f",FusedLocationService.travel_distance);
        }
        trip_val.setText(trip_string);

        setObdCommands();



        if(speedFromGPS)
        {
            if(locationInterface==null)
            {
                // Created once and reused on every resume. Speed in m/s becomes km/h by ×3.6 and
                // is truncated, and readings under 1 count as 0. Example: 12.5 m/s gives 45 km/h,
                // shown as 45, or in miles 45 / 1.609344 = 27.
                locationInterface= location -> {

                    if(speedFromGPS)
                    {
                        int ms = (int) (FusedLocationService.Speed * 3600.0/1000.0);
                        if(ms<1)
                        {
                            ms=0;
                        }
                        speedKmH=ms;
                        // On this path gear is evaluated per location update, pairing GPS speed
                        // with the RPM last delivered through updateRPM.
                        processGear(currRPM,ms);


                        if(useMiles)
                        {
                            ms = (int) (ms / (1.609344));
                            if(speed_val!=null)
                            {
                                String speedString=""+ms;
                                // A value of 300 or more leaves the previous text on screen.
                                if(ms<300)
                                {
                                    speed_val.setText(speedString);
                                }
                            }
                        }
                        else  if(speed_val!=null)
                        {
                            String speedString=""+ms;
                            if(ms<300)
                            {
                                speed_val.setText(speedString);
                            }
                        }
                    }

                };
            }

            // Registered on every resume and removed in onPause, so only one registration is
            // active while the screen is visible.
            FusedLocationService.AddLocationInterface(locationInterface);
        }


        controllerListener.StartListener(requireActivity());

        // From here the service calls the update methods below with decoded readings, until
        // onPause removes this fragment.
        MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDSensorInterface(this);

        // Auto-connect is only switched on here. A false preference leaves the manager's current
        // setting untouched.
        Boolean autoConnect = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("auto_connect_start", false);
        if (autoConnect) {
            MainActivity.getModules().getOBDServiceManager(requireContext()).setAutoConnect(true);
        }

        if(calibrateTB)
        {
            calibrateTB=false;
            if(MainActivity.getModules().getOBDServiceManager(requireContext()).isOBDConnected())
            {

                // First of two calibration steps. Confirming this dialog passes "TB_MIN" to
                // Action, which records the current throttle and then opens the "TB_MAX" dialog.
                dialog=new DialogConfirmTextOnly();
                dialog.setListener(this::Action);
                dialog.Show(dialog_overlay,getLayoutInflater(),getResources().getString(R.string.min_throttle_calib_dialog_title),getResources().getString(R.string.min_throttle_calib_dialog_message),getResources().getString(R.string.throttle_calib_set_minimum),"TB_MIN");
            }
            else
            {
                FancyToast.makeText(requireActivity(), getString(R.string.cant_calib_obd_disconnected), FancyToast.LENGTH_SHORT, FancyToast.ERROR,false).show();
            }

        }

        if(calibrateGear)
        {
            calibrateGear=false;
            if(MainActivity.getModules().getOBDServiceManager(requireContext()).isOBDConnected())
            {

                // Starts a fresh assist run at gear 1 with the original caption. From now on each
                // gear evaluation also updates the assist overlay.
                gearRatioAssist=true;
                currentAssistGear=1;
                gear_calculator_reset_button_text.setText(gearAssistNextLabel);
                gear_calculator_overlay.setVisibility(View.VISIBLE);
            }
            else
            {
                FancyToast.makeText(requireActivity(), getString(R.string.cant_calib_obd_disconnected), FancyToast.LENGTH_SHORT, FancyToast.ERROR,false).show();
            }

        }
        OneSecActions();
    }

    /**
     * Handles both calibration dialogs. The shown dialog is removed first; then currentTB, the
     * last clamped throttle reading, goes to the service and to preferences as min_calib_tb or
     * max_calib_tb. After TB_MIN a new TB_MAX dialog takes its place; after TB_MAX a success toast
     * ends the sequence.
     */
    void Action(String val)
    {
        dialog.Remove(dialog_overlay);
        dialog=null;
        if(val.equals("TB_MIN"))
        {
            MainActivity.getModules().getOBDServiceManager(requireContext()).setMinTbPosition(currentTB);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("min_calib_tb",currentTB);
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();
            dialog=new DialogConfirmTextOnly();
            dialog.setListener(this::Action);
            dialog.Show(dialog_overlay,getLayoutInflater(),getResources().getString(R.string.max_throttle_calib_dialog_title),getResources().getString(R.string.max_throttle_calib_dialog_message),getResources().getString(R.string.throttle_calib_set_maximum),"TB_MAX");

        }
        else if(val.equals("TB_MAX"))
        {
            MainActivity.getModules().getOBDServiceManager(requireContext()).setMaxTbPosition(currentTB);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("max_calib_tb",currentTB);
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();

            FancyToast.makeText(requireActivity(), getString(R.string.throttle_calib_finished), FancyToast.LENGTH_SHORT, FancyToast.SUCCESS,false).show();

        }
    }

    /**
     * Undoes onResume. The flag stops OneSecActions from rescheduling and removeCallbacks drops a
     * pending run, while location, polling commands, controller and sensor callbacks are detached.
     * The commands stay in obdCommands, and the next setObdCommands clears them on resume.
     */
    @Override
    public void onPause()
    {
        stopTimersFlag=true;
        leftMenu.PauseMenu();

        if(locationInterface!=null)
        {
            FusedLocationService.RemoveLocationInterface(locationInterface);
        }
        if(obdCommands!=null&&!obdCommands.isEmpty())
        {
            for(ObdCommand obdCommand:obdCommands)
            {
                MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDCommand(obdCommand);
            }
        }
        controllerListener.StopListener(requireActivity());
        oneSecHandler.removeCallbacks(oneSecTimer);
        MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDSensorInterface(this);
        super.onPause();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Last RPM from updateRPM. The GPS location callback pairs it with GPS speed for gear
     * detection.
     */
    private int currRPM=0;

    /**
     * Clamps to maxRPM, updates bar and text, then picks the overlay band: normal below shiftLine,
     * shift from shiftLine up to redLine, redline at or above redLine. Example with 7000/8000:
     * 7500 enters band 1 and schedules four image swaps at 200 ms steps ending on the shift image.
     * 8200 enters band 2 with six swaps at 150 ms steps ending on the redline image.
     */
    private void processRPM(int value)
    {

        if(rpm_overlay!=null&&rpmTextCurrVal!=null)
        {
            if(value>maxRPM)
            {
                value=maxRPM;
            }

            rpmBar.setProgress(value);
            rpmTextCurrVal.setText(""+value);

            // Because of the mode guard, each image change or flash sequence runs once per band
            // change. Further readings in the same band only move the bar and text.
            if(value<shiftLine&&currRPMMode!=0)
            {
                rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.ic_rpm_cutout_5));
                currRPMMode=0;
            }
            else if(value>=shiftLine&&value<redLine&&currRPMMode!=1)
            {
                currRPMMode=1;
                rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.ic_rpm_cutout_shift));
                // These delayed swaps are separate main-looper posts, not posts on oneSecHandler,
                // so onPause does not cancel them.
                new Handler(Looper.getMainLooper()).postDelayed(() -> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_5)),200);
                new Handler(Looper.getMainLooper()).postDelayed(() -> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_shift)),400);
                new Handler(Looper.getMainLooper()).postDelayed(() -> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_5)),600);
                new Handler(Looper.getMainLooper()).postDelayed(() -> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_shift)),800);
            }
            else if(value>=redLine&&currRPMMode!=2)
            {
                currRPMMode=2;
                rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.ic_rpm_cutout_redline));

                new Handler(Looper.getMainLooper()).postDelayed(()-> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_shift)),150);
                new Handler(Looper.getMainLooper()).postDelayed(()-> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_redline)),300);
                new Handler(Looper.getMainLooper()).postDelayed(()-> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_shift)),450);
                new Handler(Looper.getMainLooper()).postDelayed(()-> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_redline)),600);
                new Handler(Looper.getMainLooper()).postDelayed(()-> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_shift)),750);
                new Handler(Looper.getMainLooper()).postDelayed(()-> rpm_overlay.setImageDrawable(AppCompatResources.getDrawable(rpm_overlay.getContext(),R.drawable.ic_rpm_cutout_redline)),900);
            }



        }



    }
    /**
     * Defaults for gear detection, replaced in onResume from preferences and by the gear assist
     * through saveGearRatio.
     */
    private int minRPMToCalculate=1950;
    private double firstRatio=0.0065;
    private double secondRatio=0.0094;
    private double thirdRatio=0.0126;
    private double fourthRatio=0.0156;
    private double fifthRatio=0.0179;
    private double sixthRatio=0.0194;

    /**
     * Estimates the gear from speed (km/h) divided by RPM and writes it into the first slot
     * showing ID 4. It needs a gear slot and RPM above minRPMToCalculate, and waits for RPM to
     * settle using the two sample fields. It then matches the ratio against the stored gear ratios
     * in order, taking the first one within tolerance.
     */
    private void processGear(int rpm,int speed)
    {
        // The assist runs before the slot check, so a calibration works even when no slot shows
        // gear.
        if(gearRatioAssist)
        {
            processGearAssist(rpm,speed);

        }
        TextView gearValue=null;
        ProgressView gearLoadBar=null;
        // The first slot showing gear wins; only slots 3 and 4 also drive a bar.
        if(sensor1 ==4)
        {
            gearValue= sensor1CurrVal;
        }
        else if(sensor2 ==4)
        {
            gearValue= sensor2CurrVal;
        }
        else if(sensor3 ==4)
        {
            gearValue= sensor3CurrVal;
            gearLoadBar=sensor3_bar;
        }
        else if(sensor4 ==4)
        {
            gearValue= sensor4CurrVal;
            gearLoadBar=sensor4_bar;
        }
        else if(sensor5 ==4)
        {
            gearValue= gear_val;
        }
        else if(sensor6 ==4)
        {
            gearValue= sensor6CurrVal;
        }



        // Returning here leaves previousRotation unchanged, so readings at idle or without a gear
        // slot do not disturb the settle check.
        if(gearValue==null||rpm<=minRPMToCalculate)
        {
            return;
        }
        // With a non-negative threshold the RPM is already positive here, so the else branch is
        // reached by a speed of zero or less: the slot shows "-" and its bar empties.
        if(rpm>0&&speed>0)
        {
            // The very first qualifying reading only seeds previousRotation below.
            if(previousRotation!=-1)
            {
                double currentRatio=0;
                double Tolerance=0;
                boolean gear1Identified=false;
                boolean gear2Identified=false;
                boolean gear3Identified=false;
                boolean gear4Identified=false;
                boolean gear5Identified=false;
                boolean gear6Identified=false;

boolean trigger=false;

                //Options: rpm is bouncing, rpm is stable, rpm is falling?

                boolean canCalculateGear=false;
                boolean rpmIsStable=false;

// RPM rising by 200 or more since the last call clears the samples and triggers an immediate
// calculation. Falling by more than 200 clears them without calculating. Any smaller change counts
// as stable.
if(rpm>previousRotation)
{
    if(rpm-previousRotation>=200)
    {
        prevRpmSample1 =-1;
        prevRpmSample2=-1;
        trigger=true;
    }
    else
    {
        rpmIsStable=true;
    }

}
else if(rpm<previousRotation)
{
    if(previousRotation-rpm>200)
    {

        prevRpmSample1=-1;
        prevRpmSample2=-1;
    }
    else
    {
        rpmIsStable=true;
    }
}
else
{
    rpmIsStable=true;
}



                // Stable readings fill sample 1, then sample 2, and the third is compared with
                // their average. Example: previous 2500, then 2550, 2560, 2580. 2550 and 2560
                // become the samples, and 2580 is 25 above their 2555 average, so a calculation
                // runs.
                if(!trigger&&rpmIsStable)
                {
                    if(prevRpmSample1==-1)
                    {
                        prevRpmSample1=rpm;
                    }
                    else if(prevRpmSample2!=-1)
                    {

                        double avgRpm=(prevRpmSample1+prevRpmSample2)/2;
                        double rpmDifference=0;
                        if(avgRpm>rpm)
                        {
                            rpmDifference=avgRpm-rpm;
                        }
                        else if(avgRpm<rpm)
                        {
                            canCalculateGear=true;
                            rpmDifference=rpm-avgRpm;
                        }

                        //max 500 rpm difference
                        if(rpmDifference<500)
                        {
                            canCalculateGear=true;
                        }
                        else
                        {

                            // A gap of 500 or more from the average discards both samples, and
                            // collection starts over on the next stable reading.
                            prevRpmSample1=-1;
                            prevRpmSample2=-1;
                        }



                    }
                    else
                    {
                        prevRpmSample2=rpm;
                    }
                }




                if(trigger||canCalculateGear)
                {
                    // Samples are emptied on every calculation, so the next result needs three
                    // more stable readings or another sharp rise.
                    prevRpmSample1=-1;
                    prevRpmSample2=-1;

                    // Example: 30 km/h at 4600 RPM gives about 0.00652. That is within 0.002 of
                    // the default first ratio 0.0065, so "1" is shown.
                    currentRatio= (double) speed /rpm;

                    // Tolerance is the absolute difference; a ratio exactly equal to the stored
                    // one leaves it at 0 and matches.
                    if(currentRatio>firstRatio)
                    {
                        Tolerance=currentRatio-firstRatio;
                    }
                    else if(currentRatio<firstRatio)
                    {
                        Tolerance=firstRatio-currentRatio;
                    }

                    if(Tolerance<0.002)
                    {
                        gearValue.setText("1");
                        gear1Identified=true;
                    }
                    else
                    {
                        Tolerance=0;
                        // Later gears are tried only after earlier ones miss, with tolerances
                        // 0.005, 0.005, 0.004, 0.003 and 0.003, so the first in range wins even
                        // when a later ratio is closer. Example: 50 km/h at 3000 RPM is about
                        // 0.01667, 0.0041 from the default third ratio, so "3" is shown though the
                        // fourth is nearer.
                        if(currentRatio>secondRatio)
                        {
                            Tolerance=currentRatio-secondRatio;
                        }
                        else if(secondRatio>currentRatio)
                        {
                            Tolerance=secondRatio-currentRatio;
                        }

                        if(Tolerance<0.005)
                        {
                            gearValue.setText("2");
                            gear2Identified=true;
                        }
                        else
                        {
                            Tolerance=0;
                            if(currentRatio>thirdRatio)
                            {
                                Tolerance=currentRatio-thirdRatio;
                            }
                            else if(thirdRatio>currentRatio)
                            {
                                Tolerance=thirdRatio-currentRatio;
                            }
                            if(Tolerance<0.005)
                            {
                                gearValue.setText("3");
                                gear3Identified=true;
                            }
                            else
                            {
                                Tolerance=0;
                                if(currentRatio>fourthRatio)
                                {
                                    Tolerance=currentRatio-fourthRatio;
                                }
                                else if(fourthRatio>currentRatio)
                                {
                                    Tolerance=fourthRatio-currentRatio;
                                }

                                if(Tolerance<0.004)
                                {
                                    gearValue.setText("4");
                                    gear4Identified=true;
                                }
                                else
                                {
                                    Tolerance=0;
                                    if(currentRatio>fifthRatio)
                                    {
                                        Tolerance=currentRatio-fifthRatio;
                                    }
                                    else if(fifthRatio>currentRatio)
                                    {
                                        Tolerance=fifthRatio-currentRatio;
                                    }

                                    if(Tolerance<0.003)
                                    {
                                        gearValue.setText("5");
                                        gear5Identified=true;
                                    }
                                    else if(numberOfGears>5)
                                    {
                                        Tolerance=0;
                                        if(currentRatio>sixthRatio)
                                        {
                                            Tolerance=currentRatio-sixthRatio;
                                        }
                                        else if(sixthRatio>currentRatio)
                                        {
                                            Tolerance=sixthRatio-currentRatio;
                                        }

                                        if(Tolerance<0.003)
                                        {
                                            gearValue.setText("6");
                                            gear6Identified=true;
                                        }
                                    }
                                }
                            }
                        }
                    }



                    if(gear1Identified||gear2Identified||gear3Identified||gear4Identified||gear5Identified||gear6Identified)
                    {

                        if(gearLoadBar!=null)
                        {
                            int gear=0;

                            if(gear1Identified)
                            {
                                gear=1;
                            }
                            else if(gear2Identified)
                            {
                                gear=2;
                            }
                            else if(gear3Identified)
                            {
                                gear=3;
                            }

                            else if(gear4Identified)
                            {
                                gear=4;
                            }
                            else if(gear5Identified)
                            {
                                gear=5;
                            }
                            else if(gear6Identified)
                            {
                                gear=6;
                            }

                            // The bar shows the gear as a share of numberOfGears; third gear of
                            // six gives 300 / 6 = 50.
                            gearLoadBar.setProgress((gear*100)/numberOfGears);
                        }






                    }
                }



            }
            // Updated only when speed and RPM are positive and above the threshold, so the next
            // change is measured against the last reading that was actually evaluated.
            previousRotation=rpm;

        }else
        {
            gearValue.setText("-");
            if(gearLoadBar!=null)
            {
                gearLoadBar.setProgress(0);
            }

        }
    }


    /**
     * Updates the assist overlay for the gear being measured: the title follows currentAssistGear,
     * and the ratio is recomputed only when speed and RPM are both positive. Example: 30 km/h at
     * 4600 RPM shows "0.007", while the full-precision value stays in currentRatio for saving.
     */
    private void processGearAssist(int rpm,int speed)
    {

        if(currentAssistGear==1)
        {
            gear_assist_gear_title.setText(getString(R.string.first_gear_calculation));
        }
        else if(currentAssistGear==2)
        {
            gear_assist_gear_title.setText(getString(R.string.second_gear_calculation));
        }
        else if(currentAssistGear==3)
        {
            gear_assist_gear_title.setText(getString(R.string.third_gear_calculation));
        }
        else if(currentAssistGear==4)
        {
            gear_assist_gear_title.setText(getString(R.string.fourth_gear_calculation));
        }
        else if(currentAssistGear==5)
        {
            gear_assist_gear_title.setText(getString(R.string.fifth_gear_calculation));
        }
        else if(currentAssistGear==6)
        {
            gear_assist_gear_title.setText(getString(R.string.sixth_gear_calculation));
        }



        if(speed>0&&rpm>0)
        {

            currentRatio= (double) speed /rpm;

            gear_assist_gear_ratio.setText(String.format(Locale.US, "%.3f",currentRatio));

        }


    }

    /**
     * Advances the assist one gear, refusing while no ratio has been measured. Example with six
     * gears: steps 1–5 save and move on, and step 5 also switches the caption to the finish text
     * because 6 − 5 = 1. Step 6 saves, closes the overlay, resets to gear 1 and shows a success
     * toast.
     */
    private void gearAssistNextGear()
    {

        if(currentRatio>0)
        {

            if(numberOfGears-currentAssistGear==1)
            {
                gear_calculator_reset_button_text.setText(getString(R.string.gear_assist_finish));
            }


            if(numberOfGears-currentAssistGear==0)
            {
                saveGearRatio();
                gearRatioAssist=false;
                currentAssistGear=1;
                gear_calculator_overlay.setVisibility(View.GONE);
                FancyToast.makeText(requireActivity(), getString(R.string.gear_assist_finished_toast), FancyToast.LENGTH_LONG, FancyToast.SUCCESS,false).show();
            }
            else
            {
                saveGearRatio();
                currentAssistGear++;
            }

        }
        else
        {
            FancyToast.makeText(requireActivity(), getString(R.string.gear_assist_ratio_error), FancyToast.LENGTH_LONG, FancyToast.ERROR,false).show();
        }
    }


    /**
     * Saves the ratio as text under the same keys onResume parses, and also updates the matching
     * field so detection uses it at once. A gear number outside 1–6 saves nothing.
     */
    private void saveGearRatio()
    {
        if(currentAssistGear==1)
        {
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_one_ratio",""+currentRatio).apply();
            firstRatio=currentRatio;
        }
        else if(currentAssistGear==2)
        {
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_two_ratio",""+currentRatio).apply();
            secondRatio=currentRatio;
        }
        else if(currentAssistGear==3)
        {
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_three_ratio",""+currentRatio).apply();
            thirdRatio=currentRatio;
        }
        else if(currentAssistGear==4)
        {
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_four_ratio",""+currentRatio).apply();
            fourthRatio=currentRatio;
        }
        else if(currentAssistGear==5)
        {
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_five_ratio",""+currentRatio).apply();
            fifthRatio=currentRatio;
        }
        else if(currentAssistGear==6)
        {
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_six_ratio",""+currentRatio).apply();
            sixthRatio=currentRatio;
        }
    }


    /**
     * Writes an already converted speed. updateSpeed calls it only for OBD speed; the GPS path
     * writes speed_val itself.
     */
    private void processSpeed(int value)
    {

        if(speed_val!=null)
        {
            speed_val.setText(""+value);

        }

    }



    /**
     * One tick of the one-second loop. It refreshes trip, the record values read from the service,
     * the connection icon and, with calcFuel, the distance-based fuel gauge. It reschedules itself
     * unless onPause has set stopTimersFlag.
     */
    private void OneSecActions()
    {
        processTrip();

        if(records_overlay!=null)
        {

            // Records are rewritten on every tick while the view exists, which replaces the "-"
            // placeholders set by resetRecordValues within about a second.
            records_rpm_value.setText(""+MainActivity.getModules().getOBDServiceManager(requireContext()).getMaxRPM());
            records_throttle_value.setText(MainActivity.getModules().getOBDServiceManager(requireContext()).getMaxThrottlePosition()+"%");

            if(useFahrenheit)
            {
                // Fahrenheit is 1.8 × °C + 32, truncated; a record of 90 °C shows 194°F.
                int temp=(int) ((1.8f*MainActivity.getModules().getOBDServiceManager(requireContext()).getMaxLiquidTemp())+32);
                records_coolant_value.setText(temp+"°F");
            }
            else
            {
                records_coolant_value.setText(MainActivity.getModules().getOBDServiceManager(requireContext()).getMaxLiquidTemp()+"°C");
            }

            records_voltage_value.setText(String.format(Locale.UK,"%.1f",MainActivity.getModules().getOBDServiceManager(requireContext()).getMinVoltage())+"V / "+String.format(Locale.UK,"%.1f",MainActivity.getModules().getOBDServiceManager(requireContext()).getMaxVoltage())+"V");

        }


        if(obd_icon!=null)
        {

            if(MainActivity.getModules().getOBDServiceManager(requireContext()).isOBDConnected())
            {
                obd_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.obd_bluetooth_connected));
            }
            else
            {
                obd_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.obd_bluetooth_disconnected));
            }



        }

        // Uses the same first-matching-slot rule and the shared fuelValue/fuelBar fields as
        // updateFuel; when calcFuel is true, updateFuel leaves them alone.
        if(calcFuel)
        {

            if(sensor1 ==3)
            {
                fuelValue = sensor1CurrVal;
                fuelBar=null;
            }
            else if(sensor2 ==3)
            {
                fuelValue= sensor2CurrVal;
                fuelBar=null;
            }
            else if(sensor3 ==3)
            {
                fuelValue= sensor3CurrVal;
                fuelBar=sensor3_bar;
            }
            else if(sensor4 ==3)
            {
                fuelValue= sensor4CurrVal;
                fuelBar=sensor4_bar;
            }
            else if(sensor5 ==3)
            {
                fuelValue= gear_val;
                fuelBar=null;
            }
            else if(sensor6 ==3)
            {
                fuelValue= sensor6CurrVal;
                fuelBar=null;
            }
            else
            {
                fuelValue=null;
                fuelBar=null;
            }



            int fVal=0;

            // Remaining distance, not a percentage. Example: mileage 350 with 100 done gives 250,
            // or in miles 250 × 0.621… = 155.
            if(useMiles)
            {
                fVal =(int) ((mileage - FusedLocationService.mileage_done)*0.621371192);
            }
            else
            {
                fVal =(int) (mileage - FusedLocationService.mileage_done);
            }

            // Percent left, clamped to 0–100. Example: 100 done of 350 gives 100 − 28 = 72.
            // Driving past the full mileage yields a negative number that clamps to 0.
            int fBar = 100- (int) ((FusedLocationService.mileage_done * 100)/ mileage);
            if(fBar<0)
            {
                fBar=0;
            }
            else if(fBar>100)
            {
                fBar=100;
            }
            if(fuelValue!=null)
            {
                fuelValue.setText(fVal+"");
            }

            if(fuelBar!=null)
            {
                fuelBar.setMax(100);
                fuelBar.setProgress(fBar);
            }


        }
        if(!stopTimersFlag)
        {
            oneSecHandler.postDelayed(oneSecTimer,1000);
        }
    }

    /**
     * Formats the shared travel distance to one decimal; in miles 10 km shows as "6.2".
     */
    private void processTrip()
    {
        if(trip_val!=null)
        {
            String trip_string;
            if(useMiles)
            {
                trip_string= String.format(Locale.US, "%.1f",FusedLocationService.travel_distance *0.621371192);
            }
            else
            {
                trip_string= String.format(Locale.US, "%.1f",FusedLocationService.travel_distance);
            }

            trip_val.setText(trip_string);
        }

    }



    /**
     * Maps controller keys to menu navigation. UP or DOWN moves within a visible menu and
     * otherwise opens it, SHOW opens a hidden menu, and ZOOMOUT and BACK close a visible one.
     * ENTER picks the current menu entry or, with the menu hidden, acts as described below.
     */
    private void ReportKeyPress(String value)
    {

        if(value!=null&&value.equals("UP"))
        {
            if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()==View.VISIBLE)
            {
                leftMenu.BMgoto("UP");
            }
            else if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()!=View.VISIBLE)
            {
                leftMenu.BMgoto("SHOW");
            }

        }else if(value!=null&&value.equals("DOWN"))
        {
            if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()==View.VISIBLE)
            {
                leftMenu.BMgoto("DOWN");
            }
            else if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()!=View.VISIBLE)
            {
                leftMenu.BMgoto("SHOW");
            }

        }
        else if(value!=null&&value.equals("SHOW"))
        {
            if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()!=View.VISIBLE)
            {
                leftMenu.BMgoto("UP");
            }

        }
        else if(value!=null&&value.equals("ENTER"))
        {
            if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()==View.VISIBLE)
            {
                leftMenu.BMgoto("CURRENT");
            }
            else
            {
                // With the menu hidden, ENTER presses the assist's next button while that overlay
                // is visible; otherwise it asks the service to connect.
                if(gear_calculator_overlay.getVisibility()==View.VISIBLE)
                {
                    gear_calculator_reset_button.callOnClick();
                }
                else
                {
                    MainActivity.getModules().getOBDServiceManager(requireContext()).connectOBD();
                }
            }

        }
        else if(value!=null&&value.equals("ZOOMOUT"))
        {
            if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()==View.VISIBLE)
            {
                leftMenu.BMgoto("EXIT");
            }

        }
        else if(value!=null&&value.equals("BACK"))
        {
            if(leftMenu!=null&&leftMenu.LeftMenu.getVisibility()==View.VISIBLE)
            {
                leftMenu.BMgoto("EXIT");
            }


        }


    }

    /**
     * Opens the code list only when the service reports at least one trouble code, otherwise an
     * error toast is shown. The adapter gets both the codes and ignoredDtcErrors.
     */
    private void viewDtcErrors()
    {
        if(MainActivity.getModules().getOBDServiceManager(requireContext()).getTroubleCodes()!=null&&!MainActivity.getModules().getOBDServiceManager(requireContext()).getTroubleCodes().isEmpty())
        {
            dtc_overlay.setVisibility(View.VISIBLE);
            RecyclerView errors_list = layoutView.findViewById(R.id.dtc_error_list);
            errors_list.setLayoutManager(new LinearLayoutManager(requireContext()));

            errors_list.setAdapter(new errors_adapter(requireContext(),MainActivity.getModules().getOBDServiceManager(requireContext()).getTroubleCodes(),ignoredDtcErrors));

        }
        else
        {
            FancyToast.makeText(requireActivity(), getString(R.string.dtc_errors_no_error_to_view), FancyToast.LENGTH_SHORT, FancyToast.ERROR,false).show();
        }
    }

    /**
     * Queues a one-off reset command with the service. It is not tracked in obdCommands, so
     * setObdCommands and onPause do not remove it.
     */
    private void ResetDTC()
    {
        ResetTroubleCodesCommand rt= new ResetTroubleCodesCommand();
        MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDCommand(rt);
    }


    /**
     * Hides the list and reloads the ignored codes from the database, so updateTroubleCodeAmount
     * counts against the current entries.
     */
    private void closeDtcErrorBox()
    {
        if(dtc_overlay!=null)
        {
            dtc_overlay.setVisibility(View.GONE);
            ignoredDtcErrors= DbInstance.getInstance().getObdErrorsDb().getAllErrors();
        }
    }


    private void viewRecordValues()
    {
        if(records_overlay!=null)
        {
            records_overlay.setVisibility(View.VISIBLE);

        }

    }


    private void closeRecordValues()
    {
        if(records_overlay!=null)
        {
            records_overlay.setVisibility(View.GONE);


        }

    }

    /**
     * Clears the records in the service and writes starting values to the stored keys: 0 for RPM,
     * throttle and coolant, 100 for the minimum voltage and 5 for the maximum. The overlay shows
     * "-" until the next OneSecActions tick rewrites it.
     */
    private void resetRecordValues()
    {

        MainActivity.getModules().getOBDServiceManager(requireContext()).resetRecordValues();

        PreferencesInstance.getInstance().editor.putInt("MAX_OBD_RPM",0);
        PreferencesInstance.getInstance().editor.putInt("MAX_OBD_TB",0);
        PreferencesInstance.getInstance().putDouble("MAX_OBD_LQTEMP",0);
        PreferencesInstance.getInstance().putDouble("MIN_OBD_VOLT",100);
        PreferencesInstance.getInstance().putDouble("MAX_OBD_VOLT",5);
        PreferencesInstance.getInstance().editor.apply();

        records_rpm_value.setText("-");
        records_throttle_value.setText("-");
        records_coolant_value.setText("-");
        records_voltage_value.setText("-");
    }


    /**
     * Chooses the DTC icon. With no codes it shows none. With codes but an empty ignore list it
     * shows the error icon. Otherwise it counts codes that match no ignored entry. Example: codes
     * X and Y with Y ignored counts 1, so the error icon shows; if both are ignored it shows none.
     */
    @Override
    public void updateTroubleCodeAmount(int size)
    {
        if(dtc_icon!=null)
        {
            if(size>0)
            {
                if(ignoredDtcErrors!=null&&!ignoredDtcErrors.isEmpty())
                {

                    List<String> DtcErrorsList= MainActivity.getModules().getOBDServiceManager(requireContext()).getTroubleCodes();
                    int validErrors=0;
                    boolean found;
                    for(String s:DtcErrorsList)
                    {
                        found=false;
                        for (EntityObdErrors eoe:ignoredDtcErrors)
                        {
                            if(eoe.getErrorToIgnore().equals(s))
                            {
                                found=true;
                                break;
                            }
                        }

                        if(!found)
                        {
                            validErrors++;
                        }

                    }

                    if(validErrors>0)
                    {
                        dtc_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.obd_error_on));
                    }
                    else
                    {
                        dtc_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.obd_error_none));
                    }
                }
                else
                {
                    dtc_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.obd_error_on));
                }



            }
            else
            {

                dtc_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.obd_error_none));
            }

        }

    }

    /**
     * Draws the RPM and keeps the raw value for the GPS callback. With OBD speed, gear is
     * evaluated on every RPM reading against the last speedKmH.
     */
    @Override
    public void updateRPM(int value)
    {
        processRPM(value);
        currRPM=value;

        if(!speedFromGPS)
        {
            processGear(value,speedKmH);
        }

    }

    /**
     * Coolant goes to the first slot showing ID 0. Celsius is truncated with a 0–200 bar;
     * Fahrenheit uses 1.8 × value + 32 with a 0–400 bar. Example: 90.6 shows "90°C", or "195°F"
     * with the bar at 195.
     */
    @Override
    public void updateLiquidTemperature(double value)
    {

        TextView sensorText=null;
        ProgressView sensorBar=null;
        if(sensor1==0)
        {
            sensorText= sensor1CurrVal;
        }
        else if(sensor2==0)
        {
            sensorText= sensor2CurrVal;
        }
        else if(sensor3==0)
        {
            sensorText= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==0)
        {
            sensorText= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==0)
        {
            sensorText= gear_val;
        }
        else if(sensor6==0)
        {
            sensorText= sensor6CurrVal;
        }
        if(!useFahrenheit)
        {
            if(sensorText!=null)
            {
                sensorText.setText(((int)value) +"°C");
                if(sensorBar!=null)
                {
                    sensorBar.setMax(200);
                    if(value>200)
                    {
                        sensorBar.setProgress(200);
                    }
                    else
                    {
                        sensorBar.setProgress(((int)value));
                    }
                }

            }

        }
        else
        {
            if(sensorText!=null)
            {
                int temp=(int) ((1.8f*value)+32);
                sensorText.setText(temp+"°F");

                if(sensorBar!=null)
                {
                    sensorBar.setMax(400);
                    if(temp>400)
                    {
                        sensorBar.setProgress(400);
                    }
                    else
                    {
                        sensorBar.setProgress(temp);
                    }
                }
            }


        }

    }

    /**
     * Voltage goes to the first slot showing ID 1 as one decimal. The bar range is 0–20 and takes
     * the truncated value, so 13.8 shows "13.8V" with the bar at 13.
     */
    @Override
    public void updateVoltage(double value)
    {

        TextView aux=null;
        ProgressView sensorBar=null;

        if(sensor1==1)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==1)
        {
            aux= sensor2CurrVal;
        }
        else if(sensor3==1)
        {
            aux= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==1)
        {
            aux= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==1)
        {
            aux= gear_val;
        }
        else if(sensor6==1)
        {
            aux= sensor6CurrVal;
        }
        if(aux!=null)
        {
            aux.setText(String.format(Locale.UK,"%.1f",value)+"V");
        }
        if(sensorBar!=null)
        {
            sensorBar.setMax(20);
            if(value >20)
            {
                sensorBar.setProgress(20);
            }
            else
            {
                sensorBar.setProgress(((int)value));
            }
        }
    }


    /**
     * Throttle goes to the first slot showing ID 2. currentTB and the bar use the value clamped to
     * 0–100, but the text shows the raw value, so 104 prints "104%" while the bar and calibration
     * use 100.
     */
    @Override
    public void updateThrottlePosition(int value)
    {

        TextView aux=null;
        ProgressView sensorBar=null;

        if(sensor1==2)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==2)
        {
            aux= sensor2CurrVal;
        }
        else if(sensor3==2)
        {
            aux= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==2)
        {
            aux= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==2)
        {
            aux= gear_val;
        }
        else if(sensor6==2)
        {
            aux= sensor6CurrVal;
        }
        if(value>100)
        {
            currentTB=100;
        }
        else
        {

            currentTB=Math.max(value, 0);

        }

        if(aux!=null)
        {
            aux.setText(value+"%");
        }


        if(sensorBar!=null)
        {
            sensorBar.setMax(100);
            sensorBar.setProgress(currentTB);
        }


    }

    /**
     * Ignored while GPS supplies speed. Otherwise the raw km/h is kept for gear detection and the
     * display converts it, e.g. 100 km/h shows 62 in miles.
     */
    @Override
    public void updateSpeed(int value)
    {

        if(!speedFromGPS)
        {
            speedKmH=value;
            int ms;
            if(useMiles)
            {
                ms = (int) (value * (0.6213711922));
                processSpeed(ms);
            }
            else
            {
                processSpeed(value);
            }


        }


    }

    /**
     * Ignored when calcFuel is on, since OneSecActions then owns the fuel slot. The value is
     * clamped to 0–100 and shown as a percent, with a bar only in slot 3 or 4.
     */
    @Override
    public void updateFuel(int value)
    {
        if(!calcFuel)
        {

            if(sensor1 ==3)
            {
                fuelValue = sensor1CurrVal;
                fuelBar=null;
            }
            else if(sensor2 ==3)
            {
                fuelValue= sensor2CurrVal;
                fuelBar=null;
            }
            else if(sensor3 ==3)
            {
                fuelValue= sensor3CurrVal;
                fuelBar=sensor3_bar;
            }
            else if(sensor4 ==3)
            {
                fuelValue= sensor4CurrVal;
                fuelBar=sensor4_bar;
            }
            else if(sensor5 ==3)
            {
                fuelValue= gear_val;
                fuelBar=null;
            }
            else if(sensor6 ==3)
            {
                fuelValue= sensor6CurrVal;
                fuelBar=null;
            }
            else
            {
                fuelValue=null;
                fuelBar=null;
            }

            if(value>100)
            {
                value=100;
            }
            else if(value<0)
            {
                value=0;
            }

            if(fuelValue!=null)
            {
                fuelValue.setText(value+"%");
            }

            if(fuelBar!=null)
            {
                fuelBar.setMax(100);
                fuelBar.setProgress(value);
            }

        }



    }


    /**
     * O2 value goes to the first slot showing ID 5 as one decimal. The bar shows it ×100 on a
     * 0–100 scale, so 0.5 shows "0.5" with the bar at 50.
     */
    @Override
    public void updateLambda(double value)
    {

        TextView aux=null;
        ProgressView sensorBar=null;

        if(sensor1==5)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==5)
        {
            aux= sensor2CurrVal;
        }
        else if(sensor3==5)
        {
            aux= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==5)
        {
            aux= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==5)
        {
            aux= gear_val;
        }
        else if(sensor6==5)
        {
            aux= sensor6CurrVal;
        }
        int progBar=(int) (value*100);

        if(aux!=null)
        {
            aux.setText(String.format(Locale.UK,"%.1f", value));
        }
        if(sensorBar!=null)
        {
            sensorBar.setMax(100);
            sensorBar.setProgress(progBar);
        }
    }


    /**
     * Timing advance is shown only in slots 1, 2, 5 or 6, matching its numeric-only selector type;
     * 12.5 shows "12.5°".
     */
    @Override
    public void updateTimingAdvance(double timingAdvance)
    {
        TextView aux=null;


        if(sensor1==6)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==6)
        {
            aux= sensor2CurrVal;
        }

        else if(sensor5==6)
        {
            aux= gear_val;
        }
        else if(sensor6==6)
        {
            aux= sensor6CurrVal;
        }
        else
        {
            aux=null;
        }
        if(aux!=null)
        {
            aux.setText(String.format(Locale.UK,"%.1f",timingAdvance)+"°");
        }
    }

    /**
     * Engine load goes to the first slot showing ID 7 as plain text. The bar takes the value as is
     * on a 0–100 scale.
     */
    @Override
    public void updateEngineLoad(int engineLoadVal)
    {
        TextView aux=null;
        ProgressView sensorBar=null;

        if(sensor1==7)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==7)
        {
            aux= sensor2CurrVal;
        }
        else if(sensor3==7)
        {
            aux= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==7)
        {
            aux= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==7)
        {
            aux= gear_val;
        }
        else if(sensor6==7)
        {
            aux= sensor6CurrVal;
        }

        if(aux!=null)
        {
            aux.setText(""+engineLoadVal);
        }

        if(sensorBar!=null)
        {
            sensorBar.setMax(100);
            sensorBar.setProgress(engineLoadVal);
        }

    }

    /**
     * Fuel rail value goes to the first slot showing ID 8. It is clamped to 0–100 and shown as a
     * percent in both text and bar.
     */
    @Override
    public void updateFuelRailPressure(int fuelTrim)
    {
        TextView aux=null;
        ProgressView sensorBar=null;

        if(sensor1==8)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==8)
        {
            aux= sensor2CurrVal;
        }
        else if(sensor3==8)
        {
            aux= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==8)
        {
            aux= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==8)
        {
            aux= gear_val;
        }
        else if(sensor6==8)
        {
            aux= sensor6CurrVal;
        }

        int fVal=0;
        if(fuelTrim>100)
        {
            fVal=100;
        }
        else
        {
            fVal=Math.max(fuelTrim, 0);
        }


        if(aux!=null)
        {
            aux.setText(fVal+"%");
        }

        if(sensorBar!=null)
        {
            sensorBar.setMax(100);
            sensorBar.setProgress(fVal);
        }



    }


    /**
     * Oil temperature goes to the first slot showing ID 9. Celsius prints the full double, e.g.
     * "95.0°C", with a 0–200 bar. Fahrenheit is truncated after 1.8 × value + 32, with a 0–400
     * bar.
     */
    @Override
    public void updateOilTemperature(double oilTemp)
    {
        TextView aux=null;
        ProgressView sensorBar=null;

        if(sensor1==9)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==9)
        {
            aux= sensor2CurrVal;
        }
        else if(sensor3==9)
        {
            aux= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==9)
        {
            aux= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==9)
        {
            aux= gear_val;
        }
        else if(sensor6==9)
        {
            aux= sensor6CurrVal;
        }



        if(useFahrenheit)
        {
            if(aux!=null)
            {

                int temp=(int) ((1.8f*oilTemp)+32);
                aux.setText(temp+"°F");
                if(sensorBar!=null)
                {
                    sensorBar.setMax(400);
                    if(temp>400)
                    {
                        sensorBar.setProgress(400);
                    }
                    else
                    {
                        sensorBar.setProgress(temp);
                    }
                }

            }

        }
        else
        {

            if(aux!=null)
            {
                aux.setText(oilTemp+"°C");
                if(sensorBar!=null)
                {
                    sensorBar.setMax(200);
                    if(oilTemp >200)
                    {
                        sensorBar.setProgress(200);
                    }
                    else
                    {
                        sensorBar.setProgress(((int)oilTemp));
                    }
                }
            }

        }


    }

    /**
     * Intake air goes to the first slot showing ID 10. Its bars are narrower than the coolant and
     * oil ones: 0–200 in Fahrenheit and 0–100 in Celsius, each capped at the top.
     */
    @Override
    public void updateIntakeTemperature(double airTemp)
    {
        TextView aux=null;
        ProgressView sensorBar=null;

        if(sensor1==10)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==10)
        {
            aux= sensor2CurrVal;
        }
        else if(sensor3==10)
        {
            aux= sensor3CurrVal;
            sensorBar=sensor3_bar;
        }
        else if(sensor4==10)
        {
            aux= sensor4CurrVal;
            sensorBar=sensor4_bar;
        }
        else if(sensor5==10)
        {
            aux= gear_val;
        }
        else if(sensor6==10)
        {
            aux= sensor6CurrVal;
        }


        if(useFahrenheit)
        {
            if(aux!=null)
            {
                int temp=(int) ((1.8f*airTemp)+32);
                aux.setText(temp+"°F");
                if(sensorBar!=null)
                {
                    sensorBar.setMax(200);
                    if(temp>200)
                    {
                        sensorBar.setProgress(200);
                    }
                    else
                    {
                        sensorBar.setProgress(temp);
                    }
                }
            }

        }
        else
        {

            if(aux!=null)
            {
                aux.setText(airTemp+"°C");
                if(sensorBar!=null)
                {
                    sensorBar.setMax(100);
                    if(airTemp >100)
                    {
                        sensorBar.setProgress(100);
                    }
                    else
                    {
                        sensorBar.setProgress(((int)airTemp));
                    }
                }
            }

        }

    }

    /**
     * Manifold pressure is shown only in slots 1, 2, 5 or 6, truncated to whole kPa; 101.7 shows
     * "101kPa".
     */
    @Override
    public void updateIntakePressure(double intakePressure)
    {

        TextView aux=null;

        if(sensor1==11)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==11)
        {
            aux= sensor2CurrVal;
        }

        else if(sensor5==11)
        {
            aux= gear_val;
        }
        else if(sensor6==11)
        {
            aux= sensor6CurrVal;
        }




        if( aux!=null)
        {
            aux.setText(((int) intakePressure) +"kPa");

        }

    }


    /**
     * Mass air flow is shown only in slots 1, 2, 5 or 6, truncated to whole g/s.
     */
    @Override
    public void updateMAF(double MAF)
    {
        TextView aux=null;

        if(sensor1==12)
        {
            aux= sensor1CurrVal;
        }
        else if(sensor2==12)
        {
            aux= sensor2CurrVal;
        }

        else if(sensor5==12)
        {
            aux= gear_val;
        }
        else if(sensor6==12)
        {
            aux= sensor6CurrVal;
        }

        if( aux!=null)
        {
            aux.setText(((int) MAF) +"g/s");
        }

    }
}

/*
 * Builds the OBD preference screen from R.xml.obdoptions and wires a listener onto each preference
 * the XML actually contains. Numeric fields show their stored value after the XML summary text.
 * Their listeners accept a change only when it parses, and on failure they write the default back.
 * The gear-count field shows or hides the sixth gear-ratio field. Protocol and Bluetooth lists are
 * filled at runtime from the ObdProtocols enum and the adapter's paired devices. Calibration
 * entries set static flags on OBDFragment and close the hosting activity.
 */
package com.renvaren.dmd2launcher.OBD.Activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.github.pires.obd.enums.ObdProtocols;
import com.renvaren.dmd2launcher.OBD.OBDFragment;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OBDOptionsFrag extends PreferenceFragmentCompat {

    /**
     * Key of the list filled with paired Bluetooth devices. Its stored value is a device MAC
     * address.
     */
    public static final String BLUETOOTH_LIST_KEY = "bluetooth_list_preference";
    /**
     * Key of the protocol list. Its entries and values are ObdProtocols constant names.
     */
    public static final String PROTOCOLS_LIST_KEY = "obd_protocols_preference";

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Every findPreference below returns null when its key is absent from this XML, which is
        // why each block is guarded.
        setPreferencesFromResource(R.xml.obdoptions, s);


        // The same pattern repeats for each numeric field. The XML summary is kept as a label, the
        // stored value or a default is appended, and the listener validates by parsing. Returning
        // true lets the preference save the typed text. Returning false rejects it.
        Preference maxRpmPref = findPreference("max_rpm_value");
        if (maxRpmPref != null) {
            // The label is captured once, so each update rebuilds "label: value" instead of
            // appending to an earlier summary. The XML must give this preference a summary, or
            // toString throws.
            String tempName= maxRpmPref.getSummary().toString();
            // When nothing is stored, the summary reads "label: 9500".
            maxRpmPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("max_rpm_value","9500"));
            maxRpmPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // The parsed value is used only to prove the text is an integer. For example,
                    // "9500" is accepted and shown, while "95a0" throws and lands in the catch.
                    int value = Integer.parseInt(newValue.toString());
                    maxRpmPref.setSummary(tempName+": "+newValue);
                    return true;
                } catch (Exception e) {
                    // Invalid input resets the stored key to "9500" and redisplays it. Because the
                    // listener then returns false, the rejected text is never saved over that
                    // reset.
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("max_rpm_value", "9500").apply();
                    maxRpmPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("max_rpm_value","9500"));
                    return false;
                }
            });
        }

        Preference redlinePref = findPreference("redline_value");
        if (redlinePref != null) {
            String tempName= redlinePref.getSummary().toString();
            // Same handling as max RPM, with a default of 8500.
            redlinePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("redline_value","8500"));
            redlinePref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt(newValue.toString());
                    redlinePref.setSummary(tempName+": "+newValue);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("redline_value", "8500").apply();
                    redlinePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("redline_value","8500"));
                    return false;
                }
            });
        }

        Preference shiftPref = findPreference("shift_value");
        if (shiftPref != null) {
            String tempName= shiftPref.getSummary().toString();
            // Same integer handling, with a default of 6500.
            shiftPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("shift_value","6500"));
            shiftPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt(newValue.toString());
                    shiftPref.setSummary(tempName+": "+newValue);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("shift_value", "6500").apply();
                    shiftPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("shift_value","6500"));
                    return false;
                }
            });
        }

        Preference fuelPref = findPreference("calculated_fuel_level");
        if (fuelPref != null) {
            fuelPref.setOnPreferenceChangeListener((preference, newValue) -> {
                // The preference value is mirrored into the static FusedLocationService.calcFuel
                // field at the moment of change. A checkbox's Boolean value prints as "true" or
                // "false", so this comparison sets the flag to match the box.
                FusedLocationService.calcFuel = newValue.toString().equals("true");
                return true;
            });
        }

        Preference mileagePref = findPreference("obd_mileage");
        if (mileagePref != null) {
            String tempName= mileagePref.getSummary().toString();
            // Same integer handling, with a default of 350.
            mileagePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("obd_mileage","350"));
            mileagePref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt(newValue.toString());
                    mileagePref.setSummary(tempName+": "+newValue);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("obd_mileage", "350").apply();
                    mileagePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("obd_mileage","350"));
                    return false;
                }
            });
        }

        Preference gearsPref = findPreference("number_of_gears");
        // The sixth-ratio preference is looked up before the gear-count listener is created so
        // that the lambda can toggle its visibility.
        Preference gearsSix = findPreference("gear_six_ratio");
        if (gearsPref != null) {
            String tempName= gearsPref.getSummary().toString();
            gearsPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("number_of_gears","6"));
            gearsPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {

                    int value = Integer.parseInt(newValue.toString());
                    // A count below 6 hides the sixth ratio. For example, 5 hides it, while 6 or 8
                    // shows it. Visibility changes only for input that parses.
                    if(value < 6) {
                        if (gearsSix != null)
                            gearsSix.setVisible(false);
                    }else {
                        if (gearsSix != null)
                            gearsSix.setVisible(true);
                    }

                    gearsPref.setSummary(tempName+": "+newValue);
                    return true;
                } catch (Exception e) {
                    // Unparseable input resets the count to "6" but leaves the sixth-ratio
                    // visibility as it was.
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("number_of_gears", "6").apply();
                    gearsPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("number_of_gears","6"));
                    return false;
                }
            });
        }

        Preference minRpmPref = findPreference("start_calculation_min_rpm");
        if (minRpmPref != null) {
            String tempName= minRpmPref.getSummary().toString();
            // Same integer handling, with a default of 1950.
            minRpmPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("start_calculation_min_rpm","1950"));
            minRpmPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt(newValue.toString());
                    minRpmPref.setSummary(tempName+": "+newValue);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("start_calculation_min_rpm", "1950").apply();
                    minRpmPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("start_calculation_min_rpm","1950"));
                    return false;
                }
            });
        }

        // The gear-ratio fields take decimals instead of integers. Gears two to six repeat this
        // block with defaults of 99.337, 73.891, 59.760, 52.447 and 48.231.
        Preference gearOnePref = findPreference("gear_one_ratio");
        if (gearOnePref != null) {
            String tempName= gearOnePref.getSummary().toString();
            gearOnePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_one_ratio","142.857"));
            gearOnePref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // A comma is accepted as the decimal separator. For example, "142,857" parses
                    // as 142.857, and the summary shows the dotted form "142.857".
                    String newString = newValue.toString().replace(",",".");
                    double value = Double.parseDouble(newString);
                    gearOnePref.setSummary(tempName+": "+newString);
                    return true;
                } catch (Exception e) {
                    // Text that still fails to parse, such as "abc", resets the stored ratio to
                    // "142.857" and rejects the change.
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_one_ratio", "142.857").apply();
                    gearOnePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_one_ratio","142.857"));
                    return false;
                }
            });
        }

        Preference gearTwoPref = findPreference("gear_two_ratio");
        if (gearTwoPref != null) {
            String tempName= gearTwoPref.getSummary().toString();
            gearTwoPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_two_ratio","99.337"));
            gearTwoPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    String newString = newValue.toString().replace(",",".");
                    double value = Double.parseDouble(newString);
                    gearTwoPref.setSummary(tempName+": "+newString);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_two_ratio", "99.337").apply();
                    gearTwoPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_two_ratio","99.337"));
                    return false;
                }
            });
        }

        Preference gearThreePref = findPreference("gear_three_ratio");
        if (gearThreePref != null) {
            String tempName= gearThreePref.getSummary().toString();
            gearThreePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_three_ratio","73.891"));
            gearThreePref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    String newString = newValue.toString().replace(",",".");
                    double value = Double.parseDouble(newString);
                    gearThreePref.setSummary(tempName+": "+newString);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_three_ratio", "73.891").apply();
                    gearThreePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_three_ratio","73.891"));
                    return false;
                }
            });
        }

        Preference gearFourPref = findPreference("gear_four_ratio");
        if (gearFourPref != null) {
            String tempName= gearFourPref.getSummary().toString();
            gearFourPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_four_ratio","59.760"));
            gearFourPref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    String newString = newValue.toString().replace(",",".");
                    double value = Double.parseDouble(newString);
                    gearFourPref.setSummary(tempName+": "+newString);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_four_ratio", "59.760").apply();
                    gearFourPref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_four_ratio","59.760"));
                    return false;
                }
            });
        }

        Preference gearFivePref = findPreference("gear_five_ratio");
        if (gearFivePref != null) {
            String tempName= gearFivePref.getSummary().toString();
            gearFivePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_five_ratio","52.447"));
            gearFivePref.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    String newString = newValue.toString().replace(",",".");
                    double value = Double.parseDouble(newString);
                    gearFivePref.setSummary(tempName+": "+newString);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_five_ratio", "52.447").apply();
                    gearFivePref.setSummary(tempName+": "+ PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_five_ratio","52.447"));
                    return false;
                }
            });
        }

        // Initial visibility of the sixth ratio follows the stored gear count. The summary and
        // listener are still set up while it is hidden, so it works once a count of 6 or more
        // reveals it.
        if(gearsSix != null) {
            try {
                int gears = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireContext()).getString("number_of_gears", "6"));
                if (gears < 6) {
                    gearsSix.setVisible(false);
                }
            } catch (Exception e) {
                // A stored count that does not parse is only logged, which leaves the sixth ratio
                // visible.
                Log.v("DMD2", e.toString());
            }
            String tempName = gearsSix.getSummary().toString();
            gearsSix.setSummary(tempName + ": " + PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_six_ratio", "48.231"));
            gearsSix.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    String newString = newValue.toString().replace(",", ".");
                    double value = Double.parseDouble(newString);
                    gearsSix.setSummary(tempName + ": " + newString);
                    return true;
                } catch (Exception e) {
                    PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_six_ratio", "48.231").apply();
                    gearsSix.setSummary(tempName + ": " + PreferencesInstance.getInstance().getPreferences(requireContext()).getString("gear_six_ratio", "48.231"));
                    return false;
                }
            });
        }

        // Entries and values are built from the same list of enum names, so the value stored for
        // an entry is its ObdProtocols constant name. ObdProtocols.valueOf can map that name back
        // to the constant.
        List<CharSequence> protos = new ArrayList<>();
        //Set entries protocols
        ListPreference protocols = findPreference(PROTOCOLS_LIST_KEY);
        for (ObdProtocols p : ObdProtocols.values()) {
            protos.add(p.name());
        }
        if (protocols != null) {
            protocols.setEntries(protos.toArray(new CharSequence[protos.size()]));
            protocols.setEntryValues(protos.toArray(new CharSequence[protos.size()]));
        }

        List<CharSequence> nameentries = new ArrayList<>();
        List<CharSequence> entries = new ArrayList<>();
        //Preference define
        ListPreference bluetoothList = findPreference(BLUETOOTH_LIST_KEY);

        //Get BT adapter
        BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
        //Device doesnt support!
        if (BTAdapter == null) {
            if (bluetoothList != null) {
                // no bt adapters available just add empty
                bluetoothList.setEntries(nameentries.toArray(new CharSequence[nameentries.size()]));
                bluetoothList.setEntryValues(entries.toArray(new CharSequence[entries.size()]));
            }
            // This return also skips the throttle-calibration, how-to and gear-calibration
            // handlers further down, so those entries get no click listeners on devices without
            // Bluetooth.
            return;
        }

        if (bluetoothList != null) {
            bluetoothList.setEntries(new CharSequence[1]);
            bluetoothList.setEntryValues(new CharSequence[1]);

            //Consume the click while Bluetooth is enabled
            bluetoothList.setOnPreferenceClickListener(preference -> BTAdapter.isEnabled());

            //load paired devices
            Set<BluetoothDevice> bondedDevices = BTAdapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    String mac = device.getAddress();
                    String name = device.getName();
                    // Labels and values are appended together, so entry i's "name\nMAC" label
                    // always pairs with value i's MAC.
                    nameentries.add(name + "\n" + mac);
                    entries.add(mac);
                }
            }
            //put data into Preference View
            bluetoothList.setEntries(nameentries.toArray(new CharSequence[nameentries.size()]));
            bluetoothList.setEntryValues(entries.toArray(new CharSequence[entries.size()]));
        }

        // A click raises OBDFragment.calibrateTB and finishes the hosting activity, so the user
        // leaves settings with the flag set.
        Preference calibrate = findPreference("calibrate_throttle");
        if (calibrate != null) {
            calibrate.setOnPreferenceClickListener(preference -> {
                OBDFragment.calibrateTB=true;
                requireActivity().finish();
                return true;
            });
        }

        Preference howtocalibrategears = findPreference("how_to_gears_obd");
        if (howtocalibrategears != null) {
            howtocalibrategears.setOnPreferenceClickListener(preference -> {
                try {
                    // An Intent.ACTION_VIEW on the guide URL opens it in whatever app handles
                    // links. If no app can handle it, the exception is printed, and the click
                    // still counts as handled.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example/calculate-gear-ratios/")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            });
        }

        Preference calibrategears = findPreference("calibrate_gear_ratios");
        if (calibrategears != null) {
            calibrategears.setOnPreferenceClickListener(preference -> {
                // Works like throttle calibration, but raises OBDFragment.calibrateGear.
                OBDFragment.calibrateGear=true;
                requireActivity().finish();
                return true;
            });
        }

    }
}

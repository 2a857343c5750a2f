/*
 * Builds the OBD settings screen from R.xml.obd_settings, stored in a per-profile shared
 * preferences file. Two list preferences are filled at runtime: the Bluetooth device list from the
 * adapter's bonded devices, and the protocol list from every ObdProtocols constant. The device
 * list always starts with a "None" entry stored as the empty string. If permission, the adapter or
 * paired devices are missing, that is the only entry and a click shows a toast giving the reason.
 * Throttle calibration and the calculated fuel-level switch are sent as action strings to the
 * ItemViewModel passed to setViewModel.
 */
package com.renvaren.dmd2launcher.OBD.Settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.github.pires.obd.enums.ObdProtocols;
import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;
import com.renvaren.dmd2launcher.Utils.BluetoothUtil;

import java.util.ArrayList;
import java.util.Set;

public class ObdSettingsFragment extends PreferenceFragmentCompat {

    private ItemViewModel viewModel;

    /**
     * This must be set before the calibration or fuel-level items are used, otherwise their
     * listeners do nothing.
     */
    public void setViewModel(ItemViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        String profileName = Main.PREFERENCES_PROFILE_NAME;
        PreferenceManager preferenceManager = getPreferenceManager();

        String PREFERENCES_NAME_PREFIX = "com.renvaren.dmd2launcher_";
        String PREFERENCES_NAME_POST_FIX = "_preferences";
        // For example, profile "p1" gives the file "com.renvaren.dmd2launcher_p1_preferences".
        // The name must be set before setPreferencesFromResource so the preferences read and write
        // this file.
        preferenceManager.setSharedPreferencesName(PREFERENCES_NAME_PREFIX + profileName + PREFERENCES_NAME_POST_FIX);
        // The file is private to the app. This too must be set before the preferences are
        // inflated.
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        setPreferencesFromResource(R.xml.obd_settings, rootKey);

        // Either lookup below may return null if the XML lacks the key. Each use is guarded, so
        // the rest of the screen still builds.
        ListPreference listPreference = findPreference("bluetooth_list_preference");

        ArrayList<CharSequence> mEntryValues = new ArrayList<>(); // Device addresses
        ArrayList<CharSequence> mEntries = new ArrayList<>();     // Device names
        // Entries and values are parallel lists: index 0 pairs the "None" label with an empty
        // address, and each device adds its name and address at the same index.
        mEntries.add("None");
        mEntryValues.add("");

        // --- BLUETOOTH_CONNECT permission (Android 12+) ---
        if (Build.VERSION.SDK_INT >= 31 &&
                ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {

            if (listPreference != null) {
                listPreference.setEntries(mEntries.toArray(new CharSequence[0]));
                listPreference.setEntryValues(mEntryValues.toArray(new CharSequence[0]));

                // The click listener is attached only in the three fallback branches. A normal
                // device list gets none.
                listPreference.setOnPreferenceClickListener(preference -> {
                    Toast.makeText(requireContext(), "No BT Connect Permission!", Toast.LENGTH_SHORT).show();
                    return true;
                });
            }

        } else {
            // --- Missing or disabled Bluetooth adapter ---
            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(requireContext());

            // A null adapter and a disabled adapter are handled alike: only "None" is shown, with
            // its own toast.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                if (listPreference != null) {
                    listPreference.setEntries(mEntries.toArray(new CharSequence[0]));
                    listPreference.setEntryValues(mEntryValues.toArray(new CharSequence[0]));

                    listPreference.setOnPreferenceClickListener(preference -> {
                        Toast.makeText(requireContext(), "No BT Adapter! Is BT enabled?", Toast.LENGTH_SHORT).show();
                        return true;
                    });
                }
            } else {
                // --- Paired devices ---
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                // A null or empty bonded set falls to the branch below rather than producing a
                // list with just "None" and no click hint.
                if (pairedDevices != null && !pairedDevices.isEmpty()) {
                    for (BluetoothDevice device : pairedDevices) {
                        String address = device.getAddress();
                        // A null address is stored as "unknown", and a null name falls back to the
                        // address, so every label and value is non-null.
                        if (address == null) {
                            address = "unknown";
                        }
                        String name = device.getName();
                        if (name == null) {
                            name = address;
                        }

                        mEntries.add(name);
                        mEntryValues.add(address);
                    }

                    if (listPreference != null) {
                        listPreference.setEntries(mEntries.toArray(new CharSequence[0]));
                        listPreference.setEntryValues(mEntryValues.toArray(new CharSequence[0]));
                    }

                } else {
                    // No paired devices
                    if (listPreference != null) {
                        listPreference.setEntries(mEntries.toArray(new CharSequence[0])); // "None"
                        listPreference.setEntryValues(mEntryValues.toArray(new CharSequence[0]));

                        listPreference.setOnPreferenceClickListener(preference -> {
                            Toast.makeText(requireContext(), "No BT Paired Devices!", Toast.LENGTH_SHORT).show();
                            return true;
                        });
                    }
                }
            }
        }

        ArrayList<CharSequence> list = new ArrayList<>();
        // Entries and values are both the enum constant names. The stored preference is therefore
        // a constant name that ObdProtocols.valueOf can map back.
        ListPreference preference =findPreference("obd_protocols_preference");
        ObdProtocols[] protocols = ObdProtocols.values();
        for (ObdProtocols protocol : protocols) {
            list.add(protocol.name());
        }

        if(preference!=null){
            preference.setEntries(list.toArray(new CharSequence[0]));
            preference.setEntryValues(list.toArray(new CharSequence[0]));
        }

        Preference p =findPreference("calibrate_throttle");
        if(p!=null) {
            // The action is sent only when a view model is set, but the click counts as handled
            // either way.
            p.setOnPreferenceClickListener(preference1 -> {
                if (viewModel != null) {
                    viewModel.doAction("obd_tb_calibration");
                }
                return true;
            });
        }

        Preference preferenceCalculated =findPreference("calculated_fuel_level");
        if(preferenceCalculated!=null) {
            preferenceCalculated.setOnPreferenceChangeListener((preference1, newValue) -> {

                // The view model is captured at change time, so the delayed action goes to that
                // instance even if the field is replaced or nulled before it runs.
                final ItemViewModel currentViewModel = viewModel;
                if (newValue.toString().equals("true")) {

                    // The action is posted to the main thread 500 ms later, so it runs after the
                    // new value is stored. Any newValue other than the text "true" takes the off
                    // path.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        if (currentViewModel != null) {
                            currentViewModel.doAction("set_calculated_fuel_level_on");
                        }

                    }, 500);


                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        if (currentViewModel != null) {
                            currentViewModel.doAction("set_calculated_fuel_level_off");
                        }
                    }, 500);

                }

                // Returning true lets the preference store newValue. Returning false would reject
                // the change.
                return true;
            });
        }
    }

    @Override
    public void onDestroy() {
        // Clears the view model before dropping the reference. A later fragment needs setViewModel
        // called again for its listeners to act.
        if(viewModel != null) {
            viewModel.clear$lifecycle_viewmodel_release();
        }
        viewModel = null;
        super.onDestroy();
    }
}

/*
 * Settings screen for the app. onCreatePreferences inflates the preference XML, then wires the
 * Fahrenheit switch, the terrain speed and odometer options, and the OEM registration check.
 * onResume wires the GPS threshold options, links to the menu sorter and shop screens, external
 * web links and the version summary. Change listeners copy each new value into static fields on
 * MainActivity or FusedLocationService so it applies at once. Returning true lets the preference
 * system save the value as well. The OEM check asks a web service whether this device's ID is
 * enabled, and stores the answer in shared preferences.
 */
package com.renvaren.dmd2launcher.Preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Preferences.Activities.Shop;
import com.renvaren.dmd2launcher.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalPreferences extends PreferenceFragmentCompat {

    /**
     * Runs on every resume. Setting a listener replaces the previous one, so repeated resumes do
     * not stack handlers.
     */
    @Override
    public void onResume() {
        super.onResume();

        Preference minDisplacement = findPreference("gps_min_displacement");
        Preference minSpeed = findPreference("gps_min_speed");
        Preference minAccuracy = findPreference("gps_min_accuracy");

        // newValue is the entered text and must parse as a double. For example "15" becomes 15.0
        // in FusedLocationService.minDistance. The two thresholds below work the same way.
        if (minDisplacement != null) {
            minDisplacement.setOnPreferenceChangeListener((preference, newValue) -> {
                FusedLocationService.minDistance = Double.parseDouble(newValue.toString());
                return true;
            });
        }
        if (minSpeed != null) {
            minSpeed.setOnPreferenceChangeListener((preference, newValue) -> {
                FusedLocationService.minSpeed = Double.parseDouble(newValue.toString());
                return true;
            });
        }
        if (minAccuracy != null) {
            minAccuracy.setOnPreferenceChangeListener((preference, newValue) -> {
                FusedLocationService.minAccuracy = Double.parseDouble(newValue.toString());
                return true;
            });
        }

        // Opens BottomMenuSorter, where the bottom-menu order is edited.
        Preference organizeMenu = findPreference("organize_menu");
        if (organizeMenu != null) {
            organizeMenu.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(requireActivity(), BottomMenuSorter.class);
                startActivity(intent);
                return true;
            });
        }

        // The summary is the localized label followed by a version string written into the code,
        // not one read from the installed package.
        Preference appVersion = findPreference("app_version");
        if (appVersion != null) {
            appVersion.setSummary(getResources().getString(R.string.app_installed_version) + " 2.77");
        }

        // Each link option below opens its address with ACTION_VIEW. Exceptions, such as no app
        // able to handle the link, are caught and printed so the settings screen stays open.
        Preference thorkWebsite = findPreference("thork_website");
        if (thorkWebsite != null) {
            thorkWebsite.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.parts-vendor.example/"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }

        Preference dmd2Website = findPreference("dmd2_website");
        if (dmd2Website != null) {
            dmd2Website.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.app-vendor.example"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }

        Preference facebook_page = findPreference("facebook_page");
        if (facebook_page != null) {
            facebook_page.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/example-page"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }

        Preference facebook_group = findPreference("facebook_group");
        if (facebook_group != null) {
            facebook_group.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/groups/example-group"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }

        Preference adv_thread = findPreference("adv_thread");
        if (adv_thread != null) {
            adv_thread.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://advrider.com/f/threads/example-thread.1/page-1"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }

        // Opens the Shop activity inside the app.
        Preference dmd2Shop = findPreference("preference_shop");
        if (dmd2Shop != null) {
            dmd2Shop.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(requireActivity(), Shop.class);
                startActivity(intent);
                return true;
            });
        }
    }

    /**
     * The XML must be inflated first, or every findPreference below would return null.
     */
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.global_preferences, rootKey);


        // The switch delivers a Boolean. Comparing its text to "true" sets the global flag right
        // away.
        SwitchPreferenceCompat fahrenheit = findPreference("fahrenheit");
        if (fahrenheit != null) {
            fahrenheit.setOnPreferenceChangeListener((preference, newValue) -> {
                MainActivity.usefahrenheit = newValue.toString().equals("true");
                return true;
            });
        }

        final SwitchPreferenceCompat terrain_command_odo = findPreference("terrain_command_odo");
        final ListPreference terrain_current_speed_mode = findPreference("terrain_current_speed_mode");
        final ListPreference terrain_odo_mode = findPreference("terrain_odo_mode");

        // Matches the enabled state of both lists to the stored switch state. If the switch is
        // missing, the lists are disabled.
        if (terrain_command_odo != null && terrain_command_odo.isChecked()) {
            if ((terrain_current_speed_mode != null) && (terrain_odo_mode != null)) {
                terrain_current_speed_mode.setEnabled(true);
                terrain_odo_mode.setEnabled(true);
            }
        } else if (terrain_current_speed_mode != null && terrain_odo_mode != null) {
            terrain_current_speed_mode.setEnabled(false);
            terrain_odo_mode.setEnabled(false);
        }

        if (terrain_command_odo != null) {
            // Switching on enables both lists and loads their current values. For example, a
            // stored speed mode of "2" sets terrain_speed_mode to 2. Switching off sets both modes
            // to 0 and disables the lists.
            terrain_command_odo.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue.toString().equals("true")) {
                    if ((terrain_current_speed_mode != null) && (terrain_odo_mode != null)) {
                        terrain_current_speed_mode.setEnabled(true);
                        terrain_odo_mode.setEnabled(true);
                        FusedLocationService.terrain_speed_mode = Integer.parseInt(terrain_current_speed_mode.getValue());
                        FusedLocationService.terrain_odo_mode = Integer.parseInt(terrain_odo_mode.getValue());
                    }
                } else {
                    FusedLocationService.terrain_speed_mode = 0;
                    FusedLocationService.terrain_odo_mode = 0;
                    if ((terrain_current_speed_mode != null) && (terrain_odo_mode != null)) {
                        terrain_current_speed_mode.setEnabled(false);
                        terrain_odo_mode.setEnabled(false);
                    }
                }
                return true;
            });
        }
        // The lists are disabled while the switch is off, so in practice these listeners only fire
        // while terrain mode is on.
        if (terrain_current_speed_mode != null) {
            terrain_current_speed_mode.setOnPreferenceChangeListener((preference, newValue) -> {
                FusedLocationService.terrain_speed_mode = Integer.parseInt(newValue.toString());
                return true;
            });
        }
        if (terrain_odo_mode != null) {
            terrain_odo_mode.setOnPreferenceChangeListener((preference, newValue) -> {
                FusedLocationService.terrain_odo_mode = Integer.parseInt(newValue.toString());
                return true;
            });
        }

        // This file name is the same one the default preference store uses. The editor is made
        // once and reused later by the asynchronous response handler.
        SharedPreferences prefs = requireActivity().getSharedPreferences(requireActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        final Preference oem_check = findPreference("oem_check");

        // The flag is read only when the screen is created. Once it is true, no click handler is
        // attached and the summary just reports success.
        boolean oem_ready = prefs.getBoolean("OEMREGISTER", false);
        if (oem_check != null) {
            if (!oem_ready) {
                oem_check.setOnPreferenceClickListener(preference -> {
                    // Only these two model strings go on to the online check. Every other device
                    // is told it is not compatible.
                    if (Build.MODEL.equals("SM-T290") || Build.MODEL.equals("SM-T220")) {
                        // The device's ANDROID_ID identifies it. The not-registered text is shown
                        // at once, before any response arrives.
                        String uuid = Settings.Secure.getString(requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                        oem_check.setSummary("ID not registered, request manufacturer to register: " + uuid);

                        // A new request queue is created on every click.
                        RequestQueue queue = Volley.newRequestQueue(requireActivity());

                        // The query filters registrations by the device ID.
                        String url = "https://app-vendor.example/oem/api/collections/get/registrations?token=YOUR_API_TOKEN&filter[deviceid]=" + uuid;

                        // Request a string response from the provided URL.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                response -> {
                                    try {
                                        // The response must be a JSON object with an "entries"
                                        // array. An empty array means the ID is not registered.
                                        JSONObject json_response = new JSONObject(response);
                                        JSONArray entries = json_response.getJSONArray("entries");
                                        if (entries.length() == 0) {
                                            oem_check.setSummary("ID not registered, request manufacturer to register: " + uuid);
                                        } else {
                                            // Every entry writes and applies the flag, so the last
                                            // entry wins. For entries with enable "true" then
                                            // "false", the result is false and the not-registered
                                            // text.
                                            for (int i = 0; i < entries.length(); i++) {
                                                JSONObject current_object = entries.getJSONObject(i);
                                                String enabledStatus = current_object.getString("enable");
                                                if (enabledStatus.equals("true")) {
                                                    oem_check.setSummary("Device is registered successfully, please restart app.");
                                                    edit.putBoolean("OEMREGISTER", true);
                                                } else {
                                                    oem_check.setSummary("ID not registered, request manufacturer to register: " + uuid);
                                                    edit.putBoolean("OEMREGISTER", false);
                                                }
                                                edit.apply();
                                            }

                                        }
                                    } catch (JSONException e) {
                                        // Malformed JSON or a missing field shows the same message
                                        // as a network failure.
                                        Log.v("REGISTRATION", e.toString());
                                        oem_check.setSummary("Error connecting to server");
                                    }


                                }, error -> oem_check.setSummary("Error connecting to server"));

                        // Sends the request. A network error reaches the error handler and shows
                        // the connection message.
                        queue.add(stringRequest);

                    } else {
                        oem_check.setSummary("Device not compatible with any OEM type.");
                    }
                    // Reports the click as handled whether or not a request was sent.
                    return true;
                });
            } else {
                // A success stored earlier shows here. A new registration only shows after the
                // screen is created again.
                oem_check.setSummary("Device is registered successfully");
            }
        }
    }
}

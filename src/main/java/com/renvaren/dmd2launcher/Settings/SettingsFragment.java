/*
 * Builds the settings screen from the global_settings XML, bound to the current profile's
 * preferences file, and turns many clicks and value changes into command strings posted to the
 * shared ItemViewModel for its observers to act on. Several change handlers post their command 250
 * or 500 ms later on the main looper, after the listener has returned. Entries are hidden or
 * removed by device name, OS level, a store flag or license state, and some of those flags come
 * from the package's default preferences file rather than the profile file. The paired-Bluetooth
 * list is rebuilt at creation and on every resume, and a language dialog built from asset locales
 * saves the choice and recreates the activity.
 */
package com.renvaren.dmd2launcher.Settings;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.Map.Downloader.DownloaderManager;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.LicenseChecks;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.Utils.BluetoothUtil;
import com.renvaren.dmd2launcher.Utils.Information;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Receives the command strings. It is null before setViewModel and after onDestroy, which is
     * why each delayed callback checks it before posting.
     */
    private ItemViewModel viewModel;
    /**
     * Device picker behind notification_remote_ios_device_select: entries are device names and
     * values are Bluetooth addresses. It is null if the XML lacks that key.
     */
    private ListPreference listBtDevices;

    /**
     * The model is a plain field, so it must be set on each new instance; Settings.loadView does
     * so right after construction. An instance the fragment manager rebuilds by itself keeps it
     * null.
     */
    public void setViewModel(ItemViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Runs on each fragment creation. It binds storage, inflates the XML, then wires each
     * preference found by key, skipping any key the XML does not contain.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        /* Ensure this fragment is reading shared prefs from the profile-specific preferences file */
        getPreferenceManager().setSharedPreferencesName("com.renvaren.dmd2launcher_" + Main.PREFERENCES_PROFILE_NAME + "_" + "preferences");
        // The file name and mode must be set before setPreferencesFromResource, so the inflated
        // preferences bind to the profile file. For profile "x" the file is
        // "com.renvaren.dmd2launcher_x_preferences".
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        setPreferencesFromResource(R.xml.global_settings, rootKey);

        // Set summary for "select_app_language" preference
        androidx.preference.Preference languagePref = findPreference("select_app_language");
        // The summary shows the stored app_language in its own language. With nothing stored it
        // falls back to the default locale's language, e.g. "fr" gives "français".
        if (languagePref != null) {
            // Get current language from preferences or system default
            String currentLang = getPreferenceManager().getSharedPreferences()
                    .getString("app_language", Locale.getDefault().getLanguage());
            Locale currentLocale = new Locale.Builder().setLanguage(currentLang).build();
            languagePref.setSummary(currentLocale.getDisplayName(currentLocale));

            // Add click listener to show language selection dialog
            languagePref.setOnPreferenceClickListener(preference -> {
                // The preference is passed along so the dialog can refresh its summary after a
                // choice; returning true consumes the click.
                showLanguageSelectionDialog(languagePref);
                return true;
            });
        }

        androidx.preference.Preference backupNow = findPreference("backup_now");
        if (backupNow != null)
        {
            backupNow.setOnPreferenceClickListener(preference -> {
                // Each click posts a fixed command string. With no model set the click is still
                // consumed but nothing happens.
                if (viewModel != null) viewModel.doAction("backupNow");
                return true;
            });
        }

        androidx.preference.Preference importNow = findPreference("import_now");
        if (importNow != null)
        {
            importNow.setOnPreferenceClickListener(preference -> {
                if (viewModel != null) viewModel.doAction("importNow");
                return true;
            });
        }

        androidx.preference.Preference setupRemoteController = findPreference("setup_remote_controller");
        if (setupRemoteController != null)
        {
            setupRemoteController.setOnPreferenceClickListener(preference -> {
                if (viewModel != null) viewModel.doAction("set_controller");
                return true;
            });
        }

        androidx.preference.Preference setupPowerbox = findPreference("setup_powerbox");
        if (setupPowerbox != null)
        {
            setupPowerbox.setOnPreferenceClickListener(preference -> {
                if (viewModel != null) viewModel.doAction("show_powerbox_settings");
                return true;
            });
        }


        androidx.preference.Preference manageUserProfiles = findPreference("manage_user_profiles");
        if (manageUserProfiles != null)
        {
            manageUserProfiles.setOnPreferenceClickListener(preference -> {
                if (viewModel != null) viewModel.doAction("show_profile_dialog");

                return true;
            });
        }

        androidx.preference.Preference userProfilesAskOnStart = findPreference("user_profiles_ask_on_start");
        if (userProfilesAskOnStart != null)
        {
            userProfilesAskOnStart.setOnPreferenceChangeListener((preference, newValue) -> {

                // For a switch newValue is a Boolean, so toString yields exactly "true" or
                // "false", which selects one of the two commands.
                String newString = newValue.toString();
                if (newString.equals("true"))
                {
                    if (viewModel != null) viewModel.doAction("show_profile_true");
                }else{
                    if (viewModel != null) viewModel.doAction("show_profile_false");
                }
                // Returning true lets the preference save the new value. Every change listener
                // here does the same, except the storage one, which can refuse the change.
                return true;
            });
        }

        androidx.preference.Preference setupTpms = findPreference("setup_tpms");
        if (setupTpms != null)
        {
            setupTpms.setOnPreferenceClickListener(preference -> {
                viewModel.doAction("show_setup_tpms");
                return true;
            });
        }


        androidx.preference.Preference colorTheme = findPreference("color_theme");
        if (colorTheme != null)
        {
            colorTheme.setOnPreferenceChangeListener((preference, newValue) -> {
                // The command is posted 500 ms later on the main thread, after this listener has
                // returned and the preference has saved the new value. The saved theme is
                // therefore already in place when the command arrives.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (viewModel != null) viewModel.doAction("set_color_theme");
                }, 500);


                return true;
            });
        }

        androidx.preference.Preference accentColor = findPreference("accent_color");
        if (accentColor != null)
        {
            accentColor.setOnPreferenceChangeListener((preference, newValue) -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Same delayed pattern as the colour theme: the accent value is saved before
                    // set_accent_color is posted.
                    if (viewModel != null) viewModel.doAction("set_accent_color");
                }, 500);

                return true;
            });
        }

        androidx.preference.Preference updateCheckNow = findPreference("update_check_now");
        if (updateCheckNow != null)
        {
            updateCheckNow.setOnPreferenceClickListener(preference -> {
                if (viewModel != null) viewModel.doAction("update_check_now");
                return true;
            });
        }

        try {
            // Unlike the preferences above, this reads the package's default file, named
            // "<package>_preferences", not the profile file. A missing flag counts as true, so the
            // non-store category is removed unless the flag was stored as false.
            SharedPreferences prefs = requireContext().getSharedPreferences(requireContext().getPackageName() + "_" + "preferences", Context.MODE_PRIVATE);
            boolean isPlayStore = prefs.getBoolean("is_play_store_device", true);

            if (isPlayStore)
            {
                PreferenceCategory category = (PreferenceCategory) findPreference("settings_non_play_store_devices_cat");
                if (category != null)
                {
                    getPreferenceScreen().removePreference(category);
                }

            }

        } catch (Exception e) {
            // Any exception in this block is only logged at verbose level, and the category then
            // stays on screen.
            Log.v("PreferencesCheck", "Exception: " + e.getMessage());
        }

        androidx.preference.Preference orientationLocked = findPreference("locked_screen_orientation");
        if (orientationLocked != null)
        {
            //Orientation is fixed on this device doesnt matter
            if (Information.getDeviceName().contains("F2R Y1000"))
            {

                // The device-name test is a substring match, so any name containing that text
                // hides the preference; all other devices get the listener below.
                orientationLocked.setVisible(false);

            }else{
                orientationLocked.setOnPreferenceChangeListener((preference, newValue) -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Posted after 250 ms, once the listener has returned and the new lock
                        // value is saved.
                        if (viewModel != null) viewModel.doAction("set_orientation_lock");
                    }, 250);

                    return true;
                });
            }
        }

        androidx.preference.Preference notifications = findPreference("notification_popup");
        if (notifications != null)
        {
            // Only switching on triggers the access check; switching off just saves false.
            notifications.setOnPreferenceChangeListener((preference, newValue) -> {
                String newString = newValue.toString();
                if (newString.equals("true"))
                {
                    // Taken while attached: settings can be closed before the delayed check runs.
                    final android.app.Activity activity = requireActivity();
                    // After 500 ms the secure setting that lists enabled notification listeners is
                    // searched for this app's NotificationService component. If it is missing, or
                    // the setting is null, the system screen for notification listener access is
                    // opened.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        ComponentName cn = new ComponentName(activity, NotificationService.class);
                        String flat = android.provider.Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
                        // This is a plain substring test for the component's flattened name inside
                        // the stored list.
                        final boolean enabled = flat != null && flat.contains(cn.flattenToString());
                        if(!enabled){
                            activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        }
                    }, 500);
                }

                return true;
            });
        }

        androidx.preference.Preference notificationAppsSelection = findPreference("notification_apps_selection");
        if (notificationAppsSelection != null)
        {
            notificationAppsSelection.setOnPreferenceClickListener(preference -> {
                viewModel.doAction("apps_selection");
                return true;
            });
        }

        androidx.preference.Preference organizeMenu = findPreference("organize_menu");
        if (organizeMenu != null)
        {
            organizeMenu.setOnPreferenceClickListener(preference -> {
                viewModel.doAction("menu_edit");
                return true;
            });
        }

        androidx.preference.Preference useSdCard = findPreference("use_sd_card_storage");
        // From Android 11 (API 30) the SD-card option is disabled and hidden, and its category is
        // removed. The listener below is still attached, but the preference is no longer shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (useSdCard != null)
            {
                useSdCard.setEnabled(false);
                useSdCard.setVisible(false);
                PreferenceCategory cat = (PreferenceCategory) findPreference("map_storage_location_cat_title");
                if (cat != null) getPreferenceScreen().removePreference(cat);
            }
        }

        if (useSdCard != null)
        {
            useSdCard.setOnPreferenceChangeListener((preference, newValue) -> {
                // While a download is active the change is refused. A toast explains why, and
                // returning false leaves the old value saved.
                if (DownloaderManager.DOWNLOADS_ACTIVE)
                {
                    Toast.makeText(getContext(), getString(R.string.map_storage_location_change_error), Toast.LENGTH_LONG).show();
                    return false;
                }
                String newString = newValue.toString();
                if (newString.equals("true"))
                {
                    // Each direction posts its own command after 500 ms, once the new value is
                    // saved.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (viewModel != null) viewModel.doAction("map_storage_location_on");
                    }, 500);
                }else{
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (viewModel != null) viewModel.doAction("map_storage_location_off");
                    }, 500);
                }
                return true;
            });
        }

        PreferenceCategory dmdPreferences = (PreferenceCategory) findPreference("dmd_device_specific");
        if (dmdPreferences != null)
        {
            // Hidden on every device: the category stays in the screen but is never shown.
            dmdPreferences.setVisible(false);
        }

        // May be null; populateIOSDeviceList guards each use of it.
        listBtDevices = (ListPreference) findPreference("notification_remote_ios_device_select");


        SwitchPreferenceCompat ios = (SwitchPreferenceCompat) findPreference("notification_remote_ios");
        if (ios != null)
        {
            // Switching on posts ios_selected and switching off posts disable_ios_notification,
            // both after 500 ms. Picking a device in the list also posts ios_selected.
            ios.setOnPreferenceChangeListener((preference, newValue) -> {
                String newString = newValue.toString();
                if (newString.equals("true"))
                {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (viewModel != null) viewModel.doAction("ios_selected");
                    }, 500);

                }else{
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (viewModel != null) viewModel.doAction("disable_ios_notification");
                    }, 500);
                }
                return true;
            });
        }

        // Filled here so the list has entries when first shown, and filled again on every
        // onResume.
        populateIOSDeviceList();

        androidx.preference.Preference about = findPreference("app_version");
        if (about != null)
        {
            // The summary is the localized label followed by a version string fixed in the code.
            about.setSummary(getResources().getString(R.string.settings_app_installed_version) + " " + "3.00276");
        }

        /*******************************************************************************************
         * App website (when clicked, will open a browser to this link)
         ******************************************************************************************/
        androidx.preference.Preference thorkSite = findPreference("thork_website");
        if (thorkSite != null)
        {
            thorkSite.setOnPreferenceClickListener(preference -> {
                // If starting the viewer fails, for example because no app handles ACTION_VIEW for
                // the link, the error is printed and the click is still consumed. The other link
                // entries below follow the same pattern.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-maker.example/"));
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }


        /*******************************************************************************************
         * Device vendor website, only shown on that vendor's device
         ******************************************************************************************/
        androidx.preference.Preference tripltekSite = findPreference("tripltek_website");
        if (tripltekSite != null)
        {
            // Exact name match here, unlike the substring test used for orientation. On any other
            // device the entry is hidden and gets no listener.
            if (Information.getDeviceName().equals("TRIPLTEK T93"))
            {
                tripltekSite.setOnPreferenceClickListener(preference -> {
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.device-vendor.example"));
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                });
            }else{
                tripltekSite.setVisible(false);
            }
        }

        /*******************************************************************************************
         * Redeem License
         ******************************************************************************************/
        androidx.preference.Preference redeemLicense = findPreference("redeem_license");
        if (redeemLicense != null)
        {
            // Shown only when the device may carry that edition and no activation has been stored.
            // Otherwise it is hidden, whatever visibility the XML sets.
            if (LicenseChecks.isDeviceWithPossibleDMDEdition() && !GOT_ANY_PURCHASE())
            {
                redeemLicense.setVisible(true);
                redeemLicense.setOnPreferenceClickListener(preference -> {
                    viewModel.doAction("dmd2_edition_activate");
                    return true;
                });
            }else{
                redeemLicense.setVisible(false);
            }
        }


        /*******************************************************************************************
         * Navigation app website
         ******************************************************************************************/
        androidx.preference.Preference newDmd2Site = findPreference("dmd2_website");
        if (newDmd2Site != null)
        {
            newDmd2Site.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.nav-app.example"));
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }


        /*******************************************************************************************
         * Facebook page
         ******************************************************************************************/
        androidx.preference.Preference facebook = findPreference("facebook_page");
        if (facebook != null)
        {
            facebook.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page"));
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }


        /*******************************************************************************************
         * Facebook group
         ******************************************************************************************/
        androidx.preference.Preference facebookGroup = findPreference("facebook_group");
        if (facebookGroup != null)
        {
            facebookGroup.setOnPreferenceClickListener(preference -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/example.group"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        }
    }

    /**
     * Reads an activation flag from the package's default preferences file, not the profile file,
     * so the answer is the same for every profile; a missing flag means false. requireActivity
     * throws if the fragment is detached.
     */
    private boolean GOT_ANY_PURCHASE()
    {
        SharedPreferences purchasePrefs = requireActivity().getSharedPreferences(requireActivity().getPackageName() + "_" + "preferences", Context.MODE_PRIVATE);
        return  purchasePrefs.getBoolean("dmd2_edition_activated_thork", false);
    }

    /**
     * Builds parallel lists of names and values that start with a "None" entry. Each early exit
     * (missing permission, no adapter or adapter off, no paired devices) leaves only that entry
     * and sets a toast on click. The full path lists every bonded device and posts ios_selected
     * when a real device is picked.
     */
    private void populateIOSDeviceList()
    {
        ArrayList names = new ArrayList<>();
        ArrayList mac = new ArrayList<>();

        // Index 0 pairs "None" with an empty value, which the change listener below treats as no
        // device chosen.
        names.add("None");
        mac.add("");

        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            if (listBtDevices != null)
            {
                listBtDevices.setEntries((CharSequence[]) names.toArray(new CharSequence[1]));
                listBtDevices.setEntryValues((CharSequence[]) mac.toArray(new CharSequence[1]));
                // Returning true from the click listener consumes the click, so the list dialog
                // stays closed and only the toast appears.
                listBtDevices.setOnPreferenceClickListener(preference -> {
                    Toast.makeText(requireContext(), "No BT Connect Permission!", Toast.LENGTH_SHORT).show();
                    return true;
                });
            }
            return;
        }


        // On Android 12 (API 31) and later, BLUETOOTH_CONNECT must also be granted before bonded
        // devices are read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (listBtDevices != null)
                {
                    listBtDevices.setEntries((CharSequence[]) names.toArray(new CharSequence[1]));
                    listBtDevices.setEntryValues((CharSequence[]) mac.toArray(new CharSequence[1]));
                    listBtDevices.setOnPreferenceClickListener(preference -> {
                        Toast.makeText(requireContext(), "No BT Connect Permission!", Toast.LENGTH_SHORT).show();
                        return true;
                    });
                }
                return;
            }

        }


        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(requireContext());
        // A missing adapter and one that is switched off both end with the None-only list.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            if (listBtDevices != null)
            {
                listBtDevices.setEntries((CharSequence[]) names.toArray(new CharSequence[1]));
                listBtDevices.setEntryValues((CharSequence[]) mac.toArray(new CharSequence[1]));
                listBtDevices.setOnPreferenceClickListener(preference -> {
                    Toast.makeText(requireContext(), "No BT Adapter! Is BT enabled?", Toast.LENGTH_SHORT).show();
                    return true;
                });
            }
            return;
        }

        // Bonded devices are those already paired, not devices in range.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices == null || pairedDevices.isEmpty())
        {
            if (listBtDevices != null)
            {
                listBtDevices.setEntries((CharSequence[]) names.toArray(new CharSequence[1]));
                listBtDevices.setEntryValues((CharSequence[]) mac.toArray(new CharSequence[1]));
                listBtDevices.setOnPreferenceClickListener(preference -> {
                    Toast.makeText(requireContext(), "No BT Paired Devices!", Toast.LENGTH_SHORT).show();
                    return true;
                });
            }
            return;

        }

        // Missing data falls back in steps: no address gives "unknown" and no name gives the
        // address, so a nameless device is listed by its address.
        for (BluetoothDevice bt : pairedDevices) {
            String address = bt.getAddress();
            if (address == null) address = "unknown";

            String name = bt.getName();
            if (name == null) name = address;

            names.add(name);
            mac.add(address);
        }

        if (listBtDevices != null)
        {
            // The zero-length array lets toArray size the result; e.g. two paired devices give
            // three entries, counting None.
            listBtDevices.setEntries((CharSequence[]) names.toArray(new CharSequence[0]));
            listBtDevices.setEntryValues((CharSequence[]) mac.toArray(new CharSequence[0]));
            listBtDevices.setOnPreferenceChangeListener((preference, newValue) -> {

                String newString = newValue.toString();
                // Any non-empty value is an address or "unknown". Choosing None saves the empty
                // value and posts no command.
                if (!newString.isEmpty())
                {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (viewModel != null) viewModel.doAction("ios_selected");
                    }, 500);
                }

                Log.v("iPhoneConnect", "Preference Selected: " + newValue);

                return true;
            });
        }

    }


    @Override
    public void onResume() {
        // Rebuilding here picks up devices paired, Bluetooth switched on or permissions granted
        // while the user was away from this screen.
        super.onResume();
        populateIOSDeviceList();
    }

    @Override
    public void onDestroy() {
        // With the model cleared, any delayed callback still pending finds it null and skips its
        // post.
        viewModel = null;
        listBtDevices = null;
        super.onDestroy();
    }


    // Supported language codes
    private static final String[] SUPPORTED_LANG_CODES = {
            "en",  // English
            "ca",  // Catalan
            "cs",  // Czech
            "da",  // Danish
            "de",  // German
            "es",  // Spanish
            "fr",  // French
            "hr",  // Croatian
            "hu",  // Hungarian
            "it",  // Italian
            "ja",  // Japanese
            "lt",  // Lithuanian
            "nb",  // Norwegian Bokmål
            "nl",  // Dutch
            "pl",  // Polish
            "pt",  // Portuguese
            "ru",  // Russian
            "sl",  // Slovenian
            "sv",  // Swedish
            "zh"   // Chinese
    };

    // Check if language is in supported list
    private boolean isSupportedLanguage(String languageCode) {
        // Exact, case-sensitive match against the list; null or empty never matches. For example
        // "pt" passes, but "PT" and "pt-BR" do not.
        if (languageCode == null || languageCode.isEmpty()) {
            return false;
        }
        for (String code : SUPPORTED_LANG_CODES) {
            if (code.equals(languageCode)) {
                return true;
            }
        }
        return false;
    }

    // Show language selection dialog
    private void showLanguageSelectionDialog(androidx.preference.Preference languagePref) {
        // getLocales returns locale strings for the resources the app's asset manager holds. They
        // come in mixed forms, which the three branches below handle.
        android.content.res.AssetManager assets = requireContext().getAssets();
        String[] locales = assets.getLocales();

        // Collect unique language codes (only supported ones)
        ArrayList<String> languageCodes = new ArrayList<>();
        ArrayList<String> languageNames = new ArrayList<>();

        for (String localeStr : locales) {
            if (localeStr == null || localeStr.isEmpty()) continue;

            // Skip pseudo-locales
            if (localeStr.startsWith("en-XA") || localeStr.startsWith("ar-XB")) continue;

            // Use Locale.forLanguageTag for BCP 47 format, Locale.Builder for others
            Locale locale;
            if (localeStr.contains("-")) {
                // Already BCP 47 format (e.g., "en-US", "pt-BR")
                locale = Locale.forLanguageTag(localeStr);
            } else if (localeStr.contains("_")) {
                // Java format (e.g., "pt_BR") - convert to BCP 47 using Locale.Builder
                String[] parts = localeStr.split("_", 2);
                // The split limit of 2 keeps everything after the first underscore as the region,
                // e.g. "pt_BR" gives language pt and region BR.
                Locale.Builder builder = new Locale.Builder().setLanguage(parts[0]);
                if (parts.length > 1) {
                    builder.setRegion(parts[1]);
                }
                locale = builder.build();
            } else {
                // Just language code (e.g., "en", "fr") - use Locale.Builder
                locale = new Locale.Builder()
                        .setLanguage(localeStr)
                        .build();
            }

            // Regional variants collapse onto one code. If "pt-BR" comes before "pt-PT", a single
            // "pt" entry is added, named from the first one seen, e.g. "português (Brasil)".
            String lang = locale.getLanguage();
            // Only add if it's a supported language
            if (lang != null && !lang.isEmpty() && isSupportedLanguage(lang) && !languageCodes.contains(lang)) {
                languageCodes.add(lang);
                String displayName = locale.getDisplayName(locale);
                if (displayName == null || displayName.isEmpty()) {
                    displayName = lang;
                }
                languageNames.add(displayName);
            }
        }

        // If no supported locale is found, a toast shows and no dialog opens.
        if (languageCodes.isEmpty()) {
            Toast.makeText(requireContext(), 
                    R.string.language_select_app_language, Toast.LENGTH_SHORT).show();
            return;
        }

        String[] languageNamesArray = languageNames.toArray(new String[0]);

        // Get current language
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        String currentLang = prefs.getString("app_language", Locale.getDefault().getLanguage());
        // The first listed language is selected when the stored or default code is not in the
        // list; e.g. a default of "ko" selects index 0.
        int selectedIndex = 0;
        for (int i = 0; i < languageCodes.size(); i++) {
            if (languageCodes.get(i).equals(currentLang)) {
                selectedIndex = i;
                break;
            }
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.language_select_app_language)
                .setSingleChoiceItems(languageNamesArray, selectedIndex, (dialog, which) -> {
                    // which indexes both lists the same way, because each code and its name were
                    // appended together.
                    String selectedLang = languageCodes.get(which);
                    // Save language preference
                    prefs.edit().putString("app_language", selectedLang).apply();
                    // Update preference summary using Locale.Builder
                    Locale selectedLocale = new Locale.Builder()
                            .setLanguage(selectedLang)
                            .build();
                    languagePref.setSummary(selectedLocale.getDisplayName(selectedLocale));
                    // Apply language change immediately and recreate activity
                    setLocale(selectedLang);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = builder.create();
        // Sizing is applied on show, once the dialog window exists: content width and full height.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.6f);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        dialog.show();
    }

    // Apply locale change and recreate activity
    private void setLocale(String languageCode) {
        // Locale.setDefault changes the process-wide default, which is also the fallback this
        // fragment uses when no app_language is stored. Without an attached activity nothing is
        // recreated.
        Locale locale = new Locale.Builder()
                .setLanguage(languageCode)
                .build();
        Locale.setDefault(locale);

        // Recreate activity to apply language change immediately
        if (getActivity() != null) {
            getActivity().recreate();
        }
    }

}

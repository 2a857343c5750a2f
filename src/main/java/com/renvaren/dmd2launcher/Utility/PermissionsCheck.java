/*
 * Works out which runtime permissions the app still lacks and requests all of them in one launcher
 * call. checkPermissions first sets a boolean per permission that is true when it is both
 * applicable and not granted. Applicability depends on the SDK level, the backgroundRequest flag
 * and Information.isDMD2Device. It then lists every true flag and launches the request, or only
 * logs when nothing is missing. isNotificationAccessGranted separately reads a secure setting to
 * see whether the app's notification listener component is enabled.
 */
package com.renvaren.dmd2launcher.Utility;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;

import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.Utils.Information;

import java.util.ArrayList;
import java.util.List;

public class PermissionsCheck {



    public static void checkPermissions(Context context, ActivityResultLauncher<String[]> permissionsRequest, boolean backgroundRequest) {
        Log.v("ScanSensors","PermissionsCheck: checkPermissions");
        // The location, internet, network-state and notification-policy flags start true and are
        // cleared when granted, because they are checked on every device. The others start false
        // and are set only when their guarded check finds them missing.
        boolean FINE_LOCATION = true;
        boolean COARSE_LOCATION = true;
        boolean FOREGROUND = false;
        boolean FOREGROUND_SERVICE = false;
        boolean BACKGROUND = false;
        boolean BLUETOOTH_CONNECT = false;
        boolean BLUETOOTH_ADVERTISE = false;
        boolean BLUETOOTH_SCAN = false;
        boolean NOTIFICATIONS = false;
        boolean WRITE_STORAGE = false;
        boolean READ_STORAGE = false;
        boolean INTERNET = true;
        boolean NETWORK_STATE = true;
        boolean NOTIFICATIONS_POLICY = true;
        boolean BLUETOOTH_ADMIN = false;

        // Check if we have the required location permissions
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FINE_LOCATION = false;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            COARSE_LOCATION = false;
        }

        // Background-related permissions are considered only when the caller asks for them. Each
        // is guarded by the SDK level that introduced it: FOREGROUND_SERVICE_LOCATION at 34,
        // FOREGROUND_SERVICE at 28 and ACCESS_BACKGROUND_LOCATION at 29.
        if (backgroundRequest) {
            if (Build.VERSION.SDK_INT >= 34) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    FOREGROUND = true;
                }
            }

            if (Build.VERSION.SDK_INT >= 28) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                    FOREGROUND_SERVICE = true;
                }
            }

            if (Build.VERSION.SDK_INT >= 29) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    BACKGROUND = true;
                }
            }
        }

        // Check if we have the required bluetooth permissions
        if (Build.VERSION.SDK_INT >= 31) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                BLUETOOTH_ADMIN = true;
            }
        }

        if (Build.VERSION.SDK_INT >= 31) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                BLUETOOTH_ADVERTISE = true;
            }
        }

        if (Build.VERSION.SDK_INT >= 31) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                BLUETOOTH_CONNECT = true;
            }
        }

        if (Build.VERSION.SDK_INT >= 31) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                BLUETOOTH_SCAN = true;
            }
        }


        if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                NOTIFICATIONS = true;
            }
        }


        // Storage permissions are checked only below API 30 and only when Information.isDMD2Device
        // returns false, so on any other device or level both storage flags stay false.
        if (!Information.isDMD2Device(context)) {
            if (Build.VERSION.SDK_INT < 30) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    WRITE_STORAGE = true;
                }
            }
        }


        if (!Information.isDMD2Device(context)) {
            if (Build.VERSION.SDK_INT < 30) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    READ_STORAGE = true;
                }
            }
        }



        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            INTERNET = false;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            NETWORK_STATE = false;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED) {
            NOTIFICATIONS_POLICY = false;
        }

        // A request is launched only when at least one flag is true. Otherwise the method only
        // logs.
        if (!FINE_LOCATION && !COARSE_LOCATION && !BLUETOOTH_CONNECT && !NOTIFICATIONS && !BLUETOOTH_ADMIN && !NOTIFICATIONS_POLICY && !BACKGROUND && !FOREGROUND && !FOREGROUND_SERVICE && !BLUETOOTH_SCAN && !BLUETOOTH_ADVERTISE && !WRITE_STORAGE && !READ_STORAGE && !INTERNET && !NETWORK_STATE) {
            Log.v("ScanSensors","PermissionsCheck: All Permissions Good");
        }
        else {
            Log.v("ScanSensors","PermissionsCheck: Permissions Missing");
            //We do not have permissions needed, request now
            List<String> appPermissions = new ArrayList<>();

            if (WRITE_STORAGE) {
                appPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (READ_STORAGE) {
                appPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // Fine and coarse location are always requested together when either one is missing.
            if (FINE_LOCATION || COARSE_LOCATION) {
                appPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                appPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (Build.VERSION.SDK_INT >= 34) {
                if (FOREGROUND) {
                    appPermissions.add(Manifest.permission.FOREGROUND_SERVICE_LOCATION);
                }
            }

            if (Build.VERSION.SDK_INT >= 28) {
                if (FOREGROUND_SERVICE) {
                    appPermissions.add(Manifest.permission.FOREGROUND_SERVICE);
                }
            }

            if (Build.VERSION.SDK_INT >= 29) {
                if (BACKGROUND) {
                    // Background location is added only if fine location is already granted at
                    // this moment. On a first run with no location access, the batch asks for
                    // foreground location only, and background location is requested by a later
                    // call once fine location has been granted.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        appPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= 31) {
                if (BLUETOOTH_CONNECT) {
                    appPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            }

            if (Build.VERSION.SDK_INT >= 31) {
                if (BLUETOOTH_ADVERTISE) {
                    appPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                }
            }

            if (Build.VERSION.SDK_INT >= 33) {
                if (NOTIFICATIONS) {
                    appPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }

            if (Build.VERSION.SDK_INT >= 31) {
                if (BLUETOOTH_SCAN) {
                    appPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
                }
            }

            if (Build.VERSION.SDK_INT >= 31) {
                if (BLUETOOTH_ADMIN) {
                    appPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                }
            }

            if (INTERNET) {
                appPermissions.add(Manifest.permission.INTERNET);
            }

            if (NETWORK_STATE) {
                appPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }

            if (NOTIFICATIONS_POLICY) {
                appPermissions.add(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            }

            // Convert the List to an array and request permissions
            String[] permissionsArray = new String[appPermissions.size()];
            permissionsArray = appPermissions.toArray(permissionsArray);

            // The answers come back through whatever callback the caller registered with the
            // launcher, not through this method.
            permissionsRequest.launch(permissionsArray);
        }

    }


    /**
     * The setting stores enabled listeners as one string, so the test is a substring match on this
     * app's flattened NotificationService component name. A missing setting (null) counts as not
     * granted.
     */
    public static boolean isNotificationAccessGranted(Context context) {
        ComponentName componentName = new ComponentName(context, NotificationService.class);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(componentName.flattenToString());
    }

}

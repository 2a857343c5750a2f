/*
 * Tracks which controller model is in use in the shared static CONTROLLER_MODEL, plus the
 * OLD_MODEL_CONTROLLERS flag, and derives the controller's key count from that model. The model
 * can be set three ways: by matching substrings of a given device name, by scanning the bonded
 * Bluetooth devices for known names, or from a numeric key string kept in SharedPreferences. All
 * three setters write the same static field, so whichever ran last decides what
 * CONTROLLER_KEY_NUMBER reports. A setter that finds no match leaves the previous value in place,
 * and only getControllerType writes OLD_MODEL_CONTROLLERS.
 */
package com.renvaren.dmd2_utils.Controller;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

import java.util.Set;

public class ControllerCheck {
    /**
     * Every model the setters can choose; GENERIC is never assigned by any method here and only
     * appears as the starting value.
     */
    public enum controllerType {CiCtrl,TerrainGen2,AdvCtrl,ARN_PRO,GENERIC,BarButtons,B8J,H1,Remotek_One,HESANAV,WunderLINQ,Joymap,URSAE,Summiot,DMDRemote1, DMDRemote2, DMDRemote3}

    /**
     * Shared by all callers and starts as GENERIC, which CONTROLLER_KEY_NUMBER counts as 8 keys
     * until a setter runs.
     */
    public static controllerType CONTROLLER_MODEL = controllerType.GENERIC;
    /**
     * Set to true only when getControllerType matches a CiCtrl-style name or the exact name
     * "TERRAIN", and set back to false by its other matches.
     */
    public static boolean OLD_MODEL_CONTROLLERS=false;

    /**
     * Reads CONTROLLER_MODEL at call time, so the count follows whichever setter ran last and is
     * not cached.
     */
    public static int CONTROLLER_KEY_NUMBER()
    {
        // Models with 5 keys; for example, setDeviceByName("DMD2 CTL 5K") lowercases the name,
        // matches "5k", sets ARN_PRO, and this branch then returns 5.
        if(CONTROLLER_MODEL==controllerType.ARN_PRO|| CONTROLLER_MODEL ==controllerType.URSAE||
                CONTROLLER_MODEL ==controllerType.Summiot||CONTROLLER_MODEL ==controllerType.WunderLINQ||
                CONTROLLER_MODEL ==controllerType.DMDRemote3)
        {
            return 5;
        }else if(CONTROLLER_MODEL ==controllerType.AdvCtrl||CONTROLLER_MODEL ==controllerType.B8J||
                CONTROLLER_MODEL ==controllerType.HESANAV||CONTROLLER_MODEL ==controllerType.H1) {
            return 7;
        }else if(CONTROLLER_MODEL ==controllerType.Remotek_One)
        {
            return 6;
        }
        else{
            return 8;
        }
    }

    /**
     * Case-insensitive substring matching where the first branch that matches wins, so order
     * matters: "remote1" to "remote3" are tested before "remotek", and the short tokens "h1",
     * "b8j" and "arn" come last so that longer names are caught first. Returns false and leaves
     * CONTROLLER_MODEL unchanged when nothing matches, never touches OLD_MODEL_CONTROLLERS, and
     * throws on a null name because toLowerCase is called on it directly.
     */
    public static boolean setDeviceByName(String device_name)
    {
        if(device_name.toLowerCase().contains("remote1"))
        {
            CONTROLLER_MODEL = controllerType.DMDRemote1;
        }else if(device_name.toLowerCase().contains("remote2"))
        {
            CONTROLLER_MODEL = controllerType.DMDRemote2;
        }else if(device_name.toLowerCase().contains("remote3"))
        {
            CONTROLLER_MODEL = controllerType.DMDRemote3;
        }
        else if(device_name.toLowerCase().contains("summiot"))
        {
            CONTROLLER_MODEL = controllerType.Summiot;
        }else if(device_name.toLowerCase().contains("ursae"))
        {
            CONTROLLER_MODEL = controllerType.URSAE;
        }else if(device_name.toLowerCase().contains("joymap"))
        {
            CONTROLLER_MODEL = controllerType.Joymap;
        }else if(device_name.toLowerCase().contains("wunderlinq"))
        {
            CONTROLLER_MODEL = controllerType.WunderLINQ;
        }else if(device_name.toLowerCase().contains("hesanav") || device_name.toLowerCase().contains("navcomm"))
        {
            CONTROLLER_MODEL = controllerType.HESANAV;
        }else if(device_name.toLowerCase().contains("remotek"))
        {
            CONTROLLER_MODEL = controllerType.Remotek_One;

        }else if(device_name.toLowerCase().contains("barbutton"))
        {
            CONTROLLER_MODEL = controllerType.BarButtons;

        }else if(device_name.toLowerCase().contains("advctrl"))
        {
            CONTROLLER_MODEL = controllerType.AdvCtrl;

        }else if(device_name.toLowerCase().contains("terrain") || device_name.toLowerCase().contains("bmw") || device_name.toLowerCase().contains("tcmdiv"))
        {
            CONTROLLER_MODEL = controllerType.TerrainGen2;

        }else if(device_name.toLowerCase().contains("cictrl"))
        {
            CONTROLLER_MODEL = controllerType.CiCtrl;
        }else if(device_name.toLowerCase().contains("4k"))
        {
            CONTROLLER_MODEL = controllerType.WunderLINQ;

        }else if(device_name.toLowerCase().contains("5k"))
        {
            CONTROLLER_MODEL = controllerType.ARN_PRO;

        }else if(device_name.toLowerCase().contains("7k"))
        {
            CONTROLLER_MODEL = controllerType.B8J;

        }else if(device_name.toLowerCase().contains("8k"))
        {
            CONTROLLER_MODEL = controllerType.TerrainGen2;

        }else if(device_name.toLowerCase().contains("h1"))
        {
            CONTROLLER_MODEL = controllerType.H1;

        }else if(device_name.toLowerCase().contains("b8j"))
        {
            CONTROLLER_MODEL = controllerType.B8J;

        }else if(device_name.toLowerCase().contains("arn"))
        {
            CONTROLLER_MODEL = controllerType.ARN_PRO;
        }else {
            return false;
        }
        return true;
    }

    /**
     * Returns a label for the first bonded device whose name is recognised and sets
     * CONTROLLER_MODEL and OLD_MODEL_CONTROLLERS to match; it returns "none" and changes neither
     * field when Bluetooth is unavailable, off, not permitted, or no name matches. Unlike
     * setDeviceByName, these checks are case-sensitive and some use exact equality.
     */
    public static String getControllerType(Context context) {
        BluetoothManager bluetoothManager = null;
        // From API level 31 on, reading bonded devices needs the BLUETOOTH_CONNECT runtime
        // permission; without it the manager stays null and the method falls through to "none".
        if (android.os.Build.VERSION.SDK_INT < 31 ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PERMISSION_GRANTED){
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }else {
            bluetoothManager=null;
        }
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    // When several bonded devices match, the one reached first in this set's
                    // iteration wins.
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : bondedDevices) {
                        // Skips entries with no usable name so the contains and equals checks
                        // below never run on null or empty text.
                        if (device != null && device.getName() != null && !device.getName().isEmpty()) {
                            // Three spellings are listed because contains is case-sensitive here.
                            if (device.getName().contains("CICtrl") || device.getName().contains("CiCtrl") || device.getName().contains("CICTRL")) {
                                CONTROLLER_MODEL = controllerType.CiCtrl;
                                OLD_MODEL_CONTROLLERS = true;
                                return "CiCtrl";
                            }
                            else if (device.getName().equals("TERRAIN")) {
                                CONTROLLER_MODEL = controllerType.CiCtrl;
                                OLD_MODEL_CONTROLLERS = true;
                                return "TERRAIN";
                            } else if (device.getName().contains("Terrain Comman") || device.getName().equals("BMW_CMDI")|| device.getName().equals("TCMDIV")) {
                                CONTROLLER_MODEL = controllerType.TerrainGen2;
                                OLD_MODEL_CONTROLLERS = false;
                                return "Terrain Comman";
                            } else if (device.getName().equals("AdvCtrl")) {
                                CONTROLLER_MODEL = controllerType.AdvCtrl;
                                OLD_MODEL_CONTROLLERS = false;
                                return "AdvCtrl";
                            } else if (device.getName().contains("ARN Remote PRO")) {
                                CONTROLLER_MODEL = controllerType.ARN_PRO;
                                OLD_MODEL_CONTROLLERS = false;
                                return "ARN Remote PRO";
                            } else if (device.getName().contains("BarButtons")) {
                                CONTROLLER_MODEL = controllerType.BarButtons;
                                OLD_MODEL_CONTROLLERS = false;
                                return "BarButtons";

                            } else if (device.getName().contains("DMD2 CTL 5K")) {
                                CONTROLLER_MODEL = controllerType.ARN_PRO;
                                OLD_MODEL_CONTROLLERS = false;
                                return "DMD2 CTL 5K";

                            }else if (device.getName().contains("Summiot Remote")) {
                                CONTROLLER_MODEL = controllerType.ARN_PRO;
                                OLD_MODEL_CONTROLLERS = false;
                                return "Summiot Remote";

                            }  else if (device.getName().contains("DMD2 CTL 7K")) {
                                CONTROLLER_MODEL = controllerType.AdvCtrl;
                                OLD_MODEL_CONTROLLERS = false;
                                return "DMD2 CTL 7K";

                            } else if (device.getName().contains("Joymap")) {
                                CONTROLLER_MODEL = controllerType.Joymap;
                                OLD_MODEL_CONTROLLERS = false;
                                return "Joymap";

                            }  else if (device.getName().contains("DMD2 CTL 8K")) {
                                CONTROLLER_MODEL = controllerType.BarButtons;
                                OLD_MODEL_CONTROLLERS = false;
                                return "DMD2 CTL 8K";
                            } else if (device.getName().contains("SilverFoxB8J")) {
                                CONTROLLER_MODEL = controllerType.B8J;
                                OLD_MODEL_CONTROLLERS = false;
                                return "SilverFoxB8J";
                            }else if (device.getName().contains("Remotek One")) {
                                CONTROLLER_MODEL = controllerType.Remotek_One;
                                OLD_MODEL_CONTROLLERS = false;
                                return "Remotek One";
                            }else if (device.getName().contains("RT One")) {
                                CONTROLLER_MODEL = controllerType.Remotek_One;
                                OLD_MODEL_CONTROLLERS = false;
                                return "RT One";
                            }else if (device.getName().contains("HESANAV")) {
                                CONTROLLER_MODEL = controllerType.HESANAV;
                                OLD_MODEL_CONTROLLERS = false;
                                return "HESANAV";
                            } else if (device.getName().contains("WunderLINQ")) {
                                CONTROLLER_MODEL = controllerType.WunderLINQ;
                                OLD_MODEL_CONTROLLERS = false;
                                return "WunderLINQ";
                            } else if (device.getName().contains("Wunder")) {
                                CONTROLLER_MODEL = controllerType.WunderLINQ;
                                OLD_MODEL_CONTROLLERS = false;
                                return "WunderLINQ";
                            } else if (device.getName().contains("DMD2 CTL 4K")) {
                                CONTROLLER_MODEL = controllerType.WunderLINQ;
                                OLD_MODEL_CONTROLLERS = false;
                                return "DMD2 CTL 4K";
                            }else if (device.getName().contains("URSAE")) {
                                CONTROLLER_MODEL = controllerType.URSAE;
                                OLD_MODEL_CONTROLLERS = false;
                                return "URSAE";
                            }else if (device.getName().contains("Summiot")) {
                                CONTROLLER_MODEL = controllerType.Summiot;
                                OLD_MODEL_CONTROLLERS = false;
                                return "Summiot";

                            }else if (device.getName().contains("DMD-Remote1")) {
                                CONTROLLER_MODEL = controllerType.DMDRemote1;
                                OLD_MODEL_CONTROLLERS = false;
                                return "DMD-Remote1";

                            }
                            else if (device.getName().contains("DMD-Remote2")) {
                                CONTROLLER_MODEL = controllerType.DMDRemote2;
                                OLD_MODEL_CONTROLLERS = false;
                                return "DMD-Remote2";

                            }else if (device.getName().contains("DMD-Remote3")) {
                                CONTROLLER_MODEL = controllerType.DMDRemote3;
                                OLD_MODEL_CONTROLLERS = false;
                                return "DMD-Remote3";

                            }
                        }
                    }
                }
            }
        }
        // Reached when no bonded device name matched or Bluetooth could not be read; the previous
        // model and flag remain as they were.
        return "none";
    }
    /**
     * Maps a stored selection key to a model, with some keys sharing a model (for example "15",
     * "16" and "17" all give TerrainGen2). There is no default branch, so an unknown key,
     * including the default "1" used below, leaves CONTROLLER_MODEL unchanged, and a null key
     * throws because a switch on a null String fails.
     */
    public static void setControllerFromSettings(String controller_key)
    {
        switch (controller_key)
        {
            case "14":
            case "12":
                CONTROLLER_MODEL = ControllerCheck.controllerType.CiCtrl;
                break;
            case "13":
            case "19":
                CONTROLLER_MODEL = ControllerCheck.controllerType.AdvCtrl;
                break;
            case "3":
            case "20":
                CONTROLLER_MODEL = ControllerCheck.controllerType.ARN_PRO;
                break;
            case "15":
            case "16":
            case "17":
                CONTROLLER_MODEL = ControllerCheck.controllerType.TerrainGen2;
                break;
            case "18":
            case "11":
                CONTROLLER_MODEL = ControllerCheck.controllerType.BarButtons;
                break;
            case "4":
                CONTROLLER_MODEL = ControllerCheck.controllerType.B8J;
                break;
            case "22":
                CONTROLLER_MODEL = ControllerCheck.controllerType.H1;
                break;
            case "5":
                CONTROLLER_MODEL = ControllerCheck.controllerType.Remotek_One;
                break;
            case "7":
                CONTROLLER_MODEL= ControllerCheck.controllerType.HESANAV;
                break;
            case "6":
            case "21":
                CONTROLLER_MODEL= ControllerCheck.controllerType.WunderLINQ;
                break;
            case "10":
                CONTROLLER_MODEL= ControllerCheck.controllerType.Joymap;
                break;
            case "8":
                CONTROLLER_MODEL= ControllerCheck.controllerType.URSAE;
                break;
            case "9":
                CONTROLLER_MODEL= ControllerCheck.controllerType.Summiot;
                break;
            case "2":
                CONTROLLER_MODEL= ControllerCheck.controllerType.DMDRemote1;
                break;
            case "23":
                CONTROLLER_MODEL= ControllerCheck.controllerType.DMDRemote2;
                break;
            case "24":
                CONTROLLER_MODEL= ControllerCheck.controllerType.DMDRemote3;
                break;
        }
    }

    /**
     * Reads the "hb_controller_selection" preference, falling back to "1" when it is unset; since
     * "1" matches no case, a fresh install keeps whatever model is already set.
     */
    public static void setControllerFromSettings(SharedPreferences sh)
    {
        setControllerFromSettings(sh.getString("hb_controller_selection", "1"));
    }

}

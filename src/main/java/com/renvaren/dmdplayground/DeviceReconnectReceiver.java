/*
 * Reacts to system broadcasts about the Bluetooth adapter, the screen, charger power and Bluetooth
 * device links by closing or re-driving the device connections owned by a MapScreen. All state is
 * reached through MapScreen's static accessors: the reconnect backoff and attempt maps, the main
 * handler and its shared reconnect runnable, and the OBD, camera, BLE, GoPro and device-store
 * objects. When the adapter turns off, Bluetooth links are closed and Wi-Fi links are left alone.
 * When the adapter comes on or power connects, backoffs are cleared and the single reconnect
 * runnable is rescheduled. Bond and ACL events feed the devices view, the PAN helper and the saved
 * OBD2 adapter check.
 */
package com.renvaren.dmdplayground;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera;
import com.renvaren.dmdplayground.utils.BluetoothPanAccess;

/**
 * Holds only the MapScreen passed in at construction and keeps no state of its own, so every
 * decision is read fresh from the screen on each broadcast.
 */
public class DeviceReconnectReceiver extends BroadcastReceiver {
   private final MapScreen screen;
   public DeviceReconnectReceiver(MapScreen screen) { this.screen = screen; }
   @Override public void onReceive(Context ctx, Intent intent) {
      String action = intent.getAction();
      // Broadcasts without an action are ignored, so the equals checks below never see null.
      if (action == null) return;

      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
         // A missing state extra defaults to Integer.MIN_VALUE, which matches none of the checked
         // states, so such a broadcast does nothing.
         int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

         if (btState == BluetoothAdapter.STATE_TURNING_OFF
                 || btState == BluetoothAdapter.STATE_OFF) {
            // ── BT turning off / off ──────────────────────────────────────────
            // Close the Bluetooth-based device links, ignoring failures.
            Log.i("DeviceReconnect", "BT adapter off \u2014 closing Bluetooth device links");
            // Each link is null-checked on its own because any of them may be absent, and the rest
            // must still close.
            if (MapScreen.getDevicesView(screen) != null)
               MapScreen.getDevicesView(screen).closeAll();      // peripherals
            if (MapScreen.getObdConnection(screen) != null)
               MapScreen.getObdConnection(screen).onBluetoothOff();     // OBD-II BT
            // Cameras that use Wi-Fi do not need the adapter, so only non-Wi-Fi cameras are
            // disconnected; any failure is swallowed so the remaining links still close.
            if (MapScreen.getCameraController(screen) != null && !MapScreen.getCameraController(screen).usesWifi())
               try { MapScreen.getCameraController(screen).disconnect(); } catch (Throwable ignored) {}
            // The same rule applies to the BLE controller: a Wi-Fi transport keeps running while
            // the adapter is off.
            if (MapScreen.getBleController(screen) != null && !MapScreen.getBleController(screen).isWifiTransport())
               try { MapScreen.getBleController(screen).disconnect(); } catch (Throwable ignored) {}
            // Close the GoPro camera connections as well.
            for (GoProCamera c :
                 MapScreen.getGoProCameras(screen).values()) {
               // Failures are caught per camera, so one bad camera does not stop the loop from
               // disconnecting the others.
               try { c.disconnect(); } catch (Throwable ignored) {}
            }

         } else if (btState == BluetoothAdapter.STATE_ON) {
            // ── BT back on ────────────────────────────────────────────────────
            // Reset backoffs so the next attempt runs without waiting.
            Log.i("DeviceReconnect", "BT adapter ON \u2014 resetting reconnect backoffs");
            // Both maps are cleared together, so the next attempt starts from zero waits and zero
            // counts.
            MapScreen.getReconnectBackoffs(screen).clear();
            MapScreen.getReconnectAttempts(screen).clear();

            if (MapScreen.getObdConnection(screen) != null)
               MapScreen.getObdConnection(screen).resumeReconnect();

            // Removing the pending runnable before posting keeps at most one reconnect queued.
            // Repeated ON broadcasts only push it back to 2000 ms after the latest one.
            MapScreen.getMainHandler(screen).removeCallbacks(MapScreen.getReconnectRunnable(screen));
            MapScreen.getMainHandler(screen).postDelayed(MapScreen.getReconnectRunnable(screen), 2000);

            // Also retry the camera after a short settle delay.
            MapScreen.getMainHandler(screen).postDelayed(() -> {
               // Conditions are re-checked when the delayed task runs, because during the 2000 ms
               // the screen may have gone to the background or the camera may have connected.
               if (MapScreen.isInForeground(screen) && MapScreen.getCameraController(screen) != null
                       && !MapScreen.getCameraController(screen).isConnected() && !MapScreen.getCameraController(screen).usesWifi())
                  MapScreen.connectCamera(screen);
            }, 2000);
         }

      } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
         // Turning the screen on triggers an immediate OBD reconnect, but only while the screen is
         // in the foreground.
         if (MapScreen.isInForeground(screen) && MapScreen.getObdConnection(screen) != null) {
            MapScreen.getObdConnection(screen).reconnectNow();
         }

      } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
         // Power connected (possibly ignition on): reset and fast-retry OBD-II.
         Log.i("DeviceReconnect", "Power connected (ignition on?) \u2014 fast OBD reconnect");
         if (MapScreen.getObdConnection(screen) != null)
            MapScreen.getObdConnection(screen).resumeReconnect();
         // This uses the same de-duplication of the shared reconnect runnable as the adapter-on
         // case, with a 3000 ms delay.
         MapScreen.getMainHandler(screen).removeCallbacks(MapScreen.getReconnectRunnable(screen));
         MapScreen.getMainHandler(screen).postDelayed(MapScreen.getReconnectRunnable(screen), 3000);

         // One-shot follow-up retry after the same delay.
         MapScreen.getMainHandler(screen).postDelayed(() -> {
            // Foreground and the OBD connection are checked again when the follow-up fires, 3000
            // ms after the broadcast.
            if (MapScreen.isInForeground(screen) && MapScreen.getObdConnection(screen) != null)
               MapScreen.getObdConnection(screen).reconnectNow();
         }, 3000);

      } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
              || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
              || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
         // A device was bonded, connected or disconnected.
         boolean bonded = BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                 && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE)
                         == BluetoothDevice.BOND_BONDED;
         // These flags record which of the three actions arrived; `bonded` is only true for a bond
         // change that ended in BOND_BONDED.
         boolean aclConnected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
         boolean aclDisconnected = BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action);
         // A bond change to any other state leaves all three flags false and is dropped here.
         if (bonded || aclConnected || aclDisconnected) {
            BluetoothDevice device = null;
            // From API 33 the typed getParcelableExtra overload is used; older releases fall back
            // to the untyped form.
            if (Build.VERSION.SDK_INT >= 33) {
               device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            } else {
               device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
            // The devices view hears every ACL connect and disconnect, even when the device extra
            // is null; the boolean is true for connect and false for disconnect.
            if ((aclConnected || aclDisconnected) && MapScreen.getDevicesView(screen) != null) {
               MapScreen.getDevicesView(screen).onAclStateChanged(device, aclConnected);
            }
            // Disconnects stop here. Everything below needs a connected or bonded device that has
            // a non-null address.
            if (!aclDisconnected && device != null && device.getAddress() != null) {
               String addr = device.getAddress();
               if (aclConnected || bonded) {
                  // The device is passed to the PAN helper together with the screen's host
                  // context.
                  BluetoothPanAccess.handleDeviceConnected(
                          MapScreen.getHostContext(screen), device);
               }
               // The address is reported as seen before any reconnect decision is made.
               MapScreen.onBluetoothDeviceSeen(screen, addr);
               // A new bond while saved devices exist kicks the reconnect loop immediately.
               if (bonded && MapScreen.getDeviceStore(screen) != null
                       && !MapScreen.getDeviceStore(screen).getDevices().isEmpty()) {
                  // A new bond while saved devices exist triggers the full device reconnect, but
                  // only when an OBD connection object exists.
                  if (MapScreen.getObdConnection(screen) != null) MapScreen.triggerDeviceReconnect(screen);
               } else if (MapScreen.getObdConnection(screen) != null && MapScreen.getDeviceStore(screen) != null) {
                  // Otherwise the event can only resume OBD, and only when the address equals the
                  // saved OBD2 adapter's address, ignoring letter case.
                  DeviceStore.SavedDevice saved =
                          MapScreen.getDeviceStore(screen).findByType(DeviceStore.DeviceType.OBD2);
                  if (saved != null && addr.equalsIgnoreCase(saved.address)) {
                     // The saved OBD2 adapter showed up: retry its connection.
                     MapScreen.getObdConnection(screen).resumeReconnect();
                  }
               }
            }
         }
      }
   }
}

/*
 * Implements GroupDrawings.Host by routing each host request to MapScreen or DialogManager, using
 * the screen's host context for any views it builds. Some requests are plain pass-throughs. Others
 * add behavior: moving the camera first switches to the map tab, the map center comes from the
 * last known location, and confirm prompts are assembled here as a message view plus Cancel and
 * confirm buttons shown through MapScreen's options dialog.
 */
package com.renvaren.dmdplayground;

import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renvaren.dmdplayground.hub.groups.GroupDrawings;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Bridges MapScreen methods to the Host interface required by GroupDrawings.
 */
public class HubCallbackAdapter implements GroupDrawings.Host {
   private final MapScreen screen;
   public HubCallbackAdapter(MapScreen screen) { this.screen = screen; }

   @Override
   public void showToast(String msg) {
      screen.showToast(msg);
   }
   @Override
   public void moveCameraTo(double lat, double lon) {
      // The tab switch happens only when the map tab is not already current, so a tab already on
      // the map is not reselected before the camera moves.
      if (MapScreen.getCurrentTab(screen) != BottomNavView.Tab.MAP) {
         MapScreen.selectTab(screen, BottomNavView.Tab.MAP);
      }
      MapScreen.moveCameraTo(screen, lat, lon);
   }
   @Override
   public View createView(Supplier factory) {
      // The overlay is built lazily from the supplied factory in the host context.
      return DialogManager.createLazyOverlay(
              MapScreen.getHostContext(screen), factory);
   }
   @Override
   public void drawPath(double[] coords, boolean closed) {
      MapScreen.drawPath(screen, coords, closed);
   }

   @Override
   public void clearOverlay() {
      // If there is no dialog host, clearing does nothing.
      if (MapScreen.getDialogHost(screen) != null)
         MapScreen.getDialogHost(screen).dismissCurrent();
   }

   @Override
   public void showOptions(String title, View content,
                           List buttonLabels,
                           List buttonColors,
                           boolean dismissOnBackdrop) {
      MapScreen.showOptionsDialog(screen, title, content, buttonLabels,
              buttonColors, dismissOnBackdrop);
   }

   @Override
   public double[] getMapCenter() {
      // The "center" is the location source's last known fix, not the camera position. It is null
      // when there is no source or no fix yet.
      Location center = MapScreen.getLocationSource(screen) != null
              ? MapScreen.getLocationSource(screen).getLastLocation() : null;
      return center != null ? new double[]{center.getLatitude(), center.getLongitude()} : null;
   }

   @Override
   public View wrapView(View content, Runnable onDismiss) {
      return DialogManager.createOverlayContainer(
              MapScreen.getHostContext(screen), content, onDismiss);
   }

   @Override
   public void showConfirm(String title, String message, String confirmLabel,
                           Runnable onConfirm) {
      // The message view uses the theme's primary text color, the scaled 16 sp size, the default
      // regular font and centered text.
      TextView msgView = new TextView(MapScreen.getHostContext(screen));
      msgView.setText(message);
      msgView.setTextColor(ThemeUtils.getTextPrimaryColor());
      msgView.setTextSize(DisplayUtils.applyScale(16.0f));
      msgView.setTypeface(FontLoader.getDefaultRegular(MapScreen.getHostContext(screen)));
      FontLoader.applyTextFlags(msgView);
      msgView.setGravity(Gravity.CENTER);

      List<View> btns = new ArrayList<>();
      List<Integer> colors = new ArrayList<>();
      // Buttons and their colors are added to two parallel lists in the same order, so index 0 is
      // Cancel and index 1 is the confirm button in both lists.
      btns.add(TintHelper.makeTintButton(MapScreen.getHostContext(screen),
              MapScreen.getHostContext(screen).getString(android.R.string.cancel),
              0xB3FFFFFF,
              v -> MapScreen.getDialogHost(screen).dismissCurrent()));
      colors.add(0xB3FFFFFF);

      btns.add(TintHelper.makeTintButton(MapScreen.getHostContext(screen),
              confirmLabel, 0xFFE53935, v -> {
                 // The dialog is dismissed before onConfirm runs, so anything onConfirm opens is
                 // not the dialog that dismissCurrent closes. A null onConfirm just closes the
                 // dialog.
                 MapScreen.getDialogHost(screen).dismissCurrent();
                 if (onConfirm != null) onConfirm.run();
              }));
      colors.add(0xFFE53935);

      // The dismiss callback of the container resets the message color to the current theme's
      // primary text color.
      View overlay = DialogManager.createOverlayContainer(
              MapScreen.getHostContext(screen), msgView,
              () -> msgView.setTextColor(ThemeUtils.getTextPrimaryColor()));
      // The last argument is true, so a confirm prompt can also be dismissed by tapping the
      // backdrop.
      MapScreen.showOptionsDialog(screen, title, overlay, btns, colors, true);
   }
}

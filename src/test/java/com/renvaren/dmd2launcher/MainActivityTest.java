package com.renvaren.dmd2launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.ControlStation.ControlStation;
import com.renvaren.dmd2launcher.Dashboard.GridView;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.UIElements.BottomMenu.BottomMenuRecycler;
import com.renvaren.dmd2launcher.OBD.OBDFragment;
import com.renvaren.dmd2launcher.Preferences.Activities.Shop;
import com.renvaren.dmd2launcher.Preferences.BottomMenuSorter;
import com.renvaren.dmd2launcher.Speedo.Speedo;
import com.renvaren.kotlin_utils.VerticalSlider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The legacy launcher's start: MainActivity shows the dashboard grid, and its bottom menu takes a
 *  person to each legacy screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts MainActivity and waits past the first-load delay (3.25 s) that shows the grid. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3500);
        return activity;
    }

    /** Taps the bottom menu's entry for ref, as a person does, and returns the screen it shows. */
    static Fragment open(MainActivity activity, String ref, String tag) {
        RecyclerView menu = activity.findViewById(R.id.ScrollRecycler);
        BottomMenuRecycler adapter = (BottomMenuRecycler) menu.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (ref.equals(adapter.getItem(i))) position = i;
        assertTrue("menu entry " + ref, position >= 0);
        menu.scrollToPosition(position);
        idle(100);
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(1000);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void dashboardGridShowsItsWidgets() {
        MainActivity activity = start();
        idle(2000);
        Fragment grid = activity.getSupportFragmentManager().findFragmentByTag("GRIDVIEW");
        assertTrue(grid instanceof GridView);
        boolean widgets = false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            widgets |= f.getClass().getPackage().getName().endsWith("Dashboard.WidgetFragments");
        assertTrue("widget fragments in the grid's slots", widgets);
    }

    @Test
    public void speedometerTakesAnOdometerValue() {
        MainActivity activity = start();
        Speedo speedo = (Speedo) open(activity, "speedometer", "SPEEDOMETER");
        assertNotNull(speedo);
        speedo.LeftMenuSetVal(activity.getString(R.string.edit_odometer));
        EditText input = activity.findViewById(R.id.textInput);
        input.setText("1234.5");
        activity.findViewById(R.id.right_button).performClick();
        idle(200);
        assertTrue(FusedLocationService.editOdo);
        assertEquals(1234.5, FusedLocationService.new_odometer, 1e-6);
    }

    @Test
    public void controlStationSetsTheVolume() {
        MainActivity activity = start();
        assertTrue(open(activity, "controlstation", "CONTROLSTATION") instanceof ControlStation);
        VerticalSlider volume = activity.findViewById(R.id.volume_slider);
        volume.setProgress(50);
        assertEquals("50%", ((TextView) activity.findViewById(R.id.volume_amount_val)).getText().toString());
    }

    @Test
    public void obdViewOpens() {
        MainActivity activity = start();
        Fragment obd = open(activity, "obd", "OBD");
        assertTrue(obd instanceof OBDFragment);
        assertNotNull(obd.getView());
    }

    @Test
    public void settingsOpenTheShopTheMenuSorterAndOemRegistration() {
        MainActivity activity = start();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) open(activity, "settings", "GLOBALPREFERENCES");
        assertNotNull(settings);
        settings.findPreference("preference_shop").performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Shop.class.getName(), shop.getComponent().getClassName());
        Robolectric.buildActivity(Shop.class, shop).setup();
        settings.findPreference("organize_menu").performClick();
        assertEquals(BottomMenuSorter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // OEM registration: only the two OEM tablets look their id up
        settings.findPreference("oem_check").performClick();
        assertEquals("Device not compatible with any OEM type.", settings.findPreference("oem_check").getSummary().toString());
    }
}

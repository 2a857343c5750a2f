package com.renvaren.dmd2launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.ControlStation.ControlStation;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Dashboard.GridView;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorder;
import com.renvaren.dmd2launcher.Global.UIElements.BottomMenu.BottomMenuRecycler;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.MapFragment;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.OBD.OBDFragment;
import com.renvaren.dmd2launcher.OBD.service.OBDService;
import com.renvaren.dmd2launcher.Preferences.Activities.Shop;
import com.renvaren.dmd2launcher.Preferences.BottomMenuSorter;
import com.renvaren.dmd2launcher.Speedo.Speedo;
import com.renvaren.kotlin_utils.VerticalSlider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.oscim.core.MapPosition;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    /** Tapping the volume title shows the calls volume on the slider without changing it: 4 steps stay 4. */
    @Test
    public void controlStationShowsTheCallsVolumeWithoutChangingIt() {
        MainActivity activity = start();
        assertTrue(open(activity, "controlstation", "CONTROLSTATION") instanceof ControlStation);
        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        TextView title = activity.findViewById(R.id.volume_title_text);
        title.performClick();
        assertEquals(activity.getString(R.string.calls_volume), title.getText().toString());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void obdViewOpens() {
        MainActivity activity = start();
        Fragment obd = open(activity, "obd", "OBD");
        assertTrue(obd instanceof OBDFragment);
        assertNotNull(obd.getView());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.renvaren.dmd2launcher.OBD.ObdDashboardTest.PairedAdapter.class)
    public void obdViewShowsThePairedAdaptersRpm() throws InterruptedException {
        com.renvaren.dmd2launcher.OBD.ObdDashboardTest.engine = new standin.elm327.Elm327Adapter();
        com.renvaren.dmd2launcher.OBD.ObdDashboardTest.engine.rpm = 3456;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("bluetooth_list_preference", "00:1D:A5:68:98:8B").putBoolean("auto_connect_start", true).commit();
        // MainActivity binds the OBD service as it resumes: the host hands it the service's own binder.
        OBDService service = Robolectric.buildService(OBDService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, OBDService.class), service.onBind(new Intent()));
        MainActivity activity = start();
        Fragment obd = open(activity, "obd", "OBD");
        TextView rpm = obd.getView().findViewById(R.id.rpmTextCurrVal);
        // The service connects the adapter's socket on its own thread and reads the engine in turn.
        for (int i = 0; i < 200 && !"3456".contentEquals(rpm.getText()); i++) {
            idle(100);
            Thread.sleep(50);
        }
        assertEquals("3456", rpm.getText().toString());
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

    @Test
    public void legacyMapShowsTheMapAndFollowsTheLocation() {
        MainActivity activity = start();
        Fragment map = open(activity, "map", "MAPVIEW");
        assertTrue(map instanceof MapFragment);
        assertNotNull(map.getView());
        // The one map view sits behind the screens in MainActivity's map_container; the map screen shows it.
        View container = activity.findViewById(R.id.map_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(MapInstance.getInstance().mapView.getParent() == container);
        // The follow button cycles off -> follow -> follow with the compass, and the choice is kept
        int before = MapInstance.getInstance().FollowLocationState;
        map.getView().findViewById(R.id.follow_location_box).performClick();
        idle(300);
        assertEquals((before + 1) % 3, MapInstance.getInstance().FollowLocationState);
        assertEquals((before + 1) % 3, activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).getInt("FOLLOWLOCATION", -1));
        // Zoom in: the map's animator takes a zoom step in (its delta scale is positive); no frames
        // are drawn here, so the step is read from the animator rather than from the position.
        map.getView().findViewById(R.id.button_zoom_in).performClick();
        idle(250);
        assertTrue(MapInstance.getInstance().mapView.map().animator().isActive());
        assertTrue(MapInstance.getInstance().mapView.map().animator().getEndPosition().getScale() > 0);
    }

    @Test
    public void legacyMapManagerListsTheMapsAndDownloadsOne() throws Exception {
        standin.server.TestServer.start();
        MainActivity activity = start();
        open(activity, "map", "MAPVIEW");
        // A tap on the left edge opens the map's left menu; its map manager opens on the continents,
        // and Europe lists its maps.
        View edge = activity.findViewById(R.id.left_click_area);
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, edge.getLeft() + 4, edge.getTop() + 40, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, edge.getLeft() + 4, edge.getTop() + 40, 0));
        idle(300);
        RecyclerView menu = activity.findViewById(R.id.LeftScrollRecycler);
        assertTrue("the left menu opens", menu.isShown());
        for (int i = 0; i < menu.getAdapter().getItemCount() && activity.findViewById(R.id.europe_button) == null; i++) {
            menu.scrollToPosition(i);
            idle(100);
            View item = menu.findViewHolderForAdapterPosition(i).itemView;
            if (activity.getString(R.string.map_manager).contentEquals(((TextView) item.findViewById(R.id.label)).getText())) item.performClick();
            idle(500);
        }
        activity.findViewById(R.id.europe_button).performClick();
        // The maps folder has 4 GB free for the 1.6 GB the list names.
        org.robolectric.shadows.ShadowStatFs.registerStats(activity.getExternalFilesDir(null) + "/Maps/", 2_000_000, 1_000_000, 1_000_000);
        idle(1000);
        android.widget.ListView list = activity.findViewById(R.id.list);
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Portugal & Spain".equals(((com.renvaren.dmd2launcher.Map.DataClasses.OfflineMap) list.getAdapter().getItem(i)).getName())) at = i;
        assertTrue(at >= 0);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // The map store (the stand-in) sends the file, which lands in the maps folder.
        File downloaded = new File(activity.getExternalFilesDir(null), "Maps/SpainPortugal.map");
        for (int i = 0; i < 100 && downloaded.length() != 216; i++) {
            idle(100);
            Thread.sleep(50);
        }
        assertEquals(216, downloaded.length());
    }

    static Location fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setSpeed(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void legacyRecorderRecordsFixesIntoItsTrackAndSavesIt() throws Exception {
        MainActivity activity = start();
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class).create().get();
        Fragment map = open(activity, "map", "MAPVIEW");
        map.getView().findViewById(R.id.recorder_box).performClick();
        idle(500);
        activity.findViewById(R.id.button2).performClick();
        idle(500);
        GpxRecorder recorder = FusedLocationService.getGpxRecorder();
        assertEquals(GpxRecorder.state.Recording, recorder.getState());
        for (int i = 0; i < 6; i++) {
            service.onLocationChanged(fix(45.0 + i * 0.0002, 7.0));
        }
        int points = recorder.getPoints().size();
        assertTrue("recorded points: " + points, points >= 3);
        assertTrue(recorder.getTotalDistance() > 40);
        // Finish: yes, save, under the offered name (the recording's date)
        String name = recorder.getGpxDate();
        activity.findViewById(R.id.gpxrecord_manage_finish_button).performClick();
        idle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_button_positive).performClick();
        idle(500);
        File saved = new File(activity.getExternalFilesDir(null), "GPX/Recordings/" + name + ".gpx");
        assertTrue(saved.getPath(), saved.exists());
        String gpx = new String(Files.readAllBytes(saved.toPath()));
        assertEquals(points, gpx.split("<trkpt").length - 1);
        assertEquals(GpxRecorder.state.Stopped, recorder.getState());
    }

    @Test
    public void legacyRecorderStoresTheFixItIsGiven() {
        MainActivity activity = start();
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class).create().get();
        Fragment map = open(activity, "map", "MAPVIEW");
        map.getView().findViewById(R.id.recorder_box).performClick();
        idle(500);
        activity.findViewById(R.id.button2).performClick();
        idle(500);
        GpxRecorder recorder = FusedLocationService.getGpxRecorder();
        assertEquals(GpxRecorder.state.Recording, recorder.getState());
        for (int i = 0; i < 3; i++) {
            service.onLocationChanged(fix(45.0 + i * 0.0002, 7.0));
        }
        // The last point stored is the last fix given, not the one before it.
        assertEquals(45.0004, recorder.getPoints().get(recorder.getPoints().size() - 1).getLatitude(), 1e-9);
    }

    @Test
    public void aGpxOpenedFromOutsideLoadsOnTheLegacyMap() throws Exception {
        MainActivity activity = start();
        // The file handler has copied an opened GPX, with a waypoint whose pin is drawn from the map's template.
        File gpx = new File(activity.getExternalFilesDir(null), "GPX/Imported/coast.gpx");
        gpx.getParentFile().mkdirs();
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"45.005\" lon=\"7.0\"><name>Fuel</name><sym>Fuel</sym></wpt><trk><name>Coast</name><trkseg>"
                + "<trkpt lat=\"45.0\" lon=\"7.0\"/><trkpt lat=\"45.01\" lon=\"7.0\"/></trkseg></trk></gpx>").getBytes());
        MainActivity.GPXOpenFile = true;
        MainActivity.GPXFiletoOpen = gpx.getPath();
        Fragment map = open(activity, "map", "MAPVIEW");
        idle(2000);
        GPXFileManager files = org.robolectric.util.ReflectionHelpers.getField(map, "GpxFileManager");
        assertEquals(1, files.GPXFiles.size());
        assertTrue(!files.Loading);
    }

    /** A kept GPX whose file was deleted since takes its own track states with it when the map opens; the states
     *  of the file opened earlier from outside stay. */
    @Test
    public void aGpxWhoseFileIsGoneTakesOnlyItsOwnTrackStates() throws Exception {
        MainActivity activity = start();
        String gone = new File(activity.getExternalFilesDir(null), "GPX/Imported/gone.gpx").getPath();
        String opened = new File(activity.getExternalFilesDir(null), "GPX/Imported/opened.gpx").getPath();
        // opened.gpx was opened from outside earlier (its pending flag is cleared once it has loaded).
        MainActivity.GPXOpenFile = false;
        MainActivity.GPXFiletoOpen = opened;
        DbInstance.getInstance().getGpxToLoadDb().insert(new EntityGpxToLoad(gone, true));
        DbInstance.getInstance().getTracksStatesDb().insert(new EntityTrackStates(gone));
        DbInstance.getInstance().getTracksStatesDb().insert(new EntityTrackStates(opened));
        open(activity, "map", "MAPVIEW");
        java.util.function.Supplier<java.util.List<String>> paths = () -> {
            java.util.List<String> kept = new java.util.ArrayList<>();
            for (EntityTrackStates state : DbInstance.getInstance().getTracksStatesDb().getAllTracks()) kept.add(state.getGPXPath());
            return kept;
        };
        for (int i = 0; i < 50 && paths.get().contains(gone); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertFalse(paths.get().contains(gone));
        assertTrue(paths.get().contains(opened));
    }

    @Test
    public void aGpxTrackRunningDueEastThenNorthKeepsEveryPointAndItsBounds() throws Exception {
        MainActivity activity = start();
        // The track's corner shares the start's latitude and the end's longitude.
        File gpx = new File(activity.getExternalFilesDir(null), "GPX/Imported/corner.gpx");
        gpx.getParentFile().mkdirs();
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"45.005\" lon=\"7.0\"><name>Fuel</name><sym>Fuel</sym></wpt><trk><name>Corner</name><trkseg>"
                + "<trkpt lat=\"45.0\" lon=\"7.0\"/><trkpt lat=\"45.0\" lon=\"7.01\"/><trkpt lat=\"45.01\" lon=\"7.01\"/></trkseg></trk></gpx>").getBytes());
        MainActivity.GPXOpenFile = true;
        MainActivity.GPXFiletoOpen = gpx.getPath();
        Fragment map = open(activity, "map", "MAPVIEW");
        idle(2000);
        GPXFileManager files = org.robolectric.util.ReflectionHelpers.getField(map, "GpxFileManager");
        // Files kept by an earlier start may load first: the track is taken from this file.
        com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack track = null;
        for (com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile file : files.GPXFiles)
            if (file.FilePath.equals(gpx.getPath())) track = file.GPXTracks.get(0);
        assertEquals(3, track.pathLayer.getPoints().size());
        assertEquals(45.0, track.boundingBox.getMinLatitude(), 1e-6);
        assertEquals(7.0, track.boundingBox.getMinLongitude(), 1e-6);
        assertEquals(45.01, track.boundingBox.getMaxLatitude(), 1e-6);
        assertEquals(7.01, track.boundingBox.getMaxLongitude(), 1e-6);
    }

    /** The app's files folder as a device names it, ".../Android/data/<package>/files" (Robolectric leaves out "files"). */
    @org.robolectric.annotation.Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceFilesDir extends org.robolectric.shadows.ShadowContextImpl {
        @org.robolectric.annotation.Implementation
        protected File getExternalFilesDir(String type) {
            File dir = new File(super.getExternalFilesDir(null), type == null ? "files" : "files/" + type);
            dir.mkdirs();
            return dir;
        }
    }

    /** Moving a GPX file from the GPX root with the Imported folder selected as the target is refused: the file
     *  stays where it was rather than landing in Imported, whose files not in the database are pruned. */
    @Test
    @org.robolectric.annotation.Config(shadows = DeviceFilesDir.class)
    public void aGpxFileMovedOntoTheSelectedImportedFolderStaysWhereItWas() throws Exception {
        MainActivity activity = start();
        File gpx = new File(activity.getExternalFilesDir(null), "GPX/trip.gpx");
        gpx.getParentFile().mkdirs();
        Files.write(gpx.toPath(), "<gpx/>".getBytes());
        MapFragment map = (MapFragment) open(activity, "map", "MAPVIEW");
        map.getFileBrowser().showBrowser();
        idle(1000);
        View ui = map.getView();
        ui.findViewById(R.id.browser_gpx_button_box).performClick();
        idle(500);
        android.widget.ListView list = ui.findViewById(R.id.files_list);
        java.util.function.Consumer<String> tap = name -> {
            for (int i = 1; i < list.getAdapter().getCount(); i++)
                if (name.equals(((File) list.getAdapter().getItem(i)).getName()))
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        };
        tap.accept("trip.gpx");
        ui.findViewById(R.id.move_file_button).performClick();
        idle(500);
        tap.accept("Imported");
        ui.findViewById(R.id.move_file_button).performClick();
        idle(500);
        assertTrue(gpx.exists());
        assertFalse(new File(activity.getExternalFilesDir(null), "GPX/Imported/trip.gpx").exists());
    }

    @Test
    public void aRoadbookOptionsDialogOpenWhenTheScreenTurnsClosesInsteadOfCrashing() {
        org.robolectric.android.controller.ActivityController<androidx.fragment.app.FragmentActivity> controller =
                Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new com.renvaren.dmd2launcher.Roadbook.Dialogs.RoadbookTotalPartialOptions(value -> {})).commitNow();
        // The caller's callback does not come back with the recreated screen, so the dialog is gone.
        controller.recreate();
        idle(100);
        org.junit.Assert.assertNull(controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void legacyMapReopensWhereItWasLeft() {
        MainActivity first = start();
        open(first, "map", "MAPVIEW");
        MapPosition pos = MapInstance.getInstance().mapView.map().getMapPosition();
        pos.setPosition(46.25, 8.5);
        MapInstance.getInstance().mapView.map().setMapPosition(pos);
        open(first, "speedometer", "SPEEDOMETER");
        MainActivity second = start();
        open(second, "map", "MAPVIEW");
        MapPosition reopened = MapInstance.getInstance().mapView.map().getMapPosition();
        assertEquals(46.25, reopened.getLatitude(), 1e-6);
        assertEquals(8.5, reopened.getLongitude(), 1e-6);
    }
}

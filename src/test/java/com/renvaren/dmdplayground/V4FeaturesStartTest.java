package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.os.IBinder;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renvaren.dmd2launcher.Map.TestMaps;
import com.renvaren.dmdplayground.home.views.ProfileSelectorView;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.osm.ChangesetUploader;
import com.renvaren.dmdplayground.osm.FixDatabase;
import com.renvaren.dmdplayground.osm.OsmAccount;
import com.renvaren.dmdplayground.osm.OsmApiClient;
import com.renvaren.dmdplayground.osm.SuggestionTiles;
import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.map.LocationProvider;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.profile.Profile;
import com.renvaren.dmdplayground.recording.views.RecordingPanelView;
import com.renvaren.dmdplayground.services.RecordingForegroundService;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.roadbook.FileRoadbook;
import com.renvaren.dmdplayground.roadbook.RoadbookCommand;
import com.renvaren.dmdplayground.roadbook.RoadbookView;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.profile.ProfileStore;
import com.renvaren.dmdplayground.riderreports.RiderReport;
import com.renvaren.dmdplayground.riderreports.RiderReportsManager;
import com.renvaren.dmdplayground.riderreports.RouteGeometry;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The v4 features from MainActivity's start: the roadbook tab, a shared file's intake,
 *  a recorded ride, a rider profile made from the home profile selector, a rider report, the profile switch
 *  by a paired Bluetooth device. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class V4FeaturesStartTest {

    @Before
    public void skipNativeMapLibrary() {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lets the intake's worker post back and the main looper run what it posted (30 s of real time at most). */
    private static boolean settle(Supplier<Boolean> done) {
        for (long end = System.currentTimeMillis() + 30_000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Sends a platform GPS fix once the GPS runs (location allowed before the start). */
    private static void fix(double lat, double lon, long ms) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(11f);
        l.setTime(System.currentTimeMillis() + ms);
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + ms) * 1_000_000L);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // The GPS listener runs on the provider's own thread and posts each fix to the main thread.
        LocationProvider gps = DMDApplication.getMapScreen().locationProvider;
        for (int i = 0; i < 250 && (i < 2 || gps.getLastLocation() == null || gps.getLastLocation().getLatitude() != lat); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // The GPS thread posts the fix to the main thread after it takes it: let it finish first.
        shadowOf(gpsLooper(gps)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper gpsLooper(LocationProvider gps) {
        try {
            Field thread = LocationProvider.class.getDeclaredField("gpsThread");
            thread.setAccessible(true);
            return ((HandlerThread) thread.get(gps)).getLooper();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static MainActivity startWithGps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start(null);
        // The GPS starts in the refresh that follows the permission flow, on the GPS thread: a fix sent
        // before it listens would only be its last-known seed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(gpsLooper(activity.moduleManager.locationProvider)).idle();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        return activity;
    }

    @Test
    public void aPickedOpenRallyRoadbookOpensAndTheRideAdvancesIt() throws Exception {
        MainActivity activity = startWithGps();
        MapScreen screen = activity.moduleManager;
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">");
        for (int i = 0; i < 5; i++) {
            gpx.append("<wpt lat=\"").append(40.0 + i / 100.0).append("\" lon=\"-8.0\"><name>c").append(i)
                    .append("</name><extensions><openrally:wpm/><openrally:distance>").append(i * 1.1)
                    .append("</openrally:distance></extensions></wpt>");
        }
        File file = write(activity.getCacheDir(), "stage.gpx", gpx.append("</gpx>").toString());

        screen.openRoadbook(file);
        assertEquals(BottomNavView.Tab.ROADBOOK, screen.getCurrentTab());
        assertSame(screen.roadbook.getContainer(), activity.chromeHelper.getPrimaryPanel().getChildAt(0));
        assertEquals("stage", screen.roadbook.getTitle());
        assertEquals(0, screen.roadbook.getTracker().getIndex());

        // Riding up to the third card: the GPS feed moves the current card and counts 111 m on the trip.
        fix(40.019, -8.0, 0);
        fix(40.020, -8.0, 10_000);
        assertEquals(2, screen.roadbook.getTracker().getIndex());
        assertEquals(0.111f, screen.roadbook.getTotalKm(), 0.002f);

        // The third card's distance tap sets the trip to the card's once confirmed; the trip card's
        // adjust panel then steps the partial trip down by its last decimal.
        RoadbookView cards = screen.roadbook.mOpenRallyView;
        cards.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 800, 480);
        ((RoadbookView.CardViewHolder) cards.findViewHolderForAdapterPosition(2)).cum.performClick();
        FrameLayout content = activity.findViewById(android.R.id.content);
        View confirm = content.getChildAt(content.getChildCount() - 1);
        withText(confirm, activity.getString(ResourceIds2.CONFIRM_LABEL)).performClick();
        assertEquals(2.2f, screen.roadbook.getTotalKm(), 0.001f);
        assertEquals(1.1f, screen.roadbook.getPartialKm(), 0.001f);
        assertEquals(null, confirm.getParent());

        screen.roadbook.mRoadbookView.getChildAt(0).performClick();
        View adjust = content.getChildAt(content.getChildCount() - 1);
        ArrayList<View> minus = new ArrayList<>();
        adjust.findViewsWithText(minus, activity.getString(ResourceIds2.SECOND_ADJUST_LABEL), View.FIND_VIEWS_WITH_TEXT);
        minus.get(1).performClick();
        assertEquals(1.1f - (float) UnitUtils.getInstance().toKm(0.01f), screen.roadbook.getPartialKm(), 0.001f);
        assertEquals(2.2f, screen.roadbook.getTotalKm(), 0.001f);
    }

    /** An OpenRally GPX opened from another app opens as a roadbook; the empty roadbook tab offers Open, the document picker. */
    @Test
    public void anOpenRallyGpxFromAnotherAppOpensAsARoadbookAndTheEmptyTabOffersOpen() throws Exception {
        File file = write(RuntimeEnvironment.getApplication().getCacheDir(), "rally.gpx", "<?xml version=\"1.0\"?><gpx"
                + " xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">"
                + "<wpt lat=\"40.0\" lon=\"-8.0\"><name>c0</name><extensions><openrally:wpm/><openrally:distance>0</openrally:distance>"
                + "</extensions></wpt><wpt lat=\"40.01\" lon=\"-8.0\"><name>c1</name><extensions><openrally:wpm/>"
                + "<openrally:distance>1.1</openrally:distance></extensions></wpt></gpx>");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/gpx+xml"));
        MapScreen screen = activity.moduleManager;
        assertTrue(settle(() -> screen.roadbook.getTitle() != null));
        assertEquals("rally", screen.roadbook.getTitle());
        assertEquals(BottomNavView.Tab.ROADBOOK, screen.getCurrentTab());
        assertEquals(0, screen.gpxStore.getAllFiles().size());

        screen.roadbook.closeRoadbook();
        withText(screen.roadbook.getContainer(), activity.getString(R.string.roadbook_open_file_or_session_title)).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** A plain PDF shared to the program opens on the ROADBOOK tab; a bound key rolls its paper to the next page. */
    @Test
    @Config(shadows = {PdfPages.class, PdfPage.class})
    public void aSharedPdfRoadbookOpensAndItsBoundKeyRollsThePaper() throws Exception {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        for (int i = 0; i < 8; i++) pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        File file = write(RuntimeEnvironment.getApplication().getCacheDir(), "stage.pdf", pdf.append("%%EOF\n").toString());
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
        MapScreen screen = activity.moduleManager;
        assertTrue(settle(() -> screen.roadbook.mPdfRoadbookView != null));
        assertEquals(BottomNavView.Tab.ROADBOOK, screen.getCurrentTab());
        View pages = screen.roadbook.mPdfRoadbookView;
        pages.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 800, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, ((FileRoadbook) screen.roadbook.mRoadbook).getCount());

        // Each press rolls 18% of the 480 px view: the first leaves the first page on top, the
        // roll then carries the roadbook's page along.
        screen.roadbook.mRoadbookSettings.setActionKey(RoadbookCommand.PAPER_DOWN, KeyEvent.KEYCODE_F2);
        com.renvaren.pdfviewer.PDFView paper = screen.roadbook.mPdfRoadbookView.getPdfView();
        for (int i = 0; i < 5; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
            if (i == 0) assertEquals(0, screen.roadbook.mRoadbook.getIndex());
        }
        assertTrue(paper.getCurrentPage() > 0);
        assertEquals(paper.getCurrentPage(), screen.roadbook.mRoadbook.getIndex());
    }

    /** The platform's PDF renderer, which Robolectric lacks: counts the file's pages, each 400 x 100. */
    @Implements(PdfRenderer.class)
    public static class PdfPages {
        private int count;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor fd) throws java.io.IOException {
            String text = new String(new java.io.FileInputStream(fd.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            count = text.split("/Type /Page ", -1).length - 1;
        }

        @Implementation protected int getPageCount() { return count; }
        @Implementation protected void close() { }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return org.robolectric.util.ReflectionHelpers.callConstructor(PdfRenderer.Page.class);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {
        @Implementation protected void __constructor__() { }
        @Implementation protected int getWidth() { return 400; }
        @Implementation protected int getHeight() { return 100; }
        @Implementation protected void render(Bitmap b, android.graphics.Rect r, android.graphics.Matrix m, int mode) { }
        @Implementation protected void close() { }
    }

    @Test
    public void aRideIsRecordedFromTheRecordingPanelAnsweredAndSavedToTheStore() {
        MainActivity activity = startWithGps();
        MapScreen screen = activity.moduleManager;
        screen.openRecordingPanel();
        RecordingPanelView panel = screen.getRecordingPanel();
        assertSame(activity.findViewById(android.R.id.content), panel.getRoot().getParent());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        panel.startButton.performClick();
        assertTrue(screen.isTrackRecording());
        // The recording goes on in the background under its foreground service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordingForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, panel.pauseButton.getVisibility());
        for (int i = 0; i < 3; i++) fix(41.0 + i * 0.0005, -8.0, i * 2000);
        assertEquals(3, screen.recordingManager.pointCount);
        panel.pauseButton.performClick();
        assertEquals(View.VISIBLE, panel.resumeButton.getVisibility());
        fix(41.0015, -8.0, 6000);
        assertEquals("the fix while paused is left out", 3, screen.recordingManager.pointCount);
        panel.resumeButton.performClick();
        fix(41.0020, -8.0, 8000);
        assertEquals(4, screen.recordingManager.pointCount);
        panel.markButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(panel.status.getText().toString().contains("4 pts · 1 wpts"));

        // The path style page: a 60% opacity is kept by the recorder; its back button returns to the buttons.
        withText(panel.getRoot(), activity.getString(R.string.rec_path_style)).performClick();
        withText(panel.page, "60%").performClick();
        assertEquals(60, screen.recordingManager.getPathTransparency());
        firstOf(panel.page, android.widget.ImageButton.class).performClick();
        assertEquals(View.VISIBLE, panel.controls.getVisibility());

        // The photos page lists a ride photo taken on the unit; signed out, it waits there for the hub.
        RidePhotoOutbox.instance = null;   // the outbox of an earlier test's application
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        RidePhotoOutbox.getInstance(activity).addPhoto(jpeg.toByteArray(), System.currentTimeMillis(), 41.0, -8.0, null);
        withText(panel.getRoot(), activity.getString(R.string.rec_photos)).performClick();
        String pending = activity.getString(ResourceIds2.tc_ride_photos_pending_section);
        assertTrue(settle(() -> {
            ArrayList<View> found = new ArrayList<>();
            panel.page.findViewsWithText(found, pending, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }));
        withText(panel.page, activity.getString(ResourceIds2.tc_ride_photos_status_hub_missing));
        firstOf(panel.page, android.widget.ImageButton.class).performClick();
        assertEquals(View.VISIBLE, panel.controls.getVisibility());

        // Stop asks the post-ride questions under the default name; the answers go with the saved ride.
        panel.stopButton.performClick();
        assertFalse(screen.isTrackRecording());
        EditText name = firstOf(panel.page, EditText.class);
        assertEquals(screen.recordingManager.currentRecordingName(), name.getText().toString());
        name.setText("Morning ride");
        withText(panel.page, activity.getString(ResourceIds2.hardDifficultyLabel)).performClick();
        withText(panel.page, "25%").performClick();
        withText(panel.page, activity.getString(ResourceIds2.confirmButtonLabel)).performClick();
        assertEquals(View.VISIBLE, panel.startButton.getVisibility());
        assertTrue(settle(() -> screen.gpxStore.getAllFiles().stream().anyMatch(f -> "Morning ride".equals(f.getName()))));
        GpxFile stored = screen.gpxStore.getAllFiles().stream().filter(f -> "Morning ride".equals(f.getName())).findFirst().get();
        assertEquals(4, stored.countPoints());
        assertEquals(1, stored.getWaypoints().size());
        assertEquals("Hard", stored.getDifficulty());
        assertEquals(25, stored.getOffRoadPercentage());
    }

    private static <T extends View> T firstOf(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstOf(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anOpenedKmlArrivesOnTheMapAsATrack() throws Exception {
        File kml = write(RuntimeEnvironment.getApplication().getCacheDir(), "ride.kml",
                "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Ride</name>"
                + "<LineString><coordinates>-8.0,40.0,0 -8.01,40.01,0 -8.02,40.02,0</coordinates></LineString>"
                + "</Placemark></Document></kml>");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(kml), "application/vnd.google-earth.kml+xml");
        MainActivity activity = start(view);
        MapScreen screen = activity.moduleManager;
        assertTrue("the converted track lands in the GPX store", settle(() -> !screen.gpxStore.getAllFiles().isEmpty()));
        assertEquals(BottomNavView.Tab.MAP, screen.getCurrentTab());
    }

    @Test
    public void aSharedPhotoIsShownOnTheMapWhereItsExifPlacesIt() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pass.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, "46/1,30/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, "8/1,15/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        MapScreen screen = start(send).moduleManager;
        assertTrue(settle(() -> Math.abs(screen.mapModule.getMapController().getMapPosition().getLatitude() - 46.5) < 1e-6));
        assertEquals(8.25, screen.mapModule.getMapController().getMapPosition().getLongitude(), 1e-6);
        assertEquals(BottomNavView.Tab.MAP, screen.getCurrentTab());
    }

    /** A signed-in rider who stays at the start of an event whose live window is open is joined to it. */
    @Test
    public void stayingAtAnOpenEventsStartJoinsItsLiveEvent() throws Exception {
        // The hub's stand-in: the rally e1 of data/hub/events.json is on now, its live window open; the rider goes.
        standin.server.StandIn hub = standin.server.TestServer.start();
        String token = standin.server.TestServer.signIn()[0];
        standin.server.TestServer.send("POST", "https://api.service.example/api/ios/event-attendance", token,
                "application/json", "{\"action\":\"toggle\",\"event_id\":\"e1\"}");
        try {
            MapScreen screen = startWithGps().moduleManager;
            standin.server.TestServer.await(() -> screen.liveEventManager.events.size() == 1);
            // The manager looks every 10 s: the first fix at the start anchors, one 20 s on joins.
            for (int i = 0; i < 8 && screen.liveEventManager.getEventId() == null; i++) {
                fix(46.6358, 8.5939, 0);
                settle(() -> screen.liveEventManager.getEventId() != null);
            }
            assertEquals(hub.requests.toString(), "e1", screen.liveEventManager.getEventId());
            // The program holds the event before its join reaches the stand-in: the stand-in is read once it has the rider.
            com.google.gson.JsonObject[] live = new com.google.gson.JsonObject[1];
            standin.server.TestServer.await(() -> (live[0] = com.google.gson.JsonParser.parseString(new String(standin.server.TestServer.send("POST",
                    "https://app.service.example/api/ios/live_event.php", token, "application/json",
                    "{\"action\":\"get\",\"event_id\":\"e1\"}").body, StandardCharsets.UTF_8)).getAsJsonObject()).has("me"));
            assertTrue(live[0].toString(), live[0].has("me") && live[0].getAsJsonObject("me").get("joined").getAsBoolean());
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /** The map's shortcut button of that type. */
    private static View shortcut(MapScreen screen, com.renvaren.dmdplayground.map.MapButton.MapButtonType type) {
        for (com.renvaren.dmdplayground.map.MapButton b : screen.mapShortcuts) if (b.type == type) return b.getView();
        throw new AssertionError(type + " not on the map");
    }

    /** The map's improve shortcut opens the improve page: its switch turns the mode on, and Sign in opens
     *  OpenStreetMap's sign-in page in the browser. */
    @Test
    public void theImproveShortcutSwitchesTheModeOnAndOpensTheOsmSignIn() {
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        shortcut(screen, com.renvaren.dmdplayground.map.MapButton.MapButtonType.IMPROVE_MAP).performClick();
        withText(screen.mapPanel(), activity.getString(R.string.improve_map_mode)).performClick();
        assertTrue(screen.improveMap.isModeOn());
        withText(screen.mapPanel(), activity.getString(R.string.osm_sign_in)).performClick();
        Uri signIn = shadowOf(activity).getNextStartedActivity().getData();
        assertTrue(signIn.toString(), signIn.getQueryParameter("code_challenge") != null);
    }

    /** The ride-photo shortcut (switched on among the map overlays) takes a picked photo into the ride-photo
     *  outbox with the rider's fix. */
    @Test
    public void theRidePhotoShortcutPutsThePickedPhotoInTheOutboxWithTheFix() throws Exception {
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.instance = null;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        com.renvaren.dmdplayground.map.views.OverlaySelectionPanel.setOverlayEnabled(app, "ride_photo_button", true);
        MainActivity activity = startWithGps();
        fix(46.5, 8.4, 0);
        shortcut(activity.moduleManager, com.renvaren.dmdplayground.map.MapButton.MapButtonType.RIDE_PHOTO).performClick();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        activity.pendingPhotoCallback.onPhotoReceived(
                new com.renvaren.dmdplayground.hub.GpxDetailView.Photo(jpeg.toByteArray(), "p.jpg", "image/jpeg"));
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox outbox =
                com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.getInstance(activity);
        assertTrue(settle(() -> outbox.queuedPhotos().size() == 1));
        assertEquals(46.5, outbox.queuedPhotos().get(0).lat, 1e-9);
    }

    @Test
    public void aStretchRiddenWhereTheMapHasNoRoadIsRecordedAndSentToOsmAsAMissingRoad() throws Exception {
        FixDatabase.instance = null;   // the store of an earlier test's application
        OsmApiClient.client = null;
        // The OSM API (the stand-in): no way in the ride's area, a note made on request.
        standin.server.StandIn osm = standin.server.TestServer.start();
        try {
            MainActivity activity = startWithGps();
            MapScreen screen = activity.moduleManager;
            // An offline map over the ride with no road on it; the rider is signed in to OSM, the mode on.
            TestMaps.writeMap(new File(MapStorageLocator.getRoot(activity), "alps.map"), 12, 45.0, 7.0, 45.1, 7.1);
            activity.getSharedPreferences("dmd_osm_account", Context.MODE_PRIVATE).edit().putString("token", "sealed").apply();
            OsmAccount.cachedToken = new String[] {"sealed", "osm-token"};
            screen.improveMap.setModeOn(true);

            // 350 m off every road: the watch asks, and Record starts the missing road from the stretch ridden.
            for (int i = 0; i < 8; i++) fix(45.02 + i * 0.00045, 7.05, i * 5000L);
            FrameLayout content = activity.findViewById(android.R.id.content);
            withText(content, activity.getString(R.string.improve_map_missing_road_record)).performClick();
            assertTrue(screen.improveMap.isRecording());
            fix(45.02 + 8 * 0.00045, 7.05, 40_000L);
            screen.improveMap.stopRecording(null);

            Object[] answer = {null};
            screen.improveMap.uploadPendingTracks((result, error) -> answer[0] = error != null ? error : result);
            assertTrue(settle(() -> answer[0] != null));
            assertEquals(1, ((ChangesetUploader.UploadResult) answer[0]).sentCount);
            assertTrue(osm.requests.stream().anyMatch(r -> r.startsWith("GET api.openstreetmap.org/api/0.6/map?bbox=")));
            // The note posted is listed back in its box.
            List<?> listed = new OsmApiClient(com.renvaren.dmdplayground.osm.OsmEnvironment.LIVE, null)
                    .fetchNotesInBox(45.0, 7.0, 45.1, 7.1);
            assertEquals(1, listed.size());
            assertEquals(45.02, ((com.renvaren.dmdplayground.osm.OsmXml.Note) listed.get(0)).lat, 1e-7);
        } finally {
            OsmApiClient.client = null;
            OsmAccount.cachedToken = null;
            standin.server.TestServer.stop();
        }
    }

    @Test
    public void aCommunityTrackTheMapLacksIsOfferedAlongItAndKeptAsAMissingRoad() throws Exception {
        FixDatabase.instance = null;
        // Zoom-13 tile units (extent 64, about 54 m) of the tile holding the line.
        int tx = 4256, ty = 2945;
        // The suggestions switch and the community ways (five riders, no way of the map) come from the stand-in's
        // data folder.
        standin.server.TestServer.start();
        Field tilesClient = SuggestionTiles.class.getDeclaredField("http");
        tilesClient.setAccessible(true);
        tilesClient.set(null, HttpClientHolder.getClient());
        try {
            MainActivity activity = startWithGps();
            MapScreen screen = activity.moduleManager;
            screen.improveMap.setModeOn(true);
            screen.improveMap.setSuggestNotify("popup");
            double[] at = tilePoint(tx, ty, 10, 12);
            fix(at[0], at[1], 0);
            assertTrue("the served switch is read", settle(screen.improveMap::isSuggestLive));
            fix(at[0] - 0.0001, at[1], 5000);
            assertTrue("the community line is loaded", settle(() -> screen.suggestionTiles.current().size() == 1));
            // Riding along it: the first fix on it arms the count, 80 m later the popup offers it.
            for (int i = 0; i < 3; i++) {
                at = tilePoint(tx, ty, 10, 14 + i);
                fix(at[0], at[1], 10_000 + i * 5000L);
            }
            withText(activity.findViewById(android.R.id.content), activity.getString(R.string.improve_map_suggest_send)).performClick();
            FixDatabase store = screen.improveMap.getTrackDb();
            assertTrue(settle(() -> store.listSaved().size() == 1));
            assertTrue(store.listSaved().get(0).isMissingTrack());
            assertEquals(2, store.getSegment(store.listSaved().get(0).id).size());
        } finally {
            tilesClient.set(null, null);
            standin.server.TestServer.stop();
        }
    }

    /** A fuel station's card (a search row's tap) opens the place edit and the fuel survey; Send keeps each as a place note. */
    @Test
    public void aFuelStationsCardSendsItsEditedNameAndFuelSurveyAsPlaceNotes() {
        FixDatabase.instance = null;
        MainActivity activity = startWithGps();
        MapScreen screen = activity.moduleManager;
        java.util.Map<String, String> tags = new java.util.LinkedHashMap<>();
        tags.put("name", "Stazione");
        tags.put("amenity", "fuel");
        MapScreen.openPointCard(screen, 45.0, 7.0, tags);
        FrameLayout panel = screen.chrome.getPrimaryPanel();

        screen.pointPanel.editButton.performClick();
        firstOf(panel, EditText.class).setText("  Stazione  Nord ");
        withText(panel, activity.getString(R.string.place_edit_send)).performClick();
        screen.pointPanel.fuelButton.performClick();
        ArrayList<View> yes = new ArrayList<>();
        panel.findViewsWithText(yes, activity.getString(R.string.ri2_fuelSurveyYes), View.FIND_VIEWS_WITH_TEXT);
        yes.get(0).performClick();   // the first row: diesel
        withText(panel, activity.getString(R.string.place_edit_send)).performClick();

        FixDatabase store = screen.improveMap.getTrackDb();
        assertTrue(settle(() -> store.listSaved().size() == 2));
        com.renvaren.dmdplayground.osm.SurveyRecord edit = store.listSaved().get(0), fuel = store.listSaved().get(1);
        assertEquals("place_fix", edit.issue);
        assertEquals("{name=Stazione Nord}", com.renvaren.dmdplayground.osm.PlaceEdits.fixTags(edit).toString());
        assertEquals("place_fuel", fuel.issue);
        assertEquals("fuel", fuel.category);
        assertEquals("{fuel:diesel=yes}", com.renvaren.dmdplayground.osm.PlaceEdits.fuelTags(fuel).toString());
    }

    /**
     * The card of the map's centre on a track of the offline map opens the road's card; a tapped
     * surface is kept for OSM with the road's own tags, and a missing track with the stretch of the rider's
     * recording that leaves the road there.
     */
    @Test
    public void theCardOfAMapPointOnATrackOpensItsRoadCardWhoseTappedSurfaceAndMissingTrackAreKeptForOsm() throws Exception {
        FixDatabase.instance = null;
        com.renvaren.dmdplayground.osm.ImproveMapController.instance = null;
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        File map = new File(MapStorageLocator.getRoot(activity), "tracks.map");
        map.getParentFile().mkdirs();
        double[][] nodes = new double[20][];
        for (int i = 0; i < nodes.length; i++) nodes[i] = new double[] {45.0, 7.0 + i * 0.0004};
        com.renvaren.dmdplayground.map.gpx.SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009, nodes,
                "highway=track", "name=Strada dei Cannoni");
        // The rider's recording: along the road to the point, then 300 m north off it.
        List<com.renvaren.dmdplayground.map.gpx.GpxPoint> ride = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            ride.add(new com.renvaren.dmdplayground.map.gpx.GpxPoint(i < 5 ? 45.0 : 45.0 + (i - 4) * 0.0003,
                    i < 5 ? 7.0008 + i * 0.0003 : 7.002, 500, 1_700_000_000_000L + i * 10_000L));
        }
        GpxFile recording = new GpxFile("Ride", null);
        recording.setRecording(true);
        recording.tracks.add(new com.renvaren.dmdplayground.map.gpx.GpxTrack("Ride", Collections.singletonList(ride)));
        screen.gpxStore.saveFile(recording);
        screen.mapModule.moveTo(45.0, 7.002, 15);
        settle(() -> true);
        screen.mapToolbar.modeButton.performLongClick();
        FrameLayout panel = screen.chrome.getPrimaryPanel();

        assertTrue(screen.pointPanel.editButton.getParent() != null);
        screen.pointPanel.editButton.performClick();
        withText(panel, "Strada dei Cannoni");
        withText(panel, activity.getString(R.string.improve_map_surface_gravel)).performClick();

        FixDatabase store = screen.improveMap.getTrackDb();
        assertTrue(settle(() -> store.listSaved().size() == 1));
        com.renvaren.dmdplayground.osm.SurveyRecord note = store.listSaved().get(0);
        assertEquals("surface=gravel", note.kind + "=" + note.issue);
        assertEquals("track", note.mapHighway);
        assertEquals("Strada dei Cannoni", note.mapName);
        // Opened again, the road's card lists the note kept there.
        screen.pointPanel.editButton.performClick();
        assertTrue(settle(() -> {
            ArrayList<View> kept = new ArrayList<>();
            panel.findViewsWithText(kept, activity.getString(R.string.improve_map_cat_surface) + ": "
                    + activity.getString(R.string.improve_map_surface_gravel), View.FIND_VIEWS_WITH_TEXT);
            return kept.size() == 1;
        }));

        withText(panel, activity.getString(R.string.improve_map_report_missing_track)).performClick();
        assertTrue(settle(() -> store.listSaved().size() == 2));
        com.renvaren.dmdplayground.osm.SurveyRecord missing = store.listSaved().get(1);
        assertEquals("missing_track", missing.issue);
        assertEquals(45.0, missing.latitude, 1e-6);
        assertEquals(45.0027, missing.elevationGain, 1e-6);   // the stretch's last point
    }

    /** Latitude and longitude of a point of a zoom-13 tile, in units of a 64 extent. */
    private static double[] tilePoint(int tx, int ty, double ux, double uy) {
        double n = Math.PI - 2.0 * Math.PI * (ty + uy / 64) / 8192;
        return new double[] {Math.toDegrees(Math.atan(Math.sinh(n))), (tx + ux / 64) / 8192 * 360.0 - 180.0};
    }

    /** The one view under root whose text is the given text. */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    @Test
    public void aRiderProfileIsMadeInTheFormTheHomeProfileSelectorOpens() throws Exception {
        ProfileManager.instance = null;   // the singleton of an earlier test's application
        MainActivity activity = start(null);
        ProfileSelectorView selector = activity.moduleManager.home.getSettingsPanel();
        FrameLayout content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();

        withText(selector, "+").performClick();
        assertEquals(before + 1, content.getChildCount());
        View form = content.getChildAt(before);
        // The avatar asks the activity's photo picker; the picked picture is saved with the profile.
        form.findViewWithTag("avatar").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(activity.getCacheDir(), "rider.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) form.findViewWithTag("name")).setText("Ana");
        ((EditText) form.findViewWithTag("vehicle")).setText("Tenere");
        withText(form, activity.getString(R.string.profile_edit_save)).performClick();

        assertEquals("saving closes the form", before, content.getChildCount());
        withText(selector, "Ana").performClick();
        ProfileManager profiles = ProfileManager.getInstance(activity);
        assertEquals("Tenere", profiles.getActiveProfile().getVehicle());
        assertTrue(profiles.photoFile(profiles.getActiveSlot()).exists());
    }

    @Test
    public void aRiderReportMadeSignedOutShowsOnItsTileUntilItIsWithdrawn() throws Exception {
        RiderReportsManager.instance = null;   // the singleton of an earlier test's application
        MainActivity activity = start(null);
        RiderReportsManager reports = activity.moduleManager.riderReports;
        long[] queued = {0};
        reports.submitReport(new JSONObject().put("type", "pothole").put("lat", 45.07).put("lon", 7.68),
                id -> queued[0] = id);
        assertTrue(settle(() -> queued[0] != 0));
        assertTrue(queued[0] > 0);

        List<String> tile = Collections.singletonList(RouteGeometry.tileKey(RouteGeometry.lonToTileX(7.68),
                RouteGeometry.latToTileY(45.07)));
        List<RiderReport> shown = reports.reportsForTiles(tile);
        assertEquals(1, shown.size());
        assertEquals("pothole", shown.get(0).type);
        assertTrue(reports.isOwnReport(shown.get(0).id));

        reports.undoSubmission(queued[0]);
        assertTrue(settle(() -> reports.reportsForTiles(tile).isEmpty()));
    }

    /**
     * From the UI: the quick action "rider report" opens the picker over the map; water, then its first depth,
     * is queued at the rider's position and shows on its tile and as a marker of the map; the thanks countdown's button
     * withdraws it.
     */
    @Test
    public void aRiderReportPickedFromTheQuickActionIsQueuedWhereTheRiderIsAndTheCountdownWithdrawsIt() {
        RiderReportsManager.instance = null;
        MainActivity activity = startWithGps();
        MapScreen screen = activity.moduleManager;
        fix(45.07, 7.68, 0);
        assertEquals("Open", screen.quickActions.performAction("rider_report"));
        com.renvaren.dmdplayground.views.RoadConditionPresenter picker = screen.reportPicker;
        com.renvaren.dmdplayground.views.SelectionPanel panel = picker.panel;
        assertTrue(panel.getRootView().getParent() == screen.chrome.getPrimaryPanel());

        panel.list.getChildAt(rowOf(picker, "water")).performClick();
        String depth = com.renvaren.dmdplayground.riderreports.ReportTypes.depthCategory.subtypes.get(0).name;
        panel.list.getChildAt(0).performClick();

        List<String> tile = Collections.singletonList(RouteGeometry.tileKey(RouteGeometry.lonToTileX(7.68),
                RouteGeometry.latToTileY(45.07)));
        RiderReportsManager reports = screen.riderReports;
        assertTrue(settle(() -> reports.reportsForTiles(tile).size() == 1));
        assertEquals("water", reports.reportsForTiles(tile).get(0).type);
        assertEquals(depth, reports.reportsForTiles(tile).get(0).depth);
        assertTrue("the report is a marker of the map", settle(() -> reportMarkers(screen).contains(
                reports.reportsForTiles(tile).get(0).id)));
        panel.countView.performClick();
        assertTrue(settle(() -> reports.reportsForTiles(tile).isEmpty()));
        assertTrue(settle(() -> reportMarkers(screen).isEmpty()));
    }

    /** The ids of the rider report markers on the map. */
    private static List<Object> reportMarkers(MapScreen screen) {
        List<Object> ids = new ArrayList<>();
        for (org.oscim.layers.Layer layer : screen.mapModule.mapView.map().layers()) {
            if (!(layer instanceof org.oscim.layers.marker.ItemizedLayer)) continue;
            for (Object item : ((org.oscim.layers.marker.ItemizedLayer) layer).getItemList()) {
                Object uid = ((org.oscim.layers.marker.MarkerItem) item).getUid();
                if (uid instanceof String && ((String) uid).startsWith("local:")) ids.add(uid);
            }
        }
        return ids;
    }

    /** The rider report's error path: before the first fix a picked report is not made; the rider is told and the picker closes. */
    @Test
    public void aRiderReportPickedBeforeAnyFixIsNotMade() {
        RiderReportsManager.instance = null;
        MainActivity activity = start(null);
        MapScreen screen = activity.moduleManager;
        screen.openReport(MapScreen.ImproveReport.QUICK_ACTIONS);
        com.renvaren.dmdplayground.views.RoadConditionPresenter picker = screen.reportPicker;
        picker.panel.list.getChildAt(rowOf(picker, "pothole")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.rider_report_no_fix), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, screen.reportPicker);
        assertEquals(0, screen.lastReportOutbox);
    }

    /** The picker's panel row of a condition (headings take rows too). */
    private static int rowOf(com.renvaren.dmdplayground.views.RoadConditionPresenter picker, String condition) {
        int row = 0;
        while (picker.itemIndices[row] < 0 || !condition.equals(picker.conditionNames.get(picker.itemIndices[row]))) row++;
        return row;
    }

    /**
     * Signed in to the hub, the roadbook tab links the rider's roadbooks, a collected GPX one and a PDF one; a tap
     * downloads one and opens it.
     */
    @Test
    @Config(shadows = {PdfPages.class, PdfPage.class})
    public void aCollectedHubRoadbookLinkedOnTheRoadbookTabIsDownloadedAndOpened() throws Exception {
        // The hub's stand-in: the rider collected, on the hub's web page, a roadbook of its catalogue
        // (data/hub/roadbook-catalogue.json, roadbooks/), and keeps a PDF roadbook (data/hub/roadbook-pdfs.json).
        standin.server.StandIn hub = standin.server.TestServer.start();
        String token = standin.server.TestServer.signIn()[0];
        standin.server.TestServer.send("POST", "https://api.service.example/api/ios/roadbook-catalogue/rb1/add",
                token, "application/json", "{\"mode\":\"live\"}");
        try {
            MainActivity activity = start(null);
            MapScreen screen = activity.moduleManager;
            MapScreen.selectTab(screen, BottomNavView.Tab.ROADBOOK);
            assertTrue(settle(() -> screen.hubRoadbooks != null));
            withText(screen.roadbook.getContainer(), "Alpine tour").performClick();
            assertTrue(settle(() -> screen.roadbook.getTitle() != null));
            assertEquals("Alpine tour", screen.roadbook.getTitle());
            assertTrue(new File(activity.getFilesDir(), "roadbook_hub/Alpine_tour.gpx").isFile());
            assertTrue(hub.requests.toString(), hub.requests.stream().anyMatch(r -> r.endsWith("/api/ios/roadbook/rb1/content")));

            MapScreen.selectTab(screen, BottomNavView.Tab.MAP);
            screen.roadbook.closeRoadbook();
            withText(screen.roadbook.getContainer(), "Stage 2 notes").performClick();
            assertTrue(settle(() -> screen.roadbook.mPdfRoadbookView != null));
            assertEquals(BottomNavView.Tab.ROADBOOK, screen.getCurrentTab());
            assertEquals("Stage 2 notes", screen.roadbook.getTitle());
            File cached = new File(activity.getFilesDir(), "roadbook_pdf_hub/" + PD3 + ".pdf");
            assertEquals(new File(hub.dataFolder, "hub/roadbooks/" + PD3 + ".pdf").length(), cached.length());
            assertEquals(cached.getAbsolutePath(), screen.roadbook.getLastFilePath());
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /** Signed in after a signed-out start, the roadbook tab links the rider's PDF roadbooks; then another rider's, none. */
    @Test
    public void signingInLinksTheRidersHubRoadbooksOnTheRoadbookTab() throws Exception {
        standin.server.TestServer.start();
        standin.server.TestServer.service(standin.server.HubAccounts.class).open("Ann", "ann@example.org", "pw1");
        try {
            MapScreen screen = start(null).moduleManager;
            MapScreen.selectTab(screen, BottomNavView.Tab.ROADBOOK);
            assertEquals(null, screen.hubRoadbooks);
            screen.openHubSignIn();
            android.view.ViewGroup page = (android.view.ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
            ((EditText) page.getChildAt(1)).setText("ann@example.org");
            ((EditText) page.getChildAt(2)).setText("pw1");
            page.getChildAt(5).performClick();
            assertTrue(settle(() -> screen.hubRoadbooks != null));
            withText(screen.roadbook.getContainer(), "Stage 2 notes");

            // A new account, signed in as the sign-in page signs in.
            screen.hubApi.setAccessToken(standin.server.TestServer.signIn("Dan", "dan@example.org", "pw4")[0]);
            screen.onHubSignedIn();
            assertTrue(settle(() -> Collections.emptyList().equals(screen.hubRoadbooks)));
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /** A rider whose hub account was made a minute ago has no PDF roadbooks of another rider's on the roadbook tab. */
    @Test
    public void aNewHubAccountListsNoOtherRidersPdfRoadbooks() throws Exception {
        standin.server.StandIn hub = standin.server.TestServer.start();
        standin.server.TestServer.signIn("Dan", "dan@example.org", "pw4");
        try {
            MapScreen screen = start(null).moduleManager;
            MapScreen.selectTab(screen, BottomNavView.Tab.ROADBOOK);
            assertTrue(settle(() -> screen.hubRoadbooks != null));
            assertTrue(hub.requests.toString(), hub.requests.stream().anyMatch(r -> r.endsWith("/api/ios/roadbook-pdf?action=list")));
            assertEquals(Collections.emptyList(), screen.hubRoadbooks);
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /** The hub's id of the rider's PDF roadbook (24 hex digits, as the PDF cache names its files). */
    private static final String PD3 = "64b0c0ffee00000000000d03";

    @Test
    public void aConnectedPairedHelmetSwitchesTheRiderProfileAfterTheCountdownAndItsSettingsApply() {
        Context app = RuntimeEnvironment.getApplication();
        ProfileManager.instance = null;   // the singletons of an earlier test's application
        UnitUtils.instance = null;
        Profile track = new Profile(1);
        track.setName("Track");
        ProfileManager.getInstance(app).saveProfile(track);
        // The track profile rides in kilometres (the US locale's default is miles) and plans off-road.
        app.getSharedPreferences("unit_utils_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean(ProfileManager.scopedKey("user_unit_override", 1), true)
                .putBoolean(ProfileManager.scopedKey("use_metric_distance", 1), true).commit();
        app.getSharedPreferences("planner_prefs", Context.MODE_PRIVATE).edit()
                .putString(ProfileManager.scopedKey("last_route_profile", 1), "offroad-easy").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice helmet = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(helmet).setName("Helmet");
        shadowOf(adapter).setBondedDevices(Collections.singleton(helmet));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, new BluetoothProfile() {
            @Override public List<BluetoothDevice> getConnectedDevices() { return Collections.singletonList(helmet); }
            @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return getConnectedDevices(); }
            @Override public int getConnectionState(BluetoothDevice device) { return STATE_CONNECTED; }
            // The platform's hidden members of the interface.
            public void onServiceConnected(IBinder service) { }
            public void onServiceDisconnected() { }
            public BluetoothAdapter getAdapter() { return adapter; }
        });

        MapScreen screen = start(null).moduleManager;
        // Settings › Auto profile: the paired helmet switches to the track profile.
        MapScreen.openSettings(screen);
        screen.settingsMenu.onItemSelected("auto_profile");
        com.renvaren.dmdplayground.hub.ViewSearch.first(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith("Helmet:")).performClick();
        com.renvaren.dmdplayground.hub.ViewSearch.text(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                com.renvaren.dmdplayground.profile.ProfileSlotNames.displayName(app, 1)).performClick();
        assertEquals(1, new ProfileStore(app).slotOf("AA:BB:CC:DD:EE:FF", true));
        assertEquals(0, ProfileManager.getInstance(app).getActiveSlot());
        assertFalse(UnitUtils.getInstance().isMetricDistance());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MapScreen.PROFILE_COUNTDOWN_MS + 1000));
        assertEquals(1, ProfileManager.getInstance(app).getActiveSlot());
        assertEquals("Track", ProfileManager.getInstance(app).getActiveProfile().getName());
        assertTrue("the screen goes on with the new profile's units", UnitUtils.getInstance().isMetricDistance());
        assertEquals("offroad-easy", screen.routePlanner.profile.getProfile());
    }
}

package com.renvaren.dmd2launcher.Roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.OpenRally.OpenRallyParserTest;
import com.renvaren.pdfviewer.PDFView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/** Main's roadbook: a PDF or an OpenRally GPX opened from outside, scrolled by the remote's keys,
 *  with the trip meters counting the ridden distance with the rider's correction. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main", shadows = {RoadbookTest.PdfEngine.class, RoadbookTest.PdfPage.class})
public class RoadbookTest {

    /** Android's PDF engine (pdfium, behind PdfRenderer) is native and absent under Robolectric:
     *  this shadow reads the pages and their sizes of an uncompressed PDF and renders them blank. */
    @Implements(PdfRenderer.class)
    public static class PdfEngine {
        final List<int[]> pages = new ArrayList<>();
        @RealObject private PdfRenderer document;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
                Matcher page = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                while (page.find()) pages.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
            }
            if (pages.isEmpty()) throw new IOException("not a PDF");
        }

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
            __constructor__(input);
        }

        @Implementation
        protected int getPageCount() {
            return pages.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{document, index});
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer document, int index) {
            size = ((PdfEngine) Shadow.extract(document)).pages.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }

    private static final int ROADBOOK = 2;

    @Before
    public void gps() {
        // A thread left from the last test may have fixed the shared storage root on its folder, with its files:
        // each test starts, as a new process does, on its own storage with no path kept.
        org.robolectric.shadows.ShadowEnvironment.reset();
        com.renvaren.dmd2launcher.Utility.SDCardUtils.STORAGE_PATH = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static boolean settle(Supplier<Boolean> done) {
        return settle(done, 100);
    }

    private static boolean settle(Supplier<Boolean> done, int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    private static void tapMenu(Main main, int position) {
        RecyclerView menu = main.findViewById(R.id.ScrollRecycler);
        settle(() -> menu.getAdapter() != null);
        menu.scrollToPosition(position);
        assertTrue(settle(() -> menu.findViewHolderForAdapterPosition(position) != null));
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The rider is in the roadbook screen when a file manager hands it a file. */
    private static void inRoadbook(Main main) {
        tapMenu(main, ROADBOOK);
        assertTrue(settle(() -> view(main, R.id.left_instruments_box) != null && view(main, R.id.left_instruments_box).isShown()));
    }

    private static <T extends View> T view(Main main, int id) {
        return main.findViewById(R.id.views_container).findViewById(id);
    }

    private static void ride(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(15f);
        fix.setAccuracy(3f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** A key of the rider's remote (a Bluetooth keyboard) pressed and let go. */
    private static void press(Main main, int key) {
        main.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        main.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** A PDF of blank A4 pages, as a roadbook's printer makes them. */
    static File pdf(int pages) throws Exception {
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        String[] objects = new String[2 + pages];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        for (int i = 0; i < pages; i++) objects[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stage3.pdf");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void pdfOpenedFromOutsideRollsWithTheRemotesPaperKeys() throws Exception {
        File roadbook = pdf(3);
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            inRoadbook(main);
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(roadbook)));
            assertTrue("roadbook shown with the pdf", settle(() -> view(main, R.id.pdfView) != null && ((PDFView) view(main, R.id.pdfView)).getPageCount() == 3));
            PDFView paper = view(main, R.id.pdfView);
            // F7 and F6 are the remote's "Paper Down" and "Paper Up" keys by default: a press rolls
            // the paper over the key's repeat time (250 ms), by as far as the frames run in that time allow.
            press(main, KeyEvent.KEYCODE_F7);
            assertTrue("paper rolled down", settle(() -> paper.getPositionOffset() > 0f));
            settle(() -> false, 4);
            float down = paper.getPositionOffset();
            press(main, KeyEvent.KEYCODE_F6);
            assertTrue("paper rolled back up", settle(() -> paper.getPositionOffset() < down));
        }
    }

    /** Opens the OpenRally GPX from outside, as a file manager does, and answers "Roadbook Only". */
    private static RecyclerView openRally(ActivityController<Main> controller) throws Exception {
        Main main = controller.get();
        inRoadbook(main);
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stage3.gpx");
        Files.write(gpx.toPath(), OpenRallyParserTest.GPX.getBytes(StandardCharsets.UTF_8));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        assertTrue(settle(() -> main.findViewById(R.id.dialog_button_1) != null && main.findViewById(R.id.dialog_button_1).isShown()));
        main.findViewById(R.id.dialog_button_1).performClick();
        assertTrue("waypoint list", settle(() -> view(main, R.id.openRallyRecyclerView) != null
                && ((RecyclerView) view(main, R.id.openRallyRecyclerView)).getAdapter() != null
                // three waypoints and the spacer row that ends the list
                && ((RecyclerView) view(main, R.id.openRallyRecyclerView)).getAdapter().getItemCount() == 4));
        return view(main, R.id.openRallyRecyclerView);
    }

    @Test
    public void openRallyGpxOpenedFromOutsidePointsTheArrowToTheNextWaypoint() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            openRally(controller);
            // At the first waypoint, the arrow widget counts to the second, about 1.4 km away.
            assertTrue("arrow widget", settle(() -> {
                ride(38.70, -9.10);
                TextView counter = view(main, R.id.or_wp_counter);
                return counter != null && "2/3".contentEquals(counter.getText());
            }));
            assertEquals("1.4 km", ((TextView) view(main, R.id.or_distance_label)).getText().toString());
        }
    }

    @Test
    public void settingsInvertTheColoursAndTheLockCoversThePaper() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            RecyclerView paper = openRally(controller);
            view(main, R.id.settings_icon).performClick();
            assertTrue("settings", settle(() -> main.getSupportFragmentManager().findFragmentByTag("Roadbook_Settings_Fragment") != null
                    && ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("Roadbook_Settings_Fragment")).findPreference("roadbook_is_inverted") != null));
            ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("Roadbook_Settings_Fragment")).findPreference("roadbook_is_inverted").performClick();
            assertTrue("night paper", settle(() -> paper.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) paper.getBackground()).getColor() == Color.parseColor("#1E1E1E")));
            view(main, R.id.button_container).performClick();
            // The lock takes the paper out of touch until a long press on the lock.
            assertTrue(settle(() -> view(main, R.id.lock_icon).isShown()));
            view(main, R.id.lock_icon).performClick();
            assertTrue("touch lock", settle(() -> view(main, R.id.roadbook_touch_lock).isShown()));
            view(main, R.id.lock_icon).performLongClick();
            assertTrue("unlocked", settle(() -> !view(main, R.id.roadbook_touch_lock).isShown()));
        }
    }

    @Test
    public void savedSessionIsListedTheNextTime() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            openRally(controller);
            view(main, R.id.save_icon).performClick();
            // The name dialog offers the date and time as the session's name: Save.
            assertTrue(settle(() -> main.findViewById(R.id.dialog_input_1) != null && main.findViewById(R.id.dialog_input_1).isShown()));
            main.findViewById(R.id.dialog_button_1).performClick();
            settle(() -> false, 20);
        }
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            inRoadbook(main);
            view(main, R.id.open_icon).performClick();
            // "Open a file or a session?": the session manager lists the saved session.
            assertTrue(settle(() -> main.findViewById(R.id.dialog_button_2) != null && main.findViewById(R.id.dialog_button_2).isShown()));
            main.findViewById(R.id.dialog_button_2).performClick();
            assertTrue("saved session listed", settle(() -> main.findViewById(R.id.dialogs).findViewById(R.id.appsGrid) instanceof ListView
                    && ((ListView) main.findViewById(R.id.dialogs).findViewById(R.id.appsGrid)).getAdapter() != null
                    && ((ListView) main.findViewById(R.id.dialogs).findViewById(R.id.appsGrid)).getAdapter().getCount() == 1));
        }
    }

    @Test
    public void renamingASessionThatIsNotOpenAndDeletingItKeepsTheOpenSession() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            inRoadbook(main);
            com.renvaren.dmd2launcher.ModulesController modules = org.robolectric.util.ReflectionHelpers.getField(main, "modulesController");
            List<com.renvaren.dmd2launcher.RoomDB.EntityRoadbook> sessions = new ArrayList<>();
            for (String name : new String[]{"Open", "Other"}) {
                sessions.add(new com.renvaren.dmd2launcher.RoomDB.EntityRoadbook(name));
                sessions.get(sessions.size() - 1).setFilePath("/roadbooks/" + name + ".gpx");
            }
            List<String> resets = new ArrayList<>();
            new com.renvaren.dmd2launcher.Roadbook.SessionManager.SessionDialog(modules, sessions, "Open", new com.renvaren.dmd2launcher.Roadbook.SessionManager.SessionInterface() {
                public void replaceActiveDBName(String name) {}
                public void resetOpenDBSession() { resets.add("reset"); }
                public void viewLocation(com.renvaren.dmd2launcher.RoomDB.EntityRoadbook roadbook) {}
                public void loadSession(com.renvaren.dmd2launcher.RoomDB.EntityRoadbook roadbook) {}
                public void CloseDialog() {}
            });
            // The last session, "Other", is selected: it is renamed, then deleted.
            View dialogs = modules.getDialogsView();
            assertTrue(settle(() -> dialogs.findViewById(R.id.rename_file).isShown()));
            dialogs.findViewById(R.id.rename_file).performClick();
            assertTrue(settle(() -> main.findViewById(R.id.dialog_input_1) != null && main.findViewById(R.id.dialog_input_1).isShown()));
            ((TextView) main.findViewById(R.id.dialog_input_1)).setText("Spare");
            main.findViewById(R.id.dialog_button_1).performClick();
            assertTrue(settle(() -> "Spare".equals(sessions.get(1).getName())));
            dialogs.findViewById(R.id.delete_roadbook_file).performClick();
            assertTrue(settle(() -> sessions.size() == 1));
            assertTrue(resets.isEmpty());
        }
    }

    @Test
    public void tripMeterCountsTheRiddenDistanceWithTheCorrection() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_" + Main.PREFERENCES_PROFILE_NAME + "_preferences", Context.MODE_PRIVATE)
                .edit().putFloat("roadbook_correction_factor", 1.05f).commit();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            inRoadbook(main);
            // A long press on the first instrument puts the partial meter there.
            view(main, R.id.inst1_plus_minus_space).performLongClick();
            GridView instruments = main.findViewById(R.id.dialogs).findViewById(R.id.appsGrid);
            assertTrue(settle(() -> instruments.getAdapter() != null && instruments.getAdapter().getCount() == 3));
            instruments.performItemClick(instruments.getAdapter().getView(1, null, instruments), 1, 1);
            View dialog = instruments;
            while (dialog.getParent() != main.findViewById(R.id.dialogs)) dialog = (View) dialog.getParent();
            dialog.findViewById(R.id.button_1).performClick();
            view(main, R.id.pause_icon).performClick();
            TextView partial = view(main, R.id.instrument1_value);
            assertTrue("meter at zero", settle(() -> partial.getText().toString().startsWith("0.0")));
            // Two fixes 1,000 m apart (0.008993 degrees of latitude) at riding speed.
            ride(45.0, 7.0);
            assertTrue("1,000 m shown as 1.05 km", settle(() -> {
                ride(45.008993, 7.0);
                return partial.getText().toString().startsWith("1.05");
            }));
        }
    }
}

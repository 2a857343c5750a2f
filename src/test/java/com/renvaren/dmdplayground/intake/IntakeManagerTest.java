package com.renvaren.dmdplayground.intake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.intake.convert.ConvertResult;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A KML opened from another app arrives at the host as a route; a broken one is reported, not imported. */
@RunWith(RobolectricTestRunner.class)
public class IntakeManagerTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    final List<GpxFile> routes = new ArrayList<>();
    final List<ConvertResult.FailureReason> refused = new ArrayList<>();

    final IntakeListener host = new IntakeListener() {
        @Override public Context getContext() { return ctx; }
        @Override public boolean isReady() { return true; }
        @Override public double[] currentLocation() { return null; }
        @Override public void onGpxFile(File staged, Uri originalUri) {}
        @Override public void onPdfImport(File staged) {}
        @Override public void onMapPdf(File staged, String name) {}
        @Override public void onRoute(GpxFile track) { routes.add(track); }
        @Override public void onLocationResolved(MapLinkResolver.ResolvedLocation loc) {}
        @Override public void onUnresolved(boolean resolveAttempted) {}
        @Override public void onConversionEmpty(FileKind kind, ConvertResult.FailureReason reason, String name) { refused.add(reason); }
        @Override public void onUnreadable(String name) {}
        @Override public void onUnknownKind(FileKind kind, String name) {}
        @Override public void onUnhandledUris(List<Uri> uris) {}
        @Override public void onError(String message) {}
    };

    Intent view(String name, String kml) throws Exception {
        File file = new File(ctx.getCacheDir(), name);
        Files.write(file.toPath(), kml.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.google-earth.kml+xml");
    }

    void waitFor(List<?> list) throws InterruptedException {
        for (int i = 0; i < 500 && list.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void openedKmlArrivesAsARouteOnce() throws Exception {
        IntakeManager intake = new IntakeManager(host);
        Intent open = view("pass.kml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Pass road</name><LineString><coordinates>"
                + "-8.10,40.00 -8.11,40.01 -8.12,40.02</coordinates></LineString></Placemark></Document></kml>");
        assertTrue(intake.accept(open));
        waitFor(routes);
        assertEquals(1, routes.size());
        assertEquals(3, routes.get(0).getTracks().get(0).countPoints());
        // The same intent delivered again (a configuration change) is not taken twice.
        assertFalse(intake.accept(open));

        assertTrue(intake.accept(view("broken.kml", "<kml><Document><Placemark><LineString><coordinates>-8.1,40")));
        waitFor(refused);
        assertEquals(ConvertResult.FailureReason.MALFORMED, refused.get(0));
        assertEquals(1, routes.size());
        intake.shutdown();
    }

    /** From MainActivity's start, a file of no kind the intake knows is told in a whole title; of the
     *  https links the manifest hands MainActivity only the hub's group invitations, which it reads. */
    @Test
    @Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
    public void anUnknownFileIsToldWholeAndOnlyTheHttpsLinksMainActivityReadsOpenIt() throws Exception {
        org.oscim.utils.Parameters.THREADED_INIT = true;
        File notes = new File(ctx.getCacheDir(), "notes.bin");
        Files.write(notes.toPath(), new byte[] {0x13, 0x07, 0x42, 0x00, 0x7f, 0x55});
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(notes), "application/octet-stream")).setup();
        try {
            View content = started.get().findViewById(android.R.id.content);
            ArrayList<View> title = new ArrayList<>();
            String whole = ctx.getString(R.string.unsupported_file_title_unknown);
            for (int i = 0; i < 500 && title.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                content.findViewsWithText(title, whole, View.FIND_VIEWS_WITH_TEXT);
            }
            assertEquals(1, title.size());

            assertFalse(opensMainActivity("https://maps.example.com/?q=45.07,7.68"));
            assertTrue(opensMainActivity("https://hub.navapp.example/api/group-join.php?t=abc"));
        } finally {
            started.pause().stop().destroy();
            com.renvaren.dmdplayground.nav.NavCore.instance().stop();
            com.renvaren.dmdplayground.nav.NavCore.instance().listeners.clear();
        }
    }

    private boolean opensMainActivity(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(view, 0)) {
            if (MainActivity.class.getName().equals(info.activityInfo.name)) return true;
        }
        return false;
    }
}

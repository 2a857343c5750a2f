package com.renvaren.dmdplayground.map.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandIn;
import standin.server.TestServer;

/** The online place search from MainActivity's start: a shared contact card with an address and no
 *  coordinates is looked up on the places service (the stand-in, over the places of its data folder) and the map
 *  goes to the place found. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class PlacesSearchTest {

    @After
    public void dropClient() {
        PlacesSearch.httpClient = null;
        TestServer.stop();
    }

    @Test
    public void aSharedCardsAddressIsFoundByTheTextSearchAndShownOnTheMap() throws Exception {
        StandIn server = TestServer.start();
        Parameters.THREADED_INIT = true;
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "arch.vcf");
        Files.write(card.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Arch\r\nADR:;;Rua Augusta;Lisboa;;;Portugal\r\n"
                + "END:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(card));
        MapScreen screen = Robolectric.buildActivity(MainActivity.class, send).setup().get().moduleManager;
        TestServer.await(() -> Math.abs(screen.mapModule.getMapController().getMapPosition().getLatitude() - 38.70796) < 1e-6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(-9.13665, screen.mapModule.getMapController().getMapPosition().getLongitude(), 1e-6);
        assertTrue(server.requests.contains("POST places.googleapis.com/v1/places:searchText"));
    }
}

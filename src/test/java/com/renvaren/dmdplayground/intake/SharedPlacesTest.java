package com.renvaren.dmdplayground.intake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shared map link or contact card names a place without a network lookup; text without one gives nothing. */
@RunWith(RobolectricTestRunner.class)
public class SharedPlacesTest {

    @Test
    public void mapLinksOfEachFamilyGiveTheirPinAndNavigationLinksAskToNavigate() {
        MapLinkResolver.ResolvedLocation place = MapLinkResolver.parseText(
                "Meet here https://www.google.com/maps/place/Cafe/@45.1,7.2,15z/data=!3d45.0712!4d7.6869 ok");
        assertEquals(45.0712, place.latitude, 1e-9);
        assertEquals(7.6869, place.longitude, 1e-9);
        MapLinkResolver.ResolvedLocation osm = MapLinkResolver.parseText(
                "https://www.openstreetmap.org/?mlat=46.55&mlon=8.56#map=15/46.55/8.56");
        assertEquals(46.55, osm.latitude, 1e-9);
        MapLinkResolver.ResolvedLocation geo = MapLinkResolver.parseText("GEO:38.7,-9.1?q=38.7,-9.1(Lisbon)");
        assertEquals(-9.1, geo.longitude, 1e-9);
        assertTrue(MapLinkResolver.parseText("google.navigation:q=41.1,-8.6").navigation);
        assertNull(MapLinkResolver.parseText("see you at the usual place"));
    }

    @Test
    public void aCardGivesItsNameAddressAndGeoAcrossFoldedLines() {
        VCardParser.VCardResult card = VCardParser.parseCard(Arrays.asList("BEGIN:VCARD", "VERSION:3.0",
                "FN:Moto Garage", "item1.ADR;TYPE=WORK:;;Rua das Flores 12;Porto;;4000;Portugal",
                "GEO:41.14", " 6,-8.61", "END:VCARD"));
        assertEquals("Moto Garage", card.name);
        assertTrue(card.address, card.address.contains("Rua das Flores 12"));
        assertArrayEquals(new double[] {41.146, -8.61}, card.geo, 1e-9);
        assertNull(VCardParser.parseCard(Arrays.asList("BEGIN:VCARD", "FN:Nobody", "END:VCARD")));
    }
}

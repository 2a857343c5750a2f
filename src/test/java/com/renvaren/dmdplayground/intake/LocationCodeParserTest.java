package com.renvaren.dmdplayground.intake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvaren.dmdplayground.intake.LocationCodeParser.Coordinate;

import org.junit.Test;

/** Coordinate text shared to the app (Plus Codes, MGRS, UTM) becomes a position; other text gives none. */
public class LocationCodeParserTest {

    @Test
    public void aPlusCodeInSharedTextIsDecodedToTheCentreOfItsCell() {
        Coordinate c = LocationCodeParser.parseLocationText("meet at 8FVC9G8F+6X tonight");
        assertEquals(47.3655625, c.latitude, 1e-7);
        assertEquals(8.5249375, c.longitude, 1e-7);
        assertEquals("Plus Code 8FVC9G8F+6X", c.label);
    }

    @Test
    public void utmOnTheCentralMeridianGivesItsLongitude() {
        Coordinate c = LocationCodeParser.parseLocationText("31N 500000 0000000");
        assertEquals(0.0, c.latitude, 1e-6);
        assertEquals(3.0, c.longitude, 1e-6);
    }

    @Test
    public void textWithoutCoordinatesGivesNothing() {
        assertNull(LocationCodeParser.parseLocationText("see you at the cafe"));
        assertNull(LocationCodeParser.parseLocationText("   "));
    }
}

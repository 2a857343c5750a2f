package com.renvaren.dmdplayground.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceRegistrationTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void thePromptIsOfferedOnlyForAnUnregisteredSerialNotRemovedAndNotAskedThisMonth() {
        long now = 100 * DAY;
        DeviceRegistrar.Status free = DeviceRegistrar.Status.NOT_REGISTERED;
        assertTrue(DeviceRegistration.shouldOfferPrompt(free, "S1", null, 0, now));
        assertFalse(DeviceRegistration.shouldOfferPrompt(DeviceRegistrar.Status.REGISTERED_HERE, "S1", null, 0, now));
        assertFalse(DeviceRegistration.shouldOfferPrompt(free, "", null, 0, now));
        assertFalse("the rider removed this serial", DeviceRegistration.shouldOfferPrompt(free, "S1", "S1", 0, now));
        assertFalse(DeviceRegistration.shouldOfferPrompt(free, "S1", null, now - 29 * DAY, now));
        assertTrue(DeviceRegistration.shouldOfferPrompt(free, "S1", null, now - 30 * DAY, now));
        assertTrue("the clock moved back", DeviceRegistration.shouldOfferPrompt(free, "S1", null, now + DAY, now));
    }
}

package com.renvaren.dmdplayground.map.directline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Direct-line targets are kept per profile, one per spot, each in its own colour. */
@RunWith(RobolectricTestRunner.class)
public class DirectLineStoreTest {

    @Test
    public void targetsAreStoredOncePerSpotUpToTheLimit() {
        Context context = RuntimeEnvironment.getApplication();
        DirectLineStore store = new DirectLineStore(context);
        DirectLineTarget first = store.addTarget(DirectLineTarget.TargetSource.CUSTOM, null, 0, 38.7, -9.1, "Lisboa");
        DirectLineTarget second = store.addTarget(DirectLineTarget.TargetSource.CUSTOM, null, 0, 41.1, -8.6, "Porto");
        assertSame(first, store.addTarget(DirectLineTarget.TargetSource.CUSTOM, null, 0, 38.7, -9.1, "again"));
        assertNotEquals(first.getColor(), second.getColor());

        for (int i = store.getCount(); i < DirectLineTarget.MAX_TARGETS; i++) {
            store.addTarget(DirectLineTarget.TargetSource.CUSTOM, null, 0, 10 + i, 10 + i, "t" + i);
        }
        assertNull(store.addTarget(DirectLineTarget.TargetSource.CUSTOM, null, 0, 0.5, 0.5, "one too many"));

        DirectLineStore reopened = new DirectLineStore(context);
        assertEquals(DirectLineTarget.MAX_TARGETS, reopened.getCount());
        assertEquals("Porto", reopened.findById(second.getId()).label);
        store.setLineWidth(40f);
        assertEquals(14f, reopened.getLineWidth(), 0f);
    }
}

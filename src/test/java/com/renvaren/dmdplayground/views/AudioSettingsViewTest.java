package com.renvaren.dmdplayground.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.audio.SpeedVolumePrefs;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio page's steppers change the speed-dependent volume boost, within its bounds. */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsViewTest {

    @Test
    public void maxRaiseStepperRaisesTheBoostUpToItsCap() {
        Context ctx = RuntimeEnvironment.getApplication();
        // As MainActivity does at start.
        DisplayUtils.init(ctx);
        UnitUtils.init(ctx);
        SpeedVolumePrefs.setEnabled(ctx, true);
        AudioSettingsView page = new AudioSettingsView(ctx);
        // On screen, as the settings panel shows it: the page rebuilds its rows after each step.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(page.getRootView());
        for (int i = 0; i < 5; i++) {
            List<View> plus = new ArrayList<>();
            collect(page.getRootView(), "Increase", plus);
            // Start, full and max-raise steppers, in that order.
            plus.get(plus.size() - 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(6, SpeedVolumePrefs.loadSettings(ctx).maxRaise);
    }

    private static void collect(View v, String description, List<View> out) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), description, out);
        }
    }
}

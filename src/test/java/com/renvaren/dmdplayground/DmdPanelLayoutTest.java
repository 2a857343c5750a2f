package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shell's picture-in-picture rule: suspending the chrome leaves only the map, and resuming gives
 *  every view back the visibility it had, so a panel that was hidden before stays hidden. */
@RunWith(RobolectricTestRunner.class)
public class DmdPanelLayoutTest {

    @Test
    public void suspendHidesTheChromeAndResumeRestoresEachViewsOwnVisibility() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConstraintLayout root = new ConstraintLayout(activity);
        activity.setContentView(root);
        // MainActivity readies DisplayUtils before it builds the chrome
        DisplayUtils.init(activity);
        DmdPanelLayout chrome = new DmdPanelLayout(activity, root);
        View card = new View(activity);
        chrome.getPrimaryPanel().addView(card);
        chrome.getSecondaryPanel().setVisibility(View.VISIBLE);

        View[] chromeViews = {chrome.topBar, chrome.getToolbar(), chrome.getSecondaryPanel(), card,
                chrome.getTertiaryPanel()};
        int[] before = new int[chromeViews.length];
        for (int i = 0; i < chromeViews.length; i++) before[i] = chromeViews[i].getVisibility();

        chrome.suspendLayout();
        // a second suspend (PiP requested twice) must not save GONE as the state to go back to
        chrome.suspendLayout();
        assertTrue("the rest of the program sees the suspension", EnabledFlag.isEnabled());
        for (View v : chromeViews) assertEquals(View.GONE, v.getVisibility());
        assertEquals("the map's panel stays", View.VISIBLE, chrome.getPrimaryPanel().getVisibility());

        chrome.resumeLayout();
        assertFalse(EnabledFlag.isEnabled());
        for (int i = 0; i < chromeViews.length; i++) assertEquals(before[i], chromeViews[i].getVisibility());
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("hidden before the suspension, hidden after", View.GONE, chrome.getTertiaryPanel().getVisibility());
    }
}

package com.renvaren.dmdplayground.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.home.views.AppShortcutsView;
import com.renvaren.dmdplayground.home.views.FavoriteLocationsView;
import com.renvaren.dmdplayground.home.views.HomeDashboardView;
import com.renvaren.dmdplayground.home.views.HomeRowStore;
import com.renvaren.dmdplayground.home.views.MediaCardView;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The home dashboard launches a stored app shortcut, drives the media player and holds the map's bounds while shown. */
@RunWith(RobolectricTestRunner.class)
public class HomeLayoutTest {

    @Test
    public void homeLaunchesShortcutSendsMediaKeysAndMarksTheMapBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayUtils.init(activity);
        ComponentName music = new ComponentName("com.example.music", "com.example.music.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(music);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(music, launcher);
        HomeRowStore.prefs(activity).edit().putString(AppShortcutsView.slotKey(activity, 0), "com.example.music").commit();

        HomeLayout home = new HomeLayout(activity);
        activity.setContentView(home.getRootView());
        assertTrue(HomeDashboardView.hasBoundsChanged());

        // Column 1 holds the shortcuts: the first slot launches the stored app.
        ViewGroup shortcuts = (ViewGroup) home.getColumnFrame(1).getChildAt(0);
        shortcuts.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.music", started.getComponent().getPackageName());

        // Column 2 holds the media card: play/pause goes to the media session as a key press.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.getMediaPanel().getRootView()).getChildAt(1);
        buttons.getChildAt(1).performClick();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());

        activity.setContentView(new FrameLayout(activity));
        assertFalse(HomeDashboardView.hasBoundsChanged());
    }

    @Test
    public void stopDropsTheMediaReadAndPlacesRefreshWhichResumeStartsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayUtils.init(activity);
        HomeLayout home = new HomeLayout(activity);
        FavoriteLocationsView places = home.getOverlayPanel();
        MediaCardView media = home.getMediaPanel();

        home.onResume();
        media.togglePlayPause();
        home.onStop();
        assertFalse(places.refreshing);
        assertFalse(media.handler.hasCallbacks(media.refreshTask));

        home.onResume();
        assertTrue(places.refreshing);
    }
}

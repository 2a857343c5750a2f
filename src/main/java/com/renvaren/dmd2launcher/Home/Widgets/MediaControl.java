/*
 * Builds a home-screen media widget that shows the current track's title, artist, album art and
 * app icon, and sends media keys and volume changes through AudioManager. The constructor inflates
 * a layout chosen by panel and screen shape and binds each button to its action. Track data is
 * read from static fields on NotificationService. While resumed, the widget is registered as a
 * media listener, and each newNotification call queues a background task that compares those
 * fields with what is on screen and posts only the changed values to the main thread.
 * Remote-controller keys move a selection index across the buttons and click them in code, while
 * loadView/removeView pair attaching and detaching with onResume/onPause.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.NotificationListener.MediaUpdateInterface;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.concurrent.Future;

/**
 * Implements MediaUpdateInterface so the notification service manager can call newNotification on
 * media changes; registration is tracked by the inherited isResumed flag.
 */
public class MediaControl extends Widget implements MediaUpdateInterface {
    private final ModulesController modulesController;
    private final View container;
    private final View inflatedLayoutView;
    private final WidgetData.WidgetPanels panel;
    private final AppCompatTextView media_title_text;
    private final AppCompatImageView album_art_image;
    private final ConstraintLayout media_previous_box;
    private final ConstraintLayout media_play_pause_box;
    private final ConstraintLayout media_next_box;
    private final ConstraintLayout media_volume_box;
    private final CardView album_art_card;
    private final ConstraintLayout hidden_volume_box;
    private final ConstraintLayout media_volume_up_box;
    private final ConstraintLayout media_volume_down_box;
    private final AudioManager audioManager;
    /**
     * Refresh task returned by the latest newNotification call, kept so a newer call or
     * destroyView can cancel it while it is still pending.
     */
    private Future<?> newNotification;
    /**
     * Controller selection: 0 none, 1 previous, 2 play/pause, 3 next, 4 volume; it is changed only
     * inside main-thread posts.
     */
    private int selectedIcon = 0;
    /**
     * True from the start of an album-art flip-out until its flip-in finishes, so a second flip
     * cannot start on top of the first.
     */
    private boolean artWorkAnimating = false;
    /**
     * Bound only for the bottom panel and null for every other panel, which is why later code
     * null-checks it.
     */
    private AppCompatTextView artistText;
    /**
     * Like artistText, set only for the bottom panel, where tapping it opens the playing app.
     */
    private AppCompatImageView appIcon;

    public MediaControl(ModulesController modulesController, View container, WidgetData.WidgetPanels panel) {
        this.modulesController = modulesController;
        this.container = container;
        this.panel = panel;

        // Used for every media key dispatch, the play/pause state check and all volume changes.
        audioManager = (AudioManager) modulesController.getContext().getSystemService(Context.AUDIO_SERVICE);

        // The layout depends on the panel. All variants are inflated without attaching, so
        // loadView decides when the view joins the container.
        switch (panel) {
            case center_top:
                // The is_landscape resource picks between the landscape and portrait center-top
                // layouts, so the choice follows the current configuration's resource qualifiers.
                if (container.getResources().getBoolean(R.bool.is_landscape)) {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_mediacontrol_center_top, (ViewGroup) container, false);
                } else {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_mediacontrol_center_top_portrait, (ViewGroup) container, false);
                }
                break;
            case center_bottom:
                // Ultra-wide landscape screens get a wider center-bottom layout.
                if (Screen.isUltraWideLandscape(modulesController.getContext())) {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_mediacontrol_center_bottom_wide, (ViewGroup) container, false);
                } else {
                    inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_mediacontrol_center_bottom, (ViewGroup) container, false);
                }
                break;
            case bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_mediacontrol_bottom, (ViewGroup) container, false);
                // Only the bottom layout has a separate artist line and an app icon.
                artistText = inflatedLayoutView.findViewById(R.id.media_artist_text);
                appIcon = inflatedLayoutView.findViewById(R.id.app_icon_image);
                // Tapping the icon opens the app that owns the current media session. This runs
                // through runMultiThread, while the other buttons use runSingleThread.
                appIcon.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.runMultiThread(() -> {
                    // The package name comes from NotificationService. Any exception from
                    // resolving or starting its launch intent is logged and dropped.
                    if (NotificationService.MEDIA_PLAYING_PACKAGE_NAME != null) {
                        try {
                            Intent launchIntent = modulesController.getContext().getPackageManager()
                                    .getLaunchIntentForPackage(NotificationService.MEDIA_PLAYING_PACKAGE_NAME);
                            modulesController.getContext().startActivity(launchIntent);
                        } catch (Exception e) {
                            Log.v("DMD2", e.toString());
                        }
                    }
                }), appIcon));
                break;
            default:
                // Any other panel value uses the shared panels layout.
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_mediacontrol_panels, (ViewGroup) container, false);
                break;
        }
        // These ids are looked up in whichever layout was inflated. The listeners below are set
        // without null checks, so every layout variant must define them.
        media_title_text = inflatedLayoutView.findViewById(R.id.media_title_text);
        album_art_image = inflatedLayoutView.findViewById(R.id.album_art_image);
        media_previous_box = inflatedLayoutView.findViewById(R.id.media_previous_box);
        media_play_pause_box = inflatedLayoutView.findViewById(R.id.media_play_pause_box);
        media_next_box = inflatedLayoutView.findViewById(R.id.media_next_box);
        media_volume_box = inflatedLayoutView.findViewById(R.id.media_volume_box);
        album_art_card = inflatedLayoutView.findViewById(R.id.album_art_card);
        hidden_volume_box = inflatedLayoutView.findViewById(R.id.hidden_volume_box);
        media_volume_up_box = inflatedLayoutView.findViewById(R.id.media_volume_up_box);
        media_volume_down_box = inflatedLayoutView.findViewById(R.id.media_volume_down_box);

        // On ultra-wide landscape the volume button is removed, and GONE also frees its space in
        // the layout.
        if (Screen.isUltraWideLandscape(modulesController.getContext())) {
            media_volume_box.setVisibility(View.GONE);
        }


        // Sends a synthetic press and release of the previous-track key. With now = 1000, the down
        // event carries times 1000/1025 and the up event 1500/1525, but both are dispatched at
        // once, one after the other.
        media_previous_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.runSingleThread(() -> {
            long now = SystemClock.uptimeMillis();
            KeyEvent keyDown = new KeyEvent(now, now + 25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
            audioManager.dispatchMediaKeyEvent(keyDown);

            // The release must follow the press, or receivers see only half a key stroke.
            KeyEvent keyUp = new KeyEvent(now + 500, now + 525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
            audioManager.dispatchMediaKeyEvent(keyUp);
        }), media_previous_box));

        // Same press/release pattern as previous, using the next-track key.
        media_next_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.runSingleThread(() -> {
            long now = SystemClock.uptimeMillis();
            KeyEvent keyDown = new KeyEvent(now, now + 25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
            audioManager.dispatchMediaKeyEvent(keyDown);

            KeyEvent keyUp = new KeyEvent(now + 500, now + 525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
            audioManager.dispatchMediaKeyEvent(keyUp);
        }), media_next_box));

        // Play/pause starts a player when nothing is known to be playing, and otherwise sends an
        // explicit play or pause key.
        media_play_pause_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.runSingleThread(() -> {
            // A null or empty title means no media notification has been seen, so the generic
            // music-player intent is launched instead of sending a key no session would handle.
            if (NotificationService.MEDIA_PLAYING_TITLE == null || NotificationService.MEDIA_PLAYING_TITLE.isEmpty()) {
                try {
                    Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                    modulesController.getContext().startActivity(intent);
                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                    //Ignore, no valid music player present.
                }
            } else {
                long now = SystemClock.uptimeMillis();
                KeyEvent keyDown;
                KeyEvent keyUp;
                // The choice of PLAY or PAUSE comes from whether any music stream is active right
                // now, not from a toggle key.
                if (!audioManager.isMusicActive()) {
                    keyDown = new KeyEvent(now, now + 25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
                    keyUp = new KeyEvent(now + 500, now + 525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
                } else {
                    keyDown = new KeyEvent(now, now + 25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                    keyUp = new KeyEvent(now + 500, now + 525, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                }
                audioManager.dispatchMediaKeyEvent(keyDown);
                audioManager.dispatchMediaKeyEvent(keyUp);
            }
        }), media_play_pause_box));

        // Tapping the album art opens the playing app, like the bottom panel's app icon.
        album_art_card.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.runSingleThread(() -> {
            if (NotificationService.MEDIA_PLAYING_PACKAGE_NAME != null) {
                try {
                    Intent launchIntent = modulesController.getContext().getPackageManager()
                            .getLaunchIntentForPackage(NotificationService.MEDIA_PLAYING_PACKAGE_NAME);
                    modulesController.getContext().startActivity(launchIntent);
                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                    //Ignore, no valid music player present.
                }
            }
        }), album_art_card));

        // ADJUST_SAME with FLAG_SHOW_UI leaves the level unchanged and only opens the system
        // volume panel. This call is posted to the main-thread handler, unlike the raise/lower
        // buttons.
        media_volume_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)), media_volume_box));
        // Raise and lower the music stream by one step, with flags 0 so no system UI appears. The
        // controller reaches these only through up/down while the volume button is selected.
        media_volume_up_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.runSingleThread(() -> audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)), media_volume_up_box));
        media_volume_down_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.runSingleThread(() -> audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)), media_volume_down_box));
    }


    /**
     * Attaches the inflated view to the container, then resumes so the media listener is
     * registered and the content refreshed at once.
     */
    @Override
    public void loadView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        onResume();
    }

    /**
     * Tears the widget down: cancels pending refresh work, clears every click listener, text,
     * image and tag, and detaches the view. Each step is wrapped separately so one failure does
     * not skip the rest.
     */
    @Override
    public void destroyView() {
        try {
            // cancel(false) does not interrupt a task already running; that task still rechecks
            // isResumed before posting anything.
            if (newNotification != null && !newNotification.isDone() && !newNotification.isCancelled()) {
                newNotification.cancel(false);
            }
        } catch (Exception e) {
            //Ignore
        }
        newNotification = null;
        try {
            if (media_previous_box != null) {
                media_previous_box.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (media_play_pause_box != null) {
                media_play_pause_box.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (media_next_box != null) {
                media_next_box.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (media_volume_box != null) {
                media_volume_box.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (media_volume_up_box != null) {
                media_volume_up_box.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (media_volume_down_box != null) {
                media_volume_down_box.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }

        try {
            if (album_art_card != null) {
                album_art_card.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }


        try {
            if (appIcon != null) {
                appIcon.setOnClickListener(null);
            }
        } catch (Exception e) {
            //Ignore
        }

        try {
            if (media_title_text != null) {
                media_title_text.setText(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (artistText != null) {
                artistText.setText(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (album_art_image != null) {
                album_art_image.setImageDrawable(null);
                // Clearing the tag matters because the refresh compares the cover against this
                // tag; with the tag null, the next cover always flips in.
                album_art_image.setTag(null);
            }
        } catch (Exception e) {
            //Ignore
        }
        try {
            if (appIcon != null) {
                appIcon.setImageDrawable(null);
                appIcon.setTag(null);
            }
        } catch (Exception e) {
            //Ignore
        }

        // Reset in case a flip was cut off midway, otherwise new artwork would never be applied
        // after reuse.
        artWorkAnimating = false;

        // Removes the view from whatever parent currently holds it, rather than assuming the
        // container.
        try {
            if (inflatedLayoutView != null) {
                if (inflatedLayoutView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
                }
            }
        } catch (Exception e) {
            //Ignore
        }

    }

    /**
     * Mirrors loadView: detaches from the container, then pauses so no refreshes arrive for a
     * hidden view.
     */
    @Override
    public void removeView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    /**
     * Guarded by isResumed so repeated pauses unregister only once.
     */
    @Override
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            modulesController.getNotificationServiceManager().removeMediaNotificationListener(this);
        }
    }

    /**
     * Guarded by isResumed so repeated resumes do not register the listener twice.
     */
    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            modulesController.getNotificationServiceManager().addMediaNotificationListener(this);
            // Refreshes immediately so the view shows the current track without waiting for the
            // next media notification.
            newNotification();
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_media_title);
    }

    /**
     * Returning true tells the caller this widget handles controller input through the locked-mode
     * methods and onKeyPress.
     */
    @Override
    public boolean getGotControllerActions() {
        return true;
    }

    /**
     * Entering controller mode always starts with play/pause highlighted and the other three
     * buttons outlined. It runs on the main thread because it touches views.
     */
    @Override
    public void enterControllerLockedMode() {
        modulesController.getMainThreadHandler().post(() -> {
            if (hidden_volume_box.getVisibility() == View.VISIBLE) {
                hidden_volume_box.setVisibility(View.INVISIBLE);
            }
            media_play_pause_box.setBackgroundResource(R. drawable.home_widgets_media_control_button_selected_fill_accent);
            media_previous_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            media_next_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            media_volume_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            // Selection 2 is play/pause, the middle of the four-button row.
            selectedIcon = 2;
        });
    }

    /**
     * Clears the selection and every highlight, leaving the hidden volume box invisible.
     */
    @Override
    public void exitControllerLockedMode() {
        modulesController.getMainThreadHandler().post(() -> {
            selectedIcon = 0;

            media_play_pause_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            media_previous_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            media_next_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            media_volume_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
            hidden_volume_box.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * All controller handling is posted to the main thread, because it changes backgrounds and
     * calls callOnClick, which runs the click listeners synchronously.
     */
    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {
        modulesController.getMainThreadHandler().post(() -> {

            switch (key) {
                // Button 1 activates the selected button by running its click listener. With
                // nothing selected (0), it does nothing.
                case button_1:
                    switch (selectedIcon) {
                        case 2:
                            media_play_pause_box.callOnClick();
                            break;
                        case 3:
                            media_next_box.callOnClick();
                            break;
                        case 1:
                            media_previous_box.callOnClick();
                            break;
                        case 4:
                            media_volume_box.callOnClick();
                            // The volume button's background is set again to the accent fill after
                            // its click, so it stays highlighted.
                            media_volume_box.setBackgroundResource(R.drawable.home_widgets_media_control_button_selected_fill_accent);
                            break;
                        default:
                            break;
                    }
                    break;
                // Button 2 leaves controller mode here and tells the home manager to drop widget
                // focus.
                case button_2:
                    exitControllerLockedMode();
                    modulesController.getHomeManager().exitWidgetFocus();
                    break;
                // Dedicated media keys act directly, whatever is selected.
                case media_play:
                    media_play_pause_box.callOnClick();
                    break;
                case media_next:
                    media_next_box.callOnClick();
                    break;
                case media_previous:
                    media_previous_box.callOnClick();
                    break;
                // Left moves the selection one step toward previous, such as 3 to 2, and stops at
                // 1. Each move swaps the accent fill from the old button to the new one.
                case left:
                    if (hidden_volume_box.getVisibility() == View.VISIBLE) {
                        hidden_volume_box.setVisibility(View.INVISIBLE);
                    }
                    switch (selectedIcon) {
                        case 1:
                            break;
                        case 3:
                            selectedIcon = 2;
                            media_play_pause_box.setBackgroundResource(R.drawable.home_widgets_media_control_button_selected_fill_accent);
                            media_next_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            break;
                        case 4:
                            selectedIcon = 3;
                            media_next_box.setBackgroundResource(R.drawable.home_widgets_media_control_button_selected_fill_accent);
                            media_volume_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            break;
                        case 2:
                            selectedIcon = 1;
                            media_previous_box.setBackgroundResource(R.drawable.home_widgets_media_control_button_selected_fill_accent);
                            media_play_pause_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            break;
                        default:
                            break;
                    }
                    break;
                // Right moves the selection one step toward volume, such as 2 to 3, and stops at
                // 4. With nothing selected, neither left nor right does anything.
                case right:
                    switch (selectedIcon) {
                        case 1:
                            selectedIcon = 2;
                            media_play_pause_box.setBackgroundResource(R.drawable.home_widgets_media_control_button_selected_fill_accent);
                            media_previous_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            break;
                        case 2:
                            selectedIcon = 3;
                            media_next_box.setBackgroundResource(R.drawable.home_widgets_media_control_button_selected_fill_accent);
                            media_play_pause_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            break;
                        case 3:
                            selectedIcon = 4;
                            media_volume_box.setBackgroundResource(R.drawable.home_widgets_media_control_button_selected_fill_accent);
                            media_next_box.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            break;
                        case 4:
                            break;
                        default:
                            break;
                    }
                    break;
                // Up and down change the volume only while the volume button is selected;
                // otherwise they are ignored.
                case up:
                    if (selectedIcon == 4) {
                        media_volume_up_box.callOnClick();
                    }
                    break;
                case down:
                    if (selectedIcon == 4) {
                        media_volume_down_box.callOnClick();
                    }
                    break;
                default:
                    break;
            }

        });
    }

    /**
     * Called on resume and by the notification service manager. It replaces any pending refresh
     * with a new background task that reads the NotificationService fields.
     */
    @Override
    public void newNotification() {
        if (isResumed) {
            // Only the newest refresh needs to run, so an unfinished earlier one is cancelled
            // first.
            if (newNotification != null && !newNotification.isCancelled() && !newNotification.isDone()) {
                newNotification.cancel(false);
            }
            newNotification = modulesController.runMultiThread(() -> {
                // Checked again inside the task, because the widget may have been paused between
                // queuing and running.
                if (isResumed) {
                    // Text updates need both title and artist to be non-null. If either is
                    // missing, the old text stays on screen.
                    if (media_title_text != null && NotificationService.MEDIA_PLAYING_TITLE != null && NotificationService.MEDIA_PLAYING_ARTIST != null) {
                        if (panel == WidgetData.WidgetPanels.bottom) {
                            // The bottom panel shows title and artist on separate lines. Each is
                            // posted only when it differs from the current text, which saves
                            // redundant main-thread work.
                            if (!media_title_text.getText().equals(NotificationService.MEDIA_PLAYING_TITLE)) {
                                modulesController.getMainThreadHandler().post(() -> media_title_text.setText(NotificationService.MEDIA_PLAYING_TITLE));
                            }
                            if (artistText != null) {
                                if (!artistText.getText().equals(NotificationService.MEDIA_PLAYING_ARTIST)) {
                                    modulesController.getMainThreadHandler().post(() -> artistText.setText(NotificationService.MEDIA_PLAYING_ARTIST));
                                }
                            }
                        } else {
                            // Other panels join both into one line: title "Song" and artist "Band"
                            // become "Song - Band".
                            String media = NotificationService.MEDIA_PLAYING_TITLE + " - " + NotificationService.MEDIA_PLAYING_ARTIST;
                            if (!media_title_text.getText().equals(media)) {
                                modulesController.getMainThreadHandler().post(() -> {
                                    media_title_text.setText(media);
                                    // Setting the view selected is what a TextView needs before a
                                    // marquee ellipsize will scroll.
                                    media_title_text.setSelected(true);
                                });
                            }
                        }
                    }
                    // Artwork updates only when a cover exists; a null cover leaves the last image
                    // in place.
                    if (album_art_card != null && album_art_image != null && NotificationService.MEDIA_PLAYING_ALBUM_COVER != null) {
                        modulesController.getMainThreadHandler().post(() -> {
                            // The cover is compared with the tag by reference, so a new Drawable
                            // object starts a flip even if it looks the same. A refresh that
                            // arrives mid-flip is skipped.
                            if (!artWorkAnimating && album_art_image.getTag() != NotificationService.MEDIA_PLAYING_ALBUM_COVER) {
                                artWorkAnimating = true;
                                // Flips the card out, sets the image and tag to whatever cover is
                                // current at that moment, then flips it back in. Only the end of
                                // the flip-in clears artWorkAnimating.
                                Animate.viewFlipOutYSlowCallback(album_art_card, () -> modulesController.getMainThreadHandler().post(() -> {
                                    album_art_image.setImageDrawable(NotificationService.MEDIA_PLAYING_ALBUM_COVER);
                                    album_art_image.setTag(NotificationService.MEDIA_PLAYING_ALBUM_COVER);
                                    Animate.viewFlipInYSlowCallback(album_art_card, () -> artWorkAnimating = false);
                                }));
                            }
                        });
                    }
                    // The app icon, bottom panel only, is compared with its tag using equals, and
                    // a new icon is posted only when it differs or no tag is set yet.
                    if (panel == WidgetData.WidgetPanels.bottom) {
                        if (appIcon != null && NotificationService.MEDIA_APP_ICON != null) {
                            if (appIcon.getTag() == null || !appIcon.getTag().equals(NotificationService.MEDIA_APP_ICON)) {
                                modulesController.getMainThreadHandler().post(() -> {
                                    appIcon.setTag(NotificationService.MEDIA_APP_ICON);
                                    appIcon.setImageDrawable(NotificationService.MEDIA_APP_ICON);
                                });
                            }
                        }
                    }
                }
            });
        }
    }

}

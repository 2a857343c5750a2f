/*
 * Builds a media-control widget whose layout depends on its panel, with previous, play/pause and
 * next buttons, a volume toggle and an album-art card. Button presses reach the active player as
 * media key events through AudioManager. Track text and cover are read from static fields on
 * NotificationService whenever newNotification is called. onResume registers with the service,
 * refreshes once and asks to enable notification access if it is off; onPause unregisters. For
 * controller input, a selected-button index (0 none, 1 previous, 2 play/pause, 3 next, 4 volume)
 * is moved and acted on by onKeyPress.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationInterface;
import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.R;

public class MediaControl implements NotificationInterface
{
    /**
     * Used both to dispatch media keys and to step the music stream volume.
     */
    private final AudioManager audioManager;
    private final ModulesController modulesController;
    private final View inflatedLayoutView;
    private final View container;

    private final ConstraintLayout media_previous_box;
    private final ConstraintLayout media_next_box;
    private final ConstraintLayout media_play_pause_box;
    private final ConstraintLayout media_volume_box;
    private final ConstraintLayout media_volume_up_box;
    private final ConstraintLayout media_volume_down_box;
    private final TextView media_title_text;
    private final ImageView album_art_image;
    private final CardView album_art_card;
    /**
     * Sub-panel holding the volume up and down buttons, shown and hidden by the volume button and
     * by controller moves.
     */
    private final ConstraintLayout hidden_volume_box;

    private boolean isResumed=false;
    /**
     * Controller focus: 0 outside controller mode, otherwise 1 previous, 2 play/pause, 3 next, 4
     * volume. Every method that changes it also sets the button backgrounds by hand to match.
     */
    private int selectedIcon=0;

    /**
     * Set while the cover flip runs so a second notification cannot start an overlapping flip; it
     * is cleared only at the end of the flip-in callback.
     */
    private boolean artWorkAnimating = false;
    public MediaControl(ModulesController modulesController, LayoutInflater inflater, View container, WidgetData.WidgetPanels panel)
    {

        this.modulesController=modulesController;
        // The center top, center bottom and bottom panels each get their own layout; any other
        // panel value gets the shared panels layout.
        switch (panel)
        {
            case center_top:
                inflatedLayoutView= inflater.inflate(R.layout.main_widgets_mediacontrol_center_top, (ViewGroup) container,false);
                break;
            case center_bottom:
                inflatedLayoutView= inflater.inflate(R.layout.main_widgets_mediacontrol_center_bottom, (ViewGroup) container,false);
                break;
            case bottom:
                inflatedLayoutView= inflater.inflate(R.layout.main_widgets_mediacontrol_bottom, (ViewGroup) container,false);
                break;
            default:
                inflatedLayoutView= inflater.inflate(R.layout.main_widgets_mediacontrol_panels, (ViewGroup) container,false);
                break;
        }



        this.container=container;

        audioManager = (AudioManager)modulesController.getContext().getSystemService(Context.AUDIO_SERVICE);

        // Each listener below calls a method on these views, so every layout variant needs all of
        // these ids. Only media_title_text and album_art_image are null-checked later.
        media_title_text=inflatedLayoutView.findViewById(R.id.media_title_text);
        album_art_image=inflatedLayoutView.findViewById(R.id.album_art_image);
        media_previous_box =inflatedLayoutView.findViewById(R.id.media_previous_box);
        media_play_pause_box=inflatedLayoutView.findViewById(R.id.media_play_pause_box);
        media_next_box=inflatedLayoutView.findViewById(R.id.media_next_box);
        media_volume_box=inflatedLayoutView.findViewById(R.id.media_volume_box);
        album_art_card=inflatedLayoutView.findViewById(R.id.album_art_card);
        hidden_volume_box=inflatedLayoutView.findViewById(R.id.hidden_volume_box);
        media_volume_up_box=inflatedLayoutView.findViewById(R.id.media_volume_up_box);
        media_volume_down_box=inflatedLayoutView.findViewById(R.id.media_volume_down_box);


        // Each click goes through Animate.buttonPressCallback together with the pressed view, and
        // the media action runs inside that callback.
        media_previous_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> {

            long eventTime = SystemClock.uptimeMillis();

            // A single key-down event is built, with its event time 25 ms after its down time, and
            // is sent to the current media session through AudioManager.
            KeyEvent downEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
            audioManager.dispatchMediaKeyEvent(downEvent);
        }, media_previous_box));

        media_next_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            long eventTime = SystemClock.uptimeMillis();

            // Same single key-down dispatch as the previous button, using the next-track key code.
            KeyEvent upEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
            audioManager.dispatchMediaKeyEvent(upEvent);
        }, media_next_box));

        media_play_pause_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            // A null title means no media notification is known, so instead of sending a key it
            // tries to open a music player activity. Any exception, such as no matching activity,
            // is only logged.
            if (NotificationService.MEDIA_PLAYING_TITLE==null)
            {
                try {
                    Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
                    modulesController.getContext().startActivity(intent);
                } catch (Exception ex) {
                    Log.v("MediaControlWidget", ex.toString());
                }

            }else
            {
                // Sends pause or play according to whether music is active right now, so the key
                // matches the current state rather than toggling blindly.
                if (audioManager.isMusicActive()) {

                    long eventTime = SystemClock.uptimeMillis();

                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                    audioManager.dispatchMediaKeyEvent(upEvent);



                } else {

                    long eventTime = SystemClock.uptimeMillis();

                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime+25, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
                    audioManager.dispatchMediaKeyEvent(upEvent);



                }
            }

        }, media_play_pause_box));

        album_art_card.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            // Opens the app that posted the media notification. Any exception from the
            // launch-intent lookup or the start is logged and ignored, and nothing happens when no
            // package is known.
            if (NotificationService.MEDIA_PLAYING_PACKAGE_NAME != null) {
                try {
                    Intent LaunchIntent = modulesController.getContext().getPackageManager().getLaunchIntentForPackage(NotificationService.MEDIA_PLAYING_PACKAGE_NAME);
                    modulesController.getActivity().startActivity(LaunchIntent);
                } catch (Exception ex) {
                    Log.v("DMD2", ex.toString());
                }
            }
        }, album_art_card));


        media_volume_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            // Toggles the volume sub-panel. Opening it highlights only the volume button, and in
            // controller mode (selectedIcon non-zero) it also moves focus to volume so up and down
            // adjust it.
            if (hidden_volume_box.getVisibility() != View.VISIBLE)
            {
                if(selectedIcon!=0)
                {
                    selectedIcon=4;
                }

                media_volume_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

                media_previous_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                media_play_pause_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                media_next_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);

                hidden_volume_box.setVisibility(View.VISIBLE);
            }else
                {
                    hidden_volume_box.setVisibility(View.INVISIBLE);
                    // On close, the highlight is cleared only outside controller mode; in
                    // controller mode the volume button stays highlighted because focus is still
                    // there.
                    if (selectedIcon==0)
                    {
                        media_volume_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                    }
                }
        }, media_volume_box));

        // Steps the music stream with flags 0, so the system volume panel is not requested.
        media_volume_up_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0); }, media_volume_up_box));
        media_volume_down_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> { audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0); }, media_volume_down_box));


    }


    public boolean isResumed() {return isResumed;}
    /**
     * Attaches the view and then resumes, so the notification listener is registered only while
     * the view is in the container.
     */
    public void loadView()
    {
        if (inflatedLayoutView!=null)
        {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        onResume();
    }

    /**
     * Detaches the view and then pauses, which removes the notification listener registered by
     * loadView.
     */
    public void removeView()
    {
        if (inflatedLayoutView!=null)
        {
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }

        onPause();

    }

    public void onPause()
    {
        NotificationService.removeMediaNotificationListener(this);

        isResumed=false;
    }
    public void onResume()
    {
        // Registers first and then refreshes at once, so the widget shows any track that is
        // already known without waiting for the next notification.
        NotificationService.addMediaNotificationListener(this);
        newNotification();

        isResumed=true;

        // Access is detected by searching the secure setting that lists enabled listeners for this
        // service's flattened component name. A missing setting counts as disabled.
        ComponentName cn = new ComponentName(modulesController.getContext(), NotificationService.class);
        String flat = Settings.Secure.getString(modulesController.getContext().getContentResolver(), "enabled_notification_listeners");
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());

        // The prompt is shown on every resume while access is off, since nothing records an
        // earlier answer.
        if (!enabled)
        {
            // Only a reply equal to the localized yes string opens the listener settings screen;
            // any reply closes the dialog.
            dialogOutput output = s -> {
                if (s.equals(modulesController.getContext().getString(R.string.yes)))
                {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    modulesController.getContext().startActivity(intent);

                }

                modulesController.getDialogManager().closeDialog();

            };

            modulesController.getDialogManager().twoButtonDialog(output,modulesController.getContext().getResources().getString(R.string.enable_notifications_dialog_title_media),modulesController.getContext().getResources().getString(R.string.enable_notifications_dialog_message_media),modulesController.getContext().getResources().getString(R.string.yes),modulesController.getContext().getResources().getString(R.string.no),AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.music_album_default_cover),true);
        }
    }


    /**
     * Entering controller mode hides the volume panel and puts focus on play/pause, index 2.
     */
    public void enterControllerLockedMode()
    {
        if (hidden_volume_box.getVisibility() == View.VISIBLE)
        {
            hidden_volume_box.setVisibility(View.INVISIBLE);
        }


        media_play_pause_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

        media_previous_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
        media_next_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
        media_volume_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);

        selectedIcon=2;

    }

    /**
     * Resets focus to 0 and clears every highlight, so later touch clicks on the volume button no
     * longer move focus.
     */
    public void exitControllerLockedMode()
    {

        selectedIcon=0;
        media_play_pause_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
        media_previous_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
        media_next_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
        media_volume_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);

        hidden_volume_box.setVisibility(View.INVISIBLE);

    }



    /**
     * Left and right move focus one step along previous, play/pause, next, volume and stop at the
     * ends. Left from 1, right from 4, and either key at 0 leave focus unchanged.
     */
    public void onKeyPress(ControllerManager.controllerKeys key)
    {

        switch (key)
        {
            case left:

                // Any left press hides the volume panel, even at the left end where focus does not
                // move.
                if (hidden_volume_box.getVisibility() == View.VISIBLE)
                {
                    hidden_volume_box.setVisibility(View.INVISIBLE);
                }


                switch (selectedIcon)
                {
                    case 2://Play/Pause
                        selectedIcon=1;
                        media_previous_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

                        media_play_pause_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                        break;
                    case 3://Next
                        selectedIcon=2;
                        media_play_pause_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

                        media_next_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                        break;
                    case 4://Volume
                        selectedIcon=3;
                        media_next_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

                        media_volume_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                        break;

                }
                break;
            case right:
                switch (selectedIcon)
                {
                    case 1://Previous
                        selectedIcon=2;
                        media_play_pause_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

                        media_previous_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                        break;
                    case 2://Play/Pause
                        selectedIcon=3;
                        media_next_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

                        media_play_pause_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                        break;
                    case 3://Next
                        selectedIcon=4;
                        media_volume_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);

                        media_next_box.setBackgroundResource(R.drawable.main_buttons_contour_unselected);
                        break;
                }
                break;
            case up:

                // Up and down adjust volume only while volume has focus, whether or not the volume
                // panel is visible; otherwise they return at once.
                if (selectedIcon!=4)
                {
                    return;
                }

                media_volume_up_box.callOnClick();
                break;
            case down:
                if (selectedIcon!=4)
                {
                    return;
                }
                media_volume_down_box.callOnClick();
                break;
            // Enter clicks the focused button, so controller input runs the same actions and
            // animations as touch. At focus 0 it does nothing.
            case enter:
                switch (selectedIcon)
                {
                    case 1://Previous
                        media_previous_box.callOnClick();
                        break;
                    case 2://Play/Pause
                        media_play_pause_box.callOnClick();
                        break;
                    case 3://Next
                        media_next_box.callOnClick();
                        break;
                    case 4://Volume
                        media_volume_box.callOnClick();
                        // The volume button is highlighted again after the toggle click so that it
                        // still shows as focused.
                        media_volume_box.setBackgroundResource(R.drawable.main_button_selected_fill_accent);
                        break;
                }
                break;
            default:
                break;


        }
    }



    /**
     * Called by NotificationService and once from onResume. The title line shows "title - artist"
     * only when both are known; otherwise the previous text stays.
     */
    @Override
    public void newNotification()
    {
        if (media_title_text != null)
        {
            if (NotificationService.MEDIA_PLAYING_TITLE!=null&&NotificationService.MEDIA_PLAYING_ARTIST!=null)
            {
                media_title_text.setText(NotificationService.MEDIA_PLAYING_TITLE + " - " + NotificationService.MEDIA_PLAYING_ARTIST);

                // Selecting the TextView lets a marquee ellipsize scroll long titles, if the
                // layout sets one.
                media_title_text.setSelected(true);
            }

        }

        // A flip starts only when the cover object differs by reference from the one stored in the
        // image tag and no flip is running. A cover that changes mid-flip is picked up only by a
        // later notification.
        if (album_art_image!=null&&NotificationService.MEDIA_PLAYING_ALBUM_COVER!=null&&!artWorkAnimating&&album_art_image.getTag()!=NotificationService.MEDIA_PLAYING_ALBUM_COVER)
        {
            artWorkAnimating =true;
            // Flips out, swaps the drawable, then flips in. The cover is read again from the
            // static field in each callback, so it can be newer than the one that started the
            // flip, and the tag is set to the cover finally shown.
            Animate.animationEnd animationEnd = () -> {
                album_art_image.setImageDrawable(NotificationService.MEDIA_PLAYING_ALBUM_COVER);
                Animate.animationEnd animationEnd1 = () -> {
                    album_art_image.setImageDrawable(NotificationService.MEDIA_PLAYING_ALBUM_COVER);
                    album_art_image.setTag(NotificationService.MEDIA_PLAYING_ALBUM_COVER);
                    artWorkAnimating =false;
                };
                Animate.viewFlipInYSlowCallback(album_art_image, animationEnd1);
            };
            Animate.viewFlipOutYSlowCallback(album_art_image, animationEnd);
        }
    }

}

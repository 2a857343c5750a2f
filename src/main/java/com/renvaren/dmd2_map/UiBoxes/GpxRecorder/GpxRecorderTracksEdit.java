/*
 * Builds and shows an editing box for recorded tracks: a list of the recorder's tracks, name and
 * description inputs, and a colour palette. The first show() inflates the layout and wires every
 * listener once. Picking a list row copies that track's title, description and colour into the
 * inputs and colorTemp. The button held in delete_button writes the edited values back to the
 * entity and, on the database executor, through the tracks DAO. Later show() calls reuse the same
 * view by detaching and re-adding it, while closeBox() drops it so the next show() rebuilds it and
 * reloads the track list.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderTrack;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;

import org.oscim.backend.canvas.Color;

public class GpxRecorderTracksEdit {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    /**
     * Null until the first show() and again after closeBox(); show() uses it to decide whether to
     * build the view or only re-attach it.
     */
    private View inflatedView;
    private ConstraintLayout dialogBox;
    private ListView GpxTracksList;
    private ConstraintLayout button_1;
    private ConstraintLayout button_2;
    private AppCompatEditText description_input;
    private AppCompatImageView hide_keyboard_button;
    private InputMethodManager inputMethodManager;
    private AppCompatEditText name_input;
    private AppCompatImageView color_circle;
    private final GpxRecorderInterface gpxBoxInterface;
    private ConstraintLayout colors_box;
    private AppCompatImageView colorGreen;
    private AppCompatImageView colorRed;
    private AppCompatImageView colorBlack;
    private AppCompatImageView colorCyan;
    private AppCompatImageView colorYellow;
    private AppCompatImageView colorMagenta;
    private AppCompatImageView colorGray;
    private AppCompatImageView colorDkGray;
    private AppCompatImageView colorBlue;
    private ConstraintLayout delete_button;
    /**
     * Row last picked in the list; saving does nothing while it is null.
     */
    private EntityRecorderTrack selectedTrack;
    private RecorderTrackAdapter trackAdapter;
    private AppCompatImageView colorWhite;
    private AppCompatImageView colorOrange;
    private AppCompatImageView colorPurple;
    /**
     * Colour name picked in the palette or loaded from the selected track; it is written to the
     * track only when the save button is pressed.
     */
    private String colorTemp;

    /**
     * Only stores its arguments; no view exists until show().
     */
    public GpxRecorderTracksEdit(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxRecorderInterface gpxBoxInterface) {
        this.mapInstance=mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface= gpxBoxInterface;
    }

    public void show() {

        if(inflatedView==null) {
            // Inflated against toAttachBoxes for layout params but not attached yet, because
            // attaching is done below for both first and later calls.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder_tracks_edit, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            GpxTracksList = inflatedView.findViewById(R.id.appsGrid);
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);

            button_1.setOnClickListener(v -> {
                //Reset buttons
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                // The host's backToRoot is not called directly but handed to
                // Animate.buttonPressCallback together with the pressed view.
                Animate.buttonPressCallback(gpxBoxInterface::backToRoot, button_1);
            });
            button_2.setOnClickListener(v -> {
                //Reset buttons
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }

                // Same pattern as button_1, with the selection reversed and closeTrackEdit as the
                // callback.
                Animate.buttonPressCallback(gpxBoxInterface::closeTrackEdit, button_2);
               
            });

            //Name and description
            //Input methods init
            hide_keyboard_button = inflatedView.findViewById(com.renvaren.dmd2_dialogs.R.id.hide_keyboard_button);

            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            //Name
            name_input = inflatedView.findViewById(R.id.name_input);

            description_input = inflatedView.findViewById(R.id.description_input);
            color_circle = inflatedView.findViewById(R.id.color_circle);

            name_input.setOnClickListener(v -> {
                hide_keyboard_button.setVisibility(View.VISIBLE);
            });
            // The click listener above covers taps on a field that already has focus, where no
            // focus change fires; losing focus hides both the keyboard and the hide button.
            name_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });

            //Description
            description_input.setOnClickListener(v -> {
                hide_keyboard_button.setVisibility(View.VISIBLE);
            });
            // Mirrors the name field's handling.
            description_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);

                }
            });

            // hideSoftInputFromWindow needs only a window token, and both inputs sit in the same
            // inflated view, so name_input's token also closes the keyboard opened for
            // description_input.
            hide_keyboard_button.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    //Hide keyboard
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                }, hide_keyboard_button);
            });

            // colors_box is looked up further down, but the lambda reads the field only when
            // tapped, after show() has assigned it; each tap toggles the palette between VISIBLE
            // and GONE.
            color_circle.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    if(colors_box.getVisibility()==View.VISIBLE) {
                        colors_box.setVisibility(View.GONE);
                    }else {
                        colors_box.setVisibility(View.VISIBLE);
                    }
                }, color_circle);
            });


            colors_box = inflatedView.findViewById(R.id.colors_box);
            // The palette starts hidden on every build.
            colors_box.setVisibility(View.GONE);

            // Each swatch is tinted with a fixed colour for display; tapping it stores a colour
            // name in colorTemp, tints color_circle with the colour GpxUtils.GetColorInt gives for
            // that name, and hides the palette. Nothing is saved until the save button.
            colorGreen = inflatedView.findViewById(R.id.color_green_circle);
            colorGreen.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            colorGreen.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Green";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorGreen);
            });


            colorRed = inflatedView.findViewById(R.id.color_red_circle);
            colorRed.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            colorRed.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Red";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorRed);
            });


            colorBlack = inflatedView.findViewById(R.id.color_black_circle);
            colorBlack.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            colorBlack.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Black";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorBlack);
            });



            colorCyan = inflatedView.findViewById(R.id.color_cyan_circle);
            colorCyan.setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
            colorCyan.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Cyan";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorCyan);
            });


            colorYellow= inflatedView.findViewById(R.id.color_yellow_circle);
            colorYellow.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
            colorYellow.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Yellow";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorYellow);
            });

            colorMagenta = inflatedView.findViewById(R.id.color_magenta_circle);
            colorMagenta.setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
            colorMagenta.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Magenta";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorMagenta);
            });



            colorGray = inflatedView.findViewById(R.id.color_gray_circle);
            colorGray.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            colorGray.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Gray";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorGray);
            });



            colorDkGray = inflatedView.findViewById(R.id.color_dkgray_circle);
            colorDkGray.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            colorDkGray.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    // The name stored for this swatch is "Dark Gray", with a space, and that exact
                    // string is what GetColorInt receives and what a save writes.
                    colorTemp="Dark Gray";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorDkGray);
            });


            colorBlue = inflatedView.findViewById(R.id.color_blue_circle);
            colorBlue.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
            colorBlue.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Blue";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorBlue);
            });
            colorWhite = inflatedView.findViewById(R.id.color_white_circle);
            colorWhite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            colorWhite.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="White";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorWhite);
            });
            colorOrange = inflatedView.findViewById(R.id.color_orange_circle);
            colorOrange.setColorFilter(Color.parseColor("#ffa800"), PorterDuff.Mode.SRC_IN);
            colorOrange.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Orange";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorOrange);
            });
            colorPurple = inflatedView.findViewById(R.id.color_purple_circle);
            colorPurple.setColorFilter(Color.parseColor("#6c42bb"), PorterDuff.Mode.SRC_IN);
            colorPurple.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    colorTemp="Purple";
                    color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), PorterDuff.Mode.SRC_IN);
                    colors_box.setVisibility(View.GONE);
                }, colorPurple);
            });
            delete_button= inflatedView.findViewById(R.id.delete_button);
            // Saves the inputs into the selected track. The entity from the list is updated in
            // place at once, then the same values are written by track id on the database's write
            // executor.
            delete_button.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> {
                    if(selectedTrack!=null) {
                        selectedTrack.setTitle(name_input.getText().toString());
                        selectedTrack.setDescription(description_input.getText().toString());
                        selectedTrack.setColor(colorTemp);
                        // The values are captured in finals because the write runs later on
                        // another thread, by which time a new pick may have changed selectedTrack,
                        // colorTemp or the inputs.
                        final EntityRecorderTrack track = selectedTrack;
                        final String title = name_input.getText().toString();
                        final String description = description_input.getText().toString();
                        final String color = colorTemp;
                        mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().databaseWriteExecutor.execute(() ->{
                            // Three separate updates, each keyed by the track id: colour, then
                            // description, then title.
                            mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().daoTracks().updateColor(color,track.getId());

                            mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().daoTracks().updateDescription(description,track.getId());

                            mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().daoTracks().updateTitle(title,track.getId());
                        });
                        // Runs on the calling thread without waiting for the writes; the list
                        // redraws from the entity already changed above.
                        trackAdapter.notifyDataSetChanged();
                    }
                }, delete_button);
            });

            // The adapter is built over whatever getRecorderTracks() returns at build time; a
            // re-show keeps this adapter, and only a rebuild after closeBox() calls
            // getRecorderTracks() again.
            trackAdapter = new RecorderTrackAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_list_item, mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderTracks());
            GpxTracksList.setAdapter(trackAdapter);
            // Picking a row closes the keyboard, then loads the row's title, description and
            // colour into the inputs and colorTemp, so a save starts from the stored values.
            GpxTracksList.setOnItemClickListener((parent, view, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);

               // If the item is null, selectedTrack becomes null and the inputs keep their
               // previous text, so a save is skipped.
               selectedTrack = (EntityRecorderTrack) parent.getItemAtPosition(position);
                if(selectedTrack != null) {
                    name_input.setText(selectedTrack.getTitle());
                    description_input.setText(selectedTrack.getDescription());
                    color_circle.setColorFilter(GpxUtils.GetColorInt(selectedTrack.getColor(), 100), PorterDuff.Mode.SRC_IN);
                    colorTemp =selectedTrack.getColor();
                }
            });

            // Posted with zero delay so it runs after the current work on the UI thread, once the
            // list has its adapter; performItemClick fires the item click listener for row 0, so
            // the inputs open filled with the first track.
            inflatedView.postDelayed(() -> {
                GpxTracksList.requestFocusFromTouch();
                GpxTracksList.performItemClick(GpxTracksList.getAdapter().getView(0, null, null),0,GpxTracksList.getItemIdAtPosition(0));
                GpxTracksList.getAdapter().getView(0, null, null).setActivated(true);
                // Marks row 0 in the list's choice state and scrolls it flush with the top edge.
                GpxTracksList.setItemChecked(0,true);
                GpxTracksList.setSelectionFromTop(0, 0);
            },0);
        }else {
            // A view that already has a parent cannot be added again, so it is detached first;
            // re-adding also puts it last among toAttachBoxes' children.
            toAttachBoxes.removeView(inflatedView);
        }
        // Hidden before attaching so the box is not drawn at full opacity before the 150 ms
        // fade-in, which starts in the runnable posted after attachment.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Detaches and forgets the view so the next show() inflates and wires a fresh one;
     * selectedTrack and colorTemp are not cleared here, and a second call does nothing.
     */
    public void closeBox() {
        if(inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }
}

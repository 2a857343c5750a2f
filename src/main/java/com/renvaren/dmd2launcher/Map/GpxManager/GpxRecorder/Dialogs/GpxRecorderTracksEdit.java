/*
 * Builds and shows an overlay for editing recorded tracks: a list of tracks from the recorder
 * manager, text fields for title and description, a colour picker, and a button that writes the
 * edits. show() inflates the layout and wires every listener on its first call, then attaches the
 * view to the given container with a short fade-in. closeBox() detaches the view and drops it, so
 * the next show() builds everything again. Selecting a row fills the fields and the pending colour
 * name, and colour swatches change only that pending name. The save action copies the fields into
 * the selected track object and then writes them to the database on its write executor, while the
 * two top buttons hand control back to the host through the recorder interface.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.oscim.backend.canvas.Color;

public class GpxRecorderTracksEdit {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    /**
     * Inner box that is faded in; the outer inflated view is what gets attached to and removed
     * from the container.
     */
    private ConstraintLayout dialogBox;
    /**
     * Null before the first show() and again after closeBox(); show() uses it to choose between
     * building the layout and re-attaching the existing one.
     */
    private View inflatedView;

    private final GpxRecorderInterface gpxBoxInterface;

    private ListView GpxTracksList;
    private ConstraintLayout button_1;
    private ConstraintLayout button_2;
    private AppCompatEditText name_input;
    private AppCompatEditText description_input;

    private ConstraintLayout colors_box;

    private AppCompatImageView color_circle;
    private AppCompatImageView colorGreen;
    private AppCompatImageView colorRed;
    private AppCompatImageView colorBlack;
    private AppCompatImageView colorCyan;
    private AppCompatImageView colorYellow;
    private AppCompatImageView colorMagenta;
    private AppCompatImageView colorGray;
    private AppCompatImageView colorDkGray;
    private AppCompatImageView colorBlue;
    private AppCompatImageView colorWhite;
    private AppCompatImageView colorOrange;
    private AppCompatImageView colorPurple;

    private ConstraintLayout delete_button;


    /**
     * Built over the recorder manager's track list; notifyDataSetChanged is called on it after an
     * edit so rows redraw from the updated entity.
     */
    private RecorderTrackAdapter trackAdapter;

    public GpxRecorderTracksEdit(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxRecorderInterface gpxBoxInterface){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
        this.gpxBoxInterface=gpxBoxInterface;
    }

    public void show(){
        // Everything inside this branch runs once per inflated view, so listeners are never
        // registered twice on the same widgets.
        if(inflatedView==null){
            LayoutInflater inflater = mapInstance.getLayoutInflater();
            // Inflated with attachToRoot false so the container's layout params are used, while
            // the actual attach happens explicitly with addView below.
            inflatedView =inflater.inflate(R.layout.map_dialog_recorder_tracks_edit, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            GpxTracksList = inflatedView.findViewById(R.id.appsGrid);
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);

            // Both buttons restyle as a pair, and the landscape flag picks side-by-side
            // (left/right) or stacked (top/bottom) backgrounds before the host callback is run
            // through Animate.buttonPressCallback.
            button_1.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::backToRoot, button_1);
            });

            // Mirror of the first button, ending in closeTrackEdit instead of backToRoot.
            button_2.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::closeTrackEdit, button_2);
            });

            hide_keyboard_button=inflatedView.findViewById(R.id.hide_keyboard_button);
            // Kept for the life of the view so the focus, tap and row handlers can all close the
            // soft keyboard.
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            name_input= inflatedView.findViewById(R.id.name_input);
            description_input=inflatedView.findViewById(R.id.description_input);

            color_circle=inflatedView.findViewById(R.id.color_circle);

            name_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));
            // Gaining focus shows the hide button so the keyboard can be dismissed without leaving
            // the field; losing focus hides both the button and the keyboard.
            name_input.setOnFocusChangeListener((view, b) -> {
                if(b){
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                }else{
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });


            description_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));
            description_input.setOnFocusChangeListener((view, b) -> {
                if(b){
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                }else{
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);
                }
            });





            // Uses the name field's window token whichever field has focus; both fields belong to
            // the same inflated view.
            hide_keyboard_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                            hide_keyboard_button.setVisibility(View.INVISIBLE);
                        });
            },hide_keyboard_button));

            // Toggles the swatch panel. The handler is set before colors_box is looked up, which
            // is fine because the lambda reads the field only when tapped, after show() has
            // assigned it.
            color_circle.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            if(colors_box.getVisibility()==View.VISIBLE){
                                colors_box.setVisibility(View.GONE);
                            }else{
                                colors_box.setVisibility(View.VISIBLE);
                            }
                        });
            },color_circle));

            colors_box=inflatedView.findViewById(R.id.colors_box);
            // The panel starts hidden and is opened only through the colour circle; any swatch tap
            // closes it again.
            colors_box.setVisibility(View.GONE);

            // Each swatch is tinted with a fixed value for display, but a tap stores only the
            // colour name, and the circle's tint is then taken from GpxUtils.GetColorInt for that
            // name, so the value kept is the name, not an int.
            colorGreen = inflatedView.findViewById(R.id.color_green_circle);
            colorGreen.setColorFilter(0xFF00FF00, android.graphics.PorterDuff.Mode.SRC_IN);
            colorGreen.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            // Only the pending name changes here; the selected track itself is
                            // untouched until the save button is pressed.
                            colorTemp="Green";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorGreen));

            colorRed = inflatedView.findViewById(R.id.color_red_circle);
            colorRed.setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.SRC_IN);
            colorRed.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Red";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorRed));

            colorBlack = inflatedView.findViewById(R.id.color_black_circle);
            colorBlack.setColorFilter(0xFF000000, android.graphics.PorterDuff.Mode.SRC_IN);
            colorBlack.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Black";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorBlack));

            colorCyan = inflatedView.findViewById(R.id.color_cyan_circle);
            colorCyan.setColorFilter(0xFF00FFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            colorCyan.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Cyan";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorCyan));

            colorYellow = inflatedView.findViewById(R.id.color_yellow_circle);
            colorYellow.setColorFilter(0xFFFFFF00, android.graphics.PorterDuff.Mode.SRC_IN);
            colorYellow.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Yellow";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorYellow));

            colorMagenta = inflatedView.findViewById(R.id.color_magenta_circle);
            colorMagenta.setColorFilter(0xFFFF00FF, android.graphics.PorterDuff.Mode.SRC_IN);
            colorMagenta.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Magenta";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorMagenta));

            colorGray = inflatedView.findViewById(R.id.color_gray_circle);
            colorGray.setColorFilter(0xFF888888, android.graphics.PorterDuff.Mode.SRC_IN);
            colorGray.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Gray";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorGray));

            colorDkGray = inflatedView.findViewById(R.id.color_dkgray_circle);
            colorDkGray.setColorFilter(0xFF444444, android.graphics.PorterDuff.Mode.SRC_IN);
            colorDkGray.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            // The name stored for this swatch contains a space and is passed
                            // unchanged to GpxUtils.GetColorInt and later to the database.
                            colorTemp="Dark Gray";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorDkGray));

            colorBlue = inflatedView.findViewById(R.id.color_blue_circle);
            colorBlue.setColorFilter(0xFF0000FF, android.graphics.PorterDuff.Mode.SRC_IN);
            colorBlue.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Blue";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorBlue));

            colorWhite = inflatedView.findViewById(R.id.color_white_circle);
            colorWhite.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            colorWhite.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="White";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorWhite));

            colorOrange = inflatedView.findViewById(R.id.color_orange_circle);
            // These two swatches parse hex strings with the map library's Color class instead of
            // using int literals.
            colorOrange.setColorFilter(Color.parseColor("#ffa800"), android.graphics.PorterDuff.Mode.SRC_IN);
            colorOrange.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Orange";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorOrange));

            colorPurple = inflatedView.findViewById(R.id.color_purple_circle);
            colorPurple.setColorFilter(Color.parseColor("#6c42bb"), android.graphics.PorterDuff.Mode.SRC_IN);
            colorPurple.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            colorTemp="Purple";
                            color_circle.setColorFilter(GpxUtils.GetColorInt(colorTemp, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            colors_box.setVisibility(View.GONE);
                        });
            },colorPurple));




            // Saves the edits: it copies both text fields and the pending colour name into the
            // selected track and persists them.
            delete_button = inflatedView.findViewById(R.id.delete_button);
            delete_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(
                        () -> {
                            // Nothing happens until a row has been selected; colorTemp comes from
                            // that track at selection time or from a later swatch tap.
                            if(selectedTrack!=null && name_input.getText()!=null && description_input.getText()!=null) {
                                // The in-memory entity is updated first so the list can redraw at
                                // once, before the background write completes.
                                selectedTrack.setTitle(name_input.getText().toString());
                                selectedTrack.setDescription(description_input.getText().toString());
                                selectedTrack.setColor(colorTemp);

                                // Values are copied into finals so the background task writes
                                // exactly what was shown at tap time, even if the fields or the
                                // selection change before it runs.
                                final EntityRecorderTrack track = selectedTrack;
                                final String title = name_input.getText().toString();
                                final String description = description_input.getText().toString();
                                final String color = colorTemp;
                                // Three separate DAO updates, keyed by the track id, run on the
                                // database's write executor off the main thread.
                                mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().databaseWriteExecutor.execute(() -> {
                                    //Executed using write thread
                                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().daoTracks().updateColor(color,track.getId());
                                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().daoTracks().updateDescription(description,track.getId());
                                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().daoTracks().updateTitle(title,track.getId());


                                });




                                // Redraws rows from the already-updated entity without waiting for
                                // the database write.
                                trackAdapter.notifyDataSetChanged();
                            }
                        });
            },delete_button));

            // The list holds whatever tracks the recorder manager returns when the layout is
            // built; a later show() without closeBox() reuses this same adapter.
            trackAdapter = new RecorderTrackAdapter(mapInstance.getContext(),
                    R.layout.list_line_icon_text, mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderTracks());

            GpxTracksList.setAdapter(trackAdapter);



            // A tap closes the keyboard, remembers the track and loads its title, description and
            // colour into the editors. colorTemp is reset from the track, so an unsaved swatch
            // choice made on a previous row is discarded.
            GpxTracksList.setOnItemClickListener((parent, view, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                    selectedTrack=((EntityRecorderTrack)parent.getItemAtPosition(position));
                    if(selectedTrack!=null){
                        name_input.setText(selectedTrack.getTitle());
                        description_input.setText(selectedTrack.getDescription());
                        color_circle.setColorFilter(GpxUtils.GetColorInt(selectedTrack.getColor(), 100), android.graphics.PorterDuff.Mode.SRC_IN);
                        colorTemp=selectedTrack.getColor();
                    }
            });

            // Preselect the first track once the list is laid out
            inflatedView.postDelayed(() -> {
                // Posting with a zero delay defers this until after the current pass, so the list
                // already has its adapter. The click goes through the item listener above, filling
                // the editors with the first track.
                GpxTracksList.requestFocusFromTouch();
                GpxTracksList.performItemClick(
                        GpxTracksList.getAdapter().getView(0, null, null),
                        0,
                        GpxTracksList.getItemIdAtPosition(0));
                GpxTracksList.getAdapter().getView(0, null, null).setActivated(true);
                GpxTracksList.setItemChecked(0,true);
                GpxTracksList.setSelectionFromTop(0, 0);

            },0);


        }else{
            // On a repeat show() the existing view is detached first, since addView below throws
            // if the view still has a parent.
            toAttachBoxes.removeView(inflatedView);
        }

        // Hidden before attaching so the box does not appear at full opacity before the fade
        // starts.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        // Posted so the 150 ms FadeIn starts only after the view is attached, with the box made
        // visible as it plays.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }







    /**
     * Detaches and forgets the view, so the next show() inflates a fresh layout, rebuilds the
     * adapter and re-registers every listener. The null check makes repeated calls harmless, and
     * selectedTrack and colorTemp keep their values.
     */
    public void closeBox() {
        if(inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }

    /**
     * Assigned in show() and null before its first call.
     */
    private AppCompatImageView hide_keyboard_button;
    private InputMethodManager inputMethodManager;
    /**
     * Set only by a list row tap, including the automatic first-row click; the save action does
     * nothing while it is null.
     */
    private EntityRecorderTrack selectedTrack;
    /**
     * Colour name, not an int, that the save action writes; set from the selected track or from a
     * swatch tap.
     */
    private String colorTemp;



}

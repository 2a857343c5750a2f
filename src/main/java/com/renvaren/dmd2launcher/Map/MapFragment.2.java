package com.renvaren.dmd2launcher.Map;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.GPXHelper;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.Managers.LayerOrganizer;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadLoop;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;
import java.util.ArrayList;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

/**
 * Map screen fragment. On first creation it builds the view: it finds and wires up the
 * widgets, waypoint, track and button views, and sets up the left menu.
 */
public class MapFragment extends Fragment implements
        MapInterface,
        ItemizedLayer.OnItemGestureListener<MarkerInterface>,
        CalcThreadInterface,
        FileBrowserInterface,
        LongPressInterface,
        OBDSensorInterface {

    //Map and data
    View LayoutView = null;

    LeftMenuGenerator LeftMenu = null;

    LayerOrganizer LayerOrganizer = null;

    GPXHelper GpxHelper = null;
    private GPXFileManager GpxFileManager = null;

    //Main ConstraintLayout to add more content
    ConstraintLayout MapViewUI = null;

    //Set when onCreate has run
    boolean PendingOnCreate = false;

    //Thread for all realtime calculations
    CalcThreadLoop calcthread = null;

    //Time of the last onCreate call
    private long onCreateTime = 0L;

    //Real time layouts
    ConstraintLayout ModesInfoBox;
    ImageView modes_info_icon;
    TextView modes_info_text;
    TextView modes_info_title;

    ConstraintLayout widget_small_1;
    ConstraintLayout widget_small_1_box;
    ImageView widget_small_1_icon;
    TextView widget_small_1_val;

    ConstraintLayout widget_small_2;
    ConstraintLayout widget_small_2_box;
    ImageView widget_small_2_icon;
    TextView widget_small_2_val;

    ConstraintLayout widget_small_3;
    ConstraintLayout widget_small_3_box;
    ImageView widget_small_3_icon;
    TextView widget_small_3_val;

    ConstraintLayout widget_small_4;
    ConstraintLayout widget_small_4_box;
    ImageView widget_small_4_icon;
    TextView widget_small_4_val;

    ConstraintLayout TrackInfo;
    ConstraintLayout TrackInfoBox;
    TextView TrackInfoTopText;
    TextView TrackTotalDistanceText;
    ProgressView TrackProgressBar;
    ConstraintLayout Waypoint1;
    TextView Waypoint1Text;
    TextView Waypoint1MissingText;
    TextView Waypoint1MissingTextUnit;
    ProgressView Waypoint1ProgressBar;
    ImageView Waypoint1Icon;
    ConstraintLayout Waypoint2;
    TextView Waypoint2Text;
    TextView Waypoint2MissingText;
    TextView Waypoint2MissingTextUnit;
    ProgressView Waypoint2ProgressBar;
    ImageView Waypoint2Icon;

    TextView TrackTotalMissingText;
    TextView TrackTotalMissingTextUnit;
    TextView TrackInfoNextText;



    ConstraintLayout waypointbody;

    Space widgets_space_left;
    Space TrackProgress_bottom_space;
    Space TrackProgress_top_space;

    ImageView edit_save;

    //Bottom buttons layout elements
    ConstraintLayout BottomButtonsBox;
    ConstraintLayout GPX_BUTTON;
    ConstraintLayout FILES_BUTTON;

    ConstraintLayout FollowLocationButton;
    ConstraintLayout recorder_box;

    ImageView ZoomInButton;
    ImageView ZoomOutButton;


    //Check for first location
    boolean FirstLoc = false;

    boolean ZoomVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything in this block runs once per fragment instance. Later calls return the same
        // cached view and keep the existing listeners, widget references and left menu.
        if ( LayoutView == null) {
            // FirstLoc is reset only when the view is first built, not each time the view is
            // returned again.
            FirstLoc = false;
            // attachToRoot is false because the fragment's container adds the returned view
            // itself.
            LayoutView = inflater.inflate(R.layout.map, container, false);
            waypointbody = LayoutView.findViewById(R.id.waypointbody);

            //Main ConstraintLayout that holds all content
            MapViewUI = LayoutView.findViewById(R.id.MapViewUI);
            MapViewUI.setElevation(0);

            LayerOrganizer = new LayerOrganizer();

            //Gather all real time layouts
            ModesInfoBox = LayoutView.findViewById(R.id.ModesInfoBox);
            modes_info_icon = LayoutView.findViewById(R.id.modes_info_icon);
            modes_info_text = LayoutView.findViewById(R.id.modes_info_text);
            modes_info_title = LayoutView.findViewById(R.id.modes_info_title);

            widget_small_1 = LayoutView.findViewById(R.id.widget_small_1);
            widget_small_1_box = LayoutView.findViewById(R.id.widget_small_1_box);
            widget_small_1_val = LayoutView.findViewById(R.id.widget_small_1_val);
            widget_small_1_icon = LayoutView.findViewById(R.id.widget_small_1_icon);
            // Small widgets start hidden, with both the container and its icon set to INVISIBLE,
            // so they still keep their place in the layout.
            widget_small_1.setVisibility(View.INVISIBLE);
            widget_small_1_icon.setVisibility(View.INVISIBLE);

            widget_small_2 = LayoutView.findViewById(R.id.widget_small_2);
            widget_small_2_box = LayoutView.findViewById(R.id.widget_small_2_box);
            widget_small_2_val = LayoutView.findViewById(R.id.widget_small_2_val);
            widget_small_2_icon = LayoutView.findViewById(R.id.widget_small_2_icon);
            widget_small_2.setVisibility(View.INVISIBLE);
            widget_small_2_icon.setVisibility(View.INVISIBLE);

            widget_small_3 = LayoutView.findViewById(R.id.widget_small_3);
            widget_small_3_box = LayoutView.findViewById(R.id.widget_small_3_box);
            widget_small_3_val = LayoutView.findViewById(R.id.widget_small_3_val);
            widget_small_3_icon = LayoutView.findViewById(R.id.widget_small_3_icon);
            widget_small_3.setVisibility(View.INVISIBLE);
            widget_small_3_icon.setVisibility(View.INVISIBLE);

            widget_small_4 = LayoutView.findViewById(R.id.widget_small_4);
            widget_small_4_box = LayoutView.findViewById(R.id.widget_small_4_box);
            widget_small_4_val = LayoutView.findViewById(R.id.widget_small_4_val);
            widget_small_4_icon = LayoutView.findViewById(R.id.widget_small_4_icon);
            widget_small_4.setVisibility(View.INVISIBLE);
            widget_small_4_icon.setVisibility(View.INVISIBLE);

            // The names cross over: TrackInfo holds the view with id TrackProgress_content, and
            // TrackInfoBox holds the view with id TrackInfo. TrackInfoBox is the one that takes
            // taps; TrackInfo is the one that is slid out and hidden.
            TrackInfo = LayoutView.findViewById(R.id.TrackProgress_content);
            TrackInfoBox = LayoutView.findViewById(R.id.TrackInfo);

            TrackInfoTopText = LayoutView.findViewById(R.id.TrackInfoTopText);
            TrackTotalDistanceText = LayoutView.findViewById(R.id.TrackTotalDistanceText);
            TrackProgressBar = LayoutView.findViewById(R.id.TrackProgressBar);
            TrackTotalMissingText = LayoutView.findViewById(R.id.TrackTotalMissingText);
            TrackTotalMissingTextUnit = LayoutView.findViewById(R.id.TrackTotalMissingTextUnit);
            TrackInfoNextText = LayoutView.findViewById(R.id.TrackInfoNextText);

            Waypoint1 = LayoutView.findViewById(R.id.Waypoint1);
            Waypoint1Text = LayoutView.findViewById(R.id.Waypoint1Text);
            Waypoint1MissingText = LayoutView.findViewById(R.id.Waypoint1MissingText);
            Waypoint1MissingTextUnit = LayoutView.findViewById(R.id.Waypoint1MissingTextUnit);
            Waypoint1ProgressBar = LayoutView.findViewById(R.id.Waypoint1ProgressBar);
            Waypoint1Icon = LayoutView.findViewById(R.id.Waypoint1Icon);

            Waypoint2 = LayoutView.findViewById(R.id.Waypoint2);
            Waypoint2Text = LayoutView.findViewById(R.id.Waypoint2Text);
            Waypoint2MissingText = LayoutView.findViewById(R.id.Waypoint2MissingText);
            Waypoint2MissingTextUnit = LayoutView.findViewById(R.id.Waypoint2MissingTextUnit);
            Waypoint2ProgressBar = LayoutView.findViewById(R.id.Waypoint2ProgressBar);
            Waypoint2Icon = LayoutView.findViewById(R.id.Waypoint2Icon);

            widgets_space_left = LayoutView.findViewById(R.id.widgets_space_left);
            TrackProgress_bottom_space = LayoutView.findViewById(R.id.TrackProgress_bottom_space);
            TrackProgress_top_space = LayoutView.findViewById(R.id.TrackProgress_top_space);


            //Buttons actions
            Waypoint1.setOnClickListener(view -> {
                // Every button here uses the same pattern: two 100 ms animations, then the action
                // posted 200 ms later on the main looper. The delay matches the two durations
                // added together, so the tap effect shows before the action runs.
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Waypoint1);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Waypoint1);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // These checks run when the delayed action fires, not at tap time, because the
                    // calc thread may have cleared or replaced WaypointNext1 within the 200 ms.
                    if (GpxHelper != null && calcthread != null && calcthread.WaypointNext1 != null) {
                        // GPXIndex picks the GPX file and OriginalIndex picks the marker inside
                        // that file's marker list. The same OriginalIndex is also passed as the
                        // item index. Both are stored as a wider type and cast to int here.
                        onItemSingleTapUp((int) calcthread.WaypointNext1.OriginalIndex, GpxFileManager.GPXFiles.get((int) calcthread.WaypointNext1.GPXIndex).mMarkers.getItemList().get((int) calcthread.WaypointNext1.OriginalIndex));
                    }
                }, 200);
            });

            Waypoint2.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Waypoint2);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Waypoint2);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Same as Waypoint1, but for the second upcoming waypoint held in
                    // WaypointNext2.
                    if (GpxHelper != null && calcthread != null && calcthread.WaypointNext2 != null) {
                        onItemSingleTapUp((int) calcthread.WaypointNext2.OriginalIndex, GpxFileManager.GPXFiles.get((int) calcthread.WaypointNext2.GPXIndex).mMarkers.getItemList().get((int) calcthread.WaypointNext2.OriginalIndex));
                    }
                }, 200);
            });

            TrackInfoBox.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(TrackInfoBox);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(TrackInfoBox);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (TrackInfo != null && GpxHelper != null && calcthread != null && GpxFileManager != null ) {
                        // -1 means no file or no track is selected. The track view opens only when
                        // both are set.
                        if(calcthread.GPXFileIndex!=-1 && calcthread.GPXTrackIndex != -1){
                            // Called before the panel is hidden and TrackView is opened.
                            CheckToStorePrevFollow();
                            if(TrackInfo.getVisibility()==View.VISIBLE) {
                                // The slide-out takes 250 ms. The view is set INVISIBLE at 300 ms,
                                // after the animation has finished, so the animation is not cut
                                // off.
                                YoYo.with(Techniques.SlideOutLeft).duration(250).repeat(0).playOn(TrackInfo);
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    // TrackInfo is checked again because this runs 300 ms later.
                                    if(TrackInfo != null){
                                        TrackInfo.setVisibility(View.INVISIBLE);
                                    }
                                }, 300);
                            }
                            // Both indexes are the ones checked against -1 just above. They are
                            // read again from the calc thread at this moment.
                            GpxHelper.TrackView(requireContext(), GpxFileManager.GPXFiles.get(calcthread.GPXFileIndex), GpxFileManager.GPXFiles.get(calcthread.GPXFileIndex).GPXTracks.get(calcthread.GPXTrackIndex), false);
                        }
                    }
                }, 200);
            });


            edit_save = LayoutView.findViewById(R.id.edit_save);
            edit_save.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(edit_save);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(edit_save);
                // The widget edit mode toggle is delayed like the other buttons, so the tap
                // animation plays first.
                new Handler(Looper.getMainLooper()).postDelayed(this::EditWidgets, 200);

            });

            BottomButtonsBox = LayoutView.findViewById(R.id.bottom_buttons_content);
            GPX_BUTTON = LayoutView.findViewById(R.id.gpx_box);
            GPX_BUTTON.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(GPX_BUTTON);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(GPX_BUTTON);
                new Handler(Looper.getMainLooper()).postDelayed(this::ShowGPXBox, 200);
            });

            FILES_BUTTON = LayoutView.findViewById(R.id.files_box);
            FILES_BUTTON.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(FILES_BUTTON);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(FILES_BUTTON);
                new Handler(Looper.getMainLooper()).postDelayed(this::ShowFilesBox, 200);
            });

            FollowLocationButton = LayoutView.findViewById(R.id.follow_location_box);
            FollowLocationButton.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(FollowLocationButton);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(FollowLocationButton);
                new Handler(Looper.getMainLooper()).postDelayed(this::FollowLocationClick, 200);
            });

            recorder_box = LayoutView.findViewById(R.id.recorder_box);
            recorder_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(recorder_box);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(recorder_box);
                new Handler(Looper.getMainLooper()).postDelayed(this::gpxRecorderClick, 200);
            });

            ZoomInButton = LayoutView.findViewById(R.id.button_zoom_in);
            ZoomInButton.setOnClickListener(view -> {
                // When ZoomVisible is false, taps do nothing at all, not even the animation.
                if (ZoomVisible) {
                    YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(ZoomInButton);
                    YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(ZoomInButton);
                    // Zooming goes through the shared MapInstance, not through any field of this
                    // fragment.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> MapInstance.getInstance().ZoomIN(), 200);
                }
            });

            ZoomOutButton = LayoutView.findViewById(R.id.button_zoom_out);
            ZoomOutButton.setOnClickListener(view -> {
                if (ZoomVisible) {
                    YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(ZoomOutButton);
                    YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(ZoomOutButton);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> MapInstance.getInstance().ZoomOUT(), 200);
                }
            });

            //LEFT MENU CONFIGURATION
            LeftMenu = new LeftMenuGenerator(this::LeftMenuSetVal);
            // MenuIcons and MenuTexts are paired by index, so every add to one list must have a
            // matching add to the other, in the same order.
            ArrayList<Drawable> MenuIcons = new ArrayList<>();
            ArrayList<String> MenuTexts = new ArrayList<>();

            // The tilt adjust entry is added only when isCarpeOn is set. When it is added, every
            // later entry moves down one position, so the position of each entry depends on this
            // flag.
            if(MainActivity.isCarpeOn){
                MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_perspective_adjust_gray));
                MenuTexts.add(requireActivity().getResources().getString(R.string.tilt_adjust_mode));
            }

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_gpx_file_format));
            MenuTexts.add(requireActivity().getResources().getString(R.string.manage_gpx_files));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.main_menu_icon_map));
            MenuTexts.add(requireActivity().getResources().getString(R.string.map_manager));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_map_style));
            MenuTexts.add(requireActivity().getResources().getString(R.string.map_type));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_online_map_layers));
            MenuTexts.add(requireActivity().getResources().getString(R.string.online_layers));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_map_options));
            MenuTexts.add(requireActivity().getResources().getString(R.string.map_view_options));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_grid_view_icon));
            MenuTexts.add(requireActivity().getResources().getString(R.string.edit_widgets_layout));

            // The hide menu entry is always added last.
            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_menu));
            MenuTexts.add(requireActivity().getResources().getString(R.string.hide_menu));

            // Called only after both lists are complete. The menu is built inside MapViewUI.
            LeftMenu.StartLayout(requireActivity(), inflater, MapViewUI, MenuIcons, MenuTexts);

        }
        return LayoutView;
    }


    /**
     * In the fragment lifecycle, onCreate runs before onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks that onCreate has run. The flag is never cleared in this class.
        PendingOnCreate = true;
        // Wall clock time in milliseconds.
        onCreateTime = System.currentTimeMillis();
    }
}

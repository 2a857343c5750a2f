package com.renvaren.dmd2launcher.Map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.shashank.sony.fancytoastlib.FancyToast;
import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Map.Dialogs.WidgetSelector;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.GPXHelper;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;

/**
 * Map screen fragment. It drives the GPX boxes, the track progress panel and the four small widget
 * slots, and it answers marker taps on the map.
 */
public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface, FileBrowserInterface, LongPressInterface, OBDSensorInterface {

    GPXHelper GpxHelper = null;
    private GPXFileManager GpxFileManager = null;

    ConstraintLayout MapViewUI = null;
    ConstraintLayout TrackInfo;

    TextView TrackInfoTopText;
    TextView TrackTotalDistanceText;
    TextView TrackTotalMissingText;
    TextView TrackInfoNextText;
    TextView TrackTotalMissingTextUnit;

    ProgressView TrackProgressBar;

    /**
     * This is static, so the unit choice is shared by every instance.
     */
    public static boolean usemiles = false;

    boolean EditWidgetsMode = false;
    WidgetSelector wselector = null;

    ConstraintLayout widget_small_1;
    ConstraintLayout widget_small_2;
    ConstraintLayout widget_small_3;
    ConstraintLayout widget_small_4;

    ConstraintLayout widget_small_1_box;
    ConstraintLayout widget_small_2_box;
    ConstraintLayout widget_small_3_box;
    ConstraintLayout widget_small_4_box;

    ImageView widget_small_1_icon;
    ImageView widget_small_2_icon;
    ImageView widget_small_3_icon;
    ImageView widget_small_4_icon;

    TextView widget_small_1_val;
    TextView widget_small_2_val;
    TextView widget_small_3_val;
    TextView widget_small_4_val;

    ImageView edit_save;




    /**
     * Slot 1 starts with widget 1. The other slots start empty, since 0 means no widget.
     */
    int Widget1ID = 1;
    int Widget2ID = 0;
    int Widget3ID = 0;
    int Widget4ID = 0;




    private void InitGPXBox()
    {
        GpxHelper = new GPXHelper();

        // Each getter reads the field at the time of the call, so a GpxFileManager assigned later
        // is still seen. requireActivity throws once the fragment is detached.
        GPXHelper.GPXHelperInterface listener = new GPXHelper.GPXHelperInterface() {
            @Override
            public Activity getActivity() {
                return requireActivity();
            }

            @Override
            public ViewGroup getDestinationView() {
                return MapViewUI;
            }

            @Override
            public GPXFileManager getGpxfilemanager() {
                return GpxFileManager;
            }

            @Override
            public void OrganizeLayer() {
                OrganizeMapLayers(true);
            }
        };

        GpxHelper.setListener(listener);



    }

    // Remembers the current follow mode and stops following while a GPX box is opened
    private void CheckToStorePrevFollow()
    {
        // State is stored only when no box is open yet. It is also stored only when following is
        // active. This keeps a second box, or a repeat call, from overwriting the saved mode with
        // 0.
        if(GpxHelper.CurrentBox==0)
        {
            if(MapInstance.getInstance().FollowLocationState!=0)
            {
                MapInstance.getInstance().pendingFollowLocation = true;
                MapInstance.getInstance().prevFollowLocationState =  MapInstance.getInstance().FollowLocationState;
                SetLocationState(0);
            }
        }

    }

    private void ShowFilesBox()
    {
        // This toggles the browser, opening it when hidden and closing it when shown.
        if(!getFileBrowser().isVisible())
        {
            getFileBrowser().showBrowser();
        }
        else
        {
            getFileBrowser().close();
        }

    }

    private void ShowGPXBox()
    {


        if(TrackInfo!=null)
        {
            if(TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        }

        // The helper is created on first use.
        if(GpxHelper==null)
        {
            InitGPXBox();
        }
        if(GpxFileManager != null)
        {
            // While files are still loading, this retries every 1000 ms. Follow mode is not
            // touched until loading is done.
            if (GpxFileManager.Loading) {
                // Files are still loading, try again later
                new Handler(Looper.getMainLooper()).postDelayed(this::ShowGPXBox, 1000);
                return;
            }
        }

        // This must run before Show, while CurrentBox still reads 0.
        CheckToStorePrevFollow();

        GpxHelper.Show(false);


    }

    private void ShowGPXBoxButtonFocus()
    {
        if(TrackInfo!=null)
        {
            if(TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        }

        if(GpxHelper==null)
        {
            InitGPXBox();
        }
        // Unlike ShowGPXBox, this neither waits for file loading nor stores follow mode.
        GpxHelper.Show(true);

    }

    private void SelectWidget(int widget)
    {
        if(wselector==null)
        {
            wselector = new WidgetSelector(this::ApplyWidget);
            wselector.OpenWidgetSelector(requireActivity(), MapViewUI,widget);

        }
        else
        {
            // An open selector is closed first. The reopen is delayed 350 ms so the close can
            // finish. The one selector instance is reused, and ApplyWidget is its callback.
            if(wselector.InflatedView !=null)
            {
                wselector.CloseBox();
                new Handler(Looper.getMainLooper()).postDelayed(() -> wselector.OpenWidgetSelector(requireActivity(), MapViewUI,widget), 350);
            }
            else
            {
                wselector.OpenWidgetSelector(requireActivity(), MapViewUI,widget);
            }
        }
    }


    /**
     * SelectedBox is expected to be 1 to 4. Any other value changes no ID but still saves and
     * refreshes. The value shows "0" until the next sensor update.
     */
    public void ApplyWidget(int SelectedBox,int widget)
    {
        switch (SelectedBox)
        {
            case 1:
                Widget1ID = widget;
                widget_small_1_val.setText("0");
                break;
            case 2:
                Widget2ID = widget;
                widget_small_2_val.setText("0");
                break;
            case 3:
                Widget3ID = widget;
                widget_small_3_val.setText("0");
                break;
            case 4:
                Widget4ID = widget;
                widget_small_4_val.setText("0");
                break;
        }
        // All four slots are saved every time, not only the one that changed.
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget1",Widget1ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget2",Widget2ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget3",Widget3ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget4",Widget4ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).apply();

        SetWidgets();
    }

    private void EditWidgets()
    {
        // This toggles edit mode. The first call enables slot clicks, and the second call saves
        // and leaves.
        if(!EditWidgetsMode)
        {
            EditWidgetsMode = true;
            widget_small_1_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_1_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_1_box);
                // The 200 ms delay lets the two 100 ms zoom steps play before the selector opens.
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(1), 200);
            });

            widget_small_2_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_2_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_2_box);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(2), 200);
            });
            widget_small_3_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_3_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_3_box);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(3), 200);
            });
            widget_small_4_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_4_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_4_box);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(4), 200);
            });


            edit_save.setVisibility(View.VISIBLE);

            widget_small_1.setVisibility(View.VISIBLE);
            widget_small_2.setVisibility(View.VISIBLE);
            widget_small_3.setVisibility(View.VISIBLE);
            widget_small_4.setVisibility(View.VISIBLE);


            // ID 0 marks an empty slot. It is shown as an add shortcut, with no icon or value.
            if(Widget1ID==0)
            {
                widget_small_1_icon.setVisibility(View.INVISIBLE);
                widget_small_1_val.setVisibility(View.INVISIBLE);
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            if(Widget2ID==0)
            {
                widget_small_2_val.setVisibility(View.INVISIBLE);
                widget_small_2_icon.setVisibility(View.INVISIBLE);
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            if(Widget3ID==0)
            {
                widget_small_3_val.setVisibility(View.INVISIBLE);
                widget_small_3_icon.setVisibility(View.INVISIBLE);
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            if(Widget4ID==0)
            {
                widget_small_4_icon.setVisibility(View.INVISIBLE);
                widget_small_4_val.setVisibility(View.INVISIBLE);
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_1);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_1);

            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_2);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_2);

            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_3);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_3);

            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_4);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_4);

            FancyToast.makeText(requireActivity(), getString(R.string.edit_widgets_toast),FancyToast.LENGTH_SHORT,FancyToast.INFO,false).show();

        }
        else
        {
            // Any open selector is closed before click handling is removed, so no selection
            // arrives after edit mode ends.
            if(wselector!=null)
            {
                if(wselector.InflatedView!=null)
                {
                    wselector.CloseBox();
                }
            }
            // Clearing the listeners makes the slots inert outside edit mode.
            widget_small_1_box.setOnClickListener(null);
            widget_small_2_box.setOnClickListener(null);
            widget_small_3_box.setOnClickListener(null);
            widget_small_4_box.setOnClickListener(null);

            EditWidgetsMode = false;
            edit_save.setVisibility(View.GONE);



            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget1",Widget1ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget2",Widget2ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget3",Widget3ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget4",Widget4ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();

            SetWidgets();

        }

    }

    @Override
    public void OnTrack(boolean OnTrack) {
        if (GpxHelper != null) {

            // While any GPX box is open, the panel is hidden and kept hidden whatever OnTrack
            // says.
            if (GpxHelper.CurrentBox != 0) {
                if (TrackInfo != null) {
                    // Animations run only once the view has been laid out. Before that, visibility
                    // is not touched.
                    if (TrackInfo.isLaidOut()) {
                        if (TrackInfo.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.SlideOutLeft)
                                    .duration(250)
                                    .repeat(0)
                                    .playOn(TrackInfo);
                            // 300 ms is longer than the 250 ms slide, so the view turns invisible
                            // only after the animation ends. The null check covers the field being
                            // cleared in the meantime.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (TrackInfo != null) {
                                    TrackInfo.setVisibility(View.INVISIBLE);
                                }

                            }, 300);

                        }
                    }
                }
                return;
            }
        }

        if (TrackInfo != null) {
            if (OnTrack) {
                if (TrackInfo.isLaidOut()) {
                    if (TrackInfo.getVisibility() != View.VISIBLE) {
                        YoYo.with(Techniques.SlideInLeft)
                                .duration(250)
                                .repeat(0)
                                .playOn(TrackInfo);
                        // Visibility is set right away so the slide-in is actually drawn.
                        TrackInfo.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (TrackInfo.isLaidOut()) {
                    if (TrackInfo.getVisibility() != View.INVISIBLE) {
                        YoYo.with(Techniques.SlideOutLeft)
                                .duration(250)
                                .repeat(0)
                                .playOn(TrackInfo);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (TrackInfo != null) {
                                TrackInfo.setVisibility(View.INVISIBLE);
                            }

                        }, 300);

                    }
                }
            }
        }
    }

    @Override
    public void TrackProgressUpdate(String TrackName, double TrackSize, double DistanceToFinish, int ConnectedTracks) {

        if(TrackInfoTopText!=null) {
            TrackInfoTopText.setText(TrackName);
        }


        if(usemiles)
        {
            // meters to miles
            double totalmiles = (TrackSize/1000)*0.621371192;
            if(TrackTotalDistanceText!=null)TrackTotalDistanceText.setText((int) totalmiles+"Mi");
        }else{
            // The cast binds before the division, so this is integer division. For example,
            // 12345.6 m becomes 12345 / 1000, which shows "12Km".
            if(TrackTotalDistanceText!=null)TrackTotalDistanceText.setText((int) TrackSize/1000+"Km");
        }

        if(TrackProgressBar!=null)TrackProgressBar.setMax((float) TrackSize);


        String DistanceText = "0";
        String DistanceUnit = "Mi";
        // There are three cases. Past the track length gives zero progress and the text "0".
        // Inside the track gives the remaining distance. Exactly equal fills the bar and shows the
        // whole track length.
        if(DistanceToFinish >TrackSize)
        {
            if(TrackProgressBar!=null)TrackProgressBar.setProgress(0);
            if(!usemiles)
            {
                DistanceUnit = "Km";
            }

        }
        else if(DistanceToFinish <TrackSize)
        {
            double progress = TrackSize- DistanceToFinish;
            if(TrackProgressBar!=null)TrackProgressBar.setProgress((float) progress);


            if(usemiles)
            {

                // Below one mile the text switches to feet. For example, 1200 m gives 0.745 mi,
                // which truncates to 0, so it shows 3937 ft.
                int miles = (int) ((DistanceToFinish /1000)*0.621371192);
                if (miles<1)
                {
                    // meters to feet
                    int feet = (int) ( DistanceToFinish*3.2808399);
                    DistanceText = ""+feet;
                    DistanceUnit = "ft";
                }
                else
                {
                    DistanceText = ""+miles;
                }


            }
            else
            {
                // Under 1000 m it shows whole meters. Above that it shows truncated kilometers, so
                // 1999 m shows as "1" Km.
                if(DistanceToFinish <1000)
                {
                    int final_number = (int) DistanceToFinish;
                    DistanceText = ""+final_number;
                    DistanceUnit = "m";
                }
                else
                {
                    double final_number = DistanceToFinish /1000;
                    DistanceText = ""+(int) final_number;
                    DistanceUnit = "Km";

                }


            }


        }
        else
        {
            DistanceText = "0";
            if(TrackProgressBar!=null)TrackProgressBar.setProgress((float) TrackSize);

            if(usemiles)
            {
                int miles = (int) ((TrackSize/1000)*0.621371192);
                DistanceText = ""+miles;
            }
            else
            {
                DistanceText = ""+(int) (TrackSize/1000);
                DistanceUnit = "Km";
            }

        }
        if(TrackTotalMissingText!=null){
            TrackTotalMissingText.setText(DistanceText);
            TrackTotalMissingTextUnit.setText(DistanceUnit);
        }

        // When exactly one track is connected, the text is left as it is. NextTrackUpdate is the
        // method that writes the next section's name.
        if(ConnectedTracks==0)
        {
            if(TrackInfoNextText!=null)TrackInfoNextText.setText(TrackInfoNextText.getContext().getResources().getString(R.string.last_no_connection));
        }
        else if(ConnectedTracks >1)
        {
            if(TrackInfoNextText!=null)TrackInfoNextText.setText(TrackInfoNextText.getContext().getString(R.string.next_multiple));
        }


    }


    @Override
    public void NextTrackUpdate(String TrackName, double TrackSize) {

        String TrackDistanceText = "";
        if(usemiles)
        {
            int totaldistance = (int) ((TrackSize/1000)*0.621371192);
            TrackDistanceText =totaldistance+"Mi";
        }
        else
        {
            int totaldistance = (int) (TrackSize/1000);
            TrackDistanceText =totaldistance+"Km";
        }

        if(TrackInfoNextText!=null){
            // The text is only written while the view is attached to a window.
            if(TrackInfoNextText.isAttachedToWindow()) {
                TrackInfoNextText.setText(TrackInfoNextText.getContext().getResources().getString(R.string.next_section)  + " "+TrackName+" ("+TrackDistanceText+")");
            }
        }

    }

    @Override
    public void TrackTap(GPXFile gpxFile, GPXTrack gpxTrack) {

        if (TrackInfo != null) {
            if (TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);

            }
        }
        if(GpxHelper!=null)
        {
            // Only tracks whose state is true open a track view.
            if(gpxTrack.state)
            {
                CheckToStorePrevFollow();
                GpxHelper.TrackView(requireContext(),gpxFile,gpxTrack,false);


            }
        }
    }

    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {

        if (TrackInfo != null) {
            if (TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (TrackInfo != null) {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);

            }
        }
        if(GpxHelper!=null)
        {
            if(GpxFileManager!=null)
            {
                if(GpxFileManager.GPXFiles!=null)
                {
                    if(!GpxFileManager.GPXFiles.isEmpty())
                    {
                        // Follow mode is stored and stopped before the search, even when no file
                        // turns out to own the marker.
                        CheckToStorePrevFollow();
                        try{
                            for(int h=0;h<GpxFileManager.GPXFiles.size();h++)
                            {
                                if(GpxFileManager.GPXFiles.get(h)!=null)
                                {
                                    if(GpxFileManager.GPXFiles.get(h).mMarkers!=null)
                                    {
                                        if(!GpxFileManager.GPXFiles.get(h).mMarkers.getItemList().isEmpty())
                                        {
                                            // The first file whose markers contain the item ends
                                            // the search. The return is true whether or not a
                                            // waypoint view was opened.
                                            if(GpxFileManager.GPXFiles.get(h).mMarkers.getItemList().contains(item))
                                            {
                                                // Hidden waypoints are not opened
                                                if(GpxFileManager.GPXFiles.get(h).WayPoints!=null && !GpxFileManager.GPXFiles.get(h).WayPoints.isEmpty())
                                                {
                                                    // WayPoints is read at the tapped marker's index, so
                                                    // a file's marker list and its WayPoints list must
                                                    // keep the same order. A hidden waypoint is not
                                                    // opened, but the tap is still consumed.
                                                    if(GpxFileManager.GPXFiles.get(h).HiddenWayPoints == null || GpxFileManager.GPXFiles.get(h).HiddenWayPoints.isEmpty())
                                                    {
                                                        GpxHelper.WaypointView(GpxFileManager.GPXFiles.get(h), (MarkerItem) item, index,false);
                                                    }
                                                    else if(!GpxFileManager.GPXFiles.get(h).HiddenWayPoints.contains(GpxFileManager.GPXFiles.get(h).WayPoints.get(index)))
                                                    {
                                                        GpxHelper.WaypointView(GpxFileManager.GPXFiles.get(h), (MarkerItem) item, index,false);
                                                    }
                                                }

                                                return true;
                                            }

                                        }
                                    }
                                }
                            }
                        }catch (Exception e)
                        {
                            Log.v("DMD2",e.toString());
                        }

                    }
                }
            }
        }


        // The tap is always consumed, so it never passes through to the map.
        return true;
    }

    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        if (TrackInfo != null) {
            if (TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);

            }
        }
        if(GpxHelper!=null) {
            CheckToStorePrevFollow();
            for(int h=0;h<GpxFileManager.GPXFiles.size();h++)
            {
                if(GpxFileManager.GPXFiles.get(h).mMarkers.getItemList().contains(item))
                {
                    if(GpxFileManager.GPXFiles.get(h).HiddenWayPoints!=null)
                    {
                        // As in the single tap, the marker index is used directly on WayPoints. A
                        // hidden waypoint returns before any view is opened.
                        if(GpxFileManager.GPXFiles.get(h).HiddenWayPoints.contains(GpxFileManager.GPXFiles.get(h).WayPoints.get(index)))
                        {
                            return true;
                        }
                    }
                    GpxHelper.WaypointView(GpxFileManager.GPXFiles.get(h), (MarkerItem) item, index,false);

                    return true;
                }

            }
        }

        return true;
    }

}

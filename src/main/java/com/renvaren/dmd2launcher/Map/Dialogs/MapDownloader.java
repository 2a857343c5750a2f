/*
 * Runs an offline-map download screen inside a host ViewGroup: continent buttons open a list of
 * maps, and tapping a map downloads it, downloads its points-of-interest companion file, or offers
 * to delete it. Show inflates the layout, wires the buttons and registers this object with the
 * shared downloader, while Remove undoes that registration; download callbacks then drive a
 * progress panel. The left button's click listener is replaced each time the screen moves between
 * the continent, list and progress panels, so it means exit, back or abort depending on the panel
 * last shown. ExternalDir, chosen in Show, is the root for every map and POI path used later, and
 * ReloadMaps tells the host on exit whether a map was touched.
 */
package com.renvaren.dmd2launcher.Map.Dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.DownloadsInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.Adapters.MapDownloadListAdapter;
import com.renvaren.dmd2launcher.Map.DataClasses.OfflineMap;
import com.renvaren.dmd2launcher.R;
import com.renvaren.fetch.fetch2.Download;
import com.renvaren.fetch.fetch2.FetchListener;
import com.renvaren.fetch.fetch2.Request;
import com.renvaren.fetch.fetch2core.DownloadBlock;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class MapDownloader implements FetchListener
{
    /**
     * Callback to the host screen, used when the user leaves this screen.
     */
    public interface MapManagerInterface
    {
        /**
         * Reload is true only when a list item was tapped since the last exit, so the host can
         * skip reloading maps otherwise.
         */
        void ReloadMaps(boolean Reload);
    }

    /**
     * Must be set through setListener before the user exits, because LeftButtonClick and PressExit
     * call it directly.
     */
    private MapManagerInterface action;
    public void setListener(MapManagerInterface listener)
    {
        action=listener;
    }

    private AbsListView mListView;
    View LayoutView = null;
    /**
     * Each button loads one continent list; Show maps them to ids 1 to 7, which LoadContinent
     * switches on.
     */
    ConstraintLayout europe_button, north_america_button, asia_button,africa_button,australia_oceania_button,south_america_button,central_america_button;

    ConstraintLayout Center_Continents;
    ConstraintLayout Center_Continents_List;
    ConstraintLayout left_button;
    ConstraintLayout DownloadProgress;

    TextView DownloadMapName;
    TextView progress_description;
    TextView back_button_text;
    TextView dialog_title;
    ProgressView DownloadProgressBar;

    /**
     * Set by onItemClick and cleared by LeftButtonClick or PressExit after it has been reported.
     */
    boolean ReloadMaps=false;


    /**
     * Always ends in "/Maps/", so file names are appended to it without a separator.
     */
    String ExternalDir ="";

    /**
     * Acts only when the inflated view is laid out and has a context; otherwise focus mode and the
     * downloader registration stay as they are. Show must have run first so that LayoutView is
     * set.
     */
    public void Remove(ViewGroup DestinationView)
    {
        if (LayoutView.isLaidOut())
        {
            if (LayoutView.getContext()!=null)
            {
                ControllerHelperInstance.getInstance().SetFocusMode(false);
                DestinationView.removeView(LayoutView);
                DownloadsInstance.getInstance().RemoveFetchListener(this);
            }
        }
    }
    public void Show(Context activity, ViewGroup DestinationView, LayoutInflater LInflater)
    {
        // Default root is the app's external files directory; the SD card path below replaces it
        // only when usable.
        ExternalDir = activity.getExternalFilesDir(null) +"/Maps/";

        // The SD card is used only when the preference is on and MainActivity.SDMapsPath is set.
        // If its Maps folder neither exists nor can be created, the default root from above is
        // kept.
        if ((PreferencesInstance.getInstance().getPreferences(activity).getBoolean("use_sd_for_maps",false))&&(MainActivity.SDMapsPath!=null))
        {
            File file = new File(MainActivity.SDMapsPath.getAbsolutePath() +"/Maps/");
            if(file.exists())
            {
                ExternalDir = MainActivity.SDMapsPath.getAbsolutePath() +"/Maps/";
            }
            else
            {
                if(file.mkdirs())
                {
                    ExternalDir = MainActivity.SDMapsPath.getAbsolutePath() +"/Maps/";
                }
            }
        }

        // Cached here because the download callbacks set these texts and have no Context of their
        // own.
        DownloadTitlePoi= activity.getResources().getString(R.string.downloading_poi);
        StartingDownload = activity.getResources().getString(R.string.starting_download);
        Abort = activity.getResources().getString(R.string.abort);


        // Inflated without attaching, then added explicitly so the view is appended on top of the
        // host's children.
        LayoutView = LInflater.inflate(R.layout.map_dialog_maps_manager, DestinationView, false);
        LayoutView.setElevation(0.2f);
        DestinationView.addView(LayoutView);

        dialog_title = LayoutView.findViewById(R.id.dialog_title);

        europe_button = LayoutView.findViewById(R.id.europe_button);



        Center_Continents = LayoutView.findViewById(R.id.Center_Continents);
        Center_Continents_List = LayoutView.findViewById(R.id.Center_Continents_List);

        mListView = LayoutView.findViewById(R.id.list);
        DownloadProgress = LayoutView.findViewById(R.id.DownloadProgress);
        DownloadProgressBar = LayoutView.findViewById(R.id.DownloadProgressBar);
        DownloadMapName = LayoutView.findViewById(R.id.map_info);
        progress_description = LayoutView.findViewById(R.id.progress_description);

        //**continents buttons
        australia_oceania_button = LayoutView.findViewById(R.id.australia_oceania_button);
        north_america_button = LayoutView.findViewById(R.id.north_america_button);
        africa_button = LayoutView.findViewById(R.id.africa_button);
        asia_button = LayoutView.findViewById(R.id.asia_button);
        south_america_button = LayoutView.findViewById(R.id.south_america_button);
        central_america_button = LayoutView.findViewById(R.id.central_america_button);

        //**

        left_button = LayoutView.findViewById(R.id.left_button);


        back_button_text = LayoutView.findViewById(R.id.back_button);
        back_button_text.setText(activity.getResources().getString(R.string.back));


        // Every button uses this pattern: a 100 ms zoom-out, then a zoom-in delayed by 100 ms,
        // with the real action posted after 200 ms so it runs once both animations are over. Here
        // the left button starts in exit mode.
        left_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(left_button);
            new Handler(Looper.getMainLooper()).postDelayed(this::LeftButtonClick, 200);
        });

        // The id passed to LoadContinent is also saved as the last loaded continent, so later
        // reloads return to this list.
        europe_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(europe_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(europe_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity, 1), 200);
        });

        australia_oceania_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(australia_oceania_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(australia_oceania_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity, 2), 200);
        });

        north_america_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(north_america_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(north_america_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity, 3), 200);
        });

        africa_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(africa_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(africa_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity, 4), 200);
        });

        asia_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(asia_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(asia_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity, 5), 200);
        });

        south_america_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(south_america_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(south_america_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity, 6), 200);
        });

        central_america_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(central_america_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(central_america_button);
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity, 7), 200);
        });


        // Focus mode is switched on here and off again in Remove.
        ControllerHelperInstance.getInstance().SetFocusMode(true);

        // From here on, events from the shared downloader reach this object, including events for
        // downloads started before the screen opened.
        DownloadsInstance.getInstance().AddFetchListener(activity, this);

        // With controller input active, focus starts on the first continent button.
        if (MainActivity.isCarpeOn)
        {
            europe_button.requestFocus();
        }

    }

    /**
     * Puts the left button back into exit mode after the list returns to the continent panel.
     */
    private void setLeftExit()
    {
        left_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(left_button);
            new Handler(Looper.getMainLooper()).postDelayed(MapDownloader.this::LeftButtonClick, 200);
        });
    }


    /**
     * Reports whether maps changed and clears the flag, so a second exit reports false unless
     * another item was tapped in between.
     */
    private void LeftButtonClick()
    {
        if (ReloadMaps)
        {
            ReloadMaps=false;
            action.ReloadMaps(true);
        }
        else
        {
            action.ReloadMaps(false);
        }
    }



    /**
     * Persists the id before loading it, so a reload after a delete, cancel or completion shows
     * the same continent. An id outside 1 to 7 is still saved, but no list is loaded.
     */
    private void LoadContinent(Context activity, int ContinentId)
    {
        // apply writes asynchronously; the in-memory value is what the reloads read back with a
        // default of 1.
        PreferencesInstance.getInstance().editor.putInt("MAPMANAGER-LASTLOADED-ID",ContinentId);
        PreferencesInstance.getInstance().editor.apply();


        switch (ContinentId)
        {
            case 1:
            {
                OfflineMap offlineMap = new OfflineMap();
                LoadList(activity, offlineMap.getEurope(activity));
                break;
            }
            case 2:
            {
                OfflineMap offlineMap = new OfflineMap();
                LoadList(activity, offlineMap.getAustralia(activity));
                break;
            }
            case 3:
            {
                OfflineMap offlineMap = new OfflineMap();
                LoadList(activity, offlineMap.getNorthAmerica(activity));
                break;
            }
            case 4:
            {
                OfflineMap offlineMap = new OfflineMap();
                LoadList(activity, offlineMap.getAfrica(activity));
                break;
            }
            case 5:
            {
                OfflineMap offlineMap = new OfflineMap();
                LoadList(activity, offlineMap.getAsia(activity));
                break;
            }
            case 6:
            {
                OfflineMap offlineMap = new OfflineMap();
                LoadList(activity, offlineMap.getSouthAmerica(activity));
                break;
            }
            case 7:
            {
                OfflineMap offlineMap = new OfflineMap();
                LoadList(activity, offlineMap.getCentralAmerica(activity));
                break;
            }
        }
    }


    /**
     * Goes through the left button's current listener, so a back press exits, returns to the
     * continents or aborts, matching what the button would do. Before Show there is no button and
     * nothing happens.
     */
    public void PressBack()
    {
        if (left_button!=null)
        {
            left_button.callOnClick();
        }
    }

    /**
     * Unlike PressBack, this always exits, whichever panel is showing.
     */
    public void PressExit()
    {
        if (ReloadMaps)
        {
            ReloadMaps=false;
            action.ReloadMaps(true);
        }
        else
        {
            action.ReloadMaps(false);
        }
    }



    /**
     * Shows a continent's maps and turns the left button into a back button that returns to the
     * continent panel.
     */
    private void LoadList(Context activity, OfflineMap[] mapinfo)
    {
        back_button_text.setText(activity.getResources().getString(R.string.back));
        left_button.setOnClickListener(v ->
        {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(left_button);

            // The list flips out over 250 ms and is hidden at 250 ms; the continents slide in
            // after a 250 ms delay and become visible at 251 ms, just after the list is gone.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(Center_Continents_List);
                new Handler(Looper.getMainLooper()).postDelayed(() -> Center_Continents_List.setVisibility(View.INVISIBLE), 250);


                YoYo.with(Techniques.SlideInRight).duration(250).repeat(0).delay(250).playOn(Center_Continents);
                new Handler(Looper.getMainLooper()).postDelayed(() -> Center_Continents.setVisibility(View.VISIBLE), 251);

                europe_button.requestFocus();
                // Once back on the continent panel, the left button must exit again rather than
                // return to it.
                setLeftExit();
            }, 200);
        });


        // The adapter also receives ExternalDir along with the maps to list.
        MapDownloadListAdapter adapter = new MapDownloadListAdapter(activity, R.layout.map_mapfile_list_item, mapinfo,ExternalDir);

        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this::onItemClick);


        // When the continent panel is already hidden, for example on a reload after a delete or a
        // finished download, only the list is shown again, at 255 ms. Otherwise the continent
        // panel flips out first and the list appears at 251 ms.
        if (Center_Continents.getVisibility()==View.INVISIBLE)
        {
            new Handler(Looper.getMainLooper()).postDelayed(() -> Center_Continents_List.setVisibility(View.VISIBLE), 255);
        }
        else
        {
            YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(Center_Continents);
            new Handler(Looper.getMainLooper()).postDelayed(() -> Center_Continents.setVisibility(View.INVISIBLE), 250);
            new Handler(Looper.getMainLooper()).postDelayed(() -> Center_Continents_List.setVisibility(View.VISIBLE), 251);
        }


        // In both cases the list slides in after 250 ms, matching the moment it becomes visible.
        YoYo.with(Techniques.SlideInRight).duration(250).repeat(0).delay(250).playOn(Center_Continents_List);

    }


    private AbsListView getListView()
    {
        return mListView;
    }

    /**
     * Expects the row view's tag to be an OfflineMap, since the cast relies on it. Any tap marks
     * the maps as changed, even if the resulting dialog is cancelled.
     */
    public void onItemClick(AdapterView<?> list, View v, int index, long id) {
        ReloadMaps=true;
        OfflineMap MapData = (OfflineMap)v.getTag();

        // If the map is missing, it is downloaded. If it exists but is older than the catalog
        // date, it is downloaded again. If it is current but has no POI file, only the POI file is
        // fetched. If both are present, deletion is offered.
        File mapfile = new File(ExternalDir + MapData.getFileName());

        if (mapfile.exists())
        {
            File poifile = new File(ExternalDir+MapData.getFileName().replace(".map", ".poi"));
            Date LocalDate = new Date(mapfile.lastModified());
            // Compares the catalog date with the file's last-modified time, so a file written
            // after the catalog date counts as current.
            if (MapData.getDate().after(LocalDate))
            {
                DownloadMap(v.getContext(), MapData);
            }
            else
            {
                if (!poifile.exists())
                {
                    DownloadPOI(v.getContext(), MapData);
                }
                else
                {
                    DeleteDialog(v.getContext(), mapfile);
                }
            }
        }
        else
        {
            DownloadMap(v.getContext(), MapData);
        }
    }

    /**
     * Asks before deleting a map and its POI file, then reloads the last continent's list.
     */
    private void DeleteDialog(final Context activity, File MapFile)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.map_delete_title);
        builder.setPositiveButton(R.string.yes, (dialog, which) ->
        {
            if(!MapFile.delete())
            {
                Log.v("DMD2", "Failed to Delete MapFragment: " + MapFile.getAbsolutePath());
            }
            // The POI path is derived from the map path by swapping the extension; a failed
            // delete, such as when no POI file exists, is only logged.
            File poi = new File(MapFile.getAbsolutePath().replace(".map",".poi"));
            if(!poi.delete())
            {
                Log.v("DMD2", "failed to delete canceled download: " + poi.getAbsolutePath());
            }

            // The delay lets the dialog close before the list is rebuilt.
            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(activity,PreferencesInstance.getInstance().Preferences.getInt("MAPMANAGER-LASTLOADED-ID",1)), 250);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

        });
        AlertDialog dialog =builder.create();
        // Marks the dialog window as not focusable before it is shown.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
    }


    /**
     * Switches from the list to the progress panel and fetches only the POI file of a map already
     * stored locally.
     */
    private void DownloadPOI(final Context activity, OfflineMap MapData)
    {
        YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(Center_Continents_List);
        new Handler(Looper.getMainLooper()).postDelayed(() -> Center_Continents_List.setVisibility(View.INVISIBLE), 250);



        YoYo.with(Techniques.SlideInRight).duration(250).repeat(0).delay(250).playOn(DownloadProgress);
        new Handler(Looper.getMainLooper()).postDelayed(() -> DownloadProgress.setVisibility(View.VISIBLE), 251);

        // The POI URL and local path both come from the map's by swapping ".map" for ".poi".
        String URL = MapData.getURL().replace(".map",".poi");
        String localFile = ExternalDir +MapData.getFileName().replace(".map",".poi");
        // The request is tagged "map", so onProgress labels its progress and onProgress's abort
        // button treats it like a map download.
        Request PoiRequest = DownloadsInstance.getInstance().GenerateRequest(URL,localFile,"map");

        String PoiTag = activity.getResources().getString(R.string.downloading_poi)+" ("+MapData.getName()+")";
        DownloadMapName.setText(PoiTag);
        progress_description.setText(activity.getResources().getString(R.string.starting_download));
        back_button_text.setText(activity.getResources().getString(R.string.abort));

        left_button.setOnClickListener(v ->
        {
            // Aborting only cancels the request kept from above. The panel is left as it is here;
            // the downloader's cancel and delete callbacks clear the texts and return to the list.
            DownloadsInstance.getInstance().CancelDownloadByRequest(PoiRequest);

            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(left_button);
        });
    }

    /**
     * Removes any local copy of the map and its POI file, checks free space, and then either
     * requests the download or shows a not-enough-space message.
     */
    private void DownloadMap(final Context activity, OfflineMap MapData)
    {
        YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(Center_Continents_List);
        new Handler(Looper.getMainLooper()).postDelayed(() -> Center_Continents_List.setVisibility(View.INVISIBLE), 250);


        YoYo.with(Techniques.SlideInRight).duration(250).repeat(0).delay(250).playOn(DownloadProgress);
        new Handler(Looper.getMainLooper()).postDelayed(() -> DownloadProgress.setVisibility(View.VISIBLE), 251);

        // The old files are deleted before the space check, so the space they used counts as free.
        File file = new File(ExternalDir + MapData.getFileName() );
        if (file.exists())
        {
            if(file.delete())
            {
                Log.v("DMD2", "Deleted MapFragment " + MapData.getFileName());
            }
        }
        File file2 = new File(file.getAbsolutePath().replace(".map",".poi"));
        if(!file2.delete())
        {
            Log.v("DMD2", "failed to delete canceled download: " + file.getAbsolutePath());
        }

        //verification of space
        Log.v("EXTERNALSTORAGE","stats: "+ExternalDir);
        StatFs st = new StatFs(ExternalDir);
        // Available bytes are converted to whole megabytes by integer division: 3,500,000,000
        // bytes gives 3337 MB.
        long  avalMb = ((st.getAvailableBlocksLong() *st.getBlockSizeLong())/1024)/1024;
        long  TotalMapFileNeeded;


        // Size strings are parsed by unit. "123.4MB" gives 123 + 1 = 124, "80MB" gives 80 and
        // "2GB" gives 2048.
        if (MapData.getSize().contains("MB"))
        {
            String SizeNeeded = MapData.getSize().replace("MB","");
            if (SizeNeeded.contains("."))
            {
                long SizeMB = Long.parseLong(SizeNeeded.split("\\.")[0]);
                TotalMapFileNeeded = SizeMB + 1;
            }
            else
            {
                long SizeMB = Long.parseLong(SizeNeeded);
                TotalMapFileNeeded = SizeMB;
            }
        }
        else
        {
            if (MapData.getSize().contains("GB"))
            {
                String SizeNeeded = MapData.getSize().replace("GB","");
                if (SizeNeeded.contains("."))
                {
                    // Decimal GB sizes take a separate path from whole ones: the value is
                    // converted to megabytes and rounded up, so "1.5" becomes 1536.
                    TotalMapFileNeeded =  (long) Math.ceil(Double.parseDouble(SizeNeeded) * 1024);
                }
                else
                {
                    long SizeGB = Long.parseLong(SizeNeeded);
                    TotalMapFileNeeded = SizeGB*1024;
                }
            }
            else
            {
                // A size with neither unit counts as 0 MB, so only the margin below is checked.
                TotalMapFileNeeded =0;
            }
        }
        // Adds a 100 MB margin: with 124 MB needed and 150 MB free, 224 is required and the
        // message reports 74MB short.
        long Required_Total = TotalMapFileNeeded+2*50;
        if (avalMb<Required_Total)
        {
            // The progress panel is reused to show the shortage, and the left button now closes it
            // and returns to the list.
            DownloadMapName.setText(activity.getResources().getString(R.string.not_enough_space_title));
            String ProgressMessage = activity.getResources().getString(R.string.not_enough_space_progress_text)+" "+(Required_Total-avalMb)+"MB";
            progress_description.setText(ProgressMessage);
            back_button_text.setText(activity.getResources().getString(R.string.abort));
            left_button.setOnClickListener(v ->
            {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).delay(100).playOn(left_button);
                YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(DownloadProgress);

                // After the flip-out, the panel is hidden and its texts and progress are cleared,
                // so a later download starts from an empty panel.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                {
                    DownloadProgress.setVisibility(View.INVISIBLE);
                    DownloadProgressBar.setProgress(0);
                    DownloadMapName.setText("");
                    progress_description.setText("");

                    LoadContinent(activity,PreferencesInstance.getInstance().Preferences.getInt("MAPMANAGER-LASTLOADED-ID",1));


                }, 250);
            });


        }
        else
        {
            String DownloadURL = MapData.getURL();
            String LocalFile = ExternalDir +MapData.getFileName();
            // Tagged "map" so that onProgress accepts its progress events. The request object is
            // kept so the abort button can cancel it.
            Request MapRequest = DownloadsInstance.getInstance().GenerateRequest(DownloadURL,LocalFile,"map");

            String MapTag = activity.getResources().getString(R.string.downloading_map)+" "+MapData.getName();
            DownloadMapName.setText(MapTag);
            progress_description.setText(activity.getResources().getString(R.string.starting_download));
            back_button_text.setText(activity.getResources().getString(R.string.abort));

            left_button.setOnClickListener(v ->
            {
                DownloadsInstance.getInstance().CancelDownloadByRequest(MapRequest);

                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
                YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(left_button);
            });
        }
    }

    /**
     * Filled in Show, where a Context is available.
     */
    String DownloadTitlePoi="";
    String StartingDownload ="";
    String Abort = "";

    /**
     * Queued, waiting, error, block, started, paused, resumed, removed and added events are
     * ignored by this screen.
     */
    @Override
    public void onQueued(com.renvaren.fetch.fetch2.Download download, boolean waitingOnNetwork)
    {

    }

    @Override
    public void onWaitingNetwork(com.renvaren.fetch.fetch2.Download download)
    {

    }

    /**
     * Any completed download whose local path contains ".map" is treated as a finished map.
     * Anything else is taken as the end of the sequence, and the screen returns to the list. The
     * null check covers callbacks that arrive before Show has run.
     */
    @Override
    public void onCompleted(com.renvaren.fetch.fetch2.Download download)
    {
        //Finished download update UI
        if (DownloadProgress!=null)
        {
            if (download.getFile().contains(".map"))
            {
                String URL = download.getUrl().replace(".map",".poi");
                String localFile = download.getFile().replace(".map",".poi");
                // The companion POI request is tagged "poi", and the panel is reset so that
                // progress starts from zero for it.
                DownloadsInstance.getInstance().GenerateRequest(URL,localFile,"poi");
                DownloadMapName.setText(DownloadTitlePoi);
                DownloadProgressBar.setProgress(0);

                progress_description.setText("");
                progress_description.setText(StartingDownload);
            }
            else
            {
                YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(DownloadProgress);
                new Handler(Looper.getMainLooper()).postDelayed(() -> DownloadProgress.setVisibility(View.INVISIBLE), 250);
                // Both tasks run at 250 ms: the panel is hidden, and the list reloads. Because the
                // continent panel is already hidden, LoadList shows the list again after 255 ms.
                new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(DownloadProgress.getContext(),PreferencesInstance.getInstance().Preferences.getInt("MAPMANAGER-LASTLOADED-ID",1)), 250);
                DownloadProgressBar.setProgress(0);
                DownloadMapName.setText("");

                progress_description.setText("");

            }
        }
    }

    @Override
    public void onError(com.renvaren.fetch.fetch2.Download download, com.renvaren.fetch.fetch2.Error error, Throwable throwable)
    {


    }

    @Override
    public void onDownloadBlockUpdated(com.renvaren.fetch.fetch2.Download download, DownloadBlock downloadBlock, int totalBlocks)
    {

    }

    @Override
    public void onStarted(com.renvaren.fetch.fetch2.Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks)
    {

    }

    /**
     * Handles only downloads tagged "map" or "poi". The first update that finds the progress panel
     * hidden, such as when the screen reopens while a download is running, rebuilds the panel for
     * that download.
     */
    @Override
    public void onProgress(com.renvaren.fetch.fetch2.Download download, long etaInMilliSeconds, long downloadedBytesPerSecond)
    {
        if (download.getTag()!=null)
        {
            if (download.getTag().equals("map")||download.getTag().equals("poi"))
            {
                if (DownloadProgress!=null)
                {
                    if (DownloadProgress.getVisibility()!=View.VISIBLE)
                    {
                        Center_Continents.setVisibility(View.INVISIBLE);
                        Center_Continents_List.setVisibility(View.INVISIBLE);
                        DownloadProgress.setVisibility(View.VISIBLE);
                        // The name shown is the last path segment with its extension replaced:
                        // "/…/Maps/germany.map" with tag "map" gives "germany Map".
                        String filename = download.getFile().substring(download.getFile().lastIndexOf("/") + 1);
                        if (download.getTag().equals("map"))
                        {
                            filename = filename.replace(".map"," Map");
                        }
                        else
                        {
                            if (download.getTag().equals("poi"))
                            {
                                filename = filename.replace(".poi"," POI");
                            }
                        }
                        DownloadMapName.setText(filename);

                        back_button_text.setText(Abort);
                        // Here the original Request is not available, so the abort button cancels
                        // by download id, then hides the panel and reloads the last continent.
                        left_button.setOnClickListener(v ->
                        {
                            DownloadsInstance.getInstance().CancelDownloadById(download.getId());

                            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(left_button);
                            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).delay(100).playOn(left_button);

                            YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(DownloadProgress);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> DownloadProgress.setVisibility(View.INVISIBLE), 250);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> MapDownloader.this.LoadContinent(DownloadProgress.getContext(),PreferencesInstance.getInstance().Preferences.getInt("MAPMANAGER-LASTLOADED-ID",1)), 250);

                        });
                    }


                    // The downloader's progress value drives both the bar and its percent label.
                    int ProgressBar = download.getProgress();
                    DownloadProgressBar.setProgress(ProgressBar);
                    DownloadProgressBar.setLabelText(ProgressBar+"%");

                    // Remaining time is shown in whole minutes, hours included. For example,
                    // 125000 ms gives 2 minutes.
                    int timeRemaining = (int) (etaInMilliSeconds / 60000L);
                    String timeRemainingString = timeRemaining + " "+DownloadProgress.getContext().getString(R.string.minutes);
                    // Under one minute, seconds are shown instead: 45000 ms gives 0 minutes, then
                    // 45 seconds.
                    if (timeRemaining<1)
                    {
                        timeRemaining = (int) (((etaInMilliSeconds/1000)) % 60);
                        timeRemainingString = timeRemaining + " "+DownloadProgress.getContext().getString(R.string.seconds);
                    }
                    // The speed is formatted by bytes2String, so 1,572,864 bytes per second reads
                    // "1.5MB/s".
                    String ProgressMessage = bytes2String(downloadedBytesPerSecond)+"/s / "+timeRemainingString+" "+DownloadProgress.getContext().getString(R.string.remaining);
                    progress_description.setText(ProgressMessage);
                }
            }
        }

    }

    @Override
    public void onPaused(com.renvaren.fetch.fetch2.Download download)
    {

    }

    @Override
    public void onResumed(com.renvaren.fetch.fetch2.Download download)
    {

    }

    /**
     * Clears the panel's texts and progress, then asks the downloader to cancel the download by
     * id. It relies on Show having set the views.
     */
    @Override
    public void onCancelled(com.renvaren.fetch.fetch2.Download download)
    {
        DownloadProgressBar.setProgress(0);
        DownloadMapName.setText("");
        progress_description.setText("");

        DownloadsInstance.getInstance().CancelDownloadById(download.getId());
    }

    @Override
    public void onRemoved(com.renvaren.fetch.fetch2.Download download)
    {

    }

    /**
     * Deletes the download's file and the matching POI path. For a POI download, both paths are
     * the same, so the second delete fails and is only logged.
     */
    @Override
    public void onDeleted(com.renvaren.fetch.fetch2.Download download)
    {
        File mapfile = new File(download.getFile());
        if(!mapfile.delete())
        {
            Log.v("DMD2", "failed to delete canceled download: " + download.getFile());
        }
        mapfile = new File(download.getFile().replace(".map",".poi"));
        if(!mapfile.delete())
        {
            Log.v("DMD2", "failed to delete canceled download: " + download.getFile());
        }
        // The panel is updated only when Show has created the views.
        if (DownloadProgressBar!=null && DownloadMapName!=null)
        {

            YoYo.with(Techniques.FlipOutY).duration(250).repeat(0).playOn(DownloadProgress);
            // Both posted tasks recheck the panel, then hide it and reload the last continent's
            // list after 250 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                if (DownloadProgress!=null)
                {
                    DownloadProgress.setVisibility(View.INVISIBLE);
                }
            }, 250);
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                if (DownloadProgress!=null)
                {
                    MapDownloader.this.LoadContinent(DownloadProgress.getContext(),PreferencesInstance.getInstance().Preferences.getInt("MAPMANAGER-LASTLOADED-ID",1));
                }
            }, 250);

            DownloadProgressBar.setProgress(0);
            DownloadMapName.setText("");
            progress_description.setText("");
        }
    }

    @Override
    public void onAdded(Download download)
    {

    }



    /**
     * Binary unit sizes: each is 1024 times the previous one.
     */
    public final double SPACE_KB = 1024;
    public final double SPACE_MB = 1024 * SPACE_KB;
    public final double SPACE_GB = 1024 * SPACE_MB;
    public final double SPACE_TB = 1024 * SPACE_GB;

    /**
     * Picks the largest unit that keeps the value at or above 1 and formats it with up to two
     * decimal places. 1023 gives "1,023 Byte(s)" with the locale's grouping, 1536 gives "1.5KB"
     * and 1,572,864 gives "1.5MB". If formatting throws, the raw byte count is returned.
     */
    public String bytes2String(long sizeInBytes)
    {
        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(2);
        double i = (double) sizeInBytes;

        try
        {
            if (i < SPACE_KB)
            {
                return nf.format(sizeInBytes) + " Byte(s)";
            } else if (i < SPACE_MB)
            {
                return nf.format(i / SPACE_KB) + "KB";
            } else if (i < SPACE_GB)
            {
                return nf.format(i / SPACE_MB) + "MB";
            } else if (i < SPACE_TB)
            {
                return nf.format(i / SPACE_GB) + "GB";
            } else
            {
                return nf.format(i / SPACE_TB) + "TB";
            }
        } catch (Exception e)
        {
            return sizeInBytes + " Byte(s)";
        }

    }

}

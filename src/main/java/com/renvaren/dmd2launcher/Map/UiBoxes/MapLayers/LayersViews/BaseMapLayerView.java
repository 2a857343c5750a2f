/*
 * Shows the list of downloaded base maps, with a spinner while it loads and a placeholder when
 * there are none. getView inflates the layout once, then on every call resets to the loading state
 * and posts generateList. generateList reads the maps from the database on a background thread,
 * sorts them by country and hands them to a new BaseMapLayerViewAdapter on the main thread.
 * removeView drops the adapter and detaches the view, which is kept for reuse.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BaseMapLayerView extends LayerView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    private View inflatedView;
    private BaseMapLayerViewAdapter baseMapLayerViewAdapter;

    private ProgressBar loading_spinner;
    private ListView mapsList;
    private AppCompatTextView no_map_yet;



    public BaseMapLayerView(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }
    @Override
    public View getView()
    {
        if (inflatedView == null)
        {
            // Without an inflater nothing is built and null is returned; inflatedView stays null,
            // so the next call tries again.
            if (mapInstance.getLayoutInflater() == null)
            {
                return null;
            }
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_base_map, toAttachView, false);
            AppCompatTextView download_map = inflatedView.findViewById(R.id.download_map);
            loading_spinner = inflatedView.findViewById(R.id.loading_spinner);
            mapsList = inflatedView.findViewById(R.id.mapsList);
            no_map_yet = inflatedView.findViewById(R.id.no_map_yet);

            // Tapping the download link leaves this panel and opens the map download screen of the
            // layers box; the action and the button are passed to Animate.buttonPressCallback.
            download_map.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                removeView();
                mapInstance.getUiManager().getMapLayersBox().goToMapDownload();
            },download_map));


        }

        // Runs on every call, not only the first, so a reused view always shows the spinner until
        // the fresh list arrives.
        loading_spinner.setVisibility(View.VISIBLE);
        mapsList.setVisibility(View.INVISIBLE);
        no_map_yet.setVisibility(View.INVISIBLE);

        inflatedView.post(this::generateList);

        return inflatedView;
    }

    public void generateList()
    {
        // The handler on the main looper carries the results back, because views may only be
        // touched on the UI thread while the query runs on its own thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Thread.currentThread().setName("generateList");

            List<EntityDownloadedMaps> newList = mapInstance.getDatabase().daoDownloadedMaps().getAllDownloadedMaps();

            if (newList ==null || newList.isEmpty())
            {
                handler.post(() -> {
                    if (mapsList !=null)
                    {
                        no_map_yet.setVisibility(View.VISIBLE);
                        loading_spinner.setVisibility(View.GONE);
                        mapsList.setVisibility(View.INVISIBLE);
                    }
                });
            }
            else
            {
                // Collator compares by locale rules rather than raw char codes, so accented
                // country names sort beside their unaccented letters.
                Collator usCollator = Collator.getInstance(Locale.UK);
                Collections.sort(newList, (a, b) -> usCollator.compare(a.getCountry(), b.getCountry()));

                handler.post(() -> {
                    if (mapsList !=null)
                    {
                        baseMapLayerViewAdapter = new BaseMapLayerViewAdapter(mapInstance.getContext(), R.layout.list_line_icon_text_switch, newList, mapInstance);
                        mapsList.setAdapter(baseMapLayerViewAdapter);

                        loading_spinner.setVisibility(View.GONE);
                        mapsList.setVisibility(View.VISIBLE);
                    }
                });

            }
        }).start();
    }

    @Override
    public void removeView()
    {
        if (inflatedView!=null && toAttachView !=null)
        {
            if (mapsList !=null)
            {
                // Clearing the adapter before detaching drops the list's hold on the old items;
                // the next generateList builds a new adapter.
                mapsList.setAdapter(null);
                baseMapLayerViewAdapter =null;
            }
            toAttachView.removeView(inflatedView);
        }
    }
}

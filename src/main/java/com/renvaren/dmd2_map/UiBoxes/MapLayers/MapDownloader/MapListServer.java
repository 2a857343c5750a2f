/*
 * Fetches the server's map catalogue with Volley, merges it with the downloaded-map records from
 * the local Room database, and hands a list sorted by country to a MapListServerInterface on the
 * main thread. The database is read on a worker thread because Room does not allow queries on the
 * main thread. The response is parsed on another new thread because Volley delivers it on the main
 * thread. Entries with no local record have any leftover map and POI files deleted and are listed
 * as not downloaded. JSON or network failures call error instead.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.RoomDB.EntityDownloadedMaps;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapListServer {

    public void getServerList(MapInstance mapInstance, MapListServerInterface listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<EntityDownloadedMaps> downloads = mapInstance.getDatabase().daoDownloadedMaps().getAllDownloadedMaps();

            // A new queue is created for each call and stopped in both callbacks once its one
            // request completes.
            RequestQueue queue = Volley.newRequestQueue(mapInstance.getContext());
            String url = "https://db.example/api/collections/get/maps?token=API_TOKEN_PLACEHOLDER";
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> new Thread(() -> {
                queue.stop();
                try {

                    JSONObject obj = new JSONObject(response);
                    JSONArray list = obj.getJSONArray("entries");

                    List<MapDownloaderData> serverData = new ArrayList<>();
                    //Loop Maps server
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject object = list.getJSONObject(i);
                        // Stays true unless this entry's _id equals the id of some local record.
                        boolean needsRemoved = true;

                        if (downloads != null && !downloads.isEmpty()) {
                            for (EntityDownloadedMaps server_map : downloads) {
                                String id = server_map.getId();
                                if (id.equals(object.getString("_id"))) {
                                    needsRemoved = false;
                                    // An entry whose filesize is empty or the text "null" is left
                                    // out of the list. It still counts as matched, so its local
                                    // files are kept.
                                    if (!(object.getString("filesize").equals("") || object.getString("filesize").equals("null"))) {
                                        serverData.add(new MapDownloaderData(object.getString("_id"), object.getString("country"), object.getString("continent"), object.getString("date"), Long.parseLong(object.getString("filesize")), object.getString("url"), object.getString("grid"), server_map));
                                    }
                                    break;
                                }
                            }
                        }

                        // For an unmatched entry, any file on disk with its name is treated as
                        // left over and deleted.
                        if (needsRemoved){
                            String url2 = object.getString("url");
                            String fileName = url2.substring(url2.lastIndexOf('/') + 1).trim();
                            File map = new File(mapInstance.getSourceManager().getMapPath()+fileName);
                            if (map.exists()) {
                                if (!map.delete()){
                                    Log.v("DMD2","Failed to delete leftover map file");
                                }
                                // The POI file name comes from replacing oam.osm.map with
                                // oam.osm.poi, and deleting it is tried only when the map file
                                // existed.
                                File poi = new File(mapInstance.getSourceManager().getMapPath()+fileName.replace("oam.osm.map","oam.osm.poi"));
                                if (!poi.delete()){
                                    Log.v("DMD2","Failed to delete leftover map file");
                                }
                            }
                            if (!(object.getString("filesize").equals("") || object.getString("filesize").equals("null"))) {
                                serverData.add(new MapDownloaderData(object.getString("_id"), object.getString("country"), object.getString("continent"), object.getString("date"), Long.parseLong(object.getString("filesize")), object.getString("url"), object.getString("grid"), null));
                            }
                        }
                    }

                    List<MapDownloaderData> finalData = serverData;
                    // UK collation orders names by locale rules rather than raw character codes,
                    // so accented names sort beside their base letters.
                    Collator collator = Collator.getInstance(Locale.UK);
                    Collections.sort(finalData, (o1, o2) -> collator.compare(o1.getCountry(), o2.getCountry()));
                    // Posted to the main looper so that listeners may update views directly.
                    handler.post(() -> listener.ListReady(finalData));

                } catch (JSONException e) {
                    handler.post(listener::error);
                }

            }).start(), error -> {
                // On a network or HTTP error no list is built and only error is called.
                queue.stop();
                handler.post(listener::error);
            });
            queue.add(stringRequest);
        }).start();
    }

}

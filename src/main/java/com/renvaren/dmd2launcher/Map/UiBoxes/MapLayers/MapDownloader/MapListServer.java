/*
 * Fetches the list of downloadable maps from a web endpoint on a background thread, retrying up to
 * three times, then turns the JSON array into MapDownloaderData entries. Each server entry is
 * matched by country against the maps already stored in the downloaded-maps table, so a match
 * carries its database entity and changed ids or missing grids are written back. The sorted list,
 * or a failure, reaches MapListServerInterface on the main thread through a Handler, so either
 * callback can touch the UI.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2launcher.Utility.HubHttpClient;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapListServer
{
    public void getServerList(MapInstance map, MapListServerInterface mapListServerInterface)
    {
        // Bound to the main looper, so the posts at the end run on the UI thread whichever thread
        // calls this method.
        Handler handler = new Handler(Looper.getMainLooper());
        map.runInBackgroundSlowMulti(() ->
        {
            // A snapshot of the stored maps taken once per request; all matching below compares
            // against this list, not against rows changed during this run.
            List<EntityDownloadedMaps> downloadedMaps = map.getDatabase().daoDownloadedMaps().getAllDownloadedMaps();
            String url = "https://api.maps.example/api/maps_proxy.php";
            String responseData = null;
            IOException lastException = null;
            int maxRetries = 3;

            OkHttpClient client = HubHttpClient.newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // Three tries with a growing pause between them: 1 s after the first failure, 2 s
            // after the second, none after the last. An interrupt during a pause ends the loop
            // early and leaves responseData null.
            for (int attempt = 0; attempt < maxRetries; attempt++)
            {
                try (Response response = client.newCall(request).execute())
                {
                    // A missing body or any non-200 code counts as a failed attempt but does not
                    // set lastException, so the final log reports only I/O errors.
                    if(response.body() == null || response.code() != 200)
                    {
                        Log.v("MapListServer","Attempt " + (attempt + 1) + " non-200: code=" + response.code());
                        if (attempt < maxRetries - 1) {
                            try { Thread.sleep((attempt + 1) * 1000L); }
                            catch (InterruptedException ie) { break; }
                        }
                        continue;
                    }

                    // The body is read here, before try-with-resources closes the response.
                    responseData = response.body().string();
                    break;
                } catch (IOException e) {
                    lastException = e;
                    Log.v("MapListServer","Attempt " + (attempt + 1) + " failed: " + e.getMessage());
                    if (attempt < maxRetries - 1) {
                        try { Thread.sleep((attempt + 1) * 1000L); }
                        catch (InterruptedException ie) { break; }
                    }
                }
            }

            // responseData is still null when every attempt failed or a pause was interrupted.
            if (responseData != null)
            {
                try
                {
                    JSONArray replies = new JSONArray(responseData);
                    List<MapDownloaderData> serverList = new ArrayList<>();

                    // The label lets a matched entry jump straight to the next server entry,
                    // skipping the unmatched add at the bottom of the loop.
                    nextServerMap:
                    for (int reply = 0; reply < replies.length(); reply++)
                    {
                        JSONObject reply1 = replies.getJSONObject(reply);
                        // Entries lacking filesize or country, or whose country is empty or the
                        // literal text null, are dropped. The other keys read below (_id,
                        // continent, date, url, grid) are not checked, so one missing key throws
                        // JSONException and the whole list ends in error().
                        boolean nulls =  (!reply1.has("filesize")) || (!reply1.has("country")) || reply1.getString("country").isEmpty() || (reply1.getString("country").equals("null"));
                        if(nulls) continue;

                        if(!downloadedMaps.isEmpty())
                        {
                            for(EntityDownloadedMaps downloadedMap : downloadedMaps)
                            {
                                // Country is the join key; the first stored map with the same
                                // country is used.
                                if(downloadedMap.getCountry().equals(reply1.getString("country")))
                                {
                                    Log.v("ServerMatching", "Found a country downloaded and in DB: " + downloadedMap.getCountry());
                                    EntityDownloadedMaps newEntity = null;
                                    // The server id changed for a country already on disk: a copy
                                    // keyed by the new id keeps the local load, continent, date,
                                    // size and flags but takes the server's url and grid. The
                                    // insert and the delete of the old row are queued on the
                                    // database executor, so the in-memory copy is used before they
                                    // complete.
                                    if(!downloadedMap.getId().equals(reply1.getString("_id")))
                                    {
                                        //Occurs when id changes
                                        //Creates update new entity, and replaces old one
                                        Log.v("ServerMatching", "There is a mismatch in IDS");
                                        newEntity = new EntityDownloadedMaps(reply1.getString("_id"));
                                        newEntity.setLoad(downloadedMap.getLoad());
                                        newEntity.setContinent(downloadedMap.getContinent());
                                        newEntity.setCountry(downloadedMap.getCountry());
                                        newEntity.setDate(downloadedMap.getDate());
                                        newEntity.setSize(downloadedMap.getSize() + "");
                                        newEntity.setUrl(reply1.getString("url"));
                                        newEntity.setDownloading(downloadedMap.getDownloading());
                                        newEntity.setGrid(reply1.getString("grid"));
                                        newEntity.setUpdating(downloadedMap.getUpdating());

                                        EntityDownloadedMaps finalNewEntity = newEntity;
                                        map.getDatabase().databaseWriteExecutor.execute(() -> map.getDatabase().daoDownloadedMaps().insert(finalNewEntity));
                                        map.getDatabase().databaseWriteExecutor.execute(() -> map.getDatabase().daoDownloadedMaps().deleteById(downloadedMap.getId()));
                                    }

                                    // The list entry references the replacement entity when one
                                    // was made, otherwise the stored one.
                                    EntityDownloadedMaps finalReply = (newEntity == null) ? downloadedMap : newEntity;
                                    // A matched country with an empty or null filesize is left out
                                    // entirely, because the continue below also skips the plain
                                    // add.
                                    if (!reply1.getString("filesize").isEmpty() && !reply1.getString("filesize").equals("null"))
                                    {
                                        Log.v("ServerMatching", "Added file to list!!");
                                        serverList.add(new MapDownloaderData(reply1.getString("_id"), reply1.getString("country"), reply1.getString("continent"), reply1.getString("date"), parseLongSafe(reply1.getString("filesize")), reply1.getString("url"), reply1.getString("grid"), finalReply));

                                        // Backfills the grid for a stored map that has none, both
                                        // in memory and in the table; this write runs directly on
                                        // the background thread.
                                        if(finalReply.getGrid() == null || finalReply.getGrid().isEmpty())
                                        {
                                            finalReply.setGrid(reply1.getString("grid"));
                                            map.getDatabase().daoDownloadedMaps().updateGrid(finalReply.getId(), reply1.getString("grid"));
                                        }
                                    }
                                    continue nextServerMap;
                                }
                            }
                        }

                        // Maps not yet downloaded carry a null entity.
                        if (!reply1.getString("filesize").isEmpty() && !reply1.getString("filesize").equals("null"))
                            serverList.add(new MapDownloaderData(reply1.getString("_id"), reply1.getString("country"), reply1.getString("continent"), reply1.getString("date"), parseLongSafe(reply1.getString("filesize")), reply1.getString("url"), reply1.getString("grid"), null));
                    }

                    //We just sort alphabetically
                    Collator collator = Collator.getInstance(Locale.UK);
                    // A Collator orders by locale rules rather than raw char codes, so accented or
                    // differently cased names sort beside their plain forms.
                    serverList.sort((e1, e2) -> collator.compare(e1.getCountry(),e2.getCountry()));
                    handler.post(() -> mapListServerInterface.ListReady(serverList));
                } catch (JSONException ex) {
                    handler.post(mapListServerInterface::error);
                    Log.v("ReplyUser", "Exception 1: " + ex.getMessage());
                }
            } else {
                handler.post(mapListServerInterface::error);
                if (lastException != null)
                    Log.v("MapListServer", "All retries exhausted: " + lastException.getMessage());
            }
        });
    }

    /**
     * Falls back to 0 instead of throwing: "1048576" gives 1048576, while "", "null" or "12a" all
     * give 0, so a bad filesize never drops an entry.
     */
    private static long parseLongSafe(String value)
    {
        if (value == null || value.isEmpty() || value.equals("null")) return 0;
        try { return Long.parseLong(value); }
        catch (NumberFormatException e) { return 0; }
    }
}

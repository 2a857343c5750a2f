/*
 * Turns text taken from the clipboard into a map location and opens the app's map at that point.
 * checkText picks a parser by which Google Maps link form the text contains, and reads coordinates
 * straight from the text where it can. Short links, cid links and links it can't parse go to
 * GetLocationURL when a connection is up; otherwise a toast asks the user to connect.
 * GetLocationURL fetches the link and parses the address it ends at, handing cid addresses to
 * getbyCID and anything else to the Geocoder as a place name. Each path that finds a point posts
 * locationActions to the main thread handler.
 */
package com.renvaren.dmd2launcher.Utility;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * Holds no instance state; only the Volley queue is shared, and it is static, so all instances use
 * it.
 */
public class GoogleMapsTextHandle {

    /**
     * Created on first use by getCidQueue and then kept, so every cid lookup goes through this one
     * queue.
     */
    private static RequestQueue cidQueue;

    /**
     * Synchronized so that two getbyCID tasks running at once can't each build a queue. The
     * application context is passed so the long-lived queue is not bound to a shorter-lived
     * context.
     */
    private static synchronized RequestQueue getCidQueue(ModulesController modulesController) {
        if (cidQueue == null) {
            cidQueue = Volley.newRequestQueue(modulesController.getContext().getApplicationContext());
        }
        return cidQueue;
    }

    /**
     * Does nothing unless the controller exists, is resumed and has a menu. It then switches the
     * menu to the map view before it opens the long-press screen at the point. Every caller posts
     * it to the main thread handler because it changes views.
     */
    private void locationActions(ModulesController modulesController, GeoPoint location) {
        if(modulesController!=null && modulesController.isResumed()){
            if(modulesController.getMenu()!=null){
                modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                modulesController.getMap().showLongPressScreen(location);
            }
        }
    }

    /**
     * Hands the parsing to runMultiThread and returns at once. clipboardTxt must not be null,
     * because the first contains call would throw inside the task. Text that matches none of the
     * branches is ignored. The branches are tested in order, so text holding "cid=" or "goo.gl/"
     * goes to the network even if it also matches a later form.
     */
    public void checkText(ModulesController modulesController, String clipboardTxt){
        modulesController.runMultiThread(() -> {
            if(clipboardTxt.contains("goo.gl/") || clipboardTxt.contains("cid=")){
                // Neither of these forms has coordinates in the text, so the link can only be
                // resolved online.
                if(CheckInternetStatus.isConnected(modulesController.getContext())){
                    GetLocationURL(modulesController, clipboardTxt);
                }else {
                    // The toast is posted to the main thread handler because this code runs inside
                    // the runMultiThread task.
                    modulesController.getMainThreadHandler().post(()->Toast.makeText(modulesController.getContext(), R.string.connect_to_internet,  Toast.LENGTH_LONG).show());
                }
            }else if(clipboardTxt.contains("maps.google.com/")){
                try {
                    String urlString = clipboardTxt.replace("https://maps.google.com/?q=", "");
                    urlString = urlString.replace(" ", "");
                    if(urlString.contains("&entry")){
                        urlString = urlString.substring(0, urlString.indexOf('&'));
                    }
                    // A q value with no comma, or with a place name instead of numbers, throws
                    // here. The catch then sends the link to GetLocationURL.
                    String[] googleStreams = urlString.split(",");
                    double latitude = Double.parseDouble(googleStreams[0]);
                    double longitude = Double.parseDouble(googleStreams[1]);
                    GeoPoint destination = new GeoPoint(latitude, longitude);
                    modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, destination));
                }catch (Exception e){
                    Log.v("DMD2", "Exception: " + e.getMessage());
                    if(CheckInternetStatus.isConnected(modulesController.getContext())){
                        GetLocationURL(modulesController, clipboardTxt);
                    }else {
                        modulesController.getMainThreadHandler().post(()->Toast.makeText(modulesController.getContext(), R.string.connect_to_internet,  Toast.LENGTH_LONG).show());
                    }
                }
            }else if(clipboardTxt.contains("https://www.google.com/maps?q=")){
                try {
                    // Same parsing as the maps.google.com branch with only the prefix changed, but
                    // this catch falls back without logging.
                    String urlString = clipboardTxt.replace("https://www.google.com/maps?q=", "");
                    urlString = urlString.replace(" ", "");
                    if(urlString.contains("&entry")){
                        urlString = urlString.substring(0, urlString.indexOf('&'));
                    }
                    String[] googleStreams = urlString.split(",");
                    double latitude = Double.parseDouble(googleStreams[0]);
                    double longitude = Double.parseDouble(googleStreams[1]);
                    GeoPoint destination = new GeoPoint(latitude, longitude);
                    modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, destination));
                }catch (Exception e){
                    if(CheckInternetStatus.isConnected(modulesController.getContext())){
                        GetLocationURL(modulesController, clipboardTxt);
                    }else {
                        modulesController.getMainThreadHandler().post(()->Toast.makeText(modulesController.getContext(), R.string.connect_to_internet,  Toast.LENGTH_LONG).show());
                    }
                }
            }else if(clipboardTxt.contains("google.com/maps/@")){
                // A map view link holds the view's centre after "@": "@41.1496,-8.6110,15z".
                try {
                    // A failure here is only logged; unlike the other branches, this one has no
                    // network fallback.
                    String[] googleStreams = clipboardTxt.substring(clipboardTxt.indexOf("/@") + 2).split(",");
                    GeoPoint destination = new GeoPoint(Double.parseDouble(googleStreams[0]), Double.parseDouble(googleStreams[1]));
                    modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, destination));
                }catch (Exception e){
                    Log.v("DMD2", "Exception: " + e.getMessage());
                }
            }else if(clipboardTxt.contains("https://www.google.com/maps/place/")){
                try {
                    String latitudeString = "";
                    String longitudeString = "";
                    // The lazy group takes what lies between "!3d" and the next "!4d". Because the
                    // loop keeps the last match, the last pair in the link wins. For
                    // "...!3d41.1496!4d-8.6110!16s..." this gives "41.1496", and the pattern below
                    // gives "-8.6110".
                    Pattern myPattern = Pattern.compile("!3d(.*?)!4d");
                    Matcher myMatcher = myPattern.matcher(clipboardTxt);

                    while (myMatcher.find()) {
                        latitudeString = myMatcher.group(1);
                    }

                    // Longitude ends at the next '!' segment or the '?' of the query string. With
                    // no number to parse, parseDouble throws and the network fallback runs.
                    myPattern = Pattern.compile("!4d([^!?]*)");
                    myMatcher = myPattern.matcher(clipboardTxt);
                    while (myMatcher.find()) {
                        longitudeString = myMatcher.group(1);
                    }

                    if(latitudeString != null && longitudeString != null){
                        double latitude = Double.parseDouble(latitudeString);
                        double longitude = Double.parseDouble(longitudeString);
                        GeoPoint destination = new GeoPoint(latitude, longitude);
                        modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, destination));
                    }

                }catch (Exception e){
                    Log.v("DMD2", "Exception: " + e.getMessage());
                    if(CheckInternetStatus.isConnected(modulesController.getContext())){
                        GetLocationURL(modulesController, clipboardTxt);
                    }else {
                        modulesController.getMainThreadHandler().post(()->Toast.makeText(modulesController.getContext(), R.string.connect_to_internet,  Toast.LENGTH_LONG).show());
                    }
                }
            }
        });
    }

    /**
     * Opens the link over HTTPS and examines the address the connection ends at, not the page
     * content. Because of the cast, a non-HTTPS link throws. That failure, like a malformed URL or
     * any other failure in this task, is only logged by the outer catch.
     */
    private void GetLocationURL(ModulesController modulesController, String clipboardTxt){
        modulesController.runMultiThread(() -> {
            HttpsURLConnection connection=null;
            BufferedReader reader=null;
            try {
                URL url = new URL(clipboardTxt);
                connection = (HttpsURLConnection) url.openConnection();

                connection.setRequestMethod("GET"); //optional default is GET
                connection.connect();

                // The request is made here. Parsing below uses connection.getURL() after the
                // response has been read, so when redirects are followed, the address that was
                // reached is what gets examined.
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuilder buffer = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String output = connection.getURL().toString();

                // lat and lng stay 0.0 unless a branch parses both values, and done gates the
                // post, so a failed parse never opens the map at 0,0.
                double lat = 0.0;
                double lng = 0.0;
                boolean done = false;
                // These are the same three parsers as in checkText, tried in a different order. A
                // failure here only logs and moves on to the cid or Geocoder path below.
                if(output.contains("https://www.google.com/maps?q=")) {
                    try {
                        Log.v("DMDDataUsage", "Connection 32");
                        String urlString = output.replace("https://www.google.com/maps?q=", "");
                        urlString = urlString.replace(" ", "");
                        if(urlString.contains("&entry")){
                            urlString = urlString.substring(0, urlString.indexOf('&'));
                        }
                        String[] googleStreams = urlString.split(",");
                        lat = Double.parseDouble(googleStreams[0]);
                        lng = Double.parseDouble(googleStreams[1]);
                        done = true;
                    } catch (Exception e) {
                        Log.v("DMD2", "Exception: " + e.getMessage());
                    }
                }else if(output.contains("https://www.google.com/maps/place/")){
                    try {
                        String latitudeString = "";
                        String longitudeString = "";
                        Pattern myPattern = Pattern.compile("!3d(.*?)!4d");
                        Matcher myMatcher = myPattern.matcher(output);

                        while (myMatcher.find()) {
                            latitudeString = myMatcher.group(1);
                        }

                        myPattern = Pattern.compile("!4d([^!?]*)");
                        myMatcher = myPattern.matcher(output);
                        while (myMatcher.find()) {
                            longitudeString = myMatcher.group(1);
                        }

                        if(latitudeString != null && longitudeString != null){
                            lat = Double.parseDouble(latitudeString);
                            lng = Double.parseDouble(longitudeString);
                            done =true;
                        }else {
                            lat = 0.0;
                            lng = 0.0;
                        }
                    } catch (Exception e) {
                        Log.v("DMD2", "Exception: " + e.getMessage());
                    }
                }else if(output.contains("maps.google.com/")){
                    try {
                        Log.v("DMDDataUsage", "Connection 31");
                        String urlString = output.replace("https://maps.google.com/?q=", "");
                        urlString = urlString.replace(" ", "");
                        if(urlString.contains("&entry")){
                            urlString = urlString.substring(0, urlString.indexOf('&'));
                        }
                        String[] googleStreams = urlString.split(",");
                        lat = Double.parseDouble(googleStreams[0]);
                        lng = Double.parseDouble(googleStreams[1]);
                        done = true;
                    } catch (Exception e) {
                        Log.v("DMD2", "Exception: " + e.getMessage());
                    }
                }
                if(done){
                    final double finalLat = lat;
                    final double finalLng = lng;
                    modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, new GeoPoint(finalLat, finalLng)));
                }else {
                    Log.v("DMDDataUsage", "Connection 30");
                    if(output.contains("cid=")) {
                        String cidString = output.replace("https://www.google.com/maps?cid=", "");
                        if (cidString.contains("&entry")) {
                            cidString = cidString.substring(0, cidString.indexOf('&'));
                        }
                        final String finalCidString = cidString;
                        modulesController.getMainThreadHandler().post(() -> getbyCID(modulesController, finalCidString));
                    }else {
                        String urlString = output;
                        if (output.contains("?q=")) {
                            urlString = output.replace("https://www.google.com/maps?q=", "");
                            urlString = urlString.replace(" ", "");
                            if (urlString.contains("&entry")) {
                                urlString = urlString.substring(0, urlString.indexOf('&'));
                            }
                        }
                        Geocoder code = new Geocoder(modulesController.getContext());
                        // From API 33 the listener form delivers results through onGeocode. Older
                        // versions use the blocking call, and an IOException from a failed lookup
                        // there lands in the outer catch.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                            String finalUrlString1 = urlString;
                            code.getFromLocationName(finalUrlString1, 1, new Geocoder.GeocodeListener() {
                                @Override
                                public void onError(String errorMessage) {
                                    // An error or an empty result is only logged.
                                    Log.v("DMD2", "GetLocationURL Geocoder Error: " + errorMessage);
                                }

                                @Override
                                public void onGeocode(List<Address> addresses) {
                                    if(addresses != null && !addresses.isEmpty()) {
                                        Address add = addresses.get(0);
                                        if(add!=null){
                                            modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, new GeoPoint(add.getLatitude(), add.getLongitude())));
                                        }
                                    }else {
                                        Log.v("DMD2", "GetLocationURL Geocoder found no result");
                                    }
                                }
                            });
                        }else{
                            List<Address> address = code.getFromLocationName(urlString, 1);
                            if(address != null && !address.isEmpty()) {
                                Address add = address.get(0);
                                if(add!=null){
                                    modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, new GeoPoint(add.getLatitude(), add.getLongitude())));
                                }
                            }else {
                                Log.v("DMD2", "GetLocationURL Geocoder found no result");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.v("DMD2", "GetLocationURL Exception: " + e.getMessage());
            } finally {
                // The connection is disconnected before the reader is closed. A failure while
                // closing the reader is logged on its own so it cannot escape the task.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    Log.v("DMD2", "GetLocationURL Exception 2: " + e.getMessage());
                }
            }

        });
    }

    /**
     * Looks up a place by its cid through the Places details endpoint and opens its location. A
     * single Volley queue is shared by all calls.
     */
    private void getbyCID(ModulesController modulesController, String CID){
        modulesController.runMultiThread(() -> {
            Log.v("DMDDataUsage", "Connection 28");
            String url = "https://maps.googleapis.com/maps/api/place/details/json?key=YOUR_API_KEY&cid="+CID;
            RequestQueue queue = getCidQueue(modulesController);
            // Volley delivers this response callback on the main thread by default, so parsing is
            // handed back to runMultiThread. A network or HTTP error reaches only the error
            // listener, which logs it.
            StringRequest sr = new StringRequest(Request.Method.GET, url, response -> modulesController.runMultiThread(() -> {
                try {
                    JSONObject jObject = new JSONObject(response);
                    // The text is re-serialised and sliced from the first "location" to the first
                    // "viewport". If either key is missing, or "viewport" comes first, substring
                    // throws a StringIndexOutOfBoundsException, which the RuntimeException catch
                    // logs.
                    String aJsonString = jObject.toString();

                    // Extract latitude and longitude from the location object
                    String LatLongString= aJsonString.substring(aJsonString.indexOf("location"), aJsonString.indexOf("viewport"));
                    // Serialised JSON has no spaces, so a slice like
                    // location":{"lat":41.1496,"lng":-8.611}," loses the lat prefix, the lng key,
                    // the "}," and the quotes, and becomes 41.1496,-8.611.
                    LatLongString = LatLongString.replace("location\":{\"lat\":", "");
                    LatLongString = LatLongString.replace("\"lng\":", "");
                    LatLongString = LatLongString.replace("},", "");
                    LatLongString = LatLongString.replace("\"", "");
                    String[] latLonStr = LatLongString.split(",");
                    double lat = Double.parseDouble(latLonStr[0]);
                    double lon = Double.parseDouble(latLonStr[1]);

                    GeoPoint destination =new GeoPoint(lat, lon);
                    modulesController.getMainThreadHandler().post(() -> locationActions(modulesController, destination));
                } catch (JSONException | RuntimeException e) {
                    Log.v("DMD2", "GetLocationURL getbyCID Exception: " + e.getMessage());
                }
            }), error -> Log.v("DMD2", "GetLocationURL getbyCID Error: " + error.getMessage()) );
            // add only queues the request; the listeners above run when the response or error
            // arrives.
            queue.add(sr);
        });
    }
}

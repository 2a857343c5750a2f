/*
 * Checks trial, licence and registration status against remote HTTP services and records the
 * results in the shared preferences reached through ModulesController. Each public method starts
 * its own background thread, so callers return at once. Results arrive later through a callback
 * interface or a stored preference flag, either from that worker thread or from Volley's
 * main-thread delivery. getTripTekTrials looks up this device's trial entry and, when no start
 * time is found, calls registerTrialVersion, which stores a local start time and saves it to the
 * server. The licence validators fetch one key with Basic authentication and accept it only when
 * its product, activation count and update date match, while checkAJPVerification sets OEMREGISTER
 * from the registration entries found for this device.
 */
package com.renvaren.dmd2launcher.Utility.LicenseUtility;

import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvaren.dmd2launcher.ModulesController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so calls are independent of each other and share state only through the
 * preferences store.
 */
public class ServerSideVerifications {



    /**
     * Reads ANDROID_ID on the calling thread, then on a new thread queues a GET for trial entries
     * filtered by that id. If the first entry holds a numeric, non-zero start, that value is
     * stored under tripltekTrialStart. If there are no entries, or the start is empty or a JSON
     * null, the device is registered instead. A start that fails to parse, or that parses to 0, is
     * logged or ignored and triggers no registration.
     */
    public void getTripTekTrials(ModulesController modulesController) {
        String android_id = Settings.Secure.getString(modulesController.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(() -> {

            //get trial start
            String _url = "https://trials-db.example/api/collections/get/tripltek_t9_trials?token=YOUR_API_TOKEN&filter[identifier]=" + android_id;

            // A new RequestQueue is built on each call. Volley runs the request on its own
            // threads, so this thread only builds and enqueues it.
            RequestQueue queue = Volley.newRequestQueue(modulesController.getContext());
            StringRequest sr = new StringRequest(Request.Method.GET, _url, response -> {
                try {
                    JSONObject reader = new JSONObject(response);
                    JSONArray arr = reader.getJSONArray("entries");
                    // Only the first entry is read, and any further entries for the same
                    // identifier are ignored.
                    if (arr.length() >= 1) {
                        JSONObject obj = arr.getJSONObject(0);
                        String start = obj.getString("start");
                        // getString renders a JSON null as the text "null", so both that and an
                        // empty string count as having no start time.
                        if (!start.equals("") && !start.equals("null")) {
                            try
                            {
                                // Parses start a second time. A non-numeric value such as "abc"
                                // throws NumberFormatException, is caught below, and leaves the
                                // stored start unchanged.
                                long startTime = Long.parseLong(obj.getString("start"));
                                // A start of 0 is not stored, because 0 is the default that
                                // registerTrialVersion treats as unset.
                                if(startTime!=0) {

                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putLong("tripltekTrialStart", startTime).apply();

                                }
                            }
                            catch(Exception ex)
                            {
                                Log.v("DMD2","Exception: " + ex.getMessage());
                            }
                        } else {

                            // An entry exists but has no usable start, so this device's start is
                            // saved to the server.
                            registerTrialVersion(modulesController, android_id);
                        }
                    } else {

                        // No entry exists for this device yet.
                        registerTrialVersion(modulesController, android_id);
                    }
                } catch (JSONException e) {

                    Log.v("DMD2",Objects.requireNonNull(e.getMessage()));

                }
            }, error -> {

                // Network and HTTP errors are only logged, with no preference change and no
                // registration.
                Log.v("DMD2",String.valueOf(error.getMessage()));

            });
            // Enqueuing returns immediately, and the response lambda above runs once Volley
            // delivers the reply.
            queue.add(sr);

        }).start();
    }

    /**
     * Makes sure a local trial start exists, then PUTs it to the server under the given
     * identifier. An existing tripltekTrialStart is reused; otherwise the current time is stored
     * and used, so repeated calls keep the first start. The body has the form
     * {"data":[{"identifier":id,"start":"millis"}]}, and the response is only logged.
     */
    public void registerTrialVersion(ModulesController modulesController, String android_id) {
        new Thread(() -> {

            // 0 is both the default and the unset marker, and any stored non-zero value is kept as
            // is.
            long trialStart = modulesController.getPreferencesHelper().getPreferencesBase().getLong("tripltekTrialStart", 0);
            //IF NO START TIME, CREATE IT
            long currenttimemillies = System.currentTimeMillis();
            if (trialStart == 0) {
                modulesController.getPreferencesHelper().getPreferencesBase().edit().putLong("tripltekTrialStart", currenttimemillies).apply();
                // Uses the fresh value directly instead of reading the preference back.
                trialStart = currenttimemillies;
            }

            //REGISTER DEVICE TO SERVER
            String url = "https://trials-db.example/api/collections/save/tripltek_t9_trials?token=YOUR_API_TOKEN";
            JSONObject js = new JSONObject();
            try {
                JSONObject data = new JSONObject();
                data.put("identifier", android_id);
                // The start is sent as a string; for example, 12345L becomes "12345".
                data.put("start", "" + trialStart);
                JSONArray arr = new JSONArray();
                arr.put(data);


                js.put("data", arr);

            } catch (JSONException e) {
                // The error is logged and the request below is still sent with js as built so far.
                Log.v("DMD2","Registering device thread exception: " + e.getMessage());

            }

            RequestQueue requestQueue = Volley.newRequestQueue(modulesController.getContext());
            // A PUT with the JSON body, whose success and error handlers only log.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, js, response -> {
                Log.v("DMD2", "JsonObjectRequest Put Response: " + response.toString());
            }, error -> Log.v("DMD2",error.toString())) {
                // Replaces the request headers with a single JSON Content-Type entry.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }

                // Reports the body type as plain application/json, without the charset suffix that
                // Volley's JsonRequest uses by default.
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            // Enqueuing is the last step; the thread ends here and the reply is handled by Volley.
            requestQueue.add(request);


        }).start();
    }



    /**
     * Checks one licence key against the licence server on a new thread. The result is written to
     * dmd2_edition_activated_thork and passed to editionInterface.gotServerReply.
     */
    public void validateDMD2EditionLicense(ModulesController modulesController, DMD2EditionInterface editionInterface, String license) {
        // An empty key becomes "0000" so the request path always carries a key. The key itself
        // must be non-null.
        if (license.equals("")) {
            license = "0000";
        }

        // Copied into an effectively final variable so the lambda can capture it, since license is
        // reassigned above.
        String finalLicense = license;
        new Thread(() -> {
            // If building the URL fails, url stays null and the thread ends with no callback.
            URL url = null;
            try {
                url = new URL("https://license-shop.example/wp-json/lmfwc/v2/licenses/" + finalLicense);
            } catch (MalformedURLException e) {
                Log.v("LicenseManager","Excepction: " + e.getMessage());
            }

            if (url != null) {
                try {
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    int responseCode = -1;
                    String consumerKey = "YOUR_CONSUMER_KEY";
                    String consumerSecret = "YOUR_CONSUMER_SECRET";

                    // HTTP Basic auth: the header is "Basic " followed by Base64 of
                    // consumerKey:consumerSecret.
                    String authorizationHeader = "Basic ";

                    // java.util.Base64 exists only from API 26 (O). Older devices use
                    // android.util.Base64 with NO_WRAP, so no line breaks enter the header.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String encoded = new String(Base64.getEncoder().encode((consumerKey + ":" + consumerSecret).getBytes()));// Java 8+
                        authorizationHeader += encoded;

                    } else {
                        String encoded = android.util.Base64.encodeToString((consumerKey + ":" + consumerSecret).getBytes(), android.util.Base64.NO_WRAP);// Java 7-
                        authorizationHeader += encoded;
                    }

                    // Disables caching so each check reaches the server rather than reusing a
                    // stored reply.
                    con.setUseCaches(false);
                    con.setRequestProperty("Authorization", authorizationHeader);
                    con.setRequestMethod("GET");


                    con.connect();
                    // Blocks this background thread until the server sends its status line.
                    responseCode = con.getResponseCode();

                    // Only 200 and 201 are parsed, and 404 and 500 count as rejection. Any other
                    // status leaves the flag unchanged and calls nothing.
                    if (responseCode == 200 || responseCode == 201) {

                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        // Reads the whole body line by line, adding a newline after each line,
                        // before parsing.
                        while ((line = rd.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        rd.close();
                        try {
                            // Malformed JSON, or a missing success, data, timesActivated,
                            // updatedAt or productId, throws and is treated as rejection in the
                            // catch below.
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            String success = jsonObject.getString("success");

                            JSONObject data = jsonObject.getJSONObject("data");
                            String timesActivated = data.getString("timesActivated");
                            String updatedAt = data.getString("updatedAt");
                            String productId = data.getString("productId");
                            // All three must hold: success "true", productId "38300", and
                            // timesActivated "1" or "2". For example, timesActivated "3" or
                            // productId "36577" gives false.
                            if (success.equals("true") && productId.equals("38300") && (timesActivated.equals("1") || timesActivated.equals("2"))) {

                                // The server's updatedAt must equal the locally saved
                                // dmd2_edition_activated_date. An unset local date reads as "",
                                // which any non-empty updatedAt fails to match.
                                if(updatedAt.equals(modulesController.getPreferencesHelper().getPreferencesBase().getString("dmd2_edition_activated_date",""))) {
                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", true).apply();
                                    editionInterface.gotServerReply(true);
                                }else
                                {
                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                                    editionInterface.gotServerReply(false);
                                }
                            } else {

                                // Wrong product, failed status, or an activation count outside 1
                                // to 2.
                                modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                                editionInterface.gotServerReply(false);

                            }


                        } catch (Exception ex) {
                            // Any parsing error also counts as rejection, so the flag is cleared
                            // before replying.
                            modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                            editionInterface.gotServerReply(false);
                        }

                    } else if (responseCode == 404 || responseCode == 500) {
                        // 404 and 500 are treated as an invalid key.
                        modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                        editionInterface.gotServerReply(false);
                    }


                } catch (IOException exception) {
                    // Connection and read failures are only logged and no callback fires, so
                    // callers must not block waiting for one.
                    Log.v("LicenseManager","Excepction 1: " + exception.getMessage());
                }
            }
        }).start();


    }


    /**
     * Follows the same request and reply flow as validateDMD2EditionLicense, with two differences:
     * the expected productId is "44531", and timesActivated is never read. It uses the same
     * dmd2_edition_activated_date and dmd2_edition_activated_thork keys and the same callback, so
     * either check overwrites the other's flag.
     */
    public void validateDMD2EditionLicenseFantic(ModulesController modulesController, DMD2EditionInterface editionInterface, String license) {
        if (license.equals("")) {
            license = "0000";
        }

        String finalLicense = license;
        new Thread(() -> {
            URL url = null;
            try {
                url = new URL("https://license-shop.example/wp-json/lmfwc/v2/licenses/" + finalLicense);
            } catch (MalformedURLException e) {
                Log.v("LicenseManager","Excepction: " + e.getMessage());
            }

            if (url != null) {
                try {
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    int responseCode = -1;
                    String consumerKey = "YOUR_CONSUMER_KEY";
                    String consumerSecret = "YOUR_CONSUMER_SECRET";

                    String authorizationHeader = "Basic ";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String encoded = new String(Base64.getEncoder().encode((consumerKey + ":" + consumerSecret).getBytes()));// Java 8+
                        authorizationHeader += encoded;

                    } else {
                        String encoded = android.util.Base64.encodeToString((consumerKey + ":" + consumerSecret).getBytes(), android.util.Base64.NO_WRAP);// Java 7-
                        authorizationHeader += encoded;
                    }

                    con.setUseCaches(false);
                    con.setRequestProperty("Authorization", authorizationHeader);
                    con.setRequestMethod("GET");


                    con.connect();
                    responseCode = con.getResponseCode();

                    if (responseCode == 200 || responseCode == 201) {

                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = rd.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        rd.close();
                        try {
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            String success = jsonObject.getString("success");

                            JSONObject data = jsonObject.getJSONObject("data");

                            // timesActivated is not fetched, so a reply without it still parses
                            // here.
                            String updatedAt = data.getString("updatedAt");
                            String productId = data.getString("productId");
                            // There is no activation-count condition, so any number of activations
                            // passes once success and product match.
                            if (success.equals("true") && productId.equals("44531")) {

                                // The same local date key as the other edition check.
                                if(updatedAt.equals(modulesController.getPreferencesHelper().getPreferencesBase().getString("dmd2_edition_activated_date",""))) {
                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", true).apply();
                                    editionInterface.gotServerReply(true);
                                }else
                                {
                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                                    editionInterface.gotServerReply(false);
                                }
                            } else {

                                modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                                editionInterface.gotServerReply(false);

                            }


                        } catch (Exception ex) {
                            modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                            editionInterface.gotServerReply(false);
                        }

                    } else if (responseCode == 404 || responseCode == 500) {
                        modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("dmd2_edition_activated_thork", false).apply();
                        editionInterface.gotServerReply(false);
                    }


                } catch (IOException exception) {
                    // Logged only, with no callback.
                    Log.v("LicenseManager","Excepction 1: " + exception.getMessage());
                }
            }
        }).start();


    }



    /**
     * Same request and parsing as the edition check, expecting productId "36577" and reporting
     * through serverActive("roadbook", ...). Each failure writes false to
     * roadbook_activated_thork. A full match only reports true and leaves that key as it was.
     */
    public void validateRoadbookLicense(ModulesController modulesController, IndividualLicensesInterface individualLicensesInterface, String license) {
        if (license.equals("")) {
            license = "0000";
        }

        String finalLicense = license;
        new Thread(() -> {
            URL url = null;
            try {
                url = new URL("https://license-shop.example/wp-json/lmfwc/v2/licenses/" + finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2", "Excepction: " + e.getMessage());
            }
            if (url != null) {
                try {
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    int responseCode = -1;
                    String consumerKey = "YOUR_CONSUMER_KEY";
                    String consumerSecret = "YOUR_CONSUMER_SECRET";
                    // Same Basic auth header construction as the other validators.
                    String authorizationHeader = "Basic ";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String encoded = new String(Base64.getEncoder().encode((consumerKey + ":" + consumerSecret).getBytes()));// Java 8+
                        authorizationHeader += encoded;

                    } else {
                        String encoded = android.util.Base64.encodeToString((consumerKey + ":" + consumerSecret).getBytes(), android.util.Base64.NO_WRAP);// Java 7-
                        authorizationHeader += encoded;
                    }

                    con.setUseCaches(false);
                    con.setRequestProperty("Authorization", authorizationHeader);
                    con.setRequestMethod("GET");


                    con.connect();
                    responseCode = con.getResponseCode();

                    // Only 200 and 201 are parsed; other statuses apart from 404 and 500 produce
                    // no callback.
                    if (responseCode == 200 || responseCode == 201) {

                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = rd.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        rd.close();
                        try {
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            String success = jsonObject.getString("success");

                            JSONObject data = jsonObject.getJSONObject("data");
                            String timesActivated = data.getString("timesActivated");
                            String updatedAt = data.getString("updatedAt");
                            String productId = data.getString("productId");
                            // Accepts only the roadbook product with timesActivated "1" or "2".
                            if (success.equals("true") && productId.equals("36577") && (timesActivated.equals("1") || timesActivated.equals("2"))) {

                                // Compares against roadbook_activated_date, which defaults to ""
                                // when unset.
                                if(updatedAt.equals(modulesController.getPreferencesHelper().getPreferencesBase().getString("roadbook_activated_date",""))) {
                                    // No preference write on success; true is reported only
                                    // through the callback.
                                    individualLicensesInterface.serverActive("roadbook", true);
                                }else
                                {
                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("roadbook_activated_thork", false).apply();
                                    individualLicensesInterface.serverActive("roadbook", false);
                                }
                            } else {

                                modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("roadbook_activated_thork", false).apply();
                                individualLicensesInterface.serverActive("roadbook", false);

                            }


                        } catch (Exception ex) {
                            modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("roadbook_activated_thork", false).apply();
                            individualLicensesInterface.serverActive("roadbook", false);
                        }

                    } else if (responseCode == 404 || responseCode == 500) {
                        // 404 and 500 count as rejection, just like a failed field check.
                        modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("roadbook_activated_thork", false).apply();
                        individualLicensesInterface.serverActive("roadbook", false);
                    }


                } catch (IOException exception) {
                    // Logged only, so serverActive is not called for this failure.
                    Log.v("DMD2", "Excepction: " + exception.getMessage());

                }
            }
        }).start();


    }






    /**
     * Same flow as validateRoadbookLicense, with productId "36588", the obd_activated_date and
     * obd_activated_thork keys, and "obd" as the licence type passed to serverActive.
     */
    public void validateOBDLicense(ModulesController modulesController, IndividualLicensesInterface individualLicensesInterface, String license) {
        if (license.equals("")) {
            license = "0000";
        }

        String finalLicense = license;
        new Thread(() -> {
            URL url = null;
            try {
                url = new URL("https://license-shop.example/wp-json/lmfwc/v2/licenses/" + finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2", "Excepction: " + e.getMessage());
            }

            if (url != null) {
                try {
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    int responseCode = -1;
                    String consumerKey = "YOUR_CONSUMER_KEY";
                    String consumerSecret = "YOUR_CONSUMER_SECRET";

                    String authorizationHeader = "Basic ";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String encoded = new String(Base64.getEncoder().encode((consumerKey + ":" + consumerSecret).getBytes()));// Java 8+
                        authorizationHeader += encoded;

                    } else {
                        String encoded = android.util.Base64.encodeToString((consumerKey + ":" + consumerSecret).getBytes(), android.util.Base64.NO_WRAP);// Java 7-
                        authorizationHeader += encoded;
                    }

                    con.setUseCaches(false);
                    con.setRequestProperty("Authorization", authorizationHeader);
                    con.setRequestMethod("GET");


                    con.connect();
                    responseCode = con.getResponseCode();

                    // Any other status apart from 404 and 500 leaves the flag alone and calls
                    // nothing.
                    if (responseCode == 200 || responseCode == 201) {

                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = rd.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        rd.close();
                        try {
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            String success = jsonObject.getString("success");

                            JSONObject data = jsonObject.getJSONObject("data");
                            String timesActivated = data.getString("timesActivated");
                            String updatedAt = data.getString("updatedAt");
                            String productId = data.getString("productId");
                            // timesActivated must be "1" or "2", as in the roadbook check.
                            if (success.equals("true") && productId.equals("36588") && (timesActivated.equals("1") || timesActivated.equals("2"))) {

                                // A stored date that differs from the server's updatedAt turns an
                                // otherwise valid key into false.
                                if(updatedAt.equals(modulesController.getPreferencesHelper().getPreferencesBase().getString("obd_activated_date",""))) {
                                    individualLicensesInterface.serverActive("obd", true);
                                }else
                                {
                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("obd_activated_thork", false).apply();
                                    individualLicensesInterface.serverActive("obd", false);
                                }
                            } else {

                                modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("obd_activated_thork", false).apply();
                                individualLicensesInterface.serverActive("obd", false);

                            }


                        } catch (Exception ex) {
                            // A parsing failure clears the flag and reports false.
                            modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("obd_activated_thork", false).apply();
                            individualLicensesInterface.serverActive("obd", false);
                        }

                    } else if (responseCode == 404 || responseCode == 500) {
                        modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("obd_activated_thork", false).apply();
                        individualLicensesInterface.serverActive("obd", false);

                    }


                } catch (IOException exception) {
                    Log.v("DMD2", "Excepction: " + exception.getMessage());
                }
            }
        }).start();


    }


    /**
     * Same flow as validateRoadbookLicense, with productId "36592", the map_activated_date and
     * map_activated_thork keys, and "map" as the licence type passed to serverActive.
     */
    public void validateMapLicense(ModulesController modulesController, IndividualLicensesInterface individualLicensesInterface, String license) {
        if (license.equals("")) {
            license = "0000";
        }

        String finalLicense = license;
        new Thread(() -> {
            URL url = null;
            try {
                url = new URL("https://license-shop.example/wp-json/lmfwc/v2/licenses/" + finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2", "Excepction: " + e.getMessage());
            }

            if (url != null) {
                try {
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    int responseCode = -1;
                    String consumerKey = "YOUR_CONSUMER_KEY";
                    String consumerSecret = "YOUR_CONSUMER_SECRET";

                    String authorizationHeader = "Basic ";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String encoded = new String(Base64.getEncoder().encode((consumerKey + ":" + consumerSecret).getBytes()));// Java 8+
                        authorizationHeader += encoded;

                    } else {
                        String encoded = android.util.Base64.encodeToString((consumerKey + ":" + consumerSecret).getBytes(), android.util.Base64.NO_WRAP);// Java 7-
                        authorizationHeader += encoded;
                    }

                    con.setUseCaches(false);
                    con.setRequestProperty("Authorization", authorizationHeader);
                    con.setRequestMethod("GET");


                    con.connect();
                    responseCode = con.getResponseCode();

                    // Only 200 and 201 are parsed; 404 and 500 reject, and other codes do nothing.
                    if (responseCode == 200 || responseCode == 201) {

                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = rd.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        rd.close();
                        try {
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            String success = jsonObject.getString("success");

                            JSONObject data = jsonObject.getJSONObject("data");
                            String timesActivated = data.getString("timesActivated");
                            String updatedAt = data.getString("updatedAt");
                            String productId = data.getString("productId");
                            // Accepts only the map product with one or two activations.
                            if (success.equals("true") && productId.equals("36592") && (timesActivated.equals("1") || timesActivated.equals("2"))) {

                                // A match requires the server date to equal the locally saved map
                                // activation date.
                                if(updatedAt.equals(modulesController.getPreferencesHelper().getPreferencesBase().getString("map_activated_date",""))) {
                                    individualLicensesInterface.serverActive("map", true);
                                }else
                                {
                                    modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("map_activated_thork", false).apply();
                                    individualLicensesInterface.serverActive("map", false);
                                }
                            } else {

                                modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("map_activated_thork", false).apply();
                                individualLicensesInterface.serverActive("map", false);

                            }


                        } catch (Exception ex) {
                            modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("map_activated_thork", false).apply();
                            individualLicensesInterface.serverActive("map", false);
                        }

                    } else if (responseCode == 404 || responseCode == 500) {
                        modulesController.getPreferencesHelper().getPreferencesBase().edit().putBoolean("map_activated_thork", false).apply();
                        individualLicensesInterface.serverActive("map", false);
                    }


                } catch (IOException exception) {
                    // Logged only, so no serverActive call follows an I/O failure.
                    Log.v("DMD2", "Excepction: " + exception.getMessage());
                }
            }
        }).start();


    }


    /**
     * Looks up the registration entries for this device's ANDROID_ID and reports whether any of
     * them is enabled. The result is stored as OEMREGISTER and passed to deviceActive, on Volley's
     * delivery thread. JSON errors and network errors are only logged, so no callback fires on
     * them.
     */
    public void checkAJPVerification(ModulesController modulesController, AJPCheckInterface ajpCheckInterface) {
        new Thread(() -> {

            String android_id = Settings.Secure.getString(modulesController.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.v("AJPCHECK", "checkAJPVerification called for device id: " + android_id);

            // One editor is taken up front and used later inside the Volley callback. Each result
            // branch calls apply() on it.
            SharedPreferences.Editor edit = modulesController.getPreferencesHelper().getPreferencesBase().edit();

            RequestQueue requestQueue = Volley.newRequestQueue(modulesController.getContext());

            String _url = "https://registrations.example/AJP/api/collections/get/registrations?token=YOUR_REGISTRATION_TOKEN&filter[deviceid]=" + android_id;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, _url, response -> {

                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray arr = obj.getJSONArray("entries");

                    // An empty list means the device is not registered.
                    if (arr.length() == 0) {
                        ajpCheckInterface.deviceActive(false);
                        edit.putBoolean("OEMREGISTER", false);
                        edit.apply();
                    } else {

                        // One enabled entry is enough. The loop does not stop early, so an entry
                        // without enable later in the list still throws.
                        boolean oneActive = false;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = arr.getJSONObject(i);
                            String enableState = object.getString("enable");
                            // Matches the exact text "true". For example, entries with enable
                            // "false" and "true" give oneActive true.
                            if (enableState.equals("true")) {
                                oneActive = true;
                            }
                        }

                        if (!oneActive) {
                            edit.putBoolean("OEMREGISTER", false);
                            edit.apply();

                            ajpCheckInterface.deviceActive(false);
                        } else {

                            edit.putBoolean("OEMREGISTER", true);
                            edit.apply();
                            ajpCheckInterface.deviceActive(true);
                        }
                    }

                } catch (JSONException e) {
                    // A malformed reply or an entry missing enable ends here: OEMREGISTER keeps
                    // its previous value and deviceActive is not called.
                    Log.v("AJPCHECK", "Generate False Here 2");
                }

            }, error -> Log.v("AJPCHECK", "Generate False Here 3"));

            // Enqueuing returns at once, and the handlers above run when Volley delivers the
            // reply.
            requestQueue.add(stringRequest);


        }).start();


    }




}

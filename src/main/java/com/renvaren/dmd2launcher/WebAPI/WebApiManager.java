/*
 * Logs a user in through the WordPress REST API, then reads their profile and posts their location
 * settings back, each step on its own background thread. checkLogin posts the credentials and, on
 * a 200, keeps the token and user fields before calling getUserInfo. getUserInfo uses that token
 * to load the profile and location metadata, then calls updateLocation, which sends the location
 * back. The fields are shared state that each thread writes for the next one to read, so the three
 * steps only work in this order. Errors are only logged, and nothing is returned to the caller.
 */
package com.renvaren.dmd2launcher.WebAPI;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiManager {

    private OkHttpClient client;

    private String username = "";
    private String password = "";
    private String token = "";
    private String email = "";
    private String displayName = "";

    private long id;
    private String url = "";
    private String description = "";
    private String avatarUrl = "";
    private String lastLocation = "";
    private boolean shareLocation = false;

    private SessionManager sessionManager;

    /**
     * Creates the SessionManager on the first call only; later calls ignore their context and
     * return the same instance.
     */
    public SessionManager getSessionManager(Context context){
        if(sessionManager == null)
            sessionManager = new SessionManager(context);

        return sessionManager;
    }

    public void checkLogin(String username, String password) {

        // Runs on a new thread because execute blocks, so checkLogin returns before the login has
        // finished.
        new Thread(() -> {
            JSONObject json = new JSONObject();
            try {
                this.username = username;
                this.password = password;
                json.put("username", username);
                json.put("password", password);
            } catch (JSONException ignored) {
            }

            // Only this method creates the client, which getUserInfo and updateLocation reuse, so
            // they must run after this assignment.
            client = new OkHttpClient();

            RequestBody body = RequestBody.create
                    (MediaType.parse("application/json; charset=utf-8"), json.toString());
            Request request = new Request.Builder()
                    .url("https://portal.example/wp-json/jwt-auth/v1/token")
                    .post(body)
                    .build();

            Response response;
            try {
                response = client.newCall(request).execute();
                if (response.body() != null) {
                    String responseString = response.body().string();
                    int responseCode = response.code();
                    // The response carries the auth token, so only the status is logged
                    Log.v("DMD2WebAPI", "Login response code: " + responseCode);
                    // Any other status leaves token and the user fields as they were, and the
                    // chain stops here.
                    if (responseCode == 200) {
                        try {
                            json = new JSONObject(responseString);
                            this.token = json.getString("token");
                            this.email = json.getString("user_email");
                            this.displayName = json.getString("user_display_name");
                            // The thread that getUserInfo starts reads this.token, which is
                            // assigned just above.
                            getUserInfo();
                        } catch (JSONException e) {
                            Log.v("DMD2WebAPI", e.toString());
                        }
                    }
                }
            } catch (IOException e) {
                Log.v("DMD2WebAPI", e.toString());
            }

        }).start();
    }

    public void getUserInfo(){

        new Thread(() -> {
            JSONObject json;

            Request request = new Request.Builder()
                    .url("https://portal.example/wp-json/wp/v2/users/me")
                    .header("Authorization", "Bearer " + this.token)
                    .build();

            Response response;
            try {
                response = client.newCall(request).execute();
                if (response.body() != null) {
                    String responseString = response.body().string();
                    int responseCode = response.code();
                    Log.v("DMD2WebAPI", responseString);
                    if (responseCode == 200) {
                        try{
                            json = new JSONObject(responseString);
                            // getString turns a numeric id into text, so 42 becomes "42", and
                            // parseLong turns that back into 42.
                            this.id = Long.parseLong(json.getString("id"));
                            this.url = json.getString("url");
                            this.description = json.getString("description");
                            // avatar_urls arrives as a nested object, and only its entry under key
                            // "96" is kept.
                            JSONObject avatarUrls = new JSONObject(json.getString("avatar_urls"));
                            this.avatarUrl = avatarUrls.getString("96");
                            //User meta data
                            json = new JSONObject(json.getString("acf"));
                            this.lastLocation = json.getString("location");
                            // Any text other than exactly "false" sets shareLocation to true, so
                            // "0" gives true.
                            this.shareLocation = !json.getString("share_location").equals("false");
                        } catch (JSONException e) {
                            Log.v("DMD2WebAPI", e.toString());
                        }
                        // Runs after any 200 response, even if parsing stopped partway, so it
                        // posts whatever the fields hold at that point.
                        updateLocation();
                    }
                }
            } catch (IOException e) {
                Log.v("DMD2WebAPI", e.toString());
            }

        }).start();
    }

    private void updateLocation(){
        new Thread(() -> {
            JSONObject json = new JSONObject();

            try {
                // shareLocation goes out as a JSON boolean, although it was read in as a string.
                json.put("acf", new JSONObject().put("location", lastLocation).put("share_location", shareLocation));
            } catch (JSONException ignored) {
            }

            RequestBody body = RequestBody.create
                    (MediaType.parse("application/json; charset=utf-8"), json.toString());
            Request request = new Request.Builder()
                    .url("https://portal.example/wp-json/wp/v2/users/" + this.id + "/?context=edit")
                    .header("Authorization", "Bearer " + this.token)
                    .post(body)
                    .build();

            Response response;
            try {
                response = client.newCall(request).execute();
                if (response.body() != null) {
                    String responseString = response.body().string();
                    int responseCode = response.code();
                    // Only the response text is logged: responseCode is not checked, and no field
                    // is updated from the reply.
                    Log.v("DMD2WebAPI", responseString);

                }
            } catch (IOException e) {
                Log.v("DMD2WebAPI", e.toString());
            }

        }).start();
    }
}

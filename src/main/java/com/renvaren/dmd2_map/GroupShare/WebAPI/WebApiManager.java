/*
 * Talks to a group-ride web service over HTTP with OkHttp. It logs in or validates a saved bearer
 * token, loads the signed-in user's profile, lists their non-public groups, refreshes one group's
 * details and members, fetches each member's location and posts the device's own location. Every
 * request runs through mapInstance.runInBackgroundSlowMulti. Login results are posted to the main
 * thread through a Handler, while the group, member and location callbacks run on the background
 * thread. validateToken or login must run first, because they create the HTTP client and userInfo
 * that the other requests need; counters kept in fields throttle member-list reloads and
 * web-interface posts.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmd2_crash_report.SessionLogger;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.GroupInfo;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2_map.MapInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiManager {
    private final SessionLogger sessionLogger;
    private final MapInstance mapInstance;
    private final SharedPreferences pref;
    /**
     * Writes the saved user name, password and token under the webapi_ keys; created once in the
     * constructor and reused for every write.
     */
    private final SharedPreferences.Editor editor;

    public SessionLogger getSessionLogger() {
        return sessionLogger;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    /**
     * Bound to the main looper, so the login replies and group lists posted through it run on the
     * UI thread.
     */
    private final Handler mainThreadHandler;
    /**
     * Null until validateToken or login runs; every request method checks it and stops early when
     * it is null. It carries the bearer token and the user id used in request URLs.
     */
    private UserInfo userInfo;
    /**
     * Created lazily by validateToken or login; the other request methods use it without creating
     * it, so one of those two must have run first.
     */
    private OkHttpClient client;

    /**
     * Id of the group whose details were last requested; -1 means none yet, which makes
     * getGroupData fetch the group details.
     */
    int lastGroup = -1;
    // Counts calls since the member list was last fetched; it is refreshed once this reaches 30
    private int getGroupMembers = 30;
    /**
     * Member location fetches still pending in the current round. It is set to the member count
     * before the fetches start and decremented as each ends; the fetch that brings it to zero
     * sends queueProcessed.
     */
    private int userUpdateQueueSize = 0;
    // Counts location posts; every 10th goes to the web interface, the rest to the account
    private int postWebCount = 10;

    /**
     * Only stores its arguments and prepares the editor and handler; no network client or user
     * data exists until validateToken or login is called.
     */
    public WebApiManager(MapInstance mapInstance, SharedPreferences pref, SessionLogger sessionLogger) {
        this.mapInstance = mapInstance;
        this.sessionLogger = sessionLogger;
        this.pref = pref;
        editor = pref.edit();
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Set to true only after getUserInfo has parsed the profile, not when the token request itself
     * succeeds. Cleared when token validation fails or setLoggedOut is called.
     */
    private boolean isLoggedIn = false;

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Clears only the flag; saved credentials, userInfo and the client stay as they are.
     */
    public void setLoggedOut(){
        isLoggedIn = false;
    }

    /**
     * True only when user name, password and token are all non-empty in the given preferences;
     * being static, it can be checked before a manager exists.
     */
    public static boolean gotUserLoginSaved(SharedPreferences pref){
        return !(pref.getString("webapi_username", "").isEmpty() || pref.getString("webapi_password", "").isEmpty() || pref.getString("webapi_token", "").isEmpty());
    }

    public String getSavedUserName(){
        return pref.getString("webapi_username", "");
    }

    public String getSavedPassword(){
        return pref.getString("webapi_password", "");
    }

    public String getSavedUserToken(){
        return pref.getString("webapi_token", "");
    }

    /**
     * Checks the saved token against the server on a background thread. On HTTP 200 the callback
     * gets 1 and the profile fetch starts. Any other status blanks the saved token and retries
     * with login using the saved name and password, passing the same callback so it receives the
     * login result instead. A null body or an I/O error reports 0.
     */
    public void validateToken(LoginCallback callback) {
        getSessionLogger().logToFile("Critical --> Web API user token validation started");
        // userInfo is built from saved values only when none exists yet, so an existing userInfo
        // keeps the token it already holds.
        if(userInfo==null){
            userInfo = new UserInfo();
            userInfo.setUserName(getSavedUserName());
            userInfo.setUserToken(getSavedUserToken());
        }
        if(client==null){
            client = new OkHttpClient();
        }

        mapInstance.runInBackgroundSlowMulti(() -> {
            JSONObject json = new JSONObject();
            Request request;
            try {
                // If put fails, the request still goes out with an empty JSON object as its body.
                json.put("username", getSavedUserName());
            } catch (JSONException ignored) {

            }
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            // The token travels in the bearer header; the body only names the user.
            request = new Request.Builder()
                    .url("https://groupride.example/wp-json/jwt-auth/v1/token/validate")
                    .header("Authorization", "Bearer " + userInfo.getUserToken())
                    .post(body)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    String respStr = response.body().string();
                    if (response.code() == 200) {
                        if(callback!=null) {
                            mainThreadHandler.post(() -> callback.loginReply(1));
                        }
                        getUserInfo();
                    } else {
                        isLoggedIn = false;
                        getSessionLogger().logToFile("Critical --> WebAPI Login token not valid, moving to login: "+respStr);
                        // Blanking the token makes gotUserLoginSaved return false from now on,
                        // even if the following login also fails.
                        editor.putString("webapi_token", "").apply();
                        // Runs on this background thread, and only queues another background
                        // request, so this task ends right after it.
                        login(callback, getSavedUserName(),getSavedPassword());
                    }
                } else {
                    if(callback!=null) {
                        mainThreadHandler.post(() -> callback.loginReply(0));
                    }
                }
                response.close();
            } catch (IOException e) {
                getSessionLogger().logToFile("Critical --> WebAPI Error performing token validation: "+e.getMessage());
                if(callback!=null) {
                    mainThreadHandler.post(() -> callback.loginReply(0));
                }
            }

        });

    }
    /**
     * Requests a new token with user name and password. On HTTP 200 with token, user_email and
     * user_display_name present, the values go into userInfo, credentials and token are saved, the
     * callback gets 1 and the profile fetch starts. A missing field, another status, a null body
     * or an I/O error reports 0 and saves nothing.
     */
    public void login(LoginCallback callback, final String user, final String pass) {
        getSessionLogger().logToFile("Critical --> Web API user login start for user name: "+user);
        // An existing userInfo is kept as it is, so only the token and the fields parsed below
        // change on it.
        if(userInfo==null){
            userInfo = new UserInfo();
            userInfo.setUserName(user);
            userInfo.setUserPass(pass);
        }
        if(client==null){
            client = new OkHttpClient();
        }

        mapInstance.runInBackgroundSlowMulti(() -> {
            JSONObject json = new JSONObject();
            Request request;
            try {
                json.put("username", user);
                json.put("password", pass);
            } catch (JSONException ignored) {

            }
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            request = new Request.Builder()
                    .url("https://groupride.example/wp-json/jwt-auth/v1/token")
                    .post(body)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    String respStr = response.body().string();
                    if (response.code() == 200) {
                        try {
                            JSONObject jObject = new JSONObject(respStr);
                            userInfo.setUserToken(jObject.getString("token"));
                            userInfo.setUserEmail(jObject.getString("user_email"));
                            userInfo.setUserDisplayName(jObject.getString("user_display_name"));
                            // Reached only after all three fields above parsed, so a partial
                            // response leaves the stored credentials untouched.
                            editor.putString("webapi_username", user).apply();
                            editor.putString("webapi_password", pass).apply();
                            editor.putString("webapi_token", jObject.getString("token")).apply();
                            if(callback!=null) {
                                mainThreadHandler.post(() -> callback.loginReply(1));
                            }
                            // loginReply(1) is posted before the profile is loaded, so isLoggedIn
                            // can still be false when the callback runs.
                            getUserInfo();
                        } catch (JSONException e) {
                            getSessionLogger().logToFile("Critical --> WebAPI bad JSON data in response: "+e.getMessage());
                            if(callback!=null) {
                                mainThreadHandler.post(() -> callback.loginReply(0));
                            }
                        }
                    } else {
                        getSessionLogger().logToFile("Critical --> WebAPI bad server response: "+respStr);
                        if(callback!=null) {
                            mainThreadHandler.post(() -> callback.loginReply(0));
                        }
                    }
                } else {
                    if(callback!=null) {
                        mainThreadHandler.post(() -> callback.loginReply(0));
                    }
                }
                response.close();
            } catch (IOException e) {
                getSessionLogger().logToFile("Critical --> WebAPI Error performing login: "+e.getMessage());
                if(callback!=null) {
                    mainThreadHandler.post(() -> callback.loginReply(0));
                }
            }

        });

    }

    /**
     * Loads the signed-in user's own profile into userInfo: id, URL, description, 96-pixel avatar,
     * decoded last location and sharing state. A JSON error, another status or an I/O error only
     * logs and leaves isLoggedIn as it was. The id read here is used by postLocationToAccount to
     * address the own record and by getGroupMembers to leave the own user out.
     */
    private void getUserInfo(){
        getSessionLogger().logToFile("Web API - Sync User Info from server");
        if(userInfo==null){
            getSessionLogger().logToFile("Web API - Sync User Info failed because there was no login yet");
            return;
        }

        mapInstance.runInBackgroundSlowMulti(() -> {
            Request request;
            request = new Request.Builder()
                    .url("https://groupride.example/wp-json/wp/v2/users/me")
                    .header("Authorization", "Bearer " + userInfo.getUserToken())
                    .get()
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    String respStr = response.body().string();
                    if (response.code() == 200) {
                        try {
                            JSONObject jObject = new JSONObject(respStr);
                            // getString returns the id as text and parseLong turns it into the
                            // long that the other methods compare against.
                            userInfo.setUserId(Long.parseLong(jObject.getString("id")));
                            userInfo.setUserUrl(jObject.getString("url"));
                            userInfo.setUserDescription(jObject.getString("description"));
                            // avatar_urls and acf are nested objects, read through their string
                            // form and parsed again.
                            JSONObject aviObject = new JSONObject(jObject.getString("avatar_urls"));
                            userInfo.setUserAvatar(aviObject.getString("96"));
                            JSONObject metaObject = new JSONObject(jObject.getString("acf"));
                            userInfo.setUserLastLocation(getDencryptLocation(metaObject.getString("location")));
                            // Any value other than the exact string false counts as sharing; an
                            // empty string, for example, gives true.
                            userInfo.setUserShareLocationState(!metaObject.getString("share_location").equals("false"));
                            isLoggedIn = true;
                        }catch (JSONException e) {
                            getSessionLogger().logToFile("Critical --> WebAPI User data fetch JSON error: "+e.getMessage());
                        }
                    }
                    else {
                        getSessionLogger().logToFile("Critical --> User data fetch bad server response: "+respStr);
                    }
                }
                response.close();
            } catch (IOException e) {

                Log.v("DMD2WebAPI",e.toString());
                getSessionLogger().logToFile("Critical --> WebAPI Error while user data fetch: "+e.getMessage());

            }

        });
    }

    /**
     * Lists the user's groups and passes those that are not public to setGroups on the main
     * thread. An empty result, bad JSON, another status, a null body or an I/O error all end in a
     * posted noGroupsError. Without userInfo, noGroupsError is called at once on the calling
     * thread.
     */
    public void getMyGroups(UserGroupsCallback callback) {
        if(userInfo==null){
            getSessionLogger().logToFile("Web API - Group request failed because there was no login yet");
            callback.noGroupsError();
            return;
        }
        getSessionLogger().logToFile("Critical --> WebAPI Requesting User Group List!");


        mapInstance.runInBackgroundSlowMulti(() -> {
            List<GroupInfo> groupList = new ArrayList<>();
            Request request = new Request.Builder()
                    .url("https://groupride.example/wp-json/buddypress/v1/groups/me")
                    .header("Authorization", "Bearer " + userInfo.getUserToken())
                    .get()
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    String respStr = response.body().string();
                    if (response.code() == 200) {
                        try {
                            JSONArray jArray = new JSONArray(respStr);
                            for(int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                // Groups whose status is public are skipped, so only groups with
                                // any other status reach the list.
                                if(jObject.getString("status").equals("public")) continue;
                                JSONObject aviObject = new JSONObject(jObject.getString("avatar_urls"));
                                // The id arrives as text and is parsed to int; the full-size
                                // avatar URL is used.
                                groupList.add(new GroupInfo(Integer.parseInt(jObject.getString("id")), jObject.getString("name"), aviObject.getString("full"), jObject.getString("status").equals("public")));

                            }
                            if(!groupList.isEmpty()) {
                                mainThreadHandler.post(() -> {
                                    callback.setGroups(groupList);
                                });
                            }
                            else {
                                mainThreadHandler.post(callback::noGroupsError);
                            }
                        }catch (JSONException e) {
                            getSessionLogger().logToFile("Critical --> WebAPI User groups fetch JSON error: "+e.getMessage());
                            mainThreadHandler.post(callback::noGroupsError);
                        }
                    }
                    else {
                        getSessionLogger().logToFile("Critical --> WebAPI User Group Reply - No groups available!");
                        mainThreadHandler.post(callback::noGroupsError);

                    }

                }
                else {
                    getSessionLogger().logToFile("Critical --> WebAPI User Group Reply - No groups available!");
                    mainThreadHandler.post(callback::noGroupsError);
                }
                response.close();
            } catch (IOException e) {

                getSessionLogger().logToFile("Critical --> WebAPI Error while user groups fetch: "+e.getMessage());
                mainThreadHandler.post(callback::noGroupsError);

            }

        });
    }

    /**
     * Refreshes the active group's details, then its members. When the same group as last time is
     * requested, the details call is skipped and control goes straight to getGroupMembers.
     * Otherwise the member counter is put at its threshold so the member list is reloaded.
     * Failures call errorConnecting, plus queueProcessed when no member fetches are pending, so
     * the caller's update round can end.
     */
    public void getGroupData(ActiveGroupData activeGroupData, GroupDataUpdateCallback callback, int groupId) {
        if(userInfo==null){
            getSessionLogger().logToFile("Web API - Group data update failed because there was no login yet");
            callback.errorConnecting();
            // queueProcessed is sent here only when no member location fetches are in flight;
            // otherwise the last of those sends it.
            if(userUpdateQueueSize ==0) callback.queueProcessed();
            return;
        }
        // Example: a first call for group 7 fetches its details and stores 7; a second call for
        // group 7 goes straight to the member step.
        if(lastGroup != -1 && groupId == lastGroup){
            getGroupMembers(callback, activeGroupData);
            return;
        }


        Log.v("DMD2Logger","WebAPI Requesting Group Data!");

        // Switching groups puts the counter at 30, so getGroupMembers reloads the member list
        // instead of reusing the old group's cache.
        if(groupId!=lastGroup) getGroupMembers = 30;
        lastGroup = groupId;

        mapInstance.runInBackgroundSlowMulti(() -> {
            Request request = new Request.Builder()
                    .url("https://groupride.example/wp-json/buddypress/v1/groups/" + groupId)
                    .header("Authorization", "Bearer " + userInfo.getUserToken())
                    .get()
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    String respStr = response.body().string();
                    if (response.code() == 200) {
                        try {
                            // The group response is read as a JSON array and only its first
                            // element is used.
                            JSONArray jArray = new JSONArray(respStr);
                            JSONObject jObject = jArray.getJSONObject(0);
                            JSONObject aviObject = new JSONObject(jObject.getString("avatar_urls"));
                            activeGroupData.setGroupId(Integer.parseInt(jObject.getString("id")));
                            activeGroupData.setGroupName(jObject.getString("name"));
                            activeGroupData.setGroupImage(aviObject.getString("full"));
                            activeGroupData.setGroupVisibility(jObject.getString("status").equals("public"));
                            activeGroupData.setGroupURL(jObject.getString("link"));
                            getGroupMembers(callback, activeGroupData);

                        }catch (JSONException e) {
                        // These callbacks run on the background thread, not through
                        // mainThreadHandler.
                        callback.errorConnecting();
                        if(userUpdateQueueSize ==0) callback.queueProcessed();

                        }
                    }
                    else {
                        callback.errorConnecting();
                        if(userUpdateQueueSize ==0) callback.queueProcessed();

                    }
                }
                else {
                    callback.errorConnecting();
                    if(userUpdateQueueSize ==0) callback.queueProcessed();

                }
                response.close();
            } catch (IOException e) {
                callback.errorConnecting();
                if(userUpdateQueueSize ==0) callback.queueProcessed();

            }

        });

    }

    /**
     * Reloads the member list or reuses the cached one, then starts one location fetch per member.
     * A reload happens when the counter is at 30 or more, or when the cache is empty. A reload
     * sets the counter to 0 and each reuse adds one, so the next 30 calls reuse the cache and the
     * 31st reloads. A reload leaves out the own user, updates matching cached members in place,
     * adds new ones and drops members the server no longer returns.
     */
    public void getGroupMembers(GroupDataUpdateCallback callback, ActiveGroupData activeGroupData) {
        if(userInfo==null){
            getSessionLogger().logToFile("Web API - Group data update failed because there was no login yet");
            if(callback!=null) {
                callback.errorConnecting();
            }

            // The counter advances here too, so calls made without a login still count toward the
            // next reload.
            getGroupMembers ++;
            return;
        }


        // An empty cache forces a reload regardless of the counter.
        if(getGroupMembers >= 30 || activeGroupData.getMembers().isEmpty()) {
            Log.v("DMD2Logger","WebAPI Requesting Group Members List!");

            // Reset before the request completes, so calls made while it is running take the
            // cached branch.
            getGroupMembers = 0;

            mapInstance.runInBackgroundSlowMulti(() -> {
                // per_page 100 requests up to 100 members; only this single page is read.
                HttpUrl url = new HttpUrl.Builder()
                        .scheme("https")
                        .host("groupride.example")
                        .addPathSegment("wp-json")
                        .addPathSegment("buddypress")
                        .addPathSegment("v1")
                        .addPathSegment("groups")
                        .addPathSegment("" + activeGroupData.getGroupId())
                        .addPathSegment("members")
                        .addQueryParameter("context", "view")
                        .addQueryParameter("per_page", "100")
                        .addQueryParameter("exclude_admins", "false")
                        .addQueryParameter("exclude_banned", "false")
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer " + userInfo.getUserToken())
                        .get()
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.body() != null) {
                        String respStr = response.body().string();
                        if (response.code() == 200) {
                            try {
                                JSONArray jArray = new JSONArray(respStr);
                                List<UserInfo> usersInUpdate = new ArrayList<>();
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jObject = jArray.getJSONObject(i);
                                    // The own user, identified by the id loaded in getUserInfo, is
                                    // left out of the member list.
                                    if(Long.parseLong(jObject.getString("id"))==userInfo.getUserId()) continue;
                                    JSONObject aviObject = new JSONObject(jObject.getString("avatar_urls"));
                                    // Matching is by user id; a matched member keeps the same
                                    // UserInfo object in the list and only its name, link and
                                    // avatars change.
                                    boolean match = false;
                                    if(activeGroupData.getMembers()!=null && !activeGroupData.getMembers().isEmpty()) {
                                        for (UserInfo serverUser : activeGroupData.getMembers()) {
                                            if (serverUser.getUserId() == Long.parseLong(jObject.getString("id"))) {
                                                serverUser.setUserDisplayName(jObject.getString("name"));
                                                serverUser.setUserUrl(jObject.getString("link"));
                                                serverUser.setUserAvatar(aviObject.getString("full"));
                                                serverUser.setUserAvatarSmall(aviObject.getString("thumb"));
                                                usersInUpdate.add(serverUser);
                                                match = true;
                                            }
                                        }
                                    }
                                    // No cached member has this id, so a new entry is created and
                                    // appended to the group.
                                    if(!match){
                                        UserInfo newUserInfo = new UserInfo();
                                        newUserInfo.setUserId(Long.parseLong(jObject.getString("id")));
                                        newUserInfo.setUserDisplayName(jObject.getString("name"));
                                        newUserInfo.setUserUrl(jObject.getString("link"));
                                        newUserInfo.setUserAvatar(aviObject.getString("full"));
                                        newUserInfo.setUserAvatarSmall(aviObject.getString("thumb"));
                                        activeGroupData.addMember(newUserInfo);
                                        usersInUpdate.add(newUserInfo);
                                    }
                                }
                                if(activeGroupData.getMembers()!=null && !activeGroupData.getMembers().isEmpty()){
                                    // Drop members that are no longer in the group on the server
                                    List<UserInfo> toRemove = new ArrayList<>();
                                    for(UserInfo userInfo : activeGroupData.getMembers()){
                                        if (!usersInUpdate.contains(userInfo)) toRemove.add(userInfo);
                                    }

                                    if(!toRemove.isEmpty()){
                                        activeGroupData.getMembers().removeAll(toRemove);
                                    }

                                    // The count must be set before any fetch starts, because each
                                    // fetch decrements it and the one that reaches zero sends
                                    // queueProcessed; with 4 members it goes 4, 3, 2, 1, 0.
                                    userUpdateQueueSize = activeGroupData.getMembers().size();


                                    for(UserInfo serverUser : activeGroupData.getMembers()){
                                        getUserLocations(callback, serverUser);
                                    }
                                }
                                else {
                                    // The group has no members besides the own user, so nothing is
                                    // queued and the round ends here if no earlier fetches are
                                    // still pending.
                                    if(userUpdateQueueSize==0 && callback!=null) {callback.queueProcessed();}
                                }


                            }catch (JSONException e) {
                                if(callback!=null) {
                                    callback.errorConnecting();
                                    if(userUpdateQueueSize ==0) callback.queueProcessed();
                                }

                            }
                        }
                        else {
                            if(callback!=null) {
                                callback.errorConnecting();
                                if(userUpdateQueueSize ==0) callback.queueProcessed();
                            }


                        }
                    }
                    else {
                        if(callback!=null) {
                            callback.errorConnecting();
                            if(userUpdateQueueSize ==0) callback.queueProcessed();
                        }

                    }
                    response.close();
                } catch (IOException e) {
                    if(callback!=null) {
                        callback.errorConnecting();
                        if(userUpdateQueueSize ==0) callback.queueProcessed();
                    }

                }

            });
        }
        else{
            // Cached branch: the same queue setup as after a reload, without asking the server for
            // the list.
            if(activeGroupData.getMembers()!=null && !activeGroupData.getMembers().isEmpty()){
                userUpdateQueueSize = activeGroupData.getMembers().size();
                for(UserInfo serverUser : activeGroupData.getMembers()){

                    getUserLocations(callback, serverUser);

                }
            }
            else {
                // No cached members, so the round ends at once.
                if(callback!=null) {callback.queueProcessed();}

            }

            // Each reuse moves the counter one step toward the reload threshold of 30.
            getGroupMembers ++;

        }
    }

    /**
     * Fetches one member's profile and fills in URL, description, decoded location, speed, help
     * flag, sharing state and last update time. It then works out the distance to this device and
     * hands the member to updateUserData. A response with a body, or an I/O error, counts the
     * member off the queue even when parsing failed. Whichever fetch brings the count to zero
     * calls queueProcessed.
     */
    private void getUserLocations(GroupDataUpdateCallback callback, UserInfo serverUser) {
        if(userInfo==null){
            getSessionLogger().logToFile("Web API - Sync User Group Data failed because there was no login yet");
            if(userUpdateQueueSize ==0) {
                if(callback!=null) {
                    callback.queueProcessed();
                }
            }
            return;
        }

        mapInstance.runInBackgroundSlowMulti(() -> {
            boolean queueDone = false;
            Request request;
            request = new Request.Builder()
                    .url("https://groupride.example/wp-json/wp/v2/users/" + serverUser.getUserId() + "/")
                    .header("Authorization", "Bearer " + userInfo.getUserToken())
                    .get()
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    String respStr = response.body().string();
                    if (response.code() == 200) {
                        try {
                            JSONObject jObject = new JSONObject(respStr);
                            serverUser.setUserUrl(jObject.getString("url"));
                            serverUser.setUserDescription(jObject.getString("description"));
                            JSONObject metaObject = new JSONObject(jObject.getString("acf"));
                            serverUser.setUserLastLocation(getDencryptLocation(metaObject.getString("location")));
                            // speed, help and last_update are stored as text inside acf. A
                            // non-numeric speed or time raises NumberFormatException, which is
                            // caught together with JSON errors.
                            serverUser.setSpeed(Double.parseDouble(metaObject.getString("speed")));
                            serverUser.setNeedHelp(!metaObject.getString("help").equals("false"));
                            serverUser.setUserShareLocationState(!metaObject.getString("share_location").equals("false"));
                            serverUser.setLastUpdate(Long.parseLong(metaObject.getString("last_update")));
                            // Distance is only computed when this device has a fix and the
                            // member's decoded location contains a comma. For example, 48.1,11.5
                            // gives latitude 48.1 and longitude 11.5. Both altitudes are passed as
                            // 0.
                            if(mapInstance.location!=null) {
                                if(serverUser.getUserLastLocation() != null && serverUser.getUserLastLocation().contains(",")) {
                                    String Olatitude = serverUser.getUserLastLocation().split(",")[0];
                                    String Olongitude = serverUser.getUserLastLocation().split(",")[1];
                                    double dist = GpxUtils.Distance(Double.parseDouble(Olatitude), Double.parseDouble(Olongitude), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                                    serverUser.setDistanceToMe(dist);
                                }
                            }
                            if(callback!=null) callback.updateUserData(serverUser);
                        } catch (JSONException | NumberFormatException e) {
                            getSessionLogger().logToFile("Critical --> WebAPI Sync User Group Data fetch JSON error: "+e.getMessage());
                        }
                    }

                    // Decremented even when parsing failed, so one bad member record does not hold
                    // up the round.
                    queueDone = decrementUserQueue();

                }
                response.close();
            } catch (IOException e) {

                getSessionLogger().logToFile("Critical --> WebAPI Sync User Group Data Error while user data fetch: "+e.getMessage());

                queueDone = decrementUserQueue();
            }

            // Checked after the try, so both the response path and the I/O error path reach the
            // queue-finished call.
            if(queueDone) {
                Log.v("DMD2Logger","WebAPI Processed user queue!");
                if(callback!=null) {callback.queueProcessed();}

            }

        });
    }

    /**
     * Synchronized because member fetches run concurrently; the decrement and the zero test happen
     * together, so only one fetch sees zero.
     */
    private synchronized boolean decrementUserQueue() {
        userUpdateQueueSize--;
        return userUpdateQueueSize == 0;
    }

    /**
     * Posts this device's position to the web interface or to the user's account record. With the
     * counter starting at 10, the first call goes to the web and sets it to 0. The next ten calls
     * go to the account and raise it back to 10, and the call after that goes to the web again.
     * userState false resets the counter to 10, so a logged-in call with userState false goes to
     * the web interface.
     */
    public void postLocationToWeb(UserDataUpdateCallback callback, boolean userState, final String userSelectedName, int lapNum){
        if(!userState) postWebCount = 10;
        if(userInfo==null){
            getSessionLogger().logToFile("Web API - Group data update failed because there was no login yet");
            if(callback!=null) {
                callback.userUpdated();
            }
            // The counter advances even without a login.
            postWebCount ++;
            return;
        }

        if(postWebCount >= 10){
            Log.v("DMD2Logger","WebAPI Posting own location to web interface");
            postWebCount = 0;
            mapInstance.runInBackgroundSlowMulti(() -> {
                if(mapInstance.location!=null) {
                    // The description parameter carries 1 while sharing and 2 when not; bgcolor
                    // carries the lap number.
                    String userWorking = "1";
                    if(!userState) userWorking = "2";
                    HttpUrl url = new HttpUrl.Builder()
                            .scheme("https")
                            .host("groupride.example")
                            .addPathSegment("wp-json")
                            .addPathSegment("cmloc")
                            .addPathSegment("v1")
                            .addPathSegment("current_location")
                            .addQueryParameter("key", "API_KEY_PLACEHOLDER")
                            .addQueryParameter("username", userSelectedName)
                            .addQueryParameter("coordinates", mapInstance.location.getLatitude() + "," + mapInstance.location.getLongitude())
                            .addQueryParameter("description", userWorking)
                            .addQueryParameter("bgcolor", lapNum + "")
                            .addQueryParameter("ip", "1")
                            .addQueryParameter("type", "1")

                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .header("Authorization", "Bearer " + userInfo.getUserToken())
                            .get()
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        // The status code is not read; the callback is told the update finished
                        // either way.
                        if (callback != null) {
                            callback.userUpdated();
                        }
                        response.close();
                    } catch (IOException e) {
                        if (callback != null) {
                            callback.userUpdated();
                        }

                    }
                }
                else{
                    if (callback != null) {
                        callback.userUpdated();
                    }
                }
            });

        }
        else{
            // Counts this account post toward the next web-interface post.
            postWebCount++;
            postLocationToAccount(callback, userState);
        }
    }
    /**
     * Writes this device's location, speed, sharing state, help flag and timestamp into the acf
     * fields of the user's own record, addressed by the id from getUserInfo. With userState false
     * the location is blank, speed is 0 and share_location is false, so members see the user as
     * not sharing. Without a login or a location fix it only calls userUpdated.
     */
    private void postLocationToAccount(UserDataUpdateCallback callback, boolean userState) {
        if(userInfo==null){
            getSessionLogger().logToFile("Web API - Sync User Info failed because there was no login yet");
            if(callback!=null) {
                callback.userUpdated();
            }
            return;
        }

        if(mapInstance.location == null){
            if(callback!=null) {
                callback.userUpdated();
            }
            return;
        }
        Log.v("DMD2Logger","WebAPI Posting own location to account");
        mapInstance.runInBackgroundSlowMulti(() -> {

            JSONObject json = new JSONObject();
            try {
                JSONObject values = new JSONObject();
                if (userState) {

                    // Coordinates are joined as latitude,longitude and encoded; getUserLocations
                    // decodes them and splits them on the comma.
                    values.put("location",getEncryptLocation(mapInstance.location.getLatitude() + "," + mapInstance.location.getLongitude()));
                    values.put("speed", mapInstance.location.getSpeed() + "");
                    values.put("share_location", true);
                } else {
                    values.put("location","");
                    values.put("speed", 0 + "");
                    values.put("share_location", false);
                }

                // The help flag is read from app preferences on every post, whatever userState is.
                values.put("help",mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("group_ride_i_need_help", false));
                // Wall-clock milliseconds, read back by getUserLocations as last_update.
                values.put("last_update", System.currentTimeMillis());
                json.put("acf", values);
            } catch (JSONException e) {
                if (callback != null) {
                    callback.userUpdated();
                }

            }

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            Request request = new Request.Builder()
                    .url("https://groupride.example/wp-json/wp/v2/users/" + userInfo.getUserId() + "/")
                    .header("Authorization", "Bearer " + userInfo.getUserToken())
                    .post(body)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // The response status is not read; userUpdated runs whether the server accepted
                // the write or not.
                if (callback != null) {
                    callback.userUpdated();
                }
                response.close();
            } catch (IOException e) {
                if (callback != null) {
                    callback.userUpdated();
                }
            }
        });
    }

    // Obscures coordinates with a fixed character substitution; reversed by getDencryptLocation
    private String getEncryptLocation(String plain){
        // Each digit, the comma and the minus sign are replaced in turn, and the decimal point is
        // left as it is; for example, -12.5,3 becomes @xy.J%_.
        plain = plain.replace("1","x");
        plain = plain.replace("2","y");
        plain = plain.replace("3","_");
        plain = plain.replace("4","!");
        plain = plain.replace("5","J");
        plain = plain.replace("6","o");
        plain = plain.replace("7","q");
        plain = plain.replace("8","*");
        plain = plain.replace("9",")");
        plain = plain.replace("0","d");
        plain = plain.replace(",","%");
        plain = plain.replace("-","@");
        return plain;
    }

    private String getDencryptLocation(String encrypted){
        encrypted = encrypted.replace("x","1");
        encrypted = encrypted.replace("y","2");
        encrypted = encrypted.replace("_","3");
        encrypted = encrypted.replace("!","4");
        encrypted = encrypted.replace("J","5");
        encrypted = encrypted.replace("o","6");
        encrypted = encrypted.replace("q","7");
        encrypted = encrypted.replace("*","8");
        encrypted = encrypted.replace(")","9");
        encrypted = encrypted.replace("d","0");
        encrypted = encrypted.replace("%",",");
        encrypted = encrypted.replace("@","-");
        return encrypted;
    }

}

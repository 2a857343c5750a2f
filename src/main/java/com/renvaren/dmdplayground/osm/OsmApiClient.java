/*
 * Wraps the OSM HTTP API: each call builds an OkHttp request against the server's webBase or
 * apiBase, runs it through execute on one lazily built shared client, and turns the reply body
 * into a token, user details, notes, map data or an id. The static methods do the OAuth code
 * exchange and revoke without a bearer token. The instance methods use the server and token fixed
 * at construction. Writes go through signedRequest, which requires a token, and reads through
 * fetchText, which attaches one when held. A non-2xx reply becomes an ApiException, while network
 * and XML failures surface as IOException, often thrown undeclared through rethrow.
 */
package com.renvaren.dmdplayground.osm;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import android.util.Log;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.MediaType;
import okhttp3.Authenticator;
import okhttp3.MultipartBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OSM API access: the OAuth code exchange and token revoke, the account details, notes, map
 * data reads, trace uploads and changesets.
 *
 * <p>Calls run on the caller's thread.
 */
public final class OsmApiClient implements ChangesetUploader.OsmApi {

    /** The API's failure: the HTTP status and the server's error message. */
    public static final class ApiException extends Exception {
        public final int statusCode;
        public final String errorMessage;

        public ApiException(int statusCode, String errorMessage) {
            // The message joins the status and the error text, e.g. 409 with "Version mismatch"
            // gives "OSM 409: Version mismatch", and a null or empty text gives just "OSM 409".
            super("OSM " + statusCode + (errorMessage == null || errorMessage.isEmpty() ? "" : ": " + errorMessage));
            this.statusCode = statusCode;
            // Normalised to "" so callers reading errorMessage never see null.
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }

        /** The session no longer works. */
        public boolean isUnauthorized() {
            return statusCode == 401;
        }

        /** OSM asked for patience. */
        public boolean isRateLimited() {
            return statusCode == 429;
        }
    }

    public static final MediaType xmlMediaType = MediaType.get("text/xml; charset=utf-8");
    /**
     * Used for the OAuth token and revoke bodies, which OAuthUtil hands over already encoded as
     * strings.
     */
    public static final MediaType formMediaType = MediaType.get("application/x-www-form-urlencoded");
    /**
     * Media type of the file part in a trace upload.
     */
    public static final MediaType gpxMediaType = MediaType.get("application/gpx+xml");

    /** The result of a code exchange: the token granted, and the scopes it carries. */
    public static final class TokenReply {
        public final String accessToken;
        public final String scope;

        public TokenReply(String accessToken, String scope) {
            this.accessToken = accessToken;
            this.scope = scope;
        }
    }

    /** The signed-in account's details. */
    public static final class UserDetails {
        public final long userId;
        public final String displayName;
        public final int changesetCount;

        public UserDetails(long userId, String displayName, int changesetCount) {
            this.userId = userId;
            this.displayName = displayName;
            this.changesetCount = changesetCount;
        }
    }

    public final OsmEnvironment server;
    public final String token;

    public OsmApiClient(OsmEnvironment server, String token) {
        this.server = server;
        this.token = token;
    }

    /**
     * Volatile so that the double-checked locking in getClient publishes a fully built client to
     * other threads.
     */
    public static volatile OkHttpClient client;

    /** The shared client for OSM traffic, built once from the app's shared client with longer timeouts. */
    public static OkHttpClient getClient() {
        OkHttpClient c = client;
        // The first null check avoids locking once a client exists. The second, inside the lock,
        // stops two racing threads from each building one.
        if (c == null) {
            synchronized (OsmApiClient.class) {
                c = client;
                if (c == null) {
                    // newBuilder keeps the holder client's connection pool and dispatcher.
                    // Authenticator.NONE means a 401 is not retried and reaches execute as an
                    // ApiException. The call timeout caps the whole call at 90 seconds.
                    c = com.renvaren.dmdplayground.utils.HttpClientHolder.getClient().newBuilder()
                            .authenticator(Authenticator.NONE)
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(45, TimeUnit.SECONDS)
                            .writeTimeout(45, TimeUnit.SECONDS)
                            .callTimeout(90, TimeUnit.SECONDS)
                            .build();
                    client = c;
                }
            }
        }
        return c;
    }

    /** Revoke a token at the server that issued it. */
    public static void revokeToken(OsmEnvironment server, String token, String clientId) throws ApiException {
        // No Authorization header is sent, since the token travels in the form body. The reply
        // body is discarded, and only a non-2xx status fails.
        execute(new Request.Builder()
                .url(server.webBase + "/oauth2/revoke")
                .header("User-Agent", OsmEnvironment.getUserAgent())
                .post(RequestBody.create(OAuthUtil.revokeRequestBody(token, clientId), formMediaType))
                .build());
    }

    /** Exchange an authorization code for a token, on the caller's thread. */
    public static TokenReply requestToken(OsmEnvironment server, String code, String verifier,
                                          String redirectUri, String clientId) throws ApiException, IOException {
        Request request = new Request.Builder()
                .url(server.webBase + "/oauth2/token")
                .header("User-Agent", OsmEnvironment.getUserAgent())
                .post(RequestBody.create(
                        OAuthUtil.tokenRequestBody(code, verifier, redirectUri, clientId), formMediaType))
                .build();
        String reply = execute(request);
        try {
            JSONObject json = new JSONObject(reply);
            // A missing or empty access_token is treated as a failed exchange. A missing scope
            // becomes "", so the TokenReply never holds null.
            String token = json.optString("access_token", "");
            if (token.isEmpty()) throw new IOException("No access_token in the reply");
            return new TokenReply(token, json.optString("scope", ""));
        } catch (JSONException e) {
            throw new IOException("Unreadable token reply", e);
        }
    }

    /** The signed-in account's details. */
    public UserDetails getUserDetails() throws ApiException, IOException {
        // The token, when held, is attached by fetchText, so this reads the token owner's details.
        String reply = fetchText(server.apiBase + "/user/details.json");
        try {
            JSONObject json = new JSONObject(reply);
            // getJSONObject throws when "user" is absent, and the broad catch turns that into an
            // IOException. optLong gives 0 for a missing id, and a missing changesets object gives
            // a count of 0.
            JSONObject user = json.getJSONObject("user");
            JSONObject changesets = user.optJSONObject("changesets");
            return new UserDetails(
                user.optLong("id"),
                user.optString("display_name", ""),
                changesets != null ? changesets.optInt("count", 0) : 0);
        } catch (Exception e) {
            throw new IOException("Unreadable user details", e);
        }
    }

    /** Upload one GPX trace; returns its id. */
    @Override
    public long uploadTrace(String gpx, String fileName, String description, String tags, String visibility)
            throws ApiException {
        // A multipart form with four parts. Only the file part carries a filename and its own
        // media type.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(gpx, gpxMediaType))
                .addFormDataPart("description", description)
                .addFormDataPart("tags", tags)
                .addFormDataPart("visibility", visibility)
                .build();
        String reply = signedRequest("POST", server.apiBase + "/gpx", body);
        try {
            // The reply body is a bare number. Anything else is logged and 0 is returned instead
            // of failing.
            return Long.parseLong(reply.trim());
        } catch (NumberFormatException e) {
            Log.w("OsmApiClient", "Unexpected trace id: " + reply);
            return 0;
        }
    }

    /** Delete an uploaded trace. */
    @Override
    public void deleteTrace(long traceId) throws ApiException {
        // OkHttp accepts a null body for DELETE.
        signedRequest("DELETE", server.apiBase + "/gpx/" + traceId, null);
    }

    /** Close a note, with an optional comment. */
    @Override
    public void closeNote(long noteId, String comment) throws ApiException {
        FormBody.Builder form = new FormBody.Builder();
        // The text field is only added when non-empty, so an empty form is still posted when there
        // is no comment.
        if (comment != null && !comment.isEmpty()) form.add("text", comment);
        signedRequest("POST", server.apiBase + "/notes/" + noteId + "/close", form.build());
    }

    /** Add a note at {@code lat,lon}; returns the new note's id. */
    @Override
    public long createNote(double lat, double lon, String text) throws ApiException {
        // Locale.ROOT keeps a '.' decimal separator whatever the device locale, and seven decimals
        // turn 51.5 into "51.5000000".
        FormBody body = new FormBody.Builder()
                .add("lat", String.format(Locale.ROOT, "%.7f", lat))
                .add("lon", String.format(Locale.ROOT, "%.7f", lon))
                .add("text", text)
                .build();
        List notes = parseNotes(signedRequest("POST", server.apiBase + "/notes", body));
        // The reply is a notes document, and its first note's id is taken. An empty list or an id
        // of 0 or less fails with an IOException thrown through rethrow.
        if (!notes.isEmpty() && ((OsmXml.Note) notes.get(0)).id > 0) return ((OsmXml.Note) notes.get(0)).id;
        rethrow(new IOException("No note in the reply"));
        // Never reached, since rethrow always throws. It only satisfies the compiler's need for a
        // return.
        return 0;
    }

    /** Close a changeset. */
    @Override
    public void closeChangeset(long changesetId) throws ApiException {
        // OkHttp requires a body for PUT, so an empty byte array with no media type is sent.
        signedRequest("PUT", server.apiBase + "/changeset/" + changesetId + "/close", RequestBody.create(new byte[0], null));
    }

    /** Open a changeset with these tags; returns its id. */
    @Override
    public long openChangeset(Map tags) throws ApiException {
        // Like the other id replies, an unparsable body is logged and gives 0.
        String reply = signedRequest("PUT", server.apiBase + "/changeset/create",
                RequestBody.create(OsmXml.buildChangesetXml(tags), xmlMediaType));
        try {
            return Long.parseLong(reply.trim());
        } catch (NumberFormatException e) {
            Log.w("OsmApiClient", "Unexpected changeset id: " + reply);
            return 0;
        }
    }

    /** Upload the osmChange and parse the server's diffResult from the reply. */
    @Override
    public List uploadChangeset(long changesetId, String osmChange) throws ApiException, IOException {
        String reply = signedRequest("POST", server.apiBase + "/changeset/" + changesetId + "/upload",
                RequestBody.create(osmChange, xmlMediaType));
        try {
            // The reply is the server's diffResult XML. A parser error is wrapped as an
            // IOException.
            return OsmXml.parseChangeEntries(
                    new StringReader(reply), newParser());
        } catch (XmlPullParserException e) {
            throw new IOException("Unreadable diffResult", e);
        }
    }

    /** Open notes in a bounding box, at most 100. */
    @Override
    public List fetchNotesInBox(double loLat, double loLon, double hiLat, double hiLon)
            throws ApiException {
        // The API wants lon,lat,lon,lat order while the parameters come lat first, e.g. loLat 10,
        // loLon 20, hiLat 11, hiLon 21 gives "20.0000000,10.0000000,21.0000000,11.0000000".
        // closed=0 limits the result to open notes.
        String bbox = String.format(Locale.ROOT, "%.7f,%.7f,%.7f,%.7f", loLon, loLat, hiLon, hiLat);
        return parseNotes(fetchText(server.apiBase + "/notes?closed=0&limit=100&bbox=" + bbox));
    }

    /** One node's current data. */
    @Override
    public OsmStore fetchNode(long nodeId) throws ApiException {
        return parseMap(fetchText(
                server.apiBase + "/node/" + nodeId));
    }

    /** The permissions granted to the token in use. */
    @Override
    public Set getPermissions() throws ApiException, IOException {
        String reply = fetchText(server.apiBase + "/permissions.json");
        try {
            JSONObject json = new JSONObject(reply);
            // A reply with no permissions array gives an empty set rather than an error.
            JSONArray permissions = json.optJSONArray("permissions");
            Set granted = new HashSet<>();
            if (permissions != null) {
                for (int i = 0; i < permissions.length(); i++) granted.add(permissions.optString(i));
            }
            return granted;
        } catch (JSONException e) {
            throw new IOException("Unreadable permissions", e);
        }
    }

    /** One way with all its nodes. */
    @Override
    public OsmStore fetchWayData(long wayId) throws ApiException {
        // The /full form returns the way together with its nodes.
        return parseMap(fetchText(
                server.apiBase + "/way/" + wayId + "/full"));
    }

    /**
     * T is inferred at each call. With nothing else constraining it, it becomes RuntimeException,
     * so callers need no throws clause. The cast is unchecked and erased, so the original checked
     * exception propagates unchanged. Returning RuntimeException lets callers write "throw
     * rethrow(t)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /** The ways whose nodes include {@code nodeId}. */
    @Override
    public OsmStore fetchNodeWays(long nodeId) throws ApiException {
        return parseMap(fetchText(server.apiBase + "/node/" + nodeId + "/ways"));
    }

    /** All map data in a bounding box. */
    @Override
    public OsmStore fetchMap(double minLat, double minLon, double maxLat, double maxLon) throws ApiException {
        String bbox = String.format(Locale.ROOT, "%.7f,%.7f,%.7f,%.7f", minLon, minLat, maxLon, maxLat);
        return parseMap(fetchText(
                server.apiBase + "/map?bbox=" + bbox));
    }

    /** The ways with these ids, in one call. */
    @Override
    public OsmStore fetchWays(Collection<Long> wayIds) throws ApiException {
        // An empty collection returns an empty store without any request.
        if (wayIds.isEmpty()) return new OsmStore();
        StringBuilder sb = new StringBuilder();
        for (Long id : wayIds) {
            // The comma goes before every id but the first, e.g. [5, 7, 9] becomes "5,7,9".
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return parseMap(fetchText(
                server.apiBase + "/ways?ways=" + sb));
    }

    /** The relations a way belongs to. */
    @Override
    public OsmStore fetchWayRelations(long wayId) throws ApiException {
        return parseMap(fetchText(
                server.apiBase + "/way/" + wayId + "/relations"));
    }

    public static OsmStore parseMap(String reply) {
        try {
            // XML errors are first wrapped as IOException. The outer catch then rethrows any
            // Throwable undeclared, which is why the fetch methods that use this declare only
            // ApiException yet can throw IOException.
            try {
                return OsmXml.parseOsmData(
                        new StringReader(reply), newParser());
            } catch (XmlPullParserException e) {
                throw new IOException("Unreadable OSM data", e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public OsmXml.UserComments getChangeset(long changesetId) throws ApiException, IOException {
        String reply = fetchText(
                server.apiBase + "/changeset/" + changesetId + "?include_discussion=true");
        try {
            return OsmXml.parseUserComments(
                    new StringReader(reply), newParser());
        } catch (XmlPullParserException e) {
            throw new IOException("Unreadable changeset reply", e);
        }
    }

    /** Comment on a note; returns the updated note. */
    public OsmXml.Note addNoteComment(long noteId, String commentText) throws ApiException, IOException {
        FormBody body = new FormBody.Builder()
                .add("text", commentText)
                .build();
        List notes = parseNotes(signedRequest("POST", server.apiBase + "/notes/" + noteId + "/comment", body));
        // The reply holds the updated note, and its first entry is returned. An empty reply fails
        // through rethrow, and the null return is never reached.
        if (!notes.isEmpty()) return (OsmXml.Note) notes.get(0);
        rethrow(new IOException("No note in the reply"));
        return null;
    }

    /** One note by its id. */
    public OsmXml.Note getNote(long noteId) throws ApiException, IOException {
        List notes = parseNotes(fetchText(server.apiBase + "/notes/" + noteId));
        if (!notes.isEmpty()) return (OsmXml.Note) notes.get(0);
        rethrow(new IOException("No note in the reply"));
        return null;
    }

    /** Notes in a bounding box, with the API's {@code closed} and {@code limit} parameters. */
    public List findNotes(double minLat, double minLon, double maxLat, double maxLon,
                          int closed, int limit) throws ApiException, IOException {
        // closed and limit go to the API unchanged. The bbox uses the same lon-first order as
        // fetchNotesInBox.
        String bbox = String.format(Locale.ROOT, "%.7f,%.7f,%.7f,%.7f",
                minLon, minLat, maxLon, maxLat);
        return parseNotes(fetchText(server.apiBase + "/notes?closed=" + closed + "&limit=" + limit
                + "&bbox=" + bbox));
    }

    /** A signed-in request, returning the reply body; fails with 401 when no token is held. */
    public final String signedRequest(String method, String url, RequestBody body) throws ApiException {
        // The check comes before any request is built, so no network call is made without a token.
        // Status 401 makes isUnauthorized true for this case too.
        if (token == null || token.isEmpty()) throw new ApiException(401, "Not signed in to OpenStreetMap");
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", OsmEnvironment.getUserAgent())
                .header("Authorization", "Bearer " + token)
                .method(method, body)
                .build();
        return execute(request);
    }

    /** A read, signed-in when a token is held. */
    public final String fetchText(String url) throws ApiException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", OsmEnvironment.getUserAgent())
                .get();
        // Reads work anonymously when no token is held.
        if (token != null && !token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        return execute(builder.build());
    }

    /** Runs a request; a non-2xx reply fails with the server's "Error" header or the start of the body. */
    public static String execute(Request request) throws ApiException {
        // try-with-resources closes the response even when an ApiException is thrown.
        try (Response response = getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read in full before the status check, so an error reply's text is
            // available for the message.
            String text = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                String error = response.header("Error");
                // The server's Error header is preferred. Failing that, the body is cut to 300
                // characters, e.g. a 1,000-character HTML page keeps its first 300.
                if (error == null || error.isEmpty()) {
                    error = text.length() > 300 ? text.substring(0, 300) : text;
                }
                throw new ApiException(response.code(), error.trim());
            }
            return text;
        } catch (IOException e) {
            // Network failures leave undeclared, as in parseNotes.
            throw rethrow(e);
        }
    }

    public static XmlPullParser newParser()
            throws XmlPullParserException {
        // A new factory and parser are made for each parse, so no parser is shared between calls.
        return XmlPullParserFactory.newInstance().newPullParser();
    }

    public static List parseNotes(String reply) {
        try {
            try {
                // Same wrapping as parseMap: XML errors become IOException, and every Throwable
                // leaves undeclared through rethrow.
                return OsmXml.parseNotes(
                        new StringReader(reply), newParser());
            } catch (XmlPullParserException e) {
                throw new IOException("Unreadable notes reply", e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
}

package standin.server;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in server part: the answer to one request (status, content type, extra headers, body). */
public final class Response {

    private static final Gson GSON = new Gson();

    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** The status line's reason phrase, where a client reads it (else OK or Error). */
    public String reason;

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body != null ? body : new byte[0];
    }

    /** A JSON answer: a String is sent as it is, anything else (maps, lists, Gson trees) is written by Gson. */
    public static Response json(int status, Object value) {
        String text = value instanceof String ? (String) value : GSON.toJson(value);
        return new Response(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Response json(Object value) {
        return json(200, value);
    }

    public static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Response bytes(String contentType, byte[] body) {
        return new Response(200, contentType, body);
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}

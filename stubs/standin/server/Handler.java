package standin.server;

/**
 * Stand-in server part: one service's answer to a request that the proxy ({@link StandIn}) hands it by host and
 * path prefix. Returning null answers 404, as a server without that path.
 */
public interface Handler {
    Response handle(Request request) throws Exception;
}

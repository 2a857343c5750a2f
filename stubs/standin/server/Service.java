package standin.server;

/**
 * Stand-in server part: one of the program's servers (a file per service), which registers its handlers by host and
 * path prefix on {@link StandIn} and keeps its own state, in memory or in the data folder. A new instance is made at
 * each start or reset, so its state starts empty.
 */
public interface Service {
    void register(StandIn server);
}

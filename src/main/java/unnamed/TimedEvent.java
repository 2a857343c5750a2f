/*
 * Abstract event carrying a timestamp, a payload and a transport context. create returns a
 * TimedEventImpl holding the three values.
 */
package unnamed;

public abstract class TimedEvent {

    public static TimedEvent create(long timestamp, EventInternal eventInternal, TransportContext transportContext) {
        return new TimedEventImpl(timestamp, eventInternal, transportContext);
    }

    public abstract TransportContext getListener();

    public abstract long getTimestamp();

    public abstract EventInternal getPayload();
}

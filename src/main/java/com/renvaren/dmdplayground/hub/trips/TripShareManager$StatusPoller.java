package com.renvaren.dmdplayground.hub.trips;

/** Polls the trip status once a minute while the trip is paused. */
public class TripShareManager$StatusPoller implements Runnable {

    public final TripShareManager manager;

    public TripShareManager$StatusPoller(TripShareManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The chain stops once the trip leaves PAUSED or has no id, because no repost happens.
        if (TripShareManager.stateOf(manager) != TripShareManager.TripState.PAUSED || TripShareManager.tripIdOf(manager) == null) return;
        TripShareManager.hubOf(manager).getTrip("action=status&trip_id=" + TripShareManager.tripIdOf(manager),
                new TripShareManager$StatusResponseCallback(this));
        // The next poll is scheduled without waiting for this response, so polls stay a minute
        // apart.
        TripShareManager.mainHandlerOf(manager).postDelayed(this, 60000L);
    }
}

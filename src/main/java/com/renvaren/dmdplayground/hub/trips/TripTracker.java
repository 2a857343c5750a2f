package com.renvaren.dmdplayground.hub.trips;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.map.TripShareButton;
import com.renvaren.dmdplayground.utils.HubUi;

import org.json.JSONObject;

/**
 * The trip panel: the rider starts and ends a trip shared live, sees its state, viewers and share
 * link, and adds a photo to it. While the panel is on screen and the trip runs, it refreshes every
 * 30 s (AutoRefresher) and, once the hub sign-in is lost, asks the rider to end the trip.
 */
public final class TripTracker implements TripShareManager.TripListener {

    private final Context context;
    private final MapScreen host;
    private final TripShareManager trips;
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final AutoRefresher refresher = new AutoRefresher(this);
    private final LinearLayout view;
    private final TextView status;
    private final TextView startStop;
    private final TextView photo;
    private boolean stopPromptShown;

    public TripTracker(MapScreen host, TripShareManager trips, GpxDetailView.PhotoSource photos) {
        this.context = MapScreen.getHostActivity(host);
        this.host = host;
        this.trips = trips;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        status = new TextView(context);
        status.setTextColor(HubUi.text());
        view.addView(status);
        startStop = HubUi.secondaryButton(context, "", v -> toggleTrip());
        view.addView(startStop);
        // The photo belongs to the trip running when it was asked for (its start time is its key).
        photo = HubUi.secondaryButton(context, context.getString(R.string.trip_share_photo), v -> photos.pickPhoto(
                new PhotoUploadCallback(this, false, pollHandler, String.valueOf(trips.getStartedAt()))));
        view.addView(photo);
        view.addOnAttachStateChangeListener(new WindowAttachListener(this));
        trips.addListener(this);
        refreshAll(this);
    }

    public View getView() { return view; }

    /** Starts a trip (signed in to the hub; untitled, the panel names it by its start) or ends the running one, kept with its GPX, private. */
    private void toggleTrip() {
        if (trips.isTripActive()) {
            trips.finishTrip(true, true, false, false);
        } else if (trips.startTrip("", null, false, null)) {
            resetPollingState(this);
            restartPolling(this);
        } else {
            DMDApplication.showMessage(context.getString(R.string.trip_share_sign_in));
        }
        refreshAll(this);
    }

    static Handler getPollHandler(TripTracker t) { return t.pollHandler; }
    static Runnable getRefreshRunnable(TripTracker t) { return t.refresher; }
    static Context getContext(TripTracker t) { return t.context; }
    static boolean isActive(TripTracker t) { return t.trips.isTripActive(); }
    static MapScreen getHost(TripTracker t) { return t.host; }

    /** The state, viewers and share link of the trip; the buttons that fit it, on the panel and the map. */
    static void refreshAll(TripTracker t) {
        TripShareManager.TripState state = t.trips.getState();
        boolean active = t.trips.isTripActive();
        String url = t.trips.getShareUrl();
        t.status.setText(active ? t.context.getString(R.string.trip_share_status, t.trips.defaultTitle(), state.name(),
                t.trips.getViewers(), url != null ? url : "") : t.context.getString(R.string.trip_share_idle));
        t.startStop.setText(active ? R.string.trip_share_stop : R.string.trip_share_start);
        // An ending trip waits for the hub's answer: neither a second end nor a photo.
        t.startStop.setEnabled(state != TripShareManager.TripState.ENDING);
        t.photo.setVisibility(active && state != TripShareManager.TripState.ENDING ? View.VISIBLE : View.GONE);
        // The map's trip-share button shows the same: live or paused, its viewers, a warning when signed out.
        TripShareButton button = t.host.mapModule.getTripShareButton();
        if (button != null) button.update(!active ? TripShareButton.ShareState.NEUTRAL : state == TripShareManager.TripState.PAUSED
                ? TripShareButton.ShareState.PAUSED : TripShareButton.ShareState.LIVE, t.trips.getViewers(), false, active && t.trips.needsReauth());
    }

    /** Signed out of the hub while the trip runs, its points can't go out: the rider is asked, once, to end it. */
    static void showStopPrompt(TripTracker t) {
        if (t.stopPromptShown || !t.trips.needsReauth()) return;
        t.stopPromptShown = true;
        new AlertDialog.Builder(t.context)
                .setTitle(R.string.trip_share_stop)
                .setMessage(R.string.trip_share_signed_out)
                .setPositiveButton(R.string.trip_share_stop, (d, w) -> { t.trips.finishTrip(true, true, false, false); refreshAll(t); })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static void resetPollingState(TripTracker t) {
        t.stopPromptShown = false;
        refreshAll(t);
    }

    /** Ends the pending refresh; a running trip's 30 s cycle starts over from now. */
    static void restartPolling(TripTracker t) {
        t.pollHandler.removeCallbacks(t.refresher);
        if (isActive(t)) t.pollHandler.postDelayed(t.refresher, 30000L);
    }

    /**
     * A photo read for the trip: added at its own place (else where the rider is now) to the trip it
     * was picked for, if that trip still runs.
     */
    static void onPhotoRead(TripTracker t, TripPhotos.PhotoInfo info, boolean active, String key, boolean savedToGallery) {
        Location here = t.host.locationProvider.getLastLocation();
        boolean placed = info != null && (info.hasLocation() || here != null);
        if (!placed || !active || !t.trips.isTripActive() || !key.equals(String.valueOf(t.trips.getStartedAt()))) {
            DMDApplication.showMessage(t.context.getString(R.string.trip_share_photo_refused));
            return;
        }
        t.trips.addPhoto(info.hasLocation() ? info.lat : here.getLatitude(), info.hasLocation() ? info.lng : here.getLongitude(),
                "", info.data, info.timeMs);
        DMDApplication.showMessage(t.context.getString(R.string.trip_share_photo_added));
    }

    @Override public void onIdle() { refreshAll(this); }
    @Override public void onViewers(int count) { refreshAll(this); }
    @Override public void onPendingChanged(int points, int events, boolean stalled) { }
    @Override public void onTripUpdated(JSONObject trip) { refreshAll(this); }
    @Override public void onStateChanged(TripShareManager.TripState state) { refreshAll(this); }
    @Override public void onEndedByServer(String reason, String detail) { refreshAll(this); }
    @Override public void onChatChanged() { }
    @Override public void onStartRefused(String message, String error) { DMDApplication.showMessage(message != null ? message : error); }
}

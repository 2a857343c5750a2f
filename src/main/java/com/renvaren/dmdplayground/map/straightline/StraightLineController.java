package com.renvaren.dmdplayground.map.straightline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.map.directline.DirectLineStyles;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.map.Map;

/**
 * Owns one straight-lines course, persists it and translates it into the overlay layers of the map.
 *
 * <p>The layers show the remaining stops, the current leg from its start to the next stop, and a
 * line from the rider to the next stop with an outline and a distance label.</p>
 */
public final class StraightLineController {

	private static final String TAG = "StraightLines";
	private static final String PREFS = "straight_lines";
	private static final String KEY_COURSE = "course";
	private static final String KEY_ARRIVAL = "arrival_m";

	/** Minimum time between two redraws of the lines within the same leg. */
	private static final long REDRAW_MIN_MILLIS = 750;
	/** Minimum movement of the rider in meters before a redraw within the same leg. */
	private static final double REDRAW_MOVED_M = 2.0;

	/** Orange of the lines and the label. */
	private static final int LINE_COLOR = 0xFFFFB300;

	public interface CourseListener {
		/** The course changed - a new course was started, it was stepped back or forward, or it was cleared. `null` means no course. */
		void onCourseChanged(StraightLineCourse course);
		/** Progress update after a new position. */
		void onProgress(StraightLineCourse course, StraightLineCourse.Progress progress, float completionPercent);
		/** A point was just reached (arrival radius entered). */
		void onStopReached(StraightLineCourse course, StraightLineCourse.Progress progress);
	}

	public final Context context;
	public final SharedPreferences prefs;

	public StraightLineCourse course;

	public Map map;
	public PathLayer routeLayer;
	public PathLayer legLayer;
	public PathLayer lineLayer;
	public PathLayer outlineLayer;
	public PathLayer labelLayer;
	public float density = 1f;

	public CourseListener listener;
	public Runnable onCreated;

	public int lastIndex = -1;
	public double lastLat = Double.NaN, lastLon = Double.NaN;
	public long lastUpdateMillis = 0;
	public double currentLat = Double.NaN, currentLon = Double.NaN;
	public String lastLabel;
	public boolean lastBold;

	public StraightLineController (Context context) {
		// Only the application context is kept, so the controller holds no reference to the
		// calling screen.
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		try {
			String json = prefs.getString(KEY_COURSE, null);
			course = json != null ? StraightLineCourse.fromJson(new JSONObject(json)) : null;
			// A course that was stored as finished is not resumed. An unreadable one is logged and
			// dropped.
			if (course != null && course.isFinished()) course = null;
		}
		catch (Exception e) {
			Log.w(TAG, "stored course unreadable, dropped", e);
			course = null;
		}
	}


	public StraightLineCourse getCourse () {
		return course;
	}

	public boolean hasCourse () {
		return course != null;
	}

	public int getArrivalRadius () {
		return StraightLineCourse.clampArrivalRadius(prefs.getInt(KEY_ARRIVAL,
				StraightLineCourse.DEFAULT_ARRIVAL_RADIUS_M));
	}


	public void setListener (CourseListener listener) {
		this.listener = listener;
	}

	/**
	 * (Re)attaches the controller to a map view. Needs to be called with the possibly newly
	 * inflated map view.
	 *
	 * @param onCreated invoked after the layers were created
	 */
	public void attachMap (Map map, float screenDensity, Runnable onCreated) {
		// Only the references are dropped for a different map view; nothing is removed from the
		// old view. The next draw creates fresh layers on the new one.
		if (this.map != null && this.map != map) clearLayers();

		this.map = map;
		this.density = screenDensity > 0 ? screenDensity : 1f;
		this.onCreated = onCreated;
		// Resetting the throttle and the leg index makes the next position redraw everything.
		lastUpdateMillis = 0;
		lastIndex = -1;
	}

	public void release () {
		removeLayers();
		map = null;
		this.listener = null;
	}


	/** Starts a fresh course. */
	public boolean startCourse (List<StraightLineCourse.Stop> stops, int arrivalRadius,
								double riderLat, double riderLon) {
		StraightLineCourse fresh = StraightLineCourse.create(stops, arrivalRadius, riderLat, riderLon);
		if (fresh == null) return false;

		// The clamped radius becomes the stored default returned by getArrivalRadius.
		setArrivalRadius(arrivalRadius);
		course = fresh;
		currentLat = riderLat;
		currentLon = riderLon;
		saveCourse();
		if (listener != null) listener.onCourseChanged(course);
		updatePosition(riderLat, riderLon, 0);
		return true;
	}

	/** Throws away the course and all of its lines. */
	public void clearCourse () {
		if (course == null) return;
		course = null;
		// Removing the stored course keeps it from being restored on the next start.
		prefs.edit().remove(KEY_COURSE).apply();
		removeLayers();
		if (listener != null) listener.onCourseChanged(null);
	}

	public void setArrivalRadius (int meters) {
		prefs.edit().putInt(KEY_ARRIVAL, StraightLineCourse.clampArrivalRadius(meters)).apply();
	}


	/**
	 * Feeds a new gps position. Advances the course, redraws the lines and notifies the listener.
	 */
	public void updatePosition (double lat, double lon, float completionPercent) {
		currentLat = lat;
		currentLon = lon;

		StraightLineCourse c = course;
		if (c == null) return;

		StraightLineCourse.Progress progress = c.update(lat, lon);
		// The course is persisted only when a stop is reached or stepped over, so a restart
		// resumes at the right next stop.
		if (progress.reachedIndex >= 0) {
			saveCourse();
			lastUpdateMillis = 0; // a reached stop draws immediately
		}

		drawProgress(c, progress);

		if (listener != null) {
			// onStopReached always comes before onProgress for the same position.
			if (progress.reachedIndex >= 0) listener.onStopReached(c, progress);
			listener.onProgress(c, progress, completionPercent);
		}
	}

	/** Progress at the last known position. */
	public StraightLineCourse.Progress getProgress () {
		return course != null && !Double.isNaN(currentLat)
				? course.currentProgress(currentLat, currentLon) : null;
	}

	/** Jumps one point back - for points entered by mistake. */
	public boolean previousStop () {
		// A known rider position is required because the new leg starts there. It stays NaN until
		// the first updatePosition.
		if (course == null || Double.isNaN(currentLat)) return false;
		if (!course.stepBack(currentLat, currentLon)) return false;
		onCourseChanged();
		return true;
	}

	/** Skips to the next point - without entering the arrival radius. */
	public boolean nextStop () {
		if (course == null || Double.isNaN(currentLat)) return false;
		if (!course.stepForward(currentLat, currentLon)) return false;
		onCourseChanged();
		return true;
	}

	public final void onCourseChanged () {
		saveCourse();
		if (listener != null) listener.onCourseChanged(course);
		lastUpdateMillis = 0;
		// This re-runs update at the same position. If the rider already stands within the radius
		// of the new next stop, that stop is reached again at once.
		updatePosition(currentLat, currentLon, 0);
	}


	public final void saveCourse () {
		if (course == null) return;
		try {
			prefs.edit().putString(KEY_COURSE, course.toJson().toString()).apply();
		}
		catch (Exception e) {
			Log.w(TAG, "could not store the course", e);
		}
	}


	/**
	 * Redraws the lines (throttled) - remaining stops, leg, the line to the next stop and the label.
	 */
	public final void drawProgress (StraightLineCourse c, StraightLineCourse.Progress progress) {
		if (map == null) return;

		// A finished course shows no lines, so the layers are removed on every update.
		if (c.isFinished()) {
			removeLayers();
			return;
		}

		long now = SystemClock.uptimeMillis();
		boolean legChanged = progress.nextIndex != lastIndex;

		// Within one leg, a redraw needs at least 750 ms since the last one and at least 2 m of
		// movement. A leg change bypasses both checks.
		if (!legChanged && now - lastUpdateMillis < REDRAW_MIN_MILLIS) return;
		if (!legChanged && !Double.isNaN(lastLat) &&
				StraightLineCourse.distance(lastLat, lastLon, currentLat, currentLon) < REDRAW_MOVED_M) return;

		lastUpdateMillis = now;

		try {
			boolean created = createLayers();
			StraightLineCourse.Stop nextStop = c.currentStop();

			// The route and leg lines change only with the leg or after the layers were newly
			// created.
			if (legChanged || created) {
				// the remaining stops, starting at the next one
				List<GeoPoint> route = new ArrayList<>();

				List<StraightLineCourse.Stop> stops = c.getStops();

				for (int i = progress.nextIndex; i < stops.size(); i++) {
					StraightLineCourse.Stop stop = stops.get(i);
					route.add(new GeoPoint(stop.lat, stop.lon));
				}

				// With only the last stop left there is no route line, so the layer is emptied.
				if (route.size() >= 2) {
					routeLayer.setPoints(route);
				} else {
					routeLayer.clearPath();
				}

				List<GeoPoint> leg = new ArrayList<>(2);
				leg.add(new GeoPoint(c.getLegLat(), c.getLegLon()));
				leg.add(new GeoPoint(nextStop.lat, nextStop.lon));

				legLayer.setPoints(leg);

				lastIndex = progress.nextIndex;
			}

			// the label style is only rebuilt when its text or orientation changes
			String text = UnitUtils.formatDistance(progress.distanceToNext / 1000d);
			boolean bold = DirectLineStyles.isUpsideDown((float) progress.bearing);
			// Rebuilding the style only on a change of text or flag avoids a new style on every
			// position.
			if (!text.equals(lastLabel) || bold != lastBold) {
				labelLayer.setStyle(
						DirectLineStyles.textStyle(context, text, bold, density, LINE_COLOR)
				);
				lastLabel = text;
				lastBold = bold;
			}

			// the line from the rider to the next stop
			List<GeoPoint> riderLeg = new ArrayList<>(2);
			riderLeg.add(new GeoPoint(currentLat, currentLon));
			riderLeg.add(new GeoPoint(nextStop.lat, nextStop.lon));
			lineLayer.setPoints(riderLeg);
			outlineLayer.setPoints(riderLeg);
			labelLayer.setPoints(riderLeg);

			lastLat = currentLat;
			lastLon = currentLon;

			// Runs only once the new layers already hold their points.
			if (created && onCreated != null) onCreated.run();

			map.updateMap(true);
		}
		catch (Exception e) {
			Log.w(TAG, "draw failed", e);
		}
	}


	/** @return true when the layers were created just now */
	public final boolean createLayers () {
		// outlineLayer serves as the marker that all five layers exist.
		if (outlineLayer != null) return false;

		routeLayer = new PathLayer(map, DirectLineStyles.buildStyle(
				2.45f, 0xB3FFB300, 0, false, density));
		legLayer = new PathLayer(map, DirectLineStyles.buildStyle(
				3.85f, LINE_COLOR, 0, false, density));

		lineLayer = new PathLayer(map, DirectLineStyles.lineStyle(7f, density));
		outlineLayer = new PathLayer(map, DirectLineStyles.outlineStyle(LINE_COLOR, 7f, density));
		labelLayer = new PathLayer(map, DirectLineStyles.textStyle(context,
                "", true, density, LINE_COLOR));
		// These values match the style just built, so an empty label with the same flag is not
		// rebuilt.
		lastLabel = "";
		lastBold = true;

		map.layers().add(routeLayer);
		map.layers().add(legLayer);

		map.layers().add(lineLayer);
		map.layers().add(outlineLayer);
		map.layers().add(labelLayer);

		return true;
	}

	public final void clearLayers () {
		routeLayer = null;
		legLayer = null;

		lineLayer = null;
		outlineLayer = null;
		labelLayer = null;
		// A null label and index -1 force the label, route and leg to be rebuilt after the layers
		// are recreated.
		lastLabel = null;
		lastIndex = -1;
		lastLat = Double.NaN;
		lastLon = Double.NaN;
	}

	public final void removeLayers () {
		if (map != null && outlineLayer != null) {
			// Failures while removing are ignored, and the references are cleared in any case.
			try {
				map.layers().remove(routeLayer);
				map.layers().remove(legLayer);

				map.layers().remove(lineLayer);
				map.layers().remove(outlineLayer);
				map.layers().remove(labelLayer);
				map.updateMap(true);
			}
			catch (Exception ignored) {

			}
		}
		clearLayers();
	}

}

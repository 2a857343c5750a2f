package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Enriches route instructions with OSM metadata: road names, refs, destinations, turn lanes, speed limits, and surface types. All tile lookups of one call share a
 * single reader cache.
 */
public class InstructionEnricher {

	public final TileSourceProvider tileSources;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Every enrichAsync call queues here; stateCache and previousSources are only consistent when
	 * accessed from this one thread.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Snapshot of each instruction's neighbour state, keyed by instruction.
	 * Weak keys keep stale entries from pinning instructions after they leave the list.
	 */
	public final Map<RouteInstruction, InstructionSnapshot> stateCache = new WeakHashMap<>();
	/**
	 * The tile-source list the cache was built against (cleared as a whole when it changes).
	 */
	public List previousSources = Collections.emptyList();

	public InstructionEnricher(TileSourceProvider tileSources) {
		this.tileSources = tileSources;
	}

	/**
	 * @return true for maneuvers other than roundabout, destination and straight.
	 */
	public static boolean canEnrich(RouteInstruction.TurnType type) {
		return isTurnManeuver(type);
	}

	/**
	 * Applies junction-level enrichment to an instruction using the nearest road match at the given location. Each flag selects a field to apply.
	 *
	 * @param reader                  tile reader cache.
	 * @param sources                 available tile data sources.
	 * @param instruction             the instruction to enrich.
	 * @param lat                     latitude to match.
	 * @param lon                     longitude to match.
	 * @param needsTurnLanes          apply turn:lanes to the instruction.
	 * @param needsJunctionRef        apply junction:ref to the instruction note.
	 * @param needsDestinationRef     apply destination:ref to the instruction towards.
	 * @param needsDestination        apply destination text to the instruction destination field.
	 * @param supportsDirectionalLane whether exit maneuvers may fall back to an exit-road lookup for turn lanes.
	 */
	public static void applyRoutingTags(TileReader.ReaderCache reader, List sources, RouteInstruction instruction, double lat, double lon, boolean needsTurnLanes, boolean needsJunctionRef, boolean needsDestinationRef,
	                                    boolean needsDestination, boolean supportsDirectionalLane) {
		PointTagLookup.GpxPointBuilder road = PointTagLookup.matchRoad(reader, sources, lat, lon, Double.NaN, false, Double.NaN, Double.NaN);
		if (road == null || !road.found) return;
		Map<String, String> tags = road.tags;

		if (needsTurnLanes) {
			// Heading runs from the match location toward the instruction position.
			double headingRad = bearingDegrees(lat, lon, instruction.getStartOffset(), instruction.getEndOffset());
			boolean fwd = isSameHeading(headingRad, road.bearing);
			List<String> turnLanes = parseTurnLanes(tags, fwd);

			// For exit instructions without usable lanes, retry with an exit-road lookup.
			if ((turnLanes == null || turnLanes.size() < 2) && supportsDirectionalLane && (instruction.getTurnType() == RouteInstruction.TurnType.EXIT_LEFT || instruction.getTurnType() == RouteInstruction.TurnType.EXIT_RIGHT)) {
				PointTagLookup.GpxPointBuilder exitRoad = PointTagLookup.matchExitRoad(reader, sources, lat, lon, instruction.getStartOffset(), instruction.getEndOffset());
				if (exitRoad != null && exitRoad.found) {
					fwd = isSameHeading(headingRad, exitRoad.bearing);
					turnLanes = parseTurnLanes(exitRoad.tags, fwd);
				}
			}

			// A single-lane result is discarded. At least two lanes are needed to set sub-steps.
			if (turnLanes != null && turnLanes.size() >= 2) {
				instruction.setSubSteps(turnLanes);
			}
		}

		if (needsJunctionRef) {
			String jRef = tags.get("junction:ref");
			if (jRef != null && !jRef.isEmpty()) {
				instruction.setNote(jRef);
			}
		}

		if (needsDestinationRef) {
			String destRef = tags.get("destination:ref");
			if (destRef != null && !destRef.isEmpty()) {
				instruction.setTowards(destRef);
			}
		}

		if (needsDestination) {
			String dest = tags.get("destination");
			if (dest != null && !dest.isEmpty()) {
				instruction.setDestination(dest);
			}
		}
	}

	/**
	 * Returns the compass bearing in degrees (0–360, measured clockwise from north) from (lat1, lon1) toward (lat2, lon2).
	 */
	public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);
		double deltaLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(deltaLon) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLon);
		double deg = Math.toDegrees(Math.atan2(y, x));
		// The result is in [0, 360). For example, (0,0) to (0,1) gives 90, and (0,0) to (1,0)
		// gives 0.
		return deg < 0 ? deg + 360 : deg;
	}

	/**
	 * Returns true when {@code instructionBearing} and {@code wayBearing} point in the same direction along the road, within a 90° tolerance. Always returns true when
	 * {@code wayBearing} is NaN.
	 */
	public static boolean isSameHeading(double instructionBearing, double wayBearing) {
		if (Double.isNaN(wayBearing)) return true;
		double diff = Math.abs(instructionBearing - wayBearing);
		// Wraps around north, e.g. 350 against 10 gives 340, then 20, which counts as the same
		// heading. Exactly 90 also counts.
		if (diff > 180) diff = 360 - diff;
		return diff <= 90;
	}

	/**
	 * Parses OSM turn-lane tags from a resolved way's tag map, choosing the direction-appropriate tag based on whether the instruction heading matches the way's
	 * forward direction.
	 * <ul>
	 * <li>For oneway=yes/1 ways: reads turn:lanes (applies regardless of heading).</li>
	 * <li>Bidirectional ways going forward: reads turn:lanes:forward, falling back to plain turn:lanes.</li>
	 * <li>Bidirectional ways going backward: reads turn:lanes:backward only.</li>
	 * </ul>
	 *
	 * @param tags tag map of the matched way.
	 * @param fwd  true when the instruction heading matches the way's node order.
	 * @return a list of lane strings, or {@code null} when no turn lane tags exist for the applicable direction.
	 */
	public static List<String> parseTurnLanes(Map<String, String> tags, boolean fwd) {
		if (tags == null) return null;
		String raw;
		if ("yes".equals(tags.get("oneway")) || "1".equals(tags.get("oneway"))) {
			raw = tags.get("turn:lanes");
		} else if (fwd) {
			raw = tags.get("turn:lanes:forward");
			if (raw == null || raw.isEmpty()) raw = tags.get("turn:lanes");
		} else {
			raw = tags.get("turn:lanes:backward");
		}
		if (raw == null || raw.isEmpty()) return null;
		// A limit of -1 keeps trailing empty lanes, so "left|through|" gives [left, through,
		// none].
		String[] parts = raw.split("\\|", -1);
		if (parts.length == 0) return null;
		List<String> result = new ArrayList<>(parts.length);
		for (String part : parts) {
			String trimmed = part == null ? "" : part.trim();
			result.add(trimmed.isEmpty() ? "none" : trimmed);
		}
		return result;
	}

	/**
	 * Parses an OSM maxspeed tag value and converts it to km/h, returning the result rounded to the nearest integer. Returns 0 when the value is absent, empty, or
	 * unparseable.
	 * <p>
	 * Handled formats:
	 * <ul>
	 * <li>Bare number: {@code "50"} → 50</li>
	 * <li>km/h (explicit): {@code "50 km/h"}, {@code "50kmh"}, {@code "50kph"} → 50</li>
	 * <li>mph: {@code "30 mph"} → 48 (rounded from 48.28 km/h)</li>
	 * <li>walk: treated as 7 km/h</li>
	 * <li>none / absent: returns 0 (no posted limit)</li>
	 * </ul>
	 *
	 * @param raw the raw value of the OSM {@code maxspeed} tag, or null.
	 * @return the speed limit in km/h, or 0 when the limit is unknown or unlimited.
	 */
	public static int parseMaxSpeed(String raw) {
		if (raw == null) return 0;
		// Locale.ROOT keeps "MPH" lowercasing the same on every device locale.
		String s = raw.trim().toLowerCase(Locale.ROOT);
		if (s.isEmpty() || s.equals("none")) return 0;
		if (s.equals("walk")) return 7;
		try {
			if (s.endsWith("mph")) {
				double mph = Double.parseDouble(s.substring(0, s.length() - 3).trim());
				// For example, "30 mph" gives 30 × 1.609344 = 48.28, which rounds to 48. Half
				// values round up, so "50.5" gives 51.
				return (int) Math.round(mph * 1.609344);
			}
			if (s.endsWith("km/h") || s.endsWith("kmh") || s.endsWith("kph")) {
				int unitLen = s.endsWith("km/h") ? 4 : 3;
				return (int) Math.round(Double.parseDouble(s.substring(0, s.length() - unitLen).trim()));
			}
			return (int) Math.round(Double.parseDouble(s));
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	public static boolean hasSameElements(List<?> a, List<?> b) {
		// Compares elements by identity, in order. Equal but distinct source objects, or the same
		// sources reordered, count as a change and clear stateCache.
		if (a.size() != b.size()) return false;
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) != b.get(i)) return false;
		}
		return true;
	}

	/**
	 * @return true for maneuvers other than roundabout, destination and straight.
	 */
	public static boolean isTurnManeuver(RouteInstruction.TurnType type) {
		// A null type is treated as a turn.
		return type != RouteInstruction.TurnType.ROUNDABOUT && type != RouteInstruction.TurnType.DESTINATION && type != RouteInstruction.TurnType.STRAIGHT;
	}

	/**
	 * Result callback invoked on the main thread after tile-based enrichment is applied.
	 */
	public interface InstructionsCallback {
		void onInstructionsReady(List<RouteInstruction> instructions);
	}

	/**
	 * Snapshot of the state that {@link #enrichInstructions} reads for an instruction: its location flags and the neighbour references that can influence it.
	 * Neighbours are held via {@link WeakReference} so the cache never keeps a dropped or replaced instruction alive.
	 */
	public static final class InstructionSnapshot {
		public final int flags;
		public final WeakReference<RouteInstruction> previousRef;
		public final WeakReference<RouteInstruction> nextRef;

		public InstructionSnapshot(int flags, RouteInstruction previous, RouteInstruction next) {
			this.flags = flags;
			this.previousRef = previous != null ? new WeakReference<>(previous) : null;
			this.nextRef = next != null ? new WeakReference<>(next) : null;
		}

		/**
		 * The next instruction matters for drop candidates and for turns without a "to" location; otherwise it is recorded as {@code null}.
		 */
		public static RouteInstruction relevantNext(RouteInstruction instruction, RouteInstruction next) {
			// This must mirror what the loop reads. Next is used for the heading of a turn without
			// a "to" location, and for the roundabout check on drop candidates.
			return isDropCandidate(instruction) || (canEnrich(instruction.getTurnType()) && !instruction.hasTo()) ? next : null;
		}

		/**
		 * The previous instruction matters only for drop candidates; otherwise it is recorded as {@code null}.
		 */
		public static RouteInstruction relevantPrevious(RouteInstruction instruction, RouteInstruction previous) {
			return isDropCandidate(instruction) ? previous : null;
		}

		public static boolean refMatches(WeakReference<RouteInstruction> ref, RouteInstruction current) {
			// A null ref matches only a null current. A cleared weak reference never matches, so a
			// collected neighbour forces a re-evaluation.
			return ref == null ? current == null : ref.get() == current && current != null;
		}

		public static InstructionSnapshot create(RouteInstruction instruction, RouteInstruction previous, RouteInstruction next) {
			return new InstructionSnapshot(computeFlags(instruction), relevantPrevious(instruction, previous), relevantNext(instruction, next));
		}

		public static int computeFlags(RouteInstruction instruction) {
			// Bits 1, 2, 4, 8 and 16 record which locations are present. Gaining or losing any of
			// them invalidates the cached snapshot.
			return (instruction.hasLocation() ? 1 : 0) | (instruction.hasFromLocation() ? 2 : 0) | (instruction.hasTo() ? 4 : 0) | (instruction.hasVia() ? 8 : 0) | (instruction.hasPoint() ? 16 : 0);
		}

		public static boolean isDropCandidate(RouteInstruction instruction) {
			// Must stay the same test as the slight-turn condition in enrichInstructions, or
			// cached snapshots will ignore neighbours that the drop decision reads.
			return TurnFilter.isSlightTurn(instruction) && !instruction.hasAlternate();
		}

		public boolean matches(RouteInstruction instruction, RouteInstruction previous, RouteInstruction next) {
			// Neighbours are compared by identity only. A change inside a neighbour that stays the
			// same object does not invalidate the snapshot.
			return flags == computeFlags(instruction) && refMatches(previousRef, relevantPrevious(instruction, previous)) && refMatches(nextRef, relevantNext(instruction, next));
		}
	}

	/**
	 * Provides the tile data sources for lookups.
	 */
	public interface TileSourceProvider {
		List getTileSources();
	}

	/**
	 * Enriches instructions asynchronously.
	 *
	 * @param instructions the instructions to enrich.
	 * @param callback     called on the main thread when enrichment is complete.
	 */
	public void enrichAsync(List<RouteInstruction> instructions, InstructionsCallback callback) {
		if (instructions == null || instructions.isEmpty()) {
			if (callback != null) {
				// The callback gets the same list back, which may be null.
				mainHandler.post(() -> callback.onInstructionsReady(instructions));
			}
			return;
		}

		// The single-thread executor runs these passes one at a time. That keeps the
		// unsynchronised WeakHashMap and previousSources from being touched concurrently.
		executor.execute(() -> enrichInstructions(callback, instructions));
	}

	/**
	 * Performs instruction enrichment in one pass, opening the reader cache once, and runs all enrichment passes (road names, nearby feature flags, slight turn
	 * detection, turn lanes, and maxspeed) against the open tiles via {@link PointTagLookup#matchRoad} which returns the nearest matching tags.
	 *
	 * @param instructionsCallback the callback to notify when all tile lookups are complete.
	 * @param instructions         the instructions to be enriched using tile lookups.
	 */
	public final void enrichInstructions(InstructionsCallback instructionsCallback, List<RouteInstruction> instructions) {
		List sources = null;
		try {
			sources = tileSources.getTileSources();
		} catch (Exception e) {
			// A failing provider is treated like having no sources. The list is returned
			// unchanged.
			Log.e("InstructionEnricher", "Failed to get tile sources: " + e.getMessage());
		}

		if (sources == null || sources.isEmpty()) {
			Log.w("InstructionEnricher", "No tile sources available for enrichment");
			if (instructionsCallback != null) {
				mainHandler.post(() -> instructionsCallback.onInstructionsReady(instructions));
			}
			return;
		}

		// If the tile source list changed, any cached decisions were made against a different
		// data set, so discard them all rather than reuse stale results.
		if (!hasSameElements(sources, previousSources)) {
			stateCache.clear();
			// Copied so that later changes to the provider's list are not mistaken for the current
			// state.
			previousSources = new ArrayList<>(sources);
		}

		// One reader cache is shared by all tile lookups in this enrichment pass.
		TileReader.ReaderCache reader = new TileReader.ReaderCache();

		int enriched = 0;
		int skippedAlreadyEnriched = 0;
		int skippedCache = 0;
		try {
			for (int i = 0; i < instructions.size(); i++) {
				RouteInstruction instruction = instructions.get(i);
				RouteInstruction previous = i > 0 ? instructions.get(i - 1) : null;
				RouteInstruction next = i + 1 < instructions.size() ? instructions.get(i + 1) : null;

				// Skip all tile work when nothing that drives this instruction's
				// enrichment decision has changed since the last call.
				InstructionSnapshot cached = stateCache.get(instruction);
				// A hit skips everything below, including the nearby scan and the slight-turn drop
				// logic. So the snapshot must capture every input those steps read from the
				// instruction and its neighbours.
				if (cached != null && cached.matches(instruction, previous, next)) {
					skippedCache++;
					continue;
				}

				try {
					// Only null counts as missing here. Any one of these fields being set blocks
					// all name and tag copying below.
					boolean alreadyEnriched = (instruction.getName() != null || instruction.getRef() != null || instruction.getDestination() != null || instruction.getNote() != null || instruction.getExitNumber() != null || instruction.getExitInfo() != null);
					boolean hasMaxSpeed = instruction.isIndexed();

					if (alreadyEnriched && hasMaxSpeed) {
						skippedAlreadyEnriched++;
					} else {
						boolean isTurn = isTurnManeuver(instruction.getTurnType());
						double headingRad = Double.NaN;
						if (isTurn) {
							if (instruction.hasTo()) {
								// This value is in degrees, from the instruction's position toward
								// its "to" point. Without a "to" point, the next instruction is
								// used instead. The last instruction without one keeps NaN.
								headingRad = bearingDegrees(instruction.getStartOffset(), instruction.getEndOffset(), instruction.getToLatitude(), instruction.getToLongitude());
							} else if (i + 1 < instructions.size()) {
								RouteInstruction nextTurn = instructions.get(i + 1);
								headingRad = bearingDegrees(instruction.getStartOffset(), instruction.getEndOffset(), nextTurn.getStartOffset(), nextTurn.getEndOffset());
							}
						}
						boolean isExitManeuver = instruction.getTurnType() == RouteInstruction.TurnType.EXIT_LEFT || instruction.getTurnType() == RouteInstruction.TurnType.EXIT_RIGHT;

						double refLat = instruction.getStartOffset();
						double refLon = instruction.getEndOffset();
						// Roundabouts with a point are matched at that point. getPointEle is taken
						// as the heading unless it is NaN.
						if (instruction.getTurnType() == RouteInstruction.TurnType.ROUNDABOUT && instruction.hasPoint()) {
							refLat = instruction.getPointLat();
							refLon = instruction.getPointLon();
							double point_bearing = instruction.getPointEle();
							headingRad = Double.isNaN(point_bearing) ? bearingDegrees(instruction.getStartOffset(), instruction.getEndOffset(), refLat, refLon) : point_bearing;
						}

						// Via coordinates, when present on a turn, are passed along to bias the match.
						double viaLatForMatch = Double.NaN;
						double viaLonForMatch = Double.NaN;
						if (isTurnManeuver(instruction.getTurnType()) && instruction.hasVia()) {
							viaLatForMatch = instruction.getViaLatitude();
							viaLonForMatch = instruction.getViaLongitude();
						}

						PointTagLookup.GpxPointBuilder road = PointTagLookup.matchRoad(reader, sources, refLat, refLon, headingRad, isExitManeuver, viaLatForMatch, viaLonForMatch);
						if (road != null && road.found) {
							Map<String, String> tags = road.tags;
							if (!alreadyEnriched) {
								String name = tags.get("name");
								String ref = tags.get("ref");
								String destination = tags.get("destination");
								String destinationRef = tags.get("destination:ref");
								String junctionRef = tags.get("junction:ref");
								String surface = tags.get("surface");
								String trackType = tags.get("tracktype");
								if (name != null && !name.isEmpty()) instruction.setName(name);
								if (ref != null && !ref.isEmpty()) instruction.setRef(ref);
								if (destination != null && !destination.isEmpty()) instruction.setDestination(destination);
								if (destinationRef != null && !destinationRef.isEmpty()) instruction.setTowards(destinationRef);
								if (junctionRef != null && !junctionRef.isEmpty()) instruction.setNote(junctionRef);
								if (surface != null && !surface.isEmpty()) instruction.setExitNumber(surface);
								if (trackType != null && !trackType.isEmpty()) instruction.setExitInfo(trackType);
								String highwayType = tags.get("highway");
								instruction.setHighlighted(RouteSegmentUtils.isUnpaved(highwayType, surface, trackType));
							}
							if (!hasMaxSpeed) {
								int speedLimit = parseMaxSpeed(tags.get("maxspeed"));
								// Zero means unknown, none or unparseable, and negative values are
								// ignored. In those cases no limit is stored.
								if (speedLimit > 0) {
									instruction.setLegIndex(speedLimit);
								}
							}
						}
					}

					// Scan around the instruction unless both nearby flags are already set.
					if (!instruction.isMarkerNearby() || !instruction.isFeatureNearby()) {
						// The marker flag is only ever set, never cleared here.
						PointTagLookup.NearbyScan scan = PointTagLookup.scanNearby(reader, sources, instruction.getStartOffset(), instruction.getEndOffset(), 35.0);
						if (scan.markerFound) {
							instruction.setMarkerNearby(true);
						}
						if (scan.featureFound) {
							// Roundabouts never get the feature flag. A feature counts only within
							// 18.0 and when hasNearbyMatch finds nothing within 20.0 of it.
							if (instruction.getTurnType() != RouteInstruction.TurnType.ROUNDABOUT && scan.featureDistance <= 18.0 && !PointTagLookup.hasNearbyMatch(reader, sources, scan.featureLat, scan.featureLon, 20.0)) {
								instruction.setFeatureNearby(true);
							}
						}
					}

					if (instruction.hasLocation()) {
						boolean hasLanes = instruction.hasSubSteps();
						boolean needsTurnLanes = !hasLanes;
						// These needs are fixed before the first pass, so the second pass only
						// retries fields that were wanted and are still empty.
						boolean needsJunctionRef = instruction.getNote() == null || instruction.getNote().isEmpty();
						boolean needsDestinationRef = instruction.getTowards() == null || instruction.getTowards().isEmpty();
						boolean needsDestination = instruction.getDestination() == null || instruction.getDestination().isEmpty();
						if (!hasLanes || needsJunctionRef || needsDestinationRef || needsDestination) {
							applyRoutingTags(reader, sources, instruction, instruction.getLocationLat(), instruction.getLocationLon(), needsTurnLanes, needsJunctionRef, needsDestinationRef, needsDestination, true);
						}
						// Retry fields still missing at the from location.
						boolean stillNeedsTurnLanes = !hasLanes && !instruction.hasSubSteps();
						boolean stillNeedsJunctionRef = needsJunctionRef && (instruction.getNote() == null || instruction.getNote().isEmpty());
						boolean stillNeedsDestinationRef = needsDestinationRef && (instruction.getTowards() == null || instruction.getTowards().isEmpty());
						boolean stillNeedsDestination = needsDestination && (instruction.getDestination() == null || instruction.getDestination().isEmpty());
						if (instruction.hasFromLocation() && (stillNeedsTurnLanes || stillNeedsJunctionRef || stillNeedsDestinationRef || stillNeedsDestination)) {
							// The from-location pass disables the exit-road lane fallback.
							applyRoutingTags(reader, sources, instruction, instruction.getFromLat(), instruction.getFromLon(), stillNeedsTurnLanes, stillNeedsJunctionRef, stillNeedsDestinationRef, stillNeedsDestination, false);
						}
					}

					// This runs after enrichment because signposting can depend on the
					// destination, towards and lanes just filled in. Restoring also revokes the
					// clustered mark.
					if (instruction.isDropped() && TurnFilter.isSignposted(instruction)) {
						instruction.setDropped(false);
						instruction.setClustered(false);
						Log.d("InstructionEnricher", "Slight-turn RESTORED (signposted, clustered mark revoked) at " + instruction.getStartOffset() + "," + instruction.getEndOffset() + " [dest=" + instruction.getDestination() + " destRef=" + instruction.getTowards() + " lanes=" + instruction.hasSubSteps() + "]");
					}

					if (TurnFilter.isSlightTurn(instruction) && !instruction.hasAlternate()) {
						RouteInstruction previousTurn = i > 0 ? instructions.get(i - 1) : null;
						boolean nextIsRoundabout = i + 1 < instructions.size() && instructions.get(i + 1).getTurnType() == RouteInstruction.TurnType.ROUNDABOUT;
						boolean previousIsRoundabout = previousTurn != null && previousTurn.getTurnType() == RouteInstruction.TurnType.ROUNDABOUT;
						boolean nearRoundabout = nextIsRoundabout || previousIsRoundabout;
						if (TurnFilter.isSignposted(instruction)) {
							Log.d("InstructionEnricher", "Slight-turn KEEP (signposted) at " + instruction.getStartOffset() + "," + instruction.getEndOffset() + " [dest=" + instruction.getDestination() + " destRef=" + instruction.getTowards() + "]");
						} else if (TurnFilter.classifyRoadChange(previousTurn != null ? previousTurn.getRef() : null, previousTurn != null ? previousTurn.getName() : null, instruction.getRef(), instruction.getName()) == TurnFilter.Decision.KEEP && !nearRoundabout) {
							Log.d("InstructionEnricher", "Slight-turn KEEP (road change) at " + instruction.getStartOffset() + "," + instruction.getEndOffset() + " [road ref=" + instruction.getRef() + " name=" + instruction.getName() + "]");
						} else {
							// A slight turn at a point with fewer than three connected ways is only a curve.
							int junctionDegree = PointTagLookup.junctionDegree(reader, sources, instruction.getStartOffset(), instruction.getEndOffset());
							// A negative degree keeps the turn.
							if (junctionDegree >= 0 && junctionDegree < 3) {
								instruction.setDropped(true);
								Log.d("InstructionEnricher", "Slight-turn DROP (curve, junctionDegree=" + junctionDegree + ") at " + instruction.getStartOffset() + "," + instruction.getEndOffset() + " [road ref=" + instruction.getRef() + " name=" + instruction.getName() + "]");
							} else {
								Log.d("InstructionEnricher", "Slight-turn KEEP (junctionDegree=" + junctionDegree + ") at " + instruction.getStartOffset() + "," + instruction.getEndOffset() + " [road ref=" + instruction.getRef() + " name=" + instruction.getName() + "]");
							}
						}
					}

					if (instruction.isEnriched()) {
						enriched++;
					}
					// Cache the decision only when tiles cover the instruction's location.
					if (!reader.findTiles(sources, instruction.getStartOffset(), instruction.getEndOffset()).isEmpty()) {
						stateCache.put(instruction, InstructionSnapshot.create(instruction, previous, next));
					}
				} catch (Exception e) {
					Log.w("InstructionEnricher", "Failed to enrich instruction at " + instruction.getStartOffset() + "," + instruction.getEndOffset() + ": " + e.getMessage());
				}
			}
		} finally {
			// Closed even if the loop throws; the reader is shared by every lookup of this call.
			reader.close();
		}

		// The denominator counts only instructions that reached tile work, e.g. 10 instructions
		// with 2 already enriched and 3 cached gives "/5".
		Log.d("InstructionEnricher", "Enriched " + enriched + "/" + (instructions.size() - skippedAlreadyEnriched - skippedCache) + " instructions (" + skippedAlreadyEnriched + " already enriched, skipped; " + skippedCache + " looked up before)");

		// Post even if nothing was looked up, so the caller always gets the list back.
		if (instructionsCallback != null) {
			mainHandler.post(() -> instructionsCallback.onInstructionsReady(instructions));
		}
	}

}

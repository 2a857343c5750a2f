/*
 * For each entry of the static style list, queries the tile for matching features and keeps a
 * group only when the query finds something usable. Line categories take their stroke data from
 * the matching features' LineStyle, while symbols only need one matching point feature to appear.
 * The tag queries all go through queryFeatures, which turns "key=value" strings into a TagFilter.
 * The sea level is read from the first matching nosea area, or from tile.c() when there is none.
 */
package com.renvaren.dmdplayground.map.legend;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.Area;
import unnamed.Feature;
import unnamed.Geometry;
import unnamed.LineCap;
import unnamed.LineStyle;
import unnamed.PointFeature;
import unnamed.Tag;
import unnamed.TagFilter;
import unnamed.Tile;

/**
 * Builds the legend from a static list of surface, road and symbol styles, dropping styles that never appear.
 */
public abstract class LegendRules {

	/**
	 * Pairs a style with the lines found for it; symbol groups always carry an empty element list.
	 */
	public static final class LegendGroup {
		public final LegendStyle style;
		public final List<LegendLine> elements;

		public LegendGroup(final LegendStyle style, final List<LegendLine> elements) {
			this.style = style;
			this.elements = elements;
		}
	}

	/**
	 * Line styles leave symbolPath null, and symbol styles leave highways null; road and symbol
	 * styles store 0 as maxZoom. The stored zoom limits are not read by the queries, which use
	 * their own fixed zoom bands.
	 */
	public static final class LegendStyle {
		public final String name;
		public final LegendCategory category;
		public final int minZoom, maxZoom;
		public final String symbolPath;

		/**
		 * Each value is prefixed with "highway=" by lineLegend and tried in array order; only line
		 * categories read it.
		 */
		public final String[] highways;
		/**
		 * Each entry must be "key=value": queryFeatures splits at the first '=', and an entry
		 * without one makes substring(0, -1) throw.
		 */
		public final String[] tags;

		public LegendStyle(final String name, final LegendCategory category, final int minZoom, final int maxZoom, final String[] highways, final String[] tags, final String symbolPath) {
			this.name = name;
			this.category = category;
			this.minZoom = minZoom;
			this.maxZoom = maxZoom;
			this.highways = highways;
			this.tags = tags;
			this.symbolPath = symbolPath;
		}
	}

	/**
	 * Result of buildLegend: the sea level plus every group that matched, in style-list order.
	 */
	public static final class LegendLayer {
		public final int seaLevel;
		public final List<LegendGroup> groups;

		public LegendLayer(final int seaLevel, final List<LegendGroup> groups) {
			this.seaLevel = seaLevel;
			// The list is wrapped as a read-only view, so getLayers is the only way to get a
			// filtered copy.
			this.groups = Collections.unmodifiableList(groups);
		}

		/**
		 * Builds a new list on each call and keeps the original order; a category with no matches
		 * gives an empty list, never null.
		 */
		public List<LegendGroup> getLayers(LegendCategory category) {
			List<LegendGroup> layers = new ArrayList<>();
			for (LegendGroup group : groups) {
				if (group.style.category == category) {
					layers.add(group);
				}
			}
			return layers;
		}
	}

	/**
	 * outerColor and outerWidth stay 0 unless collectLines finds a following j style for this
	 * line.
	 */
	public static final class LegendLine {
		public int outerColor;
		public float outerWidth;
		public final int color;
		public final float width;
		public final float[] dashes;
		public final int dashPhase;
		public final int strokeCap;
		public final float miterLimit;
		public final boolean roundCap;

		public LegendLine(final LineStyle lineStyle) {
			this.color = lineStyle.h;
			this.width = lineStyle.g;
			this.dashes = lineStyle.x;
			// The phase is kept only for dashed styles. An undashed style always gets 0.
			this.dashPhase = this.dashes != null ? lineStyle.o : 0;
			this.strokeCap = lineStyle.p;
			this.miterLimit = lineStyle.q;
			// Only the ROUND cap type sets this flag; every other type gives false, while the raw
			// p value is kept separately in strokeCap.
			this.roundCap = lineStyle.i == LineCap.LineCapType.ROUND;
		}
	}

	public enum LegendCategory {
		SURFACES,
		ROADS,
		SYMBOLS;

		LegendCategory() {
		}

		/**
		 * Returns a new array on each call, so a caller may change it without affecting other
		 * callers.
		 */
		public static LegendCategory[] all() {
			return new LegendCategory[]{SURFACES, ROADS, SYMBOLS};
		}
	}

	/**
	 * Looks only at zoom 16, and skips matching features whose a() is not an Area. With no such
	 * feature the result comes from the tile itself.
	 */
	public static int getSeaLevel(final Tile tile) {
		final List<Feature> lands = queryFeatures(tile, Geometry.Type.POLY, 16, "natural=nosea");
		for (final Feature land : lands) {
			if (land.a() instanceof Area) {
				return ((Area) land.a()).g;
			}
		}

		return tile.c();
	}

	/**
	 * Splits each tag at its first '=', so "a=b=c" yields key "a" and value "b=c". The result is
	 * either a new mutable copy of the tile's array or, when the tile returns null, the shared
	 * immutable empty list.
	 */
	public static List<Feature> queryFeatures(final Tile tile, final Geometry.Type geomType, final int zoom, final String... tags) {
		final TagFilter filter = new TagFilter();
		for (String tag : tags) {
			final int sep = tag.indexOf('=');
			filter.a(new Tag(tag.substring(0, sep), tag.substring(sep + 1)));
		}

		final Feature[] features = tile.h(geomType, filter, zoom);

		if (features == null) {
			return Collections.emptyList();
		}

		final List<Feature> out = new ArrayList<>(features.length);
		Collections.addAll(out, features);
		return out;
	}

	/**
	 * Walks the styles in declaration order, so the groups come out as surfaces, then roads, then
	 * symbols, the same order the static block adds them.
	 */
	public static LegendLayer buildLegend(final Tile tile) {
		final List<LegendGroup> groups = new ArrayList<>();

		for (final LegendStyle style : styles) {
			final LegendGroup group = style.category == LegendCategory.SYMBOLS
				? symbolLegend(tile, style)
				: lineLegend(tile, style);

			// A null group means no usable feature was found at any tried zoom, so the style is
			// left out of the legend.
			if (group != null)
				groups.add(group);
		}

		return new LegendLayer(getSeaLevel(tile), groups);
	}

	/**
	 * Tries each highway in order and, within one, zoom 16 through 19, then stops at the first
	 * non-empty result. For unpaved_street it queries "highway=residential" plus "surface=unpaved"
	 * at 16, 17, 18 and 19 before moving on to "unclassified". The group therefore reflects only
	 * that first hit.
	 */
	public static LegendGroup lineLegend(final Tile tile, final LegendStyle style) {
		for (final String highway : style.highways) {
			// Slot 0 holds the highway tag and the style's own tags follow it, so every tag must
			// match together.
			final String[] filters = new String[1 + style.tags.length];
			filters[0] = "highway=" + highway;
			System.arraycopy(style.tags, 0, filters, 1, style.tags.length);

			for (int zoom = 16; zoom <= 19; zoom++) {
				final List<LegendLine> lines = collectLines(queryFeatures(tile, Geometry.Type.LINE, zoom, filters));

				// The list is non-empty only when at least one matching feature carries a
				// LineStyle whose j is false; j styles alone add nothing.
				if (!lines.isEmpty()) {
					return new LegendGroup(style, lines);
				}
			}
		}

		return null;
	}

	/**
	 * Searches zoom 17 through 19 and returns at the first feature whose a() is a PointFeature. No
	 * line data is collected, because a symbol entry only records that the symbol exists.
	 */
	public static LegendGroup symbolLegend(final Tile tile, final LegendStyle style) {
		for (int zoom = 17; zoom <= 19; zoom++) {
			for (final Feature feature : queryFeatures(tile, Geometry.Type.POINT, zoom, style.tags)) {
				if (!(feature.a() instanceof PointFeature)) {
					continue;
				}

				return new LegendGroup(style, Collections.emptyList());
			}
		}
		return null;
	}

	/**
	 * Shared by all five grade surface styles built through surfaceStyle.
	 */
	public static final String[] SURFACE_HIGHWAYS = {"track", "unclassified", "service", "path"};
	public static final String[] UNPAVED_HIGHWAYS = {"residential", "unclassified", "tertiary", "service"};

	/**
	 * Read-only once the static block finishes; its order is the order of the legend.
	 */
	public static final List<LegendStyle> styles;

	static {
		final List<LegendStyle> out = new ArrayList<>();

		out.add(surfaceStyle("stripe_red", ResourceIds2.stripeRedMinZoom, ResourceIds2.stripeRedMaxZoom, "tracktype=grade5"));
		out.add(surfaceStyle("stripe_orange", ResourceIds2.stripeOrangeMinZoom, ResourceIds2.stripeOrangeMaxZoom, "tracktype=grade4"));
		out.add(surfaceStyle("stripe_yellow", ResourceIds2.stripeYellowMinZoom, ResourceIds2.stripeYellowMaxZoom, "tracktype=grade3"));
		out.add(surfaceStyle("stripe_dark_green", ResourceIds2.stripeDarkGreenMinZoom, ResourceIds2.stripeDarkGreenMaxZoom, "tracktype=grade2"));
		out.add(surfaceStyle("stripe_green", ResourceIds2.stripeGreenMinZoom, ResourceIds2.stripeGreenMaxZoom, "tracktype=grade1"));
		// Has no extra tag, so any track feature matches it, whatever its tracktype.
		out.add(new LegendStyle("stripe_none", LegendCategory.SURFACES, ResourceIds2.stripeNoneMinZoom, ResourceIds2.stripeNoneMaxZoom, new String[]{"track"}, new String[0], null));
		out.add(new LegendStyle("unpaved_street", LegendCategory.SURFACES, ResourceIds2.unpavedStreetMinZoom, ResourceIds2.unpavedStreetMaxZoom, UNPAVED_HIGHWAYS, new String[]{"surface=unpaved"}, null));

		// Each road style uses its name as the only highway value and adds no tag, so any way of
		// that type matches.
		out.add(roadStyle("motorway", ResourceIds2.motorwayMinZoom));
		out.add(roadStyle("trunk", ResourceIds2.trunkMinZoom));
		out.add(roadStyle("primary", ResourceIds2.primaryMinZoom));
		out.add(roadStyle("secondary", ResourceIds2.secondaryMinZoom));
		out.add(roadStyle("tertiary", ResourceIds2.tertiaryMinZoom));
		out.add(roadStyle("residential", ResourceIds2.residentialMinZoom));
		out.add(roadStyle("unclassified", ResourceIds2.unclassifiedMinZoom));
		out.add(roadStyle("track", ResourceIds2.trackMinZoom));
		out.add(roadStyle("path", ResourceIds2.pathMinZoom));
		out.add(roadStyle("bridleway", ResourceIds2.bridlewayMinZoom));
		out.add(roadStyle("footway", ResourceIds2.footwayMinZoom));
		out.add(roadStyle("cycleway", ResourceIds2.cyclewayMinZoom));

		// Paths are stored as given for the legend consumer; matching uses only the trailing tag
		// argument.
		out.add(symbolStyle("fuel", ResourceIds2.fuelMinZoom, "symbols/transport/fuel.svg", "amenity=fuel"));
		out.add(symbolStyle("speed_camera", ResourceIds2.speedCameraMinZoom, "symbols/transport/speed_camera.svg", "highway=speed_camera"));
		out.add(symbolStyle("viewpoint", ResourceIds2.viewpointMinZoom, "symbols/custom/tourist/view_point.svg", "tourism=viewpoint"));
		out.add(symbolStyle("gate", ResourceIds2.gateMinZoom, "symbols/barrier/gate.svg", "barrier=gate"));

		out.add(symbolStyle("ford", ResourceIds2.fordMinZoom, "ele-res/s_ford.svg", "ford=fd_yes"));
		out.add(symbolStyle("campsite", ResourceIds2.campsiteMinZoom, "symbols/accommodation/camping.svg", "tourism=camp_site"));
		out.add(symbolStyle("parking", ResourceIds2.parkingMinZoom, "symbols/transport/parking.svg", "amenity=parking"));
		out.add(symbolStyle("peak", ResourceIds2.peakMinZoom, "symbols/peak.svg", "natural=peak"));

		styles = Collections.unmodifiableList(out);
	}

	public static LegendStyle surfaceStyle(final String name, final int minZoom, final int maxZoom, final String... tags) {
		return new LegendStyle(name, LegendCategory.SURFACES, minZoom, maxZoom, SURFACE_HIGHWAYS, tags, null);
	}

	/**
	 * maxZoom is fixed at 0 and the highway list holds just the style name.
	 */
	public static LegendStyle roadStyle(final String highway, final int minZoom) {
		return new LegendStyle(highway, LegendCategory.ROADS, minZoom, 0, new String[]{highway}, new String[0], null);
	}

	public static LegendStyle symbolStyle(final String name, final int minZoom, final String symbolPath, final String... tags) {
		return new LegendStyle(name, LegendCategory.SYMBOLS, minZoom, 0, null, tags, symbolPath);
	}

	/**
	 * Order matters. For features [base A, j style B, base C], the result has two lines: A takes
	 * B's h and g as its outer colour and width, and C keeps zeros. A j style that comes before
	 * any base line is dropped.
	 */
	public static List<LegendLine> collectLines(final List<Feature> features) {
		final List<LegendLine> lines = new ArrayList<>();

		for (final Feature feature : features) {
			if (!(feature.a() instanceof LineStyle)) {
				continue;
			}

			final LineStyle line = (LineStyle) feature.a();
			// A style with j false starts a new legend line.
			if (!line.j) {
				lines.add(new LegendLine(line));
			} else if (!lines.isEmpty()) {
				// an outline style decorates the line added just before it
				final LegendLine primary = lines.get(lines.size() - 1);
				primary.outerColor = line.h;
				primary.outerWidth = line.g;
			}
		}

		return lines;
	}
}

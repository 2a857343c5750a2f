package com.renvaren.dmdplayground.map.geopdf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads georeference information embedded in a PDF map file.
 *
 * <p>Two readers are tried in order on the first page:
 * <ol>
 *   <li><b>ISO 32000 Measure</b> &mdash; {@code /VP} viewports whose
 *       {@code /Measure} carries {@code /GPTS} (geographic points) and
 *       {@code /LPTS} (local points).</li>
 *   <li><b>TerraGo LGI</b> &mdash; {@code /LGIDict} entries describing
 *       {@code Neatline + Registration} pairs mapped through a
 *       {@code Projection} (geographic / TC / UT) on the WGS-84 ellipsoid.</li>
 * </ol>
 */
public abstract class GeoPdfReader {

    // ── output ────────────────────────────────────────────────────────────────

    /** Carries the parsed georeference alongside the document title. */
    public static final class GeoPdfResult {
        /** The parsed georeference data. */
        public final GeoReference georef;
        /** Document title from {@code /Info /Title}, or {@code null}. */
        public final String title;
        /** Which parser produced the result ("ISO 32000" or "TerraGo"). */
        public final String source;

        public GeoPdfResult(GeoReference georef, String title, String source) {
            this.georef = georef;
            this.title = title;
            this.source = source;
        }
    }

    // ── intermediate state ────────────────────────────────────────────────────

    public static final class PdfPageInfo {
        /** The page dictionary found during the page tree walk. */
        public Map pageDict;
        /** Page box (crop box clipped to the media box) in PDF points {@code [x0,y0,x1,y1]}. */
        public double[] bounds;
        /** Page rotation from {@code /Rotate}, in degrees. */
        public int rotation;
    }

    // ── entry points ──────────────────────────────────────────────────────────

    /**
     * Opens the PDF at {@code pdfFile} memory-mapped and extracts the
     * georeference + title metadata. Returns {@code null} if the file is too
     * large to map or carries no valid georeference.
     */
    public static GeoPdfResult loadGeoPdf(File pdfFile) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(pdfFile, "r");
             FileChannel channel = raf.getChannel()) {
            long len = channel.size();
            // A single mapped buffer cannot exceed Integer.MAX_VALUE bytes.
            if (len > Integer.MAX_VALUE) {
                return null;
            }
            ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, len);
            return parseGeoPdf(buf);
        }
    }

    /**
     * Extracts georeference + title metadata from an in-memory PDF.
     * Returns {@code null} if the bytes don't form a usable PDF or carry
     * no valid georeference.
     */
    public static GeoPdfResult parseGeoPdf(ByteBuffer pdfBytes) {
        PdfReader pdf;
        try {
            // A malformed PDF yields null rather than an exception, the same as a missing
            // georeference.
            pdf = new PdfReader(pdfBytes);
        } catch (PdfReader.PdfException e) {
            return null;
        }

        // Walk to the first page so we have a page box + /VP + /LGIDict.
        Map trailer = pdf.getTrailer();
        Map root = PdfReader.asMap(pdf.resolve(trailer.get("Root")));
        if (root == null) {
            return null;
        }
        PdfPageInfo pageInfo = findPage(pdf, PdfReader.asMap(pdf.resolve(root.get("Pages"))));
        if (pageInfo == null || pageInfo.pageDict == null) {
            return null;
        }

        // Document title from the info dictionary; a blank title counts as none.
        String title = null;
        Map info = PdfReader.asMap(pdf.resolve(trailer.get("Info")));
        if (info != null) {
            title = PdfReader.asString(pdf.resolve(info.get("Title")));
            // Surrounding whitespace is removed before the blank check.
            if (title != null) title = title.trim();
            if (title != null && title.isEmpty()) title = null;
        }

        // ISO 32000 viewports first.
        GeoReference g = parseViewports(pdf, pageInfo);
        // A viewport georeference that fails validation still lets the TerraGo reader try.
        if (g != null && isValid(g)) {
            return new GeoPdfResult(g, title, "ISO 32000");
        }
        // Fall back to TerraGo legacy GeoPDF.
        g = parseLgi(pdf, pageInfo);
        if (g != null && isValid(g)) {
            return new GeoPdfResult(g, title, "TerraGo");
        }
        return null;
    }

    /**
     * Follows the first usable kid at each level of the page tree (at most
     * 32 levels) until a page is reached, collecting inherited MediaBox,
     * CropBox and Rotate on the way. Cycles are stopped by an identity-based
     * visited set.
     */
    public static PdfPageInfo findPage(PdfReader pdf, Map rootNode) {
        PdfPageInfo info = new PdfPageInfo();
        Map node = rootNode;
        // Identity, not equals, is used, so distinct nodes with equal entries are not mistaken for
        // a revisit.
        Set<Map> visited = Collections.newSetFromMap(new IdentityHashMap<Map, Boolean>());
        double[] mediabox = null;
        double[] cropbox = null;
        Integer rotate = null;

        for (int depth = 0; node != null && depth < 32; depth++) {
            if (!visited.add(node)) break;
            double[] itemMediabox = toDoubleArray(pdf, node.get("MediaBox"));
            // Deeper nodes override inherited boxes, and only 4-number boxes are taken. Rotate is
            // likewise overridden by any numeric value.
            if (itemMediabox != null && itemMediabox.length == 4) mediabox = itemMediabox;
            double[] itemCropbox = toDoubleArray(pdf, node.get("CropBox"));
            if (itemCropbox != null && itemCropbox.length == 4) cropbox = itemCropbox;
            Object itemRotate = pdf.resolve(node.get("Rotate"));
            if (itemRotate instanceof Number) rotate = ((Number) itemRotate).intValue();

            Object type = pdf.resolve(node.get("Type"));
            Object kids = pdf.resolve(node.get("Kids"));
            List<Object> kidList = PdfReader.asList(kids);
            // A node without a /Kids array counts as the page even without /Type. A /Type /Page
            // node stops the walk even if it has kids.
            if (kidList == null || (type instanceof PdfReader.PdfName && ((PdfReader.PdfName) type).value.equals("Page"))) {
                info.pageDict = node;
                break;
            }
            // Descend into the first usable kid.
            Map next = null;
            for (Object k : kidList) {
                Map d = PdfReader.asMap(pdf.resolve(k));
                if (d != null) {
                    next = d;
                    break;
                }
            }
            // If no kid resolves to a dictionary, node becomes null and the walk ends with no
            // page.
            node = next;
        }

        if (info.pageDict == null) return null;
        // Without any MediaBox, US Letter in points is assumed (8.5 x 11 in at 72 pt/in).
        if (mediabox == null) mediabox = new double[]{0, 0, 612, 792};
        info.bounds = (cropbox != null) ? intersectBounds(cropbox, mediabox) : mediabox;
        info.rotation = (rotate != null) ? rotate : 0;
        return info;
    }

    public static double[] intersectBounds(double[] c, double[] m) {
        // Treat both as [minX, minY, maxX, maxY].
        double minX = Math.min(c[0], c[2]), maxX = Math.max(c[0], c[2]);
        double minY = Math.min(c[1], c[3]), maxY = Math.max(c[1], c[3]);
        double oX = Math.max(minX, Math.min(m[0], m[2])), oX2 = Math.min(maxX, Math.max(m[0], m[2]));
        double oY = Math.max(minY, Math.min(m[1], m[3])), oY2 = Math.min(maxY, Math.max(m[1], m[3]));
        // If there is no overlap, the media box is returned unchanged and unsorted. Otherwise, for
        // example, crop [0,0,100,100] and media [50,50,200,200] give [50,50,100,100].
        if (oX2 <= oX || oY2 <= oY) return m;
        return new double[]{oX, oY, oX2, oY2};
    }

    // ── ISO 32000 Measure (/VP) ───────────────────────────────────────────────

    public static GeoReference parseViewports(PdfReader pdf, PdfPageInfo pageInfo) {
        Map page = pageInfo.pageDict;
        Object vp = pdf.resolve(page.get("VP"));
        List<Object> vpList = PdfReader.asList(vp);
        // A single /VP dictionary is treated as a one-element list.
        if (vpList == null && PdfReader.asMap(vp) != null) {
            vpList = new ArrayList<Object>();
            vpList.add(vp);
        }
        if (vpList == null) return null;

        GeoReference bestGeo = null;
        double bestArea = -1;

        for (Object vpObj : vpList) {
            Map vpd = PdfReader.asMap(pdf.resolve(vpObj));
            if (vpd == null) continue;
            Map measure = PdfReader.asMap(pdf.resolve(vpd.get("Measure")));
            if (measure == null) continue;
            Object subtype = pdf.resolve(measure.get("Subtype"));
            // Only an explicit Name other than GEO is skipped; a missing or non-Name Subtype is
            // accepted.
            if (subtype instanceof PdfReader.PdfName && !((PdfReader.PdfName) subtype).value.equals("GEO")) continue;

            double[] vpBBox = toDoubleArray(pdf, vpd.get("BBox"));
            // A missing or malformed viewport BBox falls back to the page box.
            if (vpBBox == null || vpBBox.length != 4) vpBBox = pageInfo.bounds;
            double[] gpts   = toDoubleArray(pdf, measure.get("GPTS"));
            double[] bounds = toDoubleArray(pdf, measure.get("Bounds"));
            // The default is the four corners of the unit square. Fewer than 6 values cannot
            // outline an area.
            if (bounds == null || bounds.length < 6) bounds = new double[]{0, 0, 0, 1, 1, 1, 1, 0};
            double[] lpts   = toDoubleArray(pdf, measure.get("LPTS"));
            // Without LPTS, the GPTS are taken to match the Bounds points one for one.
            if (lpts == null) lpts = bounds;

            if (gpts == null) continue;

            GeoReference g = buildGeoReference(gpts, lpts, bounds, vpBBox,
                    pageInfo.bounds, pageInfo.rotation);
            if (g == null) continue;

            // The viewport covering the largest page area wins. Ties keep the first one found.
            double area = Math.abs((vpBBox[2] - vpBBox[0]) * (vpBBox[3] - vpBBox[1]));
            if (area > bestArea) {
                bestArea = area;
                bestGeo = g;
            }
        }

        return bestGeo;
    }

    // ── TerraGo LGI (/LGIDict) ────────────────────────────────────────────────

    public static GeoReference parseLgi(PdfReader pdf, PdfPageInfo pageInfo) {
        Map page = pageInfo.pageDict;
        Object lgd = pdf.resolve(page.get("LGIDict"));
        List<Object> lgds = new ArrayList<Object>();
        List<Object> arr = PdfReader.asList(lgd);
        if (arr != null) {
            // Array entries are resolved here, so the loop below sees dictionaries or other direct
            // objects.
            for (Object o : arr) lgds.add(pdf.resolve(o));
        } else if (lgd != null) {
            lgds.add(lgd);
        }

        GeoReference bestGeo = null;
        double bestArea = -1;

        for (Object lgiObj : lgds) {
            Map lgi = PdfReader.asMap(lgiObj);
            if (lgi == null) continue;

            Map projDict = PdfReader.asMap(pdf.resolve(lgi.get("Projection")));
            Projection proj = Projection.parse(pdf, projDict);
            if (proj == null) continue;

            double[] neatline = toDoubleArray(pdf, lgi.get("Neatline"));
            // Without a usable neatline, the page box corners are used in the order (x0,y0),
            // (x0,y1), (x1,y1), (x1,y0).
            if (neatline == null || neatline.length < 6) {
                double[] b = pageInfo.bounds;
                neatline = new double[]{b[0], b[1], b[0], b[3], b[2], b[3], b[2], b[1]};
            }

            List<double[]> regs = new ArrayList<double[]>();
            List<Object> regArr = PdfReader.asList(pdf.resolve(lgi.get("Registration")));
            if (regArr != null) {
                for (Object o : regArr) {
                    double[] r = toDoubleArray(pdf, o);
                    // Each registration is [pageX, pageY, projX, projY]; extra values are ignored.
                    if (r != null && r.length >= 4) regs.add(r);
                }
            }

            if (regs.size() < 3) {
                double[] ctm = toDoubleArray(pdf, lgi.get("CTM"));
                if (ctm != null && ctm.length == 6) {
                    // One or two registrations are discarded rather than mixed with the
                    // CTM-derived points.
                    regs.clear();
                    // Each neatline vertex is sent through the PDF matrix [a b c d e f] as (a*x +
                    // c*y + e, b*x + d*y + f). CTM [2,0,0,2,10,20] maps (1,1) to (12,22).
                    for (int i = 0; i + 1 < neatline.length; i += 2) {
                        double nx = neatline[i], ny = neatline[i + 1];
                        regs.add(new double[]{
                                nx, ny,
                                ctm[0] * nx + ctm[2] * ny + ctm[4],
                                ctm[1] * nx + ctm[3] * ny + ctm[5]
                        });
                    }
                }
            }
            // An affine fit has six unknowns, so at least three points are required.
            if (regs.size() < 3) continue;

            int n = regs.size();
            double[] srcX = new double[n], srcY = new double[n];
            double[] dstX = new double[n], dstY = new double[n];
            boolean ok = true;
            for (int i = 0; i < n; i++) {
                double[] r = regs.get(i);
                double[] page2 = GeoReference.rotateNeatlinePoint(r[0], r[1], pageInfo.bounds, pageInfo.rotation);
                double[] gc = proj.unproject(r[2], r[3]);
                // One registration that cannot be unprojected drops the whole LGI entry.
                if (gc == null) { ok = false; break; }
                srcX[i] = page2[0]; srcY[i] = page2[1];
                // unproject returns [lat, lon], so index 1 is the longitude.
                dstX[i] = GeoReference.WebMercator.tileXFromLongitude(gc[1]);
                dstY[i] = GeoReference.WebMercator.tileYFromLatitude(gc[0]);
            }
            if (!ok) continue;

            double[] coeffs = GeoReference.fitCoefficients(srcX, srcY, dstX, dstY);
            if (coeffs == null) continue;

            // An odd trailing neatline value is dropped.
            double[] pageNl = new double[(neatline.length / 2) * 2];
            double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            for (int j = 0; j + 1 < neatline.length; j += 2) {
                double[] rotated = GeoReference.rotateNeatlinePoint(neatline[j], neatline[j + 1], pageInfo.bounds, pageInfo.rotation);
                pageNl[j] = rotated[0];
                pageNl[j + 1] = rotated[1];
                // These extremes come from the raw neatline page coordinates, not from geographic
                // values. The area below therefore compares entries in page units.
                minLon = Math.min(minLon, neatline[j]);
                maxLon = Math.max(maxLon, neatline[j]);
                minLat = Math.min(minLat, neatline[j + 1]);
                maxLat = Math.max(maxLat, neatline[j + 1]);
            }
            double[] outDims = GeoReference.sizeForRotation(pageInfo.bounds, pageInfo.rotation);
            GeoReference gref = new GeoReference(coeffs, pageNl, outDims[0], outDims[1]);
            double area = (maxLon - minLon) * (maxLat - minLat);
            // A strict comparison keeps the first of equally sized entries.
            if (area > bestArea) {
                bestArea = area;
                bestGeo = gref;
            }
        }
        return bestGeo;
    }

    // ── projection helper ────────────────────────────────────────────────────

    /**
     * Projection parameters read from a TerraGo {@code /Projection} dictionary.
     */
    public static final class Projection {
        public int projectionType;          // 0 = geographic, 1 = transverse Mercator
        public double centralMeridian;
        public double originLatitude;
        public double scaleFactor = 1.0;
        public double falseEasting;
        public double falseNorthing;
        public double unitToMetres = 1.0;

        public static Projection parse(PdfReader pdf, Map projDict) {
            if (projDict == null) return null;
            String type = parseString(pdf, projDict.get("ProjectionType"));
            if (type == null) return null;
            type = type.trim().toUpperCase(Locale.ROOT);

            Projection proj = new Projection();

            // Check for non-metre linear units (e.g. feet on metric projections)
            String unitsStr = parseString(pdf, projDict.get("Units"));
            if (unitsStr != null) {
                unitsStr = unitsStr.trim().toUpperCase(Locale.ROOT);
                if (unitsStr.startsWith("FT") || unitsStr.startsWith("FEET") || unitsStr.equals("F")) {
                    // Metres per US survey foot. Unproject applies it to both coordinates.
                    proj.unitToMetres = 0.3048006096;
                }
            }

            switch (type) {
                case "GEO":
                case "GEODETIC":
                case "GEOGRAPHIC":
                    proj.projectionType = 0;
                    break;
                case "UT":
                    // Universal Transverse Mercator
                    Double zone = PdfReader.asDouble(pdf.resolve(projDict.get("Zone")));
                    if (zone == null || zone < 1 || zone > 60) return null;
                    String hemisphereValue = parseString(pdf, projDict.get("Hemisphere"));
                    boolean hemisphereIsSouth = hemisphereValue != null &&
                            hemisphereValue.trim().toUpperCase(Locale.ROOT).startsWith("S");
                    proj.projectionType = 1;
                    // Zone centre meridian: zone 32 gives 32*6-183 = 9 degrees, and zone 1 gives
                    // -177 degrees.
                    proj.centralMeridian = (zone * 6.0) - 183.0;
                    proj.scaleFactor = 0.9996;
                    proj.falseEasting = 500_000.0;
                    // A southern hemisphere is chosen only by a value starting with "S"; a missing
                    // /Hemisphere means north.
                    proj.falseNorthing = hemisphereIsSouth ? 10_000_000.0 : 0.0;
                    // UT always works in metres and overrides any feet factor set from /Units
                    // above.
                    proj.unitToMetres = 1.0;
                    break;
                case "TC":
                    proj.projectionType = 1;
                    proj.centralMeridian = parseNumber(pdf, projDict.get("CentralMeridian"), 0.0);
                    proj.originLatitude = parseNumber(pdf, projDict.get("OriginLatitude"), 0.0);
                    proj.scaleFactor = parseNumber(pdf, projDict.get("ScaleFactor"), 1.0);
                    proj.falseEasting = parseNumber(pdf, projDict.get("FalseEasting"), 0.0);
                    proj.falseNorthing = parseNumber(pdf, projDict.get("FalseNorthing"), 0.0);
                    break;
                default:
                    return null;
            }
            return proj;
        }

        /**
         * Converts projected coordinates (in the dictionary's units) to
         * {@code [lat, lon]} in degrees on the WGS-84 ellipsoid, or returns
         * {@code null} if the result is out of range.
         */
        public double[] unproject(double ux, double uy) {
            if (projectionType == 0) {
                // Geographic input is x = longitude, y = latitude. Longitudes up to 360 pass, so
                // both the 0..360 and -180..180 conventions are accepted.
                if (Math.abs(uy) > 90.0 || Math.abs(ux) > 360.0) return null;
                return new double[]{uy, ux};
            }
            // Units are converted before the false origin is subtracted, so FalseEasting and
            // FalseNorthing are taken as metres.
            double easting = ux * unitToMetres;
            double northing = uy * unitToMetres;
            return utmToLatLon(easting - falseEasting, northing - falseNorthing,
                    centralMeridian, originLatitude, scaleFactor);
        }

        public static double parseNumber(PdfReader pdf, Object o, double def) {
            Double d = PdfReader.asDouble(pdf.resolve(o));
            return d != null ? d : def;
        }

        public static String parseString(PdfReader pdf, Object o) {
            return PdfReader.asString(pdf.resolve(o));
        }
    }

    // ── transverse Mercator inverse (WGS-84) ─────────────────────────────────

    /**
     * Converts transverse Mercator easting/northing (relative to the false
     * origin) to {@code [lat, lon]} on the WGS-84 ellipsoid, or returns
     * {@code null} if the latitude is invalid.
     */
    public static double[] utmToLatLon(double x, double y, double lambda0Deg, double phi0Deg, double k) {
        final double a = 6378137.0;
        final double e2 = 0.0066943799901413165;
        final double opSqrt1MinusE2 = 1.0 - Math.sqrt(1.0 - e2);
        final double n = opSqrt1MinusE2 / (1.0 + Math.sqrt(1.0 - e2));

        double lambda0 = Math.toRadians(lambda0Deg);

        // Meridian distance to the latitude of origin plus the scaled northing.
        double M = meridianArc(Math.toRadians(phi0Deg), e2) + y / k;
        // The divisor is the same series as the phi coefficient in meridianArc. So mu is the
        // rectifying latitude, and M = meridianArc(phi) gives mu = phi at the equator.
        double mu = M / (a * (1.0 - e2/4.0 - 3.0*e2*e2/64.0 - 5.0*e2*e2*e2/256.0));

        double phi1 = mu
                + (3.0*n/2.0 - 27.0*n*n*n/32.0) * Math.sin(2.0*mu)
                + (21.0*n*n/16.0 - 55.0*n*n*n*n/32.0) * Math.sin(4.0*mu)
                + 151.0*n*n*n/96.0 * Math.sin(6.0*mu)
                + 1097.0*n*n*n*n/512.0 * Math.sin(8.0*mu);

        double sinPhi1 = Math.sin(phi1);
        double cosPhi1 = Math.cos(phi1);
        double tanPhi1 = Math.tan(phi1);

        double ep2 = e2 / (1.0 - e2);
        double N1 = a / Math.sqrt(1.0 - e2 * sinPhi1 * sinPhi1);
        double R1 = a * (1.0 - e2) / Math.pow(1.0 - e2 * sinPhi1 * sinPhi1, 1.5);
        double C1 = ep2 * cosPhi1 * cosPhi1;
        double T1 = tanPhi1 * tanPhi1;
        double D = x / (N1 * k);

        double lat = phi1 - (N1 * tanPhi1 / R1) * (
                D*D/2.0
                - (5.0 + 3.0*T1 + 10.0*C1 - 4.0*C1*C1 - 9.0*ep2) * D*D*D*D/24.0
                + (61.0 + 90.0*T1 + 298.0*C1 + 45.0*T1*T1 - 252.0*ep2 - 3.0*C1*C1) * D*D*D*D*D*D/720.0
        );
        double lon = lambda0 + (
                D
                - (1.0 + 2.0*T1 + C1) * D*D*D/6.0
                + (5.0 - 2.0*C1 + 28.0*T1 - 3.0*C1*C1 + 8.0*ep2 + 24.0*T1*T1) * D*D*D*D*D/120.0
        ) / cosPhi1;

        double latDeg = Math.toDegrees(lat);
        double lonDeg = Math.toDegrees(lon);
        // Only latitude is checked; the longitude is returned without wrapping.
        if (Double.isNaN(latDeg) || Math.abs(latDeg) > 90.0) {
            return null;
        }
        return new double[]{latDeg, lonDeg};
    }

    /**
     * Meridian arc length in metres on the WGS-84 ellipsoid from the equator
     * to latitude {@code phi} (radians), for eccentricity squared {@code e2}.
     */
    public static double meridianArc(double phi, double e2) {
        double e2x3 = 3.0 * e2;
        double e4x3 = e2x3 * e2;
        double e6Term = 45.0 * e2 * e2 * e2 / 1024.0;
        // The semi-major axis is fixed at the WGS-84 value whatever e2 is passed.
        return ((1.0 - e2 / 4.0 - e4x3 / 64.0 - 5.0 * e2 * e2 * e2 / 256.0) * phi
                - (e2x3 / 8.0 + e4x3 / 32.0 + e6Term) * Math.sin(2.0 * phi)
                + (15.0 * e2 * e2 / 256.0 + e6Term) * Math.sin(4.0 * phi)
                - 35.0 * e2 * e2 * e2 / 3072.0 * Math.sin(phi * 6.0)) * 6378137.0;
    }

    // ── common ────────────────────────────────────────────────────────────────

    /**
     * Fits a georeference from ISO 32000 GPTS/LPTS point pairs. Returns
     * {@code null} if there are fewer than three pairs or the fit fails.
     */
    public static GeoReference buildGeoReference(
            double[] gpts, double[] lpts, double[] bounds,
            double[] vpBBox, double[] mediabox, int rotation) {

        // An odd trailing value, or extra values in the longer array, is ignored. For example, 8
        // GPTS and 7 LPTS values give 3 pairs.
        int nCorr = Math.min(gpts.length, lpts.length) / 2;
        if (nCorr < 3) return null;

        // Pairs are [lat, lon] unless some first value exceeds ±90, in which
        // case it can only be a longitude and the pairs are [lon, lat].
        boolean isPolar = false;
        for (int i = 0; i < nCorr; i++) {
            if (Math.abs(gpts[i * 2]) > 90.0) {
                isPolar = true;
                break;
            }
        }

        // BBox corners may come in either order, so they are sorted before scaling.
        double bblxLo = Math.min(vpBBox[0], vpBBox[2]);
        double bblxHi = Math.max(vpBBox[0], vpBBox[2]);
        double bblyLo = Math.min(vpBBox[1], vpBBox[3]);
        double bblyHi = Math.max(vpBBox[1], vpBBox[3]);

        double[] srcX = new double[nCorr], srcY = new double[nCorr];
        double[] dstX = new double[nCorr], dstY = new double[nCorr];
        for (int i = 0; i < nCorr; i++) {
            // LPTS are fractions of the viewport box. With BBox [100,200,500,600], an LPTS x of
            // 0.25 gives 100 + 0.25*400 = 200.
            double localX = bblxLo + lpts[i * 2] * (bblxHi - bblxLo);
            double localY = bblyLo + lpts[i * 2 + 1] * (bblyHi - bblyLo);
            double[] page = GeoReference.rotateNeatlinePoint(localX, localY, mediabox, rotation);
            double pdfLat, pdfLon;
            if (isPolar) {
                pdfLat = gpts[i * 2 + 1];
                pdfLon = gpts[i * 2];
            } else {
                pdfLat = gpts[i * 2];
                pdfLon = gpts[i * 2 + 1];
            }
            srcX[i] = page[0];
            srcY[i] = page[1];
            dstX[i] = GeoReference.WebMercator.tileXFromLongitude(pdfLon);
            dstY[i] = GeoReference.WebMercator.tileYFromLatitude(pdfLat);
        }

        double[] coeffs = GeoReference.fitCoefficients(srcX, srcY, dstX, dstY);
        if (coeffs == null) return null;

        // Neatline in page coordinates.
        double[] nlPixels = new double[(bounds.length / 2) * 2];
        for (int i = 0; i < bounds.length / 2; i++) {
            double lx = bblxLo + bounds[i * 2] * (bblxHi - bblxLo);
            double ly = bblyLo + bounds[i * 2 + 1] * (bblyHi - bblyLo);
            double[] px = GeoReference.rotateNeatlinePoint(lx, ly, mediabox, rotation);
            nlPixels[i * 2] = px[0];
            nlPixels[i * 2 + 1] = px[1];
        }

        double[] outDims = GeoReference.sizeForRotation(mediabox, rotation);
        return new GeoReference(coeffs, nlPixels, outDims[0], outDims[1]);
    }

    public static double[] toDoubleArray(PdfReader pdf, Object o) {
        List<Object> arr = PdfReader.asList(pdf.resolve(o));
        if (arr == null) return null;
        double[] result = new double[arr.size()];
        for (int i = 0; i < result.length; i++) {
            // One non-numeric element rejects the whole array, not just that entry.
            Double d = PdfReader.asDouble(pdf.resolve(arr.get(i)));
            if (d == null) return null;
            result[i] = d;
        }
        return result;
    }

    /**
     * Sanity-checks a parsed {@link GeoReference}: its bounds must be finite,
     * not degenerate, smaller than 0.5 in each direction and lie within
     * {@code [0, 1]²} with a small margin.
     */
    public static boolean isValid(GeoReference g) {
        double[] nl = g.getBounds();
        for (double v : nl) {
            if (Double.isNaN(v) || Double.isInfinite(v)) return false;
        }
        double width  = nl[2] - nl[0];
        double height = nl[3] - nl[1];
        // Near-zero or negative extents reject reversed or collapsed bounds.
        if (width <= 1e-9 || height <= 1e-9) return false;
        if (width >= 0.5 || height >= 0.5) return false;
        // The margin tests are inclusive, so a bound exactly at -0.01 or 1.01 is rejected.
        if (nl[0] <= -0.01 || nl[2] >= 1.01 || nl[1] <= -0.01 || nl[3] >= 1.01) {
            return false;
        }
        return true;
    }
}

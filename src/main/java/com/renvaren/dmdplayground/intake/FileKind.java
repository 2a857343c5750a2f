package com.renvaren.dmdplayground.intake;

/**
 * The kinds of external payload the intake pipeline can classify, with
 * {@link #UNKNOWN} as the "couldn't classify this" sentinel.
 */
public enum FileKind {
    /** GPS Exchange Format */
    GPX,
    /** Keyhole Markup Language */
    KML,
    /** A KMZ archive — a zip wrapping a {@code .kml}. */
    KMZ,
    /** GeoJSON */
    GEOJSON,
    /** Training Center XML */
    TCX,
    /** Garmin Flexible and Interoperable data format */
    FIT,
    /** Garmin itinerary file */
    ITN,
    /** Comma- or tab-separated values */
    CSV,
    /** PDF document */
    PDF,
    /** A raster image */
    IMAGE,
    /** vCard (.vcf) contact */
    VCARD,
    /** A shared place / coordinate link */
    LOCATION,
    /** A generic ZIP archive that is not a KMZ. */
    ZIP,
    /** Couldn't classify */
    UNKNOWN;

    /** All kinds in declaration order. */
    public static FileKind[] allKinds() {
        // Each call builds a new array, so callers may modify it. The list is written out by hand,
        // so a new constant must be added here too to show up.
        return new FileKind[] {GPX, KML, KMZ, GEOJSON, TCX, FIT, ITN, CSV, PDF,
                IMAGE, VCARD, LOCATION, ZIP, UNKNOWN};
    }

    /** Display label of the kind; "" for {@link #UNKNOWN}. */
    public String label() {
        // UNKNOWN falls to the default and gets "". So does any future constant not listed here.
        switch (this) {
            case GPX:      return "GPX";
            case KML:      return "KML";
            case KMZ:      return "KMZ";
            case GEOJSON:  return "GeoJSON";
            case TCX:      return "TCX";
            case FIT:      return "FIT";
            case ITN:      return "ITN";
            case CSV:      return "CSV";
            case PDF:      return "PDF";
            case IMAGE:    return "Image";
            case VCARD:    return "vCard";
            case LOCATION: return "Location";
            case ZIP:      return "ZIP";
            default:       return "";
        }
    }

}

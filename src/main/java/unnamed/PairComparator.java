/*
 * Compares two GeoPoints by integer latitude, then longitude, returning only -1, 0 or 1. For
 * example, points (10,5) and (10,7) give -1.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders GeoPoints first by latitude, then by longitude.
 */
public final class PairComparator implements Comparator {
  @Override
  public final int compare(final Object first, final Object second) {
    final GeoPoint u = (GeoPoint) first;
    final GeoPoint v = (GeoPoint) second;
    // Null points fail here; arguments that are not GeoPoints fail at the cast above.
    Preconditions.checkNotNull(u);
    Preconditions.checkNotNull(v);
    final int lat1 = u.getLatitude();
    final int lat2 = v.getLatitude();
    if (lat1 != lat2) {
      return (lat1 < lat2) ? -1 : 1;
    }
    final int lon1 = u.getLongitude();
    final int lon2 = v.getLongitude();
    if (lon1 != lon2) {
      return (lon1 < lon2) ? -1 : 1;
    }
    return 0;
  }
}

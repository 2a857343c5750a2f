/*
 * Base for POI data sources backed by an SQL index. A radius search becomes a bounding box, which
 * is handed on to queryBox. When no prebuilt Query is given, buildPoiQuery writes the SELECT
 * statement for such a box. The statement's shape depends on indexVersion: version 3 and below
 * read lat and lon columns and filter tags with LIKE, while version 4 and up read minLat and
 * minLon, join the full-text table and filter with a single MATCH. The feature set is created
 * lazily, and parseParams turns carriage-return separated name=value text into Param objects.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractPoiIndex implements DataSource {
   public String name;
   public IndexSource indexSource = null;
   public IndexHolder pendingSource = null;
   public final List indexHolder = new ArrayList();
   public FeatureSet features;
   public static boolean debugEnabled;

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public Collection queryAround(GeoLocation center, int distanceMeters, Query query, List tags, boolean useFulltext, GeoLocation dataSourceOrder, int indexVersion, boolean alterQuery) {
      // The box spans the center plus and minus the degree offsets for distanceMeters. The
      // latitude offset depends on distance alone, while the longitude offset is also computed for
      // the center's latitude.
      double minLat = center.latitude - GeoMath.latitudeDelta(distanceMeters);
      double minLon = center.longitude - GeoMath.longitudeDelta(distanceMeters, center.latitude);
      double maxLat = center.latitude + GeoMath.latitudeDelta(distanceMeters);
      double maxLon = center.longitude + GeoMath.longitudeDelta(distanceMeters, center.latitude);
      BoundingBox boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon);
      return this.queryBox(boundingBox, query, tags, useFulltext, dataSourceOrder, indexVersion, alterQuery);
   }

   @Override
   public IndexSource getIndexSource() {
      return this.indexSource;
   }

   public static String buildPoiQuery(Query query, int tagCount, boolean useFulltext, GeoLocation dataSourceOrder, int indexVersion) {
      if (query != null) {
         // A supplied Query takes over entirely: the other arguments are passed through, and none
         // of the fallback SQL below is built.
         return QueryBuilder.build(query, tagCount, useFulltext, dataSourceOrder, indexVersion);
      }

      StringBuilder queryBuilder = new StringBuilder();
      queryBuilder.append(indexVersion <= 3 ? "SELECT poi_index.id, poi_index.lat, poi_index.lon, poi_data.data FROM poi_index " : "SELECT poi_index.id, poi_index.minLat, poi_index.minLon, poi_data.data, poi_data_fts.rank FROM poi_index ");
      queryBuilder.append("JOIN poi_data ON poi_index.id = poi_data.id ");
      if (indexVersion >= 4) {
         queryBuilder.append("JOIN poi_data_fts ON poi_index.id = poi_data_fts.rowid ");
      }

      // Four placeholders, bound in this order: upper latitude, upper longitude, lower latitude,
      // lower longitude.
      queryBuilder.append(indexVersion <= 3 ? "WHERE poi_index.lat <= ? AND poi_index.lon <= ? AND poi_index.lat >= ? AND poi_index.lon >= ?" : "WHERE poi_index.minLat <= ? AND poi_index.minLon <= ? AND poi_index.minLat >= ? AND poi_index.minLon >= ?");
      // Version 3 and below bind one LIKE pattern per tag, joined by OR inside one parenthesis
      // group. For example, tagCount 2 adds " AND (poi_data.data LIKE ? OR poi_data.data LIKE ?)",
      // and tagCount 0 adds nothing. Version 4 and up bind a single MATCH expression whatever the
      // count.
      if (indexVersion <= 3) {
         for(int i = 0; i < tagCount; ++i) {
            queryBuilder.append((i == 0) ? " AND (" : " OR ");
            queryBuilder.append("poi_data.data LIKE ?");
            if (i == tagCount - 1) {
               queryBuilder.append(")");
            }
         }
      } else if (tagCount > 0) {
         queryBuilder.append(" AND poi_data_fts.data MATCH ?");
      }

      if (dataSourceOrder != null) {
         // Order by squared distance to the given location
         if (indexVersion <= 3) {
            // The reference coordinates are written into the SQL as literal numbers rather than
            // bound, so ordering does not change the placeholder count.
            queryBuilder.append(" ORDER BY ((").append(dataSourceOrder.latitude).append(" - poi_index.lat) * (").append(dataSourceOrder.latitude).append(" - poi_index.lat)) + ((").append(dataSourceOrder.longitude).append(" - poi_index.lon) * (").append(dataSourceOrder.longitude).append(" - poi_index.lon))");
         } else {
            queryBuilder.append(" ORDER BY ((").append(dataSourceOrder.latitude).append(" - poi_index.minLat) * (").append(dataSourceOrder.latitude).append(" - poi_index.minLat)) + ((").append(dataSourceOrder.longitude).append(" - poi_index.minLon) * (").append(dataSourceOrder.longitude).append(" - poi_index.minLon))");
         }
      } else {
         // Rank ordering is only possible in version 4 and up, where poi_data_fts is joined;
         // otherwise no ORDER BY is added.
         if (useFulltext && indexVersion >= 4) {
            queryBuilder.append(" ORDER BY poi_data_fts.rank");
         }
      }

      // In this fallback statement the row limit is always the last placeholder.
      queryBuilder.append(" LIMIT ?;");
      return queryBuilder.toString();
   }

   @Override
   public FeatureSet getFeatures() {
      // Calls initFeatures whenever features is still null, so the set is built on first use.
      if (this.features == null) {
         this.initFeatures();
      }
      return this.features;
   }

   public static Set parseParams(String params) {
      Set parameters = new HashSet();
      // Each carriage-return separated line is one entry, and lines without an '=' (character code
      // 61) are skipped. An empty string therefore yields an empty set.
      String[] lines = params.split("\r");
      for (String param : lines) {
         if (param.indexOf(61) <= -1) {
            continue;
         }

         // The name is the text before the first '=' and the value is all text after it. So
         // "a=b=c" gives name "a" and value "b=c", and "a=" gives an empty value.
         String paramName = param.split(String.valueOf('='))[0];
         String paramValue = param.substring(paramName.length() + 1);
         parameters.add(new Param(paramName, paramValue));
      }
      return parameters;
   }
}

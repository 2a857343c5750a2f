/*
 * Holds process-wide rendering settings as public static fields with initial defaults; every field
 * except the tag-pair set is non-final, so any caller may change it at run time, and nothing
 * synchronizes the reads or writes.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public abstract class MapRenderConfig {

  /**
   * Left uninitialized, so it starts false.
   */
  public static boolean showDebugInfo;

  public static boolean showLabels = true;

  public static boolean showContours = false;

  public static boolean showBuildings = false;

  public static boolean showWater = false;

  public static int maxCacheBytes = 10_000_000;

  /** One more than the number of available processors. */
  public static int threadCount = Runtime.getRuntime().availableProcessors() + 1;

  public static Quality renderQuality = Quality.SPEED;

  /** Tag pairs, pre-seeded with sea and land markers. */
  public static final Set seaTagPairs = new HashSet<>();

  static {
    // The static block runs once at class initialization, so these four pairs are in the set
    // before any code can read it.
    seaTagPairs.add(new Param("natural", "sea"));
    seaTagPairs.add(new Param("natural", "nosea"));
    seaTagPairs.add(new Param("freizeitkarte", "meer"));
    seaTagPairs.add(new Param("freizeitkarte", "land"));
  }

  public enum Quality {
    QUALITY, SPEED, OFF
  }

  public static int maxZoom = -1;

  public static boolean useHighDpi = true;

  public static boolean useAntialias = true;

  public static Detail detailLevel = Detail.ALL;

  public static boolean useCache = true;

  public enum Detail {
    ALL, POI
  }
}

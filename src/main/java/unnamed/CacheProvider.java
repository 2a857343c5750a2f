package unnamed;

/**
 * Interface is used to get cache implementation
 */
public interface CacheProvider {
    /**
     * Nothing here fixes whether repeated calls return the same Cache instance.
     */
    Cache getCache();
}

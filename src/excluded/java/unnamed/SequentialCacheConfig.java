/*
 * Holds one long config flag for the sequential cache load delay in seconds, defaulting to -1.
 */
package unnamed;

public abstract class SequentialCacheConfig {
    public static final ConfigFlag SEQUENTIAL_CACHE_DELAY = ConfigFlag.longFlag("gads:sequential_cache_delay_to_load_seconds", -1L);
}

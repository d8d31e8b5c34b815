/*
 * Declares ten configuration flags as static constants, created once during class initialisation.
 * Eight are boolean flags that default to false and two are long count flags that default to -1.
 */
package unnamed;

/**
 * Abstract and without instance members, so the class serves only as a holder for these shared
 * constants.
 */
public abstract class CrashLoopFlags {
    public static final ConfigFlag ALWAYS_ENABLE_CRASH_LOOP_COUNTER;
    public static final ConfigFlag CRASH_LOOP_STATS_SIGNAL;
    public static final ConfigFlag CRASH_WITHOUT_FLAG_WRITE_COUNT;
    public static final ConfigFlag CRASH_WITHOUT_WRITE_RESET_COUNT;
    public static final ConfigFlag INIT_WITHOUT_FLAG_WRITE_COUNT;
    public static final ConfigFlag INIT_WITHOUT_WRITE_RESET_COUNT;
    public static final ConfigFlag RESET_APP_SETTINGS;
    public static final ConfigFlag RESET_COUNTS_ON_FAILURE_SERVICE;
    public static final ConfigFlag RESET_COUNTS_ON_LOCAL_FLAG_SAVE;
    public static final ConfigFlag RESET_COUNTS_ON_SUCCESSFUL_SERVICE;

    static {
        // Each flag pairs a string key with a default through a ConfigFlag factory; the key
        // strings are used exactly as written.
        ALWAYS_ENABLE_CRASH_LOOP_COUNTER = ConfigFlag.booleanFlag("gads:always_enable_crash_loop_counter_v3:enabled", false);
        CRASH_LOOP_STATS_SIGNAL = ConfigFlag.booleanFlag("gads:crash_loop_stats_signal_v3:enabled", false);
        CRASH_WITHOUT_FLAG_WRITE_COUNT = ConfigFlag.booleanFlag("gads:crash_without_flag_write_count_v3:enabled", false);
        // Only this constant and INIT_WITHOUT_WRITE_RESET_COUNT use longFlag, and both default to
        // -1 rather than false.
        CRASH_WITHOUT_WRITE_RESET_COUNT = ConfigFlag.longFlag("gads:crash_without_write_reset_v3:count", -1L);
        INIT_WITHOUT_FLAG_WRITE_COUNT = ConfigFlag.booleanFlag("gads:init_without_flag_write_count_v3:enabled", false);
        INIT_WITHOUT_WRITE_RESET_COUNT = ConfigFlag.longFlag("gads:init_without_write_reset_v3:count", -1L);
        RESET_APP_SETTINGS = ConfigFlag.booleanFlag("gads:reset_app_settings_v3:enabled", false);
        RESET_COUNTS_ON_FAILURE_SERVICE = ConfigFlag.booleanFlag("gads:reset_counts_on_failure_service_v3:enabled", false);
        RESET_COUNTS_ON_LOCAL_FLAG_SAVE = ConfigFlag.booleanFlag("gads:reset_counts_on_local_flag_save_v3:enabled", false);
        RESET_COUNTS_ON_SUCCESSFUL_SERVICE = ConfigFlag.booleanFlag("gads:reset_counts_on_successful_service_v3:enabled", false);
    }
}

/*
 * Declares one boolean config flag for verbose logging, defaulting to false.
 */
package unnamed;

public abstract class AdsFlags {
    public static final ConfigFlag verboseLogging = ConfigFlag.booleanFlag("gads:log:verbose_enabled", false);
}

package unnamed;

/**
 * Small helpers the app calls: percent-to-device-value scaling, clamping, and string building.
 */
public final class StringUtils {

    /**
     * Scales percent of scale onto range, rounded: 50 of 100 over a range of 128 gives 64.
     */
    public static int percentToValue(int percent, float scale, float range) {
        return Math.round(percent * range / scale);
    }

    /**
     * Keeps value between the two bounds, given in either order: (54, 400, 16) gives 54.
     */
    public static int clamp(float value, float bound1, float bound2) {
        return (int) Math.max(Math.min(bound1, bound2), Math.min(Math.max(bound1, bound2), value));
    }

    /**
     * A builder holding first and then second, for the caller to append more to.
     */
    public static StringBuilder concatBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static StringBuilder newBuilder(String first, String second) {
        return concatBuilder(first, second);
    }

    public static StringBuilder startBuilder(String first, String second) {
        return concatBuilder(first, second);
    }

    public static StringBuilder startPathBuilder(String first, String second) {
        return concatBuilder(first, second);
    }

    /**
     * ("IPS_", "2024-01-02", ".mp4") gives "IPS_2024-01-02.mp4".
     */
    public static String buildFileName(String prefix, String name, String suffix) {
        return prefix + name + suffix;
    }

    /**
     * Appends every part to builder and returns the whole text.
     */
    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}

/*
 * Declares shared configuration flags for monitoring, each looked up by its string key. One is a
 * session sample rate with a default of 0.03. Four are on/off switches for successive monitoring
 * versions, each defaulting to true.
 */
package unnamed;

public abstract class CuiMonitoringFlags {
  public static final ConfigFlag sessionSampleRate =
      new ConfigFlag("gads:cui_monitoring_session_sample_rate", Double.valueOf(0.03), 3, 8);
  public static final ConfigFlag cuiMonitoringEnabled =
      ConfigFlag.ofBoolean("gads:cui_monitoring_enabled", true);
  public static final ConfigFlag cuiMonitoringV2Enabled =
      ConfigFlag.ofBoolean("gads:cui_monitoring_v2_enabled", true);
  public static final ConfigFlag cuiMonitoringV3Enabled =
      ConfigFlag.ofBoolean("gads:cui_monitoring_v3_enabled", true);
  public static final ConfigFlag cuiMonitoringV4Enabled =
      ConfigFlag.ofBoolean("gads:cui_monitoring_v4_enabled", true);
}

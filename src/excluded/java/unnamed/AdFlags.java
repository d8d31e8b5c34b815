/*
 * Holds one boolean configuration flag, created with a default value of false.
 */
package unnamed;

public abstract class AdFlags {

    public static final ConfigFlag limitScarServiceThreadFlag =
            ConfigFlag.createBoolean("gads:limit_scar_service_thread_ph:enabled", false);
}

/*
 * Declares a lookup from a client class to a RawMessageFactory, plus a separate check on whether a
 * class is supported.
 */
package unnamed;

public interface AdProviderRegistry {

    RawMessageFactory resolve(Class clientType);

    boolean supports(Class clientType);

}

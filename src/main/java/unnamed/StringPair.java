/*
 * Holds two mutable strings with no behaviour; both start as null.
 */
package unnamed;

public final class StringPair {

    public String first;
    public String second;
}

/*
 * Anything that reports a size as an int.
 */
package unnamed;

public interface IntSizeSource {

    // size

    public abstract int getSize();
}

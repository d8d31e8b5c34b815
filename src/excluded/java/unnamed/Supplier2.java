/*
 * A Source whose current value is read, untyped, through getValue.
 */
package unnamed;

public interface Supplier2 extends Source {
    Object getValue();
}

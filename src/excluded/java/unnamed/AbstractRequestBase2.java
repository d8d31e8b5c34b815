/*
 * Abstract subtype of RequestBase that adds no members or behaviour of its own.
 */
package unnamed;

public abstract class AbstractRequestBase2 extends RequestBase {
}

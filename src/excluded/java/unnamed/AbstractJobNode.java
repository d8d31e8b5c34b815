/*
 * Abstract subclass of JobNodeBase that declares no members of its own.
 */
package unnamed;

public abstract class AbstractJobNode extends JobNodeBase {
}

/*
 * Empty abstract subtype of BaseRequest that adds no members or behavior of its own.
 */
package unnamed;

public abstract class AbstractRequestBase extends BaseRequest {

}

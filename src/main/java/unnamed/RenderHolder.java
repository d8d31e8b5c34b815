/*
 * Mutable holder for one EglRenderer reference, null until assigned.
 */
package unnamed;

public final class RenderHolder {
   public EglRenderer renderer;
}

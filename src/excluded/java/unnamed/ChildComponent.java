/*
 * Holds a settable reference to the ComponentGroup that contains this component.
 */
package unnamed;

public abstract class ChildComponent implements RenderHandle {
    protected ComponentGroup parent;
    public ComponentGroup getParent(){
        return parent;
    }
    public void setParent(ComponentGroup parent) { this.parent = parent; }
}

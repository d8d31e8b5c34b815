/*
 * Groups an anchor, an orientation and a direction flag, all fixed at construction, with mutable
 * flags, indices, further anchors and a widget list that callers fill in later.
 */
package unnamed;

import java.util.ArrayList;

public final class LayoutNode {

    public final vh anchor;
    public final int orientation;
    public boolean connected;
    public int groupIndex;
    public int chainIndex;
    public boolean resolved;
    public boolean matched;
    /**
     * `weight` starts at 0.0f. The other non-final fields keep Java defaults (false, 0 or null)
     * until they are assigned.
     */
    public float weight = 0.0f;
    public final boolean rtl;
    public boolean visible;
    public vh topAnchor;
    public vh bottomAnchor;
    public vh leftAnchor;
    public vh rightAnchor;
    public ArrayList widgets;
    public vh centerAnchor;
    public vh baselineAnchor;

    public LayoutNode(vh anchor, int orientation, boolean rtl) {
        this.anchor = anchor;
        this.orientation = orientation;
        this.rtl = rtl;
    }
}

/*
 * Models one layout axis of a widget as a start node, an end node and a size node, and wires these
 * into a dependency graph through link and addDependency. resolveAnchor and
 * resolveAnchorByOrientation turn a connection's target into the matching node of the target
 * widget's horizontal or vertical run. resolveDimension acts only once both connected anchors are
 * resolved. It fixes the size according to matchMode, clamps it with getLimitedValue, then places
 * the start and end nodes, spreading any leftover space by the widget's bias. Subclasses supply
 * apply, canResolve, reset and update.
 */
package unnamed;

public abstract class WidgetRun implements Dependency {
    public final DependencyNode startNode;
    public final DependencyNode endNode;
    public ConstraintAnchor widget;
    public RunGroup runGroup;
    public boolean resolved;
    /**
     * Holds the run's size; getResolvedSize reads it, and resolveDimension needs it resolved
     * before it places startNode and endNode.
     */
    public final BaseDrawable dependencyNode;
    public DimensionBehaviour dimensionBehaviour;
    public int wrapMode;
    /**
     * Chooses how resolveDimension sizes a MATCH_CONSTRAINT run: 0 fills the space, 1 takes the
     * wrap value capped by the space, 2 takes a percent of the parent's run, 3 uses the dimension
     * ratio against the other axis.
     */
    public int matchMode;
    public int offset = 0;

    public WidgetRun(ConstraintAnchor widget) {
        this.dependencyNode = new BaseDrawable(this);
        this.resolved = false;
        this.startNode = new DependencyNode(this);
        this.endNode = new DependencyNode(this);
        this.wrapMode = 1;
        this.widget = widget;
    }

    /**
     * Records the edge on both sides: node gains connectedNode as a target, and connectedNode
     * gains node as a dependent. Each call overwrites node.margin, so only the last offset is
     * kept.
     */
    public static void link(DependencyNode node, DependencyNode connectedNode, int offset) {
        node.targets.add(connectedNode);
        node.margin = offset;
        connectedNode.dependents.add(node);
    }

    // Returns the node of the run that the connection's target side belongs to
    public static DependencyNode resolveAnchor(Connection connection) {
        Connection targetConnection = connection.target;
        if (targetConnection != null) {
            ConstraintAnchor widget = targetConnection.owner;
            // Ordinals 1 and 3 pick the horizontal start and end, 2 and 4 the vertical start and
            // end, and 5 the vertical baseline; any other type gives null.
            int targetType = Enums.ordinal(targetConnection.type);

            if (targetType == 1) {
                return widget.horizontalRun.startNode;
            }
            if (targetType == 2) {
                return widget.verticalRun.startNode;
            }
            if (targetType == 3) {
                return widget.horizontalRun.endNode;
            }
            if (targetType == 4) {
                return widget.verticalRun.endNode;
            }
            if (targetType == 5) {
                return widget.verticalRun.baseline;
            }

            return null;
        }
        return null;
    }

    /**
     * Here the run comes from orientation (0 horizontal, otherwise vertical), and the type only
     * chooses between start and end: 1 or 2 gives start, 3 or 4 gives end, anything else null.
     */
    public static DependencyNode resolveAnchorByOrientation(Connection connection, int orientation) {
        Connection targetConnection = connection.target;
        if (targetConnection != null) {
            ConstraintAnchor widget = targetConnection.owner;
            WidgetRun run = (orientation == 0) ? widget.horizontalRun : widget.verticalRun;
            int targetType = Enums.ordinal(targetConnection.type);

            if (targetType != 1 && targetType != 2) {
                if (targetType != 3 && targetType != 4) {
                    return null;
                }
                return run.endNode;
            }
            return run.startNode;
        }
        return null;
    }

    /**
     * The parameter dependencyNode shadows the field: node's targets get the field (this run's own
     * size node), while marginDependency and the new dependent entry use the passed node.
     */
    public final void addDependency(DependencyNode node, DependencyNode dependency, int offset, BaseDrawable dependencyNode) {
        node.targets.add(dependency);
        node.targets.add(this.dependencyNode);
        node.marginFactor = offset;
        node.marginDependency = dependencyNode;
        dependency.dependents.add(node);
        dependencyNode.dependents.add(node);
    }

    // Applies the widget's match-constraint minimum and maximum for the given orientation
    public final int getLimitedValue(int value, int orientation) {
        int max;
        ConstraintAnchor widget = this.widget;
        if (orientation == 0) {
            int maxDimension = widget.matchConstraintMaxWidth;
            // A max of 0 or less means no upper bound; with min 50, max 200 and value 300, max(50,
            // 300) is 300 and min(200, 300) gives 200.
            max = Math.max(widget.matchConstraintMinWidth, value);
            if (maxDimension > 0) {
                max = Math.min(maxDimension, max);
            }
            if (max != value) {
                return max;
            }

        } else {
            int maxDimension = widget.matchConstraintMaxHeight;
            max = Math.max(widget.matchConstraintMinHeight, value);
            if (maxDimension > 0) {
                max = Math.min(maxDimension, max);
            }
            if (max != value) {
                return max;
            }
        }
        return value;
    }

    /**
     * Returns 0 until the size node is resolved, so an unresolved size reads the same as a
     * resolved size of zero.
     */
    public long getResolvedSize() {
        if (this.dependencyNode.resolved) {
            return this.dependencyNode.value;
        }
        return 0;
    }

    public abstract void apply();

    public abstract boolean canResolve();

    // Resolves the run's size and position once both connected anchors are resolved
    public final void resolveDimension(Connection startConnection, Connection endConnection, int orientation) {
        int endMargin;
        int begin;
        DependencyNode startNode = resolveAnchor(startConnection);
        DependencyNode endNode = resolveAnchor(endConnection);
        if (!startNode.resolved || !endNode.resolved) {
            return;
        }
        // Margins move both ends inward; anchors at 0 and 500 with margins 10 and 20 give start
        // 10, end 480 and size 470.
        int start = startNode.value + startConnection.getMargin();
        int end = endNode.value - endConnection.getMargin();
        int size = end - start;
        BaseDrawable dependencyNode = this.dependencyNode;
        // Only an unresolved MATCH_CONSTRAINT size is computed here; in any other case the size
        // must already be resolved, or the check below stops the method.
        if (!dependencyNode.resolved && this.dimensionBehaviour == DimensionBehaviour.MATCH_CONSTRAINT) {
            int matchMode = this.matchMode;
            if (matchMode != 0) {
                if (matchMode != 1) {
                    if (matchMode == 2) {
                        ConstraintAnchor widget = this.widget;
                        ConstraintAnchor dimensionRatioSide = widget.parent;
                        if (dimensionRatioSide != null) {
                            WidgetRun dimensionRatioRun = (orientation == 0) ? dimensionRatioSide.horizontalRun : dimensionRatioSide.verticalRun;
                            if (dimensionRatioRun.dependencyNode.resolved) {
                                float ratio = (orientation == 0) ? widget.matchConstraintPercentWidth : widget.matchConstraintPercentHeight;
                                // Adding 0.5 before the int cast rounds the value, so 0.25 × 410 =
                                // 102.5 becomes 103 before clamping.
                                dependencyNode.resolve(getLimitedValue((int) ((ratio * dimensionRatioRun.dependencyNode.value) + 0.5f), orientation));
                            }
                        }
                    } else if (matchMode == 3) {
                        ConstraintAnchor widget = this.widget;
                        WidgetRun dimensionRatioRun = widget.horizontalRun;
                        // Skipped when both runs are MATCH_CONSTRAINT in mode 3, since then
                        // neither size can be taken from the other.
                        if (dimensionRatioRun.dimensionBehaviour != DimensionBehaviour.MATCH_CONSTRAINT || dimensionRatioRun.matchMode != 3 || widget.verticalRun.dimensionBehaviour != DimensionBehaviour.MATCH_CONSTRAINT || widget.verticalRun.matchMode != 3) {
                            WidgetRun otherRun = (orientation == 0) ? widget.verticalRun : dimensionRatioRun;
                            if (otherRun.dependencyNode.resolved) {
                                float ratio = widget.dimensionRatio;
                                // Vertical divides and horizontal multiplies, so the ratio is
                                // width over height; a ratio of 2 with width 300 gives height 150.
                                if (orientation == 1) {
                                    dependencyNode.resolve((int) ((otherRun.dependencyNode.value / ratio) + 0.5f));
                                } else {
                                    dependencyNode.resolve((int) ((otherRun.dependencyNode.value * ratio) + 0.5f));
                                }
                            }
                        }
                    }
                } else {
                    // The clamped wrap value never exceeds the available space; wrap 300 in a
                    // space of 470 stays 300.
                    dependencyNode.resolve(Math.min(getLimitedValue(dependencyNode.wrapValue, orientation), size));
                }

            } else {
                dependencyNode.resolve(getLimitedValue(size, orientation));

            }
        }

        if (!dependencyNode.resolved) {
            return;
        }
        // When the size fills the space exactly, the margin-adjusted anchors are used directly and
        // bias plays no part.
        if (dependencyNode.value == size) {
            this.startNode.resolve(start);
            this.endNode.resolve(end);
            return;
        }
        float bias = (orientation == 0) ? this.widget.horizontalBias : this.widget.verticalBias;
        // Both connections lead to one node, so margins are dropped and bias is forced to 0.5,
        // centring the run on that point; anchor 100 with size 40 gives space −40 and start
        // (int)(−20 + 100.5) = 80.
        if (startNode == endNode) {
            begin = startNode.value;
            endMargin = endNode.value;
            bias = 0.5f;
        } else {
            begin = start;
            endMargin = end;
        }
        // With start 10, end 480, size 300 and bias 0.5, space is 170, the start node becomes
        // (int)95.5 = 95 and the end node 395.
        int space = (endMargin - begin) - dependencyNode.value;
        this.startNode.resolve((int) ((bias * space) + (begin + 0.5f)));
        this.endNode.resolve(this.startNode.value + this.dependencyNode.value);
    }

    public abstract void reset();

    public abstract void update();
}

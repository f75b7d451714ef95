package eltabex.mv.tools.constraint;

import eltabex.mv.tools.IPyroTool;
import melvotra.scene3d.picking.ISnapConstraint;

/**
 * Gives the snap constraint of a tool at the time it snaps (e.g. the plane at
 * the tool's drawing height); null means no constraint.
 */
public interface IConstraintGen {
    /**
     * Called at each snap, so the result may change between snaps.
     */
    ISnapConstraint getConstraint(IPyroTool tool);
}

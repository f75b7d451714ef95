package eltabex.mv.tools.constraint;

import eltabex.mv.tools.IPyroTool;
import melvotra.scene3d.picking.ISnapConstraint;

/** Constrains to the tool's working plane (the plane of the 2D view). */
public class WorkingPlaneConstraintGen implements IConstraintGen {
    public static final WorkingPlaneConstraintGen INSTANCE = new WorkingPlaneConstraintGen();

    private WorkingPlaneConstraintGen() { }

    @Override
    public ISnapConstraint getConstraint(IPyroTool tool) {
        // Null when the tool has no working plane, which leaves its points unconstrained.
        return tool.getWorkingPlaneConstraint();
    }
}

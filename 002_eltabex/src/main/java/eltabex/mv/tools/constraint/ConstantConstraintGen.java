/*
 * Returns the constraint given at construction to every tool that asks, whatever the tool; a null
 * constraint makes it give no constraint.
 */
package eltabex.mv.tools.constraint;

import eltabex.mv.tools.IPyroTool;
import melvotra.scene3d.picking.ISnapConstraint;

/** Always gives the same constraint. */
public class ConstantConstraintGen implements IConstraintGen {
    private final ISnapConstraint d_constraint;

    public ConstantConstraintGen(ISnapConstraint constraint) {
        d_constraint = constraint;
    }

    @Override
    public ISnapConstraint getConstraint(IPyroTool tool) {
        return d_constraint;
    }
}

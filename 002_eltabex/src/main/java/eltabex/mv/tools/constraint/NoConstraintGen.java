/*
 * One shared instance answers null for every tool, which callers read as no constraint; the
 * private constructor keeps INSTANCE the only one.
 */
package eltabex.mv.tools.constraint;

import eltabex.mv.tools.IPyroTool;
import melvotra.scene3d.picking.ISnapConstraint;

/** Gives no constraint: points stay where they snap. */
public class NoConstraintGen implements IConstraintGen {
    public static final NoConstraintGen INSTANCE = new NoConstraintGen();

    private NoConstraintGen() { }

    @Override
    public ISnapConstraint getConstraint(IPyroTool tool) {
        return null;
    }
}

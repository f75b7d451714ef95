package eltabex.mv.tools;

import javax.vecmath.Point3d;

import melvotra.scene3d.navtools.CursorTool;

/**
 * A tool function of the EltaBex model view that snaps angles about a point
 * of its own (when the tool itself is not an {@link IPyroTool}).
 */
public interface IPyroFunc {

    /** @return the point that angle snapping turns about for the tool, or null for none */
    Point3d getAngledSnapBasis(CursorTool tool);
}

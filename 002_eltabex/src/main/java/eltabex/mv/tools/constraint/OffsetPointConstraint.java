/*
 * Wraps another snap constraint: ray snapping is passed straight to it, and point snapping adds a
 * fixed offset vector to the given point.
 */
package eltabex.mv.tools.constraint;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A class to implement an ISnapConstraint which finds a point, then offsets it
 * by a fixed distance.
 */
public class OffsetPointConstraint implements ISnapConstraint {
    public final ISnapConstraint rayConstraint;
    public final Vector3d offset;

    public OffsetPointConstraint(ISnapConstraint rayConstraint, Vector3d offset) {
        this.rayConstraint = rayConstraint;
        this.offset = offset;
    }

    @Override
	public Pair<Point3d, Point3d> snapRay(Point3d rayBegin, Vector3d rayDir) {
        return rayConstraint.snapRay(rayBegin, rayDir);
    }

    @Override
	public Point3d snapPoint(Point3d p) {
        // The wrapped constraint is not consulted here: p (1,1,0) with offset (0,0,2) gives
        // (1,1,2).
        return Util3D.add(p, offset);
    }

    @Override
	public ISnapConstraint transform(Matrix4d xform) {
        // Maps both the inner constraint and the offset through the matrix, and builds a new
        // instance rather than changing this one.
        return new OffsetPointConstraint(rayConstraint.transform(xform),
                                         Util3D.xform(xform, offset));
    }

}

/*
 * Immutable placement for free-standing geometry: it pairs an IGeom with an orientation vector and
 * a rotation quantity, and every change (setGeom, transform) returns a new instance. toTransform
 * turns the orientation into a rotation matrix measured from the straight-down base direction
 * (0,0,-1). equals and hashCode combine the geometry, orientation and rotation, so two instances
 * match only when all three match.
 */
package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;

// this class is a wrapper for existing IGeom points
public class FreePointLoc implements Serializable {

	static final long serialVersionUID = 1L;

	public final IGeom d_geom;
	public final Vector3d d_orientation;
	public final UnitDouble d_rotation;

	@Deprecated
	public final int d_numPoints = 0;

	public FreePointLoc() {
		this(new Point(Geometry.UP3D_ZERO.getPoint3dValue(Geometry.LU)));
	} /* FreePointLoc() */

	public FreePointLoc(IGeom geom) {
		this(geom, new Vector3d(0, 0, -1));
	} /* FreePointLoc() */

	public FreePointLoc(IGeom geom, Vector3d orientation) {
		this(geom, orientation, new UnitDouble(0, NonSI.DEGREE_ANGLE));
	} /* FreePointLoc() */

	public FreePointLoc(IGeom geom, Vector3d orientation, UnitDouble rotation) {
		d_geom = geom;
		d_orientation = orientation;
		d_rotation = rotation;
	}

	public FreePointLoc setGeom(IGeom p) {
		return new FreePointLoc(p, d_orientation, d_rotation);
	}

	/**
	 * Base direction shared by toTransform; an orientation equal to it needs no rotation.
	 */
	private static final Vector3d s_baseRotVec = new Vector3d(0, 0, -1);

	/**
	 * Builds the rotation that takes the base direction onto d_orientation, starting from
	 * identity; d_rotation does not enter this matrix.
	 */
	public Matrix4d toTransform() {
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		if (!s_baseRotVec.equals(d_orientation)) { /* no frills for base case */
			Vector3d axis = Util3D.cross(s_baseRotVec, d_orientation);
			// When the orientation is parallel to the base direction, the cross product is zero
			// and gives no axis. For example, (0,0,1) yields angle pi about (1,0,0), a half-turn
			// flip.
			if (axis.lengthSquared() == 0) {
				// Orientation lies along the Z axis; any axis perpendicular to Z will do.
				axis.set(1, 0, 0);
			}
			double angle = s_baseRotVec.angle(d_orientation);
			xform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
		}

		return xform;
	} /* toTransform() */

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FreePointLoc)) {
			return false;
		} else {
			FreePointLoc loc = (FreePointLoc) obj;
			return this.d_geom.equals(loc.d_geom) && this.d_orientation.equals(loc.d_orientation)
					&& d_rotation.equals(loc.d_rotation);
		}
	}

	@Override
	public int hashCode() {
		return 16851725 + d_geom.hashCode() + d_orientation.hashCode() + d_rotation.hashCode();
	}

	public void getBounds(AABox bb, Unit unit) {
		d_geom.getBoundingBox(bb);
	}

	public UnitAABox getBounds() {
		AABox box = new AABox();
		getBounds(box, Geometry.LU);
		return new UnitAABox(box, Geometry.LU);
	}

	/**
	 * Only the geometry is transformed; orientation and rotation are carried over unchanged into
	 * the new instance.
	 */
	public FreePointLoc transform(Matrix4d xform) {
		IGeom newGeom = d_geom.transform(new TransformInfo(xform), 1);
		return new FreePointLoc(newGeom, d_orientation, d_rotation);
	}

} /* FreePointLoc */

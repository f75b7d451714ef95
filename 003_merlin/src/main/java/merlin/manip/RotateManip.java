/*
 * Rotates the selection by an angle about an axis through a base point. getXform pivots about the
 * base, and copy m turns by (m + 1) times the angle. Changing the selection while not copying
 * recentres the base on the selection's geometry so it turns in place.
 */
package merlin.manip;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.TransformAction;
import merlin.data.IMerlinObj;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * can transform the agent population, nav mesh, and scene geometry.
 */
public class RotateManip extends ATransformManip {
	////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////
	private Vector3d d_axis = null;
	private UnitPoint3D d_base = null;
	private UnitDouble d_angle = null;
	////////////////////////////////////////////////////////
	// Methods - Public Rotate UI
	////////////////////////////////////////////////////////
	/**
	 * changes the selection and, when not copying, adjusts base point to the center of all geometry
	 * so it will rotate in place.
	 */
	@Override
	public void setSelection(Collection<? extends IMerlinObj> objs) {
		// Selection and base updates run between pause() and resume(), bracketing both property
		// changes.
		this.pause();
		super.setSelection(objs);
		if (getNumCopies()==0) {
			setBaseToCenter();
		}
		this.resume();
	}
	/**
	 * Defaults are 0 degrees about +Z at the origin, so canTransform stays false until an angle is
	 * set.
	 */
	public RotateManip() {
		d_angle = new UnitDouble(0,NonSI.DEGREE_ANGLE);
		d_base = new UnitPoint3D(0,0,0,SI.METER);
		d_axis = new Vector3d(0,0,1);
	}
	public void setRotateAxis(Vector3d rotAxis) {
		if (!lock())
			return;
		// The axis is copied so later changes to the caller's vector don't alter it.
		this.d_axis = new Vector3d(rotAxis);
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	public Vector3d getAxis() {
		return d_axis;
	}
	public void setBaseToCenter() {
		// get merlin objs, find their bounds w/all objects
		AABox bounds = new AABox();
		// Bounds grow to enclose every geometry source in the selection; the base becomes their
		// center.
		for (IMerlinGeomSrc obj : TransformAction.getGeom(getSelection())) {
			bounds.add(obj.getBounds());
		}
		setBase(new UnitPoint3D(bounds.getCenter(), Geometry.LENGTH_UNIT));
	}
	public void setBase(UnitPoint3D base) {
		if (!lock())
			return;
		this.d_base = base;
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	public UnitPoint3D getBase() {
		return d_base;
	}
	public void setAngle(UnitDouble angle) {
		if (!lock())
			return;
		this.d_angle = angle;
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	public UnitDouble getAngle() {
		return d_angle;
	}
	////////////////////////////////////////////////////////
	// Methods - impl
	////////////////////////////////////////////////////////
	@Override
	public boolean canTransform() {
		// A zero-length axis or a zero angle both mean there is nothing to rotate.
		return d_axis.lengthSquared() > 0 && d_angle.getValueNoUnit() != 0;
	}
	@Override
	protected void reset() {
		// Only the angle is cleared; axis and base carry over to the next rotation.
		d_angle = new UnitDouble(0,NonSI.DEGREE_ANGLE);
	}
	@Override
	protected String getActionName() {
		return Intl.intl("Rotate");
	}
	@Override
	protected ITransform getXform(int ix) {
		Point3d base = d_base.getPoint3dValue(Geometry.LENGTH_UNIT);
		// With 90 degrees and 3 copies the copies turn 90, 180 and 270 degrees.
		double angle = (ix+1) * d_angle.getValue(Geometry.ANGLE_UNIT);
		// Translate to base, rotate, translate back: the rotation pivots about the base point
		// instead of the origin.
		ITransform xform = TransformUtil.translate(base.x, base.y, base.z);
		xform = xform.concatenate(TransformUtil.rotate(d_axis.x, d_axis.y, d_axis.z, angle));
		xform = xform.concatenate(TransformUtil.translate(-base.x, -base.y, -base.z));
		return xform;
	}

}

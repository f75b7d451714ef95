/*
 * Mirrors the selection across a single plane. canTransform requires a plane, getXform turns it
 * into a mirror transform, and reset clears it, so each mirror needs the plane set again.
 */
package merlin.manip;

import merlin.Intl;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;

/**
 * can transform the agent population, nav mesh, and scene geometry.
 */
public class MirrorManip extends ATransformManip {
	////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////
	private Plane3d d_mirrorPlane = null;
	////////////////////////////////////////////////////////
	// Methods - Public Mirror ui
	////////////////////////////////////////////////////////
	public void setPlane(Plane3d plane) {
		if (!lock())
			return;
		this.d_mirrorPlane = plane;
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	public Plane3d getPlane() {
		return d_mirrorPlane;
	}
	////////////////////////////////////////////////////////
	// Methods - impl
	////////////////////////////////////////////////////////
	@Override
	public boolean canTransform() {
		return d_mirrorPlane!=null;
	}
	@Override
	protected void reset() {
		d_mirrorPlane = null;
	}
	@Override
	protected String getActionName() {
		return Intl.intl("Mirror");
	}
	@Override
	protected ITransform getXform(int ix) {
		// Only one transform index is expected: with copies set, ix above zero reaches this
		// assert.
		assert(ix==0);
		return TransformUtil.mirror(d_mirrorPlane);
	}

}

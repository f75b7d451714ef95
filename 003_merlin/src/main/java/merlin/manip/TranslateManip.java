/*
 * Moves the selection by a vector held in length units. canTransform needs a non-zero vector,
 * reset clears it, and getXform scales it by copy index so copies are spaced evenly along it.
 */
package merlin.manip;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitPoint3D;

/**
 * can transform the agent population, nav mesh, and scene geometry.
 */
public class TranslateManip extends ATransformManip {
	////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////
	private UnitPoint3D d_moveVec = null;
	////////////////////////////////////////////////////////
	// Methods - Public MoveX ui
	////////////////////////////////////////////////////////
	public void setMoveVec(UnitPoint3D moveVec) {
		if (!lock())
			return;
		this.d_moveVec = moveVec;
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}
	public UnitPoint3D getMoveVec() {
		return d_moveVec;
	}
	////////////////////////////////////////////////////////
	// Methods - impl
	////////////////////////////////////////////////////////
	@Override
	public boolean canTransform() {
		// Rejects both an unset vector and one of zero length.
		return d_moveVec!=null && d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT).lengthSquared() > 0;
	}
	@Override
	protected void reset() {
		d_moveVec = null;
	}
	@Override
	protected String getActionName() {
		return Intl.intl("Move");
	}
	@Override
	protected ITransform getXform(int ix) {
		// The vector is read in Geometry.LENGTH_UNIT, whatever unit it was given in.
		Unit u = Geometry.LENGTH_UNIT;
		Vector3d moveVec = d_moveVec.getVector3dValue(u);
		// Copy ix moves ix + 1 steps: with vector (1,0,0), ix = 2 gives (3,0,0).
		moveVec.scale(ix+1);
		return TransformUtil.translate(moveVec.x,moveVec.y,moveVec.z);
	}
}

/*
 * Builds a rotation interactively in three stages: a center point, a unit reference direction in
 * the working plane, and a signed angle about the plane's normal. Each stage can be set by mouse
 * points through pointAdded or by typed values through valueEditorChanged. Both feed the same
 * setters, which store the value and its commit flag in a lazily created RotInfo and then call
 * update. update redraws the preview and hands the transform manager a rotation about the center,
 * or identity. A stage is only worked on once the stages before it are committed, and committing
 * the angle finishes the tool.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.mv.manip.TransformMgr;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.GeomUtil;

import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ValueEditor;
import melvotra.gui.format.DoubleListFormat;
import melvotra.gui.format.UDListFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

/** 
 * Interactive tool for rotating items in a 3D model.
 */
public class RotateTool extends ATransformTool
	implements ValueEditor.IListener
{
	
// FIELDS
	/** Rotation state. */
	private RotInfo d_rotation = null;

	/**
	 * Each constant's name is the key of one editor choice, so valueOf can map the editor's
	 * current value type back to a stage.
	 */
	private enum Value {
		BASE,
		REF_VECTOR,
		ANGLE,
	}

// PUBLIC METHODS
	/** 
	 * Constructor.
	 * @param mv Model view.
	 * @param xformMgr Transform manager.
	 * @param toolScene Tool scene.
	 * @param props Drawing properties.
	 */
	public RotateTool(ModelView mv, TransformMgr xformMgr, ModelScene toolScene, DrawProps props) {
		super(mv, xformMgr, toolScene, props);
	}

	/** Adds controls to the value editor. */
	@Override
	protected void initValueEditor(ValueEditor editor) {
		editor.addChoice(Value.BASE.name(),
				new ValueEditor.Choice(
						Intl.intl("Rotate Center (x,y,z)"),
						new guiFormattedFld(new UDListFormat(UnitSystem.getSource(0), 3, 3), null)
				));
		editor.addChoice(Value.REF_VECTOR.name(),
				new ValueEditor.Choice(
						Intl.intl("Reference Direction (x,y,z)"),
						new guiFormattedFld(new DoubleListFormat(3, 3), null)
				));
		editor.addChoice(Value.ANGLE.name(),
				new ValueEditor.Choice(
						Intl.intl("Angle"),
						new guiFormattedFld(new UnitDoubleFormat(new ConstantUnitSrc(NonSI.DEGREE_ANGLE)), null)
				));
	}
	
	/** Activates the tool. */
	@Override
	public void activate() {
		super.activate();
		// Clears any rotation left from an earlier use, so a freshly activated tool starts again
		// at the center stage.
		reset();
	}
 
	/** Gets the angle snapping basis. */
	@Override
	public Point3d getAngledSnapBasis() {
		// Angled snapping is centered on the rotation center only once that center is committed;
		// before that there is no basis.
		if (getRotation().baseCommitted)
			return getRotation().base;
		else
			return null;
	}

	/** Gets the current rotation state. */
	protected RotInfo getRotation() {
		// Created on demand, so getRotation never returns null even straight after reset.
		if (d_rotation == null)
			d_rotation = new RotInfo();
		return d_rotation;
	}
	
	/** Resets the tool state. */
	@Override
	public void reset() {
		// Dropping the state rather than clearing its fields lets the next getRotation start with
		// every value unset and uncommitted.
		d_rotation = null;
		super.reset();
	}
	
	/**
	 * Each value has its own commit flag, and a flag is only set when its value is present
	 * (non-null, or not NaN for the angle). The stages are committed in order: center, then
	 * reference direction, then angle.
	 */
	private static class RotInfo {
		public Point3d base = null;
		public boolean baseCommitted = false;
		public Vector3d v1 = null;
		public boolean v1Committed = false;
		public double angle = Double.NaN;
		public boolean angleCommitted = false;
	}

	/** Value changed via text entry. */
	@Override
	public void valueEditorChanged(ValueEditor editor, boolean commit) {
		RotInfo ri = getRotation();
		Value val = Value.valueOf(editor.getCurrentValueType());
		switch (val) {
		case BASE:
			UnitDouble[] coords = (UnitDouble[])editor.getValue();
			if (coords.length >= 3) {
				// Typed coordinates carry their own units and are converted to the geometry length
				// unit before use.
				Point3d p = new UnitPoint3D(coords).getPoint3dValue(Geometry.LU);
				try {
					// When the snap constraint cannot be met, the ConstraintException is caught
					// and the base stays as it was.
					p = constrain(getSnapConstraint(), p);
					setBase(ri, p, commit);
				} catch (CursorTool.ConstraintException e) {
					// ignore constraint failure
				}
			}
			break;
			
		case REF_VECTOR:
			double[] coords2 = (double[])editor.getValue();
			if (coords2.length >= 3) {
				Vector3d vec = new Vector3d(coords2);
				// project onto plane
				Plane3d plane = getWorkingPlane();
				// Projecting both the origin and the typed tip onto the working plane and taking
				// their difference keeps only the in-plane part of the direction. For example,
				// with a +z normal, (1,0,5) becomes (1,0,0).
				Point3d p1 = plane.projectOntoPlane(new Point3d(0,0,0));
				Point3d p2 = plane.projectOntoPlane(new Point3d(vec.x, vec.y, vec.z));
				vec = Util3D.vector(p1, p2);
				double len = vec.length();
				// A direction that is close to parallel to the normal leaves almost nothing in the
				// plane, so the reference direction is cleared and left uncommitted.
				if (theUtil.eq0(len, 1e-6)) {
					setV1(ri, null, false);
				} else {
					vec.scale(1/len);
					setV1(ri, vec, commit);
				}
			}
			break;
			
		case ANGLE:
			UnitDouble angle = (UnitDouble)editor.getValue();
			// Converted to the geometry angle unit, which is what getAngle, update and Util.rotMat
			// use.
			setAngle(ri, angle.getValue(Geometry.AU), commit);
			break;
		}
		// Passing false keeps the editor from overwriting the text the user just typed.
		updateEditorState(false);
	}
	
	/** Mouse point added to build the rotation. */
	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
		RotInfo ri = getRotation();
		// Each point goes to the first stage that is not yet committed. After the angle is
		// committed, further points are ignored.
		if (!ri.baseCommitted) {
			setBase(ri, getBase(ri, p), p.committed);
		} else if (!ri.v1Committed) {
			setV1(ri, getV1(ri, p), p.committed);
		} else if (!ri.angleCommitted) {
			setAngle(ri, getAngle(ri, p), p.committed);
		}
	}

	private Point3d getBase(RotInfo ri, MouseHistory.Point p) {
		return p.p;
	}
	
	private Vector3d getV1(RotInfo ri, MouseHistory.Point p) {
		// A point on the center gives no direction; returning null keeps the reference stage
		// uncommitted.
		if (p.p.equals(ri.base)) return null;
		return Util3D.vectorN(ri.base, p.p);
	}
	
	/**
	 * Measures the signed angle about the working-plane normal from the reference direction to the
	 * direction from the center to the point. It returns NaN when the point sits on the center or
	 * when the transform manager allows no freedom.
	 */
	private double getAngle(RotInfo ri, MouseHistory.Point p) {
		Vector3d v2 = Util3D.vector(ri.base, p.p);
		double len = v2.length();
		if (theUtil.eq0(len, 1e-6)) return Double.NaN;
		Vector3d axis = getWorkingPlane().getNormal();
		v2.scale(1 / len);
		
		double angle = Util3D.angle(ri.v1, v2, axis);
		IDOF dof = getXformMgr().getDOF();
		if (dof == IDOF.NONE) {
			return Double.NaN;
		}
		double snappedAngle = snapAngle(angle, dof);
		if (snappedAngle != angle) {
			angle = snappedAngle;
			
			// recalc point
			Matrix4d rot = Util.rotMat(axis.x, axis.y, axis.z, angle);
			v2 = new Vector3d(ri.v1);
			rot.transform(v2);
		}
		// Angles within 1e-9 of pi are set to exactly pi, so a half turn is not left slightly
		// short.
		if (theUtil.eq(angle, Math.PI, 1e-9)) {
			angle = Math.PI;
		}
		return angle;
	}
	
	private static double snapAngle(double angle, IDOF dof) {
		// Snapping only applies when the degrees of freedom are aligned. Otherwise the angle is
		// kept as it is.
		if (!GeomUtil.isAligned(dof)) return angle;
		final double HALFPI = Math.PI * 0.5;
		// Rounds to the nearest quarter turn. For example, 1.2 rad gives 1.2/1.5708 ≈ 0.76, which
		// rounds to 1 and returns pi/2.
		double mul = angle / HALFPI;
		mul = Math.round(mul);
		return mul * Math.PI * 0.5;
	}
	
	private void setBase(RotInfo ri, Point3d base, boolean commit) {
		ri.base = base;
		// A missing value can never be committed, even when the caller asks for a commit.
		ri.baseCommitted = commit && (base != null);
		update(ri);
	}
	
	private void setV1(RotInfo ri, Vector3d v1, boolean commit) {
		ri.v1 = v1;
		ri.v1Committed = commit && (v1 != null);
		update(ri);
	}
	
	private void setAngle(RotInfo ri, double angle, boolean commit) {
		ri.angle = angle;
		ri.angleCommitted = commit && !Double.isNaN(angle);
		update(ri);
	}

	@Override
	protected void updateEditorState(boolean fromMouseEvent) {
		RotInfo ri = getRotation();
		// The editor shows the field for the first uncommitted stage. It is only filled from the
		// state on mouse events, so typed input is not overwritten.
		if (!ri.baseCommitted) {
			getValueEditor().setValueType(Value.BASE.name());
			if (fromMouseEvent && ri.base != null) {
				UnitPoint3D p3d = new UnitPoint3D(ri.base, Geometry.LU);
				UnitDouble[] coords = new UnitDouble[]{p3d.xu(), p3d.yu(), p3d.zu()};
				getValueEditor().setValue(coords);
			}
		} else if (!ri.v1Committed) {
			getValueEditor().setValueType(Value.REF_VECTOR.name());
			if (fromMouseEvent && ri.v1 != null) {
				double[] coords = new double[]{ri.v1.x, ri.v1.y, ri.v1.z};
				getValueEditor().setValue(coords);
			}
		} else if (!ri.angleCommitted) {
			getValueEditor().setValueType(Value.ANGLE.name());
			if (fromMouseEvent && !Double.isNaN(ri.angle)) {
				getValueEditor().setValue(new UnitDouble(ri.angle, Geometry.AU));
			}
		}
	}
	
	private void update(RotInfo ri) {
		Plane3d plane = getWorkingPlane();
		// The working-plane normal is the rotation axis for both the preview and the transform.
		Vector3d axis = (plane != null) ? plane.getNormal() : null;
		
		// draw tool representation
		{
			// Each geometry added is followed by its drawing properties, so the two lists stay in
			// the same order.
			List<IGeom> geoms = new ArrayList<IGeom>();
			PropsBuilder props = new PropsBuilder();

			if (!Double.isNaN(ri.angle)) {
				assert (axis != null);
				// circular arc
				View view = getView();
				// The arc radius is the world length that 25 screen units cover at the center,
				// which keeps the arc the same size on screen.
				double angleRadius = view.screenToWorld(25.0, ri.base);
				
				Vector3d localX = ri.v1;
				Vector3d localZ = axis;
				// Z × X completes a right-handed frame with X along the reference direction and Z
				// along the axis. The matrix columns below are these axes, so an arc drawn in the
				// local XY plane lands in the rotation plane. The translation then moves it to the
				// center.
				Vector3d localY = Util3D.cross(localZ, localX);
				
				Matrix4d xform = Util.translateMat(ri.base.x, ri.base.y, ri.base.z);
				Matrix4d arcXform = new Matrix4d(
						localX.x, localY.x, localZ.x, 0,
						localX.y, localY.y, localZ.y, 0,
						localX.z, localY.z, localZ.z, 0,
						0, 0, 0, 1
				);
				xform.mul(arcXform);

				// The arc runs from 0 to the angle, and the sign of the angle chooses its
				// direction.
				Arc2D.Double arc = ShapeUtil.newCircularArc(
						0, 0, angleRadius, 0, ri.angle, ri.angle >= 0);
				IGeom geom = new ShapeGeom(arc, xform);
				geoms.add(geom);
				props.add(new IPrimProps.Edge(Color.BLUE, 2.0,
						IPrimProps.DEF_STIPPLE, 0));
				
				// vector2
				Point3d v2p1 = ri.base;
				Vector3d v2 = new Vector3d(ri.v1);
				{
					// The green line is the reference direction turned by the current angle, drawn
					// beside the red reference line.
					Matrix4d rotXform = Util.rotMat(axis.x, axis.y, axis.z, ri.angle);
					rotXform.transform(v2);
				}
				Point3d v2p2 = projectToFrustum(ri.base, v2);
				geoms.add(new LineSeg(v2p1, v2p2));
				props.add(new IPrimProps.Edge(Color.GREEN, 3.0,
						IPrimProps.DEF_STIPPLE, 0));
			}
			
			// vector1
			if (ri.v1 != null) {
				Point3d v1p1 = ri.base;
				Point3d v1p2 = projectToFrustum(ri.base, ri.v1);
				geoms.add(new LineSeg(v1p1, v1p2));
				props.add(new IPrimProps.Edge(Color.RED, 3.0,
						IPrimProps.DEF_STIPPLE, 0));
			}
			
			// base point
			if (ri.base != null) {
				geoms.add(new Point(ri.base));
				props.add(new IPrimProps.Vertex(Color.RED, 10.0));
			}

			updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)),
					props.finalizeProps());
		}

		// update transform manager
		ITransform newXform = TransformUtil.IDENTITY;
		if (!Double.isNaN(ri.angle)) {
			ITransform rotMat = TransformUtil.rotate(axis.x, axis.y, axis.z, ri.angle);
			// A rotation the degrees of freedom do not accept leaves the transform as identity.
			if (rotMat.getInfo().isAccepted(getXformMgr().getDOF())) {
				// rotation about starting point
				ITransform xform = TransformUtil.translate(ri.base.x, ri.base.y, ri.base.z);
				xform = xform.concatenate(rotMat);
				xform = xform.concatenate(TransformUtil.translate(-ri.base.x, -ri.base.y, -ri.base.z));
				newXform = xform;
			}
		}
		// Called on every update, and with identity when there is no angle, so the preview always
		// matches the current state.
		getXformMgr().modify(newXform);
		
		if (ri.angleCommitted) {
			finish();
		}
		
		repaintSurface();
	}

	/** Gets the working plane. */
	@Override
	protected Plane3d getWorkingPlane() {
		RotInfo ri = getRotation();
		// The plane depends on baseCommitted, so in perspective the rotation axis can change once
		// the center is committed.
		if (getView().getCamera() instanceof PerspectiveCamera
				&& ri.baseCommitted)
		{
			// if perspective and a base point has been fixed,
			//  use a plane with a +z normal passing through that point
			return new Plane3d(new Vector3d(0, 0, 1), ri.base);
		}
		// otherwise use the default working plane
		return super.getWorkingPlane();
	}
}

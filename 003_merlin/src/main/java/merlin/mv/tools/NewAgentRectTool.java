/*
 * Runs a rectangle-drag tool that feeds an agent-rect builder and works out which parts of room
 * faces the dragged screen rectangle covers. getModel turns the two drag points into a camera
 * frustum, intersects its four corner edges with each face plane of the rooms hit at both ends of
 * the drag, clips the result to the face, and gathers the pieces into a new Model. getValidRooms
 * supplies those rooms, and Func resets the builder after each release.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.scene3d.Rectifier;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.LinkedIdentityHashSet;

public class NewAgentRectTool extends NewRectTool<AgentRectDropper> {
	public NewAgentRectTool(ModelView mv, MerlinData dat) {
		super(mv, new Func());
		// Only IEgressOccupiable objects can be snapped, which is what lets getValidRooms cast
		// each snapped object to that type.
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(new Class[] { IEgressOccupiable.class }));
	}

	public boolean areGuidesVisible() {
		return true;
	}

	protected boolean showDragGuides() {
		return true;
	}

	public Model getModel() {
		Point3d p1 = getView().worldToScreen(getP0().referenceSnap);
		// Depth is dropped so that only the screen x and y of each drag point go into the frustum.
		p1.z = 0.0;
		Point3d p3 = getView().worldToScreen(getP1().referenceSnap);
		p3.z = 0.0;
		Rectifier.rectify(p1, p3);
		Box3d frustum = ToolUtil.getCamFrustum(getView(), new Point2d(p1.x, p1.y), new Point2d(p3.x, p3.y));
		Point3d[] frusVerts = frustum.getVerts();
		Model tempModel = new Model();
		Collection<IEgressOccupiable> rooms = getValidRooms();
		for (final IEgressOccupiable room : rooms) {
			for (final Face pgeom : room.getModel().getFaces()) {
				Plane3d plane = pgeom.plane;
				// Vertex k is paired with vertex k+4 for k = 0..3, so the four rays run along the
				// frustum's corner edges; each ray is intersected with the face's plane at a
				// tolerance of 1e-6.
				Point3d i1 = Inter3D.rayPlaneIntersection(frusVerts[0], Util3D.vector(frusVerts[0], frusVerts[4]), plane,
						1e-6);
				Point3d i2 = Inter3D.rayPlaneIntersection(frusVerts[1], Util3D.vector(frusVerts[1], frusVerts[5]), plane,
						1e-6);
				Point3d i3 = Inter3D.rayPlaneIntersection(frusVerts[2], Util3D.vector(frusVerts[2], frusVerts[6]), plane,
						1e-6);
				Point3d i4 = Inter3D.rayPlaneIntersection(frusVerts[3], Util3D.vector(frusVerts[3], frusVerts[7]), plane,
						1e-6);
				// If any corner ray gives no intersection the face is skipped, because a
				// quadrilateral needs all four corners.
				if (i1 == null || i2 == null || i3 == null || i4 == null) {
					continue;
				}
				// The corners are mapped into the plane's local 2D frame so they can be clipped as
				// an Area against the face outline.
				Matrix4d wpXform = Util.getWorldToLocalXform(plane);
				Point2d p12d = ShapeUtil.invXform2d(wpXform, i1);
				Point2d p22d = ShapeUtil.invXform2d(wpXform, i2);
				Point2d p32d = ShapeUtil.invXform2d(wpXform, i3);
				Point2d p42d = ShapeUtil.invXform2d(wpXform, i4);
				Area area = new Area(ShapeUtil.toPath(new Point2d[] { p12d, p22d, p32d, p42d }));
				// The intersection keeps only the part of the face that lies inside the rectangle;
				// an empty result adds nothing.
				area.intersect(GeomUtil.toArea(pgeom));
				if (!area.isEmpty()) {
					// The clipped 2D area is mapped back into world space with the plane's
					// local-to-world transform before its faces are copied into tempModel.
					ShapeGeom geom = new ShapeGeom(area, Util.getLocalToWorldXform(plane));
					for (IFace face : melvotra.geometry.objs.GeomUtil.explode(geom, IFace.class)) {
						GeomUtil.addFaceToModel(face, tempModel, 0, 0.0, 0.0);
					}
				}
			}
		}
		return tempModel;
	}

	/**
	 * Collects rooms snapped under both drag points by comparing every pair of snaps by identity;
	 * the identity set stores each room once even when several snap pairs match it.
	 */
	private Collection<IEgressOccupiable> getValidRooms() {
		LinkedIdentityHashSet<IEgressOccupiable> validRooms = new LinkedIdentityHashSet<IEgressOccupiable>();
		Collection<IsectInfo> isects0 = getP0().snaps;
		Collection<IsectInfo> isects1 = getP1().snaps;
		for (IsectInfo ii0 : isects0) {
			for (IsectInfo ii1 : isects1) {
				if (ii0.obj == ii1.obj) {
					validRooms.add((IEgressOccupiable) ii0.obj);
				}
			}
		}
		return validRooms;
	}

	protected static class Func extends ANewTwoPointTool.Func<AgentRectDropper> {
		public Func() {
		}

		@Override
		public void mouseReleased(ANewTwoPointTool tool, MouseEvent e) {
			// After the default release handling, a two-point builder is reset so the next drag
			// starts with no leftover points.
			super.mouseReleased(tool, e);
			if (tool.props() instanceof ATwoPointBuilder) {
				((ATwoPointBuilder) tool.props()).reset();
			}
		}
	}
}

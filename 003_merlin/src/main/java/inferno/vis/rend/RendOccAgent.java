/*
 * Draws a simulated agent. The opaque pass shows debug overlays for the selected agent (its
 * planned path from the current seek point, the seek curve and the navigation-mesh directions)
 * and, optionally, lines to group members. The translucent pass moves to the agent's display
 * location, rotates to its facing and draws the following: an optional social-distance disk, an
 * optional geometry-radius marker, and unit outline and disk display lists scaled first to the
 * occupant radius and then to the collision radius. The fill colour for that disk comes from
 * whichever filter mode is active. Agents in a vehicle are handed to RendAgentVehicle in both
 * passes. Display lists are compiled lazily on first draw, which needs a current GL context.
 */
package inferno.vis.rend;

import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.RegroupPlanner;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;

public class RendOccAgent implements IRenderer<OccAgent> {

	/**
	 * Marker classes passed to view.testFilter to switch parts of the drawing on or off.
	 */
	public static class OCC_FILTER{};
	public static class COLOR_PRIORITY_FILTER{};
	public static class FULL_PATH_FILTER{};
	public static class OCC_GROUPS_FILTER{};
	public static class COUNTERFLOW_FILTER{};
	public static class SOCIAL_DIST_FILTER{};
	public static class SEL_SOCIAL_DIST_FILTER{};
	
	public RendOccAgent() {
		// -1 means no display list has been compiled yet.
		d_outlineId = -1;
	}
	private int d_outlineId;
	private int d_diskId = -1;
	/**
	 * Unit circle plus a radius line along +x. After the caller's rotation the line points in the
	 * facing direction, and the caller's scale sets the radius.
	 */
	private int getOutline() {
		if(d_outlineId == -1) {
			d_outlineId = GL11.glGenLists(1);
			GL11.glNewList(d_outlineId, GL11.GL_COMPILE);
				renderCircle(1, 36); // Agent geometry circle.
				GL11.glBegin(GL11.GL_LINES);
				GL11.glVertex3d(0, 0, 0);
				GL11.glVertex3d(1, 0, 0);
				GL11.glEnd();
			GL11.glEndList();
		}
		return d_outlineId;
	}
	/**
	 * Unit filled disk, scaled by the caller to the radius it needs.
	 */
	private int getDisk() {
		if(d_diskId == -1) {
			d_diskId = GL11.glGenLists(1);
			GL11.glNewList(d_diskId, GL11.GL_COMPILE);
				renderDisk(1);
			GL11.glEndList();
		}
		return d_diskId;
	}
	
	
	
	private static int s_bangList = -1;
	private static int getBangList(){
		if( s_bangList != -1 && GL11.glIsList(s_bangList) ) {
			return s_bangList;
		}
		s_bangList = GL11.glGenLists(1);
		GL11.glNewList(s_bangList, GL11.GL_COMPILE);
			Color3f bang = new Color3f(1f, 0.8f, 0.8f);
			GL11.glColor3f(bang.x, bang.y, bang.z);
			renderDisc2(0.5, 1, 36);
		GL11.glEndList();
		return s_bangList;
	}

	@Override
	public void renderOpaque(final GLView view, final KB kb, final OccAgent oa) throws Exception {
		// Agents in a vehicle are drawn entirely by the vehicle renderer.
		if(oa.hasVehicle()) {
			RendAgentVehicle.renderOpaque(view, kb, oa.getVehicle());
			return;
		}
		// Nothing is drawn when the KB properties are null or the occupant filter is off.
		if(kb.getProps().isNull() || !view.testFilter(OCC_FILTER.class))
			return; 
		final double zOff = 0.05;
		final double r = oa.getOccupantRadius();
		// Locks the occupant while its path and debug properties are read.
		synchronized (oa.getOcc()) {
			if (oa.isSelected()) {
				final Point3d ptSeek = kb.getProps().getDbgP3D(oa.getOcc(), "pt_seek");
				GL11.glColor3d(0.9, 0.2, 0.2);
				final PathFollow pf = oa.getPathFollow();
				if (pf != null && pf.getPath() != null) {
					// Known points are always drawn; with the full-path filter the count also
					// includes the points beyond them.
					int numKnownPoints = pf.getPath().getNumPoints(false), numPoints = 
							view.testFilter(FULL_PATH_FILTER.class) ? pf.getPath().getNumPoints(true) : numKnownPoints;
					final IPathSeek[] pts = new IPathSeek[numPoints];
					for (int m = 0; m < numPoints; m++)
						pts[m] = pf.getPath().pointAt(m);
					// Drawing starts at the current seek point, found by position equality. A null
					// seek point matches nothing, so ixSeek is then forced to 0 and the whole path
					// is drawn. A seek point that is not on the path leaves -1, and no path is
					// drawn.
					int ixSeek = -1;
					for (int i = 0; i < pts.length; i++)
						if (pts[i].getSeekPt().p.equals(ptSeek)) {
							ixSeek = i;
							break;
						}
					if (ptSeek == null)
						ixSeek = 0;
					if (ixSeek != -1 && pts.length > 0) {
						GL11.glColor3d(0.9, 0.2, 0.2);
						point(pts[ixSeek].getSeekPt().p);
						// Points and segments up to the last known point are red; after the
						// segment into index numKnownPoints is drawn, the colour turns magenta.
						// For example, with 3 known points out of 5, points 0 to 2 and segment 2-3
						// are red, and point 3 and segment 3-4 are magenta.
						for (int i = ixSeek; i < numPoints - 1; i++) {
							lineTo(pts[i].getSeekPt().p, pts[i + 1].getSeekPt().p);
							if(i + 1 == numKnownPoints) GL11.glColor3d(0.9, 0.2, 0.9);
							point(pts[i + 1].getSeekPt().p);
						}
					}
				}
				if (ptSeek != null) {
					GL11.glColor3d(0.2, 0.8, 0.2);
					// Line state is pushed so the width of 3 is undone after the seek curve and
					// circle.
					GL11.glPushAttrib(GL11.GL_LINE_BIT);
					GL11.glLineWidth(3);
					final IParametric3D curve = oa.getSeekCurve();
					if (curve instanceof LineSeg3D) {
						final LineSeg3D seg = (LineSeg3D) curve;
						lineTo(seg.p1, seg.p2);
					} else {
						// Approximate the seek curve with straight segments.
						final int n = 15;
						for (int i = 0; i < n; i++) {
							final Point3d pt0 = curve.get((double) i / n);
							final Point3d pt1 = curve.get((double) (i + 1) / n);
							final Vector3d dir = Util3D.vector(pt0, pt1);
							lineSeg(pt0, dir);
						}
					}
					GL11.glPushMatrix();
					// A small circle at 20% of the occupant radius, raised by zOff, marks the seek
					// point.
					GL11.glTranslated(ptSeek.x, ptSeek.y, ptSeek.z + zOff);
					renderCircle(r * 0.2, 16);
					GL11.glPopMatrix();
					GL11.glPopAttrib();
				}
				final Serializable navMeshDirsSer = kb.getProps().getDbgObj(oa.getOcc(), "NAVMESH_DIR");
				if (navMeshDirsSer != null) {
					// Best direction drawn thick, all candidate directions thin and blue.
					GL11.glLineWidth(3);
					final NavigateMeshData navMeshDirs = (NavigateMeshData) navMeshDirsSer;
					final int best = navMeshDirs.getBestDirIndex();
					// The best direction is drawn in whatever colour is current, starting from the
					// occupant's display location.
					if (navMeshDirs.getData().size() > best && navMeshDirs.getData().get(best).dir != null)
						lineSeg(new Point3d(oa.getOcc().getDisplayLoc()), navMeshDirs.getData().get(best).dir);
					GL11.glLineWidth(1);
					GL11.glColor3d(0, 0, 1);
					for (NavigateMeshData.DirData dirData : navMeshDirs.getData())
						if (dirData.dir != null)
							lineSeg(new Point3d(oa.getOcc().getDisplayLoc()), dirData.dir);
				}
			}
			// Links each agent to the other members of its group. Selected members are skipped, so
			// a link touching the selected agent is drawn once only, by the selected agent, in
			// thick red.
			if(view.testFilter(OCC_GROUPS_FILTER.class) && oa.getOcc().occupantGroup!=null) {
				Set<OccAgent> groupMembers = oa.getOcc().occupantGroup.getMembers();
				Point3d pos = new Point3d(oa.getOcc().getDisplayLoc());
				if(oa.isSelected()){
					GL11.glColor3d(1, 0, 0);
					GL11.glLineWidth(3);
				}else{
					GL11.glColor3d(1, 0.65, 0);
				}
				for(OccAgent other : groupMembers) {
					if(other == oa || other.isSelected()) continue;
					lineTo(pos,new Point3d(other.getOcc().getDisplayLoc()));
				}
				// Restores the default width, since the selected case widens lines without an
				// attribute push.
				GL11.glLineWidth(1);
			}
		}
	}

	@Override
	public void renderTranslucent(final GLView view, final KB kb, final OccAgent oa) {
		if(oa.hasVehicle()) {
			RendAgentVehicle.renderTranslucent(view, kb, oa.getVehicle());
			return;
		}
		if(kb.getProps().isNull() || !view.testFilter(OCC_FILTER.class))
			return; 
		final Point3d loc = oa.getOcc().getDisplayLoc();
		final double zOff = 0.05;
/* Show agent geometry. */
		Color cFill = toColor(oa.getOcc().visColor); /* Determines the colour inside the geom. */
		Color cLine = new Color(0.0f, 0.0f, 0.53f);
		GL11.glPushMatrix();
		// Angle in radians from +x to the facing direction about +z, converted to degrees for
		// glRotatef; a facing of (0,1,0) gives 90.
		final double rotAngle = Util3D.angle0To2PI(new Vector3d(1, 0, 0), oa.getDirFacing(), new Vector3d(0, 0, 1)); 
/* Occupant transform. */
		GL11.glTranslated(loc.x, loc.y, loc.z + zOff);
		GL11.glRotatef((float)(rotAngle * 180.0 / Math.PI), 0.f, 0.f, 1.f);
		// Drawn before any scaling, so the social distance is a radius in world units; the second
		// filter limits the disk to the selected agent. A NaN social distance draws nothing.
		if(!Float.isNaN(oa.getSocialDistance()) && (view.testFilter(SOCIAL_DIST_FILTER.class) || view.testFilter(SEL_SOCIAL_DIST_FILTER.class) && oa.isSelected())) {
			GL11.glColor4f(1.0f, 0.5f, 0.5f, 0.5f);
			renderDisk(oa.getSocialDistance());
		}
		// The first enabled mode in this chain picks the fill colour; otherwise the occupant's
		// visColor is kept.
		if (view.testFilter(COLOR_PRIORITY_FILTER.class)) {
			double agg = oa.getPriority(kb);
			// Priority bands are 0.5 wide, so 1.2 gives yellow; negatives, values of 2.5 and
			// above, and NaN all fall through to black.
			if (agg >= 0d && agg < .5d)
				cFill = Color.BLUE;
			else if (agg >= .5d && agg < 1d)
				cFill = Color.GREEN;
			else if (agg >= 1d && agg < 1.5d)
				cFill = Color.YELLOW;
			else if (agg >= 1.5d && agg < 2d)
				cFill = Color.ORANGE;
			else if (agg >= 2d && agg < 2.5d)
				cFill = Color.RED;
			else 
				cFill = Color.BLACK;		
		} else if (view.testFilter(OCC_GROUPS_FILTER.class) && oa.getOcc().occupantGroup != null) {
			PathFollow pathfollow = oa.getPathFollow();
			
			if(pathfollow!=null){
				IPathPlanner planner = pathfollow.getPathPlanner();
				// The temporary leader is green; otherwise the regroup state picks orange, red or
				// blue, and any other state keeps the default colour.
				if(planner instanceof RegroupPlanner){
					OccAgent tempLeader = ((RegroupPlanner) planner).getTempLeader();
					if(tempLeader != null && tempLeader == oa) {
						cFill = Color.GREEN;
					} else {
						RegroupPlanner.State state = ((RegroupPlanner) planner).getState();
						if(state !=null && state.equals(RegroupPlanner.State.DISCONNECTED_LEADER_SIDE)) {
							cFill = Color.ORANGE;
						} else if(state !=null && state.equals(RegroupPlanner.State.DISCONNECTED_NON_LEADER_SIDE)) {
							cFill = Color.RED;
						}else if(state !=null && state.equals(RegroupPlanner.State.CONNECTED)){
							cFill = Color.BLUE;
						}
					}
				}
			}
		} else if (view.testFilter(COUNTERFLOW_FILTER.class)) {
			Integer counterflow = kb.getProps().getDbgInt(oa.getOcc(), "COUNTERFLOWING");
			// A value of 1 is orange, 2 is red and any other value is green; with no value the
			// default colour stays.
			if(counterflow != null) {
				if(counterflow == 1) 
					cFill = Color.ORANGE;
				else if(counterflow == 2) 
					cFill = Color.RED;
				else 
					cFill = Color.GREEN;
			}
			
		} else if (oa.isSelected()) {
			cFill = Color.YELLOW;
		}

		final double rColl = oa.getOccupantRadius() * oa.getCollisionFactor(); // agent +collision avoidance radius
		final double r = oa.getOccupantRadius();
		final double rGeom = oa.getGeometryRadius();
		// Blue circle at the geometry radius, drawn unscaled and only when it differs from the
		// occupant radius; byte -1 is 255 as an unsigned channel.
		if(r != rGeom) {
			GL11.glColor3ub((byte)0, (byte)0, (byte)-1);
			renderCircle(rGeom, 10); // Draw blue marker for occupant geom circle.
		}
		// From here on the unit display lists are scaled to the occupant radius.
		GL11.glScaled(r, r, r);
		
		GL11.glColor3ub((byte) cLine.getRed(), (byte) cLine.getGreen(), (byte) cLine.getBlue());
		GL11.glCallList(getOutline()); // Agent geometry circle.
		
		// Red translucent disk at the occupant radius while the debug flag says the agent
		// intersects geometry.
		if (kb.getProps().isDbgDefined(oa.getOcc(), "geom_collide") && kb.getProps().getDbgBool(oa.getOcc(), "geom_collide")) {
			/* Agent is currently intersecting with geometry. */
			GL11.glColor4d(1.0, 0.3, 0.3, 0.5); 
			GL11.glCallList(getDisk());
		}

		// Scaling by rColl/r makes the total scale rColl. For example, r = 0.25 and a collision
		// factor of 1.5 give a scale of 1.5, so the fill disk and outline get radius 0.375.
		// Assumes a nonzero radius.
		final double newScale = rColl / r;
		GL11.glScaled(newScale, newScale, newScale);
		// An alpha of 128 is about half opacity.
		glColor4(cFill.getRed(), cFill.getGreen(), cFill.getBlue(), 128);
		GL11.glCallList(getDisk()); // Draw the disk.
		GL11.glColor3ub((byte) cLine.getRed(), (byte) cLine.getGreen(), (byte) cLine.getBlue());
			
		GL11.glCallList(getOutline()); // Outline of collision zone.
		GL11.glPopMatrix();
		synchronized (oa.getOcc()) {
			final Occupant o = oa.getOcc();
			// Whisker debug points are drawn once and then cleared, so they show again only if the
			// simulation sets them anew. Only the origin is checked; the other three points are
			// read as present.
			if(kb.getProps().getDbgP3D(o, "ptWiskOrigin") != null) {
				GL11.glColor4d(1,1,1,0.5);
				lineTo(kb.getProps().getDbgP3D(o, "ptWiskOrigin"), kb.getProps().getDbgP3D(o, "ptWiskLeft"));
				lineTo(kb.getProps().getDbgP3D(o, "ptWiskLeft"), kb.getProps().getDbgP3D(o, "ptWiskAhead"));
				GL11.glColor4d(1,1,1,0.5);
				lineTo(kb.getProps().getDbgP3D(o, "ptWiskOrigin"), kb.getProps().getDbgP3D(o, "ptWiskRight"));
				lineTo(kb.getProps().getDbgP3D(o, "ptWiskRight"), kb.getProps().getDbgP3D(o, "ptWiskAhead"));
				kb.getProps().setDbg(o, "ptWiskOrigin", null);
				kb.getProps().setDbg(o, "ptWiskAhead", null);
				kb.getProps().setDbg(o, "ptWiskLeft", null);
				kb.getProps().setDbg(o, "ptWiskRight", null);
			}
		}
	}

	private static void glColor4(int r, int g, int b, int a) {
		// Converts 0..255 channels to 0..1; for example, 128 gives about 0.502.
		GL11.glColor4d((double)r / 0xFF, (double)g / 0xFF, (double)b / 0xFF, (double)a / 0xFF);
	}

	private void rendTouchingTris(OccAgent oa) {
		synchronized (oa.getOcc()) {
			for(int m = 0; true; m++) {
				Tri tri = (Tri) oa.getOcc().dbgProps.get("touchingtris" + m);
				if(tri == null) break;
				triangle(tri, 0.1, 1, 0, 0);
		}
	}
	}

	private void triangle(Tri tri, double z, float cr, float cb, float cg) {
		Point3d pt1 = tri.v[0].p;
		Point3d pt2 = tri.v[1].p;
		Point3d pt3 = tri.v[2].p;
		GL11.glNormal3f(0.0f, 0.0f, 1.0f);
		GL11.glColor3f(cr, cg, cb);
		GL11.glBegin(GL11.GL_TRIANGLES);
		GL11.glVertex3d(pt1.x, pt1.y, pt1.z + z);
		GL11.glVertex3d(pt2.x, pt2.y, pt2.z + z);
		GL11.glVertex3d(pt3.x, pt3.y, pt3.z + z);
		GL11.glEnd();
	}

	 static void point(Point3d loc) {
		// Like the line helpers, this lifts the vertex by 0.01 so it sits just above the surface
		// it annotates.
		GL11.glBegin(GL11.GL_POINTS);
		GL11.glVertex3d(loc.x, loc.y, loc.z + 0.01);
		GL11.glEnd();
	}
	private void lineTo(Point3d loc, Point3d pt) {
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(loc.x, loc.y, loc.z + 0.01);
		GL11.glVertex3d(pt.x, pt.y, pt.z + 0.01);
		GL11.glEnd();
	}
	static void lineSeg(Point3d loc, Vector3d dirVec) {
		// Draws from loc to loc + dirVec, so the vector's length sets the line's length.
		Point3d p2 = new Point3d(loc);
		p2.add(dirVec);
		GL11.glBegin(GL11.GL_LINES);
			GL11.glVertex3d(loc.x,loc.y, loc.z+0.01);
			GL11.glVertex3d(p2.x, p2.y, p2.z+0.01);
		GL11.glEnd();
	}
	private void lineSeg(LineSeg3D lineSeg) {
		Point3d p1 = lineSeg.getP1();
		Point3d p2 = lineSeg.getP2();
		GL11.glBegin(GL11.GL_LINES);
			GL11.glVertex3d(p1.x, p1.y, p1.z+0.01);
			GL11.glVertex3d(p2.x, p2.y, p2.z+0.01);
		GL11.glEnd();
	}

	@Override
	public AABox getBounds(OccAgent oa) {
		// Vehicle agents use the vehicle's bounds; others use the occupant's box at its display
		// location.
		if(oa.hasVehicle())
			return RendAgentVehicle.getBounds(oa.getVehicle());
		final Point3d loc = oa.getOcc().getDisplayLoc();
		return oa.getOcc().getBoundingBox(loc, false);
	}

	private void renderBox(Box3d box) {
		GL11.glBegin(GL11.GL_QUADS);
		for(Point3d[] face : box.getFaces())
			for(int m = 0; m < 4; m++) {
				Point3d p = face[m];
				GL11.glVertex3d(p.x, p.y, p.z);
			}
		GL11.glEnd();
	}

	static void renderCircle(final double r, final int segs) {
		// Draws a closed loop of 36 vertices, one every 10 degrees, in the z = 0 plane of the
		// current matrix.
		GL11.glBegin(GL11.GL_LINE_LOOP);
		final double deg2rad = Math.PI / 180.0;
		for (int i = 0; i < 360; i += 10) {
			final double degInRad = i * deg2rad;
			GL11.glVertex2d(r * Math.cos(degInRad), r * Math.sin(degInRad));
		}
		GL11.glEnd();
	}
	
	private static void renderDisk(final double r) {
		// Triangle fan from the centre through 36 rim points; the final vertex at 360 degrees
		// repeats the first rim point to close the fan.
		GL11.glBegin(GL11.GL_TRIANGLE_FAN);
		final double deg2rad = Math.PI / 180.0;
		GL11.glVertex2d(0, 0); //start from center of circle.
		for (int i = 0; i < 360; i += 10) {
			final double degInRad = i * deg2rad;
			GL11.glVertex2d(r * Math.cos(degInRad), r * Math.sin(degInRad));
		}
		final double degInRad = 360 * deg2rad;
		GL11.glVertex2d(r * Math.cos(degInRad), r * Math.sin(degInRad)); //connect last point with first point.
		GL11.glEnd();
	}
	
	private static void renderDisc2(double r1, double r2, int tris) {
		GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
		final double deg2rad = Math.PI / 180.0;
		GL11.glVertex2d(0, 0); //start from center of circle.
		for (int i = 0; i < 360; i += 10) {
			final double degInRad = i * deg2rad;
			GL11.glVertex2d(r1 * Math.cos(degInRad), r1 * Math.sin(degInRad));
			GL11.glVertex2d(r2 * Math.cos(degInRad), r2 * Math.sin(degInRad));
		}
		final double degInRad = 360 * deg2rad;
		GL11.glVertex2d(r1 * Math.cos(degInRad), r1 * Math.sin(degInRad)); //connect last point with first point.
		GL11.glVertex2d(r2 * Math.cos(degInRad), r2 * Math.sin(degInRad)); //connect last point with first point.
		GL11.glEnd();
	}
	
	static Color toColor(Color3b color) {
		// Java bytes are signed, so each channel is masked to 0..255; for example, byte -56
		// becomes 200.
		return new Color(toColorCC(color.x), toColorCC(color.y), toColorCC(color.z));
	}
	private static int toColorCC(byte ccb) {
		return 0xFF & (int)ccb;
	}
}

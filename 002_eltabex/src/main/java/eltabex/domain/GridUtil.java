/*
 * Turns mesh boundary faces into vents. For each mesh, the boundary faces from the merge result
 * that lie on a requested side plane are cut into strips. Each strip's bounding box becomes an
 * axis-aligned rectangle, and one Vent per rectangle is created with the given surface and a name
 * built from the mesh and side. GridFace supplies the side planes, equal compares them in either
 * orientation, and divideFaces does the cutting.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.util.Pair;

/** Utility for grid/mesh geometry queries. */
public class GridUtil {
	/** Enumeration of mesh face locations. */
	public enum GridFace {
		XMIN,
		XMAX,
		YMIN,
		YMAX,
		ZMIN,
		ZMAX;
		
		/** Gets the plane of the mesh CFD face. */
		public Plane3d getPlane(Grid grid) {
			// Each plane has the outward normal of its side and a matching offset; e.g. XMIN with
			// min x 2 gives (-1, 0, 0, 2), and -x + 2 = 0 holds at x = 2.
			AABox gbounds = grid.getBounds();
			switch(this) {
				case XMIN: {
					return new Plane3d(-1, 0, 0, gbounds.getMinX());
				}
				case XMAX: {
					return new Plane3d(1, 0, 0, -gbounds.getMaxX());
				}
				case YMIN: {
					return new Plane3d(0, -1, 0, gbounds.getMinY());
				}
				case YMAX: {
					return new Plane3d(0, 1, 0, -gbounds.getMaxY());
				}
				case ZMIN: {
					return new Plane3d(0, 0, -1, gbounds.getMinZ());
				}
				case ZMAX: {
					return new Plane3d(0, 0, 1, -gbounds.getMaxZ());
				}
				default: {
					assert false;
					return null;
				}
			}
		}
	}
	
	/** Constructs vents applied to the CFD faces of each mesh.
	 * @param gridBoundaries Value returned by {@link GridMergeUtil#getGridBoundary(List, Model)}.
	 * @param surf Surface applied to the vents.
	 * @param faces The mesh faces to which a vent is applied. */
	public static List<Pair<Grid, List<Vent>>> constructVents(Collection<? extends Grid> grids, Map<Grid, GridMergeUtil.BoundaryInfo> gridBoundaries, Surface surf, GridFace... faces) {
		List<Pair<Grid, List<Vent>>> resultVents = new ArrayList<Pair<Grid, List<Vent>>>();
		
		for(Grid grid : grids) {
			GridMergeUtil.BoundaryInfo bi = gridBoundaries.get(grid);
			// Meshes with no entry in the boundary map yield no vents.
			if(bi == null) {
				continue;
			}
			
			List<Vent> vents = new ArrayList<Vent>();
			for(Face face : bi.faces) {
				for(GridFace gf : faces) {
					// A face matches whichever way its normal points. The break stops testing
					// further sides once a face has produced its vents.
					if(equal(face.plane, gf.getPlane(grid), 1e-09)) {
						Collection<Face> splitFaces = divideFaces(face);
						for(Face splitFace : splitFaces) {
							AABox sfBounds = splitFace.getBounds();
							AARectangle rface = AARectangle.construct(sfBounds.getMin(), sfBounds.getMax(), 1e-06, false);
							// When no rectangle can be built from the strip's bounds at the 1e-06
							// tolerance, the strip is reported on stderr and skipped.
							if(rface == null) {
								System.err.println("Could not construct vent face from mesh boundary.");
								continue;
							}
							
							String name = String.format(Intl.intl("Mesh Vent: %1$s [%2$s]"), grid.getName(), gf.name());
							Vent v = new Vent(name, surf, rface);
							vents.add(v);
						}
						break;
					}
				}
			}
			
			// Meshes left with no vents are omitted, so the result can hold fewer pairs than there
			// are grids.
			if(vents.isEmpty()) {
				continue;
			}
			vents = Util.sort(vents);
			
			resultVents.add(new Pair<Grid, List<Vent>>(grid, vents));
		}
		
		return resultVents;
	}
	
	protected static boolean equal(Plane3d plane1, Plane3d plane2, double tol) {
		return plane1.epsilonEquals(plane2, tol) || plane1.epsilonEquals(plane2.negate(), tol);
	}
	
	private static Collection<Face> divideFaces(Face face) {
		int faxis = Util3D.getClosestAxis(face.plane.getNormal());
		// Cuts run along z for faces whose normal is mostly along x or y, and along x for faces
		// normal to z; e.g. an XMIN face is cut along its z-directed edges.
		int splitAxis = (faxis == 2 ? 0 : 2);
		List<LineSeg> linesToAdd = new ArrayList<LineSeg>();
		
		for(FaceLoop loop : face.edgeLoops) {
			for(EdgeUse eu : loop.edges) {
				Vector3d edir = eu.getTangent(0);
				int eaxis = Util3D.getClosestAxis(edir);
				if(eaxis == splitAxis) {
					linesToAdd.add(new LineSeg(eu.v1().loc, eu.v2().loc));
				}
			}
		}
		// A face with no edge along the split axis is returned whole as its only piece.
		if(linesToAdd.isEmpty()) {
			return Arrays.asList(face);
		}
		
		AABox bounds = face.getBounds();
		Model fmod = new Model();
		fmod.addFace(face, 0);
		for(LineSeg ls : linesToAdd) {
			Vector3d edir = ls.getTangent(0, ICurve.Orient.POSITIVE, false);
			// Each edge's line is clipped to the face's bounds, so the added edge crosses the
			// whole face; e.g. a z edge at y = 3 in a face spanning z 0..5 becomes a cut from z =
			// 0 to z = 5 at y = 3.
			double[] isect = Inter3D.lineAABoxIsect(ls.p1, edir, bounds.getMin(), bounds.getMax(), 1e-09);
			if(isect == null) {
				continue;
			}
			Point3d p1 = ls.evaluate(isect[0]);
			Point3d p2 = ls.evaluate(isect[1]);
			fmod.addEdge(0, new LineSeg3D(p1, p2));
		}
		
		// The temporary model's faces are the pieces left by these cuts.
		return fmod.getFaces();
	}
}

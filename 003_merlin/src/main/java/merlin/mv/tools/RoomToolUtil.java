package merlin.mv.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theUtil;

public class RoomToolUtil {

	/**
	 * Find the {@link EgressRoom} projections that could be made between two
	 * points. Each room will have one or more projections (which will form an
	 * actual complete path from the p1 point to the p2 point)
	 * 
	 * @param md The merlin data from where to look for a path
	 * @param p1 The first point of the path
	 * @param p2 The second point of the path
	 * @param result The list to add the found projections to
	 */
	public static void project(MerlinData md, Point3d p1, Point3d p2,
			List<Projection> result) {
		// Both directions are tried because the search is not symmetric; the reverse run only
		// happens when the forward run does not reach its end point.
		Point3d[][] attempts = new Point3d[][] { { p1, p2 }, { p2, p1 } };

		// Try each direction in turn, stopping at the first that reaches its end point; a path that
		// reaches it replaces the partial paths of the attempts before it.
		int start = result.size();
		for (Point3d[] attempt : attempts) {
			int size = result.size();
			if (projectOneWay(md, attempt[0], attempt[1], result)) {
				result.subList(start, size).clear();
				return;
			}
		}
	}

	private static boolean projectOneWay(MerlinData md, Point3d p1, Point3d p2,
			List<Projection> result) {
		Vector3d dir = Util3D.vector(p1, p2);
		Deque<ProjectionNode> open = new ArrayDeque<ProjectionNode>();
		List<Projection> tProjections = new ArrayList<Projection>();
		// Seeds the search with every segment that starts at p1 in any room containing it.
		findProjections(md, null, p1, p2, dir, tProjections);
		for (Projection proj : tProjections) {
			open.addLast(new ProjectionNode(null, proj));
		}
		while (!open.isEmpty()) {
			// pollLast makes this a depth-first search: the newest segment is extended first.
			ProjectionNode node = open.pollLast();
			// A segment ending within 1e-6 of p2 completes the path, and its chain of parents is
			// written into result in order from p1.
			if (node.projection.seg.p2.epsilonEquals(p2, 0.000001)) {
				node.flatten(result);
				return true;
			}
			// now find portals from node.p2
			Point3d newP1 = node.projection.seg.p2;
			tProjections.clear();
			findProjections(md, node.projection.seg,newP1, p2, Util3D.vector(
					newP1, p2), tProjections);
			// A dead end with nothing else queued still writes the partial path into result, so
			// result can be non-empty even when false is returned.
			if (tProjections.isEmpty() && open.isEmpty()) {
				// nothing left to search, flatten the last path and return
				node.flatten(result);
				return false;
			}
			for (Projection proj : tProjections) {
				open.addLast(new ProjectionNode(node, proj));
			}
		}
		return false;
	}

	private static boolean findProjections(MerlinData md,
			final LineSeg prevSeg, final Point3d p1,
			final Point3d p2, final Vector3d dir, final List<Projection> result) {
		final List<LineSeg> tsegs = new ArrayList<LineSeg>();
		try {
			md.geomLocation.getLocator().find(
					(ITest) new AABoxTest(new AABox(p1, p1), 0.000001),
					new IResult<IDisplayableGeomSrc>() {
						public void mark(IDisplayableGeomSrc obj,
								Containment ctmt) {
							if(!(obj instanceof EgressRoom)) {
								return;
							}
							EgressRoom er = (EgressRoom)obj;
							// The list is shared across rooms and cleared per room, so it only
							// ever holds the current room's segments.
							tsegs.clear();
							boolean endFound = findProjections(er.getModel(), prevSeg, p1,
									p2, dir, tsegs);
							// Reaching the end in one room discards segments already gathered from
							// other rooms.
							if(endFound) {
								result.clear();
							}
							for(LineSeg ls : tsegs) {
								result.add(new Projection(er, ls));
							}
							if(endFound) {
								// stop the search, the end point has been reached
								throw new CancellationException();
							}
						};
					}, 0);
		}
		catch (CancellationException ce){
			return true;
		}

		return false;
	}

	private static boolean findProjections(Model model, LineSeg prevSeg,
			Point3d p1, Point3d endPt, Vector3d dir, List<LineSeg> result) {
		List<Face> faces = findFaces(model, p1);
		if(faces.isEmpty()) {
			return false;
		}
		Point3d midPoint = Util3D.getMidPoint(p1, endPt);
		for(Face face : faces) {
			Vector3d[] testDirs;
			// A face whose normal has no z component is vertical, so stepping along the horizontal
			// path direction would not move across it.
			if(theUtil.eq0(face.plane.z, 0.000001)) {
				// vertical face, test up and down
				double zScale = face.getBounds().getHeight() * 1.1;// make us longer than the room height, or we won't make it out
				// A previous segment with equal x and y is vertical, so the search keeps going in
				// that same direction instead of trying both.
				if(prevSeg != null && eq2d(prevSeg.p1, prevSeg.p2, 0.000001)) {
					// go up if we're going up, and down if we're going down
					Vector3d tdir = Util3D.vectorN(prevSeg.p1, prevSeg.p2);
					tdir.scale(zScale);
					testDirs = new Vector3d[] {
							tdir
					};
				}
				else {
					testDirs = new Vector3d[] {
							new Vector3d(0.0, 0.0, zScale),
							new Vector3d(0.0, 0.0, -zScale)
					};
				}
			}
			else {
				testDirs = new Vector3d[] {
					projectAlongZ(face.plane, dir)
				};
			}
			for(Vector3d fdir : testDirs) {
				Point3d p2 = Util3D.add(p1, fdir);
				List<Edge> edges = model.findEdge((ITest) new LineSegRTreeTest(p1, p2));
				double mint = Double.MAX_VALUE;
				Point3d minIsect = null;
				for(Edge edge : edges) {
					if(!edge.faces.contains(face)) {
						continue;
					}
					double[] isect = Inter3D.getLineSegLineSegIntersection(p1, p2, edge.curve.get(0.0), edge.curve.get(1.0), 0.000001, 0.000001);
					// Keeps the nearest edge crossing; a parameter near zero is the edge p1
					// already lies on and is skipped.
					if(isect != null && !(isect[0] >= mint)) {
						// isect is not longer than the min dist we have and
						// isect is not too close to p1, keep going
						if(theUtil.eq0(isect[0], 0.000001)) {
							continue;
						}
						// found closer intersection
						mint = isect[0];
						minIsect = edge.curve.get(isect[1]);
					}
				}
				// When no edge is crossed but both the end point and the midpoint to it lie on
				// this face, the segment can run straight to the end point.
				if(minIsect == null
						// we can't put it on this face
						&& pointInFace(model, face, endPt)
						// but we could put the endpoint on this face
						&& pointInFace(model, face, midPoint)
						// which is on this face
						) {
					mint = 1.0;
					minIsect = endPt;
				}
				// A segment whose midpoint leaves the face would cut outside the room, so it is
				// dropped.
				if(minIsect != null && pointInFace(model, face, Util3D.getMidPoint(p1, minIsect))) {
					// we found an intersection, save it
					boolean endReached = minIsect.epsilonEquals(endPt, 0.000001);
					// Reaching the end point makes this the only result and stops the search over
					// the remaining faces.
					if(endReached) {
						// we found the end point on a face,
						// it's our only result
						result.clear();
					}
					result.add(new LineSeg(p1, minIsect));
					if(endReached) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean pointInFace(Model model, Face face, Point3d p) {
		Point3d projp = face.plane.projectOntoPlane(p);
		// The point has to already lie on the face's plane; only then is the in-face test run.
		if(!Model.compare(projp, p)) {
			return false;
		}
		return model.testPointOnFace(face, projp).on;
	}

	private static boolean eq2d(Point3d p1, Point3d p2, double tol) {
		// Compares x and y only, by the larger axis difference, so 3D points differing only in z
		// count as equal.
		double maxDiff = Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
		return maxDiff <= tol;
	}

	@SuppressWarnings("unchecked")
	private static List<Face> findFaces(Model model, Point3d p) {
		List<Face> faces = new ArrayList<Face>();
	    for(Face face : (List<Face>) (List) model.findFaces(new AABox(p, p))) {
	            if(pointInFace(model, face, p)) {
	                    faces.add(face);
	            }
	    }
	    return faces;
	}

	private static Point3d projectAlongZ(Plane3d plane, Point3d p) {
		if(plane.z == 0) {
			// vertical plane, no projection along z possible
			return p;
		}
		double newz = -(plane.w + plane.x*p.x + plane.y*p.y)/plane.z;
		if (theUtil.eq(newz, p.z, 0)) {
			return p;
		}
		return new Point3d(p.x, p.y, newz);
	}

	private static Vector3d projectAlongZ(Plane3d plane, Vector3d dir) {
		if(dir.x == 0 && dir.y == 0) {
			// don't care about orientation of the vector
			return dir;
		}
		if(plane.z == 0) {
			// vertical plane, no projection along z possible
			return dir;
		}
		if(plane.x*dir.x + plane.y*dir.y + plane.z*dir.z == 0) {
			// dir is already on the plane, direct 'projection'
			return dir;
		}
		// Tilts dir so it stays on the plane: the z that gives a zero dot product with the normal.
		// For the normal (0,1,1) and dir (1,2,0), dirz is -2.
		double dirz = (-plane.x * dir.x - plane.y * dir.y)/plane.z;
		if(theUtil.eq(dirz, dir.z, 0)){
			return dir;
		}
		return new Vector3d(dir.x, dir.y, dirz);
	}

    public static class Projection {

        public final EgressRoom room;
        public final LineSeg seg;

        public Projection(EgressRoom room, LineSeg seg) {
            this.room = room;
            this.seg = seg;
        }
    }

    public static class ProjectionNode {

        public final ProjectionNode parent;
        public final Projection projection;

        public ProjectionNode(ProjectionNode parent, Projection projection) {
            this.parent = parent;
            this.projection = projection;
        }

        public void flatten(List<Projection> result) {
            if (parent != null) {
                parent.flatten(result);
            }
            result.add(projection);
        }
    }

	public static Map<EgressRoom, List<LineSeg>> convertToMap(Collection<Projection> projections) {
		// Identity keys group segments by room instance; the linked map keeps the first-seen room
		// order.
		Map<EgressRoom, List<LineSeg>> projMap = new LinkedIdentityHashMap<EgressRoom, List<LineSeg>>();
		for(Projection proj : projections) {
			List<LineSeg> segs = projMap.get(proj.room);
			if(segs == null) {
				segs = new ArrayList<LineSeg>();
				projMap.put(proj.room, segs);
			}
			segs.add(proj.seg);
		}
		return projMap;
	}
}

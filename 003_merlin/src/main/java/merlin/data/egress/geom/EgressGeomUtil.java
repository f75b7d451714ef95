/*
 * Finds conflicts between egress components and a set of line segments: segments that overlap a
 * corridor or door boundary, and segments where adjacent rooms connect more times than allowed.
 * Each check queries the spatial locator in md.geomLocation with a segment's bounding box, then
 * filters hits with the caller's predicate and exact segment overlap tests. Results are
 * (component, conflict type) pairs, and one component can appear several times. removeConflict
 * clears every non-manifold entry once any one of them is removed.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp.ConflictType;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Inter3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class EgressGeomUtil {
	
	public static Collection<Pair<IEgressComp,ConflictType>> computeConflicts(MerlinData md, Predicate<? super IEgressComp> filter, boolean edge, boolean manifold, int numAllowedConns, LineSeg... edges) {
		List<Pair<IEgressComp,ConflictType>> conflicts = new ArrayList<>();
		// The two lists are simply concatenated, so a component found by both checks appears
		// twice.
		if(edge)
			conflicts.addAll(computeEdgeOverlap(md, filter, edges));
		if(manifold)
			conflicts.addAll(computeNonManifoldConnections(md, filter, numAllowedConns, edges));
		return conflicts;
	}
	
	public static Collection<Pair<IEgressComp,ConflictType>> computeEdgeOverlap(MerlinData md, final Predicate<? super IEgressComp> filter, LineSeg... edges) {

		final AABox bounds = new AABox();
		final List<Pair<IEgressComp,ConflictType>> result = new ArrayList<>();
		for(final LineSeg edge : edges) {
			
			// The callback captures this loop's edge; find calls mark for each located object, and
			// matches go into the shared result list.
			IResult<IDisplayableGeomSrc> fresult = new IResult<IDisplayableGeomSrc>() {

				@Override
				public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
					if(obj instanceof IEgressComp && filter.test((IEgressComp) obj))
						if(overlaps(edge, (IEgressComp) obj)) result.add(new Pair<IEgressComp, ConflictType>((IEgressComp) obj, ConflictType.EDGE));
				}
				
			};
			// bounds is reused across edges, so it is reset to keep the previous edge's box from
			// carrying over.
			bounds.reset();
			edge.getBoundingBox(bounds);
			md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-6d), fresult, 1);
		}
		
		return result;
	}
	
	public static boolean overlaps(LineSeg edge, IEgressComp comp) {
		
		//TODO: what about IEgressArea
		Point3d[] boundary = null;
		// Only corridors and doors are tested; any other component yields false.
		if(comp instanceof EgressCorridor) {
			EgressCorridor corr = (EgressCorridor) comp;
			boundary = corr.getBoundary();
		}
		else if(comp instanceof EgressDoor) {
			EgressDoor door = (EgressDoor) comp;
			boundary = door.getDoorGeom().getBoundary();
		}
		if(boundary == null) {
			return false;
		}
		
		// Boundary points are read in consecutive pairs, each pair one segment: points 0-1, then
		// 2-3, and so on.
		for(int m=0; m<boundary.length; m += 2) {
		
			double[] overlap = Inter3D.lineSeglineSegOverlap(edge.p1, edge.p2, boundary[m], boundary[m+1], 1e-9d, 1e-12d);
			if(overlap != null) {
				// Overlaps whose two returned values lie within 1e-6 of each other, such as
				// segments meeting only at an end point, are not counted.
				if(!theUtil.eq(overlap[0], overlap[1], 1e-6d)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static Collection<Pair<IEgressComp,ConflictType>> computeNonManifoldConnections(MerlinData md, final Predicate<? super IEgressComp> filter, int numAllowedConns, LineSeg... edges) {

		final AABox bounds = new AABox();
		final List<Pair<IEgressComp,ConflictType>> result = new ArrayList<>();
		for(final LineSeg edge : edges) {
			// Rebuilt for each edge, so connection counts are never summed across segments.
			final List<Pair<EgressRoom,Integer>> adjRooms = new ArrayList<>();
			IResult<IDisplayableGeomSrc> fresult = new IResult<IDisplayableGeomSrc>() {

				@Override
				public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
					if(obj instanceof EgressRoom && filter.test((EgressRoom) obj)) {
						int count = getAdjacentCount((EgressRoom) obj, edge);
						if(count > 0)
							adjRooms.add(new Pair<EgressRoom,Integer>((EgressRoom) obj, count));
					}
				}
				
			};
			bounds.reset();
			edge.getBoundingBox(bounds);
			md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-6d), fresult, 1);
		
			//if too many conns, then flag every adjacent room
			int numConns = 0;
			for(Pair<EgressRoom,Integer> adj : adjRooms) numConns += adj.v2;
			// With numAllowedConns 2, two rooms each adding 1 give 2 and nothing is flagged; a
			// third room makes 3, and all three rooms are flagged.
			if(numConns > numAllowedConns) {
				for(Pair<EgressRoom,Integer> adj : adjRooms) {
					result.add(new Pair<IEgressComp,ConflictType>(adj.v1, ConflictType.NON_MANIFOLD));
				}
			}
		}
		
		return result;
	}
	
	public static int getAdjacentCount(EgressRoom room, LineSeg edge) {
		List<Edge> nearEdges = room.getModel().findEdges(edge.getBoundingBox(new AABox()));
		
		int count = 0;
		for(Edge redge : nearEdges) {
			double[] overlap = Inter3D.lineSeglineSegOverlap(edge.p1, edge.p2, redge.v1.loc, redge.v2.loc, 1e-9d, 1e-12d);
			if(overlap != null) {
				if(!theUtil.eq(overlap[0], overlap[1], 1e-6d)) {
				
					//see if it's a "join" edge
					for(Face face : redge.faces) {
						// Each face bordering a matching room edge adds 1, or 2 when that face
						// treats the edge as internal.
						if(face.isInternalEdge(redge)) count += 2;
						else count += 1;
					}
				}
			}
		}
		
		return count;
	}
	
	public static boolean removeConflict(Collection<Pair<IEgressComp,ConflictType>> conflicts, IEgressObj obj) {
		if(!(obj instanceof IEgressComp)) return false;
		
		boolean recalcNMConflicts = false;
		for(Iterator<Pair<IEgressComp,ConflictType>> it = conflicts.iterator(); it.hasNext(); ) {
			Pair<IEgressComp,ConflictType> next = it.next();
			// Matches by identity, removing every entry for obj.
			if(next.v1 == obj) {
				recalcNMConflicts |= next.v2 == ConflictType.NON_MANIFOLD;
				it.remove();
			}
		}
		
		// Non-manifold entries depend on several rooms together, so removing one clears all of
		// them, and true reports that they were cleared.
		if(recalcNMConflicts) {
			for(Iterator<Pair<IEgressComp,ConflictType>> it = conflicts.iterator(); it.hasNext(); ) {
				Pair<IEgressComp,ConflictType> next = it.next();
				if(next.v2 == ConflictType.NON_MANIFOLD) {
					it.remove();
				}
			}
			
			return true;
		}
		
		return false;
	}
}

/*
 * Steers an agent toward a door edge. The seek point is the point on the door segment nearest the
 * agent, placed in the backup point's triangle. updateVisibility measures the obstruction along
 * the path to that point and falls back to the backup point when it is not visible. updateSeekPt
 * and updateVisibility share mutable fields and must run in sequence.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class DoorSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;

	public final WingedEdge door;
	private final Point3d[] endpoints;
	public final DoorDir dir;
	private final TriPoint backupPt;
	private final Predicate<WingedEdge> edgeFilter;

	//NOT thread safe
	private Vector3d seekDir;

	private TriPoint currEdgeSeek;
	private double obstDist;
	
	public final boolean isVirtual;

	/**
	 * dir is the door's exit direction from the backup triangle. The seek point starts at the
	 * backup point, with infinite obstruction distance until the first visibility update.
	 */
	public DoorSeek(WingedEdge door, Point3d[] endpoints, TriPoint backupPt,
			Predicate<WingedEdge> edgeFilter, boolean isVirtual) {
		this.door=door;
		this.endpoints=endpoints;
		this.isVirtual=isVirtual;

		this.dir=door.getExitDir(backupPt.tri);

		this.backupPt=backupPt;
		this.edgeFilter=edgeFilter;

		this.obstDist=Double.POSITIVE_INFINITY;
		this.currEdgeSeek=backupPt;
	}

	@Override
	public DoorSeek clone() {
		// Field-by-field copy, so endpoints and any cached seekDir are shared with the copy.
		try {
			DoorSeek seek=(DoorSeek)super.clone();

			return seek;
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public TriPoint updateSeekPt(TriPoint currLoc, double radius, Mesh mesh) {
		currEdgeSeek=getIdealSeekPt(currLoc, radius, mesh);
		return currEdgeSeek;
	}
	
	@Override
	public TriPoint getSeekPt() {
		return currEdgeSeek;
	}

	//NOTE This function is not thread safe due to updateSeekPt and updateVisibility
	//MUST be called sequentially along with those functions above to be thread safe
	@Override
	public boolean updateVisibility(TriPoint currLoc, double radius, Mesh mesh)
	{
		//TODO Implement the appropriate c-space stuff
		obstDist=currEdgeSeek!=null ? mesh.getPathObstructionDist(currLoc, currEdgeSeek, radius, edgeFilter) : 0;
		
		// A null seek point gives distance 0. If the result is not visible, the backup point
		// becomes the seek point and its own obstruction distance is measured.
		if(!isVisible()) {
			currEdgeSeek=backupPt;
			obstDist=mesh.getPathObstructionDist(currLoc, currEdgeSeek, radius, edgeFilter);
		}

		return isVisible();
	}

	@Override
	public double getObstructionDist() {
		return obstDist;
	}

	private TriPoint getIdealSeekPt(TriPoint currLoc, double radius, Mesh mesh) {		
		Point3d nearpt=Inter3D.nearestPointOnLineSeg(endpoints[0], endpoints[1], currLoc.p);

		return new TriPoint(backupPt.tri, nearpt);
	}
	
	/**
	 * Computed once as the normalized cross product of the backup triangle's normal with the door
	 * edge's direction. +Z replaces the normal when its z component is within 1e-6 of zero. The
	 * result stays null if the triangle has no use of the door edge.
	 */
	@Override
	public Vector3d getPredictDir() {
		if(seekDir==null) {
			for(WingedEdgeUse eu : backupPt.tri.eu) {
				if(eu.wedge==door) {
					Vector3d edir=eu.edgeDir();
					
					Vector3d triNorm=backupPt.tri.normal;
					if(theUtil.eq0(triNorm.z, 1e-6)) {
						triNorm=GeomConstants.VEC3D_ZPOS;
					}
					
					seekDir=Util3D.cross(triNorm, edir);
					seekDir.normalize();
					break;
				}
			}
		}

		return seekDir;
	}

	/**
	 * Only a virtual seek counts, and only for nodes whose door edges exclude this door.
	 */
	@Override
	public boolean isVirtual(ANode node) {
		if(!isVirtual) {
			return false;
		} else {
			return !node.getDoorEdges().contains(door);
		}
	}

}

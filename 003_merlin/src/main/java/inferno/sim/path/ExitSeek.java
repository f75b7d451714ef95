/*
 * Seek point aimed at an exit edge: it targets the unobstructed point on the edge nearest the
 * agent, and falls back to a fixed backup point when that target cannot be seen. updateSeekPt
 * picks the edge point, updateVisibility measures obstruction and may swap in the backup, and
 * getPredictDir gives the direction straight out across the edge. Starting with the backup point
 * and an infinite obstruction distance lets visibility be checked before the first update.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;

public class ExitSeek implements IPathSeek, Serializable {

    private static final long serialVersionUID = 1L;
    
    public final WingedEdge edge;
    private final TriPoint backupPt;
    private final double radius;
    private final Predicate<WingedEdge> edgeFilter;
    
    private TriPoint currEdgeSeek;
    private double obstDist;
    private Vector3d seekDir;
    
    public ExitSeek(Mesh mesh, WingedEdge edge, TriPoint backupPt, double radius, Predicate<WingedEdge> edgeFilter) {
        this.edge = edge;
        this.backupPt = backupPt;
        this.radius = radius;
        this.edgeFilter = edgeFilter;
        this.obstDist = Double.POSITIVE_INFINITY;
        this.currEdgeSeek = backupPt;
    }
    
    @Override
    public ExitSeek clone() {
        try {
            // super.clone is shallow, so clones share the cached seekDir vector as well as the
            // edge, filter and backup point.
            ExitSeek es = (ExitSeek) super.clone();
            return es;
        } catch(CloneNotSupportedException e) {
            return null;
        }
    }
    
    @Override
    public TriPoint updateSeekPt(TriPoint currLoc, double radius, Mesh mesh) {
        this.currEdgeSeek = null;
        Point3d nearpt = Inter3D.nearestPointOnLineSeg(
                this.edge.base.n1.p,
                this.edge.base.n2.p,
                currLoc.p);
        
        // Either triangle on the edge can place the nearest point on the mesh; t1 is used when
        // present.
        Tri tri = this.edge.t1 != null ? this.edge.t1 : this.edge.t2;
        
        // Uses the radius given at construction, not the radius argument.
        this.currEdgeSeek = mesh.getUnobstructedPointOnEdge(this.radius, new TriPoint(tri, nearpt), this.edge);
        assert this.currEdgeSeek != null;
        return this.currEdgeSeek;
    }

    @Override
    public TriPoint getSeekPt() {
        return this.currEdgeSeek;
    }
    
    @Override
    public boolean updateVisibility(TriPoint currLoc, double radius, Mesh mesh) {
        this.obstDist = mesh.getPathObstructionDist(currLoc, currEdgeSeek, radius, this.edgeFilter);
        if(!this.isVisible()) {
            // When the edge point is blocked, the backup point is tried instead, and its
            // obstruction distance decides visibility.
            this.currEdgeSeek = this.backupPt;
            this.obstDist = mesh.getPathObstructionDist(currLoc, currEdgeSeek, radius, this.edgeFilter);
        }
        return this.isVisible();
    }
    
    @Override
    public double getObstructionDist() {
        return this.obstDist;
    }
    
    @Override
    public Vector3d getPredictDir() {
        if(this.seekDir == null) {
            Tri prevTri = this.edge.t1 != null ? this.edge.t1 : this.edge.t2;
            for(WingedEdgeUse eu : prevTri.eu) {
                if(eu.wedge == this.edge) {
                    Vector3d triNorm = prevTri.normal;
                    Vector3d edgeDir = eu.edgeDir();
                    // Crossing the edge direction with the triangle normal gives a vector in the
                    // triangle's plane, perpendicular to the edge. It is normalized and cached,
                    // and stays null if the edge has no use in that triangle.
                    this.seekDir = Util3D.cross(edgeDir, triNorm);
                    this.seekDir.normalize();
                    break;
                }
            }
        }
        return this.seekDir;
    }

    
    /**
     * Exit seeks are never virtual
     */
    @Override
    public boolean isVirtual(ANode node) { return false; }

}

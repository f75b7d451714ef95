/*
 * Draws triangle meshes as lines and points in a GenericActor. regenerateDisplay clears the actor,
 * then asks InfernoUtil to collect geometry and build meshes from the model. It adds each
 * triangle's three edges and three vertices when the triangle's best source is a visible
 * IMerlinGeomSrc, and prints any build errors to standard error. regenerateDisplay__l instead
 * triangulates each room face directly and also draws a red normal marker at each triangle's
 * centre. Both methods put their additions between resetData and finalizeData.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.InfernoGeom;

import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.scene3d.nativebuffered.GenericActor;

public class NavMeshTriDisplay extends GenericActor {

    public NavMeshTriDisplay() {
        
        // Options
        setFaceColor(Color.GREEN);
        setEdgeColor(Color.BLACK);
        setPointSize(5.0);
        setVertexColor(Color.BLACK);
    }

    public void regenerateDisplay(MerlinData data) {
        resetData();

        List<InfernoGeom> igeoms = InfernoUtil.collectInfernoGeom(data);
        List<SimError> errors = new ArrayList<>();
        // Mesh construction problems are collected into errors, not thrown, so drawing still goes
        // ahead.
        InfernoGeomBuilder[] result = InfernoUtil.constructMeshes(data, igeoms, errors);
        
        Point3d p1,p2,p3;
        for (InfernoGeomBuilder igb : result) {

            List<Point3d> points = igb.getPoints();
            List<InfernoGeomBuilder.NavTriangle> tri = igb.getTriangles();
            for (InfernoGeomBuilder.NavTriangle nt : tri) {
                InfernoGeom igeom = nt.getBestSource();

                // A triangle is skipped when its best source is not an IMerlinGeomSrc or when that
                // source is hidden.
                if (!(igeom.source instanceof IMerlinGeomSrc)) {
                    continue;
                }
                IMerlinGeomSrc src = (IMerlinGeomSrc)igeom.source;
                if (!src.isVisible()) {
                    continue;
                }
                
                // i1, i2 and i3 index into this builder's own points list. A vertex shared by
                // several triangles is added once for each of them.
                p1 = points.get(nt.i1);
                p2 = points.get(nt.i2);
                p3 = points.get(nt.i3);

                // Add line from 1st to 2nd point
                addLine(p1, p2);

                // Add line from 2nd to 3rd point
                addLine(p2, p3);

                // Add line from 3rd to 1st point
                addLine(p3, p1);
                
                // Add points
                addPoint(p1);
                addPoint(p2);
                addPoint(p3);
            }
        }
        
        for (SimError error : errors) {
            // Errors are printed after drawing, one line each, with the level and cause.
            System.err.printf("[%s] %s%n", error.level.toString(), error.cause);
        }
        
        // finalizeData closes the batch only after every line and point has been added.
        finalizeData();
    }

    public void regenerateDisplay__l(MerlinData data) {
        resetData();

        Point3d p1,p2,p3;
        Collection<EgressRoom> rooms = data.floors.getDeepMembers(EgressRoom.class);
        for (EgressRoom room : rooms) {
            Model m = room.getModel();
            for (Face f : m.getFaces()) {

                // The triangulation uses the simulation's minimum angle. tris is a flat index
                // array in which each group of three is one triangle.
                Triangulation t = f.triangulate(data.simParams.minAngle);
                for (int i = 0; i < t.tris.length; i+=3) {
                    p1 = t.verts[t.tris[i]];
                    p2 = t.verts[t.tris[i+1]];
                    p3 = t.verts[t.tris[i+2]];
                    
                    // The centroid of (0,0,0), (3,0,0) and (0,3,0) is (1,1,0).
                    Point3d mp = new Point3d(
                            (p1.x + p2.x + p3.x) / 3, 
                            (p1.y + p2.y + p3.y) / 3, 
                            (p1.z + p2.z + p3.z) / 3);
                    Vector3d normal = new Vector3d(f.plane.getNormal());
                    normal.normalize();
                    // The face normal is made unit length and halved, so the red marker runs 0.5
                    // units out from the centroid.
                    normal.scale(0.5);
                    Point3d mpOut = new Point3d(mp);
                    mpOut.add(normal);
                    
                    // Add line from 1st to 2nd point
                    addLine(p1, p2);
                    
                    // Add line from 2nd to 3rd point
                    addLine(p2, p3);
                    
                    // Add line from 3rd to 1st point
                    addLine(p3, p1);
                    
                    // Add points
                    addPoint(p1);
                    addPoint(p2);
                    addPoint(p3);
                    
                    // Show the face normal at the triangle's center
                    addLine(mp, mpOut, Color.RED);
                }
            }
        }

        
        finalizeData();
    }

}

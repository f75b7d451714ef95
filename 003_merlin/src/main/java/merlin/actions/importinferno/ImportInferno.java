/*
 * Imports a model from a text input file, with the file format left to subclasses. `run` asks the
 * user to save, picks a file and, inside one write section, resets the data and hands the open
 * stream to `parse`, then announces the imported model. The helpers are for parsers.
 * `findMergeGeom` reuses a room whose face lies in a polygon's plane, or else creates one.
 * `toTempRoom` builds an unattached room from a closed loop of points. `addOcc` places an agent at
 * coordinates read from text.
 */
package merlin.actions.importinferno;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Undo;
import merlin.actions.importgeom.Import;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.guiUtil;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.gui.Application;

public abstract class ImportInferno extends AMerlinOp
{
    @Override
    public void run(MerlinApp app, MerlinData mdd)
    {
        // If the save prompt returns false, nothing is opened and the data is untouched.
        if( !app.promptSaveIfModified() ) return;
        
        File f = guiUtil.getOpenFile(app, mdd, MerlinPrefs.OPEN_DIR_PREF, "txt", Intl.intl("Inferno Input File"));
        
        // A null file means the dialog was cancelled, so the wait cursor is never started.
        if( f == null ) return;
        
        app.beginWaitCursor();
        
        InputStream is = null;
        try
        {
            is = new FileInputStream(f);
            
            mdd.beginWrite();
            // The inner finally releases the write section even when `parse` throws, so the data
            // is never left locked.
            try
            {
                Undo.insertEntry_breakChain(mdd);
                mdd.reset();
                parse(is, mdd);
                
                // This event fires only when `parse` returns normally.
                mdd.getEvents().changed(mdd, Import.MODEL_IMPORTED);
            }
            finally
            {
                mdd.endWrite();
            }

            System.gc();
        }
        catch (Exception e)
        {
            // Any failure, from opening or from parsing, ends here; the message shows only the
            // file path and the stack trace goes to standard error.
            e.printStackTrace();
            
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                                          String.format(Intl.intl("Could not open file: %s"), f.getAbsolutePath()),
                                          Intl.intl("File error"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            try
            {
                // The stream is closed on every path, and a failure to close is only printed.
                if( is != null ) is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            app.endWaitCursor();
        }
    }

    abstract protected void parse(InputStream is, MerlinData mdd);
    
    /**
     * Each face of each `EgressRoom` in the node is split into planar polygons using the model's
     * `edgeError`. The first room with such a polygon whose plane matches the new polygon's plane
     * is returned. If none match, a new room named "mesh" is built from the polygon, added to the
     * node and returned.
     */
    protected EgressRoom findMergeGeom(MerlinData md, Composite<IEgressComp> node, EgressType terrain, Point3d... polyPoints)
    {
        //first find the matching planar geometry
        IPolygon poly = PolyUtil.newPoly(polyPoints);
        Plane3d plane = poly.getPlane(true);
        for(EgressRoom geom : node.getMembers(EgressRoom.class))
        {
            for(IFace face : GeomUtil.explode(geom.getGeom().flatten().getLocalGeom(), IFace.class))
            {
                List<? extends IPolygon> planarFaces = merlin.geom.GeomUtil.toPolys(face, md.simParams.edgeError);
                for(IPolygon pface : planarFaces)
                {
                    Plane3d pfplane = pface.getPlane(true);
                    // The plane tolerance is fixed at 1e-6, apart from the `edgeError` used to
                    // split the faces.
                    if( plane.epsilonEquals(pfplane, 1e-6) )
                    {
                        //found coplanar match!
                        return geom;
                    }
                }
            }
        }

        //not found, so create a new geometry
        Model model = new Model();
        merlin.geom.GeomUtil.addFaceToModel(poly, model, 0, 0, 0);
        int[] group = new int[] {1};
        // Every edge of the new model gets group 1, and all edges share the same array.
        for(Edge edge : model.getEdges()) edge.groups = group;
        EgressRoom geom = new EgressRoom("mesh", model);
        node.add(geom);
        return geom;
    }

    /**
     * Consecutive points are joined and the last joins the first, so the loop closes. For three
     * points the segments are 0-1, 1-2 and 2-0. The result is null when the face cannot be added
     * to the model, and the room is never placed in the data.
     */
    protected static EgressRoom toTempRoom(Point3d... points)
    {
        //just make a list of line segs
        ArrayList<LineSeg3D> segs = new ArrayList<LineSeg3D>();
        for(int m=0; m<points.length; m++)
        {
            Point3d p1 = points[m];
            Point3d p2 = points[(m+1) % points.length];
            segs.add(new LineSeg3D(p1, p2));
        }
        
        //then make a temporary room from them
        Model model = new Model();
        if( merlin.geom.GeomUtil.addFaceToModel(model, 0, new Plane3d(true, points), segs) )
            return new EgressRoom("", model);
        else
            return null;
    }
    
    /**
     * Bad numeric text throws from `Double.parseDouble`. The agent is added to `mdd.agents` only
     * when a room is found at the location, and the return value says whether it was.
     */
    protected boolean addOcc(MerlinData mdd, EgressAgent agent, String x, String y, String z)
    {
        Point3d loc = new Point3d(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
        Predicate<IEgressOccupiable> roomFilter = agent.getRoomFilter();
        int options = 3;
        OccLocation occLoc = mdd.findValidOccLocation(agent.getProfile().getProperty(OccProfile.PROP_SHAPE), loc, EgressAgent.AVG_SHOULDER_WIDTH,
                                                      agent.getAngle().getValue(MerlinApp.getApp().getUnitSystem().getAngle()), options, roomFilter);
        
        if( occLoc.room == null )
            return false;
    
        agent.setLocation(occLoc);
        mdd.agents.add(agent);
        return true;
    }
}

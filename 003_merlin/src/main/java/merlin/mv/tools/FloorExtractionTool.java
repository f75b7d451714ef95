/*
 * Extracts a floor from imported face geometry under the cursor. Snapping accepts only faces of
 * ImportedGeom that are not ignored in model generation. Each move or release sends a pick point
 * to the FloorExtractor3D. If the pick hits faces, they are tried in order until one allows
 * extraction. Otherwise the pick ray is intersected with the active floor's working plane. On
 * release, if extraction is possible, the floor is extracted and the tool finishes.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FloorExtractionTool extends MerlinTool<FloorExtractor3D>
{
	public FloorExtractionTool(ModelView mv)
	{
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ImportedGeom.class, GeomType.FACE)
		{
			@Override
			public boolean acceptPickObject(Object obj)
			{
				// The cast runs only after the superclass filter has accepted the object as an
				// ImportedGeom face.
				return super.acceptPickObject(obj) && !((ImportedGeom)obj).isIgnoredInModelGeneration();
			}
		});
	}
	
	private void updateProps()
	{		
		Collection<IsectInfo> isects = getP1().snaps;
		if (!isects.isEmpty())
		{
			// Each hit is tried in turn, and the loop stops at the first one that allows
			// extraction. If none does, the last hit tried stays set.
			for (IsectInfo ii : isects)
			{
				UnitPoint3D pickPoint = new UnitPoint3D(ii.isectPoint, Geometry.LENGTH_UNIT);
				ImportedGeom pickGeom = (ImportedGeom)ii.obj;
				props().setPickPoint(pickPoint, pickGeom);
				if (props().canExtractFloor())
					break;
			}
		}
		else
		{
			CursorTool.Ray pickRay = getPickRay();
			//assume Z is up
			UnitDouble workingZ = MerlinApp.getApp().getData().floors.getActive().getWorkingZ();
			// The negated working Z places the horizontal plane at that height. For example, a
			// working Z of 3 gives the plane z = 3.
			Plane3d workingPlane = new Plane3d(0, 0, 1, -workingZ.getValue(Geometry.LENGTH_UNIT));
	    	Point3d isect = Inter3D.rayPlaneIntersection(
	    		pickRay.begin, pickRay.dir, workingPlane, 1.0e-6);
	    	if (isect != null)
			{
	    		props().setPickPoint(new UnitPoint3D(isect, Geometry.LENGTH_UNIT), null);
			}
			else
			{
				// With no hit and no plane intersection, the pick point is cleared so the
				// extractor cannot act on a stale one.
				props().setPickPoint(null, null);
			}
		}
	}
	
    protected static class Func
    	extends AToolFunction<FloorExtractionTool>
    {
    	@Override
    	public Cursor getCursor(FloorExtractionTool tool)
    	{
    		return null;
    	}

		@Override
		public void mouseDragged(FloorExtractionTool tool, MouseEvent e)
		{
		}

    	@Override
    	public void mousePressed(FloorExtractionTool tool, MouseEvent e)
    	{
    	}

		@Override
		public void mouseMoved(FloorExtractionTool tool, MouseEvent e)
		{
			tool.updateProps();
		}

		@Override
		public void mouseReleased(FloorExtractionTool tool, MouseEvent e)
		{
			// The props are updated at the release point before the check, and the pause groups
			// the changes into one notification.
			tool.props().pause();
			tool.updateProps();
			if (tool.props().canExtractFloor())
			{
				tool.props().extractFloor(e.getComponent());
				tool.finish();
			}
			// resume runs after finish, so the props are always resumed, whether or not a floor
			// was extracted.
			tool.props().resume();
		}
    }
}

package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

/**
 * Receives points picked by a tool and supplies the tool's snap settings; the listener can also
 * end the picking.
 */
public interface IPointPickListener
{
	/**
	 * Called when a point is picked by the tool.
	 *
	 * @param importedGeom the geom associated with the picked point.
	 * @param point the picked point.
	 */
	void pointPicked(IMerlinGeomSrc importedGeom, UnitPoint3D point);
	
	/**
	 * Called when the tool needs to be stopped by the listener.
	 */
	void stopPicking();
	
	/**
	 * Called when a snap is needed so the listener can specify the behavior
	 * of the tool's snapping logic.
	 * @return a pair containing the snap mode and pick filter to use.
	 */
	Pair<SnapMode,IIsectFilter> getSnapInfo(CursorTool tool);
}

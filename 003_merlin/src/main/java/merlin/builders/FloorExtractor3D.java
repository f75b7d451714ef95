/*
 * Holds the settings for extracting a floor: the picked point and the geometry picked with it, a
 * maximum slope, a maximum head height and a gap tolerance. The setters fire change events for
 * listeners. extractFloor() builds either a 3D or a 2D extraction operation from these settings
 * and runs it through UIHook.
 */
package merlin.builders;

import java.awt.Component;

import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.actions.floorextract.ExtractFloor2D;
import merlin.actions.floorextract.ExtractFloor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FloorExtractor3D extends MerlinProps
{
	private static final boolean EXTRACT_V2 = false;

	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";
	public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";
	public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
	public static final Object GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";
	
	private UnitPoint3D d_pickPoint = null;
	private ImportedGeom d_pickGeom = null;
	private UnitDouble d_maxSlope = new UnitDouble(45, NonSI.DEGREE_ANGLE);
	private UnitDouble d_maxHeadHeight = new UnitDouble(6, NonSI.FOOT);
	private UnitDouble d_closeGapSize = new UnitDouble(6, NonSI.INCH);

	public FloorExtractor3D()
	{
	}

	public void setGapTolerance(UnitDouble tol)
	{
		// If lock() fails, the setter returns without changing the field or firing an event; every
		// setter in this class does the same.
		if (!lock())
		{
			return;
		}
		d_closeGapSize = tol;
		firePropChanged(GAP_TOLERANCE);
		release();
	}
	
	public UnitDouble getGapTolerance()
	{
		return d_closeGapSize;
	}
	
	/**
	 * Sets the geometry that was clicked on (or null), and the point clicked.
	 */
	public void setPickPoint(UnitPoint3D pickPoint, ImportedGeom pickGeom)
	{
		if (!lock())
		{
			return;
		}
		d_pickPoint = pickPoint;
		d_pickGeom = pickGeom;
		firePropChanged(PICK_POINT_CHANGED);
		release();
	}

	public UnitPoint3D getPickPoint()
	{
		return d_pickPoint;
	}

	public ImportedGeom getPickGeom()
	{
		return d_pickGeom;
	}

	public void setMaxSlope(UnitDouble maxSlope)
	{
		if (!lock())
		{
			return;
		}
		d_maxSlope = maxSlope;
		firePropChanged(SLOPE_CHANGED);
		release();
	}

	public UnitDouble getMaxSlope()
	{
		return d_maxSlope;
	}

	public void setMaxHeadHeight(UnitDouble maxHeadHeight)
	{
		if (!lock())
		{
			return;
		}
		d_maxHeadHeight = maxHeadHeight;
		firePropChanged(HEAD_HEIGHT_CHANGED);
		release();
	}

	public UnitDouble getMaxHeadHeight()
	{
		return d_maxHeadHeight;
	}

	/**
	 * Only a picked point is needed; the picked geometry may be null.
	 */
	public boolean canExtractFloor()
	{
		return d_pickPoint != null;
	}

	public void extractFloor(Component c)
	{
		// With no picked point, calling this does nothing.
		if (!canExtractFloor())
		{
			return;
		}
		final MerlinOp op;
		// When geometry was picked, the 3D extraction gets all settings. The slope is converted to
		// radians, so the 45-degree default becomes about 0.785.
		if (d_pickGeom != null)
		{
			op =
				new ExtractFloor3D(
					d_pickGeom,
					d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
					d_maxSlope.getValue(SI.RADIAN),
					d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT),
					d_closeGapSize.getValue(Geometry.LENGTH_UNIT));
		}
		else
		{
			// When no geometry was picked, the 2D extraction uses only the point and the gap
			// tolerance, and the slope and head height are ignored.
			op =
				new ExtractFloor2D(
					d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
					d_closeGapSize.getValue(Geometry.LENGTH_UNIT));
		
		}
		UIHook.run(c, "FloorExtractor3D.extractFloor", op, 4);
	}
}

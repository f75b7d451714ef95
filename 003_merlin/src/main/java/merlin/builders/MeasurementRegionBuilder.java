/*
 * Turns a built geometry into a measurement region named from the density name generator and adds
 * it to the model as one undoable step.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;

public class MeasurementRegionBuilder implements PlanarGeomBuilder.IGeomBuilder
{
	private final double Z_TOLERANCE = 0.2;
	/** Adds a measurement region covering the geometry's bounding box, padded vertically. */
	@Override
	public void build(MerlinData md, PlanarGeomBuilder builder, IGeom geom)
	{
		final AABox abox = geom.getBoundingBox(new AABox());
		// An empty or invalid bounding box adds nothing and does not advance the name.
		if (!abox.isValid())
		{
			return;
		}

		// The box is widened by 0.2 below and above, so z from 0 to 3 becomes -0.2 to 3.2.
		abox.set(abox.getMinX(), abox.getMinY(), abox.getMinZ() -0.2, abox.getMaxX(), abox.getMaxY(), abox.getMaxZ() +
			0.2);

		final INameGenerator nameGenerator = md.densityNameGen;
		final String name = nameGenerator.getCurrentName();
		final MeasurementRegionObj obj = new MeasurementRegionObj(abox, name);

		md.beginWrite();
		try
		{
			Undo.begin(Intl.intl("New Measurement Region"));
			try
			{
				// The region is appended after the existing members.
				AddObject.add(md, md.regions, md.regions.getMembers().size(), obj);
			}
			finally
			{
				Undo.end(md);
				// The name advances even if adding the object throws.
				nameGenerator.nextName();
			}
		}
		finally
		{
			md.endWrite();
		}
	}
}

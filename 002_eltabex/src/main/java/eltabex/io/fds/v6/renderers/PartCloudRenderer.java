package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.Point;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Writes particle clouds and particle locations as INIT records: the particle (PART_ID), the box
 * (XB) or the point (XYZ), the count (N_PARTICLES, N_PARTICLES_PER_CELL with CELL_CENTERED, or
 * N_PARTICLES of a density times the box volume) and the insertion (MASS_PER_VOLUME once, or
 * DT_INSERT and MASS_PER_TIME; the masses not for a massless particle), and the control or device
 * that switches the insertion (CTRL_ID, DEVC_ID).
 */
public class PartCloudRenderer extends AFDS6UniqueRenderer
{
   /** The unit types of the mass per volume (kg/m³) and the mass per time (kg/s). */
   private static final int DENSITY_UNIT = 4, MASS_PER_TIME_UNIT = 76;

   private final PinConnectionRenderer d_pinConns;

   public PartCloudRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
   {
      super(nameMap);
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(PartCloud.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      PartCloud cloud = (PartCloud) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("INIT");
      rec.setValue("ID", getNameMap().mapToName("INIT", cloud));
      // PART_ID is left out when the cloud has no particle.
      if (cloud.getParticle() != null)
         rec.setValue("PART_ID", getNameMap().getName(cloud.getParticle()));
      // A point geometry gives XYZ in Geometry.LU. Anything else is written as its bounding box.
      if (cloud.getPartCloudGeom() instanceof Point)
         renderLoc(rec, "XYZ", new UnitPoint3D(((Point) cloud.getPartCloudGeom()).loc, Geometry.LU));
      else
         renderAABox(rec, "XB", cloud.getPartCloudGeom().getBoundingBox(new AABox()));
      PartCloud.IDropletCount count = cloud.getInitDrops();
      // A per-cell count writes N_PARTICLES_PER_CELL, and adds CELL_CENTERED only when that is
      // set. Any other non-null count asks the cloud for a total. A null count writes neither.
      if (count instanceof PartCloud.PerCellCount)
      {
         rec.setValue("N_PARTICLES_PER_CELL", ((PartCloud.PerCellCount) count).partPerCell);
         if (((PartCloud.PerCellCount) count).cellCentered)
            rec.setValue("CELL_CENTERED", true);
      }
      else if (count != null)
         rec.setValue("N_PARTICLES", count.getNumDrops(cloud));
      // a massless tracer has no mass to insert, as its Properties dialog shows
      boolean massive = cloud.getParticle() == null || !cloud.getParticle().isType(Particle.Type.TRACER);
      // An insertion of neither kind writes no insertion fields.
      if (cloud.getInsertion() instanceof PartCloud.InsertOnce)
      {
         UnitDouble massPerVolume = ((PartCloud.InsertOnce) cloud.getInsertion()).massPerVolume;
         if (massive && massPerVolume != null)
            rec.setValue("MASS_PER_VOLUME", massPerVolume.getValue(SIUS.unit(DENSITY_UNIT)), false);
      }
      else if (cloud.getInsertion() instanceof PartCloud.InsertPeriodically)
      {
         PartCloud.InsertPeriodically insert = (PartCloud.InsertPeriodically) cloud.getInsertion();
         rec.setValue("DT_INSERT", insert.dt);
         if (massive && insert.massPerTime != null)
            rec.setValue("MASS_PER_TIME", insert.massPerTime.getValue(SIUS.unit(MASS_PER_TIME_UNIT)));
      }
      renderCustomFDSProps(rec, cloud);
      // The record is never passed to props.render here. It goes only to d_pinConns, together with
      // the input pin and the CTRL_ID and DEVC_ID keys.
      d_pinConns.markForInputRetrieval(cloud.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
      d_pinConns.renderConnections(props, cloud);
      return true;
   }
}

/*
 * Fills the PLOT3D fields of the shared DUMP record, but only when the simulation parameters set a
 * Plot3D output interval and a Plot3d object is present. With no quantities chosen, it pushes
 * DT_PL3D beyond the stop time and writes no quantity fields. If every FDS default quantity is
 * already chosen, the defaults are left alone. Otherwise the quantities go into five slots: the U,
 * V and W velocity components are placed in slots 1–3 where present, and the rest fill the
 * remaining free slots through four parallel lists, one each for names, species, particles and
 * velocity indices.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.output.Plot3d;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

import melvotra.units.UnitDouble;

public class Plot3dRenderer extends AFDS6Renderer {
   private final QuantityMap d_measurementsMap;
   
   public Plot3dRenderer(QuantityMap mmap) {
      d_measurementsMap = mmap;
   }
   
   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      // SimParams decides whether plot3d output is enabled
      types.add(SimParams.class);
      types.add(Plot3d.class);
   }
   
   @Override
   public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs) {
      boolean render = false;
      IPyroObject plot3d = null;
      for (IPyroObject obj : objs) {
         if (obj instanceof SimParams) {
            SimParams sp = (SimParams) obj;
            // If there are several SimParams objects, the last one seen decides.
            render = sp.getFileOutput().getDtPlot3dFile() != null;
         }
         if (obj instanceof Plot3d) plot3d = obj;
      }
      
      if (render && plot3d != null)
         fillSingletonRecords(sr, plot3d);
   }
   
   @Override
   public void fillSingletonRecords(SingletonRecords sr, IPyroObject o) {
      Plot3d obj = (Plot3d) o;
      FDSRecord record = sr.dumpRec;
      
      Set<IQuantity> measurements = obj.getQuantities();
      if (measurements.isEmpty()) {
         UnitDouble dt;
         if (obj.getDomain() != null) {
            SimParams sp = obj.getDomain().getSimParams();
            // Example: a stop time of 600 s gives DT_PL3D = 1600 s, after the run ends; with no
            // domain, 100000 s is used.
            dt = sp.getTime().getStopTime().add(new UnitDouble(1000, SI.SECOND));
         }
         else dt = new UnitDouble(100000, SI.SECOND);
         record.setValue("DT_PL3D", dt);
         
         return;   // do *not* render plot3d quantities at all when no measurements specified
      }
      
      ArrayList<String> fdsQuantitiesList = new ArrayList<String>(5);
      ArrayList<String> exSpecs = new ArrayList<String>(5);
      ArrayList<String> parts = new ArrayList<String>(5);
      // These four lists stay index-aligned with fdsQuantitiesList; fillArray removes the same
      // position from all of them.
      ArrayList<Integer> veloIndexes = new ArrayList<Integer>(5);
      for (IQuantity q : measurements) {
         fdsQuantitiesList.add(d_measurementsMap.getFDSName(q.get()));
         
         String exSpec = null, part = null;
         if (q instanceof ObjectQuantity) {
            ObjectQuantity om = (ObjectQuantity) q;
            // Only the first attached object decides whether a species ID or a particle name is
            // recorded.
            if (om.objects[0] instanceof ExSpec) exSpec = d_measurementsMap.getSpecID((ExSpec) om.objects[0]);
            else if (om.objects[0] instanceof Particle) part = ((Particle) om.objects[0]).getName();
         }
         exSpecs.add(exSpec);
         parts.add(part);
         
         Integer veloIndex = null;
         // A velocity index is kept only for the VELOCITY quantity; every other entry holds null.
         if (q.get().equals(Quantity.VELOCITY))
            veloIndex = renderVelocitySign(obj.getVelocitySign());
         veloIndexes.add(veloIndex);
      }
      
      int defQuantsFound = 0;
      for (String fdsQuant : fdsQuantitiesList)
         if (FDS6Const.DEF_PLOT3D_QUANTITIES.contains(fdsQuant)) ++defQuantsFound;
      if (defQuantsFound == FDS6Const.DEF_PLOT3D_QUANTITIES.size())
         return;   // all default quantities present: leave the FDS defaults
      
      ArrayList<Integer> availIxes;
      // Free slots are taken from the end of the list. With two quantities that gives slots 0 and
      // then 4; otherwise 0, 1, 2, 3, 4 in turn, after any slots the velocity components took.
      if (fdsQuantitiesList.size() == 2)
         availIxes = new ArrayList<Integer>(Arrays.asList(3, 2, 1, 4, 0));
      else availIxes = new ArrayList<Integer>(Arrays.asList(4, 3, 2, 1, 0));
      FDSArray<String> fdsQuantities = new FDSArray<String>(null, null, null, null, null);
      FDSArray<String> fdsSpecIds = new FDSArray<String>(null, null, null, null, null);
      FDSArray<String> fdsPartIds = new FDSArray<String>(null, null, null, null, null);
      FDSArray<Integer> fdsVeloIndexes = new FDSArray<Integer>(null, null, null, null, null);
      
      // Velocity components found get their fixed slot; their species, particle and velocity-index
      // entries stay null.
      fillArray(fdsQuantities, availIxes, Quantity.U_VELOCITY, 1,
            fdsQuantitiesList, exSpecs, parts, veloIndexes);
      fillArray(fdsQuantities, availIxes, Quantity.V_VELOCITY, 2,
            fdsQuantitiesList, exSpecs, parts, veloIndexes);
      fillArray(fdsQuantities, availIxes, Quantity.W_VELOCITY, 3,
            fdsQuantitiesList, exSpecs, parts, veloIndexes);
      
      // Stops when the quantities or the slots run out, so quantities beyond the fifth slot are
      // dropped. Example: TEMPERATURE, U_VELOCITY and DENSITY put U in slot 1, then TEMPERATURE in
      // 0 and DENSITY in 2.
      for (int i = 0; i < fdsQuantitiesList.size() && !availIxes.isEmpty(); ++i) {
         Integer ix = availIxes.remove(availIxes.size() - 1);
         fdsQuantities.set(ix, new String[]{fdsQuantitiesList.get(i)});
         fdsSpecIds.set(ix, new String[]{exSpecs.get(i)});
         fdsPartIds.set(ix, new String[]{parts.get(i)});
         fdsVeloIndexes.set(ix, new Integer[]{veloIndexes.get(i)});
      }
      record.setValue("PLOT3D_QUANTITY", fdsQuantities);
      record.setValue("PLOT3D_SPEC_ID", fdsSpecIds);
      record.setValue("PLOT3D_PART_ID", fdsPartIds);
      record.setValue("PLOT3D_VELO_INDEX", fdsVeloIndexes, false);
   }
   
   /**
    * Looks up the FDS name of one quantity. If it was chosen, the name is pinned to slot ix,
    * removed from every parallel list and its slot is taken out of the free slots.
    */
   private void fillArray(FDSArray<String> array, ArrayList<Integer> availIxes,
         Quantity quantity, int ix, ArrayList<String> quants, ArrayList<?>... extras)
   {
      String fdsName = d_measurementsMap.getFDSName(quantity);
      int nameIx = quants.indexOf(fdsName);
      if (nameIx >= 0) {
         quants.remove(nameIx);
         for (ArrayList<?> extra : extras) extra.remove(nameIx);
         
         array.set(ix, new String[]{fdsName});
         availIxes.remove((Integer) ix);
      }
   }
}

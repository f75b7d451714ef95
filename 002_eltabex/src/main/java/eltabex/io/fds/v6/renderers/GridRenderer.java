package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.gui.MpiUtil;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Writes meshes as MESH records, with their evacuation settings and, in a file for a parallel run,
 * the MPI process of each. An axis whose cells are not all the same width is written as a
 * piece-wise linear transform: one TRNX/TRNY/TRNZ record a cell boundary, mapping the uniform
 * (computational) position of the boundary to its real (physical) one.
 */
public class GridRenderer extends AFDS6UniqueRenderer
{
   private static final String[] TRN_TYPES = { "TRNX", "TRNY", "TRNZ" };

   /**
    * Counts the meshes written so far, starting at 1 for the first, and is the MESH_NUMBER of the
    * transform records following each MESH.
    */
   private int d_meshNumber = 0;
   /** Whether the file is for a parallel (MPI or cluster) run, whose meshes get their MPI_PROCESS. */
   private final boolean d_parallel;
   /** The MPI process of each mesh to write, by mesh. */
   private final Map<Grid, Integer> d_processes = new IdentityHashMap<>();

   public GridRenderer(FDSNameMap nameMap, boolean parallel)
   {
      super(nameMap);
      d_parallel = parallel;
   }

   /**
    * For a parallel run, first gives each mesh its MPI process: as many processes as the process
    * rule starts, each taking the next meshes in file order, either as many meshes each (no
    * grouping) or about as many cells each (basic grouping).
    */
   @Override
   public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs)
   {
      if (d_parallel)
      {
         List<Grid> grids = new ArrayList<>();
         for (IPyroObject o : objs)
            grids.add((Grid) o);
         int n = grids.size(), procs = MpiUtil.getNumProcs(props.props().getMPIProcessRule(), n);
         double total = 0, before = 0;
         for (Grid g : grids)
            total += g.getNumCells();
         int proc = -1;
         for (int i = 0; i < n; ++i)
         {
            double cells = grids.get(i).getNumCells();
            // With no grouping a mesh goes by its index: 5 meshes on 2 processes give 0,0,0,1,1.
            // With basic grouping it goes by the middle of its cells in the running count: cells
            // 100,100,200 on 2 processes give 0,0,1.
            int p = props.props().getGridProcessSetting() == GridProcessUtil.PREF.NONE ? i * procs / n
               : (int) ((before + cells / 2) * procs / total);
            // in file order, each process at least one mesh
            proc = Math.max(Math.min(Math.max(proc, Math.min(p, proc + 1)), procs - 1), procs - (n - i));
            d_processes.put(grids.get(i), proc);
            before += cells;
         }
      }
      return super.render(props, objs);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Grid.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Grid grid = (Grid) obj;
      // Counted before the MESH record, so the transforms below carry this mesh's number.
      ++d_meshNumber;

      FDSRenderRecord rec = FDS6Const.newRenderRecord("MESH");
      rec.setValue("ID", getNameMap().mapToName("MESH", grid));
      rec.setComment(grid.getFYI());

      UnitDouble[][] divs = { grid.getXDivisions(), grid.getYDivisions(), grid.getZDivisions() };
      // IJK is the number of cells along each axis, one division a cell.
      rec.setValue("IJK", new FDSArray<Integer>(divs[0].length, divs[1].length, divs[2].length));
      renderXB(rec, "XB", grid.getMinPoint(), grid.getMaxPoint());

      Color color = grid.getColor();
      if (color != null)
         renderColor(rec, true, color, "RGB", null, null);
      // An MPI_PROCESS keyword among the custom keywords takes the place of the computed process.
      if (grid.getCustomFDSProps() == null || !grid.getCustomFDSProps().getProps().containsKey("MPI_PROCESS"))
         rec.setValue("MPI_PROCESS", d_processes.get(grid));
      rec.setValue("EVACUATION", grid.getEvacuation(), false);
      rec.setValue("EVAC_HUMANS", grid.getEvacHumans(), false);
      rec.setValue("EVAC_Z_OFFSET", grid.getEvacZOffset(), false);
      if (grid.getCustomFDSProps() != null)
         for (java.util.Map.Entry<String, String> e : grid.getCustomFDSProps().getProps().entrySet())
            rec.addUnknownProp(e.getKey(), e.getValue());
      props.render(rec, grid);

      UnitPoint3D min = grid.getMinPoint();
      double[] mins = { min.x(SI.METER), min.y(SI.METER), min.z(SI.METER) };
      // Transforms follow their MESH record, to which they refer by number.
      for (int axis = 0; axis < 3; ++axis)
         renderTransform(props, grid, axis, mins[axis], divs[axis]);
      return true;
   }

   private void renderTransform(IFDSRecordRenderer props, Grid grid, int axis, double min, UnitDouble[] widths)
   {
      if (isUniform(widths))
         return;
      double total = 0;
      for (UnitDouble w : widths)
         total += w.getValue(SI.METER);
      double uniform = total / widths.length;
      double pc = min;
      // Only the inner boundaries are written, n cells giving n - 1 records. Example: widths 1 m
      // and 3 m from 0 give CC 2 and PC 1.
      for (int i = 1; i < widths.length; ++i)
      {
         pc += widths[i - 1].getValue(SI.METER);
         FDSRenderRecord rec = FDS6Const.newRenderRecord(TRN_TYPES[axis]);
         rec.setValue("MESH_NUMBER", d_meshNumber);
         rec.setValue("CC", new UnitDouble(min + i * uniform, SI.METER));
         rec.setValue("PC", new UnitDouble(pc, SI.METER));
         props.render(rec, grid);
      }
   }

   private static boolean isUniform(UnitDouble[] widths)
   {
      for (UnitDouble w : widths)
         if (Math.abs(w.getValue(SI.METER) - widths[0].getValue(SI.METER)) > 1e-9)
            return false;
      return true;
   }
}

package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Writes meshes as MESH records. An axis whose cells are not all the same width is written as a
 * piece-wise linear transform: one TRNX/TRNY/TRNZ record a cell boundary, mapping the uniform
 * (computational) position of the boundary to its real (physical) one.
 */
public class GridRenderer extends AFDS6UniqueRenderer
{
   private static final String[] TRN_TYPES = { "TRNX", "TRNY", "TRNZ" };

   private int d_meshNumber = 0;

   public GridRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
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
      ++d_meshNumber;

      FDSRenderRecord rec = FDS6Const.newRenderRecord("MESH");
      rec.setValue("ID", getNameMap().mapToName("MESH", grid));
      rec.setComment(grid.getFYI());

      UnitDouble[][] divs = { grid.getXDivisions(), grid.getYDivisions(), grid.getZDivisions() };
      rec.setValue("IJK", new FDSArray<Integer>(divs[0].length, divs[1].length, divs[2].length));
      renderXB(rec, "XB", grid.getMinPoint(), grid.getMaxPoint());

      Color color = grid.getColor();
      if (color != null)
         renderColor(rec, true, color, "RGB", null, null);
      if (grid.getCustomFDSProps() != null)
         for (java.util.Map.Entry<String, String> e : grid.getCustomFDSProps().getProps().entrySet())
            rec.addUnknownProp(e.getKey(), e.getValue());
      props.render(rec, grid);

      UnitPoint3D min = grid.getMinPoint();
      double[] mins = { min.x(SI.METER), min.y(SI.METER), min.z(SI.METER) };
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

package eltabex.io.fds;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.function.Function;

import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;

import melvotra.util.theUtil;

/**
 * Settings for writing FDS records: number format, single- or multi-line records, mesh process
 * assignment and the grids used to rasterize geometry.
 */
public class FDSRenderProps implements Cloneable
{
   /** Turns a real value into FDS text. */
   public static interface IDecimalFormatter
   {
      public String format(double value);
   }

   /** Shortest text that reads back to the same value, with an exponent for very small or large values. */
   public static class ScientificFormatter implements IDecimalFormatter
   {
      @Override
      public String format(double value)
      {
         // Uses the shortest text that reads back to the same double, so no digits are lost.
         // Values below 1e-3 or from 1e7 up get an exponent, e.g. 0.0001 gives "1.0E-4".
         return Double.toString(value);
      }
   }

   /** A given number of significant digits, without trailing zeros ("easy read"). */
   public static class GeneralFormatter implements IDecimalFormatter
   {
      public final int precision;

      public GeneralFormatter(int precision)
      {
         this.precision = precision;
      }

      @Override
      public String format(double value)
      {
         // NaN and the infinities have no BigDecimal form, so the constructor would throw on them.
         // Zero, including -0.0, is written as "0.0".
         if (value == 0 || Double.isNaN(value) || Double.isInfinite(value))
            return value == 0 ? "0.0" : Double.toString(value);
         // Starts from the exact binary value of the double and rounds it to the number of
         // significant digits. With precision 4, 0.1 becomes 0.1000 and then, with the zeros
         // stripped, 0.1.
         BigDecimal bd = new BigDecimal(value).round(new MathContext(precision)).stripTrailingZeros();
         // This is the decimal exponent of the leading digit. For 12345 at precision 3, bd is 123
         // with scale -2, so exp = 3 - (-2) - 1 = 4.
         int exp = bd.precision() - bd.scale() - 1;
         // Uses the same switch as %g. At precision 3, 12345 gives exp 4, so "1.23E+4". 0.00012
         // gives exp -4, so the plain "0.00012".
         String s = (exp < -4 || exp >= precision) ? bd.toString() : bd.toPlainString();
         // A whole number gets ".0" so that FDS reads it as a real. 100 at precision 3 strips to
         // 1E+2, which prints plain as "100" and becomes "100.0".
         return (s.contains(".") || s.contains("E")) ? s : s + ".0";
      }
   }

   /** Fixed width and number of decimals, so that columns of values line up. */
   public static class AlignedFormatter implements IDecimalFormatter
   {
      public final int width;
      public final int numDecimals;

      public AlignedFormatter(int width, int numDecimals)
      {
         this.width = width;
         this.numDecimals = numDecimals;
      }

      @Override
      public String format(double value)
      {
         // The width is a minimum: shorter text is padded with leading spaces and longer text is
         // kept whole. With width 10 and 3 decimals, 1.5 gives "     1.500".
         return String.format("%" + width + "." + numDecimals + "f", value);
      }
   }

   /**
    * The settings that pushProps saves and popProps restores. The other settings are not saved.
    */
   private static class State
   {
      boolean multiLine;
      IDecimalFormatter formatter;
   }

   private IDecimalFormatter d_formatter;
   private boolean d_multiLine;
   private boolean d_linkPyroGeom;
   /**
    * This and the MPI rule stay null until they are set.
    */
   private GridProcessUtil.PREF d_gridProcessSetting;
   private GridProcessUtil.PROC_COUNT d_mpiProcessRule;
   private Function<Collection<? extends IPyroObject>, Collection<? extends Grid>> d_rasterGridSupplier;
   private Deque<State> d_stack;

   public FDSRenderProps()
   {
      // The defaults are shortest exact numbers, single-line records and no geometry linking.
      d_formatter = new ScientificFormatter();
      d_multiLine = false;
      d_linkPyroGeom = false;
      // Keeps only the Grid instances among the objects that are enabled.
      d_rasterGridSupplier = objs -> theUtil.filter(objs, Grid.class, IPyroObject::isEnabled);
      d_stack = new ArrayDeque<>();
   }

   @Override
   public FDSRenderProps clone()
   {
      try
      {
         // A shallow copy: the formatter and the grid supplier are shared with this object.
         FDSRenderProps p = (FDSRenderProps) super.clone();
         // The copy starts with no saved states. A pop on it cannot restore states pushed here,
         // and pushes on one object do not affect the other.
         p.d_stack = new ArrayDeque<>();
         return p;
      }
      catch (CloneNotSupportedException e)
      {
         // Cannot happen, because this class implements Cloneable.
         throw new AssertionError(e);
      }
   }

   public String formatDouble(double value)
   {
      // The trim drops the padding that AlignedFormatter adds, so the returned text is never
      // padded.
      return d_formatter.format(value).trim();
   }

   public IDecimalFormatter getDecimalFormatter()
   {
      return d_formatter;
   }

   public void setDecimalFormatter(IDecimalFormatter formatter)
   {
      d_formatter = formatter;
   }

   public boolean isRenderMultiLine()
   {
      return d_multiLine;
   }

   public void setRenderMultiLine(boolean multiLine)
   {
      d_multiLine = multiLine;
   }

   /** Saves the line and number settings, to be restored by {@link #popProps()}. */
   public void pushProps()
   {
      State s = new State();
      s.multiLine = d_multiLine;
      s.formatter = d_formatter;
      d_stack.push(s);
   }

   public void popProps()
   {
      // ArrayDeque.pop throws NoSuchElementException when nothing was pushed, so every pop needs
      // an earlier push.
      State s = d_stack.pop();
      d_multiLine = s.multiLine;
      d_formatter = s.formatter;
   }

   public boolean getLinkPyroGeom()
   {
      return d_linkPyroGeom;
   }

   public void setLinkPyroGeom(boolean link)
   {
      d_linkPyroGeom = link;
   }

   public GridProcessUtil.PREF getGridProcessSetting()
   {
      return d_gridProcessSetting;
   }

   public void setGridProcessSetting(GridProcessUtil.PREF setting)
   {
      d_gridProcessSetting = setting;
   }

   public GridProcessUtil.PROC_COUNT getMPIProcessRule()
   {
      return d_mpiProcessRule;
   }

   public void setMPIProcessRule(GridProcessUtil.PROC_COUNT rule)
   {
      d_mpiProcessRule = rule;
   }

   /**
    * The grids that geometry is rasterized to, chosen from the objects being written (by default
    * the enabled grids among them).
    */
   public Function<Collection<? extends IPyroObject>, Collection<? extends Grid>> getRasterGridSupplier()
   {
      return d_rasterGridSupplier;
   }

   public void setRasterGridSupplier(Function<Collection<? extends IPyroObject>, Collection<? extends Grid>> supplier)
   {
      d_rasterGridSupplier = supplier;
   }
}

package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblGreaterThanOp;
import eltabex.domain.controls.DblLessThanOp;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntEqualOp;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.IntLessThanOp;
import eltabex.domain.controls.IntNotEqualOp;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Writes control networks as CTRL records, the reverse of the control parser: an outer NotOp
 * becomes INITIAL_STATE=.TRUE., a LatchCtrl becomes LATCH=.TRUE., and the operation under them
 * gives FUNCTION_TYPE. The controls feeding a control are written too, and INPUT_ID is filled in
 * from the IDs of the records of its inputs.
 */
public class ControlRenderer extends AFDS6UniqueRenderer
{
   private final PinConnectionRenderer d_pinConns;
   /**
    * Only the message for the first unreadable control is kept.
    */
   private String d_unreadable = null;

   public ControlRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
   {
      super(nameMap);
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(ControlBridge.class);
   }

   /** Controls are written also when only the objects they open or remove are. */
   @Override
   public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      return true;
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      if (obj instanceof ControlBridge)
      {
         boolean result = false;
         // A bridge writes the controls connected to its input pin; any other source is skipped.
         for (ISignalSource src : ((ControlBridge) obj).getInputPin().getConnectedSources())
            if (src instanceof IControl)
               result |= renderControl(props, (IControl) src);
         return result;
      }
      if (obj instanceof IControl)
         return renderControl(props, (IControl) obj);
      return false;
   }

   /**
    * Returns only the first control connected to the input pin; any further controls are ignored.
    */
   private static IControl inputControl(IControl ctrl)
   {
      for (ISignalSource src : ctrl.getInputPin().getConnectedSources())
         if (src instanceof IControl)
            return (IControl) src;
      return null;
   }

   /**
    * Writes one control chain and the controls feeding it. The record's ID is made from the
    * control's name, and records that read the control's output get the same ID.
    *
    * @return false when the control was written before
    */
   private boolean renderControl(IFDSRecordRenderer props, IControl top)
   {
      if (top instanceof ManualCtrl)
         return renderManual(props, (ManualCtrl) top);

      IOutPin[] outs = top.getOutputPins().toArray(new IOutPin[0]);
      // This returns false when these pins already have a record. Because the record is claimed
      // before the inputs are rendered below, a control reached twice, or through a loop, is
      // written once.
      Pair<FDSRenderRecord, Boolean> gen = d_pinConns.generateRecord("CTRL", "ID", outs);
      if (!gen.v2)
         return false;
      FDSRenderRecord rec = gen.v1;

      IControl c = top;
      boolean initState = false;
      boolean latch = false;
      // Only an outermost NotOp with a control input becomes INITIAL_STATE, and it is peeled
      // before the LatchCtrl. A NotOp found under a LatchCtrl falls into the lone-inversion branch
      // below.
      if (c instanceof NotOp && inputControl(c) != null)
      {
         initState = true;
         c = inputControl(c);
      }
      if (c instanceof LatchCtrl && inputControl(c) != null)
      {
         latch = true;
         c = inputControl(c);
      }

      // This is the control whose input pin gives INPUT_ID. For AT_LEAST and ONLY it is the SumOp
      // below the comparison, not the comparison itself.
      IControl inputsOf = c;
      if (c instanceof AndOp)
         rec.setValue("FUNCTION_TYPE", "ALL");
      else if (c instanceof OrOp)
         rec.setValue("FUNCTION_TYPE", "ANY");
      else if (c instanceof NotOp)
      {
         // a lone inversion: ANY of one input, starting true
         rec.setValue("FUNCTION_TYPE", "ANY");
         initState = !initState;
      }
      else if (c instanceof TimeDelayCtrl)
      {
         rec.setValue("FUNCTION_TYPE", "TIME_DELAY");
         rec.setValue("DELAY", ((TimeDelayCtrl) c).getDelay(), false);
      }
      else if (c instanceof DeadbandCtrl)
      {
         DeadbandCtrl db = (DeadbandCtrl) c;
         rec.setValue("FUNCTION_TYPE", "DEADBAND");
         // A trip direction of 0 writes LOWER; any other value writes UPPER.
         rec.setValue("ON_BOUND", db.getTripDirection() == 0 ? "LOWER" : "UPPER", false);
         rec.setValue("SETPOINT", new FDSArray<Double>(db.getLowerBound().getValueNoUnit(), db.getUpperBound().getValueNoUnit()));
      }
      else if ((c instanceof IntLessThanOp || c instanceof IntGreaterThanOp || c instanceof IntEqualOp
         || c instanceof IntNotEqualOp) && inputControl(c) instanceof SumOp)
      {
         // AT_LEAST n is sum > n-1 (or, starting true, sum < n); ONLY n is sum == n (or != n)
         if (c instanceof IntGreaterThanOp)
            rec.setValue("N", ((IntGreaterThanOp) c).getN() + 1);
         else if (c instanceof IntLessThanOp)
         {
            rec.setValue("N", ((IntLessThanOp) c).getN());
            initState = !initState;
         }
         else if (c instanceof IntEqualOp)
            rec.setValue("N", ((IntEqualOp) c).getN());
         else
         {
            rec.setValue("N", ((IntNotEqualOp) c).getN());
            initState = !initState;
         }
         rec.setValue("FUNCTION_TYPE", c instanceof IntLessThanOp || c instanceof IntGreaterThanOp ? "AT_LEAST" : "ONLY");
         inputsOf = inputControl(c);
      }
      else if (c instanceof CustomCtrl || c instanceof DblLessThanOp || c instanceof DblGreaterThanOp)
      {
         rec.setValue("FUNCTION_TYPE", "CUSTOM");
         renderCustomRamp(props, rec, c);
      }

      rec.setValue("INITIAL_STATE", initState, false);
      rec.setValue("LATCH", latch, true);

      // write the controls feeding this one first, so their IDs exist
      for (ISignalSource src : inputsOf.getInputPin().getConnectedSources())
         if (src instanceof IControl)
            renderControl(props, (IControl) src);

      // INPUT_ID is filled in later from the IDs of the records of the controls connected to this
      // pin.
      d_pinConns.markForInputRetrieval(inputsOf.getInputPin(), rec, "INPUT_ID", "INPUT_ID");
      d_pinConns.renderConnections(props, top instanceof IPyroObject ? (IPyroObject) top : null);
      return true;
   }

   /**
    * A CUSTOM control switches where its ramp crosses zero: the ramp is zero at each trip value
    * and leans with slope 1 to the sign of the next state until halfway to the next trip value,
    * starting with the control's initial state. The reader takes the crossings back as the trips.
    */
   private void renderCustomRamp(IFDSRecordRenderer props, FDSRenderRecord rec, IControl c)
   {
      List<UnitDouble> trips;
      boolean init;
      if (c instanceof CustomCtrl)
      {
         trips = new ArrayList<>(((CustomCtrl) c).getTripValues());
         init = ((CustomCtrl) c).getInitialState();
      }
      else if (c instanceof DblLessThanOp)
      {
         trips = List.of(((DblLessThanOp) c).getValue());
         // Below the trip value the output is true, so the ramp starts positive. For a
         // greater-than comparison it starts negative.
         init = true;
      }
      else
      {
         trips = List.of(((DblGreaterThanOp) c).getValue());
         init = false;
      }
      // The ramp ID is built from the CTRL record's ID, so that ID must already be set by
      // generateRecord.
      String rampID = RampRenderer.createID(getNameMap(), rec.getString("ID"), "RAMP_ID");
      rec.setValue("RAMP_ID", rampID);

      List<double[]> rows = new ArrayList<>();
      double state = init ? 1 : -1;
      // With no trips there is one row, (0, ±1), which never crosses zero. For example, trips 10
      // and 20 with an initial state of false give the rows (9,-1), (10,0), (15,5), (20,0),
      // (21,-1).
      double prev = trips.isEmpty() ? 0 : trips.get(0).getValueNoUnit() - 1;
      rows.add(new double[] { prev, state });
      for (int i = 0; i < trips.size(); i++)
      {
         double t = trips.get(i).getValueNoUnit();
         double next = i + 1 < trips.size() ? (t + trips.get(i + 1).getValueNoUnit()) / 2 : t + 1;
         state = -state;
         rows.add(new double[] { t, 0 });
         rows.add(new double[] { next, state * (next - t) });
      }
      for (double[] row : rows)
      {
         FDSRenderRecord r = FDS6Const.newRenderRecord("RAMP");
         r.setValue("ID", rampID);
         r.setValue("T", row[0]);
         r.setValue("F", row[1]);
         // The RAMP rows are written right away and belong to no object.
         props.render(r, null);
      }
   }

   /**
    * A control given as FDS text is written as the records of its text, and records that read
    * its output get the ID of its CTRL.
    */
   private boolean renderManual(IFDSRecordRenderer props, ManualCtrl ctrl)
   {
      // The generated record only claims the ID for the output pins and is never written; only the
      // records of the text are.
      if (!d_pinConns.generateRecord("CTRL", "ID", ctrl.getOutputPins().toArray(new IOutPin[0])).v2)
         return false;
      try
      {
         List<FDSParseRecord> recs = FDSGrammar.parse(ctrl.getFDSText(), null, new FDSWarningReport(),
            FDS6Const.getRecordSpecs(), "TAIL");
         for (FDSParseRecord r : recs)
            props.render(FDSRenderRecord.fromParseRecord(r), ctrl instanceof IPyroObject ? (IPyroObject) ctrl : null);
         // A text that parses to no records counts as nothing written.
         return !recs.isEmpty();
      }
      catch (FDSParseException e)
      {
         if (d_unreadable == null)
            d_unreadable = String.format(Intl.intl("The FDS text of the control \"%s\" cannot be read: %s"),
               ctrl.getName(), e.getMessage());
         return false;
      }
   }

   /** Why the first control left out for FDS text that cannot be read was left out, or null. */
   public String getUnreadable()
   {
      return d_unreadable;
   }
}

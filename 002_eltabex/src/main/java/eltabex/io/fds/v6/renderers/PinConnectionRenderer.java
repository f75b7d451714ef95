/*
 * Links CTRL and DEVC records to the records that read their outputs. generateRecord makes one
 * uniquely named record for a set of output pins and remembers it for each pin.
 * markForInputRetrieval queues a record that needs the IDs feeding one of its input pins.
 * renderConnections resolves those IDs through any wire controls, writes them into the queued
 * records, renders the records and empties the queue. An output is only found if its record was
 * generated before renderConnections runs, so generation must come first.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.IControl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

public class PinConnectionRenderer extends AFDS6Renderer {
   private final FDSNameMap d_nameMap;
   /**
    * Several output pins of one source can point at the same retrieval, so they share a single
    * record and ID.
    */
   private final Map<IOutPin, OutputRetrieval> d_outPinMap =
      new IdentityHashMap<IOutPin, OutputRetrieval>();
   private final List<InputRetrieval> d_inPinRetrievals =
      new ArrayList<InputRetrieval>();
   
   public PinConnectionRenderer(FDSNameMap nameMap) { d_nameMap = nameMap; }
   
   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      // when not tied to a specific object
      types.add(IPyroObject.class);
   }
   
   /**
    * Only objects rendered explicitly are claimed as dependencies.
    */
   @Override
   public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit) {
      if (renderExplicit) return true;
      return false;
   }
   
   @Override
   public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
      // renders any pending retrievals, each attributed to its pin's sink
      return renderConnections(props, null);
   }
   
   public Pair<FDSRenderRecord, Boolean> generateRecord(String recType, String idKey,
         IOutPin... outPins)
   {
      return generateRecord(recType, idKey, false, outPins);
   }
   
   /**
    * Only the first pin is looked up; if it already has a record, that record is returned with
    * false, otherwise a new one is made and returned with true. All pins are expected to belong to
    * the same signal source.
    */
   public Pair<FDSRenderRecord, Boolean> generateRecord(String recType, String idKey,
         boolean forcePinNames, IOutPin... outPins)
   {
      assert recType.equals("CTRL") || recType.equals("DEVC");
      assert outPins.length > 0;
      
      OutputRetrieval ret = d_outPinMap.get(outPins[0]);
      if (ret != null) return new Pair<>(ret.rec, false);  // no need for new record
      
      ISignalSource source = outPins[0].getAttachedSource();
      String baseName = getOutPinName(outPins, recType, forcePinNames);
      String id = d_nameMap.generateName(recType, baseName);
      
      FDSRenderRecord rec = FDS6Const.newRenderRecord(recType);
      rec.setValue(idKey, id);
      
      ret = new OutputRetrieval(rec, recType, id);
      for (IOutPin pin : outPins) {
         assert pin.getAttachedSource() == source;
         d_outPinMap.put(pin, ret);
      }
      
      return new Pair<>(rec, true);
   }
   
   /**
    * Returns null for a pin that no generated record covers.
    */
   public String getID(IOutPin outPin) {
      if (d_outPinMap.containsKey(outPin))
         return d_outPinMap.get(outPin).id;
      return null;
   }
   
   /**
    * Queues {@code rec} to receive the IDs of the records connected to the
    * input pin {@code pin}. On the next {@link #renderConnections} call the IDs
    * are filled in (under {@code ctrlInputKey} or {@code devcInputKey}, depending
    * on the connected record type) and {@code rec} is rendered.
    * 
    * <p>Wires connected to the pin are unwound to their own inputs.
    */
   public void markForInputRetrieval(IInPin pin, FDSRenderRecord rec,
         String ctrlInputKey, String devcInputKey)
   {
      d_inPinRetrievals.add(new InputRetrieval(pin, rec, ctrlInputKey, devcInputKey));
   }
   
   public boolean renderConnections(IFDSRecordRenderer props, IPyroObject src) {
      // Every queued record is rendered, even one whose pin resolves to no known output; such a
      // record simply gets no input key.
      for (InputRetrieval output : d_inPinRetrievals) {
         List<OutputRetrieval> inputs = getConnectedPinRecords(output.pin);
         // Several inputs are written as one list, which is why both keys must be the same field
         // here.
         if (inputs.size() > 1) {
            assert output.ctrlInputKey.equals(output.devcInputKey);
            List<String> inputIDs = getConnectedIDs(inputs);
            output.rec.setValue(output.ctrlInputKey, inputIDs);
         }
         else if (inputs.size() == 1) {
            OutputRetrieval input = inputs.iterator().next();
            // With one input, the key is chosen by the type of the record that feeds it.
            String inputIDKey = (input.recType.equals("CTRL")? output.ctrlInputKey : output.devcInputKey);
            
            Object value;
            // A list-typed field is given a one-element list, so a single ID has the same shape as
            // several IDs.
            if (output.rec.getSpec().fields.get(inputIDKey) instanceof FDSRecordSpec.ListFld)
               value = Arrays.asList(input.id);   // trick for singleton lists
            else value = input.id;
            output.rec.setValue(inputIDKey, value);
         }
         
         // With no explicit source, each record is attributed to the object that owns its input
         // pin.
         IPyroObject rendSrc = (src == null? output.pin.getAttachedSink() : src);
         props.render(output.rec, rendSrc);
      }
      
      boolean rendered = !d_inPinRetrievals.isEmpty();
      // Clearing the queue makes a second call render nothing and return false.
      d_inPinRetrievals.clear();  // each retrieval is rendered only once
      
      return rendered;
   }
   
   /**
    * Pins that share one record would repeat its ID, so duplicates are removed while the
    * first-seen order is kept; for example, IDs [A, A, B] become [A, B].
    */
   private List<String> getConnectedIDs(List<OutputRetrieval> connections) {
      Set<String> ids = new LinkedHashSet<String>(connections.size());  // maintain order
      for (OutputRetrieval ret : connections) ids.add(ret.id);
      return new ArrayList<String>(ids);
   }
   
   /**
    * Output pins with no generated record are dropped without notice.
    */
   private List<OutputRetrieval> getConnectedPinRecords(IInPin inPin) {
      Set<IOutPin> finalInputs = finalizeInputs(inPin);
      List<OutputRetrieval> retrievals = new ArrayList<OutputRetrieval>(finalInputs.size());
      for (IOutPin pin : finalInputs) {
         OutputRetrieval rec = d_outPinMap.get(pin);
         if (rec != null) retrievals.add(rec);
      }
      return retrievals;
   }
   
   public static Set<IOutPin> finalizeInputs(IInPin inPin) {
      Set<IOutPin> outputs = new LinkedIdentityHashSet<IOutPin>();
      finalizeInputs(inPin, outputs);
      return outputs;
   }
   
   /**
    * Recurses through wire controls to the real outputs behind them. A wire is followed only when
    * at least one of its inputs is compatible with this pin; otherwise it adds nothing.
    */
   public static void finalizeInputs(IInPin inPin, Set<IOutPin> outputs) {
      Set<? extends IOutPin> connections = inPin.getConnections();
      for (IOutPin conn : connections) {
         if ((conn.getAttachedSource() instanceof IControl) &&
               (((IControl) conn.getAttachedSource()).isWire()))
         {
            IControl ctrl = (IControl) conn.getAttachedSource();
            
            // only follow the wire if one of its inputs is compatible with this pin
            boolean compatible = false;
            for (IOutPin opin : ctrl.getInputPin().getConnections()) {
               if (inPin.isCompatible(opin)) {
                  compatible = true;
                  break;
               }
            }
            
            if (compatible) finalizeInputs(ctrl.getInputPin(), outputs);
         }
         else outputs.add(conn);
      }
   }
   
   /**
    * Uses the source's name, or the record type when the source is not named. For example, a
    * source named Timer with two outputs, given only its pin "out", gives "Timer->out".
    */
   public static String getOutPinName(IOutPin[] pins, String recType, boolean forcePinName) {
      ISignalSource source = pins[0].getAttachedSource();
      
      String name, outName = (source instanceof INamed ? (name = ((INamed) source).getName()) : recType);
      
      // include pin suffix if the source has more output pins than given
      List<? extends IOutPin> allOutPins = source.getOutputPins();
      if (allOutPins.size() > pins.length || forcePinName)
         outName += ("->" + pins[0].getName());

      return outName;
   }
   
   /**
    * Remembers the record made for one or more output pins, with its type and generated ID.
    */
   private static class OutputRetrieval {
      public final FDSRenderRecord rec;
      public final String recType;
      public final String id;
      
      public OutputRetrieval(FDSRenderRecord rec, String recType, String id) {
         this.rec = rec;
         this.recType = recType;
         this.id = id;
      }
   }

   /**
    * A record waiting for the IDs connected to one input pin, with the keys it uses for CTRL and
    * DEVC inputs.
    */
   private static class InputRetrieval {
      public final IInPin pin;
      
      public final FDSRenderRecord rec;
      public final String ctrlInputKey;
      public final String devcInputKey;
      
      public InputRetrieval(IInPin pin, FDSRenderRecord rec,
            String ctrlInputKey, String devcInputKey)
      {
         this.pin = pin;
         this.rec = rec;
         this.ctrlInputKey = ctrlInputKey;
         this.devcInputKey = devcInputKey;
      }
   }
}

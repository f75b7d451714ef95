package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.units.UnitDouble;

/**
 * Reads FDS 6 input into a model. MULT, RAMP and TABL records are collected first for the
 * records that use them (and kept as additional records); the record parsers follow; once every
 * record is read, ramps driven by devices are finished and inputs are connected to the devices
 * and controls they name.
 */
public class FDS6Parser extends FDSParser
{
   @Override
   protected FDSParsingInfo createParsingInfo(String filename, PyroMod writeModel, PyroMod readModel)
   {
      return new FDS6ParsingInfo(filename, writeModel, readModel);
   }

   @Override
   protected List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo)
   {
      FDS6ParsingInfo pi = (FDS6ParsingInfo) parsingInfo;
      // One pin connection parser is shared by devices, controls, object parsers and the finisher.
      // Names registered by one are then resolved for all.
      PinConnParser pinConns = new PinConnParser(pi);
      ControlParser ctrlParser = new ControlParser(pi, pinConns);

      // The order matters because parsers look up objects read by earlier ones. Devices find
      // particles and species, and object parsers find surfaces and meshes. The shared data comes
      // first and the finisher last.
      List<IFDSRecordParser> parsers = new ArrayList<>();
      parsers.add(new SharedDataParser(pi));
      parsers.add(new SimParamsParser(pi));
      parsers.add(new GridParser(pi));
      parsers.add(new ExSpecParser(pi));
      parsers.add(new ReactionParser(pi));
      parsers.add(new MaterialParser(pi));
      parsers.add(new SurfaceParser(pi));
      parsers.add(new ParticleParser(pi));
      parsers.add(new DeviceParser(pi, pinConns));
      parsers.add(ctrlParser);
      parsers.add(new GeomParser(pi));
      parsers.add(new ObstructionParser(pi, pinConns));
      parsers.add(new HoleParser(pi, pinConns));
      parsers.add(new VentParser(pi, pinConns));
      parsers.add(new HvacParser(pi, pinConns));
      parsers.add(new InitRegionParser(pi, pinConns));
      parsers.add(new ZoneParser(pi));
      parsers.add(new OutputParser(pi));
      parsers.add(new Finisher(pi, pinConns, ctrlParser));
      return parsers;
   }

   @Override
   protected Map<String, FDSRecordSpec> getRecordSpecs()
   {
      return FDS6Const.getRecordSpecs();
   }

   @Override
   protected String getFinishRecType()
   {
      return "TAIL";
   }

   /**
    * Collects MULT, RAMP and TABL data for the parsers that read them. The records stay in the
    * additional records, as records that are not read into the model may use them too, except the
    * RAMP records of the ramps that model objects took (those objects write them).
    */
   private static class SharedDataParser extends AFDS6Parser
   {
      SharedDataParser(FDS6ParsingInfo pi)
      {
         super(pi);
      }

      @Override
      public void getRecordTypes(Set<String> types)
      {
         types.add("MULT");
         types.add("RAMP");
         types.add("TABL");
      }

      @Override
      public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
      {
      }

      @Override
      protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
      {
         String id = rec.getString("ID");
         // A record without an ID fails the whole record. The data could not be found by name.
         if (id == null)
            throw new FDSRecordFormatException(rec, eltabex.Intl.intl("ID is required."));
         switch (rec.getType())
         {
            case "MULT":
               getParsingInfo().addMultipler(new Multiplier(rec, getParsingInfo()));
               break;
            case "RAMP":
               // Reads as: neither T nor X, or no F.
               if (!rec.contains("T") && !rec.contains("X") || !rec.contains("F"))
                  throw new FDSRecordFormatException(rec, eltabex.Intl.intl("RAMP needs T (or X) and F."));
               // T wins over X when both are given.
               getParsingInfo().addRampValue(rec, id, value(rec.get(rec.contains("T") ? "T" : "X")),
                  value(rec.get("F")), rec.getString("DEVC_ID"));
               break;
            default:
            {
               FDSArray<Double> data = rec.getArray("TABLE_DATA", false);
               List<Double> row = new ArrayList<>();
               // Null entries are skipped, so a row with a gap comes out shorter.
               for (int i = 0; data != null && i < data.size(); ++i)
                  if (data.get(i) != null)
                     row.add(data.get(i));
               getParsingInfo().addTableRow(id, row);
            }
         }
         // Returning false keeps every shared-data record in the additional records. Only used
         // RAMP records are removed later.
         return false;
      }

      private static double value(Object v)
      {
         return v instanceof UnitDouble ? ((UnitDouble) v).getValueNoUnit() : ((Number) v).doubleValue();
      }
   }

   /** Runs last: finishes device-driven ramps, connects the named inputs, then finishes the controls. */
   private static class Finisher implements IFDSRecordParser
   {
      private final FDS6ParsingInfo d_pi;
      private final PinConnParser d_pinConns;
      private final ControlParser d_ctrlParser;

      Finisher(FDS6ParsingInfo pi, PinConnParser pinConns, ControlParser ctrlParser)
      {
         d_pi = pi;
         d_pinConns = pinConns;
         d_ctrlParser = ctrlParser;
      }

      @Override
      public void getRecordTypes(Set<String> types)
      {
      }

      @Override
      public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
      {
      }

      @Override
      public void process(List<FDSParseRecord> records, Set<FDSParseRecord> unparsedRecs)
      {
      }

      @Override
      public void postProcess() throws FDSParseException
      {
         // Ramps are finished before connect, since they take the pin connections. Their records
         // are removed only once they are finished. Controls are finished after every input is
         // connected.
         d_pi.finishRamps(d_pinConns);
         d_pi.removeUsedRampRecords();
         d_pinConns.connect();
         d_ctrlParser.finish();
      }
   }
}

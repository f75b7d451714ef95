/*
 * Turns FDS simulation text, or records already split out, into model objects. File text is
 * decoded using a byte-order mark when one is found, split into records by FDSGrammar, and each
 * record is handed to every subclass-supplied parser that claims its type. Each entry point builds
 * or receives one FDSParsingInfo, whose FDSParseResult collects extracted objects, unparsed
 * records and warnings and is what gets returned. Model updates are paused while parsing; unparsed
 * records are rendered back into the model's unprocessed-records text, and a filename/model
 * changed event fires only after parsing finishes without an exception.
 */
package eltabex.io.fds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;

import melvotra.io.TextFileEncoding;

/** Utility methods for parsing FDS files. Uses {@link FDSGrammar} to convert simulation
 *  file text to {@link FDSParseRecord}s, then delegates to {@link IFDSRecordParser}s for the
 *  interpretation of the records.
 *
 */
public abstract class FDSParser
{
   /**
    * Builds the context for one parse; the parse result inside it is what each public entry point
    * returns.
    */
   protected abstract FDSParsingInfo createParsingInfo(String filename, PyroMod writeModel, PyroMod readModel);

   /**
    * The order of this list fixes the order in which parse calls process and postProcess on the
    * parsers.
    */
   protected abstract List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo);

   /**
    * Both the record specs and the finish record type are passed straight to FDSGrammar.parse.
    */
   protected abstract Map<String, FDSRecordSpec> getRecordSpecs();

   protected abstract String getFinishRecType();


   /**
    * Single-model form: the same model receives new objects and is searched for references.
    */
   public FDSParseResult parseFile(String filename, PyroMod model) throws IOException, FDSParseException
   {
      return parseFile(filename, model, model);
   }

   /**
    * New objects go into writeModel, while lookups search writeModel first and then readModel
    * through FDSParsingInfo.
    */
   public FDSParseResult parseFile(String filename, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException
   {
      CharSequence buffer = getBufferFromFile(filename);
      return parseBuffer(filename, buffer, writeModel, readModel);
   }

   public FDSParseResult parseBuffer(CharSequence buffer, PyroMod model) throws IOException, FDSParseException
   {
      return parseBuffer(buffer, model, model);
   }

   public FDSParseResult parseBuffer(CharSequence buffer, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException
   {
      // No file name is known here, so the grammar and the parsing info both receive null.
      return parseBuffer(null, buffer, writeModel, readModel);
   }

   public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod model) throws IOException, FDSParseException
   {
      return parseRecords(recs, model, model);
   }

   public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException
   {
      // The records are already split, so FDSGrammar is skipped and the file name stays null.
      FDSParsingInfo pi = createParsingInfo(null, writeModel, readModel);
      parseRecords(recs, (String) null, pi);
      return pi.getParseResult();
   }

   protected FDSParseResult parseBuffer(String filename, CharSequence buffer, PyroMod writeModel, PyroMod readModel)
      throws IOException, FDSParseException
   {
      FDSParsingInfo pi = createParsingInfo(filename, writeModel, readModel);
      return parseBuffer(filename, buffer, pi);
   }

   protected FDSParseResult parseBuffer(String filename, CharSequence buffer, FDSParsingInfo pi)
   throws IOException, FDSParseException
   {
      // Grammar warnings go into the same report that the record parsers add to later.
      List<FDSParseRecord> records = FDSGrammar.parse(buffer, filename, pi.getParseResult().warningReport, getRecordSpecs(), getFinishRecType());
      parseRecords(records, (String) null, pi);
      return pi.getParseResult();
   }

   protected static CharSequence getBufferFromFile(String filename) throws IOException, UnsupportedEncodingException
   {
      String encoding;
      try (FileInputStream in = new FileInputStream(filename))
      {
         Optional<TextFileEncoding> enc = TextFileEncoding.read(in);
         if (enc.isPresent())
            System.out.printf("Found encoding from BOM: %s%n", enc.get().name);
         else
            System.out.println("No encoding found. Defaulting to UTF-8");
         // When no byte-order mark names an encoding, the text is decoded as UTF-8.
         encoding = enc.map(textEnc -> textEnc.name).orElse("UTF-8");

         try (BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding)))
         {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so each line is re-terminated with the platform
            // separator; a last line with no newline in the file still gets one.
            while((line = br.readLine()) != null)
            {
               sb.append(line);
               sb.append(System.getProperty("line.separator"));
            }
            return sb;
         }
      }
   }

   protected void parseRecords(List<FDSParseRecord> records, String filename, FDSParsingInfo parsingInfo)
      throws IOException, FDSParseException
   {
      // The finally block resumes updates even when parsing throws, while the change event below
      // is sent only when no exception escapes.
      parsingInfo.getContainer().pauseUpdates(false);
      try
      {
         parse(parsingInfo, records);
         if (!parsingInfo.getParseResult().unparsedRecords.isEmpty())
         {
            String unprocessedRecordsStr = parsingInfo.getContainer().getUnprocessedRecords();
            // The renderer is seeded with the model's current unprocessed-records text, and each
            // unparsed record is rendered into it in set order before the result is stored back.
            FDSStringRenderer props = new FDSStringRenderer(unprocessedRecordsStr, new FDSRenderProps());

            for (FDSParseRecord rec : parsingInfo.getParseResult().unparsedRecords)
            {
               FDSRenderRecord renRec = FDSRenderRecord.fromParseRecord(rec);
               props.render(renRec, null);
            }

            parsingInfo.getContainer().setUnprocessedRecords(props.toString());
         }
      }
      finally
      {
         parsingInfo.getContainer().resumeUpdates();
      }

      parsingInfo.getContainer().getEvents().changed(parsingInfo.getContainer(), PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED);
   }

   private void parse(FDSParsingInfo pi, List<FDSParseRecord> recs) throws FDSParseException
   {
      // Parsers come from the subclass, bound to this parsing info.
      List<? extends IFDSRecordParser> parsers = createParsers(pi);

      // Create record groups
      Map<IFDSRecordParser, List<FDSParseRecord>> parserRecMap = new IdentityHashMap<>();
      // An IdentityHashMap gives each parser instance its own record group, even when two parsers
      // are equal by equals.
      for (IFDSRecordParser parser : parsers)
         parserRecMap.put(parser, new ArrayList<>());

      // Create parser map for each type
      Map<String, List<IFDSRecordParser>> typeParserMap = new HashMap<>();
      Map<String, Map<String, String>> unsupportedFieldsMap = new HashMap<>();
      // For each record type a parser claims, the parser is registered for that type and adds
      // field-name-to-status entries to the type's shared map; when several parsers claim one
      // type, a later entry with the same field name replaces an earlier one.
      for (IFDSRecordParser parser : parsers)
      {
         Set<String> types = new HashSet<>();
         parser.getRecordTypes(types);

         for (String type : types)
         {
            List<IFDSRecordParser> typeParsers = typeParserMap.get(type);
            if (typeParsers == null)
            {
               typeParsers = new ArrayList<>();
               typeParserMap.put(type, typeParsers);
            }
            typeParsers.add(parser);

            Map<String, String> unsupportedFields = unsupportedFieldsMap.get(type);
            if (unsupportedFields == null)
            {
               unsupportedFields = new LinkedHashMap<>();
               unsupportedFieldsMap.put(type, unsupportedFields);
            }
            parser.getUnsupportedFields(type, unsupportedFields);
         }
      }

      // Divvy up the records
      for (FDSParseRecord rec : recs)
      {
         // A record whose type no parser claims is warned about and marked unparsed; any other
         // record joins the group of every parser claiming its type, so one record can be
         // processed by several parsers.
         List<IFDSRecordParser> typeParsers = typeParserMap.get(rec.getType());
         if (typeParsers == null)
         {
            pi.addWarning(rec, String.format(Intl.intl("%s records are not yet supported."), rec.getType()),
               Intl.intl("Adding to additional records section."));
            pi.getParseResult().unparsedRecords.add(rec);
            continue;
         }

         for (IFDSRecordParser parser : typeParsers)
            parserRecMap.get(parser).add(rec);
      }

      // Process each of the record groups
      Collection<Runnable> postProcessActions = new ArrayDeque<>();
      Set<FDSParseRecord> unparsedRecs = pi.getParseResult().unparsedRecords;
      for (IFDSRecordParser parser : parsers)
      {
         List<FDSParseRecord> records = parserRecMap.get(parser);
         // Parsers may add records to this live set, which the warning pass below then skips.
         parser.process(records, unparsedRecs);

         for (FDSParseRecord rec : records)
         {
            // Each additional-record action is taken off its record so it runs only once, and it
            // runs after all parsers have processed their groups, so it can see objects made by
            // any parser.
            if (rec.getAdditionalRec() != null)
            {
               postProcessActions.add(rec.getAdditionalRec());
               rec.setAdditionalRecord(null);
            }
         }
      }

      for (Runnable r : postProcessActions)
         r.run();

      for (IFDSRecordParser parser : parsers)
         parser.postProcess();

      // Generate warnings for unsupported/deprecated fields
      for (FDSParseRecord rec : recs)
      {
         // Skips records left unparsed, including ones a parser added during process.
         if (pi.getParseResult().unparsedRecords.contains(rec))
            continue;

         // The copied map keeps only fields present in this record; the type's map exists because
         // records of unclaimed types are already in unparsedRecords.
         Map<String, String> unsupportedFields = new LinkedHashMap<>(unsupportedFieldsMap.get(rec.getType()));
         unsupportedFields.keySet().retainAll(rec.getProperties().keySet());

         if (!unsupportedFields.isEmpty())
         {
            // Present fields are grouped by status and their names joined with ", "; for example
            // {A=UNSUPPORTED, B=UNSUPPORTED} becomes {UNSUPPORTED="A, B"}, giving one warning per
            // status.
            Map<String, String> fields = new HashMap<>();
            for (Map.Entry<String, String> unsupportedEntr : unsupportedFields.entrySet())
            {
               if (!fields.containsKey(unsupportedEntr.getValue()))
                  fields.put(unsupportedEntr.getValue(), "");

               String fieldsStr = fields.get(unsupportedEntr.getValue());
               if (fieldsStr.length() > 0)
                  fieldsStr += ", ";

               fieldsStr += unsupportedEntr.getKey();

               fields.put(unsupportedEntr.getValue(), fieldsStr);
            }

            for (Map.Entry<String, String> warning : fields.entrySet())
            {
               String msg, action;

               // Any status other than UNSUPPORTED is shown as the version the fields were
               // deprecated in; for unsupported fields the action depends on whether this record's
               // fields were kept with its extracted object.
               if (warning.getKey().equals("UNSUPPORTED"))
               {
                  msg = String.format(Intl.intl("These fields are not yet supported: %s"), warning.getValue());
                  action = pi.getParseResult().extractedUnsupportedRecs.contains(rec) ? "<html><p>" +
                     Intl.intl("Adding to <b>Additional Fields</b> of extracted object.") + "</p></html>" :
                     Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
               }
               else
               {
                  msg = String.format(Intl.intl("These fields are deprecated as of %s: %s"), warning.getKey(), warning.getValue());
                  action = Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
               }

               pi.addWarning(rec, msg, action);
            }
         }
      }
   }
}

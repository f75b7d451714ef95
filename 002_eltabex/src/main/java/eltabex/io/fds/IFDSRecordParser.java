package eltabex.io.fds;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns records of some types into model objects.
 */
public interface IFDSRecordParser
{
   /** Adds the record types this parser takes. */
   public void getRecordTypes(Set<String> types);

   /**
    * Adds the fields of the type that are not supported: field name to "UNSUPPORTED" or to the
    * FDS version that deprecated the field.
    */
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields);

   /**
    * Processes the records of this parser's types, in file order. Records that are not turned
    * into objects are added to unparsedRecs.
    */
   public void process(List<FDSParseRecord> records, Set<FDSParseRecord> unparsedRecs) throws FDSParseException;

   /** Runs after every parser has processed its records. */
   public void postProcess() throws FDSParseException;
}

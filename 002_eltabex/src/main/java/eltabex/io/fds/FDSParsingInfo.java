/*
 * Holds the context shared by the record parsers during one parse: names drawn from the write
 * model's name database, the file name, the write model, the ordered models searched for
 * references, id aliases and the FDSParseResult. Lookups first apply any alias for the class and
 * id, then search each model's top-level composite whose element type accepts the requested class,
 * taking the first match. Replacement lookups search only the write model, and warnings added here
 * go into the result's report.
 */
package eltabex.io.fds;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.util.NameGenerator;
import melvotra.util.NamesDB;
import melvotra.util.Pair;

/** This class contains contextual information while parsing FDS files.
 *
 */
public class FDSParsingInfo
{
   /** Stop parsing on first error (default). */
   public static final int DBL_FAIL_ON_ERROR = 0;

   /** Continue parsing after error. */
   public static final int DBL_CONTINUE_ON_ERROR = 1;

   /**
    * The three-argument constructor uses this level.
    */
   public static final int DEFAULT_DEBUG_LEVEL = DBL_FAIL_ON_ERROR;

   // name generators, copied from the write model ///////////////////////////////////////////
   private final NamesDB d_names;

   // name of file being parsed //////////////////////////////////////////////////////////////
   private final String d_parsingFile;

   // overall model this is being added to ///////////////////////////////////////////////////
   private final PyroMod d_wContainer;

   /**
    * The write model comes first, so findObject prefers its objects over the read model's.
    */
   private final Collection<PyroMod> d_rContainers;

   /**
    * Maps a class and FDS id to the name used for lookup in findObject.
    */
   private final Map<Pair<Class, String>, String> d_aliases;

   private int d_debugLevel;

   private final FDSParseResult d_parseResult;


   public FDSParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod)
   {
      this(parsingFile, writeMod, readMod, DEFAULT_DEBUG_LEVEL);
   }

   public FDSParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod, int debugLevel)
   {
      d_parseResult = new FDSParseResult();

      d_names = writeMod.getNames().clone(true);

      d_parsingFile = parsingFile;

      d_debugLevel = debugLevel;
      d_wContainer = writeMod;
      // Reference comparison: when both arguments are the same model it is listed once, so it is
      // not searched twice.
      if (readMod == writeMod)
         d_rContainers = Arrays.asList(writeMod);
      else
         d_rContainers = Arrays.asList(writeMod, readMod);
      d_aliases = new HashMap<>();
   }

   public NameGenerator getNames(Class<?> type)
   {
      return d_names.getNames(type);
   }

   public String getParsingFile()
   {
      return d_parsingFile;
   }

   public int getDebugLevel()
   {
      return d_debugLevel;
   }

   public PyroMod getContainer()
   {
      return d_wContainer;
   }

   public Collection<PyroMod> getSourceContainers()
   {
      return d_rContainers;
   }

   public FDSParseResult getParseResult()
   {
      return d_parseResult;
   }

   public static <T extends IPyroObject> T findObject(Class<T> clazz, String name, PyroMod... containers)
   {
      return findObject(clazz, name, Arrays.asList(containers));
   }

   /**
    * Models are searched in order and the first match is returned, or null when none has it; a
    * model lacking a matching root fails the assert when assertions are on and is otherwise
    * skipped.
    */
   public static <T extends IPyroObject> T findObject(Class<T> clazz, String name, Collection<PyroMod> containers)
   {
      for (PyroMod container : containers)
      {
         Composite<?> root = getCategoryRoot(container, clazz);
         assert root != null;
         if (root == null)
            continue;

         T result = root.find(name, clazz, true);

         if (result != null)
            return result;
      }
      return null;
   }

   /**
    * Returns the first top-level Composite member, in member order, whose element type is the
    * class or a supertype of it, or null when none matches.
    */
   private static Composite<? extends IPyroObject> getCategoryRoot(PyroMod container, Class type)
   {
      for (IPyroObject child : container.getMembers())
         if (child instanceof Composite && ((Composite) child).getType().isAssignableFrom(type))
            return (Composite) child;

      return null;
   }

   public <T extends IPyroObject> T findObject(Class<T> clazz, String name)
   {
      // Only an alias registered for this exact class and id redirects the search; the aliased
      // name is then searched like any other.
      String aliasedId = d_aliases.get(new Pair<Class, String>(clazz, name));

      if (aliasedId != null)
         name = aliasedId;

      return findObject(clazz, name, d_rContainers);
   }

   /**
    * Ignores aliases and the read model, searching the write model alone.
    */
   public <T extends IPyroObject> T findReplacementObject(Class<T> clazz, String name)
   {
      return findObject(clazz, name, d_wContainer);
   }

   public void addWarning(FDSParseWarning warning)
   {
      d_parseResult.warningReport.addWarning(warning);
   }

   public void addWarning(FDSParseRecord rec, String message, String action)
   {
      d_parseResult.warningReport.addWarning(new FDSParseWarning(rec, message, action));
   }

   public void addAlias(Class clazz, String fdsId, String alias)
   {
      d_aliases.put(new Pair<>(clazz, fdsId), alias);
   }
}

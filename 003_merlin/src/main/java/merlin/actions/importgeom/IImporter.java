package merlin.actions.importgeom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merlin.MerlinApp;
import melvotra.util.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import melvotra.gui.wizard.AWizardCard;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

/**
 * An interface that an importer of 3-D geometry must implement for import into
 * Merlin. It is the job of the importer to read a file and produce a geometry
 * composite object to be added to the scene geometry.
 */
public interface IImporter
{
   /**
    * Returns the list file filters that this importer handles.
    * @return format filters, given in pairs
    */
   String[] getFileFilters();
   
   /**
    * Initializes importer specific options with default values. This method
    * is only called for an importer one time when a new file type is imported.
    * It is NOT called every time an import is performed.
    * @param md the model
    * @param ext the extension of the file chosen by the user
    * @param options the options that are initialized
    */
   void initDefaultOptions(MerlinData md, String ext, IPropertySet options);

   /**
    * Returns the first card to use for this importer in the import wizard.
    */
   AWizardCard<IPropertySet> getCard(IPropertySet options);

   /**
    * Import geometry into a {@link Result} object.
    * @param app should be used for user interaction only; e.g., setting the wait cursor
    * @param fn the file name to import
    * @param options the options to use for importing
    * @throws IOException
    * @throws CancelledException 
    */
   Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException;
   
   /**
    * This method will be called after geometry has been read and placed into Merlin or the user cancels.
    * @param options the options set to cleanup
    */
   void cleanup(IPropertySet options);

   /**
    * Class to represent the result of an import: an actual geometry object
    * plus an optional list of additional objects.
    */
   static class Result
   {
      /** An empty result */
      public static final Result EMPTY = new Result(new GeomComposite<>(""));
      
      /** The main imported root object.  If the composite is empty, then nothing will be imported. */
      public final GeomComposite<?> root;
      
      /** Any additional objects to be added to the scene as specific composite-object pairs */
      public final List<Pair<GeomComposite<?>, ICompElement>> additionalObjs;
      
      /**
       * Creates a result.
       * @param importedGeomRoot the imported geometry
       * @param additionalNodes additional composite-object pairs to be added to the scene
       */
     public Result(GeomComposite<?> importedGeomRoot, Pair<GeomComposite<?>, ICompElement>... additionalNodes)
     {
        // The root is stored as given, so callers see later changes made to the same composite.
        root = importedGeomRoot;
        // Copied into a new list so the result owns a mutable list independent of the varargs
        // array; with no extra nodes the list is empty, never null.
        additionalObjs = new ArrayList<>(Arrays.asList(additionalNodes));
     }
   }
}

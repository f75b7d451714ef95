package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import melvotra.util.CancelledException;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import melvotra.cad.in.CadImportUI;
import melvotra.gui.GridBagHelper;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiRadioButton;
import melvotra.gui.wizard.AWizardCard;
import melvotra.gui.wizard.WizardDlg;
import melvotra.io.FilenameManager;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Performs an import on a MerlinData object.
 */
public class Import extends AMerlinOp
{
   /** Property used for events sent to map from {@link IImporter}s */
   public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

   //
   // Static data
   //

   public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Import16.gif");
   public static final UIHook UI_HOOK =
      new UIHook(new Import(), Intl.intl("&Import...,-,Import File,Import File"), ICON);

   /** The list of importers to be used to import files.  Populated in a static initialization block. */
   private static final List<IImporter> s_importers = new ArrayList<>();

   /** Cached importer options for different file types. */
   private static final Map<Pair<IImporter, String>, ImportOptions> s_cachedOptions = new HashMap<>();

   /**
    * Registration order decides which importer wins when two claim the same extension, since the
    * lookup in run takes the first match.
    */
   static
   {
      registerImporter(new ImportPSM());
      registerImporter(new ImportCAD());

      // CSV import is only available when the csvimport_enable system property is set
      if (System.getProperty("csvimport_enable") != null)
      {
         // Registered last, so it never takes over an extension already claimed by the PSM or CAD
         // importers.
         registerImporter(new ImportCSV());
      }
   }

   /**
    * Registers an importer.
    */
   public static void registerImporter(IImporter importer)
   {
      s_importers.add(importer);
   }

   /**
    * Runs the action: prompts for the file, finds the importer for its extension,
    * collects the import options with a wizard and finally calls {@code Import.open}.
    */
   @Override
   public void run(MerlinApp app, MerlinData mdd)
   {
      // Prompt for file to open
      List<String> filters = new ArrayList<>();
      // All filter entries, extensions and their paired entries alike, go to the file chooser in
      // importer order.
      for (IImporter importer : s_importers)
         filters.addAll(Arrays.asList(importer.getFileFilters()));
      File f = guiUtil.getOpenFile(app, mdd, MerlinPrefs.OPEN_DIR_PREF, filters.toArray(new String[filters.size()]));
      if (f == null) return;

      // Determine the file type from the extension
      final String ext = FilenameManager.getExtension(f.getAbsolutePath());
      // A file with no extension cannot be matched to an importer, so the user is told and nothing
      // is imported.
      if (ext.isEmpty())
      {
         String msg = Intl.intl("Could not determine file type.");
         guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
         return;
      }

      // Find the importer; only every second filter entry is matched against the extension
      IImporter importer = null;
      // Only even indexes are compared because filters come in pairs with the extension first; the
      // labelled break stops at the first importer that matches.
      search:
      for (IImporter imp : s_importers)
      {
         String[] impFilters = imp.getFileFilters();
         for (int i = 0; i < impFilters.length; i += 2)
            if (ext.equalsIgnoreCase(impFilters[i]))
            {
               importer = imp;
               break search;
            }
      }
      assert importer != null;
      // Guards release builds, where the assertion is off, against a file whose extension no
      // importer claims.
      if (importer == null) return;

      // Declared outside the try so the finally block can tell whether an options set was ever
      // obtained.
      ImportOptions options = null;
      app.beginWaitCursor();
      try
      {
         // Get or create a new options set for the importer and file type
         options = s_cachedOptions.get(new Pair<>(importer, ext));
         // Options are cached per importer and extension, so defaults are set only once and the
         // user's last choices carry over to the next import of the same type.
         if (options == null)
         {
            options = new ImportOptions(mdd);
            importer.initDefaultOptions(mdd, ext, options);
            s_cachedOptions.put(new Pair<>(importer, ext), options);
         }

         // Reset options for the current file
         try
         {
            // Reset each run so the cached set points at the new file; if reading it fails the
            // import stops, and cleanup still runs in the finally block.
            options.reset(f);
         }
         catch (IOException e)
         {
            showError(app, f.getAbsolutePath(), e);
            return;
         }
         // A fresh warning report for every import, so warnings from an earlier file are never
         // shown again.
         options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class,
               Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0));

         // Build the initial wizard card
         AWizardCard<IPropertySet> firstImportCard = importer.getCard(options);
         AWizardCard<IPropertySet> firstCard = firstImportCard;
         // The location card always comes first and leads to the importer's own card, so firstCard
         // is never null here.
         firstCard = new WhereCard(firstImportCard, f);

         if (firstCard != null)
         {
            // Display the wizard asking the user for options
            WizardDlg<ImportOptions> wizard = new WizardDlg<>(app.getActiveFrame(),
                  Intl.intl("Import"), String.format(Intl.intl("Import %s"), f.getName()),
                  firstCard);
            wizard.init(options);
            // 1 is the OK result of the dialog
            if (wizard.doModal() != 1) return;
         }

         // Perform the import using the supplied options
         open(app, mdd, f.getPath(), importer, options);

         // Any unhandled warnings show an error?
         WarningReport warningReport = options.get(CadImportUI.WARNINGS);
         // Warnings gathered while reading are shown only after the import finished, not during
         // it.
         if (!warningReport.isEmpty())
            new WarningDlg(app.getActiveFrame(), Intl.intl("Import Warning"),
               Intl.intl("Problem importing model."), options.get(CadImportUI.WARNINGS))
               .doModal();
      }
      finally
      {
         if (options != null) options.cleanup();
         // Runs even when options is null, for example if an exception is thrown before the
         // options set exists.
         importer.cleanup(options);
         app.endWaitCursor();  
      }
   }
   
   /**
    * Utility method for importing a file that may be used in scripts.
    * @param app the application object (used to get the active frame)
    * @param mdd the data into which to import the model
    * @param fn the filename to import
    * @param importer the importer object used to import the file
    * @param options the import options
    * @return true if the import succeeded
    */
   public static boolean open(MerlinApp app, MerlinData mdd, String fn, IImporter importer,
      ImportOptions options)
   {
      app.beginWaitCursor();
      try
      {
         // Asked before anything is read, so a user who cancels the save prompt loses no work and
         // nothing is imported.
         if (options.get(ImportOptions.NEW_MODEL))
         {
            // Check for saving the current file, prompting if modified
            if (!app.promptSaveIfModified()) return false;
         }

         // Read the geometry under a read lock, separately from writing it into the model
         IImporter.Result result;
         // Reading takes only a read lock; the write lock is taken later, so parsing the file does
         // not block other readers.
         mdd.beginRead();
         try
         {
            result = importer.read(app, fn, options);
         }
         finally
         {
            mdd.endRead();
         }
         
         // prune empty nodes from the import nodes - this will allow for members in nested
         // composite objects to potentially participate in the material usage stuff below
         result.root.prune();
         
         // Nothing to add: counts as success without creating an undo step or firing events.
         if (result.root.isEmpty() && result.additionalObjs.isEmpty()) return true;
         
         // Figure out which materials are actually used and not
         Set<Material> usedMats = new IdentityHashSet<>();
         ImportUtil.getUsedMaterials(result.root.getMembers(), usedMats);
         // Keeps only materials that were newly made during this import and are still referenced
         // after pruning; the linked set keeps their creation order.
         Set<Material> newUsedMats = new LinkedIdentityHashSet<>(options.get(
               ImportOptions.MAT_CACHE).get().getAddedMaterials());
         newUsedMats.retainAll(usedMats);

         // Write the geometry into the model
         mdd.beginWrite();
         try
         {
            // Everything up to Undo.end forms one undo step, including the new-model reset, so one
            // undo reverses the whole import.
            Undo.begin(Intl.intl("Import"));
            
            // Create a new model if requested
            if (options.get(ImportOptions.NEW_MODEL)) New.newModel(app, mdd);
            
            // Add materials used in imported model
            if (!newUsedMats.isEmpty())
            {
               // Each undo entry is recorded before the matching add, so undo deletes exactly what
               // was added.
               Undo.insertUndoEntry_delete(mdd, mdd.materials, newUsedMats);
               mdd.materials.addAll(newUsedMats);
            }
            
            // Add the imported model to the scene as a whole
            if (!result.root.isEmpty())
            {
               Undo.insertUndoEntry_delete(mdd, mdd.sceneGeom, result.root);
               mdd.sceneGeom.add(result.root);
            }
            
            // Add any additional nodes
            Collection<ICompElement> newSelection = new ArrayList<>();
            for (Pair<GeomComposite<?>, ICompElement> additionalObj : result.additionalObjs)
            {
               Undo.insertUndoEntry_delete(mdd, additionalObj.v1, additionalObj.v2);
               ((GeomComposite) additionalObj.v1).add(additionalObj.v2);
               newSelection.add(additionalObj.v2);
            }
            // Only additional nodes get selected; the root composite does not change the
            // selection.
            if (!newSelection.isEmpty()) mdd.selection.set(newSelection);
            
            mdd.getEvents().changed(mdd, MODEL_IMPORTED);
            mdd.getEvents().changed(mdd, ModelView.EVT_RESET_CAMERAS);
            // If an exception is thrown before this line the undo step stays open; the write lock
            // is still released below.
            Undo.end(mdd);
         }
         finally
         {
            mdd.endWrite();
         }
      }
      catch (CancelledException e) // ignore
      {
      }
      catch (Exception e)
      {
         // Any failure in reading or writing is reported to the user and turns into a false
         // return, so callers see no exception.
         showError(app, fn, e);
         return false;
      }
      finally
      {
         app.endWaitCursor();
      }
      // Runs only after a success or a cancel, which both return true.
      System.gc(); // Force a garbage collection
      return true;
   }


   private static void showError(MerlinApp app, String fn, Exception e)
   {
      String msg = String.format(Intl.intl("Error importing %s."), fn);
      guiUtil.showError(app, Intl.intl("Import Error"), msg, e);
   }

   /**
    * Poses a question to the user about where to place the new imported geometry.
    */
   private static class WhereCard extends AWizardCard<IPropertySet>
   {
      private final AWizardCard<IPropertySet> d_nextCard;
      private final guiRadioButton d_newModel;
      private final guiRadioButton d_currModel;

      public WhereCard(AWizardCard<IPropertySet> nextCard, File f)
      {
         super(Intl.intl("Import Location"));
         d_nextCard = nextCard;

         d_newModel = new guiRadioButton(Intl.intl("Into a new model"));
         d_currModel = new guiRadioButton(Intl.intl("Into the current model"));
         new guiButtonGroup(d_newModel, d_currModel);

         GridBagHelper gb = new GridBagHelper(this, true);
         gb.addRow(Intl.intl("Where should the data be imported?"));
         gb.addIdentRow(d_newModel);
         gb.addIdentRow(d_currModel);
         gb.finalizeRows();
      }

      @Override
      public Dimension getPreferredSize()
      {
         // The card is sized to fit the larger of itself and the next card, so the wizard does not
         // resize when moving on.
         return d_nextCard != null
            ? getMaxDimension(new Dimension[]{super.getPreferredSize(), d_nextCard.getPreferredSize()})
            : super.getPreferredSize();
      }

      @Override
      public boolean isActionEnabled(IPropertySet data, int action)
      {
         // action ids as used by the wizard
         switch (action)
         {
            case 0:
               return true;
            case 1:
               // Moving forward is possible only when the importer supplies a card; with none,
               // this card ends the wizard.
               return d_nextCard != null;
            case 4:
               return d_nextCard == null;
         }
         return false;
      }

      @Override
      public void initFrom(IPropertySet data)
      {
         if (data.get(ImportOptions.NEW_MODEL))
            d_newModel.setSelected(true);
         else
            d_currModel.setSelected(true);
      }

      @Override
      public void saveTo(IPropertySet data)
      {
         // Only the new-model choice is written; the importer's later cards hold the other
         // options.
         data.set(ImportOptions.NEW_MODEL, d_newModel.isSelected());
      }

      public void cancel()
      {
      }

      public AWizardCard<?> getNext()
      {
         return d_nextCard;
      }
   }
}

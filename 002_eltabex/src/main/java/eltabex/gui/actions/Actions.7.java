package eltabex.gui.actions;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.ShowAllGeomTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.reaction.SetNewActiveSimpleReacDlg;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.util.CompositeTask;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Global EltaBex actions
 */
public class Actions {
   /**
    * Supplier which allows one to define where nodes are pasted into the model
    */
   public interface IPasteCallback {
      /**
       * Queried when a paste object conflicts with an object already 
       * present in the model, to determine whether the existing object
       * should be replaced or kept
       */
      public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException;
      
      /**
       * Called during a copy/paste operation to determine where a pasted object should be pasted
       * under.
       * 
       * @param pasteMod is the model that we're pasting into
       * @param pasteObj is the object to paste
       * 
       * @return the parent for pasteObj, or null if there is nowhere to paste it
       */
      public Object getPasteLocation(PyroMod pasteMod, Object pasteObj);
      
      /**
       * Called when reactions are added to the model and it isn't clear which of
       * the new reactions should be set active
       * 
       * @param allExistingReactions is all reactions that are already in the model (w/e model is the drop
       * target)
       * @param insertReactions is the paste commands that map to reaction objects that are being inserted (in
       * some capacity -- Note that this list excludes reactions whose command is SUBSTITUTE)
       * @param oldActiveReactions are the reactions that were active *before* reactions were pasted
       * into the model
       * 
       * @return a list of reactions that should be set active (by EltaBex).
       * This list can differ from oldActiveReactions
       * @throws CancellationException if the user cancels
       */
      public List<Reaction> getActiveReactions(Collection<Reaction> allExistingReactions, Map<Reaction, PasteCommand> insertReactions, List<Reaction> oldActiveReactions) throws CancellationException;
   }
   
   private static void getPasteLocs(PyroMod pasteMod, Object parent, Collection<?> children, 
         IPasteCallback pasteCallback,
         Map<Object, Object> pasteLocations,
         List<Object> pasteObjs) {
      for (Object child : children) {
         if (child == null) {
            continue;
         }
         // Identity map lookup: the same instance reached twice, for example as a loose object and
         // as a member, is pasted only once.
         if (pasteLocations.containsKey(child)) {
            continue;
         }
         
         Object pasteLoc = parent;
         if (pasteLoc == null) {
            pasteLoc = pasteCallback.getPasteLocation(pasteMod, child);
            // Objects with nowhere to go are left out of both collections, so they get no paste
            // command.
            if (pasteLoc == null) {
               System.err.println("Nowhere to paste " + child.getClass());
               continue;
            }
         }
         
		 // A composite is pasted as a shallow clone with its members re-attached under it. Members
		 // are collected before cloning, so they come from the original group.
		 if (child instanceof Composite) {
			 Composite group = (Composite)child;
			 Collection<?> newChildren = group.getMembers();
			 child = group.clone(false);
			 pasteObjs.add(child);
			 // Members are pasted under the clone, not through the callback. Their location is
			 // never null here.
			 getPasteLocs(pasteMod, (Composite)child, newChildren, pasteCallback, pasteLocations, pasteObjs);
		 } else {
			 pasteObjs.add(child);
		 }
		 // The key is the clone for composites, which is the same object added to pasteObjs. The
		 // later pasteLocations.get(o) lookup therefore finds it.
		 pasteLocations.put(child, pasteLoc);
      }
   }
   
   // when one pastes a composite, one pastes a clone, re-creating the parent/child relationship
   // with the composite's members pasted under the clone.
   
   
   /**
    * Queues a set of insert commands that insert objects
    * 
    * @param insertDomain is the model that objects will be added to
    * @param objects are the objects to paste into the model
    * @param keepExistingIfEqual if the paste object already exists in the model
    * then should the existing object be kept IFF it is equivalent to the paste object?  A
    * value of true means "don't paste object if it is equivalent to another object in the model"
    * while a value of false means "always paste the object"
    * @param pasteCallback allows the user to determine if and where pasted objects shall be added to the model
    * @param pasteCommands receives the paste command for each object
    */
   private static void queueInsertTasks(PyroMod insertDomain, Collection<? extends Object> objects, boolean keepExistingIfEqual,
         IPasteCallback pasteCallback, Map<IPyroObject, PasteCommand> pasteCommands) {
      // Identity-based maps are used so that equal-but-distinct objects are each pasted.
      Map<Object, Object> pasteLocations = new IdentityHashMap<>(objects.size());
      List<Object> pasteObjs = new ArrayList<>(objects.size());
      getPasteLocs(insertDomain, null, objects, pasteCallback, pasteLocations, pasteObjs);
      // pasteObjs keeps parents before their members. Each composite clone is added before
      // recursing into its children.
      for (Object o : pasteObjs) {
         queueInsertTasks(insertDomain, pasteLocations.get(o), o, keepExistingIfEqual, pasteCallback, pasteCommands);
      }
   }
   
   public static class PasteReactionCommand {
      public final List<Reaction> prevActives;
      public final List<Reaction> newActives;
      public PasteReactionCommand(List<Reaction> prevActives, List<Reaction> newActives) {
         this.prevActives = prevActives;
         this.newActives = newActives;
      }
   }
   
   /**
    * Represents a command to paste a single object to a single location
    */
   public static class PasteCommand {
      /**
       * Replace the conflict in target location using the paste object
       */
      public static final int OVERWRITE = 0;
      
      /**
       * Keep object in the model and swap out paste object for existing object (used
       * when pasteObj is equivalent to existing or the user chooses to keep existing)
       */
      public static final int SUBSTITUTE = 1;
      
      /**
       * Rename paste object and add to target location
       */
      public static final int RENAME = 2;
      
      /**
       * Command type (one of #OVERWRITE, #SUBSTITUTE, or #RENAME)
       */
      public final int command;
      
      /**
       * Parent object to paste under
       */
      public final Object pasteLoc;
      
      /**
       * The meaning of this object depends on the value of #command
       * 
       * #OVERWRITE -- the object that is to be replaced (null if there is no conflict)
       * #RENAME -- the conflicting object
       * #SUBSTITUTE -- the object to keep (vs the paste object)
       */
      public final Object param;
      
      public PasteCommand(int command, Object pasteLoc, Object param) {
         this.command = command;
         this.pasteLoc = pasteLoc;
         this.param = param;
      }
   }
   
   private static void queueInsertTasks(PyroMod insertDomain, Object pasteLoc, Object object,
         boolean keepExistingIfEqual,
         IPasteCallback org,
         Map<IPyroObject, PasteCommand> pasteCommands) {
      // Objects already handled keep their first command. This covers the same object being
      // reached twice through the paste hierarchy.
      if (pasteCommands.containsKey(object)) {
         return;
      }
      
      assert (object instanceof IPyroObject);
      IPyroObject o = (IPyroObject)object;
      
      TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(o);
      Object root = ep.getCategoryRoot(insertDomain, o);
      if (root == null) {
         System.err.println("No category root for " + o.getClass());
      }
      // root may be null, as only logged above. If ep(null) gives null, every object counts as
      // conflict-free.
      TVEntryPoint rootEP = TVEntryPoints.ep(root);
      IPyroObject existing = rootEP != null ? (IPyroObject)rootEP.getConflict(insertDomain, root, o) : null;
      
      if (existing == null) {
         // paste object without conflict
         pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, null));
      } else if (keepExistingIfEqual && rootEP.isEquivalent(insertDomain, root, existing, o)){
         pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
      } else if (ep.canRename(insertDomain, o)) {
         // a conflicting object already exists, so paste and rename the paste object
         pasteCommands.put(o, new PasteCommand(PasteCommand.RENAME, pasteLoc, existing));
      } else {
         // now we're conflicting objects and we can't rename

         // give the object a chance to merge itself into its root; if that yields
         // a merged object, paste the merged object over the existing one
         if (ep.canMerge(insertDomain, o)) {
            IPyroObject mergedObj = ep.mergeToRoot(insertDomain, o);
            if (mergedObj != null) {
               // The command is keyed by the merged object, not by o. o itself gets no command in
               // this case.
               pasteCommands.put(mergedObj, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
               return;
            }
         }
         
         // The callback may throw CancellationException, which leaves the whole paste. This switch
         // has no default, so any other value adds no command.
         PasteOverwrite replace = org.getReplaceModelObject(existing, o);
         switch (replace) {
         case KEEP_EXISTING: {
            pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
            break;
         }

         case REPLACE_EXISTING: {
            pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
            break;
         }
         }
      }
   }
   
   private static PasteReactionCommand queueSetReactionTask(
         PyroMod mod, Map<IPyroObject, PasteCommand> pasteCommands,
         IPasteCallback callback) {
      // SUBSTITUTE entries are dropped because the existing reaction stays in the model and
      // nothing new is inserted.
      Map<Reaction, PasteCommand> filteredCommandList = 
            pasteCommands.entrySet().stream()
               .filter(kvPair -> kvPair.getKey() instanceof Reaction)
               .filter(kvPair -> kvPair.getValue().command != PasteCommand.SUBSTITUTE)
               .collect(Collectors.toMap(kvPair -> ((Reaction)kvPair.getKey()), kvPair -> kvPair.getValue()));
      List<Reaction> oldActives = mod.getReactions().getActiveReactions();
      // flatten() lists all reactions in the model before the paste, matching oldReactions in the
      // callback.
      List<Reaction> newActives = callback.getActiveReactions(mod.getReactions().flatten(), filteredCommandList, oldActives);
      return new PasteReactionCommand(oldActives, newActives);
   }

   public enum PasteOverwrite {
	   REPLACE_EXISTING,
	   KEEP_EXISTING
   }
   
   public static abstract class APasteCallback implements IPasteCallback {
      private final Object[] d_preferredPasteLocs;
      public APasteCallback(Object... preferredPasteLocs) {
         d_preferredPasteLocs = preferredPasteLocs;
      }
      
      @Override
      public Object getPasteLocation(PyroMod pasteMod, Object pasteObj) {
         // Preferred locations are tried in order, and the first that accepts the object wins.
         // Otherwise the object's own entry point chooses.
         for (Object preferredLoc : d_preferredPasteLocs) {
            if (TVEntryPoints.ep(preferredLoc).canPaste(pasteMod, preferredLoc, pasteObj)) {
               return preferredLoc;
            }
         }
         
         // ask the object for it's preferred paste location
         return TVEntryPoints.ep(pasteObj).getPasteLocation(pasteMod, pasteObj);
      }
   }
   
   /** Paste callback used when inserting objects into the UI */
   public static class UIPasteCallback extends APasteCallback {
      private PasteOverwrite d_replace = null;
      
      public UIPasteCallback(PyroMod domain) {
         super(getDefaultPasteLocs(domain));
      }
      
      private static Object[] getDefaultPasteLocs(PyroMod domain) {
         List<Object> pasteLocs = new ArrayList<>();
         Set<?> sel = domain.getSelectionModel().getSelection();
         
         // A single selection is itself the paste target. Otherwise the common parent of the
         // selected Pyro objects is used, if there is one.
         if (sel.size() == 1) {
            pasteLocs.add(sel.iterator().next());
         } else {
            IPyroObject commonParent = Hierarchy.getCommonParent(theUtil.filter(sel, IPyroObject.class));
            if (commonParent != null) {
               pasteLocs.add(commonParent);
            }
         }
         return theUtil.toArray(pasteLocs, Object.class);
      }
      
      @Override
      public PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
         String description = Util.getName(pasteObj);
         String msg = String.format(Intl.intl("%s already exists in the model.\nWould you like to replace it?"), 
               description);
         
         return getReplaceModelObject(modelObj, pasteObj, msg);
      }

      public PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj, String msg) throws CancellationException {
         // Once "Yes to All" or "No to All" is picked, the answer is reused for the rest of this
         // callback's life without asking again.
         if (d_replace != null) {
            return d_replace;
         }

         String YES = Intl.intl("Yes");
         String YES_TO_ALL = Intl.intl("Yes to All");
         String NO = Intl.intl("No");
         String NO_TO_ALL = Intl.intl("No to All");
         String CANCEL = Intl.intl("Cancel");
         
         Object[] INSERT_OVERWRITE_OPTIONS = new String[]{YES, YES_TO_ALL, NO, NO_TO_ALL, CANCEL};
         
         JOptionPane optionPane = new JOptionPane(msg,
               JOptionPane.QUESTION_MESSAGE,
               JOptionPane.YES_NO_OPTION,
               null,
               INSERT_OVERWRITE_OPTIONS,
               YES);
         JDialog optionDlg = optionPane.createDialog(Application.getApp().getActiveFrame(), Intl.intl("Object Exists"));
         optionDlg.setVisible(true);
            
         // Closing the dialog gives a value that matches no option. It is treated like Cancel.
         Object response = optionPane.getValue();
         PasteOverwrite overwrite;
         if (YES.equals(response)) {
            overwrite = PasteOverwrite.REPLACE_EXISTING;
         } else if (YES_TO_ALL.equals(response)) {
            overwrite = PasteOverwrite.REPLACE_EXISTING;
            d_replace = overwrite;
         } else if (NO.equals(response)) {
            overwrite = PasteOverwrite.KEEP_EXISTING;
         } else if (NO_TO_ALL.equals(response)) {
            overwrite = PasteOverwrite.KEEP_EXISTING;
            d_replace = overwrite;
         } else {
            throw new CancellationException();
         }
         return overwrite;
      }
      
      @Override
      public List<Reaction> getActiveReactions(
            Collection<Reaction> oldReactions,
            Map<Reaction, PasteCommand> newReactions, 
            List<Reaction> oldActives) throws CancellationException {
         // Nothing new is being inserted, so the current actives are kept as a copy.
         if (newReactions.size() == 0) {
            return new ArrayList<>(oldActives);
         }
         
         Set<Reaction.ReacType> types = 
               newReactions.keySet().stream()
                  .map(r -> r.getReacType()).distinct().collect(Collectors.toSet());
         
         // Mixed SIMPLE and COMPLEX pastes are not asked about. The old actives are kept.
         if (types.size() != 1) {
            return new ArrayList<>(oldActives);
         }
         
         // In an empty model, one pasted reaction, or only complex ones, become active without
         // asking.
         if (oldReactions.size() == 0) {
            if (newReactions.size() == 1) {
               return new ArrayList<>(newReactions.keySet());
            } else if (types.size() == 1 && types.contains(Reaction.ReacType.COMPLEX)) {
               return new ArrayList<>(newReactions.keySet());
            }
         }
         
         // For simple reactions the user picks from a dialog. Pasted ones are shown with a suffix
         // so they can be told apart from reactions already there.
         if (types.contains(Reaction.ReacType.SIMPLE)) {
            Function<Reaction, String> nameMapper = (reac -> {
               if (newReactions.containsKey(reac)){ 
                  return String.format(Intl.intl("%s (Pasted Object)"), reac.getName());
               }
               return reac.getName();
            });
            
            SetNewActiveSimpleReacDlg dlg = new SetNewActiveSimpleReacDlg(
                  new ArrayList<>(newReactions.keySet()),
                  nameMapper, 
                  oldActives);
            
            if (dlg.doModal() == 1) {
               return dlg.getSelectedReacs();
            }
            throw new CancellationException();
         }
         
         if (types.contains(Reaction.ReacType.COMPLEX)) {
            int sel = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(), 
                  Intl.intl("Would you like to set pasted complex reactions as 'Active'?"), 
                  Intl.intl("Set Reactions Active"), 
                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            
            if (sel == JOptionPane.YES_OPTION) {
               return new ArrayList<>(newReactions.keySet());
            } else if (sel == JOptionPane.NO_OPTION) {
               return new ArrayList<>(oldActives);
            } else if (sel == JOptionPane.CANCEL_OPTION) {
               throw new CancellationException();
            }
         }
         
         // Only reached when the complex-reaction dialog gives no Yes, No or Cancel. This returns
         // the caller's list itself, not a copy.
         return oldActives;
      }
   }
   
   public static class RemoveSelectedNodeAction extends guiAction {

      private static final long serialVersionUID = -5504045286867996285L;
      private final static ImageIcon ICON = createIcon("melvotra/gui/graphics/Delete16.gif");
      public RemoveSelectedNodeAction() {
         super(Intl.intl("Delete"), ICON);
         // Both Delete and Backspace trigger deletion.
         addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
         addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
         putValue(SHORT_DESCRIPTION, Intl.intl("Delete"));
      }

      public void actionPerformed(ActionEvent e) {
         PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
         doDelete(mediator);
      }

   }


   public static void doDelete(PyroMod srcContainer) {
      System.out.println("Deleting...");
      Set<IPyroObject> objs = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
      Task t = getDeleteTask(srcContainer, objs);
      if (t == null) {
         return;
      }
      srcContainer.getTaskManager().exec(t, Intl.intl("Delete"));
   }
   
   private static <T> List<T> newFilteredList(Collection<?> objs, Class<T> type) {
      return new ArrayList<>(theUtil.filter(objs, type));
   }

   // Find objects that cannot be deleted.  Every object among delObjs (and all
   // of their children recursively) that cannot be deleted is marked as non-deletable,
   // together with all of its ancestors, so that a deletion never removes a parent
   // that still holds a non-deletable child.
   private static void markNonDeletes(PyroMod domain, Collection<? extends IPyroObject> delObjs,
         Set<IPyroObject> nonDelObjs) {
      // if an object cannot be deleted then we mark the object
      // and its ancestors as not deletable
      for (IPyroObject obj : Hierarchy.flatten(delObjs, IPyroObject.class)) {
         // Walks from the object up to the root, so every ancestor is also marked non-deletable.
         if (!Util.canDelete(domain, obj)) {
            for (; obj != null; obj = obj.getParent()) {
               nonDelObjs.add(obj);
            }
         }
      }
   }
   
   private static void collectDeletes(IPyroObject delObj, Set<IPyroObject> nonDelObjs, Set<IPyroObject> deletes) {
      // A non-deletable node is kept, but its children are still examined. A deletable node is
      // added whole, and its subtree is not walked.
      if (nonDelObjs.contains(delObj)) {
         for (IPyroObject child : delObj.getMembers()) { 
            collectDeletes(child, nonDelObjs, deletes);
         }
      } else {
         deletes.add(delObj);
      }
   }
   
   public static Task getDeleteTask(PyroMod srcContainer, Collection<? extends IPyroObject> objs) {
      // An empty selection gives no task. doDelete then does nothing.
      if (objs.isEmpty()) {
         return null;
      }
         
      Application.getApp().beginWaitCursor();
      try {
         // collect all deletable objects; for objects that cannot be deleted
         // (including the model's top-level members) their children are examined instead
         Set<IPyroObject> nonDeletes = new IdentityHashSet<>();
         // Top-level model members are always treated as non-deletable. Selecting one makes
         // collectDeletes descend into its children instead of deleting it.
         nonDeletes.addAll(srcContainer.getMembers());
         // Marks every non-deletable object, its descendants and its ancestors. A parent that
         // holds an undeletable child is then kept.
         markNonDeletes(srcContainer, objs, nonDeletes);
         
         Set<IPyroObject> toDelete = new LinkedIdentityHashSet<>();
         for (IPyroObject obj : objs) {
            collectDeletes(obj, nonDeletes, toDelete);
         }
         
         // Null members in the delete set would break the identity sets and the delete task.
         assert !toDelete.contains(null) : "Attempting to delete null object. See case 28897.";

         // Everything selected was non-deletable, and no deletable descendants were found.
         if (toDelete.isEmpty()) {
            JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(), 
                  Intl.intl("Cannot delete selected objects."), 
                  Intl.intl("Cannot Delete"), JOptionPane.ERROR_MESSAGE);
            return null;
         }
         
         // the dependency snapshot is only needed if some object to delete
         // may be referenced (EP.mayBeReferenced)
         Set<IPyroObject> toFindDeps = new LinkedIdentityHashSet<>(Hierarchy.flatten(toDelete, IPyroObject.class));
         // deps stays null unless some object may be referenced. In that case getReplacementsFor
         // returns an empty map and the loop over replacements below does nothing.
         DepSnapshot deps = null;
         for (IPyroObject obj : toFindDeps) {
            if (TVEntryPoints.ep(obj).mayBeReferenced(srcContainer, obj)) {
               deps = srcContainer.getDependencies();
               break;
            }
         }

         Set<IPyroObject> incidentalDeletes = new IdentityHashSet<>();
         // This may add to toFindDeps, because the set is passed through as objects. The skip
         // check below therefore also covers incidental deletes.
         Map<IPyroObject, IPyroObject> replacements = getReplacementsFor(srcContainer, deps, toFindDeps, incidentalDeletes);
         
         // if a replacement couldn't be found or if the user canceled the deletion at
         // the last minute, replacements will be null
         if (replacements == null) {
            // null here means the user cancelled or some object is in use, so no task is made.
            return null;
         }
         
         Set<IPyroObject> finalDeleteSet = new LinkedIdentityHashSet<>();
         finalDeleteSet.addAll(toDelete);
         finalDeleteSet.addAll(incidentalDeletes);

         CompositeTask<PyroMod> result = new CompositeTask<PyroMod>(srcContainer);
         for (Map.Entry<IPyroObject, IPyroObject> repl : replacements.entrySet()) {
            assert deps != null;
            Set<Dependency> dependents = deps.getDependents(repl.getKey());
            for (Dependency dep : dependents) {
               // no changes are needed to Pyro objects that are being deleted
               if (dep.source instanceof IPyroObject && 
                     toFindDeps.contains((IPyroObject)dep.source)) {
                  continue;
               } else {
                  result.addTask(DepUtil.getReplacementTask(deps, dep.source, repl.getKey(), repl.getValue()));
               }
            }
         }
         
         // The delete runs after all the reference-replacement tasks in the composite. Redirects
         // therefore happen while the targets still exist.
         result.addTask(Tasks.delete(finalDeleteSet));
         return result;
      } finally {
         // Runs on every return path, including the early null returns, so the wait cursor started
         // above is always ended.
         EltaBex.getApp().endWaitCursor();
      }
   }
   
   /**
    * Get the replacements for objects to delete that are referenced in the dependency graph
    * (asking the user to confirm or choose each replacement)
    * 
    * @param srcContainer
    * @param deps the current dependency graph
    * @param objects objects whose replacements are to be determined
    * @param collectedIncidental receives the objects that are to be deleted in conjunction
    * with the objects in the delete task because their references were removed
    * 
    * @return the replacements (incidental deletes are also added to objects), or null
    * if an object cannot be replaced or the user cancels replacement on one or more objects
    */
   public static Map<IPyroObject, IPyroObject> getReplacementsFor(PyroMod srcContainer, DepSnapshot deps, Set<IPyroObject> objects,
         Collection<IPyroObject> collectedIncidental) {
      // With no dependency snapshot there is nothing to replace. Returning an empty map rather
      // than null lets the delete go ahead.
      if (objects.isEmpty() || deps == null) {
         return Collections.emptyMap();
      }
      
      // if references to the objects are removed, then more
      // objects may qualify for deletion
      Set<IPyroObject> allDelObjs = objects;

      // Sources of strong dependencies are deleted whenever their reference is
      // removed; these incidental deletes are in turn checked for replacements

      Map<IPyroObject, IPyroObject> replacements = new LinkedIdentityHashMap<>();
      Set<IPyroObject> incidentalDeletes = null;
      // Each pass handles only the objects made deletable by the pass before. The loop ends once a
      // pass adds no incidental deletes, so it runs at most as many passes as there are chains of
      // strong dependencies.
      while (!objects.isEmpty()) {
         incidentalDeletes = new LinkedIdentityHashSet<>();
         for (IPyroObject objToReplace : objects) {
            Set<Dependency> dependents = deps.getDependents(objToReplace);
            if (dependents.isEmpty()) {
               continue;
            }

            // limit replacement to within the same category root
            IPyroObject root = Hierarchy.getCategoryRoot(objToReplace);
            assert root != null;

            Set<IPyroObject> availableReplacements = 
               new LinkedIdentityHashSet<>(Hierarchy.flattenComposites(Arrays.asList(root))); 
            
            // null stands for "remove the reference". It is offered as a replacement unless a
            // REQUIRED dependency takes it out below.
            availableReplacements.add(null);
            // An object being deleted in this pass can never be the replacement for another object
            // in the same pass.
            availableReplacements.removeAll(objects);
            
            for (Dependency dep : dependents) {
               // A REQUIRED link cannot be left empty, so removing the reference is not an option
               // for this object.
               if (dep.link == DLink.REQUIRED) {
                  availableReplacements.remove(null);
               }

               // remove all objects that are not candidates for replacement
               dep.source.removeInvalidReplacements(objToReplace, availableReplacements);
            }
            
            // Empty means no replacement exists, not even removing the reference. The whole delete
            // is refused and null is returned, so nothing gets deleted.
            if (availableReplacements.isEmpty()) {
               JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), 
                     String.format(Intl.intl("Cannot delete %s.  It is currently in use."), 
                           Util.getName(objToReplace)), 
                     Intl.intl("Delete Error"), JOptionPane.WARNING_MESSAGE);
               return null;
            }
         
            String typeDesc = TVEntryPoints.ep(objToReplace).getCategoryName();
            IPyroObject replacement = null;
            // With one candidate, the user only confirms or aborts. Any answer but Yes cancels the
            // whole delete.
            if (availableReplacements.size() == 1) {
               // if we're only replacing with an a single object, then
               // it is arguably more user friendly to ask an affirmative question rather 
               // than asking for the replacer object
               replacement = availableReplacements.iterator().next();
               
               String message = null;
               if (replacement == null) {
                  message = String.format(Intl.intl("%s references will be removed.  Would you like to continue?"), 
                        Util.getName(objToReplace));
               } else {
                  message = String.format(Intl.intl("References to %s will be replaced with %s.  Would you like to continue?"),
                        Util.getName(objToReplace), Util.getName(replacement));  
               }

               int choice = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(), 
                     message, 
                     String.format(Intl.intl("%s Replacement"), typeDesc), 
                     JOptionPane.YES_NO_OPTION);
               if (choice != JOptionPane.YES_OPTION) {
                  return null;
               }            
            } else {
               ReplaceDlg<IPyroObject> dlg = new ReplaceDlg<IPyroObject>(typeDesc, objToReplace, availableReplacements);
               if (dlg.doModal() == 1) {
                  replacement = dlg.getReplacer();
               } else {
                  return null;
               }
            }
            replacements.put(objToReplace, replacement);
            
            // A reference was removed rather than redirected. Sources holding STRONG links to it
            // become deletes for the next pass, as long as they are not already in this pass and
            // can be deleted.
            if (replacement == null) {
               for (Dependency dep : dependents) {
                  // the source of a strong dependency is deleted along with
                  // the removed reference, unless it is already in the delete set
                  if (dep.link == DLink.STRONG &&
                        dep.source instanceof IPyroObject &&
                        !objects.contains(((IPyroObject)dep.source)) &&
                        Util.canDelete(srcContainer, (IPyroObject)dep.source)) {
                        incidentalDeletes.add((IPyroObject)dep.source);
                  }
               }
            }
         }
         objects = incidentalDeletes;
         // allDelObjs is the same set object as the caller's objects argument. Adding incidental
         // deletes here also grows the caller's set, so getDeleteTask sees them in toFindDeps.
         allDelObjs.addAll(incidentalDeletes);
         collectedIncidental.addAll(incidentalDeletes);
      }
      return replacements;
   }
   
   private static class ShowAllNodesAction extends guiAction {

      private static final long serialVersionUID = 7710554227825807626L;
      
      public ShowAllNodesAction() {
         super(Intl.intl("Show All Objects"));
         putValue(ACCELERATOR_KEY, Accelerators.SHOW_ALL);
      }

      public void actionPerformed(ActionEvent e) {
         PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
         Task tsk = new ShowAllGeomTask(mediator);
         mediator.getTaskManager().exec(tsk, getName());
      }
   }
   
   private static class ShowNodeAction extends guiAction {

      private static final long serialVersionUID = -5077749889862006752L;
      
      public ShowNodeAction() {
         super(Intl.intl("Show Object(s)"));
         putValue(ACCELERATOR_KEY, Accelerators.SHOW);
      }
      
      public void actionPerformed(ActionEvent e) {
         PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
         Task tsk = new ShowSomeGeomTask(mediator, 
               mediator.getSelectionModel().flatten(IPyroGeomSrc.class), true);
         
         mediator.getTaskManager().exec(tsk, getName());
      }
   }
}
